package unnamed;

/**
 * Content widgets of the info screens, drawn by the layout kinds of AnimationUtil.layoutItem:
 * the lists of kind 27 (list modes 3 characters, 5/6/9 items, 7 career) and the rows of kinds 32
 * (cost), 34 (supplies), 35 (skills) and 38 (mood and gold); kind 36 asks for the character whose
 * known traits it shows. The lists scroll with AnimationUtil.initList/updateList.
 */
public final class Dispatcher {

    /** 0 in the front end, 1 in play: kind 29 skips row 17 / row 16, kinds 31/33/36 add a rule. */
    public static int mode;
    /** Row pitch of list type 4 and of the lists whose pitch is their initList step. */
    public static int rowHeight;
    /**
     * Filled by collectCharacterPairs as (scene, fraction) pairs with -1 after the last one; only
     * the first two pairs are read.
     */
    private static final int[] pairs = new int[21];

    private Dispatcher() {
    }

    /**
     * The character under the list cursor of the character list, else the first other character
     * (kind 36 reads tables that only the other characters have).
     */
    public static int getSelectedUnitId() {
        // A negative cursor row means there is no selection.
        int row = AnimationUtil.getCursorRow();
        int id = row < 0 ? -1 : GameLogic.profile.findCharacter(row);
        // Never returns 0 or -1: both no selection and IDs below 1 fall back to character 1.
        return id < 1 ? 1 : id;
    }

    /** The row pitch layoutItem uses for the current list type. */
    private static int pitch() {
        // With a font height of 12: types 0 and 1 give 15, types 3, 7 and 10 give 48 + 6 + 2 = 56,
        // and type 6 gives 18.
        int fh = AnimationUtil.getFontHeight();
        switch (AnimationUtil.currentType) {
            case 0:
            case 1:
                return fh + (fh >> 2);
            case 3:
            case 7:
            case 10:
                return (fh << 2) + (fh >> 1) + 2;
            case 6:
                return fh + (fh >> 1);
            default:
                return rowHeight;
        }
    }

    /**
     * The known characters (GameState.countCharacters): name, relationship state and, per state
     * the relationship is moving towards, a progress bar.
     */
    public static void drawCharacterList(int x, int y, int w, int h) {
        GameState p = GameLogic.profile;
        int fh = AnimationUtil.getFontHeight();
        int ph = pitch();
        int count = p.countCharacters();
        int sel = AnimationUtil.getCursorRow();
        int end = y + h;
        int ry = y;
        // Drawing starts at the first scrolled-in row and stops at the bottom edge or at the end
        // of the list, whichever comes first.
        for (int row = AnimationUtil.getFirstVisibleRow(); ry < end && row < count; row++) {
            int c = p.findCharacter(row);
            if (row == sel) {
                // The highlight is drawn before the texts so that they appear on top of it.
                AnimationUtil.drawListEntry(x, ry, w, ph, end, 53, row);
            }
            AnimationUtil.drawText(p.getCharacterId(c), 0, x + 3, ry + 1, 20);
            AnimationUtil.drawText(p.getSceneId(p.getCharacterState(c)), 0, x + w - 3, ry + 1, 24);
            p.collectCharacterPairs(c, pairs);
            int by = ry + fh + 3;
            // k steps over whole pairs. It stops at the -1 end marker, or when another line would
            // not fit inside the row pitch.
            for (int k = 0; k < 4 && pairs[k] != -1 && by + fh <= ry + ph; k += 2) {
                AnimationUtil.drawClipped(p.getSceneId(pairs[k]), x + 3, by, (w >> 1) - 6);
                drawBar(x + (w >> 1), by + 2, (w >> 1) - 4, pairs[k + 1]);
                by += fh + 1;
            }
            ry += ph;
            // ry has already moved down, so the cursor line is drawn along the bottom of the row
            // just finished.
            AnimationUtil.drawCursor(x, ry, w);
        }
    }

    /**
     * An item list, one item a row with its count: mode 5 the owned items, 6 the hobby supplies,
     * 9 the recipes' dishes.
     */
    public static void drawItemList(int x, int y, int w, int h, int listMode) {
        GameState p = GameLogic.profile;
        int ph = pitch();
        int count = itemCount(listMode);
        int sel = AnimationUtil.getCursorRow();
        int end = y + h;
        int ry = y;
        // Centres the text in the row: a pitch of 18 and a font of 12 give an offset of 3.
        int ty = (ph - AnimationUtil.getFontHeight()) >> 1;
        for (int row = AnimationUtil.getFirstVisibleRow(); ry < end && row < count; row++) {
            int item = itemAt(listMode, row);
            if (row == sel) {
                AnimationUtil.drawListEntry(x, ry, w, ph, end, 53, row);
            }
            AnimationUtil.drawClipped(GameLogic.saveData.spriteX[item], x + 3, ry + ty, w - 30);
            // The buffer must be taken before appendInt writes into it; drawBuffer then draws what
            // was appended.
            Sprite held = AnimationUtil.nextTextBuffer();
            AnimationUtil.appendInt(p.getItemCount(item));
            AnimationUtil.drawBuffer(held, 0, x + w - 3, ry + ty, 24);
            ry += ph;
            AnimationUtil.drawCursor(x, ry, w);
        }
    }

    private static int itemCount(int listMode) {
        GameState p = GameLogic.profile;
        if (listMode == 6) {
            // Each skill has two supplies, so the list has twice as many rows as there are skills.
            return p.getSkillCount() << 1;
        }
        if (listMode == 9) {
            // The row count comes from groupMembers while itemAt indexes groupIds, so groupIds
            // needs at least that many entries.
            return GameLogic.saveData.groupMembers.length;
        }
        return p.countOwnedItemTypes();
    }

    private static int itemAt(int listMode, int row) {
        GameState p = GameLogic.profile;
        if (listMode == 6) {
            // Row 5 is skill 2 (5 >> 1), second supply (5 & 1).
            return p.getSkillTargets(row >> 1)[row & 1];
        }
        if (listMode == 9) {
            return GameLogic.saveData.groupIds[row];
        }
        return p.findItemSlot(row);
    }

    /** The career card: the career, its level, the hours and the pay of a shift. */
    public static void drawCareerCard(int x, int y, int w, int h) {
        GameState p = GameLogic.profile;
        // Line spacing is one pixel more than the font height.
        int fh = AnimationUtil.getFontHeight() + 1;
        int cx = x + (w >> 1);
        int line = p.getCurrentLine(0);
        AnimationUtil.drawText(p.getLineId(line), 0, cx, y + 2, 17);
        // Without a career line, only the title is drawn; stop and route lookups need a valid
        // line.
        if (line == -1) {
            return;
        }
        int stop = p.getCurrentStop(0);
        AnimationUtil.drawText(p.getRouteStop(line, stop), 0, cx, y + 2 + fh, 17);
        Sprite hours = AnimationUtil.nextTextBuffer();
        AnimationUtil.appendTime(p.getStartMinute(line, stop));
        AnimationUtil.appendBuffer(597);
        AnimationUtil.appendTime(p.getEndMinute(line, stop));
        AnimationUtil.drawBuffer(hours, 0, cx, y + 2 + 2 * fh, 17);
        Sprite pay = AnimationUtil.nextTextBuffer();
        AnimationUtil.appendInt(p.getStopPay(line, stop));
        AnimationUtil.drawBuffer(pay, 0, cx, y + 2 + 3 * fh, 17);
    }

    /** The item under the list cursor and its price; returns the height used. */
    public static int drawCostRow(boolean measureOnly, int x, int y, int w) {
        // The height is the same when measuring and when drawing, so the layout does not shift
        // between the two passes.
        int used = AnimationUtil.getFontHeight() + 2;
        int row = AnimationUtil.getCursorRow();
        // The cursor row is range-checked because it can be -1 or lie beyond the owned item types.
        if (!measureOnly && row >= 0 && row < GameLogic.profile.countOwnedItemTypes()) {
            int item = GameLogic.profile.findItemSlot(row);
            AnimationUtil.drawClipped(GameLogic.saveData.spriteX[item], x + 3, y + 1, w - 40);
            Sprite price = AnimationUtil.nextTextBuffer();
            AnimationUtil.appendInt(GameLogic.saveData.spriteSpeed(item));
            AnimationUtil.drawBuffer(price, 0, x + w - 3, y + 1, 24);
        }
        return used;
    }

    /** The two supplies of skill value and how many are held; returns the height used. */
    public static int drawSupplyRow(boolean measureOnly, int x, int y, int w, int value) {
        GameState p = GameLogic.profile;
        int used = AnimationUtil.getFontHeight() + 2;
        // A value outside the skill range still takes up the row's height but draws nothing.
        if (!measureOnly && value < p.getSkillCount()) {
            int[] supplies = p.getSkillTargets(value);
            int half = w >> 1;
            for (int k = 0; k < 2; k++) {
                int sx = x + k * half;
                // Each half leaves about 20 pixels at its right for the held count.
                AnimationUtil.drawClipped(GameLogic.saveData.spriteX[supplies[k]], sx + 2, y + 1, half - 22);
                Sprite held = AnimationUtil.nextTextBuffer();
                AnimationUtil.appendInt(p.getItemCount(supplies[k]));
                AnimationUtil.drawBuffer(held, 0, sx + half - 3, y + 1, 24);
            }
        }
        return used;
    }

    /** Every skill: name, level and the experience towards the next level; returns the height. */
    public static int drawSkillPanel(boolean measureOnly, int x, int y, int w) {
        GameState p = GameLogic.profile;
        int fh = AnimationUtil.getFontHeight();
        int n = p.getSkillCount();
        if (!measureOnly) {
            int ry = y + 1;
            for (int k = 0; k < n; k++) {
                int level = p.getSkillLevel(k);
                AnimationUtil.drawText(p.getSkillId(k), 0, x + 3, ry, 20);
                Sprite levelText = AnimationUtil.nextTextBuffer();
                AnimationUtil.appendInt(level);
                AnimationUtil.drawBuffer(levelText, 0, x + w - 3, ry, 24);
                // From level 5 up the bar is full; otherwise only the low 16 bits of the
                // experience are used, so 0x8000 fills half.
                drawBar(x + 3, ry + fh + 1, w - 6, level >= 5 ? 65536 : p.getSkillXp(k) & 0xFFFF);
                ry += fh + 7;
            }
        }
        // This must match the loop's row step: 4 skills with a font of 12 give 4 * 19 + 2 = 78.
        return n * (fh + 7) + 2;
    }

    /** The mood and the gold; returns the height (the caller always moves on 18). */
    public static int drawMoodAndGold(boolean measureOnly, int x, int y, int w) {
        if (!measureOnly) {
            GameState p = GameLogic.profile;
            AnimationUtil.drawClipped(p.currentFace, x + 3, y + 3, (w >> 1) - 6);
            Sprite gold = AnimationUtil.nextTextBuffer();
            AnimationUtil.appendInt(p.getGold());
            AnimationUtil.drawBuffer(gold, 0, x + w - 3, y + 3, 24);
        }
        // The height is fixed, so measuring does not depend on the face or the gold.
        return 18;
    }

    /** A bar filled to a 16.16 fraction (capped at 1). */
    private static void drawBar(int x, int y, int w, int fraction) {
        AnimationUtil.setPaletteColor(0);
        AnimationUtil.drawRect(x, y, w, 4);
        AnimationUtil.setPaletteColor(46);
        // The fraction is clamped to 0..65536 before scaling. With w 40 and 32768 (one half), the
        // fill is 39 * 32768 >> 16 = 19 pixels.
        AnimationUtil.fillRegion(x + 1, y + 1, (w - 1) * Math.min(Math.max(fraction, 0), 65536) >> 16, 3);
    }
}
