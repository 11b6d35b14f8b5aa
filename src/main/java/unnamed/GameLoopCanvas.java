package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * {@link GameLoopCanvas} is a Canvas that owns the game loop,
 * input dispatch, and an fps/memory diagnostic overlay.
 * <p>
 * The loop runs in {@link #run()}, calls {@link #onTick(int)}
 * once per frame, and paints through {@link #drawContent}.
 * <p>
 * Key codes typed after {@code #} are matched against the
 * registered item labels; a match is dispatched on the next
 * frame, toggling an overlay or calling {@link #onItemSelected}.
 */
public abstract class GameLoopCanvas 
    extends KeyStateTracker
{
    private Vector items = new Vector();
    private int maxItemLength = 0;
    private StringBuffer typedBuffer;
    private int pendingCommand = -1;
    private char[][] memoryStats;
    private int frameCount;
    private long lastFrameTime;
    private final Object paintLock = new Object();
    private GlyphRenderer fontRenderer;

    public abstract int getFrameInterval();

    public final void registerResource(String label)
    {
        this.items.addElement(label);
        // maxItemLength caps how many digits onKeyDown accepts into the typed buffer.
        this.maxItemLength = Math.max(label.length(), this.maxItemLength);
    }

    /**
     * Override hook fired once the typed buffer matches
     * a registered item other than the two overlay items.
     */
    public abstract void onItemSelected(String label);

    public GameLoopCanvas()
    {
        this.memoryStats = new char[3][];
        this.initStates();

        // Items 0 and 1 toggle the fps and memory overlays.
        this.registerResource("#2005");
        this.registerResource("#2006");
        this.setRunning(true);
    }

    /**
     * Incremental search across the {@code items} label list.
     * A {@code #} starts a buffer; subsequent 0-9, {@code *}
     * and {@code #} chars append until a registered label
     * matches; the matched index is stored in
     * {@code pendingCommand} for the game loop to dispatch.
     */
    public final void onKeyDown(int keyCode)
    {
        // Key 35 is '#', which always starts a fresh buffer, so a mistyped code can be restarted.
        if (keyCode == 35)
        {
            this.typedBuffer = new StringBuffer();
        }

        if (this.typedBuffer != null)
        {
            // Digits are appended only below maxItemLength, while '*' and '#' are always appended.
            // Any other key drops the buffer. Typing "#2005" matches item 0 on the fifth key.
            if ((this.typedBuffer.length() < this.maxItemLength
                        && keyCode >= 48 && keyCode <= 57) || keyCode == 42 || keyCode == 35)
            {
                this.typedBuffer.append((char) keyCode);
                int match = this.items.indexOf(this.typedBuffer.toString());
                if (match != -1)
                {
                    this.typedBuffer = null;
                    // Only the index is stored here, and the loop thread dispatches it. If several
                    // codes match before the next frame, the last one wins.
                    this.pendingCommand = match;
                }

            } else
            {
                this.typedBuffer = null;
            }
        }
    }

    public final void paint(Graphics displayGraphics)
    {
        // paintLock is also held around onTick, so painting never overlaps a tick.
        synchronized (this.paintLock)
        {
            this.drawContent(displayGraphics);
            if ((this.memoryStats[0] != null
                        || this.memoryStats[2] != null) && this.fontRenderer != null)
            {
                // The clip is reset to a fixed 176 by 208 region, replacing any clip left by
                // drawContent.
                displayGraphics.setClip(0, 0, 176, 208);
                // Each row is the font length plus one pixel tall. Empty rows still advance
                // yOffset, so rows keep fixed positions.
                int line = 1 + this.fontRenderer.getLength();

                int yOffset = 0;
                for (int statIndex = 0; statIndex < 3; statIndex++)
                {
                    char[] statString = this.memoryStats[statIndex];
                    if (statString != null)
                    {
                        int statWidth = this.fontRenderer.measure(statString,
                                0, statString.length);
                        displayGraphics.setColor(0xFF00FF);
                        displayGraphics.fillRect(0, yOffset, statWidth, line);
                        displayGraphics.setColor(0);
                        this.fontRenderer.draw(displayGraphics, statString,
                            0, statString.length, 0, yOffset, 20);
                    }
                    yOffset += line;
                }
            }
        }
    }

    /**
     * Paint callback.
     */
    public abstract void drawContent(Graphics displayGraphics);

    /**
     * Returns the number of frames run so far times
     * {@link #getFrameInterval}.
     */
    public final int getFrameTimeTotal()
    {
        return this.getFrameCount() * this.getFrameInterval();
    }

    private int getFrameCount()
    {
        return this.frameCount;
    }

    /**
     * The game loop body.
     */
    public final void run()
    {
        // This discards any key state recorded before the loop starts.
        this.initStates();
        this.lastFrameTime = System.currentTimeMillis();
        long performanceLastFrameTime = System.currentTimeMillis();
        // The local count feeds the fps row and restarts every second. The field keeps the total
        // for getFrameTimeTotal.
        int frameCount = 0;
        boolean justStarted;

        while (this.isRunning())
        {
            if (this.pendingCommand != -1)
            {
                if (this.pendingCommand == 0)
                {
                    // "N/A" shows until the first measurement replaces it.
                    this.memoryStats[0] = this.memoryStats[0]
                        == null 
                            ? "N/A".toCharArray() : null;

                }  else if (this.pendingCommand == 1)
                {
                    // The memory toggle uses slot 2 as its flag and sets slot 1 along with it.
                    // Slot 0 is the fps row.
                    this.memoryStats[2] = this.memoryStats[1] =
                        this.memoryStats[2] == null 
                            ? "N/A".toCharArray() : null;
                    
                } else
                {
                    this.onItemSelected((String) this.items
                            .elementAt(this.pendingCommand));
                }

                this.pendingCommand = -1;
            }

            // The snapshot is taken before onTick, so the tick sees the key changes made since the
            // last frame.
            this.snapshot();
            synchronized (this.paintLock)
            {
                this.onTick(this.getFrameInterval());
            }

            this.refresh();
            frameCount++;
            this.frameCount++;
            this.pauseIfRequested();
            this.reset();

            // The first pass always sleeps at least 1 ms.
            for (justStarted = true;;
            justStarted = false)
            {
                long currentTime = System.currentTimeMillis();
                long frameTime = currentTime - this.lastFrameTime;
                int remainingTime = (int) (this.getFrameInterval() - frameTime);
                if (justStarted)
                {
                    // Sleeping at least 1 ms on the first pass yields the CPU even when the frame
                    // ran over its interval.
                    remainingTime = Math.max(1, remainingTime);
                }

                if (remainingTime > 0)
                {
                    try
                    {
                        Thread.sleep(remainingTime);
                    } catch (Exception sleepFailed)
                    {
                    }
                } else
                {
                    // The stamp is taken when the wait ends, so the next frame's interval is
                    // measured from here.
                    this.lastFrameTime = currentTime;
                    char[][] stats = this.memoryStats;
                    // Over a window just past one second, a 50 ms interval shows about 20 frames.
                    if (currentTime - performanceLastFrameTime > 1000L)
                    {
                        performanceLastFrameTime = currentTime;
                        if (stats[0] != null)
                        {
                            stats[0] = Integer.toString(frameCount).toCharArray();
                        }

                        frameCount = 0;
                    }

                    if (stats[2] != null)
                    {
                        // Slot 2 is total memory and slot 1 free memory, both refreshed every
                        // frame while the overlay is on.
                        stats[2] = Integer.toString((int) Runtime.getRuntime().totalMemory()).toCharArray();
                        stats[1] = Integer.toString((int) Runtime.getRuntime().freeMemory()).toCharArray();
                    }
                    
                    break;
                }
            }
        }

        this.halt();
        if (GameMidlet.getInstance() != null)
        {
            ((MIDlet) GameMidlet.getInstance()).notifyDestroyed();
        }
    }

    /**
     * Per-frame body.
     */
    public abstract void onTick(int elapsedTime);

    /**
     * Sets the renderer used for the diagnostic overlay.
     */
    public final void setFontRenderer(GlyphRenderer glyphRenderer)
    {
        this.fontRenderer = glyphRenderer;
    }

}
