// Stand-in for the analytics report server, on loopback with the JDK's HTTP server: answers the
// domain probe's HEAD with 200 and keeps the JSON array of events POSTed to /<appId> (200).
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ReportServer {
    private final HttpServer http;
    private final List<JSONObject> events = new CopyOnWriteArrayList<>();

    private ReportServer(HttpServer http) {
        this.http = http;
    }

    /** Starts on 127.0.0.1 at the port (0 picks a free one). */
    public static ReportServer start(int port) {
        try {
            HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            ReportServer server = new ReportServer(http);
            http.createContext("/", server::handle);
            http.start();
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** A copy of the events received so far, in arrival order. */
    public List<JSONObject> received() {
        return new ArrayList<>(events);
    }

    public void clear() {
        events.clear();
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            if ("HEAD".equals(method)) {
                exchange.sendResponseHeaders(200, -1);
            } else if ("POST".equals(method)) {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                List<JSONObject> batch = new ArrayList<>();
                try {
                    JSONArray array = new JSONArray(body);
                    for (int i = 0; i < array.length(); i++) {
                        batch.add(array.getJSONObject(i));
                    }
                } catch (JSONException e) {
                    exchange.sendResponseHeaders(400, -1);
                    return;
                }
                events.addAll(batch);
                exchange.sendResponseHeaders(200, -1);
            } else {
                exchange.sendResponseHeaders(405, -1);
            }
        } finally {
            exchange.close();
        }
    }

    /** Runs the server until the process ends; the port is the first argument (default 18080). */
    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        ReportServer server = start(port);
        System.out.println("ReportServer listening on 127.0.0.1:" + server.port());
        Thread.currentThread().join();
    }
}
