package raincoat.testsuit.performance;

import backtype.storm.Config;
import backtype.storm.LocalCluster;
import backtype.storm.generated.StormTopology;
import backtype.storm.spout.SchemeAsMultiScheme;
import backtype.storm.spout.SpoutOutputCollector;
import backtype.storm.task.TopologyContext;
import backtype.storm.topology.TopologyBuilder;
import backtype.storm.utils.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import storm.kafka.KafkaConfig;
import storm.kafka.KafkaSpout;
import storm.kafka.SpoutConfig;
import storm.kafka.StringScheme;

/**
 * Extends the Kafka spout to log acknowledgement progress: every ack adds to a running count, a
 * timestamped line is cached at most every 2 seconds, and the cache is written to a per-task file
 * under $HOME/logs once writeIntervalMs has passed since the last write. open() must run first, as
 * it calls the parent open and creates the writer, cache and tick time that log() uses.
 */
public class LoggingKafkaSpout extends KafkaSpout {

    private PrintWriter _writer; // Writer to store to
    private LinkedList<String> _logCache; // cache before writing
    private long _writeIntervalMs;
    private long _lastUpdated;
    private long _lastTick;
    private static String logFormat = "%s %d";
    /**
     * Total acks since open(); never reset, so each logged line shows a running total.
     */
    private int __tuplesAcked;


    public LoggingKafkaSpout(SpoutConfig spoutConf, long writeIntervalMs) {
        super(spoutConf);
        _writeIntervalMs = writeIntervalMs;
    }

    @Override
    public void open(Map conf, TopologyContext context, SpoutOutputCollector collector) {
        super.open(conf, context, collector);

        Map<String,String> env = System.getenv();
        // The file is $HOME/logs/<component>_<task>.log; the folder is made when it is missing.
        new File(env.get("HOME"), "logs").mkdirs();
        initWriter(env.get("HOME") + "/logs/" + context.getThisComponentId() + "_" + context.getThisTaskId() + ".log");
        _logCache = new LinkedList<String>();
        __tuplesAcked = 0;
        _lastTick = System.currentTimeMillis();
    }

    private void initWriter(String logfile) {
        try {
            // On failure _writer stays null and only an error is printed.
            _writer = new PrintWriter(logfile, "UTF-8");
        } catch (FileNotFoundException e) {
            System.err.println("Could not find file: " + logfile);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void close() {
        super.close();
        // Skipped when the writer could not be opened.
        if (_writer != null) _writer.close();
    }

    @Override
    public void ack(Object ack) {
        super.ack(ack);
        log();
    }

    private void log() {
        // Fast, light weight logging
        __tuplesAcked++;

        // A cached line is "HH:mm:ss count", taken only when more than 2000 ms passed since the
        // last one, so a burst of acks adds a single line.
        if (System.currentTimeMillis() - _lastTick > 2000) {
            _logCache.add(String.format(logFormat, timestamp(), __tuplesAcked));
            _lastTick = System.currentTimeMillis();
        }

        // The cache is written, flushed and emptied only during ack handling, so lines still
        // cached when acks stop stay unwritten.
        if (shouldPersistLog()) {
            _writer.print(prepareWriteString());
            _writer.flush();
            _logCache = new LinkedList<String>();
            _lastUpdated = System.currentTimeMillis();
        }
    }

    /**
     * Time of day only, without a date, in the JVM's default time zone.
     */
    private String timestamp() {
        DateFormat df = new SimpleDateFormat("HH:mm:ss");
        Date today = Calendar.getInstance().getTime();
        return df.format(today);
    }

    private String prepareWriteString() {
        StringBuilder builder = new StringBuilder();
        for(String line : _logCache) {
            builder.append(line);
            builder.append('\n');
        }

        return builder.toString();
    }

    private boolean shouldPersistLog() {
        if (intervalSinceUpdated() > _writeIntervalMs) return true;
        else return false;
    }

    private long intervalSinceUpdated() {
        return System.currentTimeMillis() - getLastUpdated();
    }

    private long getLastUpdated() {
        // Lazily starts the write interval at the first check, so the first write comes one full
        // interval after the first ack.
        if (_lastUpdated == 0) _lastUpdated = System.currentTimeMillis();
        return _lastUpdated;
    }

    public static void main(String[] args) {

        // Runs the spout alone in a local cluster for 20 seconds as a smoke test, then kills the
        // topology and shuts the cluster down.
        Config conf = new Config();
        conf.setDebug(true);
        conf.setNumWorkers(2);
        conf.put(Config.TOPOLOGY_TICK_TUPLE_FREQ_SECS, 2);

        List<String> hostStrings = new ArrayList<String>();
        hostStrings.add("localhost");

        SpoutConfig spoutConf = new SpoutConfig(KafkaConfig.StaticHosts.fromHostString(hostStrings, 1), "logging-test", "/kafka-spout", "good-id");
        // -2 asks Kafka for the earliest available offset, so the topic is read from its start;
        // messages are decoded as strings.
        spoutConf.forceStartOffsetTime(-2);
        spoutConf.scheme = new SchemeAsMultiScheme(new StringScheme());
        // Writes the cache at most every 5000 ms.
        LoggingKafkaSpout spout = new LoggingKafkaSpout(spoutConf, 5000);

        TopologyBuilder builder = new TopologyBuilder();
        builder.setSpout("logging-kafka-spout-test", spout);
        StormTopology topology = builder.createTopology();
        
        LocalCluster cluster = new LocalCluster();
        cluster.submitTopology("test", conf, topology);
        Utils.sleep(1000*20);
        cluster.killTopology("test");
        cluster.shutdown();
    }
}
