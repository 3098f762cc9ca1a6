/*
 * Emits tuples of random integers, one per declared output field, pausing _rate milliseconds after
 * each emit, and prints running ack counts to standard error. open() must run before nextTuple(),
 * since it creates the Random and keeps the collector; each tuple carries a fresh UUID as message
 * id so the framework reports it back through ack().
 */
package raincoat.test.generators;

import backtype.storm.spout.SpoutOutputCollector;
import backtype.storm.task.TopologyContext;
import backtype.storm.topology.OutputFieldsDeclarer;
import backtype.storm.topology.base.BaseRichSpout;
import backtype.storm.tuple.Fields;
import backtype.storm.tuple.Values;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

public class RandomIntegerSpout extends BaseRichSpout {

    private int _from;
    public  int _to;
    private Random _rand;
    private SpoutOutputCollector _collector;
    private long _lastUpdate;
    private Fields _outFields;
    private int _ackedTuples;
    private int _tuplesAckedSinceLastPrint;
    private int _rate;

    public RandomIntegerSpout(int from, int to, Fields outFields) {
        this(from, to, 1, outFields);
    }

    public RandomIntegerSpout(int from, int to, int rate, Fields outFields) {
        _from = from; _to = to; _ackedTuples=0; _tuplesAckedSinceLastPrint=0;
        _outFields = outFields;
        _rate=rate;
    }

    public void open(Map conf, TopologyContext context, SpoutOutputCollector collector) {
        _rand = new Random();
        _collector = collector;
    }

    public void nextTuple() {
        List<Integer> listOfValues = new ArrayList<Integer>();
        for(int i = 0; i < getFields().size(); i++) {
            // nextInt(_to) yields 0 to _to-1, so each value lies in [_from, _from+_to-1]; with
            // from=5 and to=10 the range is 5..14. _to must be positive or nextInt throws.
            int randomInteger = _from + _rand.nextInt(_to) % _to;
            listOfValues.add(randomInteger);
        }

        Values values = new Values();
        values.addAll(listOfValues);
        _collector.emit(values, UUID.randomUUID());
        // An interrupt ends the pause early and the interrupt flag is set again for the caller.
        try {   Thread.sleep(_rate); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    }

    public void declareOutputFields(OutputFieldsDeclarer declarer) {
        declarer.declare(getFields());
    }

    public Fields getFields() {
        return _outFields;
    }

    public void ack(Object tuple) {
        // The first ack starts the 2-second window, since _lastUpdate begins at 0.
        if (_lastUpdate == 0)
            _lastUpdate = System.currentTimeMillis();

        _tuplesAckedSinceLastPrint++;
        // After more than 2000 ms the window count joins the running total, both are printed and
        // the window count restarts at zero.
        if (System.currentTimeMillis() - _lastUpdate > 1000*2) {
            _lastUpdate = System.currentTimeMillis();
            _ackedTuples = _ackedTuples + _tuplesAckedSinceLastPrint;
            System.err.println("# tuples processed: " + _ackedTuples);
            System.err.println("# tuples since last: " + _tuplesAckedSinceLastPrint);
            _tuplesAckedSinceLastPrint = 0;
        }

    }
}
