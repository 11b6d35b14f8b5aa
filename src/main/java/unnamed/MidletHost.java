/*
 * Default host hooks: nothing happens when a display is shown, and canExit always returns false.
 */
package unnamed;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public abstract class MidletHost extends GameView {
    public void onDisplayShown(MIDlet midlet, Displayable displayable) {
    }

    public boolean canExit(MIDlet midlet) {
        return false;
    }
}
