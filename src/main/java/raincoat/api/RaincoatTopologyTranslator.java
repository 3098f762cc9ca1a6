/*
 * Turns a query's relational algebra tree and its window into a Storm topology.
 */
package raincoat.api;

import backtype.storm.generated.StormTopology;
import backtype.storm.tuple.Tuple;

import raincoat.ratree.Node;

public interface RaincoatTopologyTranslator {

	public StormTopology createTopology(Node root, Window<Tuple> window);
}
