package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class AnimationUtil {
	private static byte[] rawData;
	private static byte[][] rawDataSets;
	private static ImageHolder[][] frameCache = new ImageHolder[3][33];
	private static short menuSelection = 0;
	private static int menuOffset = 0;
	private static short menuCount = 0;
	private static int menuTop = 0;
	private static int menuHeight = 0;
	private static short[][] textLines;
	private static short[][] textLayouts;
	private static int[] stepCounts = {4, 5, 5, 5, 5, 5, 5, 3, 5, 0, 2, 4};
	public static Entity currentScreen3;
	public static int cameraY;
	public static int frameCount2;
	private static boolean arrived;
	public static int selectedIndex;
	private static int cursorX;
	public static boolean isPaused = false;
	private static int cursorRow;
	public static int filter;
	public static boolean dirty;
	public static boolean isPaused2;
	public static boolean isDirty;
	public static boolean confirmed;
	public static boolean isVisible;
	private static boolean introShown;
	public static int state;
	private static int mode;
	private static int titleTextId;
	private static int subtitleTextId;
	private static int backgroundId;
	private static int elapsedTime;
	public static Entity previousScreen;
	private static AnimationState leftPanel;
	private static AnimationState gameCanvas;
	private static int frameTime;
	private static short[] tileStates;
	private static short[] tileIds = {336, 337, 338, 339, 344, 345, 346, 347};
	private static int pickedIndex = -1;
	private static int lastPicked = -1;
	private static Sprite currentItem;
	private static int iconWidth;
	private static short[] buffer;
	private static int rightIcon;
	private static int boxLeft;
	private static int carouselIndex;
	private static int stepWidth = 0;
	private static int stepMax = 0;
	public static int fps = 0;
	public static int frameCount3 = 0;
	// fixed-point arc cosine values for inputs just above -1.0
	private static final int[] atanTable = {205525, 205375, 205260, 205163, 205077};
	// fixed-point arc cosine values for inputs just below 1.0
	private static final int[] sinTable = {270, 512, 627, 724, 809};
	private static final int[] lookupTable;
	private static final int sqrtKnee = AnimationUtil.lookupTable[AnimationUtil.lookupSize - 1];
	private static int[] crcTable;
	private static boolean hasLeftArrow;
	private static boolean dirty2;
	private static boolean hasFocus;
	public static int currentPage;
	public static Sprite[] buttons = new Sprite[1];
	private static boolean[] bufferFree = new boolean[1];
	private static int focusIndex;
	private static long bestScore;
	private static long lastActionTime;
	private static String[] fontFileNames = {"fnt0.png", "fnt1.png", "fnt2.png", "fnt3.png"};
	private static Object[] fontCache;
	private static ImageHolder[] fontImages;
	private static byte[] fontDescent;
	private static short[] commandQueue;
	private static short[] commandArgs;
	public static int fontId;
	public static int screenOffsetX;
	public static int screenOffsetY;
	private static short[] cellStates;
	private static long lastTickTime;
	private static AnimationState cursorAnimation;
	public static int pendingPlayer = -1;
	public static int pendingCount;
	private static boolean settingsFlag = true;
	public static GraphicsContext renderer;

	public static void refreshScreen() {
		filter = 1;
		if(currentScreen3 == null || !currentScreen3.hasFlag(1)) {
			openScreen((Entity) null);
		}
	}

	public static void startGame(int mode, int background, int title, int subtitle) {
		introShown = false;
		GameLogic.profile.beginMatch();
		playSound(945);
		AnimationUtil.mode = mode;
		MatchController.setState(19);
		changeState(1);
		MatchController.bottomPanel.setFrame(1);
		leftPanel = new AnimationState();
		leftPanel.setAnimation(140, 4);
		leftPanel.setFrame(0);
		gameCanvas = new AnimationState();
		gameCanvas.setAnimation(140, 4);
		gameCanvas.setFrame(2);
		titleTextId = title;
		subtitleTextId = subtitle;
		backgroundId = background;
	}

	private static void changeState(int newState) {
		state = newState;
		MatchController.frameTicks = 0;
		switch(state) {
			case 1:
				// The screen is remembered here and restored when state 3 is entered.
				previousScreen = currentScreen3;
				openScreen(MatchController.getLeader());
				break;
			case 3:
				openScreen(previousScreen);
				previousScreen = null;
				switch(AnimationUtil.mode) {
					case 0:
						MatchController.startSelection();
						break;
					case 3:
						if(GameLogic.profile.isCompleted()) {
							MatchController.sendCommand(579);
						} else {
							MatchController.setState(5);
						}
						break;
					case 6:
						int dif = GameLogic.profile.getStageIndex(0);
						int topDif = GameLogic.profile.stages[GameLogic.profile.getChapter(0)].length - 1;
						MatchController.setState(5);
						// Only the last stage of chapter 0 or chapter 1 triggers the timed action.
						if(dif == topDif) {
							if(GameLogic.profile.getChapter(0) == 0) {
								MatchController.startTimedAction(713, 209);
							}
							if(GameLogic.profile.getChapter(0) == 1) {
								MatchController.startTimedAction(714, 209);
							}
						}
						break;
					default:
						MatchController.setState(5);
						break;
				}
				// The panels are dropped on leaving, and tick and drawPanel rely on them existing
				// only in states 1 and 2.
				leftPanel = null;
				gameCanvas = null;
				break;
			default:
				break;
		}
		MatchController.applyInputMask();
	}

	public static void tick(int delta) {
		elapsedTime += delta;
		if(leftPanel != null) {
			leftPanel.advance(delta);
		}
		if(gameCanvas != null) {
			gameCanvas.advance(delta);
		}
		switch(state) {
			case 1:
				MatchController.stepTowardTarget(delta);
				if(MatchController.atTarget) {
					openScreen((Entity) null);
					changeState(2);
					return;
				}
				break;
			case 2:
				// The intro sound plays once per match, since introShown is reset in startGame.
				if(!introShown) {
					introShown = true;
					switch(mode) {
						case 4:
						case 7:
							Sound.play(1, 1);
							break;
						default:
							break;
					}
				}
				MatchController.bottomPanel.advance(delta);
				break;
			default:
				return;
		}
	}

	public static void checkCancel() {
		if(state == 2 && (wasKeyPressed(1) || GameLogic.hasItemSelected() || wasKeyPressed(4))) {
			// The queue head is cleared before leaving, so the cancelling input is not processed
			// again.
			commandQueue[0] = -1;
			changeState(3);
		}
	}

	public static void render() {
		if(state == 1) {
			MatchController.drawFrame();
		} else {
			if(state != 2) {
				return;
			}
			if(backgroundId != -1) {
				getBuffer(GameLogic.profile.getBackgroundId(backgroundId));
			}
			switch(mode) {
				case 0:
					getBuffer(303);
					drawPanel();
					break;
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
				case 7:
					drawPanel();
					break;
				default:
					break;
			}
		}
		MatchController.drawWorld();
	}

	private static void drawPanel() {
		int fh = fontDescent[0];
		int ih = getHeight(MatchController.bottomPanel.animationId, 0);
		setPaletteColor(48);
		fillRegion(0, 0, 176, 208);
		if(state == 2) {
			if(titleTextId != -1) {
				drawLine(0, titleTextId, fontId, 88, 64 - (fh >> 1), 3);
			}
			if(subtitleTextId != -1) {
				drawLine(0, subtitleTextId, fontId, 88, ih + 128, 3);
			}
			int h = fh >> 1;
			MatchController.bottomPanel.drawFrame(88, 104 - h);
			// Panels sit at a quarter, a half and three quarters of the 176 px width.
			leftPanel.drawFrame(44, 104 - h);
			gameCanvas.drawFrame(132, 104 - h);
		}
	}

	private static void drawTransition(int color) {
		// keep the current clip so it can be restored after filling the whole screen
		int[] clip = {renderer.getClipX(), renderer.getClipY(), renderer.getClipWidth(), renderer.getClipHeight()};
		setPaletteColor(color);
		setClip(0, 0, 176, 208);
		fillRegion(0, 0, 176, 208);
		setClip(clip[0], clip[1], clip[2], clip[3]);
	}

	private static void drawList() {
		// cellStates holds the row count at 0, the highlighted row at 2 and the row ids from 5 on.
		short count = cellStates[0];
		short draw = cellStates[2];
		int totalH = count * 22 - 2;
		totalH += 8;
		// The shift binds looser than the minus, so this is (193 - totalH) / 2. Example: 3 rows
		// give totalH 72 and firstY 60.
		int firstY = 193 - totalH >> 1;
		drawIconFrame(18, firstY, 140, totalH, -1, 39);
		// One row appears every 200 ms of frameTime. The row now appearing slides from -3 to 0 px,
		// and later rows are not drawn yet.
		int group = frameTime / 200;
		int t = 200;
		int dt = frameTime % t;
		int drawY = firstY + 4;
		for(int i = 0; i < count; i++) {
			short ica = cellStates[i + 5];
			int yOff = 0;
			if(i == group) {
				// the row currently appearing bounces in from above
				int ly = -3;
				int hy = 3;
				int mt = divFixed(dt, t);
				int ty = mulFixed(mt, hy);
				yOff = ly + clamp(ty, 0, hy);
			} else if(i > group) {
				break;
			}
			drawInfoRow(ica, drawY + yOff, i == draw);
			drawY += 22;
		}
		GameLogic.drawOverlay(0);
	}

	private static void drawInfoRow(int id, int y, boolean active) {
		Sprite ic = getBuffer(id);
		boolean bg1 = id == 383;
		if(active) {
			if(bg1) {
				drawFrame(21, y - 1, 134, 22, 134, 73);
			} else {
				drawFrame(21, y - 1, 134, 22, 133, 69);
			}
		} else if(bg1) {
			drawFrame(22, y, 132, 20, 135, 65);
		} else {
			drawFrame(22, y, 132, 20, 136, 61);
		}
		int fh = fontDescent[0];
		int ih = fontDescent[0];
		if(active && fh != ih) {
			y--;
		}
		drawBuffer(ic, 0, 88, y + 10 + 2, 3);
	}

	public static void drawChooser() {
		if(buffer == null) {
			buffer = new short[25];
		}
		// never show the same entry twice in a row
		do {
			int pick = GameLogic.randomRange(0, tileIds.length - 1);
			pickedIndex = tileIds[pick];
		} while(pickedIndex == lastPicked);
		lastPicked = pickedIndex;
		if(currentItem == null) {
			currentItem = new Sprite();
		}
		Renderer.useResource(fontCache[0]);
		Sprite z = Renderer.getText(pickedIndex, (Sprite) null);
		currentItem = z;
		buffer = readTable(currentItem, buffer, 167);
		// Block height is the line height times the line count in buffer[0], and it is placed so
		// that it ends at y 203.
		iconWidth = fontDescent[0] * buffer[0];
		rightIcon = 203 - iconWidth;
		getHeight(151, 0);
		boxLeft = rightIcon - 2 * fontDescent[0];
		carouselIndex = 0;
	}

	public static void drawCarousel() {
		setPaletteColor(48);
		fillRegion(0, 0, 176, 208);
		drawImageRegion(0, 0, 0, 176, 183);
		if(currentItem != null) {
			drawSpriteFrame(currentItem, buffer, 1, buffer[0], 88, rightIcon, 17);
		}
		drawTile(151, carouselIndex, 88, boxLeft);
		carouselIndex++;
		if(carouselIndex >= getCommandCount(151)) {
			carouselIndex = 0;
		}
	}

	public static void resetCounters() {
		stepMax = 13;
		stepWidth = 6;
		fps = 0;
		frameCount3 = 0;
	}

	public static void drawIntro(boolean stretch) {
		if(fps > stepMax) {
			return;
		}
		drawBackground();
		renderer.setColor(13421772);
		fillRegion(41, 94, 94, 20);
		renderer.setColor(0);
		// Width grows stepWidth per call, plus frameCount3/32 of one step. Drawing stops once fps
		// passes stepMax.
		fillRegion(44, 97, fps * stepWidth + stepWidth * frameCount3 / 32, 14);
		fps++;
	}

	public static void drawBackground() {
		renderer.setColor(7894183);
		fillRegion(0, 0, 176, 208);
	}

	public static int signum(int n) {
		if(n > 0) {
			return 1;
		}
		return n < 0 ? -1 : 0;
	}

	public static int clamp(int n, int a, int b) {
		return Math.max(a, Math.min(b, n));
	}

	// 16.16 fixed-point multiplication
	public static int mulFixed(int a, int b) {
		// The product is taken as a long so that it cannot overflow before the shift. Example: 2.0
		// × 1.5 = 131072 × 98304 >> 16 = 196608 (3.0).
		return (int) (((long) a * b) >> 16);
	}

	// 16.16 fixed-point division
	public static int divFixed(int a, int b) {
		// A zero divisor throws ArithmeticException.
		return (int) (((long) a << 16) / b);
	}

	private static int hypotFixed(int x, int y) {
		return sqrtFixed((int) (((long) x * x + (long) y * y) >> 16));
	}

	// brings an angle back into the range of about -pi..pi
	private static int wrapAngle(int a) {
		int m = 411775;
		if(a > 205887) {
			// Whole turns of 2pi (411775) are removed, at least one. Example: 3pi (617662) /
			// 411775 = 1, which leaves 205887 (pi).
			a -= Math.max(1, a / m) * m;
		} else if(a < -205887) {
			a += Math.max(1, -a / m) * m;
		}
		return a;
	}

	// fixed-point arc cosine
	private static int cosFixed(int a) {
		int maxA = 205887;
		// Inputs at or below -1.0 return pi (205887) and inputs at or above 1.0 return 0, so
		// out-of-range values never reach the series.
		if(a <= -65536) {
			return maxA;
		}
		int aLen = atanTable.length;
		// Inputs within five steps of -1.0 come from the table because the sqrt path loses
		// precision there; the index is a + 65535, so -65535 maps to entry 0.
		if(a + 65535 < aLen) {
			return atanTable[a + 65535];
		}
		if(a >= 65536) {
			return 0;
		}
		int sLen = sinTable.length;
		if(65535 - a < sLen) {
			return sinTable[65535 - a];
		}
		long sq = (long) a * a;
		long one = 4294967296L;
		int cutoff = 46661;
		long half = 32768L;
		if(a > cutoff) {
			// Near ±1.0 the asin series converges too slowly, so the complement identity is used
			// instead, with sqrt(1 - a²) computed in 16.16 and rounded by adding half before the
			// shift.
			return 102944 - cosFixed(sqrtFixed((int) (one - sq + half >> 16)));
		}
		if(a < -cutoff) {
			return 102944 + cosFixed(sqrtFixed((int) (one - sq + half >> 16)));
		}
		// series approximation of pi/2 - asin(a)
		int t2 = (int) (sq + half >> 16);
		int res = -a;
		int p3 = mulFixed(a, t2);
		res -= mulFixed(10923, p3);
		int p5 = mulFixed(p3, t2);
		res = res - mulFixed(4915, p5) - mulFixed(2926, mulFixed(p5, t2));
		return res + 102944;
	}

	private static int atan2Fixed(int y, int x) {
		// y == 0 with x == 0 returns 0.
		if(y == 0) {
			return x < 0 ? 205887 : 0;
		}
		if(x == 0) {
			return y < 0 ? -102944 : 102944;
		}
		// Angle is acos(|x| / hypot) mirrored into the right quadrant. Example: x = y = 65536
		// gives a ≈ 46341 (0.707) and r ≈ 51472 (pi/4).
		int hyp = hypotFixed(y, x);
		int ax = x;
		if(x < 0) {
			ax = -x;
		}
		int a = ax;
		if(hyp > 0) {
			a = divFixed(ax, hyp);
		}
		int r = cosFixed(a);
		if(y < 0 && x < 0) {
			r -= 205887;
		} else if(y < 0 && x > 0) {
			r = -r;
		} else if(y > 0 && x < 0) {
			r = 205887 - r;
		}
		return r;
	}

	// fixed-point square root: table for small values, bisection otherwise
	private static int sqrtFixed(int n) {
		// Negative input returns 0 rather than failing.
		if(n < 0) {
			return 0;
		}
		if(n < lookupSize) {
			return lookupTable[n];
		}
		// k is scaled into the bisection's working range: small n is multiplied by 4 and n above
		// 64.0 is divided by 4, and the result is halved or doubled afterwards, since sqrt(4n) =
		// 2·sqrt(n).
		int k = n;
		if(n < sqrtKnee) {
			k <<= 2;
		} else if(n > 4194304) {
			k = n >> 2;
		}
		int res;
		// Close to 1.0 the square root is taken as the mean of k and 1.0, a tangent-line estimate
		// that skips the bisection.
		if(k > 65200 && k < 65800) {
			res = (k + (1 << 16)) >> 1;
		} else {
			// The upper bound k/8 + 2.0 is capped at 128.0, and 13 halvings then fix the result to
			// within (bound - sqrtKnee) / 8192.
			int imax = (k >> 3) + (1 << 17);
			if(imax > 8388608) {
				imax = 8388608;
			}
			int imin = sqrtKnee;
			res = (imax + imin) >> 1;
			for(int i = 0; i < 13; i++) {
				int test = mulFixed(res, res);
				if(test > k) {
					imax = res;
				} else {
					imin = res;
				}
				res = (imax + imin) >> 1;
			}
		}
		if(n < sqrtKnee) {
			res >>= 1;
		} else if(n > 4194304) {
			res <<= 1;
		}
		return res;
	}

	public static int smoothstep(int a, int b, int x) {
		int ar = a;
		// If a == b, every x falls into one of the two early returns, so the division by b - a is
		// never reached with zero.
		if(x < ar) {
			return 0;
		}
		ar = b;
		if(x >= ar) {
			return 65536;
		}
		int num = x - a;
		int den = b - a;
		int f = divFixed(num, den);
		// 3f² - 2f³ in 16.16. Example: f = 0.5 (32768) gives 49152 - 16384 = 32768.
		int r = 3;
		r *= mulFixed(f, f);
		int h = -2;
		r += h * mulFixed(mulFixed(f, f), f);
		return r;
	}

	// CRC-32 table, used to fix the checksum of a patched PNG palette
	public static void initCrcTable() {
		// Reflected CRC-32 table for polynomial 0xEDB88320, as PNG requires.
		crcTable = new int[256];
		int poly = -306674912;
		for(int n = 0; n <= 255; n++) {
			int c = n;
			for(int k = 8; k > 0; k--) {
				c = ((c & 1) != 0) ? (poly ^ (c >>> 1)) : (c >>> 1);
			}
			crcTable[n] = c;
		}
	}

	public static ImageHolder loadImage(int idx) {
		try {
			return loadImageFile(imageResourceNames[idx], "");
		} catch(Throwable e) {
			return null;
		}
	}

	public static boolean isImageAvailable(int idx) {
		return loadResource2(imageResourceNames[idx]);
	}

	// loads an indexed PNG, replacing palette colours before decoding
	private static ImageHolder loadPngWithPalette(int idx, int[] colors, int[] replacements) {
		byte[] data = readResource(imageResourceNames[idx]);
		// The 8-byte PNG signature is checked first, then the colour type and bit depth are read
		// from the IHDR chunk that must follow it at bytes 24 and 25.
		if((0xff & data[0]) != 137 || (0xff & data[1]) != 80 || (0xff & data[2]) != 78 || (0xff & data[3]) != 71
				|| (0xff & data[4]) != 13 || (0xff & data[5]) != 10 || (0xff & data[6]) != 26 || (0xff & data[7]) != 10) {
			return null;
		}
		int firstLength = (data[8] & 255) << 24 | (data[9] & 255) << 16 | (data[10] & 255) << 8 | (data[11] & 255);
		int firstType = (data[12] & 255) << 24 | (data[13] & 255) << 16 | (data[14] & 255) << 8 | (data[15] & 255);
		byte bitDepth = 0;
		byte colorType = 0;
		if(firstLength > 0 && firstType == 1229472850) {
			bitDepth = data[24];
			colorType = data[25];
		}
		// Only indexed images (colour type 3) at 4 or 8 bits are accepted, since only they carry
		// the palette being rewritten.
		if(bitDepth != 4 && bitDepth != 8 || colorType != 3) {
			return null;
		}
		int paletteOffset = 0;
		int paletteLength = 0;
		int pos = 8;
		int length = data.length;
		int chunkLength;
		// look for the PLTE chunk
		do {
			chunkLength = (data[pos] & 255) << 24 | (data[pos + 1] & 255) << 16 | (data[pos + 2] & 255) << 8 | (data[pos + 3] & 255);
			int chunkType = (data[pos + 4] & 255) << 24 | (data[pos + 5] & 255) << 16 | (data[pos + 6] & 255) << 8 | (data[pos + 7] & 255);
			if(chunkType == 1347179589) {
				paletteOffset = pos;
				paletteLength = chunkLength;
				break;
			}
		} while((pos += chunkLength + 12) < length);
		// If no PLTE chunk is found, entries stays 0, so no colour is replaced and the CRC step is
		// skipped.
		int start = paletteOffset + 8;
		int entries = paletteLength / 3;
		for(int h = 0; h < colors.length; h++) {
			// 16711935 entries are skipped. Pairs apply in order, so a later pair also matches
			// colours written by an earlier one, and every matching palette entry is rewritten.
			if(colors[h] != 16711935) {
				int from = colors[h];
				int r = from >> 16 & 255;
				int g = from >> 8 & 255;
				int b = from & 255;
				int to = replacements[h];
				int rd = to >> 16 & 255;
				int gd = to >> 8 & 255;
				int bd = to & 255;
				int offs = start;
				for(int q = 0; q < entries; q++) {
					int rc = data[offs] & 255;
					int gc = data[offs + 1] & 255;
					int bc = data[offs + 2] & 255;
					if(rc == r && gc == g && bc == b) {
						data[offs] = (byte) rd;
						data[offs + 1] = (byte) gd;
						data[offs + 2] = (byte) bd;
					}
					offs += 3;
				}
			}
		}
		if(paletteOffset > 0) {
			// recompute the CRC over the chunk type and palette data
			int crcLength = paletteLength + 4;
			int crcStart = paletteOffset + 4;
			int crc = -1;
			int[] table = crcTable;
			for(int a = crcStart; a < crcStart + crcLength; a++) {
				crc = crc >>> 8 ^ table[(0xFF & data[a]) ^ (crc & 0xFF)];
			}
			int h = ~crc;
			int offs = paletteOffset + paletteLength + 8;
			data[offs] = (byte) (h >> 24);
			data[offs + 1] = (byte) (h >>> 16);
			data[offs + 2] = (byte) (h >>> 8);
			data[offs + 3] = (byte) h;
		}
		try {
			ImageHolder img;
			if((img = Renderer.createImage(data, 0, length)) == null) {
				return null;
			}
			return img;
		} catch(Exception e) {
			return null;
		}
	}

	public static boolean isSoundEnabled() {
		return dirty2;
	}

	public static boolean isMusicEnabled() {
		return hasLeftArrow;
	}

	public static boolean isHintEnabled() {
		return hasFocus;
	}

	private static void resetSettings() {
		settingsFlag = true;
		hasLeftArrow = (dirty2 = (hasFocus = true));
		bestScore = 0L;
		lastActionTime = 0L;
		currentPage = -1;
		clearScores();
	}

	public static void loadSettings() {
		ByteArrayInputStream bais = null;
		DataInputStream dis = null;
		byte[] buffer2 = Renderer.readRecord(0);
		if(buffer2 == null) {
			resetSettings();
			saveSettings();
			return;
		}
		try {
			bais = new ByteArrayInputStream(buffer2);
			dis = new DataInputStream(bais);
			int len = dis.readInt();
			int vers = dis.readInt();
			// Record layout: length 5, version 1, four flags, two longs, the page as a byte, eight
			// chars of name and one flag. This must match saveSettings exactly.
			if(len == 5 && vers == 1) {
				settingsFlag = dis.readBoolean();
				hasLeftArrow = dis.readBoolean();
				dirty2 = dis.readBoolean();
				hasFocus = dis.readBoolean();
				bestScore = dis.readLong();
				lastActionTime = dis.readLong();
				currentPage = dis.readByte();
				for(int i = 0; i != 1; i++) {
					boolean done = false;
					Sprite buf = buttons[0];
					// names are stored as 8 chars, padded with spaces
					for(int j = 0; j < 8; j++) {
						char ch = dis.readChar();
						// Chars after the first space are ignored. A name with no space keeps all
						// 8.
						if(ch == ' ') {
							done = true;
						} else if(!done) {
							buf.setLength(j + 1);
							buf.setChar(j, ch);
						}
					}
					if(!done) {
						buf.setLength(8);
					}
					bufferFree[0] = dis.readBoolean();
				}
			} else {
				resetSettings();
				saveSettings();
			}
		} catch(Exception e) {
			resetSettings();
			saveSettings();
		} finally {
			try {
				dis.close();
				bais.close();
			} catch(Exception e1) {}
		}
	}

	public static boolean saveSettings() {
		boolean fail = false;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		try {
			dos.writeInt(5);
			dos.writeInt(1);
			dos.writeBoolean(settingsFlag);
			dos.writeBoolean(hasLeftArrow);
			dos.writeBoolean(dirty2);
			dos.writeBoolean(hasFocus);
			dos.writeLong(bestScore);
			dos.writeLong(lastActionTime);
			// Only the low byte is stored, so a page outside -128..127 does not round-trip.
			dos.writeByte(currentPage);
			for(int i = 0; i != 1; i++) {
				Sprite buf = buttons[0];
				for(int j = 0; j != 8; j++) {
					char ch = ' ';
					if(j < buf.getLength()) {
						ch = buf.getChar(j);
					}
					dos.writeChar(ch);
				}
				dos.writeBoolean(bufferFree[0]);
			}
			Renderer.writeRecord(0, baos.toByteArray());
		} catch(Exception e) {
			fail = true;
		}
		try {
			dos.close();
			baos.close();
		} catch(Exception e) {
			fail = true;
		}
		if(!fail) {
			return true;
		}
		return false;
	}

	public static void resetProgress() {
		focusIndex = 0;
		clearPressedKeys();
		GameLogic.profile.reset();
		GameLogic.saveData.reset();
	}

	public static void loadProgress() {
		ByteArrayInputStream bais = null;
		DataInputStream dis = null;
		byte[] buffer2 = Renderer.readRecord(1);
		if(buffer2 == null) {
			resetProgress();
			saveSettings2();
			return;
		}
		try {
			bais = new ByteArrayInputStream(buffer2);
			dis = new DataInputStream(bais);
			// A leading value other than 5 or a failed load resets all progress and calls
			// saveSettings2.
			if(dis.readInt() == 5) {
				focusIndex = dis.readInt();
				GameLogic.profile.load(dis);
				GameLogic.saveData.load(dis);
				GameLogic.pendingState = 0;
			} else {
				resetProgress();
				saveSettings2();
			}
		} catch(Exception e) {
			e.toString();
			resetProgress();
			saveSettings2();
		} finally {
			try {
				dis.close();
				bais.close();
			} catch(Exception e1) {}
		}
	}
}
