import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.TiledLayer;

public class GameCanvas extends Canvas implements Runnable
{
  static boolean running = true;
  static boolean loaded = false;
  static boolean paused2 = false;
  static boolean ready = false;

  public static boolean singleStepping = false;
  /**
   * Key bindings, one row per action: [0] options (0x2 held, 0x4 double press, 0x8 delayed single
   * and double), [1] latch, then key slots (0 up, 1 left, 2 right, 3 down, 4 fire, 5..14 keys 0..9,
   * 15 #, 16 *, 17 right soft, 18 left soft).
   */
  static byte[][] keyBindings = {
    {14, 0, 0, 7},   // 0 up
    {14, 0, 3, 13},  // 1 down
    {6, 0, 1, 9},    // 2 left
    {6, 0, 2, 11},   // 3 right
    {6, 0, 4, 10},   // 4 fire
    {0, 0, 18, 17},  // 5 in-game menu
    {4, 0, 6, 16},   // 6 skip
    {4, 0, 3, 13},   // 7 menu down
    {4, 0, 0, 7},    // 8 menu up
    {0, 0},
    {0, 0},
    {4, 0, 5, 16},   // 11 back, close panel
    {4, 0, 17, 4, 10}, // 12 right soft, confirm
    {4, 0, 18},      // 13 left soft
    {0, 0, 15},      // 14 pause
    {0, 0},
    {0, 0},
    {0, 0},
    {0, 0},
    {4, 0, 1, 9},    // 19 previous
    {4, 0, 2, 11}    // 20 next
  };
  /**
   * Player upgrade rows, indexed by playerState[2]: [0] score needed (a quarter in mode 2),
   * [1] attack level 1..4, [2] unused, [3] max energy, [4] charge per volley, [5] max health.
   */
  static int[][] upgradeTable = {
    {0, 1, 0, 100, 30, 40},
    {300, 1, 0, 110, 40, 48},
    {800, 2, 0, 120, 50, 56},
    {1600, 2, 0, 130, 60, 64},
    {3000, 3, 0, 140, 75, 72},
    {5000, 4, 0, 150, 90, 80}
  };
  static int entryCount = keyBindings.length;
  static byte[] entryStates = new byte[entryCount];

  static byte[] keyState = new byte[20];
  static byte[] keyReleases = new byte[20];
  static long[] keyPressTime = new long[20];
  public static int[] triggers;

  static int activeTemplateCount = 0;
  static int firstGroupSize = 0;
  static int secondGroupSize = 0;
  static int thirdGroupSize = 0;

  static byte[][] scripts = null;
  static int cameraMaxSpeedX = 50;
  static int[] enemyTypes = null;
  static int[] flags = new int[18];
  //实体模板
  /**
   * 17 ints per template, found at (slot 9 - 1) * 17, so a template id of 0 indexes before the
   * table. Animation base ids come from byte 2 of slot 12 for move, byte 3 of slot 12 for jump,
   * byte 0 of slot 13 for attack and byte 1 of slot 13 for special.
   */
  static int[] entityTemplates = null;
  static int[][] attackFrames = null;
  static int[] playerState = new int[18];
  static int[] mapRecords = null;
  //实体数据，按层级分
  static int[][] entityData = null;
  static int[][] entityExtra = null;
  //当前层级
  /**
   * Units with attack flag 8 use this to index entityData, so it must be set to a layer first.
   */
  static int currentLayer = -1;
  static int cycleCount = 0;
  static int[] levelTiles = null;
  static int levelWidthTiles = 0;
  static int levelHeightTiles = 0;
  // number of level records in d, record 0 being the menu backdrop
  static int levelCount = 0;

  static int gameMode;

  /**
   * A release is only recorded here and is applied at the end of the next updateKeyStates call.
   */
  protected void keyReleased(int keyCode)
  {
    switch (keyCode)
    {
    case Canvas.KEY_POUND:
      keyReleases[15] = 1;
      break;
    case Canvas.KEY_STAR:
      keyReleases[16] = 1;
      break;
    case Canvas.KEY_NUM0:
      keyReleases[5] = 1;
      break;
    case Canvas.KEY_NUM1:
      keyReleases[6] = 1;
      break;
    case Canvas.KEY_NUM2:
      keyReleases[7] = 1;
      break;
    case Canvas.KEY_NUM3:
      keyReleases[8] = 1;
      break;
    case Canvas.KEY_NUM4:
      keyReleases[9] = 1;
      break;
    case Canvas.KEY_NUM5:
      keyReleases[10] = 1;
      break;
    case Canvas.KEY_NUM6:
      keyReleases[11] = 1;
      break;
    case Canvas.KEY_NUM7:
      keyReleases[12] = 1;
      break;
    case Canvas.KEY_NUM8:
      keyReleases[13] = 1;
      break;
    case Canvas.KEY_NUM9:
      keyReleases[14] = 1;
      break;
    case -2:
      keyReleases[3] = 1;
      break;
    case -4:
      keyReleases[2] = 1;
      break;
    case -3:
      keyReleases[1] = 1;
      break;
    case -5:
      keyReleases[4] = 1;
      break;
    case -1:
      keyReleases[0] = 1;
      break;
    case -7:
      keyReleases[17] = 1;
      break;
    case -6:
      keyReleases[18] = 1;
    }
  }

  /**
   * A press is stored as state 2, or 3 when it follows the previous press of the key within 250 ms.
   */
  public void keyPressed(int keyCode)
  {
    int s = -1;
    switch (keyCode)
    {
    case Canvas.KEY_POUND: s = 15; break;
    case Canvas.KEY_STAR: s = 16; break;
    case -1: s = 0; break;
    case -3: s = 1; break;
    case -4: s = 2; break;
    case -2: s = 3; break;
    case -5: s = 4; break;
    case -7: s = 17; break;
    case -6: s = 18; break;
    default:
      if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
        s = 5 + keyCode - Canvas.KEY_NUM0;
      }
    }
    if (s >= 0 && keyState[s] != 2 && keyState[s] != 3 && keyState[s] != 4)
    {
      long now = System.currentTimeMillis();
      keyState[s] = (byte)(now - keyPressTime[s] < 250L ? 3 : 2);
      keyPressTime[s] = now;
    }
  }


  // Pointer state: written on the event thread, turned into play input by updateTouch.
  static int touchX, touchY;
  static boolean touchDown = false;
  // Presses counted on the event thread and seen by updateTouch; a difference is a new press.
  static int touchPresses = 0, touchSeen = 0;
  static boolean touchDouble = false;
  static long touchReleaseTime = 0L;
  // Cell (selectedRow * 3 + selectedCol) of the previous press, for double taps.
  static int touchCell = -1;
  // Key slot that a pointer press pushed down, or -1; the release lets it go with the value 5.
  static int touchKey = -1;
  static byte[] touchBefore = new byte[20];

  public void pointerPressed(int x, int y)
  {
    System.arraycopy(keyState, 0, touchBefore, 0, 20);
    touchX = x;
    touchY = y;
    if (paused) {
      // The pause screen asks for #, which toggles pause (action 14).
      keyPressed(Canvas.KEY_POUND);
    } else if (menuMode) {
      if (!touchSoftKey(x, y)) {
        // A tap on the selected row confirms it like the right soft key; another row is selected.
        int row = menuRowAt(y);
        if (row >= 0 && row == GameMidlet.menuCursor) {
          keyPressed(-7);
        } else if (row >= 0) {
          GameMidlet.menuCursor = row;
        }
      }
    } else if (screenId == 30 && overlay != null) {
      overlay.handlePointer(x, y, true);
    } else if (screenId == 8) {
      if (panelOpen) {
        // The popup closes on key 0 (action 11).
        keyPressed(Canvas.KEY_NUM0);
      } else if (!touchSoftKey(x, y)) {
        touchDouble = System.currentTimeMillis() - touchReleaseTime < 500L;
        touchDown = true;
        touchPresses++;
      }
    }
    // The slot that went down (state 0/1 before, 2/3 now) is released with the pointer.
    for (int s = 0; s < 20; s++) {
      if (touchBefore[s] < 2 && keyState[s] >= 2) {
        touchKey = s;
        break;
      }
    }
  }

  public void pointerReleased(int x, int y)
  {
    touchX = x;
    touchY = y;
    if (touchDown) {
      touchDown = false;
      touchReleaseTime = System.currentTimeMillis();
    }
    if (screenId == 30 && overlay != null && !GameMidlet.menuOpen && !paused) {
      overlay.handlePointer(x, y, false);
    }
    // A pointer release of a simulated key.
    if (touchKey >= 0) {
      keyReleases[touchKey] = 5;
      touchKey = -1;
    }
  }

  public void pointerDragged(int x, int y)
  {
    touchX = x;
    touchY = y;
    if (screenId == 30 && overlay != null && !GameMidlet.menuOpen && !paused) {
      overlay.handlePointer(x, y, false);
    }
  }

  // The bottom corners (a third of the width, one soft-key row high) act as the soft keys.
  boolean touchSoftKey(int x, int y)
  {
    if (y < screenHeight - (fonts[3].getHeight() + 4)) {
      return false;
    }
    if (x < screenWidth / 3) {
      keyPressed(-6);
      return true;
    }
    if (x >= screenWidth - screenWidth / 3) {
      keyPressed(-7);
      return true;
    }
    return false;
  }

  // Item of the open menu under screen y, or -1. Mirrors the layout of GameMidlet.drawMenu: keep
  // the two in step.
  static int menuRowAt(int y)
  {
    int id = GameMidlet.menuIndex;
    int[] m = id >= 0 ? GameMidlet.menuData[id] : null;
    if (m == null) {
      return -1;
    }
    int n = m.length / 4;
    int rowH = fonts[1].getHeight() + 4;
    int softH = fonts[3].getHeight() + 4;
    int titleH = GameMidlet.menuTitles[id] >= 0 ? fonts[2].getHeight() + 6 : 0;
    int rows = (screenHeight - softH - titleH - 8) / rowH;
    if (rows < 1) {
      rows = 1;
    }
    int visible = n < rows ? n : rows;
    int first = GameMidlet.menuCursor >= rows ? GameMidlet.menuCursor - rows + 1 : 0;
    int top = ((screenHeight - softH - (titleH + visible * rowH + 8)) >> 1) + 4 + titleH;
    if (y < top || y >= top + visible * rowH) {
      return -1;
    }
    return first + (y - top) / rowH;
  }


  static void clearKeys()
  {
    resetKeys();
    clearStates();
  }

  /**
   * Puts every key into the state that a processed release leaves behind.
   */
  static void resetKeys()
  {
    for (int i = 0; i < 20; i++)
    {
      keyState[i] = 1;
      keyReleases[i] = 0;
    }
  }

  static void updateKeyStates()
  {
    for (int i = 0; i < entryCount; i++)
    {
      byte[] keys = keyBindings[i];
      boolean doublePressed = false;
      boolean pressed = false;
      boolean held = false;
      boolean latchExpired = false;

      long time = System.currentTimeMillis();

      // Bytes 0 and 1 of a row hold option bits and a latch bit, and the key slots start at byte
      // 2.
      for (int j = 2; j < keys.length; j++) {
        byte key = keys[j];

        if ((keys[0] & 0x8) == 8)
        {
          // With option 0x8, a key seen within 250 ms that is not in state 3 sets the latch and
          // ends the scan for this row. The entry state then stays as it was until the latch
          // clears.
          if (time - keyPressTime[keys[j]] < 250L) {
            if (keyState[key] != 3) {
              keys[1] = (byte)(keys[1] | 0x1);
              pressed = held = latchExpired = false;
              break;
            }
          }
          else if ((keys[1] & 0x1) == 1)
          {
            latchExpired = true;
          }
        }

        if (keyState[key] == 3) {
          keyPressTime[keys[j]] = 0L;
          doublePressed = true;
        } else if (keyState[key] == 2) {
          pressed = true;
        } else if (keyState[key] == 4) {
          held = true;
        }
      }
      // Priority is state 3, then 2, then 4, then an expired latch. A row with no matching key and
      // no latch drops to 0.
      if (doublePressed)
      {
        entryStates[i] = 2;
        keys[1] = 0;
      } else if (pressed) {
        entryStates[i] = 1;
      } else if (held) {
        entryStates[i] = 3;
      } else if (latchExpired) {
        entryStates[i] = 1;
        keys[1] = 0;
      } else if ((keys[1] & 0x1) == 0) {
        entryStates[i] = 0;
      }
    }
    // States 2 and 3 last for one update before becoming 4. A key released since the last update
    // is reset to 1.
    for (int i = 0; i < 20; i++)
    {
      if ((keyState[i] == 2) || (keyState[i] == 3)) {
        keyState[i] = 4;
      }
      if ((keyReleases[i] == 1) || (keyReleases[i] == 5)) {
        keyState[i] = 1;
        keyReleases[i] = 0;
      }
    }
  }

  /**
   * A negative index is never active. State 1 is always active, state 2 only with option bit 0x4
   * or 0x8, and state 3 only with option bit 0x2.
   */
  static boolean isActive(int index)
  {
    boolean active = false;

    if (index >= 0)
    {
      byte[] keys = keyBindings[index];
      active = entryStates[index] == 1;

      if ((!active) && (entryStates[index] == 2)) {
        active = ((keys[0] & 0x4) == 4) || ((keys[0] & 0x8) == 8);
      }

      if ((!active) && (entryStates[index] == 3)) {
        active = (keys[0] & 0x2) == 2;
      }
    }
    return active;
  }

  static int getState(int index) {
    return entryStates[index];
  }

  static void clearStates() {
    int length = entryStates.length;
    for (int i = 0; i < length; i++)
      entryStates[i] = 0;
  }

  /**
   * Sections are read in file order, and every reader must consume or skip its whole section, or
   * the next reader starts at the wrong byte. Any exception returns at once, leaving whatever was
   * read so far in place.
   */
  static void loadLevel(int index)
  {
    DataInputStream din = null;
    try {
      din = new DataInputStream(GameMidlet.midlet.getClass().getResourceAsStream("d"));

      GameMidlet.readHeader(din);

      readTemplates(din);
      DelayedTask.progress = 10;
      Thread.yield();

      readLevelData(din, playerState[0]);
      DelayedTask.progress = 20;
      Thread.yield();

      readMapRecords(din);

      // setCurrentMap needs both the templates from readTemplates and the map records from
      // readMapRecords, so it can only run here.
      if (flags[1] == 4) {
        setCurrentMap(flags[7]);
      }
      DelayedTask.progress = 25;
      Thread.yield();

      loadEnemyTypes(din);

      loadProjectileTypes(din);

      readScripts(din);
      DelayedTask.progress = 35;
      Thread.yield();
    }
    catch (Exception e)
    {
      return;
    }
    finally {
      try {
        din.close();
      } catch (Exception exception3) {
      }
    }
    if (gameMode == 2)
    {
      flags[1] = 0;
      // This is the index of the last script in the first three script groups; with group sizes 2,
      // 3 and 4 it is 8.
      flags[5] = (thirdGroupSize + secondGroupSize + firstGroupSize - 1);
      flags[6] = (scripts.length - 1);
      flags[16] = 10;
      flags[14] = 5;
      flags[15] = 120;
      flags[12] = 0;
      flags[13] = 13;

      flags[8] |= 64;

      // Templates are 17 ints each. Index 44 is field 10 and index 45 is field 11 of template 2,
      // since 2*17+10 = 44.
      int id = entityTemplates.length / 17;
      for (int i = 0; i < id; i++)
      {
        entityTemplates[(i * 17 + 10)] = 0;
        entityTemplates[(i * 17 + 11)] = 0;
      }
      activeTemplateCount = 1;

      entityTemplates[44] |= 1;
      entityTemplates[45] = 1;
    }

    if (gameMode == 3) {
      flags[1] = 4;
      flags[5] = (thirdGroupSize + secondGroupSize + firstGroupSize - 1);
      flags[6] = (scripts.length - 1);
      flags[16] = 0;
      flags[14] = 0;
      flags[15] = 0;
      flags[12] = 0;
      flags[13] = 0;

      flags[8] |= 64;

      int id = entityTemplates.length / 17;
      for (int i = 0; i < id; i++)
      {
        entityTemplates[(i * 17 + 10)] = 0;
        entityTemplates[(i * 17 + 11)] = 0;
      }
      activeTemplateCount = 1;

      entityTemplates[44] |= 1;
      entityTemplates[45] = 4;
    }
  }

  static void readMapRecords(DataInputStream din)
    throws IOException
  {
    din.readShort();

    short count = din.readShort();

    // Arrays are sized on the first call only; later calls write into them using the count just
    // read.
    if (mapRecords == null)
    {
      mapRecords = new int[count * 8];
      entityData = new int[count][];
      entityExtra = new int[count][];
    }

    for (int i = 0; i < count; i++)
    {
      din.readShort();
      din.readByte();
      din.readShort();
      mapRecords[(i * 8 + 0)] = din.readShort();
      mapRecords[(i * 8 + 1)] = din.readByte();
      mapRecords[(i * 8 + 2)] = din.readByte();
      mapRecords[(i * 8 + 3)] = din.readByte();
      mapRecords[(i * 8 + 4)] = din.readByte();
      mapRecords[(i * 8 + 5)] = din.readByte();
      mapRecords[(i * 8 + 6)] = din.readByte();
      mapRecords[(i * 8 + 7)] = din.readByte();

      byte partCount = din.readByte();
      entityData[i] = new int[partCount * 18];

      for (int j = 0; j < partCount; j++)
      {
        entityData[i][(j * 18 + 0)] = din.readByte();
        entityData[i][(j * 18 + 1)] = din.readByte();
        entityData[i][(j * 18 + 5)] = din.readByte();
        entityData[i][(j * 18 + 6)] = din.readByte();
        entityData[i][(j * 18 + 7)] = din.readShort();
        // Fields 8, 16 and 17 keep the loaded values of fields 7, 14 and 9, so setCurrentMap can
        // restore them.
        entityData[i][(j * 18 + 8)] = entityData[i][(j * 18 + 7)];
        int b = 0;

        byte flag = din.readByte();
        if (flag >= 0) b = 1;
        byte flag2 = din.readByte();
        if (flag2 >= 0) b++;
        byte flag3 = din.readByte();
        if (flag3 >= 0) b++;

        // The top byte counts the non-negative bytes and the lower three hold the bytes
        // themselves; bytes 3, -1, 5 give 0x0205FF03.
        entityData[i][(j * 18 + 9)] = ((b << 24) | flag3 << 16 & 0xFF0000 | flag2 << 8 & 0xFF00 | flag & 0xFF);

        entityData[i][(j * 18 + 10)] = din.readByte();
        entityData[i][(j * 18 + 11)] = din.readByte();
        entityData[i][(j * 18 + 12)] = din.readByte();
        entityData[i][(j * 18 + 13)] = din.readByte();
        entityData[i][(j * 18 + 14)] = (1 << din.readByte());

        if (din.readByte() == 1) {
          entityData[i][(j * 18 + 14)] |= 8;
        }
        entityData[i][(j * 18 + 16)] = entityData[i][(j * 18 + 14)];
        entityData[i][(j * 18 + 17)] = entityData[i][(j * 18 + 9)];

        entityData[i][(j * 18 + 3)] = -1;
        entityData[i][(j * 18 + 4)] = -1;

        // Scaling runs after the copy into field 8, so the backup stays unscaled and reapplying it
        // later does not compound.
        if (playerState[16] == 1) {
          entityData[i][(j * 18 + 7)] = (entityData[i][(j * 18 + 7)] * 150 / 100);
        }
      }

      byte attackCount = din.readByte();
      entityExtra[i] = new int[attackCount * 5];

      for (int j = 0; j < attackCount; j++)
      {
        entityExtra[i][(j * 5 + 0)] = din.readByte();
        entityExtra[i][(j * 5 + 1)] = din.readByte();
        entityExtra[i][(j * 5 + 2)] = din.readByte();
        entityExtra[i][(j * 5 + 3)] = din.readByte();
        entityExtra[i][(j * 5 + 4)] = din.readByte();
      }
    }
  }

  static void setCurrentMap(int index)
  {
    int i;
    currentLayer = index;
    // The last template slot is overwritten with the selected map record each time the map
    // changes.
    int base = entityTemplates.length - 17;
    entityTemplates[(base + 0)] = mapRecords[(currentLayer * 8 + 0)];
    entityTemplates[(base + 9)] = mapRecords[(currentLayer * 8 + 1)];
    // The end of the record's boss script releases the boss that the script holds.
    unitScriptStart = mapRecords[(currentLayer * 8 + 1)];
    unitScriptCount = 1;
    entityTemplates[(base + 3)] = mapRecords[(currentLayer * 8 + 2)];
    entityTemplates[(base + 4)] = mapRecords[(currentLayer * 8 + 3)];
    entityTemplates[(base + 5)] = mapRecords[(currentLayer * 8 + 4)];
    entityTemplates[(base + 6)] = mapRecords[(currentLayer * 8 + 5)];
    entityTemplates[(base + 7)] = mapRecords[(currentLayer * 8 + 6)];
    entityTemplates[(base + 2)] = 0;
    entityTemplates[(base + 1)] = 0;
    entityTemplates[(base + 8)] = 1;

    entityTemplates[(base + 16)] = mapRecords[(currentLayer * 8 + 7)];

    GameMidlet.spriteInfo[(entityTemplates[(base + 0)] * 11 + 9)] = 1;

    int partCount = entityData[currentLayer].length / 18;

    for (i = 0; i < partCount; i++)
    {
      entityData[currentLayer][(i * 18 + 7)] = entityData[currentLayer][(i * 18 + 8)];
      entityData[currentLayer][(i * 18 + 3)] = -1;
      entityData[currentLayer][(i * 18 + 4)] = -1;

      entityData[currentLayer][(i * 18 + 14)] = entityData[currentLayer][(i * 18 + 16)];
      entityData[currentLayer][(i * 18 + 9)] = entityData[currentLayer][(i * 18 + 17)];

      if (playerState[16] == 1) {
        entityData[currentLayer][(i * 18 + 7)] = (entityData[currentLayer][(i * 18 + 7)] * 150 / 100);
      }

      if (gameMode == 3)
      {
        // Applied after the 1.5x scaling; a value of 60 with cycleCount 2 becomes 90.
        entityData[currentLayer][(i * 18 + 7)] += entityData[currentLayer][(i * 18 + 7)] * (cycleCount * 25) / 100;
      }

      GameMidlet.spriteInfo[(entityData[currentLayer][(i * 18 + 12)] * 11 + 9)] = 1;
    }
    int slot = (entityTemplates.length - 17) / 17;
    // The last slot shares this map's array rather than a copy, so changes made through either are
    // seen by both.
    attackFrames[slot] = entityExtra[currentLayer];

    GameMidlet.spriteInfo[((60 + currentLayer) * 11 + 9)] = 1;
  }

  static void readTemplates(DataInputStream din)
    throws IOException
  {
    short len = din.readShort();

    // Templates are built on the first call only. Later calls skip the section by its length
    // prefix.
    if (entityTemplates == null)
    {
      short count = din.readShort();
      // One extra 17-int slot at the end is left for setCurrentMap, which fills it from the chosen
      // map record.
      entityTemplates = new int[(count + 1) * 17];
      attackFrames = new int[count + 1][];

      for (int i = 0; i < count; i++)
      {
        int base = i * 17;

        // Packs a 24-bit value: the short gives bits 0-15 and the byte gives bits 16 and up, so
        // short 0x1234 and byte 5 give 0x51234.
        entityTemplates[(base + 0)] = (din.readShort() & 0xFFFF | din.readByte() << 16 & 0xFFFF0000);

        for (int j = 1; j < 8; j++) {
          entityTemplates[(base + j)] = din.readByte();
        }
        entityTemplates[(base + 8)] = din.readShort();
        entityTemplates[(base + 15)] = din.readByte();
        entityTemplates[(base + 12)] = din.readInt();
        entityTemplates[(base + 13)] = din.readShort();
        entityTemplates[(base + 14)] = din.readShort();
        // readShort sign-extends, so bits 16-23 are cleared before the extra byte is placed there.
        entityTemplates[(base + 13)] &= 0xFF00FFFF;

        entityTemplates[(base + 13)] |= din.readByte() << 16 & 0xFF0000;

        byte attackCount = din.readByte();
        attackFrames[i] = new int[attackCount * 5];

        for (int j = 0; j < attackCount; j++)
        {
          attackFrames[i][(j * 5 + 0)] = din.readByte();
          attackFrames[i][(j * 5 + 1)] = din.readByte();
          attackFrames[i][(j * 5 + 2)] = din.readByte();
        }

        if (playerState[16] == 1) {
          // base is a multiple of 17, so this skips only the first template. A field 8 of 40
          // becomes 60.
          if (base > 2) {
            entityTemplates[(base + 8)] = (entityTemplates[(base + 8)] * 150 / 100);
          }
        }
      }
    }
    else
    {
      din.skip(len);
    }
  }

  static void readLevelData(DataInputStream din, int index)
    throws IOException
  {
    din.readShort();

    short count = din.readShort();
    levelCount = count;

    for (int i = 0; i < count; i++)
    {
      short len = din.readShort();

      // Only the record matching index is parsed; the rest are skipped by their length prefix.
      if (i == index)
      {
        levelWidthTiles = din.readShort();
        levelHeightTiles = din.readShort();
        byte layerCount = din.readByte();

        levelTiles = new int[levelWidthTiles * levelHeightTiles];

        flags[9] = 0;

        for (int j = 0; j < layerCount; j++)
        {
          readTileLayer(din, j, levelTiles);
        }

        readTriggers(din);

        short hi = din.readByte();
        short lo = din.readShort();
        flags[0] = (lo & 0xFFFF | hi << 16 & 0xFFFF0000);

        flags[1] = din.readByte();
        flags[2] = din.readByte();
        flags[3] = din.readByte();

        flags[7] = din.readByte();

        flags[5] = din.readByte();
        flags[6] = din.readByte();

        flags[17] = din.readByte();

        flags[12] = din.readByte();
        flags[13] = din.readByte();

        flags[14] = din.readByte();

        flags[15] = din.readShort();

        byte scriptFlag = din.readByte();

        flags[16] = din.readByte();

        flags[8] = 0;
        flags[4] = 0;

        if (scriptFlag > 0) {
          flags[8] |= 2048;
        }
        GameMidlet.spriteInfo[(byte)(flags[9] & 0xFF) * 11 + 9] = 1;

        GameMidlet.spriteInfo[(byte)(flags[9] >> 8 & 0xFF) * 11 + 9] = 1;

        activeTemplateCount = 0;

        int templateCount = entityTemplates.length / 17;

        // Fields 10 and 11 of every template are cleared, so only the templates listed below count
        // as active, and activeTemplateCount counts them.
        for (int j = 0; j < templateCount; j++)
        {
          entityTemplates[(j * 17 + 10)] = 0;
          entityTemplates[(j * 17 + 11)] = 0;
        }

        byte listedCount = din.readByte();

        for (int j = 0; j < listedCount; j++)
        {
          byte idx3 = din.readByte();

          entityTemplates[(idx3 * 17 + 10)] |= 1;

          entityTemplates[(idx3 * 17 + 11)] = din.readByte();

          markUnitUsed(idx3);

          activeTemplateCount++;
        }
      }
      else
      {
        din.skip(len);
      }
    }
  }

  /**
   * Each of up to four tile layers is ORed into its own byte of the shared tile int: layer j lands
   * in bits 8*j to 8*j+7, so layer 1 tile 0x2A adds 0x2A00.
   */
  static void readTileLayer(DataInputStream din, int index, int[] pLevelTiles)
    throws IOException
  {
    byte visibility = din.readByte();

    flags[9] |= (visibility & 0xFF) << 8 * index;
    int b,id;
    switch (din.readByte())
    {
    case 0:
      for (int y = 0; y < levelHeightTiles; y++) {
        for (int x = 0; x < levelWidthTiles; x++) {
          id = din.readByte() & 0xFF;
          b = id << 8 * index;
          // Rows arrive top row first but are stored bottom row first; with width 10 and height 5,
          // x=2, y=0 goes to 2 + 4*10 = 42.
          int loc = x + (levelHeightTiles - y - 1) * levelWidthTiles;
          pLevelTiles[loc] |= b;
        }
      }
      break;
    case 1:
      // run-length encoded: negative count = run of empty (255) tiles, positive = literal tiles
      int x = 0; for (int y = 0; y < levelHeightTiles; ) {
        // A runLen of -3 writes three 255 tiles and reads no bytes; a runLen of 2 reads two tile
        // bytes. Runs may wrap past the row end, and the loop stops once y reaches the height.
        int runLen = din.readByte();
        if (runLen < 0)
          while (++runLen <= 0) {
            b = 255;
            b <<= 8 * index;
            pLevelTiles[(x + (levelHeightTiles - y - 1) * levelWidthTiles)] |= b;
            if (++x >= levelWidthTiles) { x = 0; y++;
            }
          }
        else
          while (--runLen >= 0) {
            b = din.readByte() & 0xFF;
            b <<= 8 * index;
            pLevelTiles[(x + (levelHeightTiles - y - 1) * levelWidthTiles)] |= b;
            if (++x < levelWidthTiles) continue; x = 0; y++;
          }
      }
      break;
    default:
      // An unknown encoding aborts the whole load, because loadLevel catches the exception and
      // returns before applying the game mode settings.
      throw new IOException();
    }
  }

  static void readScripts(DataInputStream din)
    throws IOException
  {
    short scriptCount = din.readShort();
    short sectionLength = din.readShort();

    // Scripts are loaded once; later calls skip the section by sectionLength.
    if (scripts == null)
    {
      short count = din.readShort();
      int k = 0;

      if (scripts == null) {
        scripts = new byte[scriptCount][];
      }
      for (int i = 0; i < count; i++)
      {
        byte len = din.readByte();

        if (i == 0) {
          firstGroupSize = len;
        }
        else if (i == 1) {
          secondGroupSize = len;
        }
        else if (i == 2) {
          thirdGroupSize = len;
        }
        // k runs across all groups, so the total script count must fit in the scriptCount slots.
        for (int j = 0; j < len; j++)
        {
          short size = din.readShort();
          scripts[k] = new byte[size];
          din.readFully(scripts[k], 0, size);
          k++;
        }
      }
    }
    else
    {
      din.skip(sectionLength);
    }
  }

  public static void readTriggers(DataInputStream din)
    throws IOException
  {
    short count = din.readShort();
    triggers = new int[count * 5];

    for (int i = 0; i < count; i++)
    {
      triggers[(i * 5 + 0)] = din.readByte();
      triggers[(i * 5 + 1)] = din.readByte();
      // The row is flipped to match the bottom-first tile storage; with height 20, a stored 0
      // becomes 19.
      triggers[(i * 5 + 2)] = (levelHeightTiles - din.readByte() - 1);
      triggers[(i * 5 + 3)] = din.readByte();
      triggers[(i * 5 + 4)] = (din.readByte() - 2);
    }
  }

  /**
   * Each constant index below is record*11+9, the same field the loops set; for example, 31 is
   * record 2 and 669 is record 60.
   */
  static void markUsedGraphics()
  {
    GameMidlet.spriteInfo[31] = 1;
    GameMidlet.spriteInfo[42] = 1;
    GameMidlet.spriteInfo[53] = 1;
    GameMidlet.spriteInfo[64] = 1;
    GameMidlet.spriteInfo[75] = 1;

    if (gameMode == 3) {
      int k = GameMidlet.tileImages.length;
      while (--k >= 0) {
        if (GameMidlet.spriteInfo[(k * 11 + 8)] == 3) {
          GameMidlet.spriteInfo[(k * 11 + 9)] = 1;
        }
      }
      GameMidlet.spriteInfo[669] = 1;
      GameMidlet.spriteInfo[680] = 1;
      GameMidlet.spriteInfo[691] = 1;
      GameMidlet.spriteInfo[702] = 1;
      GameMidlet.spriteInfo[713] = 1;
      GameMidlet.spriteInfo[724] = 1;
      GameMidlet.spriteInfo[735] = 1;
      GameMidlet.spriteInfo[746] = 1;

      GameMidlet.spriteInfo[86] = 1;
      GameMidlet.spriteInfo[97] = 1;

      k = GameMidlet.tileImages.length; for (; --k >= 0; ) {
        if (GameMidlet.spriteInfo[(k * 11 + 8)] == 4)
          GameMidlet.spriteInfo[(k * 11 + 9)] = 1;
      }
    }
    else if (gameMode == 2) {
      int k = GameMidlet.tileImages.length;
      while (--k >= 0) {
        if (GameMidlet.spriteInfo[(k * 11 + 8)] == 2) {
          GameMidlet.spriteInfo[(k * 11 + 9)] = 1;
        }
      }
      GameMidlet.spriteInfo[86] = 7;

      k = GameMidlet.tileImages.length;
      while (--k >= 0) {
        if (GameMidlet.spriteInfo[(k * 11 + 8)] == 4) {
          GameMidlet.spriteInfo[(k * 11 + 9)] = 1;
        }
      }

      GameMidlet.spriteInfo[636] = 0;
      GameMidlet.spriteInfo[867] = 0;
      GameMidlet.spriteInfo[878] = 0;
      GameMidlet.spriteInfo[900] = 0;
      GameMidlet.spriteInfo[911] = 0;

      GameMidlet.spriteInfo[669] = 0;
      GameMidlet.spriteInfo[680] = 0;
      GameMidlet.spriteInfo[691] = 0;
      GameMidlet.spriteInfo[702] = 0;
      GameMidlet.spriteInfo[713] = 0;
      GameMidlet.spriteInfo[724] = 0;
      GameMidlet.spriteInfo[735] = 0;
      GameMidlet.spriteInfo[746] = 0;
    }

    GameMidlet.spriteInfo[1274] = 0;
    GameMidlet.spriteInfo[1285] = 0;
    GameMidlet.spriteInfo[1296] = 0;
    GameMidlet.spriteInfo[1340] = 0;
    GameMidlet.spriteInfo[1351] = 0;
    GameMidlet.spriteInfo[1362] = 0;
    GameMidlet.spriteInfo[1494] = 0;
    GameMidlet.spriteInfo[1516] = 0;
    GameMidlet.spriteInfo[1527] = 0;

    if (gameMode == 1) {
      switch (flags[1])
      {
      case 1:
        GameMidlet.spriteInfo[1285] = 1;

        GameMidlet.spriteInfo[1494] = 1;
        GameMidlet.spriteInfo[1516] = 1;
        GameMidlet.spriteInfo[1527] = 1;

        GameMidlet.spriteInfo[900] = 1;
        GameMidlet.spriteInfo[911] = 1;

        GameMidlet.spriteInfo[1098] = 1;
        break;
      case 2:
        GameMidlet.spriteInfo[1274] = 1;
        break;
      case 3:
        GameMidlet.spriteInfo[1296] = 1;

        GameMidlet.spriteInfo[1494] = 1;
        GameMidlet.spriteInfo[1527] = 1;

        GameMidlet.spriteInfo[922] = 1;
        break;
      case 4:
        GameMidlet.spriteInfo[636] = 1;
        GameMidlet.spriteInfo[867] = 1;
        GameMidlet.spriteInfo[878] = 1;

        break;
      }
    }
    GameMidlet.spriteInfo[603] = 1;
    GameMidlet.spriteInfo[614] = 1;
    GameMidlet.spriteInfo[625] = 1;

    GameMidlet.spriteInfo[647] = 1;
    GameMidlet.spriteInfo[658] = 1;

    GameMidlet.spriteInfo[757] = 1;
    GameMidlet.spriteInfo[768] = 1;
    GameMidlet.spriteInfo[779] = 1;
    GameMidlet.spriteInfo[790] = 1;
    GameMidlet.spriteInfo[801] = 1;
    GameMidlet.spriteInfo[812] = 1;
    GameMidlet.spriteInfo[823] = 1;
    GameMidlet.spriteInfo[834] = 1;
    GameMidlet.spriteInfo[845] = 1;
    GameMidlet.spriteInfo[856] = 1;

    GameMidlet.spriteInfo[889] = 1;

    GameMidlet.spriteInfo[1065] = 1;
    GameMidlet.spriteInfo[1076] = 1;
    GameMidlet.spriteInfo[1087] = 1;

    if (flags[5] >= 0) scanScript(flags[5]);
    if (flags[6] >= 0) scanScript(flags[6]); if (flags[17] >= 0) {
      scanScript(flags[17]);
    }

    // The range is inclusive, and a negative start skips it.
    if (flags[12] >= 0) {
      for (int k = flags[12]; k <= flags[13]; k++) {
        scanScript(k);
      }
    }

    if (triggers != null)
    {
      int len = triggers.length / 5;

      for (int k = 0; k < len; k++)
      {
        int id = triggers[(k * 5 + 0)];
        // Field 0 of each trigger picks a group of four entries in enemyTypes.
        GameMidlet.spriteInfo[(enemyTypes[(id * 4 + 0)] * 11 + 9)] = 1;
      }
    }
  }
    static boolean enabledFlag = true;
    static boolean pendingFlag = false;
    static boolean busyFlag = false;
    static int screenWidth = 0;
    static int screenHeight = 0;
    static int[] colors;
    static int barDisplay = 30;
    static int scrollFrames = 0;
    static int fadeOffset = 0;
    static int fadeLimit = 0;
    static int barsMode = 0;
    static int cameraOffset = 0;
    static TiledLayer foregroundLayer = null;
    static TiledLayer backgroundLayer = null;
    static LayerManager layerManager = new LayerManager();
    /**
     * Scratch output for rotatePoint and offsetPoint. Each call overwrites it, so read it before
     * the next call.
     */
    static int[] cursorPos = new int[2];
    static boolean dialogOpen = true;
    static boolean scriptsHalted = false;
    static boolean effectActive = false;
    static int effectCount = 0;
    /**
     * Each slot counts pending effects, and effectCount is their total. effectActive is cleared
     * when the total reaches 0.
     */
    static byte[] effectTimers = new byte[35];
    static int[] coinPositions = new int[8];
    static int[] bounds = new int[5];
    static int[] projectileTypes = null;
    /**
     * 2250 ints hold 150 projectile records of 15 fields each.
     * Flat records of ACTOR_DATA_SIZE ints per actor; an ACTOR_TYPE of 0 marks a free slot.
     */
    static int[] actors = new int[2250];
    static int[] enemyData = null;
    static int markedCount = 0;
    static int waveHideLevel = 5;
    static boolean dead = false;
    static String[] hudText = null;
    //单位
    /**
     * Holds 24 ints per object, and object 0 is the player.
     */
    // 24 ints per unit; slot 13 packs the next phase in the high half and the action in the low half
    static int[] units = new int[20 * 24];
    //当前单位
    static int currentUnit = -1;
    static int cameraY;
    static int scrollOrigin;
    static boolean bonusActive;
    //时间
    static int frameCounter;
    static int drawListHead = -1;
    static int flashCount;

    /**
     * Walks the script once, skipping each opcode's operand bytes and flagging in GameMidlet.spriteInfo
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
                    GameMidlet.spriteInfo[669] = 1;
                    GameMidlet.spriteInfo[680] = 1;
                    GameMidlet.spriteInfo[691] = 1;
                    GameMidlet.spriteInfo[702] = 1;
                    GameMidlet.spriteInfo[713] = 1;
                    GameMidlet.spriteInfo[724] = 1;
                    GameMidlet.spriteInfo[735] = 1;
                    GameMidlet.spriteInfo[746] = 1;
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
                    // GameMidlet.spriteInfo holds 11-int records per graphic, and slot 9 of each record is
                    // the "used" mark.
                    GameMidlet.spriteInfo[9+target*11] = 1;
                    pos ++; pos ++; pos++;
                    byte typeByte = script[pos++];
                    if (typeByte == 0) {
                        // 1340, 1351 and 1362 are the used marks for graphics 121, 122 and 123 (9
                        // + 121*11 = 1340).
                        GameMidlet.spriteInfo[1340] = 1;
                    } else if (target >= 105) {
                        GameMidlet.spriteInfo[1362] = 1;
                    } else {
                        GameMidlet.spriteInfo[1351] = 1;
                    }
                    break;
                }
                case 52: {
                    // The stored byte is one below the mode, so a stored 1 selects mode 2.
                    int modeVal  = script[pos++] + 1;
                    int targetId = script[pos++];
                    switch (modeVal) {
                        case 2:
                            markUnitUsed(targetId);
                            break;
                        case 4:
                            // targetId is 1-based into 5-int projectileTypes records; field 2 is a
                            // graphic index.
                            GameMidlet.spriteInfo[9+projectileTypes[(targetId-1)*5+2]*11] = 1;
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
        GameMidlet.setClip(g, 0, 0, screenWidth, screenHeight);
        g.setColor(colors[3]);
        g.fillRect(0, 0, screenWidth, screenHeight);
        if (GameMidlet.paused) {
            paintMap(g);
        } else {
            if ((flags[8] & 0x10) == 0) {
                // Returning here also skips the bubble and the message.
                if (dead) return;
                if (!bonusActive && (flags[8] & 0x20) == 32) {
                    paintMap(g);
                    // Lives move one step per frame: down toward 0 while bit 0x80 is set, and up
                    // toward 5 while it is clear. A value of -1 is left unchanged.
                    if ((flags[8] & 0x80) == 128 && waveHideLevel > 0)  waveHideLevel--;
                    else if ((flags[8] & 0x80) == 0 && waveHideLevel < 5 && waveHideLevel != -1) waveHideLevel++;
                    // Render list: each link packs the pool type in the high half and the index in the low half
                    int ptr = drawListHead;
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
                        GameMidlet.drawSprite(g, 0, screenHeight, 118, 0, 0);
                        GameMidlet.resetClip(g);
                        g.setColor(colors[28]);
                        int gaugeCX = screenWidth - 43;
                        int gaugeCY = screenHeight - 56;
                        GameMidlet.drawSprite(g, screenWidth + 7, screenHeight - 12, 139, 0, 0);
                        if (playerState[13] > 2) {
                            // Scales the value to degrees of arc: 100 gives 110 degrees, starting
                            // from 266.
                            int arcAmount = playerState[13] * 110 / 100;
                            g.setClip(screenWidth - GameMidlet.spriteInfo[1313], screenHeight - GameMidlet.spriteInfo[1314], GameMidlet.spriteInfo[1313] - 1, GameMidlet.spriteInfo[1314]);
                            // Seven radii from 37 to 43, each drawn at three one-pixel offsets,
                            // give a thick ring.
                            for (int ring = 0; ring < 7; ring++) {
                                int ringR = 37 + ring;
                                g.drawArc(gaugeCX,     gaugeCY,     ringR, ringR, 266, arcAmount);
                                g.drawArc(gaugeCX + 1, gaugeCY,     ringR, ringR, 266, arcAmount);
                                g.drawArc(gaugeCX + 1, gaugeCY + 1, ringR, ringR, 266, arcAmount);
                            }
                        }
                        GameMidlet.drawSprite(g, screenWidth, screenHeight, 119, 0, 0);
                        g.setColor(colors[0]);
                        int ndlCX = (GameMidlet.spriteInfo[1302] >> 1) - 3;
                        int ndlCY = screenHeight - (GameMidlet.spriteInfo[1303] >> 1) + 5;
                        // The high half of playerState[15] is the maximum and must be nonzero. For
                        // example, barDisplay 15 of a maximum 30 gives a needle angle of 155
                        // degrees.
                        int needleAngle = 310 * barDisplay / (short)((playerState[15] & -65536) >> 16);
                        // barDisplay moves one step per frame toward the low half of
                        // playerState[15], so the needle sweeps rather than jumps.
                        if (barDisplay > (short)(playerState[15] & 65535))      barDisplay--;
                        else if (barDisplay < (short)(playerState[15] & 65535)) barDisplay++;
                        rotatePoint(0, 16, needleAngle, cursorPos);
                        GameMidlet.resetClip(g);
                        g.drawLine(ndlCX, ndlCY, ndlCX + cursorPos[0], ndlCY - cursorPos[1]);
                        for (int dot = 0; dot < playerState[6]; dot++)
                            GameMidlet.drawSprite(g, screenWidth >> 1, screenHeight - dot * GameMidlet.spriteInfo[1369], 124, 0, 3 - dot << 4);
                        int statVal = 0, statMax = 0;
                        boolean drawStats = false;
                        if (flags[1] == 3) {
                            GameMidlet.drawSprite(g, screenWidth - (GameMidlet.spriteInfo[1313] >> 1) + 12, screenHeight - (GameMidlet.spriteInfo[1314] >> 1) + 7, 117, 0, 0);
                            drawStats = true;
                            statVal = flags[3];
                            statMax = flags[4];
                        } else if (flags[1] == 1) {
                            GameMidlet.drawSprite(g, screenWidth - (GameMidlet.spriteInfo[1313] >> 1) + 12, screenHeight - (GameMidlet.spriteInfo[1314] >> 1) + 7, 116, 0, 0);
                            drawStats = true;
                            statVal = markedCount;
                            statMax = markedCount - flags[4];
                        } else if (flags[1] == 2) {
                            int barX = screenWidth - (GameMidlet.spriteInfo[1313] >> 1) + 12;
                            int barY = screenHeight - (GameMidlet.spriteInfo[1314] >> 1) + 7;
                            GameMidlet.drawSprite(g, barX, barY, 115, 0, 0);
                            barX -= 25; barY -= 10;
                            GameMidlet.resetClip(g);
                            g.setColor(colors[29]);
                            g.fillRect(barX, barY, 18, 2);
                            g.setColor(colors[30]);
                            int filled = 0;
                            if (flags[4] > 0)
                                filled = units[flags[4] * 24 + 11] * 18 / entityTemplates[(units[flags[4] * 24 + 9] - 1) * 17 + 8];
                            g.fillRect(barX, barY, filled, 2);
                        }
                        if (drawStats) {
                            int dX = screenWidth;
                            int dY = screenHeight - GameMidlet.spriteInfo[1314];
                            GameMidlet.drawSprite(g, dX, dY, 138, 0, 0);
                            // Digits are drawn right to left: statVal's ones, its tens if any,
                            // separator frame 10, then statMax. Only two digits are shown, so
                            // values must stay under 100.
                            dX -= 2; dY -= 4;
                            GameMidlet.drawSprite(g, dX, dY, 135, 0, statVal % 10 << 0);
                            dX -= GameMidlet.spriteInfo[1489];
                            if (statVal / 10 > 0) { GameMidlet.drawSprite(g, dX, dY, 135, 0, statVal / 10 << 0); dX -= GameMidlet.spriteInfo[1489]; }
                            GameMidlet.drawSprite(g, dX, dY, 135, 0, 10); dX -= GameMidlet.spriteInfo[1489];
                            GameMidlet.drawSprite(g, dX, dY, 135, 0, statMax % 10 << 0);
                            dX -= GameMidlet.spriteInfo[1489];
                            if (statMax / 10 > 0) GameMidlet.drawSprite(g, dX, dY, 135, 0, statMax / 10 << 0);
                        }
                        short pickups = (short)((playerState[7] & -65536) >> 16);
                        // Each coinPositions entry packs x in the low half and y in the high half.
                        // The count must not exceed the 8 entries.
                        for (int ci = 0; ci < pickups; ci++)
                            GameMidlet.drawSprite(g, (short)(coinPositions[ci] & 65535), (short)((coinPositions[ci] & -65536) >> 16), 125, 0, 0);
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
        int speed = stepForSpeed(140 + speedBonus(0, 3));
        // Positions are fixed point with 1024 units per 32-pixel tile, so 2048 units map to 64
        // pixels.
        int scrollDist = scrollFrames * speed + cameraY;
        int totalH = 32 * levelHeightTiles;
        int screenX = cameraX * 32 >> 10;
        // wrappedY runs from screenHeight to totalH + screenHeight - 1. Any amount above totalH is
        // the part that has wrapped past the top of the map.
        int wrappedY = (scrollDist * 32 >> 10) % totalH + screenHeight;
        int clipH = wrappedY;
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
        // Units are 24-int records. Slot 9 holds a 1-based template id, with entityTemplates in 17-int
        // records, and slot 14 set to -1 hides the unit.
        if (units[unitIndex * 24 + 9] > 0 && units[unitIndex * 24 + 14] != -1) {
            computeViewBounds(unitIndex, 2, bounds);
            int unitGfx = 68;
            int tileBase = 0;
            if ((units[unitIndex * 24 + 21] & 8) == 8) {
                unitGfx = 60 + currentLayer;
            } else if (entityTemplates[(units[unitIndex*24+9]-1)*17+15]>=0) {
                unitGfx = 60 + entityTemplates[(units[unitIndex*24+9]-1)*17+15];
            } else if (entityTemplates[(units[unitIndex*24+9]-1)*17+1]==1) {
                unitGfx = 69;
            }
            if (unitIndex == 0) {
                if ((short)(units[unitIndex*24+13]&65535)==3){
                    short tpMode=(short)((units[unitIndex*24+13]&-65536)>>16);
                    int tpOffset=0;
                    switch(tpMode){
                        case 2:
                            // Each mode shifts the sprite up by 4 pixels per unit of tpOffset.
                            tpOffset=animLength((byte)(entityTemplates[(units[unitIndex*24+9]-1)*17+13]&255))-units[unitIndex*24+15];
                            break;
                        case 3:
                            tpOffset=animLength((byte)(entityTemplates[(units[unitIndex*24+9]-1)*17+13]&255));
                            break;
                        case 4:
                            animLength((byte)(entityTemplates[(units[unitIndex*24+9]-1)*17+13]&255)+2);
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
            GameMidlet.drawSprite(g,bounds[2],bounds[3]+2,unitGfx,0,tileBase<<0|directionFrame((short)((units[unitIndex*24+6]&-65536)>>16),unitGfx)<<4);
        }
        if (dialogOpen && units[unitIndex*24+9] > 0 && units[unitIndex*24+14] != -1) {
            if ((units[unitIndex*24+21] & 8) == 8) {
                paintUnitIcon(g, unitIndex);
                return;
            }
            short baseGraphic = (short)(entityTemplates[(units[unitIndex*24+9]-1)*17] & 65535);
            computeViewBounds(unitIndex, 2, bounds);
            int uX = bounds[0] + (bounds[2] - bounds[0] >> 1);
            int uY = bounds[1];
            if (unitIndex == 0) {
                if ((flags[8] & 0x40) == 64) {
                    short oldTransp = (short)(units[unitIndex*24+14] & 65535);
                    short oldIndex = (short)((units[unitIndex*24+14] & -65536) >> 16);
                    int po = GameMidlet.animOffsets[oldTransp * 2 + 1];
                    GameMidlet.drawSprite(g, uX, uY, baseGraphic + (short)((GameMidlet.animFrames[po][oldIndex] & -65536) >> 16), 0, (short)(GameMidlet.animFrames[po][oldIndex] & 65535));
                }
            } else if ((units[unitIndex*24+21] & 2) == 2) {
                GameMidlet.drawSprite(g, uX, uY, baseGraphic, 0, units[unitIndex*24+14]);
            } else {
                short transp = (short)(units[unitIndex*24+14] & 65535);
                short index = (short)((units[unitIndex*24+14] & -65536) >> 16);
                int po = GameMidlet.animOffsets[transp * 2 + 1];
                int graphic = baseGraphic + (short)((GameMidlet.animFrames[po][index] & -65536) >> 16) ;
                int colIdx = (short)(GameMidlet.animFrames[po][index] & 65535) >> 0 & 15;
                int dir = directionFrame((short)((units[unitIndex*24+6] & -65536) >> 16), graphic);
                GameMidlet.drawSprite(g, uX, uY, graphic, (short)((entityTemplates[(units[unitIndex*24+9]-1)*17] & -65536) >> 16), colIdx << 0 | dir << 4);
            }
            if (entityTemplates[(units[unitIndex*24+9]-1)*17+15]>=0) {
                // paintSprite reads currentLayer and currentUnit as globals, so they are set for
                // this unit and restored afterwards. This lets an outer caller keep its own
                // values.
                int oldLayer=currentLayer;
                int oldUnit=currentUnit;
                currentLayer = entityTemplates[(units[unitIndex*24+9]-1)*17+15];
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
        short gfxIdx = (short)(entityTemplates[(units[unitIndex*24+9]-1)*17] & 65535);
        GameMidlet.drawSprite(g, bounds[0] + (bounds[2] - bounds[0] >> 1), bounds[1],
                gfxIdx, 0, 0 | directionFrame((short)((units[unitIndex*24+6] & -65536) >> 16), gfxIdx) << 4);
    }

    static void paintSprite(Graphics g, int spriteIndex) {
        if (dialogOpen && (entityData[currentLayer][spriteIndex * 18 + 13] != 3
                || (units[currentUnit * 24 + 21] & 0x4000000) != 0)) {
            int hostGraphic = mapRecords[currentLayer * 8];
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
                int ox = cursorPos[0], oy = (GameMidlet.spriteInfo[hostGraphic * 11 + 5] >> 1) - cursorPos[1];
                int spriteFrame = 0;
                short fc = GameMidlet.spriteInfo[entityData[currentLayer][spriteIndex * 18 + 12] * 11 + 1];
                int dirFrame = directionFrame(angle, entityData[currentLayer][spriteIndex * 18 + 12]);
                // Bit 0x20 is a one-shot flag: the last frame is shown once and the bit is
                // cleared.
                if ((entityData[currentLayer][spriteIndex * 18 + 14] & 0x20) == 32) {
                    spriteFrame = fc - 1;
                    entityData[currentLayer][spriteIndex * 18 + 14] -= 32;
                } else if (fc > 2) spriteFrame = frameCounter & (fc - 2);
                if(entityData[currentLayer][spriteIndex*18+13] == 2){
                    // Type 2 takes its direction from bits 8 to 15 of slot 15 instead of from the
                    // facing.
                    dirFrame = (byte)(entityData[currentLayer][spriteIndex*18+15] >> 8 & 255);
                }
                GameMidlet.drawSprite(g, uX + ox, uY + oy, entityData[currentLayer][spriteIndex * 18 + 12], 0, spriteFrame << 0 | dirFrame << 4);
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
        if (barsMode == 0) return;
        // Read on every call, so the limit follows GameMidlet.spriteInfo[1303].
        fadeLimit = GameMidlet.spriteInfo[1303];
        GameMidlet.resetClip(g);
        g.setColor(colors[3]);
        g.fillRect(0, 0, screenWidth, fadeOffset);
        g.fillRect(0, screenHeight - fadeOffset, screenWidth, fadeOffset);
        if (barsMode == 1 && fadeOffset < fadeLimit) {
            fadeOffset += 2;
            if (fadeOffset >= fadeLimit) {
                fadeOffset = fadeLimit;
                barsMode = 2;
                if (effectTimers[2] > 0) {
                    effectTimers[2]--;
                    effectCount--;
                    if (effectCount <= 0) effectActive = false;
                }
            }
        } else if (barsMode == 3 && fadeOffset > 0) {
            fadeOffset -= 2;
            if (fadeOffset <= 0) {
                fadeOffset = 0;
                barsMode = 0;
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
        if (!GameMidlet.paused){
            int level = cur + spd;
            // At full brightness, the step in the high half becomes -10 (-655360 is -10 << 16), so
            // the text fades back out.
            if (level >= 255){level = 255;flags[10]&=65535;flags[10]|=-655360;}
            cameraOffset++;
            // cameraOffset starts at -GameMidlet.spriteInfo[1435] and climbs back to 0 one pixel per frame.
            if (cameraOffset>0) cameraOffset=0;
            if (dead) level = 0;
            if (level <= 0) {
                cameraOffset = -GameMidlet.spriteInfo[1435];
                scriptsHalted = false;
                // Clears bit 0x10, which ends scroll mode. Subtracting is valid only because that
                // bit is set whenever this method runs.
                flags[8] -= 16;
            }
            flags[10] &= -65536;
            flags[10] |= level & 65535;
        }
        GameMidlet.setClip(g, 0, 0, screenWidth, screenHeight);
        GameMidlet.resetClip(g);
        GameMidlet.setTextArea(8, 0, 0, screenWidth, screenHeight, 44);
        GameMidlet.drawTextArea(hudText, 8, 1, g, paperColor, paperColor);
        GameMidlet.drawSprite(g, GameMidlet.spriteInfo[1434] + 0, screenHeight - cameraOffset, 130, 0, 6);
        GameMidlet.drawSprite(g, GameMidlet.spriteInfo[1434] + (GameMidlet.spriteInfo[1434] >> 1) + 0, screenHeight - cameraOffset, 130, 0, 6);
        scrollFrames--;
    }

    public static void paintMessage(Graphics g) {
        GameMidlet.setClip(g, 0, 0, screenWidth, screenHeight);
        GameMidlet.resetClip(g);
        g.setColor(colors[3]);
        g.fillRect(0, 0, screenWidth, screenHeight);
        String msg = GameMidlet.getText(157)+"\n"+GameMidlet.getText(131073);
        g.setColor(colors[0]);
        GameMidlet.setTextArea(3, 0, 0, screenWidth, screenHeight, 44);
        GameMidlet.drawTextLine(msg, 3, 1, g, colors[0], 0);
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
        foregroundLayer = new TiledLayer(levelWidthTiles, levelHeightTiles, GameMidlet.tileImages[(byte)(flags[9] & 255)][0], 32, 32);
        backgroundLayer = new TiledLayer(levelWidthTiles, levelHeightTiles, GameMidlet.tileImages[(byte)(flags[9] >> 8 & 255)][0], 32, 32);
        // Map rows are stored bottom-up
        for (int row = 0; row < levelHeightTiles; row++)
            for (int col = 0; col < levelWidthTiles; col++) {
                // TiledLayer cell 0 means empty, so the stored byte is shifted by 1. Stored byte 0
                // becomes tile 1, and 255, which is -1 as a byte, becomes 0 and stays empty. With
                // 10 rows, screen row 0 reads stored row 9.
                foregroundLayer.setCell(col, row, (byte)(levelTiles[col + (levelHeightTiles - row - 1) * levelWidthTiles] & 255) + 1);
                backgroundLayer.setCell(col, row, (byte)(levelTiles[col + (levelHeightTiles - row - 1) * levelWidthTiles] >> 8 & 255) + 1);
            }
        // LayerManager paints index 0 on top, so the layer appended first is drawn over the
        // second.
        layerManager.append(backgroundLayer);
        layerManager.append(foregroundLayer);
    }
    public static int elapsed = 0;



    static int[] currentPos = new int[2];

    static int aliveCount = 0;
    static int prevAliveCount = 0;














    /**
     * Per-frame update of units 1..19; also recounts the units with flag 4 set
     */
    static void updateEnemyUnits() {
        // Keep last frame's count before recounting.
        prevAliveCount = aliveCount;
        aliveCount = 0;
        boolean highPriority = (flags[8] & 3) != 0;

        // Unit 0 is the player and is only read here; units must hold at least 20 slots of 24
        // ints.
        for (int p = 1; p < MAX_UNITS; p++) {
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
                        units[p * 24 + 20] = (p << 16 & 0xFFFF0000) | (o & 0xFFFF);
                        // r is the old packed value still naming the dead unit; units after p that
                        // hold exactly this value are pointed at p instead.
                        int r = ((o & 0xFFFF) | (t << 16 & 0xFFFF0000));
                        for (int i = p + 1; i < MAX_UNITS; i++) {
                            if (units[i * 24 + 9] > 0 && units[i * 24 + 20] == r) {
                                units[i * 24 + 20] = (p << 16 & 0xFFFF0000) | (o & 0xFFFF);
                            }
                        }
                    }
                }

                // Only for template field 1 equal to 1, with bits 0x30000 clear and field 12 not
                // negative.
                if ((entityTemplates[(units[p * 24 + 9] - 1) * 17 + 1] == 1) && ((units[p * 24 + 21] & 196608) == 0x0) && (units[p * 24 + 12] >= 0x0)) {
                    // Retrieve the target point
                    computeBounds((short)(units[p * 24 + 12] & 0xFFFF), 3, bounds);

                    // Get point
                    units[p * 24 + 7] = units[p * 24 + 0];
                    units[p * 24 + 8] = bounds[1];

                    // Frames needed to reach the target height at 73 per frame, clamped to at
                    // least 1 so the division below cannot be by zero. Example: target 300, player
                    // 154 gives t = 2; from y = 1000 the step is (700 + 146) / 2 = 423 before
                    // stepForSpeed.
                    int t = ((units[p*24+8] - units[1]) / 73);

                    if (t <= 0) {t = 1;}

                    units[p * 24 + 10] = stepForSpeed(((units[p*24+1] - units[p*24+8]) + 73*t)/t);
                }

                // Below half health: spawn an effect from the unit
                if (units[p * 24 + 11] * 100 / entityTemplates[(units[p * 24 + 9] - 1) * 17 + 8] < 50) {
                    int o;
                    // Precedence makes this (height - 14) << 10, then / 32, i.e. (height - 14) *
                    // 32. Example: height 30 gives 512.
                    o = (GameMidlet.spriteInfo[(short)(entityTemplates[(units[p * 24 + 9] - 1) * 17 + 0] & 0xFFFF) * 11 + 5] - 14 << 10) / 32;
                    spawnProjectile(units[p * 24 + 0], units[p * 24 + 1] - o, (byte)(entityTemplates[(units[p * 24 + 9] - 1) * 17 + 14] >> 8 & 0xFF), 0, GameMidlet.randomRange((short)((units[p * 24 + 6] & 0xFFFF0000) >> 16) - 20, (short)((units[p * 24 + 6] & 0xFFFF0000) >> 16) + 20), 1, -1, units[p * 24 + 2] - 1, -1);
                }

                boolean hasParts = (units[p * 24 + 21] & 8) == 8;

                // Cleared when the unit dies this frame
                boolean alive = true;

                // Current unit is the selected target
                boolean isTarget = (flags[1] == 2) && (flags[4] == p);


                if (isTarget && ((units[p*24+21] & 32) != 32)) {
                    // Target height sits 512 above the player, minus the player sprite's height
                    // times 32.
                    int targetY = units[1] - 512 - ((GameMidlet.spriteInfo[(short)(entityTemplates[(units[9] - 1) * 17 + 0] & 0xFFFF) * 11 + 5] << 10) / 32);

                    int y = units[p * 24 + 1];

                    // Step toward targetY by template field 7 and clamp on overshoot; on arrival flag
                    // 128 is cleared and its effect slot released once.
                    if (y < targetY) {
                        y += stepForSpeed(entityTemplates[(units[p * 24 + 9] - 1) * 17 + 7]);
                        if (y > targetY) {
                            y = targetY;
                            if ((units[p * 24 + 21] & 128) == 128) {
                                units[p * 24 + 21] -= 128;
                                // Releasing an effect slot: decrement the slot and the shared
                                // count; the effect goes off when the count reaches zero.
                                if (effectTimers[8] > 0) {effectTimers[8]--; effectCount--; if (effectCount <= 0) {effectActive = false;}}
                            }
                        }
                    } else if (y > targetY) {
                        y -= stepForSpeed(entityTemplates[(units[p * 24 + 9] - 1) * 17 + 7]);
                        if (y < targetY) {
                            y = targetY;
                            if ((units[p * 24 + 21] & 128) == 128) {
                                units[p * 24 + 21] -= 128;
                                if (effectTimers[8] > 0) {effectTimers[8]--; effectCount--; if (effectCount <= 0) {effectActive = false;}}
                            }
                        }
                    }

                    units[p * 24 + 1] = y;


                    // Update wait timer
                    if ((short)((units[p * 24 + 15] & 0xFFFF0000) >> 16) > 0) {
                        short _t = (short)((units[p * 24 + 15] & 0xFFFF0000) >> 16);
                        // Rewrite only the high half; the low half of field 15 is kept.
                        units[p*24+15]&=0x0000FFFF; units[p*24+15]|=((_t - 1) << 16 & 0xFFFF0000);
                    }

                    // Heading 270 or 90 with the player passed: boost by 0x5000, wait 3 frames,
                    // then drop the heading to 0.
                    if (((short)(units[p * 24 + 6] & 0xFFFF) == 270 && units[p * 24 + 0] <= units[0]) ||
                        ((short)(units[p * 24 + 6] & 0xFFFF) == 90 && units[p * 24 + 0] >= units[0])) {
                        adjustSpeed(p, 0x5000);
                        units[p*24+15]&=0x0000FFFF; units[p*24+15]|=0x00030000;
                        units[p*24+6]&=0xFFFF0000; units[p*24+6]|=(0 & 0xFFFF);
                    }


                    // Only when the unit is above the player and more than 512 away sideways;
                    // within 512 the heading is left alone.
                    if(((short)(((units[p*24+15] & 0xFFFF0000) >> 16))) <= 0) {
                        if (units[p * 24 + 1] < units[1]) {
                            if (units[p*24+0] - units[0] < -512) {
                                units[p*24+6]&=0xFFFF0000; units[p*24+6]|=(90 & 0xFFFF);
                                // (short)65535 stores -1: it never counts down, yet it is <= 0, so
                                // this check runs again on every frame.
                                units[p*24+15]&=0x0000FFFF; units[p*24+15]|=((short)65535 << 16 & 0xFFFF0000);

                                if (units[p*24+10] >= 0x5000) {
                                    adjustSpeed(p, -0x5000);
                                }
                            } else if(units[p*24+0] - units[0] > 512) {
                                units[p*24+6]&=0xFFFF0000; units[p*24+6]|=(270 & 0xFFFF);
                                units[p*24+15]&=0x0000FFFF; units[p*24+15]|=((short)65535 << 16 & 0xFFFF0000);

                                if (units[p*24+10] >= 0x5000) {
                                    adjustSpeed(p, -0x5000);
                                }
                            }
                        }
                    }


                    updateSway(p);
                }


                if ((units[p * 24 + 21] & 196608) == 196608) {
                    if (hasParts) {
                        if (!isInView(p, 1)) {
                            // Both bits are known to be set here, so subtracting clears them.
                            units[p * 24 + 21] -= 196608;
                            if (effectTimers[25] > 0) {effectTimers[25]--; effectCount--; if (effectCount <= 0) {effectActive = false;}}

                            if (gameMode == 1) {
                                if ((units[p * 24 + 21] & 33554432) == 33554432) {
                                    removeFromDrawList(p, 1);

                                    // entityData rows are 18 ints wide; every row index is removed
                                    // from list 5.
                                    int _e = entityData[currentLayer].length / 18;

                                    for (int e = 0; e < _e; e++) {
                                        removeFromDrawList(e, 5);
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
                        if (!isTarget && !isInView(p, 2)) {
                            removeFromDrawList(p, 2);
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
                    if ((units[p*24+21] & 33554432) == 33554432) {if(GameMidlet.randomInt(100) < 20) {
                        GameMidlet.playSound(4);

                        computeBounds(p, 1, bounds);

                        // Spawn a new projectile
                        playerState[5] = 16;
                        spawnProjectile(GameMidlet.randomRange(bounds[0], bounds[2]), GameMidlet.randomRange(bounds[1], bounds[3]), 0, p, (short)(units[p*24+6] & 0xFFFF), 1, entityTemplates[(units[p*24+9] - 1) * 17 + 7], 13, -1);
                    }}

                    // 262148 is 0x40000 together with flag 4; both must be set.
                    if ((units[p*24+21] & 262148) == 262148) {
                        if (isTarget) {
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
                        updateUnitAi(p, 1);
                        // Stops the attack step below for a unit that died this frame.
                        alive = false;
                    }

                    updateEffect(p);
                    if (hasParts) {
                        updateParts(p);
                    }

                    // Recheck, because the calls above can clear the slot.
                    if (units[p * 24 + 9] != 0) {
                        if (hasParts) {
                            applyEffects(p);
                        }

                        if (!isTarget && !hasParts && !isOnScreen(p, 2)) {
                            // With none of flags 2, 4 and 8 set, the unit is removed out of area.
                            // Otherwise it stays only while it has 0x80000 and flags[8] bits 0 or
                            // 1 are set.
                            if ((units[p * 24 + 21] & 14) == 0) {
                                killEntity(p);
                                if (effectTimers[10] > 0) {effectTimers[10]--; effectCount--; if (effectCount <= 0) {effectActive = false;}}
                                if (effectTimers[34] > 0) {effectTimers[34]--; effectCount--; if (effectCount <= 0) {effectActive = false;}}
                                continue;
                            }
                            if ((units[p * 24 + 21] & 524288) == 0 || (flags[8] & 3) == 0) {
                                killEntity(p);
                                continue;
                            }
                        }

                        // Attack when the cooldown has run out
                        if (alive && (units[p * 24 + 21] & 65536) == 0) {
                            // With flag 16 set the counter keeps decrementing below zero in the
                            // else branch.
                            if (units[p * 24 + 16] <= 0 && (units[p * 24 + 21] & 16) == 0) {
                                if (canFire(p)) {
                                    spawnAttacks(p, hasParts, -1, -1, -1, -1);
                                    // New cooldown drawn between template fields 4 and 5.
                                    units[p * 24 + 16] = GameMidlet.randomRange(entityTemplates[(units[p*24+9] - 1) * 17 + 4], entityTemplates[(units[p*24+9] - 1) * 17 + 5]);
                                }
                            } else {
                                units[p * 24 + 16]--;
                            }
                        }

                        if (units[p * 24 + 10] < 20480) {
                            moveEntity(p);
                        }

                        GameMidlet.animateObject(2, p);

                        if((units[p*24+21] & 524288) == 0x80000 || (flags[8] & 1) != 0) {
                            updateSway(p);
                        }
                    }
                }
            }
        }
    }
    /**
     * Rotates a point around a center-point using rotation-matrix
     */
    static void rotatePoint(int x, int y, int angle, int[] out) {
        // sin and cos are scaled to 255. Y is negated so that positive y points up in the result;
        // each term truncates on its own.
        out[0] = (x * (GameMidlet.cos(angle)) / 255 + y * ((GameMidlet.sin(angle)) * -1) / 255);
        out[1] = ((x * (GameMidlet.sin(angle)) / 255) + (y * (GameMidlet.cos(angle)) / 255)) * -1;
    }
    /**
     * Calculate off-set based on a angle and length
     */
    static void offsetPoint(int x, int y, int angle, int length, int[] out) {
        // Convert off-set length to fixed point
        int step = stepForSpeed(length);

        // The angle is measured from the y axis (sin for x, cos for y), and unlike rotatePoint, y
        // is not negated.
        out[0] = x + (((step * GameMidlet.sin(angle)) / 255));
        out[1] = y + (((step * GameMidlet.cos(angle)) / 255));
    }
    /**
     * Spawn projectiles for given entity
     */
    static void spawnAttacks(int unit, boolean hasParts, int countOverride, int forcedAngle, int pattern, int onlyRow) {
        // Unit's facing angle
        short m = (short)((units[unit*24+6] & 0xFFFF0000) >> 16);

        int t = (units[unit*24+9]-1);

        // Check if current unit has a given group of attacks (multiple)
        if(attackFrames[t]!=null) {
            // Rows of 5: x offset, y offset, attack type, attached part index, spread. A trailing
            // partial row is ignored.
            int count = attackFrames[t].length/5;

            for (int i = 0; i < count; i++) {
                // If onlyRow is not negative then ignore all indexes except the one matching it
                if (onlyRow < 0 || i == onlyRow) {
                    int angle = (short) ((units[unit * 24 + 6] & 0xFFFF0000) >> 16);

                    // Index of the attached part (if any)
                    int o = -1;

                    // Retrieve off-set point
                    if (hasParts) {
                        computeBounds(unit, 1, bounds);

                        o = attackFrames[t][i * 5 + 3];
                    } else {
                        computeBounds(unit, 2, bounds);
                    }

                    // A part with flag 0x10 suppresses this row entirely.
                    if ((o == -1) || ((entityData[currentLayer][o * 18 + 14] & 0x10) == 0)) {

                        int spawnX;
                        int spawnY;

                        if (o == -1) {
                            // Apply center off-set
                            rotatePoint(attackFrames[t][i * 5 + 0], attackFrames[t][i * 5 + 1], angle, cursorPos);
                            // Bounds centre plus the rotated offset times 32 ((x << 10) / 32).
                            spawnX = bounds[0] + ((bounds[2] - bounds[0]) >> 1) + ((cursorPos[0] << 10) / 32);
                            spawnY = bounds[1] + ((bounds[3] - bounds[1]) >> 1) + ((cursorPos[1] << 10) / 32);
                        } else {
                            // Get the attack type
                            int attackType = attackFrames[t][i * 5 + 2];

                            // Get a new attack angle if needed
                            if (attackType != 31 && attackType != 32) {
                                if (entityData[currentLayer][o * 18 + 13] == 2) {
                                    // Byte 1 of part field 15 picks one of eight 45-degree
                                    // directions; the byte cast makes values over 127 negative.
                                    angle = (byte) ((entityData[currentLayer][o * 18 + 15] >> 8) & 0xFF) * 45;
                                }

                                // Set attack angle
                                if (forcedAngle >= 0) {
                                    angle = forcedAngle;
                                }

                                // Apply off-set
                                rotatePoint(attackFrames[t][i * 5 + 0], attackFrames[t][i * 5 + 1], angle, cursorPos);
                                rotatePoint(entityData[currentLayer][o * 18 + 10], entityData[currentLayer][o * 18 + 11], angle, currentPos);

                                spawnX = bounds[0] + ((bounds[2] - bounds[0]) >> 1) + (((cursorPos[0] + currentPos[0]) << 10) / 32);
                                spawnY = bounds[1] + ((bounds[3] - bounds[1]) >> 1) + (((cursorPos[1] + currentPos[1]) << 10) / 32);
                            } else {
                                // Types 31 and 32 use the stored position as is
                                spawnX = attackFrames[t][i * 5 + 0];
                                spawnY = attackFrames[t][i * 5 + 1];
                            }
                        }

                        if (hasParts) {
                            int shotCount = entityTemplates[(units[unit*24+9] - 1) * 17 + 3];

                            // Retrieve type ID for current attack
                            int attackType = attackFrames[t][i*5+2];

                            // Random chance to skip this attack
                            if (attackType == 27) {
                                // Type 27 always counts 1 and fires only when random(100) is at
                                // most template field 6.
                                shotCount = 1;

                                if (GameMidlet.randomInt(100) > entityTemplates[(units[unit*24+9] - 1) * 17 + 6]) {
                                    continue;
                                }
                            }

                            int speed = projectileTypes[attackType * 5 + 1];

                            // Cap at the unit's own value
                            if (units[unit*24+10] < speed) {
                                // The cap lands 10 below the unit's field 10, not on it.
                                speed = units[unit*24+10] - 10;
                            }

                            if (attackType == 23) {
                                // Type 23 fires only when field 13 holds 11 in the low half and 4
                                // in the high half.
                                if (((short)(units[unit*24+13] & 0xFFFF) == 11) && ((short)((units[unit*24+13] & 0xFFFF0000) >> 16) == 4)) {
                                    speed = 140 + speedBonus(unit,3);
                                    // Because forcedAngle is a parameter, the forced 180 stays in effect for
                                    // every later row of this loop.
                                    forcedAngle = 180;
                                } else {continue;}
                            }

                            if (countOverride > 0) {
                                // Overrides the count, including the 1 forced by type 27.
                                shotCount = countOverride;
                            }

                            // Force attack angle if requested
                            if (forcedAngle >= 0) {
                                angle = forcedAngle;
                            }

                            // Part-attached rows use field 2 plus one; centre rows and types 31
                            // and 32 use minus one.
                            int layer = (units[unit * 24 + 2] + 1);

                            if (o == -1) {
                                layer = (units[unit * 24 + 2] - 1);
                            }

                            int rowType = attackFrames[t][i * 5 + 2];
                            if (rowType == 31 || rowType == 32) {
                                layer = (units[unit * 24 + 2] - 1);
                            }

                            // Random spread of the firing angle
                            int spread = attackFrames[t][i * 5 + 4];

                            // Spawn a new projectile
                            spawnProjectile(spawnX, spawnY, attackFrames[t][i * 5 + 2], unit, (angle + (GameMidlet.randomRange(-spread, spread))), shotCount, speed, layer, pattern);

                            // Play attack sound-FX
                            if (entityTemplates[(units[unit*24+9] - 1) * 17 + 3] == 2) {
                                GameMidlet.playSound(7);
                            } else if (attackType == 27) {
                                GameMidlet.playSound(14);
                            }
                        }

                        else {
                            int shotCount = entityTemplates[(units[unit*24+9] - 1)*17+3];

                            // Retrieve type ID for current attack
                            int attackType = (byte)(entityTemplates[(units[unit*24+9] - 1)*17+14] & 0xFF);

                            // Random chance to skip this attack
                            if (attackType == 27) {
                                shotCount = 1;

                                if(GameMidlet.randomInt(100) > entityTemplates[(units[unit*24+9] - 1) * 17 + 6]) {
                                    continue;
                                }
                            }

                            int speed = projectileTypes[attackType * 5 + 1];

                            // Cap at the unit's own value
                            if (units[unit * 24 + 10] < speed) {
                                speed = units[unit * 24 + 10] - 10;
                            }

                            if (forcedAngle >= 0) {
                                angle = forcedAngle;
                            }

                            // Spawn a new projectile
                            spawnProjectile(spawnX, spawnY, (byte) (entityTemplates[(units[unit * 24 + 9] - 1) * 17 + 14] & 0xFF), unit, angle, shotCount, speed, units[unit * 24 + 2] - 1, pattern);

                            // Play attack sound-FX
                            if (entityTemplates[(units[unit*24+9] - 1) * 17 + 3] == 2) {
                                GameMidlet.playSound(7);
                            } else if (attackType == 27) {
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
            int attackType = (byte)(entityTemplates[(units[unit*24+9] - 1)*17+14] & 0xFF);

            int speed = projectileTypes[attackType * 5 + 1];

            // Cap at the unit's own value
            if (units[unit * 24 + 10] < speed) {
                speed = units[unit * 24 + 10] - 10;
            }

            // Spawn a new projectile
            spawnProjectile(units[unit*24+0], units[unit*24+1], (byte)(entityTemplates[(units[unit*24+9] - 1)*17+14] & 0xFF), unit, m, entityTemplates[(units[unit*24+9] - 1)*17+3], speed, units[unit*24+2] - 1, pattern);
        }
    }

  static int[] moveVec = new int[2];

  static boolean cutsceneActive = false;


  static boolean alignToCenter = true;
  static int activeCount;

  static void moveEntity(int index)
  {
    int i = stepForSpeed(units[(index * 24 + 10)] + speedBonus(index, 2));
    int j = stepForSpeed(140 + speedBonus(0, 3));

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
          adjustSpeed(index, 20480);
          if ((units[(index * 24 + 21)] & 0x40) == 64) {
            scriptsHalted = false;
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
          actors[(k * 15 + 14)] = ((short)((units[(index * 24 + 12)] & 0xFFFF0000) >> 16));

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
      // and subtracts half the base step from dy. Crossing levelWidthTiles (shifted into fixed point) or 0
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
        if (units[(index * 24 + 0)] + dx > levelWidthTiles << 10) {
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

      units[(i * 24 + 10)] = stepForSpeed((units[(i * 24 + 8)] - units[(i * 24 + 1)]) / n);
      insertIntoDrawList(i, 2);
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
      units[(i * 24 + 6)] = (angle & 0xFFFF | angle << 16 & 0xFFFF0000);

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
      insertIntoDrawList(i, 2);
    }

    return i;
  }

  /**
   * Slot 0 is never handed out; only slots 1..19 are searched. Picks the j-th template with bit 0
   * of field 10 set, j in 1..activeTemplateCount, and returns -1 before touching the slot if fewer exist.
   */
  static int fireVolley() {
    int i = -1;
    for (int l = 1; l < MAX_UNITS; l++) {
      if (units[(l * 24 + 9)] != 0)
        continue;
      i = l;
      break;
    }
    if (i >= 0) {
      int j = GameMidlet.randomInt(activeTemplateCount) + 1;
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

      insertIntoDrawList(i, 2);

      units[(i * 24 + 10)] = entityTemplates[((units[(i * 24 + 9)] - 1) * 17 + 7)];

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
        units[(i * 24 + 20)] = (formation & 0xFFFF | i << 16 & 0xFFFF0000);

        for (int f = 0; f < followers; f++) {
          int slot = -1;
          for (int m = 1; m < MAX_UNITS; m++) {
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

          insertIntoDrawList(slot, 2);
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
        removeFromDrawList(index, 2);

        // entityData rows are 18 ints. Every entry of the current layer is removed from list 5.
        int i = entityData[currentLayer].length / 18;
        for (int j = 0; j < i; j++) {
          removeFromDrawList(j, 5);
        }
        currentUnit = -1;

        units[(index * 24 + 11)] = 0;
        units[(index * 24 + 9)] = 0;
        units[(index * 24 + 21)] = 0;

        bossIndex += 1;
        // The upgrade step stops at the last row of upgradeTable.
        if (playerState[2] < upgradeTable.length - 1) {
          playerState[2] += 1;
          playerState[4] = upgradeTable[playerState[2]][1];
        }
        // bossIndex wraps every mapRecords.length / 8 kills, and each wrap adds one to cycleCount.
        if (bossIndex >= mapRecords.length / 8) {
          bossIndex = 0;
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
      removeFromDrawList(index, 2);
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

      for (int m = 1; m < MAX_UNITS; m++) {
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
          int targetY = units[1] - (j / 2 + 1) * 256;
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
        insertIntoDrawList(i, 2);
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
    removeFromDrawList(index, 2);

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
        int m = units[1] - (i / 2 + 1) * 256;
        if (i > 1) {
          m -= (GameMidlet.spriteInfo[(short)(entityTemplates[(units[9] - 1) * 17 + 0] & 0xFFFF) * 11 + 5] << 10) / 32;
        }
        int n = entityTemplates[((units[(index * 24 + 9)] - 1) * 17 + 7)];
        if (j < m) {
          j += stepForSpeed(n);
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
          j -= stepForSpeed(n);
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
      updateSway(index);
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
	static boolean bPause2 = false;
	public static boolean bPause3 = false;
	public static int i1puase = 0;
	static int[][] scriptTasks = new int[4][13];                         //特效
	static int focusIndex = 0;                                        //焦点索引


	static int lastTemplateId = -1;
	static int cameraX;

	static void updateSway(int unit)
    {
        // Words 22 and 23 each keep an angle in the low 16 bits and a halved sin or cos in the
        // high 16 bits.
        short rot = (short)(units[unit * 24 + 23] & 0xffff);
        // The high half takes sin of the angle before it advances.
        int start = GameMidlet.sin(rot) >> 1;
        // The angle advances by a random 5 to 15 and wraps at 360, e.g. 355 + 10 gives 5.
        int range = rot + GameMidlet.randomRange(5, 15);
        if (range >= 360)
        {
            range -= 360;
        }
        // The low half is cleared and set first, then the high half. Each step keeps the other
        // half unchanged.
        units[unit * 24 + 23] &= ~0xffff;
        units[unit * 24 + 23] |= range & 0xffff;
        units[unit * 24 + 23] &= 0xffff;
        units[unit * 24 + 23] |= (start << 16) & ~0xffff;
        short rot1 = (short)(units[unit * 24 + 22] & 0xffff);
        int start1 = GameMidlet.cos(rot1) >> 1;
        int range1 = rot1 + GameMidlet.randomRange(5, 15);
        if (range1 >= 360)
        {
            range1 -= 360;
        }
        units[unit * 24 + 22] &= ~0xffff;
        units[unit * 24 + 22] |= range1 & 0xffff;
        units[unit * 24 + 22] &= 0xffff;
        units[unit * 24 + 22] |= (start1 << 16) & ~0xffff;
    }

	static void moveTrackedOffscreen()
    {
        for (int i = 1; i < MAX_UNITS; i++)
        {
            // When flags[1] is 2, the slot held in flags[4] goes offscreen even if it is alive.
            boolean mustDie = (flags[1] == 2) && (i == flags[4]);
            boolean isTracked = (units[i * 24 + 21] & 2) == 2;
            if (isTracked || mustDie)
            {
                moveOffscreen(i);
            }
        }
    }

    static void moveOffscreen(int unit)
    {
        // World units are 32 per screen pixel, so 0x400 is 32 pixels past cameraY. Both halves of
        // word 6 become zero.
        units[unit * 24 + 1] = cameraY - 0x400;
        units[unit * 24 + 6] = 0;
    }

    static int findObjectByRef(int rank)
    {
        for (int i = 1; i < MAX_UNITS; i++)
        {
            // Only slots with bit 2 set in word 21 are matched. Slot 0 is never searched.
            if (((units[i * 24 + 21] & 2) == 2) &&
                (units[i * 24 + 17] == rank))
            {
                return i;
            }
        }
        return -1;
    }

	static void createObject(int placement, int angle, boolean inBattle)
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

		cutsceneActive = true;
        // This is the 1-based id of the last template, since templates take 17 ints each.
        lastTemplateId = entityTemplates.length / 17;
        if (!reuse)
        {
            clearObject(currentUnit);
        }

        units[currentUnit * 24 + 21] = 8;
        units[currentUnit * 24 + 9] = lastTemplateId;
        units[currentUnit * 24 + 11] = 1;
        units[currentUnit * 24 + 10] = entityTemplates[(units[currentUnit * 24 + 9] - 1) * 17 + 7];
        placeObject(currentUnit, placement);
        units[currentUnit * 24 + 6] = (angle & 0xffff) | (angle << 0x10) & ~0xffff;
        units[currentUnit * 24 + 2] = 10;
        units[currentUnit * 24 + 3] = 1;

        if (!reuse)
        {
            insertIntoDrawList(currentUnit, 1);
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
                insertIntoDrawList(i, 5);
            }
        }
        if (inBattle)
        {
            // Bit 0x10 makes applyEffects return at once, until refreshObjectState removes it.
            units[currentUnit * 24 + 21] |= 0x10;
            adjustSpeed(currentUnit, 20480);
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
                units[currentUnit * 24 + 7] = (levelWidthTiles * ONE) + 4096;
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
                units[currentUnit * 24 + 8] = cameraY + (screenHeight + GameMidlet.spriteInfo[(short)(entityTemplates[(units[currentUnit * 24 + 9] - 1) * 17 + 0] & 0xffff) * 11 + 5] << 10) / 32 + 0x400;
                units[currentUnit * 24 + 8] += (screenHeight << 10) / 32 >> 1;
                units[currentUnit * 24 + 21] |= 0x30020;
                break;
            case 4:
                // 198656 is 0x30800. Word 17 is set to plus or minus 0x20000, and the low half of
                // word 6 is zeroed.
                units[currentUnit * 24 + 21] |= 198656;
                units[currentUnit * 24 + 17] = -131072;
                units[currentUnit * 24 + 6] &= ~0xffff;
                break;
            case 5:
                units[currentUnit * 24 + 21] |= 198656;
                units[currentUnit * 24 + 17] = 131072;
                units[currentUnit * 24 + 6] &= ~0xffff;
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
        // Each actionAllowed returns 0 or 1, so the sum is the number of eligible actions. The chain
        // below must test them in this same order to turn the random index into an action.
        int req = actionAllowed(unit, 13, bInView) +
                  actionAllowed(unit, 1, bInView) +
                  actionAllowed(unit, 8, bInView) +
                  actionAllowed(unit, 7, bInView) +
                  actionAllowed(unit, 11, bInView) +
                  actionAllowed(unit, 12, bInView);

        //在可用的行为中随机选一个
        req = GameMidlet.randomInt(req);
        int frm = 0;
        if (actionAllowed(unit, 13, bInView) > 0)
        {
            if (frm == req)
            {
                dispatchAction(unit, 13);
                return;
            }
            frm++;
        }
        if (actionAllowed(unit, 1, bInView) > 0)
        {
            if (frm == req)
            {
                dispatchAction(unit, 1);
                return;
            }
            frm++;
        }
        if (actionAllowed(unit, 8, bInView) > 0)
        {
            if (frm == req)
            {
                dispatchAction(unit, 8);
                return;
            }
            frm++;
        }
        if (actionAllowed(unit, 7, bInView) > 0)
        {
            if (frm == req)
            {
                dispatchAction(unit, 7);
                return;
            }
            frm++;
        }
        if (actionAllowed(unit, 11, bInView) > 0)
        {
            if (frm == req)
            {
                dispatchAction(unit, 11);
                return;
            }
            frm++;
        }
        if (actionAllowed(unit, 12, bInView) > 0)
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
    static int actionAllowed(int unit, int flag, boolean bInView)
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

    static void dispatchAction(int unit, int action)
    {
        switch (action)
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
                updateStunState(unit, 1);
                break;
        }
    }

    static void updateParts(int unit)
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
                        adjustSpeed(unit, entityTemplates[(units[unit * 24 + 9] - 1) * 17 + 7] * 25 / 100 / l);
                    }
                    // Bit 0x10 makes the counter and share updates above happen once per part. The
                    // spawn below still runs on every call.
                    entityData[currentLayer][(i * 18) + 14] |= 0x10;
                }
                short rot = (short)(entityTemplates[(units[currentUnit * 24 + 9] - 1) * 17 + 0] & 0xffff);
                rotatePoint(entityData[currentLayer][i * 18 + 10], entityData[currentLayer][i * 18 + 0xb], (short)((units[currentUnit * 24 + 6] & ~0xffff) >> 0x10), cursorPos);
                spawnProjectile(units[currentUnit * 24 + 0] + (cursorPos[0] << 10) / 32, units[currentUnit * 24 + 1] - ((GameMidlet.spriteInfo[rot * 11 + 5] >> 1) - cursorPos[1] << 10) / 32, 26, currentUnit, GameMidlet.randomRange((short)((units[currentUnit * 24 + 6] & ~0xffff) >> 0x10) - 20, (short)((units[currentUnit * 24 + 6] & ~0xffff) >> 0x10) + 20), 1, -1, units[currentUnit * 24 + 2] + 3, -1);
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
                        spawnProjectile(bounds[0] + ((bounds[2] - bounds[0]) >> 1) + (cursorPos[0] << 10) / 32, bounds[1] + ((bounds[3] - bounds[1]) >> 1) + (cursorPos[1] << 10) / 32, 18, -1, GameMidlet.randomRange(0, 360), 1, -1, 13, -1);
                    }
                }
                else if (frameCounter % 3 == 0)
                {
                    if (bid >= 4)
                    {
                        dst = directionTo(units[unit * 24 + 0], units[unit * 24 + 1], units[0], units[1]);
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
                        short fn = GameMidlet.spriteInfo[entityData[currentLayer][i * 18 + 12] * 11 + 2];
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

    static int placeObject(int unit, int placement)
    {
        // Screen pixels become world units: (px<<10)/32 = px*32, e.g. 100 pixels gives 3200 plus
        // the camera offset. Both halves of word 6 take the spawn angle.
        int spawnFlags = computeSpawnPosition(placement, GameMidlet.spriteInfo[(short)(entityTemplates[(units[unit * 24 + 9] - 1) * 17 + 0] & 0xffff) * 11 + 4], GameMidlet.spriteInfo[(short)(entityTemplates[(units[unit * 24 + 9] - 1) * 17 + 0] & 0xffff) * 11 + 5], bounds);
        units[unit * 24 + 0] = (bounds[0] << 10) / 32 + cameraX;
        units[unit * 24 + 1] = (bounds[1] << 10) / 32 + cameraY;
        units[unit * 24 + 6] = (short)bounds[2] & 0xffff | (((short)bounds[2]) << 0x10) & ~0xffff;
        return spawnFlags;
    }

    //从codeType允许的出生方向中随机选取一个
    static int computeSpawnPosition(int placement, int width, int height, int[] outXYA)
    {
        int k = 0;
        // pick is 1-based among the set bits of placement. Each bit tested below bumps k in
        // this fixed order, so the bit order decides which direction a number selects.
        int pick = GameMidlet.randomInt(GameMidlet.countBits(placement)) + 1;
        int spawnFlags = 0;
        if ((placement & 4) == 4) {
            // k is still 0 here, so testing against 1 before the increment is the same as testing
            // k after it.
            if (1 == pick)
            {
                outXYA[0] = -width;
                outXYA[1] = GameMidlet.randomRange((screenHeight * 3 >> 2) + height, screenHeight);
                outXYA[2] = GameMidlet.randomRange(90, 160);
            }
            k++;
        
        }
        if ((placement & 1) == 1) {
            k++;
            if (k == pick)
            {
                outXYA[0] = GameMidlet.randomRange(0, (screenWidth - width ) >> 1);
                outXYA[1] = screenHeight + height;
                outXYA[2] = GameMidlet.randomRange(160, 180);
                // Only these two entries return a nonzero value, 256 or 512. All the others return
                // 0.
                spawnFlags = ((GameMidlet.randomInt(2) + 1) << 8);
            }
        }
        if ((placement & 2) == 2) {
            k++;
            if (k == pick)
            {
                outXYA[0] = GameMidlet.randomRange(screenWidth + width >> 1, screenWidth);
                outXYA[1] = screenHeight + height;
                outXYA[2] = GameMidlet.randomRange(180, 200);
                spawnFlags = ((GameMidlet.randomInt(2) + 1) << 8);
            }
        }
        if ((placement & 8) == 8) {
            k++;
            if (k == pick)
            {
                outXYA[0] = screenWidth + width;
                outXYA[1] = GameMidlet.randomRange((screenHeight * 3 >> 2) + height, screenHeight);
                outXYA[2] = GameMidlet.randomRange(200, 270);
            }
        }
        if ((placement & 0x10) == 0x10) {
            k++;
            if (k == pick)
            {
                outXYA[0] = GameMidlet.randomRange(0, (screenWidth - width) >> 1);
                outXYA[1] = -height;
                outXYA[2] = GameMidlet.randomRange(0, 20);

            }
        }
        if ((placement & 0x20) == 0x20) {
            k++;
            if (k == pick)
            {
                outXYA[0] = GameMidlet.randomRange(screenWidth + width >> 1, screenWidth);
                outXYA[1] = -height;
                outXYA[2] = GameMidlet.randomRange(340, 360);
            }
        }
        if ((placement & 0x40) == 0x40) {
            k++;
            if (k == pick)
            {
                outXYA[0] = -width;
                outXYA[1] = GameMidlet.randomRange(height, screenHeight >> 1);
                outXYA[2] = GameMidlet.randomRange(20, 90);
            }
        }
        if ((placement & 0x80) == 0x80) {
            k++;
            if (k == pick)
            {
                outXYA[0] = screenWidth + width;
                outXYA[1] = GameMidlet.randomRange(height, screenHeight >> 1);
                outXYA[2] = GameMidlet.randomRange(270, 340);
            }
        }
        if ((placement & 0x100) == 0x100) {
            k++;
            if (k == pick)
            {
                // This writes the shared bounds array. The center is read into outXYA[0] before
                // outXYA[1] is written, which matters when outXYA is bounds itself.
                computeViewBounds(0, 2, bounds);
                outXYA[0] = bounds[0] + ((bounds[2] - bounds[0]) >> 1);
                outXYA[1] = screenHeight + height;
                outXYA[2] = GameMidlet.randomRange(160, 200);
            }
        }
        if ((placement & 0x200) == 0x200) {
            k++;
            if (k == pick)
            {
                computeViewBounds(0, 2, bounds);
                outXYA[0] = bounds[0] + ((bounds[2] - bounds[0]) >> 1);
                outXYA[1] = -height;
                // Negative angles are brought into 0..359.
                outXYA[2] = GameMidlet.randomRange(-20, 20);
                if (outXYA[2] < 0)
                {
                    outXYA[2] += 360;
                }
            }
        }
        if ((placement & 0x400) == 0x400) {
            k++;
            if (k == pick)
            {
                outXYA[0] = -width;
                outXYA[1] = (screenHeight >> 1) + height;
                outXYA[2] = GameMidlet.randomRange(70, 110);
            }
        }
        if ((placement & 0x800) == 0x800) {
            k++;
            if (k == pick)
            {
                outXYA[0] = screenWidth + width;
                outXYA[1] = (screenHeight >> 1) + height;
                outXYA[2] = GameMidlet.randomRange(250, 290);
            }
        }
        if ((placement & 0x1000) == 0x1000) {
            k++;
            // With no current unit this entry leaves outXYA as it was.
            if ((k == pick) && (currentUnit >= 0))
            {
                // World to screen pixels: (delta*32)>>10, i.e. delta/32. For example a delta of
                // 3200 gives 100.
                outXYA[0] = ((units[currentUnit * 24 + 0] - cameraX) * 32) >> 10;
                outXYA[1] = ((units[currentUnit * 24 + 1] - cameraY) * 32) >> 10;
                outXYA[2] = (short)((units[currentUnit * 24 + 6] & -65536) >> 16);
            }
        }
        return spawnFlags;
    }

    static int findFreeObject()
    {
        for (int i = 1; i < MAX_UNITS; i++)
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
        int scrW = GameMidlet.spriteInfo[((short)(entityTemplates[(units[unit * 24 + 9] - 1) * 17 + 0] & 0xffff)) * 11 + 4];
        int scrH = GameMidlet.spriteInfo[((short)(entityTemplates[(units[unit * 24 + 9] - 1) * 17 + 0] & 0xffff)) * 11 + 5];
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

    static void setObjectState(int unit, int dir, int speed)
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
                units[unit * 24 + 10] = speed;
                units[unit * 24 + 7] = -4096;
                units[unit * 24 + 8] = units[unit * 24 + 1];
                units[unit * 24 + 21] |= 0x30020;
                break;
            case 1:
                units[unit * 24 + 10] = speed;
                units[unit * 24 + 7] = (levelWidthTiles * ONE) + 4096;
                units[unit * 24 + 8] = units[unit * 24 + 1];
                units[unit * 24 + 21] |= 0x30020;
                break;
            case 2:
                units[unit * 24 + 10] = speed;
                units[unit * 24 + 7] = units[unit * 24 + 0];
                units[unit * 24 + 8] = cameraY - 0x400;
                units[unit * 24 + 21] |= 0x30020;
                break;
            case 3:
                units[unit * 24 + 10] = speed;
                units[unit * 24 + 21] |= 196608;
                units[unit * 24 + 6] &= ~0xffff;
                break;
            case 4:
                units[(unit * 24) + 10] = speed;
                units[(unit * 24) + 21] |= 198656;
                units[(unit * 24) + 17] = -131072;
                units[(unit * 24) + 6] &= -65536;
                break;
            case 5:
                units[(unit * 24) + 10] = speed;
                units[(unit * 24) + 21] |= 198656;
                units[(unit * 24) + 17] = 131072;
                units[(unit * 24) + 6] &= -65536;
                break;
            case 6:
                units[(unit * 24) + 10] = speed;
                units[(unit * 24) + 21] |= 198656;
                units[(unit * 24) + 17] = -131072;
                units[(unit * 24) + 6] &= -65536;
                // Cases 6 and 7 also set the low-half heading to 180.
                units[(unit * 24) + 6] |= 180 & 0xffff;
                break;
            case 7:
                units[(unit * 24) + 10] = speed;
                units[(unit * 24) + 21] |= 198656;
                units[(unit * 24) + 17] = 131072;
                units[(unit * 24) + 6] &= -65536;
                units[(unit * 24) + 6] |= 180 & 0xffff;
                break;
        }
    }

    static void startScript(int scriptIndex, boolean runNow)
    {
        int[] task = null;
        // Slots are scanned from 3 down to 0. If all four are busy the request is dropped.
        for (int i = 4; --i >= 0;)
        {
            if (scriptTasks[i][0] == 0)
            {
                task = scriptTasks[i];
                break;
            }
        }
        if (task != null)
        {
            task[0] = 1;
            task[1] = scriptIndex;
            task[2] = 0;
            task[3] = 0;
            task[8] = 9;
            if (runNow)
            {
                runScript(task);
            }
        }
    }

    static boolean enabled = true;
    static boolean toggled = false;
    static boolean active = false;
    static Font[] fonts;
    public static boolean shown = false;
    static int unitScriptStart = 0;
    static int unitScriptCount = 0;
    static int cameraMaxSpeedY = 140;
    static String[] bubbleLines = null;
    static boolean conditionMet;
    static boolean invincible;

    static void runLevelScript() {
        for (int i = 0; i < 4; i++) {
            if (scriptTasks[i][0] == 1) {
                runScript(scriptTasks[i]);
            }
        }
    }

    static void resetScriptTasks() {
        for (int i = 0; i < 4; i++) {
            scriptTasks[i][0] = 0;
        }
    }

    /*
     * Runs one script task until it yields or reaches the end of its bytecode.
     * task: [0] active, [1] script index, [2] pc, [3] current opcode,
     * [4..7] operands, [8] stack top.
     */
    public static final void runScript(int[] task) {
        // While scripts are halted or waiting for pending events to drain, every task is left
        // untouched, so nothing advances until both flags are cleared elsewhere.
        if (scriptsHalted || effectActive) {
            return;
        }
        // Layout of task: [0] active, [1] script index, [2] pc, [3] current opcode (0 means fetch
        // next), [4..7] operands, [8] stack top. The value stack lives in the task array itself,
        // indexed by tos.
        byte[] scr = scripts[task[1]];
        int pc = task[2];
        int op = task[3];
        int arg0 = task[4];
        int arg1 = task[5];
        int arg2 = task[6];
        int arg3 = task[7];
        int tos = task[8];
        boolean reachedEnd = false;
        boolean scriptDone = false;

        // Opcodes run back to back in one call until one of them yields by setting scriptDone (1,
        // 4, 5, 44, 50, a pending 43, 45 unless damaged, 51 with bit 2) or the bytecode ends. A
        // backward jump that never passes a yielding opcode never returns.
        do {
            // A nonzero op on entry is an opcode kept from the last call with its operands already
            // in arg0..arg3, so fetch and decode are skipped.
            if (op == 0) {
                // Fetch from script

                if (pc >= scr.length) {
                    // The end is only checked here, at an opcode boundary; an operand read past
                    // the last byte throws instead of ending the script.
                    reachedEnd = true;
                    break;
                }
                op = scr[pc++];

                // read operands
                switch (op) {
                    case 4:
                    case 7:
                    case 24:
                    case 51:
                    case 44:
                    case 20:
                    case 22:
                    case 48:
                        // one byte
                        arg0 = scr[pc++];
                        break;
                    case 9:
                        // two bytes
                        arg0 = scr[pc++];
                        arg1 = scr[pc++];
                        break;
                    // The four leading bytes are skipped, and only the fifth byte is kept.
                    case 11:
                        pc++;
                        pc++;
                        pc++;
                        pc++;
                        arg0 = scr[pc++];
                        break;
                    case 13:
                        // Script values are stored one less than the value used, so a byte 4 gives
                        // 5.
                        arg0 = scr[pc++] + 1;
                        break;
                    case 14:
                        // A bit index becomes a mask, e.g. byte 3 gives 8.
                        arg0 = 1 << scr[pc++];
                        arg1 = scr[pc++] + 1;
                        arg2 = scr[pc++] + 1;
                        // Big-endian 16-bit value, sign-extended by the short cast: 0x01 0x2C
                        // gives 300, 0xFF 0xFE gives -2.
                        arg3 = (short) (((scr[pc++] << 8) & 0xff00) | (scr[pc++] & 0xff));
                        break;
                    case 19:
                        arg0 = (short) (((scr[pc++] << 8) & 0xff00) | (scr[pc++] & 0xff));
                        arg1 = (short) (((scr[pc++] << 8) & 0xff00) | (scr[pc++] & 0xff));
                        arg2 = (short) (((scr[pc++] << 8) & 0xff00) | (scr[pc++] & 0xff));
                        arg3 = (short) (((scr[pc++] << 8) & 0xff00) | (scr[pc++] & 0xff));
                        break;
                    case 21:
                        arg0 = scr[pc++];
                        arg1 = scr[pc++];
                        break;
                    case 45:
                        arg0 = scr[pc++];
                        // Three bytes form one value: 0x01 0x02 0x03 gives 0x010203 (66051).
                        arg1 = scr[pc++] << 16 & 0xff0000 | (((scr[pc++] << 8) & 0xff00) | (scr[pc++] & 0xff));
                        arg2 = scr[pc++];
                        break;
                    case 35:
                    case 36:
                    case 37:
                    case 81:
                        arg0 = (short) (((scr[pc++] << 8) & 0xff00) | (scr[pc++] & 0xff));
                        break;
                    case 38:
                    case 39:
                    case 40:
                        arg0 = (short) (((scr[pc++] << 8) & 0xff00) | (scr[pc++] & 0xff));
                        arg1 = (short) (((scr[pc++] << 8) & 0xff00) | (scr[pc++] & 0xff));
                        break;
                    case 49:
                        arg0 = 1 << scr[pc++];
                        arg1 = (short) (((scr[pc++] << 8) & 0xff00) | (scr[pc++] & 0xff));
                        break;
                    case 53:
                        // The first byte is skipped; only the second is kept.
                        pc++;
                        arg0 = scr[pc++];
                        break;
                    // zero bytes
                    case 80:
                        break;
                    default:
                        break;
                }

            }


            // when false, the current opcode is kept and resumed on the next call
            boolean fetchNext = true;



            switch (op) {
                case 1: {
                    flags[10] = 0x50000;
                    flags[8] |= 0x10;
                    // Halting here stops every task, not only this one, because runScript checks
                    // the flag first.
                    scriptsHalted = true;
                    scriptDone = true;
                    GameMidlet.setTextArea(5, 0, 0, screenWidth, screenHeight, 0x2c);
                    break;
                }
                case 2: {
                    if (!dead) {
                        // effectTimers is indexed by opcode and sized 35, so only opcodes below 35
                        // may count themselves; the byte counters wrap past 127.
                        effectTimers[op]++;
                        effectCount++;
                        barsMode = 1;
                    } else {
                        barsMode = 0;
                        fadeOffset = 0;
                    }
                    break;
                }
                case 3: {
                    if (!dead) {
                        effectTimers[op]++;
                        effectCount++;
                        barsMode = 3;
                    } else {
                        barsMode = 0;
                        fadeOffset = 0;
                    }
                    break;
                }
                case 4: {
                    effectTimers[op]++;
                    effectCount++;
                    if (dead) {
                        // When dead is set, focus changes, waits and moves are applied at
                        // once, while dialogs, sounds and most spawns are skipped.
                        cameraMaxSpeedX = 1;
                        cameraMaxSpeedY = 1;
                    } else {
                        cameraMaxSpeedX = 140;
                        cameraMaxSpeedY = 140;
                    }
                    setFocusIndex(0, arg0 == 1);
                    scriptDone = true;
                    break;
                }
                case 5: {
                    // Operands are read inline, in the order x, y, unit type, delay; findUnit is
                    // then called with y before x.
                    int x = scr[pc++] + 1;
                    int y = scr[pc++] + 1;
                    int ut = scr[pc++];
                    cameraMaxSpeedY = scr[pc++];
                    cameraMaxSpeedX = 140;
                    int found = findUnit(y, x, ut);
                    if (dead && found >= 0) {
                        cameraMaxSpeedY = 1;
                        cameraMaxSpeedX = 1;
                    }
                    setFocusIndex(found, false);
                    if (found >= 0) {
                        effectTimers[op]++;
                        effectCount++;
                    }
                    scriptDone = true;
                    break;
                }
                case 6: {
                    effectTimers[op]++;
                    effectCount++;
                    flags[8] |= 0x8;
                    flags[10] = 0xff;
                    break;
                }
                case 8: {
                    int numToSteal = scr[pc++];
                    boolean placeNear = (scr[pc++] == 1);
                    int unit = scr[pc++];
                    effectTimers[op]++;
                    effectCount++;

                    // At most four units are taken per opcode, whatever the script asks for.
                    if (numToSteal > 4)
                        numToSteal = 4;
                    for (int i = 0; i < numToSteal; i++) {
                        int objectIndex = spawnTracked(unit, dead);
                        // A failed take skips that slot but still uses up one of the iterations.
                        if (objectIndex < 0)
                            continue;

                        if (placeNear) {
                            // Stolen units fan out from entry 0: slot s sits (s/2+1)*256 above it,
                            // even slots to the right and odd slots to the left. For example, slot
                            // 3 is 512 above and two steps to the left.
                            int clippingVal = (units[objectIndex * 24 + 17] / 2 + 1) << 8;
                            // The step is the mean of both sprite widths plus half of
                            // spriteInfo[26], then multiplied by 32 (<<10, /32). For example,
                            // widths 20 and 16 with spriteInfo[26] of 10 give (20+16+5)>>1 = 20,
                            // then 640.
                            int heightVal = (short) (entityTemplates[(units[9] - 1) * 17 + 0]
                                    & 0xffff) * 11 + 4;
                            heightVal = GameMidlet.spriteInfo[heightVal];
                            heightVal += GameMidlet.spriteInfo[(short) (entityTemplates[(units[objectIndex * 24 + 9] - 1) * 17 + 0]
                                    & 0xffff) * 11 + 4];
                            heightVal += GameMidlet.spriteInfo[26] >> 1;
                            heightVal >>= 1;
                            heightVal <<= 10;
                            heightVal /= 32;

                            units[objectIndex * 24 + 1] = units[1]
                                    - clippingVal;
                            if (units[objectIndex * 24 + 17] % 2 == 0)
                                units[objectIndex * 24 + 0] = units[0] + heightVal
                                        * ((units[objectIndex * 24 + 17] >> 1) + 1);
                            else
                                units[objectIndex * 24 + 0] = units[0] - heightVal
                                        * ((units[objectIndex * 24 + 17] >> 1) + 1);
                        } else {
                            units[objectIndex * 24 + 21] |= 0x80;
                        }
                    }
                    break;
                }
                case 9: {
                    if (dead)
                        arg0 = 1;
                    effectTimers[op]++;
                    effectCount++;
                    // The upper 16 bits of playerState[3] are replaced and the lower 16 kept. For
                    // example, state 2 gives 0x0002xxxx.
                    playerState[3] &= 0xffff;
                    playerState[3] |= (arg1 << 16) & 0xffff0000;
                    respawnPlayer(arg0 == 1);
                    break;
                }

                case 10: {
                    int subtype = scr[pc++];
                    int unit = scr[pc++];
                    int param = scr[pc++];
                    if (dead)
                        param = 1;
                    int index = findObjectByRef(subtype);
                    if (index >= 0) {
                        effectTimers[op]++;
                        effectCount++;
                        // activeCount drops only when the object was found.
                        activeCount--;
                        setObjectState(index, unit, param);
                    }
                    break;
                }

                case 12: {
                    int state = scr[pc++];
                    if (!dead) {
                        effectTimers[op]++;
                        effectCount++;
                        playerState[3] &= 0xffff;
                        playerState[3] |= (state << 16) & 0xffff0000;
                        // Without damage, the unit walks to the map centre through the target
                        // fields and flag 0x20; with damage, its x jumps there directly.
                        units[7] = (levelWidthTiles >> 1) << 10;
                        units[8] = units[1];
                        units[21] |= 0x20;

                    } else {
                        units[0] = (levelWidthTiles >> 1) << 10;
                    }

                    break;
                }
                case 13:
                    if (!dead) {
                        adjustSpeed(currentUnit, -0x05000);
                        dispatchAction(currentUnit, arg0);
                    }
                    break;
                case 14:
                    spawnBurst(arg0, arg1, arg2, arg3);
                    break;
                case 15: {
                    int state = scr[pc++];
                    int action = scr[pc++];
                    if (dead)
                        state = 1;
                    effectTimers[op]++;
                    effectCount++;
                    playerState[3] &= 0xffff;
                    playerState[3] |= (state << 16) & 0xffff0000;
                    applyPlayerAction(action);
                    break;
                }
                case 16:
                    startWaves(true);
                    break;
                case 17:
                    clearWaveFlag();
                    break;
                case 18:
                    if (!dead) {
                        effectTimers[op]++;
                        effectCount++;
                        spawnEnemyRow();
                    }
                    break;
                case 19: {
                    // arg0 packs map x in its high byte and map y in its low byte, each signed and
                    // then +1. For example, 0x0304 gives x 4 and y 5.
                    int mapX = (byte) (arg0 >> 8 & 0xff) + 1;
                    int mapY = (byte) (arg0 & 0xff) + 1;
                    int index = findUnit(mapY, mapX, 1);
                    if (!dead && index >= 0) {
                        effectTimers[op]++;
                        effectCount++;
                        placeUnit(0, 2, index, mapX, arg1, arg2, arg3);
                    }
                    break;
                }
                case 20:
                    if (!dead) {
                        for (int i = 0; i < arg0; i++) {
                            effectTimers[op]++;
                            effectCount++;
                        }
                        GameMidlet.playSound(15);
                        GameMidlet.playSoundRepeat(15);
                        spawnProjectile(units[0], units[1],
                                (byte) (entityTemplates[(units[9] - 1) * 17 + 14] & 0xff), 0,
                                (short) ((units[6] & 0xffff0000) >> 16), arg0,
                                -1,
                                units[2] - 1, 1);
                    }
                    break;
                case 21: {
                    int horPos = arg0 + 1;
                    int verPos = 2;
                    int unitType = arg1;
                    // The arguments here are horizontal first and fixed vertical 2, unlike the
                    // y-first calls elsewhere.
                    int index = findUnit(horPos, verPos, unitType);
                    flags[4] = index;
                    if (index < 0)
                        break;

                    // The target lands on the far side of entry 0 from where the unit stands,
                    // offset by its scaled sprite width plus 256.
                    if (units[index * 24 + 0] < units[0])
                        units[index * 24 + 7] = units[0]
                                - ((GameMidlet.spriteInfo[(short) (entityTemplates[(units[9] - 1) * 17 + 0]
                                & 0xffff) * 11 + 4] << 10) / 32) - 256;
                    else
                        units[index * 24 + 7] = units[0]
                                + ((GameMidlet.spriteInfo[(short) (entityTemplates[(units[9] - 1) * 17 + 0]
                                & 0xffff) * 11 + 4] << 10) / 32) + 256;
                    // Bit 0x2 is counted off activeCount once and then cleared, so a second
                    // run does not count it again.
                    if ((units[index * 24 + 21] & 0x2) == 0x2) {
                        activeCount--;
                        units[index * 24 + 21] -= 0x2;
                    }
                    if (dead)
                        units[index * 24 + 1] = units[1] - 512
                                - ((GameMidlet.spriteInfo[(short) (entityTemplates[(units[9] - 1) * 17 + 0]
                                & 0xffff) * 11 + 5] << 10) / 32);
                    else {
                        units[index * 24 + 8] = units[1] - 512
                                - ((GameMidlet.spriteInfo[(short) (entityTemplates[(units[9] - 1) * 17 + 0]
                                & 0xffff) * 11 + 5] << 10) / 32);
                        units[index * 24 + 21] |= 0x20;
                    }
                    units[index * 24 + 21] |= 0x10000;
                    units[index * 24 + 10] = entityTemplates[(units[index * 24 + 9] - 1)
                            * 17 + 7];
                    units[index * 24 + 6] = 180;
                    // Only the upper half of field 15 is set to 0xf; the lower half is kept.
                    units[index * 24 + 15] &= 0x0000ffff;
                    units[index * 24 + 15] |= 0x000f0000;
                    units[index * 24 + 11] = entityTemplates[(units[index * 24 + 9] - 1) * 17
                            + 8];
                    break;
                }
                case 23: {
                    int mapX1 = scr[pc++] + 1;
                    int mapY1 = scr[pc++] + 1;
                    int ut1 = scr[pc++];
                    int mapX2 = scr[pc++] + 1;
                    int mapY2 = scr[pc++] + 1;
                    int ut2 = scr[pc++];
                    int hor2 = (short) (((scr[pc++] << 8) & 0xff00) | (scr[pc++] & 0xff));
                    int ver2 = (short) (((scr[pc++] << 8) & 0xff00) | (scr[pc++] & 0xff));
                    int state = (short) (((scr[pc++] << 8) & 0xff00) | (scr[pc++] & 0xff));
                    if (dead)
                        state = 1;
                    int index1 = findUnit(mapY1, mapX1, ut1);
                    int index2 = findUnit(mapY2, mapX2, ut2);
                    if (index1 >= 0 && index2 >= 0) {
                        effectTimers[op]++;
                        effectCount++;
                        setUnitPosition(index1, mapX1, index2, mapX2, hor2,
                                ver2);
                        units[index1 * 24 + 10] = state;
                    }

                    break;
                }
                case 24:
                    if (!dead) {
                        for (int i = 0; i < arg0; i++) {
                            effectTimers[op]++;
                            effectCount++;
                        }

                        // The action speed and counters both scale with arg0, which is counted
                        // once per unit of arg0.
                        spawnAttacks(currentUnit, true, arg0,
                                (short) ((units[currentUnit * 24 + 6] & 0xffff0000) >> 16),
                                2, 0);
                    }
                    break;
                case 25: {
                    int pri = scr[pc++];
                    int sec = scr[pc++];
                    if (dead)
                        pri = 1;
                    // The operands are already consumed, so leaving early keeps pc aligned.
                    if (currentUnit < 0)
                        break;
                    effectTimers[op]++;
                    effectCount++;
                    units[currentUnit * 24 + 10] = pri;
                    setObjectMode(sec);
                    break;
                }

                case 32: {
                    int unit = scr[pc++] + 1;
                    if (dead)
                        break;
                    effectTimers[op]++;
                    effectCount++;
                    int val = upgradeTable[playerState[2]][3];
                    // The table value is stored in both halves. For example, 300 becomes
                    // 0x012C012C.
                    playerState[15] = val & 0xffff | val << 16 & ~0xffff;
                    switch (unit) {
                        case 2:
                            updateMoveState(0, 1);
                            break;
                        case 3:
                            updateAttackState(0, 1);
                            break;
                        case 4:
                            updateSpecialState(0, 1);
                            break;
                        case 5:
                            updateJumpState(0, 1);
                            break;
                        case 10:
                            updateMoveState(0, 2);
                            break;
                    }
                    break;
                }
                case 33: {
                    int msg = scr[pc++] + 1;
                    // The operand byte is read before the damaged check so pc stays aligned.
                    if (dead)
                        break;
                    String s = "";

                    // Messages 1..7 build "title: \n body"; any other value leaves the hint text
                    // empty.
                    switch (msg) {
                        case 1:
                            s = (GameMidlet.getText(67)) + ": \n" + " " + (GameMidlet.getText(0x20004));
                            break;
                        case 2:
                            s = (GameMidlet.getText(74)) + ": \n" + " " + (GameMidlet.getText(0x20008));
                            break;
                        case 3:
                            s = (GameMidlet.getText(65)) + ": \n" + " " + (GameMidlet.getText(0x20003));
                            break;
                        case 4:
                            s = (GameMidlet.getText(69)) + ": \n" + " " + (GameMidlet.getText(0x20005));
                            break;
                        case 5:
                            s = (GameMidlet.getText(72)) + ": \n" + " " + (GameMidlet.getText(0x20007));
                            break;
                        case 6:
                            s = (GameMidlet.getText(75)) + ": \n" + " " + (GameMidlet.getText(0x20009));
                            break;
                        case 7:
                            s = (GameMidlet.getText(66)) + ": \n" + " " + (GameMidlet.getText(0x20006));
                            break;

                    }
                    // The text is wrapped 30 pixels narrower than the screen.
                    bubbleLines = GameMidlet.wrapText(s, fonts[3], screenWidth - 30, 0);
                    showBubble(-1, 0, -1);
                    playerState[9] = msg;
                    effectTimers[op]++;
                    effectCount++;
                    break;
                }
                case 34: {
                    int y = scr[pc++];
                    y++;
                    int subnit = scr[pc++];
                    int p1 = scr[pc++];
                    int p2 = scr[pc++];
                    if (dead)
                        p2 = 1;
                    effectTimers[op]++;
                    effectCount++;
                    int index = findUnit(y, 2, subnit);
                    setObjectState(index, p1, p2);
                    break;
                }
                case 35: {
                    // Jump targets are absolute offsets into this script's bytes.
                    pc = arg0;
                    break;
                }
                case 36: {
                    // Conditional jumps pop one value and leave it popped whether or not they
                    // jump.
                    tos--;
                    if (task[tos] != 0)
                        pc = arg0;
                    break;
                }
                case 37: {
                    tos--;
                    if (task[tos] == 0)
                        pc = arg0;
                    break;
                }

                case 38: {
                    tos--;
                    if (task[tos] < arg0)
                        pc = arg1;
                    break;
                }
                case 39: {
                    tos--;
                    if (task[tos] > arg0)
                        pc = arg1;
                    break;
                }
                case 40: {
                    tos--;
                    if (task[tos] == arg0)
                        pc = arg1;
                    break;
                }
                case 41: {
                    tos--;
                    if (task[tos] != arg0)
                        pc = arg1;

                    break;
                }
                case 43:
                    if (effectCount > 0) {
                        scriptDone = true;
                        // pc is rewound to this opcode's own byte so it is fetched again next
                        // call; this works only because 43 has no operands. effectActive also
                        // stops every other task until it is cleared.
                        pc--;
                        effectActive = true;
                    }
                    break;

                case 44:
                    if (dead) {
                        scriptDone = true;
                    } else {
                        // The operand n yields n times, resuming on call n+1. For example, 3
                        // yields three calls and continues on the fourth. A damaged player yields
                        // once and moves on.
                        arg0--;
                        if (arg0 >= 0) {
                            fetchNext = false;
                            scriptDone = true;
                        }
                    }
                    break;
                case 45:
                    if (!dead) {
                        showPanel(arg0, arg1, arg2, true);
                        scriptDone = true;
                    }
                    break;
                case 48: {
                    if (arg0 == 1)
                        conditionMet = true;
                    else
                        conditionMet = false;
                    break;
                }
                case 49: {
                    createObject(arg0, arg1, true);
                    break;
                }
                case 50: {
                    int mapY = scr[pc++] + 1;
                    int subnit = scr[pc++];
                    int vMod = scr[pc++];
                    int index = findUnit(mapY, 2, subnit);
                    if (index >= 0)
                        units[index * 24 + 11] = (entityTemplates[(units[index * 24 + 9] - 1)
                                * 17 + 8] * vMod) / 100;
                    scriptDone = true;

                    break;
                }
                case 51: {
                    boolean hMod = (arg0 & 0x1) == 0x1;
                    boolean vMod = (arg0 & 0x2) == 0x2;
                    if (hMod || vMod) {
                        // The test excludes both entry 0 and the -1 "no unit" value.
                        if (currentUnit > 0) {
                            // The target starts at the unit's own position, so an axis whose bit
                            // is not set stays put.
                            units[currentUnit * 24 + 7] = units[currentUnit * 24 + 0];
                            units[currentUnit * 24 + 8] = units[currentUnit * 24 + 1];
                            if (hMod) {
                                units[currentUnit * 24 + 7] = units[0];
                            }
                            if (vMod) {
                                units[currentUnit * 24 + 8] = units[1];
                            }
                            // With both bits set, the target is raised by the scaled height of
                            // entry 0's sprite.
                            if (hMod && vMod) {
                                units[currentUnit * 24 + 8] -= (GameMidlet.spriteInfo[(short) (entityTemplates[(units[9] - 1) * 17 + 0] & 0xffff) * 11 + 5] << 10)
                                        / 32;
                            }

                            if (dead)
                                units[currentUnit * 24 + 10] = entityTemplates[(units[currentUnit * 24 + 9] - 1)
                                        * 17 + 7];
                            else {
                                units[currentUnit * 24 + 10] = 1;
                            }
                            units[currentUnit * 24 + 21] |= 0x20;
                            // Bit 2 also halts every script once the move is set up.
                            if ((arg0 & 0x4) == 0x4) {
                                units[currentUnit * 24 + 21] |= 0x40;
                                scriptsHalted = true;
                                scriptDone = true;
                            }
                        }
                    }
                    break;
                }
                case 52: {
                    int y = scr[pc++] + 1;
                    int s = scr[pc++];
                    int i = scr[pc++];
                    int v = (short) (((scr[pc++] << 8) & 0xff00) | (scr[pc++] & 0xff));
                    triggerAttack(s, y, 1 << i, v);
                    break;
                }
                case 54:
                    alignToCenter = scr[pc++] == 1;
                    break;
                case 55:
                    // This flag is inverted: byte 1 turns paging off.
                    dialogOpen = scr[pc++] != 1;
                    break;
                case 56: {
                    // This is the same three-byte value as opcode 45, read inline.
                    int arg5 = scr[pc++] << 16 & 0xff0000
                            | (short) ((scr[pc++] << 8) & 0xff00
                            | scr[pc++] & 0xff);
                    int dialogParam = scr[pc++];

                    if (!dead) {
                        showBubble(arg5, dialogParam, -1);
                    }
                    break;
                }
                case 57:
                    hideBubble();
                    break;
                case 64: {
                    int arg5 = scr[pc++] << 16 & 0xff0000
                            | (short) ((scr[pc++] << 8) & 0xff00
                            | scr[pc++] & 0xff);
                    if (!dead) {
                        showMessage(arg5);
                    }
                    break;
                }
                case 65: {
                    invincible = scr[pc++] == 1;
                    break;
                }
                case 66: {
                    int flag = scr[pc++];
                    if (!dead)
                        if (flag == 1)
                            bonusActive = true;
                        else
                            bonusActive = false;

                    break;
                }
                case 67: {
                    // byte bitfield
                    playerState[8] = ~(scr[pc++] << 1);
                    break;
                }
                case 68: {
                    // Both bytes are consumed even when damage skips the sound, keeping pc
                    // aligned.
                    int sound = scr[pc++];
                    boolean loop = scr[pc++] == 1;
                    if (!dead) {
                        GameMidlet.stopSounds();
                        GameMidlet.playSoundRepeat(sound);
                    }
                    break;
                }

                case 69: {
                    int sound = scr[pc++];
                    boolean loop = scr[pc++] == 1;
                    if (!dead)
                        GameMidlet.playSound(sound);
                    break;
                }
                case 70: {
                    // swap the positions of two units
                    int u1 = scr[pc++] + 1;
                    u1 = findUnit(u1, 2, scr[pc++]);
                    int u2 = scr[pc++] + 1;
                    u2 = findUnit(u2, 2, scr[pc++]);
                    if (u1 < 0 || u2 < 0)
                        break;

                    int x = units[u1 * 24 + 0];
                    int y = units[u1 * 24 + 1];
                    units[u1 * 24 + 0] = units[u2 * 24 + 0];
                    units[u1 * 24 + 1] = units[u2 * 24 + 1];
                    units[u2 * 24 + 0] = x;
                    units[u2 * 24 + 1] = y;

                    break;
                }
                case 71: {
                    GameMidlet.playSoundRepeat(4);
                    if (currentUnit >= 0)
                        units[currentUnit * 24 + 21] |= 0x2000000;
                    break;
                }
                case 80:
                    // Opcode 80 pops its right-hand value, and 81 takes it from the operand; both
                    // then pop the left-hand value.
                    tos--;
                    arg0 = task[tos];
                    // falls through
                case 81: {
                    tos--;
                    arg1 = task[tos];
                    int val = 0;
                    // The result is the sign of left minus right, pushed back in place of the
                    // popped value. For example, 5 against 3 pushes 1.
                    if (arg1 > arg0)
                        val = 1;
                    else if (arg1 < arg0)
                        val = -1;
                    task[tos++] = val;
                    break;
                }
                default:
                    break;
            }
            // Resetting op to 0 makes the next iteration or call fetch a new opcode.
            if (fetchNext)
                op = 0;

        } while (!scriptDone);



        if (reachedEnd) {
            // Clearing the active flag makes runLevelScript skip this task until it is restarted.
            task[0] = 0;

            if (task[1] >= unitScriptStart
                    && task[1] < unitScriptStart + unitScriptCount) {
                // Only entries 1..19 are scanned, and only the first one with both 0x10 and 0x08
                // is finished.
                for (int i = 1; i < MAX_UNITS; i++) {
                    if ((units[i * 24 + 21] & 0x18) == 0x18) {
                        refreshObjectState(i);
                        break;
                    }
                }
            }
            // These checks run after the unit-script check, so one ending can trigger both.
            if (task[1] == flags[5]) {
                onIntroFinished();
                if (currentUnit >= 0)
                    refreshObjectState(currentUnit);
            } else if (task[1] == flags[6])
                onWinOutroFinished();
            else if (task[1] == flags[17])
                onLoseOutroFinished();
        } else {
            // Only pc, op, arg0 and arg1 persist across a yield; arg2, arg3 and tos start from
            // task's stored values on the next call.
            task[2] = pc;
            task[3] = op;
            task[4] = arg0;
            task[5] = arg1;
        }
    }

	static GameMidlet midlet;



	static int coinCellMask = 0;
	static int damageTaken = 0;

	//camera attributes

	/**
	 * The shake offset applied last frame, removed at the start of updateCamera.
	 */
	static int shakeX = 0;
	static int shakeY = 0;

	//scores
	static int bestScoreMode1 = 0;
	static int bestLevelMode1 = 0;
	static int bestScoreMode3 = 0;
	static int bestScoreMode2 = 0;
	static int bestLevelMode2 = 0;

	static boolean levelRaised;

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
			units[(firstIdx * 24) + 14] = (((byte) (entityTemplates[((units[(firstIdx * 24) + 9] - 1) * 17) + 12] & 0xFF)) & 0xFFFF) | (0);
			units[(firstIdx * 24) + 10] = entityTemplates[((units[(firstIdx * 24) + 9] - 1) * 17) + 7];
			units[(firstIdx * 24) + 2] = 15;
			units[(firstIdx * 24) + 3] = 2;
			insertIntoDrawList(firstIdx, 2);
			units[(firstIdx * 24) + 22] &= 0xFFFF0000;
			units[(firstIdx * 24) + 22] |= (((short) GameMidlet.randomRange(0, 360)) & 0xFFFF);
			units[(firstIdx * 24) + 23] &= 0xFFFF0000;
			units[(firstIdx * 24) + 23] |= (((short) GameMidlet.randomRange(0, 360)) & 0xFFFF);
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
			int gap = ((GameMidlet.spriteInfo[((short) (entityTemplates[((units[(secondIdx * 24) + 9] - 1) * 17) + 0] & 0xFFFF)) * 11 + 5] << 10) / 32) + 2048;
			int dx = ((gap * GameMidlet.cosine(angle)) / 255);
			int dy = ((gap * GameMidlet.sine(angle)) / 255);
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
			units[(secondIdx * 24) + 14] = (((byte) (entityTemplates[((units[(secondIdx * 24) + 9] - 1) * 17) + 12] & 0xFF)) & 0xFFFF) | (0);
			units[(secondIdx * 24) + 10] = entityTemplates[((units[(secondIdx * 24) + 9] - 1) * 17) + 7];
			units[(secondIdx * 24) + 2] = 15;
			units[(secondIdx * 24) + 3] = 2;
			insertIntoDrawList(secondIdx, 2);
			units[(secondIdx * 24) + 22] &= 0xFFFF0000;
			units[(secondIdx * 24) + 22] |= (((short) GameMidlet.randomRange(0, 360)) & 0xFFFF);
			units[(secondIdx * 24) + 23] &= 0xFFFF0000;
			units[(secondIdx * 24) + 23] |= (((short) GameMidlet.randomRange(0, 360)) & 0xFFFF);
		}
		if (secondIdx >= 0 && (flags[8] & (1 | 2)) > 0) {
			units[(secondIdx * 24) + 10] = 20480;
		}
	}

	static void spawnEnemyRow() {
		int size = 61;
		int left = GameMidlet.randomRange(cameraX + (((screenWidth >> 1) - 20) << 10) / 32, cameraX + (((screenWidth >> 1) + 20) << 10) / 32);
		int top = cameraY - (GameMidlet.spriteInfo[676] << 10) / 32;
		int kind = -1;
		// Spawns six objects with types 5 to 9 and 11, skipping row 5. Only the last gets kind 7.
		// Each one is placed higher by the size read from data, plus 25 to 30 pixels.
		for (int row = 0; row <= 6; row++) {
			if (row == 6) {
				kind = 7;
			}
			if (row != 5) {
				spawnProjectile(left + ((GameMidlet.randomRange(-(size >> 1), size >> 1) << 10) / 32), top, 5 + row, -1, 0, 1, -1, 5, kind);
				top -= ((GameMidlet.spriteInfo[size * 11 + 5] + GameMidlet.randomRange(25, 30)) << 10) / 32;
				size++;
			}
		}
	}

	static void resetLevel() {
		// Centres the camera horizontally. levelWidthTiles is the level width in 1024-unit tiles, and one
		// pixel is 32 units.
		cameraX = (((levelWidthTiles << 10) - ((screenWidth << 10) / 32)) >> 1);
		cameraY = 3 * (levelHeightTiles << 10);
		clearObject(0);
		units[(0 * 24) + 0] = (((screenWidth >> 1) << 10) / 32) + cameraX;
		units[(0 * 24) + 1] = ((((3 * GameMidlet.spriteInfo[1303]) >> 1) << 10) / 32) + cameraY;
		units[(0 * 24) + 2] = 20;
		units[(0 * 24) + 9] = 1;
		units[(0 * 24) + 11] = ((upgradeTable[playerState[2]][5]));
		units[(0 * 24) + 10] = entityTemplates[((units[(0 * 24) + 9] - 1) * 17) + 7];
		units[(0 * 24) + 18] = 2;
		units[(0 * 24) + 14] = (((byte) (entityTemplates[((units[(0 * 24) + 9] - 1) * 17) + 12] & 0xFF)) & 0xFFFF) | (0);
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
		damageTaken = 0;
		coinCellMask = 0;
		insertIntoDrawList(0, 2);
	}

	static void updatePlayer() {
		boolean shielded = ((flags[8] & (1 | 2)) != 0);
		// At zero health the rest of the frame is skipped.
		if ((units[(0 * 24) + 11] <= 0) && invincible == false && (flags[8] & (2)) == 0) {
			endLevel(false);
			return;
		}
		int stateBits = units[(0 * 24) + 21] & 0x0000FF00;
		short moveSpeed = ((short) ((playerState[3] & 0xFFFF0000) >> 16));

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
				int damagePerStage = ((upgradeTable[playerState[2]][5]) / 4);
				if (invincible == false || shielded == false) {
					damageTaken += 5;
					playerState[6] = damageTaken / damagePerStage;
					if (playerState[6] > 4) {
						playerState[6] = 4;
					}
					units[(0 * 24) + 11] -= 5;
				}
				if (dead == false) {
					if (GameMidlet.isOptionEnabled(3)) {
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
		short coinProgress = ((short) (playerState[7] & 0x0000FFFF));
		int threshold = ((upgradeTable[playerState[2]][5]) / 8);
		if (coinProgress >= (threshold)) {
			if (((short) ((playerState[7] & 0xFFFF0000) >> 16)) < 8 && (invincible == false || shielded == false)) {
				int slot = ((short) ((playerState[7] & 0xFFFF0000) >> 16));
				// The leftover progress is kept. While 8 coins exist or no cell is free, progress
				// keeps accumulating.
				int remaining = coinProgress - threshold;

				int cellW = ((GameMidlet.spriteInfo[1379] << 1));
				int cellH = ((GameMidlet.spriteInfo[1380] << 1));
				int cols = screenWidth / cellW;
				int cellCount = cols * ((screenHeight - (GameMidlet.spriteInfo[1314])) / (cellH));
				if (((short) ((playerState[7] & 0xFFFF0000) >> 16)) < cellCount) {
					int pick = GameMidlet.randomInt(cellCount - ((short) ((playerState[7] & 0xFFFF0000) >> 16)));
					int chosen = -1;
					// pick the n-th free cell; used cells are marked in coinCellMask
					for (int n = 0; n < cellCount; n++) {
						// Each set bit of coinCellMask is a used cell, and chosen counts free cells
						// up to the pick-th one. Example: bits 0b101 and pick 0 select cell 1.
						// Cells are indexed row by row, so only the first 32 can be marked.
						if ((coinCellMask >> n & 1) == 0) {
							chosen++;
						}
						if (chosen == pick) {
							chosen = n;
							coinCellMask |= (1 << n);
							break;
						}
					}
					// The coin lands in the middle half of its cell, which is 2*data[1379] pixels
					// wide. Coin positions are screen pixels with x in the low half and y in the
					// high half.
					int coinX = (GameMidlet.randomInt(GameMidlet.spriteInfo[1379])) + (chosen % cols) * cellW + (GameMidlet.spriteInfo[1379] >> 1);
					int coinY = (GameMidlet.randomInt(GameMidlet.spriteInfo[1380])) + (chosen / cols) * cellH + (GameMidlet.spriteInfo[1380] >> 1);
					coinPositions[slot] = (((short) coinX) & 0xFFFF) | (((short) coinY) << 16 & 0xFFFF0000);
					slot++;
					playerState[7] = (((short) remaining) & 0xFFFF) | (((short) slot) << 16 & 0xFFFF0000);
					GameMidlet.playSound(13);
				}
			}
		}

		//move
		if (moveSpeed != 0) {
			int speed = stepForSpeed(moveSpeed);
			int angle = ((short) ((units[(0 * 24) + 6] & 0x0000FFFF)));

			int dx = 0;
			int dy = 0;
			if ((units[(0 * 24) + 21] & 0x20) == 0x20) {
				currentPos[0] = units[(0 * 24) + 0];
				currentPos[1] = units[(0 * 24) + 1];
				cursorPos[0] = units[(0 * 24) + 7];
				cursorPos[1] = units[(0 * 24) + 8];
				GameMidlet.subtractVectors(cursorPos, currentPos, moveVec);
				if (GameMidlet.vectorLength(moveVec) > speed) {
					GameMidlet.scaleVector(moveVec, speed, cursorPos);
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
		updateEffect(0);
		updateCamera();

		//attack
		if (units[(0 * 24) + 16] > 0 && playerState[13] < 100 && frameCounter % 3 == 0) {
			int template = units[(0 * 24) + 9]-1;
			int count = ((attackFrames[(template)].length / 5));
			computeBounds(0, 2, bounds);
			int found = 0;
			for (int n = 0; n < count; n++) {
				// A shot fires only if its mask has bit (playerState[4]-1) set, so playerState[4]
				// must be 1 or more.
				if (((attackFrames[template][((n * 5) + 2)] >> playerState[4] - 1) & 1) == 1) {
					spawnProjectile(bounds[0] + ((bounds[2] - bounds[0]) >> 1) + (attackFrames[template][((n * 5) + 0)] << 10) / 32, bounds[1] + ((bounds[3] - bounds[1]) >> 1) - (attackFrames[template][((n * 5) + 1)] << 10) / 32, (byte) (entityTemplates[((units[(0 * 24) + 9] - 1) * 17) + 14] & 0xFF), 0, (short) ((units[(0 * 24) + 6] & 0xFFFF0000) >> 16), 1, -1, units[(0 * 24) + 2] - 1, -1);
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
					int decay = playerState[13] * 2 / 100;
					if (decay == 0) {
						decay = 1;
					}
					playerState[13] -= decay;
				}
			}
		}

		//below half health
		if (((units[(0 * 24) + 11] * 100 / upgradeTable[playerState[2]][5]) < 50)) {
			int offsetY = (((GameMidlet.spriteInfo[((short) (entityTemplates[((units[(0 * 24) + 9] - 1) * 17) + 0] & 0xFFFF)) * 11 + 5] - 14) << 10) / 32);
			spawnProjectile(units[(0 * 24) + 0], units[(0 * 24) + 1] - offsetY, (byte) ((entityTemplates[((units[(0 * 24) + 9] - 1) * 17) + 14] >> 8) & 0xFF), 0, GameMidlet.randomRange((((short) ((units[(0 * 24) + 6] & 0xFFFF0000) >> 16)) - 20), (((short) ((units[(0 * 24) + 6] & 0xFFFF0000) >> 16)) + 20)), 1, -1, units[(0 * 24) + 2] - 1, -1);
		}

		GameMidlet.animateObject(2, 0);
		if (((short) (units[(0 * 24) + 14] & 0x0000FFFF)) == ((byte) ((
				entityTemplates[((units[(0 * 24) + 9] - 1) * 17) + 12] & 0xFF)))
				&& ((short) (units[(0 * 24) + 13] & 0x0000FFFF)) == 0) {
			updateSway(0);
		}

		//recharge
		short energy = ((short) (playerState[15] & 0x0000FFFF));
		if (frameCounter % 8 == 0) {
			if (((short) (units[(0 * 24) + 13] & 0x0000FFFF)) == 0
					&& energy < ((short) ((playerState[15] & (0xFFFF0000)) >> 16))) {
				// Refills 1% of the missing energy plus 1, capped at the maximum. Example: 40 of
				// 100 gives 41, and 0 of 300 gives 4.
				int newEnergy = energy + ((((short) ((playerState[15] & (0xFFFF0000)) >> 16)) - energy) * 1 / 100 + 1);
				if (newEnergy > ((short) ((playerState[15] & (0xFFFF0000)) >> 16))) {
					newEnergy = ((short) ((playerState[15] & (0xFFFF0000)) >> 16));
				}
				playerState[15] &= 0xFFFF0000;
				playerState[15] |= (((short) newEnergy) & 0xFFFF);
			}
		}
	}

	static void respawnPlayer(boolean reset) {
		flags[8] |= 0x040;

		units[(0 * 24) + 0] = ((levelWidthTiles >> 1) << 10);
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
			if (barsMode > 0) {
				units[(0 * 24) + 8] += ((screenHeight >> 1) - ((3 * GameMidlet.spriteInfo[1303]) >> 1) << 10) / 32;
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
			units[(0 * 24) + 7] = ((levelWidthTiles) << 10) + (1 << 12);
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
			levelRaised = false;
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
					levelRaised = true;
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
			if (activeTemplateCount < 9 && score % 15 == 0) {
				entityTemplates[((2 + activeTemplateCount) * 17) + 10] |= 1;
				entityTemplates[((2 + activeTemplateCount) * 17) + 11] = 1;
				activeTemplateCount++;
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
		cameraX -= shakeX;
		cameraY -= shakeY;

		int centerX = ((((screenWidth >> 1) << 10) / 32));
		int centerY = (((((3 * GameMidlet.spriteInfo[1303]) >> 1) << 10) / 32));

		int maxX = ((levelWidthTiles << 10) - ((screenWidth << 10) / 32));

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
				cameraX += stepForSpeed(cameraMaxSpeedX);
				if (cameraX >= targetX) {
					cameraX = targetX;
					xSettled = true;
				}
			} else if (cameraX > targetX) {
				cameraX -= stepForSpeed(cameraMaxSpeedX);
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
				if (focusIndex == 0 && (barsMode == 0 || barsMode == 3)) {
					targetY = (units[(focusIndex * 24) + 1] - centerY);
				} else {
					// Puts the focus 5/8 of the way down the screen. Example: at a height of 320
					// that is 160 + 40 = 200 pixels below the top.
					targetY = ((units[(focusIndex * 24) + 1]
							- (((screenHeight >> 1) << 10) / 32)
							- (((screenHeight >> 2 >> 1) << 10) / 32)));
				}
				int speedY = stepForSpeed(cameraMaxSpeedY);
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
		shakeX = 0;
		shakeY = 0;
		if (playerState[5] > 0) {
			// The offset is up to ±playerState[5] pixels, and it shrinks as that timer counts down
			// from 16.
			shakeX = ((GameMidlet.randomRange(-playerState[5], playerState[5]) << 10) / 32);
			shakeY = ((GameMidlet.randomRange(-playerState[5], playerState[5]) << 10) / 32);
			cameraX += shakeX;
			cameraY += shakeY;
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


	static boolean labelsReady = false;
	static int panelX = 0;
	static int panelY = 0;
	static int panelW = 0;
	static int panelH = 0;
	static int panelTextHeight = 0;
	static int portraitSprite = 0;
	static int portraitSide = 0;
	static int thumbLength = 0;
	static int scrollSpeed = 0;
	static boolean scrollable = false;

	static boolean panelOpen = false;

	static int bubbleAlign = 0;
	static int bubbleTextId = 0;
	static int bubbleTimer = -1;

	static String[] panelLines = null;

	static String message = "";
	static int messageId = 0;

	static int[] otherBounds = new int[5];


	static void showPanel(int portraitSprite, int textId, int side, boolean fresh) {
		panelOpen = true;
		scrollable = false;
		portraitSide = side;
		GameCanvas.portraitSprite = portraitSprite;
		if (fresh) {
			labelsReady = true;
			scriptsHalted = true;
		}
		scrollSpeed = 0;
		int leftPad = 5;
		int rightPad = 5;
		if (portraitSide == 0) {
			// Space for the portrait sprite (width at +4 of its 11-word entry) is kept on the side
			// it is drawn.
			leftPad += GameMidlet.spriteInfo[(portraitSprite * 11) + 4];
		} else if (portraitSide == 1) {
			rightPad += GameMidlet.spriteInfo[(portraitSprite * 11) + 4];
		}
		panelX = leftPad;
		panelW = screenWidth - panelX - rightPad;
		panelLines = GameMidlet.wrapText(
		    GameMidlet.getText(textId), fonts[3], panelW - 25, 0);
		panelTextHeight = GameMidlet.fontHeight(3) * panelLines.length;
		panelH = panelTextHeight + 9 + 9;
		// Counts how many text lines fit in a quarter of the screen less 18 px of padding,
		// rounding up when the remainder is more than half a line. With height 320 and font 14:
		// 62/14 = 4 rows, remainder 6 is not over 7, so maxH = 4*14+18 = 74.
		int rows = (((screenHeight >> 2) - 9 - 9) / GameMidlet.fontHeight(3));
		if ((((screenHeight >> 2) - 9 - 9) %  GameMidlet.fontHeight(3)) > (GameMidlet.fontHeight(3) >> 1)) {
			rows++;
		}
		int maxH = (rows * GameMidlet.fontHeight(3) + 9 + 9);
		if (panelH > maxH) {
			panelH = maxH;
			scrollable = true;
		}
		// spriteData[1325] is entry 120*11+5, the height of corner sprite 120. The panel is never
		// shorter than two corners.
		if (panelH < (GameMidlet.spriteInfo[1325]) * 2) {
			panelH = (GameMidlet.spriteInfo[1325]) * 2;
			scrollable = false;
		}
		panelY = screenHeight - panelH - 5;

		if (scrollable) {
			// size of the scroll bar thumb
			int inner = panelH - 18;
			// Thumb length is inner*inner/panelTextHeight, taken through a truncated percentage. With
			// inner 56 and panelTextHeight 140 that is 40 %, so 22 px. panelTextHeight is nonzero here
			// because scrollable needs the text to be taller than the visible rows.
			thumbLength = inner * 100 / panelTextHeight;
			thumbLength = (inner * thumbLength / 100);
			if (thumbLength < 2) {
				thumbLength = 2;
			}
		}
		// A new panel always starts scrolled to the top.
		GameMidlet.scrollOffsets[22] = 0;
		GameMidlet.setTextArea(5, panelX + 12, panelY + 9,
		    panelW - 25, panelH - 18, 33);
	}

	static void closePanel() {
		panelOpen = false;
		if (labelsReady) {
			scriptsHalted = false;
		}
		resetKeys();
		clearStates();
	}

	static void renderPanel(Graphics graphics) {
		drawFrame(graphics, 0, screenHeight - (screenHeight >> 2),
		    screenWidth, screenHeight >> 2);
		GameMidlet.drawTextArea(panelLines, 5, 3, graphics, colors[8], colors[4]);
	}

	static void drawFrame(Graphics graphics, int x, int y, int w, int h) {
		final short borderW = GameMidlet.spriteInfo[1324];
		final short borderH = GameMidlet.spriteInfo[1325];
		final short flagsVal = GameMidlet.spriteInfo[(portraitSprite * 11) + 3];
		int offX = 0;
		int offY = 0;
		if (portraitSide == 0) {
			if (portraitSprite >= 100 && portraitSprite <= 114) {
				GameMidlet.drawSprite(graphics, 0, screenHeight, (121), 0, 0);
			}
			// The portrait is shifted by its full or half width and height depending on bits 8/4,
			// 1, 16 and 2 of its flag word.
			if ((flagsVal & 8) > 0) {
				offX = 0 + GameMidlet.spriteInfo[(portraitSprite * 11) + 4];
			} else if ((flagsVal & 1) > 0) {
				offX = 0 + (GameMidlet.spriteInfo[(portraitSprite * 11) + 4] >> 1);
			}
			if ((flagsVal & 16) > 0) {
				offY = 0 - GameMidlet.spriteInfo[(portraitSprite * 11) + 5];
			} else if ((flagsVal & 2) > 0) {
				offY = 0 - (GameMidlet.spriteInfo[(portraitSprite * 11) + 5] >> 1);
			}
			
			GameMidlet.drawSprite(graphics, 0 + offX, screenHeight + offY,
			    portraitSprite, 0, 0);
		} else {
			if (portraitSprite >= 100 && portraitSprite <= 114) {
				if (portraitSprite >= 105) {
					GameMidlet.drawSprite(graphics, screenWidth, screenHeight,
					    (123), 0, 0);
				} else {
					GameMidlet.drawSprite(graphics, screenWidth, screenHeight,
					    (122), 0, 0);
				}
			}
			if ((flagsVal & 4) > 0) {
				offX = 0 - GameMidlet.spriteInfo[(portraitSprite * 11) + 4];
			} else if ((flagsVal & 1) > 0) {
				offX = 0 - (GameMidlet.spriteInfo[(portraitSprite * 11) + 4] >> 1);
			}
			if ((flagsVal & 16) > 0) {
				offY = 0 - GameMidlet.spriteInfo[(portraitSprite * 11) + 5];
			} else if ((flagsVal & 2) > 0) {
				offY = 0 - (GameMidlet.spriteInfo[(portraitSprite * 11) + 5] >> 1);
			}
			GameMidlet.drawSprite(graphics, screenWidth + offX, screenHeight + offY,
			    portraitSprite, 0, 0);
		}

		GameMidlet.resetClip(graphics);
		graphics.setColor(colors[7]);
		// Two overlapping fills cover the body but leave the borderW x borderH corners empty for
		// the corner sprites drawn below.
		graphics.fillRect(panelX + borderW, panelY,
		    panelW - (borderW << 1), panelH);
		graphics.fillRect(panelX, panelY + borderH,
		    panelW, panelH - (borderH << 1));

		graphics.setColor(colors[20]);
		graphics.drawLine(panelX + borderW, panelY,
		    panelX + panelW - borderW, panelY);
		graphics.setColor(colors[21]);
		graphics.drawLine(panelX + borderW, panelY + 5 + 1, 
		    panelX + panelW - borderW, panelY + 5 + 1);
		graphics.setColor(colors[22]);
		graphics.fillRect(panelX + borderW, panelY + 1,
		    panelW - (2 * borderW), 5);
		graphics.setColor(colors[23]);
		graphics.drawLine(panelX + borderW, panelY + panelH - 5 - 2,
		    panelX + panelW - borderW, panelY + panelH - 5 - 2);
		graphics.setColor(colors[22]);
		graphics.drawLine(panelX + borderW, panelY + panelH - 1,
		    panelX + panelW - borderW, panelY + panelH - 1);
		graphics.setColor(colors[24]);
		graphics.fillRect(panelX + borderW, panelY + panelH - 5 - 1,
		    panelW - (2 * borderW), 5);

		graphics.setColor(colors[25]);
		graphics.drawLine( panelX, panelY + borderH, 
		   panelX, panelY + panelH - borderH);
		graphics.setColor(colors[21]);
		graphics.drawLine(panelX + 5 + 1, panelY + borderH, 
		    panelX + 5 + 1, panelY + panelH - borderH);
		graphics.setColor(colors[26]);
		graphics.fillRect(panelX + 1, panelY + borderH,
		    5, panelH - (2 * borderH));
		graphics.setColor(colors[23]);
		graphics.drawLine(panelX + panelW - 5 - 2, panelY + borderH,
		    panelX + panelW - 5 - 2, panelY + panelH - borderH);
		graphics.setColor(colors[21]);
		graphics.drawLine(panelX + panelW - 1, panelY + borderH, 
		    panelX + panelW - 1, panelY + panelH - borderH);
		graphics.setColor(colors[25]);
		graphics.fillRect(panelX + panelW - 5 - 1, panelY + borderH,
		    5, panelH - (2 * borderH));

		GameMidlet.drawSprite(graphics, panelX, panelY, 120, 0, 0);
		GameMidlet.drawSprite(graphics, panelX, panelY + panelH - borderH,
		    120, 0, 16);
		GameMidlet.drawSprite(graphics, panelX + panelW - borderW, panelY,
		    120, 0, 1);
		GameMidlet.drawSprite(graphics, panelX + panelW - borderW, panelY + panelH - borderH,
		    120, 0, 17);

		if (scrollable) {
			GameMidlet.resetClip(graphics);
			graphics.setColor(colors[6]);
			// The 2 px bar sits inside the 25 px that showPanel keeps free beside the text, which
			// ends at panelX+panelW-13.
			int barX = panelX + panelW - 13 + 2;
			int barY = panelY + 9;
			int barH = panelH - 18;
			graphics.fillRect(barX, barY, 2, barH);
			graphics.setColor(colors[5]);
			// Scroll position as a percentage of the scroll range. The offset runs from 0 down to
			// -(panelTextHeight - inner), so with panelTextHeight 140 and panelH 74 the range is 84. An
			// offset of -42 gives 50, and with barH 56 and thumb 22 the thumb sits (56-22)*50/100
			// = 17 px down. The divisor is positive whenever scrollable is set.
			int pos = GameMidlet.scrollOffsets[22] * (-1) * 100
			    / ((panelTextHeight - panelH + 18));
			int thumbY = (barH - thumbLength) * pos / 100;
			graphics.fillRect(barX, (panelY + 9) + thumbY, 2,
			    (thumbLength));
		}
	}

	static void updateScroll() {
		if (isActive(11)) {
			closePanel();
		}
		if (scrollable) {
			boolean moved = false;
			// scrollSpeed grows by 1 per call while a key is held, is
			// capped at ±4, and drops to 0 on release or at either end.
			if (isActive(0)) {
				scrollSpeed++;
				moved = true;
			}
			if (isActive(1)) {
				scrollSpeed--;
				moved = true;
			}
			if (moved == false) {
				scrollSpeed = 0;
			}
			if (moved) {
				if (scrollSpeed > 4) {
					scrollSpeed = 4;
				} else if (scrollSpeed < -4) {
					scrollSpeed = -4;
				}
				GameMidlet.scrollOffsets[22] += scrollSpeed;
				if (GameMidlet.scrollOffsets[22] > 0) {
					GameMidlet.scrollOffsets[22] = 0;
					scrollSpeed = 0;
				} else if (GameMidlet.scrollOffsets[22] < -(panelTextHeight - panelH + 18)) {
					GameMidlet.scrollOffsets[22] = (short) (-(panelTextHeight - panelH + 18));
					scrollSpeed = 0;
				}
			}
		}
	}

	static void showBubble(int textId, int align, int timer) {
		flags[8] |= 0x200;
		bubbleAlign = align;
		bubbleTextId = textId;
		bubbleTimer = timer;
		// A textId of -1 reuses the lines wrapped by an earlier call, which must have set them.
		if (textId != -1) {
			bubbleLines = GameMidlet.wrapText(GameMidlet.getText(
			    bubbleTextId), fonts[3], (screenWidth - 30) - 0, 0);
		}
		int height = bubbleLines.length * GameMidlet.fontHeight(3);
		int y;
		if (align == 0) {
			y = (screenHeight >> 2) - (height >> (0x1));
		} else {
			y = (screenHeight - height) >> 1;
		}
		// Keeps the bubble at least 15 px below the top edge.
		if (y < 15) {
			y = 15;
		}
		GameMidlet.setTextArea(6, 15, y,
		    screenWidth - 30, height + 2, 164);
	}

	static void hideBubble() {
		// Subtracting 512 clears the bit only because it was just checked to be set.
		if ((flags[8] & 0x200) == 512) {
			flags[8] -= 512;
			bubbleLines = null;
		}
	}

	static void drawBubble(Graphics graphics, boolean force) {
		// && binds tighter than ||, so force draws even when the bubble flag is clear or the lines
		// are null.
		if (force || (flags[8] & 0x200) == 512 && bubbleLines != null) {
			int color = colors[15];
			if (bubbleAlign == 0) {
				color = colors[14];
			}
			GameMidlet.drawTextArea(bubbleLines, 6, 3, graphics,
			    color, colors[3]);
			// The timer counts draw calls, not time. A timer of 0 or less keeps the bubble until
			// hideBubble.
			if (bubbleTimer > 0) {
				bubbleTimer--;
				if (bubbleTimer == 0) {
					hideBubble();
				}
			}
		}
	}

	static void showMessage(int id) {
		messageId = id;
		message = GameMidlet.getText(messageId);
		flags[8] |= 0x400;
		GameMidlet.setAreaOffset(7, -2, 0);
		GameMidlet.setAreaDelay(7, 20);
		GameMidlet.setTextArea(7, 5 + GameMidlet.spriteInfo[1302],
		    screenHeight - ((GameMidlet.spriteInfo[1303] + GameMidlet.fontHeight(3)) >> 1),
		    screenWidth - (GameMidlet.spriteInfo[1302] + GameMidlet.spriteInfo[1313]) - 10,
		    GameMidlet.fontHeight(3) + 2, 17);
	}

	static void drawMessage(Graphics graphics) {
		if ((flags[8] & 0x400) == 1024) {
			GameMidlet.drawTextLine(message, 7, 3, graphics, 
			    colors[8], colors[6]);
		}
	}

	static boolean intersects(int unit1, int kind1, int unit2, int kind2) {
		// Each pair is (unit, kind) as computeBounds takes them, not coordinates. Both shared
		// bounds arrays are overwritten.
		for (int k = 0; k < 2; k++) {
			computeBounds(k == 0 ? unit1 : unit2, k == 0 ? kind1 : kind2,
			    (k == 0 ? bounds : otherBounds));
		}
		return rectsOverlap(bounds, otherBounds);
	}

	static boolean rectsOverlap(int[] a, int[] b) {
		// Rectangles with y up. Edges that merely touch count as overlapping.
		if (a[0] <= b[2] && a[1] >= b[3] && a[2] >= b[0] && a[3] <= b[1]) {
			return true;
		} else {
			return false;
		}
	}

	static boolean isOnScreen(int unit, int kind) {
		computeBounds(unit, kind, bounds);
		int margin = 10605;
		if (kind == 4) {
			margin = 0;
		}
		// top, bottom
		if ((bounds[1] < cameraY - margin && bounds[4] >= 90 && bounds[4] <= 270)
		||  (bounds[3] > cameraY + ((screenHeight << 10) / 32) && (bounds[4] < 90 || bounds[4] > 270))
			) {
			return false;
		}
		// left, right
		if ((bounds[2] < 0 && bounds[4] >= 180)
		||  (bounds[0] > levelWidthTiles << 10 && bounds[4] <= 180)) {
			// Units of kind 2 with flag 0x200 in word 21 are kept even when off either side.
			if (kind == 2 && (units[unit * 24 + 21] & 0x200) == 0x200) {
				return true;
			}
			return false;
		}
		return true;
	}

	static boolean isInView(int unit, int kind) {
		computeViewBounds(unit, kind, bounds);
		return (bounds[2] > 0 && bounds[0] < screenWidth && bounds[3] > 0
		    && bounds[1] < screenHeight);
	}

	// Bounds in world units: sprite pixel sizes are scaled by (<< 10) / 32.
	static void computeBounds(int unit, int kind, int[] out) {
		if (out != null) {
			switch (kind) {
			case 3:
				final int w = ((GameMidlet.spriteInfo[(enemyData[((unit) * 9) + 7] * 11) + 4] << 10) / 32);
				final int h = ((GameMidlet.spriteInfo[(enemyData[((unit) * 9) + 7] * 11) + 5] << 10) / 32);
				out[0] = (enemyData[((unit) * 9) + 0]) - (w >> 1);
				// Enemy y is the bottom edge and moves down by scrollFrames steps, so the stored y
				// is the position at frame 0.
				out[1] = (enemyData[((unit) * 9) + 1] 
				    - (scrollFrames * stepForSpeed(140 
				    + speedBonus(0, 3)))) + h;
				out[2] = (out[0]) + w;
				out[3] = (out[1]) - h;
				out[4] = 180;
				break;
			case 4:
				// Actor types 32 and 33 get a strip hanging from the target unit rather than a
				// sprite box. If the target is negative or has no template, out is left as it was.
				if (actors[(unit * 15) + 7] == 32 || actors[(unit * 15) + 7] == 33) {
					final int target = (actors[(unit * 15) + 8]);
					if (target >= 0 && units[target * 24 + 9] > 0) {
					final int targetHeight = ((GameMidlet.spriteInfo[(short) (entityTemplates[((units[target * 24 + 9] - 1) * 17) + 0] & 0xffff) * 11 + 5] << 10) / 32);
					final int step = stepForSpeed(
					    actors[(unit * 15) + 12])
					    * (projectileTypes[((actors[(unit * 15) + 7] - 1) * 5) + 0]
					    - (actors[(unit * 15) + 9]));
					int len = 2;
					if (actors[(unit * 15) + 7] == (0x21)) {
						len = projectileTypes[((actors[(unit * 15) + 7] - 1) * 5) + 0]
						    - (actors[(unit * 15) + 9]);
						if (len > 20) {
							len = 20;
						}
					}
					out[0] = (units[target * 24 + 0]
					    + (((units[target * 24 + 22]) & 0xffff0000) >> (16)))
					    - (((len << 10) / 32));
					out[1] = ((units[target * 24 + 1]
					    - (((units[target * 24 + 23]) & 0xffff0000) >> (16)))
					    - targetHeight);
					out[2] = out[0] + (((len << 10) / 32));
					out[3] = out[1];
					out[4] = actors[(unit * 15) + 6];

					// A heading between 90 and 270 extends the strip downward by step; any other
					// heading extends it upward.
					if (actors[(unit * 15) + 6] > 90 && actors[(unit * 15) + 6] < 270) {
						out[3] -= step;
					} else {
						final int neg = step * (-1);
						final int tmp = out[1];
						out[1] = out[3];
						out[3] = tmp;
						out[1] -= neg;
					}
					}
				} else {
					final int shotWidth = ((GameMidlet.spriteInfo[(projectileTypes[((actors[(unit * 15) + 7] - 1) * 5) + 2] * 11) + 4] << 10) / 32);
					final int shotHeight = ((GameMidlet.spriteInfo[(projectileTypes[((actors[(unit * 15) + 7] - 1) * 5) + 2] * 11) + 5] << 10) / 32);
					out[0] = actors[(unit * 15) + 0]
					    - (shotWidth >> 1);
					out[1] = actors[(unit * 15) + 1]
					    + (shotHeight >> 1);
					out[2] = (out[0]) + shotWidth;
					out[3] = (out[1]) - shotHeight;
					out[4] = actors[(unit * 15) + 6];
				}
				
				break;
			case 1:
			case 2:
				final int unitWidth = ((GameMidlet.spriteInfo[((short) (entityTemplates[((units[((unit) * 24) + 9] - 1) * 17) + 0] & 0xffff) * 11) + 4] << 10)
				    / 32);
				final int unitHeight = ((GameMidlet.spriteInfo[((short) (entityTemplates[((units[((unit) * 24) + 9] - 1) * 17) + 0] & 0xffff) * 11) + 5] << 10)
				    / 32);
				out[0] = (units[((unit) * 24) + 0]
				    + (((units[((unit) * 24) + 22]) & 0xffff0000) >> (16)))
				    - (unitWidth >> (0x1));
				out[1] = ((units[((unit) * 24) + 1]
				    - (((units[((unit) * 24) + 23]) & 0xffff0000)
				    >> (16))));
				out[2] = (out[0]) + unitWidth;
				out[3] = (out[1]) - unitHeight;
				out[4] = (short) (units[((unit) * 24) + 6] & 0x0000ffff);
				break;
			}
		}
	}

	static void computeViewBounds(int unit, int kind, int[] out) {
		if (out != null) {
			switch (kind) {
			case 3:
				final int speed = stepForSpeed(
				    140 + speedBonus(0, 3));
				final short enemyW = GameMidlet.spriteInfo[(enemyData[(unit * 9) + 7]
				    * 11) + 4];
				final short enemyH = GameMidlet.spriteInfo[(enemyData[(unit * 9) + 7] 
				    * 11) + 5];
				// (d << 5) >> 10 is d/32 rounded down, turning world units into pixels, as long as
				// d*32 fits in an int. For example, 3200 gives 100 px. The screen y is flipped so
				// pixel top < bottom.
				out[0] = ((enemyData[(unit * 9) + 0] - cameraX) 
				    << (0x5)) >> (0xa);
				out[1] = screenHeight - (((enemyData[(unit * 9) + 1] 
				    - (scrollFrames * speed) - cameraY) << (0x5)) >> (0xa))
				    - enemyH;
				out[2] = (out[0]) + (enemyW);
				out[3] = (out[1]) + (enemyH);
				out[4] = 180;
				break;
			case 1:
			case 2:
				final short w = GameMidlet.spriteInfo[((short) (entityTemplates[((units[((unit) * 24) + 9] - 1) * 17) + 0] & 0xffff) * 11) + 4];
				final short h = GameMidlet.spriteInfo[((short) (entityTemplates[((units[((unit) * 24) + 9] - 1) * 17) + 0] & 0xffff) * 11) + 5];
				out[0] = ((((units[((unit) * 24) + 0] - cameraX)
				    + (((units[((unit) * 24) + 22]) & 0xffff0000) >> (16))) << (0x5)) >> (0xa))
				    - (w >> (0x1));
				out[1] = screenHeight - (((((units[((unit) * 24) + 1]
				    - cameraY)
				    - (((units[((unit) * 24) + 23]) & 0xffff0000) >> (16))) << (0x5)) >> (0xa)));
				out[2] = (out[0]) + (w);
				out[3] = (out[1]) + (h);
				out[4] = (short) (units[((unit) * 24) + 6] & 0x0000ffff);
				break;
			}
		}
	}

	static int animLength(int type) {
		// A negative type has no animation and gives 0.
		if (type >= 0) {
			int ind = GameMidlet.animOffsets[((type) * 2) + 1];
			return GameMidlet.animFrames[ind].length;
		} else {
			return 0;
		}
	}

	// Flags every sprite frame the given entity template needs.
	static void markUnitUsed(int template) {
		final short type = (short) (entityTemplates[(template * 17) + 0]
		    & 0xffff);
		// The high 16 bits of template word 0 pick one of the bits 1, 2 or 4, modulo 3.
		final int bit = 1 << ((short) ((entityTemplates[(template * 17) + 0]
		    & 0xffff0000) >> (16)) % 3);
		int flagsVal = GameMidlet.spriteInfo[(type * 11) + 9] | bit;
		GameMidlet.spriteInfo[(type * 11) + 9] = (short) flagsVal;
		
		// Seven animation ids are packed one per byte, four in word 12 and three in word 13. The
		// byte cast turns 0xff into -1, which markFrames ignores.
		int animsLow = (entityTemplates[(template * 17) + 12]);
		markFrames((byte) (animsLow        & 0xff), type, bit);
		markFrames((byte) ((animsLow >> 8) & 0xff), type, bit);
		markFrames((byte) ((animsLow >> 16)& 0xff), type, bit);
		markFrames((byte) ((animsLow >> 24)& 0xff), type, bit);
		
		int animsHigh = (entityTemplates[(template * 17) + 13]);
		markFrames((byte) (animsHigh        & 0xff), type, bit);
		markFrames((byte) ((animsHigh >> 8) & 0xff), type, bit);
		markFrames((byte) ((animsHigh >> 16)& 0xff), type, bit);
		
		if (entityTemplates[(template * 17) + 15] >= 0) {
			final int ent = (entityTemplates[(template * 17) + 15]);
			int count = entityData[ent].length / 18;
			for (int f = 0; f < count; f++) {
				// Sprites used by the entityData records, and sprite 60+ent, get their flag word
				// set to 1 instead of having a bit ORed in.
				GameMidlet.spriteInfo[entityData[ent][(f * 18) + 12] * 11 + 9] = (1);
			}
			GameMidlet.spriteInfo[(60 + ent) * 11 + 9] = (1);
		}
	}
	
	static void markFrames(int ind, int type, int bit) {
		if (ind >= 0) {
			int table = GameMidlet.animOffsets[ind * 2 + 1];
			for (int n = 0; n < GameMidlet.animFrames[table].length; n++) {
				// The high 16 bits of each frame entry are a sprite offset from type.
				final short off = (short) ((GameMidlet.animFrames[table][n]
				    & 0xffff0000) >> (16));
				int v = GameMidlet.spriteInfo[(type + off) * 11 + 9] | bit;
				GameMidlet.spriteInfo[(type + off) * 11 + 9] = (short) v;
			}
		}
	}

	static void placeUnit(int unit, int layer, int targetUnit, int targetKind, int dxPct, int dyPct, int slot) {
		computeBounds(targetUnit, targetKind, bounds);
		units[(unit * 24) + 7] = bounds[0]
		    + (bounds[2] - bounds[0] >> (0x1)) + (((1024 * dxPct) / 100));
		units[(unit * 24) + 8] = bounds[1] - (((1024 * dyPct) / 100));
		// With a positive percentage the unit goes beside the target on the side it is already on.
		// 1024*pct/100 world units equals 32 px at 100 %.
		if (dxPct > 0) {
			if (units[(unit * 24) + 0] < bounds[0]) {
				units[(unit * 24) + 7] = bounds[0]
				    - (((1024 * dxPct) / 100));
			} else {
				units[(unit * 24) + 7] = bounds[2]
				    + (((1024 * dxPct) / 100));
			}
		} else {
			units[(unit * 24) + 7] = bounds[0] + (bounds[2] - bounds[0] >> (0x1));
		}
		if (dyPct > 0) {
			// A unit below the target's top goes under its bottom edge; otherwise it goes above
			// the top, raised by its own height.
			if (units[(unit * 24) + 1] < bounds[1]) {
				units[(unit * 24) + 8] = bounds[3]
				    - (((1024 * dyPct) / 100));
			} else {
				units[(unit * 24) + 8] = bounds[1]
				    + (((1024 * dyPct) / 100)
				    + (((GameMidlet.spriteInfo[(short) (entityTemplates[((units[((unit) * 24) + 9] - 1) * 17) + 0] & 0xffff) * 11 + 5] << 10)
				    / 32)));
			}
		} else {
			units[(unit * 24) + 8] = (bounds[1]);
		}
		units[(unit * 24) + 21] |= (0x20);
		// Unit 0 stores the slot in both 16-bit halves of playerState[3].
		if (unit == 0) {
			playerState[3] = (((short) slot) & 0x0000ffff)
			    | (((((short) slot) << (16))) & 0xffff0000);
		} else {
			adjustSpeed(0, slot);
		}
	}

	static int findUnit(int key, int mode, int count) {
		int found = (-1);
		switch (mode) {
		case 2:
			for (int n = 0; n < MAX_UNITS; n++) {
				if (units[(n * 24) + 9] == (key)) {
					// Returns the count-th match among the first 20 units, or the last one found
					// if there are fewer, or -1 if there are none. The break leaves the for loop,
					// not the switch.
					count--;
					found = n;
					if (count <= 0) {
						break;
					}
				}
			}
			break;
		case 1:
			// Mode 1 ignores key and matches units whose word 9 equals the template count.
			final int n = entityTemplates.length / 17;
			for (int u = 0; u < MAX_UNITS; u++) {
				if (units[(u * 24) + 9] == n) {
					count--;
					found = u;
					if (count <= 0) {
						break;
					}
				}
			}
			break;
		}
		return found;
	}

	static void setUnitPosition(int unit, int kind, int targetUnit, int targetKind, int dx, int dy) {
		computeBounds(targetUnit, targetKind, bounds);
		switch (kind) {
		case 2:
		case 1:
			final int px;
			final int py;
			if (dx > 0) {
				if (units[(unit * 24) + 0] < bounds[0]) {
					px = bounds[0] - (((1024 * dx) / 100));
				} else {
					px = bounds[2] + (((1024 * dx) / 100));
				}
			} else {
				px = bounds[0]
				    + (bounds[2] - bounds[0] >> (0x1));
			}
			if (dy > 0) {
				if (units[(unit * 24) + 1] < bounds[1]) {
					py = bounds[3] - (((1024 * dy) / 100));
				} else {
					py = bounds[1]
					    + (((1024 * dy) / 100)
					    + (((GameMidlet.spriteInfo[(short) (entityTemplates[((units[((unit) * 24) + 9] - 1) * 17) + 0] & 0xffff) * 11 + 5] << 10)
					    / 32)));
				}
			} else {
				py = (bounds[1]);
			}
			// A negative dx or dy keeps the unit's current coordinate on that axis, and 0 centres
			// on the target. Kinds other than 1 and 2 change nothing.
			units[(unit * 24) + 7] = units[((unit) * 24) + 0];
			units[(unit * 24) + 8] = units[((unit) * 24) + 1];
			if (dx >= 0) {
				units[(unit * 24) + 7] = px;
			}
			if (dy >= 0) {
				units[(unit * 24) + 8] = py;
			}
			units[(unit * 24) + 21] |= (0x20);
			break;
		}
	}

    static boolean missionFlag = false;
    static long keySequence = 0L;
    static int[] auxTable;
    public static boolean settingFlag = false;
    public static boolean debugToggle = false;
    static int[] targetPoint = new int[2];
    static int[] probePoint = new int[2];
    static int[] offsetBuffer = new int[5];
    static int bonusState = 0;
    static int warpTarget;

    // Picks the animation frame for an angle, depending on how many directions the type has.
    static int directionFrame(int angle, int type) {
        // Field 2 of the type record selects the frame layout. Angles are expected in 0..359.
        switch (GameMidlet.spriteInfo[type * 11 + 2]) {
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
                long firstDistance = GameMidlet.distanceSquared(targetPoint, probePoint);
                probePoint[0] = x + 1024;
                probePoint[1] = y;
                long middleDistance = GameMidlet.distanceSquared(targetPoint, probePoint);
                probePoint[0] = x + 1450;
                probePoint[1] = y + 1450;
                long lastDistance = GameMidlet.distanceSquared(targetPoint, probePoint);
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
            long firstDistance = GameMidlet.distanceSquared(targetPoint, probePoint);
            probePoint[0] = x - 1024;
            probePoint[1] = y;
            long middleDistance = GameMidlet.distanceSquared(targetPoint, probePoint);
            probePoint[0] = x - 1450;
            probePoint[1] = y + 1450;
            long lastDistance = GameMidlet.distanceSquared(targetPoint, probePoint);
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
            long firstDistance = GameMidlet.distanceSquared(targetPoint, probePoint);
            probePoint[0] = x;
            probePoint[1] = y - 1024;
            long middleDistance = GameMidlet.distanceSquared(targetPoint, probePoint);
            probePoint[0] = x + 1450;
            probePoint[1] = y - 1450;
            long lastDistance = GameMidlet.distanceSquared(targetPoint, probePoint);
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
        long firstDistance = GameMidlet.distanceSquared(targetPoint, probePoint);
        probePoint[0] = x;
        probePoint[1] = y + 1024;
        long middleDistance = GameMidlet.distanceSquared(targetPoint, probePoint);
        probePoint[0] = x + 1450;
        probePoint[1] = y + 1450;
        long lastDistance = GameMidlet.distanceSquared(targetPoint, probePoint);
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
                x = units[index * 24 + 0];
                y = units[index * 24 + 1];
                z = units[index * 24 + 2];
                break;
            case 3:
                x = enemyData[index * 9 + 0];
                y = enemyData[index * 9 + 1];
                z = enemyData[index * 9 + 2];
                break;
            case 4:
                x = actors[index * 15 + 0];
                y = actors[index * 15 + 1];
                z = actors[index * 15 + 2];
                break;
            case 5:
                x = entityData[currentLayer][index * 18 + 0];
                y = entityData[currentLayer][index * 18 + 1];
                z = entityData[currentLayer][index * 18 + 2];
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
                        nodeX = units[nodeIndex * 24 + 0];
                        nodeY = units[nodeIndex * 24 + 1];
                        nodeZ = units[nodeIndex * 24 + 2];
                        prev = units[nodeIndex * 24 + 4];
                        next = units[nodeIndex * 24 + 5];
                        break;
                    case 3:
                        nodeX = enemyData[nodeIndex * 9 + 0];
                        nodeY = enemyData[nodeIndex * 9 + 1];
                        nodeZ = enemyData[nodeIndex * 9 + 2];
                        prev = enemyData[nodeIndex * 9 + 4];
                        next = enemyData[nodeIndex * 9 + 5];
                        break;
                    case 4:
                        nodeX = actors[nodeIndex * 15 + 0];
                        nodeY = actors[nodeIndex * 15 + 1];
                        nodeZ = actors[nodeIndex * 15 + 2];
                        prev = actors[nodeIndex * 15 + 4];
                        next = actors[nodeIndex * 15 + 5];
                        break;
                    case 5:
                        nodeX = entityData[currentLayer][nodeIndex * 18 + 0];
                        nodeY = entityData[currentLayer][nodeIndex * 18 + 1];
                        nodeZ = entityData[currentLayer][nodeIndex * 18 + 2];
                        prev = entityData[currentLayer][nodeIndex * 18 + 3];
                        next = entityData[currentLayer][nodeIndex * 18 + 4];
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
                GameCanvas.drawListHead = index & 0xffff | kind << 16 & ~0xffff;
                if (next != -1) {
                    short nextIndex = (short) (next & 0xffff);
                    switch ((short) ((next & ~0xffff) >> 16)) {
                        case 1:
                        case 2:
                            units[nextIndex * 24 + 4] = GameCanvas.drawListHead;
                            break;
                        case 3:
                            enemyData[nextIndex * 9 + 4] = GameCanvas.drawListHead;
                            break;
                        case 4:
                            actors[nextIndex * 15 + 4] = GameCanvas.drawListHead;
                            break;
                        case 5:
                            entityData[currentLayer][nextIndex * 18 + 3] = GameCanvas.drawListHead;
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
                        next = units[prevIndex * 24 + 5];
                        units[prevIndex * 24 + 5] = index & 0xffff | kind << 16 & ~0xffff;
                        break;
                    case 3:
                        next = enemyData[prevIndex * 9 + 5];
                        enemyData[prevIndex * 9 + 5] = index & 0xffff | kind << 16 & ~0xffff;
                        break;
                    case 4:
                        next = actors[prevIndex * 15 + 5];
                        actors[prevIndex * 15 + 5] = index & 0xffff | kind << 16 & ~0xffff;
                        break;
                    case 5:
                        next = entityData[currentLayer][prevIndex * 18 + 4];
                        entityData[currentLayer][prevIndex * 18 + 4] = index & 0xffff | kind << 16 & ~0xffff;
                        break;
                    default:
                        break;
                }
                if (next != -1) {
                    short nextIndex = (short) (next & 0xffff);
                    switch ((short) ((next & ~0xffff) >> 16)) {
                        case 1:
                        case 2:
                            prev = units[nextIndex * 24 + 4];
                            units[nextIndex * 24 + 4] = index & 0xffff | kind << 16 & ~0xffff;
                            break;
                        case 3:
                            prev = enemyData[nextIndex * 9 + 4];
                            enemyData[nextIndex * 9 + 4] = index & 0xffff | kind << 16 & ~0xffff;
                            break;
                        case 4:
                            prev = actors[nextIndex * 15 + 4];
                            actors[nextIndex * 15 + 4] = index & 0xffff | kind << 16 & ~0xffff;
                            break;
                        case 5:
                            prev = entityData[currentLayer][nextIndex * 18 + 3];
                            entityData[currentLayer][nextIndex * 18 + 3] = index & 0xffff | kind << 16 & ~0xffff;
                            break;
                        default:
                            break;
                    }
                }
            }
        } else {
            GameCanvas.drawListHead = index & 0xffff | kind << 16 & ~0xffff;
        }
        // The new node's own links are written last, after the neighbours have been relinked.
        // Layer objects keep them at fields 3 and 4, all other kinds at 4 and 5.
        switch (kind) {
            case 1:
            case 2:
                units[index * 24 + 4] = prev;
                units[index * 24 + 5] = next;
                break;
            case 3:
                enemyData[index * 9 + 4] = prev;
                enemyData[index * 9 + 5] = next;
                break;
            case 4:
                actors[index * 15 + 4] = prev;
                actors[index * 15 + 5] = next;
                break;
            case 5:
                entityData[currentLayer][index * 18 + 3] = prev;
                entityData[currentLayer][index * 18 + 4] = next;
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
                prev = units[index * 24 + 4];
                next = units[index * 24 + 5];
                units[index * 24 + 4] = -1;
                units[index * 24 + 5] = -1;
                break;
            case 3:
                prev = enemyData[index * 9 + 4];
                next = enemyData[index * 9 + 5];
                enemyData[index * 9 + 4] = -1;
                enemyData[index * 9 + 5] = -1;
                break;
            case 4:
                prev = actors[index * 15 + 4];
                next = actors[index * 15 + 5];
                actors[index * 15 + 4] = -1;
                actors[index * 15 + 5] = -1;
                break;
            case 5:
                prev = entityData[currentLayer][index * 18 + 3];
                next = entityData[currentLayer][index * 18 + 4];
                entityData[currentLayer][index * 18 + 3] = -1;
                entityData[currentLayer][index * 18 + 4] = -1;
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
                    units[prevIndex * 24 + 5] = next;
                    break;
                case 3:
                    enemyData[prevIndex * 9 + 5] = next;
                    break;
                case 4:
                    actors[prevIndex * 15 + 5] = next;
                    break;
                case 5:
                    entityData[currentLayer][prevIndex * 18 + 4] = next;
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
                    units[nextIndex * 24 + 4] = prev;
                    break;
                case 3:
                    enemyData[nextIndex * 9 + 4] = prev;
                    break;
                case 4:
                    actors[nextIndex * 15 + 4] = prev;
                    break;
                case 5:
                    entityData[currentLayer][nextIndex * 18 + 3] = prev;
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
                    // The range becomes -1 when the low two bits of flags[8] are both clear.
                    if ((flags[8] & 3) == 0) {
                        range = -1;
                    }
                    int target = spawnEntity(weapon, 0, angle, owner, range);
                    if (target >= 0) {
                        // Bit 0x10 of actor field 21 marks the actor as hit.
                        units[target * 24 + 21] |= 0x10;
                    }
                    break;
                }
            case 4:
                {
                    // projectileTypes is indexed from weapon 1, so weapon must be at least 1.
                    int typeIndex = projectileTypes[(weapon - 1) * 5 + 2];
                    computeSpawnPosition(angle, GameMidlet.spriteInfo[typeIndex * 11 + 4], GameMidlet.spriteInfo[typeIndex * 11 + 5], offsetBuffer);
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

    // Applies the cheat whose hash is stored in keySequence; returns true when one matched.
    public static boolean applyCheatCode() {
        // Matches are tested in order and the first one returns, so a value can trigger only one
        // effect.
        if (keySequence == 6023822347658L) {
            if (flags[1] == 4) {
                // When flags[1] is 4, the player's field 10 and hit flag are set and its state
                // is refreshed before the stage ends.
                units[currentUnit * 24 + 10] = 20480;
                units[currentUnit * 24 + 21] |= 0x10;
                setFocusIndex(currentUnit, false);
            }
            endLevel(true);
            return true;
        }
        if (keySequence == 39798561542L) {
            flags[6] = -1;
            flags[17] = -1;
            missionFlag = false;
            endLevel(true);
            return true;
        }
        if (keySequence == 1505278856L) {
            invincible = !invincible;
            return true;
        }
        if (keySequence == 1520084856L) {
            if (currentUnit >= 0) {
                // Runs only while a player exists. It clears field 7 and sets flag 0x10 on every
                // object in the current layer.
                int count = entityData[currentLayer].length / 18;
                for (int objectIndex = 0; objectIndex < count; objectIndex++) {
                    entityData[currentLayer][objectIndex * 18 + 7] = 0;
                    entityData[currentLayer][objectIndex * 18 + 14] |= 0x10;
                }
            }
            return true;
        }
        if (keySequence == 93096139L) {
            bonusState = 1;
            return true;
        }
        if (keySequence == 397749901707L) {
            // Only the low 16 bits change. The sum is truncated to a short, so values near 32767
            // wrap negative, and the high half is kept.
            int amount = (short) (playerState[1] & 0xffff) + 50;
            playerState[1] &= ~0xffff;
            playerState[1] |= (short) amount & 0xffff;
            return true;
        }
        if (keySequence == 95005368L) {
            invincible = false;
            // units[11] is field 11 of the actor at index 0.
            units[11] = 0;
            return true;
        }
        if (keySequence == 5873080L) {
            if (gameMode == 2) {
                flags[14] = 30;
                activeTemplateCount = 9;
                // Only in game mode 2. This fills wave slots 2..10, which must exist in entityTemplates.
                for (int slot = 0; slot < 9; slot++) {
                    entityTemplates[(2 + slot) * 17 + 10] |= 1;
                    entityTemplates[(2 + slot) * 17 + 11] = 4;
                }
            }
            return true;
        }
        if (keySequence == 94096062L) {
            debugToggle = !debugToggle;
            return true;
        }
        // The low 16 bits must equal a fixed value, and bits 16..23 then choose the warp number.
        // Bits above 23 are ignored. Unlisted values leave warp at 0, so the method falls through
        // to false.
        if ((keySequence & 0xffffL) == 44476L) {
            int warp = 0;
            switch ((int) (keySequence & 0xff0000L)) {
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
     * for boosted units or for actors whose field 8 is set, and 0 in every other case,
     * including when units is null.
     */
    static int speedBonus(int index, int kind) {
        boolean boosted = false;
        if (units != null) {
            // units[13] is field 13 of the record at index 0.
            short effectType = (short) (units[13] & 0xffff);
            short effectLevel = (short) ((units[13] & ~0xffff) >> 16);
            boosted = effectType == 5 && effectLevel == 4;
        }
        if (boosted) {
            switch (kind) {
                case 1:
                case 2:
                    if (hasMarkFlags(index)) {
                        return 200;
                    }
                    break;
                case 3:
                    return 0;
                case 4:
                    if (actors[index * 15 + 8] != 0) {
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
        int speed = units[index * 24 + 10] + delta;
        if (speed <= 0) {
            speed = 1;
        }
        units[index * 24 + 10] = speed;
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
        if ((short) (units[13] & 0xffff) == 5) {
            return speed;
        }
        // Removes 8% with integer rounding down, e.g. 100 becomes 92. Speeds below 13 lose
        // nothing. Skipped while the actor at index 0 has effect type 5.
        return speed - speed * 8 / 100;
    }

    static void slowActor(int index) {
        units[index * 24 + 10] = reduceSpeed(units[index * 24 + 10]);
    }

    static void moveLeft(int index, int speed) {
        int totalSpeed = speed + speedBonus(index, 2);
        // Screen x is world x minus cameraX, divided by 32. The camera never scrolls left here;
        // only the actor moves.
        if ((units[index * 24 + 0] - cameraX) * 32 >> 10 > screenWidth >> 1) {
            units[index * 24 + 0] -= stepForSpeed(totalSpeed);
            int screenX = (units[index * 24 + 0] - cameraX) * 32 >> 10;
            if (screenX < screenWidth >> 1) {
                int correction = (screenWidth >> 1 - screenX) * 32 >> 10;
                units[index * 24 + 0] += correction;
            }
        } else {
            units[index * 24 + 0] -= stepForSpeed(totalSpeed);
            // typeTable[26] is field 4 of type 2's record (2*11+4). The actor is clamped so it
            // stays half that many pixels from the left edge, e.g. 40 gives 20 px, which is 640
            // world units.
            if (units[index * 24 + 0] < (GameMidlet.spriteInfo[26] >> 1 << 10) / 32) {
                units[index * 24 + 0] = (GameMidlet.spriteInfo[26] >> 1 << 10) / 32;
            }
        }
    }

    /**
     * Left of centre only the actor moves. At or past centre, the camera and actor move by the
     * same step, so the actor stays put on screen.
     */
    static void moveRight(int index, int speed) {
        int totalSpeed = speed + speedBonus(index, 2);
        if ((units[index * 24 + 0] - cameraX) * 32 >> 10 < screenWidth >> 1) {
            units[index * 24 + 0] += stepForSpeed(totalSpeed);
            int screenX = (units[index * 24 + 0] - cameraX) * 32 >> 10;
            if (screenX > screenWidth >> 1) {
                int correction = (screenX - screenWidth >> 1) * 32 >> 10;
                units[index * 24 + 0] -= correction;
            }
        } else {
            // The camera itself is not clamped here; only the actor's x is limited below.
            cameraX += stepForSpeed(totalSpeed);
            units[index * 24 + 0] += stepForSpeed(totalSpeed);
            // levelWidthTiles is counted in 1024-unit blocks. For example, levelWidthTiles 10, screenWidth 240
            // and typeTable[26] 40 give maxCameraX 2560 and maxX 7040+2560=9600.
            int maxCameraX = (levelWidthTiles << 10) - (screenWidth << 10) / 32;
            int maxX = (screenWidth - (GameMidlet.spriteInfo[26] >> 1) << 10) / 32 + maxCameraX;
            if (units[index * 24 + 0] > maxX) {
                units[index * 24 + 0] = maxX;
            }
        }
    }

    // The low half of field 13 holds the active effect type, the high half its level.
    static void updateEffect(int index) {
        short effectType = (short) (units[index * 24 + 13] & 0xffff);
        if (effectType > 0) {
            short effectLevel = (short) ((units[index * 24 + 13] & ~0xffff) >> 16);
            // Types 7 and 11 share one handler. Types 10 and above 13 fall through with no effect.
            switch (effectType) {
                case 1:
                    updateAiState(index, effectLevel);
                    break;
                case 2:
                    updateMoveState(index, effectLevel);
                    break;
                case 3:
                    updateAttackState(index, effectLevel);
                    break;
                case 4:
                    updateSpecialState(index, effectLevel);
                    break;
                case 5:
                    updateJumpState(index, effectLevel);
                    break;
                case 6:
                    updateSpinningUnit(index, effectLevel);
                    break;
                case 7:
                case 11:
                    updateChaseState(index, effectLevel);
                    break;
                case 8:
                    updateTimedAbility(index, effectLevel);
                    break;
                case 9:
                    updateUnitAi(index, effectLevel);
                    break;
                case 12:
                    updateIdleUnit(index, effectLevel);
                    break;
                case 13:
                    updateStunState(index, effectLevel);
                    break;
                default:
                    break;
            }
        }
    }
    public static boolean attackPressed = false;
    static boolean shieldOn = false;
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
                        adjustSpeed(index, -10);
                    } else {
                        placeObject(index, 512);
                        units[(index * 24) + 10] = entityTemplates[((units[(index * 24) + 9] - 1) * 17) + 7];
                        units[(index * 24) + 6] &= 65535;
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
                        playerState[15] |= currentEnergy & 65535;
                        energyCost = 1;
                        GameMidlet.playSound(10);
                    }
                    // The rise ends when no energy was paid this tick, or when neither isActive(0)
                    // nor attackPressed holds. Units other than 0 skip this test and rise at no
                    // cost.
                    if ((!isActive(0) && !attackPressed) || energyCost == 0) {
                        units[(index * 24) + 15] = 0;
                        units[(index * 24) + 13] = 0;
                        adjustSpeed(index, 10);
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
                    step = stepForSpeed(units[(index * 24) + 10] + 20);
                    int eTempH = (GameMidlet.spriteInfo[1303] * 3) >> 1;
                    // Marked units stop lower. The limit is screenHeight less three quarters of
                    // 1.5 times spriteData[1303], plus field 5 of the sprite that unit 0's
                    // template names. A value of 40 gives 60, then 45.
                    minScreenY = (screenHeight - ((eTempH * 3) >> 2)) + GameMidlet.spriteInfo[(((short) (entityTemplates[((units[9] - 1) * 17) + 0] & 65535)) * 11) + 5];
                } else {
                    step = stepForSpeed(units[(index * 24) + 10]);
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
                        adjustSpeed(index, 20480);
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
                units[(index * 24) + 15] |= (lowCounter - 1) & 65535;
                // The high counter counts down only while it is positive. The -1 written below is
                // never decremented, so the steering test repeats every tick while y stays under
                // unit 0's.
                if (((short) ((units[(index * 24) + 15] & ~65535) >> 16)) > 0) {
                    short highCounter = (short) ((units[(index * 24) + 15] & ~65535) >> 16);
                    units[(index * 24) + 15] &= 65535;
                    units[(index * 24) + 15] |= ((highCounter - 1) << 16) & ~65535;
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
                        adjustSpeed(index, -20380);
                        return;
                    } else {
                        adjustSpeed(index, 100);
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
                        adjustSpeed(index, -100);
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
                        playerState[15] |= currentEnergy & 65535;
                        GameMidlet.playSound(11);
                    }
                    // The low half of slot 19 is the animation id and the high half is its
                    // scrollFrames minus one. The (byte) cast turns ids above 127 negative.
                    units[(index * 24) + 19] = ((((byte) ((entityTemplates[((units[(index * 24) + 9] - 1) * 17) + 12] >> 16) & 255))) & 65535) | (((short) (animLength((byte) ((entityTemplates[((units[(index * 24) + 9] - 1) * 17) + 12] >> 16) & 255)) - 1) << 16) & ~65535);
                    int direction = 1;
                    if (state == 2) {
                        units[(index * 24) + 19] = ((((byte) ((entityTemplates[((units[(index * 24) + 9] - 1) * 17) + 12] >> 16) & 255) + 1)) & 65535) | 0;
                        direction = -1;
                    }
                    short animCur = (short) (units[(index * 24) + 19] & 65535);
                    int animId = GameMidlet.animOffsets[(animCur * 2) + 1];
                    // The sign of slot 15 picks the direction. A positive count is spent on
                    // retreat steps, a negative one (state 2) on advance steps, and phase 3 ends
                    // at zero.
                    units[(index * 24) + 15] = direction * GameMidlet.animFrames[animId].length;
                    units[(index * 24) + 13] = (3 << 16) | 2;
                    return;
                }
                return;
            case 3:
                int done = 0;
                if (units[(index * 24) + 15] > 0) {
                    moveLeft(index, 20);
                    units[(index * 24) + 15] = units[(index * 24) + 15] - 1;
                    if (units[(index * 24) + 15] <= 0) {
                        done = 1;
                    }
                } else if (units[(index * 24) + 15] < 0) {
                    units[(index * 24) + 15] = units[(index * 24) + 15] + 1;
                    moveRight(index, 20);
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
     * Only unit 0 can start an attack, for 5 energy. Phase 2 counts animLength(id) down past zero,
     * phase 3 holds 2 ticks and phase 4 counts animLength(id+2) down.
     */
    static void updateAttackState(int index, int state) {
        switch (state) {
            case 1:
                if ((units[(index * 24) + 13] == 0) && (index == 0)) {
                    int currentEnergy = (short) (playerState[15] & 65535);
                    if (currentEnergy >= 5) {
                        currentEnergy -= 5;
                        playerState[15] &= ~65535;
                        playerState[15] |= currentEnergy & 65535;
                        GameMidlet.playSound(8);
                        // Slot 18 is 1 during an attack, 3 during special and jump, and 2 once any
                        // of these ends.
                        units[(index * 24) + 18] = 0 + 1;
                        // The mask (65535 - 65535) is zero, so the high half of slot 19 is always
                        // cleared.
                        units[19] = ((((byte) (entityTemplates[((units[9] - 1) * 17) + 13] & 255))) & 65535);
                        units[(index * 24) + 15] = animLength((byte) (entityTemplates[((units[9] - 1) * 17) + 13] & 255));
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
                    units[19] = ((((byte) (entityTemplates[((units[9] - 1) * 17) + 13] & 255) + 1)) & 65535);
                    return;
                }
                return;
            case 3:
                units[(index * 24) + 15]++;
                if (units[(index * 24) + 15] >= 2) {
                    units[(index * 24) + 13] = (4 << 16) | 3;
                    units[(index * 24) + 15] = animLength((byte) (entityTemplates[((units[9] - 1) * 17) + 13] & 255) + 2);
                    units[19] = ((((byte) (entityTemplates[((units[9] - 1) * 17) + 13] & 255) + 2)) & 65535);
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
                        playerState[15] |= currentEnergy & 65535;
                        units[(index * 24) + 18] = 0 + 3;
                        units[(index * 24) + 19] = ((((byte) ((entityTemplates[((units[(index * 24) + 9] - 1) * 17) + 13] >> 8) & 255))) & 65535) | 0;
                        units[(index * 24) + 15] = animLength((byte) ((entityTemplates[((units[(index * 24) + 9] - 1) * 17) + 13] >> 8) & 255));
                        units[(index * 24) + 13] = (2 << 16) | 4;
                        // shieldOn is reset on every special and set only when bit 128 of flags[8]
                        // is clear. It later decides clearWaveFlag in phase 3 and
                        // removeWaveEnemies at the end.
                        shieldOn = false;
                        playerState[3] &= 65535;
                        playerState[3] |= (20 << 16);
                        setFocusIndex(-1, false);
                        if ((flags[8] & 128) == 0) {
                            shieldOn = true;
                            startWaves(true);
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
                    if ((animLength((byte) ((entityTemplates[((units[(index * 24) + 9] - 1) * 17) + 13] >> 8) & 255))) - 2 == units[(index * 24) + 15]) {
                        playerState[3] &= 65535;
                    }
                }
                units[(index * 24) + 15]--;
                if (units[(index * 24) + 15] < 0) {
                    units[(index * 24) + 13] = (3 << 16) | 4;
                    units[(index * 24) + 15] = 0;
                    units[19] = ((((byte) ((entityTemplates[((units[(index * 24) + 9] - 1) * 17) + 13] >> 8) & 255) + 1)) & 65535) | 0;
                    if (index == 0) {
                        playerState[3] &= 65535;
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
                    units[19] = ((((byte) ((entityTemplates[((units[(index * 24) + 9] - 1) * 17) + 13] >> 8) & 255) + 2)) & 65535) | 0;
                    units[(index * 24) + 15] = animLength((byte) ((entityTemplates[((units[(index * 24) + 9] - 1) * 17) + 13] >> 8) & 255) + 2);
                    units[(index * 24) + 13] = (4 << 16) | 4;
                    if (index == 0) {
                        playerState[3] &= 65535;
                        playerState[3] |= (-20 << 16);
                        if (shieldOn) {
                            clearWaveFlag();
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
            case 4:
                if ((index == 0) && ((animLength((byte) ((entityTemplates[((units[(index * 24) + 9] - 1) * 17) + 13] >> 8) & 255))) - 2 == units[(index * 24) + 15])) {
                    playerState[3] &= 65535;
                }
                units[(index * 24) + 15]--;
                if (units[(index * 24) + 15] < 0) {
                    units[(index * 24) + 13] = 0;
                    units[(index * 24) + 18] = 0 + 2;
                    units[(index * 24) + 15] = 0;
                    if (shieldOn) {
                        removeWaveEnemies();
                    }
                    moveTrackedOffscreen();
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
                    return;
                }
                return;
            case 2:
                units[(index * 24) + 15] = units[(index * 24) + 15] - 1;
                // The test is == 0; starting at 20 to 50 means the count cannot skip past zero.
                if (units[(index * 24) + 15] == 0) {
                    // Restores the template speed at 150 percent, so 1000 becomes 1500.
                    units[(index * 24) + 10] = (entityTemplates[((units[(index * 24) + 9] - 1) * 17) + 7] * (60 + 90)) / 100;
                    units[(index * 24) + 13] = (3 << 16) | 13;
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
                        playerState[15] |= currentEnergy & 65535;
                        units[(index * 24) + 19] = ((((byte) ((entityTemplates[((units[(index * 24) + 9] - 1) * 17) + 12] >> 24) & 255))) & 65535) | 0;
                        units[(index * 24) + 15] = animLength((byte) ((entityTemplates[((units[(index * 24) + 9] - 1) * 17) + 12] >> 24) & 255));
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
                    units[(index * 24) + 19] = ((((byte) ((entityTemplates[((units[(index * 24) + 9] - 1) * 17) + 12] >> 24) & 255) + 1)) & 65535) | 0;
                    units[(index * 24) + 15] = animLength((byte) ((entityTemplates[((units[(index * 24) + 9] - 1) * 17) + 12] >> 24) & 255) + 1);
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
                    units[(index * 24) + 13] = (units[(index * 24) + 13] & (65536 - 1)) | (3 << 16);
                    units[(index * 24) + 10] = entityTemplates[((units[(index * 24) + 9] - 1) * 17) + 7];
                    return;
                }
                return;
            case 3:
                int sRelY = ((units[(index * 24) + 1] - units[1]) * 32) >> 10;
                // Phase 4 begins once the unit's y less unit 0's y, in pixels, is at most two
                // thirds of screenHeight.
                if (sRelY <= (2 * screenHeight) / 3) {
                    units[(index * 24) + 13] = (units[(index * 24) + 13] & (65536 - 1)) | (4 << 16);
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
                if (units[(index * 24) + 15] != 0 && (units[(index * 24) + 1] <= cameraY + (((screenHeight + GameMidlet.spriteInfo[(((short) (entityTemplates[((units[(index * 24) + 9] - 1) * 17) + 0] & 65535)) * 11) + 4]) << 10) / 32))) {
                    if ((((units[(index * 24) + 1] - units[1]) * 32) >> 10) != (2 * screenHeight) / 3) {
                        // y is snapped, not eased. With screenHeight 320 the offset is 213 px,
                        // which is 6816 world units.
                        units[(index * 24) + 1] = units[1] + (((2 * screenHeight) / 3 << 10) / 32);
                    }
                    int tileX = units[(index * 24) + 0] >> 10;
                    // randomRange is drawn again each tick, so turns come at uneven intervals. An
                    // x >> 10 outside 0 to levelWidthTiles forces a turn.
                    if ((units[(index * 24) + 15] % GameMidlet.randomRange(5, 15) == 0) || (tileX < 0) || (tileX > levelWidthTiles)) {
                        // Below half of levelWidthTiles the heading becomes 90, otherwise 270.
                        if (tileX < levelWidthTiles >> 1) {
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
                    units[(index * 24) + 6] |= nDir & 65535;
                    units[(index * 24) + 13] &= 65535;
                    units[(index * 24) + 13] |= (5 << 16);
                    return;
                }
            // Every path in case 4 returns, so nothing falls into case 5.
            case 5:
                // This is the same bound as phase 4; past it the unit returns to idle.
                if (units[(index * 24) + 1] > cameraY + (((screenHeight + GameMidlet.spriteInfo[(((short) (entityTemplates[((units[(index * 24) + 9] - 1) * 17) + 0] & 65535)) * 11) + 4]) << 10) / 32)) {
                    units[(index * 24) + 15] = 0;
                    units[(index * 24) + 13] = 0;
                    return;
                }
                return;
            default:
                return;
        }
    }

    static String[] messages = null;

    static int lastSpawnTick = 0;
    static int lastUpdateRow = 0;
    static int dropCount = 0;
    static int killCount = 0;
    static int lastWaveRow = 0;
    static int winPercent = 0;
    static int entityCount = 0;

    static int bossIndex = 0;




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
                    GameMidlet.stopSound(15);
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
                if (bonusState == 0 && GameMidlet.randomInt(100) < flags[16] && countPendingChoices() > 0 && (flags[8] & 3) == 0) {
                    bonusState = 1;
                }
                break;
            case 4:
                bonusState = 0;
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
                triggers[actors[i * 15 + 14] * 5 + 0] = 16;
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
        removeFromDrawList(i, 4);
        actors[i * 15 + 9] = 0;
        actors[i * 15 + 7] = 0;
    }


    /**
     * Tests whether segment (x,y)-(x2,y2) crosses the box at (boxX,boxY) of size boxW by boxH. Only the
     * vertical side and the horizontal side facing the motion are tried, so a segment lying wholly
     * inside the box returns false.
     */
    static boolean lineHitsBox(int x, int y, int x2, int y2, int boxX, int boxY, int boxW, int boxH) {
        int left = boxX;
        int top = boxY;
        int right = boxX + boxW;
        int bottom = boxY + boxH;
        // смещение отрезка по оси X
        int vx = x2 - x;

        int tmpX0 = 0;
        int crossesX = 0;
        // проверяем пересечение по оси X с правой стороной
        if (vx < 0) {
            if (right <= x && right >= x2) {
                tmpX0 = right - x;
                crossesX = 1;
            }
        }
        // проверяем пересечение по оси X с левой стороной
        if (vx > 0) {
            if (left >= x && left <= x2) {
                tmpX0 = left - x;
                crossesX = 1;
            }
        }
        if (crossesX != 0) {
            // The side test above implies vx is nonzero here, so the division is defined; the long
            // product keeps large position values from overflowing. From (0,0) to (10,10) against
            // left side 5: tmpY1 = 10*5/10 = 5.
            int tmpY1 = y + ((int) ((long) (y2 - y) * tmpX0 / (x2 - x)));
            if (tmpY1 >= top && tmpY1 <= bottom) {
                return true;
            }
        }

        // смещение отрезка по оси Y
        int vy = y2 - y;

        int tmpY0 = 0;
        int crossesY = 0;
        if (vy < 0) {
            if (bottom <= y && bottom >= y2) {
                tmpY0 = bottom - y;
                crossesY = 1;
            }
        }
        if (vy > 0) {
            if (top >= y && top <= y2) {
                tmpY0 = top - y;
                crossesY = 1;
            }
        }
        if (crossesY != 0) {
            int tmpX1 = x + ((int) ((long) (x2 - x) * tmpY0 / (y2 - y)));
            if (tmpX1 >= left && tmpX1 <= right) {
                return true;
            }
        }
        return false;
    }

    static boolean spriteHitsBox(int x0, int y0, int x1, int y1, int baseX, int baseY, int entity, int unit) {
        // A positive top byte of field 9 excludes the shape; type 3 shapes also need bit 26 of the
        // unit's field 21.
        boolean ignore = (byte) (entityData[currentLayer][entity * 18 + 9] >> 24 & 0xFF) > 0;
        boolean alive = entityData[currentLayer][entity * 18 + 7] > 0;

        if (entityData[currentLayer][entity * 18 + 13] == 3) {
            if ((units[unit * 24 + 21] & (1 << 26)) == 0) {
                ignore = true;
            }
        }

        if (!ignore && alive) {

            // ширина
            int w = entityData[currentLayer][entity * 18 + 5];
            // высота
            int h = entityData[currentLayer][entity * 18 + 6];

            // угол поворота
            short rotate = (short) ((units[unit * 24 + 6] & ~0xffff) >> 16);
            // офсет кадра на оси X
            int ofX = GameMidlet.spriteInfo[(short) (entityTemplates[(units[unit * 24 + 9] - 1) * 17 + 0] & 0xffff) * 11 + 4] >> 1;
            // офсет кадра на оси Y
            int ofY = GameMidlet.spriteInfo[(short) (entityTemplates[(units[unit * 24 + 9] - 1) * 17 + 0] & 0xffff) * 11 + 5] >> 1;

            // поворачиваем центр
            rotatePoint(entityData[currentLayer][entity * 18 + 0] + (w >> 1), entityData[currentLayer][entity * 18 + 1] + (h >> 1), rotate, cursorPos);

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
                    damageTaken = 0;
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

    static void initEnemies() {
        markedCount = 0;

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
        int tiles;
        int height;
        int n = enemyTypes.length / (2 + 2);
        for (int i = 0; i < n; i++) {
            type = enemyTypes[i * (2 + 2) + 0];
            width = GameMidlet.spriteInfo[type * 11 + 4];
            tiles = 0;
            // число клеток по 32 пикселя
            while (width > 0) {
                width -= 32;
                tiles++;
            }
            // Field 1 holds width in tiles in the low 16 bits and height in the high 16; each half
            // is cleared before it is set, since the loader leaves -1 there.
            enemyTypes[i * (2 + 2) + 1] &= ~0xffff;
            enemyTypes[i * (2 + 2) + 1] |= tiles & 0xffff;

            height = GameMidlet.spriteInfo[type * 11 + 5];
            tiles = 0;
            while (height > 0) {
                height -= 32;
                tiles++;
            }
            enemyTypes[i * (2 + 2) + 1] &= 0xffff;
            enemyTypes[i * (2 + 2) + 1] |= tiles << 16 & ~0xffff;
        }

        // markedCount counts map entries whose type has bit 0 of field 3 set; mode 1 compares losses
        // against it.
        n = triggers.length / (3 + 2);
        for (int i = 0; i < n; i++) {
            if ((enemyTypes[triggers[i * (3 + 2) + 0] * 2 * 2 + 3] & 1) == 1) {
                markedCount++;
            }
        }

        // Fills the first screenful of rows: with screenHeight 320, rows 0 through 10.
        final int updMax = screenHeight / 32;
        for (int i = 0; i < updMax + 1; i++) {
            spawnEnemyAt(i, 2, false);
        }
    }

    static void updateEnemies(boolean inGame) {
        int speed = stepForSpeed(140 + speedBonus(0, 3));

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
        int tmpRow = scrollFrames * speed + cameraY + (screenHeight << 10) / 32 >> 10;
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
        // each time showing all wave enemies via waveHideLevel -1.
        if ((flags[8] & 0x800) == 2048) {
            if (tileRow == levelHeightTiles - 2) {
                startWaves(false);
                waveHideLevel = -1;
            } else if (tileRow == 2) {
                clearWaveFlag();
                waveHideLevel = -1;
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
            spawnProjectile(GameMidlet.randomRange(0, levelWidthTiles * ONE), tmpY, tmpType, -1, 180, 1, GameMidlet.randomRange(80, 120), 4, -1);
        }
    }

    static int spawnEnemyAt(int row, int spawnType, boolean inGame) {
        int index = -1;

        int tmpRow = row % levelHeightTiles;

        stepForSpeed(140 + speedBonus(0, 3));

        switch (spawnType) {
            case 1:
                // At least 100 frames between drops; the loop stops after the first spawn, so
                // there is one drop per call.
                if (lastSpawnTick + 100 <= scrollFrames) {
                    for (int j = 0; j < levelWidthTiles; j++) {
                        if ((byte) (levelTiles[j + tmpRow * levelWidthTiles] >> 16 & 0xFF) == 0) {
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

                                    insertIntoDrawList(index, 3);
                                    lastSpawnTick = scrollFrames;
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
                for (int j = 0; j < levelWidthTiles; j++) {
                    for (int i = 0; i < triggers.length / (1 + 2 + 2); i++) {
                        if (triggers[i * (1 + 2 + 2) + 1] == j) {
                            if (triggers[i * (1 + 2 + 2) + 2] == tmpRow) {
                                int type = triggers[i * (1 + 2 + 2) + 0];
                                index = findFreeEnemySlot();
                                if (index < 0) {
                                    // A full table skips this entry for good, since lastUpdateRow
                                    // keeps the row from being visited again.
                                    continue;
                                }

                                enemyData[index * 3 * 3 + 2 * 3] = type;

                                enemyData[index * 3 * 3 + 7] = enemyTypes[type * (2 + 2) + 0];

                                int offsetY = (triggers[i * (1 + 2 + 2) + 4] << 10) / 32;
                                // Centers on the column, then shifts left by half the sprite width
                                // less the entry's X offset. Column 2, a 64-pixel sprite, offset
                                // 0: 512 + 2048 - 1024 = 1536, i.e. 48 pixels, centering the
                                // sprite at 80.
                                enemyData[index * 3 * 3 + 0] = 512 + (j << 10)
                                        - ((GameMidlet.spriteInfo[enemyData[index * 3 * 3 + 7] * 11 + 4] >> 1) - triggers[i * (1 + 2 + 2) + 3] << 10) / 32;
                                enemyData[index * 3 * 3 + 1] = (row << 10) - offsetY;

                                enemyData[index * 3 * 3 + 2] = 1;

                                enemyData[index * 3 * 3 + 3] = 3;
                                enemyData[index * 3 * 3 + 4] = -1;
                                enemyData[index * 3 * 3 + 5] = -1;

                                insertIntoDrawList(index, 3);

                                if (inGame && flags[3] > 0 && flags[1] == 1 && (enemyTypes[type * (2 + 2) + 3] & 1) == 1) {
                                    computeBounds(index, 3, bounds);

                                    // X and Y are the middle of the enemy.
                                    int tmpX = bounds[0] + ((bounds[2] - bounds[0]) >> 1);
                                    int tmpY = bounds[1] + ((bounds[3] - bounds[1]) >> 1);

                                    int tmpUnit = spawnUnit(1, tmpX, tmpY);
                                    if (tmpUnit >= 0) {
                                        // младшие 16 бит — враг, старшие — запись карты
                                        units[tmpUnit * 24 + 12] = index & 0xffff | i << 16 & ~0xffff;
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
                    for (; x < levelWidthTiles * ONE; x += ((GameMidlet.spriteInfo[1071] >> 1) + GameMidlet.randomInt(30) << 10) / 32) {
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

                        // Threshold 0..4 read by drawEnemy: a wave enemy shows only while waveHideLevel is
                        // at or below it.
                        enemyData[index * 3 * 3 + 8] = GameMidlet.randomInt(5);

                        insertIntoDrawList(index, 3);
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
                    // Wave enemies stay hidden while waveHideLevel exceeds their threshold; waveHideLevel 5 hides
                    // them all, -1 shows them all.
                    if (waveHideLevel > enemyData[i * 3 * 3 + 8]) {
                        return;
                    }
                }

                if (frames == 1) {
                    GameMidlet.drawSprite(g, bounds[0], bounds[1], enemyData[i * 3 * 3 + 7], 0, 0);
                } else {
                    int frame = scrollFrames % frames;
                    GameMidlet.drawSprite(g, bounds[0], bounds[1], enemyData[i * 3 * 3 + 7], 0, frame);
                }

                int type = enemyData[i * 3 * 3 + 2 * 3];
                if ((enemyTypes[type * (2 + 2) + 3] & 1) == 1) {
                    if (flags[1] == 1) {
                        int frame = scrollFrames % GameMidlet.spriteInfo[1508];
                        GameMidlet.drawSprite(g, bounds[0] + ((bounds[2] - bounds[0]) >> 1), bounds[1], 137, 0, frame);
                    }
                }
            }
        }
    }

    static void removeEnemy(int index) {
        removeFromDrawList(index, 3);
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

    static void loadEnemyTypes(DataInputStream is) throws IOException {
        // The size is read first so a second load can skip the block and keep the table from the
        // first one.
        short dataSize = is.readShort();
        if (enemyTypes == null) {
            short len = is.readShort();
            enemyTypes = new int[len * (2 + 2)];
            for (int i = 0; i < len; i++) {
                enemyTypes[i * (2 + 2) + 0] = is.readShort();
                // Filled in by initEnemies.
                enemyTypes[i * (2 + 2) + 1] = -1;
                enemyTypes[i * (2 + 2) + 2] = is.readByte() + 1;
                enemyTypes[i * (2 + 2) + 3] = is.readByte();
            }
        } else {
            is.skip(dataSize);
        }
    }

    static void startWaves(boolean async) {
        flags[8] |= 0x80;
        lastWaveRow = 0;
        if (async) {
            // Refills wave rows over a band ending at the last spawned row: with screenHeight 320,
            // (320 + 330) / 32 + 1 = 21 rows.
            for (int j = lastUpdateRow - ((screenHeight + 55 * 6) / 32 + 1); j < lastUpdateRow; j++) {
                spawnEnemyAt(j, 14, false);
            }
        }

        waveHideLevel = 5;
    }

    static void clearWaveFlag() {
        // Subtraction clears bit 0x80 only when that bit is set.
        flags[8] -= 128;
    }

    static void removeWaveEnemies() {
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
                    setCurrentMap(bossIndex);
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
                        int failPercent = 50;
                        if (playerState[16] == 1) {
                            failPercent = 0;
                        }

                        if (flags[3] <= 0 && aliveCount <= 0) {
                            endLevel(true);
                            break;
                        }

                        // Mode 1 fails once losses pass a share of the marked objects: 50 percent
                        // normally, 0 when playerState[16] is 1. With markedCount 10 and 50 percent,
                        // the sixth loss fails.
                        if (markedCount * failPercent / 100 < flags[4]) {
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
                            // Win when the counted percentage reaches winPercent, set by startLevel to
                            // 50 or 100.
                            if (flags[4] * 100 / flags[3] >= winPercent) {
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
                            startScript(entityTemplates[index + 9], true);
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
                    startScript(GameMidlet.randomRange(
                            flags[12], flags[13]), false);
                }

                entityCount = flags[15];
            }
            entityCount--;

            // bonusState runs 0 idle, 1 requested by a level event, 2 started; a type 4 event
            // resets it.
            if (bonusState == 1) {
                triggerAttack(2, 4, 259, 180);
                bonusState = 2;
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
        resetScriptTasks();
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
                startScript(flags[6], false);
                flags[8] |= 2;
            } else {
                updateProgress();
                setState(9);
                GameMidlet.showResult(GameMidlet.MENU_WON);
                GameMidlet.menuStack.removeAllElements();
                GameMidlet.menuOpen = true;
                setMenuMode(true);
            }
        } else {
            if (flags[17] >= 0) {
                startScript(flags[17], false);
                flags[8] |= 2;
            } else {
                setState(9);
                GameMidlet.showResult(GameMidlet.MENU_LOST);
                GameMidlet.menuStack.removeAllElements();
                GameMidlet.menuOpen = true;
                setMenuMode(true);
            }
        }
    }

    static void advanceLevel() {
        playerState[0]++;

        short levelScore = (short) (playerState[1] & 0xffff);
        short carriedScore = (short) ((playerState[1] & ~0xffff) >> 16);
        // общий счёт переносится в старшие 16 бит, счёт уровня обнуляется
        playerState[1] = (levelScore + carriedScore) << 16 & ~0xffff;

        saveProgress(2);
        GameMidlet.menuOpen = false;
        setMenuMode(false);
        setState(7);
    }

    static void restartLevel() {
        // Keeps the carried total in the high half and drops the level score.
        playerState[1] &= ~0xffff;
        GameMidlet.menuOpen = false;
        setMenuMode(false);
        setState(7);

    }

    static void startLevel(boolean needInit) {
        drawListHead = -1;

        scrollFrames = 0;
        cutsceneActive = false;
        currentUnit = -1;
        bonusState = 0;
        cameraOffset = -GameMidlet.spriteInfo[1435];
        alignToCenter = true;
        dialogOpen = true;

        barsMode = 0;
        fadeOffset = 0;
        fadeLimit = GameMidlet.spriteInfo[1303];

        lastWaveRow = 0;
        lastUpdateRow = 0;
        lastSpawnTick = 0;
        killCount = 0;
        markedCount = 0;

        effectCount = 0;
        for (int i = 0; i < effectTimers.length; i++) {
            effectTimers[i] = 0;
        }
        scriptsHalted = false;
        effectActive = false;
        panelOpen = false;
        messages = null;

        bonusActive = false;
        invincible = false;
        conditionMet = false;
        playerState[8] = 0;
        aliveCount = 0;
        activeCount = 0;
        // Unit 0 is kept; units 1 to 19 are cleared.
        for (int i = 1; i < MAX_UNITS; i++) {
            units[i * 24 + 9] = 0;
            units[i * 24 + 21] = 0;
        }
        for (int i = 0; i < 150; i++) {
            actors[i * 15 + 7] = 0;
        }

        hudText = GameMidlet.wrapText(GameMidlet.getText(flags[0]), fonts[1], screenWidth, 0);

        resetScriptTasks();
        entityCount = flags[15];
        if (needInit) {
            if (flags[5] >= 0) {
                startScript(flags[5], false);
                flags[8] |= 1;
            } else {
                flags[8] |= 4;
                flags[8] |= 8;
            }

            if (flags[1] == 3) {
                dropCount = flags[3];
                winPercent = 50;
                if (playerState[16] == 1) {
                    winPercent = 100;
                }
            }
        }
    }

    static void onIntroFinished() {
        // Clears bit 1, set by startLevel when an intro effect runs.
        flags[8] &= ~1;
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
        units[11] = upgradeTable[playerState[2]][5];
    }

    static void onWinOutroFinished() {
        // On the first level of a normal mode the score is wiped and menu 16 opens; otherwise the
        // run ends with the result screen.
        if (playerState[0] <= 1 && gameMode != 2 && gameMode != 3) {
            playerState[1] = 0;
            GameMidlet.showMenu(GameMidlet.MENU_FIRST_WIN);
        } else {
            updateProgress();
            saveSettings(0);
            setState(9);
            GameMidlet.showResult(GameMidlet.MENU_WON);
            GameMidlet.menuStack.removeAllElements();
            GameMidlet.menuOpen = true;
            setMenuMode(true);
        }
        dead = false;
    }

    static void onLoseOutroFinished() {
        setState(9);
        GameMidlet.showResult(GameMidlet.MENU_LOST);
        GameMidlet.menuStack.removeAllElements();
        GameMidlet.menuOpen = true;
        setMenuMode(true);
        dead = false;
    }

    static boolean paused = false; 
    static boolean restoreMenu = false; 
    static long lastFrameTime; 
   static boolean pausePending = false; 


    static long loadStartTime = 0L;
    static Image splash = null;
    static DelayedTask loadingTask;
	
public void sizeChanged(int w, int h){
  screenWidth = w;
  screenHeight = h;
}

    public static boolean saveProgress(int id) {
    	try {
    	    GameMidlet.openSaveWriter();
    	        GameMidlet.writeState(playerState);
    	        GameMidlet.commitSave(id);
    	}catch (Exception e) {
    		    GameMidlet.byteOut = null;
                GameMidlet.dataOut = null;
                GameMidlet.byteIn = null;
                GameMidlet.dataIn = null;
                return false;
        }
    	    GameMidlet.byteOut = null;
            GameMidlet.dataOut = null;
            GameMidlet.byteIn = null;
            GameMidlet.dataIn = null;
        return true;

    }

    public static boolean loadProgress(int id) {
        if (hasSave(id)) {
        	try {
        	  GameMidlet.openSaveReader( id );
              // Returns false when no save exists for id; any read error also returns false and
              // leaves playerState as it was before the failing read.
              playerState = GameMidlet.readState();
	        }catch (Exception e) {
    			    GameMidlet.byteOut = null;
	                GameMidlet.dataOut = null;
	                GameMidlet.byteIn = null;
	                GameMidlet.dataIn = null;
                    return false;
        	}
    		    GameMidlet.byteOut = null;
                GameMidlet.dataOut = null;
                GameMidlet.byteIn = null;
                GameMidlet.dataIn = null;
            return true;
        }
        return false;
    }

    public static boolean hasSave(int id) {
    	return GameMidlet.hasSave( id );
    }

    public static void openMenu() {
        GameMidlet.showMenu(GameMidlet.MENU_PAUSE);
    }
    
    public static boolean saveSettings(int id)
    {
    
        try
        {
            GameMidlet.openSaveWriter();
            // Record layout is short, byte, short, byte, short, byte; loadSettings reads the same
            // order, so both must change together.
            GameMidlet.dataOut.writeShort(bestScoreMode1);
            GameMidlet.dataOut.writeByte(bestLevelMode1);
            GameMidlet.dataOut.writeShort(bestScoreMode3);
           GameMidlet.dataOut.writeByte( cheatLevel );
            GameMidlet.dataOut.writeShort(bestScoreMode2);
            GameMidlet.dataOut.writeByte(bestLevelMode2);
            GameMidlet.commitSave(id);
        }
        catch(Exception e)
        {
         GameMidlet.byteOut = null;
                GameMidlet.dataOut = null;
                GameMidlet.byteIn = null;
                GameMidlet.dataIn = null;
            return false;
        }
         GameMidlet.byteOut = null;
                GameMidlet.dataOut = null;
                GameMidlet.byteIn = null;
                GameMidlet.dataIn = null;
        return true;
    }

    public static boolean loadSettings(int id) {
        if (hasSave(id)) {
            try {
                
                GameMidlet.openSaveReader(id);
                // Scores are read unsigned, so a score saved above 32767, for example 40000, comes
                // back as it was.
                bestScoreMode1 = GameMidlet.dataIn.readUnsignedShort();
                bestLevelMode1 = GameMidlet.dataIn.readByte();
                bestScoreMode3 = GameMidlet.dataIn.readUnsignedShort();
                cheatLevel = GameMidlet.dataIn.readByte();
                bestScoreMode2 = GameMidlet.dataIn.readUnsignedShort();
                bestLevelMode2 = GameMidlet.dataIn.readByte();
            } catch (Exception e) {
                 GameMidlet.byteOut = null;
                GameMidlet.dataOut = null;
                GameMidlet.byteIn = null;
                GameMidlet.dataIn = null;
                 return false;
            }
             GameMidlet.byteOut = null;
                GameMidlet.dataOut = null;
                GameMidlet.byteIn = null;
                GameMidlet.dataIn = null;
        } else {
            return false;
        }
        return true;
    }
    
    // Clears the stored best results; the cheat level is kept
    static void resetSettings()
    {
             bestScoreMode1 = 0;
                bestLevelMode1 = 0;
             
                bestScoreMode3 = 0;
          
                bestScoreMode2 = 0;
                bestLevelMode2 = 0;
               
                 // Writes to record 0 regardless of which record settings were loaded from.
                 saveSettings(0);
    }

    // Screens
    static MoreGamesPanel overlay = null; 
    static int screenId = -1; 
    static boolean initialized = false;
    

    public GameCanvas(GameMidlet parentRef) {
        midlet = parentRef;

        // Full-screen mode is set first so the stored size is the full-screen one.
        setFullScreenMode(true);

        screenWidth = getWidth();
        screenHeight = getHeight();

    }

    public void paint(Graphics graphics) {
        if (initialized) {
            // The pause screen replaces everything, including the menu drawn at the end.
            if (paused) {
                paintMessage(graphics);
                return;
            }
            // The overlay takes the whole screen on screen 30 only while no menu is open.
            if (screenId == 30 && overlay != null && !GameMidlet.menuOpen) {
                overlay.paint(graphics);
            } else {
                graphics.setColor(colors[3]);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                switch (screenId) {
                    case 2:
                        GameMidlet.setClip(graphics, 0, 0, screenWidth, screenHeight);
                        GameMidlet.resetClip(graphics);
                        try {
                            graphics.setColor(colors[0]);
                        } catch (Exception e) {
                            graphics.setColor(colors[0]);
                        }
                        graphics.fillRect(0, 0, screenWidth, screenHeight);
                        if (splash != null) {
                            // The splash is centred on the given point.
                            graphics.drawImage(splash, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                        }
                        break;
                    case 5:
                        if (loadingTask != null) {
                            int centerX = screenWidth >> 1;
                            int centerY = screenHeight >> 1;
                            boolean drawBar = true;
                            switch (loadingTask.mode) {
                                case 0:
                                    graphics.setColor(colors[0]);
                                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                                    try {
                                        // The splash is loaded once on first need; a failed load
                                        // is ignored and nothing is drawn.
                                        if (splash == null) {
                                            splash = Image.createImage("/s00.png");
                                        }
                                    } catch (Exception e) {}
                                    if (splash != null) {
                                        graphics.drawImage(splash, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
                                    }
                                    break;
                                case 1:
                                    {
                                        int textHeight = GameMidlet.fontHeight(1);
                                        GameMidlet.setClip(graphics, 0, 0, screenWidth, screenHeight);
                                        GameMidlet.resetClip(graphics);
                                        graphics.setColor(colors[3]);
                                        graphics.fillRect(0, 0, screenWidth, screenHeight);
                                        graphics.setColor(colors[0]);
                                        try {
                                            // The text hangs centred below its y.
                                            graphics.drawString(GameMidlet.getText(138), centerX, centerY - textHeight, Graphics.TOP | Graphics.HCENTER);
                                        } catch (Exception e) {}
                                        break;
                                    }
                                case 2:
                                    {
                                        int textHeight = GameMidlet.fontHeight(1);
                                        GameMidlet.setClip(graphics, 0, 0, screenWidth, screenHeight);
                                        GameMidlet.resetClip(graphics);
                                        graphics.setColor(colors[3]);
                                        graphics.fillRect(0, 0, screenWidth, screenHeight);
                                        graphics.setColor(colors[0]);
                                        int barX = screenWidth >> 1;
                                        int barY = screenHeight * 90 / 100;
                                        graphics.setColor(colors[0]);
                                        // The bar is half the screen wide, centred, at 90% of the
                                        // height and 1/16 of it tall; on a 240-wide screen it
                                        // starts at x 60 and is 120 wide.
                                        graphics.drawRect(barX - (screenWidth >> 1) / 2, barY, screenWidth >> 1, screenHeight >> 4);
                                        // The fill is inset 2 pixels and scales with progress:
                                        // width 240 at 50% gives (120 - 3) * 50 / 100 = 58; values
                                        // above 100 run past the frame.
                                        graphics.fillRect(barX + 2 - (screenWidth >> 1) / 2, barY + 2,
                                                ((screenWidth >> 1) - 3) * DelayedTask.progress / 100, (screenHeight >> 4) - 3);
                                        try {
                                            int textY = barY - (textHeight + 4);
                                            String text = GameMidlet.getText(138);
                                            graphics.setClip(0, 0, screenWidth, screenHeight);
                                            graphics.setColor(colors[0]);
                                            graphics.drawString(text, screenWidth / 2, textY, Graphics.TOP | Graphics.HCENTER);
                                        } catch (Exception e) {}
                                        // State 2 draws its own bar, so the shared bar below is
                                        // skipped.
                                        drawBar = false;
                                        break;
                                    }
                                default:
                                    break;
                            }
                            if (drawBar) {
                                int barX = screenWidth >> 1;
                                int barY = screenHeight * 90 / 100;
                                // States 0 and 1 get the shared bar with colors 18 and 19.
                                graphics.setColor(colors[18]);
                                graphics.drawRect(barX - (screenWidth >> 1) / 2, barY, screenWidth >> 1, screenHeight >> 4);
                                graphics.fillRect(barX + 2 - (screenWidth >> 1) / 2, barY + 2,
                                        ((screenWidth >> 1) - 3) * DelayedTask.progress / 100, (screenHeight >> 4) - 3);
                                try {
                                    int textY = barY - (fonts[1].getHeight() + 4);
                                    String text = GameMidlet.getText(138);
                                    graphics.setClip(0, 0, screenWidth, screenHeight);
                                    graphics.setColor(colors[19]);
                                    graphics.drawString(text, screenWidth / 2, textY, Graphics.TOP | Graphics.HCENTER);
                                } catch (Exception e) {}
                            }
                        }
                        break;
                    case 8:
                        paintFrame(graphics);
                        if (panelOpen) {
                            renderPanel(graphics);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        // The menu is drawn over any screen, even before initialization.
        if (GameMidlet.menuOpen && GameMidlet.menuIndex >= 0) {
            GameMidlet.drawMenu(graphics);
            GameMidlet.drawSoftKeys(graphics);
        }
    }

    static void processInput() {
        updateKeyStates();
        // Key 14 toggles pause before anything else, so it works in menus, in play and while
        // paused.
        if (isActive(14)) {
            if (paused) {
                resumeGame();
            } else {
                pauseGame();
                // The pausing press is consumed, so it is not the first cheat digit.
                clearKeys();
            }
        }
        // Input goes to the first match only: open menu, then the pause screen, then the overlay
        // on screen 30, then the current screen.
        if (GameMidlet.menuOpen) {
            if (isActive(8)) {
                GameMidlet.menuUp();
            }
            if (isActive(7)) {
                GameMidlet.menuDown();
            }
            if (isActive(13)) {
                // A soft key runs its bound action when one is set (value 0 or above); otherwise
                // the left key goes back and the right key confirms.
                if (GameMidlet.leftSoftAction >= 0) {
                    GameMidlet.selectMenuItem(GameMidlet.leftSoftAction);
                } else {
                    GameMidlet.menuBack();
                }
            }
            if (isActive(11)) {
                GameMidlet.menuBack();
            }
            if (isActive(12)) {
                if (GameMidlet.rightSoftAction >= 0) {
                    GameMidlet.selectMenuItem(GameMidlet.rightSoftAction);
                } else {
                    GameMidlet.menuConfirm();
                }
            }
        } else if (paused) {
            // While paused, newly pressed keys are collected into a code sequence
            for (int key = 0; key < 20; key++) {
                // State 4 marks a fresh press; setting it to 1 and clearing keyReleases consumes
                // it, so a held key adds only one digit.
                if (keyState[key] == 4) {
                    keyState[key] = 1;
                    keyReleases[key] = 0;
                    // Each new key appends one hex digit, so keys 3 then 7 give 0x37; a long keeps
                    // the last 16 digits and older ones shift out the top.
                    keySequence = (keySequence << 4) + key;
                    // On a match the sequence restarts and flashCount is set to 10.
                    if (applyCheatCode()) {
                        keySequence = 0L;
                        flashCount = 10;
                    }
                }
            }
        } else if (screenId == 30 && overlay != null && !GameMidlet.menuOpen) {
            overlay.handleInput();
        } else {
            switch (screenId) {
                case 8:
                    // Key 6 ends the level only when flags[8] bit 0 is set and cameraOffset is
                    // above the negated GameMidlet.spriteInfo[1435] limit.
                    if (isActive(6) && (flags[8] & 1) == 1 && cameraOffset > -GameMidlet.spriteInfo[1435]) {
                        skipIntro();
                        // When playerState[0] is 1 the results show at once; otherwise the soft
                        // key is left pending.
                        if (playerState[0] == 1) {
                            showResults();
                        } else {
                            softKeyPending = true;
                        }
                    }
                    if (isActive(5)) {
                        GameMidlet.menuStack.removeAllElements();
                        GameMidlet.showMenu(GameMidlet.MENU_GAME);
                        GameMidlet.menuOpen = true;
                        setMenuMode(true);
                    }
                    // While the popup is open, only the popup gets input this frame.
                    if (panelOpen) {
                        updateScroll();
                        break;
                    }
                    if (!inputLocked) {
                        // Bits of playerState[8] enable moves: bit 1 rotate, 2 fast shift, 3 step
                        // down, 4 drop, 5 rotate back, 6 key 4.
                        if (isActive(4) && (playerState[8] >> 6 & 1) == 1) {
                            // Templates are 17 ints wide and units[9] is 1-based, so units[9] = 2
                            // reads field 4 at index 21.
                            units[16] = entityTemplates[(units[9] - 1) * 17 + 4];
                            if (GameMidlet.soundStatus(15) != 0) {
                                GameMidlet.playSound(15);
                            }
                            // Mode 6 is used up by key 4 and mode 7 by a shift; each use spends
                            // one count of effectTimers[33], and effectActive clears when
                            // effectCount reaches 0.
                            if (playerState[9] == 6) {
                                playerState[9] = 0;
                                if (effectTimers[33] > 0) {
                                    effectTimers[33]--;
                                    effectCount--;
                                    if (effectCount <= 0) {
                                        effectActive = false;
                                    }
                                }
                                hideBubble();
                            }
                        }
                        if (isActive(2) || leftQueued) {
                            leftQueued = false;
                            // A plain tap shifts by one step; when the key is held (state 2) or
                            // doubleTapped is set, a fast shift runs instead if bit 2 allows it.
                            if (getState(2) != 2 && !doubleTapped) {
                                moveLeft(0, 50);
                                if ((short) (units[13] & 0xffff) == 0) {
                                    // The high byte of template field 12 is read as a signed byte
                                    // and stored as 16 bits; for 0x05 the left shift stores 5, and
                                    // for 0xFF it stores 65535 rather than -1.
                                    units[19] = (short) (byte) (entityTemplates[(units[9] - 1) * 17 + 12] >> 8 & 0xff) & 0xffff | 0;
                                }
                                if (playerState[9] == 7) {
                                    playerState[9] = 0;
                                    if (effectTimers[33] > 0) {
                                        effectTimers[33]--;
                                        effectCount--;
                                        if (effectCount <= 0) {
                                            effectActive = false;
                                        }
                                    }
                                    hideBubble();
                                }
                            } else if ((playerState[8] >> 2 & 1) == 1) {
                                updateMoveState(0, 1);
                            }
                        }
                        if (isActive(3) || rightQueued) {
                            rightQueued = false;
                            if (getState(3) != 2 && !doubleTapped) {
                                moveRight(0, 50);
                                if ((short) (units[13] & 0xffff) == 0) {
                                    // Same source as the left shift plus one, so 0x05 stores 6
                                    // here.
                                    units[19] = ((byte) (entityTemplates[(units[9] - 1) * 17 + 12] >> 8 & 0xff) + 1) & 0xffff | 0;
                                }
                                if (playerState[9] == 7) {
                                    playerState[9] = 0;
                                    if (effectTimers[33] > 0) {
                                        effectTimers[33]--;
                                        effectCount--;
                                        if (effectCount <= 0) {
                                            effectActive = false;
                                        }
                                    }
                                    hideBubble();
                                }
                            } else if ((playerState[8] >> 2 & 1) == 1) {
                                updateMoveState(0, 2);
                            }
                        }
                        if (isActive(0) || attackPressed) {
                            if (getState(0) != 2 && !doubleTapped) {
                                if ((playerState[8] >> 1 & 1) == 1) {
                                    updateAiState(0, 1);
                                }
                            } else if ((playerState[8] >> 5 & 1) == 1) {
                                updateJumpState(0, 1);
                                clearKeys();
                            }
                        }
                        if (!isActive(1) && !downQueued || panelOpen) {
                            break;
                        }
                        if (getState(1) != 2 && !doubleTapped) {
                            // A step down needs more than 500 ms since lastTapTime; it also clears
                            // the queued down and the selected cell.
                            if ((playerState[8] >> 3 & 1) == 1 && 500L < System.currentTimeMillis() - lastTapTime) {
                                updateAttackState(0, 1);
                                clearKeys();
                                downQueued = false;
                                selectedRow = -1;
                                selectedCol = -1;
                            }
                            break;
                        }
                        // Reached when key 1 is held (state 2) or doubleTapped is set; drops the piece if
                        // bit 4 allows it.
                        if ((playerState[8] >> 4 & 1) == 1) {
                            updateSpecialState(0, 1);
                            clearKeys();
                            downQueued = false;
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }
    
    public static boolean stepOnce = false;
    public void showNotify() {
    }

    public void hideNotify() {
        // Hiding the canvas pauses the game.
        pauseGame();
    }

    static void resumeGame() {
        paused = false;
        GameMidlet.resumeSounds();
        if (restoreMenu) {
            GameMidlet.menuOpen = true;
            setMenuMode(true);
        } else {
            GameMidlet.menuOpen = false;
            setMenuMode(false);
        }
        restoreMenu = false;
        // Clears the cheat digits and key states so presses made while paused do not act after
        // resuming.
        keySequence = 0L;
        clearKeys();
    }

    static void pauseGame() {
        // Pausing only takes effect outside a loading task and off screen 2; otherwise sounds
        // stop and, once the loading task has left state 0, the pause is deferred.
        if (loadingTask == null && screenId != 2) {
            paused = true;
            if (GameMidlet.menuOpen) {
                GameMidlet.menuOpen = false;
                setMenuMode(false);
                // Remembers that pausing closed the menu so resumeGame can reopen it.
                restoreMenu = true;
            }
            if (GameMidlet.isMenuAvailable(GameMidlet.MENU_PAUSE)) {
                GameMidlet.openPauseMenu();
            } else {
                GameMidlet.stopSounds();
            }
        } else {
            // Pause is applied later, once the loading screen is left
            if (loadingTask != null && loadingTask.mode != 0) {
                pausePending = true;
            }
            GameMidlet.stopSounds();
        }
    }

    public void run() {
        while (running) {
            // A pause held back during loading is applied only once the loading screen (5) is gone
            // and the game is not already paused.
            if (pausePending&&screenId!=5&&!paused) {
                pauseGame();
                pausePending = false;
            }
            // While singleStepping is set, a frame runs only when stepOnce is true, and stepOnce is
            // cleared at the end of every frame, so setting it lets exactly one frame through.
            if ( singleStepping&&!stepOnce ) {
            	try {
	            	  Thread.sleep(100);
            	}catch (Exception e) {} 
            	continue;
            }
            count ++;
            // Keeps count in the range 0 to 999.
            if (count % 1000 == 0) {
                count = 0;
            }

            processInput();
            updateTouch();
            if (!paused) {
                update();
            }
            repaint();
            serviceRepaints();
            Thread.yield();
           // Frames are paced to at least 60 ms: a frame that took 25 ms sleeps 35 ms, while one
           // over 60 ms goes on without sleeping.
           long frameTime = System.currentTimeMillis();
            frameTime -= lastFrameTime;
            if (frameTime < 60) {
                try {
                    Thread.sleep(60 - frameTime);
                } catch (Exception e) {
                }
            }
            lastFrameTime = System.currentTimeMillis();

           stepOnce = false;
        }
    }

    static void update() {
        switch (screenId) {
            case 7:
                // A next or retry request reloads the level once no loader runs.
                if (loadingTask == null) {
                    new DelayedTask(GameMidlet.canvas, 2, GameMidlet.CB_LEVEL);
                }
                break;
            case 8:
                if (GameMidlet.menuOpen) {
                    break;
                }
                scrollFrames++;
                frameCounter++;
                tickEffects();
                runLevelScript();
                updatePlayer();
                updateEnemyUnits();
                updateProjectiles();
                updateGame();
                break;
            default:
                break;
        }
    }

    static void setState(int id) {
        screenId = id;
    }

    // Called with the value just written to GameMidlet.menuOpen; pointer input then goes to the menu.
    static void setMenuMode(boolean on) {
        menuMode = on;
    }

    static void requestRepaint(boolean now) {
        GameMidlet.canvas.repaint();
        if (now) {
            GameMidlet.canvas.serviceRepaints();
        }
    }

    // Units shoot only while they are on screen and the level is in play.
    static boolean canFire(int unit) {
        return (flags[8] & 4) != 0 && isInView(unit, 2);
    }

    // Skips the intro: the script runs on at full speed without dialogs until onIntroFinished.
    static void skipIntro() {
        dead = true;
        if (panelOpen) {
            closePanel();
        }
        hideBubble();
    }

    // The first level's intro is the whole level, so skipping it ends the level as its outro does.
    static void showResults() {
        resetScriptTasks();
        dead = false;
        onWinOutroFinished();
    }

    static boolean menuMode = false;


    /**
     * Turns the pointer into the play inputs processInput reads on the next frame (screen 8, no menu,
     * no popup). The cell of a press around the player picks the move until release: left or
     * right of it steers and follows the finger while held or dragged (keys 4/6), above it climbs
     * while held (key 2, attackPressed), below it attacks on a tap (key 8, downQueued), on it
     * fires (key 5). A second press on the same cell within 500 ms sets doubleTapped for one frame, which
     * makes processInput run the dash, jump or special, as a double key press does; a down tap stamps
     * lastTapTime so its attack waits 500 ms for that second tap.
     */
    static void updateTouch() {
        doubleTapped = false;
        attackPressed = false;
        boolean fresh = touchPresses != touchSeen;
        touchSeen = touchPresses;
        if (screenId != 8 || GameMidlet.menuOpen || paused || panelOpen) {
            return;
        }
        int px = (units[0] - cameraX) * 32 >> 10;
        if (fresh) {
            // The grid is centred on the ship as drawn: halfway down its computeViewBounds box.
            int[] box = new int[5];
            computeViewBounds(0, 2, box);
            int py = (box[1] + box[3]) >> 1;
            selectedCol = touchX < px - 16 ? 0 : (touchX > px + 16 ? 2 : 1);
            selectedRow = touchY < py - 16 ? 0 : (touchY > py + 16 ? 2 : 1);
            int cell = selectedRow * 3 + selectedCol;
            doubleTapped = touchDouble && cell == touchCell;
            touchCell = cell;
            if (cell == 7) {
                downQueued = true;
                if (!doubleTapped) {
                    lastTapTime = System.currentTimeMillis();
                }
            } else if (cell == 4) {
                // Fire as key 5 (slot 4) until the pointer goes up.
                GameMidlet.canvas.keyPressed(-5);
                touchKey = 4;
                if (!touchDown) {
                    keyReleases[4] = 5;
                    touchKey = -1;
                }
            }
        } else if (!touchDown) {
            selectedRow = -1;
            selectedCol = -1;
            return;
        }
        if (selectedCol == 0 || selectedCol == 2) {
            if (touchX < px - 16) {
                leftQueued = true;
            } else if (touchX > px + 16) {
                rightQueued = true;
            }
        } else if (selectedCol == 1 && selectedRow == 0) {
            attackPressed = true;
        }
    }

    public void loadStage(int stage) {
        if (stage == 0) {
            GameMidlet.readConfig();
            // The locale is upper-cased when present; null is passed on as is when the locale is
            // missing.
            String locale = System.getProperty("microedition.locale");
            if (locale != null) {
                locale = locale.toUpperCase();
            }
            GameMidlet.setLanguage(locale);
            GameMidlet.options[0] = true;
            GameMidlet.options[1] = true;
            GameMidlet.options[2] = true;
            GameMidlet.loadStrings();
            // Loading progress goes 5, 10, 45, 75 in stage 0 and 35, 85 in stage 2, each followed
            // by a yield.
            DelayedTask.progress = 5;
            Thread.yield();
            DelayedTask.progress = 10;
            Thread.yield();
        }
        // Any pause requested before this stage began is dropped.
        pausePending = false;
        switch (stage) {
            case 0:
                {
                    loadStartTime = System.currentTimeMillis();
                    GameMidlet.loadImages();
                    GameMidlet.initResources();
                    for (int index = GameMidlet.tileImages.length - 1; index >= 0; index--) {
                        // spriteInfo has 11 shorts per entity; field 8 is a kind and field 9 is set to
                        // 0 or 1 per kind.
                        if (GameMidlet.spriteInfo[index * 11 + 8] == 2) {
                            GameMidlet.spriteInfo[index * 11 + 9] = 0;
                        }
                    }
                    for (int index = GameMidlet.tileImages.length - 1; index >= 0; index--) {
                        if (GameMidlet.spriteInfo[index * 11 + 8] == 3) {
                            GameMidlet.spriteInfo[index * 11 + 9] = 0;
                        }
                    }
                    for (int index = GameMidlet.tileImages.length - 1; index >= 0; index--) {
                        if (GameMidlet.spriteInfo[index * 11 + 8] == 4) {
                            GameMidlet.spriteInfo[index * 11 + 9] = 0;
                        }
                    }
                    for (int index = GameMidlet.tileImages.length - 1; index >= 0; index--) {
                        if (GameMidlet.spriteInfo[index * 11 + 8] == 6) {
                            GameMidlet.spriteInfo[index * 11 + 9] = 0;
                        }
                    }
                    for (int index = GameMidlet.tileImages.length - 1; index >= 0; index--) {
                        // Kind 1 is set to 0 before loadLevel and back to 1 after it.
                        if (GameMidlet.spriteInfo[index * 11 + 8] == 1) {
                            GameMidlet.spriteInfo[index * 11 + 9] = 0;
                        }
                    }
                    for (int index = GameMidlet.tileImages.length - 1; index >= 0; index--) {
                        if (GameMidlet.spriteInfo[index * 11 + 8] == 5) {
                            GameMidlet.spriteInfo[index * 11 + 9] = 0;
                        }
                    }
                    for (int index = GameMidlet.tileImages.length - 1; index >= 0; index--) {
                        if (GameMidlet.spriteInfo[index * 11 + 8] == 7) {
                            // Kind 7 is set to 1 here, unlike the other kinds.
                            GameMidlet.spriteInfo[index * 11 + 9] = 1;
                        }
                    }
                    GameMidlet.spriteInfo[1274] = 0;
                    GameMidlet.spriteInfo[1285] = 0;
                    GameMidlet.spriteInfo[1296] = 0;
                    GameMidlet.spriteInfo[1340] = 0;
                    GameMidlet.spriteInfo[1351] = 0;
                    GameMidlet.spriteInfo[1362] = 0;
                    GameMidlet.spriteInfo[1494] = 0;
                    GameMidlet.spriteInfo[1516] = 0;
                    GameMidlet.spriteInfo[1527] = 0;
                    loadLevel(playerState[0]);
                    DelayedTask.progress = 45;
                    Thread.yield();
                    for (int index = GameMidlet.tileImages.length - 1; index >= 0; index--) {
                        if (GameMidlet.spriteInfo[index * 11 + 8] == 1) {
                            GameMidlet.spriteInfo[index * 11 + 9] = 1;
                        }
                    }
                    GameMidlet.loadData(55);
                    rebuildLayers();
                    try {
                        // Keeps stage 0 on the loading screen at least one extra second after the
                        // board is built.
                        Thread.sleep(1000L);
                    } catch (Exception e) {}
                    DelayedTask.progress = 75;
                    Thread.yield();
                    overlay = new MoreGamesPanel(midlet);
                    MenuItems.init(midlet);
                    break;
                }
            case 2:
                {
                    levelTicks = 0;
                    for (int index = GameMidlet.tileImages.length - 1; index >= 0; index--) {
                        // Stage 2 sets kind 1 to 1 before loadLevel, unlike stage 0.
                        if (GameMidlet.spriteInfo[index * 11 + 8] == 1) {
                            GameMidlet.spriteInfo[index * 11 + 9] = 1;
                        }
                    }
                    for (int index = GameMidlet.tileImages.length - 1; index >= 0; index--) {
                        if (GameMidlet.spriteInfo[index * 11 + 8] == 2) {
                            GameMidlet.spriteInfo[index * 11 + 9] = 0;
                        }
                    }
                    for (int index = GameMidlet.tileImages.length - 1; index >= 0; index--) {
                        if (GameMidlet.spriteInfo[index * 11 + 8] == 3) {
                            GameMidlet.spriteInfo[index * 11 + 9] = 0;
                        }
                    }
                    for (int index = GameMidlet.tileImages.length - 1; index >= 0; index--) {
                        if (GameMidlet.spriteInfo[index * 11 + 8] == 4) {
                            GameMidlet.spriteInfo[index * 11 + 9] = 0;
                        }
                    }
                    for (int index = GameMidlet.tileImages.length - 1; index >= 0; index--) {
                        if (GameMidlet.spriteInfo[index * 11 + 8] == 6) {
                            GameMidlet.spriteInfo[index * 11 + 9] = 0;
                        }
                    }
                    for (int index = GameMidlet.tileImages.length - 1; index >= 0; index--) {
                        if (GameMidlet.spriteInfo[index * 11 + 8] == 5) {
                            GameMidlet.spriteInfo[index * 11 + 9] = 0;
                        }
                    }
                    loadLevel(playerState[0]);
                    markUsedGraphics();
                    DelayedTask.progress = 35;
                    Thread.yield();
                    // Order matters: startLevel clears the draw list before resetLevel links the
                    // player, the board exists before the map objects are linked, and keys are
                    // cleared so input from loading is not used in play.
                    startLevel(true);
                    resetLevel();
                    GameMidlet.loadData(70);
                    rebuildLayers();
                    initEnemies();
                    DelayedTask.progress = 85;
                    Thread.yield();
                    clearKeys();
                    break;
                }
            default:
                break;
        }
    }
    
    public static int selectedRow = 0, selectedCol = 0;
    public static  boolean leftQueued = false,  rightQueued = false, downQueued = false;
    public static  long lastTapTime = -1L;
    public static  boolean doubleTapped = false;
    static int levelTicks = 0;

     static int count;


    static boolean softKeyPending = false;
    static int cheatLevel = 0;

    static boolean inputLocked;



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
	final static char ACTOR_PREV = 4;
	final static char ACTOR_NEXT = 5;
	final static char ACTOR_DIR = 6;
	final static char ACTOR_TYPE = 7;
	final static char ACTOR_SOURCE_UNIT_ID = 8;
	final static char ACTOR_FRAME_COUNTER = 9;
	final static char ACTOR_WAIT_COUNTER = 10;
	final static char ACTOR_ANIM_ID = 11;
	final static char ACTOR_SPEED = 12;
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
	
	
 
	
	// The unit state word keeps the step in its high half and the behaviour id in its low half.
	static void updateTimedAbility(int index, int state) {
	// The switch runs on the step, which is the high half of the state word.
	switch (state) {
	  case 1:
	    // The timer arms only from a fully cleared word. Step 3 restores that word once the unit
	    // is below cameraY, so the cycle repeats. X is held at -5 * ONE while the unit waits.
	    if (units[index * U_DATA_SIZE + U_ACT_STATE_SM] == 0) {
	      units[index * U_DATA_SIZE + U_ACT_STATE_FRAME_COUNTER] = GameMidlet.randomRange(20, 50);
	      units[index * U_DATA_SIZE + U_ACT_STATE_SM] = 2 << 16 | 8;
	      units[index * U_DATA_SIZE + U_COORD_X] = -5 * ONE;
	    }
	    break;
	  case 2:
	    units[index * U_DATA_SIZE + U_ACT_STATE_FRAME_COUNTER]--;
	    if (units[index * U_DATA_SIZE + U_ACT_STATE_FRAME_COUNTER] == 0) {
	      placeObject(index, 256);
	      // Both halves of U_DIR are set to 180. The low half is the heading used for movement and
	      // attacks. The high half rotates beams drawn from this unit.
	      units[index * U_DATA_SIZE + U_DIR] = 180 << 16 | 180;
	      units[index * U_DATA_SIZE + U_ACT_STATE_SM] = 3 << 16 | 8;
	      units[index * U_DATA_SIZE + U_AP] = entityTemplates[(units[index * U_DATA_SIZE + U_TYPE] - 1) * E_DATA_SIZE + PE_SPEED];
	    }
	    break;
	  case 3:
	    if (units[index * U_DATA_SIZE + U_COORD_Y] < cameraY) {
	      units[index * U_DATA_SIZE + U_ACT_STATE_FRAME_COUNTER] = 0;
	      units[index * U_DATA_SIZE + U_ACT_STATE_SM] = 0;
	    }
	    break;
	  default:
	    break;
	  }
	}
	static void updateSpinningUnit(int index, int state) {
		int wobble;
		  
		switch (state) {
	  case 1:
	    if (units[index * U_DATA_SIZE + U_ACT_STATE_SM] == 0) {
	      units[index * U_DATA_SIZE + U_ACT_STATE_FRAME_COUNTER] = GameMidlet.randomRange(20, 50);
	      units[index * U_DATA_SIZE + U_ACT_STATE_SM] = 2 << 16 | 6;
	      units[index * U_DATA_SIZE + U_COORD_X] = -5 * ONE;
	    }
	    break;
	  case 2:
		  units[index * U_DATA_SIZE + U_ACT_STATE_FRAME_COUNTER]--;
	    if (units[index * U_DATA_SIZE + U_ACT_STATE_FRAME_COUNTER] == 0) {
	      placeObject(index, 3);
	      units[index * U_DATA_SIZE + U_DIR] = 180 << 16 | 180;
	      units[index * U_DATA_SIZE + U_ACT_STATE_SM] = 3 << 16 | 6;
	      units[index * U_DATA_SIZE + U_ACT_STATE_FRAME_COUNTER] = 0;
	    }
	    break;
	  case 3:
	    if (units[index * U_DATA_SIZE + U_COORD_Y] < cameraY) {
	      units[index * U_DATA_SIZE + U_ACT_STATE_FRAME_COUNTER] = 0;
	      units[index * U_DATA_SIZE + U_ACT_STATE_SM] = 0;
	    } else {
	      // the frame counter is used as the wobble angle
	      wobble = GameMidlet.sin(units[index * U_DATA_SIZE + U_ACT_STATE_FRAME_COUNTER]) / 30;
	      // The angle advances 20 degrees a frame and wraps only above 360, so it runs 0, 20, ...
	      // 360, then 20.
	      units[index * U_DATA_SIZE + U_ACT_STATE_FRAME_COUNTER] += 20;
	      if (units[index * U_DATA_SIZE + U_ACT_STATE_FRAME_COUNTER] > 360)
	        units[index * U_DATA_SIZE + U_ACT_STATE_FRAME_COUNTER] -= 360;
	      // wobble is in pixels, and multiplying by ONE / 32 turns it into world units (3
	      // becomes 96). The offset is then rotated by the low-half heading of U_DIR.
	      rotatePoint(wobble * ONE / 32, 0, (short) (units[index * U_DATA_SIZE + U_DIR] & 0xffff), cursorPos);
	      units[index * U_DATA_SIZE + U_COORD_X] += cursorPos[0];
	      units[index * U_DATA_SIZE + U_COORD_Y] += cursorPos[1];
	    }
	    break;
	  default:
	    break;
	  }
	}
	
	static void updateUnitAi(int index, int state) {
		int j, shots, step, angle, spawnY;
		int randomAttack, base;
		short heading;
		byte attackCfg;
	switch (state) {
	  case 1:
	    // Step 1 runs only while the low half is not 9, that is, before this behaviour is set or
	    // after the SM = -1 reset in steps 3 and 4.
	    if ((short) (units[index * U_DATA_SIZE + U_ACT_STATE_SM] & 0xffff) != 9) {
	      randomAttack = 0;
	      heading = (short) (units[index * U_DATA_SIZE + U_DIR] & 0xffff);
	      base = 2;
	      attackCfg = (byte) (entityTemplates[(units[index * U_DATA_SIZE + U_TYPE] - 1) * E_DATA_SIZE + PE_ATTACK_CFG] >> 16 & 0xff);
	      // A random attack needs a non-negative attack byte, a low-half heading of 165 to 205
	      // degrees and AP below 20 * ONE. Otherwise base stays 2, which is the burst.
	      if (attackCfg >= 0 && heading >= 165
	          && heading <= 205 && units[index * U_DATA_SIZE + U_AP] < ONE * 20) {
	        randomAttack = 1;
	      }
	      if (randomAttack != 0)
	        base = GameMidlet.randomRange(2, 4);
	      // This is (base << 16) & ~0xffff, OR 9: step
	      // = base, behaviour = 9. Base 2 takes the burst below, and 3 or 4 go on to the attack
	      // setup.
	      units[index * U_DATA_SIZE + U_ACT_STATE_SM] = 9 | base << 16 & ~0xffff;
	      if (base != 3 && base != 4) {
	        if (base == 2) {
	          GameMidlet.playSound(4);
	          units[index * U_DATA_SIZE + U_ACT_STATE_FRAME_COUNTER] = 0;
	          units[index * U_DATA_SIZE + U_ACT_STATE_CFG] = 0;
	          units[index * U_DATA_SIZE + U_ACT_STATE_ATK_INDEX] = -1;
	          units[index * U_DATA_SIZE + 14] = -1;
	          // The spawn height is the unit Y less half of the sprite's GS_MAX_WIDTH in world
	          // units. For example, a width of 16 gives 16 * 32 >> 1 = 256.
	          spawnY = units[index * U_DATA_SIZE + U_COORD_Y] - (GameMidlet.spriteInfo[(short) (entityTemplates[(units[index * U_DATA_SIZE + U_TYPE] - 1) * E_DATA_SIZE + PE_IMAGE_INDEX] & 0xffff) * GS_DATA_SIZE
	              + GS_MAX_WIDTH] * ONE / 32 >> 1);
	          spawnProjectile(units[index * U_DATA_SIZE + U_COORD_X], spawnY, 0, index, heading, 1, -1, units[index * U_DATA_SIZE + U_LAYER] + 1, 3);
	          // Each shot gets a random heading inside its own sector of 360 / shots degrees. For
	          // example, 4 shots give the sectors 0-90, 90-180, 180-270 and 270-360.
	          for (j = 0, shots = GameMidlet.randomRange(2, 6), step = 360 / shots, angle = 0; j < shots; j++) {
	            spawnProjectile(units[index * U_DATA_SIZE + U_COORD_X], spawnY, GameMidlet.randomRange(13, 17), index, GameMidlet.randomRange(angle, angle + step), 1, -1,
	                units[index * U_DATA_SIZE + U_LAYER] + 1, -1);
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
	      units[index * U_DATA_SIZE + U_ACT_STATE_ATK_INDEX] = attackCfg & 0xffff | 0;
	      units[index * U_DATA_SIZE + U_ACT_STATE_FRAME_COUNTER] = animLength(attackCfg);
	      units[index * U_DATA_SIZE + U_ACT_STATE_CFG] = 0;
	      units[index * U_DATA_SIZE + U_ACT_STATE_CFG] &= 0xffff;
	      // The random offset goes in the high half. A negative short stays negative when read
	      // back with >> 16; for example, -2 is stored as 0xFFFE0000.
	      units[index * U_DATA_SIZE + U_ACT_STATE_CFG] |= (short) GameMidlet.randomRange(-2, 2) << 16 & ~0xffff;
	      
	      // This clears bits 8 to 15 and puts 8 in that byte (0x800). The value-8 bit tested in
	      // updateProjectiles is left as it was.
	      units[index * U_DATA_SIZE + U_ACT_STATE_ATK_CFG] &= ~0xff00;
	      units[index * U_DATA_SIZE + U_ACT_STATE_ATK_CFG] |= 0x800;
	      
	      computeBounds(index, 2, bounds);
	      spawnProjectile(bounds[0], bounds[3], 12, -1, GameMidlet.randomRange(230, 240), 1, -1, units[index * U_DATA_SIZE + U_LAYER] - 1, -1);
	    }
	    break;
	  case 2:
	    units[index * U_DATA_SIZE + U_ACT_STATE_FRAME_COUNTER]++;
	    // Step 2 lasts one frame. The burst leaves the counter at 0, so the first increment hands
	    // over to step 5.
	    if (units[index * U_DATA_SIZE + U_ACT_STATE_FRAME_COUNTER] == 1) {
	      units[index * U_DATA_SIZE + U_ACT_STATE_SM] = 5 << 16 | 9;
	      return;
	    }
	    break;
	  case 3:
		if (units[index * U_DATA_SIZE + U_AP] == ONE * 20) {
			// Setting the whole word to -1 makes its low half read as -1 rather than 9, so the
			// guard in step 1 passes and the recursive call picks a new attack at once. With AP at
			// exactly 20 * ONE that attack is always the burst, because step 1 only randomizes
			// below that value. The burst leads to step 2 and then to step 5, which removes the
			// unit.
			units[index * U_DATA_SIZE + U_ACT_STATE_SM] = -1;
			updateUnitAi(index, 1);
			return;
		}
		
		units[index * U_DATA_SIZE + U_ACT_STATE_FRAME_COUNTER]--;
		slowActor(index);
		// Step 3 re-arms the same template attack every time its counter runs out. It leaves only
		// through the AP check above.
		if (units[index * U_DATA_SIZE + U_ACT_STATE_FRAME_COUNTER] <= 0) {
			units[index * U_DATA_SIZE + U_ACT_STATE_SM] = 3 << 16 | 9;
			units[index * U_DATA_SIZE + U_ACT_STATE_ATK_INDEX] = (short) (byte) (entityTemplates[(units[index * U_DATA_SIZE + U_TYPE] - 1) * E_DATA_SIZE + PE_ATTACK_CFG] >> 16 & 0xff) & 0xffff
	            | 0;
			units[index * U_DATA_SIZE + U_ACT_STATE_FRAME_COUNTER] = animLength((byte) (entityTemplates[(units[index * U_DATA_SIZE + U_TYPE] - 1) * E_DATA_SIZE + PE_ATTACK_CFG] >> 16 & 0xff));
		}
		break;
	  case 4:
		if (units[index * U_DATA_SIZE + U_AP] == ONE * 20) {
			// This is the same reset as in step 3: step 1 is re-entered with the low half cleared,
			// so the unit finishes with a burst.
			units[index * U_DATA_SIZE + U_ACT_STATE_SM] = -1;
			updateUnitAi(index, 1);
			return;
		}
		
		units[index * U_DATA_SIZE + U_ACT_STATE_FRAME_COUNTER]--;
		slowActor(index);
		if (units[index * U_DATA_SIZE + U_ACT_STATE_FRAME_COUNTER] <= 0) {
			// When random(100) is below 30 the attack ends in a burst, which leads to step 2 and
			// then removal. Otherwise the unit switches to the repeating attack of step 3.
			if (GameMidlet.randomInt(100) < 30) {
				GameMidlet.playSound(4);
				units[index * U_DATA_SIZE + U_ACT_STATE_SM] = 2 << 16 | 9;
				units[index * U_DATA_SIZE + U_ACT_STATE_FRAME_COUNTER] = 0;
				units[index * U_DATA_SIZE + U_ACT_STATE_CFG] = 0;
				
				spawnY = units[index * U_DATA_SIZE + U_COORD_Y] - (GameMidlet.spriteInfo[(short) (entityTemplates[(units[index * U_DATA_SIZE + U_TYPE] - 1) * E_DATA_SIZE + PE_IMAGE_INDEX] & 0xffff) * GS_DATA_SIZE
						+ GS_MAX_WIDTH] * ONE / 32 >> 1);
				spawnProjectile(units[index * U_DATA_SIZE + U_COORD_X], spawnY, 0, index, (short) (units[index * U_DATA_SIZE + U_DIR] & 0xffff), 1, -1, units[index * U_DATA_SIZE + U_LAYER] + 1, 3);
				// With 7 shots, step is 51, so the sectors cover only 0 to 357 degrees.
				for (j = 0, shots = GameMidlet.randomRange(3, 8), step = 360 / shots, angle = 0; j < shots; j++) {
					spawnProjectile(units[index * U_DATA_SIZE + U_COORD_X], spawnY, GameMidlet.randomRange(13, 17), index, GameMidlet.randomRange(angle, angle + step), 1, -1,
							units[index * U_DATA_SIZE + U_LAYER] + 1, -1);
					angle += step;
				}
			} else {
				units[index * U_DATA_SIZE + U_ACT_STATE_SM] = 3 << 16 | 9;
				units[index * U_DATA_SIZE + U_ACT_STATE_ATK_INDEX] = (short) (byte) (entityTemplates[(units[index * U_DATA_SIZE + U_TYPE] - 1) * E_DATA_SIZE + PE_ATTACK_CFG] >> 16 & 0xff) & 0xffff
	              | 0;
				units[index * U_DATA_SIZE + U_ACT_STATE_FRAME_COUNTER] = animLength((byte) (entityTemplates[(units[index * U_DATA_SIZE + U_TYPE] - 1) * E_DATA_SIZE + PE_ATTACK_CFG] >> 16 & 0xff));
			}
		}
		break;
	  case 5:
	    killEntity(index);
	    break;
	  default:
	    break;
	  }
	}
	static void updateIdleUnit(int index, int state) {
		switch (state) {
	  case 1:
	    if (units[index * U_DATA_SIZE + U_ACT_STATE_SM] == 0) {
	      units[index * U_DATA_SIZE + U_ACT_STATE_FRAME_COUNTER] = GameMidlet.randomRange(20, 50);
	      units[index * U_DATA_SIZE + U_COORD_X] = -5 * ONE;
	      units[index * U_DATA_SIZE + U_ACT_STATE_SM] = 2 << 16 | 12;
	    }
	    break;
	  case 2:
		units[index * U_DATA_SIZE + U_ACT_STATE_FRAME_COUNTER]--;
	    if (units[index * U_DATA_SIZE + U_ACT_STATE_FRAME_COUNTER] == 0) {
	      units[index * U_DATA_SIZE + U_ACT_STATE_SM] = 3 << 16 | 12;
	    }
	    break;
	  case 3:
		// Step 3 lasts one frame, so fireVolley runs once per cycle.
		fireVolley();
	    units[index * U_DATA_SIZE + U_ACT_STATE_SM] = 4 << 16 | 12;
	    break;
	  case 4:
	    // The unit waits for prevAliveCount to return to 0 before it can be armed again.
	    if (prevAliveCount == 0) {
	      units[index * U_DATA_SIZE + U_ACT_STATE_FRAME_COUNTER] = 0;
	      units[index * U_DATA_SIZE + U_ACT_STATE_SM] = 0;
	    }
	    break;
	  default:
	    break;
	  }
	}
	
	/**
	 * Spawns the given number of copies of one projectile; each copy takes the lowest actor
	 * slot whose ACTOR_TYPE is 0. Returns the last slot used, or -1 if the first search found
	 * none. layer is stored as ACTOR_LAYER. In this file, kind code 4 is passed for actors
	 * and 2 for units.
	 */
	static int spawnProjectile(int x, int y, int projectileType, int sourceUnitId, int dir, int copies, int speed, int layer, int actorPatternId) {
		int copy, slot;
		short animationsCount;
		int projectileId = -1;
		
		for (copy = 0; copy < copies; copy++) {
			for (slot = 0; slot < MAX_ACTORS; slot++) {
				if (actors[slot * ACTOR_DATA_SIZE + ACTOR_TYPE] == 0) {
					projectileId = slot;
					break;
				}
			}
			if (projectileId >= 0) {
				// later copies start relative to their source unit until their wait is over
				if (copy != 0 && sourceUnitId != -1) {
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
				actors[projectileId * ACTOR_DATA_SIZE + ACTOR_WAIT_COUNTER] = projectileTypes[(actors[projectileId * ACTOR_DATA_SIZE + ACTOR_TYPE] - 1) * PE_FLAM_DATA_SIZE + PE_FLAM_WAIT] * copy;
				actors[projectileId * ACTOR_DATA_SIZE + ACTOR_ANIM_ID] = 0;
				actors[projectileId * ACTOR_DATA_SIZE + ACTOR_LAYER] = layer;
				actors[projectileId * ACTOR_DATA_SIZE + ACTOR_MOVE_DELAY] = 4;
				actors[projectileId * ACTOR_DATA_SIZE + ACTOR_PREV] = -1;
				actors[projectileId * ACTOR_DATA_SIZE + ACTOR_NEXT] = -1;
				insertIntoDrawList(projectileId, 4);
				
				// -1 selects the template speed, so a literal speed of -1 cannot be requested
				// here.
				if (speed == -1)
					actors[projectileId * ACTOR_DATA_SIZE + ACTOR_SPEED] = projectileTypes[(actors[projectileId * ACTOR_DATA_SIZE + ACTOR_TYPE] - 1) * PE_FLAM_DATA_SIZE + PE_FLAM_SPEED];
				else
					actors[projectileId * ACTOR_DATA_SIZE + ACTOR_SPEED] = speed;
				actors[projectileId * ACTOR_DATA_SIZE + ACTOR_PATTERN] = actorPatternId;
				
				animationsCount = GameMidlet.spriteInfo[projectileTypes[(actors[projectileId * ACTOR_DATA_SIZE + ACTOR_TYPE] - 1) * PE_FLAM_DATA_SIZE + PE_FLAM_IMAGES_INDEX] * GS_DATA_SIZE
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
		int projectileId, target, j, layerEntities;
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
	      if (GameMidlet.spriteInfo[projectileTypes[(actors[projectileId * ACTOR_DATA_SIZE + ACTOR_TYPE] - 1) * PE_FLAM_DATA_SIZE + PE_FLAM_IMAGES_INDEX] * GS_DATA_SIZE
	          + GS_ANIMATIONS_COUNT] > 1 && frameCounter % 2 == 0) {
	        actors[projectileId * ACTOR_DATA_SIZE + ACTOR_ANIM_ID]++;
	        if (actors[projectileId * ACTOR_DATA_SIZE + ACTOR_ANIM_ID]
	            >= GameMidlet.spriteInfo[projectileTypes[(actors[projectileId * ACTOR_DATA_SIZE + ACTOR_TYPE] - 1) * PE_FLAM_DATA_SIZE + PE_FLAM_IMAGES_INDEX] * GS_DATA_SIZE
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
	        speed = actors[projectileId * ACTOR_DATA_SIZE + ACTOR_SPEED];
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
	          actors[projectileId * ACTOR_DATA_SIZE + ACTOR_SPEED] -= speed * 8 / 100;
	        }
	        speed += speedBonus(projectileId, 4);
	        // Movement; beams stay attached to their source and only grow
	        if (actors[projectileId * ACTOR_DATA_SIZE + ACTOR_TYPE] != 32
	            && actors[projectileId * ACTOR_DATA_SIZE + ACTOR_TYPE] != 33) {
	          offsetPoint(actors[projectileId * ACTOR_DATA_SIZE + ACTOR_COORD_X], actors[projectileId * ACTOR_DATA_SIZE + ACTOR_COORD_Y], actors[projectileId * ACTOR_DATA_SIZE + ACTOR_DIR], speed, cursorPos);
	          actors[projectileId * ACTOR_DATA_SIZE + ACTOR_COORD_X] = cursorPos[0];
	          actors[projectileId * ACTOR_DATA_SIZE + ACTOR_COORD_Y] = cursorPos[1];
	        } else {
	          // Beams are not moved. Here oldY is reused for the grown length:
	          // stepForSpeed(MOVE_COORDS) times the age, which is the template lifetime minus
	          // FRAME_COUNTER.
	          oldY = stepForSpeed(actors[projectileId * ACTOR_DATA_SIZE + ACTOR_SPEED])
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
	                + GameMidlet.spriteInfo[projectileTypes[(actors[projectileId * ACTOR_DATA_SIZE + ACTOR_TYPE] - 1) * PE_FLAM_DATA_SIZE + PE_FLAM_IMAGES_INDEX] * GS_DATA_SIZE
	                    + GS_MAX_WIDTH] * ONE / 32;
	          } else {
	            minX = actors[projectileId * ACTOR_DATA_SIZE + ACTOR_COORD_X];
	            maxX = oldX + GameMidlet.spriteInfo[projectileTypes[(actors[projectileId * ACTOR_DATA_SIZE + ACTOR_TYPE] - 1) * PE_FLAM_DATA_SIZE + PE_FLAM_IMAGES_INDEX] * GS_DATA_SIZE
	                + GS_MAX_WIDTH] * ONE / 32;
	          }
	          if (oldY < actors[projectileId * ACTOR_DATA_SIZE + ACTOR_COORD_Y]) {
	            minY = oldY;
	            maxY = actors[projectileId * ACTOR_DATA_SIZE + ACTOR_COORD_Y]
	                + GameMidlet.spriteInfo[projectileTypes[(actors[projectileId * ACTOR_DATA_SIZE + ACTOR_TYPE] - 1) * PE_FLAM_DATA_SIZE + PE_FLAM_IMAGES_INDEX] * GS_DATA_SIZE
	                    + GS_MAX_HEIGHT] * ONE / 32;
	          } else {
	            minY = actors[projectileId * ACTOR_DATA_SIZE + ACTOR_COORD_Y];
	            maxY = oldY + GameMidlet.spriteInfo[projectileTypes[(actors[projectileId * ACTOR_DATA_SIZE + ACTOR_TYPE] - 1) * PE_FLAM_DATA_SIZE + PE_FLAM_IMAGES_INDEX] * GS_DATA_SIZE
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
	                    || actors[projectileId * ACTOR_DATA_SIZE + ACTOR_TYPE] == 33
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
	                width = GameMidlet.spriteInfo[imageIndex * GS_DATA_SIZE + GS_MAX_WIDTH];
	                height = GameMidlet.spriteInfo[imageIndex * GS_DATA_SIZE + GS_MAX_HEIGHT];
	                minHitX = units[target * U_DATA_SIZE + U_COORD_X] - (width * ONE / 32 >> 1);
	                minHitY = units[target * U_DATA_SIZE + U_COORD_Y] - (height * ONE / 32 >> 1);

	                // units with this flag hand the hit over to the level's entities
	                if ((units[target * U_DATA_SIZE + U_ACT_STATE_ATK_CFG] & 8) == 8) {
	                  for (j = 0, layerEntities = entityData[currentLayer].length / LG_DATA_SIZE; j < layerEntities; j++) {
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
	                    // set playerState[5] to 16, add to damageTaken and spawn a sourceless
	                    // type-0 projectile at heading 180 with speed 20 * ONE. HP has already
	                    // been lowered in both cases.
	                    if (target == 0) {
	                      if (actors[projectileId * ACTOR_DATA_SIZE + ACTOR_TYPE] != 28
	                          && actors[projectileId * ACTOR_DATA_SIZE + ACTOR_TYPE] != 24) {
	                        playerState[TOTAL_HP] += projectileTypes[(actors[projectileId * ACTOR_DATA_SIZE + ACTOR_TYPE] - 1) * PE_FLAM_DATA_SIZE
	                            + PE_FLAM_HP_DECREASE_ON_COLLISION];
	                      } else {
	                        playerState[5] = 16;
	                        damageTaken += projectileTypes[(actors[projectileId * ACTOR_DATA_SIZE + ACTOR_TYPE] - 1) * PE_FLAM_DATA_SIZE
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
	              | directionFrame(actors[projectileId * ACTOR_DATA_SIZE + ACTOR_DIR],
	                  projectileTypes[(actors[projectileId * ACTOR_DATA_SIZE + ACTOR_TYPE] - 1) * PE_FLAM_DATA_SIZE + PE_FLAM_IMAGES_INDEX]) << 4);
	    } else {
	      unitIndex = actors[projectileId * ACTOR_DATA_SIZE + ACTOR_SOURCE_UNIT_ID];
	      // A beam is drawn only while its source unit is alive, anchored at the centre of that
	      // unit's view bounds.
	      if (unitIndex >= 0 && units[unitIndex * U_DATA_SIZE + U_TYPE] > 0) {
	        len = stepForSpeed(actors[projectileId * ACTOR_DATA_SIZE + ACTOR_SPEED])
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
	 * dataSize is read first so that the block can be skipped. Only the first call fills
	 * projectileTypes; later calls skip the block and keep the first table. Each record is 6
	 * bytes: a short image index, then four signed bytes in the order delay, speed, wait, HP
	 * decrease, which is not the array's index order. The signed delay byte is what carries the
	 * negative lifetime codes.
	 */
	static void loadProjectileTypes(DataInputStream din) throws IOException {
		short dataSize = din.readShort();
		if (projectileTypes == null) {
			projectileTypes = new int[din.readShort() * PE_FLAM_DATA_SIZE];
			for (int i = 0; i < projectileTypes.length; i += PE_FLAM_DATA_SIZE) {
				projectileTypes[i + PE_FLAM_IMAGES_INDEX] = din.readShort();
				projectileTypes[i + PE_FLAM_ANIMATION_DELAY] = din.readByte();
				projectileTypes[i + PE_FLAM_SPEED] = din.readByte();
				projectileTypes[i + PE_FLAM_WAIT] = din.readByte();
				projectileTypes[i + PE_FLAM_HP_DECREASE_ON_COLLISION] = din.readByte();
			}
		} else {
			din.skip(dataSize);
		}
	}

}
