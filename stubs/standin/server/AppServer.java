package standin.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Stand-in for the app's servers (wf.vendor.example, wifi.vendor.example, wf.service.example),
 * outside code not available here: HTTPS on 127.0.0.1:443 (Port443) with the certificate whose
 * public part ships as asset "crt" (Port443's key store server.p12). Every request is a form POST checked against the sign that
 * HttpUtils adds. Answers come from the data files in stubs/standin/server/app (cp list, known
 * free networks per provider); SMS codes and uploaded reports are appended as JSON lines to
 * sms_codes.jsonl and reports.jsonl in the store folder (system property standin.store, default
 * target/standin), where a run reads back what arrived.
 */
public class AppServer {
    private static final String SIGN_SUFFIX = "SIGN_SECRET_PART_1SIGN_SECRET_PART_2SIGN_SECRET_PART_3";
    private static final Gson GSON = new Gson();

    private static final Path DATA = Paths.get("stubs/standin/server/app");

    public static Path store() {
        return Paths.get(System.getProperty("standin.store", "target/standin"));
    }

    /** Starts the shared HTTPS listener (Port443), which hands this stand-in its hosts' requests. */
    public static void start() throws Exception {
        Port443.start();
    }

    static boolean serves(String host) {
        return host != null && host.replaceFirst(":\\d+$", "").matches("wf\\.vendor\\.example|wifi\\.vendor\\.example|wf\\.service\\.example");
    }

    static void handle(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host");
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> form = PluginServer.form(body);
        int status = 200;
        String reply;
        try {
            if (!"POST".equals(exchange.getRequestMethod()) || !signOk(form)) {
                status = 403;
                reply = result(403, "bad sign");
            } else {
                reply = route(host == null ? "" : host.replaceFirst(":\\d+$", ""), path, form);
                if (reply == null) {
                    status = 404;
                    reply = result(404, "not found");
                }
            }
        } catch (RuntimeException e) {
            status = 400;
            reply = result(400, String.valueOf(e));
        }
        byte[] out = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private static String route(String host, String path, Map<String, String> form) throws IOException {
        if ("wf.vendor.example".equals(host)) {
            if (path.equals("/query/cplist")) {
                return read("cplist.json");
            }
            if (path.endsWith("/free_list")) {
                return freeList(path.split("/")[1], form.get("ap_flag_list"));
            }
            if (path.startsWith("/upload/")) {
                append("reports.jsonl", path, form);
                return result(200, "ok");
            }
        } else if ("wifi.vendor.example".equals(host)) {
            if (path.equals("/engine/get_net_list")) {
                return shareDreamList(form.get("ap_flag_list"));
            }
            if (path.equals("/sharedream/auth")) {
                return shareDreamAuth(form.get("ap_flag_list"));
            }
        } else if ("wf.service.example".equals(host)) {
            if (path.equals("/common/send_sms_codes")) {
                Map<String, String> sms = new LinkedHashMap<>();
                sms.put("phone", form.get("phone"));
                sms.put("codes", String.format("%06d", new Random().nextInt(1000000)));
                append("sms_codes.jsonl", path, sms);
                return result(200, "sent");
            }
            if (path.equals("/common/verify_sms_codes")) {
                return form.get("codes") != null && form.get("codes").equals(lastSmsCode(form.get("phone")))
                        ? result(200, "ok") : result(401, "wrong code");
            }
        }
        return null;
    }

    /** Known free networks of the provider that are among the sent ones (same ssid and enc_type). */
    private static String freeList(String provider, String apFlagList) throws IOException {
        JsonArray sent = JsonParser.parseString(apFlagList).getAsJsonArray();
        JsonArray aplist = new JsonArray();
        for (JsonObject known : known(provider)) {
            for (JsonElement e : sent) {
                if (same(known, e.getAsJsonObject(), "enc_type")) {
                    JsonObject ap = known.deepCopy();
                    ap.addProperty("pwd", encrypt(known.get("pwd").getAsString()));
                    aplist.add(ap);
                    break;
                }
            }
        }
        JsonObject reply = new JsonObject();
        reply.add("aplist", aplist);
        return reply.toString();
    }

    private static String shareDreamList(String request) throws IOException {
        JsonArray sent = JsonParser.parseString(request).getAsJsonObject().getAsJsonArray("apList");
        JsonArray aplist = new JsonArray();
        for (JsonObject known : known("shareDream")) {
            for (JsonElement e : sent) {
                if (same(known, e.getAsJsonObject(), "security")) {
                    JsonObject ap = new JsonObject();
                    ap.add("ssid", known.get("ssid"));
                    ap.add("bssid", known.get("bssid"));
                    ap.addProperty("canConnect", true);
                    ap.addProperty("quality", Math.round(known.get("quality").getAsFloat()));
                    ap.add("connectedTime", known.get("conn_num"));
                    ap.add("type", known.get("type"));
                    ap.add("security", known.get("enc_type"));
                    ap.add("unique_id", known.get("unique_id"));
                    aplist.add(ap);
                    break;
                }
            }
        }
        JsonObject reply = JsonParser.parseString(result(200, "ok")).getAsJsonObject();
        reply.add("aplist", aplist);
        return reply.toString();
    }

    private static String shareDreamAuth(String request) throws IOException {
        JsonObject asked = JsonParser.parseString(request).getAsJsonObject();
        for (JsonObject known : known("shareDream")) {
            if (same(known, asked, "security")) {
                JsonObject pwd = new JsonObject();
                pwd.addProperty("pwd", encrypt(known.get("pwd").getAsString()));
                JsonObject reply = JsonParser.parseString(result(200, "ok")).getAsJsonObject();
                JsonArray aplist = new JsonArray();
                aplist.add(pwd);
                reply.add("aplist", aplist);
                return reply.toString();
            }
        }
        return result(404, "unknown network");
    }

    private static boolean same(JsonObject known, JsonObject sent, String securityKey) {
        return sent.has("ssid") && known.get("ssid").getAsString().equals(sent.get("ssid").getAsString())
                && sent.has(securityKey) && known.get("enc_type").getAsInt() == sent.get(securityKey).getAsInt();
    }

    private static List<JsonObject> known(String provider) throws IOException {
        JsonElement list = JsonParser.parseString(read("free_aps.json")).getAsJsonObject().get(provider);
        List<JsonObject> result = new ArrayList<>();
        if (list != null) {
            list.getAsJsonArray().forEach(e -> result.add(e.getAsJsonObject()));
        }
        return result;
    }

    /** Password as the app reads it back: XOR with the cp list's key, then Base64. */
    private static String encrypt(String pwd) throws IOException {
        byte[] key = JsonParser.parseString(read("cplist.json")).getAsJsonObject()
                .get("key").getAsString().getBytes(StandardCharsets.UTF_8);
        byte[] bytes = pwd.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] ^= key[i % key.length];
        }
        return Base64.getEncoder().encodeToString(bytes);
    }

    /** The sign is the SHA-1 hex of the sorted values of every other field plus the fixed suffix. */
    static boolean signOk(Map<String, String> form) {
        List<String> values = new ArrayList<>();
        form.forEach((k, v) -> {
            if (!k.equals("sign")) {
                values.add(v);
            }
        });
        Collections.sort(values);
        StringBuilder sb = new StringBuilder();
        values.forEach(sb::append);
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1")
                    .digest(sb.append(SIGN_SUFFIX).toString().getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString().equals(form.get("sign"));
        } catch (Exception e) {
            return false;
        }
    }

    private static String result(int code, String msg) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("msg", msg);
        return o.toString();
    }

    private static String read(String name) throws IOException {
        return new String(Files.readAllBytes(DATA.resolve(name)), StandardCharsets.UTF_8);
    }

    private static void append(String file, String path, Map<String, String> fields) throws IOException {
        Map<String, Object> line = new LinkedHashMap<>();
        line.put("path", path);
        line.put("fields", fields);
        PluginConf.store(file, GSON.toJson(line));
    }

    /** Stored lines of a store file, each {"path":..., "fields":{...}}; none if nothing arrived. */
    public static List<JsonObject> stored(String file) throws IOException {
        List<JsonObject> lines = new ArrayList<>();
        Path p = store().resolve(file);
        if (Files.exists(p)) {
            for (String l : Files.readAllLines(p, StandardCharsets.UTF_8)) {
                lines.add(JsonParser.parseString(l).getAsJsonObject());
            }
        }
        return lines;
    }

    /** The last code the stand-in "sent" to this phone number, or null. */
    public static String lastSmsCode(String phone) throws IOException {
        String code = null;
        for (JsonObject line : stored("sms_codes.jsonl")) {
            JsonObject fields = line.getAsJsonObject("fields");
            if (fields.get("phone").getAsString().equals(phone)) {
                code = fields.get("codes").getAsString();
            }
        }
        return code;
    }
}
