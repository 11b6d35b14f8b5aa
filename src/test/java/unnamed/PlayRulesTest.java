/*
 * Every test works on one running game, started once before all tests and stopped after them, and
 * calls its members by name through the Game harness with boxed arguments, casting each result
 * back. State such as the loaded level, the score counters and the tick count carries from test to
 * test, so tests that need a level load it first and the scoring test resets before it records
 * hits. The private helpers wrap the harness calls: call boxes arguments, load feeds a level
 * resource to the loader, box and move drive collision, and ink counts drawn pixels.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules play rests on, called on the running game while it rests in the menus (so no play
 * tick interferes): scoring, the achievement count, tile collision, the level loader, the script
 * walk, the sprite-pack reader and the HUD's numbers.
 */
public class PlayRulesTest {
    /**
     * The length of one tile in the coordinate units that fillQuad and moveWithCollision take; the
     * positions and the anchor below are whole or half multiples of it.
     */
    private static final int TILE = 40960;

    /**
     * JUnit does not guarantee the order of tests, so no test should depend on another having run
     * first.
     */
    private static Game game;

    @BeforeClass
    public static void boot() throws Exception {
        Game.wipe();
        game = Game.start(null);
    }

    @AfterClass
    public static void stop() throws Exception {
        game.stop();
    }

    @Test
    public void hitsScoreOnlyWhileTheComboTimerRunsAndCountsAreWeighed() throws Exception {
        call("resetAll");
        call("setHitTimer", 0);
        call("setActive", Boolean.TRUE);
        call("recordHit", 0);
        assertEquals("the first hit only arms the timer", 10000, game.intCall("getHitTimer"));
        call("recordHit", 2);
        call("tickTimer", 4000);
        assertEquals(6000, game.intCall("getHitTimer"));
        call("recordHit", 3);
        // Running the full 10000 lets the window lapse before the next hit.
        call("tickTimer", 10000);
        // After the lapse this hit arms the timer again at 10000, which the inactive tick below
        // must leave unchanged.
        call("recordHit", 5);
        call("addBonusStep");
        call("setActive", Boolean.FALSE);
        call("tickTimer", 5000);
        assertEquals("an inactive timer stands", 10000, game.intCall("getHitTimer"));
        call("accumulate");
        // 25 + 30 inside the window, counts 1 x 25, 1 x 15, 1 x 20, bonus 10.
        assertEquals(55, game.intCall("getBaseScore"));
        // 125 is the base 55, plus the weighted counts 25 + 15 + 20 = 60, plus the bonus 10.
        assertEquals(125, game.intCall("computeScore"));
    }

    @Test
    public void theTenthBlastNearbyUnlocksAnAchievement() throws Exception {
        for (int i = 0; i < 9; i++) {
            // Nine ticks leave flag 8 clear and the tenth sets it, so this holds only if no
            // earlier test has ticked the game.
            call("tick");
        }
        assertFalse(((boolean[]) field("values2"))[8]);
        call("tick");
        assertTrue(((boolean[]) field("values2"))[8]);
    }

    @Test
    public void fallOnlyFloorsStopOnlyFalls() throws Exception {
        load(0);
        int[][] box = box(18 * TILE, TILE);
        // Falling 3 * TILE from y = TILE would pass row 4, so the box is stopped one unit short of
        // 4 * TILE.
        move(0, 3 * TILE, box);
        assertEquals("lands on the fall-only floor", 4 * TILE - 1, box[1][2]);
        box = box(18 * TILE, 4 * TILE + 100);
        move(0, -TILE, box);
        // The box moved up the full TILE from 4 * TILE + 100 to 3 * TILE + 100, so nothing stopped
        // it on the way up.
        assertEquals("rises through it", 3 * TILE + 100, box[1][0]);
    }

    @Test
    public void levelLoaderReadsRoomsTilesObjectsAndScript() throws Exception {
        load(1);
        assertEquals(2, game.intCall("getLevelCount"));
        assertEquals(1, ((Integer) game.call("getMainRow", new Object[] { new Integer(1) })).intValue());
        assertEquals(40, ((int[]) field("rowWidth"))[3]);
        assertEquals("a pit in the first room of stage 1", 0, tile(27, 8));
        assertEquals(0x8000, tile(26, 8));
        assertEquals(0x8000, tile(12, 7));
        // 24 * TILE + TILE / 2 is the middle of column 24.
        assertEquals(24 * TILE + TILE / 2, ((int[]) field("anchorX"))[0]);
        assertEquals(0x10, ((byte[]) game.call("getFlags", new Object[0]))[1]);
        // The starts array holds the first script byte of each room: room 0 begins at byte 0 and
        // room 1 at byte 13.
        assertArrayEquals(new int[] { 0, 13 }, (int[]) field("starts"));
        assertEquals(1, ((int[]) game.call("getSheetSlots", new Object[0]))[6]);
    }

    @Test
    public void scriptSearchesStepOverEntriesOfEveryLength() throws Exception {
        load(0);
        // Room 0: a sound switch (op 86, 11 bytes), a chase (op 90, 15 bytes), then a toggle (op 21).
        call("allocCode", 37);
        byte[] code = (byte[]) field("code");
        code[0] = 86;
        code[11] = 90;
        code[26] = 21;
        ((int[]) field("starts"))[1] = 37;
        assertEquals(26, ((Integer) game.call("findByOp", new Object[] { new Integer(0), new Integer(21) })).intValue());
    }

    @Test
    public void tileMapLoadsThePlayersPack() throws Exception {
        Method load = game.loadClass("unnamed.TileMap").getMethod("load", new Class[] { String.class, String.class, short[].class });
        Object pack = load.invoke(null, new Object[] { "/Wesley.uspac", "/Wesley.png", null });
        // A pack file that does not exist makes load return null.
        assertNull(load.invoke(null, new Object[] { "/none.uspac", "/Wesley.png", null }));
        assertNotNull(((Object[]) Game.callOn(pack, "getSprites", new Object[0]))[0]);
        assertNotNull("the parts' flags per image", Game.callOn(pack, "getElement", new Object[] { new Integer(1) }));
        Image image = Image.createImage(176, 208);
        Object drawn = Game.callOn(pack, "paintLayers", new Object[] { image.getGraphics(), new Integer(42), new Integer(-1), new Integer(88), new Integer(100) });
        // Only bit 0 of the returned int is checked here.
        assertEquals("frame 42 draws its parts", 1, ((Integer) drawn).intValue() & 1);
    }

    @Test
    public void hudValuesDrawEveryDigit() throws Exception {
        // Two eights have to leave more black pixels than a single eight, so the check fails if
        // the HUD draws only one digit.
        assertTrue(ink(88) > ink(8));
    }

    /** The black pixels of a value drawn by the HUD at the screen's centre. */
    private static int ink(int value) throws Exception {
        int[] rgb = game.paint("drawValue", new Object[] { new Integer(88), new Integer(100), new Integer(value), Boolean.FALSE });
        int count = 0;
        for (int i = 0; i < rgb.length; i++) {
            // The mask drops the alpha byte, so only the colour decides whether a pixel counts as
            // black.
            count += (rgb[i] & 0xFFFFFF) == 0 ? 1 : 0;
        }
        return count;
    }

    private static Object call(String method, Object arg) throws Exception {
        // Any other Number, such as a Long, is narrowed with intValue, so the game is always
        // handed an Integer or a Boolean.
        return game.call(method, new Object[] { arg instanceof Integer || arg instanceof Boolean ? arg : new Integer(((Number) arg).intValue()) });
    }

    private static Object call(String method) throws Exception {
        return game.call(method, new Object[0]);
    }

    /** Loads /level{stage}.dat through the game's own loader and resource reader. */
    private static void load(int stage) throws Exception {
        Object in = game.loadClass("unnamed.ResourceLoader").getMethod("openResource", new Class[] { String.class }).invoke(null, new Object[] { "/level" + stage + ".dat" });
        game.call("loadLevelData", new Object[] { in });
    }

    private static int tile(int col, int row) throws Exception {
        return ((Integer) game.call("lookupTile", new Object[] { new Integer(col), new Integer(row) })).intValue();
    }

    /** The player's box, 24576 by 45056 with its top left at (x, y), as fillQuad lays it out. */
    private static int[][] box(int x, int y) throws Exception {
        int[][] box = new int[2][6];
        // fillQuad fills both rows in place: box[0] gets the x values and box[1] the y values.
        game.call("fillQuad", new Object[] { box[0], box[1], new Integer(x), new Integer(y), new Integer(24576), new Integer(45056) });
        return box;
    }

    private static void move(int dx, int dy, int[][] box) throws Exception {
        game.call("moveWithCollision", new Object[] { new Integer(dx), new Integer(dy), box[0], box[1], Boolean.FALSE });
    }

    private static Object field(String name) throws Exception {
        return game.field(name);
    }
}
