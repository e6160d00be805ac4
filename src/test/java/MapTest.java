/*
 * Checks play on map 1 through the test Game: loading and the view around the walker, four-frame
 * steps and blocked steps, switching the walking twin, the one-time map-entry unit, talking to a
 * unit for lines, items and a flag, the door between maps 1 and 2, and encounters drawn from the
 * map's enemy list.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class MapTest extends GameTest {
	// cells: (23,17) is a wall, the person stands at (21,19), a door at (24,20) leads to map 2

	@Test
	public void newGameLoadsMapOneWithTheViewAroundTheWalker() throws Exception {
		game = Game.newGame();
		GameCanvas gc = game.gc;
		assertEquals(1, gc.mapIndex);
		assertEquals(22, gc.cursorX);
		assertEquals(18, gc.cursorY);
		assertEquals(48, gc.tileMap.length);
		assertEquals(64, gc.collisionMap[0].length);
		assertEquals(8, gc.tilesPerRow);
		// The view origin lies cursorViewX + 1 cells left of and cursorViewY + 1 above the walker.
		assertEquals(22 - GameCanvas.cursorViewX - 1, gc.aimX);
		assertEquals(18 - GameCanvas.cursorViewY - 1, gc.aimY);
		assertNotNull(gc.backgroundImage2);
		assertNotNull(gc.bgImage);
	}

	@Test
	public void eachDirectionMovesOneCellOverFourFramesAndAWallOnlyTurns() throws Exception {
		onMapOne();
		noEncounters();
		// Each row is {key, dx, dy}: left, up, down, right, a loop ending back on (22,18).
		final int[][] moves = {{-3, -1, -1}, {-1, 1, -1}, {-2, -1, 1}, {-4, 1, 1}};
		for (final int[] m : moves) {
			game.run(() -> {
				int x = gc.cursorX, y = gc.cursorY, aimX = gc.aimX, aimY = gc.aimY;
				Screen s = new Screen();
				gc.keyPressed(m[0]);
				gc.paint(s);
				gc.keyReleased(m[0]);
				// For three frames the walker keeps its cell in controlMode 2; the fourth moves
				// cell and view together and restores controlMode 1.
				for (int i = 0; i < 3; i++) {
					gc.paint(s);
					assertEquals(x, gc.cursorX);
					assertEquals(2, gc.controlMode);
				}
				gc.paint(s);
				assertEquals(x + m[1], gc.cursorX);
				assertEquals(y + m[2], gc.cursorY);
				assertEquals(aimX + m[1], gc.aimX);
				assertEquals(aimY + m[2], gc.aimY);
				assertEquals(1, gc.controlMode);
			});
		}
		// Up from (22,18) is blocked: the step only turns the walker to facing 2.
		game.step(-1);
		assertEquals(22, gc.cursorX);
		assertEquals(18, gc.cursorY);
		assertEquals(2, gc.playerFacing);
	}

	@Test
	public void poundSwitchesTheTwinWhoWalks() throws Exception {
		onMapOne();
		// Flag 189 toggles between 1 and 0 with each pound.
		assertEquals(1, game.gc.flags[189]);
		game.key(GameCanvas.KEY_POUND);
		assertEquals(0, game.gc.flags[189]);
		game.key(GameCanvas.KEY_POUND);
		assertEquals(1, game.gc.flags[189]);
	}

	void throughTheDoorAndBack() throws Exception {
		noEncounters();
		// Two right steps reach the door and land on (12,12) of map 2; one right step there leads
		// back, and two frames let any entry unit start.
		game.step(-4);
		game.step(-4);
		game.until(() -> game.gc.mapIndex == 2 && game.gc.cursor3 == 0, 20);
		assertEquals(12, game.gc.cursorX);
		assertEquals(12, game.gc.cursorY);
		game.step(-4);
		game.until(() -> game.gc.mapIndex == 1 && game.gc.cursor3 == 0, 20);
		game.frames(2);
	}

	@Test
	public void theMapEntryUnitSpeaksOnTheFirstEntryOnly() throws Exception {
		game = Game.newGame();
		assertEquals("魔法学院到了。", game.gc.errorMessage);
		game.readMessage();
		assertEquals("去找老师吧。", game.nextMessage());
		game.readAll();
		// The entry unit set flag 11 to 1, so on re-entry it shows nothing and does not run.
		assertEquals(1, game.gc.flags[11]);
		throughTheDoorAndBack();
		assertFalse(game.gc.ended);
		assertFalse(game.gc.isMoving);
	}

	@Test
	public void talkShowsLinesGivesItemsAndSetsTheFlag() throws Exception {
		onMapOne();
		game.step(-2);
		assertEquals(22, gc.cursorX);
		assertEquals(1, gc.playerFacing);
		// 5 talks to the unit in front: lines with icons 2 and 0, then its item event names the
		// sword.
		game.key(GameCanvas.KEY_NUM5);
		assertEquals("你好，塞达。", game.nextMessage());
		assertEquals(2, gc.messageIcon);
		game.readMessage();
		assertEquals("这些送给你们。", game.nextMessage());
		assertEquals(0, gc.messageIcon);
		game.readMessage();
		assertEquals("获得勇士之剑", game.nextMessage());
		game.readAll();
		// The unit gave items 10 and 40 and set flag 20.
		assertEquals(1, gc.itemStats[10][0]);
		assertEquals(1, gc.itemStats[40][0]);
		assertEquals(1, gc.flags[20]);

		// With flag 20 at 1 the same talk brings another line and no second sword.
		game.key(GameCanvas.KEY_NUM5);
		assertEquals("祝你们好运。", game.nextMessage());
		game.readAll();
		assertEquals(1, gc.itemStats[10][0]);
	}

	@Test
	public void doorsLeadToTheOtherMapAndBack() throws Exception {
		onMapOne();
		throughTheDoorAndBack();
		assertEquals(22, game.gc.cursorX);
		assertEquals(18, game.gc.cursorY);
		assertEquals(48, game.gc.mapWidth);
	}

	@Test
	public void walkingOnMapOneMeetsEnemiesFromItsList() throws Exception {
		onMapOne();
		// Alternating left and right steps at the map's own encounter rate, at most 300, until a
		// battle starts.
		for (int i = 0; i < 300 && game.gc.menuState == 2; i++) {
			game.step(i % 2 == 0 ? -3 : -4);
		}
		assertEquals(3, game.gc.menuState);
		int enemies = 0;
		for (int slot = 0; slot < 3; slot++) {
			short id = game.gc.battleSlots[slot][0];
			if (game.gc.battleSlots[slot][1] > 0) {
				enemies++;
				// Map 1 only sends cards 4 and 5.
				assertTrue("enemy " + id, id == 4 || id == 5);
			}
		}
		assertTrue(enemies >= 1);
	}
}
