import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The game's MIDlet: it shows the one GameCanvas, which loads its resources through instance.
 */
public class MainMidlet extends MIDlet {
	public static MainMidlet instance = null;
	public GameCanvas canvas;

	public MainMidlet() {
		instance = this;
	}

	protected void startApp() {
		if (canvas == null) {
			canvas = new GameCanvas();
		}
		Display.getDisplay(this).setCurrent(canvas);
	}

	protected void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
		notifyDestroyed();
	}
}
