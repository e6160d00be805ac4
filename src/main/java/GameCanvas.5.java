import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Menu, status, inventory and equipment screens. Each draw method also handles pendingKey, so a
 * key acts once in the frame in which it is drawn.
 */
public class GameCanvas extends Canvas implements Runnable
{

	public String title ;
	public Image background2 ;

	public Font font = Font.getFont(
		Font.FACE_PROPORTIONAL,
		Font.STYLE_PLAIN,
		Font.SIZE_SMALL);

	public int cellScale = 2 ;
	public int cursor2 ;
	public int cursor ;
	public static int screenWidth ;
	public static int screenHeight ;
	public static int bestScore ;
	public static int frameCount ;
	public int index ;
	public int count ;
	public int current ;
	public Image iconImage2 ;
	public Image titleImage ;
	public Image arrowImage ;

	public int menuState ;
	// 3,战斗

	public int cursor3 ;

	public int pendingKey ;

	public byte offsetX ;
	public byte offsetY ;

	// 经验值表
	public int[] scores ;

	// 游戏总时间
	public long elapsedBase ;
	public long startTime ;

	// 角色属性
	//   [status] [level] [hp] [mp] [hp_max] [mp_max]
	//   [atk] [def] [agile] [mat] ... [20]-[23] 装备
	// status: 0:待入队
	public short[][] heroStats;

	// 各角色当前经验值
	public int[] classBonus ;
	public String[] classNames ;

	// 物品属性一览
	//   [数量, 数值, 属性, 需法力]
	public short[][] itemStats ;
	public String[][] itemNames ;

	public String[] attributeNames ;

	// 菜单
	// 0,状态 1,物品 2,装备
	public byte cursorMode ;
	public byte menuCursor ;
	public String[] helpText2 ;

	public int aimX ;
	public int aimY ;

	public short drawX ;
	public short drawY ;
	public short shieldHp ;
	public short regenRate ;
	public short goldBonus ;
	public short bottomEdge ;

	public short dropRate ;
	public short luck ;
	public short charIndex ;	// 状态界面当前角色

	public byte[] colorIndexes ;
	public int[] colorTable ;

	// 道具说明
	public String[] descriptions ;

	// 菜单
	public byte blink ;	// 物品菜单光标闪烁
	public byte listOffset ;	// 本页第一个物品位置
	public byte gridSize ;	// 物品光标

	// 选中的物品  0~9 消耗品  10~46 装备  47以上 特殊宝石
	public byte loadState ;

	// 播放时间
	public long elapsedMillis ;

	public int battleTurns ;	// 装备界面当前角色
	public byte equipSlot ;	// 装备栏光标

	public static Random random = new Random();
	public int expRange ;

	public void drawMenu2(Graphics g) {
		drawPanel(g,0,0,0);
		g.setClip(0,0,screenWidth,screenHeight);
		int altMenuY = 56;
		int menuY = 80;
		for (count = 0;count < helpText2.length;count++){
			g.setClip(0,0,screenWidth,screenHeight);
			g.setColor(0x5a4322);
			if (menuCursor == count){
				g.setColor(0x8c6c44);
			}
			g.fillRoundRect(10 ,menuY + count*20-1 ,screenWidth-20 ,18,8,8 );
			g.setColor(0xe7e4d3);
			g.drawString(helpText2[count],screenWidth >> 1,menuY + count*20,Graphics.TOP | Graphics.HCENTER );
		}
		switch (pendingKey){
		case -2:
			// Wraps within 0..4, matching the five confirm cases below, whatever helpText2.length
			// is.
			menuCursor = (byte)((menuCursor +1) % 5);
			break;
		case -1:
			menuCursor--;
			if (menuCursor < 0) menuCursor = 4;
			break;
		case -6:
		case KEY_NUM5:
			switch(menuCursor){
			case 0:
				cursor3 = 0;
				break;
			case 1:
				saveGame();
				break;
			case 2:
				loadGame();
				break;
			case 3:
				cursor3 = 5;
				break;
			case 4:
				releaseResources();
				menuState = 1;
				cursor3 = 0;
				break;
			}
			break;
		case -7:
			cursor3 = 0;
			break;
		}
		// 8888 matches no key case, so the same press is not handled again next frame.
		pendingKey = 8888;
	}

	public void drawFrame2(Graphics g) {
		// The byte cast wraps the result into -128..127. offsetX 0 gives -16; offsetX 120 gives
		// -136, which wraps to 120.
		drawX = (short)(byte)(-offsetX - 16);
		drawY = (short)(byte)(-offsetY - 8);

		dropRate = drawX;
		luck = drawY;
		shieldHp = (short)aimX;
		regenRate = (short)aimY;
		// For example, aimX 5 and bestScore 10 give 17.
		goldBonus = (short)(shieldHp + bestScore + 2);
		bottomEdge = (short)(regenRate + frameCount + 2);

		drawMap2(g);
		drawMap(g);
	}

	public void drawScreen(Graphics g) {
		switch (cursorMode) {
		case 0:
			drawStatus(g);
			break;
		case 1:
			drawInventory(g);
			break;
		case 2:
			drawEquipment(g);
			break;
		}
	}

	public void drawStatus(Graphics g){
		g.setClip(0,0,screenWidth,screenHeight);
		drawPanel(g,2,0,0);
		// Everything below is drawn relative to (32,56). The matching translate back at the end
		// must stay after all drawing.
		g.translate(32,56);

		switch(charIndex){
		case 0:
			drawClipped(g, titleImage,8,36,60,115,8,36);
			break;
		case 1:
			drawClipped(g, titleImage,8,36,55,115,-52,36);
			break;
		}


		index = 0;
		int idxY = 81;
		while(index < 4){
			drawTile(g, 74, (idxY+19*index),colorIndexes[index]);
			index++;
		}

		g.setClip(0,0,screenWidth,screenHeight);

		// The bar shows progress within the current level. At level 3 with scores[0]=100,
		// scores[1]=250 and 160 exp, current is 60 and expRange is 150.
		if (heroStats[charIndex][1] > 1){
			if (heroStats[charIndex][1] < 49){
				current = classBonus[charIndex] - scores[heroStats[charIndex][1] - 2];
				expRange = scores[heroStats[charIndex][1] -1] - scores[heroStats[charIndex][1] - 2];
			}else{
				// From level 49 up, the bar is drawn full.
				current = 31;
				expRange = 31;
			}
		}else{
			current = classBonus[charIndex];
			expRange = scores[0];
		}

		g.setColor(0x886026);
		g.drawRoundRect(102,16,55,7,10,10);
		g.drawRoundRect(104,18,51,3,10,10);
		g.setColor(0xfff742);
		g.drawRoundRect(103,17,53,5,10,10);
		g.setColor(0x4d8e00);
		g.fillRect(105,19,50,2);
		g.setColor(0x8aff00);
		// Multiplying before dividing keeps the integer width from rounding to 0. The level 3
		// example gives 60*50/150 = 20 pixels.
		g.fillRect(105, 19, current * 50/ expRange,2);

		drawTextRight(g, classNames[charIndex] + " " + heroStats[charIndex][1] + "级",20,12);

		int sY = 38;
		drawTextRight(g, "体力  " + heroStats[charIndex][2] + "/" + heroStats[charIndex][4],72,sY);
		drawTextRight(g, "法力  " + heroStats[charIndex][3] + "/" + heroStats[charIndex][5],72,sY+20);

		int pY = 160;
		// Stats are stored ×10 and shown divided by 10.
		drawTextRight(g, "攻击  " + heroStats[charIndex][6] / 10,16,pY);
		drawTextRight(g, "防御  " + heroStats[charIndex][7] / 10,91,pY);
		drawTextRight(g, "魔法  " + heroStats[charIndex][9] / 10,16,pY+20);
		drawTextRight(g, "敏捷  " + heroStats[charIndex][8] / 10,91,pY+20);

		g.setColor(0x8c6c2d);
		index = 0;
		int eqY = 80;
		while(index < 4){
			// Slots 20..23 hold item ids. Ids below 10 are consumables, and 0 means empty.
			g.drawString(heroStats[charIndex][20 + index] > 9? itemNames[heroStats[charIndex][20 + index]][0] : "暂无",93, eqY+19*index,Graphics.TOP|Graphics.LEFT);
			index++;
		}


		switch(pendingKey){
		// Moves to the next hero whose status is nonzero. Past the last one it switches to the
		// inventory page.
		case -4:
			switch(charIndex){
			case 0:
				if (heroStats[1][0] == 0){
					if (heroStats[2][0] == 0){
						cursorMode = 1;
					}else{
						charIndex = 2;
					}
				}else{
					charIndex = 1;
				}
				break;
			case 1:
				if (heroStats[2][0] == 0){
					cursorMode = 1;
				}else{
					charIndex = 2;
				}
				break;
			case 2:
				cursorMode = 1;
				break;
			}
			break;
		case -3:
			switch(charIndex){
			case 0:
				cursorMode = 1;
				break;
			case 1:
				charIndex = 0;
				break;
			case 2:
				charIndex = (short)((heroStats[1][0] > 0)? 1:0);
				break;
			}
			break;
		case -7:
			cursor3 = 0;
			cursorMode = 0;
			charIndex = 0;
			break;
		}
		pendingKey = 8888;
		g.translate(-32,-56);

	}

	public void applyItemBonus(byte characterId, byte item ,byte value){
		// value is +1 when equipping and -1 when removing. Bonuses are ×10 to match stored stats.
		// Ids 40 and up change no stat here.
		if (item >= 10 && item <= 19){
			heroStats[characterId][6] += itemStats[item][1] * value * 10; // 攻击力
		}
		if (item >= 20 && item <= 29){
			heroStats[characterId][7] += itemStats[item][1] * value * 10; // 防御力
		}
		if (item >= 30 && item <= 39){
			heroStats[characterId][8] += itemStats[item][1] * value * 10; // 敏捷
		}
	}

	public void drawInventory(Graphics g){
		g.setClip(0,0,screenWidth,screenHeight);
		drawPanel(g,3,0,0);
		drawTextTopLeft(g,"持有物品",(screenWidth >> 1),40);
		if (menuState != 3){
		}

		g.setClip(0,0,screenWidth,screenHeight);
		int sX = 35;
		int sY = 62;
		index = 0;
		while(index < 4){
			current = findEntity(listOffset + index,0,50);
			// A negative result ends the visible list.
			if (current < 0){
				break;
			}
			if (index == gridSize){
				g.setColor(0xdece8e);
				g.fillRoundRect(12,sY - 1,153,18,10,10);
				drawTile(g,sX - 22 - 2 * blink, sY ,6);
				g.setClip(0,0,screenWidth,screenHeight);

				blink = (byte)((blink +1) % 2);
				// Description index: ids 0–9 give 0, 10–19 give 1, up to 40–45 giving 4, and
				// anything above 45 gives 5.
				count = current / 10;
				if (current > 45){
					count = 5;
				}
				if (count != 45){
					drawTextTopLeft(g, descriptions[count], (screenWidth >>1 ), 158);
				}
				drawTextTopLeft(g, itemNames[findEntity(listOffset + gridSize,0,50)][1], (screenWidth >>1 ),178);
			}

			if (current < 10 || current == 46){
				g.setColor(0x39CE);
			}else{
				if (current < 40){
					// id%10 picks a colour band: 0–2, 3–5, 6–8 or 9. For example, id 27 uses
					// colorTable[2].
					g.setColor(colorTable[(current % 10) / 3]);
				}else if(current <46){
					g.setColor(colorTable[4]);
				}else{
					g.setColor(0xe7dbbf);
				}
			}
			g.drawString(itemNames[current][0],sX,sY,Graphics.TOP|Graphics.LEFT);
			// Ids 46 and up show no count.
			if (current < 46){
				g.drawString(String.valueOf(itemStats[current][0]),sX+120,sY,Graphics.TOP|Graphics.RIGHT);
			}
			index++;
			sY += 19;
		}

		switch(pendingKey){
		case -7:
			if (menuState == 2){
				cursor3 = 0;
				cursorMode = 0;
				charIndex = 0;
			}else{
				cursor3 = 1;
			}
			listOffset = 0;
			gridSize = 0;
			break;
		case -6:
		case KEY_NUM5:
			loadState = (byte)findEntity(listOffset + gridSize,0,50);
			// Equipment cannot change in battle (menuState 3), and gems above 46 are never usable.
			if (menuState == 3 && loadState >= 10 && loadState <= 46){
				loadState = -1;
				appendMessage("战斗中不能更改装备",-1);
			}
			if (loadState > 46){
				loadState = -1;
				appendMessage("特殊宝石不能使用",-1);
			}
			if (loadState < 0){
				pendingKey = 8888;
				// Leaves early, so the key is cleared here as well.
				return;
			}
			cursorMode = 2;
			battleTurns = 0;
			break;
		case -4:
			if (menuState == 3) break;
			charIndex = 0;
			cursorMode = 0;
			break;
		case -3:
			if (menuState == 3) break;
			if (heroStats[2][0] == 0){
				if (heroStats[1][0] == 0){
					charIndex = 0;
				}else{
					charIndex = 1;
				}
			}else{
				charIndex = 2;
			}
			cursorMode = 0;
			break;
		case -2:
			// The highlight moves within four rows. On the last row the list scrolls instead, but
			// only if another item follows.
			if (gridSize < 3 && findEntity(listOffset + gridSize + 1,0,50) >= 0){
				gridSize++;
			}else{
				if (findEntity(listOffset + gridSize + 1,0,50) >= 0){
					listOffset++;
				}
			}
			break;
		case -1:
			if (gridSize > 0){
				gridSize--;
			}else{
				if (findEntity(listOffset - 1,0,50) >= 0){
					listOffset--;
				}
			}
			break;
		}
		pendingKey = 8888;
	}

	public String formatPlayTime(){
		elapsedMillis = System.currentTimeMillis() - startTime + elapsedBase;
		// Shows hours:minutes:seconds without zero padding. For example, 3725000 ms gives "1:2:5".
		String buf = "" + (elapsedMillis / 3600000L) + ":";
		elapsedMillis %= 3600000L;
		buf += "" + (elapsedMillis/ 60000L) + ":";
		buf += "" + (elapsedMillis % 60000L / 1000L);
		return buf;
	}

	public void drawEquipment(Graphics g){

		g.setClip(0,0,screenWidth,screenHeight);
		drawPanel(g,3,0,0);

		if (battleTurns < 3 && loadState > 9 && loadState != 46){
			// 19 + id/10 maps ids 10–19 to slot 20, 20–29 to 21, 30–39 to 22, and 40–45 to 23. For
			// example, id 27 goes to slot 21.
			current = heroStats[battleTurns][19 + loadState / 10];
			if (current > 9){
				drawTextTopLeft(g,"当前装备 " + itemNames[current][0],(screenWidth >>1 ),158);
				if (current >= 40){
					drawTextTopLeft(g,attributeNames[itemStats[current][2]-1]+ " 需法力" + itemStats[current][3],(screenWidth >>1 ),178);
				}else{
					drawTextTopLeft(g,itemNames[current][1]+ " " + attributeNames[itemStats[current][2]-1],(screenWidth >>1 ),178);
				}
			}else{
				drawTextTopLeft(g,"当前无装备",(screenWidth >>1 ),158);
			}
		}

		g.setColor(0xe7dbbf);
		if (loadState < 10){
			drawTextTopLeft(g,"物品 可使用",(screenWidth >>1 ),170);
			g.setColor(0xe7dbbf);
		}
		drawTextTopLeft(g,itemNames[loadState][0],(screenWidth >>1 ),40);
		g.setColor(0xdece8e);
		g.fillRoundRect(12,61,screenWidth - 24,17,15,15);
		g.fillRoundRect(12,86,screenWidth - 24,55,15,15);
		if (loadState > 9 && loadState != 46){
			if (loadState >= 40){
				drawTextTopLeft(g,attributeNames[itemStats[loadState][2]-1]+ " 需法力" + itemStats[loadState][3],(screenWidth >>1 ),62);
			}else{
				drawTextTopLeft(g,itemNames[loadState][1]+ " " + attributeNames[itemStats[loadState][2]-1],(screenWidth >>1 ),62);
			}
		}

		index = 0;
		while(index < 3){
			if (heroStats[index][0] > 0){
				switch(index){
				case 0:
					drawClipped(g, titleImage,27,89,55,52,27,89);
					break;
				case 1:
					drawClipped(g, titleImage,90,89,55,52,30,89);
					break;
				}
			}
			index++;
		}


		// blink toggles 0/1, so the hero cursor bobs by 2 pixels.
		drawTile(g, 51 + battleTurns * 48, 76 - blink * 2,6);
		blink = (byte)((blink + 1) % 2);

		if (equipSlot > 0){
			count = 0;
			while(count < 4){

				g.setColor(0xe1d8bf);
				drawPanel(g,1, 0, 38 + count * 31);

				g.setClip(0,0,screenWidth,screenHeight);
				if (equipSlot - 1 == count){
					g.setClip(8,44 + count * 31, 14, 17);
					drawTile(g, 8, 44 + count * 31,9);
					index = 27;
				}else{
					index = 10;
				}
				g.setClip(0,0,screenWidth,screenHeight);
				g.setColor(0x000000);

				if (heroStats[battleTurns][20 + count] > 0){
					g.drawString(itemNames[heroStats[battleTurns][20 + count]][0], index, 44 + count * 31,Graphics.TOP|Graphics.LEFT);
				}else{
					g.drawString("无", index, 44 + count * 31,Graphics.TOP|Graphics.LEFT);
				}
				count++;
			}
		}

		switch(pendingKey){
		case -7:
			if (equipSlot > 0){
				equipSlot = 0;
			}else{
				equipSlot = 0;
				cursorMode = 1;
			}
			break;
		case -6:
		case KEY_NUM5:
			if (loadState < 10){
				// Item 5 works only on a hero with hp ≤ 0. Every other consumable works only on a
				// living hero.
				if (heroStats[battleTurns][2] <= 0 && loadState != 5){
					appendMessage("不能使用！" + classNames[battleTurns] + "已死亡",-1);
				}else if (heroStats[battleTurns][2] > 0 && loadState == 5){
					appendMessage("不能使用！" + classNames[battleTurns] + "未死亡",-1);
				}else{
					if (menuState == 2){
						adjustStat(loadState, (byte)battleTurns);
						itemStats[loadState][0]--;

						appendMessage(classNames[battleTurns] + "使用了一个" + itemNames[loadState][0],-1);

						// When the stock runs out, the view returns to the top of the item list.
						if (itemStats[loadState][0] <= 0){
							listOffset = 0;
							gridSize = 0;
							cursorMode = 1;
						}
					}else{
						assignSlot((byte)charIndex,loadState,(byte)battleTurns);

						if (itemStats[loadState][0] - 1<= 0){
							listOffset = 0;
							gridSize = 0;
						}
					}
				}
			}else if(loadState < 47){
				// The first confirm on item 46 opens the slot list. The next confirm removes
				// whatever is in the chosen slot, because count is -1 and nothing is equipped.
				if (equipSlot == 0 && loadState == 46){
					equipSlot = 1;
				}else{
					String buf = classNames[battleTurns];
					byte uprem = -1;

					if (equipSlot == 0){
						current = heroStats[battleTurns][19 + loadState / 10];
						count = loadState;
					}else{
						current = heroStats[battleTurns][19 + equipSlot];
						count = -1;
					}

					// The old item's bonus is removed and the item returned to stock before the
					// new one is applied. Both share the same slot.
					if (current >= 10){
						applyItemBonus((byte)battleTurns,(byte)current,uprem);
						itemStats[current][0]++;
						buf = buf + "卸下" + itemNames[current][0] + "\n";
						heroStats[battleTurns][19 + current / 10] = 0;
					}
					if (count >= 10){
						applyItemBonus((byte)battleTurns,(byte)count,(byte)1);
						itemStats[count][0]--;
						heroStats[battleTurns][19 + loadState / 10] = (short) count;
						buf = buf + "装备上" + itemNames[count][0];
					}
					// The view leaves this page only when buf grew past 4 characters.
					if (buf.length() > 4 ){
						appendMessage(buf,-1);
						equipSlot = 0;
						listOffset = 0;
						gridSize = 0;
						cursorMode = 1;
					}
				}
			}
			break;
		case -4:
			// Hero switching is locked while a slot is selected.
			if (equipSlot > 0) break;//光标激活状态下不能动
			current = battleTurns +1;
			while(current < 3){
				if (heroStats[current][0] != 0) break;
				current++;
			}
			if (current < 3) battleTurns = current;
			break;
		case -3:
			if (equipSlot > 0) break;
			switch(battleTurns){
			case 0:
				break;
			case 1:
				battleTurns = 0;
				break;
			case 2:
				battleTurns = (heroStats[1][0] > 0)? 1:0;
				break;
			case 3:
				if (heroStats[2][0] > 0){
					battleTurns = 2;
				}else{
					battleTurns = (heroStats[1][0] > 0)? 1:0;
				}
				break;
			}
			break;
		case -2:
			// Slot cursor stays within 1..4.
			if (equipSlot > 0 && equipSlot < 4){
				equipSlot++;
			}
			break;
		case -1:
			if (equipSlot > 1){
				equipSlot--;
			}
			break;
		}
		pendingKey = 8888;
	}

	 public int randomVariance(int value){
		 // Subtracts 0..value/10. For example, 50 becomes 45..50. Values below 10 come back
		 // unchanged, since the modulus is 1.
		 return value - Math.abs(random.nextInt()) % ((value / 10) + 1);
	 }

	public int applyAttackModifier(int kind, int target, int value){
		// Kind 1 doubles damage against targets above 2. Kinds 3–5 divide by 3 against target 1
		// and against their own number, and double against one other target. Integer division
		// truncates, so 10 becomes 3. Other kinds leave the value unchanged.
		switch(kind){
		case 1:
			if (target > 2){
				value = value * 2;
			}
			break;
		case 3:
			switch(target){
			case 1:
			case 3:
				value = value / 3;
				break;
			case 2:
				value = value * 2;
				break;
			}
			break;
		case 4:
			switch(target){
			case 1:
			case 4:
				value = value / 3;
				break;
			case 5:
				value = value * 2;
				break;
			}
			break;
		case 5:
			switch(target){
			case 1:
			case 5:
				value = value / 3;
				break;
			case 4:
				value = value * 2;
				break;
			}
			break;
		}
		return value;
	}

}
