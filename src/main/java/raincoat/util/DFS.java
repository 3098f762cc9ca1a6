package raincoat.util;

import java.util.ArrayList;

import raincoat.api.RATreeNode;

/**
 * Depth-first traversal of an RA tree. Children are visited before their parent (post-order), so
 * the root is executed last.
 */
public abstract class DFS {

	public void traverserTree(RATreeNode root) {
		// A copy, since execute may relink the children while they are visited.
		for (RATreeNode child : new ArrayList<RATreeNode>(root.getChildren())) {
			traverserTree(child);
		}
		execute(root);
	}

	protected abstract void execute(RATreeNode node);
}
