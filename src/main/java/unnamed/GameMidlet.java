/*
 * Registers one MIDlet and its game canvas in static fields when constructed and shows that
 * canvas. The lifecycle callbacks cast the canvas to GameThread to start, pause or dispose it.
 * Until construction, the static getters return null.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public abstract class GameMidlet extends MIDlet {

	private static GameMidlet instance;
	private static GameLoopCanvas screen;

	/*
	 * Registers this MIDlet and the game screen and shows the screen.
	 */
	public GameMidlet(GameLoopCanvas draw) {
		GameMidlet.instance = this;
		GameMidlet.screen = draw;
		Display.getDisplay(this).setCurrent(draw);
	}

	public static GameMidlet getInstance() {
		return GameMidlet.instance;
	}

	public static GameLoopCanvas getScreen() {
		return GameMidlet.screen;
	}

	/**
	 * The canvas given to the constructor must also be a GameThread, or each lifecycle callback
	 * throws ClassCastException.
	 */
	@Override
	public void startApp() {
		((GameThread) GameMidlet.screen).start();
	}

	@Override
	public void pauseApp() {
		((GameThread) GameMidlet.screen).requestPause();
	}

	@Override
	public void destroyApp(boolean unconditional) {
		((GameThread) GameMidlet.screen).dispose();
	}
}
