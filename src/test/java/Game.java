import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet under MicroEmulator's Headless and drives its GameCanvas. Every step runs
 * through Display.callSerially, in the thread that also runs the game's own repaints, so the
 * game's frames and the test's never overlap.
 */
public class Game {
	public GameCanvas gc;
	public Screen screen;

	public static Game start() throws Exception {
		GameCanvas before = GameCanvas.instance;
		Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "MainMidlet"});
		return new Game(before);
	}

	/** Writes the paid state, as three sent purchase messages would, and starts the MIDlet again. */
	public static Game startPaid() throws Exception {
		final Game first = start();
		first.run(new Runnable() {
			public void run() {
				try {
					RecordStore rs = RecordStore.openRecordStore("starttime11", true);
					rs.addRecord(new byte[] {1}, 0, 1);
					rs.closeRecordStore();
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
		first.stop();
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		return new Game(first.gc);
	}

	private Game(GameCanvas before) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (GameCanvas.instance == before || MainMidlet.instance == null || MainMidlet.instance.canvas != GameCanvas.instance) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("the MIDlet did not start");
			}
			Thread.sleep(20);
		}
		gc = GameCanvas.instance;
	}

	/** Ends the game's loop and waits for the MIDlet to be destroyed. */
	public void stop() throws Exception {
		MainMidlet midlet = MainMidlet.instance;
		GameCanvas.running = false;
		awaitDestroyed(midlet);
	}

	/** Waits up to 5 s for midlet to stop being the current MIDlet. */
	public static void awaitDestroyed(MainMidlet midlet) throws Exception {
		long end = System.currentTimeMillis() + 5000;
		while (MIDletBridge.getCurrentMIDlet() == midlet && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
	}

	/** Runs r in the event thread and waits for it. */
	public void run(final Runnable r) throws Exception {
		final Throwable[] failure = new Throwable[1];
		final Object done = new Object();
		final boolean[] finished = new boolean[1];
		Display.getDisplay(MainMidlet.instance).callSerially(new Runnable() {
			public void run() {
				try {
					r.run();
				} catch (Throwable t) {
					failure[0] = t;
				}
				synchronized (done) {
					finished[0] = true;
					done.notifyAll();
				}
			}
		});
		synchronized (done) {
			while (!finished[0]) {
				done.wait(10000);
				if (!finished[0]) {
					throw new AssertionError("the event thread did not answer");
				}
			}
		}
		if (failure[0] instanceof AssertionError) {
			throw new AssertionError(failure[0].getMessage(), failure[0]);
		}
		if (failure[0] instanceof Error) {
			throw (Error) failure[0];
		}
		if (failure[0] != null) {
			throw new RuntimeException(failure[0]);
		}
	}

	/** Draws n frames on a fresh screen. */
	public Screen frames(final int n) throws Exception {
		screen = new Screen();
		run(new Runnable() {
			public void run() {
				for (int i = 0; i < n; i++) {
					gc.paint(screen);
				}
			}
		});
		return screen;
	}

	/** Presses key, draws one frame while it is held, releases it. */
	public Screen key(final int key) throws Exception {
		screen = new Screen();
		run(() -> {
			gc.keyPressed(key);
			gc.paint(screen);
			gc.keyReleased(key);
		});
		return screen;
	}

	/** Draws frames until done holds, at most max of them. */
	public Screen until(final BooleanSupplier done, final int max) throws Exception {
		screen = new Screen();
		run(new Runnable() {
			public void run() {
				for (int i = 0; !done.getAsBoolean(); i++) {
					if (i == max) {
						throw new AssertionError("not reached in " + max + " frames");
					}
					gc.paint(screen);
				}
			}
		});
		return screen;
	}

	/** Presses 5 until the message that shows is paged through. */
	public void readMessage() throws Exception {
		run(() -> {
			for (int i = 0; gc.ended; i++) {
				if (i == 100) {
					throw new AssertionError("the message does not end");
				}
				gc.keyPressed(GameCanvas.KEY_NUM5);
				gc.paint(screen);
			}
		});
	}

	/** Pages through what a unit shows, and lets it run to its end. */
	public void readAll() throws Exception {
		run(() -> {
			for (int i = 0; gc.ended || gc.isMoving; i++) {
				if (i == 200) {
					throw new AssertionError("the unit does not end");
				}
				if (gc.ended) {
					gc.keyPressed(GameCanvas.KEY_NUM5);
				}
				gc.paint(screen);
			}
		});
	}

	/** The text of the next message that shows. */
	public String nextMessage() throws Exception {
		until(() -> gc.ended, 5);
		return gc.errorMessage;
	}

	/** On the map: holds dir for the frame that starts a step, then draws the four of the step. */
	public Screen step(final int dir) throws Exception {
		screen = new Screen();
		run(() -> {
			gc.keyPressed(dir);
			gc.paint(screen);
			gc.keyReleased(dir);
			for (int i = 0; i < 4; i++) {
				gc.paint(screen);
			}
		});
		return screen;
	}

	/** On the map: an encounter for sure, up to the command menu of the first hero. */
	public void encounter() throws Exception {
		run(() -> gc.encounterRate = 1000);
		for (int i = 0; i < 10 && gc.menuState == 2; i++) {
			step(i % 2 == 0 ? -3 : -4);
		}
		until(() -> gc.menuState == 3 && gc.cursor3 == 1, 10);
	}

	/** In battle: every enemy at 1 hp, every hero attacks, 5 through the result to the map. */
	public void winBattle() throws Exception {
		run(() -> {
			for (int slot = 0; slot < 3; slot++) {
				if (gc.battleSlots[slot][1] > 0) {
					gc.battleSlots[slot][1] = 1;
				}
			}
			for (int i = 0; gc.menuState != 2 || gc.ended; i++) {
				if (i == 500) {
					throw new AssertionError("the battle does not end");
				}
				if (gc.ended || gc.cursor3 == 1 || gc.cursor3 == 4) {
					gc.keyPressed(GameCanvas.KEY_NUM5);
				}
				gc.paint(screen);
			}
		});
	}

	/** From the start, presses keys through the logos to the main menu. */
	public Screen toMenu() throws Exception {
		screen = new Screen();
		run(() -> {
			for (int i = 0; gc.menuState != 1 || gc.cursor3 != 0; i++) {
				if (i == 100) {
					throw new AssertionError("the main menu does not show");
				}
				gc.keyPressed(GameCanvas.KEY_NUM1);
				gc.paint(screen);
			}
			gc.paint(screen);
		});
		return screen;
	}

	/** After the paid start, a new game: the prologue, then map 1. */
	public static Game newGame() throws Exception {
		Game game = startPaid();
		game.toMenu();
		game.choose(0);
		game.until(() -> game.gc.cursor3 == 7, 5);
		game.key(-7);
		game.until(() -> game.gc.menuState == 2 && game.gc.cursor3 == 0, 20);
		return game;
	}

	/** Picks entry of the main menu, which shows. */
	public Screen choose(int entry) throws Exception {
		for (int i = 0; i < entry; i++) {
			key(-2);
		}
		return key(GameCanvas.KEY_NUM5);
	}
}
