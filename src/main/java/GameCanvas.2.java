import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.TiledLayer;

public class GameCanvas extends Canvas implements Runnable {
    static boolean enabledFlag = true;
    static boolean pendingFlag = false;
    static boolean busyFlag = false;
    static int screenWidth = 0;
    static int screenHeight = 0;
    static int[] colors;
    public static boolean paused3 = false;
    static int barDisplay = 30;
    static int frameCount = 0;
    static int fadeOffset = 0;
    static int fadeLimit = 0;
    static int cameraMode = 0;
    static int cameraOffset = 0;
    static TiledLayer foregroundLayer = null;
    static TiledLayer backgroundLayer = null;
    static LayerManager layerManager = new LayerManager();
    static int[] cursorPos = new int[2];
    static boolean dialogOpen = true;
    static boolean fullRedraw = false;
    static boolean effectActive = false;
    static byte[][] scripts = null;
    static int effectCount = 0;
    static byte[] effectTimers = new byte[35];
    static int[] coinPositions = new int[8];
    static int[] bounds = new int[5];
    static int[] projectileTypes = null;
    static int[] actors = new int[2250];
    static int[] enemyData = null;
    static int fallSpeed = 0;
    static int lives = 5;
    static boolean dead = false;
    static String[] scrollText = null;
    static int[] flags = new int[18];
    static int[] units;
    static int[] templates = null;
    static int[] playerState = new int[18];
    static int[] drawOrder = null;
    static int[][] entityData = null;
    static int currentUnit = -1;
    static int currentLayer = -1;
    static int[] exitPoints = null;
    static int anchorX = 0;
    static int levelHeightTiles = 0;
    static int cameraY;
    static int scrollOrigin;
    static boolean bonusActive;
    static int frameCounter;
    static int bonusIndex;
    static int flashCount;

    /**
     * Walks the script once, skipping each opcode's operand bytes and flagging in Assets.data
     * every graphic the script can use. Each skip count must match the script's layout exactly, or
     * every later byte is read as the wrong opcode. Opcodes not listed take no operands.
     */
    static void scanScript(int scriptIndex) {
        byte[] script = scripts[scriptIndex];
        int pos = 0;
        while (pos < script.length) {
            switch (script[pos++]) {
                case 4:
                case 7:
                case 12:
                case 13:
                case 20:
                case 22:
                case 24:
                case 32:
                case 33:
                case 44:
                case 48:
                case 51:
                case 54:
                case 55:
                case 65:
                case 66:
                case 67:
                    pos++;
                    break;
                case 5:
                case 34:
                case 38:
                case 39:
                case 40:
                case 70:
                    pos += 4;
                    break;
                case 8:
                case 10:
                case 49:
                case 50:
                    pos += 3;
                    break;
                case 9:
                case 15:
                case 21:
                case 25:
                case 35:
                case 36:
                case 37:
                case 68:
                case 69:
                case 81:
                    pos += 2;
                    break;
                case 11:
                    pos += 5;
                    break;
                case 14: {
                    pos++;
                    markUnitUsed(script[pos++]);
                    markUnitUsed(script[pos++]);
                    pos++;
                    pos++;
                    break;
                }
                case 18: {
                    // These are the 9 + n*11 slots for n = 60..67, e.g. 9 + 60*11 = 669 and 9 +
                    // 67*11 = 746.
                    Assets.data[669] = 1;
                    Assets.data[680] = 1;
                    Assets.data[691] = 1;
                    Assets.data[702] = 1;
                    Assets.data[713] = 1;
                    Assets.data[724] = 1;
                    Assets.data[735] = 1;
                    Assets.data[746] = 1;
                    break;
                }
                case 19: {
                    pos += 8;
                    break;
                }
                case 23: {
                    pos += 12;
                    break;
                }
                case 45: {
                    byte target = script[pos++];
                    // Assets.data holds 11-int records per graphic, and slot 9 of each record is
                    // the "used" mark.
                    Assets.data[9+target*11] = 1;
                    pos ++; pos ++; pos++;
                    byte typeByte = script[pos++];
                    if (typeByte == 0) {
                        // 1340, 1351 and 1362 are the used marks for graphics 121, 122 and 123 (9
                        // + 121*11 = 1340).
                        Assets.data[1340] = 1;
                    } else if (target >= 105) {
                        Assets.data[1362] = 1;
                    } else {
                        Assets.data[1351] = 1;
                    }
                    break;
                }
                case 52: {
                    // The stored byte is one below the mode, so a stored 1 selects mode 2.
                    int modeVal  = script[pos++] + 1;
                    int targetId = (int) script[pos++];
                    switch (modeVal) {
                        case 2:
                            markUnitUsed(targetId);
                            break;
                        case 4:
                            // targetId is 1-based into 5-int projectileTypes records; field 2 is a
                            // graphic index.
                            Assets.data[9+projectileTypes[(targetId-1)*5+2]*11] = 1;
                            break;
                    }
                    pos++; pos++; pos++;
                    break;
                }
                case 53:
                    markUnitUsed(script[pos++]);
                    pos++;
                    break;
                case 56:
                    pos++; pos++; pos++; pos++;
                    break;
                case 64:
                    pos++; pos++; pos++;
                    break;
            }
        }
    }

    static void paintFrame(Graphics g) {
        Assets.clip(g, 0, 0, screenWidth, screenHeight);
        g.setColor(colors[3]);
        g.fillRect(0, 0, screenWidth, screenHeight);
        if (Assets.paused) {
            paintMap(g);
        } else {
            if ((flags[8] & 0x10) == 0) {
                // Returning here also skips the bubble and the message.
                if (dead) return;
                if (!bonusActive && (flags[8] & 0x20) == 32) {
                    paintMap(g);
                    // Lives move one step per frame: down toward 0 while bit 0x80 is set, and up
                    // toward 5 while it is clear. A value of -1 is left unchanged.
                    if ((flags[8] & 0x80) == 128 && lives > 0)  lives--;
                    else if ((flags[8] & 0x80) == 0 && lives < 5 && lives != -1) lives++;
                    // Render list: each link packs the pool type in the high half and the index in the low half
                    int ptr = bonusIndex;
                    while (ptr != -1) {
                        short poolId = (short)((ptr & -65536) >> 16);
                        short poolIdx = (short)( ptr & 65535);
                        switch (poolId) {
                            case 1:
                            case 2:
                                ptr = units[poolIdx * 24 + 5];
                                paintUnit(g, poolIdx);
                                break;
                            case 3:
                                ptr = enemyData[poolIdx * 9 + 5];
                                drawEnemy(g, poolIdx);
                                break;
                            case 4:
                                ptr = actors[poolIdx * 15 + 5];
                                drawProjectile(g, poolIdx);
                                break;
                            case 5:
                                ptr = entityData[currentLayer][poolIdx * 18 + 4];
                                paintSprite(g, poolIdx);
                                break;
                        }
                    }
                    if (fadeOffset == 0) {
                        Assets.drawSprite(g, 0, screenHeight, 118, 0, 0);
                        Assets.resetClip(g);
                        g.setColor(colors[28]);
                        int gaugeCX = screenWidth - 43;
                        int gaugeCY = screenHeight - 56;
                        Assets.drawSprite(g, screenWidth + 7, screenHeight - 12, 139, 0, 0);
                        if (playerState[13] > 2) {
                            // Scales the value to degrees of arc: 100 gives 110 degrees, starting
                            // from 266.
                            int arcAmount = playerState[13] * 110 / 100;
                            g.setClip(screenWidth - Assets.data[1313], screenHeight - Assets.data[1314], Assets.data[1313] - 1, Assets.data[1314]);
                            // Seven radii from 37 to 43, each drawn at three one-pixel offsets,
                            // give a thick ring.
                            for (int ring = 0; ring < 7; ring++) {
                                int ringR = 37 + ring;
                                g.drawArc(gaugeCX,     gaugeCY,     ringR, ringR, 266, arcAmount);
                                g.drawArc(gaugeCX + 1, gaugeCY,     ringR, ringR, 266, arcAmount);
                                g.drawArc(gaugeCX + 1, gaugeCY + 1, ringR, ringR, 266, arcAmount);
                            }
                        }
                        Assets.drawSprite(g, screenWidth, screenHeight, 119, 0, 0);
                        g.setColor(colors[0]);
                        int ndlCX = (Assets.data[1302] >> 1) - 3;
                        int ndlCY = screenHeight - (Assets.data[1303] >> 1) + 5;
                        // The high half of playerState[15] is the maximum and must be nonzero. For
                        // example, barDisplay 15 of a maximum 30 gives a needle angle of 155
                        // degrees.
                        int needleAngle = 310 * barDisplay / (short)((playerState[15] & -65536) >> 16);
                        // barDisplay moves one step per frame toward the low half of
                        // playerState[15], so the needle sweeps rather than jumps.
                        if (barDisplay > (short)(playerState[15] & 65535))      barDisplay--;
                        else if (barDisplay < (short)(playerState[15] & 65535)) barDisplay++;
                        rotatePoint(0, 16, needleAngle, cursorPos);
                        Assets.resetClip(g);
                        g.drawLine(ndlCX, ndlCY, ndlCX + cursorPos[0], ndlCY - cursorPos[1]);
                        for (int dot = 0; dot < playerState[6]; dot++)
                            Assets.drawSprite(g, screenWidth >> 1, screenHeight - dot * Assets.data[1369], 124, 0, 3 - dot << 4);
                        int statVal = 0, statMax = 0;
                        boolean drawStats = false;
                        if (flags[1] == 3) {
                            Assets.drawSprite(g, screenWidth - (Assets.data[1313] >> 1) + 12, screenHeight - (Assets.data[1314] >> 1) + 7, 117, 0, 0);
                            drawStats = true;
                            statVal = flags[3];
                            statMax = flags[4];
                        } else if (flags[1] == 1) {
                            Assets.drawSprite(g, screenWidth - (Assets.data[1313] >> 1) + 12, screenHeight - (Assets.data[1314] >> 1) + 7, 116, 0, 0);
                            drawStats = true;
                            statVal = fallSpeed;
                            statMax = fallSpeed - flags[4];
                        } else if (flags[1] == 2) {
                            int barX = screenWidth - (Assets.data[1313] >> 1) + 12;
                            int barY = screenHeight - (Assets.data[1314] >> 1) + 7;
                            Assets.drawSprite(g, barX, barY, 115, 0, 0);
                            barX -= 25; barY -= 10;
                            Assets.resetClip(g);
                            g.setColor(colors[29]);
                            g.fillRect(barX, barY, 18, 2);
                            g.setColor(colors[30]);
                            int filled = 0;
                            if (flags[4] > 0)
                                filled = units[flags[4] * 24 + 11] * 18 / templates[(units[flags[4] * 24 + 9] - 1) * 17 + 8];
                            g.fillRect(barX, barY, filled, 2);
                        }
                        if (drawStats) {
                            int dX = screenWidth;
                            int dY = screenHeight - Assets.data[1314];
                            Assets.drawSprite(g, dX, dY, 138, 0, 0);
                            // Digits are drawn right to left: statVal's ones, its tens if any,
                            // separator frame 10, then statMax. Only two digits are shown, so
                            // values must stay under 100.
                            dX -= 2; dY -= 4;
                            Assets.drawSprite(g, dX, dY, 135, 0, statVal % 10 << 0);
                            dX -= Assets.data[1489];
                            if (statVal / 10 > 0) { Assets.drawSprite(g, dX, dY, 135, 0, statVal / 10 << 0); dX -= Assets.data[1489]; }
                            Assets.drawSprite(g, dX, dY, 135, 0, 10); dX -= Assets.data[1489];
                            Assets.drawSprite(g, dX, dY, 135, 0, statMax % 10 << 0);
                            dX -= Assets.data[1489];
                            if (statMax / 10 > 0) Assets.drawSprite(g, dX, dY, 135, 0, statMax / 10 << 0);
                        }
                        short pickups = (short)((playerState[7] & -65536) >> 16);
                        // Each coinPositions entry packs x in the low half and y in the high half.
                        // The count must not exceed the 8 entries.
                        for (int ci = 0; ci < pickups; ci++)
                            Assets.drawSprite(g, (short)(coinPositions[ci] & 65535), (short)((coinPositions[ci] & -65536) >> 16), 125, 0, 0);
                    }
                    paintFade(g);
                }
            } else {
                paintScroll(g);
            }
            drawBubble(g, false);
            drawMessage(g);
        }
    }

    static void paintMap(Graphics g) {
        int speed = stepSize(140 + getSpeedPenalty(0, 3));
        // Positions are fixed point with 1024 units per 32-pixel tile, so 2048 units map to 64
        // pixels.
        int scrollDist = frameCount * speed + scrollOrigin;
        int totalH = 32 * levelHeightTiles;
        int screenX = cameraY * 32 >> 10;
        // wrappedY runs from screenHeight to totalH + screenHeight - 1. Any amount above totalH is
        // the part that has wrapped past the top of the map.
        int wrappedY = (scrollDist * 32 >> 10) % totalH + screenHeight;
        int clipH = totalH - (totalH - wrappedY);
        if (clipH > screenHeight) clipH = screenHeight;
        layerManager.setViewWindow(screenX, totalH - wrappedY, screenWidth, clipH);
        layerManager.paint(g, 0, 0);
        // The map wraps vertically: draw the part that continues from the top
        if (wrappedY > totalH) {
            int topH = wrappedY - totalH;
            layerManager.setViewWindow(screenX, totalH - topH, screenWidth, topH);
            layerManager.paint(g, 0, 0);
        }
    }

    static void paintUnit(Graphics g, int unitIndex) {
        // Units are 24-int records. Slot 9 holds a 1-based template id, with templates in 17-int
        // records, and slot 14 set to -1 hides the unit.
        if (units[unitIndex * 24 + 9] > 0 && units[unitIndex * 24 + 14] != -1) {
            computeViewBounds(unitIndex, 2, bounds);
            int unitGfx = 68;
            int tileBase = 0;
            if ((units[unitIndex * 24 + 21] & 8) == 8) {
                unitGfx = 60 + currentLayer;
            } else if (templates[(units[unitIndex*24+9]-1)*17+15]>=0) {
                unitGfx = 60 + templates[(units[unitIndex*24+9]-1)*17+15];
            } else if (templates[(units[unitIndex*24+9]-1)*17+1]==1) {
                unitGfx = 69;
            }
            if (unitIndex == 0) {
                if ((short)(units[unitIndex*24+13]&65535)==3){
                    short tpMode=(short)((units[unitIndex*24+13]&-65536)>>16);
                    int tpOffset=0;
                    switch(tpMode){
                        case 2:
                            // Each mode shifts the sprite up by 4 pixels per unit of tpOffset.
                            tpOffset=statValue((byte)(templates[(units[unitIndex*24+9]-1)*17+13]&255))-units[unitIndex*24+15];
                            break;
                        case 3:
                            tpOffset=statValue((byte)(templates[(units[unitIndex*24+9]-1)*17+13]&255));
                            break;
                        case 4:
                            statValue((byte)(templates[(units[unitIndex*24+9]-1)*17+13]&255)+2);
                            tpOffset=units[unitIndex*24+15];
                            break;
                    }
                    bounds[2]-=tpOffset*4;bounds[3]-=tpOffset*4;
                } else if ((short)(units[unitIndex*24+13]&65535)==2){
                    unitGfx=70;
                    // The high half of slot 14 picks tile row 0, 1 or 2 by being below, equal to
                    // or above 3.
                    if ((short)((units[unitIndex*24+14]&-65536)>>16)<3){
                        tileBase=0;
                    } else if ((short)((units[unitIndex*24+14]&-65536)>>16)>3){
                        tileBase=2;
                    } else {
                        tileBase=1;
                    }
                }
            }
            Assets.drawSprite(g,bounds[2],bounds[3]+2,unitGfx,0,tileBase<<0|angleToSector((short)((units[unitIndex*24+6]&-65536)>>16),unitGfx)<<4);
        }
        if (dialogOpen && units[unitIndex*24+9] > 0 && units[unitIndex*24+14] != -1) {
            if ((units[unitIndex*24+21] & 8) == 8) {
                paintUnitIcon(g, unitIndex);
                return;
            }
            short palIdx = (short)(templates[(units[unitIndex*24+9]-1)*17] & 65535);
            computeViewBounds(unitIndex, 2, bounds);
            int uX = bounds[0] + (bounds[2] - bounds[0] >> 1);
            int uY = bounds[1];
            if (unitIndex == 0) {
                if ((flags[8] & 0x40) == 64) {
                    short oldTransp = (short)(units[unitIndex*24+14] & 65535);
                    short oldIndex = (short)((units[unitIndex*24+14] & -65536) >> 16);
                    int po = Assets.animIndex[oldTransp * 2 + 1];
                    Assets.drawSprite(g, uX, uY, palIdx + (short)((Assets.animFrames[po][oldIndex] & -65536) >> 16), 0, (short)(Assets.animFrames[po][oldIndex] & 65535));
                }
            } else if ((units[unitIndex*24+21] & 2) == 2) {
                Assets.drawSprite(g, uX, uY, palIdx, 0, units[unitIndex*24+14]);
            } else {
                short transp = (short)(units[unitIndex*24+14] & 65535);
                short index = (short)((units[unitIndex*24+14] & -65536) >> 16);
                int po = Assets.animIndex[transp * 2 + 1];
                int unitColor = palIdx + (short)((Assets.animFrames[po][index] & -65536) >> 16) ;
                int colIdx = (short)(Assets.animFrames[po][index] & 65535) >> 0 & 15;
                int dir = angleToSector((short)((units[unitIndex*24+6] & -65536) >> 16), unitColor);
                Assets.drawSprite(g, uX, uY, unitColor, (short)((templates[(units[unitIndex*24+9]-1)*17] & -65536) >> 16), colIdx << 0 | dir << 4);
            }
            if (templates[(units[unitIndex*24+9]-1)*17+15]>=0) {
                // paintSprite reads currentLayer and currentUnit as globals, so they are set for
                // this unit and restored afterwards. This lets an outer caller keep its own
                // values.
                int oldLayer=currentLayer;
                int oldUnit=currentUnit;
                currentLayer = templates[(units[unitIndex*24+9]-1)*17+15];
                currentUnit = unitIndex;
                int spriteCount = entityData[currentLayer].length / 18;
                for (int si=0;si<spriteCount;si++){
                    // Type 3 sprites are skipped here. paintSprite draws them only when bit
                    // 0x4000000 of the owning unit's slot 21 is set.
                    if (entityData[currentLayer][si*18+13] == 3) continue;
                    paintSprite(g, si);
                }
                currentLayer = oldLayer;
                currentUnit = oldUnit;
            }
        }
    }

    static void paintUnitIcon(Graphics g, int unitIndex) {
        computeViewBounds(unitIndex, 1, bounds);
        short gfxIdx = (short)(templates[(units[unitIndex*24+9]-1)*17] & 65535);
        Assets.drawSprite(g, bounds[0] + (bounds[2] - bounds[0] >> 1), bounds[1],
                gfxIdx, 0, 0 | angleToSector((short)((units[unitIndex*24+6] & -65536) >> 16), gfxIdx) << 4);
    }

    static void paintSprite(Graphics g, int spriteIndex) {
        if (dialogOpen && (entityData[currentLayer][spriteIndex * 18 + 13] != 3
                || (units[currentUnit * 24 + 21] & 0x4000000) != 0)) {
            int bornFW = drawOrder[currentLayer * 8];
            computeViewBounds(currentUnit, 1, bounds);
            int uX = bounds[0] + (bounds[2] - bounds[0] >> 1);
            int uY = bounds[1];
            if (entityData[currentLayer][spriteIndex * 18 + 7] > 0
                    || entityData[currentLayer][spriteIndex * 18 + 13] == 3) {
                short dir = (short)((units[currentUnit * 24 + 6] & -65536) >> 16);
                // Facing strictly between 90 and 270 degrees mirrors the attachment offset by
                // rotating it 180 degrees.
                int angle = (dir < 270 && dir > 90) ? 180 : 0;
                rotatePoint(entityData[currentLayer][spriteIndex * 18 + 10], entityData[currentLayer][spriteIndex * 18 + 11], angle, cursorPos);
                int ox = cursorPos[0], oy = (Assets.data[bornFW * 11 + 5] >> 1) - cursorPos[1];
                int spriteFrame = 0;
                short fc = Assets.data[entityData[currentLayer][spriteIndex * 18 + 12] * 11 + 1];
                int dd = angleToSector(angle, entityData[currentLayer][spriteIndex * 18 + 12]);
                // Bit 0x20 is a one-shot flag: the last frame is shown once and the bit is
                // cleared.
                if ((entityData[currentLayer][spriteIndex * 18 + 14] & 0x20) == 32) {
                    spriteFrame = fc - 1;
                    entityData[currentLayer][spriteIndex * 18 + 14] -= 32;
                } else if (fc > 2) spriteFrame = frameCounter & (fc - 2);
                if(entityData[currentLayer][spriteIndex*18+13] == 2){
                    // Type 2 takes its direction from bits 8 to 15 of slot 15 instead of from the
                    // facing.
                    dd = (byte)(entityData[currentLayer][spriteIndex*18+15] >> 8 & 255);
                }
                Assets.drawSprite(g, uX + ox, uY + oy, entityData[currentLayer][spriteIndex * 18 + 12], 0, spriteFrame << 0 | dd << 4);
            }
        }
    }

    static void tickEffects() {
        if ((flags[8] & 8) == 8) {
            // Turns bit 8 into bit 0x20. The subtraction is valid only because the bit was just
            // tested as set.
            flags[8] = flags[8] | 0x20;
            flags[8] = flags[8] - 8;
            if (effectTimers[6] > 0) {
                effectTimers[6]--;
                // effectCount totals every pending effect timer. When it reaches zero or below,
                // effectActive is cleared.
                effectCount--;
                if (effectCount <= 0) effectActive = false;
            }
        }
    }

    static void paintFade(Graphics g) {
        // Modes: 0 means no bars, 1 closing, 2 closed and 3 opening. Bars grow or shrink by 2
        // pixels per frame.
        if (cameraMode == 0) return;
        // Read on every call, so the limit follows Assets.data[1303].
        fadeLimit = Assets.data[1303];
        Assets.resetClip(g);
        g.setColor(colors[3]);
        g.fillRect(0, 0, screenWidth, fadeOffset);
        g.fillRect(0, screenHeight - fadeOffset, screenWidth, fadeOffset);
        if (cameraMode == 1 && fadeOffset < fadeLimit) {
            fadeOffset += 2;
            if (fadeOffset >= fadeLimit) {
                fadeOffset = fadeLimit;
                cameraMode = 2;
                if (effectTimers[2] > 0) {
                    effectTimers[2]--;
                    effectCount--;
                    if (effectCount <= 0) effectActive = false;
                }
            }
        } else if (cameraMode == 3 && fadeOffset > 0) {
            fadeOffset -= 2;
            if (fadeOffset <= 0) {
                fadeOffset = 0;
                cameraMode = 0;
                if (effectTimers[3] > 0) {
                    effectTimers[3]--;
                    effectCount--;
                    if (effectCount <= 0) effectActive = false;
                }
            }
        }
    }

    static void paintScroll(Graphics g) {
        short cur = (short)(flags[10]&65535);
        short spd = (short)((flags[10]&-65536)>>16);
        // cur is a grey level from 0 to 255, copied into each RGB channel.
        int paperColor=cur<<16|cur<<8|cur;
        if (!Assets.paused){
            int level = cur + spd;
            // At full brightness, the step in the high half becomes -10 (-655360 is -10 << 16), so
            // the text fades back out.
            if (level >= 255){level = 255;flags[10]&=65535;flags[10]|=-655360;}
            cameraOffset++;
            // cameraOffset starts at -Assets.data[1435] and climbs back to 0 one pixel per frame.
            if (cameraOffset>0) cameraOffset=0;
            if (dead) level = 0;
            if (level <= 0) {
                cameraOffset = -Assets.data[1435];
                fullRedraw = false;
                // Clears bit 0x10, which ends scroll mode. Subtracting is valid only because that
                // bit is set whenever this method runs.
                flags[8] -= 16;
            }
            flags[10] &= -65536;
            flags[10] |= (short)level & 65535;
        }
        Assets.clip(g, 0, 0, screenWidth, screenHeight);
        Assets.resetClip(g);
        Assets.layoutText(8, 0, 0, screenWidth, screenHeight, 44);
        Assets.drawTextLines(scrollText, 8, 1, g, paperColor, paperColor);
        Assets.drawSprite(g, Assets.data[1434] + 0, screenHeight - cameraOffset, 130, 0, 6);
        Assets.drawSprite(g, Assets.data[1434] + (Assets.data[1434] >> 1) + 0, screenHeight - cameraOffset, 130, 0, 6);
        frameCount--;
    }

    public static void paintMessage(Graphics g) {
        Assets.clip(g, 0, 0, screenWidth, screenHeight);
        Assets.resetClip(g);
        g.setColor(colors[3]);
        g.fillRect(0, 0, screenWidth, screenHeight);
        String mainMsg = Assets.getString(157);
        String msg = mainMsg+"\n"+Assets.getString(131073);
        g.setColor(colors[0]);
        Assets.layoutText(3, 0, 0, screenWidth, screenHeight, 44);
        Assets.drawText(msg, 3, 1, g, colors[0], 0);
        if (flashCount>0){
            flashCount--;
            // Odd remaining counts draw a white frame, so the screen blinks while flashCount runs
            // down.
            if (flashCount%2==1)
            {g.setColor(255,255,255);g.fillRect(0,0,screenWidth,screenHeight);}
        }
    }

    static void rebuildLayers() {
        if (foregroundLayer != null) { layerManager.remove(foregroundLayer); foregroundLayer = null; }
        if (backgroundLayer != null) { layerManager.remove(backgroundLayer); backgroundLayer = null; }
        // Both old layers are released before the new ones are allocated, so the two sets are
        // never held at once.
        System.gc();
        // The low byte of flags[9] selects the foreground tileset, and the next byte selects the
        // background tileset.
        foregroundLayer = new TiledLayer(anchorX, levelHeightTiles, Assets.tileImages[(byte)(flags[9] & 255)][0], 32, 32);
        backgroundLayer = new TiledLayer(anchorX, levelHeightTiles, Assets.tileImages[(byte)(flags[9] >> 8 & 255)][0], 32, 32);
        // Map rows are stored bottom-up
        for (int row = 0; row < levelHeightTiles; row++)
            for (int col = 0; col < anchorX; col++) {
                // TiledLayer cell 0 means empty, so the stored byte is shifted by 1. Stored byte 0
                // becomes tile 1, and 255, which is -1 as a byte, becomes 0 and stays empty. With
                // 10 rows, screen row 0 reads stored row 9.
                foregroundLayer.setCell(col, row, (byte)(exitPoints[col + (levelHeightTiles - row - 1) * anchorX] & 255) + 1);
                backgroundLayer.setCell(col, row, (byte)(exitPoints[col + (levelHeightTiles - row - 1) * anchorX] >> 8 & 255) + 1);
            }
        // LayerManager paints index 0 on top, so the layer appended first is drawn over the
        // second.
        layerManager.append(backgroundLayer);
        layerManager.append(foregroundLayer);
    }
}
