import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;

public class GameCanvas extends Canvas implements Runnable
{
  static boolean running = true;
  static boolean loaded = false;
  static boolean paused2 = false;
  static boolean ready = false;

  public static boolean paused3 = false;
  static int entryCount = spriteTable.length;
  static byte[] entryStates = new byte[entryCount];

  static byte[] keyState = new byte[20];
  static byte[] keyPressed = new byte[20];
  static long[] keyPressTime = new long[20];
  public static int[] mapOffsets;

  static int activeCount2 = 0;
  static int firstPageId = 0;
  static int menuLast = 0;
  static int menuPrev = 0;

  static byte[][] scripts = (byte[][])null;
  static int cameraMaxSpeedX = 50;
  static int[] musicQueue = null;
  static int[] flags = new int[18];
  static int[] entityTemplates = null;
  static int[][] attackFrames = (int[][])null;
  static int[] playerState = new int[18];
  static int[] drawOrder = null;
  static int[][] entityData = (int[][])null;
  static int[][] entityExtra = (int[][])null;
  static int currentLayer = -1;
  static int cycleCount = 0;
  static int[] exitPoints = null;
  static int anchorX = 0;
  static int levelHeightTiles = 0;

  static int gameMode;

  /**
   * A release is only recorded here and is applied at the end of the next updateKeyStates call.
   */
  protected void keyReleased(int keyCode)
  {
    switch (keyCode)
    {
    case Canvas.KEY_POUND:
      keyPressed[15] = 1;
      break;
    case Canvas.KEY_STAR:
      keyPressed[16] = 1;
      break;
    case Canvas.KEY_NUM0:
      keyPressed[5] = 1;
      break;
    case Canvas.KEY_NUM1:
      keyPressed[6] = 1;
      break;
    case Canvas.KEY_NUM2:
      keyPressed[7] = 1;
      break;
    case Canvas.KEY_NUM3:
      keyPressed[8] = 1;
      break;
    case Canvas.KEY_NUM4:
      keyPressed[9] = 1;
      break;
    case Canvas.KEY_NUM5:
      keyPressed[10] = 1;
      break;
    case Canvas.KEY_NUM6:
      keyPressed[11] = 1;
      break;
    case Canvas.KEY_NUM7:
      keyPressed[12] = 1;
      break;
    case Canvas.KEY_NUM8:
      keyPressed[13] = 1;
      break;
    case Canvas.KEY_NUM9:
      keyPressed[14] = 1;
      break;
    case -2:
      keyPressed[3] = 1;
      break;
    case -4:
      keyPressed[2] = 1;
      break;
    case -3:
      keyPressed[1] = 1;
      break;
    case -5:
      keyPressed[4] = 1;
      break;
    case -1:
      keyPressed[0] = 1;
      break;
    case -7:
      keyPressed[17] = 1;
      break;
    case -6:
      keyPressed[18] = 1;
    }
  }

  /**
   * Puts every key into the state that a processed release leaves behind.
   */
  static void resetKeys()
  {
    for (int i = 0; i < 20; i++)
    {
      keyState[i] = 1;
      keyPressed[i] = 0;
    }
  }

  static void updateKeyStates()
  {
    for (int i = 0; i < entryCount; i++)
    {
      byte[] keys = spriteTable[i];
      boolean maybe3 = false;
      boolean maybe2 = false;
      boolean maybe4 = false;
      boolean flag = false;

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
              maybe2 = maybe4 = flag = false;
              break;
            }
          }
          else if ((keys[1] & 0x1) == 1)
          {
            flag = true;
          }
        }

        if (keyState[key] == 3) {
          keyPressTime[keys[j]] = 0L;
          maybe3 = true;
        } else if (keyState[key] == 2) {
          maybe2 = true;
        } else if (keyState[key] == 4) {
          maybe4 = true;
        }
      }
      // Priority is state 3, then 2, then 4, then an expired latch. A row with no matching key and
      // no latch drops to 0.
      if (maybe3)
      {
        entryStates[i] = 2;
        keys[1] = 0;
      } else if (maybe2) {
        entryStates[i] = 1;
      } else if (maybe4) {
        entryStates[i] = 3;
      } else if (flag) {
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
      if ((keyPressed[i] == 1) || (keyPressed[i] == 5)) {
        keyState[i] = 1;
        keyPressed[i] = 0;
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
      byte[] keys = spriteTable[index];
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

      readObjects(din);
      DelayedTask.progress = 10;
      Thread.yield();

      readLevelData(din, playerState[0]);
      DelayedTask.progress = 20;
      Thread.yield();

      readEntities(din);

      // setCurrentMap needs both the templates from readObjects and the map records from
      // readEntities, so it can only run here.
      if (flags[1] == 4) {
        setCurrentMap(flags[7]);
      }
      DelayedTask.progress = 25;
      Thread.yield();

      loadSpriteData(din);

      loadProjectileTypes(din);

      readTileImages(din);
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
      flags[5] = (menuPrev + menuLast + firstPageId - 1);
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
      activeCount2 = 1;

      entityTemplates[44] |= 1;
      entityTemplates[45] = 1;
    }

    if (gameMode == 3) {
      flags[1] = 4;
      flags[5] = (menuPrev + menuLast + firstPageId - 1);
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
      activeCount2 = 1;

      entityTemplates[44] |= 1;
      entityTemplates[45] = 4;
    }
  }

  static void readEntities(DataInputStream din)
    throws IOException
  {
    din.readShort();

    short count = din.readShort();

    // Arrays are sized on the first call only; later calls write into them using the count just
    // read.
    if (drawOrder == null)
    {
      drawOrder = new int[count * 8];
      entityData = new int[count][];
      entityExtra = new int[count][];
    }

    for (int i = 0; i < count; i++)
    {
      din.readShort();
      din.readByte();
      din.readShort();
      drawOrder[(i * 8 + 0)] = din.readShort();
      drawOrder[(i * 8 + 1)] = din.readByte();
      drawOrder[(i * 8 + 2)] = din.readByte();
      drawOrder[(i * 8 + 3)] = din.readByte();
      drawOrder[(i * 8 + 4)] = din.readByte();
      drawOrder[(i * 8 + 5)] = din.readByte();
      drawOrder[(i * 8 + 6)] = din.readByte();
      drawOrder[(i * 8 + 7)] = din.readByte();

      byte len0 = din.readByte();
      entityData[i] = new int[len0 * 18];

      for (int j = 0; j < len0; j++)
      {
        entityData[i][(j * 18 + 0)] = (din.readByte() * 100 / 100);
        entityData[i][(j * 18 + 1)] = (din.readByte() * 100 / 100);
        entityData[i][(j * 18 + 5)] = (din.readByte() * 100 / 100);
        entityData[i][(j * 18 + 6)] = (din.readByte() * 100 / 100);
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

        entityData[i][(j * 18 + 10)] = (din.readByte() * 100 / 100);
        entityData[i][(j * 18 + 11)] = (din.readByte() * 100 / 100);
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

      byte len1 = din.readByte();
      entityExtra[i] = new int[len1 * 5];

      for (int j = 0; j < len1; j++)
      {
        entityExtra[i][(j * 5 + 0)] = (din.readByte() * 100 / 100);
        entityExtra[i][(j * 5 + 1)] = (din.readByte() * 100 / 100);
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
    entityTemplates[(base + 0)] = drawOrder[(currentLayer * 8 + 0)];
    entityTemplates[(base + 9)] = drawOrder[(currentLayer * 8 + 1)];
    entityTemplates[(base + 3)] = drawOrder[(currentLayer * 8 + 2)];
    entityTemplates[(base + 4)] = drawOrder[(currentLayer * 8 + 3)];
    entityTemplates[(base + 5)] = drawOrder[(currentLayer * 8 + 4)];
    entityTemplates[(base + 6)] = drawOrder[(currentLayer * 8 + 5)];
    entityTemplates[(base + 7)] = drawOrder[(currentLayer * 8 + 6)];
    entityTemplates[(base + 2)] = 0;
    entityTemplates[(base + 1)] = 0;
    entityTemplates[(base + 8)] = 1;

    entityTemplates[(base + 16)] = drawOrder[(currentLayer * 8 + 7)];

    GameMidlet.objectTable[(entityTemplates[(base + 0)] * 11 + 9)] = 1;

    int len0 = entityData[currentLayer].length / 18;

    for (i = 0; i < len0; i++)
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

      GameMidlet.objectTable[(entityData[currentLayer][(i * 18 + 12)] * 11 + 9)] = 1;
    }
    int slot = (entityTemplates.length - 17) / 17;
    // The last slot shares this map's array rather than a copy, so changes made through either are
    // seen by both.
    attackFrames[slot] = entityExtra[currentLayer];

    GameMidlet.objectTable[((60 + currentLayer) * 11 + 9)] = 1;
  }

  static void readObjects(DataInputStream din)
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
        int base = (i + 1 - 1) * 17;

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

        byte count2 = din.readByte();
        attackFrames[i] = new int[count2 * 5];

        for (int j = 0; j < count2; j++)
        {
          attackFrames[i][(j * 5 + 0)] = (din.readByte() * 100 / 100);
          attackFrames[i][(j * 5 + 1)] = (din.readByte() * 100 / 100);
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

    for (int i = 0; i < count; i++)
    {
      short len = din.readShort();

      // Only the record matching index is parsed; the rest are skipped by their length prefix.
      if (i == index)
      {
        anchorX = din.readShort();
        levelHeightTiles = din.readShort();
        byte len2 = din.readByte();

        exitPoints = new int[anchorX * levelHeightTiles];

        flags[9] = 0;

        for (int j = 0; j < len2; j++)
        {
          readTileLayer(din, j, exitPoints);
        }

        readTriggers(din);

        short hi = (short)din.readByte();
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
        GameMidlet.objectTable[(byte)(flags[9] & 0xFF) * 11 + 9] = 1;

        GameMidlet.objectTable[(byte)(flags[9] >> 8 & 0xFF) * 11 + 9] = 1;

        activeCount2 = 0;

        int len0 = entityTemplates.length / 17;

        // Fields 10 and 11 of every template are cleared, so only the templates listed below count
        // as active, and activeCount2 counts them.
        for (int j = 0; j < len0; j++)
        {
          entityTemplates[(j * 17 + 10)] = 0;
          entityTemplates[(j * 17 + 11)] = 0;
        }

        byte len3 = din.readByte();

        for (int j = 0; j < len3; j++)
        {
          byte idx3 = din.readByte();

          entityTemplates[(idx3 * 17 + 10)] |= 1;

          entityTemplates[(idx3 * 17 + 11)] = din.readByte();

          markUnitUsed(idx3);

          activeCount2++;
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
        for (int x = 0; x < anchorX; x++) {
          id = din.readByte() & 0xFF;
          b = id << 8 * index;
          // Rows arrive top row first but are stored bottom row first; with width 10 and height 5,
          // x=2, y=0 goes to 2 + 4*10 = 42.
          int loc = x + (levelHeightTiles - y - 1) * anchorX;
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
            pLevelTiles[(x + (levelHeightTiles - y - 1) * anchorX)] |= b;
            if (++x >= anchorX) { x = 0; y++;
            }
          }
        else
          while (--runLen >= 0) {
            b = din.readByte() & 0xFF;
            b <<= 8 * index;
            pLevelTiles[(x + (levelHeightTiles - y - 1) * anchorX)] |= b;
            if (++x < anchorX) continue; x = 0; y++;
          }
      }
      break;
    default:
      // An unknown encoding aborts the whole load, because loadLevel catches the exception and
      // returns before applying the game mode settings.
      throw new IOException();
    }
  }

  static void readTileImages(DataInputStream din)
    throws IOException
  {
    short len0 = din.readShort();
    short len1 = din.readShort();

    // Scripts are loaded once; later calls skip the section by len1.
    if (scripts == null)
    {
      short count = din.readShort();
      int k = 0;

      if (scripts == null) {
        scripts = new byte[len0][];
      }
      for (int i = 0; i < count; i++)
      {
        byte len = din.readByte();

        if (i == 0) {
          firstPageId = len;
        }
        else if (i == 1) {
          menuLast = len;
        }
        else if (i == 2) {
          menuPrev = len;
        }
        // k runs across all groups, so the total script count must fit in the len0 slots.
        for (int j = 0; j < len; j++)
        {
          short size = din.readShort();
          scripts[k] = new byte[size];
          din.read(scripts[k], 0, size);
          k++;
        }
      }
    }
    else
    {
      din.skip(len1);
    }
  }

  public static void readTriggers(DataInputStream din)
    throws IOException
  {
    short len0 = din.readShort();
    mapOffsets = new int[len0 * 5];

    for (int i = 0; i < len0; i++)
    {
      mapOffsets[(i * 5 + 0)] = din.readByte();
      mapOffsets[(i * 5 + 1)] = din.readByte();
      // The row is flipped to match the bottom-first tile storage; with height 20, a stored 0
      // becomes 19.
      mapOffsets[(i * 5 + 2)] = (levelHeightTiles - din.readByte() - 1);
      mapOffsets[(i * 5 + 3)] = (din.readByte() * 100 / 100);
      mapOffsets[(i * 5 + 4)] = ((din.readByte() - 2) * 100 / 100);
    }
  }

  /**
   * Each constant index below is record*11+9, the same field the loops set; for example, 31 is
   * record 2 and 669 is record 60.
   */
  static void updateMapFlags()
  {
    GameMidlet.objectTable[31] = 1;
    GameMidlet.objectTable[42] = 1;
    GameMidlet.objectTable[53] = 1;
    GameMidlet.objectTable[64] = 1;
    GameMidlet.objectTable[75] = 1;

    if (gameMode == 3) {
      int k = GameMidlet.typeTable.length;
      while (--k >= 0) {
        if (GameMidlet.objectTable[(k * 11 + 8)] == 3) {
          GameMidlet.objectTable[(k * 11 + 9)] = 1;
        }
      }
      GameMidlet.objectTable[669] = 1;
      GameMidlet.objectTable[680] = 1;
      GameMidlet.objectTable[691] = 1;
      GameMidlet.objectTable[702] = 1;
      GameMidlet.objectTable[713] = 1;
      GameMidlet.objectTable[724] = 1;
      GameMidlet.objectTable[735] = 1;
      GameMidlet.objectTable[746] = 1;

      GameMidlet.objectTable[86] = 1;
      GameMidlet.objectTable[97] = 1;

      k = GameMidlet.typeTable.length; for (; --k >= 0; ) {
        if (GameMidlet.objectTable[(k * 11 + 8)] == 4)
          GameMidlet.objectTable[(k * 11 + 9)] = 1;
      }
    }
    else if (gameMode == 2) {
      int k = GameMidlet.typeTable.length;
      while (--k >= 0) {
        if (GameMidlet.objectTable[(k * 11 + 8)] == 2) {
          GameMidlet.objectTable[(k * 11 + 9)] = 1;
        }
      }
      GameMidlet.objectTable[86] = 7;

      k = GameMidlet.typeTable.length;
      while (--k >= 0) {
        if (GameMidlet.objectTable[(k * 11 + 8)] == 4) {
          GameMidlet.objectTable[(k * 11 + 9)] = 1;
        }
      }

      GameMidlet.objectTable[636] = 0;
      GameMidlet.objectTable[867] = 0;
      GameMidlet.objectTable[878] = 0;
      GameMidlet.objectTable[900] = 0;
      GameMidlet.objectTable[911] = 0;

      GameMidlet.objectTable[669] = 0;
      GameMidlet.objectTable[680] = 0;
      GameMidlet.objectTable[691] = 0;
      GameMidlet.objectTable[702] = 0;
      GameMidlet.objectTable[713] = 0;
      GameMidlet.objectTable[724] = 0;
      GameMidlet.objectTable[735] = 0;
      GameMidlet.objectTable[746] = 0;
    }

    GameMidlet.objectTable[1274] = 0;
    GameMidlet.objectTable[1285] = 0;
    GameMidlet.objectTable[1296] = 0;
    GameMidlet.objectTable[1340] = 0;
    GameMidlet.objectTable[1351] = 0;
    GameMidlet.objectTable[1362] = 0;
    GameMidlet.objectTable[1494] = 0;
    GameMidlet.objectTable[1516] = 0;
    GameMidlet.objectTable[1527] = 0;

    if (gameMode == 1) {
      switch (flags[1])
      {
      case 1:
        GameMidlet.objectTable[1285] = 1;

        GameMidlet.objectTable[1494] = 1;
        GameMidlet.objectTable[1516] = 1;
        GameMidlet.objectTable[1527] = 1;

        GameMidlet.objectTable[900] = 1;
        GameMidlet.objectTable[911] = 1;

        GameMidlet.objectTable[1098] = 1;
        break;
      case 2:
        GameMidlet.objectTable[1274] = 1;
        break;
      case 3:
        GameMidlet.objectTable[1296] = 1;

        GameMidlet.objectTable[1494] = 1;
        GameMidlet.objectTable[1527] = 1;

        GameMidlet.objectTable[922] = 1;
        break;
      case 4:
        GameMidlet.objectTable[636] = 1;
        GameMidlet.objectTable[867] = 1;
        GameMidlet.objectTable[878] = 1;

        break;
      }
    }
    GameMidlet.objectTable[603] = 1;
    GameMidlet.objectTable[614] = 1;
    GameMidlet.objectTable[625] = 1;

    GameMidlet.objectTable[647] = 1;
    GameMidlet.objectTable[658] = 1;

    GameMidlet.objectTable[757] = 1;
    GameMidlet.objectTable[768] = 1;
    GameMidlet.objectTable[779] = 1;
    GameMidlet.objectTable[790] = 1;
    GameMidlet.objectTable[801] = 1;
    GameMidlet.objectTable[812] = 1;
    GameMidlet.objectTable[823] = 1;
    GameMidlet.objectTable[834] = 1;
    GameMidlet.objectTable[845] = 1;
    GameMidlet.objectTable[856] = 1;

    GameMidlet.objectTable[889] = 1;

    GameMidlet.objectTable[1065] = 1;
    GameMidlet.objectTable[1076] = 1;
    GameMidlet.objectTable[1087] = 1;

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

    if (mapOffsets != null)
    {
      int len = mapOffsets.length / 5;

      for (int k = 0; k < len; k++)
      {
        int id = mapOffsets[(k * 5 + 0)];
        // Field 0 of each trigger picks a group of four entries in musicQueue.
        GameMidlet.objectTable[(musicQueue[(id * 4 + 0)] * 11 + 9)] = 1;
      }
    }
  }
}
