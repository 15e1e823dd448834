import javax.microedition.lcdui.Canvas;

/**
 * All game state is static and shared. Objects live in flat int arrays with fixed record strides:
 * actors 24, items 9, projectiles 15, layer objects 18, typeTable 11, weaponSlots 5 and waveSlots
 * 17.
 */
public class GameCanvas extends Canvas implements Runnable {
    static boolean missionFlag = false;
    static long cheatCode = 0L;
    static boolean running = false;
    static int screenWidth = 0;
    static int[] auxTable;
    public static boolean settingFlag = false;
    public static boolean debugToggle = false;
    static int[] targetPoint = new int[2];
    static int[] probePoint = new int[2];
    static int activeWaveCount = 0;
    static int[] offsetBuffer = new int[5];
    static int[] weaponSlots = null;
    /**
     * 2250 ints hold 150 projectile records of 15 fields each.
     */
    static int[] projectiles = new int[2250];
    static int[] items = null;
    static int[] gameState = new int[18];
    static int pendingAction = 0;
    static int[] actors;
    static int[] waveSlots = null;
    static int[] playerStats = new int[18];
    static int[][] layerObjects = null;
    static int playerIndex = -1;
    static int currentLayer = -1;
    static int mapWidth = 0;
    static int cameraX;
    static int cameraY;
    static int drawListHead;
    static boolean specialMode;
    static int gameMode;
    static int warpTarget;

    // Picks the animation frame for an angle, depending on how many directions the type has.
    static int directionFrame(int angle, int type) {
        // Field 2 of the type record selects the frame layout. Angles are expected in 0..359.
        switch (GameData.typeTable[type * 11 + 2]) {
            case 0:
            case 1:
                return 0;
            case 2:
                // The left-facing frame is used only strictly between 90 and 270, so exactly 90
                // and 270 pick frame 0.
                if (angle > 90 && angle < 270) {
                    return 1;
                }
                return 0;
            case 3:
                return 1;
            case 4:
                // Boundaries fall to the later quadrant: 135 gives 2, 225 gives 3, while 45 and
                // 315 give 0.
                if (angle > 45 && angle < 315) {
                    if (angle < 135) {
                        return 1;
                    }
                    if (angle < 225) {
                        return 2;
                    }
                    return 3;
                }
                return 0;
            case 7:
                {
                    // Seven frames. The sector centred on 180 (angles 158..202) reuses frame 0 and
                    // later sectors shift down by one, e.g. 250 gives (272/45)=6, then 5.
                    if (angle >= 338) {
                        return 0;
                    }
                    int sector = (angle + 22) / 45;
                    if (sector == 4) {
                        return 0;
                    }
                    if (sector > 4) {
                        return sector - 1;
                    }
                    return sector;
                }
            case 8:
                // Angles of 338 and above must return 0 here, since (338+22)/45 would be 8, one
                // past the last frame.
                if (angle >= 338) {
                    return 0;
                }
                return (angle + 22) / 45;
            default:
                return 0;
        }
    }

    // Returns one of eight directions by probing three neighbouring points and keeping the one nearest the target.
    public static int directionTo(int x, int y, int targetX, int targetY) {
        // The diagonal probes at 1450 are about 1024 times the square root of 2, so all three
        // probes sit about the same distance out. The shared static point arrays make this method
        // non-reentrant.
        int dx = Math.abs(targetX - x);
        int dy = Math.abs(targetY - y);
        targetPoint[0] = targetX;
        targetPoint[1] = targetY;
        // When dx equals dy, including when both are zero, the vertical branch decides. A target
        // on the start point gives 4, because the straight probe is the nearest.
        if (dx > dy) {
            if (targetX > x) {
                probePoint[0] = x + 1450;
                probePoint[1] = y - 1450;
                long firstDistance = GameData.distanceSquared(targetPoint, probePoint);
                probePoint[0] = x + 1024;
                probePoint[1] = y;
                long middleDistance = GameData.distanceSquared(targetPoint, probePoint);
                probePoint[0] = x + 1450;
                probePoint[1] = y + 1450;
                long lastDistance = GameData.distanceSquared(targetPoint, probePoint);
                // Ties go to the middle direction: the first probe wins only when strictly
                // nearest, and the last only when strictly nearer than the middle one.
                if (firstDistance < middleDistance && firstDistance < lastDistance) {
                    return 1;
                }
                if (lastDistance < middleDistance) {
                    return 3;
                }
                return 2;
            }
            probePoint[0] = x - 1450;
            probePoint[1] = y - 1450;
            long firstDistance = GameData.distanceSquared(targetPoint, probePoint);
            probePoint[0] = x - 1024;
            probePoint[1] = y;
            long middleDistance = GameData.distanceSquared(targetPoint, probePoint);
            probePoint[0] = x - 1450;
            probePoint[1] = y + 1450;
            long lastDistance = GameData.distanceSquared(targetPoint, probePoint);
            if (firstDistance < middleDistance && firstDistance < lastDistance) {
                return 7;
            }
            if (lastDistance < middleDistance) {
                return 5;
            }
            return 6;
        }
        if (y < targetY) {
            probePoint[0] = x - 1450;
            probePoint[1] = y - 1450;
            long firstDistance = GameData.distanceSquared(targetPoint, probePoint);
            probePoint[0] = x;
            probePoint[1] = y - 1024;
            long middleDistance = GameData.distanceSquared(targetPoint, probePoint);
            probePoint[0] = x + 1450;
            probePoint[1] = y - 1450;
            long lastDistance = GameData.distanceSquared(targetPoint, probePoint);
            if (firstDistance < middleDistance && firstDistance < lastDistance) {
                return 7;
            }
            if (lastDistance < middleDistance) {
                return 1;
            }
            return 0;
        }
        probePoint[0] = x - 1450;
        probePoint[1] = y + 1450;
        long firstDistance = GameData.distanceSquared(targetPoint, probePoint);
        probePoint[0] = x;
        probePoint[1] = y + 1024;
        long middleDistance = GameData.distanceSquared(targetPoint, probePoint);
        probePoint[0] = x + 1450;
        probePoint[1] = y + 1450;
        long lastDistance = GameData.distanceSquared(targetPoint, probePoint);
        if (firstDistance < middleDistance && firstDistance < lastDistance) {
            return 5;
        }
        if (lastDistance < middleDistance) {
            return 3;
        }
        return 4;
    }

    // Draw list nodes are encoded as (kind << 16) | index; each object stores its previous and next node.
    static void insertIntoDrawList(int index, int kind) {
        // The list is kept ordered by z ascending. The object must not already be linked, or the
        // list would gain a cycle. An unknown kind leaves its coordinates at 0 and writes no
        // links.
        int x = 0;
        int y = 0;
        int z = 0;
        switch (kind) {
            case 1:
            case 2:
                x = actors[index * 24 + 0];
                y = actors[index * 24 + 1];
                z = actors[index * 24 + 2];
                break;
            case 3:
                x = items[index * 9 + 0];
                y = items[index * 9 + 1];
                z = items[index * 9 + 2];
                break;
            case 4:
                x = projectiles[index * 15 + 0];
                y = projectiles[index * 15 + 1];
                z = projectiles[index * 15 + 2];
                break;
            case 5:
                x = layerObjects[currentLayer][index * 18 + 0];
                y = layerObjects[currentLayer][index * 18 + 1];
                z = layerObjects[currentLayer][index * 18 + 2];
                break;
            default:
                break;
        }
        // A head of -1 means the list is empty.
        int node = GameCanvas.drawListHead;
        int prev = -1;
        int next = -1;
        int nodeX = 0;
        int nodeY = 0;
        int nodeZ = 0;
        if (node != -1) {
            do {
                short nodeKind = (short) ((node & ~0xffff) >> 16);
                short nodeIndex = (short) (node & 0xffff);
                switch (nodeKind) {
                    case 1:
                    case 2:
                        nodeX = actors[nodeIndex * 24 + 0];
                        nodeY = actors[nodeIndex * 24 + 1];
                        nodeZ = actors[nodeIndex * 24 + 2];
                        prev = actors[nodeIndex * 24 + 4];
                        next = actors[nodeIndex * 24 + 5];
                        break;
                    case 3:
                        nodeX = items[nodeIndex * 9 + 0];
                        nodeY = items[nodeIndex * 9 + 1];
                        nodeZ = items[nodeIndex * 9 + 2];
                        prev = items[nodeIndex * 9 + 4];
                        next = items[nodeIndex * 9 + 5];
                        break;
                    case 4:
                        nodeX = projectiles[nodeIndex * 15 + 0];
                        nodeY = projectiles[nodeIndex * 15 + 1];
                        nodeZ = projectiles[nodeIndex * 15 + 2];
                        prev = projectiles[nodeIndex * 15 + 4];
                        next = projectiles[nodeIndex * 15 + 5];
                        break;
                    case 5:
                        nodeX = layerObjects[currentLayer][nodeIndex * 18 + 0];
                        nodeY = layerObjects[currentLayer][nodeIndex * 18 + 1];
                        nodeZ = layerObjects[currentLayer][nodeIndex * 18 + 2];
                        prev = layerObjects[currentLayer][nodeIndex * 18 + 3];
                        next = layerObjects[currentLayer][nodeIndex * 18 + 4];
                        break;
                    default:
                        break;
                }
                node = next;
            } while (nodeZ <= z && (nodeZ != z || nodeY >= y) && (nodeZ != z || nodeY != y || nodeX >= x) && node != -1);
            // Inserting before the old head: the new node becomes the head and the old head's back
            // link points at it.
            if (prev == -1) {
                next = GameCanvas.drawListHead;
                // Index goes in the low 16 bits and kind in the high 16. For example, kind 3 at
                // index 7 gives 0x30007. Indexes must fit in 16 bits.
                GameCanvas.drawListHead = (short) index & 0xffff | (short) kind << 16 & ~0xffff;
                if (next != -1) {
                    short nextIndex = (short) (next & 0xffff);
                    switch ((short) ((next & ~0xffff) >> 16)) {
                        case 1:
                        case 2:
                            actors[nextIndex * 24 + 4] = GameCanvas.drawListHead;
                            break;
                        case 3:
                            items[nextIndex * 9 + 4] = GameCanvas.drawListHead;
                            break;
                        case 4:
                            projectiles[nextIndex * 15 + 4] = GameCanvas.drawListHead;
                            break;
                        case 5:
                            layerObjects[currentLayer][nextIndex * 18 + 3] = GameCanvas.drawListHead;
                            break;
                        default:
                            break;
                    }
                }
            } else {
                // The predecessor's forward link is swapped to the new node, and the node it
                // pointed at becomes the successor.
                short prevIndex = (short) (prev & 0xffff);
                switch ((short) ((prev & ~0xffff) >> 16)) {
                    case 1:
                    case 2:
                        next = actors[prevIndex * 24 + 5];
                        actors[prevIndex * 24 + 5] = (short) index & 0xffff | (short) kind << 16 & ~0xffff;
                        break;
                    case 3:
                        next = items[prevIndex * 9 + 5];
                        items[prevIndex * 9 + 5] = (short) index & 0xffff | (short) kind << 16 & ~0xffff;
                        break;
                    case 4:
                        next = projectiles[prevIndex * 15 + 5];
                        projectiles[prevIndex * 15 + 5] = (short) index & 0xffff | (short) kind << 16 & ~0xffff;
                        break;
                    case 5:
                        next = layerObjects[currentLayer][prevIndex * 18 + 4];
                        layerObjects[currentLayer][prevIndex * 18 + 4] = (short) index & 0xffff | (short) kind << 16 & ~0xffff;
                        break;
                    default:
                        break;
                }
                if (next != -1) {
                    short nextIndex = (short) (next & 0xffff);
                    switch ((short) ((next & ~0xffff) >> 16)) {
                        case 1:
                        case 2:
                            prev = actors[nextIndex * 24 + 4];
                            actors[nextIndex * 24 + 4] = (short) index & 0xffff | (short) kind << 16 & ~0xffff;
                            break;
                        case 3:
                            prev = items[nextIndex * 9 + 4];
                            items[nextIndex * 9 + 4] = (short) index & 0xffff | (short) kind << 16 & ~0xffff;
                            break;
                        case 4:
                            prev = projectiles[nextIndex * 15 + 4];
                            projectiles[nextIndex * 15 + 4] = (short) index & 0xffff | (short) kind << 16 & ~0xffff;
                            break;
                        case 5:
                            prev = layerObjects[currentLayer][nextIndex * 18 + 3];
                            layerObjects[currentLayer][nextIndex * 18 + 3] = (short) index & 0xffff | (short) kind << 16 & ~0xffff;
                            break;
                        default:
                            break;
                    }
                }
            }
        } else {
            GameCanvas.drawListHead = (short) index & 0xffff | (short) kind << 16 & ~0xffff;
        }
        // The new node's own links are written last, after the neighbours have been relinked.
        // Layer objects keep them at fields 3 and 4, all other kinds at 4 and 5.
        switch (kind) {
            case 1:
            case 2:
                actors[index * 24 + 4] = prev;
                actors[index * 24 + 5] = next;
                break;
            case 3:
                items[index * 9 + 4] = prev;
                items[index * 9 + 5] = next;
                break;
            case 4:
                projectiles[index * 15 + 4] = prev;
                projectiles[index * 15 + 5] = next;
                break;
            case 5:
                layerObjects[currentLayer][index * 18 + 3] = prev;
                layerObjects[currentLayer][index * 18 + 4] = next;
                break;
            default:
                break;
        }
    }

    /**
     * Unlinks an object, clearing its own links to -1 before patching its neighbours.
     */
    static void removeFromDrawList(int index, int kind) {
        int prev = -1;
        int next = -1;
        switch (kind) {
            case 1:
            case 2:
                prev = actors[index * 24 + 4];
                next = actors[index * 24 + 5];
                actors[index * 24 + 4] = -1;
                actors[index * 24 + 5] = -1;
                break;
            case 3:
                prev = items[index * 9 + 4];
                next = items[index * 9 + 5];
                items[index * 9 + 4] = -1;
                items[index * 9 + 5] = -1;
                break;
            case 4:
                prev = projectiles[index * 15 + 4];
                next = projectiles[index * 15 + 5];
                projectiles[index * 15 + 4] = -1;
                projectiles[index * 15 + 5] = -1;
                break;
            case 5:
                prev = layerObjects[currentLayer][index * 18 + 3];
                next = layerObjects[currentLayer][index * 18 + 4];
                layerObjects[currentLayer][index * 18 + 3] = -1;
                layerObjects[currentLayer][index * 18 + 4] = -1;
                break;
            default:
                break;
        }
        // Both links at -1 means no neighbour points at this object, so nothing needs patching.
        if (prev == -1 && next == -1) {
            return;
        }
        if (prev != -1) {
            short prevIndex = (short) (prev & 0xffff);
            switch ((short) ((prev & ~0xffff) >> 16)) {
                case 1:
                case 2:
                    actors[prevIndex * 24 + 5] = next;
                    break;
                case 3:
                    items[prevIndex * 9 + 5] = next;
                    break;
                case 4:
                    projectiles[prevIndex * 15 + 5] = next;
                    break;
                case 5:
                    layerObjects[currentLayer][prevIndex * 18 + 4] = next;
                    break;
                default:
                    break;
            }
        } else {
            // With no predecessor the object was the head, so its successor (or -1) becomes the
            // head.
            drawListHead = next;
        }
        if (next != -1) {
            short nextIndex = (short) (next & 0xffff);
            switch ((short) ((next & ~0xffff) >> 16)) {
                case 1:
                case 2:
                    actors[nextIndex * 24 + 4] = prev;
                    break;
                case 3:
                    items[nextIndex * 9 + 4] = prev;
                    break;
                case 4:
                    projectiles[nextIndex * 15 + 4] = prev;
                    break;
                case 5:
                    layerObjects[currentLayer][nextIndex * 18 + 3] = prev;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Kind 2 marks the nearest target found, and kind 4 spawns a projectile at a rotated muzzle
     * offset.
     */
    static void triggerAttack(int weapon, int kind, int angle, int owner) {
        switch (kind) {
            case 2:
                {
                    int range = 20480;
                    // The range becomes -1 when the low two bits of gameState[8] are both clear.
                    if ((gameState[8] & 3) == 0) {
                        range = -1;
                    }
                    int target = findTarget(weapon, 0, angle, owner, range);
                    if (target >= 0) {
                        // Bit 0x10 of actor field 21 marks the actor as hit.
                        actors[target * 24 + 21] |= 0x10;
                    }
                    break;
                }
            case 4:
                {
                    // weaponSlots is indexed from weapon 1, so weapon must be at least 1.
                    int typeIndex = weaponSlots[(weapon - 1) * 5 + 2];
                    rotateOffset(angle, GameData.typeTable[typeIndex * 11 + 4], GameData.typeTable[typeIndex * 11 + 5], offsetBuffer);
                    int effectValue = -1;
                    int effectKind = -1;
                    if (weapon == 2) {
                        effectValue = 140;
                        effectKind = 4;
                    }
                    // The offset is in screen pixels. Shifting left by 10 and dividing by 32
                    // multiplies by 32 into world units, e.g. 3 px becomes 96, and the camera
                    // origin is then added.
                    spawnProjectile((offsetBuffer[0] << 10) / 32 + cameraX, (offsetBuffer[1] << 10) / 32 + cameraY, weapon, -1, owner, 1, effectValue, 5, effectKind);
                    break;
                }
            default:
                break;
        }
    }

    // Applies the cheat whose hash is stored in cheatCode; returns true when one matched.
    public static boolean applyCheatCode() {
        // Matches are tested in order and the first one returns, so a value can trigger only one
        // effect.
        if (cheatCode == 6023822347658L) {
            if (gameState[1] == 4) {
                // When gameState[1] is 4, the player's field 10 and hit flag are set and its state
                // is refreshed before the stage ends.
                actors[playerIndex * 24 + 10] = 20480;
                actors[playerIndex * 24 + 21] |= 0x10;
                updateActorState(playerIndex, false);
            }
            endStage(true);
            return true;
        }
        if (cheatCode == 39798561542L) {
            gameState[6] = -1;
            gameState[17] = -1;
            missionFlag = false;
            endStage(true);
            return true;
        }
        if (cheatCode == 1505278856L) {
            specialMode = !specialMode;
            return true;
        }
        if (cheatCode == 1520084856L) {
            if (playerIndex >= 0) {
                // Runs only while a player exists. It clears field 7 and sets flag 0x10 on every
                // object in the current layer.
                int count = layerObjects[currentLayer].length / 18;
                for (int objectIndex = 0; objectIndex < count; objectIndex++) {
                    layerObjects[currentLayer][objectIndex * 18 + 7] = 0;
                    layerObjects[currentLayer][objectIndex * 18 + 14] |= 0x10;
                }
            }
            return true;
        }
        if (cheatCode == 93096139L) {
            pendingAction = 1;
            return true;
        }
        if (cheatCode == 397749901707L) {
            // Only the low 16 bits change. The sum is truncated to a short, so values near 32767
            // wrap negative, and the high half is kept.
            int amount = (short) (playerStats[1] & 0xffff) + 50;
            playerStats[1] &= ~0xffff;
            playerStats[1] |= (short) amount & 0xffff;
            return true;
        }
        if (cheatCode == 95005368L) {
            specialMode = false;
            // actors[11] is field 11 of the actor at index 0.
            actors[11] = 0;
            return true;
        }
        if (cheatCode == 5873080L) {
            if (gameMode == 2) {
                gameState[14] = 30;
                activeWaveCount = 9;
                // Only in game mode 2. This fills wave slots 2..10, which must exist in waveSlots.
                for (int slot = 0; slot < 9; slot++) {
                    waveSlots[(2 + slot) * 17 + 10] |= 1;
                    waveSlots[(2 + slot) * 17 + 11] = 4;
                }
            }
            return true;
        }
        if (cheatCode == 94096062L) {
            debugToggle = !debugToggle;
            return true;
        }
        // The low 16 bits must equal a fixed value, and bits 16..23 then choose the warp number.
        // Bits above 23 are ignored. Unlisted values leave warp at 0, so the method falls through
        // to false.
        if ((cheatCode & 0xffffL) == 44476L) {
            int warp = 0;
            switch ((int) (cheatCode & 0xff0000L)) {
                case 5636096:
                    warp = 1;
                    break;
                case 5701632:
                    warp = 2;
                    break;
                case 5767168:
                    warp = 3;
                    break;
                case 5832704:
                    warp = 4;
                    break;
                case 5898240:
                    warp = 5;
                    break;
                case 5963776:
                    warp = 6;
                    break;
                case 6029312:
                    warp = 7;
                    break;
                case 6094848:
                    warp = 8;
                    break;
                case 6160384:
                    warp = 9;
                    break;
                case 6684672:
                    warp = 11;
                    break;
                case 6750208:
                    warp = 12;
                    break;
                case 6815744:
                    warp = 13;
                    break;
                case 6881280:
                    warp = 14;
                    break;
                case 6946816:
                    warp = 15;
                    break;
                case 7012352:
                    warp = 16;
                    break;
                case 7077888:
                    warp = 17;
                    break;
                case 7143424:
                    warp = 18;
                    break;
                case 7208960:
                    warp = 19;
                    break;
                case 7340032:
                    warp = 10;
                    break;
                case 7733248:
                    warp = 21;
                    break;
                case 7798784:
                    warp = 22;
                    break;
                case 7864320:
                    warp = 23;
                    break;
                case 7929856:
                    warp = 24;
                    break;
                case 7995392:
                    warp = 25;
                    break;
                case 8060928:
                    warp = 26;
                    break;
                case 8126464:
                    warp = 27;
                    break;
                case 8192000:
                    warp = 28;
                    break;
                case 8257536:
                    warp = 29;
                    break;
                case 8388608:
                    warp = 20;
                    break;
                case 8781824:
                    warp = 31;
                    break;
                case 8847360:
                    warp = 32;
                    break;
                case 9437184:
                    warp = 30;
                    break;
                default:
                    break;
            }
            if (warp > 0) {
                warpTarget = warp;
                return true;
            }
        }
        return false;
    }

    /**
     * The bonus applies only while the actor at index 0 has effect type 5 at level 4. It is 200
     * for boosted actors or for projectiles whose field 8 is set, and 0 in every other case,
     * including when actors is null.
     */
    static int speedBonus(int index, int kind) {
        boolean boosted = false;
        if (actors != null) {
            // actors[13] is field 13 of the record at index 0.
            short effectType = (short) (actors[13] & 0xffff);
            short effectLevel = (short) ((actors[13] & ~0xffff) >> 16);
            boosted = effectType == 5 && effectLevel == 4;
        }
        if (boosted) {
            switch (kind) {
                case 1:
                case 2:
                    if (isBoosted(index)) {
                        return 200;
                    }
                    break;
                case 3:
                    return 0;
                case 4:
                    if (projectiles[index * 15 + 8] != 0) {
                        return 200;
                    }
                    break;
                default:
                    break;
            }
        }
        return 0;
    }

    /**
     * The result is clamped to at least 1, so a speed set here never reaches the zero case in
     * stepForSpeed.
     */
    static void adjustSpeed(int index, int delta) {
        int speed = actors[index * 24 + 10] + delta;
        if (speed <= 0) {
            speed = 1;
        }
        actors[index * 24 + 10] = speed;
    }

    /**
     * The step is inversely proportional to speed: 10 gives 1024, 200 gives 51, and speeds above
     * 10240 give 0. Zero returns a fixed 20480 instead of dividing by zero.
     */
    static int stepForSpeed(int speed) {
        if (speed == 0) {
            return 20480;
        }
        return 10240 / speed;
    }

    static int reduceSpeed(int speed) {
        if ((short) (actors[13] & 0xffff) == 5) {
            return speed;
        }
        // Removes 8% with integer rounding down, e.g. 100 becomes 92. Speeds below 13 lose
        // nothing. Skipped while the actor at index 0 has effect type 5.
        return speed - speed * 8 / 100;
    }

    static void slowActor(int index) {
        actors[index * 24 + 10] = reduceSpeed(actors[index * 24 + 10]);
    }

    static void moveLeft(int index, int speed) {
        int totalSpeed = speed + speedBonus(index, 2);
        // Screen x is world x minus cameraX, divided by 32. The camera never scrolls left here;
        // only the actor moves.
        if ((actors[index * 24 + 0] - cameraX) * 32 >> 10 > screenWidth >> 1) {
            actors[index * 24 + 0] -= stepForSpeed(totalSpeed);
            int screenX = (actors[index * 24 + 0] - cameraX) * 32 >> 10;
            if (screenX < screenWidth >> 1) {
                int correction = (screenWidth >> 1 - screenX) * 32 >> 10;
                actors[index * 24 + 0] += correction;
            }
        } else {
            actors[index * 24 + 0] -= stepForSpeed(totalSpeed);
            // typeTable[26] is field 4 of type 2's record (2*11+4). The actor is clamped so it
            // stays half that many pixels from the left edge, e.g. 40 gives 20 px, which is 640
            // world units.
            if (actors[index * 24 + 0] < (GameData.typeTable[26] >> 1 << 10) / 32) {
                actors[index * 24 + 0] = (GameData.typeTable[26] >> 1 << 10) / 32;
            }
        }
    }

    /**
     * Left of centre only the actor moves. At or past centre, the camera and actor move by the
     * same step, so the actor stays put on screen.
     */
    static void moveRight(int index, int speed) {
        int totalSpeed = speed + speedBonus(index, 2);
        if ((actors[index * 24 + 0] - cameraX) * 32 >> 10 < screenWidth >> 1) {
            actors[index * 24 + 0] += stepForSpeed(totalSpeed);
            int screenX = (actors[index * 24 + 0] - cameraX) * 32 >> 10;
            if (screenX > screenWidth >> 1) {
                int correction = (screenX - screenWidth >> 1) * 32 >> 10;
                actors[index * 24 + 0] -= correction;
            }
        } else {
            // The camera itself is not clamped here; only the actor's x is limited below.
            cameraX += stepForSpeed(totalSpeed);
            actors[index * 24 + 0] += stepForSpeed(totalSpeed);
            // mapWidth is counted in 1024-unit blocks. For example, mapWidth 10, screenWidth 240
            // and typeTable[26] 40 give maxCameraX 2560 and maxX 7040+2560=9600.
            int maxCameraX = (mapWidth << 10) - (screenWidth << 10) / 32;
            int maxX = (screenWidth - (GameData.typeTable[26] >> 1) << 10) / 32 + maxCameraX;
            if (actors[index * 24 + 0] > maxX) {
                actors[index * 24 + 0] = maxX;
            }
        }
    }

    // The low half of field 13 holds the active effect type, the high half its level.
    static void updateEffect(int index) {
        short effectType = (short) (actors[index * 24 + 13] & 0xffff);
        if (effectType > 0) {
            short effectLevel = (short) ((actors[index * 24 + 13] & ~0xffff) >> 16);
            // Types 7 and 11 share one handler. Types 10 and above 13 fall through with no effect.
            switch (effectType) {
                case 1:
                    tickStun(index, effectLevel);
                    break;
                case 2:
                    tickPoison(index, effectLevel);
                    break;
                case 3:
                    tickBurn(index, effectLevel);
                    break;
                case 4:
                    tickFreeze(index, effectLevel);
                    break;
                case 5:
                    tickHaste(index, effectLevel);
                    break;
                case 6:
                    tickShield(index, effectLevel);
                    break;
                case 7:
                case 11:
                    tickSlow(index, effectLevel);
                    break;
                case 8:
                    tickConfuse(index, effectLevel);
                    break;
                case 9:
                    tickRegen(index, effectLevel);
                    break;
                case 12:
                    tickBlind(index, effectLevel);
                    break;
                case 13:
                    tickCurse(index, effectLevel);
                    break;
                default:
                    break;
            }
        }
    }
}
