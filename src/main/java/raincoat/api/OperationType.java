package raincoat.api;

/**
 * Whether an operation takes one tuple at a time or a window of tuples.
 */
public enum OperationType {
	SingleTupleOperation,
	MultipleTuplesOperation
}
