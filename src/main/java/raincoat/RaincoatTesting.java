/*
 * Runs one query through the whole pipeline. It registers five generated streams with CREATE
 * STREAM statements, parses a five-way join query, and reorders its selects with
 * OptimizeSelectOrdering. RaincoatFactory then turns the tree into a Storm topology, which is
 * submitted either to an in-process LocalCluster or to the configured cluster. The Config and the
 * Nimbus client are each built lazily on first use and cached in static fields.
 */
package raincoat;

import backtype.storm.Config;
import backtype.storm.LocalCluster;
import backtype.storm.StormSubmitter;
import backtype.storm.generated.AlreadyAliveException;
import backtype.storm.generated.AuthorizationException;
import backtype.storm.generated.InvalidTopologyException;
import backtype.storm.generated.Nimbus;
import backtype.storm.generated.NotAliveException;
import backtype.storm.generated.StormTopology;
import backtype.storm.utils.NimbusClient;
import backtype.storm.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.thrift7.TException;

import raincoat.api.RATreeNode;
import raincoat.builder.RaincoatFactory;
import raincoat.ratree.optimizers.OptimizeSelectOrdering;
import raincoat.sql.SqlParser;
import raincoat.sql.SqlScan;

public class RaincoatTesting {
	
	/**
	 * Built on the first getConfig call and reused after that, so any change made to it is seen by
	 * every later caller.
	 */
	private static Config __conf;

	/**
	 * Created lazily by getNimbusClient and used only by killTopology.
	 */
	private static Nimbus.Client __client;
	
	public static void main(String[] args) {
		
		boolean local = true;
		// Thirty seconds in milliseconds: 30*1000 = 30000.
		long runtime = 30*1000;
		
		// The trees returned for these statements are discarded; each call builds a new scanner
		// and parser for its one statement.
		parseQuery("CREATE STREAM twitter WITH FIELDS t_username, t_geotag, t_message, t_hashtag, t_mention TYPE gen OPTIONS every=500, seed=50, type=twitter");
		parseQuery("CREATE STREAM fb WITH FIELDS f_username, f_message,  f_geotag, f_mention, f_link TYPE gen OPTIONS every=200, seed=0, type=fb");
		parseQuery("CREATE STREAM insta WITH FIELDS i_username, i_hashtags, i_geotag, i_picture, i_mention TYPE gen OPTIONS every=1000, seed=15, type=instagram'");
		parseQuery("CREATE STREAM linkedin WITH FIELDS l_username, l_message,  l_geotag, l_mention, l_link TYPE gen OPTIONS every=500, seed=23, type=fb");
		parseQuery("CREATE STREAM pin WITH FIELDS p_username, p_geotag, p_message, p_hashtag, p_mention TYPE gen OPTIONS every=1000, seed=50, type=twitter");
		
		String query = "select f_username from twitter, fb, insta, linkedin, pin where t_username = f_username and f_username = i_username and "
				+ "i_username = l_mention and f_username = p_username and f_mention = 'dummy' and f_username = 'provocativelamentable' and t_hashtag = 'beautiful' every 4 seconds size 32";
		
		// A UUID string has the form 8-4-4-4-12 hex digits, so split("-")[0] keeps the first eight
		// hex characters as a short name.
		String topologyName = UUID.randomUUID().toString().split("-")[0];
		
		deployQuery(query, topologyName, local);

		// Keeps the JVM alive for runtime ms so the local cluster can process tuples, then ends it
		// with the local cluster.
		Utils.sleep(runtime);
		System.exit(0);
	}
	
	public static RATreeNode parseQuery(String query) {
		// A new scanner and parser are built for each call, and parse returns the root of the
		// tree.
		SqlParser parser = new SqlParser(new SqlScan(query));
		return parser.parse();
	}
	
	private static void deployQuery(String query, String identifier, boolean local) {
		RATreeNode ratree = parseQuery(query);
		
		OptimizeSelectOrdering sel = new OptimizeSelectOrdering(null, true);
		// The optimizer's return value replaces ratree, so the factory works on the reordered
		// tree.
		ratree = sel.optimize(ratree);
		
		Config conf = getConfig();
		RaincoatFactory topologyFactory = new RaincoatFactory();
		StormTopology topology = topologyFactory.makeTopology(ratree);
		deployTopology(topology, identifier, conf, local);
	}
	
	public static void deployTopology (StormTopology topology, 
			String identifier, Config config, boolean local) {
		
		// Local mode ignores identifier and names the topology with a fresh random UUID. setDebug
		// here changes the cached config shared with every later caller.
		if(local) { //LOCAL DEBUG
			config.setDebug(true);
			// The cluster reference is not kept, so nothing here shuts it down; main ends the
			// process with System.exit instead.
			LocalCluster cluster = new LocalCluster();
			cluster.submitTopology(UUID.randomUUID().toString(), config, topology);
		}
		else
			try {
				// Each submission exception is printed and not rethrown, so the caller returns
				// normally either way.
				StormSubmitter.submitTopology(identifier, config, topology);
			} catch (AlreadyAliveException e) {
				e.printStackTrace();
			} catch (InvalidTopologyException e) {
				e.printStackTrace();
			} catch (AuthorizationException e) {
				e.printStackTrace();
			}
	}
	
	public static void killTopology(String topology) {
		try {
			// Nimbus kills the topology by name and throws NotAliveException when no running
			// topology has that name.
			getNimbusClient().killTopology(topology);
		} catch (NotAliveException e) {
			e.printStackTrace();
		} catch (TException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Besides Storm's own settings, the kafka.hosts, kafka.partitions and kafka.zkroot entries go
	 * into the same map as custom keys.
	 */
	private static Config getConfig() {
		if (__conf == null) {
			Config conf = new Config();
			conf.setDebug(true);
			conf.setNumWorkers(2);
			conf.put(Config.TOPOLOGY_TICK_TUPLE_FREQ_SECS, 2);
			
			List<String> hostStrings = new ArrayList<String>();
			hostStrings.add("localhost");
			conf.put("kafka.hosts", hostStrings);
			conf.put("kafka.partitions", 1);
			conf.put("kafka.zkroot", "/kafka-spout");
			__conf = conf;
		}
		return __conf;
	}	

	private static Nimbus.Client getNimbusClient() {
		if (__client == null) {
			// Reads Storm's defaults merged with storm.yaml to find the Nimbus host.
			Map conf = Utils.readStormConfig();
			NimbusClient nimbusClient = NimbusClient.getConfiguredClient(conf);
			__client = nimbusClient.getClient();
		}
		return __client;
	}


}
