/*
 * Orders join nodes by ascending join probability from the cost model, so a sort places the join
 * with the fewest matching pairs first. Each node's probability is computed on its first
 * comparison and cached by node for the life of this comparator; it is never refreshed, so a
 * changed tree or data set needs a new comparator.
 */
package raincoat.ratree;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import raincoat.api.RATreeNode;

/**
 * This class compares join nodes based on their join probability
 */
public class JoinNodeComparator implements Comparator<RATreeNode> {
    private RATreeCostModel _costModel;
    private Map<RATreeNode, Double> _cache = new HashMap<>();

    public JoinNodeComparator(RATreeCostModel costModel){
        this._costModel = costModel;
    }
    @Override
    public int compare(RATreeNode o1, RATreeNode o2) {
        Double prob1 = _getJoinProbability(o1);
        Double prob2 = _getJoinProbability(o2);
        return prob1.compareTo(prob2);
    }

    private Double _getJoinProbability(RATreeNode node){
        Map<RATreeNode, Double> cache = _getCache();

        if(!cache.containsKey(node)){
            // Needs at least two source identifiers on the node; with fewer, get(1) throws
            // IndexOutOfBoundsException.
            cache.put(node, _costModel.joinProbability(node.getSourceIdentifier().get(0), node.getSourceIdentifier().get(1), node));
        }

        return cache.get(node);
    }

    private Map<RATreeNode, Double> _getCache(){
        return this._cache;
    }
}
