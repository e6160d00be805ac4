import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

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
  public byte bgIndex;
  public int scrollY = 3;
  /**
   * MIDP constants: face 64 is FACE_PROPORTIONAL, style 0 is STYLE_PLAIN, size 8 is SIZE_SMALL.
   */
  public Font font = Font.getFont(64, 0, 8);
  public String[] menuItems;
  public int cellScale = 2;
  /**
   * As a blank final field, this must be assigned exactly once in every constructor.
   */
  public final boolean ready;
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
  public static boolean paused;
  public int offsetX;
  public int offsetY;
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
  public byte[] dataBuffer;
  public byte flag;
  /**
   * Because this is a short, gold tops out at 32767, and adding past that silently wraps to a
   * negative value.
   */
  public short gold;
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
  public int startTime;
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
  public int frameCount;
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
  public byte saveSlot;
  public short[][] recordData;
  public String inputText;
  public int fbIndex;
  public int cursor3;
  public static int levelCount = 9;

  /**
   * The platform calls this when the canvas leaves the screen. It is empty, so nothing here sets
   * paused or stops any work.
   */
  public void hideNotify() {}

  /**
   * Called when the canvas returns to the screen. It does not clear paused or repaint.
   */
  protected void showNotify() {}
}
