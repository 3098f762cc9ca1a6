package raincoat.windows;

import backtype.storm.tuple.Tuple;

import java.io.Serializable;

/**
 * The join key of a tuple: its value of field A when it has that field, else of field B.
 */
public class HashJoinWindowCondition implements Serializable {

    private static final long serialVersionUID = 1L;

    private String _fieldA;
    private String _fieldB;

    public HashJoinWindowCondition(String fieldA, String fieldB) {
        _fieldA = fieldA;
        _fieldB = fieldB;
    }

    public Object keyOf(Tuple tuple) {
        if (tuple.contains(_fieldA)) {
            return tuple.getValueByField(_fieldA);
        }
        return tuple.getValueByField(_fieldB);
    }
}
