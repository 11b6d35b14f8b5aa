/*
 * Runs the play screen: loadPlayResource performs one loading step per command number, updatePlay
 * advances the world for one tick, and paintPlay draws it. The phase kept in state picks the
 * behaviour of both: phase 1 is live play and phase 4 shows an outcome message over the frozen
 * world. Stage, sub-stage and max stage are static, so every instance reads the same values, and
 * command 12 applies them. The redraw flag links the paint paths: screen clears and soft-key
 * changes set it, and paintPlay draws the two soft-key labels and then clears it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class CanvasBase extends TileRenderer {
    /**
     * Current play phase; change it through setPlayPhase so that markDirty and onStateChanged run.
     */
    private int state;
    public boolean flagEnabled;
    public int flagCounter;
    private char[][] titles;

    /**
     * Static, so setStage, setSubStage and setMaxStage write values that every instance and
     * command 12 of loadPlayResource read.
     */
    private static int sharedValueA;
    private static int sharedValueB;
    private static int sharedValueC;
    /**
     * Set by clearFull, refreshState, setRedraw and each phase-1 paint; paintPlay draws the labels
     * from getFirst and getSecond while it is true and then resets it.
     */
    private boolean redraw;
    private boolean ready = false;
    private boolean suspended = false;
    /**
     * When not -1, paintWorld draws this value once at the effect position and then sets it back
     * to -1.
     */
    private int effectValue;
    /**
     * Picks the effect position on a 3 by 3 grid: 1 to 3 use the negative y offset, 4 to 6 none
     * and 7 to 9 the positive one; 1, 4 and 7 use the negative x offset, 3, 6 and 9 the positive
     * one, and 2 keeps x at 0.
     */
    private int effectType;

    private boolean extendedView;

    public static int getStage() {
        return sharedValueA;
    }

    public static void setStage(int sharedValueA) {
        CanvasBase.sharedValueA = sharedValueA;
    }

    public static int getSubStage() {
        return sharedValueB;
    }

    public static void setSubStage(int sharedValueB) {
        CanvasBase.sharedValueB = sharedValueB;
    }

    public static int getMaxStage() {
        return sharedValueC;
    }

    public static void setMaxStage(int sharedValueC) {
        CanvasBase.sharedValueC = sharedValueC;
    }

    public final void setRedraw(boolean n) {
        this.redraw = n;
    }

    /**
     * Runs System.gc before each step and returns true for every command; a number outside 10 to
     * 14 only triggers the collection.
     */
    public final boolean loadPlayResource(int c) {
        System.gc();
        switch (c) {

            case 10 :
                // Old layers, tiles and objects are released before load, so the new data does not
                // sit in memory beside the old.
                resetPlay();
                this.load();
                break;

            case 11 :
                this.setupView();
                this.initState();
                break;

            case 12 :
                // Reads the static stage values, so setStage and setSubStage must be called before
                // command 12.
                this.applySettings(getStage(), getSubStage());
                break;

            case 13 :
                this.loadResources();
                break;

            // resetPlay clears the title texts; this command is what loads them again.
            case 14 :
                setTitles(this.loadText(2));
                break;

        }
        return true;
    }

    /**
     * Any exception in the tick is swallowed, so the frame ends without the outcome check running.
     */
    public final void updatePlay(int dt) {
        try {
            int actions = getPlayPhase();
            // Outside phase 4, while action 22 is active the menu state is pushed and the world is
            // not advanced this tick.
            if (actions != 4) {
                if (this.isActive(22)) {
                    ensureMenu();
                    return;
                }
            }

            
            switch (actions) {

                case 1 :
                    if (hasExtendedView()) {
                        // Extended view runs the world at a third of the speed: dt 90 becomes 30,
                        // and dt 2 becomes 0 through integer division.
                        dt = (dt * 1) / 3;
                    }

                    // With touch active, map 88 and a script timer of -1, dt is set to 0, so every
                    // update below runs with no elapsed time.
                    if (this.isTouchActive() && this.getMapId() == 88
                            && this.getScriptTimer() == -1) {
                        dt = 0;
                    }
                    // Subsystems tick in a fixed order, and the index is reset to 0 between
                    // progress and scroll.
                    this.updateParticles(dt);
                    this.tickGroup(dt);
                    this.step(dt);
                    this.updateActor(dt);
                    this.tickMap(dt);
                    this.tickTimer(dt);
                    this.updateProgress(dt);
                    this.setIndex(0);
                    this.updateScroll(dt);

                    // Checked after all updates of the tick: outcome 1 opens the panel on screen
                    // 8, and outcomes 2 and 3 switch to the message phase 4.
                    if (this.getOutcome() != 0) {
                        switch (this.getOutcome()) {

                            case 1 :
                                openPanel();
                                break;

                            case 2 :
                            case 3 :
                                startIntro();
                                break;

                            default:
                                break;
                        }
                    }
                    return;

                // In the message phase, action 21 continues the game and action 22 switches to
                // screen 3.
                case 4 :
                    if (this.isActive(21)) {
                        this.continueGame();
                    } else if (this.isActive(22)) {
                        this.switchTo(3);
                        return;
                    } else {
                        return;
                    }
            }

        } catch (Exception e) {
            return;
        }

    }

    /**
     * Fills only the 176 by 168 play area with black, so the 40 rows below it keep whatever was
     * drawn there.
     */
    public final void clearBackground(Graphics g) {
        g.setClip(0, 0, 176, this.getPlayAreaHeight());
        g.setColor(0);
        g.fillRect(0, 0, 176, this.getPlayAreaHeight());
    }

    /**
     * Clears the whole 176 by 208 screen and sets redraw, because the soft-key labels were erased
     * too.
     */
    public final void clearFull(Graphics g) {
        g.setClip(0, 0, 176, 208);
        g.setColor(0);
        g.fillRect(0, 0, 176, 208);
        this.redraw = true;
    }

    public final boolean isResumeRequested() {
        return this.ready;
    }

    public final void paintPlay(Graphics g) {
        try {

            switch (getPlayPhase()) {

                case 1 :
                    clearBackground(g);
                    this.setIndex(0);
                    // World drawing is clipped to the panel rectangle, with getExtentY as width
                    // and getExtentX as height.
                    g.setClip(this.getPanelX(), this.getPanelY(),
                            this.getExtentY(), this.getExtentX());

                    paintWorld(g);
                    this.paintView(g);
                    this.paintHud(g);

                    // Phase 1 asks for the labels on every frame, since the world is repainted
                    // each tick.
                    this.redraw = true;
                    break;

                case 4 :
                    clearFull(g);
                    paintWorld(g);
                    paintMessage(g);
                    break;

            }

            // The clip is reset to the full screen, so the overlay and labels can draw outside the
            // play area.
            g.setClip(0, 0, 176, 208);
            if (this.shouldDrawActor()) {
                this.drawOverlay(g);
            }
            
            if (this.redraw) {
                // The two objects set by refreshState or navigateTo are drawn as character arrays;
                // in phases 1 and 3 the first is null.
                Object a = this.getFirst();
                Object b = this.getSecond();
                drawTitle(g, (char[]) a, (char[]) b);
                this.redraw = false;
            }

        } catch (Exception e) {
            return;
        }

    }

    /**
     * Rows up to and including the main row are drawn before the group and the remaining rows
     * after it: with 4 rows and main row 1, rows 0 and 1 lie behind the group and rows 2 and 3 in
     * front.
     */
    public final void paintWorld(Graphics g) {
        int n = this.getCurrentLayer();
        this.drawLayerBounds(g, n);
        int i;
        for (i = 0; i <= this.getMainRow(n); i++) {
            this.drawRow(g, n, i);
        }

        this.paintGroup(g, n);
        if (!this.hasSelected()) {
            this.drawPositionDebug(g);
        }

        for (i = this.getMainRow(n) + 1; i < this.getRowCount(n); i++) {
            this.drawRow(g, n, i);
        }

        this.paintParticles(g);
        g.setClip(0, 0, 176, this.getPlayAreaHeight());
        // Type 2 keeps x 0 and y -45056; for example type 9 gives x 36864 and y 45056, and type 4
        // gives x -36864 and y 0.
        if (this.effectValue != -1) {
            int xOffset = 0;
            int yOffset = -45056;
            if (this.effectType != 2) {
                if ((this.effectType == 4) || (this.effectType == 5) || (this.effectType == 6)) {
                    yOffset = 0;
                } else if ((this.effectType == 7) || (this.effectType == 8) || (this.effectType == 9)) {
                    yOffset = -yOffset;
                }
                if ((this.effectType == 1) || (this.effectType == 4) || (this.effectType == 7)) {
                    xOffset = -36864;
                } else if ((this.effectType == 3) || (this.effectType == 6) || (this.effectType == 9)) {
                    xOffset = 36864;
                }
                // After use the type falls back to 2, so the next effect sits at x 0, y -45056
                // unless setEffectType is called again.
                this.effectType = 2;
            }
            this.drawValue(g, this.scaleToUnits(this.getScreenX()
                    + xOffset)
                    - this.getOffsetX(),
                    this.scaleToUnits(this.getScreenY() + yOffset)
                            - this.getOffsetY() + 0, this.effectValue, false);

            this.effectValue = -1;
        }
    }

    public final void setEffect(int k) {
        this.effectValue = k;
    }

    public final void setEffectType(int h) {
        this.effectType = h;
    }

    private final void paintMessage(Graphics g) {
        // Outcome 3 shows string 133 and any other outcome 132; string 134 is then wrapped to 146
        // pixels and added to the lines.
        int i = this.getOutcome() == 3 ? 133 : 132;

        char[][] arrayOfChar = { this.selectString(i, getTitles(), 2) };

        arrayOfChar = this.wrapText(getFont(),
                this.selectString(134, getTitles(), 2), 146, arrayOfChar);

        int yOffset = getFont().getLength() + 3;
        // Centres the block vertically: a font length of 12 gives a 15-pixel line, so 3 lines are
        // 45 pixels, the text starts at (208 - 45) >> 1 = 81, and the box starts at 78 with height
        // 51.
        int yEnd = (208 - yOffset * arrayOfChar.length >> 1);
        int yStart = yEnd - 3;

        paintBox(g, 0, yStart, 176, yOffset * arrayOfChar.length + 6, false);
        drawLines(g, getFont(), arrayOfChar, 0, yEnd, 176, 0, arrayOfChar.length, true);
    }

    public boolean hasExtendedView() {
        return this.extendedView;
    }

    public void setExtendedView(boolean n) {
        this.extendedView = n;
    }

    /**
     * Also clears the title texts, which command 14 of loadPlayResource loads again.
     */
    public final void resetPlay() {
        TileMap.clearCache();
        setTitles(null);

        this.clearLayers();
        this.releaseTiles();
        this.releaseActor();
        this.releaseObjects();
        this.clear();
        this.releaseParticles();
        this.releaseScroll();
        this.unload();
        System.gc();
    }

    public final void startPlay() {
        this.markDirty();
        setPlayPhase(1);
    }

    public final char[][] getTitles() {
        return this.titles;
    }

    private final void setTitles(char[][] u) {
        this.titles = u;
    }

    /**
     * markDirty runs only when the phase really changes, but onStateChanged and its label refresh
     * run on every call.
     */
    public void setPlayPhase(int s) {
        int previousState = this.state;

        if (s != previousState) {
            this.markDirty();
        }

        this.state = s;
        onStateChanged(this.state, previousState);
    }

    /**
     * Phases 1 and 3 show no left command and resume on the right, phase 4 shows new game and
     * exit, and other phases keep the current labels while still forcing a redraw.
     */
    public final void refreshState() {
        this.redraw = true;
        switch (this.state) {

            case 1 :
            case 3 :
                this.setFirst(null);
                this.setSecond(this.getResumeItem());
                break;

            case 4 :
                this.setFirst(this.getNewGameItem());
                this.setSecond(this.getExitItem());
                break;

        }

    }

    private void onStateChanged(int s, int previous) {
        refreshState();
        switch (s) {

            // Entering phase 1 resets the index and the scroll mode.
            case 1 :
                this.setIndex(0);
                this.setScrollMode(0);
                break;

        }

    }

    public int getPlayPhase() {
        return this.state;
    }

    /**
     * Pushes state 7 only when the item count is not already 7, so holding the key does not stack
     * menus.
     */
    public final void ensureMenu() {
        if (getItemCount() != 7) {
            this.pushState(7);
        }
    }

    /**
     * Like resetPlay, but it also resets the camera, keeps the titles and HUD, skips the
     * collection, and ends on screen 8.
     */
    public final void openPanel() {
        TileMap.clearCache();
        this.clearLayers();
        this.releaseTiles();
        this.releaseActor();
        this.resetView();
        this.releaseObjects();
        this.clear();
        this.releaseParticles();
        this.releaseScroll();
        this.switchTo(8);
    }

    /**
     * Phase 4 is the message phase that paintMessage draws and that updatePlay handles with
     * actions 21 and 22.
     */
    public final void startIntro() {
        setPlayPhase(4);
    }

    public abstract int getItemCount();

    public abstract Font getFont();

    public abstract void drawTitle(Graphics g, char[] first, char[] second);

    public abstract int drawLines(Graphics g, Font font, char[][] lines, int x,
            int y, int width, int start, int count, boolean centered);

    public abstract void paintBox(Graphics g, int x, int y, int width, int height,
            boolean highlighted);

    public abstract char[] getTitleText();

    /**
     * The counter restarts from 0 on every call, whether the flag is turned on or off.
     */
    public final void setPaused(boolean fo) {
        this.flagEnabled = fo;
        this.flagCounter = 0;
    }

}
