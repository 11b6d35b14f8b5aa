package unnamed;

/**
 * {@link ScoreCounter} computes a game score.
 * 
 * 1. Base score — {@link #recordHit} adds the kind's
 * value (10/15/20/25) plus 10 to the pending delta if
 * the per-hit timer has not yet expired.
 * 
 * 2. Bonus — each {@link #addBonusStep} adds 10 to the
 * pending bonus step.
 * 
 * 3. Component slots — four scoring components.
 * 
 * 4. {@link #computeScore} adds
 * timeSum*25 + streak*15 + powerLevel*20 + bonus
 * to the base score.
 */
public abstract class ScoreCounter extends ScoreCounterBase 
{
    private int[] slotValues;
    private int bonus;               // accumulated from bonusStep
    private int baseScore;
    private int timeSum;              // bumped by hitCount
    private int streak;               // bumped by missCount
    private int powerLevel;           // bumped by bonusCount
    private int scoreDelta;           // pending addition to baseScore
    private int bonusCount;           // pending addition to powerLevel
    private int missCount;            // pending addition to streak
    private int hitCount;             // pending addition to timeSum
    private int bonusStep;            // pending addition to bonus
    private int timer;
    private boolean active;

    /**
     * Called on each timer tick while active.
     */
    public abstract void setRedrawBottom(boolean flag);

    public final int getHitTimer()
    {
        return timer;
    }

    public final void setHitTimer(int timer)
    {
        this.timer = timer;
    }

    /**
     * Periodic timer tick.
     */
    public final void tickTimer(int delta)
    {
        // The timer counts down only while active and positive, and it may end below zero by up to
        // delta. setRedrawBottom runs on every decrement, including the one that expires the timer.
        if (active && this.timer > 0)
        {
            this.timer -= delta;
            this.setRedrawBottom(true);
        }
    }

    public final void accumulate()
    {
        // This moves the pending counters into the totals. Calling it twice without resetDeltas in
        // between adds the same pending values twice.
        timeSum += hitCount;
        streak += missCount;
        powerLevel += bonusCount;
        baseScore += scoreDelta;
        bonus += bonusStep;
    }

    public final void resetDeltas()
    {
        hitCount = 0;
        missCount = 0;
        bonusCount = 0;
        scoreDelta = 0;
        bonusStep = 0;
    }

    public final void resetAll()
    {
        resetDeltas();
        baseScore = 0;
        timeSum = 0;
        streak = 0;
        powerLevel = 0;
        bonus = 0;
    }

    /**
     * Records one game event.
     */
    public final void recordHit(int kind)
    {
        int hit = 0;

        // Kinds not listed add 0 and touch no counter. Inside the window they still score 10 and
        // re-arm the timer, and kind 5 likewise changes no counter.
        switch (kind)
        {
            case 0:
            case -1:
                hit = 25;
                hitCount++;
                break;

            case 5:
                hit = 10;
                break;

            case 2:
                hit = 15;
                missCount++;
                break;

            case 3:
                hit = 20;
                bonusCount++;
                break;
        }

        // Points are credited only while the previous hit's window is still running. A hit with
        // the timer at 0 or below scores nothing and only re-arms it. Kind 2 inside the window
        // adds 25.
        if (timer > 0)
        {
            scoreDelta += hit + 10;
        }

        // Re-arm the per-hit timer window.
        timer = 10000;
    }

    public final void addBonusStep()
    {
        bonusStep += 10;
    }

    public final int computeScore()
    {
        // Example: base 100, timeSum 2, streak 1, powerLevel 0 and bonus 10 give 100 + 50 + 15 + 0
        // + 10 = 175.
        return getBaseScore() + getTimeSum() * 25 + getStreak() * 15 + getPowerLevel() * 20 + bonus;
    }

    public final int sumValues()
    {
        int sum = 0;

        // slotValues must be set through setValues and hold at least four entries. It is the caller's
        // array itself, so writes by either side are shared.
        for (int i = 0; i < 4; i++)
        {
            sum += slotValues[i];
        }

        return sum;
    }

    public final void setValue(int index, int value)
    {
        slotValues[index] = value;
    }

    public final int getValue(int index)
    {
        return slotValues[index];
    }

    public final int getBonus()
    {
        return bonus;
    }

    public final void setBonus(int bonus)
    {
        this.bonus = bonus;
    }

    public final int getBaseScore()
    {
        return baseScore;
    }

    public final void setBaseScore(int baseScore)
    {
        this.baseScore = baseScore;
    }

    public final int getTimeSum()
    {
        return timeSum;
    }

    public final void setTimeSum(int timeSum)
    {
        this.timeSum = timeSum;
    }

    public final int getStreak()
    {
        return streak;
    }

    public final void setStreak(int streak)
    {
        this.streak = streak;
    }

    public final int getPowerLevel()
    {
        return powerLevel;
    }

    public final void setPowerLevel(int powerLevel)
    {
        this.powerLevel = powerLevel;
    }

    public final void setValues(int[] values)
    {
        slotValues = values;
    }

    public final void setActive(boolean active)
    {
        this.active = active;
    }

}
