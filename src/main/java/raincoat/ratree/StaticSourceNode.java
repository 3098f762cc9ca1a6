/*
 * A SourceNode that behaves the same and differs only in type; it offers only the constructor that
 * generates a random identifier.
 */
package raincoat.ratree;

import java.util.List;
import java.util.Map;

public class StaticSourceNode extends SourceNode {

    public StaticSourceNode(List<String> outputTuples, String name, String sourceType, Map<String, String> options) {
        super(outputTuples, name, sourceType, options);
    }
}
