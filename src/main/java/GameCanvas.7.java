import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {
	public Font font = Font.getFont(64, 0, 8);
	public static int screenWidth;
	public static int screenHeight;
	public int index;
	public int cellIndex;
	public int count;
	public int current;
	public int bgIndex;
	public Image cursorImage;
	public Image[] images;
	public Image background;
	public Image flashImage;
	public int cursor3;
	public int pendingKey;
	public String message;
	public byte[][] extraData;
	public short[][] heroStats;
	public short[][] itemStats;
	public short[][] cardData;
	public short charIndex;
	public byte[] order;
	public byte[][] partyStats;
	public byte orderCount;
	public byte potionSlot;
	public byte armorSlot;
	public short[][] battleSlots;
	public short[][] positions;
	public byte battleResult;
	public byte frame;
	public int damage;
	public byte chapter;
	public byte advanceFlag;
	public byte cursorPos;
	public byte animFrame2;
	public int frameOffset;
	public short[][] hitboxes;
	public static Random random = new Random();

	// Battle rendering and logic
	public void renderTurn(Graphics graphics) {
		// Marks the start of an action, so that applyHit advances the turn only once.
		if (frame == 0) {
			advanceFlag = 1;
		}
		// The round is over once every entry in order has acted. Heroes marked 2 (revived this
		// round) become active again, and the battle-end check decides what happens next.
		if (potionSlot >= orderCount) {
			index = 0;
			while (index < 3) {
				if (heroStats[index][0] == 2) {
					heroStats[index][0] = 1;
				}
				index++;
			}
			pendingKey = 8888;
			potionSlot = 0;
			cursor3 = 0;
			charIndex = 0;
			battleResult = checkBattleEnd();
			if (battleResult == 1 || battleResult == 2) {
				cursor3 = 6;
			}
			return;
		}
		current = order[potionSlot];
		if (current < 3) {
			cellIndex = partyStats[current][0] - 10;
			// Downed heroes, and heroes revived this round, lose their turn.
			if (heroStats[current][2] <= 0 || heroStats[current][0] == 2) {
				potionSlot++;
				return;
			}
			if (partyStats[current][1] >= 0 && partyStats[current][1] < 10) {
				battleResult = checkBattleEnd();
				if (battleResult == 1 || battleResult == 2) {
					// The battle is already decided, so the item is not used. On its first frame
					// itemStats[item][0] is incremented instead.
					potionSlot++;
					if (frame == 0) {
						itemStats[partyStats[current][1]][0]++;
					}
					return;
				}
			}
			// A hero's target is stored as enemy slot + 10, and 3 means all enemies. If the chosen
			// enemy is down, switch to the first living one. If none is alive, skip the turn.
			if (animFrame2 == 0 && cellIndex >= 0) {
				count = cellIndex;
				if (battleSlots[cellIndex][1] <= 0) {
					index = 0;
					cellIndex = -1;
					while (index < 3) {
						if (battleSlots[index][1] > 0) {
							cellIndex = index;
							break;
						}
						index++;
					}
					if (cellIndex == -1) {
						frame = 0;
						potionSlot++;
						return;
					}
					// An all-enemies target stays 3. A single target is rewritten so later frames
					// use the new slot.
					if (count == 3) {
						cellIndex = count;
					} else {
						partyStats[current][0] = (byte)(cellIndex + 10);
					}
				}
			}
		} else {
			cellIndex = -1;
			if (animFrame2 == 0) {
				battleResult = checkBattleEnd();
				if (battleResult == 1 || battleResult == 2 || battleSlots[current - 10][1] <= 0) {
					potionSlot++;
					return;
				}
			}
		}
		this.drawBackground(graphics, 0);
		index = 0;
		while (index < 3) {
			// The acting hero and the hero being attacked are drawn by the animation code, not
			// here.
			if (heroStats[index][0] > 0 && current != index && chapter != index) 
			{
				drawUnit(graphics, positions[index][0], 
						positions[index][1], index, 0,0,0);
			}
			index++;
		}
		index = 0;
		
		while (index < 3) {
			if (battleSlots[index][1] > 0) 
			{
				if (index != cellIndex && current - 10 != index && cellIndex != 3) 
				{
					drawUnit(graphics, positions[index + 3][0], positions[index + 3][1], battleSlots[index][0],0,0,0);
				} 
			}
			index++;
		}
		
		// Death animation: 4 frames over every enemy with hp exactly 0 (all of them when the
		// target is 3). On frame 4 they get -1, so they are neither drawn nor counted again.
		if (animFrame2 == 1) {
			frame += 1;
			if (cellIndex != -1) {
				cursorPos = 0;
				while (cursorPos < 3) {
					if ((cellIndex == cursorPos || cellIndex == 3 )&& battleSlots[cursorPos][1] == 0) 
					{			           
						drawActor(current, cursorPos, graphics);
						if (frame == 4) {
							battleSlots[cursorPos][1] = -1;
						}
					}
					cursorPos++;
				}
				
			} else {
				drawActor(current, chapter, graphics);
			}
			if (frame == 4) {
				animFrame2 = 0;
				frame = 0;
				potionSlot++;
				chapter = -1;
			}
			return;
		}
		if (current < 3) {
			frame += 1;
			if (partyStats[current][1] == -1) {
				switch (frame) {
				case 1: {
					// Physical hit: (heroStats[6]/10 + 1 - enemy battleSlots[3]), floored at 1,
					// then times heroStats[1]/3 + 1. With 45, a defence of 2 and 7, that is
					// (4+1-2)=3, times 3, giving 9 before the modifier and variance.
					damage = heroStats[current][6] / 10 + 1 - battleSlots[cellIndex][3];
					if (damage <= 0) {
						damage = 1;
					}
					damage *= heroStats[current][1] / 3 + 1;
					if (heroStats[current][20] >= 10) {
						damage = this.applyAttackModifier(itemStats[heroStats[current][20]][2], cardData[cellIndex][11], damage);
					}
					
					damage = this.randomVariance(damage);
					
					charIndex = (short) current;
					this.drawUnit(graphics, positions[cellIndex + 3][0], positions[cellIndex + 3][1], battleSlots[cellIndex][0],0,0,0);
					this.drawUnit(graphics, positions[cellIndex + 3][0] + 10, positions[cellIndex + 3][1], current,1,0,0);
					this.drawClipped(graphics, flashImage, positions[cellIndex + 3][0] - 10, 
							positions[cellIndex + 3][1] - 21, 33, 22, 
							positions[cellIndex + 3][0] - 10 - 30, 
							positions[cellIndex + 3][1] - 21 - 22);
					break;
				}
				case 2: {
					this.drawUnit(graphics, positions[cellIndex + 3][0] - 7, positions[cellIndex + 3][1], battleSlots[cellIndex][0],0,0,0);
					this.drawUnit(graphics, positions[cellIndex + 3][0] + 10, positions[cellIndex + 3][1], current,1,0,0);
					graphics.setColor(16711680);
					this.drawClipped(graphics, flashImage, positions[cellIndex + 3][0] + 10 - 15, 
							positions[cellIndex + 3][1] - 22, 30, 36, 
							positions[cellIndex + 3][0] + 10 - 15, 
							positions[cellIndex + 3][1] - 22 - 18);
					this.drawNumber(graphics, damage, positions[cellIndex + 3][0] + 4, positions[cellIndex + 3][1] - 24);
					break;
				}
				case 3: {
					this.drawUnit(graphics, positions[cellIndex + 3][0], positions[cellIndex + 3][1], battleSlots[cellIndex][0],0,0,0);
					this.drawUnit(graphics, positions[current][0], positions[current][1], current,0,0,0);
					graphics.setColor(16711680);
					this.drawNumber(graphics, damage, positions[cellIndex + 3][0] + 4, positions[cellIndex + 3][1] - 28);
					break;
				}
				case 4: {
					this.drawUnit(graphics, positions[cellIndex + 3][0], positions[cellIndex + 3][1], battleSlots[cellIndex][0],0,0,0);
					this.drawUnit(graphics, positions[current][0], positions[current][1], current,0,0,0);
					graphics.setColor(16711680);
					// Resets the clip to the full screen so the number is not cut off by an
					// earlier clipped draw.
					graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
					this.drawNumber(graphics, damage, positions[cellIndex + 3][0] + 4, positions[cellIndex + 3][1] - 32);
					this.applyHit(current, cellIndex, -1);
					break;
				}
				}
			}
			if (partyStats[current][1] >= 0 && partyStats[current][1] < 10) {
				this.drawUnit(graphics, positions[current][0], positions[current][1], current,2,0, 1);
				switch (frame) {
				case 1: {
					damage = itemStats[partyStats[current][1]][1];
					if (partyStats[current][1] == 5) {
						// Item 5 restores a random 1..heroStats[target][4]/2, e.g. 1..30 for 60.
						damage = (short)(Math.abs(random.nextInt()) % (heroStats[partyStats[current][0]][4] / 2) + 1);
					}
					this.drawSpriteFrame(graphics, 1, positions[partyStats[current][0]][0] - 7+ extraData[partyStats[current][0]][6], positions[partyStats[current][0]][1] + 8, 0);
					break;
				}
				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
				case 7: {
					this.drawSpriteFrame(graphics, frame, positions[partyStats[current][0]][0] - 7+ extraData[partyStats[current][0]][6], positions[partyStats[current][0]][1] + 8, 0);
					break;
				}
				}
				if (frame > 4) {
					graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
					// Shift binds looser than minus, so this is 12 + (frame-4)*2. The number rises
					// from -14 at frame 5 to -18 at frame 7.
					this.drawNumber(graphics, damage, positions[partyStats[current][0]][0] + 10, positions[partyStats[current][0]][1] - 12 - (frame - 4 << 1));
					if (frame >= 7) {
						this.applyHit(current, partyStats[current][0], partyStats[current][1]);
					}
				}
			}
			if (partyStats[current][1] >= 40) {
				this.drawUnit(graphics, positions[current][0], positions[current][1], current,2,0, 1);
				index = 5;
				if (frame == index) {
					this.drawTargetSprites(graphics, cellIndex, -7, 0, 0);
				} else {
					this.drawTargetSprites(graphics, cellIndex, 0, 0, 0);
				}
				// Skill timeline: effect sprites on frames 1-4, targets knocked back 7 pixels on
				// frame 5, numbers from frame 5, and damage applied from frame 7.
				if (frame >= index) {
					cursorPos = 0;
					while (cursorPos < 3) 
					{
						if ((battleSlots[cursorPos][1] > 0) && (cellIndex == cursorPos || cellIndex == 3)) 
						{
							this.computeDamage(current, cursorPos);
							this.drawNumber(graphics, damage, positions[cursorPos + 3][0] + 10, positions[cursorPos + 3][1] - 32 - (frame - (index - 1) << 1));
						}
						cursorPos++;
					}
				}
				if (frame <= index && frame < index) {
					cursorPos = 0;
					while (cursorPos < 3) 
					{
						if (battleSlots[cursorPos][1] > 0) 
						{
							if (cellIndex == cursorPos || cellIndex == 3) 
							{
								// Skills 40..47 map to sprite modes 3..10.
								this.drawSpriteFrame(graphics, frame, 
										positions[cursorPos + 3][0] - 1, 
										positions[cursorPos + 3][1] - 3, 
										partyStats[current][1] - 40 + 3);
							}
						}
						cursorPos++;
					}
				}
				if (frame >= index + 2) {
					cursorPos = 0;
					while (cursorPos < 3)
					{
						if (battleSlots[cursorPos][1] > 0) 
						{
							if (cellIndex == cursorPos || cellIndex == 3) 
							{
								this.computeDamage(current, cursorPos);
								this.applyHit(current, cursorPos, partyStats[current][1]);
							}
						}
						cursorPos++;
					}
				}
				return;
			}
		} else {
			// From here on, current is the enemy slot 0..2.
			current -= 10;
			frame += 1;
			switch (frame) {
			case 1: {
				index = 0;
				count = 0;
				while (index < 3) {
					if (heroStats[index][0] > 0 && heroStats[index][2] > 0) {
						count++;
					}
					index++;
				}
				if (count == 0) {
					chapter = -1;
					frame = 0;
					potionSlot++;
					break;
				}
				index = 0;
				// Picks the r-th living hero. With heroes 0 and 2 alive and r = 1, the walk counts
				// hero 0, skips 1, counts 2, and leaves index at 3, so chapter becomes 2.
				count = Math.abs(random.nextInt()) % count;
				chapter = -1;
				while (chapter < count) {
					if (heroStats[index][0] > 0 && heroStats[index][2] > 0) {
						chapter++;
					}
					index++;
				}
				chapter = (byte) (index - 1);
				// Enemy hit: attack minus the hero's heroStats[7]/10, floored at 1, then times the
				// card's multiplier.
				damage = battleSlots[current][2] - heroStats[chapter][7] / 10;
				if (damage <= 0) {
					damage = 1;
				}
				damage *= cardData[battleSlots[current][0]][9];
				if (heroStats[chapter][21] >= 10) {
					damage = this.applyAttackModifier(cardData[battleSlots[current][0]][11], itemStats[heroStats[chapter][21]][2], damage);
				}
				
				damage = this.randomVariance(damage);
				charIndex = (short) this.chapter;
				this.drawUnit(graphics, positions[current + 3][0] + 1, positions[current + 3][1] + 1, battleSlots[current][0],0,0,0);
				this.drawClipped(graphics, flashImage, 
						positions[current + 3][0] + 2 + (positions[chapter][0] - positions[current + 3][0]) / 3, 
						positions[current + 3][1] + 15, 27, 10, 
						positions[current + 3][0] + 2 + (positions[chapter][0] - positions[current + 3][0]) / 3 - 31, 
						positions[current + 3][1] + 15 - 44);
				this.drawUnit(graphics, positions[chapter][0], positions[chapter][1], this.chapter,0,0,0);
				break;
			}
			case 2: {
				this.drawUnit(graphics, positions[current + 3][0], positions[current + 3][1], battleSlots[current][0],0,0,0);
				this.drawClipped(graphics, flashImage, 
						positions[current + 3][0] + positions[chapter][0] - positions[current + 3][0] - 5, 
						positions[current + 3][1] + 19, 56, 22, 
						positions[current + 3][0] + positions[chapter][0] - positions[current + 3][0] - 5 - 48, 
						positions[current + 3][1] + 19);
				this.drawUnit(graphics, positions[chapter][0] + 7, positions[chapter][1], this.chapter,0,0,0);
				this.drawNumber(graphics, damage, positions[chapter][0] + 7, positions[chapter][1] - 10);
				break;
			}
			case 3: {
				this.drawUnit(graphics, positions[current + 3][0], positions[current + 3][1], battleSlots[current][0],0,0,0);
				this.drawUnit(graphics, positions[chapter][0], positions[chapter][1], this.chapter,0,0,0);
				this.drawNumber(graphics, damage, positions[chapter][0] + 7, positions[chapter][1] - 34);
				break;
			}
			case 4: {
				this.drawUnit(graphics, positions[current + 3][0], positions[current + 3][1], battleSlots[current][0],0,0,0);
				this.drawUnit(graphics, positions[chapter][0], positions[chapter][1], this.chapter,0,0,0);
				this.drawNumber(graphics, damage, positions[chapter][0] + 7, positions[chapter][1] - 38);
				this.applyHit(current, this.chapter, -2);
				break;
			}
			}
		}
	}

	public void computeDamage(int attacker, int target)
	{
		// Skill hit: (heroStats[9]/10 + skill power - defence), floored at 1, then times
		// heroStats[1]/2 + 1.
		damage = heroStats[attacker][9] / 10 + itemStats[partyStats[attacker][1]][1] - battleSlots[target][3];
		if (damage <= 0) {
			damage = 1;
		}
		damage *= heroStats[attacker][1] / 2 + 1;
		damage = this.applyAttackModifier(itemStats[partyStats[attacker][1]][2], cardData[battleSlots[target][0]][11], damage);
		
	}

	public void drawNumber( Graphics graphics,  int value,  int x,  int y) {
		this.drawOutlinedText(graphics, String.valueOf(value), x, y, 16725504, 16711619, 20);
	}

	/**
	 * Anchor 17 is TOP|HCENTER.
	 */
	public void drawTextTopLeft(Graphics graphics,  String text, int x, int y) {
		this.drawOutlinedText(graphics, text, x, y, 16777179, 8937510, 17);
	}

	/**
	 * Anchor 20 is TOP|LEFT.
	 */
	public void drawTextRight( Graphics graphics,  String text,  int x,  int y) {
		this.drawOutlinedText(graphics, text, x, y, 16777179, 8937510, 20);
	}

	/**
	 * The four 1-pixel offset copies form the outline. The fill must be drawn last so it sits on
	 * top.
	 */
	public void drawOutlinedText(Graphics graphics,  String text,  int x,  int y,  int fillColor,  int outlineColor,  int anchor) {
		graphics.setColor(outlineColor);
		graphics.drawString(text, x - 1, y, anchor);
		graphics.drawString(text, x, y - 1, anchor);
		graphics.drawString(text, x, y + 1, anchor);
		graphics.drawString(text, x + 1, y, anchor);
		graphics.setColor(fillColor);
		graphics.drawString(text, x, y, anchor);
	}

	public void drawTargetSprites( Graphics graphics, int target,  int dx,  int dy,  int mode) {
		cursorPos = 0;
		while (cursorPos < 3) {
			if (battleSlots[cursorPos][1] > 0 && (
				target == cursorPos 
				|| target == 3)) 
			{
				this.drawUnit(graphics, positions[cursorPos + 3][0] + dx, positions[cursorPos + 3][1] + dy, battleSlots[cursorPos][0],0, 0, mode);
			}
			cursorPos++;
		}
	}

	public void applyHit( int attacker,  int target,  int skill) {
		if (skill >= -1) {
			if (skill == -1) {
				battleSlots[target][1] -= damage;
			}
			if (skill >= 40) {
				battleSlots[target][1] -= damage;
				// Skills deduct itemStats[skill][3] from heroStats[3], clamped at 0.
				heroStats[attacker][3] -= itemStats[skill][3];
				if (heroStats[attacker][3] < 0) {
					heroStats[attacker][3] = 0;
				}
			}
			if (skill >= 0 && skill < 10) {
				this.bgIndex = 0;
				// Remembers whether the hero was at 0 hp before the item. A revived hero gets
				// state 2 and is skipped for the rest of this round.
				if (heroStats[target][2] == 0) {
					this.bgIndex = 1;
				}
				this.adjustStat((byte) skill, (byte) target);
				if (heroStats[target][2] > 0) {
					if (this.bgIndex == 1) {
						heroStats[target][0] = 2;
					}
				}
			}
			// Items (0..19) never start the death animation. For physical hits and skills, hp 0
			// means "dying" until the death animation sets it to -1.
			if (battleSlots[target][1] <= 0 && (skill < 0 || skill > 19)) {
				battleSlots[target][1] = 0;
				animFrame2 = 1;
			} else if (advanceFlag == 1) {
				potionSlot++;
				advanceFlag = 0;
			}
		} else {
			heroStats[target][2] -= damage;
			if (heroStats[target][2] <= 0) {
				heroStats[target][2] = 0;
				animFrame2 = 1;
			} else {
				if (rollPercent(cardData[battleSlots[target][0]][10])) {
					armorSlot = 0;
				} else if (advanceFlag == 1) {
					potionSlot++;
					advanceFlag = 0;
				}
				chapter = -1;
			}
		}
		frame = 0;
	}

	public void drawActor( int entity,  int slot, Graphics graphics) {
		if (entity < 3) {
			this.drawUnit(graphics, positions[entity][0], positions[entity][1], current,0,0,0);
			slot += 3;
			if (frame == 0) {
			}
		} else {
			int row = entity - 10 + 3;
			this.drawUnit(graphics, positions[row][0], positions[row][1], battleSlots[row - 3][0],0,0,0);
			if(frame == 0 )
			{
			this.drawUnit(graphics, positions[slot][0], positions[slot][1], slot,0, 0, -1);	
			}
		}
		switch (frame) {
		case 1: {
			this.drawSpriteFrame(graphics, 1, positions[slot][0] + 7, positions[slot][1], 2);
			break;
		}
		case 2: {
			this.drawSpriteFrame(graphics, 2, positions[slot][0] + 7, positions[slot][1], 2);
			break;
		}
		case 3: {
			this.drawSpriteFrame(graphics, 3, positions[slot][0] + 7, positions[slot][1], 2);
			break;
		}
		}
	}

	public void drawSpriteFrame(  Graphics graphics, 
									  int kind, 
									  int x, 
									  int y,  
									  int mode) {
		if (mode == 0) {
			this.frameOffset = 0;
			// Frames 1..7 cycle through three 14-pixel columns: 0, -14, -28.
			switch (kind) {
			case 1:
			case 5: {
				this.frameOffset = 0;
				break;
			}
			case 2:
			case 4: 
			case 6: {
				this.frameOffset = -14;
				break;
			}
			case 3: 
			case 7:{
				this.frameOffset = -28;
				break;
			}
			}
			this.drawClipped(graphics, flashImage, x - 13, y - 14, 14, 
					27, x - 13 - 64 + this.frameOffset, y - 
					14 - 22);
		}
		if (mode >= 3 && mode <= 10) {
			
			// hitboxes rows are indexed (mode-3)*5 + kind%5. Mode 4 with kind 7 reads row 7. Each
			// row holds source offsets, clip offsets, width and height.
			kind %= 5;
			this.frameOffset = (mode - 3) * 5 + kind;
			this.drawClipped(graphics, flashImage, 
					x + this.hitboxes[this.frameOffset][2], 
					y + this.hitboxes[this.frameOffset][3], 
					this.hitboxes[this.frameOffset][4], 
					this.hitboxes[this.frameOffset][5], 
					x + this.hitboxes[this.frameOffset][0], 
					y + this.hitboxes[this.frameOffset][1]);
		}
		if (mode == 2) {
			this.drawClipped(graphics, flashImage, x - 7, y + 2, 16, 
					16, 
					x - 7 - 16 * (kind - 1), 
					y + 2);
		}
	}

	/**
	 * Returns 2 when no hero is standing, 1 when no enemy is, and 0 otherwise. Heroes are checked
	 * first, so if both sides are down the result is 2.
	 */
	public byte checkBattleEnd() {
		index = 0;
		count = -1;
		while (index < 3) {
			if (heroStats[index][0] > 0 && heroStats[index][2] > 0) {
				count = index;
				break;
			}
			index++;
		}
		if (count == -1) {
			return 2;
		}
		index = 0;
		count = -1;
		while (index < 3) {
			if (battleSlots[index][1] > 0) {
				count = index;
				break;
			}
			index++;
		}
		if (count == -1) {
			return 1;
		}
		return 0;
	}

	public static boolean rollPercent( int percent) {
		// The chance is out of 1000, so 250 gives 25%.
		return Math.abs(random.nextInt()) % 1000 < percent;
	}
}
