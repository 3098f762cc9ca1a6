/*
 * Describes one node of the relational-algebra tree built from a parsed SQL query. Each node
 * reports its operator, source streams, input and output fields, and its links to its parent and
 * children. It also carries hints for becoming a topology component: a parallelism hint, a
 * grouping and an optional post-processing node. getCost takes an input tuple count, as
 * OperationCost does.
 */
package raincoat.api;

import java.util.List;

import raincoat.sql.AlgebraOperator;

/*
 * The data from SQL that is gathered for an operation.
 */

public interface RATreeNode {
	
	// RATreeNode needs unique identifier
	public String getIdentifier();
	
	public List<String> getSourceIdentifier();
	
	public AlgebraOperator getOperator();
	
	public List<RATreeNode> getChildren();
	
	public List<String> getInputTuples();
	
	public List<String> getOutputTuples();
	
	public boolean containsField(String field);
	
	public Double getCost(int inTuples);
	
	public RATreeNode addChild(RATreeNode child);
	
	public boolean removeChild(RATreeNode child);
	
	public RATreeNode getParent();
	
	public void setParent(RATreeNode parent);
	
	public boolean needsPostProcessing();
	
	public RATreeNode getPostProcessingNode();
	
	public void setPostProcessingNode(RATreeNode node);

	public Integer getParallelismHint();

	public void setParallelismHint(int numTasks);
	
	public RaincoatGrouping getGrouping();

}
