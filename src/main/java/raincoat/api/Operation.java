package raincoat.api;

import backtype.storm.tuple.Fields;
import backtype.storm.tuple.Values;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import raincoat.storm.Tuples;

/**
 * An operation a bolt performs on its input: a single tuple or a window of tuples.
 */
public interface Operation<T> extends Serializable {

	public void init(Map conf, Window<?> window);

	/**
	 * Returns true when the input gave output rows, read through getOutputValues.
	 */
	public boolean performOperation(T input);

	public List<Values> getOutputValues();

	public Fields getFields();

	public OperationType getInputType();

	/**
	 * The input tuples the last output rows are anchored to.
	 */
	public Tuples getAnchoringTuples();
}
