package host;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the marketing SDK's server (sessions, campaigns, visit reports), a service not rebuilt here.
 * POST /handshake answers with a new session id, the device's ids and the "campaigns" and "push_links" of
 * marketing.json in its folder (stubs/data/marketing; "{{base}}" there stands for this server's address);
 * POST /visit keeps the "visit" and "previous_visits" it is sent. It keeps the handshakes and visits it
 * took, and serves the other files of its folder (campaign pages).
 */
public class MarketingServer extends ContentServer {

    private final File root;
    private String base;
    private final List<JSONObject> handshakes = new ArrayList<>();
    private final List<JSONObject> visits = new ArrayList<>();
    private final Map<String, String> pritatixIds = new HashMap<>();

    public MarketingServer(File root) {
        super(root);
        this.root = root;
    }

    @Override
    public String start() throws IOException {
        base = super.start();
        return base;
    }

    public synchronized List<JSONObject> handshakes() {
        return new ArrayList<>(handshakes);
    }

    public synchronized List<JSONObject> visits() {
        return new ArrayList<>(visits);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            super.handle(exchange);
            return;
        }
        String path = exchange.getRequestURI().getPath();
        JSONObject answer;
        try (Scanner scanner = new Scanner(exchange.getRequestBody(), "UTF-8")) {
            JSONObject request = new JSONObject(scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "{}");
            answer = path.endsWith("/handshake") ? handshake(request) : path.endsWith("/visit") ? visit(request) : null;
        } catch (Exception e) {
            answer = null;
        }
        byte[] body = (answer == null ? "{\"error\":\"bad request\"}" : answer.toString()).getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(answer == null ? 400 : 200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private synchronized JSONObject handshake(JSONObject request) throws Exception {
        handshakes.add(request);
        String data = new String(Files.readAllBytes(new File(root, "marketing.json").toPath()), "UTF-8");
        JSONObject answer = new JSONObject(data.replace("{{base}}", base));
        String pritatixId = request.optString("pritatix_id", null);
        if (pritatixId == null) {
            String deviceId = request.optString("device_id");
            pritatixId = pritatixIds.containsKey(deviceId) ? pritatixIds.get(deviceId) : "P" + (pritatixIds.size() + 1);
            pritatixIds.put(deviceId, pritatixId);
        }
        answer.put("session_id", String.valueOf(handshakes.size()));
        answer.put("pritatix_id", pritatixId);
        answer.put("device_public_id", "D-" + pritatixId);
        return answer;
    }

    private synchronized JSONObject visit(JSONObject request) throws Exception {
        if (request.has("visit")) {
            visits.add(request.getJSONObject("visit"));
        }
        JSONArray previous = request.optJSONArray("previous_visits");
        for (int i = 0; previous != null && i < previous.length(); i++) {
            visits.add(previous.getJSONObject(i));
        }
        return new JSONObject().put("status", "ok");
    }
}
