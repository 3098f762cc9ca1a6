/*
 * An aggregation step in the relational-algebra tree that records which function (sum, average,
 * count, min or max) applies to one field. Its output is the fields coming in from its children
 * plus only those of its own declared names that contain a colon. Its source identifiers are the
 * source nodes below it that declare the aggregated field; the field value is trimmed and matched
 * ignoring case.
 */
package raincoat.ratree;

import java.util.ArrayList;
import java.util.List;

import raincoat.api.RATreeNode;
import raincoat.sql.AlgebraOperator;
import raincoat.sql.FieldValue;

public class AggregatorNode extends Node {
    public enum AggregatorType {
        SUM,
        AVERAGE,
        COUNT,
        MIN,
        MAX;
    }

    private AggregatorType type;
    private FieldValue field;

    public AggregatorType getType(){
        return this.type;
    }
    public FieldValue getField(){
        return this.field;
    }

    public AggregatorNode(List<String> outputTuples, AggregatorType type, FieldValue field) {
        super(AlgebraOperator.AGGREGATOR, outputTuples);
        this.type = type;
        this.field = field;
    }

    @Override
    public List<String> getOutputTuples()
    {
        List<String> allOuts = super.getOutputTuples();
        List<String>outs = new ArrayList<>(this.getInputTuples());
        // Only aggregated fields (written as "function:field") are appended to the input fields
        for(String o : allOuts){
            // An entry such as "sum:price" splits into two parts and is appended, while a plain
            // "price" splits into one part and is left out.
            String[] split = o.split(":");
            if(split.length > 1){
                outs.add(o);
            }
        }
        return outs;
    }

    @Override
    public List<String> getSourceIdentifier() {
        List<String> sourceIds = new ArrayList<>();

        List<RATreeNode> sources = getSources();

        for(RATreeNode node : sources){
            // Each source that declares the field is listed once, in the depth-first order
            // getSources returns.
            if(node.containsField(field.getValue().toString().trim())){
                sourceIds.add(node.getIdentifier());
            }
        }
        return  sourceIds;
    }
}
