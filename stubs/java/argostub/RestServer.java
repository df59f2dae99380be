// Stands in for the app's REST server (ArgoConstants.API_SERVER_URL): an in-memory store on 127.0.0.1 that computes every answer.
package argostub;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.function.BiConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The REST API under {@code /api/} (see ApiHelper) plus {@code GET /files/<name>} for files put in by tests.
 * All state lives in this object; test code reads and changes it through the public methods and the
 * public fields of {@link Account} (take {@code synchronized (server)} for changes made while the app runs).
 */
public class RestServer {
    public static final String STATUS_USE = "USE", STATUS_LEAVE = "LEAVE", STATUS_SUSPEND = "SUSPEND";
    private static final Pattern EMAIL = Pattern.compile("^[_a-zA-Z0-9-.]+@[.a-zA-Z0-9-]+\\.[a-zA-Z]+$");
    private static final Pattern PURCHASE_CODE = Pattern.compile("^C(\\d{7})$");

    /** One account; JSON field names follow com.zendaza.argo.Model.UserInfo. */
    public static class Account {
        public String callNumber, email, password, userName, genderCode, birthYear, countryCode, languageCode, timezone;
        public String status = STATUS_USE, reportCode, accountPauseStopDateGMT, modDateGMT, chatPassword;
        /** Paused while true and the stop date (GMT, "yyyy-MM-dd HH:mm:ss") is absent or still ahead. */
        public boolean accountPause;
        public int tokenBalances;
        public byte[] profileImage;
        public final Map<String, String> externalIds = new LinkedHashMap<>();   // registerType -> userId
        public final Map<String, String> device = new LinkedHashMap<>();        // last userDeviceInfoSave params
        public final Set<String> friends = new LinkedHashSet<>(), likedBy = new LinkedHashSet<>();
        public final List<byte[]> screenshots = new ArrayList<>();
        /** Every token answer (use, gift, purchase) in order. */
        public final List<Map<String, Object>> tokenHistory = new ArrayList<>();

        public boolean isPaused() {
            return accountPause && (accountPauseStopDateGMT == null || accountPauseStopDateGMT.compareTo(gmt(new Date())) > 0);
        }
    }

    public record Report(String from, String to, String reportCode, byte[] image, String dateGMT) {}
    public record Match(String offer, String answer, String ageFilter, String genderFilter, String countryFilter, String appType, String dateGMT) {}
    public record Gift(String from, String to, String whereUseCode, int tokens, String dateGMT) {}
    public record Purchase(String callNumber, String whereUseCode, String productId, String storeOrderId, String purchaseToken, int tokens) {}

    private final int wantedPort;
    private HttpServer http;
    private final Gson gson = new Gson();
    private final SecureRandom rnd = new SecureRandom();
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Integer> tokenCosts = new LinkedHashMap<>();
    private final Map<String, byte[]> files = new LinkedHashMap<>();
    private final List<Report> reports = new ArrayList<>();
    private final List<Match> matches = new ArrayList<>();
    private final List<Gift> gifts = new ArrayList<>();
    private final List<Purchase> purchases = new ArrayList<>();
    private final List<String> passwordResets = new ArrayList<>();
    private volatile BiConsumer<String, String> accountListener;

    public RestServer(int port) {
        wantedPort = port;
        for (int i = 1; i <= 6; i++) tokenCosts.put("P00" + i, 10);   // filters, chat, direct call, camera
        tokenCosts.put("G001", 10);                                   // gifts
        tokenCosts.put("G002", 30);
        tokenCosts.put("G003", 50);
    }

    // ------------------------------------------------------------------ lifecycle

    public synchronized RestServer start() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), wantedPort), 0);
        http.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "rest-stub"); t.setDaemon(true); return t; }));
        http.createContext("/", this::handle);
        http.start();
        return this;
    }

    public int port() { return http.getAddress().getPort(); }
    public String url() { return "http://127.0.0.1:" + port() + "/api/"; }
    public void stop() { if (http != null) http.stop(0); }

    // ------------------------------------------------------------------ test set-up and read-back

    /** Called with (callNumber, chatPassword) for each new account, e.g. to create the XMPP user. */
    public void setAccountListener(BiConsumer<String, String> l) { accountListener = l; }

    /** A USE account with email login; returns its call number ("A" + 7 digits). */
    public synchronized String createAccount(String email, String password, String genderCode, String birthYear, String countryCode) {
        return newAccount(false, email, password, null, genderCode, birthYear, countryCode, "ko", "Asia/Seoul").callNumber;
    }

    /** A host account ("Z" + 7 digits, gender "N"). */
    public synchronized String createHost(String email, String password, String countryCode) {
        return newAccount(true, email, password, null, "N", "1990", countryCode, "ko", "Asia/Seoul").callNumber;
    }

    public synchronized Account account(String callNumber) { return accounts.get(callNumber); }
    public synchronized Account accountByEmail(String email) { return findEmail(email); }
    public synchronized List<Account> accounts() { return new ArrayList<>(accounts.values()); }
    public synchronized void setTokenCost(String code, int cost) { tokenCosts.put(code, cost); }
    public synchronized Map<String, Integer> tokenCosts() { return new LinkedHashMap<>(tokenCosts); }
    public synchronized List<Report> reports() { return new ArrayList<>(reports); }
    public synchronized List<Match> matches() { return new ArrayList<>(matches); }
    public synchronized List<Gift> gifts() { return new ArrayList<>(gifts); }
    public synchronized List<Purchase> purchases() { return new ArrayList<>(purchases); }
    public synchronized List<String> passwordResets() { return new ArrayList<>(passwordResets); }
    public synchronized byte[] file(String name) { return files.get(name); }

    /** Stores bytes served at the returned URL (GET /files/name). */
    public synchronized String putFile(String name, byte[] data) {
        files.put(name, data);
        return "http://127.0.0.1:" + port() + "/files/" + name;
    }

    // ------------------------------------------------------------------ HTTP plumbing

    private record Reply(int status, String type, byte[] body) {}

    private static final class Req {
        final Map<String, List<String>> params = new LinkedHashMap<>();
        final Map<String, byte[]> files = new LinkedHashMap<>();
        void add(String k, String v) { params.computeIfAbsent(k.replaceAll("\\[\\d*]$", ""), x -> new ArrayList<>()).add(v); }
        String get(String k) { List<String> v = params.get(k); return v == null || v.isEmpty() ? null : v.get(0); }
        List<String> all(String k) { return params.getOrDefault(k, Collections.emptyList()); }
        byte[] file(String k) { return files.containsKey(k) ? files.get(k) : files.values().stream().findFirst().orElse(null); }
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply r;
        try {
            Req q = new Req();
            form(ex.getRequestURI().getRawQuery(), q);
            byte[] body = ex.getRequestBody().readAllBytes();
            String ct = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(ct);
            if (ct.startsWith("multipart/") && b.find()) multipart(body, b.group(1), q);
            else form(new String(body, StandardCharsets.UTF_8), q);
            String path = ex.getRequestURI().getPath();
            synchronized (this) { r = route(ex.getRequestMethod(), path, q); }
        } catch (Exception e) {
            r = fail(500, e.toString());
        }
        ex.getResponseHeaders().set("Content-Type", r.type);
        ex.sendResponseHeaders(r.status, r.body.length == 0 ? -1 : r.body.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(r.body); }
    }

    private static void form(String s, Req q) {
        if (s == null || s.isEmpty()) return;
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            if (kv.isEmpty()) continue;
            q.add(dec(i < 0 ? kv : kv.substring(0, i)), i < 0 ? "" : dec(kv.substring(i + 1)));
        }
    }

    private static String dec(String s) { return URLDecoder.decode(s, StandardCharsets.UTF_8); }

    private static void multipart(byte[] b, String boundary, Req q) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] next = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(b, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < b.length && b[start] == '-' && b[start + 1] == '-') break;   // closing delimiter
            int hdrEnd = indexOf(b, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int end = hdrEnd < 0 ? -1 : indexOf(b, next, hdrEnd + 4);
            if (end < 0) break;
            String headers = new String(b, start, hdrEnd - start, StandardCharsets.UTF_8);
            byte[] data = Arrays.copyOfRange(b, hdrEnd + 4, end);
            String name = attr(headers, "name"), filename = attr(headers, "filename");
            Matcher type = Pattern.compile("(?im)^content-type:\\s*(\\S+)").matcher(headers);
            if (name != null) {
                if (filename != null || (type.find() && !type.group(1).startsWith("text/plain"))) q.files.put(name, data);
                else q.add(name, new String(data, StandardCharsets.UTF_8));
            }
            pos = end + 2;
        }
    }

    private static String attr(String headers, String key) {
        Matcher m = Pattern.compile("(?i);\\s*" + key + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    private Reply json(int status, Object o) {
        return new Reply(status, "application/json; charset=utf-8", gson.toJson(o).getBytes(StandardCharsets.UTF_8));
    }
    private Reply ok(Object o) { return json(200, o); }
    private Reply fail(int status, String message) { return json(status, map("result", "FAIL", "message", message)); }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) if (kv[i + 1] != null) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static String gmt(Date d) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f.format(d);
    }

    // ------------------------------------------------------------------ routing

    private Reply route(String method, String path, Req q) {
        if (path.startsWith("/files/") && method.equals("GET")) {
            byte[] f = files.get(path.substring(7));
            return f == null ? fail(404, "no such file") : new Reply(200, "application/octet-stream", f);
        }
        if (!path.startsWith("/api/")) return fail(404, "unknown path");
        String[] s = path.substring(5).split("/");
        String p = String.join("/", s);
        boolean get = method.equals("GET");
        if (get && p.equals("tokens/costs")) return ok(tokenCosts);
        if (!get && p.equals("users")) return register(q, null);
        if (!get && p.equals("users/external")) return register(q, q.get("registerType"));
        if (!get && p.equals("users/check")) return userCheck(q);
        if (!get && p.equals("users/external/check")) return externalCheck(q);
        if (!get && p.equals("users/password/forgot")) return forgotPassword(q);
        if (!get && p.equals("matching/results")) return matchingResult(q);
        if (s.length < 2 || !s[0].equals("users")) return fail(404, "unknown path");
        Account me = accounts.get(s[1]);
        if (get && s.length == 2) return me == null ? fail(404, "unknown account") : ok(accountJson(me, s[1].equals(q.get("userCallNumber"))));
        if (get && s.length == 3 && s[2].equals("profileImage")) {
            return me == null || me.profileImage == null ? fail(404, "no profile image")
                    : new Reply(200, "image/jpeg", me.profileImage);
        }
        if (get) return fail(404, "unknown path");
        // everything below is done by the user named in the path
        if (me == null || STATUS_LEAVE.equals(me.status)) return fail(404, "unknown account");
        if (s.length == 3 && s[2].equals("device")) {
            q.params.forEach((k, v) -> me.device.put(k, String.join(",", v)));
            touch(me);
            return ok(map("result", "SUCCESS", "userCallNumber", me.callNumber));
        }
        if (STATUS_SUSPEND.equals(me.status)) return fail(403, "suspended");
        if (s.length == 3 && s[2].equals("profileImage")) {
            byte[] img = q.file("profileImage");
            if (img == null || img.length == 0) return fail(400, "no image");
            me.profileImage = img;
            touch(me);
            return ok(map("result", "SUCCESS", "userCallNumber", me.callNumber, "size", img.length));
        }
        if (s.length == 3 && s[2].equals("screenshots")) {
            byte[] img = q.file("screenShot");
            if (img == null || img.length == 0) return fail(400, "no image");
            me.screenshots.add(img);
            return ok(map("result", "SUCCESS", "count", me.screenshots.size()));
        }
        if (s.length == 4 && s[2].equals("tokens") && s[3].equals("use")) return useToken(me, q);
        if (s.length == 4 && s[2].equals("tokens") && s[3].equals("purchase")) return purchase(me, q);
        if (s.length != 4) return fail(404, "unknown path");
        Account other = accounts.get(s[3]);
        switch (s[2]) {
            case "gifts": return gift(me, other, q);
            case "reports": return report(me, s[3], other, q);
            case "likes":
                if (other == null || STATUS_LEAVE.equals(other.status)) return fail(404, "unknown account");
                other.likedBy.add(me.callNumber);
                return ok(map("result", "SUCCESS", "userCallNumber", other.callNumber, "likeItCount", String.valueOf(other.likedBy.size())));
            case "friends":
                if (other == null || STATUS_LEAVE.equals(other.status)) return fail(404, "unknown account");
                if (STATUS_SUSPEND.equals(other.status)) return fail(403, "friend suspended");
                me.friends.add(other.callNumber);
                return ok(map("result", "SUCCESS", "friendUserCallNumber", other.callNumber, "friendStatusCode", "NORMAL",
                        "friendUser", accountJson(other, false)));
            default: return fail(404, "unknown path");
        }
    }

    // ------------------------------------------------------------------ accounts

    private Account newAccount(boolean host, String email, String password, String userName, String gender, String birthYear,
                               String country, String language, String timezone) {
        Account a = new Account();
        do a.callNumber = (host ? "Z" : "A") + String.format("%07d", rnd.nextInt(10_000_000));
        while (accounts.containsKey(a.callNumber));
        a.email = email;
        a.password = password;
        a.userName = userName != null ? userName : email == null ? a.callNumber : email.substring(0, Math.max(email.indexOf('@'), 0));
        a.genderCode = gender;
        a.birthYear = birthYear;
        a.countryCode = country;
        a.languageCode = language;
        a.timezone = timezone;
        StringBuilder pw = new StringBuilder();
        for (int i = 0; i < 12; i++) pw.append("abcdefghijkmnpqrstuvwxyz23456789".charAt(rnd.nextInt(32)));
        a.chatPassword = pw.toString();
        touch(a);
        accounts.put(a.callNumber, a);
        BiConsumer<String, String> l = accountListener;
        if (l != null) l.accept(a.callNumber, a.chatPassword);
        return a;
    }

    private static void touch(Account a) { a.modDateGMT = gmt(new Date()); }

    private Account findEmail(String email) {
        if (email == null) return null;
        for (Account a : accounts.values()) if (email.equalsIgnoreCase(a.email)) return a;
        return null;
    }

    private Account findExternal(String type, String id) {
        if (type == null || id == null) return null;
        for (Account a : accounts.values()) if (id.equals(a.externalIds.get(type))) return a;
        return null;
    }

    /** Own accounts carry email, chat password and balance; others' carry only the public profile. */
    private Map<String, Object> accountJson(Account a, boolean self) {
        return map("userCallNumber", a.callNumber, "userName", a.userName, "email", self ? a.email : null,
                "genderCode", a.genderCode, "birthYear", a.birthYear, "countryCode", a.countryCode,
                "languageCode", a.languageCode, "timezone", a.timezone, "userStatus", a.status,
                "accountPause", a.isPaused(), "accountPauseStopDateGMT", a.accountPauseStopDateGMT,
                "reportCode", a.reportCode, "modDateGMT", a.modDateGMT, "likeItCount", String.valueOf(a.likedBy.size()),
                "chatPassword", self ? a.chatPassword : null, "tokenBalances", self ? a.tokenBalances : null);
    }

    /** userRegist (registerType null: email + password) and userExternalRegist. */
    private Reply register(Req q, String registerType) {
        String email = q.get("email"), password = q.get("password"), birthYear = q.get("birthYear"), gender = q.get("genderCode");
        String userId = q.get("userId");
        if (email == null || !EMAIL.matcher(email).matches()) return fail(400, "bad email");
        if (registerType == null) {
            if (password == null || password.length() < 4 || password.length() > 12) return fail(400, "password must be 4-12 long");
            if (birthYear == null || !birthYear.matches("\\d{4}")) return fail(400, "bad birth year");
            if (gender == null || !gender.matches("[MFUN]")) return fail(400, "bad gender");
        } else {
            if (userId == null || userId.isEmpty() || registerType.isEmpty()) return fail(400, "userId and registerType needed");
            if (findExternal(registerType, userId) != null) return fail(409, "external id exists");
            if (birthYear == null || !birthYear.matches("\\d{4}")) birthYear = null;
        }
        Account old = findEmail(email);
        if (old != null) return STATUS_SUSPEND.equals(old.status) ? fail(403, "suspended") : fail(409, "email exists");
        Account a = newAccount(false, email, registerType == null ? password : null, q.get("userName"),
                gender == null ? "N" : gender, birthYear, q.get("countryCode"), q.get("languageCode"), q.get("timezone"));
        if (registerType != null) a.externalIds.put(registerType, userId);
        for (String k : new String[]{"osType", "osVersion", "deviceModel", "deviceToken", "deviceImei", "appVersion", "imei"})
            if (q.get(k) != null) a.device.put(k, q.get(k));
        return ok(accountJson(a, true));
    }

    private Reply userCheck(Req q) {
        Account a = findEmail(q.get("email"));
        if (a == null || a.password == null || !a.password.equals(q.get("password"))) return fail(404, "unknown account or wrong password");
        return ok(accountJson(a, true));
    }

    private Reply externalCheck(Req q) {
        if (q.get("userId") == null || q.get("registerType") == null) return fail(400, "userId and registerType needed");
        Account a = findExternal(q.get("registerType"), q.get("userId"));
        return a == null ? fail(404, "unknown account") : ok(accountJson(a, true));
    }

    private Reply forgotPassword(Req q) {
        Account a = findEmail(q.get("email"));
        if (a == null || STATUS_LEAVE.equals(a.status)) return fail(404, "unknown account");
        if (STATUS_SUSPEND.equals(a.status)) return fail(403, "suspended");
        passwordResets.add(a.email);
        return ok(map("result", "SUCCESS", "email", a.email));
    }

    // ------------------------------------------------------------------ tokens, gifts, purchases

    private Map<String, Object> tokenAnswer(Account a, String code, int value, String result) {
        Map<String, Object> m = map("whereUseCode", code, "tokenUseValue", value, "tokenBalances", a.tokenBalances,
                "result", result, "useDateGMT", gmt(new Date()));
        if ("SUCCESS".equals(result)) a.tokenHistory.add(m);
        return m;
    }

    /** All codes are charged together or none (402, balance unchanged); one answer element per code. */
    private Reply useToken(Account me, Req q) {
        List<String> codes = q.all("whereUseCode");
        if (codes.isEmpty()) return fail(400, "whereUseCode needed");
        int total = 0;
        for (String c : codes) {
            if (!tokenCosts.containsKey(c)) return fail(400, "unknown whereUseCode " + c);
            total += tokenCosts.get(c);
        }
        List<Map<String, Object>> out = new ArrayList<>();
        boolean enough = me.tokenBalances >= total;
        for (String c : codes) {
            if (enough) me.tokenBalances -= tokenCosts.get(c);
            out.add(tokenAnswer(me, c, tokenCosts.get(c), enough ? "SUCCESS" : "FAIL"));
        }
        return json(enough ? 200 : 402, out);
    }

    private Reply gift(Account me, Account to, Req q) {
        String code = q.get("whereUseCode");
        if (code == null || !tokenCosts.containsKey(code)) return fail(400, "unknown whereUseCode " + code);
        if (to == null || STATUS_LEAVE.equals(to.status)) return fail(404, "unknown account");
        if (STATUS_SUSPEND.equals(to.status)) return fail(403, "receiver suspended");
        int cost = tokenCosts.get(code);
        if (me.tokenBalances < cost) return json(402, tokenAnswer(me, code, cost, "FAIL"));
        me.tokenBalances -= cost;
        gifts.add(new Gift(me.callNumber, to.callNumber, code, cost, gmt(new Date())));
        Map<String, Object> m = tokenAnswer(me, code, cost, "SUCCESS");
        m.put("toUserCallNumber", to.callNumber);
        return ok(m);
    }

    /** whereUseCode "C0001200" credits 1200 tokens; a purchase token or order id seen before → 409. */
    private Reply purchase(Account me, Req q) {
        String code = q.get("whereUseCode"), token = q.get("purchaseToken"), order = q.get("storeOrderId");
        Matcher m = PURCHASE_CODE.matcher(String.valueOf(code));
        if (!m.matches() || token == null || token.isEmpty()) return fail(400, "whereUseCode and purchaseToken needed");
        for (Purchase p : purchases)
            if (p.purchaseToken().equals(token) || (order != null && order.equals(p.storeOrderId()))) return fail(409, "duplicate receipt");
        int add = Integer.parseInt(m.group(1));
        me.tokenBalances += add;
        purchases.add(new Purchase(me.callNumber, code, q.get("productId"), order, token, add));
        Map<String, Object> out = map("result", "SUCCESS", "whereUseCode", code, "productId", q.get("productId"),
                "storeOrderId", order, "tokenAddValue", add, "tokenBalances", me.tokenBalances, "purchaseDateGMT", gmt(new Date()));
        me.tokenHistory.add(out);
        return ok(out);
    }

    // ------------------------------------------------------------------ reports and matching

    private Reply report(Account me, String target, Account other, Req q) {
        String code = q.get("reportCode");
        if (code == null || code.isEmpty()) return fail(400, "reportCode needed");
        if (other == null) return fail(404, "unknown account");
        byte[] img = q.file("reportImage");
        reports.add(new Report(me.callNumber, target, code, img, gmt(new Date())));
        return ok(map("result", "SUCCESS", "reportCode", code, "userCallNumber", target, "image", img != null));
    }

    private Reply matchingResult(Req q) {
        String offer = q.get("offerUserCallNumber"), answer = q.get("answerUserCallNumber");
        if (offer == null || answer == null) return fail(400, "offer and answer needed");
        if (!accounts.containsKey(offer) || !accounts.containsKey(answer)) return fail(404, "unknown account");
        matches.add(new Match(offer, answer, q.get("ageFilter"), q.get("genderFilter"), q.get("countryFilter"), q.get("appType"), gmt(new Date())));
        return ok(map("result", "SUCCESS", "matchingCount", matches.size()));
    }
}
