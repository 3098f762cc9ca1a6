package raincoat.testsuit.performance;

import backtype.storm.tuple.Values;

import java.io.Serializable;

/**
 * @brief A generator for a data stream for performance tests
 */
public interface DataGenerator extends Serializable {

    /**
     * get the next tuple in the stream. You should call hasNext() before this.
     */
    public Values next();


    /**
     * Whether there is another tuple available for next().
     */
    public boolean hasNext();

    /**
     * Move the generator forward without returning anything. This can be used
     * to make sure that multiple data streams don't generate exactly the same events
     * @param startIndex
     */
    public void forceStartIndex(int startIndex);

}
