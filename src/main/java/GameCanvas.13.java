import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements GameConstants, Runnable, PlayerListener {
	public static boolean soundEnabled;
	private static Image backgroundImage;
	private static long animTime = 0L;
	private static long frameTime = 0L, lastFrameTime = 0L;
	private static int screenId = -1;
	public static short screenWidth = 176;
	public static short screenHeight = 208;
	public static short offsetX = 0;
	public static short offsetY = 0;
	private boolean markerToggle;
	private static SpriteSheet blockSheet = null;
	private static SpriteSheet blockImages = null;
	private DeviceInfo controller;
	private ScreenRenderer hud;
	private short fps;
	private boolean paused = false;
	private String[] labels = {"", ""};
	private int[] itemData;
	public static int cameraX;
	public static int cameraY;
	public static int mapPixelWidth;
	public static int mapPixelHeight;
	/**
	 * Positions in objectData, the camera and the map size are fixed-point with 10 fraction bits,
	 * so 5120 >> 10 is 5 pixels.
	 */
	private int fixedShift = 10;
	private long deltaTime;
	private long frameStartTime;
	private int[][] objectData;
	private int[][][] cellItems;
	private int[][][] cellData;
	private int[][] cellCounts;
	private int cellCapacity;
	private int mapRows;
	public static int viewLeft;
	public static int viewTop;
	public static int cameraX2;
	public static int cameraY2;
	private int fastDelay = 2000;
	private int delay = fastDelay;
	private int initialTimer = 10000;
	private int remainingTime = initialTimer;
	private int blinkInterval = 333;
	private int blinkTimer = blinkInterval;
	private boolean blinkOn;
	private int currentState;
	private int[][] blockGrid;
	private int blockCount;
	private int actionPoints;
	private static boolean animating;
	private static int[][] layoutTable;
	private static int[] layoutOffsets;
	private static int difficulty;
	private static int[][] projectiles;
	private static int projectileCount;
	private static Image mapImage;
	private static Graphics graphics;
	private boolean mapDirty;
	private boolean hudDirty;
	private static Image hudImage;
	private static Graphics textGraphics;
	private boolean textImagesDirty;
	private static Image[] frameImages;
	private int clearedPoints = 0;
	private int totalPoints;
	private int selectedPoint;
	public int endPhase;
	private int firstUnit;
	private int[][] objectPos;

	private void destroyObject(int index) {
		objectData[index][7] = 0;
		// Only objects from firstUnit on are drawn into the map image, so only those need their
		// area painted over with background.
		if (index >= firstUnit)
			drawUnit(index, false);
		short[] effects = EFFECTS_DEFAULT;
		int limit;
		// Faster frame rates allow more effects: at 20 fps or more the limit is 5, at 10 or more
		// it is 2, at 7 or more it is 1, and below that it is 0.
		if (fps >= 20)
			limit = 5;
		else if (fps >= 10)
			limit = 2;
		else if (fps >= 7)
			limit = 1;
		else
			limit = 0;
		// choose the effect set from the object's kind
		for (;;) {
			if (difficulty > limit || limit == 0)
				break;
			if (objectData[index][6] == 0) {
				effects = EFFECTS_KIND_ZERO;
				break;
			}
			if (objectData[index][0] == 1) {
				effects = EFFECTS_MARKED;
				break;
			}
			if ((objectPos[index][2] >= 4 && objectPos[index][2] <= 14)
					|| (objectPos[index][2] >= 18 && objectPos[index][2] <= 21)) {
				effects = EFFECTS_DEFAULT;
				break;
			}
			if (objectData[index][6] == 21
					|| objectData[index][6] == 20
					|| objectData[index][6] == 22
					|| objectData[index][6] == 23
					|| objectData[index][6] == 24) {
				effects = EFFECTS_KIND_20_24;
				break;
			}
			effects = EFFECTS_OTHER;
			break;
		}
		// Effects spawn while difficulty is at most four times the limit, e.g. difficulty 8 or
		// less when the limit is 2.
		if (difficulty <= limit << 2) {
			short effect = effects[GameUtil.randomInt(0, effects.length)];
			pushEntry(
					effect,
					(objectData[index][1] + (objectData[index][3] - objectData[index][1] >> 1)) >> fixedShift,
					(objectData[index][2] + (objectData[index][4] - objectData[index][2] >> 1)) >> fixedShift,
					(int) frameTime, 0, 0, 0);
		}
		if (objectData[index][6] == 1) {
			if (objectData[index][10] == 105 && projectileCount > 0) {
				// The 40 points are added once whenever any projectile exists, whether or not one
				// belongs to this object.
				actionPoints += 40;
				// drop projectiles attached to this object
				for (int i5 = 0; i5 < projectileCount; ++i5) {
					int[] tmp = projectiles[i5];
					if (tmp != null)
						if (tmp[5] == index) {
							projectiles[i5] = null;
							for (int i6 = index; i6 < projectileCount - 1; ++i6)
								projectiles[i6] = projectiles[i6 + 1];
							--projectileCount;
						}
				}
			}
		}
	}
	public final void updateState() {
		if (endPhase <= 0) {
			animating = false;
			// The subtraction is checked first so the timer never goes negative, and it fires on
			// the frame where it would reach zero or below.
			if (delay - deltaTime > 0)
				delay -= deltaTime;
			else {
				delay = fastDelay;
				showScreen(3);
			}
		} else {
			// Nothing advances while the controller is busy, so the blink and countdown timers
			// pause too.
			if (endPhase == 1)
				if (!controller.isBusy()) {
					// pick the last living object of a blinkable kind
					if (currentState == -1)
						for (int i1 = 0; i1 < objectData.length; ++i1)
							if (objectData[i1][7] > 0
									&& objectData[i1][6] != 0
									&& objectData[i1][6] != 25
									&& objectData[i1][6] != 17
									&& objectData[i1][6] != 26
									&& objectData[i1][6] != 16
									&& objectData[i1][6] != 13
									&& objectData[i1][6] != 5
									&& objectData[i1][6] != 4
									&& objectData[i1][6] != 35
									&& objectData[i1][6] != 37
									&& objectData[i1][6] != 36) {
								// There is no break, so a later qualifying index replaces an
								// earlier one and the last one wins.
								currentState = i1;
							}
					if (blinkTimer - deltaTime > 0)
						blinkTimer -= deltaTime;
					else if (currentState != -1) {
						blinkTimer = blinkInterval;
						// Units are drawn only in the on half of the blink, and objects before
						// firstUnit are always erased.
						if (blinkOn)
							if (currentState >= firstUnit)
								drawUnit(currentState, true);
							else
								drawUnit(currentState, false);
						else
							drawUnit(currentState, false);
						blinkOn = !blinkOn;
					}
					if (remainingTime - deltaTime > 0)
						remainingTime -= deltaTime;
					else {
						// After initialTimer ms, e.g. 10000, the blinking object is destroyed and
						// the end phase drops to 0.
						remainingTime = initialTimer;
						endPhase = 0;
						destroyObject(currentState);
					}
				}
		}
	}
	public final void renderMap() {
		mapDirty = false;
		mapImage = Image.createImage(mapPixelWidth >> fixedShift, mapPixelHeight >> fixedShift);
		graphics = mapImage.getGraphics();
		// The view bounds are widened to the whole map while drawing, and resetView restores them
		// afterwards.
		viewLeft = 0;
		viewTop = 0;
		cameraX2 = mapPixelWidth >> fixedShift;
		cameraY2 = mapPixelHeight >> fixedShift;
		if (backgroundImage != null)
			graphics.drawImage(backgroundImage, 0, 0, 20);
		int j;
		// The last two entries of blockGrid are not drawn.
		for (j = 0; j < blockCount - 2; j++)
			// DRAW: Vẽ các ô địa hình vào ảnh bản đồ
			GameUtil.drawFrame(graphics, blockImages,
				blockGrid[j][0], blockGrid[j][1] - (cameraX >> fixedShift),
				blockGrid[j][2] - (cameraY >> fixedShift));
		for (j = firstUnit; j < objectData.length; ++j)
			if (objectData[j][7] > 0)
				GameUtil.drawFrame(graphics, blockSheet,
					objectData[j][10],
					(objectData[j][1] - cameraX) >> fixedShift,
					(objectData[j][2] - cameraY) >> fixedShift);
		resetView();
	}
	public final void renderHud() {
		hudDirty = false;
		hudImage = Image.createImage(screenWidth, screenHeight);
		graphics = hudImage.getGraphics();
		if (backgroundImage != null)
			graphics.drawImage(backgroundImage, 0, 0, 20);
		if (screenId == 2027) {
			int j = 0;
			// The do-while draws at least one tile of sprite 165, repeating it across the bottom
			// edge until it reaches screenWidth.
			do {
				GameUtil.drawFrame(graphics, GameUtil.uiSprites, 165, j, screenHeight
						- GameUtil.frameSize(GameUtil.uiSprites, 165, 1));
			} while ((j += GameUtil.frameSize(GameUtil.uiSprites, 165, 0)) < screenWidth);
		}
		// points are stored as (x, y, flag) triples
		for (int i3 = 0; i3 < itemData.length - 3; i3 += 3)
			if (i3 / 3 <= clearedPoints) {
				if (itemData[i3 + 2] == 1)
					GameUtil.drawAnimation(graphics, "04", "/point.anm2",
							itemData[i3] + offsetX,
							itemData[i3 + 1] + offsetY, animTime, -1L, true);
				else
					GameUtil.drawAnimation(graphics, "03", "/point.anm2",
							itemData[i3] + offsetX,
							itemData[i3 + 1] + offsetY, animTime, -1L, true);
			} else if (itemData[i3 + 2] == 1)
				GameUtil.drawAnimation(graphics, "01", "/point.anm2",
						itemData[i3] + offsetX,
						itemData[i3 + 1] + offsetY, animTime, -1L, true);
			else
				GameUtil.drawAnimation(graphics, "00", "/point.anm2",
						itemData[i3] + offsetX,
						itemData[i3 + 1] + offsetY, animTime, -1L, true);
		// The last triple is drawn separately, because the loop above stops before it.
		GameUtil.drawAnimation(graphics, "02", "/point.anm2", itemData[itemData.length - 3]
						+ offsetX, itemData[itemData.length - 2] + offsetY,
				animTime, -1L, true);
		if (screenId == 2027) {
			int i4 = 0;
			if (markerToggle)
				i4 = -3;
			if (selectedPoint < totalPoints)
				if (itemData[3 * selectedPoint + 2] == 1)
					if (markerToggle)
						GameUtil.drawAnimation(graphics, "7", "/point.anm2",
								itemData[3 * selectedPoint + i4] + offsetX,
								itemData[3 * selectedPoint + 1 + i4] + offsetY, animTime, -1L, true);
					else
						GameUtil.drawAnimation(graphics, "6", "/point.anm2",
								itemData[3 * selectedPoint + i4] + offsetX,
								itemData[3 * selectedPoint + 1 + i4] + offsetY, animTime, -1L, true);
				else
					GameUtil.drawAnimation(graphics, "7", "/point.anm2",
							itemData[3 * selectedPoint + i4] + offsetX,
							itemData[3 * selectedPoint + 1 + i4] + offsetY, animTime, -1L, true);
		}
		hud.draw(graphics);
		resetView();
	}
	public final void loadTextImages() {
		textImagesDirty = false;
		resetView();
		frameImages = null;
		frameImages = new Image[2];
		short s = (short) GameUtil.frameSize(GameUtil.uiSprites, 159, 0);
		for (int i3 = 0; i3 < 2; i3++)
			if (!labels[i3].equals("")) {
				// The width is one tile width for each layout entry after the first, so with
				// layoutOffsets[i3 + 1] of 4 the width is three tiles.
				frameImages[i3] = Image
						.createImage(
								s * (layoutOffsets[i3 + 1] - 1),
								GameUtil.frameSize(GameUtil.uiSprites, 159, 1));
				textGraphics = frameImages[i3].getGraphics();
				short s2;
				short s3;
				if (i3 == 0) {
					s2 = 1;
					s3 = (short) (layoutOffsets[i3 + 3] - GameUtil.frameSize(
							GameUtil.uiSprites, 157, 0));
				} else {
					s2 = (short) (layoutOffsets[i3 + 1] - 1);
					s3 = (short) (layoutOffsets[i3 + 3]
							- GameUtil.frameSize(GameUtil.uiSprites, 158, 0) - layoutTable[i3][0]);
				}
				for (int i4 = 1; i4 < layoutOffsets[i3 + 1]; i4++) {
					// Tiles are placed relative to the first layout entry for label 0, and
					// relative to the last entry for label 1.
					GameUtil.drawFrame(textGraphics, GameUtil.uiSprites, 159,
							layoutTable[i3][i4] - layoutTable[i3][s2], 0);
				}
				GameUtil.drawText(textGraphics, s3, 3, labels[i3], 0);
			}
		textGraphics = null;
	}
	private void drawUnit(int index, boolean paintFirst) {
		// When the whole map is going to be redrawn anyway, drawing into the map image here would
		// be wasted.
		if (mapDirty)
			return;
		resetView();
		if (paintFirst)
			GameUtil.drawFrame(graphics, blockSheet,
					objectData[index][10],
					(objectData[index][1] - cameraX) >> fixedShift,
					(objectData[index][2] - cameraY) >> fixedShift);
		else if (backgroundImage != null)
			// DRAW: Vẽ lại vùng nền tại vị trí và kích thước của đối tượng
			GameUtil.drawImageRegion(graphics, backgroundImage,
					(objectData[index][1] - cameraX) >> fixedShift,
					(objectData[index][2] - cameraY) >> fixedShift,
					(objectData[index][3] - objectData[index][1]) >> fixedShift,
					(objectData[index][4] - objectData[index][2]) >> fixedShift);
		updateViewBounds();
	}
	public final void clearPaused(boolean bl) {
		// The argument is ignored, so pausing is always cleared.
		paused = false;
	}

	public final boolean isPaused() {
		return paused;
	}
}
