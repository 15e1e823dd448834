import javax.microedition.lcdui.Canvas;

public class GameCanvas extends Canvas implements Runnable {
    // Core state
    static boolean running = true;
    public static boolean paused3 = false;
    public static int elapsed = 0;


    // Scratch/temporary data

    static int[] cursorPos = new int[2];
    static int[] currentPos = new int[2];

    static int aliveCount = 0;
    static int animPhase = 0;
    static boolean effectActive = false;
    static int effectCount = 0;
    static byte[] effectTimers = new byte[35];

    // Scratch rectangle filled by getBounds
    static int[] bounds = new int[5];

    static int[] projectileTypes = null;

    static int[] flags = new int[18];


    static int[] units;


    // Static templates
    static int[] entityTemplates = null;
    static int[][] attackFrames = (int[][])null;
    // Player-specific values
    static int[] playerState = new int[18];

    // Static templates
    static int[][] entityData = (int[][])null;

    static int currentLayer = -1;



    static int gameMode;


    /**
     * Per-frame update of units 1..19; also recounts the units with flag 4 set
     */
    static void updateActors() {
        // Keep last frame's count before recounting.
        animPhase = aliveCount;
        aliveCount = 0;
        boolean highPriority = (flags[8] & 3) != 0;

        // Unit 0 is the player and is only read here; units must hold at least 20 slots of 24
        // ints.
        for (int p = 1; p < 20; p++) {
            if (units[p * 24 + 9] > 0) {
                // Count units with flag 4 set and flag 0x80000 clear
                if ((units[p * 24 + 21] & 524292) == 4) {
                    aliveCount++;
                }

                // Follow the linked unit, or relink when it is gone
                if (((short)(units[p * 24 + 20] & 0xFFFF) > 0) && (units[p * 24 + 11] > 0)) {
                    // High half is the linked unit, and the short cast keeps its sign.
                    short t = (short)((units[p * 24 + 20] & 0xFFFF0000) >> 16);
                    if (units[t * 24 + 9] > 0) {
                        units[p * 24 + 6] = units[t * 24 + 6];
                    } else {
                        short o = (short)(units[p * 24 + 20] & 0xFFFF);
                        // Relink: p becomes the new head in the high half, and the low half o is
                        // kept.
                        units[p * 24 + 20] = (int)((short)p << 16 & 0xFFFF0000) | (int)((short)o & 0xFFFF);
                        // r is the old packed value still naming the dead unit; units after p that
                        // hold exactly this value are pointed at p instead.
                        int r = (int)(((short)o & 0xFFFF) | ((short)t << 16 & 0xFFFF0000));
                        for (int i = p + 1; i < 20; i++) {
                            if (units[i * 24 + 9] > 0 && units[i * 24 + 20] == r) {
                                units[i * 24 + 20] = (int)((short)p << 16 & 0xFFFF0000) | (int)((short)o & 0xFFFF);
                            }
                        }
                    }
                }

                // Only for template field 1 equal to 1, with bits 0x30000 clear and field 12 not
                // negative.
                if ((entityTemplates[(units[p * 24 + 9] - 1) * 17 + 1] == 1) && ((units[p * 24 + 21] & 196608) == 0x0) && (units[p * 24 + 12] >= 0x0)) {
                    // Retrieve the target point
                    getBounds((short)(units[p * 24 + 12] & 0xFFFF), 3, bounds);

                    // Get point
                    units[p * 24 + 7] = units[p * 24 + 0];
                    units[p * 24 + 8] = bounds[1];

                    // Frames needed to reach the target height at 73 per frame, clamped to at
                    // least 1 so the division below cannot be by zero. Example: target 300, player
                    // 154 gives t = 2; from y = 1000 the step is (700 + 146) / 2 = 423 before
                    // toFixed.
                    int t = ((units[p*24+8] - units[1]) / 73);

                    if (t <= 0) {t = 1;}

                    int r = toFixed(((units[p*24+1] - units[p*24+8]) + 73*t)/t);
                    units[p * 24 + 10] = r;
                }

                // Below half health: spawn an effect from the unit
                if (units[p * 24 + 11] * 100 / entityTemplates[(units[p * 24 + 9] - 1) * 17 + 8] < 50) {
                    int o;
                    // Precedence makes this (height - 14) << 10, then / 32, i.e. (height - 14) *
                    // 32. Example: height 30 gives 512.
                    o = (GameMidlet.spriteInfo[(short)(entityTemplates[(units[p * 24 + 9] - 1) * 17 + 0] & 0xFFFF) * 11 + 5] - 14 << 10) / 32;
                    spawnProjectile(units[p * 24 + 0], units[p * 24 + 1] - o, (byte)(entityTemplates[(units[p * 24 + 9] - 1) * 17 + 14] >> 8 & 0xFF), 0, GameMidlet.randomRange((short)((units[p * 24 + 6] & 0xFFFF0000) >> 16) - 20, (short)((units[p * 24 + 6] & 0xFFFF0000) >> 16) + 20), 1, -1, units[p * 24 + 2] - 1, -1);
                }

                boolean Fi = (units[p * 24 + 21] & 8) == 8;

                // Cleared when the unit dies this frame
                boolean Af = true;

                // Current unit is the selected target
                boolean Tf = (flags[1] == 2) && (flags[4] == p);


                if (Tf && ((units[p*24+21] & 32) != 32)) {
                    // Target height sits 512 above the player, minus the player sprite's height
                    // times 32.
                    int sB = units[1] - 512 - ((GameMidlet.spriteInfo[(short)(entityTemplates[(units[9] - 1) * 17 + 0] & 0xFFFF) * 11 + 5] << 10) / 32);

                    int _x = units[p * 24 + 1];

                    // Step toward sB by template field 7 and clamp on overshoot; on arrival flag
                    // 128 is cleared and its effect slot released once.
                    if (_x < sB) {
                        _x += toFixed(entityTemplates[(units[p * 24 + 9] - 1) * 17 + 7]);
                        if (_x > sB) {
                            _x = sB;
                            if ((units[p * 24 + 21] & 128) == 128) {
                                units[p * 24 + 21] -= 128;
                                // Releasing an effect slot: decrement the slot and the shared
                                // count; the effect goes off when the count reaches zero.
                                if (effectTimers[8] > 0) {effectTimers[8]--; effectCount--; if (effectCount <= 0) {effectActive = false;}}
                            }
                        }
                    } else if (_x > sB) {
                        _x -= toFixed(entityTemplates[(units[p * 24 + 9] - 1) * 17 + 7]);
                        if (_x < sB) {
                            _x = sB;
                            if ((units[p * 24 + 21] & 128) == 128) {
                                units[p * 24 + 21] -= 128;
                                if (effectTimers[8] > 0) {effectTimers[8]--; effectCount--; if (effectCount <= 0) {effectActive = false;}}
                            }
                        }
                    }

                    units[p * 24 + 1] = _x;


                    // Update wait timer
                    if ((short)((units[p * 24 + 15] & 0xFFFF0000) >> 16) > 0) {
                        short _t = (short)((units[p * 24 + 15] & 0xFFFF0000) >> 16);
                        // Rewrite only the high half; the low half of field 15 is kept.
                        units[p*24+15]&=0x0000FFFF; units[p*24+15]|=(int)((short)(_t - 1) << 16 & 0xFFFF0000);
                    }

                    // Heading 270 or 90 with the player passed: boost by 0x5000, wait 3 frames,
                    // then drop the heading to 0.
                    if (((short)(units[p * 24 + 6] & 0xFFFF) == 270 && units[p * 24 + 0] <= units[0]) ||
                        ((short)(units[p * 24 + 6] & 0xFFFF) == 90 && units[p * 24 + 0] >= units[0])) {
                        adjustCounter(p, 0x5000);
                        units[p*24+15]&=0x0000FFFF; units[p*24+15]|=0x00030000;
                        units[p*24+6]&=0xFFFF0000; units[p*24+6]|=(int)((short)0 & 0xFFFF);
                    }


                    // Only when the unit is above the player and more than 512 away sideways;
                    // within 512 the heading is left alone.
                    if(((short)(((units[p*24+15] & 0xFFFF0000) >> 16))) <= 0) {
                        if (units[p * 24 + 1] < units[1]) {
                            if (units[p*24+0] - units[0] < -512) {
                                units[p*24+6]&=0xFFFF0000; units[p*24+6]|=(int)((short)90 & 0xFFFF);
                                // (short)65535 stores -1: it never counts down, yet it is <= 0, so
                                // this check runs again on every frame.
                                units[p*24+15]&=0x0000FFFF; units[p*24+15]|=(int)((short)65535 << 16 & 0xFFFF0000);

                                if (units[p*24+10] >= 0x5000) {
                                    adjustCounter(p, -0x5000);
                                }
                            } else if(units[p*24+0] - units[0] >= 512) {
                                units[p*24+6]&=0xFFFF0000; units[p*24+6]|=(int)((short)270 & 0xFFFF);
                                units[p*24+15]&=0x0000FFFF; units[p*24+15]|=(int)((short)65535 << 16 & 0xFFFF0000);

                                if (units[p*24+10] >= 0x5000) {
                                    adjustCounter(p, -0x5000);
                                }
                            }
                        }
                    }


                    turnObject(p);
                }


                if ((units[p * 24 + 21] & 196608) == 196608) {
                    if (Fi) {
                        if (!isInView(p, 1)) {
                            // Both bits are known to be set here, so subtracting clears them.
                            units[p * 24 + 21] -= 196608;
                            if (effectTimers[25] > 0) {effectTimers[25]--; effectCount--; if (effectCount <= 0) {effectActive = false;}}

                            if (gameMode == 1) {
                                if ((units[p * 24 + 21] & 33554432) == 33554432) {
                                    removeFromList(p, 1);

                                    // entityData rows are 18 ints wide; every row index is removed
                                    // from list 5.
                                    int _e = entityData[currentLayer].length / 18;

                                    for (int e = 0; e < _e; e++) {
                                        removeFromList(e, 5);
                                    }

                                    units[p * 24 + 9] = 0;
                                    // Slot freed; skip the rest of this unit's update.
                                    continue;
                                }
                            }
                        }
                    }

                    else {
                        // The selected target is never dropped here, even when out of view.
                        if (!Tf && !isInView(p, 2)) {
                            removeFromList(p, 2);
                            units[p * 24 + 21] -= 196608;

                            units[p * 24 + 9] = 0;

                            if (effectTimers[10] > 0) {effectTimers[10]--; effectCount--; if (effectCount <= 0) {effectActive = false;}}
                            if (effectTimers[34] > 0) {effectTimers[34]--; effectCount--; if (effectCount <= 0) {effectActive = false;}}
                            continue;
                        }
                    }
                }


                // Flag 2 units get only updateEntity: no damage, removal or attack checks.
                if ((units[p * 24 + 21] & 2) == 2) {
                    updateEntity(p);
                }

                else {
                    // Fires on frames where random(100) is below 20.
                    if ((units[p*24+21] & 33554432) == 33554432) {if(GameMidlet.random(100) < 20) {
                        GameMidlet.playSound(4);

                        getBounds(p, 1, bounds);

                        // Spawn a new projectile
                        playerState[5] = 16;
                        spawnProjectile(GameMidlet.randomRange(bounds[0], bounds[2]), GameMidlet.randomRange(bounds[1], bounds[3]), 0, p, (short)(units[p*24+6] & 0xFFFF), 1, entityTemplates[(units[p*24+9] - 1) * 17 + 7], 13, -1);
                    }}

                    // 262148 is 0x40000 together with flag 4; both must be set.
                    if ((units[p*24+21] & 262148) == 262148) {
                        if (Tf) {
                            units[p * 24 + 11] -= 5;
                            units[p * 24 + 21] -= 262144;
                        }

                        else if (entityTemplates[(units[p * 24 + 9] - 1) * 17 + 1] == 1) {
                            units[p * 24 + 11] -= 1;
                            units[p * 24 + 21] -= 262144;
                        }

                        else if (entityTemplates[(units[p * 24 + 9] - 1) * 17 + 15] < 0) {
                            // Health set to 0 so the depletion check below handles the unit on
                            // this same frame.
                            units[p * 24 + 10] = 20480;
                            units[p * 24 + 11] = 0;

                            if (highPriority && ((units[p * 24 + 21] & 32) == 32) && (effectTimers[23] > 0)) {
                                effectTimers[23]--; effectCount--; if (effectCount <= 0) {effectActive = false;}
                            }
                        }
                    }

                    // Health depleted
                    if ((units[p * 24 + 11] <= 0) && (((units[p * 24 + 21] & 134217728) == 0))) {
                        applyEffects(p, 1);
                        // Stops the attack step below for a unit that died this frame.
                        Af = false;
                    }

                    updateUnitState(p);
                    if (Fi) {
                        updateFlaggedUnit(p);
                    }

                    // Recheck, because the calls above can clear the slot.
                    if (units[p * 24 + 9] != 0) {
                        if (Fi) {
                            finishFlaggedUnit(p);
                        }

                        if (!Tf && !Fi && !isInArea(p, 2)) {
                            // With none of flags 2, 4 and 8 set, the unit is removed out of area.
                            // Otherwise it stays only while it has 0x80000 and flags[8] bits 0 or
                            // 1 are set.
                            if ((units[p * 24 + 21] & 14) == 0) {
                                removeUnit(p);
                                if (effectTimers[10] > 0) {effectTimers[10]--; effectCount--; if (effectCount <= 0) {effectActive = false;}}
                                if (effectTimers[34] > 0) {effectTimers[34]--; effectCount--; if (effectCount <= 0) {effectActive = false;}}
                                continue;
                            }
                            if ((units[p * 24 + 21] & 524288) == 0 || (flags[8] & 3) == 0) {
                                removeUnit(p);
                                continue;
                            }
                        }

                        // Attack when the cooldown has run out
                        if (Af && (units[p * 24 + 21] & 65536) == 0) {
                            // With flag 16 set the counter keeps decrementing below zero in the
                            // else branch.
                            if (units[p * 24 + 16] <= 0 && (units[p * 24 + 21] & 16) == 0) {
                                if (canFire(p)) {
                                    spawnAttacks(p, Fi, -1, -1, -1, -1);
                                    // New cooldown drawn between template fields 4 and 5.
                                    units[p * 24 + 16] = GameMidlet.randomRange(entityTemplates[(units[p*24+9] - 1) * 17 + 4], entityTemplates[(units[p*24+9] - 1) * 17 + 5]);
                                }
                            } else {
                                units[p * 24 + 16]--;
                            }
                        }

                        if (units[p * 24 + 10] < 20480) {
                            accelerate(p);
                        }

                        GameMidlet.onUnitUpdated(2, p);

                        if((units[p*24+21] & 524288) == 0x80000 || (flags[8] & 1) != 0) {
                            turnObject(p);
                        }
                    }
                }
            }
        }
    }
    /**
     * Rotates a point around a center-point using rotation-matrix
     */
    static void rotatePoint(int x, int y, int m, int[] v) {
        // sin and cos are scaled to 255. Y is negated so that positive y points up in the result;
        // each term truncates on its own.
        int ox = (x * (GameMidlet.cos(m)) / 255 + y * ((GameMidlet.sin(m)) * -1) / 255);
        int oy = ((x * (GameMidlet.sin(m)) / 255) + (y * (GameMidlet.cos(m)) / 255)) * -1;

        v[0] = ox;
        v[1] = oy;
    }
    /**
     * Calculate off-set based on a angle and length
     */
    static void offsetPoint(int x, int y, int m, int h, int[] v) {
        // Convert off-set length to fixed point
        int o = toFixed(h);

        // The angle is measured from the y axis (sin for x, cos for y), and unlike rotatePoint, y
        // is not negated.
        v[0] = x + (((o * GameMidlet.sin(m)) / 255));
        v[1] = y + (((o * GameMidlet.cos(m)) / 255));
    }
    /**
     * Spawn projectiles for given entity
     */
    static void spawnAttacks(int p, boolean b, int j, int k, int h, int g) {
        // Unit's facing angle
        short m = (short)((units[p*24+6] & 0xFFFF0000) >> 16);

        int t = (units[p*24+9]-1);

        // Check if current unit has a given group of attacks (multiple)
        if(attackFrames[t]!=null) {
            // Rows of 5: x offset, y offset, attack type, attached part index, spread. A trailing
            // partial row is ignored.
            int count = attackFrames[t].length/5;

            for (int i = 0; i < count; i++) {
                // If -g- is not negative then ignore all indexes except the one matching it
                if (g < 0 || i == g) {
                    int o_r = (short) ((units[p * 24 + 6] & 0xFFFF0000) >> 16);

                    // Index of the attached part (if any)
                    int o = -1;

                    // Retrieve off-set point
                    if (b) {
                        getBounds(p, 1, bounds);

                        o = attackFrames[t][i * 5 + 3];
                    } else {
                        getBounds(p, 2, bounds);
                    }

                    // A part with flag 0x10 suppresses this row entirely.
                    if ((o == -1) || ((entityData[currentLayer][o * 18 + 14] & 0x10) == 0)) {

                        int _x;
                        int _y;

                        if (o == -1) {
                            // Apply center off-set
                            rotatePoint(attackFrames[t][i * 5 + 0], attackFrames[t][i * 5 + 1], o_r, cursorPos);
                            // Bounds centre plus the rotated offset times 32 ((x << 10) / 32).
                            _x = bounds[0] + ((bounds[2] - bounds[0]) >> 1) + ((cursorPos[0] << 10) / 32);
                            _y = bounds[1] + ((bounds[3] - bounds[1]) >> 1) + ((cursorPos[1] << 10) / 32);
                        } else {
                            // Get the attack type
                            int _t = attackFrames[t][i * 5 + 2];

                            // Get a new attack angle if needed
                            if (_t != 31 && _t != 32) {
                                if (entityData[currentLayer][o * 18 + 13] == 2) {
                                    // Byte 1 of part field 15 picks one of eight 45-degree
                                    // directions; the byte cast makes values over 127 negative.
                                    o_r = (byte) ((entityData[currentLayer][o * 18 + 15] >> 8) & 0xFF) * 45;
                                }

                                // Set attack angle
                                if (k >= 0) {
                                    o_r = k;
                                }

                                // Apply off-set
                                rotatePoint(attackFrames[t][i * 5 + 0], attackFrames[t][i * 5 + 1], o_r, cursorPos);
                                rotatePoint(entityData[currentLayer][o * 18 + 10], entityData[currentLayer][o * 18 + 11], o_r, currentPos);

                                _x = bounds[0] + ((bounds[2] - bounds[0]) >> 1) + (((cursorPos[0] + currentPos[0]) << 10) / 32);
                                _y = bounds[1] + ((bounds[3] - bounds[1]) >> 1) + (((cursorPos[1] + currentPos[1]) << 10) / 32);
                            } else {
                                // Types 31 and 32 use the stored position as is
                                _x = attackFrames[t][i * 5 + 0];
                                _y = attackFrames[t][i * 5 + 1];
                            }
                        }

                        if (b) {
                            int i_o = entityTemplates[(units[p*24+9] - 1) * 17 + 3];

                            // Retrieve type ID for current attack
                            int a_t = attackFrames[t][i*5+2];

                            // Random chance to skip this attack
                            if (a_t == 27) {
                                // Type 27 always counts 1 and fires only when random(100) is at
                                // most template field 6.
                                i_o = 1;

                                if (GameMidlet.random(100) > entityTemplates[(units[p*24+9] - 1) * 17 + 6]) {
                                    continue;
                                }
                            }

                            int u_p = projectileTypes[a_t * 5 + 1];

                            // Cap at the unit's own value
                            if (units[p*24+10] < u_p) {
                                // The cap lands 10 below the unit's field 10, not on it.
                                u_p = units[p*24+10] - 10;
                            }

                            if (a_t == 23) {
                                // Type 23 fires only when field 13 holds 11 in the low half and 4
                                // in the high half.
                                if (((short)(units[p*24+13] & 0xFFFF) == 11) && ((short)((units[p*24+13] & 0xFFFF0000) >> 16) == 4)) {
                                    u_p = 140 + getSpeedPenalty(p,3);
                                    // Because k is a parameter, the forced 180 stays in effect for
                                    // every later row of this loop.
                                    k = 180;
                                } else {continue;}
                            }

                            if (j > 0) {
                                // Overrides the count, including the 1 forced by type 27.
                                i_o = j;
                            }

                            // Force attack angle if requested
                            if (k >= 0) {
                                o_r = k;
                            }

                            // Part-attached rows use field 2 plus one; centre rows and types 31
                            // and 32 use minus one.
                            int a_l = (units[p * 24 + 2] + 1);

                            if (o == -1) {
                                a_l = (units[p * 24 + 2] - 1);
                            }

                            int _t = attackFrames[t][i * 5 + 2];
                            if (_t == 31 || _t == 32) {
                                a_l = (units[p * 24 + 2] - 1);
                            }

                            // Random spread of the firing angle
                            int _o = attackFrames[t][i * 5 + 4];

                            // Spawn a new projectile
                            spawnProjectile(_x, _y, attackFrames[t][i * 5 + 2], p, (o_r + (GameMidlet.randomRange(-_o, _o))), i_o, u_p, a_l, h);

                            // Play attack sound-FX
                            if (entityTemplates[(units[p*24+9] - 1) * 17 + 3] == 2) {
                                GameMidlet.playSound(7);
                            } else if (a_t == 27) {
                                GameMidlet.playSound(14);
                            }
                        }

                        else {
                            int b_o = entityTemplates[(units[p*24+9] - 1)*17+3];

                            // Retrieve type ID for current attack
                            int a_t = (byte)(entityTemplates[(units[p*24+9] - 1)*17+14] & 0xFF);

                            // Random chance to skip this attack
                            if (a_t == 27) {
                                b_o = 1;

                                if(GameMidlet.random(100) > entityTemplates[(units[p*24+9] - 1) * 17 + 6]) {
                                    continue;
                                }
                            }

                            int u_p = projectileTypes[a_t * 5 + 1];

                            // Cap at the unit's own value
                            if (units[p * 24 + 10] < u_p) {
                                u_p = units[p * 24 + 10] - 10;
                            }

                            if (k >= 0) {
                                o_r = k;
                            }

                            // Spawn a new projectile
                            spawnProjectile(_x, _y, (byte) (entityTemplates[(units[p * 24 + 9] - 1) * 17 + 14] & 0xFF), p, o_r, b_o, u_p, units[p * 24 + 2] - 1, h);

                            // Play attack sound-FX
                            if (entityTemplates[(units[p*24+9] - 1) * 17 + 3] == 2) {
                                GameMidlet.playSound(7);
                            } else if (a_t == 27) {
                                GameMidlet.playSound(14);
                            }
                        }
                    }
                }
            }
        }

        // Otherwise use the default projectile
        else {
            // Retrieve type ID for current projectile
            int a_t = (byte)(entityTemplates[(units[p*24+9] - 1)*17+14] & 0xFF);

            int u_p = projectileTypes[a_t * 5 + 1];

            // Cap at the unit's own value
            if (units[p * 24 + 10] < u_p) {
                u_p = units[p * 24 + 10] - 10;
            }

            // Spawn a new projectile
            spawnProjectile(units[p*24+0], units[p*24+1], (byte)(entityTemplates[(units[p*24+9] - 1)*17+14] & 0xFF), p, m, entityTemplates[(units[p*24+9] - 1)*17+3], u_p, units[p*24+2] - 1, h);
        }
    }
}
