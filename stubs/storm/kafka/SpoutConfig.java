/*
 * Stand-in for the old storm-kafka SpoutConfig, which no reachable registry serves. Written from
 * its callers in raincoat.
 */
package storm.kafka;

public class SpoutConfig extends KafkaConfig {

    private static final long serialVersionUID = 1L;

    // Together they name the consumer group that keeps the spout's offsets.
    public final String zkRoot;
    public final String id;

    public SpoutConfig(StaticHosts hosts, String topic, String zkRoot, String id) {
        super(hosts, topic);
        this.zkRoot = zkRoot;
        this.id = id;
    }
}
