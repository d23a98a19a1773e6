package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.qihoo.freewifi.plugin.utils.DesBase64Tool;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;


/**
 * Stand-in for the free-Wi-Fi plugin's servers, outside code not available here: HTTP on
 * 127.0.0.1:80 for api.hotspot.example (intf.php) and the connectivity probes s1..s10.qhimg.com,
 * HTTPS for kmc.hotspot.example through the shared listener Port443 (the JVM trusts its certificate
 * through -Djavax.net.ssl.trustStore=trust.p12). One dispatcher routes by Host and by the
 * intf.php "method" query parameter (or by path on other hosts) to the endpoints in ENDPOINTS;
 * payloads go through the plugin's own DesBase64Tool. Answers come from the data files in
 * standin/server/plugin (system property standin.plugin.data): networks.json, the networks the
 * server knows (the Wifi.scan fields, "info" for Wifi.info, "uplink" open/portal/down), and
 * kmc.json, the per-server sign keys. The network the device uses is the one its latest Wifi.info
 * named; a portal uplink redirects, a down uplink answers 503, and the probes answer as that
 * uplink does. dns.json holds the DNS check's verdicts by DNS server address; the router detect's
 * uploads, which share the DNS check's empty method name, are stored in router_detect.jsonl.
 * conf.hotspot.example, stat.hotspot.example and portal.hotspot.example go to the handlers in
 * PluginConf.
 */
public class PluginServer {
    public static final String API = "api.hotspot.example";
    public static final String KMC = "kmc.hotspot.example";
    public static final String INTF = "/intf.php";

    /** A request as an endpoint sees it; method is the intf.php "method" parameter, "" if none. */
    public static class Request {
        public final String host, path, method;
        public final Map<String, String> query, form;

        Request(String host, String path, Map<String, String> query, Map<String, String> form) {
            this.host = host;
            this.path = path;
            this.query = query;
            this.form = form;
            this.method = query.getOrDefault("method", "");
        }

        /** The form field decrypted with this request's method name, as DesBase64Tool made it. */
        public String decrypt(String field) throws Exception {
            return DesBase64Tool.desDecrypt(null, form.get(field), method);
        }
    }

    /** An answer: status, content type, body and, for a redirect, its Location. */
    public static class Reply {
        final int status;
        final String type, body, location;
        byte[] bytes;

        public Reply(int status, String type, String body, String location) {
            this.status = status;
            this.type = type;
            this.body = body;
            this.location = location;
        }

        /** A file's bytes as they are. */
        public static Reply file(byte[] bytes) {
            Reply reply = new Reply(200, "application/octet-stream", null, null);
            reply.bytes = bytes;
            return reply;
        }

        /** {errno, errmsg, data} as application/json. */
        public static Reply json(int errno, String errmsg, JsonElement data) {
            JsonObject o = new JsonObject();
            o.addProperty("errno", errno);
            o.addProperty("errmsg", errmsg);
            if (data != null) {
                o.add("data", data);
            }
            return new Reply(200, "application/json; charset=utf-8", o.toString(), null);
        }
    }

    public interface Endpoint {
        Reply answer(Request request) throws Exception;
    }

    /** Keyed by host + " " + method for intf.php, host + " " + path otherwise. */
    private static final Map<String, Endpoint> ENDPOINTS = new HashMap<>();

    /** Adds an endpoint: on a host, an intf.php method name (may be "") or a path. */
    public static void on(String host, String methodOrPath, Endpoint endpoint) {
        ENDPOINTS.put(host + " " + methodOrPath, endpoint);
    }

    static {
        on(API, "Wifi.scan", PluginServer::wifiScan);
        on(API, "Wifi.info", PluginServer::wifiInfo);
        on(KMC, "Kmc.getUrl", PluginServer::kmcGetUrl);
        on(API, "", PluginServer::hiddenMethod);
        for (int i = 1; i <= 10; i++) {
            on("s" + i + ".qhimg.com", "/!01fc2b8a/check.css", PluginServer::checkCss);
        }
        on(PluginConf.CONF, "Business.getConf", PluginConf::getConf);
        on(PluginConf.CONF, "Business.getMatch", PluginConf::getMatch);
        on(PluginConf.CONF, "Business.getMobile", PluginConf::getMobile);
        on(PluginConf.CONF, "Business.portal", PluginConf::portal);
        on(PluginConf.CONF, PluginConf.DL, PluginConf::download);
        on(PluginConf.STAT, "", PluginConf::trace);
        on(PluginConf.PORTAL, "/login", PluginConf::portalPage);
    }

    private static volatile JsonObject current;

    public static Path data() {
        return Paths.get(System.getProperty("standin.plugin.data", "stubs/standin/server/plugin"));
    }

    /**
     * Starts the HTTP server once per JVM (each Robolectric sandbox loads its own copy of this
     * class), and the shared HTTPS listener that hands this stand-in the kmc host.
     */
    public static void start() throws Exception {
        Port443.start();
        synchronized (System.getProperties()) {
            if (System.getProperty("standin.plugin.http") == null) {
                serve(HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0));
                System.setProperty("standin.plugin.http", "80");
            }
        }
    }

    private static void serve(HttpServer server) {
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "PluginServer");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", PluginServer::handle);
        server.start();
    }

    /** The dispatcher; a server of another stand-in may hand the plugin's hosts to it. */
    public static void handle(HttpExchange exchange) throws IOException {
        String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
        String path = exchange.getRequestURI().getPath();
        Request request = new Request(host, path, form(exchange.getRequestURI().getRawQuery()),
                form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        Endpoint endpoint = ENDPOINTS.get(host + " " + (INTF.equals(path) ? request.method : path));
        Reply reply;
        try {
            reply = endpoint == null ? new Reply(404, "text/plain", "not found", null) : endpoint.answer(request);
        } catch (Exception e) {
            reply = Reply.json(400, String.valueOf(e), null);
        }
        byte[] out = reply.bytes != null ? reply.bytes : reply.body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        if (reply.location != null) {
            exchange.getResponseHeaders().set("Location", reply.location);
        }
        exchange.sendResponseHeaders(reply.status, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    /** Wifi.scan: the known networks among those sent (same mac and ssid), list encrypted. */
    static Reply wifiScan(Request request) throws Exception {
        JsonArray sent = JsonParser.parseString(request.decrypt("params")).getAsJsonArray();
        JsonArray list = new JsonArray();
        for (JsonElement e : sent) {
            JsonObject known = known(e.getAsJsonObject());
            if (known != null) {
                JsonObject entry = known.deepCopy();
                entry.remove("info");
                entry.remove("uplink");
                list.add(entry);
            }
        }
        JsonObject data = new JsonObject();
        data.addProperty("list", DesBase64Tool.desEncrypt(null, list.toString(), request.method));
        return Reply.json(0, "", data);
    }

    /** Wifi.info: the network's info, encrypted; it becomes the network the device uses. */
    static Reply wifiInfo(Request request) throws Exception {
        JsonObject known = known(JsonParser.parseString(request.decrypt("params")).getAsJsonObject());
        current = known;
        Reply uplink = uplink();
        if (uplink != null) {
            return uplink;
        }
        if (known == null) {
            return Reply.json(1, "unknown network", null);
        }
        JsonObject data = new JsonObject();
        data.addProperty("info", DesBase64Tool.desEncrypt(null, known.get("info").toString(), request.method));
        return Reply.json(0, "", data);
    }

    /**
     * The plugin hides the method names of the DNS check and of the router detect's upload, so
     * both arrive with an empty one: the upload carries the router's mac (r_mac) and is stored as
     * a JSON line in router_detect.jsonl in the store folder; anything else is the DNS check.
     */
    static Reply hiddenMethod(Request request) throws Exception {
        JsonObject sent = JsonParser.parseString(request.decrypt("params")).getAsJsonObject();
        if (!sent.has("r_mac")) {
            return dnsCheck(sent, request);
        }
        PluginConf.store("router_detect.jsonl", sent.toString());
        return Reply.json(0, "", null);
    }

    /**
     * The DNS check: the verdict dns.json gives
     * the first of the sent DNS servers (md, then sd) that it lists with a level, else level 0;
     * {level, detail{risk, danger}} encrypted.
     */
    static Reply dnsCheck(JsonObject sent, Request request) throws Exception {
        JsonObject servers = JsonParser.parseString(read("dns.json")).getAsJsonObject();
        JsonObject verdict = JsonParser.parseString("{level: 0, detail: {risk: '', danger: ''}}").getAsJsonObject();
        for (String field : new String[] {"md", "sd"}) {
            JsonObject listed = servers.getAsJsonObject(sent.get(field).getAsString());
            if (listed != null && listed.get("level").getAsInt() != 0) {
                verdict = listed;
                break;
            }
        }
        return Reply.json(0, "", new JsonPrimitive(DesBase64Tool.desEncrypt(null, verdict.toString(), request.method)));
    }

    /** Kmc.getUrl: the keys of the servers asked for, the whole reply encrypted. */
    static Reply kmcGetUrl(Request request) throws Exception {
        JsonObject keys = JsonParser.parseString(read("kmc.json")).getAsJsonObject();
        JsonObject data = new JsonObject();
        for (JsonElement system : JsonParser.parseString(request.decrypt("params")).getAsJsonObject()
                .getAsJsonArray("system")) {
            data.add(system.getAsString(), keys.get(system.getAsString()));
        }
        String body = DesBase64Tool.desEncrypt(null, Reply.json(0, "", data).body, request.method);
        return new Reply(200, "text/plain", body, null);
    }

    /** The probe: "200" unless the uplink in use redirects or is down. */
    static Reply checkCss(Request request) throws Exception {
        Reply uplink = uplink();
        return uplink != null ? uplink : new Reply(200, "text/css", "200", null);
    }

    private static Reply uplink() {
        String uplink = current == null ? "open" : current.get("uplink").getAsString();
        if (uplink.equals("portal")) {
            return new Reply(302, "text/html", "<html>login</html>", "http://portal.hotspot.example/login");
        }
        return uplink.equals("down") ? new Reply(503, "text/plain", "no route", null) : null;
    }

    /** The known network with the sent mac (any case) and ssid, or null. */
    private static JsonObject known(JsonObject sent) throws IOException {
        for (JsonElement e : JsonParser.parseString(read("networks.json")).getAsJsonArray()) {
            JsonObject n = e.getAsJsonObject();
            if (n.get("mac").getAsString().equalsIgnoreCase(sent.get("mac").getAsString())
                    && n.get("ssid").getAsString().equals(sent.get("ssid").getAsString())) {
                return n;
            }
        }
        return null;
    }

    public static String read(String name) throws IOException {
        return new String(Files.readAllBytes(data().resolve(name)), StandardCharsets.UTF_8);
    }

    /** The fields of a URL-encoded form or query; none for null. */
    static Map<String, String> form(String encoded) {
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : encoded == null ? new String[0] : encoded.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }
}
