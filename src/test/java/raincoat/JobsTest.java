/*
 * Runs the project's standalone mains, each in its own JVM through Jobs.local, and checks what
 * they print or log. Each test gives its job a time limit, then asserts on the exit code, on lines
 * of the captured output, or on the log files left in the job's temporary HOME, comparing against
 * the repository's data and tables files where the job reads them.
 */
package raincoat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * The jobs that need no cluster, each run as the README runs it.
 */
public class JobsTest {

    /**
     * Reads a repository file relative to Jobs.TOP, one string per line.
     */
    private static List<String> lines(String file) throws Exception {
        return Files.readAllLines(new File(Jobs.TOP, file).toPath());
    }

    @Test
    public void raincoatTestingRunsTheFiveWayJoinAndLogsStatistics() throws Exception {
        Jobs job = Jobs.local(60, "raincoat.RaincoatTesting");
        // Emitting lines reach the output only when the topology logs its tuples; Jobs keeps the
        // first thousand per component.
        assertFalse(job.lines("Emitting: select_").isEmpty());
        // five gen spouts, the selects moved onto them, and the four joins all log their statistics
        assertEquals(5, job.logs("spout_").size());
        assertEquals(4, job.logs("join_").size());
        assertEquals(3, job.logs("func_select_").size());
        for (String line : Files.readAllLines(job.logs("spout_").get(0).toPath())) {
            // Every spout log line must be four unsigned integers joined by '|', such as
            // 12|0|3|45.
            assertTrue(line, line.matches("\\d+\\|\\d+\\|\\d+\\|\\d+"));
        }
    }

    @Test
    public void runTestTopologiesJoinsOnlyEqualKeysAndSumsThem() throws Exception {
        Jobs job = Jobs.local(90, "raincoat.test.RunTestTopologies");
        // More than two sum rows must be emitted, so the aggregate has fired repeatedly.
        assertTrue(job.lines("Emitting: sum default [").size() > 2);
        // Captures the four integers of a joined row: 'Emitting: join default [7, 3, 7, 1]'
        // passes, since groups 1 and 3 are both 7.
        Pattern joined = Pattern.compile("Emitting: join default \\[(\\d+), (\\d+), (\\d+), (\\d+)\\]");
        int joins = 0;
        for (String line : job.lines("Emitting: join default")) {
            Matcher values = joined.matcher(line);
            // find rather than matches, since the line carries a log prefix before 'Emitting'.
            assertTrue(line, values.find());
            // integer_01, integer_2, integer_11, integer_12: the keys match and lie in 5..9
            assertEquals(line, values.group(1), values.group(3));
            assertTrue(line, Integer.parseInt(values.group(1)) >= 5 && Integer.parseInt(values.group(1)) <= 9);
            joins++;
        }
        // At least one joined row is required, or the loop's checks would pass on empty output.
        assertTrue(joins > 0);
    }

    @Test
    public void costModelValidationPrintsItsCostAndExits() throws Exception {
        Jobs job = Jobs.local(120, "raincoat.test.CostModelValidation");
        // The output is the assertion message, so a failing exit shows what the job printed.
        assertEquals(job.output, 0, job.exitCode);
        assertEquals(1, job.lines("Cost of running the current topology: ").size());
        // Parsing the text after ': ' fails the test with NumberFormatException when it is not a
        // number.
        Double.parseDouble(job.lines("Cost of running the current topology: ").get(0).split(": ")[1]);
    }

    @Test
    public void testDataFactoryPrintsTheCostOfTheJoin() throws Exception {
        Jobs job = Jobs.local(60, "raincoat.test.TestDataFactory");
        assertEquals(job.output, 0, job.exitCode);
        // The last printed line must parse as a positive number.
        String[] output = job.output.trim().split("\n");
        assertTrue(Double.parseDouble(output[output.length - 1]) > 0);
    }

    @Test
    public void optimizeLeftDeepJoinOrderPrintsALeftDeepChain() throws Exception {
        Jobs job = Jobs.local(60, "raincoat.ratree.optimizers.OptimizeLeftDeepJoinOrder");
        assertEquals(job.output, 0, job.exitCode);
        // Lines holding ')' are taken as tree lines, each naming its operator after a closing
        // parenthesis.
        List<String> tree = job.lines(")");
        // the second tree printed, the optimised one: its last ten lines
        tree = tree.subList(tree.size() - 10, tree.size());
        assertTrue(tree.get(0).startsWith("(") && tree.get(0).contains("WINDOW"));
        assertTrue(tree.get(1).startsWith("--(") && tree.get(1).contains("PROJECT"));
        assertTrue(tree.get(2).startsWith("----(") && tree.get(2).contains("SELECT"));
        // Joins start at six dashes, below the window, project and select lines at 0, 2 and 4; of
        // the seven lines left, four sources leave three joins, each adding 2, so 6 + 3 × 2 = 12
        // is the final depth asserted.
        int depth = 6;
        int sources = 0;
        for (String line : tree.subList(3, 10)) {
            if (line.contains(")JOIN")) {
                // each join one level below the one before it, beside at most one source
                assertTrue(line, line.startsWith(String.join("", Collections.nCopies(depth, "-")) + "("));
                depth += 2;
            } else {
                assertTrue(line, line.contains(")SOURCE"));
                sources++;
            }
        }
        assertEquals(4, sources);
        assertEquals(12, depth);
    }

    @Test
    public void optimizeSelectOrderingPrintsThreeCosts() throws Exception {
        Jobs job = Jobs.local(60, "raincoat.ratree.optimizers.OptimizeSelectOrdering");
        assertEquals(job.output, 0, job.exitCode);
        // Each cost label must be printed exactly once.
        for (String cost : Arrays.asList("1. Cost of naive: ", "2. Cost after join opt: ", "3. Cost after sel opt: ")) {
            assertEquals(cost, 1, job.lines(cost).size());
        }
    }

    @Test
    public void sqlParserPrintsTheTpchQueryTree() throws Exception {
        Jobs job = Jobs.local(60, "raincoat.sql.SqlParser");
        assertEquals(job.output, 0, job.exitCode);
        // Each expected tree line must appear exactly once.
        assertEquals(1, job.lines("WINDOW: tickInterval, windowSize, windowType: [10, 60, SECONDS]").size());
        assertEquals(1, job.lines("PROJECT: l_orderkey, o_orderdate, sum:l_extendedprice, o_shippriority,").size());
        assertEquals(1, job.lines("stream join [l_orderkey_EQUAL_o_orderkey]").size());
    }

    @Test
    public void twitterDataGeneratorPrintsTenTweetsFromTheDataFiles() throws Exception {
        Jobs job = Jobs.local(60, "raincoat.testsuit.performance.TwitterDataGenerator");
        assertEquals(job.output, 0, job.exitCode);
        // Ten lines, one bracketed tweet per line.
        List<String> tweets = Arrays.asList(job.output.trim().split("\n"));
        assertEquals(10, tweets.size());
        String paragraph = lines("data/slipsum.txt").get(0);
        for (String tweet : tweets) {
            // username, geotag, message, hashtag, mention: only the message can hold ", "
            List<String> values = Arrays.asList(tweet.substring(1, tweet.length() - 1).split(", ", -1));
            // The fields are read from both ends: for [u, g, m1, m2, h, n], last is 5, subList(2,
            // 4) rejoins m1, m2 as the message, the hashtag sits at index 4 and the mention at 5.
            int last = values.size() - 1;
            assertTrue(tweet, lines("data/400usernames.txt").contains(values.get(0)));
            assertTrue(tweet, values.get(1).matches("lat:[0-9.E-]+ lng:[0-9.E-]+"));
            // The rejoined message must be a substring of the first line of slipsum.txt.
            assertTrue(tweet, paragraph.contains(String.join(", ", values.subList(2, last - 1))));
            assertTrue(tweet, lines("data/hashtags.txt").contains(values.get(last - 1)));
            assertTrue(tweet, lines("data/400usernames.txt").contains(values.get(last)));
        }
    }

    @Test
    public void tpchDataReaderPrintsTheKeyOfRow21() throws Exception {
        Jobs job = Jobs.local(60, "raincoat.testsuit.performance.TPCHDataReader");
        assertEquals(job.output, 0, job.exitCode);
        // get(20) is the 21st line of part.tbl; its first '|'-separated field must equal the whole
        // trimmed output.
        assertEquals(lines("tables/part.tbl").get(20).split("\\|")[0], job.output.trim());
    }

    @Test
    public void raincoatMockupEndsNormally() throws Exception {
        Jobs job = Jobs.local(60, "raincoat.RaincoatMockup");
        assertEquals(job.output, 0, job.exitCode);
        // The untrimmed output must be empty, so the job may print nothing, not even a blank line.
        assertEquals("", job.output);
    }
}
