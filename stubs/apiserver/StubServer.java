package apiserver;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the app's API server, which can't be had. A small HTTP server on localhost that keeps
 * the JSON it is given (a seed file at start, and what the app sends) and answers each endpoint the
 * app calls (data.ApiEndpoints) from what it holds. The seed is an object of collections, each a list
 * of records: "users" holds the accounts that can sign in by mobile number, "files" the files it serves
 * ({"name", "content"}: the update APKs the app downloads).
 * Run: java -cp ... apiserver.StubServer SEED.json [PORT]
 */
public class StubServer {

    /** A call as the server got it: path parameters, JSON body and the signed-in user. */
    public static class Request {
        public final Map<String, String> params = new HashMap<>();
        public JsonObject body = new JsonObject();
        public JsonObject user;
    }

    /** An answer: a status and a JSON body, or raw bytes (a file). */
    public static class Reply {
        final int status;
        final JsonElement body;
        final byte[] raw;

        Reply(int status, JsonElement body) {
            this(status, body, null);
        }

        private Reply(int status, JsonElement body, byte[] raw) {
            this.status = status;
            this.body = body;
            this.raw = raw;
        }

        static Reply bytes(byte[] raw) {
            return new Reply(200, null, raw);
        }
    }

    interface Handler {
        Reply handle(Request request);
    }

    private static class Route {
        final String method;
        final Pattern pattern;
        final List<String> names = new ArrayList<>();
        final Handler handler;

        Route(String method, String path, Handler handler) {
            this.method = method;
            this.handler = handler;
            Matcher m = Pattern.compile("\\{(\\w+)}").matcher(path);
            StringBuilder regex = new StringBuilder();
            int last = 0;
            while (m.find()) {
                regex.append(Pattern.quote(path.substring(last, m.start()))).append("([^/]+)");
                names.add(m.group(1));
                last = m.end();
            }
            regex.append(Pattern.quote(path.substring(last)));
            this.pattern = Pattern.compile("/" + regex);
        }
    }

    private final JsonObject db;
    private final List<Route> routes = new ArrayList<>();
    private HttpServer http;
    private String baseUrl;

    public StubServer(JsonObject seed) {
        db = seed.deepCopy();
        route("POST", "users/login", this::login);
        route("GET", "files/{name}", this::file);
        route("HEAD", "files/{name}", this::file);
        route("GET", "users/me", signedIn(r -> ok(r.user)));
        route("GET", "drawer-options", signedIn(this::drawerOptions));
        route("GET", "org/details", signedIn(this::orgDetails));
        route("GET", "survey", signedIn(this::survey));
        route("GET", "live-classes/{id}", signedIn(this::liveClass));
        route("GET", "live-classes/{id}/poll", signedIn(r -> ok(pollState(r.params.get("id"), r.user))));
        route("POST", "polls/{pollId}/answers", signedIn(this::answerPoll));
    }

    public static StubServer fromFile(Path seed) throws IOException {
        return new StubServer(JsonParser.parseString(Files.readString(seed)).getAsJsonObject());
    }

    /** Starts on localhost at port (0 for a free one) and answers the base URL the app is to use. */
    public String start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::serve);
        http.start();
        baseUrl = "http://localhost:" + http.getAddress().getPort() + "/";
        return baseUrl;
    }

    public void stop() {
        if (http != null) http.stop(0);
    }

    /** What the server holds now: the seed with what the app has sent since. */
    public synchronized JsonObject data() {
        return db.deepCopy();
    }

    void route(String method, String path, Handler handler) {
        routes.add(new Route(method, path, handler));
    }

    private void serve(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            reply = dispatch(exchange);
        } catch (RuntimeException e) {
            reply = error(400, "Bad request: " + e.getMessage());
        }
        byte[] bytes = reply.raw != null ? reply.raw : new Gson().toJson(reply.body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", reply.raw != null ? "application/octet-stream" : "application/json; charset=utf-8");
        if (exchange.getRequestMethod().equals("HEAD")) {
            exchange.sendResponseHeaders(reply.status, -1);
            exchange.close();
            return;
        }
        exchange.sendResponseHeaders(reply.status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private synchronized Reply dispatch(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        for (Route route : routes) {
            Matcher m = route.pattern.matcher(path);
            if (!route.method.equals(exchange.getRequestMethod()) || !m.matches()) continue;
            Request request = new Request();
            for (int i = 0; i < route.names.size(); i++) request.params.put(route.names.get(i), m.group(i + 1));
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (!body.isBlank()) request.body = JsonParser.parseString(body).getAsJsonObject();
            String token = exchange.getRequestHeaders().getFirst("x-access-token");
            if (token != null) {
                JsonObject session = find("sessions", "token", token);
                if (session != null) request.user = find("users", "id", session.get("userId").getAsString());
            }
            return route.handler.handle(request);
        }
        return error(404, "No endpoint " + exchange.getRequestMethod() + " " + path);
    }

    /** The collection of that name, made empty if the seed has none. */
    List<JsonObject> collection(String name) {
        if (!db.has(name)) db.add(name, new com.google.gson.JsonArray());
        List<JsonObject> list = new ArrayList<>();
        db.getAsJsonArray(name).forEach(e -> list.add(e.getAsJsonObject()));
        return list;
    }

    /** The first record of the collection whose field reads as value. */
    JsonObject find(String collection, String field, String value) {
        for (JsonObject record : collection(collection)) {
            if (record.has(field) && !record.get(field).isJsonNull() && record.get(field).getAsString().equals(value)) {
                return record;
            }
        }
        return null;
    }

    static Reply ok(JsonElement data) {
        JsonObject body = new JsonObject();
        body.addProperty("status", "success");
        body.add("data", data);
        return new Reply(200, body);
    }

    static Reply error(int status, String message) {
        JsonObject body = new JsonObject();
        body.addProperty("status", "failure");
        body.addProperty("message", message);
        return new Reply(status, body);
    }

    /** Sign-in: a new session token for the user with that mobile number, with the user's record. */
    private Reply login(Request request) {
        String mobile = request.body.has("mobile") ? request.body.get("mobile").getAsString() : "";
        JsonObject user = find("users", "mobile", mobile);
        if (user == null) return error(404, "No account is registered with the number " + mobile);
        String token = UUID.randomUUID().toString();
        JsonObject session = new JsonObject();
        session.addProperty("token", token);
        session.add("userId", user.get("id"));
        collection("sessions");
        db.getAsJsonArray("sessions").add(session);
        JsonObject data = user.deepCopy();
        data.addProperty("token", token);
        return ok(data);
    }

    /** A file the server holds (collection "files"): its content's bytes ("base64" for binary content). */
    private Reply file(Request request) {
        JsonObject file = find("files", "name", request.params.get("name"));
        if (file == null) return error(404, "No file " + request.params.get("name"));
        if (file.has("base64")) return Reply.bytes(java.util.Base64.getDecoder().decode(file.get("base64").getAsString()));
        return Reply.bytes(file.get("content").getAsString().getBytes(StandardCharsets.UTF_8));
    }

    /** The handler, for a signed-in user only (a known token in "x-access-token"). */
    static Handler signedIn(Handler handler) {
        return request -> request.user == null ? error(401, "Please sign in again") : handler.handle(request);
    }

    /** The drawer options whose "roles" hold the user's role (its "type"). */
    private Reply drawerOptions(Request request) {
        com.google.gson.JsonArray options = new com.google.gson.JsonArray();
        for (JsonObject option : collection("drawerOptions")) {
            if (option.getAsJsonArray("roles").contains(request.user.get("type"))) options.add(option);
        }
        return ok(options);
    }

    /** The user's organisation ("orgs" record of the user's "orgId"); an APK path it holds is answered as this server's URL. */
    private Reply orgDetails(Request request) {
        JsonObject org = find("orgs", "orgId", request.user.get("orgId").getAsString());
        if (org == null) return error(404, "No organisation for this user");
        org = org.deepCopy();
        String apk = org.has("apkURL") ? org.get("apkURL").getAsString() : "";
        if (!apk.isEmpty() && !apk.contains("://")) org.addProperty("apkURL", baseUrl + apk);
        JsonObject data = new JsonObject();
        data.add("organizationDetails", org);
        return ok(data);
    }

    /** Where the survey of the user's organisation opens. */
    private Reply survey(Request request) {
        JsonObject survey = find("surveys", "orgId", request.user.get("orgId").getAsString());
        if (survey == null) return error(404, "No survey for this organisation");
        JsonObject data = new JsonObject();
        data.add("deeplink", survey.get("deeplink"));
        return ok(data);
    }

    /** A live class ("liveClasses"); a stream path it holds is answered as this server's URL. */
    private Reply liveClass(Request request) {
        JsonObject live = find("liveClasses", "id", request.params.get("id"));
        if (live == null) return error(404, "No live class " + request.params.get("id"));
        live = live.deepCopy();
        String stream = live.get("streamUrl").getAsString();
        if (!stream.contains("://")) live.addProperty("streamUrl", baseUrl + stream);
        return ok(live);
    }

    /**
     * The class's current poll (its last in "polls"), with the user's answers ("pollAnswers") to each
     * of the class's polls, selection and isCorrect -1 for one not answered.
     */
    private JsonObject pollState(String classId, JsonObject user) {
        com.google.gson.JsonArray answers = new com.google.gson.JsonArray();
        JsonObject state = new JsonObject();
        for (JsonObject poll : collection("polls")) {
            if (!poll.get("classId").getAsString().equals(classId)) continue;
            JsonObject answer = answerOf(poll.get("pollId").getAsString(), user);
            JsonObject result = new JsonObject();
            result.add("pollId", poll.get("pollId"));
            result.addProperty("selection", answer == null ? -1 : answer.get("selection").getAsInt());
            result.addProperty("isCorrect", answer == null ? -1 : answer.get("isCorrect").getAsInt());
            answers.add(result);
            state.add("poll", poll);
        }
        JsonObject results = new JsonObject();
        results.add("pollOptionsList", answers);
        state.add("results", results);
        return state;
    }

    private JsonObject answerOf(String pollId, JsonObject user) {
        for (JsonObject answer : collection("pollAnswers")) {
            if (answer.get("pollId").getAsString().equals(pollId) && answer.get("userId").equals(user.get("id"))) return answer;
        }
        return null;
    }

    /** Stores the user's answer to a poll (replacing an earlier one) and answers the class's poll state. */
    private Reply answerPoll(Request request) {
        JsonObject poll = find("polls", "pollId", request.params.get("pollId"));
        if (poll == null) return error(404, "No poll " + request.params.get("pollId"));
        JsonObject answer = answerOf(poll.get("pollId").getAsString(), request.user);
        if (answer == null) {
            answer = new JsonObject();
            answer.add("pollId", poll.get("pollId"));
            answer.add("userId", request.user.get("id"));
            collection("pollAnswers");
            db.getAsJsonArray("pollAnswers").add(answer);
        }
        answer.add("selection", request.body.get("index"));
        answer.add("isCorrect", request.body.get("isCorrect"));
        answer.add("remainingSeconds", request.body.get("remainingSeconds"));
        return ok(pollState(poll.get("classId").getAsString(), request.user));
    }

    public static void main(String[] args) throws IOException {
        StubServer server = fromFile(Paths.get(args.length > 0 ? args[0] : "stubs/seed.json"));
        System.out.println("API stub server at " + server.start(args.length > 1 ? Integer.parseInt(args[1]) : 8080));
    }
}
