import static org.junit.Assert.*;

import org.junit.Test;

public class ModesTest {
    static final Emu.Check WON = new Emu.Check() {
        public boolean ok() {
            return GameCanvas.screenId == 9 && GameMidlet.menuOpen && GameMidlet.menuIndex == 46;
        }
    };

    static short storedBest(int offset) throws Exception {
        GameMidlet.openSaveReader(0);
        GameMidlet.dataIn.skip(offset);
        return GameMidlet.dataIn.readShort();
    }

    @Test
    public void endlessModeSendsVolleysUnlocksEnemiesAndKeepsItsBest() throws Exception {
        Emu.boot();
        Emu.choose(142);
        Emu.waitForPlay(1);
        assertEquals(0, GameCanvas.flags[1]);
        assertEquals(1, GameCanvas.activeCount2);
        Emu.waitFor("a volley", 10000, new Emu.Check() {
            public boolean ok() {
                return GameCanvas.aliveCount > 0;
            }
        });
        // the fifteenth kill unlocks the next enemy template
        GameCanvas.playerState[1] = 14;
        GameMidlet.canvas.keyPressed(-5);
        Emu.waitFor("an unlock", 40000, new Emu.Check() {
            public boolean ok() {
                return GameCanvas.activeCount2 > 1;
            }
        });
        GameMidlet.canvas.keyReleased(-5);
        assertEquals(1, GameCanvas.entityTemplates[3 * 17 + 10] & 1);

        // the run ends when the player is down; endless mode always ends on the results page
        GameCanvas.units[11] = 0;
        Emu.waitFor("results", 30000, WON);
        int best = GameCanvas.bestScoreMode2;
        assertTrue(best >= 15);
        // the page shows the run's score and the mode's best score; level 1 is not the last level
        int score = GameCanvas.playerState[1];
        assertEquals("Score: " + ((short) (score >> 16) + (short) score), GameMidlet.resultLines[0]);
        assertEquals("Best score: " + best, GameMidlet.resultLines[1]);
        assertTrue(GameMidlet.findMenuItem(46, 147) >= 0);
        assertEquals(best, storedBest(6));
        GameCanvas.bestScoreMode2 = 0;
        assertTrue(GameCanvas.loadSettings(0));
        assertEquals(best, GameCanvas.bestScoreMode2);

        // "reset best scores" clears them in memory and in the record
        Emu.choose(146);
        Emu.choose(150);
        Emu.choose(154);
        Emu.waitFor("reset", 2000, new Emu.Check() {
            public boolean ok() {
                return GameCanvas.bestScoreMode2 == 0;
            }
        });
        assertEquals(0, storedBest(6));
    }

    @Test
    public void bossModeBringsBossAfterBoss() throws Exception {
        Emu.boot();
        Emu.choose(143);
        Emu.waitForPlay(1);
        assertEquals(4, GameCanvas.flags[1]);
        Emu.waitFor("a boss", 10000, new Emu.Check() {
            public boolean ok() {
                return GameCanvas.currentUnit >= 0;
            }
        });
        final int first = GameCanvas.lastEntity;
        GameCanvas.keySequence = 1520084856L;
        assertTrue(GameCanvas.applyCheatCode());
        Emu.waitFor("the next boss", 30000, new Emu.Check() {
            public boolean ok() {
                return GameCanvas.lastEntity != first && GameCanvas.currentUnit >= 0;
            }
        });
        assertEquals(GameCanvas.lastEntity, GameCanvas.currentLayer);

        GameCanvas.units[11] = 0;
        Emu.waitFor("results", 30000, WON);
        assertTrue(GameCanvas.bestScoreMode3 >= 1);
    }
}
