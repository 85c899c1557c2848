// Stand-in of the version web service (Modrinth-like) for the update check; not the real one.
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

/**
 * Serves one JSON array of the given versions, built once in start, from a local HTTP server until
 * stop is called.
 */
public class VersionService {

    private final HttpServer server;

    private VersionService(HttpServer server) {
        this.server = server;
    }

    /** Serves GET /v2/project/projectId/version on 127.0.0.1:port (0 = any free port); versions newest first. */
    public static VersionService start(int port, String projectId, List<String> versions) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        String path = "/v2/project/" + projectId + "/version";
        StringBuilder json = new StringBuilder("[");
        for (String version : versions) {
            if (json.length() > 1) {
                json.append(',');
            }
            json.append("{\"id\":\"v").append(version.replace('.', '_'))
                    .append("\",\"version_number\":\"").append(version).append("\"}");
        }
        byte[] body = json.append(']').toString().getBytes(StandardCharsets.UTF_8);
        server.createContext("/", exchange -> {
            // The query string is ignored here, so loader or game-version filters still return
            // every version, unlike the real service, which filters them.
            if (!"GET".equals(exchange.getRequestMethod()) || !path.equals(exchange.getRequestURI().getPath())) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return new VersionService(server);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 3) {
            System.err.println("Usage: VersionService PORT PROJECT_ID VERSION... (newest first)");
            System.exit(2);
        }
        List<String> versions = Arrays.asList(args).subList(2, args.length);
        VersionService service = start(Integer.parseInt(args[0]), args[1], versions);
        System.out.println("Version service stand-in on http://127.0.0.1:" + service.port() + " for " + args[1]);
    }
}
