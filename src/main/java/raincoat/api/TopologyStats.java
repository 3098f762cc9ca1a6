/*
 * Finds a running topology by name on Nimbus and collects the average execute latency of each of
 * its bolt executors. getTopologyID turns the name into an ID through the cluster summary and
 * caches it per instance. The Nimbus client is created lazily from the Storm config and held in a
 * static field shared by all instances. getExecuteMsAvgs needs that ID, and it catches Thrift
 * errors, returning the list as collected so far.
 */
package raincoat.api;

import backtype.storm.generated.ClusterSummary;
import backtype.storm.generated.ExecutorSummary;
import backtype.storm.generated.GlobalStreamId;
import backtype.storm.generated.Nimbus;
import backtype.storm.generated.NotAliveException;
import backtype.storm.generated.TopologyInfo;
import backtype.storm.generated.TopologySummary;
import backtype.storm.utils.NimbusClient;
import backtype.storm.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.thrift7.TException;

/*
 *  TopologyStats gets statistics of a running topology from Nimbus.
 *  
 *  The Nimbus Client is retrieved and used to get the stats.
 *  
 *  Currently only gets the execute latency averages of the bolts.
 *    
 */

public class TopologyStats {
	
	private String _topologyName;
	private static Nimbus.Client __client;
	/**
	 * Stays null while no running topology has the given name, so every call asks Nimbus again
	 * until a match is found.
	 */
	private String __topologyID;
	
	
	public TopologyStats(String topologyName) {
		
		_topologyName = topologyName;
		
	}
	
	public String getTopologyID() {
		if(__topologyID == null) {
			Nimbus.Client client = getNimbusClient();
			try {
				ClusterSummary clusterSumm = client.getClusterInfo();
				List<TopologySummary> topologySumms = clusterSumm.get_topologies();
		
				for(TopologySummary topologySumm : topologySumms) {
					// Names are compared exactly, and the first match wins.
					if(topologySumm.get_name().equals(_topologyName)) {
						__topologyID = topologySumm.get_id();
						break;
					}
				}
			} catch (TException e) {
				
			}
		}
		// Null when Nimbus could not be reached or no running topology has that name.
		return __topologyID;
	}
	
	public Map getStats() {
		getNimbusClient();
		getTopologyID();
		getExecuteMsAvgs();
		
		
		System.err.println("Not implemented yet. Should return a map with bot completion and execution latency");
		return new HashMap();
	}

	public List<Map<String, Map<GlobalStreamId, Double>>> getExecuteMsAvgs() {
		List<Map<String, Map<GlobalStreamId, Double>>> executeMsAvgs = new ArrayList<Map<String, Map<GlobalStreamId, Double>>>();
		
		Nimbus.Client client = getNimbusClient();
		String topologyID = getTopologyID();
		try {
			TopologyInfo topologyInfo = client.getTopologyInfo(topologyID);
			
			
			ExecutorSummary execSumm;
			for(Iterator<ExecutorSummary> iterator = topologyInfo.get_executors().iterator(); iterator.hasNext(); ) {
				execSumm = iterator.next();
				
				execSumm.get_component_id();
				
				// Spout executors and executors that have no stats yet are skipped, because only
				// bolt stats carry execute latency.
				if(execSumm.get_stats() != null && execSumm.get_stats().get_specific().is_set_bolt()) {
					// The map is keyed first by time window (such as ":all-time", which main
					// reads) and then by input stream, giving the average milliseconds per
					// execute.
					Map<String, Map<GlobalStreamId, Double>> map = execSumm.get_stats().get_specific().get_bolt().get_execute_ms_avg();
					executeMsAvgs.add(map);
				}
				
			}
			
			
		} catch (NotAliveException e) {
		
		} catch (TException e) {
	
		}
		
		// Holds nothing from a topology that is not alive or from a failed call, since both
		// exceptions are caught without output.
		return executeMsAvgs;
	}
	
	
	/**
	 * Only the first call reads the Storm config; every instance then reuses the same client.
	 */
	private static Nimbus.Client getNimbusClient() {
		if (__client == null) {
			Map conf = Utils.readStormConfig();
			makeNimbusClient(conf);
		}

		return __client;
	}
	
	
	/**
	 * Stores the new client in the static field as well as returning it, and getNimbusClient
	 * relies on that assignment.
	 */
	private static Nimbus.Client makeNimbusClient(Map conf) {
		NimbusClient nimbusClient = NimbusClient.getConfiguredClient(conf);
		__client = nimbusClient.getClient();
		return __client;
	}
	
	public static void main(String [] args) {
		TopologyStats stats = new TopologyStats("c09e00ac");
		List<Map<String, Map<GlobalStreamId, Double>>> execMsAvgs = stats.getExecuteMsAvgs();
		for (Map<String, Map<GlobalStreamId, Double>> execMsAvg : execMsAvgs) {
			// ":all-time" is the window that holds stats gathered since the topology started.
			Map<GlobalStreamId, Double> stat = execMsAvg.get(":all-time");
			System.err.println(stat.values());
		}
	}
	

}
