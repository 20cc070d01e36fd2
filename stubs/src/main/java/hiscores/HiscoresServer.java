// Stand-in for the public Old School hiscores service: answers /m=<mode endpoint>/index_lite.json?player=NAME from a data file, 404 for a player not in it.
package hiscores;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class HiscoresServer {
    private static final Pattern PATH = Pattern.compile("/m=([^/]+)/index_lite\\.json");

    private HiscoresServer() {}

    /** Usage: HiscoresServer PORT [DATA_FILE], run from the project's root; serves on 127.0.0.1 until stopped. */
    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), Path.of(args.length > 1 ? args[1] : "stubs/src/main/java/hiscores/players.json"));
        System.out.println("Hiscores stand-in at http://127.0.0.1:" + server.getAddress().getPort() + "/m=");
    }

    /** Port 0 takes a free port. The data file maps each mode's endpoint to the profiles listed on it. */
    public static HttpServer start(int port, Path data) throws IOException {
        JsonObject modes;
        try (Reader reader = Files.newBufferedReader(data, StandardCharsets.UTF_8)) {
            modes = JsonParser.parseReader(reader).getAsJsonObject();
        }
        // Plain HTTP, unlike the public hiscores service, which is served over HTTPS.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            JsonObject profile = find(modes, exchange.getRequestURI());
            byte[] body = (profile == null ? "404 - Page not found" : profile.toString()).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", profile == null ? "text/plain" : "application/json");
            exchange.sendResponseHeaders(profile == null ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    private static JsonObject find(JsonObject modes, URI uri) {
        Matcher path = PATH.matcher(uri.getPath());
        String player = null;
        for (String pair : uri.getRawQuery() == null ? new String[0] : uri.getRawQuery().split("&")) {
            if (pair.startsWith("player=")) player = URLDecoder.decode(pair.substring(7), StandardCharsets.UTF_8).trim();
        }
        if (!path.matches() || player == null || !modes.has(path.group(1))) return null;
        for (JsonElement profile : modes.getAsJsonArray(path.group(1))) {
            if (profile.getAsJsonObject().get("name").getAsString().equalsIgnoreCase(player)) return profile.getAsJsonObject();
        }
        return null;
    }
}
