/*
 * Interprets a compact bytecode script that drives the game's dialogs, menus, movement, map edits,
 * stats and music, one instruction per call. The opcode byte sits at code[state[0]], and its
 * 16-bit operands follow at offsets 1, 3 and 5, each passed through resolveOperand. The int array
 * state is the interpreter's register file: state[0] is the program counter, state[15] receives
 * results, and state[3] marks an instruction that spans several frames. A true return makes the
 * caller stop until the next frame, so the same instruction runs again; false lets it go on to the
 * next instruction.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public final class GameScreen extends Canvas implements Runnable, PlayerListener {
	public Graphics backBuffer2 = backBuffer.getGraphics();
	public Graphics screenGraphics;
	/**
	 * Shared by every GameScreen instance because it is static; starts at 200.
	 */
	public static int gold = 200;
	public boolean dialogOpen = false;
	public int dialogStep = 0;
	public boolean paused = false;
	public boolean repaintNeeded = false;
	public int selectedIndex = -1;
	public boolean actionPending = false;
	public int counter = 0;
	private boolean musicOn;
	public static int[] spriteIds;
	public static int[][][] levelData2;
	public static int[][] animTable;
	public static int[][] moveDeltas;
	public static int[] bounceOffsets;
	public boolean busy;
	public Random random;
	public boolean busy2;
	public boolean stateFlag;
	public int lineHeight;
	public int textOffset;
	public int flashColorIndex;
	public int flashTimer;
	public int borderSize;
	public int endDelay;
	public int dialogCount;
	public int savedDialogCount;
	public int tileColumn;
	public int[] hpValues;
	public int callStackSize;
	public int gridW;
	public int[] flagTable;
	public int unitCount;
	public Unit[] units;
	public int battleState;
	public int activeUnit;
	public boolean active;
	public int fadeTimer;
	public int resultX;
	public int pauseTimer;
	public boolean choosing;
	public boolean autoPlay;
	public boolean menuOpen;
	public int stage;
	/**
	 * Register file shared with the script: [0] program counter, [3] multi-frame flag, [15]-[17]
	 * results, [40] screen mode, [42] map-cursor result, [43] and [44] panel selectors, [45] and
	 * [46] a mode and its counter, [47]-[52] six slots.
	 */
	public int[] state;
	public int[] heap;
	public int heapSize;
	public byte[] code;
	public String[] strings;
	public int[] constants;
	public int callDepth;
	public int[] callStack;
	/**
	 * Step counter for the four-frame walk animation of the movement opcodes; reset to 0 when a
	 * step begins.
	 */
	public int reserved;
	public int scrollX;
	public int[] indexMap;
	public int[] drawOrder;
	public int[] layerOrder;
	public int scrollY;
	/**
	 * Grid of 31 columns by 13 rows, stored column by column, so cell (x, y) is at x * 13 + y.
	 */
	public int[] gridItems;
	public int craftSlotCount;
	public int[] itemIds;
	public int[] itemOffsets;
	public int[] itemFlags;
	public int[] itemNames;
	public int attackCount;
	public int menuIndex = 0;
	public boolean repaintPending = false;
	private static WizFan_7610 midlet;
	private int[] screenSize;

	// Executes the script instruction at state[0]; returns true when execution should stop for now.
	private boolean runScriptOp() {
		int op;
		// The stored byte is read unsigned and shifted down by 19, so byte 19 is case 0. Each
		// instruction's length is 1 plus 2 per operand, which is why advancePc is passed 1, 3, 5
		// or 7.
		switch (op = (this.code[this.state[0]] & 0xFF) - 19) {
		case 0:
			// Skips one operand and does nothing else.
			this.advancePc(3);
			return false;
		case 1:
			this.stopAllPlayers();
			midlet.exitApp();
			return true;
		case 2:
			// The counter moves past this instruction before saving, so the saved state already
			// points at the next instruction.
			this.advancePc(1);
			return this.saveRecords(this.state);
		case 3:
			return this.sendSlot();
		case 4:
			this.advancePc(1);
			return this.loadRecords(this.state);
		case 5:
			return this.receiveSlot();
		case 6: {
			int maximum = this.resolveOperand(this.readInt16(this.state[0] + 1 + 0));
			// A zero bound would make the modulo throw ArithmeticException, so the result is
			// simply 0 then.
			if (maximum == 0) {
				this.state[15] = 0;
			} else {
				// The remainder keeps the sign of nextInt, so absValue folds it back. For example,
				// nextInt -17 with bound 5 gives -2, and the result is 2. A result always lies
				// between 0 and |bound| - 1.
				this.state[15] = this.absValue(this.random.nextInt() % maximum);
			}

			this.advancePc(3);
			return false;
		}
		case 7:
			return this.loadItemTable();
		case 8:
			return this.loadRecipeTable();
		case 9:
			return this.loadSaleTable();
		case 10: {
			int x = this.resolveOperand(this.readInt16(this.state[0] + 1 + 0));
			int y = this.resolveOperand(this.readInt16(this.state[0] + 1 + 2));
			// Anything outside the 31 by 13 grid yields -1 instead of an index error. For example,
			// (2, 5) reads index 31.
			if (x < 0 || x >= 31 || y < 0 || y >= 13) {
				this.state[15] = -1;
			} else {
				this.state[15] = this.gridItems[x * 13 + y];
			}

			this.advancePc(5);
			return false;
		}
		case 11: {
			int next = this.resolveOperand(this.readInt16(this.state[0] + 1 + 0));
			// Modes outside 0 to 4 are ignored, but the instruction is still consumed.
			if (next >= 0 && next < 5) {
				this.setState(next);
			}

			this.advancePc(3);
			return false;
		}
		case 12:
			// First frame: arms the wait and switches to mode 1. Later frames poll keys, and the
			// method returns true until one of them matters.
			if (this.state[3] == 0) {
				this.state[3] = 1;
				if (this.state[40] != 1) {
					this.setState(1);
				}
			} else {
				if (this.isConfirmPressed()) {
					this.dialogOpen = false;
					this.dialogStep = 0;
					this.paused = false;
					this.repaintNeeded = false;
					this.resetKeys();
					// endDelay chooses the effect: 6 sends a request built from the payment fields
					// to the platform and exits, 4 and 3 toggle a speed setting unless
					// repaintPending is set, and 2 restarts. Any other value is written to
					// state[15].
					if (this.endDelay == 6) {
						try {
							System.out.println(String.valueOf(WizFan_7610.payment.sending) + WizFan_7610.payment.textPositions);
							((MIDlet) midlet).platformRequest(String.valueOf(WizFan_7610.payment.sending) + WizFan_7610.payment.textPositions);
							midlet.exitApp();
						} catch (Exception e) {
						}
						return true;
					}
					if (this.endDelay == 4) {
						if (!this.repaintPending) {
							this.toggleSpeed();
						}
						return true;
					}
					if (this.endDelay == 3) {
						if (!this.repaintPending) {
							this.toggleAltSpeed();
						}
						return true;
					}
					if (this.endDelay == 2) {
						this.restart();
						return true;
					}
					this.state[15] = this.endDelay;
					this.state[3] = 0;
					this.advancePc(1);
					return false;
				}
				if (this.isUpPressed()) {
					this.resetKeys();
					if (this.endDelay == 6) {
						try {
							System.out.println(String.valueOf(WizFan_7610.payment.sending) + WizFan_7610.payment.textPositions);
							((MIDlet) midlet).platformRequest(String.valueOf(WizFan_7610.payment.sending) + WizFan_7610.payment.textPositions);
							midlet.exitApp();
						} catch (Exception e) {
						}
						return true;
					}
					if (this.endDelay == 4) {
						if (!this.repaintPending) {
							this.toggleSpeed();
						}
						return true;
					}
					if (this.endDelay == 3) {
						if (!this.repaintPending) {
							this.toggleAltSpeed();
						}
						return true;
					}
					if (this.endDelay == 2) {
						this.restart();
						return true;
					}
					this.state[3] = 0;
					this.advancePc(1);
					// Up leaves the same special values, but it reports only 5 and reports 0 for
					// anything else.
					if (this.endDelay == 5) {
						this.state[15] = this.endDelay;
					} else {
						this.state[15] = 0;
					}
					return false;
				}
				if (this.isDownPressed()) {
					this.repaintPending = false;
					this.menuIndex = 0;
					this.resetKeys();
					this.state[3] = 0;
					this.advancePc(1);
					// Down reports -2 and forces mode 1 on the next run of this instruction.
					this.state[15] = -2;
					this.state[40] = 1;
					return false;
				}
			}

			return true;
		case 13:
			if (this.state[3] == 0) {
				this.state[3] = 1;
				if (this.state[40] != 4) {
					this.setState(4);
				}
			} else {
				this.moveMapCursor();
				if (this.isConfirmPressed() || this.isUpPressed()) {
					this.resetKeys();
					// Returns the cell the map cursor was on, which moveMapCursor keeps in
					// state[42].
					this.state[15] = this.state[42];
					this.state[3] = 0;
					this.advancePc(1);
					return false;
				}
			}

			return true;
		case 14:
			if (this.menuOpen) {
				if (this.state[3] == 0) {
					this.state[3] = 1;
					this.state[40] = 11;
					// dialogCount is set aside while the menu is open and restored when Down
					// closes it. dialogStep is stepped back by one on every exit path.
					this.savedDialogCount = this.dialogCount;
					this.dialogCount = 0;
				} else if (this.isDownPressed()) {
					this.menuOpen = false;
					this.menuIndex = 0;
					this.resetKeys();
					this.state[3] = 0;
					this.state[40] = 3;
					this.advancePc(1);
					this.dialogCount = this.savedDialogCount;
					this.dialogStep--;
					return false;
				}

				return true;
			} else {
				if (this.state[3] == 0) {
					this.state[3] = 1;
					this.state[40] = 3;
					this.choosing = true;
				} else if (this.isDownPressed()) {
					this.choosing = false;
					this.busy2 = true;
					this.resetKeys();
					this.state[3] = 0;
					this.advancePc(1);
					this.dialogStep--;
					return false;
				}

				// Flushes the screen on every waiting frame while the choice is pending.
				this.flushScreen();
				return true;
			}
		case 15:
			if (this.state[3] == 0) {
				this.state[3] = 1;
				// Turns the operand into a countdown; each frame removes 1000 / screenSize[6]. For
				// example, an operand of 2000 gives 100, and with screenSize[6] = 50 the wait
				// lasts five frames.
				this.stage = this.resolveOperand(this.readInt16(this.state[0] + 1 + 0)) / 20;
			} else {
				this.stage -= 1000 / this.screenSize[6];
				if (this.stage <= 0) {
					this.stage = 0;
					this.state[3] = 0;
					this.advancePc(3);
					return false;
				}
			}

			return true;
		case 16:
			if (this.state[3] == 0) {
				this.state[3] = 1;
			} else {
				// 999 means that no key was seen. The checks run in a fixed order, so when several
				// keys are down the last match wins: Down (-2) beats Up (-1), which beats the
				// others.
				this.state[15] = 999;
				if (this.isConfirmPressed()) {
					this.state[15] = 0;
				}

				if (this.isCancelPressed()) {
					this.state[15] = 1;
				}

				if (this.isLeftPressed()) {
					this.state[15] = 2;
				}

				if (this.isPrevPressed()) {
					this.state[15] = 3;
				}

				if (this.isNextPressed()) {
					this.state[15] = 4;
				}

				if (this.isUpPressed()) {
					this.state[15] = -1;
				}

				if (this.isDownPressed()) {
					this.state[15] = -2;
				}

				if (this.state[15] != 999) {
					this.state[3] = 0;
					this.advancePc(1);
					return false;
				}
			}

			return true;
		case 17:
			if (this.state[3] == 0) {
				this.state[3] = 1;
				this.active = true;
			} else {
				// Waits on battleState. Up while it is 0 leaves with -1. States 1 and 2 copy
				// fadeTimer, resultX and pauseTimer into state[15] to state[17]. State 6 reports
				// 400 plus the active unit's kind, and state 8 reports 999.
				if (this.battleState == 0 && this.isUpPressed()) {
					this.active = false;
					this.resetKeys();
					this.state[15] = -1;
					this.state[3] = 0;
					this.advancePc(1);
					this.paused = true;
					this.dialogStep = 0;
					return false;
				}

				if (this.battleState == 1 || this.battleState == 2) {
					this.active = false;
					this.state[15] = this.fadeTimer;
					this.state[16] = this.resultX;
					this.state[17] = this.pauseTimer;
					this.state[3] = 0;
					this.advancePc(1);
					this.busy2 = true;
					return false;
				}

				if (this.battleState == 6) {
					this.active = false;
					this.state[15] = 400 + this.units[this.activeUnit].kind;
					this.state[3] = 0;
					this.advancePc(1);
					this.busy2 = true;
					return false;
				}

				if (this.battleState == 8) {
					this.active = false;
					this.state[15] = 999;
					this.state[3] = 0;
					this.advancePc(1);
					return false;
				}
			}

			// Clears paused on every frame the battle is still running.
			this.paused = false;
			return true;
		case 18:
			this.pushDialog();
			this.advancePc(1);
			return false;
		case 19:
			this.showDialog(17, "", -1, this.resolveOperand(this.readInt16(this.state[0] + 1 + 0)), this.resolveOperand(this.readInt16(this.state[0] + 1 + 2)) + 12, 0, 0,
					true, true);
			this.advancePc(5);
			return false;
		case 20:
			this.showDialog(17, "", -1, 0, 12, this.screenSize[1] / 2, 51, false, false);
			this.advancePc(1);
			return false;
		case 21:
			// The y position is half of screenSize[2] and the height is one text line plus 4.
			this.showDialog(17, "", -1, 0, this.screenSize[2] / 2, this.screenSize[1] / 2, this.lineHeight + 4, false, false);
			this.advancePc(1);
			return false;
		case 22:
			this.popDialog();
			this.advancePc(1);
			return false;
		case 23:
			this.state[15] = this.dialogCount;
			this.advancePc(1);
			return false;
		case 24:
			this.autoPlay = true;
			this.advancePc(1);
			return false;
		case 25:
			this.autoPlay = false;
			this.advancePc(1);
			return false;
		case 26:
			return this.confirmChoice();
		case 27:
		case 28:
		case 29:
		case 30:
		case 31:
		case 32:
		case 33:
		case 34:
		case 35:
		case 36:
			// Opcodes 27 to 36 pick page op - 27, from 0 to 9, in state[44]. In mode 3, opcode 27
			// also returns state[43] from 6 to 0, and any other opcode in the group moves it from
			// 0 to 6. For example, opcode 30 selects page 3. busy2 is raised only when a value
			// really changes.
			if (this.state[40] == 3) {
				if (this.state[43] == 6 && op == 27) {
					this.state[43] = 0;
					this.busy2 = true;
				} else if (this.state[43] == 0 && op != 27) {
					this.state[43] = 6;
					this.busy2 = true;
				}
			}

			if (this.state[44] != op - 27) {
				this.state[44] = op - 27;
				this.busy2 = true;
			}

			return this.confirmChoice();
		case 37: {
			String text = "";
			// The operand indexes strings directly and is not passed through resolveOperand.
			text += this.strings[this.readInt16(this.state[0] + 1 + 0)];
			this.showDialogAt(this.topPanelIndex(), 17, text, -1);
			this.advancePc(3);
			return false;
		}
		case 38: {
			String text = "";
			text += this.strings[this.readInt16(this.state[0] + 1 + 0)];
			this.refreshDialogText(this.topPanelIndex(), text);
			this.advancePc(3);
			return false;
		}
		case 39: {
			String text = "";
			int value = this.resolveOperand(this.readInt16(this.state[0] + 1 + 0));
			text += value;
			this.refreshDialogText(this.topPanelIndex(), text);
			this.advancePc(3);
			return false;
		}
		case 40: {
			String text = "";
			// The resolved value is mapped through indexMap before the string lookup.
			text += this.strings[this.indexMap[this.resolveOperand(this.readInt16(this.state[0] + 1 + 0))]];
			this.refreshDialogText(this.topPanelIndex(), text);
			this.advancePc(3);
			return false;
		}
		case 41: {
			int slot = this.resolveOperand(this.readInt16(this.state[0] + 1 + 0));

			// Only the first entry whose id matches is used. If none matches, the panel text is
			// left as it was.
			for (int i = 0; i < this.craftSlotCount; ++i) {
				if (this.itemIds[i] == slot) {
					String text = "";
					text += this.strings[this.itemNames[i]];
					if (this.itemOffsets[i] >= 0) {
						// An offset of 0 or more is shown one higher with "F" after it, and a
						// negative one as "B" followed by its magnitude. For example, 2 gives "3F"
						// and -1 gives "B1".
						text += this.itemOffsets[i] + 1;
						text += "F";
					} else {
						text += "B";
						text += -this.itemOffsets[i];
					}

					this.refreshDialogText(this.topPanelIndex(), text);
					break;
				}
			}

			this.advancePc(3);
			return false;
		}
		case 42:
		case 43:
		case 44:
		case 45:
		case 46:
		case 47:
		case 48:
		case 49:
		case 50:
		case 51:
		case 52:
			// Five groups of eleven opcodes each map to a count from 2 to 12 plus one pattern of
			// three flags. For example, opcode 57 calls showChoiceMenu(6, false, true, false).
			return this.showChoiceMenu(2 + (op - 42), false, false, false);
		case 53:
		case 54:
		case 55:
		case 56:
		case 57:
		case 58:
		case 59:
		case 60:
		case 61:
		case 62:
		case 63:
			return this.showChoiceMenu(2 + (op - 53), false, true, false);
		case 64:
		case 65:
		case 66:
		case 67:
		case 68:
		case 69:
		case 70:
		case 71:
		case 72:
		case 73:
		case 74:
			return this.showChoiceMenu(2 + (op - 64), true, false, false);
		case 75:
		case 76:
		case 77:
		case 78:
		case 79:
		case 80:
		case 81:
		case 82:
		case 83:
		case 84:
		case 85:
			return this.showChoiceMenu(2 + (op - 75), true, true, false);
		case 86:
		case 87:
		case 88:
		case 89:
		case 90:
		case 91:
		case 92:
		case 93:
		case 94:
		case 95:
		case 96:
			return this.showChoiceMenu(2 + (op - 86), true, true, true);
		case 97: {
			int count = 0;

			// Counts how many of the six slots state[47] to state[52] hold the resolved operand.
			for (int i = 0; i < 6; ++i) {
				if (this.state[47 + i] == this.resolveOperand(this.readInt16(this.state[0] + 1 + 0))) {
					++count;
				}
			}

			this.state[15] = count;
			this.advancePc(1);
			return false;
		}
		case 98: {
			int count = 0;

			for (int i = 0; i < 6; ++i) {
				if (this.state[47 + i] != 0) {
					++count;
				}
			}

			this.state[15] = count;
			this.advancePc(1);
			return false;
		}
		case 99: {
			int count = 0;

			for (int i = 0; i < 6; ++i) {
				// Counts the slots whose value is 1, 2, 3 or 4.
				if (this.state[47 + i] == 1 || this.state[47 + i] == 2 || this.state[47 + i] == 3 || this.state[47 + i] == 4) {
					++count;
				}
			}

			this.state[15] = count;
			this.advancePc(1);
			return false;
		}
		case 100:
			return this.equipSlot();
		case 101:
			return this.selectSlot();
		case 102:
			return this.removeSlot();
		case 103:
			return this.buyItem();
		case 104:
			return this.sellItem();
		case 105:
			return this.rest();
		case 106:
			return this.checkRecipe();
		case 107:
			return this.craftItem();
		case 108:
			return this.useItem();
		case 109: {
			int gain = this.resolveOperand(this.readInt16(this.state[0] + 1 + 0));
			// Current HP is capped by state[19], and the first unit's hp is clamped to the same
			// range so the two stay in step.
			this.adjustStat(31, gain, 0, this.state[19]);
			if (this.unitCount > 0) {
				this.units[0].hp = this.clamp(this.units[0].hp + gain, 0, this.state[19]);
			}

			this.advancePc(3);
			return false;
		}
		case 110:
			// Same as above for the stat whose cap is state[20].
			this.adjustStat(32, this.resolveOperand(this.readInt16(this.state[0] + 1 + 0)), 0, this.state[20]);
			this.advancePc(3);
			return false;
		case 111:
			this.adjustStat(19, this.resolveOperand(this.readInt16(this.state[0] + 1 + 0)), 0, 999);
			this.advancePc(3);
			return false;
		case 112:
			this.adjustStat(20, this.resolveOperand(this.readInt16(this.state[0] + 1 + 0)), 0, 999);
			this.advancePc(3);
			return false;
		case 113:
			this.adjustStat(36, this.resolveOperand(this.readInt16(this.state[0] + 1 + 0)), 0, 999);
			this.advancePc(3);
			return false;
		case 114: {
			int amount = this.resolveOperand(this.readInt16(this.state[0] + 1 + 0));
			// The second operand picks the stat, counted from 23, and the range is 0 to 60. For
			// example, a second operand of 2 targets 25. The next opcode does the same starting at
			// 27.
			this.adjustStat(23 + this.resolveOperand(this.readInt16(this.state[0] + 1 + 2)), amount, 0, 60);
			this.advancePc(5);
			return false;
		}
		case 115: {
			int amount = this.resolveOperand(this.readInt16(this.state[0] + 1 + 0));
			this.adjustStat(27 + this.resolveOperand(this.readInt16(this.state[0] + 1 + 2)), amount, 0, 60);
			this.advancePc(5);
			return false;
		}
		case 116:
			if (this.tryLevelUp()) {
				this.state[15] = 1;
			} else {
				this.state[15] = 0;
			}

			this.advancePc(1);
			return false;
		case 117:
			if (this.unitCount > 0) {
				this.placeUnit(0, this.resolveOperand(this.readInt16(this.state[0] + 1 + 0)),
						this.resolveOperand(this.readInt16(this.state[0] + 1 + 2)));
				// The viewport follows only when a unit exists, but the script target is refreshed
				// either way.
				this.updateViewport();
			}

			this.refreshScriptTarget();
			this.advancePc(5);
			return false;
		case 118:
			// Facing codes, as the step opcodes show: 3 is up, 0 is down, 1 is left and 2 is
			// right.
			this.units[0].facing = 3;
			this.refreshScriptTarget();
			this.advancePc(1);
			return false;
		case 119:
			this.units[0].facing = 0;
			this.refreshScriptTarget();
			this.advancePc(1);
			return false;
		case 120:
			this.units[0].facing = 1;
			this.refreshScriptTarget();
			this.advancePc(1);
			return false;
		case 121:
			this.units[0].facing = 2;
			this.refreshScriptTarget();
			this.advancePc(1);
			return false;
		case 122:
			if (this.state[3] == 0) {
				this.units[0].facing = 3;
				// The grid position changes at once if the target tile is free, and then four
				// frames slide the sprite 3, 2, 2 and 2 pixels, 9 in total. If the tile is
				// blocked, the unit only turns, and the instruction ends on the same call.
				if (!this.isBlocked2(this.units[0].col, this.units[0].row - 1)) {
					this.state[3] = 1;
					this.reserved = 0;
					Unit unit;
					(unit = this.units[0]).row = unit.row - 1;
					this.refreshScriptTarget();
					return true;
				}

				this.advancePc(1);
				this.refreshScriptTarget();
				return false;
			} else {
				// reserved counts the slide frames. When it reaches 4, the flag is cleared and the
				// instruction is finished.
				if (this.reserved == 0) {
					this.units[0].offsetY -= 3;
				} else {
					this.units[0].offsetY -= 2;
				}

				++this.reserved;
				if (this.reserved >= 4) {
					this.state[3] = 0;
					this.advancePc(1);
					return false;
				}

				return true;
			}
		case 123:
			if (this.state[3] == 0) {
				this.units[0].facing = 0;
				if (!this.isBlocked2(this.units[0].col, this.units[0].row + 1)) {
					this.state[3] = 1;
					this.reserved = 0;
					Unit unit;
					(unit = this.units[0]).row = unit.row + 1;
					this.refreshScriptTarget();
					return true;
				}

				this.advancePc(1);
				this.refreshScriptTarget();
				return false;
			} else {
				if (this.reserved == 0) {
					this.units[0].offsetY += 3;
				} else {
					this.units[0].offsetY += 2;
				}

				++this.reserved;
				if (this.reserved >= 4) {
					this.state[3] = 0;
					this.advancePc(1);
					return false;
				}

				return true;
			}
		case 124:
			if (this.state[3] == 0) {
				this.units[0].facing = 1;
				if (!this.isBlocked2(this.units[0].col - 1, this.units[0].row)) {
					this.state[3] = 1;
					this.reserved = 0;
					Unit unit;
					(unit = this.units[0]).col = unit.col - 1;
					this.refreshScriptTarget();
					return true;
				}

				this.advancePc(1);
				this.refreshScriptTarget();
				return false;
			} else {
				if (this.reserved == 0) {
					this.units[0].offsetX -= 3;
				} else {
					this.units[0].offsetX -= 2;
				}

				++this.reserved;
				if (this.reserved >= 4) {
					this.state[3] = 0;
					this.advancePc(1);
					return false;
				}

				return true;
			}
		case 125:
			if (this.state[3] == 0) {
				this.units[0].facing = 2;
				if (!this.isBlocked2(this.units[0].col + 1, this.units[0].row)) {
					this.state[3] = 1;
					this.reserved = 0;
					Unit unit;
					(unit = this.units[0]).col = unit.col + 1;
					this.refreshScriptTarget();
					return true;
				}

				this.advancePc(1);
				this.refreshScriptTarget();
				return false;
			} else {
				if (this.reserved == 0) {
					this.units[0].offsetX += 3;
				} else {
					this.units[0].offsetX += 2;
				}

				++this.reserved;
				if (this.reserved >= 4) {
					this.state[3] = 0;
					this.advancePc(1);
					return false;
				}

				return true;
			}
		case 126:
			if (this.unitCount > 0) {
				int attackType = this.resolveOperand(this.readInt16(this.state[0] + 1 + 2));
				// Clamps the attack type to the range 0 to 2.
				attackType = this.clamp(attackType, 0, 2);
				this.applyDamage(0, this.resolveOperand(this.readInt16(this.state[0] + 1 + 0)), attackType);
			}

			this.refreshScriptTarget();
			this.advancePc(5);
			return false;
		case 127:
			if (this.unitCount > 0) {
				this.tryMerge(this.units[0].col, this.units[0].row);
			}

			this.advancePc(1);
			return false;
		case 128: {
			// Picks a random starting direction from 0 to 3, then tries all four neighbours in
			// turn. For example, a start of 2 tries the deltas in the order 2, 3, 0, 1. The first
			// summon that succeeds sets the result to 1.
			int dx = this.absValue(this.random.nextInt()) % 4;
			int unitKind = this.resolveOperand(this.readInt16(this.state[0] + 1 + 0));
			int col = this.resolveOperand(this.readInt16(this.state[0] + 1 + 2));
			int row = this.resolveOperand(this.readInt16(this.state[0] + 1 + 4));
			this.state[15] = 0;

			for (int i = 0; i < 4; ++i) {
				if (this.trySummon(unitKind, col + moveDeltas[(dx + i) % 4][0], row + moveDeltas[(dx + i) % 4][1])) {
					this.state[15] = 1;
					break;
				}
			}

			this.advancePc(7);
			return false;
		}
		case 129: {
			int unitKind = this.resolveOperand(this.readInt16(this.state[0] + 1 + 0));
			int col = this.resolveOperand(this.readInt16(this.state[0] + 1 + 2));
			int row = this.resolveOperand(this.readInt16(this.state[0] + 1 + 4));
			// Spawns only kinds 1 to 30, and only on a free tile. The result is 0 either way.
			if (1 <= unitKind && unitKind <= 30 && !this.isBlocked2(col, row)) {
				this.spawnUnit(unitKind, col, row, false);
			}

			this.state[15] = 0;
			this.advancePc(7);
			return false;
		}
		case 130: {
			int col = this.resolveOperand(this.readInt16(this.state[0] + 1 + 0));
			int row = this.resolveOperand(this.readInt16(this.state[0] + 1 + 2));

			// Marks every unit standing on the tile, not just the first one found.
			for (int i = 0; i < this.unitCount; ++i) {
				if (this.units[i].col == col && this.units[i].row == row) {
					this.units[i].marked = true;
				}
			}

			this.state[15] = 0;
			this.advancePc(5);
			return false;
		}
		case 131:
			this.state[15] = -1;
			if (this.unitCount > 0) {
				int tile = this.getTileKind(this.units[0].col, this.units[0].row);
				// Reports the tile kind under the first unit when it is 0 to 3, and -1 otherwise
				// or when no unit exists.
				if (tile == 0 || tile == 1 || tile == 2 || tile == 3) {
					this.state[15] = tile - 0;
				}
			}

			this.advancePc(1);
			return false;
		case 132: {
			int type = this.resolveOperand(this.readInt16(this.state[0] + 1 + 0));
			int x = this.resolveOperand(this.readInt16(this.state[0] + 1 + 2));
			int y = this.resolveOperand(this.readInt16(this.state[0] + 1 + 4));
			this.setTileType(type, x, y);
			// Marks the edited tile and the one above it.
			this.setMarker(x, y, true);
			this.setMarker(x, y - 1, true);
			this.advancePc(7);
			return false;
		}
		case 133:
			this.state[15] = 0;
			if (this.unitCount > 0) {
				int type = this.resolveOperand(this.readInt16(this.state[0] + 1 + 0));
				// Uses the tile that nextX and nextY return for the first unit.
				int col = this.nextX(0);
				int row = this.nextY(0);
				this.setTileType(type, col, row);
				this.setMarker(col, row, true);
				this.setMarker(col, row - 1, true);
			}

			this.advancePc(3);
			return false;
		case 134: {
			int flagId = this.resolveOperand(this.readInt16(this.state[0] + 1 + 0));
			int col = this.resolveOperand(this.readInt16(this.state[0] + 1 + 2));
			int row = this.resolveOperand(this.readInt16(this.state[0] + 1 + 4));
			this.state[15] = 0;
			// -1 stands for flag 39. Only 0 to 8, 14 and 15 are accepted, and state[15] tells
			// whether a flag was set.
			if (flagId == -1) {
				this.setTileFlag(39, col, row);
				this.state[15] = 1;
			} else if (flagId >= 0 && flagId <= 8 || flagId == 14 || flagId == 15) {
				this.setTileFlag(flagId, col, row);
				this.state[15] = 1;
			}

			this.advancePc(7);
			return false;
		}
		case 135: {
			this.state[15] = 0;
			if (this.unitCount > 0) {
				int flagId = this.resolveOperand(this.readInt16(this.state[0] + 1 + 0));
				int col = this.nextX(0);
				int row = this.nextY(0);
				if (flagId == -1) {
					this.setTileFlag(39, col, row);
					this.state[15] = 1;
				} else if (flagId >= 0 && flagId <= 8 || flagId == 14 || flagId == 15) {
					this.setTileFlag(flagId, col, row);
					this.state[15] = 1;
				}
			}

			this.advancePc(3);
			return false;
		}
		case 136: {
			int col = this.resolveOperand(this.readInt16(this.state[0] + 1 + 0));
			int row = this.resolveOperand(this.readInt16(this.state[0] + 1 + 2));
			this.setTileFlag(39, col, row);
			this.state[15] = 0;
			this.advancePc(5);
			return false;
		}
		case 137:
			this.setTileFlag(39, this.nextX(0), this.nextY(0));
			this.state[15] = 0;
			this.advancePc(1);
			return false;
		case 138: {
			int levelId = this.resolveOperand(this.readInt16(this.state[0] + 1 + 0));
			// The two level opcodes differ only in the boolean passed to loadLevel.
			this.loadLevel(levelId, true);
			this.advancePc(3);
			return false;
		}
		case 139: {
			int levelId = this.resolveOperand(this.readInt16(this.state[0] + 1 + 0));
			this.loadLevel(levelId, false);
			this.advancePc(3);
			return false;
		}
		case 140: {
			int toggle = this.resolveOperand(this.readInt16(this.state[0] + 1 + 0));
			if (this.state[43] != toggle) {
				this.state[43] = toggle;
				this.busy2 = true;
			}

			this.advancePc(3);
			return false;
		}
		case 141:
			this.state[43] = 0;
			this.advancePc(1);
			this.busy2 = true;
			return false;
		case 142: {
			int toggle = this.resolveOperand(this.readInt16(this.state[0] + 1 + 0));
			if (this.state[44] != toggle) {
				this.state[44] = toggle;
				this.busy2 = true;
			}

			this.advancePc(3);
			return false;
		}
		case 143:
			this.state[44] = 0;
			this.advancePc(1);
			this.busy2 = true;
			return false;
		case 144:
			this.state[43] = 0;
			this.state[44] = 0;
			this.advancePc(1);
			// Resets both panel selectors and clears all dialogs in one step.
			this.clearDialogs();
			this.busy2 = true;
			return false;
		case 145:
			// These four opcodes set the mode in state[45] to 0, 1, 2 or 3 and always restart its
			// counter in state[46].
			this.state[45] = 0;
			this.state[46] = 0;
			this.advancePc(1);
			return false;
		case 146:
			this.state[45] = 1;
			this.state[46] = 0;
			this.advancePc(1);
			return false;
		case 147:
			this.state[45] = 2;
			this.state[46] = 0;
			this.advancePc(1);
			return false;
		case 148:
			this.state[45] = 3;
			this.state[46] = 0;
			this.advancePc(1);
			return false;
		case 149:
			this.busy2 = true;
			// Shrinks the border by 10 pixels per frame down to 0, returning true until it gets
			// there.
			if (this.borderSize == 0) {
				this.state[3] = 0;
				this.advancePc(1);
				return false;
			} else {
				this.state[3] = 1;
				this.borderSize -= 10;
				if (this.borderSize < 0) {
					this.borderSize = 0;
				}

				return true;
			}
		case 150:
			this.busy2 = true;
			// Grows the border by 10 pixels per frame up to a quarter of screenSize[2]. For
			// example, 240 gives a limit of 60, which takes six frames from 0.
			if (this.borderSize == this.screenSize[2] / 4) {
				this.state[3] = 0;
				this.advancePc(1);
				return false;
			} else {
				this.state[3] = 1;
				this.borderSize += 10;
				if (this.borderSize > this.screenSize[2] / 4) {
					this.borderSize = this.screenSize[2] / 4;
				}

				return true;
			}
		case 151:
			// Each flash opcode picks a colour index and starts the flash timer at 1.
			this.flashColorIndex = 4;
			this.flashTimer = 1;
			this.advancePc(1);
			return false;
		case 152:
			this.flashColorIndex = 0;
			this.flashTimer = 1;
			this.advancePc(1);
			return false;
		case 153:
			this.flashColorIndex = 1;
			this.flashTimer = 1;
			this.advancePc(1);
			return false;
		case 154:
			this.flashColorIndex = 2;
			this.flashTimer = 1;
			this.advancePc(1);
			return false;
		case 155:
			this.flashColorIndex = 3;
			this.flashTimer = 1;
			this.advancePc(1);
			return false;
		case 156:
			this.flashColorIndex = 6;
			this.flashTimer = 1;
			this.advancePc(1);
			return false;
		case 157:
			this.flashColorIndex = 5;
			this.flashTimer = 1;
			this.advancePc(1);
			return false;
		case 158:
			// Skips two operands and does nothing else.
			this.advancePc(5);
			return false;
		case 159: {
			int musicId;
			if ((musicId = this.resolveOperand(this.readInt16(this.state[0] + 1 + 0))) >= 0 && musicId < 24) {
				this.handleSound(musicId, 2);
			}

			this.advancePc(3);
			return false;
		}
		case 160: {
			int musicId = this.resolveOperand(this.readInt16(this.state[0] + 1 + 0));
			int isPlaying = this.currentPlayerTrack();
			// Plays tracks 0 to 23 only, and only when that track is not already the current one,
			// so the music is not restarted.
			if (musicId >= 0 && musicId < 24 && isPlaying != musicId) {
				this.handleSound(musicId, 2);
			}

			this.advancePc(3);
			return false;
		}
		case 161: {
			int musicId = 0;
			// Skips one operand without acting on it.
			this.advancePc(3);
			return false;
		}
		case 162:
			this.stopAllPlayers();
			this.advancePc(1);
			return false;
		case 163:
			this.state[15] = -1;

			// Reports the index of the current track, or -1 when it is outside 0 to 23.
			for (int i = 0; i < 24; ++i) {
				if (this.currentPlayerTrack() == i) {
					this.state[15] = i;
					break;
				}
			}

			this.advancePc(1);
			return false;
		case 164:
			this.advancePc(1);
			return false;
		case 165:
			if (this.musicOn) {
				// Gives the script the music setting as 1 or 0.
				this.state[15] = 1;
			} else {
				this.state[15] = 0;
			}

			this.advancePc(1);
			return false;
		default:
			return false;
		}
	}

}
