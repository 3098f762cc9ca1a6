/*
 * Stand-in for the Kafka 0.7 producer API, which no reachable registry serves. Written from its
 * callers in raincoat; it finds the brokers in ZooKeeper and hands the sending on to kafka-clients.
 */
package kafka.javaapi.producer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.StringSerializer;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.Watcher.Event.KeeperState;
import org.apache.zookeeper.ZooKeeper;

import kafka.producer.ProducerConfig;

/**
 * Sends each message's value, as a UTF-8 string (the StringEncoder its callers name), to the
 * brokers registered under /brokers/ids in the ZooKeeper of "zk.connect". A send has completed when
 * send returns.
 */
public class Producer<K, V> {

    private static final Pattern ENDPOINT = Pattern.compile("\"endpoints\":\\[\"[^:]+://([^\"]+)\"");

    private org.apache.kafka.clients.producer.KafkaProducer<String, String> _producer;

    public Producer(ProducerConfig config) {
        Properties props = new Properties();
        props.put("bootstrap.servers", String.join(",",
                brokers(config.getProperties().getProperty("zk.connect"))));
        _producer = new org.apache.kafka.clients.producer.KafkaProducer<>(props,
                new StringSerializer(), new StringSerializer());
    }

    public void send(ProducerData<K, V> data) {
        try {
            _producer.send(new ProducerRecord<String, String>(data.getTopic(),
                    String.valueOf(data.getData()))).get();
        } catch (InterruptedException | ExecutionException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The host:port of every broker registered in ZooKeeper.
     */
    private static List<String> brokers(String zkConnect) {
        try {
            CountDownLatch connected = new CountDownLatch(1);
            ZooKeeper zk = new ZooKeeper(zkConnect, 10000, event -> {
                if (event.getState() == KeeperState.SyncConnected) {
                    connected.countDown();
                }
            });
            try {
                connected.await();
                List<String> brokers = new ArrayList<>();
                for (String id : zk.getChildren("/brokers/ids", false)) {
                    String registration = new String(zk.getData("/brokers/ids/" + id, false, null),
                            StandardCharsets.UTF_8);
                    Matcher endpoint = ENDPOINT.matcher(registration);
                    if (endpoint.find()) {
                        brokers.add(endpoint.group(1));
                    }
                }
                if (brokers.isEmpty()) {
                    throw new IllegalStateException("No broker registered in ZooKeeper " + zkConnect);
                }
                return brokers;
            } finally {
                zk.close();
            }
        } catch (IOException | KeeperException | InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
