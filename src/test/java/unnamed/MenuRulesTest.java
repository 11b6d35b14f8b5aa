/*
 * Drives a freshly wiped game through Game's reflection helpers and checks three rules: multi-tap
 * name entry on page 20, the game's wrapText filling $n arguments and breaking lines against its
 * font, and line scrolling on a PagedCollection text page. boot and stop give each test its own
 * game. tap and wrap turn plain strings into the key events and char arrays that the game's
 * methods take.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The rules the menu jobs rest on, checked on the running game: multi-tap entry, $n filling and
 * wrapping of text, and scrolling through the lines of a text page.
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
    public void multiTapWrapsCommitsOnAnotherKeyAndRestartsAfterADelete() throws Exception {
        // Fire on the main menu's first item leads to page 20, the name entry that name() reads.
        game.toMainMenu(false);
        game.press(Game.FIRE);
        game.waitForPage(20);
        // Seven taps of one key keep changing a single character, and the assert expects that
        // character to end on the digit itself.
        tap("2222222");
        assertEquals("2", name());
        // The next 2 carries the same cycle on to A. Then 3, a different key, commits A and starts
        // a new character D.
        tap("23");
        assertEquals("AD", name());
        // Deleting ends the cycle, so the same key then adds a letter instead of changing one.
        game.call("keyPressed", new Object[] { new Integer(Game.LEFT) });
        game.call("keyReleased", new Object[] { new Integer(Game.LEFT) });
        // The same wait as tap uses, so the release is handled before the next key.
        Thread.sleep(200);
        tap("3");
        // "AD" again shows that the delete removed D and the 3 then appended a fresh D.
        assertEquals("AD", name());
    }

    @Test
    public void textFillsTheNumberedArgumentsAndWrapsAtSpaces() throws Exception {
        // Each $n is replaced by args[n], so "4" and "25" land in place on one line that fits 170.
        assertLines(new String[] { "4 x 25" }, "$0 x $1", new String[] { "4", "25" }, 170);
        // Each newline starts a line, and "\n\n" keeps an empty line between the two blocks.
        assertLines(new String[] { "Action Game", "1.0.0", "", "(c) Example Vendor", "All rights reserved." },
                "$0\n$1\n\n(c) $2\nAll rights reserved.", new String[] { "Action Game", "1.0.0", "Example Vendor" }, 170);
        // $1 has no second argument to fill it, so it stays as written.
        assertLines(new String[] { "Level $1" }, "Level $1", new String[] { "3" }, 170);
        // A lone "$" and a bare "0" are left as they are; only "$0" is filled.
        assertLines(new String[] { "$ or 0 coins: 4" }, "$ or 0 coins: $0", new String[] { "4" }, 170);
        assertWrapped("Start a new game? Your saved progress will be lost.", 90);
    }

    @Test
    public void downAndUpScrollATextPageLineByLine() throws Exception {
        // A text page (id -3) holds one item; down and up move the line shown at the top.
        Object page = game.loadClass("unnamed.PagedCollection").newInstance();
        Game.callOn(page, "setId", new Object[] { new Integer(-3) });
        Game.callOn(page, "setItemCount", new Object[] { new Integer(1) });
        Game.callOn(page, "setItem", new Object[] { new Integer(0), new char[5][], new Integer(0) });
        // Three downs reach offset 3 on a page with one item, so the offset counts lines, not
        // items.
        for (int i = 0; i < 3; i++) {
            Game.callOn(page, "selectNext", new Object[0]);
        }
        assertEquals(3, Game.callOn(page, "getSelectedOffset", new Object[0]));
        Game.callOn(page, "selectPrevious", new Object[0]);
        assertEquals(2, Game.callOn(page, "getSelectedOffset", new Object[0]));
    }

    private String name() throws Exception {
        // Drops the fixed prompt and its separator, leaving only the typed name.
        return game.pageText().substring("Enter your name: / ".length());
    }

    /** Presses and releases each key once, a little over one frame apart. */
    private void tap(String keys) throws Exception {
        for (int i = 0; i < keys.length(); i++) {
            // The key code is the character's own value, so '2' arrives as 50.
            game.call("keyPressed", new Object[] { new Integer(keys.charAt(i)) });
            game.call("keyReleased", new Object[] { new Integer(keys.charAt(i)) });
            Thread.sleep(200);
        }
    }

    private char[][] wrap(String text, String[] args, int width) throws Exception {
        // params stays null when there are no arguments, as for assertWrapped.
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
        // The arrays are compared whole, so an extra or a missing line fails too.
        assertArrayEquals(expected, actual);
    }

    /** Wrapping breaks at spaces only, into several lines that each fit the width. */
    private void assertWrapped(String text, int width) throws Exception {
        char[][] lines = wrap(text, null, width);
        StringBuffer joined = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            Object font = game.call("getFont", new Object[0]);
            // Each line is measured from 0 to its full length with the same font that wrapText
            // used.
            int measure = ((Integer) Game.callOn(font, "measure",
                    new Object[] { lines[i], new Integer(0), new Integer(lines[i].length) })).intValue();
            assertTrue(new String(lines[i]), measure <= width);
            // Rejoining with one space per break must give back the input exactly, so every break
            // replaced a single space and no character was lost.
            joined.append(i == 0 ? "" : " ").append(lines[i]);
        }
        // At least two lines, so the width really forced a break.
        assertTrue(lines.length > 1);
        assertEquals(text, joined.toString());
    }
}
