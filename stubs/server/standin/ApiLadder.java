// Stand-in for the game's HTTP API: ladder hall, standings, player info, reports, points and challenges.
package standin;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.function.ToIntFunction;
import java.util.stream.Collectors;
import standin.ApiServer.Req;
import standin.Data.Account;
import standin.Data.Challenge;

import static standin.ApiServer.err;
import static standin.ApiServer.fmt;
import static standin.ApiServer.m;
import static standin.ApiServer.t;

final class ApiLadder {
    private static final long DAY = 86_400_000L;

    private static List<Account> ladder(Data d) {
        return d.accounts.stream().filter(a -> a.lrank > 0).sorted(Comparator.comparingInt(a -> a.lrank)).collect(Collectors.toList());
    }

    private static int pc(Account a) { return a.games == 0 ? 0 : Math.round(a.won * 100f / a.games); }

    static Object ladder(Data d, Req q) {
        List<Map<String, Object>> top = new ArrayList<>();
        for (Account a : ladder(d)) top.add(m("rank", a.lrank, "usr", a.name, "userID", a.userId,
                "avatar", "http://" + q.host + "/cgi-bin/get_avatar.plx?size=6&uid=" + a.userId));
        LocalDate next = LocalDate.now().withDayOfMonth(1).plusMonths(1);
        return m("top1_10", top.subList(0, Math.min(10, top.size())), "top11_20", top.subList(Math.min(10, top.size()), Math.min(20, top.size())),
                "tourneys", d.tourneys.stream().filter(t -> t.status.equals("P")).sorted(Comparator.comparingLong(t -> t.start))
                        .map(ApiTourney::row).toList(),
                "news", d.rows("news").stream().sorted(Comparator.comparingLong(ApiServer::t).reversed())
                        .map(r -> m("newsTime", fmt(t(r)), "news", r.get("text"))).toList(),
                "nextMonth", "on " + DateTimeFormatter.ofPattern("MMM dd", Locale.US).format(next),
                "server_time", fmt(System.currentTimeMillis()));
    }

    /** choice: rank, wins, winpc, games, trngames, tourneys, streak, formerones, prizes; rows start-499..start. */
    static Object standings(Data d, Req q) {
        String choice = q.get("choice");
        List<Map<String, Object>> all = new ArrayList<>();
        if (choice.equals("formerones") || choice.equals("prizes")) {
            for (Map<String, String> r : d.rows(choice.equals("prizes") ? "prize" : "formerone")) {
                Account a = d.account(r.get("user"));
                all.add(m("spot", "" + (all.size() + 1), "name", r.get("user"), "userID", a == null ? "0" : a.userId,
                        choice.equals("prizes") ? "prizeTime" : "reportTime", fmt(t(r)).substring(0, 11)));
            }
        } else {
            Map<String, ToIntFunction<Account>> key = Map.of("rank", a -> a.lrank, "wins", a -> -a.won, "winpc", a -> -pc(a),
                    "games", a -> -a.games, "trngames", a -> -a.trnGamesWon, "tourneys", a -> -a.tourneysWon, "streak", a -> -a.bestStreak);
            if (!key.containsKey(choice)) return err(1, "Unknown choice " + choice);
            for (Account a : ladder(d).stream().sorted(Comparator.comparingInt(key.get(choice))).toList())
                all.add(m("spot", "" + (all.size() + 1), "rank", a.lrank, "name", a.name, "userID", a.userId, "nGames", a.games,
                        "nWon", a.won, "winPC", pc(a), "nTrnGames", a.trnGames, "nTrnGamesWon", a.trnGamesWon, "nTourneys", a.tourneys,
                        "nTourneysWon", a.tourneysWon, "bestStreak", a.bestStreak, "idle", a.idle));
        }
        int start = Math.max(500, q.get("start").matches("\\d+") ? Integer.parseInt(q.get("start")) : 500);
        return m("total", all.size(), "data", all.subList(Math.min(start - 500, all.size()), Math.min(start, all.size())));
    }

    private static List<Map<String, String>> games(Data d, Account a, long since) {
        return d.rows("lgame").stream().filter(r -> t(r) >= since && (r.get("w").equalsIgnoreCase(a.name) || r.get("l").equalsIgnoreCase(a.name)))
                .sorted(Comparator.comparingLong(ApiServer::t).reversed()).toList();
    }

    static Object playerInfo(Data d, String uid) {
        Account a = d.accountById(uid);
        if (a == null) return m("ladderPlayer", null, "name", "", "userID", uid);
        long now = System.currentTimeMillis();
        Map<String, Object> r = m("ladderPlayer", a.lrank > 0 ? 1 : null, "name", a.name, "userID", a.userId, "country", a.country,
                "ccode", a.ccode, "rank", a.lrank, "lPoints", a.lpoints, "nGames", a.games, "nWon", a.won, "winPercent", pc(a),
                "streak", a.streak, "bestStreak", a.bestStreak, "bestRank", a.bestRank, "idle", a.idle, "nTourneys", a.tourneys,
                "nTourneysWon", a.tourneysWon, "nTrnGames", a.trnGames, "nTrnGamesWon", a.trnGamesWon);
        for (long days : new long[]{7, 30}) {
            List<Map<String, String>> g = games(d, a, now - days * DAY);
            long won = g.stream().filter(x -> x.get("w").equalsIgnoreCase(a.name)).count();
            r.put(days == 7 ? "weekWon" : "monthWon", won);
            r.put(days == 7 ? "weekLost" : "monthLost", g.size() - won);
        }
        List<Object> week = new ArrayList<>();
        for (Map<String, String> g : games(d, a, now - 7 * DAY)) {
            boolean won = g.get("w").equalsIgnoreCase(a.name);
            Account o = d.account(g.get(won ? "l" : "w"));
            week.add(m("reportTime", fmt(t(g)), "opponent", g.get(won ? "l" : "w"), "myResult", won ? "Won" : "Lost",
                    "myRank", g.get(won ? "wr" : "lr"), "theirRank", Integer.parseInt(g.get(won ? "lr" : "wr")), "oppID", o == null ? null : o.userId));
        }
        r.put("weekgames", week);
        return r;
    }

    /** Ladder games between two dates: the winner below the loser takes the loser's place, the loser steps down one. */
    static Object spot(Data d, Req q) {
        long from, to;
        int lo, hi;
        try {
            from = LocalDate.of(Integer.parseInt(q.get("yyf")), Integer.parseInt(q.get("mmf")), Integer.parseInt(q.get("ddf"))).atStartOfDay(ApiServer.TIME.getZone()).toInstant().toEpochMilli();
            to = LocalDate.of(Integer.parseInt(q.get("yyt")), Integer.parseInt(q.get("mmt")), Integer.parseInt(q.get("ddt"))).atStartOfDay(ApiServer.TIME.getZone()).toInstant().toEpochMilli() + DAY;
            lo = Integer.parseInt(q.get("rankL"));
            hi = Integer.parseInt(q.get("rankR"));
        } catch (RuntimeException e) {
            return err(1, "Wrong range");
        }
        List<Object> table = new ArrayList<>();
        for (Map<String, String> g : d.rows("lgame").stream().sorted(Comparator.comparingLong(ApiServer::t)).toList()) {
            int wr = Integer.parseInt(g.get("wr")), lr = Integer.parseInt(g.get("lr"));
            if (t(g) < from || t(g) >= to || Math.min(wr, lr) > hi || Math.max(wr, lr) < lo) continue;
            List<Object> players = new ArrayList<>();
            for (String side : new String[]{"w", "l"}) {
                Account a = d.account(g.get(side));
                int start = side.equals("w") ? wr : lr, end = wr > lr ? (side.equals("w") ? lr : lr + 1) : start;
                players.add(m("id", a == null ? null : a.userId, "isWinner", side.equals("w") ? 1 : 0,
                        "posStart", "" + start, "posFinish", "" + end, "name", g.get(side)));
            }
            table.add(m("date", fmt(t(g)), "event_type", g.getOrDefault("type", "G"), "event", g.get("ev"), "players", players));
        }
        return m("table", table);
    }

    /** Ladder points statement ("lpt" rows), newest first, with the points held after each row. */
    static Object points(Data d, Req q) {
        Account a = d.accountById(q.get("uid"));
        if (a == null) return err(1, "No such player");
        List<Map<String, String>> rows = d.rows("lpt").stream().filter(r -> r.get("user").equalsIgnoreCase(a.name))
                .sorted(Comparator.comparingLong(ApiServer::t).reversed()).toList();
        int stamp = a.lpoints;
        List<Object> out = new ArrayList<>();
        for (Map<String, String> r : rows) {
            out.add(m("TransTime", fmt(t(r)), "Event", r.get("event"), "Fee", r.getOrDefault("fee", "0"), "PointsStamp", stamp,
                    "Points", Integer.parseInt(r.get("pts")), "TourneyID", r.getOrDefault("tid", "0"), "Type", r.get("type")));
            stamp -= Integer.parseInt(r.get("pts"));
        }
        return m("Usr", a.name, "points", "" + a.lpoints, "statement", out);
    }

    static Object findPlayer(Data d, Req q) {
        String name = q.get("name").toLowerCase();
        return m("Players", d.accounts.stream().filter(a -> !a.guest && a.name.toLowerCase().contains(name))
                .map(a -> m("GameID", q.get("gid"), "UserID", a.userId, "Usr", a.name)).toList());
    }

    // ---- challenge.plx

    static Object challenge(Data d, Req q, Account me) {
        if (me == null) return err(2, "Session expired");
        Challenge c = d.challenges.stream().filter(x -> String.valueOf(x.id).equals(q.get("chid"))).findFirst().orElse(null);
        String act = q.get("action");
        if (!act.isEmpty() && !act.equals("issue") && (c == null || c.issuer != me && c.recipient != me))
            return err(1, "No such challenge");
        switch (act) {
            case "issue": {
                Account opp = d.accountById(q.get("rid"));
                if (opp == null || opp == me) return err(1, "No such player");
                c = new Challenge();
                c.id = d.challenges.stream().mapToLong(x -> x.id).max().orElse(0) + 1;
                c.issuer = me; c.recipient = opp; c.state = "Pending"; c.created = System.currentTimeMillis();
                c.meet = meet(q, c.created + DAY);
                d.challenges.add(c);
                talk(d, c, me, q.get("note"));
                return m("code", 0, "chid", c.id);
            }
            case "note": talk(d, c, me, q.get("note")); return m("code", 0);
            case "withdraw": c.state = "Withdrawn"; return m("code", 0);
            case "chng_time": c.meet = meet(q, c.meet); return m("code", 0);
        }
        if (c != null) {
            String chid = "" + c.id;
            boolean mine = c.issuer == me || c.recipient == me, open = c.state.equals("Pending") || c.state.equals("Accepted");
            return m("expirationtime", fmt(c.created + DAY), "meettime", fmt(c.meet), "canwithdraw", mine && open ? "1" : "0",
                    "statelong", c.state + ": " + c.issuer.name + " vs. " + c.recipient.name, "canwrite", mine ? "1" : "0",
                    "talks", d.rows("talk").stream().filter(r -> r.get("chid").equals(chid)).sorted(Comparator.comparingLong(ApiServer::t))
                            .map(r -> { Account f = d.account(r.get("user"));
                                return m("FromID", f == null ? "0" : f.userId, "FromName", r.get("user"), "MessageText", r.get("text"), "MessageTime", fmt(t(r))); })
                            .toList());
        }
        if (q.p.containsKey("rid")) {
            Account opp = d.accountById(q.get("rid"));
            String why = opp == null || opp == me ? "You cannot challenge this player"
                    : me.lrank == 0 ? "Only ladder players can issue challenges"
                    : opp.lrank == 0 ? opp.name + " is not a ladder player"
                    : d.challenges.stream().anyMatch(x -> (x.state.equals("Pending") || x.state.equals("Accepted"))
                    && (x.issuer == me && x.recipient == opp || x.issuer == opp && x.recipient == me)) ? "You already have a challenge with " + opp.name : null;
            return m("canchallenge", why == null ? 1 : null, "message", why);
        }
        return m("challenges", d.challenges.stream().filter(x -> x.issuer == me || x.recipient == me)
                .map(x -> m("Issuer", x.issuer.userId, "IssuerName", x.issuer.name, "ExpirationTime", fmt(x.created + DAY),
                        "State", x.state, "RecipientName", x.recipient.name, "ChallengeID", "" + x.id)).toList());
    }

    private static void talk(Data d, Challenge c, Account from, String text) {
        if (!text.isBlank()) d.rows("talk").add(new HashMap<>(Map.of("chid", "" + c.id, "user", from.name,
                "t", "" + System.currentTimeMillis(), "text", text)));
    }

    /** day "yyyy MMM dd" (spaces may arrive as %20), hour, minute, ampm, in server time like the answers. */
    private static long meet(Req q, long fallback) {
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyy MMM dd hh mm a", Locale.US);
            f.setTimeZone(TimeZone.getTimeZone(ApiServer.TIME.getZone()));
            return f.parse(q.get("day").replace("%20", " ")
                    + " " + q.get("hour") + " " + q.get("minute") + " " + q.get("ampm")).getTime();
        } catch (ParseException e) {
            return fallback;
        }
    }
}
