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
 * Sums the integer values of one field over the tuples of a window. The result is declared as
 * "sum:" + field, the name RATreeBuilder gives the aggregate column.
 */
public class Sum implements Operation<Tuples> {

    private String _field;
    private List<Values> _outputList;
    private Tuples _anchoredTuples;

    public Sum(String field) {
        _field = field;
    }

    @Override
    public void init(Map conf, Window<?> window) {
        _outputList = new ArrayList<>();
    }

    /**
     * The rows stay until the next call, so they can be read more than once.
     */
    @Override
    public boolean performOperation(Tuples tuples) {
        // The parser can hand the field over with a leading space: "sum( x)" gives " x".
        String field = _field.trim();
        int sum = 0;
        for (Tuple tuple : tuples) {
            sum += tuple.getIntegerByField(field);
        }
        _anchoredTuples = new Tuples();
        _anchoredTuples.addAll(tuples);
        _outputList = new ArrayList<>();
        _outputList.add(new Values(sum));
        return true;
    }

    @Override
    public List<Values> getOutputValues() {
        return _outputList;
    }

    @Override
    public Fields getFields() {
        return new Fields("sum:" + _field);
    }

    @Override
    public OperationType getInputType() {
        return OperationType.MultipleTuplesOperation;
    }

    @Override
    public Tuples getAnchoringTuples() {
        return _anchoredTuples;
    }
}
