package raincoat;

public class TopologyWatcher {
	/**
	 * Always throws an Error, so this never returns to its caller.
	 */
	public static void run() {
		throw new Error("Unresolved compilation problems: \n\tThe type new TreeOptimizer(){} must implement the inherited abstract method TreeOptimizer.optimize(RATreeNode)\n\tThe method optimize(MetaQuery) of type new TreeOptimizer(){} must override or implement a supertype method\n\tThe method optimize(RATreeNode) in the type TreeOptimizer is not applicable for the arguments (MetaQuery)\n");
	}
}
