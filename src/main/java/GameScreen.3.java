/*
 * Draws a game canvas and loads its scene resources; the code works in logical units that are
 * doubled into screen pixels. setState records the scene in state[40] and calls updateScene, which
 * loads and drops entries of images and draws progress frames through flushScreen. The draw
 * helpers (drawMenu, drawFrame, drawPanel, drawNumber, drawFlash, drawBorders) read images,
 * screenSize and state. Dialogs are a stack of Effect entries counted by dialogCount: pushDialog
 * adds one, setDialog wraps its text into lines, and refreshDialogText rebuilds and extends that
 * text.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends Canvas implements Runnable, PlayerListener {
	public Graphics backBuffer2=backBuffer.getGraphics();
	public Graphics graphics;

	/* state */
	public int[] state;

	/* global flags */
	public static int gold=200;
	public int animStep;
	public int dialogStep=0;
	public boolean paused=false;
	public int fadeTimer;
	/**
	 * -1 means nothing is selected.
	 */
	public int selectedIndex=-1;
	public boolean actionPending;
	public boolean busy=false;
	/**
	 * Index 0 holds a mode value that updateScene sets to 4 for a while and then restores; indexes
	 * 1 and 2 are the screen width and height in pixels, so halving them gives logical units.
	 */
	private int[] screenSize;
	public int battleState;
	public int activeUnit;
	public int cursorX, cursorY;
	public int mode;
	public Random random;

	/* scene data */
	public static int[] spriteIds;
	public static int[][][] levelData2;
	public static int[][] moveDeltas;
	public static int[][] animTable;

	/* images */
	public Image[] images;

	/* scene state */
	public boolean busy2;
	public boolean introShown = false;
	public boolean gameOver;
	private Font font;
	public int cellWidth;
	public int lineHeight;
	public int animTick;
	public int flashColorIndex;
	public int flashTimer;
	public int borderSize;
	public int endDelay;
	public int dialogCount;
	/**
	 * Dialog stack storage; pushDialog writes to at most index 14, so the array needs at least 15
	 * entries.
	 */
	public Effect[] effects;

	/* dialog content */
	public String[] backMenuLines = {"\u5de6\u8f6f\u952e\uff1a\u8fd4\u56de"};

	public int menuIndex = 0;

	private void drawMenu(Graphics graphics) {
		drawBorder(graphics);
		font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		graphics.setFont(font);
		// 按键处理
		if (isNextPressed() || isLeftPressed()) {
		    menuIndex++;
		}
		if (isPrevPressed() || isCancelPressed()) {
		    menuIndex--;
		}
		// 限制索引范围
		if (menuIndex < 0) menuIndex = 0;
		if (menuIndex > 8) menuIndex = 8;  // 对应9段文本（0-8）
		// 根据索引显示对应文本段落
		if (menuIndex == 0) {
		    graphics.setColor(0xFF0000); // 红色
		    graphics.drawString(introLines[0], 15, 20, Graphics.TOP | Graphics.LEFT);
		    graphics.setColor(0x000000); // 黑色
		    for (int i = 1; i < introLines.length; i++) {
		        graphics.drawString(introLines[i], 15, 20 + i * 19, Graphics.TOP | Graphics.LEFT);
		    }
		    drawClipped(graphics, images[0], screenSize[1] / 2 - 8, screenSize[2] - 16, 16, 8, 124, 152);
		} else if (menuIndex == 1) {
		    graphics.setColor(0x000000); // 黑色
		    for (int i = 0; i < storyLinesA.length; i++) {
		        graphics.drawString(storyLinesA[i], 15, 20 + i * 19, Graphics.TOP | Graphics.LEFT);
		    }
		    drawClipped(graphics, images[0], screenSize[1] / 2 - 8, 8, 16, 8, 124, 144);
		    drawClipped(graphics, images[0], screenSize[1] / 2 - 8, screenSize[2] - 16, 16, 8, 124, 152);
		} else if (menuIndex == 2) {
		    graphics.setColor(0x000000); // 黑色
		    for (int i = 0; i < storyLinesB.length; i++) {
		        graphics.drawString(storyLinesB[i], 15, 20 + i * 19, Graphics.TOP | Graphics.LEFT);
		    }
		    drawClipped(graphics, images[0], screenSize[1] / 2 - 8, 8, 16, 8, 124, 144);
		    drawClipped(graphics, images[0], screenSize[1] / 2 - 8, screenSize[2] - 16, 16, 8, 124, 152);
		} else if (menuIndex == 3) {
		    graphics.setColor(0x000000); // 黑色
		    for (int i = 0; i < storyLinesC.length; i++) {
		        graphics.drawString(storyLinesC[i], 15, 20 + i * 19, Graphics.TOP | Graphics.LEFT);
		    }
		    drawClipped(graphics, images[0], screenSize[1] / 2 - 8, 8, 16, 8, 124, 144);		    
		    drawClipped(graphics, images[0], screenSize[1] / 2 - 8, screenSize[2] - 16, 16, 8, 124, 152);
		} else if (menuIndex == 4) {
		    graphics.setColor(0x000000); // 黑色
		    for (int i = 0; i < storyLinesD.length; i++) {
		        if (i == 4) {
		            graphics.setColor(0xFF0000); // 红色（第5行）
		            graphics.drawString(storyLinesD[i], 15, 20 + i * 19, Graphics.TOP | Graphics.LEFT);
		            graphics.setColor(0x000000); // 恢复黑色
		        } else {
		            graphics.drawString(storyLinesD[i], 15, 20 + i * 19, Graphics.TOP | Graphics.LEFT);
		        }
		    }
		    drawClipped(graphics, images[0], screenSize[1] / 2 - 8, 8, 16, 8, 124, 144);		    
		    drawClipped(graphics, images[0], screenSize[1] / 2 - 8, screenSize[2] - 16, 16, 8, 124, 152);
		}else if (menuIndex == 5) {
		    graphics.setColor(0x000000); // 黑色
		    for (int i = 0; i < helpLinesA.length; i++) {
		        graphics.drawString(helpLinesA[i], 15, 20 + i * 19, Graphics.TOP | Graphics.LEFT);
		    }
		    drawClipped(graphics, images[0], screenSize[1] / 2 - 8, 8, 16, 8, 124, 144);		    
		    drawClipped(graphics, images[0], screenSize[1] / 2 - 8, screenSize[2] - 16, 16, 8, 124, 152);
		}else if (menuIndex == 6) {
		    graphics.setColor(0xFF0000); // 红色
		    graphics.drawString(controlHelpA[0], 15, 20, Graphics.TOP | Graphics.LEFT);
		    graphics.setColor(0x000000); // 黑色
		    for (int i = 1; i < controlHelpA.length; i++) {
		        graphics.drawString(controlHelpA[i], 15, 20 + i * 19, Graphics.TOP | Graphics.LEFT);
		    }
		    drawClipped(graphics, images[0], screenSize[1] / 2 - 8, 8, 16, 8, 124, 144);		    
		    drawClipped(graphics, images[0], screenSize[1] / 2 - 8, screenSize[2] - 16, 16, 8, 124, 152);
		}else if (menuIndex == 7) {
		    graphics.setColor(0x000000); // 黑色
		    for (int i = 0; i < controlHelpB.length; i++) {
		        graphics.drawString(controlHelpB[i], 15, 20 + i * 19, Graphics.TOP | Graphics.LEFT);
		    }
		    drawClipped(graphics, images[0], screenSize[1] / 2 - 8, 8, 16, 8, 124, 144);		    
		    drawClipped(graphics, images[0], screenSize[1] / 2 - 8, screenSize[2] - 16, 16, 8, 124, 152);
		}else if (menuIndex == 8) {
		    graphics.setColor(0x000000); // 黑色
		    for (int i = 0; i < backMenuLines.length; i++) {
		        graphics.drawString(backMenuLines[i], 15, 20 + i * 19, Graphics.TOP | Graphics.LEFT);
		    }
		    drawClipped(graphics, images[0], screenSize[1] / 2 - 8, 8, 16, 8, 124, 144);
		}
	}

	/* helper methods */
	private void setState(int newState) {
		// state[40] holds the scene id that updateScene and the parameter block below branch on.
		state[40] = newState;
		busy2 = true;

		if (state[40] != 3) {
			// Scene 3 keeps its images across this call; every other scene releases them before
			// loading.
			releaseImages();
		}

		/* 加载场景资源 */
		updateScene();

		/* 设置场景参数 */
		if (state[40] == 1) {
			endDelay = 6;
			// With state[55] equal to 1, the scene 1 delay drops from 6 to 1.
			if (state[55] == 1)
				endDelay = 1;
		} else if (state[40] == 3) {
			battleState = 0;
			activeUnit = -1;
			cursorY = 0;
			fadeTimer = 41;
			mode = 0;
		}

		// Clears key state after the switch, so a press from the old scene is not handled by the
		// new one.
		resetKeys();
	}

	private void updateScene() {
		// Any Throwable thrown during loading restarts the whole sequence from the top; only the
		// return at the end of the try leaves the loop.
		for (;;) {
			try {
				stopAllPlayers();

				// Progress frames are drawn only for scene 4, or for scene 1 after its first
				// entry. animStep climbs 0, 30, 60, 90, 100 between loading steps, and
				// screenSize[0] is set to 4 and then restored so the current mode resumes
				// afterwards.
				if (state[40] == 4 || state[40] == 1 && introShown) {
					int previousState = screenSize[0];
					screenSize[0] = 4;
					animStep = 0;
					flushScreen();
					screenSize[0] = previousState;
				}

				// Images 0 to 6 are loaded for every scene; the draw helpers use them for frames,
				// panel edges and digits.
				ensureSprite(0);
				ensureSprite(1);
				ensureSprite(2);
				ensureSprite(3);
				ensureSprite(4);
				ensureSprite(5);
				ensureSprite(6);

				if (state[40] == 4 || state[40] == 1 && introShown) {
					int previousState = screenSize[0];
					screenSize[0] = 4;
					animStep = 30;
					flushScreen();
					screenSize[0] = previousState;
				}

				if (state[40] == 4 || state[40] == 1 && introShown) {
					int previousState = screenSize[0];
					screenSize[0] = 4;
					animStep = 60;
					flushScreen();
					screenSize[0] = previousState;
				}

				if (state[40] == 3) {
					int previousState = screenSize[0];
					screenSize[0] = 4;
					animStep = 80;
					flushScreen();
					screenSize[0] = previousState;
				}

				/* 释放未使用的图像 */
				if (state[40] != 1 && images[7] != null) {
					images[7] = null;
					System.gc();
				}

				if (state[40] != 4 && images[8] != null) {
					images[8] = null;
					System.gc();
				}

				if (state[40] != 4 && state[40] != 3 && images[24] != null) {
					images[24] = null;
					System.gc();
				}

				if (state[40] != 3) {
					// Scene 3 images occupy 15 to 54; this range is cleared whenever the scene is
					// anything else.
					for (int i = 15; i <= 54; i++) {
						if (images[i] != null) {
							images[i] = null;
							System.gc();
						}
					}
				}

				if (state[40] == 1) {
					ensureSprite(7);

					// Loads images 9 to 14, which drawPanel uses as terrain pictures (9 to 13) and
					// as the portrait sheet (14).
					for (int i = 9; i <= 14; i++)
						ensureSprite(i);

					if (introShown) {
						int previousState = screenSize[0];
						screenSize[0] = 4;
						animStep = 90;
						flushScreen();
						screenSize[0] = previousState;
					}

					// Set only after the check above, so the first entry into scene 1 draws no
					// progress frames.
					introShown = true;
				}

				if (state[40] == 4) {
					int previousState = screenSize[0];
					screenSize[0] = 4;
					animStep = 90;
					flushScreen();
					screenSize[0] = previousState;

					ensureSprite(8);
					ensureSprite(24);

					previousState = screenSize[0];
					screenSize[0] = 4;
					animStep = 100;
					flushScreen();
					screenSize[0] = previousState;
				}

				if (state[40] == 3) {
					int previousState = screenSize[0];
					screenSize[0] = 4;
					animStep = 90;
					flushScreen();

					for (int i = 21; i <= 23; i++) {
						ensureSprite(i);
					}

					animStep = 100;
					flushScreen();
					screenSize[0] = previousState;
				}
				return;
			} catch (Throwable throwable) {
			}
		}
	}

	/**
	 * Draws a framed box in logical units. The background tile from images[1] is repeated every 10
	 * units and the remainder is drawn with a narrower clip. For example, width 25 gives two full
	 * tiles at x and x+10, then a 5-unit piece at x+20. Edges 2 units thick are drawn on top.
	 */
	private void drawFrame(Graphics graphics, int x, int y, int width, int height) {
		int i;

		for (i = 0; i < width / 10; i++)
			drawClipped(graphics, images[1], (x + i * 10) * 2, y * 2, 20, height * 2, 0, 0);

		drawClipped(graphics, images[1], (x + i * 10) * 2, y * 2, width % 10 * 2, height * 2, 0, 0);
		drawClipped(graphics, images[3], x * 2, y * 2, 4, height * 2, 0, 0);
		drawClipped(graphics, images[3], (x + width - 2) * 2, y * 2, 4, height * 2, 0, 0);
		drawClipped(graphics, images[2], x * 2, y * 2, width * 2, 4, 0, 0);
		drawClipped(graphics, images[2], x * 2, (y + height - 2) * 2, width * 2, 4, 0, 0);
		drawClipped(graphics, images[2], (x + width - 2) * 2, y * 2, 4, 4, 0, 0);
		drawClipped(graphics, images[2], (x + width - 2) * 2, (y + height - 2) * 2, 4, 4, 0, 0);
	}

	private void drawPanel(Graphics graphics) {
		// Both values are stored 1-based; 0 in state means nothing is drawn for that part.
		int terrain = state[43] - 1;
		int nation = state[44] - 1;

		// Terrain 0 to 4 selects images[9] to images[13]; terrain 5 draws a black area with the
		// same edges; any other value draws no background.
		if (terrain >= 0 && terrain <= 4) {
			drawClipped(graphics, images[9 + terrain], 16, 136, 146, 58, 0, 0);
			drawClipped(graphics, images[4], 15, 126, 146, 10, 0, 0);
			drawClipped(graphics, images[4], 15, 194, 146, 10, 0, 0);
			drawClipped(graphics, images[5], 0, 126, 15, 78, 0, 0);
			drawClipped(graphics, images[5], 161, 126, 15, 78, 0, 0);
		} else if (terrain == 5) {
			graphics.setColor(0);
			graphics.fillRect(0, 136, 176, 80);
			drawClipped(graphics, images[4], 15, 126, 146, 10, 0, 0);
			drawClipped(graphics, images[4], 15, 194, 146, 10, 0, 0);
			drawClipped(graphics, images[5], 0, 126, 15, 78, 0, 0);
			drawClipped(graphics, images[5], 161, 126, 15, 78, 0, 0);
		}

		if (nation == 0) {
			drawClipped(graphics, images[14], 16, 136, 58, 58, 0, 0);
		} else if (1 <= nation && nation <= 8) {
			// The portrait sheet is a grid three cells wide with 58 px cells. For example, nation
			// 4 gives column 1 and row 1, a source offset of (58, 58). Nation 0 is drawn at the
			// left position instead.
			drawClipped(graphics, images[14], 101, 136, 58, 58, nation % 3 * 29 * 2, nation / 3 * 29 * 2);
		}
	}

	private void drawNumber(Graphics graphics, int value, int x, int y, int mode, int align) {
		int length = 0;
		int originalValue = value;

		// The do-while counts at least one digit, so 0 prints as "0". Each digit is 5 units wide.
		do {
			value /= 10;
			length++;
		} while (value > 0);

		length *= 5;

		// Align bit 1 centres the number and bit 8 right-aligns it; vertically, bit 2 moves it up
		// 3 units and bit 32 moves it up 7.
		if ((align & 1) != 0)
			x -= length / 2;
		else if ((align & 8) != 0)
			x -= length;

		if ((align & 2) != 0)
			y -= 3;
		else if ((align & 32) != 0)
			y -= 7;

		value = originalValue;

		// Digits are drawn from the rightmost one leftwards. For example, value 305 at x = 50 with
		// align 1 has length 15 and x = 43, so 5 is drawn at unit 53, 0 at 48 and 3 at 43. Mode 1
		// alternates the sprite row with animTick parity; any other mode picks row mode.
		for (int i = 0; i < length / 5; i++) {
			if (mode == 1) {
				drawClipped(graphics, images[6], (x + length - 5 - i * 5) * 2, y * 2, 10, 14, value % 10 * 5 * 2, animTick % 2 * 7 * 2);
			} else {
				drawClipped(graphics, images[6], (x + length - 5 - i * 5) * 2, y * 2, 10, 14, value % 10 * 5 * 2, mode * 7 * 2);
			}

			value /= 10;
		}
	}

	private void drawFlash(Graphics graphics) {
		// An index outside 0 to 6 sets no colour, so the fill uses whatever colour the Graphics
		// held before.
		if (flashTimer > 0) {
			if (flashColorIndex == 0)
				graphics.setColor(0xff0000);

			if (flashColorIndex == 1)
				graphics.setColor(0x0000ff);

			if (flashColorIndex == 2)
				graphics.setColor(0xffff00);

			if (flashColorIndex == 3)
				graphics.setColor(0x00ff00);

			if (flashColorIndex == 4)
				graphics.setColor(0xffffff);

			if (flashColorIndex == 5)
				graphics.setColor(0x000000);

			if (flashColorIndex == 6)
				graphics.setColor(0xff00ff);

			graphics.fillRect(0, 0, screenSize[1], screenSize[2]);
		}
	}

	private void drawBorders(Graphics graphics) {
		// Draws four black bars, borderSize logical units thick, along the screen edges; the side
		// bars fit between the top and bottom bars.
		if (borderSize > 0) {
			graphics.setColor(0);
			graphics.fillRect(0, 0, screenSize[1], borderSize * 2);
			graphics.fillRect(0, (screenSize[2] / 2 - borderSize) * 2, screenSize[1], borderSize * 2);
			graphics.fillRect(0, borderSize * 2, borderSize * 2, (screenSize[2] / 2 - borderSize * 2) * 2);
			graphics.fillRect((screenSize[1] / 2 - borderSize) * 2, borderSize * 2, borderSize * 2, (screenSize[2] / 2 - borderSize * 2) * 2);
		}
	}

	private void showDialog(int type, String text, int icon, int x, int y, int width, int height, boolean fitWidth, boolean fitHeight) {
		pushDialog();
		setDialog(dialogCount - 1, type, text, icon, x, y, width, height, fitWidth, fitHeight);
	}

	private void showCenteredDialog(int type, String text, int icon) {
		// Position is taken from the current top dialog before the push, the same base pushDialog
		// uses for its default.
		int x = panelLeft(dialogCount - 1);
		int y = panelTop(dialogCount - 1);

		pushDialog();
		setDialog(dialogCount - 1, type, text, icon, x, y, screenSize[1] / 2, screenSize[2] / 2, true, true);
	}

	private void pushDialog() {
		// When the stack already holds 15 entries nothing is pushed, and callers then write to the
		// top entry, index 14.
		if (dialogCount < 15) {
			effects[dialogCount].type = 17;
			effects[dialogCount].x = panelLeft(dialogCount - 1);
			effects[dialogCount].y = panelTop(dialogCount - 1);
			effects[dialogCount].width = screenSize[1] / 2;
			effects[dialogCount].height = screenSize[2] / 2;
			effects[dialogCount].icon = -1;
			effects[dialogCount].scroll = 0;
			effects[dialogCount].fitWidth = true;
			effects[dialogCount].fitHeight = true;
			effects[dialogCount].lineCount = 0;
			effects[dialogCount].lines = null;
			effects[dialogCount].lineNumbers = null;
			dialogCount++;
		}
	}

	private void popDialog() {
		// Only the count moves; the entry's data stays in effects and is overwritten on the next
		// push.
		if (dialogCount > 0) {
			dialogCount--;
			busy2 = true;
		}
	}

	private void clearDialogs() {
		while (dialogCount > 0)
			popDialog();

		busy2 = true;
	}

	private void setDialog(int index, int type, String text, int icon, int x, int y, int width, int height, boolean fitWidth, boolean fitHeight) {
		// An index past the stack end becomes a push, which then calls back here with dialogCount
		// - 1. That index is inside the stack, so the recursion stops after one level.
		if (index >= dialogCount) {
			showDialog(type, text, icon, x, y, width, height, fitWidth, fitHeight);
			return;
		}

		effects[index].type = type;
		effects[index].x = x;
		effects[index].y = y;
		effects[index].width = width;
		effects[index].height = height;
		effects[index].icon = icon;
		effects[index].scroll = 0;
		effects[index].fitWidth = fitWidth;
		effects[index].fitHeight = fitHeight;
		effects[index].lineCount = 0;
		// Sized for a worst case of one line per two characters, plus one.
		effects[index].lines = new String[text.length() / 2 + 1];
		effects[index].lineNumbers = new int[text.length() / 2 + 1];

		/* 宽度或高度为0时不排版 */
		if (effects[index].width == 0 || effects[index].height == 0) {
			return;
		}

		if (fitWidth) {
			int contentWidth = measureText(text);

			if (effects[index].width > contentWidth)
				effects[index].width = contentWidth;
		}

		// Columns count half-cells and are rounded down to an even number. For example, width 40
		// and cellWidth 12 give 38 * 2 / 12 = 6 columns.
		effects[index].columns = (effects[index].width - 2) * 2 / cellWidth;
		effects[index].rows = (effects[index].height - 4) / lineHeight;
		effects[index].columns = effects[index].columns / 2 * 2;

		int lineNumber = 1;
		int start = 0;
		int pos = 0;
		int length = 0;

		while (pos < text.length()) {
			int step = 1;

			if (fitsFontWidth(text.charAt(pos)))
				step = 2;

			// A literal backslash followed by n, two characters, ends a source line and increases
			// lineNumber. A break caused by overflowing columns keeps the same lineNumber, so
			// lineNumbers tell the source lines apart.
			if (text.charAt(pos) == '\\' && pos + 1 < text.length() && text.charAt(pos + 1) == 'n'
					|| length + step > effects[index].columns) {
				length = 0;
				effects[index].lines[effects[index].lineCount] = text.substring(start, pos);
				effects[index].lineNumbers[effects[index].lineCount] = lineNumber;
				effects[index].lineCount++;

				if (text.charAt(pos) == '\\' && text.charAt(pos + 1) == 'n') {
					pos += 2;
					lineNumber++;
				}

				start = pos;
			} else {
				length += step;
				pos++;
			}
		}

		effects[index].lines[effects[index].lineCount] = text.substring(start, pos);
		effects[index].lineNumbers[effects[index].lineCount] = lineNumber;
		effects[index].lineCount++;

		// Shrinks the height to the lines actually produced, plus 4 units of padding, only when it
		// would otherwise be larger.
		if (fitHeight && effects[index].height > effects[index].lineCount * lineHeight + 4) {
			effects[index].height = effects[index].lineCount * lineHeight + 4;
			effects[index].rows = effects[index].lineCount;
		}

		// Keeps the box on the logical screen, pushing it left or up, and then never lets y go
		// above 12.
		if (effects[index].x + effects[index].width > screenSize[1] / 2)
			effects[index].x = screenSize[1] / 2 - effects[index].width;

		if (effects[index].y + effects[index].height > screenSize[2] / 2)
			effects[index].y = screenSize[2] / 2 - effects[index].height;

		if (effects[index].x < 0)
			effects[index].x = 0;

		if (effects[index].y < 12)
			effects[index].y = 12;
	}

	private void showDialogAt(int index, int type, String text, int icon) {
		if (index >= dialogCount) {
			showDialog(type, text, icon, panelLeft(index - 1), panelTop(index - 1), screenSize[1] / 2, screenSize[2] / 2, true, true);
			return;
		}

		// An entry with zero width or height is given the half-screen default size again before
		// its text is laid out.
		if (effects[index].width != 0 && effects[index].height != 0) {
			setDialog(index, type, text, icon, effects[index].x, effects[index].y, effects[index].width, effects[index].height,
					effects[index].fitWidth, effects[index].fitHeight);
		} else {
			setDialog(index, type, text, icon, effects[index].x, effects[index].y, screenSize[1] / 2, screenSize[2] / 2, effects[index].fitWidth, effects[index].fitHeight);
		}
	}

	private void refreshDialogText(int index, String text) {
		if (index >= dialogCount)
			return;

		if (effects[index].lines == null)
			return;

		if (effects[index].lineNumbers == null)
			return;

		// Rebuilds the stored text by joining lines, adding a newline character only where the
		// source line number changes; wrap breaks join with nothing.
		String buffer = "";

		if (effects[index].lineCount > 0) {
			buffer = new StringBuffer(String.valueOf(buffer)).append(effects[index].lines[0]).toString();

			for (int i = 1; i < effects[index].lineCount; i++) {
				if (effects[index].lineNumbers[i - 1] != effects[index].lineNumbers[i])
					buffer = new StringBuffer(String.valueOf(buffer)).append("\n").toString();

				buffer = new StringBuffer(String.valueOf(buffer)).append(effects[index].lines[i]).toString();
			}
		}

		String combined;

		// Two marker strings are handled specially: the first is placed in front of the old text.
		// The second is the first followed by G, and it puts the old text between those parts. Any
		// other text is appended.
		if (text.equals("\u5f97\u5230")) {
			combined = new StringBuffer(String.valueOf(text)).append(buffer).toString();
		} else if (text.equals("\u5f97\u5230G")) {
			combined = new StringBuffer("\u5f97\u5230").append(buffer).append("G").toString();
		} else {
			combined = new StringBuffer(String.valueOf(buffer)).append(text).toString();
		}

		int width = effects[index].width;
		int height = effects[index].height;

		// Fitted boxes restart from the half-screen size, so they can grow to hold the longer
		// text.
		if (width == 0 || effects[index].fitWidth)
			width = screenSize[1] / 2;

		if (height == 0 || effects[index].fitHeight)
			height = screenSize[2] / 2;

		setDialog(index, effects[index].type, combined, effects[index].icon, effects[index].x, effects[index].y, width, height, effects[index].fitWidth,
				effects[index].fitHeight);
	}

	/**
	 * Returns the widest line's width: narrow characters count 1 half-cell and wide ones 2,
	 * rounded up to whole cells, times cellWidth, plus 2. For example, 3 narrow characters give 2
	 * cells, 2 * cellWidth + 2; setDialog then gets exactly 4 columns back. maxWidth starting at 1
	 * makes empty text one cell wide.
	 */
	private int measureText(String text) {
		int width = 0;
		int maxWidth = 1;

		for (int i = 0; i < text.length(); i++) {
			int charLength = 1;

			if (fitsFontWidth(text.charAt(i)))
				charLength = 2;

			if (text.charAt(i) == '\\' && i + 1 < text.length() && text.charAt(i + 1) == 'n') {
				i++;

				if (width > maxWidth)
					maxWidth = width;

				width = 0;
			} else {
				width += charLength;
			}
		}

		if (width > maxWidth)
			maxWidth = width;

		width = maxWidth / 2 + maxWidth % 2;

		return width * cellWidth + 2;
	}
}
