/*
 * Passes RunQuery.parseInput an option "run=30000" and a query containing one "=". Reflection then
 * reads the private static queries array to check it holds just that query.
 */
package raincoat.testsuit.performance;

import static org.junit.Assert.assertArrayEquals;

import java.lang.reflect.Field;

import org.junit.Test;

public class RunQueryTest {

    @Test
    public void aQueryWithOneEqualsSignIsAQueryNotAnOption() throws Exception {
        String query = "SELECT t_username FROM twitter, fb WHERE f_username = t_username EVERY 2 SECONDS SIZE 30";
        RunQuery.parseInput(new String[] {"run=30000", query});
        Field queries = RunQuery.class.getDeclaredField("queries");
        queries.setAccessible(true);
        assertArrayEquals(new String[] {query}, (String[]) queries.get(null));
    }
}
