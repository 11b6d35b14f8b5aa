/*
 * Keeps a stack of up to five scroll records in one 40-short array and moves the top record in
 * response to input. startTrack must run first: it allocates the array and marks the stack empty
 * with depth -1. push fills the next record from view and item sizes. advanceTrack steps that
 * record's position by one item or one page, according to the input codes isActive reports, and
 * the other methods read the top record.
 */
package unnamed;

/**
 * A stack of up to five scroll states, 8 shorts each: position, visible items, max position, item
 * size, item count, previous position, orientation, paging. The concrete class must also be a
 * KeyStateTracker.
 */
public abstract class AnimationTrack extends MultiTapInput {

    private short[] values;

    /**
     * Index of the top record: -1 when empty, otherwise 0 to 4; record k starts at values[k*8].
     */
    private int depth;

    public final void startTrack() {
        depth = -1;
        values = new short[40];
    }

    public final void push(int viewSize, int itemCount, int itemSize, int orientation, boolean paging) {
        // Clamped at 4, so a sixth push overwrites the top record instead of running past the
        // array.
        this.depth = Math.min(this.depth + 1, 4);
        int base = this.depth * 8;
        short[] track = this.values;
        // Example: viewSize 100, itemSize 10 and itemCount 25 give 10 visible and a maximum
        // position of 15. A zero item size would divide by zero, so both values become 0.
        if (itemSize != 0) {
            track[base + 1] = (short) (viewSize / itemSize);
            track[base + 2] = (short) (itemCount - track[base + 1]);
        } else {
            track[base + 2] = 0;
            track[base + 1] = 0;
        }
        track[base + 3] = (short) itemSize;
        track[base + 4] = (short) itemCount;
        track[base + 0] = 0;
        track[base + 5] = 0;
        track[base + 7] = (short) (paging ? 1 : 0);
        track[base + 6] = (short) orientation;
    }

    public final void pop() {
        // Depth never drops below 0, so once pushed the track stays non-empty until startTrack.
        this.depth = Math.max(this.depth - 1, 0);
    }

    public final void advanceTrack(int tick) {
        int base;
        if (this.depth == -1) {
            return;
        } else {
            base = this.depth * 8;
            boolean horizontal = this.values[base + 6] == 1;
            short position = this.values[base + 0];
            short maxPosition = this.values[base + 2];
            short previous = this.values[base + 5];
            short count = this.values[base + 4];
            short visible = this.values[base + 1];
            boolean paging = this.values[base + 7] == 1;
            // Forward, back and page are tried in that order, so one call moves at most once, and
            // the orientation field picks the code pair. previous changes only when one of the
            // codes is active, even if the position then stays put.
            if (this.isActive(horizontal ? 18 : 16)) {
                previous = position;
                if (position < maxPosition) {
                    position = (short) Math.min(position + 1, maxPosition);
                }
            } else if (this.isActive(horizontal ? 17 : 15)) {
                previous = position;
                position = (short) Math.max(position - 1, 0);
            } else if (paging && this.isActive(14)) {
                previous = position;
                // With 25 items and 10 visible, position 12 pages to min(22, 24) = 22; from 15 on
                // it stays.
                if (position < count - visible) {
                    position = (short) Math.min(position + visible, count - 1);
                }
            }

            this.values[base + 5] = previous;
            this.values[base + 0] = position;
        }
    }

    public final boolean isFinished() {
        if (this.depth != -1) {
            boolean finished = false;
            int base = this.depth * 8;
            // With 25 items and 10 visible, positions 15 and above count as finished.
            if (this.values[base + 0] >= this.values[base + 4] - this.values[base + 1]) {
                finished = true;
            }

            return finished;
        } else {
            return true;
        }
    }

    public final boolean isAtStart() {
        return this.depth != -1 ? this.values[this.depth * 8 + 0] == 0 : true;
    }

    /**
     * Repeats advanceTrack's page step without the input or paging check. Like the getters below
     * it has no empty check, so a push since startTrack is required or the base index is negative.
     */
    public final void stepBack() {
        int base = this.depth * 8;
        short position = this.values[base + 0];
        short previousStored = this.values[base + 5];
        short count = this.values[base + 4];
        short visible = this.values[base + 1];
        short previous = position;

        if (position < count - visible) {
            position = (short) Math.min(position + visible, count - 1);
        }

        this.values[base + 5] = previous;
        this.values[base + 0] = position;
    }

    public final int getScaledValue() {
        int base = this.depth * 8;
        // Example: position 3 with item size 12 gives 36.
        return this.values[base + 0] * this.values[base + 3];
    }

    public final int getStep() {
        return this.values[this.depth * 8 + 1];
    }

    public final int getPosition() {
        int base = this.depth * 8;
        return this.values[base + 0];
    }
}
