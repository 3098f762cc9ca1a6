package raincoat.windows;

import backtype.storm.tuple.Tuple;

import java.util.LinkedList;

import raincoat.api.Window;
import raincoat.storm.Tuples;

/**
 * A window that counts time in ticks: every advanceWindow moves its clock on by tickSize seconds,
 * and a tuple expires once it has been held for maxAge seconds of that clock.
 */
public class SlidingTimedWindow implements Window<Tuple> {

    private static final long serialVersionUID = 1L;

    private int _maxAge;
    private int _tickSize;
    private int _clock;
    // Both in the order the tuples were added, so the oldest are first.
    private LinkedList<Tuple> _tuples = new LinkedList<>();
    private LinkedList<Integer> _addedAt = new LinkedList<>();

    public SlidingTimedWindow(int maxAge, int tickSize) {
        _maxAge = maxAge;
        _tickSize = tickSize;
    }

    @Override
    public void addTuple(Tuple tuple) {
        _tuples.add(tuple);
        _addedAt.add(_clock);
    }

    @Override
    public Tuples getTuples() {
        Tuples tuples = new Tuples();
        tuples.addAll(_tuples);
        return tuples;
    }

    @Override
    public void advanceWindow() {
        _clock += _tickSize;
    }

    @Override
    public Tuples evictExpiredTuples() {
        Tuples expired = new Tuples();
        while (!_tuples.isEmpty() && _clock - _addedAt.getFirst() >= _maxAge) {
            _addedAt.removeFirst();
            expired.add(_tuples.removeFirst());
        }
        return expired;
    }
}
