/*
 * Drives battles through the test Game: fight starts a new game and forces an encounter, command
 * walks the command menu of the hero in turn, and playRound confirms the last choice and records
 * every hp change frame by frame into hits, together with the entry of order acting at that frame.
 * The tests then check those hits against the damage rules, the extra enemy action, magic costs,
 * potions, going back, and the two ends of a battle. Tables are changed only inside game.run, so
 * each change lands between two frames.
 */
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

public class BattleTest extends GameTest {
	/** A new game, then an encounter on map 1, up to the command menu of the first hero. */
	void fight() throws Exception {
		onMapOne();
		game.encounter();
	}

	/**
	 * Only slots with hp above 0 are set, so empty slots stay empty and the count of enemies does
	 * not change.
	 */
	void enemyHp(int hp) throws Exception {
		game.run(() -> {
			for (int slot = 0; slot < 3; slot++) {
				if (gc.battleSlots[slot][1] > 0) {
					gc.battleSlots[slot][1] = (short) hp;
				}
			}
		});
	}

	/**
	 * hurtFlag holds the highlighted command; each -4 moves the highlight on until it reaches
	 * command, and 5 then picks it.
	 */
	void command(int command) throws Exception {
		while (gc.hurtFlag != command) {
			game.key(-4);
		}
		game.key(GameCanvas.KEY_NUM5);
	}

	/**
	 * The lowest slot with hp above 0, or -1 when no enemy stands.
	 */
	int firstEnemy() {
		for (int slot = 0; slot < 3; slot++) {
			if (gc.battleSlots[slot][1] > 0) {
				return slot;
			}
		}
		return -1;
	}

	// each hit of a round: who acted, the hero (0..2) or enemy slot (10..12) hit, hp lost
	List<int[]> hits = new ArrayList<int[]>();

	/** Presses 5 for the last choice of the round and plays the round to its end, frame by frame. */
	void playRound() throws Exception {
		hits.clear();
		game.run(() -> {
			Screen s = new Screen();
			// This 5 confirms the last hero's choice; cursor3 stays 5 while the round plays and
			// changes when it ends.
			gc.keyPressed(GameCanvas.KEY_NUM5);
			gc.paint(s);
			assertEquals(5, gc.cursor3);
			for (int i = 0; gc.cursor3 == 5; i++) {
				assertTrue("the round does not end", i < 500);
				// potionSlot indexes order for the entry whose action this frame plays; once it
				// reaches orderCount no one is credited and the actor is -1.
				int actor = gc.potionSlot < gc.orderCount ? gc.order[gc.potionSlot] : -1;
				// Entries 0..2 hold hero hp and 10..12 enemy hp, the same numbering as order and
				// hits.
				int[] before = new int[13];
				for (int k = 0; k < 3; k++) {
					before[k] = gc.heroStats[k][2];
					before[10 + k] = gc.battleSlots[k][1];
				}
				gc.paint(s);
				for (int k = 0; k < 3; k++) {
					if (gc.heroStats[k][2] != before[k]) {
						hits.add(new int[] {actor, k, before[k] - gc.heroStats[k][2]});
					}
					// Enemy hp may fall below 0, so the loss counts only down to 0, and a slot
					// already empty before the frame records nothing.
					if (gc.battleSlots[k][1] < before[10 + k] && before[10 + k] > 0) {
						hits.add(new int[] {actor, 10 + k, before[10 + k] - Math.max(0, gc.battleSlots[k][1])});
					}
				}
			}
		});
	}

	/** Rounds of attacks by every standing hero, until the battle is decided. */
	void attackUntilTheEnd() throws Exception {
		// One round per pass while the command menu (cursor3 1) shows, at most 50 rounds.
		for (int round = 0; round < 50 && gc.cursor3 == 1; round++) {
			// With hero 0 choosing and hero 1 standing, hero 0 attacks and 5 takes the preselected
			// target; the next command(0) is for the last hero, whose target playRound confirms.
			if (gc.charIndex == 0 && gc.heroStats[1][2] > 0) {
				command(0);
				game.key(GameCanvas.KEY_NUM5);
			}
			command(0);
			playRound();
			// Gives the game up to 3 frames to leave cursor3 0 after the round.
			game.until(() -> gc.cursor3 != 0, 3);
		}
	}

	@Test
	public void attackRoundRunsInSpeedOrderByTheDamageRule() throws Exception {
		fight();
		// 60 hp keeps every enemy standing through one round, so both sides' hits are recorded.
		enemyHp(60);
		int target = firstEnemy();
		command(0);
		// cursor3 4 is the target choice; 5 takes the first living enemy, so partyStats[0] becomes
		// {slot + 10, -1} for a plain attack and the turn passes to hero 1.
		assertEquals(4, gc.cursor3);
		game.key(GameCanvas.KEY_NUM5);
		assertEquals(1, gc.charIndex);
		assertEquals(target + 10, gc.partyStats[0][0]);
		assertEquals(-1, gc.partyStats[0][1]);
		command(0);
		playRound();

		// order runs from highest speed to lowest.
		for (int i = 1; i < gc.orderCount; i++) {
			assertTrue(speed(gc.order[i - 1]) >= speed(gc.order[i]));
		}
		int last = -1;
		int heroHits = 0;
		for (int[] hit : hits) {
			// A later hit never comes from an entry earlier in order.
			int position = indexOf(gc.order, hit[0]);
			assertTrue("out of speed order", position >= last);
			last = position;
			if (hit[0] < 3) {
				heroHits++;
				assertEquals(target + 10, hit[1]);
				// Hero damage is max(1, column 6 / 10 + 1 - enemy column 3) times level / 3 + 1;
				// with 30, level 1 and 1: max(1, 3) * 1 = 3.
				int damage = Math.max(1, gc.heroStats[hit[0]][6] / 10 + 1 - gc.battleSlots[target][3]) * (gc.heroStats[hit[0]][1] / 3 + 1);
				assertEquals(damage, hit[2]);
			} else {
				short[] enemy = gc.battleSlots[hit[0] - 10];
				// Enemy damage is max(1, slot column 2 - hero column 7 / 10) times column 9 of its
				// card; with 5, 20 and 1: 3 * 1 = 3.
				int damage = Math.max(1, enemy[2] - gc.heroStats[hit[1]][7] / 10) * gc.cardData[enemy[0]][9];
				assertEquals(damage, hit[2]);
			}
		}
		// Each hero hit exactly once, and some enemy hit back.
		assertEquals(2, heroHits);
		assertTrue("no enemy attacked", hits.size() > 2);
		game.until(() -> gc.cursor3 == 1, 3);
		// The next round opens with hero 0 unless it fell.
		assertEquals(gc.heroStats[0][2] > 0 ? 0 : 1, gc.charIndex);
	}

	int speed(int entry) {
		// Heroes read speed from column 8 of their row, enemies from column 4 of their slot.
		return entry < 3 ? gc.heroStats[entry][8] : gc.battleSlots[entry - 10][4];
	}

	/**
	 * -1 when entry is not in order.
	 */
	static int indexOf(byte[] order, int entry) {
		for (int i = 0; i < order.length; i++) {
			if (order[i] == entry) {
				return i;
			}
		}
		return -1;
	}

	@Test
	public void theWeaponElementCountsAgainstTheEnemyCard() throws Exception {
		fight();
		// a fire sword (element 4) against a card of element 4 divides the hit by 3
		game.run(() -> {
			// Item 14 goes into the weapon column 20, card 10 into slot 0 with column 3 at 0 and
			// 60 hp, and column 6 at 300 makes the base hit 300 / 10 + 1 = 31 at level 1.
			gc.heroStats[0][20] = 14;
			gc.battleSlots[0][0] = 10;
			gc.battleSlots[0][3] = 0;
			gc.battleSlots[0][1] = 60;
			gc.heroStats[0][6] = 300;
		});
		command(0);
		// Two -3 presses move the target to slot 0, checked as 10.
		game.key(-3);
		game.key(-3);
		game.key(GameCanvas.KEY_NUM5);
		assertEquals(10, gc.partyStats[0][0]);
		command(0);
		playRound();
		for (int[] hit : hits) {
			if (hit[0] == 0) {
				// The hit must be 31 / 3 = 10, or 9.
				assertTrue("hit " + hit[2], hit[2] == 31 / 3 || hit[2] == 31 / 3 - 1);
			}
		}
	}

	@Test
	public void anEnemyActsAgainByTheChanceOnItsOwnCard() throws Exception {
		fight();
		int slot = firstEnemy();
		// The standing hero is 1 when the enemy is in slot 0, else 0, so hero and slot numbers
		// differ.
		int hero = slot == 0 ? 1 : 0;
		game.run(() -> {
			int card = gc.battleSlots[slot][0];
			int other = card == 4 ? 5 : 4;
			// the card in the slot numbered as the hero never gives an extra action, the attacker's always
			for (int k = 0; k < 3; k++) {
				if (k != slot) {
					gc.battleSlots[k][0] = (short) other;
					gc.battleSlots[k][1] = 0;
				}
			}
			// Column 10 of a card is the chance of an extra action: 0 for the other card, 1000 for
			// the attacker's.
			gc.cardData[other][10] = 0;
			gc.cardData[card][10] = 1000;
			// Each enemy action takes max(1, 1 - column 7 / 10) * 1 = 1 hp, so the hero's 3 hp
			// need three actions to reach 0, the count checked below.
			gc.cardData[card][9] = 1;
			gc.battleSlots[slot][1] = 200;
			gc.battleSlots[slot][2] = 1;
			// The other hero is knocked out so that every enemy hit lands on hero.
			gc.heroStats[1 - hero][2] = 0;
			gc.heroStats[hero][2] = 3;
		});
		// The menu opened on hero 0 before its hp was set to 0, so hero 0 still chooses first.
		if (hero == 1) {
			command(0);
			game.key(GameCanvas.KEY_NUM5);
		}
		command(0);
		playRound();
		int enemyHits = 0;
		for (int[] hit : hits) {
			if (hit[0] == slot + 10) {
				assertEquals(hero, hit[1]);
				enemyHits++;
			}
		}
		assertEquals(3, enemyHits);
		assertEquals(0, gc.heroStats[hero][2]);
	}

	@Test
	public void magicNeedsABadgeAndManaAndHitsItsTargetOrAll() throws Exception {
		fight();
		// Without a badge in column 23 magic is refused with a message and the command menu stays.
		command(1);
		assertEquals("没有装备魔法书", gc.errorMessage);
		game.readMessage();
		// Badge 40 passes the first check, but mana in column 3 is still below its cost.
		game.run(() -> gc.heroStats[0][23] = 40);
		game.key(GameCanvas.KEY_NUM5);
		assertEquals("法力不足", gc.errorMessage);
		game.readMessage();
		assertEquals(1, gc.cursor3);

		enemyHp(200);
		game.run(() -> {
			// Columns 3 and 5 hold current and full mana.
			gc.heroStats[0][3] = gc.heroStats[0][5] = 20;
			gc.heroStats[1][3] = gc.heroStats[1][5] = 40;
			gc.heroStats[1][23] = 41;
		});
		int target = firstEnemy();
		// The first 5 picks magic again, the second takes the target, and partyStats[0][1] records
		// badge 40.
		game.key(GameCanvas.KEY_NUM5);
		game.key(GameCanvas.KEY_NUM5);
		assertEquals(40, gc.partyStats[0][1]);
		command(1);
		assertEquals(4, gc.cursor3);
		playRound();
		// Badge 40 costs 8 and hits only its target; badge 41 costs 12 for each living enemy and
		// hits them all: with 2 enemies 40 - 24 = 16.
		assertEquals(20 - 8, gc.heroStats[0][3]);
		assertTrue(gc.heroStats[1][3] <= 40 - 12);
		int enemies = 0;
		for (int slot = 0; slot < 3; slot++) {
			if (gc.battleSlots[slot][1] > 0) {
				enemies++;
				int byHeroOne = 0;
				int byHeroZero = 0;
				for (int[] hit : hits) {
					if (hit[1] == 10 + slot && hit[0] == 1) {
						byHeroOne += hit[2];
					}
					if (hit[1] == 10 + slot && hit[0] == 0) {
						byHeroZero += hit[2];
					}
				}
				assertTrue(byHeroOne > 0);
				// Hero 0's damage lands only on the chosen slot.
				assertEquals(slot == target, byHeroZero > 0);
			}
		}
		assertEquals(40 - 12 * enemies, gc.heroStats[1][3]);
	}

	@Test
	public void aPotionHealsTheChosenHeroOnItsTurnAndLeavesTheStockOnce() throws Exception {
		fight();
		enemyHp(100);
		// Hero 1 at 2 hp makes the heal visible; 100 hp keeps the enemies standing.
		game.run(() -> gc.heroStats[1][2] = 2);
		// Command 2 opens the item list (cursor3 2); 5 takes item 0, -4 moves the target to hero
		// 1, shown as battleTurns 1.
		command(2);
		assertEquals(2, gc.cursor3);
		game.key(GameCanvas.KEY_NUM5);
		game.key(-4);
		assertEquals(1, gc.battleTurns);
		game.key(GameCanvas.KEY_NUM5);
		// Confirming reserves the potion at once, 15 to 14, and partyStats[0] records target 1 and
		// item 0.
		assertEquals(14, gc.itemStats[0][0]);
		assertEquals(1, gc.partyStats[0][0]);
		assertEquals(0, gc.partyStats[0][1]);
		command(0);
		playRound();
		boolean healed = false;
		for (int[] hit : hits) {
			if (hit[0] == 0 && hit[1] == 1) {
				// A heal is a negative hp loss: from 2 to full hp in column 4, so hit[2] is 2
				// minus that value.
				healed = hit[2] == 2 - gc.heroStats[1][4];
			}
		}
		assertTrue(healed);
		// Still 14 after the round: the reserved potion is not taken again.
		assertEquals(14, gc.itemStats[0][0]);
	}

	@Test
	public void backReturnsTheReservedItemButNoBadge() throws Exception {
		fight();
		command(2);
		game.key(GameCanvas.KEY_NUM5);
		game.key(GameCanvas.KEY_NUM5);
		assertEquals(14, gc.itemStats[0][0]);
		assertEquals(1, gc.charIndex);
		// Command 3 goes back to hero 0 and returns the reserved potion, 14 to 15.
		command(3);
		assertEquals(0, gc.charIndex);
		assertEquals(15, gc.itemStats[0][0]);

		game.run(() -> {
			gc.heroStats[0][23] = 40;
			gc.heroStats[0][3] = gc.heroStats[0][5] = 20;
		});
		// Badge 40 on hero 0 is not stock: going back leaves item 40 at 0.
		command(1);
		game.key(GameCanvas.KEY_NUM5);
		assertEquals(1, gc.charIndex);
		command(3);
		assertEquals(0, gc.charIndex);
		assertEquals(0, gc.itemStats[40][0]);
	}

	@Test
	public void victoryNamesTheExperienceLevelsUpAndReturnsToTheMap() throws Exception {
		fight();
		enemyHp(1);
		// One point short of scores[0], so this battle's experience lifts hero 0 to level 2.
		game.run(() -> gc.classBonus[0] = gc.scores[0] - 1);
		int exp = 0;
		for (int slot = 0; slot < 3; slot++) {
			if (gc.battleSlots[slot][1] > 0) {
				// Experience is the sum of column 4 of every living enemy's card.
				exp += gc.cardData[gc.battleSlots[slot][0]][4];
			}
		}
		short[] hero = gc.heroStats[0].clone();
		attackUntilTheEnd();
		game.until(() -> gc.ended, 5);
		assertTrue(gc.errorMessage, gc.errorMessage.startsWith("战斗获胜！"));
		assertTrue(gc.errorMessage, gc.errorMessage.contains("得到" + exp + "点经验值！"));
		assertTrue(gc.errorMessage, gc.errorMessage.contains("塞达等级上升至2级！"));
		assertEquals(2, gc.heroStats[0][1]);
		// A level adds column 10 to full hp (column 4) and column 12 to column 6, then refills hp
		// and mana.
		assertEquals(hero[4] + hero[10], gc.heroStats[0][4]);
		assertEquals(hero[6] + hero[12], gc.heroStats[0][6]);
		assertEquals(gc.heroStats[0][4], gc.heroStats[0][2]);
		assertEquals(gc.heroStats[0][5], gc.heroStats[0][3]);
		for (int item = 0; item < 10; item++) {
			// Items 0 and 5 start at 15 and 5; an item above its start must be named as gained,
			// and no other.
			assertEquals(gc.itemStats[item][0] > (item == 0 ? 15 : item == 5 ? 5 : 0), gc.errorMessage.contains("获得" + gc.itemNames[item][0]));
		}
		game.readMessage();
		game.until(() -> gc.menuState == 2 && gc.cursor3 == 0, 5);
		// The victory ends back on map 1 with menuState 2.
		assertEquals(1, gc.mapIndex);
	}

	@Test
	public void defeatEndsEverythingAndShowsTheMainMenu() throws Exception {
		fight();
		enemyHp(100);
		// Both heroes at 1 hp fall long before 100 hp enemies.
		game.run(() -> gc.heroStats[0][2] = gc.heroStats[1][2] = 1);
		attackUntilTheEnd();
		game.until(() -> gc.ended, 5);
		assertEquals("一切都结束了。", gc.errorMessage);
		game.readMessage();
		game.until(() -> gc.menuState == 1, 5);
		assertEquals(0, gc.cursor3);
		// Defeat unloads the map: tileMap is null at the main menu.
		assertNull(gc.tileMap);
	}
}
