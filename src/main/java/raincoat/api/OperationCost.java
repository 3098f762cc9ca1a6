/*
 * Gives a rough cost for applying one algebra operator to a number of input tuples. Select and
 * project cost n, a join costs n squared, an aggregator costs 2n and a source costs zero. For
 * example, a join over 10 tuples costs 100.0.
 */
package raincoat.api;

import raincoat.sql.AlgebraOperator;

public class OperationCost {
	public static Double getCost(AlgebraOperator operation, Integer numTuples) {
		switch(operation) {
		case SELECT:
			return new Double(numTuples);
		case PROJECT:
			return new Double(numTuples);
		case JOIN:
			return new Double(Math.pow(numTuples, 2));
		case SOURCE:
			return new Double(0);
		case AGGREGATOR:
			return new Double(2*numTuples);
		}
		throw new IllegalArgumentException("The operation " + operation + " cost is not defined in class " + "OperationCost");
	}
}
