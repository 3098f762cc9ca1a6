package raincoat.ratree;

import backtype.storm.tuple.Tuple;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import raincoat.api.CostModel;
import raincoat.api.RATreeNode;
import raincoat.sql.Condition;
import raincoat.storm.Tuples;

/**
 * Calculates the cost of a RA tree. Specific to a known data set
 */

public class RATreeCostModel implements CostModel {
    private Tuples _tuples;
    private double _networkCostConstant;
    /**
     * Counts are keyed by node identifier and are created lazily. Call resetCache when the tree or
     * tuples change, or stale counts are reused.
     */
    private Map<String, Integer> __cache;

    public RATreeCostModel(Tuples tuples, double networkCostConstant) {
        this._tuples = tuples;
        this._networkCostConstant = networkCostConstant;
    }

    /**
     * Calculates the cost of a given node or subtree
     * @param rootNode the root of the subtree that is being evaluated.
     * @return the cost of the given node or subtree
     */
    @Override
    public Double costOf(RATreeNode rootNode) {
        Double predecessorCost = new Double(0);
        Integer numTuples = new Integer(0);

        // Find the cumulative cost of the child trees
        for(RATreeNode child : rootNode.getChildren()){
            predecessorCost += costOf(child);
            numTuples += tuplesOutputted(child);
        }

        // Processing cost is split across the parallel instances. Example: 1000 incoming tuples
        // costing 40.0 with a hint of 4 gives 10.0.
        Double operationCost = rootNode.getCost(numTuples) / rootNode.getParallelismHint();

        // Calculate the number of communication edges and the cost of communicating to neighbors
        Double networkCost = this._networkCostConstant * rootNode.getChildren().size() * rootNode.getParallelismHint();

        return predecessorCost + operationCost + networkCost;
    }

    private Map<String, Integer> _getCache(){
        if(this.__cache == null){
            this.__cache = new HashMap<>();
        }
        return this.__cache;
    }

    public void resetCache(){
        this.__cache = new HashMap<>();
    }

    /**
     * Calculates the expected number of tuples returned from a given node
     * @param childNode node to process
     * @return the expected number of tuples returned from a node
     */
    private Integer tuplesOutputted(RATreeNode childNode) {
        if(this._getCache().containsKey(childNode.getIdentifier())){
            return this._getCache().get(childNode.getIdentifier());
        }

        int expectedIncomingTuples = 0;
        if(childNode instanceof SourceNode){
            // A source outputs every known tuple whose source component equals its identifier.
            Integer result  = filterTuples(childNode.getIdentifier(), this._tuples).size();
            this._getCache().put(childNode.getIdentifier(), result);
            return result;
        }else{
            for(RATreeNode childOfChild : childNode.getChildren()){
                expectedIncomingTuples += tuplesOutputted(childOfChild);
            }
        }

        if(childNode instanceof SelectNode){
            String sourceIdentifier = childNode.getSourceIdentifier().get(0);
            Double passingProbability = selectProbability(filterTuples(sourceIdentifier, this._tuples), childNode);

            int tuplesPassingFilters = 0;

            for(RATreeNode childOfChild : childNode.getChildren()){
                tuplesPassingFilters += tuplesOutputted(childOfChild);
            }

            // Example: probability 0.25 over 200 incoming tuples gives 50; the fraction is
            // truncated toward zero.
            Integer result = (int)(passingProbability * tuplesPassingFilters);
            this._getCache().put(childNode.getIdentifier(), result);
            return result;
        }

        if (childNode instanceof JoinNode) {
            Integer result = expectedNumOfTuples((JoinNode)childNode, expectedIncomingTuples);
            this._getCache().put(childNode.getIdentifier(), result);
            return result;
        }

        // Any other node (project, aggregator) passes on the tuples it takes in.
        return expectedIncomingTuples;
    }

    /**
     * Computes the likelihood of a tuple surviving a comparison in a select node
     * @param node the select node to measure
     * @return the likelihood of a tuple surviving the select predicates
     */
    public Double selectProbability(RATreeNode node) {
        // Uses only the first source the select node names.
        Tuples tuples = this.filterTuples(node.getSourceIdentifier().get(0), this._tuples);
        return this.selectProbability(tuples, node);
    }

    /**
     * Computes the likelihood of a tuple surviving a comparison in a select node
     * @param tuples the tuples to compare against
     * @param node the select node to measure
     * @return the likelihood of a tuple surviving the select predicates
     */
    public Double selectProbability(Tuples tuples, RATreeNode node) {
        Double passed = new Double(0);

        if(!(node instanceof SelectNode)){
            return 1.0;
        }

        List<Condition> conditions = ((SelectNode)node).getConditions();

        // A tuple passes when it holds every condition, as Selection lets it through.
        for(Tuple t : tuples){
            boolean passes = true;
            for(Condition cond : conditions)
            {
                if(!cond.compare(t)){
                    passes = false;
                }
            }
            if(passes){
                passed++;
            }
        }

        // With no tuples this is 0/0 in floating point and gives NaN.
        return passed/tuples.size();
    }

    /**
     * Computes the join probability for the given sources
     * @param source1 identifier of the first source to join
     * @param source2 identifier of the second source to join
     * @param node the RATree node that specifies the join conditions
     * @return the join probability
     */
    public Double joinProbability(String source1, String source2, RATreeNode node) {
        Tuples tuplesSource1 = this.filterTuples(source1, this._tuples);
        Tuples tuplesSource2 = this.filterTuples(source2, this._tuples);
        return this.joinProbability(tuplesSource1, tuplesSource2, node);
    }

    /**
     * Computes the join probability for the given tuples
     * @param source1 list of tuples to join
     * @param source2 list of tuples to join against
     * @param node the RATree node that specifies the join conditions
     * @return the join probability
     */
    public Double joinProbability(Tuples source1, Tuples source2, RATreeNode node) {
        Condition joinCondition = ((JoinNode)node).getCondition();
        int joinCount = 0;

        for(Tuple t : source1){
            for(Tuple s : source2)
            {
                if(isJoinable(s, t, joinCondition)){
                    joinCount++;
                }
            }
        }

        // Fraction of all pairs that join. Example: 3 matching pairs out of 4 × 5 tuples gives
        // 0.15; an empty side gives NaN.
        return joinCount / (double)(source1.size() * source2.size());
    }

    private boolean isJoinable(Tuple s, Tuple t, Condition condition){
        Tuple u = s;
        Tuple v = t;

        // The tuple carrying field A is passed first, so the condition sees its operands in the
        // same order whatever order the pair arrives in.
        if(t.contains((String)condition.getFieldA().getValue())){
            u = t;
            v = s;
        }
        return condition.compare(u, v);
    }

    /**
     * Returns the expected number of tuples in the result set of the join
     * @param node the node holding the two input sources for the join
     * @param inputSize the size of the input source
     * @return the expected number of tuples in the result set
     */
    public Integer expectedNumOfTuples(JoinNode node, int inputSize){
        Tuples source1 = filterTuples(node.getSourceIdentifier().get(0), this._tuples);
        Tuples source2 = filterTuples(node.getSourceIdentifier().get(1), this._tuples);

        double joinProbability = joinProbability(source1, source2, node);

        // Example: probability 0.1 and input size 20 give ceil(0.1 × 400) = 40.
        return (int)Math.ceil(joinProbability * Math.pow(inputSize, 2));
    }

    /**
     * Keeps only the given tuples whose source component is the given
     * source identifier
     * @param source the id of the source that will be preserved
     * @param tuples the collection of tuples to filter
     * @return a list of tuples that were contained in the source
     */
    public Tuples filterTuples(String source, Tuples tuples) {
        Tuples filtered = new Tuples();
        for(Tuple t : tuples){
            // A tuple is kept when its source component equals the source identifier exactly, so
            // identifiers must match component names.
            if(t.getSourceComponent().equals(source))
            {
                filtered.add(t);
            }
        }
        return filtered;
    }
}
