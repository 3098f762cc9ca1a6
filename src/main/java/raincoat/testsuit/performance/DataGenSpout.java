/*
 * Emits tuples drawn from a DataGenerator, one per nextTuple() call while it has more, and writes
 * per-interval counts of emitted, acked and failed tuples to a file under $HOME/logs. open() sets
 * up the collector and writer; log() runs after each nextTuple() and each ack, and at most once
 * per 5 seconds writes one line and resets the counters.
 */
package raincoat.testsuit.performance;

import backtype.storm.spout.SpoutOutputCollector;
import backtype.storm.task.TopologyContext;
import backtype.storm.topology.OutputFieldsDeclarer;
import backtype.storm.topology.base.BaseRichSpout;
import backtype.storm.tuple.Fields;
import backtype.storm.tuple.Values;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.util.Map;
import java.util.UUID;

public class DataGenSpout extends BaseRichSpout {

    private DataGenerator datagen;
    private SpoutOutputCollector collector;
    private long everyMS;
    private Fields out;
    private PrintWriter _writer;
    private long lastLogged;
    private long acked;
    private long failed;
    private long emitted;

    public DataGenSpout(DataGenerator datagen, Fields out, long everyMS) {
        this.datagen = datagen;
        this.everyMS = everyMS;
        this.out = out;
    }

    @Override
    public void open(Map conf, TopologyContext context, SpoutOutputCollector collector) {
        this.collector = collector;

        Map<String,String> getenv = System.getenv();
        new File(getenv.get("HOME"), "logs").mkdirs();
        try {
            // The file is $HOME/logs/spout_<component>_<task>.log, its folder made when missing. On
            // failure the error is printed, _writer stays null and no lines are written.
            _writer = new PrintWriter(getenv.get("HOME") + "/logs/spout_" + context.getThisComponentId() + "_" + context.getThisTaskId() + ".log");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void nextTuple() {
        if (datagen.hasNext()) {
            Values values = datagen.next();
            // A random UUID string is the message id, so the framework reports this tuple back
            // through ack() or fail().
            collector.emit(values, UUID.randomUUID().toString());
            emitted++;
        }

        // Runs whether or not a tuple was emitted, with everyMS as argument.
        PerformanceTestSuit.sleep(everyMS);
        log();
    }

    @Override
    public void declareOutputFields(OutputFieldsDeclarer declarer) {
        declarer.declare(out);
    }

    @Override
    public void ack(Object id) {
        acked++;
        log();
    }

    @Override
    public void fail(Object id) {
        // Only counted; the count is written by the next log() call from nextTuple() or ack().
        failed++;
    }

    private void log() {
        int logEveryMS = 5000;
        long current = System.currentTimeMillis();

        // The first call starts the 5-second window instead of logging at once.
        if (lastLogged == 0) lastLogged = System.currentTimeMillis();

        if (_writer != null && current - lastLogged >= logEveryMS) {
            // Format is time|acked|failed|emitted; the counts cover only the window since the
            // previous line, so 12 acks in the last 5 s print 12 even if 100 came before.
            _writer.println(current + "|" + acked + "|" + failed + "|" + emitted);
            _writer.flush();
            acked = 0;
            failed = 0;
            emitted = 0;
            lastLogged = current;
        }
    }

}
