/*
 * Applies an operation to a whole window of tuples on each tick rather than per tuple. Data tuples
 * are only added to the window. Each tick runs the operation over the current window contents and
 * emits its rows anchored to the tuples it reports, then advances the window and acks the evicted
 * tuples. The window is stored in a map keyed by the operation and fetched again on every execute
 * call.
 */
package raincoat.storm;

import backtype.storm.Constants;
import backtype.storm.task.OutputCollector;
import backtype.storm.task.TopologyContext;
import backtype.storm.topology.IRichBolt;
import backtype.storm.topology.OutputFieldsDeclarer;
import backtype.storm.tuple.Tuple;
import backtype.storm.tuple.Values;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import raincoat.api.Operation;
import raincoat.api.Window;
import raincoat.testsuit.performance.BoltStatistics;

/**
 * A bolt that performs an operation on a window of tuples
 *
 */
public class WindowedBolt implements IRichBolt {

    private static final long serialVersionUID = 1L;
    private OutputCollector _collector;
    private BoltStatistics _stats;

    private Operation<Tuples> _operation;
    /**
     * Holds exactly one entry, put by the constructor, so lookups depend on the operation's
     * hashCode and equals staying stable.
     */
    private Map<Operation<Tuples>, Window<Tuple>> _operationWindowMap;

    public WindowedBolt(Operation<Tuples> operation, Window<Tuple> window) {
        _operation = operation;
        _operationWindowMap = new HashMap<>();
        _operationWindowMap.put(operation, window);
    }

    @Override
    public void prepare(Map stormConf, TopologyContext context,
                        OutputCollector collector) {
        _collector = collector;
        _stats = new BoltStatistics(context.getThisComponentId(),
                context.getThisTaskId() + "", 10000);
    }

    @Override
    public void execute(Tuple input) {
        long time = System.currentTimeMillis();
        // Fetched before the tick check because both branches need the window.
        Window<Tuple> window = _operationWindowMap.get(_operation);

        if (input.getSourceStreamId().equals(Constants.SYSTEM_TICK_STREAM_ID)) {
            Tuples tuples = window.getTuples();
            // The boolean result is ignored, so whatever getOutputValues returns is emitted on
            // every tick.
            _operation.performOperation(tuples);
            List<Values> output = _operation.getOutputValues();

            for (Values values : output) {
                _collector.emit(_operation.getAnchoringTuples(), values);
            }

            // Advancing comes after the operation, so the operation sees the window before expired
            // tuples are removed.
            window.advanceWindow();
            final List<Tuple> ack = window.evictExpiredTuples();
            // Inputs are acked only here, on eviction, not when they arrive.
            ack(ack);
            long execTime = System.currentTimeMillis() - time;
            _stats.addExecTime(execTime);
            _stats.incAckedTuples(ack.size());
            _stats.incEmittedTuples(_operation.getOutputValues().size());

            // Uses the collection fetched before advancing the window.
            _stats.setWindowSize(tuples.size());

            _stats.log();
            if (_stats.ready()) {
                _stats.flush();
            }
            return;
        }

        // Data tuples are buffered without acking; they stay pending until a later tick evicts
        // them.
        window.addTuple(input);
        long execTime = System.currentTimeMillis() - time;
        _stats.addExecTime(execTime);

    }

    private void ack(List<Tuple> evictedTuples) {
        for (Tuple tuple : evictedTuples) {
            _collector.ack(tuple);
        }
    }

    @Override
    public void cleanup() {
        // Ignore
    }

    @Override
    public void declareOutputFields(OutputFieldsDeclarer declarer) {
        declarer.declare(_operation.getFields());
    }

    @Override
    public Map<String, Object> getComponentConfiguration() {
        return null;
    }
}
