/*
 * Filters single tuples by a list of conditions and projects each tuple that passes onto the
 * output fields. Each performOperation call replaces both the output rows and the anchoring tuple,
 * so getOutputValues and getAnchoringTuples describe only the most recent input.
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

/**
 * Lets a tuple through when every condition holds, with its values for the output fields.
 */
public class Selection implements Operation<Tuple> {

    private Fields _outFields;
    private List<Condition> _conditions;
    private List<Values> _outputList;
    private Tuples _anchoredTuples;

    public Selection(Fields outFields, List<Condition> conditions) {
        _outFields = outFields;
        _conditions = conditions;
    }

    @Override
    public void init(Map conf, Window<?> window) {
        _outputList = new ArrayList<>();
    }

    @Override
    public boolean performOperation(Tuple tuple) {
        // Reset before the conditions run, so a rejected tuple leaves no rows from the tuple
        // before it; the anchor is set even when the tuple is rejected.
        _outputList = new ArrayList<>();
        _anchoredTuples = new Tuples(tuple);
        // Conditions are checked in list order and the first failing one stops the rest; with an
        // empty list, as Projection gives, every tuple passes.
        for (Condition condition : _conditions) {
            if (!condition.compare(tuple)) {
                return false;
            }
        }
        // Example: with output fields (t_username) and a tuple holding t_username and t_geotag,
        // the single row holds only the t_username value.
        _outputList.add(new Values(tuple.select(_outFields).toArray()));
        return true;
    }

    @Override
    public List<Values> getOutputValues() {
        return _outputList;
    }

    @Override
    public Fields getFields() {
        return _outFields;
    }

    @Override
    public OperationType getInputType() {
        return OperationType.SingleTupleOperation;
    }

    @Override
    public Tuples getAnchoringTuples() {
        return _anchoredTuples;
    }
}
