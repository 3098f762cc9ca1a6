/*
 * Stand-in for the old storm-kafka KafkaSpout, which no reachable registry serves. Written from
 * its callers in raincoat; it hands the reading on to a kafka-clients consumer.
 */
package storm.kafka;

import backtype.storm.spout.SpoutOutputCollector;
import backtype.storm.task.TopologyContext;
import backtype.storm.topology.OutputFieldsDeclarer;
import backtype.storm.topology.base.BaseRichSpout;

import java.time.Duration;
import java.util.AbstractMap.SimpleImmutableEntry;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.clients.consumer.OffsetAndTimestamp;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.ByteArrayDeserializer;

/**
 * Emits every message of the topic's partitions as the scheme decodes it. Each tuple's message id
 * is its partition and offset, and its ack commits that offset for the spout's consumer group.
 */
public class KafkaSpout extends BaseRichSpout {

    private static final long serialVersionUID = 1L;

    private SpoutConfig _config;
    private transient KafkaConsumer<byte[], byte[]> _consumer;
    private transient SpoutOutputCollector _collector;

    public KafkaSpout(SpoutConfig config) {
        _config = config;
    }

    @Override
    public void open(Map conf, TopologyContext context, SpoutOutputCollector collector) {
        _collector = collector;

        Properties props = new Properties();
        props.put(ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG, String.join(",", _config.hosts.brokers));
        // The group id is zkRoot/id, and offsets are committed to Kafka for that group, unlike
        // storm-kafka, which keeps a spout's offsets in ZooKeeper under zkRoot and id.
        props.put(ConsumerConfig.GROUP_ID_CONFIG, _config.zkRoot + "/" + _config.id);
        props.put(ConsumerConfig.ENABLE_AUTO_COMMIT_CONFIG, "false");
        _consumer = new KafkaConsumer<>(props, new ByteArrayDeserializer(), new ByteArrayDeserializer());

        List<TopicPartition> partitions = new ArrayList<>();
        for (int i = 0; i < _config.hosts.brokers.size() * _config.hosts.partitionsPerHost; i++) {
            partitions.add(new TopicPartition(_config.topic, i));
        }
        _consumer.assign(partitions);

        if (_config.startOffsetTime == null) {
            return;
        }
        if (_config.startOffsetTime == -2) {
            _consumer.seekToBeginning(partitions);
        } else if (_config.startOffsetTime == -1) {
            _consumer.seekToEnd(partitions);
        } else {
            Map<TopicPartition, Long> times = new HashMap<>();
            for (TopicPartition partition : partitions) {
                times.put(partition, _config.startOffsetTime);
            }
            for (Map.Entry<TopicPartition, OffsetAndTimestamp> found : _consumer.offsetsForTimes(times).entrySet()) {
                // No message from that time on: start after the last one.
                if (found.getValue() == null) {
                    _consumer.seekToEnd(Collections.singletonList(found.getKey()));
                } else {
                    _consumer.seek(found.getKey(), found.getValue().offset());
                }
            }
        }
    }

    @Override
    public void nextTuple() {
        for (ConsumerRecord<byte[], byte[]> record : _consumer.poll(Duration.ofMillis(100))) {
            SimpleImmutableEntry<TopicPartition, Long> messageId = new SimpleImmutableEntry<>(
                    new TopicPartition(record.topic(), record.partition()), record.offset());
            for (List<Object> tuple : _config.scheme.deserialize(record.value())) {
                _collector.emit(tuple, messageId);
            }
        }
    }

    /**
     * This stub has no fail override, so a failed tuple is never re-emitted, unlike storm-kafka's
     * spout, which replays failed messages.
     */
    @Override
    public void ack(Object msgId) {
        SimpleImmutableEntry<TopicPartition, Long> messageId = (SimpleImmutableEntry<TopicPartition, Long>) msgId;
        _consumer.commitSync(Collections.singletonMap(messageId.getKey(),
                new OffsetAndMetadata(messageId.getValue() + 1)));
    }

    @Override
    public void declareOutputFields(OutputFieldsDeclarer declarer) {
        declarer.declare(_config.scheme.getOutputFields());
    }
}
