package raincoat.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class SqlParserTest {

    private static String errorOf(String statement) {
        try {
            new SqlParser(new SqlScan(statement)).parse();
        } catch (IllegalArgumentException e) {
            return e.getMessage();
        }
        fail(statement + " parsed");
        return null;
    }

    @Test
    public void rejectsStatementsOutsideTheGrammar() {
        assertEquals("Expected select but found delete", errorOf("DELETE FROM s"));
        assertEquals("Expected EVERY but found 1", errorOf("SELECT a FROM s WHERE a > 1"));
        assertEquals("Expected SECONDS or TUPLES but found minutes",
                errorOf("SELECT a FROM s EVERY 2 MINUTES SIZE 10"));
    }
}
