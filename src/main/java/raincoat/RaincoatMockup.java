/*
 * Reads query strings from an input source in a loop, parses each one, builds a Storm topology
 * from the query's tree and window, and submits it under the query's name. Once the input has no
 * more queries, it calls TopologyWatcher.run. The input, translator and query description are
 * static anonymous implementations. TopologyWatcher reads the same metaQuery field, so both
 * classes work on one shared query description.
 */
package raincoat;

import backtype.storm.Config;
import backtype.storm.StormSubmitter;
import backtype.storm.generated.AlreadyAliveException;
import backtype.storm.generated.AuthorizationException;
import backtype.storm.generated.InvalidTopologyException;
import backtype.storm.generated.StormTopology;
import backtype.storm.tuple.Tuple;

import raincoat.api.MetaQuery;
import raincoat.api.RaincoatInputInterface;
import raincoat.api.RaincoatTopologyTranslator;
import raincoat.api.Window;
import raincoat.ratree.Node;
import raincoat.sql.SqlParser;
import raincoat.sql.SqlScan;
import raincoat.sql.Tokenstream;

public class RaincoatMockup {
	public static void main(String[] args) {
		input.listen();
		while(input.hasNext()) {
			// The returned query string is discarded, and the parser below reads from a SqlScan
			// built on a fixed name.
			input.getQuery();
			
			Tokenstream ts = new SqlScan("sql.zo");
			SqlParser sqlParser = new SqlParser(ts);
			sqlParser.parse();
			
			// Build topology
			StormTopology topology = translator.createTopology(metaQuery.getRoot(), metaQuery.getWindow());
			
			// Deploy topology
			Config conf = new Config();
			try {
				// Each failure to submit is printed, and the loop moves on to the next query.
				StormSubmitter.submitTopology(metaQuery.getQueryName(), conf, topology);
			} catch (AlreadyAliveException e) {
				e.printStackTrace();
			} catch (InvalidTopologyException e) {
				e.printStackTrace();
			} catch (AuthorizationException e) {
				e.printStackTrace();
			}
		}
		
		// Reached only after hasNext returns false.
		TopologyWatcher.run();
	}
	
	/**
	 * listen and hasNext return false and getQuery returns null, so main skips the loop body and
	 * goes straight to TopologyWatcher.run.
	 */
	static RaincoatInputInterface input = new RaincoatInputInterface() {

		@Override
		public boolean listen() {
			return false;
		}

		@Override
		public boolean hasNext() {
			return false;
		}

		@Override
		public String getQuery() {
			return null;
		}
		
	};
	
	static RaincoatTopologyTranslator translator = new RaincoatTopologyTranslator() {
		
		@Override
		public StormTopology createTopology(Node root, Window<Tuple> window) {
			return null;
		}
	};
	
	static MetaQuery metaQuery = new MetaQuery() {
		
		@Override
		public Window<Tuple> getWindow() {
			return null;
		}
		
		@Override
		public Node getRoot() {
			return null;
		}
		
		@Override
		public String getQueryName() {
			return null;
		}
	};

}
