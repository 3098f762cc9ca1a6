/*
 * Generates endless Facebook-like tuples of username, message, geotag, mention and link from the
 * seeded data loaded by LoadDataGenerator.
 */
package raincoat.testsuit.performance;

import backtype.storm.tuple.Values;

import java.util.UUID;

public class FacebookDataGenerator extends LoadDataGenerator {

    public FacebookDataGenerator(long seed) {
        super(seed);
    }

    public Values next() {
        // Facebook tuple

        RandomGeoTag geotag = new RandomGeoTag(rand);
        int nextUsername =  rand.nextInt(usernames.size());
        String username = usernames.get(nextUsername);
        // Indexes in the first third all map to the first name, skewing the stream toward it: with
        // 300 names, indexes 0..99 give usernames.get(0).
        if (nextUsername < (usernames.size() / 3)) username = usernames.get(0);

        String message = getMessage();
        int nextMention = rand.nextInt(usernames.size());
        String mention = usernames.get(nextMention);
        // The same first-third rule swaps the mention for the literal "dummy".
        if (nextMention < (usernames.size() / 3)) mention = "dummy";

        String link = UUID.randomUUID().toString().split("-")[0];
        return new Values(username, message, geotag.toString(), mention, link);
    }

    public boolean hasNext() {
        // Generates a stream infinitely
        return true;
    }

    public void forceStartIndex(int startIndex) {
        throw new IllegalArgumentException("Not implemented yet.. Sorry");
    }

}
