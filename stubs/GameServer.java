// Stand-in for the game's online server, for local runs and tests only: it keeps everything in
// memory, loses it on exit and is not the real service. Listens on 127.0.0.1 only.
// Run: java stubs/GameServer.java <port> [path]   (port 0 picks a free port; path defaults to "/")
// The first stdout line is always "listening on <port>", then one log line per request.
// Protocol as the client writes and reads it: ServerConnector, OnlineService, RequestQueue, ColumnTable.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class GameServer {
    /** The caller as the request header names it. */
    record Caller(int game, String user, int device) {
        public String toString() { return game + "/" + user + "/" + device; }
    }

    /** A registered name; several callers may share it (bound with the right PIN). */
    static final class Account {
        String name, pin;
        Caller owner;
        boolean scored;   // best is valid
        int best;
        long scoredAt;    // when best was reached, to order equal scores
    }

    /** A request answered with 400. */
    static final class BadRequest extends Exception {
        BadRequest(String why) { super(why); }
    }

    final String path;
    final Map<Caller, Long> sessions = new HashMap<>();
    final Map<Caller, Account> users = new HashMap<>();
    final Map<String, Account> names = new HashMap<>();   // lower-cased name -> account
    final Map<Caller, Integer> ratings = new HashMap<>();
    final int[] catalogueIds = {101, 102, 103, 104};   // made-up titles to recommend
    final String[] catalogueNames = {"Block Drop", "Star Racer", "Cave Quest", "Word Hunt"};
    long nextSession = 1;
    long scoreCounter = 0;

    GameServer(String path) {
        this.path = path;
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1 || args.length > 2 || !args[0].matches("\\d{1,5}")
                || Integer.parseInt(args[0]) > 65535) {
            System.err.println("usage: java stubs/GameServer.java <port> [path]");
            System.exit(2);
        }
        String path = args.length > 1 ? args[1] : "/";
        if (!path.startsWith("/")) {
            path = "/" + path;
        }
        GameServer game = new GameServer(path);
        InetSocketAddress address = new InetSocketAddress(InetAddress.getByName("127.0.0.1"), Integer.parseInt(args[0]));
        HttpServer server = HttpServer.create(address, 0);
        server.createContext("/", game::handle);
        server.setExecutor(null);   // one dispatcher thread: requests are handled one at a time
        server.start();
        System.out.println("listening on " + server.getAddress().getPort());
    }

    synchronized void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String method = ex.getRequestMethod(), where = ex.getRequestURI().getPath();
            if (!"POST".equals(method) || !path.equals(where)) {
                reply(ex, 404, "not found".getBytes("UTF-8"), method + " " + where + " -> 404");
                return;
            }
            String function = "?";
            Caller caller = null;
            int code = 200;
            byte[] answer;
            String log;
            try (InputStream body = ex.getRequestBody()) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(body.readAllBytes()));
                in.readInt();   // version
                String user = in.readUTF();
                int device = in.readInt();
                int gameId = in.readInt();
                in.readUTF();   // language: the answers are in English
                in.readInt();
                in.readInt();   // request type
                caller = new Caller(gameId, user, device);
                function = in.readUTF();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bytes);
                out.writeLong(sessionOf(caller));
                out.writeInt(0);
                out.writeUTF("");
                out.writeInt(0);
                log = answer(function, caller, in, out);
                out.flush();
                answer = bytes.toByteArray();
            } catch (BadRequest | IOException e) {
                code = 400;
                log = e instanceof BadRequest ? e.getMessage() : "malformed body (" + e + ")";
                answer = log.getBytes("UTF-8");
            }
            reply(ex, code, answer, function + " " + (caller == null ? "?" : caller) + " -> " + code + " " + log);
        }
    }

    void reply(HttpExchange ex, int code, byte[] body, String log) throws IOException {
        ex.getResponseHeaders().set("Content-Type", code == 200 ? "application/octet-stream" : "text/plain");
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
        System.out.println(log);
    }

    long sessionOf(Caller caller) {
        return sessions.computeIfAbsent(caller, c -> nextSession++);
    }

    /** Reads the function's parameters, then changes state and writes the payload; returns a log text. */
    String answer(String function, Caller caller, DataInputStream in, DataOutputStream out)
            throws IOException, BadRequest {
        Account account = users.get(caller);
        switch (function) {
        case "LookupUserProp": {
            String props = in.readUTF();
            int status = !"nickname".equals(props.trim()) ? 0 : account != null ? 1 : -40;
            out.writeInt(status);
            out.writeUTF(status == 1 ? account.name : "");
            return "status=" + status;
        }
        case "REGISTERUSER": {
            String name = in.readUTF().trim();
            String pin = in.available() > 0 ? in.readUTF().trim() : "";   // optional: absent or typed
            return register(caller, account, name, pin.isEmpty() ? null : pin, out);
        }
        case "addHighScore": {
            int score = in.readInt();
            in.readUTF();   // name: the account's name is used
            in.readUTF();   // level: one table for all levels
            if (account == null) {
                out.writeInt(-1);
                out.writeUTF("Please register a name before sending scores.");
                return "status=-1 (not registered)";
            }
            if (!account.scored || score > account.best) {
                account.scored = true;
                account.best = score;
                account.scoredAt = ++scoreCounter;
            }
            List<Account> ranking = ranking();
            int rank = ranking.indexOf(account) + 1;
            out.writeInt(rank);
            out.writeUTF("Score " + score + ". Your best, " + account.best + ", is rank " + rank
                    + " of " + ranking.size() + ".");
            return "status=" + rank + " score=" + score + " best=" + account.best;
        }
        case "getHighScore": {
            in.readInt();   // level: one table for all levels
            int n = Math.max(0, Math.min(in.readInt(), 100));
            in.readUTF();   // timeframe: all time
            List<Account> ranking = ranking();
            int rank = account == null ? 0 : ranking.indexOf(account) + 1;
            int count = Math.min(n, ranking.size());
            out.writeInt(0);
            // ColumnTable.read: name, id, first, second, count, then count x {key, label, value, text}.
            // The screen shows the player's rank from first: the caller's 1-based rank, 0 if not
            // ranked; second = users ranked.
            out.writeUTF("ranking");
            out.writeInt(0);
            out.writeInt(rank);
            out.writeInt(ranking.size());
            out.writeInt(count);
            for (int i = 0; i < count; i++) {
                out.writeInt(i + 1);
                out.writeUTF(ranking.get(i).name);
                out.writeInt(ranking.get(i).best);
                out.writeUTF("");
            }
            return "status=0 rank=" + rank + " entries=" + count + "/" + ranking.size();
        }
        case "RATEGAME": {
            int rating = in.readInt();
            if (in.available() > 0) {
                in.readUTF();   // comment: not kept
            }
            int status = rating >= 1 && rating <= 10 ? 1 : 0;
            if (status == 1) {
                ratings.put(caller, rating);
            }
            out.writeInt(status);
            return "status=" + status + " rating=" + rating + " ratings=" + ratings.size();
        }
        case "M7RecommendGame": {
            List<String> games = new ArrayList<>();
            for (int i = 0; i < catalogueIds.length; i++) {
                if (catalogueIds[i] != caller.game()) {
                    games.add(catalogueNames[i]);
                }
            }
            out.writeInt(1);
            out.writeInt(games.size());
            for (String g : games) {
                out.writeUTF(g);
            }
            return "status=1 games=" + games.size();
        }
        default:
            throw new BadRequest("unknown function " + function);
        }
    }

    String register(Caller caller, Account account, String name, String pin, DataOutputStream out) throws IOException {
        String key = name.toLowerCase(Locale.ROOT);
        Account taken = names.get(key);
        if (taken != null && taken != account) {
            if (pin == null || !pin.equals(taken.pin)) {
                out.writeInt(-41);
                out.writeUTF("The name " + taken.name + " is taken. Please choose another one.");
                return "status=-41 (name taken)";
            }
            users.put(caller, taken);
            out.writeInt(1);
            out.writeUTF("Welcome back, " + taken.name + "!");
            return "status=1 bound to " + taken.name;
        }
        if (account == null || (taken == null && !caller.equals(account.owner))) {
            account = new Account();
            account.owner = caller;
            users.put(caller, account);
        } else if (account.name != null) {
            names.remove(account.name.toLowerCase(Locale.ROOT));   // the owner renames the account
        }
        account.name = name;
        if (pin != null) {
            account.pin = pin;
        }
        names.put(key, account);
        out.writeInt(1);
        out.writeUTF("Welcome, " + name + "! You are registered.");
        return "status=1 registered " + name;
    }

    /** Users with a score, best first; equal scores in the order they were reached. */
    List<Account> ranking() {
        List<Account> list = new ArrayList<>();
        for (Account a : names.values()) {
            if (a.scored) {
                list.add(a);
            }
        }
        list.sort((a, b) -> a.best != b.best ? Integer.compare(b.best, a.best) : Long.compare(a.scoredAt, b.scoredAt));
        return list;
    }
}
