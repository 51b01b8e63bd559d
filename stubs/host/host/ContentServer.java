package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Stand-in for the app's content server (the static files SplashActivity fetches and the ozone files):
 * serves the files under a folder (stubs/data/content by default) over HTTP on this machine. In .json and .html
 * files, {{base}} stands for the server's own base URL, so the links they hold lead back to it.
 */
public class ContentServer implements HttpHandler {

    private final File root;
    private HttpServer server;
    private String base;

    public ContentServer(File root) {
        this.root = root;
    }

    /** Starts on a free port of 127.0.0.1 and returns the base URL, ending with a slash. */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        return base;
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        File file = new File(root, exchange.getRequestURI().getPath()).getCanonicalFile();
        boolean found = file.isFile() && file.getPath().startsWith(root.getCanonicalPath());
        byte[] body = found ? Files.readAllBytes(file.toPath()) : "not found".getBytes("UTF-8");
        if (found && file.getName().matches(".*\\.(json|html)")) {
            body = new String(body, "UTF-8").replace("{{base}}", base).getBytes("UTF-8");
        }
        exchange.sendResponseHeaders(found ? 200 : 404, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
