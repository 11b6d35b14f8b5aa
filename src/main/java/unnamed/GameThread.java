package unnamed;

/**
 * a base class for game threads and midlets
 * to inherit from.
 */
public abstract class GameThread extends RecordStorage implements Runnable {
    /**
     * The current state of the thread, one of the thread states below.
     */
    private volatile int state = WORKING;

    // whether the main loop should run
    private volatile boolean running;

    // the current thread
    private Thread thread;

    /**
     * Create a new <code>GameThread</code>.
     */
    public GameThread() {
        lock2 = new Object();
    }

    /**
     * Set the <code>GameThread</code> running.
     *
     * @param value new state
     */
    public void setRunning(boolean value) {
        this.running = value;
    }

    /**
     * Returns the <code>GameThread</code>'s running state.
     *
     * @return current state
     */
    public boolean isRunning() {
        return running;
    }

    /**
     * The actual thread action.
     */
    @Override
    public abstract void run();

    /**
     * Start this <code>GameThread</code>.
     */
    public final synchronized void start() {
        // start initial 
        if (thread == null && running) {
            // A thread is created only once and only after setRunning(true); any other call acts
            // as a resume through wakeUp.
            state = WORKING;

            // start thread
            thread = new Thread(this);
            thread.start();
        } 
        // restore frozen state
        else {
            wakeUp();
        }
    }

    // <editor-fold defaultstate="collapsed" desc="Method used in thread execution">

    /**
     * Wake-up thread from sleep state or requested pause.
     */
    public final synchronized void wakeUp() {
        // A pause that was requested but not yet taken becomes RESUMED_REQUESTED, so the loop runs
        // the suspend and resume callbacks without blocking.
        if (state == SLEEP_REQUESTED) {
            state = RESUMED_REQUESTED;
        } else if (state != RESUMED_REQUESTED) {
            state = WORKING;
            // From SLEEP or WORKING, this releases the thread waiting in pauseIfRequested.
            notifyAll();
        }
    }

    /**
     * Request a pause of the thread execution for this <code>GameThread</code>.
     */
    public final synchronized void requestPause() {
        // beforePause runs on every call, even when not running or already asleep.
        beforePause();

        if (running && state != SLEEP) {
            state = SLEEP_REQUESTED;
        }
    }

    /**
     * Pause if this <code>GameThread</code> was requested.
     */
    public final void pauseIfRequested() {
        // Must be called regularly from run, since the thread only ever pauses here, on itself.
        synchronized (this) {

            // when the application is paused.
            if (state == SLEEP_REQUESTED) {
                onPauseRequested();
                handleSelect();

                state = SLEEP;
                try {
                    // wait releases the lock so wakeUp can enter; an interrupt is treated as a
                    // wake-up.
                    wait();
                } catch (Exception ie) {
                }

                onResume();
            } 
            // when the application is paused then wake up.
            else if (state == RESUMED_REQUESTED) {
                // Callbacks run in pause order, so subclasses always see a matching suspend and
                // resume pair.
                onPauseRequested();
                handleSelect();
                onResume();
                state = WORKING;
            }
        }
    }

    /**
     * Called before suspending.
     */
    public abstract void beforePause();

    /**
     * Called before the <code>GameThread</code> gets suspended.
     */
    public abstract void onPauseRequested();

    /**
     * Called when <code>GameThread</code> resumes.
     */
    public abstract void onResume();

    // </editor-fold>
    /**
     * the interruption of this <code>GameThread</code>.
     */
    public final void halt() 
    {
        // This only clears the flag; a sleeping thread stays in wait until wakeUp.
        setRunning(false);
    }

    /**
     * Called when <code>GameThread</code> suspends.
     */
    public abstract void handleSelect();
    private Object lock2;
    // <editor-fold defaultstate="collapsed" desc="Thread states">
    private static final int WORKING = 0;          // Thread is working normally
    private static final int SLEEP_REQUESTED = 1;  // Thread should go to sleep
    private static final int SLEEP = 2;          // Thread is sleeping
    private static final int RESUMED_REQUESTED = 3; // Thread already received request to resume

    // </editor-fold>
    /**
     * handle show notify
     */
    public final void showNotify() 
    {
        wakeUp();
    }

    /**
     * handle hide notify
     */
    public final void hideNotify() 
    {
        requestPause();
    }

    /**
     * called after this canvas has been removed from display.
     */
    public final void dispose() 
    {
        // 1. request termination of the main loop.
        running = false;
        // Wakes a sleeping thread so its loop can see that running is false.
        wakeUp();

        // 2. save the records and the settings
        writeRecords(-1);
        writeSettings(-1);
    }
}
