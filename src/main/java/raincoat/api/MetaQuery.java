package raincoat.api;

import backtype.storm.tuple.Tuple;

import raincoat.ratree.Node;

/**
 * A query ready to be deployed: its tree, its window and the name of its topology.
 */
public interface MetaQuery {

	public Window<Tuple> getWindow();

	public Node getRoot();

	public String getQueryName();
}
