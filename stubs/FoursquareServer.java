/*
 * Stand-in for Foursquare's servers, which can't be had here: a small HTTPS server on
 * 127.0.0.1:443 that answers the app's fixed https://foursquare.com/ and
 * https://api.foursquare.com/ URLs (stubs/hosts points both names here). Every answer is computed
 * from the request and from a JSON data file, read anew on each request: "user" is the signed-in
 * user, with the ids of their "friends", and "users" holds what is known of each of them.
 *
 * By itself: java stubs/FoursquareServer.java stubs/foursquare.json [key store] [password]
 * (the key store, made by the build, defaults to target/foursquare.p12).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class FoursquareServer {

    static final String PHOTOS = "https://api.foursquare.com/photos/";

    final Path dataFile;
    final Set<String> codes = ConcurrentHashMap.newKeySet();
    final Set<String> tokens = ConcurrentHashMap.newKeySet();
    final SecureRandom random = new SecureRandom();
    HttpsServer server;

    public FoursquareServer(Path dataFile) {
        this.dataFile = dataFile;
    }

    public static void main(String[] args) throws Exception {
        new FoursquareServer(Path.of(args[0])).start(args.length > 1 ? args[1] : "target/foursquare.p12",
                args.length > 2 ? args[2] : "foursquare");
    }

    public void start(String keyStore, String password) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keyStore)) {
            keys.load(in, password.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = parameters(exchange.getRequestURI().getRawQuery());
            Map<String, Object> data = map(new Json(Files.readString(dataFile)).value());
            Map<String, Object> self = map(data.get("user"));
            Map<String, Map<String, Object>> users = new HashMap<>();
            for (Object user : list(data.get("users"))) {
                users.put(String.valueOf(map(user).get("id")), map(user));
            }

            if (path.equals("/oauth2/authenticate")) {
                // Signs in the data file's user at once and sends the browser back with a code.
                if (!"code".equals(query.get("response_type")) || query.get("redirect_uri") == null) {
                    send(exchange, 400, "{}");
                    return;
                }
                String code = secret();
                codes.add(code);
                exchange.getResponseHeaders().set("Location", query.get("redirect_uri") + "?code=" + code);
                send(exchange, 302, "");
            }
            else if (path.equals("/oauth2/access_token")) {
                // A code is good for one token only.
                if (!"authorization_code".equals(query.get("grant_type")) || !codes.remove(query.get("code"))) {
                    send(exchange, 400, "{\"error\":\"invalid_grant\"}");
                    return;
                }
                String token = secret();
                tokens.add(token);
                send(exchange, 200, Json.write(Map.of("access_token", token)));
            }
            else if (path.startsWith("/photos/")) {
                Map<String, Object> user = users.get(path.substring(8));
                if (user == null || user.get("photo") == null) {
                    send(exchange, 404, "");
                    return;
                }
                sendPhoto(exchange, Color.decode((String) user.get("photo")));
            }
            else if (!tokens.contains(query.get("oauth_token"))) {
                send(exchange, 401, "{\"meta\":{\"code\":401,\"errorType\":\"invalid_auth\"}}");
            }
            else if (path.equals("/v2/users/self")) {
                send(exchange, 200, Json.write(Map.of("response", Map.of("user", summary(self, users)))));
            }
            else if (path.equals("/v2/users/self/friends")) {
                List<Object> items = new ArrayList<>();
                for (Object id : list(self.get("friends"))) {
                    items.add(summary(Map.of("id", id), users));
                }
                Map<String, Object> friends = Map.of("count", items.size(), "items", items);
                send(exchange, 200, Json.write(Map.of("response", Map.of("friends", friends))));
            }
            else if (path.equals("/v2/multi")) {
                // Each path was encoded once more than the parameter itself.
                List<Object> responses = new ArrayList<>();
                for (String request : query.getOrDefault("requests", "").split(",")) {
                    String userPath = URLDecoder.decode(request, StandardCharsets.UTF_8);
                    Map<String, Object> user = userPath.startsWith("/users/") ? users.get(userPath.substring(7)) : null;
                    responses.add(user == null
                            ? Map.of("meta", Map.of("code", 400, "errorType", "param_error"), "response", Map.of())
                            : Map.of("meta", Map.of("code", 200), "response", Map.of("user", details(user))));
                }
                send(exchange, 200, Json.write(Map.of("response", Map.of("responses", responses))));
            }
            else {
                send(exchange, 404, "{\"meta\":{\"code\":404,\"errorType\":\"endpoint_error\"}}");
            }
        } catch (RuntimeException e) {
            send(exchange, 500, "{\"meta\":{\"code\":500,\"errorType\":\"server_error\"}}");
        }
    }

    /** The user's profile as a list of users shows it; an unknown id shows the id alone. */
    static Map<String, Object> summary(Map<String, Object> user, Map<String, Map<String, Object>> users) {
        Map<String, Object> known = users.getOrDefault(String.valueOf(user.get("id")), user);
        Map<String, Object> summary = new LinkedHashMap<>();
        for (String key : new String[] {"id", "firstName", "lastName", "gender", "homeCity"}) {
            if (known.get(key) != null) {
                summary.put(key, known.get(key));
            }
        }
        if (known.get("photo") != null) {
            summary.put("photo", PHOTOS + known.get("id"));
        }
        return summary;
    }

    /** The whole user: profile, contact and check-ins. */
    static Map<String, Object> details(Map<String, Object> user) {
        Map<String, Object> details = summary(user, Map.of());
        details.put("contact", user.getOrDefault("contact", Map.of()));
        List<Object> checkins = list(user.getOrDefault("checkins", List.of()));
        details.put("checkins", Map.of("count", checkins.size(), "items", checkins));
        return details;
    }

    static void sendPhoto(HttpExchange exchange, Color color) throws IOException {
        // Larger than the 150x150 that the app keeps, so that it scales the photo down.
        BufferedImage image = new BufferedImage(200, 240, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                image.setRGB(x, y, color.getRGB());
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        exchange.getResponseHeaders().set("Content-Type", "image/png");
        send(exchange, 200, png.toByteArray());
    }

    static void send(HttpExchange exchange, int status, String body) throws IOException {
        if (!body.isEmpty()) {
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        }
        send(exchange, status, body.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    String secret() {
        return new BigInteger(130, random).toString(36);
    }

    static Map<String, String> parameters(String rawQuery) {
        Map<String, String> parameters = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    parameters.put(pair.substring(0, equals),
                            URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return parameters;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> map(Object value) {
        return (Map<String, Object>) value;
    }

    @SuppressWarnings("unchecked")
    static List<Object> list(Object value) {
        return (List<Object>) value;
    }

    /** Reads and writes JSON, with objects as maps, arrays as lists and numbers as longs. */
    static class Json {
        final String text;
        int at = 0;

        Json(String text) {
            this.text = text;
        }

        Object value() {
            char c = next();
            if (c == '{') {
                at++;
                Map<String, Object> object = new LinkedHashMap<>();
                while (next() != '}') {
                    String key = (String) value();
                    next(); // the colon
                    at++;
                    object.put(key, value());
                    if (next() == ',') {
                        at++;
                    }
                }
                at++;
                return object;
            }
            if (c == '[') {
                at++;
                List<Object> array = new ArrayList<>();
                while (next() != ']') {
                    array.add(value());
                    if (next() == ',') {
                        at++;
                    }
                }
                at++;
                return array;
            }
            if (c == '"') {
                StringBuilder string = new StringBuilder();
                for (at++; text.charAt(at) != '"'; at++) {
                    char s = text.charAt(at);
                    if (s == '\\') {
                        s = text.charAt(++at);
                        if (s == 'u') {
                            s = (char) Integer.parseInt(text.substring(at + 1, at + 5), 16);
                            at += 4;
                        }
                        else {
                            s = "\"\\/\b\f\n\r\t".charAt("\"\\/bfnrt".indexOf(s));
                        }
                    }
                    string.append(s);
                }
                at++;
                return string.toString();
            }
            int start = at;
            while (at < text.length() && ",}] \t\r\n".indexOf(text.charAt(at)) < 0) {
                at++;
            }
            String word = text.substring(start, at);
            return word.equals("null") ? null : word.equals("true") || word.equals("false")
                    ? Boolean.valueOf(word) : (Object) Long.valueOf(word);
        }

        char next() {
            while (Character.isWhitespace(text.charAt(at))) {
                at++;
            }
            return text.charAt(at);
        }

        static String write(Object value) {
            if (value instanceof Map) {
                List<String> members = new ArrayList<>();
                for (Map.Entry<?, ?> member : ((Map<?, ?>) value).entrySet()) {
                    members.add(write(member.getKey()) + ":" + write(member.getValue()));
                }
                return "{" + String.join(",", members) + "}";
            }
            if (value instanceof List) {
                List<String> items = new ArrayList<>();
                for (Object item : (List<?>) value) {
                    items.add(write(item));
                }
                return "[" + String.join(",", items) + "]";
            }
            if (value instanceof String) {
                StringBuilder string = new StringBuilder("\"");
                for (char c : ((String) value).toCharArray()) {
                    string.append(c == '"' || c == '\\' ? "\\" + c : c < ' ' ? String.format("\\u%04x", (int) c) : c);
                }
                return string.append('"').toString();
            }
            return String.valueOf(value);
        }
    }
}
