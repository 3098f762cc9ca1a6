/*
 * Generates endless Instagram-like tuples of username, hashtag, geotag, picture and mention, each
 * name and tag picked uniformly with the shared rand.
 */
package raincoat.testsuit.performance;

import backtype.storm.tuple.Values;

import java.util.UUID;

public class InstagramDataGenerator extends TwitterDataGenerator {

    public InstagramDataGenerator(long seed) {
        super(seed);
    }

    public Values next() {
        // Instagram tuple

        RandomGeoTag geotag = new RandomGeoTag(rand);
        String username = usernames.get(rand.nextInt(usernames.size()));
        String hashtag = hashtags.get(rand.nextInt(hashtags.size()));
        String mention = usernames.get(rand.nextInt(usernames.size()));
        // The picture id is the first dash-separated group of a random UUID, eight hex characters,
        // and is not drawn from the seeded rand.
        String picture = UUID.randomUUID().toString().split("-")[0];
        return new Values(username, hashtag, geotag.toString(), picture, mention);
    }

    public boolean hasNext() {
        // Generates a stream infinitely
        return true;
    }

    public void forceStartIndex(int startIndex) {
        throw new IllegalArgumentException("not implemented maaaan.....");
    }

}
