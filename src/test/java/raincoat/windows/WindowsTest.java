/*
 * Tests the age-based eviction of SlidingTimedWindow and the per-side key caches of
 * KeySlidingTimedWindow, as driven by addTuple, advanceWindow and evictExpiredTuples.
 */
package raincoat.windows;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import backtype.storm.tuple.Fields;
import backtype.storm.tuple.Tuple;
import backtype.storm.tuple.Values;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

import raincoat.builder.PipelineTuple;

public class WindowsTest {

    @Test
    public void aTupleExpiresOnceItsAgeInTicksReachesMaxAge() {
        SlidingTimedWindow window = new SlidingTimedWindow(4, 2);
        Tuple first = new PipelineTuple("S", new Fields("a"), new Values(1));
        Tuple second = new PipelineTuple("S", new Fields("a"), new Values(2));
        window.addTuple(first);
        window.advanceWindow();
        window.addTuple(second);
        // After one advance, first has age 1 and second age 0, so nothing expires.
        assertTrue(window.evictExpiredTuples().isEmpty());

        window.advanceWindow();
        // After the second advance, first reaches age 2 and is evicted, while second, at age 1,
        // stays.
        assertEquals(Collections.singletonList(first), window.evictExpiredTuples());
        assertEquals(Collections.singletonList(second), window.getTuples());
        window.advanceWindow();
        // The third advance brings second to age 2, which evicts it and leaves the window empty.
        assertEquals(Collections.singletonList(second), window.evictExpiredTuples());
        assertTrue(window.getTuples().isEmpty());
    }

    @Test
    public void aJoinWindowKeepsEachSideByKeyUntilTheTuplesExpire() {
        // Sides L and R are keyed on field a and field b respectively.
        KeySlidingTimedWindow window = new KeySlidingTimedWindow(new String[] {"L", "R"},
                new HashJoinWindowCondition("a", "b"), 1, 1);
        Tuple left = new PipelineTuple("L", new Fields("a"), new Values(1));
        Tuple right = new PipelineTuple("R", new Fields("b"), new Values(1));
        Tuple otherKey = new PipelineTuple("R", new Fields("b"), new Values(2));
        window.addTuple(left);
        window.addTuple(right);
        window.addTuple(otherKey);

        // getConditions gives back the side names in the order they were declared.
        assertEquals(Arrays.asList("L", "R"), window.getConditions());
        assertTrue(window.cacheContains("L", 1));
        assertFalse(window.cacheContains("L", 2));
        // A lookup by side and key returns only tuples with that key. The R tuple with key 2 is
        // not included.
        assertEquals(Collections.singletonList(right), window.getTuples("R", 1));
        assertEquals(3, window.getTuples().size());

        window.advanceWindow();
        // A single advance expires all three tuples, returned in insertion order. The key caches
        // are cleared along with them.
        assertEquals(Arrays.asList(left, right, otherKey), window.evictExpiredTuples());
        assertFalse(window.cacheContains("R", 1));
        assertTrue(window.getTuples("R", 2).isEmpty());
    }
}
