/*
 * Drives the game from launch through the title menu with the GameTest helper, pressing keys and
 * painting frames, then checks GameCanvas fields and the strings a Screen recorded. The asserted
 * values mark the states: menuState is 0 before the menu, 1 in it, 99 when paused and 100 on the
 * purchase screen; cursor3 is 0 for the menu, 3 for help, 4 for about and 7 for the prologue.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class TitleTest extends GameTest {
	@Test
	public void startShowsLogosLoadingAndOpensTheMenuOnAKey() throws Exception {
		game = Game.start();
		final GameCanvas gc = game.gc;
		final Screen s = new Screen();
		game.run(() -> {
			// Before the first paint nothing has advanced; a KEY_NUM1 press and a paint move
			// cursor3 from 0 to 1, the loading text shows by the second paint after the next
			// press, and the continue prompt two paints later.
			assertEquals(0, gc.menuState);
			assertEquals(0, gc.cursor3);
			gc.paint(s);
			assertNotNull(gc.logoImage);
			gc.keyPressed(GameCanvas.KEY_NUM1);
			gc.paint(s);
			assertEquals(1, gc.cursor3);
			gc.keyPressed(GameCanvas.KEY_NUM1);
			gc.paint(s);
			gc.paint(s);
			assertTrue(s.texts.contains("正在载入"));
			gc.paint(s);
			gc.paint(s);
			assertTrue(s.texts.contains("按任意键继续"));
			assertEquals(0, gc.menuState);
			gc.keyPressed(GameCanvas.KEY_NUM1);
			gc.paint(s);
			assertEquals(1, gc.menuState);
		});
		Screen menu = game.frames(1);
		for (String entry : new String[] {"新的冒险", "继续游戏", "游戏帮助", "关于游戏", "退出游戏"}) {
			assertTrue(entry, menu.texts.contains(entry));
		}
	}

	@Test
	public void menuCursorMovesAndWraps() throws Exception {
		game = Game.start();
		game.toMenu();
		// The menu has five entries, indices 0 to 4: from 0, key -1 wraps to 4, key -2 wraps 4
		// back to 0, two more -2 reach 2, and -1 steps back to 1.
		game.key(-1);
		assertEquals(4, game.gc.listIndex);
		game.key(-2);
		assertEquals(0, game.gc.listIndex);
		game.key(-2);
		game.key(-2);
		assertEquals(2, game.gc.listIndex);
		game.key(-1);
		assertEquals(1, game.gc.listIndex);
	}

	@Test
	public void helpAndAboutShowScrollAndGoBack() throws Exception {
		game = Game.start();
		game.toMenu();
		game.choose(2);
		assertEquals(3, game.gc.cursor3);
		assertTrue(game.frames(1).shows("[操作说明]"));
		int before = game.gc.repeat3;
		game.key(-2);
		// One key -2 on the help screen must advance the scroll value repeat3 by at least 12.
		assertTrue(game.gc.repeat3 >= before + 12);
		game.key(-7);
		assertEquals(0, game.gc.cursor3);
		assertEquals(1, game.gc.menuState);

		game.choose(1);
		assertEquals(4, game.gc.cursor3);
		assertTrue(game.frames(1).shows("发行："));
		game.key(-7);
		assertEquals(0, game.gc.cursor3);
	}

	@Test
	public void newAdventureUnpaidShowsThePurchaseScreenWhichTheStandInRefuses() throws Exception {
		game = Game.start();
		game.toMenu();
		game.choose(0);
		game.until(() -> game.gc.menuState == 100, 5);
		assertTrue(game.frames(1).shows("已发送0/3条"));
		game.key(-6);
		assertEquals(1, game.gc.menuState);
		assertEquals(0, game.gc.cursor3);
		assertEquals(0, game.gc.phase);
		assertEquals(0, game.gc.state);
		game.run(() -> {
			try {
				// Opening rms3 without creating it must fail, which shows no purchase message was
				// recorded.
				RecordStore.openRecordStore("rms3", false);
				fail("a purchase message was counted");
			} catch (Exception expected) {
			}
		});
	}

	@Test
	public void newAdventurePaidShowsThePrologue() throws Exception {
		game = Game.startPaid();
		assertEquals(1, game.gc.state);
		game.toMenu();
		game.choose(0);
		game.until(() -> game.gc.cursor3 == 7, 5);
		Screen s = game.frames(1);
		assertEquals(7, game.gc.cursor3);
		assertEquals(1, game.gc.menuState);
		assertTrue(s.shows("赫伯赫拉克"));
	}

	@Test
	public void continueWithNoSaveSaysSoAndStaysInTheMenu() throws Exception {
		game = Game.start();
		game.toMenu();
		game.choose(1);
		game.frames(1);
		// Continue with no save leaves the menu showing, with ended set and the message 没有进度.
		assertTrue(game.gc.ended);
		assertEquals("没有进度", game.gc.errorMessage);
		assertEquals(1, game.gc.menuState);
		assertEquals(0, game.gc.cursor3);
	}

	@Test
	public void exitEndsTheLoopAndDestroysTheMidlet() throws Exception {
		game = Game.start();
		game.toMenu();
		MainMidlet midlet = MainMidlet.instance;
		game.choose(4);
		game.frames(1);
		assertFalse(GameCanvas.running);
		Game.awaitDestroyed(midlet);
		assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
		game = null;
	}

	@Test
	public void hideNotifyShowsThePauseScreenAndStarReturns() throws Exception {
		game = Game.start();
		game.toMenu();
		game.choose(2);
		game.run(() -> game.gc.hideNotify());
		// Two frames are painted after hideNotify before the pause state 99 is checked; KEY_STAR
		// then returns to the menu with cursor3 still 3, the help screen chosen before.
		Screen s = game.frames(2);
		assertEquals(99, game.gc.menuState);
		assertTrue(s.texts.contains("按*返回游戏"));
		game.key(GameCanvas.KEY_STAR);
		assertEquals(1, game.gc.menuState);
		assertEquals(3, game.gc.cursor3);
	}
}
