import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {
	static GameMidlet midlet; 

    static boolean running = true; 
    static boolean paused = false; 
    static boolean restoreMenu = false; 
    static long lastFrameTime; 
   static boolean pausePending = false; 
   static long keySequence = 0L; 

	static boolean active = false;
    static int screenWidth = 0, screenHeight = 0; 

    static int colors[];
    static Font[] fonts;
    static long lastImageLoad = 0L;
    static Image splash = null;
    static DelayedTask dialog;
	
public void sizeChanged(int w, int h){
  screenWidth = w;
  screenHeight = h;
}

    public static boolean saveProgress(int id) {
    	try {
    	    GameMidlet.openSaveWriter();
    	        GameMidlet.writeState(playerState);
    	        GameMidlet.commitSave(id);
    	}catch (Exception e) {
    		    GameMidlet.byteOut = null;
                GameMidlet.dataOut = null;
                GameMidlet.byteIn = null;
                GameMidlet.dataIn = null;
                return false;
        }
    	    GameMidlet.byteOut = null;
            GameMidlet.dataOut = null;
            GameMidlet.byteIn = null;
            GameMidlet.dataIn = null;
        return true;

    }

    public static boolean loadProgress(int id) {
        if (hasSave(id)) {
        	try {
        	  GameMidlet.openSaveReader( id );
              // Returns false when no save exists for id; any read error also returns false and
              // leaves playerState as it was before the failing read.
              playerState = GameMidlet.readState();
	        }catch (Exception e) {
    			    GameMidlet.byteOut = null;
	                GameMidlet.dataOut = null;
	                GameMidlet.byteIn = null;
	                GameMidlet.dataIn = null;
                    return false;
        	}
    		    GameMidlet.byteOut = null;
                GameMidlet.dataOut = null;
                GameMidlet.byteIn = null;
                GameMidlet.dataIn = null;
            return true;
        }
        return false;
    }

    public static boolean hasSave(int id) {
    	return GameMidlet.hasSave( id );
    }

    public static void openMenu() {
        GameMidlet.showMenu(2);
    }
    
    public static boolean saveSettings(int id)
    {
    
        try
        {
            GameMidlet.openSaveWriter();
            // Record layout is short, byte, short, byte, short, byte; loadSettings reads the same
            // order, so both must change together.
            GameMidlet.dataOut.writeShort(bestScoreMode1);
            GameMidlet.dataOut.writeByte(bestLevelMode1);
            GameMidlet.dataOut.writeShort(bestScoreMode3);
           GameMidlet.dataOut.writeByte( cheatLevel );
            GameMidlet.dataOut.writeShort(bestScoreMode2);
            GameMidlet.dataOut.writeByte(bestLevelMode2);
            GameMidlet.commitSave(id);
        }
        catch(Exception e)
        {
         GameMidlet.byteOut = null;
                GameMidlet.dataOut = null;
                GameMidlet.byteIn = null;
                GameMidlet.dataIn = null;
            return false;
        }
         GameMidlet.byteOut = null;
                GameMidlet.dataOut = null;
                GameMidlet.byteIn = null;
                GameMidlet.dataIn = null;
        return true;
    }

    public static boolean loadSettings(int id) {
        if (hasSave(id)) {
            try {
                
                GameMidlet.openSaveReader(id);
                // readShort is signed, so a score saved above 32767 comes back negative, for
                // example 40000 reads as -25536.
                bestScoreMode1 = GameMidlet.dataIn.readShort();
                bestLevelMode1 = GameMidlet.dataIn.readByte();
                bestScoreMode3 = GameMidlet.dataIn.readShort();
                cheatLevel = GameMidlet.dataIn.readByte();
                bestScoreMode2 = GameMidlet.dataIn.readShort();
                bestLevelMode2 = GameMidlet.dataIn.readByte();
            } catch (Exception e) {
                 GameMidlet.byteOut = null;
                GameMidlet.dataOut = null;
                GameMidlet.byteIn = null;
                GameMidlet.dataIn = null;
                 return false;
            }
             GameMidlet.byteOut = null;
                GameMidlet.dataOut = null;
                GameMidlet.byteIn = null;
                GameMidlet.dataIn = null;
        } else {
            return false;
        }
        return true;
    }
    
    // Clears the stored best results; the cheat level is kept
    static void resetSettings()
    {
             bestScoreMode1 = 0;
                bestLevelMode1 = 0;
             
                bestScoreMode3 = 0;
          
                bestScoreMode2 = 0;
                bestLevelMode2 = 0;
               
                 // Writes to record 0 regardless of which record settings were loaded from.
                 saveSettings(0);
    }
public static boolean paused3 = false;

    // Screens
    static MoreGamesPanel overlay = null; 
    static int screenId = -1; 
    static boolean initialized = false;
    

    public GameCanvas(GameMidlet parentRef) {
        midlet = parentRef;

        // Full-screen mode is set first so the stored size is the full-screen one.
        setFullScreenMode(true);

        screenWidth = getWidth();
        screenHeight = getHeight();

    }

    public void paint(Graphics graphics) {
        if (initialized) {
            // The pause screen replaces everything, including the menu drawn at the end.
            if (paused) {
                drawPauseScreen(graphics);
                return;
            }
            // The overlay takes the whole screen on screen 30 only while no menu is open.
            if (screenId == 30 && overlay != null && !GameMidlet.menuOpen) {
                overlay.draw(graphics);
            } else {
                graphics.setColor(colors[3]);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                switch (screenId) {
                    case 2:
                        GameMidlet.setClip(graphics, 0, 0, screenWidth, screenHeight);
                        GameMidlet.resetGraphics(graphics);
                        try {
                            graphics.setColor(colors[0]);
                        } catch (Exception e) {
                            graphics.setColor(colors[0]);
                        }
                        graphics.fillRect(0, 0, screenWidth, screenHeight);
                        if (splash != null) {
                            // Anchor 3 is HCENTER | VCENTER, so the splash is centred on the given
                            // point.
                            graphics.drawImage(splash, screenWidth / 2, screenHeight / 2, 3);
                        }
                        break;
                    case 5:
                        if (dialog != null) {
                            int centerX = screenWidth >> 1;
                            int centerY = screenHeight >> 1;
                            boolean drawBar = true;
                            switch (dialog.state) {
                                case 0:
                                    graphics.setColor(colors[0]);
                                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                                    try {
                                        // The splash is loaded once on first need; a failed load
                                        // is ignored and nothing is drawn.
                                        if (splash == null) {
                                            splash = Image.createImage("/s00.png");
                                        }
                                    } catch (Exception e) {}
                                    if (splash != null) {
                                        graphics.drawImage(splash, centerX, centerY, 3);
                                    }
                                    break;
                                case 1:
                                    {
                                        int textHeight = GameMidlet.fontHeight(1);
                                        GameMidlet.setClip(graphics, 0, 0, screenWidth, screenHeight);
                                        GameMidlet.resetGraphics(graphics);
                                        graphics.setColor(colors[3]);
                                        graphics.fillRect(0, 0, screenWidth, screenHeight);
                                        graphics.setColor(colors[0]);
                                        try {
                                            // Anchor 17 is TOP | HCENTER, so the text hangs
                                            // centred below its y.
                                            graphics.drawString(GameMidlet.getText(138), centerX + 0, centerY - textHeight + 0, 17);
                                        } catch (Exception e) {}
                                        break;
                                    }
                                case 2:
                                    {
                                        int progress = dialog != null ? DelayedTask.progress : 0;
                                        int textHeight = GameMidlet.fontHeight(1);
                                        GameMidlet.setClip(graphics, 0, 0, screenWidth, screenHeight);
                                        GameMidlet.resetGraphics(graphics);
                                        graphics.setColor(colors[3]);
                                        graphics.fillRect(0, 0, screenWidth, screenHeight);
                                        graphics.setColor(colors[0]);
                                        int barX = screenWidth >> 1;
                                        int barY = screenHeight * 90 / 100;
                                        graphics.setColor(colors[0]);
                                        // The bar is half the screen wide, centred, at 90% of the
                                        // height and 1/16 of it tall; on a 240-wide screen it
                                        // starts at x 60 and is 120 wide.
                                        graphics.drawRect(barX - (screenWidth >> 1) / 2, barY, screenWidth >> 1, screenHeight >> 4);
                                        // The fill is inset 2 pixels and scales with progress:
                                        // width 240 at 50% gives (120 - 3) * 50 / 100 = 58; values
                                        // above 100 run past the frame.
                                        graphics.fillRect(barX + 2 - (screenWidth >> 1) / 2, barY + 2,
                                                ((screenWidth >> 1) - 3) * DelayedTask.progress / 100, (screenHeight >> 4) - 3);
                                        try {
                                            int textY = barY - (textHeight + 4);
                                            String text = GameMidlet.getText(138);
                                            graphics.setClip(0, 0, screenWidth, screenHeight);
                                            graphics.setColor(colors[0]);
                                            graphics.drawString(text, screenWidth / 2, textY - 0, 17);
                                        } catch (Exception e) {}
                                        // State 2 draws its own bar, so the shared bar below is
                                        // skipped.
                                        drawBar = false;
                                        break;
                                    }
                                default:
                                    break;
                            }
                            if (drawBar) {
                                if ((dialog != null ? DelayedTask.progress : 0) > 100) {}
                                int barX = screenWidth >> 1;
                                int barY = screenHeight * 90 / 100;
                                // States 0 and 1 get the shared bar with colors 18 and 19.
                                graphics.setColor(colors[18]);
                                graphics.drawRect(barX - (screenWidth >> 1) / 2, barY, screenWidth >> 1, screenHeight >> 4);
                                graphics.fillRect(barX + 2 - (screenWidth >> 1) / 2, barY + 2,
                                        ((screenWidth >> 1) - 3) * DelayedTask.progress / 100, (screenHeight >> 4) - 3);
                                try {
                                    int textY = barY - (fonts[1].getHeight() + 4);
                                    String text = GameMidlet.getText(138);
                                    graphics.setClip(0, 0, screenWidth, screenHeight);
                                    graphics.setColor(colors[19]);
                                    graphics.drawString(text, screenWidth / 2, textY - 0, 17);
                                } catch (Exception e) {}
                            }
                        }
                        break;
                    case 8:
                        drawGame(graphics);
                        if (popupVisible) {
                            drawPopup(graphics);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        // The menu is drawn over any screen, even before initialization.
        if (GameMidlet.menuOpen && GameMidlet.menuIndex >= 0) {
            GameMidlet.drawMenu(graphics);
            GameMidlet.drawSoftKeys(graphics);
        }
    }

    static void update2() {
        pollKeys();
        // Key 14 toggles pause before anything else, so it works in menus, in play and while
        // paused.
        if (isKeyHit(14)) {
            if (paused) {
                resumeGame();
            } else {
                pauseGame();
            }
        }
        // Input goes to the first match only: open menu, then the pause screen, then the overlay
        // on screen 30, then the current screen.
        if (GameMidlet.menuOpen) {
            if (isKeyHit(8)) {
                GameMidlet.menuUp();
            }
            if (isKeyHit(7)) {
                GameMidlet.menuDown();
            }
            if (isKeyHit(13)) {
                // A soft key runs its bound action when one is set (value 0 or above); otherwise
                // the left key goes back and the right key confirms.
                if (GameMidlet.leftSoftAction >= 0) {
                    GameMidlet.selectMenuItem(GameMidlet.leftSoftAction);
                } else {
                    GameMidlet.menuBack();
                }
            }
            if (isKeyHit(11)) {
                GameMidlet.menuBack();
            }
            if (isKeyHit(12)) {
                if (GameMidlet.rightSoftAction >= 0) {
                    GameMidlet.selectMenuItem(GameMidlet.rightSoftAction);
                } else {
                    GameMidlet.menuConfirm();
                }
            }
        } else if (paused) {
            // While paused, newly pressed keys are collected into a code sequence
            for (int key = 0; key < 20; key++) {
                // State 4 marks a fresh press; setting it to 1 and clearing keyPressed consumes
                // it, so a held key adds only one digit.
                if (keyState[key] == 4) {
                    keyState[key] = 1;
                    keyPressed[key] = 0;
                    // Each new key appends one hex digit, so keys 3 then 7 give 0x37; a long keeps
                    // the last 16 digits and older ones shift out the top.
                    keySequence = (keySequence << 4) + key;
                    // On a match the sequence restarts and flashCount is set to 10.
                    if (checkCheatCode()) {
                        keySequence = 0L;
                        flashCount = 10;
                    }
                }
            }
        } else if (screenId == 30 && overlay != null && !GameMidlet.menuOpen) {
            overlay.update();
        } else {
            switch (screenId) {
                case 8:
                    // Key 6 ends the level only when flags[8] bit 0 is set and boardOffset is
                    // above the negated gameData[1435] limit.
                    if (isKeyHit(6) && (flags[8] & 1) == 1 && boardOffset > -GameMidlet.gameData[1435]) {
                        stopLevel();
                        // When playerState[0] is 1 the results show at once; otherwise the soft
                        // key is left pending.
                        if (playerState[0] == 1) {
                            showResults();
                        } else {
                            softKeyPending = true;
                        }
                    }
                    if (isKeyHit(5)) {
                        GameMidlet.menuStack.removeAllElements();
                        GameMidlet.openMenuPage(7);
                        GameMidlet.menuOpen = true;
                        setMenuMode(true);
                    }
                    // While the popup is open, only the popup gets input this frame.
                    if (popupVisible) {
                        updatePopup();
                        break;
                    }
                    if (!inputLocked) {
                        // Bits of playerState[8] enable moves: bit 1 rotate, 2 fast shift, 3 step
                        // down, 4 drop, 5 rotate back, 6 key 4.
                        if (isKeyHit(4) && (playerState[8] >> 6 & 1) == 1) {
                            // Templates are 17 ints wide and units[9] is 1-based, so units[9] = 2
                            // reads field 4 at index 21.
                            units[16] = entityTemplates[(units[9] - 1) * 17 + 4];
                            if (GameMidlet.soundStatus(15) != 0 && GameMidlet.soundStatus(15) != 0) {
                                GameMidlet.playSound(15);
                            }
                            // Mode 6 is used up by key 4 and mode 7 by a shift; each use spends
                            // one count of effectTimers[33], and effectActive clears when
                            // effectCount reaches 0.
                            if (playerState[9] == 6) {
                                playerState[9] = 0;
                                if (effectTimers[33] > 0) {
                                    effectTimers[33]--;
                                    effectCount--;
                                    if (effectCount <= 0) {
                                        effectActive = false;
                                    }
                                }
                                refreshEffects();
                            }
                        }
                        if (isKeyHit(2) || leftQueued) {
                            leftQueued = false;
                            // A plain tap shifts by one step; when the key is held (state 2) or
                            // busy is set, a fast shift runs instead if bit 2 allows it.
                            if (keyHoldState(2) != 2 && !busy) {
                                shiftLeft(0, 50);
                                if ((short) (units[13] & 0xffff) == 0) {
                                    // The high byte of template field 12 is read as a signed byte
                                    // and stored as 16 bits; for 0x05 the left shift stores 5, and
                                    // for 0xFF it stores 65535 rather than -1.
                                    units[19] = (short) (byte) (entityTemplates[(units[9] - 1) * 17 + 12] >> 8 & 0xff) & 0xffff | 0;
                                }
                                if (playerState[9] == 7) {
                                    playerState[9] = 0;
                                    if (effectTimers[33] > 0) {
                                        effectTimers[33]--;
                                        effectCount--;
                                        if (effectCount <= 0) {
                                            effectActive = false;
                                        }
                                    }
                                    refreshEffects();
                                }
                            } else if ((playerState[8] >> 2 & 1) == 1) {
                                shiftFast(0, 1);
                            }
                        }
                        if (isKeyHit(3) || rightQueued) {
                            rightQueued = false;
                            if (keyHoldState(3) != 2 && !busy) {
                                shiftRight(0, 50);
                                if ((short) (units[13] & 0xffff) == 0) {
                                    // Same source as the left shift plus one, so 0x05 stores 6
                                    // here.
                                    units[19] = (short) ((byte) (entityTemplates[(units[9] - 1) * 17 + 12] >> 8 & 0xff) + 1) & 0xffff | 0;
                                }
                                if (playerState[9] == 7) {
                                    playerState[9] = 0;
                                    if (effectTimers[33] > 0) {
                                        effectTimers[33]--;
                                        effectCount--;
                                        if (effectCount <= 0) {
                                            effectActive = false;
                                        }
                                    }
                                    refreshEffects();
                                }
                            } else if ((playerState[8] >> 2 & 1) == 1) {
                                shiftFast(0, 2);
                            }
                        }
                        if (isKeyHit(0) || attackPressed) {
                            if (keyHoldState(0) != 2 && !busy) {
                                if ((playerState[8] >> 1 & 1) == 1) {
                                    rotate(0, 1);
                                }
                            } else if ((playerState[8] >> 5 & 1) == 1) {
                                rotateBack(0, 1);
                                clearKeys();
                            }
                        }
                        if (!isKeyHit(1) && !downQueued || popupVisible) {
                            break;
                        }
                        if (keyHoldState(1) != 2 && !busy) {
                            // A step down needs more than 500 ms since lastTapTime; it also clears
                            // the queued down and the selected cell.
                            if ((playerState[8] >> 3 & 1) == 1 && 500L < System.currentTimeMillis() - lastTapTime) {
                                moveDown(0, 1);
                                clearKeys();
                                downQueued = false;
                                selectedRow = -1;
                                selectedCol = -1;
                            }
                            break;
                        }
                        // Reached when key 1 is held (state 2) or busy is set; drops the piece if
                        // bit 4 allows it.
                        if ((playerState[8] >> 4 & 1) == 1) {
                            dropDown(0, 1);
                            clearKeys();
                            downQueued = false;
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }
    
    public static boolean debugOn = false;
    public void showNotify() {
    }

    public void hideNotify() {
        // Hiding the canvas pauses the game.
        pauseGame();
    }

    static void resumeGame() {
        paused = false;
        GameMidlet.resumeSounds();
        if (restoreMenu) {
            GameMidlet.menuOpen = true;
            setMenuMode(true);
        } else {
            GameMidlet.menuOpen = false;
            setMenuMode(false);
        }
        restoreMenu = false;
        // Clears the cheat digits and key states so presses made while paused do not act after
        // resuming.
        keySequence = 0L;
        clearKeys();
    }

    static void pauseGame() {
        // Pausing only takes effect outside a loading dialog and off screen 2; otherwise sounds
        // stop and, once the dialog has left state 0, the pause is deferred.
        if (dialog == null && screenId != 2) {
            paused = true;
            if (GameMidlet.menuOpen) {
                GameMidlet.menuOpen = false;
                setMenuMode(false);
                // Remembers that pausing closed the menu so resumeGame can reopen it.
                restoreMenu = true;
            }
            if (GameMidlet.isMenuAvailable(2)) {
                GameMidlet.openPauseMenu();
            } else {
                GameMidlet.stopSounds();
            }
        } else {
            // Pause is applied later, once the loading screen is left
            if (dialog.state != 0) {
                pausePending = true;
            }
            GameMidlet.stopSounds();
        }
    }

    public void run() {
        while (running) {
            // A pause held back during loading is applied only once the loading screen (5) is gone
            // and the game is not already paused.
            if (pausePending&&screenId!=5&&!paused) {
                pauseGame();
                pausePending = false;
            }
            // While paused3 is set, a frame runs only when debugOn is true, and debugOn is cleared
            // at the end of every frame, so setting it lets exactly one frame through.
            if ( paused3&&!debugOn ) {
            	try {
	            	  Thread.sleep(100);
            	}catch (Exception e) {} 
            	continue;
            }
            count ++;
            // Keeps count in the range 0 to 999.
            if (count % 1000 == 0) {
                count = 0;
            }

            update2();
            updateTouch();
            if (!paused) {
                update();
            }
            repaint();
            serviceRepaints();
            Thread.yield();
           // Frames are paced to at least 60 ms: a frame that took 25 ms sleeps 35 ms, while one
           // over 60 ms goes on without sleeping.
           long l = System.currentTimeMillis();
            l -= lastFrameTime;
            if (l < 60) {
                try {
                    Thread.sleep(60 - l);
                } catch (Exception e) {
                }
            }
            lastFrameTime = System.currentTimeMillis();

           debugOn = false;
        }
    }

    public void loadStage(int stage) {
        if (stage == 0) {
            GameMidlet.readConfig();
            // The locale is upper-cased when present; null is passed on as is when the property is
            // missing.
            String property = System.getProperty("microedition.locale");
            if (property != null) {
                property = property.toUpperCase();
            }
            GameMidlet.setLanguage(property);
            GameMidlet.options[0] = true;
            GameMidlet.options[1] = true;
            GameMidlet.options[2] = true;
            GameMidlet.loadStrings();
            // Loading progress goes 5, 10, 45, 75 in stage 0 and 35, 85 in stage 2, each followed
            // by a yield.
            DelayedTask.progress = 5;
            Thread.yield();
            DelayedTask.progress = 10;
            Thread.yield();
        }
        // Any pause requested before this stage began is dropped.
        pausePending = false;
        switch (stage) {
            case 0:
                {
                    lastImageLoad = System.currentTimeMillis();
                    GameMidlet.loadImages();
                    GameMidlet.initResources();
                    for (int index = GameMidlet.entities.length - 1; index >= 0; index--) {
                        // gameData has 11 ints per entity; field 8 is a kind and field 9 is set to
                        // 0 or 1 per kind.
                        if (GameMidlet.gameData[index * 11 + 8] == 2) {
                            GameMidlet.gameData[index * 11 + 9] = 0;
                        }
                    }
                    for (int index = GameMidlet.entities.length - 1; index >= 0; index--) {
                        if (GameMidlet.gameData[index * 11 + 8] == 3) {
                            GameMidlet.gameData[index * 11 + 9] = 0;
                        }
                    }
                    for (int index = GameMidlet.entities.length - 1; index >= 0; index--) {
                        if (GameMidlet.gameData[index * 11 + 8] == 4) {
                            GameMidlet.gameData[index * 11 + 9] = 0;
                        }
                    }
                    for (int index = GameMidlet.entities.length - 1; index >= 0; index--) {
                        if (GameMidlet.gameData[index * 11 + 8] == 6) {
                            GameMidlet.gameData[index * 11 + 9] = 0;
                        }
                    }
                    for (int index = GameMidlet.entities.length - 1; index >= 0; index--) {
                        // Kind 1 is set to 0 before loadLevel and back to 1 after it.
                        if (GameMidlet.gameData[index * 11 + 8] == 1) {
                            GameMidlet.gameData[index * 11 + 9] = 0;
                        }
                    }
                    for (int index = GameMidlet.entities.length - 1; index >= 0; index--) {
                        if (GameMidlet.gameData[index * 11 + 8] == 5) {
                            GameMidlet.gameData[index * 11 + 9] = 0;
                        }
                    }
                    for (int index = GameMidlet.entities.length - 1; index >= 0; index--) {
                        if (GameMidlet.gameData[index * 11 + 8] == 7) {
                            // Kind 7 is set to 1 here, unlike the other kinds.
                            GameMidlet.gameData[index * 11 + 9] = 1;
                        }
                    }
                    GameMidlet.gameData[1274] = 0;
                    GameMidlet.gameData[1285] = 0;
                    GameMidlet.gameData[1296] = 0;
                    GameMidlet.gameData[1340] = 0;
                    GameMidlet.gameData[1351] = 0;
                    GameMidlet.gameData[1362] = 0;
                    GameMidlet.gameData[1494] = 0;
                    GameMidlet.gameData[1516] = 0;
                    GameMidlet.gameData[1527] = 0;
                    loadLevel(playerState[0]);
                    DelayedTask.progress = 45;
                    Thread.yield();
                    for (int index = GameMidlet.entities.length - 1; index >= 0; index--) {
                        if (GameMidlet.gameData[index * 11 + 8] == 1) {
                            GameMidlet.gameData[index * 11 + 9] = 1;
                        }
                    }
                    GameMidlet.loadData(55);
                    initBoard();
                    try {
                        // Keeps stage 0 on the loading screen at least one extra second after the
                        // board is built.
                        Thread.sleep(1000L);
                    } catch (Exception e) {}
                    DelayedTask.progress = 75;
                    Thread.yield();
                    overlay = new MoreGamesPanel(midlet);
                    Extras.init(midlet);
                    break;
                }
            case 2:
                {
                    levelTicks = 0;
                    for (int index = GameMidlet.entities.length - 1; index >= 0; index--) {
                        // Stage 2 sets kind 1 to 1 before loadLevel, unlike stage 0.
                        if (GameMidlet.gameData[index * 11 + 8] == 1) {
                            GameMidlet.gameData[index * 11 + 9] = 1;
                        }
                    }
                    for (int index = GameMidlet.entities.length - 1; index >= 0; index--) {
                        if (GameMidlet.gameData[index * 11 + 8] == 2) {
                            GameMidlet.gameData[index * 11 + 9] = 0;
                        }
                    }
                    for (int index = GameMidlet.entities.length - 1; index >= 0; index--) {
                        if (GameMidlet.gameData[index * 11 + 8] == 3) {
                            GameMidlet.gameData[index * 11 + 9] = 0;
                        }
                    }
                    for (int index = GameMidlet.entities.length - 1; index >= 0; index--) {
                        if (GameMidlet.gameData[index * 11 + 8] == 4) {
                            GameMidlet.gameData[index * 11 + 9] = 0;
                        }
                    }
                    for (int index = GameMidlet.entities.length - 1; index >= 0; index--) {
                        if (GameMidlet.gameData[index * 11 + 8] == 6) {
                            GameMidlet.gameData[index * 11 + 9] = 0;
                        }
                    }
                    for (int index = GameMidlet.entities.length - 1; index >= 0; index--) {
                        if (GameMidlet.gameData[index * 11 + 8] == 5) {
                            GameMidlet.gameData[index * 11 + 9] = 0;
                        }
                    }
                    loadLevel(playerState[0]);
                    DelayedTask.progress = 35;
                    Thread.yield();
                    resetLevel();
                    GameMidlet.loadData(70);
                    initBoard();
                    // Order matters: the board exists before setupLevel, and units before the
                    // level starts; keys are then cleared so input from loading is not used in
                    // play.
                    setupLevel(true);
                    initUnits();
                    DelayedTask.progress = 85;
                    Thread.yield();
                    startLevel();
                    clearKeys();
                    beginPlay();
                    break;
                }
            default:
                break;
        }
    }
    
    public static int selectedRow = 0, selectedCol = 0;
    public static  boolean attackPressed = false;
    public static  boolean leftQueued = false,  rightQueued = false, downQueued = false;
    public static  long lastTapTime = -1L;
    public static  boolean busy = false;
    static byte[] keyState = new byte[20];
    static byte[] keyPressed = new byte[20];
    static int levelTicks = 0;
    static int boardOffset = 0;

     static int count;

    static boolean effectActive = false;
    static int effectCount = 0;
    static byte effectTimers[] = new byte[35];

    static boolean popupVisible = false;
    static boolean softKeyPending = false;
    static int flags[] = new int[18];
    static int bestScoreMode1 = 0, bestLevelMode1 = 0;
    static int bestScoreMode3 = 0;
    static int cheatLevel = 0;
    static int bestScoreMode2 = 0, bestLevelMode2 = 0;

    static int units[];
    static int[] entityTemplates = null;
    static int playerState[] = new int[18];
    static boolean inputLocked;

   static int flashCount;

}
