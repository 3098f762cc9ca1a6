/*
 * Joins two input streams on a key, using a keyed sliding window to cache tuples that have not yet
 * matched. init must run first, because it creates the output buffer and binds the window. Each
 * performOperation call either caches the tuple or joins it with every cached tuple from the other
 * source that shares its key. The resulting rows are buffered until getOutputValues drains them,
 * and the tuples of the latest match are recorded for anchoring.
 */
package raincoat.operations;

import backtype.storm.tuple.Fields;
import backtype.storm.tuple.Tuple;
import backtype.storm.tuple.Values;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import raincoat.api.Operation;
import raincoat.api.OperationType;
import raincoat.api.Window;
import raincoat.sql.Condition;
import raincoat.storm.Tuples;
import raincoat.windows.KeySlidingTimedWindow;

public class HashJoin implements Operation<Tuple> {

    private Fields _outfields;
    private List<Values> _outputList;
    private KeySlidingTimedWindow _window;
    private Tuples _anchoredTuples;
    private Condition _joinOnCondition;

    public HashJoin(Condition joinOn, Fields outfields) {
        _joinOnCondition = joinOn;
        _outfields = outfields;
    }

    @Override
    public void init(Map conf, Window<?> window) {
        _outputList = new ArrayList<>();
        // The window must be a KeySlidingTimedWindow, otherwise the cast throws
        // ClassCastException.
        _window = (KeySlidingTimedWindow) window;
    }

    @Override
    public boolean performOperation(Tuple tuple) {
        Object key = keyForTuple(tuple);
        // The source component identifier names the tuple's side, and the opposite side is the
        // other name the window records.
        String condition = tuple.getSourceComponent();
        String oppositeCondition = _getOppositeConditionOf(condition);

        // Only tuples without a match are cached; a tuple that matches produces rows and is not
        // added to the window.
        if (!_window.cacheContains(oppositeCondition, key)) {
            _window.addTuple(tuple);
            return false;
        }

        Tuples withTuples = _window.getTuples(oppositeCondition, key);
        joinTuple(tuple, withTuples);
        _anchoredTuples = new Tuples(tuple);
        _anchoredTuples.addAll(withTuples);
        return true;
    }

    private Object keyForTuple(Tuple tuple) {
        String fieldName = (String) _joinOnCondition.getFieldA().getValue();
        if (tuple.getFields().contains(fieldName)) {
            return tuple.getValueByField(fieldName);
        }
        fieldName = (String) _joinOnCondition.getFieldB().getValue();
        return tuple.getValueByField(fieldName);
        //TODO is there a cheaper way to test that the key is in the tuple?
    }

    private String _getOppositeConditionOf(String condition) {
        List<String> conditions = new ArrayList<>(_window.getConditions());
        conditions.remove(condition);
        if (conditions.size() == 0) {
            return "";
        }
        return conditions.get(0);
    }

    /**
     * Each output row holds its values in _outfields order, each taken from whichever of the two
     * tuples carries that field, whichever side arrived last.
     */
    private void joinTuple(Tuple tuple, Tuples tuples) {
        // For example, a tuple with key 7 that meets two cached tuples keyed 7 yields two rows.
        for (Tuple aTuple : tuples) {
            Values outValues = new Values();
            for (String field : _outfields) {
                outValues.add(tuple.contains(field) ? tuple.getValueByField(field)
                        : aTuple.getValueByField(field));
            }
            _outputList.add(outValues);
        }
    }

    @Override
    public List<Values> getOutputValues() {
        // Swapping in a fresh list means each call returns only the rows produced since the
        // previous call.
        List<Values> output = _outputList;
        _outputList = new ArrayList<>();
        return output;
    }

    @Override
    public Fields getFields() {
        return _outfields;
    }

    @Override
    public OperationType getInputType() {
        return OperationType.MultipleTuplesOperation;
    }

    @Override
    public Tuples getAnchoringTuples() {
        // Holds the tuples of the most recent successful join; a call that returns false leaves
        // the previous value in place.
        return _anchoredTuples;
    }
}
