// Stand-in for the outside HTTP servers that can't be had here, one JDK-only program on 127.0.0.1:
// - the site's upload script: a multipart POST to any other path; the posted file is stored under
//   the name posted, and the reply is "OK <name> <bytes>", or "FAIL no file" without a file;
// - the places search: GET /maps/api/place/nearbysearch/json?location=LAT,LNG&radius=R answers the
//   places of places.tsv that lie within R metres, in the file's order;
// - the store's listing page: GET /store/apps/details?id=PKG shows the version of PKG in store.tsv,
//   404 for an unknown package.
// Alone: java stubs/server/standin/StandInServer.java [port [upload folder]] from the project root.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandInServer {
    public static final Path DATA = Paths.get("stubs", "server");
    private static final Pattern FILE_NAME = Pattern.compile("filename=\"([^\"]*)\"");

    public final HttpServer server;
    public final Path uploads;

    public StandInServer(int port, Path uploads) throws IOException {
        this.uploads = Files.createDirectories(uploads);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> query = query(ex.getRequestURI().getRawQuery());
        try {
            if (path.equals("/maps/api/place/nearbysearch/json")) {
                String[] at = query.get("location").split(",");
                reply(ex, 200, "application/json", places(Double.parseDouble(at[0]), Double.parseDouble(at[1]), Double.parseDouble(query.get("radius"))));
            } else if (path.equals("/store/apps/details")) {
                String version = table("store.tsv").get(query.get("id"));
                reply(ex, version == null ? 404 : 200, "text/html", version == null ? "<html><body>Not Found</body></html>"
                        : "<html><body><h1>" + query.get("id") + "</h1><div itemprop=\"softwareVersion\"> " + version + " </div></body></html>");
            } else if (ex.getRequestMethod().equals("POST")) {
                reply(ex, 200, "text/plain", upload(ex));
            } else {
                reply(ex, 404, "text/plain", "not found");
            }
        } catch (RuntimeException e) {
            reply(ex, 400, "text/plain", "bad request: " + e);
        }
    }

    // Places within radius metres of lat,lng, as the places search answers them.
    private String places(double lat, double lng, double radius) throws IOException {
        StringBuilder out = new StringBuilder();
        for (String line : Files.readAllLines(DATA.resolve("places.tsv"))) {
            String[] f = line.split("\t");
            if (line.startsWith("#") || f.length < 3 || metres(lat, lng, Double.parseDouble(f[1]), Double.parseDouble(f[2])) > radius) {
                continue;
            }
            out.append(out.length() == 0 ? "" : ",").append("{\"name\":\"").append(f[0].replace("\\", "\\\\").replace("\"", "\\\""))
                    .append("\",\"geometry\":{\"location\":{\"lat\":").append(f[1]).append(",\"lng\":").append(f[2]).append("}}}");
        }
        return "{\"status\":\"" + (out.length() == 0 ? "ZERO_RESULTS" : "OK") + "\",\"results\":[" + out + "]}";
    }

    static double metres(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }

    // Stores each file part of a multipart/form-data body under its own file name.
    private String upload(HttpExchange ex) throws IOException {
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        int at = type.indexOf("boundary=");
        if (at < 0) {
            return "FAIL not multipart";
        }
        // ISO-8859-1 keeps each byte as one char, so the file's bytes come back unchanged
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        List<String> stored = new ArrayList<>();
        for (String part : body.split("--" + type.substring(at + 9).replace("\"", ""))) {
            int head = part.indexOf("\r\n\r\n");
            Matcher name = FILE_NAME.matcher(head < 0 ? "" : part.substring(0, head));
            if (!name.find() || name.group(1).isEmpty()) {
                continue;
            }
            byte[] content = part.substring(head + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
            Path file = uploads.resolve(Paths.get(name.group(1)).getFileName());
            Files.write(file, content);
            stored.add(file.getFileName() + " " + content.length);
        }
        return stored.isEmpty() ? "FAIL no file" : "OK " + String.join(", ", stored);
    }

    private static Map<String, String> table(String file) throws IOException {
        Map<String, String> rows = new HashMap<>();
        for (String line : Files.readAllLines(DATA.resolve(file))) {
            String[] f = line.split("\t");
            if (!line.startsWith("#") && f.length > 1) {
                rows.put(f[0], f[1]);
            }
        }
        return rows;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> params = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static void reply(HttpExchange ex, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        StandInServer s = new StandInServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
                Paths.get(args.length > 1 ? args[1] : "target/stand-in-uploads"));
        System.out.println("stand-in server on " + s.url());
    }
}
