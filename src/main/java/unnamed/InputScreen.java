package unnamed;

import javax.microedition.midlet.MIDlet;

/**
 * Base screen that holds the text buffer, the
 * {@link RequestQueue}, typed widget-state slots, and the
 * {@link EventListener} callback implementations.
 * <p>
 * Most callbacks store the response and move to another
 * display state.
 */
public abstract class InputScreen extends DisplayState implements EventListener
{
    /**
     * options is static, so the last non-empty list from onList is shared by every instance.
     */
    public static String[] options = null;
    private char[] userName;
    private RequestQueue currentMenu;
    private boolean modified;
    private char[] title;
    private int selectedIndex;
    private int actionIndex;
    private int pendingIndex;
    private ColumnTable screenState;
    private String operatorName;

    /**
     * Initialises {@link #currentMenu} if not yet set and
     * flips {@link #modified} to true.
     */
    public final void initMenu()
    {
        // An existing queue is kept. Only cancelRequest stops and replaces it.
        if(this.getCurrentMenu() == null)
        {
            this.setCurrentMenu(new RequestQueue(GameMidlet.getInstance()));
        }
        this.setModified(true);
    }

    /**
     * Tears down the current request queue and
     * allocates a fresh one.
     */
    public final void cancelRequest()
    {
        // initMenu must run first, because a null queue throws here.
        this.getCurrentMenu().stop();
        this.setCurrentMenu(new RequestQueue(GameMidlet.getInstance()));
    }

    /**
     * Returns the current buffer text as a {@code char[]},
     * cut to 12 chars ending in "..." when trimmed for display.
     */
    public final char[] getUserName(boolean trimToDisplay)
    {
        // A null buffer becomes an empty array, so callers never receive null.
        if (this.userName == null)
        {
            this.userName = "".toCharArray();
        }
        char display[] = this.userName;
        
        // Example: a 15-char text trimmed gives its first 9 chars plus "...", 12 in total.
        // Untrimmed or shorter text returns the stored array itself, so edits to the result change
        // the buffer.
        if (trimToDisplay && this.userName.length > 12)
        {
            display = new char[12];
            System.arraycopy(this.userName, 0, display, 0, 12);
            System.arraycopy("...".toCharArray(), 0,
                display, display.length - 3, 3);
        }

        return display;
    }

    /**
     * Stores the received table and moves to the state
     * given by {@link #getCommandKey}.
     */
    public final void onItem(int id, ColumnTable columnTable, String argument, int amount)
    {
        this.setScreenState(columnTable);
        this.navigateTo(this.getCommandKey());
    }

    public final void onSelect(int id)
    {
        this.navigateTo(34);
    }

    /**
     * Sends a request for the selected index. If
     * {@code actionIndex} is not {@code -1}, the new
     * selection is kept as the pending index and the
     * request is sent for the current action index.
     */
    public final void onSelectAction(int index)
    {
        // While a request is outstanding, only the latest selection is kept in pendingIndex,
        // overwriting earlier ones. The request sent repeats the current action index.
        if (this.getActionIndex() != -1)
        {
            this.setPendingIndex(index);
            this.getCurrentMenu().queueTaggedRequest(this.getActionIndex(), "", null, this);

        } else
        {
            this.setActionIndex(index);
            this.getCurrentMenu().queueTaggedRequest(index, "", null, this);
        }

    }

    /**
     * Clears {@code actionIndex} to {@code -1}.
     */
    public final void onNotice(int id, int noticeCode, String argument)
    {
        this.setActionIndex(-1);
    }

    /**
     * Sends the pending selection if there is one; otherwise
     * stores the message as title and moves on, depending
     * on the operator.
     */
    public final void onMessage(int id, int messageType, String argument)
    {
        // The pending selection becomes the action and is sent. Title and state stay unchanged
        // until its reply.
        if (this.getPendingIndex() != -1)
        {
            this.setActionIndex(this.getPendingIndex());
            this.setPendingIndex(-1);
            this.getCurrentMenu().queueTaggedRequest(this.getActionIndex(), "", null, this);

        } else
        {
            this.setActionIndex(-1);
            this.title = null;
            if (argument != null)
            {
                this.setTitle(argument.toCharArray());

            } else
            {
                this.setTitle((char[])null);
            }

            // The operator name comes from the OPERATORCOMMUNITY property and must be non-null
            // here.
            if (this.getOperatorName().equals("SPR") || this.getOperatorName().equals("CNG") || this.getOperatorName().equals("NXT"))
            {
                this.onNavigate();

            } else
            {
                this.navigateTo(45);
            }

        }
    }

    public final void onCode(int id)
    {
        this.navigateTo(44);
    }

    /**
     * Stores the message as text, resets both indexes and
     * moves to state 24.
     */
    public final void onText(int id, String msgText)
    {
        // msgText must be non-null. Both indexes are reset before the state change.
        this.setText(msgText.toCharArray());
        this.onKeyIndex(-1);
        this.handleIndex(-1);
        this.navigateTo(24);
    }

    /**
     * Moves to state 25 on code {@code -40}; otherwise
     * moves to state 29 and marks the screen modified.
     */
    public final void onPair(int id, int code)
    {
        if (code == -40)
        {
            this.navigateTo(25);

        } else
        {
            this.navigateTo(29);
            this.setModified(true);
        }
    }

    public final void onValue(int id, int number)
    {
        this.navigateTo(32);
    }

    public final void onFlag(int id)
    {
        this.navigateTo(33);
    }

    /**
     * Records the option list and moves to state 38,
     * or to state 37 if the list is empty.
     */
    public final void onList(int id, String[] optionList)
    {
        // A null or empty list leaves the previously stored options in place.
        if(optionList == null || optionList.length == 0)
        {
            this.navigateTo(37);

        } else
        {
            options = optionList;
            this.navigateTo(38);
        }

    }

    public final void onIndex(int id)
    {
        this.navigateTo(39);
    }

    /**
     * Reloads the text, resets both indexes, stores the
     * second notice as title and moves to state 30.
     */
    public final void onDetail(int id, String firstNotice, String secondNotice)
    {
        this.setText(this.getNameInput());
        this.onKeyIndex(-1);
        this.handleIndex(-1);
        // secondNotice must be non-null.
        this.setTitle(secondNotice.toCharArray());
        this.navigateTo(30);
        this.setModified(false);
    }

    /**
     * Stores the count as selected index and the message
     * as title, then moves to state 28.
     */
    public final void onCount(int id, String message, int intNumber)
    {
        this.setSelectedIndex(intNumber);
        this.setTitle(message.toCharArray());
        this.navigateTo(28);
    }

    /**
     * Replaces the text with the given one if it differs,
     * and resets the index.
     */
    public void onError(String msgText)
    {
        // The comparison uses the untrimmed buffer. A null or unchanged message leaves the text
        // and index untouched.
        if (msgText != null && !(new String(this.getUserName(false))).equals(msgText))
        {
            this.setText(msgText.toCharArray());
            this.handleIndex(-1);
        }
    }

    public final void setText(char[] text)
    {
        this.userName = text;
    }

    public final RequestQueue getCurrentMenu()
    {
        return this.currentMenu;
    }

    private void setCurrentMenu(RequestQueue RequestQueue)
    {
        this.currentMenu = RequestQueue;
    }

    public final boolean isModified()
    {
        return this.modified;
    }

    public void setModified(boolean modified)
    {
        this.modified = modified;
    }

    public final boolean isOperatorCommunity()
    {
        // This is false in demo mode even when the operator property is set.
        return ((MIDlet) GameMidlet.getInstance()).getAppProperty("OPERATORCOMMUNITY") != null && !isDemoMode();
    }

    public final boolean isDemoMode()
    {
        return ((MIDlet) GameMidlet.getInstance()).getAppProperty("UNITYDEMOMODE") != null ;
    }

    public final String getOperatorName()
    {
        // The name is cached only after a non-null read. An absent property is read again on every
        // call.
        if (this.operatorName == null)
        {
            this.operatorName = ((MIDlet) GameMidlet.getInstance()).getAppProperty("OPERATORCOMMUNITY");
        }
        return this.operatorName;
    }

    public final int getSelectedIndex()
    {
        return this.selectedIndex;
    }

    private void setSelectedIndex(int selectedIndex)
    {
        this.selectedIndex = selectedIndex;
    }

    public final char[] getStatusText()
    {
        return this.title;
    }

    private void setTitle(char[] title)
    {
        this.title = title;
    }

    public final ColumnTable getScreenState()
    {
        return this.screenState;
    }

    public final void setScreenState(ColumnTable columnTable)
    {
        this.screenState = columnTable;
    }

    public abstract int getCommandKey();

    public final int getActionIndex()
    {
        return this.actionIndex;
    }

    public final void setActionIndex(int index)
    {
        this.actionIndex = index;
    }

    private int getPendingIndex()
    {
        return this.pendingIndex;
    }

    public final void setPendingIndex(int index)
    {
        this.pendingIndex = index;
    }

    public abstract boolean handleIndex(int index);

    public abstract void onNavigate();

    public abstract boolean onKeyIndex(int index);

}
