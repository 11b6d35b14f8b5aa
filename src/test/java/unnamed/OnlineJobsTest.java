package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/**
 * The online jobs, each as a new user does them, then the client's failure branches: the game runs
 * with online.jad (operator CNG unless a test says otherwise), its client code talks to the
 * stand-in game server (stubs/GameServer.java) that each test starts on a free loopback port.
 */
public class OnlineJobsTest {
    private Process server;
    private int port;
    private final List<String> serverLog = new ArrayList<String>();
    private Game game;

    @After
    public void tearDown() throws Exception {
        if (game != null) {
            game.stop();
        }
        stopServer();
    }

    // ---------------------------------------------------------------- the jobs

    @Test
    public void loginCheckFindsTheKnownNickname() throws Exception {
        boot("CNG");
        assertEquals(1, register("ADAM"));
        game.press(Game.LEFT_SOFT); // sound prompt: Yes
        game.waitForPage(24);
        assertEquals("Welcome back!", title());
        assertEquals("Play as ADAM", game.pageText());
        game.press(Game.FIRE);
        game.toMainMenu(true);
        assertTrue(game.pageText(), game.pageText().contains("Community"));
    }

    @Test
    public void unknownNicknameMayPlayAsGuest() throws Exception {
        boot("CNG");
        game.press(Game.LEFT_SOFT);
        game.waitForPage(25);
        assertEquals("Not registered", title());
        assertEquals("Create account / Play as guest", game.pageText());
        choose("Play as guest");
        game.toMainMenu(true);
        assertFalse(game.pageText(), game.pageText().contains("Community"));
    }

    @Test
    public void registersANameWithAPin() throws Exception {
        sendNickname("CNG", "Create account");
        game.waitForPage(27);
        typeKeys("4711");
        assertEquals("Nickname / ADAM / PIN / 4711_", game.pageText());
        game.press(Game.LEFT_SOFT);
        game.waitForPage(30);
        assertEquals("Welcome, ADAM! You are registered.", game.pageText());
        game.press(Game.LEFT_SOFT); // Continue
        game.toMainMenu(true);
        assertTrue(game.pageText(), game.pageText().contains("Community"));
    }

    @Test
    public void communityHubOffersTheOnlineJobs() throws Exception {
        signIn("CNG");
        choose("Community");
        game.waitForPage(36);
        assertEquals("Community", title());
        assertEquals("High scores / Rate this game / Recommended games / Back", game.pageText());
        choose("Back");
        game.waitForPage(5);
    }

    @Test
    public void onlineRankingShowsThePlayersRank() throws Exception {
        boot("CNG");
        register("ADAM");
        submitScore(750);
        login();
        openHub("High scores");
        game.waitForPage(35);
        assertEquals("Online ranking", title());
        assertEquals("1. ADA. - 750", game.pageText());
        assertEquals("Your rank: 1", footer());
        game.press(Game.RIGHT_SOFT); // Back
        game.waitForPage(36);

        // A table name holding the payload's separator '|' is sent whole, and the queue goes on.
        final List<Object> answers = new ArrayList<Object>();
        Class eventListener = game.loadClass("unnamed.EventListener");
        Object listener = Proxy.newProxyInstance(eventListener.getClassLoader(), new Class[] { eventListener }, new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) {
                synchronized (answers) {
                    answers.add(method.getName().equals("onItem") ? args[2] : method.getName());
                }
                return null;
            }
        });
        Game.callOn(game.call("getCurrentMenu", new Object[0]), "queueDownload", new Object[] { "A|B", new Integer(0), listener });
        game.waitFor("the ranking's answer", new Game.Condition() {
            public boolean holds(Game g) {
                synchronized (answers) {
                    return !answers.isEmpty();
                }
            }
        });
        assertEquals("[A|B]", answers.toString());
    }

    @Test
    public void ratesTheGame() throws Exception {
        signIn("CNG");
        openHub("Rate this game");
        game.waitForPage(31);
        assertEquals("Your rating", title());
        game.press(Game.UP); // the cursor starts on "5 - Average"
        game.press(Game.FIRE);
        game.waitForPage(32);
        assertEquals("Thank you for rating this game!", game.pageText());
        assertTrue(log(), log().contains("RATEGAME 100/player1/1001 -> 200 status=1 rating=6"));
        game.press(Game.LEFT_SOFT); // Done
        game.waitForPage(36);
    }

    @Test
    public void recommendsOtherGames() throws Exception {
        signIn("CNG");
        openHub("Recommended games");
        game.waitForPage(38);
        assertEquals("Recommended games", title());
        assertEquals("You might also like:   Block Drop,Star Racer,Cave Quest,Word Hunt", game.pageText());
    }

    /** Operators other than CNG, SPR and NXT sign up with a nickname only. */
    @Test
    public void registersANicknameOnly() throws Exception {
        sendNickname("IPC", "Choose a nickname");
        game.waitForPage(30);
        assertEquals("Welcome, ADAM! You are registered.", game.pageText());
    }

    /** Operators other than CNG, SPR and NXT show the server's answer; those three go back to the menu. */
    @Test
    public void submitsTheScoreAfterALevel() throws Exception {
        signIn("IPC");
        int score = winLevel();
        game.press(Game.LEFT_SOFT); // Yes
        game.waitFor("page 45", atPage(45));
        assertEquals("Score " + score + ". Your best, " + score + ", is rank 1 of 1.", game.pageText());
        assertEquals(-1, game.intCall("getActionIndex"));
        game.press(Game.LEFT_SOFT); // Continue: the next level
        game.waitForScreen(9);
    }

    @Test
    public void failedScoreIsSentWithTheNextOnlineRequest() throws Exception {
        signIn("CNG");
        int score = winLevel();
        stopServer();
        game.press(Game.LEFT_SOFT); // Yes, with the server down
        game.waitFor("page 44", atPage(44));
        assertEquals("Your score could not be sent. Please try again later.", game.pageText());
        assertEquals(score, game.intCall("getActionIndex"));
        game.stop(); // the pending score is saved with the game

        startServer(port);
        game = Game.start(writeJad("CNG", "/game"));
        game.waitForPage(1);
        register("ADAM"); // the restarted stand-in starts empty; a real server keeps the account
        game.press(Game.LEFT_SOFT);
        game.waitForPage(24); // the saved account name, without asking the server
        game.press(Game.FIRE);
        game.toMainMenu(true);
        openHub("High scores");
        game.waitForPage(35);
        assertEquals("1. ADA. - " + score, game.pageText());
        assertEquals(-1, game.intCall("getActionIndex"));
        assertTrue(log(), log().indexOf("addHighScore") < log().indexOf("getHighScore"));
    }

    // ---------------------------------------------------------------- the client's branches

    @Test
    public void nonOkAnswerAtTheLoginCheckMeansGuest() throws Exception {
        Game.wipe();
        startServer(0);
        game = Game.start(writeJad("CNG", "/elsewhere"));
        game.waitForPage(1);
        game.press(Game.LEFT_SOFT);
        game.waitForPage(29);
        assertEquals("Could not connect. You are playing as a guest; scores will not be sent.", game.pageText());
        game.press(Game.LEFT_SOFT); // Continue
        game.toMainMenu(true);
        assertFalse(game.pageText(), game.pageText().contains("Community"));
    }

    /** A server that takes the ranking request and never answers: when the wait runs out, the failure page. */
    @Test
    public void unansweredRankingEndsInItsFailurePage() throws Exception {
        signIn("CNG");
        stopServer();
        ServerSocket silent = new ServerSocket(port, 5, InetAddress.getByName("127.0.0.1"));
        try {
            openHub("High scores");
            game.waitForPage(23);
            // The waiting page's timeout, as SceneTransition gives it after a minute.
            game.call("onAutoTurn", new Object[] { game.call("getCurrentPage", new Object[0]), new Integer(23) });
            game.waitForPage(34);
            assertEquals("The ranking could not be loaded. Please try again later.", game.pageText());
        } finally {
            silent.close();
        }
    }

    @Test
    public void takenNameIsRefusedWithTheServersReason() throws Exception {
        boot("CNG", "rival");
        assertEquals(1, register("ADAM"));
        game.stop();
        game = Game.start(writeJad("CNG", "/game"));
        game.waitForPage(1);
        game.press(Game.LEFT_SOFT);
        game.waitForPage(25);
        choose("Create account");
        game.waitForPage(26);
        typeKeys("2326");
        game.press(Game.LEFT_SOFT);
        game.waitForPage(27);
        typeKeys("1234");
        game.press(Game.LEFT_SOFT);
        game.waitForPage(28);
        assertEquals("The name ADAM is taken. Please choose another one.", game.pageText());
        game.press(Game.LEFT_SOFT); // Continue: back to the name
        game.waitForPage(26);
    }

    @Test
    public void otherOperatorsAreToldTheyCouldNotConnect() throws Exception {
        boot("XYZ");
        stopServer();
        game.press(Game.LEFT_SOFT);
        game.waitForPage(29);
        assertEquals("No connection to the online service. You are playing as a guest.", game.pageText());
    }

    // ---------------------------------------------------------------- helpers

    /** A fresh stand-in, no saved game, and the game started up to the sound prompt. */
    private void boot(String operator) throws Exception {
        boot(operator, "player1");
    }

    private void boot(String operator, String user) throws Exception {
        Game.wipe();
        startServer(0);
        game = Game.start(writeJad(operator, "/game", "UNITYUSERID: " + user));
        if (game.page() == 0) {
            game.press(Game.FIRE); // IPC asks for the language first
        }
        game.waitForPage(1);
    }

    /** A known nickname: registered with the client's own code, then confirmed at the login check. */
    private void signIn(String operator) throws Exception {
        boot(operator);
        assertEquals(1, register("ADAM"));
        login();
    }

    /** Booted with the operator: its account item on page 25, then "ADAM" typed on page 26 and Select. */
    private void sendNickname(String operator, String item) throws Exception {
        boot(operator);
        game.press(Game.LEFT_SOFT);
        game.waitForPage(25);
        choose(item);
        game.waitForPage(26);
        typeKeys("2326"); // multi-tap: A D A M
        game.press(Game.LEFT_SOFT); // Select
    }

    private void login() throws Exception {
        game.press(Game.LEFT_SOFT); // sound prompt: Yes
        game.waitForPage(24);
        game.press(Game.FIRE);
        game.toMainMenu(true);
    }

    private void openHub(String item) throws Exception {
        choose("Community");
        game.waitForPage(36);
        choose(item);
    }

    /** New game under the account's name, won at once ("#9464"), results skipped: the submit question. */
    private int winLevel() throws Exception {
        choose("New game");
        game.waitForScreen(9);
        Thread.sleep(500);
        game.type("#9464");
        game.waitForScreen(8);
        game.press(Game.LEFT_SOFT); // the whole reveal
        game.press(Game.LEFT_SOFT);
        game.waitFor("page 43", atPage(43));
        assertEquals("Send your score online?", game.pageText());
        return game.intCall("getLastScore");
    }

    /** A page at rest, in whichever top-level state shows it (after a level: 6). */
    private static Game.Condition atPage(final int page) {
        return new Game.Condition() {
            public boolean holds(Game g) throws Exception {
                return g.page() == page && g.intCall("getTransitionState") == 6;
            }
        };
    }

    /** Moves the cursor down to the item with this label and selects it. */
    private void choose(String label) throws Exception {
        List<String> items = Arrays.asList(game.pageText().split(" / "));
        assertTrue(label + " in " + items, items.contains(label));
        for (int i = 0; i < items.indexOf(label); i++) {
            game.press(Game.DOWN);
        }
        game.press(Game.FIRE);
    }

    /** Keys pressed one by one; multi-tap letters need a different key each time. */
    private void typeKeys(String keys) throws Exception {
        for (int i = 0; i < keys.length(); i++) {
            game.press(keys.charAt(i));
        }
    }

    private String title() throws Exception {
        return join((char[][]) Game.callOn(game.call("getCurrentPage", new Object[0]), "getLabels", new Object[0]));
    }

    private String footer() throws Exception {
        return join((char[][]) game.call("getFooterText", new Object[0]));
    }

    private static String join(char[][] lines) {
        StringBuffer text = new StringBuffer();
        for (int i = 0; lines != null && i < lines.length; i++) {
            text.append(i == 0 ? "" : " ").append(lines[i]);
        }
        return text.toString();
    }

    /** Registers a name for this game's user with the client's own OnlineService. */
    private int register(String name) throws Exception {
        return ((Integer) client("registerUser", new Class[] { String.class, String.class, StringBuffer.class },
                new Object[] { name, null, new StringBuffer() })).intValue();
    }

    private int submitScore(int score) throws Exception {
        return ((Integer) client("submitHighScore", new Class[] { int.class, String.class, String.class, StringBuffer.class },
                new Object[] { new Integer(score), "", "", null })).intValue();
    }

    /** A static method of OnlineService, in the emulator's MIDlet class loader. */
    private Object client(String method, Class[] types, Object[] args) throws Exception {
        return game.loadClass("unnamed.OnlineService").getMethod(method, types).invoke(null, args);
    }

    /** Starts java stubs/GameServer.java on the port (0: a free one) and collects its log lines. */
    private void startServer(int onPort) throws Exception {
        ProcessBuilder builder = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "stubs/GameServer.java", String.valueOf(onPort), "/game");
        builder.redirectErrorStream(true);
        server = builder.start();
        final BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream(), "UTF-8"));
        String first = out.readLine();
        assertTrue(String.valueOf(first), first != null && first.startsWith("listening on "));
        port = Integer.parseInt(first.substring("listening on ".length()).trim());
        Thread reader = new Thread() {
            public void run() {
                try {
                    for (String line; (line = out.readLine()) != null;) {
                        synchronized (serverLog) {
                            serverLog.add(line);
                        }
                    }
                } catch (Exception e) {
                }
            }
        };
        reader.setDaemon(true);
        reader.start();
    }

    private void stopServer() throws Exception {
        if (server != null) {
            server.destroy();
            server.waitFor();
            server = null;
        }
    }

    private String log() {
        synchronized (serverLog) {
            return serverLog.toString();
        }
    }

    /**
     * online.jad as committed, with the built jar's URL, the stand-in's port and path, the operator
     * and any other "KEY: value" lines given; written beside the jar.
     */
    private String writeJad(String operator, String path, String... lines) throws Exception {
        List<String> changes = new ArrayList<String>(Arrays.asList(lines));
        changes.add("MIDlet-Jar-URL: " + Game.JAR.toURI().toURL());
        changes.add("UNITYENTRYPOINT: http://127.0.0.1:" + port + path);
        changes.add("OPERATORCOMMUNITY: " + operator);
        BufferedReader in = new BufferedReader(new FileReader("online.jad"));
        StringBuffer jad = new StringBuffer();
        for (String line; (line = in.readLine()) != null;) {
            for (int i = 0; i < changes.size(); i++) {
                if (line.startsWith(changes.get(i).substring(0, changes.get(i).indexOf(':') + 1))) {
                    line = changes.get(i);
                }
            }
            jad.append(line).append('\n');
        }
        in.close();
        File file = new File(Game.JAR.getParentFile(), "online-test.jad");
        FileWriter out = new FileWriter(file);
        out.write(jad.toString());
        out.close();
        return file.getPath();
    }
}
