// A stand-in for the converter server (api.converter.example): force-update, convert, search,
// and the converted files, on 127.0.0.1. Answers are computed from each request.
package jalberex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConverterServer {
    private static final String[][] CATALOG = {
            {"Funny cat compilation", "https://video.example/watch?v=cat1"},
            {"Cat and dog friends", "https://video.example/watch?v=cat2"},
            {"Guitar lesson for beginners", "https://video.example/watch?v=guitar"},
            {"Morning jazz playlist", "https://video.example/watch?v=jazz"},
    };
    private final HttpServer server;
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private final List<String[]> files = Collections.synchronizedList(new ArrayList<String[]>());
    private volatile int latestVersion = 1;
    private volatile String updateUrl = "";

    private ConverterServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the server on 127.0.0.1; port 0 picks a free one. */
    public static ConverterServer start(int port) throws IOException {
        return new ConverterServer(port);
    }

    public static void main(String[] args) throws IOException {
        System.out.println(start(args.length > 0 ? Integer.parseInt(args[0]) : 0).url());
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Versions below this one are told to update, to the given address. */
    public void setLatestVersion(int version, String url) {
        latestVersion = version;
        updateUrl = url;
    }

    /** How many requests reached the path. */
    public int count(String path) {
        return Collections.frequency(requests, path);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String path = uri.getPath();
        requests.add(path);
        String query = "GET".equals(exchange.getRequestMethod()) ? uri.getRawQuery()
                : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> params = parse(query);
        if (path.startsWith("/api/force-update/")) {
            int version = Integer.parseInt(path.substring(path.lastIndexOf('/') + 1));
            boolean update = version < latestVersion;
            send(exchange, 200, "{\"update\":" + update + ",\"url\":" + json(update ? updateUrl : "") + "}");
        } else if (path.equals("/api/convert")) {
            convert(exchange, params.get("link"), params.get("format"));
        } else if (path.equals("/api/search")) {
            String word = params.containsKey("q") ? params.get("q").toLowerCase() : "";
            StringBuilder out = new StringBuilder("[");
            for (String[] entry : CATALOG) {
                if (!word.isEmpty() && entry[0].toLowerCase().contains(word)) {
                    out.append(out.length() > 1 ? "," : "").append("{\"title\":").append(json(entry[0]))
                            .append(",\"link\":").append(json(entry[1])).append("}");
                }
            }
            send(exchange, 200, out.append("]").toString());
        } else if (path.startsWith("/files/")) {
            String name = path.substring(7);
            int index = Integer.parseInt(name.substring(0, name.indexOf('.')));
            String[] file = index < files.size() ? files.get(index) : null;
            if (file == null) {
                send(exchange, 404, "no such file");
            } else {
                send(exchange, 200, "Converted " + file[0] + " to " + file[1] + "\n");
            }
        } else {
            send(exchange, 404, "not found");
        }
    }

    private void convert(HttpExchange exchange, String link, String format) throws IOException {
        if (link == null || format == null || format.isEmpty() || !link.matches("https?://[^/\\s]+.*")) {
            send(exchange, 400, "{\"error\":\"cannot convert this link\"}");
            return;
        }
        URI video = URI.create(link.trim());
        Map<String, String> videoParams = parse(video.getRawQuery());
        String id = videoParams.containsKey("v") ? videoParams.get("v") : video.getPath().replaceAll(".*/", "");
        String title = "Video " + (id.isEmpty() ? video.getHost() : id);
        int index;
        synchronized (files) {
            index = files.size();
            files.add(new String[]{link, format});
        }
        String download = url() + "/files/" + index + "." + format.split(" ")[0].toLowerCase();
        send(exchange, 200, "{\"title\":" + json(title) + ",\"url\":" + json(download) + "}");
    }

    private static Map<String, String> parse(String query) {
        Map<String, String> params = new HashMap<>();
        if (query != null && !query.isEmpty()) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                params.put(URLDecoder.decode(key, StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static String json(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
