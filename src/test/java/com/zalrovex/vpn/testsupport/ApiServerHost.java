/*
 * Runs the Python API server under stubs/server as a child process once per JVM, and shares its
 * address, output log and data file through JVM-wide system properties. start launches python3 on
 * port 0 with a temporary copy of data.json. It reads the child's output until the ready line
 * names the address, then hands the rest of the output to a daemon thread that appends it to a
 * shared log. log, dataFile and writeData all call start first, so any of them may be the first
 * call.
 */
package com.zalrovex.vpn.testsupport;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Starts the replacement API server of stubs/server once per JVM, on a free loopback port, and
 * points the app at it through the "zalrovex.api" system property (read by ApiUtils).
 */
public final class ApiServerHost {

    public static final String PROPERTY = "zalrovex.api";
    private static final String LOG = "zalrovex.api.log";
    private static final String DATA = "zalrovex.api.data";
    /**
     * Matches the line the server prints once it listens; group 1 captures the URL up to the first
     * whitespace.
     */
    private static final Pattern READY = Pattern.compile("api server on (http://\\S+)");

    private ApiServerHost() {
    }

    /** Returns the API address, starting the server on the first call. */
    public static synchronized String start() {
        // The property doubles as the started flag: once it is set, later calls, from any
        // Robolectric sandbox too, return it without launching a second server.
        String running = System.getProperty(PROPERTY);
        if (running != null) {
            return running;
        }
        try {
            File script = new File("stubs/server/api_server.py");
            // A copy, so a test may change the server's settings the way a backend's config changes.
            File data = File.createTempFile("api-data", ".json");
            data.deleteOnExit();
            Files.copy(new File("stubs/server/data.json").toPath(), data.toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
            System.setProperty(DATA, data.getPath());
            // Port 0 lets the server choose a free port, which is why the address must be read
            // back from its output. The -u flag turns off Python's output buffering so the ready
            // line arrives at once, and stderr is merged so one reader sees everything.
            Process process = new ProcessBuilder("python3", "-u", script.getPath(), "--port", "0",
                    "--data", data.getPath()).redirectErrorStream(true).start();
            // Destroys the server when the JVM exits, since nothing else stops it.
            Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
            BufferedReader out = new BufferedReader(
                    new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
            String line;
            // If the output ends before a ready line, the process has stopped, and start throws
            // below.
            while ((line = out.readLine()) != null) {
                Matcher ready = READY.matcher(line);
                if (ready.find()) {
                    List<String> log = Collections.synchronizedList(new ArrayList<>());
                    // Kept in the system properties, which every Robolectric sandbox shares.
                    System.getProperties().put(LOG, log);
                    System.setProperty(PROPERTY, ready.group(1));
                    // Keeps reading so the server never blocks on a full pipe and every later line
                    // reaches the log.
                    Thread drain = new Thread(() -> drain(out, log));
                    drain.setDaemon(true);
                    drain.start();
                    return ready.group(1);
                }
            }
            throw new IllegalStateException("api server ended before it was ready");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The server's output so far (it logs each new account's password there). */
    @SuppressWarnings("unchecked")
    public static List<String> log() {
        start();
        return (List<String>) System.getProperties().get(LOG);
    }

    /** The data file the server reads its settings from on each check_settings_android.php. */
    public static File dataFile() {
        start();
        return new File(System.getProperty(DATA));
    }

    /** Replaces the data file whole, as a backend's config changes while the app runs. */
    public static void writeData(byte[] content) throws IOException {
        // Writes a sibling .next file, then renames it over the data file atomically, so a server
        // reading mid-change sees either the old or the new content, never a partial file.
        File data = dataFile();
        File next = new File(data.getPath() + ".next");
        Files.write(next.toPath(), content);
        Files.move(next.toPath(), data.toPath(), StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE);
    }

    private static void drain(BufferedReader out, List<String> log) {
        try {
            String line;
            // Returns when the server closes its output; a read error ends draining quietly, and
            // the log keeps what it has.
            while ((line = out.readLine()) != null) {
                log.add(line);
            }
        } catch (IOException ignored) {
        }
    }
}
