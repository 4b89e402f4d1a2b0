/*
 * Stand-in for VK's HTTP API server (api.vk.com) and the vk.com site root, for tests and local
 * runs. It listens on 127.0.0.1 and answers POST (or GET) /method/<name> with VK-shaped JSON
 * computed from a JSON data file (users with tokens, groups, memberships, walls, topics with
 * comments), kept in memory and changed by groups.join and by addWallPost/addComment.
 * GET / answers a small page (site probe, cookie refresh), GET /img/... a placeholder PNG.
 * Data strings that start with "/img/" are written out as absolute addresses on this server.
 * Dates in the data are seconds; a negative date means that many seconds before the start.
 * Start: see the README (java -cp gson.jar VkApiStubServer.java <data file> <port>).
 */
package vkapistub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public final class VkApiStubServer {

    private static final Gson GSON = new Gson();
    private final HttpServer server;
    private final JsonObject data;
    private final String baseUrl;
    private final byte[] png = makePng(32, 32, 0x5181B8);

    /** A VK API error: answered as {"error":{"error_code":..,"error_msg":..}}. */
    static final class ApiError extends RuntimeException {
        final int code;

        ApiError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private VkApiStubServer(JsonObject data, int port) throws IOException {
        this.data = data;
        long now = System.currentTimeMillis() / 1000;
        resolveDates(data, now);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", this::handle);
        server.start();
    }

    public static VkApiStubServer start(Path dataFile, int port) throws IOException {
        String text = new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8);
        return new VkApiStubServer(JsonParser.parseString(text).getAsJsonObject(), port);
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void stop() {
        server.stop(0);
    }

    /** Adds a post dated now to a group's wall and returns its id. */
    public synchronized long addWallPost(long groupId, String text, boolean pinned) {
        JsonArray wall = listIn("walls", groupId);
        JsonObject post = new JsonObject();
        post.addProperty("id", maxId(wall) + 1);
        post.addProperty("date", System.currentTimeMillis() / 1000);
        post.addProperty("text", text);
        post.addProperty("is_pinned", pinned ? 1 : 0);
        wall.add(post);
        return post.get("id").getAsLong();
    }

    /** Adds a comment dated now to a topic and returns its id. */
    public synchronized long addComment(long groupId, long topicId, long fromId, String text) {
        JsonArray comments = topic(groupId, topicId).getAsJsonArray("comments");
        JsonObject comment = new JsonObject();
        comment.addProperty("id", maxId(comments) + 1);
        comment.addProperty("from_id", fromId);
        comment.addProperty("date", System.currentTimeMillis() / 1000);
        comment.addProperty("text", text);
        comments.add(comment);
        return comment.get("id").getAsLong();
    }

    /** A copy of the current data, in the shape of the data file (dates resolved). */
    public synchronized JsonObject getData() {
        return data.deepCopy();
    }

    public static void main(String[] args) throws IOException {
        VkApiStubServer stub = start(Paths.get(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("VK API stand-in at " + stub.getBaseUrl());
    }

    // ---- HTTP ----

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.startsWith("/method/")) {
                Map<String, String> params = parseForm(exchange.getRequestURI().getRawQuery());
                params.putAll(parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
                String answer;
                try {
                    JsonElement response;
                    synchronized (this) {
                        response = call(path.substring("/method/".length()), params);
                    }
                    JsonObject root = new JsonObject();
                    root.add("response", absoluteImages(response));
                    answer = GSON.toJson(root);
                } catch (ApiError e) {
                    // VK's error object also carries request_params, the echoed call parameters;
                    // this stub sends only error_code and error_msg.
                    JsonObject error = new JsonObject();
                    error.addProperty("error_code", e.code);
                    error.addProperty("error_msg", e.getMessage());
                    JsonObject root = new JsonObject();
                    root.add("error", error);
                    answer = GSON.toJson(root);
                }
                send(exchange, 200, "application/json; charset=utf-8", answer.getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/img/")) {
                send(exchange, 200, "image/png", png);
            } else if (path.equals("/")) {
                send(exchange, 200, "text/html; charset=utf-8",
                        "<html><body><h1>VK API (stand-in)</h1></body></html>".getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            // Any other failure, such as a non-numeric id in user_ids or group_ids, ends here as
            // HTTP 500 with plain text, whereas VK answers bad parameters with HTTP 200 and a JSON
            // error object.
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> parseForm(String form) {
        Map<String, String> result = new HashMap<>();
        if (form == null || form.isEmpty()) return result;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            result.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return result;
    }

    // ---- methods ----

    private JsonElement call(String method, Map<String, String> p) {
        JsonObject user = null;
        for (JsonElement u : data.getAsJsonArray("users"))
            if (u.getAsJsonObject().get("token").getAsString().equals(p.get("access_token")))
                user = u.getAsJsonObject();
        if (user == null)
            throw new ApiError(5, "User authorization failed: invalid access token.");
        long userId = user.get("id").getAsLong();

        switch (method) {
            case "users.get": {
                JsonArray result = new JsonArray();
                for (long id : ids(p.getOrDefault("user_ids", String.valueOf(userId)))) {
                    JsonObject u = userById(id);
                    if (u != null) result.add(publicUser(u));
                }
                return result;
            }
            case "groups.get": {
                long ofUser = num(p, "user_id", userId);
                JsonArray result = new JsonArray();
                for (long id : memberships(ofUser))
                    result.add("1".equals(p.get("extended")) ? publicGroup(group(id), userId) : new JsonPrimitive(id));
                return page(result, p, 1000);
            }
            case "groups.search": {
                String q = p.getOrDefault("q", "").toLowerCase();
                JsonArray result = new JsonArray();
                for (JsonElement g : data.getAsJsonArray("groups"))
                    if (g.getAsJsonObject().get("name").getAsString().toLowerCase().contains(q))
                        result.add(publicGroup(g.getAsJsonObject(), userId));
                return page(result, p, 20);
            }
            case "groups.getById": {
                JsonArray result = new JsonArray();
                // Only numeric ids are read here; VK also accepts community short names in
                // group_ids.
                for (long id : ids(p.getOrDefault("group_ids", p.getOrDefault("group_id", ""))))
                    result.add(publicGroup(group(id), userId));
                if (result.size() == 0) throw new ApiError(100, "One of the parameters specified was missing or invalid: group_ids is undefined");
                return result;
            }
            case "groups.join": {
                long groupId = group(num(p, "group_id", 0)).get("id").getAsLong();
                JsonArray members = listIn("members", userId);
                // The user becomes a member even of a closed group, where VK would instead file a
                // join request.
                if (!memberships(userId).contains(groupId)) members.add(groupId);
                return new JsonPrimitive(1);
            }
            case "wall.get": {
                // owner_id is always negated and taken as a community; VK also serves user walls
                // for positive ids and defaults owner_id to the current user, while here a missing
                // owner_id looks up group 0 and fails with error 100.
                long groupId = -num(p, "owner_id", 0);
                readable(groupId, userId, "Access denied: this wall available only for community members");
                List<JsonObject> posts = new ArrayList<>();
                for (JsonElement e : listIn("walls", groupId)) {
                    JsonObject post = e.getAsJsonObject().deepCopy();
                    post.addProperty("owner_id", -groupId);
                    if (!post.has("from_id")) post.addProperty("from_id", -groupId);
                    post.addProperty("post_type", "post");
                    posts.add(post);
                }
                // pinned posts on top, then newest first
                posts.sort((a, b) -> pinned(a) != pinned(b) ? (pinned(a) ? -1 : 1)
                        : a.get("date").getAsLong() != b.get("date").getAsLong()
                        ? Long.compare(b.get("date").getAsLong(), a.get("date").getAsLong())
                        : Long.compare(b.get("id").getAsLong(), a.get("id").getAsLong()));
                JsonArray result = new JsonArray();
                posts.forEach(result::add);
                return page(result, p, 20);
            }
            case "board.getTopics": {
                long groupId = num(p, "group_id", 0);
                readable(groupId, userId, "Access denied: this board available only for community members");
                List<JsonObject> topics = new ArrayList<>();
                for (JsonElement e : listIn("topics", groupId)) topics.add(publicTopic(e.getAsJsonObject()));
                topics.sort((a, b) -> Long.compare(b.get("updated").getAsLong(), a.get("updated").getAsLong()));
                JsonArray result = new JsonArray();
                topics.forEach(result::add);
                return page(result, p, 40);
            }
            case "board.getComments": {
                long groupId = num(p, "group_id", 0);
                readable(groupId, userId, "Access denied: this board available only for community members");
                boolean desc = "desc".equals(p.get("sort"));
                List<JsonObject> comments = new ArrayList<>();
                for (JsonElement e : topic(groupId, num(p, "topic_id", 0)).getAsJsonArray("comments"))
                    comments.add(e.getAsJsonObject());
                comments.sort((a, b) -> Long.compare(a.get("id").getAsLong(), b.get("id").getAsLong()) * (desc ? -1 : 1));
                long offset = num(p, "offset", 0), start = num(p, "start_comment_id", 0);
                if (start > 0) {
                    int index = 0;
                    while (index < comments.size() && (desc ? comments.get(index).get("id").getAsLong() > start
                            : comments.get(index).get("id").getAsLong() < start)) index++;
                    offset += index;
                }
                offset = Math.max(0, offset);
                JsonArray items = new JsonArray();
                JsonArray profiles = new JsonArray();
                Set<Long> authors = new LinkedHashSet<>();
                for (long i = offset; i < Math.min(comments.size(), offset + Math.min(num(p, "count", 20), 100)); i++) {
                    items.add(comments.get((int) i).deepCopy());
                    authors.add(comments.get((int) i).get("from_id").getAsLong());
                }
                for (long id : authors)
                    if (userById(id) != null) profiles.add(publicUser(userById(id)));
                JsonObject result = new JsonObject();
                result.addProperty("count", comments.size());
                result.add("items", items);
                if (start > 0) result.addProperty("real_offset", offset);
                if ("1".equals(p.get("extended"))) {
                    result.add("profiles", profiles);
                    result.add("groups", new JsonArray());
                }
                return result;
            }
            default:
                throw new ApiError(3, "Unknown method passed");
        }
    }

    // ---- data helpers ----

    private JsonObject group(long id) {
        for (JsonElement g : data.getAsJsonArray("groups"))
            if (g.getAsJsonObject().get("id").getAsLong() == id) return g.getAsJsonObject();
        throw new ApiError(100, "One of the parameters specified was missing or invalid: group " + id + " is undefined");
    }

    /** Fails with error 15 unless the group is open or the user is a member. */
    private void readable(long groupId, long userId, String deniedMessage) {
        if (group(groupId).get("is_closed").getAsInt() > 0 && !memberships(userId).contains(groupId))
            throw new ApiError(15, deniedMessage);
    }

    private JsonObject userById(long id) {
        for (JsonElement u : data.getAsJsonArray("users"))
            if (u.getAsJsonObject().get("id").getAsLong() == id) return u.getAsJsonObject();
        return null;
    }

    private JsonObject topic(long groupId, long topicId) {
        for (JsonElement t : listIn("topics", groupId))
            if (t.getAsJsonObject().get("id").getAsLong() == topicId) return t.getAsJsonObject();
        throw new ApiError(100, "One of the parameters specified was missing or invalid: topic_id is undefined");
    }

    private List<Long> memberships(long userId) {
        List<Long> result = new ArrayList<>();
        for (JsonElement id : listIn("members", userId)) result.add(id.getAsLong());
        return result;
    }

    /** data[section][key] as an array, made when missing. */
    private JsonArray listIn(String section, long key) {
        if (!data.has(section)) data.add(section, new JsonObject());
        JsonObject map = data.getAsJsonObject(section);
        if (!map.has(String.valueOf(key))) map.add(String.valueOf(key), new JsonArray());
        return map.getAsJsonArray(String.valueOf(key));
    }

    private static JsonObject publicUser(JsonObject user) {
        JsonObject result = user.deepCopy();
        result.remove("token");
        return result;
    }

    private JsonObject publicGroup(JsonObject group, long userId) {
        JsonObject result = group.deepCopy();
        result.addProperty("is_member", memberships(userId).contains(group.get("id").getAsLong()) ? 1 : 0);
        return result;
    }

    /** A topic as board.getTopics gives it: comment count, last update and its author computed. */
    private static JsonObject publicTopic(JsonObject topic) {
        JsonObject result = topic.deepCopy();
        JsonArray comments = topic.getAsJsonArray("comments");
        long updated = Math.max(topic.has("updated") ? topic.get("updated").getAsLong() : 0, topic.get("created").getAsLong());
        for (JsonElement c : comments) {
            if (c.getAsJsonObject().get("date").getAsLong() >= updated) {
                updated = c.getAsJsonObject().get("date").getAsLong();
                result.add("updated_by", c.getAsJsonObject().get("from_id"));
            }
        }
        result.addProperty("comments", comments.size());
        result.addProperty("updated", updated);
        return result;
    }

    private static boolean pinned(JsonObject post) {
        return post.has("is_pinned") && post.get("is_pinned").getAsInt() == 1;
    }

    private static long maxId(JsonArray items) {
        long max = 0;
        for (JsonElement e : items) max = Math.max(max, e.getAsJsonObject().get("id").getAsLong());
        return max;
    }

    private static JsonObject page(JsonArray all, Map<String, String> p, long defaultCount) {
        long offset = Math.max(0, num(p, "offset", 0));
        // count has no upper limit here, while VK caps it per method (100 for wall.get and
        // board.getTopics), so a large count returns every remaining item.
        long count = num(p, "count", defaultCount);
        JsonArray items = new JsonArray();
        for (long i = offset; i < Math.min(all.size(), offset + count); i++) items.add(all.get((int) i));
        JsonObject result = new JsonObject();
        result.addProperty("count", all.size());
        result.add("items", items);
        return result;
    }

    private static long num(Map<String, String> p, String key, long defaultValue) {
        String value = p.get(key);
        try {
            return value == null || value.isEmpty() ? defaultValue : Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            throw new ApiError(100, "One of the parameters specified was missing or invalid: " + key + " not integer");
        }
    }

    private static List<Long> ids(String csv) {
        List<Long> result = new ArrayList<>();
        for (String id : csv.split(","))
            if (!id.trim().isEmpty()) result.add(Long.parseLong(id.trim()));
        return result;
    }

    /** Negative "date", "created", "updated" values become that many seconds before now. */
    private static void resolveDates(JsonElement e, long now) {
        if (e.isJsonArray()) {
            for (JsonElement item : e.getAsJsonArray()) resolveDates(item, now);
        } else if (e.isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : e.getAsJsonObject().entrySet()) {
                String key = entry.getKey();
                if ((key.equals("date") || key.equals("created") || key.equals("updated"))
                        && entry.getValue().isJsonPrimitive() && entry.getValue().getAsLong() < 0)
                    entry.setValue(new JsonPrimitive(now + entry.getValue().getAsLong()));
                else
                    resolveDates(entry.getValue(), now);
            }
        }
    }

    /** Strings starting with "/img/" become absolute addresses on this server. */
    private JsonElement absoluteImages(JsonElement e) {
        if (e.isJsonArray()) {
            JsonArray array = e.getAsJsonArray();
            for (int i = 0; i < array.size(); i++) array.set(i, absoluteImages(array.get(i)));
        } else if (e.isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : e.getAsJsonObject().entrySet())
                entry.setValue(absoluteImages(entry.getValue()));
        } else if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString() && e.getAsString().startsWith("/img/")) {
            return new JsonPrimitive(baseUrl + e.getAsString());
        }
        return e;
    }

    /** A solid-colour RGB PNG of the given size. */
    private static byte[] makePng(int width, int height, int rgb) {
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
                for (int y = 0; y < height; y++) {
                    z.write(0); // no filter
                    for (int x = 0; x < width; x++) {
                        z.write(rgb >> 16);
                        z.write(rgb >> 8);
                        z.write(rgb);
                    }
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream png = new DataOutputStream(out);
            png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
            ByteArrayOutputStream header = new ByteArrayOutputStream();
            DataOutputStream h = new DataOutputStream(header);
            h.writeInt(width);
            h.writeInt(height);
            h.write(new byte[]{8, 2, 0, 0, 0}); // 8 bit, RGB, deflate, no filter, no interlace
            chunk(png, "IHDR", header.toByteArray());
            chunk(png, "IDAT", raw.toByteArray());
            chunk(png, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(DataOutputStream png, String type, byte[] body) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(StandardCharsets.US_ASCII));
        crc.update(body);
        png.writeInt(body.length);
        png.write(type.getBytes(StandardCharsets.US_ASCII));
        png.write(body);
        png.writeInt((int) crc.getValue());
    }
}
