package raincoat.api;

public interface CostModel {

	/**
	 * Cost of the subtree below and including rootNode.
	 */
	public Double costOf(RATreeNode rootNode);
}
