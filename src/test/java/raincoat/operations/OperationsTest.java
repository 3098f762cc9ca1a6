/*
 * Unit tests for Selection, Projection and Sum. Each operation is used the same way: init, then
 * performOperation, then reading the output values and anchoring tuples.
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
import raincoat.storm.Tuples;

public class OperationsTest {

    private static Tuple tuple(Object a, Object b) {
        return new PipelineTuple("S", new Fields("a", "b"), new Values(a, b));
    }

    @Test
    public void selectionLetsATupleThroughOnlyWhenEveryConditionHolds() {
        // The output fields b, a are the reverse of the tuple's a, b, so the output must be
        // reordered by name rather than copied.
        Selection selection = new Selection(new Fields("b", "a"), Arrays.asList(
                new Condition(new FieldValue("a", false), new FieldValue(3, true), Condition.Operator.GREATER_THAN),
                new Condition(new FieldValue("b", false), new FieldValue("x", true), Condition.Operator.EQUAL)));
        selection.init(null, null);

        Tuple passing = tuple(5, "x");
        assertTrue(selection.performOperation(passing));
        assertEquals(Collections.singletonList(new Values("x", 5)), selection.getOutputValues());
        assertEquals(new Tuples(passing), selection.getAnchoringTuples());

        // The tuple (5, "y") fails the equality condition, and (3, "x") fails the strict
        // greater-than because 3 is not above 3. Each failing call also empties the previous
        // output instead of keeping ("x", 5).
        assertFalse(selection.performOperation(tuple(5, "y")));
        assertTrue(selection.getOutputValues().isEmpty());
        assertFalse(selection.performOperation(tuple(3, "x")));
        assertTrue(selection.getOutputValues().isEmpty());
    }

    @Test
    public void projectionGivesTheValuesInTheOrderOfItsFields() {
        Projection projection = new Projection(new Fields("b"));
        projection.init(null, null);
        assertTrue(projection.performOperation(tuple(1, "x")));
        assertEquals(Collections.singletonList(new Values("x")), projection.getOutputValues());
    }

    @Test
    public void sumAddsTheTrimmedFieldOverTheWindowAndKeepsItsRow() {
        // the parser hands the field of "sum( a)" over as " a", and names the column "sum: a"
        Sum sum = new Sum(" a");
        sum.init(null, null);
        // The column name is built from the field as the parser passed it, leading space included.
        assertEquals(Arrays.asList("sum: a"), sum.getFields().toList());

        Tuples window = new Tuples(tuple(1, "x"));
        window.add(tuple(2, "y"));
        window.add(tuple(4, "z"));
        // Sums 1 + 2 + 4 = 7. Reading the output twice gives the same row, so reading does not
        // consume it.
        assertTrue(sum.performOperation(window));
        assertEquals(Collections.singletonList(new Values(7)), sum.getOutputValues());
        assertEquals(Collections.singletonList(new Values(7)), sum.getOutputValues());
        assertEquals(window, sum.getAnchoringTuples());

        // An empty window sums to 0. The return value is not asserted here.
        sum.performOperation(new Tuples());
        assertEquals(Collections.singletonList(new Values(0)), sum.getOutputValues());
    }
}
