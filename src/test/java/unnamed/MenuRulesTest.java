package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The rules the menu jobs rest on, checked on the running game: multi-tap entry, text table lookup
 * with $n filling, the record store round trip and the '#' code matcher.
 */
public class MenuRulesTest {
    private Game game;

    @Before
    public void boot() throws Exception {
        Game.wipe();
        game = Game.start(null);
    }

    @After
    public void stop() throws Exception {
        game.stop();
    }

    @Test
    public void multiTapWrapsCommitsOnAnotherKeyRestartsAfterADeleteAndCyclesAtTheLimit() throws Exception {
        game.toMainMenu(false);
        game.press(Game.FIRE);
        game.waitForPage(20);
        tap("2222222");
        assertEquals("2", name());
        tap("23");
        assertEquals("AD", name());
        // Deleting ends the cycle, so the same key then adds a letter instead of changing one.
        game.call("keyPressed", new Object[] { new Integer(Game.LEFT) });
        game.call("keyReleased", new Object[] { new Integer(Game.LEFT) });
        Thread.sleep(200);
        tap("3");
        assertEquals("AD", name());
        tap("4567899");
        assertEquals("ADGJMPTX", name());
        tap("2");
        assertEquals("ADGJMPTX", name());
    }

    @Test
    public void textLookupStaysInItsBlockAndFillsTheNumberedArguments() throws Exception {
        char[][] menuTexts = (char[][]) game.call("getLangNames", new Object[0]);
        assertEquals("Level $0", text(90, menuTexts, 1));
        assertEquals("OK", text(26, (char[][]) game.call("getCommandLabels", new Object[0]), 0));
        assertEquals("!MTF!", text(17, menuTexts, 1));
        assertEquals("!MTF!", text(119, menuTexts, 1));
        assertLines(new String[] { "4 x 25" }, "$0 x $1", new String[] { "4", "25" }, 170);
        assertLines(new String[] { "Wanted", "1.0.0", "", "(c) Ixtatec", "All rights reserved." },
                "$0\n$1\n\n(c) $2\nAll rights reserved.", new String[] { "Wanted", "1.0.0", "Ixtatec" }, 170);
        assertLines(new String[] { "Level $1" }, "Level $1", new String[] { "3" }, 170);
        assertWrapped("Start a new game? Your saved progress will be lost.", 90);
        game.call("setLangIndex", new Object[] { new Integer(1) });
        assertEquals("Hauptmenü", text(39, (char[][]) game.call("loadText", new Object[] { new Integer(1) }), 1));
    }

    @Test
    public void recordStoresGiveBackWhatWasSaved() throws Exception {
        assertNull(game.call("readRecord", new Object[] { "a" }));
        game.call("setStage", new Object[] { new Integer(2) });
        game.call("setMaxStage", new Object[] { new Integer(3) });
        game.call("setValue", new Object[] { new Integer(1), new Integer(777) });
        game.call("setPlayerName", new Object[] { "ZOE".toCharArray() });
        game.call("insertEntry", new Object[] { "ZOE".toCharArray(), new Integer(999) });
        game.call("setEnabled", new Object[] { Boolean.TRUE });
        game.call("setLangIndex", new Object[] { new Integer(1) });
        assertEquals(Boolean.TRUE, game.call("saveSlotA", new Object[] { new Integer(-1) }));
        assertEquals(Boolean.TRUE, game.call("saveSlotB", new Object[] { new Integer(-1) }));

        game.call("setStage", new Object[] { new Integer(0) });
        game.call("setMaxStage", new Object[] { new Integer(0) });
        game.call("setValue", new Object[] { new Integer(1), new Integer(0) });
        game.call("setPlayerName", new Object[] { new char[0] });
        game.call("insertEntry", new Object[] { "MAX".toCharArray(), new Integer(5000) });
        game.call("setEnabled", new Object[] { Boolean.FALSE });
        game.call("setLangIndex", new Object[] { new Integer(0) });
        game.call("loadSlotA", new Object[0]);
        game.call("loadSlotB", new Object[0]);

        assertEquals(2, game.intCall("getStage"));
        assertEquals(3, game.intCall("getMaxStage"));
        assertEquals(new Integer(777), game.call("getValue", new Object[] { new Integer(1) }));
        assertEquals("ZOE", new String((char[]) game.call("getPlayerName", new Object[0])));
        assertEquals("ZOE", new String(((char[][]) game.call("getScoreNames", new Object[0]))[0]));
        assertEquals(999, ((int[]) game.call("getScores", new Object[0]))[0]);
        assertEquals(450, ((int[]) game.call("getScores", new Object[0]))[1]);
        assertEquals(Boolean.TRUE, game.call("isEnabled", new Object[0]));
        assertEquals(1, game.intCall("getLangIndex"));
    }

    @Test
    public void hashCodeMatchesOnlyAWholeCodeStartedByHash() throws Exception {
        game.type("0627");
        game.type("#0628");
        game.type("#06");
        game.press(Game.LEFT);
        game.type("27");
        assertEquals(Boolean.FALSE, game.call("isCheatEnabled", new Object[0]));
        game.type("#06#0627");
        assertEquals(Boolean.TRUE, game.call("isCheatEnabled", new Object[0]));
        game.type("#0627");
        assertEquals(Boolean.FALSE, game.call("isCheatEnabled", new Object[0]));
    }

    private String name() throws Exception {
        return game.pageText().substring("Enter your name: / ".length());
    }

    /** Presses and releases each key once, a little over one frame apart. */
    private void tap(String keys) throws Exception {
        for (int i = 0; i < keys.length(); i++) {
            game.call("keyPressed", new Object[] { new Integer(keys.charAt(i)) });
            game.call("keyReleased", new Object[] { new Integer(keys.charAt(i)) });
            Thread.sleep(200);
        }
    }

    private String text(int id, char[][] table, int block) throws Exception {
        return new String((char[]) game.call("selectString", new Object[] { new Integer(id), table, new Integer(block) }));
    }

    private char[][] wrap(String text, String[] args, int width) throws Exception {
        char[][] params = null;
        if (args != null) {
            params = new char[args.length][];
            for (int i = 0; i < args.length; i++) {
                params[i] = args[i].toCharArray();
            }
        }
        return (char[][]) game.call("wrapText",
                new Object[] { game.call("getFont", new Object[0]), text.toCharArray(), new Integer(width), params });
    }

    private void assertLines(String[] expected, String text, String[] args, int width) throws Exception {
        char[][] lines = wrap(text, args, width);
        String[] actual = new String[lines.length];
        for (int i = 0; i < lines.length; i++) {
            actual[i] = new String(lines[i]);
        }
        assertArrayEquals(expected, actual);
    }

    /** Wrapping breaks at spaces only, into several lines that each fit the width. */
    private void assertWrapped(String text, int width) throws Exception {
        char[][] lines = wrap(text, null, width);
        StringBuffer joined = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            Object font = game.call("getFont", new Object[0]);
            int measure = ((Integer) Game.callOn(font, "measure",
                    new Object[] { lines[i], new Integer(0), new Integer(lines[i].length) })).intValue();
            assertTrue(new String(lines[i]), measure <= width);
            joined.append(i == 0 ? "" : " ").append(lines[i]);
        }
        assertTrue(lines.length > 1);
        assertEquals(text, joined.toString());
    }
}
