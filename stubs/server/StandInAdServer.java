// Stands in for the ad server the SDK talks to: config, auction, arbiter, telemetry, logs and
// Nefta, on 127.0.0.1. Plain JDK (com.sun.net.httpserver); the example and the tests start it
// in-process with StandInAdServer.start(0) and point CXDebugConfig.configEndpointUrl at
// <baseUrl>/config. The VAST media file and beacons are served over HTTPS on a second port with
// the self-signed certificate for 127.0.0.1 in stubs/server/standin.p12 (password "standin"),
// which the test JVM trusts (javax.net.ssl.trustStore in pom.xml).
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Answers from the request and the ad units of a data file (stubs/server/ad-units.txt):
 * <ul>
 * <li>{@code POST /config}: the config for the app key of the {@code Authorization: Bearer} header,
 * with every ad unit of the data file and every endpoint URL pointing back at this server. An app
 * key starting with {@code disabled} gets 204 with {@code X-CloudX-Status: SDK_DISABLED}; one
 * starting with {@code malformed} gets a body that is not a config.</li>
 * <li>{@code POST /auction}: for a known ad unit, its bids in rank order with markup that fits the
 * format (MRAID HTML for BANNER/MREC, VAST XML for INTERSTITIAL/REWARDED whose media file
 * {@code GET /media/video.mp4} and beacons {@code /vast/...} are HTTPS URLs, a bid token and
 * placement id for network adapters); 204 for an
 * unknown one.</li>
 * <li>{@code POST /arbiter}: the bid with the highest revenue per impression wins; 204 without
 * bids.</li>
 * <li>{@code POST /nefta}: a fresh {@code nuid}. Every other request (telemetry, metrics, logs,
 * crash, VAST beacons, clicks) is accepted.</li>
 * </ul>
 * Every request is kept, gzip bodies unpacked, for inspection ({@link #received(String)}).
 * {@link #setStatus(String, int)} makes a path answer with a fixed HTTP status instead.
 */
public final class StandInAdServer {

    /** One request the server got; the body is decoded (gunzipped) text. */
    public static final class Received {
        public final String method;
        public final String path;
        public final Map<String, String> headers;
        public final String body;

        Received(String method, String path, Map<String, String> headers, String body) {
            this.method = method;
            this.path = path;
            this.headers = headers;
            this.body = body;
        }

        @Override
        public String toString() {
            return method + " " + path + " " + body;
        }
    }

    private static final class AdUnit {
        final String id;
        final String type;
        final List<String[]> bids = new ArrayList<>(); // {network, cpm}

        AdUnit(String id, String type) {
            this.id = id;
            this.type = type;
        }
    }

    public static final Path DEFAULT_DATA_FILE = Paths.get("stubs", "server", "ad-units.txt");
    private static final Path KEY_STORE = Paths.get("stubs", "server", "standin.p12");
    private static final char[] KEY_STORE_PASSWORD = "standin".toCharArray();

    private static volatile StandInAdServer current;

    /** Starts a server on 127.0.0.1 ({@code port} 0 = any free port) and returns its base URL. */
    public static String start(int port) {
        return start(port, DEFAULT_DATA_FILE);
    }

    public static synchronized String start(int port, Path dataFile) {
        current = new StandInAdServer(port, dataFile);
        return current.baseUrl;
    }

    /** The server started last. */
    public static StandInAdServer current() {
        return current;
    }

    private final HttpServer http;
    private final HttpsServer https;
    private final String baseUrl;
    private final String httpsBaseUrl;
    private final Map<String, AdUnit> adUnits;
    private final List<Received> received = new CopyOnWriteArrayList<>();
    private final Map<String, Integer> statusOverrides = new ConcurrentHashMap<>();

    private StandInAdServer(int port, Path dataFile) {
        try {
            adUnits = readAdUnits(dataFile);
            http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        } catch (IOException | GeneralSecurityException e) {
            throw new IllegalStateException("Cannot start the stand-in ad server", e);
        }
        for (HttpServer server : new HttpServer[]{http, https}) {
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "StandInAdServer");
                t.setDaemon(true);
                return t;
            }));
            server.createContext("/", this::handle);
            server.start();
        }
        baseUrl = "http://127.0.0.1:" + http.getAddress().getPort();
        httpsBaseUrl = "https://127.0.0.1:" + https.getAddress().getPort();
    }

    /**
     * TLS of the first provider with the key of KEY_STORE: under Robolectric that is Conscrypt, as for
     * the SDK's client (the JDK's own TLS cannot start once Conscrypt comes first).
     */
    private static SSLContext sslContext() throws IOException, GeneralSecurityException {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(KEY_STORE)) {
            keyStore.load(in, KEY_STORE_PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, KEY_STORE_PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    public String baseUrl() {
        return baseUrl;
    }

    /** All requests so far, oldest first. */
    public List<Received> received() {
        return new ArrayList<>(received);
    }

    /** The requests to {@code path} (e.g. "/auction", "/telemetry/impression", "/logs"). */
    public List<Received> received(String path) {
        List<Received> result = new ArrayList<>();
        for (Received r : received) {
            if (r.path.equals(path)) result.add(r);
        }
        return result;
    }

    public void clearReceived() {
        received.clear();
    }

    /** Makes {@code path} answer with {@code status} and an empty body; 0 restores the normal answer. */
    public void setStatus(String path, int status) {
        if (status == 0) statusOverrides.remove(path);
        else statusOverrides.put(path, status);
    }

    public void stop() {
        http.stop(0);
        https.stop(0);
    }

    private static Map<String, AdUnit> readAdUnits(Path dataFile) throws IOException {
        Map<String, AdUnit> units = new LinkedHashMap<>();
        for (String line : Files.readAllLines(dataFile, StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] cols = line.split("\\s+");
            AdUnit unit = new AdUnit(cols[0], cols[1].toUpperCase());
            for (String bid : cols[2].split(",")) {
                unit.bids.add(bid.split(":"));
            }
            units.put(unit.id, unit);
        }
        return units;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            String body = readBody(exchange);
            Map<String, String> headers = new LinkedHashMap<>();
            exchange.getRequestHeaders().forEach((k, v) -> headers.put(k.toLowerCase(), String.join(",", v)));
            received.add(new Received(method, path, Collections.unmodifiableMap(headers), body));

            Integer status = statusOverrides.get(path);
            if (status != null) {
                send(exchange, status, null, null);
            } else if (method.equals("HEAD")) {
                send(exchange, 200, null, null);
            } else if (path.equals("/media/video.mp4")) {
                send(exchange, 200, "video/mp4", VIDEO);
            } else if (path.equals("/config")) {
                config(exchange, bearer(headers.get("authorization")));
            } else if (path.equals("/auction")) {
                auction(exchange, body);
            } else if (path.equals("/arbiter")) {
                arbiter(exchange, body);
            } else if (path.equals("/nefta")) {
                json(exchange, map("nuid", "nuid-" + UUID.randomUUID()));
            } else if (method.equals("POST")) {
                sendText(exchange, 200, "application/json", "{}");
            } else {
                sendText(exchange, 200, "text/html", "<html><body>Stand-in ad server</body></html>");
            }
        } catch (RuntimeException e) {
            sendText(exchange, 400, "text/plain", String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    private static String readBody(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }

    private static String bearer(String authorization) {
        if (authorization == null) return "";
        return authorization.startsWith("Bearer ") ? authorization.substring(7) : authorization;
    }

    // ---------------------------------------------------------------- config

    private void config(HttpExchange exchange, String appKey) throws IOException {
        if (appKey.startsWith("disabled")) {
            exchange.getResponseHeaders().set("X-CloudX-Status", "SDK_DISABLED");
            send(exchange, 204, null, null);
            return;
        }
        if (appKey.startsWith("malformed")) {
            sendText(exchange, 200, "application/json", "{\"accountID\": \"" + appKey + "\", \"adUnits\": ");
            return;
        }
        Map<String, Object> config = new LinkedHashMap<>();
        config.put("accountID", "account-" + appKey);
        config.put("accountName", "Stand-in account " + appKey);
        config.put("country", "US");
        config.put("configPayload", "config-" + appKey);
        config.put("auctionEndpointURL", map("default", baseUrl + "/auction"));
        config.put("arbiterEndpointURL", baseUrl + "/arbiter");
        config.put("arbiterTimeoutMs", 3000);
        config.put("neftaInitURL", baseUrl + "/nefta");
        for (String event : new String[]{"Init", "BidReq", "LoadSuccess", "Loss", "Impression", "Click",
                "Reward", "AdRevenue", "Error"}) {
            config.put("sdk" + event + "EndpointURL", baseUrl + "/telemetry/" + Character.toLowerCase(event.charAt(0)) + event.substring(1));
        }
        config.put("sdkMetricsEndpointURL", baseUrl + "/metrics");
        config.put("sdkCrashEndpointURL", baseUrl + "/crash");
        config.put("sdkLogEndpointURL", baseUrl + "/logs");
        config.put("bidders", List.of(
                map("networkName", "meta", "softInitTimeoutMs", 1000),
                map("networkName", "mintegral", "softInitTimeoutMs", 1000,
                        "initData", map("app_id", "standin-app", "app_key", "standin-key"))));
        List<Object> units = new ArrayList<>();
        for (AdUnit unit : adUnits.values()) {
            Map<String, Object> u = map("id", unit.id, "name", unit.id, "type", unit.type,
                    "bidResponseTimeoutMs", 5000, "adLoadTimeoutMs", 5000, "bidRequestMaxRetries", 0,
                    "arbiterEnabled", true);
            if (unit.type.equals("BANNER") || unit.type.equals("MREC")) u.put("bannerRefreshRateMs", 30000);
            if (unit.type.equals("REWARDED")) {
                u.put("rewardAmount", 10);
                u.put("rewardCurrency", "coins");
            }
            units.add(u);
        }
        config.put("adUnits", units);
        config.put("deviceConfig", map("test", 1, "debug", false, "cachedInitEnabled", true));
        config.put("remoteLogConfig", map("enabled", true, "minLevel", "info"));
        config.put("telemetryMetricsConfig", map("sendIntervalSeconds", 2));
        config.put("telemetryLogsConfig", map("flushIntervalSeconds", 2));
        config.put("serverTimeMs", System.currentTimeMillis());
        json(exchange, config);
    }

    // ---------------------------------------------------------------- auction

    @SuppressWarnings("unchecked")
    private void auction(HttpExchange exchange, String body) throws IOException {
        Map<String, Object> request = (Map<String, Object>) Json.parse(body);
        Map<String, Object> load = (Map<String, Object>) request.get("load");
        String auctionId = String.valueOf(request.get("id"));
        AdUnit unit = adUnits.get(String.valueOf(load.get("adUnitId")));
        if (unit == null) {
            send(exchange, 204, null, null);
            return;
        }
        boolean arbiter = Boolean.TRUE.equals(load.get("arbiterEnabled"));
        List<Object> bids = new ArrayList<>();
        int rank = 1;
        for (String[] b : unit.bids) {
            String network = b[0];
            String bidId = UUID.randomUUID().toString();
            boolean rendered = network.equals("cloudx");
            boolean broken = network.equals("broken");
            boolean video = unit.type.equals("INTERSTITIAL") || unit.type.equals("REWARDED");
            Map<String, Object> ext = map("network", broken ? "mintegral" : network, "rank", rank++,
                    "networkPlacement", unit.id, "bidPayload", "bid-" + bidId);
            if (arbiter) ext.put("arbiterBidPayload", "arbiter-bid-" + bidId);
            String adm;
            int mtype;
            if (rendered) {
                adm = video ? vast(bidId) : mraid(unit);
                mtype = video ? 2 : 1;
            } else {
                adm = broken ? "" : "standin-bid-token-" + bidId;
                mtype = unit.type.equals("NATIVE") ? 4 : video ? 2 : 1;
                ext.put("adapterExtras", map("placement_id", unit.id, "ad_unit_id", unit.id));
            }
            bids.add(map("id", bidId, "impid", "1", "price", Double.parseDouble(b[1]), "adm", adm,
                    "mtype", mtype, "crid", "creative-" + unit.id, "adomain", List.of("advertiser.test"), "ext", ext));
        }
        Map<String, Object> responseExt = map("auctionPayload", "auction-" + auctionId);
        if (arbiter) responseExt.put("arbiterAuctionPayload", "arbiter-auction-" + auctionId);
        json(exchange, map("id", auctionId, "seatbid", List.of(map("seat", "standin", "bid", bids)),
                "ext", responseExt));
    }

    private String mraid(AdUnit unit) {
        int w = unit.type.equals("MREC") ? 300 : 320;
        int h = unit.type.equals("MREC") ? 250 : 50;
        String click = baseUrl + "/click?unit=" + unit.id;
        return "<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">"
                + "<script src=\"mraid.js\"></script></head><body style=\"margin:0\">"
                + "<a href=\"" + click + "\" onclick=\"if(window.mraid){mraid.open(this.href);return false;}\""
                + " style=\"display:flex;width:" + w + "px;height:" + h + "px;align-items:center;justify-content:center;"
                + "background:#1d6fb8;color:#fff;font:bold 14px sans-serif;text-decoration:none\">"
                + "Stand-in ad " + w + "x" + h + "</a></body></html>";
    }

    private String vast(String bidId) {
        String base = httpsBaseUrl;
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<VAST version=\"4.0\"><Ad id=\"" + bidId + "\"><InLine>"
                + "<AdSystem>StandInAdServer</AdSystem><AdTitle>Stand-in video</AdTitle>"
                + "<Impression><![CDATA[" + base + "/vast/impression]]></Impression>"
                + "<Error><![CDATA[" + base + "/vast/error?code=[ERRORCODE]]]></Error>"
                + "<Creatives><Creative id=\"creative-" + bidId + "\"><Linear skipoffset=\"00:00:05\">"
                + "<Duration>00:00:15</Duration><TrackingEvents>"
                + "<Tracking event=\"start\"><![CDATA[" + base + "/vast/start]]></Tracking>"
                + "<Tracking event=\"complete\"><![CDATA[" + base + "/vast/complete]]></Tracking>"
                + "</TrackingEvents><VideoClicks><ClickThrough><![CDATA[" + base + "/click]]></ClickThrough></VideoClicks>"
                + "<MediaFiles><MediaFile delivery=\"progressive\" type=\"video/mp4\" width=\"640\" height=\"360\" bitrate=\"500\">"
                + "<![CDATA[" + base + "/media/video.mp4]]></MediaFile></MediaFiles>"
                + "</Linear></Creative></Creatives></InLine></Ad></VAST>";
    }

    /** An MP4 file with an ftyp box and an empty media data box: enough for a download, nothing to play. */
    private static final byte[] VIDEO = {
            0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0, 'i', 's', 'o', 'm', 'm', 'p', '4', '1',
            0, 0, 0, 8, 'm', 'd', 'a', 't'};

    // ---------------------------------------------------------------- arbiter

    @SuppressWarnings("unchecked")
    private void arbiter(HttpExchange exchange, String body) throws IOException {
        Map<String, Object> request = (Map<String, Object>) Json.parse(body);
        Map<String, Object> winner = null;
        double best = Double.NEGATIVE_INFINITY;
        for (Object o : (List<Object>) request.getOrDefault("bids", List.of())) {
            Map<String, Object> bid = (Map<String, Object>) o;
            String platform = String.valueOf(bid.get("platform"));
            double revenue;
            if (platform.equals("CLOUDX") || platform.equals("LEVELPLAY")) revenue = number(bid.get("revenue"));
            else if (platform.equals("PUBMATIC")) revenue = number(bid.get("price")) / 1000.0;
            else continue;
            if (revenue > best) {
                best = revenue;
                winner = bid;
            }
        }
        if (winner == null) {
            send(exchange, 204, null, null);
            return;
        }
        json(exchange, map("platform", winner.get("platform"), "bidId", winner.get("bidId"),
                "extras", map("rule", "highest_revenue_per_impression")));
    }

    private static double number(Object value) {
        return value instanceof Number ? ((Number) value).doubleValue() : Double.NEGATIVE_INFINITY;
    }

    // ---------------------------------------------------------------- responses

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return m;
    }

    private static void json(HttpExchange exchange, Object value) throws IOException {
        sendText(exchange, 200, "application/json", Json.write(value));
    }

    private static void sendText(HttpExchange exchange, int status, String type, String text) throws IOException {
        send(exchange, status, type + "; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        if (type != null) exchange.getResponseHeaders().set("Content-Type", type);
        boolean empty = body == null || status == 204 || exchange.getRequestMethod().equals("HEAD");
        exchange.sendResponseHeaders(status, empty ? -1 : body.length);
        if (!empty) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    /** Minimal JSON reader (to Map, List, String, Double/Long, Boolean, null) and writer. */
    static final class Json {
        private final String s;
        private int i;

        private Json(String s) {
            this.s = s;
        }

        static Object parse(String text) {
            Json p = new Json(text);
            Object value = p.value();
            p.skip();
            if (p.i != p.s.length()) throw p.error();
            return value;
        }

        private IllegalArgumentException error() {
            return new IllegalArgumentException("Bad JSON at " + i);
        }

        private void skip() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }

        private Object value() {
            skip();
            if (i >= s.length()) throw error();
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                i++;
                skip();
                if (s.charAt(i) == '}') {
                    i++;
                    return m;
                }
                while (true) {
                    skip();
                    String key = string();
                    skip();
                    if (s.charAt(i++) != ':') throw error();
                    m.put(key, value());
                    skip();
                    char d = s.charAt(i++);
                    if (d == '}') return m;
                    if (d != ',') throw error();
                }
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                i++;
                skip();
                if (s.charAt(i) == ']') {
                    i++;
                    return l;
                }
                while (true) {
                    l.add(value());
                    skip();
                    char d = s.charAt(i++);
                    if (d == ']') return l;
                    if (d != ',') throw error();
                }
            }
            if (c == '"') return string();
            if (s.startsWith("true", i)) {
                i += 4;
                return Boolean.TRUE;
            }
            if (s.startsWith("false", i)) {
                i += 5;
                return Boolean.FALSE;
            }
            if (s.startsWith("null", i)) {
                i += 4;
                return null;
            }
            // Unlike the JSON grammar, a number here is any run of sign, digit, dot and exponent
            // characters, so +1 and 01 both read as 1. A run that Long.parseLong or
            // Double.parseDouble rejects, such as a lone minus, 1.2.3 or an integer beyond the
            // long range, throws NumberFormatException, which handle answers with 400.
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String n = s.substring(start, i);
            if (n.isEmpty()) throw error();
            return n.contains(".") || n.contains("e") || n.contains("E") ? (Object) Double.parseDouble(n) : (Object) Long.parseLong(n);
        }

        private String string() {
            if (s.charAt(i++) != '"') throw error();
            StringBuilder b = new StringBuilder();
            while (true) {
                char c = s.charAt(i++);
                if (c == '"') return b.toString();
                if (c != '\\') {
                    b.append(c);
                    continue;
                }
                // An escape JSON does not define, such as \x, keeps its character here, where a
                // JSON reader would reject it. A raw control character inside a string is likewise
                // kept rather than refused.
                char e = s.charAt(i++);
                switch (e) {
                    case 'n': b.append('\n'); break;
                    case 't': b.append('\t'); break;
                    case 'r': b.append('\r'); break;
                    case 'b': b.append('\b'); break;
                    case 'f': b.append('\f'); break;
                    case 'u': b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                    default: b.append(e);
                }
            }
        }

        static String write(Object value) {
            StringBuilder b = new StringBuilder();
            write(b, value);
            return b.toString();
        }

        private static void write(StringBuilder b, Object v) {
            if (v == null) {
                b.append("null");
            } else if (v instanceof String) {
                b.append('"');
                for (char c : ((String) v).toCharArray()) {
                    if (c == '"' || c == '\\') b.append('\\').append(c);
                    else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                    else b.append(c);
                }
                b.append('"');
            } else if (v instanceof Map) {
                b.append('{');
                boolean first = true;
                for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                    if (!first) b.append(',');
                    first = false;
                    write(b, String.valueOf(e.getKey()));
                    b.append(':');
                    write(b, e.getValue());
                }
                b.append('}');
            } else if (v instanceof List) {
                b.append('[');
                boolean first = true;
                for (Object o : (List<?>) v) {
                    if (!first) b.append(',');
                    first = false;
                    write(b, o);
                }
                b.append(']');
            } else {
                b.append(v); // Number or Boolean
            }
        }
    }
}
