import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Display surface for the game. The single live instance is exposed through the static field
 * below, and the screen metrics are static so other classes can read them without a reference.
 */
public class GameCanvas
  extends Canvas implements Runnable
{
  /**
   * This text repeats sentences from heroDesc and shopDesc as literal copies, so editing either of
   * those does not change it.
   */
  public String storyText = "一颗来自数百亿年前的母核经过漫长的岁月造访了太阳系，却被封印后沉寂在一对孪生魔法天才兄妹的身边。她被称为冷静的魔法师，他的枪是战场上最有攻击力的武器。她被称为热情的魔法师，她是战场上最给队友安全感的人。全新推出22套亮丽兵专用服装，靓丽、活泼的各种造型，操作自己的手准备大换装吧，也许不穿似乎更华丽...本游戏3元，需发送3条短信，每条1元，付费后终身免费！";

  public String heroDesc = "她被称为冷静的魔法师，他的枪是战场上最有攻击力的武器，秒杀对手与无形是他拿手好戏。她被称为热情的魔法师，用医疗术给队友治疗补血是她最擅长的工作，她是战场上最给队友安全感的人。";

  public String shopDesc = "全新推出22套亮丽兵专用服装，靓丽、活泼的各种造型，操作自己的手准备大换装吧，也许不穿似乎更华丽...";

  public String helpText;
  public byte difficulty;
  public String aboutText;
  public Image titleImage;
  public int bgIndex;
  public int scrollY = 3;
  /**
   * MIDP constants: face 64 is FACE_PROPORTIONAL, style 0 is STYLE_PLAIN, size 8 is SIZE_SMALL.
   */
  public Font font = Font.getFont(64, 0, 8);
  public String[] menuItems;
  public int cellScale = 2;
  public int mapIndex;
  public int menuState;
  /**
   * Stays null until something assigns it, so static callers must not assume a canvas exists yet.
   */
  public static GameCanvas instance = null;
  public static int screenWidth;
  public static int screenHeight;
  public static int halfWidth;
  public static int halfHeight;
  public static int keyCode;
  public static int keyStates;
  public static boolean running;
  public byte offsetX;
  public byte offsetY;
  public int viewWidth;
  public int viewHeight;
  public int originX;
  public int originY;
  public Image enemyImage;
  public Image background;
  public Image backgroundImage;
  public Image inkImage;
  public Image[] images;
  public Image iconImage;
  public Image effectImage;
  public Image bulletImage;
  public Image headImage;
  public Image flashImage;
  public Image logoImage;
  public Image cursorImage;
  public Image backgroundImage2;
  public Image iconImage2;
  public Image arrowImage;
  public Image bgImage;
  public Image missImage;
  public int score;
  public int hp;
  public boolean printBuffer;
  public boolean blockInput;
  public int displayVal;
  public String message;
  public String title;
  public String hintText;
  public int current;
  public byte cameraX;
  public byte mode;
  public short mapWidth;
  public short mapHeight;
  public byte[][] tileMap;
  public byte[][] collisionMap;
  public byte[][] flagTiles;
  public byte[] enemyIds;
  public byte unitCount;
  /**
   * The map's chance of a battle on each step, out of 1000 as rollPercent reads it.
   */
  public short encounterRate;
  public byte turnState;
  public int turnCount;
  public Sprite[] units;
  public byte selectedChar;
  public byte level;
  public byte[] castleFlags;
  public byte[][] castlePos;
  public byte[][] attackMap;
  public byte[][] moveMap;
  public byte[][] rangeMap;
  public short cursorX;
  public short cursorY;
  public byte currentSave;
  public byte phase;
  public byte activeTeam;
  public byte selectedUnit;
  public byte targetUnit;
  public int[] scores;
  public long startTime;
  public long gameTime;
  public long lastFrameTime;
  public byte[] unitTypes;
  public short[][] itemStats;
  public int[] classBonus;
  public String[] classNames;
  public short[][] cardData;
  public String[][] itemNames;
  public short[][] skillData;
  public String[] skillNames;
  public long frameDelay;
  public static int viewRows;
  public int combo;
  public long elapsedTime;
  public long startMillis;
  public boolean ended;
  public int turnDelay;
  public long timerStart;
  public byte selectedItem;
  public byte itemCount;
  public String[] actionMenu;
  public int menuIndex;
  public int menuSelection;
  public byte dialogState;
  public byte dialogIndex;
  public String[] dialogLines;
  public byte speakerIndex;
  public String[] speakerNames;
  public int dialogX;
  public int dialogY;
  public short mapOffsetX;
  public short mapOffsetY;
  public short mapTargetX;
  public short mapTargetY;
  public int tilesPerRow;
  public int iconIndex;
  public short attackerHp;
  public short defenderHp;
  public short attackerDamage;
  public short defenderDamage;
  public short attackerMaxHp;
  public short defenderMaxHp;
  public byte battleState;
  public short battleTimer;
  public byte[] rewardItems;
  public int[] rewardValues;
  public String[] rewardNames;
  public byte shopIndex;
  public byte shopPage;
  public byte shopState;
  public byte buyCount;
  public byte equipSlot;
  public long messageTime;
  public int hintIndex;
  public byte stageIndex;
  public byte stageCount;
  public byte[] stageFlags;
  public byte[][] stageData;
  public byte enemyCount;
  public byte allyCount;
  public byte aiState;
  public short[][] enemyStats;
  public short[][] allyStats;
  public byte aiIndex;
  public boolean isMoving;
  public byte moveStep;
  public byte moveDir;
  public byte moveFromX;
  public byte moveFromY;
  public int moveTimer;
  public byte effectType;
  public byte effectFrame;
  public byte effectX;
  public byte effectY;
  public int effectTimer;
  public short[][] effectData;
  /**
   * Shared by all game logic. With no seed given, each run produces a different sequence.
   */
  public static Random random = new Random();
  public byte shakeState;
  public int shakeX;
  public int shakeY;
  public byte costumeIndex;
  public byte[] costumeFlags;
  public int lastKey;
  public int pendingKey;
  public int pauseMenu;
  public byte soundState;
  public byte volume;
  public short soundTimer;
  public byte[] saveData;
  public byte stepsSinceBattle;
  public short[][] recordData;
  public String inputText;
  public int fbIndex;
  public int cursor3;
  public static int levelCount = 9;
	public int counter;
	public int expStep;
	public Image image;
    public byte state;
    public String dataTag;
    /**
     * As a blank final field, this must be assigned exactly once in every constructor.
     */
    public final boolean enabled;
    public static int viewColumns;
    public static int cursorViewX;
    public static int cursorViewY;

    public int index;
    public byte direction;
    public byte activeSprite;
    public byte[][] levelStats;
    public byte[][] extraData;
    public byte controlMode;
    public byte playerFacing;
    public byte walkStep;
    public long elapsedBase;
    public byte[] flags;
    public short[][] heroStats;
    public String[] attributeNames;
    public int frame2;
    public boolean gameOver;
    public byte chapter2;
    public String[] mainMenuItems;
    public int pageIndex;
    public int animFrame;
    public byte animStep;
    public String[] schoolNames;
    public byte menuCursor;
    public String[] gameMenuItems;
    public int aimX;
    public int aimY;
    public short drawX;
    public short drawY;
    public byte fontSize;
    public short charIndex;
    public byte[] colorIndexes;
    public int[] colorTable;
    public String[] descriptions;
    public byte blink;
    public byte blinkPhase;
    public byte listOffset;
    public byte gridSize;
    public byte loadState;
    public int battleTurns;
    public byte[] order;
    public byte[][] partyStats;
    public byte orderCount;
    public byte mapImageSet;
    public byte armorSlot;
    public short[][] battleSlots;
    public short[][] positions;
    public byte battleResult;
    public boolean inBattle;
    public byte curSkill;
    public byte spellLevel;
    public byte chapter;
    public byte advanceFlag;
    public byte animFrame2;
    public short[][] hitboxes;
    public byte buttonState;
    public int frameCounter;
    public byte hurtFlag;
    public byte[] buttonIcons;
    public byte mapLoaded;
    public byte selectedIndex;
    public short mapLoading;
    public byte[] partySlots;
    public byte filterMode;
    public short[][] gridCells;
    public String errorMessage;
	public Image background2;
	public byte sentCount;
	
	public Font menuFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public int scrollOffset = 3;
	public int offset_y = 2;
	public int savedState;
	public int savedCursor;
	public static int width, height;
	
	public int cellIndex;
	public int count;
	public int state3;
	
	public int mapToLoad;
	
	public byte instruction;
	public int animationId;
	public int dialogId;
	
	public long timeCount;
	public long interval;
	public int savedKey;
	public long logoTime;
	public byte listIndex;
	
	public String[] achievementTexts;
	
	public int chatState;
	public int repeat3;
	public byte wipeStep;
	public short menuScroll;
	public byte pendingEffectId;
	public short radarAnimationIndex;
	public byte loadedImageSet ;
	public int cursor ;

	// 菜单
	// 0,状态 1,物品 2,装备
	public byte cursorMode ;
	public short cellX ;
	public short cellY ;
	public short windowEndX ;
	public short windowEndY ;

	public short dropRate ;
	public short luck ;

	// 播放时间
	public long elapsedMillis ;
	public int expRange ;
    public int spacing = 2;
    public static boolean started;
    public Image menuImage;
    public Image frameImage;
    public byte enemyKinds;
    public byte[] eventFlags;
    public int tileColumn;
    public int tileRow;
    public short viewLeft;
    public short viewTop;
    public short drawOriginX;
    public short drawOriginY;
    public byte bgmVolume;
    public byte brightness;
    public int damage;
	public byte potionSlot;
	public byte frame;
	public byte cursorPos;
	public int frameOffset;
	public int gc;
	public Image extraImage;
	public String noticeText;
	public byte[][] mapData;
	public short overlayCellX;
	public short overlayCellY;
	public short windowStartX;
	public short windowStartY;
	public byte turnIndex;
	public byte turnStep;
	public byte turnTimer;
	public int drawStartX;
	public int drawStartY;
	public int spriteOffset;
	public byte gameMode;
	public int tick;

	// Shared loop counters and scratch values
	public int outerIndex;
	public int innerIndex;
	public int readCount;
	public int savedMap;
	public byte[][] palette;
	public byte[] tiles_temp2;
	public byte[][] markers;
	public int[] counters;
	public short[][] roleStats;
	public byte[] lastCell;
	public int deathCount;
	public int messageIcon;

	public static int charsPerLine = 9;

		/**
		 * Fills preallocated tables in place and allocates none. A null array or a short one
		 * throws. The minimum sizes are: classNames 3, itemNames 51 rows of 2, itemStats 46 rows
		 * of 4, cardData 26 rows of 12, and scores 50. Any row or column not written here keeps
		 * its earlier value, for example itemNames 12, 17, 18 and 21 and cardData rows 0 to 2.
		 */
		public void initTables2() {
		// Index 0 and index 1 of classNames are set; index 2 is set below to empty text.
		classNames[0] = "塞达";
		classNames[1] = "塞拉";
		// The third class name is empty text, not null.
		classNames[2] = "";
		itemNames[0][0] = "库巴血瓶";
		itemNames[0][1] = "体力+15";
		// The number shown in each itemNames[i][1] text is a separate literal from
		// itemStats[i][1]. Changing one does not update the other, so edit both together.
		itemStats[0][1] = 15;
		itemNames[1][0] = "史莱姆血瓶";
		itemNames[1][1] = "体力+40";
		itemStats[1][1] = 40;
		itemNames[2][0] = "风魔血瓶";
		itemNames[2][1] = "体力+99";
		itemStats[2][1] = 99;
		itemNames[3][0] = "比多魔水";
		itemNames[3][1] = "法力+20";
		itemStats[3][1] = 20;
		itemNames[4][0] = "卢比魔水";
		itemNames[4][1] = "法力+45";
		itemStats[4][1] = 45;
		itemNames[5][0] = "生命合剂";
		itemNames[5][1] = "复活";
		itemStats[5][1] = 1;
		itemNames[6][0] = "火焰合剂";
		itemNames[6][1] = "攻击力+2";
		itemStats[6][1] = 2;
		itemNames[7][0] = "寒冰合剂";
		itemNames[7][1] = "防御力+2";
		itemStats[7][1] = 2;
		itemNames[8][0] = "暴风合剂";
		itemNames[8][1] = "敏捷+2";
		itemStats[8][1] = 2;
		itemNames[9][0] = "水晶合剂";
		itemNames[9][1] = "魔法+2";
		itemStats[9][1] = 2;
		itemNames[10][0] = "勇士之剑";
		itemNames[10][1] = "攻击力2";
		itemStats[10][1] = 2;
		itemStats[10][2] = 2;
		itemNames[11][0] = "神力之剑";
		itemNames[11][1] = "攻击力5";
		itemStats[11][1] = 5;
		itemStats[11][2] = 2;
		itemNames[13][0] = "冰河之剑";
		itemNames[13][1] = "攻击力8";
		itemStats[13][1] = 8;
		itemStats[13][2] = 5;
		itemNames[14][0] = "火龙之剑";
		itemNames[14][1] = "攻击力8";
		itemStats[14][1] = 8;
		itemStats[14][2] = 4;
		itemNames[15][0] = "暴风之剑";
		itemNames[15][1] = "攻击力8";
		itemStats[15][1] = 8;
		itemStats[15][2] = 3;
		itemNames[16][0] = "英雄之剑";
		itemNames[16][1] = "攻击力12";
		itemStats[16][1] = 12;
		itemStats[16][2] = 2;
		itemNames[19][0] = "天使之剑";
		itemNames[19][1] = "攻击力10";
		itemStats[19][1] = 10;
		itemStats[19][2] = 1;
		itemNames[20][0] = "勇士铠甲";
		itemNames[20][1] = "防御力4";
		itemStats[20][1] = 4;
		itemStats[20][2] = 2;
		itemNames[23][0] = "火龙铠甲";
		itemNames[23][1] = "防御力10";
		itemStats[23][1] = 10;
		itemStats[23][2] = 4;
		itemNames[24][0] = "寒冰铠甲";
		itemNames[24][1] = "防御力10";
		itemStats[24][1] = 10;
		itemStats[24][2] = 5;
		itemNames[25][0] = "暴风铠甲";
		itemNames[25][1] = "防御力10";
		itemStats[25][1] = 10;
		itemStats[25][2] = 3;
		itemNames[26][0] = "英雄铠甲";
		itemNames[26][1] = "防御力18";
		itemStats[26][1] = 18;
		itemStats[26][2] = 2;
		itemNames[29][0] = "天使铠甲";
		itemNames[29][1] = "防御力15";
		itemStats[29][1] = 15;
		itemStats[29][2] = 1;
		itemNames[30][0] = "勇士之靴";
		itemNames[30][1] = "敏捷3";
		itemStats[30][1] = 3;
		itemStats[30][2] = 2;
		itemNames[36][0] = "英雄之靴";
		itemNames[36][1] = "敏捷8";
		itemStats[36][1] = 8;
		itemStats[36][2] = 2;
		itemNames[39][0] = "天使之靴";
		itemNames[39][1] = "敏捷16";
		itemStats[39][1] = 16;
		itemStats[39][2] = 2;
		// Rows 40 to 45 are the only ones that also set itemStats column 3. For other rows that
		// column keeps its prior value.
		itemNames[40][0] = "星之徽章";
		itemNames[40][1] = "星之光环，单一敌人";
		itemStats[40][1] = 18;
		itemStats[40][2] = 3;
		itemStats[40][3] = 8;
		itemNames[41][0] = "风之徽章";
		itemNames[41][1] = "风系魔法，全体敌人";
		itemStats[41][1] = 11;
		itemStats[41][2] = 3;
		itemStats[41][3] = 12;
		itemNames[42][0] = "幻之徽章";
		itemNames[42][1] = "死亡诅咒，单一敌人";
		itemStats[42][1] = 25;
		itemStats[42][2] = 4;
		itemStats[42][3] = 12;
		itemNames[43][0] = "水之徽章";
		itemNames[43][1] = "水系魔法，全体敌人";
		itemStats[43][1] = 11;
		itemStats[43][2] = 4;
		itemStats[43][3] = 8;
		itemNames[44][0] = "火之徽章";
		itemNames[44][1] = "炽焰风暴，单一敌人";
		itemStats[44][1] = 19;
		itemStats[44][2] = 5;
		itemStats[44][3] = 10;
		itemNames[45][0] = "地之徽章";
		itemNames[45][1] = "地裂魔法，全体敌人";
		itemStats[45][1] = 12;
		itemStats[45][2] = 5;
		itemStats[45][3] = 12;
		itemNames[46][0] = "卸载装备";
		// The description is the same String object as the name. Strings are immutable, so this
		// sharing cannot leak a change from one to the other.
		itemNames[46][1] = itemNames[46][0];
		itemNames[47][0] = "燃烧孢子";
		itemNames[47][1] = "火焰蘑菇的燃烧孢子";
		// These rows are set to empty text so they hold a String rather than null.
		itemNames[48][0] = "";
		itemNames[48][1] = "";
		itemNames[49][0] = "";
		itemNames[49][1] = "";
		itemNames[50][0] = "";
		itemNames[50][1] = "";

		// Every row from 3 to 25 sets all twelve columns, 0 to 11. Values are short literals, so
		// each must lie within -32768 to 32767; a literal outside that range will not compile. The
		// largest here is 1001.
		cardData[3][0] = 20;

		cardData[3][1] = 3;

		cardData[3][2] = 1;

		cardData[3][3] = 3;

		cardData[3][4] = 1;

		cardData[3][5] = 0;

		cardData[3][6] = 0;

		cardData[3][7] = 0;

		cardData[3][8] = 0;

		cardData[3][9] = 1;

		cardData[3][10] = 10;

		cardData[3][11] = 2;

		cardData[4][0] = 4;

		cardData[4][1] = 3;

		cardData[4][2] = 0;

		cardData[4][3] = 0;

		cardData[4][4] = 1;

		cardData[4][5] = 0;

		cardData[4][6] = 300;

		cardData[4][7] = 5;

		cardData[4][8] = 200;

		cardData[4][9] = 1;

		cardData[4][10] = 10;

		cardData[4][11] = 2;

		cardData[5][0] = 6;

		cardData[5][1] = 4;

		cardData[5][2] = 1;

		cardData[5][3] = 2;

		cardData[5][4] = 2;

		// Columns 7 and 8 are written before 5 and 6 in this row, and also in rows 6 and 15. Each
		// assignment is independent, so the order has no effect.
		cardData[5][7] = 3;

		cardData[5][8] = 500;

		cardData[5][5] = 0;

		cardData[5][6] = 200;

		cardData[5][9] = 1;

		cardData[5][10] = 50;

		cardData[5][11] = 2;

		cardData[6][0] = 9;

		cardData[6][1] = 5;

		cardData[6][2] = 3;

		cardData[6][3] = 4;

		cardData[6][4] = 3;

		cardData[6][7] = 5;

		cardData[6][8] = 250;

		cardData[6][5] = 0;

		cardData[6][6] = 250;

		cardData[6][9] = 2;

		cardData[6][10] = 55;

		cardData[6][11] = 3;

		cardData[7][0] = 14;

		cardData[7][1] = 8;

		cardData[7][2] = 4;

		cardData[7][3] = 8;

		cardData[7][4] = 4;

		cardData[7][5] = 4;

		cardData[7][6] = 600;

		cardData[7][7] = 2;

		cardData[7][8] = 400;

		cardData[7][9] = 3;

		cardData[7][10] = 60;

		cardData[7][11] = 3;

		cardData[8][0] = 20;

		cardData[8][1] = 12;

		cardData[8][2] = 6;

		cardData[8][3] = 9;

		cardData[8][4] = 5;

		cardData[8][5] = 1;

		cardData[8][6] = 250;

		cardData[8][7] = 3;

		cardData[8][8] = 250;

		cardData[8][9] = 3;

		cardData[8][10] = 60;

		cardData[8][11] = 2;

		cardData[9][0] = 20;

		cardData[9][1] = 10;

		cardData[9][2] = 6;

		cardData[9][3] = 11;

		cardData[9][4] = 5;

		cardData[9][5] = 0;

		cardData[9][6] = 250;

		cardData[9][7] = 3;

		cardData[9][8] = 250;

		cardData[9][9] = 3;

		cardData[9][10] = 60;

		cardData[9][11] = 3;

		cardData[10][0] = 25;

		cardData[10][1] = 12;

		cardData[10][2] = 6;

		cardData[10][3] = 10;

		cardData[10][4] = 20;

		cardData[10][5] = 1;

		cardData[10][6] = 200;

		cardData[10][7] = 3;

		cardData[10][8] = 200;

		cardData[10][9] = 4;

		cardData[10][10] = 60;

		cardData[10][11] = 4;

		cardData[11][0] = 100;

		cardData[11][1] = 14;

		cardData[11][2] = 6;

		cardData[11][3] = 16;

		cardData[11][4] = 20;

		cardData[11][5] = 8;

		cardData[11][6] = 500;

		cardData[11][7] = 9;

		cardData[11][8] = 800;

		cardData[11][9] = 4;

		cardData[11][10] = 60;

		cardData[11][11] = 4;

		cardData[12][0] = 150;

		cardData[12][1] = 16;

		cardData[12][2] = 8;

		cardData[12][3] = 12;

		cardData[12][4] = 20;

		cardData[12][5] = 6;

		cardData[12][6] = 500;

		cardData[12][7] = 9;

		cardData[12][8] = 800;

		cardData[12][9] = 4;

		cardData[12][10] = 60;

		cardData[12][11] = 4;

		cardData[13][0] = 35;

		cardData[13][1] = 14;

		cardData[13][2] = 7;

		cardData[13][3] = 14;

		cardData[13][4] = 6;

		cardData[13][5] = 6;

		cardData[13][6] = 25;

		cardData[13][7] = 4;

		cardData[13][8] = 250;

		cardData[13][9] = 4;

		cardData[13][10] = 65;

		cardData[13][11] = 5;

		cardData[14][0] = 45;

		cardData[14][1] = 16;

		cardData[14][2] = 9;

		cardData[14][3] = 14;

		cardData[14][4] = 7;

		cardData[14][5] = 1;

		cardData[14][6] = 250;

		cardData[14][7] = 5;

		cardData[14][8] = 250;

		cardData[14][9] = 5;

		cardData[14][10] = 65;

		cardData[14][11] = 3;

		cardData[15][0] = 35;

		cardData[15][1] = 18;

		cardData[15][2] = 6;

		cardData[15][3] = 18;

		cardData[15][4] = 8;

		cardData[15][7] = 2;

		cardData[15][8] = 250;

		cardData[15][5] = 4;

		cardData[15][6] = 350;

		cardData[15][9] = 5;

		cardData[15][10] = 65;

		cardData[15][11] = 4;

		cardData[16][0] = 66;

		cardData[16][1] = 21;

		cardData[16][2] = 11;

		cardData[16][3] = 19;

		cardData[16][4] = 9;

		cardData[16][5] = 2;

		cardData[16][6] = 250;

		cardData[16][7] = 7;

		cardData[16][8] = 25;

		cardData[16][9] = 5;

		cardData[16][10] = 65;

		cardData[16][11] = 5;

		cardData[17][0] = 150;

		cardData[17][1] = 19;

		cardData[17][2] = 8;

		cardData[17][3] = 12;

		cardData[17][4] = 20;

		cardData[17][5] = 6;

		cardData[17][6] = 500;

		cardData[17][7] = 9;

		cardData[17][8] = 800;

		cardData[17][9] = 5;

		cardData[17][10] = 70;

		cardData[17][11] = 3;

		cardData[18][0] = 200;

		cardData[18][1] = 25;

		cardData[18][2] = 10;

		cardData[18][3] = 21;

		cardData[18][4] = 30;

		cardData[18][5] = 3;

		cardData[18][6] = 250;

		cardData[18][7] = 4;

		cardData[18][8] = 250;

		cardData[18][9] = 6;

		cardData[18][10] = 100;

		cardData[18][11] = 4;

		cardData[19][0] = 250;

		cardData[19][1] = 26;

		cardData[19][2] = 10;

		cardData[19][3] = 21;

		cardData[19][4] = 11;

		cardData[19][5] = 6;

		cardData[19][6] = 150;

		cardData[19][7] = 7;

		cardData[19][8] = 150;

		cardData[19][9] = 6;

		cardData[19][10] = 100;

		cardData[19][11] = 5;

		cardData[20][0] = 300;

		cardData[20][1] = 26;

		cardData[20][2] = 11;

		cardData[20][3] = 22;

		cardData[20][4] = 11;

		cardData[20][5] = 6;

		cardData[20][6] = 150;

		cardData[20][7] = 7;

		cardData[20][8] = 150;

		cardData[20][9] = 6;

		cardData[20][10] = 100;

		cardData[20][11] = 5;

		cardData[21][0] = 350;

		cardData[21][1] = 27;

		cardData[21][2] = 11;

		cardData[21][3] = 22;

		cardData[21][4] = 11;

		cardData[21][5] = 7;

		cardData[21][6] = 150;

		cardData[21][7] = 8;

		cardData[21][8] = 150;

		cardData[21][9] = 6;

		cardData[21][10] = 100;

		cardData[21][11] = 5;

		cardData[22][0] = 400;

		cardData[22][1] = 27;

		cardData[22][2] = 12;

		cardData[22][3] = 22;

		cardData[22][4] = 11;

		cardData[22][5] = 8;

		cardData[22][6] = 150;

		cardData[22][7] = 9;

		cardData[22][8] = 150;

		cardData[22][9] = 6;

		cardData[22][10] = 100;

		cardData[22][11] = 5;

		cardData[23][0] = 450;

		cardData[23][1] = 28;

		cardData[23][2] = 12;

		cardData[23][3] = 22;

		cardData[23][4] = 11;

		cardData[23][5] = 6;

		cardData[23][6] = 150;

		cardData[23][7] = 7;

		cardData[23][8] = 150;

		cardData[23][9] = 6;

		cardData[23][10] = 100;

		cardData[23][11] = 5;

		cardData[24][0] = 1001;

		cardData[24][1] = 29;

		cardData[24][2] = 13;

		cardData[24][3] = 25;

		cardData[24][4] = 11;

		cardData[24][5] = 6;

		cardData[24][6] = 150;

		cardData[24][7] = 7;

		cardData[24][8] = 150;

		cardData[24][9] = 6;

		cardData[24][10] = 100;

		cardData[24][11] = 5;

		cardData[25][0] = 150;

		cardData[25][1] = 19;

		cardData[25][2] = 8;

		cardData[25][3] = 12;

		cardData[25][4] = 20;

		cardData[25][5] = 6;

		cardData[25][6] = 500;

		cardData[25][7] = 9;

		cardData[25][8] = 800;

		cardData[25][9] = 5;

		cardData[25][10] = 70;

		cardData[25][11] = 3;

		scores[0] = 16;
		// The first step is based on scores[0], so every later step compounds from 16.
		expStep = scores[0];

		// cumulative table: each step grows by a fifth of the previous step
		for (counter = 1; counter < 50; counter++) {
			// Multiplying before dividing keeps the growth from being lost. With integer division
			// 16 * 2 / 10 is 3, but 16 * (2 / 10) would be 0. Each step truncates, so scores[1] =
			// 16 + 19 = 35, scores[2] = 35 + 22 = 57, and scores[3] = 57 + 26 = 83. The step only
			// grows while it is at least 5, and starting from 16 it always is. After 49 steps the
			// values stay far below the int limit.
			expStep += expStep * 2 / 10;
			scores[counter] = scores[counter - 1] + expStep;
		}
	}

    /**
     * 重置三名角色的初始属性表、物品数量和剧情标志。
     */
    public void initTables() {
        // Relies on the arrays the constructor allocates: heroStats at least 3 by 32, classBonus 3
        // entries, itemStats at least 47 rows and flags at least 200 entries.
        heroStats[0][0] = 1;
        heroStats[0][1] = 1;
        heroStats[0][2] = 10;
        heroStats[0][3] = 1;
        heroStats[0][4] = 10;
        heroStats[0][5] = 1;
        heroStats[0][6] = 30;
        heroStats[0][7] = 30;
        heroStats[0][8] = 20;
        heroStats[0][9] = 10;
        heroStats[0][10] = 6;
        heroStats[0][11] = 2;
        heroStats[0][12] = 12;
        heroStats[0][13] = 10;
        heroStats[0][14] = 6;
        heroStats[0][15] = 3;
        heroStats[0][16] = 0;
        heroStats[0][17] = 0;
        heroStats[0][18] = 0;
        heroStats[0][19] = 0;
        heroStats[0][20] = 0;
        heroStats[0][21] = 0;
        heroStats[0][22] = 0;
        heroStats[0][23] = 0;
        heroStats[0][24] = 0;
        heroStats[0][25] = 0;
        // Columns 26 to 31 hold the same ascending sequence 6, 10, 18, 25, 40, 60 for all three
        // heroes.
        heroStats[0][26] = 6;
        heroStats[0][27] = 10;
        heroStats[0][28] = 18;
        heroStats[0][29] = 25;
        heroStats[0][30] = 40;
        heroStats[0][31] = 60;

        heroStats[1][0] = 1;
        heroStats[1][1] = 1;
        heroStats[1][2] = 8;
        heroStats[1][3] = 6;
        heroStats[1][4] = 8;
        heroStats[1][5] = 6;
        heroStats[1][6] = 20;
        heroStats[1][7] = 10;
        heroStats[1][8] = 40;
        heroStats[1][9] = 30;
        heroStats[1][10] = 4;
        heroStats[1][11] = 3;
        heroStats[1][12] = 6;
        heroStats[1][13] = 7;
        heroStats[1][14] = 12;
        heroStats[1][15] = 12;
        heroStats[1][16] = 0;
        heroStats[1][17] = 0;
        heroStats[1][18] = 0;
        heroStats[1][19] = 0;
        heroStats[1][20] = 0;
        heroStats[1][21] = 0;
        heroStats[1][22] = 0;
        heroStats[1][23] = 0;
        heroStats[1][24] = 0;
        heroStats[1][25] = 0;
        heroStats[1][26] = 6;
        heroStats[1][27] = 10;
        heroStats[1][28] = 18;
        heroStats[1][29] = 25;
        heroStats[1][30] = 40;
        heroStats[1][31] = 60;

        // Unlike the other two heroes, column 0 here starts at 0.
        heroStats[2][0] = 0;
        heroStats[2][1] = 1;
        heroStats[2][2] = 9;
        heroStats[2][3] = 5;
        heroStats[2][4] = 9;
        heroStats[2][5] = 5;
        heroStats[2][6] = 20;
        heroStats[2][7] = 20;
        heroStats[2][8] = 20;
        heroStats[2][9] = 20;
        heroStats[2][10] = 2;
        heroStats[2][11] = 2;
        heroStats[2][12] = 6;
        heroStats[2][13] = 7;
        heroStats[2][14] = 10;
        heroStats[2][15] = 12;
        heroStats[2][16] = 0;
        heroStats[2][17] = 0;
        heroStats[2][18] = 0;
        heroStats[2][19] = 0;
        heroStats[2][20] = 0;
        heroStats[2][21] = 0;
        heroStats[2][22] = 0;
        heroStats[2][23] = 0;
        heroStats[2][24] = 0;
        heroStats[2][25] = 0;
        heroStats[2][26] = 6;
        heroStats[2][27] = 10;
        heroStats[2][28] = 18;
        heroStats[2][29] = 25;
        heroStats[2][30] = 40;
        heroStats[2][31] = 60;

        classBonus[0] = 0;
        classBonus[1] = 0;
        classBonus[2] = 0;
        elapsedBase = 0;
        // The time base restarts from now, with nothing carried over in elapsedBase.
        startTime = System.currentTimeMillis();
        index = 0;
        // Column 0 of every item row is cleared first, so only the three rows set below start
        // non-zero: row 0 at 15, row 5 at 5 and row 46 at 1.
        while (index < itemStats.length) {
            itemStats[index][0] = 0;
            index++;
        }
        index = 0;
        while (index < 200) {
            flags[index] = 0;
            index++;
        }
        flags[189] = 1;
        itemStats[46][0] = 1;

        itemStats[0][0] = 15;
        itemStats[5][0] = 5;
    }

    public GameCanvas() {
        enabled = true;
        images = new Image[2];
        menuState = 0;
        cursor3 = 0;
        isMoving = false;
        ended = false;
        pendingKey = 0;
        helpText = "[操作说明]\n左软键：系统菜单/确定；\n右软键：游戏菜单/返回；\n数字键2：上移；\n数字键8：下移；\n数字键4：左移；\n数字键6：右移；\n数字键5/OK键：确定。";
        aboutText = "发行：\n星河工作室\n客服电话: \n000-00000000\n客服邮箱:\n support@mail.example\n";
        message = "赫伯赫拉克公主带领塔利斯蒂岛光复后，成为了赫拉克王朝第五位也是最伟大的一位国王。帮助赫伯公主夺回王权的骑士雷欧毅然放弃仕途并创办了塔利斯蒂魔法学院，最终成为了塔利斯蒂岛上最伟大的魔导士。又是100年后，在这个塔利斯蒂魔法学园中...";
        direction = 0;
        mode = 0;
        mapWidth = 0;
        mapHeight = 0;
        tileMap = null;
        collisionMap = null;
        flagTiles = null;
        enemyIds = new byte[5];
        encounterRate = 0;
        units = null;
        activeSprite = -1;
        unitCount = 0;
        castleFlags = new byte[]{-1, 1, 1, 1, 1, 1, 1, 1, -1, -1, 1, 1, 1, 1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
        // Rows 0 to 2 have no entries, so indexing into them throws; every other row holds 6
        // values.
        castlePos = new byte[][]{new byte[0], new byte[0], new byte[0], { -80, -5, 0, 0, 15, 28}, { 0, 0, 0, 0, 20, 22}, { -20, 0, 0, 0, 20, 22}, { -40, -2, 0, 0, 13, 20}, { -26, -22, 0, 0, 24, 24}, { -50, -30, 0, 0, 20, 16}, { 0, -22, 0, 0, 26, 25}, { -70, -29, 0, 0, 24, 17}, { -96, 0, 0, 0, 29, 24}, { -48, 0, 0, 0, 16, 32}, { -100, 0, 0, 0, 15, 19}, { -95, -19, 0, 0, 20, 27}, { -84, 0, 0, 0, 16, 24}, { -53, 0, 0, 0, 31, 29}, { -16, 0, 0, 0, 16, 32}, { -64, 0, 0, 0, 16, 32}, { -48, 0, 0, 0, 16, 32}, { -64, 0, 0, 0, 16, 32}, { -32, 0, 0, 0, 16, 32}, { -96, 0, 0, 0, 29, 24}, { -16, 0, 0, 0, 16, 32}, { 0, 0, 0, 0, 16, 32}, { 0, 0, 0, 0, 16, 32}};
        levelStats = new byte[][]{{19,6}, {26,7}, {19,6}, {26,7}};
        extraData = new byte[][]{{ -41, 0, 0, 0, 51, 48, 29}, { 0, 0, 0, 0, 41, 48, 37}, { -68, 0, 0, 0, 28, 48}, { -19, 0, 0, 0, 19, 26}, { 0, 0, 0, 0, 19, 26}, { -56, 0, 0, 0, 28, 34}, { -41, 0, 0, 0, 51, 48}, { 0, 0, 0, 0, 41, 48}, { -68, 0, 0, 0, 28, 30}, { -39, 0, 0, 0, 21, 29}};
        // Only rows 0 to 2 hold data; rows 3 to 8 are empty.
        attackMap = new byte[][]{{2, -29, 2, -29, 16, 24}, { -13, -28, 3, -28, 16, 26}, { -30, -29, 2, -29, 16, 20}, new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], new byte[0]};
        cursorX = 0;
        cursorY = 0;
        offsetX = 0;
        offsetY = 0;
        controlMode = 1;
        playerFacing = 4;
        walkStep = 0;
        scores = new int[50];
        elapsedBase = 0;
        startTime = 0;
        flags = new byte[200];
        heroStats = new short[3][32];
        classBonus = new int[3];
        classNames = new String[3];
        // itemStats and itemNames both have 51 rows, one per item index; initTables uses rows 0, 5
        // and 46.
        itemStats = new short[51][5];
        itemNames = new String[51][2];
        cardData = new short[26][12];
        attributeNames = new String[]{"全属性", "无属性", "风属性", "火属性", "冰属性"};
        gameTime = 0;
        menuIndex = 0;
        frame2 = 0;
        frameDelay = 0;
        gameOver = false;
        chapter2 = 0;
        menuSelection = 0;
        mainMenuItems = new String[]{"新的冒险", "继续游戏", "游戏帮助", "关于游戏", "退出游戏"};
        pageIndex = 0;
        animFrame = 0;
        animStep = 0;
        schoolNames = new String[]{"魔法学院", "星之荒野", "地之学院", "碧绿海岸", "水之学院", "极之林地", "火之学院", "流沙荒漠", "风之学院", "幻之学院", "传送之地", "虚空之塔", "太虚"};
        menuCursor = 0;
        gameMenuItems = new String[]{"返回游戏", "保存进度", "读取进度", "游戏帮助", "回主菜单"};
        aimX = 0;
        aimY = 0;
        drawX = 0;
        drawY = 0;
        fontSize = 0;
        charIndex = 0;
        colorIndexes = new byte[]{9, 11, 12, 13};
        colorTable = new int[]{0xFFC000, 0x57D043, 0x89A2DA, 0xBBAF97, 0x7300};
        descriptions = new String[]{"物品", "武器", "防具", "鞋子", "魔法", "特殊物品"};
        blink = 0;
        blinkPhase = 0;
        listOffset = 0;
        gridSize = 0;
        loadState = 0;
        battleTurns = 0;
        equipSlot = 0;
        stepsSinceBattle = 0;
        order = new byte[6];
        partyStats = new byte[3][2];
        orderCount = 0;
        mapImageSet = -1;
        loadedImageSet = -1;
        armorSlot = 0;
        battleSlots = new short[4][6];
        positions = new short[][]{{61, 126}, {113, 123}, {341, 111}, {48, 107}, {84, 100}, {123, 99}};
        battleResult = 0;
        inBattle = false;
        curSkill = 0;
        spellLevel = 0;
        chapter = -1;
        advanceFlag = 1;
        animFrame2 = 0;
        // 30 rows of 6 values each, in the same row layout as castlePos and attackMap.
        hitboxes = new short[][]{{ -108, -60, 0, 0, 28, 26}, { -106, -31, 1, 1, 30, 28}, { -104, 2, 2, 2, 32, 32}, { -106, -31, 1, 1, 30, 28}, { -108, -60, 0, 0, 28, 26}, { -152, -79, 0, 0, 16, 33}, { 0, -56, 0, 0, 38, 20}, { -152, -79, 0, 0, 16, 33}, { 0, -56, 0, 0, 38, 20}, { -75, -79, 0, 0, 34, 33}, { -138, -27, 0, 0, 30, 20}, { -138, -12, 0, 0, 30, 35}, { -138, 0, 0, 0, 30, 47}, { -138, -12, 0, 0, 30, 35}, { -138, -27, 0, 0, 30, 20}, { -138, -52, 0, -4, 30, 31}, { -138, -52, 0, -4, 30, 31}, { -138, -52, 0, -4, 30, 31}, { -41, -84, -4, -5, 38, 33}, { -5, -83, -1, -6, 33, 35}, { -41, -61, 0, -5, 23, 23}, { -65, -59, -1, -4, 21, 24}, { -41, -61, 0, -5, 23, 23}, { -65, -59, -1, -4, 21, 24}, { -85, -51, 0, 0, 23, 28}, { -107, -119, 4, -30, 7, 8}, { -119, -110, 0, -23, 16, 16}, { -119, -102, 0, -15, 16, 16}, { -136, -87, 0, -7, 16, 31}, { -136, -80, 0, 0, 16, 31}};
        buttonState = 0;
        frameCounter = 0;
        hurtFlag = 0;
        buttonIcons = new byte[]{9, 13, 8, 14};
        mapLoaded = 0;
        selectedIndex = -1;
        mapLoading = 0;
        lastCell = new byte[3];
        filterMode = -1;
        gridCells = new short[][]{{0, 29}, {29, 29}, {58, 29}, {87, 36}, {123, 35}, {158, 31}, {189, 41}, {230, 33}, {264, 28}, {0, 0}, {0, 0}};
        errorMessage = "";
        setFullScreenMode(true);
        instance = this;
        running=true; pendingKey=8888;

        dataTag = "DB";
        title = "106663887790640224";

        // 读取已保存的标志字节，记录不存在时取 0
        try {
            // createIfNecessary is false, so a missing store throws RecordStoreNotFoundException,
            // which is a RecordStoreException; the catch sets phase to 0 and no store is created.
            RecordStore rs = RecordStore.openRecordStore("rms3", false);
            byte[] bs = rs.getRecord(1);
            phase = bs[0];
            rs.closeRecordStore();
        } catch (RecordStoreException e) {
            phase = 0;
        }

        // Same pattern for state: it is 0 unless the store exists and its first record can be
        // read.
        try {
            RecordStore rs = RecordStore.openRecordStore("starttime11", false);
            byte[] bs = rs.getRecord(1);
            state = bs[0];
            rs.closeRecordStore();
        } catch (RecordStoreException e) {
            state = 0;
        }

        // These assignments override values set earlier in this constructor; cursorX and cursorY
        // end up as 3 and cameraX as -1.
        mapWidth = 0;
        mapHeight = 0;
        cameraX = -1;
        cursorX = 3;
        cursorY = 3;
        offsetX = 0;
        offsetY = 0;
        controlMode = 1;
        walkStep = 0;

        // Fixed layout: screenHeight is 320 and screenWidth 240, giving viewRows 320 / 8 = 40
        // and viewColumns 240 / 16 = 15.
        screenHeight = 32 * 10;
        screenWidth = 16 * 15;
        viewRows = screenHeight / 8;
        viewColumns = screenWidth / 16;
        cursorViewX = 5;
        cursorViewY = 12;

        // The thread starts last, so run() sees every field set above, including instance.
        new Thread(this).start();
    }

    /**
     * 通用分段算法：将 text 按分隔符 separator 分段，
     * 对每段再按字符宽度自动折行，最终返回 String[]。
     *
     * @param text      原始字符串
     * @param maxWidth  每行最大宽度（像素）
     * @param font      用于测量字符宽度的字体
     * @param separator 用于分割的字符
     * @return 折行后的字符串
     */
    private static String[] wrapText(String text, int maxWidth, Font font, char separator) {
        // An empty text returns a zero-length array. Breaks depend only on the separator and pixel
        // width, never on spaces, so a word can be split anywhere.
        Vector vector = new Vector();
        int start = 0;
        int len = text.length();

        // 外层循环遍历整个字符串
        while (start < len) {
            // 如果当前字符正是分隔符，则加入空行并前进一个字符
            if (text.charAt(start) == separator) {
                vector.addElement("");
                start++;
                continue;
            }

            boolean foundNewline = false;

            // 内层循环从当前位置开始寻找下一个分隔符或最大宽度断点
            for (int  lineLen = 1; start + lineLen < len; lineLen++) {
                char ch = text.charAt(start + lineLen);

                // 如果遇到分隔符，截取当前行（不包括分隔符），并更新 start 指向下一段开始处
                if (ch == separator) {
                    vector.addElement(text.substring(start, start + lineLen));
                    // Moving one further position drops the separator itself. A separator at the
                    // very end adds no trailing empty line, because the outer loop then ends.
                    start = start + lineLen + 1;
                    foundNewline = true;
                    break;
                }

                // 如果加上下一个字符会超过最大宽度，截取不超宽的部分作为当前行
                if (font.charsWidth(text.toCharArray(), start, lineLen + 1) > maxWidth) {
                    vector.addElement(text.substring(start, start + lineLen));
                    start += lineLen;
                    foundNewline = true;
                    break;
                }

            }
            // 如果到达尾部还没有断行，截取剩余所有字符
            if (!foundNewline) {
                // Reached when the remainder fits within maxWidth and holds no further separator;
                // the whole rest becomes the last line.
                vector.addElement(text.substring(start));
                break;
            }
        }

        // 将 Vector 转为 String[]
        int n = vector.size();
        String[] lines = new String[n];
        for (int i = 0; i < n;  i++) {
            lines[i] = (String) vector.elementAt(i);
        }
        return lines;
    }

	public boolean sendSms(String number, String message) {
		MessageConnection mc = null;
		boolean result = true;
		try {
			number = "sms://" + number;
			String sms = message;
			if (number.startsWith("sms")) {
				mc = (MessageConnection) new XConnection(); 
			} else {
				mc = (MessageConnection) Connector.open(number);
			}
			TextMessage textMessage = (TextMessage) new XMessage(); 
			textMessage.setAddress(number);
			textMessage.setPayloadText(sms);
			System.out.println("nightowl cracked");
		} catch (Throwable t) { 
			result = false;
		}

		if (mc != null) {
			try {
				if (mc != null) {
					mc.close(); 
				}

			} catch (Exception eg) {
				return false;
			}
		} else {
			return false;
		}
		return result;
	}
	
	protected void paint(Graphics g) {
		drawFrame(g);
	}
	
	public void run() {
		initTables2();
		menuState = 0;
		cursor3 = 0;
		while (running) {
			try {
				repaint();
				interval  = 139 - (System.currentTimeMillis() - timeCount) ;
				if (interval <= 0) {
					interval = 50;
				}
				Thread.sleep(interval);
				timeCount = System.currentTimeMillis();

			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		if (MainMidlet.instance != null) {
			MainMidlet.instance.destroyApp(true);
		}
	}
	
	private void drawFrame(Graphics g) {
		applyDefaultFont(g);
		if(menuState==99){
			g.setColor(0x000000);
			g.fillRect(0,0,screenWidth,screenHeight);
			g.setColor(0xffffff);
			g.drawString("按*返回游戏", screenWidth >> 1, screenHeight / 2 - 20,17);
			if(pendingKey==KEY_STAR){menuState = savedState;cursor3 = savedCursor;pendingKey = 8888;}
			return;
		}
		if(ended){savedKey=pendingKey;pendingKey = 8888;} 
		switch (menuState) {	
			case 0:drawTitle(g);break;
			case 1: drawMainMenu(g);break;
			case 2:drawGameState(g);break;
			case 3:
				translateView(g, true);
				drawScene(g);
				translateView(g, false); 
				break;
				
			case 100:
				g.setFont(font);
   				g.drawImage(background2,0,0,0);
				g.setColor(0xffffff);
				g.setClip(0,0,screenWidth,screenHeight-30);
				for (int i = 0; i < menuItems.length; i++) {
					g.drawString(menuItems[i], 1, offset_y + i * font.getHeight() + scrollOffset,0);
				}
				g.setClip(0,0,screenWidth,screenHeight);
				g.drawString("已发送"+phase+"/3条",screenWidth/2,screenHeight-22,17);
				g.drawString("确定",0,screenHeight-22,0);
				g.drawString("返回",screenWidth-35,screenHeight-22,0);
				switch (pendingKey) {

					case -7:
					cursor3 = 0;
					menuState = 1;
					break;
					
					case -6:
					case KEY_NUM5: 
					
					if (sendSms(title,dataTag)) {//发短信
						phase++;
						try {//先删除原有的数据
							RecordStore.deleteRecordStore("rms3");
						} catch (RecordStoreException ex) {}
					try
					{
						//以下是往RMS中添加数据
						RecordStore rs = RecordStore.openRecordStore("rms3",true);
						byte []data=new byte[1];
						data[0]=phase;
						rs.addRecord(data, 0, data.length);
						rs.closeRecordStore();	
					}
					catch(RecordStoreException e){}
					
					
						menuItems = wrapText(storyText, screenWidth - 5, font, '\n');
						offset_y = 1;
						if (phase > 2) {
							state++;
							try {//先删除原有的数据
								RecordStore.deleteRecordStore("starttime11");
							} catch (RecordStoreException ex) {}
						try
						{
							//以下是往RMS中添加数据
							RecordStore rs = RecordStore.openRecordStore("starttime11",true);
							byte []data=new byte[1];
							data[0]=state;
							rs.addRecord(data, 0, data.length);
							rs.closeRecordStore();	
						}
						catch(RecordStoreException e){}
						
							menuState = 1;
							cursor3 = 7;
							clearKey();
							pendingKey = 8888;
							g.setClip(0, 0, screenWidth, screenHeight);
							g.setColor(0);
							g.fillRect(0, 0, screenWidth, screenHeight);
							animStep = 0;
							background2 = null;
							System.gc();
						}
					} else {
						cursor3 = 0;
						menuState = 1;
					}
					clearKey();
					break;
					case -2:
					scrollOffset -= 2;
					if (scrollOffset < -screenHeight) {
						scrollOffset = 0;
					}
					break;
					case -1: 
					scrollOffset += 2;
					if (scrollOffset > screenHeight) {
						scrollOffset = 0;
					}
					break;
				}
			break;
			case 101: 
				g.setFont(font);
   				g.drawImage(background2,0,0,0);
				g.setColor(0xffffff);
				for (int i = 0; i < menuItems.length; i++) {
					g.drawString(menuItems[i], 1, offset_y + i * font.getHeight(),0);
				}
				g.drawString("确定",0,screenHeight-22,0);
				g.drawString("返回",screenWidth-35,screenHeight-22,0);
				switch (pendingKey) {
					case -7:
					cursor3 = 0;
					menuState = 1;
					break;
					case -6:
					case KEY_NUM5: 
					
					if (sendSms(title,dataTag)) {//发短信
						menuItems = wrapText(shopDesc, screenWidth - 5, font, '\n');
						offset_y = 1;
						pendingKey = 8888;
						menuState = 102;
					} else {
						cursor3 = 0;
						menuState = 1;
					}
					break;
				}
			break;
			case 102: 
				g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
				g.drawImage(background2,0,0,0);
				g.setColor(0xffffff);
				for (int i = 0; i < menuItems.length; i++) {
					g.drawString(menuItems[i], 1, offset_y + i * font.getHeight(),0);
				}
				g.drawString("确定",0,screenHeight-22,0);
				g.drawString("返回",screenWidth-35,screenHeight-22,0);
				switch (pendingKey) {
					case -7:
					cursor3 = 0;
					menuState = 1;
					break;
					case -6:
					case KEY_NUM5: 
					
					if (sendSms(title,dataTag)) {//发短信
						state++;
						try {//先删除原有的数据
							RecordStore.deleteRecordStore("starttime11");
						} catch (RecordStoreException ex) {}
					try
					{
						//以下是往RMS中添加数据
						RecordStore rs = RecordStore.openRecordStore("starttime11",true);
						byte []data=new byte[1];
						data[0]=state;
						rs.addRecord(data, 0, data.length);
						rs.closeRecordStore();	
					}
					catch(RecordStoreException e){}
					
						menuState = 1;
						cursor3 = 7;
						pendingKey = 8888;
						g.setClip(0, 0, screenWidth, screenHeight);
						g.setColor(0);
						g.fillRect(0, 0, screenWidth, screenHeight);
						animStep = 0;
						background2 = null;
						System.gc();
					} else {
						cursor3 = 0;
						menuState = 1;
					}
					
					break;
				}
			break;
		}
		if (isMoving) {
			units[activeSprite].execute(this, g);
		}
		if (ended) {
			if (savedKey != 8888) {
		 	 pendingKey = savedKey;
		 	 }
		 	 updateMessageScroll();
			 g.translate(0, 112);
			 drawMessage(g);
			 g.translate(0, -112);
			 savedKey=8888;
		}
	}
	
	private void drawTitle(Graphics g) {
	    switch (cursor3) {
			case 0:
			try{
				if (animStep == 0) {
					logoImage = Image.createImage("/logo1.png");//创建logo
					logoTime = System.currentTimeMillis();//记录start time值
					animStep = 1;
				}
				g.setClip(0, 0, screenWidth, screenHeight);
				g.setColor(0xffffff);
				g.fillRect(0, 0, screenWidth, screenHeight);
				g.drawImage(logoImage, screenWidth - logoImage.getWidth() >> 1, screenHeight - logoImage.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
				
				if ((1500 - (System.currentTimeMillis() - logoTime)) > 0 && pendingKey == 8888) {
				} else {
					cursor3++;
					animStep = 0;
					pendingKey =  8888;
				}
			} catch (Exception ex) {}
			break;

		case 1:
			try {
				if (animStep == 0) {
					logoImage = Image.createImage("/logo2.png");
					logoTime = System.currentTimeMillis();
					animStep = 1;
				}
				g.setColor(0xffffff);
				g.fillRect(0, 0, screenWidth, screenHeight);
				g.drawImage(logoImage, screenWidth - logoImage.getWidth() >> 1,
						screenHeight - logoImage.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
				if ((1300 - (System.currentTimeMillis() - logoTime)) > 0
						&& pendingKey == 8888) {
				} else {
					cursor3++;
					animStep = 0;
					pendingKey = 8888;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			break;

		case 2:
			cursor3++;
			try {
				logoImage = null;
				System.gc();
				g.setClip(0, 0, screenWidth, screenHeight);
				g.setColor(0);
				g.fillRect(0, 0, screenWidth, screenHeight);
				g.setColor(0xffffff);
				g.drawString("正在载入", screenWidth >> 1, (screenHeight >> 1) - 10, Graphics.TOP | Graphics.HCENTER);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			break;
		case 3:
			cursor3++;
			try {
				loadUiImages();
				animStep = 0;
				pendingKey = 8888;
				cursor3=6;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			break;
		case 4:
			g.setClip(0, 0, screenWidth, screenHeight);
			g.drawImage(background,0,0,20);
			if(animStep<9){
				animStep++;
				pendingKey = 8888;
			}else if(pendingKey != 8888){
				animStep=0;
				cursor3++;
			}
			break;
		case 5:
			// slide the menu entries in from the right, then out to the left
			g.setClip(0, 0, screenWidth, screenHeight);
			g.drawImage(background,0,0,20);
			if(animStep<9)g.setClip(0, 105, screenWidth, 35);
			if(animStep>6){
			for(count=0;count<5;count++){
			drawPanel(g,1,screenWidth-(((animStep<19?animStep:18)-7)*16),38+count*31);
        	g.setClip(0, 0, screenWidth, screenHeight);
        	g.setColor(0xe1d8bf);
			if(animStep<19)g.drawString(mainMenuItems[count],screenWidth+62-((animStep)-7)*16,44+count*31, Graphics.TOP | Graphics.LEFT);
			else g.drawString(mainMenuItems[count],62-((animStep)-18)*30,44+count*31, Graphics.TOP | Graphics.LEFT);
			}
			}
			animStep++;
			if(animStep>=21){
				menuState = 1;
				cursor3 = 0;
				listIndex  = 0;
				pendingKey = 8888;
			}
			break;
		case 6:
			drawBottomBar(g);
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(0xff, 0, 0);
			g.drawString("按任意键继续", screenWidth >> 1, screenHeight - 22, 17);
			if (pendingKey != 8888) {
				menuState = 1;
				cursor3 = 0;
				listIndex  = 0;
				pendingKey = 8888;
			}
			break;
	}
	}
	public void drawBottomBar(Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0);
		g.fillRect(0, screenHeight-10, screenWidth, 10);
		g.drawImage(background,0,0,20);
	}
	

	public void drawBackdrop(Graphics g) {
		drawPanel(g, 5, 0,0);
	}
	private void drawMainMenu(Graphics g) {
		switch(cursor3){
			case 0:
			drawBackdrop(g);
		g.setClip(0, 0, screenWidth, screenHeight);
		int listTop=92;
		for(count=0;count<mainMenuItems.length;count++){
					g.setClip(0, 0, screenWidth, screenHeight);
					g.setColor(0x5A4322);//边框
					if(listIndex==count)g.setColor(0x8C6C44);
					g.fillRoundRect(10, listTop+count*20-1, screenWidth-20, 18,8,8);
					g.setColor(0xE7E4D3);//字
					g.drawString(mainMenuItems[count],screenWidth>>1,listTop+count*20,1|0x10);
		}
		if(pendingKey == -6||pendingKey == KEY_NUM5){
			cursor3=listIndex+1;
			pendingKey = 8888;
		}else if(pendingKey == -2){
			if(listIndex<(5-1)){listIndex++;
			}else listIndex = 0;
			pendingKey = 8888;
		}else if(pendingKey == -1){
			if(listIndex>0){listIndex--;
			}else listIndex = (5-1);
			pendingKey = 8888;
		}
			
			break;
		case 1:
			if(state == 0){
				menuItems = wrapText(storyText, screenWidth - 5, font, '\n');
				offset_y = 1;
				background = null;
				try {
					background2 = Image.createImage("/1.png");
				} catch (Exception ex) {}
				menuState = 100;
			}else cursor3 = 7; 
		break;
		case 2://读取
		if(loadGame()==0)
		cursor3 = 0;
		break;
		case 3://游戏帮助
         if( drawDialog(g,helpText,"游戏帮助")!=0)cursor3 = 0;
		break;
		case 4://关于游戏
         if( drawDialog(g,aboutText,"关于游戏")!=0)cursor3 = 0;
		break;
		case 5://退出游戏
		running = false;
			break;
		case 7:
         if( drawDialog(g,message,"魔法双子星")!=0){
			initTables();
			cursorX = 22;
			cursorY = 18;
			mapToLoad = -1;
			pendingEffectId = -1;
			radarAnimationIndex  = 0;
			changeMap(1);
			animationId = 0;
			instruction = 1;
			}
		break;
		case 66://过渡
		cursor3 = 0;
		break;
	}
	}
	
	public byte drawDialog(Graphics g, String text,String title) {
		final int spacing = 1000;
		final int offsetY = 170;
		final int textX = 32;
		final int textPosY = offsetY - repeat3;
		drawBackdrop(g);
		g.setClip(0, 0, screenWidth, screenHeight);
		int lineCount=0;
		int charCount=0;
		// find where the visible text ends: 7 characters per line, '&' restarts a line, '\n' breaks it
		int i;
		for (i = 0; i < text.length() && lineCount / spacing  < chatState; i++) {
			if(text.charAt(i) == '&')charCount=0;
			if (++charCount >= 7 || text.charAt(i) == '\n') {
				lineCount++; 
				charCount=0;
			}
		}
		if(i<text.length()){
			g.setColor(0x5A4322);//字
			g.setClip(0,85, screenWidth, 197);
			drawText(g, text,textX, textPosY, i, spacing,7);
		}
		repeat3 += 2;
		drawTile(g,211,290-(repeat3%4==0?0:2),6);
		switch (pendingKey) {
			case -7:
				pendingKey = 8888;
				chatState = 0;
				repeat3 = 0;
				return 1;
			case -6:
			case -5:
			case -2:
			case KEY_NUM5:
			repeat3+=10;
			break;
			case -1: 
			repeat3-=40;
			break;
		}
		pendingKey = 8888;
		return 0;
	}
	public void drawTile(Graphics g,final int posX,final int posY,final int index){
			g.setClip(posX, posY, 16, 16);
			 g.drawImage(iconImage,posX-(index%8*16),posY-(index/8*16),Graphics.TOP|Graphics.LEFT);
	}
	private void drawGameState(Graphics g) {
		switch (cursor3) {
			case 0:
				if (ended || isMoving) {
				} else {
					updateMovement();
					switch (controlMode) {
						case 1:
							switch (pendingKey) {
								case -7:
								cursor3 = 1;
								menuCursor = 0;
								pendingKey = 8888;
								menuScroll = 0;
								break;
								case -6:
								cursor3 = 2;
								menuCursor = 0;
								pendingKey = 8888;
							break;
							case KEY_POUND:
									flags[189] = (byte)(1 - flags[189]);
									pendingKey = 8888;
							break;
						}
						break;
					}
			}
			drawFrame2(g);
			drawPanel(g, 0, 0, 0);
			break;
			case 1:
			drawScreen(g);
			break;
			case 2:
				drawBackdrop(g);
				g.setClip(0, 0, screenWidth, screenHeight);
				drawGameMenu(g);
			break;
			case 3:
				g.setClip(0, 0, screenWidth, screenHeight);
				g.setColor(0);
				g.fillRect(0, 0, screenWidth, screenHeight);
				g.setColor(0xffffff);
				g.drawString("读入地图中", screenWidth >> 1, 85, 17);
				cursor3 = 4;
				wipeStep = 0;
			break;
			case 4:
			
			if (wipeStep == 0) {
				changeMap(mapToLoad);
			}
			drawFrame2(g);
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(0);
			g.fillRect(0-((screenWidth) / 20) * (wipeStep), 0, screenWidth >> 1, screenHeight);
			g.fillRect((screenWidth >> 1) + ((screenWidth / 20) * (wipeStep)), 0, screenWidth >> 1, screenHeight);
			
			wipeStep ++;
			
			if (wipeStep >= 10) {
			cursor3 = 0;
			for (index = 0; index < unitCount; ++index) {
				if (units[index] != null) {
					for (cellIndex = 0; cellIndex < (units[index]).triggers.length; ++cellIndex) {
						if ((units[index]).triggers[cellIndex][0] == 188) {
							if ((units[index]).isTriggered(this)) {
								activeSprite = (byte) index;
								(units[activeSprite]).execute(this, null);
							}
						}
					}
				}
			}
			}
			drawPanel(g, 0, 0, 0);
			
			break;
			case 5:
			if( drawDialog(g,helpText,"游戏帮助")!=0)cursor3 = 2;
			break;
		}
	}

	public void drawGameMenu(Graphics g) {
		drawPanel(g,0,0,0);
		g.setClip(0,0,screenWidth,screenHeight);
		int altMenuY = 56;
		int menuY = 80;
		for (count = 0;count < gameMenuItems.length;count++){
			g.setClip(0,0,screenWidth,screenHeight);
			g.setColor(0x5a4322);
			if (menuCursor == count){
				g.setColor(0x8c6c44);
			}
			g.fillRoundRect(10 ,menuY + count*20-1 ,screenWidth-20 ,18,8,8 );
			g.setColor(0xe7e4d3);
			g.drawString(gameMenuItems[count],screenWidth >> 1,menuY + count*20,Graphics.TOP | Graphics.HCENTER );
		}
		switch (pendingKey){
		case -2:
			// Wraps within 0..4, matching the five confirm cases below, whatever gameMenuItems.length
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

		drawOriginX = drawX;
		drawOriginY = drawY;
		windowStartX = (short)aimX;
		windowStartY = (short)aimY;
		// For example, aimX 5 and viewColumns 10 give 17.
		windowEndX = (short)(windowStartX + viewColumns + 2);
		windowEndY = (short)(windowStartY + viewRows + 2);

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

		drawTextLeft(g, classNames[charIndex] + " " + heroStats[charIndex][1] + "级",20,12);

		int sY = 38;
		drawTextLeft(g, "体力  " + heroStats[charIndex][2] + "/" + heroStats[charIndex][4],72,sY);
		drawTextLeft(g, "法力  " + heroStats[charIndex][3] + "/" + heroStats[charIndex][5],72,sY+20);

		int pY = 160;
		// Stats are stored ×10 and shown divided by 10.
		drawTextLeft(g, "攻击  " + heroStats[charIndex][6] / 10,16,pY);
		drawTextLeft(g, "防御  " + heroStats[charIndex][7] / 10,91,pY);
		drawTextLeft(g, "魔法  " + heroStats[charIndex][9] / 10,16,pY+20);
		drawTextLeft(g, "敏捷  " + heroStats[charIndex][8] / 10,91,pY+20);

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
		drawTextCentered(g,"持有物品",(screenWidth >> 1),40);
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
					drawTextCentered(g, descriptions[count], (screenWidth >>1 ), 158);
				}
				drawTextCentered(g, itemNames[findEntity(listOffset + gridSize,0,50)][1], (screenWidth >>1 ),178);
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
				drawTextCentered(g,"当前装备 " + itemNames[current][0],(screenWidth >>1 ),158);
				if (current >= 40){
					drawTextCentered(g,attributeNames[itemStats[current][2]-1]+ " 需法力" + itemStats[current][3],(screenWidth >>1 ),178);
				}else{
					drawTextCentered(g,itemNames[current][1]+ " " + attributeNames[itemStats[current][2]-1],(screenWidth >>1 ),178);
				}
			}else{
				drawTextCentered(g,"当前无装备",(screenWidth >>1 ),158);
			}
		}

		g.setColor(0xe7dbbf);
		if (loadState < 10){
			drawTextCentered(g,"物品 可使用",(screenWidth >>1 ),170);
			g.setColor(0xe7dbbf);
		}
		drawTextCentered(g,itemNames[loadState][0],(screenWidth >>1 ),40);
		g.setColor(0xdece8e);
		g.fillRoundRect(12,61,screenWidth - 24,17,15,15);
		g.fillRoundRect(12,86,screenWidth - 24,55,15,15);
		if (loadState > 9 && loadState != 46){
			if (loadState >= 40){
				drawTextCentered(g,attributeNames[itemStats[loadState][2]-1]+ " 需法力" + itemStats[loadState][3],(screenWidth >>1 ),62);
			}else{
				drawTextCentered(g,itemNames[loadState][1]+ " " + attributeNames[itemStats[loadState][2]-1],(screenWidth >>1 ),62);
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

    public void adjustStat(byte slot, byte itemId)
    {
        // Slot 5 sets column 2 outright. In battle (menuState 3) it takes damage; otherwise it is
        // a random 1..column4/2, e.g. 1..20 for 40. Column 4 must be at least 2 or the modulus is
        // zero.
        if(slot == 5)
            if(menuState == 3)
                heroStats[itemId][2] = (short)damage;
            else
                heroStats[itemId][2] = (short)(Math.abs(random.nextInt()) % (heroStats[itemId][4] / 2) + 1);
        // Slots 0..2 add to column 2 and slots 3..4 add to column 3. Both are then capped by
        // columns 4 and 5.
        if(slot >= 0 && slot <= 2)
            heroStats[itemId][2] += itemStats[slot][1];
        if(slot >= 3 && slot < 5)
            heroStats[itemId][3] += itemStats[slot][1];
        if(heroStats[itemId][2] > heroStats[itemId][4])
            heroStats[itemId][2] = heroStats[itemId][4];
        if(heroStats[itemId][3] > heroStats[itemId][5])
            heroStats[itemId][3] = heroStats[itemId][5];
        // Slots 6..9 add ten times the item value to the column of the same number. This runs
        // after the caps, so it is not capped.
        if(slot >= 6 && slot < 10)
            heroStats[itemId][slot] += itemStats[slot][1] * 10;
    }

    /**
     * Returns the position, within start..end, of the itemType-th row (counting from 0) whose
     * column 0 is positive. Rows at zero or below are skipped. For example, column 0 values 0, 3,
     * 0, 5 with start 0 and itemType 1 give 3.
     */
    public int findEntity(int itemType, int start, int end)
    {
        int itemIdx = 0;
        if(itemType < 0)
            return -1;
        // This also leaves cellIndex at the result, or at end + 1 when nothing matches.
        for(cellIndex = start;cellIndex <= end;cellIndex++)
        {
            if(itemIdx == itemType && itemStats[cellIndex][0] > 0)
                return cellIndex;
            if(itemStats[cellIndex][0] > 0)
                itemIdx++;
        }

        return -1;
    }

    // fbIndex bit 1 / bit 2: the view does not follow the cursor along x / y
    public void computeFlags()
    {
        fbIndex = 0;
        // playerFacing holds the facing set by updateMovement: 1 is x-1,y+1; 2 is x+1,y-1; 3 is x+1,y+1;
        // 4 is x-1,y-1. Any other value leaves both flags clear.
        switch(playerFacing) {
        default:
            break;

        case 1: // '\001'
            // && binds tighter than ||. The y flag is set when the view bottom passes the map, or
            // when aimY is negative and cursorY - aimY is below cursorViewY.
            if(windowEndY > mapHeight || aimY < 0 && (cursorY - aimY) < cursorViewY)
                fbIndex |= 2;
            if(aimX < 0 || (cursorX - aimX) > cursorViewX + 1)
                fbIndex |= 1;
            break;

        case 2: // '\002'
            if(aimY < 0 || (cursorY - aimY) > cursorViewY + 1)
                fbIndex |= 2;
            if(aimX < 0 && (cursorX - aimX) < cursorViewX + 1 || windowEndX > mapWidth)
                fbIndex |= 1;
            break;

        case 3: // '\003'
            if(aimX < 0 && (cursorX - aimX) < cursorViewX + 1 || windowEndX > mapWidth)
                fbIndex |= 1;
            if(windowEndY > mapHeight || aimY < 0 && (cursorY - aimY) < cursorViewY)
                fbIndex |= 2;
            break;

        case 4: // '\004'
            if(aimX < 0 || (cursorX - aimX) > cursorViewX + 1)
                fbIndex |= 1;
            if(aimY < 0 || (cursorY - aimY) > cursorViewY + 1)
                fbIndex |= 2;
            break;
        }
    }

    public void drawMap2(Graphics g)
    {
        computeFlags();
        if((fbIndex & 1) > 0)
            drawOriginX = -16;
        if((fbIndex & 2) > 0)
            drawOriginY = -8;
        drawX = drawOriginX;
        drawY = drawOriginY;
        for(cellY = windowStartY; cellY < windowEndY; cellY++)
        {
            for(cellX = windowStartX; cellX < windowEndX; cellX++)
            {
                g.setClip(drawX, drawY, 16, 8);
                if(cellX < 0 || cellY < 0 || cellX >= mapWidth || cellY >= mapHeight)
                {
                    g.setColor(0);
                    g.fillRect(drawX, drawY, 16, 8);
                    drawX += 16;
                    // The advance is repeated here because continue skips the one at the end of
                    // the loop.
                    continue;
                }
                // This finds the tile's sheet cell. With tilesPerRow 8, tile 19 is row 2, column
                // 3, so the sheet is drawn 48 px left and 16 px up and the 16x8 clip shows only
                // that cell. Anchor 20 is Graphics.TOP | Graphics.LEFT.
                tileRow = tileMap[cellX][cellY] / tilesPerRow;
                tileColumn = tileMap[cellX][cellY] - tileRow * tilesPerRow;
                if(tileMap[cellX][cellY] >= 0)
                {
                    g.drawImage(backgroundImage2, drawX - (tileColumn << 4), drawY - (tileRow << 3), 20);
                } else
                {
                    g.setColor(0);
                    g.fillRect(drawX, drawY, 16, 8);
                }
                // Overlay tiles are not drawn on cells whose collision value is 2.
                if(flagTiles[cellX][cellY] >= 0 && collisionMap[cellX][cellY] != 2)
                    if(flagTiles[cellX][cellY] == 111)
                    {
                        // Value 111 uses a taller 18x30 window that reaches 21 px above the cell.
                        g.setClip(drawX, drawY - 21, 18, 30);
                        g.drawImage(images[0], drawX - 54, drawY - 21, 20);
                    } else
                    {
                        tileRow = flagTiles[cellX][cellY] / tilesPerRow;
                        tileColumn = flagTiles[cellX][cellY] - tileRow * tilesPerRow;
                        g.drawImage(arrowImage, drawX - (tileColumn << 4), drawY - (tileRow << 3), 20);
                    }
                drawX += 16;
            }

            drawX = drawOriginX;
            drawY += 8;
        }

    }

    /**
     * While controlMode is 2, each call shifts the sprite 4 px in x and 2 px in y. After 4 calls
     * that is 16 by 8 px, one tile, and the cell coordinates are committed.
     */
    public void updateMovement()
    {
        if(controlMode == 2)
        {
            walkStep++;
            switch(playerFacing)
            {
            default:
                break;

            case 1: // '\001'
                offsetY += 2;
                offsetX -= 4;
                break;

            case 2: // '\002'
                offsetY -= 2;
                offsetX += 4;
                break;

            case 3: // '\003'
                offsetX += 4;
                offsetY += 2;
                break;

            case 4: // '\004'
                offsetX -= 4;
                offsetY -= 2;
                break;
            }
            if(walkStep >= 4)
            {
                walkStep = 0;
                controlMode = 1;
                // Flags are taken before the cursor moves, so aimX and aimY only change on an axis
                // the view still follows.
                computeFlags();
                switch(playerFacing)
                {
                case 1: // '\001'
                    if((fbIndex & 2) == 0)
                        aimY++;
                    if((fbIndex & 1) == 0)
                        aimX--;
                    cursorY++;
                    cursorX--;
                    break;

                case 2: // '\002'
                    if((fbIndex & 2) == 0)
                        aimY--;
                    if((fbIndex & 1) == 0)
                        aimX++;
                    cursorY--;
                    cursorX++;
                    break;

                case 3: // '\003'
                    if((fbIndex & 2) == 0)
                        aimY++;
                    if((fbIndex & 1) == 0)
                        aimX++;
                    cursorY++;
                    cursorX++;
                    break;

                case 4: // '\004'
                    if((fbIndex & 2) == 0)
                        aimY--;
                    if((fbIndex & 1) == 0)
                        aimX--;
                    cursorY--;
                    cursorX--;
                    break;
                }
                offsetX = offsetY = 0;
                activeSprite = findUnitIndex(cursorX, cursorY, 1);
                if(activeSprite != -1)
                    units[activeSprite].activate(this, null);
                else
                if(stepsSinceBattle >= (25 - encounterRate / 10) / 3)
                {
                    if(rollPercent(encounterRate))
                    {
                        stepsSinceBattle = 0;
                        // One to three enemies are added. enemyKinds must be positive, since it
                        // is the modulus that picks an entry of enemyIds.
                        count = (Math.abs(random.nextInt()) % 3 + 1);
                        resetState();
                        for(index = 0;index < count;index++)
                        {
                            current = Math.abs(random.nextInt()) % enemyKinds;
                            addPartyMember(enemyIds[current]);
                        }

                        prepareBattle();
                        // Returning here skips key handling, so no new step starts on the step
                        // that began a battle.
                        return;
                    }
                } else
                {
                    stepsSinceBattle++;
                }
            }
        }
        // Keys are read only between steps, when the step counter is back at 0.
        if(walkStep == 0)
        {
            switch(pendingKey)
            {
            case -1: // '\377'
                if(isPassable(cursorX + 1, cursorY - 1))
                {
                    offsetY = 0;
                    controlMode = 2;
                }
                // Facing changes even when the target cell is blocked.
                playerFacing = 2;
                break;

            case -2: // '\376'
                if(isPassable(cursorX - 1, cursorY + 1))
                {
                    offsetY = 0;
                    controlMode = 2;
                }
                playerFacing = 1;
                break;

            case -3: // '\375'
                if(isPassable(cursorX - 1, cursorY - 1))
                {
                    offsetX = 0;
                    controlMode = 2;
                }
                playerFacing = 4;
                break;

            case -4: // '\374'
                if(isPassable(cursorX + 1, cursorY + 1))
                {
                    offsetX = 0;
                    controlMode = 2;
                }
                playerFacing = 3;
                break;

            case KEY_NUM5:
            {
                // cell in front of the cursor in the facing direction
                short targetX = cursorX;
                short targetY = cursorY;
                switch(playerFacing)
                {
                default:
                    break;

                case 1: // '\001'
                    targetX--;
                    targetY++;
                    break;

                case 2: // '\002'
                    targetY--;
                    targetX++;
                    break;

                case 3: // '\003'
                    targetX++;
                    targetY++;
                    break;

                case 4: // '\004'
                    targetX--;
                    targetY--;
                    break;
                }
                activeSprite = findUnitIndex(targetX, targetY, 0);
                if(activeSprite != -1)
                    units[activeSprite].activate(this, null);
                // 8888 matches no key case, so it marks the key as handled.
                pendingKey = 8888;
                break;
            }
            }
        }
    }

    public void resetState()
    {
        for(index = 0; index < 6; index++)
            order[index] = 0;

        for(index = 0; index < 3; index++)
        {
            for(cellIndex = 0; cellIndex < 2; cellIndex++)
                partyStats[index][cellIndex] = 0;

        }

        for(index = 0; index < 3; index++)
        {
            for(cellIndex = 0; cellIndex < 6; cellIndex++)
                if(cellIndex == 1)
                    battleSlots[index][cellIndex] = -1;
                else
                    battleSlots[index][cellIndex] = 0;

        }

        // Column 1 is set to -1 so no enemy counts as present until addPartyMember fills its row.
        // battleSlots needs a fourth row.
        battleSlots[3][0] = -1;
    }

    public void addPartyMember(int p)
    {
        // A row counts as free while its column 0 is below 3, so ids 0..2 are overwritten by the
        // next call. When all three rows are taken, the member is dropped.
        for(index = 0; index < 3; index++)
            if(battleSlots[index][0] < 3)
            {
                battleSlots[index][0] = (short)p;
                // Columns 1..4 copy cardData[p][0..3]. Column 1 is the presence test and column 4
                // the sort key used by sortOrder.
                for(cellIndex = 1; cellIndex < 5; cellIndex++)
                    battleSlots[index][cellIndex] = cardData[p][cellIndex - 1];

                return;
            }

    }

    // Orders heroes (0..2) and enemies (10..12) by stat 8 / slot value 4
    public void sortOrder(int size)
    {
        if(size == 0)
        {
            cellIndex = 0;
            for(index = 0; index < 3; index++)
                if(heroStats[index][0] > 0)
                    order[cellIndex++] = (byte)index;

            for(index = 0; index < 3; index++)
                if(battleSlots[index][1] > 0)
                    order[cellIndex++] = (byte)(index + 10);

            orderCount = (byte)cellIndex;
        }
        // This is an exchange sort over positions size to orderCount-1. Swapping whenever the
        // scanned key is smaller leaves the largest key first, so keys 5, 9, 7 end as 9, 7, 5.
        // Positions before size are left as they are.
        for(index = size; index < orderCount; index++)
        {
            for(cellIndex = size; cellIndex < orderCount; cellIndex++)
            {
                short k;
                short i;
                // Entries below 3 are hero rows. Enemy entries hold 10 plus their battleSlots row.
                if(order[index] < 3)
                    k = heroStats[order[index]][8];
                else
                    k = battleSlots[order[index] - 10][4];
                if(order[cellIndex] < 3)
                    i = heroStats[order[cellIndex]][8];
                else
                    i = battleSlots[order[cellIndex] - 10][4];
                if(i < k)
                {
                    short t = order[index];
                    order[index] = order[cellIndex];
                    order[cellIndex] = (byte)t;
                }
            }

        }

    }

    public void prepareBattle()
    {
        sortOrder(0);
        charIndex = 0;
        menuState = 3;
        cursor3 = 0;
        bgmVolume = 0;
    }

    /**
     * g.translate is cumulative, so every enter must be paired with a leave. drawScene undoes the
     * shift around the inventory screens and restores it afterwards.
     */
    public void translateView(Graphics g, boolean isEnter)
    {
        if(isEnter)
        {
            g.translate(32, 110);
            inBattle = true;
        } else
        {
            g.translate(-32, -110);
            inBattle = false;
        }
    }

    private void drawScene(Graphics g)
    {
        frameCounter = (frameCounter + 1) % 6;
        switch(cursor3)
        {
        default:
            break;
        case 1: // '\001'
            drawBattleMenu(g);
            break;

        case 2: // '\002'
            translateView(g, false);
            switch(cursorMode)
            {
            default:
                break;

            case 1: // '\001'
                drawInventory(g);
                break;

            case 2: // '\002'
                drawEquipment(g);
                break;
            }
            translateView(g, true);
            break;

        case 0: // '\0'
            // The intro runs over 6 frames. The background starts 25 px left at bgmVolume 0 and
            // reaches 0 at bgmVolume 5, while heroes slide in from positions[0][0] px further
            // left. Enemies stay in place.
            if(bgmVolume < 6)
            {
                drawBackground(g, -(5 - bgmVolume) * 5);
                for(index = 0; index < 3; index++)
                {
                    if(heroStats[index][0] > 0)
                        drawUnit(g, positions[index][0] - positions[0][0] * (5 - bgmVolume) / 5, positions[index][1], index, 0, 0, 0);
                    if(battleSlots[index][1] > 0)
                        drawUnit(g, positions[index + 3][0], positions[index + 3][1], battleSlots[index][0], 0, 0, 0);
                }

                bgmVolume++;
                drawHud(g);
            } else
            {
                drawBackground(g, 0);
                for(index = 0; index < 3; index++)
                {
                    if(heroStats[index][0] > 0)
                        drawUnit(g, positions[index][0] - positions[0][0] * 0 / 5, positions[index][1], index, 0, 0, 0);
                    if(battleSlots[index][1] > 0)
                        drawUnit(g, positions[index + 3][0] - 0, positions[index + 3][1], battleSlots[index][0], 0, 0, 0);
                }

                bgmVolume++;
                drawHud(g);
                assignSlot((byte)-1, (byte)-1, (byte)0);
                // cursor3 1 hands over to the command menu, and clearing pendingKey drops any key
                // pressed during the intro.
                cursor3 = 1;
                pendingKey = 8888;
            }
            break;

        case 4: // '\004'
            drawCommands(g);
            break;

        case 6: // '\006'
            showResult(g);
            break;

        case 7: // '\007'
            renderBattle(g);
            break;

        case 5: // '\005'
            renderTurn(g);
            drawHud(g);
            break;
        }
    }

    public void drawBattleMenu(Graphics g)
    {
        drawBackground(g, 0);
        for(index = 0; index < 3; index++)
            if(heroStats[index][0] > 0)
                drawUnit(g, positions[index][0], positions[index][1], index, 0, 0, index != charIndex ? 0 : 1);

        for(index = 0; index < 3; index++)
            if(battleSlots[index][1] > 0)
                drawUnit(g, positions[index + 3][0], positions[index + 3][1], battleSlots[index][0], 0, 0, 0);

        drawHud(g);
        drawSlots(g, 0);
        // hurtFlag is the command cursor 0..3 and wraps at both ends.
        switch(pendingKey)
        {
        case -3: // '\375'
            hurtFlag--;
            if(hurtFlag < 0)
                hurtFlag = 3;
            break;

        case -4: // '\374'
            hurtFlag++;
            if(hurtFlag > 3)
                hurtFlag = 0;
            break;

        case KEY_NUM5:
        case -6: 
            switch(hurtFlag)
            {
            case 1: // '\001'
                current = heroStats[charIndex][23];
                if(current <= 0)
                {
                    appendMessage("\u6ca1\u6709\u88c5\u5907\u9b54\u6cd5\u4e66", -1);
                }
                else if(heroStats[charIndex][3] < itemStats[current][3])
                {
                    appendMessage("\u6cd5\u529b\u4e0d\u8db3", -1);
                }
                else
                {
                    // Even item ids start aimed at the first enemy present, or 10 if none. Odd ids
                    // set curSkill to -1, for which drawCommands draws no single enemy target.
                    if(current % 2 == 0)
                    {
                        curSkill = 10;
                        for(index = 0; index < 3; index++)
                            if(battleSlots[index][1] > 0)
                            {
                                curSkill = (byte)(10 + index);
                                break;
                            }
                    } else
                    {
                        curSkill = -1;
                    }
                    brightness = 2;
                    cursor3 = 4;
                }
                break;

            case 2: // '\002'
                cursorMode = 1;
                cursor3 = 2;
                break;

            case 0: // '\0'
                cursor3 = 4;
                brightness = 0;
                curSkill = 10;
                for(index = 0; index < 3; index++)
                    if(battleSlots[index][1] > 0)
                    {
                        curSkill = (byte)(10 + index);
                        break;
                    }

                break;

            case 3: // '\003'
                current = charIndex;
                // This steps back to the nearest earlier hero whose columns 0 and 2 are positive.
                // From hero 2, a fallen hero 1 is skipped. Hero 0 cannot step back.
                switch(charIndex)
                {
                default:
                    break;

                case 2: // '\002'
                    if(heroStats[1][0] > 0 && heroStats[1][2] > 0)
                    {
                        charIndex--;
                        break;
                    }
                    if(heroStats[0][0] > 0 && heroStats[0][2] > 0)
                        charIndex -= 2;
                    break;

                case 1: // '\001'
                    if(heroStats[0][0] > 0 && heroStats[0][2] > 0)
                        charIndex--;
                    break;
                }
                if(current != charIndex)
                {
                    // Only when the cursor moved: the itemStats row recorded in partyStats for the
                    // newly selected hero gets its column 0 count raised by one. A negative entry
                    // is skipped, and so is a magic badge (20 and up), which was never taken.
                    if(partyStats[charIndex][1] >= 0 && partyStats[charIndex][1] < 20)
                        itemStats[partyStats[charIndex][1]][0]++;
                }
                break;
            }
            break;
        }
        pendingKey = 8888;
    }

    public void drawCommands(Graphics g)
    {
        drawBackground(g, 0);
        for(index = 0; index < 3; index++)
            if(heroStats[index][0] > 0)
                switch(brightness)
                {
                case 1: // '\001'
                    drawUnit(g, positions[index][0], positions[index][1], index, 0, 0, index != curSkill ? 0 : 3);
                    break;

                case 0: // '\0'
                case 2: // '\002'
                    drawUnit(g, positions[index][0], positions[index][1], index, 0, 0, index != charIndex ? 0 : 1);
                    break;
                }

        if(curSkill >= 0)
            for(index = 0; index < 3; index++)
                if(battleSlots[index][0] > 0 && battleSlots[index][1] > 0)
                    switch(brightness)
                    {
                    case 1: // '\001'
                        drawUnit(g, positions[index + 3][0], positions[index + 3][1], battleSlots[index][0], 0, 0, 0);
                        break;

                    case 0: // '\0'
                    case 2: // '\002'
                        drawUnit(g, positions[index + 3][0], positions[index + 3][1], battleSlots[index][0], 0, 0, index != curSkill - 10 ? 0 : 2);
                        break;
                    }
        else
            drawTargetSprites(g, 3, 0, 0, 2);
        // blink alternates between 0 and 1 each frame.
        blink = (byte)((blink + 1) % 2);
        drawHud(g);
        drawSlots(g, 1);
        // With curSkill -1 there is no target to move, so only 53, -6 and -7 are acted on.
        if(curSkill == -1 && pendingKey != KEY_NUM5 && pendingKey != -6 && pendingKey != -7)
        {
            pendingKey = 8888;
            return;
        }
        switch(pendingKey)
        {
        default:
            break;

        case -7: 
            cursor3 = 1;
            break;

        // This moves among enemies 10..12 present in battleSlots, skipping an empty row, without
        // wrapping.
        case -3: // '\375'
            switch(curSkill)
            {
            default:
                break;

            case 11: // '\013'
                if(battleSlots[0][1] > 0)
                    curSkill--;
                break;

            case 12: // '\f'
                if(battleSlots[1][1] > 0)
                    curSkill--;
                else
                if(battleSlots[0][1] > 0)
                    curSkill -= 2;
                break;
            }
            break;

        case -4: // '\374'
            switch(curSkill)
            {
            default:
                break;

            case 10: // '\n'
                if(battleSlots[1][1] > 0)
                    curSkill++;
                else
                if(battleSlots[2][1] > 0)
                    curSkill += 2;
                break;

            case 11: // '\013'
                if(battleSlots[2][1] > 0)
                    curSkill++;
                break;
            }
            break;

        case KEY_NUM5:
        case -6: 
            switch(brightness)
            {
            default:
                break;

            case 0: // '\0'
                current = -1;
                break;

            case 2: // '\002'
                // Item commands pass the equipped item id, and a -1 target becomes 13. Attack
                // passes -1 as the item.
                current = heroStats[charIndex][23];
                if(curSkill == -1)
                    curSkill = 13;
                break;
            }
            assignSlot((byte)charIndex, (byte)current, curSkill);
            break;
        }
        pendingKey = 8888;
    }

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
						damage = this.applyAttackModifier(itemStats[heroStats[current][20]][2], cardData[battleSlots[cellIndex][0]][11], damage);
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
	public void drawTextCentered(Graphics graphics,  String text, int x, int y) {
		this.drawOutlinedText(graphics, text, x, y, 16777179, 8937510, 17);
	}

	/**
	 * Anchor 20 is TOP|LEFT.
	 */
	public void drawTextLeft( Graphics graphics,  String text,  int x,  int y) {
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
				if (rollPercent(cardData[battleSlots[attacker][0]][10])) {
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

    public void showResult(Graphics g) {
		String resultText = "";
        switch (this.battleResult) {
            case 1:
				resultText += "战斗获胜！";
				this.gc = 0;
                this.index = 0;
                this.expRange = 0;
                while (this.index  < 3) {
					if (this.battleSlots[this.index][0] > 0) {
						this.gc += this.cardData[this.battleSlots[this.index][0]][4];
						// At most one drop per enemy slot: the second item is rolled only if the
						// first roll fails.
						if (rollPercent(this.cardData[this.battleSlots[this.index][0]][6])) {
							resultText += "获得" + this.itemNames[this.cardData[this.battleSlots[this.index][0]][5]][0] + "，";
							this.itemStats[this.cardData[this.battleSlots[this.index][0]][5]][0]++;
						} else if (rollPercent(this.cardData[this.battleSlots[this.index][0]][8])) {
							resultText += "获得" + this.itemNames[this.cardData[this.battleSlots[this.index][0]][7]][0] + "，";
							this.itemStats[this.cardData[this.battleSlots[this.index][0]][7]][0]++;
						}
					}
					this.index++;
					// expRange is shared scratch state, and drawSprites overwrites it, so its
					// value here does not outlive the next draw.
					this.expRange += 1;
				}
				resultText += "得到" + this.gc + "点经验值！";
                this.index = 0;
                while (this.index  < 3) {
                    if (this.heroStats[this.index][0] > 0 && this.heroStats[this.index][2] > 0) {
						// Every hero who is present and alive is set back to 1. Downed heroes
						// receive no experience.
						this.heroStats[this.index][0] = 1;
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
							resultText += this.classNames[this.index] + "等级上升至" + this.heroStats[this.index][1] + "级！";
						}
					}
					this.index++;
				}
                break;
            case 2:
				resultText += "一切都结束了。";
                break;
        }
		// If battleResult is neither 1 nor 2, an empty message is still posted.
		this.cursor3 = 7;
		appendMessage(resultText, -1);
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
		idx++;
		while (idx  < 3 &&  (this.heroStats[idx][0] <= 0 || this.heroStats[idx][2] <= 0)) {
            idx++;
        }
        this.charIndex = idx;
		// Once every hero has chosen, the selection wraps to hero 0 and the turn-resolution state
		// is reset.
		if (this.charIndex >= 3) {
			this.charIndex = 0;
			this.cursor3  = 5;
			this.potionSlot = 0;
			this.frame = 0;
			this.chapter = -1;
			this.animFrame2 = 0;
		}
		// The item is spent when it is chosen, not when the turn resolves. Only indices 0 to 19
		// are counted.
		if (itemIdx >= 0 && itemIdx < 20)
			this.itemStats[itemIdx][0]--;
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
				drawTextCentered(g, formatPlayTime(), SW, 9);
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
        // The scan continues past a match, so the last matching unit among the first unitCount entries
        // is returned, or -1 if none matches.
        while ((this.index & 0xFF) < this.unitCount) {
            if (this.units[this.index ] != null && this.units[this.index ].posX == ID1 && this.units[this.index ].posY == ID2 && this.units[this.index ].type == Type && this.units[this.index ].isActive(this)) {
                currentIndex = (byte) this.index;
            }
            this.index++;
        }
        return currentIndex;
    }

    public boolean isPassable(int x, int y) {
        // Cells outside the map count as blocked, as do tiles marked 1.
        if (x >= 0 && x < this.mapWidth && y >= 0 && y < this.mapHeight && this.collisionMap[x][y] != 1) {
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
		// Each playerFacing value selects a 54-pixel-wide block of the sprite strip, and walkStep
		// picks an 18-pixel column inside it while walking (controlMode 2).
		this.spriteOffset = (this.playerFacing - 1) * 54;
		switch (this.controlMode) {
			case 1:
				g.drawImage(this.images[(this.flags[189])], this.drawStartX - this.spriteOffset, this.drawStartY, 20);
				break;
			case 2:
				switch (this.walkStep) {
					case 0:
						g.drawImage(this.images[(this.flags[189] )], this.drawStartX - this.spriteOffset - 0, this.drawStartY, 20);
						break;
					case 1:
						g.drawImage(this.images[(this.flags[189])], this.drawStartX - this.spriteOffset - 18, this.drawStartY, 20);
						break;
					case 2:
						g.drawImage(this.images[(this.flags[189])], this.drawStartX - this.spriteOffset - 0, this.drawStartY, 20);
						break;
					case 3:
						g.drawImage(this.images[(this.flags[189] )], this.drawStartX - this.spriteOffset - 36, this.drawStartY, 20);
						break;
				}
				break;
		}
		// redraw the tiles of cells marked 2 over the sprite
		this.drawX = this.drawOriginX;
		this.drawY = this.drawOriginY;
		for (this.overlayCellY = this.windowStartY; this.overlayCellY < this.windowEndY; this.overlayCellY++) {
			for (this.overlayCellX = this.windowStartX; this.overlayCellX < this.windowEndX; this.overlayCellX++) {
                if (this.overlayCellX >= 0 && this.overlayCellY >= 0 && this.overlayCellX < this.mapWidth && this.overlayCellY < this.mapHeight) {
					if (this.flagTiles[this.overlayCellX][this.overlayCellY] >= 0 &&  this.collisionMap[this.overlayCellX][this.overlayCellY] == 2) {
						g.setClip(this.drawX, this.drawY, 16, 8);
						// A flagTiles value packs a tile of arrowImage as row * 8 + column. For
						// example, 19 gives row 2 and column 3, so the image is drawn 48 pixels
						// left and 16 pixels up to bring that 16x8 tile under the clip.
						this.tileRow = this.flagTiles[this.overlayCellX][this.overlayCellY] >> 3;
						this.tileColumn = this.flagTiles[this.overlayCellX][this.overlayCellY] - (this.tileRow << 3);
						g.drawImage(this.arrowImage, this.drawX - (this.tileColumn << 4), this.drawY - (this.tileRow << 3), 20);
					}
					// drawX advances for off-map cells as well, so later columns stay aligned with
					// the window.
					this.drawX += 16;
				} else {
					this.drawX += 16;
				}
			}
			this.drawX = this.drawOriginX;
			this.drawY += 8;
		}
	}

    public void releaseResources() {
        this.tileMap = null;
        this.collisionMap = null;
		this.flagTiles = null;
		this.drawX = 0;
		this.drawY = 0;
        this.bgImage = null;
		this.units = null;
		System.gc();
	}

	public void loadMap() {
		DataInputStream dataInput = null;
		try {
			// Maps below 10 get a leading zero in the file name
			String levelId = mapIndex < 10 ? "map0" + mapIndex + ".dat"
					: "map" + mapIndex + ".dat";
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

			tileMap = new byte[mapWidth][mapHeight];
			collisionMap = new byte[mapWidth][mapHeight];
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
							// lastCell keeps the last literal tile, which is what a run repeats.
							lastCell[0] = tileType;
							lastCell[1] = dataInput.readByte();
							lastCell[2] = dataInput.readByte();
						}
					}

					tileMap[outerIndex][innerIndex] = lastCell[0];
					collisionMap[outerIndex][innerIndex] = lastCell[1];
					flagTiles[outerIndex][innerIndex] = lastCell[2];

				}
			}
			
			enemyKinds = dataInput.readByte();
			encounterRate = (short) (dataInput.readByte() * 10);
			
			difficulty = 0;
			// difficulty counts how many of the five entries are 3 or more; any nonzero count
			// makes bgImage load below.
			for (outerIndex = 0; outerIndex < 5; outerIndex++) {
				enemyIds[outerIndex] = dataInput.readByte();
				if (enemyIds[outerIndex] >= 3) {
					difficulty++;
				}
			}
			// each unit's fields must be read in exactly this order
			unitCount = dataInput.readByte();
			
			units = new Sprite[unitCount];
			
			for (outerIndex = 0; outerIndex < unitCount; outerIndex++) {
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
					dataInput.readFully(nameBuf, 0, nameBuf.length);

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

		// mapImageSet remembers the image set in use so consecutive maps with the same set skip
		// reloading; map 0 and maps above 13 keep whatever set is loaded.
		switch (mapIndex) {
		case 1:
		case 2:
		case 3:
		case 4:
		case 6:
		case 8:
		case 9:
			if (mapImageSet != 0) {
				loadImageSet((byte)0);
				mapImageSet = 0;
			}
			break;
		case 5:
			if (mapImageSet != 1) {
				loadImageSet((byte)1);
				mapImageSet = 1;
			}
			break;
		case 7:
			if (mapImageSet != 2) {
				loadImageSet((byte)2);
				mapImageSet = 2;
			}
			break;
		case 10:
		case 11:
			if (mapImageSet != 3) {
				loadImageSet((byte)3);
				mapImageSet = 3;
			}
			break;
		case 12:
		case 13:
			if (mapImageSet != 4) {
				loadImageSet((byte)4);
				mapImageSet = 4;
			}
			break;
		}
	}

	/**
	 * Runs in two passes: with mapLoading at 0 it only sets up the loading state and returns; the
	 * next call loads the map and positions the view.
	 */
	public void changeMap(int mapId) {

		if (mapLoading == 0) { // Map loading complete
			// Reentering the same map sets mapLoaded to 1, so the map file is not read again but
			// the view is still recomputed.
			if (mapIndex != mapId) {
				releaseResources(); // release previous resources
				mapIndex = mapId;
				mapLoaded = 0; // Require loading map
			} else
				mapLoaded = 1;
			
			menuState = 2;
			cursor3 = 3;
			
			mapLoading = 1; // Start map loading
			return;
		}
		
		if (mapLoaded == 0)
			loadMap(); // load
		System.gc(); // free memory

		offsetX = 0;
		offsetY = 0;
		controlMode = 1;
		
		walkStep = 0;
		// 8888 means no key is pending.
		pendingKey = 8888;
		mapLoading = 0; // Complete map loading
		
		// The view origin is placed so the cursor sits cursorViewX columns and cursorViewY rows in from
		// the edge.
		aimX = cursorX - cursorViewX-1;
		aimY = cursorY - cursorViewY-1;

		// outerIndex marks that the view was clamped at the near edge
		outerIndex = 0;
		
		if (aimX <= -1) { // Reach left
			aimX = -1;
			outerIndex = 1;
		}
			
		
		// If the view was clamped left and is still wider than the map, it is centred instead:
		// viewColumns 10 and mapWidth 8 give -1 - (12 - 8) / 2 = -3.
		if (aimX + viewColumns+2 > mapWidth-1) { // Reach right
			if (outerIndex == 1)
				aimX = aimX - (viewColumns+2 - mapWidth)/2;
			else
				aimX = mapWidth - (viewColumns+1) ;
		}
		outerIndex = 0;
		
		if (aimY <= -1) { // Reach top
			aimY = -1;
			outerIndex = 1;
		}
		
		// The bottom test uses >= while the right test uses >, so the two edges clamp at different
		// points.
		if (aimY + viewRows + 2 >= mapHeight - 1) { // Reach bottom
			if (outerIndex == 1)
				aimY = aimY - (viewRows+2 - mapHeight)/2;
			else
				aimY = mapHeight  -  (viewRows + 1);
		}
		
	}

	public void loadImageSet(byte type) {
		// loadedImageSet caches the loaded set; a repeat request does nothing.
		if (this.loadedImageSet == type)
			return;
		this.loadedImageSet = type;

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

				dataInput.readFully(nameBuf, 0, nameBuf.length);

				String fileName = new String(nameBuf, "ISO8859_1");
				
				int dataLen = dataInput.readInt();
				byte[] dataBuf = new byte[dataLen];
				dataInput.readFully(dataBuf, 0, dataBuf.length);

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
				
				dataInput.readFully(nameBuf, 0, nameBuf.length);
				
				String fileName = new String(nameBuf, "ISO8859_1");
				
				int dataLen = dataInput.readInt();
				byte[] dataBuf = new byte[dataLen];
				dataInput.readFully(dataBuf, 0, dataBuf.length);
			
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
		case KEY_NUM5:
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
			outputStream.writeByte(mapIndex);
			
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

			for (outerIndex = 0; outerIndex < heroStats.length; outerIndex++) {
				for (innerIndex = 0; innerIndex < heroStats[0].length; innerIndex++)
					outputStream.writeShort(heroStats[outerIndex][innerIndex]);
				
				outputStream.writeInt(classBonus[outerIndex]);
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
			errorMessage = "";
			appendMessage("保存失败", -1);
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
			
			for (outerIndex = 0; outerIndex < heroStats.length; outerIndex++) {
				for (innerIndex = 0; innerIndex < heroStats[0].length; innerIndex++)
					heroStats[outerIndex][innerIndex] = dataInput.readShort();
				classBonus[outerIndex] = dataInput.readInt();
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
			mapIndex = -1;
			mapImageSet = -1;

			// Clearing mapLoading makes changeMap run its setup pass.
			mapLoading = 0;
			changeMap(this.savedMap);

			return 1;
			}
			rs.closeRecordStore();
			errorMessage = "";
			appendMessage("没有进度", -1);
			return 0;	
		} catch (Exception e) {
			
		}
		return 0;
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
				dataInput.readFully(nameBuf, 0, nameBuf.length);
				String fileName = new String(nameBuf, "ISO8859_1");
				int dataLen = dataInput.readInt();
				// Non-matching entries are skipped by their length; null is returned when no entry
				// matches.
				if (fileName.equals(filename)) {

					byte[] dataBuf = new byte[dataLen];
					dataInput.readFully(dataBuf, 0, dataBuf.length);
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
		if (pendingKey == -5) pendingKey = KEY_NUM5;
		
	 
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
		if (menuState == 2 && cursor3 == 0 && !ended)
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

  /**
   * The platform calls this when the canvas leaves the screen. The current menuState and screen
   * are kept, and the screen at menuState 99 shows until * returns to them.
   */
  public void hideNotify() {
    if (menuState != 99) {
      savedState = menuState;
      savedCursor = cursor3;
      menuState = 99;
    }
  }

  /**
   * Called when the canvas returns to the screen. It does not clear running or repaint.
   */
  protected void showNotify() {}
}
