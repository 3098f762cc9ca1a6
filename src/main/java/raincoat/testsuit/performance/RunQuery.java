/*
 * Command-line runner: parseInput fills the static fields from key=value options and treats the
 * remaining arguments as query strings. main then parses the queries in order and skips source
 * definitions. It applies optional parallelism hints, optimizes with the named optimizers or a
 * default select reordering, deploys the result, and kills it after a warm-up plus the run time.
 * The loop breaks after the first non-source query, so only one topology is ever deployed. The
 * cost model is fed tuples generated from each source that RATreeBuilder reports. parseInput must
 * run before the loop, since the static fields stay null until init.
 */
package raincoat.testsuit.performance;

import backtype.storm.Config;
import backtype.storm.generated.StormTopology;
import backtype.storm.tuple.Fields;
import backtype.storm.tuple.Tuple;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import raincoat.RaincoatTesting;
import raincoat.api.RATreeNode;
import raincoat.builder.PipelineTuple;
import raincoat.builder.RaincoatFactory;
import raincoat.ratree.RATreeCostModel;
import raincoat.ratree.SourceNode;
import raincoat.ratree.WindowNode;
import raincoat.ratree.optimizers.MergeSelects;
import raincoat.ratree.optimizers.OptimizeLeftDeepJoinOrder;
import raincoat.ratree.optimizers.OptimizeSelectOrdering;
import raincoat.sql.RATreeBuilder;
import raincoat.storm.Tuples;
import raincoat.util.DFS;

public class RunQuery
{
	/**
	 * A flat list alternating a lowercased identifier prefix (String) and a hint (Integer); for
	 * example, p=join,4,select,2 gives ["join", 4, "select", 2].
	 */
	private static List<Object> parallelism;
	private static boolean parallelize;
	private static String[] queries ;
	private static List<String> optimizers;
	private static long runTime;
	
	public static void main(String[] args)
	{
		parseInput(args);
		for(String query : queries)
		{
			RATreeNode queryTree = RaincoatTesting.parseQuery(query);
			if(queryTree instanceof SourceNode) continue;
			// Hints are set on the parsed tree before any optimizer runs.
			if(parallelize) new ApplyParallelismHint(parallelism.toArray()).traverserTree(queryTree);
			// The network cost is fixed at 0.001; the sample tuples come from getSampleTuplesSet.
			RATreeCostModel costModel = new RATreeCostModel(getSampleTuplesSet(), 0.001);
			if(optimizers.size() > 0)
				queryTree = optimize(queryTree, optimizers, costModel);
			else
			{
				// With no optimizers named, the default is select reordering with the flag true,
				// the same step that "join" and "merge" also run.
				OptimizeSelectOrdering moveSelects = new OptimizeSelectOrdering(costModel, true);
				queryTree = moveSelects.optimize(queryTree);
			}
			
			
			RATreeBuilder.printDebug(queryTree);
			
			RaincoatFactory factory = new RaincoatFactory();
			StormTopology topology = factory.makeTopology(queryTree);

			String identifier = UUID.randomUUID().toString().split("-")[0];
			// The root must be a WindowNode, and its tick interval sets the tick tuple frequency;
			// any other root type throws ClassCastException.
			WindowNode window = (WindowNode)queryTree;
			
			Config conf = new Config();
			conf.put(Config.TOPOLOGY_TICK_TUPLE_FREQ_SECS, window.getTickInterval());
			conf.put(Config.TOPOLOGY_MESSAGE_TIMEOUT_SECS, 30);
			conf.setNumWorkers(80);
			RaincoatTesting.deployTopology(topology, identifier, conf, false);
			
			// A fixed 5000 ms warm-up comes before the requested run time, so run=60000 keeps the
			// topology up for about 65 s.
			PerformanceTestSuit.sleep(5000);
			PerformanceTestSuit.sleep(runTime);
			RaincoatTesting.killTopology(identifier);
			//one query only
			break;
		}
	}
	
	private static void init()
	{
		queries = new String[0];
		optimizers = new ArrayList<String>();	
		parallelism = new ArrayList<Object>();
		runTime = 0;
		parallelize = false;
	}
	
	public static void parseInput(String args[])
	{
		init();
		
		// Example: the arguments o=join,merge, run=60000 and "SELECT ... FROM a" give two
		// optimizers and a 60000 ms run time, and the third argument, which contains spaces,
		// starts the query list; "a=b=c" splits into three parts and would also start the list.
		for(int i = 0; i < args.length; i++)
		{
			String arg = args[i];
			// Every argument up to and including the first query is echoed to stderr; later ones
			// are not, because the method returns there.
			System.err.println(arg);
			// The first argument that is not one key=value word, without spaces, starts the query
			// list, and it and every later argument become queries. Unknown options are ignored.
			if(arg.split("=").length != 2 || arg.contains(" "))
			{
				queries = Arrays.copyOfRange(args, i, args.length);
				return;
				
			}
			
			String[] split = arg.split("=");
			String option = split[0];
			String parameter = split[1];
			
			if(option.equalsIgnoreCase("p"))
			{
				String[] paras = parameter.split(",");
				// Values are read in pairs, so an odd count throws ArrayIndexOutOfBoundsException
				// and a non-numeric hint throws NumberFormatException.
				for(int j = 0; j < paras.length; j+=2)
				{
					// The prefix is lowercased here, and ApplyParallelismHint matches it
					// case-sensitively against node identifiers.
					parallelism.add(paras[j].toLowerCase());
					parallelism.add(Integer.parseInt(paras[j+1]));
				}
				parallelize = true;
			}
			else if(option.equalsIgnoreCase("o"))
			{
				String[] opts = parameter.split(",");
				for(String optimizer : opts)
				{
					// Names are not checked here; optimize skips any name it does not know.
					optimizers.add(optimizer);
				}
			}
			else if(option.equalsIgnoreCase("run"))
			{
				runTime = Long.parseLong(parameter);
			}
		}
		
	}

	/**
	 * Optimizers are applied in list order, each to the previous result, and a repeated name runs
	 * again; for example, o=select,join runs select reordering (flag false), then join ordering,
	 * then select reordering (flag true).
	 */
	static RATreeNode optimize(RATreeNode tree, List<String> optimizers, RATreeCostModel costModel)
	{
		RATreeNode mergedTree = tree;
		for(String optimizer : optimizers)
		{
			if(optimizer.equalsIgnoreCase("join"))
			{				
				OptimizeLeftDeepJoinOrder join = new OptimizeLeftDeepJoinOrder(costModel);
				mergedTree = join.optimize(mergedTree);
				
				OptimizeSelectOrdering moveSelects = new OptimizeSelectOrdering(costModel, true);
				mergedTree = moveSelects.optimize(mergedTree);
			}
			else if (optimizer.equalsIgnoreCase("select"))
			{
				OptimizeSelectOrdering select = new OptimizeSelectOrdering(costModel, false);
				mergedTree = select.optimize(mergedTree);
			}
			else if (optimizer.equalsIgnoreCase("merge"))
			{
				OptimizeSelectOrdering moveSelects = new OptimizeSelectOrdering(costModel, true);
				mergedTree = moveSelects.optimize(mergedTree);
			
				
				MergeSelects selectMerger = new MergeSelects();
				mergedTree = selectMerger.optimize(mergedTree);
			}
		}
		
		return mergedTree;
	}
	
	/**
	 * Each source's "type" and "seed" options choose and seed its generator, and a missing seed
	 * makes Long.parseLong throw; each source adds 400 tuples, so two sources give 800.
	 */
	private static Tuples getSampleTuplesSet() 
	{
		Tuples sampleTuples = new Tuples();
		
		List<SourceNode> sourceNodes = RATreeBuilder.getSources();
		RaincoatFactory raincoatFactory = new RaincoatFactory();
		
		for (SourceNode sourceNode : sourceNodes) 
		{
			Map<String, String> sourceNodeParameters = sourceNode.getOptions();
			
			String generatorType = sourceNodeParameters.get("type");
			long generatorSeed = Long.parseLong(sourceNodeParameters.get("seed"));
			
			DataGenerator generator = raincoatFactory.getGeneratorForType(generatorType, generatorSeed);

			for (int i = 0; i < 400; i++) {
				Tuple tuple = new PipelineTuple(sourceNode.getIdentifier(), new Fields( sourceNode.getOutputTuples()), generator.next());
				
				sampleTuples.add(tuple);
			}
		}
		
		return sampleTuples;
	}
	
	
	/**
	 * A DFS visitor that sets a node's parallelism hint from the first pair whose prefix, used as
	 * a regular expression, matches the start of the node's identifier; later pairs are ignored
	 * for that node, and regex metacharacters in a prefix keep their regex meaning.
	 */
	public static class ApplyParallelismHint extends DFS
	{
		private List<Object> pair;
		
		public ApplyParallelismHint(Object...objects)
		{
			pair = new ArrayList<Object>();
			for(Object obj: objects)
				pair.add(obj);
		}
		
		@Override
		protected void execute(RATreeNode root)
		{	
			for(int i = 0; i < pair.size(); i+=2)
			{
				if(root.getIdentifier().matches((String)pair.get(i)+"(.*)"))
				{
					int parallelismHint = (Integer)pair.get(i+1);
					root.setParallelismHint(parallelismHint);
					return;
				}
			}
		}
	}
	

}
