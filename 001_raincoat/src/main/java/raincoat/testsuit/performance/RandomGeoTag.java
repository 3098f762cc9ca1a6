package raincoat.testsuit.performance;

import java.util.Random;

public class RandomGeoTag {

	private float lat, lng;
	
	public RandomGeoTag()
	{
		// Seeded from the clock, so tags made in the same millisecond repeat. Both values lie in
		// [0, 1).
		Random rand = new Random(System.currentTimeMillis());
		
		this.lng = rand.nextFloat();
		this.lat = rand.nextFloat();
		
	}
	
	public String toString()
	{
		return new StringBuilder()
			.append("lat:").append(lat).append(" ")
			.append("lng:").append(lng).toString();
	}

}
