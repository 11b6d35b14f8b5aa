/*
 * Runs a MIDP game canvas through numbered screens kept on a ten-slot stack. switchTo replaces the
 * top entry, pushState and popState move it, and every change goes through onStateChange, which
 * queues numbered load events and picks menus. Each onTick first handles the save requests raised
 * by refreshView and resetTimer, then drains the event queue through runEvent for up to 100 ms.
 * Loading screens wait for getProgress to return -4096 before moving on, and drawContent draws a
 * progress bar from the same value. readState and writeState, like readOptions and writeOptions,
 * must keep the same field order for saved data to round-trip.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

//---------------------------------------------------------------------

/**
 * Screen state manager: drives loading, splash, menus, stats
 * and in-game screens through a stack of screen states.
 */
public class GameScreen extends StatsScreen {

    // Queue/state flags
    private boolean eventsPaused = false;
    /**
     * Ring buffer of pending event ids. It is set to null when the last event runs, and
     * enqueueEvent allocates a fresh 10-slot array when the count is 0.
     */
    private int[]   eventQueue;
    /**
     * Index in eventQueue of the next event runEvent will handle.
     */
    private int     eventHead;
    /**
     * Events still waiting. Zero means the buffer may be null.
     */
    private int     eventCount;
    /**
     * Events queued since the queue was last empty. With eventCount it gives the progress
     * fraction, and onTick resets it once nothing is pending.
     */
    private int     eventTotal;
    /**
     * When nonzero, getProgress starts the bar at this value and spreads the batch fraction over
     * the remaining span up to 4096.
     */
    private int     pendingTicks; // fixed-point 0..4096

    /**
     * Cleared by every enqueueEvent. While true and pendingTicks is nonzero, getProgress reports
     * pendingTicks alone.
     */
    private boolean queueSettled;

    /**
     * Screen ids. The entry at stackTop is the current screen. All slots start at 0, so the first
     * screen is 0.
     */
    private int[]    stateStack     = new int[10];
    /**
     * Index of the current screen in stateStack. Callers must keep it between 0 and 9, because
     * pushState and popState index the array directly.
     */
    private int      stackTop;

    /**
     * Text table that event 0 fills through loadText(0). selectString reads rows from it, and it
     * stays null until that event runs.
     */
    private char[][] labels;
    private Font     font;
    private Font     titleFont;
    /**
     * Set to /iplay.png while screen 0 ticks and drawn centred on screen 1. It is cleared when the
     * splash ends or when screen 1 leads to screen 5.
     */
    private Image         backImage;
    /**
     * These objects are filled by event 8 with selectString results from the label table. Several
     * getters below return the same field under different names; for example, scores backs both
     * getSelectItem and getYesItem.
     */
    public  Object   scores;
    public  Object   sprites;
    public  Object   highlight;
    public  Object   help;
    public  Object   palette;
    public  Object   cursor;
    public  Object   icons;
    public  Object   config;
    public  Object   messages;
    public  Object   menu;
    /**
     * Label rows 31 and 32 from event 8, returned by getSoundLabel and getMusicLabel respectively.
     */
    public  char[]   title;
    public  char[]   subtitle;
    /**
     * Reset to an empty array by event 1, and after the stats screen completes a run of four
     * stages.
     */
    private char[]   playerName;
    /**
     * Milliseconds spent on screen 2. onTick adds a fixed 150 per tick there.
     */
    private int      timer;
    /**
     * Menu id saved by handleSelect before screen 13 opens. Leaving 13 back to screen 5 navigates
     * to it.
     */
    private int      level;
    private Image         splashImage;
    private Image         menuBackImage;
    private Random   random;

    // Track repainting intervals
    public static long lastFrameTime;

    /**
     * Set when screen 7 is entered from screen 10. The next 10-to-9 switch then pushes 7 again
     * instead of starting play.
     */
    private boolean pendingStart;
    /**
     * Set by refreshView. The next onTick calls onKeyIndex(-1), and until then drawContent shows
     * only a message box.
     */
    private boolean loadPending;
    /**
     * Set by resetTimer. The next onTick calls handleIndex(-1) with the same drawing effect as
     * loadPending.
     */
    private boolean restartPending;
    /**
     * Toggled by onItemSelected actions and read through isCheatEnabled and isDebugEnabled.
     */
    private boolean cheatEnabled;
    private boolean debugEnabled;

    //---------------------------------------------------------------------
    public GameScreen() {
        // Starts the clock that drawContent compares against, so the first play frame is not
        // treated as following a long gap.
        lastFrameTime = System.currentTimeMillis();
    }

    //==================================================================
    // State persistence
    //==================================================================

    public final void readState(DataInputStream din) throws IOException {
        // Fields are read in exactly the order writeState writes them: stage, sub-stage, four
        // values, time sum, streak, power level, base score, bonus, max stage, player name, score
        // table, text, action index. Any change must be mirrored there, or later fields will
        // misalign.
        GameScreen.setStage(din.readInt());
        GameScreen.setSubStage(din.readInt());
        for (int i = 0; i < 4; i++) {
            setValue(i, din.readInt());
        }
        setTimeSum(din.readInt());
        setStreak(din.readInt());
        setPowerLevel(din.readInt());
        setBaseScore(din.readInt());
        setBonus(din.readInt());
        GameScreen.setMaxStage(din.readInt());
        setPlayerName(din.readUTF().toCharArray());
        // Array sizes come from the stream. A count of 0 gives empty arrays, and a negative count
        // makes the array allocation throw NegativeArraySizeException.
        int scoreCount = din.readInt();
        setScoreNames(new char[scoreCount][]);
        setScores(new int[scoreCount]);
        for (int i = 0; i < scoreCount; i++) {
            getScoreNames()[i]  = din.readUTF().toCharArray();
            getScores()[i] = din.readInt();
        }
        // The text written here comes from getUserName(false) in writeState and is restored
        // through setText.
        setText(din.readUTF().toCharArray());
        setActionIndex(din.readInt());
    }

    /**
     * Reads the boolean and the language index in the order writeOptions writes them.
     */
    public void readOptions(DataInputStream din) throws IOException {
        setEnabled(din.readBoolean());
        setLangIndex(din.readInt());
    }

    public final boolean handleIndex(int levelId) {
        // The result is writeRecords's result; false makes onTick open menu 21.
        return writeRecords(levelId);
    }

    /**
     * Mirrors readState field for field. A null score array is written as a count of 0 with no
     * entries, which readState turns back into empty arrays.
     */
    public final void writeState(DataOutputStream dos) throws IOException {
        dos.writeInt(GameScreen.getStage());
        dos.writeInt(GameScreen.getSubStage());
        for (int i = 0; i < 4; i++) {
            dos.writeInt(getValue(i));
        }
        dos.writeInt(getTimeSum());
        dos.writeInt(getStreak());
        dos.writeInt(getPowerLevel());
        dos.writeInt(getBaseScore());
        dos.writeInt(getBonus());
        dos.writeInt(GameScreen.getMaxStage());
        dos.writeUTF(new String(getPlayerName()));
        dos.writeInt(getScores() == null ? 0 : getScores().length);
        for (int i = 0; i < (getScores() == null ? 0 : getScores().length); i++) {
            // getScoreNames needs at least as many elements as getScores, and each must be
            // non-null, or new String throws.
            dos.writeUTF(new String(getScoreNames()[i]));
            dos.writeInt(getScores()[i]);
        }
        // Paired with setText in readState. The player name was written separately above.
        dos.writeUTF(new String(getUserName(false)));
        dos.writeInt(getActionIndex());
    }

    /**
     * Passes the event id straight to writeSettings. onTick calls it with -1 for a pending
     * refresh, and a false result opens menu 21.
     */
    public boolean onKeyIndex(int eventId) {
        return writeSettings(eventId);
    }

    /**
     * Writes the boolean flag and then the language index, the order readOptions expects.
     */
    public void writeOptions(DataOutputStream dos) throws IOException {
        dos.writeBoolean(isEnabled());
        dos.writeInt(getLangIndex());
    }

    //==================================================================
    // Tick: advance animations and process pending queue
    //==================================================================

    public final void onTick(int elapsed) { try {

        // Both flags are handled at the start of the next tick. Until then, drawContent shows only the
        // message box. A false result opens menu 21.
        if( loadPending ) {
            if(!onKeyIndex( -1 ))
                navigateTo( 21 );
            // The flag is cleared whatever the save returned, so a failed save is not retried on
            // every tick.
            loadPending = false;
        }

        if( restartPending ) {
            if(!handleIndex( -1 ))
                navigateTo( 21 );
            restartPending = false;
        }

        // run queued load events for at most 100 ms per tick
        if(!eventsPaused && eventCount > 0) {
            // At least one event runs per tick, and more run while less than 100 ms has passed, so
            // one slow event can overrun the budget. A false runEvent throws before eventHead
            // advances; the catch at the end of onTick swallows it and skips the rest of the tick,
            // and the same event is retried next tick.
            long startTime = System.currentTimeMillis();
            do {
                if(!runEvent( eventQueue[ eventHead ] ))
                    throw new IllegalArgumentException( "Unable to load event id = " + eventQueue[ eventHead ] );
                // Wraps to slot 0 after the last slot of the ring.
                eventHead = ( eventHead + 1 ) % eventQueue.length;
                eventCount--;
                if(eventCount <= 0) {
                    eventCount = 0;
                    // eventTotal keeps its value here, so until the next tick getProgress still
                    // reports the batch as complete rather than -4096.
                    eventQueue = null;
                    break;
                }
            } while(System.currentTimeMillis() - startTime < 100);
        } else {
            // Resetting the total makes getProgress return -4096. A loading screen therefore
            // switches on the tick after its last event runs, not on the same tick.
            eventTotal = 0;
        }

        // The current screen id is the top of the state stack.
        int screenId = getItemCount();
        // Every screen except play advances by a fixed 150 ms, whatever the real elapsed time. The
        // splash therefore passes 2000 ms on its 14th tick: 13 × 150 = 1950 and 14 × 150 = 2100.
        if ( screenId != 9 )
            elapsed = 150;

        switch ( screenId ) {

            case 2:
                setSplashTimer( getSplashTimer() + elapsed );

                blinkVisible = true;

                // The splash waits until loading is done and then leaves for screen 5 once 2000 ms
                // have passed or isActive(14) is true.
                if ( getProgress() == -4096 )
                    if ( getSplashTimer() > 2000 || isActive( 14 ) ) {
                        setBackImage( null );
                        switchTo( 5 );
                    }
                break;

            case 0:
                // The image is loaded only once. The switch to screen 1 waits for any batch to
                // finish, and that switch queues the startup events through onStateChange.
                if ( backImage == null )
                    setBackImage( ResourceLoader.loadImage( "/iplay.png" ) );
                if ( getProgress() == -4096 )
                    switchTo( 1 );
                break;

            // These loading screens move to the menu screen once their batch is done.
            case 1:
            case 3:
            case 11:
                if ( getProgress() == -4096 )
                    switchTo( 5 );
                break;

            case 12:
                if ( getProgress() == -4096 )
                    switchTo( 5 );
                break;

            // Screen 4 leads to screen 6 rather than 5.
            case 4:
                if ( getProgress() == -4096 )
                    switchTo( 6 );
                break;

            // Menu screens animate their pages with the fixed 150 ms step.
            case 5:
            case 6:
            case 7:
            case 13:
                updatePage( elapsed );
                break;

            // Screen 10 loads play resources (events 10 to 14 from onStateChange) and then starts
            // play.
            case 10:
                if ( getProgress() == -4096 )
                    switchTo( 9 );
                break;

            case 9:
                // Only this path receives the caller's real elapsed time.
                updatePlay( elapsed );
                break;

            case 8:
                this.update( elapsed );
                break;
        }

    } catch ( Exception e ) {}
    }

    //==================================================================
    // Render: draw screen by state
    //==================================================================

    public final void drawContent(Graphics g) { try {

        // While a save is pending, only a box with label row 0 is drawn and the screen's own
        // content is skipped.
        if( restartPending || loadPending ) {
            char[] text = selectString( 0, getCommandLabels(), 0 );
            // Because + binds tighter than >>, y is (208 + font height) / 2; a 12-pixel font gives
            // 110.
            int y = 208 + getFont().getLength() >> 1;

            paintBox( g, 0, y - getRowHeight(), 176, measureRows( 1 ), false );
            // 88 is half the 176-pixel width, so the text is centred. Anchor 20 is Graphics.TOP |
            // Graphics.LEFT.
            getFont().draw( g, text, 0, text.length, 88 - getFont().measure( text, 0, text.length ) / 2, y - getFont().getLength(), 20 );

            return;
        }

        int screenId = getItemCount();
        switch ( screenId ) {

            case 2:
            case 4:
            case 11:
            case 10:
            case 3:
            case 1:
            case 12: {
                // Screen 2 keeps whatever is beneath, screen 1 gets a white background with its
                // back image, and the other loading screens get black.
                if(screenId != 2 && screenId != 1) {
                    g.setColor(0x000000);
                    g.fillRect(0, 0, 176, 208);
                } else if(screenId == 1) {
                    g.setColor(0xFFFFFF);
                    g.fillRect(0, 0, 176, 208);
                    if(getBackImage() != null)
                        g.drawImage (getBackImage(), 88 - (getBackImage().getWidth() / 2), 104 - (getBackImage().getHeight() / 2), 20);
                }

                int progress = getProgress();
                // The caption and bar appear only while a batch is running.
                if(progress != -4096) {
                    int barHeight = 176;

                    if(screenId != 1) {
                        // Screen 10 shows label row 22 and the others row 23, in a box whose top
                        // is one row height above y 176.
                        char[] text = ( screenId == 10 ) ? selectString( 22, getCommandLabels(), 0 ) : selectString( 23, getCommandLabels(), 0 );

                        paintBox( g, 0, barHeight - getRowHeight(), 176, measureRows( 1 ), false );
                        g.setColor( 0x000000 );
                        getFont().draw( g, text, 0, text.length, 88 - getFont().measure( text, 0, text.length ) / 2, barHeight - getFont().getLength(), 20 );
                    }

                    // The 123×8 outline sits at (26, 179), and the fill starts 2 pixels inside at
                    // (28, 181) with height 5.
                    barHeight += 3;
                    int barWidth = 26;
                    int buffHeight = 8;
                    int buffWidth = 123;

                    if(screenId == 1)
                        g.setColor(0x000000);
                    else
                        g.setColor(0xFFFFFF);

                    g.drawRect(
                        barWidth,
                        barHeight,
                        buffWidth,
                        buffHeight
                    );

                    barWidth = 28;
                    barHeight += 2;
                    buffHeight = 5;

                    g.setColor(0xAB0009);

                    // 491520 is 120 << 12. With progress on a 4096-means-one scale, full progress
                    // fills 120 pixels and half progress (2048) fills 60.
                    g.fillRect(
                        barWidth,
                        barHeight,
                        FixedPoint.mul( 491520, progress ) >> 12,
                        buffHeight
                    );
                }
                break;
            }

            case 13:
            case 6:
            case 5:
            case 7:
                // Menu screens draw their pages through drawMenu.
                drawMenu( g );
                break;

            case 8:
                this.render( g );
                break;

            case 9:
                paintPlay( g );
                break;
        }

        long currentTime = System.currentTimeMillis();
        // On the play screen, a gap of more than 4000 ms since the previous draw runs the canvas
        // hideNotify and showNotify handlers in turn.
        if(currentTime - lastFrameTime > 4000 && screenId == 9) {
            this.hideNotify();
            this.showNotify();
        }

        // The timestamp is updated after every completed draw, on every screen, so only a long gap
        // within play triggers the handlers above.
        lastFrameTime = System.currentTimeMillis();

       } catch( Exception e ) {}
    }

    public final void handleSelect() {
        // Screens 10 and 9 call ensureMenu. Screen 2, or screen 5 showing menu 4, 3 or 1, saves
        // the menu id and pushes screen 13. onStateChange later uses that id to return to the same
        // menu when 13 is popped.
        int screenId = getItemCount();

        if ( screenId == 10 || screenId == 9 ) {
            ensureMenu();
        } else if (screenId == 2 || (screenId == 5 && (getMenuId() == 4 || getMenuId() == 3 || getMenuId() == 1)) ) {
            setLevel( getMenuId() );
            pushState( 13 );
        }
    }

    public int getFrameInterval() {
        return 100;
    }

    public void onItemSelected(String action) {
        // This is the action registered by event 1. It clears the text, then saves records with
        // handleIndex(-1).
        if (action.equals("#3000")) {
            setText( (char[]) null );

            handleIndex( -1 );
        } else if ( action == "#0627" ) {
            setCheatEnabled( !isCheatEnabled() );
        } else if ( action == "#7569" ) {
            setDebugEnabled( !isDebugEnabled() );
        } else if ( action == "#6736" ) {
            // Raises the stored max stage to 3.
            GameScreen.setMaxStage( 3 );
        } else if ( getItemCount() == 9 && getPlayPhase() == 1 ) {
            if ( action == "#3245" ) {
                changeState( 2 );
            } else if ( action == "#7547" ) {
                // Outside state 6, this completes the current level and moves to the next if
                // another layer exists; on the last layer it calls changeState(1).
                if(getState() != 6) {
                    if(getCurrentLayer() + 1 < getLevelCount()) {
                        completeLevel( false );
                        nextLevel();
                    } else
                        changeState( 1 );
                }
            } else if ( action == "#9464" ) {
                changeState( 1 );
            } else if ( action == "#0343" ) {
                setState( 0 );
            } else if ( action == "#0463" ) {
                toggleInvincible();
            }
        }  else if(getItemCount() == 9 && getPlayPhase() == 2 && getMapId() == 1 && action == "#8398")
            changeState(1);
    }

    //==================================================================
    // State transitions and menu construction
    //==================================================================

    public final void switchTo( int newState ) {
        // Only the top entry changes, so the stack depth stays the same. onStateChange runs after
        // the new id is stored, so getItemCount inside the handlers already returns the new
        // screen.
        int stateId = stateStack[stackTop];

        stateStack[stackTop] = newState;
        onStateChange(stateId, newState);
    }

    public final void closeMenu() {
        // Stage 0 returns to screen 3, which resets play and reloads menu data. Any other stage
        // goes to screen 10, which loads play resources.
        if (GameScreen.getStage() == 0)
            switchTo( 3 );
        else
            switchTo( 10 );
    }

    public final void pushState( int newState ) {
        // The old entry stays below the new one, so popState can return to it.
        int stateId = stateStack[stackTop];
        stackTop++;
        stateStack[stackTop] = newState;
        onStateChange(stateId, newState);
    }

    public final int popState() {
        // --stackTop is evaluated before the call, so the handlers receive the old top as from and
        // already see the restored screen as current. It must follow a push; at depth 0 the index
        // would become -1.
        onStateChange( stateStack[stackTop], stateStack[--stackTop] );

        return stateStack[stackTop];
    }

    /**
     * Returns the current screen id, not a count.
     */
    public final int getItemCount() {
        return stateStack[stackTop];
    }

    public final void onStateChange(int from, int stateId) {
        // Events queued here only run later, from onTick, so a screen cannot use the resources
        // they load until its progress reaches -4096.
        switch ( stateId ) {
            case 1:
                // Startup batch for screen 1. Event 9 sets up languages and fonts, and event 1
                // sets defaults before events 7 and 6 call readRecords and readSettings. Event 5
                // is added only for the operator community.
                if(isOperatorCommunity())
                    enqueueEvent(5);

                enqueueEvent(9);

                enqueueEvent(1);

                enqueueEvent(2);

                enqueueEvent(7);

                enqueueEvent(6);

                // Event 0 loads the labels that event 8 reads through getCommandLabels, so it must stay
                // queued before 8.
                enqueueEvent(0);

                enqueueEvent(8);
                enqueueEvent(3);
                enqueueEvent(4);

            break;

            case 6:
                // With an operator community and an unmodified build, menu 43 opens; for the two
                // named operator ids it opens through enterState and then onSelectAction with the
                // last score. Otherwise menu 11 opens.
                if(isOperatorCommunity() && !isModified())
                    if(getOperatorName().equals("SPR") || getOperatorName().equals("NXT")) {
                        enterState(43, 5);
                        onSelectAction(getLastScore());
                    } else
                        navigateTo(43);
                else
                    navigateTo(11);
            break;

            case 3:
                // Returning to menus resets play, rebuilds menus and frees text. The player stops
                // only when coming from play (9) or the pause screen (7), and event 4 is queued so
                // onTick can move on to screen 5.
                resetPlay();
                initMenus();
                releaseText();

                if(from == 9 || from == 7)
                    stopPlayer();

                setFirst( (Object) null );
                setSecond( null );

                enqueueEvent(4);
            break;

            case 5:
                // The menu shown on screen 5 depends on the previous screen. Coming from the
                // splash leaves the menu unchanged.
                if(from == 2)
                    return;

                else if(from == 6)
                    navigateTo(5);

                else if(from == 3) {
                    navigateTo(5);
                } else if(from == 1) {
                    setBackImage(null);

                    // Example: multi-language, no language chosen and not in IPC mode sets index
                    // 0, so the check below fails and menu 1 opens. In IPC mode the index stays -1
                    // and language menu 0 opens.
                    if(isMultiLang() && getLangIndex() == -1 && !isIpcMode())
                        setLangIndex(0);

                    if(isMultiLang() && getLangIndex() == -1)
                        navigateTo(0);
                    else
                        navigateTo(1);
                } else if(from == 11) {
                    navigateTo(7);
                } else if(from == 12)
                    navigateTo(1);
                else if(from == 13)
                    navigateTo( getLevel() );
            break;

            case 8: //stats state
                // Stats screen: the current stage's value keeps the better of its old value and
                // computeScore().
                setup();
                accumulate();
                if( ( getValue( GameScreen.getStage() ) < computeScore() ) )
                    setValue( GameScreen.getStage(), computeScore() );

                // Stage 3 gives 3 + 1 >= 4, so the stage wraps to 0 and the run counts as
                // complete. Stages 0 to 2 simply advance.
                boolean higherStreak = ( GameScreen.getStage() + 1 >= 4 ) ? true : false;
                if(higherStreak)
                    GameScreen.setStage(0);
                else
                    GameScreen.setStage(GameScreen.getStage() + 1);

                GameScreen.setSubStage(0);
                // After a wrap the stage is 0 and cannot exceed the max, so the max only grows on
                // an advance.
                if(GameScreen.getStage() > GameScreen.getMaxStage())
                    GameScreen.setMaxStage(GameScreen.getStage());

                // Operator-community builds show the message after every stage unless modified;
                // other builds show it only after a complete run. Both clear the player name after
                // a complete run.
                if(isOperatorCommunity()) {
                    if(!isModified())
                        showMessage(getUserName(false), sumValues());

                    if(higherStreak)
                        setPlayerName(new char[0]);

                } else if(higherStreak) {
                    showMessage(getPlayerName(), sumValues());
                    setPlayerName(new char[0]);
                }

                // Saves the updated values and stages.
                handleIndex(-1);
            break;

            case 9:

                // A pause that was requested during loading is reopened by pushing screen 7 on top
                // of play, without starting play.
                if(from == 10 && pendingStart) {
                    pendingStart = false;
                    pushState(7);
                } else {
                    clearInputFlags();
                    startPlay();

                    if(from == 10)
                        resetAll();
                }

            break;

            case 10:
                // Returning from pause skips the reload. Otherwise the menu is released and play
                // events 10 to 14 are queued. Sound 0 is started in both cases.
                if(from != 7) {
                    unloadMenu();
                    setEffect(-1);
                    resetMenu();
                    releaseText();
                    enqueueEvent(10);
                    enqueueEvent(11);
                    enqueueEvent(12);
                    enqueueEvent(13);
                    enqueueEvent(14);
                }

                play(0, 1);
                setFirst( (Object) null );
                setSecond( null );
            break;

            case 11:
            case 12:
                // Event 0 must run before event 8, which reads the labels it loads.
                enqueueEvent(0);
                enqueueEvent(8);
                enqueueEvent(4);
            break;

            case 13:
                // Screen 13 shows menu 2, built by createPage as a header plus one language entry.
                navigateTo(2);
            break;

            case 7:
                // Screen 7 acts only when reached from loading (10) or play (9).
                if(from != 9 && from != 10)
                    break;

                if(from == 10) {
                    // Pausing during loading pops straight back to screen 10 so loading continues.
                    // The flag makes the later switch to play push screen 7 again.
                    pendingStart = true;
                    popState();
                    break;
                }

                if(from == 9)
                    stopPlayer();

                // Pausing from play stops the player and shows menu 40.
                navigateTo(40);
            break;

            case 2:
                setFirst( (Object) null );
                setSecond( null );
            break;

            case 4:
                setFirst( (Object) null );
                setSecond( null );

                enqueueEvent(4);
            break;

            default:
                break;
        }
    }

    //==================================================================
    // Event queue
    //==================================================================

    public final void enqueueEvent( int id ) {
        // Any new event clears the settled flag, so getProgress goes back to scaling the batch
        // fraction.
        queueSettled = false;

        // An empty queue starts a new batch: a fresh 10-slot buffer, head at 0 and total at 0.
        if(eventCount == 0) {
            eventQueue = new int[10];
            eventHead = 0;
            eventTotal = 0;
        }

        // grow the ring buffer, unrolling it to start at index 0
        int bufferSize = eventQueue.length;
        // When the buffer is full, it grows by 10 and is unrolled so the oldest event sits at
        // index 0. Example: with length 10, head 7 and count 10, slots 7 to 9 move to 0 to 2,
        // slots 0 to 6 move to 3 to 9, and the new id lands in slot 10.
        if ( eventCount == bufferSize ) {
            int free = bufferSize - eventHead;
            int[] resizedEvents = new int[ bufferSize + 10 ];
            System.arraycopy( eventQueue, eventHead, resizedEvents, 0, free );
            System.arraycopy( eventQueue, 0, resizedEvents, free, eventHead );
            eventQueue = resizedEvents;
            eventHead = 0;
            bufferSize += 10;
        }

        // The tail slot is the head plus the count, wrapped around the buffer length.
        int bufferEnd = ( eventHead + eventCount ) % bufferSize;

        eventQueue[bufferEnd] = id;
        eventCount++;
        // Events added while a batch runs raise the total as well, so the bar can move back.
        eventTotal++;
    }

    /**
     * -4096 means no load batch is running. The screens in onTick wait for this exact value
     * before moving on.
     */
    public final int getProgress() {
        if ( eventTotal == 0 )
            return -4096;

        // Done events over the total, on a 4096 scale; for example, 10 events with 4 left give six
        // tenths, about 2457.
        int fraction = FixedPoint.div( ( eventTotal - eventCount ) << 12, eventTotal << 12 );
        if ( pendingTicks == 0 )
            return fraction;

        if ( queueSettled )
            return pendingTicks;

        // The batch fraction fills the span above pendingTicks. With pendingTicks 1024 and
        // fraction 2048, 3072 × 0.5 + 1024 = 2560.
        int progress = FixedPoint.mul( 4096 - pendingTicks, fraction ) + pendingTicks;
        return progress;
    }

    // <summary>
    // Loads the specified event.
    // </summary>
    // <param name="eventId">The event id.</param>
    // <returns><b>true</b> if the function succeeded.</returns>
    public final boolean runEvent( int eventId ) {
        boolean result = true;

        // Unknown ids fall to the default and return true, so the queue still moves past them.
        switch ( eventId ) {
                case 7:
                readRecords();
                break;

                case 6:
                readSettings();
                break;

                case 2:
                case 4:
                // Only these ids and 10 to 14 can return false, which makes onTick throw and retry
                // the event.
                result = this.handleSplash(eventId);
                break;

                case 8:
                // Several fields share a row; for example, row 26 fills scores, highlight, help
                // and messages, and row 27 fills palette, cursor and menu.
                setScores( selectString( 26, getCommandLabels(), 0 ) );
                setSprites( selectString( 29, getCommandLabels(), 0 ) );
                setHighlight( selectString( 26, getCommandLabels(), 0 ) );
                setHelp( selectString( 26, getCommandLabels(), 0 ) );
                setPalette( selectString( 27, getCommandLabels(), 0 ) );
                setCursor( selectString( 27, getCommandLabels(), 0 ) );
                setIcons( selectString( 30, getCommandLabels(), 0 ) );
                setConfig( selectString( 28, getCommandLabels(), 0 ) );
                setMessages( selectString( 26, getCommandLabels(), 0 ) );
                setMenu( selectString( 27, getCommandLabels(), 0 ) );
                setTitle( selectString( 31, getCommandLabels(), 0 ) );

                setSubtitle( selectString( 32, getCommandLabels(), 0 ) );
                break;

                case 0:
                setLabels( loadText(0) );
                break;

                case 1:
                // Event 1 sets up defaults: random seed, images, level data, menus, empty name,
                // four zeroed values and a 10-entry score table.
                setRandom( new Random( System.currentTimeMillis() ) );
                setIcon(ResourceLoader.loadImage("/splash.png"));
                setMenuBackImage(ResourceLoader.loadImage("/menuBack.png"));
                this.loadLevelData( (DataInputStream) null );
                initMenus();
                setPlayerName( new char[0]);
                setValues( new int[4] );

                setEnabled(false);

                registerResource("#3000");
                setActionIndex(-1);

                setPendingIndex(-1);
                setLangIndex(-1);
                initKeys();
                setTextLimit(8);
                setScoreNames(new char[10][]);
                setScores(new int[10]);
                // The table is seeded with ten entries scoring from 450 down to 25 only while it
                // holds no entries.
                if (countEntries() == 0) {
                    insertEntry( "ZED".toCharArray(), 450 ); // insertScore
                    insertEntry( "KIT".toCharArray(), 400 ); // insertScore
                    insertEntry( "REX".toCharArray(), 350 ); // insertScore
                    insertEntry( "NOVA".toCharArray(), 300 ); // insertScore
                    insertEntry( "ACE".toCharArray(), 250 ); // insertScore
                    insertEntry( "DUKE".toCharArray(), 200 ); // insertScore
                    insertEntry( "REX".toCharArray(), 150 ); // insertScore
                    insertEntry( "ECHO".toCharArray(), 100 ); // insertScore
                    insertEntry( "BLAZE".toCharArray(), 50 ); // insertScore
                    insertEntry( "PHOENIX".toCharArray(), 25 ); // insertScore
                }
                break;

                case 9: {
                // loadFonts must run before the Font objects are built from ids 72 and 73. Font 72
                // becomes both the renderer and the main font, and font 73 the title font.
                loadLanguages();
                loadFonts();
                Font plainFont = new Font(72);
                setFontRenderer(plainFont);
                setFont(plainFont);
                setTitleFont(new Font(73));
                break;
                }

                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                result = loadPlayResource( eventId );
                break;

                case 3: //audio
                // Each pair is a resource path and its MIME type. The sound slot is the pair
                // index, so "/muzak.mid" is slot 9.
                String[] soundFiles = {
                "/menu.mid",    "audio/midi",
                "/btime.mid",   "audio/midi",
                "/btimerev.mid","audio/midi",
                "/lift.mid",     "audio/midi",
                "",   "audio/midi",
                "/shot.mid",    "audio/midi",
                "",   "audio/midi",
                "",   "audio/midi",
                "",   "audio/midi",
                "/muzak.mid",   "audio/midi",
                "",   "audio/midi",
                "",   "audio/midi",
                "/shot.mid",   "audio/midi",
                };

                // Thirteen pairs give 13 slots.
                int midis = soundFiles.length / 2;
                allocate(midis, midis);
                for(int i = 0; i < soundFiles.length; i += 2) {
                    // Skips pairs whose path is empty and slots already reported as loaded.
                    if(soundFiles[i] != "" && !isLoaded(i / 2))
                        loadResource(soundFiles[i], soundFiles[i + 1], i / 2);
                }
                break;

                case 5:
                initMenu();
                break;

                default:
                break;
            }

        return result;
    }

    //==================================================================
    // Menu building helpers
    //==================================================================

    public PagedCollection createPage(int y0, int x) {
        // Screens 1 and 3 to 6 build through buildScreen, and 7 and 10 through createMenu. Screen
        // 13 gets a header with label row 2 and one entry from language row 34. Any other screen
        // passes null to layoutItem.
        int screenId = getItemCount();

        PagedCollection y = null;

        int fontHeight = getFont().getLength();

        if ( screenId == 1 || screenId == 3 || screenId == 4 || screenId == 5 || screenId == 6 ) {
            y = this.buildScreen(y0);
        }
        else if ( screenId == 7 || screenId == 10 ) {
            y = createMenu( y0 );
        } else if(screenId == 13) {
            this.addHeader( 2, -3, selectString( 2, getCommandLabels(), 0 ), -3, -3, (Object) null, null );
            this.addItem( 2, 0, selectString( 34, getLangNames(), 1 ), (char[][]) null, -1 );

            y = this.buildPage( 2 );
        }

        layoutItem( y, fontHeight );

        return y;
    }

    public void onItemSelected(PagedCollection y, int targetId) {
        // On screen 13, any selection pops back to the screen below, and onStateChange from 13
        // then restores the saved menu.
        int screenId = getItemCount();

        if ( screenId == 5 || screenId == 6 ){
            this.handleCommand(y, targetId);
        } 

        else if ( screenId == 7 ){
            onMenuAction( y, targetId );
        } 

        else if(screenId == 13)
            popState();
    }

    public void onAutoTurn(PagedCollection y, int keyCode) {
        int screenId = getItemCount();

        // Only the two menu screens 5 and 6 react to this callback.
        if ( screenId == 5 || screenId == 6 ) 
            this.handleBack(keyCode);
    }

    public void onNextFrame(PagedCollection y, int keyCode) {

        int screenId = getItemCount();

        // Only screens 5 and 6 forward this to onTimer.
        if(screenId == 5 || screenId == 6)
            this.onTimer(keyCode);
    }

    public void onSoftKey(PagedCollection y, int targetId, Object action) {

        int screenId = getItemCount();

        // Screens 5 and 6 go through handleCommandWithTarget, and screen 7 through onMenuSelect.
        if ( screenId == 5 || screenId == 6 ) {
            this.handleCommandWithTarget(y, targetId, action);
        }

        else if ( screenId == 7 )
            onMenuSelect( targetId, action );
    }

    public final void loadFonts() {
        // Registers glyph data under ids 72 and 73, which event 9 then wraps in Font objects.
        Font.load(new int[] { 72}, "/PROPORTIONAL_PLAIN_SMALL");

        Font.load(new int[] {73}, "/PROPORTIONAL_NUMBERS_SMALL");
    }

    public final int getParentIndex(int keyCode) {
        int screenId = getItemCount();

        int gameAction = -1;

        // On screen 5 showing menu 20, 27 or 26 no key is mapped. Elsewhere, key codes 14 to 18
        // become actions 5, 8, 4, 6 and 2, and any other key gives -1.
        if(screenId != 5 || 
            (screenId == 5 && 
            getMenuId() != 20 && 
            getMenuId() != 27 && 
            getMenuId() != 26)) {

            switch ( keyCode ) {
                case 14:
                gameAction = 5;
                break;

            case 16:
                gameAction = 8;
                break;

            case 17:
                gameAction = 4;
                break;

            case 18:
                gameAction = 6;
                break;

            case 15:            
                gameAction = 2;
                break;
            }
        }

        return gameAction;
    }

    public final void drawChar(Graphics g, Font font, char ch, int x, int y) {
        // Width and height are read at offsets 2 and 3 of the block 42 shorts past baseOffset.
        // Sprite 6 is then painted with its centre half a width and height from (x, y).
        short[] frame = this.getSprites().getShorts();

        int frameStart = TileMap.baseOffset( frame ) + 6 * 7;

        int width = frame[ frameStart + 2 ];
        int height = frame[ frameStart + 3 ];

        this.getSprites().paintLayers( g, 6, -1, x + ( width >> 1 ), y + ( height >> 1 ) );
    }

    public final int charWidth(char c) {
        short[] frame = this.getSprites().getShorts();
        // Returns the same width value that drawChar uses.
        return frame[ TileMap.baseOffset( frame ) + 6 * 7 + 2 ];
    }

    //==================================================================
    // HUD / in-game layout
    //==================================================================

    public final int getHudY() {
        // Top of the soft-key row: 208 minus the font height minus 9; a 12-pixel font gives 187.
        return 208 - getFont().getLength() - 9;
    }

    public final void drawTitle(Graphics g, char[] height, char[] howHigh) {
        int labelY = getHudY();

        // During play, the strips left of x 22 and from x 154 are blacked out below the row so the
        // labels sit on a plain background.
        if ( getItemCount() == 9 ) {
            g.setColor( 0x000000 );
            g.fillRect( 0, labelY, 22, 208 );
            g.fillRect( 154, labelY, 176, 208 );
        }
        g.setColor( 0xffffff );

        if ( height != null) {
            // The left box starts at x -22, so only its right half shows. Text anchor 17 is
            // Graphics.TOP | Graphics.HCENTER, centring the label on x 11; the right label is
            // centred on 165.
            paintBox( g, -22, labelY, 44, measureRows( 1 ), false );
            getFont().draw( g, height, 0, height.length, 11, labelY + 3 , 17 );
        }

        if ( howHigh != null) {
            paintBox( g, 154, labelY, 44, measureRows( 1 ), false );
            getFont().draw( g, howHigh, 0, howHigh.length, 165, labelY + 3, 17 );
        }

    }

    //==================================================================
    // Text accessors
    //==================================================================

    public final String getBodyText() {
        // Returns the MIDlet-Version attribute, or "?.?.?" when the descriptor lacks it.
        String version = ((MIDlet) GameMidlet.getInstance()).getAppProperty( "MIDlet-Version" );
        if ( version == null )
            version = "?.?.?";
        return (String) version;
    }

    public final String getHintText() {
        // Returns the MIDlet-Vendor attribute, or "??" when absent.
        String vendor = ((MIDlet) GameMidlet.getInstance()).getAppProperty( "MIDlet-Vendor" );
        if ( vendor == null )
            vendor = "??";
        return (String) vendor;
    }

    public final String getHeaderText() {
        // Returns the MIDlet-Name attribute, or "??" when absent; getAboutArgument passes it on as
        // chars.
        String name = ((MIDlet) GameMidlet.getInstance()).getAppProperty( "MIDlet-Name" );
        if ( name == null )
            name = "??";
        return ( (String) name );
    }

    public final void refreshView() {
        // The save itself runs on the next onTick through onKeyIndex(-1).
        loadPending = true;
    }

    public final char[][] getCommandLabels() {
        // Null until event 0 runs, so event 8 and drawContent's captions depend on that event.
        return labels;
    }

    private final void setLabels(char[][] value) {
        labels = value;
    }

    public final Font getFont() {
        return font;
    }

    private final void setFont(Font value) {
        font = value;
    }

    public final Font getTitleFont() {
        return titleFont;
    }

    private final void setTitleFont(Font value) {
        titleFont = value;
    }

    /**
     * Returns the object built from label row 29.
     */
    public final Object getClearItem() {
        return sprites;
    }

    private void setSprites(Object value) {
        sprites = value;
    }

    public final Object getNoItem() {
        return cursor;
    }

    private void setCursor(Object value) {
        cursor = value;
    }

    public final Object getBackItem() {
        return palette;
    }

    private void setPalette(Object value) {
        palette = value;
    }

    public final Object getSelectItem() {
        return scores;
    }

    private void setScores(Object value) {
        scores = value;
    }

    public final Object getOptionsItem() {
        return highlight;
    }

    private void setHighlight(Object value) {
        highlight = value;
    }

    public final Object getDoneItem() {
        return help;
    }

    private void setHelp(Object value) {
        help = value;
    }

    public final Object getResumeItem() {
        return icons;
    }

    private void setIcons(Object value) {
        icons = value;
    }

    public final char[] getPlayerName() {
        return playerName;
    }

    public final void setPlayerName(char[] value) {
        playerName = value;
    }

    public final Object getContinueItem() {
        return config;
    }

    private void setConfig(Object value) {
        config = value;
    }

    public final Image getBackImage() {
        return backImage;
    }

    public final void setBackImage(Image value) {
        backImage = value;
    }

    public final Object getNewGameItem() {
        return messages;
    }

    private void setMessages(Object value) {
        messages = value;
    }

    public final Object getExitItem() {
        return menu;
    }

    private void setMenu(Object value) {
        menu = value;
    }

    /**
     * Accumulated only while screen 2 is ticking.
     */
    private int getSplashTimer() {
        return timer;
    }

    private void setSplashTimer(int value) {
        timer = value;
    }

    /**
     * Holds the menu id to restore when screen 13 is popped back to screen 5.
     */
    private int getLevel() {
        return level;
    }

    private void setLevel(int value) {
        level = value;
    }

    public final char[] getMusicLabel() {
        // Returns label row 32, set by event 8.
        return subtitle;
    }

    private void setSubtitle(char[] value) {
        subtitle = value;
    }

    public final char[] getSoundLabel() {
        // Returns label row 31, set by event 8.
        return title;
    }

    private void setTitle(char[] value) {
        title = value;
    }

    public Image getTopImage() {
        // Returns the /splash.png image loaded by event 1.
        return splashImage;
    }

    public void setIcon(Image value) {
        splashImage = value;
    }

    public Image getCursorIcon() {
        // Returns the /menuBack.png image loaded by event 1.
        return menuBackImage;
    }

    //---------------------------------------------------------------------
    public void setMenuBackImage(Image value) {
        menuBackImage = value;
    }

    private void setRandom(Random value) {
        random = value;
    }

    public final void resetTimer() {
        // The next onTick saves through handleIndex(-1) and opens menu 21 if that fails.
        restartPending = true;
    }

    public final boolean isCheatEnabled() {
        return cheatEnabled;
    }

    public final void setCheatEnabled(boolean value) {
        cheatEnabled = value;
    }

    public final boolean isDebugEnabled() {
        return debugEnabled;
    }

    public final void setDebugEnabled(boolean value) {
        debugEnabled = value;
    }

    /**
     * Returns the same object as getSelectItem, built from label row 26.
     */
    public final Object getYesItem() {
        return scores;
    }

    public final Object getCancelItem() {
        // Returns the same object as getBackItem and getForwardItem, built from label row 27.
        return palette;
    }

    // Screens 13 to 15 leave through the target of their Back command, so this is that object.
    public final Object getForwardItem() {
        return palette;
    }

    public final Object skipLabel() {
        // Returns the same object as getContinueItem, built from label row 28.
        return config;
    }

    public final Object continueLabel() {
        // Returns the same object as getResumeItem, built from label row 30.
        return icons;
    }

    public final char[] getTitleText() {
        // Screens 2, 3, 4 and 10 clear the first slot to null. A value of any type other than
        // char[] would make the cast throw.
        return (char[]) getFirst();
    }

    public final Object getAboutArgument() {
        return getHeaderText().toCharArray();
    }

    public final int getSlideWidth() {
        // Matches the 176-pixel width used throughout the drawing code.
        return 176;
    }

    // Lists end one text row above the soft-key row.
    public final int getScreenHeight() {
        return getHudY() - getRowHeight();
    }

    // The band between the soft-key rows at the top and bottom of the screen.
    public final int getIconHeight() {
        // With getHudY at 187, this gives 166.
        return 2 * getHudY() - 208;
    }

    /**
     * Overridden with an empty body, so held keys produce no repeat handling here.
     */
    @Override
    public void keyRepeated( int key ) {

    }
}
//---------------------------------------------------------------------
