package unnamed;

/**
 * The world controller, state group 0 of AnimationUtil.navigate: it builds a location (a house
 * lot, the street and the two districts, the town map), keeps the entity registry, runs one
 * frame of play (input, characters and objects, the clock, the camera, drawing), moves the
 * player between locations, skips time while sleeping or working, and shows the notices, the
 * interaction menus, the in-game menu, the info screens and the HUD.
 */
public final class MatchController {

    /** First map id (39 art district, 40 festival district, 41 town map, 42 street). */
    private static final int MAP_FIRST = 39;
    /**
     * These IDs also mark the map locations: every location from MAP_FIRST up is a map, everything
     * below is a lot.
     */
    private static final int MAP_TOWN = 41;
    private static final int MAP_STREET = 42;
    /** Map the shift is worked on (the workplace stands on the street). */
    private static final int WORK_MAP = MAP_STREET;
    /** Object type of the door the visitors use. */
    private static final int TYPE_DOOR = 9;
    /** Object type of the home's front door on the street map. */
    private static final int TYPE_HOME_DOOR = 22;
    /** Clock of a game that has not run yet (GameState.resetGame). */
    private static final int NEW_GAME_MINUTE = 840;
    /** Registry size up to which findEmptySlot lets characters and effects in. */
    private static final int MAX_ENTITIES = 96;
    /** Goal slots of GameState (queueSlots). */
    private static final int GOAL_SLOTS = 4;
    /**
     * Durations in milliseconds: blank skip phase, travel screen after the build, timed card, and
     * speech line.
     */
    private static final int SKIP_MS = 1500;
    private static final int TRAVEL_MS = 800;
    private static final int CARD_MS = 3000;
    private static final int SPEECH_MS = 2000;
    private static final int TEXT_WIDTH = 140;

    /** Layout rows (simsui.bin) of the cards and the info screens. */
    private static final int ROW_CARD = 0;
    private static final int ROW_CONFIRM = 1;
    private static final int ROW_SPEECH = 14;
    private static final int ROW_GOALS = 8;
    private static final int ROW_PEOPLE = 11;
    private static final int ROW_ITEMS = 5;
    private static final int ROW_SKILLS = 18;
    private static final int ROW_CAREER = 7;

    /**
     * Text ids of this controller: the status lines (TEXT_STATUS + code: 0 work starts soon,
     * 1 work missed, 2 fired, 3 goal slots full, 4 requirements not met, 5 nothing found, 6 visit
     * limit, 7 not enough gold), the goal card titles and the in-game menu. 142, 283, 296, 467
     * and 470 are the texts the front end uses for the same things (menu, goals, help,
     * continue, options).
     */
    private static final int TEXT_STATUS = 501;
    private static final int TEXT_GOAL_OFFER = 509;
    private static final int TEXT_GOAL_TAKEN = 510;
    private static final int TEXT_GOAL_EXPIRED = 511;
    private static final int TEXT_GOAL_DONE = 513;
    private static final int TEXT_MENU = 142;
    private static final int TEXT_RESUME = 467;
    private static final int TEXT_GOALS = 283;
    private static final int TEXT_PEOPLE = 514;
    private static final int TEXT_ITEMS = 515;
    private static final int TEXT_SKILLS = 516;
    private static final int TEXT_CAREER = 517;
    private static final int TEXT_OPTIONS = 470;
    private static final int TEXT_HELP = 296;
    private static final int TEXT_SAVE_QUIT = 518;
    private static final int STATUS_WORK_SOON = 0;
    private static final int STATUS_MISSED = 1;
    private static final int STATUS_FIRED = 2;
    private static final int STATUS_SLOTS_FULL = 3;
    private static final int STATUS_NOT_QUALIFIED = 4;
    private static final int STATUS_VISITS_FULL = 6;
    private static final int STATUS_NO_GOLD = 7;

    /** Card kinds: OK card, timed card, speech line, goal offer, job offer. */
    private static final int NOTE_CARD = 0;
    private static final int NOTE_TIMED = 1;
    private static final int NOTE_SPEECH = 2;
    private static final int NOTE_GOAL = 3;
    private static final int NOTE_JOB = 4;
    private static final int NOTE_MAX = 8;

    /**
     * Menu list kinds: commands of the target, recipes for a command, items of a shop, the usable
     * items for the use-item command.
     */
    private static final int LIST_COMMANDS = 0;
    private static final int LIST_RECIPES = 1;
    private static final int LIST_SHOP = 2;
    private static final int LIST_ITEMS = 3;
    /** The player's own command that uses an item (GameState.addItemEffects lists them). */
    private static final int CMD_USE_ITEM = 86;

    /** The registry: exact length, no nulls; Geometry sorts it in place by depth. */
    public static Entity[] entities;
    /** The player's character (character 0). */
    public static Unit leader;
    /** Scratch buffer for Entity.getScreenPos and friends. */
    public static final int[] scratch = new int[10];
    /** Middle icon of the announcement card (AnimationUtil.showCard), animation 140. */
    public static AnimationState cardIcon;
    /** 5 play, 19 announcement card (AnimationUtil.showCard). */
    public static int state;
    /** 0 house lot, 1 street or district map, 2 town map. */
    public static int gameMode;
    /** 1 when the location was entered from a map (39..42), else 0. */
    public static int mode;
    /** Item attribute bits of the owned items; spriteSpeed gives a discount on some. */
    public static int ownedItemFlags;
    /** Milliseconds of the current frame. */
    public static int elapsed;
    /** Milliseconds since the announcement card changed its state. */
    public static int frameTicks;
    /** Range in pixels in which the cursor snaps to an entity. */
    public static int snapRangeX;
    public static int snapRangeY;
    /** A menu, card or screen has the keys; the cursor stays where it is. */
    public static boolean inMenu;
    /** The player is doing something; the cursor shows it. */
    public static boolean inAction;
    /** Target-picking mode: the cursor is drawn as a tooltip (not used by this controller). */
    public static boolean pickingTarget;
    /** The announcement camera has reached the player. */
    public static boolean atTarget;
    /** The bonus for meeting every goal has been paid. */
    public static boolean completionRewarded;
    /** Game minutes until the next visitor knocks (0: none expected). */
    public static int nextDelay;
    /** Counters saved with the game (resourceCount counts recordEvent). */
    public static int resourceCount;
    public static int manaCount;

    /**
     * A cache of the characters in the registry, rebuilt by getUnits only after add or
     * removeEntity sets unitsDirty.
     */
    private static Unit[] units = new Unit[0];
    private static boolean unitsDirty;
    private static long lastTime;
    private static int hudTop;
    /** Location shown: a lot index, or a map id 39..42; -1 before the first build. */
    private static int location = -1;
    private static int travelTo = -1;
    private static boolean travelToWork;
    private static int travelTicks;
    private static int companionId = -1;
    private static int skipTicks;
    private static boolean workedToday;
    private static int lastRouteStatus;
    /** Character whose recoloured sheets fill each frame-cache slot. */
    private static final int[] layerOwner = new int[3];
    /**
     * Colour-swap tables filled by applyPalette for takeLayer.
     */
    private static final int[] paletteFrom = new int[32];
    private static final int[] paletteTo = new int[32];

    /**
     * The order queue: up to four parallel entries, with index 0 running next.
     */
    private static final int[] queueCmd = new int[4];
    private static final Entity[] queueTarget = new Entity[4];
    private static final int[] queueArgA = new int[4];
    private static final int[] queueArgB = new int[4];
    private static int queueCount;

    private static short[] rawTexts;
    private static short[] rawCmds;
    /**
     * Three menu levels. The level < 2 checks keep sub-menus within them.
     */
    private static final short[][] menuTexts = new short[3][];
    private static final short[][] menuCmds = new short[3][];
    private static final int[] menuKind = new int[3];
    private static final int[] menuArg = new int[3];
    private static int menuDepth;
    private static Entity menuTarget;

    /**
     * Menu arrays hold the entry count at [0], the selected row at [2], and the entries from [5].
     */
    private static short[] pauseMenu;
    private static boolean pauseOpen;
    private static int infoRow = -1;
    private static boolean infoFromPause;

    private static final int[] noteKind = new int[NOTE_MAX];
    private static final int[] noteTitle = new int[NOTE_MAX];
    private static final int[] noteText = new int[NOTE_MAX];
    private static final int[] notePlayer = new int[NOTE_MAX];
    private static final int[] noteA = new int[NOTE_MAX];
    private static final int[] noteB = new int[NOTE_MAX];
    private static final Sprite[] noteCopy = new Sprite[NOTE_MAX];
    private static int noteCount;
    private static int noteTime;
    private static boolean notePrepared;

    private MatchController() {
    }

    // ------------------------------------------------------------------ group 0

    /**
     * Enters play: sets up the camera, the layouts and the world images, builds the location
     * GameLogic.pendingState names (arg >= 0 overrides it; the home lot when neither is set) and
     * shows the opening card when the game has not run yet.
     */
    public static void startLevel(int arg) {
        // Every reference into the previous play session is cleared before the location is built.
        entities = new Entity[0];
        units = new Unit[0];
        unitsDirty = false;
        leader = null;
        state = 5;
        elapsed = 0;
        skipTicks = 0;
        queueCount = 0;
        noteCount = 0;
        notePrepared = false;
        menuDepth = 0;
        pauseOpen = false;
        infoRow = -1;
        inMenu = false;
        inAction = false;
        pickingTarget = false;
        atTarget = false;
        travelTo = -1;
        location = -1;
        companionId = -1;
        // The first visitor is due 60 game minutes after entering.
        nextDelay = 60;
        GameLogic.companionSlot = -1;
        // -1 owners make takeLayer reload each slot the first time it is needed.
        for (int s = 0; s < 3; s++) {
            layerOwner[s] = -1;
        }
        GameState p = GameLogic.profile;
        lastRouteStatus = p.getStopStatus(0);
        workedToday = false;
        int fh = AnimationUtil.getFontHeight();
        // The HUD band is two text lines plus 8 pixels high; a font of 12 puts its top at 192 - 24
        // - 8 = 160.
        hudTop = 192 - (fh << 1) - 8;
        Game.menuY = hudTop;
        snapRangeX = 88;
        snapRangeY = hudTop >> 1;
        Dispatcher.mode = 1;
        // With a font of 12, list rows are 28 pixels high.
        Dispatcher.rowHeight = (fh << 1) + 4;
        // The camera cursor is created once and reused across levels.
        if (AnimationUtil.cameraCursor == null) {
            AnimationUtil.cameraCursor = new AnimationState();
        }
        cardIcon = new AnimationState();
        cardIcon.setAnimation(140, 4);
        // All menu arrays share this size (5 header slots plus at least 40 entries), so the
        // arraycopy in startAction always fits.
        int size = 5 + Math.max(40, p.messageIds.length);
        rawTexts = new short[size];
        rawCmds = new short[size];
        for (int l = 0; l < 3; l++) {
            menuTexts[l] = new short[size];
            menuCmds[l] = new short[size];
        }
        // Room for the 5 header slots plus the nine entries added below.
        short[] menu = new short[5 + 9];
        GameLogic.initMenu(menu, TEXT_MENU);
        GameLogic.appendItem(menu, TEXT_RESUME);
        GameLogic.appendItem(menu, TEXT_GOALS);
        GameLogic.appendItem(menu, TEXT_PEOPLE);
        GameLogic.appendItem(menu, TEXT_ITEMS);
        GameLogic.appendItem(menu, TEXT_SKILLS);
        GameLogic.appendItem(menu, TEXT_CAREER);
        GameLogic.appendItem(menu, TEXT_OPTIONS);
        GameLogic.appendItem(menu, TEXT_HELP);
        GameLogic.appendItem(menu, TEXT_SAVE_QUIT);
        pauseMenu = menu;
        GameLogic.saveData.setViewport(0, 0, 176, 192);
        GameLogic.waitUntilDone(8);
        AnimationUtil.isLoadedImage(4);
        // A non-negative argument wins over the pending state; if both are negative, the home lot
        // 0 is used.
        int dest = arg >= 0 ? arg : GameLogic.getPendingState();
        build(dest >= 0 ? dest : 0, false);
        lastTime = GameScreen.elapsedTime();
        // The opening card only appears while the clock still shows the new-game minute.
        if (p.getTotalMinutes() == NEW_GAME_MINUTE) {
            AnimationUtil.showCard(0, -1, -1987, p.cityIndex >= 0 ? p.buildingIds[p.cityIndex] : -1);
        } else {
            startSelection();
        }
    }

    /**
     * One frame of play: the travel loading screen while a location is built, the announcement
     * card while state is 19, otherwise the keys of the top layer (options, info screen,
     * in-game menu, card, interaction menu or the world), one tick of the clock, characters and
     * objects, and the picture; then the frame is shown (AnimationUtil.updateDisplay).
     */
    public static void updateFrame() {
        long now = GameScreen.elapsedTime();
        // The step is clamped: a clock running backwards gives 0, and a long stall (such as a
        // resume) advances at most 150 ms.
        int dt = (int) (now - lastTime);
        lastTime = now;
        if (dt < 0) {
            dt = 0;
        } else if (dt > 150) {
            dt = 150;
        }
        elapsed = dt;
        Game.frameDelta = dt;
        GameLogic.advanceTimers(dt);
        // While travelling, the whole frame belongs to the loading screen; no keys or world ticks
        // run.
        if (travelTo != -1) {
            stepTravel(dt);
        } else if (state == 19) {
            AnimationUtil.tick(dt);
            AnimationUtil.checkCancel();
            AnimationUtil.render();
        } else {
            // Movement is still updated when the keys report the world as waiting; only tickWorld
            // is skipped.
            boolean paused = handleKeys(dt);
            AnimationUtil.updateMovement(dt);
            if (!paused) {
                tickWorld(dt);
            }
            drawFrame();
            drawWorld();
        }
        AnimationUtil.updateDisplay();
    }

    /**
     * Leaves play: drops the registry, the layers, the menus and the cards, and unloads the world
     * and character images.
     */
    public static void reset() {
        closeMenu();
        pauseOpen = false;
        infoRow = -1;
        noteCount = 0;
        queueCount = 0;
        travelTo = -1;
        skipTicks = 0;
        AnimationUtil.setSelected(null);
        AnimationUtil.currentType = -1;
        // The registry is null until the next startLevel, so no registry lookup may run in
        // between.
        entities = null;
        units = new Unit[0];
        leader = null;
        state = 0;
        Game.menuY = 0;
        Dispatcher.mode = 0;
        GameLogic.saveData.releaseLayers();
        GameLogic.unloadImages(8 | 16 | 32, -1);
        AnimationUtil.unloadFrame(4, -1);
        for (int s = 0; s < 3; s++) {
            layerOwner[s] = -1;
        }
    }

    // ------------------------------------------------------------------ registry

    /** The live registry array (Geometry sorts it in place). */
    public static Entity[] getEntities() {
        return entities;
    }

    /** The characters of the registry, an exact-length array. */
    public static Unit[] getUnits() {
        // Two passes, one to count and one to fill, so the cache always has exactly the right
        // length.
        if (unitsDirty) {
            Entity[] list = entities;
            int n = 0;
            for (int i = 0; i < list.length; i++) {
                if (list[i] instanceof Unit) {
                    n++;
                }
            }
            Unit[] result = new Unit[n];
            n = 0;
            for (int i = 0; i < list.length; i++) {
                if (list[i] instanceof Unit) {
                    result[n++] = (Unit) list[i];
                }
            }
            units = result;
            unitsDirty = false;
        }
        return units;
    }

    /** The player's character. */
    public static Unit getLeader() {
        return leader;
    }

    /** The entity whose position is kept when leaving the town map (the player). */
    public static Entity getCurrent() {
        return leader;
    }

    /** The character with that character index, or null. */
    public static Unit findUnitById(int id) {
        Unit[] list = getUnits();
        for (int i = 0; i < list.length; i++) {
            // getSide is compared with the character index.
            if (list[i].getSide() == id) {
                return list[i];
            }
        }
        return null;
    }

    /** The first entity of an object type, or null. */
    public static Entity findEntityByType(int type) {
        Entity[] list = entities;
        for (int i = 0; i < list.length; i++) {
            if (list[i].getTypeId() == type) {
                return list[i];
            }
        }
        return null;
    }

    /** A random entity with type flag 128 and a free use slot (visitors walk there), or null. */
    public static Entity findPriorityEntity() {
        return findActorWithFlag(128, true);
    }

    /**
     * An entity whose type flags have the bit and which has a free use slot: the first one, or
     * with random a random one; null when there is none.
     */
    public static Entity findActorWithFlag(int flag, boolean random) {
        Entity[] list = entities;
        int n = list.length;
        // The random start wraps around, so each entity is still checked once. The n > 0 test
        // avoids randomRange(0, -1).
        int start = random && n > 0 ? GameLogic.randomRange(0, n - 1) : 0;
        for (int k = 0; k < n; k++) {
            Entity e = list[(start + k) % n];
            if (e.hasFlag(flag) && e.hasFreeSlot()) {
                return e;
            }
        }
        return null;
    }

    /** The entity of a category standing on a cell, or null. */
    public static Entity findActorAt(int category, int cx, int cy) {
        Entity[] list = entities;
        for (int i = 0; i < list.length; i++) {
            Entity e = list[i];
            if (e.getCategory() == category && Geometry.toCell(e.getX()) == cx
                    && Geometry.toCellAlt(e.getY()) == cy) {
                return e;
            }
        }
        return null;
    }

    /** The next registry index while there is room for a character, else -1. */
    public static int findEmptySlot() {
        // A full registry returns -1, which blocks new characters.
        return entities.length < MAX_ENTITIES ? entities.length : -1;
    }

    /**
     * Creates an entity (a Unit for the character types, type flag 16384) at a 16.16 position,
     * registers and spawns it; slot is the saved slot, or the character index of a Unit. The
     * player becomes the leader; characters off the town map get the frame-cache slot with their
     * recoloured sheets; an object blocks its footprint (a door sets its own).
     */
    public static Entity spawnEntity(int type, int x, int y, int dir, int slot) {
        Entity e;
        // Type flag 16384 decides whether a Unit or a plain Entity is made.
        if ((GameLogic.saveData.tileFlags[type] & 16384) != 0) {
            e = new Unit();
        } else {
            e = new Entity();
        }
        // The entity is already in the registry when spawn runs.
        add(e);
        e.spawn(type, x, y, dir, slot);
        if (e instanceof Unit) {
            Unit u = (Unit) e;
            if (type == 0) {
                leader = u;
            }
            // On the town map, characters get no frame-cache slot, and no sheets are loaded.
            if (!isOnTownMap()) {
                u.imageSlot = takeLayer(slot);
            }
        } else if (e.getCategory() != 9) {
            e.updateFootprint(true);
        }
        return e;
    }

    /** spawnEntity at the centre of a cell. */
    public static Entity spawnAtCell(int type, int cx, int cy, int dir, int slot) {
        return spawnEntity(type, Geometry.cellCenter(cx), Geometry.cellCenterAlt(cy), dir, slot);
    }

    /**
     * Spawns an entity beside another one: on its nearest free use slot, else on the nearest free
     * open cell within three cells, turned towards it. Null when there is no anchor or no room.
     */
    public static Entity spawnNear(int type, Entity anchor, int slot) {
        if (anchor == null) {
            return null;
        }
        int[] pos = scratch;
        int x;
        int y;
        // A free use slot of the anchor is preferred over a nearby open cell.
        int use = anchor.findNearestSlot(anchor.getX(), anchor.getY(), true, null);
        if (use != -1) {
            anchor.getSlotPosition(pos, use);
            x = pos[0];
            y = pos[1];
        } else if (findFreeCell(Geometry.toCell(anchor.getX()), Geometry.toCellAlt(anchor.getY()), pos)) {
            x = pos[0];
            y = pos[1];
        } else {
            return null;
        }
        Entity e = spawnEntity(type, x, y, 0, slot);
        e.faceTowards(anchor);
        return e;
    }

    /** Nearest open cell without a character around (cx, cy), as a cell centre in out. */
    private static boolean findFreeCell(int cx, int cy, int[] out) {
        // Only the border of each ring is checked: 8 cells at r 1, 16 at r 2, 24 at r 3, row by
        // row from the top left.
        for (int r = 1; r <= 3; r++) {
            for (int dy = -r; dy <= r; dy++) {
                for (int dx = -r; dx <= r; dx++) {
                    // Cells inside the ring were already checked at a smaller r.
                    if (Math.abs(dx) != r && Math.abs(dy) != r) {
                        continue;
                    }
                    int x = Geometry.cellCenter(cx + dx);
                    int y = Geometry.cellCenterAlt(cy + dy);
                    if (GameLogic.saveData.isPassable(x, y) && !isCellOccupied(0, x, y)) {
                        out[0] = x;
                        out[1] = y;
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static void add(Entity e) {
        Entity[] old = entities;
        // Each change builds a new array, so a loop still holding the old array (tickWorld) keeps
        // iterating it undisturbed.
        Entity[] list = new Entity[old.length + 1];
        System.arraycopy(old, 0, list, 0, old.length);
        list[old.length] = e;
        entities = list;
        if (e instanceof Unit) {
            unitsDirty = true;
        }
    }

    /**
     * Takes an entity out of the registry and out of everything that points at it: the cursor,
     * the interaction menu and the order queue.
     */
    public static void removeEntity(Entity e) {
        Entity[] old = entities;
        int i = AnimationUtil.indexOfEntity(e, old);
        // Removing an entity that is not registered does nothing.
        if (i == -1) {
            return;
        }
        Entity[] list = new Entity[old.length - 1];
        System.arraycopy(old, 0, list, 0, i);
        System.arraycopy(old, i + 1, list, i, list.length - i);
        entities = list;
        if (e instanceof Unit) {
            unitsDirty = true;
            if (e == leader) {
                leader = null;
            }
        }
        if (AnimationUtil.selectedEntity == e) {
            AnimationUtil.setSelected(null);
        }
        if (menuTarget == e) {
            closeMenu();
        }
        // The loop runs backwards because dropOrder shifts the later entries down.
        for (int k = queueCount - 1; k >= 0; k--) {
            if (queueTarget[k] == e) {
                dropOrder(k);
            }
        }
    }

    /** A short effect animation at a 16.16 position (steam, Zzz, smell), drawn depth higher. */
    public static void addEffect(int x, int y, int anim, int depth) {
        // Effects may use 32 places beyond MAX_ENTITIES, so they never take a place findEmptySlot
        // keeps for characters.
        if (entities.length < MAX_ENTITIES + 32) {
            spawnEntity(5, x, y, 0, -1).setAnim(anim, depth);
        }
    }

    /** A rising "-amount" over a position (a payment; a negative amount shows a gain). */
    public static void spendAt(int x, int y, int amount) {
        // The amount is negated, so passing a negative amount shows a gain.
        spawnEntity(6, x, y, 0, -1).setExtra(-amount);
    }

    /** Whether a character (what 0) or a puddle (what 1) stands on the cell of a 16.16 point. */
    public static boolean isCellOccupied(int what, int x, int y) {
        int cx = Geometry.toCell(x);
        int cy = Geometry.toCellAlt(y);
        Entity[] list = entities;
        for (int i = 0; i < list.length; i++) {
            Entity e = list[i];
            // what 0 matches type flag 16384 (characters); what 1 matches object type 7.
            boolean kind = what == 0 ? e.hasFlag(16384) : e.getTypeId() == 7;
            if (kind && Geometry.toCell(e.getX()) == cx && Geometry.toCellAlt(e.getY()) == cy) {
                return true;
            }
        }
        return false;
    }

    /**
     * The frame-cache slot of a character (GameState.getCharacterType); its sheets are loaded
     * there with the character's colours unless that slot already holds them.
     */
    private static int takeLayer(int charIdx) {
        int slot = GameLogic.profile.getCharacterType(charIdx);
        // Out-of-range character types fall back to slot 0.
        if (slot < 0 || slot > 2) {
            slot = 0;
        }
        // The reload is skipped when this character's sheets are already in the slot.
        if (layerOwner[slot] != charIdx) {
            layerOwner[slot] = charIdx;
            int mask = GameLogic.profile.getCharacterStat(charIdx, 0) == 0 ? 16 : 32;
            GameLogic.unloadImages(16 | 32, slot);
            GameLogic.saveData.applyPalette(charIdx, paletteFrom, paletteTo);
            GameLogic.resetCursor();
            // loadImages is repeated until it returns true, which holds this frame until the
            // sheets are loaded.
            while (!GameLogic.loadImages(mask, paletteFrom, paletteTo, slot)) {
            }
        }
        return slot;
    }

    // ------------------------------------------------------------------ modes

    /** Sets the controller state (5 play, 19 card); the card closes every menu. */
    public static void setState(int s) {
        state = s;
        // Opening the card closes the interaction and in-game menus.
        if (s == 19) {
            closeMenu();
            pauseOpen = false;
        }
    }

    /** Milliseconds of the current frame. */
    public static int getElapsed() {
        return elapsed;
    }

    /** On the town map. */
    public static boolean isOnTownMap() {
        return gameMode == 2;
    }

    /** On a house lot. */
    public static boolean isOnLot() {
        return gameMode == 0;
    }

    /** A time skip or the announcement card runs: the cursor stays and objects do not wear. */
    public static boolean isPlayInterrupted() {
        return skipTicks > 0 || state == 19;
    }

    /**
     * Skips time for the player: starts a short blank phase at whose end the sleep wait jumps to
     * its wake-up minute, or the hidden player (at work, step 25) works the shift and comes back.
     */
    public static void skipTime() {
        // A new skip is ignored while one is running or when there is no player.
        if (skipTicks <= 0 && leader != null) {
            skipTicks = SKIP_MS;
            closeMenu();
        }
    }

    private static void finishSkip() {
        Unit u = leader;
        if (u == null) {
            return;
        }
        GameState p = GameLogic.profile;
        // State 4 jumps the clock to the wake-up minute kept in timeout, and the order is left
        // running.
        if (u.state == 4) {
            p.sleepUntil(u.timeout);
            return;
        }
        // Only command 112 with a current career line counts as a worked shift.
        if (u.command == 112 && p.getCurrentLine(0) != -1) {
            workedToday = true;
            p.sleepUntilMorning();
            // performAction's result is negated so that spendAt shows it rising as a gain.
            spendAt(u.getX(), u.getY(), -p.performAction());
            p.useMedicine();
        }
        u.finishOrder(false);
    }

    // ------------------------------------------------------------------ cursor and selection

    /** A key moved or used the cursor: target picking ends. */
    public static void clearSelection() {
        pickingTarget = false;
    }

    /** The player's own menu: the commands linked to the player's type. */
    public static void openTargetMenu() {
        if (leader == null) {
            return;
        }
        short[] texts = menuTexts[0];
        short[] cmds = menuCmds[0];
        int title = leader.getNameId();
        GameLogic.initMenu(texts, title);
        GameLogic.initMenu(cmds, title);
        GameState p = GameLogic.profile;
        short[] links = rawCmds;
        int n = GameLogic.saveData.copyLinks(leader.getTypeId(), links);
        for (int i = 0; i < n; i++) {
            int c = links[i];
            int f = p.messageFlags[c];
            // Commands with flag bit 1 are left out; those with bit 0x2000 appear only when
            // isBoardable(null) holds.
            if ((f & 1) == 0 && ((f & 0x2000) == 0 || p.isBoardable(null))) {
                GameLogic.appendItem(texts, p.messageIds[c]);
                GameLogic.appendItem(cmds, c);
            }
        }
        // An empty menu gets one entry, text 41 with command -4. Being negative, picking it just
        // closes the menu.
        if (texts[0] == 0) {
            GameLogic.appendItem(texts, 41);
            GameLogic.appendItem(cmds, -4);
        }
        GameLogic.initMenu(rawCmds, title);
        menuTarget = leader;
        menuKind[0] = LIST_COMMANDS;
        showMenu(0);
    }

    /**
     * The interaction menu of an entity (GameState.collectCommandsFor), with commands of one
     * group folded into a sub-menu (collectSubcommands).
     */
    public static void startAction(Entity e) {
        if (e == null) {
            return;
        }
        GameState p = GameLogic.profile;
        p.collectCommandsFor(e, rawTexts, rawCmds);
        // Folding happens only when there are commands and the first one is non-negative;
        // otherwise the lists are copied with their 5 header slots.
        if (rawCmds[0] > 0 && rawCmds[5] >= 0) {
            p.collectSubcommands(menuTexts[0], menuCmds[0], rawCmds);
        } else {
            System.arraycopy(rawTexts, 0, menuTexts[0], 0, rawTexts[0] + 5);
            System.arraycopy(rawCmds, 0, menuCmds[0], 0, rawCmds[0] + 5);
        }
        menuTarget = e;
        menuKind[0] = LIST_COMMANDS;
        showMenu(0);
    }

    /** Puts the cursor on an entity and the camera straight on it. */
    public static void selectEntity(Entity e) {
        AnimationUtil.setSelected(e);
        if (e != null) {
            // The camera jumps straight to the target instead of easing towards it.
            AnimationUtil.cameraX = AnimationUtil.cameraTargetX;
            AnimationUtil.cameraY = AnimationUtil.cameraTargetY;
        }
    }

    /** The player's marker (a small diamond) at a screen position. */
    public static void drawPlayerMarker(int x, int y) {
        Painter g = AnimationUtil.renderer;
        AnimationUtil.setPaletteColor(GameLogic.profile.getFaceStrength() < 0 ? 53 : 46);
        // Two triangles share the base at y - 4: the tip of one is at y - 8, the other at y.
        g.fillTriangle(x - 3, y - 4, x + 3, y - 4, x, y - 8);
        g.fillTriangle(x - 3, y - 4, x + 3, y - 4, x, y);
    }

    /** The character under the cursor, or null. */
    public static Unit getSelectedUnit() {
        Entity e = AnimationUtil.selectedEntity;
        return e instanceof Unit ? (Unit) e : null;
    }

    /** The entity under the cursor, or null. */
    public static Entity getSelectedActor() {
        return AnimationUtil.selectedEntity;
    }

    /** Puts the cursor on the next character. */
    public static void selectNextUnit() {
        Unit[] list = getUnits();
        if (list.length == 0) {
            return;
        }
        int i = AnimationUtil.indexOfEntity(AnimationUtil.selectedEntity, list);
        // With nothing selected, indexOfEntity gives -1, so the first character is picked.
        AnimationUtil.setSelected(list[(i + 1) % list.length]);
    }

    /** The player has sat down on or uses an object: the cursor goes to it. */
    public static void notifySelected(Entity e) {
        AnimationUtil.setSelected(e);
    }

    // ------------------------------------------------------------------ orders

    /**
     * Gives the player an order (Unit.setCommand): at once when the player is idle and nothing
     * waits, else behind the others (up to four).
     */
    public static void queueOrder(int cmd, Entity target, int x, int y) {
        if (leader == null) {
            return;
        }
        // An order runs at once only when the queue is empty, so earlier queued orders keep their
        // turn.
        if (queueCount == 0 && leader.isIdleCommand()) {
            leader.setCommand(cmd, target, x, y);
        } else if (queueCount < queueCmd.length) {
            queueCmd[queueCount] = cmd;
            queueTarget[queueCount] = target;
            queueArgA[queueCount] = x;
            queueArgB[queueCount] = y;
            queueCount++;
        }
    }

    /** Gives the player an order at once, dropping the queue. */
    public static void executeOrder(int cmd, Entity target, int a, int b) {
        queueCount = 0;
        if (leader != null) {
            leader.setCommand(cmd, target, a, b);
        }
    }

    private static void dropOrder(int k) {
        for (int i = k; i < queueCount - 1; i++) {
            queueCmd[i] = queueCmd[i + 1];
            queueTarget[i] = queueTarget[i + 1];
            queueArgA[i] = queueArgA[i + 1];
            queueArgB[i] = queueArgB[i + 1];
        }
        queueCount--;
        // The freed slot's target is cleared so no entity stays referenced.
        queueTarget[queueCount] = null;
    }

    /** A character arriving on the lot turns to the player first (its next idle social act). */
    public static void autoTarget(Unit u) {
        if (u != null && leader != null) {
            u.partnerId = leader.getSide();
        }
    }

    /** Stops what the player does and everything queued. */
    public static void cancelTarget() {
        queueCount = 0;
        if (leader != null) {
            leader.cancelOrder();
        }
    }

    /** Opens the shop of an object: every item with a price, bought one at a time. */
    public static void openShop(Entity shop) {
        GameState p = GameLogic.profile;
        Geometry g = GameLogic.saveData;
        // Recomputed from the items owned before any price is read, because spriteSpeed depends on
        // it.
        ownedItemFlags = 0;
        for (int k = 0; k < g.spriteX.length; k++) {
            if (p.getItemCount(k) > 0) {
                ownedItemFlags |= g.spriteAnim[k];
            }
        }
        short[] texts = menuTexts[0];
        short[] cmds = menuCmds[0];
        int title = shop != null ? shop.getNameId() : 434;
        GameLogic.initMenu(texts, title);
        GameLogic.initMenu(cmds, title);
        // Listing stops when the menu array is full (length - 5 entries).
        for (int k = 0; k < g.spriteX.length && texts[0] < texts.length - 5; k++) {
            if (g.spriteSpeed(k) > 0) {
                GameLogic.appendItem(texts, g.spriteX[k]);
                GameLogic.appendItem(cmds, k);
            }
        }
        // With nothing priced, no menu is opened.
        if (texts[0] > 0) {
            menuTarget = shop;
            menuKind[0] = LIST_SHOP;
            showMenu(0);
        }
    }

    /** Sends the visitors (characters who do not live on this lot) out through the door. */
    public static void sendVisitorsOut() {
        Unit[] list = getUnits();
        Entity door = findEntityByType(TYPE_DOOR);
        int lot = GameLogic.saveData.currentLayer;
        for (int i = 0; i < list.length; i++) {
            Unit u = list[i];
            // Characters whose side differs from the current lot are visitors. Without a door they
            // are released on the spot.
            if (u != leader && GameLogic.profile.getCharacterSide(u.getSide()) != lot) {
                if (door != null) {
                    u.issueOrder(102, door);
                } else {
                    u.release();
                }
            }
        }
    }

    /** Every character stops what it does; the player's queue is dropped. */
    public static void cancelAll() {
        queueCount = 0;
        Unit[] list = getUnits();
        for (int i = 0; i < list.length; i++) {
            list[i].cancelOrder();
        }
    }

    /** Closes the interaction menu and the hobby panel. */
    public static void closeMenu() {
        menuDepth = 0;
        menuTarget = null;
        // Only a skill panel opened from a hobby object, not one opened from the in-game menu,
        // closes along with the menu.
        if (infoRow == ROW_SKILLS && !infoFromPause) {
            closeInfo();
        }
        // Cleared so that a pending hobby request does not open the skill panel afterwards.
        AnimationUtil.refreshNeeded = false;
    }

    /**
     * An order of the player that ends on an entity (town-map meet, apply, travel): a character
     * met on the town map comes along, a travel object takes the player to its location.
     */
    public static void onActorHit(Entity e) {
        // Only the entity the player's order reserved counts as a hit.
        if (e == null || leader == null || leader.reservedTarget != e) {
            return;
        }
        if (e instanceof Unit) {
            companionId = ((Unit) e).getSide();
        } else if (GameLogic.profile.findRouteIndex(e) == -1) {
            travel(destinationOf(e), false);
        }
    }

    /** A character other than the player has gone out through the door: it leaves the lot. */
    public static void onUnitLeft(int id) {
        Unit u = findUnitById(id);
        if (u != null && u != leader) {
            u.release();
        }
    }

    /**
     * World events: 21 a travel action of the player has ended on obj; 22 the player opens the
     * door of another lot uninvited (a visit, if today's visits allow it); 23 the player leaves
     * the lot through the door; 24 the character obj takes to the player and comes along.
     */
    public static void dispatch(int event, Unit sim, Entity obj) {
        if (sim == null || sim != leader) {
            return;
        }
        switch (event) {
            case 21:
                if (obj != null) {
                    travel(destinationOf(obj), false);
                }
                break;
            case 22:
                // Only applies on a lot other than the home lot (layer 0).
                if (gameMode == 0 && GameLogic.saveData.currentLayer != 0) {
                    if (GameLogic.profile.isVisitLimitReached()) {
                        showStatus(STATUS_VISITS_FULL);
                    } else {
                        GameLogic.profile.setCharacterFlag(0, 1);
                    }
                }
                break;
            case 23:
                travel(GameLogic.saveData.currentLayer == 0 ? MAP_STREET : MAP_TOWN, false);
                break;
            case 24:
                if (obj instanceof Unit) {
                    companionId = ((Unit) obj).getSide();
                }
                break;
            default:
                break;
        }
    }

    // ------------------------------------------------------------------ travel

    /**
     * Where a travel object leads: on the town map a house (paletteRefs), the districts (29,
     * 30) or the street; on the street the home's front door leads home; anything else on a map
     * leads to the town map; a lot is left to the street (home) or the town map.
     */
    private static int destinationOf(Entity obj) {
        int type = obj.getTypeId();
        if (gameMode == 2) {
            // On the town map, the index in paletteRefs is the lot index.
            int lot = AnimationUtil.indexOfShort(type, GameLogic.saveData.paletteRefs);
            if (lot != -1) {
                return lot;
            }
            if (type == 29) {
                return 39;
            }
            if (type == 30) {
                return 40;
            }
            return MAP_STREET;
        }
        if (gameMode == 1) {
            return type == TYPE_HOME_DOOR ? 0 : MAP_TOWN;
        }
        return GameLogic.saveData.currentLayer == 0 ? MAP_STREET : MAP_TOWN;
    }

    private static void travel(int dest, boolean atWork) {
        // A new trip is ignored while one is running.
        if (travelTo == -1) {
            travelTo = dest;
            travelToWork = atWork;
            travelTicks = 0;
            closeMenu();
        }
    }

    /** Loading screen with a tip: picks the tip, builds the location, shows it a moment. */
    private static void stepTravel(int dt) {
        // Three phases on separate frames: pick the tip, build the location, then count from 2
        // past TRAVEL_MS before play resumes.
        if (travelTicks == 0) {
            AnimationUtil.pickLoadingTip();
            travelTicks = 1;
        } else if (travelTicks == 1) {
            build(travelTo, travelToWork);
            travelTicks = 2;
        } else {
            travelTicks += dt;
            if (travelTicks > TRAVEL_MS) {
                travelTo = -1;
                startSelection();
            }
        }
        AnimationUtil.drawLoadingTip();
    }

    /**
     * Builds a location: a lot with Geometry.buildLot, the town map with buildTownMap, the
     * street or a district with buildDistrict. Leaving the town map first keeps the player's place
     * and the companion (GameLogic.loadLevel), whom buildTownMap and buildDistrict place; a companion
     * they do not place comes along beside the player.
     */
    private static void build(int dest, boolean atWork) {
        // Read before location is overwritten below.
        boolean fromMap = location >= MAP_FIRST;
        // The companion is looked up while the old registry still exists.
        Unit mate = companionId != -1 ? findUnitById(companionId) : null;
        int mateId = mate != null ? companionId : -1;
        if (location == MAP_TOWN && leader != null) {
            // Only leaving the town map with a player saves the place and the companion.
            GameLogic.loadLevel(mate);
        } else if (mate == null) {
            GameLogic.companionSlot = -1;
        }
        closeMenu();
        queueCount = 0;
        skipTicks = 0;
        AnimationUtil.setSelected(null);
        entities = new Entity[0];
        units = new Unit[0];
        unitsDirty = false;
        leader = null;
        location = dest;
        Geometry g = GameLogic.saveData;
        g.releaseLayers();
        if (dest < MAP_FIRST) {
            gameMode = 0;
            mode = fromMap ? 1 : 0;
            GameLogic.setPendingState(dest);
            GameLogic.setCurrentState(dest);
            g.buildLot(dest);
        } else if (dest == MAP_TOWN) {
            gameMode = 2;
            mode = fromMap ? 1 : 0;
            GameLogic.setCurrentState(dest);
            for (int s = 1; s < 3; s++) {
                AnimationUtil.loadFrame(12, null, null, s);
            }
            g.buildTownMap();
        } else {
            gameMode = 1;
            mode = 1;
            GameLogic.setCurrentState(dest);
            g.buildDistrict(dest, atWork);
        }
        // A companion that the new location did not place is put beside the player; with no
        // player, spawnNear places nothing.
        if (mateId != -1 && findUnitById(mateId) == null) {
            spawnNear(1, leader, mateId);
        }
        // A companion who is not present after the build is forgotten.
        if (companionId != -1 && findUnitById(companionId) == null) {
            companionId = -1;
        }
        AnimationUtil.refreshScreen();
        Entity focus = AnimationUtil.selectedEntity;
        selectEntity(focus != null ? focus : leader);
    }

    // ------------------------------------------------------------------ announcement card

    /** After a change of the card's state: the world keys are off while the card runs. */
    public static void applyInputMask() {
        int s = AnimationUtil.cardState;
        // World keys are off only during card states 1 and 2.
        AnimationUtil.isPaused = state == 19 && (s == 1 || s == 2);
        if (state == 19) {
            GameLogic.setSoftKeys(0, s == 2 ? 16384 : 0);
        }
    }

    /** Moves the card's camera towards the player; atTarget once it is there. */
    public static void stepTowardTarget(int ms) {
        frameTicks += ms;
        if (leader == null) {
            atTarget = true;
            return;
        }
        leader.getScreenPos(scratch);
        int dx = scratch[0] - AnimationUtil.cameraX;
        int dy = scratch[1] - AnimationUtil.cameraY;
        long dist = Math.abs(dx) + Math.abs(dy);
        // The step is in 16.16 pixels per millisecond: 9830 is about 0.15 pixels, so a 50 ms frame
        // moves about 7.5 pixels along the Manhattan distance.
        long step = (long) ms * 9830;
        // After 3000 ms, the camera snaps onto the player regardless of distance.
        if (dist <= step || frameTicks > 3000) {
            AnimationUtil.cameraX = scratch[0];
            AnimationUtil.cameraY = scratch[1];
        } else {
            // The product is taken as a long because dx times step can overflow an int.
            AnimationUtil.cameraX += (int) (dx * step / dist);
            AnimationUtil.cameraY += (int) (dy * step / dist);
        }
        atTarget = AnimationUtil.cameraX == scratch[0] && AnimationUtil.cameraY == scratch[1];
    }

    /**
     * The view of the world: the layers and the entities (Geometry.updateViewport, centred on the
     * camera), the cursor and the HUD; a blank view while time is skipped.
     */
    public static void drawFrame() {
        Geometry g = GameLogic.saveData;
        AnimationUtil.setPaletteColor(48);
        AnimationUtil.fillRegion(0, 0, 176, 208);
        // During a skip, only the clock is drawn, centred in the world area above the HUD.
        if (skipTicks > 0 || g.mainLayer == null) {
            drawClock(88, hudTop >> 1, 17);
            return;
        }
        g.scrollX = AnimationUtil.cameraX;
        g.scrollY = AnimationUtil.cameraY;
        g.updateViewport();
        AnimationUtil.renderSelection();
        drawHud();
    }

    /**
     * What lies over the world: the options overlay, an info screen, the in-game menu, the front
     * card, the interaction menu, then the soft-key bar.
     */
    public static void drawWorld() {
        // The same priority order as handleKeys, so the layer drawn is the one that takes the
        // keys.
        if (state != 19) {
            if (AnimationUtil.activeIndex != -1) {
                AnimationUtil.updateScreen();
            } else if (infoRow != -1) {
                resetLayout();
                AnimationUtil.drawScreenPanel(infoRow);
            } else if (pauseOpen) {
                AnimationUtil.drawMenuBox(pauseMenu, 1);
            } else if (noteCount > 0) {
                drawNote();
            } else if (menuDepth > 0) {
                drawMenu();
            }
        }
        GameLogic.redrawBackground();
    }

    /** After the opening card, or after a location is built: play with the cursor on. */
    public static void startSelection() {
        state = 5;
        AnimationUtil.isPaused = false;
        AnimationUtil.refreshScreen();
        if (AnimationUtil.selectedEntity == null && leader != null) {
            AnimationUtil.setSelected(leader);
        }
    }

    // ------------------------------------------------------------------ frame

    /** Keys of the top layer; true when the world waits this frame. */
    private static boolean handleKeys(int dt) {
        // During a skip the keys are ignored, but the world keeps ticking so the skip can count
        // down.
        if (skipTicks > 0) {
            inMenu = true;
            GameLogic.setSoftKeys(0, 0);
            return false;
        }
        inMenu = true;
        if (AnimationUtil.activeIndex != -1) {
            AnimationUtil.handleInput();
            if (AnimationUtil.activeIndex == -1) {
                GameLogic.setSoftKeys(4, 16);
            }
            return true;
        }
        if (infoRow != -1) {
            AnimationUtil.animTimer += dt;
            if (AnimationUtil.wasKeyPressed(96)) {
                AnimationUtil.animating = true;
            }
            AnimationUtil.updateList();
            if (GameLogic.isConfirmPressed()) {
                closeInfo();
            }
            return true;
        }
        if (pauseOpen) {
            handlePause();
            return true;
        }
        // A hobby's request opens the skill panel only once no info screen or in-game menu is in
        // front.
        if (AnimationUtil.refreshNeeded) {
            AnimationUtil.refreshNeeded = false;
            openInfo(ROW_SKILLS, false);
            return true;
        }
        if (noteCount > 0) {
            handleNote(dt);
            return true;
        }
        if (menuDepth > 0) {
            handleMenu();
            return true;
        }
        inMenu = false;
        // The cancel soft key is shown only when there is something to cancel.
        boolean busy = leader != null && (!leader.isIdleCommand() || queueCount > 0);
        GameLogic.setSoftKeys(4096, busy ? 2048 : 0);
        // isConfirmPressed in the world opens the in-game menu on its first row.
        if (GameLogic.isConfirmPressed()) {
            pauseOpen = true;
            pauseMenu[2] = 0;
            AnimationUtil.menuFirstRow = 0;
            GameLogic.setSoftKeys(4, 16);
            return true;
        }
        if (busy && GameLogic.hasItemSelected()) {
            cancelTarget();
        }
        AnimationUtil.updateKeys();
        if (AnimationUtil.wasKeyPressed(1)) {
            AnimationUtil.handleSelection();
        }
        return false;
    }

    /**
     * One tick of the world: the time skip, the clock (GameState.tick), every entity, the doors,
     * the order queue.
     */
    private static void tickWorld(int dt) {
        if (skipTicks > 0) {
            // The skip counts down in milliseconds and finishSkip runs once it reaches 0; the
            // clock does not tick meanwhile.
            skipTicks -= dt;
            if (skipTicks <= 0) {
                skipTicks = 0;
                finishSkip();
            }
            return;
        }
        GameLogic.profile.tick(dt);
        // Entities spawned during these ticks are not ticked until the next frame, and ones
        // removed earlier this frame are skipped.
        Entity[] list = entities;
        for (int i = 0; i < list.length; i++) {
            Entity e = list[i];
            if (AnimationUtil.indexOfEntity(e, entities) != -1) {
                e.tick(dt);
            }
        }
        list = entities;
        for (int i = 0; i < list.length; i++) {
            Entity e = list[i];
            // Category 9 entities with state flag 64 get event 101 after all ticks.
            if (e.getCategory() == 9 && e.hasStateFlag(64)) {
                e.onEvent(101, null);
            }
        }
        Unit u = leader;
        // The queue advances only when the player is in state 1 and idle. The entry is dropped
        // before setCommand so it cannot run twice.
        if (u != null && queueCount > 0 && u.state == 1 && u.isIdleCommand()) {
            int cmd = queueCmd[0];
            Entity t = queueTarget[0];
            int a = queueArgA[0];
            int b = queueArgB[0];
            dropOrder(0);
            u.setCommand(cmd, t, a, b);
        }
        inAction = u != null && !u.isIdleCommand();
    }

    private static void resetLayout() {
        AnimationUtil.panelHeaderHeight = 0;
        AnimationUtil.panelFrameHeight = 0;
        AnimationUtil.lastPanelTop = 0;
        AnimationUtil.lastPanelHeight = 0;
        AnimationUtil.comboCount = 0;
    }

    // ------------------------------------------------------------------ interaction menus

    private static void showMenu(int level) {
        menuDepth = level + 1;
        short[] texts = menuTexts[level];
        // Each newly shown menu starts on its first row.
        texts[2] = 0;
        Game.activeMenu = texts;
        Game.reselectLastAction = true;
        AnimationUtil.menuFirstRow = 0;
        inMenu = true;
        GameLogic.setSoftKeys(4, 16);
    }

    private static void drawMenu() {
        short[] texts = menuTexts[menuDepth - 1];
        int side = 4;
        if (menuTarget != null) {
            menuTarget.getScreenPos(scratch);
            // The position is 16.16; the box flips to side 2 when the target is right of the
            // screen middle (88).
            if ((scratch[0] >> 16) + GameLogic.saveData.viewportLeft() > 88) {
                side = 2;
            }
        }
        AnimationUtil.drawMenuBox(texts, 1 | side);
    }

    private static void handleMenu() {
        int level = menuDepth - 1;
        short[] texts = menuTexts[level];
        // isConfirmPressed goes back one level, and closes everything at the top level.
        if (GameLogic.isConfirmPressed()) {
            menuDepth--;
            if (menuDepth > 0) {
                Game.activeMenu = menuTexts[menuDepth - 1];
                AnimationUtil.menuFirstRow = 0;
            } else {
                closeMenu();
            }
            return;
        }
        if (texts[0] > 0 && (AnimationUtil.wasKeyPressed(1) || GameLogic.hasItemSelected())) {
            int sel = texts[2];
            int text = texts[5 + sel];
            int idx = menuCmds[level][5 + sel];
            Game.lastAction = text;
            // Commands on the player's own menu get a null target.
            Entity target = menuTarget == leader ? null : menuTarget;
            switch (menuKind[level]) {
                case LIST_RECIPES:
                    closeMenu();
                    // The recipe row is passed as the order's first argument; it matches the group
                    // index r listed by choose.
                    queueOrder(menuArg[level], target, sel, 0);
                    break;
                case LIST_SHOP:
                    buy(idx);
                    break;
                case LIST_ITEMS:
                    closeMenu();
                    if (idx >= 0) {
                        useItem(sel, idx);
                    }
                    break;
                default:
                    // -2 opens a sub-menu of commands with that text, limited to the three levels.
                    if (idx == -2 && level < 2) {
                        GameLogic.profile.collectByCondition(menuTexts[level + 1], menuCmds[level + 1], rawCmds, text);
                        menuKind[level + 1] = LIST_COMMANDS;
                        showMenu(level + 1);
                    } else if (idx < 0) {
                        closeMenu();
                    } else {
                        choose(idx, target, level);
                    }
                    break;
            }
            return;
        }
        if (texts[0] > 0) {
            GameLogic.scrollWrapping(texts);
        }
    }

    /**
     * A command picked from a menu: one that cooks (step 12) asks for the recipe first, the
     * use-item command for the item; the shift from the player's own menu goes to the workplace;
     * anything else becomes an order.
     */
    private static void choose(int cmd, Entity target, int level) {
        GameState p = GameLogic.profile;
        // Commands with flag 0x2000 picked from the player's own menu away from WORK_MAP trigger a
        // trip there instead of an order.
        if (menuTarget == leader && (p.messageFlags[cmd] & 0x2000) != 0 && location != WORK_MAP) {
            closeMenu();
            travel(WORK_MAP, true);
            return;
        }
        if (level < 2 && cmd == CMD_USE_ITEM) {
            short[] texts = menuTexts[level + 1];
            short[] cmds = menuCmds[level + 1];
            p.addItemEffects(texts, cmds, cmd);
            if (texts[0] == 0) {
                GameLogic.appendItem(texts, 41);
                GameLogic.appendItem(cmds, -4);
            }
            menuKind[level + 1] = LIST_ITEMS;
            showMenu(level + 1);
            return;
        }
        // Commands containing step 12 first ask for the recipe.
        if (level < 2 && AnimationUtil.indexOfByte(12, p.messageData[cmd]) != -1) {
            Geometry g = GameLogic.saveData;
            short[] texts = menuTexts[level + 1];
            short[] cmds = menuCmds[level + 1];
            GameLogic.initMenu(texts, p.messageIds[cmd]);
            GameLogic.initMenu(cmds, p.messageIds[cmd]);
            for (int r = 0; r < g.groupMembers.length && texts[0] < texts.length - 5; r++) {
                GameLogic.appendItem(texts, g.spriteX[g.groupIds[r]]);
                GameLogic.appendItem(cmds, r);
            }
            menuKind[level + 1] = LIST_RECIPES;
            menuArg[level + 1] = cmd;
            showMenu(level + 1);
            return;
        }
        closeMenu();
        queueOrder(cmd, target, 0, 0);
    }

    /** Uses the row-th usable item (the rows of addItemEffects): one fewer, and the order runs. */
    private static void useItem(int row, int cmd) {
        GameState p = GameLogic.profile;
        int[] flags = GameLogic.saveData.spriteAnim;
        for (int k = 0; k < flags.length; k++) {
            // row counts down over the owned items with flag 0x400, in the same order as the rows
            // addItemEffects lists.
            if (p.getItemCount(k) > 0 && (flags[k] & 0x400) != 0 && row-- == 0) {
                p.addItemCount(k, -1);
                queueOrder(cmd, null, 0, 0);
                return;
            }
        }
    }

    private static void buy(int item) {
        GameState p = GameLogic.profile;
        int price = GameLogic.saveData.spriteSpeed(item);
        if (p.getGold() < price) {
            showStatus(STATUS_NO_GOLD);
        } else if (p.addItemCount(item, 1) > 0) {
            p.addGold(-price);
            if (leader != null) {
                spendAt(leader.getX(), leader.getY(), price);
            }
        }
    }

    // ------------------------------------------------------------------ in-game menu

    private static void handlePause() {
        if (GameLogic.isConfirmPressed()) {
            pauseOpen = false;
            return;
        }
        if (!AnimationUtil.wasKeyPressed(1) && !GameLogic.hasItemSelected()) {
            GameLogic.scrollWrapping(pauseMenu);
            return;
        }
        // The switch goes by text ID, so the menu's entry order does not matter.
        switch (pauseMenu[5 + pauseMenu[2]]) {
            case TEXT_RESUME:
                pauseOpen = false;
                break;
            case TEXT_GOALS:
                openInfo(ROW_GOALS, true);
                break;
            case TEXT_PEOPLE:
                openInfo(ROW_PEOPLE, true);
                break;
            case TEXT_ITEMS:
                openInfo(ROW_ITEMS, true);
                break;
            case TEXT_SKILLS:
                openInfo(ROW_SKILLS, true);
                break;
            case TEXT_CAREER:
                openInfo(ROW_CAREER, true);
                break;
            case TEXT_OPTIONS:
                AnimationUtil.setScreen(1);
                break;
            case TEXT_HELP:
                AnimationUtil.setScreen(3);
                break;
            case TEXT_SAVE_QUIT:
                AnimationUtil.saveProgress();
                AnimationUtil.requestState(1, 7);
                break;
            default:
                break;
        }
    }

    /**
     * An info screen: a layout row with a list (goals, people, items, career) or the skill panel
     * (also opened by the hobby objects through AnimationUtil.trainSkill).
     */
    private static void openInfo(int row, boolean fromPause) {
        GameState p = GameLogic.profile;
        int type;
        int count;
        int title;
        int cursor = 0;
        switch (row) {
            case ROW_GOALS:
                type = 4;
                count = GOAL_SLOTS;
                title = TEXT_GOALS;
                // Goals and career open with no row selected.
                cursor = -1;
                break;
            case ROW_PEOPLE:
                type = 10;
                count = p.countCharacters();
                title = TEXT_PEOPLE;
                break;
            case ROW_ITEMS:
                type = 5;
                count = p.countOwnedItemTypes();
                title = TEXT_ITEMS;
                break;
            case ROW_SKILLS:
                type = 5;
                count = 0;
                title = TEXT_SKILLS;
                break;
            default:
                type = 7;
                count = 1;
                title = TEXT_CAREER;
                cursor = -1;
                break;
        }
        infoRow = row;
        infoFromPause = fromPause;
        AnimationUtil.currentType = type;
        // An empty list always gets the cursor -1.
        AnimationUtil.initList(count, Dispatcher.rowHeight, count > 0 ? cursor : -1);
        AnimationUtil.setTextAlias(0, title);
        AnimationUtil.animating = true;
        AnimationUtil.animTimer = 0;
        GameLogic.setSoftKeys(4, 0);
    }

    private static void closeInfo() {
        infoRow = -1;
        AnimationUtil.currentType = -1;
        notePrepared = false;
        // Returning to the in-game menu restores its soft keys.
        if (infoFromPause) {
            GameLogic.setSoftKeys(4, 16);
        }
    }

    // ------------------------------------------------------------------ cards

    /** A one-time hint card (flag icon, shown once per game and only with hints on). */
    public static void showHint(byte icon, int title, int text) {
        if (AnimationUtil.isHintEnabled() && !AnimationUtil.isHintShown(icon)) {
            AnimationUtil.markHintShown(icon);
            addNote(NOTE_CARD, title, text, 0, 0);
        }
    }

    /** A timed card: text (a text id or a text slot -12..-2) under title. */
    public static void showTimedCard(int text, int title) {
        addNote(NOTE_TIMED, title, text, 0, 0);
    }

    /** News card (career, skill, item found); good news (effect != 0) also vibrates. */
    public static void showNews(int text, int title, int effect) {
        if (effect != 0) {
            AnimationUtil.vibrate(420);
        }
        addNote(NOTE_CARD, title, text, 0, 0);
    }

    /** A short speech line (a text slot such as -12). */
    public static void showSpeech(int text, int icon) {
        addNote(NOTE_SPEECH, 434, text, 0, 0);
    }

    /** A short status line (TEXT_STATUS + code). */
    public static void showStatus(int code) {
        addNote(NOTE_SPEECH, 434, TEXT_STATUS + code, 0, 0);
    }

    /** A message box that waits for OK. */
    public static void showMessage(int text) {
        addNote(NOTE_CARD, 434, text, 0, 0);
    }

    private static void addNote(int kind, int title, int text, int a, int b) {
        // A full queue drops the card. Text -1 is only allowed for goal and job offers.
        if (noteCount == NOTE_MAX || (text == -1 && kind < NOTE_GOAL)) {
            return;
        }
        int i = noteCount++;
        noteKind[i] = kind;
        noteTitle[i] = title;
        noteText[i] = text;
        notePlayer[i] = AnimationUtil.pendingPlayer;
        noteA[i] = a;
        noteB[i] = b;
        // Text slots -12..-2 are copied now because the slot may hold other text by the time the
        // card is shown.
        noteCopy[i] = text <= -2 && text >= -12 ? AnimationUtil.getBuffer(text).copy() : null;
    }

    private static void dropNote() {
        noteCount--;
        // Shifts the queue up one place so that index 0 is always the front card.
        for (int i = 0; i < noteCount; i++) {
            noteKind[i] = noteKind[i + 1];
            noteTitle[i] = noteTitle[i + 1];
            noteText[i] = noteText[i + 1];
            notePlayer[i] = notePlayer[i + 1];
            noteA[i] = noteA[i + 1];
            noteB[i] = noteB[i + 1];
            noteCopy[i] = noteCopy[i + 1];
        }
        noteCopy[noteCount] = null;
        noteTime = 0;
        notePrepared = false;
    }

    /** Formats and wraps the front card's text (AnimationUtil.prepareText) once. */
    private static void prepareNote() {
        int text = noteText[0];
        if (noteCopy[0] != null) {
            AnimationUtil.storeResult(text, noteCopy[0]);
        }
        int saved = AnimationUtil.pendingPlayer;
        // The card's text is formatted for the player saved at addNote, then the current one is
        // restored.
        AnimationUtil.pendingPlayer = notePlayer[0];
        AnimationUtil.prepareText(text, 0, TEXT_WIDTH);
        AnimationUtil.pendingPlayer = saved;
        notePrepared = true;
    }

    private static void handleNote(int dt) {
        int kind = noteKind[0];
        GameState p = GameLogic.profile;
        // A goal offer is dropped once its goal is no longer the queued one.
        if (kind == NOTE_GOAL && p.getQueuedGoal() != noteA[0]) {
            dropNote();
            return;
        }
        boolean offer = kind >= NOTE_GOAL;
        if (offer) {
            GameLogic.setSoftKeys(512, 256);
        } else {
            GameLogic.setSoftKeys(0, 16384);
        }
        noteTime += dt;
        boolean yes = AnimationUtil.wasKeyPressed(1) || GameLogic.hasItemSelected();
        boolean no = GameLogic.isConfirmPressed();
        // Timed cards close after 3000 ms, speech lines after 2000 ms; others wait for a key.
        int limit = kind == NOTE_TIMED ? CARD_MS : kind == NOTE_SPEECH ? SPEECH_MS : -1;
        if (!yes && !no && (limit < 0 || noteTime < limit)) {
            return;
        }
        // Read before dropNote shifts the queue.
        int a = noteA[0];
        int b = noteB[0];
        dropNote();
        if (yes && kind == NOTE_GOAL) {
            if (p.hasFreeQueueSlot()) {
                p.takeQueuedGoal();
            } else {
                showStatus(STATUS_SLOTS_FULL);
            }
        } else if (yes && kind == NOTE_JOB) {
            takeCareerLevel(a, b);
        }
    }

    private static void drawNote() {
        if (!notePrepared) {
            prepareNote();
        }
        int kind = noteKind[0];
        AnimationUtil.setTextAlias(0, noteTitle[0]);
        resetLayout();
        AnimationUtil.drawScreenPanel(kind >= NOTE_GOAL ? ROW_CONFIRM : kind == NOTE_SPEECH ? ROW_SPEECH : ROW_CARD);
    }

    // ------------------------------------------------------------------ game rules

    /** A goal has been completed: its card. */
    public static void onEventCompleted(int code, int slot) {
        addNote(NOTE_TIMED, TEXT_GOAL_DONE, GameLogic.profile.getEventTextId(code), 0, 0);
    }

    /** The boss offers the next career level when its requirements are met. */
    public static void offerPromotion(int line, int stop) {
        offerJob(line, stop);
    }

    /** Takes a career level (GameState.boardLine shows the news). */
    public static void takeCareerLevel(int line, int stop) {
        GameLogic.profile.boardLine(line, stop);
    }

    /** The offered goal was not taken in time. */
    public static void onGoalExpired(int code) {
        addNote(NOTE_TIMED, TEXT_GOAL_EXPIRED, GameLogic.profile.getEventTextId(code), 0, 0);
    }

    /** A goal was taken into a slot. */
    public static void onGoalTaken(int slot) {
        GameState p = GameLogic.profile;
        addNote(NOTE_TIMED, TEXT_GOAL_TAKEN, p.getEventTextId(p.getQueueSlot(slot)), 0, 0);
    }

    /** A new goal is on offer: a yes/no card takes it into a free slot. */
    public static void offerGoal() {
        GameState p = GameLogic.profile;
        int code = p.getQueuedGoal();
        if (code != -1) {
            addNote(NOTE_GOAL, TEXT_GOAL_OFFER, p.getEventTextId(code), code, 0);
        }
    }

    /**
     * Every game-minute step of the clock: the work shift (a reminder half an hour before, a
     * failure when it passes unworked) and the next visitor at home.
     */
    public static void onMinutesPassed(int prevMin, int nowMin) {
        GameState p = GameLogic.profile;
        // Days are 1440 minutes long, so going from minute 1439 to 1441 crosses into a new day.
        if (prevMin / 1440 != nowMin / 1440) {
            workedToday = false;
        }
        int status = p.getStopStatus(0);
        if (p.getCurrentLine(0) != -1) {
            // The reminder fires when status bit 1 turns on.
            if ((status & 1) != 0 && (lastRouteStatus & 1) == 0) {
                workedToday = false;
                showStatus(STATUS_WORK_SOON);
            }
            // When bits 0..1 all turn off without a worked shift, it is a failure. The line is
            // checked afterwards to tell missed from fired.
            if ((lastRouteStatus & 3) != 0 && (status & 3) == 0 && !workedToday) {
                p.recordFailure();
                showStatus(p.getCurrentLine(0) == -1 ? STATUS_FIRED : STATUS_MISSED);
            }
        }
        lastRouteStatus = status;
        if (nextDelay > 0) {
            // Decreased by all the minutes passed, so a large jump can take it below 0 before it
            // is clamped.
            nextDelay -= nowMin - prevMin;
            if (nextDelay <= 0) {
                nextDelay = 0;
                visit();
            }
        }
    }

    /** The visitor picked for the home lot (Geometry.visitorIndex) knocks, if visits allow. */
    private static void visit() {
        Geometry g = GameLogic.saveData;
        int who = g.visitorIndex;
        // If any condition fails, the visit is tried again 60 minutes later.
        if (gameMode != 0 || g.currentLayer != 0 || who <= 0 || findUnitById(who) != null
                || findEmptySlot() == -1 || GameLogic.profile.isVisitLimitReached()) {
            nextDelay = 60;
            return;
        }
        Entity door = findEntityByType(TYPE_DOOR);
        Entity u = spawnNear(1, door != null ? door : leader, who);
        if (u instanceof Unit) {
            autoTarget((Unit) u);
        }
        // The next visitor is picked once this one has been placed.
        g.visitorIndex = GameLogic.profile.pickRandomActiveCharacter();
    }

    /** A nap on a bed away from home counts for the nap goal. */
    public static boolean isAwayFromHome() {
        return gameMode == 0 && GameLogic.saveData.currentLayer != 0;
    }

    /** An action step that is only counted (resourceCount, saved with the game). */
    public static void recordEvent(int cmd, int arg) {
        resourceCount++;
    }

    /** The player applies at a workplace: the job at that level is offered if qualified. */
    public static void applyForJob(int line, int level) {
        if (line != -1 && GameLogic.profile.getCurrentLine(0) != line) {
            offerJob(line, level);
        }
    }

    private static void offerJob(int line, int stop) {
        GameState p = GameLogic.profile;
        if (p.canPerformAction(line, stop)) {
            addNote(NOTE_JOB, p.getLineId(line), p.getRouteStop(line, stop), line, stop);
        } else {
            showStatus(STATUS_NOT_QUALIFIED);
        }
    }

    // ------------------------------------------------------------------ HUD

    /**
     * The HUD: clock and gold on top, the action queue under it; at the bottom the mood face,
     * the moodlets, the goal slots and one bar per need.
     */
    private static void drawHud() {
        GameState p = GameLogic.profile;
        int fh = AnimationUtil.getFontHeight();
        AnimationUtil.setPaletteColor(48);
        AnimationUtil.fillRegion(0, 0, 176, fh + 2);
        AnimationUtil.drawText(GameState.weekdayIconIds[p.getDayOfWeek()], 0, 2, 1, 20);
        drawClock(88, 1, 17);
        Sprite gold = AnimationUtil.nextTextBuffer();
        AnimationUtil.appendInt(p.getGold());
        AnimationUtil.drawBuffer(gold, 0, 174, 1, 24);
        int x = 2;
        int y = fh + 4;
        if (inAction && leader != null) {
            // The running command comes first, followed by the queued ones in order.
            x = drawQueueBox(p.messageIds[leader.command], x, y, fh);
        }
        for (int i = 0; i < queueCount; i++) {
            x = drawQueueBox(p.messageIds[queueCmd[i]], x, y, fh);
        }
        int top = hudTop;
        AnimationUtil.setPaletteColor(48);
        AnimationUtil.fillRegion(0, top, 176, 192 - top);
        AnimationUtil.drawClipped(p.currentFace, 2, top + 2, 60);
        for (int k = 0; k < 6; k++) {
            if (p.equippedIds[k] != -1) {
                AnimationUtil.setPaletteColor(46);
                AnimationUtil.fillRegion(66 + k * 8, top + 4, 6, 6);
            }
        }
        for (int s = 0; s < GOAL_SLOTS; s++) {
            // Tile 147 marks a taken goal slot, tile 120 a free one.
            AnimationUtil.drawTile(p.getQueueSlot(s) != -1 ? 147 : 120, 0, 120 + s * 13, top + 2);
        }
        int by = top + fh + 6;
        int n = Math.min(p.getItemTypeCount(), 6);
        for (int k = 0; k < n; k++) {
            int bx = 2 + k * 29;
            // The stat is 16.16; its whole part is 0..100, so 60 fills 25 * 60 / 100 = 15 pixels.
            // Colour 53 is used below 25.
            int v = p.getItemStat(k) >> 16;
            AnimationUtil.setPaletteColor(0);
            AnimationUtil.drawRect(bx, by, 26, 6);
            AnimationUtil.setPaletteColor(v < 25 ? 53 : 46);
            AnimationUtil.fillRegion(bx + 1, by + 1, 25 * v / 100, 5);
        }
    }

    private static int drawQueueBox(int text, int x, int y, int fh) {
        // An entry with text 434 takes no box and does not move x.
        if (text == 434) {
            return x;
        }
        AnimationUtil.setPaletteColor(47);
        AnimationUtil.fillRegion(x, y, 54, fh + 2);
        AnimationUtil.drawClipped(text, x + 1, y + 1, 52);
        // Each box is 54 wide with a 3-pixel gap.
        return x + 57;
    }

    private static void drawClock(int x, int y, int anchor) {
        Sprite time = AnimationUtil.nextTextBuffer();
        AnimationUtil.appendTime(GameLogic.profile.getTimeOfDay());
        AnimationUtil.drawBuffer(time, 0, x, y, anchor);
    }
}
