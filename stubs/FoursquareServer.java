/*
 * Stand-in for Foursquare's servers, which can't be had here: a small HTTPS server on
 * 127.0.0.1:443 that answers the app's fixed https://foursquare.com/ and
 * https://api.foursquare.com/ URLs (stubs/hosts points both names here). Every answer is computed
 * from the request and from a JSON data file, read anew on each request: "user" is the signed-in
 * user, with the ids of their "friends", and "users" holds what is known of each of them.
 *
 * By itself, with org.json (from the android-all jar) on the class path:
 * java -cp <android-all jar> stubs/FoursquareServer.java stubs/foursquare.json [key store] [password]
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
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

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
            JSONObject data = new JSONObject(Files.readString(dataFile));
            JSONObject self = data.getJSONObject("user");
            Map<String, JSONObject> users = new HashMap<>();
            JSONArray known = data.getJSONArray("users");
            for (int i = 0; i < known.length(); i++) {
                users.put(known.getJSONObject(i).getString("id"), known.getJSONObject(i));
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
                // Foursquare's token endpoint also requires client_id, client_secret and
                // redirect_uri; this stub ignores them and checks only grant_type and the code.
                String token = secret();
                tokens.add(token);
                send(exchange, 200, new JSONObject().put("access_token", token).toString());
            }
            else if (path.startsWith("/photos/")) {
                JSONObject user = users.get(path.substring(8));
                if (user == null || user.isNull("photo")) {
                    send(exchange, 404, "");
                    return;
                }
                sendPhoto(exchange, Color.decode(user.getString("photo")));
            }
            else if (!tokens.contains(query.get("oauth_token"))) {
                // Only the token is checked here: the v version parameter that Foursquare's v2 API
                // requires is ignored by this stub.
                send(exchange, 401, "{\"meta\":{\"code\":401,\"errorType\":\"invalid_auth\"}}");
            }
            else if (path.equals("/v2/users/self")) {
                send(exchange, 200, response("user", summary(self, users)));
            }
            else if (path.equals("/v2/users/self/friends")) {
                // Every friend is returned in one list: the limit and offset paging parameters
                // that Foursquare accepts are ignored.
                JSONArray ids = self.getJSONArray("friends");
                JSONArray items = new JSONArray();
                for (int i = 0; i < ids.length(); i++) {
                    items.put(summary(new JSONObject().put("id", ids.get(i)), users));
                }
                send(exchange, 200, response("friends", new JSONObject().put("count", items.length()).put("items", items)));
            }
            else if (path.equals("/v2/multi")) {
                // Each path was encoded once more than the parameter itself.
                JSONArray responses = new JSONArray();
                // No cap is put on the number of requests, unlike Foursquare's multi endpoint,
                // which takes at most five; only /users/ paths are answered, and Foursquare would
                // serve its other endpoints too.
                for (String request : query.getOrDefault("requests", "").split(",")) {
                    String userPath = URLDecoder.decode(request, StandardCharsets.UTF_8);
                    JSONObject user = userPath.startsWith("/users/") ? users.get(userPath.substring(7)) : null;
                    responses.put(user == null
                            ? new JSONObject().put("meta", new JSONObject().put("code", 400).put("errorType", "param_error"))
                                    .put("response", new JSONObject())
                            : new JSONObject().put("meta", new JSONObject().put("code", 200))
                                    .put("response", new JSONObject().put("user", details(user))));
                }
                send(exchange, 200, response("responses", responses));
            }
            else {
                send(exchange, 404, "{\"meta\":{\"code\":404,\"errorType\":\"endpoint_error\"}}");
            }
        } catch (RuntimeException | JSONException e) {
            send(exchange, 500, "{\"meta\":{\"code\":500,\"errorType\":\"server_error\"}}");
        }
    }

    /** An answer whose "response" holds the one named value. */
    static String response(String name, Object value) throws JSONException {
        return new JSONObject().put("response", new JSONObject().put(name, value)).toString();
    }

    /** The user's profile as a list of users shows it; an unknown id shows the id alone. */
    static JSONObject summary(JSONObject user, Map<String, JSONObject> users) throws JSONException {
        JSONObject known = users.getOrDefault(user.getString("id"), user);
        JSONObject summary = new JSONObject();
        for (String key : new String[] {"id", "firstName", "lastName", "gender", "homeCity"}) {
            if (!known.isNull(key)) {
                summary.put(key, known.get(key));
            }
        }
        if (!known.isNull("photo")) {
            summary.put("photo", PHOTOS + known.get("id"));
        }
        return summary;
    }

    /** The whole user: profile, contact and check-ins. */
    static JSONObject details(JSONObject user) throws JSONException {
        JSONObject details = summary(user, Map.of());
        details.put("contact", user.isNull("contact") ? new JSONObject() : user.get("contact"));
        JSONArray checkins = user.isNull("checkins") ? new JSONArray() : user.getJSONArray("checkins");
        return details.put("checkins", new JSONObject().put("count", checkins.length()).put("items", checkins));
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
}
