package unnamed;

import javax.microedition.midlet.MIDlet;

public abstract class LinkScreen extends GameLoopCanvas {
    public boolean enabled = false;

    /**
     * Hands the URL to the platform and then destroys the application; if the request throws, the
     * exception is swallowed and the application keeps running.
     */
    public final void openLink(String url) {
        try {
            ((MIDlet) GameMidlet.getInstance()).platformRequest(url);
            GameMidlet.getInstance().destroyApp(true);
            return;
        } catch (Exception e) {
            return;
        }
    }
}
