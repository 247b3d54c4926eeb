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
        route("GET", "dashboard", signedIn(this::dashboard));
        // KYC survey
        route("GET", "survey/{surveyId}/questions", signedIn(this::surveyQuestions));
        route("GET", "survey/{surveyId}/questions/{questionId}/options/{parentOptionId}", signedIn(this::surveyOptions));
        route("POST", "survey/{surveyId}/answers", signedIn(this::surveyAnswers));
        // User profile
        route("GET", "users/{userId}/profile", signedIn(this::profile));
        route("GET", "users/{userId}/reports/{type}", signedIn(this::report));
        route("POST", "users/{userId}/performance", signedIn(this::performance));
        route("POST", "users/{userId}/assignments", signedIn(this::assignments));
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

    /** A file the server holds (collection "files"): its content's bytes. */
    private Reply file(Request request) {
        JsonObject file = find("files", "name", request.params.get("name"));
        if (file == null) return error(404, "No file " + request.params.get("name"));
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
        if (answers(request.user, survey.getAsJsonObject("deeplink").get("paramOne").getAsString()) >= 0) return ok(data);
        data.add("deeplink", survey.get("deeplink"));
        return ok(data);
    }

    /** Whether the record's field reads as one of the values. */
    static boolean in(JsonObject record, String field, java.util.Set<String> values) {
        return record.has(field) && values.contains(record.get(field).getAsString());
    }

    static int count(List<JsonObject> records, String field, java.util.Set<String> values) {
        return (int) records.stream().filter(r -> in(r, field, values)).count();
    }

    static int sum(List<JsonObject> records, String field, String valueField, String value) {
        return records.stream().filter(r -> r.get(field).getAsString().equals(value)).mapToInt(r -> r.get(valueField).getAsInt()).sum();
    }

    /**
     * The tutor's dashboard, computed from what the server holds: the tutor's own batches ("ownerId"),
     * their distinct students and those of them with an account, the attendance, tests and live
     * classes of those batches, the org's SMS and live-class credit less what its "smsLog" and live
     * classes used, and the tutor's coins: in all, last month, and this month's so far projected
     * over the whole month, with the trend 1 when the projection reaches last month's.
     */
    private Reply dashboard(Request request) {
        String userId = request.user.get("id").getAsString();
        String orgId = request.user.get("orgId").getAsString();
        JsonObject org = find("orgs", "orgId", orgId);
        java.util.Set<String> batches = new java.util.HashSet<>(), students = new java.util.HashSet<>();
        for (JsonObject batch : collection("batches")) {
            if (!batch.get("ownerId").getAsString().equals(userId)) continue;
            batches.add(batch.get("id").getAsString());
            batch.getAsJsonArray("students").forEach(s -> students.add(s.getAsJsonObject().get("studentId").getAsString()));
        }
        JsonObject stats = new JsonObject();
        stats.addProperty("batches", batches.size());
        stats.addProperty("students", students.size());
        stats.addProperty("signedUpStudents", students.stream().filter(id -> find("users", "id", id) != null).count());
        stats.addProperty("attendances", count(collection("attendance"), "batchId", batches));
        stats.addProperty("classes", count(collection("liveClasses"), "batchId", batches));
        stats.addProperty("tests", count(collection("tests"), "batchId", batches));
        stats.addProperty("sms", sum(collection("smsLog"), "orgId", "count", orgId));
        stats.addProperty("totalSMS", org.get("smsCredits").getAsInt());
        stats.addProperty("isLiveClassEnabled", org.get("isLiveClassEnabled").getAsInt());
        int liveUsed = collection("liveClasses").stream().filter(c -> in(c, "batchId", batches))
                .mapToInt(c -> c.get("durationMinutes").getAsInt()).sum();
        stats.addProperty("liveVideoCreditLeft", (org.get("liveCreditMinutes").getAsInt() - liveUsed) + " min");
        java.time.LocalDate today = java.time.LocalDate.now();
        long total = 0, lastMonth = 0, thisMonth = 0;
        for (JsonObject coin : collection("coins")) {
            if (!coin.get("userId").getAsString().equals(userId)) continue;
            long amount = coin.get("amount").getAsLong();
            java.time.LocalDate date = java.time.LocalDate.parse(coin.get("date").getAsString());
            total += amount;
            if (date.getYear() == today.minusMonths(1).getYear() && date.getMonth() == today.minusMonths(1).getMonth()) lastMonth += amount;
            if (date.getYear() == today.getYear() && date.getMonth() == today.getMonth()) thisMonth += amount;
        }
        double projected = (double) thisMonth / today.getDayOfMonth() * today.lengthOfMonth();
        stats.addProperty("totalCoins", String.valueOf(total));
        stats.addProperty("lastMonthCoins", String.valueOf(lastMonth));
        stats.addProperty("projectedCoins", projected);
        stats.addProperty("projectedTrend", projected >= lastMonth ? 1 : 0);
        return ok(stats);
    }

    /* ---------------- KYC survey ---------------- */

    /** The questions ("surveyQuestions") of the survey, in order; a dependent one (parentId) without its options. */
    private Reply surveyQuestions(Request request) {
        com.google.gson.JsonArray questions = new com.google.gson.JsonArray();
        for (JsonObject question : collection("surveyQuestions")) {
            if (!question.get("surveyId").getAsString().equals(request.params.get("surveyId"))) continue;
            question = question.deepCopy();
            if (question.has("parentId")) question.add("options", new com.google.gson.JsonArray());
            questions.add(question);
        }
        return ok(questions);
    }

    /** A dependent question's options that follow the option chosen in its parent ("parentOptionId"). */
    private Reply surveyOptions(Request request) {
        com.google.gson.JsonArray options = new com.google.gson.JsonArray();
        for (JsonObject question : collection("surveyQuestions")) {
            if (!question.get("surveyId").getAsString().equals(request.params.get("surveyId"))
                    || !question.get("id").getAsString().equals(request.params.get("questionId"))) continue;
            for (JsonElement option : question.getAsJsonArray("options")) {
                if (option.getAsJsonObject().get("parentOptionId").getAsString().equals(request.params.get("parentOptionId"))) {
                    options.add(option);
                }
            }
        }
        return ok(options);
    }

    /** Stores the user's answers ("surveyAnswers": one record for each user and survey, replaced when sent again). */
    private Reply surveyAnswers(Request request) {
        String surveyId = request.params.get("surveyId");
        int earlier = answers(request.user, surveyId);
        if (earlier >= 0) db.getAsJsonArray("surveyAnswers").remove(earlier);
        JsonObject record = new JsonObject();
        record.addProperty("surveyId", surveyId);
        record.add("userId", request.user.get("id"));
        record.add("answers", request.body.getAsJsonArray("answers"));
        db.getAsJsonArray("surveyAnswers").add(record);
        return ok(record);
    }

    /** The index of the user's answers to the survey in "surveyAnswers", -1 for none. */
    private int answers(JsonObject user, String surveyId) {
        List<JsonObject> all = collection("surveyAnswers");
        for (int i = 0; i < all.size(); i++) {
            if (all.get(i).get("surveyId").getAsString().equals(surveyId) && all.get(i).get("userId").equals(user.get("id"))) return i;
        }
        return -1;
    }

    /* ---------------- User profile ---------------- */

    /** The assignments tab of the submitted tests (the app's Tab.SUBMITTED); the other one lists the rest. */
    static final int SUBMITTED_TAB = 4;

    /** The object's array of that name, empty when it has none. */
    static com.google.gson.JsonArray array(JsonObject object, String name) {
        return object != null && object.has(name) ? object.getAsJsonArray(name) : new com.google.gson.JsonArray();
    }

    /** Whether the record's "userTypes" hold the user's type. */
    static boolean forType(JsonObject record, JsonObject user) {
        return array(record, "userTypes").contains(user.get("type"));
    }

    /** The user of the path's "userId"; null when the server holds none. */
    private JsonObject pathUser(Request request) {
        return find("users", "id", request.params.get("userId"));
    }

    /**
     * A user's profile: the user, the tabs and info sections that the user's org gives the user's
     * type ("profileTabs", "profileSections"), each field's value from the user's record by its
     * "key", the parent rows filled from the users whose "children" hold the user, the user's
     * batches, and whether the signed-in user may edit it (their own, or any as a tutor).
     */
    private Reply profile(Request request) {
        JsonObject user = pathUser(request);
        if (user == null) return error(404, "No user " + request.params.get("userId"));
        JsonObject org = find("orgs", "orgId", user.get("orgId").getAsString());
        int editable = request.user.get("id").equals(user.get("id")) || request.user.get("type").getAsInt() == 3 ? 1 : 0;
        List<JsonObject> parents = new ArrayList<>();
        for (JsonObject other : collection("users")) {
            for (JsonElement child : array(other, "children")) {
                if (child.getAsJsonObject().get("studentId").equals(user.get("id"))) parents.add(other);
            }
        }
        com.google.gson.JsonArray tabs = new com.google.gson.JsonArray(), sections = new com.google.gson.JsonArray();
        for (JsonElement tab : array(org, "profileTabs")) if (forType(tab.getAsJsonObject(), user)) tabs.add(tab);
        for (JsonElement stored : array(org, "profileSections")) {
            JsonObject section = stored.getAsJsonObject().deepCopy();
            if (!forType(section, user)) continue;
            section.addProperty("isValueEditable", section.get("isValueEditable").getAsInt() & editable);
            int parent = 0;
            for (JsonElement element : section.getAsJsonArray("subSections")) {
                JsonObject field = element.getAsJsonObject();
                if (field.has("key") && user.has(field.get("key").getAsString())) field.add("value", user.get(field.get("key").getAsString()));
                if (!field.get("type").getAsString().equals("PARENT")) continue;
                field.addProperty("isValueEditable", editable);
                if (parent == parents.size()) continue;
                JsonObject parentUser = parents.get(parent++);
                field.add("id", parentUser.get("id"));
                field.add("subSectionName", parentUser.get("name"));
                field.add("value", parentUser.get("mobile"));
                field.add("value2", parentUser.get("email"));
                field.add("iconUrl", parentUser.get("imageUrl"));
            }
            sections.add(section);
        }
        JsonObject meta = new JsonObject();
        meta.add("userId", user.get("id"));
        for (String field : new String[]{"name", "imageUrl", "type"}) meta.add(field, user.get(field));
        JsonObject data = new JsonObject();
        data.add("metaData", meta);
        data.add("tabs", tabs);
        data.add("sections", sections);
        data.add("batches", batchProgress(user));
        data.addProperty("isEditable", editable);
        return ok(data);
    }

    /** The batches whose "students" hold the user, each with its tests and those the user has "marks" in. */
    private com.google.gson.JsonArray batchProgress(JsonObject user) {
        com.google.gson.JsonArray list = new com.google.gson.JsonArray();
        for (JsonObject batch : studentBatches(user)) {
            JsonObject progress = new JsonObject();
            progress.add("batchId", batch.get("id"));
            progress.add("name", batch.get("name"));
            progress.add("batchCode", batch.get("batchCode"));
            List<JsonObject> tests = collection("tests").stream().filter(t -> t.get("batchId").equals(batch.get("id"))).toList();
            progress.addProperty("submitted", tests.stream().filter(t -> marks(t, user) != null).count());
            progress.addProperty("total", tests.size());
            list.add(progress);
        }
        return list;
    }

    private List<JsonObject> studentBatches(JsonObject user) {
        List<JsonObject> batches = new ArrayList<>();
        for (JsonObject batch : collection("batches")) {
            for (JsonElement student : array(batch, "students")) {
                if (student.getAsJsonObject().get("studentId").equals(user.get("id"))) batches.add(batch);
            }
        }
        return batches;
    }

    /** The user's marks in the test, null when the user submitted none. */
    static JsonElement marks(JsonObject test, JsonObject user) {
        return test.has("marks") ? test.getAsJsonObject("marks").get(user.get("id").getAsString()) : null;
    }

    /** A user's report: 2, the batches with the user's progress; 3, the user's "courses". */
    private Reply report(Request request) {
        JsonObject user = pathUser(request);
        if (user == null) return error(404, "No user " + request.params.get("userId"));
        JsonObject data = new JsonObject();
        switch (request.params.get("type")) {
            case "2": data.add("batches", batchProgress(user)); break;
            case "3": data.add("courses", array(user, "courses")); break;
            default: return error(400, "No report of type " + request.params.get("type"));
        }
        return ok(data);
    }

    /**
     * The tests of the user's batches, submitted by the user or not, that the filters in the body
     * let through (the ids in "batchIds", "courseIds" and "testTypes", and dates from "startDate"
     * to "endDate", each when given), the latest first, as rows with the batch's name.
     */
    private List<JsonObject> tests(JsonObject user, JsonObject filters, boolean submitted) {
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject batch : studentBatches(user)) {
            for (JsonObject test : collection("tests")) {
                if (!test.get("batchId").equals(batch.get("id")) || (marks(test, user) != null) != submitted
                        || !allowed(filters, "batchIds", test.get("batchId")) || !allowed(filters, "courseIds", test.get("courseId"))
                        || !allowed(filters, "testTypes", test.get("testType"))) continue;
                String date = test.get("date").getAsString();
                if (text(filters, "startDate") != null && date.compareTo(text(filters, "startDate")) < 0) continue;
                if (text(filters, "endDate") != null && date.compareTo(text(filters, "endDate")) > 0) continue;
                JsonObject row = new JsonObject();
                for (String field : new String[]{"id", "name", "testType", "date", "maxMarks", "solutionUrl"}) row.add(field, test.get(field));
                row.add("batchName", batch.get("name"));
                row.add("marks", marks(test, user));
                JsonObject deeplink = new JsonObject();
                deeplink.addProperty("screen", "WEBVIEW");
                deeplink.add("paramOne", test.get("url"));
                row.add("deeplink", deeplink);
                rows.add(row);
            }
        }
        rows.sort((a, b) -> b.get("date").getAsString().compareTo(a.get("date").getAsString()));
        return rows;
    }

    /** Whether the filter's ids are empty or hold the value. */
    static boolean allowed(JsonObject filters, String name, JsonElement value) {
        com.google.gson.JsonArray ids = array(filters, name);
        return ids.isEmpty() || ids.contains(value);
    }

    static String text(JsonObject object, String name) {
        return object.has(name) && !object.get(name).isJsonNull() ? object.get(name).getAsString() : null;
    }

    /** The student's submitted tests with marks, filtered: the performance tab. */
    private Reply performance(Request request) {
        JsonObject user = pathUser(request);
        if (user == null) return error(404, "No user " + request.params.get("userId"));
        JsonObject data = new JsonObject();
        data.add("performanceData", new Gson().toJsonTree(tests(user, request.body, true)));
        return ok(data);
    }

    /** A page ("offset", "limit") of the student's submitted or not-submitted tests ("tabCategory"), filtered. */
    private Reply assignments(Request request) {
        JsonObject user = pathUser(request);
        if (user == null) return error(404, "No user " + request.params.get("userId"));
        JsonObject body = request.body;
        List<JsonObject> rows = tests(user, body, body.get("tabCategory").getAsInt() == SUBMITTED_TAB);
        int offset = Math.min(body.get("offset").getAsInt(), rows.size());
        JsonObject data = new JsonObject();
        data.add("assignments", new Gson().toJsonTree(rows.subList(offset, Math.min(offset + body.get("limit").getAsInt(), rows.size()))));
        return ok(data);
    }

    public static void main(String[] args) throws IOException {
        StubServer server = fromFile(Paths.get(args.length > 0 ? args[0] : "stubs/seed.json"));
        System.out.println("API stub server at " + server.start(args.length > 1 ? Integer.parseInt(args[1]) : 8080));
    }
}
