/*
 * Applies an Operation to each incoming tuple and emits whatever rows it produces, anchored to
 * that input, then acks the input right away. Tick tuples from the system tick stream never reach
 * the operation; they only drive periodic logging and flushing of per-task statistics. prepare
 * must run before execute, because it stores the collector, initialises the operation and creates
 * the statistics object.
 */
package raincoat.storm;

import backtype.storm.Constants;
import backtype.storm.task.OutputCollector;
import backtype.storm.task.TopologyContext;
import backtype.storm.topology.IRichBolt;
import backtype.storm.topology.OutputFieldsDeclarer;
import backtype.storm.tuple.Tuple;
import backtype.storm.tuple.Values;

import java.util.Map;

import raincoat.api.Operation;
import raincoat.testsuit.performance.BoltStatistics;

/**
 * A bolt that applies a Function on the incoming data.
 *
 */
public class FunctionBolt implements IRichBolt {

    private static final long serialVersionUID = 1L;
    private OutputCollector collector;
    private Operation<Tuple> singleTupleOperation;
    private BoltStatistics _boltStats;

    /**
     * Create a new FunctionBolt
     *
     * @param operation       Operation to be performed on the incoming tuples.
     */
    public FunctionBolt(Operation<Tuple> operation) {
        singleTupleOperation = operation;
    }

    @Override
    public void prepare(Map stormConf, TopologyContext context,
                        OutputCollector collector) {
        this.collector = collector;
        // The operation works on single tuples, so it is initialised with a null window.
        singleTupleOperation.init(stormConf, null);
        _boltStats = new BoltStatistics("func_" + context.getThisComponentId(),
                context.getThisTaskId() + "", 5000);
    }

    @Override
    public void execute(Tuple input) {
        long time = System.currentTimeMillis();
        if (input.getSourceStreamId().equals(Constants.SYSTEM_TICK_STREAM_ID)) {
            _boltStats.log();
            if (_boltStats.ready()) {
                // This bolt keeps no window, so the reported window size is always zero.
                _boltStats.setWindowSize(0);
                _boltStats.flush();
            }
            return;
        }


        // Outputs are emitted only when the operation reports true, but the input is acked below
        // either way, so a filtered-out tuple still completes.
        if (singleTupleOperation.performOperation(input)) {
            for (Values output : singleTupleOperation.getOutputValues()) {
                // Anchoring each output to the input ties it into the input's tuple tree, so a
                // downstream failure replays the input.
                collector.emit(input, output);
                _boltStats.incEmittedTuples(1);
            }
        }
        collector.ack(input);
        _boltStats.incAckedTuples(1);

        // Execution time covers data tuples only, since tick tuples return early.
        long execTime = System.currentTimeMillis() - time;
        _boltStats.addExecTime(execTime);
    }

    @Override
    public void cleanup() {
        // Ignore
    }

    @Override
    public void declareOutputFields(OutputFieldsDeclarer declarer) {
        declarer.declare(singleTupleOperation.getFields());
    }

    @Override
    public Map<String, Object> getComponentConfiguration() {
        // Null means the bolt asks for no component-specific configuration.
        return null;
    }
}
