// Stand-in for the app's API server (the paths under API_URL), the SMS gateway that receives the
// verification texts, and the Parse server's installations: a small HTTP server on loopback that
// keeps its data in memory, seeded from apiserver-seed.json, for tests and the start.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

public class ApiServer {

    private static ApiServer running;

    private final int port;
    // null when the port is held by an instance from another class loader: that one has the data
    private final HttpServer server;
    private String token;
    private final Random random = new Random();
    private final Map<String, Integer> lastId = new HashMap<>();
    private JSONArray settings = new JSONArray();
    private final List<JSONObject> organizations = new ArrayList<>(), notices = new ArrayList<>(),
            members = new ArrayList<>(), lifelines = new ArrayList<>(), alerts = new ArrayList<>(),
            reports = new ArrayList<>(), supportRequests = new ArrayList<>(), devices = new ArrayList<>(),
            notifications = new ArrayList<>(), installations = new ArrayList<>(), texts = new ArrayList<>();

    private static final String[] MEMBER_KEYS = {"name", "email", "phone", "organization_id", "carrier",
            "height", "weight", "ethnicity", "birthday", "eye_color", "hair_color", "gender", "disarm_code",
            "silent_alarm_code", "address", "city", "state", "zip", "registration_step"};
    private static final String[] REPORT_KEYS = {"organization_id", "member_id", "type", "message", "lat",
            "lon", "address", "city", "state", "zip", "anonymous", "created_at"};

    public static synchronized ApiServer start(int port) {
        if (running != null) {
            return running;
        }
        HttpServer http;
        try {
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (BindException e) {
            running = new ApiServer(port, null);
            return running;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        running = new ApiServer(port, http);
        http.createContext("/", running::handle);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "api-server");
            t.setDaemon(true);
            return t;
        }));
        // The dispatcher thread takes the daemon flag of the thread that starts it.
        Thread starter = new Thread(http::start);
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return running;
    }

    public static void main(String[] args) throws Exception {
        ApiServer api = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        if (api.server == null) {
            System.err.println("Port " + api.port + " is already in use.");
            return;
        }
        System.out.println("API server stand-in at " + api.baseUrl());
        new CountDownLatch(1).await();
    }

    private ApiServer(int port, HttpServer server) {
        this.port = port;
        this.server = server;
        if (server == null) {
            return;
        }
        try (InputStream keys = ApiServer.class.getResourceAsStream("/com/obrodor/lifelineEDU/util/Keys.properties");
             InputStream seedIn = ApiServer.class.getResourceAsStream("/apiserver-seed.json")) {
            Properties p = new Properties();
            p.load(keys);
            token = p.getProperty("AUTH_TOKEN");
            JSONObject seed = new JSONObject(new String(seedIn.readAllBytes(), StandardCharsets.UTF_8));
            settings = seed.getJSONArray("settings");
            load(seed.getJSONArray("organizations"), organizations, null);
            load(seed.getJSONArray("notifications"), notices, "notice");
            load(seed.getJSONArray("reports"), reports, "report");
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read the server's seed or key file", e);
        }
    }

    private void load(JSONArray from, List<JSONObject> into, String kind) throws JSONException {
        for (int i = 0; i < from.length(); i++) {
            JSONObject o = from.getJSONObject(i);
            into.add(o);
            if (kind != null) {
                lastId.put(kind, Math.max(lastId.getOrDefault(kind, 0), o.getInt("id")));
            }
        }
    }

    public String baseUrl() { return "http://127.0.0.1:" + port + "/v2/"; }

    public String parseUrl() { return "http://127.0.0.1:" + port + "/parse/"; }

    // ---- test hooks ----

    private void live() {
        if (server == null) {
            throw new IllegalStateException("The server on port " + port + " was started from another class loader");
        }
    }

    public synchronized JSONObject member(String id) {
        live();
        JSONObject m = find(members, "id", id);
        return m == null ? null : copy(m);
    }

    public synchronized List<JSONObject> members() { return copies(members); }
    public synchronized List<JSONObject> lifelines() { return copies(lifelines); }
    public synchronized List<JSONObject> alerts() { return copies(alerts); }
    public synchronized List<JSONObject> reports() { return copies(reports); }
    public synchronized List<JSONObject> supportRequests() { return copies(supportRequests); }
    public synchronized List<JSONObject> devices() { return copies(devices); }
    public synchronized List<JSONObject> notifications() { return copies(notifications); }
    public synchronized List<JSONObject> installations() { return copies(installations); }

    public synchronized void setExpirationDate(String memberId, String date) {
        live();
        JSONObject m = find(members, "id", memberId);
        if (m == null) {
            throw new IllegalArgumentException("No member " + memberId);
        }
        set(m, "expiration_date", date);
    }

    public synchronized void receiveSms(String from, String body) {
        live();
        texts.add(obj("from", from, "body", body, "received_at", now()));
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (path.startsWith("/media/")) {
                try (InputStream in = ApiServer.class.getResourceAsStream(path)) {
                    if (in != null) {
                        send(ex, 200, in.readAllBytes(), path.endsWith(".png") ? "image/png" : "application/octet-stream");
                        return;
                    }
                }
            }
            Object reply;
            int status = 200;
            // Parse requests pass here with no application id or key header; a Parse server
            // refuses requests whose X-Parse-Application-Id does not match its own.
            if (path.startsWith("/parse/")) {
                synchronized (this) {
                    reply = parse(method, path.substring(7).split("/"), body);
                }
                if (reply instanceof JSONObject && ((JSONObject) reply).has("createdAt") && method.equals("POST")) {
                    status = 201;
                }
            } else if (path.startsWith("/v2/")) {
                String[] seg = path.substring(4).split("/");
                if (!seg[0].equals("sms") && (token == null || !token.equals(ex.getRequestHeaders().getFirst("X-Auth-Token")))) {
                    json(ex, 401, "{\"error\":\"unauthorized\"}");
                    return;
                }
                synchronized (this) {
                    reply = api(method, seg, body);
                }
            } else {
                reply = null;
            }
            json(ex, reply == null ? 404 : status, reply == null ? "{\"error\":\"not found\"}" : reply.toString());
        } catch (Exception e) {
            try {
                json(ex, 500, obj("error", e.toString()).toString());
            } catch (Exception ignored) {
                ex.close();
            }
        }
    }

    private static void json(HttpExchange ex, int status, String text) throws Exception {
        send(ex, status, text.getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
    }

    private static void send(HttpExchange ex, int status, byte[] bytes, String type) throws Exception {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Answers a path under /v2/; null means 404. */
    private Object api(String method, String[] s, String body) throws Exception {
        int n = s.length;
        // The route names id segments "*": member/*/devices/*/delete
        String[] p = s.clone();
        if (n > 1 && !p[1].equals("existing") && !p[1].equals("all")) {
            p[1] = "*";
        }
        if (n == 5) {
            p[3] = "*";
        }
        JSONObject row = null;
        if (n > 1 && p[1].equals("*")) {
            List<JSONObject> table = p[0].equals("member") ? members : p[0].equals("lifeline") ? lifelines
                    : p[0].equals("report") ? reports : p[0].equals("alert") ? alerts : new ArrayList<>();
            row = find(table, p[0].equals("alert") ? "alert_id" : "id", s[1]);
            if (row == null) {
                return null;
            }
        }
        switch (method + " " + String.join("/", p)) {
            case "GET meta":
                return new JSONArray(settings.toString());
            case "GET organizations":
                return array(organizations);
            case "POST sms": {
                JSONObject b = body.trim().startsWith("{") ? new JSONObject(body) : form(body);
                texts.add(obj("from", b.optString("from", b.optString("From")),
                        "body", b.optString("body", b.optString("Body")), "received_at", now()));
                return obj("response", "received");
            }
            case "POST member":
                return createMember(new JSONObject(body));
            case "POST member/existing":
                return existingMember(new JSONObject(body));
            case "GET member/*":
                return withLifelines(row);
            case "PUT member/*": {
                JSONObject b = new JSONObject(body);
                b.remove("expiration_date");
                b.remove("id");
                merge(row, b);
                row.put("updated_at", now());
                return copy(row);
            }
            case "GET member/*/verify":
                return isVerified(row) ? "true" : "false";
            case "GET member/*/active/alert":
                return activeAlert(s[1]);
            case "GET member/*/simulation":
                row.put("simulations", row.optInt("simulations") + 1);
                row.put("last_simulation_at", now());
                return obj("response", "ok", "member_id", row.get("id"), "simulations", row.getInt("simulations"));
            case "GET member/*/notifications":
                return newestFirst(where(notifications, "member_id", s[1]));
            case "POST member/*/notifications":
                return insert(notifications, "notification", body, "member_id", s[1], "push_id", "", "name", "", "msg", "", "link", "", "service", "");
            case "POST member/*/lifelines":
                return replaceLifelines(row, new JSONArray(body));
            case "POST member/*/devices":
                insert(devices, "device", body, "type", "", "device_id", "", "member_id", s[1]);
                return newestFirst(where(devices, "member_id", s[1]));
            case "GET member/*/devices":
                return newestFirst(where(devices, "member_id", s[1]));
            case "GET member/*/devices/*/delete":
                for (JSONObject d : where(devices, "member_id", s[1])) {
                    if (d.optString("device_id").equals(s[3])) {
                        devices.remove(d);
                        return obj("status", "deleted", "device_id", s[3]);
                    }
                }
                return null;
            case "POST lifeline":
                return addLifeline(new JSONObject(body), body);
            case "PUT lifeline/*": {
                JSONObject b = new JSONObject(body);
                for (String k : new String[]{"name", "email", "phone"}) {
                    row.put(k, b.optString(k, row.optString(k)));
                }
                return copy(row);
            }
            case "DELETE lifeline/*":
                lifelines.remove(row);
                return obj("id", row.get("id"), "response", "deleted");
            case "POST support":
                return insert(supportRequests, "support", body, "member_id", "", "topic", "", "feedback", "");
            case "POST alert":
                return alertMessage(new JSONObject(body));
            case "PUT alert/*": {
                JSONObject b = new JSONObject(body);
                row.put("lat", b.optString("lat", row.optString("lat")));
                row.put("lon", b.optString("lon", row.optString("lon")));
                row.put("updated_at", now());
                return copy(row);
            }
            case "POST report":
                return reportOut(insert(reports, "report", body, "anonymous", "0", "verified", 0));
            case "GET report/*/verify":
                row.put("verified", row.optInt("verified") + 1);
                return obj("id", row.get("id"), "response", "verified", "verified", row.getInt("verified"));
            case "POST reports/all":
                return reportsNear(new JSONObject(body));
            default:
                return null;
        }
    }

    /** Stores a new row: the defaults, then the request's fields, then its id and created_at. */
    private JSONObject insert(List<JSONObject> rows, String kind, String body, Object... defaults) throws JSONException {
        JSONObject row = obj(defaults);
        merge(row, new JSONObject(body));
        row.put("id", nextId(kind));
        row.put("created_at", now());
        rows.add(row);
        return copy(row);
    }

    // ---- members ----

    private Object createMember(JSONObject b) throws JSONException {
        if (findByPhone(b.optString("phone")) != null) {
            return obj("response", "Phone number already in use");
        }
        JSONObject m = new JSONObject();
        for (String k : MEMBER_KEYS) {
            m.put(k, "");
        }
        m.put("verified", "0");
        b.remove("id");
        merge(m, b);
        m.put("id", nextId("member"));
        m.put("verification_code", String.format("%04d", random.nextInt(10000)));
        // Unpaid: the new member's subscription has already run out.
        m.put("expiration_date", stamp(new Date(System.currentTimeMillis() - 86400000L)));
        m.put("created_at", now());
        members.add(m);
        JSONObject reply = copy(m);
        reply.put("expiration_date", obj("date", m.getString("expiration_date")));
        return reply;
    }

    private Object existingMember(JSONObject b) {
        String phone = digits(b.optString("phone"));
        String email = b.optString("email").trim();
        JSONObject byPhone = findByPhone(phone);
        JSONObject byEmail = null;
        for (JSONObject m : members) {
            if (!email.isEmpty() && m.optString("email").equalsIgnoreCase(email)) {
                byEmail = m;
                break;
            }
        }
        if (byPhone == null && byEmail == null) {
            return obj("response", "user does not exist");
        }
        JSONObject hit = byPhone != null ? byPhone : byEmail;
        if ((phone.isEmpty() || hit == byPhone) && (email.isEmpty() || hit == byEmail)) {
            return copy(hit);
        }
        return obj("response", "invalid phone and email combination");
    }

    private JSONObject findByPhone(String phone) {
        String d = digits(phone);
        for (JSONObject m : members) {
            if (!d.isEmpty() && digits(m.optString("phone")).equals(d)) {
                return m;
            }
        }
        return null;
    }

    private JSONObject withLifelines(JSONObject m) throws JSONException {
        JSONObject out = copy(m);
        out.put("lifelines", array(where(lifelines, "member_id", m.optString("id"))));
        return out;
    }

    /** True once a text from the member's phone carried "(code:NNNN)" with the member's code. */
    private boolean isVerified(JSONObject m) {
        String code = "(code:" + m.optString("verification_code") + ")";
        for (JSONObject t : texts) {
            if (digits(t.optString("from")).equals(digits(m.optString("phone"))) && t.optString("body").contains(code)) {
                set(m, "verified", "1");
                return true;
            }
        }
        return false;
    }

    // ---- lifelines ----

    private Object addLifeline(JSONObject b, String body) throws JSONException {
        String memberId = b.optString("member_id");
        if (find(members, "id", memberId) == null) {
            return null;
        }
        for (JSONObject ll : where(lifelines, "member_id", memberId)) {
            if (digits(ll.optString("phone")).equals(digits(b.optString("phone")))) {
                return obj("response", "LifeLine already exists.");
            }
        }
        return insert(lifelines, "lifeline", body, "name", "", "email", "", "phone", "");
    }

    /** The array is the member's whole new list: kept phones stay, new ones are added, the rest go. */
    private Object replaceLifelines(JSONObject m, JSONArray list) throws JSONException {
        String memberId = m.optString("id");
        List<JSONObject> old = where(lifelines, "member_id", memberId);
        lifelines.removeAll(old);
        for (int i = 0; i < list.length(); i++) {
            JSONObject c = list.getJSONObject(i);
            JSONObject kept = null;
            for (JSONObject ll : old) {
                if (digits(ll.optString("phone")).equals(digits(c.optString("phone")))) {
                    kept = ll;
                }
            }
            if (kept == null) {
                kept = obj("id", nextId("lifeline"), "member_id", memberId, "created_at", now());
            } else {
                old.remove(kept);
            }
            set(kept, "name", c.optString("name"));
            set(kept, "email", c.optString("email"));
            set(kept, "phone", c.optString("phone"));
            lifelines.add(kept);
        }
        return withLifelines(m);
    }

    private static JSONArray newestFirst(List<JSONObject> rows) {
        Collections.reverse(rows);
        return array(rows);
    }

    // ---- alerts ----

    /** Status messages of one alert share its alert_id; each one updates that alert. */
    private Object alertMessage(JSONObject b) throws JSONException {
        String alertId = b.optString("alert_id");
        JSONObject a = alertId.isEmpty() ? null : find(alerts, "alert_id", alertId);
        if (a == null) {
            a = obj("id", nextId("alert"), "statuses", new JSONArray(), "created_at", now());
            alerts.add(a);
        }
        merge(a, b);
        a.getJSONArray("statuses").put(b.optString("status"));
        if ("armed".equals(b.optString("status"))) {
            a.put("armed_at", System.currentTimeMillis());
        }
        a.put("updated_at", now());
        return copy(a);
    }

    private Object activeAlert(String memberId) {
        for (int i = alerts.size() - 1; i >= 0; i--) {
            JSONObject a = alerts.get(i);
            if (a.optString("member_id").equals(memberId) && "timer".equals(a.optString("type"))
                    && "armed".equals(a.optString("status"))) {
                long left = a.optLong("minutes") * 60 - (System.currentTimeMillis() - a.optLong("armed_at")) / 1000;
                if (left > 0) {
                    return obj("id", a.opt("id"), "alert_id", a.optString("alert_id"), "lat", a.optString("lat"),
                            "lon", a.optString("lon"), "seconds_remaining", (int) left);
                }
                break;
            }
        }
        return new JSONObject();
    }

    // ---- reports ----

    private JSONObject reportOut(JSONObject r) throws JSONException {
        JSONObject out = new JSONObject();
        for (String k : REPORT_KEYS) {
            out.put(k, r.optString(k));
        }
        out.put("id", r.get("id"));
        out.put("verified", r.optInt("verified"));
        JSONObject member = find(members, "id", r.optString("member_id"));
        Object reporter = member != null ? obj("name", member.optString("name")) : r.opt("member");
        out.put("member", "1".equals(r.optString("anonymous")) || reporter == null ? JSONObject.NULL : reporter);
        String media = r.isNull("media") ? "" : r.optString("media");
        out.put("media", media.isEmpty() ? JSONObject.NULL : obj("url", "http://127.0.0.1:" + port + "/media/" + media));
        return out;
    }

    /** Reports of the organization within the map's view (its width follows map_zoom), newest first. */
    private Object reportsNear(JSONObject b) throws JSONException {
        String org = b.optString("organization_id", "1");
        double lat = b.optDouble("map_lat", b.optDouble("lat", 0));
        double lon = b.optDouble("map_lon", b.optDouble("lon", 0));
        double radius = b.has("map_zoom") ? 360 / Math.pow(2, b.optDouble("map_zoom")) : 0.5;
        List<JSONObject> near = new ArrayList<>();
        for (JSONObject r : reports) {
            if (r.optString("organization_id").equals(org)
                    && Math.abs(r.optDouble("lat", 999) - lat) <= radius && Math.abs(r.optDouble("lon", 999) - lon) <= radius) {
                near.add(r);
            }
        }
        near.sort((x, y) -> y.optString("created_at").compareTo(x.optString("created_at")));
        List<JSONObject> trending = new ArrayList<>();
        for (JSONObject r : near) {
            if (r.optInt("verified") > 0) {
                trending.add(r);
            }
        }
        trending.sort((x, y) -> y.optInt("verified") - x.optInt("verified"));
        JSONArray reportsOut = new JSONArray(), trendingOut = new JSONArray();
        for (JSONObject r : near) {
            reportsOut.put(reportOut(r));
        }
        for (int i = 0; i < trending.size() && i < 3; i++) {
            trendingOut.put(reportOut(trending.get(i)));
        }
        return obj("notifications", array(where(notices, "organization_id", org)), "trending", trendingOut, "reports", reportsOut);
    }

    // ---- Parse installations ----

    private Object parse(String method, String[] s, String body) throws JSONException {
        if (s.length < 2 || !s[0].equals("classes") || !s[1].equals("_Installation")) {
            // Any Parse path other than classes/_Installation gets an empty object with status 200
            // here, where a Parse server would serve that class or endpoint.
            return new JSONObject();
        }
        if (method.equals("POST") && s.length == 2) {
            JSONObject b = new JSONObject(body);
            String installationId = b.optString("installationId");
            JSONObject inst = installationId.isEmpty() ? null : find(installations, "installationId", installationId);
            if (inst == null) {
                inst = obj("objectId", UUID.randomUUID().toString().replace("-", "").substring(0, 10), "createdAt", iso());
                installations.add(inst);
            }
            applyOps(inst, b);
            inst.put("updatedAt", iso());
            return obj("objectId", inst.get("objectId"), "createdAt", inst.get("createdAt"));
        }
        JSONObject inst = s.length == 3 ? find(installations, "objectId", s[2]) : null;
        if (inst == null) {
            return null;
        }
        if (method.equals("PUT")) {
            applyOps(inst, new JSONObject(body));
            inst.put("updatedAt", iso());
            return obj("updatedAt", inst.get("updatedAt"));
        }
        // A DELETE also ends here and returns the installation unchanged; a Parse server would
        // delete it and answer with an empty object.
        return copy(inst);
    }

    /** Sets plain values and applies Parse's field operations (Delete, Increment, Add, AddUnique, Remove). */
    private static void applyOps(JSONObject target, JSONObject b) throws JSONException {
        for (Iterator<String> it = b.keys(); it.hasNext(); ) {
            String k = it.next();
            Object v = b.get(k);
            if (k.equals("objectId") || k.equals("createdAt") || k.equals("updatedAt")) {
                continue;
            }
            if (!(v instanceof JSONObject) || !((JSONObject) v).has("__op")) {
                target.put(k, v);
                continue;
            }
            JSONObject op = (JSONObject) v;
            String name = op.getString("__op");
            if (name.equals("Delete")) {
                target.remove(k);
            } else if (name.equals("Increment")) {
                target.put(k, target.optLong(k) + op.optLong("amount"));
            } else if (op.has("objects")) {
                JSONArray cur = target.optJSONArray(k), objects = op.getJSONArray("objects");
                List<Object> items = new ArrayList<>();
                for (int i = 0; cur != null && i < cur.length(); i++) {
                    items.add(cur.get(i));
                }
                for (int i = 0; i < objects.length(); i++) {
                    Object o = objects.get(i);
                    String text = String.valueOf(o);
                    if (name.equals("Remove")) {
                        items.removeIf(x -> String.valueOf(x).equals(text));
                    } else if (name.equals("Add") || items.stream().noneMatch(x -> String.valueOf(x).equals(text))) {
                        items.add(o);
                    }
                }
                target.put(k, new JSONArray(items));
            }
        }
    }

    // ---- helpers ----

    private int nextId(String kind) {
        int id = lastId.getOrDefault(kind, 0) + 1;
        lastId.put(kind, id);
        return id;
    }

    private static List<JSONObject> where(List<JSONObject> list, String key, String value) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject o : list) {
            if (o.optString(key).equals(value)) {
                out.add(o);
            }
        }
        return out;
    }

    private static JSONObject find(List<JSONObject> list, String key, String value) {
        for (JSONObject o : list) {
            if (o.has(key) && o.optString(key).equals(value)) {
                return o;
            }
        }
        return null;
    }

    /** Digits of a phone number without a leading country code 1. */
    private static String digits(String phone) {
        String d = phone == null ? "" : phone.replaceAll("\\D", "");
        return d.length() == 11 && d.startsWith("1") ? d.substring(1) : d;
    }

    private static void merge(JSONObject into, JSONObject from) throws JSONException {
        for (Iterator<String> it = from.keys(); it.hasNext(); ) {
            String k = it.next();
            if (!k.equals("_method")) {
                into.put(k, from.get(k));
            }
        }
    }

    private static void set(JSONObject o, String key, Object value) {
        try {
            o.put(key, value);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject obj(Object... keysAndValues) {
        JSONObject o = new JSONObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            set(o, (String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return o;
    }

    private static JSONObject copy(JSONObject o) {
        try {
            return new JSONObject(o.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private List<JSONObject> copies(List<JSONObject> list) {
        live();
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject o : list) {
            out.add(copy(o));
        }
        return out;
    }

    private static JSONArray array(List<JSONObject> list) {
        JSONArray out = new JSONArray();
        for (JSONObject o : list) {
            out.put(copy(o));
        }
        return out;
    }

    private static JSONObject form(String body) throws Exception {
        JSONObject o = new JSONObject();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                o.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return o;
    }

    private static String stamp(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
    }

    private static String now() {
        return stamp(new Date());
    }

    private static String iso() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date());
    }
}
