/*
 * Tests the shell around play: continuing a saved game, pausing and cheat entry, hiding and
 * showing the app, pointer input, the sound option, and a pause asked for while a level loads.
 * PAUSED and RUNNING poll GameCanvas.paused and are also used by ModesTest. Each test starts at
 * the main menu through Emu.boot and leaves the game where it ends, for the next boot to bring
 * back to the main menu.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ShellTest {
    static final Emu.Check PAUSED = new Emu.Check() {
        public boolean ok() {
            return GameCanvas.paused;
        }
    };
    static final Emu.Check RUNNING = new Emu.Check() {
        public boolean ok() {
            return !GameCanvas.paused;
        }
    };

    @Test
    public void continueLoadsTheSavedGameInItsMode() throws Exception {
        Emu.boot();
        Emu.choose(142);
        Emu.waitForPlay(1);
        assertEquals(2, GameCanvas.gameMode);
        // key 5's row opens the in-game menu; its "main menu" item quits
        Emu.key(-6);
        Emu.waitFor("in-game menu", 2000, new Emu.Check() {
            public boolean ok() {
                return GameMidlet.menuOpen && GameMidlet.menuIndex == 7;
            }
        });
        Emu.choose(146);
        Emu.waitFor("main menu", 3000, new Emu.Check() {
            public boolean ok() {
                return GameCanvas.screenId == 4 && GameMidlet.menuIndex == 0;
            }
        });
        // Zeroing gameMode before choosing item 140 shows that the loaded save sets mode 2 again
        // instead of keeping the current value.
        GameCanvas.gameMode = 0;
        Emu.choose(140);
        Emu.waitForPlay(1);
        assertEquals(2, GameCanvas.gameMode);
    }

    @Test
    public void pauseHoldsPlayAndCheatsApplyWhilePaused() throws Exception {
        Emu.boot();
        Emu.choose(141);
        Emu.waitForPlay(1);
        Emu.key(Emu.POUND);
        Emu.waitFor("pause", 2000, PAUSED);
        // An unchanged scrollFrames after 300 ms shows that the frame loop stands still while
        // paused.
        int frame = GameCanvas.scrollFrames;
        Thread.sleep(300);
        assertEquals(frame, GameCanvas.scrollFrames);
        // the pausing # is no digit; key 9 is one while paused: its slot (14) is the whole sequence
        Emu.key(57);
        // Key 57 is the 9 key; the game stays paused while digits are collected in keySequence.
        assertTrue(GameCanvas.paused);
        assertEquals(14L, GameCanvas.keySequence);

        // a sequence that matches nothing changes nothing
        int score = (short) GameCanvas.playerState[1];
        GameCanvas.keySequence = 0x123456789L;
        assertFalse(GameCanvas.applyCheatCode());
        // the score cheat, given as the code packs it
        GameCanvas.keySequence = 397749901707L;
        assertTrue(GameCanvas.applyCheatCode());
        assertEquals(score + 50, (short) GameCanvas.playerState[1]);

        Emu.key(Emu.POUND);
        Emu.waitFor("resume", 2000, RUNNING);
        // Resuming clears keySequence, and the wait on scrollFrames shows frames run again.
        assertEquals(0L, GameCanvas.keySequence);
        Emu.waitFor("frames again", 2000, new Emu.Check() {
            public boolean ok() {
                return GameCanvas.scrollFrames > 0;
            }
        });

        // hiding the canvas pauses too, and the in-game menu closed by it comes back on resume
        Emu.key(-6);
        Emu.waitFor("in-game menu", 2000, new Emu.Check() {
            public boolean ok() {
                return GameMidlet.menuOpen && GameMidlet.menuIndex == 7;
            }
        });
        // pauseApp pauses and closes the in-game menu; startApp alone does not resume, the # key
        // does, and menu 7 is open again after it; item 144 then closes it.
        GameMidlet.midlet.pauseApp();
        assertTrue(GameCanvas.paused);
        assertFalse(GameMidlet.menuOpen);
        GameMidlet.midlet.startApp();
        Emu.key(Emu.POUND);
        Emu.waitFor("resume", 2000, RUNNING);
        assertTrue(GameMidlet.menuOpen);
        Emu.choose(144);
        Emu.waitFor("menu closed", 2000, new Emu.Check() {
            public boolean ok() {
                return !GameMidlet.menuOpen;
            }
        });
    }

    @Test
    public void pointerHeldOnTheDrawnShipFiresAndBelowItAttacks() throws Exception {
        Emu.boot();
        Emu.choose(142);
        Emu.waitForPlay(1);
        int[] box = new int[5];
        GameCanvas.computeViewBounds(0, 2, box);
        // x is the middle of the ship's drawn box; the first press lands 3 pixels short of box[3]
        // and fires, the second 10 pixels past box[3] and starts an attack, seen as 3 in the low
        // 16 bits of units[13].
        int x = (box[0] + box[2]) / 2;
        // the lower part of the ship as drawn
        GameMidlet.canvas.pointerPressed(x, box[3] - 3);
        Emu.waitFor("a player shot", 3000, Emu.PLAYER_SHOT);
        GameMidlet.canvas.pointerReleased(x, box[3] - 3);
        GameMidlet.canvas.pointerPressed(x, box[3] + 10);
        GameMidlet.canvas.pointerReleased(x, box[3] + 10);
        Emu.waitFor("an attack", 3000, new Emu.Check() {
            public boolean ok() {
                return (short) GameCanvas.units[13] == 3;
            }
        });
    }

    @Test
    public void soundOptionSwitchesSoundsOff() throws Exception {
        Emu.boot();
        // Option 0 is sound: item 150 opens Options, 152 turns it off, 153 on, and soundStatus(15)
        // reads 0 while off; the left soft key then returns to menu 0.
        assertTrue(GameMidlet.isOptionEnabled(0));
        Emu.choose(150);
        Emu.choose(152);
        Emu.waitFor("sound off", 2000, new Emu.Check() {
            public boolean ok() {
                return !GameMidlet.isOptionEnabled(0);
            }
        });
        assertEquals(0, GameMidlet.soundStatus(15));
        Emu.choose(153);
        Emu.waitFor("sound on", 2000, new Emu.Check() {
            public boolean ok() {
                return GameMidlet.isOptionEnabled(0);
            }
        });
        Emu.key(-6);
        Emu.waitFor("main menu", 2000, new Emu.Check() {
            public boolean ok() {
                return GameMidlet.menuIndex == 0;
            }
        });
    }

    @Test
    public void pauseAskedWhileLoadingWaitsForTheLevel() throws Exception {
        Emu.boot();
        Emu.choose(141);
        Emu.waitFor("level loading", 5000, new Emu.Check() {
            public boolean ok() {
                // The wait catches the level load of mode 2 part way, with DelayedTask.progress at
                // least 35.
                return GameCanvas.loadingTask != null && GameCanvas.loadingTask.mode == 2 && DelayedTask.progress >= 35;
            }
        });
        GameMidlet.canvas.hideNotify();
        // hideNotify during loading does not pause at once; the pause comes only after the level
        // is up on screen 8.
        assertFalse(GameCanvas.paused);
        Emu.waitFor("pause after loading", 10000, PAUSED);
        assertEquals(8, GameCanvas.screenId);
        Emu.key(Emu.POUND);
        Emu.waitFor("resume", 2000, RUNNING);
    }
}
