/*
 * Models a typed world object whose flags, title, animations, slot offsets and footprint sizes
 * come from GameLogic.saveData tables indexed by typeId. spawn must run before the other members
 * are used, because it sets typeId, flags and mode. It also reads this entity's saved word from
 * the profile and restores mode, attack or guard state and cooldown from its bits. syncFlags
 * writes the same layout back. tick advances the timers and animation parts, and tickActor emits
 * effects at animation markers through MatchController while animId is set. Render coordinates are
 * cached and recomputed by refreshCache only after setPosition, setOffset, setDirection or
 * updateFootprint marks them dirty.
 */
package unnamed;

// Base class for all game objects.
// Each entity has up to 2 animation parts:
// part 0: always present, renders the entity itself
// part 1: optional, created on demand for overlay animations
public class Entity {

    /**
     * Static scratch buffer shared by every entity (findNearestSlot, tickActor, render), so its
     * contents last only until the next call that writes it.
     */
    protected static final int[] tmp = new int[10];

    /**
     * Effect animation emitted at each marker by tickActor; -1 emits none. setMode sets it to 26
     * or 28, and setAnimId can set it to anything.
     */
    private short animId;
    /**
     * Up to two units, filled in order by setTarget; both are drawn as selections when flag
     * 16777216 is set.
     */
    private Unit target;
    private Unit secondTarget;
    /**
     * Marks renderX and renderY as stale so that the next getter recomputes them.
     */
    private boolean dirty;
    private int typeId;

    /**
     * With flag 4194304 one bit per reserved slot; otherwise 0 for free or -1 for taken as a
     * whole.
     */
    private int occupiedSlots;
    private boolean onScreen;
    private int posX;
    private int posY;
    /**
     * 0 faces +x, 1 faces +y, 2 faces -x and 3 faces -y (see faceToward); 1 and 3 swap footprint
     * width and height.
     */
    private int direction;
    private int renderY;
    private int renderX;
    /**
     * Runtime bits: 128 from spawn until setAnim, 256 attack, 512 guard, 64 active, 1 elapsed-time
     * animation, 4096 slowed animation.
     */
    private int stateFlags;
    /**
     * Index of this entity's saved word in the profile for the current layer; -1 means nothing is
     * saved or restored.
     */
    private int slot;
    private int offsetY;
    private int offsetX;
    public boolean enabled;
    /**
     * Counter stored in the low 24 bits of the saved word; once it passes 300, accumulateCooldown
     * starts an attack or guard.
     */
    private short cooldown;
    /**
     * Ticks accumulated toward the next one-point cooldown increment, which happens every 4000
     * ticks.
     */
    private int moveTicks;
    /**
     * Group frame last given to setFrame, re-resolved by setDirection on turning; -1 when an
     * animation was set directly.
     */
    private short lastFrame;

    private AnimationState[] parts;
    /**
     * Footprint size in cells after rotation, stored by updateFootprint and read by faceTowards.
     */
    private byte cellWidth;
    private byte cellHeight;
    /**
     * Per-type bits copied from saveData.tileFlags at spawn.
     */
    private int flags;
    private int subMode; // current mode e.g. on/off
    /**
     * Raw ticks since the last setMode; type 6 uses it for its lifetime and its rise when drawn.
     */
    private int timer;
    /**
     * Signed number drawn by type 6 entities.
     */
    private int extra;
    private short titleId;

    /**
     * Only part 0 exists at first; ensurePart creates part 1 when an overlay is needed.
     */
    public Entity() {
        this.lastFrame = 0;
        this.parts = new AnimationState[1];
        this.parts[0] = new AnimationState();
        this.enabled = true;
    }

    // Places a typed entity in the world; slot is -1 for entities without saved state
    public void spawn(int typeId, int x, int y, int direction, int slot) {
        // Position and direction are set before the animation is chosen. setDirection may replay a
        // lastFrame left from an earlier spawn, and the animation choice below then overwrites
        // it.
        this.setPosition(x, y);
        this.setDirection(direction);
        this.typeId = typeId;
        this.slot = slot;
        this.flags = GameLogic.saveData.tileFlags[typeId];
        this.stateFlags = 0;
        this.titleId = GameLogic.saveData.titleIds[typeId];
        this.offsetX = 0;
        this.offsetY = 0;
        this.target = null;
        this.secondTarget = null;
        // State 128 makes the setPartFrame call below play with mode 20 rather than 16, until
        // setAnim clears it.
        this.addStateFlag(128);
        this.occupiedSlots = 0;

        // main or first-part animId
        short baseAnim = GameLogic.saveData.baseAnims[typeId];
        int animIndex = GameLogic.saveData.tileLink(typeId, 0);
        if (typeId == 25) {
            baseAnim = 41;
        }
        // Animation 54 with a non-zero tile link goes through setFrame, so the direction-specific
        // slot is used and remembered. Otherwise lastFrame is -1, so later turns keep baseAnim
        // unchanged.
        if (baseAnim == 54 && animIndex != 0) {
            this.setFrame(animIndex);
        } else {
            this.lastFrame = -1;
            this.setPartFrame(baseAnim);
        }
        // This must come before setMode, which may set it to 26 or 28. While it is -1, tickActor
        // emits no markers.
        this.animId = -1;

        // The saved word holds the mode or the cooldown in its low 24 bits, bit 24 for attack and
        // bit 25 for guard, matching syncFlags. Entities with slot -1 or flag 16384 start from 0.
        int savedWord = (this.slot == -1 || this.hasFlag(16384)) ? 0 : GameLogic.profile.getRecentValue(GameLogic.saveData.currentLayer, this.slot);
        int mode = 0;
        // Type 7 always starts in mode 1, category 14 restores its saved mode, and every other
        // type uses mode 0.
        if (typeId == 7) {
            mode = 1;
        } else if (GameLogic.saveData.tileTypes[typeId] == 14) {
            mode = savedWord & 0xffffff;
        }
        this.setMode(mode);

        if ((savedWord & 0x1000000) != 0) {
            this.beginAttack();
        }
        if ((savedWord & 0x2000000) != 0) {
            this.beginGuard();
        }

        // Flag 100663296 combines the attack and guard capability flags, and state 768 means an
        // attack or guard is already running. A restored cooldown of 0 is replaced by a random
        // value from randomRange(0, 100).
        if (this.hasFlag(100663296) && !this.hasStateFlag(768)) {
            this.cooldown = (short) (savedWord & 0xffffff);
            this.moveTicks = 0;
            if (this.cooldown == 0) {
                this.cooldown = (short) GameLogic.randomRange(0, 100);
            }
        }

        // Category 9 entities get a type-13 companion at the same position, direction and slot,
        // with offset 1.
        if (this.getCategory() == 9) {
            Entity companion = MatchController.spawnEntity(13, this.posX, this.posY, this.direction, this.slot);
            companion.setOffset(1);
        }
    }

    /**
     * Removes the entity from MatchController and drops its references to both targets.
     */
    public final void release() {
        MatchController.removeEntity(this);
        this.target = null;
        this.secondTarget = null;
    }

    public final void setOnScreen(boolean onScreen) {
        this.onScreen = onScreen;
    }

    public final boolean isOnScreen() {
        return this.onScreen;
    }

    public final int getTypeId() {
        return this.typeId;
    }

    public final int getCategory() {
        return GameLogic.saveData.tileTypes[this.typeId];
    }

    public final int getSide() {
        return this.slot;
    }

    /**
     * With flag 64 the result is an id, not the stored titleId. It is 454 when the profile has no
     * entry of this type's group. Otherwise it is -10, after that value has been filled from the
     * first one or two matching profile entries.
     */
    public final int getTitleId() {
        if (this.hasFlag(64)) {
            int first = -1;
            int second = -1;
            // The group is typeId's index in paletteRefs; it is compared with each profile
            // character's side.
            int group = AnimationUtil.indexOfShort(this.typeId, GameLogic.saveData.paletteRefs);
            int count = GameLogic.profile.getCharacterCount();

            for (int index = 0; index < count; ++index) {
                // find the first two profile entries of this group
                if (GameLogic.profile.getCharacterSide(index) == group) {
                    if (first == -1) {
                        first = index;
                    } else if (second == -1) {
                        second = index;
                    }
                }
            }

            if (first == -1 && second == -1) {
                return 454;
            } else {
                Sprite buffer;
                // Entry 0 uses the player's name buffer; other entries use the buffer of their
                // character id.
                if (first == 0) {
                    buffer = AnimationUtil.playerName();
                } else {
                    buffer = AnimationUtil.getBuffer(GameLogic.profile.getCharacterId(first));
                }

                if (second == -1) {
                    // One match formats text 455 into id -10; two matches format 456 with both
                    // names.
                    AnimationUtil.applyBinary(-10, 455, buffer);
                } else {
                    AnimationUtil.applyPairFunction(-10, 456, buffer, AnimationUtil.getBuffer(GameLogic.profile.getCharacterId(second)));
                }

                return -10;
            }
        } else {
            return this.titleId;
        }
    }

    public final int getX() {
        return this.posX;
    }

    public final int getY() {
        return this.posY;
    }

    /**
     * Any move invalidates the cached render coordinates.
     */
    public final void setPosition(int x, int y) {
        this.dirty = true;
        this.posX = x;
        this.posY = y;
    }

    public final boolean hasFlag(int flag) {
        return (this.flags & flag) != 0;
    }

    public final void setFlagLow() {
        this.flags |= 1;
    }

    public final boolean hasStateFlag(int flag) {
        return (this.stateFlags & flag) != 0;
    }

    public final void addStateFlag(int stateFlag) {
        this.stateFlags |= stateFlag;
    }

    public final void clearStateFlag(int flag) {
        this.stateFlags &= ~flag;
    }

    // Recomputes the cached render coordinates after a position or offset change
    private void refreshCache() {
        // Both cached values start from the same screenRow result plus their own offset, computed
        // at most once per batch of changes.
        if (this.dirty) {
            this.dirty = false;
            int screenY = Geometry.screenRow(this.posX, this.posY);
            this.renderX = screenY + this.offsetX;
            this.renderY = screenY + this.offsetY;
        }
    }

    /**
     * Types without flag 16 all share name 434.
     */
    public int getNameId() {
        if (this.hasFlag(16)) {
            return this.getTitleId();
        } else {
            return 434;
        }
    }

    /**
     * Writes 16.16 fixed-point iso coordinates, shifted by marker 0 of part 0 in whole pixels. For
     * example, marker (3, -5) adds 196608 to x. With no marker, flag 16384 lifts the point 10
     * pixels, except on the town map.
     */
    public final void getScreenPos(int[] outXY) {
        int dx = 0;
        int dy = 0;
        AnimationState part0;
        int animationId = (part0 = this.getPart(0)).animID;
        int animationFrame = part0.frame;
        if (animationId != -1) {
            if (AnimationUtil.getMarker(outXY, animationId, animationFrame, 0)) {
                dx = outXY[0];
                dy = outXY[1];
            } else if (this.hasFlag(16384) && !MatchController.isOnTownMap()) {
                dy -= 10;
            }
        }
        outXY[0] = Geometry.isoX(this.posX, this.posY) + (dx << 16);
        outXY[1] = Geometry.isoY(this.posX, this.posY) + (dy << 16);
    }

    /**
     * Converts the position to a cell, adds the per-type, per-slot, per-direction cell offset,
     * then writes the centre of that cell.
     */
    public final void getSlotPosition(int[] outXY, int slotIndex) {
        int cellX = Geometry.toCell(this.posX);
        int cellY = Geometry.toCellAlt(this.posY);
        int dx = GameLogic.saveData.slotDx(this.typeId, slotIndex, this.direction);
        int dy = GameLogic.saveData.slotDy(this.typeId, slotIndex, this.direction);
        int slotCellX = cellX + dx;
        int slotCellY = cellY + dy;
        outXY[0] = Geometry.cellCenter(slotCellX);
        outXY[1] = Geometry.cellCenterAlt(slotCellY);
    }

    // returns the slot nearest to x,y, or -1 if none is usable
    public final int findNearestSlot(int x, int y, boolean checkOccupancy, Unit source) {
        // Writes into the shared tmp buffer through getSlotPosition.
        int[] buffer = tmp;
        int bestSlot;
        int numSlots;

        if ((numSlots = GameLogic.saveData.slotCount(this.typeId)) <= 0) {
            bestSlot = -1;
        } else {
            bestSlot = -1;
            int bestDist = Integer.MAX_VALUE;

            for (int slot = 0; slot < numSlots; ++slot) {
                // With checkOccupancy, slots already reserved in occupiedSlots are skipped.
                if (!checkOccupancy || (this.occupiedSlots & (1 << slot)) == 0) {
                    this.getSlotPosition(buffer, slot);
                    int slotX = buffer[0];
                    int slotY = buffer[1];
                    if (GameLogic.saveData.isPassable(slotX, slotY)) {
                        // Flag 2097152 entities ignore units standing on their slots.
                        if (checkOccupancy && !this.hasFlag(2097152)) {
                            int slotCellX = Geometry.toCell(slotX);
                            int slotCellY = Geometry.toCellAlt(slotY);
                            boolean occupied = false;
                            Unit[] units = MatchController.getUnits();

                            for (int i = 0, len = units.length; i < len && !occupied; ++i) {
                                // skip unit in question (aka source)
                                Entity unit;
                                // source is excluded, so a unit is never blocked by its own cell.
                                if ((unit = units[i]) != null && !unit.equals(source)) {
                                    int unitCellX = Geometry.toCell(unit.posX);
                                    int unitCellY = Geometry.toCellAlt(unit.posY);
                                    occupied |= unitCellX == slotCellX && unitCellY == slotCellY;
                                }
                            }
                            if (occupied) {
                                continue;
                            }
                        }
                        // Manhattan distance with a strict comparison, so ties keep the lower
                        // slot. For example, two slots at distance 5 return slot 0.
                        int dist = Math.abs(x - slotX) + Math.abs(y - slotY);
                        if (dist < bestDist) {
                            bestDist = dist;
                            bestSlot = slot;
                        }
                    }
                }
            }
        }
        return bestSlot;
    }

    /**
     * Three policies. Flag 2097152 always succeeds and records nothing. Flag 4194304 sets the
     * slot's bit only if it is clear, so slot 2 uses bit 4. Otherwise the whole entity is taken
     * with -1, but only when it is free.
     */
    public final boolean reserveSlot(int slotIndex) {
        if (this.hasFlag(2097152)) {
            return true;
        } else if (this.hasFlag(4194304)) {
            if ((this.occupiedSlots & (1 << slotIndex)) == 0) {
                this.occupiedSlots |= 1 << slotIndex;
                return true;
            }
        } else if (this.occupiedSlots == 0) {
            this.occupiedSlots = -1;
            return true;
        }

        return false;
    }

    /**
     * Without per-slot tracking, releasing any index frees the whole entity.
     */
    public final void releaseSlot(int slotIndex) {
        if (this.hasFlag(4194304)) {
            this.occupiedSlots &= ~(1 << slotIndex);
        } else {
            this.occupiedSlots = 0;
        }
    }

    /**
     * Unlimited entities (flag 2097152) always count as empty.
     */
    public final boolean isEmpty() {
        return this.hasFlag(2097152) ? true : this.occupiedSlots == 0;
    }

    public final boolean hasFreeSlot() {
        if (this.isEmpty()) {
            return true;
        } else {
            int partCount = GameLogic.saveData.slotCount(this.typeId);
            // Full means the low partCount bits are set. For example, 3 parts give 7, so masks 0
            // to 6 still have a free slot. A taken exclusive entity (-1) has none.
            return this.occupiedSlots != -1 && this.occupiedSlots < (1 << partCount) - 1;
        }
    }

    /**
     * Builds the saved word in the layout spawn reads and stores it under the current layer and
     * slot. The cooldown is included only on layer 0, and entities with slot -1 save nothing.
     */
    private void syncFlags() {
        if (this.slot != -1) {
            int slotFlags = 0;
            if (this.getCategory() == 14) {
                slotFlags = this.subMode;
            }

            if (this.hasFlag(33554432) && this.hasStateFlag(256)) {
                slotFlags |= 0x1000000;
            }

            if (this.hasFlag(67108864) && this.hasStateFlag(512)) {
                slotFlags |= 0x2000000;
            }

            if (GameLogic.saveData.currentLayer == 0 && this.hasFlag(100663296)) {
                slotFlags |= this.cooldown;
            }

            if (this.hasStateFlag(32768)) {
                slotFlags |= 134217728;
            }

            if (this.hasStateFlag(16384)) {
                slotFlags |= 67108864;
            }

            GameLogic.profile.rememberEvent(GameLogic.saveData.currentLayer, this.slot, slotFlags);
        }
    }

    /**
     * Category 14 is idle when neither part is animating and it is not in mode 1; every other
     * category is idle in mode 0.
     */
    public boolean isIdle() {
        if (this.getCategory() == 14) {
            return !this.isMainPartVisible() && !this.isSecondPartVisible() && this.subMode != 1;
        } else {
            return this.subMode == 0;
        }
    }

    /**
     * Category 14 is not ready while either part is still animating.
     */
    public final boolean isReady() {
        if (this.getCategory() == 14 && (this.isMainPartVisible() || this.isSecondPartVisible())) {
            return false;
        } else {
            return this.subMode == 1;
        }
    }

    /**
     * Categories 2, 15 and 17 set animId in mode 1 (28 or 26), so tickActor starts emitting
     * effects. Category 9 toggles state 64, its footprint and its offset.
     */
    private void setMode(int mode) {
        int category;
        if ((category = this.getCategory()) == 2) {
            switch (mode) {
                case 1:
                    this.animId = 28;
                    this.setModeFrame(1);
                    break;
                default:
                    this.animId = -1;
                    this.setModeFrame(0);
            }
        } else if (category == 9) {
            this.subMode = mode;
            switch (mode) {
                case 0: // restore default mode
                    this.clearStateFlag(64);
                    this.setModeFrame(0);
                    // State 64 was just cleared, so the footprint is occupied; in mode 1 it is
                    // released. Other modes keep whatever state 64 holds.
                    this.updateFootprint(!this.hasStateFlag(64));
                    this.setOffset(0);
                    break;
                case 1:
                    this.addStateFlag(64);
                    this.setModeFrame(1);
                    this.updateFootprint(!this.hasStateFlag(64));
                    this.setOffset(-15);
                    break;
                default:
                    this.setModeFrame(-1);
                    this.updateFootprint(!this.hasStateFlag(64));
                    this.setOffset(0);
            }
        } else if (category == 15) {
            this.subMode = mode;
            switch (mode) {
                case 1:
                    this.animId = 26;
                    this.setModeFrame(1);
                    break;
                default:
                    this.animId = -1;
                    this.setModeFrame(0);
            }
        } else if (category == 17) {
            this.subMode = mode;
            switch (mode) {
                case 1:
                    this.animId = 26;
                    this.setModeFrame(1);
                    break;
                default:
                    this.animId = -1;
                    this.setModeFrame(0);
            }
        }

        // Runs for every category, including category 2, which skips the earlier assignment; the
        // timer restarts with each mode change.
        this.subMode = mode;
        this.timer = 0;
    }

    /**
     * The timer and cooldown count raw ticks, before state 1 swaps in the elapsed time.
     */
    public void tick(int ticks) {
        this.timer += ticks;
        if (this.hasFlag(100663296) && !this.hasStateFlag(768)) {
            this.moveTicks += ticks;
            // The remainder is kept. For example, 3990 plus 30 gives 4020, which leaves 20 and
            // adds 1 to the cooldown.
            if (this.moveTicks > 4000) {
                this.moveTicks -= 4000;
                this.accumulateCooldown(1);
            }
        }

        // State 1, set by setAnim for animations 19 and 20, drives the animation with
        // MatchController's elapsed time.
        if (this.hasStateFlag(1)) {
            ticks = MatchController.getElapsed();
        }

        int type = this.typeId;
        this.tickActor(ticks);
        // Type 5 is removed once part 0 stops animating, and type 6 once its timer exceeds 1500.
        if (type == 5) {
            if (!this.isMainPartVisible()) {
                this.release();
            }
        } else if (type == 6) {
            if (this.timer > 1500) {
                this.release();
            }
        }
    }

    protected final void tickActor(int ticks) {
        if (this.hasStateFlag(4096)) {
            // Scales ticks by 49152/65536 in fixed point, so 40 ticks become 30.
            ticks = AnimationUtil.mulFixed(ticks << 16, 49152) >> 16;
        }

        // Both parts advance on every call; the second call is a separate statement, so part 1
        // advances even when part 0 already has.
        boolean advanced = this.partHasFrame(ticks, 0);
        if (this.partHasFrame(ticks, 1)) {
            advanced = true;
        }

        if (this.animId != -1 && advanced) {
            int[] buffer = tmp;
            AnimationState part0;
            AnimationState markerSource = part0 = this.getPart(0);
            int firstMarker = 1;
            int markerDx = 0;
            int markerDy = 0;
            AnimationState part1;
            // With an animating overlay, markers come from part 1 starting at index 0, shifted by
            // part 0's marker 1 or lifted 19 with state 1024. Otherwise part 0's markers are used
            // from index 1.
            if ((part1 = this.getPart(1)) != null && part1.isAnimating()) {
                markerSource = part1;
                firstMarker = 0;
                if (part0.collidesWith(buffer, 1)) {
                    markerDx = buffer[0];
                    markerDy = buffer[1];
                } else if (this.hasStateFlag(1024)) {
                    markerDy = -19;
                }
            }

            int markerCount;
            if ((markerCount = AnimationUtil.countMarkers(markerSource.animID, markerSource.frame)) > firstMarker) {
                for (int i = firstMarker; i < markerCount; ++i) {
                    int baseX = Geometry.isoX(this.posX, this.posY);
                    int baseY = Geometry.isoY(this.posX, this.posY);
                    markerSource.collidesWith(buffer, i);
                    // Marker pixels are shifted into 16.16, added to the iso position, then
                    // projected back to world coordinates.
                    int pixelX = baseX + (buffer[0] + markerDx << 16);
                    int pixelY = baseY + (buffer[1] + markerDy << 16);
                    int projectedX = Geometry.worldX(pixelX, pixelY);
                    int projectedY = Geometry.worldY(pixelX, pixelY);
                    // Depth is the negated marker height; flag 262144 adds 2.
                    int depth = -(buffer[1] + markerDy);
                    if (this.hasFlag(262144)) {
                        depth += 2;
                    }

                    MatchController.addEffect(projectedX, projectedY, this.animId, depth);
                }
            }
        }
    }

    /**
     * A part that does not exist counts as not advanced.
     */
    private boolean partHasFrame(int ticks, int partIndex) {
        AnimationState part;
        if ((part = this.getPart(partIndex)) != null) {
            return part.advance(ticks);
        }
        return false;
    }

    public boolean onEvent(int command, Unit actor) {
        // Type 7 on command 99 frees its save slot and removes itself; other commands are ignored.
        if (this.typeId == 7) {
            if (command == 99) {
                if (this.slot != -1) {
                    GameLogic.saveData.freeSlot(this.slot);
                }

                this.release();
            }
        } else {
            int category = this.getCategory();
            if (category == 9) {
                // Commands 100 and 103 switch to mode 1. Command 101 switches back only when the
                // cell is free. 102 dispatches 23. actor must be non-null for 100, 102 and 103.
                if (command != 100 && command != 103) {
                    if (command == 101) {
                        if (!MatchController.isCellOccupied(0, this.posX, this.posY)) {
                            this.setMode(0);
                        }
                    } else if (command == 102 && ((Entity) actor).slot == 0) {
                        MatchController.dispatch(23, actor, this);
                    }
                } else {
                    this.setMode(1);
                    if (((Entity) actor).slot == 0 && !GameLogic.profile.hasCharacterFlag(0, 1)) {
                        MatchController.dispatch(22, actor, this);
                    }
                }
            } else if (this.getCategory() == 20) {
                // Commands 88 and 87 set one of states 32768 and 16384 and clear the other, then
                // persist the result.
                if (command == 88) {
                    this.clearStateFlag(16384);
                    this.addStateFlag(32768);
                    this.syncFlags();
                } else if (command == 87) {
                    this.addStateFlag(16384);
                    this.clearStateFlag(32768);
                    this.syncFlags();
                }
            }
        }

        // Always returns false, whatever the command did.
        return false;
    }

    private void beginAttack() {
        this.addStateFlag(256);
        // Categories 13 and 20 sleep first, then fall through into the same save, overlay 16 and
        // hint 9 as every other category.
        switch (this.getCategory()) {
            case 13:
            case 20:
                this.sleep();
            default:
                this.syncFlags();
                this.setPartAnim(16);
                MatchController.showHint((byte) 9, 661, 662);
        }
    }

    /**
     * Clears attack state, persists it and stops the overlay part.
     */
    public final void finishAttack() {
        this.clearStateFlag(256);
        this.syncFlags();
        this.resetPart1();
    }

    /**
     * Sets guard state, persists it, starts overlay 25 and shows hint 10.
     */
    private void beginGuard() {
        this.addStateFlag(512);
        this.syncFlags();
        this.setPartAnim(25);
        MatchController.showHint((byte) 10, 643, 644);
    }

    public final void finishGuard() {
        this.clearStateFlag(512);
        this.syncFlags();
        this.resetPart1();
    }

    /**
     * Acts only on layer 0; points are not added while play is interrupted, but the threshold
     * check and save still run.
     */
    private void accumulateCooldown(int ticks) {
        if (GameLogic.saveData.currentLayer == 0) {
            if (!MatchController.isPlayInterrupted()) {
                this.cooldown += ticks;
            }

            // Above 300, and only while the leader is in state 0, 1 or 3, the count resets. Flag
            // 33554432 then starts an attack; without it a guard starts.
            if (this.cooldown > 300 && (MatchController.leader.state == 0 || MatchController.leader.state == 1 || MatchController.leader.state == 3)) {
                this.cooldown = 0;
                if (this.hasFlag(33554432)) {
                    this.beginAttack();
                } else {
                    this.beginGuard();
                }
            }

            this.syncFlags();
        }
    }

    /**
     * Categories 13 and 20 show their mode-1 frame. Category 20 also gets state 32768 when neither
     * 32768 nor 16384 is set (49152 covers both). Every wake adds 15 to the cooldown.
     */
    public final void wake() {
        int category = this.getCategory();
        if (category == 13 || category == 20) {
            this.setModeFrame(1);
        }

        if (category == 20 && !this.hasStateFlag(49152)) {
            this.addStateFlag(32768);
        }

        this.addStateFlag(64);
        this.accumulateCooldown(15);
    }

    /**
     * Mirrors wake: it shows the mode-0 frame, clears state 64 and adds 15 to the cooldown.
     */
    public final void sleep() {
        int category = this.getCategory();
        if (category == 13 || category == 20) {
            this.setModeFrame(0);
        }

        this.clearStateFlag(64);
        this.accumulateCooldown(15);
    }

    /**
     * Clearing state 128 first makes this and all later part-0 animations use play mode 16.
     */
    public final void setAnim(int anim, int offset) {
        this.clearStateFlag(128);
        this.setPartFrame(anim);
        if (anim == 19 || anim == 20) {
            this.addStateFlag(1);
        }
        this.setOffset(offset);
    }

    /**
     * Stores the number for the floating display and starts animation 54 with offset 30.
     */
    public final void setExtra(int value) {
        this.extra = value;
        this.setPartFrame(54);
        this.setOffset(30);
    }

    /**
     * Creates part 1 on first use, then plays the overlay with mode 20.
     */
    protected final void setPartAnim(int anim) {
        AnimationState partState = this.ensurePart(1);
        partState.setAnimation(anim, 20);
    }

    public final void activate() {
        this.setMode(1);
    }

    public final void deactivate() {
        this.setMode(0);
    }

    /**
     * Asks the map whether a 1x1 step from the current cell in the current direction is allowed.
     */
    public final boolean isBlocked() {
        int x = Geometry.toCell(this.posX);
        int y = Geometry.toCellAlt(this.posY);
        return !GameLogic.saveData.canStep(x, y, 1, 1, this.direction);
    }

    public final void setAnimOn() {
        this.setModeFrame(1);
    }

    public final void setAnimOff() {
        this.setModeFrame(0);
        this.accumulateCooldown(15);
    }

    public final void setAnimOnLate() {
        this.setModeFrame(1);
    }

    public final void setAnimOffLate() {
        this.setModeFrame(0);
    }

    public final void setModeOn() {
        this.setMode(1);
    }

    public final void setModeOff() {
        this.accumulateCooldown(15);
        this.setMode(0);
    }

    public final void setModeOnAlt() {
        this.setMode(1);
    }

    public final void setModeOffAlt() {
        this.setMode(0);
    }

    /**
     * Returns null for a part that was never created.
     */
    public final AnimationState getPart(int index) {
        return index < this.parts.length ? this.parts[index] : null;
    }

    /**
     * Grows the array to index + 1 and creates new parts stopped, so they draw nothing until given
     * an animation.
     */
    protected final AnimationState ensurePart(int index) {
        if (index >= this.parts.length) {
            AnimationState[] newParts = new AnimationState[index + 1];
            System.arraycopy(this.parts, 0, newParts, 0, this.parts.length);
            this.parts = newParts;
        }

        if (this.parts[index] == null) {
            this.parts[index] = new AnimationState();
            this.parts[index].stop();
        }

        return this.parts[index];
    }

    protected final void resetPart1() {
        AnimationState part1;
        if ((part1 = this.getPart(1)) != null) {
            part1.stop();
        }
    }

    public final void setAnimId(int animId) {
        this.animId = (short) animId;
    }

    public final int getRenderX() {
        this.refreshCache();
        return this.renderX;
    }

    public final int getRenderY() {
        this.refreshCache();
        return this.renderY;
    }

    /**
     * Applies the same offset on both axes and invalidates the cache.
     */
    private void setOffset(int offset) {
        this.offsetX = offset;
        this.offsetY = offset;
        this.dirty = true;
    }

    /**
     * Fills the first empty of the two slots; while both are set, further targets are ignored.
     */
    public final void setTarget(Unit target) {
        if (this.target == null) {
            this.target = target;
        } else {
            if (this.secondTarget == null) {
                this.secondTarget = target;
            }
        }
    }

    /**
     * Clears whichever of the two slots holds an equal unit, or both of them.
     */
    public final void clearTarget(Unit inTarget) {
        if (this.target != null && this.target.equals(inTarget)) {
            this.target = null;
        }
        if (this.secondTarget != null && this.secondTarget.equals(inTarget)) {
            this.secondTarget = null;
        }
    }

    public void render() {
        int[] tmp = Entity.tmp;
        int viewX = GameLogic.saveData.viewportLeft();
        int viewY = GameLogic.saveData.viewportTop();

        // Screen position is the viewport origin plus the entity's screen column and row.
        int x = viewX + Geometry.screenColumn(this.posX, this.posY);
        int y = viewY + Geometry.screenRow(this.posX, this.posY);
        if (this.typeId == 6) {
            // floating number rising over time
            int rise = -40 + AnimationUtil.mulFixed(AnimationUtil.smoothstep(0, 1500, this.timer), -30);
            Sprite textBuffer = AnimationUtil.nextTextBuffer();
            AnimationUtil.appendSignedInt(this.extra);
            AnimationUtil.drawBuffer(textBuffer, 0, x, y + rise, 17);
        } else {
            AnimationState part0;
            (part0 = this.getPart(0)).drawFrame(x, y);
            int partX = x;
            int partY = y;
            AnimationState part1;
            if ((part1 = this.getPart(1)) != null && part1.isAnimating()) {
                // The overlay is anchored at part 0's marker 1, else marker 0, else at the entity
                // position.
                if (part0.collidesWith(tmp, 1)) {
                    partX = x + tmp[0];
                    partY = y + tmp[1];
                } else if (part0.collidesWith(tmp, 0)) {
                    partX = x + tmp[0];
                    partY = y + tmp[1];
                }
                part1.drawFrame(partX, partY);
            }
            // Flag 16777216 draws both targets' selections and an extra tile chosen by tile link 1
            // and the direction.
            if (this.hasFlag(16777216)) {
                if (this.target != null) {
                    this.target.renderSelection();
                }
                if (this.secondTarget != null) {
                    this.secondTarget.renderSelection();
                }
                int animIndex = GameLogic.saveData.tileLink(this.typeId, 1);
                int animFrame = GameLogic.saveData.groupSlot(animIndex, this.direction);
                AnimationUtil.drawTile(animFrame, 0, x, y);
            }
        }
    }

    /**
     * Marks or clears a rectangle that extends back from the entity's cell. For example, width 2
     * and height 3 at cell (5, 5) cover from (4, 3) with size 2x3.
     */
    public final void updateFootprint(boolean occupy) {
        int x = Geometry.toCell(this.posX);
        int y = Geometry.toCellAlt(this.posY);
        byte width = GameLogic.saveData.footprintWidths[this.typeId];
        byte height = GameLogic.saveData.footprintHeights[this.typeId];
        if (this.direction == 1 || this.direction == 3) {
            byte tmp = width;
            width = height;
            height = tmp;
        }
        int mask;
        int flag = 0;
        // Occupying sets bit 32 for category 9 or bit 128 for others; releasing uses mask
        // 0xFFFFFF5F, which clears bits 32 and 128.
        if (occupy) {
            if (this.getCategory() == 9) {
                mask = 0xFF;
                flag = 32;
            } else {
                mask = 255;
                flag = 128;
            }
        } else {
            mask = 0xFFFFFF5F;
        }

        GameLogic.saveData.setOccupancyRect(x - width + 1, y - height + 1, width, height, mask, flag);
        this.cellWidth = width;
        this.cellHeight = height;
        int baseId = this.typeId;
        if (this.hasFlag(8388608)) {
            this.setOffset(-16);
        } else if (this.hasFlag(8)) {
            this.setOffset(0);
        } else if (baseId == 21) {
            this.setOffset(-9);
        } else if (baseId == 11) {
            this.setOffset(-4);
        } else if (width != 0 && height != 0) {
            // Default offset is -4 per cell plus 2, so width 2 gives offsetX -6 and height 3 gives
            // offsetY -10.
            this.offsetX = width * -4 + 2;
            this.offsetY = height * -4 + 2;
        }

        this.dirty = true;
    }

    public final int getDirection() {
        return this.direction;
    }

    /**
     * Turning re-resolves the remembered group frame for the new direction, unless lastFrame is
     * -1.
     */
    public final void setDirection(int direction) {
        if (this.direction != direction) {
            this.dirty = true;
            this.direction = direction;
            if (this.lastFrame != -1) {
                this.setFrame(this.lastFrame);
            }
        }
    }

    /**
     * The axis with the larger magnitude wins, and ties go to the y axis. For example, dx 3 and dy
     * -3 give direction 3.
     */
    public final void faceToward(int dx, int dy) {
        if (Math.abs(dx) > Math.abs(dy)) {
            if (dx < 0) {
                this.setDirection(2);
            } else {
                this.setDirection(0);
            }
        } else if (dy < 0) {
            this.setDirection(3);
        } else {
            this.setDirection(1);
        }

    }

    // turns to face the centre of the target's footprint
    public final void faceTowards(Entity target) {
        // The footprint extends back from the target's position, so its centre lies (cells - 1) *
        // 2 units back in 16.16 form. Width 3 gives 262144.
        int w = Math.max(target.cellWidth - 1, 0);
        int h = Math.max(target.cellHeight - 1, 0);

        int oX = w << 17;
        int oY = h << 17;

        int targetX = target.posX - (oX);
        int targetY = target.posY - (oY);

        faceToward(targetX - this.posX, targetY - this.posY);
    }

    /**
     * Play mode 20 while state 128 remains from spawn; 16 after setAnim.
     */
    public final void setPartFrame(int animId) {
        if (this.hasStateFlag(128)) {
            this.getPart(0).setAnimation(animId, 20);
        } else {
            this.getPart(0).setAnimation(animId, 16);
        }
    }

    public final boolean isMainPartVisible() {
        return this.parts[0].isAnimating();
    }

    private boolean isSecondPartVisible() {
        AnimationState part1;
        return (part1 = this.getPart(1)) != null && part1.isAnimating();
    }

    /**
     * Remembers the group so that setDirection can pick the matching per-direction slot later.
     */
    public final void setFrame(int frame) {
        this.lastFrame = (short) frame;
        this.setPartFrame(GameLogic.saveData.groupSlot(frame, this.direction));
    }

    /**
     * Looks up this type's tile link for the mode and plays it for the current direction; setMode
     * passes -1 for unknown modes.
     */
    private void setModeFrame(int mode) {
        int animIndex = GameLogic.saveData.tileLink(this.typeId, mode);
        this.setFrame(animIndex);
    }

    public String toString() {
        return "";
    }
}
