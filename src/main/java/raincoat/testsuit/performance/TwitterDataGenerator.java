/*
 * An endless source of synthetic tweets: each call to next draws a geotag, a username, a message,
 * a hashtag and a mention from the inherited seeded Random, so one seed repeats the same sequence.
 */
package raincoat.testsuit.performance;

import backtype.storm.tuple.Values;

public class TwitterDataGenerator extends LoadDataGenerator {

	public TwitterDataGenerator(long seed) {
		super(seed);
		
		
	}

	@Override
	public Values next() {
		
		RandomGeoTag geotag = new RandomGeoTag(rand);
		
		String username = usernames.get(rand.nextInt(usernames.size()));
		String message = getMessage();
		String hashtag = hashtags.get(rand.nextInt(hashtags.size()));
		String mention = usernames.get(rand.nextInt(usernames.size()));
		
		// The value order matches the twitter stream fields in PerformanceTestSuit: t_username,
		// t_geotag, t_message, t_hashtag, t_mention.
		return new Values(username, geotag.toString(), message, hashtag, mention);
	}

	@Override
	public boolean hasNext() {
		return true;
	}

	@Override
	public void forceStartIndex(int i) {
		throw new IllegalArgumentException("Sorry not implemented");
	}
	
	public static void main(String[] args)
	{
		DataGenerator twitterGen = new TwitterDataGenerator(System.currentTimeMillis());
		
		for(int i = 0; i < 10; i++)
			System.out.println(twitterGen.next());
		
	}

}
