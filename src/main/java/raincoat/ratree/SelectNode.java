/*
 * A filter step holding a list of conditions, passing its children's fields through unchanged. For
 * each condition, getSourceIdentifier picks the side that is a tuple field and lists every source
 * below that declares it. RATreeCostModel uses the first entry as the source whose tuples measure
 * how many pass the conditions.
 */
package raincoat.ratree;

import java.util.ArrayList;
import java.util.List;

import raincoat.api.RATreeNode;
import raincoat.sql.AlgebraOperator;
import raincoat.sql.Condition;
import raincoat.sql.FieldValue;

public class SelectNode extends Node{
    private List<Condition> conditions;

    public List<Condition> getConditions(){
        // A null list given to a constructor is replaced here by an empty one, so callers never
        // get null; the same list object is returned, so changes by callers affect this node.
        if(this.conditions == null ){
            this.conditions = new ArrayList<Condition>();
        }
        return this.conditions;
    }

    public SelectNode(List<String> outputTuples, List<Condition> conditions) {
        super(AlgebraOperator.SELECT, outputTuples);
        this.conditions = conditions;
    }

    public SelectNode(String identifier, List<String> outputTuples, List<Condition> conditions) {
        super(identifier, AlgebraOperator.SELECT, outputTuples);
        this.conditions = conditions;
    }

    @Override
    public List<String> getOutputTuples()
    {
        return this.getInputTuples();
    }

    @Override
    public List<String> getSourceIdentifier() {
        List<RATreeNode> sources = getSources();
        List<String> sourceIds = new ArrayList<>();
        for(Condition condition : getConditions()){
            // Field A is used when it is a TupleField; otherwise field B is used without checking
            // its type.
            String cond = condition.getFieldA().getType() == FieldValue.Type.TupleField ?
                    condition.getFieldA().getValue().toString()
                    :
                    condition.getFieldB().getValue().toString();

            for(RATreeNode node: sources){
                if(node.containsField(cond))
                {
                    // One entry per condition and matching source, so two conditions on fields of
                    // one source list that source twice.
                    sourceIds.add(node.getIdentifier());
                }
            }
        }
        return new ArrayList<>(sourceIds);
    }
}
