/*
 * Yields a fixed number of tuples, each holding _fields ints drawn from a Random seeded in the
 * constructor, so equal seed, fields and size give equal output. next() bumps the count that
 * hasNext() checks against size.
 */
package raincoat.testsuit.performance;

import backtype.storm.tuple.Values;

import java.util.Random;

public class DummyDataGenerator implements DataGenerator {

    private Random _rand;
    private int _fields;
    private int _size;
    private int _counter;

    public DummyDataGenerator(int seed, int fields, int size) {
        _rand = new Random(seed);
        _fields = fields;
        _size = size;
        _counter = 0;
    }

    public Values next() {
        Values val = new Values();
        for(int i = 0; i < _fields; i++) {
            val.add(_rand.nextInt());
        }
        // Only next() moves this count; draws skipped by forceStartIndex() don't count toward
        // size.
        _counter++;

        return val;
    }

    public boolean hasNext() {
        // size=3 yields 3 tuples.
        if (_counter < _size) return true;
        else return false;
    }

    public void forceStartIndex(int startIndex) {
        // Each tuple uses _fields draws, so skipping k tuples takes startIndex = k * _fields.
        for(int k = 0; k < startIndex; k++) _rand.nextInt();
    }

}
