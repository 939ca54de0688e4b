/*
 * Keeps itself in a static field, creates the game screen on the first start only, and shows that
 * screen on every start.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMidlet extends MIDlet {

	static GameMidlet instance;
	private GameScreen screen;

	public GameMidlet()
	{
		instance = this;
	}

	protected final void startApp()
	{
		if (screen == null) {
			screen = new GameScreen();
		}
		Display.getDisplay(this).setCurrent(screen);
	}

	protected final void pauseApp()
	{
	}

	protected final void destroyApp(boolean unconditional)
	{
	}
}
