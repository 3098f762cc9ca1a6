package raincoat.sql;

/**
 * The relational algebra operators a node of the tree can stand for.
 */
public enum AlgebraOperator {
	SELECT, PROJECT, JOIN, SOURCE, AGGREGATOR, WINDOW
}
