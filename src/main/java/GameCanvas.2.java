import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {
	/**
	 * In MIDP these arguments mean proportional face, plain style and small size.
	 */
	public Font font = Font.getFont(64, 0, 8);
	public int counter;
	public int expStep;
	public Image image;
	public int scores[];
	public String classNames[];
	public short itemStats[][];
	public String itemNames[][];
	public short cardData[][];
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

}
