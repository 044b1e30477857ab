// Stand-in for a VoiceBridge base on the home LAN (a device that cannot be had here): an HTTPS server
// on a loopback address, port 443, keeping real state (paired devices, line, call log, system
// counters), answering the app's /cgi-bin requests in the XML its parsers read, and advertised as
// _basilic._tcp in the in-process DNS-SD registry.
package stubs;

import com.github.druk.rxdnssd.ServiceRegistry;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * A base with one fixed line. All state is guarded by this object.
 */
public class BaseStation {

    private static final String XML = "text/xml; charset=utf-8";
    private static final String XML_HEAD = "<?xml version=\"1.0\" encoding=\"utf-8\"?>";

    /** A paired device, as the base lists it. */
    public static class Device {
        public final String uuid;
        public final String name;
        public final String type;
        public final String inumber;
        public final String authKey;
        public final String sipUser;
        public final String sipPassword;
        /** 1 = connected. */
        public final int status;

        Device(String uuid, String name, String authKey, String sipUser, String sipPassword) {
            this.uuid = uuid;
            this.name = name;
            this.type = "ip";
            this.inumber = "INT" + uuid;
            this.authKey = authKey;
            this.sipUser = sipUser;
            this.sipPassword = sipPassword;
            this.status = 1;
        }
    }

    /** The base's line (a copy: change it through the base's methods). */
    public static class Line {
        public final int lineid = 1;
        public String name = "Line 1";
        public String country = "FR";
        public List<String> areaCodes = new ArrayList<>();
        public String status = "Idle";

        Line copy() {
            Line line = new Line();
            line.name = name;
            line.country = country;
            line.areaCodes = new ArrayList<>(areaCodes);
            line.status = status;
            return line;
        }
    }

    /** One call log entry; time and endtime are ISO-8601 UTC. */
    public static class Call {
        public final int uuid;
        public final int lineid = 1;
        public final int status = 0;
        public final String type;
        public final String name;
        public final String line;
        public final String number;
        public final long seconds;
        public final String time;
        public final String endtime;

        Call(int uuid, String type, String name, String line, String number, long seconds) {
            this.uuid = uuid;
            this.type = type;
            this.name = name;
            this.line = line;
            this.number = number;
            this.seconds = seconds;
            this.time = Instant.ofEpochSecond(seconds).toString();
            this.endtime = time;
        }
    }

    private final String mName;
    private final String mIp;
    private final String mUuid = UUID.randomUUID().toString();
    private String mVersion = "1.4.2";
    private String mAvailableVersion = mVersion;
    private final Map<String, Device> mDevices = new LinkedHashMap<>();
    private final Line mLine = new Line();
    private final List<Call> mCalls = new ArrayList<>();
    private int mNextCallUuid = 1;
    private int mNextSipUser = 1;
    private int mReboots, mFactoryResets, mUpgrades, mLogsReports;
    private HttpsServer mServer;

    /**
     * @param name DNS-SD instance name, e.g. "VoiceBridge-1A2B"
     * @param ip   loopback address to serve on, e.g. "127.0.0.2"
     */
    public BaseStation(String name, String ip) {
        mName = name;
        mIp = ip;
    }

    /** Serves https://ip:443 and advertises the base in the DNS-SD registry. */
    public void start() throws IOException {
        HttpsServer server = Http.create(new InetSocketAddress(mIp, 443));
        server.createContext("/cgi-bin/", this::handle);
        server.start();
        synchronized (this) {
            mServer = server;
        }
        ServiceRegistry.register(mName, "_basilic._tcp", "local.",
                (Inet4Address) InetAddress.getByName(mIp), 443);
    }

    /** Withdraws the advertisement and stops serving. */
    public void stop() {
        ServiceRegistry.unregister(mName);
        HttpsServer server;
        synchronized (this) {
            server = mServer;
            mServer = null;
        }
        if (server != null) {
            server.stop(0);
        }
    }

    synchronized boolean isRunning() {
        return mServer != null;
    }

    /** The DNS-SD instance name, also the base name the app keeps. */
    public String name() {
        return mName;
    }

    /** The address served on. */
    public String ip() {
        return mIp;
    }

    /** The base uuid (a random UUID made at construction). */
    public String uuid() {
        return mUuid;
    }

    /** The firmware version; an upgrade sets it to the available one. */
    public synchronized String version() {
        return mVersion;
    }

    /** Offers a firmware: check_upgrade reports an update while it differs from the version. */
    public synchronized void setAvailableVersion(String version) {
        mAvailableVersion = version;
    }

    /** Sets the line status ("Idle", "InCall"...), as the line's use does. */
    public synchronized void setLineStatus(String status) {
        mLine.status = status;
    }

    /** The paired devices, in pairing order. */
    public synchronized List<Device> devices() {
        return new ArrayList<>(mDevices.values());
    }

    /** The paired device with that auth key, or null. */
    public synchronized Device deviceByKey(String authKey) {
        for (Device device : mDevices.values()) {
            if (device.authKey.equals(authKey)) {
                return device;
            }
        }
        return null;
    }

    /** A copy of the line. */
    public synchronized Line line() {
        return mLine.copy();
    }

    /** The call log, oldest first. */
    public synchronized List<Call> calls() {
        return new ArrayList<>(mCalls);
    }

    /** Number of reboot requests served. */
    public synchronized int reboots() {
        return mReboots;
    }

    /** Number of factory resets served (each forgets all devices). */
    public synchronized int factoryResets() {
        return mFactoryResets;
    }

    /** Number of upgrade requests served. */
    public synchronized int upgrades() {
        return mUpgrades;
    }

    /** Number of cgilogs-report requests served. */
    public synchronized int logsReports() {
        return mLogsReports;
    }

    /**
     * Pairs a device as the register request does; a known id keeps its credentials.
     *
     * @param id   device uuid, or null/"" for a new one
     * @param name device name
     */
    public synchronized Device register(String id, String name) {
        String uuid = id == null || id.isEmpty() ? UUID.randomUUID().toString() : id;
        Device old = mDevices.get(uuid);
        Device device = old != null
                ? new Device(uuid, name, old.authKey, old.sipUser, old.sipPassword)
                : new Device(uuid, name, UUID.randomUUID().toString(), "dev" + mNextSipUser++,
                        UUID.randomUUID().toString().substring(0, 8));
        mDevices.put(uuid, device);
        return device;
    }

    /**
     * Logs a call on the line, as the base does when its line takes or makes one. The time is now,
     * or one second after the previous entry, so that entries never share a second.
     *
     * @param type   "incoming", "outgoing" or "missed"
     * @param number the remote number
     * @param name   the remote name
     */
    public synchronized Call addCall(String type, String number, String name) {
        long seconds = System.currentTimeMillis() / 1000L;
        if (!mCalls.isEmpty()) {
            seconds = Math.max(seconds, mCalls.get(mCalls.size() - 1).seconds + 1);
        }
        Call call = new Call(mNextCallUuid++, type, name, mLine.name, number, seconds);
        mCalls.add(call);
        return call;
    }

    /** {@code <list><calllogs><calllog>...} with the entries at or after the given second. */
    synchronized String callLogXml(long sinceSeconds) {
        StringBuilder xml = new StringBuilder(XML_HEAD).append("<list><calllogs>");
        for (Call c : mCalls) {
            if (c.seconds >= sinceSeconds) {
                xml.append("<calllog>").append(Http.el("uuid", c.uuid))
                        .append(Http.el("lineid", c.lineid)).append(Http.el("status", c.status))
                        .append(Http.el("type", c.type)).append(Http.el("name", c.name))
                        .append(Http.el("line", c.line)).append(Http.el("number", c.number))
                        .append(Http.el("time", c.time)).append(Http.el("endtime", c.endtime))
                        .append("</calllog>");
            }
        }
        return xml.append("</calllogs></list>").toString();
    }

    private String devicesXml() {
        StringBuilder xml = new StringBuilder(XML_HEAD).append("<list><devices>");
        for (Device d : mDevices.values()) {
            xml.append("<device>").append(Http.el("name", d.name)).append(Http.el("uuid", d.uuid))
                    .append(Http.el("type", d.type)).append(Http.el("inumber", d.inumber))
                    .append(Http.el("status", d.status)).append("</device>");
        }
        return xml.append("</devices></list>").toString();
    }

    private String lineXml() {
        return XML_HEAD + "<list><line>" + Http.el("lineid", mLine.lineid)
                + Http.el("name", mLine.name) + Http.el("country", mLine.country)
                + Http.el("area_code", String.join(",", mLine.areaCodes)) + "</line></list>";
    }

    private String systemXml() {
        return XML_HEAD + "<list><system>" + Http.el("version", mVersion)
                + Http.el("new_version", mAvailableVersion)
                + Http.el("update_available", mAvailableVersion.equals(mVersion) ? 0 : 1)
                + "</system></list>";
    }

    private String pairingXml(Device d) {
        return XML_HEAD + "<list><base>" + Http.el("uuid", mUuid) + Http.el("name", mName)
                + Http.el("version", mVersion) + Http.el("country", mLine.country) + "</base>"
                + "<device>" + Http.el("uuid", d.uuid) + Http.el("name", d.name)
                + Http.el("auth_key", d.authKey) + Http.el("sip_username", d.sipUser)
                + Http.el("sip_password", d.sipPassword) + "</device></list>";
    }

    private void handle(HttpExchange ex) throws IOException {
        ex.getRequestBody().readAllBytes();
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = Http.query(ex);
        String reply;
        synchronized (this) {
            reply = answer(path, q);
        }
        if (reply.startsWith("<")) {
            Http.send(ex, 200, XML, reply);
        } else {
            // An error: "code text"
            Http.send(ex, Integer.parseInt(reply.substring(0, 3)), "text/plain", reply);
        }
    }

    /** The XML reply, or "code text" for an error. */
    private String answer(String path, Map<String, String> q) {
        String listid = q.get("listid");
        String action = q.get("action");
        if (path.equals("/cgi-bin/xmllist.lp") && "device".equals(listid) && "register".equals(action)) {
            return pairingXml(register(q.get("id"), q.get("name")));
        }
        if (path.equals("/cgi-bin/xmllist.lp") && "calllogs".equals(listid) && "delete".equals(action)) {
            // The app sends this one without an auth key.
            removeCall(q.get("uuid"));
            return callLogXml(0);
        }
        String key = q.get("auth_key");
        if (key == null || key.isEmpty()) {
            return "401 missing auth_key";
        }
        if (deviceByKey(key) == null) {
            return "403 unknown auth_key";
        }
        switch (path) {
            case "/cgi-bin/cgicall.cgi":
                return callLogXml(parseLong(q.get("timestamp")));
            case "/cgi-bin/cgilogs-report":
                mLogsReports++;
                return XML_HEAD + "<list><status>ok</status></list>";
            case "/cgi-bin/system.lp":
                return system(action);
            case "/cgi-bin/xmllist.lp":
                break;
            default:
                return "404 unknown path";
        }
        if ("device".equals(listid) && "list".equals(action)) {
            return devicesXml();
        }
        if ("device".equals(listid) && "unregister".equals(action)) {
            mDevices.remove(q.get("uuid"));
            return devicesXml();
        }
        if ("line".equals(listid) && "1".equals(q.get("lineid"))) {
            if ("edit".equals(action) && q.containsKey("area_code")) {
                String csv = q.get("area_code").trim();
                mLine.areaCodes = csv.isEmpty() ? new ArrayList<>()
                        : new ArrayList<>(Arrays.asList(csv.split("\\s*,\\s*")));
            } else if ("edit".equals(action) && q.containsKey("country")) {
                mLine.country = q.get("country");
            } else if (!"details".equals(action)) {
                return "400 bad line request";
            }
            return lineXml();
        }
        if ("calllogs".equals(listid) && "list".equals(action)) {
            return callLogXml(0);
        }
        return "400 bad request";
    }

    private String system(String action) {
        if ("reboot".equals(action)) {
            mReboots++;
        } else if ("factory_reset".equals(action)) {
            mFactoryResets++;
            mDevices.clear();
        } else if ("upgrade".equals(action)) {
            mUpgrades++;
            mVersion = mAvailableVersion;
        } else if (!"check_upgrade".equals(action)) {
            return "400 bad system action";
        }
        return systemXml();
    }

    private void removeCall(String uuid) {
        for (Iterator<Call> it = mCalls.iterator(); it.hasNext(); ) {
            if (String.valueOf(it.next().uuid).equals(uuid)) {
                it.remove();
            }
        }
    }

    private static long parseLong(String value) {
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
