import javax.microedition.lcdui.Canvas;

// Unit movement, spawning, formation and per-unit update logic. Each unit occupies
// 24 consecutive ints in units; templates occupy 17 consecutive ints in entityTemplates.
public class GameCanvas extends Canvas
  implements Runnable
{
  static boolean paused2 = false;  public static boolean paused3 = false;

  static int[] cursorPos = new int[2];
  static int[] currentPos = new int[2];
  static int[] moveVec = new int[2];

  static boolean cutsceneActive = false;

  static int activeCount2 = 0;

  static boolean alignToCenter = true;
  static boolean fullRedraw = false;
  static boolean effectActive = false;
  static int effectCount = 0;
  static byte[] effectTimers = new byte[35];
  static int[] bounds = new int[5];
  static int[] projectiles = new int[2250];
  static int[] units;
  static int[] entityTemplates = null;
  static int[][] attackFrames = (int[][])null;
  static int[] playerState = new int[18];
  static int[] flags = new int[18];
  static int[] drawOrder = null;
  static int[][] entityData = (int[][])null;
  static int currentUnit = -1; static int currentLayer = -1; static int lastEntity = 0;
  static int cycleCount = 0;
  static int anchorX = 0;
  static int activeCount;
  static int frameCounter;
  static int gameMode;

  static void moveEntity(int index)
  {
    int i = stepSize(units[(index * 24 + 10)] + getSpeedPenalty(index, 2));
    int j = stepSize(140 + getSpeedPenalty(0, 3));

    if ((units[(index * 24 + 21)] & 0x20) == 32) {
      currentPos[0] = units[(index * 24 + 0)];
      currentPos[1] = units[(index * 24 + 1)];
      cursorPos[0] = units[(index * 24 + 7)];
      cursorPos[1] = units[(index * 24 + 8)];
      GameMidlet.subtractVectors(cursorPos, currentPos, moveVec);
      // If the remaining distance is at most one step, the unit snaps onto the target so the
      // equality test below can fire. A scaled step alone could overshoot or never land exactly.
      if (GameMidlet.vectorLength(moveVec) > i) {
        GameMidlet.scaleVector(moveVec, i, cursorPos);
        units[(index * 24 + 0)] += cursorPos[0];
        units[(index * 24 + 1)] += cursorPos[1];
      } else {
        units[(index * 24 + 0)] = units[(index * 24 + 7)];
        units[(index * 24 + 1)] = units[(index * 24 + 8)];
      }
      if ((units[(index * 24 + 0)] == units[(index * 24 + 7)]) && (units[(index * 24 + 1)] == units[(index * 24 + 8)])) {
        // Subtracting clears bit 0x20 only because the branch above proved it set. The other "-="
        // flag clears in this file rely on the same check just before them.
        units[(index * 24 + 21)] -= 32;

        if (flags[4] == index) {
          if ((units[(index * 24 + 21)] & 0x4) == 4) {
            units[(index * 24 + 21)] -= 4;
          }
          units[(index * 24 + 10)] += 20480;
          // Keeps the low half of field 15 and writes 15 into the high half.
          units[(index * 24 + 15)] &= 65535;
          units[(index * 24 + 15)] |= 983040;
        }
        if ((units[(index * 24 + 21)] & 0x10) == 16) {
          adjustCounter(index, 20480);
          if ((units[(index * 24 + 21)] & 0x40) == 64) {
            fullRedraw = false;
            units[(index * 24 + 21)] -= 64;
          }
        }
        if ((units[(index * 24 + 21)] & 0x8) == 8) {
          // The guard keeps the byte timer and effectCount from being lowered past zero here.
          // effectActive drops once the count reaches zero.
          if (effectTimers[25] > 0) {
            effectTimers[25] = (byte)(effectTimers[25] - 1);
            effectCount -= 1;
            if (effectCount <= 0)
              effectActive = false;
          }
        }
        if (effectTimers[23] > 0) {
          effectTimers[23] = (byte)(effectTimers[23] - 1);
          effectCount -= 1;
          if (effectCount <= 0) {
            effectActive = false;
          }
        }
        if (((units[(index * 24 + 21)] & 0x10) == 0) && (entityTemplates[((units[(index * 24 + 9)] - 1) * 17 + 1)] == 1)) {
          computeBounds(index, 2, bounds);

          // ">> 1" binds after the subtraction, so this is the centre of the bounds.
          int k = spawnProjectile(bounds[0] + (bounds[2] - bounds[0] >> 1), bounds[1] + (bounds[3] - bounds[1] >> 1), 3, -1, 180, 1, entityTemplates[((units[(index * 24 + 9)] - 1) * 17 + 7)] << 1, 4, 5);

          // Projectile records are 15 ints. Slot 14 takes the sign-extended high half of field 12.
          projectiles[(k * 15 + 14)] = ((short)((units[(index * 24 + 12)] & 0xFFFF0000) >> 16));

          setObjectState(index, 7, entityTemplates[((units[(index * 24 + 9)] - 1) * 17 + 7)]);
        }
        if ((units[(index * 24 + 21)] & 0x2) == 2)
          releaseEntity(index);
      }
    }
    else {
      int m = units[(index * 24 + 21)] & 0xFF00;
      int n = (short)(units[(index * 24 + 6)] & 0xFFFF);
      int dx = 0;
      int dy = 0;
      // Mode 512 zigzags with heading 100 or 260, chosen by which side of 180 the heading lies,
      // and subtracts half the base step from dy. Crossing anchorX (shifted into fixed point) or 0
      // sets the low heading to 260 or 100 and keeps the high half.
      if (m == 512) {
        int heading = 0;
        if (n <= 180) {
          heading = 100;
        }
        else {
          heading = 260;
        }
        dx += i * GameMidlet.cosine(heading) / 255;
        dy += i * GameMidlet.sine(heading) / 255 - (j >> 1);
        if (units[(index * 24 + 0)] + dx > anchorX << 10) {
          units[(index * 24 + 6)] &= -65536;
          units[(index * 24 + 6)] |= 0x104;
        } else if (units[(index * 24 + 0)] + dx < 0) {
          units[(index * 24 + 6)] &= -65536;
          units[(index * 24 + 6)] |= 0x64;
        }
      } else if (m == 2048) {
        // Mode 2048 turns by the signed amount in the high half of field 17 each frame and adds
        // its magnitude to the low half. Once that total reaches 20 the unit switches to mode 256.
        // Example: a turn of -5 bends the heading on 4 frames, then switches on the 5th.
        if ((short)(units[(index * 24 + 17)] & 0xFFFF) < 20) {
          short turn = (short)((units[(index * 24 + 17)] & 0xFFFF0000) >> 16);
          int turned = (short)(units[(index * 24 + 17)] & 0xFFFF) + Math.abs(turn);
          units[(index * 24 + 17)] &= -65536;
          units[(index * 24 + 17)] |= turned & 0xFFFF;
          n += turn;
          units[(index * 24 + 6)] &= -65536;
          units[(index * 24 + 6)] |= n & 0xFFFF;
        } else {
          units[(index * 24 + 21)] -= 2048;
          units[(index * 24 + 21)] |= 256;
        }
        dx += i * GameMidlet.cosine(n) / 255;
        dy += i * GameMidlet.sine(n) / 255;
      } else {
        dx += i * GameMidlet.cosine(n) / 255;
        dy += i * GameMidlet.sine(n) / 255;
      }
      n = (short)((units[(index * 24 + 6)] & 0xFFFF0000) >> 16);
      if (n > 338) {
        n -= 360;
      }
      units[(index * 24 + 0)] += dx;
      units[(index * 24 + 1)] += dy;
    }
  }

  /**
   * Picks a random template of the group whose field 10 has bit 0 set: one pass counts matches,
   * the second takes the k-th. The unit starts (y - units[1]) below its target and walks there.
   */
  static int spawnUnit(int group, int x, int y) {
    int i = findFreeObject();

    if (i >= 0) {
      clearObject(i);

      int m = 0;
      for (int j = 0; j < entityTemplates.length; j += 17) {
        if (((entityTemplates[(j + 10)] & 0x1) != 1) || 
          (entityTemplates[(j + 1)] != group))
          continue;
        m++;
      }

      int k = GameMidlet.randomInt(m);
      m = 0;
      for (int j = 0; j < entityTemplates.length; j += 17) {
        if (((entityTemplates[(j + 10)] & 0x1) != 1) || 
          (entityTemplates[(j + 1)] != group))
          continue;
        if (k == m) {
          k = j / 17;

          break;
        }

        m++;
      }

      // n counts 73-unit steps between y and the leader in slot 0. The step size below divides by
      // it, so |y - units[1]| must be at least 73.
      int n = (y - units[1]) / 73;

      units[(i * 24 + 9)] = (k + 1);
      units[(i * 24 + 0)] = x;
      // "<< 10 / 32" turns pixels into fixed point, i.e. times 32: a 10 px sprite height gives
      // 320.
      units[(i * 24 + 1)] = (y - (GameMidlet.spriteInfo[(short)(entityTemplates[((units[(i * 24 + 9)] - 1) * 17 + 0)] & 0xFFFF) * 11 + 5] << 10) / 32 + (y - units[1]));

      units[(i * 24 + 11)] = entityTemplates[((units[(i * 24 + 9)] - 1) * 17 + 8)];
      // 36 is 0x20 | 0x4: walking to its target, plus bit 0x4.
      units[(i * 24 + 21)] = 36;
      units[(i * 24 + 20)] = 0;
      // 180 in both halves of field 6 (180 << 16 | 180).
      units[(i * 24 + 6)] = 11796660;
      units[(i * 24 + 14)] = ((byte)(entityTemplates[((units[(i * 24 + 9)] - 1) * 17 + 12)] & 0xFF) & 0xFFFF | 0);
      units[(i * 24 + 2)] = 15;
      units[(i * 24 + 3)] = 2;
      units[(i * 24 + 7)] = units[(i * 24 + 0)];
      units[(i * 24 + 8)] = (y - (GameMidlet.spriteInfo[(short)(entityTemplates[((units[(i * 24 + 9)] - 1) * 17 + 0)] & 0xFFFF) * 11 + 5] << 10) / 32);

      int j = stepSize((units[(i * 24 + 8)] - units[(i * 24 + 1)]) / n);

      units[(i * 24 + 10)] = j;
      insertSorted(i, 2);
      return i; }
    return i;
  }

  static int spawnEntity(int template, int variant, int placement, int angle, int speed)
  {
    int i = findFreeObject();

    if (i >= 0) {
      clearObject(i);
      units[(i * 24 + 9)] = (template + 1);

      int k = placeObject(i, placement);
      // The angle goes into both halves, each truncated to 16 bits.
      units[(i * 24 + 6)] = ((short)angle & 0xFFFF | (short)angle << 16 & 0xFFFF0000);

      units[(i * 24 + 11)] = entityTemplates[((units[(i * 24 + 9)] - 1) * 17 + 8)];
      units[(i * 24 + 21)] = (0x80014 | k);
      units[(i * 24 + 14)] = ((byte)(entityTemplates[((units[(i * 24 + 9)] - 1) * 17 + 12)] & 0xFF) & 0xFFFF | 0);
      units[(i * 24 + 2)] = 15;
      units[(i * 24 + 3)] = 2;

      // A speed of -1 takes the template speed from field 7.
      if (speed == -1) {
        units[(i * 24 + 10)] = entityTemplates[((units[(i * 24 + 9)] - 1) * 17 + 7)];
      } else {
        units[(i * 24 + 10)] = speed;
      }
      insertSorted(i, 2);
    }

    return i;
  }

  /**
   * Slot 0 is never handed out; only slots 1..19 are searched. Picks the j-th template with bit 0
   * of field 10 set, j in 1..activeCount2, and returns -1 before touching the slot if fewer exist.
   */
  static int fireVolley() {
    int i = -1;
    for (int l = 1; l < 20; l++) {
      if (units[(l * 24 + 9)] != 0)
        continue;
      i = l;
      break;
    }
    if (i >= 0) {
      int j = GameMidlet.randomInt(activeCount2) + 1;
      int k = -1;
      int l = 0;
      for (int t = 0; t < entityTemplates.length; t += 17) {
        if ((entityTemplates[(t + 10)] & 0x1) != 1)
          continue;
        l++;
        if (l == j) {
          k = t / 17;

          break;
        }
      }

      if (k == -1) {
        return -1;
      }

      clearObject(i);

      units[(i * 24 + 9)] = (k + 1);

      int n = placeObject(i, 3);

      units[(i * 24 + 11)] = entityTemplates[((units[(i * 24 + 9)] - 1) * 17 + 8)];
      units[(i * 24 + 21)] = (0x4 | n);
      units[(i * 24 + 14)] = ((byte)(entityTemplates[((units[(i * 24 + 9)] - 1) * 17 + 12)] & 0xFF) & 0xFFFF | 0);
      units[(i * 24 + 2)] = 15;
      units[(i * 24 + 3)] = 2;

      insertSorted(i, 2);

      int speed = entityTemplates[((units[(i * 24 + 9)] - 1) * 17 + 7)];
      units[(i * 24 + 10)] = speed;

      int maxFollowers = entityTemplates[((units[(i * 24 + 9)] - 1) * 17 + 11)];

      int rollRange = 0;

      // Template field 11 caps the follower count and narrows the roll. Example: a cap of 2 rolls
      // 0..59 for 1 or 2 followers. A cap of 4 or more rolls 0..99, and 90..99 gives none.
      if (maxFollowers == 0)
        rollRange = 0;
      else if (maxFollowers == 1)
        rollRange = 30;
      else if (maxFollowers == 2)
        rollRange = 60;
      else if (maxFollowers == 3)
        rollRange = 80;
      else {
        rollRange = 100;
      }
      int roll = GameMidlet.randomInt(rollRange);

      int followers = 0;

      if (!cutsceneActive)
      {
        if (roll < 30)
          followers = 1;
        else if (roll < 60)
          followers = 2;
        else if (roll < 80)
          followers = 3;
        else if (roll < 90) {
          followers = 4;
        }
      }

      if (followers > maxFollowers) {
        followers = maxFollowers;
      }

      // This comes after the cap, so it can exceed field 11.
      if ((flags[1] == 4) && (entityTemplates[((units[(i * 24 + 9)] - 1) * 17 + 15)] < 0)) {
        followers = 4;
      }

      if (followers > 0) {
        int formationRoll = GameMidlet.randomInt(100);
        int formation = 0;
        if (formationRoll < 50)
          formation = 1;
        else if (formationRoll < 80) {
          formation = 2;
        }
        else
        {
          formation = 3;
        }
        // low half: formation shape, high half: leader slot
        units[(i * 24 + 20)] = ((short)formation & 0xFFFF | (short)i << 16 & 0xFFFF0000);

        for (int f = 0; f <= followers; f++) {
          int slot = -1;
          for (int m = 1; m < 20; m++) {
            if (units[(m * 24 + 9)] != 0)
              continue;
            slot = m;
            break;
          }
          if (slot <= 0)
            continue;
          clearObject(slot);

          int leaderX = units[(i * 24 + 0)];
          int leaderY = units[(i * 24 + 1)];

          int offsetX = 0; int offsetY = 0;
          int side = 1;

          // side mirrors the diagonal for headings below 180.
          if ((short)(units[(i * 24 + 6)] & 0xFFFF) < 180) {
            side = -1;
          }

          // gap is sprite width (entry 4 of the 11 ints per sprite) plus a quarter of
          // spriteInfo[26], in fixed point.
          int gap = (GameMidlet.spriteInfo[(short)(entityTemplates[(units[(i * 24 + 9)] - 1) * 17 + 0] & 0xFFFF) * 11 + 4] + (GameMidlet.spriteInfo[26] >> 1 >> 1) << 10) / 32;

          // Offsets are in the leader's frame and rotated by its heading below. Shapes 1 and 2 are
          // diagonal lines; shape 3 is a wedge whose slots depend on the follower count.
          switch (formation) {
          case 1:
            offsetX = (f + 1) * gap;
            offsetY = ((f + 1) * (GameMidlet.spriteInfo[26] >> 1 >> 1) << 10) / 32 * side;
            break;
          case 2:
            offsetX = ((f + 1) * (GameMidlet.spriteInfo[26] >> 1 >> 1) << 10) / 32 * side;
            offsetY = (f + 1) * gap;

            break;
          case 3:
            if ((f == 0) && (followers != 2)) {
              offsetX = gap;
              offsetY = 0;
            }
            if ((f == 0) && (followers == 2)) {
              offsetX = -(gap >> 1);
              offsetY = gap;
            }
            if (f == 1) {
              offsetY = gap;
              if (followers == 2)
                offsetX = gap >> 1;
              else if (followers == 3)
                offsetX = gap;
              else if (followers == 4) {
                offsetX = 3 * gap >> 1;
              }
            }
            if (f == 2) {
              offsetY = gap;
              if (followers == 3)
                offsetX = 0;
              else if (followers == 4) {
                offsetX = -(gap >> 1);
              }
            }
            if (f != 3)
              break;
            offsetX = gap >> 1;
            offsetY = 2 * gap;
            break;
          default:
            break;
          }

          rotatePoint(offsetX, offsetY, (short)(units[(i * 24 + 6)] & 0xFFFF), cursorPos);

          // Followers copy the leader's template, flags, speed, health, heading and field 20,
          // whose high half holds the leader slot.
          units[(slot * 24 + 9)] = units[(i * 24 + 9)];
          units[(slot * 24 + 0)] = (leaderX + cursorPos[0]);
          units[(slot * 24 + 1)] = (leaderY + cursorPos[1]);

          units[(slot * 24 + 21)] = units[(i * 24 + 21)];
          units[(slot * 24 + 10)] = units[(i * 24 + 10)];
          units[(slot * 24 + 11)] = units[(i * 24 + 11)];
          units[(slot * 24 + 20)] = units[(i * 24 + 20)];
          units[(slot * 24 + 6)] = units[(i * 24 + 6)];
          units[(slot * 24 + 14)] = ((byte)(entityTemplates[((units[(slot * 24 + 9)] - 1) * 17 + 12)] & 0xFF) & 0xFFFF | 0);
          units[(slot * 24 + 2)] = 15;
          units[(slot * 24 + 3)] = 2;

          insertSorted(slot, 2);
        }
      }

      // With flags[1] == 2, flags[3] counts down by the whole group.
      if (flags[1] == 2)
        flags[3] -= (followers + 1);
      return i;
    }

    return i;
  }

  /**
   * In gameMode 3, the first kill of a bit-0x8 unit while currentUnit lacks bit 0x2000000 only
   * sets that bit, restores template speed and returns. A later kill removes the unit.
   */
  static void killEntity(int index) {
    if ((flags[4] == index) && (flags[1] == 2))
      flags[4] = -1;
    if ((units[(index * 24 + 21)] & 0x8) == 8) {
      if (gameMode == 3) {
        if ((units[(currentUnit * 24 + 21)] & 0x2000000) == 0) {
          units[(currentUnit * 24 + 21)] |= 33554432;
          units[(currentUnit * 24 + 10)] = entityTemplates[((units[(currentUnit * 24 + 9)] - 1) * 17 + 7)];
          if (!isInView(index, 1)) {
            placeObject(currentUnit, 256);
          }
          setObjectMode(3);
          return;
        }GameMidlet.playSound(4);
        playerState[1] += 1;
        updateProgress();
        removeFromList(index, 2);

        // entityData rows are 18 ints. Every entry of the current layer is removed from list 5.
        int i = entityData[currentLayer].length / 18;
        for (int j = 0; j < i; j++) {
          removeFromList(j, 5);
        }
        currentUnit = -1;

        units[(index * 24 + 11)] = 0;
        units[(index * 24 + 9)] = 0;
        units[(index * 24 + 21)] = 0;

        lastEntity += 1;
        // The upgrade step stops at the last row of upgradeTable.
        if (playerState[2] < upgradeTable.length - 1) {
          playerState[2] += 1;
          playerState[4] = upgradeTable[playerState[2]][1];
        }
        // lastEntity wraps every drawOrder.length / 8 kills, and each wrap adds one to cycleCount.
        if (lastEntity >= drawOrder.length / 8) {
          lastEntity = 0;
          cycleCount += 1;
        }
      }
      else {
        if (!isInView(index, 1)) {
          placeObject(currentUnit, 256);
        }
        setFocusIndex(index, false);
        endLevel(true);
        units[(index * 24 + 10)] = 20480;
        units[(index * 24 + 21)] |= 16;
        playerState[1] += 1;
      }
    } else {
      removeFromList(index, 2);
      units[(index * 24 + 9)] = 0;
      units[(index * 24 + 21)] = 0;
    }
  }

  /**
   * Adds a tracked unit of template 2, at most 4 at once. Its rank in field 17 is one below the
   * lowest rank in use, else activeCount. Example: with ranks 2 and 3 in use it gets 1; with ranks
   * 0 and 1 it gets 2.
   */
  static int spawnTracked(int speed, boolean inFormation) {
    int i = -1;
    if (activeCount < 4) {
      int j = activeCount; int k = activeCount;

      for (int m = 1; m < 20; m++) {
        if ((units[(m * 24 + 9)] == 0) && (i == -1)) {
          i = m;
        }
        if (((units[(m * 24 + 21)] & 0x2) == 2) && (units[(m * 24 + 17)] < k)) {
          k = units[(m * 24 + 17)];
        }
      }
      if (k - 1 >= 0) {
        j = k - 1;
      }
      if (i >= 0) {
        clearObject(i);

        units[(i * 24 + 9)] = 2;
        units[(i * 24 + 21)] |= 2;
        units[(i * 24 + 17)] = j;

        units[(i * 24 + 11)] = entityTemplates[((units[(i * 24 + 9)] - 1) * 17 + 8)];
        activeCount += 1;

        if (!inFormation) {
          moveOffscreen(i);
        } else {
          // Ranks pair into rows 256 apart above the leader: ranks 0 and 1 at 256, ranks 2 and 3
          // at 512. Ranks above 1 are also raised by the leader's sprite height.
          int n = (j / 2 + 1) * 256;
          int targetY = units[1] - n;
          if (j > 1) {
            targetY -= (GameMidlet.spriteInfo[(short)(entityTemplates[(units[9] - 1) * 17 + 0] & 0xFFFF) * 11 + 5] << 10) / 32;
          }
          units[(i * 24 + 1)] = targetY;
          if (effectTimers[8] > 0) {
            effectTimers[8] = (byte)(effectTimers[8] - 1);
            effectCount -= 1;
            if (effectCount <= 0) {
              effectActive = false;
            }
          }
        }
        if (speed == -1) {
          units[(i * 24 + 10)] = entityTemplates[((units[(i * 24 + 9)] - 1) * 17 + 7)];
        }
        else {
          units[(i * 24 + 10)] = speed;
        }
        units[(i * 24 + 2)] = 15;
        units[(i * 24 + 3)] = 2;
        insertSorted(i, 2);
        units[(i * 24 + 22)] &= -65536;
        // Random angles go into the low halves of fields 22 and 23. The high halves are kept.
        units[(i * 24 + 22)] |= (short)GameMidlet.randomRange(0, 360) & 0xFFFF;
        units[(i * 24 + 23)] &= -65536;
        units[(i * 24 + 23)] |= (short)GameMidlet.randomRange(0, 360) & 0xFFFF;
      }
    }
    return i;
  }

  static void releaseEntity(int index) {
    removeFromList(index, 2);

    units[(index * 24 + 9)] = 0;
    units[(index * 24 + 21)] = 0;

    if (effectTimers[10] > 0) {
      effectTimers[10] = (byte)(effectTimers[10] - 1);
      effectCount -= 1;
      if (effectCount <= 0) {
        effectActive = false;
      }
    }
    activeCount -= 1;
  }

  static void updateEntity(int index)
  {
    // With health in field 11 at or below zero and the low two bits of flags[8] clear, the unit is
    // marked dying with 0x8000000 and the update stops.
    if ((units[(index * 24 + 11)] <= 0) && ((flags[8] & 3) == 0)) {
      activeCount -= 1;
      setObjectState(index, 2, entityTemplates[((units[(index * 24 + 9)] - 1) * 17 + 7)] << 1);
      units[(index * 24 + 21)] |= 134217728;
      return;
    }if ((units[16] > 0 & frameCounter % 4 == 0)) {
      int i = units[(index * 24 + 9)] - 1;
      int j = attackFrames[i].length / 5;
      computeBounds(index, 2, bounds);
      for (int k = 0; k < j; k++) {
        // attackFrames rows are 5 ints: x offset, y offset in pixels, and a mask. An entry fires
        // only if bit (template field 2 - 1) of the mask is set. The y offset is subtracted, so
        // positive values point up.
        if (((attackFrames[i][(k * 5 + 2)] >> entityTemplates[((units[(index * 24 + 9)] - 1) * 17 + 2)] - 1 & 0x1) != 1))
        {
          continue;
        }
        spawnProjectile(bounds[0] + (bounds[2] - bounds[0] >> 1) + (attackFrames[i][(k * 5 + 0)] << 10) / 32, bounds[1] + (bounds[3] - bounds[1] >> 1) - (attackFrames[i][(k * 5 + 1)] << 10) / 32, (byte)(entityTemplates[((units[(index * 24 + 9)] - 1) * 17 + 14)] & 0xFF), 0, (short)(
          (units[(index * 24 + 6)] & 0xFFFF0000) >> 16), 1, -1, 
          units[(index * 24 + 2)] - 1, -1);
      }
    }

    if ((units[(index * 24 + 21)] & 0x20) == 32) {
      moveEntity(index);
    } else {
      int i = units[(index * 24 + 17)];
      int j = units[(index * 24 + 1)];
      // The vertical follow runs only while the low half of the leader's field 13 is 0. y is
      // stepped toward the row target and clamped on overshoot, and the clamp clears 0x80 once.
      if ((short)(units[13] & 0xFFFF) == 0) {
        int k = (i / 2 + 1) * 256;
        int m = units[1] - k;
        if (i > 1) {
          m -= (GameMidlet.spriteInfo[(short)(entityTemplates[(units[9] - 1) * 17 + 0] & 0xFFFF) * 11 + 5] << 10) / 32;
        }
        int n = entityTemplates[((units[(index * 24 + 9)] - 1) * 17 + 7)];
        if (j < m) {
          j += stepSize(n);
          if (j > m) {
            j = m;
            if ((units[(index * 24 + 21)] & 0x80) == 128) {
              units[(index * 24 + 21)] -= 128;
              if (effectTimers[8] > 0) {
                effectTimers[8] = (byte)(effectTimers[8] - 1);
                effectCount -= 1;
                if (effectCount <= 0)
                  effectActive = false;
              }
            }
          }
        }
        else if (j > m) {
          j -= stepSize(n);
          if (j < m) {
            j = m;
            if ((units[(index * 24 + 21)] & 0x80) == 128) {
              units[(index * 24 + 21)] -= 128;
              if (effectTimers[8] > 0) {
                effectTimers[8] = (byte)(effectTimers[8] - 1);
                effectCount -= 1;
                if (effectCount <= 0)
                  effectActive = false;
              }
            }
          }
        }
      }
      units[(index * 24 + 1)] = j;
      if (alignToCenter)
      {
        int leaderSprite = (short)(entityTemplates[(units[9] - 1) * 17 + 0] & 0xFFFF);
        short ownSprite = (short)(entityTemplates[((units[(index * 24 + 9)] - 1) * 17 + 0)] & 0xFFFF);
        int spacing = (GameMidlet.spriteInfo[(leaderSprite * 11 + 4)] + GameMidlet.spriteInfo[(ownSprite * 11 + 4)] + (GameMidlet.spriteInfo[26] >> 1) >> 1) * 1024 / 32;
        // Even ranks sit right of the leader, odd ranks left. Ranks 0 and 1 sit a full spacing
        // away, and higher ranks sit half a spacing away.
        if (i % 2 == 0) {
          if (i > 1)
            units[(index * 24 + 0)] = (units[0] + (spacing >> 1));

          else
            units[(index * 24 + 0)] = (units[0] + spacing * ((i >> 1) + 1));
        }
        else if (i > 1)
          units[(index * 24 + 0)] = (units[0] - (spacing >> 1));

        else
          units[(index * 24 + 0)] = (units[0] - spacing * ((i >> 1) + 1));
      }
      turnObject(index);
    }

    // 0x40000 lasts one frame. On even frames it shakes the unit by up to 5 px (160 in fixed
    // point).
    if ((units[(index * 24 + 21)] & 0x40000) == 262144) {
      units[(index * 24 + 21)] -= 262144;

      if (frameCounter % 2 == 0) {
        units[(index * 24 + 0)] += (GameMidlet.randomRange(-5, 5) << 10) / 32;
        units[(index * 24 + 1)] += (GameMidlet.randomRange(-5, 5) << 10) / 32;
      }
    }
  }
}
