/*
 * Starts a fresh game for each play job through Game's reflection helpers, moves the hero with
 * held and pressed keys, and checks getters such as getState, getScreenX and getPlayPhase, polling
 * until a wanted value comes. startPlaying opens stage 0. playStage leaves through the pause menu,
 * unlocks every level with #6736, and picks a stage in Level select and a room with #7547.
 * runAndPress holds right until a position is reached. frame and hud paint to pixel arrays and
 * count chosen colours to check what is drawn.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import org.junit.After;
import org.junit.Test;

/**
 * One test per play job, each a new game in the emulator driven by keys.
 * Stage 0 has two rooms: a wall two tiles high at column 12, an object (kind 2) at x 8.5 tiles, an
 * enemy further on and the exit at column 37; its second room has a pit at columns 27-28. The
 * player's moves have their own rooms: stage 2 a ladder at column 8 and a step at 22, then ledges
 * at columns 14 and 17 on either side of a pit; stage 3 a cliff with a line from its edge and a
 * shaft of ten tiles beside it.
 */
public class PlayJobsTest {
    /**
     * Positions are in the game's fixed-point units, TILE to a tile. START_X is 3.5 tiles (143360
     * / 40960), where each room puts the hero. FLOOR_Y is the screen y he has standing on row 8's
     * floor, whose bottom is 8 * TILE - 1, as the #0343 check compares.
     */
    private static final int TILE = 40960, START_X = 143360, FLOOR_Y = 8 * TILE - 1 - 22528;

    /**
     * Set by each test. It stays null if startup failed before the assignment, so stop checks it
     * first.
     */
    private Game game;

    @After
    public void stop() throws Exception {
        if (game != null) {
            game.stop();
        }
    }

    @Test
    public void playRunsJumpsCrouchesClimbsFightsAndFollowsTheStage() throws Exception {
        game = startPlaying();
        // Pixel counts before any damage: [0] the health fill, [1] the combo bar.
        int[] hud = hud(game);
        assertEquals("combo bar empty", 0, hud[1]);
        // Holding up for 150 ms starts a jump (state 3). The wait for state 0 then covers the
        // landing.
        game.hold(Game.UP, 150);
        assertEquals("up jumps", 3, game.intCall("getState"));
        waitForState(0);
        assertTrue("the jump carries him on", game.intCall("getScreenX") > START_X);
        // isGrounded reads false while crouched and true again once up stands him.
        game.press(Game.DOWN);
        assertEquals("down crouches", Boolean.FALSE, game.call("isGrounded", new Object[0]));
        game.press(Game.UP);
        assertEquals(Boolean.TRUE, game.call("isGrounded", new Object[0]));

        // Running past the object and attacking it: it reacts, its blast hurts, the hit counts.
        int offset = game.intCall("getOffsetX");
        // The object sits at 8.5 tiles, so the attack lands as he reaches 8 tiles. Right is still
        // held and is released on the next line.
        runAndPress(8 * TILE, Game.FIRE);
        game.call("keyReleased", new Object[] { new Integer(Game.RIGHT) });
        // Bit 0x10 of object 1's flags is cleared once the object has been attacked.
        assertEquals("the attacked object is no target any more", 0, flag(1) & 0x10);
        // 92 from the starting 100; the hash-code test shows 100 with invincibility on.
        assertEquals(92, game.intCall("getHealth"));
        assertTrue("the map scrolls with him", game.intCall("getOffsetX") > offset + 24);
        int[] hurt = hud(game);
        // The fill shrinks but keeps more than 80 % of its pixels.
        assertTrue("the health bar shrinks", hurt[0] < hud[0] && hurt[0] > hud[0] * 80 / 100);
        assertTrue("the combo bar runs", hurt[1] > 0 && game.intCall("getHitTimer") > 0);
        int[] frame = frame(game);
        assertTrue("the hero is drawn", frame[0] > 100);
        assertTrue("the floor is drawn", frame[1] > 176);
        // At least 93, one more than the 92 just checked, proves regeneration.
        waitFor("health to regenerate", "getHealth", 93, true);

        // The wall blocks him: he hangs on its top, and up climbs onto it.
        game.call("keyPressed", new Object[] { new Integer(Game.RIGHT) });
        waitForState(5);
        // Hanging on the wall at column 12, his x is 12288 units short of the column's left edge.
        assertEquals(12 * TILE - 1 - 12288, game.intCall("getScreenX"));
        game.press(Game.UP);
        // The top of the wall is two rows above the floor: FLOOR_Y's offset applied to 6 * TILE -
        // 1.
        waitFor("him on the wall", "getScreenY", 6 * TILE - 1 - 22528, false);
        assertTrue(game.intCall("getScreenX") > 12 * TILE);

        // Past the enemy, the exit script fades to the next room; the hop he starts against the
        // exit wall ends there, and he stands on the second room's start.
        waitFor("the second room", "getCurrentLayer", 1, false);
        game.call("keyReleased", new Object[] { new Integer(Game.RIGHT) });
        assertEquals(9, game.screen());
        // Gives the hop begun against the exit wall time to finish in the new room.
        Thread.sleep(1000);
        assertEquals("the second room is played", 1, game.intCall("getCurrentLayer"));
        assertEquals(0, game.intCall("getOutcome"));
        assertEquals(0, game.intCall("getState"));
        assertTrue(Math.abs(game.intCall("getScreenX") - START_X) < TILE);
    }

    @Test
    public void fallingOffTheMapShowsTheMessageAndReachingTheExitOpensTheResults() throws Exception {
        game = startPlaying();
        // #7547 moves straight to room 1, the room with the pit at columns 27-28.
        game.type("#7547");
        assertEquals(1, game.intCall("getCurrentLayer"));
        game.call("keyPressed", new Object[] { new Integer(Game.RIGHT) });
        // Phase 1 lasts while he plays. Pressing up whenever he hangs (state 5) keeps him moving
        // right until the fall changes the phase.
        while (game.intCall("getPlayPhase") == 1) {
            if (game.intCall("getState") == 5) {
                game.press(Game.UP);
            }
            Thread.sleep(20);
        }
        game.call("keyReleased", new Object[] { new Integer(Game.RIGHT) });
        // State 19, phase 4 (the message) and outcome 3 together mean a fall off the map.
        assertEquals("into the pit and off the map", 19, game.intCall("getState"));
        assertEquals(4, game.intCall("getPlayPhase"));
        assertEquals(3, game.intCall("getOutcome"));

        // Left soft on the message retries.
        game.press(Game.LEFT_SOFT);
        waitFor("the retry", "getPlayPhase", 1, false);
        assertEquals(9, game.screen());
        assertEquals("the retry starts in the room he fell in", 1, game.intCall("getCurrentLayer"));
        assertEquals(START_X, game.intCall("getScreenX"));

        // Running to x 1060000 and jumping ends the level. Screen 8 is the results, and outcome 1
        // marks a win.
        runAndPress(1060000, Game.UP);
        game.waitForScreen(8);
        game.call("keyReleased", new Object[] { new Integer(Game.RIGHT) });
        assertEquals(1, game.intCall("getOutcome"));
    }

    @Test
    public void resultsRevealTheScoreAndTheLastStageEndsInTheSavedHighScores() throws Exception {
        game = startPlaying();
        // One hit on the object before winning, which gives the 35 checked below.
        runAndPress(8 * TILE, Game.FIRE);
        game.call("keyReleased", new Object[] { new Integer(Game.RIGHT) });
        game.type("#9464");
        game.waitForScreen(8);
        // The reveal starts at step 0 and advances by itself.
        assertEquals(0, field("revealStage"));
        waitFor("the first step of the reveal", "revealStage", 1, false);
        game.press(Game.FIRE);
        int stage = field("revealStage");
        // Fire jumps to the end of whichever section is showing, so the stage is 3 or 6.
        assertTrue("fire skips to the end of a section", stage == 3 || stage == 6);
        game.press(Game.LEFT_SOFT);
        assertEquals("left soft shows all", 16, field("revealStage"));
        assertEquals("one hit x 25 and its bonus 10", 35, ((int[]) game.field("statValues"))[4]);
        assertEquals(35, value(0));
        // Stages 1 to 3: left soft leaves the results for the next stage, #9464 wins it, and left
        // soft shows the whole reveal. The final left soft after the last stage opens menu 11.
        for (int next = 1; next < 4; next++) {
            game.press(Game.LEFT_SOFT);
            game.waitForScreen(9);
            assertEquals(next, game.intCall("getStage"));
            game.type("#9464");
            game.waitForScreen(8);
            game.press(Game.LEFT_SOFT);
        }
        game.press(Game.LEFT_SOFT);
        waitFor("the high-score table", "getMenuId", 11, false);
        // startPlaying named the player "A", and 35 is the only score.
        assertTrue(game.pageText(), game.pageText().indexOf("A - 35") != -1);

        game.stop();
        // Restarted without wipe, so what was saved survives.
        game = Game.start(null);
        assertEquals("best score of stage 0", 35, value(0));
        // The saved score list holds 35 at index 9.
        assertEquals(35, ((int[]) game.call("getScores", new Object[0]))[9]);
    }

    @Test
    public void pauseMenuResumesRestartsTogglesSoundHelpsAndQuits() throws Exception {
        game = startPlaying();
        // Runs 600 ms, then waits 800 ms so he stands still before x is read.
        game.hold(Game.RIGHT, 600);
        Thread.sleep(800);
        int x = game.intCall("getScreenX");
        game.press(Game.RIGHT_SOFT);
        waitForMenu(40);
        assertEquals(7, game.screen());
        assertEquals("Resume / Restart level / Sound: on / Instructions / Quit to menu", game.pageText());
        game.press(Game.FIRE);
        game.waitForScreen(9);
        // Resume returns him where the pause found him.
        assertEquals(x, game.intCall("getScreenX"));

        // Restart level asks on page 2, and left soft confirms.
        pauseAndPick(1);
        waitForMenu(2);
        game.press(Game.LEFT_SOFT);
        game.waitForScreen(9);
        assertEquals("restarted", START_X, game.intCall("getScreenX"));

        // Sound toggles off in place; the pause menu stays with its label changed.
        pauseAndPick(2);
        assertEquals(Boolean.FALSE, game.call("isEnabled", new Object[0]));
        assertTrue(game.pageText().indexOf("Sound: off") != -1);
        // Down from Sound reaches Instructions (page 14), and right soft comes back to page 40.
        game.press(Game.DOWN);
        game.press(Game.FIRE);
        waitForMenu(14);
        game.press(Game.RIGHT_SOFT);
        waitForMenu(40);
        // Quit asks on page 41, and left soft confirms it, returning to the main menu (page 5).
        pick(4);
        waitForMenu(41);
        game.press(Game.LEFT_SOFT);
        game.waitForPage(5);
    }

    @Test
    public void hashCodesToggleInvincibilitySkipRoomsWinAndFail() throws Exception {
        game = startPlaying();
        // #0463 switches invincibility on. Its second use switches it off, and the hero then runs
        // on to hang on the wall.
        game.type("#0463");
        runAndPress(8 * TILE, Game.FIRE);
        assertEquals(0, flag(1) & 0x10);
        assertEquals("the object's blast leaves him whole", 100, game.intCall("getHealth"));
        game.type("#0463");
        waitForState(5);
        game.call("keyReleased", new Object[] { new Integer(Game.RIGHT) });
        game.type("#0343");
        waitForState(0);
        assertEquals("#0343 lets go of the ledge", FLOOR_Y, game.intCall("getScreenY"));

        // In room 0, #7547 moves to room 1 at START_X. In the last room it wins.
        game.type("#7547");
        assertEquals(1, game.intCall("getCurrentLayer"));
        assertEquals(START_X, game.intCall("getScreenX"));
        game.type("#7547");
        game.waitForScreen(8);
        assertEquals("#7547 in the last room wins", 1, game.intCall("getOutcome"));

        // The first left soft shows the whole reveal, and the second starts the next stage.
        game.press(Game.LEFT_SOFT);
        game.press(Game.LEFT_SOFT);
        game.waitForScreen(9);
        game.type("#3245");
        assertEquals(2, game.intCall("getOutcome"));
        assertEquals(4, game.intCall("getPlayPhase"));
        // frame[0] counts hero-coloured pixels, and none are painted over the message.
        assertEquals("the hero is not drawn over the message", 0, frame(game)[0]);
        game.press(Game.RIGHT_SOFT);
        game.waitForPage(5);
    }

    @Test
    public void climbsALadderUpAndDown() throws Exception {
        playStage(2, 0);
        game.call("keyPressed", new Object[] { new Integer(Game.RIGHT) });
        // Right is released once his centre passes 7.5 tiles, in front of the ladder at column 8.
        waitFor("him at the ladder", "getScreenX", 7 * TILE + TILE / 2, true);
        game.call("keyReleased", new Object[] { new Integer(Game.RIGHT) });
        game.call("keyPressed", new Object[] { new Integer(Game.UP) });
        // State 1 is climbing, and he passes through state 8 on reaching the top.
        waitForState(1);
        waitForState(8);
        game.call("keyReleased", new Object[] { new Integer(Game.UP) });
        waitForState(0);
        assertEquals("on the ladder's top", 4 * TILE - 1, bottom());
        game.call("keyPressed", new Object[] { new Integer(Game.DOWN) });
        waitForState(1);
        waitFor("its foot", "bottom", 8 * TILE - 1, false);
        game.call("keyReleased", new Object[] { new Integer(Game.DOWN) });
        // Back at the foot, the first x position lies 8192 units into column 8.
        assertEquals(8 * TILE + 8192, ((int[]) game.call("getXPositions", new Object[0]))[0]);
    }

    @Test
    public void runningIntoAStepHopsHimBackATile() throws Exception {
        playStage(2, 0);
        game.call("keyPressed", new Object[] { new Integer(Game.RIGHT) });
        // State 13 is the hop from running into the step at column 22.
        waitForState(13);
        game.call("keyReleased", new Object[] { new Integer(Game.RIGHT) });
        waitForState(0);
        // One tile behind the contact x, which is 12288 units short of the step's column, as with
        // the wall.
        assertEquals(22 * TILE - 1 - 12288 - TILE, game.intCall("getScreenX"));
        assertEquals(8 * TILE - 1, bottom());
    }

    @Test
    public void grabsALedgeFromAJumpAndPullsUp() throws Exception {
        playStage(2, 1);
        // The jump starts at 13.5 tiles, before the ledge at 14, and carries him across the pit to
        // the ledge at 17.
        runAndPress(13 * TILE + TILE / 2, Game.UP);
        game.call("keyReleased", new Object[] { new Integer(Game.RIGHT) });
        waitForState(5);
        assertEquals(17 * TILE - 1 - 12288, game.intCall("getScreenX"));
        // The first y position, the hands, rests on the ledge's top row bottom.
        assertEquals("the hands at the ledge's top", 7 * TILE - 1, ((int[]) game.call("getYPositions", new Object[0]))[0]);
        game.press(Game.UP);
        waitFor("him on the ledge", "bottom", 7 * TILE - 1, false);
    }

    @Test
    public void walkingOffALedgeHangsFromIt() throws Exception {
        playStage(2, 1);
        game.call("keyPressed", new Object[] { new Integer(Game.RIGHT) });
        waitForState(5);
        game.call("keyReleased", new Object[] { new Integer(Game.RIGHT) });
        // He hangs from column 14's ledge after walking off its right edge. His x is 12288 units
        // past the start of column 15, the mirror of the grab's offset.
        assertEquals(15 * TILE + 1 + 12288, game.intCall("getScreenX"));
        assertEquals(8 * TILE - 1, ((int[]) game.call("getYPositions", new Object[0]))[0]);
    }

    @Test
    public void walkingOffOntoALineSlidesDownIt() throws Exception {
        playStage(3, 0);
        game.call("keyPressed", new Object[] { new Integer(Game.RIGHT) });
        // State 16 is the slide down the line from the cliff's edge.
        waitForState(16);
        game.call("keyReleased", new Object[] { new Integer(Game.RIGHT) });
        waitFor("him on the ground", "bottom", 13 * TILE - 1, false);
        assertTrue("carried to the line's end", game.intCall("getScreenX") > 15 * TILE);
    }

    @Test
    public void aStagePickedInLevelSelectStartsInItsOwnRooms() throws Exception {
        playStage(3, 0);
        // A stage started from Level select has one level of its own. rowHeight[1] is 16 there.
        assertEquals(1, game.intCall("getLevelCount"));
        assertEquals(16, ((int[]) game.field("rowHeight"))[1]);
        assertEquals("on the cliff it starts on", 5 * TILE - 1, bottom());
    }

    @Test
    public void aFallOfMoreThanEightTilesKills() throws Exception {
        playStage(3, 0);
        // Walking left drops him down the ten-tile shaft, from row 5's floor to row 15's, more
        // than the eight tiles he survives.
        game.call("keyPressed", new Object[] { new Integer(Game.LEFT) });
        waitFor("the message", "getPlayPhase", 4, false);
        game.call("keyReleased", new Object[] { new Integer(Game.LEFT) });
        assertEquals(0, game.intCall("getHealth"));
        assertEquals(3, game.intCall("getOutcome"));
        assertEquals("at the shaft's floor", 15 * TILE - 1, bottom());
    }

    /** A new game on stage 0, English, sound on, named "A". */
    static Game startPlaying() throws Exception {
        Game.wipe();
        Game game = Game.start(null);
        game.toMainMenu(true);
        // "2" is the multi-tap key typed for the name, which gives the "A" that the high-score
        // table shows.
        game.newGame("2");
        return game;
    }

    /**
     * Holds right (climbing where he hangs on a ledge) until the hero's centre reaches x, then
     * presses the key; right stays held.
     */
    private void runAndPress(int x, int key) throws Exception {
        game.call("keyPressed", new Object[] { new Integer(Game.RIGHT) });
        // Polled every 10 ms. In state 5 he hangs, and up climbs so the run goes on.
        while (game.intCall("getScreenX") < x) {
            if (game.intCall("getState") == 5) {
                game.press(Game.UP);
            }
            Thread.sleep(10);
        }
        // Right stays pressed; each caller releases it.
        game.hold(key, 150);
    }

    /**
     * A new game, then back to the main menu, every level unlocked (#6736), the stage picked in
     * Level select and, with #7547, the room.
     */
    private void playStage(int stage, int room) throws Exception {
        game = startPlaying();
        // Level select is reached from the main menu, so the test quits there first through the
        // pause menu's item 4 and its confirmation.
        pauseAndPick(4);
        waitForMenu(41);
        game.press(Game.LEFT_SOFT);
        game.waitForPage(5);
        game.type("#6736");
        pick(2);
        game.waitForPage(6);
        // The cursor starts on the last unlocked level, level 4.
        for (int i = stage; i < 3; i++) {
            game.press(Game.UP);
        }
        game.press(Game.FIRE);
        // Page 19 comes before play; left soft starts it.
        game.waitForPage(19);
        game.press(Game.LEFT_SOFT);
        game.waitForScreen(9);
        assertEquals(stage, game.intCall("getStage"));
        for (int i = 0; i < room; i++) {
            game.type("#7547");
        }
        assertEquals(room, game.intCall("getCurrentLayer"));
    }

    private int bottom() throws Exception {
        // The third y position is his feet, compared with row bottoms such as 8 * TILE - 1.
        return ((int[]) game.call("getYPositions", new Object[0]))[2];
    }

    private void pauseAndPick(int item) throws Exception {
        game.press(Game.RIGHT_SOFT);
        waitForMenu(40);
        pick(item);
    }

    private void pick(int item) throws Exception {
        for (int i = 0; i < item; i++) {
            game.press(Game.DOWN);
        }
        game.press(Game.FIRE);
    }

    /** A page of the pause menus (top state 7) at rest. */
    private void waitForMenu(final int page) throws Exception {
        game.waitFor("menu " + page, new Game.Condition() {
            public boolean holds(Game g) throws Exception {
                // Transition state 6 means the page is at rest and takes keys.
                return g.screen() == 7 && g.page() == page && g.intCall("getTransitionState") == 6;
            }
        });
    }

    private void waitForState(int state) throws Exception {
        waitFor("player state " + state, "getState", state, false);
    }

    /** Waits until the int method (or, failing that, field) equals value, or reaches it. */
    private void waitFor(String what, final String name, final int value, final boolean atLeast) throws Exception {
        game.waitFor(what, new Game.Condition() {
            public boolean holds(Game g) throws Exception {
                // The branch is picked from the name's form, not from a failed lookup: "get…"
                // calls a method, "bottom" reads the feet, and anything else reads a field.
                int now = name.startsWith("get") ? g.intCall(name) : name.equals("bottom") ? bottom() : field(name);
                // atLeast suits values that grow past a mark, such as positions and regenerating
                // health.
                return atLeast ? now >= value : now == value;
            }
        });
    }

    private int flag(int object) throws Exception {
        return ((byte[]) game.call("getFlags", new Object[0]))[object];
    }

    private int value(int stage) throws Exception {
        return ((Integer) game.call("getValue", new Object[] { new Integer(stage) })).intValue();
    }

    private int field(String name) throws Exception {
        return ((Integer) game.field(name)).intValue();
    }

    /** Paints a frame; counts the pixels in the hero's colours and in the floor's. */
    private static int[] frame(Game game) throws Exception {
        int[] rgb = game.paint("paint");
        String hero = " 148C64 3C3CB4 0A5A8C 5078A0 1E50C8 2878E6 6464DC 28B482 1E8CA0 28B4C8 46AADC 78A0C8 ";
        int[] counts = new int[2];
        for (int i = 0; i < rgb.length; i++) {
            // Setting bit 24 pads to six hex digits before substring drops it. 0x0A5A8C becomes
            // "10a5a8c", then "0A5A8C".
            String colour = Integer.toHexString(0x1000000 | rgb[i] & 0xFFFFFF).substring(1).toUpperCase();
            // Each code in the list has a space on both sides, so only whole codes match.
            counts[0] += hero.indexOf(" " + colour + " ") != -1 ? 1 : 0;
            counts[1] += colour.equals("7A5230") ? 1 : 0;
        }
        return counts;
    }

    /** Paints the whole HUD; counts the pixels of the health fill and of the combo bar. */
    private static int[] hud(Game game) throws Exception {
        // Marked dirty first so paintHud draws all of the HUD, as the counts need.
        game.call("markDirty", new Object[0]);
        int[] rgb = game.paint("paintHud");
        int[] counts = new int[2];
        for (int i = 0; i < rgb.length; i++) {
            // The mask drops the alpha byte, so only the colour is compared.
            counts[0] += (rgb[i] & 0xFFFFFF) == 0x05D71E ? 1 : 0;
            counts[1] += (rgb[i] & 0xFFFFFF) == 0xFFA000 ? 1 : 0;
        }
        return counts;
    }
}
