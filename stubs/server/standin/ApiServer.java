// Stand-in for the game's HTTP API: routes /cgi-bin/*.plx, parses requests, answers account calls.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import javax.imageio.ImageIO;
import standin.Data.Account;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

final class ApiServer implements HttpHandler {
    static final class Req {
        final Map<String, String> p = new HashMap<>();
        final Map<String, byte[]> files = new HashMap<>();
        String host;
        boolean post;

        String get(String k) { return p.getOrDefault(k, ""); }
    }

    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("MMM dd yyyy h:mma", Locale.US)
            .withZone(ZoneId.of("America/New_York"));
    private static final Pattern PART_NAME = Pattern.compile(" name=\"([^\"]*)\"");
    private final Data d;

    ApiServer(Data d) { this.d = d; }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath(), file = path.substring(path.lastIndexOf('/') + 1);
        Object out;
        int status = 200;
        try {
            Req q = parse(ex);
            synchronized (d) {
                out = switch (file) {
                    case "api.plx" -> api(q);
                    case "contactus2.plx" -> contactUs(q);
                    case "lostpwd.plx" -> lostPassword(q);
                    case "get_avatar.plx" -> avatar(q);
                    case "forumapi.plx" -> ApiForum.handle(d, q, me(q));
                    case "challenge.plx" -> ApiLadder.challenge(d, q, me(q));
                    case "findplayer.plx" -> ApiLadder.findPlayer(d, q);
                    case "lspot.plx" -> ApiLadder.spot(d, q);
                    case "lstandings.plx" -> ApiLadder.standings(d, q);
                    case "lpstatement.plx" -> ApiLadder.points(d, q);
                    case "playerinfo.plx" -> ApiLadder.playerInfo(d, q.get("uid"));
                    case "ladder.plx" -> ApiLadder.ladder(d, q);
                    case "calc.plx" -> ApiTourney.calc(q);
                    case "request_token", "authenticate", "access_token" -> path.startsWith("/oauth/") ? oauth(file, q, ex.getRequestHeaders().getFirst("Authorization")) : null;
                    case "show_mt.plx", "vgoodinfo.plx" -> "<html><body><h3>" + file + "</h3><p>" + q.p + "</p></body></html>";
                    default -> path.startsWith("/cgi-bin/") ? null : "<html><body><h3>" + path + "</h3></body></html>";
                };
            }
            if (out == null) { status = 404; out = err(404, "No such page " + path); }
        } catch (RuntimeException e) {
            status = 500;
            out = err(500, e.toString());
        }
        byte[] body = out instanceof byte[] b ? b : (out instanceof String h ? h : json(out)).getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", out instanceof byte[] ? "image/png"
                : out instanceof String ? "text/html; charset=utf-8" : "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    // ---- requests

    static Req parse(HttpExchange ex) throws IOException {
        Req q = new Req();
        q.host = ex.getRequestHeaders().getFirst("Host");
        q.post = ex.getRequestMethod().equals("POST");
        form(q.p, ex.getRequestURI().getRawQuery());
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        if (type.startsWith("multipart/")) {
            String boundary = type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
            for (String part : new String(body, ISO_8859_1).split("--" + Pattern.quote(boundary))) {
                int h = part.indexOf("\r\n\r\n");
                Matcher name = PART_NAME.matcher(h < 0 ? "" : part.substring(0, h));
                if (!name.find()) continue;
                byte[] content = part.substring(h + 4, part.length() - 2).getBytes(ISO_8859_1);
                if (part.substring(0, h).contains("filename=")) q.files.put(name.group(1), content);
                else q.p.put(name.group(1), new String(content, UTF_8));
            }
        } else if (body.length > 0) form(q.p, new String(body, UTF_8));
        return q;
    }

    private static void form(Map<String, String> p, String s) {
        if (s == null) return;
        for (String kv : s.split("&")) {
            int e = kv.indexOf('=');
            if (!kv.isEmpty()) p.put(URLDecoder.decode(e < 0 ? kv : kv.substring(0, e), UTF_8),
                    e < 0 ? "" : URLDecoder.decode(kv.substring(e + 1), UTF_8));
        }
    }

    /** The account whose session the request carries (sid/usr or a_sid/a_usr), or null. */
    Account me(Req q) {
        String sid = q.p.containsKey("sid") ? q.get("sid") : q.get("a_sid");
        String usr = q.p.containsKey("usr") ? q.get("usr") : q.get("a_usr");
        String name = d.sessions.get(sid);
        return name != null && (usr.isEmpty() || name.equalsIgnoreCase(usr)) ? d.account(name) : null;
    }

    // ---- JSON

    static Map<String, Object> m(Object... kv) {
        Map<String, Object> r = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) r.put((String) kv[i], kv[i + 1]);
        return r;
    }

    static Map<String, Object> err(int code, String descr) { return m("code", code, "descr", descr); }

    static String json(Object o) {
        if (o == null || o instanceof Number || o instanceof Boolean) return String.valueOf(o);
        if (o instanceof Map<?, ?> mp) return mp.entrySet().stream()
                .map(e -> json(e.getKey().toString()) + ":" + json(e.getValue())).collect(Collectors.joining(",", "{", "}"));
        if (o instanceof Collection<?> c) return c.stream().map(ApiServer::json).collect(Collectors.joining(",", "[", "]"));
        StringBuilder b = new StringBuilder("\"");
        for (char ch : o.toString().toCharArray()) {
            if (ch == '"' || ch == '\\') b.append('\\').append(ch);
            else if (ch < 0x20) b.append(String.format("\\u%04x", (int) ch));
            else b.append(ch);
        }
        return b.append('"').toString();
    }

    static String fmt(long ms) { return TIME.format(Instant.ofEpochMilli(ms)); }

    static long t(Map<String, String> row) { return Long.parseLong(row.get("t")); }

    static String yn(boolean b) { return b ? "Y" : "N"; }

    // ---- api.plx

    private Object api(Req q) {
        String act = q.get("do");
        switch (act) {
            case "login": return login(q);
            case "conf": return m("code", 0, "should_send_logs", d.rows("conf").isEmpty() ? "0" : d.rows("conf").get(0).get("should_send_logs"));
            case "is_name_available":
                return d.account(q.get("name")) == null ? m("code", 0, "descr", "Name " + q.get("name") + " is available")
                        : err(26, "Name " + q.get("name") + " is already taken");
            case "reg": return register(q);
            case "checkzip": return q.get("zip").matches("\\d{5}(-\\d{4})?") ? m("code", 0) : err(38, "Wrong zip code");
        }
        Account a = me(q);
        if (a == null) return err(2, "Session expired");
        switch (act) {
            case "mode": return m("code", "0", "mode", a.guest ? "ONLY_FREE" : "FULL", "game_id", q.get("game_id"));
            case "account": return account(a);
            case "account_statement": return statement(a, q);
            case "setphone": a.phone = q.get("phone"); a.phoneConfirmed = true; return m("code", 0);
            case "resend_code":
                if (!q.get("email").contains("@")) return err(16, "Wrong email");
                a.email = q.get("email");
                a.emailConfirmed = true; // no mail leaves this machine: the address counts as confirmed at once
                return m("code", 0);
            case "vip_reg":
                if (q.get("country").equals("US") && !q.get("zip").matches("\\d{5}(-\\d{4})?")) return err(38, "Wrong zip code");
                a.first = q.get("first_name"); a.last = q.get("last_name"); a.gender = q.get("gender");
                a.yob = q.get("yob").matches("\\d+") ? Integer.parseInt(q.get("yob")) : 0;
                a.ccode = q.get("country"); a.state = q.get("state"); a.zip = q.get("zip");
                a.flags |= Data.FLAGS.get("VIP");
                return m("code", 0);
            case "change_name":
                if (q.get("firstname").isBlank() && q.get("lastname").isBlank()) return err(10, "Invalid name");
                a.first = q.get("firstname"); a.last = q.get("lastname");
                return m("code", 0);
            case "change_face":
                if (q.files.isEmpty()) {
                    if (!q.get("id").matches("\\d+")) return err(1, "Wrong face id");
                    a.avatar = Integer.parseInt(q.get("id"));
                    a.picture = null;
                } else a.picture = q.files.values().iterator().next();
                return m("code", 0, "descr", "Face changed");
            case "set_sign":
                if (q.files.isEmpty()) return err(1, "No signature");
                a.signNeeded = false;
                return m("code", 0);
            case "change_password":
                if (!a.password.isEmpty() && !q.get("oldPassword").equals(a.password)) return err(22, "Old password is wrong");
                if (q.get("newPassword").length() < 4) return err(28, "New password is too short");
                if (q.p.containsKey("newPassword2") && !q.get("newPassword2").equals(q.get("newPassword")))
                    return err(29, "Passwords do not match");
                a.password = q.get("newPassword");
                return m("code", 0, "descr", "Password changed");
            case "change_login": return changeLogin(a, q.get("new_login").trim());
            case "ladder_rank": {
                Account p1 = d.account(q.get("player_name1")), p2 = d.account(q.get("player_name2"));
                return m("code", 0, "game_id", q.get("game_id"), "player_name1", q.get("player_name1"),
                        "player_name2", q.get("player_name2"), "rank1", p1 == null ? "0" : "" + p1.lrank, "rank2", p2 == null ? "0" : "" + p2.lrank);
            }
            case "calcdata":
                return m("code", 0, "rank", a.lrank, "data", List.of(m("nGames", a.games, "nWon", a.won, "nLost", a.lost,
                        "nDraw", a.draw, "avgOppRating", a.avgOpp, "rating", a.rating)));
            case "can_buy": return a.guest ? m("code", 1, "allowed", 0, "descr", "Guests cannot buy tickets") : m("code", 0, "allowed", 1);
            case "google_ack_money": return ackMoney(a, q.get("receipt"));
            case "tourneys": case "timecontrol": case "tourney_signup": case "tourney_withdraw": case "tourney_brackets":
                return ApiTourney.handle(d, act, q, a);
        }
        return err(1, "Unknown action " + act);
    }

    private Object login(Req q) {
        for (Map<String, String> r : d.rows("oldapp"))
            if (r.get("app").equals(q.get("app"))) return m("code", 75, "descr", "Please update the game", "google_play", r.get("store"));
        Account a;
        if (!q.get("firebasetoken").isEmpty()) a = social("guest:" + q.get("uuid"), "Guest");
        else if (!q.get("googletokenid").isEmpty()) a = social("google:" + q.get("googletokenid"), "*google");
        else if (!q.get("fbtoken").isEmpty()) a = social("fb:" + q.get("fbtoken"), "*fb");
        else if (!q.get("twittertoken").isEmpty()) a = social("tw:" + q.get("twittertoken"), "*tw");
        else {
            a = d.account(q.get("usr"));
            if (a == null) return err(22, "Unknown user");
            if (!q.get("password").isEmpty()) {
                if (!q.get("password").equals(a.password)) return err(23, "Wrong password");
            } else if (!a.name.equalsIgnoreCase(d.sessions.getOrDefault(q.get("sid"), ""))) return err(2, "Session expired");
        }
        Map<String, Object> r = m("code", 0, "usr", a.name, "session", session(a), "status", a.flags, "AdvLevel", a.advLevel,
                "user_id", a.userId, "acct_value", a.balance, "isGuestPlayer", a.guest ? 1 : 0,
                "Mail_Verified", yn(a.emailConfirmed), "Phone_Verified", yn(a.phoneConfirmed),
                "host", d.host, "port", String.valueOf(d.tcpPort),
                "tries", a.emailConfirmed ? -1 : 0, "sign_needed", a.signNeeded ? 1 : 0,
                "pager", pager(a, q.get("game_id")));
        if (!a.bonus.isEmpty()) r.put("bonus", a.bonus);
        if (!a.disturb.isEmpty()) r.put("disturb", a.disturb);
        return r;
    }

    /** The account's pager rows ("page": a message, or chid = a ladder challenge), delivered once. */
    private Object pager(Account a, String gid) {
        List<Map<String, String>> rows = d.rows("page").stream().filter(r -> a.name.equalsIgnoreCase(r.get("user"))).toList();
        d.rows("page").removeAll(rows);
        List<Object> msgs = new ArrayList<>(), chs = new ArrayList<>();
        for (Map<String, String> r : rows)
            if (!r.containsKey("chid")) msgs.add(m("Message", r.get("text"), "TimeStamp", fmt(t(r))));
            else for (Data.Challenge c : d.challenges)
                if (c.id == Data.l(r, "chid")) chs.add(m("GameID", gid.isEmpty() ? 0 : Integer.parseInt(gid), "IssuerName", c.issuer.name, "ChallengeID", "" + c.id));
        return m("messages", msgs, "challenges", chs);
    }

    private static final Pattern OAUTH_PARAM = Pattern.compile("(\\w+)=\"([^\"]*)\"");
    private final Map<String, String[]> oauth = new HashMap<>(); // request token -> {callback, verifier}

    /** Twitter's OAuth 1.0a: a request token for the callback, the sign-in page sending the user back with a verifier, the access token. */
    private Object oauth(String step, Req q, String authorization) {
        // Twitter's OAuth 1.0a endpoints check the consumer key and the oauth_signature of the
        // Authorization header. This stub reads the header's key="value" pairs only to pick out
        // the callback, token and verifier, and it never checks a signature or a key, so any
        // header is accepted.
        Map<String, String> h = new HashMap<>();
        Matcher mt = OAUTH_PARAM.matcher(String.valueOf(authorization));
        while (mt.find()) h.put(mt.group(1), URLDecoder.decode(mt.group(2), UTF_8));
        if (step.equals("request_token")) {
            String token = UUID.randomUUID().toString();
            oauth.put(token, new String[]{h.get("oauth_callback"), UUID.randomUUID().toString()});
            // The token secret is a fresh random value that is stored nowhere, so no later request
            // is ever checked against it, unlike Twitter, which uses the secret to verify the
            // signatures of the following steps.
            return "oauth_token=" + token + "&oauth_token_secret=" + UUID.randomUUID() + "&oauth_callback_confirmed=true";
        }
        String[] r = oauth.get(step.equals("authenticate") ? q.get("oauth_token") : h.get("oauth_token"));
        if (r == null) return null;
        // Twitter's authenticate step shows a real sign-in and authorization page. This stub
        // returns a one-link HTML page that sends the browser straight to the stored callback with
        // the token and verifier, with no sign-in at all.
        if (step.equals("authenticate")) return "<html><body><h3>Sign in to Twitter</h3><a href=\"" + r[0] + "?oauth_token="
                + q.get("oauth_token") + "&oauth_verifier=" + r[1] + "\">Authorize app</a></body></html>";
        if (!r[1].equals(h.get("oauth_verifier"))) return null;
        oauth.remove(h.get("oauth_token"));
        // Twitter's access_token answer also carries the user's user_id and screen_name. This stub
        // returns only a new random token and secret, which are kept nowhere, so later calls
        // cannot match them to the request token or to any account.
        return "oauth_token=" + UUID.randomUUID() + "&oauth_token_secret=" + UUID.randomUUID();
    }

    private Account social(String key, String prefix) {
        for (Account a : d.accounts) if (a.social.equals(key)) return a;
        int n = d.accounts.size();
        while (d.account(prefix + ++n) != null) ;
        Account a = newAccount(prefix + n);
        a.social = key;
        a.guest = prefix.equals("Guest");
        a.emailConfirmed = !a.guest; // the social network vouches for the address
        return a;
    }

    private Account newAccount(String name) {
        Account a = new Account();
        a.name = name;
        a.pid = d.accounts.stream().mapToInt(x -> x.pid).max().orElse(0) + 1;
        a.userId = String.valueOf(d.accounts.stream().mapToLong(x -> Long.parseLong(x.userId)).max().orElse(1000) + 1);
        d.accounts.add(a);
        return a;
    }

    private String session(Account a) {
        String s = UUID.randomUUID().toString().replace("-", "");
        d.sessions.put(s, a.name);
        return s;
    }

    private Object register(Req q) {
        String name = q.get("newusr").trim();
        if (name.isEmpty() || d.account(name) != null) return err(26, "Name " + name + " is already taken");
        if (q.get("password").length() < 4) return err(28, "Password is too short");
        Account a = newAccount(name);
        a.password = q.get("password");
        a.email = q.get("email");
        a.phone = q.get("phone");
        return m("code", 0, "usr", a.name, "session", session(a));
    }

    private Object changeLogin(Account a, String name) {
        if (name.isEmpty() || name.startsWith("*")) return err(6, "Name is not available");
        if (d.account(name) != null && d.account(name) != a) return err(7, "Name is already in use");
        d.sessions.replaceAll((s, n) -> n.equalsIgnoreCase(a.name) ? name : n);
        for (Data.TableSeed t : d.tables)
            for (int i = 0; i < 2; i++) if (a.name.equalsIgnoreCase(t.seats[i])) t.seats[i] = name;
        a.name = name;
        d.renamed.accept(a);
        return m("code", 0, "descr", "Login changed");
    }

    private Object account(Account a) {
        return m("code", 0, "acct_value", String.format(Locale.US, "%.2f", a.balance), "AdvLevel", a.advLevel,
                "email", a.email, "email_verified", yn(a.emailConfirmed), "login_name", a.name,
                "nopass", a.password.isEmpty() ? 1 : 0, "status", a.flags, "user_id", a.userId, "yob", a.yob,
                "real_name", m("firstName", a.first, "lastName", a.last), "address", m("country", a.country, "city", a.city),
                "avatar", m("id", a.avatar), "geo", m("country", a.ccode));
    }

    /** Ticket statement rows ("acct") of the account between fy-fm-fd and ty-tm-td, with the balance after each. */
    private Object statement(Account a, Req q) {
        ZoneId z = TIME.getZone();
        long from, to;
        try {
            from = LocalDate.of(Integer.parseInt(q.get("fy")), Integer.parseInt(q.get("fm")), Integer.parseInt(q.get("fd"))).atStartOfDay(z).toInstant().toEpochMilli();
            to = LocalDate.of(Integer.parseInt(q.get("ty")), Integer.parseInt(q.get("tm")), Integer.parseInt(q.get("td"))).plusDays(1).atStartOfDay(z).toInstant().toEpochMilli();
        } catch (RuntimeException e) {
            return err(1, "Wrong dates");
        }
        List<Map<String, String>> mine = d.rows("acct").stream().filter(r -> r.get("user").equalsIgnoreCase(a.name))
                .sorted(Comparator.comparingLong(ApiServer::t)).collect(Collectors.toList());
        double stamp = a.balance, plus = 0, minus = 0;
        LinkedList<Object> rows = new LinkedList<>();
        for (int i = mine.size() - 1; i >= 0; i--) {
            Map<String, String> r = mine.get(i);
            double amt = Double.parseDouble(r.get("amt"));
            if (t(r) >= from && t(r) < to) {
                rows.add(m("acct_stamp", String.format(Locale.US, "%.2f", stamp), "event_type", r.get("type"),
                        "event_id", r.get("id"), "date", fmt(t(r)).substring(0, 11), "time", fmt(t(r)).substring(12),
                        "amount", r.get("amt"), "type", r.get("type"), "description", r.get("descr")));
                if (amt > 0) plus += amt; else minus += amt;
            }
            stamp -= amt;
        }
        return m("code", 0, "rows", rows, "total_plus", String.format(Locale.US, "%.2f", plus),
                "total_minus", String.format(Locale.US, "%.2f", minus), "from_date", fmt(from).substring(0, 11), "to_date", fmt(to - 1).substring(0, 11));
    }

    private static final Pattern RECEIPT = Pattern.compile("\"productId\":\"\\w*_tickets_(\\d+)\".*\"purchaseToken\":\"([^\"]+)\"");

    /** Credits the tickets of a completed purchase's receipt once per purchase token; other receipts go to review. */
    private Object ackMoney(Account a, String receipt) {
        Matcher r = RECEIPT.matcher(receipt);
        if (!r.find()) return err(84, "Payment sent for review");
        if (d.rows("acct").stream().anyMatch(row -> r.group(2).equals(row.get("id")))) return err(58, "Receipt already counted");
        ledger(d, a, Integer.parseInt(r.group(1)), "P", r.group(2), "Tickets bought");
        return m("code", 0);
    }

    /** Adds a ticket statement row and moves the balance by amount. */
    static void ledger(Data d, Account a, double amount, String type, String id, String descr) {
        a.balance += (float) amount;
        d.rows("acct").add(new HashMap<>(Map.of("user", a.name, "t", "" + System.currentTimeMillis(),
                "amt", String.format(Locale.US, "%.2f", amount), "type", type, "id", id, "descr", descr)));
    }

    // ---- other pages

    private Object contactUs(Req q) {
        if (!q.post) {
            Map<String, Object> cats = new LinkedHashMap<>();
            for (Map<String, String> r : d.rows("contact")) cats.put(r.get("id"), r.get("text"));
            if (cats.isEmpty()) return err(1, "No topics");
            return m("code", 0, "key", UUID.randomUUID().toString(), "categories", cats);
        }
        Map<String, String> msg = new HashMap<>(q.p);
        msg.put("t", "" + System.currentTimeMillis());
        msg.put("log_bytes", "" + (q.files.containsKey("log") ? q.files.get("log").length : 0));
        d.rows("message").add(msg);
        return m("code", 0, "descr", "Your message has been sent");
    }

    private Object lostPassword(Req q) {
        Account a = d.account(q.get("usr"));
        boolean match = a != null && (q.p.containsKey("email") ? !a.email.isEmpty() && a.email.equalsIgnoreCase(q.get("email"))
                : !a.phone.isEmpty() && a.phone.replaceAll("\\D", "").equals(q.get("phone").replaceAll("\\D", "")));
        return match ? m("code", 0, "descr", "Password sent") : err(101, "User name and address do not match");
    }

    private Object avatar(Req q) {
        Account a = d.accountById(q.get("uid"));
        if (a != null && a.picture != null) return a.picture;
        int n = a != null ? a.avatar : q.get("uid").hashCode();
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((n * 37 % 360) / 360f, 0.5f, 0.9f);
        for (int y = 0; y < 64; y++) for (int x = 0; x < 64; x++) img.setRGB(x, y, (x - 32) * (x - 32) + (y - 24) * (y - 24) < 196 || y > 44 ? rgb : 0xffffff);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return out.toByteArray();
    }
}
