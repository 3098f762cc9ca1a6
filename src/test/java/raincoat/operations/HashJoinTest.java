/*
 * Checks HashJoin over a KeySlidingTimedWindow keyed on a for side L and b for side R. A tuple
 * yields output only when the window already holds a tuple of the other side with the same key.
 * The output row always follows the declared field order a, x, b, y, whichever side arrived last.
 */
package raincoat.operations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import backtype.storm.tuple.Fields;
import backtype.storm.tuple.Tuple;
import backtype.storm.tuple.Values;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

import raincoat.builder.PipelineTuple;
import raincoat.sql.Condition;
import raincoat.sql.FieldValue;
import raincoat.windows.HashJoinWindowCondition;
import raincoat.windows.KeySlidingTimedWindow;

public class HashJoinTest {

    /**
     * The source names "L" and "R" must match the side names given to the window.
     */
    private static Tuple left(int a, String x) {
        return new PipelineTuple("L", new Fields("a", "x"), new Values(a, x));
    }

    private static Tuple right(int b, String y) {
        return new PipelineTuple("R", new Fields("b", "y"), new Values(b, y));
    }

    @Test
    public void joinsOnlyTuplesOfTheSameKeyInTheDeclaredFieldOrder() {
        HashJoin join = new HashJoin(new Condition(new FieldValue("a", false), new FieldValue("b", false),
                Condition.Operator.EQUAL), new Fields("a", "x", "b", "y"));
        join.init(null, new KeySlidingTimedWindow(new String[] {"L", "R"},
                new HashJoinWindowCondition("a", "b"), 10, 1));

        Tuple r1 = right(1, "r1");
        // Right tuples arriving first have no left partner yet, so neither produces output.
        assertFalse(join.performOperation(r1));
        assertFalse(join.performOperation(right(2, "r2")));

        Tuple l1 = left(1, "l1");
        // Key 1 matches r1 but not r2, so exactly one row results. The anchors are the new tuple
        // first, then its partner.
        assertTrue(join.performOperation(l1));
        assertEquals(Collections.singletonList(new Values(1, "l1", 1, "r1")), join.getOutputValues());
        assertEquals(Arrays.asList(l1, r1), join.getAnchoringTuples());

        // the other side arriving last gives its values in the same places
        assertFalse(join.performOperation(left(3, "l3")));
        assertTrue(join.performOperation(right(3, "r3")));
        assertEquals(Collections.singletonList(new Values(3, "l3", 3, "r3")), join.getOutputValues());
    }
}
