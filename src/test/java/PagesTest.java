/*
 * Tests the pages opened from the map: the status page of each hero and its turn to the inventory,
 * listing, scrolling, potions and revival, equipping and taking off weapons, the game menu with
 * help and its way back to the main menu, and saving and loading. talk fetches the gifts of the
 * person on map 1, inventory opens the inventory page, use highlights an item and confirms it, and
 * menu picks a game-menu entry.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class PagesTest extends GameTest {
	/** Talks to the person on map 1, who gives two swords and two badges. */
	void talk() throws Exception {
		// Down, 5 and readAll take the gifts, then a step right and a step left.
		game.step(-2);
		game.key(GameCanvas.KEY_NUM5);
		game.readAll();
		game.step(-4);
		game.step(-3);
	}

	/** On the inventory page: moves the highlight to item and confirms it. */
	void use(int item) throws Exception {
		// The highlight sits at listOffset + gridSize; findEntity turns that position into an item
		// id, and -1 moves up when that id is past item, -2 down otherwise, at most 20 presses.
		for (int i = 0; i < 20 && gc.findEntity(gc.listOffset + gc.gridSize, 0, 50) != item; i++) {
			game.key(gc.findEntity(gc.listOffset + gc.gridSize, 0, 50) > item ? -1 : -2);
		}
		game.key(GameCanvas.KEY_NUM5);
		// cursorMode 2 is the choice of what to do with the item.
		assertEquals(2, gc.cursorMode);
	}

	void inventory() throws Exception {
		// -7 opens hero 0's status page, and -3 from there turns to the inventory, cursorMode 1.
		game.key(-7);
		game.key(-3);
		assertEquals(1, gc.cursorMode);
	}

	@Test
	public void statusShowsEachHeroAndTurnsToTheInventory() throws Exception {
		onMapOne();
		noEncounters();
		game.key(-7);
		assertEquals(1, gc.cursor3);
		assertEquals(0, gc.cursorMode);
		Screen s = game.frames(1);
		assertTrue(s.texts.contains("塞达 1级"));
		assertTrue(s.texts.contains("体力  10/10"));
		assertTrue(s.texts.contains("法力  1/1"));
		assertTrue(s.texts.contains("攻击  3"));
		assertTrue(s.texts.contains("敏捷  2"));
		assertTrue(s.texts.contains("暂无"));
		// -4 goes to hero 1 and past the last hero to the inventory; -3 walks back the same way.
		game.key(-4);
		assertEquals(1, gc.charIndex);
		assertTrue(game.frames(1).texts.contains("塞拉 1级"));
		game.key(-4);
		assertEquals(1, gc.cursorMode);
		game.key(-3);
		assertEquals(0, gc.cursorMode);
		assertEquals(1, gc.charIndex);
		game.key(-3);
		assertEquals(0, gc.charIndex);
		game.key(-7);
		assertEquals(0, gc.cursor3);
		assertEquals(2, gc.menuState);
	}

	@Test
	public void inventoryListsScrollsAndUsesPotions() throws Exception {
		onMapOne();
		noEncounters();
		talk();
		inventory();
		Screen s = game.frames(1);
		assertTrue(s.texts.contains("库巴血瓶"));
		assertTrue(s.texts.contains("15"));
		assertTrue(s.texts.contains("勇士之剑"));
		assertFalse(s.texts.contains("卸载装备"));
		// Four downs leave the highlight on row 3 of a list scrolled by 1.
		for (int i = 0; i < 4; i++) {
			game.key(-2);
		}
		assertEquals(3, gc.gridSize);
		assertEquals(1, gc.listOffset);
		game.key(-7);
		assertEquals(0, gc.cursor3);

		// 3 hp shows the potion refilling to the full 10.
		game.run(() -> gc.heroStats[0][2] = 3);
		inventory();
		use(0);
		game.key(GameCanvas.KEY_NUM5);
		assertEquals(10, gc.heroStats[0][2]);
		assertEquals(14, gc.itemStats[0][0]);
		assertEquals("塞达使用了一个库巴血瓶", gc.errorMessage);
		game.readMessage();
		game.key(-7);

		use(5);
		game.key(GameCanvas.KEY_NUM5);
		// Item 5 is refused on a living hero and the potion on a fallen one, each with a message.
		assertEquals("不能使用！塞达未死亡", gc.errorMessage);
		game.readMessage();
		game.run(() -> gc.heroStats[0][2] = 0);
		game.key(-7);
		use(0);
		game.key(GameCanvas.KEY_NUM5);
		assertEquals("不能使用！塞达已死亡", gc.errorMessage);
		game.readMessage();
		game.key(-7);
		use(5);
		game.key(GameCanvas.KEY_NUM5);
		// Item 5 revives at 1 to 5 hp and takes one from a stock of 5.
		assertTrue(gc.heroStats[0][2] >= 1 && gc.heroStats[0][2] <= 5);
		assertEquals(4, gc.itemStats[5][0]);
	}

	@Test
	public void equippingSwapsAndTakesOffTheWeapon() throws Exception {
		onMapOne();
		noEncounters();
		talk();
		inventory();
		use(10);
		game.key(GameCanvas.KEY_NUM5);
		// Sword 10 goes to column 20 and makes column 6 50; sword 11 swaps it, returning 10 to
		// stock, and makes it 80.
		assertEquals(10, gc.heroStats[0][20]);
		assertEquals(50, gc.heroStats[0][6]);
		assertEquals(0, gc.itemStats[10][0]);
		assertEquals("塞达装备上勇士之剑", gc.errorMessage);
		game.readMessage();

		use(11);
		game.key(GameCanvas.KEY_NUM5);
		assertEquals(11, gc.heroStats[0][20]);
		assertEquals(80, gc.heroStats[0][6]);
		assertEquals(1, gc.itemStats[10][0]);
		assertEquals(0, gc.itemStats[11][0]);
		game.readMessage();

		// Entry 46 takes equipment off; equipSlot 1 is the weapon, and confirming returns sword 11
		// and leaves column 6 at 30.
		use(46);
		game.key(GameCanvas.KEY_NUM5);
		assertEquals(1, gc.equipSlot);
		game.key(GameCanvas.KEY_NUM5);
		assertEquals(0, gc.heroStats[0][20]);
		assertEquals(30, gc.heroStats[0][6]);
		assertEquals(1, gc.itemStats[11][0]);
		assertEquals("塞达卸下神力之剑\n", gc.errorMessage);
	}

	@Test
	public void gameMenuReturnsShowsHelpAndEndsTheGame() throws Exception {
		onMapOne();
		noEncounters();
		game.key(-6);
		assertEquals(2, gc.cursor3);
		Screen s = game.frames(1);
		for (String entry : new String[] {"返回游戏", "保存进度", "读取进度", "游戏帮助", "回主菜单"}) {
			assertTrue(entry, s.texts.contains(entry));
		}
		game.key(GameCanvas.KEY_NUM5);
		assertEquals(0, gc.cursor3);

		game.key(-6);
		// Two ups from the first of the five entries wrap to entry 3, help.
		game.key(-1);
		game.key(-1);
		assertEquals(3, gc.menuCursor);
		game.key(GameCanvas.KEY_NUM5);
		assertEquals(5, gc.cursor3);
		assertTrue(game.frames(1).shows("[操作说明]"));
		game.key(-7);
		assertEquals(2, gc.cursor3);

		// Down from help reaches the last entry, which drops the map and its units for the main
		// menu.
		game.key(-2);
		game.key(GameCanvas.KEY_NUM5);
		assertEquals(1, gc.menuState);
		assertEquals(0, gc.cursor3);
		assertNull(gc.tileMap);
		assertNull(gc.units);
	}

	void menu(int entry) throws Exception {
		game.key(-6);
		// Down presses until the cursor reaches entry.
		while (gc.menuCursor != entry) {
			game.key(-2);
		}
		game.key(GameCanvas.KEY_NUM5);
	}

	@Test
	public void saveAndLoadBringBackTheGame() throws Exception {
		onMapOne();
		noEncounters();
		menu(2);
		// Loading before any save reports that there is none.
		assertEquals("没有进度", gc.errorMessage);
		game.readMessage();
		game.key(-7);

		talk();
		game.encounter();
		game.winBattle();
		game.run(() -> gc.encounterRate = 0);
		// The encounter's steps may leave the walker on x 21, one step short of the path to the
		// door.
		if (gc.cursorX == 21) {
			game.step(-4);
		}
		game.step(-4);
		game.step(-4);
		game.until(() -> gc.mapIndex == 2 && gc.cursor3 == 0, 20);
		game.step(-3);
		// The won battle left experience, so the save differs from a new game.
		assertTrue(gc.classBonus[0] > 0);
		menu(1);
		assertEquals("保存成功", gc.errorMessage);
		game.readMessage();
		game.key(-7);
		final int x = gc.cursorX, y = gc.cursorY;
		final short[][] heroes = copy(gc.heroStats);
		final short[][] items = copy(gc.itemStats);
		final byte[] flags = gc.flags.clone();
		final int[] experience = gc.classBonus.clone();

		game.step(-4);
		game.step(-4);
		game.until(() -> gc.mapIndex == 1 && gc.cursor3 == 0, 20);
		// Hp, stock, a flag and experience change after the save, and the load must undo each.
		game.run(() -> {
			gc.heroStats[0][2] = 1;
			gc.itemStats[0][0] = 3;
			gc.flags[20] = 0;
			gc.classBonus[1] = 99;
		});
		menu(2);
		game.until(() -> gc.mapIndex == 2 && gc.cursor3 == 0, 20);
		Runnable same = () -> {
			assertEquals(x, gc.cursorX);
			assertEquals(y, gc.cursorY);
			assertArrayEquals(heroes, gc.heroStats);
			assertArrayEquals(items, gc.itemStats);
			assertArrayEquals(flags, gc.flags);
			assertArrayEquals(experience, gc.classBonus);
		};
		same.run();

		menu(4);
		assertEquals(1, gc.menuState);
		game.run(() -> gc.flags[20] = 0);
		// Entry 1 of the main menu loads the same save.
		game.choose(1);
		game.until(() -> gc.menuState == 2 && gc.mapIndex == 2 && gc.cursor3 == 0, 20);
		same.run();
	}

	/**
	 * clone of the outer array would share its rows, so each row is cloned and the snapshot stays
	 * apart from later changes.
	 */
	static short[][] copy(short[][] table) {
		short[][] copy = new short[table.length][];
		for (int i = 0; i < table.length; i++) {
			copy[i] = table[i].clone();
		}
		return copy;
	}
}
