import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends Canvas implements Runnable {
	public String title;
	public byte gameMode;
	public String dataTag;

	public Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	public int cellScale = 2;

	public int count;
	public int tick;

	public static GameCanvas instance = null;

	public static int screenWidth;
	public static int screenHeight;

	public static int bestScore;
	public static int frameCount;

	public static int hRange;
	public static int jumpCount;

	public static boolean paused;

	// Shared loop counters and scratch values
	public int outerIndex;
	public int innerIndex;
	public int readCount;
	public int savedMap;

	public int bgIndex, fbIndex;

	public Image backgroundImage2;
	public Image bgImage;
	public Image cursorImage;
	public Image iconImage2;
	public Image[] images;
	public Image titleImage;
	public Image arrowImage;
	public Image background;
	public Image enemyImage;
	public Image headImage;
	public Image effectImage;
	public Image bulletImage;
	public Image iconImage;
	public Image inkImage;
	public Image flashImage;
	public Image backgroundImage;

	public int state;
	public int cursor3;

	public boolean enabled;
	public boolean ended;

	public int pendingKey;
	public int current;

	public short mapWidth, mapHeight;
	public byte[][] mapData;
	public byte[][] palette;
	public byte[][] flagTiles;
	public byte[] tiles_temp2;
	public byte difficulty;
	public short gold;
	public byte difficulty2;
	public int tilesPerRow;
	public Sprite[] units;
	public byte flag;
	public byte[][] markers;

	public short cursorX, cursorY;

	public byte offsetX, offsetY;
	public byte controlMode;
	public byte ammo;
	public int[] counters;
	public long elapsedBase;
	public long startTime;
	public byte[] flags;
	public short[][] roleStats;
	public int[] scores;
	public short[][] itemStats;

	public int aimX, aimY;
	public byte blinkPhase;
	public byte needLoad;
	public byte autoSave;
	public short bossHp2;
	public byte[] tiles_temp;
	public byte cursor2;

	public short[][] gridCells;

	public String errorMessage;
	public int deathCount;
	public int messageIcon;

	public static int charsPerLine = 9;

	public void loadMap() {
		DataInputStream dataInput = null;
		try {
			// Maps below 10 get a leading zero in the file name
			String levelId = current < 10 ? "map0" + current + ".dat"
					: "map" + current + ".dat";
			InputStream inputStream = MainMidlet.instance.getClass().getResourceAsStream(levelId);

			dataInput = new DataInputStream(inputStream);
			
			// readByte is signed, so sizes above 127 arrive negative; adding 256 gives the 0..255
			// range (e.g. -56 becomes 200).
			mapWidth = dataInput.readByte();
			if (mapWidth < 0)
				mapWidth += 256;
			
			mapHeight = dataInput.readByte();
			if (mapHeight < 0)
				mapHeight += 256;

			mapData = new byte[mapWidth][mapHeight];
			palette = new byte[mapWidth][mapHeight];
			flagTiles = new byte[mapWidth][mapHeight];

			int repeatCount = 0;
			
			// Cells are stored column by column: outer index is x across mapWidth, inner is y
			// across mapHeight.
			for (outerIndex = 0; outerIndex < mapWidth; outerIndex++) {
				for (innerIndex = 0; innerIndex < mapHeight; innerIndex++) {
					// Read Compressed Data
					if (repeatCount > 0) {
						repeatCount--;
					} else {
						byte tileType = dataInput.readByte();
						// A -2 marker is followed by a short run length; the current cell counts
						// as the first of the run, hence the minus one (a run of 4 fills this cell
						// plus 3 more).
						if (tileType == -2) {
							// -2 starts a run repeating the previous tile
							repeatCount = (short) (dataInput.readShort() - 1);
						} else {
							// tiles_temp keeps the last literal tile, which is what a run repeats.
							tiles_temp[0] = tileType;
							tiles_temp[1] = dataInput.readByte();
							tiles_temp[2] = dataInput.readByte();
						}
					}

					mapData[outerIndex][innerIndex] = tiles_temp[0];
					palette[outerIndex][innerIndex] = tiles_temp[1];
					flagTiles[outerIndex][innerIndex] = tiles_temp[2];

				}
			}
			
			difficulty2 = dataInput.readByte();
			gold = (short) (dataInput.readByte() * 10);
			
			difficulty = 0;
			// difficulty counts how many of the five entries are 3 or more; any nonzero count
			// makes bgImage load below.
			for (outerIndex = 0; outerIndex < 5; outerIndex++) {
				tiles_temp2[outerIndex] = dataInput.readByte();
				if (tiles_temp2[outerIndex] >= 3) {
					difficulty++;
				}
			}
			// flag is the unit count; each unit's fields must be read in exactly this order.
			flag = dataInput.readByte();
			
			units = new Sprite[flag];
			
			for (outerIndex = 0; outerIndex < flag; outerIndex++) {
				Sprite npc = new Sprite();
				npc.type = dataInput.readByte();
				npc.posX = dataInput.readInt();
				npc.posY = dataInput.readInt();
				npc.facing = dataInput.readInt();

				readCount = dataInput.readByte();
				npc.triggers = new short[readCount][2];
				for (innerIndex = 0; innerIndex < readCount; innerIndex++) {
					npc.addTrigger(dataInput.readInt(), dataInput.readInt());
				}

				readCount = dataInput.readByte();

				npc.path = new short[readCount][2];
				for (innerIndex = 0; innerIndex < readCount; innerIndex++) {
					npc.addPathPoint(dataInput.readInt(), dataInput.readInt());
				}

				readCount = dataInput.readByte();
				npc.dialogues = new String[readCount];
				npc.dialogueIcons = new byte[readCount];

				// Each dialogue is an int byte length, that many UTF-8 bytes, then an int icon.
				for (innerIndex = 0; innerIndex < readCount; innerIndex++) {

					bgIndex = dataInput.readInt();
					byte[] nameBuf = new byte[bgIndex];
					dataInput.read(nameBuf, 0, nameBuf.length);

					String pattern_temp = new String(nameBuf, "UTF-8");
					npc.addDialogue(pattern_temp, dataInput.readInt());
				}

				readCount = dataInput.readByte();
				npc.flagIds = new short[readCount];
				npc.flagValues = new short[readCount];

				for (innerIndex = 0; innerIndex < readCount; innerIndex++) {
					npc.addFlag(dataInput.readInt(), dataInput.readInt());
				}

				readCount = dataInput.readByte();
				npc.events = new byte[readCount][5];

				for (innerIndex = 0; innerIndex < readCount; innerIndex++) {
					npc.addEvent(dataInput.readInt(),
							dataInput.readInt(), dataInput.readInt(),
							dataInput.readInt(), dataInput.readInt());
				}

				npc.setTarget(dataInput.readInt(), dataInput.readInt(),
						dataInput.readInt());

				readCount = dataInput.readByte();
				// The warp block is present only when this byte is 1; any other value means no
				// warp fields follow.
				if (readCount == 1) {
					npc.setWarp(dataInput.readInt(), dataInput.readInt(),
							dataInput.readInt());
				}

				npc.setMode(dataInput.readInt());
				npc.bind(this);
				units[outerIndex] = npc;
			}

			dataInput.close();
		} catch (Exception e) {

		}
		if (difficulty > 0) {
			if (bgImage == null)
				try {
					bgImage = loadImageFromPack("1.png", "e.d");
				} catch (Exception e) {

				}
		} else
			bgImage = null;

		// autoSave remembers the image set in use so consecutive maps with the same set skip
		// reloading; map 0 and maps above 13 keep whatever set is loaded.
		switch (current) {
		case 1:
		case 2:
		case 3:
		case 4:
		case 6:
		case 8:
		case 9:
			if (autoSave != 0) {
				loadImageSet((byte)0);
				autoSave = 0;
			}
			break;
		case 5:
			if (autoSave != 1) {
				loadImageSet((byte)1);
				autoSave = 1;
			}
			break;
		case 7:
			if (autoSave != 2) {
				loadImageSet((byte)2);
				autoSave = 2;
			}
			break;
		case 10:
		case 11:
			if (autoSave != 3) {
				loadImageSet((byte)3);
				autoSave = 3;
			}
			break;
		case 12:
		case 13:
			if (autoSave != 4) {
				loadImageSet((byte)4);
				autoSave = 4;
			}
			break;
		}
	}

	/**
	 * Runs in two passes: with bossHp2 at 0 it only sets up the loading state and returns; the
	 * next call loads the map and positions the view.
	 */
	public void changeMap(int mapId) {

		if (bossHp2 == 0) { // Map loading complete
			// Reentering the same map sets needLoad to 1, so the map file is not read again but
			// the view is still recomputed.
			if (current != mapId) {
				releaseResources(); // release previous resources
				current = mapId;
				needLoad = 0; // Require loading map
			} else
				needLoad = 1;
			
			state = 2;
			cursor3 = 3;
			
			bossHp2 = 1; // Start map loading
			return;
		}
		
		if (needLoad == 0)
			loadMap(); // load
		System.gc(); // free memory

		offsetX = 0;
		offsetY = 0;
		controlMode = 1;
		
		ammo = 0;
		// 8888 means no key is pending.
		pendingKey = 8888;
		bossHp2 = 0; // Complete map loading
		
		// The view origin is placed so the cursor sits hRange columns and jumpCount rows in from
		// the edge.
		aimX = cursorX - hRange-1;
		aimY = cursorY - jumpCount-1;

		// outerIndex marks that the view was clamped at the near edge
		outerIndex = 0;
		
		if (aimX <= -1) { // Reach left
			aimX = -1;
			outerIndex = 1;
		}
			
		
		// If the view was clamped left and is still wider than the map, it is centred instead:
		// bestScore 10 and mapWidth 8 give -1 - (12 - 8) / 2 = -3.
		if (aimX + bestScore+2 > mapWidth-1) { // Reach right
			if (outerIndex == 1)
				aimX = aimX - (bestScore+2 - mapWidth)/2;
			else
				aimX = mapWidth - (bestScore+1) ;
		}
		outerIndex = 0;
		
		if (aimY <= -1) { // Reach top
			aimY = -1;
			outerIndex = 1;
		}
		
		// The bottom test uses >= while the right test uses >, so the two edges clamp at different
		// points.
		if (aimY + frameCount + 2 >= mapHeight - 1) { // Reach bottom
			if (outerIndex == 1)
				aimY = aimY - (frameCount+2 - mapHeight)/2;
			else
				aimY = mapHeight  -  (frameCount + 1);
		}
		
	}

	public void loadImageSet(byte type) {
		// cursor2 caches the loaded set; a repeat request does nothing.
		if (this.cursor2 == type)
			return;
		this.cursor2 = type;

		switch (type) {
		case 0:
			bgIndex = 0;
			fbIndex = 1;
			break;
		case 1:
			bgIndex = 0;
			fbIndex = 2;
			break;
		case 2:
			bgIndex = 0;
			fbIndex = 3;
			break;
		case 3:
			bgIndex = 0;
			fbIndex = 1;
			break;
		case 4:
			bgIndex = 1;
			fbIndex = 4;
			break;
		default:
			break;
		}

		InputStream inputStream = null;
		DataInputStream dataInput = null;
		Image tempImage;
		try {

			inputStream = MainMidlet.instance.getClass().getResourceAsStream("/b.d");

			dataInput = new DataInputStream(inputStream);

			// Pack layout: 4 header bytes, a count byte, then per entry a name length byte, an
			// ISO8859_1 name, an int data length and the data.
			dataInput.skipBytes(4);

			byte count = dataInput.readByte();
			for (int i = 0; i < count; i++) {

				byte fileNameLen = dataInput.readByte();
				byte[] nameBuf = new byte[fileNameLen];

				dataInput.read(nameBuf, 0, nameBuf.length);

				String fileName = new String(nameBuf, "ISO8859_1");
				
				int dataLen = dataInput.readInt();
				byte[] dataBuf = new byte[dataLen];
				dataInput.read(dataBuf, 0, dataBuf.length);

				// Every entry is decoded to an image, including ones no field keeps.
				tempImage =  Image.createImage(dataBuf, 0, dataBuf.length);

				if (fileName.equals("bk" + bgIndex + ".png")) {
					backgroundImage2 = tempImage;
				}
				
				if (fileName.equals("fb" +fbIndex + ".png")) {
					// The fb image is loaded from its own resource file; the pack entry only
					// signals its presence.
					backgroundImage = Image.createImage("/fb" + fbIndex + ".png");
				}
			}

			// Tiles are 16 pixels wide, so a 256-pixel sheet gives 16 tiles per row.
			this.tilesPerRow = (backgroundImage2.getWidth() / 16);

			dataInput.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void loadUiImages() {
		InputStream inputStream = null;
		DataInputStream dataInput = null;

		try {
			inputStream = MainMidlet.instance.getClass().getResourceAsStream("/c.d");

			dataInput = new DataInputStream(inputStream);

			dataInput.skipBytes(4);

			byte count = dataInput.readByte();
			for (int i = 0; i < count; i++) {

				byte fileNameLen = dataInput.readByte();
				byte[] nameBuf = new byte[fileNameLen];
				
				dataInput.read(nameBuf, 0, nameBuf.length);
				
				String fileName = new String(nameBuf, "ISO8859_1");
				
				int dataLen = dataInput.readInt();
				byte[] dataBuf = new byte[dataLen];
				dataInput.read(dataBuf, 0, dataBuf.length);
			
				Image tempImage = Image.createImage(dataBuf, 0, dataBuf.length);
			
				if (fileName.equals("t.png")) {
					titleImage = tempImage;
				}
				
				if (fileName.equals("fr1.png"))
					cursorImage = tempImage;
				if (fileName.equals("fr2.png"))
					iconImage2 = tempImage;
				if (fileName.equals("head.png"))
					headImage = tempImage;
				if (fileName.equals("role1.png"))
					images[0] = tempImage;
				if (fileName.equals("role2.png"))
					images[1] = tempImage;
				if (fileName.equals("icon.png"))
					iconImage = tempImage;
				if (fileName.equals("f1.png"))
					effectImage = tempImage;
				if (fileName.equals("f2.png"))
					bulletImage = tempImage;
				
				if (fileName.equals("fl.png"))
					flashImage = tempImage;
				
				if (fileName.equals("ik.png"))
					inkImage = tempImage;
				
				if (fileName.equals("f0.png"))
					enemyImage = tempImage;
				
				// f0.png sets enemyImage and also triggers loading the title background.
				if (fileName.equals("f0.png")) {
					background = Image.createImage("/title.png");
				}
				
				if (fileName.equals("bk0.png")) {
					arrowImage = tempImage;
				}
			}

			dataInput.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
 

	public void appendMessage(String msg, int msg_icon) {
		
		// Text is appended, so callers set errorMessage to "" first when replacing it.
		errorMessage += msg;
		messageIcon = msg_icon;
		
		ended = true;
		deathCount = 0; // Start from the beginning
	}

	public void updateMessageScroll() {
		// Down, 53 and both soft keys advance one page; up goes back but never below zero. The key
		// is always consumed.
		switch (pendingKey) {
		case -7:
		case -6:
		case -2:
		case 53:
			deathCount++;
			break;
		case -1:
			if (deathCount > 0)
				deathCount--;
			break;
		}
		

		pendingKey = 8888;

	}

	public void drawMessage(Graphics g) {
		int y = 179;
		int x = 3;
		int w = screenWidth;
		int h = 30;

		int lineBreakIndex = 1;

		g.setClip(0, 0, screenWidth, screenHeight);
		
		drawFrame(g, 1, y, w, h, 0);
		// Icons 0 to 11 draw a portrait from headImage using gridCells as x offset and width; -1
		// shows none.
		if (messageIcon >=0 && messageIcon <=11) {
			
			int sprite_x = 8;
			int sprite_y =y-33;
			drawClipped(g, headImage, sprite_x, sprite_y, gridCells[messageIcon][1], 39, sprite_x - gridCells[messageIcon][0], sprite_y);
		}
		g.setClip(0, 0, screenWidth, screenHeight);
		

		// Skip the lines already paged past
        int wrapCount = 0;
        int charCount = 0;
        int selectedIndex = 0;

        // Counts wrapped lines, breaking every charsPerLine characters or at a newline, until
        // deathCount pages are skipped.
        while (selectedIndex < errorMessage.length() && (wrapCount / lineBreakIndex) < deathCount) {
			charCount++;
			if (charCount >= charsPerLine || errorMessage.charAt(selectedIndex) == '\n') {
				charCount = 0;
				wrapCount++;
				
			}
			selectedIndex++;
		}
        if (selectedIndex < errorMessage.length()) {
			g.setColor(9202733);
			drawText(g, errorMessage , x + 6, y + 7, selectedIndex ,  lineBreakIndex ,charsPerLine);
			blinkPhase = (byte) ((blinkPhase + 1) % 2);
			 
		} else {
			
			deathCount = 0;
			errorMessage = "";
			
			ended = false;
		}
	}
	
	public void applyDefaultFont(Graphics g) {
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
				Font.SIZE_SMALL));
	}

	
	public void drawText(Graphics g, String text, int x, int y, int start_index, int max_lines, int max_char_per_line) {
        final int lineSpacing = 18;
        String buffer = "";
		int lineCount = 0;
		int charCount = 0;

		for (int i = start_index; i < text.length() && lineCount < max_lines; i++) {

			// Newlines and '&' are never drawn; a newline also ends the line.
			if (text.charAt(i) != '\n' && text.charAt(i) != '&') {
				buffer += text.charAt(i);

			}
			
			charCount++;
			// The last character always flushes, so a short final line is still drawn.
			if (charCount >= max_char_per_line || text.charAt(i) == '\n' 
				|| (i >= text.length() - 1)) {
				
				g.drawString(buffer, x , y + lineCount * lineSpacing, 0);
				lineCount++;
				charCount = 0;
				buffer = "";
				
			}

			// '&' resets the line's character count
			if (text.charAt(i) == '&')
				charCount = 0;
            
		}
	}

	
	public void saveGame() {

		try {
			ByteArrayOutputStream byteStream = 
					new ByteArrayOutputStream();

			DataOutputStream outputStream = new DataOutputStream(
					byteStream);

			// Save layout: map, cursor x and y as single bytes, play time, role stats, items,
			// flags; loadGame reads in the same order.
			outputStream.writeByte(current);
			
			// Coordinates are truncated to one signed byte, so only -128..127 survive a round
			// trip.
			outputStream.writeByte(this.cursorX);
			outputStream.writeByte(this.cursorY);
			
			// Total play time so far
			long tempTime = System.currentTimeMillis();
			// Stored time is the total played: this session's span plus the time already banked in
			// elapsedBase.
			outputStream.writeLong((tempTime - startTime)
					+ elapsedBase);

			for (outerIndex = 0; outerIndex < roleStats.length; outerIndex++) {
				for (innerIndex = 0; innerIndex < roleStats[0].length; innerIndex++)
					outputStream.writeShort(roleStats[outerIndex][innerIndex]);
				
				outputStream.writeInt(scores[outerIndex]);
			}
			
			for (outerIndex = 0; outerIndex < itemStats.length; outerIndex++) {
				outputStream.writeShort(itemStats[outerIndex][0]);
				// Items past index 45 also store their second value.
				if (outerIndex > 45) outputStream.writeShort(itemStats[outerIndex][1]);
			}
	
			for (outerIndex = 0; outerIndex < flags.length; outerIndex++) {
				outputStream.writeByte(flags[outerIndex]);
			}
			
			byte[] saveData = byteStream.toByteArray();

			outputStream.close();
			byteStream.close();

			RecordStore rs = RecordStore.openRecordStore("sunx_mt",
					true);
			
			// Only record 1 is used; it is created on the first save and overwritten afterwards.
			if(rs.getNumRecords()<=0){
				rs.addRecord(saveData, 0, saveData.length);
			}else{
				rs.setRecord(1, saveData,0,saveData.length);
			}
	 
			rs.closeRecordStore();
			
			System.gc();

			errorMessage = "";
			
			
			appendMessage("保存成功", -1);
		} catch (Exception e) {
		}
	}

	public byte loadGame() {
		try {
			
			
			RecordStore rs = RecordStore.openRecordStore("sunx_mt",
					true);
			if(rs.getNumRecords() > 0){
				byte[] tempData = rs.getRecord(1);
				rs.closeRecordStore();
			

			ByteArrayInputStream byteInput = 
					new ByteArrayInputStream(tempData);
			DataInputStream dataInput = new DataInputStream(byteInput);

			this.savedMap = dataInput.readByte();
			
			this.cursorX = dataInput.readByte();
			this.cursorY = dataInput.readByte();

			this.elapsedBase = dataInput.readLong();

			// Restarting the session clock makes the next save add only time played from now.
			this.startTime = System.currentTimeMillis();
			
			for (outerIndex = 0; outerIndex < roleStats.length; outerIndex++) {
				for (innerIndex = 0; innerIndex < roleStats[0].length; innerIndex++)
					roleStats[outerIndex][innerIndex] = dataInput.readShort();
				scores[outerIndex] = dataInput.readInt();
			}
			
			for (outerIndex = 0; outerIndex < itemStats.length; outerIndex++) {
				itemStats[outerIndex][0] = dataInput.readShort();
				if (outerIndex > 45) itemStats[outerIndex][1] = dataInput.readShort();
			}

			for (outerIndex = 0; outerIndex < flags.length; outerIndex++) {
				flags[outerIndex] = dataInput.readByte();
			}
			

			dataInput.close();
			byteInput.close();
		
			System.gc();
	
			
			// -1 differs from any map and any image set, so changeMap releases and reloads
			// everything and the image set is reloaded.
			current = -1;
			autoSave = -1;

			// Clearing bossHp2 makes changeMap run its setup pass.
			bossHp2 = 0;
			changeMap(this.savedMap);

			return 1;
			}
			rs.closeRecordStore();
			errorMessage = "";
			appendMessage("没有进度", -1);
			return 0;	
		} catch (Exception e) {
			
		}
		return 1;
	}


    /**
	 * Loads a named image from a resource pack file.
	 */
	public Image loadImageFromPack(String filename, String dBuf) {
		DataInputStream dataInput = null;
		InputStream inputStream;
		int n;
		Image tempImage = null;
		try {
			inputStream = MainMidlet.instance.getClass().getResourceAsStream(dBuf);
			dataInput = new DataInputStream(inputStream);

			dataInput.skipBytes(4);
			n = dataInput.readByte();
			for (int i = 0; i < n; i++) {
				byte fileNameLen = dataInput.readByte();
				byte[] nameBuf = new byte[fileNameLen];
				dataInput.read(nameBuf, 0, nameBuf.length);
				String fileName = new String(nameBuf, "ISO8859_1");
				int dataLen = dataInput.readInt();
				// Non-matching entries are skipped by their length; null is returned when no entry
				// matches.
				if (fileName.equals(filename)) {

					byte[] dataBuf = new byte[dataLen];
					dataInput.read(dataBuf, 0, dataBuf.length);
					tempImage = Image.createImage(dataBuf, 0, dataBuf.length);
					break;
				} else {
					dataInput.skipBytes(dataLen);
				}
			}
			dataInput.close();
			return tempImage;
		} catch (Exception e) {

		}
		return null;
	}

	public void keyPressed(int keyCode) {
		// The '2', '4', '6' and '8' keys are mapped to the same negative codes as the direction
		// keys.
		switch (keyCode) {
		case 50:
			keyCode = -1;
			break;
		case 52:
			keyCode = -3;
			break;
		case 54:
			keyCode = -4;
			break;
		case 56:
			keyCode = -2;
			break;
		default:
			break;
		}
		
		pendingKey = keyCode;
		
		// -5 is stored as 53, the code for '5', so both act the same.
		if (pendingKey == -5) pendingKey = 53;
		
	 
	}

	public void keyReleased(int keyCode) {
		switch (keyCode) {
		case 50:
			keyCode = -1;
			break;
		case 52:
			keyCode = -3;
			break;
		case 54:
			keyCode = -4;
			break;
		case 56:
			keyCode = -2;
			break;
		default:
			break;
		}
		
		// During play with no message showing, releasing a direction clears the pending key so
		// movement stops; other keys stay pending.
		if (state == 2 && cursor3 == 0 && !ended)
		switch (keyCode) {
		case -4:
		case -3:
		case -1:
		case -2:
			pendingKey = 8888;
			break;
		}
	}

	
	public void clearKey() {
		pendingKey = 8888;
		
	}


 
}
