package raincoat.operations;

import backtype.storm.tuple.Fields;

import java.util.Collections;

import raincoat.sql.Condition;

/**
 * Gives every tuple's values for the output fields, in their order: a selection without
 * conditions.
 */
public class Projection extends Selection {

    public Projection(Fields outFields) {
        super(outFields, Collections.<Condition>emptyList());
    }
}
