/*
 * Tracks nine one-shot unlock flags. unlock sets a flag and mirrors it through setValue only the
 * first time that index unlocks. tick counts calls and unlocks index 8 once ten ticks are reached.
 */
package unnamed;

public abstract class Achievements extends QuadPoints {
  private boolean[] unlocked = new boolean[9];

  private boolean[] values2 = new boolean[9];

  private int counter;

  public final void unlock(int index, boolean value) {
    if (value &&
      !unlocked[index]) {
      unlocked[index] = true;
      setValue(index, true);
    }
  }

  public final void setValue(int index, boolean value) {
    values2[index] = value;
  }

  public final void tick() {
    counter++;
    if (counter >= 10)
      unlock(8, true);
  }
}
