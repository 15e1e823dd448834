import static org.junit.Assert.*;

import org.junit.Test;

public class BootTest {
    @Test
    public void bootShowsLoadingThenMainMenuThatKeysDrive() throws Exception {
        long start = System.currentTimeMillis();
        // Only the JVM's first boot shows the loading screen; later tests reuse the running game,
        // so the timing check applies only then.
        boolean first = !Emu.started;
        Emu.boot();
        if (first) {
            // DelayedTask mode 0 keeps the loading screen up for about three seconds
            assertTrue(System.currentTimeMillis() - start >= 2500);
        }
        assertTrue(GameMidlet.findMenuItem(0, 150) >= 0);
        // Each menu item takes four ints, so the item count is the array length over four.
        int n = GameMidlet.menuData[0].length / 4;
        int cursor = GameMidlet.menuCursor;
        Emu.key(-2);
        assertEquals((cursor + 1) % n, GameMidlet.menuCursor);
        Emu.key(-1);
        assertEquals(cursor, GameMidlet.menuCursor);
        // the right soft key confirms: Options opens its menu, the left soft key goes back
        while (GameMidlet.menuCursor != GameMidlet.findMenuItem(0, 150)) {
            Emu.key(-2);
        }
        Emu.key(-7);
        Emu.waitFor("options menu", 2000, new Emu.Check() {
            public boolean ok() {
                return GameMidlet.menuIndex == 3;
            }
        });
        Emu.key(-6);
        Emu.waitFor("main menu again", 2000, new Emu.Check() {
            public boolean ok() {
                return GameMidlet.menuIndex == 0;
            }
        });
    }
}
