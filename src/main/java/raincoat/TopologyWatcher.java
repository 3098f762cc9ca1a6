package raincoat;

import raincoat.api.RATreeNode;
import raincoat.api.TreeOptimizer;
import raincoat.ratree.optimizers.OptimizeSelectOrdering;

public class TopologyWatcher {
	/**
	 * Moves the selects of RaincoatMockup's query down to their sources, as RaincoatTesting does
	 * before it deploys. A query without a tree is left as it is.
	 */
	public static void run() {
		TreeOptimizer optimizer = new TreeOptimizer() {

			@Override
			public RATreeNode optimize(RATreeNode root) {
				return new OptimizeSelectOrdering(null, true).optimize(root);
			}
		};

		if (RaincoatMockup.metaQuery.getRoot() != null) {
			optimizer.optimize(RaincoatMockup.metaQuery.getRoot());
		}
	}
}
