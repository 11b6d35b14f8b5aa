/*
 * Runs a fixed pool of ten particles, each travelling in a straight line from a start point to an
 * end point over a set duration. spawn fills the first free slot, and updateParticles advances
 * moving particles with collision against the map and entities. collideRect lowers health by 10
 * when a particle overlaps a rectangle, and paintParticles draws moving particles as 2x2 white
 * squares. allocate must be called before any other pool method, and releaseParticles drops the
 * arrays. A slot goes from free to moving to hit, and a hit slot is freed on the next update.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class ParticleSystem extends ScoreCounter {
  /**
   * Built from the same 491520 travel length that emitDirected uses, divided by
   * FixedPoint.sqrt(8192).
   */
  public static final int SPEED_FIXED = FixedPoint.div(491520,
    FixedPoint.sqrt(8192));

  /**
   * Current positions. startX/startY and endX/endY define the line each particle follows.
   */
  private int[] posX;

  private int[] posY;

  private int[] startX;

  private int[] startY;

  /**
   * Total and consumed travel time, in the same units as the delta passed to updateParticles.
   */
  private int[] duration;

  private int[] elapsed;

  private int[] endX;

  private int[] endY;

  // 0 = free, 1 = moving, 2 = hit (freed on the next update)
  private int[] particleStates;

  /**
   * Caller-supplied type for each slot, read back by getKind.
   */
  private int[] kind;

  public final int getKind(int slot) {
    return kind[slot];
  }

  public final void allocate() {
    posX = new int[10];
    posY = new int[10];
    startX = new int[10];
    startY = new int[10];
    duration = new int[10];
    elapsed = new int[10];
    endX = new int[10];
    endY = new int[10];
    particleStates = new int[10];
    kind = new int[10];
  }

  public final void updateParticles(int delta) {
    for (int slot = 0; slot < 10; slot++) {
      if (particleStates[slot] == 1) {
        elapsed[slot] = elapsed[slot] + delta;
        // The per-unit step is divided first and then scaled by the elapsed time. For example,
        // start 0, end 1000, duration 100 and elapsed 30 give 10 * 30 = 300.
        int targetX = startX[slot] + (endX[slot] - startX[slot]) / duration[slot] * elapsed[slot];
        int targetY = startY[slot] + (endY[slot] - startY[slot]) / duration[slot] * elapsed[slot];
        int oldX = posX[slot];
        int oldY = posY[slot];
        int dx = targetX - oldX;
        int dy = targetY - oldY;
        // One-element arrays let moveWithCollision hand back the adjusted position.
        int[] outX = { oldX };
        int[] outY = { oldY };
        // When moving left or up, the 2867-unit hit box is placed one box size before the new
        // position instead of at it.
        int negX = (dx < 0) ? 1 : 0;
        int negY = (dy < 0) ? 1 : 0;
        setDelay(2);
        moveWithCollision(dx, dy, outX, outY, false);
        int movedX = outX[0] - oldX;
        int movedY = outY[0] - oldY;
        int hit = findHit(16, outX[0] - ((negX != 0) ? 2867 : 0),
          outY[0] - ((negY != 0) ? 2867 : 0), 2867, 2867, -1, 0);
        // A hit on an entity whose tile type is not 9 marks the particle as hit and passes
        // setFacing whether it moved right.
        if (hit != -1 && getTileType(hit) != 9) {
          particleStates[slot] = 2;
          setFacing(hit, slot, (movedX > 0));
        }
        // blocked before reaching the target
        if (movedX != targetX - oldX || movedY != targetY - oldY) {
          particleStates[slot] = 2;
        } else {
          // The position is stored only when the full step was taken.
          posX[slot] = outX[0];
          posY[slot] = outY[0];
        }
        // Running out of time frees the slot directly, even if it was just marked as hit.
        if (elapsed[slot] >= duration[slot])
          particleStates[slot] = 0;
        continue;
      }
      // A slot marked as hit in one update is freed at the next, so spawn cannot reuse it in
      // between.
      if (particleStates[slot] == 2)
        particleStates[slot] = 0;
    }
  }

  public final void spawn(int x, int y, int deltaX,
    int deltaY, int time, int playerIndex, int type) {
    // When all ten slots are busy, the spawn request is dropped.
    int free = -1;
    for (int slot = 0; slot < 10; slot++) {
      if (particleStates[slot] == 0) {
        free = slot;
        break;
      }
    }
    if (free != -1) {
      posX[free] = x;
      posY[free] = y;
      startX[free] = x;
      startY[free] = y;
      elapsed[free] = 0;
      duration[free] = time;
      endX[free] = x + deltaX;
      endY[free] = y + deltaY;
      particleStates[free] = 1;
      kind[free] = type;
    }
  }

  public final void releaseParticles() {
    posX = null;
    posY = null;
    startX = null;
    startY = null;
    duration = null;
    elapsed = null;
    endX = null;
    endY = null;
    particleStates = null;
    kind = null;
  }

  public final void paintParticles(Graphics graphics) {
    for (int slot = 0; slot < 10; slot++) {
      if (particleStates[slot] == 1) {
        // 16777215 is 0xFFFFFF (white). Positions are converted with scaleToUnits and shifted by
        // the view offset.
        graphics.setColor(16777215);
        graphics.fillRect(scaleToUnits(posX[slot]) - getOffsetX(),
          scaleToUnits(posY[slot]) - getOffsetY(), 2, 2);
        continue;
      }
      if (particleStates[slot] == 2) {
      }
    }
  }

  public final void collideRect(int x, int y, int width,
    int height) {
    for (int slot = 0; slot < 10; slot++) {
      // Particle boxes are 2867 units square and anchored at the particle's position. Any moving
      // particle that overlaps the rectangle is marked as hit.
      if (particleStates[slot] == 1 &&
        RectUtil.rectsOverlap(x, y, x + width,
        y + height, posX[slot], posY[slot], posX[slot] + 2867,
        posY[slot] + 2867)) {
        particleStates[slot] = 2;
        // Maps 13, 18 and 77 take no health loss.
        if (getMapId() != 13 && getMapId() != 18 && getMapId() != 77)
          setHealth(getHealth() - 10);
      }
    }
  }

  public final void emitDirected(int direction, int originX, int originY,
    int offsetX, int offsetY, int playerIndex, int speed) {
    this.play(5, 2);
    int deltaX = 0;
    int deltaY = 0;
    // Direction 0 moves toward negative y, 6 toward negative x, 2 toward positive x and 4 toward
    // positive y, each by 491520. Any other value leaves only the offset.
    switch (direction) {
      case 0:
        deltaX = 0;
        deltaY = -491520;
        break;
      case 6:
        deltaX = -491520;
        deltaY = 0;
        break;
      case 2:
        deltaX = 491520;
        deltaY = 0;
        break;
      case 4:
        deltaX = 0;
        deltaY = 491520;
        break;
      default:
        break;
    }
    // Offsets are doubled before they are added. For example, direction 2 with offsetY 100 gives a
    // delta of (491520, 200).
    int speedScale = 2;
    deltaX = deltaX + offsetX * speedScale;
    deltaY = deltaY + offsetY * speedScale;
    // The duration is fixed at 2000. The speed argument is stored as the particle's kind, and
    // playerIndex is passed straight through to spawn.
    spawn(originX, originY, deltaX, deltaY, 2000, playerIndex, speed);
  }

  public abstract void drawOverlay(Graphics graphics);

  public abstract void setEffectType(int type);

  public abstract void setEffect(int value);

  public abstract void addEntity(int type, int x, int y, boolean flag);

  public abstract int lookupTile(int x, int y);

  public abstract int getHealth();

  public abstract void setPaused(boolean paused);

  public abstract void moveWithCollision(int dx, int dy, int[] x, int[] y, boolean flag);

  public abstract int scaleToUnits(int value);

  public abstract int getOffsetX();

  public abstract int getOffsetY();

  public abstract int getDepth();

  public abstract void setDelay(int delay);

  public abstract int findHit(int mask, int x, int y, int width, int height, int exclude, int start);

  public abstract void setFacing(int entity, int slot, boolean right);

  public abstract void setHealth(int energy);

  public abstract int getTileType(int entity);

  public abstract int getMapId();

  public abstract int getPlayAreaHeight();

  public abstract int getScreenX();

  public abstract int getScreenY();

  public abstract int getCurrentLayer();
}
