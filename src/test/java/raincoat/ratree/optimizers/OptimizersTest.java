/*
 * Tests three tree optimizers. A class-wide setup declares four random-int streams so that queries
 * naming them can be parsed.
 */
package raincoat.ratree.optimizers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.Arrays;
import java.util.HashMap;

import org.junit.BeforeClass;
import org.junit.Test;

import raincoat.RaincoatTesting;
import raincoat.api.RATreeNode;
import raincoat.ratree.SelectNode;
import raincoat.ratree.SourceNode;
import raincoat.sql.Condition;
import raincoat.sql.FieldValue;
import raincoat.test.TestDataFactory;

public class OptimizersTest {

    @BeforeClass
    public static void declareStreams() {
        // The field names come from the lower-cased stream name: S gives s1 and s2.
        for (String name : Arrays.asList("S", "T", "U", "V")) {
            String field = name.toLowerCase();
            RaincoatTesting.parseQuery("CREATE STREAM " + name + " WITH FIELDS " + field + "1, " + field
                    + "2 TYPE randomint OPTIONS from=0, to=10, rate=200");
        }
    }

    @Test
    public void theMostSelectiveSelectEndsNextToItsSource() {
        RATreeNode query = RaincoatTesting.parseQuery("select s1 from S where s1 > 8 and s2 > 1 every 2 seconds size 10");
        // The cost model is built from this query. In values from 0 to 10, s1 > 8 passes far fewer
        // than s2 > 1, so its select should end up lowest.
        new OptimizeSelectOrdering(TestDataFactory.makeCostModel(query), false).optimize(query);
        // Three levels below the root, this is the select that sits directly on the source after
        // optimisation.
        RATreeNode select = query.getChildren().get(0).getChildren().get(0).getChildren().get(0);
        assertEquals("s1_GREATER_THAN_8", ((SelectNode) select).getConditions().get(0).toString());
        // The source is named "s" in lower case, as the parser stored it.
        assertEquals("s", ((SourceNode) select.getChildren().get(0)).getName());
    }

    @Test(expected = IllegalArgumentException.class)
    public void joinsThatShareNoSourceAreNotChained() {
        // The conditions s1 = t1 and u1 = v1 make two join pairs with no stream in common, which
        // the left-deep orderer rejects with IllegalArgumentException.
        RATreeNode query = RaincoatTesting.parseQuery("select s1, u1 from S, T, U, V where s1 = t1 and u1 = v1 every 2 seconds size 10");
        new OptimizeLeftDeepJoinOrder(TestDataFactory.makeCostModel(query)).optimize(query);
    }

    @Test
    public void aSelectWithNoConditionsIsNotMerged() {
        RATreeNode source = new SourceNode("S", Arrays.asList("s1"), "S", "gen", new HashMap<String, String>());
        RATreeNode select = new SelectNode(Arrays.asList("s1"), Arrays.asList(new Condition(
                new FieldValue("s1", false), new FieldValue(1, true), Condition.Operator.GREATER_THAN))).addChild(source);
        // A parent select with null conditions. MergeSelects must leave the child select in place,
        // and assertSame checks identity, not equality.
        RATreeNode parent = new SelectNode(Arrays.asList("s1"), null).addChild(select);
        new MergeSelects().optimize(parent);
        assertSame(select, parent.getChildren().get(0));
    }
}
