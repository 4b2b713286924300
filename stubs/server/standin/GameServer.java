// Stand-in for the game's TCP game server: login, lobby, chat, invites, tables and play (GameTable).
package standin;

import java.io.*;
import java.net.*;
import java.util.*;

public final class GameServer {
    static final long BOT = 0x8000000L;
    final Data data;
    private final ServerSocket server;
    private final List<Conn> conns = new ArrayList<>();
    final Map<Integer, Player> players = new LinkedHashMap<>();
    final Map<Integer, GameTable> tables = new TreeMap<>();
    final Player bot;

    public GameServer(Data data, int port) {
        this.data = data;
        try {
            server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        synchronized (data) {
            Data.Account b = data.accounts.stream().filter(a -> (a.flags & BOT) != 0).findFirst().orElse(null);
            if (b == null) {
                b = new Data.Account();
                b.name = "Bot";
                b.flags = BOT;
                b.pid = Short.MAX_VALUE; // clear of the pids the HTTP side hands out
            }
            bot = player(b);
            data.renamed = a -> { // a new login name reaches the sessions as a fresh JOIN of the same pid
                Player p = players.get(a.pid);
                if (p != null && p.online) all(join(p, false));
            };
            bot.online = true;
            for (Data.TableSeed s : data.tables) {
                GameTable t = new GameTable(this, s.tid, new Msg().put(s.inviteOnly, (short) s.timeGame,
                        (short) s.timeGameAdd, s.rated, (short) s.cost, (short) 0, (short) s.gameColor, s.withTime,
                        (short) s.timePerMove, s.withTimePerMove, (short) s.maxPoints, (short) s.minPoints, s.ladder,
                        s.noWatchers, s.signs).bytes());
                t.start = s.start;
                tables.put(t.tid, t);
                for (int i = 0; i < 2; i++) {
                    Data.Account a = s.seats[i] == null ? null : data.account(s.seats[i]);
                    if (a == null) continue;
                    Player p = player(a);
                    p.online = true;
                    t.seats[i] = p;
                    p.table = t;
                    if (t.owner == null) t.owner = p;
                }
            }
        }
        Thread accept = new Thread(() -> {
            try {
                while (true) new Conn(server.accept()).start();
            } catch (IOException e) {
                // closed by stop()
            }
        }, "game-server");
        accept.setDaemon(true);
        accept.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    public void stop() {
        try {
            server.close();
        } catch (IOException ignored) {
        }
        synchronized (data) {
            for (Conn c : new ArrayList<>(conns)) c.close();
        }
    }

    /** A player known to the room: logged in, seated by the data file, or the bot. */
    static final class Player {
        final Data.Account a;
        Conn conn;
        boolean online;
        GameTable table;
        long since = System.currentTimeMillis();
        final Set<Conn> lagAsk = new HashSet<>();

        Player(Data.Account a) {
            this.a = a;
        }

        int pid() {
            return a.pid;
        }

        int seat() {
            return table == null ? -1 : Arrays.asList(table.seats).indexOf(this);
        }
    }

    Player player(Data.Account a) {
        return players.computeIfAbsent(a.pid, k -> new Player(a));
    }

    /** Frame builder: [0 header][type][payload], sent with a short length in front. */
    static final class Msg {
        private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        private final DataOutputStream out = new DataOutputStream(bytes);

        Msg() {
        }

        Msg(int type) {
            bytes.write(0);
            bytes.write(type);
        }

        Msg put(Object... values) {
            try {
                for (Object v : values) {
                    if (v instanceof Byte x) out.writeByte(x);
                    else if (v instanceof Short x) out.writeShort(x);
                    else if (v instanceof Integer x) out.writeInt(x);
                    else if (v instanceof Long x) out.writeLong(x);
                    else if (v instanceof Float x) out.writeFloat(x);
                    else if (v instanceof Boolean x) out.writeBoolean(x);
                    else if (v instanceof String x) out.writeUTF(x);
                    else out.write((byte[]) v);
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return this;
        }

        byte[] bytes() {
            return bytes.toByteArray();
        }
    }

    static Msg error(int cat, int no) {
        return new Msg(1).put((byte) cat, (byte) no);
    }

    static Msg join(Player p, boolean joined) {
        return new Msg(2).put((short) p.pid(), p.a.name, (short) p.a.rating, (int) p.a.flags, joined, false,
                (short) p.a.avatar);
    }

    static Msg seat(int type, GameTable t, int seat, Player p) {
        return new Msg(type).put((short) t.tid, (byte) seat, (short) p.pid());
    }

    static Msg message(int type, int from, int tid, String text) {
        return new Msg(6).put((byte) type, (short) from, (short) tid, text, "#000000");
    }

    static Msg game(Player p, int tid, int action, String data) {
        byte[] b = data.getBytes(java.nio.charset.StandardCharsets.US_ASCII);
        return new Msg(7).put((short) p.pid(), (short) tid, (short) action, (byte) b.length, b);
    }

    static Msg lag(int mode, int pid, long time) {
        return new Msg(10).put((byte) mode, (short) pid, (short) -1, time);
    }

    static Msg score(int type, int tid, int... s) {
        Msg m = new Msg(30).put((short) type, (short) tid, (byte) s.length);
        for (int v : s) m.put((short) v);
        return m;
    }

    void all(Msg m) {
        for (Conn c : conns) if (c.me != null) c.send(m);
    }

    final class Conn extends Thread {
        final Socket socket;
        private final DataOutputStream out;
        Player me;

        Conn(Socket socket) throws IOException {
            this.socket = socket;
            out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            setDaemon(true);
            synchronized (data) {
                conns.add(this);
            }
        }

        @Override
        public void run() {
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()))) {
                while (true) {
                    byte[] b = new byte[in.readShort()];
                    in.readFully(b);
                    DataInputStream d = new DataInputStream(new ByteArrayInputStream(b, 1, b.length - 1));
                    synchronized (data) {
                        if (!handle(this, d.readUnsignedByte(), d)) break;
                    }
                }
            } catch (IOException e) {
                // peer gone
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            synchronized (data) {
                logout(this);
            }
        }

        void send(Msg m) {
            byte[] p = m.bytes();
            try {
                out.writeShort(p.length);
                out.write(p);
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private boolean handle(Conn c, int op, DataInputStream d) throws IOException {
        Player me = c.me;
        if (op == 0x7F) {
            d.readByte();
            login(c, d.readUTF(), d.readUTF());
            return true; // a refused login's error is read before the client closes: closing here first could reset it
        }
        if (me == null) return true;
        switch (op) {
            case 0x05: { // QUIT leaves the table; a dropped connection keeps the seat
                if (me.table != null) leave(me);
                return false;
            }
            case 0x06: c.send(new Msg(27).put((byte) 1, (short) me.pid())); break; // PING -> ALIVE NORMAL
            case 0x01: chat(me, d.readShort(), d.readShort(), d.readUTF()); break;
            case 0x02: joinTable(me, d.readShort(), d.readByte()); break;
            case 0x03: table(me, d.readShort(), d.readNBytes(26)); break;
            case 0x04: {
                int cmd = d.readByte();
                d.readShort();
                GameTable t = tables.get((int) d.readShort());
                if (t != null) t.play(me, cmd);
                break;
            }
            case 0x07: lag(me, d.readByte(), d.readShort(), d.readShort(), d.readLong()); break;
            case 0x09: finger(me, d.readShort()); break;
            case 0x0C: invite(me, d.readByte(), d.readShort(), d.readShort()); break;
            case 0x0D: {
                GameTable t = tables.get((int) d.readShort());
                d.readInt();
                if (t != null) t.move(me, d.readUTF());
                break;
            }
            case 0x0A: service(me, d.readByte(), tables.get((int) d.readShort())); break;
            case 0x0F: {
                int mode = d.readByte();
                GameTable t = tables.get((int) d.readShort());
                if (t != null && me.table == t && (mode == 8 || mode == 9)) t.claim(me, mode == 9); // ABORT_R, WIN_R
                break;
            }
            default: break; // IDENT, LOCALE, ALIVE: accepted
        }
        return true;
    }

    private void login(Conn c, String usr, String session) {
        Data.Account a = data.account(usr);
        if (a == null || !a.name.equalsIgnoreCase(String.valueOf(data.sessions.get(session)))) {
            c.send(error(0, 5));
            return;
        }
        Player p = player(a);
        if (p.conn != null) {
            Conn old = p.conn;
            logout(old);
            old.close();
        }
        boolean was = p.online;
        c.me = p;
        p.conn = c;
        p.online = true;
        p.since = System.currentTimeMillis();
        c.send(new Msg(127).put((short) p.pid(), 0));
        for (Player q : players.values()) if (q.online) c.send(join(q, false));
        finger(p, p.pid()); // the player's own statistics follow the player's JOIN
        c.send(new Msg(31).put((short) p.pid(), p.a.balance, (short) 0)); // MONEY: the balance
        if (!was) for (Conn o : conns) if (o != c && o.me != null) o.send(join(p, true));
        for (GameTable t : tables.values()) t.announce(c);
        if (p.table != null && p.table.round) { // back in the kept seat: R_STOP to the table, the game to the player
            p.table.send(new Msg(28).put((byte) 9, (short) p.pid(), (short) p.table.tid, 0), p);
            p.table.progress(c);
        }
    }

    /** SERVICE: EMAIL mails the game record; R_TIMO gives the choice (R_ENABLE) when the opponent is away; R_WAIT waits again. */
    private void service(Player me, int type, GameTable t) {
        if (t == null || me.table != t) return;
        Player q = t.seats[1 - me.seat()];
        if (type == 1) me.conn.send(message(-4, me.pid(), -1, "The game record was sent to " + me.a.email));
        else if (q != null && q.conn == null && q != bot && (type == 2 || type == 3))
            me.conn.send(new Msg(28).put((byte) (type == 2 ? 8 : 10), (short) q.pid(), (short) t.tid, 0));
    }

    private void logout(Conn c) {
        conns.remove(c);
        Player p = c.me;
        c.me = null;
        if (p == null || p.conn != c) return;
        if (p.table != null && p.seat() < 2 && p.table.round) { // POSTPONE: the seat waits for the player to come back
            p.conn = null;
            p.table.send(new Msg(28).put((byte) 7, (short) p.pid(), (short) p.table.tid, 0));
            return;
        }
        if (p.table != null) leave(p);
        p.conn = null;
        p.online = false;
        all(new Msg(3).put((short) p.pid(), (byte) 0));
    }

    private void chat(Player me, int mode, int tid, String text) {
        if (mode == -5) {
            command(me, text);
            return;
        }
        if (mode == -2) {
            for (Conn o : conns) if (o.me != null && o.me != me) o.send(message(-2, me.pid(), -1, text));
        } else if (mode == -3) {
            GameTable t = tables.get(tid);
            if (t == null) return;
            t.send(message(-3, me.pid(), tid, text), me);
        } else {
            Player q = players.get(mode);
            if (q == null || !q.online) {
                me.conn.send(error(4, 4));
                return;
            }
            if (q.conn != null) q.conn.send(message(-4, me.pid(), -1, text));
        }
        me.conn.send(message(-6, me.pid(), mode == -3 ? tid : -1, text));
    }

    /** "/mute [name]", "/unmute", "/ignore", "/unignore" and "/help" answer with the client's own COMMAND codes 0..4. */
    private void command(Player me, String text) {
        String[] w = text.substring(1).trim().split("\\s+", 2);
        int type = List.of("mute", "unmute", "ignore", "unignore", "help").indexOf(w[0].toLowerCase());
        Player q = null;
        if (type < 4 && w.length > 1) {
            for (Player p : players.values()) if (p.online && p.a.name.equalsIgnoreCase(w[1].trim())) q = p;
            if (q == null) type = -2;
        }
        if (type < 0) me.conn.send(error(4, type == -1 ? 1 : 4));
        else me.conn.send(new Msg(28).put((byte) type, (short) (q == null ? -1 : q.pid()), (short) -1, 0));
    }

    private void joinTable(Player me, int tid, int mode) {
        GameTable t = tables.get(tid);
        if (mode < 0) {
            if (me.table != null && me.table == t) leave(me);
            return;
        }
        if (t == null) {
            me.conn.send(error(1, 9));
            return;
        }
        if (me.table == t && (me.seat() < 2) == (mode != 1)) return;
        if (mode != 1 && bot.table == t && t.free(0, 2) < 0) leave(bot); // the bot gives way to a player
        int seat = t.free(mode == 1 ? 2 : 0, mode == 1 ? 12 : 2);
        if (seat < 0) {
            me.conn.send(error(1, 6));
            return;
        }
        if (me.table != null && me.table != t) leave(me);
        sit(t, me, seat);
    }

    void sit(GameTable t, Player p, int seat) {
        if (p.table == t) {
            if (p.seat() < 2) t.stop();
            t.seats[p.seat()] = null;
        }
        t.seats[seat] = p;
        p.table = t;
        if (t.owner == null) {
            t.owner = p;
            all(new Msg(25).put((short) t.tid, (short) p.pid()));
        }
        all(seat(5, t, seat, p));
        t.progress(p.conn);
    }

    void leave(Player p) {
        GameTable t = p.table;
        int seat = p.seat();
        t.seats[seat] = null;
        p.table = null;
        all(seat(11, t, seat, p));
        if (seat < 2) t.stop();
        if (bot.table == t && (t.seats[0] == null || t.seats[0].conn == null)
                && (t.seats[1] == null || t.seats[1].conn == null)) leave(bot);
        if (t.owner == p) {
            t.owner = Arrays.stream(t.seats).filter(Objects::nonNull).findFirst().orElse(null);
            if (t.owner != null) all(new Msg(25).put((short) t.tid, (short) t.owner.pid()));
        }
        if (t.owner == null && t.start == null) tables.remove(t.tid); // a table with its own board stays
    }

    private void table(Player me, int tid, byte[] opt) {
        GameTable t = tables.get(tid);
        if (tid < 0) {
            if (me.table != null) leave(me);
            int n = 0;
            while (tables.containsKey(n)) n++;
            t = new GameTable(this, n, opt);
            tables.put(n, t);
        } else if (t == null) {
            me.conn.send(error(1, 9));
            return;
        } else t.opt = opt;
        all(new Msg(4).put((short) t.tid, t.opt));
        if (tid < 0) sit(t, me, t.option(10) == 1 ? 1 : 0);
    }

    /** LAG_REQ about a player probes that player's client; its LAG_RES gives the round trip to everyone who asked. */
    private void lag(Player me, int mode, int pid, int tid, long time) {
        Player q = players.get(pid);
        long now = System.currentTimeMillis();
        if (q == null) return;
        if (mode == 1 && q.conn == null) me.conn.send(lag(2, pid, 0));
        else if (mode == 1) {
            q.lagAsk.add(me.conn);
            q.conn.send(lag(1, pid, now));
        } else if (q == me) {
            for (Conn c : me.lagAsk) c.send(lag(2, pid, now - time));
            me.lagAsk.clear();
        }
    }

    private void finger(Player me, int pid) {
        Player q = players.get(pid);
        if (q == null) return;
        Data.Account a = q.a;
        me.conn.send(new Msg(21).put((short) pid, a.ccode, a.country));
        long id = a.userId != null && a.userId.matches("\\d{1,9}") ? Long.parseLong(a.userId) : pid;
        me.conn.send(new Msg(9).put((short) pid, 0, (int) id, (int) a.flags, (int) (q.since / 1000),
                q.online ? (int) ((System.currentTimeMillis() - q.since) / 1000) : 0, a.advLevel, a.registration, a.games, a.won,
                a.lost, a.draw, a.avgOpp, a.rating, a.rating, 0, 0, a.tourneys, a.tourneysWon, 0, 0, a.lrank));
    }

    private void invite(Player me, int type, int pid, int tid) {
        if (!tables.containsKey(tid)) return;
        GameTable t = tables.get(tid);
        boolean heard = false;
        for (Player q : players.values())
            if (q.conn != null && q != me && (pid == -2 ? q.table == null : q.pid() == pid)) {
                q.conn.send(new Msg(23).put((byte) type, (short) tid));
                heard = true;
            }
        // the bot accepts an invite naming it, or everyone's invite when no player in the lobby heard it
        if ((pid == bot.pid() || pid == -2 && !heard) && bot.table == null && t.free(0, 2) >= 0) sit(t, bot, t.free(0, 2));
    }
}
