import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Map walking and the battle screens share this canvas. cursor3 selects which battle screen
 * drawScene draws each frame.
 */
public class GameCanvas extends Canvas
    implements Runnable
{
    public byte phase;
    /**
     * Face 64, style 0 and size 8 are Font.FACE_PROPORTIONAL, STYLE_PLAIN and SIZE_SMALL.
     */
    public Font font = Font.getFont(64, 0, 8);
    public int spacing = 2;
    public int level;
    public static GameCanvas instance = null;
    public static int frameCount;
    public static int hRange;
    public static int jumpCount;
    public static boolean started;
    /**
     * index and cellIndex are shared fields that most methods here use as loop counters, so a
     * method called inside such a loop also moves the caller's counter.
     */
    public int index;
    public int cellIndex;
    public int count;
    public int current;
    public int fbIndex;
    public Image backgroundImage2;
    public Image menuImage;
    public Image iconImage;
    public Image[] images;
    public Image arrowImage;
    public Image frameImage;
    public int menuState;
    public int cursor3;
    public int pendingKey;
    public String message;
    public short mapWidth;
    public short mapHeight;
    public byte[][] tileMap;
    public byte[][] collisionMap;
    public byte[][] flagTiles;
    public byte[] dataBuffer;
    public short gold;
    public byte difficulty2;
    public int tilesPerRow;
    public Sprite[] units;
    public byte activeSprite;
    public byte[] eventFlags;
    public short cursorX;
    public short cursorY;
    public byte offsetX;
    public byte offsetY;
    public byte controlMode;
    public byte armor;
    public byte ammo;
    public short[][] heroStats;
    public short[][] itemStats;
    public short[][] cardData;
    public byte cursorMode;
    public int aimX;
    public int aimY;
    public short shieldHp;
    public short regenRate;
    public short drawX;
    public short drawY;
    public int cooldown;
    public int tileRow;
    public short viewLeft;
    public short viewTop;
    public short goldBonus;
    public short bottomEdge;
    public short drawOriginX;
    public short drawOriginY;
    public short charIndex;
    public byte blink;
    public byte animFrame;
    public byte saveSlot;
    public byte[] order;
    public byte[][] partyStats;
    public byte orderCount;
    public short[][] battleSlots;
    public short[][] positions;
    public boolean inBattle;
    public byte bgmVolume;
    public byte curSkill;
    public byte brightness;
    public int damage;
    public static Random random = new Random();
    public int frameCounter;
    public byte hurtFlag;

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
        // armor holds the facing set by updateMovement: 1 is x-1,y+1; 2 is x+1,y-1; 3 is x+1,y+1;
        // 4 is x-1,y-1. Any other value leaves both flags clear.
        switch(armor) {
        default:
            break;

        case 1: // '\001'
            // && binds tighter than ||. The y flag is set when the view bottom passes the map, or
            // when aimY is negative and cursorY - aimY is below jumpCount.
            if(bottomEdge > mapHeight || aimY < 0 && (cursorY - aimY) < jumpCount)
                fbIndex |= 2;
            if(aimX < 0 || (cursorX - aimX) > hRange + 1)
                fbIndex |= 1;
            break;

        case 2: // '\002'
            if(aimY < 0 || (cursorY - aimY) > jumpCount + 1)
                fbIndex |= 2;
            if(aimX < 0 && (cursorX - aimX) < hRange + 1 || goldBonus > mapWidth)
                fbIndex |= 1;
            break;

        case 3: // '\003'
            if(aimX < 0 && (cursorX - aimX) < hRange + 1 || goldBonus > mapWidth)
                fbIndex |= 1;
            if(bottomEdge > mapHeight || aimY < 0 && (cursorY - aimY) < jumpCount)
                fbIndex |= 2;
            break;

        case 4: // '\004'
            if(aimX < 0 || (cursorX - aimX) > hRange + 1)
                fbIndex |= 1;
            if(aimY < 0 || (cursorY - aimY) > jumpCount + 1)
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
        for(regenRate = viewTop; regenRate < bottomEdge; regenRate++)
        {
            for(shieldHp = viewLeft; shieldHp < goldBonus; shieldHp++)
            {
                g.setClip(drawX, drawY, 16, 8);
                if(shieldHp < 0 || regenRate < 0 || shieldHp >= mapWidth || regenRate >= mapHeight)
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
                tileRow = tileMap[shieldHp][regenRate] / tilesPerRow;
                cooldown = tileMap[shieldHp][regenRate] - tileRow * tilesPerRow;
                if(tileMap[shieldHp][regenRate] >= 0)
                {
                    g.drawImage(backgroundImage2, drawX - (cooldown << 4), drawY - (tileRow << 3), 20);
                } else
                {
                    g.setColor(0);
                    g.fillRect(drawX, drawY, 16, 8);
                }
                // Overlay tiles are not drawn on cells whose collision value is 2.
                if(flagTiles[shieldHp][regenRate] >= 0 && collisionMap[shieldHp][regenRate] != 2)
                    if(flagTiles[shieldHp][regenRate] == 111)
                    {
                        // Value 111 uses a taller 18x30 window that reaches 21 px above the cell.
                        g.setClip(drawX, drawY - 21, 18, 30);
                        g.drawImage(images[0], drawX - 54, drawY - 21, 20);
                    } else
                    {
                        tileRow = flagTiles[shieldHp][regenRate] / tilesPerRow;
                        cooldown = flagTiles[shieldHp][regenRate] - tileRow * tilesPerRow;
                        g.drawImage(arrowImage, drawX - (cooldown << 4), drawY - (tileRow << 3), 20);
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
            ammo++;
            switch(armor)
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
            if(ammo >= 4)
            {
                ammo = 0;
                controlMode = 1;
                // Flags are taken before the cursor moves, so aimX and aimY only change on an axis
                // the view still follows.
                computeFlags();
                switch(armor)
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
                if(saveSlot >= (25 - gold / 10) / 3)
                {
                    if(rollPercent(gold))
                    {
                        saveSlot = 0;
                        // One to three enemies are added. difficulty2 must be positive, since it
                        // is the modulus that picks an entry of dataBuffer.
                        count = (Math.abs(random.nextInt()) % 3 + 1);
                        resetState();
                        for(index = 0;index < count;index++)
                        {
                            current = Math.abs(random.nextInt()) % difficulty2;
                            addPartyMember(dataBuffer[current]);
                        }

                        prepareBattle();
                        // Returning here skips key handling, so no new step starts on the step
                        // that began a battle.
                        return;
                    }
                } else
                {
                    saveSlot++;
                }
            }
        }
        // Keys are read only between steps, when the step counter is back at 0.
        if(ammo == 0)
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
                armor = 2;
                break;

            case -2: // '\376'
                if(isPassable(cursorX - 1, cursorY + 1))
                {
                    offsetY = 0;
                    controlMode = 2;
                }
                armor = 1;
                break;

            case -3: // '\375'
                if(isPassable(cursorX - 1, cursorY - 1))
                {
                    offsetX = 0;
                    controlMode = 2;
                }
                armor = 4;
                break;

            case -4: // '\374'
                if(isPassable(cursorX + 1, cursorY + 1))
                {
                    offsetX = 0;
                    controlMode = 2;
                }
                armor = 3;
                break;

            case 53: // '5'
            {
                // cell in front of the cursor in the facing direction
                short targetX = cursorX;
                short targetY = cursorY;
                switch(armor)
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
            drawMenu(g);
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

    public void drawMenu(Graphics g)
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

        case 53: // '5'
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
                    // is skipped.
                    if(partyStats[charIndex][1] >= 0 && charIndex < 20)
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
        if(curSkill == -1 && pendingKey != 53 && pendingKey != -6 && pendingKey != -7)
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

        case 53: // '5'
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
}
