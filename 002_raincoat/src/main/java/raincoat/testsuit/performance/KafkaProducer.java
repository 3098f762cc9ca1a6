package raincoat.testsuit.performance;

import backtype.storm.tuple.Values;

import java.util.Properties;

import kafka.javaapi.producer.Producer;
import kafka.javaapi.producer.ProducerData;
import kafka.producer.ProducerConfig;

public class KafkaProducer {
	public static void main(String[] args) {
		// Arguments are the ZooKeeper connect string, the topic and the pause length.
		String topic = args[1];
		// Milliseconds to pause after each message. Zero or less sends without pausing.
		int productionRate = Integer.parseInt(args[2]);
		DataGenerator dataGen = new TPCHDataReader(topic);		
		Properties props = new Properties();
		props.put("zk.connect", args[0]);
		props.put("serializer.class", "kafka.serializer.StringEncoder");
		ProducerConfig config = new ProducerConfig(props);
		 
		Producer<String, String> producer = new Producer<String, String>(config);
		
		while(dataGen.hasNext()) {
			Values values = dataGen.next();		
			ProducerData<String, String> data = new ProducerData<String, String>(topic, valuesAsString(values));
			producer.send(data);
			if (productionRate > 0)
				PerformanceTestSuit.sleep(productionRate);
		}
			
	}
	
	// Joins the values with "|" after each one; strings are wrapped in double quotes.
	private static String valuesAsString(Values values) {
		// Values("a", 3) gives "\"a\"|3|". trim removes only whitespace, so the last "|" stays.
		String valuesString = "";
		for (Object value : values) {
			if (value instanceof String)
				valuesString += "\"" + value + "\""; 
			else
				valuesString += value;
			valuesString += "|";
		}
		return valuesString.trim();
	}
}
