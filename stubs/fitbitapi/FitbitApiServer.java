// Stand-in for the Fitbit Web API: the Fitbit cloud and the tracker that feeds it are a service
// and a device that aren't on these machines. It answers the one request the app makes,
// GET /1/user/{user}/activities/date/{yyyy-MM-dd}.json, from an activity file that it reads
// afresh on every request: lines of yyyy-MM-dd,caloriesOut,steps,veryActiveMinutes. Rewriting
// the file between requests plays a sync of new activity. Only the token that the sign-in
// handed out (whoever plays the sign-in chooses it) is accepted.
package fitbitapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FitbitApiServer {
    private static final Pattern ACTIVITIES = Pattern.compile("/1/user/[^/]+/activities/date/(\\d{4}-\\d{2}-\\d{2})\\.json");

    private final HttpServer _server;
    private final Path _activityFile;
    private final String _token;
    private final List<String> _requests = Collections.synchronizedList(new ArrayList<>());

    /** Binds 127.0.0.1 on the given port (0 for any free one) and starts serving. */
    public FitbitApiServer(int port, Path activityFile, String token) throws IOException {
        _activityFile = activityFile;
        _token = token;
        _server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        _server.createContext("/", this::handle);
        _server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + _server.getAddress().getPort();
    }

    /** Each request seen, as "path Authorization-header". */
    public List<String> requests() {
        synchronized (_requests) {
            return new ArrayList<>(_requests);
        }
    }

    public void stop() {
        _server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        _requests.add(path + " " + authorization);

        Matcher matcher = ACTIVITIES.matcher(path);
        if (!"GET".equals(exchange.getRequestMethod()) || !matcher.matches()) {
            answer(exchange, 404, error("not_found", "Unknown resource " + path));
        } else if (_token == null || _token.isEmpty() || !("Bearer " + _token).equals(authorization)) {
            answer(exchange, 401, error("invalid_token", "Access token invalid: " + authorization));
        } else {
            String summary = summaryFor(matcher.group(1));
            if (summary == null) {
                answer(exchange, 404, error("not_found", "No activity on " + matcher.group(1)));
            } else {
                answer(exchange, 200, summary);
            }
        }
    }

    private String summaryFor(String date) throws IOException {
        for (String line : Files.readAllLines(_activityFile, StandardCharsets.UTF_8)) {
            String[] fields = line.trim().split("\\s*,\\s*");
            if (fields.length == 4 && fields[0].equals(date)) {
                return "{\"summary\":{\"caloriesOut\":" + Integer.parseInt(fields[1])
                        + ",\"steps\":" + Integer.parseInt(fields[2])
                        + ",\"veryActiveMinutes\":" + Integer.parseInt(fields[3]) + "}}";
            }
        }
        return null;
    }

    private static String error(String type, String message) {
        return "{\"errors\":[{\"errorType\":\"" + type + "\",\"message\":\"" + message.replace("\"", "'") + "\"}],\"success\":false}";
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
