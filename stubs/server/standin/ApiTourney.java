// Stand-in for the game's HTTP API: tournament lists, details, brackets, signup and withdrawal.
package standin;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.*;
import standin.Data.Account;
import standin.Data.Tourney;

import static standin.ApiServer.err;
import static standin.ApiServer.fmt;
import static standin.ApiServer.m;

final class ApiTourney {
    private static final Map<String, String> STATUS = Map.of("P", "PENDING", "S", "STARTED", "F", "FINISHED");
    private static final String[] PAIRING = {null, "SINGLE_ELIMINATION", "DOUBLE_ELIMINATION", "SWISS", "ROUND_ROBIN"};

    static Object handle(Data d, String act, ApiServer.Req q, Account me) {
        Tourney t = d.tourneys.stream().filter(x -> String.valueOf(x.id).equals(q.get("tid"))).findFirst().orElse(null);
        boolean noId = q.get("tid").isEmpty();
        switch (act) {
            case "tourneys":
                if (!noId) return t == null ? err(62, "Tourney not found") : m("code", 0, "tourney", object(t));
                Map<String, Object> r = m("code", 0, "gameId", q.get("gameid"), "acc", q.p.get("acc"));
                for (String s : List.of("P", "S", "F"))
                    r.put(s, d.tourneys.stream().filter(x -> x.status.equals(s)).sorted(Comparator.comparingLong(x -> x.start))
                            .map(ApiTourney::row).toList());
                return r;
            case "timecontrol":
                return t == null ? err(62, "Tourney not found") : m("code", 0, "tc", List.of(t.timeControl.split("/")), "acc", String.valueOf(t.acc));
            case "tourney_brackets":
                return t == null ? err(62, "Tourney not found") : brackets(t);
            case "tourney_signup":
                if (noId) return err(59, "No tourney id");
                if (t == null) return err(62, "Tourney not found");
                if (t.status.equals("S")) return err(68, "Tourney already started");
                if (!t.status.equals("P")) return err(63, "Tourney is not pending");
                if (t.players.contains(me)) return err(64, "Already signed up");
                if (!me.emailConfirmed && !me.phoneConfirmed) return err(91, "A confirmed email or phone is required");
                if (me.balance < t.fee) return err(60, "Not enough tickets");
                t.players.add(me);
                if (t.fee > 0) ApiServer.ledger(d, me, -t.fee, "T", "" + t.id, "Entry fee: " + t.name);
                return m("code", 0);
            default: // tourney_withdraw
                if (noId) return err(69, "No tourney id");
                if (t == null) return err(70, "Incorrect tourney id");
                if (t.status.equals("S")) return err(73, "Tourney already started");
                if (!t.status.equals("P")) return err(71, "Tourney is not pending");
                if (!t.players.contains(me)) return err(72, "Not signed up");
                boolean late = t.start - System.currentTimeMillis() < 3600_000;
                if (late && !q.get("force").equals("1")) return err(74, "Withdrawing within an hour of the start returns half the fee");
                t.players.remove(me);
                if (t.fee > 0) ApiServer.ledger(d, me, late ? t.fee / 2.0 : t.fee, "T", "" + t.id, "Refund: " + t.name);
                return m("code", 0);
        }
    }

    private static String money(float v) { return String.format(Locale.US, "%.2f", v); }

    /** A tournament as the server's capitalised record (lists, ladder hall, brackets header). */
    static Map<String, Object> row(Tourney t) {
        return m("TourneyID", t.id, "Name", t.name, "MobileName", t.name, "Description", t.description,
                "TimeControl", t.timeControl, "StartTime", fmt(t.start), "FinishTime", t.finish > 0 ? fmt(t.finish) : null,
                "Status", t.status, "PairingType", t.pairing, "Director", t.director == null ? 0 : Long.parseLong(t.director.userId),
                "DirectorName", t.director == null ? null : t.director.name, "EntryFee", t.fee, "ExtraBonus", money(t.bonus),
                "FirstPrizeAmt", money(t.prize1), "SecondPrizeAmt", money(t.prize2), "NumPlayed", t.players.size(),
                "RoomName", t.name, "Host", t.host, "Port", t.port);
    }

    /** A tournament in the client's own field names (the "tourney" answer, read by reflection). */
    private static Map<String, Object> object(Tourney t) {
        return m("tourneyId", t.id, "name", t.name, "mobileName", t.name, "description", t.description,
                "timeControl", t.timeControl, "tournamentDirectorId", t.director == null ? 0 : Long.parseLong(t.director.userId),
                "tournamentDirectorName", t.director == null ? null : t.director.name, "entryFee", t.fee,
                "extraBonus", t.bonus, "firstPrizeValue", t.prize1, "secondPrizeValue", t.prize2, "host", t.host, "port", t.port,
                "status", STATUS.get(t.status), "pairingType", PAIRING[t.pairing], "startTime", iso(t.start),
                "finishTime", t.finish > 0 ? iso(t.finish) : null, "participants", t.players.stream()
                        .map(p -> m("name", p.name, "rating", p.rating, "userId", Long.parseLong(p.userId))).toList());
    }

    /** One round over the pairs of cur ("bye" gives the other a walkover, the rest by rating once decided): winners to next, losers to lost. */
    private static List<Object> round(List<String> cur, Map<String, Integer> rating, boolean decided, List<String> next, List<String> lost) {
        List<Object> level = new ArrayList<>();
        for (int i = 0; i < cur.size(); i += 2) {
            String a = cur.get(i), b = cur.get(i + 1), w = null;
            if ("bye".equals(b)) w = a;
            else if ("bye".equals(a)) w = b;
            else if (a != null && b != null && decided) w = rating.get(a) >= rating.get(b) ? a : b;
            level.add(m("0", a, "1", b, "W", w));
            next.add(w);
            lost.add(w == null ? null : w.equals(a) ? b : a);
        }
        return level;
    }

    /** calc.plx: the prize calculator's page for an entry fee and a pairing type (1 single, 2 double elimination, 3 Swiss, 4 round robin). */
    static String calc(ApiServer.Req q) {
        int fee = Integer.parseInt(q.get("fee").isEmpty() ? "0" : q.get("fee")), ps = Integer.parseInt(q.get("ps").isEmpty() ? "1" : q.get("ps"));
        StringBuilder h = new StringBuilder("<html><body><h3>Prize calculator</h3><p>Entry fee: " + fee + " tickets, "
                + (ps > 0 && ps < PAIRING.length ? PAIRING[ps] : "UNKNOWN").toLowerCase().replace('_', ' ')
                + "</p><table><tr><th>Players</th><th>Matches</th><th>Prize pool</th><th>1st prize</th><th>2nd prize</th></tr>");
        for (int n = 4; n <= 32; n *= 2) {
            int matches = ps == 2 ? 2 * n - 1 : ps == 3 ? n / 2 * Integer.numberOfTrailingZeros(n) : ps == 4 ? n * (n - 1) / 2 : n - 1;
            h.append("<tr><td>").append(n).append("</td><td>").append(matches).append("</td><td>").append(money(fee * n))
                    .append("</td><td>").append(money(fee * n * 0.7f)).append("</td><td>").append(money(fee * n * 0.3f)).append("</td></tr>");
        }
        return h.append("</table></body></html>").toString();
    }

    private static String iso(long ms) { return Instant.ofEpochMilli(ms).truncatedTo(ChronoUnit.SECONDS).toString(); }

    /**
     * Brackets: single and double elimination decided by rating (first round once started, all once finished); round
     * robin likewise. Double elimination adds the losers' bracket (the losers of each winners' round drop into it) and
     * the final of the two brackets' champions.
     */
    private static Map<String, Object> brackets(Tourney t) {
        Map<String, Object> r = m("TOURNEY", row(t), "COMPETITORS",
                t.players.stream().map(p -> List.of(p.name, p.rating, Long.parseLong(p.userId))).toList());
        Map<String, Integer> rating = new HashMap<>();
        for (Account p : t.players) rating.put(p.name, p.rating);
        if (t.pairing == 1 || t.pairing == 2) {
            int size = 1, k = 0;
            while (size < t.players.size()) size *= 2;
            String[] slot = new String[size];
            for (int i = 0; i < size; i += 2) if (k < t.players.size()) slot[i] = t.players.get(k++).name;
            for (int i = 1; i < size; i += 2) slot[i] = k < t.players.size() ? t.players.get(k++).name : "bye";
            List<Object> levels = new ArrayList<>();
            List<List<String>> drop = new ArrayList<>();
            List<String> cur = Arrays.asList(slot);
            while (cur.size() > 1) {
                List<String> next = new ArrayList<>(), lost = new ArrayList<>();
                levels.add(round(cur, rating, t.status.equals("F") || t.status.equals("S") && levels.isEmpty(), next, lost));
                drop.add(lost);
                cur = next;
            }
            r.put("WINNERS", levels);
            if (t.pairing == 2) {
                boolean done = t.status.equals("F");
                List<Object> losers = new ArrayList<>();
                List<String> low = drop.get(0);
                for (int n = 1; ; n++) {
                    if (low.size() > 1) {
                        List<String> next = new ArrayList<>();
                        losers.add(round(low, rating, done, next, new ArrayList<>()));
                        low = next;
                    }
                    if (n == drop.size()) break;
                    List<String> mixed = new ArrayList<>(), next = new ArrayList<>();
                    for (int i = 0; i < low.size(); i++) mixed.addAll(Arrays.asList(low.get(i), drop.get(n).get(i)));
                    losers.add(round(mixed, rating, done, next, new ArrayList<>()));
                    low = next;
                }
                losers.add(List.of(m("0", low.get(0), "1", null, "W", low.get(0)))); // the losers' bracket champion
                String a = cur.get(0), b = low.get(0);
                r.put("LOSERS", losers);
                r.put("FINAL", m("0", a, "1", b, "W", done && a != null && b != null ? (rating.get(a) >= rating.get(b) ? a : b) : null));
            }
        } else if (t.pairing == 4 && !t.status.equals("P")) {
            Map<String, Object> rivals = new LinkedHashMap<>();
            for (Account a : t.players) {
                Map<String, Object> opp = new LinkedHashMap<>();
                int score = 0;
                for (Account b : t.players) {
                    if (a == b) continue;
                    int won = a.rating > b.rating || a.rating == b.rating && a.pid < b.pid ? 1 : 0;
                    opp.put(b.userId, won);
                    score += won;
                }
                rivals.put(a.userId, m("Score", score, "Opponents", opp));
            }
            r.put("RIVALS", rivals);
        }
        return r;
    }
}
