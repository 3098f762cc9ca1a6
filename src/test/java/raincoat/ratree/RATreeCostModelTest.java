/*
 * Tests RATreeCostModel against a shared model built from four sample tuples whose s1 values are 0
 * through 3. The assertions show a select's probability as the share of samples passing all of its
 * conditions, and a tree's cost as the tuple counts charged to each node added up.
 */
package raincoat.ratree;

import static org.junit.Assert.assertEquals;

import backtype.storm.tuple.Fields;
import backtype.storm.tuple.Values;

import java.util.Arrays;
import java.util.HashMap;

import org.junit.Test;

import raincoat.api.RATreeNode;
import raincoat.builder.PipelineTuple;
import raincoat.sql.Condition;
import raincoat.sql.FieldValue;
import raincoat.storm.Tuples;

public class RATreeCostModelTest {

    /**
     * One model serves both tests, so neither test may change it.
     */
    private static final RATreeCostModel MODEL = new RATreeCostModel(tuples(0, 1, 2, 3), 0);

    private static Tuples tuples(int... values) {
        Tuples tuples = new Tuples();
        for (int value : values) {
            tuples.add(new PipelineTuple("S", new Fields("s1"), new Values(value)));
        }
        return tuples;
    }

    /**
     * Builds the condition "field s1 greater than a constant". In every use here, FieldValue's
     * flag is false for a field name and true for a constant.
     */
    private static Condition greaterThan(int value) {
        return new Condition(new FieldValue("s1", false), new FieldValue(value, true), Condition.Operator.GREATER_THAN);
    }

    private static RATreeNode source() {
        return new SourceNode("S", Arrays.asList("s1"), "S", "gen", new HashMap<String, String>());
    }

    @Test
    public void aTuplePassesASelectOnlyWhenItHoldsEveryCondition() {
        // The condition s1 > 0 keeps 1, 2 and 3, and s1 > 1 keeps 2 and 3, so 2 of the 4 samples
        // pass: 0.5.
        RATreeNode select = new SelectNode(Arrays.asList("s1"), Arrays.asList(greaterThan(0), greaterThan(1)))
                .addChild(source());
        // 2 and 3 pass both conditions
        assertEquals(0.5, MODEL.selectProbability(select), 0);
    }

    @Test
    public void aProjectBelowASelectPassesOnItsTuples() {
        RATreeNode project = new ProjectNode(Arrays.asList("s1")).addChild(source());
        RATreeNode select = new SelectNode(Arrays.asList("s1"), Arrays.asList(greaterThan(0))).addChild(project);
        // the project costs its 4 tuples, and the select the same 4 that the project hands on
        assertEquals(8.0, MODEL.costOf(select), 0);
    }
}
