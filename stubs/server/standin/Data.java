// Stand-in for the game's HTTP API: the server state, loaded from a plain data file.
package standin;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;

/** State shared by the HTTP and TCP stand-ins; mutate it inside synchronized (data). */
public final class Data {
    public static final class Account {
        public String name, password = "", email = "", phone = "", userId, first = "", last = "", gender = "",
                country = "", ccode = "", city = "", state = "", zip = "", social = "", bonus = "", disturb = "";
        public int pid, rating = 1500, avatar = 1, advLevel, registration, yob, lrank, lpoints, games, won, lost, draw, streak,
                bestStreak, bestRank, idle, tourneys, tourneysWon, trnGames, trnGamesWon, avgOpp;
        public long flags;
        public float balance;
        public boolean emailConfirmed, phoneConfirmed, guest, signNeeded;
        public byte[] picture;
    }

    public static final class TableSeed {
        public int tid, timeGame, timeGameAdd, cost, gameColor, timePerMove, maxPoints, minPoints, signs;
        public String[] seats = new String[2];
        public String start;
        public boolean inviteOnly, rated, withTime, withTimePerMove, ladder, noWatchers;
    }

    public static final class Tourney {
        public long id, start, finish;
        public String name, status, timeControl, description, host = "127.0.0.1";
        public int pairing, fee, port;
        public boolean acc;
        public Account director;
        public float bonus, prize1, prize2;
        public final List<Account> players = new ArrayList<>();
    }

    public static final class Challenge {
        public long id, meet, created;
        public Account issuer, recipient;
        public String state;
    }

    public final List<Account> accounts = new ArrayList<>();
    public final Map<String, String> sessions = new ConcurrentHashMap<>();
    public final List<TableSeed> tables = new ArrayList<>();
    public final List<Tourney> tourneys = new ArrayList<>();
    public final List<Challenge> challenges = new ArrayList<>();
    /** Plain rows by kind (news, forum, topic, post, talk, contact, formerone, prize, lgame, lpt, acct, message, conf: should_send_logs); "t" holds epoch millis. */
    public final Map<String, List<Map<String, String>>> rows = new HashMap<>();
    public String host = "127.0.0.1";
    public int tcpPort;
    /** Told of an account's new login name (the game server announces it to the live sessions). */
    public java.util.function.Consumer<Account> renamed = a -> { };

    static final Map<String, Long> FLAGS = Map.of("MUTE", 1L, "ADM", 2L, "TESTER", 4L, "BADGUY", 8L, "TD", 0x10L,
            "VIP", 0x40L, "MONEY", 0x80L, "PROMO", 0x400L, "BOT", 0x8000000L, "ANDRDEBUG", 0x4000000L);

    public Account account(String name) {
        for (Account a : accounts) if (a.name.equalsIgnoreCase(name)) return a;
        return null;
    }

    public Account accountById(String uid) {
        for (Account a : accounts) if (a.userId.equals(uid)) return a;
        return null;
    }

    public List<Map<String, String>> rows(String kind) {
        return rows.computeIfAbsent(kind, k -> new ArrayList<>());
    }

    public static Data load(Path file) throws IOException {
        Data d = new Data();
        long now = System.currentTimeMillis();
        List<Map<String, String>> later = new ArrayList<>();
        for (String line : Files.readAllLines(file)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] f = line.split("\\|");
            Map<String, String> r = new LinkedHashMap<>();
            for (int i = 1; i < f.length; i++) {
                int eq = f[i].indexOf('=');
                if (eq < 0) r.put(f[i].trim(), "");
                else r.put(f[i].substring(0, eq).trim(), f[i].substring(eq + 1));
            }
            for (String k : List.of("t", "start", "finish", "meet"))
                if (r.containsKey(k)) r.put(k, String.valueOf(now + Long.parseLong(r.get(k)) * 60000));
            r.put("kind", f[0]);
            switch (f[0]) {
                case "account" -> d.accounts.add(account(r));
                case "table" -> d.tables.add(table(r));
                case "tourney", "challenge" -> later.add(r); // these name accounts
                default -> d.rows(f[0]).add(r);
            }
        }
        for (Map<String, String> r : later) {
            if (r.get("kind").equals("tourney")) {
                Tourney t = new Tourney();
                t.id = l(r, "id"); t.name = r.get("name"); t.status = r.get("status"); t.timeControl = r.get("tc");
                t.description = r.getOrDefault("desc", ""); t.pairing = i(r, "pair"); t.fee = i(r, "fee");
                t.start = l(r, "start"); t.finish = l(r, "finish"); t.director = d.account(r.get("td"));
                t.acc = r.containsKey("acc");
                t.bonus = Float.parseFloat(r.getOrDefault("bonus", "0"));
                t.prize1 = Float.parseFloat(r.getOrDefault("prize1", "0"));
                t.prize2 = Float.parseFloat(r.getOrDefault("prize2", "0"));
                for (String n : r.getOrDefault("players", "").split(",")) if (!n.isEmpty()) t.players.add(d.account(n));
                d.tourneys.add(t);
            } else {
                Challenge c = new Challenge();
                c.id = l(r, "id"); c.issuer = d.account(r.get("from")); c.recipient = d.account(r.get("to"));
                c.state = r.get("state"); c.meet = l(r, "meet"); c.created = l(r, "t");
                d.challenges.add(c);
            }
        }
        return d;
    }

    private static Account account(Map<String, String> r) {
        Account a = new Account();
        a.name = r.get("name"); a.password = r.getOrDefault("pw", ""); a.email = r.getOrDefault("email", "");
        a.phone = r.getOrDefault("phone", ""); a.userId = r.get("uid"); a.first = r.getOrDefault("first", "");
        a.last = r.getOrDefault("last", ""); a.gender = r.getOrDefault("gender", ""); a.country = r.getOrDefault("country", "");
        a.ccode = r.getOrDefault("cc", ""); a.city = r.getOrDefault("city", ""); a.state = r.getOrDefault("state", "");
        a.zip = r.getOrDefault("zip", ""); a.bonus = r.getOrDefault("bonus", ""); a.disturb = r.getOrDefault("disturb", "");
        a.pid = i(r, "pid"); a.rating = r.containsKey("rating") ? i(r, "rating") : 1500; a.avatar = Math.max(1, i(r, "avatar"));
        a.advLevel = i(r, "adv"); a.registration = i(r, "reg"); a.yob = i(r, "yob"); a.lrank = i(r, "lrank"); a.lpoints = i(r, "lpts");
        a.games = i(r, "games"); a.won = i(r, "won"); a.lost = i(r, "lost"); a.draw = i(r, "draw");
        a.streak = i(r, "streak"); a.bestStreak = i(r, "bstreak"); a.bestRank = i(r, "brank"); a.idle = i(r, "idle");
        a.tourneys = i(r, "trn"); a.tourneysWon = i(r, "trnwon"); a.trnGames = i(r, "tgames");
        a.trnGamesWon = i(r, "tgwon"); a.avgOpp = i(r, "avgopp");
        for (String f : r.getOrDefault("flags", "").split("\\+")) if (!f.isEmpty()) a.flags |= FLAGS.get(f);
        a.balance = Float.parseFloat(r.getOrDefault("bal", "0"));
        a.emailConfirmed = r.containsKey("mailok"); a.phoneConfirmed = r.containsKey("phoneok");
        a.guest = r.containsKey("guest"); a.signNeeded = r.containsKey("sign");
        return a;
    }

    private static TableSeed table(Map<String, String> r) {
        TableSeed t = new TableSeed();
        t.tid = i(r, "tid");
        String[] s = r.getOrDefault("seats", ",").split(",", -1);
        for (int k = 0; k < 2; k++) t.seats[k] = k < s.length && !s[k].isEmpty() ? s[k] : null;
        t.timeGame = i(r, "timeGame"); t.timeGameAdd = i(r, "timeGameAdd"); t.cost = i(r, "cost");
        t.gameColor = i(r, "gameColor"); t.timePerMove = i(r, "timePerMove"); t.maxPoints = i(r, "maxPoints");
        t.minPoints = i(r, "minPoints"); t.signs = i(r, "signs");
        t.inviteOnly = r.containsKey("inviteOnly"); t.rated = r.containsKey("rated"); t.withTime = r.containsKey("withTime");
        t.withTimePerMove = r.containsKey("withTimePerMove"); t.ladder = r.containsKey("ladder");
        t.noWatchers = r.containsKey("noWatchers");
        t.start = r.get("board");
        return t;
    }

    static long l(Map<String, String> r, String k) {
        String v = r.get(k);
        return v == null || v.isEmpty() ? 0 : Long.parseLong(v.trim());
    }

    static int i(Map<String, String> r, String k) {
        String v = r.get(k);
        return v == null || v.isEmpty() ? 0 : Integer.parseInt(v.trim());
    }
}
