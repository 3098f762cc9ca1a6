/*
 * Builds a Storm topology from a relational-algebra tree whose root must be a WindowNode with
 * exactly one child. makeTopology stores the root and hands its child to the inherited DFS
 * traversal, which calls execute for the nodes it visits. execute turns each source, select,
 * project, join and aggregator node into a spout or bolt registered under the node's identifier,
 * and each bolt subscribes to its children's identifiers. Join and aggregator bolts take their
 * window length and tick interval from the stored root, so both fields must be set before
 * traversal starts.
 */
package raincoat.builder;

import backtype.storm.generated.StormTopology;
import backtype.storm.spout.SchemeAsMultiScheme;
import backtype.storm.topology.BoltDeclarer;
import backtype.storm.topology.IRichBolt;
import backtype.storm.topology.IRichSpout;
import backtype.storm.topology.TopologyBuilder;
import backtype.storm.tuple.Fields;
import backtype.storm.tuple.Tuple;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import raincoat.api.Operation;
import raincoat.api.RATreeNode;
import raincoat.api.RaincoatGrouping;
import raincoat.kafka.RaincoatScheme;
import raincoat.operations.Projection;
import raincoat.operations.Selection;
import raincoat.operations.Sum;
import raincoat.ratree.AggregatorNode;
import raincoat.ratree.JoinNode;
import raincoat.ratree.ProjectNode;
import raincoat.ratree.SelectNode;
import raincoat.ratree.SourceNode;
import raincoat.ratree.WindowNode;
import raincoat.sql.AlgebraOperator;
import raincoat.sql.Condition;
import raincoat.storm.FunctionBolt;
import raincoat.storm.HashJoinBolt;
import raincoat.storm.Tuples;
import raincoat.storm.WindowedBolt;
import raincoat.test.generators.RandomIntegerSpout;
import raincoat.testsuit.performance.DataGenSpout;
import raincoat.testsuit.performance.DataGenerator;
import raincoat.testsuit.performance.FacebookDataGenerator;
import raincoat.testsuit.performance.InstagramDataGenerator;
import raincoat.testsuit.performance.LoggingKafkaSpout;
import raincoat.testsuit.performance.TwitterDataGenerator;
import raincoat.util.DFS;
import raincoat.windows.SlidingTimedWindow;

import storm.kafka.KafkaConfig;
import storm.kafka.SpoutConfig;

/**
 * Description: Transforms a RaincoatTree (RaTree) into a StormTopology.
 * It walks down the tree recursively...
 */
public class RaincoatFactory extends DFS {

    /**
     * Recreated on each makeTopology call, so a later call discards the components registered by
     * an earlier one.
     */
    private TopologyBuilder _builder;
    /**
     * The tree root never becomes a component itself; it only supplies window size and tick
     * interval to join and aggregator bolts.
     */
    private WindowNode _windowNode;

    public StormTopology makeTopology(RATreeNode root) {
        if(!(root instanceof WindowNode)){
            throw new IllegalArgumentException("The root of the RA tree must be a WindowNode");
        }
        if(root.getChildren().size() != 1){
            throw new IllegalArgumentException(
                    "The WindowBolt cannot have more or less than one child.");
        }

        // Both fields must be assigned before traversal, because the make methods reached from
        // execute read them.
        _builder = new TopologyBuilder();
        _windowNode = (WindowNode) root;
        traverserTree(root.getChildren().get(0));
        return _builder.createTopology();
    }

    /**
     * Node types other than the handled ones add no component, but they are still checked for
     * post-processing.
     */
    @Override
    protected void execute(RATreeNode root) {
        if (root instanceof SourceNode) {
            SourceNode sourceNode = (SourceNode) root;
            makeSpout(sourceNode);
        } else if (root instanceof SelectNode || root instanceof ProjectNode /*aka OperationNode*/) {
            makeFunctionBolt(root);
        } else if(root instanceof JoinNode){
            JoinNode joinNode = (JoinNode) root;
            makeJoinBolt(joinNode);
        } else if(root instanceof AggregatorNode){
            AggregatorNode aggrNode = (AggregatorNode) root;
            makeAggregatorBolt(aggrNode);
        }

        // The post-processing node is placed above the current one: adding the current node as its
        // child makes the bolt built for it subscribe to this node's stream. The recursive call
        // also handles a post-processing node that needs post-processing itself.
        if(root.needsPostProcessing()){
            RATreeNode postProcessingNode = root.getPostProcessingNode();
            postProcessingNode.addChild(root);
            execute(postProcessingNode);
        }
    }

    private void makeSpout(SourceNode node) {
        IRichSpout spout = spoutForType(node);
        _builder.setSpout(node.getIdentifier(), spout, node.getParallelismHint());
    }

    private void makeFunctionBolt(RATreeNode node) {
        @SuppressWarnings("unchecked")
        Operation<Tuple> operation = makeOperation(node);
        IRichBolt bolt = new FunctionBolt(operation);
        subscribeToChildren(node, _builder.setBolt(node.getIdentifier(), bolt,
                                                  node.getParallelismHint()));
    }

    private void makeJoinBolt(JoinNode joinNode){
        // The first and second child identifiers tell the bolt which input stream is each side of
        // the join.
        IRichBolt hashJoin =
                new HashJoinBolt(joinNode.getCondition(),
                        new Fields(joinNode.getOutputTuples()),
                        joinNode.getChildren().get(0).getIdentifier(),
                        joinNode.getChildren().get(1).getIdentifier(),
                        windowLifespan(), getTickSize(),
                        new Fields(joinNode.getOutputTuples()));

        subscribeToChildren(joinNode, _builder.setBolt(joinNode.getIdentifier(), hashJoin,
                joinNode.getParallelismHint()));
    }

    private void makeAggregatorBolt(AggregatorNode aggrNode){
        // The aggregate runs over a sliding timed window sized from the root WindowNode.
        IRichBolt bolt = new WindowedBolt(makeAggregatorOperator(aggrNode),
                new SlidingTimedWindow(windowLifespan(), getTickSize()));

        subscribeToChildren(aggrNode, _builder.setBolt(aggrNode.getIdentifier(), bolt,
                aggrNode.getParallelismHint()));
    }

    private void subscribeToChildren(RATreeNode root, BoltDeclarer boltDeclarer) {
        for (RATreeNode child : root.getChildren()) {
            //TODO relate these groupings better
            if (root.getGrouping() == RaincoatGrouping.SHUFFLE) {
                boltDeclarer.shuffleGrouping(child.getIdentifier());
            } else if(root.getGrouping() == RaincoatGrouping.FIELDS){
                // Fields grouping is built only for joins. Each child is grouped on whichever side
                // of the join condition it outputs, with fieldB used whenever fieldA is absent, so
                // equal key values from both inputs reach the same join task. For example, with
                // condition id = uid, a child emitting [id, name] is grouped on id and a child
                // emitting [uid, city] on uid.
                JoinNode joinNode = (JoinNode)root;
                Fields fields = new Fields();
                Condition condition = joinNode.getCondition();
                if(child.getOutputTuples().contains(condition.getFieldA().getValue())){
                    fields = new Fields((String)condition.getFieldA().getValue());
                } else {
                    fields = new Fields((String)condition.getFieldB().getValue());
                }
                boltDeclarer.fieldsGrouping(child.getIdentifier(), fields);
            } else {
                throw new IllegalArgumentException("Grouping ("+root.getGrouping()+") not mapped.");
            }
        }
    }

    private IRichSpout spoutForType(SourceNode node) {
        String type = node.getSourceType();
        Map<String, String> options = node.getOptions();
        // Both kafka, matched exactly, and redisstream, matched case-insensitively, build the same
        // Kafka spout. The partitions option is required, because Integer.parseInt throws
        // NumberFormatException on a missing value.
        if (type.equals("kafka") || type.toLowerCase().equals("redisstream")) {
            List<String> hostStrings = new ArrayList<>();
            hostStrings.add(options.get("host"));
            // zkroot is prefixed with a slash, so raincoat becomes /raincoat.
            SpoutConfig config = new SpoutConfig(
                    KafkaConfig.StaticHosts.fromHostString(hostStrings,
                            Integer.parseInt(options.get("partitions"))),
                    options.get("topic"),
                    "/" + options.get("zkroot"),
                    options.get("id"));
            // Each message is decoded by RaincoatScheme into values named after the node's output
            // fields.
            config.scheme = new SchemeAsMultiScheme(
                    new RaincoatScheme(new Fields(node.getOutputTuples())));

            // The offset option is optional; without it the SpoutConfig default start position
            // applies.
            if (options.containsKey("offset")) {
                int offset = Integer.parseInt(options.get("offset"));
                config.forceStartOffsetTime(offset);
            }

            return new LoggingKafkaSpout(config, 10000L);

        } else if (type.equals("random-int") || type.equals("randomint")) {
            // The from and to options are required, while rate falls back to 1 when it is absent.
            int from = Integer.parseInt(options.get("from"));
            int to = Integer.parseInt(options.get("to"));
            int rate = 1;
            if (options.containsKey("rate")) {
                rate = Integer.parseInt(options.get("rate"));
            }
            return new RandomIntegerSpout(from, to, rate, new Fields(node.getOutputTuples()));
        } else if (type.equalsIgnoreCase("gen")){
            long everyMS = Long.parseLong(options.get("every"));
            long seed = Long.parseLong(options.get("seed"));
            String genType = options.get("type");

            DataGenerator datagen = getGeneratorForType(genType, seed);
            return new DataGenSpout(datagen, new Fields(node.getOutputTuples()), everyMS);
        } else {
            throw new IllegalArgumentException("Spout type not mapped: " + type);
        }
    }

    /**
     * Picks a generator by case-insensitive name: fb and twitter select their own generators, and
     * any other name falls back to the Instagram one. genType must not be null, because
     * equalsIgnoreCase is called on it.
     */
    public DataGenerator getGeneratorForType(String genType, long seed) {
        DataGenerator datagen;
        if(genType.equalsIgnoreCase("fb")){
            datagen = new FacebookDataGenerator(seed);
        } else if(genType.equalsIgnoreCase("twitter")){
            datagen = new TwitterDataGenerator(seed);
        } else {
            datagen = new InstagramDataGenerator(seed);
        }
        return datagen;
    }

    /**
     * A SELECT node must be a SelectNode because of the cast. Any operator other than SELECT or
     * PROJECT throws.
     */
    private Operation<Tuple> makeOperation(RATreeNode node) {
        if (node.getOperator() == AlgebraOperator.SELECT) {
            return new Selection(new Fields(node.getOutputTuples()),
                    ((SelectNode) node).getConditions());
        } else if (node.getOperator() == AlgebraOperator.PROJECT) {
            return new Projection(new Fields(node.getOutputTuples()));
        } else {
            throw new IllegalArgumentException("Operator not mapped.");
        }
    }

    private Operation<Tuples> makeAggregatorOperator(AggregatorNode node){
        // SUM is the only mapped aggregator; it sums the field named by the node's field value.
        if(node.getType() == AggregatorNode.AggregatorType.SUM){
            return new Sum((String) node.getField().getValue());
        } else {
            throw new IllegalArgumentException("Aggregator not mapped.");
        }
    }

    /**
     * Both window getters read the root WindowNode, which stays null until makeTopology has run.
     */
    private Integer windowLifespan() {
        return _windowNode.getWindowSize();
    }

    private Integer getTickSize() {
        return _windowNode.getTickInterval();
    }

    public static void main(String[] ignore) {
    }
}
