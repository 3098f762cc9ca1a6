/*
 * An in-memory Storm Tuple that holds a field-name list and a matching value list directly. Each
 * name-based getter resolves the name to a position through the Fields and then reads that
 * position in the Values. Typed getters only cast the stored object. Stream, task and message
 * identity are not tracked: the stream id is a constant, and three methods throw.
 */
package raincoat.builder;

import backtype.storm.generated.GlobalStreamId;
import backtype.storm.tuple.Fields;
import backtype.storm.tuple.MessageId;
import backtype.storm.tuple.Tuple;
import backtype.storm.tuple.Values;

import java.util.List;

/**
 *No storm semantics here. There is no serialization. And there is no validity check!
 */
public class PipelineTuple implements Tuple {
	
	
	/**
	 * Fields maps each name to a position in values; the constructor does not check that the two
	 * lists have the same length.
	 */
	private Fields fields;
	private Values values;
	private String sourceComponentId;
	
	public PipelineTuple(String sourceComponentId, Fields fields, Values values) {
		this.fields = fields;
		this.values = values;
		this.sourceComponentId = sourceComponentId;
	}

	/**
	 * This counts the declared fields, not the values actually held.
	 */
	public int size() {
		return fields.size();
	}

	public int fieldIndex(String field) {
		return getFields().fieldIndex(field);
	}

	@Override
	public boolean contains(String field) {
		return getFields().contains(field);
	}

	public Object getValue(int i) {
		return getValues().get(i);
	}

	/**
	 * Typed getters cast without converting, so a stored Integer read through getLong throws
	 * ClassCastException.
	 */
	public String getString(int i) {
		return (String) getValues().get(i);
	}

	public Integer getInteger(int i) {
		return (Integer) getValues().get(i);
	}

	public Long getLong(int i) {
		return (Long) getValues().get(i);
	}

	public Boolean getBoolean(int i) {
		return (Boolean) getValues().get(i);
	}

	public Short getShort(int i) {
		return (Short) getValues().get(i);
	}

	public Byte getByte(int i) {
		return (Byte) getValues().get(i);
	}

	public Double getDouble(int i) {
		return (Double) getValues().get(i);
	}

	public Float getFloat(int i) {
		return (Float) getValues().get(i);
	}

	public byte[] getBinary(int i) {
		return (byte[]) getValues().get(i);
	}

	/**
	 * With fields ("word","count"), "count" resolves to index 1, so values.get(1) is returned; an
	 * unknown name fails inside Fields.fieldIndex before any value is read.
	 */
	@Override
	public Object getValueByField(String field) {
		return getValues().get(fieldIndex(field));
	}

	public String getStringByField(String field) {
		return (String) getValueByField(field);
	}

	@Override
	public Integer getIntegerByField(String field) {
		return (Integer) getValueByField(field);
	}

	public Long getLongByField(String field) {
		return (Long) getValueByField(field);
	}

	public Boolean getBooleanByField(String field) {
		return (Boolean) getValueByField(field);
	}

	public Short getShortByField(String field) {
		return (Short) getValueByField(field);
	}

	public Byte getByteByField(String field) {
		return (Byte) getValueByField(field);
	}

	public Double getDoubleByField(String field) {
		return (Double) getValueByField(field);
	}

	public Float getFloatByField(String field) {
		return (Float) getValueByField(field);
	}

	public byte[] getBinaryByField(String field) {
		return (byte[]) getValueByField(field);
	}

	@Override
	public List<Object> getValues() {
		return values;
	}

	@Override
	public Fields getFields() {
		return fields;
	}

	/**
	 * Returns the values for the selector's fields, in the selector's order.
	 */
	public List<Object> select(Fields selector) {
		return getFields().select(selector, values);
	}

	/**
	 * No global stream id, source task or message id is stored, so these three methods throw.
	 */
	public GlobalStreamId getSourceGlobalStreamid() {
		throw new IllegalStateException("Method not implemented in PipelineTuple");
	}

	@Override
	public String getSourceComponent() {
		return sourceComponentId;
	}

	public int getSourceTask() {
		throw new IllegalStateException("Method not implemented in PipelineTuple");
	}

	/**
	 * Every PipelineTuple reports this same fixed stream id.
	 */
	@Override
	public String getSourceStreamId() {
		return "__pipeline";
	}

	public MessageId getMessageId() {
		throw new IllegalStateException("Method not implemented in PipelineTuple");
	}
}
