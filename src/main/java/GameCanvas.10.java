import javax.microedition.lcdui.Canvas;

public class GameCanvas extends Canvas implements Runnable
{
    static boolean paused2 = false;
    static int screenHeight = 0;
    public static boolean paused3 = false;
    public static boolean attackPressed = false;
    static boolean effectActive = false;
    static int effectCount = 0;
    static byte[] effectTimers = new byte[35];
    static boolean shieldOn = false;
    static int[] flags = new int[18];
    // 24 ints per unit; slot 13 packs the next phase in the high half and the action in the low half
    static int[] units;
    /**
     * 17 ints per template, found at (slot 9 - 1) * 17, so a template id of 0 indexes before the
     * table. Animation base ids come from byte 2 of slot 12 for move, byte 3 of slot 12 for jump,
     * byte 0 of slot 13 for attack and byte 1 of slot 13 for special.
     */
    static int[] entityTemplates = null;
    static int[] playerState = new int[18];
    static int anchorX = 0;
    static int cameraY;

    /**
     * Action 1 is stepped by phase. Phase 1 starts only from idle, where slot 13 is 0.
     */
    static void updateAiState(int index, int state) {
        switch (state) {
            case 1:
                if (units[(index * 24) + 13] == 0) {
                    units[(index * 24) + 15] = 0;
                    units[(index * 24) + 6] = 0;
                    units[(index * 24) + 13] = (2 << 16) | 1;
                    if (!hasMarkFlags(index)) {
                        adjustCounter(index, -10);
                    } else {
                        placeObject(index, 512);
                        units[(index * 24) + 10] = entityTemplates[((units[(index * 24) + 9] - 1) * 17) + 7];
                        units[(index * 24) + 6] &= 65535;
                        units[(index * 24) + 6] |= 0;
                    }
                }
                return;
            case 2:
                if (index == 0) {
                    int energyCost = 0;
                    // Energy is the signed low half of playerState[15]. The writes below keep the
                    // high half untouched.
                    int currentEnergy = (short) (playerState[15] & 65535);
                    if (currentEnergy >= 1) {
                        currentEnergy--;
                        playerState[15] &= ~65535;
                        playerState[15] |= (short) currentEnergy & 65535;
                        energyCost = 1;
                        GameMidlet.playSound(10);
                    }
                    // The rise ends when no energy was paid this tick, or when neither isActive(0)
                    // nor attackPressed holds. Units other than 0 skip this test and rise at no
                    // cost.
                    if ((!isActive(0) && !attackPressed) || energyCost == 0) {
                        units[(index * 24) + 15] = 0;
                        units[(index * 24) + 13] = 0;
                        adjustCounter(index, 10);
                        // effectTimers[32] and effectCount go down together, and effectActive
                        // clears once the count reaches zero. The guard keeps the byte from going
                        // negative. Every action end repeats this pattern.
                        if (effectTimers[30 + 2] > 0) {
                            effectTimers[30 + 2] = (byte) (effectTimers[30 + 2] - 1);
                            effectCount--;
                            if (effectCount <= 0) {
                                effectActive = false;
                            }
                        }
                        // playerState[9] holds the action code whose bubble is shown: 1 here, 2
                        // move, 3 attack, 4 special, 5 jump. Only the matching action clears it,
                        // along with effectTimers[33].
                        if (playerState[9] == 1) {
                            playerState[9] = 0;
                            if (effectTimers[30 + 3] > 0) {
                                effectTimers[30 + 3] = (byte) (effectTimers[30 + 3] - 1);
                                effectCount--;
                                if (effectCount <= 0) {
                                    effectActive = false;
                                }
                            }
                            hideBubble();
                        }
                        return;
                    }
                }
                int step;
                int minScreenY;
                if (hasMarkFlags(index)) {
                    step = stepSize(units[(index * 24) + 10] + 20);
                    int eTempH = (GameMidlet.spriteData[1303] * 3) >> 1;
                    // Marked units stop lower. The limit is screenHeight less three quarters of
                    // 1.5 times spriteData[1303], plus field 5 of the sprite that unit 0's
                    // template names. A value of 40 gives 60, then 45.
                    minScreenY = (screenHeight - ((eTempH * 3) >> 2)) + GameMidlet.spriteData[(((short) (entityTemplates[((units[9] - 1) * 17) + 0] & 65535)) * 11) + 5];
                } else {
                    step = stepSize(units[(index * 24) + 10]);
                    minScreenY = screenHeight >> 4;
                }
                units[(index * 24) + 1] += step;
                units[(index * 24) + 15] += step;
                // World y turns into screen pixels at 32 world units per pixel: a gap of 3200
                // gives 3200*32>>10 = 100 px. The next line subtracts from screenHeight, so a
                // larger y shows higher on screen.
                int sRelY = ((units[(index * 24) + 1] - cameraY) * 32) >> 10;
                int onScreenY = screenHeight - sRelY;
                // The step total in slot 15 is compared with half the screen height in world
                // units. With screenHeight 320 that is (160<<10)/32 = 5120. Either this limit or
                // passing minScreenY ends the rise.
                if ((units[(index * 24) + 15] >= ((screenHeight >> 1) << 10) / 32) || (onScreenY < minScreenY)) {
                    units[(index * 24) + 15] = 0;
                    if (hasMarkFlags(index)) {
                        units[(index * 24) + 13] = (3 << 16) | 1;
                        units[(index * 24) + 15] &= ~65535;
                        // Slot 15 was zeroed just above, so the high counter starts at 0. The low
                        // half holds the phase 3 countdown.
                        units[(index * 24) + 15] |= (short) GameMidlet.randomRange(50, 100) & 65535;
                        adjustCounter(index, 20480);
                        return;
                    }
                    if (onScreenY < minScreenY) {
                        // Moves the unit back by the pixel overshoot times 32, so it sits exactly
                        // at minScreenY. An overshoot of 6 px gives 192 world units.
                        units[(index * 24) + 1] -= (((minScreenY - onScreenY) << 10) / 32);
                        return;
                    }
                    return;
                }
                return;
            case 3:
                short lowCounter = (short) (units[(index * 24) + 15] & 65535);
                units[(index * 24) + 15] &= ~65535;
                units[(index * 24) + 15] |= (short) (lowCounter - 1) & 65535;
                // The high counter counts down only while it is positive. The -1 written below is
                // never decremented, so the steering test repeats every tick while y stays under
                // unit 0's.
                if (((short) ((units[(index * 24) + 15] & ~65535) >> 16)) > 0) {
                    short highCounter = (short) ((units[(index * 24) + 15] & ~65535) >> 16);
                    units[(index * 24) + 15] &= 65535;
                    units[(index * 24) + 15] |= ((short) (highCounter - 1) << 16) & ~65535;
                }
                // Heading 270 with x at or below unit 0's x, or heading 90 with x at or above it,
                // means the unit has passed unit 0. It then gets speed 20480, 15 ticks on the high
                // counter and heading 0.
                if ((((short) (units[(index * 24) + 6] & 65535)) == 270 && units[(index * 24) + 0] <= units[0])
                        || (((short) (units[(index * 24) + 6] & 65535)) == 90 && units[(index * 24) + 0] >= units[0])) {
                    units[(index * 24) + 10] = 20480;
                    units[(index * 24) + 15] &= 65535;
                    units[(index * 24) + 15] |= (15 << 16);
                    units[(index * 24) + 6] &= ~65535;
                    units[(index * 24) + 6] |= 0;
                }
                // Once y exceeds unit 0's y the unit drops to idle, unless unit 0's action (the
                // low half of its slot 13) is 4.
                if ((units[(index * 24) + 1] > units[1]) && ((((short) (units[13] & 65535)) != 4))) {
                    units[(index * 24) + 15] = 0;
                    units[(index * 24) + 13] = 0;
                    units[(index * 24) + 10] = 20480;
                    return;
                }
                if ((((short) ((units[(index * 24) + 15] & ~65535) >> 16)) <= 0) && (units[(index * 24) + 1] < units[1])) {
                    // Steering starts only when the horizontal gap is beyond 512 world units.
                    // Inside that band the heading is kept.
                    if (units[(index * 24) + 0] - units[0] < -512) {
                        units[(index * 24) + 6] &= ~65535;
                        units[(index * 24) + 6] |= (0 + 90);
                        units[(index * 24) + 15] &= 65535;
                        units[(index * 24) + 15] |= (65535 << 16);
                        units[(index * 24) + 10] = entityTemplates[((units[(index * 24) + 9] - 1) * 17) + 7];
                    } else if (units[(index * 24) + 0] - units[0] >= 512) {
                        units[(index * 24) + 6] &= ~65535;
                        units[(index * 24) + 6] |= (90 + 180);
                        units[(index * 24) + 15] &= 65535;
                        units[(index * 24) + 15] |= (65535 << 16);
                        units[(index * 24) + 10] = entityTemplates[((units[(index * 24) + 9] - 1) * 17) + 7];
                    }
                }
                // The 50 to 100 tick countdown has run out, so the unit takes heading 180 and
                // moves to phase 4. adjustCounter gets -20380 at speeds of 20480 or more, and 100
                // otherwise.
                if (((short) (units[(index * 24) + 15] & 65535)) == 0) {
                    units[(index * 24) + 13] = (4 << 16) | 1;
                    units[(index * 24) + 6] = 180;
                    if (units[(index * 24) + 10] >= 20480) {
                        adjustCounter(index, -20380);
                        return;
                    } else {
                        adjustCounter(index, 100);
                        return;
                    }
                }
                return;
            case 4:
                if (!isOnScreen(index)) {
                    units[(index * 24) + 15] = 0;
                    units[(index * 24) + 13] = 0;
                    if (hasMarkFlags(index)) {
                        units[(index * 24) + 10] = 20480;
                        return;
                    } else {
                        adjustCounter(index, -100);
                        return;
                    }
                }
                return;
            default:
                return;
        }
    }

    static void updateMoveState(int index, int state) {
        switch (state) {
            // States 1 and 2 only start the move from idle. State 2 uses the next animation id and
            // negates the count.
            case 1:
            case 2:
                if (units[(index * 24) + 13] == 0) {
                    if (index == 0) {
                        int currentEnergy = (short) (playerState[15] & 65535);
                        // A player with under 5 energy gets no move and no state change.
                        if (currentEnergy < 5) {
                            return;
                        }
                        currentEnergy -= 5;
                        playerState[15] &= ~65535;
                        playerState[15] |= (short) currentEnergy & 65535;
                        GameMidlet.playSound(11);
                    }
                    // The low half of slot 19 is the animation id and the high half is its
                    // frameCount minus one. The (byte) cast turns ids above 127 negative.
                    units[(index * 24) + 19] = (((short) ((byte) ((entityTemplates[((units[(index * 24) + 9] - 1) * 17) + 12] >> 16) & 255))) & 65535) | (((short) (frameCount((byte) ((entityTemplates[((units[(index * 24) + 9] - 1) * 17) + 12] >> 16) & 255)) - 1) << 16) & ~65535);
                    int direction = 1;
                    if (state == 2) {
                        units[19] = (((short) ((byte) ((entityTemplates[((units[(index * 24) + 9] - 1) * 17) + 12] >> 16) & 255) + 1)) & 65535) | 0;
                        direction = -1;
                    }
                    short animCur = (short) (units[(index * 24) + 19] & 65535);
                    int animId = GameMidlet.animTable[(animCur * 2) + 1];
                    // The sign of slot 15 picks the direction. A positive count is spent on
                    // retreat steps, a negative one (state 2) on advance steps, and phase 3 ends
                    // at zero.
                    int frames = direction * GameMidlet.animFrames[animId].length;
                    units[(index * 24) + 15] = frames;
                    units[(index * 24) + 13] = (3 << 16) | 2;
                    return;
                }
                return;
            case 3:
                int done = 0;
                if (units[(index * 24) + 15] > 0) {
                    retreatUnit(index, 20);
                    units[(index * 24) + 15] = units[(index * 24) + 15] - 1;
                    if (units[(index * 24) + 15] <= 0) {
                        done = 1;
                    }
                } else if (units[(index * 24) + 15] < 0) {
                    units[(index * 24) + 15] = units[(index * 24) + 15] + 1;
                    advanceUnit(index, 20);
                    if (units[(index * 24) + 15] >= 0) {
                        done = 1;
                    }
                }
                if (done == 1) {
                    units[(index * 24) + 13] = 0;
                    if (effectTimers[30 + 2] > 0) {
                        effectTimers[30 + 2] = (byte) (effectTimers[30 + 2] - 1);
                        effectCount--;
                        if (effectCount <= 0) {
                            effectActive = false;
                        }
                    }
                    if ((index == 0) && (playerState[9] == 2)) {
                        playerState[9] = 0;
                        if (effectTimers[30 + 3] > 0) {
                            effectTimers[30 + 3] = (byte) (effectTimers[30 + 3] - 1);
                            effectCount--;
                            if (effectCount <= 0) {
                                effectActive = false;
                            }
                        }
                        hideBubble();
                    }
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Only unit 0 can start an attack, for 5 energy. Phase 2 counts frameCount(id) down past zero,
     * phase 3 holds 2 ticks and phase 4 counts frameCount(id+2) down.
     */
    static void updateAttackState(int index, int state) {
        switch (state) {
            case 1:
                if ((units[(index * 24) + 13] == 0) && (index == 0)) {
                    int currentEnergy = (short) (playerState[15] & 65535);
                    if (currentEnergy >= 5) {
                        currentEnergy -= 5;
                        playerState[15] &= ~65535;
                        playerState[15] |= (short) currentEnergy & 65535;
                        GameMidlet.playSound(8);
                        // Slot 18 is 1 during an attack, 3 during special and jump, and 2 once any
                        // of these ends.
                        units[(index * 24) + 18] = 0 + 1;
                        // The mask (65535 - 65535) is zero, so the high half of slot 19 is always
                        // cleared.
                        units[19] = (((short) ((byte) (entityTemplates[((units[9] - 1) * 17) + 13] & 255))) & 65535) | (((short) (0 << 16)) & (65535 - 65535));
                        units[(index * 24) + 15] = frameCount((byte) (entityTemplates[((units[9] - 1) * 17) + 13] & 255));
                        units[(index * 24) + 13] = (2 << 16) | 3;
                        // Each action sets the high half of playerState[3]: 120 for attack, 20
                        // then -20 for special, -120 then 80 for jump. It is cleared when the
                        // action ends.
                        playerState[3] &= 65535;
                        playerState[3] |= (120 << 16);
                        setFocusIndex(-1, false);
                        return;
                    }
                    return;
                }
                return;
            case 2:
                units[(index * 24) + 15]--;
                if (units[(index * 24) + 15] < 0) {
                    units[(index * 24) + 13] = (3 << 16) | 3;
                    units[(index * 24) + 15] = 0;
                    units[19] = (((short) ((byte) (entityTemplates[((units[9] - 1) * 17) + 13] & 255) + 1)) & 65535) | (((short) (0 << 16)) & (65535 - 65535));
                    return;
                }
                return;
            case 3:
                units[(index * 24) + 15]++;
                if (units[(index * 24) + 15] >= 2) {
                    units[(index * 24) + 13] = (4 << 16) | 3;
                    int ftotal = frameCount((byte) (entityTemplates[((units[9] - 1) * 17) + 13] & 255) + 2);
                    units[(index * 24) + 15] = ftotal;
                    units[19] = (((short) ((byte) (entityTemplates[((units[9] - 1) * 17) + 13] & 255) + 2)) & 65535) | (((short) (0 << 16)) & (65535 - 65535));
                    return;
                }
                return;
            case 4:
                units[(index * 24) + 15]--;
                if (units[(index * 24) + 15] < 0) {
                    units[(index * 24) + 13] = 0;
                    units[(index * 24) + 18] = 0 + 2;
                    units[(index * 24) + 15] = 0;
                    if (effectTimers[30 + 2] > 0) {
                        effectTimers[30 + 2] = (byte) (effectTimers[30 + 2] - 1);
                        effectCount--;
                        if (effectCount <= 0) {
                            effectActive = false;
                        }
                    }
                    if (index == 0) {
                        playerState[3] &= 65535;
                        playerState[3] |= 0;
                        setFocusIndex(0, false);
                        if (playerState[9] == 3) {
                            playerState[9] = 0;
                            if (effectTimers[30 + 3] > 0) {
                                effectTimers[30 + 3] = (byte) (effectTimers[30 + 3] - 1);
                                effectCount--;
                                if (effectCount <= 0) {
                                    effectActive = false;
                                }
                            }
                            hideBubble();
                        }
                    }
                    return;
                }
                return;
            default:
                return;
        }
    }

    static void updateSpecialState(int index, int state) {
        switch (state) {
            case 1:
                if ((units[(index * 24) + 13] == 0) && (index == 0)) {
                    int currentEnergy = (short) (playerState[15] & 65535);
                    if (currentEnergy >= 25) {
                        currentEnergy -= 25;
                        playerState[15] &= ~65535;
                        playerState[15] |= (short) currentEnergy & 65535;
                        units[(index * 24) + 18] = 0 + 3;
                        units[(index * 24) + 19] = (((short) ((byte) ((entityTemplates[((units[(index * 24) + 9] - 1) * 17) + 13] >> 8) & 255))) & 65535) | 0;
                        units[(index * 24) + 15] = frameCount((byte) ((entityTemplates[((units[(index * 24) + 9] - 1) * 17) + 13] >> 8) & 255));
                        units[(index * 24) + 13] = (2 << 16) | 4;
                        // shieldOn is reset on every special and set only when bit 128 of flags[8]
                        // is clear. It later decides clearPauseFlag in phase 3 and
                        // removeAllEnemies at the end.
                        shieldOn = false;
                        playerState[3] &= 65535;
                        playerState[3] |= (20 << 16);
                        setFocusIndex(-1, false);
                        if ((flags[8] & 128) == 0) {
                            shieldOn = true;
                            resetLevelState(true);
                        }
                        GameMidlet.playSound(9);
                        return;
                    }
                    return;
                }
                return;
            case 2:
                if (index == 0) {
                    // A zero high half is replaced with -20. It is cleared again two frames before
                    // the countdown ends.
                    if (((short) ((playerState[3] & ~65535) >> 16)) == 0) {
                        playerState[3] &= 65535;
                        playerState[3] |= (-20 << 16);
                    }
                    if ((frameCount((byte) ((entityTemplates[((units[(index * 24) + 9] - 1) * 17) + 13] >> 8) & 255))) - 2 == units[(index * 24) + 15]) {
                        playerState[3] &= 65535;
                        playerState[3] |= 0;
                    }
                }
                units[(index * 24) + 15]--;
                if (units[(index * 24) + 15] < 0) {
                    units[(index * 24) + 13] = (3 << 16) | 4;
                    units[(index * 24) + 15] = 0;
                    units[19] = (((short) ((byte) ((entityTemplates[((units[(index * 24) + 9] - 1) * 17) + 13] >> 8) & 255) + 1)) & 65535) | 0;
                    if (index == 0) {
                        playerState[3] &= 65535;
                        playerState[3] |= 0;
                        return;
                    }
                    return;
                }
                return;
            case 3:
                if (!hasMarkFlags(index)) {
                    // Unmarked units carry the camera, so the screen scrolls by the same 2121 per
                    // tick. Five ticks (counter 0 to 4) add up to 10605 world units, about 331 px.
                    cameraY -= 2121;
                    // A counter of 1 marks the second tick of the lift, and focus goes back to 0
                    // then.
                    if (units[(index * 24) + 15] == 1) {
                        setFocusIndex(0, false);
                    }
                }
                units[(index * 24) + 1] -= 2121;
                units[(index * 24) + 15] = units[(index * 24) + 15] + 1;
                if (units[(index * 24) + 15] >= 5) {
                    units[19] = (((short) ((byte) ((entityTemplates[((units[(index * 24) + 9] - 1) * 17) + 13] >> 8) & 255) + 2)) & 65535) | 0;
                    units[(index * 24) + 15] = frameCount((byte) ((entityTemplates[((units[(index * 24) + 9] - 1) * 17) + 13] >> 8) & 255) + 2);
                    units[(index * 24) + 13] = (4 << 16) | 4;
                    if (index == 0) {
                        playerState[3] &= 65535;
                        playerState[3] |= (-20 << 16);
                        if (shieldOn) {
                            clearPauseFlag();
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
            case 4:
                if ((index == 0) && ((frameCount((byte) ((entityTemplates[((units[(index * 24) + 9] - 1) * 17) + 13] >> 8) & 255))) - 2 == units[(index * 24) + 15])) {
                    playerState[3] &= 65535;
                    playerState[3] |= 0;
                }
                units[(index * 24) + 15]--;
                if (units[(index * 24) + 15] < 0) {
                    units[(index * 24) + 13] = 0;
                    units[(index * 24) + 18] = 0 + 2;
                    units[(index * 24) + 15] = 0;
                    if (shieldOn) {
                        removeAllEnemies();
                    }
                    updateFlaggedObjects();
                    if (effectTimers[30 + 2] > 0) {
                        effectTimers[30 + 2] = (byte) (effectTimers[30 + 2] - 1);
                        effectCount--;
                        if (effectCount <= 0) {
                            effectActive = false;
                        }
                    }
                    if (index == 0) {
                        if (playerState[9] == 4) {
                            playerState[9] = 0;
                            if (effectTimers[30 + 3] > 0) {
                                effectTimers[30 + 3] = (byte) (effectTimers[30 + 3] - 1);
                                effectCount--;
                                if (effectCount <= 0) {
                                    effectActive = false;
                                }
                            }
                            hideBubble();
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
            default:
                return;
        }
    }

    static void updateStunState(int index, int state) {
        switch (state) {
            case 1:
                if (units[(index * 24) + 13] == 0) {
                    units[(index * 24) + 15] = GameMidlet.randomRange(20, 50);
                    units[(index * 24) + 13] = (2 << 16) | 13;
                    units[(index * 24) + 10] = 140;
                    units[(index * 24) + 6] &= ~65535;
                    units[(index * 24) + 6] |= 0;
                    return;
                }
                return;
            case 2:
                units[(index * 24) + 15] = units[(index * 24) + 15] - 1;
                // The test is == 0; starting at 20 to 50 means the count cannot skip past zero.
                if (units[(index * 24) + 15] == 0) {
                    // Restores the template speed at 150 percent, so 1000 becomes 1500.
                    units[(index * 24) + 10] = (entityTemplates[((units[(index * 24) + 9] - 1) * 17) + 7] * (60 + 90)) / 100;
                    units[(index * 24) + 13] = (((byte) 3) << 16) | 13;
                    return;
                }
                return;
            case 3:
                // The unit stays in phase 3 until isInView(index, 2) fails. It then returns to
                // idle at speed 20480 and x -5120.
                if (!isInView(index, 2)) {
                    units[(index * 24) + 15] = 0;
                    units[(index * 24) + 13] = 0;
                    units[(index * 24) + 10] = 20480;
                    units[(index * 24) + 0] = -5120;
                    return;
                }
                return;
            default:
                return;
        }
    }

    static void updateJumpState(int index, int state) {
        switch (state) {
            case 1:
                if ((units[(index * 24) + 13] == 0) && (index == 0)) {
                    int currentEnergy = (short) (playerState[15] & 65535);
                    if (currentEnergy >= 25) {
                        currentEnergy -= 25;
                        playerState[15] &= ~65535;
                        playerState[15] |= (short) currentEnergy & 65535;
                        units[(index * 24) + 19] = (((short) ((byte) ((entityTemplates[((units[(index * 24) + 9] - 1) * 17) + 12] >> 24) & 255))) & 65535) | 0;
                        units[(index * 24) + 15] = frameCount((byte) ((entityTemplates[((units[(index * 24) + 9] - 1) * 17) + 12] >> 24) & 255));
                        units[(index * 24) + 13] = (2 << 16) | 5;
                        playerState[3] &= 65535;
                        playerState[3] |= (-120 << 16);
                        setFocusIndex(-1, false);
                        GameMidlet.playSound(12);
                        return;
                    }
                    return;
                }
                return;
            case 2:
                units[(index * 24) + 15]--;
                if (units[(index * 24) + 15] < 0) {
                    units[(index * 24) + 13] = (3 << 16) | 5;
                    units[(index * 24) + 18] = 0 + 3;
                    units[(index * 24) + 19] = (((short) ((byte) ((entityTemplates[((units[(index * 24) + 9] - 1) * 17) + 12] >> 24) & 255) + 1)) & 65535) | 0;
                    units[(index * 24) + 15] = frameCount((byte) ((entityTemplates[((units[(index * 24) + 9] - 1) * 17) + 12] >> 24) & 255) + 1);
                    if (index == 0) {
                        playerState[3] &= 65535;
                        playerState[3] |= (80 << 16);
                        setFocusIndex(-1, false);
                    }
                    return;
                }
                return;
            case 3:
                units[(index * 24) + 15]--;
                if (units[(index * 24) + 15] < 0) {
                    units[(index * 24) + 13] = (4 << 16) | 5;
                    units[(index * 24) + 18] = 0 + 2;
                    units[(index * 24) + 15] = 0;
                    if (index == 0) {
                        playerState[3] &= 65535;
                        playerState[3] |= 0;
                        setFocusIndex(0, false);
                    }
                    return;
                }
                return;
            case 4:
                units[(index * 24) + 15]++;
                // Phase 4 is a fixed wait of 50 ticks before idle.
                if (units[(index * 24) + 15] >= 50) {
                    units[(index * 24) + 15] = 0;
                    units[(index * 24) + 13] = 0;
                    if (effectTimers[30 + 2] > 0) {
                        effectTimers[30 + 2] = (byte) (effectTimers[30 + 2] - 1);
                        effectCount--;
                        if (effectCount <= 0) {
                            effectActive = false;
                        }
                    }
                    if (index == 0) {
                        if (playerState[9] == 5) {
                            playerState[9] = 0;
                            if (effectTimers[30 + 3] > 0) {
                                effectTimers[30 + 3] = (byte) (effectTimers[30 + 3] - 1);
                                effectCount--;
                                if (effectCount <= 0) {
                                    effectActive = false;
                                }
                            }
                            hideBubble();
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
            default:
                return;
        }
    }

    static void updateChaseState(int index, int state) {
        switch (state) {
            case 1:
            case 6:
                // State 6 starts the same wait, but under action 11 with next phase 7.
                if (units[(index * 24) + 13] == 0) {
                    units[(index * 24) + 15] = GameMidlet.randomRange(20, 50);
                    units[(index * 24) + 0] = -5120;
                    units[(index * 24) + 13] = (2 << 16) | 7;
                    if (state == 6) {
                        units[(index * 24) + 13] = (7 << 16) | 11;
                    }
                    return;
                }
                return;
            case 2:
            case 7:
                units[(index * 24) + 15] = units[(index * 24) + 15] - 1;
                if (units[(index * 24) + 15] == 0) {
                    placeObject(index, 256);
                    // State 2 writes 180 into both halves of slot 6. State 7 writes 180 only into
                    // the low half and zeroes the high half.
                    units[(index * 24) + 6] = (180 << 16) | 180;
                    if (state == 7) {
                        units[(index * 24) + 6] = (0 + 180);
                    }
                    // The action code stays in the low half and the phase becomes 3, so from here
                    // action 11 shares phases 3 to 5 with action 7.
                    units[(index * 24) + 13] = (units[(index * 24) + 13] & (65536 - 1)) | ((byte) 3 << 16);
                    units[(index * 24) + 10] = entityTemplates[((units[(index * 24) + 9] - 1) * 17) + 7];
                    return;
                }
                return;
            case 3:
                int sRelY = ((units[(index * 24) + 1] - units[1]) * 32) >> 10;
                // Phase 4 begins once the unit's y less unit 0's y, in pixels, is at most two
                // thirds of screenHeight.
                if (sRelY <= (2 * screenHeight) / 3) {
                    units[(index * 24) + 13] = (units[(index * 24) + 13] & (65536 - 1)) | ((byte) 4 << 16);
                    units[(index * 24) + 15] = GameMidlet.randomRange(100, 200);
                    if (GameMidlet.randomInt(2) == 0) {
                        units[(index * 24) + 6] &= ~65535;
                        units[(index * 24) + 6] |= (0 + 90);
                        return;
                    } else {
                        units[(index * 24) + 6] &= ~65535;
                        units[(index * 24) + 6] |= (90 + 180);
                        return;
                    }
                }
                return;
            case 4:
                units[(index * 24) + 15]--;
                // While the count lasts and y stays within screenHeight plus sprite field 4 (in
                // world units) of cameraY, the unit holds its offset from unit 0.
                if (units[(index * 24) + 15] != 0 && (units[(index * 24) + 1] <= cameraY + (((screenHeight + GameMidlet.spriteData[(((short) (entityTemplates[((units[(index * 24) + 9] - 1) * 17) + 0] & 65535)) * 11) + 4]) << 10) / 32))) {
                    int sRelY2 = ((units[(index * 24) + 1] - units[1]) * 32) >> 10;
                    if (sRelY2 != (2 * screenHeight) / 3) {
                        // y is snapped, not eased. With screenHeight 320 the offset is 213 px,
                        // which is 6816 world units.
                        units[(index * 24) + 1] = units[1] + (((2 * screenHeight) / 3 << 10) / 32);
                    }
                    int tempX = units[(index * 24) + 0] >> 10;
                    // randomRange is drawn again each tick, so turns come at uneven intervals. An
                    // x >> 10 outside 0 to anchorX forces a turn.
                    if ((units[(index * 24) + 15] % GameMidlet.randomRange(5, 15) == 0) || (tempX < 0) || (tempX > anchorX)) {
                        // Below half of anchorX the heading becomes 90, otherwise 270.
                        if (tempX < anchorX >> 1) {
                            units[(index * 24) + 6] &= ~65535;
                            units[(index * 24) + 6] |= (0 + 90);
                            return;
                        } else {
                            units[(index * 24) + 6] &= ~65535;
                            units[(index * 24) + 6] |= (90 + 180);
                            return;
                        }
                    } else {
                        return;
                    }
                } else {
                    // Leaving the hold picks a heading within 20 of 0, wrapped into 0 to 359, so
                    // -15 becomes 345. The phase then becomes 5.
                    int nDir = GameMidlet.randomRange(-20, 20);
                    if (nDir < 0) {
                        nDir += 360;
                    }
                    units[(index * 24) + 6] &= ~65535;
                    units[(index * 24) + 6] |= (short) nDir & 65535;
                    units[(index * 24) + 13] &= 65535;
                    units[(index * 24) + 13] |= (5 << 16);
                    return;
                }
            // Every path in case 4 returns, so nothing falls into case 5.
            case 5:
                // This is the same bound as phase 4; past it the unit returns to idle.
                if (units[(index * 24) + 1] > cameraY + (((screenHeight + GameMidlet.spriteData[(((short) (entityTemplates[((units[(index * 24) + 9] - 1) * 17) + 0] & 65535)) * 11) + 4]) << 10) / 32)) {
                    units[(index * 24) + 15] = 0;
                    units[(index * 24) + 13] = 0;
                    return;
                }
                return;
            default:
                return;
        }
    }
}
