// Stand-in for the app's API server, on loopback with the JDK's HTTP server: POST movie/engagement
// counts each engagement once per id (session_id, else event_id) and answers
// {"code":200,"msg":"ok","data":{"counted":true}} the first time, {"duplicate":true} after.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class ApiServer {
    private final HttpServer http;
    private final Set<String> counted = ConcurrentHashMap.newKeySet();

    private ApiServer(HttpServer http) {
        this.http = http;
    }

    /** Starts on 127.0.0.1 at the port (0 picks a free one). */
    public static ApiServer start(int port) {
        try {
            HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            ApiServer server = new ApiServer(http);
            http.createContext("/movie/engagement", server::handleEngagement);
            http.start();
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** How many distinct ids have been counted. */
    public int count() {
        return counted.size();
    }

    public void stop() {
        http.stop(0);
    }

    private void handleEngagement(HttpExchange exchange) throws IOException {
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(405, -1);
                return;
            }
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] answer;
            try {
                JSONObject params = new JSONObject(body);
                String id = params.optString("session_id", params.optString("event_id"));
                JSONObject data = new JSONObject();
                data.put(counted.add(id) ? "counted" : "duplicate", true);
                JSONObject envelope = new JSONObject();
                envelope.put("code", 200);
                envelope.put("msg", "ok");
                envelope.put("data", data);
                answer = envelope.toString().getBytes(StandardCharsets.UTF_8);
            } catch (JSONException e) {
                exchange.sendResponseHeaders(400, -1);
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        } finally {
            exchange.close();
        }
    }

    /** Runs the server until the process ends; the port is the first argument (default 18081). */
    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18081;
        ApiServer server = start(port);
        System.out.println("ApiServer listening on 127.0.0.1:" + server.port());
        Thread.currentThread().join();
    }
}
