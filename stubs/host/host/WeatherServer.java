package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Stand-in for the weather service the app asks for its city, temperature and UV index, and for its city search:
 * /api/geocode and /api/weather (WeatherAccess), /api/searchlocation (LocationAutoCompleteAdapter) and /api/conditions
 * (the older screens' legacy_weather_url, ?lat=&lon=). It finds the
 * nearest city of the table in stubs/data/weather/cities.csv, and computes the temperature from the city's climate,
 * the season and the hour, and the clear-sky UV index from the sun's height at that place and time.
 */
public class WeatherServer implements HttpHandler {

    private final List<String[]> cities = new ArrayList<>();
    private HttpServer server;
    /** When false, every request fails with 503, as when the service is down. */
    public volatile boolean up = true;

    public WeatherServer(File table) throws IOException {
        for (String line : Files.readAllLines(table.toPath())) {
            if (!line.startsWith("#") && !line.trim().isEmpty()) cities.add(line.split(","));
        }
    }

    /** Starts on a free port of 127.0.0.1 and returns the base URL, without a trailing slash. */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/", this);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        String path = exchange.getRequestURI().getPath();
        String body;
        try {
            if (!up) throw new IllegalStateException("down");
            if (path.endsWith("/searchlocation")) {
                body = addresses(search(query.get("address")));
            } else {
                double lat = Double.parseDouble(query.get("lat"));
                double lon = Double.parseDouble(query.get(path.endsWith("/conditions") ? "lon" : "long"));
                if (path.endsWith("/geocode")) {
                    List<String[]> nearest = new ArrayList<>();
                    nearest.add(nearest(lat, lon));
                    body = addresses(nearest);
                } else if (path.endsWith("/weather")) {
                    long now = System.currentTimeMillis();
                    body = "{\"result\":{\"weather\":{\"observation\":{\"metric\":{\"temp\":"
                            + Math.round(temperature(nearest(lat, lon), lat, lon, now)) + "},\"uv_index\":"
                            + Math.round(uvIndex(lat, lon, now)) + "}}}}";
                } else if (path.endsWith("/conditions")) {
                    long now = System.currentTimeMillis();
                    double celsius = temperature(nearest(lat, lon), lat, lon, now);
                    body = "{\"location\":{\"city\":\"" + nearest(lat, lon)[0] + "\"},\"current_observation\":{\"UV\":"
                            + Math.round(uvIndex(lat, lon, now)) + ",\"temp_c\":" + Math.round(celsius * 10) / 10.0
                            + ",\"temp_f\":" + Math.round((celsius * 9 / 5 + 32) * 10) / 10.0 + "}}";
                } else {
                    throw new IllegalArgumentException(path);
                }
            }
        } catch (RuntimeException e) {
            reply(exchange, up ? 400 : 503, "{\"error\":\"" + e.getMessage() + "\"}");
            return;
        }
        reply(exchange, 200, body);
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String addresses(List<String[]> found) {
        StringBuilder json = new StringBuilder("{\"result\":{\"weather\":{\"addresses\":[");
        for (int i = 0; i < found.size(); i++) {
            String[] city = found.get(i);
            json.append(i > 0 ? "," : "").append("{\"locality\":\"").append(city[0]).append("\",\"country\":\"").append(city[1])
                    .append("\",\"latitude\":\"").append(city[2]).append("\",\"longitude\":\"").append(city[3]).append("\"}");
        }
        return json.append("]}}}").toString();
    }

    List<String[]> search(String text) {
        List<String[]> found = new ArrayList<>();
        String wanted = text == null ? "" : text.trim().toLowerCase(Locale.ROOT);
        for (String[] city : cities) {
            if (!wanted.isEmpty() && city[0].toLowerCase(Locale.ROOT).contains(wanted)) found.add(city);
        }
        return found;
    }

    String[] nearest(double lat, double lon) {
        String[] best = null;
        double bestDistance = Double.MAX_VALUE;
        for (String[] city : cities) {
            double p1 = Math.toRadians(lat), p2 = Math.toRadians(Double.parseDouble(city[2]));
            double dl = Math.toRadians(lon - Double.parseDouble(city[3]));
            double distance = Math.acos(Math.max(-1, Math.min(1, Math.sin(p1) * Math.sin(p2) + Math.cos(p1) * Math.cos(p2) * Math.cos(dl))));
            if (distance < bestDistance) {
                bestDistance = distance;
                best = city;
            }
        }
        return best;
    }

    /** The city's mean, plus its season (warmest late July in the north, late January in the south), plus the day's swing. */
    static double temperature(String[] city, double lat, double lon, long time) {
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        utc.setTimeInMillis(time);
        double season = Math.cos(2 * Math.PI * (utc.get(Calendar.DAY_OF_YEAR) - 200) / 365.0) * Math.signum(lat);
        double solarHour = utc.get(Calendar.HOUR_OF_DAY) + utc.get(Calendar.MINUTE) / 60.0 + lon / 15;
        return Double.parseDouble(city[4]) + Double.parseDouble(city[5]) * season + 4 * Math.cos(2 * Math.PI * (solarHour - 15) / 24);
    }

    /** Clear-sky UV index, 12.5 cos(zenith)^2.42, from the sun's zenith angle; 0 while the sun is down. */
    static double uvIndex(double lat, double lon, long time) {
        double mu = cosZenith(lat, lon, time);
        return mu <= 0 ? 0 : 12.5 * Math.pow(mu, 2.42);
    }

    static double cosZenith(double lat, double lon, long time) {
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        utc.setTimeInMillis(time);
        double declination = Math.toRadians(-23.44) * Math.cos(2 * Math.PI * (utc.get(Calendar.DAY_OF_YEAR) + 10) / 365.0);
        double solarHour = utc.get(Calendar.HOUR_OF_DAY) + utc.get(Calendar.MINUTE) / 60.0 + lon / 15;
        double hourAngle = Math.toRadians(15 * (solarHour - 12));
        double phi = Math.toRadians(lat);
        return Math.sin(phi) * Math.sin(declination) + Math.cos(phi) * Math.cos(declination) * Math.cos(hourAngle);
    }
}
