package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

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
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the event server EventTracker sends to (its "events_url" setting): takes the XML events
 * (POST /event) and the scan pictures (POST /picture?name=...), keeps them in memory and, when given a
 * folder, also as files there (event-N.xml, the pictures under their names), and answers JSON.
 */
public class EventServer implements HttpHandler {

    private static final Pattern EVENT_NAME = Pattern.compile("^<event name=\"([^\"]+)\">");

    private final File folder;
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    private final Map<String, byte[]> pictures = Collections.synchronizedMap(new LinkedHashMap<String, byte[]>());
    private HttpServer server;

    /** folder may be null: then what the server took is kept in memory only. */
    public EventServer(File folder) {
        this.folder = folder;
    }

    /** Starts on a free port of 127.0.0.1 and returns the base URL, without a trailing slash. */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The events taken so far, as sent. */
    public List<String> events() {
        return new ArrayList<>(events);
    }

    /** The pictures taken so far, by name. */
    public Map<String, byte[]> pictures() {
        return new LinkedHashMap<>(pictures);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        byte[] body = readAll(exchange.getRequestBody());
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        int status = 200;
        String answer;
        if (!exchange.getRequestMethod().equals("POST")) {
            status = 405;
            answer = "{\"status\":\"error\",\"message\":\"POST only\"}";
        } else if (path.equals("/event")) {
            String event = new String(body, StandardCharsets.UTF_8);
            Matcher name = EVENT_NAME.matcher(event);
            if (name.find()) {
                events.add(event);
                save("event-" + events.size() + ".xml", body);
                answer = "{\"status\":\"ok\",\"event\":\"" + name.group(1) + "\",\"count\":" + events.size() + "}";
            } else {
                status = 400;
                answer = "{\"status\":\"error\",\"message\":\"not an event\"}";
            }
        } else if (path.equals("/picture") && query != null && query.startsWith("name=") && body.length > 0) {
            String name = new File(URLDecoder.decode(query.substring(5), "UTF-8")).getName();
            pictures.put(name, body);
            save(name, body);
            answer = "{\"status\":\"ok\",\"picture\":\"" + name + "\",\"bytes\":" + body.length + "}";
        } else {
            status = 404;
            answer = "{\"status\":\"error\",\"message\":\"unknown request\"}";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private void save(String name, byte[] data) throws IOException {
        if (folder != null) {
            folder.mkdirs();
            Files.write(new File(folder, name).toPath(), data);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
