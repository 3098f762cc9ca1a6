package raincoat.api;

import java.io.Serializable;

import raincoat.storm.Tuples;

/**
 * Holds the tuples of a window. The window's clock moves on with advanceWindow; the tuples that
 * have grown too old leave it through evictExpiredTuples.
 */
public interface Window<T> extends Serializable {

	public void addTuple(T tuple);

	public Tuples getTuples();

	public void advanceWindow();

	public Tuples evictExpiredTuples();
}
