// Stand-in for the follow-me cloud (a server that cannot be had here): an HTTPS server on
// 127.0.0.1 fronting one BaseStation, keeping real state (registered phones, the remote-VoIP
// switch, received log reports) and answering the app's JSON requests and the call-log proxy.
package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The follow-me cloud of one base. All state is guarded by this object.
 */
public class FollowmeCloud {

    private static final String JSON = "application/json; charset=utf-8";
    private static final Pattern BASE_PATH =
            Pattern.compile("/followme/bases/([^/]+)/(resources/linestatus/|conf/|cgi-bin/xmllist\\.lp)");
    private static final Pattern LOGS_PATH = Pattern.compile("/followme/device/([^/]+)/logs-report/");
    private static final String VOIP_SERVER = "127.0.0.1";

    /** A phone registered through /apns/device/. */
    public static class Phone {
        public final String appuuid;
        public final String token;
        public final String base;
        public final String authKey;
        public final String name;

        Phone(JsonObject json) {
            appuuid = text(json, "appuuid");
            token = text(json, "token");
            base = text(json, "base");
            authKey = text(json, "auth_key");
            JsonObject device = json.getAsJsonObject("device");
            name = device == null ? null : text(device, "name");
        }
    }

    /** A received log upload: its multipart parts by name ("logfile" zip, optional "feedback" JSON). */
    public static class LogReport {
        public final String installId;
        public final Map<String, byte[]> parts;

        LogReport(String installId, Map<String, byte[]> parts) {
            this.installId = installId;
            this.parts = parts;
        }
    }

    private final BaseStation mBase;
    private final int mPort;
    private final String mVoipUuid = UUID.randomUUID().toString();
    private boolean mVoipOn = false;
    private final Map<String, Phone> mPhones = new LinkedHashMap<>();
    private final List<LogReport> mLogReports = new ArrayList<>();
    private HttpsServer mServer;

    /** A cloud on an ephemeral port. */
    public FollowmeCloud(BaseStation base) {
        this(base, 0);
    }

    /** A cloud on the given port of 127.0.0.1 (0 = ephemeral). */
    public FollowmeCloud(BaseStation base, int port) {
        mBase = base;
        mPort = port;
    }

    /** Starts serving. */
    public void start() throws IOException {
        HttpsServer server = Http.create(new InetSocketAddress("127.0.0.1", mPort));
        server.createContext("/", this::handle);
        server.start();
        synchronized (this) {
            mServer = server;
        }
    }

    /** Stops serving. */
    public void stop() {
        HttpsServer server;
        synchronized (this) {
            server = mServer;
            mServer = null;
        }
        if (server != null) {
            server.stop(0);
        }
    }

    /** "https://127.0.0.1:port", the follow-me URL to give the app; needs start(). */
    public synchronized String url() {
        return "https://127.0.0.1:" + mServer.getAddress().getPort();
    }

    /** The voip_uuid given to phones (a random UUID made at construction). */
    public String voipUuid() {
        return mVoipUuid;
    }

    /** The voip_server given to phones ("127.0.0.1"; voip_secure is ""). */
    public String voipServer() {
        return VOIP_SERVER;
    }

    /** The remote-VoIP switch (off at first), set by the app's PATCH. */
    public synchronized boolean voipOn() {
        return mVoipOn;
    }

    /** Sets the remote-VoIP switch, as the PATCH does. */
    public synchronized void setVoipOn(boolean on) {
        mVoipOn = on;
    }

    /** The registered phones, by first registration. */
    public synchronized List<Phone> phones() {
        return new ArrayList<>(mPhones.values());
    }

    /** The received log uploads, oldest first. */
    public synchronized List<LogReport> logReports() {
        return new ArrayList<>(mLogReports);
    }

    private void handle(HttpExchange ex) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        String[] reply;
        synchronized (this) {
            try {
                reply = answer(ex, body);
            } catch (RuntimeException e) {
                // A body that is not the expected JSON
                reply = error(400);
            }
        }
        Http.send(ex, Integer.parseInt(reply[0]), reply[1], reply[2]);
    }

    /** {code, content type, body}. */
    private String[] answer(HttpExchange ex, byte[] body) {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        Matcher logs = LOGS_PATH.matcher(path);
        Matcher base = BASE_PATH.matcher(path);
        if (method.equals("POST") && path.equals("/apns/device/")) {
            JsonObject json = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
            Phone phone = new Phone(json);
            if (mBase.uuid().equals(phone.base) && mBase.deviceByKey(phone.authKey) == null) {
                return error(403);
            }
            mPhones.put(phone.appuuid, phone);
            return ok(mBase.uuid().equals(phone.base) ? lineStatus() : voip());
        }
        if (method.equals("POST") && logs.matches()) {
            mLogReports.add(new LogReport(logs.group(1),
                    multipart(ex.getRequestHeaders().getFirst("Content-Type"), body)));
            return ok(new JsonObject());
        }
        if (!base.matches()) {
            return error(404);
        }
        if (!base.group(1).equals(mBase.uuid())) {
            return error(404);
        }
        String key = method.equals("POST")
                ? text(JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject(), "auth_key")
                : Http.query(ex).get("auth_key");
        if (key == null || key.isEmpty()) {
            return error(401);
        }
        if (mBase.deviceByKey(key) == null) {
            return error(403);
        }
        switch (method + " " + base.group(2)) {
            case "POST resources/linestatus/":
                return ok(lineStatus());
            case "PATCH conf/":
                JsonObject conf = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
                mVoipOn = conf.get("voip_on").getAsBoolean();
                return ok(voip());
            case "GET cgi-bin/xmllist.lp":
                if (!mBase.isRunning()) {
                    return error(504);
                }
                return new String[]{"200", "text/xml; charset=utf-8", mBase.callLogXml(0)};
            default:
                return error(405);
        }
    }

    private JsonObject voip() {
        JsonObject json = new JsonObject();
        json.addProperty("voip_on", mVoipOn);
        json.addProperty("voip_uuid", mVoipUuid);
        json.addProperty("voip_server", VOIP_SERVER);
        json.addProperty("voip_secure", "");
        return json;
    }

    /** The voip fields plus "line" and "base" from the base's state. */
    private JsonObject lineStatus() {
        BaseStation.Line line = mBase.line();
        JsonObject json = voip();
        JsonObject l = new JsonObject();
        l.addProperty("status", line.status);
        l.addProperty("country", line.country);
        l.addProperty("mwi", "0");
        l.addProperty("name", line.name);
        l.addProperty("id", line.lineid);
        l.addProperty("area_code", String.join(",", line.areaCodes));
        json.add("line", l);
        JsonObject b = new JsonObject();
        b.addProperty("uuid", mBase.uuid());
        b.addProperty("version", mBase.version());
        b.addProperty("status", mBase.isRunning() ? "Online" : "Offline");
        json.add("base", b);
        return json;
    }

    private static String[] ok(JsonObject json) {
        return new String[]{"200", JSON, new Gson().toJson(json)};
    }

    private static String[] error(int code) {
        return new String[]{String.valueOf(code), JSON, "{\"error\":" + code + "}"};
    }

    private static String text(JsonObject json, String name) {
        return json.has(name) && !json.get(name).isJsonNull() ? json.get(name).getAsString() : null;
    }

    /** The parts of a multipart/form-data body by name, bytes kept as sent. */
    private static Map<String, byte[]> multipart(String contentType, byte[] body) {
        Map<String, byte[]> parts = new LinkedHashMap<>();
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType == null ? "" : contentType);
        if (!b.find()) {
            return parts;
        }
        // ISO-8859-1 maps each byte to one char, so the bytes come back unchanged.
        String data = "\r\n" + new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = "\r\n--" + b.group(1);
        String[] chunks = data.split(Pattern.quote(delimiter), -1);
        for (int i = 1; i < chunks.length; i++) {
            String chunk = chunks[i];
            int headersEnd = chunk.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(chunk);
            if (chunk.startsWith("--") || headersEnd < 0 || !name.find() || name.start() > headersEnd) {
                continue;
            }
            parts.put(name.group(1), chunk.substring(headersEnd + 4).getBytes(StandardCharsets.ISO_8859_1));
        }
        return parts;
    }
}
