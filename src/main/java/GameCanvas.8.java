import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {
	public Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public int counter;
	public static int screenWidth;
	public static int screenHeight;
	public int index;
	public int cellIndex;
	public int gc;
	public int fbIndex;
	public Image bgImage;
	public Image cursorImage;
	public Image iconImage2;
	public Image[] images;
	public Image extraImage;
	public Image arrowImage;
	public Image bulletImage;
	public Image inkImage;
	public Image backgroundImage;
	public int menuState;
	public int cursor3;
	public boolean isMoving;
	public boolean ended;
	public String noticeText;
	public short mapWidth;
	public short mapHeight;
	public byte[][] mapData;
	public byte[][] tileMap;
	public byte[][] flagTiles;
	public MapUnit[] units;
	public byte flag;
	public byte[] castleFlags;
	public byte[][] castlePos;
	public byte[][] extraData;
	public byte[][] attackMap;
	public short cursorX;
	public short cursorY;
	public byte offsetX;
	public byte offsetY;
	public byte ammo;
	public byte armor;
	public byte frame;
	public int[] scores;
	public byte[] flags;
	public short[][] heroStats;
	public int[] classBonus;
	public String[] classNames;
	public short[][] itemStats;
	public String[][] itemNames;
	public short[][] cardData;
	public short atkPower;
	public short critChance;
	public short drawX;
	public short drawY;
	public int cooldown;
	public int tileRow;
	public short windowStartX;
	public short windowStartY;
	public short goldBonus;
	public short bottomEdge;
	public short dropRate;
	public short luck;
	public short charIndex;
	public byte blink;
	public byte phase;
	public byte[][] partyStats;
	public byte turnIndex;
	public short[][] battleSlots;
	public short[][] positions;
	public byte battleResult;
	public byte turnStep;
	public byte potionSlot;
	public byte turnTimer;
	public int expRange;
	public byte hurtFlag;
	public byte[] buttonIcons;
	public int drawStartX;
	public int drawStartY;
	public int maxSpawn;

    public void showResult(Graphics g) {
		String gbstring5 = "";
        switch (this.battleResult) {
            case 1:
				String gbstring3 = new StringBuffer().append(gbstring5).append("战斗获胜！").toString();
				gbstring5 = gbstring3;
				this.gc = 0;
                this.index = 0;
                this.expRange = 0;
                while (this.index  < 3) {
					if (this.battleSlots[this.index][0] > 0) {
						this.gc += this.cardData[this.battleSlots[this.index][0]][4];
						// At most one drop per enemy slot: the second item is rolled only if the
						// first roll fails.
						if (rollPercent(this.cardData[this.battleSlots[this.index][0]][6])) {
							String gbstring0 = new StringBuffer().append(gbstring5).append("获得").append(this.itemNames[this.cardData[this.battleSlots[this.index][0]][5]][0]).append("，").toString();
							gbstring5 = gbstring0;
							this.itemStats[this.cardData[this.battleSlots[this.index][0]][5]][0]++;
						} else if (rollPercent(this.cardData[this.battleSlots[this.index][0]][8])) {
							String gbstring1 = new StringBuffer().append(gbstring5).append("获得").append(this.itemNames[this.cardData[this.battleSlots[this.index][0]][7]][0]).append("，").toString();
							gbstring5 = gbstring1;
							this.itemStats[this.cardData[this.battleSlots[this.index][0]][7]][0]++;
						}
					}
					this.index++;
					// expRange is shared scratch state, and drawSprites overwrites it, so its
					// value here does not outlive the next draw.
					this.expRange += 1;
				}
				String gbstring6 = new StringBuffer().append(gbstring5).append("得到").append(this.gc).append("点经验值！").toString();
				gbstring5 = gbstring6;
                this.index = 0;
                while (this.index  < 3) {
                    if (this.heroStats[this.index][0] > 0 && this.heroStats[this.index][2] > 0) {
						// Every hero who is present and alive is set back to 1. Downed heroes
						// receive no experience.
						this.heroStats[this.index][0] = ((short)1);
						this.classBonus[this.index] += this.gc;
						// Only one level is gained per battle, even if the total passes several
						// thresholds. scores is read at level - 1, so a living hero's level must
						// be at least 1.
						if (this.heroStats[this.index][1] < 50 && this.classBonus[this.index] >= this.scores[this.heroStats[this.index][1] - 1]) {
							this.heroStats[this.index][1]++;
							// level up: add the per-level gains to the stats
							this.cellIndex = 4;
							while (this.cellIndex < 10) {
								this.heroStats[this.index][this.cellIndex] += this.heroStats[this.index][this.cellIndex + 6];
								this.cellIndex++;
							}
							// After the gains, current HP and MP are refilled to the new maximums
							// in columns 4 and 5.
							this.heroStats[this.index][2] = this.heroStats[this.index][4];
							this.heroStats[this.index][3] = this.heroStats[this.index][5];
							String gbstring2 = new StringBuffer().append(gbstring5).append(this.classNames[this.index]).append("等级上升至").append(this.heroStats[this.index][1]).append("级！").toString();
							gbstring5 = gbstring2;
						}
					}
					this.index++;
				}
                break;
            case 2:
				String gbstring4 = new StringBuffer().append(gbstring5).append("一切都结束了。").toString();
				gbstring5 = gbstring4;
                break;
        }
		// If battleResult is neither 1 nor 2, an empty message is still posted.
		this.cursor3 = 7;
		appendMessage(gbstring5, -1);
    }

    public void renderBattle(Graphics g) {
		drawBackground(g, 0);
		this.index = 0;
		while (this.index  < 3) {
			if (this.heroStats[this.index][0] > 0) {
				byte hp = 0;
				// The hero currently choosing is drawn with dir 1, which selects the alternate
				// frame set in drawUnit.
				if (this.index  == this.charIndex)
					hp = 1;
				drawUnit(g, this.positions[this.index][0], this.positions[this.index][1], this.index, 0, 0, hp);
			}
			this.index++;
		}
		this.index = 0;
		while ((this.index & 0xFF) < 3) {
			// Enemies use positions 3 to 5 and are drawn only while their second slot value is
			// positive.
			if (this.battleSlots[this.index][1] > 0)
				drawUnit(g, this.positions[this.index + 3][0], this.positions[this.index + 3][1], this.battleSlots[this.index][0], 0, 0, 0);
			this.index++;
		}
		g.setClip(0, 0, screenWidth, screenHeight);
		// The outcome is acted on only while ended is false. A loss releases the map data before
		// returning to menu state 1.
		if (!this.ended) {
			if (this.battleResult == 1) {
				this.menuState = 2;
				this.cursor3 = 0;
			} else if (this.battleResult ==2) {
				// After this call, drawMap and isPassable cannot be used until the map arrays are
				// assigned again.
				releaseResources();
				this.menuState = 1;
				this.cursor3 = 0;
				this.isMoving = false;
			}
		}
		drawHud(g);
	}

    public void assignSlot(byte idx, byte itemIdx, byte heroIdx) {
        if (idx >= 0) {
            this.cursor3 = 1;
            this.partyStats[idx][0] = heroIdx;
            this.partyStats[idx][1] = itemIdx;
        } else {
			idx = -1;
		}
		// advance to the next hero that is still able to act
		idx = ((byte)(idx + 1));
		while (idx  < 3 &&  (this.heroStats[idx][0] <= 0 || this.heroStats[idx][2] <= 0)) {
            idx = ((byte)(idx + 1));
        }
        this.charIndex = idx;
		// Once every hero has chosen, the selection wraps to hero 0 and the turn-resolution state
		// is reset.
		if (this.charIndex >= 3) {
			this.charIndex = 0;
			this.cursor3  = 5;
			this.turnIndex = 0;
			this.turnStep = 0;
			this.potionSlot = -1;
			this.turnTimer = 0;
		}
		// The item is spent when it is chosen, not when the turn resolves. Only indices 0 to 19
		// are counted.
		if (itemIdx >= 0 && itemIdx < 20)
			this.itemStats[itemIdx][0] = ((short)(this.itemStats[itemIdx][0] - 1));
	}

    public void drawHud(Graphics g) {
		drawPanel(g, 4, 0, 0);
		g.setClip(0, 0, screenWidth, screenHeight);
		int nx = 0;
		int dy = 186;		
		int w = 31;
		int bh = 3;
		int by = dy + 1;
		int ty = dy + 10;
		
		g.setColor(8937510);
		g.drawRoundRect(14 + 0, dy, 33, 5, 5, 5);
		g.drawRoundRect(14 + 0, dy + 9, 33, 5, 5, 5);
		g.drawRoundRect(129 + 0, dy, 33, 5, 5, 5);
		g.drawRoundRect(129 + 0, dy + 9, 33, 5, 5, 5);
		
		g.setColor(16244310);
		g.drawRect(15 + nx, by, w, bh);
		g.drawRect(15 + nx, ty, w, bh);
		g.drawRect(130 + nx, by, w, bh);
		g.drawRect(130 + nx, ty, w, bh);
		
		// HP bars
		g.setColor(16731648);
		// Bar width is current * 30 / maximum, so 45 of 90 gives 15 pixels. A maximum of 0 throws
		// ArithmeticException.
		g.fillRect(16 + nx, by + 1, this.heroStats[0][2] * 30 / this.heroStats[0][4], bh - 1);
		// The second hero's bar is right-aligned at x 161 and grows leftward.
		g.fillRect(161 - this.heroStats[1][2] * 30 / this.heroStats[1][4], by + 1, this.heroStats[1][2] * 30 / this.heroStats[1][4], bh - 1);
		// MP bars
		g.setColor(37119);
		g.fillRect(16 + nx, ty + 1, this.heroStats[0][3] * 30 / this.heroStats[0][5], bh - 1);
		g.fillRect(161 - this.heroStats[1][3] * 30 / this.heroStats[1][5], ty + 1, this.heroStats[1][3] * 30 / this.heroStats[1][5], bh - 1);
    }

    public void drawBackground(Graphics g, int screen2) {
		translateView(g, false);
		g.setClip(0, 0, screenWidth, screenHeight);

		g.drawImage(this.backgroundImage, 0, 0, 20);        
		translateView(g, true);
	}

    public void drawPanel(Graphics g, int mode, int x, int y) {
		g.setClip(0, 0, screenWidth, screenHeight);
        switch (mode) {
            case 1:
				g.fillRect(x, y, 176, 30);
				g.setColor(8617067);
				g.fillRect(x, y + 2, 176, 2);
				g.fillRect(x, y + 26, 176, 2);
				break;
            case 2:
				drawFrame(g, 0, 0, screenWidth, screenHeight, 0);
				g.setColor(14601870);
				g.translate(32, 56);
				g.fillRoundRect(16, 9, 145, 22, 10, 10);
				g.fillRoundRect(69, 35, 98, 41, 10, 10);
				g.fillRoundRect(11, 157, 154, 42, 10, 10);
				drawTile(g, 0, 12, 14);
				drawTile(g, 160, 12, 15);
				g.translate(-32, -56);
				break;
            case 3:
				g.setColor(8937510);
				g.fillRect(0, 0, screenWidth, screenHeight);
				drawFrame(g, 0, 0, screenWidth, 32, 0);
				drawFrame(g, 0, 32, screenWidth, 115, 0);
				drawFrame(g, 0, 147, screenWidth, 173, 0);
				g.setColor(14601870);
				g.fillRoundRect(47, 40, screenWidth - 47 * 2, 16, 10, 10);
				g.fillRoundRect(11, 155, screenWidth - 11 * 2, 43, 10, 10);
				int SW = screenWidth >> 1;
				drawTextTopLeft(g, formatPlayTime(), SW, 9);
				break;
			case 4:
				g.setColor(8937510);
				if (mode == 0) {
					g.drawRect(26, 180, 123, 27);
					g.setColor(16244310);
					g.drawRect(27, 179, 121, 27);
					g.setColor(15383144);
					g.drawRect(29, 181, 117, 23);
					g.setColor(16117441);
					g.drawRect(29, 182, 117, 21);
					drawClipped(g, this.bulletImage, 25, 178, 14, 13, 25, 177);
					drawClipped(g, this.bulletImage, 137, 195, 14, 14, 109, 195);
				} else {
					g.drawRect(46, 180, 83, 27);
					g.setColor(16244310);
					g.drawRect(47, 179, 81, 27);
					g.setColor(15383144);
					g.drawRect(49, 181, 77, 23);
					g.setColor(16117441);
					g.drawRect(49, 182, 77, 21);
					drawClipped(g, this.bulletImage, 45, 178, 14, 13, 45, 177);
					drawClipped(g, this.bulletImage, 117, 195, 14, 14, 89, 195);
				}
				g.setClip(0, 0, screenWidth, screenHeight);
				g.setColor(16244310);
				g.setColor(8937510);
				g.setColor(15383144);
				if (mode == 0) {
					int x0 = 28;
					int y0 = 183;
					this.index = 0;
					while (this.index  < 6) {
						g.drawImage(this.inkImage, x0 + 20 * this.index, y0, 20);
						this.index++;
					}
				} else {
					int x0 = 48;
					int y0 = 183;
					this.index = 0;
					while (this.index  < 4) {
						g.drawImage(this.inkImage, x0 + 20 * this.index, y0, 20);
						this.index++;
					}
				}
				g.setClip(0, 0, screenWidth, screenHeight);
				if (this.menuState == 2 && this.cursor3  == 2) {
					break;
				}
				g.setColor(16777215);
				break;
			case 5:
				drawFrame(g, 0, 0, screenWidth, screenHeight, 0);
				break;
			default:
				break;
		}
		g.setClip(0, 0, screenWidth, screenHeight);
		switch (mode) {
			default:
				break;
		}
	}

    public void drawFrame(Graphics g, int x, int y, int w, int h, int mode) {
		if (mode == 0) {
			g.setColor(8937510);
			g.fillRect(x, y, w, 2);
			g.fillRect(x, y + h - 2, w, 2);
			g.fillRect(x, y, 2, h);
			g.fillRect(x + w - 2, y, 2, h);
		}
		g.setColor(16244310);
		// drawRect covers width + 1 pixels, so each inset rectangle subtracts one more than twice
		// its inset.
		g.drawRect(x + 2, y + 2, w - 5, h - 5);
		g.setColor(8937510);
		g.drawRect(x + 3, y + 3, w - 7, h - 7);
		g.setColor(15383144);
		g.drawRect(x + 4, y + 4, w - 9, h - 9);
		g.setColor(16117441);
		g.fillRect(x + 5, y + 5, w - 10, h - 10);
		// corner pieces
		drawClipped(g, this.bulletImage, x, y, 14, 14, x, y);
		// Each corner is a 14x14 cell of bulletImage, picked by shifting the image under the clip.
		// Top-left is cell 0, top-right is the cell at 14, bottom-right is at 28 and bottom-left
		// is at 42.
		drawClipped(g, this.bulletImage, x, y + h - 14, 14, 14, x - 42, y + h - 14);
		drawClipped(g, this.bulletImage, x + w - 14, y, 14, 14, (x + w) - 14 - 14, y);
		drawClipped(g, this.bulletImage, x + w - 14, y + h - 14, 14, 14, (x + w) - 14 - 28, y + h - 14);
		g.setClip(0, 0, screenWidth, screenHeight);
    }

    public void drawClipped(Graphics g, Image img, int px, int py, int w, int h, int opx, int opy) {
		// The clip is left narrowed, so callers reset it before drawing anything unrelated.
		g.setClip(px, py, w, h);
		g.drawImage(img, opx, opy, 20);
	}

    public void drawUnit(Graphics g, int x, int y, int ID, int Type, int x1, int dir) {
		int watchSize = 0;
		int watchMidX = 0;
		if (ID  == -1) {
			drawMarker(g, x, y + 7, ID, x1, dir);
		} else {
			drawMarker(g, x, y, ID, x1, dir);
		}
		if (ID < 3) {
			// A hero with no HP is drawn with the downed frame unless dir is -1.
			if (this.heroStats[ID][2] <= 0 && dir  != -1) {
				drawSprites(g, this.iconImage2, this.extraData[9], null, x, y);
			} else {
				switch (Type) {
					case 0:
					case 2:
						if (dir  == 1) {
							drawSprites(g, this.cursorImage, this.extraData[6 + ID], this.attackMap[(Type  * 3 + ID)], x, y);
						} else {
							drawSprites(g, this.cursorImage, this.extraData[ID], this.attackMap[(Type  * 3 + ID)], x, y + 3);
						}
						break;
					case 1:
						drawSprites(g, this.iconImage2, this.extraData[Type  * 3 + ID], this.attackMap[(Type  * 3 + ID)], x, y);
						break;
				}
			}
		} else {
			// IDs from 3 up are non-hero units. castleFlags is read at ID - 3, while castlePos is
			// read at ID itself.
			drawSprites(g, this.castleFlags[ID - 3] == 1 ?this.bgImage : this.arrowImage, this.castlePos[ID], null, x, y);
		}
		g.setClip(0, 0, screenWidth, screenHeight);
	}

    public void drawSprites(Graphics g, Image img, byte[] frame, byte[] mapping, int winX, int winY) {
        if (frame != null) {
			// each part: draw x, draw y, clip x, clip y, clip width, clip height
			this.expRange = 0;
			// Frames are read in 6-byte records. Trailing bytes that do not make a full record are
			// ignored.
			while (this.expRange + 6 <= frame.length) {
				g.setClip(winX + frame[this.expRange + 2], winY + frame[this.expRange + 3], frame[this.expRange + 4], frame[this.expRange + 5]);
				g.drawImage(img, winX + frame[this.expRange], winY + frame[this.expRange + 1], 20);
				this.expRange += 6;
			}
		}
	}

    public void drawMarker(Graphics g, int x, int y, int ID, int Type, int x1) {
		g.setClip(0, 0, screenWidth, screenHeight);
		switch (x1) {
			case 2:
				drawTile(g, x - 3, y - 15 - this.blink * 2, 6);
				break;
		}
	}

    public void drawSlots(Graphics g, int toPos) {
		this.cellIndex = this.hurtFlag  * 20;
		this.index = 0;
		while ((this.index & 0xFF) < 4) {
			drawTile(g, 50 + ((this.index & 0xFF) * 20), 185, this.buttonIcons[this.index]);
            this.index++;
		}
		switch (toPos) {
			case 0:
				// The cursor sits above the selected icon, which are 20 pixels apart. blink
				// alternates between 0 and 1 on each draw, so the cursor bobs by 2 pixels.
				drawTile(g, 45 + this.cellIndex, 168 - this.blink * 2, 6);
				this.blink = ((byte)((this.blink + 1) % 2));
				break;
            case 1:
				g.setClip(0, 0, screenWidth, screenHeight);
				g.setColor(16760832);
				g.drawRect(49 + this.hurtFlag * 20, 184, 17, 17);
				break;
			default:
				break;
		}
	}

    public byte findUnitIndex(int ID1, int ID2, int Type) {
        byte currentIndex = -1;
        this.index = 0;
        // The scan continues past a match, so the last matching unit among the first flag entries
        // is returned, or -1 if none matches.
        while ((this.index & 0xFF) < this.flag) {
            if (this.units[this.index ] != null && this.units[this.index ].id == ID1 && this.units[this.index ].subId == ID2 && this.units[this.index ].type == Type && this.units[this.index ].isActive(this)) {
                currentIndex = (byte) this.index;
            }
            this.index++;
        }
        return currentIndex;
    }

    public boolean isPassable(int x, int y) {
        // Cells outside the map count as blocked, as do tiles marked 1.
        if (x >= 0 && x < this.mapWidth && y >= 0 && y < this.mapHeight && this.tileMap[x][y] != 1) {
			return true;
		}
		return false;
	}

    public void drawMap(Graphics g) {
        // The shift binds looser than the subtraction, so this is the cell offset times 16, minus
        // 1. For example, cursorX 5 and windowStartX 2 give (2 << 4) - 1 = 31. Rows are 8 pixels
        // high, so Y shifts by 3.
        this.drawStartX = (this.cursorX - this.windowStartX - 1 << 4) - 1;
        this.drawStartY = (this.cursorY - this.windowStartY - 1 << 3) - 21;
		computeFlags();
		if ((this.fbIndex & 1) > 0) {
			this.drawStartX += this.offsetX;
		}
		if ((this.fbIndex & 2) > 0) {
			this.drawStartY += this.offsetY;
		}
		g.setClip(this.drawStartX, this.drawStartY, 18, 30);
		// Each armor value selects a 54-pixel-wide block of the sprite strip, and frame picks an
		// 18-pixel column inside it for ammo 2.
		this.maxSpawn = (this.armor - 1) * 54;
		switch (this.ammo) {
			case 1:
				g.drawImage(this.images[(this.flags[189])], this.drawStartX - this.maxSpawn, this.drawStartY, 20);
				break;
			case 2:
				switch (this.frame ) {
					case 0:
						g.drawImage(this.images[(this.flags[189] )], this.drawStartX - this.maxSpawn - 0, this.drawStartY, 20);
						break;
					case 1:
						g.drawImage(this.images[(this.flags[189])], this.drawStartX - this.maxSpawn - 18, this.drawStartY, 20);
						break;
					case 2:
						g.drawImage(this.images[(this.flags[189])], this.drawStartX - this.maxSpawn - 0, this.drawStartY, 20);
						break;
					case 3:
						g.drawImage(this.images[(this.flags[189] )], this.drawStartX - this.maxSpawn - 36, this.drawStartY, 20);
						break;
				}
				break;
		}
		// redraw the tiles of cells marked 2 over the sprite
		this.drawX = this.dropRate;
		this.drawY = this.luck;
		for (this.critChance = this.windowStartY; this.critChance < this.bottomEdge; this.critChance++) {
			for (this.atkPower = this.windowStartX; this.atkPower < this.goldBonus; this.atkPower++) {
                if (this.atkPower >= 0 && this.critChance >= 0 && this.atkPower < this.mapWidth && this.critChance < this.mapHeight) {
					if (this.flagTiles[this.atkPower][this.critChance] >= 0 &&  this.tileMap[this.atkPower][this.critChance] == 2) {
						g.setClip(this.drawX, this.drawY, 16, 8);
						// A flagTiles value packs a tile of arrowImage as row * 8 + column. For
						// example, 19 gives row 2 and column 3, so the image is drawn 48 pixels
						// left and 16 pixels up to bring that 16x8 tile under the clip.
						this.tileRow = this.flagTiles[this.atkPower][this.critChance] >> 3;
						this.cooldown = this.flagTiles[this.atkPower][this.critChance] - (this.tileRow << 3);
						g.drawImage(this.arrowImage, this.drawX - (this.cooldown << 4), this.drawY - (this.tileRow << 3), 20);
					}
					// drawX advances for off-map cells as well, so later columns stay aligned with
					// the window.
					this.drawX += 16;
				} else {
					this.drawX += 16;
				}
			}
			this.drawX = this.dropRate;
			this.drawY += 8;
		}
	}

    public void releaseResources() {
        this.mapData = null;
        this.tileMap = null;
		this.flagTiles = null;
		this.drawX = 0;
		this.drawY = 0;
        this.bgImage = null;
		this.units = null;
		System.gc();
	}

}
