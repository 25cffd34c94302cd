package tn.bassira.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Replacement for the school's server, which is not part of this repository: a small HTTP server
 * on 127.0.0.1 that answers the app's requests from the sample data in stubs/data/school.json and
 * serves the files in stubs/files. Sign-in checks the password and issues a session cookie; every
 * other request needs that session and gets the signed-in pupil's class content. Subscription
 * status comes from the dates and today; requests, worksheet answers and speaking attempts are
 * kept in memory for the life of the server. Speech recognition is a plain stand-in: the uploaded
 * recording's bytes are read as the UTF-8 transcript.
 */
public final class SchoolServer {
    private static final String COOKIE = "BASSIRA_SESSION";
    private static final Map<String, String> TYPES = Map.of("png", "image/png", "pdf", "application/pdf",
            "txt", "text/plain; charset=utf-8", "wav", "audio/wav", "mp4", "video/mp4");
    private final HttpServer http;
    private final File folder;
    private final JSONObject data;
    private final Map<String, JSONObject> sessions = Collections.synchronizedMap(new HashMap<>());
    private final Map<String, JSONObject> submissions = Collections.synchronizedMap(new HashMap<>());
    /** Speaking attempts as uploaded, and every request as "METHOD path [pupil's email]". */
    public final List<JSONObject> attempts = Collections.synchronizedList(new ArrayList<>());
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    private SchoolServer(File folder, int port) throws IOException, JSONException {
        this.folder = folder;
        data = new JSONObject(new String(Files.readAllBytes(new File(folder, "data/school.json").toPath()), StandardCharsets.UTF_8));
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts on the given port (0 picks a free one), with the data in folder (stubs/). */
    public static SchoolServer start(File folder, int port) throws IOException, JSONException { return new SchoolServer(folder, port); }

    public String base() { return "http://127.0.0.1:" + http.getAddress().getPort() + "/"; }

    public void stop() { http.stop(0); }

    private static final class Reply extends Exception {
        final int status;
        Reply(int status, String message) { super(message); this.status = status; }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath().substring(1);
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            byte[] body = read(exchange.getRequestBody());
            JSONObject user = user(exchange);
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + (user == null ? "" : " " + user.optString("email")));
            if (path.equals("api.php") && "login".equals(query.get("action"))) { login(exchange, new JSONObject(new String(body, StandardCharsets.UTF_8))); return; }
            if (user == null) throw new Reply(401, "انتهت جلستك، سجّل الدخول من جديد.");
            if (path.startsWith("files/")) { file(exchange, path.substring(6)); return; }
            JSONObject content = data.getJSONObject("classes").optJSONObject(user.getString("class"));
            if (content == null) content = new JSONObject();
            JSONObject reply;
            switch (path) {
                case "api.php": reply = api(exchange, query, body, user, content); break;
                case "educational_games.php": reply = list("games", content); break;
                case "speaking_lesson_audio.php": reply = audio(query, body, user, exchange); break;
                case "speaking_lesson_transcribe.php": reply = transcribe(body, exchange, content); break;
                case "smart_pdf_exercises.php": reply = "POST".equals(exchange.getRequestMethod()) ? saveSheet(new JSONObject(new String(body, StandardCharsets.UTF_8)), user, content) : sheets(user, content); break;
                default: throw new Reply(404, "الصفحة غير موجودة.");
            }
            send(exchange, 200, reply);
        } catch (Reply reply) {
            send(exchange, reply.status, message(reply.getMessage()));
        } catch (JSONException | RuntimeException e) {
            send(exchange, 400, message("طلب غير صالح."));
        }
    }

    private JSONObject api(HttpExchange exchange, Map<String, String> query, byte[] body, JSONObject user, JSONObject content) throws Reply, JSONException {
        String action = String.valueOf(query.get("action"));
        int id = query.containsKey("id") && query.get("id").matches("\\d+") ? Integer.parseInt(query.get("id")) : 0;
        switch (action) {
            case "logout":
                sessions.remove(cookie(exchange));
                return message("تم تسجيل الخروج.");
            case "news": case "live": case "courses": case "books": case "videos":
                return list(action, content);
            case "course": return new JSONObject().put("course", byId(content, "courses", id));
            case "speaking_lesson": return new JSONObject().put("lesson", byId(content, "speaking_lessons", id));
            case "book": {
                JSONObject book = byId(content, "books", id);
                return new JSONObject().put("book", book).put("pages", book.optJSONArray("pages"));
            }
            case "quiz": {
                JSONObject quiz = byId(content, "quizzes", id);
                return new JSONObject().put("quiz", quiz).put("questions", quiz.optJSONArray("questions"));
            }
            case "feature": {
                JSONObject features = content.optJSONObject("features");
                JSONArray items = features == null ? null : features.optJSONArray(String.valueOf(query.get("id")));
                if (items == null) throw new Reply(404, "هذا القسم غير متاح.");
                return new JSONObject().put("items", items);
            }
            case "profile": return profile(user);
            case "subscriptions": return subscriptions(user);
            case "subscription_request": return request(new JSONObject(new String(body, StandardCharsets.UTF_8)), user);
            default: throw new Reply(404, "طلب غير معروف.");
        }
    }

    private void login(HttpExchange exchange, JSONObject body) throws IOException, JSONException {
        String email = body.optString("email").trim(), password = body.optString("password");
        if (email.isEmpty() || password.isEmpty()) { send(exchange, 422, message("أدخل البريد الإلكتروني وكلمة المرور.")); return; }
        JSONArray users = data.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.getJSONObject(i);
            if (user.getString("email").equalsIgnoreCase(email) && user.getString("password").equals(password)) {
                String session = UUID.randomUUID().toString();
                sessions.put(session, user);
                exchange.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + session + "; Path=/; HttpOnly");
                send(exchange, 200, message("مرحباً " + user.getString("name")).put("profile", profile(user).get("profile")));
                return;
            }
        }
        send(exchange, 401, message("البريد الإلكتروني أو كلمة المرور غير صحيحة."));
    }

    /** The session from the cookie, or from a "token" parameter (signed audio links). */
    private JSONObject user(HttpExchange exchange) {
        JSONObject user = sessions.get(cookie(exchange));
        return user != null ? user : sessions.get(query(exchange.getRequestURI().getRawQuery()).get("token"));
    }

    private String cookie(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Cookie");
        if (header == null) return "";
        for (String part : header.split(";")) {
            String[] pair = part.trim().split("=", 2);
            if (pair.length == 2 && pair[0].equals(COOKIE)) return pair[1];
        }
        return "";
    }

    private JSONObject list(String key, JSONObject content) throws JSONException {
        JSONArray items = content.optJSONArray(key);
        return new JSONObject().put(key, items == null ? new JSONArray() : items);
    }

    private JSONObject byId(JSONObject content, String key, int id) throws Reply, JSONException {
        JSONArray items = content.optJSONArray(key);
        for (int i = 0; items != null && i < items.length(); i++) if (items.getJSONObject(i).optInt("id") == id) return items.getJSONObject(i);
        throw new Reply(404, "المحتوى غير متاح لقسمك.");
    }

    private void file(HttpExchange exchange, String name) throws IOException, Reply, JSONException {
        File file = new File(folder, "files/" + new File(name).getName());
        if (!file.isFile()) throw new Reply(404, "الملف غير موجود.");
        String extension = name.substring(name.lastIndexOf('.') + 1);
        exchange.getResponseHeaders().set("Content-Type", TYPES.getOrDefault(extension, "application/octet-stream"));
        byte[] bytes = Files.readAllBytes(file.toPath());
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
    }

    // ---- speaking lessons ----

    private JSONObject audio(Map<String, String> query, byte[] body, JSONObject user, HttpExchange exchange) throws Reply, JSONException {
        if ("metadata".equals(query.get("action"))) {
            String url = base() + "files/model-audio.wav?lesson=" + query.get("lesson_id") + "&item=" + query.get("item") + "&token=" + cookie(exchange);
            return new JSONObject().put("teacher_audio", new JSONObject().put("signed_url", url));
        }
        if (!"upload_student".equals(query.get("action"))) throw new Reply(404, "طلب غير معروف.");
        Map<String, byte[]> parts = multipart(exchange, body);
        if (!parts.containsKey("file")) throw new Reply(422, "التسجيل مفقود.");
        JSONObject attempt = new JSONObject().put("email", user.getString("email")).put("bytes", parts.get("file").length);
        for (String field : new String[]{"lesson_id", "item_number", "recognized_text", "score", "is_correct"}) attempt.put(field, text(parts, field));
        attempts.add(attempt);
        return message("تم حفظ محاولتك.").put("attempts", attempts.size());
    }

    private JSONObject transcribe(byte[] body, HttpExchange exchange, JSONObject content) throws Reply, JSONException {
        Map<String, byte[]> parts = multipart(exchange, body);
        if (!parts.containsKey("file")) throw new Reply(422, "التسجيل مفقود.");
        JSONObject lesson = byId(content, "speaking_lessons", Integer.parseInt(text(parts, "lesson_id").isEmpty() ? "0" : text(parts, "lesson_id")));
        JSONObject item = lesson.getJSONArray("items").optJSONObject(Integer.parseInt(text(parts, "item_number")) - 1);
        if (item == null) throw new Reply(404, "النص غير موجود.");
        String spoken = new String(parts.get("file"), StandardCharsets.UTF_8).trim();
        int score = score(item.getString("expected_text"), spoken);
        boolean correct = score >= 80;
        JSONObject result = new JSONObject().put("correct", correct).put("score", score).put("recognized", spoken)
                .put("feedback", correct ? item.optString("feedback_text") : "اقترب أكثر: اقرأ «" + item.getString("expected_text") + "» بتمهل.");
        return new JSONObject().put("result", result).put("transcript", spoken);
    }

    /** Share of the expected words found, in order of reading, after the app's normalisation. */
    static int score(String expected, String spoken) {
        String said = normalize(spoken);
        if (said.isEmpty()) return 0;
        String[] want = normalize(expected).split(" "), got = said.split(" ");
        List<String> left = new ArrayList<>(List.of(got));
        int found = 0;
        for (String word : want) if (left.remove(word)) found++;
        return Math.round(100f * found / Math.max(want.length, got.length));
    }

    private static String normalize(String value) {
        return value.trim().toLowerCase().replaceAll("[\\u064B-\\u065F\\u0670\\u06D6-\\u06ED]", "").replaceAll("[.,!?؟،]", "").replaceAll("\\s+", " ")
                .replace("أ", "ا").replace("إ", "ا").replace("آ", "ا").replace("ة", "ه").replace("ى", "ي");
    }

    // ---- smart PDF worksheets ----

    private JSONObject sheets(JSONObject user, JSONObject content) throws JSONException {
        JSONArray all = content.optJSONArray("smart_pdf");
        JSONArray out = new JSONArray();
        for (int i = 0; all != null && i < all.length(); i++) {
            JSONObject sheet = new JSONObject(all.getJSONObject(i).toString());
            JSONObject submission = submissions.get(user.getString("email") + "/" + sheet.getInt("id"));
            if (submission != null) sheet.put("submission", submission);
            out.put(sheet);
        }
        return new JSONObject().put("exercises", out);
    }

    private JSONObject saveSheet(JSONObject body, JSONObject user, JSONObject content) throws Reply, JSONException {
        JSONObject sheet = byId(content, "smart_pdf", body.optInt("id"));
        String key = user.getString("email") + "/" + sheet.getInt("id");
        JSONObject previous = submissions.get(key);
        if (previous != null && "submitted".equals(previous.getString("status"))) throw new Reply(409, "تم إرسال هذه الورقة ولا يمكن تعديلها.");
        String action = body.optString("action");
        if (!action.equals("save") && !action.equals("submit")) throw new Reply(422, "إجراء غير معروف.");
        JSONObject answers = body.optJSONObject("answers");
        if (answers == null) answers = new JSONObject();
        JSONArray questions = sheet.getJSONArray("questions");
        int answered = 0;
        for (int i = 0; i < questions.length(); i++) if (!answers.optString(questions.getJSONObject(i).optString("id", "q" + (i + 1))).trim().isEmpty()) answered++;
        JSONObject submission = new JSONObject().put("status", action.equals("submit") ? "submitted" : "draft")
                .put("progress", questions.length() == 0 ? 0 : 100.0 * answered / questions.length()).put("answers", answers);
        submissions.put(key, submission);
        return message(action.equals("submit") ? "تم إرسال ورقتك." : "تم حفظ المسودة.").put("submission", submission);
    }

    // ---- profile and subscriptions ----

    private JSONObject offer(int id) throws JSONException {
        JSONArray offers = data.getJSONArray("offers");
        for (int i = 0; i < offers.length(); i++) if (offers.getJSONObject(i).getInt("id") == id) return offers.getJSONObject(i);
        return null;
    }

    /** active, pending_activation, scheduled or expired, from the entry and today. */
    static String status(JSONObject entry, LocalDate today) throws JSONException {
        if ("pending_activation".equals(entry.optString("status"))) return "pending_activation";
        if (today.isBefore(LocalDate.parse(entry.getString("start_date")))) return "scheduled";
        return today.isAfter(LocalDate.parse(entry.getString("end_date"))) ? "expired" : "active";
    }

    /** The entry that stands for the subscription: the first active, pending, scheduled, then expired one. */
    private JSONObject current(JSONObject user, LocalDate today) throws JSONException {
        JSONArray history = user.getJSONArray("subscriptions");
        for (String wanted : new String[]{"active", "pending_activation", "scheduled", "expired"}) {
            for (int i = history.length() - 1; i >= 0; i--) if (status(history.getJSONObject(i), today).equals(wanted)) return history.getJSONObject(i);
        }
        return null;
    }

    private JSONObject describe(JSONObject entry, LocalDate today) throws JSONException {
        JSONObject offer = offer(entry.getInt("offer_id"));
        String status = status(entry, today);
        JSONObject out = new JSONObject().put("status", status).put("offer_name", offer == null ? "" : offer.getString("name_ar"))
                .put("plan_name", offer == null ? "" : offer.getString("name_ar")).put("start_date", entry.getString("start_date"))
                .put("end_date", entry.getString("end_date")).put("proof_status", entry.optString("proof_status"))
                .put("payment_method", payment(entry.optString("payment_method")));
        if (status.equals("active") || status.equals("scheduled")) out.put("remaining_days", ChronoUnit.DAYS.between(status.equals("active") ? today : LocalDate.parse(entry.getString("start_date")), LocalDate.parse(entry.getString("end_date"))) + 1);
        return out;
    }

    private static String payment(String code) {
        return code.equals("d17") ? "D17" : code.equals("bank") ? "تحويل بنكي" : code.equals("postal") ? "تحويل بريدي" : code;
    }

    private JSONObject subscription(JSONObject user) throws JSONException {
        LocalDate today = LocalDate.now();
        JSONObject current = current(user, today);
        JSONObject out = new JSONObject().put("status", current == null ? "no_history" : status(current, today));
        if (current != null) out.put("current", describe(current, today));
        JSONArray history = new JSONArray();
        JSONArray entries = user.getJSONArray("subscriptions");
        for (int i = entries.length() - 1; i >= 0; i--) history.put(describe(entries.getJSONObject(i), today));
        return out.put("history", history);
    }

    private JSONObject profile(JSONObject user) throws JSONException {
        JSONObject profile = new JSONObject().put("name", user.getString("name")).put("classroom", user.getString("classroom")).put("email", user.getString("email"));
        JSONObject subscription = subscription(user);
        subscription.remove("history");
        return new JSONObject().put("profile", profile).put("subscription", subscription);
    }

    private JSONObject subscriptions(JSONObject user) throws JSONException {
        return new JSONObject().put("subscription", subscription(user)).put("offers", data.getJSONArray("offers"));
    }

    private JSONObject request(JSONObject body, JSONObject user) throws Reply, JSONException {
        JSONObject offer = offer(body.optInt("offer_id"));
        if (offer == null) throw new Reply(422, "الباقة المختارة غير موجودة.");
        String payment = body.optString("payment_type");
        if (!offer.optBoolean("payment_" + payment + "_enabled")) throw new Reply(422, "طريقة الدفع هذه غير متاحة لهذه الباقة.");
        int months = body.optInt("duration_months");
        if (months < 1 || months > 12) throw new Reply(422, "مدة الاشتراك غير صالحة.");
        byte[] proof;
        try { proof = Base64.getDecoder().decode(body.optString("proof_base64")); } catch (IllegalArgumentException e) { proof = new byte[0]; }
        if (proof.length == 0 || body.optString("proof_name").isEmpty()) throw new Reply(422, "أرفق وصل الدفع.");
        LocalDate start = LocalDate.now();
        user.getJSONArray("subscriptions").put(new JSONObject().put("offer_id", offer.getInt("id")).put("status", "pending_activation")
                .put("start_date", start.toString()).put("end_date", start.plusMonths(months).minusDays(1).toString())
                .put("payment_method", payment).put("proof_status", "pending_review").put("proof_name", body.optString("proof_name")).put("proof_bytes", proof.length));
        return message("تم إرسال طلبك، وهو في انتظار تفعيل الإدارة.");
    }

    // ---- HTTP helpers ----

    private static Map<String, String> query(String raw) {
        Map<String, String> out = new LinkedHashMap<>();
        if (raw == null) return out;
        for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            out.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return out;
    }

    private static String text(Map<String, byte[]> parts, String name) {
        return parts.containsKey(name) ? new String(parts.get(name), StandardCharsets.UTF_8) : "";
    }

    /** The parts of a multipart/form-data body by field name. */
    private static Map<String, byte[]> multipart(HttpExchange exchange, byte[] body) throws Reply {
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        int at = type.indexOf("boundary=");
        if (at < 0) throw new Reply(400, "طلب غير صالح.");
        byte[] boundary = ("\r\n--" + type.substring(at + 9).trim()).getBytes(StandardCharsets.ISO_8859_1);
        byte[] padded = new byte[body.length + 2];
        padded[0] = '\r'; padded[1] = '\n';
        System.arraycopy(body, 0, padded, 2, body.length);
        Map<String, byte[]> parts = new HashMap<>();
        int start = indexOf(padded, boundary, 0);
        while (start >= 0) {
            int headersFrom = start + boundary.length + 2;
            int next = indexOf(padded, boundary, headersFrom);
            if (next < 0) break;
            String part = new String(padded, headersFrom, next - headersFrom, StandardCharsets.ISO_8859_1);
            int split = part.indexOf("\r\n\r\n");
            int nameAt = part.indexOf("name=\"");
            if (split > 0 && nameAt >= 0 && nameAt < split) {
                String name = part.substring(nameAt + 6, part.indexOf('"', nameAt + 6));
                parts.put(name, java.util.Arrays.copyOfRange(padded, headersFrom + split + 4, next));
            }
            start = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    private static JSONObject message(String text) {
        try { return new JSONObject().put("message", text); } catch (JSONException e) { throw new IllegalStateException(e); }
    }

    private void send(HttpExchange exchange, int status, JSONObject reply) throws IOException {
        byte[] bytes = reply.toString().replace("{base}", base()).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
    }
}
