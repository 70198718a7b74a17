import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends Canvas implements Runnable {

	private static GameMIDlet midlet;
	private static boolean soundOn = true;
	private static boolean musicEnabled = true;
	private static boolean active = true;
	private static int width;
	private static int height;
	private static int centerX;
	private static int centerY;
	private static long frameTime = 60L;
	private int frameCounter2 = 0;
	private static int score = 0;
	private static int tickCount = 0;
	private static int drawCounter = 0;
	private static int stage = 0;
	private static int lives = 0;
	private static int actionKeyMask = 0;
	private static boolean inputEnabled = true;
	private int offsetX;
	private int cursorY;
	private boolean isLeftHeld = false;
	private boolean started = false;
	private boolean isUpHeld = false;
	private boolean hasEnded = false;
	private boolean isFireHeld = false;
	private boolean isSoftLeftHeld = false;
	private boolean isSoftRightHeld = false;
	private static final int[] buttonOffsets = { 0x28, 0 };
	private static final int[] buttonSizes = { 0x28, 0x50 };
	private Image[] menuImages;
	private static byte gameMode = 2;
	private byte subState;
	private int fireX;
	private int ammo;
	private int gaugeStep;
	private int gaugeCount;
	private Image[] bitmaps;
	private Image[] actorImages;
	private Effect[] actorHeads;
	private int bottomY;
	private int[] headPosY = { 0, 0 };
	private int[] headPosX = { 0, 0 };
	private Image[] enemyImages;
	private int blinkTick;
	private byte selectedIndex;
	private byte inputMode;
	private byte[] actionCodes;
	private static final int[] textColors = { 0xa23a00, 0xffffff };
	private byte flightState;
	private int cellSize;
	private int[] buttonRect = new int[4];
	private int cursorStartX;
	private int[] gridSize = new int[4];
	private int listX;
	private int listY;
	private int comboCount;
	private int enemyHeight;
	private byte drawStep;
	private int[] leftPanelLayout = new int[4];
	private int[] rectTwo = new int[4];
	private int[] bottomPanelLayout = new int[4];
	private String[] labels;
	private int helpScroll;
	private int fillCount;
	private int focusIndex;
	private String[] hints;
	private int aboutScroll;
	private int aboutLineCount;
	private int aboutVisibleLines;
	public static int bestDistance = 0;
	public static int activeUnit;
	private GameState[] planeModels;
	private SpriteSheet[] imageSets;
	public static boolean gameOver = false;

	/**
	 * A press sets the key's bit in tickCount, which keeps it until cleared elsewhere, and in
	 * score, which tracks keys currently down. While input is disabled, every key mask is wiped
	 * and the event is dropped.
	 */
	protected final void keyPressed(int keyCode) {
		if (!inputEnabled) {
			clearKeyState();
			return;
		}
		int mask = keyCodeToMask(keyCode);
		tickCount |= mask;
		score |= mask;
	}

	/**
	 * A release latches the bit in drawCounter and clears it from score. XOR with all ones is the
	 * same as ~mask.
	 */
	protected final void keyReleased(int keyCode) {
		if (!inputEnabled) {
			clearKeyState();
			return;
		}
		int mask = keyCodeToMask(keyCode);
		drawCounter |= mask;
		score &= (0xFFFFFFFF ^ mask);
	}

	private static final boolean isNavKeyDown(int mask) {
		return (lives & mask) != 0;
	}

	private static final boolean isActionKeyDown(int mask) {
		return (actionKeyMask & mask) != 0;
	}

	private static final boolean isHeldKey(int mask) {
		return (stage & mask) != 0;
	}

	private static final void clearKeyState() {
		tickCount = 0;
		drawCounter = 0;
		score = 0;
	}

	// Maps a key code to its bit in the key state masks.
	private static final int keyCodeToMask(int keyCode) {
		// Digit keys 0-9 (codes 48-57) take bits 0-9, '#' takes bit 10 and '*' takes bit 11. The
		// negative codes -1 to -7 take bits 12-18, but not in order: -6 and -7 get bits 16 and 17,
		// and -5 gets bit 18. Unknown codes give 0 and so change no state.
		switch (keyCode) {
		case 49:
			return 2;
		case 50:
			return 4;
		case 51:
			return 8;
		case 52:
			return 16;
		case 53:
			return 32;
		case 54:
			return 64;
		case 55:
			return 128;
		case 56:
			return 256;
		case 57:
			return 512;
		case 42:
			return 2048;
		case 48:
			return 1;
		case 35:
			return 1024;
		case -1:
			return 4096;
		case -2:
			return 8192;
		case -3:
			return 16384;
		case -4:
			return 32768;
		case -5:
			return 262144;
		case -6:
			return 65536;
		case -7:
			return 131072;
		default:
			return 0;
		}
	}

	/**
	 * Pointer handlers only record the position and phase flags. None of them sets isFireHeld,
	 * isSoftLeftHeld or isSoftRightHeld, which gate the hit tests below.
	 */
	protected final void pointerPressed(int x, int y) {
		this.started = true;
		this.hasEnded = true;
		this.isLeftHeld = false;
		this.offsetX = x;
		this.cursorY = y;
	}

	protected final void pointerReleased(int x, int y) {
		this.isUpHeld = true;
		this.hasEnded = false;
		this.isLeftHeld = false;
		this.offsetX = x;
		this.cursorY = y;
	}

	protected final void pointerDragged(int x, int y) {
		this.isLeftHeld = true;
		this.offsetX = x;
		this.cursorY = y;
	}

	/**
	 * Only these three flags are cleared; hasEnded and the stored position are kept.
	 */
	private void clearPointerFlags() {
		this.started = false;
		this.isUpHeld = false;
		this.isLeftHeld = false;
	}

	/**
	 * The hit area is 40x20 at the bottom-left corner; isRightButtonTapped mirrors it at the
	 * bottom-right.
	 */
	private boolean isBackButtonTapped() {
		return isTapInRect(0, height - 20, 40, 20);
	}

	private boolean isRightButtonTapped() {
		return isTapInRect(width - 40, height - 20, 40, 20);
	}

	private boolean isScreenTapped() {
		return isTapInRect(0, 0, width, height);
	}

	/**
	 * Bounds are exclusive, so a point exactly on an edge misses. The test is false whenever
	 * isFireHeld is not set.
	 */
	private boolean isTapInRect(int x, int y, int w,
			int h) {
		if (this.isFireHeld) {
			return (this.offsetX > x)
					&& (this.offsetX < x + w)
					&& (this.cursorY > y)
					&& (this.cursorY < y + h);
		}
		return false;
	}

	// Checks a 40x40 area centred on the given point.
	private boolean isTapNear(int x, int y, int size) {
		// The size argument is not used; the half-extent is fixed at 20.
		if (this.isFireHeld) {
			return (this.offsetX > x - 20)
					&& (this.offsetX < x + 20)
					&& (this.cursorY > y - 20)
					&& (this.cursorY < y + 20);
		}
		return false;
	}

	/**
	 * w and h are not used: the area is always 30x30 from (x, y) and depends on isSoftLeftHeld.
	 * isTapInSquareB is the same with isSoftRightHeld.
	 */
	private boolean isTapInSquareA(int x, int y,
			int w, int h) {
		if (this.isSoftLeftHeld) {
			return (this.offsetX > x) && (this.offsetX < x + 30)
					&& (this.cursorY > y)
					&& (this.cursorY < y + 30);
		}
		return false;
	}

	private boolean isTapInSquareB(int x, int y,
			int w, int h) {
		if (this.isSoftRightHeld) {
			return (this.offsetX > x) && (this.offsetX < x + 30)
					&& (this.cursorY > y)
					&& (this.cursorY < y + 30);
		}
		return false;
	}

	private void loadSoftImages() {
		this.menuImages = new Image[2];
		// An IOException stops the loop, leaving this slot and later ones null.
		try {
			for (int i = 0; i < this.menuImages.length; i++) {
				this.menuImages[i] = Image.createImage("/soft" + i + ".png");
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void loadGaugeImages() {
		this.bitmaps = new Image[4];
		try {
			for (int i = 0; i < this.bitmaps.length; i++) {
				this.bitmaps[i] = Image.createImage("/l" + i + ".png");
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		// One gauge unit is both images plus a 10 px gap after each. With widths 30 and 20 on a
		// 240 px screen: step 70, 3 units, and fireX = (240 - 210) >> 1 = 15, which centres the
		// row. Images 0 and 1 must have loaded, or this throws NullPointerException.
		this.gaugeStep = (this.bitmaps[0].getWidth() + this.bitmaps[1]
				.getWidth() + 20);
		this.gaugeCount = (width / this.gaugeStep);
		this.fireX = (width - this.gaugeStep * this.gaugeCount >> 1);
		// The top of the gauge row sits 40 px plus the image height above the bottom.
		this.ammo = (0 + height - 40 - this.bitmaps[0].getHeight());
	}

	private void drawGauge(Graphics graphics) {
		fillScreen(graphics, 16750848);
		for (int i = 0; i < this.gaugeCount; i++) {
			// Anchor 20 is TOP|LEFT; 17, used below, is TOP|HCENTER.
			graphics.drawImage(this.bitmaps[0], this.fireX + i
					* this.gaugeStep, this.ammo, 20);
			graphics.drawImage(this.bitmaps[1], this.fireX + 10
					+ this.bitmaps[0].getWidth() + i * this.gaugeStep,
					this.ammo, 20);
		}
		// Clip the filled gauge to the current progress (subState * 4 percent).
		graphics.setClip(this.fireX, this.ammo, this.gaugeStep
				* this.gaugeCount * (this.subState << 2) / 100, height);
		// The filled images cover the empty ones only inside the clip. With a 210 px row, subState
		// 10 gives 40% and an 84 px clip, and 25 fills the row. Multiplying before dividing keeps
		// small percentages from rounding to zero.
		for (int i = 0; i < this.gaugeCount; i++) {
			graphics.drawImage(this.bitmaps[2], this.fireX + i
					* this.gaugeStep, this.ammo, 20);
			graphics.drawImage(this.bitmaps[3], this.fireX + 10
					+ this.bitmaps[0].getWidth() + i * this.gaugeStep,
					this.ammo, 20);
		}
		// Restore the full clip so the percentage text and later drawing are not cut off.
		graphics.setClip(0, 0, width, height);
		TextUtil.drawString(graphics, textColors[1], new StringBuffer().append(
				this.subState << 2).append("%").toString(), centerX, 0 + height
				- 20, 17);
	}

	private static void saveGameData() {
		Object placeholder = null;
		// Record layout is a boolean then two ints, 9 bytes; any reader must use the same order.
		// DataOutputStream writes straight into the byte stream, so toByteArray before close
		// already holds every byte.
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		DataOutputStream dataStream = new DataOutputStream(
				byteStream);
		try {
			dataStream.writeBoolean(gameOver);
			dataStream.writeInt(activeUnit);
			dataStream.writeInt(bestDistance);
			byte[] bytes = byteStream.toByteArray();
			byteStream.close();
			dataStream.close();
			RecordStore store = RecordStore.openRecordStore(
					"HPGameActorIndexDate", true);
			// The first record in a new store gets ID 1, so later saves overwrite that one record.
			// A failure here is only logged and the store is still closed. afterSave runs whether
			// or not the save succeeded.
			try {
				if (store.getNumRecords() == 0)
					store.addRecord(bytes, 0,
							bytes.length);
				else
					store.setRecord(1, bytes, 0,
							bytes.length);
			} catch (Exception e) {
				System.out.println("saveGameData fail");
			}
			store.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
		GameSaver.afterSave();
	}

	private void loadTileImages() {
		this.actorImages = new Image[5];
		try {
			for (int i = 0; i < this.actorImages.length; i++) {
				this.actorImages[i] = Image.createImage("/t" + i + ".png");
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * With anchor TOP|HCENTER, headPosY and headPosX each hold an {x, y} pair for an image's top
	 * centre.
	 */
	private void drawDecor(Graphics graphics) {
		graphics.drawImage(this.actorImages[2], this.headPosY[0],
				this.headPosY[1], 17);
		graphics.drawImage(this.actorImages[3], this.headPosX[0],
				this.headPosX[1], 17);
	}

	private void loadMenuImages() {
		// Slots: 0-2 are m0-m2, 3-10 are menuFont0-7, 11-15 are menuSet0-4, 16 is menuChoose and
		// 17 is shopNum0. A failed load leaves the remaining slots null.
		this.enemyImages = new Image[18];
		try {
			this.enemyImages[0] = Image.createImage("/m0.png");
			this.enemyImages[1] = Image.createImage("/m1.png");
			this.enemyImages[2] = Image.createImage("/m2.png");
			for (int i = 3; i <= 10; i++) {
				this.enemyImages[i] = Image.createImage(new StringBuffer()
						.append("/menuFont").append(i - 3).append(".png")
						.toString());
			}
			for (int i = 11; i <= 15; i++) {
				this.enemyImages[i] = Image.createImage(new StringBuffer()
						.append("/menuSet").append(i - 11).append(".png")
						.toString());
			}
			this.enemyImages[16] = Image.createImage("/menuChoose.png");
			this.enemyImages[17] = Image.createImage("/shopNum0.png");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each layout array is {x, y, rows, columns}, counted in cells of cellSize pixels. A cell is a
	 * third of the m0 width, so m0 and t1 must be loaded first, and an m0 under 3 px wide makes
	 * the divisions below throw. For example, with 16 px cells on 240x320 the grid is 20 rows by
	 * 15 columns at (0, 0), and the text area is 208x272 at (10, 32).
	 */
	private void initMenuLayout(byte[] codes, boolean flag) {
		this.actionCodes = codes;
		this.blinkTick = 0;
		this.inputMode = 0;
		this.flightState = 0;
		this.cursorStartX = centerX;
		this.selectedIndex = 0;
		this.cellSize = (this.enemyImages[0].getWidth() / 3);
		this.buttonRect[2] = 2;
		this.buttonRect[3] = (120 / this.cellSize);
		this.buttonRect[0] = ((0 + (width - this.buttonRect[3] * this.cellSize)) >> 1);
		this.buttonRect[1] = (0 + height - 3 * this.cellSize);
		this.gridSize[2] = (height / this.cellSize);
		this.gridSize[3] = (width / this.cellSize);
		this.gridSize[0] = ((0 + (width - this.gridSize[3] * this.cellSize)) >> 1);
		this.gridSize[1] = ((0 + (height - this.gridSize[2] * this.cellSize)) >> 1);
		this.listX = (this.gridSize[0] + 10);
		this.listY = (this.gridSize[1] + (this.cellSize << 1));
		this.comboCount = ((this.gridSize[3] - 2) * this.cellSize);
		this.enemyHeight = ((this.gridSize[2] - 3) * this.cellSize);
		this.bottomY = (0 + height - this.actorImages[1].getHeight());
	}

	/**
	 * Panels start just off screen: the bottom one below the bottom edge, the left one at x = -3
	 * cells, the right one at x = width. Both side panels sit 8 cells above the bottom, e.g. y =
	 * 192 with 16 px cells and a 320 px height. Needs cellSize from initMenuLayout and a filled
	 * actorHeads.
	 */
	private void initPanels() {
		activeUnit = 0;
		this.drawStep = 0;
		this.bottomPanelLayout[2] = 3;
		this.bottomPanelLayout[3] = (width / this.cellSize);
		this.bottomPanelLayout[0] = ((0 + (width - this.bottomPanelLayout[3]
				* this.cellSize)) >> 1);
		this.bottomPanelLayout[1] = (0 + height);
		this.leftPanelLayout[2] = 3;
		this.leftPanelLayout[3] = 3;
		this.leftPanelLayout[0] = (0 - this.leftPanelLayout[3] * this.cellSize);
		this.leftPanelLayout[1] = (0 + height - (this.bottomPanelLayout[2]
				+ this.leftPanelLayout[2] + 2)
				* this.cellSize);
		this.rectTwo[2] = 3;
		this.rectTwo[3] = 3;
		this.rectTwo[0] = (0 + width);
		this.rectTwo[1] = this.leftPanelLayout[1];
		this.actorHeads[0].setAction(2);
		if (gameOver)
			this.actorHeads[1].setAction(0);
		else
			this.actorHeads[1].setAction(3);
		// Each head is centred on its panel, 5 px above the panel's bottom edge; with 16 px cells
		// the left one lands at (-24, 235).
		this.actorHeads[0].setPosition(this.leftPanelLayout[0]
				+ (this.leftPanelLayout[3] * this.cellSize >> 1),
				this.leftPanelLayout[1] + this.leftPanelLayout[2]
						* this.cellSize - 5, 0);
		this.actorHeads[1].setPosition(this.rectTwo[0] + (this.rectTwo[3]
				* this.cellSize >> 1), this.rectTwo[1] + this.rectTwo[2]
				* this.cellSize - 5, 0);
	}

	private void initAboutText() {
		this.aboutScroll = 0;
		this.hints = TextUtil
				.wrapText("\u041d\u0430\u0437\u0432\u0430\u043d\u0438\u0435 \u0438\u0433\u0440\u044b: @\u0427\u0436\u0443\u0430\u043d-\u0422\u043e\u043d\u0433 \u041a\u0440\u043e\u043b\u0438\u043a ( 3D \u041f\u043e\u0434\u043b\u0438\u043d\u043d\u0430\u044f )@ \u0412\u0435\u0440\u0441\u0438\u044f : 1.0.0@ \u0422\u0438\u043f \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u044f : \u0421\u0442\u0440\u0435\u043b\u044f\u043b\u043a\u0430 @ \u041f\u043e\u0441\u0442\u0430\u0432\u0449\u0438\u043a : Sample Studio \u0422\u0435\u043b\u0435\u0444\u043e\u043d : 000 -00000000 @ \u0421\u0435\u0440\u0432\u0438\u0441\u043d\u0430\u044f \u0441\u043b\u0443\u0436\u0431\u0430 \u044d\u043b\u0435\u043a\u0442\u0440\u043e\u043d\u043d\u043e\u0439 \u043f\u043e\u0447\u0442\u044b : support(a)studio.example@ \u041f\u0435\u0440\u0435\u0432\u043e\u0434 \u043d\u0430 \u0440\u0443\u0441\u0441\u043a\u0438\u0439:@Lang01",
						null, this.comboCount);
		this.aboutLineCount = TextUtil.getLineCount();
		// One line is one cell tall, and the text area is (rows - 3) cells high.
		this.aboutVisibleLines = (this.gridSize[2] - 3);
	}

	/**
	 * Down ('8', 8192, or a tap in the lower half of the grid) advances one line and wraps to 0
	 * past the last full page. Up ('2', 4096, or the upper half) steps back and wraps to the last
	 * page. With 30 lines and 17 visible, the first line ranges over 0-13. Both checks run, so
	 * down and up in the same frame cancel out. With fewer lines than fit, the scroll stays 0.
	 */
	private void updateAboutScroll() {
		if ((isNavKeyDown(8192)) || (isNavKeyDown(256))
				|| (isTapInRect(this.gridSize[0], this.gridSize[1]
						+ (this.gridSize[2] * this.cellSize >> 1),
						this.gridSize[3] * this.cellSize, this.gridSize[2]
								* this.cellSize >> 1))) {
			this.aboutScroll = (byte) (this.aboutScroll < this.aboutLineCount
					- this.aboutVisibleLines ? this.aboutScroll + 1 : 0);
		}
		if ((isNavKeyDown(4096)) || (isNavKeyDown(4))
				|| (isTapInRect(this.gridSize[0], this.gridSize[1],
						this.gridSize[3] * this.cellSize, this.gridSize[2]
								* this.cellSize >> 1))) {
			if (this.aboutLineCount - this.aboutVisibleLines < 0)
				this.aboutScroll = 0;
			else
				this.aboutScroll = (byte) (this.aboutScroll > 0 ? this.aboutScroll - 1
						: this.aboutLineCount - this.aboutVisibleLines);
		}
	}

	private void drawAboutText(Graphics graphics) {
		// The scroll bar sits 10 px right of the text area.
		drawProgressBar(graphics, textColors[0], textColors[1], this.listX
				+ this.comboCount + 10, this.listY, 6, this.enemyHeight,
				this.aboutLineCount, this.aboutScroll, this.aboutVisibleLines);
		// Lines past the area are still drawn but clipped away.
		graphics.setClip(this.listX, this.listY, this.comboCount,
				this.enemyHeight);
		for (int i = this.aboutScroll; i < this.aboutLineCount; i++)
			TextUtil.drawString(graphics, textColors[1], this.hints[i],
					this.listX, this.listY
							+ (i - this.aboutScroll) * this.cellSize, 20);
		graphics.setClip(0, 0, width, height);
	}

	private void initHelpText() {
		this.helpScroll = 0;
		this.labels = TextUtil
				.wrapText("\u041e\u043f\u0438\u0441\u0430\u043d\u0438\u0435 \u0438\u0433\u0440\u044b: @ \u041a\u0440\u0430\u0441\u0438\u0432\u044b\u0439 \u0438 \u0434\u0440\u0435\u0432\u043d\u0438\u0439 \u0433\u043e\u0440\u043e\u0434\u0441\u043a\u043e\u0439 \u0437\u0430\u043b, \u0447\u0442\u043e\u0431\u044b \u043f\u0440\u0438\u0432\u0435\u0442\u0441\u0442\u0432\u043e\u0432\u0430\u0442\u044c \u0441\u0430\u043c\u044b\u0445 \u0432\u0430\u0436\u043d\u044b\u0445 \u043f\u0435\u0440\u0441\u043e\u043d \u0434\u043b\u044f \u0446\u0435\u0440\u0435\u043c\u043e\u043d\u0438\u0438, \u0432\u043d\u0443\u043a \u043c\u044d\u0440\u0430 \u043a\u0440\u043e\u043b\u0438\u043a \u0441\u043b\u0443\u0447\u0430\u0439\u043d\u043e \u0443\u0437\u043d\u0430\u043b \u0437\u0430\u0433\u043e\u0432\u043e\u0440 \u041a\u043e\u0442\u0430-\u0434\u0435\u043c\u043e\u043d\u0430, \u0432 \u0446\u0435\u043b\u044f\u0445 \u043f\u0440\u0435\u0434\u043e\u0442\u0432\u0440\u0430\u0449\u0435\u043d\u0438\u044f \u0437\u0430\u0433\u043e\u0432\u043e\u0440\u0430 \u041a\u043e\u0442\u0430-\u0434\u0435\u043c\u043e\u043d\u0430, \u0432 \u0426\u0435\u0440\u043a\u0432\u0438 \u043a\u0440\u043e\u043b\u0438\u043a \u0438 \u0435\u0433\u043e \u043f\u0430\u0440\u0442\u043d\u0435\u0440\u044b \u0438\u0441\u043f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u043b\u0438 \u0432\u043e\u043b\u0448\u0435\u0431\u043d\u044b\u0439 \u0440\u0435\u043a\u0432\u0438\u0437\u0438\u0442.\u041f\u043e\u0434\u043d\u044f\u0432\u0448\u0438\u0441\u044c \u0432 \u043d\u0435\u0431\u043e, \u043e\u043d\u0438 \u043d\u0430\u0447\u0430\u043b\u0438 \u0434\u0432\u0438\u0433\u0430\u0442\u044c\u0441\u044f \u043b\u043e\u0433\u043e\u0432\u043e \u041a\u043e\u0442\u0430-\u0434\u0435\u043c\u043e\u043d\u0430. @ @ \u041e\u0441\u043d\u043e\u0432\u043d\u044b\u0435 \u043e\u043f\u0435\u0440\u0430\u0446\u0438\u0438: @ 2468 \u043f\u043e \u0432\u0435\u0440\u0445\u043d\u0435\u0439 \u0438 \u043d\u0438\u0436\u043d\u0435\u0439 \u0438\u043b\u0438 \u043f\u0440\u0430\u0432\u043e\u0439 \u0438 \u043b\u0435\u0432\u043e\u0439 \u043a\u043b\u0430\u0432\u0438\u0448 \u0434\u043b\u044f \u0443\u043f\u0440\u0430\u0432\u043b\u0435\u043d\u0438\u044f \u0441\u0430\u043c\u043e\u043b\u0435\u0442\u0430\u043c\u0438. \u041a\u043b\u0430\u0432\u0438\u0448\u0430 0 \u0441\u0443\u043f\u0435\u0440 \u0443\u0434\u0430\u0440, \u043b\u0435\u0432\u0430\u044f \u0441\u043e\u0444\u0442-\u043a\u043b\u0430\u0432\u0438\u0448\u0430 \u0432\u044b\u0445\u043e\u0434 \u0432 \u043c\u0435\u043d\u044e \u0438\u0433\u0440\u044b.",
						null, this.comboCount);
		this.fillCount = TextUtil.getLineCount();
		this.focusIndex = (this.gridSize[2] - 3);
	}

	/**
	 * Same scrolling rules as updateAboutScroll, over fillCount lines with focusIndex visible.
	 */
	private void updateHelpScroll() {
		if ((isNavKeyDown(8192)) || (isNavKeyDown(256))
				|| (isTapInRect(this.gridSize[0], this.gridSize[1]
						+ (this.gridSize[2] * this.cellSize >> 1),
						this.gridSize[3] * this.cellSize, this.gridSize[2]
								* this.cellSize >> 1))) {
			this.helpScroll = (byte) (this.helpScroll < this.fillCount
					- this.focusIndex ? this.helpScroll + 1 : 0);
		}
		if ((isNavKeyDown(4096)) || (isNavKeyDown(4))
				|| (isTapInRect(this.gridSize[0], this.gridSize[1],
						this.gridSize[3] * this.cellSize, this.gridSize[2]
								* this.cellSize >> 1))) {
			if (this.fillCount - this.focusIndex < 0)
				this.helpScroll = 0;
			else
				this.helpScroll = (byte) (this.helpScroll > 0 ? this.helpScroll - 1
						: this.fillCount - this.focusIndex);
		}
	}

	private void drawHelpText(Graphics graphics) {
		drawProgressBar(graphics, textColors[0], textColors[1], this.listX
				+ this.comboCount + 10, this.listY, 6, this.enemyHeight,
				this.fillCount, this.helpScroll, this.focusIndex);
		graphics.setClip(this.listX, this.listY, this.comboCount,
				this.enemyHeight);
		for (int i = this.helpScroll; i < this.fillCount; i++)
			TextUtil.drawString(graphics, textColors[1], this.labels[i],
					this.listX, this.listY
							+ (i - this.helpScroll) * this.cellSize, 20);
		graphics.setClip(0, 0, width, height);
	}

	/**
	 * With gameOver, the selected head takes action 2 and the other takes 0. Without it, the
	 * second head stays at 3, and unit 1 shows storyTexts[2] instead of storyTexts[1]. The text
	 * box is the bottom panel less 20 px in width and 16 px in height, starting 10 px in and 7 px
	 * down.
	 */
	private void updateModeSelection() {
		if (gameOver) {
			if (activeUnit == 0) {
				this.actorHeads[0].setAction(2);
				this.actorHeads[1].setAction(0);
			} else {
				this.actorHeads[0].setAction(0);
				this.actorHeads[1].setAction(2);
			}
		} else if (activeUnit == 0) {
			this.actorHeads[0].setAction(2);
			this.actorHeads[1].setAction(3);
		} else {
			this.actorHeads[0].setAction(0);
			this.actorHeads[1].setAction(3);
		}
		if ((!gameOver) && (activeUnit == 1))
			setText(GameStrings.storyTexts[2], textColors,
					this.bottomPanelLayout[0] + 10,
					this.bottomPanelLayout[1] + 7, this.bottomPanelLayout[3]
							* this.cellSize - 20, this.bottomPanelLayout[2]
							* this.cellSize - 16);
		else
			setText(GameStrings.storyTexts[activeUnit], textColors,
					this.bottomPanelLayout[0] + 10,
					this.bottomPanelLayout[1] + 7, this.bottomPanelLayout[3]
							* this.cellSize - 20, this.bottomPanelLayout[2]
							* this.cellSize - 16);
	}

	private void drawPanelWithIcon(Graphics graphics,
			Image frame, Image icon) {
		drawTiledFrame(graphics, frame, this.gridSize);
		graphics.drawImage(icon, centerX, this.gridSize[1]
				+ (this.cellSize >> 1) + 10, 3);
	}

	private void drawPanelWithLevel(Graphics graphics,
			Image frame) {
		drawTiledFrame(graphics, frame, this.gridSize);
		// actionCodes entries are 1-based indices into menuItems.
		TextUtil.drawString(graphics, textColors[1],
				GameStrings.menuItems[this.actionCodes[this.selectedIndex] - 1],
				centerX, this.gridSize[1] + (this.cellSize >> 1) + 5, 17);
	}

	private void drawPanels(Graphics graphics) {
		drawTiledFrame(graphics, this.enemyImages[0], this.leftPanelLayout);
		drawTiledFrame(graphics, this.enemyImages[0], this.rectTwo);
		drawTiledFrame(graphics, this.enemyImages[0], this.bottomPanelLayout);
	}

	private void drawLaunchers(Graphics graphics) {
		this.imageSets[0].draw(graphics, this.actorHeads[0].x,
				this.actorHeads[0].y, this.actorHeads[0].getFrame(), 0);
		this.imageSets[1].draw(graphics, this.actorHeads[1].x,
				this.actorHeads[1].y, this.actorHeads[1].getFrame(), 0);
	}

	/**
	 * Nothing is drawn when unit 1 is selected without gameOver.
	 */
	private void drawSelectedSprite(Graphics graphics) {
		if (activeUnit == 0)
			this.imageSets[2].draw(graphics, centerX, centerY,
					this.planeModels[0].getFrame(), 0);
		else if (gameOver)
			this.imageSets[3].draw(graphics, centerX, centerY,
					this.planeModels[1].getFrame(), 0);
	}

	/**
	 * Anchor 36 is BOTTOM|LEFT and 40 is BOTTOM|RIGHT, pinning images to the lower corners.
	 */
	private static void drawBottomLeft(Graphics graphics, Image image) {
		graphics.drawImage(image, 0, 0 + height, 36);
	}

	private static void drawBottomRight(Graphics graphics, Image image) {
		graphics.drawImage(image, 0 + width, 0 + height, 40);
	}

	// Draws a vertical scroll bar; the thumb shows the visible part of the total lines.
	private static void drawProgressBar(Graphics graphics, int backColor,
			int thumbColor, int x, int y, int barWidth,
			int barHeight, int total, int first, int visible) {
		// barWidth is not used: the track is always 6 px wide and the thumb 4 px, inset by 1 px.
		// The thumb starts first/total of the way down and is min(visible, total)/total of the
		// height, less 2 px. For example, 30 lines, first 13, 17 visible and 272 px give a thumb
		// at y + 118 that is 152 px long. total must be above 0, or the division throws.
		graphics.setColor(backColor);
		graphics.fillRect(x, y, 6, barHeight);
		graphics.setColor(thumbColor);
		graphics.fillRect(x + 1, y + first * barHeight
				/ total + 1, 4, (visible > total ? total
				: visible)
				* barHeight / total - 2);
	}

}
