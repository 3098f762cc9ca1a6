/*
 * A join step holding the condition that pairs a field of one input with a field of another. It
 * adds no fields of its own: its output is its children's outputs in child order.
 * getSourceIdentifier walks every source node beneath it and, for each source, checks field B
 * before field A, so a source declaring both is listed twice. RATreeCostModel and
 * JoinNodeComparator read the first two entries as the two sides of the join.
 */
package raincoat.ratree;

import java.util.ArrayList;
import java.util.List;

import raincoat.api.RATreeNode;
import raincoat.api.RaincoatGrouping;
import raincoat.sql.AlgebraOperator;
import raincoat.sql.Condition;

public class JoinNode extends Node {
    private Condition condition;

    public Condition getCondition(){return this.condition;}

    public JoinNode(String identifier, Condition condition, List<String> outputTuples){
        super(identifier, AlgebraOperator.JOIN, outputTuples);
        this.condition = condition;
    }

    public JoinNode(Condition condition, List<String> outputTuples) {
        super(AlgebraOperator.JOIN, outputTuples);
        this.condition = condition;
    }

    @Override
    public List<String> getOutputTuples() {
        return this.getInputTuples();
    }

    @Override
    public List<String> getSourceIdentifier() {
        List<RATreeNode> sources = getSources();

        List<String> sourceIds = new ArrayList<>();

        for(RATreeNode node : sources){
            if(node.containsField(condition.getFieldB().getValue().toString())){
                sourceIds.add(node.getIdentifier());
            }
            if(node.containsField(condition.getFieldA().getValue().toString())){
                sourceIds.add(node.getIdentifier());
            }
        }
        return  sourceIds;

    }

    /**
     * Overrides the SHUFFLE grouping that Node returns by default.
     */
    @Override
    public RaincoatGrouping getGrouping() {
        return RaincoatGrouping.FIELDS;
    }
}
