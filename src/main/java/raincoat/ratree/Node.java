/*
 * Base for every node of the relational-algebra tree, holding the operator, a declared list of
 * field names, an identifier, child links with a parent back-link, and a parallelism hint. Field
 * lists flow upward: a node's input fields are its children's outputs in child order, and by
 * default its output is those inputs followed by its declared fields. addChild and removeChild
 * keep the parent link in step with the child list. Subclasses supply getSourceIdentifier, mostly
 * by searching the source nodes found by a depth-first walk below them.
 */
package raincoat.ratree;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import raincoat.api.OperationCost;
import raincoat.api.RATreeNode;
import raincoat.api.RaincoatGrouping;
import raincoat.sql.AlgebraOperator;

public abstract class Node implements RATreeNode {
    private List<RATreeNode> children = new ArrayList<RATreeNode>();
    private AlgebraOperator operationType;
    private List<String> outputTuples;
    private String _identifier;
    private Boolean _needsPostProcessing;
    private RATreeNode _postProcessingNode;
    private Integer _parallelismHint;
    private RATreeNode _parent;

    public Node(AlgebraOperator operationType, List<String> outputTuples){
        // Without a given identifier a random UUID string is used, so nodes built this way get
        // distinct identifiers.
        this(UUID.randomUUID().toString(), operationType, outputTuples);
    }

    public Node(String identifier, AlgebraOperator operationType, List<String> outputTuples){
        this.operationType = operationType;
        this.outputTuples = outputTuples;
        this._identifier = identifier;
        this._needsPostProcessing = false;
        this._postProcessingNode  = null;
        // Parallelism starts at 1; RATreeCostModel.costOf divides operation cost by it and
        // multiplies network cost by it.
        this._parallelismHint = 1;
    }

    @Override
    public String getIdentifier(){
        return this._identifier;
    }

    @Override
    public List<String> getInputTuples() {
        List<String> inputFields = new ArrayList<String>();

        for(RATreeNode child : getChildren()){
            for(String childOutField :child.getOutputTuples()){
                inputFields.add(childOutField);
            }
        }

        return inputFields;
    }

    @Override
    public List<String> getOutputTuples() {
        // Example: a child outputting [a, b] under a node declaring [c] yields [a, b, c]. With no
        // children the stored declared list itself is returned, not a copy.
        if(getInputTuples().size() == 0){
            return this.outputTuples;
        }else{
            List<String> input = getInputTuples();
            List<String> output = new ArrayList<>();

            output.addAll(input);
            output.addAll(this.outputTuples);
            return output;
        }
    }

    @Override
    public boolean containsField(String field){
        // Only the declared names are checked, not fields inherited from children, and case is
        // ignored; subclasses use this to find which source node declares a field.
        for(String tupleName : this.outputTuples){
            if(tupleName.equalsIgnoreCase(field)){
                return true;
            }
        }

        return false;
    }

    @Override
    public RATreeNode addChild(RATreeNode node) {
        // Adding a child that is already present throws IllegalArgumentException. The child's
        // parent is then set to this node, replacing any earlier parent without removing the child
        // from that parent's list.
        if(children.contains(node))
        {
            throw new IllegalArgumentException("Node already added to this node");
        }

        children.add(node);
        node.setParent(this);

        return this;
    }

    @Override
    public boolean removeChild(RATreeNode node)
    {
        if(children.remove(node)){
            // The parent link is cleared only if it still points here, so a child already moved
            // under another node keeps its new parent.
            if(node.getParent() == this){
                node.setParent(null);
            }
            return true;
        }

        return false;
    }

    @Override
    public RATreeNode getParent() {
        return this._parent;
    }

    @Override
    public void setParent(RATreeNode parent) {
        this._parent = parent;
    }

    @Override
    public List<RATreeNode> getChildren() {
        // Callers get a read-only view; changes must go through addChild and removeChild so the
        // parent links stay in step.
        return Collections.unmodifiableList(children);
    }

    @Override
    public AlgebraOperator getOperator() {
        return operationType;
    }

    @Override
    public Double getCost(int numTuples) {
        // numTuples is the summed expected output of the children, as passed in by
        // RATreeCostModel.costOf.
        return OperationCost.getCost(this.operationType, numTuples);
    }

    @Override
    public String toString(){
        String outputTuples = "";

        // Every field is followed by ", ", so fields a and b give the operator, then ": a, b, "
        // with a trailing separator.
        for(String field : this.getOutputTuples()){
            outputTuples += field + ", ";
        }
        return operationType + ": " + outputTuples;
    }

    /**
     * Collects every SourceNode strictly below this node, depth-first in child order; this node
     * itself is never included, even when it is a source.
     */
    protected List<RATreeNode> getSources(){
        List<RATreeNode> sources = new ArrayList<>();

        for(RATreeNode child : this.getChildren()){
            getSources(child, sources);
        }
        return sources;
    }

    private void getSources(RATreeNode currentNode, List<RATreeNode> sources){
        // A source that has children is both added and descended into, so sources nested under
        // other sources are found too.
        if(currentNode instanceof SourceNode){
            sources.add(currentNode);
        }

        for(RATreeNode node : currentNode.getChildren()){
            getSources(node, sources);
        }
    }

    @Override
    public boolean needsPostProcessing() {
        return this._needsPostProcessing;
    }

    @Override
    public RATreeNode getPostProcessingNode() {
        return this._postProcessingNode;
    }

    @Override
    public void setPostProcessingNode(RATreeNode node) {
        this._postProcessingNode = node;
    }

    @Override
    public Integer getParallelismHint() {
        return this._parallelismHint;
    }

    @Override
    public void setParallelismHint(int parallelism) {
        this._parallelismHint = parallelism;
    }

    /**
     * Shuffle grouping is the default; JoinNode overrides it.
     */
    @Override
    public RaincoatGrouping getGrouping() {
        return RaincoatGrouping.SHUFFLE;
    }
}
