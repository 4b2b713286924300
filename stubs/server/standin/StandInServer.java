// Stand-in for the game's HTTP API and game server: starts both on this machine (127.0.0.1).
package standin;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Path;

public final class StandInServer {
    private final HttpServer http;
    private final GameServer game;

    private StandInServer(HttpServer http, GameServer game) {
        this.http = http;
        this.game = game;
    }

    /** Port 0 picks a free port. The login answer and tournaments point at the TCP port bound here. */
    public static StandInServer start(Data data, int httpPort, int tcpPort) throws IOException {
        GameServer game = new GameServer(data, tcpPort);
        synchronized (data) {
            data.tcpPort = game.port();
            for (Data.Tourney t : data.tourneys) {
                t.host = data.host;
                t.port = data.tcpPort;
            }
        }
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), httpPort), 0);
        http.createContext("/", new ApiServer(data));
        http.start();
        return new StandInServer(http, game);
    }

    public int httpPort() { return http.getAddress().getPort(); }

    public int tcpPort() { return game.port(); }

    public void stop() {
        http.stop(0);
        game.stop();
    }

    /** Arguments: [data file] [http port] [tcp port]; defaults stubs/server/standin-data.txt 8080 15040. */
    public static void main(String[] args) throws IOException {
        Data data = Data.load(Path.of(args.length > 0 ? args[0] : "stubs/server/standin-data.txt"));
        StandInServer s = start(data, args.length > 1 ? Integer.parseInt(args[1]) : 8080,
                args.length > 2 ? Integer.parseInt(args[2]) : 15040);
        System.out.println("Stand-in server: http://127.0.0.1:" + s.httpPort() + "/cgi-bin/  game 127.0.0.1:" + s.tcpPort());
    }
}
