import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends Canvas implements Runnable {

	static boolean paused2 = false;
	static boolean ready = false;
	static int screenWidth = 0;
	static int screenHeight = 0;
	static int[] colors;
	static Font[] fonts;
	public static boolean paused3 = false;
	static int frameCount = 0;
	static boolean fullRedraw = false;
	static int[] coinPositions = new int[8];

	static boolean labelsReady = false;
	static int buttonX = 0;
	static int buttonY = 0;
	static int buttonW = 0;
	static int buttonH = 0;
	static int buttonMaxY = 0;
	static int itemType = 0;
	static int listTop = 0;
	static int listBottom = 0;
	static int hudLabels = 0;
	static boolean scrollable = false;

	static boolean gameOver = false;

	static String[] bubbleLines = null;
	static int alignment = 0;
	static int bubbleTarget = 0;
	static int bubbleTimer = -1;

	static String[] labels = null;

	static String message = "";
	static int messageId = 0;

	static int[] bounds = new int[5];
	static int[] otherBounds = new int[5];

	static int[] projectileTypes = null;
	static int[] actors = new int[75 * 30];
	static int[] enemyData = null;
	static int[] flags = new int[18];
	static int[] units;
	static int[] entityTemplates = null;
	static int[] playerState = new int[18];
	static int[][] entityData = null;
	static int anchorX = 0;
	static int cameraX;
	static int cameraY;

	static void showPanel(int itemType, int textId, int side, boolean fresh) {
		gameOver = true;
		scrollable = false;
		listTop = side;
		GameCanvas.itemType = itemType;
		if (fresh) {
			labelsReady = true;
			fullRedraw = true;
		}
		hudLabels = 0;
		int leftPad = 5;
		int rightPad = 5;
		if (listTop == 0) {
			// Space for the portrait sprite (width at +4 of its 11-word entry) is kept on the side
			// it is drawn.
			leftPad += GameMidlet.spriteData[(itemType * 11) + 4];
		} else if (listTop == 1) {
			rightPad += GameMidlet.spriteData[(itemType * 11) + 4];
		}
		buttonX = leftPad;
		buttonW = screenWidth - buttonX - rightPad;
		labels = GameMidlet.wrapText(
		    GameMidlet.getString(textId), fonts[3], buttonW - 25, 0);
		buttonMaxY = GameMidlet.fontHeight(3) * labels.length;
		buttonH = buttonMaxY + 9 + 9;
		// Counts how many text lines fit in a quarter of the screen less 18 px of padding,
		// rounding up when the remainder is more than half a line. With height 320 and font 14:
		// 62/14 = 4 rows, remainder 6 is not over 7, so maxH = 4*14+18 = 74.
		int rows = (((screenHeight >> 2) - 9 - 9) / GameMidlet.fontHeight(3));
		if ((((screenHeight >> 2) - 9 - 9) %  GameMidlet.fontHeight(3)) > (GameMidlet.fontHeight(3) >> 1)) {
			rows++;
		}
		int maxH = (rows * GameMidlet.fontHeight(3) + 9 + 9);
		if (buttonH > maxH) {
			buttonH = maxH;
			scrollable = true;
		}
		// spriteData[1325] is entry 120*11+5, the height of corner sprite 120. The panel is never
		// shorter than two corners.
		if (buttonH < (GameMidlet.spriteData[1325]) * 2) {
			buttonH = (GameMidlet.spriteData[1325]) * 2;
			scrollable = false;
		}
		buttonY = screenHeight - buttonH - 5;

		if (scrollable) {
			// size of the scroll bar thumb
			int inner = buttonH - 18;
			// Thumb length is inner*inner/buttonMaxY, taken through a truncated percentage. With
			// inner 56 and buttonMaxY 140 that is 40 %, so 22 px. buttonMaxY is nonzero here
			// because scrollable needs the text to be taller than the visible rows.
			listBottom = inner * 100 / buttonMaxY;
			listBottom = (inner * listBottom / 100);
			if (listBottom < 2) {
				listBottom = 2;
			}
		}
		// A new panel always starts scrolled to the top.
		GameMidlet.scrollOffsets[22] = 0;
		GameMidlet.setTextArea(5, buttonX + 12, buttonY + 9,
		    buttonW - 25, buttonH - 18, 33);
	}

	static void close() {
		gameOver = false;
		if (labelsReady) {
			fullRedraw = false;
		}
		resetKeys();
		clearStates();
	}

	static void renderPanel(Graphics graphics) {
		drawFrame(graphics, 0, screenHeight - (screenHeight >> 2),
		    screenWidth, screenHeight >> 2);
		GameMidlet.drawTextArea(labels, 5, 3, graphics, colors[8], colors[4]);
	}

	static void drawFrame(Graphics graphics, int x, int y, int w, int h) {
		final short borderW = GameMidlet.spriteData[1324];
		final short borderH = GameMidlet.spriteData[1325];
		final short flagsVal = GameMidlet.spriteData[(itemType * 11) + 3];
		int offX = 0;
		int offY = 0;
		if (listTop == 0) {
			if (itemType >= 100 && itemType <= 114) {
				GameMidlet.drawSprite(graphics, 0, screenHeight, (121), 0, 0);
			}
			// The portrait is shifted by its full or half width and height depending on bits 8/4,
			// 1, 16 and 2 of its flag word.
			if ((flagsVal & 8) > 0) {
				offX = 0 + GameMidlet.spriteData[(itemType * 11) + 4];
			} else if ((flagsVal & 1) > 0) {
				offX = 0 + (GameMidlet.spriteData[(itemType * 11) + 4] >> 1);
			}
			if ((flagsVal & 16) > 0) {
				offY = 0 - GameMidlet.spriteData[(itemType * 11) + 5];
			} else if ((flagsVal & 2) > 0) {
				offY = 0 - (GameMidlet.spriteData[(itemType * 11) + 5] >> 1);
			}
			
			GameMidlet.drawSprite(graphics, 0 + offX, screenHeight + offY,
			    itemType, 0, 0);
		} else {
			if (itemType >= 100 && itemType <= 114) {
				if (itemType >= 105) {
					GameMidlet.drawSprite(graphics, screenWidth, screenHeight,
					    (123), 0, 0);
				} else {
					GameMidlet.drawSprite(graphics, screenWidth, screenHeight,
					    (122), 0, 0);
				}
			}
			if ((flagsVal & 4) > 0) {
				offX = 0 - GameMidlet.spriteData[(itemType * 11) + 4];
			} else if ((flagsVal & 1) > 0) {
				offX = 0 - (GameMidlet.spriteData[(itemType * 11) + 4] >> 1);
			}
			if ((flagsVal & 16) > 0) {
				offY = 0 - GameMidlet.spriteData[(itemType * 11) + 5];
			} else if ((flagsVal & 2) > 0) {
				offY = 0 - (GameMidlet.spriteData[(itemType * 11) + 5] >> 1);
			}
			GameMidlet.drawSprite(graphics, screenWidth + offX, screenHeight + offY,
			    itemType, 0, 0);
		}

		GameMidlet.resetClip(graphics);
		graphics.setColor(colors[7]);
		// Two overlapping fills cover the body but leave the borderW x borderH corners empty for
		// the corner sprites drawn below.
		graphics.fillRect(buttonX + borderW, buttonY,
		    buttonW - (borderW << 1), buttonH);
		graphics.fillRect(buttonX, buttonY + borderH,
		    buttonW, buttonH - (borderH << 1));

		graphics.setColor(colors[20]);
		graphics.drawLine(buttonX + borderW, buttonY,
		    buttonX + buttonW - borderW, buttonY);
		graphics.setColor(colors[21]);
		graphics.drawLine(buttonX + borderW, buttonY + 5 + 1, 
		    buttonX + buttonW - borderW, buttonY + 5 + 1);
		graphics.setColor(colors[22]);
		graphics.fillRect(buttonX + borderW, buttonY + 1,
		    buttonW - (2 * borderW), 5);
		graphics.setColor(colors[23]);
		graphics.drawLine(buttonX + borderW, buttonY + buttonH - 5 - 2,
		    buttonX + buttonW - borderW, buttonY + buttonH - 5 - 2);
		graphics.setColor(colors[22]);
		graphics.drawLine(buttonX + borderW, buttonY + buttonH - 1,
		    buttonX + buttonW - borderW, buttonY + buttonH - 1);
		graphics.setColor(colors[24]);
		graphics.fillRect(buttonX + borderW, buttonY + buttonH - 5 - 1,
		    buttonW - (2 * borderW), 5);

		graphics.setColor(colors[25]);
		graphics.drawLine( buttonX, buttonY + borderH, 
		   buttonX, buttonY + buttonH - borderH);
		graphics.setColor(colors[21]);
		graphics.drawLine(buttonX + 5 + 1, buttonY + borderH, 
		    buttonX + 5 + 1, buttonY + buttonH - borderH);
		graphics.setColor(colors[26]);
		graphics.fillRect(buttonX + 1, buttonY + borderH,
		    5, buttonH - (2 * borderH));
		graphics.setColor(colors[23]);
		graphics.drawLine(buttonX + buttonW - 5 - 2, buttonY + borderH,
		    buttonX + buttonW - 5 - 2, buttonY + buttonH - borderH);
		graphics.setColor(colors[21]);
		graphics.drawLine(buttonX + buttonW - 1, buttonY + borderH, 
		    buttonX + buttonW - 1, buttonY + buttonH - borderH);
		graphics.setColor(colors[25]);
		graphics.fillRect(buttonX + buttonW - 5 - 1, buttonY + borderH,
		    5, buttonH - (2 * borderH));

		GameMidlet.drawSprite(graphics, buttonX, buttonY, 120, 0, 0);
		GameMidlet.drawSprite(graphics, buttonX, buttonY + buttonH - borderH,
		    120, 0, 16);
		GameMidlet.drawSprite(graphics, buttonX + buttonW - borderW, buttonY,
		    120, 0, 1);
		GameMidlet.drawSprite(graphics, buttonX + buttonW - borderW, buttonY + buttonH - borderH,
		    120, 0, 17);

		if (scrollable) {
			GameMidlet.resetClip(graphics);
			graphics.setColor(colors[6]);
			// The 2 px bar sits inside the 25 px that showPanel keeps free beside the text, which
			// ends at buttonX+buttonW-13.
			int barX = buttonX + buttonW - 13 + 2;
			int barY = buttonY + 9;
			int barH = buttonH - 18;
			graphics.fillRect(barX, barY, 2, barH);
			graphics.setColor(colors[5]);
			// Scroll position as a percentage of the scroll range. The offset runs from 0 down to
			// -(buttonMaxY - inner), so with buttonMaxY 140 and buttonH 74 the range is 84. An
			// offset of -42 gives 50, and with barH 56 and thumb 22 the thumb sits (56-22)*50/100
			// = 17 px down. The divisor is positive whenever scrollable is set.
			int pos = GameMidlet.scrollOffsets[22] * (-1) * 100
			    / ((buttonMaxY - buttonH + 18));
			int thumbY = (barH - listBottom) * pos / 100;
			graphics.fillRect(barX, (buttonY + 9) + thumbY, 2,
			    (listBottom));
		}
	}

	static void updateScroll() {
		if (isActive(11)) {
			close();
		}
		if (scrollable) {
			boolean moved = false;
			// hudLabels works as a scroll speed: it grows by 1 per call while a key is held, is
			// capped at ±4, and drops to 0 on release or at either end.
			if (isActive(0)) {
				hudLabels++;
				moved = true;
			}
			if (isActive(1)) {
				hudLabels--;
				moved = true;
			}
			if (moved == false) {
				hudLabels = 0;
			}
			if (moved) {
				if (hudLabels > 4) {
					hudLabels = 4;
				} else if (hudLabels < -4) {
					hudLabels = -4;
				}
				GameMidlet.scrollOffsets[22] += hudLabels;
				if (GameMidlet.scrollOffsets[22] > 0) {
					GameMidlet.scrollOffsets[22] = 0;
					hudLabels = 0;
				} else if (GameMidlet.scrollOffsets[22] < -(buttonMaxY - buttonH + 18)) {
					GameMidlet.scrollOffsets[22] = (short) (-(buttonMaxY - buttonH + 18));
					hudLabels = 0;
				}
			}
		}
	}

	static void showBubble(int target, int align, int timer) {
		flags[8] |= 0x200;
		alignment = align;
		bubbleTarget = target;
		bubbleTimer = timer;
		// A target of -1 reuses the lines wrapped by an earlier call, which must have set them.
		if (target != -1) {
			bubbleLines = GameMidlet.wrapText(GameMidlet.getString(
			    bubbleTarget), fonts[3], (screenWidth - 30) - 0, 0);
		}
		int height = bubbleLines.length * GameMidlet.fontHeight(3);
		int y;
		if (align == 0) {
			y = (screenHeight >> 2) - (height >> (0x1));
		} else {
			y = (screenHeight - height) >> 1;
		}
		// Keeps the bubble at least 15 px below the top edge.
		if (y < 15) {
			y = 15;
		}
		GameMidlet.setTextArea(6, 15, y,
		    screenWidth - 30, height + 2, 164);
	}

	static void hideBubble() {
		// Subtracting 512 clears the bit only because it was just checked to be set.
		if ((flags[8] & 0x200) == 512) {
			flags[8] -= 512;
			bubbleLines = null;
		}
	}

	static void drawBubble(Graphics graphics, boolean force) {
		// && binds tighter than ||, so force draws even when the bubble flag is clear or the lines
		// are null.
		if (force || (flags[8] & 0x200) == 512 && bubbleLines != null) {
			int color = colors[15];
			if (alignment == 0) {
				color = colors[14];
			}
			GameMidlet.drawTextArea(bubbleLines, 6, 3, graphics,
			    color, colors[3]);
			// The timer counts draw calls, not time. A timer of 0 or less keeps the bubble until
			// hideBubble.
			if (bubbleTimer > 0) {
				bubbleTimer--;
				if (bubbleTimer == 0) {
					hideBubble();
				}
			}
		}
	}

	static void showMessage(int id) {
		messageId = id;
		message = GameMidlet.getString(messageId);
		flags[8] |= 0x400;
		GameMidlet.setAreaOffset(7, -2, 0);
		GameMidlet.setAreaDelay(7, 20);
		GameMidlet.setTextArea(7, 5 + GameMidlet.spriteData[1302],
		    screenHeight - ((GameMidlet.spriteData[1303] + GameMidlet.fontHeight(3)) >> 1),
		    screenWidth - (GameMidlet.spriteData[1302] + GameMidlet.spriteData[1313]) - 10,
		    GameMidlet.fontHeight(3) + 2, 17);
	}

	static void drawMessage(Graphics graphics) {
		if ((flags[8] & 0x400) == 1024) {
			GameMidlet.drawTextLine(message, 7, 3, graphics, 
			    colors[8], colors[6]);
		}
	}

	static boolean intersects(int x1, int y1, int x2, int y2) {
		// Each pair is (unit, kind) as computeBounds takes them, not coordinates. Both shared
		// bounds arrays are overwritten.
		for (int k = 0; k < 2; k++) {
			computeBounds(k == 0 ? x1 : x2, k == 0 ? y1 : y2,
			    (k == 0 ? bounds : otherBounds));
		}
		return rectsOverlap(bounds, otherBounds);
	}

	static boolean rectsOverlap(int[] a, int[] b) {
		// Rectangles with y up. Edges that merely touch count as overlapping.
		if (a[0] <= b[2] && a[1] >= b[3] && a[2] >= b[0] && a[3] <= b[1]) {
			return true;
		} else {
			return false;
		}
	}

	static boolean isOnScreen(int unit, int kind) {
		computeBounds(unit, kind, bounds);
		int margin = 10605;
		if (kind == 4) {
			margin = 0;
		}
		// top, bottom
		if ((bounds[1] < cameraY - margin && bounds[4] >= 90 && bounds[4] <= 270)
		||  (bounds[3] > cameraY + ((screenHeight << 10) / 32) && (bounds[4] < 90 || bounds[4] > 270))
			) {
			return false;
		}
		// left, right
		if ((bounds[2] < 0 && bounds[4] >= 180)
		||  (bounds[0] > anchorX << 10 && bounds[4] <= 180)) {
			// Units of kind 2 with flag 0x200 in word 21 are kept even when off either side.
			if (kind == 2 && (units[unit * 24 + 21] & 0x200) == 0x200) {
				return true;
			}
			return false;
		}
		return true;
	}

	static boolean isInView(int unit, int kind) {
		computeViewBounds(unit, kind, bounds);
		return (bounds[2] > 0 && bounds[0] < screenWidth && bounds[3] > 0
		    && bounds[1] < screenHeight);
	}

	// Bounds in world units: sprite pixel sizes are scaled by (<< 10) / 32.
	static void computeBounds(int unit, int kind, int[] out) {
		if (out != null) {
			switch (kind) {
			case 3:
				final int w = ((GameMidlet.spriteData[(enemyData[((unit) * 9) + 7] * 11) + 4] << 10) / 32);
				final int h = ((GameMidlet.spriteData[(enemyData[((unit) * 9) + 7] * 11) + 5] << 10) / 32);
				out[0] = (enemyData[((unit) * 9) + 0]) - (w >> 1);
				// Enemy y is the bottom edge and moves down by frameCount steps, so the stored y
				// is the position at frame 0.
				out[1] = (enemyData[((unit) * 9) + 1] 
				    - (frameCount * stepSize(140 
				    + getSpeedPenalty(0, 3)))) + h;
				out[2] = (out[0]) + w;
				out[3] = (out[1]) - h;
				out[4] = 180;
				break;
			case 4:
				// Actor types 32 and 33 get a strip hanging from the target unit rather than a
				// sprite box. If the target is negative or has no template, out is left as it was.
				if (actors[(unit * 15) + 7] == 32 || actors[(unit * 15) + 7] == 33) {
					final int target = (actors[(unit * 15) + 8]);
					if (target >= 0 && units[target * 24 + 9] > 0) {
					final int hh = ((GameMidlet.spriteData[(short) (entityTemplates[((units[target * 24 + 9] - 1) * 17) + 0] & 0xffff) * 11 + 5] << 10) / 32);
					final int step = stepSize(
					    actors[(unit * 15) + 12])
					    * (projectileTypes[((actors[(unit * 15) + 7] - 1) * 5) + 0]
					    - (actors[(unit * 15) + 9]));
					int len = 2;
					if (actors[(unit * 15) + 7] == (0x21)) {
						len = projectileTypes[((actors[(unit * 15) + 7] - 1) * 5) + 0]
						    - (actors[(unit * 15) + 9]);
						if (len > 20) {
							len = 20;
						}
					}
					out[0] = (units[target * 24 + 0]
					    + (((units[target * 24 + 22]) & 0xffff0000) >> (16)))
					    - (((len << 10) / 32));
					out[1] = ((units[target * 24 + 1]
					    - (((units[target * 24 + 23]) & 0xffff0000) >> (16)))
					    - hh);
					out[2] = out[0] + (((len << 10) / 32));
					out[3] = out[1];

					// A heading between 90 and 270 extends the strip downward by step; any other
					// heading extends it upward.
					if (actors[(unit * 15) + 6] > 90 && actors[(unit * 15) + 6] < 270) {
						out[3] -= step;
					} else {
						final int neg = step * (-1);
						final int tmp = out[1];
						out[1] = out[3];
						out[3] = tmp;
						out[1] -= neg;
					}
					}
				} else {
					final int ww = ((GameMidlet.spriteData[(projectileTypes[((actors[(unit * 15) + 7] - 1) * 5) + 2] * 11) + 4] << 10) / 32);
					final int hhhh = ((GameMidlet.spriteData[(projectileTypes[((actors[(unit * 15) + 7] - 1) * 5) + 2] * 11) + 4] << 10) / 32);
					out[0] = actors[(unit * 15) + 0]
					    - (ww >> 1);
					out[1] = actors[(unit * 15) + 1]
					    + (hhhh >> 1);
					out[2] = (out[0]) + ww;
					out[3] = (out[1]) - hhhh;
					out[4] = actors[(unit * 15) + 6];
				}
				
				break;
			case 1:
			case 2:
				final int www = ((GameMidlet.spriteData[((short) (entityTemplates[((units[((unit) * 24) + 9] - 1) * 17) + 0] & 0xffff) * 11) + 4] << 10)
				    / 32);
				final int hhh = ((GameMidlet.spriteData[((short) (entityTemplates[((units[((unit) * 24) + 9] - 1) * 17) + 0] & 0xffff) * 11) + 5] << 10)
				    / 32);
				out[0] = (units[((unit) * 24) + 0]
				    + (((units[((unit) * 24) + 22]) & 0xffff0000) >> (16)))
				    - (www >> (0x1));
				out[1] = ((units[((unit) * 24) + 1]
				    - (((units[((unit) * 24) + 23]) & 0xffff0000)
				    >> (16))));
				out[2] = (out[0]) + www;
				out[3] = (out[1]) - hhh;
				out[4] = (short) (units[((unit) * 24) + 6] & 0x0000ffff);
				break;
			}
		}
	}

	static void computeViewBounds(int unit, int kind, int[] out) {
		if (out != null) {
			switch (kind) {
			case 3:
				final int speed = stepSize(
				    140 + getSpeedPenalty(0, 3));
				final short w1 = GameMidlet.spriteData[(enemyData[(unit * 9) + 7]
				    * 11) + 4];
				final short h1 = GameMidlet.spriteData[(enemyData[(unit * 9) + 7] 
				    * 11) + 5];
				// (d << 5) >> 10 is d/32 rounded down, turning world units into pixels, as long as
				// d*32 fits in an int. For example, 3200 gives 100 px. The screen y is flipped so
				// pixel top < bottom.
				out[0] = ((enemyData[(unit * 9) + 0] - cameraX) 
				    << (0x5)) >> (0xa);
				out[1] = screenHeight - (((enemyData[(unit * 9) + 1] 
				    - (frameCount * speed) - cameraY) << (0x5)) >> (0xa))
				    - h1;
				out[2] = (out[0]) + (w1);
				out[3] = (out[1]) + (h1);
				out[4] = 180;
				break;
			case 1:
			case 2:
				final short w = GameMidlet.spriteData[((short) (entityTemplates[((units[((unit) * 24) + 9] - 1) * 17) + 0] & 0xffff) * 11) + 4];
				final short h = GameMidlet.spriteData[((short) (entityTemplates[((units[((unit) * 24) + 9] - 1) * 17) + 0] & 0xffff) * 11) + 5];
				out[0] = ((((units[((unit) * 24) + 0] - cameraX)
				    + (((units[((unit) * 24) + 22]) & 0xffff0000) >> (16))) << (0x5)) >> (0xa))
				    - (w >> (0x1));
				out[1] = screenHeight - (((((units[((unit) * 24) + 1]
				    - cameraY)
				    - (((units[((unit) * 24) + 23]) & 0xffff0000) >> (16))) << (0x5)) >> (0xa)));
				out[2] = (out[0]) + (w);
				out[3] = (out[1]) + (h);
				out[4] = (short) (units[((unit) * 24) + 6] & 0x0000ffff);
				break;
			}
		}
	}

	static int animLength(int type) {
		// A negative type has no animation and gives 0.
		if (type >= 0) {
			int ind = GameMidlet.animOffsets[((type) * 2) + 1];
			return GameMidlet.animFrames[ind].length;
		} else {
			return 0;
		}
	}

	// Flags every sprite frame the given entity template needs.
	static void markUnitUsed(int unit) {
		final short type = (short) (entityTemplates[(unit * 17) + 0]
		    & 0xffff);
		// The high 16 bits of template word 0 pick one of the bits 1, 2 or 4, modulo 3.
		final int bit = 1 << ((short) ((entityTemplates[(unit * 17) + 0]
		    & 0xffff0000) >> (16)) % 3);
		int flagsVal = GameMidlet.spriteData[(type * 11) + 9] | bit;
		GameMidlet.spriteData[(type * 11) + 9] = (short) flagsVal;
		
		// Seven animation ids are packed one per byte, four in word 12 and three in word 13. The
		// byte cast turns 0xff into -1, which markFrames ignores.
		int animsLow = (entityTemplates[(unit * 17) + 12]);
		markFrames((byte) (animsLow        & 0xff), type, bit);
		markFrames((byte) ((animsLow >> 8) & 0xff), type, bit);
		markFrames((byte) ((animsLow >> 16)& 0xff), type, bit);
		markFrames((byte) ((animsLow >> 24)& 0xff), type, bit);
		
		int animsHigh = (entityTemplates[(unit * 17) + 13]);
		markFrames((byte) (animsHigh        & 0xff), type, bit);
		markFrames((byte) ((animsHigh >> 8) & 0xff), type, bit);
		markFrames((byte) ((animsHigh >> 16)& 0xff), type, bit);
		
		if (entityTemplates[(unit * 17) + 15] >= 0) {
			final int ent = (entityTemplates[(unit * 17) + 15]);
			int count = entityData[ent].length / 18;
			for (int f = 0; f < count; f++) {
				// Sprites used by the entityData records, and sprite 60+ent, get their flag word
				// set to 1 instead of having a bit ORed in.
				GameMidlet.spriteData[entityData[ent][(f * 18) + 12] * 11 + 9] = (1);
			}
			GameMidlet.spriteData[(60 + ent) * 11 + 9] = (1);
		}
	}
	
	static void markFrames(int ind, int type, int bit) {
		if (ind >= 0) {
			int table = GameMidlet.animOffsets[ind * 2 + 1];
			for (int n = 0; n < GameMidlet.animFrames[table].length; n++) {
				// The high 16 bits of each frame entry are a sprite offset from type.
				final short off = (short) ((GameMidlet.animFrames[table][n]
				    & 0xffff0000) >> (16));
				int v = GameMidlet.spriteData[(type + off) * 11 + 9] | bit;
				GameMidlet.spriteData[(type + off) * 11 + 9] = (short) v;
			}
		}
	}

	static void placeUnit(int unit, int layer, int x, int y, int dxPct, int dyPct, int slot) {
		computeBounds(x, y, bounds);
		units[(unit * 24) + 7] = bounds[0]
		    + (bounds[2] - bounds[0] >> (0x1)) + (((1024 * dxPct) / 100));
		units[(unit * 24) + 8] = bounds[1] - (((1024 * dyPct) / 100));
		// With a positive percentage the unit goes beside the target on the side it is already on.
		// 1024*pct/100 world units equals 32 px at 100 %.
		if (dxPct > 0) {
			if (units[(unit * 24) + 0] < bounds[0]) {
				units[(unit * 24) + 7] = bounds[0]
				    - (((1024 * dxPct) / 100));
			} else {
				units[(unit * 24) + 7] = bounds[2]
				    + (((1024 * dxPct) / 100));
			}
		} else {
			units[(unit * 24) + 7] = bounds[0] + (bounds[2] - bounds[0] >> (0x1));
		}
		if (dyPct > 0) {
			// A unit below the target's top goes under its bottom edge; otherwise it goes above
			// the top, raised by its own height.
			if (units[(unit * 24) + 1] < bounds[1]) {
				units[(unit * 24) + 8] = bounds[3]
				    - (((1024 * dyPct) / 100));
			} else {
				units[(unit * 24) + 8] = bounds[1]
				    + (((1024 * dyPct) / 100)
				    + (((GameMidlet.spriteData[(short) (entityTemplates[((units[((unit) * 24) + 9] - 1) * 17) + 0] & 0xffff) * 11 + 5] << 10)
				    / 32)));
			}
		} else {
			units[(unit * 24) + 8] = (bounds[1]);
		}
		units[(unit * 24) + 21] |= (0x20);
		// Unit 0 stores the slot in both 16-bit halves of playerState[3].
		if (unit == 0) {
			playerState[3] = (((short) slot) & 0x0000ffff)
			    | (((((short) slot) << (16))) & 0xffff0000);
		} else {
			adjustCounter(0, slot);
		}
	}

	static int findUnit(int key, int mode, int count) {
		int found = (-1);
		switch (mode) {
		case 2:
			for (int n = 0; n < 20; n++) {
				if (units[(n * 24) + 9] == (key)) {
					// Returns the count-th match among the first 20 units, or the last one found
					// if there are fewer, or -1 if there are none. The break leaves the for loop,
					// not the switch.
					count--;
					found = n;
					if (count <= 0) {
						break;
					}
				}
			}
			break;
		case 1:
			// Mode 1 ignores key and matches units whose word 9 equals the template count.
			final int n = entityTemplates.length / 17;
			for (int u = 0; u < 20; u++) {
				if (units[(u * 24) + 9] == n) {
					count--;
					found = u;
					if (count <= 0) {
						break;
					}
				}
			}
			break;
		}
		return found;
	}

	static void setUnitPosition(int unit, int kind, int x, int mode, int dx, int dy) {
		computeBounds(x, mode, bounds);
		switch (kind) {
		case 2:
		case 1:
			final int px;
			final int py;
			if (dx > 0) {
				if (units[(unit * 24) + 0] < bounds[0]) {
					px = bounds[0] - (((1024 * dx) / 100));
				} else {
					px = bounds[2] + (((1024 * dx) / 100));
				}
			} else {
				px = bounds[0]
				    + (bounds[2] - bounds[0] >> (0x1));
			}
			if (dy > 0) {
				if (units[(unit * 24) + 1] < bounds[1]) {
					py = bounds[3] - (((1024 * dy) / 100));
				} else {
					py = bounds[1]
					    + (((1024 * dy) / 100)
					    + (((GameMidlet.spriteData[(short) (entityTemplates[((units[((unit) * 24) + 9] - 1) * 17) + 0] & 0xffff) * 11 + 5] << 10)
					    / 32)));
				}
			} else {
				py = (bounds[1]);
			}
			// A negative dx or dy keeps the unit's current coordinate on that axis, and 0 centres
			// on the target. Kinds other than 1 and 2 change nothing.
			units[(unit * 24) + 7] = units[((unit) * 24) + 0];
			units[(unit * 24) + 8] = units[((unit) * 24) + 1];
			if (dx >= 0) {
				units[(unit * 24) + 7] = px;
			}
			if (dy >= 0) {
				units[(unit * 24) + 8] = py;
			}
			units[(unit * 24) + 21] |= (0x20);
			break;
		}
	}

}
