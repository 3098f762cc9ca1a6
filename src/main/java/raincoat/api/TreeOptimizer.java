/*
 * Contract for a pass that rewrites a relational-algebra tree and returns the root to use
 * afterwards.
 */
package raincoat.api;

public interface TreeOptimizer {
	public RATreeNode optimize(RATreeNode root);
}
