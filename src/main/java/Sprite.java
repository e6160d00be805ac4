import javax.microedition.lcdui.Graphics;

/**
 * A unit of a map, read by loadMap from a mapNN.dat. Type 0 acts when the player faces its cell
 * and presses 5, type 1 when the player steps onto its cell. A unit is active while every row of
 * triggers ({flag id, value}) holds; one with a row for flag 188 runs by itself when its map has
 * been entered. Running, it shows its dialogue lines, carries out its events, sets its flags and,
 * when it has a warp, moves the player to another map.
 */
public class Sprite {
	public byte type;
	public int posX, posY;
	public int facing;
	public short[][] triggers;
	public short[][] path;
	public String[] dialogues;
	public byte[] dialogueIcons;
	public short[] flagIds;
	public short[] flagValues;
	// each row: kind, then four values; kind 1 gives the party an item: {1, item, count, 0, 0}
	public byte[][] events;
	public int targetMap, targetX, targetY;
	public int warpMap = -1, warpX, warpY;
	public int mode;

	// rows filled so far, one counter for each array
	public int triggerCount, pathCount, dialogueCount, flagCount, eventCount;
	// the next thing execute does: dialogue lines, then events, then flags and the warp
	public int step;

	public void addTrigger(int flagId, int value) {
		triggers[triggerCount][0] = (short) flagId;
		triggers[triggerCount][1] = (short) value;
		triggerCount++;
	}

	public void addPathPoint(int x, int y) {
		path[pathCount][0] = (short) x;
		path[pathCount][1] = (short) y;
		pathCount++;
	}

	public void addDialogue(String text, int icon) {
		dialogues[dialogueCount] = text;
		dialogueIcons[dialogueCount] = (byte) icon;
		dialogueCount++;
	}

	public void addFlag(int flagId, int value) {
		flagIds[flagCount] = (short) flagId;
		flagValues[flagCount] = (short) value;
		flagCount++;
	}

	public void addEvent(int kind, int a, int b, int c, int d) {
		events[eventCount][0] = (byte) kind;
		events[eventCount][1] = (byte) a;
		events[eventCount][2] = (byte) b;
		events[eventCount][3] = (byte) c;
		events[eventCount][4] = (byte) d;
		eventCount++;
	}

	public void setTarget(int map, int x, int y) {
		targetMap = map;
		targetX = x;
		targetY = y;
	}

	public void setWarp(int map, int x, int y) {
		warpMap = map;
		warpX = x;
		warpY = y;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	// Someone to talk to stands in the way.
	public void bind(GameCanvas gc) {
		if (type == 0) {
			gc.collisionMap[posX][posY] = 1;
		}
	}

	public boolean isTriggered(GameCanvas gc) {
		for (int i = 0; i < triggers.length; i++) {
			if (gc.flags[triggers[i][0]] != triggers[i][1]) {
				return false;
			}
		}
		return true;
	}

	public boolean isActive(GameCanvas gc) {
		return isTriggered(gc);
	}

	public void activate(GameCanvas gc, Graphics g) {
		step = 0;
		gc.isMoving = true;
	}

	// One step a call; nothing happens while a message shows.
	public void execute(GameCanvas gc, Graphics g) {
		if (gc.ended) {
			return;
		}
		gc.isMoving = true;
		if (step < dialogues.length) {
			gc.appendMessage(dialogues[step], dialogueIcons[step]);
		} else if (step < dialogues.length + events.length) {
			byte[] event = events[step - dialogues.length];
			if (event[0] == 1) {
				gc.itemStats[event[1]][0] += event[2];
				gc.appendMessage("获得" + gc.itemNames[event[1]][0], -1);
			}
		} else {
			for (int i = 0; i < flagIds.length; i++) {
				gc.flags[flagIds[i]] = (byte) flagValues[i];
			}
			if (warpMap >= 0) {
				gc.cursorX = (short) warpX;
				gc.cursorY = (short) warpY;
				gc.changeMap(warpMap);
			}
			step = 0;
			gc.isMoving = false;
			return;
		}
		step++;
	}
}
