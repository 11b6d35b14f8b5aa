/*
 * Interprets a packed byte array of scripted entries. select or selectAt picks a starting entry,
 * and each step call either starts the current entry through execCondition or runs its tick
 * method. advance then follows the entry's field 3 tag to the next entry, or the chain ends. Each
 * entry has an opcode at byte 0, two signed bytes at 1 and 2 that are compared with the player's
 * cell, and 16-bit fields at 3, 5 and 7, followed by 16-bit operands from byte 9 on. curIndex,
 * curOp, done, busy, timer and phase are shared between the start and tick methods. code must be
 * allocated and filled, and starts assigned, before any search runs.
 */
package unnamed;

// Runs level event scripts stored as byte entries of variable length, one group per slot.
public abstract class ScriptRunner extends HudScreen {

    /**
     * Offset in code of each group's first entry; group g spans from starts[g] to endOf(g), so the
     * values must ascend.
     */
    public int[] starts;
    /**
     * Packed entries of all groups; some entries are written in place (the active field 7 and the
     * remaining count of opcode 25), so those changes persist until the array is reloaded.
     */
    public byte[] code;
    /**
     * Entry at which the current chain was selected, -1 when idle; advance leaves it unchanged, so
     * execCondition, tickTimed and tickTrack use its bytes 1 and 2 as the chain's home cell.
     */
    private int prevIndex;
    /**
     * Entry now running, -1 when idle; step does nothing while it is -1.
     */
    private int curIndex;
    /**
     * Opcode of curIndex, kept in step with it by select and advance.
     */
    public int curOp;
    /**
     * Shared countdown or stopwatch whose meaning depends on the opcode; advance resets it to 0
     * for each new entry.
     */
    private int timer;
    /**
     * For opcode 11, true when the time operand is 0xFFFF; the entry then waits on position
     * instead of a time limit.
     */
    private boolean expired;
    public int waitCount;
    public int pauseCount;
    /**
     * Exposed through isTouchActive; set by most entries that wait in a tick, cleared on advance
     * or when step finds the runner idle.
     */
    private boolean busy;
    /**
     * False means the current entry still has to be started by execCondition; true means step runs
     * its tick method instead.
     */
    private boolean done;
    /**
     * Stage 0 to 6 of tickMove, separate from the value passed to setPhase.
     */
    private int phase;
    /**
     * Screen position at the last tickTrack check, seeded by opcode 88 so a player who stops
     * moving can be detected.
     */
    private int savedX;
    private int savedY;

    @Override
    public final boolean isTouchActive() {
        // Reports busy, so touch handling counts as active while a started entry waits in its
        // tick.
        return busy;
    }

    public final void allocCode(int size) {
        // The new array is zero-filled; the caller fills it and assigns starts before any search.
        code = new byte[size];
    }

    /**
     * Stops any running chain; the code bytes, including flags and counts already written into
     * entries, stay as they are.
     */
    public final void resetScript() {
        done = false;
        busy = false;
        expired = false;
        waitCount = 0;
        pauseCount = 0;
        timer = 0;
        clearState();
    }

    public final void clear() {
        // Releases both arrays; allocCode and a new starts must follow before the next selectAt or
        // step.
        code = null;
        starts = null;
    }

    public final void selectAt(int group, int field1, int field2, boolean force) {
        // Gets the first entry in the group whose bytes 1 and 2 match, or -1, which select
        // ignores.
        int idx = findByFields(group, field1, field2);
        select(idx, force);
    }

    public final void select(int idx, boolean force) {
        // Ignores the request when the entry is already current or was where the chain began, when
        // none was found, or when its active field 7 is 0.
        if (prevIndex != idx && curIndex != idx && idx != -1 && readField(idx, 7) != 0) {
            int op = readField(idx, 0);
            // Without force only opcodes 13, 15 and 18 can start a chain; with force any opcode
            // can.
            if (force || op == 18 || op == 13 || op == 15) {
                curIndex = idx;
                // Both indexes point at the chosen entry, making it the chain's home; done set to
                // false makes the next step start it through execCondition.
                prevIndex = curIndex;
                curOp = op;
                done = false;
            }
        }
    }

    /**
     * Marks the runner idle; done and busy are left as they are, and step sets busy false on its
     * next call while idle.
     */
    public void clearState() {
        curIndex = -1;
        prevIndex = -1;
        curOp = -1;
    }

    /**
     * Searches the group given by getCurrentLayer(). Entries are packed back to back, so the walk
     * depends on lengthOf knowing every opcode that occurs.
     */
    public int findByTag(int tag) {
        int slot = this.getCurrentLayer();
        int pos = starts[slot];
        while (pos < endOf(slot)) {
            // Field 5 is an entry's own tag, which findNext matches against the field 3 link of
            // the current entry.
            if (tag == readField(pos, 5)) {
                return pos;
            }
            int op = code[pos];
            // Steps over the whole entry; for example, an opcode 14 entry at offset 40 is 11 bytes
            // long, so the next entry starts at 51.
            pos += lengthOf(op);
        }
        return -1;
    }

    public int findByOp(int group, int op) {
        int pos = starts[group];
        while (pos < endOf(group)) {
            if (op == readField(pos, 0)) {
                return pos;
            }
            int curOp = code[pos];
            pos += lengthOf(curOp);
        }
        return -1;
    }

    /**
     * Fields 1 and 2 are single signed bytes, so both arguments are compared with values from -128
     * to 127.
     */
    public int findByFields(int group, int field1, int field2) {
        int pos = starts[group];
        while (pos < endOf(group)) {
            int f1 = readField(pos, 1);
            int f2 = readField(pos, 2);
            if (field1 == f1 && field2 == f2) {
                return pos;
            }
            int op = code[pos];
            pos += lengthOf(op);
        }
        return -1;
    }

    public int findNext() {
        // Field 3 holds the tag of the next entry in the chain, and 0 ends it; the search runs in
        // the current layer's group, not necessarily the group the chain was selected from.
        int tag = readField(curIndex, 3);
        if (tag != 0) {
            return findByTag(tag);
        }
        return -1;
    }

    // Size in bytes of an entry with the given opcode, -1 if unknown.
    public int lengthOf(int op) {
        // Each length is a 9-byte header plus 2 bytes per 16-bit operand from byte 9 on; for
        // example, opcode 25 is 17 bytes because tickCountdown reads four operands at 9, 11, 13
        // and 15.
        switch (op) {
            case 4: case 5: case 6: case 7: case 8: return 11;
            case 9: return 9;
            case 1:
            case 10: case 11: case 12: case 13: case 15: case 17:
            case 77: case 78: case 79: case 82: return 13;
            case 20:
            case 23: return 9;
            case 14:
            case 21:
            case 76:
            case 86: return 11;
            case 18:
            case 24:
            case 87:
            case 88:
            case 90: return 15;
            case 25:
            case 91: return 17;
            case 89:
            case 80: return 19;
            default: return -1;
        }
    }

    public int readField(int pos, int field) {
        // Fields 0 to 2 are single bytes and fields 3, 5 and 7 are 16-bit values, each at that
        // byte offset in the entry; any other field returns -1.
        if (field > 9) {
            return -1;
        }
        switch (field) {
            case 3: case 5: case 7: return readU16(pos + field);
            case 0: case 1: case 2: return code[pos + field];
        }
        return -1;
    }

    // Big-endian 16-bit value; 0xFFFF reads as -1.
    public int readU16(int pos) {
        // Example: bytes 0x01 and 0x2C give 256 + 44 = 300.
        int value = ((code[pos] & 0xff) << 8) + (code[pos + 1] & 0xff);
        if (value == 65535) {
            value = -1;
        }
        return value;
    }

    public void writeU16(int pos, int value) {
        // Stores the high byte first to match readU16; -1 is written as 0xFFFF and so reads back
        // as -1.
        code[pos] = (byte) (value >> 8);
        code[pos + 1] = (byte) value;
    }

    public int endOf(int group) {
        // A group past the last one has end -1.
        if (group >= starts.length) {
            return -1;
        }
        // The last group runs to the end of code; every other group ends where the next one
        // begins.
        if (group == starts.length - 1) {
            return code.length;
        }
        return starts[group + 1];
    }

    public void step(int elapsed) {
        // Nothing to run, so touch handling is released.
        if (curIndex == -1 || curOp == -1) {
            busy = false;
            return;
        }
        // The first step after select or advance starts the entry; ticks begin on a later step,
        // once done is true.
        if (!done) {
            execCondition();
            return;
        }
        // Opcodes with no case here, such as 21, 23, 86, 87 and 91, finish inside execCondition by
        // calling advance or clearState, so they never reach a tick.
        switch (curOp) {
            case 17: tickCheckFlag(); break;
            case 11: tickTimed(elapsed); break;
            case 12: tickCheck(); break;
            case 4: case 5: case 6: case 7: case 8: case 9:
                tickNothing(); break;
            // Opcode 14 already applied its state change when started, so its tick only moves on,
            // one step later.
            case 14: advance(); break;
            case 13: case 15: tickMove(elapsed, false); break;
            case 18: tickMove(elapsed, true); break;
            case 24: tickWaitUntil(); break;
            case 25: tickCountdown(elapsed); break;
            case 10: tickIdle(elapsed); break;
            case 77: tickWait(); break;
            case 90: tickChase(elapsed); break;
            case 88: tickTrack(elapsed); break;
        }
    }

    // Starts the current entry; unless cleared, the entry's tile is marked afterwards.
    private void execCondition() {
        int markTile = 1;
        // Cell bytes, opcode and index are captured before the switch because advance inside a
        // case replaces curIndex and curOp; the tile marked afterwards is therefore this entry's,
        // not the next one's.
        byte cx = code[curIndex + 1];
        byte cy = code[curIndex + 2];
        // Only a field 7 equal to 1 counts as active here, stricter than select's nonzero check;
        // an inactive entry ends the chain.
        boolean active = readField(curIndex, 7) == 1;
        if (!active) {
            // When the chain had moved past its home entry, the home tile is marked with a last
            // argument of true before the runner goes idle.
            if (curIndex != prevIndex) {
                this.addEntity(code[prevIndex + 1], code[prevIndex + 2], 1, true);
            }
            clearState();
            return;
        }
        int op = curOp;
        int idx = curIndex;
        switch (op) {
            case 88: {
                markTile = 0;
                done = true;
                busy = true;
                // The saved position is the baseline tickTrack uses to detect that the player
                // stopped.
                savedX = this.getScreenX();
                savedY = this.getScreenY();
                this.lockInput();
                this.clearInputFlags();
                break;
            }
            case 21: {
                int tagIndex = findByTag(readU16(idx + 9));
                if (tagIndex != -1) {
                    // Flips the tagged entry's active field: 1 becomes 0, and any other value
                    // becomes 1. This decides whether select and execCondition accept that entry
                    // later.
                    writeU16(tagIndex + 7, readU16(tagIndex + 7) == 1 ? 0 : 1);
                }
                advance();
                break;
            }
            case 77: {
                // Operand 0xFFFF reads as -1 and calls changeState(1) instead of waiting; done
                // stays false in that branch.
                if (readU16(idx + 9) < 0) {
                    this.changeState(1);
                } else {
                    done = true;
                    busy = true;
                    this.setPhase(3);
                    this.setActive(false);
                }
                break;
            }
            case 86: {
                boolean v = readU16(idx + 9) != 0;
                // Sound 1 or 2 plays only when the extended view actually changes; setting the
                // same value again is silent.
                if (v) {
                    if (!this.hasExtendedView()) {
                        this.play(1, 1);
                    }
                } else {
                    if (this.hasExtendedView()) {
                        this.play(2, 1);
                    }
                }
                this.setExtendedView(v);
                advance();
                break;
            }
            case 24: {
                busy = true;
                done = true;
                int field1 = readU16(idx + 9);
                // Operands 2 and 3 are multiplied by 40960, the same scale tickWaitUntil applies
                // to them; the last argument is true when that x lies left of the object's left
                // edge.
                int field2 = readU16(idx + 11) * 40960;
                int field3 = readU16(idx + 13) * 40960;
                this.launch(field1, field2, field3, field2 < this.getLeft(field1));
                break;
            }
            case 12: {
                this.unlockInput();
                done = true;
                busy = true;
                markTile = 0;
                break;
            }
            case 23: {
                this.toggleFacing();
                advance();
                break;
            }
            case 17: {
                done = true;
                busy = true;
                markTile = 0;
                break;
            }
            case 11: {
                done = true;
                // Unlike most waiting cases, busy stays false here, so isTouchActive reports false
                // while this entry counts down.
                busy = false;
                expired = false;
                markTile = 0;
                // Example: operand 5 gives 5000, counted down by tickTimed; operand 0xFFFF reads
                // as -1 and gives -1000, which sets expired.
                timer = readU16(idx + 11) * 1000;
                if (timer < 0) {
                    expired = true;
                }
                break;
            }
            case 13: case 15: case 18: {
                markTile = 0;
                int field1 = readU16(idx + 9);
                int field2 = readU16(idx + 11);
                boolean match = false;
                // Objects of kind 118 or 120 must be in behavior state 10; any other kind must be
                // in state 4 or 22.
                if (this.kinds[field1] == 118 || this.kinds[field1] == 120) {
                    match = this.getBehaviorState(field1) == 10;
                } else {
                    int state = this.getBehaviorState(field1);
                    if (state == 4 || state == 22) {
                        match = true;
                    }
                }
                if (match) {
                    // For opcode 18 only, a negative second operand (0xFFFF) also calls
                    // changeState(1).
                    if (op == 18 && field2 < 0) {
                        this.changeState(1);
                    }
                    if (!this.isInputSuspended()) {
                        this.setEffectType(5);
                    }
                    // The move starts only when the box around the screen position hits nothing,
                    // the state is not 13, 3 or 2, and either isActive(14) is true or input is
                    // suspended; each failed check ends the chain instead.
                    int colIdx = this.findHit(16, this.getScreenX() - 12288, this.getScreenY() - 22528, 24576, 45056, -1, 0);
                    if (colIdx == -1 && this.getState() != 13 && this.getState() != 3 && this.getState() != 2) {
                        if (this.isActive(14) || this.isInputSuspended()) {
                            if (this.kinds[field1] == 3 && this.getBehaviorState(field1) == 4 && op != 18) {
                                this.setPhase(4);
                            }
                            done = true;
                            busy = true;
                            this.setActive(false);
                            this.snapToGround();
                            // Calls moveTo with the source object's anchor x minus 12288 and
                            // resets phase, so tickMove starts from stage 0.
                            this.moveTo(this.anchorX[field1] - 12288, this.getYPositions()[0], this.isFacingRight(), false, 8, 204800, 0, 6, false, false, false);
                            phase = 0;
                        } else {
                            clearState();
                        }
                    } else {
                        clearState();
                    }
                } else {
                    clearState();
                }
                break;
            }
            case 14: {
                done = true;
                busy = true;
                // The state takes effect now; the tick on the next step only advances.
                this.setBehaviorState(readU16(idx + 9));
                break;
            }
            case 25: {
                busy = true;
                done = true;
                timer = 0;
                break;
            }
            case 90: {
                done = true;
                busy = true;
                int field1 = readU16(idx + 9);
                // Operand 1 selects the target object and operand 3 gives the velocity; timer 0
                // makes tickChase wait for the left bar's state 6 before it starts counting.
                this.setTarget(readU16(idx + 9), 0);
                this.setDamageCooldown(4, 0);
                this.setVelX(readU16(idx + 13), 0);
                this.setTargetX(this.getLeft(field1), true);
                this.setTargetY(this.getTop(field1), true);
                this.setScrollMode(2);
                timer = 0;
                this.lockInput();
                this.clearInputFlags();
                break;
            }
            case 87: {
                // Operands 1 and 2 are scaled by 4096; operand 3 is passed as read.
                this.applyDamage(readU16(idx + 9) * 4096, readU16(idx + 11) * 4096, readU16(idx + 13));
                advance();
                break;
            }
            case 91: {
                markTile = 0;
                int cnt = 0;
                // Counts how many of the four operand objects are in behavior state 6; only all
                // four advance the chain, and otherwise it ends and must be selected again.
                if (this.getBehaviorState(readU16(idx + 9)) == 6) {
                    cnt++;
                }
                if (this.getBehaviorState(readU16(idx + 11)) == 6) {
                    cnt++;
                }
                if (this.getBehaviorState(readU16(idx + 13)) == 6) {
                    cnt++;
                }
                if (this.getBehaviorState(readU16(idx + 15)) == 6) {
                    cnt++;
                }
                if (cnt == 4) {
                    advance();
                } else {
                    clearState();
                }
                break;
            }
            default: break;
        }
        if (markTile != 0) {
            this.addEntity(cx, cy, 1, false);
        }
    }

    private void tickNothing() {
    }

    // Carries the player from one linked object to another in timed phases.
    private void tickMove(int elapsed, boolean isRetry) {
        // Operand 1 is the source object and operand 2 the destination; dx and dy are the anchor
        // offset between them, so anchors at x 200 and 500 give dx 300.
        int fromObj = readU16(curIndex + 9);
        int toObj = readU16(curIndex + 11);
        // Kind 3 gets a different target x (getPosX), and sound 9 is played and stopped around its
        // move.
        boolean isBoss = this.getObjectKind(fromObj) == 3;
        int dx = this.anchorX[toObj] - this.anchorX[fromObj];
        int dy = this.anchorY[toObj] - this.anchorY[fromObj];
        // timer gathers elapsed time every tick and is reset to 0 on each phase change.
        timer += elapsed;
        switch (phase) {
            case 0: {
                // Stage 0 waits until getState() is 6; timer runs meanwhile but is reset on
                // leaving the stage.
                if (this.getState() == 6) {
                    this.startTimedAction(100, 524288, 6, false, 0, 0);
                    timer = 0;
                    phase = 1;
                    if (isRetry && !isBoss) {
                        this.setFrame(toObj, 8);
                        this.setBehaviorState(toObj);
                    }
                }
                break;
            }
            case 1: {
                // After 600 units of elapsed time the source object is selected; for opcode 18,
                // setPhase(3) is also called.
                if (timer >= 600) {
                    phase = 2;
                    timer = 0;
                    this.setSelected(fromObj);
                    this.setBehaviorState(fromObj);
                    if (isRetry) {
                        this.setPhase(3);
                    }
                }
                break;
            }
            case 2: {
                // Opcode 18 goes to stage 4 and waits for getExtentX() to reach 0; opcodes 13 and
                // 15 set a scroll target offset by dx and dy and wait in stage 3 for isIdle.
                if (timer >= 700) {
                    this.setMoveMode(1048576);
                    if (isBoss) {
                        this.play(9, 4);
                    }
                    if (isRetry) {
                        phase = 4;
                        break;
                    }
                    this.setTargetX(isBoss ? this.getPosX() : this.getScreenX() + dx, true);
                    this.setTargetY(this.getScreenY() + dy, true);
                    this.setScrollMode(3);
                    phase = 3;
                }
                break;
            }
            case 4:
            case 3: {
                // Both stages share this code, but each checks only its own finish condition.
                if ((phase == 3 && this.isIdle()) || (phase == 4 && this.getExtentX() == 0)) {
                    phase = 5;
                    this.setSelected(toObj);
                    timer = 0;
                    if (isRetry) {
                        this.setPaused(true);
                    } else {
                        // Opcodes 13 and 15 shift the screen position by the same offset the
                        // scroll targeted; opcode 18 pauses instead.
                        this.setScreenX(this.getScreenX() + dx);
                        this.setScreenY(this.getScreenY() + dy);
                    }
                    this.setBehaviorState(toObj);
                    this.setScrollMode(0);
                    this.startTimedAction(100, 1048576, 0, false, 0, 0);
                    if (isBoss) {
                        this.stop(9);
                        this.play(3, 1);
                    }
                }
                break;
            }
            case 5: {
                // 700 units after arrival the selection is cleared.
                if (timer >= 700) {
                    phase = 6;
                    timer = 0;
                    this.setSelected(-1);
                }
                break;
            }
            case 6: {
                // 600 units later, setPhase(0) and setActive(true) restore normal control and the
                // chain moves on; phase stays at 6 until execCondition resets it.
                if (timer >= 600) {
                    if (isRetry) {
                        this.setBehaviorState(toObj);
                    }
                    this.setPhase(0);
                    this.setActive(true);
                    advance();
                }
                break;
            }
        }
    }

    private final void tickWait() {
        // Opcode 77 holds until getExtentX() is 0, then undoes the setPhase(3) and
        // setActive(false) made when it started and moves on.
        if (this.getExtentX() == 0) {
            this.setPhase(0);
            this.setPaused(true);
            this.setActive(true);
            advance();
        }
    }

    private void tickTimed(int elapsed) {
        // With a time limit the timer only counts down; without one (expired), the chain ends as
        // soon as the player's cell differs from the home entry's bytes 1 and 2.
        if (!expired) {
            timer -= elapsed;
        } else {
            // The cell is the scaled position divided by 24; for example, a scaled x of 100 gives
            // cell 4.
            int cx = this.scaleToUnits(this.getScreenX()) / 24;
            int cy = this.scaleToUnits(this.getScreenY()) / 24;
            int targetCx = code[prevIndex + 1];
            int targetCy = code[prevIndex + 2];
            if (cx != targetCx || cy != targetCy) {
                clearState();
                return;
            }
        }
        int target = readU16(curIndex + 9);
        this.setEffectType(target);
        // Maps the operand to the code tested by isTriggered: 5 to 14, 6 to 18, 8 to 16, 4 to 17,
        // 2 to 15; any other value is tested unchanged, while setEffectType above gets the
        // unmapped operand.
        switch (target) {
            case 5: target = 14; break;
            case 6: target = 18; break;
            case 8: target = 16; break;
            case 4: target = 17; break;
            case 2: target = 15; break;
        }
        // Time ran out before the trigger, so the runner goes idle without marking the tile.
        if (timer <= 0 && !expired) {
            busy = false;
            done = false;
            curIndex = -1;
            curOp = -1;
            prevIndex = -1;
        } else if (this.isTriggered(target)) {
            // On the trigger the tile is marked, which execCondition skipped for this opcode, and
            // for code 14 a timed action starts before moving on.
            this.addEntity(code[curIndex + 1], code[curIndex + 2], 1, false);
            if (target == 14) {
                this.startTimedAction(300, 1, 0, false, 0, 0);
            }
            advance();
        }
    }

    private void tickCheck() {
        int cx = this.scaleToUnits(this.getScreenX()) / 24;
        int cy = this.scaleToUnits(this.getScreenY()) / 24;
        // Unlike tickTimed, this compares with the current entry's own cell, not the home entry's.
        int targetCx = code[curIndex + 1];
        int targetCy = code[curIndex + 2];
        if (cx != targetCx || cy != targetCy) {
            curIndex = -1;
            curOp = -1;
            prevIndex = -1;
            done = false;
            busy = false;
        } else if (this.isTriggered(14)) {
            int first = readU16(curIndex + 9);
            int second = readU16(curIndex + 11);
            // The second operand's state is set before the first's.
            this.setBehaviorState(second);
            this.setBehaviorState(first);
            this.addEntity(code[curIndex + 1], code[curIndex + 2], 1, false);
            advance();
        }
    }

    private void tickIdle(int elapsed) {
    }

    private void tickCheckFlag() {
        int obj = readU16(curIndex + 9);
        // Waits until bit 4 of the object's flags is set, calling unlockInput on every step until
        // then.
        if ((this.getFlags()[obj] & 4) == 4) {
            advance();
        } else {
            this.unlockInput();
        }
    }

    private void tickCountdown(int elapsed) {
        // The operands are the group and slot passed to placeItem, the remaining count, and the
        // reload time in thousands of elapsed units.
        int group = readU16(curIndex + 9);
        int slot = readU16(curIndex + 11);
        int count = readU16(curIndex + 13);
        if (timer != 65535) {
            if (timer <= 0) {
                this.placeItem(group, slot, this.getCurrentLayer());
                count--;
                if (count <= 0) {
                    advance();
                } else {
                    // Reload after each placement; the first item is placed on the first tick
                    // because case 25 set timer to 0.
                    timer = readU16(curIndex + 15) * 1000;
                    // The reduced count is written into the entry itself because each tick rereads
                    // it from code; a count of 3 places three items and then advances, leaving 1
                    // stored.
                    writeU16(curIndex + 13, count);
                }
            } else {
                timer -= elapsed;
            }
        }
    }

    private void tickWaitUntil() {
        int obj = readU16(curIndex + 9);
        int x = readU16(curIndex + 11) * 40960;
        int y = readU16(curIndex + 13) * 40960;
        // Facing left, it advances once the object's left edge is at most 40960 past x; facing
        // right, once the left edge reaches x.
        if ((this.isFacingLeft(obj) && this.getLeft(obj) <= x + 40960)
                || (!this.isFacingLeft(obj) && this.getLeft(obj) >= x)) {
            advance();
        }
    }

    private final void tickTrack(int elapsed) {
        // With zero elapsed time the step only checks the trigger, mapping operand 2 as in
        // tickTimed and passing operand 3 to setEffect when it is nonzero; position checks run
        // only on steps with elapsed time.
        if (elapsed == 0) {
            int target = readU16(curIndex + 11);
            int param = readU16(curIndex + 13);
            if (param != 0) {
                this.setEffect(param);
            }
            this.setEffectType(target);
            switch (target) {
                case 5: target = 14; break;
                case 6: target = 18; break;
                case 8: target = 16; break;
                case 4: target = 17; break;
                case 2: target = 15; break;
            }
            if (this.isTriggered(target)) {
                timer = 0;
                this.unlockInput();
                advance();
            }
            return;
        }
        // Uses the x and y of point 2 when facing right and of point 3 otherwise, converted to a
        // cell as in tickTimed.
        int support = this.isFacingRight() ? 2 : 3;
        int cx = this.scaleToUnits(this.getXPositions()[support]) / 24;
        int cy = this.scaleToUnits(this.getYPositions()[support]) / 24;
        int targetCx = code[prevIndex + 1];
        int targetCy = code[prevIndex + 2];
        boolean ok = cx - 1 == targetCx || cx + 1 == targetCx;
        // Parsed as (!ok && cx != targetCx) || cy != targetCy: the row must equal the home
        // entry's, and the column may differ by at most 1, so cx 5 passes for a home column of 4,
        // 5 or 6.
        if (!ok && cx != targetCx || cy != targetCy) {
            clearState();
            this.unlockInput();
        } else if (savedX == this.getScreenX() && savedY == this.getScreenY()) {
            timer = -1;
            writeU16(curIndex + 7, 0);
        } else {
            savedX = this.getScreenX();
            savedY = this.getScreenY();
        }
    }

    private void tickChase(int elapsed) {
        // Operand 3 is mapped to a trigger code as in tickTimed.
        int target = readU16(curIndex + 13);
        switch (target) {
            case 5: target = 14; break;
            case 6: target = 18; break;
            case 8: target = 16; break;
            case 4: target = 17; break;
            case 2: target = 15; break;
        }
        if (this.isTriggered(target)) {
            timer = 0;
            this.setCounter(0);
            this.setScrollMode(0);
            advance();
        } else if (timer == 0) {
            // Timer 0 means not started; it begins counting only on a step where the left bar's
            // state is 6.
            if (getLeftBar().getState() == 6) {
                timer += elapsed;
            }
        } else {
            timer += elapsed;
            // For the first 500 units the counter stays unchanged; after that it grows by elapsed
            // each step until it reaches getViewHeight().
            if (timer >= 500) {
                if (this.getCounter() >= this.getViewHeight()) {
                    // After the counter reaches the view height, both reset once timer passes the
                    // view height plus 1000, repeating the cycle.
                    if (timer >= this.getViewHeight() + 1000) {
                        timer = 0;
                        this.setCounter(0);
                    }
                } else {
                    this.setCounter(this.getCounter() + elapsed);
                }
            }
        }
    }

    private void advance() {
        // Clearing done makes the next step start the new entry through execCondition; prevIndex
        // is kept, so the chain's home entry stays known.
        busy = false;
        done = false;
        int next = findNext();
        timer = 0;
        // No linked entry, because field 3 is 0 or the tag is absent from the current layer's
        // group, ends the chain.
        if (next != -1) {
            curIndex = next;
            curOp = readField(curIndex, 0);
        } else {
            clearState();
        }
    }

    public final int getMapId() {
        // Returns the current opcode, -1 when idle.
        return curOp;
    }

    public final int getScriptTimer() {
        return timer;
    }

    public final int getPhase() {
        // Returns tickMove's stage, not the value given to setPhase.
        return phase;
    }

}
