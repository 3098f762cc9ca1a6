package raincoat.testsuit.performance;

import java.util.Random;

public class RandomGeoTag {

	private float lat, lng;
	
	public RandomGeoTag(Random rand)
	{
		// Drawn from the generator's own Random, so they follow its seed. Both values lie in
		// [0, 1).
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
