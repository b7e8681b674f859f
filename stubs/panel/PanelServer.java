/*
 * Stand-in for the panel server, which can't be had here. It serves the posts' videos and
 * ringtones: a GET of /panel/public_html/videos/ocean.mp4 answers with the file
 * stubs/panel/public_html/videos/ocean.mp4, and a file it lacks answers 404.
 * Start it from the project's folder: java stubs/panel/PanelServer.java [port, 8765 by default]
 */
package panel;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.Executors;

public class PanelServer {

    public static HttpServer start(final File root, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            File file = new File(root, exchange.getRequestURI().getPath());
            if (!file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, file.length());
                try (OutputStream body = exchange.getResponseBody()) {
                    Files.copy(file.toPath(), body);
                }
            }
            exchange.close();
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(new File("stubs"), args.length > 0 ? Integer.parseInt(args[0]) : 8765);
    }
}
