import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements GameConstants, Runnable, PlayerListener {

	private static final String backgroundPaths[] = { "/bg4.png", "/bg1.png",
			"/bg3.png", "/bg5.png", "/bg3.png", "/bg4.png" };
	public static GameCanvas instance = null;
	public Random random;
	private volatile Thread gameThread = null;
	public static short screenWidth = 176;
	public static short screenHeight = 208;
	private static int gridSpanX = 0;
	private static int fontHeight = 0;
	private static SpriteSheet sheet = null;
	private static SpriteSheet itemSheet = null;
	private DeviceInfo controller;
	private int boxBounds[];
	private boolean awaitingInput;
	public static int lives;
	private int angles2[];
	private short sinTable[];
	/**
	 * 10 fraction bits, so 1024 stands for one pixel.
	 */
	private int fixedShift = 10;
	private int frameTable[][];
	private int frameSizes[][];
	private int hudRow;
	private int cellWidth;
	private int cellHeight;
	/**
	 * Left, top, right, bottom, width and height of the player, all in fixed point.
	 */
	private int bounds[] = { 0, 0, 0, 0, 0, 0 };
	private int speeds[];
	private int baseSpeed;
	private int speedShift;
	private int columnCounts[];
	private int rowCounts[];
	private boolean active4[];
	private boolean cellFilled[];
	private long deltaTime;
	private int objectGrid[][];
	private int activeCount;
	private int activeCharacters;
	private int cells[][];
	private boolean alive[];
	private boolean objectVisible[];
	private boolean objectFlags[];
	private int angle;
	public static int gameState;
	private int objectData[][];
	private int effectFrames[];
	private int effectFlags[];
	private int tileIndex;
	public int buttonSelection[][];
	private int startCount = defaultStartCount;
	private int initialTimer = 10000;
	private int remainingTime = initialTimer;
	private int tickDelay = 333;
	private int blockGrid[][];
	private int decorCount;
	private int comboCounter;
	private boolean edgeLeft;
	private boolean edgeRight;
	private boolean clipRight;
	private int focusIndex;
	private boolean timerRunning;
	public int animTable[];
	private int actionPoints;
	private int chestOpenCount;
	private int hudLayout[][];
	private boolean colCurrent[];
	private int lifeCount;
	private boolean comboActive;
	private boolean comboCooldown;
	private boolean fireReady;
	private boolean hasTargets;
	private int exitPoints[][];
	private int zoomProgress;
	private boolean transitionFlag;
	private boolean waterTouched;
	private boolean pendingReset = false;
	private int moveEntry[][];
	private int touchClear;
	private boolean leftActive;
	public boolean activeChoices[];
	private static String statusText;
	private static long elapsedMillis;
	private static long remainingMs;
	private int gapBase;
	private boolean bossActive;
	private boolean autoFire;
	private static int itemData[][];
	private static int itemOffset;
	private int fieldOffset;
	private int labelIndex = 0;
	private int labelCount;
	private int levelIndex;
	public int selectedIndex;
	private int objectAnchors[][];
	public int backgroundGrid[][];
	public int foregroundGrid[][];
	public int overlayGrid[][];

	/**
	 * Builds the end-of-level summary text, adds the earned bonuses to the
	 * points and stores the best result of the current level.
	 */
	private String buildStatusText() {
		long time = 0L;
		String s = GameUtils.getText(18) + ":\n"
				+ actionPoints + "\n";
		if (controller.bonusCount == 0) {
			formatElapsedTime();
			s += GameUtils.getText(28) + ":\n"
					+ statusText + "\n";
			if (transitionFlag) {
				// With time left this counts elapsed seconds, otherwise the seconds under 120; 90
				// s without time left gives 30, times 20 is 600.
				time = remainingMs > 0 ? elapsedMillis / 1000 : 120 - elapsedMillis / 1000;
			} else if (waterTouched) {
				time = 0;
			}
			if (time < 0) {
				time = 0;
			} else {
				time = remainingMs > 0 ? 100 * time : 20 * time;
			}
			if (transitionFlag) {
				s += GameUtils.getText(31) + ":\n" + time + "\n";
			}
			if (chestOpenCount > 0) {
				s += GameUtils.getText(68) + ":\n" + chestOpenCount + "*25\n";
			}
		}

		if (controller.bonusCount > 0) {
			s += GameUtils.getText(27) + ":\n" + controller.bonusCount + "*1000\n";
		}
		actionPoints = actionPoints + ((int) time + 25 * chestOpenCount + 1000 * controller.bonusCount);

		// points already credited to the earlier levels
		int arraySum = 0;
		// animTable holds each level's share, so the sum of earlier levels is subtracted and the
		// stored best is only ever raised.
		for (int i = 0; i < levelIndex; i++) {
			arraySum += animTable[i];
		}
		if (animTable[levelIndex] < (actionPoints - arraySum)) {
			animTable[levelIndex] = actionPoints - arraySum;
		}

		s += "\n" + GameUtils.getText(19) + ":\n" + actionPoints;
		centerLabel(1, actionPoints);
		return s;
	}

	/**
	 * Joins the texts of the passed items into one string, sorts the items by
	 * text width (widest first) and computes the box that holds them.
	 * 
	 * @param items
	 * @return
	 */
	private String layoutMenu(short[] items) {
		labelIndex = 0;
		labelCount = items.length;
		String s = GameUtils.getText(items[0]);
		for (int i = 1; i < labelCount; i++) {
			s += '\n' + GameUtils.getText(items[i]);
		}
		for (int i = 0; i < labelCount; i++) {
			// Sorts the caller's array in place, widest text first; the returned string keeps the
			// original order.
			for (int j = i; j < labelCount; j++) {
				if (GameUtils.textWidth(GameUtils.getText(items[i]), (byte) 0) < GameUtils.textWidth(GameUtils.getText(items[j]), (byte) 0)) {
					short temp = items[i];
					items[i] = items[j];
					items[j] = temp;
				}
			}
		}

		// calculate bounds of box that should hold all items
		int width = GameUtils.textWidth(GameUtils.getText(items[0]), (byte) 0);
		// A font height of 14 gives a border of 6; a widest text of 100 on a 176 wide screen gives
		// x 26 and width 124.
		int border = (-1 + (fontHeight >> 1));
		boxBounds = new int[] { ((screenWidth - width) >> 1) - (border << 1), 0, width + (border << 2),
				gridSpanX + border };
		return s;
	}

	/**
	 * Calculates the bounds of the player sprite, either centered on the
	 * screen or kept around its current center.
	 * 
	 * @param knife
	 */
	private void layoutBounds(boolean knife) {
		cellWidth = GameUtils.frameSize(sheet, 139 + comboCounter, 0) << fixedShift;
		int height = GameUtils.frameSize(sheet, 139 + comboCounter, 1) << fixedShift;

		if (knife) {
			bounds[0] = ((screenWidth << fixedShift) - cellWidth) >> 1;
			// Fixed point with fixedShift fraction bits; the right edge rounds up for odd widths.
			bounds[2] = (((screenWidth << fixedShift) + cellWidth - 1) >> 1);
		} else {
			// Keeps the old center, so bounds[4] must still hold the old width here; it is
			// overwritten last.
			bounds[0] = bounds[0] + (bounds[4] >> 1) - (cellWidth >> 1);
			bounds[2] = bounds[0] + cellWidth;
		}
		cellHeight = height / 3;
		// The sprite bottom sits two thirds of gapBase above the screen bottom.
		bounds[1] = ((screenHeight - (2 * gapBase) / 3) << fixedShift) - height;
		bounds[3] = bounds[1] + height;
		bounds[4] = cellWidth;
		bounds[5] = height;
	}

	/**
	 * Adds an entry to the list of effects, placed on an object, on the
	 * controller area or, for type 17, randomly around a matching item.
	 * 
	 * @param objectA
	 * @param effectB
	 */
	private void placeEntry(int objectA, int effectB) {
		int a = 0;
		int b = 0;
		int y = 0;

		if (effectB == 0) {
			a = objectGrid[objectA][8];
			b = objectGrid[objectA][1];
			y = objectGrid[objectA][2];
		} else if (effectB == 1) {
			a = objectA;
			b = controller.bounds[1] + (controller.bounds[3] >> 1);
			y = controller.bounds[2] + (controller.bounds[4] >> 1);
		}

		int w;
		int h;
		if (effectB == 17) {
			a = effectB;
			w = GameUtils.frameSize(sheet, effectFrames[a - 1], 0) << fixedShift;
			h = GameUtils.frameSize(sheet, effectFrames[a - 1], 1) << fixedShift;
		} else {
			w = GameUtils.frameSize(itemSheet, effectFrames[a - 1], 0) << fixedShift;
			h = GameUtils.frameSize(itemSheet, effectFrames[a - 1], 1) << fixedShift;
		}

		objectData[tileIndex][0] = a;
		int offsetX = 0;
		int offsetY = 0;

		if (effectB == 17) {
			if (itemOffset > 0) {
				for (int i = 0; i < itemOffset; i++) {
					int obj[] = itemData[i];
					if (obj != null && obj[0] == objectA) {
						if ((obj[1] == 35) || (obj[1] == 36) || (obj[1] == 37)) {
							int tmp = (obj[4] - obj[2]) >> 1;
							// Random x from half an item width left of the item to half a width
							// right of it, y from one item height above down to its bottom.
							b = GameUtils.randomBetween(obj[2] - tmp, obj[2] + tmp * 3);
							y = GameUtils.randomBetween(obj[3] - (obj[5] - obj[3]), obj[5]);
						}
					}
				}
			}
		} else if (effectB == 1) {
			offsetX = w >> 1;
			offsetY = h >> 1;
		} else {
			// Half the difference between the button and frame width, in fixed point, centers the
			// frame on the button.
			offsetX = (buttonSelection[objectAnchors[objectA][2]][1] - (w >> fixedShift)) << (fixedShift - 1);
			offsetY = (buttonSelection[objectAnchors[objectA][2]][6] - (h >> fixedShift)) << (fixedShift - 1);
		}

		// Entries of type 19 keep the bounds already in this slot.
		if (objectData[tileIndex][0] != 19) {
			objectData[tileIndex][1] = b + offsetX;
			objectData[tileIndex][2] = y + offsetY;
			objectData[tileIndex][3] = b + offsetX + w;
			objectData[tileIndex][4] = y + offsetY + h;
			objectData[tileIndex][5] = y + offsetY;
		}
		// No capacity check; callers keep tileIndex below the length of objectData.
		tileIndex++; // move to next slot
	}

	/**
	 * Removes an entry from the list of effects, shifting the following
	 * entries down.
	 * 
	 * @param objectA
	 */
	private void removeEntry(int objectA) {
		for (int i = objectA + 1; i < tileIndex; i++) {
			for (int j = 0; j < 6; j++) {
				objectData[i - 1][j] = objectData[i][j];
				effectFlags[i - 1] = effectFlags[i];
			}
		}
		tileIndex--;
		// Only the flag of the freed last slot is cleared; its objectData row keeps old values.
		effectFlags[tileIndex] = 0;
	}

	/**
	 * Launches the given number of objects from the player position, at most
	 * seven at once. A single object gets the current angle, several ones are
	 * spread over the quarter circle.
	 * 
	 * @param costCount
	 * @param inputEnabled
	 * @param pendingReset
	 */
	public final void spawnItems(int costCount, boolean inputEnabled, boolean pendingReset) {
		for (int i = 0; i < costCount; i++) {
			if (activeCharacters < 7) {
				int actCars = -1;
				// get 1st free pos
				while (alive[++actCars]) {
				}
				speeds[actCars] = baseSpeed;
				frameSizes[actCars][1] = 1;
				frameSizes[actCars][0] = frameTable[0][0] >> 1;
				cellFilled[actCars] = false;
				if (costCount == 1) {
					angles2[actCars] = angle;
				} else {
					active4[actCars] = false;
					// Integer spread over the quarter circle; 3 objects get 90 / 5 = 18, so 18, 36
					// and 54.
					angles2[actCars] = (i + 1) * (90 / (costCount + 2));
				}
				// frameSizes[][0] is half the frame, so [1],[2] is the top left, [3],[4] the
				// center and [5],[6] the bottom right.
				cells[actCars][1] = bounds[0] + (cellWidth >> 1) - frameSizes[actCars][0];
				cells[actCars][2] = bounds[1] - (frameSizes[actCars][0] << 1);
				cells[actCars][7] = exitPoints[0][1];
				cells[actCars][8] = 0;

				cells[actCars][3] = cells[actCars][1] + frameSizes[actCars][0];
				cells[actCars][4] = cells[actCars][2] + frameSizes[actCars][0];
				cells[actCars][5] = cells[actCars][3] + frameSizes[actCars][0];
				cells[actCars][6] = cells[actCars][4] + frameSizes[actCars][0];
				cells[actCars][9] = 0;
				// speed components from the angle tables
				columnCounts[actCars] = (speeds[actCars] * cosTable[angles2[actCars]]) >> speedShift;
				rowCounts[actCars] = (speeds[actCars] * sinTable[angles2[actCars]]) >> speedShift;
				alive[actCars] = true;
				objectFlags[actCars] = !inputEnabled;
				objectVisible[actCars] = true;
				activeCharacters++;
				// one past the last used slot
				int last = 7;
				while (!alive[--last]) {
				}
				activeCount = last + 1;
				fieldOffset = (GameUtils.frameSize(sheet, 261, 0) << (fixedShift + 1));
			}
		}

		this.pendingReset = false;
		if (inputEnabled) {
			fireReady = false;
		}
	}

	/**
	 * Frees the slot of an object. When the last object is gone, a life is
	 * taken (or the screen 4 is shown) and the player is reset.
	 * 
	 * @param slot
	 * @param state
	 */
	public final void releaseSlot(int slot, boolean state) {
		autoFire = false;
		bossActive = false;
		alive[slot] = false;
		objectFlags[slot] = true;
		// Only the last remaining object costs a life; with none left screen 4 is shown.
		if (--activeCharacters == 0) {
			hasTargets = true;
			timerRunning = false;
			if (lifeCount > 0) {
				lifeCount--;
			} else {
				showScreen(4);
			}
			if (state) {
				pendingReset = true;
				comboActive = true;
				comboCooldown = true;
			}
			edgeLeft = false;
			edgeRight = true;
			clipRight = true;
			focusIndex = 0;
			colCurrent[0] = true;
			centerLabel(0, lifeCount);
			resetTimers();
			// Set before layoutBounds, which reads frame 139 + comboCounter.
			comboCounter = 4;
			layoutBounds(false);
			scrollView(0);
			leftActive = false;
			awaitingInput = true;
			prepareRound();
			finishReset();
		}
	}

	/**
	 * Clears an entry and trims the free entries from the end of the list.
	 * 
	 * @param touch
	 */
	private void popStack(int touch) {
		moveEntry[touch][0] = -1;
		// touchClear is the last used entry; trailing free entries are trimmed and it becomes -1
		// when none are left.
		if (touch == touchClear) {
			do {
				if (--touchClear == -1) {
					return;
				}
			} while (moveEntry[touchClear][0] == -1);
		}
	}

	/**
	 * Integer square root; large values are scaled down by powers of four
	 * first and the result is scaled back.
	 * 
	 * @param l
	 * @return
	 */
	private static int integerSqrt(long l) {
		int shifts = 0;
		// Each quarter step halves the root, so the result is approximate for large input; 65536
		// becomes 16384, whose root 128 is scaled back to 256.
		while (l > 32768L) {
			l >>= 2;
			shifts++;
		}
		long value = l;
		// Newton iteration on a value of at most 32768; the char cast keeps each guess in 16 bits
		// and the loop stops once the guess no longer drops.
		long next = (char) (int) (l + 1L >> 1);
		for (; l > next; l = next, next = (char) (int) (value / next + next + 1L >> 1)) {
		}
		long scale = 1L;
		while (shifts-- > 0) {
			scale <<= 1;
		}
		return (int) (l * scale);
	}

	/**
	 * Returns how many movement steps the elapsed time covers and reduces the
	 * stored time accordingly.
	 */
	public final int computeScaleFactor() {
		// Needs baseSpeed of at least 24, or the divisor is zero; baseSpeed 240 gives 100 ms per
		// step.
		int delayFactor = 1000 / ((baseSpeed >> 3) / 3);
		int elapsed;
		int delayCount;
		// With 100 ms per step, 350 ms gives 3 steps and deltaTime becomes 116; the divisor is
		// never above 4.
		if ((elapsed = (int) deltaTime) > (delayFactor << 1)) {
			delayCount = elapsed / delayFactor;
			if (delayCount > 4) {
				deltaTime = elapsed / 4;
			} else {
				deltaTime = elapsed / delayCount;
			}
		} else {
			delayCount = 1; // there is no delay
		}
		return delayCount;
	}

	/**
	 * Changes the direction of an object when it hits a side; keys is the
	 * side code 0 to 3.
	 * 
	 * @param touch
	 * @param keys
	 */
	private void adjustAngle(int touch, int keys) {
		boolean f = true;
		boolean g = true;

		// Any side code other than 0 to 2 acts like 3.
		if (keys == 3) {
			f = true;
			g = true;
		} else if (keys == 2) {
			f = true;
			g = false;
		} else if (keys == 0) {
			f = false;
			g = true;
		} else if (keys == 1) {
			f = false;
			g = false;
		}

		if (g == cellFilled[touch]) {
			if (!f == active4[touch]) {
				if (angles2[touch] >= 45) {
					cellFilled[touch] = !cellFilled[touch];
					return;
				}
				// 90 minus the angle swaps the two speed components; 30 becomes 60.
				angles2[touch] = 90 - angles2[touch];
				return;
			}
			active4[touch] = !active4[touch];
			cellFilled[touch] = !cellFilled[touch];
			angles2[touch] = 90 - angles2[touch];
			return;
		}
		if (f == active4[touch]) {
			if (!g == cellFilled[touch]) {
				if (angles2[touch] <= 45) {
					active4[touch] = !active4[touch];
					return;
				}
				angles2[touch] = 90 - angles2[touch];
				return;
			}
			cellFilled[touch] = !cellFilled[touch];
			active4[touch] = !active4[touch];
			angles2[touch] = 90 - angles2[touch];
		}
	}

	/**
	 * Binary search for the angle whose table value matches the given value,
	 * kept within 0..90.
	 * 
	 * @param angle
	 * @return
	 */
	private int searchTable(int angle) {
		int index;
		int step = index = cosTable.length >> 1;
		while (step != 0) {
			int extra;
			// Adds one while the step is above 1 to cover the odd half of the range.
			if ((step >>= 1) <= 1) {
				extra = 0;
			} else {
				extra = 1;
			}
			// Moves down when the table value is larger, so it expects values that grow with the
			// index.
			if (cosTable[index] > angle) {
				index -= step + extra;
			} else {
				if (cosTable[index] >= angle) {
					return index;
				}
				index += step + extra;
			}
			if (index < 0) {
				index = 0;
				continue;
			}
			if (index > 90) {
				index = 90;
			}
		}
		return index;
	}

	/**
	 * 
	 * @param touch
	 */
	private void clampAngle(int touch) {
		steerAngle(touch);
		// Caps the steered angle at 60.
		if (angles2[touch] > 60) {
			angles2[touch] = 60;
		}
	}

	/**
	 * Adds an entry to the list of hit events.
	 * 
	 * @param objNum
	 *            number of object that was hit
	 * @param x
	 *            x coord where object was hit
	 * @param y
	 *            y coord where object was hit
	 * 
	 */
	private void addEvent(int objNum, int x, int y) {
		blockGrid[decorCount][0] = objNum;
		blockGrid[decorCount][1] = x;
		// No capacity check; decorCount is the next free row.
		blockGrid[decorCount++][2] = y;
	}

	/**
	 * Switches all active objects to the given mode; -1 takes the mode of the
	 * first object for the sizes.
	 * 
	 * @param shape
	 */
	private void setMode(int shape) {
		hudRow = shape;
		int count = shape;

		for (int i = 0; i < activeCount; i++) {
			// For -1 the mode of the first object is taken once and used for all objects.
			if (count == -1) {
				count = cells[i][9];
			}
			frameSizes[i][0] = frameTable[count][frameSizes[i][1] >> 1] >> 1;
		}

		int flag = -1;
		// Modes 1 to 3 set flag 3 to 5; other modes leave cells[i][8] as it is.
		if (shape == 1) {
			flag = 3;
		} else if (shape == 2) {
			flag = 4;
		} else if (shape == 3) {
			flag = 5;
			zoomProgress = 0;
		}
		for (int i = 0; i < activeCount; i++) {
			if (flag != -1) {
				cells[i][8] = flag;
			}
			cells[i][7] = exitPoints[shape][frameSizes[i][1]];
			cells[i][9] = shape;
			applyFrameOffset(i, true);
		}
	}

	/**
	 * Centers the label of the given slot on the width of the value's text.
	 * 
	 * @param slot
	 * @param valueLength
	 */
	private void centerLabel(int slot, int valueLength) {
		// hudLayout[slot][2] is the center; a text 21 wide starts 11 to its left.
		hudLayout[slot][0] = hudLayout[slot][2] - (GameUtils.textWidth("" + valueLength, (byte) 1) + 1 >> 1);
	}
	
}
