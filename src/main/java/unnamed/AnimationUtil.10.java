package unnamed;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;

public final class AnimationUtil {
	private static byte[] scratchBytes;
	private static short focusIndex2 = (short) 0;
	public static int frameCount2;
	public static int selectedIndex;
	private static int inputTimer;
	private static int animFrame;
	private static boolean hasFocus;
	private static ImageHolder[] fontImages;
	private static Sprite[] lineBuffers;
	private static int[] slotIds = new int[22];
	private static int[] cachedWidths = new int[22];
	private static int[] buttonY = new int[22];
	private static int[] boxInsets = new int[4];
	public static int fontId;
	public static int menuY;
	public static boolean paused;
	public static boolean animating;
	public static int barWidth;
	private static AnimationState keyPanel;
	public static final char[] upperAlphabet = new char[] {
		'A', 'B', 'C', 'D', 'E',
		'F', 'G', 'H', 'I', 'J',
		'K', 'L', 'M', 'N', 'O',
		'P', 'Q', 'R', 'S', 'T',
		'U', 'V', 'W', 'X', 'Y',
		'Z'
	};
	public static Sprite currentScreen2;
	private static GameScreen2 currentMenu = null;
	private static boolean panelReady = false;
	private static int currentState = -2;
	public static boolean locked;
	public static Canvas canvas;
	private static DataInputStream headerStream = null;
	private static int recordSize;
	private static int lastSection = -1;
	private static int lastRecord = -1;
	private static short[] headNames;
	private static int[] headOffsets;
	private static byte[] headFlags;
	private static int[] headSizes;
	private static int headCount;
	private static int keysDown = 0;
	private static int keysPrevDown = 0;
	public static int exitCode = 0;
	private static int keysQueued = 0;
	// Each row lists the key codes that map to the action bit (1 << row index)
	private static int[][] keyGroups = new int[][] {
		{4096, 16}, {128}, {524288},
		{2048, 4}, {8192, 8},
		{512, 1}, {32768, 2},
		{256}, {1024}, {16384},
		{65536}, {64}, {32}
	};
	public static Painter defaultRenderer;
	public static Painter renderer;

	/**
	 * Looks the name up in the pack index by its crc16 hash first, and falls back to a separate
	 * resource "/<fileName>" only when no packed record has that hash.
	 */
	private static boolean loadResource2(String fileName) {
		if (selectResource(crc16(fileName))) {
			return true;
		} else {
			try {
				InputStream resourceAsStream;
				if ((resourceAsStream =
					fileName.getClass()
					.getResourceAsStream(new StringBuffer().append("/").append(fileName).toString())) == null) {
					return false;
				}

				headerStream = new DataInputStream(resourceAsStream);
				return true;
			} catch (Exception ex) {
				return false;
			}
		}
	}

	// Positions the stream at the packed record with the given name hash, reusing the open pack file when possible
	private static boolean selectResource(short name) {
		int index = 0;
		int found;
		while (true) {
			if (index >= headCount) {
				found = -1;
				break;
			}
			if (headNames[index] == name) {
				found = index;
				break;
			}
			++index;
		}
		int foundIndex = found;
		if (found != -1) {
			recordSize = headSizes[foundIndex];
			if (lastRecord == headFlags[foundIndex] && lastSection <= headOffsets[foundIndex]) {
				int skip = headOffsets[foundIndex] - lastSection;
				lastSection += skip;
				try {
					// skip() may move fewer bytes than asked, so this loops until the whole gap is
					// consumed.
					for (; skip > 0; skip -= headerStream.skip(skip)) {
						;
					}
				} catch (Exception ex) {
				}

				return true;
			} else {
				try {
					if (headerStream != null) {
						try {
							headerStream.close();
							// Cleared at once so that, if reopening fails below, the next lookup
							// cannot reuse a closed stream's position.
							lastRecord = -1;
						} catch (Exception ex) {
						}

						headerStream = null;
					}

					(headerStream = new DataInputStream(canvas.getClass().getResourceAsStream(new StringBuffer()
									.append("/").append(headFlags[foundIndex]).append(".bfc").toString())))
					.skip(headOffsets[foundIndex]);
					lastRecord = headFlags[foundIndex];
					lastSection = headOffsets[foundIndex];
					return true;
				} catch (Exception ex) {
					return false;
				}
			}
		} else {
			return false;
		}
	}

	private static byte[] readBytes(byte[] buffer, int offset, int length) {
		// The position counter moves by the full length before reading, so after a short or failed
		// read it no longer matches the stream.
		lastSection += length;

		try {
			while (length > 0) {
				int read = headerStream.read(buffer, offset, length);
				if (read < 0) {
					// End of data before the buffer is full yields null rather than a partial
					// buffer.
					return null;
				}
				length -= read;
				offset += read;
			}

			return buffer;
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * On any read error this returns -1, which cannot be told apart from a stored -1.
	 */
	public static short readShort() {
		lastSection += 2;

		try {
			return headerStream.readShort();
		} catch (Exception ex) {
			return (short) -1;
		}
	}

	public static int readUnsignedByte() {
		++lastSection;

		try {
			return headerStream.readUnsignedByte();
		} catch (Exception ex) {
			return -1;
		}
	}

	public static byte readByte() {
		++lastSection;

		try {
			return headerStream.readByte();
		} catch (Exception ex) {
			return (byte) -1;
		}
	}

	public static int readInt2() {
		lastSection += 4;

		try {
			return headerStream.readInt();
		} catch (Exception ex) {
			return -1;
		}
	}

	/**
	 * Called once per frame: the previous state is kept for edge checks, then keys queued for
	 * release are cleared from the live bits after the snapshot, so a press and release within one
	 * frame still reads as down for that frame.
	 */
	private static void updateKeyState() {
		long sleepMillis = 5L;
		try {
			Thread.sleep(sleepMillis);
		} catch (Exception ex) {
		}

		keysPrevDown = keysDown;
		keysDown = exitCode;
		exitCode &= ~keysQueued;
		keysQueued = 0;
	}

	/**
	 * Keys in row n map to bit 1 << n, bits 0 to 12; an unmapped key returns 1 << 20, which no row
	 * uses.
	 */
	private static int keyToBit(int key) {
		for (int groupIndex = 0; groupIndex < keyGroups.length; ++groupIndex) {
			for (int keyIndex = 0; keyIndex < keyGroups[groupIndex].length; ++keyIndex) {
				if (key == keyGroups[groupIndex][keyIndex]) {
					return 1 << groupIndex;
				}
			}
		}

		return 1048576;
	}

	public static void pressKey2(int key) {
		// Key events reach the open menu only in state 2 and while not locked, and the key bit is
		// set either way.
		if (currentMenu != null && currentState == 2 && !locked && currentMenu.getValue(key) == 1) {
			panelReady = currentMenu.isReady();
		}

		exitCode |= keyToBit(key);
	}

	public static void queueKey(int key) {
		keysQueued |= keyToBit(key);
	}

	private static boolean isKeyDown(int key) {
		if ((keysDown & key) > 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * True only on the first frame a key is down, comparing the last two snapshots taken by
	 * updateKeyState.
	 */
	public static boolean wasKeyPressed(int key) {
		if ((keysDown & key) > 0 && (keysPrevDown & key) == 0) {
			return true;
		} else {
			return false;
		}
	}

	private static boolean wasKeyReleased(int key) {
		if ((keysPrevDown & key) > 0 && (keysDown & key) == 0) {
			return true;
		} else {
			return false;
		}
	}

	private static void clearKeys() {
		keysDown = 0;
		keysPrevDown = 0;
		exitCode = 0;
		keysQueued = 0;
	}

	/**
	 * Null restores the default painter; otherwise drawing goes to a painter taken from the given
	 * image.
	 */
	public static void setScreen(ImageHolder screen) {
		if (screen == null) {
			renderer = defaultRenderer;
		} else {
			renderer = screen.createPainter();
			screen.dispose();
			screen.flush();
		}
	}

	public static void dispatchCommand(int command) {
		renderer.setColor(command);
	}

	public static void fillRegion(int x, int y, int width, int height) {
		renderer.fillRect(x, y, width, height);
	}

	public static void drawFrame(int x, int y, int width, int height) {
		renderer.drawRect(x, y, width, height);
	}

	public static void drawImage(ImageHolder image, int x, int y) {
		renderer.drawImage(image, x, y, 0);
	}

	public static void drawSprite(int x, int y, int width, int height) {
		renderer.setClipRect(x, y, width, height);
	}

	public static int getViewWidth() {
		return renderer.getClipX();
	}

	public static int getViewHeight() {
		return renderer.getClipY();
	}

	public static int getViewX() {
		return renderer.getClipWidth();
	}

	public static int getViewY() {
		return renderer.getClipHeight();
	}

	private static void drawSpriteEx(ImageHolder image, int srcX, int srcY, int srcWidth, int srcHeight,
		int screenX, int screenY, int anchorX) {
		renderer.drawRegion(image, srcX, srcY, srcWidth, srcHeight, screenX, screenY, anchorX, 20);
	}

	private static ImageHolder loadImage(String fileName1, String fileName2) {
		short id = crc16(fileName1);
		crc16(fileName2);
		byte[] data;
		if ((data = readRecord(id)) == null) {
			return null;
		} else {
			ImageHolder image = Renderer.createImage(data, 0, data.length);
			// Collects garbage and pauses briefly after decoding an image.
			System.gc();
			long sleepMillis = 10L;

			try {
				Thread.sleep(sleepMillis);
			} catch (Exception ex) {
			}

			return image;
		}
	}

	private static short[] readTable(Sprite sprite, short[] values, int count) {
		return Renderer.decodeTable(sprite, values, count, (short) 124);
	}

	private static void fillTable(Sprite sprite, short[] values, int index, int x, int y, int width, int height) {
		Renderer.fillTable(sprite, values, index, x, y, width, height);
	}
}
