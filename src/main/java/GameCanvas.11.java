import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Game state held in static arrays of fixed-stride records: actors 15 ints each (150 records),
 * enemy slots 9 ints each (60 slots, type in field 6), units 24 ints each, map entries 5, sprite
 * types 4. Positions use 1024 units per 32-pixel tile.
 */
public class GameCanvas extends Canvas implements Runnable {

    // --- State ---
    static boolean paused2 = false;
    static boolean ready = false;

    static int screenWidth = 0;
    static int screenHeight = 0;
    static Font[] fonts;

    public static boolean paused3 = false;

    public static int[] mapOffsets;
    static int frameCount = 0;
    static int fadeOffset = 0;
    static int fadeLimit = 0;
    static int cameraMode = 0;

    static int cameraOffset = 0;
    static int[] cursorPos = new int[2];

    static int aliveCount = 0;

    static boolean cutsceneActive = false;
    static boolean alignToCenter = true;
    static boolean dialogOpen = true;
    static boolean fullRedraw = false;
    static boolean effectActive = false;
    static int effectCount = 0;

    static byte[] effectTimers = new byte[35];
    static int chargePower = 0;
    static int cameraMaxSpeedY = 140;

    static int cameraMaxSpeedX = 50;
    static boolean gameOver = false;
    static String[] messages = null;

    static int[] bounds = new int[5];
    static int[] actors = new int[2250];
    static int bufferPos = 0;
    static int[] enemyData = null;
    static int[] musicQueue = null;
    static int lastSpawnTick = 0;
    static int lastUpdateRow = 0;
    static int dropCount = 0;
    static int killCount = 0;
    static int fallSpeed = 0;
    static int lastWaveRow = 0;
    static int lives = 5;
    static boolean dead = false;
    static int coins = 0;
    static String[] hudText = null;
    static int[] flags = new int[18];
    static int entityCount = 0;

    static int[] units;
    static int[] entityTemplates = null;
    static int[] playerState = new int[3 + 5 + 5 + 1 + 2 + 1 + 1];
    static int[][] entityData = (int[][]) null;
    static int currentUnit = -1;
    static int currentLayer = -1;
    static int lastEntity = 0;
    static int[] exitPoints = null;

    static int anchorX = 0;

    static int levelHeightTiles = 0;

    static int cameraY;
    static boolean conditionMet;
    static boolean bonusActive;
    static int activeCount;
    static int bonusIndex;
    static boolean bonusActive2;
    static int gameMode;

    /**
     * Runs when actor i's event fires; field 13 selects the action. Afterwards the actor leaves
     * list 4 and fields 9 and 7 are zeroed, field 7 being what startLevel clears for every actor.
     */
    static void updateLevelEvent(int i) {
        switch (actors[i * 15 + 13]) {
            case 1:
                if (effectTimers[20] > 0) {
                    effectTimers[20]--;
                    // effectCount is shared by all timers; effectActive drops only once it reaches
                    // zero.
                    effectCount--;
                    if (effectCount <= 0) {
                        effectActive = false;
                    }
                }
                if (effectTimers[20] == 0) {
                    GameMidlet.stopEffect(15);
                }
                break;
            case 2:
                if (effectTimers[24] > 0) {
                    effectTimers[24]--;
                    effectCount--;
                    if (effectCount <= 0) {
                        effectActive = false;
                    }
                }
                break;
            case 3:
                // Requests the bonus only when none is pending, the roll is under flags[16]
                // percent, a reward is still available and bits 1 and 2 of flags[8] are clear.
                if (bufferPos == 0 && GameMidlet.randomInt(100) < flags[16] && countPendingChoices() > 0 && (flags[8] & 3) == 0) {
                    bufferPos = 1;
                }
                break;
            case 4:
                bufferPos = 0;
                break;
            case 5:
                {
                    int spawned = spawnProjectile(actors[i * 15 + 0], actors[i * 15 + 1],
                            1, -1, 180, 1, 140, 2, 6);
                    actors[spawned * 15 + 14] = actors[i * 15 + 14];
                    break;
                }
            case 6:
                // Turns the map entry named by field 14 into type 16 and counts one loss in
                // flags[4].
                mapOffsets[actors[i * 15 + 14] * 5 + 0] = 16;
                flags[4]++;
                break;
            case 7:
                if (effectTimers[18] > 0) {
                    effectTimers[18]--;
                    effectCount--;
                    if (effectCount <= 0) {
                        effectActive = false;
                    }
                }
                break;
            default:
                break;
        }
        removeFromList(i, 4);
        actors[i * 15 + 9] = 0;
        actors[i * 15 + 7] = 0;
    }


    /**
     * Tests whether segment (x,y)-(x2,y2) crosses the box at (x3,y3) of size x4 by y4. Only the
     * vertical side and the horizontal side facing the motion are tried, so a segment lying wholly
     * inside the box returns false.
     */
    static boolean lineHitsBox(int x, int y, int x2, int y2, int x3, int y3, int x4, int y4) {
        int left = x3;
        int top = y3;
        int right = x3 + x4;
        int bottom = y3 + y4;
        // смещение отрезка по оси X
        int vx = x2 - x;

        int tmpX0 = 0;
        int tmpTimeX = 0;
        // проверяем пересечение по оси X с правой стороной
        if (vx < 0) {
            if (right <= x && right >= x2) {
                tmpX0 = right - x;
                tmpTimeX = 1;
            }
        }
        // проверяем пересечение по оси X с левой стороной
        if (vx > 0) {
            if (left >= x && left <= x2) {
                tmpX0 = left - x;
                tmpTimeX = 1;
            }
        }
        if (tmpTimeX != 0) {
            // The side test above implies vx is nonzero here, so the division is defined; the long
            // product keeps large position values from overflowing. From (0,0) to (10,10) against
            // left side 5: tmpY1 = 10*5/10 = 5.
            int tmpY1 = y + ((int) ((long) (y2 - y) * (long) tmpX0 / (long) (x2 - x)));
            if (tmpY1 >= top && tmpY1 <= bottom) {
                return true;
            }
        }

        // смещение отрезка по оси Y
        int vy = y2 - y;

        int tmpY0 = 0;
        int tmpTimeY = 0;
        if (vy < 0) {
            if (bottom <= y && bottom >= y2) {
                tmpY0 = bottom - y;
                tmpTimeY = 1;
            }
        }
        if (vy > 0) {
            if (top >= y && top <= y2) {
                tmpY0 = top - y;
                tmpTimeY = 1;
            }
        }
        if (tmpTimeY != 0) {
            int tmpX1 = x + ((int) ((long) (x2 - x) * (long) tmpY0 / (long) (y2 - y)));
            if (tmpX1 >= left && tmpX1 <= right) {
                return true;
            }
        }
        return false;
    }

    static boolean spriteHitsBox(int x0, int y0, int x1, int y1, int baseX, int baseY, int id, int id2) {
        // A positive top byte of field 9 excludes the shape; type 3 shapes also need bit 26 of the
        // unit's field 21.
        boolean ignore = (byte) (entityData[currentLayer][id * 18 + 9] >> 24 & 0xFF) > 0;
        boolean anim = entityData[currentLayer][id * 18 + 7] > 0;

        if (entityData[currentLayer][id * 18 + 13] == 3) {
            if ((units[id2 * 24 + 21] & (1 << 26)) == 0) {
                ignore = true;
            }
        }

        if (!ignore && anim) {

            // ширина
            int w = entityData[currentLayer][id * 18 + 5];
            // высота
            int h = entityData[currentLayer][id * 18 + 6];

            // угол поворота
            short rotate = (short) ((units[id2 * 24 + 6] & ~0xffff) >> 16);
            // офсет кадра на оси X
            int ofX = GameMidlet.spriteInfo[(short) (entityTemplates[(units[id2 * 24 + 9] - 1) * 17 + 0] & 0xffff) * 11 + 4] >> 1;
            // офсет кадра на оси Y
            int ofY = GameMidlet.spriteInfo[(short) (entityTemplates[(units[id2 * 24 + 9] - 1) * 17 + 0] & 0xffff) * 11 + 5] >> 1;

            // поворачиваем центр
            rotatePoint(entityData[currentLayer][id * 18 + 0] + (w >> 1), entityData[currentLayer][id * 18 + 1] + (h >> 1), rotate, cursorPos);

            // переводим всё в экранные координаты
            int pX = baseX + (cursorPos[0] - (w >> 1) + ofX << 10) / 32;
            int pY = baseY + (cursorPos[1] - (h >> 1) + ofY << 10) / 32;

            return lineHitsBox(x0, y0, x1, y1, pX, pY, (w << 10) / 32, (h << 10) / 32);
        }

        return false;
    }

    /**
     * Must test the same conditions in the same order as grantRandomChoice, which maps its roll
     * onto this count.
     */
    static int countPendingChoices() {
        int n = 0;
        if ((units[21] & (1 << 24)) == 0) {
            n++;
        }
        if (playerState[4] < 4) {
            n++;
        }
        if (units[11] < upgradeTable[playerState[2]][5]) {
            n++;
        }
        if (activeCount < 2 && (flags[8] & 3) == 0) {
            n++;
        }
        if ((units[21] & (1 << 28)) == 0) {
            n++;
        }

        return n;
    }

    static void grantRandomChoice() {
        int n = countPendingChoices();
        if (n > 0) {
            // A roll in 0..n-1 picks the roll-th eligible reward; i counts only eligible ones, so
            // ineligible options take no share of the odds.
            int roll = GameMidlet.randomInt(n);
            int i = 0;
            if ((units[21] & (1 << 24)) == 0) {
                if (roll == i) {
                    units[21] |= (1 << 24);
                    playerState[11] = 0;
                    playerState[12] = 500;
                    showBubble(162, 0, 40);
                    return;
                }
                i++;
            }

            if (playerState[4] < 4) {
                if (roll == i) {
                    playerState[4]++;
                    playerState[10] = 500;
                    showBubble(159, 0, 40);
                    return;
                }
                i++;
            }

            if (units[11] < upgradeTable[playerState[2]][5]) {
                if (roll == i) {
                    units[11] = upgradeTable[playerState[2]][5];
                    playerState[6] = 0;
                    playerState[7] = 0;
                    chargePower = 0;
                    showBubble(160, 0, 40);
                    return;
                }
                i++;
            }

            if (activeCount < 2 && (flags[8] & 3) == 0) {
                if (roll == i) {
                    spawnTracked(-1, false);
                    showBubble(163, 0, 40);
                    return;
                }
                i++;
            }

            if ((units[21] & (1 << 28)) == 0) {
                if (roll == i) {
                    units[21] |= (1 << 28);
                    playerState[17] = 500;
                    showBubble(161, 0, 40);
                    return;
                }
                i++;
            }
        }
    }

    static void initSpriteData() {
        fallSpeed = 0;

        if (enemyData == null) {
            enemyData = new int[540];
        } else {
            for (int i = 0; i < 60; i++) {
                // Type 0 marks a slot free; only that field is reset on reuse.
                enemyData[i * 3 * 3 + 2 * 3] = 0;
            }
        }

        int type;
        int width;
        int offs;
        int height;
        int n = musicQueue.length / (2 + 2);
        for (int i = 0; i < n; i++) {
            type = musicQueue[i * (2 + 2) + 0];
            width = GameMidlet.spriteInfo[type * 11 + 4];
            offs = 0;
            // число клеток по 32 пикселя
            while (width > 0) {
                width -= 32;
                offs++;
            }
            // Field 1 holds width in tiles in the low 16 bits and height in the high 16; each half
            // is cleared before it is set, since the loader leaves -1 there.
            musicQueue[i * (2 + 2) + 1] &= ~0xffff;
            musicQueue[i * (2 + 2) + 1] |= (short) offs & 0xffff;

            height = GameMidlet.spriteInfo[type * 11 + 5];
            offs = 0;
            while (height > 0) {
                height -= 32;
                offs++;
            }
            musicQueue[i * (2 + 2) + 1] &= 0xffff;
            musicQueue[i * (2 + 2) + 1] |= (short) offs << 16 & ~0xffff;
        }

        // fallSpeed counts map entries whose type has bit 0 of field 3 set; mode 1 compares losses
        // against it.
        n = mapOffsets.length / (3 + 2);
        for (int i = 0; i < n; i++) {
            if ((musicQueue[mapOffsets[i * (3 + 2) + 0] * 2 * 2 + 3] & 1) == 1) {
                fallSpeed++;
            }
        }

        // Fills the first screenful of rows: with screenHeight 320, rows 0 through 10.
        final int updMax = screenHeight / 32;
        for (int i = 0; i < updMax + 1; i++) {
            spawnEnemyAt(i, 2, false);
        }
    }

    static void updateEnemies(boolean inGame) {
        int speed = scaleSpeed(140 + getSpeedPenalty(0, 3));

        for (int i = 0; i < 60; i++) {
            if (enemyData[i * 3 * 3 + 2 * 3] > 0) {
                if (!isOnScreen(i, 3)) {
                    removeEnemy(i);
                }
            }
        }
        if (inGame) {
            switch (flags[1]) {
                case 3:
                    if (units[18] == 1) {
                        for (int i = 0; i < 60; i++) {
                            if (enemyData[i * 3 * 3 + 2 * 3] == 1) {
                                if (intersects(0, 2, i, 3)) {
                                    flags[4]++;
                                    removeEnemy(i);
                                }
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        }

        // Row index of the line just below the screen bottom: scroll distance plus camera plus
        // screenHeight*32, in 1024-per-tile units, shifted down by 10. With screenHeight 320 and
        // zero scroll and camera, that is 10240 >> 10 = row 10.
        int tmpRow = frameCount * speed + cameraY + (screenHeight << 10) / 32 >> 10;
        // Wraps the endless row count into the level map; levelHeightTiles must be above zero.
        int tileRow = tmpRow % levelHeightTiles;

        // Each row spawns once; until a new row is reached, the wave checks and the random
        // projectile below are skipped too.
        if (lastUpdateRow >= tmpRow) {
            return;
        }
        lastUpdateRow = tmpRow;

        if (inGame) {
            switch (flags[1]) {
                case 3:
                    if (dropCount > 0) {
                        spawnEnemyAt(tmpRow, 1, inGame);
                    }
                    break;
                default:
                    break;
            }
        }
        spawnEnemyAt(tmpRow, 2, inGame);
        spawnEnemyAt(tmpRow, 14, inGame);

        // With bit 0x800 set, wave mode starts at the map's second-to-last row and ends at row 2,
        // each time showing all wave enemies via lives -1.
        if ((flags[8] & 0x800) == 2048) {
            if (tileRow == levelHeightTiles - 2) {
                resetLevelState(false);
                lives = -1;
            } else if (tileRow == 2) {
                clearPauseFlag();
                lives = -1;
            }
        }


        if ((flags[8] & 0x80) == 0 && GameMidlet.randomInt(100) <= 25) {
            int tmpY = cameraY + (GameMidlet.spriteInfo[1083] * 2 + screenHeight << 10) / 32;
            int tmpType;
            if (GameMidlet.randomInt(2) == 0) {
                tmpType = 28;
            } else {
                tmpType = 30;
            }
            spawnProjectile(GameMidlet.randomRange(0, anchorX * 1024), tmpY, tmpType, -1, 180, 1, GameMidlet.randomRange(80, 120), 4, -1);
        }
    }

    static int spawnEnemyAt(int row, int spawnType, boolean inGame) {
        int index = -1;

        int tmpRow = row % levelHeightTiles;

        scaleSpeed(140 + getSpeedPenalty(0, 3));

        switch (spawnType) {
            case 1:
                // At least 100 frames between drops; the loop stops after the first spawn, so
                // there is one drop per call.
                if (lastSpawnTick + 100 <= frameCount) {
                    for (int j = 0; j < anchorX; j++) {
                        if ((byte) (exitPoints[j + tmpRow * anchorX] >> 16 & 0xFF) == 0) {
                            if (GameMidlet.randomInt(100) <= 115) {
                                index = findFreeEnemySlot();
                                if (index >= 0) {
                                    enemyData[index * 3 * 3 + 6] = 1;
                                    enemyData[index * 3 * 3 + 7] = 83;
                                    enemyData[index * 3 * 3 + 0] = j << 10;
                                    // Half a tile (512) below the row top.
                                    enemyData[index * 3 * 3 + 1] = (row << 10) + 512;
                                    enemyData[index * 3 * 3 + 2] = 1;
                                    enemyData[index * 3 * 3 + 3] = 3;
                                    enemyData[index * 3 * 3 + 4] = -1;
                                    enemyData[index * 3 * 3 + 5] = -1;

                                    insertSorted(index, 3);
                                    lastSpawnTick = frameCount;
                                    dropCount--;
                                    break;
                                }
                            }
                        }
                    }
                }
                break;

            case 2:
            case 3:
                for (int j = 0; j < anchorX; j++) {
                    for (int i = 0; i < mapOffsets.length / (1 + 2 + 2); i++) {
                        if (mapOffsets[i * (1 + 2 + 2) + 1] == j) {
                            if (mapOffsets[i * (1 + 2 + 2) + 2] == tmpRow) {
                                int type = mapOffsets[i * (1 + 2 + 2) + 0];
                                index = findFreeEnemySlot();
                                if (index < 0) {
                                    // A full table skips this entry for good, since lastUpdateRow
                                    // keeps the row from being visited again.
                                    continue;
                                }

                                enemyData[index * 3 * 3 + 2 * 3] = type;

                                enemyData[index * 3 * 3 + 7] = musicQueue[type * (2 + 2) + 0];

                                int offsetY = (mapOffsets[i * (1 + 2 + 2) + 4] << 10) / 32;
                                // Centers on the column, then shifts left by half the sprite width
                                // less the entry's X offset. Column 2, a 64-pixel sprite, offset
                                // 0: 512 + 2048 - 1024 = 1536, i.e. 48 pixels, centering the
                                // sprite at 80.
                                enemyData[index * 3 * 3 + 0] = 512 + (j << 10)
                                        - ((GameMidlet.spriteInfo[enemyData[index * 3 * 3 + 7] * 11 + 4] >> 1) - mapOffsets[i * (1 + 2 + 2) + 3] << 10) / 32;
                                enemyData[index * 3 * 3 + 1] = (row << 10) - offsetY;

                                enemyData[index * 3 * 3 + 2] = 1;

                                enemyData[index * 3 * 3 + 3] = 3;
                                enemyData[index * 3 * 3 + 4] = -1;
                                enemyData[index * 3 * 3 + 5] = -1;

                                insertSorted(index, 3);

                                if (inGame && flags[3] > 0 && flags[1] == 1 && (musicQueue[type * (2 + 2) + 3] & 1) == 1) {
                                    computeBounds(index, 3, bounds);

                                    // This reduces to bounds[2]; Y is the vertical middle of the
                                    // enemy.
                                    int tmpX = bounds[0] + (bounds[2] - bounds[0]);
                                    int tmpY = bounds[1] + ((bounds[3] - bounds[1]) >> 1);

                                    int tmpUnit = spawnUnit(1, tmpX, tmpY);
                                    if (tmpUnit >= 0) {
                                        // младшие 16 бит — враг, старшие — запись карты
                                        units[tmpUnit * 24 + 12] = (short) index & 0xffff | (short) i << 16 & ~0xffff;
                                        flags[3]--;
                                    }
                                }
                            }
                        }
                    }
                }
                break;

            case 14:
                // Wave rows need wave bit 0x80 and at least two rows since the last wave.
                if ((flags[8] & 0x80) == 128 && row - lastWaveRow > 1) {
                    int x = -((GameMidlet.spriteInfo[1071] >> 1 << 10) / 32);
                    // Even rows start one full sprite width left of zero, odd rows half a width,
                    // staggering neighbouring rows.
                    if (row % 2 == 0) {
                        x = -((GameMidlet.spriteInfo[1071] << 10) / 32);
                    }

                    index = -1;
                    for (; x < anchorX * 1024; x += ((GameMidlet.spriteInfo[1071] >> 1) + GameMidlet.randomInt(30) << 10) / 32) {
                        index = findFreeEnemySlot();
                        if (index < 0) {
                            break;
                        }

                        enemyData[index * 3 * 3 + 2 * 3] = 14;
                        enemyData[index * 3 * 3 + 7] = 97;
                        enemyData[index * 3 * 3 + 0] = x + (GameMidlet.randomRange(-20, 20) << 10) / 32;
                        enemyData[index * 3 * 3 + 1] = (row << 10) + (GameMidlet.randomRange(-20, 20) << 10) / 32;

                        enemyData[index * 3 * 3 + 2] = 2;
                        enemyData[index * 3 * 3 + 3] = 3;
                        enemyData[index * 3 * 3 + 4] = -1;
                        enemyData[index * 3 * 3 + 5] = -1;

                        // Threshold 0..4 read by drawEnemy: a wave enemy shows only while lives is
                        // at or below it.
                        enemyData[index * 3 * 3 + 8] = GameMidlet.randomInt(5);

                        insertSorted(index, 3);
                    }

                    lastWaveRow = row;
                }
                break;
            default:
                break;
        }

        // Index of the last slot tried; -1 when nothing spawned or the last attempt found no free
        // slot.
        return index;
    }

    static void drawEnemy(Graphics g, int i) {
        if (enemyData[i * 3 * 3 + 2 * 3] > 0) {
            if (isInView(i, 3)) {
                short frames = GameMidlet.spriteInfo[enemyData[i * 3 * 3 + 7] * 11 + 1];

                if (enemyData[i * 3 * 3 + 2 * 3] == 14) {
                    // Wave enemies stay hidden while lives exceeds their threshold; lives 5 hides
                    // them all, -1 shows them all.
                    if (lives > enemyData[i * 3 * 3 + 8]) {
                        return;
                    }
                }

                if (frames == 1) {
                    GameMidlet.drawSprite(g, bounds[0], bounds[1], enemyData[i * 3 * 3 + 7], 0, 0);
                } else {
                    int frame = frameCount % frames;
                    GameMidlet.drawSprite(g, bounds[0], bounds[1], enemyData[i * 3 * 3 + 7], 0, frame << 0 | 0);
                }

                int type = enemyData[i * 3 * 3 + 2 * 3];
                if ((musicQueue[type * (2 + 2) + 3] & 1) == 1) {
                    if (flags[1] == 1) {
                        int frame = frameCount % GameMidlet.spriteInfo[1508];
                        GameMidlet.drawSprite(g, bounds[0] + ((bounds[2] - bounds[0]) >> 1), bounds[1], 137, 0, frame << 0 | 0);
                    }
                }
            }
        }
    }

    static void removeEnemy(int index) {
        removeFromList(index, 3);
        // Only type 1 drops count toward killCount, which mode 3 compares to flags[3].
        if (enemyData[index * 3 * 3 + 2 * 3] == 1) {
            killCount++;
        }
        enemyData[index * 3 * 3 + 2 * 3] = 0;
    }

    static int findFreeEnemySlot() {
        for (int i = 0; i < 60; i++) {
            if (enemyData[i * 3 * 3 + 2 * 3] == 0) {
                return i;
            }
        }

        return -1;
    }

    static void loadSpriteData(DataInputStream is) throws IOException {
        // The size is read first so a second load can skip the block and keep the table from the
        // first one.
        short dataSize = is.readShort();
        if (musicQueue == null) {
            short len = is.readShort();
            musicQueue = new int[len * (2 + 2)];
            for (int i = 0; i < len; i++) {
                musicQueue[i * (2 + 2) + 0] = is.readShort();
                // Filled in by initSpriteData.
                musicQueue[i * (2 + 2) + 1] = -1;
                musicQueue[i * (2 + 2) + 2] = is.readByte() + 1;
                musicQueue[i * (2 + 2) + 3] = is.readByte();
            }
        } else {
            is.skip(dataSize);
        }
    }

    static void resetLevelState(boolean async) {
        flags[8] |= 0x80;
        lastWaveRow = 0;
        if (async) {
            // Refills wave rows over a band ending at the last spawned row: with screenHeight 320,
            // (320 + 330) / 32 + 1 = 21 rows.
            for (int j = lastUpdateRow - ((screenHeight + 55 * 6) / 32 + 1); j < lastUpdateRow; j++) {
                spawnEnemyAt(j, 14, false);
            }
        }

        lives = 5;
    }

    static void clearPauseFlag() {
        // Subtraction clears bit 0x80 only when that bit is set.
        flags[8] -= 128;
    }

    static void removeAllEnemies() {
        for (int i = 0; i < 60; i++) {
            if (enemyData[i * 3 * 3 + 2 * 3] == 14) {
                removeEnemy(i);
            }
        }
    }

    static void updateGame() {
        // Play advances only while bit 4 of flags[8] is set and bit 8 is clear. startLevel without
        // an intro sets both, holding play until resumeGame clears 8.
        boolean canUpdate = (flags[8] & 0xc) == 4;

        if (canUpdate) {
            if (gameMode == 2) {
                if (aliveCount <= 0 && canUpdate) {
                    fireVolley();
                }
            } else if (gameMode == 3) {
                if (currentUnit == -1 && canUpdate) {
                    setCurrentMap(lastEntity);
                    createObject(256, 180, false);
                }
            } else {
                switch (flags[1]) {
                    case 0: {
                        if ((short) (playerState[1] & 0xffff) >= flags[3] && aliveCount <= 0) {
                            endLevel(true);
                            return;
                        }

                        if (aliveCount <= 0 && canUpdate && (short) (playerState[1] & 0xffff) < flags[3]) {
                            fireVolley();
                        }
                        break;
                    }
                    case 1: {
                        int tmpVal = 50;
                        if (playerState[16] == 1) {
                            tmpVal = 0;
                        }

                        if (flags[3] <= 0 && aliveCount <= 0) {
                            endLevel(true);
                            break;
                        }

                        // Mode 1 fails once losses pass a share of the marked objects: 50 percent
                        // normally, 0 when playerState[16] is 1. With fallSpeed 10 and 50 percent,
                        // the sixth loss fails.
                        if (fallSpeed * tmpVal / 100 < flags[4]) {
                            endLevel(false);
                            break;
                        }

                        if (aliveCount <= 0 && canUpdate) {
                            fireVolley();
                        }
                        break;
                    }
                    case 2: {
                        if (flags[4] == -1) {
                            endLevel(false);
                            break;
                        }

                        if (flags[3] <= 0 && aliveCount <= 0) {
                            endLevel(true);
                            break;
                        }

                        if (aliveCount <= 0 && canUpdate) {
                            fireVolley();
                        }
                        break;
                    }
                    case 3: {
                        if (killCount == flags[3] && aliveCount <= 0) {
                            // Win when the counted percentage reaches coins, set by startLevel to
                            // 50 or 100.
                            if (flags[4] * 100 / flags[3] >= coins) {
                                endLevel(true);
                            } else {
                                endLevel(false);
                            }
                            return;
                        }

                        if (aliveCount <= 0 && canUpdate) {
                            fireVolley();
                        }
                        break;
                    }
                    case 4: {
                        if ((!cutsceneActive) && canUpdate) {
                            int index = entityTemplates.length - 17;
                            allocateEffect(entityTemplates[index + 9], true);
                        }
                        break;
                    }
                    default:
                        break;
                }
            }

            // Every flags[15] frames, a flags[14] percent chance starts a random effect from
            // flags[12] to flags[13].
            if (entityCount <= 0) {
                if (GameMidlet.randomInt(100) < flags[14]) {
                    allocateEffect(GameMidlet.randomRange(
                            flags[12], flags[13]), false);
                }

                entityCount = flags[15];
            }
            entityCount--;

            // bufferPos runs 0 idle, 1 requested by a level event, 2 started; a type 4 event
            // resets it.
            if (bufferPos == 1) {
                triggerEffect(2, 4, 259, 180);
                bufferPos = 2;
            }
        }

        // Runs even while play is held, with inGame false so drops and mode checks are skipped.
        updateEnemies(canUpdate);
    }

    static void endLevel(boolean win) {
        // Clears bit 4 (play) by subtraction, so it expects that bit set.
        flags[8] -= 4;
        effectCount = 0;
        for (int i = 0; i < effectTimers.length; i++) {
            effectTimers[i] = 0;
        }
        clearTasks();
        if (currentUnit > 0) {
            if ((units[currentUnit * 24 + 21] & (1 << 19)) == 0) {
                units[currentUnit * 24 + 21] |= (1 << 19);
            }
        }
        // Modes 2 and 3 always end as a win.
        if (gameMode == 2 || gameMode == 3) {
            win = true;
        }
        if (win) {
            if (flags[6] >= 0) {
                allocateEffect(flags[6], false);
                flags[8] |= 2;
            } else {
                updateProgress();
                setScreen(9);
                GameMidlet.showResult(46);
                GameMidlet.pendingEvents.removeAllElements();
                GameMidlet.menuActive = true;
                useRects(true);
            }
        } else {
            if (flags[17] >= 0) {
                allocateEffect(flags[17], false);
                flags[8] |= 2;
            } else {
                setScreen(9);
                GameMidlet.showResult(47);
                GameMidlet.pendingEvents.removeAllElements();
                GameMidlet.menuActive = true;
                useRects(true);
            }
        }
    }

    static void advanceLevel() {
        playerState[0]++;

        short tmpScore = (short) (playerState[1] & 0xffff);
        short tmpKills = (short) ((playerState[1] & ~0xffff) >> 16);
        // общий счёт переносится в старшие 16 бит, счёт уровня обнуляется
        playerState[1] = 0 | (short) (tmpScore + tmpKills) << 16 & ~0xffff;

        saveProgress(2);
        GameMidlet.menuActive = false;
        useRects(false);
        setScreen(7);
    }

    static void restartLevel() {
        // Keeps the carried total in the high half and drops the level score.
        playerState[1] &= ~0xffff;
        playerState[1] |= 0;
        GameMidlet.menuActive = false;
        useRects(false);
        setScreen(7);

    }

    static void startLevel(boolean needInit) {
        bonusIndex = -1;

        frameCount = 0;
        cutsceneActive = false;
        currentUnit = -1;
        bufferPos = 0;
        cameraOffset = -GameMidlet.spriteInfo[1435];
        alignToCenter = true;
        dialogOpen = true;

        cameraMode = 0;
        fadeOffset = 0;
        fadeLimit = GameMidlet.spriteInfo[1303];

        lastWaveRow = 0;
        lastUpdateRow = 0;
        lastSpawnTick = 0;
        killCount = 0;
        fallSpeed = 0;

        effectCount = 0;
        for (int i = 0; i < effectTimers.length; i++) {
            effectTimers[i] = 0;
        }
        fullRedraw = false;
        effectActive = false;
        gameOver = false;
        messages = null;

        bonusActive = false;
        bonusActive2 = false;
        conditionMet = false;
        playerState[8] = 0;
        aliveCount = 0;
        activeCount = 0;
        // Unit 0 is kept; units 1 to 19 are cleared.
        for (int i = 1; i < 20; i++) {
            units[i * 24 + 9] = 0;
            units[i * 24 + 21] = 0;
        }
        for (int i = 0; i < 150; i++) {
            actors[i * 15 + 7] = 0;
        }

        hudText = GameMidlet.wrapText(GameMidlet.getText(flags[0]), fonts[1], screenWidth, 0);

        clearTasks();
        entityCount = flags[15];
        if (needInit) {
            if (flags[5] >= 0) {
                allocateEffect(flags[5], false);
                flags[8] |= 1;
            } else {
                flags[8] |= 4;
                flags[8] |= 8;
            }

            if (flags[1] == 3) {
                dropCount = flags[3];
                coins = 50;
                if (playerState[16] == 1) {
                    coins = 100;
                }
            }
        }
    }

    static void resumeGame() {
        // Decrement clears bit 1, set by startLevel when an intro effect runs; it expects that bit
        // set.
        flags[8]--;
        flags[8] |= 4;
        if ((flags[8] & 8) == 8) {
            flags[8] -= 8;
        }

        aliveCount = 0;
        dead = false;
        setFocusIndex(0, true);
        cameraMaxSpeedY = 140;
        cameraMaxSpeedX = 50;
        playerState[6] = 0;
        playerState[7] &= 0xffff;
        playerState[7] |= ((short) 0 << 16) & ~0xffff;
        units[11] = upgradeTable[playerState[2]][5];
    }

    static void onRestartRequested() {
        // On the first level of a normal mode the score is wiped and menu 16 opens; otherwise the
        // run ends with the result screen.
        if (playerState[0] <= 1 && gameMode != 2 && gameMode != 3) {
            playerState[1] = 0;
            GameMidlet.openMenu(16);
        } else {
            updateProgress();
            saveSettings(0);
            setScreen(9);
            GameMidlet.showResult(46);
            GameMidlet.pendingEvents.removeAllElements();
            GameMidlet.menuActive = true;
            useRects(true);
        }
        dead = false;
    }

    static void onExitRequested() {
        setScreen(9);
        GameMidlet.showResult(47);
        GameMidlet.pendingEvents.removeAllElements();
        GameMidlet.menuActive = true;
        useRects(true);
        dead = false;
    }
}
