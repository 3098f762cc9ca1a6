/*
 * Builds a relational-algebra tree of four random-integer sources under a window node, turns it
 * into a Storm topology with RaincoatFactory, and prices the part below the window with
 * RATreeCostModel fed by locally drawn sample tuples. The select and join helpers only create
 * detached nodes with their conditions and field lists, and each plan builder then wires parents
 * to children with addChild. The tree must be fully wired before makeTopology and costOf walk it.
 * The estimate goes to stderr before the cluster run starts.
 */
package raincoat.test;

import backtype.storm.Config;
import backtype.storm.LocalCluster;
import backtype.storm.StormSubmitter;
import backtype.storm.generated.AlreadyAliveException;
import backtype.storm.generated.AuthorizationException;
import backtype.storm.generated.InvalidTopologyException;
import backtype.storm.generated.StormTopology;
import backtype.storm.tuple.Fields;
import backtype.storm.tuple.Values;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import raincoat.api.RATreeNode;
import raincoat.builder.PipelineTuple;
import raincoat.builder.RaincoatFactory;
import raincoat.ratree.JoinNode;
import raincoat.ratree.RATreeCostModel;
import raincoat.ratree.SelectNode;
import raincoat.ratree.SourceNode;
import raincoat.ratree.WindowNode;
import raincoat.sql.Condition;
import raincoat.sql.FieldValue;
import raincoat.storm.Tuples;

/**
 * Estimates the cost of a four-source plan with RATreeCostModel on random sample tuples, then runs
 * the same plan on a local cluster for 60 seconds.
 */
public class CostModelValidation {

    public static void main(String[] args) {
        // Of the two plan builders, main uses the one that runs every join before any selection.
        RATreeNode window = nonOptimized();

        RaincoatFactory factory = new RaincoatFactory();
        // The topology and the cost estimate are both taken from this same tree object, so they
        // describe one plan.
        StormTopology topology = factory.makeTopology(window);

        Tuples tuples = new Tuples();
        // Unseeded, so the sample values differ from run to run.
        Random random = new Random();
        // 1500 rounds give 1500 sample tuples per source, 6000 in all, each value in 0 to 9.
        for (int i = 0; i < 1500; i++) {
            tuples.add(new PipelineTuple("S", new Fields("i1", "i2"),
                    new Values(random.nextInt(10))));
            tuples.add(new PipelineTuple("T", new Fields("j1", "j2"),
                    new Values(random.nextInt(10))));
            tuples.add(new PipelineTuple("U", new Fields("u1", "u2"),
                    new Values(random.nextInt(10))));
            tuples.add(new PipelineTuple("V", new Fields("v1", "v2"),
                    new Values(random.nextInt(10))));
        }

        // Sample tuples are tagged S, T, U and V, the same identifiers given to the SourceNodes in
        // the plan.
        RATreeCostModel costModel = new RATreeCostModel(tuples, 0.0001);
        // Only the subtree below the window node is costed; the window root itself is left out.
        double cost = costModel.costOf(window.getChildren().get(0));

        System.err.println("Cost of running the current topology: " + cost);


        Config config = new Config();
        config.setDebug(false);
        // Ticks every 2 seconds drive window advancing and statistics in the bolts.
        config.put(Config.TOPOLOGY_TICK_TUPLE_FREQ_SECS, 2);

        LocalCluster localCluster = new LocalCluster();
        localCluster.submitTopology("test", config, topology);

        // If the sleep is interrupted, the stack trace is printed and killTopology is skipped, so
        // the topology is still running when the process exits below.
        try {
            Thread.sleep(60000);
            localCluster.killTopology("test");
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        System.exit(0);
        try {
            StormSubmitter.submitTopology("test", config, topology);
        } catch (AlreadyAliveException e) {
            e.printStackTrace();
        } catch (InvalidTopologyException e) {
            e.printStackTrace();
        } catch (AuthorizationException e) {
            e.printStackTrace();
        }

    }

    /**
     * Plan with all joins first and the four selections stacked above the final join, each reading
     * the joined fields.
     */
    private static RATreeNode nonOptimized() {
        // One options map is shared by all four sources, so a change here alters every source's
        // range.
        Map<String, String> sourceOptions = new HashMap<String, String>();
        sourceOptions.put("from", "0");
        sourceOptions.put("to", "10");

        RATreeNode sourceS = new SourceNode("S", new ArrayList<>(new Fields("i1", "i2").toList()),
                "S", "random-int", sourceOptions);

        RATreeNode sourceT = new SourceNode("T", new ArrayList<>(new Fields("j1", "j2").toList()),
                "T", "random-int", sourceOptions);

        RATreeNode sourceU = new SourceNode("U", new ArrayList<>(new Fields("u1", "u2").toList()),
                "U", "random-int", sourceOptions);

        RATreeNode sourceV = new SourceNode("V", new ArrayList<>(new Fields("v1", "v2").toList()),
                "V", "random-int", sourceOptions);

        // Field lists grow with each join: given the source lists above, joinST has i1, i2, j1,
        // j2, joinTV puts v1, v2 in front, and joinTU puts u1, u2 in front of those, eight fields
        // in all.
        RATreeNode joinST = CostModelValidation.join("i1", "j1", sourceS, sourceT);

        RATreeNode joinTV = CostModelValidation.join("j1", "v1", sourceV, joinST);
        RATreeNode joinTU = CostModelValidation.join("j1", "u1", sourceU, joinTV);

        // All four selections are built over joinTU's eight fields, since each one filters tuples
        // that have already been joined.
        RATreeNode selectS = CostModelValidation.select("i1", 0.2, joinTU.getOutputTuples());
        RATreeNode selectT = CostModelValidation.select("j1", 0.2, joinTU.getOutputTuples());
        RATreeNode selectV = CostModelValidation.select("v1", 0.2, joinTU.getOutputTuples());
        RATreeNode selectU = CostModelValidation.select("u1", 0.4, joinTU.getOutputTuples());

        // The window is the root; its only child is the top of the plan.
        RATreeNode window = new WindowNode(1, WindowNode.WindowType.SECONDS, 30);

        // Children are attached in the same order as the join helper's arguments, first node then
        // second, matching the order in which their fields were concatenated.
        joinST.addChild(sourceS);
        joinST.addChild(sourceT);

        joinTV.addChild(sourceV);
        joinTV.addChild(joinST);

        joinTU.addChild(sourceU);
        joinTU.addChild(joinTV);

        // Chained bottom-up: joined tuples pass selectS first, then selectT, selectV and finally
        // selectU, which becomes the top of the plan.
        selectS.addChild(joinTU);
        selectT.addChild(selectS);
        selectV.addChild(selectT);
        selectU.addChild(selectV);

        window.addChild(selectU);

        return window;
    }


    /**
     * Same plan with each selection pushed down onto its source before the joins.
     */
    private static RATreeNode optimized() {
        Map<String, String> sourceOptions = new HashMap<String, String>();
        sourceOptions.put("from", "0");
        sourceOptions.put("to", "10");

        RATreeNode sourceS = new SourceNode("S", new ArrayList<>(new Fields("i1", "i2").toList()),
                "S", "random-int", sourceOptions);

        RATreeNode sourceT = new SourceNode("T", new ArrayList<>(new Fields("j1", "j2").toList()),
                "T", "random-int", sourceOptions);

        RATreeNode sourceU = new SourceNode("U", new ArrayList<>(new Fields("u1", "u2").toList()),
                "U", "random-int", sourceOptions);

        RATreeNode sourceV = new SourceNode("V", new ArrayList<>(new Fields("v1", "v2").toList()),
                "V", "random-int", sourceOptions);

        // Here each selection is built over only its own source's two fields.
        RATreeNode selectS = CostModelValidation.select("i1", 0.2, sourceS.getOutputTuples());
        RATreeNode selectT = CostModelValidation.select("j1", 0.2, sourceT.getOutputTuples());
        RATreeNode selectV = CostModelValidation.select("v1", 0.2, sourceV.getOutputTuples());
        RATreeNode selectU = CostModelValidation.select("u1", 0.4, sourceU.getOutputTuples());

        RATreeNode joinST = CostModelValidation.join("i1", "j1", selectS, selectT);
        // In this plan the first join field belongs to the first node each time: v1 to selectV
        // here and u1 to selectU below.
        RATreeNode joinTV = CostModelValidation.join("v1", "j1", selectV, joinST);

        RATreeNode joinTU = CostModelValidation.join("u1", "v1", selectU, joinTV);


        RATreeNode window = new WindowNode(1, WindowNode.WindowType.SECONDS, 30);

        joinST.addChild(selectS);
        joinST.addChild(selectT);

        joinTV.addChild(selectV);
        joinTV.addChild(joinST);

        joinTU.addChild(selectU);
        joinTU.addChild(joinTV);

        selectS.addChild(sourceS);
        selectT.addChild(sourceT);
        selectV.addChild(sourceV);
        selectU.addChild(sourceU);

        // The window's only child is the last join, so costing that child covers all three joins
        // and the selections beneath them.
        window.addChild(joinTU);

        return window;
    }

    /**
     * The threshold is (int)(selectivity * 10), truncated: 0.2 gives field <= 2 and 0.4 gives
     * field <= 4. Field names are passed to FieldValue with false, the constant with true.
     */
    private static RATreeNode select(String fieldName, double selectivity,
                                     List<String> fields) {
        List<Condition> select1Conditions = new ArrayList<Condition>();
        // On sample values 0 to 9, field <= 2 passes three of the ten values (0, 1, 2) and field
        // <= 4 passes five, so the share that passes depends on the data range as well as on the
        // selectivity argument.
        select1Conditions.add(new Condition(new FieldValue(fieldName, false), new FieldValue((int) (selectivity * 10), true), Condition.Operator.LESS_THAN_EQUAL));
        // Each condition built is echoed to stderr, one line per select call.
        System.err.println(select1Conditions.get(0));
        return new SelectNode(fields, select1Conditions);
    }

    /**
     * The two nodes are read only for their output fields; fieldS and fieldT go into the condition
     * as the names given.
     */
    private static RATreeNode join(String fieldS, String fieldT, RATreeNode nodeS, RATreeNode nodeT) {
        // The join's output fields are nodeS's fields followed by nodeT's.
        List<String> inputTuples = new ArrayList<>();

        inputTuples.addAll(nodeS.getOutputTuples());
        inputTuples.addAll(nodeT.getOutputTuples());

        // Equality on one field from each side; the children are attached by the caller, not here.
        Condition condition = new Condition(new FieldValue(fieldS, false), new FieldValue(fieldT, false), Condition.Operator.EQUAL);
        return new JoinNode(condition, inputTuples);
    }
}
