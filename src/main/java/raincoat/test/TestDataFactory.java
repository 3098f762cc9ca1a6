/*
 * Builds a cost model for a relational-algebra tree by collecting its source nodes through a
 * depth-first traversal. It then generates synthetic rows for each source, with a random integer
 * in every output field, and passes them to RATreeCostModel. main registers two streams, parses a
 * join query and prints the cost of the query root's first child.
 */
package raincoat.test;

import backtype.storm.tuple.Fields;
import backtype.storm.tuple.Values;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import raincoat.api.RATreeNode;
import raincoat.builder.PipelineTuple;
import raincoat.ratree.RATreeCostModel;
import raincoat.ratree.SourceNode;
import raincoat.ratree.optimizers.OptimizeLeftDeepJoinOrder;
import raincoat.storm.Tuples;
import raincoat.util.DFS;

public class TestDataFactory {

    public static RATreeCostModel makeCostModel(RATreeNode root) {
        ExtractSources extractSources = new ExtractSources();
        extractSources.traverserTree(root);

        List<RATreeNode> sources = extractSources.getSources();

        Tuples tuples = new Tuples();
        // Seeded with the current time, so each run samples different data and the costs are not
        // reproducible.
        Random random = new Random(System.currentTimeMillis());
        // Each iteration makes one row per source, so two sources yield 2000 tuples in all.
        for (int i = 0; i < 1000; i++) {
            for (RATreeNode source : sources) {
                List<String> outputTuples = new ArrayList<>();
                // Copied once per row so that the value count always matches the number of field
                // names.
                outputTuples.addAll(source.getOutputTuples());

                Values values = new Values();
                for (String field : outputTuples) {
                    // The loop variable only sets the count, and nextInt(10) gives a value from 0
                    // to 9.
                    values.add(random.nextInt(10));
                }
                // Each row is tagged with its source's identifier so the cost model can tell which
                // source produced it.
                tuples.add(new PipelineTuple(source.getIdentifier(), new Fields(outputTuples), values));
            }
        }

        return new RATreeCostModel(tuples, 0.5);
    }

    /**
     * Collects every visited node that is a SourceNode, in the order the traversal reaches them.
     */
    private static class ExtractSources extends DFS {

        private List<RATreeNode> _sources;

        public ExtractSources() {
            _sources = new ArrayList<>();
        }

        public List<RATreeNode> getSources() {
            return _sources;
        }

        @Override
        protected void execute(RATreeNode root) {
            if (root instanceof SourceNode) {
                _sources.add(root);
            }
        }
    }

    public static void main(String[] args) {
        // Called only to register the streams; the returned nodes are ignored.
        OptimizeLeftDeepJoinOrder.query("CREATE stream S WITH FIELDS s1, s2 TYPE randomint OPTIONS from=0, to=10, rate=200");
        OptimizeLeftDeepJoinOrder.query("CREATE stream T WITH FIELDS t1, t2 TYPE randomint OPTIONS from=0, to=10, rate=200");

        RATreeNode query = OptimizeLeftDeepJoinOrder.query("select s1 from S,T where t1 = s1 and s1 > 5 every 2 seconds size 10");

        // Assumes the query root has at least one child; an empty child list throws
        // IndexOutOfBoundsException.
        System.err.println(makeCostModel(query).costOf(query.getChildren().get(0)));

    }
}
