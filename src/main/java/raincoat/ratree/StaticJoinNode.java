/*
 * A JoinNode that changes no behaviour and differs from it only in type; both constructors forward
 * unchanged.
 */
package raincoat.ratree;

import java.util.List;

import raincoat.sql.Condition;

public class StaticJoinNode extends JoinNode {
    public StaticJoinNode(Condition condition, List<String> outputTuples) {
        super(condition, outputTuples);
    }

    public StaticJoinNode(String identifier, Condition condition, List<String> outputTuples) {
        super(identifier, condition, outputTuples);
    }
}
