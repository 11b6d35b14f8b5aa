/*
 * Builds and runs the menus: addHeader, addItem and buildPage assemble a page into next and make
 * it current, while navigateTo asks the subclass for a page by id. Each tick updatePage advances
 * the track, moves the cursor or passes keys to the input handlers, resolves soft-key and select
 * actions into page changes or callbacks, fires the two page timers, and advances the slide
 * transition. Page indexes -2, -4 and -5 change how keys and the track are handled.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Builds menu pages in two phases (addHeader, then addItem calls, then buildPage) and runs
 * the slide transition states 0 to 7, where 6 and 7 are resting states.
 */
public abstract class SceneTransition extends AnimationTrack {
    /**
     * current is the page shown and handled; next exists only between addHeader and buildPage.
     */
    private PagedCollection current;
    private PagedCollection next;
    /**
     * Id of the shown menu, passed to the subclass callbacks and returned by getMenuId.
     */
    private int page;
    /**
     * Time since the last auto turn and since the last frame callback, both reset by navigateTo.
     */
    private long turnTimer;
    private long frameTimer;
    private Vector pendingItems;
    private int slideX;
    private int slideY;
    private int transitionTime;
    private int transitionState;

    /**
     * current is created before initPages, and the transition starts in resting state 6 with the
     * slides fully open.
     */
    public final void initMenus() {
        this.current = new PagedCollection();
        initPages();
        this.startTrack();
        setTransition(6);
    }

    /**
     * Clears the pending items and resets the current page to id -1, no title, no commands and
     * both timers off, then lays it out.
     */
    public final void resetMenu() {
        this.pendingItems = null;
        this.page = 0;
        this.current.setId(-1);
        this.current.setTitle((char[][]) null);
        this.current.setLeftCommand(null, -3);
        this.current.setRightCommand(null, -3);
        this.current.setTimeout(-1);
        this.current.setTickInterval(-1);
        this.current.layout();
    }

    /**
     * A command id of -3 means no command and is stored as -2. This call must precede
     * addItem, which reads the id of next.
     */
    public final void addHeader(int pageType, int id, char[] title, int param, int nextId, Object left, Object right) {
        this.next = new PagedCollection();

        this.next.setId(id);

        char[][] result2 = title == null ? (char[][]) null : layoutText(title, (char[][]) null, id, pageType, true);

        this.next.setTitle(result2);

        if (param != -3) {
            this.next.setLeftCommand(left, param);
        } else {
            this.next.setLeftCommand(null, -2);
        }

        if (nextId != -3) {
            this.next.setRightCommand(right, nextId);
        } else {
            this.next.setRightCommand(null, -2);
        }

        this.next.setTimeout(-1);
        this.next.setTickInterval(-1);
        this.next.layout();
        this.next.setData(null);
    }

    public final PagedCollection getCurrentPage() {
        return this.current;
    }

    /**
     * Text is laid out using the page index of next, and actions may be null.
     */
    public final void addItem(int pageType, int backId, char[] title, char[][] actions, int selectedAction) {
        char[][] result = layoutText(title, actions == null ? (char[][]) null : actions, this.next.getPageIndex(), pageType, false);

        if (this.pendingItems == null) {
            this.pendingItems = new Vector(2);
        }

        // Entries are stored as pairs, the text and then {backId, selectedAction}; buildPage
        // relies on that order.
        this.pendingItems.addElement(result);
        this.pendingItems.addElement(new int[] { backId, selectedAction });
    }

    /**
     * Entry k comes from elements 2k and 2k + 1, so 6 elements give 3 items. Afterwards next is
     * null until the next addHeader.
     */
    public final PagedCollection buildPage(int n) {
        // With no pending items the item count of next is left as it is.
        if (this.pendingItems != null) {
            this.next.setItemCount(this.pendingItems.size() / 2);
            for (int i = 0; i < this.pendingItems.size(); i += 2) {
                int[] menuInfo = (int[]) this.pendingItems.elementAt(i + 1);
                this.next.setItem(i / 2, (char[][]) this.pendingItems.elementAt(i + 0), menuInfo[0]);
                this.next.setItemValue(i / 2, menuInfo[1]);
            }
            this.pendingItems = null;
        }

        this.current = this.next;
        this.next = null;

        return this.current;
    }

    /**
     * Synchronized, so the page id, timers and current page change together; the soft-key objects
     * come from elements 4 and 5 of the new page.
     */
    public final synchronized void navigateTo(int nextPage) {
        int oldPage = this.page;
        this.page = nextPage;
        this.turnTimer = 0L;
        this.frameTimer = 0L;
        this.current = createPage(this.page, oldPage);

        this.setFirst(this.current.getElement(4));
        this.setSecond(this.current.getElement(5));
    }

    public final void drawMenu(Graphics g) {
        drawPage(g, this.current, this.page);
    }

    public final void updatePage(int dt) {
        // Pages with index -2 do not advance the track.
        if (this.current.getPageIndex() != -2) {
            this.advanceTrack(dt);
        }

        // Index -4 pages pass input to handleKeys and -5 pages to handleDigits; on other pages
        // action 16 moves the cursor forward and 15 back, at most one step per tick.
        if (this.current.getPageIndex() == -4) {
            ((InputScreen) this).handleKeys(dt);
        } else if (this.current.getPageIndex() == -5) {
            ((InputScreen) this).handleDigits(dt);
        } else if ((this.current.getPageIndex() != -4) && (this.current.getPageIndex() != -5) && (this.isActive(16))) {
            this.current.selectNext();
        } else if ((this.current.getPageIndex() != -4) && (this.current.getPageIndex() != -5) && (this.isActive(15))) {
            this.current.selectPrevious();
        }

        // On menu 5, select and soft keys are ignored until the transition reaches resting state
        // 6.
        if ((this.page != 5) || (getTransitionState() == 6)) {
            if (this.isActive(14)) {

                selectItem();

            } else if (this.isActive(21)) {

                Object leftObj = this.getFirst();
                if (leftObj != null) {
                    int targetPage = this.current.getTarget(leftObj);
                    // A target of -2 selects the current item, -1 passes the command to onSoftKey,
                    // and any other value is a page id to navigate to.
                    if ((targetPage == -2) && (leftObj != null)) {
                        selectItem();
                    } else if (targetPage == -1) {
                        onSoftKey(this.current, this.page, leftObj);
                    } else {
                        navigateTo(targetPage);
                    }
                }

            } else if (this.isActive(22)) {

                Object rightObj = this.getSecond();
                if (rightObj != null) {
                    int targetPage = this.current.getTarget(rightObj);
                    if ((targetPage == -2) && (rightObj != null)) {
                        selectItem();
                    } else if (targetPage == -1) {
                        onSoftKey(this.current, this.page, rightObj);
                    } else {
                        navigateTo(targetPage);
                    }
                }

            }

        }

        this.turnTimer += dt;
        this.frameTimer += dt;

        // Entries 5 and 6 of element 0 are the auto-turn and frame intervals, -1 turning them off:
        // an interval of 2000 with dt 50 fires on the 40th tick, and the overshoot is dropped when
        // the timer resets to 0.
        int autoTurnTime = ((int[]) this.current.getElement(0))[5];
        if ((autoTurnTime != -1) && (this.turnTimer >= autoTurnTime)) {
            onAutoTurn(this.current, this.page);
            this.turnTimer = 0L;
        }

        int autoNextFrameTime = ((int[]) this.current.getElement(0))[6];
        if ((autoNextFrameTime != -1) && (this.frameTimer >= autoNextFrameTime)) {
            this.frameTimer = 0L;
            onNextFrame(this.current, this.page);
        }

        getFrontendAnim().update(dt);

        // States 6 and 7 are resting states, so their transition time does not advance.
        if ((this.transitionState != 6) && (this.transitionState != 7)) {
            updateTransition(dt);
        }

    }

    private void selectItem() {
        // Element 3 holds a target per item: -1 calls onItemSelected, -4 does nothing, and any
        // other value is a page id.
        int autoEvent = ((int[]) this.current.getElement(3))[this.current.getCursor()];
        if (autoEvent == -1) {
            onItemSelected(this.current, this.page);
        } else if (autoEvent != -4) {
            navigateTo(autoEvent);
        }
    }

    /**
     * 0 grows slideY to the icon height over 500 ms, 1 grows slideX over 1000 ms, 2 shrinks it
     * back, 3 shrinks slideY and then switches to screen 10, and 4 and 5 wait 300 ms.
     */
    private void updateTransition(int dt) {
        this.transitionTime += dt;
        // With a slide width of 100 the travel is 97, so 250 ms into state 1 slideX is 97 * 250 /
        // 1000 = 24.
        int horizontalTravel = getSlideWidth() - 3;
        switch (this.transitionState) {
            case 0:
                if (this.transitionTime >= 500) {
                    setTransition(1);
                } else {
                    this.slideY = (getCursorIcon().getHeight() * this.transitionTime / 500);
                }
                break;
            case 1:
                if (this.transitionTime >= 1000) {
                    setTransition(6);
                } else {
                    this.slideX = (horizontalTravel * this.transitionTime / 1000);
                }
                break;
            case 2:
                if (this.transitionTime >= 1000) {
                    setTransition(3);
                } else {
                    this.slideX = (horizontalTravel - horizontalTravel * this.transitionTime / 1000);
                }
                break;
            case 3:
                if (this.transitionTime >= 500) {
                    setTransition(6);
                    switchTo(10);
                } else {
                    this.slideY = (getCursorIcon().getHeight() - getCursorIcon().getHeight() * this.transitionTime / 500);
                }
                break;
            case 4:
            case 5:
                if (this.transitionTime >= 300) {
                    setTransition(6);
                }
                break;
        }
    }

    public final int getMenuId() {
        return this.page;
    }

    public final int getSlideX() {
        return this.slideX;
    }

    public final int getSlideY() {
        return this.slideY;
    }

    public final int getTransitionState() {
        return this.transitionState;
    }

    /**
     * Restarts the transition clock and sets the starting slides: 0 and 7 close both, 1 and 3 open
     * only y, and 2, 4, 5 and 6 open both fully.
     */
    public final void setTransition(int newState) {
        this.transitionTime = 0;
        this.transitionState = newState;
        switch (newState) {
            case 0:
            case 7:
                this.slideY = 0;
                this.slideX = 0;
                break;
            case 1:
                this.slideY = getCursorIcon().getHeight();
                this.slideX = 0;
                break;
            case 2:
                this.slideY = getCursorIcon().getHeight();
                this.slideX = getSlideWidth();
                break;
            case 3:
                this.slideY = getCursorIcon().getHeight();
                this.slideX = 0;
                break;
            case 4:
            case 5:
            case 6:
                this.slideY = getCursorIcon().getHeight();
                this.slideX = getSlideWidth();
                break;
        }
    }

    public abstract void initPages();

    public abstract char[][] layoutText(char[] text, char[][] items, int id, int pageType,
            boolean isTitle);

    public abstract PagedCollection createPage(int pageId, int previousPageId);

    public abstract Image getCursorIcon();

    public abstract int getSlideWidth();

    public abstract AnimPlayer getFrontendAnim();

    public abstract void onNextFrame(PagedCollection collection, int pageId);

    public abstract void drawPage(Graphics g, PagedCollection collection, int pageId);

    public abstract void onAutoTurn(PagedCollection collection, int pageId);

    public abstract void onItemSelected(PagedCollection collection, int pageId);

    public abstract void switchTo(int screen);

    public abstract void onSoftKey(PagedCollection collection, int pageId, Object command);
}
