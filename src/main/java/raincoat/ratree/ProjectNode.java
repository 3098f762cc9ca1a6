/*
 * A projection step whose output is exactly its declared field list, ignoring the fields of its
 * children. Its source identifiers are the source nodes below it that declare any projected field.
 */
package raincoat.ratree;

import java.util.ArrayList;
import java.util.List;

import raincoat.api.RATreeNode;
import raincoat.sql.AlgebraOperator;

public class ProjectNode extends Node {
    List<String> outs;
    public ProjectNode(List<String> outputTuples) {
        super(AlgebraOperator.PROJECT, outputTuples);
        this.outs = outputTuples;
    }

    @Override
    public List<String> getSourceIdentifier() {
        List<String> sourceIds = new ArrayList<>();

        List<RATreeNode> sources = getSources();

        // A source is listed once per projected field it declares, so the result can hold the same
        // identifier several times.
        for(String field: getOutputTuples()){
            for(RATreeNode node : sources){
                if(node.containsField(getField(field))){
                    sourceIds.add(node.getIdentifier());
                }
            }
        }
        return  sourceIds;
    }

    @Override
    public List<String> getOutputTuples()
    {
        return this.outs;
    }

    /**
     * For "count:id" this returns "id"; with more colons, as in "a:b:c", only the second part "b"
     * is used.
     */
    private String getField(String field){
        String[] split = field.split(":");
        if(split.length > 1){
            return split[1];
        }else{
            return field;
        }
    }
}
