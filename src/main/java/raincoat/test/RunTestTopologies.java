/*
 * Runs a test topology on an in-process Storm cluster with two workers for sixty seconds, then
 * kills it and shuts the cluster down. The topology feeds two random-integer spouts into a hash
 * join on the first field of each, and feeds the join output into a windowed sum.
 */
package raincoat.test;

import backtype.storm.Config;
import backtype.storm.LocalCluster;
import backtype.storm.generated.StormTopology;
import backtype.storm.topology.TopologyBuilder;
import backtype.storm.tuple.Fields;
import backtype.storm.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import raincoat.operations.Sum;
import raincoat.sql.Condition;
import raincoat.sql.FieldValue;
import raincoat.storm.HashJoinBolt;
import raincoat.storm.WindowedBolt;
import raincoat.test.generators.RandomIntegerSpout;
import raincoat.windows.SlidingTimedWindow;

public class RunTestTopologies {

    public static void main(String[] args) {
        Config conf = new Config();
        conf.setDebug(true);
        conf.setNumWorkers(2);
        // Ticks arrive every second; without this setting the windowed bolts never receive a tick,
        // so they never evict, ack or emit.
        conf.put(Config.TOPOLOGY_TICK_TUPLE_FREQ_SECS, 1);
        LocalCluster cluster = new LocalCluster();
        cluster.submitTopology("test", conf, nextTestTopology());
        // Sleeps 60000 ms while the topology runs.
        Utils.sleep(60000);
        cluster.killTopology("test");
        cluster.shutdown();
    }

    public static StormTopology nextTestTopology() {
        TopologyBuilder builder = new TopologyBuilder();

        RandomIntegerSpout spout1 = new RandomIntegerSpout(0, 10, new Fields("integer_01", "integer_2"));
        RandomIntegerSpout spout2 = new RandomIntegerSpout(5, 15, new Fields("integer_11", "integer_12"));

        builder.setSpout("source1", spout1);
        builder.setSpout("source2", spout2);

        // Joins on equality of integer_01 from the first spout and integer_11 from the second.
        Condition joinCondition = new Condition(new FieldValue(spout1.getFields().get(0), false), new FieldValue(spout2.getFields().get(0), false), Condition.Operator.EQUAL);


        // The join output fields are the first spout's fields followed by the second's:
        // integer_01, integer_2, integer_11, integer_12.
        List<String> outListOfFields = new ArrayList<>();
        outListOfFields.addAll(spout1.getFields().toList());
        outListOfFields.addAll(spout2.getFields().toList());
        Fields outfields = new Fields(outListOfFields);

        // The same field list serves as both the operation's fields and the declared output, and
        // the component ids are passed as the two stream names.
        builder.setBolt("join", new HashJoinBolt(joinCondition,
                outfields,
                "source1", "source2", 10, 2,
                outfields)
        ).shuffleGrouping("source2").shuffleGrouping("source1");

        // Sums integer_11, which the join output carries, over a sliding timed window built with
        // the same 10 and 2 used by the join.
        builder.setBolt("sum", new WindowedBolt(new Sum("integer_11"),
                new SlidingTimedWindow(10, 2))).shuffleGrouping("join");

        return builder.createTopology();
    }
}
