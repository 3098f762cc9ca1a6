/*
 * Joins tuples from two named streams on equality of one field from each, holding them in a keyed
 * sliding timed window. Data tuples are handed to a HashJoin operation that was given that window
 * at init, and any joined rows are emitted anchored to the tuples the operation reports. Data
 * tuples are not acked on arrival; they are acked only on a later tick, when the window advances
 * and evicts them. prepare must build the window before init, because the operation receives it
 * there.
 */
package raincoat.storm;

import backtype.storm.Constants;
import backtype.storm.task.OutputCollector;
import backtype.storm.task.TopologyContext;
import backtype.storm.topology.OutputFieldsDeclarer;
import backtype.storm.topology.base.BaseRichBolt;
import backtype.storm.tuple.Fields;
import backtype.storm.tuple.Tuple;
import backtype.storm.tuple.Values;

import java.util.List;
import java.util.Map;

import raincoat.api.Operation;
import raincoat.api.Window;
import raincoat.operations.HashJoin;
import raincoat.sql.Condition;
import raincoat.testsuit.performance.BoltStatistics;
import raincoat.windows.HashJoinWindowCondition;
import raincoat.windows.KeySlidingTimedWindow;

public class HashJoinBolt extends BaseRichBolt {

    private OutputCollector _collector;

    private Operation<Tuple> _operation;

    /**
     * Both values are passed unchanged to the KeySlidingTimedWindow built in prepare.
     */
    private Integer _maxAge, _tickSize;
    private String _streamA, _streamB;
    private Window<Tuple> _window;
    private Condition _condition;
    /**
     * Declared as the bolt's output schema, separately from outFields, which goes to the HashJoin
     * operation.
     */
    private Fields _outputFields;

    private BoltStatistics _boltStats;

    public HashJoinBolt(Condition condition, Fields outFields,
                        String streamA, String streamB,
                        Integer maxAge, Integer tickSize,
                        Fields outputFields) {
        _maxAge = maxAge;
        _tickSize = tickSize;
        _streamA = streamA;
        _streamB = streamB;

        _operation = new HashJoin(condition, outFields);
        _condition = condition;
        _outputFields = outputFields;

    }

    @Override
    public void prepare(Map stormConf, TopologyContext context,
                        OutputCollector collector) {
        _collector = collector;

        // Both condition values are cast to String below, so each side of the condition must hold
        // a field name as a string, or prepare throws ClassCastException.
        Object joinKeyA = _condition.getFieldA().getValue();
        Object joinKeyB = _condition.getFieldB().getValue();
        HashJoinWindowCondition windowCondition = new HashJoinWindowCondition((String) joinKeyA, (String) joinKeyB);
        // Stream names are passed in A-then-B order, matching the order of the join keys in the
        // window condition.
        _window = new KeySlidingTimedWindow(new String[]{_streamA, _streamB}, windowCondition, _maxAge, _tickSize);

        _operation.init(stormConf, _window);

        _boltStats = new BoltStatistics("join_" + context.getThisComponentId(),
                context.getThisTaskId() + "", 5000);

    }

    @Override
    public void execute(Tuple input) {
        long time = System.currentTimeMillis();
        if (input.getSourceStreamId().equals(Constants.SYSTEM_TICK_STREAM_ID)) {

            // The size is taken before advancing and evicting, so it reports how full the window
            // was when the tick arrived.
            _boltStats.setWindowSize(_window.getTuples().size());

            _window.advanceWindow();
            // Evicted tuples are acked here, so every input stays pending until it ages out of the
            // window.
            Tuples evictedTuples = _window.evictExpiredTuples();
            ackTuples(evictedTuples);
            _boltStats.incAckedTuples(evictedTuples.size());
            long execTime = System.currentTimeMillis() - time;
            _boltStats.addExecTime(execTime);

            _boltStats.log();
            if (_boltStats.ready()) {
                _boltStats.flush();
            }

            return;
        }

        // The input is not acked on this path; it is acked later when the window evicts it.
        if (_operation.performOperation(input)) {
            List<Values> output = _operation.getOutputValues();
            for (Values values : output) {
                // Each joined row is anchored to every tuple the operation reports, so a failure
                // downstream replays those joined inputs.
                _collector.emit(_operation.getAnchoringTuples(), values);
            }

            // Counted only when the operation reports output; a tuple with no match adds nothing.
            _boltStats.incEmittedTuples(output.size());
        }
        long execTime = System.currentTimeMillis() - time;
        _boltStats.addExecTime(execTime);
    }

    private void ackTuples(Tuples tuples) {
        for (Tuple t : tuples) {
            _collector.ack(t);
        }
    }

    @Override
    public void declareOutputFields(OutputFieldsDeclarer declarer) {
        declarer.declare(_outputFields);
    }
}
