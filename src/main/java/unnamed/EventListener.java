package unnamed;

/**
 * callback listener interface for event-based
 * algorithms.
 */
public interface EventListener {
    /**
     * message event.
     *
     * @param id event id
     * @param text message id
     * @param parms message parameters
     */
    void onMessage(int id, int text, String parms);

    /**
     * notice event.
     *
     * @param id event id
     * @param text message id
     * @param parms message parameters
     */
    void onNotice(int id, int text, String parms);

    /**
     * code event.
     *
     * @param id event id
     */
    void onCode(int id);

    /**
     * item event.
     *
     * @param id event id
     * @param data item data
     * @param command command text
     * @param i item number
     */
    void onItem(int id, ColumnTable data, String command, int i);

    /**
     * selection event.
     *
     * @param id event id
     */
    void onSelect(int id);

    /**
     * text event.
     *
     * @param id event id
     * @param text message
     */
    void onText(int id, String text);

    /**
     * pair event.
     *
     * @param id event id
     * @param credits second value
     */
    void onPair(int id, int credits);

    /**
     * value event.
     *
     * @param id event id
     * @param credits the value
     */
    void onValue(int id, int credits);

    /**
     * flag event.
     *
     * @param id event id
     */
    void onFlag(int id);

    /**
     * list event.
     *
     * @param id event id
     * @param choices to choose from
     */
    void onList(int id, String[] choices);

    /**
     * index event.
     *
     * @param id event id
     */
    void onIndex(int id);

    /**
     * on detail op.
     *
     * @param id event id
     * @param properties properties text
     * @param description description text
     */
    public void onDetail(int id, String properties, String description);

    /**
     * on count op.
     * @param id event id
     * @param properties properties text
     * @param count the count
     */
    public void onCount(int id, String properties, int count);

    /**
     * on generic error op.
     * @param display error text
     */
    public void onError(String display);
}
