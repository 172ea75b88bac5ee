package com.soltelio.artplacemuseum;

import java.io.File;
import java.io.IOException;
import java.net.Socket;

/** Starts the backend stand-in (stubs/backend/server.py) on the port the app's setting names, once per JVM. */
public final class TestBackend {
    public static final int PORT = port();
    private static Process server;

    public static synchronized void start() throws Exception {
        if (server != null && server.isAlive()) return;
        server = new ProcessBuilder("python3", "stubs/backend/server.py", "--port", String.valueOf(PORT))
                .redirectErrorStream(true).redirectOutput(new File("target/backend.log")).start();
        Runtime.getRuntime().addShutdownHook(new Thread(TestBackend::stop));
        for (int i = 0; i < 100 && !listening(); i++) Thread.sleep(100);
        if (!listening()) throw new IllegalStateException("backend stand-in did not start: see target/backend.log");
    }

    public static synchronized void stop() {
        if (server != null) server.destroy();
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

    static boolean listening() {
        try (Socket s = new Socket("127.0.0.1", PORT)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
