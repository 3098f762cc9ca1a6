package raincoat;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Runs a job's main in a JVM of its own, as the README runs it, and keeps what it printed.
 */
public class Jobs {

    /** The repository's root, where Maven runs the tests. */
    public static final File TOP = new File(System.getProperty("user.dir"));

    public final int exitCode;
    public final String output;
    public final File home;
    private final long started;

    private Jobs(int exitCode, String output, File home, long started) {
        this.exitCode = exitCode;
        this.output = output;
        this.home = home;
        this.started = started;
    }

    /**
     * Runs mainClass in-process with Storm's LocalCluster, with a HOME of its own that holds data/
     * and an empty logs/. A JVM still running after the given seconds is stopped: exit code -1.
     */
    public static Jobs local(int seconds, String mainClass, String... args) throws Exception {
        return local(true, seconds, mainClass, args);
    }

    /** As local above; without logs, the HOME has no logs/ folder at the start. */
    public static Jobs local(boolean logs, int seconds, String mainClass, String... args) throws Exception {
        Path home = Files.createTempDirectory("raincoat-home");
        if (logs) {
            Files.createDirectory(home.resolve("logs"));
        }
        Path data = Files.createDirectory(home.resolve("data"));
        for (File file : new File(TOP, "data").listFiles()) {
            Files.copy(file.toPath(), data.resolve(file.getName()));
        }
        List<String> command = new ArrayList<>(Arrays.asList("java", "-cp",
                System.getProperty("java.class.path"), mainClass));
        command.addAll(Arrays.asList(args));
        return run(seconds, command, home.toFile());
    }

    /**
     * Runs mainClass as cluster/run does, against the cluster that cluster/start started.
     */
    public static Jobs cluster(int seconds, String mainClass, String... args) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList("bash", "cluster/run", mainClass));
        command.addAll(Arrays.asList(args));
        return run(seconds, command, new File(System.getProperty("user.home")));
    }

    private static Jobs run(int seconds, List<String> command, File home)
            throws IOException, InterruptedException {
        long started = System.currentTimeMillis();
        ProcessBuilder builder = new ProcessBuilder(command).directory(TOP).redirectErrorStream(true);
        builder.environment().put("HOME", home.getPath());
        builder.environment().put("TPCH_TABLES", TOP.getPath());
        Process process = builder.start();
        StringBuilder output = new StringBuilder();
        Thread reader = new Thread(() -> keep(process.getInputStream(), output));
        reader.start();
        int exitCode = -1;
        if (process.waitFor(seconds, TimeUnit.SECONDS)) {
            exitCode = process.exitValue();
        } else {
            process.destroyForcibly().waitFor();
        }
        reader.join();
        return new Jobs(exitCode, output.toString(), home, started);
    }

    /**
     * Keeps what a job prints, less the executors' debug lines, and the first thousand tuples
     * each component emits: a topology in debug mode logs every tuple.
     */
    private static void keep(InputStream in, StringBuilder output) {
        Map<String, Integer> emitted = new HashMap<>();
        try (BufferedReader lines = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            for (String line; (line = lines.readLine()) != null; ) {
                int at = line.indexOf("Emitting: ");
                if (line.contains(" b.s.d.executor - ") || at >= 0
                        && emitted.merge(line.substring(at).split(" ")[1], 1, Integer::sum) > 1000) {
                    continue;
                }
                output.append(line).append('\n');
            }
        } catch (IOException e) {
            output.append(e);
        }
    }

    /** The lines of the output that hold the given text. */
    public List<String> lines(String containing) {
        List<String> lines = new ArrayList<>();
        for (String line : output.split("\n")) {
            if (line.contains(containing)) {
                lines.add(line);
            }
        }
        return lines;
    }

    /** The files in HOME/logs that the job wrote, whose names start with prefix, and that hold lines. */
    public List<File> logs(String prefix) {
        List<File> logs = new ArrayList<>();
        for (File log : new File(home, "logs").listFiles()) {
            if (log.getName().startsWith(prefix) && log.length() > 0 && log.lastModified() >= started) {
                logs.add(log);
            }
        }
        return logs;
    }
}
