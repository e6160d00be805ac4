import org.junit.After;

/** What every test of the game shares: the game it started, which ends after the test. */
public abstract class GameTest {
	Game game;
	GameCanvas gc;

	@After
	public void stop() throws Exception {
		if (game != null) {
			game.stop();
		}
	}

	/** A new game on map 1, with the lines of its map-entry unit read. */
	void onMapOne() throws Exception {
		game = Game.newGame();
		game.readAll();
		gc = game.gc;
	}

	void noEncounters() throws Exception {
		game.run(() -> game.gc.encounterRate = 0);
	}
}
