package unnamed;

/**
 * {@link SoundPlayer} extension for keyboard input tracking
 * via polled snapshots. Key events are recorded in a current
 * state array under a lock; the game loop copies it into a
 * previous-state snapshot once per tick.
 * <p>
 * State bits per slot: 1 = pressed, 2 = released,
 * 4 = already seen in a snapshot. Lookups fall back to
 * the index given by {@link #getParentIndex}.
 */
public abstract class KeyStateTracker extends SoundPlayer
{
    private int[] currentStates;
    private int[] previousStates;
    private long  lastKeyTime;
    private Object stateLock;
    
    /**
     * Allocates both state arrays and the lock.
     */
    public final void initStates()
    {
        // Both arrays have 23 slots to match the 0..22 range of keyCodeToIndex. The loops in
        // onPauseRequested and snapshot use the same count.
        currentStates  = new int[23];
        previousStates = new int[23];
        stateLock = new Object();
    }

    /**
     * Returns true if the given action index was newly pressed.
     * <p>
     * Without the {@code 0x08000000} bit, the previous tick's
     * snapshot is consulted; with the bit, the snapshot is
     * checked first, then the current state, and a match
     * sets bit 2 in the current state.
     */
    public boolean isActive(int index)
    {
        // The mask 0xf7ffffff clears only the 0x08000000 bit, which leaves the slot index.
        int polledState = index & 0x08000000;
        int keyCode = index & 0xf7ffffff;
        int[] states = polledState != 0 ? currentStates : previousStates;
        
        // The recursive call has no 0x08000000 bit, so it reads the previous snapshot.
        if (polledState != 0 && isActive(keyCode))
        {
            return true;
        }
        
        // Pressed (bit 1) and not yet seen in a snapshot (bit 4).
        boolean base = (states[keyCode] & 1) != 0 && (states[keyCode] & 4) == 0;

        // Walk up the hierarchy; inherit parent's state.
        if (!base)
        {
            keyCode = getParentIndex(keyCode);
            if (keyCode != -1)
            {
                base = isActive(keyCode | (index & 0x08000000));
            }
        }

        if (polledState != 0 && base)
        {
            // After the fallback, keyCode holds the parent index, so the slot that matched is the
            // one marked. keyCode is -1 here only when base is false.
            synchronized (stateLock)
            {
                currentStates[keyCode] |= 2;
            }
        }

        return base;
    }

    /**
     * Returns the index to fall back to for the given one, or -1.
     */
    public abstract int getParentIndex(int idx);

    /**
     * Returns true if the given key was down in the previous
     * tick's snapshot.
     */
    public boolean isTriggered(int idx)
    {
        // State 7 (pressed, released and seen) counts as not down. States 1, 3, 5 and 4 count as
        // down.
        boolean triggered = previousStates[idx] != 7 
            && ((previousStates[idx] & 4) != 0 || (previousStates[idx] & 1) != 0);
        
        if (!triggered)
        {
            idx = getParentIndex(idx);
            if (idx != -1)
            {
                triggered = isTriggered(idx);
            }
        }

        return triggered;
    }

    /**
     * True if bit 2 (released) was set for the action in
     * the previous snapshot.
     */
    public boolean hasLatched(int idx)
    {
        // The fallback chain recurses until getParentIndex returns -1, so each chain of parents
        // must end in -1.
        boolean latched = (previousStates[idx] & 2) != 0;
        
        if (!latched)
        {
            idx = getParentIndex(idx);
            if (idx != -1)
            {
                latched = hasLatched(idx);
            }
        }

        return latched;
    }

    // Digits map to 0..9, the other keys to 10..22, unknown keys to -1.
    private final int keyCodeToIndex(int keyCode)
    {
        if (keyCode >= 48 && keyCode <= 57)
        {
            return keyCode - 48;
        }

        switch (keyCode)
        {
            case -8:  return 19;
            case -7:  return 22;
            case -6:  return 21;
            case -5:  return 14;
            case -4:  return 18;
            case -3:  return 17;
            case -2:  return 16;
            case -1:  return 15;
            case 42:  return 10;
            case 35:  return 11;
            case -11: return 20;
            default:  return -1;
        }
    }

    /**
     * Platform callback for key press. Notifies the subclass,
     * stamps the time, and marks the key pressed.
     */
    public final void keyPressed(int keyCode)
    {
        this.onKeyDown(keyCode);
        this.lastKeyTime = System.currentTimeMillis();
        updateKeyState(keyCode, 1);
    }

    /**
     * Subclass override — invoked synchronously on keyDown.
     */
    public abstract void onKeyDown(int keyCode);

    /**
     * Platform callback for key release. Marks the key
     * released (bit 2).
     */
    public final void keyReleased(int keyCode)
    {
        updateKeyState(keyCode, 2);
    }

    private void updateKeyState(int keyCode, int state)
    {
        int index = keyCodeToIndex(keyCode);

        synchronized (stateLock)
        {
            if (index != -1)
            {
                // A press overwrites the slot with 1, which clears the seen and released bits, so
                // pressing again after a release counts as new. A release only adds bit 2.
                if (state == 1)
                {
                    this.currentStates[index] = state;

                } else
                {
                    this.currentStates[index] |= state;
                }
            }
        }
    }

    /**
     * Marks every pressed or held key as released (bit 2).
     */
    public final void onPauseRequested()
    {
        synchronized (stateLock)
        {
            for (int i = 0; i < 23; i++)
            {
                // Slot 1 becomes 3 and slot 5 becomes 7, and the next snapshot clears both. Idle
                // slots stay 0.
                if ((currentStates[i] & 4) != 0 || (currentStates[i] & 1) != 0)
                {
                    currentStates[i] |= 2;
                }
            }
        }
    }

    /**
     * Copies current -> previous under the lock, clears
     * released keys and marks the remaining active keys
     * as seen (bit 4).
     */
    public final void snapshot()
    {
        synchronized (stateLock)
        {
            System.arraycopy(currentStates, 0, previousStates, 0, 23);

            for (int i = 0; i < 23; i++)
            {
                // Released states 3 and 7 are copied first and then cleared, so the previous
                // snapshot reports a release for one tick. Other nonzero states gain bit 4, so a
                // press reads as new for one tick only. For example, a press gives 1, snapshot
                // copies 1 and leaves 5, and the next snapshot copies 5.
                if (currentStates[i] != 7 && currentStates[i] != 3)
                {
                    if (currentStates[i] != 0)
                    {
                        currentStates[i] |= 4;
                    }

                } else
                {
                    currentStates[i] = 0;
                }
            }
        }
    }

}
