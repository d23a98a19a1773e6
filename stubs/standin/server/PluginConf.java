package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.qihoo.freewifi.plugin.utils.Bloomfilter;
import com.qihoo.freewifi.plugin.utils.DesBase64Tool;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.util.regex.Pattern;

import standin.server.PluginServer.Reply;
import standin.server.PluginServer.Request;

/**
 * Stand-in for the plugin's config and statistics servers, outside code not available here; the
 * handlers PluginServer routes conf.hotspot.example, stat.hotspot.example and
 * portal.hotspot.example to. Data files in PluginServer.data(): conf.json (Business.getConf:
 * notice, control and router as they are, the HQ filter its "download" names), partners.json
 * (Business.getMatch: partner rules with their filter and code file; Business.portal: the portal
 * page of the partner whose rule the network matches), blooms.json (named filters: bits, hashes
 * and members, built into the plugin's bloom format with its own hashes, file name
 * <name>_<bits>_<count>_<hashes>), files/ (the other downloadable files), mobiles.json
 * (Business.getMobile: numbers by android_id) and portal.html (portal.hotspot.example/login, the
 * sign-in page a probe redirected by a captive portal lands on). Files are fetched from
 * http://conf.hotspot.example/dl?file=<name>; a file's md5 is that of its bytes unless the data
 * names another. Arrived statistics (Tool.trace, whose method name the plugin hides, so "") and
 * fetched files are appended as JSON lines to stat_trace.jsonl and downloads.jsonl in the store
 * folder (AppServer.store()).
 */
public class PluginConf {
    public static final String CONF = "conf.hotspot.example";
    public static final String STAT = "stat.hotspot.example";
    public static final String PORTAL = "portal.hotspot.example";
    public static final String DL = "/dl";

    /** Business.getConf: conf.json with the HQ filter's name, address and md5 filled in. */
    static Reply getConf(Request request) throws Exception {
        JsonParser.parseString(request.decrypt("params")).getAsJsonObject(); // the device's, unused
        JsonObject data = json("conf.json").getAsJsonObject();
        JsonObject download = data.getAsJsonObject("download");
        String file = fileName(download.remove("bloom").getAsString());
        download.addProperty("file_name", file);
        download.addProperty("download_url", url(file));
        if (!download.has("md5")) {
            download.addProperty("md5", md5(file(file)));
        }
        String key = request.query.getOrDefault("check_update_key", "");
        download.addProperty("is_update", key.equals(download.get("update_time").getAsString()) ? 0 : 1);
        return Reply.json(0, "", data);
    }

    /** Business.getMatch: the partner list and its key; a device that has this key gets no list. */
    static Reply getMatch(Request request) throws Exception {
        JsonArray list = new JsonArray();
        for (JsonElement e : json("partners.json").getAsJsonArray()) {
            list.add(partner(e.getAsJsonObject()));
        }
        String key = md5(list.toString().getBytes(StandardCharsets.UTF_8));
        JsonObject data = new JsonObject();
        data.addProperty("check_update_key", key);
        data.add("list", key.equals(request.query.get("md5")) ? new JsonArray() : list);
        return Reply.json(0, "", data);
    }

    /** Business.getMobile: the number known for the device's android_id, encrypted. */
    static Reply getMobile(Request request) throws Exception {
        JsonObject device = JsonParser.parseString(request.decrypt("params")).getAsJsonObject();
        JsonElement id = device.get("android_id");
        for (JsonElement e : json("mobiles.json").getAsJsonArray()) {
            JsonObject m = e.getAsJsonObject();
            if (id != null && !id.isJsonNull() && m.get("android_id").getAsString().equals(id.getAsString())) {
                JsonObject data = new JsonObject();
                data.add("mobile", m.get("mobile"));
                return Reply.json(0, "", new JsonPrimitive(DesBase64Tool.desEncrypt(null, data.toString(), request.method)));
            }
        }
        return Reply.json(1, "unknown device", null);
    }

    /** Business.portal: the portal page of the partner whose rule the network (mac, ssid) matches. */
    static Reply portal(Request request) throws Exception {
        JsonObject ap = JsonParser.parseString(request.decrypt("params")).getAsJsonObject();
        String mac = ap.get("mac").getAsString(), ssid = ap.get("ssid").getAsString();
        JsonObject blooms = json("blooms.json").getAsJsonObject();
        for (JsonElement e : json("partners.json").getAsJsonArray()) {
            JsonObject p = e.getAsJsonObject();
            boolean hit = false;
            for (JsonElement m : p.getAsJsonArray("match")) {
                hit |= p.get("match_type").getAsInt() == 1
                        ? Pattern.compile(m.getAsString()).matcher(ssid).find()
                        : mac.startsWith(m.getAsString()) && blooms.getAsJsonObject(p.get("bloom").getAsString())
                                .getAsJsonArray("members").contains(new JsonPrimitive(mac));
            }
            if (hit) {
                JsonObject data = new JsonObject();
                data.add("url", p.get("portal"));
                return Reply.json(0, "", data);
            }
        }
        return Reply.json(1, "no partner portal", null);
    }

    /** Tool.trace: each arrived event is stored. */
    static Reply trace(Request request) throws Exception {
        for (JsonElement e : JsonParser.parseString(request.decrypt("params")).getAsJsonArray()) {
            store("stat_trace.jsonl", e.toString());
        }
        return Reply.json(0, "", null);
    }

    /** A file the config or the partner list names; noted as fetched. */
    static Reply download(Request request) throws Exception {
        String name = request.query.get("file");
        byte[] bytes = file(name);
        store("downloads.jsonl", "{\"file\":\"" + name + "\"}");
        return Reply.file(bytes);
    }

    /** The captive portal's sign-in page (portal.html), where a probe redirected by a portal lands. */
    static Reply portalPage(Request request) throws Exception {
        return new Reply(200, "text/html; charset=utf-8", PluginServer.read("portal.html"), null);
    }

    /** A partner rule as the list entry: its filter and code file named, addressed and hashed. */
    private static JsonObject partner(JsonObject rule) throws Exception {
        JsonObject p = rule.deepCopy();
        p.remove("portal");
        JsonElement bloom = p.remove("bloom");
        String file = bloom == null ? "" : fileName(bloom.getAsString());
        p.addProperty("file_name", file);
        p.addProperty("download_url", file.isEmpty() ? "" : url(file));
        p.addProperty("md5", file.isEmpty() ? "" : md5(file(file)));
        String sdk = p.remove("sdk_file").getAsString();
        p.addProperty("sdk_download_url", url(sdk));
        p.addProperty("sdk_md5", md5(file(sdk)));
        return p;
    }

    /** The file name of a filter: <name>_<bits>_<count>_<hashes>, as the plugin parses it. */
    public static String fileName(String bloom) throws IOException {
        JsonObject b = json("blooms.json").getAsJsonObject().getAsJsonObject(bloom);
        return bloom + "_" + b.get("bits").getAsInt() + "_" + b.getAsJsonArray("members").size() + "_"
                + b.get("hashes").getAsInt();
    }

    /** A file's bytes: a filter built from its members, else the file in files/. */
    public static byte[] file(String name) throws IOException {
        JsonObject blooms = json("blooms.json").getAsJsonObject();
        for (String bloom : blooms.keySet()) {
            if (fileName(bloom).equals(name)) {
                JsonObject b = blooms.getAsJsonObject(bloom);
                int bits = b.get("bits").getAsInt();
                byte[] out = new byte[(bits + 7) / 8];
                for (JsonElement member : b.getAsJsonArray("members")) {
                    for (int hash : Bloomfilter.createHashes(member.getAsString().getBytes(), b.get("hashes").getAsInt())) {
                        int bit = Math.abs(hash % bits);
                        out[bit / 8] |= 0x80 >> (bit % 8);
                    }
                }
                return out;
            }
        }
        return Files.readAllBytes(PluginServer.data().resolve("files").resolve(Path.of(name).getFileName()));
    }

    private static String url(String file) {
        return "http://" + CONF + DL + "?file=" + file;
    }

    private static JsonElement json(String name) throws IOException {
        return JsonParser.parseString(PluginServer.read(name));
    }

    public static String md5(byte[] bytes) throws Exception {
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
    }

    /** Appends a JSON line to a file in the store folder. */
    static synchronized void store(String file, String line) throws IOException {
        Path store = AppServer.store();
        Files.createDirectories(store);
        Files.write(store.resolve(file), (line + "\n").getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }
}
