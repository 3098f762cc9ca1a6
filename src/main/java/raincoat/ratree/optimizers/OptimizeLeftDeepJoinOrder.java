package raincoat.ratree.optimizers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import raincoat.api.RATreeNode;
import raincoat.api.TreeOptimizer;
import raincoat.ratree.JoinNode;
import raincoat.ratree.JoinNodeComparator;
import raincoat.ratree.RATreeCostModel;
import raincoat.ratree.SourceNode;
import raincoat.sql.RATreeBuilder;
import raincoat.sql.SqlParser;
import raincoat.sql.SqlScan;
import raincoat.test.TestDataFactory;
import raincoat.util.DFS;

/**
 * Sorts the join nodes with the cost model's comparator, rebuilds them as a left-deep chain and
 * stacks every other non-source operator above it.
 */
public class OptimizeLeftDeepJoinOrder implements TreeOptimizer {

	private RATreeCostModel _costModel;

	public OptimizeLeftDeepJoinOrder(RATreeCostModel costModel) {
		_costModel = costModel;
	}

	@Override
	public RATreeNode optimize(RATreeNode node) {

		/**
		 * Get all join nodes
		 */
		OperatorsAsList extractJoins = new OperatorsAsList();
		extractJoins.traverserTree(node);
		List<RATreeNode> joinNodes = new ArrayList<RATreeNode>(
				extractJoins.getJoinNodeList());

		/**
		 * Sort them
		 */
		List<RATreeNode> orderedJoinNodes = new ArrayList<RATreeNode>(joinNodes);
		Collections.sort(orderedJoinNodes, new JoinNodeComparator(_costModel));

		// The returned node is the new root and may differ from the one passed in.
		return rebuildTree(orderedJoinNodes, extractJoins._sources, extractJoins._allOperators);
	}

	/**
	 * Builds a left deep tree from the ordered join nodes and puts the
	 * remaining non-join, non-source operators on top of it.
	 */
	private RATreeNode rebuildTree(List<RATreeNode> joinNodes, List<RATreeNode> sources, List<RATreeNode> all) {

		// At least one join node is required. The first in sorted order becomes the deepest join.
		RATreeNode last = joinNodes.remove(0);
		last.setParent(null);

		RATreeNode childToRemove = null;

		// Taken before the join child is cut, so comparing it with the identifiers afterwards
		// finds the source that was reached only through that child.
		List<String> sourceIds = new ArrayList<String>(last.getSourceIdentifier());

		// cut join connections
		for (RATreeNode child : last.getChildren()) {
			if (child instanceof JoinNode) {
				childToRemove = child;
				break;
			}
		}
		last.removeChild(childToRemove);

		// connect to source that is missing in last
		String source = "";
		// When several are missing, the last one in list order wins.
		for (String sourceId : sourceIds) {
			if (!last.getSourceIdentifier().contains(sourceId)) {
				source = sourceId;
			}
		}

		for (RATreeNode aSource : sources) {
			if (aSource.getIdentifier().equals(source)) {
				last.addChild(aSource);
				break;
			}
		}

		/**
		 * Merge the rest of the join nodes
		 */
		while (joinNodes.size() > 0) {

			// Picks the first join in sorted order that shares a source with the chain built so
			// far, so connectivity can override cost order.
			RATreeNode next = null;
			for (RATreeNode candidate : joinNodes) {
				String common = getCommonSource(last, candidate);
				if (common != null) {
					next = candidate;
					break;
				}
			}
			// Joins that share no source with the chain, such as two independent pairs, cannot
			// be chained without a cross product.
			if (next == null) {
				throw new IllegalArgumentException("No join of " + joinNodes + " shares a source with " + last);
			}
			joinNodes.remove(next);
			// The chain replaces the child of next that covered the shared source.
			pruneChildFromSource(getCommonSource(last, next), next);

			next.addChild(last);
			last = next;
		}

		// attach all other nodes.
		// this could mess up your plan, but not getting any better ideas yet
		for ( RATreeNode node : all ) {
			// Remaining operators are stacked in DFS visit order. A node with exactly one child
			// loses it; a node with several keeps them and also gets the chain.
			if ( !(node instanceof JoinNode) && !(node instanceof SourceNode) ) {
				
				if ( node.getChildren().size() == 1 ) {
					//throw away old child
					node.removeChild(node.getChildren().get(0));
				}
				node.addChild(last);
				last = node;
			}
		}

		return last;
	}

	/**
	 * Removes the child of node whose source identifiers contain the given
	 * source
	 * 
	 * @param source
	 * @param node
	 */
	private void pruneChildFromSource(String source, RATreeNode node) {

		RATreeNode remove = null;
		for (RATreeNode child : node.getChildren()) {
			// If several children match, the last one is removed.
			if (child.getSourceIdentifier().contains(source)) {
				remove = child;
			}
		}

		node.removeChild(remove);

	}

	/**
	 * Returns the first identifier of node1 found in node2, or null.
	 */
	private String getCommonSource(RATreeNode node1, RATreeNode node2) {

		for (String source : node1.getSourceIdentifier()) {
			if (node2.getSourceIdentifier().contains(source)) {
				return source;
			}
		}

		return null;
	}

	/**
	 * Lists are filled in DFS visit order. _allOperators holds every node, including joins and
	 * sources.
	 */
	public class OperatorsAsList extends DFS {

		private List<RATreeNode> _joinNodes = new ArrayList<RATreeNode>();

		private List<RATreeNode> _allOperators = new ArrayList<RATreeNode>();

		private List<RATreeNode> _sources = new ArrayList<RATreeNode>();

		public List<RATreeNode> getJoinNodeList() {
			return Collections.unmodifiableList(_joinNodes);
		}

		@Override
		protected void execute(RATreeNode root) {

			if (root instanceof JoinNode) {
				_joinNodes.add(root);
			} else if (root instanceof SourceNode) {
				_sources.add(root);
			}
			_allOperators.add(root);
		}
	}

	public static void main(String[] args) {

		query("CREATE stream S WITH FIELDS s1, s2 TYPE randomint OPTIONS from=0, to=10, rate=200");
		query("CREATE stream T WITH FIELDS t1, t2 TYPE randomint OPTIONS from=0, to=10, rate=200");
		query("CREATE stream U WITH FIELDS u1, u2 TYPE randomint OPTIONS from=0, to=10, rate=200");
		query("CREATE stream V WITH FIELDS v1, v2 TYPE randomint OPTIONS from=0, to=10, rate=200");

		RATreeNode query = query("select s1,t1 from S,T,U,V where s1 = t1 and s1 = u1 and s1 = v1 and s1 > 10 every 2 seconds size 10");
		RATreeCostModel costModel = TestDataFactory.makeCostModel(query);

		OptimizeLeftDeepJoinOrder joinOrderOptimization = new OptimizeLeftDeepJoinOrder(
				costModel);

		RATreeBuilder.printDebug(joinOrderOptimization.optimize(query));
	}

	public static RATreeNode query(String query) {

		SqlParser parser = new SqlParser(new SqlScan(query));
		return parser.parse();
	}

}
