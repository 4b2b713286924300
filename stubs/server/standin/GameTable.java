// Stand-in for the game's TCP game server: one table's backgammon match; the bot plays legal moves, other seats without a client roll and pass.
package standin;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import standin.GameServer.Msg;
import standin.GameServer.Player;

final class GameTable {
    private static final Pattern MOVE = Pattern.compile("([WR])(\\d+)-(\\d+)\\*?/-?\\d+");
    private static final Random DICE = new Random();
    private final GameServer server;
    final int tid;
    byte[] opt;
    final Player[] seats = new Player[12];
    Player owner;
    boolean round;
    String start; // the board of each round's start ("W<index>,R<index>,..."), null for the standard one
    private boolean match, rolled;
    private int turn, cube, cubeOwner, offerBy = -1, offer, lastWinner = -1, moveNo;
    private int[] score = new int[2], sum = new int[2], off = new int[2];
    private final boolean[] ready = new boolean[2];
    private int[][] board = new int[2][28]; // checkers per board index, white [0] and black [1]
    private final java.util.List<String> history = new java.util.ArrayList<>();
    private int[] rolls = {};

    GameTable(GameServer server, int tid, byte[] opt) {
        this.server = server;
        this.tid = tid;
        this.opt = opt;
    }

    int option(int at) {
        return ByteBuffer.wrap(opt).getShort(at);
    }

    int free(int from, int to) {
        for (int i = from; i < to; i++) if (seats[i] == null) return i;
        return -1;
    }

    void announce(GameServer.Conn c) {
        c.send(new Msg(4).put((short) tid, opt));
        if (owner != null) c.send(new Msg(25).put((short) tid, (short) owner.pid()));
        for (int i = 0; i < seats.length; i++) if (seats[i] != null) c.send(GameServer.seat(5, this, i, seats[i]));
    }

    void send(Msg m, Player except) {
        for (Player p : seats) if (p != null && p != except && p.conn != null) p.conn.send(m);
    }

    void send(Msg m) {
        send(m, null);
    }

    private void game(int seat, int action, String data) {
        send(GameServer.game(seats[seat], tid, action, data));
    }

    void stop() {
        match = round = false;
        offerBy = -1;
        Arrays.fill(ready, false);
    }

    /** PLAY commands (PlayCommand codes) from a player in seat 0 or 1; answers are GAME actions (BaseGameState.Action codes). */
    void play(Player p, int cmd) {
        int s = p.seat();
        if (p.table != this || s > 1) return;
        switch (cmd) {
            case 9, 18, 19, 23 -> { // START, RESTART, RESTART_OK between matches; CONTINUE between rounds
                if ((cmd == 23) != match || round) return;
                if (cmd == 9 && seats[1 - s] == null && server.bot.table == null) server.sit(this, server.bot, 1 - s);
                if (cmd != 19) game(s, cmd == 9 ? 7 : cmd == 18 ? 10 : 17, "");
                if (cmd == 18) { // OFFER_RESTART waits for RESTART_OK or ACTION_REFUSED
                    offerBy = s;
                    offer = 10;
                }
                ready[s] = true;
                if (seats[1 - s] != null && (ready[1 - s] || seats[1 - s].conn == null)) {
                    if (match) startRound();
                    else startMatch();
                }
            }
            case 24 -> { // GET_DICE: roll, or confirm the moves made with the roll
                if (round && turn == s) {
                    if (!rolled) dice(die(), die());
                    else confirm();
                }
            }
            case 3 -> offer(s, 3, ""); // TAKEBACK is the double
            case 7, 8 -> offer(s, cmd == 7 ? 19 : 20, String.valueOf(cube * (cmd - 6))); // RESIGN_CUR, RESIGN_DBL
            case 15, 2 -> offer(s, cmd == 15 ? 8 : 2, ""); // ABORT, DRAW
            case 1 -> { // RESIGN: the match goes to the opponent
                if (match) end(1 - s, Math.max(1, maxPoints() - score[1 - s]), 1);
            }
            case 10, 11, 16, 27, 28 -> accept(s);
            case 25 -> { // TAKEBACK_NOK: the double is dropped
                if (offer == 3 && offerBy == 1 - s) end(1 - s, cube, 1);
            }
            case 12 -> { // ACTION_REFUSED of the opponent's offer
                if (offerBy != 1 - s) return;
                offerBy = -1;
                Arrays.fill(ready, false);
                game(s, 12, "");
            }
            case 30 -> { // PLAY_CHECK_TAKEBACK: the double still waits for this player
                if (offer == 3 && offerBy == 1 - s) p.conn.send(GameServer.game(p, tid, 23, ""));
            }
            default -> { }
        }
    }

    private int maxPoints() {
        return Math.max(1, option(16));
    }

    private static int die() {
        return 1 + DICE.nextInt(6);
    }

    private void startMatch() {
        match = true;
        score = new int[2];
        sum = new int[2];
        lastWinner = -1;
        startRound();
    }

    private void startRound() {
        round = true;
        Arrays.fill(ready, false);
        cube = 1;
        cubeOwner = -1;
        offerBy = -1;
        moveNo = 0;
        board = new int[2][28];
        for (int p : new int[] {24, 24, 13, 13, 13, 13, 13, 8, 8, 8, 6, 6, 6, 6, 6}) {
            board[0][p] += start == null ? 1 : 0;
            board[1][25 - p] += start == null ? 1 : 0;
        }
        for (String c : start == null ? new String[0] : start.split(","))
            board[c.charAt(0) == 'W' ? 0 : 1][Integer.parseInt(c.substring(1))]++;
        off = new int[] {board[0][0], board[1][25]};
        history.clear();
        rolls = new int[0];
        turn = 0;
        game(0, 0, ""); // START
        scores();
        game(0, 52, ""); // DICE_FIRST: the client gives the opening roll to white (seat 0)
        int a = die(), b;
        do b = die(); while (b == a);
        dice(a, b);
        if (start != null) for (Player p : seats) if (p != null) progress(p.conn); // INIT_TABLE of the given board
    }

    /** WIN_R or ABORT_R while the opponent is away: the match goes to the claimer, or ends without a winner. */
    void claim(Player p, boolean win) {
        int s = p.seat();
        Player q = seats[1 - s];
        if (!round || q == null || q.conn != null) return;
        if (win) end(s, Math.max(1, maxPoints() - score[s]), 20);
        else {
            stop();
            game(s, 1, "");
        }
        server.leave(q);
    }

    private void dice(int a, int b) {
        rolled = true;
        rolls = a == b ? new int[] {a, a, a, a} : new int[] {a, b};
        sum[turn] += a == b ? 4 * a : a + b;
        game(turn, 51, a + "," + b + "," + sum[0] + "," + sum[1]);
        if (seats[turn] == server.bot) { // the bot plays the most dice it can, then confirms
            java.util.List<String> m = moves(board, turn, Arrays.stream(rolls).boxed().toList());
            for (String mv : m) move(seats[turn], mv);
            if (!m.isEmpty()) {
                confirm();
                return;
            }
        }
        if (seats[turn].conn == null) { // a seat without a client passes, as the bot does when it cannot move: SKIP
            game(turn, 50, "");
            turn = 1 - turn;
            rolled = false;
        }
    }

    /** Where a checker of colour c at index s lands with die d (0 or 25 borne off), or -1 when that is not legal. */
    private static int target(int[][] b, int c, int s, int d) {
        int bar = 27 - c; // white's bar 27, black's 26
        if (b[c][s] == 0 || s != bar && b[c][bar] > 0) return -1; // the bar enters first
        int t = s == bar ? (c == 0 ? 25 - d : d) : c == 0 ? s - d : s + d;
        if (t > 0 && t < 25) return b[1 - c][t] > 1 ? -1 : t;
        int home = 0, behind = 0; // bearing off: all home, with the exact die or from the farthest point
        for (int i = 0; i < 7; i++) home += b[c][c == 0 ? i : 25 - i];
        for (int i = 1; i < 25; i++) behind += c == 0 ? (i > s ? b[c][i] : 0) : (i < s ? b[c][i] : 0);
        return home < 15 || t != 0 && t != 25 && behind > 0 ? -1 : 25 * c;
    }

    /** The moves ("W24-18/6") of a longest legal play of the dice, larger dice and farther checkers first. */
    private static java.util.List<String> moves(int[][] b, int c, java.util.List<Integer> dice) {
        java.util.List<String> best = new java.util.ArrayList<>();
        for (int d : new java.util.TreeSet<>(dice).descendingSet())
            for (int k = 0; k < 25; k++) {
                int s = k == 0 ? 27 - c : c == 0 ? 25 - k : k, t = target(b, c, s, d);
                if (t < 0) continue;
                int[][] n = {b[0].clone(), b[1].clone()};
                boolean hit = t > 0 && t < 25 && n[1 - c][t] == 1;
                if (hit) n[1 - c][t]--;
                if (hit) n[1 - c][26 + c]++;
                n[c][s]--;
                n[c][t]++;
                java.util.List<Integer> rest = new java.util.ArrayList<>(dice);
                rest.remove((Integer) d);
                java.util.List<String> play = new java.util.ArrayList<>();
                play.add((c == 0 ? "W" : "R") + s + "-" + t + (hit ? "*" : "") + "/" + d);
                play.addAll(moves(n, c, rest));
                if (play.size() > best.size()) best = play;
                if (best.size() == dice.size()) return best;
            }
        return best;
    }

    private void confirm() {
        if (off[turn] >= 15) {
            end(turn, cube * (off[1 - turn] == 0 ? 2 : 1), 6);
            return;
        }
        game(turn, 54, ""); // CONFIRM
        turn = 1 - turn;
        rolled = false;
        history.clear();
        if (seats[turn].conn == null) dice(die(), die());
    }

    void move(Player p, String mv) {
        if (!round || p.table != this || p.seat() != turn) return;
        Matcher m = MOVE.matcher(mv);
        if (m.matches()) {
            int c = m.group(1).equals("W") ? 0 : 1, tray = 25 * c;
            off[c] += (Integer.parseInt(m.group(3)) == tray ? 1 : 0) - (Integer.parseInt(m.group(2)) == tray ? 1 : 0);
            play(c, Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)), mv);
        }
        send(new Msg(8).put((short) p.pid(), (short) tid, ++moveNo, mv), p);
    }

    /** Keeps the position, the moves and the used dice of the round for GAME_PROGRESS; an undo takes its move back. */
    private void play(int c, int from, int to, String mv) {
        int die = Integer.parseInt(mv.substring(mv.indexOf('/') + 1)), bar = c == 0 ? 26 : 27;
        boolean hit = mv.contains("*");
        if (hit && die > 0) board[1 - c][to]--;
        if (hit && die > 0) board[1 - c][bar]++;
        board[c][from]--;
        board[c][to]++;
        if (hit && die < 0) board[1 - c][bar]--;
        if (hit && die < 0) board[1 - c][from]++;
        if (die > 0) history.add(mv);
        else if (!history.isEmpty()) history.remove(history.size() - 1);
        for (int i = 0; i < rolls.length; i++) if (rolls[i] == die) {
            rolls[i] = -die;
            break;
        }
    }

    /** GAME_PROGRESS for a player who sits down or watches while a round runs: "table|history|dice|state". */
    void progress(GameServer.Conn c) {
        if (!round || c == null) return;
        StringBuilder t = new StringBuilder();
        for (int i = 0; i < 28; i++)
            for (int k = 0; k < 2; k++) for (int n = 0; n < board[k][i]; n++) t.append(t.length() > 0 ? "," : "").append(k == 0 ? 'W' : 'R').append(i);
        String d = Arrays.stream(rolls).mapToObj(String::valueOf).reduce((x, y) -> x + "," + y).orElse("");
        c.send(new Msg(24).put((byte) 0, (short) tid, (byte) turn, (byte) 0,
                t + "|" + String.join(",", history) + "|" + (rolled ? d : "") + "|" + (rolled ? 502 : 501)));
    }

    private void offer(int s, int action, String data) {
        if (!round) return;
        offerBy = s;
        offer = action;
        game(s, action, data);
        if (seats[1 - s].conn == null) accept(1 - s);
    }

    private void accept(int s) {
        if (offerBy != 1 - s) return;
        offerBy = -1;
        switch (offer) {
            case 3 -> { // the double is taken: DOUBLE_OK, then the cube in a full score
                cube *= 2;
                cubeOwner = s;
                game(s, 53, "");
                scores();
            }
            case 19, 20 -> end(s, cube * (offer - 18), 1);
            default -> { // abort or draw ends the match without a winner
                stop();
                game(s, 1, "");
            }
        }
    }

    /** Round over: DEAL 4 shows the score; at the match points also GAME END and WIN; then SCORE LAST. */
    private void end(int w, int points, int reason) {
        round = rolled = false;
        offerBy = -1;
        Arrays.fill(ready, false);
        score[w] += points;
        lastWinner = w;
        send(new Msg(29).put((short) 4, (short) tid, ""));
        if (score[w] >= maxPoints()) {
            match = false;
            game(w, 1, "");
            send(new Msg(15).put((byte) reason, (short) tid, (short) seats[w].pid(), (short) score[w]));
            seats[w].a.games++;
            seats[w].a.won++;
            seats[1 - w].a.games++;
            seats[1 - w].a.lost++;
        }
        send(GameServer.score(1, tid, score[0], score[1]));
    }

    /** SCORE FULL: dice sums, cube value, cube owner (1 white, 0 black), last winner (0 south, 1 north), scores. */
    private void scores() {
        send(GameServer.score(2, tid, sum[0], sum[1], cube, cubeOwner < 0 ? -1 : 1 - cubeOwner, lastWinner, score[0],
                score[1]));
    }
}
