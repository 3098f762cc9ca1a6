package raincoat.sql;

import java.io.Serializable;
import java.sql.Date;

/**
 * Representation of a field in a condition.
 * 
 * 
 */
public class FieldValue implements Serializable {
  private Type type;
  private Object value;

  public Type getType() {
    return this.type;
  }

  public Object getValue() {
    return this.value;
  }

  public enum Type {
    TupleField, Integer, String, Date
  }

  /**
   * Only the first character is checked, so "3x" passes and the later parseInt throws
   * NumberFormatException. An empty string throws StringIndexOutOfBoundsException.
   */
  private static boolean isInt(Object value) {
    return Character.isDigit(value.toString().charAt(0));
  }

  /**
   * Accepts only the year-month-day form understood by Date.valueOf.
   */
  private static boolean isDate(Object value) {
    try {
      java.sql.Date.valueOf(value.toString());
    } catch (IllegalArgumentException e) {
      return false;
    }
    return true;
  }

  public static FieldValue fromString(String value) {
    if (isDate(value)) {
      Date date = java.sql.Date.valueOf(value);
      return new FieldValue(Type.Date, date);
    }
    return new FieldValue(Type.String, value);

  }

  /**
   * A leading digit makes a constant: an Integer, or the text itself when it is no integer (a
   * decimal such as 965.27, which reaches tuples as text); any other text is treated as a tuple
   * field name.
   */
  public static FieldValue fromConstant(String value) {
    if (isInt(value)) {
      try {
        return new FieldValue(Type.Integer, Integer.parseInt(value.toString()));
      } catch (NumberFormatException e) {
        return new FieldValue(Type.String, value);
      }
    }
    return new FieldValue(Type.TupleField, value);
  }

  public static FieldValue fromAggregator(String value) {
    return new FieldValue(Type.TupleField, value);

  }

  private FieldValue(Type type, Object value) {
    this.type = type;
    this.value = value;
  }

  public FieldValue(Object value, boolean isConstant) {
    this.value = value;
    if (isDate(value)) {
      return;
    }

    if (isInt(value)) {
      this.value = Integer.parseInt(value.toString());
      this.type = Type.Integer;
    } else if (value instanceof String) {
      if (isConstant)
        this.type = Type.String;
      else
        this.type = Type.TupleField;
    }
  }
}
