import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

/**
 * Game canvas: player, camera and score progress logic.
 */
public class GameCanvas extends Canvas implements Runnable {
	static GameMidlet midlet;

	static boolean paused2 = false;
	static int screenWidth = 0;
	static int screenHeight = 0;

	static int cameraMode = 0;
	static int[] cursorPos = new int[2];
	static int[] currentPos = new int[2];
	static int[] moveVec = new int[2];

	//miscellaneous
	static int activeCount2 = 0; //templates unlocked so far in mode 2
	static boolean effectActive = false;
	static int effectCount = 0;
	/**
	 * Each slot counts pending effects, and effectCount is their total. effectActive is cleared
	 * when the total reaches 0.
	 */
	static byte[] effectTimers = new byte[35];
	static int[] coinPositions = new int[8];

	static int playerLevel = 0;
	static int chargePower = 0;
	static int focusIndex = 0;

	//camera attributes
	static int cameraMaxSpeedY = 140;
	static int cameraMaxSpeedX = 50;

	/**
	 * The shake offset applied last frame, removed at the start of updateCamera.
	 */
	static int cursorX = 0;
	static int cursorY = 0;
	static int[] bounds = new int[5];

	//statuses
	static boolean dead = false;
	static int[] flags = new int[18];

	//scores
	static int bestScoreMode1 = 0;
	static int bestLevelMode1 = 0;
	static int bestScoreMode3 = 0;
	static int bestScoreMode2 = 0;
	static int bestLevelMode2 = 0;

	/**
	 * Holds 24 ints per object, and object 0 is the player.
	 */
	static int[] units;
	static int[] entityTemplates = null;
	static int[][] attackFrames = (int[][]) null; //attack pattern per template, five ints per shot
	static int[] playerState = new int[18]; //1: score halves, 2: level, 3: move speed (high half), 4: attack pattern bit, 5: shake timer, 6: damage stage, 7: coins (high) | coin progress (low), 10: attack pattern timer, 11: turret angle, 12/17: bonus timers, 13: charge, 14: hold at full charge, 15: current (low) | max (high) energy

	static int anchorX = 0;
	static int levelHeightTiles = 0;

	static int cameraX;
	static int cameraY;

	static int frameCounter;

	static boolean bonusActive2;
	static boolean bonusSaved;
	static int gameMode;

	/**
	 * Spawns a pair of objects; the second is placed ahead of the first along {@code angle}.
	 * {@code spawnMode&0x103 > 0 && (angle<90||angle>270)} swaps the two types.
	 */
	static void spawnBurst(int spawnMode, int first, int second, int angle) {
		int typeA = first;
		int typeB = second;
		int mirrored = 0;
		// The mask is 1|2|256. An angle below 90 or above 270 points right.
		if ((spawnMode & (1 | 2 | 256)) > 0 && (angle < 90 || angle > 270)) {
			typeA = second;
			typeB = first;
			mirrored = 1;
		}
		int firstIdx = findFreeObject();
		if (firstIdx >= 0) {
			clearObject(firstIdx);
			units[(firstIdx * 24) + 9] = typeA;
			placeObject(firstIdx, spawnMode);
			// The low half is the movement angle and the high half is the facing used for shots.
			// Both start equal.
			units[(firstIdx * 24) + 6] = (((short) angle) & 0xFFFF) | (((short) angle) << 16 & 0xFFFF0000);
			units[(firstIdx * 24) + 21] |= 0x80000 | 0x00004;
			if (typeA == first) {
				// Marks whichever object holds the type "first", so after a swap the mark follows
				// the type and not the spawn order.
				units[(firstIdx * 24) + 21] |= 0x10000;
			}
			units[(firstIdx * 24) + 11] = entityTemplates[((units[(firstIdx * 24) + 9] - 1) * 17) + 8];
			units[(firstIdx * 24) + 14] = ((short) ((byte) (entityTemplates[((units[(firstIdx * 24) + 9] - 1) * 17) + 12] & 0xFF)) & 0xFFFF) | (0);
			units[(firstIdx * 24) + 10] = entityTemplates[((units[(firstIdx * 24) + 9] - 1) * 17) + 7];
			units[(firstIdx * 24) + 2] = 15;
			units[(firstIdx * 24) + 3] = 2;
			insertSorted(firstIdx, 2);
			units[(firstIdx * 24) + 22] &= 0xFFFF0000;
			units[(firstIdx * 24) + 22] |= (((short) GameMidlet.random(0, 360)) & 0xFFFF);
			units[(firstIdx * 24) + 23] &= 0xFFFF0000;
			units[(firstIdx * 24) + 23] |= (((short) GameMidlet.random(0, 360)) & 0xFFFF);
			if ((flags[8] & (1 | 2)) > 0) {
				units[(firstIdx * 24) + 10] = 20480;
			}
		}
		int secondIdx = findFreeObject();
		if (secondIdx >= 0) {
			clearObject(secondIdx);
			units[(secondIdx * 24) + 9] = typeB;
			// This is the gap between the pair, not a speed: the template size from data times 32
			// units per pixel, plus 2048. Example: size 20 gives 640 + 2048 = 2688. Without the
			// swap the second object is placed opposite to angle.
			int baseSpeed = ((GameMidlet.data[((short) (entityTemplates[((units[(secondIdx * 24) + 9] - 1) * 17) + 0] & 0xFFFF)) * 11 + 5] << 10) / 32) + 2048;
			int dx = ((baseSpeed * GameMidlet.cosine(angle)) / 255);
			int dy = ((baseSpeed * GameMidlet.sine(angle)) / 255);
			if (mirrored == 0) {
				dx *= -1;
				dy *= -1;
			}
			units[(secondIdx * 24) + 0] = units[(firstIdx * 24) + 0] + dx;
			units[(secondIdx * 24) + 1] = units[(firstIdx * 24) + 1] + dy;
			units[(secondIdx * 24) + 6] = (((short) angle) & 0xFFFF) | (((short) angle) << 16 & 0xFFFF0000);
			units[(secondIdx * 24) + 21] |= 0x80000 | 0x00004;
			if (typeB == first) {
				units[(secondIdx * 24) + 21] |= 0x10000;
			}
			units[(secondIdx * 24) + 11] = entityTemplates[((units[(secondIdx * 24) + 9] - 1) * 17) + 8];
			units[(secondIdx * 24) + 14] = ((short) ((byte) (entityTemplates[((units[(secondIdx * 24) + 9] - 1) * 17) + 12] & 0xFF)) & 0xFFFF) | (0);
			units[(secondIdx * 24) + 10] = entityTemplates[((units[(firstIdx * 24) + 9] - 1) * 17) + 7];
			units[(secondIdx * 24) + 2] = 15;
			units[(secondIdx * 24) + 3] = 2;
			insertSorted(secondIdx, 2);
			units[(secondIdx * 24) + 22] &= 0xFFFF0000;
			units[(secondIdx * 24) + 22] |= (((short) GameMidlet.random(0, 360)) & 0xFFFF);
			units[(secondIdx * 24) + 23] &= 0xFFFF0000;
			units[(secondIdx * 24) + 23] |= (((short) GameMidlet.random(0, 360)) & 0xFFFF);
		}
		if (secondIdx >= 0 && (flags[8] & (1 | 2)) > 0) {
			units[(secondIdx * 24) + 10] = 20480;
		}
	}

	static void spawnEnemyRow() {
		int size = 61;
		int left = GameMidlet.random(cameraX + (((screenWidth >> 1) - 20) << 10) / 32, cameraX + (((screenWidth >> 1) + 20) << 10) / 32);
		int top = cameraY - (GameMidlet.data[676] << 10) / 32;
		int kind = -1;
		// Spawns six objects with types 5 to 9 and 11, skipping row 5. Only the last gets kind 7.
		// Each one is placed higher by the size read from data, plus 25 to 30 pixels.
		for (int row = 0; row <= 6; row++) {
			if (row == 6) {
				kind = 7;
			}
			if (row != 5) {
				spawnProjectile(left + ((GameMidlet.random(-(size >> 1), size >> 1) << 10) / 32), top, 5 + row, -1, 0, 1, -1, 5, kind);
				top -= ((GameMidlet.data[size * 11 + 5] + GameMidlet.random(25, 30)) << 10) / 32;
				size++;
			}
		}
	}

	static void resetLevel() {
		// Centres the camera horizontally. anchorX is the level width in 1024-unit tiles, and one
		// pixel is 32 units.
		cameraX = (((anchorX << 10) - ((screenWidth << 10) / 32)) >> 1);
		cameraY = 3 * (levelHeightTiles << 10);
		clearObject(0);
		units[(0 * 24) + 0] = (((screenWidth >> 1) << 10) / 32) + cameraX;
		units[(0 * 24) + 1] = ((((3 * GameMidlet.data[1303]) >> 1) << 10) / 32) + cameraY;
		units[(0 * 24) + 2] = 20;
		units[(0 * 24) + 9] = 1;
		units[(0 * 24) + 11] = ((upgradeTable[playerState[2]][5]));
		units[(0 * 24) + 10] = entityTemplates[((units[(0 * 24) + 9] - 1) * 17) + 7];
		units[(0 * 24) + 18] = 2;
		units[(0 * 24) + 14] = ((short) ((byte) (entityTemplates[((units[(0 * 24) + 9] - 1) * 17) + 12] & 0xFF)) & 0xFFFF) | (0);
		units[(0 * 24) + 19] = -1;
		playerState[6] = 0;
		playerState[7] = 0;
		playerState[4] = (upgradeTable[playerState[2]][1]);
		playerState[8] = -1;
		playerState[12] = 0;
		playerState[17] = 0;
		playerState[10] = 0;
		playerState[13] = 0;
		int limit = ((upgradeTable[playerState[2]][3]));
		// The current energy (low half) and the maximum energy (high half) both start at the level
		// limit.
		playerState[15] = (((short) limit) & 0xFFFF) | (((short) limit) << 16 & 0xFFFF0000);
		chargePower = 0;
		playerLevel = 0;
		insertSorted(0, 2);
	}

	static void updatePlayer() {
		boolean shielded = ((flags[8] & (1 | 2)) != 0);
		// At zero health the rest of the frame is skipped.
		if ((units[(0 * 24) + 11] <= 0) && bonusActive2 == false && (flags[8] & (2)) == 0) {
			endLevel(false);
			return;
		}
		int stateBits = units[(0 * 24) + 21] & 0x0000FF00;
		short turn = ((short) ((playerState[3] & 0xFFFF0000) >> 16));

		if (playerState[5] > 0) {
			playerState[5]--;
		}
		if (playerState[10] > 0) {
			playerState[10]--;
			if (playerState[10] == 0) {
				playerState[4] = ((upgradeTable[playerState[2]][1]));
			}
		}
		if (playerState[12] > 0) {
			playerState[12]--;
			if (playerState[12] == 0) {
				// Clears the bit by subtraction, so the bit must still be set when the timer runs
				// out. The same applies to 0x10000000 below and to every other "-=" on units[21].
				units[(0 * 24) + 21] -= 0x01000000;
			}
		}
		if (playerState[17] > 0) {
			playerState[17]--;
			if (playerState[17] == 0) {
				units[(0 * 24) + 21] -= 0x10000000;
			}
		}

		//damage taken
		if ((units[(0 * 24) + 21] & 0x40000) == 0x40000) {
			if (playerState[5] == 0) {
				// Each hit adds 5. The stage is total damage divided by a quarter of max health,
				// capped at 4. Example: max 100, after 10 hits 50/25 gives stage 2. The table
				// value must be at least 4 so the divisor is not zero.
				int reload = ((upgradeTable[playerState[2]][5]) / 4);
				if (bonusActive2 == false || shielded == false) {
					chargePower += 5;
					playerState[6] = ((int) (chargePower / reload));
					if (playerState[6] > 4) {
						playerState[6] = 4;
					}
					units[(0 * 24) + 11] -= 5;
				}
				if (dead == false) {
					if (GameMidlet.isSoundOn(3)) {
						Display.getDisplay(midlet).vibrate(500);
					}
					GameMidlet.playSound(3);
				}
			}
			if ((shielded == true && dead == false) || shielded == false) {
				playerState[5] = 16;
			}
			// The hit flag is cleared every frame, so hits that arrive while the shake timer
			// playerState[5] is still running are dropped without damage.
			units[(0 * 24) + 21] -= 0x40000;
		}

		//generate coins
		short ammo = ((short) (playerState[7] & 0x0000FFFF));
		int threshold = ((upgradeTable[playerState[2]][5]) / 8);
		if (ammo >= (threshold)) {
			if (((short) ((playerState[7] & 0xFFFF0000) >> 16)) < 8 && (bonusActive2 == false || shielded == false)) {
				int slot = ((short) ((playerState[7] & 0xFFFF0000) >> 16));
				// The leftover progress is kept. While 8 coins exist or no cell is free, progress
				// keeps accumulating.
				int remaining = ammo - threshold;

				int cellW = ((GameMidlet.data[1379] << 1));
				int cellH = ((GameMidlet.data[1380] << 1));
				int cols = screenWidth / cellW;
				int cellCount = cols * ((screenHeight - (GameMidlet.data[1314])) / (cellH));
				if (((short) ((playerState[7] & 0xFFFF0000) >> 16)) < cellCount) {
					int pick = GameMidlet.randomBelow(cellCount - ((short) ((playerState[7] & 0xFFFF0000) >> 16)));
					int chosen = -1;
					// pick the n-th free cell; used cells are marked in playerLevel
					for (int n = 0; n < cellCount; n++) {
						// Each set bit of playerLevel is a used cell, and chosen counts free cells
						// up to the pick-th one. Example: bits 0b101 and pick 0 select cell 1.
						// Cells are indexed row by row, so only the first 32 can be marked.
						if ((playerLevel >> n & 1) == 0) {
							chosen++;
						}
						if (chosen == pick) {
							chosen = n;
							playerLevel |= (1 << n);
							break;
						}
					}
					// The coin lands in the middle half of its cell, which is 2*data[1379] pixels
					// wide. Coin positions are screen pixels with x in the low half and y in the
					// high half.
					int cellX = (GameMidlet.randomBelow(GameMidlet.data[1379])) + (chosen % cols) * cellW + (GameMidlet.data[1379] >> 1);
					int cellY = (GameMidlet.randomBelow(GameMidlet.data[1380])) + (chosen / cols) * cellH + (GameMidlet.data[1380] >> 1);
					coinPositions[slot] = (((short) cellX) & 0xFFFF) | (((short) cellY) << 16 & 0xFFFF0000);
					slot++;
					playerState[7] = (((short) remaining) & 0xFFFF) | (((short) slot) << 16 & 0xFFFF0000);
					GameMidlet.playSound(13);
				}
			}
		}

		//move
		if (turn != 0) {
			int speed = stepSize(turn);
			int angle = ((short) ((units[(0 * 24) + 6] & 0x0000FFFF)));

			int dx = 0;
			int dy = 0;
			if ((units[(0 * 24) + 21] & 0x20) == 0x20) {
				currentPos[0] = units[(0 * 24) + 0];
				currentPos[1] = units[(0 * 24) + 1];
				cursorPos[0] = units[(0 * 24) + 7];
				cursorPos[1] = units[(0 * 24) + 8];
				GameMidlet.subtract(cursorPos, currentPos, moveVec);
				if (GameMidlet.length(moveVec) > speed) {
					GameMidlet.scale(moveVec, speed, cursorPos);
					units[(0 * 24) + 0] += cursorPos[0];
					units[(0 * 24) + 1] += cursorPos[1];
				} else {
					// Snapping to the target when within one step makes the exact equality test
					// below succeed.
					units[(0 * 24) + 0] = units[(0 * 24) + 7];
					units[(0 * 24) + 1] = units[(0 * 24) + 8];
				}
				if ((units[(0 * 24) + 0] == units[(0 * 24) + 7]) && (units[(0 * 24) + 1] == units[(0 * 24) + 8])) {
					units[(0 * 24) + 21] -= 0x00000020;
					// The focus must return to the player before this countdown drops.
					if (effectTimers[9] > 0) {
						setFocusIndex(0, true);
					}
					if (effectTimers[9] > 0) {
						effectTimers[9]--;
						effectCount--;
						if (effectCount <= 0) {
							effectActive = false;
						}
					}
					if (effectTimers[19] > 0) {
						effectTimers[19]--;
						effectCount--;
						if (effectCount <= 0) {
							effectActive = false;
						}
					}
					if (effectTimers[12] > 0) {
						effectTimers[12]--;
						effectCount--;
						if (effectCount <= 0) {
							effectActive = false;
						}
					}
					playerState[3] = 0;
				}
			} else if (stateBits == 0x00000800) {
				// applyPlayerAction stores ±(1<<17) here, so the high half steps the angle by ±2
				// each frame and the low half sums the absolute steps. After 10 frames the sum
				// reaches 20 and the spin ends, turning the player 20 degrees.
				if (((short) ((units[(0 * 24) + 17] & 0x0000FFFF)))
						< 20) {
					short spinStep = ((short) ((units[(0 * 24) + 17] & 0xFFFF0000) >> 16));
					int spin = ((short) ((units[(0 * 24) + 17] & 0x0000FFFF))) + (Math.abs(spinStep));
					units[(0 * 24) + 17] &= 0xFFFF0000;
					units[(0 * 24) + 17] |= (((short) spin) & 0xFFFF);
					angle += spinStep;
					units[(0 * 24) + 6] &= 0xFFFF0000;
					units[(0 * 24) + 6] |= ((
							(short) angle) & 0xFFFF);
				} else {
					units[(0 * 24) + 21] -= 0x00000800;
					units[(0 * 24) + 21] |= 0x00000100;
				}
				dx += ((speed * GameMidlet.cosine(angle)) / 255);
				dy += ((speed * GameMidlet.sine(angle)) / 255);
			} else {
				dx += ((speed * GameMidlet.cosine(angle)) / 255);
				dy += ((speed * GameMidlet.sine(angle)) / 255);
			}

			units[(0 * 24) + 0] += dx;
			units[(0 * 24) + 1] += dy;
		}

		// once out of view, stop the move and park off screen
		if ((units[(0 * 24) + 21] & 0x20000) == 0x20000) {
			if (isInView(0, 2) == false) {
				units[(0 * 24) + 21] -= 0x20000;
				if (effectTimers[15] > 0) {
					effectTimers[15]--;
					effectCount--;
					if (effectCount <= 0) {
						effectActive = false;
					}
				}
				playerState[3] = 0;
				units[(0 * 24) + 0] = -10240;
				// These bits are checked first because clearing them by subtraction needs them to
				// be set.
				if ((units[(0 * 24) + 21] & 0x20) == 0x20) {
					units[(0 * 24) + 21] -= 0x00000020;
				}
				if ((units[(0 * 24) + 21] & 0x800) == 0x800) {
					units[(0 * 24) + 21] -= 0x00000800;
				}
			}
		}

		// The camera update comes after this frame's move.
		runUnitCommand(0);
		updateCamera();

		//attack
		if (units[(0 * 24) + 16] > 0 && playerState[13] < 100 && frameCounter % 3 == 0) {
			int unit = units[(0 * 24) + 9]-1;
			int count = ((attackFrames[(unit)].length / 5));
			computeBounds(0, 2, bounds);
			int found = 0;
			for (int n = 0; n < count; n++) {
				// A shot fires only if its mask has bit (playerState[4]-1) set, so playerState[4]
				// must be 1 or more.
				if (((attackFrames[unit][((n * 5) + 2)] >> playerState[4] - 1) & 1) == 1) {
					spawnProjectile(bounds[0] + ((bounds[2] - bounds[0]) >> 1) + (attackFrames[unit][((n * 5) + 0)] << 10) / 32, bounds[1] + ((bounds[3] - bounds[1]) >> 1) - (attackFrames[unit][((n * 5) + 1)] << 10) / 32, (byte) (entityTemplates[((units[(0 * 24) + 9] - 1) * 17) + 14] & 0xFF), 0, (short) ((units[(0 * 24) + 6] & 0xFFFF0000) >> 16), 1, -1, units[(0 * 24) + 2] - 1, -1);
					if (found == 0) {
						// The charge rises once per volley, not once per shot.
						playerState[13] += ((upgradeTable[playerState[2]][4]) / 15) + 1;
						found = 1;
					}
					// At full charge firing stops and the charge holds for 3 frames before it
					// decays.
					if (playerState[13] >= 100) {
						playerState[13] = 100;
						units[(0 * 24) + 16] = 0;
						playerState[14] = 3;
						units[(0 * 24) + 16] = 0;
					} else {
						GameMidlet.playSound(15);
					}
				}
			}

			if ((units[(0 * 24) + 21] & 0x1000000) == 0x1000000) {
				spawnProjectile(bounds[0] + ((bounds[2] - bounds[0]) >> 1), bounds[1] + ((bounds[3] - bounds[1]) >> 1), 25, 0, playerState[11], 1, -1, units[(0 * 24) + 2] - 1, -1);
				// The turret turns 360/template[4] degrees per volley. Example: 8 gives 45
				// degrees. The template value must not be zero.
				playerState[11] += (360 / entityTemplates[((units[(0 * 24) + 9] - 1) * 17) + 4]);
				if (playerState[11] >= 360) {
					playerState[11] -= 360;
				}
			}
			// three shots in a fan
			if ((units[(0 * 24) + 21] & 0x10000000) == 0x10000000 && frameCounter % 5 == 0) {
				int cx = bounds[0] + ((bounds[2] - bounds[0]) >> 1);
				int cy = bounds[1] + ((bounds[3] - bounds[1]) >> 1);
				spawnProjectile(cx, cy, 27, 0, -15, 1, -1, units[(0 * 24) + 2] - 1, -1);
				spawnProjectile(cx, cy, 27, 0, 0, 1, -1, units[(0 * 24) + 2] - 1, -1);
				spawnProjectile(cx, cy, 27, 0, 15, 1, -1, units[(0 * 24) + 2] - 1, -1);
			}
			units[(0 * 24) + 16]--;
		} else {
			if (units[(0 * 24) + 16] <= 0 && effectTimers[20] == 0) {
				GameMidlet.stopSound(15);
			}
			if ((units[(0 * 24) + 16] <= 0 || playerState[13] >= 100) && playerState[13] > 0) {
				if (playerState[13] >= 100 && playerState[14] > 0) {
					playerState[14]--;
				} else {
					// Cools by 2% of the charge, at least 1. Example: 100 drops to 98, and 40
					// drops to 39 because 80/100 rounds to 0.
					int decay = ((int) ((playerState[13]) * (2) / 100));
					if (decay == 0) {
						decay = 1;
					}
					playerState[13] -= decay;
				}
			}
		}

		//below half health
		if (((units[(0 * 24) + 11] * 100 / upgradeTable[playerState[2]][5]) < 50)) {
			int offsetY = (((GameMidlet.data[((short) (entityTemplates[((units[(0 * 24) + 9] - 1) * 17) + 0] & 0xFFFF)) * 11 + 5] - 14) << 10) / 32);
			spawnProjectile(units[(0 * 24) + 0], units[(0 * 24) + 1] - offsetY, (byte) ((entityTemplates[((units[(0 * 24) + 9] - 1) * 17) + 14] >> 8) & 0xFF), 0, GameMidlet.random((((short) ((units[(0 * 24) + 6] & 0xFFFF0000) >> 16)) - 20), (((short) ((units[(0 * 24) + 6] & 0xFFFF0000) >> 16)) + 20)), 1, -1, units[(0 * 24) + 2] - 1, -1);
		}

		GameMidlet.animateObject(2, 0);
		if (((short) (units[(0 * 24) + 14] & 0x0000FFFF)) == ((byte) ((
				entityTemplates[((units[(0 * 24) + 9] - 1) * 17) + 12] & 0xFF)))
				&& ((short) (units[(0 * 24) + 13] & 0x0000FFFF)) == 0) {
			turnObject(0);
		}

		//recharge
		short heal = ((short) (playerState[15] & 0x0000FFFF));
		if (frameCounter % 8 == 0) {
			if (((short) (units[(0 * 24) + 13] & 0x0000FFFF)) == 0
					&& heal < ((short) ((playerState[15] & (0xFFFF0000)) >> 16))) {
				// Refills 1% of the missing energy plus 1, capped at the maximum. Example: 40 of
				// 100 gives 41, and 0 of 300 gives 4.
				int healed = heal + ((((short) ((playerState[15] & (0xFFFF0000)) >> 16)) - heal) * 1 / 100 + 1);
				if (healed > ((short) ((playerState[15] & (0xFFFF0000)) >> 16))) {
					healed = ((short) ((playerState[15] & (0xFFFF0000)) >> 16));
				}
				playerState[15] &= 0xFFFF0000;
				playerState[15] |= (((short) healed) & 0xFFFF);
			}
		}
	}

	static void respawnPlayer(boolean reset) {
		flags[8] |= 0x040;

		units[(0 * 24) + 0] = ((anchorX >> 1) << 10);
		if (reset) {
			if (effectTimers[9] > 0) {
				effectTimers[9]--;
				effectCount--;
				if (effectCount <= 0) {
					effectActive = false;
				}
			}
			playerState[3] = 0;
		} else {
			setFocusIndex(-1, true);
			units[(0 * 24) + 1] = cameraY;
			units[(0 * 24) + 8] = units[(0 * 24) + 1];
			if (cameraMode > 0) {
				units[(0 * 24) + 8] += ((screenHeight >> 1) - ((3 * GameMidlet.data[1303]) >> 1) << 10) / 32;
			}
			units[(0 * 24) + 7] = units[(0 * 24) + 0];
			units[(0 * 24) + 21] |= 0x00000020;
			// Starts 3 tiles above the camera top and flies in to units[7]/[8] through the 0x20
			// move.
			units[(0 * 24) + 1] -= ((3 << 10));
		}
	}

	static void applyPlayerAction(int action) {
		if (focusIndex == 0) {
			setFocusIndex(-1, true);
		}
		switch (action) {
		case 0:
			// Targets lie 4 tiles beyond the left or right edge, or one tile above the camera, so
			// the player always exits view.
			units[(0 * 24) + 7] = -(1 << 12);
			units[(0 * 24) + 8] = units[(0 * 24) + 1];
			units[(0 * 24) + 21] |= 0x00000020;
			break;
		case 1:
			units[(0 * 24) + 7] = ((anchorX) << 10) + (1 << 12);
			units[(0 * 24) + 8] = units[(0 * 24) + 1];
			units[(0 * 24) + 21] |= 0x00000020;
			break;
		case 2:
			units[(0 * 24) + 7] = units[(0 * 24) + 0];
			units[(0 * 24) + 8] = cameraY - (1 << 10);
			units[(0 * 24) + 21] |= 0x00000020;
			break;
		case 4:
			units[(0 * 24) + 21] |= 0x800;
			units[(0 * 24) + 17] = -(1 << 17);
			break;
		case 5:
			units[(0 * 24) + 21] |= 0x800;
			units[(0 * 24) + 17] = (1 << 17);
			break;
		}
		// Set for every action so the player is parked off screen once it leaves view.
		units[(0 * 24) + 21] |= 0x20000;
	}

	static void updateProgress() {
		int score = ((short) ((playerState[1] & 0xFFFF0000) >> 16)) + ((short) (playerState[1] & 0x0000FFFF));

		if (playerState[2] < upgradeTable.length - 1) {
			bonusSaved = false;
			int nextThreshold;
			// One call can raise several levels. The score must strictly exceed the next
			// threshold, and the threshold is a quarter in mode 2.
			do {
				nextThreshold = upgradeTable[playerState[2] + 1][0];
				if (gameMode == (2)) {
					nextThreshold /= 4;
				}
				if (score > nextThreshold) {
					playerState[2]++;
					playerState[4] = ((upgradeTable[playerState[2]][1]));
					bonusSaved = true;
				}
			} while (score > nextThreshold && playerState[2] < upgradeTable.length - 1);
		}

		if (score > (bestScoreMode1) && gameMode == (1)) {
			bestScoreMode1 = score;
			bestLevelMode1 = playerState[2];
			saveSettings(0);
		} else if (score > (bestScoreMode3) && gameMode == (3)) {
			bestScoreMode3 = score;
			if (GameMidlet.settingsChanged) {
				saveSettings(0);
			}
		} else if (score > (bestScoreMode2) && gameMode == (2)) {
			bestScoreMode2 = score;
			bestLevelMode2 = playerState[2];
			if (GameMidlet.settingsChanged) {
				saveSettings(0);
			}
		}

		if (gameMode == (2)) {
			// Score 0 also passes the %15 test. Every call at a qualifying score unlocks again, up
			// to templates 2 to 10.
			if (activeCount2 < 9 && score % 15 == 0) {
				entityTemplates[((2 + activeCount2) * 17) + 10] |= 1;
				entityTemplates[((2 + activeCount2) * 17) + 11] = 1;
				activeCount2++;
			}

			if (flags[14] < 30 && score % 15 == 0) {
				flags[14]++;
			}

			if (score % 8 == 0) {
				int count = (entityTemplates.length / 17);
				for (int u = 0; u < count; u++) {
					if ((entityTemplates[((u) * 17) + 10] & 1) == 1
							&& entityTemplates[((u) * 17) + 11] < 4) {
						entityTemplates[((u) * 17) + 11]++;
					}
				}
			}
		}
	}

	static void updateCamera() {
		//undo last frame's shake
		cameraX -= cursorX;
		cameraY -= cursorY;

		int centerX = ((((screenWidth >> 1) << 10) / 32));
		int centerY = (((((3 * GameMidlet.data[1303]) >> 1) << 10) / 32));

		int maxX = ((anchorX << 10) - ((screenWidth << 10) / 32));

		if (focusIndex >= 0) {
			boolean xSettled = false;
			boolean ySettled = false;

			//X
			int targetX = ((units[(focusIndex * 24) + 0] - centerX));
			if (targetX < 0) {
				targetX = 0;
			} else if (targetX > maxX) {
				targetX = maxX;
			}
			if (cameraX < targetX) {
				cameraX += stepSize(cameraMaxSpeedX);
				if (cameraX >= targetX) {
					cameraX = targetX;
					xSettled = true;
				}
			} else if (cameraX > targetX) {
				cameraX -= stepSize(cameraMaxSpeedX);
				if (cameraX <= targetX) {
					cameraX = targetX;
					xSettled = true;
				}
			} else {
				xSettled = true;
			}

			//Y
			if (((short) (units[(focusIndex * 24) + 13] & 0x0000FFFF)) != 1) {
				int targetY;
				if (focusIndex == 0 && (cameraMode == 0 || cameraMode == 3)) {
					targetY = (units[(focusIndex * 24) + 1] - centerY);
				} else {
					// Puts the focus 5/8 of the way down the screen. Example: at a height of 320
					// that is 160 + 40 = 200 pixels below the top.
					targetY = ((units[(focusIndex * 24) + 1]
							- (((screenHeight >> 1) << 10) / 32)
							- (((screenHeight >> 2 >> 1) << 10) / 32)));
				}
				int speedY = stepSize(cameraMaxSpeedY);
				// Falls back to 120 units a frame when stepSize gives a value of 0 or less, or of
				// 20 tiles or more.
				if (speedY <= 0 || speedY >= (20480)) {
					speedY = (120);
				}
				if (cameraY < targetY) {
					cameraY += (speedY);
					if (cameraY >= targetY) {
						cameraY = targetY;
						ySettled = true;
					}
				} else if (cameraY > targetY) {
					// The camera moves up 73 units a frame faster than it moves down.
					cameraY -= (speedY + (75 - 2));
					if (cameraY <= targetY) {
						cameraY = targetY;
						ySettled = true;
					}
				} else {
					ySettled = true;
				}
			}

			// If the Y step was skipped because field 13 is 1, ySettled stays false and these
			// countdowns do not end.
			if (xSettled && ySettled) {
				//end the pending countdowns once both axes are on target
				if (effectTimers[5] > 0) {
					effectTimers[5]--;
					effectCount--;
					if (effectCount <= 0) {
						effectActive = false;
					}
				}
				if (effectTimers[4] > 0) {
					effectTimers[4]--;
					effectCount--;
					if (effectCount <= 0) {
						effectActive = false;
					}
				}
			}
		}

		//shake
		cursorX = 0;
		cursorY = 0;
		if (playerState[5] > 0) {
			// The offset is up to ±playerState[5] pixels, and it shrinks as that timer counts down
			// from 16.
			cursorX = ((GameMidlet.random(-playerState[5], playerState[5]) << 10) / 32);
			cursorY = ((GameMidlet.random(-playerState[5], playerState[5]) << 10) / 32);
			cameraX += cursorX;
			cameraY += cursorY;
		}

		if (cameraX < 0) {
			cameraX = 0;
		} else if (cameraX > maxX) {
			cameraX = maxX;
		}
	}

	/**
	 * A negative index stops the camera following. force has no effect here.
	 */
	static void setFocusIndex(int index, boolean force) {
		focusIndex = index;
	}
}
