package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Plays one animation of a TileMap. Mode -1 holds the current step, 3 plays backwards and any
 * other mode plays forwards; at the last step a looping player starts over and the others stop.
 */
public final class AnimPlayer {
    private final TileMap sheet;
    private int animation;
    private int mode;
    private int step;
    private int time;
    private boolean loop;

    public AnimPlayer(TileMap sheet, int animation, boolean loop) {
        this.sheet = sheet;
        start(animation, 0, 0, loop);
    }

    public void start(int animation, int mode, int step, boolean loop) {
        this.animation = animation;
        this.mode = mode;
        this.loop = loop;
        setFrame(step);
    }

    public void update(int elapsed) {
        if (mode == -1) {
            return;
        }
        short[] data = sheet.getShorts();
        int steps = header(data);
        time += elapsed;
        // Step records are (frame, duration) pairs.
        while (time >= data[data[steps] + step * 2 + 1]) {
            if (isFinished()) {
                return;
            }
            time -= data[data[steps] + step * 2 + 1];
            step = mode == 3 ? (step == 0 ? data[steps + 1] - 1 : step - 1) : (step + 1) % data[steps + 1];
        }
    }

    public boolean isFinished() {
        short[] data = sheet.getShorts();
        return !loop && step == (mode == 3 ? 0 : data[header(data) + 1] - 1);
    }

    public void draw(Graphics g, int x, int y) {
        sheet.paintLayers(g, getCurrentFrame(), -1, x, y);
    }

    public int getCurrentFrame() {
        short[] data = sheet.getShorts();
        return data[data[header(data)] + step * 2];
    }

    /**
     * Shows the step that lies the given share of the way through the animation.
     */
    public void setPercent(int percent) {
        short[] data = sheet.getShorts();
        setFrame((data[header(data) + 1] - 1) * percent / 100);
    }

    // The animation's header: where its steps start, then how many there are.
    private int header(short[] data) {
        return TileMap.secondOffset(data) + animation * 2;
    }

    public void setFrame(int step) {
        this.step = step;
        time = 0;
    }

    public int getFrameIndex() {
        return step;
    }

    public int getAnimationIndex() {
        return animation;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getState() {
        return mode;
    }

    public TileMap getSource() {
        return sheet;
    }
}
