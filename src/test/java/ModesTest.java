/*
 * Exercises the game modes behind main-menu items 142 and 143, and calls several GameCanvas
 * routines directly on its static arrays. The endless-mode test pushes the kill count to unlock a
 * template, lets the run end, and checks the results page, the best score in memory and in save
 * record 0, and its reset through Options. The second test fixes GameMidlet.rnd and calls the
 * spawning, movement, bounds and projectile routines by hand while the game is paused. The
 * boss-mode test uses a cheat sequence to move on to a new boss. Units are 24-int records in
 * GameCanvas.units, with unit 0 the player, and actors are 15-int records in GameCanvas.actors.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ModesTest {
    /**
     * Screen 9 with menu 46 open is the results page that both the endless and the boss test wait
     * for.
     */
    static final Emu.Check WON = new Emu.Check() {
        public boolean ok() {
            return GameCanvas.screenId == 9 && GameMidlet.menuOpen && GameMidlet.menuIndex == 46;
        }
    };

    /**
     * Skips offset bytes into save record 0 and reads one short; offset 6 is checked below against
     * bestScoreMode2.
     */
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
        assertEquals(1, GameCanvas.activeTemplateCount);
        Emu.waitFor("a volley", 10000, new Emu.Check() {
            public boolean ok() {
                return GameCanvas.aliveCount > 0;
            }
        });
        // the fifteenth kill unlocks the next enemy template
        GameCanvas.playerState[1] = 14;
        // The line above leaves 14 kills in playerState[1] with its high half cleared, so one more
        // kill while fire is held reaches the fifteenth.
        GameMidlet.canvas.keyPressed(-5);
        Emu.waitFor("an unlock", 40000, new Emu.Check() {
            public boolean ok() {
                return GameCanvas.activeTemplateCount > 1;
            }
        });
        GameMidlet.canvas.keyReleased(-5);
        // Templates are 17-int records; the unlock sets bit 0 of field 10 of template 3.
        assertEquals(1, GameCanvas.entityTemplates[3 * 17 + 10] & 1);

        // the run ends when the player is down; endless mode always ends on the results page
        GameCanvas.units[11] = 0;
        // With the player's hit points at 0 the run ends and the results page opens.
        Emu.waitFor("results", 30000, WON);
        int best = GameCanvas.bestScoreMode2;
        assertTrue(best >= 15);
        // the page shows the run's score and the mode's best score; level 1 is not the last level
        int score = GameCanvas.playerState[1];
        // The score adds the high and low 16-bit halves of playerState[1], each read as a signed
        // short; for example 0x00020005 gives "Score: 7".
        assertEquals("Score: " + ((short) (score >> 16) + (short) score), GameMidlet.resultLines[0]);
        assertEquals("Best score: " + best, GameMidlet.resultLines[1]);
        assertTrue(GameMidlet.findMenuItem(46, 147) >= 0);
        assertEquals(best, storedBest(6));
        GameCanvas.bestScoreMode2 = 0;
        // Clearing the in-memory best and reloading shows that loadSettings(0) restores it from
        // the record.
        assertTrue(GameCanvas.loadSettings(0));
        assertEquals(best, GameCanvas.bestScoreMode2);

        // "reset best scores" clears them in memory and in the record
        Emu.choose(146);
        // From the results page 146 returns to the main menu, 150 opens Options and 154 resets;
        // the record at offset 6 must then read 0 too.
        Emu.choose(150);
        Emu.choose(154);
        Emu.waitFor("reset", 2000, new Emu.Check() {
            public boolean ok() {
                return GameCanvas.bestScoreMode2 == 0;
            }
        });
        assertEquals(0, storedBest(6));
    }

    /**
     * Counts units 1 to 19 that are in use (field 9 nonzero) and whose field 20 holds leader in
     * its high 16 bits; the player, unit 0, is not counted.
     */
    static int inGroup(int leader) {
        int n = 0;
        for (int k = 1; k < 20; k++) {
            if (GameCanvas.units[k * 24 + 9] != 0 && GameCanvas.units[k * 24 + 20] >> 16 == leader) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void enemiesAndShotsTakeTheirOwnTemplatesAndSizes() throws Exception {
        Emu.boot();
        Emu.choose(142);
        Emu.waitForPlay(1);
        GameMidlet.canvas.keyPressed(-5);
        Emu.waitFor("a player shot", 3000, Emu.PLAYER_SHOT);
        GameMidlet.canvas.keyReleased(-5);
        // Pausing keeps the frame loop from changing units while the routines below are called by
        // hand.
        Emu.key(Emu.POUND);
        Emu.waitFor("pause", 2000, ShellTest.PAUSED);
        // a roll of 0 gives a volley leader one follower
        java.util.Random saved = GameMidlet.rnd;
        GameMidlet.rnd = new java.util.Random() {
            public int nextInt() {
                return 0;
            }
        };
        try {
            int leader = GameCanvas.findFreeObject();
            int before = inGroup(leader);
            assertEquals(leader, GameCanvas.fireVolley());
            // The count rises by 2: the leader, in the slot findFreeObject returned, and its one
            // follower.
            assertEquals(before + 2, inGroup(leader));
        } finally {
            // Restoring rnd in finally keeps later tests on the game's own generator even if an
            // assert fails.
            GameMidlet.rnd = saved;
        }
        // each object of a burst moves at its own template's speed (field 7)
        int first = GameCanvas.findFreeObject();
        // Marking the first free slot used for a moment makes findFreeObject return the next one,
        // so both slots spawnBurst fills are known before the burst.
        GameCanvas.units[first * 24 + 9] = 3;
        int second = GameCanvas.findFreeObject();
        GameCanvas.units[first * 24 + 9] = 0;
        GameCanvas.spawnBurst(1024, 3, 4, 90);
        // The first slot takes field 7 of template 2 and the second of template 3, each stored in
        // unit field 10.
        assertEquals(GameCanvas.entityTemplates[2 * 17 + 7], GameCanvas.units[first * 24 + 10]);
        assertEquals(GameCanvas.entityTemplates[3 * 17 + 7], GameCanvas.units[second * 24 + 10]);

        // a move in state 2 sets the moving unit's next animation id, not the player's
        int unit = GameCanvas.findFreeObject();
        GameCanvas.units[unit * 24 + 9] = 1;
        int playerAnim = GameCanvas.units[19];
        // In state 2 the unit's field 19 becomes the signed byte in bits 16 to 23 of
        // entityTemplates[12] plus 1, while the player's field 19 stays unchanged.
        GameCanvas.updateMoveState(unit, 2);
        assertEquals(playerAnim, GameCanvas.units[19]);
        assertEquals((byte) (GameCanvas.entityTemplates[12] >> 16) + 1, GameCanvas.units[unit * 24 + 19]);
        GameCanvas.units[unit * 24 + 9] = 0;

        // a shot's box is as high as its sprite, which need not be square
        int[] box = new int[5];
        for (int i = 0; i < 150; i++) {
            if (GameCanvas.actors[i * 15 + 7] != 0 && GameCanvas.actors[i * 15 + 8] == 0) {
                GameCanvas.computeBounds(i, 4, box);
                int sprite = GameCanvas.projectileTypes[(GameCanvas.actors[i * 15 + 7] - 1) * 5 + 2] * 11;
                // The sprite is field 2 of the shot's 5-int type record times 11, the size of a
                // spriteInfo record; its field 5 shifted left 10 and right 5 is that value times
                // 32, so a height of 12 gives 384.
                assertEquals(GameMidlet.spriteInfo[sprite + 5] << 10 >> 5, box[1] - box[3]);
            }
        }
        // a beam hits on odd frames too, where ordinary shots skip their tests
        GameCanvas.spawnProjectile(GameCanvas.units[0], GameCanvas.units[1], 31, 0, 0, 1, -1, 1, -1);
        // computeBounds of unit 0 gives box[3]; putting the first slot's unit at the player's x
        // and at that y places it in the beam's path.
        GameCanvas.computeBounds(0, 2, box);
        GameCanvas.units[first * 24 + 0] = GameCanvas.units[0];
        GameCanvas.units[first * 24 + 1] = box[3];
        int hp = GameCanvas.units[first * 24 + 11];
        GameCanvas.frameCounter = 1;
        GameCanvas.updateProjectiles();
        // With frameCounter 1, an odd frame, the unit still loses field 4 of type 31's record in
        // hit points.
        assertEquals(hp - GameCanvas.projectileTypes[31 * 5 + 4], GameCanvas.units[first * 24 + 11]);
    }

    @Test
    public void bossModeBringsBossAfterBoss() throws Exception {
        Emu.boot();
        Emu.choose(143);
        Emu.waitForPlay(1);
        // Boss mode starts with flags[1] at 4, the same value level 2 has in MissionTest.
        assertEquals(4, GameCanvas.flags[1]);
        Emu.waitFor("a boss", 10000, new Emu.Check() {
            public boolean ok() {
                return GameCanvas.currentUnit >= 0;
            }
        });
        final int first = GameCanvas.bossIndex;
        GameCanvas.keySequence = 1520084856L;
        assertTrue(GameCanvas.applyCheatCode());
        Emu.waitFor("the next boss", 30000, new Emu.Check() {
            public boolean ok() {
                return GameCanvas.bossIndex != first && GameCanvas.currentUnit >= 0;
            }
        });
        // Once the next boss is live, currentLayer must equal the new bossIndex.
        assertEquals(GameCanvas.bossIndex, GameCanvas.currentLayer);

        GameCanvas.units[11] = 0;
        Emu.waitFor("results", 30000, WON);
        assertTrue(GameCanvas.bestScoreMode3 >= 1);
    }
}
