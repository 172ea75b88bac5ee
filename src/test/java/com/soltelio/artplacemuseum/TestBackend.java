/*
 * Runs the Python test server as a child process on the port named in the app's api.xml, and
 * starts a new one only when none is alive or the requested options differ. start builds the
 * command line, appends output to target/backend.log, adds a shutdown hook once to stop the
 * server, and polls the port for about 10 seconds. stop destroys the process and waits for it to
 * exit. start and stop are synchronized, so the shared process and options fields change under the
 * class lock.
 */
package com.soltelio.artplacemuseum;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Starts the backend stand-in (stubs/backend/server.py) on the port the app's setting names, once per JVM. */
public final class TestBackend {
    /**
     * Read once when the class loads, so the tests and the app agree on one port.
     */
    public static final int PORT = port();
    private static Process server;
    private static List<String> options = new ArrayList<>();
    private static boolean hooked;

    /** Starts the server with the given options (e.g. "--min-version", "9.0"); start() gives the defaults back. */
    public static synchronized void start(String... with) throws Exception {
        // A live server with the same options is reused, so test classes that call start() before
        // the class share one process; a call with other options replaces it.
        if (server != null && server.isAlive() && options.equals(Arrays.asList(with))) return;
        stop();
        options = Arrays.asList(with);
        List<String> command = new ArrayList<>(Arrays.asList("python3", "stubs/backend/server.py", "--port", String.valueOf(PORT)));
        command.addAll(options);
        server = new ProcessBuilder(command)
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(new File("target/backend.log"))).start();
        // The hook is added only on the first start, so the last running server is stopped when
        // the JVM exits.
        if (!hooked) Runtime.getRuntime().addShutdownHook(new Thread(TestBackend::stop));
        hooked = true;
        // Up to 100 tries 100 ms apart, about 10 seconds in all, for the port to accept a
        // connection.
        for (int i = 0; i < 100 && !listening(); i++) Thread.sleep(100);
        if (!listening()) throw new IllegalStateException("backend stand-in did not start: see target/backend.log");
    }

    public static synchronized void stop() {
        if (server != null) {
            server.destroy();
            try {
                server.waitFor(); // the port is free again when stop returns
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        server = null;
    }

    /** The port of the app's api_base_url setting (src/main/res/values/api.xml). */
    static int port() {
        try {
            String xml = new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("src/main/res/values/api.xml")), "UTF-8");
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("127\\.0\\.0\\.1:(\\d+)").matcher(xml);
            return m.find() ? Integer.parseInt(m.group(1)) : 8765;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Returns true when a TCP connection to the port succeeds, and closes the socket at once.
     */
    static boolean listening() {
        try (Socket s = new Socket("127.0.0.1", PORT)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
