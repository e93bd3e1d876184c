// Stand-in for the app's backend server (which can't be had): serves stubs/backend/data.json for the tests and the start command.
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class BackendServer {
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();
    private static final Set<String> OPEN = Set.of("POST host:user/login/", "POST v3:user/resetpasswd/",
            "GET custom:user/homeinns/resetpassword/get_validate_key/", "POST custom:user/homeinns/resetpassword/");

    private interface Api {
        JsonObject call(Req r);
    }

    // 一次请求
    private static class Req {
        HttpExchange ex;
        String domain, id;
        JsonObject co, body, user;
        Map<String, String> q;
    }

    private record Session(String domain, JsonObject user) {
    }

    // 错误回答: 状态码 + JSON
    private static class Reply extends RuntimeException {
        final int status;
        final JsonObject body;

        Reply(int status, String detail) {
            super(detail, null, false, false);
            this.status = status;
            this.body = new JsonObject();
            body.addProperty("detail", detail);
        }
    }

    private final HttpServer mServer;
    private final JsonObject mData, mCompanies;
    private final Map<String, Api> mApis = new HashMap<>();
    private final Map<String, Session> mTokens = new HashMap<>();
    private final Map<String, String> mCodes = new HashMap<>();       // "domain/login" -> 验证码
    private final Map<String, Set<Integer>> mClicks = new HashMap<>(); // "domain/userId" -> 点过的工具
    private final Map<String, String> mDevices = new HashMap<>();      // device id -> token
    private final List<String> mTasks = new ArrayList<>();
    private final SecureRandom mRandom = new SecureRandom();

    private BackendServer(int port) throws IOException {
        String file = System.getProperty("backend.data", "stubs/backend/data.json");
        mData = JsonParser.parseString(Files.readString(Path.of(file))).getAsJsonObject();
        mCompanies = mData.getAsJsonObject("companies");
        mApis.put("POST host:user/login/", this::login);
        mApis.put("GET host:user/login/token/", r -> detail(0, userJson(r.user, null)));
        mApis.put("POST host:user/logout/", this::logout);
        mApis.put("POST host:user/new-password/", this::newPassword);
        mApis.put("POST host:user/device/", this::device);
        mApis.put("POST v3:user/resetpasswd/",
                r -> r.body.has("code") ? resetFinish(r) : resetStart(str(r.body, "account"), str(r.body, "domain"), false));
        mApis.put("GET custom:user/homeinns/resetpassword/get_validate_key/",
                r -> resetStart(r.q.getOrDefault("login_name", ""), r.q.getOrDefault("domain", ""), true));
        mApis.put("POST custom:user/homeinns/resetpassword/", this::resetFinish);
        mApis.put("GET host:toolkit/tool", this::tools);
        mApis.put("GET host:toolkit/tool/check-status/", this::toolStatus);
        mApis.put("POST host:toolkit/tool/click/", this::toolClick);
        mApis.put("GET v2:social/plane/relation/new-message/", r -> {
            JsonObject d = new JsonObject();
            d.addProperty("total", num(r.user, "new_messages"));
            return detail(0, d);
        });
        mApis.put("GET host:news/mobile/", this::newsList);
        mApis.put("GET host:news/mobile/{id}/", this::newsItem);
        mApis.put("GET host:course/category/", r -> page(r,
                "news".equals(r.q.get("content_type")) ? list(r.co, "news_categories") : new ArrayList<>(),
                intParam(r, "count", 1000)));
        mApis.put("GET v2:statistic/gei/", this::gei);
        mApis.put("GET v2:statistic/gei/rank_detail_ex/", this::geiRank);
        mApis.put("GET v3:user/members/", this::members);
        mApis.put("GET v3:notification/task/category/", r -> results(r.co, "task_types"));
        mApis.put("GET v3:user/conditions/", r -> results(r.co, "conditions"));
        mApis.put("GET host:version/android/", r -> mData.getAsJsonObject("version").deepCopy());
        mApis.put("POST v3:notification/task/quick-publish/", r -> publish(r, false));
        mApis.put("POST v3:notification/task/quick-publish-auto/", r -> publish(r, true));

        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public static BackendServer start(int port) throws IOException {
        return new BackendServer(port);
    }

    public int port() {
        return mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    // 发布过的任务 (请求体 JSON)
    public synchronized List<String> publishedTasks() {
        return new ArrayList<>(mTasks);
    }

    // 找回密码时"发出"的验证码, 没有时为 null
    public synchronized String pendingCode(String domain, String login) {
        return mCodes.get(domain + "/" + login);
    }

    public static void main(String[] args) throws IOException {
        BackendServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("backend.port", 8000));
        System.out.println("backend stand-in listening on http://127.0.0.1:" + server.port() + "/");
    }

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        JsonObject out;
        try {
            synchronized (this) {
                out = route(ex);
            }
        } catch (Reply r) {
            status = r.status;
            out = r.body;
        } catch (RuntimeException e) {
            status = 500;
            out = new Reply(500, String.valueOf(e)).body;
        }
        byte[] bytes = GSON.toJson(out).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    private JsonObject route(HttpExchange ex) {
        Req r = new Req();
        r.ex = ex;
        String[] parts = ex.getRequestURI().getPath().split("/", 3);
        if (parts.length < 3) throw new Reply(404, "未找到");
        r.domain = parts[1];
        r.co = mCompanies.getAsJsonObject(r.domain);
        if (r.co == null) throw new Reply(404, "域名不存在: " + r.domain);
        String rest = parts[2], api;
        if (rest.startsWith("api/v2/") || rest.startsWith("api/v3/")) {
            api = rest.substring(4, 6);
            rest = rest.substring(7);
        } else if (rest.startsWith("api/")) {
            api = "host";
            rest = rest.substring(4);
        } else if (rest.startsWith("custom/")) {
            api = "custom";
            rest = rest.substring(7);
        } else {
            throw new Reply(404, "未找到");
        }
        if (rest.matches("news/mobile/\\d+/")) {
            r.id = rest.split("/")[2];
            rest = "news/mobile/{id}/";
        }
        String key = ex.getRequestMethod() + " " + api + ":" + rest;
        Api call = mApis.get(key);
        if (call == null) throw new Reply(404, "未找到: " + key);
        r.q = query(ex.getRequestURI().getRawQuery());
        r.body = body(ex);
        if (!OPEN.contains(key)) {
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            Session s = auth != null && auth.startsWith("Token ") ? mTokens.get(auth.substring(6).trim()) : null;
            if (s == null || !s.domain().equals(r.domain)) throw new Reply(401, "身份认证信息无效");
            r.user = s.user();
        }
        return call.call(r);
    }

    // ---- 用户 ----

    private JsonObject login(Req r) {
        String name = str(r.body, "username"), password = str(r.body, "password");
        if (name.isEmpty() || password.isEmpty()) throw new Reply(400, "用户名和密码不能为空");
        JsonObject u = findUser(r.co, name);
        if (u == null || !str(u, "password").equals(decrypt(name + setting("login_key_suffix"), password))) {
            throw new Reply(400, "用户名或密码错误");
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        mTokens.put(token, new Session(r.domain, u));
        return userJson(u, token);
    }

    private JsonObject logout(Req r) {
        String auth = r.ex.getRequestHeaders().getFirst("Authorization");
        mTokens.remove(auth.substring(6).trim());
        mDevices.remove(str(r.body, "device"));
        return detail(0, null);
    }

    private JsonObject newPassword(Req r) {
        String key = str(r.user, "login") + setting("password_key_suffix");
        String old = decrypt(key, str(r.body, "old")), fresh = decrypt(key, str(r.body, "new"));
        if (fresh == null || fresh.isEmpty()) throw new Reply(400, "新密码无效");
        if (!str(r.user, "password").equals(old)) {
            JsonObject o = detail(40001, null);
            o.addProperty("detail", "原密码错误");
            return o;
        }
        r.user.addProperty("password", fresh);
        r.user.addProperty("approved_status", 0);
        return detail(0, null);
    }

    private JsonObject device(Req r) {
        String id = UUID.randomUUID().toString();
        mDevices.put(id, r.ex.getRequestHeaders().getFirst("Authorization"));
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        return o;
    }

    // 找回密码第一步: 生成验证码并"发送"(打印)
    private JsonObject resetStart(String login, String domain, boolean custom) {
        if (login.isEmpty() || domain.isEmpty()) throw new Reply(400, "缺少账号或域名");
        JsonObject co = mCompanies.getAsJsonObject(domain);
        JsonObject u = co == null ? null : findUser(co, login);
        if (u == null) return detail(40203, null);
        if (bool(u, "reset_by_admin")) return detail(40307, null);
        String code = String.format("%06d", mRandom.nextInt(1000000));
        mCodes.put(domain + "/" + login, code);
        System.out.println("reset code for " + login + " (" + domain + "): " + code);
        boolean mail = custom || !str(u, "email").isEmpty();
        JsonObject d = new JsonObject();
        d.addProperty("method", mail ? 2 : 1);
        d.addProperty(custom ? "email" : "address", str(u, mail ? "email" : "phone"));
        return detail(0, d);
    }

    // 第二步: 验证码正确时把新密码"发"给用户
    private JsonObject resetFinish(Req r) {
        String code = str(r.body, "code");
        if (code.isEmpty()) throw new Reply(400, "缺少验证码");
        for (Map.Entry<String, String> e : mCodes.entrySet()) {
            if (e.getKey().startsWith(r.domain + "/") && e.getValue().equals(code)) {
                String login = e.getKey().substring(r.domain.length() + 1);
                mCodes.remove(e.getKey());
                String password = UUID.randomUUID().toString().substring(0, 8);
                findUser(r.co, login).addProperty("password", password);
                System.out.println("new password for " + login + " (" + r.domain + "): " + password);
                return detail(0, null);
            }
        }
        return detail(40308, null);
    }

    private JsonObject userJson(JsonObject u, String token) {
        JsonObject o = new JsonObject();
        if (token != null) o.addProperty("token", token);
        o.addProperty("approved_status", num(u, "approved_status"));
        o.addProperty("id", num(u, "id"));
        o.addProperty("ue_id", str(u, "id"));
        o.addProperty("username", str(u, "login"));
        o.addProperty("account_name", str(u, "login"));
        for (String k : new String[] {"name", "phone", "email", "icon"}) o.addProperty(k, str(u, k));
        o.addProperty("admin_permisson", bool(u, "admin"));
        o.addProperty("can_plan", bool(u, "can_plan"));
        return o;
    }

    // ---- 工具箱 ----

    private JsonObject tools(Req r) {
        List<JsonElement> rows = new ArrayList<>();
        for (JsonObject t : list(r.co, "tools")) {
            JsonObject content = t.deepCopy(), wrap = new JsonObject(), row = new JsonObject();
            content.remove("new");
            wrap.add("content", content);
            JsonArray arr = new JsonArray();
            arr.add(wrap);
            row.addProperty("id", num(t, "id"));
            row.add("content", arr);
            rows.add(row);
        }
        return page(r, rows, num(mData.getAsJsonObject("settings"), "tool_page_size"));
    }

    private JsonObject toolStatus(Req r) {
        Set<Integer> seen = mClicks.getOrDefault(r.domain + "/" + num(r.user, "id"), Set.of());
        boolean updated = list(r.co, "tools").stream().anyMatch(t -> bool(t, "new") && !seen.contains(num(t, "id")));
        JsonObject o = new JsonObject();
        o.addProperty("updated", updated);
        return o;
    }

    private JsonObject toolClick(Req r) {
        int id = num(r.body, "id");
        if (list(r.co, "tools").stream().noneMatch(t -> num(t, "id") == id)) throw new Reply(404, "工具不存在");
        mClicks.computeIfAbsent(r.domain + "/" + num(r.user, "id"), k -> new HashSet<>()).add(id);
        return detail(0, null);
    }

    // ---- 资讯 ----

    private JsonObject newsList(Req r) {
        String category = r.q.getOrDefault("category", ""), order = r.q.getOrDefault("order", "-create_time");
        boolean headliner = "1".equals(r.q.get("is_headliner"));
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject n : list(r.co, "news")) {
            if (headliner && !bool(n, "headliner") || !category.isEmpty() && !category.equals(str(n, "category"))) continue;
            rows.add(newsJson(r.co, n, false));
        }
        String field = order.replace("-", "");
        Comparator<JsonObject> cmp = Comparator.comparing(n -> str(n, field));
        rows.sort(order.startsWith("-") ? cmp.reversed() : cmp);
        return page(r, rows, intParam(r, "count", 15));
    }

    private JsonObject newsItem(Req r) {
        for (JsonObject n : list(r.co, "news")) {
            if (str(n, "id").equals(r.id)) {
                n.addProperty("click_times", num(n, "click_times") + 1);
                return newsJson(r.co, n, true);
            }
        }
        throw new Reply(404, "资讯不存在");
    }

    private JsonObject newsJson(JsonObject co, JsonObject n, boolean withContent) {
        JsonObject o = n.deepCopy();
        o.remove("headliner");
        if (!withContent) o.remove("content");
        for (JsonObject c : list(co, "news_categories")) {
            if (num(c, "id") == num(n, "category")) o.addProperty("category_name", str(c, "name"));
        }
        return o;
    }

    // ---- GEI ----

    private List<JsonObject> ranking(JsonObject co) {
        List<JsonObject> users = list(co, "users");
        users.sort(Comparator.comparingDouble((JsonObject u) -> u.get("gei").getAsDouble()).reversed());
        return users;
    }

    private int rankOf(List<JsonObject> users, JsonObject user) {
        for (int i = 0; i < users.size(); i++) {
            if (users.get(i) == user) return i;
        }
        return -1;
    }

    private JsonObject gei(Req r) {
        List<JsonObject> users = ranking(r.co);
        JsonObject d = new JsonObject();
        d.addProperty("gei", r.user.get("gei").getAsDouble());
        d.addProperty("rank", rankOf(users, r.user) + 1);
        d.addProperty("total_users", users.size());
        return detail(0, d);
    }

    private JsonObject geiRank(Req r) {
        List<JsonObject> users = ranking(r.co);
        int from = Math.max(0, Math.min(rankOf(users, r.user) - 2, users.size() - 5));
        JsonObject d = new JsonObject();
        d.add("around_me", rankRows(users, from, Math.min(users.size(), from + 5)));
        d.add("rank_detail", rankRows(users, 0, Math.min(users.size(), 30)));
        return detail(0, d);
    }

    private JsonArray rankRows(List<JsonObject> users, int from, int to) {
        JsonArray arr = new JsonArray();
        for (int i = from; i < to; i++) {
            JsonObject row = new JsonObject();
            row.addProperty("rank", i + 1);
            row.addProperty("user_name", str(users.get(i), "name"));
            row.addProperty("score", users.get(i).get("gei").getAsDouble());
            arr.add(row);
        }
        return arr;
    }

    // ---- 任务 ----

    private JsonObject members(Req r) {
        JsonArray users = new JsonArray(), groups = new JsonArray();
        for (JsonObject u : list(r.co, "users")) {
            JsonObject o = new JsonObject();
            o.addProperty("user", num(u, "id"));
            o.addProperty("name", str(u, "name"));
            users.add(o);
        }
        for (JsonObject g : list(r.co, "groups")) {
            JsonObject o = new JsonObject();
            o.addProperty("id", num(g, "id"));
            o.addProperty("name", str(g, "name"));
            o.addProperty("user_count", g.getAsJsonArray("users").size());
            groups.add(o);
        }
        JsonObject o = new JsonObject();
        o.addProperty("count", users.size());
        o.add("users", users);
        o.add("groups", groups);
        return o;
    }

    private JsonObject publish(Req r, boolean auto) {
        if (str(r.body, "name").trim().isEmpty()) throw new Reply(400, "任务名称不能为空");
        boolean toSomeone;
        if (auto) {
            JsonElement a = r.body.get("auto");
            JsonElement c = a != null && a.isJsonObject() ? a.getAsJsonObject().get("auto_search_conditions") : null;
            toSomeone = c != null && c.isJsonObject() && c.getAsJsonObject().size() > 0;
        } else {
            toSomeone = bool(r.body, "send_to_all") || nonEmptyArray(r.body, "users") || nonEmptyArray(r.body, "groups");
        }
        if (!toSomeone) throw new Reply(400, "请选择接收人");
        mTasks.add(r.body.toString());
        JsonObject d = new JsonObject();
        d.addProperty("id", mTasks.size());
        return detail(0, d);
    }

    // ---- 工具方法 ----

    // 分页, next/previous 为完整地址 (保留其他查询参数)
    private JsonObject page(Req r, List<? extends JsonElement> rows, int size) {
        int page = intParam(r, "page", 1);
        if (size < 1 || page < 1 || page > 1 && (page - 1) * size >= rows.size()) throw new Reply(404, "无效页面");
        JsonObject o = new JsonObject();
        o.addProperty("count", rows.size());
        o.add("next", page * size < rows.size() ? link(r, page + 1) : JsonNull.INSTANCE);
        o.add("previous", page > 1 ? link(r, page - 1) : JsonNull.INSTANCE);
        JsonArray arr = new JsonArray();
        rows.subList((page - 1) * size, Math.min(page * size, rows.size())).forEach(arr::add);
        o.add("results", arr);
        return o;
    }

    private JsonElement link(Req r, int page) {
        String host = r.ex.getRequestHeaders().getFirst("Host");
        StringBuilder b = new StringBuilder("http://").append(host != null ? host : "127.0.0.1:" + port())
                .append(r.ex.getRequestURI().getRawPath());
        Map<String, String> q = new LinkedHashMap<>(r.q);
        q.put("page", String.valueOf(page));
        char sep = '?';
        for (Map.Entry<String, String> e : q.entrySet()) {
            b.append(sep).append(URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8)).append('=')
                    .append(URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8));
            sep = '&';
        }
        return new JsonPrimitive(b.toString());
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i), v = i < 0 ? "" : pair.substring(i + 1);
            q.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return q;
    }

    private static JsonObject body(HttpExchange ex) {
        try {
            String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            return text.isBlank() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
        } catch (IOException | RuntimeException e) {
            throw new Reply(400, "请求体不是 JSON 对象");
        }
    }

    private static int intParam(Req r, String key, int def) {
        String v = r.q.get(key);
        try {
            return v == null || v.isEmpty() ? def : Integer.parseInt(v);
        } catch (NumberFormatException e) {
            throw new Reply(400, "参数错误: " + key);
        }
    }

    // AES/ECB/PKCS5Padding, 密钥 = MD5(key), 密文 Base64; 失败时 null
    private static String decrypt(String key, String text) {
        try {
            byte[] k = MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8));
            Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
            c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(k, 0, 16, "AES"));
            return new String(c.doFinal(Base64.getMimeDecoder().decode(text)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    private String setting(String key) {
        return str(mData.getAsJsonObject("settings"), key);
    }

    private static JsonObject findUser(JsonObject co, String login) {
        for (JsonObject u : list(co, "users")) {
            if (str(u, "login").equals(login)) return u;
        }
        return null;
    }

    private static List<JsonObject> list(JsonObject co, String key) {
        List<JsonObject> l = new ArrayList<>();
        co.getAsJsonArray(key).forEach(e -> l.add(e.getAsJsonObject()));
        return l;
    }

    private static JsonObject results(JsonObject co, String key) {
        JsonObject o = new JsonObject();
        o.add("results", co.getAsJsonArray(key).deepCopy());
        return o;
    }

    private static JsonObject detail(int code, JsonObject detail) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        if (detail != null) o.add("detail", detail);
        return o;
    }

    private static String str(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : "";
    }

    private static int num(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber() ? e.getAsInt() : 0;
    }

    private static boolean bool(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e != null && e.isJsonPrimitive() && e.getAsBoolean();
    }

    private static boolean nonEmptyArray(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e != null && e.isJsonArray() && e.getAsJsonArray().size() > 0;
    }
}
