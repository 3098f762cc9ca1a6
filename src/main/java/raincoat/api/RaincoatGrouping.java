package raincoat.api;

/**
 * How tuples are spread across the tasks of a receiving component.
 */
public enum RaincoatGrouping {
	SHUFFLE, // line for local or suffle grouping
	FIELDS  // line for fields grouping
}
