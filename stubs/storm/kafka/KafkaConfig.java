/*
 * Stand-in for the old storm-kafka KafkaConfig, which no reachable registry serves. Written from
 * its callers in raincoat; KafkaSpout hands the reading on to kafka-clients.
 */
package storm.kafka;

import backtype.storm.spout.MultiScheme;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class KafkaConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    public final StaticHosts hosts;
    public final String topic;
    public MultiScheme scheme;
    // Where the spout starts: -2 the earliest offset, -1 the latest, else a time in ms.
    public Long startOffsetTime;

    public KafkaConfig(StaticHosts hosts, String topic) {
        this.hosts = hosts;
        this.topic = topic;
    }

    /**
     * Starts the spout at this time whatever its consumer group has read before.
     */
    public void forceStartOffsetTime(long time) {
        startOffsetTime = time;
    }

    /**
     * Fixed brokers, each holding the same number of partitions of the topic.
     */
    public static class StaticHosts implements Serializable {

        private static final long serialVersionUID = 1L;

        public final List<String> brokers;
        public final int partitionsPerHost;

        private StaticHosts(List<String> brokers, int partitionsPerHost) {
            this.brokers = brokers;
            this.partitionsPerHost = partitionsPerHost;
        }

        /**
         * A host is "name" or "name:port"; the port is 9092 when left out.
         */
        public static StaticHosts fromHostString(List<String> hosts, int partitionsPerHost) {
            List<String> brokers = new ArrayList<>();
            for (String host : hosts) {
                brokers.add(host.contains(":") ? host : host + ":9092");
            }
            return new StaticHosts(brokers, partitionsPerHost);
        }
    }
}
