/*
 * Drives each menu job through Game: a test starts the MIDlet in the emulator, most often after
 * wiping the record-store folder, then presses keys, waits for page or screen ids and asserts the
 * joined page text or values read from the running screen. Several tests stop and restart, because
 * stop runs destroyApp, which saves; the second run proves what the stores kept. The game field
 * always holds the latest run, so a test that restarts must reassign it for the After method to
 * stop the right one. Private helpers build a saved game, type codes, wait for text and sample
 * painted pixels.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;
import org.microemu.device.DeviceFactory;

/**
 * One test per menu job (everything outside play), each driven by the keys a user presses in the
 * emulator. The boot job is BootTest's.
 */
public class MenuJobsTest {
    /**
     * Stays null if Game.start throws, so the After method then has nothing to stop.
     */
    private Game game;

    /**
     * Ends whatever run the test left, so a later test never finds this MIDlet still in the
     * emulator.
     */
    @After
    public void stop() throws Exception {
        if (game != null) {
            game.stop();
        }
    }

    /**
     * DOWN moves the cursor from English to Deutsch, so the sound prompt after it must be German,
     * both its text and its second soft-key label.
     */
    @Test
    public void firstLanguageChoiceShowsTheTextsInThatLanguage() throws Exception {
        Game.wipe();
        game = Game.start(null);
        game.press(Game.DOWN);
        game.press(Game.FIRE);
        game.waitForPage(1);
        // The trailing number is the prompt's countdown, still at 10 right after the page opens.
        assertEquals("Der Ton ist aus. Ton einschalten?  10", game.pageText());
        assertEquals("Zur.", label("getSecond"));
    }

    /**
     * Sound has to stay off when the countdown answers by itself; after the restart, Yes must turn
     * it on.
     */
    @Test
    public void soundPromptAnswersItselfAfterTheCountdownAndYesTurnsSoundOn() throws Exception {
        Game.wipe();
        game = Game.start(null);
        game.press(Game.FIRE);
        game.waitForPage(1);
        // Waits for the countdown to reach 9, then lets it run out, so no key answers the prompt.
        waitForText("Sound is off. Turn sound on?  9");
        game.waitForPage(4);
        assertEquals(Boolean.FALSE, game.call("isEnabled", new Object[0]));
        game.stop();
        // The language is kept, so this start skips page 0 and settles on the sound prompt, page
        // 1.
        game = Game.start(null);
        assertEquals(1, game.page());
        game.press(Game.LEFT_SOFT);
        game.waitForPage(4);
        assertEquals(Boolean.TRUE, game.call("isEnabled", new Object[0]));
    }

    /**
     * A host pause on the sound prompt must show the paused screen, and a key must return to the
     * prompt.
     */
    @Test
    public void platformPauseOnTheSoundPromptShowsPausedAndAKeyReturnsToIt() throws Exception {
        Game.wipe();
        game = Game.start(null);
        game.press(Game.FIRE);
        game.waitForPage(1);
        // What the host does when the phone takes the screen away and gives it back.
        game.call("hideNotify", new Object[0]);
        Thread.sleep(300);
        game.call("showNotify", new Object[0]);
        // Screen 13 is the paused screen, which waits for a key instead of resuming by itself.
        game.waitForScreen(13);
        assertEquals("Press fire or 5", game.pageText());
        game.press(Game.FIRE);
        // Fire brings back the same prompt, page 1, and it still takes its answer and moves on to
        // page 4.
        game.waitForPage(1);
        game.press(Game.LEFT_SOFT);
        game.waitForPage(4);
    }

    /**
     * After No on the sound prompt, page 4 gives way to page 3 with no key pressed; fire on page 3
     * opens the main menu, page 5.
     */
    @Test
    public void attractScreensGoFromLicensorToTitleAndAKeyOpensTheMainMenu() throws Exception {
        Game.wipe();
        game = Game.start(null);
        game.press(Game.FIRE);
        game.waitForPage(1);
        game.press(Game.RIGHT_SOFT);
        game.waitForPage(4);
        assertEquals("Press fire or 5", game.pageText());
        game.waitForPage(3);
        game.press(Game.FIRE);
        game.waitForPage(5);
    }

    /**
     * Each main-menu item must open its page, and Back must return to the menu.
     */
    @Test
    public void mainMenuItemsOpenWhatTheyName() throws Exception {
        Game.wipe();
        game = Game.start(null);
        game.toMainMenu(false);
        assertEquals("New game / Options / High scores / Help / Exit", game.pageText());
        // Page ids in menu order; with no save, New game goes straight to name entry (20).
        int[] pages = { 20, 7, 10, 12, 16 };
        for (int item = 0; item < pages.length; item++) {
            // The loop counts from the top each round, so it relies on the cursor being back on
            // the first item after each Back; for example, item 3 takes three DOWNs and must open
            // page 12.
            for (int i = 0; i < item; i++) {
                game.press(Game.DOWN);
            }
            game.press(Game.FIRE);
            game.waitForPage(pages[item]);
            game.press(Game.RIGHT_SOFT);
            game.waitForPage(5);
        }
    }

    /**
     * With a save present, Continue comes first, so one DOWN reaches New game, and the overwrite
     * question (page 18) appears before name entry.
     */
    @Test
    public void newGameAsksBeforeOverwritingThenTakesAMultiTapName() throws Exception {
        savedGame();
        game.press(Game.DOWN);
        game.press(Game.FIRE);
        game.waitForPage(18);
        assertEquals("Start a new game? Your saved progress will be lost.", game.pageText());
        game.press(Game.LEFT_SOFT);
        game.waitForPage(20);
        assertEquals("Enter your name: / _", game.pageText());
        // Continue is not offered while the name is empty; Back returns to the menu.
        game.press(Game.LEFT_SOFT);
        // The page does not change, so only the screen id can show the press did nothing.
        assertEquals(5, game.screen());
        game.press(Game.RIGHT_SOFT);
        game.waitForPage(5);
        game.press(Game.DOWN);
        game.press(Game.FIRE);
        game.waitForPage(18);
        game.press(Game.LEFT_SOFT);
        game.waitForPage(20);
        // Two presses of 2 step A to B; then 3 commits B and starts D, so the text reads BD with
        // no cursor until the pending letter times out and the cursor appears.
        game.type("2");
        game.type("2");
        game.type("3");
        assertEquals("Enter your name: / BD", game.pageText());
        waitForText("Enter your name: / BD_");
        // Separate calls put a 400 ms pause after each key; the expected text holds only eight
        // letters, so the letter for 8 is not added.
        typeEach("2345678");
        waitForText("Enter your name: / BDADGJMP");
        // RIGHT_SOFT deletes the last letter here, leaving BDADGJM and the cursor.
        game.press(Game.RIGHT_SOFT);
        waitForText("Enter your name: / BDADGJM_");
        game.press(Game.LEFT_SOFT);
        game.waitForScreen(9);
        assertEquals("BDADGJM", new String((char[]) game.call("getPlayerName", new Object[0])));
    }

    /**
     * A game saved after the given codes must come back under its name and on layer 1.
     */
    @Test
    public void continueResumesTheSavedGame() throws Exception {
        savedGame("#7547");
        assertTrue(game.pageText().startsWith("Continue / New game / Select level / "));
        game.press(Game.FIRE);
        game.waitForScreen(9);
        // The name is "A" because newGame types a single press of 2.
        assertEquals("A", new String((char[]) game.call("getPlayerName", new Object[0])));
        assertEquals("the room it was saved in", 1, game.intCall("getCurrentLayer"));
    }

    /**
     * Locked levels show as Locked and ignore fire; once unlocked, a level starts after its
     * confirm page.
     */
    @Test
    public void levelSelectShowsLockedLevelsAndStartsAnUnlockedOneAfterTheConfirm() throws Exception {
        savedGame();
        game.press(Game.DOWN);
        game.press(Game.DOWN);
        game.press(Game.FIRE);
        // With a save, two DOWNs pass Continue and New game to reach Select level, page 6.
        game.waitForPage(6);
        assertEquals("Level 1 / Locked / Locked / Locked", game.pageText());
        game.press(Game.DOWN);
        game.press(Game.FIRE);
        // Fire on a locked level changes nothing, so the page is checked at once rather than
        // waited for.
        assertEquals(6, game.page());
        game.press(Game.RIGHT_SOFT);
        game.waitForPage(5);
        // The code is typed on the main menu, before the level page is reopened.
        game.type("#6736");
        game.press(Game.DOWN);
        game.press(Game.DOWN);
        game.press(Game.FIRE);
        game.waitForPage(6);
        game.press(Game.UP);
        game.press(Game.FIRE);
        game.waitForPage(19);
        assertEquals("Start level 3?", game.pageText());
        game.press(Game.LEFT_SOFT);
        game.waitForScreen(9);
        // getStage counts from zero: level 3 gives 2.
        assertEquals(2, game.intCall("getStage"));
    }

    /**
     * Sound and language set in Options must still hold after a restart.
     */
    @Test
    public void optionsSwitchSoundAndLanguageAndKeepThemAfterARestart() throws Exception {
        Game.wipe();
        game = Game.start(null);
        game.toMainMenu(false);
        game.press(Game.DOWN);
        game.press(Game.FIRE);
        game.waitForPage(7);
        assertEquals("Language / Sound: off", game.pageText());
        game.press(Game.DOWN);
        game.press(Game.FIRE);
        // Sound toggles on the same page, so only the text change can be waited for.
        waitForText("Language / Sound: on");
        game.press(Game.UP);
        game.press(Game.FIRE);
        // UP goes back to Language, which opens the language list, page 17.
        game.waitForPage(17);
        assertEquals("English / Deutsch / Back", game.pageText());
        game.press(Game.DOWN);
        game.press(Game.FIRE);
        game.waitForPage(7);
        // Choosing Deutsch returns to Options with the labels already in German.
        assertEquals("Sprache / Ton: an", game.pageText());
        assertEquals("Zur.", label("getSecond"));
        game.stop();
        game = Game.start(null);
        // After the restart the sound prompt is German and states that sound is on, so both
        // settings were kept.
        assertEquals("Der Ton ist an. Ton anlassen?  10", game.pageText());
    }

    /**
     * High scores show the full table; fire first scrolls it, then leaves it.
     */
    @Test
    public void highScoresShowTheTableAPageAtATime() throws Exception {
        Game.wipe();
        game = Game.start(null);
        game.toMainMenu(false);
        game.press(Game.DOWN);
        game.press(Game.DOWN);
        game.press(Game.FIRE);
        game.waitForPage(10);
        // After a wipe the table holds these ten entries, all of them in the text of one page.
        assertEquals("1. ZED - 450 / 2. KIT - 400 / 3. REX - 350 / 4. NOV. - 300 / 5. ACE - 250 / 6. DUK. - 200 / "
                + "7. REX - 150 / 8. ECH. - 100 / 9. BLA. - 50 / 10. PHO. - 25", game.pageText());
        assertEquals(0, game.intCall("getPosition"));
        game.press(Game.FIRE);
        assertEquals(10, game.page());
        // The first fire moves the position forward and stays on page 10; the second one leaves to
        // the menu.
        assertTrue(game.intCall("getPosition") > 0);
        game.press(Game.FIRE);
        game.waitForPage(5);
    }

    /**
     * Going from play to the in-play menu and back must repaint the whole HUD, health bar
     * included.
     */
    @Test
    public void playEnteredAgainDrawsTheWholeHud() throws Exception {
        Game.wipe();
        game = Game.start(null);
        game.toMainMenu(false);
        game.newGame("2");
        game.press(Game.RIGHT_SOFT);
        // RIGHT_SOFT in play opens screen 7, where DOWN picks the second item.
        game.waitForScreen(7);
        game.press(Game.DOWN);
        game.press(Game.FIRE); // Restart level
        game.press(Game.LEFT_SOFT);
        game.waitForScreen(9);
        // Reads the emulator's display rather than an off-screen paint, so only what the phone
        // really shows counts.
        game.waitFor("the health bar on the phone's screen", new Game.Condition() {
            public boolean holds(Game g) {
                int[] shown = DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage().getData();
                for (int i = 0; i < shown.length; i++) {
                    // The mask drops the alpha byte, so only the RGB value has to match.
                    if ((shown[i] & 0xFFFFFF) == 0x05D71E) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    /**
     * Help offers Instructions and About, and About shows the manifest.
     */
    @Test
    public void helpOpensTheInstructionsAndAboutShowsTheManifest() throws Exception {
        Game.wipe();
        game = Game.start(null);
        game.toMainMenu(false);
        // From New game, the first UP wraps to Exit and the second reaches Help.
        game.press(Game.UP);
        game.press(Game.UP);
        game.press(Game.FIRE);
        game.waitForPage(12);
        assertEquals("Instructions / About", game.pageText());
        game.press(Game.FIRE);
        game.waitForPage(14);
        assertTrue(game.pageText().startsWith("Action Game  Hunt down the villains"));
        game.press(Game.RIGHT_SOFT);
        game.waitForPage(12);
        game.press(Game.DOWN);
        game.press(Game.FIRE);
        game.waitForPage(15);
        // The About text comes from the manifest's name, version and vendor.
        assertEquals("Action Game 1.0.0  (c) Example Vendor All rights reserved.", game.pageText());
    }

    /**
     * A catalogue URL in the jad adds More games to the menu; accepting it closes the game and
     * makes the platform request.
     */
    @Test
    public void moreGamesHandsTheCatalogueUrlToThePlatformAndExits() throws Exception {
        // The jad is written beside the jar, and its MIDlet-Jar-URL points at the built jar so the
        // emulator loads that jar.
        File jad = new File(Game.JAR.getParentFile(), "menu-more-games.jad");
        FileWriter out = new FileWriter(jad);
        out.write("MIDlet-1: Action Game,,com.ixtatec.wanted.Wanted\nMIDlet-Name: Action Game\nMIDlet-Vendor: Example Vendor\n"
                + "MIDlet-Version: 1.0.0\nMicroEdition-Configuration: CLDC-1.1\nMicroEdition-Profile: MIDP-2.0\n"
                + "MIDlet-Jar-URL: " + Game.JAR.toURI() + "\nUNITYGAMECATALOGURL: http://catalogue.example/action-game\n");
        out.close();
        final StringBuffer requests = new StringBuffer();
        // Collects the text of each emulator message, which is where the platform request shows
        // up.
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable throwable) {
                requests.append(text);
            }
        });
        Game.wipe();
        game = Game.start(jad.getPath());
        game.toMainMenu(false);
        // Only with the URL attribute does More games appear, placed between Options and High
        // scores.
        assertEquals("New game / Options / More games / High scores / Help / Exit", game.pageText());
        game.press(Game.DOWN);
        game.press(Game.DOWN);
        game.press(Game.FIRE);
        game.waitForPage(9);
        assertEquals("Visit the games catalogue? The game will close.", game.pageText());
        game.press(Game.LEFT_SOFT);
        // The request is checked only after the MIDlet has ended, since the game closes first.
        waitForEnd();
        game.waitFor("the platform request", new Game.Condition() {
            public boolean holds(Game g) {
                return requests.toString().endsWith(" http://catalogue.example/action-game");
            }
        });
    }

    /**
     * Yes on the exit question must end the MIDlet.
     */
    @Test
    public void exitYesEndsTheMidlet() throws Exception {
        Game.wipe();
        game = Game.start(null);
        game.toMainMenu(false);
        // From New game, one UP wraps to Exit, page 16.
        game.press(Game.UP);
        game.press(Game.FIRE);
        game.waitForPage(16);
        assertEquals("Exit the game?", game.pageText());
        game.press(Game.LEFT_SOFT);
        waitForEnd();
    }

    /**
     * A level won before a restart must still be unlocked in level select afterwards.
     */
    @Test
    public void progressOfAWonLevelSurvivesARestart() throws Exception {
        Game.wipe();
        game = Game.start(null);
        game.toMainMenu(false);
        game.newGame("2");
        game.type("#9464");
        // The code typed in play must bring the results screen, screen 8, before the stop saves.
        game.waitForScreen(8);
        game.stop();
        game = Game.start(null);
        game.toMainMenu(false);
        game.press(Game.DOWN);
        game.press(Game.DOWN);
        game.press(Game.FIRE);
        game.waitForPage(6);
        // Level 2 now shows as unlocked.
        assertEquals("Level 1 / Level 2 / Locked / Locked", game.pageText());
    }

    /**
     * The '#' codes must unlock all four levels, draw the diagnostic overlay rows and change the
     * user name.
     */
    @Test
    public void hashCodesDrawTheDiagnosticRowsAndSetTheirFlags() throws Exception {
        savedGame();
        game.type("#6736");
        game.press(Game.DOWN);
        game.press(Game.DOWN);
        game.press(Game.FIRE);
        game.waitForPage(6);
        assertEquals("Level 1 / Level 2 / Level 3 / Level 4", game.pageText());
        // The exit question ignores the digits the codes share with the direction keys.
        game.press(Game.RIGHT_SOFT);
        game.waitForPage(5);
        game.press(Game.UP);
        game.press(Game.FIRE);
        game.waitForPage(16);
        // One overlay row is the font's getLength plus 1 pixels high; if getLength gave 12, the
        // rows would start at y 0, 13 and 26.
        int row = 1 + ((Integer) Game.callOn(game.call("getFont", new Object[0]), "getLength", new Object[0])).intValue();
        assertFalse(overlayAt(0) || overlayAt(2 * row));
        // #2005 turns on only the first row's background.
        game.type("#2005");
        assertTrue(overlayAt(0));
        // #2006 turns on the second and third rows.
        game.type("#2006");
        assertTrue(overlayAt(row) && overlayAt(2 * row));
        // The name is set to BOB first, so the empty result after #3000 proves the code changed
        // it.
        game.call("setText", new Object[] { "BOB".toCharArray() });
        game.type("#3000");
        assertEquals("", new String((char[]) game.call("getUserName", new Object[] { Boolean.FALSE })));
    }

    /** Leaves a fresh game saved under the name "A" and reopens the main menu after a restart. */
    private void savedGame() throws Exception {
        // An empty code string types nothing but still pauses in play before the save.
        savedGame("");
    }

    /** The same, with the '#' codes typed in play before the save. */
    private void savedGame(String codes) throws Exception {
        // The wipe leaves the store holding only this game; the restart then opens the menu with
        // Continue offered.
        Game.wipe();
        game = Game.start(null);
        game.toMainMenu(false);
        game.newGame("2");
        // type sleeps 400 ms even when given no keys, so play always runs a moment before the
        // stop.
        game.type(codes);
        game.stop();
        game = Game.start(null);
        game.toMainMenu(false);
    }

    /**
     * Keeps distinct digits from being sent in one call, so each key gets type's pause after it.
     */
    private void typeEach(String keys) throws Exception {
        for (int i = 0; i < keys.length(); i++) {
            game.type(keys.substring(i, i + 1));
        }
    }

    /**
     * Polls the page text for changes that come without a new page id, such as toggles, countdowns
     * and cursor timeouts.
     */
    private void waitForText(final String text) throws Exception {
        game.waitFor("\"" + text + "\"", new Game.Condition() {
            public boolean holds(Game g) throws Exception {
                return text.equals(g.pageText());
            }
        });
    }

    /**
     * side names the getter for a soft-key label, such as getSecond; the label comes back as a
     * char array.
     */
    private String label(String side) throws Exception {
        return new String((char[]) game.call(side, new Object[0]));
    }

    /** Whether the diagnostic overlay's magenta row background is painted at the left edge of y. */
    private boolean overlayAt(int y) throws Exception {
        // The pixel buffer is row-major and 176 wide, so index 176 * y is the pixel at x 0; y 13
        // gives 2288.
        return (game.paint("paint")[176 * y] & 0xFFFFFF) == 0xFF00FF;
    }

    /**
     * The MIDlet counts as ended once the screen stops running and the emulator no longer holds
     * the game's MIDlet class, or holds no MIDlet at all.
     */
    private void waitForEnd() throws Exception {
        game.waitFor("the MIDlet to end", new Game.Condition() {
            public boolean holds(Game g) throws Exception {
                Object midlet = MIDletBridge.getCurrentMIDlet();
                return !((Boolean) g.call("isRunning", new Object[0])).booleanValue()
                        && (midlet == null || !midlet.getClass().getName().equals("com.ixtatec.wanted.Wanted"));
            }
        });
    }
}
