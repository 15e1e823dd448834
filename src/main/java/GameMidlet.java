/*
 * Runs a mobile game's shell around a canvas and its shared static state. startApp builds the menu
 * tables, colours and fonts, then starts the canvas thread, an event pump and a boot task whose
 * end calls onTaskFinished. A confirmed menu item is queued through selectMenuItem, and the pump
 * thread later runs it through processEvent, which clears the pending flag again. Texts come from
 * a resource file keyed by group and index. Sprites come from a packed table plus one PNG sheet
 * per graphic, and loadImages must run before initResources and loadData. Sounds use lazily built
 * MMAPI players, saves use one record per record store "s<n>", and sin and cos work in whole
 * degrees from a lookup table.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet and the static engine: life cycle, menus, text, sprites, sound, saves and maths.
 */
public class GameMidlet extends MIDlet {

    // DelayedTask callback indices
    static final int CB_BOOT = 0;
    /**
     * onTaskFinished dispatches on these values once the task created with them ends.
     */
    static final int CB_LEVEL = 1;

    // Menu actions
    static final int ACT_MORE_GAMES = 5;
    /**
     * Every ACT_ value is a case of runAction; selectMenuItem queues it and ignores negative
     * values.
     */
    static final int ACT_CONTINUE = 10;
    static final int ACT_MODE1 = 11;   // story
    static final int ACT_MODE2 = 12;   // survival
    static final int ACT_MODE3 = 13;   // boss rush
    static final int ACT_OPTIONS = 20;
    static final int ACT_SOUND = 21;
    static final int ACT_RESET = 22;
    static final int ACT_RESUME = 30;
    static final int ACT_RETRY = 31;
    static final int ACT_NEXT = 32;
    static final int ACT_QUIT = 33;
    static final int ACT_EXIT = 40;
    /**
     * Runs with selectedUser, which menuConfirm copies from the fourth int of the confirmed item.
     */
    static final int ACT_LINK = 204;

    // Menu ids
    static final int MENU_MAIN = 0;
    /**
     * isMenuAvailable rejects this id, so openPauseMenu never shows a menu under it.
     */
    static final int MENU_PAUSE = 2;
    static final int MENU_OPTIONS = 3;
    static final int MENU_GAME = 7;
    static final int MENU_FIRST_WIN = 16;
    static final int MENU_WON = 46;
    /**
     * showResult never inserts a "next" item into this page.
     */
    static final int MENU_LOST = 47;

    // Text ids of the menus
    static final int TXT_CONTINUE = 140;
    static final int TXT_SOUND_ON = 152;
    static final int TXT_SOUND_OFF = 153;
    static final int TXT_SELECT = 148;
    static final int TXT_BACK = 149;
    static final int TXT_NEXT = 147;
    static final int TXT_SCORE = 167;
    static final int TXT_BEST = 168;

    /**
     * Non-null after the first startApp; a later startApp uses this to tell a resume from a first
     * start.
     */
    static GameMidlet midlet;
    static GameCanvas canvas;
    static boolean paused;

    // ---- menus ----
    // menuData[m]: 4 ints per item [textId, action, kind, userId]
    static int[][] menuData;
    static int[] menuTitles;
    /**
     * -1 until the first showMenu; itemCount and drawMenu then treat the menu as empty.
     */
    static int menuIndex = -1;
    static int menuCursor;
    /**
     * When showMenu runs while this is true, the current menu id is pushed so menuBack can return
     * to it.
     */
    static boolean menuOpen;
    static boolean menuChanged;
    /**
     * Integer menu ids in the order they were left; the last element is the one menuBack reopens.
     */
    static Vector menuStack = new Vector();
    /**
     * showMenu resets both to -1; drawSoftKeys labels a key while its value is 0 or more.
     */
    static int leftSoftAction = -1, rightSoftAction = -1;
    /**
     * Written by menuConfirm before the action is queued, so ACT_LINK sees the item that was
     * chosen.
     */
    static int selectedUser = -1;
    /**
     * Lets only one action wait in the pump: selectMenuItem drops selections while it is set, and
     * afterEvent clears it.
     */
    static boolean actionPending;
    // Score and best score lines of the open result page, or null
    static String[] resultLines;

    // ---- options ----
    static boolean[] options;
    // Set once the stored best scores have been read at boot: until then a save during play would
    // overwrite the other modes' stored scores with zeros.
    static boolean settingsChanged;

    // ---- graphics ----
    static short[] spriteInfo;
    /**
     * Three variant slots per graphic, and loadData puts the same sheet in every marked slot.
     */
    static Image[][] tileImages;
    static int[] animOffsets;
    static int[][] animFrames;
    static int clipX, clipY, clipW, clipH;

    // ---- text ----
    static Hashtable texts = new Hashtable();
    /**
     * setLanguage may change this; loadStrings reads whichever file it names at that time.
     */
    static String textFile = "/t.txt";
    // per area: x, y, w, h, align, dx, dy
    static int[] textAreas = new int[10 * 7];
    // per area: [a*4] delay, [a*4+1] x offset, [a*4+2] y offset
    static short[] scrollOffsets = new short[40];

    // ---- sound ----
    static Player[] players = new Player[16];
    /**
     * Once set for an id, player stops trying to build that id's player.
     */
    static boolean[] soundFailed = new boolean[16];
    static int loopSound = -1;

    // ---- saves ----
    static ByteArrayOutputStream byteOut;
    /**
     * One save or load at a time: these shared streams are replaced by each open and set to null
     * by saveMode and loadMode.
     */
    static DataOutputStream dataOut;
    static ByteArrayInputStream byteIn;
    static DataInputStream dataIn;

    /**
     * Shared by randomInt and randomRange.
     */
    static Random rnd = new Random();
    // round(255 * sin(d)) for d = 0..90
    static final short[] SIN = {
        0, 4, 9, 13, 18, 22, 27, 31, 35, 40, 44, 49, 53, 57, 62, 66, 70, 75, 79, 83,
        87, 91, 96, 100, 104, 108, 112, 116, 120, 124, 128, 131, 135, 139, 143, 146, 150, 153, 157, 160,
        164, 167, 171, 174, 177, 180, 183, 186, 190, 192, 195, 198, 201, 204, 206, 209, 211, 214, 216, 219,
        221, 223, 225, 227, 229, 231, 233, 235, 236, 238, 240, 241, 243, 244, 245, 246, 247, 248, 249, 250,
        251, 252, 253, 253, 254, 254, 254, 255, 255, 255, 255
    };

    // ================= life cycle =================

    public void startApp() {
        // A second startApp only follows pauseApp; the tables are already built, so only the
        // canvas is shown again.
        if (midlet != null) {
            // resumed after pauseApp
            paused = false;
            Display.getDisplay(this).setCurrent(canvas);
            return;
        }
        midlet = this;
        options = new boolean[4];
        // Room for menu ids 0 to 47; MENU_LOST, 47, is the highest id used.
        menuData = new int[48][];
        menuTitles = new int[48];
        // A title of -1 tells drawMenu not to reserve a title row.
        for (int i = 0; i < 48; i++) {
            menuTitles[i] = -1;
        }
        // This is the layout without a save: syncItems inserts the continue item at position 0
        // while slot 2 holds a record.
        menuData[MENU_MAIN] = new int[] {
            141, ACT_MODE1, 101, 0,
            142, ACT_MODE2, 101, 0,
            143, ACT_MODE3, 101, 0,
            150, ACT_OPTIONS, 101, 0,   // "more games" goes after this one
            151, ACT_EXIT, 101, 0
        };
        // syncItems rewrites the first item's text from options[0] every time this menu is shown
        // or toggled.
        menuData[MENU_OPTIONS] = new int[] {
            TXT_SOUND_ON, ACT_SOUND, 101, 0,
            154, ACT_RESET, 101, 0
        };
        // This menu is the one case where menuBack with an empty stack closes the menu, and
        // drawSoftKeys shows Back for it.
        menuData[MENU_GAME] = new int[] {
            144, ACT_RESUME, 101, 0,
            145, ACT_RETRY, 101, 0,
            TXT_SOUND_ON, ACT_SOUND, 101, 0,
            146, ACT_QUIT, 101, 0
        };
        // The two win pages start alike; showResult adds or removes their "next" item per level.
        menuData[MENU_FIRST_WIN] = new int[] {
            TXT_NEXT, ACT_NEXT, 101, 0,
            146, ACT_QUIT, 101, 0
        };
        menuData[MENU_WON] = new int[] {
            TXT_NEXT, ACT_NEXT, 101, 0,
            146, ACT_QUIT, 101, 0
        };
        menuData[MENU_LOST] = new int[] {
            145, ACT_RETRY, 101, 0,
            146, ACT_QUIT, 101, 0
        };
        // Only these menus draw a title; the main menu keeps -1.
        menuTitles[MENU_OPTIONS] = 150;
        menuTitles[MENU_GAME] = 155;
        menuTitles[MENU_FIRST_WIN] = 166;
        menuTitles[MENU_WON] = 164;
        menuTitles[MENU_LOST] = 165;

        // The colours and fonts are static on GameCanvas, so they are set right after the canvas
        // exists and before its thread starts.
        canvas = new GameCanvas(this);
        GameCanvas.colors = new int[] {
            0xFFFFFF, 0xC0C0C0, 0x808080, 0x000020, 0x000000,   // 0 text, 3 background, 4 panel shadow
            0x3060C0, 0x606060, 0x102040, 0xFFFFFF, 0x3060C0,   // 5 thumb, 6 track, 7 panel, 8 panel text, 9 menu bar
            0xFFFF80, 0x6080C0, 0xFFD040, 0x000000, 0xFFFF80,   // 10 menu cursor text, 11 border, 12 title, 14 hint bubble
            0xFFFFFF, 0x000000, 0x000000, 0x3060C0, 0x000040,   // 15 bubble, 18/19 loading bar/text (on white)
            0x8090C0, 0x203050, 0x405080, 0x203050, 0x304070,   // 20..26 panel border shades
            0x304070, 0x405080, 0x000000, 0xFF8000, 0x400000,   // 28 gauge, 29 escort bar
            0x00FF00                                            // 30 escort HP
        };
        GameCanvas.fonts = new Font[] {
            Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM),
            Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM),
            Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE),
            Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL)
        };
        GameCanvas.initialized = true;
        Display.getDisplay(this).setCurrent(canvas);
        // Order matters: the render thread, then the pump that runs queued actions, then the boot
        // task whose end loads settings and opens the main menu.
        new Thread(canvas).start();
        new EventPump().start();
        new DelayedTask(canvas, 0, CB_BOOT);
    }

    public void pauseApp() {
        // The flag is cleared again by the resume branch of startApp.
        paused = true;
        GameCanvas.pauseGame();
    }

    public void destroyApp(boolean unconditional) {
        // Clearing running is meant to end the canvas loop; each cached player is then stopped and
        // closed, and an error on one player does not stop the others.
        GameCanvas.running = false;
        stopSounds();
        for (int i = 0; i < players.length; i++) {
            if (players[i] != null) {
                try {
                    players[i].close();
                } catch (Throwable t) {}
                players[i] = null;
            }
        }
        // Reached even when closing a player fails, because each close is wrapped on its own.
        notifyDestroyed();
    }

    // Called on the loader thread when a DelayedTask ends.
    static void onTaskFinished(int callback) {
        // Boot: settings come from slot 0 before settingsChanged is set, so later saves keep the
        // stored best scores. The stack is cleared so the main menu is the root.
        if (callback == CB_BOOT) {
            GameCanvas.loadSettings(0);
            settingsChanged = true;
            GameCanvas.setState(4);
            menuStack.removeAllElements();
            showMenu(MENU_MAIN);
        } else if (callback == CB_LEVEL) {
            // A level has loaded. beginLevel called endSounds, so resumeSounds only restarts a
            // loop that was registered after that.
            GameCanvas.setState(8);
            menuOpen = false;
            GameCanvas.setMenuMode(false);
            resumeSounds();
        }
    }

    // ================= events =================

    static void processEvent(int event) {
        // handleEvent swallows exceptions, so afterEvent runs even when an action fails and the
        // next selection can be queued.
        handleEvent(event);
        afterEvent(event);
    }

    // Runs a menu action on the event pump thread.
    static void handleEvent(int action) {
        // An action that throws would skip afterEvent and leave actionPending set: swallow errors here
        try {
            runAction(action);
        } catch (Exception e) {}
    }

    /**
     * Runs on the pump thread; ids that match no case do nothing except what afterEvent does.
     */
    static void runAction(int action) {
        switch (action) {
            case ACT_MORE_GAMES:
                // The menu is hidden before the overlay takes over in its own state.
                menuOpen = false;
                GameCanvas.setMenuMode(false);
                GameCanvas.setState(30);
                GameCanvas.overlay.activate();
                break;
            case ACT_LINK:
                // The link is looked up by the user id of the confirmed item.
                MenuItems.openUrl(MenuItems.getLink(selectedUser));
                break;
            case ACT_MODE1:
            case ACT_MODE2:
            case ACT_MODE3:
                // While a load runs a new game is ignored, so two DelayedTasks never load at once.
                if (GameCanvas.loadingTask == null) {
                    // Maps the three mode actions to 1 to 3, e.g. ACT_MODE2 (12) gives 12 - 11 + 1
                    // = 2.
                    int mode = action - ACT_MODE1 + 1;
                    GameCanvas.gameMode = mode;
                    GameCanvas.playerState = new int[18];
                    // An 18-int state matches the minimum size readState returns for a loaded
                    // save.
                    GameCanvas.playerState[0] = 1; // record 0 is the menu backdrop
                    // a new game replaces the saved progress
                    GameCanvas.saveProgress(2);
                    // The mode goes to slot 1 after progress goes to slot 2, so continue can
                    // restore both.
                    saveMode(mode);
                    beginLevel();
                }
                break;
            case ACT_CONTINUE:
                // Continue only starts when slot 2 loads; the mode from slot 1 falls back to 1.
                if (GameCanvas.loadingTask == null && GameCanvas.loadProgress(2)) {
                    GameCanvas.gameMode = loadMode();
                    beginLevel();
                }
                break;
            case ACT_OPTIONS:
                showMenu(MENU_OPTIONS);
                break;
            case ACT_SOUND:
                // Turning sound off also forgets the loop, so closing the menu does not restart
                // it; syncItems then relabels the switch.
                options[0] = !options[0];
                if (!options[0]) {
                    endSounds();
                }
                syncItems(menuIndex);
                break;
            case ACT_RESET:
                GameCanvas.resetSettings();
                break;
            case ACT_RESUME:
                closeMenu();
                break;
            case ACT_RETRY:
                // Retry and next drop the stack so the result page is not returned to.
                endSounds();
                menuStack.removeAllElements();
                GameCanvas.restartLevel();
                break;
            case ACT_NEXT:
                endSounds();
                menuStack.removeAllElements();
                GameCanvas.advanceLevel();
                break;
            case ACT_QUIT:
                endSounds();
                // Quit returns to the main menu as a new root; menuOpen is cleared first so
                // showMenu pushes nothing.
                GameCanvas.setState(4);
                menuOpen = false;
                menuStack.removeAllElements();
                showMenu(MENU_MAIN);
                break;
            case ACT_EXIT:
                midlet.destroyApp(true);
                break;
        }
    }

    static void afterEvent(int event) {
        // Clears the gate set by selectMenuItem and forces the menu to be redrawn with the result
        // of the action.
        actionPending = false;
        menuChanged = true;
    }

    static void updatePaused() {
    }

    // Closes the menu and starts loading the level in GameCanvas.playerState[0].
    static void beginLevel() {
        // The level to load is taken from playerState[0], which the caller sets before this runs.
        endSounds();
        menuOpen = false;
        menuStack.removeAllElements();
        GameCanvas.setMenuMode(false);
        // When this task ends, onTaskFinished(CB_LEVEL) switches to play and resumes sound.
        new DelayedTask(canvas, 2, CB_LEVEL);
    }

    // The game mode of the saved progress is kept in slot 1.
    static void saveMode(int mode) {
        // Slot 1 holds a single byte; a failed write leaves whatever was stored before.
        try {
            openSaveWriter();
            dataOut.writeByte(mode);
            commitSave(1);
        } catch (Exception e) {}
        // The streams are dropped so the next save or load starts clean.
        byteOut = null;
        dataOut = null;
    }

    static int loadMode() {
        // Default when slot 1 is missing or empty.
        int mode = 1;
        try {
            openSaveReader(1);
            mode = dataIn.readByte();
        } catch (Exception e) {}
        byteIn = null;
        dataIn = null;
        // Any stored value outside 1 to 3 gives mode 1, e.g. a stored 5 starts mode 1.
        return mode < 1 || mode > 3 ? 1 : mode;
    }

    // ================= menus =================

    static void addMenuItem(int menu, int pos, int textId, int action, int kind, int userId) {
        // A new array replaces the old one. Inserting at pos 1 into 3 items copies ints 0-3, moves
        // ints 4-11 to 8-15 and fills 4-7.
        int[] old = menuData[menu];
        int n = old == null ? 0 : old.length / 4;
        // pos is clamped to 0..n, so a too-large pos appends and a negative one prepends.
        if (pos < 0) {
            pos = 0;
        }
        if (pos > n) {
            pos = n;
        }
        int[] m = new int[(n + 1) * 4];
        if (old != null) {
            System.arraycopy(old, 0, m, 0, pos * 4);
            System.arraycopy(old, pos * 4, m, (pos + 1) * 4, (n - pos) * 4);
        }
        m[pos * 4] = textId;
        m[pos * 4 + 1] = action;
        m[pos * 4 + 2] = kind;
        m[pos * 4 + 3] = userId;
        menuData[menu] = m;
        menuChanged = true;
    }

    /**
     * No clamping here: the menu must exist and pos must be an index of it, which findMenuItem
     * gives when it returns 0 or more.
     */
    static void removeMenuItem(int menu, int pos) {
        int[] old = menuData[menu];
        int n = old.length / 4;
        int[] m = new int[(n - 1) * 4];
        System.arraycopy(old, 0, m, 0, pos * 4);
        // Items after pos move four ints to the left, e.g. removing item 0 of 3 copies ints 4-11
        // to 0-7.
        System.arraycopy(old, (pos + 1) * 4, m, pos * 4, (n - pos - 1) * 4);
        menuData[menu] = m;
        menuChanged = true;
    }

    // Position of the item with this text id, or -1.
    static int findMenuItem(int menu, int textId) {
        // Only the text id field is compared, and the first matching item wins.
        int[] m = menuData[menu];
        if (m != null) {
            for (int i = 0; i < m.length / 4; i++) {
                if (m[i * 4] == textId) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * resultLines is cleared first, so any page shows score lines only when showResult sets them
     * after this call.
     */
    static void showMenu(int id) {
        resultLines = null;
        // The current menu is pushed only if it is open, valid and different, so showing the same
        // menu again stacks nothing.
        if (menuOpen && menuIndex >= 0 && menuIndex != id) {
            menuStack.addElement(new Integer(menuIndex));
        }
        syncItems(id);
        menuIndex = id;
        // The cursor always starts on the first item, also when returning through menuBack.
        menuCursor = 0;
        leftSoftAction = -1;
        rightSoftAction = -1;
        menuOpen = true;
        GameCanvas.setMenuMode(true);
        menuChanged = true;
    }

    // Opens a level's result page (46, 47) with the run's score and the mode's best score under its
    // title. After the last level record of d the page offers no "Next level".
    static void showResult(int id) {
        // last: e.g. with levelCount 5, record index 4 is last and the page offers no next level.
        int pos = findMenuItem(id, TXT_NEXT);
        boolean last = GameCanvas.playerState[0] >= GameCanvas.levelCount - 1;
        if (last && pos >= 0) {
            removeMenuItem(id, pos);
        } else if (!last && pos < 0 && id != MENU_LOST) {
            addMenuItem(id, 0, TXT_NEXT, ACT_NEXT, 101, 0);
        }
        showMenu(id);
        int score = GameCanvas.playerState[1];
        int mode = GameCanvas.gameMode;
        // Any mode other than 2 or 3 reads the mode 1 best score.
        int best = mode == 2 ? GameCanvas.bestScoreMode2 : mode == 3 ? GameCanvas.bestScoreMode3 : GameCanvas.bestScoreMode1;
        // Set after showMenu, which clears the field. The score is the sum of the two signed
        // 16-bit halves, e.g. 0x00030005 shows 3 + 5 = 8.
        resultLines = new String[] {
            getText(TXT_SCORE) + ": " + ((short) (score >> 16) + (short) score),
            getText(TXT_BEST) + ": " + best
        };
    }

    // Updates the items whose text follows a state: "continue" and the sound switch.
    static void syncItems(int id) {
        // Run by showMenu before the menu opens and by the sound toggle while it is open.
        int[] m = menuData[id];
        if (m == null) {
            return;
        }
        if (id == MENU_MAIN) {
            // The continue item follows whether slot 2 holds a record: it is inserted at the top
            // or removed.
            int pos = findMenuItem(MENU_MAIN, TXT_CONTINUE);
            boolean save = hasSave(2);
            if (save && pos < 0) {
                addMenuItem(MENU_MAIN, 0, TXT_CONTINUE, ACT_CONTINUE, 101, 0);
            } else if (!save && pos >= 0) {
                removeMenuItem(MENU_MAIN, pos);
            }
            // addMenuItem and removeMenuItem replace the array, so it is fetched again before the
            // loop.
            m = menuData[id];
        }
        for (int i = 0; i < m.length / 4; i++) {
            // Matched by action, not by text, because the text id of these items changes here.
            if (m[i * 4 + 1] == ACT_SOUND) {
                m[i * 4] = isOptionEnabled(0) ? TXT_SOUND_ON : TXT_SOUND_OFF;
            }
        }
    }

    static void closeMenu() {
        // Unlike menuBack, this drops the whole stack.
        menuOpen = false;
        menuStack.removeAllElements();
        GameCanvas.setMenuMode(false);
    }

    static void openPauseMenu() {
        // stopSounds keeps loopSound, so the loop can be restarted later by resumeSounds.
        stopSounds();
        // Always false for MENU_PAUSE, so here only the sounds stop and the canvas draws the pause
        // screen.
        if (isMenuAvailable(MENU_PAUSE)) {
            showMenu(MENU_PAUSE);
        }
    }

    // There is no pause menu: the pause screen is drawn by GameCanvas.
    static boolean isMenuAvailable(int id) {
        return id != MENU_PAUSE && id >= 0 && id < menuData.length && menuData[id] != null;
    }

    static int itemCount() {
        // 0 while no menu has been shown or the current id has no items.
        int[] m = menuIndex >= 0 ? menuData[menuIndex] : null;
        return m == null ? 0 : m.length / 4;
    }

    static void menuUp() {
        int n = itemCount();
        if (n > 0) {
            // Adding n keeps the operand non-negative: cursor 0 of 3 gives (0 + 2) % 3 = 2, the
            // last item.
            menuCursor = (menuCursor + n - 1) % n;
        }
    }

    static void menuDown() {
        int n = itemCount();
        if (n > 0) {
            // Wraps from the last item back to 0.
            menuCursor = (menuCursor + 1) % n;
        }
    }

    static void menuBack() {
        if (!menuStack.isEmpty()) {
            // The popped menu is reopened with menuOpen false so showMenu does not push the menu
            // being left.
            int prev = ((Integer) menuStack.lastElement()).intValue();
            menuStack.removeElementAt(menuStack.size() - 1);
            menuOpen = false;
            showMenu(prev);
        } else if (menuIndex == MENU_GAME) {
            closeMenu();
        }
    }

    static void menuConfirm() {
        // The guard covers a cursor left past the end after items were removed.
        if (menuCursor < itemCount()) {
            int[] m = menuData[menuIndex];
            // Stored before the action is queued, because the action runs later on the pump
            // thread.
            selectedUser = m[menuCursor * 4 + 3];
            selectMenuItem(m[menuCursor * 4 + 1]);
        }
    }

    // Queues an action; it runs on the event pump thread (handleEvent).
    static void selectMenuItem(int action) {
        if (action < 0 || actionPending) {
            return;
        }
        // Cleared by afterEvent once the pump has run the action.
        actionPending = true;
        EventPump.enqueue(action);
    }

    static void drawMenu(Graphics g) {
        int id = menuIndex;
        int[] m = id >= 0 ? menuData[id] : null;
        if (m == null) {
            return;
        }
        // Cleared when drawing starts so changes made during the draw request another frame.
        menuChanged = false;
        int w = GameCanvas.screenWidth;
        int h = GameCanvas.screenHeight;
        int[] colors = GameCanvas.colors;
        Font f = GameCanvas.fonts[1];
        Font tf = GameCanvas.fonts[2];
        int n = m.length / 4;
        int rowH = f.getHeight() + 4;
        int softH = GameCanvas.fonts[3].getHeight() + 4;
        int title = menuTitles[id];
        int titleH = title >= 0 ? tf.getHeight() + 6 : 0;
        String[] info = resultLines;
        int infoH = info != null ? info.length * f.getHeight() + 4 : 0;
        // Rows that fit between title, score lines and the soft key bar, e.g. h 320, softH 16,
        // rowH 20 and no title or lines give (320 - 16 - 8) / 20 = 14, with at least 1.
        int rows = (h - softH - titleH - infoH - 8) / rowH;
        if (rows < 1) {
            rows = 1;
        }
        int visible = n < rows ? n : rows;
        // Scrolls only as far as needed to keep the cursor on the last visible row, e.g. cursor 15
        // with 14 rows shows items 2 to 15.
        int first = menuCursor >= rows ? menuCursor - rows + 1 : 0;
        int boxH = titleH + infoH + visible * rowH + 8;
        // The box is centred in the height above the soft key bar.
        int boxY = (h - softH - boxH) >> 1;
        g.setClip(0, 0, w, h);
        g.setColor(colors[3]);
        g.fillRect(4, boxY, w - 8, boxH);
        g.setColor(colors[11]);
        g.drawRect(4, boxY, w - 9, boxH - 1);
        int y = boxY + 4;
        if (title >= 0) {
            g.setFont(tf);
            g.setColor(colors[12]);
            g.drawString(getText(title), w >> 1, y, Graphics.TOP | Graphics.HCENTER);
            y += titleH;
        }
        g.setFont(f);
        if (info != null) {
            g.setColor(colors[0]);
            for (int i = 0; i < info.length; i++) {
                g.drawString(info[i], w >> 1, y, Graphics.TOP | Graphics.HCENTER);
                y += f.getHeight();
            }
            y += 4;
        }
        for (int i = first; i < first + visible; i++) {
            String s = getText(m[i * 4]);
            // The cursor row gets the menu bar colour behind it and the cursor text colour.
            if (i == menuCursor) {
                g.setColor(colors[9]);
                g.fillRect(6, y, w - 12, rowH);
                g.setColor(colors[10]);
            } else {
                g.setColor(colors[0]);
            }
            g.drawString(s, w >> 1, y + 2, Graphics.TOP | Graphics.HCENTER);
            int user = m[i * 4 + 3];
            // Items whose user id has bits 8 to 15 all set carry an icon index in the low byte,
            // e.g. 0xff03 draws icon 3.
            if ((user & 0xff00) == 0xff00) {
                Image icon = MenuItems.getIcon(user & 0xff);
                if (icon != null) {
                    // Right-anchored just left of the centred text, so the icon moves with the
                    // text width.
                    g.drawImage(icon, (w >> 1) - (f.stringWidth(s) >> 1) - 2, y + (rowH >> 1),
                        Graphics.VCENTER | Graphics.RIGHT);
                }
            }
            y += rowH;
        }
    }

    static void drawSoftKeys(Graphics g) {
        int w = GameCanvas.screenWidth;
        int h = GameCanvas.screenHeight;
        Font f = GameCanvas.fonts[3];
        g.setClip(0, 0, w, h);
        g.setFont(f);
        g.setColor(GameCanvas.colors[0]);
        // Back is labelled in the same cases where menuBack does something, plus when a left soft
        // action is set.
        if (leftSoftAction >= 0 || !menuStack.isEmpty() || menuIndex == MENU_GAME) {
            g.drawString(getText(TXT_BACK), 2, h - 2, Graphics.BOTTOM | Graphics.LEFT);
        }
        // Select is labelled whenever the open menu has items.
        if (itemCount() > 0 || rightSoftAction >= 0) {
            g.drawString(getText(TXT_SELECT), w - 2, h - 2, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    // ================= text =================

    static InputStream open(String name) {
        // getResourceAsStream returns null for a missing resource, and callers test for that.
        return GameMidlet.class.getResourceAsStream(name);
    }

    static String getText(int id) {
        String s = (String) texts.get(new Integer(id));
        // Missing ids give "", so draw calls never receive null text.
        return s == null ? "" : s;
    }

    static int fontHeight(int font) {
        return GameCanvas.fonts[font].getHeight();
    }

    // Word-wraps to width px; '\n' starts a new line. Never returns an empty array.
    static String[] wrapText(String s, Font f, int width, int flags) {
        // Each segment between '\n' characters is wrapped on its own, so "a\n\nb" gives the lines
        // "a", "" and "b".
        Vector out = new Vector();
        if (s == null) {
            s = "";
        }
        int start = 0;
        while (true) {
            int nl = s.indexOf('\n', start);
            if (nl < 0) {
                wrapLine(s.substring(start), f, width, out);
                break;
            }
            wrapLine(s.substring(start, nl), f, width, out);
            start = nl + 1;
        }
        String[] r = new String[out.size()];
        out.copyInto(r);
        return r;
    }

    /**
     * Greedy: it keeps the longest prefix that ends at a space or at the end and still fits.
     */
    static void wrapLine(String s, Font f, int width, Vector out) {
        int n = s.length();
        if (n == 0) {
            out.addElement("");
            return;
        }
        int pos = 0;
        while (pos < n) {
            int best = -1;
            // A space at pos itself is never a break, so every line holds at least one character.
            for (int i = pos + 1; i <= n; i++) {
                if (i == n || s.charAt(i) == ' ') {
                    // Widths only grow with i, so the first break that does not fit ends the
                    // search.
                    if (f.substringWidth(s, pos, i - pos) > width) {
                        break;
                    }
                    best = i;
                }
            }
            if (best < 0) {
                // a word wider than the line is cut
                best = pos + 1;
                // At least one character is taken even when it alone is wider than the line, so
                // the loop always moves on.
                while (best < n && f.substringWidth(s, pos, best + 1 - pos) <= width) {
                    best++;
                }
            }
            // The break space is not included; e.g. "ab cd" that cannot fit whole gives "ab", then
            // spaces are skipped and "cd" follows.
            out.addElement(s.substring(pos, best));
            pos = best;
            while (pos < n && s.charAt(pos) == ' ') {
                pos++;
            }
        }
    }

    // align: 4 centre horizontally, 8 centre vertically, 0x80 shadow in c2
    static void setTextArea(int area, int x, int y, int w, int h, int align) {
        // Seven ints per area and 10 areas fill the 70-int table; only the horizontal scroll is
        // reset here, the vertical offset and delay stay.
        int b = area * 7;
        textAreas[b] = x;
        textAreas[b + 1] = y;
        textAreas[b + 2] = w;
        textAreas[b + 3] = h;
        textAreas[b + 4] = align;
        scrollOffsets[area * 4 + 1] = 0;
    }

    // Scroll speed of an area in px per frame.
    static void setAreaOffset(int area, int dx, int dy) {
        // Any non-zero speed makes drawTextArea move the area's text on each draw.
        textAreas[area * 7 + 5] = dx;
        textAreas[area * 7 + 6] = dy;
    }

    // Frames before an area starts scrolling.
    static void setAreaDelay(int area, int frames) {
        // Counted down once per drawTextArea call while the area has a non-zero speed.
        scrollOffsets[area * 4] = (short) frames;
    }

    /**
     * Each call is one frame: it first steps the delay or the scroll, then draws.
     */
    static void drawTextArea(String[] lines, int area, int font, Graphics g, int c1, int c2) {
        if (lines == null) {
            return;
        }
        int b = area * 7;
        int o = area * 4;
        Font f = GameCanvas.fonts[font];
        int fh = f.getHeight();
        int ax = textAreas[b], ay = textAreas[b + 1], aw = textAreas[b + 2], ah = textAreas[b + 3];
        int align = textAreas[b + 4];
        if (textAreas[b + 5] != 0 || textAreas[b + 6] != 0) {
            if (scrollOffsets[o] > 0) {
                scrollOffsets[o]--;
            } else {
                // Offsets are shorts, so the compound adds narrow the result to 16 bits.
                scrollOffsets[o + 1] += textAreas[b + 5];
                scrollOffsets[o + 2] += textAreas[b + 6];
                int tw = 0;
                for (int i = 0; i < lines.length; i++) {
                    int lw = f.stringWidth(lines[i]);
                    tw = lw > tw ? lw : tw;
                }
                // a ticker that left the area comes back from the right
                if (scrollOffsets[o + 1] + tw < 0) {
                    scrollOffsets[o + 1] = (short) aw;
                }
            }
        }
        int x = ax + scrollOffsets[o + 1];
        int anchor = Graphics.TOP | Graphics.LEFT;
        // With flag 4 the x is the area centre and lines are drawn centred on it.
        if ((align & 4) != 0) {
            x += aw >> 1;
            anchor = Graphics.TOP | Graphics.HCENTER;
        }
        int y = ay + scrollOffsets[o + 2];
        if ((align & 8) != 0) {
            // Centres the whole block of lines, not each line, in the area height.
            y += (ah - lines.length * fh) >> 1;
        }
        // clipRect intersects with the current clip; resetClip below restores the clip remembered
        // by setClip, not the one in force before.
        g.clipRect(ax, ay, aw, ah);
        g.setFont(f);
        for (int i = 0; i < lines.length; i++, y += fh) {
            // Lines wholly above or below the area are skipped.
            if (y + fh < ay || y > ay + ah) {
                continue;
            }
            // The shadow is drawn first, one pixel down and right, so the main text covers it.
            if ((align & 0x80) != 0) {
                g.setColor(c2);
                g.drawString(lines[i], x + 1, y + 1, anchor);
            }
            g.setColor(c1);
            g.drawString(lines[i], x, y, anchor);
        }
        resetClip(g);
    }

    // Draws a text that may hold '\n' line breaks (no word wrap).
    static void drawTextLine(String s, int area, int font, Graphics g, int c1, int c2) {
        // A trailing '\n' produces a final empty line.
        if (s == null) {
            return;
        }
        Vector v = new Vector();
        int start = 0;
        int nl;
        while ((nl = s.indexOf('\n', start)) >= 0) {
            v.addElement(s.substring(start, nl));
            start = nl + 1;
        }
        v.addElement(s.substring(start));
        String[] lines = new String[v.size()];
        v.copyInto(lines);
        drawTextArea(lines, area, font, g, c1, c2);
    }

    // Sets and remembers a clip; resetClip goes back to it.
    static void setClip(Graphics g, int x, int y, int w, int h) {
        // Stored so resetClip can restore this clip after drawTextArea narrows it.
        clipX = x;
        clipY = y;
        clipW = w;
        clipH = h;
        g.setClip(x, y, w, h);
    }

    static void resetClip(Graphics g) {
        // Width and height both 0 mean no clip was remembered, so the whole screen is used.
        if (clipW == 0 && clipH == 0) {
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        } else {
            g.setClip(clipX, clipY, clipW, clipH);
        }
    }

    static void readConfig() {
        // the engine needs no application properties (MenuItems and MoreGamesPanel read theirs)
    }

    // Picks /t_XX.txt for the locale when it exists, else /t.txt.
    static void setLanguage(String locale) {
        // Uses the first two characters as given, e.g. "de-DE" tries "/t_de.txt"; the stream is
        // opened only to test that it exists.
        textFile = "/t.txt";
        if (locale != null && locale.length() >= 2) {
            String name = "/t_" + locale.substring(0, 2) + ".txt";
            InputStream in = open(name);
            if (in != null) {
                textFile = name;
                try {
                    in.close();
                } catch (IOException e) {}
            }
        }
    }

    // Reads "G.I=text" lines (UTF-8); "\n" is a line break, '#' starts a comment line.
    static void loadStrings() {
        // A new table is filled and swapped in at the end, so getText sees either the old texts or
        // all the new ones.
        Hashtable t = new Hashtable();
        InputStream in = open(textFile);
        if (in == null) {
            // With no file the old table stays in place.
            return;
        }
        String all;
        try {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] b = new byte[1024];
            int r;
            while ((r = in.read(b)) > 0) {
                buf.write(b, 0, r);
            }
            all = new String(buf.toByteArray(), "UTF-8");
        } catch (IOException e) {
            return;
        } finally {
            try {
                in.close();
            } catch (IOException e) {}
        }
        // A leading U+FEFF byte order mark is skipped.
        int start = all.length() > 0 && all.charAt(0) == '\uFEFF' ? 1 : 0;
        while (start < all.length()) {
            int end = all.indexOf('\n', start);
            if (end < 0) {
                end = all.length();
            }
            String line = all.substring(start, end);
            start = end + 1;
            // Handles CRLF files by cutting the CR left before each '\n'.
            if (line.endsWith("\r")) {
                line = line.substring(0, line.length() - 1);
            }
            int dot = line.indexOf('.');
            int eq = line.indexOf('=');
            // eq < dot also covers a missing '=' (index -1) and an '=' before the dot, e.g.
            // "1=a.b".
            if (line.length() == 0 || line.charAt(0) == '#' || dot < 0 || eq < dot) {
                continue;
            }
            try {
                int group = Integer.parseInt(line.substring(0, dot).trim());
                int index = Integer.parseInt(line.substring(dot + 1, eq).trim());
                // The key is group << 16 | index, so "0.140" gives 140, which is the id used by
                // the menus, and "2.7" gives 131079. The value is not trimmed.
                t.put(new Integer(group << 16 | index), unescape(line.substring(eq + 1)));
            } catch (NumberFormatException e) {}
        }
        texts = t;
    }

    /**
     * Only "\n" and "\\" are translated; any other pair such as "\t" is kept as both characters,
     * and a final lone backslash stays.
     */
    static String unescape(String s) {
        if (s.indexOf('\\') < 0) {
            return s;
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length()) {
                char d = s.charAt(++i);
                if (d == 'n') {
                    sb.append('\n');
                } else if (d == '\\') {
                    sb.append('\\');
                } else {
                    sb.append(c).append(d);
                }
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    // ================= graphics =================

    // Reads /g: short count, then 11 shorts per graphic.
    static void loadImages() {
        DataInputStream in = null;
        try {
            in = new DataInputStream(open("/g"));
            // spriteInfo is assigned only after every short was read, so a short file leaves the
            // earlier value.
            int n = in.readShort();
            short[] s = new short[n * 11];
            for (int i = 0; i < s.length; i++) {
                s[i] = in.readShort();
            }
            spriteInfo = s;
        } catch (IOException e) {
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {}
        }
    }

    // Sets up the image slots of the graphics table and the animation table.
    static void initResources() {
        // Needs spriteInfo from loadImages; one row of three slots per 11-short entry.
        tileImages = new Image[spriteInfo.length / 11][3];
        // Every animation id (template bytes, up to 127+2) plays frames 0..3 of the
        // unit's own graphic; drawSprite wraps frames to the sheet.
        animOffsets = new int[130 * 2];
        // All 260 offsets are zero, so every animation id from 0 to 129 resolves to this one
        // four-frame list.
        animFrames = new int[][] { { 0, 1, 2, 3 } };
    }

    // Loads the sheet of every marked graphic (field 9: variant bits 1, 2, 4), frees the others.
    static void loadData(int progress) {
        // progress is the target value. With start 20, target 60 and 10 graphics, graphic 5
        // reports 20 + 40 * 5 / 10 = 40.
        int start = DelayedTask.progress;
        int n = tileImages.length;
        for (int id = 0; id < n; id++) {
            int mark = spriteInfo[id * 11 + 9];
            Image[] v = tileImages[id];
            // A sheet already in any slot is reused rather than read again.
            Image img = v[0] != null ? v[0] : v[1] != null ? v[1] : v[2];
            if ((mark & 7) != 0 && img == null) {
                try {
                    img = Image.createImage("/i" + id + ".png");
                } catch (Exception e) {
                    img = null; // missing sheet: the graphic is not drawn
                }
            }
            for (int k = 0; k < 3; k++) {
                // A graphic whose mark has none of the three bits ends with all slots null, which
                // releases its sheet.
                v[k] = (mark & (1 << k)) != 0 ? img : null;
            }
            DelayedTask.progress = start + (progress - start) * id / n;
        }
        DelayedTask.progress = progress;
    }

    // Skips the header of resource "d": short n, n bytes.
    static void readHeader(DataInputStream in) throws IOException {
        // Skips the header that precedes the data in the resource.
        int n = in.readShort();
        while (n > 0) {
            int s = in.skipBytes(n);
            // skipBytes may skip fewer bytes or none; reading one byte forces progress and throws
            // EOFException at the end of the stream.
            if (s <= 0) {
                in.readByte();
                s = 1;
            }
            n -= s;
        }
    }

    // frameWord: bits 0-3 frame (column), bits 4+ direction row; anchor from field 3.
    static void drawSprite(Graphics g, int x, int y, int graphic, int variant, int frameWord) {
        // Ids outside the table and graphics with no loaded sheet draw nothing.
        if (graphic < 0 || graphic >= tileImages.length) {
            return;
        }
        Image[] v = tileImages[graphic];
        // A missing or empty variant falls back to the first loaded slot.
        Image img = variant >= 0 && variant < 3 ? v[variant] : null;
        if (img == null) {
            img = v[0] != null ? v[0] : v[1] != null ? v[1] : v[2];
            if (img == null) {
                return;
            }
        }
        int b = graphic * 11;
        int w = spriteInfo[b + 4];
        int h = spriteInfo[b + 5];
        // Frame sizes of 0 or larger than the sheet use the whole sheet.
        if (w <= 0 || w > img.getWidth()) {
            w = img.getWidth();
        }
        if (h <= 0 || h > img.getHeight()) {
            h = img.getHeight();
        }
        // Frames wrap to the sheet, e.g. width 64 and frame width 16 give 4 columns, so frameWord
        // 0x25 draws column 1 of row 2, modulo the row count.
        int frame = (frameWord & 15) % (img.getWidth() / w);
        int row = (frameWord >>> 4) % (img.getHeight() / h);
        int a = spriteInfo[b + 3];
        // Bits 1 or 8 choose centre or right, otherwise left; bits 2 or 16 choose vertical centre
        // or top, otherwise bottom.
        int anchor = (a & 1) != 0 ? Graphics.HCENTER : (a & 8) != 0 ? Graphics.RIGHT : Graphics.LEFT;
        anchor |= (a & 2) != 0 ? Graphics.VCENTER : (a & 16) != 0 ? Graphics.TOP : Graphics.BOTTOM;
        g.drawRegion(img, frame * w, row * h, w, h, 0, x, y, anchor);
    }

    // Steps the animation of unit idx (kind 2): plays the override in field 19 once,
    // then loops the template's idle animation. Field 14 = anim | frame << 16.
    static void animateObject(int kind, int idx) {
        // Units are 24 ints each; field 9 holds the template number plus one, and field 14 equal
        // to -1 switches animation off.
        if (kind != 2) {
            return;
        }
        int[] u = GameCanvas.units;
        int b = idx * 24;
        if (u[b + 9] <= 0 || u[b + 14] == -1) {
            return;
        }
        int over = u[b + 19];
        if (over != -1) {
            // The low 16 bits of the override hold the animation id, the high 16 bits the frame to
            // show next.
            int a = (short) over;
            int f = over >>> 16;
            if (a >= 0 && a < 130) {
                int len = animFrames[animOffsets[a * 2 + 1]].length;
                if (f >= len) {
                    f = len - 1;
                }
                // e.g. a four-frame override starting at frame 0 shows frames 0 to 3 on four calls
                // and is then cleared to -1.
                u[b + 14] = a | f << 16;
                f++;
                u[b + 19] = f < len ? a | f << 16 : -1;
                return;
            }
            // An override with an id outside 0 to 129 is dropped and the idle animation runs this
            // call.
            u[b + 19] = -1;
        }
        // Templates are 17 ints each; byte 12 is sign-extended, so 0xff gives -1 and leaves the
        // unit's frame unchanged.
        int idle = (byte) (GameCanvas.entityTemplates[(u[b + 9] - 1) * 17 + 12] & 0xff);
        if (idle < 0) {
            return;
        }
        int a = (short) u[b + 14];
        int f = u[b + 14] >>> 16;
        // Switching to the idle animation restarts at frame 0; staying on it advances one frame.
        if (a != idle) {
            a = idle;
            f = 0;
        } else {
            f++;
        }
        // Wraps to frame 0 after the last frame, e.g. frame 3 of 4 goes back to 0.
        if (f >= animFrames[animOffsets[a * 2 + 1]].length) {
            f = 0;
        }
        u[b + 14] = a | f << 16;
    }

    // ================= sound =================

    static Player player(int id) {
        // Players are built lazily from "/snd<id>.wav", realized and prefetched, and then reused
        // for every later play.
        if (id < 0 || id >= players.length || soundFailed[id]) {
            return null;
        }
        if (players[id] == null) {
            try {
                InputStream in = open("/snd" + id + ".wav");
                if (in == null) {
                    soundFailed[id] = true;
                    return null;
                }
                Player p = Manager.createPlayer(in, "audio/x-wav");
                p.realize();
                p.prefetch();
                players[id] = p;
            } catch (Throwable t) {
                soundFailed[id] = true; // no audio device or bad file
            }
        }
        return players[id];
    }

    /**
     * Does nothing while sound is off; errors from the player are ignored.
     */
    static void play(int id, int loops) {
        if (!isOptionEnabled(0)) {
            return;
        }
        try {
            Player p = player(id);
            if (p != null) {
                // MMAPI rejects setLoopCount on a started player, so it is stopped first;
                // rewinding plays the sound from its start.
                if (p.getState() == Player.STARTED) {
                    p.stop();
                }
                p.setMediaTime(0);
                p.setLoopCount(loops);
                p.start();
            }
        } catch (Throwable t) {}
    }

    /**
     * A loop count of 1 plays once.
     */
    static void playSound(int id) {
        play(id, 1);
    }

    /**
     * loopSound is recorded even while sound is off or the player fails, so resumeSounds can try
     * it later.
     */
    static void playSoundRepeat(int id) {
        loopSound = id;
        play(id, -1);
    }

    /**
     * Only stopping the current loop id forgets it; other ids keep loopSound.
     */
    static void stopSound(int id) {
        if (id == loopSound) {
            loopSound = -1;
        }
        if (id >= 0 && id < players.length && players[id] != null) {
            try {
                players[id].stop();
            } catch (Throwable t) {}
        }
    }

    // Stops everything; the looping sound comes back with resumeSounds.
    static void stopSounds() {
        // Players that were never built are skipped; loopSound is kept.
        for (int i = 0; i < players.length; i++) {
            if (players[i] != null) {
                try {
                    players[i].stop();
                } catch (Throwable t) {}
            }
        }
    }

    // Stops all sounds and forgets the loop that resumeSounds would restart.
    static void endSounds() {
        // Menu actions use this so a remembered loop does not come back after the menu closes.
        stopSounds();
        loopSound = -1;
    }

    /**
     * A loop count of -1 repeats until stopped.
     */
    static void resumeSounds() {
        if (loopSound >= 0) {
            play(loopSound, -1);
        }
    }

    // Non-zero when the sound may be started now (sound on, not already playing).
    static int soundStatus(int id) {
        // Returns 1 also for ids whose player has not been built or cannot be built; only a
        // playing player gives 0.
        if (!isOptionEnabled(0)) {
            return 0;
        }
        Player p = id >= 0 && id < players.length ? players[id] : null;
        try {
            if (p != null && p.getState() == Player.STARTED) {
                return 0;
            }
        } catch (Throwable t) {}
        return 1;
    }

    // id when the sound can be played, else -1.
    static int findSound(int id) {
        // Builds the player if needed, so this can trigger a resource load.
        return player(id) != null ? id : -1;
    }

    /**
     * False until startApp creates options, and for indices outside the array.
     */
    static boolean isOptionEnabled(int i) {
        return options != null && i >= 0 && i < options.length && options[i];
    }

    // ================= saves (slot n = record store "s<n>", one record) =================

    static void openSaveWriter() {
        // Starts a fresh buffer; the caller writes its data, then commitSave stores it.
        byteOut = new ByteArrayOutputStream();
        dataOut = new DataOutputStream(byteOut);
    }

    /**
     * Length-prefixed, matching readState.
     */
    static void writeState(int[] state) throws IOException {
        dataOut.writeInt(state.length);
        for (int i = 0; i < state.length; i++) {
            dataOut.writeInt(state[i]);
        }
    }

    /**
     * The store is created if missing. The first save adds a record and later ones overwrite
     * record 1, the first id MIDP gives. The store is closed even when writing fails, and the
     * error goes to the caller.
     */
    static void commitSave(int slot) throws Exception {
        dataOut.flush();
        byte[] b = byteOut.toByteArray();
        RecordStore rs = RecordStore.openRecordStore("s" + slot, true);
        try {
            if (rs.getNumRecords() == 0) {
                rs.addRecord(b, 0, b.length);
            } else {
                rs.setRecord(1, b, 0, b.length);
            }
        } finally {
            rs.closeRecordStore();
        }
    }

    /**
     * Opening with create false throws for a missing store, which is reported as no save.
     */
    static boolean hasSave(int slot) {
        try {
            RecordStore rs = RecordStore.openRecordStore("s" + slot, false);
            boolean r = rs.getNumRecords() > 0;
            rs.closeRecordStore();
            return r;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * The record is copied into memory and the store closed before any parsing; a missing store
     * throws to the caller.
     */
    static void openSaveReader(int slot) throws Exception {
        RecordStore rs = RecordStore.openRecordStore("s" + slot, false);
        byte[] b;
        try {
            b = rs.getRecord(1);
        } finally {
            rs.closeRecordStore();
        }
        byteIn = new ByteArrayInputStream(b);
        dataIn = new DataInputStream(byteIn);
    }

    /**
     * The array holds at least 18 ints; e.g. a stored length of 10 gives 18 ints with the last 8
     * zero.
     */
    static int[] readState() throws IOException {
        int n = dataIn.readInt();
        int[] s = new int[n < 18 ? 18 : n];
        for (int i = 0; i < n; i++) {
            s[i] = dataIn.readInt();
        }
        return s;
    }

    // ================= maths =================

    // round(255 * sin(deg)), any angle
    static int sin(int deg) {
        // Reduced to 0..359 and folded onto the 0 to 90 table, e.g. sin(-30) becomes 330, giving
        // -SIN[30] = -128, and sin(200) gives -SIN[20] = -87.
        deg %= 360;
        if (deg < 0) {
            deg += 360;
        }
        if (deg <= 90) {
            return SIN[deg];
        }
        if (deg <= 180) {
            return SIN[180 - deg];
        }
        if (deg <= 270) {
            return -SIN[deg - 180];
        }
        return -SIN[360 - deg];
    }

    /**
     * Shifting by 90 degrees, e.g. cos(0) = sin(90) = 255.
     */
    static int cos(int deg) {
        return sin(deg + 90);
    }

    // Compass headings (0 up, 90 right): dx comes from cosine, dy from sine.
    static int cosine(int heading) {
        // Heading 90 gives 255 here and heading 0 gives 0.
        return sin(heading);
    }

    /**
     * Heading 0 gives 255 here and heading 90 gives cos(90) = sin(180) = 0.
     */
    static int sine(int heading) {
        return cos(heading);
    }

    // [0, n); 0 when n <= 0
    static int randomInt(int n) {
        // The unsigned shift clears the sign bit so the remainder is never negative.
        if (n <= 0) {
            return 0;
        }
        return (rnd.nextInt() >>> 1) % n;
    }

    // [a, b] inclusive, either order
    static int randomRange(int a, int b) {
        // The bounds may come in either order, e.g. (5, 2) gives 2 + randomInt(4), a value from 2
        // to 5.
        if (a > b) {
            int t = a;
            a = b;
            b = t;
        }
        return a + randomInt(b - a + 1);
    }

    /**
     * out may be the same array as a or b, since each element is read before it is written.
     */
    static void subtractVectors(int[] a, int[] b, int[] out) {
        out[0] = a[0] - b[0];
        out[1] = a[1] - b[1];
    }

    /**
     * Squares are summed as longs and the root is truncated, e.g. (3, 4) gives 5 and (1, 1) gives
     * 1.
     */
    static int vectorLength(int[] v) {
        long x = v[0];
        long y = v[1];
        return (int) Math.sqrt(x * x + y * y);
    }

    // out = v scaled to length len; 0 for a zero vector
    static void scaleVector(int[] v, int len, int[] out) {
        // e.g. (3, 4) scaled to 10 gives (6, 8); products use longs, and results are truncated
        // toward zero.
        int l = vectorLength(v);
        if (l == 0) {
            out[0] = 0;
            out[1] = 0;
            return;
        }
        out[0] = (int) ((long) v[0] * len / l);
        out[1] = (int) ((long) v[1] * len / l);
    }

    /**
     * Compares distances without a square root; results are in squared units.
     */
    static long distanceSquared(int[] a, int[] b) {
        long dx = a[0] - b[0];
        long dy = a[1] - b[1];
        return dx * dx + dy * dy;
    }

    /**
     * The unsigned shift ends the loop for negative values too, e.g. -1 counts 32 bits.
     */
    static int countBits(int v) {
        int n = 0;
        while (v != 0) {
            n += v & 1;
            v >>>= 1;
        }
        return n;
    }
}
