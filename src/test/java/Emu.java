import org.microemu.app.Headless;

/**
 * Starts the real GameMidlet once per test JVM in MicroEmulator's headless mode, on the system
 * class loader so that tests see the game's static state.
 */
public class Emu {
    /**
     * Set before Headless.main, and boot is synchronized, so a second call never starts another
     * emulator.
     */
    static boolean started = false;
    static final int POUND = 35;
    // key of the action that each hint bubble of the training level asks for (playerState[9])
    static final int[] HINT_KEYS = {0, -1, -3, -2, -2, -1, -5, -3};

    interface Check {
        boolean ok() throws Exception;
    }

    // a projectile fired by the player (shooter 0) is out
    static final Check PLAYER_SHOT = new Check() {
        public boolean ok() {
            for (int i = 0; i < 150; i++) {
                // Slots hold 15 ints each; field 7 is the projectile type plus one, so 0 means a
                // free slot, and field 8 is the shooter.
                if (GameCanvas.actors[i * 15 + 7] != 0 && GameCanvas.actors[i * 15 + 8] == 0) {
                    return true;
                }
            }
            return false;
        }
    };

    static synchronized void boot() throws Exception {
        if (!started) {
            started = true;
            Headless.main(new String[] {"--appclassloader", "system", "GameMidlet",
                "--propertiesjad", "src/main/jad/game.jad"});
        } else if (GameCanvas.screenId != 4 || GameMidlet.menuIndex != 0 || !GameMidlet.menuOpen) {
            // back to the main menu from wherever the previous test left the game
            GameCanvas.paused = false;
            // Unpausing and emptying the menu stack come before the quit action, so nothing an
            // earlier test left open sits above menu 0 afterwards.
            GameMidlet.menuStack.removeAllElements();
            GameMidlet.runAction(GameMidlet.ACT_QUIT);
        }
        // A cold start includes the loading screen, hence the long limit.
        waitFor("main menu", 30000, new Check() {
            public boolean ok() {
                return GameCanvas.screenId == 4 && GameMidlet.menuOpen && GameMidlet.menuIndex == 0;
            }
        });
    }

    static void waitFor(String what, long ms, Check c) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!c.ok()) {
            if (System.currentTimeMillis() > end) {
                // The message names screen, menu, level and flags[8] so a timeout shows where the
                // game stopped; menu -1 means no menu open.
                throw new AssertionError("timed out waiting for " + what + " (screen " + GameCanvas.screenId
                    + ", menu " + (GameMidlet.menuOpen ? GameMidlet.menuIndex : -1) + ", level "
                    + GameCanvas.playerState[0] + ", flags[8] " + GameCanvas.flags[8] + ")");
            }
            Thread.sleep(20);
        }
    }

    // Moves the cursor of the open menu to the item with textId and confirms it with fire.
    static void choose(final int textId) throws Exception {
        waitFor("menu item " + textId, 10000, new Check() {
            public boolean ok() {
                return GameMidlet.menuOpen && GameMidlet.findMenuItem(GameMidlet.menuIndex, textId) >= 0;
            }
        });
        // Steps down only, relying on the cursor wrapping from the last item to the first.
        while (GameMidlet.menuCursor != GameMidlet.findMenuItem(GameMidlet.menuIndex, textId)) {
            key(-2);
        }
        key(-5);
    }

    // Waits until a level is loaded and its intro has handed over to play.
    static void waitForPlay(final int level) throws Exception {
        waitFor("play of level " + level, 60000, new Check() {
            public boolean ok() throws Exception {
                // Key 48 is the digit 0.
                if (GameCanvas.panelOpen) {
                    // the portrait panel holds the script until key 0 closes it
                    GameMidlet.canvas.keyPressed(48);
                    GameMidlet.canvas.keyReleased(48);
                }
                int hint = GameCanvas.playerState[9];
                if (hint > 0) {
                    // a hint holds the script until its action is done: a double press for dash
                    // (2), special (4) and jump (5), else one press
                    for (int i = hint == 2 || hint == 4 || hint == 5 ? 2 : 1; i > 0; i--) {
                        // HINT_KEYS is indexed by the hint number, so hints must stay below eight;
                        // entry 0 goes unused because 0 means no hint.
                        GameMidlet.canvas.keyPressed(HINT_KEYS[hint]);
                        Thread.sleep(60);
                        GameMidlet.canvas.keyReleased(HINT_KEYS[hint]);
                        Thread.sleep(60);
                    }
                    // Gives the script time to drop the answered hint, so the next poll does not
                    // press for it again.
                    Thread.sleep(300);
                }
                return GameCanvas.screenId == 8 && GameCanvas.loadingTask == null && !GameMidlet.menuOpen
                    && GameCanvas.playerState[0] == level && (GameCanvas.flags[8] & 4) != 0;
            }
        });
    }

    // Presses and releases a key as the device does, one frame apart.
    static void key(int keyCode) throws Exception {
        GameMidlet.canvas.keyPressed(keyCode);
        // Holding 150 ms each way lets the press last at least a frame and the release register
        // before the next key.
        Thread.sleep(150);
        GameMidlet.canvas.keyReleased(keyCode);
        Thread.sleep(150);
    }
}
