package raincoat.testsuit.performance;

import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.util.LinkedList;
import java.util.Map;

/**
 * Computes some statistics on bolt executions, such as the average exec time and
 * number of executes since the last log.
 */

public class BoltStatistics {

    private long _every; // Log after this duration of time (ms)
    private long _last;
    private PrintWriter _writer; // Writer to store to
    private LinkedList<String> _logCache; // cache before writing
    private long _windowSize;
    private long _ackedTuples;
    private long _emittedTuples;
    private double _avgExecTime;
    private double _maxExecTime;
    private double _minExecTime;
    private double _totalExecTime;
    private int _execs;

    public BoltStatistics(String identifier, String task,  int everyMs) {
        _every = everyMs;
        _last = System.currentTimeMillis();
        _logCache = new LinkedList<String>();
        Map<String,String> env = System.getenv();
        // The file is $HOME/logs/<identifier>_<task>.log. If it cannot be opened, the process
        // exits with status 0.
        try {
            _writer = new PrintWriter(env.get("HOME") + "/logs/" + identifier + "_" + task + ".log");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            System.exit(0);
        }
        _windowSize = 0;
        _ackedTuples = 0;
        _emittedTuples = 0;
        _avgExecTime = 0;
    }

    public void setWindowSize(long size) {
        _windowSize = size;
    }

    public void incAckedTuples(long with) {
        _ackedTuples = _ackedTuples + with;
    }

    public void incEmittedTuples(long with) {
        _emittedTuples = _emittedTuples + with;
    }

    public void addExecTime(double execTime) {
        _execs++;
        // The mean of the times since the last log(): 10, 20, 30 give 10, 15, 20.
        _avgExecTime = (_totalExecTime + execTime) / _execs;

        if (execTime > _maxExecTime) _maxExecTime = execTime;
        if (execTime < _minExecTime) _minExecTime = execTime;

        // After a reset the minimum is 0 and the < test never hits, so this lets the first sample
        // set it.
        if (_minExecTime <= 0) _minExecTime = execTime;
        _totalExecTime = _totalExecTime + execTime;
    }

    /**
     * Add to the cache what we've got. Call flush() to write to disk
     */
    public void log() {
        long currentMs = System.currentTimeMillis();
        // Line format is time|execs|avg|min|max|total|window|acked|emitted.
        _logCache.add(currentMs + "|" + _execs + "|" + _avgExecTime + "|" + _minExecTime + "|" + _maxExecTime + "|" +  _totalExecTime + "|" + _windowSize + "|" + _ackedTuples + "|" + _emittedTuples + "\n");

        // Everything but the window size is reset, so each line covers only the time since the
        // previous log().
        _avgExecTime = 0; _minExecTime = 0; _maxExecTime = 0; _execs = 0; _totalExecTime = 0; _ackedTuples = 0; _emittedTuples = 0;
    }


    /**
     * write the log to disk
     */
    public void flush() {
        long currentMs = System.currentTimeMillis();
        // Only flush() moves _last, so ready() counts from the last write, not the last log().
        _last = currentMs;

        StringBuilder string = new StringBuilder();
        for (String line : _logCache) {
            string.append(line);
        }

        _writer.print(string);
        _writer.flush();
        _logCache = new LinkedList<String>();
    }

    /**
     * Is it time to write the cache to disk?
     */
    public boolean ready() {
        long currentMs = System.currentTimeMillis();
        if ((currentMs - _last) >= _every) return true;
        else return false;
    }

}
