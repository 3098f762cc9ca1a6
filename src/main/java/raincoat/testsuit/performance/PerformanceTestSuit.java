/*
 * Runs a timed benchmark from a fixed TestSuitInput that defines two generated streams and one
 * windowed join query. Each query that parses to something other than a source node is built into
 * a Storm topology, deployed under a random short identifier, and left running. If optimization is
 * switched on, the topology is rebuilt through RunQuery.optimize and swapped in. Whichever
 * identifier is current at the end is then killed. The variable `identify` is the only state
 * carried between steps, so every redeploy must update it before the final kill.
 */
package raincoat.testsuit.performance;

import backtype.storm.Config;
import backtype.storm.generated.StormTopology;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import raincoat.RaincoatTesting;
import raincoat.api.RATreeNode;
import raincoat.builder.RaincoatFactory;
import raincoat.ratree.RATreeCostModel;
import raincoat.ratree.SourceNode;
import raincoat.storm.Tuples;

public class PerformanceTestSuit
{
	
	public static void main(String [] args)
	{
		TestSuitInput metaInput = new TestSuitInput();
		
			// With optimizeAfterMs 0 and performOptimization false, each deployed query runs for
			// about 30000 ms and is then killed.
			metaInput.optimizeAfterMs = 0;
			metaInput.runTimeMs = 30000;
			metaInput.performOptimization = false;
			metaInput.queries = new ArrayList<String>();
		
			metaInput.queries.add("CREATE STREAM twitter WITH FIELDS t_username, t_geotag, t_message, t_hashtag, t_mention TYPE gen OPTIONS every=200, seed=50, type=twitter");
			metaInput.queries.add("CREATE STREAM fb WITH FIELDS f_username, f_message, f_mention, f_geotag f_link TYPE gen OPTIONS every=400, seed=0, type=fb");
			metaInput.queries.add("SELECT t_username FROM twitter, fb WHERE f_username = t_username EVERY 2 SECONDS SIZE 30");
			
			metaInput.optimizers = new ArrayList<String>();
			metaInput.optimizers.add("select");
			
			//Execute each of the queries in turn
		for(String query : metaInput.queries)
		{
			Config conf = new Config();
			// The tick interval is set by hand here to match the query's EVERY 2 SECONDS, whereas
			// RunQuery reads it from the window node.
			conf.put(Config.TOPOLOGY_TICK_TUPLE_FREQ_SECS, 2);
			
			
			//Parse
			RATreeNode parsedQuery = RaincoatTesting.parseQuery(query);
			// CREATE STREAM statements parse to a SourceNode and get no topology of their own.
			if(parsedQuery instanceof SourceNode) continue;
			
			RaincoatFactory factory = new RaincoatFactory();
			
			
			//Create the topology
			String identify = UUID.randomUUID().toString().split("-")[0];
			StormTopology topo = factory.makeTopology(parsedQuery);
			RaincoatTesting.deployTopology(topo,identify, conf, false);
			
			//Sleep
			sleep(metaInput.optimizeAfterMs);
			
			//Apply optimization
			if(metaInput.performOptimization)
			{
				RATreeCostModel costModel = new RATreeCostModel(getTupleSampleSet(), getEstimatedNetworkCost());
					
				RATreeNode optimizedQuery = optimize(parsedQuery, metaInput.optimizers, costModel);
				
				
				RaincoatFactory Rfactory = new RaincoatFactory();
				StormTopology optimizedTopology = Rfactory.makeTopology(optimizedQuery);
					
					//Redeploy
				identify = redeploy(identify, optimizedTopology, conf);
					
					//Wait 30 seconds
				sleep(30*1000);
			}
				
			// This is the run time left after the optimization point, here 30000 - 0 = 30000 ms,
			// and optimizeAfterMs must not exceed runTimeMs because Thread.sleep rejects negative
			// values; when optimizing, the 30 s wait above is added on top.
			sleep(metaInput.runTimeMs - metaInput.optimizeAfterMs);
			
			//Kill
			RaincoatTesting.killTopology(identify);			
		}
		

	}
	
	private static RATreeNode optimize(RATreeNode tree, List<String> optimizers, RATreeCostModel costModel)
	{
		return RunQuery.optimize(tree, optimizers, costModel);
	}
	
	private static String redeploy(String oldIdentifier, StormTopology topo, Config conf)
	{
		// A fresh identifier lets the new topology start before the old one is killed, so both run
		// briefly at the same time.
		String identify = UUID.randomUUID().toString().split("-")[0];
		RaincoatTesting.deployTopology(topo,identify, conf, false);
		RaincoatTesting.killTopology(oldIdentifier)	;
		return identify;
	}
	
	private static Tuples getTupleSampleSet()
	{
		// The cost model gets an empty sample set here, unlike RunQuery, which fills it with
		// generated tuples.
		return new Tuples();
	}
	
	private static double getEstimatedNetworkCost()
	{
		return 0.00001;
	}
	
	/**
	 * An interrupt is swallowed, so the sleep can end early without notice; RunQuery also uses
	 * this helper.
	 */
	public static void sleep(long ms)
	{
		try
		{
			Thread.sleep(ms);
		}
		catch(InterruptedException e)
		{
			//empty
		}
	}

}
