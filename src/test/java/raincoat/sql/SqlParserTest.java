/*
 * Tests the SQL parser: its messages for statements outside the grammar, how it reads text and
 * decimal constants, that a repeated aggregate gives one node, and that one query's nodes do not
 * leak into the next. The helpers walk the built tree with DFS, which visits children before their
 * parent.
 */
package raincoat.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import raincoat.RaincoatTesting;
import raincoat.api.RATreeNode;
import raincoat.ratree.AggregatorNode;
import raincoat.ratree.SelectNode;
import raincoat.util.DFS;

public class SqlParserTest {

    /**
     * Returns the message of the IllegalArgumentException the parse throws. If the parse succeeds,
     * fail throws an AssertionError, so the return of null is never reached.
     */
    private static String errorOf(String statement) {
        try {
            new SqlParser(new SqlScan(statement)).parse();
        } catch (IllegalArgumentException e) {
            return e.getMessage();
        }
        fail(statement + " parsed");
        return null;
    }

    /** The nodes of the tree, children before their parent. */
    private static List<RATreeNode> nodesOf(RATreeNode root) {
        // The list is final so that the anonymous DFS subclass below can capture it.
        final List<RATreeNode> nodes = new ArrayList<>();
        new DFS() {
            @Override
            protected void execute(RATreeNode node) {
                nodes.add(node);
            }
        }.traverserTree(root);
        return nodes;
    }

    /**
     * Returns the right-hand operand of the first condition of the first SelectNode found in
     * child-first order, or null when the tree has no select.
     */
    private static FieldValue constantOf(String query) {
        for (RATreeNode node : nodesOf(RaincoatTesting.parseQuery(query))) {
            if (node instanceof SelectNode) {
                return ((SelectNode) node).getConditions().get(0).getFieldB();
            }
        }
        return null;
    }

    @Test
    public void rejectsStatementsOutsideTheGrammar() {
        // Each message names the expected keyword and the token found in its place, shown in lower
        // case, as in "delete" and "minutes".
        assertEquals("Expected select but found delete", errorOf("DELETE FROM s"));
        assertEquals("Expected EVERY but found 1", errorOf("SELECT a FROM s WHERE a > 1"));
        assertEquals("Expected SECONDS or TUPLES but found minutes",
                errorOf("SELECT a FROM s EVERY 2 MINUTES SIZE 10"));
    }

    @Test
    public void readsQuotedTextAndDecimalsAsConstants() {
        // Declares the stream so the following queries can refer to its fields.
        RaincoatTesting.parseQuery("CREATE STREAM part WITH FIELDS p_name, p_retailprice TYPE gen");
        FieldValue text = constantOf("SELECT p_name FROM part WHERE p_name = 'khaki chartreuse lemon' EVERY 2 SECONDS SIZE 10");
        // The quotes around the text are removed.
        assertEquals("khaki chartreuse lemon", text.getValue());
        FieldValue decimal = constantOf("SELECT p_name FROM part WHERE p_retailprice = 965.27 EVERY 2 SECONDS SIZE 10");
        // A decimal is kept as a String-typed constant holding its original text.
        assertEquals(FieldValue.Type.String, decimal.getType());
        assertEquals("965.27", decimal.getValue());
    }

    @Test
    public void anAggregateNamedTwiceIsBuiltOnce() {
        RaincoatTesting.parseQuery("CREATE STREAM lineitem WITH FIELDS l_orderkey, l_price TYPE gen");
        int aggregators = 0;
        // The same sum(l_price) appears in both the select list and the WHERE clause. Both uses
        // must share a single AggregatorNode.
        for (RATreeNode node : nodesOf(RaincoatTesting.parseQuery("SELECT l_orderkey, sum(l_price) FROM lineitem WHERE sum(l_price) > 10 "
                + "EVERY 2 SECONDS SIZE 10"))) {
            if (node instanceof AggregatorNode) {
                aggregators++;
            }
        }
        assertEquals(1, aggregators);
    }

    @Test
    public void aQueryIsBuiltFromItsOwnNodesOnly() {
        RaincoatTesting.parseQuery("CREATE STREAM orders WITH FIELDS o_orderkey, o_price TYPE gen");
        // Parses a query with a WHERE over the same stream first, so any select it left in parser
        // state would show up in the next tree.
        RaincoatTesting.parseQuery("SELECT sum(o_price) FROM orders WHERE o_price > 5 EVERY 2 SECONDS SIZE 10");
        // the first query's select is no part of the second
        for (RATreeNode node : nodesOf(RaincoatTesting.parseQuery("SELECT sum(o_price) FROM orders EVERY 2 SECONDS SIZE 10"))) {
            assertFalse(node.toString(), node instanceof SelectNode);
        }
    }
}
