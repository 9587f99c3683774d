/*
 * SiteServer: a small local stand-in for the three outside servers the library talks to:
 *   1. the positioning server   POST /api/v1/sites/{siteID}/stations/{stationId}/locate/
 *   2. the radio-map bundle server  GET /api/v1/venues/{venueId}/nibundle?levels=1,2
 *   3. the camera recognition server  POST /api/v1/sites/{siteID}/tracking/
 * All answers are computed from a site file (see stubs/site.txt for its line syntax): positions
 * by nearest survey sample in signal space, bundles by training each level's samples into grids.
 * The camera recognition part is a plain stand-in: a picture is recognised only when the SHA-256
 * of the posted bytes equals a reference picture's; there is no other image analysis.
 *
 * JDK only. Run: java stubs/SiteServer.java --port N --data stubs/site.txt
 * Binds 127.0.0.1; --port 0 takes a free port. The bound port is printed alone on the first line.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SiteServer {

    record Sample(int level, double lat, double lng, Map<String, Integer> rss) {}

    record Picture(String siteId, int level, double lat, double lng, double roc, String sha256) {}

    static final double EARTH_RADIUS = 6371000;
    static final Pattern LOCATE = Pattern.compile("/api/v1/sites/([^/]+)/stations/([^/]+)/locate/?");
    static final Pattern BUNDLE = Pattern.compile("/api/v1/venues/([^/]+)/nibundle/?");
    static final Pattern TRACKING = Pattern.compile("/api/v1/sites/([^/]+)/tracking/?");

    static String user, password, siteId;
    static final List<Integer> levels = new ArrayList<>();
    static final List<Sample> samples = new ArrayList<>();
    static final List<Picture> pictures = new ArrayList<>();
    static final Set<String> knownKeys = new HashSet<>();

    /** A request that ends in an error status. */
    static class Fail extends Exception {
        final int status;
        Fail(int status, String message) { super(message); this.status = status; }
    }

    public static void main(String[] args) throws Exception {
        int port = -1;
        String data = null;
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--port")) port = Integer.parseInt(args[i + 1]);
            else if (args[i].equals("--data")) data = args[i + 1];
        }
        if (port < 0 || data == null) {
            System.err.println("usage: java stubs/SiteServer.java --port N --data stubs/site.txt");
            System.exit(2);
        }
        load(Path.of(data));
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", SiteServer::handle);
        server.start();
        System.out.println(server.getAddress().getPort());
        System.out.flush();
    }

    // ---- site file ----

    static void load(Path file) throws IOException {
        int n = 0;
        for (String raw : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            n++;
            String line = raw.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] t = line.split("\\s+");
            try {
                switch (t[0]) {
                    case "account" -> { user = t[1]; password = t[2]; }
                    case "site" -> siteId = t[1];
                    case "levels" -> { for (int i = 1; i < t.length; i++) levels.add(Integer.parseInt(t[i])); }
                    case "picture" -> pictures.add(new Picture(t[1], Integer.parseInt(t[2]), Double.parseDouble(t[3]),
                            Double.parseDouble(t[4]), Double.parseDouble(t[5]), t[6].toLowerCase()));
                    default -> {
                        Map<String, Integer> rss = new LinkedHashMap<>();
                        for (int i = 3; i < t.length; i++) {
                            int c = t[i].indexOf(':');
                            String key = t[i].substring(0, c).toUpperCase();
                            rss.put(key, (int) Double.parseDouble(t[i].substring(c + 1)));
                            knownKeys.add(key);
                        }
                        samples.add(new Sample(Integer.parseInt(t[0]), Double.parseDouble(t[1]), Double.parseDouble(t[2]), rss));
                    }
                }
            } catch (RuntimeException e) {
                throw new IOException(file + ":" + n + ": cannot read line: " + raw, e);
            }
        }
        if (user == null || siteId == null) throw new IOException(file + ": needs an account and a site line");
        for (Sample s : samples)
            if (!levels.contains(s.level())) throw new IOException(file + ": sample on unlisted level " + s.level());
    }

    // ---- HTTP ----

    static void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod(), path = ex.getRequestURI().getPath();
            Matcher m;
            if (method.equals("POST") && (m = LOCATE.matcher(path)).matches()) {
                checkAuth(ex);
                String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                send(ex, 200, "application/json", locate(m.group(1), parseForm(body)).getBytes(StandardCharsets.UTF_8));
            } else if (method.equals("GET") && (m = BUNDLE.matcher(path)).matches()) {
                checkAuth(ex);
                String levelsParam = parseForm(Objects.toString(ex.getRequestURI().getRawQuery(), "")).get("levels");
                send(ex, 200, "application/octet-stream", bundle(m.group(1), levelsParam));
            } else if (method.equals("POST") && (m = TRACKING.matcher(path)).matches()) {
                checkAuth(ex);
                send(ex, 200, "application/json", track(m.group(1), ex.getRequestBody().readAllBytes()).getBytes(StandardCharsets.UTF_8));
            } else {
                throw new Fail(404, "not found");
            }
        } catch (Fail f) {
            if (f.status == 401) ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"site\"");
            send(ex, f.status, "application/json", ("{\"error\": \"" + f.getMessage() + "\"}").getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "application/json", "{\"error\": \"internal\"}".getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }

    static void checkAuth(HttpExchange ex) throws Fail {
        String want = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        String got = ex.getRequestHeaders().getFirst("Authorization");
        if (got == null || !got.trim().equals(want)) throw new Fail(401, "unauthorized");
    }

    static Map<String, String> parseForm(String s) {
        Map<String, String> out = new HashMap<>();
        for (String part : s.split("&")) {
            if (part.isEmpty()) continue;
            int eq = part.indexOf('=');
            String k = eq < 0 ? part : part.substring(0, eq), v = eq < 0 ? "" : part.substring(eq + 1);
            out.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return out;
    }

    /** Parses a comma list of level ids; empty or missing means all levels. */
    static List<Integer> parseLevels(String s, int badStatus) throws Fail {
        if (s == null || s.isBlank()) return new ArrayList<>(levels);
        List<Integer> out = new ArrayList<>();
        for (String t : s.split(",")) {
            try { out.add(Integer.parseInt(t.trim())); }
            catch (NumberFormatException e) { throw new Fail(badStatus, "bad level: " + t.trim()); }
        }
        return out;
    }

    // ---- 1. positioning ----

    static String locate(String site, Map<String, String> form) throws Fail {
        if (!site.equals(siteId)) throw new Fail(404, "unknown site");
        String scans = form.get("scans");
        if (scans == null) throw new Fail(400, "missing scans");
        Map<String, Integer> scan = new HashMap<>();
        for (String entry : scans.split(";")) {
            if (entry.isBlank()) continue;
            int c = entry.indexOf(',');
            if (c < 0) throw new Fail(400, "bad scan entry");
            int rss;
            try { rss = Integer.parseInt(entry.substring(c + 1).trim()); }
            catch (NumberFormatException e) { throw new Fail(400, "bad scan rssi"); }
            String key = entry.substring(0, c).trim().toUpperCase();
            if (knownKeys.contains(key)) scan.merge(key, rss, Math::max);   // unknown keys are left out
        }
        List<Integer> wanted = parseLevels(form.get("levels"), 400);

        // Signal distance to every sample of the wanted levels that shares at least one key.
        List<double[]> ranked = new ArrayList<>();   // {distance, sample index}
        for (int i = 0; i < samples.size(); i++) {
            Sample s = samples.get(i);
            if (!wanted.contains(s.level())) continue;
            boolean shares = false;
            double sum = 0;
            for (Map.Entry<String, Integer> e : scan.entrySet()) {
                Integer have = s.rss().get(e.getKey());
                shares |= have != null;
                double d = e.getValue() - (have != null ? have : -100);
                sum += d * d;
            }
            if (shares) ranked.add(new double[] {Math.sqrt(sum), i});
        }
        if (ranked.isEmpty()) return "{}";
        ranked.sort(Comparator.comparingDouble(r -> r[0]));

        Sample best = samples.get((int) ranked.get(0)[1]);
        double spread = 0;
        int k = Math.min(3, ranked.size());
        for (int j = 1; j < k; j++) {
            Sample o = samples.get((int) ranked.get(j)[1]);
            spread += haversine(best.lat(), best.lng(), o.lat(), o.lng());
        }
        double prec = Math.max(1.0, k > 1 ? spread / (k - 1) : 1.0);
        return String.format(Locale.ROOT, "{\"levelId\": %d, \"lat\": %.7f, \"lng\": %.7f, \"prec\": %.2f, \"source\": \"its\"}",
                best.level(), best.lat(), best.lng(), prec);
    }

    // ---- 2. radio-map bundle ----

    static byte[] bundle(String venue, String levelsParam) throws Fail {
        if (!venue.equals(siteId)) throw new Fail(404, "unknown venue");
        List<Integer> wanted = parseLevels(levelsParam, 404);
        for (int l : wanted) if (!levels.contains(l)) throw new Fail(404, "unknown level " + l);
        Pb out = new Pb();
        for (int l : wanted) {
            List<Sample> ss = new ArrayList<>();
            for (Sample s : samples) if (s.level() == l) ss.add(s);
            if (!ss.isEmpty()) out.bytes(1, levelBundle(l, ss));   // untrained levels are left out
        }
        return out.toBytes();
    }

    static byte[] levelBundle(int level, List<Sample> ss) {
        double minLat = Double.MAX_VALUE, minLng = Double.MAX_VALUE, maxLat = -Double.MAX_VALUE, maxLng = -Double.MAX_VALUE;
        for (Sample s : ss) {
            minLat = Math.min(minLat, s.lat()); maxLat = Math.max(maxLat, s.lat());
            minLng = Math.min(minLng, s.lng()); maxLng = Math.max(maxLng, s.lng());
        }
        double[] origin = destination(minLat, minLng, 225, 30), far = destination(maxLat, maxLng, 45, 30);
        double lat0 = origin[0], lng0 = origin[1];
        double perLat = haversine(lat0, lng0, lat0 + 1e-6, lng0), perLng = haversine(lat0, lng0, lat0, lng0 + 1e-6);
        double maxX = perLat * ((far[0] - lat0) / 1e-6), maxY = perLng * ((far[1] - lng0) / 1e-6);
        int cols = 1 + (int) (maxY / 1.0), rows = 1 + (int) (maxX / 1.0);
        int mCols = 1 + (int) (maxY / 10.0), mRows = 1 + (int) (maxX / 10.0);

        // Per AP (in order of first appearance): base cell -> {sum of RSS, count}.
        TreeSet<Integer> trained = new TreeSet<>(), trainedM = new TreeSet<>();
        Map<String, TreeMap<Integer, int[]>> apCells = new LinkedHashMap<>();
        for (Sample s : ss) {
            int xi = (int) (perLat * ((s.lat() - lat0) / 1e-6) / 1.0), yi = (int) (perLng * ((s.lng() - lng0) / 1e-6) / 1.0);
            int cell = xi * cols + yi;
            trained.add(cell);
            trainedM.add((xi / 10) * mCols + yi / 10);
            for (Map.Entry<String, Integer> e : s.rss().entrySet()) {
                int[] acc = apCells.computeIfAbsent(e.getKey(), k -> new TreeMap<>()).computeIfAbsent(cell, k -> new int[2]);
                acc[0] += e.getValue();
                acc[1]++;
            }
        }

        Pb lb = new Pb();
        lb.int32(1, level);
        lb.bytes(2, grid(lat0, lng0, cols, rows, 1.0));
        lb.bytes(3, grid(lat0, lng0, mCols, mRows, 10.0));
        for (int c : trained) lb.int32(4, c);
        for (int c : trainedM) lb.int32(5, c);
        int index = 0;
        for (Map.Entry<String, TreeMap<Integer, int[]>> ap : apCells.entrySet()) {
            // Group this AP's cells by macro cell.
            TreeMap<Integer, List<Integer>> byMacro = new TreeMap<>();
            for (int cell : ap.getValue().keySet())
                byMacro.computeIfAbsent((cell / cols / 10) * mCols + (cell % cols) / 10, k -> new ArrayList<>()).add(cell);
            Pb apData = new Pb();
            apData.int32(1, index++);
            apData.bytes(2, ap.getKey().getBytes(StandardCharsets.UTF_8));
            for (Map.Entry<Integer, List<Integer>> mc : byMacro.entrySet()) {
                Pb info = new Pb();
                info.int32(1, mc.getKey());
                int n = mc.getValue().size();
                int[] avg = new int[n], cnt = new int[n];
                for (int i = 0; i < n; i++) {
                    int[] acc = ap.getValue().get(mc.getValue().get(i));
                    avg[i] = (int) Math.round((double) acc[0] / acc[1]);
                    cnt[i] = acc[1];
                }
                for (int c : mc.getValue()) info.int32(2, c);
                for (int a : avg) info.sint32(3, a);
                for (int c : cnt) info.int32(4, c);
                double mean = 0, meanSq = 0;
                for (int a : avg) { mean += a; meanSq += (double) a * a; }
                mean /= n;
                meanSq /= n;
                double std = Math.sqrt(Math.max(0, meanSq - mean * mean));
                info.sint32(5, (int) mean);
                info.dbl(6, Math.min(20, Math.max(3, std)));
                apData.bytes(3, info.toBytes());
            }
            lb.bytes(6, apData.toBytes());
        }
        byte[] valid = new byte[1 + cols * rows / 8];
        for (int c : trained) valid[c / 8] |= (byte) (1 << (c % 8));
        lb.bytes(7, valid);
        return lb.toBytes();
    }

    static byte[] grid(double lat0, double lng0, int cols, int rows, double size) {
        Pb g = new Pb();
        g.dbl(1, lat0);
        g.dbl(2, lng0);
        g.int32(3, cols);
        g.int32(4, rows);
        g.dbl(5, size);
        return g.toBytes();
    }

    /** Minimal protobuf writer: varints, zigzag sint32, fixed64 doubles, length-delimited bytes. */
    static class Pb {
        final ByteArrayOutputStream buf = new ByteArrayOutputStream();

        void varint(long v) {
            while ((v & ~0x7FL) != 0) { buf.write((int) ((v & 0x7F) | 0x80)); v >>>= 7; }
            buf.write((int) v);
        }
        void tag(int field, int wireType) { varint(((long) field << 3) | wireType); }
        void int32(int field, int v) { tag(field, 0); varint(v); }   // negative values sign-extend to 10 bytes
        void sint32(int field, int v) { tag(field, 0); varint(((v << 1) ^ (v >> 31)) & 0xFFFFFFFFL); }
        void dbl(int field, double d) {
            tag(field, 1);
            long bits = Double.doubleToLongBits(d);
            for (int i = 0; i < 8; i++) buf.write((int) (bits >>> (8 * i)) & 0xFF);
        }
        void bytes(int field, byte[] b) { tag(field, 2); varint(b.length); buf.write(b, 0, b.length); }
        byte[] toBytes() { return buf.toByteArray(); }
    }

    // ---- 3. camera recognition (hash match only) ----

    static String track(String site, byte[] image) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(image)) hex.append(String.format("%02x", b));
        for (Picture p : pictures) {
            if (p.siteId().equals(site) && p.sha256().equals(hex.toString())) {
                return String.format(Locale.ROOT,
                        "{\"position\": {\"siteID\": \"%s\", \"levelID\": %d, \"lat\": %.7f, \"lng\": %.7f, \"roc\": %.2f}}",
                        p.siteId(), p.level(), p.lat(), p.lng(), p.roc());
            }
        }
        return "{}";
    }

    // ---- geometry (sphere of radius 6371000 m) ----

    static double haversine(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return EARTH_RADIUS * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** The point reached from (lat, lng) after going meters along the given bearing (degrees). */
    static double[] destination(double lat, double lng, double bearingDeg, double meters) {
        double d = meters / EARTH_RADIUS, br = Math.toRadians(bearingDeg);
        double la1 = Math.toRadians(lat), lo1 = Math.toRadians(lng);
        double la2 = Math.asin(Math.sin(la1) * Math.cos(d) + Math.cos(la1) * Math.sin(d) * Math.cos(br));
        double lo2 = lo1 + Math.atan2(Math.sin(br) * Math.sin(d) * Math.cos(la1), Math.cos(d) - Math.sin(la1) * Math.sin(la2));
        return new double[] {Math.toDegrees(la2), Math.toDegrees(lo2)};
    }
}
