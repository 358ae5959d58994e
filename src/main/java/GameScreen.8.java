/*
 * Runs the script-driven menus, shop and inventory screens of a game on a 176×204 back buffer, and
 * also shows the startup splash and loading sequence. Each private boolean handler runs one script
 * instruction: it reads 16-bit operands after the byte at the program counter `state[0]` and then
 * calls `advancePc`. It returns true while it waits for a key and false once it has finished.
 * `state[3]` marks a panel as already shown, `state[15]` receives the instruction's result, and
 * `state[47]` to `state[52]` are six item slots. `run` drives `drawLoading` through repaints until
 * loading ends, then loops `startGame`, `updateKeys`, `updateState` and `flushScreen` at one step
 * per 50 ms.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends Canvas implements Runnable, PlayerListener {
    /**
     * Everything is drawn here first and copied to the screen in `paint`; its size matches
     * `spritePal[1]` and `spritePal[2]`.
     */
    public Image backBuffer = Image.createImage(176, 204);
    public Graphics backBuffer2 = backBuffer.getGraphics();
    public Graphics graphics;
    /**
     * Static, so every instance shares it; each change is also written to `WizFan_7610.gameCanvas`
     * and saved there.
     */
    public static int gold = 200;     // 金钱
    public boolean dialogOpen = false;           // 对话框是否打开
    /**
     * Counts how deep the player is in nested menu panels; `showDialog`, `rest` and
     * `confirmChoice` raise, lower or reset it.
     */
    public int dialogStep = 0;
    public boolean paused = false;              // 是否暂停
    public boolean repaintNeeded = false;
    public int selectedIndex = -1;            // 选中索引
    public boolean busy = false;                   // 是否忙碌
    public int counter = 0;
    private boolean soundOn;           // 音乐是否开启
    public static int[][][] levelData2;
    public static int[][] animTable;
    public static int[] bounceOffsets;
    public static int[][] animTable2;
    public boolean sceneActive;
    public Random random;
    public boolean pending;
    public int tickCount;
    public int originX;
    public int originY;
    public int extentX;
    public int extentY;
    public int scrollOffset;
    public int timerValue;
    public int dialogCount;
    public int dialogBase;
    public Effect[] effects;
    public int effectIndex;
    public int[] cellValues;
    public int markStart;
    public int markEnd;
    public int markStep;
    public int limitValue;
    public boolean menuOpen;
    /**
     * Script registers: `[0]` program counter, `[3]` panel-shown latch, `[15]` last result,
     * `[47..52]` item slots.
     */
    public int[] state;
    public int stateSize;
    public byte[] code;
    public String[] strings;
    public int[] constants;
    public int callDepth;
    public int[] callStack;
    public int recordCount;
    public int cursorCol2;
    public int[] indexMap;
    public int[] hpValues;
    public int[] flagTable;
    public int attackCount;
    public int[] gridItems;
    public int craftSlotCount;
    public int[] itemIds;
    public int[] itemOffsets;
    public int[] itemFlags;
    public int[] itemNames;
    public Image logoImage;
    public Image splashImage;
    public int loadPercent;           // 加载进度（百分比）
    private static WizFan_7610 owner;
    /**
     * Index 1 and 2 hold the screen width and height used for centring and for resetting the clip;
     * 3 and 4 hold offsets from 240.
     */
    private int[] spritePal;
    public Image[] images;
    private Font font;
    public int loadStage;
    public boolean loading = false;
    /**
     * A byte is enough because stage 1 only waits until it passes 10 and each stage resets it.
     */
    public byte splashTicks = 0;
    public int loadStep = 0;

    /**
     * Writes one live register into persistent storage without disturbing the other stored values.
     */
    private boolean sendSlot() {
        int i = readInt16(state[0] + 1 + 0);
        int idx = 0;

		// A constant reference is looked up in the constant table; any other operand is used as a
		// register index after `abs`.
		if (isConstantRef(i)) {
			idx = constantAt(i);
		} else {
			idx = abs(i);
		}
		if (idx >= 0 && idx < stateSize) {
			// The whole stored array is read first, so only `storage[idx]` changes when it is
			// saved back. An index outside `0..stateSize-1` skips storage but still advances.
			int[] storage = new int[stateSize];
			loadRecords(storage);
			storage[idx] = state[idx];
			saveRecords(storage);
		}
		// 3 = one opcode byte plus one 16-bit operand.
		advancePc(3);
        return false;
    }

    /**
     * Loads a single register back from persistent storage and leaves the rest of `state`
     * untouched.
     */
    private boolean receiveSlot() {
    	int i = readInt16(state[0] + 1 + 0);
        int idx = 0;

		if (isConstantRef(i)) {
			idx = constantAt(i);
		} else {
			idx = abs(i);
		}
		if (idx >= 0 && idx < stateSize) {
			int[] v2 = new int[stateSize];
			loadRecords(v2);
			state[idx] = v2[idx];
		}
		advancePc(3);
		return false;
    }

    /**
     * Shows the one string named by the operand, once, and waits until the player closes it.
     */
    private boolean confirmChoice() {
    	advanceSelection();
        String nettext = "";

        if (state[3] == 0) {
            state[3] = 1;
            nettext += strings[readInt16(state[0] + 1 + 0)];
            this.showDialogAt(topPanelIndex(), 17, nettext, -1);
        }
        // Once `isAtEnd()` reports true, confirm, up or down all close the message; before that,
        // only down does.
        if (isAtEnd()) 
        {
            if (isConfirmPressed() || isUpPressed() || isDownPressed()) {
            	resetKeys();
                state[3] = 0;
                advancePc(3);

				// Leaving a message that sits on the first menu level of an open or paused menu
				// returns `dialogStep` to 0.
				if (dialogOpen || paused) {
					if (dialogStep == 1) {
						dialogStep = 0;
					}
				}
                return false;
            }
        } else {
            if (isDownPressed()) {
            	resetKeys();
                state[3] = 0;
                advancePc(3);

				if (dialogOpen || paused) {
					if (dialogStep == 1) {
						dialogStep = 0;
					}
				}
                return false;
            }
        }
        return true;
    }

    /**
     * Shows a panel of `n` script strings and waits for a choice, which is put in `state[15]`: a
     * line index, -1 for back, or -2 when the item menu is cancelled outside an open dialog.
     */
    private boolean showDialog(int n, boolean keepOpen, boolean growUp, boolean is_item) {
        advanceSelection();

        // The text is built and shown only on the first tick; later ticks only poll keys until
        // `over` becomes true.
        if (state[3] == 0) {
			String nettext = "";

			if (!is_item) {
				nettext += strings[readInt16(state[0] + 1 + 0)];
				for (int i = 1; i < n; i++) {
					// The separator is a two-character backslash-n, not a newline character.
					nettext += "\\n";
					nettext += strings[readInt16(state[0] + 1 + (i * 2))];
				}
			} else {
				nettext += strings[readInt16(state[0] + 1 + 0)];

				// When the first string is "物品" (items), the script lines are replaced by a fixed
				// six-entry main menu whose music line reflects `soundOn`.
				String s = new String("物品");
				if (!nettext.equals(s)) {
					for (int i = 1; i < n; i++) {
						nettext += "\\n";
						nettext += strings[readInt16(state[0] + 1 + (i * 2))];
					}
				} else {
					if (soundOn) {
						nettext = "物品\\n状态\\n音乐 开\\n游戏帮助\\n退出\\n主菜单";
					} else {
						nettext = "物品\\n状态\\n音乐 关\\n游戏帮助\\n退出\\n主菜单";
					}
				}
			}
			
			// The text is first shown on a freshly pushed panel only so it can be compared with
			// the panel beneath. That panel is always popped again; when they differ, the text is
			// shown again on the panel now on top.
			if (growUp) {
				pushDialog();
				showDialogAt(topPanelIndex(), 17, nettext, 0);
				boolean bMatched = panelsEqual(dialogCount - 2, dialogCount - 1);
				if (bMatched) {
					popDialog();
				} else {
					popDialog();
					showDialogAt(topPanelIndex(), 17, nettext, 0);
				}

			} else {
				showDialogAt(topPanelIndex(), 17, nettext, 0);
			}
			// Setting the latch after showing keeps the panel from being rebuilt on the next tick.
			state[3] = 1;
        }
        boolean over = false;
        if (keepOpen) {
			String s1 = new String("去帕普。");
			String s2 = new String("从店出来。");
			String s3 = new String("从家出来。");

			// Pressing up on a panel that begins with "去帕普。" counts as cancelling (-1) and pauses
			// the menu.
			if (isUpPressed() && effects[topPanelIndex()].lines[0].equals(s1)) {
				state[15] = -1;
				paused = true;
				over = true;
				dialogStep = 0;
			} else if (isConfirmPressed() || isUpPressed()) {
				state[15] = topSelection();
				String item = new String("物品");
				String yes = new String("是");
				// On the main menu, the selection is remapped. Entries 4 and 5 become 2 and 3.
				// Entry 2 (music) becomes 4, calls `restart`, refreshes its label from `soundOn`
				// and undoes the `dialogStep++` below, so the depth is unchanged. Entry 3 (help)
				// becomes 1 and sets `menuOpen`.
				if (effects[topPanelIndex()].lines[0].equals(item)) {
					// 物品菜单
					if (state[15] > 3) {
						state[15] -= 2;
					} else if (state[15] == 2) {
						state[15] = 4;
						this.restart();
						if (soundOn) {
							effects[topPanelIndex()].lines[2] = "音乐 开";
						} else {
							effects[topPanelIndex()].lines[2] = "音乐 关";
						}
						dialogStep--;
					} else if (state[15] == 3) {
						state[15] = 1;
						menuOpen = true;
					}
				}
				over = true;

				// Confirming goes one level deeper. The checks below close the menu at depth 3
				// when `repaintNeeded` is set, set `busy` in one specific state, or wrap a depth
				// of 2 back to 0.
				dialogStep++;
				if (effects[topPanelIndex()].lines[0].equals(yes)
						&& !effects[topPanelIndex() - 2].lines[0].equals(item)) {
					paused = false;
				}
				if (repaintNeeded && dialogStep >= 3) {
					dialogOpen = false;
					repaintNeeded = false;
					dialogStep = 0;
				} else if (!repaintNeeded && !paused && selectedIndex == 1 && dialogStep <= 2 && counter == 3) {
					busy = true;
				} else if (!repaintNeeded && dialogStep == 2) {
					dialogStep = 0;
				}
			} else if (isDownPressed()) {
				// Down is handled in priority order: leaving a busy state, closing a paused menu
				// at depth 0, stepping a paused menu back a level, cancelling the item menu, or
				// choosing the last line when it reads "从店出来。" or "从家出来。".
				if (paused == false && busy) {
					state[15] = -1;
					over = true;
					dialogStep = 0;
					busy = false;
				} else if (paused && dialogStep == 0) {
					state[15] = -1;
					over = true;
					dialogOpen = false;
					paused = false;
				} else if (paused && dialogStep > 0) {
					state[15] = -1;
					over = true;
					dialogStep--;
				} else if (is_item && !dialogOpen) {
					state[15] = -2;
					over = true;
				} else if (effects[topPanelIndex()].lines[effects[topPanelIndex()].lineCount - 1].equals(s2)) {
					state[15] = effects[topPanelIndex()].lineCount - 1;
					over = true;
				} else if (effects[topPanelIndex()].lines[effects[topPanelIndex()].lineCount - 1].equals(s3)) {
					state[15] = effects[topPanelIndex()].lineCount - 1;
					over = true;
				}
			}
        } else if ((isConfirmPressed()) || isUpPressed()) {
            state[15] = topSelection();
            over = true;
        }
        // Finishing clears key state and the latch so the next instruction starts fresh.
        if (over) {
        	resetKeys();
            state[3] = 0;
            if (is_item) {
                // Item panels carry four operands beyond the `n` strings; for example, n = 3 skips
                // 1 + 7×2 = 15 bytes, against 7 for a plain panel.
                this.advancePc(1 + ((n + 4) * 2));
            } else {
            	this.advancePc(1 + (n * 2));
            }
            return false;
        }
        return true;
    }

    /**
     * Copies the item id held in slot `re` into `state[15]`; `re` counts from `state[47]`.
     */
    private boolean equipSlot() {
        int i = readInt16(state[0] + 1 + 0);
        int re = resolveOperand(i);
        state[15] = state[47 + re];
        advancePc(3);
        return false;
    }

    /**
     * Puts item `i` (0–9) into the last slot for free. The result is 0 if `state[52]` was empty
     * and -1 if it was taken; an out-of-range `i` leaves `state[15]` as it was.
     */
    private boolean selectSlot() {
        int i = resolveOperand(readInt16(state[0] + 1 + 0));

        if (i >= 0 && i < 10) {
            if (state[52] == 0) {
                state[52] = i;
                sortEquipped();
                state[15] = 0;
            } else {
                state[15] = -1;
            }
        }
        // An open panel of kind 13 is rebuilt so it shows the changed slots.
        if (topPanelKind() == 13) {
            showConfirm(13);
        }
        advancePc(3);
        return false;
    }

    /**
     * Clears the first of the six slots holding item `i`. With `i` = 0, the first empty slot
     * matches.
     */
    private boolean removeSlot() {
    	int i = resolveOperand(readInt16(state[0] + 1 + 0));
		int index = 0;

		while (index < 6) {
			if (state[47 + index] == i) {
				state[47 + index] = 0;
				sortEquipped();
				if (topPanelKind() == 13) {
					showConfirm(13);
				}
				state[15] = 0;
				break;
			}
			index++;
		}

		// `index` reaches 6 only when the loop finds no match, so 1 means the item was not held.
		if ((index) == 6) {
			state[15] = 1;
		}
		advancePc(3);
		return false;
	}

    /**
     * Buys item `i` into the last slot. The result is 2 when gold is short, 1 when the slot is
     * occupied and 0 on purchase; for example, 200 gold against a price of 250 gives 2.
     */
    private boolean buyItem() {

    	int i = resolveOperand(readInt16(state[0] + 1 + 0));

        if (i >= 0 && i < 10) {
            if (gold - flagTable[i] < 0) {
                state[15] = 2;
            } else if (state[52] != 0) {
                state[15] = 1;
            } else {
                gold -= flagTable[i];
                WizFan_7610.gameCanvas.gold = gold;
                WizFan_7610.gameCanvas.saveGold();
                state[52] = i;
                sortEquipped();
                state[15] = 0;
            }
        }
        if (topPanelKind() == 13) {
            showConfirm(13);
        }
        advancePc(3);
        return false;
    }


    /**
     * Sells the first slot holding item `i` for a fifth of its price.
     */
    private boolean sellItem() {

		int i = resolveOperand(readInt16(state[0] + 1 + 0));
		int index = 0;

		while (index < 6) {
			if (state[47 + index] == i) {
				// Integer division and clamping: 980 gold plus a price of 150 gives 980 + 30 =
				// 1010, stored as 999.
				gold = clamp(gold + (flagTable[i] / 5), 0, 999);
				WizFan_7610.gameCanvas.gold = gold;
				WizFan_7610.gameCanvas.saveGold();
				state[47 + index] = 0;
				sortEquipped();
				if (topPanelKind() == 13) {
					showConfirm(13);
				}
				state[15] = 0;
				break;
			}
			index++;
		}

		if ((index) == 6) {
			state[15] = 1;
		}
		advancePc(3);
		return false;

	}


	/**
	 * Waits on a kind-13 confirm panel; confirm stores the selection and down stores -1.
	 */
	private boolean rest() {
		advanceSelection();
		if (state[3] == 0) {
			showConfirm(13);
			state[3] = 1;

		}
		if (isConfirmPressed() || isUpPressed()) {
			state[15] = topSelection();

			resetKeys();
			state[3] = 0;
			advancePc(1);

			dialogStep++;

			// On the first confirm, the depth jumps to 2 and `repaintNeeded` is set, so a later
			// confirm in `showDialog` can close the menu at depth 3.
			if (repaintNeeded == false) {
				repaintNeeded = true;
				dialogStep = 2;
			}
			return false;
		}

		if (isDownPressed()) {
			state[15] = -1;

			resetKeys();
			state[3] = 0;
			advancePc(1);
			dialogStep--;
			return false;
		}
		return true;
	}

	/**
	 * Shows panel kind 14 and maps the chosen line back to one of four recipe names, giving 0–3 in
	 * `state[15]` or -1.
	 */
	private boolean checkRecipe() {
		advanceSelection();

		if (state[3] == 0) {
			showConfirm(14);
			state[3] = 1;

		}
		if (isConfirmPressed() || isUpPressed()) {
			state[15] = -1;
			if (effects[topPanelIndex()].lines == null) {
				resetKeys();
				state[3] = 0;
				advancePc(1);
				return false;
			}
			if (effects[topPanelIndex()].options == null) {
				resetKeys();
				state[3] = 0;
				advancePc(1);
				return false;
			}
			// Names come from `strings[indexMap[1..4]]`, filled by `loadItemTable`; a line that
			// matches none leaves -1.
			for (int i = 0; i < 4; i++) {
				if (effects[topPanelIndex()].lines[topSelection()]
						.equals(strings[indexMap[1 + i]])) {
					state[15] = i;
					break;
				}
			}

			resetKeys();
			state[3] = 0;
			advancePc(1);
			return false;

		}

		if (isDownPressed()) {
			state[15] = -1;

			resetKeys();
			state[3] = 0;
			advancePc(1);
			return false;
		}
		return true;
	}


	/**
	 * A two-step purchase from a ten-item list. Panel 9 picks the item and panel 10 confirms it;
	 * the results are 0 bought, 1 too little gold, 2 no free slot, and -1 cancelled.
	 */
	private boolean craftItem() {
    	advanceSelection();

        if (state[3] == 0) {
            // The ten operands are read once, on the first tick, so `cellValues[selection]` gives
            // the chosen item id.
            for (int i = 0; i < 10; i++) {
            	cellValues[i] = this.resolveOperand(this.readInt16(state[0] + 1 + i * 2));
            }
            showConfirm(9);
            
            state[3] = 1;
        }

        if ((isConfirmPressed()) || (isUpPressed())) {
            if (topPanelKind() == 9) {
                int itemId = cellValues[topSelection()];
                // When gold is short, control passes to `gameCanvas` until `GameCanvas.pause`
                // returns, and gold is then reloaded. Only a shortfall that remains afterwards
                // gives result 1.
                if (gold - flagTable[itemId] < 0) {
                	WizFan_7610.gameCanvas.setScreen(WizFan_7610.gameCanvas);
                	GameCanvas.pause();
                	gold = WizFan_7610.gameCanvas.loadGold();
                }
                if (gold - flagTable[itemId] < 0) {
                	state[15] = 1;
                } else {
                    // Returning true here keeps the instruction running, so the next key press is
                    // handled on panel 10.
                    if (countEquipped() < 6) {
                        showConfirm(10);
                        return true;
                    } else {
                    	state[15] = 2;
                    }
                }
            } else if (topPanelKind() == 10) {
                // Any choice other than 0 pops two panels and keeps waiting instead of finishing.
                if (topSelection() != 0) {
                    popDialog();
                    popDialog();
                    return true;
                }
                popDialog();
                popDialog();
                int itemId = cellValues[topSelection()];
                gold -= flagTable[itemId];
                WizFan_7610.gameCanvas.gold = gold;
                WizFan_7610.gameCanvas.saveGold();
            	// `countEquipped()` is used as the first free slot index, and the slots are
            	// re-sorted afterwards.
            	state[47 + countEquipped()] = itemId;
                sortEquipped();
                state[15] = 0;
            }
            resetKeys();
            state[3] = 0;
            advancePc(21);
            return false;
        }

        // Down on the confirm panel also pops the two panels before cancelling.
        if (isDownPressed()) {
            if (topPanelKind() == 10) {
                popDialog();
                popDialog();
            }
            state[15] = -1;
            resetKeys();
            
            state[3] = 0;
            advancePc(21);
            return false;
        }
        return true;
    }

	/**
	 * Sells a held item after a kind-11 list and a kind-12 confirm. With no items held, it
	 * finishes at once with result 1.
	 */
	private boolean useItem() {
		advanceSelection();
		if (state[3] == 0) {
			state[3] = 1;
			if (countEquipped() <= 0) {
				state[15] = 1;
				resetKeys();
				state[3] = 0;
				advancePc(1);
				return false;
			}
			showConfirm(11);
		}

		if (isConfirmPressed() || isUpPressed()) {
			if (topPanelKind() == 11) {
				showConfirm(12);
				return true;
			} else if (topPanelKind() == 12) {
				if (topSelection() != 0) {
					popDialog();
					popDialog();
					return true;
				}
				// The refund is a fifth of the price, clamped to 999; for example, a price of 250
				// adds 50.
				int v2 = state[47 + topSelection()];
				gold = clamp(gold + (flagTable[v2] / 5), 0, 999);
				WizFan_7610.gameCanvas.gold = gold;
				WizFan_7610.gameCanvas.saveGold();
				state[47 + topSelection()] = 0;
				sortEquipped();

				state[15] = 0;
			}

			resetKeys();
			state[3] = 0;
			advancePc(1);
			return false;
		}

		if (isDownPressed()) {
			if (topPanelKind() == 12) {
				popDialog();
				popDialog();
			}
			state[15] = -1;
			resetKeys();
			state[3] = 0;
			advancePc(1);

			return false;
		}
		return true;
	}

    /**
     * Fills one row of the ten-entry item table: a string index, a raw value, and a resolved price
     * used by the buy and sell handlers.
     */
    private boolean loadItemTable() {
        if (cursorCol2 < 10) {
            indexMap[cursorCol2] = readInt16(state[0] + 1 + 0);
            hpValues[cursorCol2] = readInt16(state[0] + 1 + 2);
            flagTable[cursorCol2] = this.resolveOperand(this.readInt16(state[0] + 1 + 4));
            cursorCol2++;
        }
        // 7 = opcode plus three operands; rows beyond the tenth are skipped but still consumed.
        advancePc(7);
        return false;
    }


    /**
     * Stores up to 31 recipe rows of 13 ints each in the flat `gridItems` array.
     */
    private boolean loadRecipeTable()
    {

		if (attackCount < 31) {

			// A row starts at `attackCount * 13`, so row 2 begins at 26. The first column is
			// stored raw and the other twelve are resolved; 13 operands give an advance of 27.
			gridItems[attackCount * 13 + 0] = readInt16(state[0] + 1 + 0);
			gridItems[attackCount * 13 + 1] = resolveOperand(readInt16(state[0] + 1 + 2));
			gridItems[attackCount * 13 + 2] = resolveOperand(readInt16(state[0] + 1 + 4));
			gridItems[attackCount * 13 + 3] = resolveOperand(readInt16(state[0] + 1 + 6));
			gridItems[attackCount * 13 + 4] = resolveOperand(readInt16(state[0] + 1 + 8));
			gridItems[attackCount * 13 + 5] = resolveOperand(readInt16(state[0] + 1 + 10));
			gridItems[attackCount * 13 + 6] = resolveOperand(readInt16(state[0] + 1 + 12));
			gridItems[attackCount * 13 + 7] = resolveOperand(readInt16(state[0] + 1 + 14));
			gridItems[attackCount * 13 + 8] = resolveOperand(readInt16(state[0] + 1 + 16));
			gridItems[attackCount * 13 + 9] = resolveOperand(readInt16(state[0] + 1 + 18));
			gridItems[attackCount * 13 + 10] = resolveOperand(readInt16(state[0] + 1 + 20));
			gridItems[attackCount * 13 + 11] = resolveOperand(readInt16(state[0] + 1 + 22));
			gridItems[attackCount * 13 + 12] = resolveOperand(readInt16(state[0] + 1 + 24));

			attackCount++;
		}

		advancePc(27);
		return false;
	}


	/**
	 * Appends one of up to 30 sale rows across four parallel arrays; the last column is stored
	 * unresolved, and the instruction is 9 bytes long.
	 */
	private boolean loadSaleTable() {
		if (craftSlotCount < 30) {
			itemIds[craftSlotCount] = resolveOperand(readInt16(state[0] + 1 + 0));
			itemOffsets[craftSlotCount] = resolveOperand(readInt16(state[0] + 1 + 2));
			itemFlags[craftSlotCount] = resolveOperand(readInt16(state[0] + 1 + 4));
			itemNames[craftSlotCount] = readInt16(state[0] + 1 + 6);
			craftSlotCount++;
		}

		advancePc(9);
		return false;
	}

    // state[i] 加上 i2 并限制在 [i3, i4] 内；state[15] 记录是否已在边界上
    private void adjustStat(int i, int i2, int i3, int i4) {
        // `state[15]` starts at 2 (moved freely). For example, `state[i]` = 5, `i2` = -10 and `i3`
        // = 0 stores 0 and keeps 2; the same call again gives 0 because the value was already at
        // the lower bound.
        state[15] = 2;
        if (state[i] + i2 <= i3) {
            if (state[i] == i3) {
                state[15] = 0;
            }
            state[i] = i3;
        } else if (state[i] + i2 >= i4) {
            if (state[i] == i4) {
                state[15] = 1;
            }
            state[i] = i4;
        } else {
            state[i] = state[i] + i2;
        }
    }

    /**
     * Whole days since the epoch, counted in UTC.
     */
    private static int currentDay() {
        return (int) (System.currentTimeMillis() / 86400000L);
    }

    // 从 loadInt(4) 记录的日期起 30 天内的剩余天数
    private final int daysLeft() {
        // A stored day of 100 and a current day of 112 leave 18; from day 130 onward the result
        // stays 0.
        int d = 30 - (currentDay() - loadInt(4));
        return d <= 0 ? 0 : d;
    }

    /**
     * Pushes the static gold into `gameCanvas`, reads it back, and prepares screen sizes and the
     * splash image.
     */
    public GameScreen(WizFan_7610 midlet) {
    	WizFan_7610.gameCanvas.setSoundOn(true);
        WizFan_7610.gameCanvas.timeout = 500;
        WizFan_7610.gameCanvas.setGold(GameScreen.gold);
        GameScreen.gold = WizFan_7610.gameCanvas.loadGold();

        this.setFullScreenMode(true);
        owner = midlet;
        spritePal = new int[13];

        this.setFullScreenMode(true);
        spritePal[1] = 176;
        spritePal[2] = 204;
        // Integer division rounds toward zero: (176 − 240) / 2 = -32 and (204 − 240) / 2 = -18.
        spritePal[3] = (spritePal[1] - 240) / 2;
        spritePal[4] = (spritePal[2] - 240) / 2;
        spritePal[6] = 20;
        images = new Image[55];

        // If `/box.png` fails to load, both splash images stay null.
        try {
            // 加载logo图片
            logoImage = Image.createImage("/box.png");
            splashImage = logoImage;
        } catch (Exception e) {
        }

        // 设置加载标志
        loading = true;
    }

    /**
     * 游戏主循环
     */
    public final void run() {
        // Shows `paymentCanvas` first and blocks in `GameCanvas.pause` before loading starts.
        WizFan_7610.paymentCanvas.rightChoice = 0;
        WizFan_7610.paymentCanvas.setScreen(WizFan_7610.paymentCanvas);
        GameCanvas.pause();
        try {
            // 加载资源
            while (loading) {
                // 刷新屏幕
                this.flushScreen();
                
                // 处理加载阶段（阶段3）
                if (loadStage == 3) {
                    // Each frame after stage 2 has drawn the logo also waits 1.5 s.
                    Thread.sleep(1500L);
                }
                Thread.sleep(40L);
            }
            
            // 游戏初始化
            if (!loading) {
                // Runs once, after `drawLoading` clears `loading`.
                this.initGame();
                long lastTime = System.currentTimeMillis();
                
                // 游戏主循环
                while (true) {
                    this.startGame();
                    this.updateKeys();
                    this.updateState();
                    this.flushScreen();
                    
                    // 帧率控制
                    long currentTime;
                    // Each step is held to 50 ms; for example, lastTime 1000 and now 1030 sleeps
                    // 20 ms and sets lastTime to 1050. Any `Throwable` ends the loop and the
                    // thread.
                    if ((currentTime = System.currentTimeMillis()) - lastTime >= 50L) {
                        lastTime = currentTime;
                    } else {
                        Thread.sleep(50L - (currentTime - lastTime));
                        lastTime += 50L;
                    }
                }
            }
        } catch (Throwable e) {}
    }

    /**
     * All drawing goes to the back buffer, which is then copied at the top-left corner.
     */
    public final void paint(Graphics graphics) {
        this.graphics = graphics;
        Graphics buffer = backBuffer2;
        try {
            // Face 0, style 0 and size 8 are the MIDP system, plain and small constants.
            buffer.setFont(font = Font.getFont(0, 0, 8));
            if (loading) {
                drawLoading(buffer);
            } else {
                drawGame(buffer);
            }
            spritePal[9] = 0;
            this.graphics.drawImage(backBuffer, 0, 0, 0);
        } catch (Throwable e) {
        }
    }

    // 启动画面与分阶段加载资源
    private final void drawLoading(Graphics graphics) {
        // Each call moves the sequence on by at most one step. Stage 0 draws the splash, stage 1
        // waits more than 10 ticks, stage 2 draws the logo, and stage 3 loads assets over three
        // frames.
        if (loadStage == 0) {
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
            graphics.drawImage(splashImage, this.getWidth() / 2, this.getHeight() / 2, 3);
            loadStage++;
            splashTicks = 0;
        } else if (loadStage == 1) {
            // Nothing is redrawn in this stage, so the splash stays visible in the back buffer.
            if (splashTicks > 10) {
                loadStage++;
            }
        } else if (loadStage == 2) {
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
            graphics.drawImage(logoImage, this.getWidth() / 2, this.getHeight() / 2, 3);
            loadStage++;
            splashTicks = 0;
        } else if (loadStage == 3) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
            graphics.setColor(43775);
            graphics.drawString("加载中,请稍候...", spritePal[1] / 2,
                    spritePal[2] - 20 - (font.getHeight() >> 1), 17);
            graphics.setColor(16777215);
            graphics.drawRect(8, 101 + (spritePal[2] - 208) / 2, 157, 10);
            // Assets 0–6, then 9–14, then 7 load on three separate frames, and the percentage is
            // updated after each group.
            if (loadStep == 0) {
                for (int i = 0; i < 7; i++) {
                    loadAsset(i);
                }
                loadPercent = 30;
                loadStep++;
            } else if (loadStep == 1) {
                for (int i = 9; i < 15; i++) {
                    loadAsset(i);
                }
                loadPercent = 60;
                loadStep++;
            } else if (loadStep == 2) {
                loadAsset(7);
                loadPercent = 90;
                loadStep++;
            }
            graphics.setColor(0);
            // The text strip below the bar is cleared before the new percentage is drawn; `(204 −
            // 208) / 2` = -2 moves both up by two pixels.
            graphics.fillRect(0, 105 + (spritePal[2] - 208) / 2 + 9, 176, 20);
            graphics.setColor(43775);
            graphics.drawString(new StringBuffer().append(loadPercent).append("%").toString(), spritePal[1] / 2,
                    105 + (spritePal[2] - 208) / 2 + 9, 17);
            // The bar fills 153 pixels at 100%; at 90% it is 90 × 153 / 100 = 137.
            graphics.fillRect(10, 105 + (spritePal[2] - 208) / 2, loadPercent * 153 / 100, 3);
            // After the third group, the splash images are released so the main loop can start.
            if (loadStep == 3) {
                loading = false;
                logoImage = null;
                splashImage = null;
                System.gc();
            }
        }
        // Counts every call, including stage 3 frames, and is reset whenever a new image is drawn.
        splashTicks++;
    }

    /**
     * `serviceRepaints` blocks until `paint` has run, so each loop iteration completes a full
     * frame.
     */
    private final void flushScreen() {
        this.repaint();
        this.serviceRepaints();
    }

    // 只绘制图片中从 (srcX, srcY) 开始的一块区域
    private final void drawClipped(Graphics graphics, Image image, int x, int y, int width, int height, int srcX, int srcY) {
        // Draws the part of `image` that starts at (srcX, srcY) so that this point lands at (x,
        // y); a source point outside the image draws nothing.
        if (image == null) {
            return;
        }
        int imageWidth = image.getWidth();
        int imageHeight = image.getHeight();
        if (imageWidth > srcX && imageHeight > srcY) {
            // The region is trimmed to the image edge; for example, a 100-wide image with srcX 80
            // and width 40 draws 20 columns.
            if (srcX + width > imageWidth) {
                width = imageWidth - srcX;
            }
            if (srcY + height > imageHeight) {
                height = imageHeight - srcY;
            }
            graphics.setClip(x, y, width, height);
            // Shifting the whole image by the source offset while the clip is active shows only
            // the requested region.
            graphics.drawImage(image, x - srcX, y - srcY, 0);
            // The clip is reset to the full 176×204 screen so later drawing is not cut off.
            graphics.setClip(0, 0, spritePal[1], spritePal[2]);
        }
    }
}
