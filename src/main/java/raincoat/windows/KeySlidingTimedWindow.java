/*
 * Adds to the sliding timed window an index from source component to join key to the tuples still
 * held, so a join bolt can fetch one side's matching tuples without scanning the whole window.
 * addTuple and evictExpiredTuples keep the index in step with the parent's list, and
 * getTuples(condition, key) reads it.
 */
package raincoat.windows;

import backtype.storm.tuple.Tuple;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import raincoat.storm.Tuples;

/**
 * A sliding timed window for a join: the conditions are the component ids of the two sides, and
 * each side's tuples are also kept by their join key.
 */
public class KeySlidingTimedWindow extends SlidingTimedWindow {

    private static final long serialVersionUID = 1L;

    private List<String> _conditions;
    private HashJoinWindowCondition _condition;
    /**
     * Side (source component id) to join key to that side's tuples with that key; a key whose last
     * tuple expires is removed.
     */
    private Map<String, Map<Object, Tuples>> _cache = new HashMap<>();

    public KeySlidingTimedWindow(String[] conditions, HashJoinWindowCondition condition,
                                 int maxAge, int tickSize) {
        super(maxAge, tickSize);
        _conditions = Arrays.asList(conditions);
        _condition = condition;
    }

    @Override
    public void addTuple(Tuple tuple) {
        super.addTuple(tuple);
        // Indexed under the component that emitted the tuple, with the key from
        // HashJoinWindowCondition: field A's value when the tuple has A, otherwise field B's.
        _cache.computeIfAbsent(tuple.getSourceComponent(), side -> new HashMap<>())
                .computeIfAbsent(_condition.keyOf(tuple), key -> new Tuples()).add(tuple);
    }

    @Override
    public Tuples evictExpiredTuples() {
        Tuples expired = super.evictExpiredTuples();
        for (Tuple tuple : expired) {
            Map<Object, Tuples> side = _cache.get(tuple.getSourceComponent());
            Object key = _condition.keyOf(tuple);
            // Each expired tuple was indexed by addTuple under the same component and key, so both
            // lookups find it; dropping emptied key lists keeps cacheContains false once a key's
            // last tuple expires.
            side.get(key).remove(tuple);
            if (side.get(key).isEmpty()) {
                side.remove(key);
            }
        }
        return expired;
    }

    public boolean cacheContains(String condition, Object key) {
        return _cache.containsKey(condition) && _cache.get(condition).containsKey(key);
    }

    public List<String> getConditions() {
        return _conditions;
    }

    /**
     * The tuples of one side that have the given key.
     */
    public Tuples getTuples(String condition, Object key) {
        // A new list is returned, so callers can change it without touching the index; an unknown
        // side or key gives an empty list.
        Tuples tuples = new Tuples();
        if (cacheContains(condition, key)) {
            tuples.addAll(_cache.get(condition).get(key));
        }
        return tuples;
    }
}
