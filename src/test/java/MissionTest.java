/*
 * Drives the training mission and the level after it through the running MIDlet, mixing real key
 * presses with direct writes to GameCanvas's static state to shorten play. The first test goes
 * from menu item 141 through the intro's portrait panel and hint bubbles into play. It then sets
 * the score so level 1 is won, checks the save made for level 2, lets the player die to test
 * retry, and destroys the boss to reach page 46. The second test checks that key 1 during the
 * title card jumps to menu 16. Both start from Emu.boot, because game state carries over between
 * tests in one JVM.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class MissionTest {
    @Test
    public void missionPlaysToItsResultsThenNextAndRetry() throws Exception {
        Emu.boot();
        Emu.choose(141);
        // the intro's portrait panel takes the keys until it is closed
        Emu.waitFor("the portrait panel", 20000, new Emu.Check() {
            public boolean ok() {
                return GameCanvas.panelOpen;
            }
        });
        // The x recorded here proves that key -4 is taken by the open panel instead of moving the
        // ship.
        int x0 = GameCanvas.units[0];
        Emu.key(-4);
        Thread.sleep(300);
        assertTrue(GameCanvas.panelOpen);
        assertEquals(x0, GameCanvas.units[0]);
        // Key 48 is the 0 key, the same key waitForPlay uses to close a panel.
        Emu.key(48);
        // the training level's script shows hint bubbles, the first one for steering
        Emu.waitFor("the steering hint", 10000, new Emu.Check() {
            public boolean ok() {
                return GameCanvas.playerState[9] == 7 && (GameCanvas.flags[8] & 0x200) != 0;
            }
        });
        assertTrue(GameCanvas.bubbleLines[0].startsWith("Steer"));
        // waitForPlay answers every further hint bubble itself, so the test need not know how many
        // follow.
        Emu.waitForPlay(1);
        assertEquals(1, GameCanvas.gameMode);
        assertEquals(0, GameCanvas.flags[1]);
        assertTrue((GameCanvas.flags[8] & 0x60) == 0x60);

        // the player moves and fires
        int x = GameCanvas.units[0];
        // Pressed directly rather than through Emu.key, so the key stays held for 400 ms and the
        // ship keeps moving.
        GameMidlet.canvas.keyPressed(-4);
        Thread.sleep(400);
        GameMidlet.canvas.keyReleased(-4);
        assertTrue(GameCanvas.units[0] > x);
        GameMidlet.canvas.keyPressed(-5);
        Emu.waitFor("a player shot", 3000, Emu.PLAYER_SHOT);
        GameMidlet.canvas.keyReleased(-5);
        // enemies arrive
        Emu.waitFor("enemies", 10000, new Emu.Check() {
            public boolean ok() {
                return GameCanvas.aliveCount > 0;
            }
        });

        // reaching the mission's score wins once the last enemies are gone
        GameCanvas.playerState[1] = GameCanvas.playerState[1] & ~0xffff | GameCanvas.flags[3];
        // The line above keeps the high 16 bits of playerState[1] and sets its low 16 bits to
        // flags[3]; the wait lets the last enemies clear.
        Emu.waitFor("first level won", 60000, new Emu.Check() {
            public boolean ok() {
                return GameMidlet.menuOpen && GameMidlet.menuIndex == 16;
            }
        });
        assertNull(GameMidlet.resultLines);
        // Item 147 starts the next level; the asserts then check flags[1], that save slot 2 now
        // exists, and that the first value read back from it is 2.
        Emu.choose(147);
        Emu.waitForPlay(2);
        assertEquals(4, GameCanvas.flags[1]);
        assertTrue(GameCanvas.hasSave(2));
        GameMidlet.openSaveReader(2);
        assertEquals(2, GameMidlet.readState()[0]);

        // losing the boss level shows page 47; retry reloads the same level
        GameCanvas.units[11] = 0;
        // Field 11 of unit 0 holds the player's hit points, so zeroing it ends the level as a
        // loss.
        Emu.waitFor("level lost", 30000, new Emu.Check() {
            public boolean ok() {
                return GameCanvas.screenId == 9 && GameMidlet.menuOpen && GameMidlet.menuIndex == 47;
            }
        });
        Emu.choose(145);
        Emu.waitForPlay(2);
        // A positive value again shows that retry reloaded the level instead of resuming the lost
        // one.
        assertTrue(GameCanvas.units[11] > 0);

        // the boss's parts and core can be shot down; its fall wins the level
        Emu.waitFor("the boss", 10000, new Emu.Check() {
            public boolean ok() {
                return GameCanvas.currentUnit > 0;
            }
        });
        // Boss parts are 18-int records in the current layer's entityData; field 7 of each is set
        // to 1 so that the check after the win can see every one drop to 0 or below.
        int[] parts = GameCanvas.entityData[GameCanvas.currentLayer];
        for (int i = 0; i < parts.length / 18; i++) {
            parts[i * 18 + 7] = 1;
        }
        // The packed sequence is set directly; the test only needs applyCheatCode to report a
        // match.
        GameCanvas.keySequence = 1505278856L;
        assertTrue(GameCanvas.applyCheatCode());
        GameMidlet.canvas.keyPressed(-5);
        long end = System.currentTimeMillis() + 60000;
        // While play continues and flag value 4 of flags[8] is set, the player is moved to the
        // boss's x each 100 ms so held fire keeps hitting; the 60 s deadline ends the loop if the
        // screen never changes.
        while (GameCanvas.screenId == 8 && System.currentTimeMillis() < end) {
            if ((GameCanvas.flags[8] & 4) != 0) {
                GameCanvas.units[0] = GameCanvas.units[GameCanvas.currentUnit * 24];
            }
            Thread.sleep(100);
        }
        GameMidlet.canvas.keyReleased(-5);
        Emu.waitFor("level won", 10000, new Emu.Check() {
            public boolean ok() {
                return GameMidlet.menuOpen && GameMidlet.menuIndex == 46;
            }
        });
        for (int i = 0; i < parts.length / 18; i++) {
            assertTrue(parts[i * 18 + 7] <= 0);
        }
        // level 2 is the last record of d: its page offers only the main menu
        assertEquals(-1, GameMidlet.findMenuItem(46, 147));
    }

    @Test
    public void skippingTheFirstLevelsIntroOpensItsEndMenu() throws Exception {
        Emu.boot();
        Emu.choose(141);
        Emu.waitFor("the title card", 20000, new Emu.Check() {
            public boolean ok() {
                return GameCanvas.screenId == 8 && (GameCanvas.flags[8] & 0x11) == 0x11;
            }
        });
        // Key 49 is the 1 key; dead must stay false, so the skip is not counted as a loss.
        Emu.key(49);
        Emu.waitFor("menu 16", 5000, new Emu.Check() {
            public boolean ok() {
                return GameMidlet.menuOpen && GameMidlet.menuIndex == 16;
            }
        });
        assertFalse(GameCanvas.dead);
    }
}
