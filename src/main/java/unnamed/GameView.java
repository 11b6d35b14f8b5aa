/*
 * Full-screen canvas base whose refresh repaints and then waits for painting to finish.
 */
package unnamed;

import javax.microedition.lcdui.game.GameCanvas;

public abstract class GameView extends GameCanvas
{
	public GameView()
	{
		super(false);
		setFullScreenMode(true);
	}
	
	public final void refresh()
	{
		repaint();
		serviceRepaints();
	}
}
