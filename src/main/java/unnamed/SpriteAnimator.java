/*
 * Runs a per-slot state machine for objects held by ObjectLayer. Parallel arrays are indexed by
 * slot, and the ids array maps each slot to its object index. allocateSlots must run first to size
 * the arrays. updateObject is then called each tick with the elapsed frame value, the object index
 * and its slot, and moves states[slot] through move, wait, emit and energy-out states, while
 * applyEffect, launch and onVisible change a slot between ticks. setAnimation turns the current
 * state and facing into a startMove call, and subclasses supply the screen position, grounding,
 * phase and blocking queries the state machine reads.
 */
package unnamed;

public abstract class SpriteAnimator extends ObjectLayer {

    /**
     * facingLeft holds each slot's direction. hitFlags marks a slot whose last horizontal move was
     * cut short by collision. flagged marks slots reported by onVisible, and only flagged slots
     * run the sighting logic of states 2 and 17.
     */
    private boolean[] facingLeft, hitFlags, flagged;
    /**
     * Parallel per-slot arrays, all sized by allocateSlots. Bit 0 of actorFlags marks an alerted
     * slot and is cleared when its cooldowns entry runs out; timers counts up or down depending on
     * the state.
     */
    private int[] energy, states, timers, ids, actorFlags, targets, targetOffsets, bounceCount, cooldowns;
    /**
     * launching is set by launch and cleared once the slot reaches the stored targets x during a
     * move state.
     */
    private boolean[] launching;
    /**
     * currentIndex2 is the slot of the most recent updateObject call; rampSpeed is one value
     * shared by every slot in state 22, not a per-slot array.
     */
    private int currentIndex2, count, rampSpeed;
    /**
     * Four-entry scratch buffers filled by fillQuad and updated in place by moveWithCollision;
     * index 0 is then written back as the object's center x and bottom.
     */
    private int[] pathX, pathY;

    /**
     * Skips inactive objects, then dispatches on the slot's state. Several cases fall through on
     * purpose: the move states 1, 7 and 12 and the relay states 30 and 31 all finish in the
     * sighting block of states 2 and 17 within the same call.
     */
    public final void updateObject(int frame, int i, int index) {
        if(!isObjectActive(i)) return;
        currentIndex2 = index;
        int moved = 0, targetX = 0, speedX = 0, speedY = 0;
        // h0 and h1 are a third and a half of the object's height, used as the vertical offset
        // passed to emitDirected: half for state 15, a third otherwise.
        int h0 = getObjectHeight(i) / 3;
        int h1 = getObjectHeight(i) / 2;
        switch(states[currentIndex2]) {
            // State 0 binds the slot to object i, sets energy to 20 and picks a start state from
            // the kind, with flag bit 1 (value 2) sending the slot to the delayed start state 9
            // instead.
            case 0:
                if(getObjectKind(i) != 0) {
                    ids[currentIndex2] = i;
                    energy[currentIndex2] = 20;
                    timers[currentIndex2] = 0;
                    switch(getObjectKind(i)) {
                        case 60:
                        case 19:
                        case 90:
                            states[currentIndex2] =
                                    ((getFlags()[i] & 2) != 0) ? 9 : 1;
                            break;

                        case 61:
                        case 20:
                        case 91:
                            states[currentIndex2] =
                                    ((getFlags()[i] & 2) != 0) ? 9 : 2;
                            break;
                    }
                }

                // Facing is taken from flag bit 0, where clear means facing left, for every object
                // except the last index of the flags array, which keeps the slot's previous
                // facing.
                if(i != super.flags.length - 1)
                    facingLeft[currentIndex2] =
                            (super.flags[i] & 1) == 0;

                setAnimation(facingLeft[currentIndex2], i, currentIndex2);
                break;

            case 1:
            case 7:
            case 12:
                hitFlags[currentIndex2] = false;
                // State 1 moves at 40960 per 1000 frame units and states 7 and 12 at 204800; for
                // example frame 16 in state 1 gives 16 * 40960 / 1000 = 655 after integer
                // division, negated when facing left.
                int speed = (states[currentIndex2] == 1)
                        ? 40960 : 204800;
                targetX = frame * ((facingLeft[currentIndex2]) ? -speed : speed)
                        / 1000;

                int targetDx = getLeft(i) + targetX;

                // Builds the object's box into pathX and pathY so moveWithCollision starts from
                // the current position; kind 85 uses a delay of 4 and every other kind a delay of
                // 1.
                fillQuad(pathX, pathY, getLeft(i), getTop(i),
                        getWidth(i), getObjectHeight(i));
                if(getObjectKind(i) == 85) setDelay(4);
                else setDelay(1);
                moveWithCollision(targetX, speedY, pathX, pathY, true);
                // If the collision-limited x in pathX[0] stopped short of the requested targetDx,
                // the move was blocked and hitFlags is raised; a blocked slot turns around below
                // unless its kind is 28.
                if((facingLeft[currentIndex2]) ?
                        targetDx < pathX[0] : targetDx > pathX[0])
                    hitFlags[currentIndex2] = true;
                setCenterX(i, pathX[0]);
                setBottom(i, pathY[0]);
                // A launched slot ends its run at the target stored by launch: facing left when
                // pathX[3] is within 40960 of targets, facing right when pathX[2] reaches targets.
                // Kind 18 then enters state 8 and other kinds state 2.
                if(launching[currentIndex2] &&
                        ((facingLeft[currentIndex2] &&
                        pathX[3] <= targets[currentIndex2] + 40960) ||
                                (!facingLeft[currentIndex2] &&
                                pathX[2] >= targets[currentIndex2])))
                {
                    if(getObjectKind(i) == 18)
                        states[currentIndex2] = 8;
                    else
                        states[currentIndex2] = 2;
                    launching[currentIndex2] = false;
                    setAnimation(facingLeft[currentIndex2], i, currentIndex2);
                }
                if(hitFlags[currentIndex2] && getObjectKind(i) != 28) {
                    facingLeft[currentIndex2] = !facingLeft[currentIndex2];
                    setAnimation(facingLeft[currentIndex2], i, currentIndex2);
                }
                // falls through

            case 30:
            case 31:
                // States 30 and 31 act as one-tick relays: they become 2 and 17 with a fresh
                // animation and drop into the sighting block. Coming from states 1, 7 or 12,
                // neither test matches.
                if(states[currentIndex2] == 30) {
                    states[currentIndex2] = 2;
                    setAnimation(facingLeft[currentIndex2], i, currentIndex2);
                }

                if(states[currentIndex2] == 31) {
                    states[currentIndex2] = 17;
                    setAnimation(facingLeft[currentIndex2], i, currentIndex2);
                }
                // falls through
            case 2:
            case 17:
                boolean shouldFollow = false;
                int height;
                boolean playerRight;
                // The sighting block runs only after onVisible has flagged the slot. playerRight
                // is true when getScreenX() is less than the object's left edge.
                if(flagged[currentIndex2]) {
                    playerRight = (getScreenX() < getLeft(i));
                    height = 0;
                    shouldFollow = false;
                    switch(getObjectKind(i)) {
                        case 60:
                        case 61:
                        case 19:
                        case 20:
                        case 90:
                        case 91:
                            // Reacts when the slot's facing equals playerRight, or regardless of
                            // facing once actorFlags bit 0 is set by an earlier sighting or hit.
                            if((facingLeft[currentIndex2] && playerRight) ||
                                    (!facingLeft[currentIndex2] && !playerRight)
                                    || (facingLeft[currentIndex2] && !playerRight
                                    && (actorFlags[currentIndex2] & 1) != 0) ||
                                    (!facingLeft[currentIndex2] && playerRight
                                    && (actorFlags[currentIndex2] & 1) != 0)
                                    || shouldFollow)
                            {
                                int row;
                                // Rows come from dividing y by 40960. The test passes only when
                                // the screen row is exactly one above or one below the object's
                                // top row, not on the same row.
                                if(((row = getScreenY() / 40960) - 1 ==
                                        getTop(i) / 40960
                                        || row == (getTop(i) /
                                        40960) - 1) || (height != 0 ||
                                        shouldFollow))
                                {
                                    int column = getScreenX() / 40960;
                                    int targetCol = getLeft(i) / 40960;
                                    // Horizontal reach is 4 columns for kinds 90 and 91 and 5 for
                                    // the others. Example: object column 10, playerRight true and
                                    // reach 5, so any screen column above 5 passes.
                                    int dinstance = (getObjectKind(i) == 90 ||
                                            getObjectKind(i) == 91) ? 4 : 5;
                                    // only act when the player is within reach
                                    if((playerRight) ?
                                            targetCol - dinstance < column :
                                            targetCol + dinstance > column ||
                                            shouldFollow)
                                    {
                                        int start =
                                                (column < targetCol) ?
                                                        column : targetCol;
                                        int end = (column > targetCol) ?
                                                column : targetCol;
                                        boolean blocked = false;
                                        // Scans the object's top row from the lower column up to,
                                        // but not including, the higher one; a single isBlocked
                                        // hit with type 47104 cancels the reaction for this tick.
                                        for(int x = start; x < end && !blocked; x++) {
                                            if(isBlocked(x, getTop(i) / 40960, 47104))
                                                blocked = true;
                                        }
                                        if(!blocked) {
                                            // Turns the slot to match playerRight, resets its
                                            // timer and records moved, so the return to state 1
                                            // further down does not fire.
                                            if(!shouldFollow &&
                                                    facingLeft[currentIndex2] !=
                                                            playerRight)
                                                facingLeft[currentIndex2] =
                                                        !facingLeft[
                                                                currentIndex2];
                                            moved = 1;
                                            timers[currentIndex2] = 0;
                                            // Kinds 60 and 61 switch on grounding: airborne
                                            // outside states 15 and 17 enters state 14, and
                                            // grounded in 15 or 17 enters state 16, both with a
                                            // 400 timer counted down in the default case.
                                            if(getObjectKind(i) == 60 ||
                                                    getObjectKind(i) == 61)
                                            {
                                                if(!isGrounded() &&
                                                        states[currentIndex2] != 17
                                                        && states[currentIndex2] !=
                                                        15)
                                                {
                                                    timers[currentIndex2] = 400;

                                                    states[currentIndex2] =
                                                            14;
                                                }
                                                if(isGrounded() &&
                                                        (states[currentIndex2] ==
                                                                17  ||
                                                                states[currentIndex2] ==
                                                                        15))
                                                {
                                                    timers[currentIndex2] = 400;

                                                    states[currentIndex2] =
                                                            16;
                                                }
                                            }

                                            // The first sighting only alerts: bit 0 is still
                                            // clear, so the slot goes to wait state 4. Later
                                            // sightings while bit 0 holds and getPhase() is not 3
                                            // add a bounce, enter state 3 (or 15 from 17) and call
                                            // emitDirected.
                                            if((actorFlags[currentIndex2] & 1) != 0
                                                    && getPhase() != 3)
                                            {

                                                if(states[currentIndex2] != 16 &&
                                                        states[currentIndex2] != 14)
                                                {
                                                    if(states[currentIndex2] != 27) {
                                                        bounceCount[currentIndex2]++;
                                                        states[currentIndex2] =
                                                                (states[currentIndex2] ==
                                                                        17)
                                                                        ?
                                                                        15 :
                                                                        3;
                                                    }
                                                    // The direction code, the start point just outside
                                                    // the leading edge (one unit left of the left edge
                                                    // or one past the right edge), the offset h1 or h0
                                                    // and the speed signed by facing are all chosen from
                                                    // the state after the change above.
                                                    emitDirected(
                                                            (states[currentIndex2] ==
                                                                    27)
                                                                    ?
                                                                    ((facingLeft[currentIndex2]) ?
                                                                            7 :
                                                                            1) :
                                                                    ((facingLeft[currentIndex2])
                                                                            ? 6 :
                                                                            2),
                                                            getLeft(i) +
                                                                    ((facingLeft[currentIndex2])
                                                                            ? -1 :
                                                                            getWidth(i) + 1),
                                                            getTop(i) +
                                                                    ((states[currentIndex2] ==
                                                                            15) ?
                                                                            h1 : h0),

                                                            ((facingLeft[currentIndex2])
                                                                    ?
                                                                    -((states[currentIndex2] ==
                                                                            7) ?
                                                                            204800 :
                                                                            40960) :
                                                                    (states[currentIndex2] ==
                                                                            7) ?
                                                                            204800 :
                                                                            40960),
                                                            0, -1,
                                                            (states[currentIndex2] ==
                                                                    27)
                                                                    ? 6 : 0);
                                                }
                                            }
                                            else
                                                states[currentIndex2] =
                                                        4;
                                            setAnimation(
                                                    facingLeft[currentIndex2],
                                                    i, currentIndex2);
                                            // Every reaction sets the alert bit and restarts a
                                            // 3000 cooldown, so a slot that keeps sighting the
                                            // screen position stays alerted.
                                            actorFlags[currentIndex2] |= 1;
                                            cooldowns[currentIndex2] = 3000;
                                        }
                                    }
                                }
                            }
                            break;

                        default:
                            break;
                    }


                    // The cooldown runs down by frame on every flagged tick, including the tick
                    // that just reset it. When it reaches zero the alert bit clears and state 17
                    // drops back to 2.
                    if((actorFlags[currentIndex2] & 1) != 0) {
                        cooldowns[currentIndex2] -= frame;
                        if(cooldowns[currentIndex2] <= 0) {
                            cooldowns[currentIndex2] = 0;
                            actorFlags[currentIndex2] &= ~1;
                            if(states[currentIndex2] == 17)
                                states[currentIndex2] = 2;
                        }
                    }
                    // Kinds 19, 60 and 90 go back to move state 1 on any flagged tick without a
                    // reaction, including one that reaches here in state 2 after a wait or emit
                    // cycle.
                    if(moved == 0 &&
                            states[currentIndex2] != 1 &&
                            (getObjectKind(i) == 19 || getObjectKind(i) == 60
                                    || getObjectKind(i) == 90))
                    {
                        states[currentIndex2] = 1;
                        setAnimation(facingLeft[currentIndex2], i, currentIndex2);
                    }
                }
                break;

            case 3:
            case 15:
                // timers counts up through state 3 or 15; once it passes 900 the slot either rests
                // or heads back to state 2 or 17.
                timers[currentIndex2] += frame;
                if(timers[currentIndex2] > 900) {

                    // After four bounces, counted in the sighting block, the count resets and
                    // state 4 or 18 starts with timer 300, which the next case counts down.
                    if(bounceCount[currentIndex2] >= 4) {
                        timers[currentIndex2] = 300;
                        bounceCount[currentIndex2] = 0;
                        states[currentIndex2] =
                                (states[currentIndex2] == 15)
                                        ? 18 : 4;
                        setAnimation(facingLeft[currentIndex2], i, currentIndex2);
                    } else if(getObjectKind(i) == 20 || getObjectKind(i) == 20 ||
                            getObjectKind(i) == 91)
                    {
                        // Kinds 20 and 91 pass through relay state 30 and kind 61 through 31, so
                        // their animation restarts on the next tick; other kinds jump straight to
                        // 2 or 17.
                        states[currentIndex2] = 30;
                    }
                    else if(getObjectKind(i) == 61)
                        states[currentIndex2] = 31;
                    else
                        states[currentIndex2] =
                                (states[currentIndex2] == 15)
                                        ? 17 : 2;
                }
                break;

            case 4:
            case 18:
                // The 300 set by the bounce limit restarts the animation only on the first tick of
                // the rest. When state 4 comes from the sighting block, timers was reset to 0
                // there, so unless kind 60 or 61 set it to 400 the wait lasts a single tick.
                if(timers[currentIndex2] == 300) {
                    setAnimation(facingLeft[currentIndex2], i, currentIndex2);
                }
                timers[currentIndex2] -= frame;
                if(timers[currentIndex2] <= 0)
                    states[currentIndex2] = (states[currentIndex2] ==
                            18)
                            ? 17 : 2;

                break;


            case 6:
            case 28:
                // Timer 0 marks entry into state 6 or 28, since applyEffect resets it, so the
                // animation starts once.
                if(timers[currentIndex2] == 0) {
                    setAnimation(facingLeft[currentIndex2], i, currentIndex2);
                }
                timers[currentIndex2] += frame;
                switch(getObjectKind(i)) {
                    case 60:
                    case 61:
                    case 19:
                    case 20:
                    case 90:
                    case 91:
                        // After more than 700 units, state 28 moves on to state 29 with the
                        // animation started using the opposite facing. State 6 instead raises flag
                        // 4 on the object and parks the slot in state 5, which updateObject does
                        // not advance.
                        if(timers[currentIndex2] > 700) {
                            if(states[currentIndex2] == 28) {
                                timers[currentIndex2] = 0;
                                states[currentIndex2] = 29;
                                setAnimation(!facingLeft[currentIndex2], i, currentIndex2);
                            } else {
                                setFlag(i, 4, true);
                                states[currentIndex2] = 5;
                            }
                        }
                        break;

                }
                break;

            case 9:
                // The kind is read from the object bound in ids. After 900 units the start state
                // comes from the kind of i: 2 for kinds 20, 61 and 91, and 1 otherwise.
                timers[currentIndex2] += frame;
                boolean isSlot = false;
                switch(getObjectKind(ids[currentIndex2])) {
                    case 19:
                    case 20:
                    case 60:
                    case 61:
                    case 90:
                    case 91:
                        if(timers[currentIndex2] >= 900) {
                            states[currentIndex2] = (getObjectKind(i) == 20 ||
                                    getObjectKind(i) == 61 ||
                                    getObjectKind(i) == 91)
                                    ? 2 : 1;
                            isSlot = true;
                        }
                        break;

                }

                if(isSlot) {
                    timers[currentIndex2] = 0;
                    playerRight = (getScreenX() < getLeft(i));
                    int rowsa;
                    // Faces by playerRight only when the screen row is one above or below the
                    // object's top row; otherwise the facing from state 0 is kept.
                    if(((rowsa = getScreenY() / 40960) - 1 ==
                            getTop(i) / 40960) || rowsa == (getTop(
                            i) / 40960) - 1)
                        facingLeft[currentIndex2] = playerRight;
                    // A nonzero linkIndex is handed to setBehaviorState once and then cleared, so
                    // it is used only on this release.
                    if(super.linkIndex[i] != 0) {
                        setBehaviorState(super.linkIndex[i]);
                        super.linkIndex[i] = 0;
                    }
                    setAnimation(facingLeft[currentIndex2], ids[currentIndex2],
                            currentIndex2);
                }

                break;

            case 22:
                // Each tick adds 640 to the shared rampSpeed up to 40960, so it takes 64 ticks to
                // reach the cap from 0. It is passed as the second move argument, the one state 1
                // passes as speedY.
                rampSpeed += 640;
                rampSpeed = (rampSpeed > 40960) ? 40960 : rampSpeed;
                targetX = 0;
                speedX = rampSpeed;
                // Kind 28 ignores the ramp and uses frame-scaled values: frame 16 gives 16 *
                // 191000 / 1000 = 3056 for x and 1568 for the second argument.
                if(getObjectKind(i) == 28) {
                    targetX = frame * 191000 / 1000;
                    speedX = frame * 98000 / 1000;
                }


                fillQuad(pathX, pathY, getLeft(i), getTop(i),
                        getWidth(i), getObjectHeight(i));
                setDelay(1);
                int lastY = pathY[0];
                moveWithCollision(targetX, speedX, pathX, pathY, true);
                // deltaY compares pathY[0] before and after the move; for kind 28 a change of zero
                // or less ends state 22 and starts fast move state 7.
                int deltaY = pathY[0] - lastY;
                setCenterX(i, pathX[0]);
                setBottom(i, pathY[0]);
                if(deltaY <= 0 && getObjectKind(i) == 28) {
                    states[currentIndex2] = 7;
                }

                setAnimation(true, i, currentIndex2);
                break;

            case 29:
                timers[currentIndex2] += frame;
                // After more than 400 units, kinds 20, 61 and 91 return to state 2 and all other
                // kinds to move state 1.
                if(timers[currentIndex2] > 400) {
                    timers[currentIndex2] = 0;
                    if(getObjectKind(i) != 61 && getObjectKind(i) != 91 && getObjectKind(i) != 20) {
                        states[currentIndex2] = 1;
                    } else {
                        states[currentIndex2] = 2;
                    }
                    setAnimation(facingLeft[currentIndex2], i, currentIndex2);
                }
                break;

            default:
                if(states[currentIndex2] == 8) {
                }
                // Only kinds 60 and 61 use states 14 and 16. State 14 counts its 400 timer down
                // and then becomes 17 without restarting the animation; state 16 counts down and
                // returns to state 1 for kind 60 or state 2 for kind 61.
                if(getObjectKind(i) == 60 || getObjectKind(i) == 61)
                    switch(states[currentIndex2]) {
                        case 14:
                            if(timers[currentIndex2] <= 0) {
                                states[currentIndex2] = 17;
                            } else {
                                timers[currentIndex2] -= frame;
                            }
                            break;

                        case 16:
                            if(timers[currentIndex2] <= 0) {
                                states[currentIndex2] =
                                        (getObjectKind(i) == 60) ?
                                                1 : 2;
                                setAnimation(
                                        facingLeft[currentIndex2], i,
                                        currentIndex2);
                            } else {
                                timers[currentIndex2] -= frame;
                            }
                            break;

                    }
                break;
        }
    }

    /**
     * Maps the slot's state to a move number for startMove, with facing true choosing the higher
     * number of each pair (1 instead of 0, 5 instead of 4). Only kinds 60, 61, 19, 20, 90 and 91
     * are handled, and states without a case, such as 0, 5, 9 and 22, start no move.
     */
    private void setAnimation(boolean facing, int i, int index) {

        switch(getObjectKind(i)) {

            case 60:
            case 61:
            case 19:
            case 20:
            case 90:
            case 91:
                switch(this.states[index]) {
                    case 1:
                        startMove(i, facing ? 5 : 4);
                        break;
                    case 2:
                    case 4:
                    case 8:
                        startMove(i, facing ? 1 : 0);
                        break;

                    case 3:
                        startMove(i, facing ? 9 : 8);
                        break;

                    case 6:
                    case 28:
                        startMove(i, facing ? 13 : 12);
                        break;

                    case 29:
                        startMove(i, facing ? 20 : 19);
                        break;

                    default:
                        switch(this.states[index]) {
                            case 14:
                                startMove(i, facing ? 1 : 0);
                                break;
                            case 15:
                                startMove(i, facing ? 16 : 15);
                                break;
                            case 16:
                                startMove(i, facing ? 1 : 0);
                                break;
                            case 17:
                            case 18:
                                startMove(i, facing ? 1 : 0);
                                break;
                        }
                        break;
                }
                break;
        }
    }


    /**
     * Must run before any other call. Sizes every per-slot array to count with default values
     * (state 0, ids 0, facingLeft false) and allocates the four-entry path buffers shared by all
     * slots.
     */
    public final void allocateSlots(int count) {
        this.count = count;
        facingLeft = new boolean[count];
        energy = new int[count];
        states = new int[count];
        timers = new int[count];
        hitFlags = new boolean[count];
        ids = new int[count];
        actorFlags = new int[count];
        launching = new boolean[count];
        targets = new int[count];
        targetOffsets = new int[count];
        bounceCount = new int[count];
        flagged = new boolean[count];
        cooldowns = new int[count];
        pathX = new int[4];
        pathY = new int[4];
    }

    /**
     * Drops every array but keeps count, so allocateSlots has to run again before updateObject or
     * any lookup.
     */
    public final void onReset() {
        facingLeft = null;
        energy = null;
        states = null;
        timers = null;
        pathX = null;
        pathY = null;
        hitFlags = null;
        ids = null;
        actorFlags = null;
        launching = null;
        targets = null;
        targetOffsets = null;
        bounceCount = null;
        flagged = null;
        cooldowns = null;
    }

    public int getCount() {
        return count;
    }

    public int getCurrentIndex() {
        return currentIndex2;
    }

    /**
     * Returns the live array, so callers see, and can change, the flags updateObject writes.
     */
    public final boolean[] getHitFlags() {
        return hitFlags;
    }

    /**
     * The object must own a slot; otherwise indexOf returns -1 and the array access throws.
     */
    public final boolean isFacingLeft(int i) {
        return facingLeft[indexOf(i)];
    }

    /**
     * Applies a hit of strength state to object i and returns true only when this hit brings
     * energy to zero or below. It returns false and changes nothing for an object without a slot,
     * for a slot already in state 6, or for a slot in 28 or 29 hit with strength 2 or 20.
     */
    public final boolean applyEffect(int i, int state, boolean setFacingLeft, boolean facingLeft) {
        int index;
        if((index = indexOf(i)) == -1)
            return false;
        if(this.states[index] == 6
                || (this.states[index] == 29 &&
                (state == 20 || state == 2))
                || (this.states[index] == 28 && (state == 20 ||
                state == 2))
                )
            return false;

        int before = energy[index];
        boolean damaged = ((getObjectKind(i) != 26) &&
                getObjectKind(i) != 88 &&
                getObjectKind(i) != 81);
        // Strength 2 deals no damage and instead sends the slot to state 28. Any other value is
        // subtracted, so from the starting 20, two hits of 8 leave 4 and a third drives it to -4
        // and returns true.
        energy[index] -= (state == 2) ? 0 : state;
        // Any strength except 8 sets the alert bit. Strength 8 on kind 22 instead enters state 32
        // with an 850 timer, only if the slot is not already in 32.
        if(state != 8)
            actorFlags[index] |= 1;
        else
        if(getObjectKind(i) == 22) {
            if(this.states[index] != 32) {
                this.states[index] = 32;
                timers[index] = 850;
                setAnimation(this.facingLeft[index], i, index);
            }
        }

        if(setFacingLeft)
            this.facingLeft[indexOf(i)] = facingLeft;
        if(state == 2) {
            timers[index] = 0;
            states[index] = 28;

        }

        else if(energy[index] <= 0) {
            // Running out of energy clears object flag 16 and enters state 6 with timer 0; for the
            // six handled kinds, the update loop turns this into flag 4 and state 5 after 700
            // units.
            setFlag(i, 16, false);
            this.states[index] = 6;
            timers[index] = 0;
            return true;
        }
        return false;
    }

    /**
     * Linear scan returning the first slot bound to i, or -1. Unbound slots keep ids 0, so object
     * 0 matches the first of them.
     */
    public final int indexOf(int i) {
        for(int index = 0; index < count; index++) {
            if(i == ids[index])
                return index;
        }
        return -1;
    }

    /**
     * Replaces the array reference itself, so later writes by updateObject land in the caller's
     * array.
     */
    public final void setStates(int[] states) {
        this.states = states;
    }

    /**
     * Starts a run toward x position left, and the slot must exist. launching and targets drive
     * the stop test in the move states. The start state is 1 for kinds 60, 61, 90, 91, 19, 20 and
     * 18, and fast move 7 for all other kinds.
     */
    public final void launch(int i, int left, int speedY, boolean facingLeft) {
        int index = indexOf(i);
        launching[index] = true;
        targets[index] = left;
        targetOffsets[index] = speedY;
        int kind = getObjectKind(i);
        states[index] =
                (kind == 60 || kind == 61 ||
                        kind == 90 || kind == 91 ||
                        kind == 19 || kind == 20 ||
                        kind == 18) ? 1 : 7;
        this.facingLeft[index] = facingLeft;
        setAnimation(facingLeft, i, index);
    }

    /**
     * Objects without a slot are ignored; once set, flagged stays true until clearBehaviors.
     */
    public final void onVisible(int i) {
        int p = indexOf(i);
        if(p >= 0) flagged[p] = true;
    }

    public final boolean isSeen(int i) {
        if(indexOf(i) >= 0) return flagged[indexOf(i)];
        else return false;
    }

    /**
     * Resets every slot to state 0 with no alert bit, timer or flagged mark, and clears its
     * object's linkIndex. Objects with flag bit 1 (value 2) also lose kind and anchor, and every
     * object's flags keep only bit 0, the facing bit read in state 0.
     */
    public final void clearBehaviors() {
        for(int index = 0; index < actorFlags.length; index++) {
            states[index] = 0;
            actorFlags[index] = 0;
            timers[index] = 0;
            flagged[index] = false;
            super.linkIndex[ids[index]] = 0;
            if((super.flags[ids[index]] & 2) != 0) {
                super.kinds[ids[index]] = 0;
                super.anchorX[ids[index]] = 0;
                super.anchorY[ids[index]] = 0;
            }
            super.flags[ids[index]] = (byte) (super.flags[ids[index]] & 1);
        }
    }

    /**
     * Returns the slot's current state number, or -1 for an object without a slot.
     */
    public final int getTileType(int i) {
        return (indexOf(i) == -1) ? -1 : states[indexOf(i)];
    }

    /**
     * Read only for kinds 60 and 61 in the sighting block.
     */
    public abstract boolean isGrounded();

    /**
     * A phase of 3 stops alerted slots from reaching emitDirected and sends them to state 4
     * instead.
     */
    public abstract int getPhase();

    /**
     * Compared with getLeft in the same units and divided by 40960 to get a column.
     */
    public abstract int getScreenX();

    public abstract int getScreenY();

    /**
     * Queried with a column, a row and type 47104 for each column between the object and the
     * screen position; any true result cancels the reaction.
     */
    public abstract boolean isBlocked(int x1, int y1, int type);
}
