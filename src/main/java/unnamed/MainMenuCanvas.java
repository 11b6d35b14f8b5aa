/*
 * Builds and drives a menu flow of numbered screens. buildScreen turns a screen id into a
 * PagedCollection through addHeader, addItem and buildPage, filling rows with localized strings.
 * handleCommand, handleCommandWithTarget and handleBack map a selection, soft key or back press on
 * a screen to the next screen id. onTimer animates the blinking prompts and the startup countdown.
 * Screens from 23 up are built and handled only while isOperatorCommunity() holds, and many of
 * them change text or are skipped by operator name. Requests go through enterState, which stores
 * the request kind and return screen before showing waiting screen 23; a local score table lives
 * in the parallel scores and scoreNames arrays.
 */
package unnamed;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public abstract class MainMenuCanvas extends CanvasBase {
    /**
     * Scores of the local table, index-aligned with scoreNames; insertEntry shifts both arrays
     * together, so position i in each belongs to the same entry, and insertion keeps higher scores
     * first.
     */
    private int[] scores;
    /**
     * Names of the table entries; countEntries treats the first null name as the end of the filled
     * part, so unfilled slots must stay null after the filled ones.
     */
    private char[][] scoreNames;
    /**
     * Score last handed to showMessage; handleCommand sets it to -1 when screen 11 is finished,
     * and screen 43 passes it to onSelectAction.
     */
    private int lastScore;
    /**
     * 1-based rank returned by insertEntry for the last score, or -1 when that score did not beat
     * any stored entry.
     */
    private int lastRank;
    /**
     * Localized text table read by every selectString call with type 1; handleSplash fills it from
     * loadText(1) and unloadMenu sets it back to null.
     */
    private char[][] langNames;
    /**
     * Image set at splash step 2; the first build of screen 3 sees it non-null and may play the
     * cue, then clears it, so later blink rebuilds of screen 3 do not replay it.
     */
    private Image backgroundImage;
    /**
     * Flipped on every tick of screens 3 and 4 by onTimer, so the prompt row alternates between
     * its text and an empty row.
     */
    public boolean blinkVisible;
    /**
     * Kind of request currently awaited, written by enterState and read through getCommandKey;
     * handleBack on waiting screen 23 uses it to pick which callback receives -1.
     */
    private int state;
    /**
     * Screen to go to after the waiting screen, written by enterState and read by onNavigate and
     * by the command on screen 29.
     */
    private int nextScreen;
    /**
     * Ticks left on screen 1; handleSplash resets it to 10 and onTimer lowers it once per 1000 ms
     * tick, leaving the screen when it reaches zero.
     */
    private int countdown;
    /**
     * Row id chosen on screen 31, kept so screen 32 can name the option that was queued.
     */
    private int selectedOption;
    /**
     * Wrapped lines for the footer of screen 35, replaced each time that screen is built.
     */
    private char[][] footerText;
    /**
     * Set while screen 3 is built and consumed by the next build of screen 5, which then calls
     * setTransition(0) a single time.
     */
    private boolean pending;
    /**
     * Tile map loaded from the frontend resources at splash step 2; frontendAnim is created over
     * it in the same step.
     */
    private TileMap frontend;
    private AnimPlayer frontendAnim;
    /**
     * Stage slot chosen on screen 6, in the range 0 to 3; screen 19 shows it 1-based and a yes
     * there passes it to setStage.
     */
    private int selectedSlot;

    /**
     * Runs one splash step per id: id 2 loads the splash image, registers ten resource keys,
     * resets the countdown and loads the frontend map with its player, while any other id loads
     * the text table and then the registered resources. Both branches return true.
     */
    public final boolean handleSplash(int id) {
        if (id == 2) {
            setBackgroundImage(ResourceLoader.loadImage("/licensor.png"));
            registerResource("#6736");
            registerResource("#0627");
            registerResource("#7569");
            registerResource("#7547");
            registerResource("#9464");
            registerResource("#3245");
            registerResource("#0343");
            registerResource("#0463");
            registerResource("#7287");
            registerResource("#8398");
            // Resetting here means screen 1 starts its countdown from 10 each time this step runs;
            // at one tick per second the screen lasts about ten seconds.
            countdown = 10;
            TileMap.clearCache();
            setFrontend(TileMap.load("/frontend.uspac", "/frontend.png", null));
            setFrontendAnim(new AnimPlayer(getFrontend(), 0, true));
        } else {
            // The text table is loaded before loadResources, and every later screen string of type
            // 1 is looked up in it through selectString.
            setLangNames(loadText(1));
            loadResources();
        }
        return true;
    }

    /**
     * Returns the page for screenId; ids with no case, or whose guard fails, return the page that
     * was current on entry. Each case calls addHeader, then addItem for each row, then buildPage
     * with the same id. The fifth addHeader argument is the back target, as buildItemScreen names
     * it. The last addItem argument is -1 for rows that handleCommand acts on by row id, and a
     * screen id such as 7 or 18 for rows that lead to another screen.
     */
    public final PagedCollection buildScreen(int screenId) {
        PagedCollection page = getCurrentPage();
        switch (screenId) {
        case 0:
            // The language picker exists only in multi-language builds; otherwise this case leaves
            // page as the current one.
            if (isMultiLang()) {
                addHeader(0, -2, null, -2, -3, getSelectItem(), getBackItem());
                for (int index = 0; index < getLangCount(); index++) {
                    addItem(0, index, getLangName(index), null, -1);
                }
                page = buildPage(0);
            }
            break;
        case 1: {
            addHeader(1, -3, null, -1, -1, getYesItem(), getNoItem());
            char[][] args = new char[1][];
            // The countdown is the single format argument of the prompt, so a countdown of 7 is
            // shown as the text "7".
            args[0] = Integer.toString(countdown).toCharArray();
            // The prompt text depends on the current enabled flag: string 36 when it is on, 35
            // when it is off. Yes or no on this screen sets the flag in handleCommandWithTarget.
            if (isEnabled()) {
                addItem(1, 0, selectString(36, getLangNames(), 1), args, -1);
            } else {
                addItem(1, 0, selectString(35, getLangNames(), 1), args, -1);
            }
            page = buildPage(1);
            // A 1000 ms tick drives onTimer, which lowers the countdown and rebuilds this screen
            // until it reaches zero.
            page.setTickInterval(1000);
            break;
        }
        case 3:
            // The cue plays only on the build where the splash image is still set, and the image
            // is cleared right below, so the 600 ms blink rebuilds do not play it again.
            if (isEnabled() && getBackgroundImage() != null) {
                play(0, 1);
            }
            setBackgroundImage(null);
            // Marks that the title prompt was shown, so the next main menu build runs
            // setTransition(0) once.
            setPending(true);
            addHeader(3, -6, null, -3, -3, getContinueItem(), getBackItem());
            // onTimer flips blinkVisible every 600 ms, so the row shows string 34 and an empty row
            // in turn.
            if (blinkVisible) {
                addItem(3, 0, selectString(34, getLangNames(), 1), null, -1);
            } else {
                addItem(3, 0, "".toCharArray(), null, -1);
            }
            page = buildPage(3);
            page.setTickInterval(600);
            // The title prompt stays up for 10000 ms, while screen 4 below uses 2000 ms with the
            // same blink tick.
            page.setTimeout(10000);
            break;
        case 4:
            addHeader(4, -7, null, -3, -3, getContinueItem(), getBackItem());
            if (blinkVisible) {
                // Unlike screen 3, this row carries target 3, and handleBack on screen 4 also
                // returns to 3.
                addItem(4, 0, selectString(34, getLangNames(), 1), null, 3);
            } else {
                addItem(4, 0, "".toCharArray(), null, 3);
            }
            page = buildPage(4);
            page.setTickInterval(600);
            page.setTimeout(2000);
            break;
        case 5: {
            // Consuming the pending flag here ties setTransition(0) to the first main menu build
            // after screen 3, not to later rebuilds.
            if (isPending()) {
                setPending(false);
                setTransition(0);
            }
            addHeader(5, -2, selectString(39, getLangNames(), 1), -2, 16, getSelectItem(), getExitItem());
            // A non-empty player name counts as saved progress. With one, the menu gets continue
            // row 0, routes new game row 1 through confirmation screen 18, and adds stage row 2
            // leading to screen 6. Without one, new game has target -1 and handleCommand sends it
            // to name entry 20.
            boolean hasSaves = getPlayerName().length != 0;
            if (hasSaves) {
                addItem(5, 0, selectString(45, getLangNames(), 1), null, -1);
                addItem(5, 1, selectString(87, getLangNames(), 1), null, 18);
            } else {
                addItem(5, 1, selectString(87, getLangNames(), 1), null, -1);
            }
            if (hasSaves) {
                addItem(5, 2, selectString(89, getLangNames(), 1), null, 6);
            }
            // The community row 36 appears only in community mode while the nickname is not marked
            // modified; its label is string 49 for SPR or NXT, 66 for CNG and 70 for any other
            // operator.
            if (isOperatorCommunity() && !isModified()) {
                if (!getOperatorName().equals("SPR") && !getOperatorName().equals("NXT")) {
                    if (getOperatorName().equals("CNG")) {
                        addItem(5, 36, selectString(66, getLangNames(), 1), null, 36);
                    } else {
                        addItem(5, 36, selectString(70, getLangNames(), 1), null, 36);
                    }
                } else {
                    addItem(5, 36, selectString(49, getLangNames(), 1), null, 36);
                }
            }
            if (!isMultiLang()) {
            }
            addItem(5, 3, selectString(44, getLangNames(), 1), null, 7);
            // The catalog row depends on isCatalogAvailable, which checks the platform and the
            // catalog URL property.
            if (isCatalogAvailable()) {
                addItem(5, 4, selectString(46, getLangNames(), 1), null, 9);
            }
            // The score table row, target 10, is shown only outside community mode;
            // buildOptionScreen lists the local table on that screen.
            if (!isOperatorCommunity()) {
                addItem(5, 7, selectString(21, getCommandLabels(), 0), null, 10);
            }
            // The rows leading to screens 12 and 16 are added in every configuration, after all
            // the conditional rows.
            addItem(5, 6, selectString(12, getCommandLabels(), 0), null, 12);
            addItem(5, 9, selectString(13, getCommandLabels(), 0), null, 16);
            page = buildPage(5);
            break;
        }
        case 6: {
            addHeader(6, -2, selectString(89, getLangNames(), 1), -2, 5, getSelectItem(), getBackItem());
            // getMaxStage is the highest unlocked slot index; slots up to and including it show
            // their 1-based number, and later slots show the locked text. Example: a maximum of 1
            // numbers slots 1 and 2 and locks slots 3 and 4.
            int unlocked = CanvasBase.getMaxStage();
            char[][] args = new char[1][];
            for (int slot = 0; slot < 4; slot++) {
                args[0] = Integer.toString(slot + 1).toCharArray();
                if (slot <= unlocked) {
                    addItem(6, slot, selectString(90, getLangNames(), 1), args, -1);
                } else {
                    addItem(6, slot, selectString(91, getLangNames(), 1), null, -1);
                }
            }
            page = buildPage(6);
            // The cursor starts on the highest unlocked slot; a maximum of 4 is clamped to 3
            // because only slot indexes 0 to 3 exist.
            page.setCursor(unlocked == 4 ? unlocked - 1 : unlocked);
            break;
        }
        case 7:
            if (!isMultiLang()) {
            }
            addHeader(7, -2, selectString(44, getLangNames(), 1), -2, 5, getSelectItem(), getBackItem());
            if (isMultiLang()) {
                addItem(7, 0, selectString(47, getLangNames(), 1), null, -1);
            }
            // The row leading to exit screen 8 appears only when canExit allows it for the running
            // MIDlet.
            if (canExit(GameMidlet.getInstance())) {
                addItem(7, 3, selectString(-1, getLangNames(), 1), null, 8);
            }
            // The toggle row shows label 14 when the flag is on and 15 when it is off;
            // handleCommand flips the flag and rebuilds this screen.
            addItem(7, 1, (isEnabled() ? selectString(14, getCommandLabels(), 0) : selectString(15, getCommandLabels(), 0)),
                    null, -1);
            page = buildPage(7);
            break;
        case 8:
            break;
        case 9:
            addHeader(9, -3, null, -1, 5, getYesItem(), getNoItem());
            addItem(9, 0, selectString(37, getLangNames(), 1), null, -1);
            page = buildPage(9);
            break;
        case 10:
            // Screens 10 and 11 list the same score table: 10 has only a back key and returns to
            // 5, while 11 has only a continue key and passes -3 as its back target.
            page = buildOptionScreen(10, null, -3, getBackItem(), 5);
            break;
        case 11:
            page = buildOptionScreen(11, getContinueItem(), -2, null, -3);
            break;
        case 12:
            // Screen 12 returns to the main menu 5, while its sub-screens 13 and 14 return to 12.
            page = buildScreenVariant(screenId, 5);
            break;
        case 13:
        case 14:
            page = buildScreenVariant(screenId, 12);
            break;
        case 15: {
            // The three texts come from the subclass getters and fill the three format slots of
            // string 42.
            char[][] args = new char[3][];
            args[0] = getHeaderText().toCharArray();
            args[1] = getBodyText().toCharArray();
            args[2] = getHintText().toCharArray();
            page = buildItemScreen(15, -10, getLangNames(), 1, 42, args, 12);
            break;
        }
        case 16:
            // Exit confirmation; a yes in handleCommandWithTarget destroys the MIDlet.
            addHeader(16, -3, null, -1, 5, getYesItem(), getNoItem());
            addItem(16, 0, selectString(41, getLangNames(), 1), null, -1);
            page = buildPage(16);
            break;
        case 17:
            // Language choice from the options menu. The trailing back row takes id getLangCount()
            // + 1, which is above every language index 0 to getLangCount() - 1, so handleCommand
            // never mistakes it for a language.
            if (isMultiLang()) {
                addHeader(17, -2, selectString(47, getLangNames(), 1), -2, 7, getSelectItem(), getBackItem());
                for (int index = 0; index < getLangCount(); index++) {
                    addItem(17, index, getLangName(index), null, -1);
                }
                addItem(17, getLangCount() + 1, selectString(6, getCommandLabels(), 0), null, 7);
                page = buildPage(17);
            }
            break;
        case 18:
            addHeader(18, -3, null, -1, 5, getYesItem(), getNoItem());
            addItem(18, 0, selectString(88, getLangNames(), 1), null, -1);
            page = buildPage(18);
            break;
        case 19: {
            addHeader(19, -3, null, -1, -1, getYesItem(), getNoItem());
            char[][] args = new char[1][];
            // The slot is shown 1-based: a selectedSlot of 2 is shown as "3".
            args[0] = Integer.toString(selectedSlot + 1).toCharArray();
            addItem(19, 0, selectString(92, getLangNames(), 1), args, -1);
            page = buildPage(19);
            break;
        }
        case 20: {
            // While the cursor is visible, an underscore is appended to a new array, so the stored
            // input is left unchanged; for example "AB" is shown as "AB_".
            char[] title = getNameInput();
            if (!isCursorHidden()) {
                char[] newTitle = new char[title.length + 1];
                System.arraycopy(title, 0, newTitle, 0, title.length);
                newTitle[newTitle.length - 1] = '_';
                title = newTitle;
            }
            // With empty input the left key is removed and the right key is back; once any
            // character is entered the keys become continue and clear.
            addHeader(20, -4, null, getNameInput().length != 0 ? -1 : -3, -1,
                    getNameInput().length != 0 ? getContinueItem() : null,
                    getNameInput().length != 0 ? getClearItem() : getBackItem());
            addItem(20, 0, selectString(38, getLangNames(), 1), null, -1);
            addItem(20, 1, title, null, -1);
            page = buildPage(20);
            break;
        }
        case 21:
            addHeader(21, -3, null, -2, -3, getContinueItem(), getBackItem());
            addItem(21, 0, selectString(40, getLangNames(), 1), null, -1);
            page = buildPage(21);
            break;
        default:
            // Screens from 23 up exist only in community mode; outside it this branch builds
            // nothing and the current page is returned.
            if (isOperatorCommunity()) {
                switch (screenId) {
                case 23:
                    // Screen 23 is the waiting screen shown by enterState.
                    page = buildConfirmScreen();
                    break;
                case 24:
                    addHeader(24, -2, selectString(83, getLangNames(), 1), -1, -3, getSelectItem(), getBackItem());
                    // Row 0 joins string 75, a space and the nickname returned by
                    // getUserName(true).
                    addItem(24, 0,
                            new StringBuffer().append(new String(selectString(75, getLangNames(), 1))).append(" ")
                                    .append(new String(getUserName(true))).toString().toCharArray(),
                            null, -1);
                    // Row 1 (string 84) is added only when getUserName(false) is null or empty.
                    // Selecting row 0 clears the modified flag and row 1 sets it; both then go to
                    // screen 4.
                    if (getUserName(false) == null || getUserName(false).length == 0) {
                        addItem(24, 1, selectString(84, getLangNames(), 1), null, -1);
                    }
                    page = buildPage(24);
                    break;
                case 25:
                    addHeader(25, -2, selectString(82, getLangNames(), 1), -1, -3, getSelectItem(), getBackItem());
                    // The row 0 text is string 51 for SPR or NXT, 69 for CNG and 71 for any other
                    // operator; handleCommand sends row 0 to name entry 26.
                    if (!getOperatorName().equals("SPR") && !getOperatorName().equals("NXT")) {
                        if (getOperatorName().equals("CNG")) {
                            addItem(25, 0, selectString(69, getLangNames(), 1), null, -1);
                        } else {
                            addItem(25, 0, selectString(71, getLangNames(), 1), null, -1);
                        }
                    } else {
                        addItem(25, 0, selectString(51, getLangNames(), 1), null, -1);
                    }
                    addItem(25, 1, selectString(84, getLangNames(), 1), null, -1);
                    page = buildPage(25);
                    break;
                case 26: {
                    // Operators other than CNG, SPR and NXT get a single name field and look up
                    // the name alone; those three get name and password rows, and password entry
                    // continues on screen 27.
                    if (!getOperatorName().equals("CNG") && !getOperatorName().equals("SPR")
                            && !getOperatorName().equals("NXT")) {
                        char[] title = getNameInput();
                        if (!isCursorHidden()) {
                            char[] newTitle = new char[title.length + 1];
                            System.arraycopy(title, 0, newTitle, 0, title.length);
                            newTitle[newTitle.length - 1] = '_';
                            title = newTitle;
                        }
                        addHeader(26, -4, selectString(76, getLangNames(), 1), -1, -1,
                                getNameInput().length != 0 ? getSelectItem() : null,
                                getNameInput().length != 0 ? getClearItem() : getBackItem());
                        addItem(26, 1, selectString(77, getLangNames(), 1), null, -1);
                        addItem(26, 2, title, null, -1);
                        page = buildPage(26);
                        // The cursor is placed on the first row of the single-field form.
                        page.setCursor(0);
                        break;
                    }
                    char[] title = getNameInput();
                    if (!isCursorHidden()) {
                        char[] newTitle = new char[title.length + 1];
                        System.arraycopy(title, 0, newTitle, 0, title.length);
                        newTitle[newTitle.length - 1] = '_';
                        title = newTitle;
                    }
                    // The password is shown as stored, with no cursor underscore, while the name
                    // field is the one being edited.
                    char[] password = getPasswordInput();
                    addHeader(26, -4, selectString(77, getLangNames(), 1), -1, -1,
                            getNameInput().length != 0 ? getSelectItem() : null,
                            getNameInput().length != 0 ? getClearItem() : getBackItem());
                    addItem(26, 1, selectString(77, getLangNames(), 1), null, -1);
                    if (title.length != 0) {
                        addItem(26, 2, title, null, -1);
                    } else {
                        addItem(26, 2, new char[0], null, -1);
                    }
                    addItem(26, 3, selectString(78, getLangNames(), 1), null, -1);
                    if (password.length != 0) {
                        addItem(26, 4, password, null, -1);
                    } else {
                        addItem(26, 4, new char[0], null, -1);
                    }
                    page = buildPage(26);
                    break;
                }
                case 27: {
                    // Screen 27 exists only for CNG, SPR and NXT; for any other operator nothing
                    // is built and the current page is returned.
                    if (!getOperatorName().equals("CNG") && !getOperatorName().equals("SPR")
                            && !getOperatorName().equals("NXT")) {
                        break;
                    }
                    char[] password = getPasswordInput();
                    // The password row here gets a trailing underscore whatever isCursorHidden
                    // returns, so an empty password is shown as "_".
                    char[] newPassword = new char[password.length + 1];
                    System.arraycopy(password, 0, newPassword, 0, password.length);
                    newPassword[newPassword.length - 1] = '_';
                    char[] passwordWithCursor = newPassword;
                    char[] userName = getNameInput();
                    addHeader(27, -5, selectString(77, getLangNames(), 1), -1, -1,
                            getPasswordInput().length != 0 ? getSelectItem() : null,
                            getPasswordInput().length != 0 ? getClearItem() : getBackItem());
                    addItem(27, 1, selectString(77, getLangNames(), 1), null, -1);
                    if (userName.length != 0) {
                        addItem(27, 2, userName, null, -1);
                    } else {
                        addItem(27, 2, new char[0], null, -1);
                    }
                    addItem(27, 3, selectString(78, getLangNames(), 1), null, -1);
                    if (passwordWithCursor.length != 0) {
                        addItem(27, 4, passwordWithCursor, null, -1);
                    } else {
                        addItem(27, 4, new char[0], null, -1);
                    }
                    page = buildPage(27);
                    // The cursor is set to row 3, the password label.
                    page.setCursor(3);
                    break;
                }
                case 28: {
                    // By default the message is the status text and the row leads back to 26. When
                    // getSelectedIndex() lies in -39 to 0, the row gets target -1 and the message
                    // becomes an operator text: 48 for SPR or NXT, 68 for CNG, 72 otherwise.
                    // Example: -5 picks the operator text, while -40 or 3 keep the status text.
                    int target = 26;
                    char[] message = getStatusText();
                    if (getSelectedIndex() <= 0 && getSelectedIndex() > -40) {
                        target = -1;
                        if (!getOperatorName().equals("SPR") && !getOperatorName().equals("NXT")) {
                            if (getOperatorName().equals("CNG")) {
                                message = selectString(68, getLangNames(), 1);
                            } else {
                                message = selectString(72, getLangNames(), 1);
                            }
                        } else {
                            message = selectString(48, getLangNames(), 1);
                        }
                    }
                    addHeader(28, -3, null, -2, -3, getContinueItem(), null);
                    addItem(28, 0, message, null, target);
                    page = buildPage(28);
                    break;
                }
                case 29:
                    addHeader(29, -3, null, -2, -3, getContinueItem(), null);
                    // The notice text is string 100 for SPR or NXT, 99 for CNG and command label
                    // 18 for any other operator; its continue goes to the stored next screen.
                    if (!getOperatorName().equals("SPR") && !getOperatorName().equals("NXT")) {
                        if (getOperatorName().equals("CNG")) {
                            addItem(29, 0, selectString(99, getLangNames(), 1), null, -1);
                        } else {
                            addItem(29, 0, selectString(18, getCommandLabels(), 0), null, -1);
                        }
                    } else {
                        addItem(29, 0, selectString(100, getLangNames(), 1), null, -1);
                    }
                    page = buildPage(29);
                    break;
                case 30:
                    addHeader(30, -3, null, -2, -3, getContinueItem(), getBackItem());
                    addItem(30, 0, getStatusText(), null, -1);
                    page = buildPage(30);
                    break;
                case 31:
                    // IPC lists row ids 5 to 9 with strings 102 to 106; other operators except SPR
                    // and NXT list rows 0 to 9 with strings 56 to 65; SPR and NXT list rows 0 to 9
                    // with strings 107 to 116. The row id is queued as 10 - id and later names the
                    // option on screen 32.
                    if (getOperatorName().equals("IPC")) {
                        addHeader(31, -2, selectString(74, getLangNames(), 1), -2, 36, getSelectItem(), getBackItem());
                        addItem(31, 5, selectString(102, getLangNames(), 1), null, -1);
                        addItem(31, 6, selectString(103, getLangNames(), 1), null, -1);
                        addItem(31, 7, selectString(104, getLangNames(), 1), null, -1);
                        addItem(31, 8, selectString(105, getLangNames(), 1), null, -1);
                        addItem(31, 9, selectString(106, getLangNames(), 1), null, -1);
                    } else if (!getOperatorName().equals("SPR") && !getOperatorName().equals("NXT")) {
                        addHeader(31, -2, selectString(74, getLangNames(), 1), -2, 36, getSelectItem(), getBackItem());
                        addItem(31, 0, selectString(56, getLangNames(), 1), null, -1);
                        addItem(31, 1, selectString(57, getLangNames(), 1), null, -1);
                        addItem(31, 2, selectString(58, getLangNames(), 1), null, -1);
                        addItem(31, 3, selectString(59, getLangNames(), 1), null, -1);
                        addItem(31, 4, selectString(60, getLangNames(), 1), null, -1);
                        addItem(31, 5, selectString(61, getLangNames(), 1), null, -1);
                        addItem(31, 6, selectString(62, getLangNames(), 1), null, -1);
                        addItem(31, 7, selectString(63, getLangNames(), 1), null, -1);
                        addItem(31, 8, selectString(64, getLangNames(), 1), null, -1);
                        addItem(31, 9, selectString(65, getLangNames(), 1), null, -1);
                    } else {
                        addHeader(31, -2, selectString(53, getLangNames(), 1), -2, 36, getSelectItem(), getBackItem());
                        addItem(31, 0, selectString(107, getLangNames(), 1), null, -1);
                        addItem(31, 1, selectString(108, getLangNames(), 1), null, -1);
                        addItem(31, 2, selectString(109, getLangNames(), 1), null, -1);
                        addItem(31, 3, selectString(110, getLangNames(), 1), null, -1);
                        addItem(31, 4, selectString(111, getLangNames(), 1), null, -1);
                        addItem(31, 5, selectString(112, getLangNames(), 1), null, -1);
                        addItem(31, 6, selectString(113, getLangNames(), 1), null, -1);
                        addItem(31, 7, selectString(114, getLangNames(), 1), null, -1);
                        addItem(31, 8, selectString(115, getLangNames(), 1), null, -1);
                        addItem(31, 9, selectString(116, getLangNames(), 1), null, -1);
                    }
                    page = buildPage(31);
                    // For CNG the cursor starts at index 5.
                    if (getOperatorName().equals("CNG")) {
                        page.setCursor(5);
                    }
                    break;
                case 32: {
                    // The row chosen on screen 31 picks the format argument; an id outside the
                    // listed cases leaves args[0] null.
                    int option = getSelectedOption();
                    if (!getOperatorName().equals("SPR") && !getOperatorName().equals("NXT")) {
                        if (getOperatorName().equals("IPC")) {
                            char[][] args = new char[1][];
                            switch (option) {
                            case 5:
                                args[0] = selectString(102, getLangNames(), 1);
                                break;
                            case 6:
                                args[0] = selectString(103, getLangNames(), 1);
                                break;
                            case 7:
                                args[0] = selectString(104, getLangNames(), 1);
                                break;
                            case 8:
                                args[0] = selectString(105, getLangNames(), 1);
                                break;
                            case 9:
                                args[0] = selectString(106, getLangNames(), 1);
                                break;
                            default:
                                break;
                            }
                            addHeader(32, -3, null, -2, 31, getDoneItem(), getBackItem());
                            addItem(32, 0, selectString(101, getLangNames(), 1), args, -1);
                            page = buildPage(32);
                            break;
                        }
                        // Operators other than IPC, SPR and NXT get a fixed message (string 67)
                        // with no argument.
                        addHeader(32, -3, null, -2, 31, getDoneItem(), getBackItem());
                        addItem(32, 0, selectString(67, getLangNames(), 1), null, -1);
                        page = buildPage(32);
                        break;
                    }
                    // For SPR and NXT the option's own label from strings 107 to 116 fills string
                    // 97.
                    char[][] args = new char[1][];
                    switch (option) {
                    case 0:
                        args[0] = selectString(107, getLangNames(), 1);
                        break;
                    case 1:
                        args[0] = selectString(108, getLangNames(), 1);
                        break;
                    case 2:
                        args[0] = selectString(109, getLangNames(), 1);
                        break;
                    case 3:
                        args[0] = selectString(110, getLangNames(), 1);
                        break;
                    case 4:
                        args[0] = selectString(111, getLangNames(), 1);
                        break;
                    case 5:
                        args[0] = selectString(112, getLangNames(), 1);
                        break;
                    case 6:
                        args[0] = selectString(113, getLangNames(), 1);
                        break;
                    case 7:
                        args[0] = selectString(114, getLangNames(), 1);
                        break;
                    case 8:
                        args[0] = selectString(115, getLangNames(), 1);
                        break;
                    case 9:
                        args[0] = selectString(116, getLangNames(), 1);
                        break;
                    default:
                        break;
                    }
                    addHeader(32, -3, null, -2, 31, getDoneItem(), getBackItem());
                    addItem(32, 0, selectString(97, getLangNames(), 1), args, -1);
                    page = buildPage(32);
                    break;
                }
                case 33:
                    addHeader(33, -3, null, -2, -3, getDoneItem(), getBackItem());
                    addItem(33, 0, selectString(81, getLangNames(), 1), null, -1);
                    page = buildPage(33);
                    break;
                case 34:
                    addHeader(34, -3, null, -2, -3, getContinueItem(), getBackItem());
                    addItem(34, 0, selectString(80, getLangNames(), 1), null, -1);
                    page = buildPage(34);
                    break;
                case 35: {
                    if (getOperatorName().equals("IPC")) {
                        addHeader(35, -9, selectString(117, getLangNames(), 1), -2, 36, null, getBackItem());
                    } else {
                        addHeader(35, -9, selectString(118, getLangNames(), 1), -2, 36, null, getBackItem());
                    }
                    // An empty remote list shows string 98 alone; otherwise each entry becomes a
                    // row numbered from 1 through formatEntry, so index 0 is shown as entry 1 with
                    // its label and value.
                    if (getScreenState().count == 0) {
                        addItem(35, 0, selectString(98, getLangNames(), 1), null, -1);
                    } else {
                        int count = getScreenState().count;
                        for (int index = 0; index < count; index++) {
                            addItem(35, index + 1,
                                    formatEntry(index + 1, getScreenState().labels[index].toCharArray(),
                                            getScreenState().values[index]),
                                    null, -1);
                        }
                    }
                    // The footer is wrapped to the slide width minus 6. When
                    // getScreenState().first is non-zero, it is passed as the argument of string
                    // 85; otherwise string 86 is wrapped with no arguments.
                    int width = getSlideWidth() - 6;
                    if (getScreenState().first != 0) {
                        char[][] args = new char[1][];
                        // Appending the int to an empty buffer turns it into its decimal text, so
                        // 12 becomes "12".
                        args[0] = new StringBuffer().append("").append(getScreenState().first).toString()
                                .toCharArray();
                        setFooterText(wrapText(getFont(), selectString(85, getLangNames(), 1), width, args));
                    } else {
                        setFooterText(wrapText(getFont(), selectString(86, getLangNames(), 1), width, null));
                    }
                    page = buildPage(35);
                    break;
                }
                case 36:
                    // The header title follows the same operator choice as main menu row 36: 49
                    // for SPR or NXT, 66 for CNG, 70 otherwise.
                    if (!getOperatorName().equals("SPR") && !getOperatorName().equals("NXT")) {
                        if (getOperatorName().equals("CNG")) {
                            addHeader(36, -2, selectString(66, getLangNames(), 1), -2, 5, getSelectItem(), getBackItem());
                        } else {
                            addHeader(36, -2, selectString(70, getLangNames(), 1), -2, 5, getSelectItem(), getBackItem());
                        }
                    } else {
                        addHeader(36, -2, selectString(49, getLangNames(), 1), -2, 5, getSelectItem(), getBackItem());
                    }
                    // Rows 0 and 1 exist for every operator, but their labels differ.
                    // handleCommand sends row 1 to screen 31 and row 0 to a queued download that
                    // waits on screen 23.
                    if (getOperatorName().equals("IPC")) {
                        addItem(36, 0, selectString(79, getLangNames(), 1), null, -1);
                        addItem(36, 1, selectString(73, getLangNames(), 1), null, -1);
                    } else if (!getOperatorName().equals("SPR") && !getOperatorName().equals("NXT")) {
                        addItem(36, 0, selectString(21, getCommandLabels(), 0), null, -1);
                        addItem(36, 1, selectString(53, getLangNames(), 1), null, -1);
                    } else {
                        addItem(36, 0, selectString(79, getLangNames(), 1), null, -1);
                        addItem(36, 1, selectString(53, getLangNames(), 1), null, -1);
                    }
                    // Row 3 is added for CNG, SPR and NXT, and row 2 for SPR only. handleCommand
                    // queues recommendations for row 3 and opens the lobby link for row 2.
                    if (!getOperatorName().equals("SPR") && !getOperatorName().equals("NXT")) {
                        if (getOperatorName().equals("CNG")) {
                            addItem(36, 3, selectString(95, getLangNames(), 1), null, -1);
                        }
                    } else {
                        addItem(36, 3, selectString(52, getLangNames(), 1), null, -1);
                        if (getOperatorName().equals("SPR")) {
                            addItem(36, 2, selectString(50, getLangNames(), 1), null, -1);
                        }
                    }
                    // Row 4 carries target 5 and returns to the main menu.
                    addItem(36, 4, selectString(6, getCommandLabels(), 0), null, 5);
                    page = buildPage(36);
                    break;
                case 37:
                    // Screens 37, 38 and 39 are built only for SPR, NXT and CNG; for any other
                    // operator the current page is returned.
                    if (!getOperatorName().equals("SPR") && !getOperatorName().equals("NXT")
                            && !getOperatorName().equals("CNG")) {
                        break;
                    }
                    addHeader(37, -3, null, -2, -3, getContinueItem(), getBackItem());
                    addItem(37, 0, selectString(96, getLangNames(), 1), null, -1);
                    page = buildPage(37);
                    break;
                case 38: {
                    if (!getOperatorName().equals("SPR") && !getOperatorName().equals("NXT")
                            && !getOperatorName().equals("CNG")) {
                        break;
                    }
                    addHeader(38, -3, selectString(52, getLangNames(), 1), -3, 36, null, getBackItem());
                    StringBuffer sb = new StringBuffer();
                    // The text is string 54, a blank line, then each entry of InputScreen.options,
                    // with a space before the first and commas between the rest; options "A" and
                    // "B" give " A,B".
                    sb.insert(0, selectString(54, getLangNames(), 1));
                    sb.append("\n\n");
                    for (int i = 0; i < InputScreen.options.length; i++) {
                        String option = InputScreen.options[i];
                        if (i == 0) {
                            sb.append(' ');
                        } else {
                            sb.append(',');
                        }
                        sb.append(option);
                    }
                    // getChars copies the whole buffer into a char array of exactly its length,
                    // the form addItem takes.
                    char[] help = new char[sb.length()];
                    sb.getChars(0, sb.length(), help, 0);
                    Object noArgs = null;
                    addItem(38, 0, help, null, -1);
                    page = buildPage(38);
                    break;
                }
                case 39:
                    if (!getOperatorName().equals("SPR") && !getOperatorName().equals("NXT")
                            && !getOperatorName().equals("CNG")) {
                        break;
                    }
                    addHeader(39, -3, null, -3, 36, getContinueItem(), getBackItem());
                    addItem(39, 0, selectString(55, getLangNames(), 1), null, -1);
                    page = buildPage(39);
                    break;
                case 43:
                    // Screens 43 to 45 are built for any operator in community mode; 44 and 45
                    // have only a continue key.
                    addHeader(43, -3, null, -1, -1, getYesItem(), getNoItem());
                    addItem(43, 0, selectString(19, getCommandLabels(), 0), null, -1);
                    page = buildPage(43);
                    break;
                case 44:
                    addHeader(44, -3, null, -2, -3, getContinueItem(), null);
                    addItem(44, 0, selectString(16, getCommandLabels(), 0), null, -1);
                    page = buildPage(44);
                    break;
                case 45:
                    addHeader(45, -3, null, -2, -3, getContinueItem(), null);
                    // A null status text falls back to command label 17.
                    if (getStatusText() == null) {
                        addItem(45, 0, selectString(17, getCommandLabels(), 0), null, -1);
                    } else {
                        addItem(45, 0, getStatusText(), null, -1);
                    }
                    page = buildPage(45);
                    break;
                default:
                    break;
                }
            }
            break;
        }
        return page;
    }

    /**
     * Builds the screen 12 family with the caller's back target: 12 returns to 5, and 13 and 14
     * return to 12. Any other id returns null.
     */
    public final PagedCollection buildScreenVariant(int screenId, int backTarget) {
        PagedCollection page = null;
        switch (screenId) {
        case 12:
            addHeader(screenId, -2, selectString(12, getCommandLabels(), 0), -2, backTarget, getSelectItem(), getBackItem());
            // Rows 1 and 8 carry targets 14 and 15, so they lead to those screens.
            addItem(screenId, 1, selectString(24, getCommandLabels(), 0), null, 14);
            addItem(screenId, 8, selectString(43, getLangNames(), 1), null, 15);
            page = buildPage(screenId);
            break;
        case 13:
            page = buildItemScreen(screenId, -10, getCommandLabels(), 0, -1, null, backTarget);
            break;
        case 14:
            page = buildTextScreen(screenId, 33, backTarget);
            break;
        default:
            break;
        }
        return page;
    }

    /**
     * Passes getAboutArgument as the first of two format arguments and leaves the second null; the
     * cast requires the subclass to return a char array, or a ClassCastException is thrown.
     */
    public final PagedCollection buildTextScreen(int screenId, int textId, int backTarget) {
        char[][] args = new char[2][];
        args[0] = (char[]) getAboutArgument();
        return buildItemScreen(screenId, -10, getCommandLabels(), 0, textId, args, backTarget);
    }

    /**
     * Builds a single-row screen: a header with no title and no left key, back on the right and
     * the given back target, and one row from selectString over the given table and type with the
     * given arguments.
     */
    public final PagedCollection buildItemScreen(int screenId, int headerType, char[][] labels, int labelType, int textId,
            char[][] args, int backTarget) {
        addHeader(screenId, headerType, null, -2, backTarget, null, getBackItem());
        addItem(screenId, 0, selectString(textId, labels, labelType), args, -1);
        return buildPage(screenId);
    }

    // High score table screen built from the local entries.
    public final PagedCollection buildOptionScreen(int screenId, Object leftItem, int layout, Object rightItem, int backTarget) {
        // countEntries stops at the first null name, so rows cover only the filled start of the
        // table, numbered from 1; an empty table gives a header with no rows.
        addHeader(screenId, -8, selectString(21, getCommandLabels(), 0), layout, backTarget, leftItem, rightItem);
        int entryCount = countEntries();
        for (int i = 0; i < entryCount; i++) {
            addItem(screenId, i + 1, formatEntry(i + 1, getScoreNames()[i], getScores()[i]), null, -1);
        }
        return buildPage(screenId);
    }

    /**
     * Releases menu state in this order: clears the text table, calls unload, clears the icon,
     * then starts the track.
     */
    public final void unloadMenu() {
        setLangNames(null);
        unload();
        setIcon(null);
        startTrack();
    }

    /**
     * When an action index is set (not -1), queues a request for it with an empty string. Screens
     * 31 and 36 call this before queueing their own request.
     */
    private void abortPendingRequest() {
        if (getActionIndex() != -1) {
            getCurrentMenu().queueRequest(getActionIndex(), "", this);
        }
    }

    /**
     * Acts on the selected row id of the page; screen ids without a case, or rows not listed, do
     * nothing.
     */
    public final void handleCommand(PagedCollection page, int screenId) {
        int selected = page.getSelectedId();
        switch (screenId) {
        case 0:
            if (isMultiLang()) {
                // refreshView runs after the language is set and before switching, so screen 12 is
                // built with the new language.
                setLangIndex(selected);
                refreshView();
                switchTo(12);
            }
            break;
        case 3:
            // When a resume is requested, the main menu is skipped and the flow switches straight
            // to screen 10.
            if (isResumeRequested()) {
                switchTo(10);
                break;
            }
            navigateTo(5);
            break;
        case 5:
            // Row 0 (continue) starts with transition 2. Row 1 in community mode with an
            // unmodified nickname stores that nickname as the player name and starts the same way;
            // otherwise it opens name entry 20.
            if (selected == 0) {
                setTransition(2);
                break;
            }
            if (selected == 1) {
                if (isOperatorCommunity() && !isModified()) {
                    setPlayerName(getUserName(false));
                    setTransition(2);
                    break;
                }
                navigateTo(20);
            }
            break;
        case 6:
            // Slots above getMaxStage are locked and ignored; an unlocked slot is stored and
            // confirmed on screen 19.
            if (selected <= CanvasBase.getMaxStage()) {
                selectedSlot = selected;
                navigateTo(19);
            }
            break;
        case 7:
            if (isMultiLang() && selected == 0) {
                navigateTo(17);
                break;
            }
            if (selected == 1) {
                // Flipping the flag plays the cue when it is turned on. The cursor is saved before
                // screen 7 is rebuilt and restored after, so the selection stays on the toggle
                // row.
                setEnabled(!isEnabled());
                refreshView();
                if (isEnabled()) {
                    play(0, 1);
                }
                int cursor = getCurrentPage().getCursor();
                navigateTo(7);
                getCurrentPage().setCursor(cursor);
            }
            break;
        case 10:
            // Until isFinished returns true, a command only calls stepBack; once finished it goes
            // to the back target stored on the page.
            if (!isFinished()) {
                stepBack();
                break;
            }
            navigateTo(page.getTarget(getBackItem()));
            break;
        case 11:
            if (!isFinished()) {
                stepBack();
                break;
            }
            // lastScore is reset to -1 before the menu closes.
            setLastScore(-1);
            closeMenu();
            break;
        case 13:
        case 14:
        case 15:
            if (!isFinished()) {
                stepBack();
                break;
            }
            navigateTo(page.getTarget(getForwardItem()));
            break;
        case 17:
            if (isMultiLang()) {
                // Here switchTo(11) runs before refreshView, the reverse of the order in case 0.
                setLangIndex(selected);
                switchTo(11);
                refreshView();
            }
            break;
        case 21:
            // In community mode, a stored nickname leads to screen 24 and clears the modified
            // flag. Without one, a nickname query is queued and the waiting screen returns to 4.
            // Outside community mode it goes straight to 4.
            if (isOperatorCommunity()) {
                if (getUserName(false) != null && getUserName(false).length != 0) {
                    navigateTo(24);
                    setModified(false);
                    break;
                }
                enterState(24, 4);
                getCurrentMenu().queueNicknameQuery(this);
                break;
            }
            navigateTo(4);
            break;
        default:
            if (isOperatorCommunity()) {
                switch (screenId) {
                case 24:
                    // Row 0 clears the modified flag and row 1 sets it; both continue to screen 4.
                    if (selected == 0) {
                        setModified(false);
                        navigateTo(4);
                        break;
                    }
                    if (selected == 1) {
                        setModified(true);
                        navigateTo(4);
                    }
                    break;
                case 25:
                    if (selected == 0) {
                        navigateTo(26);
                        break;
                    }
                    navigateTo(4);
                    setModified(true);
                    break;
                case 26:
                    // An empty name is ignored. Operators other than CNG, SPR and NXT look up the
                    // name alone and wait with return screen 4; those three move on to password
                    // entry 27.
                    if (getNameInput().length > 0) {
                        if (!getOperatorName().equals("CNG") && !getOperatorName().equals("SPR")
                                && !getOperatorName().equals("NXT")) {
                            getCurrentMenu().queueLookup(new String(getNameInput()), null, this);
                            enterState(26, 4);
                            break;
                        }
                        navigateTo(27);
                    }
                    break;
                case 27:
                    // An empty password is ignored; otherwise name and password are looked up
                    // together, and the waiting screen returns to 27.
                    if (getPasswordInput().length > 0) {
                        getCurrentMenu().queueLookup(new String(getNameInput()), new String(getPasswordInput()), this);
                        enterState(27, 27);
                    }
                    break;
                case 28:
                case 30:
                    navigateTo(4);
                    break;
                case 29:
                    navigateTo(getNextScreen());
                    break;
                case 31:
                    // Clears any earlier request first, then queues the call as 10 - selected; for
                    // example row 3 becomes 7. The row is kept so screen 32 can name it.
                    abortPendingRequest();
                    setSelectedOption(selected);
                    getCurrentMenu().queueCall(10 - selected, null, this);
                    enterState(31, 31);
                    break;
                case 32:
                case 33:
                case 34:
                case 37:
                case 38:
                case 39:
                    navigateTo(36);
                    break;
                case 35:
                    if (!isFinished()) {
                        stepBack();
                        break;
                    }
                    navigateTo(page.getTarget(getBackItem()));
                    break;
                case 36:
                    // Row 1 opens screen 31, and row 0 queues a download that waits with state 35
                    // and returns to 36.
                    if (selected == 1) {
                        navigateTo(31);
                        break;
                    }
                    if (selected == 0) {
                        abortPendingRequest();
                        getCurrentMenu().queueDownload("", 0, this);
                        enterState(35, 36);
                        break;
                    }
                    // For CNG, SPR and NXT, row 3 queues recommendations with return screen 36.
                    // For SPR and NXT, row 2 opens a link. Any other combination does nothing.
                    if (!getOperatorName().equals("SPR") && !getOperatorName().equals("CNG")
                            && !getOperatorName().equals("NXT") || selected != 3) {
                        if (!getOperatorName().equals("SPR") && !getOperatorName().equals("NXT") || selected != 2) {
                            break;
                        }
                        // The link is the lobby URI application property followed by the game main
                        // property, joined with no separator.
                        StringBuffer url = new StringBuffer();
                        url.append(((MIDlet) GameMidlet.getInstance()).getAppProperty("PCS-Game-Lobby-URI"));
                        url.append(((MIDlet) GameMidlet.getInstance()).getAppProperty("PCS-Game-Main"));
                        openLink(url.toString());
                        break;
                    }
                    abortPendingRequest();
                    getCurrentMenu().queueRecommendations(this);
                    enterState(3, 36);
                    break;
                case 44:
                case 45:
                    // When finished, screens 44 and 45 close the menu; before that a command only
                    // calls stepBack.
                    if (isFinished()) {
                        closeMenu();
                        break;
                    }
                    stepBack();
                    break;
                default:
                    break;
                }
            }
            break;
        }
    }

    /**
     * Handles back on screens 3 and 4, and on waiting screen 23 in community mode; other ids do
     * nothing.
     */
    public final void handleBack(int screenId) {
        switch (screenId) {
        case 3:
            if (isResumeRequested()) {
                switchTo(10);
                break;
            }
            navigateTo(5);
            break;
        case 4:
            navigateTo(3);
            break;
        default:
            if (isOperatorCommunity()) {
                switch (screenId) {
                case 23:
                    // Cancels the request and reports -1 to the callback chosen by the stored
                    // request kind; kind 24 passes -1 twice, and kinds 26 and 27 also pass an
                    // operator message.
                    cancelRequest();
                    switch (getCommandKey()) {
                    case 35:
                        onSelect(-1);
                        break;
                    case 3:
                        onIndex(-1);
                        break;
                    case 24:
                        onPair(-1, -1);
                        break;
                    case 26:
                    case 27: {
                        // The message id defaults to 72 and becomes 48 for SPR or NXT, or 68 for
                        // CNG, matching screen 28.
                        int textId = 72;
                        if (!getOperatorName().equals("SPR") && !getOperatorName().equals("NXT")) {
                            if (getOperatorName().equals("CNG")) {
                                textId = 68;
                            }
                        } else {
                            textId = 48;
                        }
                        onCount(-1, new String(selectString(textId, getLangNames(), 1)), -1);
                        break;
                    }
                    case 31:
                        onFlag(-1);
                        break;
                    case 43:
                        onCode(-1);
                        break;
                    default:
                        break;
                    }
                    break;
                default:
                    break;
                }
            }
            break;
        }
    }

    /**
     * Handles periodic ticks: screens 3 and 4 flip blinkVisible and rebuild, and screen 1 counts
     * down; other ids do nothing.
     */
    public final void onTimer(int screenId) {
        if (screenId == 4) {
            blinkVisible = !blinkVisible;
            buildScreen(screenId);
        } else if (screenId == 3) {
            blinkVisible = !blinkVisible;
            buildScreen(screenId);
        } else if (screenId == 1) {
            // Example: a countdown of 1 drops to 0 on this tick and leaves the screen, while 5
            // drops to 4 and the screen is rebuilt to show it.
            countdown--;
            if (countdown <= 0) {
                if (1 == 0) {
                    navigateTo(21);
                } else {
                    refreshView();
                    // When the countdown ends, routing matches the command on screen 21: community
                    // mode goes to 24 or queues a nickname query, otherwise it goes to 4.
                    if (isOperatorCommunity()) {
                        if (getUserName(false) != null && getUserName(false).length != 0) {
                            navigateTo(24);
                            setModified(false);
                        } else {
                            enterState(24, 4);
                            getCurrentMenu().queueNicknameQuery(this);
                        }
                    } else {
                        navigateTo(4);
                    }
                }
            } else {
                buildScreen(screenId);
            }
        }
    }

    /**
     * Handles soft-key commands by comparing the command by reference with the items returned by
     * the abstract getters.
     */
    public final void handleCommandWithTarget(PagedCollection page, int screenId, Object command) {
        switch (screenId) {
        case 1:
            // A command that is neither yes nor no leaves the flag as it was, but the routing
            // below still runs.
            if (command == getYesItem()) {
                setEnabled(true);
            } else if (command == getNoItem()) {
                setEnabled(false);
            }
            if (1 != 0) {
                refreshView();
                // The timer is reset before leaving, and routing then matches the end of the
                // countdown in onTimer.
                resetTimer();
                if (isOperatorCommunity()) {
                    if (getUserName(false) != null && getUserName(false).length != 0) {
                        navigateTo(24);
                        setModified(false);
                        break;
                    }
                    enterState(24, 4);
                    getCurrentMenu().queueNicknameQuery(this);
                    break;
                }
                navigateTo(4);
                break;
            }
            navigateTo(21);
            break;
        case 8:
            if (command == getYesItem()) {
                // A yes calls onDisplayShown; with either answer the flow returns to options
                // screen 7.
                onDisplayShown(GameMidlet.getInstance(), this);
            }
            navigateTo(7);
            break;
        case 9:
            if (command == getYesItem()) {
                refreshView();
                // The action index is cleared before the catalog URL property is opened, and the
                // flow then returns to main menu 5.
                setActionIndex(-1);
                openLink(((MIDlet) GameMidlet.getInstance()).getAppProperty("UNITYGAMECATALOGURL"));
                navigateTo(5);
            }
            break;
        case 16:
            if (command == getYesItem()) {
                GameMidlet.getInstance().destroyApp(true);
            }
            break;
        case 18:
            if (command == getYesItem()) {
                // In community mode with an unmodified nickname, a new game starts at once from
                // stage 0 with the nickname as player name; otherwise the player enters a name on
                // screen 20.
                if (isOperatorCommunity() && !isModified()) {
                    setPlayerName(getUserName(false));
                    CanvasBase.setStage(0);
                    CanvasBase.setSubStage(0);
                    switchTo(10);
                    break;
                }
                navigateTo(20);
                break;
            }
            if (command == getNoItem()) {
                navigateTo(5);
            }
            break;
        case 19:
            if (command == getYesItem()) {
                // The confirmed slot becomes the stage, with sub-stage 0, before the switch to
                // screen 10.
                CanvasBase.setStage(selectedSlot);
                CanvasBase.setSubStage(0);
                switchTo(10);
                break;
            }
            if (command == getNoItem()) {
                navigateTo(6);
            }
            break;
        case 20:
            if (command == getContinueItem()) {
                // An empty name is ignored. Otherwise stage and sub-stage are reset to 0 and the
                // four slot values cleared before the name is stored and the flow switches to 10.
                if (getNameInput().length > 0) {
                    CanvasBase.setStage(0);
                    CanvasBase.setSubStage(0);
                    for (int slot = 0; slot < 4; slot++) {
                        setValue(slot, 0);
                    }
                    setPlayerName(getNameInput());
                    switchTo(10);
                }
                break;
            }
            if (command == getClearItem()) {
                deleteChar();
                break;
            }
            if (command == getBackItem()) {
                navigateTo(5);
            }
            break;
        default:
            if (isOperatorCommunity()) {
                switch (screenId) {
                case 23:
                    if (command == getCancelItem()) {
                        // Cancelling the wait goes to screen 29, whose continue goes on to the
                        // screen stored by enterState.
                        cancelRequest();
                        navigateTo(29);
                    }
                    break;
                case 24: {
                    // Matches handleCommand for screen 24: row 0 clears the modified flag, row 1
                    // sets it, and both go to 4.
                    int selected = page.getSelectedId();
                    if (selected == 0) {
                        setModified(false);
                        navigateTo(4);
                        break;
                    }
                    if (selected == 1) {
                        setModified(true);
                        navigateTo(4);
                    }
                    break;
                }
                case 25:
                    if (command == getSelectItem()) {
                        if (page.getSelectedId() == 0) {
                            navigateTo(26);
                            break;
                        }
                        setModified(true);
                        navigateTo(4);
                    }
                    break;
                case 26:
                    if (command == getSelectItem()) {
                        if (!getOperatorName().equals("CNG") && !getOperatorName().equals("SPR")
                                && !getOperatorName().equals("NXT")) {
                            getCurrentMenu().queueLookup(new String(getNameInput()), null, this);
                            enterState(26, 4);
                            break;
                        }
                        navigateTo(27);
                        break;
                    }
                    if (command == getClearItem()) {
                        deleteChar();
                        break;
                    }
                    // From name entry, back returns to screen 25.
                    if (command == getBackItem()) {
                        navigateTo(25);
                    }
                    break;
                case 27:
                    if (command == getSelectItem()) {
                        getCurrentMenu().queueLookup(new String(getNameInput()), new String(getPasswordInput()), this);
                        enterState(27, 27);
                        break;
                    }
                    if (command == getClearItem()) {
                        deletePasswordChar();
                        break;
                    }
                    if (command == getBackItem()) {
                        navigateTo(26);
                    }
                    break;
                case 31:
                    if (command == getSelectItem()) {
                        int selected = page.getSelectedId();
                        abortPendingRequest();
                        setSelectedOption(selected);
                        getCurrentMenu().queueCall(10 - selected, null, this);
                        enterState(31, 31);
                        break;
                    }
                    // Any command other than select returns to screen 36.
                    navigateTo(36);
                    break;
                case 43:
                    if (command == getYesItem()) {
                        // A yes waits with state 43 and return screen 5 and hands the last score
                        // to onSelectAction; any other command closes the menu.
                        enterState(43, 5);
                        onSelectAction(getLastScore());
                        break;
                    }
                    closeMenu();
                    break;
                default:
                    break;
                }
            }
            break;
        }
    }

    public final void onNavigate() {
        // Goes to the return screen stored by the last enterState call.
        navigateTo(getNextScreen());
    }

    // Remembers the pending request and its return screen, then shows the waiting screen.
    public final void enterState(int newState, int returnScreen) {
        // Both values are stored before navigateTo(23), because handleBack and onNavigate read
        // them while the waiting screen is shown.
        setCommandKey(newState);
        setNextScreen(returnScreen);
        navigateTo(23);
    }

    public final PagedCollection buildConfirmScreen() {
        // The waiting screen has only a cancel key on the right, a single text row and a 60000 ms
        // timeout.
        addHeader(23, -3, null, -3, -1, null, getCancelItem());
        addItem(23, 0, selectString(20, getCommandLabels(), 0), null, -1);
        PagedCollection page = buildPage(23);
        page.setTimeout(60000);
        return page;
    }

    public final void onTextChanged() {
        // Navigating to the current menu id rebuilds it, so the edited name or password text is
        // shown.
        navigateTo(getMenuId());
    }

    public final void onRightSoftKey() {
        // The right soft key moves from name entry 26 to password entry 27, but only for CNG, SPR
        // and NXT, the operators whose form has both fields.
        if (getMenuId() == 26
                && (getOperatorName().equals("CNG") || getOperatorName().equals("SPR") || getOperatorName().equals("NXT"))) {
            navigateTo(27);
        }
    }

    public final void onLeftSoftKey() {
        // The left soft key moves back from password entry 27 to name entry 26 for the same three
        // operators.
        if (getMenuId() == 27
                && (getOperatorName().equals("CNG") || getOperatorName().equals("SPR") || getOperatorName().equals("NXT"))) {
            navigateTo(26);
        }
    }

    public final void showMessage(char[] name, int score) {
        // Records a finished score only while the nickname is not marked modified. Community mode
        // stores just the score. Otherwise the entry goes into the local table, with "DEFAULT" for
        // a null or empty name, and a ranked entry also clears the action index.
        if (!isModified()) {
            if (isOperatorCommunity()) {
                setLastScore(score);
            } else {
                if (name == null || name.length == 0) {
                    name = "DEFAULT".toCharArray();
                }
                setLastRank(insertEntry(name, score));
                setLastScore(score);
                if (getLastRank() != -1) {
                    setActionIndex(-1);
                }
            }
        }
    }

    // Inserts the entry in descending score order; returns its 1-based rank or -1.
    public final int insertEntry(char[] name, int score) {
        // Walks to the first stored score strictly below the new one, so ties keep earlier entries
        // ahead. Example: scores 90, 70, 50 and a new 70 give index 2, rank 3 and the table 90,
        // 70, 70, with 50 dropped. A score no higher than any entry returns -1 and leaves both
        // arrays as they were.
        int rank = -1;
        int index = 0;
        while (index < getScores().length) {
            if (score <= getScores()[index]) {
                index++;
                continue;
            }
            // Moving length - index - 1 elements keeps the copy in bounds and drops the last
            // entry, for names and scores alike.
            System.arraycopy(getScoreNames(), index, getScoreNames(), index + 1, getScoreNames().length - index - 1);
            System.arraycopy(getScores(), index, getScores(), index + 1, getScores().length - index - 1);
            getScoreNames()[index] = name;
            getScores()[index] = score;
            rank = index + 1;
            break;
        }
        return rank;
    }

    /**
     * Builds "<position><string 94> <name> <string 93> <score>" with the name cut by truncate to
     * three characters; position 2, name "ANNA" and score 500 put "2", the cut name and "500" in
     * those places.
     */
    private char[] formatEntry(int position, char[] name, int score) {
        StringBuffer sb = new StringBuffer();
        sb.append(position);
        sb.append(selectString(94, getLangNames(), 1));
        sb.append(" ");
        sb.append(truncate(name, 3));
        sb.append(" ");
        sb.append(selectString(93, getLangNames(), 1));
        sb.append(" ");
        sb.append(score);
        return sb.toString().toCharArray();
    }

    /**
     * A name longer than maxLength keeps its first maxLength characters followed by command label
     * 25; a shorter non-empty name is kept whole, and an empty one gives an empty array.
     */
    private char[] truncate(char[] text, int maxLength) {
        StringBuffer sb = new StringBuffer();
        if (text.length > maxLength) {
            sb.append(text, 0, maxLength);
            sb.append(selectString(25, getCommandLabels(), 0));
        } else if (text.length > 0) {
            sb.append(text, 0, text.length);
        }
        return sb.toString().toCharArray();
    }

    public final int countEntries() {
        int count;
        // Counts from index 0 and stops at the first null name or at 10, whichever comes first.
        for (count = 0; count < 10 && getScoreNames()[count] != null; count++) {
        }
        return count;
    }

    public char[][] getLangNames() {
        return langNames;
    }

    public void setLangNames(char[][] langNames) {
        this.langNames = langNames;
    }

    /**
     * Returns false when the microedition.platform property starts with one fixed device prefix;
     * otherwise returns true only when the catalog URL application property is set.
     */
    private boolean isCatalogAvailable() {
        String platform = System.getProperty("microedition.platform");
        if (platform != null && platform.startsWith("Nokia6600/3")) {
            return false;
        }
        return ((MIDlet) GameMidlet.getInstance()).getAppProperty("UNITYGAMECATALOGURL") != null;
    }

    public final int getCommandKey() {
        // Exposes the request kind stored by enterState, which handleBack switches on.
        return state;
    }

    private void setCommandKey(int state) {
        this.state = state;
    }

    private int getNextScreen() {
        return nextScreen;
    }

    private void setNextScreen(int nextScreen) {
        this.nextScreen = nextScreen;
    }

    public final Image getBackgroundImage() {
        return backgroundImage;
    }

    private void setBackgroundImage(Image backgroundImage) {
        this.backgroundImage = backgroundImage;
    }

    public final char[][] getScoreNames() {
        return scoreNames;
    }

    public final void setScoreNames(char[][] names) {
        scoreNames = names;
    }

    public final int[] getScores() {
        return scores;
    }

    public final void setScores(int[] scores) {
        this.scores = scores;
    }

    public final int getLastScore() {
        return lastScore;
    }

    private void setLastScore(int lastScore) {
        this.lastScore = lastScore;
    }

    public final int getLastRank() {
        return lastRank;
    }

    private void setLastRank(int lastRank) {
        this.lastRank = lastRank;
    }

    public final int getSelectedOption() {
        return selectedOption;
    }

    private void setSelectedOption(int selectedOption) {
        this.selectedOption = selectedOption;
    }

    public final char[][] getFooterText() {
        return footerText;
    }

    private void setFooterText(char[][] footerText) {
        this.footerText = footerText;
    }

    public final boolean isBlinkVisible() {
        return blinkVisible;
    }

    public final boolean isPending() {
        return pending;
    }

    public final void setPending(boolean pending) {
        this.pending = pending;
    }

    public final TileMap getFrontend() {
        return frontend;
    }

    public final void setFrontend(TileMap frontend) {
        this.frontend = frontend;
    }

    public final AnimPlayer getFrontendAnim() {
        return frontendAnim;
    }

    public final void setFrontendAnim(AnimPlayer frontendAnim) {
        this.frontendAnim = frontendAnim;
    }

    /**
     * Called after the language or enabled flag changes and before the next screen is shown.
     */
    public abstract void refreshView();

    public abstract void resetTimer();

    public abstract String getHeaderText();

    public abstract String getBodyText();

    public abstract String getHintText();

    /**
     * Receives either the name typed on screen 20 or the community nickname from
     * getUserName(false).
     */
    public abstract void setPlayerName(char[] name);

    public abstract void setIcon(Image icon);

    public abstract char[] getPlayerName();

    public abstract void closeMenu();

    /**
     * Must return a char array, since buildTextScreen casts the result to one.
     */
    public abstract Object getAboutArgument();

    /**
     * handleCommandWithTarget compares these items with == against the command it receives, so
     * each getter has to return the same object on every call.
     */
    public abstract Object getSelectItem();

    public abstract Object getYesItem();

    public abstract Object getNoItem();

    public abstract Object getContinueItem();

    public abstract Object getDoneItem();

    public abstract Object getClearItem();

    public abstract Object getCancelItem();

    public abstract Object getForwardItem();
}
