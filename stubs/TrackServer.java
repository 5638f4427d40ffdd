/*
 * Stand-in for the track host: a small HTTP file server on the loopback address that serves the
 * files of one folder (stubs/tracks/ by default) to the player, with a type guessed from each
 * name and 404 for anything else. Start it with: java stubs/TrackServer.java [port] [folder]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.file.Files;

public final class TrackServer {
    /** The port that the bundled playlist's URLs name. */
    public static final int PORT = 8765;

    private final HttpServer server;

    private TrackServer(HttpServer server) {
        this.server = server;
    }

    public static TrackServer start(int port, final File folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> serve(exchange, folder));
        server.start();
        return new TrackServer(server);
    }

    private static void serve(HttpExchange exchange, File folder) throws IOException {
        String name = exchange.getRequestURI().getPath().substring(1);
        File file = new File(folder, name);
        if (name.isEmpty() || name.contains("/") || !file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            String type = URLConnection.guessContentTypeFromName(name);
            exchange.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
            exchange.sendResponseHeaders(200, file.length());
            try (OutputStream out = exchange.getResponseBody()) {
                Files.copy(file.toPath(), out);
            }
        }
        exchange.close();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
        File folder = new File(args.length > 1 ? args[1] : "stubs/tracks");
        start(port, folder);
        System.out.println("Serving " + folder + " on http://localhost:" + port + "/");
    }
}
