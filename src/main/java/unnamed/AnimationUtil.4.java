package unnamed;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

public final class AnimationUtil {
  private static byte[] rawBytes;
  private static int pendingState;
  private static short selectedEntry = 0;
  private static short[][] textTables;
  public static int scrollOffset;
  public static int displayMode;
  private static boolean needsRefresh;
  public static AnimationState mainAnimation;
  private static int menuCount;
  public static boolean dirty = false;
  private static int entryCount;
  public static boolean enabled;
  public static Painter renderer;
  private static AnimationState overlayAnimation;
  private static AnimationState cursorAnimation;
  private static Sprite titleText;
  private static short[] glyphData;
  private static Sprite cachedText;
  private static short[] indexTable;
  public static int tickCount = 0;
  public static boolean visible = true;
  private static final int[] thresholdValues = {205525, 205375, 205260, 205163, 205077};
  private static int[] intTable;
  private static boolean reloadPending;
  private static boolean redrawPending;
  public static int currentPage;
  public static Sprite[] buttons = new Sprite[1];
  private static boolean[] bufferFree = new boolean[1];
  private static int focusIndex;
  private static long bestScore;
  private static long startTime;
  private static long lastTime;
  private static long clickedKeys;
  private static String[] fontDataFiles = {"fnt0.rff", "fnt1.rff", "fnt2.rff", "fnt3.rff"};
  private static String[] fontImageFiles = {"fnt0.png", "fnt1.png", "fnt2.png", "fnt3.png"};
  private static Object[] fontCache;
  private static FontImage[] fontImages;
  private static int headerHandle;
  private static byte[] fontBaselines;
  private static byte[] fontDescent;
  private static int bufIndex;
  public static Sprite[] bufferPool;
  private static Sprite[] exprTemps = new Sprite[10];
  private static Sprite[] pairArgs = new Sprite[2];
  private static Sprite[] buttonIcons = new Sprite[3];
  private static Sprite activeBuf;
  public static Sprite[] bufRing;
  private static int bufRingIndex;
  private static short[] dataBlock;
  private static Sprite activeDialog;
  private static short[][] lineWidths;
  private static Sprite[] lineBuffers;
  private static short[] cellData2;
  private static short[] cursorStates;
  private static int[] slotIds = new int[22];
  private static Sprite[] buttonImages = new Sprite[22];
  private static int[] cachedWidths = new int[22];
  private static int[] buttonX = new int[22];
  private static int[] buttonY = new int[22];
  private static int listTop;
  private static int visibleLines;
  private static int lineHeight;
  private static int panelHeight;
  public static int panelWidth;
  public static int listWidth;
  public static int rowSpacing;
  public static int menuHeight;
  public static int menuOffset;
  private static int[] paramBuf = new int[6];
  private static short[] columnSizes = new short[12];
  public static AnimationState leftArrow;
  public static AnimationState rightArrow;
  public static int cursorX;
  public static int cursorY;
  public static final char[] upperAlphabet = {'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P',
      'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z'};
  public static Sprite currentScreen2;
  public static int pendingPlayer = -1;
  private static int currentTime;
  private static int bestTime;
  public static GraphicsContext graphics;

  public static boolean saveSettings2() {
    // Folds this session's presses and holds into the stored masks before saving, so flushState
    // and the record both see them.
    bestScore |= lastTime;
    startTime |= clickedKeys;
    flushState();
    boolean result = false;
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    DataOutputStream stream = new DataOutputStream(buffer);
    try {
      // The record layout is the int 5, the flag word, then timer data, then profile data. Loading
      // has to read the fields in this order.
      stream.writeInt(5);
      stream.writeInt(focusIndex);
      GameLogic.timer.saveData(stream);
      GameLogic.profileManager.saveData(stream);
      Engine.writeRecord(1, buffer.toByteArray());
    } catch (Exception e) {
      result = true;
    }
    try {
      stream.close();
      buffer.close();
    } catch (Exception e) {
      result = true;
    }
    // result is true when writing or closing failed, so this returns true only when both steps
    // succeeded.
    if (!result) {
      return true;
    }
    return false;
  }

  public static Sprite primaryBuffer() {
    return buttons[0];
  }

  private static void clearScores() {
    for (int currentRun = 0; currentRun < 1; ++currentRun) {
      resetBuffer(0);
      bufferFree[0] = false;
    }
  }

  public static boolean hasKeyFlag(int index) {
    // The shift uses only the low 5 bits of index, so flags 0 to 31 are distinct. These flags are
    // saved with the settings.
    if ((1 << index & focusIndex) != 0) {
      return true;
    }
    return false;
  }

  public static void setKeyFlag(int index) {
    focusIndex |= 1 << index;
  }

  private static void clearPressedKeys() {
    lastTime = 0;
    clickedKeys = 0;
  }

  private static boolean isPressed(int keyCode) {
    // A key counts as pressed if it is in either the stored mask or this session's mask. The long
    // shift keeps codes 0 to 63.
    if (((bestScore | lastTime) & 1L << keyCode) != 0L) {
      return true;
    }
    return false;
  }

  public static void pressKey(int keyCode) {
    lastTime |= 1L << keyCode;
  }

  private static int countPressedKeys() {
    long keys = bestScore | lastTime;
    int count = 0;
    for (int i = 0; i < 64; i++) {
      count += (int) ((keys >> i) & 1L);
    }
    return count;
  }

  public static boolean isHeld(int keyCode) {
    if (((startTime | clickedKeys) & 1L << keyCode) != 0L) {
      return true;
    }
    return false;
  }

  public static void holdKey(int keyCode) {
    // Holding a key also marks it pressed.
    pressKey(keyCode);
    clickedKeys |= 1L << keyCode;
  }

  private static int countHeldKeys() {
    long keys = startTime | clickedKeys;
    int count = 0;
    for (int i = 0; i < 64; i++) {
      count += (int) ((keys >> i) & 1L);
    }
    return count;
  }

  /**
   * index is ignored. Buffer 0 is reset to the single letter A.
   */
  public static void resetBuffer(int index) {
    buttons[0].setLength(1);
    buttons[0].setCharAt(0, upperAlphabet[0]);
  }

  /**
   * c is a character position in currentScreen2. The result is -1 when that character is not A to
   * Z.
   */
  private static int indexOfChar(int c) {
    int length = upperAlphabet.length;
    for (int i = 0; i < length; i++) {
      if (currentScreen2.charAt(c) == upperAlphabet[i]) {
        return i;
      }
    }
    return -1;
  }

  private static void setCharAt(int index, int offset) {
    // Wraps offset into 0..25. -1 becomes 25 (Z) and 27 becomes 1 (B).
    int newIndex = offset % upperAlphabet.length;
    if (newIndex < 0) {
      newIndex += upperAlphabet.length;
    }
    // Grows the text so a position past the end can be written.
    if (index >= currentScreen2.length()) {
      currentScreen2.setLength(index + 1);
    }
    currentScreen2.setCharAt(index, upperAlphabet[newIndex]);
  }

  public static void loadFonts() {
    headerHandle = Engine.parseHeader(readResource("hdr"));
    int page;
    // requestedPage may be negative. applyPage gets the clamped page, but currentPage is set back
    // to the requested value afterwards.
    int requestedPage = page = Engine.resolvePage(currentPage);
    if (page < 0) {
      page = 0;
    }
    fontCache = new Object[4];
    fontImages = new FontImage[4];
    // font 1 is not shipped
    for (int i = 0; i < 4; i++) {
      if (i != 1) {
        fontImages[i] = loadImage(fontImageFiles[i], "");
      }
    }
    for (int i = 0; i < 4; i++) {
      if (i != 1) {
        fontCache[i] = Engine.createFont(fontImages[i], readResource(fontDataFiles[i]));
      }
    }
    loadStrings();
    applyPage(page);
    currentPage = requestedPage;
    fontBaselines = new byte[4];
    fontDescent = new byte[4];
    int i = 4;
    // Counts down, so font 0 is the font left selected. Font 1 stays null and its metrics stay 0.
    while (--i >= 0) {
      if (fontCache[i] != null) {
        Engine.setFont(fontCache[i]);
        fontBaselines[i] = (byte) Engine.getBaseline();
        // This stores the font height, and other code uses fontDescent[0] as the line height.
        fontDescent[i] = (byte) Engine.getFontHeight();
      }
    }
  }

  private static void applyPage(int page) {
    currentPage = page;
    Engine.setPage(page);
    Engine.setMode(1);
    activeDialog = null;
    // Resets the cache keys to -1 so every text slot is rebuilt on its next draw. The arrays
    // filled here are created in initGlyphTables.
    fillShorts(cellData2, -1);
    fillShorts(cursorStates, -1);
    fillObjects(lineBuffers, null);
    fillInts(slotIds, -1);
    fillObjects(buttonImages, null);
    cachedText = null;
  }

  public static int getFontDescent() {
    return fontDescent[0];
  }

  public static Sprite getBuffer(int id) {
    if (id == -1987) return buttons[0];
    // ids from -12 to -2 name temporary slots
    if (id <= -2) return exprTemps[(id - (-12))];

    // Other ids take the next of 10 pooled sprites, so a returned sprite is overwritten ten calls
    // later. Copy it if it has to live longer.
    Sprite result = bufferPool[bufIndex];
    bufIndex = (bufIndex + 1) % 10;
    if (id <= 3) {
      return Engine.loadTextFromBank(Engine.getTextBank(), id, result);
    }
    return Engine.loadText(id, result);
  }

  public static int stringWidth(int id, int fontId) {
    Engine.setFont(fontCache[fontId]);
    return Engine.stringWidth(getBuffer(id));
  }

  public static int textWidth(Sprite text, int fontId) {
    Engine.setFont(fontCache[fontId]);
    return Engine.stringWidth(text);
  }

  public static void storeExpression(int id, int offset, int offset2) {
    Sprite result1 = getBuffer(offset);
    Sprite result2 = getBuffer(offset2);
    exprTemps[id - (-12)] = (result1.format(result2));
  }

  public static void applyFunction(int id, int offset, int offset2, int offset3) {
    // Text 225 is the template, and the result always lands in slot 0 (id -12) whatever id is
    // given.
    Sprite result1 = getBuffer(225);
    pairArgs[0] = getBuffer(offset2);
    pairArgs[1] = getBuffer(offset3);
    exprTemps[0] = (result1.formatAll(pairArgs));
  }

  public static void applyBinary(int id, int offset, Sprite input) {
    Sprite result1 = getBuffer(offset);
    exprTemps[id - (-12)] = (result1.format(input));
  }

  public static void applyPairFunction(int offset, int offset2, Sprite input, Sprite input2) {
    Sprite result1 = getBuffer(456);
    pairArgs[0] = input;
    pairArgs[1] = input2;
    // The result always lands in slot 2 (id -10).
    exprTemps[2] = (result1.formatAll(pairArgs));
  }

  public static void applyTripleFunction(int offset, int offset2, Sprite input, Sprite input2, Sprite input3) {
    Sprite result1 = getBuffer(offset2);
    buttonIcons[0] = input;
    buttonIcons[1] = input2;
    buttonIcons[2] = input3;
    // The result always lands in slot 1 (id -11).
    exprTemps[1] = (result1.formatAll(buttonIcons));
  }

  public static void storeResult(int key, Sprite sprite) {
    exprTemps[key - (-12)] = sprite;
  }

  public static Sprite nextTextBuffer() {
    // This is a 25-entry ring incremented before use, so a buffer is cleared and reused after 25
    // calls.
    if (++bufRingIndex >= 25) {
      bufRingIndex = 0;
    }
    activeBuf = bufRing[bufRingIndex];
    activeBuf.setLength(0);
    return activeBuf;
  }

  public static void appendBuffer(int id) {
    activeBuf.append(getBuffer(id));
  }

  public static void appendText(Sprite inputSprite) {
    activeBuf.append(inputSprite);
  }

  public static void appendInt(int value) {
    int start = activeBuf.length();
    // Zero is written directly because leading zeros are suppressed, so the loop would write
    // nothing for it.
    if (value == 0) {
      activeBuf.setLength(start + 1);
      activeBuf.setCharAt(start, '0');
      return;
    }
    if (value < 0) {
      activeBuf.setLength(start + 1);
      activeBuf.setCharAt(start++, '-');
      value = -value;
    }
    int flag = 0;
    // Starting at 10^9 covers every int digit. 305 writes "3", "0", "5", starting from the first
    // nonzero digit.
    for (int power = 1000000000; power > 0; power /= 10) {
      int digit;
      if ((digit = value / power) != 0 || flag != 0) {
        flag = 1;
        activeBuf.setLength(start + 1);
        activeBuf.setCharAt(start++, (char)(48 + digit));
      }
      value -= digit * power;
    }
  }

  public static void appendSignedInt(int value) {
    // The digits go into a fresh ring buffer. The caller's buffer and ring position are saved here
    // and restored at the end, so appending continues where it was.
    int currentRingIdx = bufRingIndex;
    Sprite prevBuf = activeBuf;
    Sprite delimiter = nextTextBuffer();
    int absValue = Math.abs(value);
    int pos = activeBuf.length();
    if (absValue == 0) {
      activeBuf.setLength(pos + 1);
      activeBuf.setCharAt(pos, '0');
    } else {
      if (absValue < 0) {
        activeBuf.setLength(pos + 1);
        activeBuf.setCharAt(pos++, '-');
        absValue = -absValue;
      }
      int flag = 0;
      for (int divisor = 1000000000; divisor > 0; divisor /= 10) {
        int digit;
        if ((digit = absValue / divisor) != 0 || flag != 0) {
          flag = 1;
          activeBuf.setLength(pos + 1);
          activeBuf.setCharAt(pos++, (char)(48 + digit));
          // thousands separator
          if (divisor == 1000000000 || divisor == 1000000 || divisor == 1000) {
            activeBuf.append(getBuffer(596));
            pos = activeBuf.length();
          }
        }
        absValue -= digit * divisor;
      }
    }
    Sprite converter = getBuffer(370);
    Sprite delimitedNum = converter.format(delimiter);
    // The minus goes before the formatted text 370, outside the template.
    if (value < 0) {
      Sprite minus = new Sprite("-");
      prevBuf.append(minus);
    }
    prevBuf.append(delimitedNum);
    activeBuf = prevBuf;
    bufRingIndex = currentRingIdx;
  }

  /**
   * value is in seconds and always takes 5 characters, MM:SS. 125 gives "02:05". Two minute digits
   * hold values up to 5999.
   */
  public static void appendTime(int value) {
    int min = value / 60;
    int sec = value % 60;
    int start = activeBuf.length();
    activeBuf.setLength(start + 5);
    activeBuf.setCharAt(start, (char)(48 + min / 10));
    activeBuf.setCharAt(start + 1, (char)(48 + min % 10));
    activeBuf.setCharAt(start + 2, ':');
    activeBuf.setCharAt(start + 3, (char)(48 + sec / 10));
    activeBuf.setCharAt(start + 4, (char)(48 + sec % 10));
  }

  public static void initGlyphTables() {
    dataBlock = new short[255];
    dataBlock[0] = 0;
    // Row i serves slot i of drawLines, with the line count kept at index 0.
    lineWidths = new short[20][15];
    for (int i = 0; i < lineWidths.length; i++) {
      lineWidths[i][0] = 0;
    }
    lineBuffers = new Sprite[20];
    cellData2 = new short[20];
    cursorStates = new short[20];
  }

  public static int prepareText(int id, int unused, int width) {
    Engine.setFont(fontCache[0]);
    if (id == -1) {
      return 0;
    }
    activeDialog = getBuffer(id).copy();
    // Appends the MIDlet-Version property from the application descriptor.
    if (id == 8) {
      activeDialog = activeDialog.concat(MainMidlet.getProperty("MIDlet-Version"));
    }
    // These texts get the current time, text 597, then the best time inserted.
    if (id == 355 || id == 357 || id == 359 || id == 365) {
      Sprite timeText = nextTextBuffer();
      appendTime(currentTime);
      appendBuffer(597);
      appendTime(bestTime);
      activeDialog = activeDialog.format(timeText);
    }
    if (id == 682 || id == 685) {
      Sprite label = getBuffer(GameLogic.timer.getLabelId(pendingPlayer));
      activeDialog = activeDialog.format(label);
    }
    // Index 0 of the wrap table holds the line count.
    return (dataBlock = wrapText(activeDialog, dataBlock, width))[0];
  }

  public static int getLineCount() {
    return dataBlock[0];
  }

  public static void drawText(int id, int font, int x, int y, int anchor) {
    if (id != -1) {
      Sprite text = getBuffer(id);
      Engine.setFont(fontCache[font]);
      drawTextBuffer(text, font, x, y, anchor);
    }
  }

  public static void drawTextBuffer(Sprite text, int font, int x, int y, int anchor) {
    if (text != null) {
      Engine.setFont(fontCache[font]);
      // vertical centring is turned into a top anchor
      if ((anchor & 2) != 0) {
        // Shifts up by half of height minus descent. Height 14 and descent 3 move the text up 5
        // pixels.
        y -= Engine.getFontHeight() - Engine.getDescent() >> 1;
        // Clears vertical centre (2) and sets top (0x10).
        anchor = anchor ^ 2 | 0x10;
      }
      Engine.drawString(text, x, y, anchor);
    }
  }

  private static int setLineText(int index, int packed, int delay, int idx2) {
    Engine.setFont(fontCache[0]);
    cellData2[index] = (short) packed;
    cursorStates[index] = (short) idx2;
    if (packed == -1) return 0;

    lineBuffers[index] = getBuffer(packed).copy();
    lineWidths[index] = wrapText(lineBuffers[index], lineWidths[index], idx2);
    return lineWidths[index][0];
  }

  public static void drawLines(int slot, int id, int width, int x, int y, int anchor) {
    // Rewrapping happens only when the id or the width differs from the cached pair.
    if (id != cellData2[slot] || width != cursorStates[slot]) {
      setLineText(slot, id, 0, width);
      cellData2[slot] = (short) id;
      cursorStates[slot] = (short) width;
    }
    if ((anchor & 2) > 0) {
      // Centres the whole block: font height times the line count, halved.
      y -= Engine.getFontHeight() * lineWidths[slot][0] >> 1;
      anchor = anchor ^ 2 | 0x10;
    }
    Engine.setFont(fontCache[0]);
    drawWrappedText(lineBuffers[slot], lineWidths[slot], 1, lineWidths[slot][0], x, y, anchor);
  }

  public static void drawClipped(int id, int x, int y, int width) {
    drawClippedText(getBuffer(id), 0, x, y, width, 17);
  }

  private static void drawClippedText(Sprite text, int font, int x, int y, int width, int anchor) {
    // Text that fits is centred in the width. Longer text is clipped short of the width of text
    // 265, which is then drawn right-aligned at the end.
    if (textWidth(text, 0) <= width) {
      drawTextBuffer(text, 0, x + (width >> 1), y, 17);
      return;
    }
    int clipX = graphics.getClipX();
    int clipY = graphics.getClipY();
    int clipWidth = graphics.getClipWidth();
    int clipHeight = graphics.getClipHeight();
    setClip(x, clipY, width - stringWidth(265, 0), clipHeight);
    drawTextBuffer(text, 0, x, y, 20);
    setClip(clipX, clipY, clipWidth, clipHeight);
    drawText(265, 0, x + width, y, 24);
  }

  public static void clearSlots() {
    int i = 22;
    while (--i >= 0) {
      slotIds[i] = -1;
      buttonImages[i] = null;
    }
  }

  public static void resetScrolls(int unused, int count) {
    // Slot 0 is left untouched, and the loop stops at the array end whatever the count.
    for (int i = 1; i < count + 1 && i < buttonY.length; i++) {
      buttonY[i] = 0;
      buttonX[i] = 0;
    }
  }

  private static void setSlotText(int slot, int unused, Sprite text) {
    // Slots from 22 up are ignored.
    if (slot < 22) {
      buttonX[slot] = 0;
      slotIds[slot] = -1;
      buttonImages[slot] = text;
      if (text != null) {
        cachedWidths[slot] = textWidth(text, 0);
        buttonY[slot] = 0;
      }
    }
  }

  public static void updateSlots(int dt) {
    int[] islots = slotIds;
    Sprite[] cimgs = buttonImages;
    for (int i = islots.length; --i >= 0; ) {
      if (islots[i] >= 0 || cimgs[i] != null) {
        buttonX[i] += dt;
        // scrolling starts after 1.5 seconds
        if (buttonX[i] > 1500) {
          long x = (buttonX[i] - 1500);
          // The rate factor (1 << 10) * 3 / 200 is 15 in integer maths, so the scroll is elapsed *
          // 15 >> 10 pixels, about 14.6 pixels per second; 2000 ms elapsed gives (500 * 15) >> 10
          // = 7 pixels.
          buttonY[i] = (int)((x * ((1 << 10) * 3 / 200)) >> 10);
          int cmax = (int)((cachedWidths[i]) + 20);
          if (buttonY[i] >= cmax) {
            buttonY[i] -= cmax;
            // Once the text plus its 20-pixel gap has scrolled by, one cycle is removed in pixels
            // and in the matching milliseconds. A 100-pixel text gives cmax 120, which is 122880 /
            // 15 = 8192 ms, so the timer drops back near 1500 and the scroll does not pause again.
            buttonX[i] -= ((cmax << 10) / ((1 << 10) * 3 / 200));
          }
        }
      }
    }
  }

  public static void drawScrollingText(int slot, int id, int unused, int x, int y, int width, int anchor) {
    // A change in the measured width also invalidates the slot, not only a change of id.
    if (slotIds[slot] != id || cachedWidths[slot] != stringWidth(id, 0)) {
      if (slot < 22) {
        buttonX[slot] = 0;
        slotIds[slot] = id;
        if (id <= -2) {
          buttonImages[slot] = getBuffer(id);
        } else if (id <= 3) {
          buttonImages[slot] = Engine.loadTextFromBank(Engine.getTextBank(), id, null);
        } else {
          buttonImages[slot] = Engine.loadText(id, (Sprite) null);
        }
        if (id != -1) {
          cachedWidths[slot] = stringWidth(id, 0);
          buttonY[slot] = 0;
        }
      }
    }
    // Adjusts x because the anchor refers to the box of the given width, not to a point.
    if (cachedWidths[slot] <= width) {
      if ((anchor & 1) != 0) {
        x += width >> 1;
      } else if ((anchor & 8) != 0) {
        x += width;
      }
      drawText(id, 0, x, y, anchor);
      return;
    }
    int clipX = graphics.getClipX();
    int clipY = graphics.getClipY();
    int clipWidth = graphics.getClipWidth();
    int clipHeight = graphics.getClipHeight();
    setClip(x, clipY, width, clipHeight);
    // text is drawn twice so the marquee wraps around
    int leftAnchor = anchor & ~9 | 4;
    drawText(id, 0, x - buttonY[slot], y, leftAnchor);
    // The second copy starts cachedWidths + 20 pixels after the first, the same gap updateSlots
    // uses for a cycle.
    drawText(id, 0, x - buttonY[slot] + cachedWidths[slot] + 20, y, leftAnchor);
    setClip(clipX, clipY, clipWidth, clipHeight);
  }

  public static void drawPanelFull(int id) {
    drawPanel(id, 0, 0, 176, 193);
  }

  public static void drawPanelAt(int id, int top) {
    drawPanel(id, 0, top, 176, 193 - top);
  }

  public static void initLayout() {
    // This must run after loadFonts, because it divides by the height of font 0. listTop is 158 *
    // 17 / 20 = 134, minus the title height.
    menuHeight = 3 * fontDescent[0] + 6;
    lineHeight = fontDescent[0];
    panelHeight = 158;
    panelWidth = 126;
    listTop = panelHeight * 17 / 20 - getTitleHeight();
    listWidth = 140;
    visibleLines = 124 / fontDescent[0];
    rowSpacing = fontDescent[0] + 2;
    leftArrow = new AnimationState();
    rightArrow = new AnimationState();
    leftArrow.setAnimation(117, 4);
    rightArrow.setAnimation(119, 4);
  }

  public static void pressLeftArrow() {
    leftArrow.setAnimation(116, 16);
  }

  public static void pressRightArrow() {
    rightArrow.setAnimation(118, 16);
  }

  public static void updateArrows(int dt) {
    leftArrow.update(dt);
    rightArrow.update(dt);
    // When a press animation finishes, the arrow goes back to its idle animation.
    if (!leftArrow.isPlaying()) {
      leftArrow.setAnimation(117, 20);
    }
    if (!rightArrow.isPlaying()) {
      rightArrow.setAnimation(119, 20);
    }
  }

  public static void setColumnSize(int index, int size) {
    columnSizes[index] = (short) size;
  }

  /**
   * The third argument is used as the top y and the fifth as the available height.
   */
  private static void drawPanel(int id, int offsetY, int offsetX, int offsetWidth, int remainWidth) {
    short[] columns = GameLogic.getTableRow(id);
    int dy = offsetX;
    int[] params = paramBuf;

    params[0] = 0;
    params[1] = dy;
    params[2] = 176;
    params[3] = 0;

    // Layout columns, first measuring, then drawing for real
    layoutRow(true, columns, params);

    params[0] = 0;
    params[2] = 176;

    int height = params[3];
    // If any item has a weight, the weighted items share the space after the fixed height.
    // Otherwise the content is centred: available 193 with content 93 starts 50 lower.
    if (totalWidth(columns) != 0) {
      params[1] = dy;
      params[3] = remainWidth - height;
    } else {
      params[1] = dy + (remainWidth - height >> 1);
      params[3] = height;
    }
    layoutRow(false, columns, params);
  }

  /**
   * cols holds (mark, arg) pairs, so its length has to be even. The measure pass leaves the summed
   * fixed height in arguments[3].
   */
  private static void layoutRow(boolean measureOnly, short[] cols, int[] arguments) {
    int x = arguments[0];
    int y = arguments[1];
    int width = arguments[2];
    int height = arguments[3];

    // First measure
    int measured = 0, total = 0, l = cols.length;
    for (int i = 0; i < l; i+=2) {
      short mark = cols[i];
      short arg = cols[i+1];
      arguments[4] = arg;
      layoutItem(true, mark, arguments);
      measured += arguments[3];
      total += widthOf(mark, arg);
    }

    // Second draw
    if (!measureOnly) {
      int frame = (total > 0) ? height + measured : height, frac = 0;
      arguments[0] = x;
      arguments[1] = y;
      arguments[2] = width;

      l = cols.length;
      for (int i = 0; i < l; i+=2) {
        int t;
        short mark = cols[i];
        short arg = cols[i+1];
        arguments[4] = arg;
        if ((t = widthOf(mark, arg)) != 0) {
          // Weighted items get their share of height. Items with zero weight get what is left of
          // frame after the items before them.
          arguments[3] = ((height * t) / total);
          layoutItem(measureOnly, mark, arguments);
        } else {
          arguments[3] = (frame - frac);
          layoutItem(measureOnly, mark, arguments);
        }
        frac += arguments[3];
      }
    }

    if (measureOnly) arguments[3] = measured;
    else arguments[3] = height + measured;
  }

  /**
   * Mark 22 carries its weight in arg, mark 27 weighs 1, and mark 29 weighs as much as the nested
   * row arg.
   */
  private static int widthOf(int mark, int arg) {
    int w = 0;
    if (mark == 22) return arg;
    if (mark == 27) w = 1;
    else if (mark == 29) w = totalWidth(GameLogic.getTableRow(arg));
    return w;
  }

  private static int totalWidth(short[] cols) {
    int t = 0, l = cols.length;
    for (int i = 0; i < l; i+=2) {
      t += widthOf(cols[i], cols[i+1]);
    }
    return t;
  }
}
