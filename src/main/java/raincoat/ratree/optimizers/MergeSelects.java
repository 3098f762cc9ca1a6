package raincoat.ratree.optimizers;

import java.util.ArrayList;
import java.util.List;

import raincoat.api.RATreeNode;
import raincoat.api.TreeOptimizer;
import raincoat.ratree.SelectNode;
import raincoat.sql.Condition;
import raincoat.util.DFS;

/**
 * 
 * Merges a select node into its parent select node when both work on the
 * same source
 * 
 */
public class MergeSelects implements TreeOptimizer {

	/**
	 * The tree is changed in place and the same root is returned.
	 */
	@Override
	public RATreeNode optimize(RATreeNode root) {
		MergeSelectsDFS merge = new MergeSelectsDFS();
		merge.traverserTree(root);
		return root;
	}

	private class MergeSelectsDFS extends DFS {

		@Override
		protected void execute(RATreeNode root) {

			if (!(root instanceof SelectNode)) {
				return;
			}
			
			// Only a select whose parent is also a select can be merged upward.
			SelectNode currentSelect = ((SelectNode) root);
			if ( !(currentSelect.getParent() instanceof SelectNode)) {
				return;
			}
			
			SelectNode parent = (SelectNode) currentSelect.getParent();

			// only works on selects from same source; a select that names no source is left alone
			if (parent.getSourceIdentifier().isEmpty() || currentSelect.getSourceIdentifier().isEmpty()
					|| !parent.getSourceIdentifier().get(0)
					.equalsIgnoreCase(currentSelect.getSourceIdentifier().get(0))) {
				return;
			}

			// Copied so the loop does not walk currentSelect's own child list while those children
			// are relinked.
			List<RATreeNode> children = new ArrayList<RATreeNode>(currentSelect.getChildren());
			List<Condition> currentConditions = currentSelect.getConditions();

			// The parent keeps its own conditions, followed by the child's.
			parent.getConditions().addAll(currentConditions);
			parent.removeChild(currentSelect);
			for ( RATreeNode child : children ) {
				parent.addChild(child);
			}

		}

	}

}
