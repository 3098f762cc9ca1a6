/*
 * Storm tuples gathered in a list; the second constructor builds a list holding just one tuple.
 */
package raincoat.storm;

import backtype.storm.tuple.Tuple;

import java.util.ArrayList;

/**
 * A list of tuples.
 */
public class Tuples extends ArrayList<Tuple> {

    private static final long serialVersionUID = 1L;

    public Tuples() {
        super();
    }

    public Tuples(Tuple tuple) {
        super();
        add(tuple);
    }
}
