/*
 * Describes a window over the input stream: a tick interval, a size, and whether that size counts
 * seconds or tuples. It declares no fields and reports no sources, and its string form lists the
 * three settings.
 */
package raincoat.ratree;

import java.util.ArrayList;
import java.util.List;

import raincoat.sql.AlgebraOperator;

public class WindowNode extends Node {
    public enum WindowType {
        SECONDS, TUPLES;
    }

    private int tickInterval;
    private WindowType windowType;
    private int windowSize;

    public int getTickInterval(){
        return this.tickInterval;
    }
    public WindowType getType(){
        return this.windowType;
    }
    public int getWindowSize(){
        return this.windowSize;
    }

    public WindowNode(int tickInterval, WindowType windowType, int windowSize) {
        // The declared field list is null, so getOutputTuples on a window without children returns
        // null.
        super(AlgebraOperator.WINDOW, null);
        this.tickInterval = tickInterval;
        this.windowType = windowType;
        this.windowSize = windowSize;
    }

    @Override
    public List<String> getSourceIdentifier() {
        // A new empty list each call, so this node adds no source identifiers.
        return new ArrayList<>();
    }

    @Override
    public String toString(){
        return this.getOperator().toString() + ": tickInterval, windowSize, windowType: [" + tickInterval + ", " + windowSize + ", " + windowType.toString() + "]";
    }
}
