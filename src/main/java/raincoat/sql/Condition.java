package raincoat.sql;

import backtype.storm.tuple.Tuple;

import java.io.Serializable;

/**
 * Representation of a condition. Only two fields are supported. A condition
 * contains of two field values and an operator.
 * 
 * 
 */
public class Condition implements Serializable {

	private static final long serialVersionUID = -874970469029324358L;
	private FieldValue fieldA;
	private FieldValue fieldB;
	private Operator operator;

	public FieldValue getFieldA() {
		return this.fieldA;
	}

	public FieldValue getFieldB() {
		return this.fieldB;
	}

	public Operator getOperator() {
		return this.operator;
	}

	public Condition(FieldValue fieldA, FieldValue fieldB, Operator operator) {
		this.fieldA = fieldA;
		this.fieldB = fieldB;
		this.operator = operator;
	}

	/**
	 * A join compares two tuple fields; a condition with a constant on either side is a plain
	 * selection.
	 */
	public boolean isJoin() {
		if (getFieldA().getType() == FieldValue.Type.TupleField
				&& getFieldB().getType() == FieldValue.Type.TupleField)
			return true;
		return false;
	}

	/**
	 * possible operators
	 * 
	 */
	public enum Operator {
		GREATER_THAN, GREATER_THAN_EQUAL, EQUAL, LESS_THAN, LESS_THAN_EQUAL, NOT_EQUAL;

		/**
		 * parses the operator from a string
		 */
		public static Operator fromString(String sval) {
			if (sval.equals(">"))
				return GREATER_THAN;
			if (sval.equals(">="))
				return GREATER_THAN_EQUAL;
			if (sval.equals("="))
				return EQUAL;
			if (sval.equals("<"))
				return LESS_THAN;
			if (sval.equals("<="))
				return LESS_THAN_EQUAL;
			if (sval.equals("!="))
				return NOT_EQUAL;

			throw new IllegalArgumentException("Operator not supported");
		}
	}

	/**
	 * The ordering operators cast both values to int, so they need Integer on both sides or throw
	 * ClassCastException. EQUAL and NOT_EQUAL call equals on the first value, which throws
	 * NullPointerException if it is null.
	 */
	private boolean compare(Object obj1, Object obj2) {
		switch (operator) {
		case EQUAL:
			return obj1.equals(obj2);
		case GREATER_THAN:
			if ((int) obj1 > (int) obj2)
				return true;
			return false;
		case GREATER_THAN_EQUAL:
			if ((int) obj1 >= (int) obj2)
				return true;
			return false;
		case LESS_THAN:
			if ((int) obj1 < (int) obj2)
				return true;
			return false;
		case LESS_THAN_EQUAL:
			if ((int) obj1 <= (int) obj2)
				return true;
			return false;
		case NOT_EQUAL:
			return !obj1.equals(obj2);

		}
		return false;
	}

	@Override
	public String toString() {
		// Also used as the join node identifier: fields a and b with EQUAL give "a_EQUAL_b".
		return (this.fieldA.getValue().toString()) + "_"
				+ this.operator.toString() + "_"
				+ this.fieldB.getValue().toString();
	}

	/**
	 * compares using just one tuple, first field A against field B it evaluates
	 * based on values of the tuple
	 */
	public boolean compare(Tuple tuple) {
		Object a = valueForFieldValue(this.fieldA, tuple);
		Object b = valueForFieldValue(this.fieldB, tuple);
		return compare(a, b);
	}

	/**
	 * compares tuple by using also a second tuple therefore the fields are
	 * compared across tuples, tupleA provides fieldA, tupleB for fieldB
	 */
	public boolean compare(Tuple tupleA, Tuple tupleB) {
		Object a = valueForFieldValue(this.fieldA, tupleA);
		Object b = valueForFieldValue(this.fieldB, tupleB);
		return compare(a, b);
	}

	/**
	 * A constant yields its stored value. For a tuple field the stored value is the field name,
	 * which is looked up in the given tuple.
	 */
	private Object valueForFieldValue(FieldValue fieldValue, Tuple tuple) {
		Object obj = fieldValue.getValue();
		if (fieldValue.getType() == FieldValue.Type.TupleField) {
			String fieldName = (String) fieldValue.getValue();
			obj = tuple.getValueByField(fieldName);
		}
		return obj;
	}
}
