import javax.microedition.lcdui.Canvas;

public class GameCanvas extends Canvas implements Runnable
{
	static boolean bPause2 = false;
	static boolean ready = false;
	static int screenWidth = 0;                                       //屏幕宽度
	static int screenHeight = 0;                                      //屏幕高度
	public static boolean bPause3 = false;
	public static int i1puase = 0;
	static int[] cursorPos = new int[2];
	static boolean bCutScene = false;
	static int[][] _effects = new int[4][13];                         //特效
	static int focusIndex = 0;                                        //焦点索引


	static int[] bounds = new int[5]; //边界
	static int[] flags = new int[18];
	//单位
	static int[] units;
    //实体模板
    static int[] entityTemplates = null;
    //实体数据，按层级分
    static int[][] entityData = null;
    //当前单位
	static int currentUnit = -1;
	static int hoverEntityId = -1;
    //当前层级
    static int currentLayer = -1;
	static int anchorX = 0;
	static int cameraX;
	static int cameraY;
	//时间
	static int gameTick;

	static void updateCoolDownTime(int unit)
    {
        // Words 22 and 23 each keep an angle in the low 16 bits and a halved sin or cos in the
        // high 16 bits.
        short rot = (short)(units[unit * 24 + 23] & 0xffff);
        // The high half takes sin of the angle before it advances.
        int start = Tools.sin(rot) >> 1;
        // The angle advances by a random 5 to 15 and wraps at 360, e.g. 355 + 10 gives 5.
        int range = rot + Tools.randomRange(5, 15);
        if (range >= 360)
        {
            range -= 360;
        }
        // The low half is cleared and set first, then the high half. Each step keeps the other
        // half unchanged.
        units[unit * 24 + 23] &= ~0xffff;
        units[unit * 24 + 23] |= (short)range & 0xffff;
        units[unit * 24 + 23] &= 0xffff;
        units[unit * 24 + 23] |= ((short)start << 16) & ~0xffff;
        short rot1 = (short)(units[unit * 24 + 22] & 0xffff);
        int start1 = Tools.cos(rot1) >> 1;
        int range1 = rot1 + Tools.randomRange(5, 15);
        if (range1 >= 360)
        {
            range1 -= 360;
        }
        units[unit * 24 + 22] &= ~0xffff;
        units[unit * 24 + 22] |= (short)range1 & 0xffff;
        units[unit * 24 + 22] &= 0xffff;
        units[unit * 24 + 22] |= ((short)start1 << 16) & ~0xffff;
    }

	static void updateScriptEffects()
    {
        for (int i = 1; i < 20; i++)
        {
            // When flags[1] is 2, the slot held in flags[4] goes offscreen even if it is alive.
            boolean mustDie = (flags[1] == 2) && (i == flags[4]);
            boolean isDead = (units[i * 24 + 21] & 2) == 2;
            if (isDead || mustDie)
            {
                moveOffscreen(i);
            }
        }
    }

    static void moveOffscreen(int i)
    {
        // World units are 32 per screen pixel, so 0x400 is 32 pixels past cameraY. Both halves of
        // word 6 become zero.
        units[i * 24 + 1] = cameraY - 0x400;
        units[i * 24 + 6] = (short)(0 & 0xffff) | (short)(0) << 0x10;
    }

    static int findObjectByRef(int entityId)
    {
        for (int i = 1; i < 20; i++)
        {
            // Only slots with bit 2 set in word 21 are matched. Slot 0 is never searched.
            if (((units[i * 24 + 21] & 2) == 2) &&
                (units[i * 24 + 17] == entityId))
            {
                return i;
            }
        }
        return -1;
    }

	static void createObject(int dir, int speed, boolean inBattle)
    {
        boolean reuse = true;
        // An existing current unit is refilled in place: it is not cleared, and it and its layer
        // parts are not inserted again.
        if (currentUnit == -1)
        {
            currentUnit = findFreeObject();
            reuse = false;
        }

        if (currentUnit < 0)
        {
            return;
        }

		bCutScene = true;
        // This is the 1-based id of the last template, since templates take 17 ints each.
        hoverEntityId = entityTemplates.length / 17;
        if (!reuse)
        {
            clearObject(currentUnit);
        }

        units[currentUnit * 24 + 21] = 8;
        units[currentUnit * 24 + 9] = hoverEntityId;
        units[currentUnit * 24 + 11] = 1;
        units[currentUnit * 24 + 10] = entityTemplates[(units[currentUnit * 24 + 9] - 1) * 17 + 7];
        placeObject(currentUnit, dir);
        units[currentUnit * 24 + 6] = ((short)speed & 0xffff) | (((short)speed) << 0x10) & ~0xffff;
        units[currentUnit * 24 + 2] = 10;
        units[currentUnit * 24 + 3] = 1;

        if (!reuse)
        {
            insertSorted(currentUnit, 1);
            int len = entityData[currentLayer].length / 18;
            for (int i = 0; i < len; i++)
            {
                if ((entityData[currentLayer][i * 18 + 14] & 8) == 8)
                {
                    entityData[currentLayer][i * 18 + 2] = 8;
                }
                else
                {
                    entityData[currentLayer][i * 18 + 2] = 12;
                }
                entityData[currentLayer][i * 18 + 3] = -1;
                entityData[currentLayer][i * 18 + 4] = -1;
                insertSorted(i, 5);
            }
        }
        if (inBattle)
        {
            // Bit 0x10 makes applyEffects return at once, until refreshObjectState removes it.
            units[currentUnit * 24 + 21] |= 0x10;
            adjustCounter(currentUnit, 20480);
        }
        else
        {
            applyEffects(currentUnit);
        }
    }

	static void setObjectMode(int status)
    {
        // Focus is dropped before the unit changes mode.
        if (focusIndex == currentUnit)
        {
			setFocusIndex(-1, false);
        }

        switch (status)
        {
            case 0:
                units[currentUnit * 24 + 7] = -4096;
                units[currentUnit * 24 + 8] = units[currentUnit * 24 + 1];
                units[currentUnit * 24 + 21] |= 0x30020;
                break;
            case 1:
                units[currentUnit * 24 + 7] = (anchorX * 1024) + 4096;
                units[currentUnit * 24 + 8] = units[currentUnit * 24 + 1];
                units[currentUnit * 24 + 21] |= 0x30020;
                break;
            case 2:
                units[currentUnit * 24 + 7] = units[currentUnit * 24 + 0];
                units[currentUnit * 24 + 8] = cameraY - 0x400;
                units[currentUnit * 24 + 21] |= 0x30020;
                break;
            case 3:
                units[currentUnit * 24 + 7] = units[currentUnit * 24 + 0];
                // + binds tighter than <<, so the pixel sum is scaled as a whole. With
                // screenHeight 320 and sprite height 40 this gives 11520 + 1024, and the next line
                // adds 5120.
                units[currentUnit * 24 + 8] = cameraY + (screenHeight + Tools.spriteInfo[(short)(entityTemplates[(units[currentUnit * 24 + 9] - 1) * 17 + 0] & 0xffff) * 11 + 5] << 10) / 32 + 0x400;
                units[currentUnit * 24 + 8] += (screenHeight << 10) / 32 >> 1;
                units[currentUnit * 24 + 21] |= 0x30020;
                break;
            case 4:
                // 198656 is 0x30800. Word 17 is set to plus or minus 0x20000, and the low half of
                // word 6 is zeroed.
                units[currentUnit * 24 + 21] |= 198656;
                units[currentUnit * 24 + 17] = -131072;
                units[currentUnit * 24 + 6] &= ~0xffff;
                units[currentUnit * 24 + 6] |= 0 & 0xffff;
                break;
            case 5:
                units[currentUnit * 24 + 21] |= 198656;
                units[currentUnit * 24 + 17] = 131072;
                units[currentUnit * 24 + 6] &= ~0xffff;
                units[currentUnit * 24 + 6] |= 0 & 0xffff;
                break;
            default:
                break;
        }
    }

	static void refreshObjectState(int unit)
    {
        // Subtraction removes bit 0x10 only if it is set. Call this only on a unit that has that
        // bit, as createObject sets it for battle.
        units[unit * 24 + 21] -= 0x10;
        units[unit * 24 + 10] = entityTemplates[(units[unit * 24 + 9] - 1) * 17 + 7];
        applyEffects(unit);
    }

    static void applyEffects(int unit)
    {
        // No action is chosen while word 13 is nonzero or while the battle bit 0x10 is set.
        if ((units[unit * 24 + 13] != 0) || ((units[unit * 24 + 21] & 0x10) == 0x10))
        {
            return;
        }

        boolean bInView = isInView(unit, 1);
        // Each checkFlag returns 0 or 1, so the sum is the number of eligible actions. The chain
        // below must test them in this same order to turn the random index into an action.
        int req = checkFlag(unit, 13, bInView) +
                  checkFlag(unit, 1, bInView) +
                  checkFlag(unit, 8, bInView) +
                  checkFlag(unit, 7, bInView) +
                  checkFlag(unit, 11, bInView) +
                  checkFlag(unit, 12, bInView);

        //在可用的行为中随机选一个
        req = Tools.randomInt(req);
        int frm = 0;
        if (checkFlag(unit, 13, bInView) > 0)
        {
            if (frm == req)
            {
                dispatchAction(unit, 13);
                return;
            }
            frm++;
        }
        if (checkFlag(unit, 1, bInView) > 0)
        {
            if (frm == req)
            {
                dispatchAction(unit, 1);
                return;
            }
            frm++;
        }
        if (checkFlag(unit, 8, bInView) > 0)
        {
            if (frm == req)
            {
                dispatchAction(unit, 8);
                return;
            }
            frm++;
        }
        if (checkFlag(unit, 7, bInView) > 0)
        {
            if (frm == req)
            {
                dispatchAction(unit, 7);
                return;
            }
            frm++;
        }
        if (checkFlag(unit, 11, bInView) > 0)
        {
            if (frm == req)
            {
                dispatchAction(unit, 11);
                return;
            }
            frm++;
        }
        if (checkFlag(unit, 12, bInView) > 0)
        {
            if (frm == req)
            {
                dispatchAction(unit, 12);
                return;
            }
            frm++;
        }
    }

    /**
     * Template field 16 is a mask of allowed actions. Action 13 needs the unit in view and its y
     * above slot 0's y. All the others need it out of view.
     */
    static int checkFlag(int unit, int flag, boolean bInView)
    {
        switch (flag)
        {
            case 1:
                return ((entityTemplates[(units[unit * 24 + 9] - 1) * 17 + 16] & 2) == 2) && !bInView ? 1 : 0;
            case 7:
                return ((entityTemplates[(units[unit * 24 + 9] - 1) * 17 + 16] & 4) == 4) && !bInView ? 1 : 0;
            case 8:
                return ((entityTemplates[(units[unit * 24 + 9] - 1) * 17 + 16] & 8) == 8) && !bInView ? 1 : 0;
            case 11:
                return ((entityTemplates[(units[unit * 24 + 9] - 1) * 17 + 16] & 0x10) == 0x10) && !bInView ? 1 : 0;
            case 12:
                return ((entityTemplates[(units[unit * 24 + 9] - 1) * 17 + 16] & 0x20) == 0x20) && !bInView ? 1 : 0;
            case 13:
                return ((entityTemplates[(units[unit * 24 + 9] - 1) * 17 + 16] & 1) == 1) && (units[unit * 24 + 1] > units[1]) &&
                       bInView ? 1 : 0;
            default:
                return 0;
        }
    }

    static void dispatchAction(int unit, int idx)
    {
        switch (idx)
        {
            case 1:
                updateAiState(unit, 1);
                break;
            case 7:
                updateChaseState(unit, 1);
                break;
            case 8:
                updateStunState(unit, 1);
                break;
            case 11:
                updateChaseState(unit, 6);
                break;
            case 12:
                updateIdleUnit(unit, 1);
                break;
            case 13:
                updateOverheadState(unit, 1);
                break;
        }
    }

    static void updateUnits(int unit)
    {
        int len = entityData[currentLayer].length / 18;
        // j starts at the part count and drops once for a part whose fields 5 and 6 are both zero
        // and again if its field 7 is 0 or less, so one part can take it down twice.
        int j = len;
        int k = 0;
        int l = 0;
        int i1 = 0;
        boolean mark = false;
        int i = 0;
        while (i < len)
        {
            boolean flag1 = entityData[currentLayer][i * 18 + 0xd] == 0;
            boolean flag2 = entityData[currentLayer][i * 18 + 0xd] == 3;
            if (flag1)
            {
                l++;
            }
            if (flag2)
            {
                k++;
            }
            if ((entityData[currentLayer][i * 18 + 0x7] > 0) && flag2)
            {
                i1++;
            }
            i++;
        }
        for (i = 0; i < len; i++)
        {
            if ((entityData[currentLayer][i * 18 + 6] == 0) && (entityData[currentLayer][i * 18 + 5] == 0))
            {
                j--;
            }
            if (entityData[currentLayer][i * 18 + 0x7] <= 0)
            {
                j--;
                if ((entityData[currentLayer][i * 18 + 0xe] & 0x10) == 0)
                {
                    for (int m = 0; m < len; m++)
                    {
                        // Field 9 packs three part indices in its low bytes and a counter in the
                        // top byte. Every part that lists dead part i loses one from that counter.
                        int tmp = entityData[currentLayer][m * 18 + 9];
                        byte b = (byte)((tmp >> 24) & 0xff);
                        if (((byte)(tmp & 0xff) == i) || ((byte)((tmp >> 8) & 0xff) == i) || ((byte)((tmp >> 16) & 0xff) == i))
                        {
                            b--;
                            entityData[currentLayer][m * 18 + 9] &= 0xffffff;
                            entityData[currentLayer][m * 18 + 9] |= (b << 24) & ~0xffffff;
                        }
                    }
                    if (entityData[currentLayer][i * 18 + 13] == 0)
                    {
                        // l is at least 1 here because this part is itself kind 0. Example:
                        // template field 7 of 400 with 4 kind-0 parts gives 400*25/100/4 = 25.
                        adjustCounter(unit, entityTemplates[(units[unit * 24 + 9] - 1) * 17 + 7] * 25 / 100 / l);
                    }
                    // Bit 0x10 makes the counter and share updates above happen once per part. The
                    // spawn below still runs on every call.
                    entityData[currentLayer][(i * 18) + 14] |= 0x10;
                }
                short rot = (short)(entityTemplates[(units[currentUnit * 24 + 9] - 1) * 17 + 0] & 0xffff);
                rotatePoint(entityData[currentLayer][i * 18 + 10], entityData[currentLayer][i * 18 + 0xb], (short)((units[currentUnit * 24 + 6] & ~0xffff) >> 0x10), cursorPos);
                spawnProjectile(units[currentUnit * 24 + 0] + (cursorPos[0] << 10) / 32, units[currentUnit * 24 + 1] - ((Tools.spriteInfo[rot * 11 + 5] >> 1) - cursorPos[1] << 10) / 32, 26, currentUnit, Tools.randomRange((short)((units[currentUnit * 24 + 6] & ~0xffff) >> 0x10) - 20, (short)((units[currentUnit * 24 + 6] & ~0xffff) >> 0x10) + 20), 1, -1, units[currentUnit * 24 + 2] + 3, -1);
            }
            else
            {
                byte bid = (byte)((entityData[currentLayer][i * 18 + 15] >> 0x10) & 0xff);
                int dst;
                int faID;
                byte b;
                if (entityData[currentLayer][i * 18 + 13] != 2)
                {
                    // The kind-3 spawn needs j <= k and runs only while unit bit 0x4000000 is
                    // clear. That bit is set after the loop, so every part that qualifies in this
                    // pass spawns.
                    if (((entityData[currentLayer][i * 18 + 13] == 3) && (j <= k)) && (units[unit * 24 + 21] & 0x4000000) == 0)
                    {
                        mark = true;
                        short rot = (short)((units[unit * 24 + 6] & ~0xffff) >> 0x10);
                        rotatePoint(entityData[currentLayer][i * 18 + 0], entityData[currentLayer][i * 18 + 1], rot, cursorPos);
                        computeBounds(unit, 1, bounds);
                        spawnProjectile(bounds[0] + ((bounds[2] - bounds[0]) >> 1) + (cursorPos[0] << 10) / 32, bounds[1] + ((bounds[3] - bounds[1]) >> 1) + (cursorPos[1] << 10) / 32, 18, -1, Tools.randomRange(0, 360), 1, -1, 13, -1);
                    }
                }
                else if (gameTick % 3 == 0)
                {
                    if (bid >= 4)
                    {
                        dst = directionBetween(units[unit * 24 + 0], units[unit * 24 + 1], units[0], units[1]);
                        entityData[currentLayer][i * 18 + 15] &= ~0xff;
                        entityData[currentLayer][i * 18 + 15] |= ((byte)dst) & 0xff;
                        entityData[currentLayer][i * 18 + 15] &= ~0xff00;
                        entityData[currentLayer][i * 18 + 15] |= (((byte)dst) << 8) & 0xff00;
                        // Field 15 of a part packs four bytes: low is a base direction, byte 1 the
                        // current frame, byte 2 a step count and the top byte a signed step. Once
                        // the count reaches 4 both low bytes point at slot 0, the count restarts
                        // at 0 and the step becomes -1 (0xff).
                        entityData[currentLayer][i * 18 + 15] &= ~0xff0000;
                        entityData[currentLayer][i * 18 + 15] |= (0 << 0x10) & 0xff0000;
                        entityData[currentLayer][i * 18 + 15] &= 0xffffff;
                        entityData[currentLayer][i * 18 + 15] |= 0xff000000;
                    }
                    else
                    {
                        // Otherwise the frame moves by the signed step and wraps inside the
                        // sprite's frame count (spriteInfo field 2), e.g. frame 0 with step -1 and
                        // 6 frames becomes 5. Counts 1 and 2 give step +1 and later counts give
                        // -1.
                        faID = bid + 1;
                        b = (byte)((entityData[currentLayer][i * 18 + 15] >> 8) & 0xff);
                        byte b2 = (byte)((entityData[currentLayer][i * 18 + 15] >> 24) & 0xff);
                        dst = b + b2;
                        short fn = Tools.spriteInfo[entityData[currentLayer][i * 18 + 12] * 11 + 2];
                        if (dst < 0)
                        {
                            dst = fn - 1;
                        }
                        else if (dst >= fn)
                        {
                            dst = 0;
                        }
                        entityData[currentLayer][i * 18 + 15] &= ~0xff00;
                        entityData[currentLayer][i * 18 + 15] |= (((byte)dst) << 8) & 0xff00;
                        entityData[currentLayer][i * 18 + 15] &= ~0xff0000;
                        entityData[currentLayer][i * 18 + 15] |= (((byte)faID) << 0x10) & 0xff0000;
                        if (faID <= 2)
                        {
                            entityData[currentLayer][i * 18 + 15] &= 0xffffff;
                            entityData[currentLayer][i * 18 + 15] |= 0x1000000;
                        }
                        else
                        {
                            entityData[currentLayer][i * 18 + 15] &= 0xffffff;
                            entityData[currentLayer][i * 18 + 15] |= 0xff000000;
                        }
                    }
                }
            }
        }
        if (mark)
        {
            units[unit * 24 + 21] |= 0x4000000;
        }
        // The unit is killed once it has kind-3 parts and none has field 7 above 0, or once j
        // reaches 0, and only when flags[8] bit 4 is set.
        if (((k > 0) && (i1 == 0)) || (j == 0))
        {
            if ((flags[8] & 4) == 4)
            {
                killEntity(unit);
            }
        }
    }

    static int placeObject(int unit, int codeType)
    {
        // Screen pixels become world units: (px<<10)/32 = px*32, e.g. 100 pixels gives 3200 plus
        // the camera offset. Both halves of word 6 take the spawn angle.
        int spd = computeSpawnPosition(codeType, Tools.spriteInfo[(short)(entityTemplates[(units[unit * 24 + 9] - 1) * 17 + 0] & 0xffff) * 11 + 4], Tools.spriteInfo[(short)(entityTemplates[(units[unit * 24 + 9] - 1) * 17 + 0] & 0xffff) * 11 + 5], bounds);
        units[unit * 24 + 0] = (bounds[0] << 10) / 32 + cameraX;
        units[unit * 24 + 1] = (bounds[1] << 10) / 32 + cameraY;
        units[unit * 24 + 6] = (short)bounds[2] & 0xffff | (((short)bounds[2]) << 0x10) & ~0xffff;
        return spd;
    }

    //从codeType允许的出生方向中随机选取一个
    static int computeSpawnPosition(int codeType, int width, int height, int[] outXYA)
    {
        int k = 0;
        // i1 is a 1-based pick among the set bits of codeType. Each bit tested below bumps k in
        // this fixed order, so the bit order decides which direction a number selects.
        int i1 = Tools.randomInt(Tools.countBits(codeType)) + 1;
        int j1 = 0;
        if ((codeType & 4) == 4) {
            // k is still 0 here, so testing against 1 before the increment is the same as testing
            // k after it.
            if (1 == i1)
            {
                outXYA[0] = -width;
                outXYA[1] = Tools.randomRange((screenHeight * 3 >> 2) + height, screenHeight);
                outXYA[2] = Tools.randomRange(90, 160);
            }
            k++;
        
        }
        if ((codeType & 1) == 1) {
            k++;
            if (k == i1)
            {
                outXYA[0] = Tools.randomRange(0, (screenWidth - width ) >> 1);
                outXYA[1] = screenHeight + height;
                outXYA[2] = Tools.randomRange(160, 180);
                // Only these two entries return a nonzero value, 256 or 512. All the others return
                // 0.
                j1 = ((Tools.randomInt(2) + 1) << 8);
            }
        }
        if ((codeType & 2) == 2) {
            k++;
            if (k == i1)
            {
                outXYA[0] = Tools.randomRange(screenWidth + width >> 1, screenWidth);
                outXYA[1] = screenHeight + height;
                outXYA[2] = Tools.randomRange(180, 200);
                j1 = ((Tools.randomInt(2) + 1) << 8);
            }
        }
        if ((codeType & 8) == 8) {
            k++;
            if (k == i1)
            {
                outXYA[0] = screenWidth + width;
                outXYA[1] = Tools.randomRange((screenHeight * 3 >> 2) + height, screenHeight);
                outXYA[2] = Tools.randomRange(200, 270);
            }
        }
        if ((codeType & 0x10) == 0x10) {
            k++;
            if (k == i1)
            {
                outXYA[0] = Tools.randomRange(0, (screenWidth - width) >> 1);
                outXYA[1] = -height;
                outXYA[2] = Tools.randomRange(0, 20);

            }
        }
        if ((codeType & 0x20) == 0x20) {
            k++;
            if (k == i1)
            {
                outXYA[0] = Tools.randomRange(screenWidth + width >> 1, screenWidth);
                outXYA[1] = -height;
                outXYA[2] = Tools.randomRange(340, 360);
            }
        }
        if ((codeType & 0x40) == 0x40) {
            k++;
            if (k == i1)
            {
                outXYA[0] = -width;
                outXYA[1] = Tools.randomRange(height, screenHeight >> 1);
                outXYA[2] = Tools.randomRange(20, 90);
            }
        }
        if ((codeType & 0x80) == 0x80) {
            k++;
            if (k == i1)
            {
                outXYA[0] = screenWidth + width;
                outXYA[1] = Tools.randomRange(height, screenHeight >> 1);
                outXYA[2] = Tools.randomRange(270, 340);
            }
        }
        if ((codeType & 0x100) == 0x100) {
            k++;
            if (k == i1)
            {
                // This writes the shared bounds array. The center is read into outXYA[0] before
                // outXYA[1] is written, which matters when outXYA is bounds itself.
                computeViewBounds(0, 2, bounds);
                outXYA[0] = bounds[0] + ((bounds[2] - bounds[0]) >> 1);
                outXYA[1] = screenHeight + height;
                outXYA[2] = Tools.randomRange(160, 200);
            }
        }
        if ((codeType & 0x200) == 0x200) {
            k++;
            if (k == i1)
            {
                computeViewBounds(0, 2, bounds);
                outXYA[0] = bounds[0] + ((bounds[2] - bounds[0]) >> 1);
                outXYA[1] = -height;
                // Negative angles are brought into 0..359.
                outXYA[2] = Tools.randomRange(-20, 20);
                if (outXYA[2] < 0)
                {
                    outXYA[2] += 360;
                }
            }
        }
        if ((codeType & 0x400) == 0x400) {
            k++;
            if (k == i1)
            {
                outXYA[0] = -width;
                outXYA[1] = (screenHeight >> 1) + height;
                outXYA[2] = Tools.randomRange(70, 110);
            }
        }
        if ((codeType & 0x800) == 0x800) {
            k++;
            if (k == i1)
            {
                outXYA[0] = screenWidth + width;
                outXYA[1] = (screenHeight >> 1) + height;
                outXYA[2] = Tools.randomRange(250, 290);
            }
        }
        if ((codeType & 0x1000) == 0x1000) {
            k++;
            // With no current unit this entry leaves outXYA as it was.
            if ((k == i1) && (currentUnit >= 0))
            {
                // World to screen pixels: (delta*32)>>10, i.e. delta/32. For example a delta of
                // 3200 gives 100.
                outXYA[0] = ((units[currentUnit * 24 + 0] - cameraX) * 32) >> 10;
                outXYA[1] = ((units[currentUnit * 24 + 1] - cameraY) * 32) >> 10;
                outXYA[2] = (short)((units[currentUnit * 24 + 6] & -65536) >> 16);
            }
        }
        return j1;
    }

    static int findFreeObject()
    {
        for (int i = 1; i < 20; i++)
        {
            // A slot is free when its template id is 0. Slot 0 is never handed out, and -1 means
            // all nineteen are in use.
            if (units[(i * 24) + 9] == 0)
            {
                return i;
            }
        }
        return -1;
    }

    static void clearObject(int unit)
    {
        units[unit * 24 + 0] = 0;
        units[unit * 24 + 1] = 0;
        units[unit * 24 + 2] = 0;
        units[unit * 24 + 3] = 0;
        // Fields 4, 5, 12 and 19 use -1 as empty. Fields 18, 22 and 23 keep their values.
        units[unit * 24 + 4] = -1;
        units[unit * 24 + 5] = -1;
        units[unit * 24 + 6] = 0;
        units[unit * 24 + 7] = 0;
        units[unit * 24 + 8] = 0;
        units[unit * 24 + 9] = 0;
        units[unit * 24 + 10] = 0;
        units[unit * 24 + 11] = 0;
        units[unit * 24 + 12] = -1;
        units[unit * 24 + 13] = 0;
        units[unit * 24 + 14] = 0;
        units[unit * 24 + 15] = 0;
        units[unit * 24 + 16] = 0;
        units[unit * 24 + 17] = 0;
        units[unit * 24 + 19] = -1;
        units[unit * 24 + 20] = 0;
        units[unit * 24 + 21] = 0;
    }

	static boolean isOnScreen(int unit)
    {
        int scrW = Tools.spriteInfo[((short)(entityTemplates[(units[unit * 24 + 9] - 1) * 17 + 0] & 0xffff)) * 11 + 4];
        int scrH = Tools.spriteInfo[((short)(entityTemplates[(units[unit * 24 + 9] - 1) * 17 + 0] & 0xffff)) * 11 + 5];
        int scrX = (((units[unit * 24 + 0] - cameraX) * 32) >> 10) - (scrW >> 1);
        // Screen y is flipped: greater world y is nearer the top of the screen.
        int scrY = screenHeight - (((units[unit * 24 + 1] - cameraY) * 32) >> 10);
        return ((scrX + scrW) >= 0) && (scrX <= screenWidth) && ((scrY + scrH) >= 0) && (scrY <= screenHeight);
    }

	static boolean hasMarkFlags(int unit)
    {
        // Bits 4 or 8 of word 21. createObject sets 8.
        return (units[unit * 24 + 21] & 12) != 0;
    }

    static void setObjectState(int unit, int dir, int entityID)
    {
        if (unit < 0)
        {
            return;
        }

        if (focusIndex == unit)
        {
			setFocusIndex(-1, false);
        }

        // Word 21 is reset first, so only the chosen case's bits remain. An unknown dir leaves it
        // zero.
        units[unit * 24 + 21] = 0;
        switch (dir)
        {
            case 0:
                units[unit * 24 + 10] = entityID;
                units[unit * 24 + 7] = -4096;
                units[unit * 24 + 8] = units[unit * 24 + 1];
                units[unit * 24 + 21] |= 0x30020;
                break;
            case 1:
                units[unit * 24 + 10] = entityID;
                units[unit * 24 + 7] = (anchorX * 1024) + 4096;
                units[unit * 24 + 8] = units[unit * 24 + 1];
                units[unit * 24 + 21] |= 0x30020;
                break;
            case 2:
                units[unit * 24 + 10] = entityID;
                units[unit * 24 + 7] = units[unit * 24 + 0];
                units[unit * 24 + 8] = cameraY - 0x400;
                units[unit * 24 + 21] |= 0x30020;
                break;
            case 3:
                units[unit * 24 + 10] = entityID;
                units[unit * 24 + 21] |= 196608;
                units[unit * 24 + 6] &= ~0xffff;
                units[unit * 24 + 6] |= 0 & 0xffff;
                break;
            case 4:
                units[(unit * 24) + 10] = entityID;
                units[(unit * 24) + 21] |= 198656;
                units[(unit * 24) + 17] = -131072;
                units[(unit * 24) + 6] &= -65536;
                units[(unit * 24) + 6] |= 0 & 0xffff;
                break;
            case 5:
                units[(unit * 24) + 10] = entityID;
                units[(unit * 24) + 21] |= 198656;
                units[(unit * 24) + 17] = 131072;
                units[(unit * 24) + 6] &= -65536;
                units[(unit * 24) + 6] |= 0 & 0xffff;
                break;
            case 6:
                units[(unit * 24) + 10] = entityID;
                units[(unit * 24) + 21] |= 198656;
                units[(unit * 24) + 17] = -131072;
                units[(unit * 24) + 6] &= -65536;
                // Cases 6 and 7 also set the low-half heading to 180.
                units[(unit * 24) + 6] |= 180 & 0xffff;
                break;
            case 7:
                units[(unit * 24) + 10] = entityID;
                units[(unit * 24) + 21] |= 198656;
                units[(unit * 24) + 17] = 131072;
                units[(unit * 24) + 6] &= -65536;
                units[(unit * 24) + 6] |= 180 & 0xffff;
                break;
        }
    }

    static void allocateEffect(int f16, boolean isCutScene)
    {
        int[] aei = null;
        // Slots are scanned from 3 down to 0. If all four are busy the request is dropped.
        for (int i = 4; --i >= 0;)
        {
            if (_effects[i][0] == 0)
            {
                aei = _effects[i];
                break;
            }
        }
        if (aei != null)
        {
            aei[0] = 1;
            aei[1] = f16;
            aei[2] = 0;
            aei[3] = 0;
            aei[8] = 9;
            if (isCutScene)
            {
                runScript(aei);
            }
        }
    }

}
