/*
 * Reads tuples from a TPCHDataReader for the given topic and sends each as a pipe-separated string
 * to Kafka through a producer that finds brokers via ZooKeeper, optionally pausing between
 * messages, until the reader has no more.
 */
package raincoat.testsuit.performance;

import backtype.storm.tuple.Values;

import java.util.Properties;

import kafka.javaapi.producer.Producer;
import kafka.javaapi.producer.ProducerData;
import kafka.producer.ProducerConfig;

public class KafkaProducer {

    // Args: zkhost topic productionRate
    public static void main(String[] args) {
        String topic = args[1];
        int productionRate =Integer.parseInt(args[2]);

        // Read tuples from disk and push them to kafka
        DataGenerator dataGen = new TPCHDataReader(topic);

        Properties props = new Properties();
        props.put("zk.connect", args[0]);
        props.put("serializer.class", "kafka.serializer.StringEncoder");
        ProducerConfig config = new ProducerConfig(props);
        Producer<String, String> producer = new Producer<String, String>(config);

        while (dataGen.hasNext()) {
            Values values = dataGen.next();
            ProducerData<String, String> data = new ProducerData<String, String>(topic, valuesAsString(values));
            producer.send(data);

            // A rate of 0 or less sends without pausing.
            if (productionRate > 0) PerformanceTestSuit.sleep(productionRate);
        }

    }

    private static String valuesAsString(Values values) {
        String valuesString = "";
        for (Object value : values) {
            if(value instanceof String) {
                valuesString = valuesString + "\"" + value + "\"";
            } else {
                valuesString = valuesString + value;
            }

            valuesString = valuesString + "|";
        }

        // Strings are wrapped in double quotes and every value is followed by '|'; trim() removes
        // only whitespace, so Values("a", 3) becomes "a"|3| with the last pipe kept.
        return valuesString.trim();
    }

}
