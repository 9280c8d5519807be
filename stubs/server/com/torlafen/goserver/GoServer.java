// Replaces the city's GO server (site lookup, topics, pick lists, geocoding, new issues and their
// statuses, push token swaps, crash reports, logo and icon images) and Google's reverse-geocoding web
// API, for the app's tests and its start command. It listens on 127.0.0.1 and serves the sites in
// stubs/server/sites.json (read relative to the project root) and an in-memory store of issues.
package com.torlafen.goserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class GoServer {
    /** The port the app's settings (res/values/settings.xml) point at. */
    public static final int PORT = 8947;
    static final String SITES_FILE = "stubs/server/sites.json";

    private static final double MAX_KM = 3.0;   // farthest a known address may be from a reverse-geocoded point
    private static final Pattern REQUEST_SITE = Pattern.compile("requests\\[(\\d+)\\]\\[site\\]");
    private static final String[] COPIED = {"tagline", "siteInformation", "disclaimer", "message",
            "minimumGPSAccuracy", "lockGPSAccuracy", "geocodeMethod", "disableFence", "sendLogs", "defaultLocation",
            "iconColor", "iconLabelTextColor", "iconLabelBackgroundColor", "iconLabelBackgroundAlpha",
            "logoBackgroundColor", "logoBackgroundAlpha", "buttonColor", "buttonBorderColor", "buttonTextColor",
            "backgroundColor", "backgroundAlpha"};
    /** Where the app posts the topic fields it fills from the contact form, the comment and the location. */
    private static final Map<String, String> SPECIAL = new HashMap<String, String>();

    static {
        SPECIAL.put("Location", "location");
        SPECIAL.put("FirstName", "fullName");
        SPECIAL.put("LastName", "fullName");
        SPECIAL.put("Email", "email");
        SPECIAL.put("Phone", "phone");
        SPECIAL.put("Message", "description");
    }

    // Robolectric may load this class once per sandbox, but the port can be bound only once per JVM. The
    // store therefore lives in plain java.util objects kept in the system properties, which every copy
    // of the class shares: the copy that serves and the copy a test calls see the same issues.
    @SuppressWarnings("unchecked")
    private static final Map<String, Object> STATE = (Map<String, Object>) System.getProperties()
            .computeIfAbsent("goserver.state", k -> new ConcurrentHashMap<String, Object>());
    private static final List<Map<String, Object>> ISSUES = shared("issues");
    private static final List<Map<String, String>> CRASHES = shared("crashes");
    private static final List<Map<String, String>> SWAPS = shared("swaps");

    private static JSONObject data;

    private GoServer() {
    }

    @SuppressWarnings("unchecked")
    private static <T> List<T> shared(String name) {
        return (List<T>) STATE.computeIfAbsent(name, k -> Collections.synchronizedList(new ArrayList<T>()));
    }

    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? Integer.parseInt(args[0]) : PORT);
        System.out.println("GO server replacement on " + base());
        new CountDownLatch(1).await();
    }

    /** Starts the server once per JVM (later calls do nothing) and returns its root URL. */
    public static String start() throws IOException {
        return start(PORT);
    }

    public static String start(int port) throws IOException {
        synchronized (STATE) {
            if (!STATE.containsKey("base")) {
                data();
                final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
                server.setExecutor(Executors.newCachedThreadPool(r -> {
                    Thread t = new Thread(r, "goserver");
                    t.setDaemon(true);
                    return t;
                }));
                server.createContext("/", new HttpHandler() {
                    @Override
                    public void handle(HttpExchange ex) throws IOException {
                        GoServer.handle(ex);
                    }
                });
                // The dispatcher thread inherits daemon status from the thread that starts it, so the
                // server never keeps a test JVM alive.
                Thread starter = new Thread(server::start);
                starter.setDaemon(true);
                starter.start();
                try {
                    starter.join();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                STATE.put("base", "http://127.0.0.1:" + port);
            }
            return base();
        }
    }

    /** Sets the status of a stored issue, as the city's staff would; false when no such issue is stored. */
    public static boolean setStatus(String site, String displayId, String status) {
        synchronized (ISSUES) {
            Map<String, Object> issue = find(site, displayId);
            if (issue != null) {
                issue.put("status", status);
            }
            return issue != null;
        }
    }

    /**
     * A copy of the stored issues, oldest first. Each holds the posted fields by name (files as byte[],
     * e.g. the photo under "attachments[100][name]") plus "site", "displayId" and "status".
     */
    public static List<Map<String, Object>> issues() {
        synchronized (ISSUES) {
            List<Map<String, Object>> copy = new ArrayList<Map<String, Object>>();
            for (Map<String, Object> issue : ISSUES) {
                copy.add(new LinkedHashMap<String, Object>(issue));
            }
            return copy;
        }
    }

    /** The crash reports received, oldest first: the posted fields by name ("stacktrace", "log", ...). */
    public static List<Map<String, String>> crashReports() {
        synchronized (CRASHES) {
            return new ArrayList<Map<String, String>>(CRASHES);
        }
    }

    /** The push token swaps received, oldest first: "old", "new" and "deviceId". */
    public static List<Map<String, String>> tokenSwaps() {
        synchronized (SWAPS) {
            return new ArrayList<Map<String, String>>(SWAPS);
        }
    }

    private static String base() {
        return (String) STATE.get("base");
    }

    private static synchronized JSONObject data() throws IOException {
        if (data == null) {
            try {
                data = new JSONObject(new String(Files.readAllBytes(Paths.get(SITES_FILE)), StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException(SITES_FILE + ": " + e.getMessage(), e);
            }
        }
        return data;
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, List<String>> q = query(ex.getRequestURI().getRawQuery());
            Map<String, Object> form = new LinkedHashMap<String, Object>();
            if ("POST".equals(ex.getRequestMethod())) {
                form = Multipart.parse(ex.getRequestHeaders().getFirst("Content-Type"), read(ex.getRequestBody()));
            }
            if (path.equals("/gorequest/site")) {
                String cmd = first(q, "cmd");
                if (cmd.equals("siteForLocation")) {
                    json(ex, siteForLocation(q));
                } else if (cmd.equals("changetoken")) {
                    json(ex, changeToken(q));
                } else {
                    json(ex, new JSONObject().put("errorMsg", "Unknown command " + cmd));
                }
            } else if (path.equals("/androidcrash") && "POST".equals(ex.getRequestMethod())) {
                Map<String, String> report = new LinkedHashMap<String, String>();
                for (Map.Entry<String, Object> e : form.entrySet()) {
                    if (e.getValue() instanceof String) {
                        report.put(e.getKey(), (String) e.getValue());
                    }
                }
                CRASHES.add(report);
                send(ex, 200, "text/plain; charset=utf-8", "OK".getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/maps/api/geocode/json")) {
                json(ex, googleReverse(first(q, "latlng")));
            } else if (path.startsWith("/images/")) {
                image(ex, path);
            } else if (path.startsWith("/site/")) {
                String[] parts = path.substring(6).split("/");
                JSONObject site = site(parts[0]);
                if (site == null) {
                    send(ex, 404, "text/plain; charset=utf-8", "No such site".getBytes(StandardCharsets.UTF_8));
                } else if (parts.length == 3 && parts[1].equals("issue")) {
                    issuePage(ex, site, parts[2]);
                } else if (parts.length == 3 && parts[1].equals("page") && site.has("pages")
                        && site.getJSONObject("pages").has(parts[2])) {
                    html(ex, site.getString("name"), site.getJSONObject("pages").getString(parts[2]));
                } else if (parts.length == 1 && "POST".equals(ex.getRequestMethod())) {
                    json(ex, "newcase".equals(form.get("cmd")) ? newCase(site, form)
                            : new JSONObject().put("error", 1).put("errorStr", "Unknown command"));
                } else if (parts.length == 1) {
                    json(ex, siteCommand(site, q));
                } else {
                    send(ex, 404, "text/plain; charset=utf-8", "Not found".getBytes(StandardCharsets.UTF_8));
                }
            } else {
                send(ex, 404, "text/plain; charset=utf-8", "Not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain; charset=utf-8", e.toString().getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    // ---- calls on getSiteURL

    private static JSONObject siteForLocation(Map<String, List<String>> q) throws Exception {
        String named = first(q, "selectSite").length() > 0 ? first(q, "selectSite") : first(q, "onlySite");
        String city = first(q, "city"), state = first(q, "state");
        // The city's sites; a key reveals the sites behind it.
        List<JSONObject> found = new ArrayList<JSONObject>();
        JSONArray sites = data().getJSONArray("sites");
        for (int i = 0; i < sites.length(); i++) {
            JSONObject s = sites.getJSONObject(i);
            if (serves(s, city, state) && (!s.has("key") || s.getString("key").equals(first(q, "key")))) {
                found.add(s);
            }
        }
        // A named site is served as named, except the app's current site (the app names it on every
        // lookup, with its name as curCity) once the user has moved to another city that has sites.
        JSONObject site = site(named);
        boolean moved = site != null && site.getString("name").equals(first(q, "curCity"))
                && !serves(site, city, state) && !found.isEmpty();
        List<JSONObject> answer = found;
        if (named.length() > 0 && !moved) {
            answer = site == null ? Collections.<JSONObject>emptyList() : Collections.singletonList(site);
        }
        if (answer.isEmpty()) {
            String place = city.length() == 0 ? "this area" : state.length() == 0 ? city : city + ", " + state;
            return new JSONObject().put("errorMsg", "Service requests are not yet available in " + place + ".");
        }
        JSONArray list = new JSONArray();
        for (JSONObject s : found) {
            list.put(new JSONObject().put("name", s.getString("name")).put("site", s.getString("site")));
        }
        if (answer.size() > 1) {
            return new JSONObject().put("multipleSites", list);
        }
        JSONObject r = siteReply(answer.get(0), q);
        return found.size() > 1 ? r.put("multipleSites", list) : r;
    }

    private static boolean serves(JSONObject s, String city, String state) throws Exception {
        return s.getString("city").equalsIgnoreCase(city) && data().getJSONObject("cities")
                .getJSONObject(s.getString("city")).getString("state").equalsIgnoreCase(state);
    }

    private static JSONObject siteReply(JSONObject s, Map<String, List<String>> q) throws Exception {
        String code = s.getString("site");
        JSONObject r = new JSONObject();
        JSONArray groups = new JSONArray();
        JSONObject topics = topics(s, groups);
        String hash = md5(topics.toString() + groups.toString());
        if (hash.equals(first(q, "hash"))) {
            r.put("count", 0);
        } else {
            r.put("count", topics.length()).put("topics", topics).put("topicHash", hash).put("topicGroups", groups);
        }
        r.put("url", base() + "/site/" + code).put("site", code).put("name", s.getString("name"));
        r.put("logo", base() + "/images/logos/" + code + ".png");
        for (String k : COPIED) {
            if (s.has(k)) {
                r.put(k, s.get(k));
            }
        }
        r.put("geofence", data().getJSONObject("cities").getJSONObject(s.getString("city")).getJSONObject("geofence"));
        if (s.has("backgroundImage")) {
            r.put("backgroundImage", base() + s.getString("backgroundImage"));
        }
        JSONArray buttons = new JSONArray(s.getJSONArray("buttons").toString());
        for (int i = 0; i < buttons.length(); i++) {
            JSONObject b = buttons.getJSONObject(i);
            if (b.getString("action").startsWith("/")) {
                b.put("action", base() + b.getString("action"));
            }
        }
        r.put("buttons", buttons);

        JSONArray requests = new JSONArray();
        for (String name : q.keySet()) {
            Matcher m = REQUEST_SITE.matcher(name);
            if (m.matches()) {
                String site = first(q, name), id = first(q, "requests[" + m.group(1) + "][id]");
                synchronized (ISSUES) {
                    Map<String, Object> issue = find(site, id);
                    if (issue != null) {
                        requests.put(new JSONObject().put("site", site).put("id", id).put("status", issue.get("status")));
                    }
                }
            }
        }
        return r.put("requests", requests);
    }

    private static JSONObject changeToken(Map<String, List<String>> q) throws JSONException {
        String oldToken = first(q, "old"), newToken = first(q, "new");
        Map<String, String> swap = new LinkedHashMap<String, String>();
        swap.put("old", oldToken);
        swap.put("new", newToken);
        swap.put("deviceId", first(q, "deviceId"));
        SWAPS.add(swap);
        synchronized (ISSUES) {
            for (Map<String, Object> issue : ISSUES) {
                if (oldToken.length() > 0 && oldToken.equals(issue.get("mobileToken"))) {
                    issue.put("mobileToken", newToken);
                }
            }
        }
        return new JSONObject().put("status", "OK");
    }

    // ---- calls on a site's url

    private static JSONObject siteCommand(JSONObject s, Map<String, List<String>> q) throws Exception {
        String cmd = first(q, "cmd");
        if (cmd.equals("picklist")) {
            JSONObject lists = s.optJSONObject("pickLists");
            JSONObject r = new JSONObject();
            List<String> names = q.get("name[]");
            for (String n : names == null ? Collections.<String>emptyList() : names) {
                if (lists != null && lists.has(n)) {
                    r.put(n, lists.getJSONArray(n));
                }
            }
            return r;
        }
        if (cmd.equals("samerequests")) {
            JSONArray results = new JSONArray();
            synchronized (ISSUES) {
                for (Map<String, Object> issue : ISSUES) {
                    String coord = text(issue, "locationCoord");
                    if (s.getString("site").equals(issue.get("site")) && coord.split(",").length >= 2
                            && first(q, "classificationText").equals(issue.get("classificationText"))) {
                        String[] c = coord.split(",");
                        results.put(new JSONObject().put("location", text(issue, "location"))
                                .put("locationCoord", c[0] + "," + c[1]));
                    }
                }
            }
            return new JSONObject().put("results", results);
        }
        if (cmd.equals("searchtopics")) {
            String term = first(q, "term").toLowerCase();
            JSONObject topics = topics(s, new JSONArray());
            JSONArray results = new JSONArray();
            for (Iterator<String> it = topics.keys(); it.hasNext(); ) {
                String name = it.next();
                String d = topics.getJSONObject(name).optString("d", "");
                if (term.length() > 0 && (name.toLowerCase().contains(term) || d.toLowerCase().contains(term))) {
                    results.put(new JSONObject().put("label", name).put("description", d));
                }
            }
            return new JSONObject().put("results", results);
        }
        if (cmd.equals("geocode")) {
            String street = norm(first(q, "location").split(",")[0]);
            JSONArray all = data().getJSONArray("addresses");
            for (int i = 0; i < all.length(); i++) {
                JSONObject a = all.getJSONObject(i);
                if (a.getString("city").equals(s.getString("city")) && street.length() > 0
                        && norm(a.getString("number") + " " + a.getString("route")).equals(street)) {
                    return new JSONObject().put("status", "OK").put("latitude", a.getDouble("lat"))
                            .put("longitude", a.getDouble("lng")).put("addressline", street(a));
                }
            }
            return new JSONObject().put("status", "ZERO_RESULTS");
        }
        if (cmd.equals("reverseGeocode")) {
            JSONObject a;
            try {
                a = nearest(Double.parseDouble(first(q, "lat")), Double.parseDouble(first(q, "lng")));
            } catch (NumberFormatException e) {
                return new JSONObject().put("status", "INVALID_REQUEST");
            }
            if (a == null) {
                return new JSONObject().put("status", "ZERO_RESULTS");
            }
            return new JSONObject().put("status", "OK").put("country", a.getString("countryCode"))
                    .put("locality", a.getString("city")).put("subadminarea", a.getString("county"))
                    .put("adminarea", a.getString("state")).put("addressline", street(a));
        }
        return new JSONObject().put("error", 1).put("errorStr", "Unknown command " + cmd);
    }

    private static JSONObject newCase(JSONObject s, Map<String, Object> form) throws Exception {
        String topicName = text(form, "classificationText");
        JSONObject topic = topics(s, new JSONArray()).optJSONObject(topicName);
        if (topic == null) {
            return new JSONObject().put("error", 1)
                    .put("errorStr", "\"" + topicName + "\" is not an issue type of " + s.getString("name") + ".");
        }
        List<String> missing = new ArrayList<String>();
        JSONArray fields = topic.optJSONArray("p");
        for (int i = 0; fields != null && i < fields.length(); i++) {
            JSONObject f = fields.getJSONObject(i);
            String o = f.getString("o");
            String value = text(form, SPECIAL.containsKey(o) ? SPECIAL.get(o) : o).trim();
            if (f.optInt("r", 0) == 1 && (value.length() == 0 || value.equals("(Please Select)"))) {
                missing.add(f.optString("l", o).replace(":", ""));
            }
        }
        if (!missing.isEmpty()) {
            StringBuilder msg = new StringBuilder("Required information missing: ");
            for (int i = 0; i < missing.size(); i++) {
                msg.append(i > 0 ? ", " : "").append(missing.get(i));
            }
            return new JSONObject().put("error", 1).put("errorStr", msg.toString());
        }
        String code = s.getString("site");
        String id;
        synchronized (ISSUES) {
            int n = 0;
            for (Map<String, Object> issue : ISSUES) {
                n += code.equals(issue.get("site")) ? 1 : 0;
            }
            id = String.valueOf(1001 + n);
            Map<String, Object> issue = new LinkedHashMap<String, Object>(form);
            issue.put("site", code);
            issue.put("displayId", id);
            issue.put("status", "Open");
            ISSUES.add(issue);
        }
        JSONObject r = new JSONObject().put("error", 0).put("displayId", id)
                .put("url", base() + "/site/" + code + "/issue/" + id).put("site", code).put("status", "Open");
        if (s.has("thankYou")) {
            r.put("msg", s.getString("thankYou").replace("{id}", id));
        }
        return r;
    }

    // ---- Google's reverse geocoding

    private static JSONObject googleReverse(String latlng) throws Exception {
        // Google's geocoding API answers for any point and can give several results. Here at most
        // one comes back: the nearest address in sites.json within MAX_KM. No API key is checked,
        // while Google refuses requests without one.
        JSONObject r = new JSONObject().put("results", new JSONArray());
        String[] ll = latlng.split(",");
        JSONObject a;
        try {
            if (ll.length != 2) {
                throw new NumberFormatException(latlng);
            }
            a = nearest(Double.parseDouble(ll[0]), Double.parseDouble(ll[1]));
        } catch (NumberFormatException e) {
            return r.put("status", "INVALID_REQUEST");
        }
        if (a == null) {
            return r.put("status", "ZERO_RESULTS");
        }
        JSONArray parts = new JSONArray()
                .put(component(a.getString("number"), a.getString("number"), "street_number"))
                .put(component(a.getString("route"), a.getString("route"), "route"))
                .put(component(a.getString("city"), a.getString("city"), "locality", "political"))
                .put(component(a.getString("county"), a.getString("county"), "administrative_area_level_2", "political"))
                .put(component(a.getString("state"), a.getString("stateCode"), "administrative_area_level_1", "political"))
                .put(component(a.getString("country"), a.getString("countryCode"), "country", "political"));
        // Each result holds only address_components, formatted_address and geometry.location.
        // Google's results also carry other fields, such as place_id and types.
        JSONObject result = new JSONObject().put("address_components", parts)
                .put("formatted_address", street(a) + ", " + a.getString("city") + ", " + a.getString("stateCode")
                        + ", " + a.getString("countryCode"))
                .put("geometry", new JSONObject().put("location",
                        new JSONObject().put("lat", a.getDouble("lat")).put("lng", a.getDouble("lng"))));
        r.getJSONArray("results").put(result);
        return r.put("status", "OK");
    }

    private static JSONObject component(String longName, String shortName, String... types) throws JSONException {
        JSONArray t = new JSONArray();
        for (String type : types) {
            t.put(type);
        }
        return new JSONObject().put("long_name", longName).put("short_name", shortName).put("types", t);
    }

    /** The known address nearest to the point, or null when none lies within MAX_KM. */
    private static JSONObject nearest(double lat, double lng) throws Exception {
        JSONArray all = data().getJSONArray("addresses");
        JSONObject best = null;
        double bestKm = MAX_KM;
        for (int i = 0; i < all.length(); i++) {
            JSONObject a = all.getJSONObject(i);
            double dLat = Math.toRadians(a.getDouble("lat") - lat), dLng = Math.toRadians(a.getDouble("lng") - lng);
            double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat))
                    * Math.cos(Math.toRadians(a.getDouble("lat"))) * Math.pow(Math.sin(dLng / 2), 2);
            double km = 2 * 6371 * Math.asin(Math.sqrt(h));
            if (km <= bestKm) {
                best = a;
                bestKm = km;
            }
        }
        return best;
    }

    // ---- pages and images

    private static void issuePage(HttpExchange ex, JSONObject s, String id) throws Exception {
        Map<String, Object> issue;
        synchronized (ISSUES) {
            issue = find(s.getString("site"), id);
            issue = issue == null ? null : new LinkedHashMap<String, Object>(issue);
        }
        if (issue == null) {
            send(ex, 404, "text/plain; charset=utf-8", "No such request".getBytes(StandardCharsets.UTF_8));
            return;
        }
        html(ex, s.getString("name") + " request " + id,
                "<h2>" + esc(text(issue, "classificationText")) + "</h2>"
                + "<p>Status: <b>" + esc(text(issue, "status")) + "</b></p>"
                + "<p>" + esc(text(issue, "description")) + "</p>"
                + "<p>" + esc(text(issue, "location")) + "</p>");
    }

    private static void image(HttpExchange ex, String path) throws Exception {
        String name = path.substring(path.lastIndexOf('/') + 1).replace(".png", "");
        JSONObject s = site(name);
        byte[] png;
        if (path.startsWith("/images/icons/")) {
            png = Png.make(128, 128, 0xffffff, true);
        } else if (path.startsWith("/images/logos/") && s != null) {
            png = Png.make(400, 133, Integer.parseInt(s.getString("iconColor"), 16), false);
        } else if (path.startsWith("/images/backgrounds/") && s != null) {
            // A colour of its own in sites.json, against which the site's tagline reads.
            png = Png.make(64, 64, Integer.parseInt(s.getString("backgroundImageColor"), 16), false);
        } else {
            send(ex, 404, "text/plain; charset=utf-8", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(ex, 200, "image/png", png);
    }

    // ---- helpers

    /** The site's topics by name, each with "g" (its group's index as text), filling groups with the group names. */
    private static JSONObject topics(JSONObject s, JSONArray groups) throws JSONException {
        JSONObject topics = new JSONObject();
        JSONArray g = s.optJSONArray("groups");
        int count = g == null ? 1 : g.length();
        for (int i = 0; i < count; i++) {
            JSONObject these = g == null ? s.getJSONObject("topics") : g.getJSONObject(i).getJSONObject("topics");
            if (g != null) {
                groups.put(g.getJSONObject(i).getString("name"));
            }
            for (Iterator<String> it = these.keys(); it.hasNext(); ) {
                String name = it.next();
                topics.put(name, new JSONObject(these.getJSONObject(name).toString()).put("g", String.valueOf(i)));
            }
        }
        return topics;
    }

    private static JSONObject site(String code) throws Exception {
        JSONArray sites = data().getJSONArray("sites");
        for (int i = 0; i < sites.length(); i++) {
            if (sites.getJSONObject(i).getString("site").equals(code)) {
                return sites.getJSONObject(i);
            }
        }
        return null;
    }

    private static Map<String, Object> find(String site, String displayId) {
        for (Map<String, Object> issue : ISSUES) {
            if (issue.get("site").equals(site) && issue.get("displayId").equals(displayId)) {
                return issue;
            }
        }
        return null;
    }

    private static String street(JSONObject a) throws JSONException {
        return a.getString("number") + " " + a.getString("route");
    }

    private static String norm(String s) {
        return s.toLowerCase().replace(".", "").replaceAll("\\s+", " ").trim();
    }

    private static String text(Map<String, Object> map, String key) {
        Object v = map.get(key);
        return v instanceof String ? (String) v : "";
    }

    private static String first(Map<String, List<String>> q, String key) {
        List<String> v = q.get(key);
        return v == null ? "" : v.get(0);
    }

    private static Map<String, List<String>> query(String raw) throws UnsupportedEncodingException {
        Map<String, List<String>> q = new LinkedHashMap<String, List<String>>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            if (pair.length() > 0) {
                int eq = pair.indexOf('=');
                String k = decode(eq < 0 ? pair : pair.substring(0, eq)), v = eq < 0 ? "" : decode(pair.substring(eq + 1));
                if (!q.containsKey(k)) {
                    q.put(k, new ArrayList<String>());
                }
                q.get(k).add(v);
            }
        }
        return q;
    }

    private static String decode(String s) throws UnsupportedEncodingException {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IllegalArgumentException e) {
            return s;   // a stray '%' is kept as sent
        }
    }

    private static String md5(String s) throws NoSuchAlgorithmException {
        byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
        return String.format("%032x", new BigInteger(1, d));
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void json(HttpExchange ex, JSONObject body) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void html(HttpExchange ex, String title, String body) throws IOException {
        String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head><body>"
                + body + "</body></html>";
        send(ex, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        OutputStream os = ex.getResponseBody();
        os.write(body);
        os.close();
    }
}
