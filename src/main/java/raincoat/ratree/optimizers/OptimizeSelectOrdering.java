/*
 * Finds every select, aggregator and source node in one depth-first pass, optionally sorts the
 * selects and aggregators with a caching comparator over the cost model's select probability, and
 * then moves each of them from its current spot to a point directly above its source. The tree is
 * changed in place, and the same root reference is returned. The source list gathered by that pass
 * is what getSource searches, so both must come from the same tree. The main method runs join
 * ordering, select ordering and select merging in turn, printing each tree and comparing costs.
 */
package raincoat.ratree.optimizers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import raincoat.api.RATreeNode;
import raincoat.api.TreeOptimizer;
import raincoat.builder.RaincoatFactory;
import raincoat.ratree.AggregatorNode;
import raincoat.ratree.RATreeCostModel;
import raincoat.ratree.SelectNode;
import raincoat.ratree.SourceNode;
import raincoat.sql.RATreeBuilder;
import raincoat.test.TestDataFactory;
import raincoat.util.DFS;

/**
 * Optimise Select Ordering. Orders the select and aggregator nodes by their
 * selectivity (unless only moving is requested) and pushes each of them down
 * directly above its source.
 */
public class OptimizeSelectOrdering implements TreeOptimizer {

	private RATreeCostModel _costModel;
	
	/**
	 * When true, nodes are only moved and keep the order in which the traversal found them.
	 */
	private boolean moveOnly;

	public class SelectComparator implements Comparator<RATreeNode> {

		private RATreeCostModel _costModel;

		/**
		 * Sorting compares the same node many times, so each node's select probability is fetched
		 * from the cost model only once per comparator.
		 */
		private Map<RATreeNode, Double> _cache;

		public SelectComparator(RATreeCostModel costModel) {
			_costModel = costModel;
			_cache = new HashMap<RATreeNode, Double>();
		}

		@Override
		public int compare(RATreeNode o1, RATreeNode o2) {
			// Ascending by probability; optimize reverses it so the highest probability comes
			// first.
			return getSelectivity(o1).compareTo(getSelectivity(o2));
		}

		private Double getSelectivity(RATreeNode node) {

			if (_cache.containsKey(node)) {
				return _cache.get(node);
			}

			Double selectivity = _costModel.selectProbability(node);
			_cache.put(node, selectivity);
			return selectivity;
		}

	}

	public OptimizeSelectOrdering(RATreeCostModel costModel , boolean moveOnly ) {
		_costModel = costModel;
		this.moveOnly = moveOnly;
	}

	@Override
	public RATreeNode optimize(RATreeNode node) {

		DetectSelectNodes findSelects = new DetectSelectNodes();
		findSelects.traverserTree(node);
		// This is the traversal's own list, so sorting reorders it in place; the loop below walks
		// a copy.
		List<RATreeNode> selects = findSelects.getSelects();
		
		// With moveOnly set, the DFS visit order is kept. Otherwise the least selective comes first.
		if ( !moveOnly ) {
		    Collections.sort(selects, Collections.reverseOrder(new SelectComparator(_costModel)));
		}

		// Each node is placed directly above its source, pushing earlier ones up. Example: A (0.1)
		// and B (0.5) on S are processed B then A, leaving S, A, B from the bottom.
		for (RATreeNode select : new ArrayList<RATreeNode>(selects)) {

			//should not have more than one source identifier
			String sourceIdentifier = select.getSourceIdentifier().get(0);

			// Step 1: relink tree
			RATreeNode parent = select.getParent();
			// Relies on the node having a child at index 0 and a parent; a parentless root or a
			// childless node ends in an exception here.
			RATreeNode child = select.getChildren().get(0); // select has only one child
			// Adding the child before removing the select lets the parent take over the subtree,
			// and the select ends fully detached.
			parent.addChild(child);
			parent.removeChild(select);
			select.removeChild(child);

			// Step 2: relink stream to push it down
			RATreeNode source = getSource(sourceIdentifier, findSelects._sources);
			// After earlier iterations this may be a previously moved node rather than the
			// source's original parent.
			RATreeNode newParent = source.getParent();
			newParent.removeChild(source);
			select.addChild(source);
			newParent.addChild(select);
		}

		return node;
	}

	/**
	 * Returns null when no collected source matches, so each moved node's first source identifier
	 * must name a source in the tree.
	 */
	private RATreeNode getSource(String sourceIdentifier, List<RATreeNode> sources) {

		for (RATreeNode source : sources) {
			// Exact, case-sensitive match, unlike the case-insensitive check in MergeSelects.
			if (sourceIdentifier.equals(source.getIdentifier())) {
				return source;
			}
		}
		return null;
	}

	public class DetectSelectNodes extends DFS {

		private List<RATreeNode> _selects = new ArrayList<RATreeNode>();

		private List<RATreeNode> _sources = new ArrayList<RATreeNode>();

		public List<RATreeNode> getSelects() {
			return _selects;
		}

		@Override
		protected void execute(RATreeNode root) {

			if (root instanceof SelectNode) {
				_selects.add(root);
			} else if (root instanceof AggregatorNode) {
				// aggregators are moved like selects
				_selects.add(root);
			} else if (root instanceof SourceNode) {
				_sources.add(root);
			}

		}
	}

	public static void main(String[] args) {

		OptimizeLeftDeepJoinOrder
				.query("CREATE stream S WITH FIELDS s1, s2 TYPE randomint OPTIONS from=0, to=10, rate=200");
		OptimizeLeftDeepJoinOrder
				.query("CREATE stream T WITH FIELDS t1, t2 TYPE randomint OPTIONS from=0, to=2, rate=200");
		OptimizeLeftDeepJoinOrder
				.query("CREATE stream U WITH FIELDS u1, u2 TYPE randomint OPTIONS from=0, to=10, rate=200");
		OptimizeLeftDeepJoinOrder
				.query("CREATE stream V WITH FIELDS v1, v2 TYPE randomint OPTIONS from=0, to=10, rate=200");

		RATreeNode query = OptimizeLeftDeepJoinOrder
				.query("select s1,t1 from S,T,U,V where s1 = t1 and s1 = u1 and s1 = v1 and s1 > 10 and s2 < 10 and v1 = 5 every 2 seconds size 10");
		RATreeCostModel costModel = TestDataFactory.makeCostModel(query);

		// Costs are measured from the root's first child, below the top node.
		Double costOfNaive = costModel.costOf(query.getChildren().get(0));

		OptimizeLeftDeepJoinOrder joinOrderOptimization = new OptimizeLeftDeepJoinOrder(
				costModel);
		RATreeNode joinsOrdered = joinOrderOptimization.optimize(query);
		RATreeBuilder.printDebug(joinsOrdered);

		// The cache is reset before measuring each rearranged tree.
		costModel.resetCache();
		Double costAfterJoinOpt = costModel.costOf(joinsOrdered.getChildren().get(0));

		OptimizeSelectOrdering selectOrdering = new OptimizeSelectOrdering(costModel,true);
		costModel.resetCache();
		RATreeNode selectOrder = selectOrdering.optimize(joinsOrdered);

		Double costAfterSel = costModel.costOf(selectOrder.getChildren().get(0));
		
		MergeSelects merge = new MergeSelects();
		RATreeBuilder.printDebug(selectOrder);
		// MergeSelects edits the tree in place and returns its argument, so selectOrder and
		// selectsMerged are the same object.
		RATreeNode selectsMerged = merge.optimize(selectOrder);
		RATreeBuilder.printDebug(selectsMerged);
		
		System.err.println("1. Cost of naive: " + costOfNaive);
		System.err.println("2. Cost after join opt: " + costAfterJoinOpt);
		System.err.println("3. Cost after sel opt: " + costAfterSel);

		System.err.println("Cost diff 1. and 2: "
				+ (costOfNaive - costAfterJoinOpt));
		System.err.println("Cost diff 1. and 3: " + (costOfNaive - costAfterSel));
		
		RaincoatFactory factory = new RaincoatFactory();
		// The topology is therefore built from the merged tree.
		factory.makeTopology(selectOrder);

	}

}
