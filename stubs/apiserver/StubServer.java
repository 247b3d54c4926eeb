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
        public final Map<String, String> query = new HashMap<>();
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
        // Live class: the class with its stream, its poll state, and a student's answer
        route("GET", "live-classes/{id}", signedIn(this::liveClass));
        route("GET", "live-classes/{id}/poll", signedIn(r -> ok(pollState(r.params.get("id"), r.user))));
        route("POST", "polls/{pollId}/answers", signedIn(this::answerPoll));
        // a store course's overview and its upcoming live classes
        route("GET", "course/{courseId}/overview", signedIn(this::courseOverview));
        route("GET", "course/{courseId}/live-classes", signedIn(this::courseLiveClasses));
        route("GET", "dashboard", signedIn(this::dashboard));
        // KYC survey
        route("GET", "survey/{surveyId}/questions", signedIn(this::surveyQuestions));
        route("GET", "survey/{surveyId}/questions/{questionId}/options/{parentOptionId}", signedIn(this::surveyOptions));
        route("POST", "survey/{surveyId}/answers", signedIn(this::surveyAnswers));
        // Notification settings
        route("PATCH", "users/{userId}/settings", signedIn(this::settings));
        route("POST", "users/{userId}/device", signedIn(this::device));
        route("GET", "home/feed", signedIn(this::homeFeed));
        // Batch details
        route("GET", "batches/{batchCode}", signedIn(r -> batch(r, false)));
        route("GET", "batches/{batchCode}/cards", signedIn(r -> batch(r, true)));
        route("GET", "students/{studentId}/batches/{batchCode}", signedIn(r -> batch(r, false)));
        route("GET", "students/{studentId}/batches/{batchCode}/cards", signedIn(r -> batch(r, true)));
        route("DELETE", "live-sessions/{sessionId}", signedIn(this::deleteLiveSession));
        // Batch settings: the owner's changes, written into the stored batch
        route("GET", "batches/{batchCode}/settings", signedIn(r -> ownBatch(r, "batchCode", r.params.get("batchCode"), this::batchSettings)));
        route("POST", "batches/archive", signedIn(r -> ownBatch(r, "batchCode", r.body.get("batchCode").getAsString(), this::archiveBatch)));
        route("DELETE", "batches/{batchCode}", signedIn(r -> ownBatch(r, "batchCode", r.params.get("batchCode"), this::deleteBatch)));
        route("DELETE", "batches/{batchId}/coowners", signedIn(r -> ownBatch(r, "id", r.params.get("batchId"), this::removeCoowner)));
        route("PATCH", "batches/{batchCode}/coowner-settings", signedIn(r -> ownBatch(r, "batchCode", r.params.get("batchCode"), this::coownerSettings)));
        route("PUT", "batches/{batchCode}/tabs", signedIn(r -> ownBatch(r, "batchCode", r.params.get("batchCode"), this::batchTabs)));
        // User profile
        route("GET", "users/{userId}/profile", signedIn(this::profile));
        route("GET", "users/{userId}/reports/{type}", signedIn(this::report));
        route("POST", "users/{userId}/performance", signedIn(this::performance));
        route("POST", "users/{userId}/assignments", signedIn(this::assignments));
        // Tests
        route("GET", "batches/{batchCode}/tests", signedIn(this::batchTests));
        route("POST", "tests/{testId}/attempts", signedIn(this::attemptTest));
        route("GET", "tests/{testId}/stats", signedIn(r -> testStats(r, false)));
        route("GET", "tests/{testId}/students", signedIn(r -> testStats(r, true)));
        route("GET", "batches/{batchCode}/students", signedIn(this::batchStudents));
        // Attendance
        route("GET", "batches/{batchId}/attendance", attendanceOf(this::attendanceHistory));
        route("POST", "batches/{batchId}/attendance", attendanceOf(this::markAttendance));
        route("PATCH", "batches/{batchId}/attendance", attendanceOf(this::updateAttendance));
        // Profile payments tab: a student's instalments (the user's "feeRecords"), reminders stored on the instalment
        route("GET", "users/{userId}/payments", signedIn(this::payments));
        route("POST", "fee-records/{userFeeId}/instalments/{transactionId}/reminder", signedIn(this::feeReminder));
        // Edit profile form: a section's values into the user's record, a document into "files"
        route("PATCH", "users/{userId}/profile", signedIn(this::updateProfile));
        route("POST", "users/{userId}/documents", signedIn(this::uploadDocument));
        // Course overview: its live-class menu
        route("DELETE", "live-classes/{id}", signedIn(this::deleteCourseLiveClass));
        // content list, folders, notice attachments: the org's folders and the content items in them
        route("GET", "folders", signedIn(r -> ok(toArray(orgFolders(r.user)))));
        route("GET", "content", signedIn(this::folderContent));
        route("GET", "folders/{folderId}/content", signedIn(this::folderContent));
        route("GET", "course/{courseId}/content", signedIn(r -> onCourse(r, this::courseContent)));
        route("GET", "content/offline", signedIn(this::offlineContent));
        route("GET", "content/search", signedIn(this::searchContent));
        route("DELETE", "content/{contentId}", signedIn(r -> removeRecord("content", r.params.get("contentId"))));
        route("DELETE", "folders/{folderId}", signedIn(r -> removeRecord("folders", r.params.get("folderId"))));
        route("PATCH", "content/{contentId}", signedIn(this::updateContent));
        // course actions: coupons, likes, checkout, tutor actions, delivery addresses
        route("GET", "course/{courseId}/coupons", signedIn(r -> onCourse(r, this::courseCoupons)));
        route("POST", "course/{courseId}/coupons", signedIn(r -> onCourse(r, this::applyCoupon)));
        route("DELETE", "course/{courseId}/coupons/{redeemId}", signedIn(r -> onCourse(r, this::removeCoupon)));
        route("POST", "course/{courseId}/like", signedIn(r -> onCourse(r, this::likeCourse)));
        route("POST", "course/{courseId}/checkout", signedIn(r -> onCourse(r, this::checkout)));
        route("POST", "course/{courseId}/publish", signedIn(r -> onCourse(r, this::publishCourse)));
        route("PATCH", "course/{courseId}/price", signedIn(r -> onCourse(r, this::setCoursePrice)));
        route("POST", "course/{courseId}/recommend", signedIn(r -> onCourse(r, this::recommendCourse)));
        route("POST", "course/{courseId}/import", signedIn(r -> onCourse(r, this::importCourse)));
        route("GET", "users/me/addresses", signedIn(r -> ok(addressesOf(r.user))));
        route("POST", "users/me/addresses", signedIn(this::saveAddress));
        route("DELETE", "users/me/addresses/{addressId}", signedIn(this::deleteAddress));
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
            String query = exchange.getRequestURI().getQuery();
            if (query != null) {
                for (String pair : query.split("&")) request.params.put(pair.split("=", 2)[0], pair.contains("=") ? pair.split("=", 2)[1] : "");
            }
            String rawQuery = exchange.getRequestURI().getRawQuery();
            if (rawQuery != null) {
                for (String pair : rawQuery.split("&")) {
                    String[] kv = pair.split("=", 2);
                    request.query.put(java.net.URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                            kv.length > 1 ? java.net.URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
                }
            }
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

    /** The drawer options whose "roles" hold the user's role (its "type"), of the user's org where one names its "orgId". */
    private Reply drawerOptions(Request request) {
        com.google.gson.JsonArray options = new com.google.gson.JsonArray();
        for (JsonObject option : collection("drawerOptions")) {
            if (option.getAsJsonArray("roles").contains(request.user.get("type"))
                    && (!option.has("orgId") || option.get("orgId").equals(request.user.get("orgId")))) options.add(option);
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

    // ---- store courses (collections "courses", "content", "liveClasses") ----

    private static int intOf(JsonObject record, String field, int fallback) {
        return record.has(field) && !record.get(field).isJsonNull() ? record.get(field).getAsInt() : fallback;
    }

    private static boolean listHas(JsonObject record, String field, JsonElement value) {
        return record.has(field) && record.getAsJsonArray(field).contains(value);
    }

    private static void copy(JsonObject from, JsonObject to, String... fields) {
        for (String f : fields) if (from.has(f)) to.add(f, from.get(f).deepCopy());
    }

    /**
     * A course as the signed-in user sees it: its details and price (the payable total, in paise, is
     * price less discount plus handling charges), what it holds (counted from its content), its first
     * free items, its creator, its live classes (the next one as the live card), and the user's own
     * state: liked, bought, owner; a guest is asked to sign up.
     */
    private Reply courseOverview(Request request) {
        JsonObject course = find("courses", "id", request.params.get("courseId"));
        if (course == null) return error(404, "No course " + request.params.get("courseId"));
        JsonObject user = request.user;
        int role = intOf(user, "type", -1);
        boolean guest = role == 0, tutor = role == 3;
        JsonElement userId = user.get("id");

        JsonObject metadata = new JsonObject();
        copy(course, metadata, "id", "isPublished", "isResellerUpdated", "isFeatured", "isRecommendedCourseAvailable", "bundleData");
        metadata.addProperty("isLiked", guest ? -1 : listHas(course, "likedBy", userId) ? 1 : 0);
        metadata.addProperty("isPurchased", listHas(course, "purchasedBy", userId) ? 1 : 0);
        boolean own = course.get("ownerId").equals(userId);
        metadata.addProperty("isOwn", own ? 1 : 0);
        metadata.addProperty("canPublishCourse", own ? 1 : 0);
        metadata.addProperty("showSignUp", guest ? 1 : 0);
        metadata.addProperty("toShowShareObjects", course.has("socialLinks") ? 1 : 0);
        // course actions: an importing tutor's own copy is unpublished until priced; a
        // course not yet had (not owned, imported or bought) is previewed
        boolean imported = listHas(course, "importedBy", userId);
        JsonObject resellerPrices = course.has("resellerPrices") ? course.getAsJsonObject("resellerPrices") : new JsonObject();
        boolean repriced = resellerPrices.has(userId.getAsString());
        if (imported) {
            metadata.addProperty("isPublished", 0);
            metadata.addProperty("isResellerUpdated", repriced ? 1 : 0);
        }
        boolean preview = !guest && !own && !imported && !listHas(course, "purchasedBy", userId);
        copy(course, metadata, "recommendTitle", "recommendMessage");
        if (!guest && course.has("physicalShipment")) metadata.add("isPhysicalDeliveryEnabled", course.getAsJsonObject("physicalShipment").get("isPhysicalDeliveryEnabled"));

        JsonObject details = new JsonObject();
        copy(course, details, "name", "description", "thumbnail", "shareUrl", "duration", "courseExpiresAt", "tncUrl");

        double price = repriced ? resellerPrices.get(userId.getAsString()).getAsDouble() : course.get("price").getAsDouble();
        double discount = repriced ? 0 : course.get("discount").getAsDouble();
        double handling = course.has("handlingCharges") ? course.get("handlingCharges").getAsDouble() : 0;
        long payable = payable(course, user);
        JsonObject priceDetails = new JsonObject();
        priceDetails.addProperty("coursePrice", price);
        priceDetails.addProperty("discount", discount);
        priceDetails.addProperty("handlingCharges", handling);
        priceDetails.addProperty("totalPayableAmount", payable);
        priceDetails.addProperty("totalAmount", payable);
        priceDetails.addProperty("isPreview", preview ? 1 : 0);
        if (preview && tutor) {
            JsonObject resale = new JsonObject();
            resale.addProperty("resellerMinimumPrice", price - discount);
            resale.add("resellerShare", course.get("resellerShare"));
            priceDetails.add("resalePricing", resale);
            priceDetails.addProperty("isPriceDetails", 0);
            copy(course, priceDetails, "tncUrl");
        }

        int videos = 0, files = 0, tests = 0;
        com.google.gson.JsonArray free = new com.google.gson.JsonArray();
        for (JsonObject content : collection("content")) {
            if (!course.get("id").equals(content.get("courseId"))) continue;
            int type = intOf(content, "type", 0);
            if (type == 1) videos++; else if (type == 2) files++; else tests++;
            if (intOf(content, "isFree", 0) == 1) free.add(served(content, "url"));
        }
        JsonObject resources = new JsonObject();
        resources.addProperty("videos", videos);
        resources.addProperty("files", files);
        resources.addProperty("tests", tests);

        JsonObject overview = new JsonObject();
        overview.add("metadata", metadata);
        overview.add("details", details);
        overview.add("priceDetails", priceDetails);
        overview.add("resources", resources);
        overview.add("freeContent", free);
        JsonObject owner = find("users", "id", course.get("ownerId").getAsString());
        if (owner != null) {
            JsonObject createdBy = new JsonObject();
            copy(owner, createdBy, "name");
            createdBy.add("phoneNumber", owner.get("mobile"));
            JsonObject org = find("orgs", "orgId", owner.get("orgId").getAsString());
            if (org != null) createdBy.add("institute", org.get("name"));
            overview.add("createdBy", createdBy);
        }
        copy(course, overview, "certificateDetail", "installments", "categories");
        paymentSummary(course, userId, overview);
        copy(course, overview, "socialLinks");
        if (!guest) copy(course, overview, "physicalShipment", "states"); // a guest signs up before buying
        JsonObject likes = new JsonObject();
        likes.addProperty("icon", "like");
        likes.addProperty("value", String.valueOf(array(course, "likedBy").size()));
        overview.add("likes", likes);
        for (JsonElement a : addressesOf(user)) {
            JsonObject address = new JsonObject();
            copy(a.getAsJsonObject(), address, "phoneNumber", "address");
            address.add("deliveryAddressId", a.getAsJsonObject().get("id"));
            overview.add("userShipmentAddress", address);
        }
        JsonObject installments = overview.has("installments") ? overview.getAsJsonObject("installments") : new JsonObject();
        // 1 for an instalment buyer, 0 for one who has not bought it; left out for a buyer who paid in full
        if (listHas(course, "installmentBuyers", userId)) installments.addProperty("purchasedViaInstallment", 1);
        else if (!listHas(course, "purchasedBy", userId)) installments.addProperty("purchasedViaInstallment", 0);
        overview.add("installments", installments);

        List<JsonObject> live = liveClasses(course, user, true);
        if (!live.isEmpty()) {
            JsonObject upcoming = new JsonObject();
            upcoming.addProperty("text", "Upcoming live classes");
            upcoming.addProperty("subText", live.size() + " scheduled");
            upcoming.addProperty("isViewAllEnabled", 1);
            com.google.gson.JsonArray firstPage = new com.google.gson.JsonArray();
            live.stream().limit(5).forEach(firstPage::add);
            upcoming.add("upcomingLiveClasses", firstPage);
            overview.add("upcomingLiveClasses", upcoming);
            JsonObject next = live.get(0);
            JsonObject card = next.getAsJsonObject("liveCard").deepCopy();
            card.addProperty("text1", "Next: " + next.get("title").getAsString() + " on ");
            card.add("scheduledTime", next.get("scheduleTime"));
            JsonObject emblem = new JsonObject();
            emblem.add("startDateEpoch", next.get("scheduleTime"));
            emblem.addProperty("endDateEpoch", next.get("scheduleTime").getAsLong() + intOf(next, "durationMinutes", 60) * 60_000L);
            card.add("emblem", emblem);
            overview.add("liveCard", card);
        }
        JsonObject data = new JsonObject();
        data.add("overViewCourseModel", overview);
        JsonObject body = new JsonObject();
        body.addProperty("status", "success");
        body.add("data", data);
        return new Reply(200, body);
    }

    /** A page (offset, limit) of the course's live classes that have not ended, soonest first. */
    private Reply courseLiveClasses(Request request) {
        JsonObject course = find("courses", "id", request.params.get("courseId"));
        if (course == null) return error(404, "No course " + request.params.get("courseId"));
        List<JsonObject> live = liveClasses(course, request.user, "1".equals(request.query.get("otherFaculty")));
        int offset = Integer.parseInt(request.query.getOrDefault("offset", "0"));
        int limit = Integer.parseInt(request.query.getOrDefault("limit", "20"));
        com.google.gson.JsonArray page = new com.google.gson.JsonArray();
        live.stream().skip(offset).limit(limit).forEach(page::add);
        JsonObject data = new JsonObject();
        data.add("upcomingLiveClasses", page);
        return ok(data);
    }

    /**
     * The course's live classes as the user sees them, soonest first: each starts startOffsetMinutes
     * from now and is left out once it has ended. A tutor sees their own unless otherFaculty, with the
     * menu of what they may do and a go-live action; others a join action.
     */
    private List<JsonObject> liveClasses(JsonObject course, JsonObject user, boolean otherFaculty) {
        boolean tutor = intOf(user, "type", -1) == 3;
        long now = System.currentTimeMillis();
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject record : collection("liveClasses")) {
            if (!course.get("id").equals(record.get("courseId"))) continue;
            if (tutor && !otherFaculty && !record.get("facultyId").equals(user.get("id"))) continue;
            long start = now + intOf(record, "startOffsetMinutes", 0) * 60_000L;
            if (start + intOf(record, "durationMinutes", 60) * 60_000L < now) continue;
            JsonObject live = new JsonObject();
            copy(record, live, "id", "title", "shareLink", "isTrial", "durationMinutes");
            live.addProperty("scheduleTime", start);
            live.addProperty("maxEditTime", start);
            live.addProperty("courseText", "in " + course.get("name").getAsString());
            live.addProperty("isAssignee", record.get("facultyId").equals(user.get("id")) ? 1 : 0);
            JsonObject faculty = find("users", "id", record.get("facultyId").getAsString());
            JsonObject card = new JsonObject();
            card.addProperty("text2", faculty == null ? "" : faculty.get("name").getAsString());
            card.addProperty("isAgora", 1);
            card.addProperty("isLiveClassEligible", 1);
            JsonObject cta = new JsonObject();
            cta.addProperty("text", tutor ? "GO LIVE" : "JOIN NOW");
            JsonObject deeplink = new JsonObject();
            deeplink.addProperty("screen", "AGORA_LIVE");
            deeplink.addProperty("paramOne", record.get("id").getAsString());
            deeplink.addProperty("paramThree", "The class starts at its scheduled time");
            cta.add("deeplink", deeplink);
            card.add("cta", cta);
            live.add("liveCard", card);
            if (tutor) {
                JsonObject menu = new JsonObject();
                for (String f : new String[]{"canEdit", "canDuplicate", "canDelete", "canShare"}) menu.addProperty(f, 1);
                live.add("upcomingDotMenu", menu);
                JsonObject meta = new JsonObject();
                meta.addProperty("canEdit", 1);
                live.add("metadata", meta);
            }
            JsonObject liveNow = new JsonObject();
            liveNow.addProperty("text", "LIVE NOW");
            live.add("emblem1", liveNow);
            JsonObject scheduled = new JsonObject();
            scheduled.addProperty("text", "UPCOMING");
            live.add("emblem2", scheduled);
            list.add(live);
        }
        list.sort(java.util.Comparator.comparingLong(l -> l.get("scheduleTime").getAsLong()));
        return list;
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

    /* ---------------- Notification settings ---------------- */

    /** The signed-in user's record, when the path names that user. */
    private static JsonObject own(Request request) {
        return request.user.get("id").getAsString().equals(request.params.get("userId")) ? request.user : null;
    }

    /** Merges the sent settings (each 1 or 0) into the user's "settings". */
    private Reply settings(Request request) {
        JsonObject user = own(request);
        if (user == null) return error(403, "These are not your settings");
        if (!user.has("settings")) user.add("settings", new JsonObject());
        request.body.entrySet().forEach(e -> user.getAsJsonObject("settings").add(e.getKey(), e.getValue()));
        return ok(user.get("settings"));
    }

    /** Registers the device's push token as the user's "deviceToken", or removes it ("isRegistered" false). */
    private Reply device(Request request) {
        JsonObject user = own(request);
        String token = request.body.get("deviceToken").getAsString();
        if (user == null) return error(403, "This is not your account");
        if (request.body.get("isRegistered").getAsBoolean()) user.addProperty("deviceToken", token);
        else if (user.has("deviceToken") && user.get("deviceToken").getAsString().equals(token)) user.remove("deviceToken");
        else return error(404, "This device is not registered");
        return ok(user);
    }

    /**
     * The home feed: the "feedCards" of the user's org whose "roles" hold the user's role; a card with
     * "studentIds" is only for those students: the student's own, or a parent's child (query
     * studentId, one of the parent's children, else the first child).
     */
    private Reply homeFeed(Request request) {
        JsonObject user = request.user;
        JsonElement student = user.get("type").getAsInt() == 1 ? user.get("id") : null;
        if (user.has("children")) {
            for (JsonElement child : user.getAsJsonArray("children")) {
                JsonElement id = child.getAsJsonObject().get("studentId");
                if (student == null || id.getAsString().equals(request.params.get("studentId"))) student = id;
            }
        }
        com.google.gson.JsonArray cards = new com.google.gson.JsonArray();
        for (JsonObject card : collection("feedCards")) {
            if (!card.get("orgId").equals(user.get("orgId")) || !card.getAsJsonArray("roles").contains(user.get("type"))) continue;
            if (card.has("studentIds") && !card.getAsJsonArray("studentIds").contains(student)) continue;
            cards.add(card);
        }
        return ok(cards);
    }

    /* ---------------- Batch details ---------------- */

    /** The first element of the record's list whose field reads as value, or null. */
    static JsonObject member(JsonObject record, String list, String field, String value) {
        if (record == null || !record.has(list)) return null;
        for (JsonElement e : record.getAsJsonArray(list)) {
            if (e.getAsJsonObject().get(field).getAsString().equals(value)) return e.getAsJsonObject();
        }
        return null;
    }

    /** The batch's owner or one of its co-owners ("coowners" by "id"). */
    static boolean isTutorOf(JsonObject batch, String userId) {
        return batch.get("ownerId").getAsString().equals(userId) || member(batch, "coowners", "id", userId) != null;
    }

    /** A user by id as a batch lists its people: {id, name, imageUrl}. */
    private JsonObject person(String id, String field, String name) {
        JsonObject user = find("users", "id", id), person = new JsonObject();
        person.addProperty(field, Integer.parseInt(id));
        person.addProperty("name", user != null ? user.get("name").getAsString() : name);
        person.addProperty("imageUrl", user != null ? user.get("imageUrl").getAsString() : "");
        return person;
    }

    /**
     * A batch by its code for its owner or a co-owner, or (with a studentId) for that student or the
     * student's parent when the student is in it: its details, counts and members, the signed-in
     * co-owner's permissions, and its overview cards (its announcements, newest first, with their files
     * as this server's URLs, and its next live class). With cardsOnly, the cards alone.
     */
    private Reply batch(Request request, boolean cardsOnly) {
        String code = request.params.get("batchCode"), studentId = request.params.get("studentId");
        String userId = request.user.get("id").getAsString();
        JsonObject batch = find("batches", "batchCode", code);
        if (batch == null) return error(404, "No batch has the code " + code);
        boolean tutor = studentId == null;
        boolean allowed = tutor ? isTutorOf(batch, userId)
                : (studentId.equals(userId) || member(request.user, "children", "studentId", studentId) != null)
                && member(batch, "students", "studentId", studentId) != null;
        if (!allowed) return error(403, "You are not in the batch " + code);
        JsonObject data = new JsonObject();
        com.google.gson.JsonArray notices = batch.has("announcements") ? batch.getAsJsonArray("announcements").deepCopy() : new com.google.gson.JsonArray();
        notices.forEach(n -> n.getAsJsonObject().getAsJsonArray("attachments").forEach(a -> {
            String url = a.getAsJsonObject().get("url").getAsString();
            if (!url.contains("://")) a.getAsJsonObject().addProperty("url", baseUrl + url);
        }));
        data.add("announcements", notices);
        JsonObject org = find("orgs", "orgId", batch.get("orgId").getAsString());
        collection("liveClasses").stream().filter(c -> batch.get("id").equals(c.get("batchId")))
                .min(java.util.Comparator.comparingLong(c -> c.get("startTime").getAsLong()))
                .ifPresent(live -> data.add("liveCard", liveCard(live, tutor, org)));
        JsonObject scoreboard = testsCard(batch, code);
        if (scoreboard != null) data.add("scoreboardSummary", scoreboard);
        if (cardsOnly) return ok(data);
        data.add("batchId", batch.get("id"));
        for (String key : new String[]{"batchCode", "name", "ownerId", "subjects", "courseName", "createdDate", "timings"}) {
            if (batch.has(key)) data.add(key, batch.get(key));
        }
        data.addProperty("isArchive", batch.has("isArchive") ? batch.get("isArchive").getAsInt() : 0);
        data.addProperty("shareMessage", "Join " + batch.get("name").getAsString() + " at " + org.get("name").getAsString()
                + " with the batch code " + code);
        com.google.gson.JsonArray students = new com.google.gson.JsonArray(), faculties = new com.google.gson.JsonArray();
        batch.getAsJsonArray("students").forEach(st -> students.add(person(st.getAsJsonObject().get("studentId").getAsString(),
                "studentId", st.getAsJsonObject().get("name").getAsString())));
        data.add("students", students);
        data.addProperty("currentStudentsCount", students.size());
        faculties.add(person(batch.get("ownerId").getAsString(), "id", ""));
        if (batch.has("coowners")) batch.getAsJsonArray("coowners").forEach(c -> faculties.add(person(c.getAsJsonObject().get("id").getAsString(), "id", c.getAsJsonObject().get("name").getAsString())));
        data.add("faculties", faculties);
        data.addProperty("requestedStudentsCount", batch.has("joinRequests") ? batch.getAsJsonArray("joinRequests").size() : 0);
        collection("attendance").stream().filter(a -> a.get("batchId").equals(batch.get("id")))
                .max(java.util.Comparator.comparing(a -> a.get("date").getAsString())).ifPresent(a -> {
                    data.addProperty("presentStudents", a.getAsJsonArray("present").size());
                    data.addProperty("absentStudents", a.getAsJsonArray("absent").size());
                });
        // a co-owner does what the batch's owner lets its co-owners do
        if (tutor && member(batch, "coowners", "id", userId) != null) data.add("coownerSettings", batch.get("coownerSettings"));
        return ok(data);
    }

    /** A batch's next live class ("liveClasses": startTime, durationMinutes, title) as its card; its tutors may edit, delete and start one anew. */
    private static JsonObject liveCard(JsonObject live, boolean tutor, JsonObject org) {
        long start = live.get("startTime").getAsLong(), end = start + live.get("durationMinutes").getAsLong() * 60_000;
        boolean started = System.currentTimeMillis() >= start;
        JsonObject card = new JsonObject(), emblem = new JsonObject(), emblem2 = new JsonObject(), cta = new JsonObject(), deeplink = new JsonObject();
        card.add("liveSessionId", live.get("id"));
        card.addProperty("text1", started ? "Live now: " : "Next class: ");
        card.addProperty("scheduledTime", start);
        card.add("text2", live.get("title"));
        for (String flag : new String[]{"canEdit", "canDelete", "canStartnew"}) card.addProperty(flag, tutor ? 1 : 0);
        card.add("isLiveClassEligible", org.get("isLiveClassEnabled"));
        card.addProperty("isAgora", 1);
        emblem.addProperty("startDateEpoch", start);
        emblem.addProperty("endDateEpoch", end);
        card.add("emblem", emblem);
        emblem2.addProperty("text", started ? "Live" : "Scheduled");
        emblem2.addProperty("color", "#FFFFFF");
        emblem2.addProperty("bgColor", started ? "#E53935" : "#3F51B5");
        card.add("emblem2", emblem2);
        deeplink.addProperty("screen", "AGORA_SCHEDULED");
        deeplink.addProperty("paramOne", String.valueOf(start));
        deeplink.addProperty("paramList", "{\"sessionId\":\"" + live.get("id").getAsString() + "\",\"stackType\":\"agora\"}");
        cta.addProperty("text", tutor ? "GO LIVE" : "JOIN");
        cta.add("deeplink", deeplink);
        card.add("cta", cta);
        return card;
    }

    /** Cancels a live class ("liveClasses" by id), for its batch's tutors. */
    private Reply deleteLiveSession(Request request) {
        com.google.gson.JsonArray classes = db.getAsJsonArray("liveClasses");
        for (int i = 0; i < classes.size(); i++) {
            JsonObject live = classes.get(i).getAsJsonObject();
            if (!live.get("id").getAsString().equals(request.params.get("sessionId"))) continue;
            if (!isTutorOf(find("batches", "id", live.get("batchId").getAsString()), request.user.get("id").getAsString())) {
                return error(403, "Only the batch's tutors can cancel its classes");
            }
            classes.remove(i);
            return ok(live);
        }
        return error(404, "No live class " + request.params.get("sessionId"));
    }

    /* ---------------- Batch settings ---------------- */

    interface BatchHandler {
        Reply handle(Request request, JsonObject batch);
    }

    /** The handler, given the batch whose field reads as value, for the batch's owner only. */
    private Reply ownBatch(Request request, String field, String value, BatchHandler handler) {
        JsonObject batch = find("batches", field, value);
        if (batch == null) return error(404, "No batch " + value);
        if (!batch.get("ownerId").equals(request.user.get("id"))) return error(403, "Only the batch's owner can change its settings");
        return handler.handle(request, batch);
    }

    static com.google.gson.JsonArray array(JsonObject record, String field) {
        if (record == null) return new com.google.gson.JsonArray();
        if (!record.has(field)) record.add(field, new com.google.gson.JsonArray());
        return record.getAsJsonArray(field);
    }

    /** The batch's settings: the stored batch, its students left out, with its id as "batchId". */
    private Reply batchSettings(Request request, JsonObject batch) {
        JsonObject data = batch.deepCopy();
        data.remove("students");
        data.add("batchId", batch.get("id"));
        return ok(data);
    }

    /** Archives or unarchives the batch when forced; either way answers its state and how many students it reaches. */
    private Reply archiveBatch(Request request, JsonObject batch) {
        if (request.body.get("isForcefully").getAsInt() == 1) batch.add("isArchive", request.body.get("isArchive"));
        JsonObject data = new JsonObject();
        data.add("batchCode", batch.get("batchCode"));
        data.addProperty("isArchive", batch.has("isArchive") ? batch.get("isArchive").getAsInt() : 0);
        data.addProperty("studentsCount", array(batch, "students").size());
        return ok(data);
    }

    private Reply deleteBatch(Request request, JsonObject batch) {
        db.getAsJsonArray("batches").remove(batch);
        return message(batch.get("name").getAsString() + " is deleted");
    }

    /** Removes the co-owner "coownerId" from the batch's "coowners". */
    private Reply removeCoowner(Request request, JsonObject batch) {
        for (JsonElement coowner : array(batch, "coowners")) {
            if (!coowner.getAsJsonObject().get("id").equals(request.body.get("coownerId"))) continue;
            array(batch, "coowners").remove(coowner);
            return message(coowner.getAsJsonObject().get("name").getAsString() + " is no longer a co-owner of " + batch.get("name").getAsString());
        }
        return error(404, "Not a co-owner of this batch");
    }

    /** Merges the permissions sent into the batch's "coownerSettings". */
    private Reply coownerSettings(Request request, JsonObject batch) {
        if (!batch.has("coownerSettings")) batch.add("coownerSettings", new JsonObject());
        JsonObject settings = batch.getAsJsonObject("coownerSettings");
        request.body.entrySet().forEach(e -> settings.add(e.getKey(), e.getValue()));
        return ok(settings);
    }

    /** Stores the batch's tabs in the order sent, and answers them as stored. */
    private Reply batchTabs(Request request, JsonObject batch) {
        batch.add("tabs", request.body.getAsJsonArray("tabs"));
        JsonObject data = new JsonObject();
        data.add("tabs", batch.get("tabs"));
        return ok(data);
    }

    static Reply message(String message) {
        Reply reply = ok(new JsonObject());
        reply.body.getAsJsonObject().addProperty("message", message);
        return reply;
    }

    /* ---------------- User profile ---------------- */

    /** The assignments tab of the submitted tests (the app's Tab.SUBMITTED); the other one lists the rest. */
    static final int SUBMITTED_TAB = 4;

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
                // a field is editable where its section is, unless it is locked itself ("isValueEditable": 0)
                field.addProperty("isValueEditable", (field.has("isValueEditable") ? field.get("isValueEditable").getAsInt() : 1) & section.get("isValueEditable").getAsInt());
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

    /* ---------------- Edit profile form ---------------- */

    /** Whether the signed-in user may edit the user's profile: their own, or any as a tutor. */
    static boolean mayEdit(Request request, JsonObject user) {
        return request.user.get("id").equals(user.get("id")) || request.user.get("type").getAsInt() == 3;
    }

    /**
     * Stores the "fields" ({key: value}) of the section "sectionId" in the user's record: those that
     * the section of the user's org holds and that are not locked, when the section is editable.
     */
    private Reply updateProfile(Request request) {
        JsonObject user = pathUser(request);
        if (user == null) return error(404, "No user " + request.params.get("userId"));
        if (!mayEdit(request, user)) return error(403, "You may not edit this profile");
        JsonObject org = find("orgs", "orgId", user.get("orgId").getAsString());
        JsonObject fields = request.body.getAsJsonObject("fields");
        for (JsonElement stored : array(org, "profileSections")) {
            JsonObject section = stored.getAsJsonObject();
            if (!section.get("sectionId").equals(request.body.get("sectionId")) || section.get("isValueEditable").getAsInt() == 0) continue;
            for (JsonElement element : section.getAsJsonArray("subSections")) {
                JsonObject field = element.getAsJsonObject();
                if (!field.has("key") || !fields.has(field.get("key").getAsString())) continue;
                if (field.has("isValueEditable") && field.get("isValueEditable").getAsInt() == 0) continue;
                user.add(field.get("key").getAsString(), fields.get(field.get("key").getAsString()));
            }
            return message("Profile updated");
        }
        return error(404, "No editable section " + request.body.get("sectionId"));
    }

    /** Stores a document ({name, content}) under a name of its own in "files"; answers its URL. */
    private Reply uploadDocument(Request request) {
        JsonObject user = pathUser(request);
        if (user == null) return error(404, "No user " + request.params.get("userId"));
        if (!mayEdit(request, user)) return error(403, "You may not edit this profile");
        JsonObject file = new JsonObject();
        file.addProperty("name", user.get("id").getAsString() + "-" + UUID.randomUUID() + "-" + request.body.get("name").getAsString());
        file.add("content", request.body.get("content"));
        collection("files");
        db.getAsJsonArray("files").add(file);
        JsonObject data = new JsonObject();
        data.addProperty("url", baseUrl + "files/" + file.get("name").getAsString());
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
            List<JsonObject> tests = collection("assignments").stream().filter(t -> t.get("batchId").equals(batch.get("id"))).toList();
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
            for (JsonObject test : collection("assignments")) {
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

    /* ---------------- Live class ---------------- */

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

    /* ---------------- Tests ---------------- */

    /** A batch's tests card on its overview: how many it has and how many are ongoing, opening its tests. */
    private JsonObject testsCard(JsonObject batch, String code) {
        long now = System.currentTimeMillis(), all = 0, ongoing = 0;
        for (JsonObject test : collection("tests")) {
            if (!test.get("batchId").equals(batch.get("id"))) continue;
            all++;
            if (dateType(test, now) == 2) ongoing++;
        }
        if (all == 0) return null;
        JsonObject summary = new JsonObject(), card = new JsonObject(), info = new JsonObject(), cta = new JsonObject(), deeplink = new JsonObject();
        summary.addProperty("title", "Tests");
        info.addProperty("heading", all + " tests");
        info.addProperty("subHeading", ongoing + " ongoing");
        deeplink.addProperty("screen", "TEST_LISTING_SCREEN");
        deeplink.addProperty("paramOne", code);
        cta.addProperty("text", "View tests");
        cta.add("deeplink", deeplink);
        card.add("info", info);
        card.add("cta", cta);
        summary.add("scoreboardCard", card);
        return summary;
    }

    private static long millis(JsonObject record, String field) {
        return record.has(field) ? java.time.Instant.parse(record.get(field).getAsString()).toEpochMilli() : -1;
    }

    /** When a test falls (TestBaseModel.TestDateType): 0 completed, 1 upcoming, 2 ongoing. */
    private static int dateType(JsonObject test, long now) {
        if (millis(test, "startTime") > now) return 1;
        long end = millis(test, "endTime");
        return end < 0 || end < now ? 0 : 2;
    }

    /** The batch (by its code or id) if the signed-in user is its tutor, or the student (or the student's parent) is in it. */
    private JsonObject allowedBatch(Request request, JsonObject batch, String studentId) {
        String userId = request.user.get("id").getAsString();
        if (studentId == null) return isTutorOf(batch, userId) ? batch : null;
        boolean own = studentId.equals(userId) || member(request.user, "children", "studentId", studentId) != null;
        return own && member(batch, "students", "studentId", studentId) != null ? batch : null;
    }

    /** The score record of the student in the test, or null. */
    private static JsonObject score(JsonObject test, String studentId) {
        return member(test, "scores", "studentId", studentId);
    }

    /**
     * A batch's tests, by start time, for its tutors (with whether they may edit marks: the owner, or a
     * co-owner with the batch's edit permission), or for a student in it with their attempts left
     * (maxAttempts less those made; -1 for no limit) and whether they attempted it.
     */
    private Reply batchTests(Request request) {
        String code = request.params.get("batchCode"), studentId = request.params.get("studentId");
        JsonObject batch = find("batches", "batchCode", code);
        if (batch == null) return error(404, "No batch has the code " + code);
        if (allowedBatch(request, batch, studentId) == null) return error(403, "You are not in the batch " + code);
        long now = System.currentTimeMillis();
        List<JsonObject> tests = new ArrayList<>();
        for (JsonObject test : collection("tests")) {
            if (!test.get("batchId").equals(batch.get("id"))) continue;
            JsonObject t = new JsonObject(), tutor = find("users", "id", test.get("tutorId").getAsString());
            t.add("batchTestId", test.get("id"));
            t.add("batchId", batch.get("id"));
            t.add("batchName", batch.get("name"));
            t.add("testName", test.get("name"));
            t.add("tutorName", tutor.get("name"));
            for (String key : new String[]{"testType", "onlineTestType", "startTime", "endTime", "resultCheck"}) {
                if (test.has(key)) t.add(key, test.get(key));
            }
            t.addProperty("testDateType", dateType(test, now));
            if (studentId == null) {
                t.addProperty("numberOfAttempts", Integer.MIN_VALUE);
            } else {
                JsonObject score = score(test, studentId);
                int made = score != null && score.has("attempts") ? score.get("attempts").getAsInt() : 0;
                int max = test.has("maxAttempts") ? test.get("maxAttempts").getAsInt() : -1;
                t.addProperty("numberOfAttempts", max < 0 ? -1 : Math.max(0, max - made));
                t.addProperty("isAttempted", made > 0 ? 1 : 0);
            }
            tests.add(t);
        }
        tests.sort(java.util.Comparator.comparing(t -> t.has("startTime") ? t.get("startTime").getAsString() : ""));
        com.google.gson.JsonArray list = new com.google.gson.JsonArray();
        tests.forEach(list::add);
        Reply reply = ok(list);
        if (studentId == null) {
            // a co-owner edits marks when the owner lets the batch's co-owners edit it
            JsonObject coowner = member(batch, "coowners", "id", request.user.get("id").getAsString());
            JsonObject settings = batch.has("coownerSettings") ? batch.getAsJsonObject("coownerSettings") : new JsonObject();
            boolean edit = coowner == null || settings.has("batchEditPermission") && settings.get("batchEditPermission").getAsInt() == 1;
            reply.body.getAsJsonObject().addProperty("canEditMarks", edit ? 1 : 0);
        }
        return reply;
    }

    /** The signed-in student's attempt of an ongoing online or practice test of their batch, while attempts are left. */
    private Reply attemptTest(Request request) {
        JsonObject test = find("tests", "id", request.params.get("testId"));
        if (test == null) return error(404, "No test " + request.params.get("testId"));
        String studentId = request.user.get("id").getAsString();
        if (allowedBatch(request, find("batches", "id", test.get("batchId").getAsString()), studentId) == null) return error(403, "You are not in this test's batch");
        if (dateType(test, System.currentTimeMillis()) != 2 || test.get("testType").getAsInt() == 2) return error(400, "This test can't be attempted now");
        JsonObject score = score(test, studentId);
        if (score == null) {
            score = new JsonObject();
            score.addProperty("studentId", Integer.parseInt(studentId));
            if (!test.has("scores")) test.add("scores", new com.google.gson.JsonArray());
            test.getAsJsonArray("scores").add(score);
        }
        int made = score.has("attempts") ? score.get("attempts").getAsInt() : 0;
        if (test.has("maxAttempts") && test.get("maxAttempts").getAsInt() >= 0 && made >= test.get("maxAttempts").getAsInt()) return error(400, "No attempts left");
        score.addProperty("attempts", made + 1);
        return ok(score);
    }

    /** A grade by the share of the maximum marks: A from 80%, B 65%, C 50%, D 35%, E 20%, else F. */
    private static String grade(double marks, double max) {
        double p = marks * 100 / max;
        return p >= 80 ? "A" : p >= 65 ? "B" : p >= 50 ? "C" : p >= 35 ? "D" : p >= 20 ? "E" : "F";
    }

    /**
     * A test's statistics for its batch's tutors, computed from its scores (those with marks appeared):
     * appeared of the batch's students, average time (seconds) and marks, the average's grade and each
     * grade's count. With page, instead a page (offset, limit) of the batch's students with their marks,
     * grade, sections and report, sorted by "name" (the default) or "scoredMarks", "asc" or "desc".
     */
    private Reply testStats(Request request, boolean page) {
        JsonObject test = find("tests", "id", request.params.get("testId"));
        if (test == null) return error(404, "No test " + request.params.get("testId"));
        JsonObject batch = find("batches", "id", test.get("batchId").getAsString());
        if (allowedBatch(request, batch, null) == null) return error(403, "You are not a tutor of this test's batch");
        double max = test.get("maxMarks").getAsDouble();
        JsonObject stats = new JsonObject();
        List<JsonObject> students = new ArrayList<>();
        for (JsonElement e : batch.getAsJsonArray("students")) {
            String id = e.getAsJsonObject().get("studentId").getAsString();
            JsonObject student = person(id, "studentId", e.getAsJsonObject().get("name").getAsString()), score = score(test, id);
            if (score != null && score.has("marks")) {
                student.add("marks", score.get("marks"));
                student.addProperty("grade", grade(score.get("marks").getAsDouble(), max));
                if (score.has("sections")) student.add("sectionsList", score.get("sections"));
                if (test.get("testType").getAsInt() != 2) student.addProperty("solutionUrl", baseUrl + "tests/" + test.get("id") + "/solutions/" + id);
                if (score.has("timeTaken")) student.add("timeTaken", score.get("timeTaken"));
            }
            students.add(student);
        }
        if (page) {
            String sortBy = request.params.getOrDefault("sortBy", "name");
            java.util.Comparator<JsonObject> order = sortBy.equals("scoredMarks")
                    ? java.util.Comparator.comparingDouble(st -> st.has("marks") ? st.get("marks").getAsDouble() : -1)
                    : java.util.Comparator.comparing(st -> st.get("name").getAsString());
            students.sort("desc".equals(request.params.get("sortOrder")) ? order.reversed() : order);
            int offset = Integer.parseInt(request.params.getOrDefault("offset", "0"));
            int limit = Integer.parseInt(request.params.getOrDefault("limit", "20"));
            com.google.gson.JsonArray list = new com.google.gson.JsonArray();
            students.subList(Math.min(offset, students.size()), Math.min(offset + limit, students.size())).forEach(list::add);
            stats.add("students", list);
            return ok(stats);
        }
        int appeared = 0;
        double marks = 0, time = 0;
        int timed = 0;
        JsonObject grades = new JsonObject();
        for (String g : new String[]{"a", "b", "c", "d", "e", "f"}) grades.addProperty(g, 0);
        for (JsonObject st : students) {
            if (!st.has("marks")) continue;
            appeared++;
            marks += st.get("marks").getAsDouble();
            String g = st.get("grade").getAsString().toLowerCase();
            grades.addProperty(g, grades.get(g).getAsInt() + 1);
            if (st.has("timeTaken")) {
                timed++;
                time += st.get("timeTaken").getAsDouble();
            }
        }
        stats.addProperty("appearedStudents", appeared);
        stats.addProperty("totalStudents", students.size());
        stats.addProperty("maxMarks", max);
        stats.addProperty("avgTimeTaken", timed == 0 ? 0 : Math.round(time / timed));
        if (appeared > 0) {
            stats.addProperty("avgMarks", marks / appeared);
            stats.addProperty("avgGrade", grade(marks / appeared, max));
            stats.add("grades", grades);
        }
        stats.addProperty("isSectionsEnabled", test.has("isSectionsEnabled") ? test.get("isSectionsEnabled").getAsInt() : 0);
        JsonObject details = new JsonObject();
        details.add("testId", test.get("id"));
        stats.add("testDetails", details);
        stats.add("students", new com.google.gson.JsonArray());
        return ok(stats);
    }

    /** A batch's students (studentId, name, imageUrl), for its tutors. */
    private Reply batchStudents(Request request) {
        String code = request.params.get("batchCode");
        JsonObject batch = find("batches", "batchCode", code);
        if (batch == null) return error(404, "No batch has the code " + code);
        if (allowedBatch(request, batch, null) == null) return error(403, "You are not a tutor of the batch " + code);
        com.google.gson.JsonArray students = new com.google.gson.JsonArray();
        batch.getAsJsonArray("students").forEach(st -> students.add(person(st.getAsJsonObject().get("studentId").getAsString(),
                "studentId", st.getAsJsonObject().get("name").getAsString())));
        JsonObject data = new JsonObject();
        data.add("students", students);
        return ok(data);
    }

    /* ---------------- Attendance ---------------- */

    /** The handler, with the batch of the path's batchId, for a user who takes its attendance: its owner, or a co-owner with "attendancePermission". */
    private Handler attendanceOf(BatchHandler handler) {
        return signedIn(request -> {
            JsonObject batch = find("batches", "id", request.params.get("batchId"));
            if (batch == null) return error(404, "No batch " + request.params.get("batchId"));
            JsonObject coowner = member(batch, "coowners", "id", request.user.get("id").getAsString());
            JsonObject settings = batch.has("coownerSettings") ? batch.getAsJsonObject("coownerSettings") : new JsonObject();
            if (!batch.get("ownerId").equals(request.user.get("id"))
                    && (coowner == null || !settings.has("attendancePermission") || settings.get("attendancePermission").getAsInt() != 1)) {
                return error(403, "You can't take this batch's attendance");
            }
            return handler.handle(request, batch);
        });
    }

    /** The batch's subject that a classId names (its position in "subjects"), null for none. */
    private static String subject(JsonObject batch, String classId) {
        return classId == null ? null : batch.getAsJsonArray("subjects").get(Integer.parseInt(classId)).getAsString();
    }

    /** The batch's "attendance" records of the date, those of the subject when one is given. */
    private List<JsonObject> attendanceOn(JsonObject batch, String date, String subject) {
        List<JsonObject> records = new ArrayList<>();
        for (JsonObject record : collection("attendance")) {
            if (record.get("batchId").equals(batch.get("id")) && record.get("date").getAsString().equals(date)
                    && (subject == null || record.has("subject") && record.get("subject").getAsString().equals(subject))) records.add(record);
        }
        return records;
    }

    private static String classId(Request request) {
        return request.body.has("classId") ? request.body.get("classId").getAsString() : null;
    }

    /**
     * The batch's students as the date's records (of the subject classId, else of all) mark them:
     * isPresent 1, 0, or -1 when none does; with absent=1 the absent ones alone. With the topic and
     * whether the date is marked.
     */
    private Reply attendanceHistory(Request request, JsonObject batch) {
        String date = request.params.get("date");
        List<JsonObject> records = attendanceOn(batch, date, subject(batch, request.params.get("classId")));
        com.google.gson.JsonArray students = new com.google.gson.JsonArray();
        for (JsonElement member : batch.getAsJsonArray("students")) {
            JsonObject student = member.getAsJsonObject().deepCopy();
            int status = -1;
            for (JsonObject record : records) {
                if (record.getAsJsonArray("present").contains(student.get("studentId"))) status = 1;
                if (record.getAsJsonArray("absent").contains(student.get("studentId"))) status = 0;
            }
            student.addProperty("isPresent", status);
            if (status == 0 || !"1".equals(request.params.get("absent"))) students.add(student);
        }
        JsonObject data = new JsonObject();
        data.addProperty("date", date);
        data.addProperty("isMarked", records.isEmpty() ? 0 : 1);
        records.stream().filter(r -> r.has("topic")).findFirst().ifPresent(r -> data.add("topicName", r.get("topic")));
        data.add("students", students);
        return ok(data);
    }

    /** A new record of the date and subject ({attDate, classId?, students, sendSms, topicName}), unless one is marked already. */
    private Reply markAttendance(Request request, JsonObject batch) {
        String date = request.body.get("attDate").getAsString(), subject = subject(batch, classId(request));
        if (!attendanceOn(batch, date, subject).isEmpty()) return error(409, "The attendance of " + date + " is marked already");
        JsonObject record = new JsonObject();
        record.add("batchId", batch.get("id"));
        record.addProperty("date", date);
        if (subject != null) record.addProperty("subject", subject);
        record.add("present", new com.google.gson.JsonArray());
        record.add("absent", new com.google.gson.JsonArray());
        record.add("topic", request.body.get("topicName"));
        collection("attendance");
        db.getAsJsonArray("attendance").add(record);
        return markStudents(request, batch, List.of(record));
    }

    /** Changes the date's records (of the subject classId, else all): the students sent, the topic sent. */
    private Reply updateAttendance(Request request, JsonObject batch) {
        String date = request.body.get("attDate").getAsString();
        List<JsonObject> records = attendanceOn(batch, date, subject(batch, classId(request)));
        if (records.isEmpty()) return error(404, "No attendance is marked for " + date);
        if (request.body.has("topicName")) records.forEach(r -> r.add("topic", request.body.get("topicName")));
        return markStudents(request, batch, records);
    }

    /** Marks each sent student ({studentId, isPresent 1 or 0}) in the records; with sendSms 1, an SMS for each to their parents (org's "smsLog"). */
    private Reply markStudents(Request request, JsonObject batch, List<JsonObject> records) {
        com.google.gson.JsonArray students = request.body.has("students") ? request.body.getAsJsonArray("students") : new com.google.gson.JsonArray();
        for (JsonElement student : students) {
            JsonElement id = student.getAsJsonObject().get("studentId");
            for (JsonObject record : records) {
                record.getAsJsonArray("present").remove(id);
                record.getAsJsonArray("absent").remove(id);
                record.getAsJsonArray(student.getAsJsonObject().get("isPresent").getAsInt() == 1 ? "present" : "absent").add(id);
            }
        }
        if (request.body.has("sendSms") && request.body.get("sendSms").getAsInt() == 1 && students.size() > 0) {
            JsonObject sms = new JsonObject();
            sms.add("orgId", batch.get("orgId"));
            sms.addProperty("count", students.size());
            collection("smsLog");
            db.getAsJsonArray("smsLog").add(sms);
        }
        return ok(records.get(0));
    }

    /* ---------------- Profile payments tab ---------------- */

    /**
     * A student's instalments from the user's "feeRecords" (each with its "name", "taxType",
     * "taxValue" and "instalments"): the paid ones, the unpaid ones due by now and the later ones,
     * each with its record's id, name and tax and the student's name, and the summary of their
     * amounts with tax (a fee excluding tax, taxType 2, adds it).
     */
    private Reply payments(Request request) {
        JsonObject user = pathUser(request);
        if (user == null) return error(404, "No user " + request.params.get("userId"));
        String now = java.time.Instant.now().toString();
        com.google.gson.JsonArray due = new com.google.gson.JsonArray(), upcoming = new com.google.gson.JsonArray(), paid = new com.google.gson.JsonArray();
        double total = 0, paidAmount = 0;
        JsonObject student = new JsonObject();
        student.add("name", user.get("name"));
        for (JsonElement element : array(user, "feeRecords")) {
            JsonObject record = element.getAsJsonObject();
            for (JsonElement stored : array(record, "instalments")) {
                JsonObject instalment = stored.getAsJsonObject().deepCopy();
                instalment.add("userFeeId", record.get("id"));
                instalment.add("transactionName", record.get("name"));
                instalment.add("taxType", record.get("taxType"));
                instalment.add("taxValue", record.get("taxValue"));
                instalment.add("student", student);
                String receipt = text(instalment, "receiptUrl");
                if (receipt != null && !receipt.contains("://")) instalment.addProperty("receiptUrl", baseUrl + receipt);
                double amount = instalment.get("discountedAmount").getAsDouble();
                if (record.get("taxType").getAsInt() == 2) amount += amount * record.get("taxValue").getAsDouble() / 100;
                total += amount;
                if (instalment.get("isPaid").getAsInt() == 1) {
                    paidAmount += amount;
                    paid.add(instalment);
                } else {
                    (instalment.get("dueDate").getAsString().compareTo(now) <= 0 ? due : upcoming).add(instalment);
                }
            }
        }
        JsonObject summary = new JsonObject(), instalments = new JsonObject(), responseData = new JsonObject(), data = new JsonObject();
        summary.addProperty("totalAmount", total);
        summary.addProperty("paidAmount", paidAmount);
        summary.addProperty("dueAmount", total - paidAmount);
        instalments.add("dueInstalments", due);
        instalments.add("upcomingInstalments", upcoming);
        instalments.add("paidInstalments", paid);
        responseData.add("summary", summary);
        responseData.add("instalmentData", instalments);
        data.add("responseData", responseData);
        return ok(data);
    }

    /** A reminder of an instalment: its "message" is added to the instalment's "reminders". */
    private Reply feeReminder(Request request) {
        for (JsonObject user : collection("users")) {
            for (JsonElement record : array(user, "feeRecords")) {
                if (!record.getAsJsonObject().get("id").getAsString().equals(request.params.get("userFeeId"))) continue;
                for (JsonElement instalment : array(record.getAsJsonObject(), "instalments")) {
                    if (!instalment.getAsJsonObject().get("id").getAsString().equals(request.params.get("transactionId"))) continue;
                    array(instalment.getAsJsonObject(), "reminders").add(request.body.get("message"));
                    return message("Reminder sent");
                }
            }
        }
        return error(404, "No instalment " + request.params.get("transactionId"));
    }

    // ---- course overview: live-class menu, content downloads and receipts ----

    /** A copy of the record whose field, a path on this server, reads as this server's URL. */
    private JsonObject served(JsonObject record, String field) {
        JsonObject copy = record.deepCopy();
        String path = text(copy, field);
        if (path != null && !path.contains("://")) copy.addProperty(field, baseUrl + path);
        return copy;
    }

    /** The user's payment for the course (its "payments" by "userId"), with the receipt as this server's URL. */
    private void paymentSummary(JsonObject course, JsonElement userId, JsonObject overview) {
        JsonObject payment = member(course, "payments", "userId", userId.getAsString());
        if (payment != null) overview.add("paymentSummary", served(payment, "receiptUrl"));
    }

    /** Removes one of a course's live classes: only the course's owner or the class's faculty may. */
    private Reply deleteCourseLiveClass(Request request) {
        com.google.gson.JsonArray classes = db.getAsJsonArray("liveClasses");
        for (int i = 0; i < classes.size(); i++) {
            JsonObject live = classes.get(i).getAsJsonObject();
            if (!live.get("id").getAsString().equals(request.params.get("id")) || !live.has("courseId")) continue;
            JsonObject course = find("courses", "id", live.get("courseId").getAsString());
            JsonElement userId = request.user.get("id");
            if (!course.get("ownerId").equals(userId) && !live.get("facultyId").equals(userId)) {
                return error(403, "Only the course's tutors can delete its live classes");
            }
            classes.remove(i);
            return ok(live);
        }
        return error(404, "No live class " + request.params.get("id"));
    }

    // ---- course actions: collections "coupons" (a course's codes: "flat" or
    // "percent" value, a percent one up to "maxDiscount"), "couponRedemptions" (the coupon a user has
    // applied to a course), "checkouts", "addresses"; likes, imports and reseller prices in the course

    interface CourseHandler {
        Reply handle(Request request, JsonObject course);
    }

    private Reply onCourse(Request request, CourseHandler handler) {
        JsonObject course = find("courses", "id", request.params.get("courseId"));
        return course == null ? error(404, "No course " + request.params.get("courseId")) : handler.handle(request, course);
    }

    private static String rupees(double amount) {
        return String.format(java.util.Locale.ENGLISH, "\u20b9%,.2f", amount);
    }

    /** The price a user pays after the course's discount: the reseller's own price for a course they import. */
    private static double basePrice(JsonObject course, JsonObject user) {
        JsonObject prices = course.has("resellerPrices") ? course.getAsJsonObject("resellerPrices") : new JsonObject();
        String id = user.get("id").getAsString();
        if (prices.has(id)) return prices.get(id).getAsDouble();
        return course.get("price").getAsDouble() - course.get("discount").getAsDouble();
    }

    /** What a coupon takes off a price: its flat value, or its percent up to its maxDiscount; never more than the price. */
    static double couponOff(JsonObject coupon, double price) {
        double value = coupon.get("value").getAsDouble();
        double off = "percent".equals(coupon.get("type").getAsString()) ? price * value / 100 : value;
        if (coupon.has("maxDiscount")) off = Math.min(off, coupon.get("maxDiscount").getAsDouble());
        return Math.min(off, price);
    }

    private JsonObject redemption(JsonObject course, JsonObject user) {
        for (JsonObject r : collection("couponRedemptions")) {
            if (r.get("courseId").equals(course.get("id")) && r.get("userId").equals(user.get("id"))) return r;
        }
        return null;
    }

    /** The user's applied coupon of the course, if any. */
    private JsonObject appliedCoupon(JsonObject course, JsonObject user) {
        JsonObject r = redemption(course, user);
        return r == null ? null : find("coupons", "id", r.get("couponId").getAsString());
    }

    /** The payable amount in paise: price less discount and the applied coupon, plus handling charges. */
    long payable(JsonObject course, JsonObject user) {
        double base = basePrice(course, user);
        JsonObject coupon = appliedCoupon(course, user);
        if (coupon != null) base -= couponOff(coupon, base);
        return Math.round((base + (course.has("handlingCharges") ? course.get("handlingCharges").getAsDouble() : 0)) * 100);
    }

    private static JsonObject row(String label, String value) {
        JsonObject row = new JsonObject();
        row.addProperty("label", label);
        row.addProperty("value", value);
        return row;
    }

    /**
     * The course's coupons for the user: the applied one first, with the price it gives, then the
     * others; the label offers to apply one, or names the applied one and offers to remove it.
     */
    private Reply courseCoupons(Request request, JsonObject course) {
        JsonObject applied = appliedCoupon(course, request.user);
        JsonObject redeemed = redemption(course, request.user);
        com.google.gson.JsonArray list = new com.google.gson.JsonArray();
        JsonObject first = null;
        for (JsonObject coupon : collection("coupons")) {
            if (!coupon.get("courseId").equals(course.get("id"))) continue;
            JsonObject item = new JsonObject(), c = new JsonObject();
            copy(coupon, c, "code", "name");
            c.addProperty("redeemId", coupon.get("id").getAsString());
            item.add("coupon", c);
            if (coupon == applied) {
                double base = basePrice(course, request.user);
                com.google.gson.JsonArray rows = new com.google.gson.JsonArray();
                rows.add(row("Price", rupees(base)));
                rows.add(row("Coupon " + coupon.get("code").getAsString(), "-" + rupees(couponOff(coupon, base))));
                rows.add(row("Handling charges", rupees(intOf(course, "handlingCharges", 0))));
                rows.add(row("Total", rupees(payable(course, request.user) / 100.0)));
                item.add("priceDetails", rows);
                first = item;
            } else list.add(item);
        }
        if (first != null) list.asList().add(0, first);
        JsonObject label = new JsonObject(), button = new JsonObject();
        if (applied != null) {
            label.addProperty("text", applied.get("code").getAsString() + " applied: " + applied.get("name").getAsString());
            label.add("code", applied.get("code"));
            label.add("redeemId", redeemed.get("redeemId"));
            label.addProperty("linkText", "REMOVE");
        } else {
            label.addProperty("text", "Have a coupon code?");
            label.addProperty("linkText", "APPLY");
        }
        long amount = payable(course, request.user);
        button.addProperty("text", "Pay " + rupees(amount / 100.0));
        button.addProperty("value", amount);
        label.add("submitButton", button);
        JsonObject data = new JsonObject();
        data.add("label", label);
        data.add("couponsList", list);
        return ok(data);
    }

    /** Applies the course's coupon of the sent code (any case) for the user, in place of one applied before. */
    private Reply applyCoupon(Request request, JsonObject course) {
        String code = request.body.get("code").getAsString();
        JsonObject coupon = null;
        for (JsonObject c : collection("coupons")) {
            if (c.get("courseId").equals(course.get("id")) && c.get("code").getAsString().equalsIgnoreCase(code)) coupon = c;
        }
        if (coupon == null) return error(404, "The coupon " + code + " is not valid for this course");
        JsonObject r = redemption(course, request.user);
        if (r == null) {
            r = new JsonObject();
            r.addProperty("redeemId", UUID.randomUUID().toString());
            r.add("courseId", course.get("id"));
            r.add("userId", request.user.get("id"));
            db.getAsJsonArray("couponRedemptions").add(r);
        }
        r.add("couponId", coupon.get("id"));
        JsonObject body = new JsonObject();
        body.addProperty("status", "success");
        body.addProperty("message", coupon.get("code").getAsString() + " applied");
        JsonObject data = new JsonObject();
        data.add("code", coupon.get("code"));
        data.add("redeemId", r.get("redeemId"));
        data.addProperty("totalPayableAmount", payable(course, request.user));
        body.add("data", data);
        return new Reply(200, body);
    }

    private Reply removeCoupon(Request request, JsonObject course) {
        JsonObject r = redemption(course, request.user);
        if (r == null || !r.get("redeemId").getAsString().equals(request.params.get("redeemId"))) return error(404, "No coupon applied");
        db.getAsJsonArray("couponRedemptions").remove(r);
        return message("Coupon removed");
    }

    /** Likes (liked 1) or unlikes the course for the user. */
    private Reply likeCourse(Request request, JsonObject course) {
        com.google.gson.JsonArray likedBy = array(course, "likedBy");
        likedBy.remove(request.user.get("id"));
        if (request.body.get("liked").getAsInt() == 1) likedBy.add(request.user.get("id"));
        JsonObject data = new JsonObject();
        data.addProperty("likes", likedBy.size());
        return ok(data);
    }

    /** Records that the user started to buy the course (with the delivery address sent). */
    private Reply checkout(Request request, JsonObject course) {
        JsonObject record = request.body.deepCopy();
        record.add("courseId", course.get("id"));
        record.add("userId", request.user.get("id"));
        collection("checkouts");
        db.getAsJsonArray("checkouts").add(record);
        return message("Checkout started");
    }

    private Reply publishCourse(Request request, JsonObject course) {
        if (!course.get("ownerId").equals(request.user.get("id"))) return error(403, "Only the course's owner can publish it");
        course.addProperty("isPublished", 1);
        return message("Course published");
    }

    /** A reseller's selling price ({price}) of a course they import; the owner's sets the course's price. */
    private Reply setCoursePrice(Request request, JsonObject course) {
        double price = request.body.get("price").getAsDouble();
        if (course.get("ownerId").equals(request.user.get("id"))) course.addProperty("price", price);
        else if (listHas(course, "importedBy", request.user.get("id"))) {
            if (!course.has("resellerPrices")) course.add("resellerPrices", new JsonObject());
            course.getAsJsonObject("resellerPrices").addProperty(request.user.get("id").getAsString(), price);
        } else return error(403, "Add the course to your courses first");
        return message("Price updated");
    }

    /** The course recommended to the tutor's students ({title, message}). */
    private Reply recommendCourse(Request request, JsonObject course) {
        course.addProperty("isRecommendedCourseAvailable", 1);
        copy(request.body, course, "recommendTitle", "recommendMessage");
        return message("Course recommended");
    }

    /** A tutor adds another's course to their own courses, to resell it. */
    private Reply importCourse(Request request, JsonObject course) {
        if (intOf(request.user, "type", -1) != 3) return error(403, "Only tutors can add courses");
        com.google.gson.JsonArray importedBy = array(course, "importedBy");
        if (!importedBy.contains(request.user.get("id"))) importedBy.add(request.user.get("id"));
        return message("Course added to your courses");
    }

    private com.google.gson.JsonArray addressesOf(JsonObject user) {
        com.google.gson.JsonArray list = new com.google.gson.JsonArray();
        for (JsonObject a : collection("addresses")) if (a.get("userId").equals(user.get("id"))) list.add(a);
        return list;
    }

    /** Adds the user's delivery address ({address, phoneNumber, stateId}) or changes the one whose id is sent. */
    private Reply saveAddress(Request request) {
        JsonObject address = request.body.has("id") ? find("addresses", "id", request.body.get("id").getAsString()) : null;
        if (address == null || !address.get("userId").equals(request.user.get("id"))) {
            address = new JsonObject();
            int id = 1;
            for (JsonObject a : collection("addresses")) id = Math.max(id, a.get("id").getAsInt() + 1);
            address.addProperty("id", id);
            address.add("userId", request.user.get("id"));
            db.getAsJsonArray("addresses").add(address);
        }
        copy(request.body, address, "address", "phoneNumber", "stateId");
        return ok(address);
    }

    private Reply deleteAddress(Request request) {
        JsonObject address = find("addresses", "id", request.params.get("addressId"));
        if (address == null || !address.get("userId").equals(request.user.get("id"))) return error(404, "No address " + request.params.get("addressId"));
        db.getAsJsonArray("addresses").remove(address);
        return message("Address deleted");
    }

    public static void main(String[] args) throws IOException {
        StubServer server = fromFile(Paths.get(args.length > 0 ? args[0] : "stubs/seed.json"));
        System.out.println("API stub server at " + server.start(args.length > 1 ? Integer.parseInt(args[1]) : 8080));
    }

    // ---- content list and folders: "folders" of an org, "content" items with a "folderId" ----

    private static com.google.gson.JsonArray toArray(List<JsonObject> records) {
        com.google.gson.JsonArray array = new com.google.gson.JsonArray();
        records.forEach(array::add);
        return array;
    }

    /** The folders of the user's org, in the order the server holds them. */
    private List<JsonObject> orgFolders(JsonObject user) {
        List<JsonObject> folders = new ArrayList<>();
        for (JsonObject folder : collection("folders")) if (folder.get("orgId").equals(user.get("orgId"))) folders.add(folder);
        return folders;
    }

    /** The content items in the folders; with a fileName, those whose name holds it. */
    private com.google.gson.JsonArray contentOf(List<JsonObject> folders, String fileName, boolean ignoreCase) {
        List<JsonObject> items = new ArrayList<>();
        for (JsonObject item : collection("content")) {
            String name = item.get("name").getAsString();
            boolean matches = fileName == null || (ignoreCase ? name.toLowerCase().contains(fileName.toLowerCase()) : name.contains(fileName));
            if (matches && folders.stream().anyMatch(folder -> folder.get("id").equals(item.get("folderId")))) items.add(item);
        }
        return toArray(items);
    }

    /** The content of the org's folders: of the folder with the path's id or the query's "folderName" when given. */
    private Reply folderContent(Request request) {
        List<JsonObject> folders = orgFolders(request.user);
        String id = request.params.get("folderId");
        String name = request.query.get("folderName");
        folders.removeIf(folder -> id != null && !folder.get("id").getAsString().equals(id)
                || name != null && !folder.get("name").getAsString().equals(name));
        return ok(contentOf(folders, null, false));
    }

    /** The course's content items ("courseId"); with the query's "isFree" 1, its free ones only. */
    private Reply courseContent(Request request, JsonObject course) {
        boolean freeOnly = "1".equals(request.query.get("isFree"));
        com.google.gson.JsonArray items = new com.google.gson.JsonArray();
        for (JsonObject item : collection("content")) {
            if (course.get("id").equals(item.get("courseId")) && (!freeOnly || intOf(item, "isFree", 0) == 1)) items.add(item);
        }
        return ok(items);
    }

    /** The content of the org's folders that is kept for offline use ("isOffline" 1). */
    private Reply offlineContent(Request request) {
        com.google.gson.JsonArray items = new com.google.gson.JsonArray();
        for (JsonElement item : contentOf(orgFolders(request.user), null, false)) {
            if (item.getAsJsonObject().has("isOffline") && item.getAsJsonObject().get("isOffline").getAsInt() == 1) items.add(item);
        }
        return ok(items);
    }

    /** A search of one folder ("token", its id) by file name: its matches, and the org's next folder as "nextToken". */
    private Reply searchContent(Request request) {
        List<JsonObject> folders = orgFolders(request.user);
        String token = request.query.get("token");
        for (int i = 0; i < folders.size(); i++) {
            if (!folders.get(i).get("id").getAsString().equals(token)) continue;
            JsonObject result = new JsonObject();
            result.add("data", contentOf(folders.subList(i, i + 1), request.query.get("fileName"), Boolean.parseBoolean(request.query.get("ignoreCase"))));
            result.addProperty("token", token);
            if (i + 1 < folders.size()) result.addProperty("nextToken", folders.get(i + 1).get("id").getAsString());
            return new Reply(200, result);
        }
        return error(404, "No folder " + token);
    }

    private Reply removeRecord(String collection, String id) {
        JsonObject record = find(collection, "id", id);
        if (record == null) return error(404, "No " + collection + " record " + id);
        db.getAsJsonArray(collection).remove(record);
        return ok(record);
    }

    /** The item's status and when it changed, as sent. */
    private Reply updateContent(Request request) {
        JsonObject item = find("content", "id", request.params.get("contentId"));
        if (item == null) return error(404, "No content " + request.params.get("contentId"));
        request.body.entrySet().forEach(field -> item.add(field.getKey(), field.getValue()));
        return ok(item);
    }
}
