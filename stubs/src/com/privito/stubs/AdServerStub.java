/*
 * Stand-in for the ad network's server (handshake, mediation, adapter status, get-ad), which can't
 * be had here. It answers on 127.0.0.1 from what each request says and from its public settings,
 * and serves what its ads link to. Start it, then point the SDK at it with
 * EndpointMap.setHandshakeUrl(server.url()).
 */
package com.privito.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AdServerStub {
    /** Handshake lifetime given out, in seconds. */
    public volatile long handshakeTtl = 3600;
    /** Do-not-disturb span given with each handshake, in seconds (0: none). */
    public volatile long doNotDisturb;
    public volatile int refreshInterval = 30;
    /** Seconds a delayed interstitial waits after its load. */
    public volatile int showDelay = 2;
    /** Video ads give their video only inside their VAST. */
    public volatile boolean vastOnly;
    /** Status of the mediation answers: OK, EMPTY or ERROR. */
    public volatile String mediationStatus = "OK";
    /** Stream positioning given with each handshake. */
    public volatile List<Integer> positions = Arrays.asList(2, 9);
    public volatile int repeat;
    /** Star rating (of 5) of native ads. */
    public volatile double rating = 4.5;
    /** Every request's path, in order. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /** Adapter statuses reported, as "network:status". */
    public final List<String> adapterStatuses = new CopyOnWriteArrayList<>();

    private final HttpServer server;
    private final Map<String, String> placeTypes = new ConcurrentHashMap<>();
    private final AtomicInteger counter = new AtomicInteger();

    private AdServerStub(HttpServer server) {
        this.server = server;
    }

    /** Starts on a free loopback port (or the given one). */
    public static AdServerStub start(int port) throws IOException {
        AdServerStub stub = new AdServerStub(HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0));
        stub.server.createContext("/", stub::handle);
        stub.server.start();
        return stub;
    }

    public static AdServerStub start() throws IOException {
        return start(0);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        requests.add(path);
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                serveFile(exchange, path);
                return;
            }
            JSONObject request = new JSONObject(read(exchange.getRequestBody()));
            JSONObject place = request.getJSONObject("adPlace");
            String placeId = place.getString("id");
            JSONObject answer = new JSONObject().put("status", "OK");
            switch (path) {
                case "/handshake":
                    placeTypes.put(placeId, place.optString("type", "STANDARD"));
                    handshake(answer, placeId);
                    break;
                case "/mediation":
                    mediation(answer, placeId);
                    break;
                case "/get-ad":
                    answer.put("ad", ad(placeId, place.optJSONObject("size"), request.optString("requestData")));
                    break;
                case "/adapter-status":
                    adapterStatuses.add(request.optString("adNetworkId") + ":" + request.optString("adapterStatus"));
                    break;
                default:
                    send(exchange, 404, "text/plain", "no such call".getBytes(StandardCharsets.UTF_8));
                    return;
            }
            send(exchange, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            send(exchange, 400, "text/plain", e.getMessage().getBytes(StandardCharsets.UTF_8));
        }
    }

    private void handshake(JSONObject answer, String placeId) throws JSONException {
        answer.put("handshake", new JSONObject()
                        .put("key", placeId + "-" + counter.incrementAndGet())
                        .put("ttl", handshakeTtl))
                .put("endpoint", url() + "/")
                .put("doNotDisturb", doNotDisturb)
                .put("positioning", new JSONObject().put("positions", new JSONArray(positions)).put("repeat", repeat));
    }

    private void mediation(JSONObject answer, String placeId) throws JSONException {
        answer.put("status", mediationStatus);
        String type = placeTypes.getOrDefault(placeId, "STANDARD");
        answer.put("mediationToken", placeId + "-token-" + counter.incrementAndGet())
                .put("refreshInterval", refreshInterval)
                .put("showDelay", type.equals("FULLSCREEN") ? showDelay : 0)
                .put("nativeLayout", type.equals("NATIVE"))
                .put("commands", new JSONArray().put(new JSONObject()
                        .put("type", "GET_AD")
                        .put("adNetworkId", "privito")
                        .put("requestData", type)));
    }

    /** An ad of the place's type, made for its size. */
    private JSONObject ad(String placeId, JSONObject size, String type) throws JSONException {
        String link = url() + "/click/" + placeId;
        JSONObject ad = new JSONObject().put("adNetworkId", "privito");
        switch (type) {
            case "VIDEO":
                String video = url() + "/video/" + placeId + ".mp4";
                if (!vastOnly) {
                    ad.put("videoUrl", video);
                }
                return ad.put("vast", "<VAST version=\"3.0\"><Ad><InLine><Creatives><Creative><Linear>"
                        + "<MediaFiles><MediaFile type=\"video/mp4\">" + video + "</MediaFile></MediaFiles>"
                        + "</Linear></Creative></Creatives></InLine></Ad></VAST>");
            case "NATIVE":
                int imageWidth = size == null ? 320 : size.optInt("w", 320);
                int imageHeight = size == null ? 180 : size.optInt("h", 180);
                return ad.put("title", "Ad for " + placeId).put("text", "Made for " + placeId).put("callToAction", "Open")
                        .put("iconUrl", url() + "/image/64x64.png").put("imageUrl", url() + "/image/" + imageWidth + "x" + imageHeight + ".png")
                        .put("rating", rating).put("ratingScale", 5).put("clickUrl", link)
                        .put("adChoiceIconUrl", url() + "/image/16x16.png").put("adChoiceUrl", url() + "/about-ads/" + placeId);
            default:
                int width = size == null ? 320 : size.optInt("w", 320);
                int height = size == null ? 50 : size.optInt("h", 50);
                return ad.put("html", "<div id=\"ad\" style=\"width:" + width + "px;height:" + height + "px\">"
                        + "<a href=\"" + link + "\">Ad " + width + "x" + height + " for " + placeId + "</a></div>"
                        + "<script>mraid.addEventListener('ready', function () {"
                        + " document.getElementById('ad').title = mraid.getPlacementType(); });</script>");
        }
    }

    private void serveFile(HttpExchange exchange, String path) throws IOException {
        if (path.startsWith("/click/")) {
            send(exchange, 200, "text/html", ("<h1>Advertiser of " + path.substring(7) + "</h1>").getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("/about-ads/")) {
            send(exchange, 200, "text/html", ("<h1>Why this ad: " + path.substring(10) + "</h1>").getBytes(StandardCharsets.UTF_8));
        } else if (path.matches("/image/\\d+x\\d+\\.png")) {
            String[] size = path.substring(7, path.length() - 4).split("x");
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            // The served image is blank, because a new TYPE_INT_RGB BufferedImage is all black, at
            // the size the path names.
            ImageIO.write(new BufferedImage(Integer.parseInt(size[0]), Integer.parseInt(size[1]), BufferedImage.TYPE_INT_RGB), "png", png);
            send(exchange, 200, "image/png", png.toByteArray());
        } else if (path.startsWith("/video/")) {
            // The video link answers with the request path's own bytes under a video/mp4 type, not
            // with video data.
            send(exchange, 200, "video/mp4", path.getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        in.transferTo(bytes);
        return bytes.toString(StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
