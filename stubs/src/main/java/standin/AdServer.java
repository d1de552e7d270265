/*
 * Stand-in for the SDK's servers, which can't be had here: the mediation settings server and the
 * house ads' content server, in one small HTTP server on this machine (127.0.0.1).
 *
 * GET /Scr/cas.php?platform=&bundle=&hash=&lang= answers the settings JSON kept for that bundle,
 * the file settings/<bundle>.json under the root folder; any other path answers the file at that
 * path under the root folder. A missing file answers 404.
 *
 * Alone: java -cp target/classes standin.AdServer [port] [root folder, default stubs/server]
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public final class AdServer {

    private final HttpServer server;

    /** Starts serving [root] on 127.0.0.1:[port]; port 0 takes a free one. */
    public AdServer(int port, File root) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> answer(exchange, root));
        server.start();
    }

    /** The URL that this server answers at, such as http://127.0.0.1:8080. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static void answer(HttpExchange exchange, File root) throws IOException {
        String path = exchange.getRequestURI().getPath();
        File file;
        if (path.equals("/Scr/cas.php")) {
            String bundle = query(exchange.getRequestURI().getRawQuery(), "bundle");
            file = new File(root, "settings/" + bundle + ".json");
        } else {
            file = new File(root, path);
        }
        boolean found = file.isFile();
        byte[] body = found ? Files.readAllBytes(file.toPath()) : new byte[0];
        exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String query(String raw, String key) {
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int at = pair.indexOf('=');
                if (at > 0 && pair.substring(0, at).equals(key)) {
                    return URLDecoder.decode(pair.substring(at + 1), StandardCharsets.UTF_8);
                }
            }
        }
        return "";
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File root = new File(args.length > 1 ? args[1] : "stubs/server");
        System.out.println("Serving " + root + " at " + new AdServer(port, root).url());
    }
}
