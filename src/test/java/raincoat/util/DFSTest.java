/*
 * Checks that DFS visits s, t, join and then window in child-first order, even though each visit
 * detaches the node from its parent.
 */
package raincoat.util;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;

import raincoat.api.RATreeNode;
import raincoat.ratree.JoinNode;
import raincoat.ratree.SourceNode;
import raincoat.ratree.WindowNode;

public class DFSTest {

    @Test
    public void visitsChildrenBeforeTheirParentEvenWhileTheTreeIsRelinked() {
        RATreeNode s = new SourceNode("s", Arrays.asList("s1"), "S", "gen", new HashMap<String, String>());
        RATreeNode t = new SourceNode("t", Arrays.asList("t1"), "T", "gen", new HashMap<String, String>());
        // The tree is window, then join, then the two sources s and t.
        RATreeNode join = new JoinNode("join", null, new ArrayList<String>()).addChild(s).addChild(t);
        RATreeNode window = new WindowNode(1, WindowNode.WindowType.SECONDS, 2).addChild(join);

        final List<String> visited = new ArrayList<>();
        new DFS() {
            @Override
            protected void execute(RATreeNode node) {
                // A traversal iterating the live child list would skip t once s has been removed
                // from it.
                visited.add(node.getIdentifier());
                // as the optimisers do, the visited node is taken off its parent
                if (node.getParent() != null) {
                    node.getParent().removeChild(node);
                }
            }
        }.traverserTree(window);

        // The window was built without a name, so the expected list reads its identifier from the
        // node.
        assertEquals(Arrays.asList("s", "t", "join", window.getIdentifier()), visited);
    }
}
