/*
 * Stand-in for the Kafka 0.7 producer API, which no reachable registry serves. Written from its
 * callers in raincoat.
 */
package kafka.javaapi.producer;

/**
 * One message for a topic.
 */
public class ProducerData<K, V> {

    private String _topic;
    private V _data;

    public ProducerData(String topic, V data) {
        _topic = topic;
        _data = data;
    }

    public String getTopic() {
        return _topic;
    }

    public V getData() {
        return _data;
    }
}
