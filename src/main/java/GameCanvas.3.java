import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class GameCanvas extends Canvas implements Runnable {

    public String title;
    public byte state;
    public String dataTag;
    public byte phase;
    public Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public final boolean enabled;

    public static GameCanvas instance = null;
    public static int screenWidth;
    public static int screenHeight;
    public static int bestScore;
    public static int frameCount;
    public static int hRange;
    public static int jumpCount;

    public static boolean paused;

    public int index;
    public Image[] images;
    public int menuState;
    public int cursor3;
    public boolean isMoving;
    public boolean ended;
    public int pendingKey;
    public String helpText;
    public String aboutText;
    public String message;
    public int cameraX;
    public byte direction;
    public byte mode;
    public short mapWidth;
    public short mapHeight;
    public byte[][] tileMap;
    public byte[][] collisionMap;
    public byte[][] flagTiles;
    public byte[] dataBuffer;
    public short gold;
    public Sprite[] units;
    public byte activeSprite;
    public byte flag;
    public byte[] castleFlags;
    public byte[][] castlePos;
    public byte[][] levelStats;
    public byte[][] extraData;
    public byte[][] attackMap;
    public short cursorX;
    public short cursorY;
    public byte offsetX;
    public byte offsetY;
    public byte controlMode;
    public byte armor;
    public byte ammo;
    public int[] scores;
    public long elapsedBase;
    public long startTime;
    public byte[] flags;
    public short[][] heroStats;
    public int[] classBonus;
    public String[] classNames;
    public short[][] itemStats;
    public String[][] itemNames;
    public short[][] cardData;
    public String[] attributeNames;
    public long gameTime;
    public int menuIndex;
    public int frame2;
    public long frameDelay;
    public boolean gameOver;
    public byte chapter2;
    public byte menuSelection;
    public String[] achievements;
    public int pageIndex;
    public int animFrame;
    public byte animStep;
    public String[] schoolNames;
    public byte menuCursor;
    public String[] helpText2;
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
    public byte equipSlot;
    public byte saveSlot;
    public byte[] order;
    public byte[][] partyStats;
    public byte orderCount;
    public byte autoSave;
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
    public byte needLoad;
    public byte selectedIndex;
    public short bossHp2;
    public byte[] partySlots;
    public byte filterMode;
    public short[][] gridCells;
    public String errorMessage;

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
        dataBuffer = new byte[5];
        gold = 0;
        units = null;
        activeSprite = -1;
        flag = 0;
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
        armor = 4;
        ammo = 0;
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
        achievements = new String[]{"新的冒险", "继续游戏", "游戏帮助", "关于游戏", "退出游戏"};
        pageIndex = 0;
        animFrame = 0;
        animStep = 0;
        schoolNames = new String[]{"魔法学院", "星之荒野", "地之学院", "碧绿海岸", "水之学院", "极之林地", "火之学院", "流沙荒漠", "风之学院", "幻之学院", "传送之地", "虚空之塔", "太虚"};
        menuCursor = 0;
        helpText2 = new String[]{"返回游戏", "保存进度", "读取进度", "游戏帮助", "回主菜单"};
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
        saveSlot = 0;
        order = new byte[6];
        partyStats = new byte[3][2];
        orderCount = 0;
        autoSave = 0;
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
        needLoad = 0;
        selectedIndex = -1;
        bossHp2 = 0;
        partySlots = new byte[3];
        filterMode = -1;
        gridCells = new short[][]{{0, 29}, {29, 29}, {58, 29}, {87, 36}, {123, 35}, {158, 31}, {189, 41}, {230, 33}, {264, 28}, {0, 0}, {0, 0}};
        errorMessage = "";
        setFullScreenMode(true);
        instance = this;
        paused=true; pendingKey=8888;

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
        ammo = 0;

        // Fixed layout: screenHeight is 320 and screenWidth 240, giving frameCount 320 / 8 = 40
        // and bestScore 240 / 16 = 15.
        screenHeight = 32 * 10;
        screenWidth = 16 * 15;
        frameCount = screenHeight / 8;
        bestScore = screenWidth / 16;
        hRange = 5;
        jumpCount = 12;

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
    }}
