/*
 * Integration tests that launch jobs through cluster/run on a background thread, watch the cluster
 * through a Nimbus client while they work, and afterwards check that each job exited with 0, that
 * its topology was no longer active and that its bolts wrote logs. Each test first waits for a
 * cluster with no topologies, then waits for its topology to turn ACTIVE with executors, counts
 * the executors of chosen components, and finally blocks on the job's Future. The last test
 * deploys a topology directly and polls TopologyStats until figures appear.
 */
package raincoat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import backtype.storm.Config;
import backtype.storm.generated.ClusterSummary;
import backtype.storm.generated.ExecutorSummary;
import backtype.storm.generated.Nimbus;
import backtype.storm.generated.TopologySummary;
import backtype.storm.utils.NimbusClient;
import backtype.storm.utils.Utils;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Before;
import org.junit.Test;

import raincoat.builder.RaincoatFactory;

/**
 * The jobs that submit to the local cluster that cluster/start started, each run as the README
 * runs it.
 */
public class ClusterJobsIT {

    private static final String TWITTER = "CREATE STREAM twitter WITH FIELDS t_username, t_geotag, t_message, "
            + "t_hashtag, t_mention TYPE gen OPTIONS every=200, seed=50, type=twitter";
    private static final String FB = "CREATE STREAM fb WITH FIELDS f_username, f_message, f_mention, f_geotag, "
            + "f_link TYPE gen OPTIONS every=400, seed=0, type=fb";

    /**
     * Built from the Storm configuration that Utils.readStormConfig reads, so it talks to
     * whichever Nimbus that configuration names.
     */
    private final Nimbus.Client _nimbus = NimbusClient.getConfiguredClient(Utils.readStormConfig()).getClient();
    /**
     * One thread runs the blocking Jobs.cluster call while the test thread polls Nimbus.
     */
    private final ExecutorService _background = Executors.newSingleThreadExecutor();

    /**
     * A killed topology keeps its workers until its kill wait is over: the next job waits for them.
     */
    @Before
    public void awaitAnEmptyCluster() throws Exception {
        // Polls once a second, up to 200 times (about 200 s), leaving early once no topology is
        // listed.
        for (int i = 0; i < 200 && !_nimbus.getClusterInfo().get_topologies().isEmpty(); i++) {
            Thread.sleep(1000);
        }
        assertTrue(_nimbus.getClusterInfo().get_topologies().isEmpty());
    }

    /**
     * Nimbus lists a topology as ACTIVE before it has assigned its executors to the supervisor's
     * slots: the job's topology counts once they are.
     */
    private TopologySummary awaitActive(Future<Jobs> job) throws Exception {
        // Gives up after 120 polls or once the job has ended, returning null, which the tests'
        // assertNotNull turns into a failure; the first ACTIVE topology with executors is taken,
        // which is why the cluster must be empty beforehand.
        for (int i = 0; i < 120 && !job.isDone(); i++) {
            for (TopologySummary topology : _nimbus.getClusterInfo().get_topologies()) {
                if (topology.get_status().equals("ACTIVE")
                        && !_nimbus.getTopologyInfo(topology.get_id()).get_executors().isEmpty()) {
                    return topology;
                }
            }
            Thread.sleep(1000);
        }
        return null;
    }

    private int executorsOf(TopologySummary topology, String componentPrefix) throws Exception {
        int executors = 0;
        for (ExecutorSummary executor : _nimbus.getTopologyInfo(topology.get_id()).get_executors()) {
            // Counted by prefix, so every component whose id starts with it adds its executors.
            if (executor.get_component_id().startsWith(componentPrefix)) {
                executors++;
            }
        }
        return executors;
    }

    /** The job ran, and it killed its topology at its end. */
    private static void assertKilled(Jobs job, TopologySummary topology, ClusterSummary after) {
        // The job's output is the assertion message, so a failed exit shows what the job printed.
        assertEquals(job.output, 0, job.exitCode);
        for (TopologySummary left : after.get_topologies()) {
            // Matched by name and status: the topology may still be listed while its kill wait
            // runs, only not as ACTIVE.
            assertFalse(left.get_name().equals(topology.get_name()) && left.get_status().equals("ACTIVE"));
        }
    }

    @Test
    public void runQueryDeploysTheOptimisedQueryForItsRunTime() throws Exception {
        // p=select,2 is what gives the select bolts the two executors counted below.
        Future<Jobs> run = _background.submit(() -> Jobs.cluster(180, "raincoat.testsuit.performance.RunQuery",
                "p=select,2", "o=join,select,merge", "run=30000", TWITTER, FB,
                "SELECT t_username FROM twitter, fb WHERE f_username = t_username AND f_mention = 'dummy' "
                        + "EVERY 2 SECONDS SIZE 30"));
        TopologySummary topology = awaitActive(run);
        assertNotNull(topology);
        assertEquals(2, executorsOf(topology, "select_"));
        Jobs job = run.get();
        assertKilled(job, topology, _nimbus.getClusterInfo());
        // The join and select bolts each left a non-empty log, written after the job started, in
        // HOME/logs.
        assertFalse(job.logs("join_f_username_EQUAL_t_username").isEmpty());
        assertFalse(job.logs("func_select_").isEmpty());
    }

    @Test
    public void parallelismTestSuitGivesTheJoinItsParallelism() throws Exception {
        // The test expects the join component to come up with three executors.
        Future<Jobs> run = _background.submit(() -> Jobs.cluster(180,
                "raincoat.testsuit.performance.ParallelismTestSuit", "3", "40000", "200", "400"));
        TopologySummary topology = awaitActive(run);
        assertNotNull(topology);
        assertEquals(3, executorsOf(topology, "f_username_EQUAL_t_username"));
        Jobs job = run.get();
        assertKilled(job, topology, _nimbus.getClusterInfo());
        assertFalse(job.logs("join_f_username_EQUAL_t_username").isEmpty());
    }

    @Test
    public void performanceTestSuitRunsTheTwitterFbJoin() throws Exception {
        // PerformanceTestSuit takes no arguments: its main runs its own query list, in which only
        // the SELECT gets a topology.
        Future<Jobs> run = _background.submit(() -> Jobs.cluster(180,
                "raincoat.testsuit.performance.PerformanceTestSuit"));
        // Returns while the job is still sleeping through its run time, so the topology is caught
        // while it runs.
        TopologySummary topology = awaitActive(run);
        assertNotNull(topology);
        Jobs job = run.get();
        assertKilled(job, topology, _nimbus.getClusterInfo());
        assertFalse(job.logs("join_f_username_EQUAL_t_username").isEmpty());
    }

    @Test
    public void topologyStatsPrintsTheExecuteLatenciesOfC09e00ac() throws Exception {
        // The two streams are parsed first, as PerformanceTestSuit does, before the SELECT that
        // reads from twitter and fb.
        RaincoatTesting.parseQuery(TWITTER);
        RaincoatTesting.parseQuery(FB);
        Config config = new Config();
        config.put(Config.TOPOLOGY_TICK_TUPLE_FREQ_SECS, 2);
        // The jar that the deployment submits, taken from the repository's target folder.
        System.setProperty("storm.jar", new File(Jobs.TOP, "target/raincoat-topology.jar").getPath());
        RaincoatTesting.deployTopology(new RaincoatFactory().makeTopology(RaincoatTesting.parseQuery(
                "SELECT t_username FROM twitter, fb WHERE f_username = t_username EVERY 2 SECONDS SIZE 30")),
                "c09e00ac", config, false);
        try {
            // the bolts' statistics reach Nimbus once their worker runs and has sampled a few tuples
            boolean printed = false;
            // Up to 40 tries three seconds apart, about two minutes, each running TopologyStats as
            // a cluster job limited to 60 s.
            for (int i = 0; i < 40 && !printed; i++) {
                Thread.sleep(3000);
                // The (?s) flag lets .* span lines, so the check passes once a '[' followed by a
                // number such as '[0.52' appears anywhere in the output.
                printed = Jobs.cluster(60, "raincoat.api.TopologyStats").output.matches("(?s).*\\[[0-9.E-]+.*");
            }
            assertTrue(printed);
        } finally {
            // Killed in finally so a failed assertion still leaves the cluster free for the next
            // test's awaitAnEmptyCluster.
            RaincoatTesting.killTopology("c09e00ac");
        }
    }
}
