package raincoat.testsuit.performance;

public class PerformanceTestSuit {
	public static void sleep(long millis) {
		try {
			// An interrupt ends the pause early; the exception is swallowed and the caller
			// continues.
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			;
		}
	}
}
