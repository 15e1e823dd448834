/*
 * Builds an optional "more games" screen from a UTF-8 "key=value" resource named "mi". The
 * constructor reads the resource into props and, if it loaded, adds a main-menu entry, counts the
 * game pages plus an optional operator page and picks colours and flags. activate then prepares
 * page 0, or opens the link at once when there are no pages. Each prepareGame call loads the soft
 * key sheet, icon, wrapped description and link for one page, which paint and drawSoftKeys then
 * draw. handleInput and handlePointer change pages, leave, or open the link through
 * platformRequest, possibly via an exit confirmation text.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MoreGamesPanel {
    /**
     * True only when the resource held data and any application property named by
     * moregames.url.jad.key exists; readConfig runs only then.
     */
    public boolean enabled = false;
    private GameMidlet midlet = null;
    private boolean forceQuit = false;
    private Hashtable props = null;
    /**
     * Six RGB colours parsed as hex: 0 and 1 are game background and text, 2 and 3 operator
     * background and text, 4 and 5 the operator colours used when platform requests are off.
     */
    private int[] colors = null;
    /**
     * Number of consecutive game entries from 1, plus one for the operator page; stays 0 when
     * moregames.url is set.
     */
    private int gameCount = 0;
    /**
     * Zero-based page index; property keys are one-based, hence the "+ 1" wherever a key is built
     * from it.
     */
    private int selected = 0;
    private String link = null;
    private Image softkeys = null;
    private Image gameIcon = null;
    /**
     * Size of one soft key cell, taken from the six-cell sheet or, without the sheet, a square of
     * the font height.
     */
    private int keyWidth = 0;
    private int keyHeight = 0;
    private int textX = 0;
    private int textY = 0;
    private int textWidth = 0;
    private int textHeight = 0;
    private String[] descLines = null;
    private int exitWidth = 0;
    private int exitHeight = 0;
    /**
     * Non-null while the exit confirmation is shown; paint and handleInput switch to that screen
     * whenever it is set.
     */
    private String[] exitLines = null;
    /**
     * Stays true unless the property is present and not exactly "true".
     */
    private boolean canPlatformRequest = true;

    public MoreGamesPanel(GameMidlet parent) {
        this.midlet = parent;
        this.props = new Hashtable();
        this.enabled = this.loadConfig();
        if (this.enabled) {
            this.readConfig();
        }
    }

    private void readConfig() {
        if (this.props.containsKey("moregames.name")) {
            try {
                String name = (String)this.props.get("moregames.name");
            }
            catch (Exception exception) {
            }
        }
        // The new entry goes right after the entry with value 150, or at the end if there is none:
        // with a menuData length of 20, index becomes 20 / 4 - 1 = 4 and the item is inserted at
        // 5.
        int index = GameMidlet.findMenuItem(GameMidlet.MENU_MAIN, 150);
        if (index == -1) {
            index = GameMidlet.menuData[GameMidlet.MENU_MAIN].length / 4 - 1;
        }
        GameMidlet.addMenuItem(GameMidlet.MENU_MAIN, index + 1, 130, GameMidlet.ACT_MORE_GAMES, 101, -1);
        // With a single moregames.url no pages are counted, so activate opens that url directly.
        if (!this.props.containsKey("moregames.url")) {
            int game = 1;
            // Counting stops at the first missing number: entries 1, 2 and 4 give two pages.
            while (this.props.containsKey("moregames.game." + game + ".name")) {
                ++this.gameCount;
                ++game;
            }
            if (this.props.containsKey("moregames.operator.name")) {
                ++this.gameCount;
            }
        }
        this.colors = new int[6];
        if (this.props.containsKey("moregames.color.game.bg")) {
            // Values are hex without a prefix; parseInt throws on anything else and nothing in
            // readConfig catches it.
            this.colors[0] = Integer.parseInt((String)this.props.get("moregames.color.game.bg"), 16);
        } else {
            this.colors[0] = 0;
        }
        if (this.props.containsKey("moregames.color.game.desc")) {
            this.colors[1] = Integer.parseInt((String)this.props.get("moregames.color.game.desc"), 16);
        } else {
            this.colors[1] = 0xFFFFFF;
        }
        if (this.props.containsKey("moregames.color.operator.bg")) {
            this.colors[2] = Integer.parseInt((String)this.props.get("moregames.color.operator.bg"), 16);
        } else {
            this.colors[2] = 0;
        }
        if (this.props.containsKey("moregames.color.operator.desc")) {
            this.colors[3] = Integer.parseInt((String)this.props.get("moregames.color.operator.desc"), 16);
        } else {
            this.colors[3] = 0xFFFFFF;
        }
        if (this.props.containsKey("moregames.color.na.bg")) {
            this.colors[4] = Integer.parseInt((String)this.props.get("moregames.color.na.bg"), 16);
        } else {
            this.colors[4] = 0xFF0000;
        }
        if (this.props.containsKey("moregames.color.na.desc")) {
            this.colors[5] = Integer.parseInt((String)this.props.get("moregames.color.na.desc"), 16);
        } else {
            this.colors[5] = 0xFFFFFF;
        }
        if (this.props.containsKey("moregames.force.quit")) {
            // Any value other than exactly "true" turns forced quitting off; an absent key keeps
            // the default false.
            if (((String)this.props.get("moregames.force.quit")).equals("true")) {
                this.forceQuit = true;
            } else {
                this.forceQuit = false;
            }
        }
        if (this.props.containsKey("moregames.device.platformrequest")) {
            if (((String)this.props.get("moregames.device.platformrequest")).equals("true")) {
                this.canPlatformRequest = true;
            } else {
                this.canPlatformRequest = false;
            }
        }
    }

    private boolean loadConfig() {
        try {
            int ch;
            String key;
            StringBuffer stringBuffer = new StringBuffer();
            // A missing resource makes the stream calls throw, and the catch turns that into
            // false.
            DataInputStream dataInputStream = new DataInputStream(this.getClass().getResourceAsStream("mi"));
            if (dataInputStream.available() <= 0) {
                dataInputStream.close();
                return false;
            }
            // Characters are decoded one at a time until readChar reports -1.
            while ((ch = this.readChar(dataInputStream)) != -1) {
                stringBuffer = stringBuffer.append((char)ch);
            }
            dataInputStream.close();
            dataInputStream = null;
            this.parseProps(stringBuffer.toString());
            // When a jad key is configured, the application property it names must exist or the
            // panel stays disabled.
            if ((key = (String)this.props.get("moregames.url.jad.key")) != null && this.midlet.getAppProperty(key) == null) {
                return false;
            }
        }
        catch (Exception exception) {
            return false;
        }
        return true;
    }

    // decodes one UTF-8 character, -1 at end of stream
    private int readChar(InputStream inputStream) {
        // Stays -1 unless a whole character is decoded before the stream ends or fails.
        int result = -1;
        boolean done = false;
        try {
            int remaining = 0;
            int value = 0;
            int read;
            while (!done && (read = inputStream.read()) != -1) {
                // A continuation byte (10xxxxxx) adds its six bits at the position left by the
                // decremented count: lead 0xC3 sets remaining 1 and value 0xC0, then 0xA9 adds
                // 0x29 for 0xE9.
                if (remaining > 0 && (read & 0xC0) == 128) {
                    value |= (read & 0x3F) << 6 * --remaining;
                    if (remaining != 0) continue;
                    result = value;
                    done = true;
                    continue;
                }
                // Any byte that is not an awaited continuation drops a partial sequence and starts
                // fresh.
                value = remaining = 0;
                if ((read & 0x80) == 0) {
                    result = read;
                    done = true;
                    continue;
                }
                if ((read & 0xE0) == 192) {
                    remaining = 1;
                    value = (read & 0x1F) << 6;
                    continue;
                }
                if ((read & 0xF0) == 224) {
                    remaining = 2;
                    value = (read & 0xF) << 12;
                    continue;
                }
                // Bytes that start no sequence, such as a stray continuation byte, are skipped.
                if ((read & 0xF8) != 240) continue;
                remaining = 3;
                value = (read & 7) << 18;
            }
        }
        catch (Exception exception) {
        }
        return result;
    }

    // parses "key=value" lines separated by CR LF
    private void parseProps(String text) {
        StringBuffer keyBuffer = new StringBuffer();
        StringBuffer valueBuffer = new StringBuffer();
        StringBuffer key = null;
        StringBuffer value = null;
        int separator = 0;
        int lineEnd = 0;
        int start = 0;
        do {
            // Parsing stops at the first line with no CR, so a last line without one is ignored.
            if ((lineEnd = text.indexOf('\r', start)) == -1) {
                return;
            }
            // The first '=' splits the line, so a value may itself contain '='; a later duplicate
            // key overwrites the earlier one.
            separator = text.indexOf('=', start);
            key = keyBuffer.append(text.substring(start, separator));
            value = valueBuffer.append(text.substring(++separator, lineEnd));
            this.props.put(key.toString(), value.toString());
            keyBuffer = new StringBuffer();
            valueBuffer = new StringBuffer();
            // Skips the CR and the LF after it: "a=1\r\nb=2\r\n" gives a=1 and b=2, with start
            // moving 0, 5, 10.
            start = lineEnd + 2;
        } while (true);
    }

    public boolean paint(Graphics graphics) {
        // The full-screen clip is restored first because drawTextLines and drawSoftKeys leave a
        // narrowed clip behind.
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        graphics.setFont(GameCanvas.fonts[3]);
        if (this.exitLines != null) {
            graphics.setColor(this.colors[0]);
            graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            graphics.setColor(this.colors[1]);
            this.drawTextLines(graphics, this.exitLines, 0, 0, 0, this.exitWidth, this.exitHeight);
        } else {
            // A selected index with a game entry shows that game; any later index shows the
            // operator page if one exists.
            if (this.props.containsKey("moregames.game." + (this.selected + 1) + ".name")) {
                graphics.setColor(this.colors[0]);
                graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                graphics.setColor(this.colors[1]);
                if (this.gameIcon != null) {
                    // The icon is centred horizontally 4 pixels below the top.
                    graphics.drawImage(this.gameIcon, (GameCanvas.screenWidth >> 1) - (this.gameIcon.getWidth() >> 1), 4, Graphics.TOP | Graphics.LEFT);
                }
            } else if (this.props.containsKey("moregames.operator.name")) {
                // Without platform requests the operator page uses the colours at indices 4 and 5.
                if (this.canPlatformRequest) {
                    graphics.setColor(this.colors[2]);
                } else {
                    graphics.setColor(this.colors[4]);
                }
                graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                if (this.canPlatformRequest) {
                    graphics.setColor(this.colors[3]);
                } else {
                    graphics.setColor(this.colors[5]);
                }
                if (this.gameIcon != null) {
                    // The operator icon sits at the right above the soft key row.
                    graphics.drawImage(this.gameIcon, GameCanvas.screenWidth - this.keyWidth, GameCanvas.screenHeight - this.keyHeight - this.gameIcon.getHeight(), Graphics.TOP | Graphics.RIGHT);
                }
            }
            // The description is drawn with no scroll offset inside the text box set by
            // prepareGame.
            this.drawTextLines(graphics, this.descLines, 0, this.textX, this.textY, this.textWidth, this.textHeight);
        }
        this.drawSoftKeys(graphics);
        return false;
    }

    private void drawSoftKeys(Graphics graphics) {
        boolean showVisit = false;
        graphics.setColor(this.colors[1]);
        // Visit is offered when the current game has a link or a jad key for one.
        if (this.props.containsKey("moregames.game." + (this.selected + 1) + ".link") || this.props.containsKey("moregames.game." + (this.selected + 1) + ".link.jad.key")) {
            showVisit = true;
        }
        // With no direct game link, an operator link or operator jad key also offers visit.
        if (!this.props.containsKey("moregames.game." + (this.selected + 1) + ".link") && (this.props.containsKey("moregames.operator.link") || this.props.containsKey("moregames.operator.link.jad.key"))) {
            showVisit = true;
        }
        // Without platform requests visit is hidden, except on the exit confirmation screen.
        if (!this.canPlatformRequest) {
            if (this.exitLines == null) {
                showVisit = false;
            }
        }
        // Side arrows appear only with more than one page and not on the exit screen.
        if (this.softkeys != null && this.gameCount > 1 && this.exitLines == null) {
            graphics.setClip(0, 0, this.keyWidth, GameCanvas.screenHeight);
            // Clipping to one column and shifting the sheet shows one cell: at x = -5 * keyWidth
            // cell 5 lands at 0, and the right arrow shows cell 4 at screenWidth - keyWidth.
            graphics.drawImage(this.softkeys, -5 * this.keyWidth, (GameCanvas.screenWidth >> 1) - (this.keyHeight >> 1), Graphics.TOP | Graphics.LEFT);
            graphics.setClip(GameCanvas.screenWidth - this.keyWidth, 0, this.keyWidth, GameCanvas.screenHeight);
            graphics.drawImage(this.softkeys, GameCanvas.screenWidth - this.keyWidth - 4 * this.keyWidth, (GameCanvas.screenWidth >> 1) - (this.keyHeight >> 1), Graphics.TOP | Graphics.LEFT);
        }
        if (showVisit && this.link != null) {
            if (this.softkeys != null) {
                graphics.setClip(0, GameCanvas.screenHeight - this.keyHeight, this.keyWidth, this.keyHeight);
                // Cell 0 of the sheet, the visit key, sits at the bottom left.
                graphics.drawImage(this.softkeys, 0 * this.keyWidth, GameCanvas.screenHeight - this.keyHeight, Graphics.TOP | Graphics.LEFT);
            } else {
                graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                if (this.props.containsKey("moregames.text.visit")) {
                    graphics.drawString((String)this.props.get("moregames.text.visit"), 0, GameCanvas.screenHeight - this.keyHeight, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        if (this.softkeys != null) {
            graphics.setClip(GameCanvas.screenWidth - this.keyWidth, GameCanvas.screenHeight - this.keyHeight, this.keyWidth, this.keyHeight);
            // Cell 1, the back key, lands at screenWidth - keyWidth at the bottom right.
            graphics.drawImage(this.softkeys, GameCanvas.screenWidth - this.keyWidth - 1 * this.keyWidth, GameCanvas.screenHeight - this.keyHeight, Graphics.TOP | Graphics.LEFT);
        } else {
            graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            if (this.props.containsKey("moregames.text.back")) {
                graphics.drawString((String)this.props.get("moregames.text.back"), GameCanvas.screenWidth, GameCanvas.screenHeight - this.keyHeight, Graphics.TOP | Graphics.RIGHT);
            }
        }
    }

    public void drawTextLines(Graphics graphics, String[] lines, int offset, int x, int y, int width, int height) {
        if (lines == null) {
            return;
        }
        int lineHeight = GameMidlet.fontHeight(3);
        int rowCount = lines.length * lineHeight;
        if (lineHeight * lines.length > rowCount) {
            rowCount = lines.length + 2;
        } else {
            rowCount = lines.length;
        }
        int lineY = y - offset % lineHeight;
        int line = offset / lineHeight % rowCount;
        graphics.setClip(x, y, width, height);
        int row = 0;
        while (row < rowCount) {
            if (line < lines.length) {
                // Each line is centred on the screen.
                graphics.drawString(lines[line], GameCanvas.screenWidth / 2, lineY, Graphics.TOP | Graphics.HCENTER);
            }
            lineY += lineHeight;
            if (++line >= rowCount) {
                line = 0;
            }
            ++row;
        }
    }

    public boolean prepareGame(int index) {
        String desc = "";
        // The sheet is loaded once and kept until the panel is left through key 12.
        if (this.softkeys == null) {
            try {
                this.softkeys = Image.createImage("/mg/softkeyicons.png");
                // The sheet holds six cells side by side.
                this.keyWidth = this.softkeys.getWidth() / 6;
                this.keyHeight = this.softkeys.getHeight();
            }
            catch (Exception exception) {
                this.softkeys = null;
            }
        }
        if (this.softkeys == null) {
            this.keyHeight = GameMidlet.fontHeight(3);
            this.keyWidth = this.keyHeight;
        }
        // The text box lies between the two side key columns, from 4 pixels below the top down to
        // the soft key row.
        this.textX = this.keyWidth;
        this.textWidth = GameCanvas.screenWidth - 2 * this.textX;
        this.textY = 4;
        this.textHeight = GameCanvas.screenHeight - (this.textY + this.keyHeight);
        if (this.props.containsKey("moregames.game." + (index + 1) + ".name")) {
            desc = (String)this.props.get("moregames.game." + (index + 1) + ".desc");
            try {
                // A game icon pushes the text below it with an 8-pixel gap: a 40-pixel icon gives
                // textY 48.
                this.gameIcon = Image.createImage("/mg/game" + (index + 1) + ".png");
                this.textY = this.gameIcon.getHeight() + 8;
                this.textHeight = GameCanvas.screenHeight - (this.textY + this.keyHeight);
            }
            catch (Exception exception) {
                this.gameIcon = null;
            }
            this.link = (String)this.props.get("moregames.game." + (index + 1) + ".link");
            if (this.props.containsKey("moregames.game." + (index + 1) + ".link.jad.key")) {
                // The jad key overrides the direct link; the link becomes the application property
                // it names.
                this.link = (String)this.props.get("moregames.game." + (index + 1) + ".link.jad.key");
                this.link = this.midlet.getAppProperty(this.link);
            }
        } else if (this.props.containsKey("moregames.operator.name")) {
            if (!this.canPlatformRequest) {
                // Without platform requests the jarsize1 text replaces the operator description.
                desc = (String)this.props.get("moregames.text.jarsize1");
            } else {
                desc = (String)this.props.get("moregames.operator.desc");
            }
            try {
                this.gameIcon = Image.createImage("/mg/operator.png");
                // The operator icon sits above the soft key row, so the text box loses its height.
                this.textHeight = GameCanvas.screenHeight - (this.textY + this.keyHeight + this.gameIcon.getHeight());
            }
            catch (Exception exception) {
                this.gameIcon = null;
            }
            this.link = (String)this.props.get("moregames.operator.link");
            if (this.props.containsKey("moregames.operator.link.jad.key")) {
                this.link = (String)this.props.get("moregames.operator.link.jad.key");
                this.link = this.midlet.getAppProperty(this.link);
            }
        }
        // A missing description key leaves the previous descLines in place.
        if (desc != null) {
            this.descLines = GameMidlet.wrapText(desc, GameCanvas.fonts[3], this.textWidth - 20, 0);
        }
        return false;
    }

    public boolean handlePointer(int x, int y, boolean pressed) {
        // Only presses are handled; releases return false.
        if (!pressed) {
            return false;
        }
        // The bottom corners act as the soft keys -6 and -7; the side middles act as keys 4 and 6.
        if (x >= 0 && x <= this.keyWidth && y >= GameCanvas.screenHeight - this.keyHeight && y <= GameCanvas.screenHeight) {
            GameMidlet.canvas.keyPressed(-6);
            return true;
        }
        if (x >= GameCanvas.screenWidth - this.keyWidth && x <= GameCanvas.screenWidth && y >= GameCanvas.screenHeight - this.keyHeight && y <= GameCanvas.screenHeight) {
            GameMidlet.canvas.keyPressed(-7);
            return true;
        }
        // The side regions use the same vertical band, centred on screenWidth / 2, where the
        // arrows are drawn.
        if (x >= 0 && x <= this.keyWidth && y >= (GameCanvas.screenWidth >> 1) - (this.keyHeight >> 1) && y <= (GameCanvas.screenWidth >> 1) + (this.keyHeight >> 1)) {
            GameMidlet.canvas.keyPressed(Canvas.KEY_NUM4);
            return true;
        }
        if (x >= GameCanvas.screenWidth - this.keyWidth && x <= GameCanvas.screenWidth && y >= (GameCanvas.screenWidth >> 1) - (this.keyHeight >> 1) && y <= (GameCanvas.screenWidth >> 1) + (this.keyHeight >> 1)) {
            GameMidlet.canvas.keyPressed(Canvas.KEY_NUM6);
            return true;
        }
        return false;
    }

    public boolean handleInput() {
        if (this.exitLines == null) {
            // Keys 19 and 20 step backward and forward with wrap-around: with three pages,
            // stepping back from 0 gives 2.
            if (GameCanvas.isActive(19)) {
                if (this.selected > 0) {
                    --this.selected;
                } else {
                    this.selected = this.gameCount - 1;
                }
                this.prepareGame(this.selected);
            }
            if (GameCanvas.isActive(20)) {
                if (this.selected < this.gameCount - 1) {
                    ++this.selected;
                } else {
                    this.selected = 0;
                }
                this.prepareGame(this.selected);
            }
            // Leaving drops both images and the selection, then returns to state 4 and the main
            // menu.
            if (GameCanvas.isActive(12)) {
                this.gameIcon = null;
                this.softkeys = null;
                this.selected = 0;
                GameCanvas.setState(4);
                GameMidlet.showMenu(GameMidlet.MENU_MAIN);
                GameMidlet.menuChanged = true;
                GameCanvas.requestRepaint(true);
            }
            if (GameCanvas.isActive(13) && this.link != null) {
                // With forced quitting the exit text is shown first, and only on platforms that
                // accept requests.
                if (this.forceQuit && this.exitLines == null && this.canPlatformRequest && this.props.containsKey("moregames.text.exitapp")) {
                    this.showExitText((String)this.props.get("moregames.text.exitapp"));
                } else {
                    this.openLink();
                }
            }
        } else {
            if (GameCanvas.isActive(12)) {
                this.hideExitText();
            }
            // On the exit screen key 13 opens the link only when platform requests are allowed.
            if (GameCanvas.isActive(13) && this.canPlatformRequest) {
                this.openLink();
            }
        }
        return false;
    }

    private void openLink() {
        this.openUrl(null);
    }

    public void openUrl(String url) {
        // moregames.url overrides the page link, and a url passed in overrides both.
        if (this.props.containsKey("moregames.url")) {
            this.link = (String)this.props.get("moregames.url");
        }
        if (url != null) {
            this.link = url;
        }
        try {
            // The app is destroyed when the platform asks for an exit first or forced quitting is
            // on; any exception is swallowed.
            if (this.midlet.platformRequest(this.link) || this.forceQuit) {
                this.midlet.destroyApp(true);
            }
        }
        catch (Exception exception) {
        }
    }

    public void activate() {
        // Pages are prepared only when the config loaded; with no pages the link opens and the
        // menu returns at once.
        if (this.gameCount > 0) {
            if (this.enabled) {
                this.prepareGame(0);
            }
        } else {
            this.openLink();
            GameCanvas.setState(4);
            GameMidlet.showMenu(GameMidlet.MENU_MAIN);
            GameMidlet.menuChanged = true;
            GameCanvas.requestRepaint(true);
        }
    }

    private void showExitText(String text) {
        this.exitWidth = GameCanvas.screenWidth;
        this.exitHeight = GameCanvas.screenHeight;
        // The exit text fills the whole screen, wrapped 20 pixels narrower than its width.
        this.exitLines = GameMidlet.wrapText(text, GameCanvas.fonts[3], this.exitWidth - 20, 0);
    }

    private void hideExitText() {
        this.exitHeight = 0;
        this.exitWidth = 0;
        // Clearing the lines returns paint and input to the normal page.
        this.exitLines = null;
    }
}
