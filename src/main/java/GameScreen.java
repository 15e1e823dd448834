import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public class GameScreen extends Canvas implements Runnable {

	final static int ACTOR_DATA_SIZE = 15;
	final static int E_DATA_SIZE = 17;
	final static int U_DATA_SIZE = 24;
	final static int LG_DATA_SIZE = 18;
	final static int FLAG_DATA_SIZE = 18;
	final static int PCS_DATA_SIZE = 18;
	final static int PE_FLAM_DATA_SIZE = 5;
	final static int GS_DATA_SIZE = 11;

	final static int MAX_ACTORS = 150;
	final static int MAX_UNITS = 20;
	
	/**
	 * This is the fixed-point scale for coordinates and speeds. One pixel is ONE / 32 = 32 units.
	 */
	final static int ONE = 1024;

	final static char ACTOR_COORD_X = 0;
	final static char ACTOR_COORD_Y = 1;
	final static char ACTOR_LAYER = 2;
	final static char ACTOR_MOVE_DELAY = 3;
	final static char ACTOR_TARGET_ID = 4;
	final static char ACTOR_EXTENDED_PROPS_ID = 5;
	final static char ACTOR_DIR = 6;
	final static char ACTOR_TYPE = 7;
	final static char ACTOR_SOURCE_UNIT_ID = 8;
	final static char ACTOR_FRAME_COUNTER = 9;
	final static char ACTOR_WAIT_COUNTER = 10;
	final static char ACTOR_ANIM_ID = 11;
	final static char ACTOR_MOVE_COORDS = 12;
	final static char ACTOR_PATTERN = 13;
	
	final static char U_COORD_X = 0;
	final static char U_COORD_Y = 1;
	final static char U_LAYER = 2;
	final static char U_DIR = 6;
	final static char U_TYPE = 9;
	final static char U_AP = 10;
	final static char U_HP = 11;
	final static char U_ACT_STATE_SM = 13;
	final static char U_ACT_STATE_FRAME_COUNTER = 15;
	final static char U_ACT_STATE_CFG = 17;
	final static char U_ACT_STATE_ATK_INDEX = 19;
	final static char U_ACT_STATE_ATK_CFG = 21;

	final static char PE_IMAGE_INDEX = 0;
	final static char PE_SPEED = 7;
	final static char PE_ATTACK_CFG = 13;

	final static char PE_FLAM_ANIMATION_DELAY = 0;
	final static char PE_FLAM_SPEED = 1;
	final static char PE_FLAM_IMAGES_INDEX = 2;
	final static char PE_FLAM_WAIT = 3;
	final static char PE_FLAM_HP_DECREASE_ON_COLLISION = 4;

	final static char GS_ANIMATIONS_COUNT = 1;
	final static char GS_MAX_WIDTH = 4;
	final static char GS_MAX_HEIGHT = 5;

	final static char LGE_HP = 7;
	final static char LGE_STATUS_BITMASK = 14;

	final static char TOTAL_ENEMIES_BEATEN = 1;
	final static char TOTAL_HP = 7;

	final static char S_COLORS_WHITE = 0;
	final static char S_COLORS_STROKE_BLUE = 5;
	
	static GameMidlet midlet;
	static boolean running = true;
	static boolean ready = false;
	static int screenHeight = 0;
	static int[] colors;
	
 public static boolean paused3 = false;
 public static int elapsed = 0;
 
	/**
	 * Scratch output for rotatePoint and offsetPoint. Each call overwrites it, so read it before
	 * the next call.
	 */
	static int[] cursorPos = new int[2];
	static int animPhase = 0;
	static int chargePower = 0;
	static int[] bounds = new int[5];
	static int[] projectileTypes = null;
	/**
	 * Flat records of ACTOR_DATA_SIZE ints per actor; an ACTOR_TYPE of 0 marks a free slot.
	 */
	static int[] actors = new int[MAX_ACTORS * ACTOR_DATA_SIZE];
	static int[] flags = new int[FLAG_DATA_SIZE];
	static int[] units;
	static int[] entityTemplates = null;
	static int[] playerState = new int[PCS_DATA_SIZE];
	static int[][] entityData = null;
	/**
	 * Units with attack flag 8 use this to index entityData, so it must be set to a layer first.
	 */
	static int currentLayer = -1;
	static int cameraX;
	static int cameraY;
	static int frameCounter;
	static int gameMode;
	
	// The unit state word keeps the step in its high half and the behaviour id in its low half.
	static void updateTimedAbility(int currentUnit, int currentUnitState) {
	// The switch runs on the step, which is the high half of the state word.
	switch (currentUnitState) {
	  case 1:
	    // The timer arms only from a fully cleared word. Step 3 restores that word once the unit
	    // is below cameraY, so the cycle repeats. X is held at -5 * ONE while the unit waits.
	    if (units[currentUnit * U_DATA_SIZE + U_ACT_STATE_SM] == 0) {
	      units[currentUnit * U_DATA_SIZE + U_ACT_STATE_FRAME_COUNTER] = GameMidlet.randomRange(20, 50);
	      units[currentUnit * U_DATA_SIZE + U_ACT_STATE_SM] = 2 << 16 | 8;
	      units[currentUnit * U_DATA_SIZE + U_COORD_X] = -5 * ONE;
	    }
	    break;
	  case 2:
	    units[currentUnit * U_DATA_SIZE + U_ACT_STATE_FRAME_COUNTER]--;
	    if (units[currentUnit * U_DATA_SIZE + U_ACT_STATE_FRAME_COUNTER] == 0) {
	      placeObject(currentUnit, 256);
	      // Both halves of U_DIR are set to 180. The low half is the heading used for movement and
	      // attacks. The high half rotates beams drawn from this unit.
	      units[currentUnit * U_DATA_SIZE + U_DIR] = 180 << 16 | 180;
	      units[currentUnit * U_DATA_SIZE + U_ACT_STATE_SM] = 3 << 16 | 8;
	      units[currentUnit * U_DATA_SIZE + U_AP] = entityTemplates[(units[currentUnit * U_DATA_SIZE + U_TYPE] - 1) * E_DATA_SIZE + PE_SPEED];
	    }
	    break;
	  case 3:
	    if (units[currentUnit * U_DATA_SIZE + U_COORD_Y] < cameraY) {
	      units[currentUnit * U_DATA_SIZE + U_ACT_STATE_FRAME_COUNTER] = 0;
	      units[currentUnit * U_DATA_SIZE + U_ACT_STATE_SM] = 0;
	    }
	    break;
	  default:
	    break;
	  }
	}
	static void updateSpinningUnit(int currentUnit, int currentUnitState) {
		int cumulative;
		  
		switch (currentUnitState) {
	  case 1:
	    if (units[currentUnit * U_DATA_SIZE + U_ACT_STATE_SM] == 0) {
	      units[currentUnit * U_DATA_SIZE + U_ACT_STATE_FRAME_COUNTER] = GameMidlet.randomRange(20, 50);
	      units[currentUnit * U_DATA_SIZE + U_ACT_STATE_SM] = 2 << 16 | 6;
	      units[currentUnit * U_DATA_SIZE + U_COORD_X] = -5 * ONE;
	    }
	    break;
	  case 2:
		  units[currentUnit * U_DATA_SIZE + U_ACT_STATE_FRAME_COUNTER]--;
	    if (units[currentUnit * U_DATA_SIZE + U_ACT_STATE_FRAME_COUNTER] == 0) {
	      placeObject(currentUnit, 3);
	      units[currentUnit * U_DATA_SIZE + U_DIR] = 180 << 16 | 180;
	      units[currentUnit * U_DATA_SIZE + U_ACT_STATE_SM] = 3 << 16 | 6;
	      units[currentUnit * U_DATA_SIZE + U_ACT_STATE_FRAME_COUNTER] = 0;
	    }
	    break;
	  case 3:
	    if (units[currentUnit * U_DATA_SIZE + U_COORD_Y] < cameraY) {
	      units[currentUnit * U_DATA_SIZE + U_ACT_STATE_FRAME_COUNTER] = 0;
	      units[currentUnit * U_DATA_SIZE + U_ACT_STATE_SM] = 0;
	    } else {
	      // the frame counter is used as the wobble angle
	      cumulative = GameMidlet.sin(units[currentUnit * U_DATA_SIZE + U_ACT_STATE_FRAME_COUNTER]) / 30;
	      // The angle advances 20 degrees a frame and wraps only above 360, so it runs 0, 20, ...
	      // 360, then 20.
	      units[currentUnit * U_DATA_SIZE + U_ACT_STATE_FRAME_COUNTER] += 20;
	      if (units[currentUnit * U_DATA_SIZE + U_ACT_STATE_FRAME_COUNTER] > 360)
	        units[currentUnit * U_DATA_SIZE + U_ACT_STATE_FRAME_COUNTER] -= 360;
	      // cumulative is in pixels, and multiplying by ONE / 32 turns it into world units (3
	      // becomes 96). The offset is then rotated by the low-half heading of U_DIR.
	      rotatePoint(cumulative * ONE / 32, 0, (short) (units[currentUnit * U_DATA_SIZE + U_DIR] & 0xffff), cursorPos);
	      units[currentUnit * U_DATA_SIZE + U_COORD_X] += cursorPos[0];
	      units[currentUnit * U_DATA_SIZE + U_COORD_Y] += cursorPos[1];
	    }
	    break;
	  default:
	    break;
	  }
	}
	
	static void updateUnitAi(int currentUnit, int currentUnitState) {
		int j, shots, step, angle, spawnY;
		int atkIdx, base;
		short base_key;
		byte attackCfg;
	switch (currentUnitState) {
	  case 1:
	    // Step 1 runs only while the low half is not 9, that is, before this behaviour is set or
	    // after the SM = -1 reset in steps 3 and 4.
	    if ((short) (units[currentUnit * U_DATA_SIZE + U_ACT_STATE_SM] & 0xffff) != 9) {
	      atkIdx = 0;
	      base_key = (short) (units[currentUnit * U_DATA_SIZE + U_DIR] & 0xffff);
	      base = 2;
	      attackCfg = (byte) (entityTemplates[(units[currentUnit * U_DATA_SIZE + U_TYPE] - 1) * E_DATA_SIZE + PE_ATTACK_CFG] >> 16 & 0xff);
	      // A random attack needs a non-negative attack byte, a low-half heading of 165 to 205
	      // degrees and AP below 20 * ONE. Otherwise base stays 2, which is the burst.
	      if (attackCfg >= 0 && base_key >= 165
	          && base_key <= 205 && units[currentUnit * U_DATA_SIZE + U_AP] < ONE * 20) {
	        atkIdx = 1;
	      }
	      if (atkIdx != 0)
	        base = GameMidlet.randomRange(2, 4);
	      // The cast binds before the shift, so this is ((short) base << 16) & ~0xffff, OR 9: step
	      // = base, behaviour = 9. Base 2 takes the burst below, and 3 or 4 go on to the attack
	      // setup.
	      units[currentUnit * U_DATA_SIZE + U_ACT_STATE_SM] = 9 | (short) base << 16 & ~0xffff;
	      if (base != 3 && base != 4) {
	        if (base == 2) {
	          GameMidlet.playSound(4);
	          units[currentUnit * U_DATA_SIZE + U_ACT_STATE_FRAME_COUNTER] = 0;
	          units[currentUnit * U_DATA_SIZE + U_ACT_STATE_CFG] = 0;
	          units[currentUnit * U_DATA_SIZE + U_ACT_STATE_ATK_INDEX] = -1;
	          units[currentUnit * U_DATA_SIZE + 14] = -1;
	          // The spawn height is the unit Y less half of the sprite's GS_MAX_WIDTH in world
	          // units. For example, a width of 16 gives 16 * 32 >> 1 = 256.
	          spawnY = units[currentUnit * U_DATA_SIZE + U_COORD_Y] - (GameMidlet.spriteData[(short) (entityTemplates[(units[currentUnit * U_DATA_SIZE + U_TYPE] - 1) * E_DATA_SIZE + PE_IMAGE_INDEX] & 0xffff) * GS_DATA_SIZE
	              + GS_MAX_WIDTH] * ONE / 32 >> 1);
	          spawnProjectile(units[currentUnit * U_DATA_SIZE + U_COORD_X], spawnY, 0, currentUnit, base_key, 1, -1, units[currentUnit * U_DATA_SIZE + U_LAYER] + 1, 3);
	          // Each shot gets a random heading inside its own sector of 360 / shots degrees. For
	          // example, 4 shots give the sectors 0-90, 90-180, 180-270 and 270-360.
	          for (j = 0, shots = GameMidlet.randomRange(2, 6), step = 360 / shots, angle = 0; j < shots; j++) {
	            spawnProjectile(units[currentUnit * U_DATA_SIZE + U_COORD_X], spawnY, GameMidlet.randomRange(13, 17), currentUnit, GameMidlet.randomRange(angle, angle + step), 1, -1,
	                units[currentUnit * U_DATA_SIZE + U_LAYER] + 1, -1);
	            angle += step;
	          }
	        }
	        // This break leaves the switch, so only base 3 or 4 reaches the attack setup that
	        // follows.
	        break;
	      }
	      GameMidlet.playSound(5);
	      // attackCfg is non-negative on this path, because base 3 or 4 requires it, so the mask
	      // keeps its value unchanged.
	      units[currentUnit * U_DATA_SIZE + U_ACT_STATE_ATK_INDEX] = (short) attackCfg & 0xffff | 0;
	      units[currentUnit * U_DATA_SIZE + U_ACT_STATE_FRAME_COUNTER] = frameCount(attackCfg);
	      units[currentUnit * U_DATA_SIZE + U_ACT_STATE_CFG] = 0;
	      units[currentUnit * U_DATA_SIZE + U_ACT_STATE_CFG] &= 0xffff;
	      // The random offset goes in the high half. A negative short stays negative when read
	      // back with >> 16; for example, -2 is stored as 0xFFFE0000.
	      units[currentUnit * U_DATA_SIZE + U_ACT_STATE_CFG] |= (short) GameMidlet.randomRange(-2, 2) << 16 & ~0xffff;
	      
	      // This clears bits 8 to 15 and puts 8 in that byte (0x800). The value-8 bit tested in
	      // updateProjectiles is left as it was.
	      units[currentUnit * U_DATA_SIZE + U_ACT_STATE_ATK_CFG] &= ~0xff00;
	      units[currentUnit * U_DATA_SIZE + U_ACT_STATE_ATK_CFG] |= 0x800;
	      
	      computeBounds(currentUnit, 2, bounds);
	      spawnProjectile(bounds[0], bounds[3], 12, -1, GameMidlet.randomRange(230, 240), 1, -1, units[currentUnit * U_DATA_SIZE + U_LAYER] - 1, -1);
	    }
	    break;
	  case 2:
	    units[currentUnit * U_DATA_SIZE + U_ACT_STATE_FRAME_COUNTER]++;
	    // Step 2 lasts one frame. The burst leaves the counter at 0, so the first increment hands
	    // over to step 5.
	    if (units[currentUnit * U_DATA_SIZE + U_ACT_STATE_FRAME_COUNTER] == 1) {
	      units[currentUnit * U_DATA_SIZE + U_ACT_STATE_SM] = 5 << 16 | 9;
	      return;
	    }
	    break;
	  case 3:
		if (units[currentUnit * U_DATA_SIZE + U_AP] == ONE * 20) {
			// Setting the whole word to -1 makes its low half read as -1 rather than 9, so the
			// guard in step 1 passes and the recursive call picks a new attack at once. With AP at
			// exactly 20 * ONE that attack is always the burst, because step 1 only randomizes
			// below that value. The burst leads to step 2 and then to step 5, which removes the
			// unit.
			units[currentUnit * U_DATA_SIZE + U_ACT_STATE_SM] = -1;
			updateUnitAi(currentUnit, 1);
			return;
		}
		
		units[currentUnit * U_DATA_SIZE + U_ACT_STATE_FRAME_COUNTER]--;
		applyDecay(currentUnit);
		// Step 3 re-arms the same template attack every time its counter runs out. It leaves only
		// through the AP check above.
		if (units[currentUnit * U_DATA_SIZE + U_ACT_STATE_FRAME_COUNTER] <= 0) {
			units[currentUnit * U_DATA_SIZE + U_ACT_STATE_SM] = 3 << 16 | 9;
			units[currentUnit * U_DATA_SIZE + U_ACT_STATE_ATK_INDEX] = (short) (byte) (entityTemplates[(units[currentUnit * U_DATA_SIZE + U_TYPE] - 1) * E_DATA_SIZE + PE_ATTACK_CFG] >> 16 & 0xff) & 0xffff
	            | 0;
			units[currentUnit * U_DATA_SIZE + U_ACT_STATE_FRAME_COUNTER] = frameCount((byte) (entityTemplates[(units[currentUnit * U_DATA_SIZE + U_TYPE] - 1) * E_DATA_SIZE + PE_ATTACK_CFG] >> 16 & 0xff));
		}
		break;
	  case 4:
		if (units[currentUnit * U_DATA_SIZE + U_AP] == ONE * 20) {
			// This is the same reset as in step 3: step 1 is re-entered with the low half cleared,
			// so the unit finishes with a burst.
			units[currentUnit * U_DATA_SIZE + U_ACT_STATE_SM] = -1;
			updateUnitAi(currentUnit, 1);
			return;
		}
		
		units[currentUnit * U_DATA_SIZE + U_ACT_STATE_FRAME_COUNTER]--;
		applyDecay(currentUnit);
		if (units[currentUnit * U_DATA_SIZE + U_ACT_STATE_FRAME_COUNTER] <= 0) {
			// When random(100) is below 30 the attack ends in a burst, which leads to step 2 and
			// then removal. Otherwise the unit switches to the repeating attack of step 3.
			if (GameMidlet.random(100) < 30) {
				GameMidlet.playSound(4);
				units[currentUnit * U_DATA_SIZE + U_ACT_STATE_SM] = 2 << 16 | 9;
				units[currentUnit * U_DATA_SIZE + U_ACT_STATE_FRAME_COUNTER] = 0;
				units[currentUnit * U_DATA_SIZE + U_ACT_STATE_CFG] = 0;
				
				spawnY = units[currentUnit * U_DATA_SIZE + U_COORD_Y] - (GameMidlet.spriteData[(short) (entityTemplates[(units[currentUnit * U_DATA_SIZE + U_TYPE] - 1) * E_DATA_SIZE + PE_IMAGE_INDEX] & 0xffff) * GS_DATA_SIZE
						+ GS_MAX_WIDTH] * ONE / 32 >> 1);
				spawnProjectile(units[currentUnit * U_DATA_SIZE + U_COORD_X], spawnY, 0, currentUnit, (short) (units[currentUnit * U_DATA_SIZE + U_DIR] & 0xffff), 1, -1, units[currentUnit * U_DATA_SIZE + U_LAYER] + 1, 3);
				// With 7 shots, step is 51, so the sectors cover only 0 to 357 degrees.
				for (j = 0, shots = GameMidlet.randomRange(3, 8), step = 360 / shots, angle = 0; j < shots; j++) {
					spawnProjectile(units[currentUnit * U_DATA_SIZE + U_COORD_X], spawnY, GameMidlet.randomRange(13, 17), currentUnit, GameMidlet.randomRange(angle, angle + step), 1, -1,
							units[currentUnit * U_DATA_SIZE + U_LAYER] + 1, -1);
					angle += step;
				}
			} else {
				units[currentUnit * U_DATA_SIZE + U_ACT_STATE_SM] = 3 << 16 | 9;
				units[currentUnit * U_DATA_SIZE + U_ACT_STATE_ATK_INDEX] = (short) (byte) (entityTemplates[(units[currentUnit * U_DATA_SIZE + U_TYPE] - 1) * E_DATA_SIZE + PE_ATTACK_CFG] >> 16 & 0xff) & 0xffff
	              | 0;
				units[currentUnit * U_DATA_SIZE + U_ACT_STATE_FRAME_COUNTER] = frameCount((byte) (entityTemplates[(units[currentUnit * U_DATA_SIZE + U_TYPE] - 1) * E_DATA_SIZE + PE_ATTACK_CFG] >> 16 & 0xff));
			}
		}
		break;
	  case 5:
	    killEntity(currentUnit);
	    break;
	  default:
	    break;
	  }
	}
	static void updateIdleUnit(int currentUnit, int currentUnitState) {
		switch (currentUnitState) {
	  case 1:
	    if (units[currentUnit * U_DATA_SIZE + U_ACT_STATE_SM] == 0) {
	      units[currentUnit * U_DATA_SIZE + U_ACT_STATE_FRAME_COUNTER] = GameMidlet.randomRange(20, 50);
	      units[currentUnit * U_DATA_SIZE + U_COORD_X] = -5 * ONE;
	      units[currentUnit * U_DATA_SIZE + U_ACT_STATE_SM] = 2 << 16 | 12;
	    }
	    break;
	  case 2:
		units[currentUnit * U_DATA_SIZE + U_ACT_STATE_FRAME_COUNTER]--;
	    if (units[currentUnit * U_DATA_SIZE + U_ACT_STATE_FRAME_COUNTER] == 0) {
	      units[currentUnit * U_DATA_SIZE + U_ACT_STATE_SM] = 3 << 16 | 12;
	    }
	    break;
	  case 3:
		// Step 3 lasts one frame, so fireVolley runs once per cycle.
		fireVolley();
	    units[currentUnit * U_DATA_SIZE + U_ACT_STATE_SM] = 4 << 16 | 12;
	    break;
	  case 4:
	    // The unit waits for animPhase to return to 0 before it can be armed again.
	    if (animPhase == 0) {
	      units[currentUnit * U_DATA_SIZE + U_ACT_STATE_FRAME_COUNTER] = 0;
	      units[currentUnit * U_DATA_SIZE + U_ACT_STATE_SM] = 0;
	    }
	    break;
	  default:
	    break;
	  }
	}
	
	/**
	 * Fills spawnProjectiles slots with copies of one projectile; each copy takes the lowest actor
	 * slot whose ACTOR_TYPE is 0. Returns the last slot used, or -1 if the first search found
	 * none. attackPower is stored as ACTOR_LAYER. In this file, kind code 4 is passed for actors
	 * and 2 for units.
	 */
	static int spawnProjectile(int x, int y, int projectileType, int sourceUnitId, int dir, int spawnProjectiles, int moveCoordsOffset, int attackPower, int actorPatternId) {
		int spriteIndex, slot;
		short animationsCount;
		int projectileId = -1;
		
		for (spriteIndex = 0; spriteIndex < spawnProjectiles; spriteIndex++) {
			for (slot = 0; slot < MAX_ACTORS; slot++) {
				if (actors[slot * ACTOR_DATA_SIZE + ACTOR_TYPE] == 0) {
					projectileId = slot;
					break;
				}
			}
			if (projectileId >= 0) {
				// later copies start relative to their source unit until their wait is over
				if (spriteIndex != 0 && sourceUnitId != -1) {
					actors[projectileId * ACTOR_DATA_SIZE + ACTOR_COORD_X] = x - units[sourceUnitId * U_DATA_SIZE + U_COORD_X];
					actors[projectileId * ACTOR_DATA_SIZE + ACTOR_COORD_Y] = y - units[sourceUnitId * U_DATA_SIZE + U_COORD_Y];
				} else {
					actors[projectileId * ACTOR_DATA_SIZE + ACTOR_COORD_X] = x;
					actors[projectileId * ACTOR_DATA_SIZE + ACTOR_COORD_Y] = y;
				}
				actors[projectileId * ACTOR_DATA_SIZE + ACTOR_DIR] = dir;
				// The type is stored as type + 1 so that 0 can mark a free slot. ACTOR_TYPE 28 is
				// therefore row 27 of projectileTypes.
				actors[projectileId * ACTOR_DATA_SIZE + ACTOR_TYPE] = projectileType + 1;
				actors[projectileId * ACTOR_DATA_SIZE + ACTOR_SOURCE_UNIT_ID] = sourceUnitId;
				actors[projectileId * ACTOR_DATA_SIZE + ACTOR_FRAME_COUNTER] = projectileTypes[(actors[projectileId * ACTOR_DATA_SIZE + ACTOR_TYPE] - 1) * PE_FLAM_DATA_SIZE + PE_FLAM_ANIMATION_DELAY];
				// Copy k waits k times the template wait. For example, a wait of 3 gives 0, 3 and
				// 6 frames for three copies.
				actors[projectileId * ACTOR_DATA_SIZE + ACTOR_WAIT_COUNTER] = projectileTypes[(actors[projectileId * ACTOR_DATA_SIZE + ACTOR_TYPE] - 1) * PE_FLAM_DATA_SIZE + PE_FLAM_WAIT] * spriteIndex;
				actors[projectileId * ACTOR_DATA_SIZE + ACTOR_ANIM_ID] = 0;
				actors[projectileId * ACTOR_DATA_SIZE + ACTOR_LAYER] = attackPower;
				actors[projectileId * ACTOR_DATA_SIZE + ACTOR_MOVE_DELAY] = 4;
				actors[projectileId * ACTOR_DATA_SIZE + ACTOR_TARGET_ID] = -1;
				actors[projectileId * ACTOR_DATA_SIZE + ACTOR_EXTENDED_PROPS_ID] = -1;
				insertSorted(projectileId, 4);
				
				// -1 selects the template speed, so a literal speed of -1 cannot be requested
				// here.
				if (moveCoordsOffset == -1)
					actors[projectileId * ACTOR_DATA_SIZE + ACTOR_MOVE_COORDS] = projectileTypes[(actors[projectileId * ACTOR_DATA_SIZE + ACTOR_TYPE] - 1) * PE_FLAM_DATA_SIZE + PE_FLAM_SPEED];
				else
					actors[projectileId * ACTOR_DATA_SIZE + ACTOR_MOVE_COORDS] = moveCoordsOffset;
				actors[projectileId * ACTOR_DATA_SIZE + ACTOR_PATTERN] = actorPatternId;
				
				animationsCount = GameMidlet.spriteData[projectileTypes[(actors[projectileId * ACTOR_DATA_SIZE + ACTOR_TYPE] - 1) * PE_FLAM_DATA_SIZE + PE_FLAM_IMAGES_INDEX] * GS_DATA_SIZE
	              + GS_ANIMATIONS_COUNT];
				if (animationsCount > 1) {
					// -1 still draws frame 0, because -1 / 2 is 0 in Java. The first even-frame
					// step then moves it to 0.
					actors[projectileId * ACTOR_DATA_SIZE + ACTOR_ANIM_ID] = -1;
				}
				// a lifetime of 9999 means the projectile lives until it leaves the screen
				if (actors[projectileId * ACTOR_DATA_SIZE + ACTOR_FRAME_COUNTER] < 0) {
					if (animationsCount > 1) {
						if (actors[projectileId * ACTOR_DATA_SIZE + ACTOR_FRAME_COUNTER] == -2) {
							actors[projectileId * ACTOR_DATA_SIZE + ACTOR_FRAME_COUNTER] = 9999;
						} else {
							actors[projectileId * ACTOR_DATA_SIZE + ACTOR_FRAME_COUNTER] = animationsCount * 2;
						}
					} else {
						actors[projectileId * ACTOR_DATA_SIZE + ACTOR_FRAME_COUNTER] = 9999;
					}
				}
			}
		}

		return projectileId;
	}
	/**
	 * Ages, moves and collides every live actor once per frame. An actor still waiting is only
	 * counted down.
	 */
	static void updateProjectiles() {
		int projectileId, target, j, entityCount;
		int oldX, oldY, speed;
		int minX, maxX, minY, maxY, minHitX, minHitY;
		short playerMode, imageIndex, width, height;
		boolean friendlyFire, isMarked, hit;
		
	for (projectileId = 0; projectileId < MAX_ACTORS; projectileId++) {
	  if (actors[projectileId * ACTOR_DATA_SIZE + ACTOR_TYPE] > 0) {
	    // A source whose U_TYPE is 0 is dropped to -1. Later lookups would otherwise index
	    // entityTemplates at U_TYPE - 1 = -1.
	    if (actors[projectileId * ACTOR_DATA_SIZE + ACTOR_SOURCE_UNIT_ID] >= 0
	        && units[actors[projectileId * ACTOR_DATA_SIZE + ACTOR_SOURCE_UNIT_ID] * U_DATA_SIZE + U_TYPE] == 0) {
	      actors[projectileId * ACTOR_DATA_SIZE + ACTOR_SOURCE_UNIT_ID] = -1;
	    }
	    if (actors[projectileId * ACTOR_DATA_SIZE + ACTOR_WAIT_COUNTER] > 0) {
	      actors[projectileId * ACTOR_DATA_SIZE + ACTOR_WAIT_COUNTER]--;
	      if (actors[projectileId * ACTOR_DATA_SIZE + ACTOR_WAIT_COUNTER] == 0 && actors[projectileId * ACTOR_DATA_SIZE + ACTOR_SOURCE_UNIT_ID] >= 0) {
	        actors[projectileId * ACTOR_DATA_SIZE + ACTOR_COORD_X] += units[actors[projectileId * ACTOR_DATA_SIZE + ACTOR_SOURCE_UNIT_ID] * U_DATA_SIZE + U_COORD_X];
	        actors[projectileId * ACTOR_DATA_SIZE + ACTOR_COORD_Y] += units[actors[projectileId * ACTOR_DATA_SIZE + ACTOR_SOURCE_UNIT_ID] * U_DATA_SIZE + U_COORD_Y];
	      }
	    } else {
	      if (GameMidlet.spriteData[projectileTypes[(actors[projectileId * ACTOR_DATA_SIZE + ACTOR_TYPE] - 1) * PE_FLAM_DATA_SIZE + PE_FLAM_IMAGES_INDEX] * GS_DATA_SIZE
	          + GS_ANIMATIONS_COUNT] > 1 && frameCounter % 2 == 0) {
	        actors[projectileId * ACTOR_DATA_SIZE + ACTOR_ANIM_ID]++;
	        if (actors[projectileId * ACTOR_DATA_SIZE + ACTOR_ANIM_ID]
	            >= GameMidlet.spriteData[projectileTypes[(actors[projectileId * ACTOR_DATA_SIZE + ACTOR_TYPE] - 1) * PE_FLAM_DATA_SIZE + PE_FLAM_IMAGES_INDEX] * GS_DATA_SIZE
	                + GS_ANIMATIONS_COUNT])
	          actors[projectileId * ACTOR_DATA_SIZE + ACTOR_ANIM_ID] = 0;
	      }
	      oldX = actors[projectileId * ACTOR_DATA_SIZE + ACTOR_COORD_X];
	      oldY = actors[projectileId * ACTOR_DATA_SIZE + ACTOR_COORD_Y];

	      if (actors[projectileId * ACTOR_DATA_SIZE + ACTOR_FRAME_COUNTER] != 9999) {
	        actors[projectileId * ACTOR_DATA_SIZE + ACTOR_FRAME_COUNTER]--;
	      } else if (!isOnScreen(projectileId, 4)) {
	        actors[projectileId * ACTOR_DATA_SIZE + ACTOR_FRAME_COUNTER] = 0;
	      }
	      if (actors[projectileId * ACTOR_DATA_SIZE + ACTOR_FRAME_COUNTER] <= 0) {
	        updateLevelEvent(projectileId);
	      } else {
	        // Speed
	        speed = actors[projectileId * ACTOR_DATA_SIZE + ACTOR_MOVE_COORDS];
	        // A MOVE_COORDS of 0 borrows the source unit's template speed: forward for ACTOR_TYPE
	        // 1 and reversed for every other type. Actors without a source use 140.
	        if (speed == 0) {
	          if (actors[projectileId * ACTOR_DATA_SIZE + ACTOR_SOURCE_UNIT_ID] >= 0) {
	            if (actors[projectileId * ACTOR_DATA_SIZE + ACTOR_TYPE] == 1) {
	              speed = entityTemplates[(units[actors[projectileId * ACTOR_DATA_SIZE + ACTOR_SOURCE_UNIT_ID] * U_DATA_SIZE + U_TYPE] - 1) * E_DATA_SIZE
	                  + PE_SPEED];
	            } else {
	              speed = -entityTemplates[(units[actors[projectileId * ACTOR_DATA_SIZE + ACTOR_SOURCE_UNIT_ID] * U_DATA_SIZE + U_TYPE] - 1) * E_DATA_SIZE
	                  + PE_SPEED];
	            }
	          } else {
	            speed = 140;
	          }
	        }
	        if (actors[projectileId * ACTOR_DATA_SIZE + ACTOR_TYPE] == 28) {
	          // Type 28 slows by 8% a frame, truncated, so 1000 becomes 920 and then 847. From 12
	          // down, speed * 8 / 100 is 0 and the slowing stops. This frame still moves at the
	          // speed read before the decrease.
	          actors[projectileId * ACTOR_DATA_SIZE + ACTOR_MOVE_COORDS] -= speed * 8 / 100;
	        }
	        speed += getSpeedPenalty(projectileId, 4);
	        // Movement; beams stay attached to their source and only grow
	        if (actors[projectileId * ACTOR_DATA_SIZE + ACTOR_TYPE] != 32
	            && actors[projectileId * ACTOR_DATA_SIZE + ACTOR_TYPE] != 33) {
	          offsetPoint(actors[projectileId * ACTOR_DATA_SIZE + ACTOR_COORD_X], actors[projectileId * ACTOR_DATA_SIZE + ACTOR_COORD_Y], actors[projectileId * ACTOR_DATA_SIZE + ACTOR_DIR], speed, cursorPos);
	          actors[projectileId * ACTOR_DATA_SIZE + ACTOR_COORD_X] = cursorPos[0];
	          actors[projectileId * ACTOR_DATA_SIZE + ACTOR_COORD_Y] = cursorPos[1];
	        } else {
	          // Beams are not moved. Here oldY is reused for the grown length:
	          // stepSize(MOVE_COORDS) times the age, which is the template lifetime minus
	          // FRAME_COUNTER.
	          oldY = stepSize(actors[projectileId * ACTOR_DATA_SIZE + ACTOR_MOVE_COORDS])
	              * (projectileTypes[(actors[projectileId * ACTOR_DATA_SIZE + ACTOR_TYPE] - 1) * PE_FLAM_DATA_SIZE + PE_FLAM_ANIMATION_DELAY]
	                  - actors[projectileId * ACTOR_DATA_SIZE + ACTOR_FRAME_COUNTER]);
	        }
	        // Only types that take HP test collisions. The box spans the old and new positions
	        // plus the sprite size, so a fast shot cannot skip past a unit between frames. For
	        // example, a width of 8 adds 8 * ONE / 32 = 256.
	        if (projectileTypes[(actors[projectileId * ACTOR_DATA_SIZE + ACTOR_TYPE] - 1) * PE_FLAM_DATA_SIZE + PE_FLAM_HP_DECREASE_ON_COLLISION] > 0) {
	          if (oldX < actors[projectileId * ACTOR_DATA_SIZE + ACTOR_COORD_X]) {
	            minX = oldX;
	            maxX = actors[projectileId * ACTOR_DATA_SIZE + ACTOR_COORD_X]
	                + GameMidlet.spriteData[projectileTypes[(actors[projectileId * ACTOR_DATA_SIZE + ACTOR_TYPE] - 1) * PE_FLAM_DATA_SIZE + PE_FLAM_IMAGES_INDEX] * GS_DATA_SIZE
	                    + GS_MAX_WIDTH] * ONE / 32;
	          } else {
	            minX = actors[projectileId * ACTOR_DATA_SIZE + ACTOR_COORD_X];
	            maxX = oldX + GameMidlet.spriteData[projectileTypes[(actors[projectileId * ACTOR_DATA_SIZE + ACTOR_TYPE] - 1) * PE_FLAM_DATA_SIZE + PE_FLAM_IMAGES_INDEX] * GS_DATA_SIZE
	                + GS_MAX_WIDTH] * ONE / 32;
	          }
	          if (oldY < actors[projectileId * ACTOR_DATA_SIZE + ACTOR_COORD_Y]) {
	            minY = oldY;
	            maxY = actors[projectileId * ACTOR_DATA_SIZE + ACTOR_COORD_Y]
	                + GameMidlet.spriteData[projectileTypes[(actors[projectileId * ACTOR_DATA_SIZE + ACTOR_TYPE] - 1) * PE_FLAM_DATA_SIZE + PE_FLAM_IMAGES_INDEX] * GS_DATA_SIZE
	                    + GS_MAX_HEIGHT] * ONE / 32;
	          } else {
	            minY = actors[projectileId * ACTOR_DATA_SIZE + ACTOR_COORD_Y];
	            maxY = oldY + GameMidlet.spriteData[projectileTypes[(actors[projectileId * ACTOR_DATA_SIZE + ACTOR_TYPE] - 1) * PE_FLAM_DATA_SIZE + PE_FLAM_IMAGES_INDEX] * GS_DATA_SIZE
	                + GS_MAX_HEIGHT] * ONE / 32;
	          }
	          friendlyFire = false;
	          if (actors[projectileId * ACTOR_DATA_SIZE + ACTOR_SOURCE_UNIT_ID] >= 0
	              && hasMarkFlags(actors[projectileId * ACTOR_DATA_SIZE + ACTOR_SOURCE_UNIT_ID]))
	            friendlyFire = true;
	          // units[U_ACT_STATE_SM] is unit 0's state word; its low half is the mode tested
	          // below.
	          playerMode = (short) (units[U_ACT_STATE_SM] & 0xffff);
	          targetLoop:
	          for (target = 0; target < MAX_UNITS; target++) {
	            // Skipped targets are the source itself, empty or dead slots, and unit 0 while its
	            // mode is 3 or 4. The unit in flags[4] is also skipped while flags[1] is 2, unless
	            // unit 0 fired the shot.
	            if (target != actors[projectileId * ACTOR_DATA_SIZE + ACTOR_SOURCE_UNIT_ID] && units[target * U_DATA_SIZE + U_TYPE] > 0
	                && units[target * U_DATA_SIZE + U_HP] > 0
	                && (actors[projectileId * ACTOR_DATA_SIZE + ACTOR_TYPE] == 32
	                    && actors[projectileId * ACTOR_DATA_SIZE + ACTOR_TYPE] == 33
	                    || frameCounter % 2 == 0)
	                && (!(flags[1] == 2 && flags[4] == target)
	                    || actors[projectileId * ACTOR_DATA_SIZE + ACTOR_SOURCE_UNIT_ID] != 0)
	                && (target != 0 || playerMode != 3 && playerMode != 4)) {
	              isMarked = hasMarkFlags(target);
	              // The first part is an exclusive or: a hit needs exactly one of the source and
	              // the target to be marked. Actors without a source hit either side. ACTOR_TYPE 3
	              // only hits unit 0.
	              if (((!friendlyFire || !isMarked) && (friendlyFire || isMarked)
	                  || actors[projectileId * ACTOR_DATA_SIZE + ACTOR_SOURCE_UNIT_ID] < 0)
	                  && (actors[projectileId * ACTOR_DATA_SIZE + ACTOR_TYPE] != 3 || target <= 0)) {
	                imageIndex = (short) (entityTemplates[(units[target * U_DATA_SIZE + U_TYPE] - 1) * E_DATA_SIZE + PE_IMAGE_INDEX] & 0xffff);
	                width = GameMidlet.spriteData[imageIndex * GS_DATA_SIZE + GS_MAX_WIDTH];
	                height = GameMidlet.spriteData[imageIndex * GS_DATA_SIZE + GS_MAX_HEIGHT];
	                minHitX = units[target * U_DATA_SIZE + U_COORD_X] - (width * ONE / 32 >> 1);
	                minHitY = units[target * U_DATA_SIZE + U_COORD_Y] - (height * ONE / 32 >> 1);

	                // units with this flag hand the hit over to the level's entities
	                if ((units[target * U_DATA_SIZE + U_ACT_STATE_ATK_CFG] & 8) == 8) {
	                  for (j = 0, entityCount = entityData[currentLayer].length / LG_DATA_SIZE; j < entityCount; j++) {
	                    if (spriteHitsBox(minX, minY, maxX, maxY, minHitX, minHitY, j, target)) {
	                      entityData[currentLayer][j * LG_DATA_SIZE
	                          + LGE_HP] -= projectileTypes[(actors[projectileId * ACTOR_DATA_SIZE + ACTOR_TYPE] - 1) * PE_FLAM_DATA_SIZE
	                              + PE_FLAM_HP_DECREASE_ON_COLLISION];
	                      entityData[currentLayer][j * LG_DATA_SIZE + LGE_STATUS_BITMASK] |= 0x20;
	                      updateLevelEvent(projectileId);
	                      // At most one entity is hit per target, and the unit itself takes no
	                      // damage in this branch.
	                      continue targetLoop;
	                    }
	                  }
	                  continue targetLoop;
	                }
	                if (actors[projectileId * ACTOR_DATA_SIZE + ACTOR_TYPE] != 28
	                    && actors[projectileId * ACTOR_DATA_SIZE + ACTOR_TYPE] != 32
	                    && actors[projectileId * ACTOR_DATA_SIZE + ACTOR_TYPE] != 33
	                    && actors[projectileId * ACTOR_DATA_SIZE + ACTOR_TYPE] != 3) {
	                  // Ordinary shots test the swept box against the unit box. Types 28, 32, 33
	                  // and 3 use intersects instead.
	                  hit = lineHitsBox(minX, minY, maxX, maxY, minHitX, minHitY, width * ONE / 32, height * ONE / 32);
	                } else {
	                  hit = intersects(projectileId, 4, target, 2);
	                }
	                if (hit) {
	                  if (actors[projectileId * ACTOR_DATA_SIZE + ACTOR_TYPE] == 3) {
	                    // ACTOR_TYPE 3 grants a choice instead of dealing damage.
	                    grantRandomChoice();
	                  } else {
	                    units[target * U_DATA_SIZE + U_HP] -= projectileTypes[(actors[projectileId * ACTOR_DATA_SIZE + ACTOR_TYPE] - 1) * PE_FLAM_DATA_SIZE
	                        + PE_FLAM_HP_DECREASE_ON_COLLISION];
	                    // For unit 0, TOTAL_HP adds up the damage taken. Types 28 and 24 instead
	                    // set playerState[5] to 16, add to chargePower and spawn a sourceless
	                    // type-0 projectile at heading 180 with speed 20 * ONE. HP has already
	                    // been lowered in both cases.
	                    if (target == 0) {
	                      if (actors[projectileId * ACTOR_DATA_SIZE + ACTOR_TYPE] != 28
	                          && actors[projectileId * ACTOR_DATA_SIZE + ACTOR_TYPE] != 24) {
	                        playerState[TOTAL_HP] += projectileTypes[(actors[projectileId * ACTOR_DATA_SIZE + ACTOR_TYPE] - 1) * PE_FLAM_DATA_SIZE
	                            + PE_FLAM_HP_DECREASE_ON_COLLISION];
	                      } else {
	                        playerState[5] = 16;
	                        chargePower += projectileTypes[(actors[projectileId * ACTOR_DATA_SIZE + ACTOR_TYPE] - 1) * PE_FLAM_DATA_SIZE
	                            + PE_FLAM_HP_DECREASE_ON_COLLISION];
	                        if (GameMidlet.isOptionEnabled(3)) {
	                          Display.getDisplay(midlet).vibrate(500);
	                        }
	                        spawnProjectile(actors[projectileId * ACTOR_DATA_SIZE + ACTOR_COORD_X],
	                            actors[projectileId * ACTOR_DATA_SIZE + ACTOR_COORD_Y], 0, -1, 180, 1, 20 * ONE, 5, -1);
	                        if (GameMidlet.findSound(3) >= 0) GameMidlet.playSound(3); else GameMidlet.playSound(4);
	                      }
	                    }
	                    // A kill is counted only when unit 0 fired the shot.
	                    if (units[target * U_DATA_SIZE + U_HP] <= 0 && actors[projectileId * ACTOR_DATA_SIZE + ACTOR_SOURCE_UNIT_ID] == 0) {
	                      playerState[TOTAL_ENEMIES_BEATEN]++;
	                      if (gameMode == 2) updateProgress();
	                    }
	                  }
	                  // Beams stay alive after a hit, but they still stop at one target per frame.
	                  if (actors[projectileId * ACTOR_DATA_SIZE + ACTOR_TYPE] != 32
	                      && actors[projectileId * ACTOR_DATA_SIZE + ACTOR_TYPE] != 33) {
	                    updateLevelEvent(projectileId);
	                  }
	                  break targetLoop;
	                }
	              }
	            }
	          }
	        }
	      }
	    }
	  }
	}
	}
	
	static void drawProjectile(Graphics g, int projectileId) {
	  int unitIndex, len, x, y, halfWidth, offset;

	  if (actors[projectileId * ACTOR_DATA_SIZE + ACTOR_TYPE] > 0
	      && actors[projectileId * ACTOR_DATA_SIZE + ACTOR_WAIT_COUNTER] <= 0) {
	    if (actors[projectileId * ACTOR_DATA_SIZE + ACTOR_TYPE] != 32
	        && actors[projectileId * ACTOR_DATA_SIZE + ACTOR_TYPE] != 33) {
	      // The * 32 >> 10 divides by 32 to give pixels, so 3200 units become 100 px. Y is flipped
	      // because world Y grows upward. The frame word packs ANIM_ID / 2 in the low bits and the
	      // direction sector from bit 4.
	      GameMidlet.drawSprite(g, (actors[projectileId * ACTOR_DATA_SIZE + ACTOR_COORD_X] - cameraX)
	          * 32 >> 10, screenHeight - ((actors[projectileId * ACTOR_DATA_SIZE + ACTOR_COORD_Y] - cameraY)
	              * 32 >> 10), projectileTypes[(actors[projectileId * ACTOR_DATA_SIZE + ACTOR_TYPE] - 1) * PE_FLAM_DATA_SIZE + PE_FLAM_IMAGES_INDEX], 0,
	          actors[projectileId * ACTOR_DATA_SIZE + ACTOR_ANIM_ID] / 2 << 0
	              | angleToSector(actors[projectileId * ACTOR_DATA_SIZE + ACTOR_DIR],
	                  projectileTypes[(actors[projectileId * ACTOR_DATA_SIZE + ACTOR_TYPE] - 1) * PE_FLAM_DATA_SIZE + PE_FLAM_IMAGES_INDEX]) << 4);
	    } else {
	      unitIndex = actors[projectileId * ACTOR_DATA_SIZE + ACTOR_SOURCE_UNIT_ID];
	      // A beam is drawn only while its source unit is alive, anchored at the centre of that
	      // unit's view bounds.
	      if (unitIndex >= 0 && units[unitIndex * U_DATA_SIZE + U_TYPE] > 0) {
	        len = stepSize(actors[projectileId * ACTOR_DATA_SIZE + ACTOR_MOVE_COORDS])
	            * (projectileTypes[(actors[projectileId * ACTOR_DATA_SIZE + ACTOR_TYPE] - 1) * PE_FLAM_DATA_SIZE + PE_FLAM_ANIMATION_DELAY]
	                - actors[projectileId * ACTOR_DATA_SIZE + ACTOR_FRAME_COUNTER])
	                    * 32 >> 10;

	        // The stored offset is rotated by the high half of the unit's U_DIR. Its y part is
	        // subtracted below because screen y runs downward.
	        rotatePoint(actors[projectileId * ACTOR_DATA_SIZE + ACTOR_COORD_X], actors[projectileId * ACTOR_DATA_SIZE + ACTOR_COORD_Y],
	            (short) ((units[unitIndex * U_DATA_SIZE + U_DIR] & ~0xffff) >> 16), cursorPos);
	        computeViewBounds(unitIndex, 2, bounds);
	        x = bounds[0] + (bounds[2] - bounds[0] >> 1) + cursorPos[0];
	        y = bounds[1] + (bounds[3] - bounds[1] >> 1) - cursorPos[1];

	        g.setColor(colors[S_COLORS_WHITE]);
	        GameMidlet.resetClip(g);
	        // Headings strictly between 90 and 270 draw the beam downward on screen.
	        if (actors[projectileId * ACTOR_DATA_SIZE + ACTOR_DIR] > 90
	            && actors[projectileId * ACTOR_DATA_SIZE + ACTOR_DIR] < 270) {
	          len *= -1;
	        }

	        if (actors[projectileId * ACTOR_DATA_SIZE + ACTOR_TYPE] == 33) {
	          // the wide beam grows with its age, up to 20 pixels each side
	          halfWidth = projectileTypes[(actors[projectileId * ACTOR_DATA_SIZE + ACTOR_TYPE] - 1) * PE_FLAM_DATA_SIZE + PE_FLAM_ANIMATION_DELAY]
	              - actors[projectileId * ACTOR_DATA_SIZE + ACTOR_FRAME_COUNTER];
	          if (halfWidth > 20) {
	            halfWidth = 20;
	          }
	          for (offset = -halfWidth; offset <= halfWidth; offset++) {
	            g.drawLine(x + offset, y, x + offset, y - len);
	          }
	          g.setColor(colors[S_COLORS_STROKE_BLUE]);
	          g.drawLine(x - halfWidth - 1, y, x - halfWidth - 1, y - len);
	          g.drawLine(x + halfWidth + 1, y, x + halfWidth + 1, y - len);
	        } else {
	          // The narrow beam is 3 white columns with one blue column on each side.
	          g.drawLine(x - 1, y, x - 1, y - len);
	          g.drawLine(x, y, x, y - len);
	          g.drawLine(x + 1, y, x + 1, y - len);
	          g.setColor(colors[S_COLORS_STROKE_BLUE]);
	          g.drawLine(x - 2, y, x - 2, y - len);
	          g.drawLine(x + 2, y, x + 2, y - len);
	        }
	      }
	    }
	  }
	}
	/**
	 * stmpSize is read first so that the block can be skipped. Only the first call fills
	 * projectileTypes; later calls skip the block and keep the first table. Each record is 6
	 * bytes: a short image index, then four signed bytes in the order delay, speed, wait, HP
	 * decrease, which is not the array's index order. The signed delay byte is what carries the
	 * negative lifetime codes.
	 */
	static void loadProjectileTypes(DataInputStream dis1) throws IOException {
		short stmpSize = dis1.readShort();
		if (projectileTypes == null) {
			projectileTypes = new int[dis1.readShort() * PE_FLAM_DATA_SIZE];
			for (int i = 0; i < projectileTypes.length; i += PE_FLAM_DATA_SIZE) {
				projectileTypes[i + PE_FLAM_IMAGES_INDEX] = dis1.readShort();
				projectileTypes[i + PE_FLAM_ANIMATION_DELAY] = dis1.readByte();
				projectileTypes[i + PE_FLAM_SPEED] = dis1.readByte();
				projectileTypes[i + PE_FLAM_WAIT] = dis1.readByte();
				projectileTypes[i + PE_FLAM_HP_DECREASE_ON_COLLISION] = dis1.readByte();
			}
		} else {
			dis1.skip(stmpSize);
		}
	}

}
