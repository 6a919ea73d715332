/*
 * Stands in, for tests and local runs, for the servers the app cannot reach here:
 *  - the content server at Shared.AppConfig.getServerUrl() (default http://203.0.113.10):
 *    adventures by tag / by bounding box, an adventure file by name, POIs within a buffer of a
 *    path, device registration, SolleRix routing (navtest/nav.php, navtest/nav_length.php) and
 *    the terrain tiles (wms/wmsolv3xyz2.php);
 *  - the outside hosts reached through Shared.AppConfig.setTileHost(...): map tiles (OSM, Bing,
 *    Google, Ktimanet WMS, Wikimapia), photos and POI images, OpenRouteService (/route),
 *    YOURS (/api/dev/route.php), tile archives (/map_zip/) and the app's info and manual files
 *    (/topoguide_apps/).
 * Answers are computed from the request and from the data files in stubs/data/ (adventures around
 * Attiki plus one outside it, and a POI list). Plain JDK HTTP server on 127.0.0.1, any free port.
 *
 * Use: String base = ServerStub.start(); Shared.AppConfig.setServerUrl(base);
 *      Shared.AppConfig.setTileHost(base); ... ServerStub.stop();
 */
package sollerix.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * handle() records every request line, then tries the path checks in a fixed order, so the
 * script-folder 404 and the named scripts are matched before the catch-all tile parser. Every
 * answer is rebuilt on each request from the query or body and the JSON files under dataDir(),
 * which are reread each time. There is no database or routing engine behind any of it, and any
 * exception comes back as a 500 whose body is the exception text.
 */
public final class ServerStub {
    private static HttpServer server;
    private static String baseUrl;
    private static final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private static final List<JSONObject> registrations = Collections.synchronizedList(new ArrayList<JSONObject>());

    // Route profiles in RouteType code order (Route.RouteType.getKey()), with speeds in m/s.
    private static final String[] PROFILES = { "FASTEST", "SHORTEST", "SUV", "4X4", "EXTREME", "HIKING" };
    private static final double[] SPEEDS = { 13.9, 11.1, 8.3, 5.5, 3.3, 1.2 };

    private ServerStub() { }

    /**
     * Starts the stub (once) and returns its base URL, e.g. "http://127.0.0.1:41234". Each call
     * forgets the requests and registrations seen so far, so every test starts with a fresh server.
     */
    public static synchronized String start() throws IOException {
        requests.clear();
        registrations.clear();
        if (server != null) return baseUrl;
        System.setProperty("java.awt.headless", "true");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ServerStub::handle);
        server.start();
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        return baseUrl;
    }

    public static synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
        baseUrl = null;
    }

    public static String baseUrl() { return baseUrl; }
    /** Request lines ("METHOD path?query") received so far. */
    public static List<String> requests() { return new ArrayList<>(requests); }

    /** Registrations accepted by registerAndroid.php. */
    public static List<JSONObject> registrations() { return new ArrayList<>(registrations); }

    // ------------------------------------------------------------------ dispatch

    private static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getRawPath();
        String query = ex.getRequestURI().getRawQuery();
        String body = readBody(ex.getRequestBody());
        requests.add(ex.getRequestMethod() + " " + path + (query == null ? "" : "?" + query));
        Map<String, String> q = parseQuery(query);
        try {
            // a script outside the server's script folders is not there
            if (path.endsWith(".php") && !path.matches("/(topoguidemap/php|maps/php|wms/mobileApps|wms|navtest|api/dev)/[^/]+\\.php")) {
                send(ex, 404, "text/plain", bytes("not found: " + path));
            } else if (path.endsWith("/get_adventures_by_tag_android.php")) {
                sendJson(ex, adventureList(q.get("tag"), null));
            } else if (path.endsWith("/get_adventures_in_bbox.php")) {
                double[] bb = parseNumbers(q.get("bbox"));
                if (bb.length < 4) { send(ex, 400, "text/plain", bytes("bbox=minLon,minLat,maxLon,maxLat")); return; }
                sendJson(ex, adventureList(null, bb));
            } else if (path.endsWith("/read_adventure.php")) {
                JSONObject adv = findAdventure(q.get("name"));
                if (adv == null) { send(ex, 404, "text/plain", bytes("no adventure " + q.get("name"))); return; }
                sendJson(ex, adventureFile(adv));
            } else if (path.endsWith("/getPoisOfPath.php")) {
                sendJson(ex, poisOfPath(formData(body)));
            } else if (path.endsWith("/registerAndroid.php")) {
                sendJson(ex, register(formData(body)));
            } else if (path.endsWith("/navtest/nav_length.php")) {
                send(ex, 200, "text/plain", bytes(navLength(q)));
            } else if (path.endsWith("/navtest/nav.php")) {
                send(ex, 200, "text/xml; charset=utf-8", bytes(navTml(q)));
            } else if (path.endsWith("/route") && q.containsKey("start")) {
                send(ex, 200, "text/xml; charset=utf-8", bytes(openRouteService(q)));
            } else if (path.endsWith("/route.php") && q.containsKey("flat")) {
                send(ex, 200, "application/vnd.google-earth.kml+xml", bytes(yours(q)));
            } else if (path.matches(".*/map_zip/.+_\\d+\\.map")) {
                send(ex, 200, "application/octet-stream", tileArchive(path.substring(path.lastIndexOf('/') + 1)));
            } else if (path.matches("/topoguide_apps/[^/]+/[^/]+\\.dat")) {
                byte[] info = infoFile(path.substring(path.lastIndexOf('/') + 1));
                if (info == null) { send(ex, 404, "text/plain", bytes("not found: " + path)); return; }
                send(ex, 200, "application/octet-stream", info);
            } else if (path.startsWith("/photos/") || path.matches("/topoguide_apps/.+\\.(png|jpe?g)")) {
                String name = path.substring(path.lastIndexOf('/') + 1);
                // Any file name under /photos/ or any app image gets a 160x120 PNG coloured by the
                // name's hash, never a 404. A host with real files returns the stored picture, or
                // fails for a name it lacks.
                send(ex, 200, "image/png", png(160, 120, name.hashCode(), 0));
            } else {
                int[] zxy = tileOf(path + (query == null ? "" : "?" + query));
                if (zxy == null) { send(ex, 404, "text/plain", bytes("not found: " + path)); return; }
                send(ex, 200, "image/png", tilePng(zxy[0], zxy[1], zxy[2]));
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain", bytes(String.valueOf(e)));
        }
    }

    // ------------------------------------------------------------------ adventures

    private static File dataDir() {
        String dir = System.getProperty("sollerix.stub.data");
        if (dir != null) return new File(dir);
        return new File("stubs/data");
    }

    private static List<JSONObject> adventures() throws Exception {
        List<JSONObject> result = new ArrayList<>();
        File[] files = new File(dataDir(), "adventures").listFiles();
        if (files == null) return result;
        java.util.Arrays.sort(files);
        for (File f : files) if (f.getName().endsWith(".json")) result.add(readJson(f));
        return result;
    }

    private static JSONObject findAdventure(String name) throws Exception {
        if (name == null) return null;
        for (JSONObject a : adventures()) if (a.getString("path").equals(name) || String.valueOf(a.getLong("id")).equals(name)) return a;
        return null;
    }

    /** Track points as {lat, lon, ele} from "lat,lon,ele lat,lon,ele ...". */
    private static List<double[]> track(JSONObject adv) {
        List<double[]> pts = new ArrayList<>();
        for (String p : adv.optString("track").trim().split("\\s+")) {
            double[] v = parseNumbers(p);
            if (v.length >= 2) pts.add(new double[] { v[0], v[1], v.length > 2 ? v[2] : 0 });
        }
        return pts;
    }

    /** {minLat, minLon, maxLat, maxLon} of a point list. */
    private static double[] bounds(List<double[]> pts) {
        double[] b = { 90, 180, -90, -180 };
        for (double[] p : pts) {
            b[0] = Math.min(b[0], p[0]); b[1] = Math.min(b[1], p[1]);
            b[2] = Math.max(b[2], p[0]); b[3] = Math.max(b[3], p[1]);
        }
        return b;
    }

    private static JSONObject extentJson(double[] b) throws Exception {
        return new JSONObject().put("minx", b[1]).put("miny", b[0]).put("maxx", b[3]).put("maxy", b[2]);
    }

    /** The list answer AdventureLoader reads: advs, extent, poi_groups and the pois inside extent. */
    private static JSONObject adventureList(String tag, double[] lonLatBox) throws Exception {
        JSONObject advs = new JSONObject();
        double[] ext = null;
        int n = 0;
        for (JSONObject a : adventures()) {
            double[] b = bounds(track(a));
            if (tag != null && !hasTag(a, tag)) continue;
            // bbox is minLon,minLat,maxLon,maxLat; keep adventures whose track box intersects it
            if (lonLatBox != null && (b[3] < lonLatBox[0] || b[1] > lonLatBox[2] || b[2] < lonLatBox[1] || b[0] > lonLatBox[3])) continue;
            advs.put(String.valueOf(n++), listEntry(a));
            ext = ext == null ? b : new double[] { Math.min(ext[0], b[0]), Math.min(ext[1], b[1]), Math.max(ext[2], b[2]), Math.max(ext[3], b[3]) };
        }
        JSONObject result = new JSONObject().put("advs", advs);
        if (ext != null) {
            result.put("extent", extentJson(ext));
            JSONObject poiData = readJson(new File(dataDir(), "pois.json"));
            result.put("poi_groups", poiData.getJSONObject("groups"));
            JSONObject pois = new JSONObject();
            JSONArray all = poiData.getJSONArray("pois");
            int k = 0;
            for (int i = 0; i < all.length(); i++) {
                JSONObject p = all.getJSONObject(i);
                double lat = p.getDouble("y"), lon = p.getDouble("x");
                if (lat < ext[0] - 0.01 || lat > ext[2] + 0.01 || lon < ext[1] - 0.01 || lon > ext[3] + 0.01) continue;
                JSONObject o = new JSONObject().put("id", p.getString("id")).put("g", p.optString("g"))
                        .put("t", p.getString("t")).put("y", lat).put("x", lon).put("l", 1).put("m", 1)
                        .put("n", p.optString("n"));
                if (p.has("area")) o.put("a", encodeTrack(p.getString("area")));
                if (p.has("p")) o.put("p", baseUrl + "/photos/" + p.getString("p"));
                pois.put(String.valueOf(k++), o);
            }
            result.put("pois", pois);
        }
        return result;
    }

    private static boolean hasTag(JSONObject a, String tag) {
        JSONArray tags = a.optJSONArray("tags");
        for (int i = 0; tags != null && i < tags.length(); i++) if (tags.optString(i).equalsIgnoreCase(tag)) return true;
        return false;
    }

    /** One "advs" entry (the JsonField keys of Adventure), its figures computed from the track. */
    private static JSONObject listEntry(JSONObject a) throws Exception {
        List<double[]> pts = track(a);
        double[] b = bounds(pts);
        double length = 0, ascent = 0, descent = 0, minEle = Double.MAX_VALUE, maxEle = -Double.MAX_VALUE;
        for (int i = 0; i < pts.size(); i++) {
            double[] p = pts.get(i);
            minEle = Math.min(minEle, p[2]);
            maxEle = Math.max(maxEle, p[2]);
            if (i == 0) continue;
            double[] o = pts.get(i - 1);
            length += haversine(o[0], o[1], p[0], p[1]);
            if (p[2] > o[2]) ascent += p[2] - o[2]; else descent += o[2] - p[2];
        }
        JSONObject e = new JSONObject();
        for (String key : new String[] { "id", "path", "activity_type", "assistance", "difficulty", "scenic_value", "author",
                "name_EN", "name_GR", "description_EN", "description_GR" }) {
            e.put(key, a.get(key));
        }
        e.put("name_FR", a.getString("name_EN")).put("description_FR", a.getString("description_EN"));
        e.put("length", Math.round(length)).put("ascent", Math.round(ascent)).put("descent", Math.round(descent));
        e.put("minelev", Math.round(minEle)).put("maxelev", Math.round(maxEle));
        // minutes: 15 per km, plus 1 per 10 m up (ascent) or per 20 m down (descent)
        e.put("ascent_time", Math.round(length / 1000 * 15 + ascent / 10));
        e.put("descent_time", Math.round(length / 1000 * 15 + descent / 20));
        e.put("y", (b[0] + b[2]) / 2).put("x", (b[1] + b[3]) / 2);
        // PostGIS box text: x y pairs, longitude first (Adventure.setBbox reads it so)
        e.put("bbox", String.format(Locale.US, "BOX(%.6f %.6f,%.6f %.6f)", b[1], b[0], b[3], b[2]));
        e.put("region", "0#0#0").put("level", 1).put("connections", 0).put("marker", "").put("important", false);
        return e;
    }

    /** The adventure file Adventure.loadFromJson reads: header, extent, details, fotos, activities, data. */
    private static JSONObject adventureFile(JSONObject a) throws Exception {
        List<double[]> pts = track(a);
        JSONObject f = new JSONObject();
        f.put("header", new JSONObject().put("subregion_en", a.optString("subregion_en"))
                .put("subregion_gr", a.optString("subregion_gr")).put("color", a.optString("color")));
        f.put("extent", extentJson(bounds(pts)));
        f.put("detail_en", new JSONObject().put("text", a.getString("description_EN")));
        f.put("detail_gr", new JSONObject().put("text", a.getString("description_GR")));
        f.put("detail_fr", new JSONObject().put("text", a.getString("description_EN")));
        JSONObject fotos = new JSONObject();
        JSONArray photos = a.optJSONArray("photos");
        for (int i = 0; photos != null && i < photos.length(); i++) {
            JSONObject p = photos.getJSONObject(i);
            fotos.put(String.valueOf(i), new JSONObject().put("name", baseUrl + "/photos/" + p.getString("name") + ".png")
                    .put("title", p.optString("title")).put("caption", p.optString("title")).put("description", "")
                    .put("y", p.getDouble("y")).put("x", p.getDouble("x")).put("width", 160).put("height", 120));
        }
        f.put("fotos", fotos);
        JSONObject gr = new JSONObject(), en = new JSONObject();
        JSONArray wpts = a.optJSONArray("waypoints");
        for (int i = 0; wpts != null && i < wpts.length(); i++) {
            JSONObject w = wpts.getJSONObject(i);
            String id = a.getLong("id") + "_" + i;
            gr.put(String.valueOf(i), poiJson(w, id, w.getString("GR")));
            en.put(String.valueOf(i), poiJson(w, id, w.getString("EN")));
        }
        f.put("activities", new JSONObject().put("0", new JSONObject().put("icon", "wpt").put("name", "Waypoints").put("GR", gr).put("EN", en)));
        JSONObject coor = new JSONObject();
        for (int i = 0; i < pts.size(); i++) {
            double[] p = pts.get(i);
            coor.put(String.valueOf(i), new JSONObject().put("y", p[0]).put("x", p[1]).put("z", p[2]).put("time", 0));
        }
        // arcs cover point ranges with 1-based bounds llb..lub, as Adventure.rebuildTrack reads them
        JSONObject arcs = new JSONObject();
        JSONArray arcData = a.optJSONArray("arcs");
        int from = 0;
        for (int i = 0; arcData != null && i < arcData.length(); i++) {
            JSONObject r = arcData.getJSONObject(i);
            int to = Math.min(r.getInt("to"), pts.size() - 1);
            arcs.put(String.valueOf(i), new JSONObject().put("category", r.getInt("category")).put("llb", from + 1).put("lub", to + 1)
                    .put("arc_topo_EN", r.optString("topo_EN")).put("arc_topo_GR", r.optString("topo_GR"))
                    .put("endescription", r.optString("topo_EN")).put("description", r.optString("topo_GR")));
            from = to;
        }
        f.put("data", new JSONObject().put("coor", coor).put("arcs", arcs).put("nodes", new JSONObject()));
        return f;
    }

    private static JSONObject poiJson(JSONObject w, String id, String name) throws Exception {
        return new JSONObject().put("id", id).put("t", w.getString("t")).put("y", w.getDouble("y")).put("x", w.getDouble("x"))
                .put("l", 1).put("n", name);
    }

    /** TrackParser format: "lat,lon" then offsets from the previous point in 1e-5 degrees, '#'-separated. */
    private static String encodeTrack(String points) {
        StringBuilder sb = new StringBuilder();
        long pLat = 0, pLon = 0;
        for (String p : points.trim().split("\\s+")) {
            double[] v = parseNumbers(p);
            long lat = Math.round(v[0] * 1e5), lon = Math.round(v[1] * 1e5);
            if (sb.length() == 0) sb.append(String.format(Locale.US, "%.5f,%.5f", v[0], v[1]));
            else sb.append('#').append(lat - pLat).append(',').append(lon - pLon);
            pLat = lat;
            pLon = lon;
        }
        return sb.toString();
    }

    // ------------------------------------------------------------------ info and manual files

    /**
     * DownloadDialog's files, in the form ActivityAppInfo.readFileText reads: 4 key bytes, then the
     * HTML XORed with them; the info file then has "-----" and the photo names of its POIs, each
     * followed by "-----". "<app>_<version>_<region>_<lang>.dat" holds a cover, then a divHeader
     * section with an id per adventure tagged app, with its POIs as start_/end_ blocks; "user_manual_<lang>.dat" is
     * stubs/data/user_manual_<lang>.html. Greek for "el", English otherwise.
     */
    private static byte[] infoFile(String name) throws Exception {
        Matcher m = Pattern.compile("(.+)_\\d+_[^_]+_([a-z]{2})\\.dat").matcher(name);
        String html;
        StringBuilder locs = new StringBuilder();
        if (name.startsWith("user_manual_")) {
            File f = new File(dataDir(), name.replace(".dat", ".html"));
            if (!f.exists()) return null;
            html = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        } else if (m.matches()) {
            boolean gr = m.group(2).equals("el");
            StringBuilder sb = new StringBuilder();
            JSONArray pois = readJson(new File(dataDir(), "pois.json")).getJSONArray("pois");
            for (JSONObject a : adventures()) {
                if (!hasTag(a, m.group(1))) continue;
                double[] b = bounds(track(a));
                sb.append("<div class=\"divHeader\" id=\"adventure_").append(a.getLong("id")).append("\">")
                        .append(a.getString(gr ? "name_GR" : "name_EN")).append("</div>");
                sb.append("<p>").append(a.getString(gr ? "description_GR" : "description_EN")).append("</p>");
                for (int i = 0; i < pois.length(); i++) {
                    JSONObject p = pois.getJSONObject(i);
                    double lat = p.getDouble("y"), lon = p.getDouble("x");
                    if (lat < b[0] - 0.01 || lat > b[2] + 0.01 || lon < b[1] - 0.01 || lon > b[3] + 0.01) continue;
                    String[] names = p.optString("n").split("\\$");
                    sb.append("<div id=\"start_").append(p.getString("id")).append("\"><b>").append(names[gr ? 0 : names.length - 1])
                            .append("</b><br id=\"end_").append(p.getString("id")).append("\">");
                    if (p.has("p")) locs.append(p.getString("p")).append("-----");
                }
            }
            if (sb.length() == 0) return null;
            // the cover: the start screen shows its text, the info pages begin after it
            html = "<div class=\"divHeader\" id=\"cover\">" + m.group(1) + "</div><p>" + (gr ? "Διαδρομές" : "Adventures") + "</p>" + sb;
        } else {
            return null;
        }
        byte[] text = bytes(html);
        byte[] data = new byte[4 + text.length];
        // key bytes with the high bit set, so that no XORed ASCII byte reads as '-'
        for (int seed = name.hashCode(); ; seed = seed * 31 + 7) {
            for (int k = 0; k < 4; k++) data[k] = (byte) (0x80 | (seed >> (8 * k)));
            for (int i = 0; i < text.length; i++) data[4 + i] = (byte) (text[i] ^ data[i % 4]);
            if (!new String(data, StandardCharsets.ISO_8859_1).contains("-----")) break;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(data);
        if (locs.length() > 0) out.write(bytes("-----" + locs));
        return out.toByteArray();
    }

    // ------------------------------------------------------------------ POIs along a path

    /** Body data={"type":"buffer","radius":r,"coordinates":[[lon,lat,ele],...]}: places and pois within r degrees. */
    private static JSONObject poisOfPath(String data) throws Exception {
        JSONObject req = new JSONObject(data);
        double radius = req.optDouble("radius", 0.001);
        JSONArray c = req.getJSONArray("coordinates");
        List<double[]> line = new ArrayList<>();
        for (int i = 0; i < c.length(); i++) {
            JSONArray p = c.getJSONArray(i);
            line.add(new double[] { p.getDouble(0), p.getDouble(1) });
        }
        JSONObject poiData = readJson(new File(dataDir(), "pois.json"));
        JSONArray places = new JSONArray(), pois = new JSONArray();
        JSONArray all = poiData.getJSONArray("places");
        for (int i = 0; i < all.length(); i++) {
            JSONObject p = all.getJSONObject(i);
            if (distanceToLine(p.getDouble("x"), p.getDouble("y"), line) <= radius) places.put(p);
        }
        all = poiData.getJSONArray("pois");
        for (int i = 0; i < all.length(); i++) {
            JSONObject p = all.getJSONObject(i);
            if (distanceToLine(p.getDouble("x"), p.getDouble("y"), line) > radius) continue;
            String t = p.getString("t");
            String[] names = p.optString("n").split("\\$");
            pois.put(new JSONObject().put("name", names[names.length - 1]).put("type", t.substring(t.indexOf('_') + 1))
                    .put("x", p.getDouble("x")).put("y", p.getDouble("y")));
        }
        return new JSONObject().put("places", places).put("pois", pois);
    }

    /** Planar distance, in degrees, from (x, y) to a polyline of {lon, lat}. */
    private static double distanceToLine(double x, double y, List<double[]> line) {
        double best = Double.MAX_VALUE;
        for (int i = 0; i < line.size(); i++) {
            double[] a = line.get(i), b = line.get(Math.min(i + 1, line.size() - 1));
            double dx = b[0] - a[0], dy = b[1] - a[1], len2 = dx * dx + dy * dy;
            double t = len2 == 0 ? 0 : Math.max(0, Math.min(1, ((x - a[0]) * dx + (y - a[1]) * dy) / len2));
            best = Math.min(best, Math.hypot(x - (a[0] + t * dx), y - (a[1] + t * dy)));
        }
        return best;
    }

    // ------------------------------------------------------------------ registration

    /** ret 1 registered, 2 already registered (same mail, device and app), 0 bad mail, -1 bad request. */
    private static JSONObject register(String data) throws Exception {
        JSONObject req;
        try { req = new JSONObject(data); } catch (Exception e) { return new JSONObject().put("ret", -1); }
        String mail = req.optString("mail").trim();
        if (!mail.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return new JSONObject().put("ret", 0);
        synchronized (registrations) {
            for (JSONObject r : registrations) {
                if (r.getString("mail").equalsIgnoreCase(mail) && r.optString("device_id").equals(req.optString("device_id"))
                        && r.optString("app_id").equals(req.optString("app_id"))) return new JSONObject().put("ret", 2);
            }
            registrations.add(req);
        }
        return new JSONObject().put("ret", 1).put("mail", mail);
    }

    // ------------------------------------------------------------------ routing

    /**
     * Route for a profile: a two-leg line from A to B bent sideways by a profile-dependent share of
     * the distance (none for FASTEST), split into legs of at most ~200 m. Points are {lat, lon}.
     */
    private static List<double[]> route(double lat1, double lon1, double lat2, double lon2, int profile) {
        // Unlike a real router, this never follows roads or paths. The route runs from A to a
        // midpoint pushed sideways by 0.04 × profile of the A–B coordinate offset, then on to B.
        // For example, HIKING (index 5) shifts the midpoint by 0.2 of the offset and FASTEST (0)
        // not at all, so profiles differ only in how far they detour.
        double bend = 0.04 * profile;
        double mLat = (lat1 + lat2) / 2 - (lon2 - lon1) * bend, mLon = (lon1 + lon2) / 2 + (lat2 - lat1) * bend;
        List<double[]> pts = new ArrayList<>();
        pts.add(new double[] { lat1, lon1 });
        addLeg(pts, lat1, lon1, mLat, mLon);
        addLeg(pts, mLat, mLon, lat2, lon2);
        return pts;
    }

    private static void addLeg(List<double[]> pts, double lat1, double lon1, double lat2, double lon2) {
        int n = (int) Math.max(1, Math.min(100, Math.ceil(haversine(lat1, lon1, lat2, lon2) / 200)));
        for (int i = 1; i <= n; i++) pts.add(new double[] { lat1 + (lat2 - lat1) * i / n, lon1 + (lon2 - lon1) * i / n });
    }

    private static double length(List<double[]> pts) {
        double d = 0;
        for (int i = 1; i < pts.size(); i++) d += haversine(pts.get(i - 1)[0], pts.get(i - 1)[1], pts.get(i)[0], pts.get(i)[1]);
        return d;
    }

    private static int profileIndex(String key) { return Math.max(0, java.util.Arrays.asList(PROFILES).indexOf(String.valueOf(key).toUpperCase(Locale.US))); }

    /** "length-duration" (m, s) for each profile in RouteType order, comma-separated. */
    private static String navLength(Map<String, String> q) {
        double lat1 = num(q, "lat1"), lon1 = num(q, "lon1"), lat2 = num(q, "lat2"), lon2 = num(q, "lon2");
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < PROFILES.length; i++) {
            double len = length(route(lat1, lon1, lat2, lon2, i));
            if (i > 0) sb.append(',');
            // Durations are only length divided by the fixed SPEEDS entry, with at least 1 s,
            // rather than times a routing engine derives from the ways it uses. For example, a
            // 5560 m SUV route (8.3 m/s) gives "5560-670".
            sb.append(Math.round(len)).append('-').append(Math.max(1, Math.round(len / SPEEDS[i])));
        }
        return sb.toString();
    }

    /** TML route SolleRixParser reads: extents, multiplier, XYZM "lon#lat" then deltas in multiplier units. */
    private static String navTml(Map<String, String> q) {
        int profile = profileIndex(q.get("profile"));
        List<double[]> pts = route(num(q, "lat1"), num(q, "lon1"), num(q, "lat2"), num(q, "lon2"), profile);
        double[] b = bounds(pts);
        double len = length(pts);
        StringBuilder xyz = new StringBuilder();
        long pLat = 0, pLon = 0;
        for (double[] p : pts) {
            long lat = Math.round(p[0] * 1e5), lon = Math.round(p[1] * 1e5);
            if (xyz.length() == 0) xyz.append(String.format(Locale.US, "%.5f#%.5f#0", p[1], p[0]));
            else xyz.append(' ').append(lon - pLon).append('#').append(lat - pLat).append("#0");
            pLat = lat;
            pLon = lon;
        }
        return String.format(Locale.US, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tml><route profile=\"%s\">"
                + "<length>%d</length><duration>%d</duration><extentleft>%.6f</extentleft><extentright>%.6f</extentright>"
                + "<extenttop>%.6f</extenttop><extentbottom>%.6f</extentbottom><multiplier>0.00001</multiplier>"
                + "<XYZM>%s</XYZM></route></tml>\n", PROFILES[profile], Math.round(len), Math.round(len / SPEEDS[profile]),
                b[1], b[3], b[2], b[0], xyz);
    }

    /** OpenLS DetermineRouteResponse, as OpenRouteServiceParser reads it. */
    private static String openRouteService(Map<String, String> q) {
        double[] s = parseNumbers(q.get("start")), e = parseNumbers(q.get("end"));
        int profile = "Pedestrian".equalsIgnoreCase(q.get("routepref")) ? 5 : "Fastest".equalsIgnoreCase(q.get("weighting")) ? 0 : 1;
        List<double[]> pts = route(s[1], s[0], e[1], e[0], profile);
        double[] b = bounds(pts);
        double len = length(pts);
        long secs = Math.round(len / SPEEDS[profile]);
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        sb.append("<xls:XLS xmlns:xls=\"http://www.opengis.net/xls\" xmlns:gml=\"http://www.opengis.net/gml\" version=\"1.1\">");
        sb.append("<xls:Response><xls:DetermineRouteResponse><xls:RouteSummary>");
        sb.append(String.format(Locale.US, "<xls:TotalTime>PT%dH%dM%dS</xls:TotalTime>", secs / 3600, secs / 60 % 60, secs % 60));
        sb.append(String.format(Locale.US, "<xls:TotalDistance uom=\"M\" value=\"%.1f\"/>", len));
        sb.append(String.format(Locale.US, "<xls:BoundingBox srsName=\"EPSG:4326\"><gml:pos>%.6f %.6f</gml:pos><gml:pos>%.6f %.6f</gml:pos></xls:BoundingBox>",
                b[1], b[0], b[3], b[2]));
        sb.append("</xls:RouteSummary><xls:RouteGeometry><gml:LineString srsName=\"EPSG:4326\">");
        for (double[] p : pts) sb.append(String.format(Locale.US, "<gml:pos>%.6f %.6f</gml:pos>", p[1], p[0]));
        sb.append("</gml:LineString></xls:RouteGeometry></xls:DetermineRouteResponse></xls:Response></xls:XLS>\n");
        return sb.toString();
    }

    /** YOURS KML: distance in km and traveltime in s, as the YOURS service gives them; coordinates "lon,lat" per line. */
    private static String yours(Map<String, String> q) {
        int profile = "foot".equalsIgnoreCase(q.get("v")) ? 5 : "1".equals(q.get("fast")) ? 0 : 1;
        List<double[]> pts = route(num(q, "flat"), num(q, "flon"), num(q, "tlat"), num(q, "tlon"), profile);
        double len = length(pts);
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<kml xmlns=\"http://earth.google.com/kml/2.0\"><Document>");
        sb.append(String.format(Locale.US, "<name>Route</name><distance>%.6f</distance><traveltime>%d</traveltime>", len / 1000, Math.round(len / SPEEDS[profile])));
        sb.append("<description>").append(PROFILES[profile]).append("</description><Folder><Placemark><LineString><coordinates>\n");
        for (double[] p : pts) sb.append(String.format(Locale.US, "%.6f,%.6f\n", p[1], p[0]));
        sb.append("</coordinates></LineString></Placemark></Folder></Document></kml>\n");
        return sb.toString();
    }

    // ------------------------------------------------------------------ tiles and images

    private static final Pattern ZXY_PATH = Pattern.compile("/(\\d{1,2})/(\\d+)/(\\d+)\\.(png|jpe?g)");
    private static final Pattern BING = Pattern.compile("/tiles/[a-z]([0-3]{1,23})\\.");
    private static final Pattern GOOGLE_PB = Pattern.compile("!1i(\\d+)!2i(\\d+)!3i(\\d+)");

    /** z, x, y of a tile request in any of the URL forms of the map sources, or null. */
    static int[] tileOf(String uri) {
        Matcher m = ZXY_PATH.matcher(uri);
        if (m.find()) return new int[] { Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)) };
        m = BING.matcher(uri);
        if (m.find()) {
            String key = m.group(1);
            int x = 0, y = 0;
            for (char c : key.toCharArray()) {
                int d = c - '0';
                x = x * 2 + (d & 1);
                y = y * 2 + ((d >> 1) & 1);
            }
            return new int[] { key.length(), x, y };
        }
        m = GOOGLE_PB.matcher(uri);
        if (m.find()) return new int[] { Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)) };
        Map<String, String> p = parseQuery(uri.replace('?', '&').replace('/', '&'));
        String z = p.containsKey("z") ? p.get("z") : p.get("zoom");
        if (z != null && p.containsKey("x") && p.containsKey("y")) {
            try { return new int[] { Integer.parseInt(z), Integer.parseInt(p.get("x")), Integer.parseInt(p.get("y")) }; }
            catch (NumberFormatException ignored) { }
        }
        String bbox = p.containsKey("BBOX") ? p.get("BBOX") : p.get("bbox");
        if (bbox != null) {
            // WMS EPSG:4326 minLng,minLat,maxLng,maxLat of one Web Mercator tile
            double[] b = parseNumbers(bbox);
            if (b.length < 4 || b[2] <= b[0]) return null;
            // A real WMS draws exactly the requested box; here the box width only picks a zoom,
            // and the tile holding the box centre supplies the colour. The zoom is 360° / width
            // rounded to a power of two: a width of 0.0879° gives about 4096 = 2^12, so zoom 12.
            int z2 = (int) Math.round(Math.log(360.0 / (b[2] - b[0])) / Math.log(2));
            int[] t = tileAt(z2, (b[1] + b[3]) / 2, (b[0] + b[2]) / 2);
            return new int[] { z2, t[0], t[1] };
        }
        return null;
    }

    /**
     * The tile archive MapDownloader reads for "<app>_<maxZoom>.map": int version, int name length,
     * name, then per tile int zoom, int x, int y, int size, PNG bytes; int 0 ends it. Tiles cover
     * the adventures tagged like the app name (all when none), zooms maxZoom-3 to maxZoom, each
     * zoom only if the archive stays within 4096 tiles.
     */
    private static byte[] tileArchive(String file) throws Exception {
        String app = file.substring(0, file.lastIndexOf('_'));
        int maxZoom = Integer.parseInt(file.substring(file.lastIndexOf('_') + 1, file.length() - 4));
        String tag = app.toLowerCase(Locale.US).replaceAll("[^a-z0-9]+", "_");
        double[] ext = null;
        for (boolean all : new boolean[] { false, true }) {
            for (JSONObject a : adventures()) {
                if (!all && !hasTag(a, tag)) continue;
                double[] b = bounds(track(a));
                ext = ext == null ? b : new double[] { Math.min(ext[0], b[0]), Math.min(ext[1], b[1]), Math.max(ext[2], b[2]), Math.max(ext[3], b[3]) };
            }
            if (ext != null) break;
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        java.io.DataOutputStream out = new java.io.DataOutputStream(bos);
        byte[] name = bytes(app);
        out.writeInt(1);
        out.writeInt(name.length);
        out.write(name);
        int count = 0;
        for (int z = Math.max(1, maxZoom - 3); ext != null && z <= maxZoom; z++) {
            int[] t0 = tileAt(z, ext[2], ext[1]), t1 = tileAt(z, ext[0], ext[3]);
            if (count + (t1[0] - t0[0] + 1) * (t1[1] - t0[1] + 1) > 4096) continue;
            for (int x = t0[0]; x <= t1[0]; x++) {
                for (int y = t0[1]; y <= t1[1]; y++, count++) {
                    byte[] png = tilePng(z, x, y);
                    out.writeInt(z); out.writeInt(x); out.writeInt(y); out.writeInt(png.length);
                    out.write(png);
                }
            }
        }
        out.writeInt(0);
        return bos.toByteArray();
    }

    /** Web Mercator tile {x, y} holding a point. */
    private static int[] tileAt(int z, double lat, double lon) {
        double r = Math.toRadians(lat), n = 1 << z;
        return new int[] { (int) Math.floor((lon + 180) / 360 * n), (int) Math.floor((1 - Math.log(Math.tan(r) + 1 / Math.cos(r)) / Math.PI) / 2 * n) };
    }

    /** 256x256 PNG whose colour follows z/x/y, with a darker border and a quadrant mark. */
    public static byte[] tilePng(int z, int x, int y) throws IOException {
        // Real tile sources return map imagery; here every tile is a flat colour hashed from
        // z/x/y. A darker border and a top bar 8 px wide per zoom step (zoom mod 16, plus one) let
        // tests tell tiles and zooms apart, but no map can be read from them.
        return png(256, 256, (z * 73856093) ^ (x * 19349663) ^ (y * 83492791), z);
    }

    private static byte[] png(int w, int h, int seed, int mark) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        Color c = new Color(96 + (seed & 0x7f), 96 + ((seed >> 8) & 0x7f), 96 + ((seed >> 16) & 0x7f));
        g.setColor(c);
        g.fillRect(0, 0, w, h);
        g.setColor(c.darker());
        g.drawRect(0, 0, w - 1, h - 1);
        g.fillRect(0, 0, Math.min(w, 8 * (mark % 16 + 1)), 8);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    // ------------------------------------------------------------------ helpers

    static double haversine(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371008.8 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static double[] parseNumbers(String s) {
        if (s == null) return new double[0];
        String[] parts = s.split(",");
        double[] v = new double[parts.length];
        for (int i = 0; i < parts.length; i++) {
            try { v[i] = Double.parseDouble(parts[i].trim()); } catch (NumberFormatException e) { return new double[0]; }
        }
        return v;
    }

    private static double num(Map<String, String> q, String key) {
        double[] v = parseNumbers(q.get(key));
        if (v.length == 0) throw new IllegalArgumentException("missing or bad " + key);
        return v[0];
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> map = new LinkedHashMap<>();
        if (query == null) return map;
        for (String pair : query.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) map.put(pair.substring(0, i), decode(pair.substring(i + 1)));
        }
        return map;
    }

    private static String decode(String s) { try { return URLDecoder.decode(s, "UTF-8"); } catch (Exception e) { return s; } }

    /** The "data" field of a form body; the app sends it without URL-encoding, so decode only when needed. */
    private static String formData(String body) {
        String v = body.startsWith("data=") ? body.substring(5) : body;
        return v.trim().startsWith("{") ? v : decode(v);
    }

    private static JSONObject readJson(File f) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static byte[] bytes(String s) { return s.getBytes(StandardCharsets.UTF_8); }
    private static void sendJson(HttpExchange ex, JSONObject json) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", bytes(json.toString()));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, data.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(data); }
    }

    /** Runs the stub until killed: prints the base URL. */
    public static void main(String[] args) throws Exception {
        System.out.println(start());
    }
}
