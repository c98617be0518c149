package contentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Stand-in for the internet hosts that the screens' playlists name (PROJECT.md decision 7): a small
 * HTTP server on 127.0.0.1 that serves files from folders, first folder first. It serves the remote
 * playlist file, the live stream's Shoutcast-style status page (7.html) and the stream, from
 * stubs/content, and the clips' bytes, from src/main/assets/audio. Not part of the app.
 * Run: java -cp target/classes contentserver.ContentServer [port [folder...]]
 */
public class ContentServer {

    /** The port that the screens' arrays name. */
    public static final int PORT = 18501;

    private final HttpServer server;

    public ContentServer(int port, File... folders) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> serve(exchange, folders));
        server.start();
    }

    /** The default folders, relative to the project's root. */
    public static File[] defaultFolders() {
        return new File[] { new File("stubs/content"), new File("src/main/assets/audio") };
    }

    /**
     * Starts a server on the data's port; when another run already serves that port (the same
     * files), that one is used and null is returned.
     */
    public static ContentServer startOnDataPort() throws IOException {
        try {
            return new ContentServer(PORT, defaultFolders());
        } catch (BindException e) {
            return null;
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static void serve(HttpExchange exchange, File[] folders) throws IOException {
        try {
            String name = new File(exchange.getRequestURI().getPath()).getName();
            File found = null;
            for (File folder : folders) {
                File file = new File(folder, name);
                if (found == null && name.length() > 0 && file.isFile()) {
                    found = file;
                }
            }
            if (found == null) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            byte[] body = Files.readAllBytes(found.toPath());
            exchange.getResponseHeaders().set("Content-Type", contentType(name));
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        } finally {
            exchange.close();
        }
    }

    private static String contentType(String name) {
        if (name.endsWith(".m3u")) {
            return "audio/x-mpegurl";
        } else if (name.endsWith(".pls")) {
            return "audio/x-scpls";
        } else if (name.endsWith(".html")) {
            return "text/html";
        }
        return "audio/wav";
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
        File[] folders = defaultFolders();
        if (args.length > 1) {
            folders = new File[args.length - 1];
            for (int i = 1; i < args.length; i++) {
                folders[i - 1] = new File(args[i]);
            }
        }
        ContentServer server = new ContentServer(port, folders);
        System.out.println("Serving on http://127.0.0.1:" + server.getPort() + "/");
    }
}
