/*
 * Stand-in for the Kafka 0.7 producer API, which no reachable registry serves. Written from its
 * callers in raincoat; kafka.javaapi.producer.Producer hands the sending on to kafka-clients.
 */
package kafka.producer;

import java.util.Properties;

/**
 * The producer's settings; "zk.connect" names the ZooKeeper its brokers are registered in.
 */
public class ProducerConfig {

    private Properties _props;

    public ProducerConfig(Properties props) {
        _props = props;
    }

    public Properties getProperties() {
        return _props;
    }
}
