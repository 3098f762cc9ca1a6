/*
 * Integration tests that run the Kafka programs through the Jobs helper against a broker on
 * localhost:9092 and ZooKeeper on localhost:2181, then check what they left behind. sendPart runs
 * the KafkaProducer program on the cluster, which loads tables/part.tbl into topic "part". One
 * test reads those rows back with a plain consumer. Another hands this class's own name to
 * Jobs.local, so main deploys a filtering query over the stream, and the test parses the tuples it
 * emits from the job's output. The logging test feeds a topic from a background thread while a
 * spout program runs.
 */
package raincoat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import backtype.storm.Config;
import backtype.storm.utils.Utils;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.serialization.StringSerializer;
import org.junit.Test;

import raincoat.api.RATreeNode;
import raincoat.builder.RaincoatFactory;
import raincoat.ratree.optimizers.OptimizeSelectOrdering;

/**
 * The jobs that read or write Kafka, against the broker that cluster/start started.
 */
public class KafkaJobsIT {

    /**
     * The nine fields follow the column order of part.tbl, so row index 5 is p_size: the column
     * that the query's WHERE clause and the tests compare with 10.
     */
    private static final String PART = "CREATE STREAM part WITH FIELDS p_partkey, p_name, p_mfgr, p_brand, p_type, "
            + "p_size, p_container, p_retailprice, p_comment TYPE kafka OPTIONS host=localhost, partitions=1, "
            + "topic=part, zkroot=raincoat, id=part, offset=-2";

    /**
     * Each line is split on a literal pipe, escaped because split takes a regex. The trailing "|"
     * of a row adds no empty element, since split drops trailing empty strings.
     */
    private static List<String[]> partRows() throws Exception {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(new File(Jobs.TOP, "tables/part.tbl").toPath())) {
            rows.add(line.split("\\|"));
        }
        return rows;
    }

    /**
     * The job gets the ZooKeeper address, the topic and "0". A nonzero exit fails the test and
     * shows the job's output as the message.
     */
    private static Jobs sendPart() throws Exception {
        Jobs job = Jobs.cluster(120, "raincoat.testsuit.performance.KafkaProducer", "localhost:2181", "part", "0");
        assertEquals(job.output, 0, job.exitCode);
        return job;
    }

    @Test
    public void kafkaProducerSendsEveryRowOfItsTable() throws Exception {
        sendPart();
        List<String[]> rows = partRows();
        Properties props = new Properties();
        props.put("bootstrap.servers", "localhost:9092");
        // No group id is set, which is fine because the consumer uses assign with a fixed
        // partition and never subscribes.
        try (KafkaConsumer<String, String> consumer = new KafkaConsumer<>(props, new StringDeserializer(),
                new StringDeserializer())) {
            TopicPartition part = new TopicPartition("part", 0);
            consumer.assign(Collections.singletonList(part));
            consumer.seekToEnd(Collections.singletonList(part));
            // Reads only the last rows.size() messages of partition 0, taking them to be this
            // run's sends. For example, an end offset of 500 with 200 rows starts the read at 300.
            consumer.seek(part, consumer.position(part) - rows.size());
            List<String> sent = new ArrayList<>();
            // Polls at most 50 times at 200 ms each, about ten seconds, and stops early once every
            // row has arrived.
            for (int i = 0; i < 50 && sent.size() < rows.size(); i++) {
                for (ConsumerRecord<String, String> record : consumer.poll(Duration.ofMillis(200))) {
                    sent.add(record.value());
                }
            }
            // Message i is compared with row i, so the producer must send in file order. With
            // fewer messages than rows, sent.get throws IndexOutOfBoundsException.
            for (int i = 0; i < rows.size(); i++) {
                String[] row = rows.get(i);
                // strings quoted, ints plain, each value followed by "|"
                assertTrue(sent.get(i), sent.get(i).startsWith(row[0] + "|\"" + row[1] + "\"|\"" + row[2] + "\"|"));
                // Columns 3 and 4 go unchecked. The price in row[7] is expected in quotes like the
                // text columns, while the size in row[5] is not.
                assertTrue(sent.get(i), sent.get(i).endsWith("|" + row[5] + "|\"" + row[6] + "\"|\"" + row[7]
                        + "\"|\"" + row[8] + "\"|"));
            }
        }
    }

    @Test
    public void loggingKafkaSpoutLogsItsAckedCountInALogsFolderItMakes() throws Exception {
        Properties props = new Properties();
        props.put("bootstrap.servers", "localhost:9092");
        Thread producing = new Thread(() -> {
            try (KafkaProducer<String, String> producer = new KafkaProducer<>(props, new StringSerializer(),
                    new StringSerializer())) {
                // Sends 400 messages 100 ms apart, about 40 seconds, so messages keep arriving
                // through the spout's run.
                for (int i = 0; i < 400; i++) {
                    producer.send(new ProducerRecord<String, String>("logging-test", "message " + i));
                    Thread.sleep(100);
                }
            } catch (InterruptedException e) {
                // the spout has stopped
            }
        });
        producing.start();
        Jobs job = Jobs.local(false, 60, "raincoat.testsuit.performance.LoggingKafkaSpout");
        // Jobs.local has returned by this point. The interrupt ends the sleep, the catch exits the
        // loop, and try-with-resources closes the producer.
        producing.interrupt();
        // Exactly one log file with this prefix must exist. Each of its lines looks like "12:03:07
        // 42", a time followed by a count.
        List<File> logs = job.logs("logging-kafka-spout-test_");
        assertEquals(1, logs.size());
        List<String> lines = Files.readAllLines(logs.get(0).toPath());
        assertFalse(lines.isEmpty());
        for (String line : lines) {
            assertTrue(line, line.matches("\\d\\d:\\d\\d:\\d\\d \\d+"));
        }
    }

    @Test
    public void aQueryOnAKafkaStreamFiltersTheDecodedRows() throws Exception {
        sendPart();
        Jobs job = Jobs.local(120, KafkaJobsIT.class.getName());
        Map<String, String> names = new HashMap<>();
        TreeSet<String> expected = new TreeSet<>();
        for (String[] row : partRows()) {
            names.put(row[0], row[1]);
            // Expected keys are the partkeys whose p_size (row index 5) is above 10, matching the
            // query's filter.
            if (Integer.parseInt(row[5]) > 10) {
                expected.add(row[0]);
            }
        }
        TreeSet<String> passed = new TreeSet<>();
        for (String line : job.lines(" default [")) {
            // Only lines from the select components carry the filtered rows; any other line is
            // skipped.
            if (!line.contains("Emitting: select_")) {
                continue;
            }
            // Takes the text between " default [" (10 characters) and the final "]", then splits
            // it on ", ". For example, "[3, spring green, M, B, T, 12, ...]" gives values[0] = "3"
            // and values[5] = "12".
            String[] values = line.substring(line.indexOf(" default [") + 10, line.length() - 1).split(", ");
            assertTrue(line, Integer.parseInt(values[5]) > 10);
            // the text comes without its quotes
            assertEquals(line, names.get(values[0]), values[1]);
            passed.add(values[0]);
        }
        // Set equality requires that every qualifying key passed and that no other key did. A key
        // emitted more than once counts once.
        assertEquals(expected, passed);
    }

    /**
     * The query over the kafka stream, parsed, optimised, built and deployed in-process as
     * RaincoatTesting does with its own query.
     */
    public static void main(String[] args) {
        // The CREATE STREAM is parsed first so that the SELECT below can name the part stream.
        RaincoatTesting.parseQuery(PART);
        RATreeNode query = RaincoatTesting.parseQuery(
                "SELECT p_partkey, p_name, p_size FROM part WHERE p_size > 10 EVERY 2 SECONDS SIZE 10");
        query = new OptimizeSelectOrdering(null, true).optimize(query);
        Config config = new Config();
        // Tick tuples every 2 seconds, matching the query's EVERY 2 SECONDS.
        config.put(Config.TOPOLOGY_TICK_TUPLE_FREQ_SECS, 2);
        RaincoatTesting.deployTopology(new RaincoatFactory().makeTopology(query), "part", config, true);
        // After 30 seconds of running, exit ends the process with status 0 regardless of threads
        // the deployment left running.
        Utils.sleep(30000);
        System.exit(0);
    }
}
