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
import raincoat.storm.Tuples;

/**
 * Gives every tuple's values for the output fields, in their order.
 */
public class Projection implements Operation<Tuple> {

    private Fields _outFields;
    private List<Values> _outputList;
    private Tuples _anchoredTuples;

    public Projection(Fields outFields) {
        _outFields = outFields;
    }

    @Override
    public void init(Map conf, Window<?> window) {
        _outputList = new ArrayList<>();
    }

    @Override
    public boolean performOperation(Tuple tuple) {
        _outputList = new ArrayList<>();
        _outputList.add(new Values(tuple.select(_outFields).toArray()));
        _anchoredTuples = new Tuples(tuple);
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
