import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/**
 * The more-games panel and the JAD menu links, driven through the real MIDlet. MicroEmulator's
 * headless platformRequest returns false and reports the URL as an info message, which is how a
 * visit is observed here.
 */
public class MoreGamesTest {
    static final String PREFIX = "MIDlet requests that the device handle the following URL: ";
    /**
     * Vector's synchronized methods let the listener add URLs while the test polls contains.
     */
    static final Vector urls = new Vector();

    @BeforeClass
    public static void listen() {
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable t) {
                if (text != null && text.startsWith(PREFIX)) {
                    urls.addElement(text.substring(PREFIX.length()));
                }
            }
        });
    }

    // Moves the menu 0 cursor onto the item at pos and confirms it with the right soft key.
    static void choose(final int pos) throws Exception {
        assertTrue(pos >= 0);
        while (GameMidlet.menuCursor != pos) {
            // Steps down only, relying on the cursor wrapping from the last item to the first.
            Emu.key(-2);
        }
        Emu.key(-7);
    }

    static void expectUrl(final String url) throws Exception {
        Emu.waitFor(url, 3000, new Emu.Check() {
            public boolean ok() {
                return urls.contains(url);
            }
        });
        // Cleared after a match so a later expectUrl cannot pass on an earlier visit.
        urls.removeAllElements();
    }

    /**
     * Returns the first menu 0 position whose action (field 1) and user value (field 3) match,
     * else -1.
     */
    static int posOf(int action, int user) {
        int[] m = GameMidlet.menuData[0];
        for (int i = 0; i < m.length / 4; i++) {
            if (m[i * 4 + 1] == action && m[i * 4 + 3] == user) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void panelBrowsesWithWrapVisitsLinksAndGoesBack() throws Exception {
        Emu.boot();
        // Drops URLs reported while an earlier test ran.
        urls.removeAllElements();
        // the entry follows Options (text 150)
        assertEquals(GameMidlet.findMenuItem(0, 150) + 1, GameMidlet.findMenuItem(0, 130));
        choose(GameMidlet.findMenuItem(0, 130));
        Emu.waitFor("more games screen", 3000, new Emu.Check() {
            public boolean ok() {
                return GameCanvas.screenId == 30 && !GameMidlet.menuOpen;
            }
        });
        assertTrue(GameCanvas.overlay.enabled);
        // the left soft key visits the shown entry: game 1
        Emu.key(-6);
        expectUrl("http://localhost/moregames/game1");
        // left from the first entry wraps to the operator entry, the last one
        Emu.key(-3);
        Emu.key(-6);
        expectUrl("http://localhost/moregames/shop");
        // right from the last entry wraps to game 1, then game 2, whose link the JAD gives
        Emu.key(-4);
        Emu.key(-4);
        Emu.key(-6);
        expectUrl("http://localhost/moregames/game2");
        assertEquals(30, GameCanvas.screenId);
        // the right soft key goes back to menu 0
        Emu.key(-7);
        Emu.waitFor("main menu", 3000, new Emu.Check() {
            public boolean ok() {
                return GameCanvas.screenId == 4 && GameMidlet.menuOpen && GameMidlet.menuIndex == 0;
            }
        });
    }

    @Test
    public void jadItemsSitAtTheirPriorityAndOpenTheirLinks() throws Exception {
        Emu.boot();
        urls.removeAllElements();
        // item 1 has priority 1; a saved game puts "continue" in front of everything
        int shift = GameMidlet.findMenuItem(0, 140) >= 0 ? 1 : 0;
        assertEquals(1 + shift, GameMidlet.findMenuItem(0, 171));
        // item 0 has no priority and an icon: it is added last, flagged 0xff00
        int last = GameMidlet.menuData[0].length / 4 - 1;
        assertEquals(last, posOf(204, 0xff00));
        // Field 0 of an item is its text id.
        assertEquals(170, GameMidlet.menuData[0][last * 4]);
        choose(last);
        expectUrl("http://localhost/extras");
        choose(posOf(204, 1));
        expectUrl("http://localhost/news");
        // Following a link leaves menu 0 open.
        assertEquals(0, GameMidlet.menuIndex);
    }
}
