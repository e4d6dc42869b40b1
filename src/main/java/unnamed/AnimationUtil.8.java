package unnamed;

/**
 * Static-only holder for menu drawing, state switching and a seeded random sequence.
 */
public final class AnimationUtil {
   private static byte[] scratchBytes;
   private static int headerOffset;
   private static ImageHolder[][] frameCache = new ImageHolder[3][33];
   private static short focusIndex2 = 0;
   private static short[][] tileRows;
   private static short[][] cellData;
   public static int selectedIndex;
   private static int boxWidth;
   private static int boxHeight;
   private static int boxLeft;
   private static int boxTop;
   private static int boxRight;
   private static boolean flag;
   public static Sprite[] buttons = new Sprite[1];
   private static long lastTime;
   private static String[] fontFiles = new String[]{"fnt0.rff", "fnt1.rff", "fnt2.rff", "fnt3.rff"};
   private static String[] fontFileNames = new String[]{"fnt0.png", "fnt1.png", "fnt2.png", "fnt3.png"};
   private static Object[] fontCache;
   private static ImageHolder[] fontImages;
   private static byte[] fontDescent;
   private static Sprite[] pairArgs = new Sprite[2];
   private static Sprite[] buttonIcons = new Sprite[3];
   private static short[] dataBlock;
   private static Sprite activeDialog;
   private static Sprite[] buttonImages = new Sprite[22];
   private static int[] boxInsets = new int[4];
   public static int rowHeight;
   public static AnimationState leftArrowSprite;
   public static AnimationState downArrow;
   public static int barWidth;
   public static int lastTick;
   private static int[] offsetBuffer = new int[4];
   /**
    * 13 ids, matching the 13 rows assumed in drawItemMenu.
    */
   private static short[] itemIds = new short[]{170, 163, 173, 166, 164, 165, 171, 175, 174, 168, 169, 167, 172};
   private static int arrowOffsetY;
   private static int arrowOffsetX;
   private static AnimationState leftPanel2;
   private static AnimationState rightPanel;
   private static int selectedItem;
   private static int anchorPosA;
   private static int boundRow;
   private static int centerA;
   private static int activeMenu;
   private static int keyBase;
   private static int keyAlt;
   private static int focusX;
   private static int extraStep;
   private static int lastIndex;
   private static boolean hasSave;
   private static boolean hasMusic;
   private static boolean isHardMode;
   private static int blinkIndex;
   private static int blinkTimer;
   public static Sprite currentScreen2;
   private static GameScreen2 currentMenu = null;
   private static Object[] panelArgs = new Object[5];
   private static boolean panelNeedsInit = true;
   private static boolean panelReady = false;
   public static boolean refreshNeeded;
   public static byte menuType;
   public static boolean modeChanged;
   private static Entity callback;
   private static int menuIndex;
   /**
    * -1 means no pending player.
    */
   public static int pendingPlayer = -1;
   public static int tickCounter;
   public static int frameCount;
   private static int menuMode;
   private static int checkFrom;
   private static int checkTo;
   private static int[] rowChoices = new int[]{4, 5, 6};
   private static int[] colChoices = new int[]{0, 8, 1, 7};
   private static long randomSeed;
   private static boolean needsReset = true;
   public static int previousState;
   /**
    * Starts at -2, so the first transition sends phase 2 to state -2.
    */
   private static int currentState = -2;
   public static int nextState;
   private static int lastNavArg;
   public static boolean locked;
   public static Painter renderer;

   private static void drawItemMenu() {
      int edgeHeight = getHeight(218, 0);
      int innerWidth;
      int panelWidth = (innerWidth = getWidth(218, 0)) + 4;
      int listTop = edgeHeight;
      innerWidth -= 4;
      int listHeight = 193 - (edgeHeight << 1);
      // Parsed as (panelWidth + 178) >> 1, the midpoint between the panel width and 178.
      int centerX = panelWidth + 178 >> 1;
      initPalettes();
      int clipX = renderer.getClipX();
      int clipY = renderer.getClipY();
      int clipWidth = renderer.getClipWidth();
      int clipHeight = renderer.getClipHeight();
      setPaletteColor(31);
      fillRegion(2, 0, 1, 193);
      fillRegion(panelWidth + 2 - 1, 0, 1, 193);
      setPaletteColor(48);
      fillRegion(3, 0, 1, 193);
      fillRegion(panelWidth + 2 - 2, 0, 1, 193);
      setPaletteColor(47);
      fillRegion(4, edgeHeight, 2, listHeight);
      fillRegion(panelWidth + 2 - 2 - 2, edgeHeight, 2, listHeight);
      drawSegments(true, new int[]{135169, 1516069, 5130572, 7170155, 8420222, 7170155, 5130572, 1516069, 135169}, 6, listTop, innerWidth,
            listHeight);
      drawTile(218, 0, 4, 0);
      drawTile(217, 0, 4, 193);
      int textX = 6 + (innerWidth >> 1);
      int itemCount = getCommandCount(208);
      int rowStep = getHeight(209, 0);
      int arrowWidth = getWidth(202, 0);
      // Shift binds looser than minus, so this is (edgeHeight - arrow height) / 2.
      int arrowTop = edgeHeight - getHeight(202, 0) >> 1;
      int arrowBottom = 193 - arrowTop;
      int arrowX = 2 + (panelWidth - arrowWidth >> 1) + (arrowWidth >> 1);
      if (selectedItem > 0) {
         leftPanel2.drawFrame(arrowX, arrowTop);
      }

      if (selectedItem < itemCount - 1) {
         rightPanel.drawFrame(arrowX, arrowBottom);
      }

      drawSprite(6, listTop, innerWidth, listHeight);
      // anchorPosA holds a 16.16 fixed-point offset; only the whole part moves the rows.
      int rowY = listTop + (anchorPosA >> 16);
      // Thirteen rows, one per itemIds entry. When the viewport is taller, rows move by half the
      // spare height, e.g. 150 against 128 gives 11.
      int listSpan = rowStep * 13 - 2;
      if (listHeight > listSpan) {
         rowY -= listHeight - listSpan >> 1;
      }

      for(int item = 0; item < itemCount; ++item) {
         int tile = item == selectedItem ? 209 : 208;
         int frame = item;
         // locked entries are drawn with their disabled tiles
         if (itemIds[item] == 174 && !hasSave) {
            tile = 207;
            frame = 0;
         }

         if (itemIds[item] == 167 && !hasMusic) {
            tile = 206;
            frame = 0;
         }

         if (itemIds[item] == 165 && !isHardMode) {
            tile = 205;
            frame = 0;
         }

         drawTile(tile, frame, textX, rowY);
         rowY += rowStep;
      }

      // Passes back the clip saved above so later drawing is not held to the list area.
      drawSprite(clipX, clipY, clipWidth, clipHeight);
      boolean firstSelected = selectedItem == 0;
      moveCursorTo(centerX + (GameState.profile.getCharacterStat(0, 0) == 0 ? getWidth(227, 0) >> 4 : getWidth(224, 0) >> 3), 176, false);
      drawDialog(panelWidth + 2 + 4, 176 - panelWidth - 2 - 8, 180, itemIds[selectedItem]);
      int menuTile;
      if ((menuTile = activeMenu) != 54) {
         drawTile(menuTile, 0, centerX, 62);
         getAnchor(offsetBuffer, menuTile, 0, 0);
         int firstVisible = extraStep;
         int lastVisible = lastIndex;
         boolean swatchRow = boundRow != -1;
         int boxX = centerX + offsetBuffer[0];
         int boxY = 62 + offsetBuffer[1];
         int boxW = offsetBuffer[2];
         int boxH = offsetBuffer[3];
         int midY = boxY + (boxH >> 1);
         int cellWidth = getWidth(204, 0);
         drawSprite(boxX, boxY, boxW, boxH);
         int cellY = midY;
         // Key tiles start half a cell further right than swatches.
         int cellX = boxX + (centerA >> 16) + (swatchRow ? 0 : cellWidth >> 1);
         int cell = firstVisible;
         int lastCell = lastVisible;
         if (boundRow == 4 || boundRow == 6) {
            cell = 0;
            lastCell = lastVisible - 1;
         }

         for(; cell <= lastCell; ++cell) {
            if (swatchRow) {
               if (boundRow != 4 && boundRow != 6) {
                  byte[] ids = GameState.swatches.getSwatchIds(boundRow);
                  drawBadge(cellX, cellY, GameState.swatches.getSwatch(ids[cell]), cell == focusX);
               } else {
                  // these rows skip their first entry
                  byte[] ids;
                  // Rows 4 and 6 drop their first id, so the focus index and the loop bound both
                  // move down by one; with 5 ids and focusX 2, shifted cell 1 (ids[2]) is
                  // highlighted.
                  byte[] shifted = new byte[(ids = GameState.swatches.getSwatchIds(boundRow)).length - 1];
                  int focused = focusX - 1;
                  for(int source = 1; source < ids.length; ++source) {
                     shifted[source - 1] = ids[source];
                  }

                  drawBadge(cellX, cellY, GameState.swatches.getSwatch(shifted[cell]), cell == focused);
               }
            } else {
               drawTile(cell == focusX ? keyBase : keyAlt, cell, cellX, cellY);
            }

            cellX += cellWidth;
         }

         drawSprite(clipX, clipY, clipWidth, clipHeight);
         // With the first item selected both markers always show, each with tile 212 overlaid at
         // mirrored X offsets.
         if (focusX > firstVisible || firstSelected) {
            getMarker(offsetBuffer, menuTile, 0, 0);
            leftArrowSprite.drawFrame(centerX + offsetBuffer[0], 62 + offsetBuffer[1]);
            if (firstSelected) {
               drawTile(212, 0, centerX + offsetBuffer[0] + arrowOffsetX, 62 + offsetBuffer[1] + arrowOffsetY);
            }
         }

         if (focusX < lastVisible || firstSelected) {
            getMarker(offsetBuffer, menuTile, 0, 1);
            downArrow.drawFrame(centerX + offsetBuffer[0], 62 + offsetBuffer[1]);
            if (firstSelected) {
               drawTile(212, 1, centerX + offsetBuffer[0] - arrowOffsetX, 62 + offsetBuffer[1] + arrowOffsetY);
            }
         }
      }

      GameState.flushGraphics();
   }

   /**
    * colors needs indices 1 to 3: base, lower fill and top shine, painted over each other inside a
    * one-pixel border. Focus adds two rings, 6 and 4 pixels wider than the badge.
    */
   private static void drawBadge(int x, int y, int[] colors, boolean focused) {
      getAnchor(offsetBuffer, 203, 0, 0);
      int left = x + offsetBuffer[0];
      int top = y + offsetBuffer[1];
      int size = offsetBuffer[2];
      if (focused) {
         int outline = size + 6;
         setPaletteColor(47);
         fillRegion(left - 3, top - 3, outline, outline);
         outline -= 2;
         setPaletteColor(48);
         fillRegion(left - 2, top - 2, outline, outline);
      }

      boolean even = size % 2 == 0;
      int inner;
      // Size 10: inner 8, fill 6, shine 2. Size 9: inner 7, fill 5 raised to 6 for odd sizes,
      // shine 2. Size 5: shine 3*30/100 = 0, forced to 1; size 4 keeps 0.
      int fillHeight = (inner = size - 2) * 80 / 100;
      int shineHeight;
      if ((shineHeight = inner * 30 / 100) == 0 && inner > 2) {
         shineHeight = 1;
      }

      if (!even) {
         ++fillHeight;
      }

      renderer.setColor(31);
      fillRegion(left - 1, top - 1, size + 2, size + 2);
      int baseColor = colors[1];
      renderer.setColor(baseColor);
      fillRegion(left, top, size, size);
      int fillColor = colors[2];
      renderer.setColor(fillColor);
      fillRegion(left + 1, top + 1, inner, fillHeight);
      if (shineHeight > 0) {
         int shineColor = colors[3];
         renderer.setColor(shineColor);
         fillRegion(left + 1, top + 1, inner, shineHeight);
      }

   }

   private static void drawMainMenu() {
      initPalettes();
      // Room for six rows plus 31 fixed pixels.
      int frameHeight = rowHeight * 6 + 6 + 25;
      drawDialog(18, 140, 416, -1);
      int frameTop = 193 - frameHeight + 4;
      Sprite title;
      // Centres the title in the 140-wide box that starts at 18.
      int titleX = 18 + (140 - textWidth(title = currentScreen2, 0) >> 1);
      int textOffset = fontDescent[0] - 2;
      drawText(title, 0, titleX, 28, 20);
      int caret = -1;
      // the caret blinks every 750 ms
      if (blinkTimer / 750 % 2 == 1) {
         caret = blinkIndex;
      }

      // At the text end (caret equals the frame count) the caret stays 5 wide; elsewhere it takes
      // the width of the character it covers. A null title leaves it at titleX.
      if (caret != -1) {
         int caretWidth = 5;
         int caretX = titleX;
         if (title != null) {
            caretX = titleX + Fonts.substringWidth(title, 0, caret);
            if (caret != currentScreen2.getFrameCount()) {
               caretWidth = Fonts.substringWidth(title, caret, 1);
            }
         }

         int caretY = textOffset + 28;
         setPaletteColor(0);
         fillRegion(caretX, caretY, caretWidth, 1);
      }

      drawIconFrame(18, frameTop, 140, frameHeight, GameState.profile.themeColors[GameState.profile.themeIndex], 1);
      int listTop = frameTop + 21;
      drawEdgeFrame(21, listTop, 134, rowHeight * 5 + 6);
      int rowY = listTop + 3 + 1;

      for(int row = 0; row < 5; ++row) {
         int entry = GameState.profile.getScheduleEntry(0, row);
         drawText(GameState.profile.commandIds[entry], 0, 88, rowY, 17);
         rowY += rowHeight;
      }

      GameState.flushGraphics();
   }

   public static boolean initMoreGames() {
      // The flag is cleared before building, so if any step throws, later calls return false until
      // resetMenu sets it again.
      if (panelNeedsInit) {
         panelNeedsInit = false;
         currentMenu = new MoreGamesPanel();
         if (fontCache[1] == null || fontCache[1].equals(null)) {
            fontImages[1] = loadImage(fontFileNames[1], "");
            byte[] fontData = readResource(fontFiles[1]);
            fontCache[1] = Fonts.create(fontImages[1], fontData);
         }

         for(int slot = 0; slot < 5; ++slot) {
            panelArgs[slot] = fontCache[0];
         }

         // Every slot gets font 0 except slot 2, which gets font 1.
         panelArgs[2] = fontCache[1];
         currentMenu.setItems(panelArgs);
         currentMenu.addComponent(readChunk("moregames"));
         panelReady = currentMenu.isReady();
      }

      return panelReady;
   }

   /**
    * Clears font 1 and the panel so the next initMoreGames call reloads both.
    */
   public static void resetMenu() {
      fontCache[1] = null;
      fontImages[1] = null;
      panelNeedsInit = true;
      panelReady = false;
      currentMenu = null;
      releaseScreen();
   }

   public static void openMenu(int mode, Entity target) {
      GameState.profile.resetBusyTicks();
      callback = target;
      menuMode = mode;
      // Modes 0 and 2 pick skill 0 and 1; any other mode keeps the previous menuIndex.
      if (mode == 0) {
         menuIndex = 0;
      }

      if (mode == 2) {
         menuIndex = 1;
      }

      GameState.profile.advanceSkillProgress(menuIndex);
      if (callback != null) {
         setSelected(callback);
      }

      MatchController.setState(5);
      int skill = menuIndex;
      // Skill XP and level messages apply only when no player is pending.
      if (pendingPlayer == -1) {
         int levelBefore = GameState.profile.getSkillLevel(skill);
         GameState.profile.gainSkillXp(skill);
         int levelAfter = GameState.profile.getSkillLevel(skill);
         if (levelBefore != levelAfter) {
            // Reaching level 5 triggers the skill's event and starts game 4; reaching 2 uses
            // beginAction; other changes get a timed message. No change gives message 412 unless
            // already at 5.
            int messageId = levelAfter == 5 ? 414 : 413;
            if (levelAfter == 5) {
               if (skill == 0) {
                  GameState.profile.triggerEvent(16);
               }

               if (skill == 1) {
                  GameState.profile.triggerEvent(22);
               }

               storeExpression(-11, 598, GameState.profile.getSkillId(skill));
               startGame(4, skill, 599, -11);
            } else if (levelAfter == 2) {
               MatchController.beginAction(messageId, GameState.profile.getSkillId(skill), 6);
            } else if (levelBefore != 5) {
               MatchController.startTimedAction(messageId, GameState.profile.getSkillId(skill));
            }
         } else if (levelBefore != 5) {
            MatchController.startTimedAction(412, GameState.profile.getSkillId(skill));
         }
      }

      MatchController.leader.finishOrder(false);
      refreshNeeded = true;
      if (menuMode == 0) {
         menuType = 0;
         modeChanged = true;
      }

      if (menuMode == 2) {
         menuType = 2;
         modeChanged = true;
      }

      ++frameCount;
      // Every tenth call fires event 18 and restarts the count.
      if (++tickCounter == 10) {
         tickCounter = 0;
         GameState.profile.triggerEvent(18);
      }

      // Drawn on every call, even with no pending player, so each openMenu advances the shared
      // random sequence once more.
      boolean lucky = GameState.randomPercent() < 60;
      if (pendingPlayer != -1) {
         int mood = 1;
         int amount = GameState.randomRange(30, 70);
         int scheduleId = -1;
         int goodTrait = rowChoices[GameState.randomRange(0, rowChoices.length - 1)];
         if (menuMode == 0) {
            scheduleId = 17;
         }

         if (menuMode == 2) {
            scheduleId = 18;
         }

         Unit unit = MatchController.findUnitById(pendingPlayer);
         if (lucky) {
            int layout = GameState.getLayoutValue(4);
            if (scheduleId != -1 && GameState.profile.findSchedule(pendingPlayer, scheduleId) != -1) {
               layout = GameState.getLayoutValue(6);
               mood = 2;
               // A matching schedule doubles the 30 to 70 amount to 60 to 140 and uses mood 2.
               amount <<= 1;
            }

            unit.startWait(12, 5000, layout, true, false);
            GameState.profile.adjustCharacterTimers(pendingPlayer, mood, 0);
            GameState.profile.adjustAffinity(pendingPlayer, goodTrait, amount, false);
            MatchController.startTimedAction(685, 684);
         } else {
            int layout = GameState.getLayoutValue(2);
            if (scheduleId != -1 && GameState.profile.findSchedule(pendingPlayer, scheduleId) != -1) {
               layout = GameState.getLayoutValue(0);
               mood = 2;
               amount <<= 1;
            }

            unit.startWait(28, 5000, layout, true, false);
            GameState.profile.adjustCharacterTimers(pendingPlayer, -mood, 0);
            int badTrait = colChoices[GameState.randomRange(0, colChoices.length - 1)];
            GameState.profile.adjustAffinity(pendingPlayer, badTrait, amount, false);
            MatchController.startTimedAction(682, 683);
         }

         // Cleared so the reaction applies once per pending player.
         pendingPlayer = -1;
      }

      GameState.profile.busyTicks = 0;
      MatchController.nextDelay = 60;
      GameState.profile.unequipItemType(3);
      GameState.profile.setStatDecay(1, -1638400);
      if (MatchController.gameMode == 1) {
         if (GameState.getCurrentState() == 39) {
            GameState.profile.triggerEvent(0);
         }

         if (GameState.getCurrentState() == 40) {
            GameState.profile.triggerEvent(1);
         }
      }

   }

   public static boolean canPlace(int line) {
      int stop = 0;
      if (line == GameState.profile.getCurrentLine(0)) {
         stop = GameState.profile.getCurrentStop(0);
      }

      int now = GameState.profile.getTimeOfDay();
      // checkFrom takes the end minute and checkTo the start minute; both stay set after return.
      // Stop 0 is used unless line is the current line.
      checkFrom = GameState.profile.getEndMinute(line, stop);
      checkTo = GameState.profile.getStartMinute(line, stop);
      return Table.isWithin(now, checkFrom, checkTo);
   }

   public static boolean isSolved(int skill) {
      int level;
      // Levels up to 1 and level 5 count as solved without checks; otherwise every target item
      // must be held, and an empty target list passes.
      if ((level = GameState.profile.getSkillLevel(skill)) > 1 && level != 5) {
         int[] targets = GameState.profile.getSkillTargets(skill);

         for(int index = 0; index < targets.length; ++index) {
            if (GameState.profile.getItemCount(targets[index]) == 0) {
               return false;
            }
         }

         return true;
      }

      return true;
   }

   /**
    * Zeroing the seed makes the following sequence repeat exactly.
    */
   public static final void resetRandom() {
      randomSeed = 0L;
   }

   // 48-bit linear congruential step, returns the top 8 bits
   public static final int nextRandom() {
      // After resetRandom the first step gives seed 11 and returns 0; results range from 0 to 255.
      randomSeed = randomSeed * 25214903917L + 11L & 281474976710655L;
      return (int)(randomSeed >>> 40);
   }

   public static void updateState() {
      if (locked) {
         GameState.drawIntro();
         updateKeyState();
         // While locked, no state is navigated; releasing key 1 or 2048 clears the lock.
         if (wasKeyReleased(1) || wasKeyReleased(2048)) {
            clearKeys();
            locked = false;
         }
      } else if (needsReset) {
         // The outgoing state gets navigate(..., 2) before the incoming one gets navigate(..., 0);
         // previousState is copied in between, before currentState is overwritten.
         navigate(currentState, 2);
         previousState = currentState;
         needsReset = false;
         currentState = nextState;
         navigate(currentState, 0);
         clearKeys();
      } else {
         navigate(currentState, 1);
      }

      // State -1 ends the app, after any transition into it has been navigated.
      if (currentState == -1) {
         Sound.stopAll();
         Sound.release();
         GameApp.shutdown();
      }

   }

   public static void stopState() {
      GameState.runPhase();
      locked = false;
   }

   public static void requestState(int state, int navArg) {
      // Only records the request; the switch happens on the next updateState call that is not
      // locked.
      nextState = state;
      lastNavArg = navArg;
      needsReset = true;
   }
}
