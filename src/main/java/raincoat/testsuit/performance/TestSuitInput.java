/*
 * Holds PerformanceTestSuit's benchmark settings, which are filled by direct field writes.
 */
package raincoat.testsuit.performance;

import java.util.List;

public class TestSuitInput
{
	public List<String> queries;
	public int runTimeMs;
	public int optimizeAfterMs;
	public boolean performOptimization;
	public List<String> optimizers;
}
