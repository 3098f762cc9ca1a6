/*
 * A leaf of the tree naming an input, holding a name, a source type string and an options map
 * exactly as given. Other nodes search its declared field names to find which source a field
 * belongs to. Its identifier is the single source id it reports, and RATreeCostModel.filterTuples
 * compares that id with each tuple's source component.
 */
package raincoat.ratree;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import raincoat.sql.AlgebraOperator;

public class SourceNode extends Node {
    private String name;
    private Map<String, String> options;
    private String sourceType;

    public String getName(){
        return this.name;
    }

    public Map<String, String> getOptions(){
        return this.options;
    }

    public String getSourceType(){return this.sourceType;}

    public SourceNode(String identifier, List<String> outputTuples, String name, String sourceType, Map<String, String> options) {
        super(identifier, AlgebraOperator.SOURCE, outputTuples);
        init(name, options, sourceType);
    }

    public SourceNode(List<String> outputTuples, String name, String sourceType, Map<String, String> options) {
        super(AlgebraOperator.SOURCE, outputTuples);
        init(name, options, sourceType);
    }

    /**
     * Both constructors share this so the three fields are set the same way whichever identifier
     * is used.
     */
    private void init(String name, Map<String, String> options, String sourceType){
        this.name = name;
        this.options = options;
        this.sourceType = sourceType;
    }

    @Override
    public List<String> getSourceIdentifier() {
        // Always a new one-element list holding this node's own identifier, so a caller may change
        // it without affecting the node.
        ArrayList<String> ids = new ArrayList<>();

        ids.add(this.getIdentifier());

        return ids;
    }
}
