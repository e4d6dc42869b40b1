/*
 * Drives one character on the map as a state machine: the state field picks what tick does each
 * frame, and setState runs the exit and entry work of every switch. The states cover idle checks,
 * posture changes, walking along a found path, timed waits, partner handshakes and short hidden
 * waits. A command is a list of step numbers in profile.messageData[command]: setCommand resets
 * stepIndex and runs the first step through executeOrder, a step calls finishOrder when done to
 * run the next one, and after the last step finishCommand returns the unit to command 0 and starts
 * any queued command. stopOrder and cancelOrder unwind a step early, using state flags 4 and 2 so
 * that finishCommand skips the completion effects. Paired commands link two units through
 * partnerId, which expires after 20000 ticks and is followed by a cooldown before the unit picks a
 * new target on its own.
 */
package unnamed;

/**
 * Builds on Entity for position, direction, state flags and animation parts. Entity.tmp is a
 * shared scratch array that several methods here have a callee fill and then read at once, so its
 * values must be read before the next call that reuses it.
 */
public final class Unit extends Entity {
    /**
     * Animation id chosen by setState(2) for the current posture change; it stays -1 when the
     * phase pair has no entry in the table there.
     */
    private int transitionAnim;
    /**
     * Selects the frame set together with facing in frameValue, and the link index in
     * drawWithLink; setMoveMode reapplies frames only when the value changes, so spawn sets it to
     * -1 first.
     */
    private int moveMode;
    /**
     * Animation id last applied through setAnimation after resolveSpecial; render skips the body
     * for 45, and setMoveMode puts -1 here so the same id is applied again.
     */
    private int facing;
    /**
     * Ticks spent in the current state; setState resets it to 0, and several states end or
     * escalate on it at 1000, 3000, 3500, 4000 or 30000.
     */
    private int stateTicks;
    /**
     * Layer passed to AnimationUtil.setLayer when drawing; -1, set off the town map in spawn,
     * makes render draw nothing.
     */
    public int imageSlot;
    /**
     * Current state number read by tick and render; inside this class only setState writes it.
     */
    public int state;
    /**
     * Posture of the unit, 0 to 7. setState(2) moves it one hop toward nextPhase and tick keeps
     * hopping until both match; for example 4 to 0 passes through 1.
     */
    private int phase;
    private int nextPhase;
    /**
     * Entity the unit is attached to in its current posture; set in setState(2) and released with
     * clearTarget when state 2 ends in phase 0.
     */
    private Entity heldActor;
    /**
     * Index into the profile tables messageData, messageFlags and messageSpeakers; finishCommand
     * sets it back to 0 when a command ends.
     */
    public int command;
    /**
     * Position of the running step inside messageData[command]; finishOrder increments it to reach
     * the next step.
     */
    private int stepIndex;
    /**
     * Step number currently executing; finishOrder and stopOrder switch on it to choose the
     * cleanup.
     */
    private int order;
    /**
     * Target of the current command, also read by getPartner to find a paired unit.
     */
    public Entity goalActor;
    /**
     * Arguments given with the command; several steps read them, moveToTarget uses them as the
     * destination when there is no goal, and onEvent stores the reaction's query flags in argA.
     */
    private int argA;
    private int argB;
    /**
     * Command kept for later; -1 means none. finishCommand starts it once the unit is back on a
     * command whose flags carry 0x2.
     */
    private int queuedCommand;
    private Entity queuedTarget;
    private int queuedArgA;
    private int queuedArgB;
    /**
     * Bits handled by the idle check in tick: 0x101 sends the unit to a type 4 entity, the
     * flagMasks bits look for flagged actors, 0x20 marks a live pairing and 0x200 records that the
     * door command was issued.
     */
    public int flags;
    /**
     * Ticks since the last idle check in state 1; reset every time it passes 2500 while isIdle
     * holds.
     */
    private int idleTicks;
    /**
     * Entity whose slot targetSlot this unit holds; reserveTarget keeps both in step and gives the
     * old slot back before taking another.
     */
    Entity reservedTarget;
    private int targetSlot;
    /**
     * Waypoint the walking state heads for; spawn sets it to the current position.
     */
    private int goalX;
    private int goalY;
    /**
     * Path waypoints as x, y pairs filled by findPath; 256 ints hold 128 points, and point n sits
     * at indexes 2n and 2n + 1.
     */
    private int[] pathPoints;
    /**
     * Result of findPath for the current walk; -1 once the path is used up.
     */
    private int pathStatus;
    private int pathStep;
    /**
     * Position of goalActor when the path was planned; a mismatch on reaching a waypoint makes
     * state 3 plan again.
     */
    private int targetX;
    private int targetY;
    /**
     * Side of the unit this one is paired with, or -1. While it is set, partnerTimer counts up and
     * ends the pairing after 20000 ticks.
     */
    public int partnerId;
    private int partnerTimer;
    /**
     * -1 when inactive; clearPartner starts it at 0 and tick counts it to 20000, and during that
     * time the idle check does not call tryAutoTarget.
     */
    private int cooldownTimer;
    /**
     * Animation for the wait in state 4; -1 lets setState take it from messageSpeakers[command].
     */
    private int nextAnim;
    /**
     * Animation for part 2 during a wait, or -1 to stop that part.
     */
    private int pendingArg;
    /**
     * Wait length: a countdown in ticks, or an absolute minute value when timerUsesClock is true.
     */
    public int timeout;
    /**
     * Tile drawn at the overlay's collision point for order 5; setState sets it to 54 when such a
     * wait starts with a pending overlay.
     */
    private int overlayId;
    private int savedDirection = -551;
    /**
     * hasTimeout picks a timed wait over one that ends with the animation, timerUsesClock compares
     * timeout with profile minutes, and randomDelay moves the overlay by a smoothstep of the
     * remaining time.
     */
    private boolean hasTimeout;
    private boolean timerUsesClock;
    private boolean randomDelay;

    /**
     * Sound ids for step 5 on side 0, one picked at random; an empty array plays nothing.
     */
    private int[] attackSounds = new int[0];
    private int[] moveSounds = new int[0];

    /**
     * Order in which the idle check tries flag bits; 2, 8, 16, 4 and 64 add up to 0x5e, the mask
     * tested before the loop.
     */
    private int[] flagMasks = new int[]{2, 8, 16, 4, 64};

    public Unit() {
        enabled = false;
    }

    /**
     * Idle initial setup. The town map always uses move mode 2, and otherwise field 0 of the
     * table picks mode 0 or 1. Only slot 0 starts the six start-item actions.
     */
    public final void spawn(int typeId, int x, int y, int direction, int slot) {

        // Entity setup runs first, so getX and getY below already hold the spawn position.
        super.spawn(typeId, x, y, direction, slot);

        state = 0;
        phase = 0;
        nextPhase = 0;
        heldActor = null;
        command = 0;
        order = 0;
        goalActor = null;

        // No queued command and no reserved slot at the start.
        queuedCommand = -1;
        queuedTarget = null;

        reservedTarget = null;
        targetSlot = -1;

        goalX = getX();
        goalY = getY();
        pathPoints = new int[256]; // stride 2
        // Pairing and cooldown both start inactive.
        partnerId = -1;
        cooldownTimer = -1;

        nextAnim = -1;
        // Wait defaults; startWait sets these fields again before each wait.
        hasTimeout = true;
        randomDelay = false;
        overlayId = -1;

        // Clears state flags 2 and 1, so no cancellation carries into the first command.
        clearStateFlag(2);
        clearStateFlag(1);

        // With moveMode -1 the setMoveMode call below always sees a change and applies the frames
        // for facing 0.
        moveMode = -1;
        facing = 0;

        if (MatchController.isOnTownMap()) {
            // The character type of the slot picks the layer that render draws.
            imageSlot = GameLogic.profile.getCharacterType(slot);
            setMoveMode(2);
        } else {
            if (GameLogic.profile.getCharacterStat(slot, 0) == 0) {
                setMoveMode(0);
            } else {
                setMoveMode(1);
            }
            // Off the town map, imageSlot -1 makes render skip the unit.
            imageSlot = -1;
        }

        if (slot == 0) {
            // Each of the six equipped ids that is not -1 goes to beginAction, which acts only on
            // 4, 5, 7 and 9.
            for (int j = 0; j < 6; j++) {
                if (GameLogic.profile.equippedIds[j] != -1) {
                    beginAction(GameLogic.profile.equippedIds[j]);
                }
            }
        }

        // Enters idle; phase 0 gives idle animation 0.
        setState(1);
    }

    public final void tick(int ticks) {
        // The counter stops growing once it reaches 3000000, so a long stay in one state cannot
        // overflow it; every threshold read from it is far lower.
        if (stateTicks < 3000000) {
            stateTicks += ticks;
        }
        // Only one of the two timers runs: a live pairing ages first, and once clearPartner ends
        // it, the cooldown counts from 0 up past 20000 and returns to -1.
        if (partnerId != -1) {
            partnerTimer += ticks;
            if (partnerTimer > 20000) {
                clearPartner();
            }
        } else if (cooldownTimer >= 0) {
            cooldownTimer += ticks;
            if (cooldownTimer > 20000) {
                cooldownTimer = -1;
            }
        }

        switch (state) {
            case 1: {
                // Idle: animate, then apply the first matching rule; each rule that issues an
                // order returns right after it.
                tickActor(ticks);
                idleTicks += ticks;
                if (getTypeId() == 0) {
                    // The unit of type 0 acts on its own after 3000 idle ticks when item 10 is
                    // equipped, and after 3500 ticks in phase 0 when getFaceStrength leaves the
                    // band from -3276800 to 4915200.
                    if (stateTicks > 3000 && GameLogic.profile.findEquippedSlot(10) != -1) {
                        issueOrder(3, null);
                        return;
                    }
                    if (stateTicks > 3500 && phase == 0) {
                        int faceStrength = GameLogic.profile.getFaceStrength();
                        if (faceStrength > 4915200) {
                            issueOrder(5, null);
                            return;
                        }
                        if (faceStrength < -3276800) {
                            issueOrder(6, null);
                            return;
                        }
                    }
                }
                Entity kind20Actor;
                // In phase 1, held by a category 8 entity, once a type 20 entity has flag 64 and
                // 1000 ticks have passed, the unit issues command 16, or 15 when that entity also
                // has flag 0x8000.
                if (phase == 1 && heldActor.getCategory() == 8 && (kind20Actor = MatchController.findEntityByType(20)) != null && kind20Actor.hasStateFlag(64) && stateTicks > 1000) {
                    int cmd = 16;
                    if (kind20Actor.hasStateFlag(0x8000)) {
                        cmd = 15;
                    }
                    issueOrder(cmd, null);
                    return;
                }
                // The heavier checks run once per 2500 ticks and only while isIdle holds;
                // idleTicks is reset even when nothing gets issued.
                if (idleTicks > 2500 && isIdle()) {
                    idleTicks = 0;
                    if (isIdleCommand() && MatchController.state != 16) {
                        // savedFlags keeps the bits as read; the loop below clears a bit in flags
                        // but tests the saved copy.
                        int savedFlags = flags;
                        // 0x100 is set by onEvent for commands 62 and 67 and by tryAutoTarget
                        // after 30000 ticks away; either bit of 0x101 sends the unit to the type 4
                        // entity with command 112.
                        if ((savedFlags & 0x101) != 0) {
                            issueOrder(112, MatchController.findEntityByType(4));
                            return;
                        }

                        // While an actor is selected, the selected unit itself and the type 0 unit
                        // go no further.
                        if (MatchController.getSelectedActor() != null && (MatchController.getSelectedActor().equals(this) || getTypeId() == 0)) {
                            return;
                        }
                        // Short-circuit order matters: tryAutoTarget runs here only for a side
                        // other than 0 with no cooldown, and the block below runs when it was not
                        // called or found nothing, outside game mode 2.
                        if ((getSide() == 0 || cooldownTimer != -1 || !tryAutoTarget()) && MatchController.gameMode != 2) {
                            if ((savedFlags & 0x5e) != 0) {
                                // The first mask whose bit is set and that has a flagged actor
                                // wins: the unit runs that actor type's first linked command on it
                                // and drops the bit. With no match the bits stay set for the next
                                // check.
                                for (int i = 0; i < flagMasks.length; i++) {
                                    int mask = flagMasks[i];
                                    Entity flaggedActor;
                                    if ((savedFlags & mask) != 0 && (flaggedActor = MatchController.findActorWithFlag(mask, false)) != null) {
                                        issueOrder(GameLogic.saveData.firstLink(flaggedActor.getTypeId()), flaggedActor);
                                        flags &= ~mask;
                                        return;
                                    }
                                }
                                return;
                            }
                            // For side 0, the automatic target and the unmet item mask are applied
                            // only while hints are enabled and no cooldown runs.
                            if (getSide() == 0 && cooldownTimer == -1 && AnimationUtil.isHintEnabled()) {
                                tryAutoTarget();
                                addFlags(GameLogic.profile.getUnmetItemMask());
                            }
                        }
                    }
                }
                return;
            }
            case 2: {
                // Posture change: wait while isMainPartVisible holds, then place the unit if
                // needed and either finish the step or start the next hop.
                tickActor(ticks);
                if (isMainPartVisible()) {
                    return;
                }
                // Having just dropped back to phase 0 from a category 6 held entity, the unit
                // steps beside it. Direction 1 gives offset (0, 1), 2 gives (-1, 0), 3 gives (0,
                // -1) and any other (1, 0).
                if (phase == 0 && heldActor != null && heldActor.getCategory() == 6) {
                    int backOffset = 65536;
                    int xOffset = 0;
                    int yOffset = 0;
                    switch (getDirection()) {
                        case 1:
                            yOffset = 1;
                            break;
                        case 2:
                            xOffset = -1;
                            break;
                        case 3:
                            yOffset = -1;
                            break;
                        default:
                            xOffset = 1;
                            break;
                    }

                    Entity held = heldActor;
                    // Flag 131072 means setState pushed the held entity 98304 forward when
                    // attaching, and it is pushed back here; without the flag the unit steps back
                    // a further 98304 instead.
                    if (held.hasStateFlag(131072)) {
                        held.clearStateFlag(131072);
                        held.setPosition(held.getX() + xOffset * 98304, held.getY() + yOffset * 98304);
                    } else {
                        backOffset += 98304;
                    }

                    // try the side position first, fall back to the opposite side
                    int sideOffset = 262144;
                    // Both candidates lie 262144 to either side and backOffset behind. For
                    // direction 0 without flag 131072, backOffset is 65536 + 98304 = 163840, so
                    // the side spot is (x - 163840, y + 262144) and the other (x - 163840, y -
                    // 262144).
                    int sideX = getX() + yOffset * sideOffset + xOffset * (-backOffset);
                    int sideY = getY() + xOffset * sideOffset + yOffset * (-backOffset);
                    boolean sideFree = GameLogic.saveData.isPassable(sideX, sideY);
                    int otherX = getX() + yOffset * (-sideOffset) + xOffset * (-backOffset);
                    int otherY = getY() + xOffset * (-sideOffset) + yOffset * (-backOffset);
                    boolean otherFree = GameLogic.saveData.isPassable(otherX, otherY);
                    boolean otherOccupied = MatchController.isCellOccupied(0, otherX, otherY);
                    // The side spot is used only when it is passable and the other spot is blocked
                    // or occupied; otherwise the other spot is taken without a passability check.
                    if (sideFree && (otherOccupied || !otherFree)) {
                        setPosition(sideX, sideY);
                    } else {
                        setPosition(otherX, otherY);
                    }
                }
                // setState(2) already stored the new phase, so a mismatch here means another hop
                // is needed, such as 1 to 0 after 4 to 1.
                if (phase == nextPhase) {
                    finishOrder(false);
                    return;
                }
                setState(2);
                return;
            }
            case 3: {
                // Walking: one tick moves the unit toward the current waypoint goalX, goalY.
                int startX = getX();
                int startY = getY();
                int destX = goalX;
                int destY = goalY;

                int currentTx = Geometry.toCell(startX);
                int currentTy = Geometry.toCellAlt(startY);
                int oldFlags = GameLogic.saveData.getOccupancy(currentTx, currentTy);

                // move along one axis at a time
                int dx = AnimationUtil.signum(destX - startX);
                // X is closed first and y moves only once x equals its target, so the unit moves
                // in L shapes between waypoints.
                int dy = dx != 0 ? 0 : AnimationUtil.signum(destY - startY);

                // Speed per tick: 2048 normally and 1310 on the town map; flag 4096, set by
                // beginAction 4, 5 or 7, lowers them to 1638 and 983.
                int movementSpeed = 2048;
                int hardModeSpeed = 1310;

                if (hasStateFlag(4096)) {
                    movementSpeed = 1638;
                    hardModeSpeed = 983;
                }
                if (MatchController.isOnTownMap()) {
                    movementSpeed = hardModeSpeed;
                    // Favourable terrain on the town map allows speed 3276 and move mode 3 when
                    // the current cell has occupancy bit 0x20 and so does the neighbour on the
                    // relevant side; otherwise move mode 2.
                    if (isOnFavorableTerrain()) {

                        int cellX = Geometry.toCell(startX);
                        int cellY = Geometry.toCellAlt(startY);
                        boolean useFastSpeed = (GameLogic.saveData.getOccupancy(cellX, cellY) & 0x20) != 0;
                        if (useFastSpeed) {
                            int nextFlags;
                            // Past the cell centre in the walking direction the cell ahead is
                            // checked, before it the cell behind. Walking right (dx 1) with startX
                            // below centerX reads cellX - 1.
                            if (dy == 0) {
                                int centerX = Geometry.cellCenter(cellX);
                                if (dx < 0 && startX <= centerX || dx > 0 && startX >= centerX) {
                                    nextFlags = GameLogic.saveData.getOccupancy(cellX + dx, cellY);
                                } else {
                                    nextFlags = GameLogic.saveData.getOccupancy(cellX - dx, cellY);
                                }
                            } else {
                                int centerY = Geometry.cellCenterAlt(cellY);
                                if (dy < 0 && startY <= centerY || dy > 0 && startY >= centerY) {
                                    nextFlags = GameLogic.saveData.getOccupancy(cellX, cellY + dy);
                                } else {
                                    nextFlags = GameLogic.saveData.getOccupancy(cellX, cellY - dy);
                                }
                            }
                            useFastSpeed = (nextFlags & 0x20) != 0;
                        }
                        if (useFastSpeed) {
                            movementSpeed = 3276;
                            setMoveMode(3);
                        } else {
                            setMoveMode(2);
                        }
                    }
                }
                // Example: speed 2048 over 50 ticks gives 102400; if the waypoint is only 60000
                // away, the clamp below stops the unit on it.
                int moveStep = movementSpeed * ticks;
                int nextX = startX + (dx * moveStep);
                int nextY = startY + (dy * moveStep);
                if (((dx > 0 && nextX > destX) || (dx < 0 && nextX < destX))) {
                    nextX = destX;
                }
                if (((dy > 0 && nextY > destY) || (dy < 0 && nextY < destY))) {
                    nextY = destY;
                }
                // Facing follows the axis of this tick's move.
                faceToward(dx, dy);
                setPosition(nextX, nextY);
                // Off the town map, stepping from a cell without bit 0x20 into one with it sends
                // event 100 to the type 9 entity, unless that entity has flag 64.
                if (!MatchController.isOnTownMap()) {
                    int newTx = Geometry.toCell(nextX);
                    int newTy = Geometry.toCellAlt(nextY);
                    int newFlags = GameLogic.saveData.getOccupancy(newTx, newTy);
                    Entity door;
                    if ((oldFlags & 0x20) == 0 && (newFlags & 0x20) != 0 && (door = MatchController.findEntityByType(9)) != null && !door.hasStateFlag(64)) {
                        door.onEvent(100, this);
                    }
                }
                tickActor(ticks);

                // Waypoint reached: decide whether to stop, plan again, take the next waypoint or
                // end the walk.
                if (nextX == destX && nextY == destY) {
                    // A unit other than type 0 that no longer satisfies isIdle gives up the walk
                    // as an abort.
                    if (!isIdle() && getTypeId() != 0) {
                        stopOrder(true);
                        return;
                    }
                    // If the goal moved since planning, moveToTarget plans a new path from here.
                    if (goalActor != null && (goalActor.getX() != targetX || goalActor.getY() != targetY)) {
                        moveToTarget(goalActor, 0, 0);
                        return;
                    }
                    // reserveTarget returns true at once for the entity already held, so this only
                    // tries again after an earlier failure.
                    int reserveFailed = !reserveTarget(goalActor) ? 1 : 0;
                    // pathStatus >> 1 is read as the number of points in pathPoints, so pointsLeft is how
                    // many points are left after the current one. For example, pathStatus 10 at
                    // pathStep 2 gives 5 - 2 = 3. The value -1 means no path is active.
                    int pointsLeft = pathStatus != -1 ? (pathStatus >> 1) - pathStep : -1;
                    // Without a slot the walk goes on only while more than 2 points remain, one
                    // point earlier than with a slot, and then waits in step 9.
                    if (pointsLeft > (reserveFailed != 0 ? 2 : 1)) {
                        // With a goal, the path is planned again whenever pointsLeft is a multiple
                        // of 4 or below 4, for example at 8 but not at 7. Releasing and reserving
                        // again lets reserveTarget pick the free slot nearest the current
                        // position.
                        if (goalActor != null && ((pointsLeft & 0x3) == 0 || pointsLeft < 4)) {
                            if (reserveFailed == 0) {
                                reserveTarget(null);
                                reserveTarget(goalActor);
                            }
                            moveToTarget(goalActor, 0, 0);
                            return;
                        }
                        // Otherwise go on to the next stored point.
                        ++pathStep;
                        goalX = pathPoints[(pathStep << 1)];
                        goalY = pathPoints[(pathStep << 1) + 1];
                        return;
                    }
                    // Path used up; a missing slot sends the unit to step 9, where state 6 tries
                    // again for up to 4000 ticks.
                    pathStatus = -1;
                    if (reserveFailed != 0) {
                        executeOrder(9);
                        return;
                    }
                    finishOrder(false);
                }
                return;
            }
            case 4: {
                // Timed wait or action animation; the frame before and after tickActor is
                // compared, so the one-off effects below fire only on the tick that enters frame
                // 1.
                int prevFrame = ensurePart(0).frame;
                tickActor(ticks);
                int frameIndex = ensurePart(0).frame;
                AnimationState sprite = ensurePart(0);
                if (prevFrame != frameIndex) {
                    // Command 57 vibrates when this unit or its partner is on side 0, command 47
                    // shows a card when facing is 36, and command 4 shows message 572 when
                    // randomPercent is below 5.
                    if (command == 57 && frameIndex == 1 && (getSide() == 0 || (getPartner() != null && getPartner().getSide() == 0))) {
                        AnimationUtil.vibrate(195);
                    }
                    if (command == 47 && facing == 36 && frameIndex == 1) {
                        AnimationUtil.showCard(2, goalActor.getSide(), 124, -1);
                    }
                    if (command == 4 && frameIndex == 1 && GameLogic.randomPercent() < 5) {
                        MatchController.showMessage(572);
                    }
                }
                // Part 2, the overlay set up in setState(4), is advanced here on each tick.
                ensurePart(2).advance(ticks);

                int waitOver;
                // Three end rules: the absolute minute reached when timerUsesClock is set, a
                // countdown at 0 or below, or, without a timeout, part 0 no longer animating.
                if (hasTimeout) {
                    if (timerUsesClock) {
                        waitOver = (timeout <= GameLogic.profile.getTotalMinutes()) ? 1 : 0;
                    } else {
                        timeout -= ticks;
                        waitOver = (timeout <= 0) ? 1 : 0;
                    }
                } else {
                    waitOver = (!sprite.isAnimating()) ? 1 : 0;
                }
                if (waitOver != 0) {
                    // nextAnim, timeout and hasTimeout are reset before finishOrder runs the next
                    // step, which may start a new wait.
                    nextAnim = -1;
                    timeout = -1;
                    hasTimeout = true;
                    finishOrder(false);
                    return;
                }
                // A long clock wait of step 19 on side 0, still more than 60 minutes from its end
                // after 4000 ticks, calls skipTime on each tick while the unit is idle and play is
                // not interrupted.
                if (getSide() == 0 && order == 19 && stateTicks > 4000 && timerUsesClock && (timeout - GameLogic.profile.getTotalMinutes()) > 60
                        && isIdle() && !MatchController.isPlayInterrupted()) {
                    MatchController.skipTime();
                }
                return;
            }
            case 5: {
                // Meeting a partner: stop if it is farther than 262144 in x plus y (not checked
                // for command 58) or after 4000 ticks; once the partner runs an idle-flagged
                // command, it gets command 2 toward this unit and this step ends.
                tickActor(ticks);
                Unit partner = getPartner();

                if (command != 58) {
                    int dx = partner.getX() - getX();
                    int dy = partner.getY() - getY();
                    if (Math.abs(dx) + Math.abs(dy) > 262144) {
                        stopOrder(false);
                        return;
                    }
                }
                if (stateTicks > 4000) {
                    stopOrder(false);
                    return;
                }
                if (partner.isIdleCommand()) {
                    partner.issueOrder(2, this);
                    finishOrder(false);
                }
                return;
            }
            case 6:
                // Waiting for a slot: each tick tries reserveTarget and, on success, runs step 1
                // again to walk there; 4000 ticks without one stop the order.
                tickActor(ticks);

                if (stateTicks > 4000) {
                    stopOrder(false);
                    return;
                }
                if (reserveTarget(goalActor)) {
                    executeOrder(1);
                }
                return;
            case 7: {
                // Waiting on a partner: ends when there is none or it runs an idle-flagged
                // command.
                tickActor(ticks);
                Unit partner = getPartner();

                if (partner == null || partner.isIdleCommand()) {
                    finishOrder(false);
                    return;
                }
                if (partner != null && partner.hasStateFlag(0x400)) {
                    // With flag 0x400 on the partner and no slot 12, the pairing ends and command
                    // 14 is issued. commandArg 0x22 is used when slot 13 exists or on a coin flip.
                    if (GameLogic.profile.findSchedule(getSide(), 12) == -1) {
                        partner.cancelOrder();
                        clearPartner();
                        int commandArg = 0;
                        if (GameLogic.profile.findSchedule(getSide(), 13) != -1 || GameLogic.randomPercent() > 50) {
                            commandArg = 0x22;
                            GameLogic.profile.progressSchedule(getSide(), 13);
                            GameLogic.profile.adjustCharacterTimers(getSide(), -1, -1);
                        }
                        setCommand(14, partner, commandArg, 0);
                        return;
                    }
                    // Flag 0x40000 limits the schedule 12 progress to once per command; setCommand
                    // clears the flag.
                    if (hasStateFlag(0x40000)) {
                        return;
                    }
                    GameLogic.profile.progressSchedule(getSide(), 12);
                    addStateFlag(0x40000);
                    return;
                }
                return;
            }
            case 8:
                // Hidden wait, which render does not draw: command 112 stays until another command
                // replaces it; otherwise a clock wait ends at its target minute and a countdown
                // when it reaches 0. A countdown starting at 0 or below does not end here.
                if (command != 112) {
                    if (timerUsesClock) {
                        if (timeout <= GameLogic.profile.getTotalMinutes()) {
                            finishOrder(false);
                            return;
                        }
                        break;
                    }
                    if (timeout > 0) {
                        timeout -= ticks;
                        if (timeout <= 0) {
                            finishOrder(false);
                        }
                    }
                }
                break;
            case 10:
                // Short state: the hint for command 106 or 107 is shown on each tick for up to 500
                // ticks, then the step ends.
                if (stateTicks > 500) {
                    finishOrder(false);
                    return;
                }
                if (command == 106) {
                    MatchController.showHint((byte) 25, 581, 686);
                }
                if (command == 107) {
                    MatchController.showHint((byte) 27, 588, 687);
                }
                return;
            default:
                break;
        }
    }

    public final void render() {
        // Nothing is drawn while hidden in state 8 or without an image layer.
        if (state == 8 || imageSlot == -1) {
            return;
        }

        final Geometry map = GameLogic.saveData;

        int offX = map.viewportLeft();
        int offY = map.viewportTop();

        // Screen position is the viewport offset plus the projected map position.
        int px = offX + Geometry.screenColumn(getX(), getY());
        int py = offY + Geometry.screenRow(getX(), getY());

        // Facing 45 hides the body; the overlay below is still drawn.
        if (facing != 45) {
            // Off the town map, tile 18 is drawn under the unit in phases 0 and 6 unless cardState
            // is 2.
            if (!MatchController.isOnTownMap() && AnimationUtil.cardState != 2 && (phase == 0 || phase == 6)) {
                AnimationUtil.drawTile(18, 0, px, py);
            }
            AnimationUtil.setLayer(imageSlot);
            AnimationState sprite0 = ensurePart(0);
            if (!MatchController.isOnTownMap()) {
                // Off the town map the layered draw also finds the marker point for side 0; on the
                // town map the side 0 marker goes 12 above the unit's screen point.
                drawWithLink(sprite0.animID, sprite0.frame, px, py);
            } else {
                sprite0.drawFrame(px, py);
                if (getSide() == 0) {
                    MatchController.drawPlayerMarker(px, py - 12);
                }
            }
            // A partner that holds nothing is drawn again through renderSelection after this unit,
            // using its own part 0 frame index.
            if (getPartner() != null && getPartner().heldActor == null) {
                getPartner().renderSelection();
            }

            // Layer 0 is restored so that later draws are not affected.
            AnimationUtil.setLayer(0);
        }

        AnimationState sprite2 = ensurePart(2);
        // The overlay shows only during a positive timeout while part 2 animates, and not in game
        // mode 2.
        if (timeout > 0 && sprite2.isAnimating() && MatchController.gameMode != 2) {
            int[] scratch = Entity.tmp;
            // With randomDelay off, the value 65536 gives 65536 << 3 >> 16 = 8, so by = py + 8 -
            // 38 = py - 30; with it on, the smoothstep of timeout between 1000 and 2000 takes the
            // place of 65536, and a result of 0 gives py - 38.
            int by = py + ((randomDelay ? AnimationUtil.smoothstep(1000, 2000, timeout) : 65536) << 3 >> 16) - 30 - 8;
            AnimationUtil.drawAt(sprite2, px, by);
            // For order 5, collidesWith writes a point of part 2 into the shared scratch array,
            // and overlayId is drawn at that point.
            if (order == 5) {
                sprite2.collidesWith(scratch, 0);
                AnimationUtil.drawTile(overlayId, 0, px + scratch[0], by + scratch[1]);
            }
        }
    }

    public final void renderSelection() {
        // frameValue with true gives a frame group for the move mode and facing; 0 means there is
        // nothing to draw.
        int group = GameLogic.saveData.frameValue(moveMode, facing, true);
        if (group == 0) {
            return;
        }
        // The group's slot for the current direction gives the animation; 54 is skipped.
        int anim = GameLogic.saveData.groupSlot(group, getDirection());
        if (anim == 54) {
            return;
        }

        int offX = GameLogic.saveData.viewportLeft();
        int offY = GameLogic.saveData.viewportTop();

        int px = offX + Geometry.screenColumn(getX(), getY());
        int py = offY + Geometry.screenRow(getX(), getY());

        // The frame index comes from part 0, so this drawing stays in step with the main
        // animation.
        int frame = ensurePart(0).frame;

        AnimationUtil.setLayer(imageSlot);
        drawWithLink(anim, frame, px, py);
        AnimationUtil.setLayer(0);
    }

    private void drawWithLink(int anim, int frame, int px, int py) {
        // Link index 99 is used in move mode 0 and 82 otherwise; maxHits is character stat 2 plus
        // one.
        int linkIndex = moveMode == 0 ? 99 : 82;
        int maxHits = GameLogic.profile.getCharacterStat(getSide(), 2) + 1;
        int[] anchor = null;
        // Only side 0 passes the scratch array, so only the player gets an anchor point, and the
        // marker is drawn when drawLayer reports finding it.
        boolean isPlayer = getSide() == 0;
        if (isPlayer) {
            anchor = Entity.tmp;
        }
        boolean anchorFound = AnimationUtil.drawLayer(anim, frame, px, py, linkIndex, maxHits, anchor);
        if (isPlayer && anchorFound) {
            MatchController.drawPlayerMarker(anchor[0], anchor[1]);
        }
    }

    public final int getNameId() {
        // The profile maps this unit's side to a character id.
        return GameLogic.profile.getCharacterId(getSide());
    }

    private final void setMoveMode(int moveMode) {
        // Setting facing to -1 forces setAnimation to apply the same animation id again under the
        // new mode; switching from mode 2 to 3 while walking keeps id 1 but loads mode 3's frames.
        if (this.moveMode != moveMode) {
            this.moveMode = moveMode;
            int facing = this.facing;
            this.facing = -1;
            setAnimation(facing);
        }
    }

    private void setAnimation(int facing) {
        // Directions 0 and 1 count as isMounted for resolveSpecial; the frame is set only when the
        // resolved id differs from facing, so repeated calls with one id do nothing.
        boolean isMounted = getDirection() == 0 || getDirection() == 1;
        int resolved = Geometry.resolveSpecial(facing, isMounted);
        if (this.facing != resolved) {
            this.facing = resolved;
            setFrame(GameLogic.saveData.frameValue(moveMode, resolved, false));
        }
    }

    private final void setState(int state) {
        // savedDirection holds a direction. -551 is the sentinel for no saved value. It is
        // restored when the unit leaves state 4 into idle in phase 2.
        if (state == 1 && this.state == 4 && phase == 2 && getSide() == 0 && savedDirection != -551) {
            setDirection(savedDirection);
        }
        // Exit work for the state being left: leaving state 2 in phase 0 lets go of the held
        // entity, and leaving state 3 forgets savedDirection and, on the town map, returns to move
        // mode 2 and drops the selection if it is this unit.
        switch (this.state) {
            case 2:
                if (heldActor != null && phase == 0) {
                    heldActor.clearTarget(this);
                    heldActor = null;
                }
                break;
            case 3:
                savedDirection = -551;
                if (state != 3 && MatchController.isOnTownMap()) {
                    setMoveMode(2);
                    if (MatchController.getSelectedUnit() != null && MatchController.getSelectedUnit().equals(this)) {
                        AnimationUtil.setSelected(null);
                    }
                }
                break;
            default:
                break;
        }
        // Flag 128 is set on every change; states 2 and 4 clear it in some cases before choosing
        // an animation.
        addStateFlag(128);
        int prevState = this.state;
        this.state = state;
        // stateTicks restarts, so every limit in tick measures time spent in the new state.
        stateTicks = 0;
        switch (state) {
            case 1:
                // Idle animation by phase: 4 gives 15, 5 gives 49, 1 and 2 give 19, 3 gives 23, 6
                // gives 38, 7 gives 31 and 0 gives 0.
                setAnimation((phase == 4) ? 15 : ((phase == 5) ? 49 : ((phase == 1) ? 19 : ((phase == 2) ? 19 : ((phase == 3) ? 23 : ((phase == 6) ? 38 : ((phase == 7) ? 31 : 0)))))));
                break;
            case 2: {
                // One hop of a posture change: phase 1 goes to 0, 4 or 5; phases 2, 3, 6 and 7 go
                // back to 0; 4 and 5 go to 1; phase 0 goes straight to 7, 3 or 6, to 1 when 1, 4
                // or 5 is wanted, and to 2 otherwise.
                transitionAnim = -1;
                int newPhase = this.phase;
                Entity goalActor = this.goalActor;

                switch (phase) {
                    case 1:
                        if (nextPhase == 0) {
                            transitionAnim = 18;
                            newPhase = 0;
                        } else if (nextPhase == 4) {
                            transitionAnim = 17;
                            newPhase = 4;
                        } else if (nextPhase == 5) {
                            transitionAnim = 48;
                            newPhase = 5;
                            // Entering phase 5 also sets stat decay 1.
                            GameLogic.profile.setStatDecay(1, 1638400);
                        }
                        break;
                    case 2:
                        transitionAnim = 18;
                        newPhase = 0;
                        break;
                    case 3:
                        transitionAnim = 25;
                        newPhase = 0;
                        break;
                    case 4:
                        transitionAnim = 16;
                        newPhase = 1;
                        break;
                    case 5:
                        transitionAnim = 50;
                        newPhase = 1;
                        break;
                    case 6:
                        transitionAnim = 37;
                        newPhase = 0;
                        break;
                    case 7:
                        transitionAnim = 30;
                        newPhase = 0;
                        // Leaving phase 7 switches the held entity's late animation off, matching
                        // setAnimOnLate on entry.
                        heldActor.setAnimOffLate();
                        break;
                    default:
                        if (nextPhase == 7) {
                            transitionAnim = 29;
                            newPhase = 7;
                            // Phase 7 takes goalActor as the held entity.
                            heldActor = goalActor;
                            goalActor.setAnimOnLate();
                        } else if (nextPhase == 3) {
                            transitionAnim = 22;
                            newPhase = 3;
                        } else if ((nextPhase != 1) && (nextPhase != 4) && (nextPhase != 5)) {
                            if (nextPhase == 6) {
                                transitionAnim = 39;
                                newPhase = 6;
                            } else {
                                // Toward phase 2 the goal is held and the unit placed against it:
                                // it first steps 262144 along its own direction, then turns to the
                                // goal's direction and adds 65536 along it.
                                goalActor.setTarget(this);
                                heldActor = goalActor;
                                int stepY = 0;
                                int stepX = 0;
                                int dir = getDirection();
                                if (dir == 0) {
                                    stepX = 262144;
                                } else if (dir == 1) {
                                    stepY = 262144;
                                } else if (dir == 2) {
                                    stepX = -262144;
                                } else if (dir == 3) {
                                    stepY = -262144;
                                }

                                dir = goalActor.getDirection();
                                setDirection(dir);

                                int shiftX = 0;
                                int shiftY = 0;
                                if (dir == 0) {
                                    shiftX = -98304;
                                    stepX += 65536;
                                } else if (dir == 1) {
                                    shiftY = -98304;
                                    stepY += 65536;
                                } else if (dir == 2) {
                                    shiftX = 98304;
                                    stepX -= 65536;
                                } else if (dir == 3) {
                                    shiftY = 98304;
                                    stepY -= 65536;
                                }

                                // A blocked goal is pushed 98304 along its direction and flagged
                                // 131072 so tick can undo it; otherwise the unit moves that much
                                // less. Unit direction 0 with goal direction 2 gives stepX 196608:
                                // with a blocked goal the goal moves +98304 and the unit +196608,
                                // otherwise the unit moves 98304.
                                if (goalActor.isBlocked()) {
                                    goalActor.setPosition(goalActor.getX() + shiftX, goalActor.getY() + shiftY);
                                    goalActor.addStateFlag(131072);
                                } else {
                                    stepX -= shiftX;
                                    stepY -= shiftY;
                                }
                                setPosition(getX() + stepX, getY() + stepY);
                                transitionAnim = 20;
                                newPhase = 2;
                            }
                        } else {
                            // Phases 1, 4 and 5 all start by holding the goal in phase 1; later
                            // hops from tick reach 4 or 5.
                            heldActor = goalActor;
                            goalActor.setTarget(this);
                            transitionAnim = 20;
                            newPhase = 1;
                        }
                        break;
                }

                // The phase changes at the start of the animation, which tick relies on when it
                // compares phase with nextPhase.
                this.phase = newPhase;
                clearStateFlag(128);
                setAnimation(transitionAnim);
                break;
            }
            case 3:
                // Walking animation; on side 0 on the town map, first entering state 3 while off
                // screen selects the unit.
                setAnimation(1);
                if (getSide() == 0 && MatchController.isOnTownMap() && !isOnScreen() && prevState != 3) {
                    AnimationUtil.setSelected(this);
                }
                break;
            case 4: {
                // A pending overlay starts on part 2, with overlay tile 54 for order 5; -1 stops
                // that part.
                if (pendingArg != -1) {
                    ensurePart(2).setAnimation(pendingArg, 20);
                    if (order == 5) {
                        overlayId = 54;
                    }
                } else {
                    ensurePart(2).stop();
                }
                // Without a given animation, the command's speaker table entry is used.
                if (nextAnim == -1) {
                    nextAnim = GameLogic.profile.messageSpeakers[command];
                }
                Unit partner = getPartner();
                // Commands 46 and 47 set both animations by isMessageAvailable: partner 33 and
                // self 36, or partner 35 and self 34.
                if (command == 46 || command == 47) {
                    if (GameLogic.profile.isMessageAvailable(getSide(), partner.getSide(), command)) {
                        partner.clearStateFlag(128);
                        partner.setAnimation(33);
                        nextAnim = 36;
                    } else {
                        partner.clearStateFlag(128);
                        partner.setAnimation(35);
                        nextAnim = 34;
                    }
                } else if (command == 57) {
                    partner.clearStateFlag(128);
                    partner.setAnimation(27);
                } else if (command == 48) {
                    int partnerSide = partner.getSide();
                    if (GameLogic.profile.isMessageAvailable(getSide(), partnerSide, command)) {
                        AnimationUtil.showCard(3, partnerSide, 669, -1);
                    }
                }
                // A wait that ends with its animation clears flag 128 before the animation is set.
                if (!hasTimeout) {
                    clearStateFlag(128);
                }
                setAnimation(nextAnim);
                break;
            }
            case 5:
            case 6:
                setAnimation(0);
                break;
            case 7: {
                // Faces the goal; animation 0 is used when the partner runs command 46 or 47, else
                // 7.
                faceTowards(goalActor);
                int anim = 7;
                if (getPartner() != null && (getPartner().command == 46 || getPartner().command == 47)) {
                    anim = 0;
                }
                setAnimation(anim);
                break;
            }
            case 9:
                // State 9 hands the unit to release.
                release();
                break;
            case 10:
                setAnimation(0);
                break;
            default:
                break;
        }

        // Records the direction on entering idle in phase 2 on side 0, for the restore at the top
        // of this method.
        if (this.state == 1 && phase == 2 && getSide() == 0) {
            savedDirection = getDirection();
        }
    }

    public final void startWait(int anim, int time, int pending, boolean delayed, boolean usesClock) {
        // A negative time disables the timeout, so state 4 ends when part 0 stops animating; with
        // usesClock the time is an absolute minute value compared with getTotalMinutes, otherwise
        // a tick countdown.
        nextAnim = anim;
        hasTimeout = (time >= 0);
        timeout = time;
        pendingArg = pending;
        randomDelay = delayed;
        timerUsesClock = usesClock;
        setState(4);
    }

    private final void moveToTarget(Entity target, int destX, int destY) {
        // reserveFailed is 1 when no slot on the target could be reserved; the walk still starts
        // toward the nearest slot, and the flag later decides whether to wait in step 9.
        int reserveFailed = 0;
        if (target != null) {
            reserveFailed = (!reserveTarget(target)) ? 1 : 0;
            int slot = targetSlot;
            // Without a reserved slot, findNearestSlot is asked with false; -1 here ends the
            // order.
            if (slot == -1) {
                slot = target.findNearestSlot(getX(), getY(), false, null);
            }
            if (slot == -1) {
                stopOrder(false);
                return;
            }
            int[] slotPos = Entity.tmp;
            target.getSlotPosition(slotPos, slot);
            destX = slotPos[0];
            destY = slotPos[1];
            // The target's own position is kept so that state 3 can notice it moving.
            targetX = target.getX();
            targetY = target.getY();
        }
        // The destination is snapped to the centre of its cell, and the posture check below runs
        // only when the unit is not already there.
        int centerX = Geometry.cellCenter(Geometry.toCell(destX));
        int centerY = Geometry.cellCenterAlt(Geometry.toCellAlt(destY));
        if (centerX != getX() || centerY != getY()) {
            if (phase != 0) {
                // Decrementing stepIndex before running phase-change step 29 means that when step 29
                // finishes, finishOrder increments stepIndex back to the same value. The current
                // step then runs again, now in phase 0.
                --stepIndex;
                executeOrder(29);
                return;
            }
        }
        // On a lot, when side 0 would walk from a cell without bit 0x10 into one with it and the
        // other listed conditions hold, the command and its arguments are queued and command 103
        // toward the type 9 entity runs first. Flag 16 marks that detour; finishCommand sets flag
        // 32 after it, which lets the next call pass.
        if (MatchController.isOnLot() && getSide() == 0 && GameLogic.saveData.currentLayer != 0 && command != 103 && !hasStateFlag(32) && !GameLogic.profile.hasCharacterFlag(0, 1)) {
            int fromTx = Geometry.toCell(getX());
            int fromTy = Geometry.toCellAlt(getY());
            int toTx = Geometry.toCell(centerX);
            int toTy = Geometry.toCellAlt(centerY);
            boolean fromFlag10 = (GameLogic.saveData.getOccupancy(fromTx, fromTy) & 0x10) != 0;
            boolean toFlag10 = (GameLogic.saveData.getOccupancy(toTx, toTy) & 0x10) != 0;
            if (!fromFlag10 && toFlag10) {
                queuedCommand = command;
                queuedTarget = goalActor;
                queuedArgA = argA;
                queuedArgB = argB;
                addStateFlag(16);
                issueOrder(103, MatchController.findEntityByType(9));
                return;
            }
        }
        // Flag 32 serves one call: it is cleared before the path search.
        clearStateFlag(32);
        int pathFlags;
        // Search flags: 8 off the town map, 9 when other units' cells are marked, and on the town
        // map 2 on favourable terrain or 4 otherwise.
        if (!MatchController.isOnTownMap()) {
            pathFlags = 8;
            Unit[] units = MatchController.getUnits();
            if (units.length > 1) {
                // keep the other units' cells out of the path search
                GameLogic.saveData.resetMarkers();
                for (int i = 0; i < units.length; i++) {
                    Entity other = units[i];
                    if (other != null && !other.equals(this)) {
                        int tx = Geometry.toCell(other.getX());
                        int ty = Geometry.toCellAlt(other.getY());
                        GameLogic.saveData.addMarker(tx, ty);
                    }
                }
                pathFlags = 9;
            }
        } else if (isOnFavorableTerrain()) {
            pathFlags = 2;
        } else {
            pathFlags = 4;
        }

        int startX = getX();
        int startY = getY();
        pathStatus = 0;
        pathStatus = GameLogic.saveData.findPath(startX, startY, centerX, centerY, pathFlags, pathPoints);

        // Status 2 with no slot sends the unit straight to step 9.
        if (reserveFailed != 0 && pathStatus == 2) {
            executeOrder(9);
            return;
        }
        // Status 2 or more means a path: the walk starts at point 0.
        if (pathStatus >= 2) {
            pathStep = 0;
            goalX = pathPoints[(pathStep << 1)];
            goalY = pathPoints[(pathStep << 1) + 1];
            setState(3);
            return;
        }
        // With no path, a target within 262144 in x plus y is walked to directly; distance 0
        // finishes the step at once, and a farther target stops the order.
        int distance = Math.abs(startX - centerX) + Math.abs(startY - centerY);
        if (distance <= 262144) {
            if (distance != 0) {
                pathStep = 0;
                goalX = centerX;
                goalY = centerY;
                setState(3);
            } else {
                finishOrder(false);
            }
            return;
        }
        stopOrder(false);
    }


    public final Unit getPartner() {
        // Returns null both when there is no goal actor and when it is not a character: enabled is
        // set by the Entity constructor and cleared by the Unit constructor, so the cast is safe.
        if (goalActor != null) {
            if (!goalActor.enabled) {
                return (Unit) goalActor;
            }
        }
        return null;
    }

    public final boolean isIdleCommand() {
        // Bit 0x2 of the command's flags marks commands that count as idle; finishCommand waits
        // for such a command before running a queued one.
        if ((GameLogic.profile.messageFlags[command] & 0x2) != 0) {
            return true;
        }
        return false;
    }

    public final boolean isEngaged() {
        // True on an idle-flagged command or during step 8, 9 or 1, where queueCommand replaces
        // the command at once.
        if (!isIdleCommand()) {
            if (order != 8) {
                if (order != 9) {
                    if (order == 1) {
                        return true;
                    }
                    return false;
                }
            }
        }
        return true;
    }

    public final boolean isSpecialOrder() {
        // Step 25 is the step that hides or releases the unit.
        if (order == 25) {
            return true;
        }
        return false;
    }

    public final boolean isRetreating() {
        // True for commands 79 and 80 in phase 4, the posture attachTo sets up; such units refuse
        // tryAbility and fail isValidTarget.
        if (command != 80) {
            if (command != 79) {
                return false;
            }
        }
        if (phase == 4) {
            return true;
        }
        return false;
    }

    public final void queueCommand(int command, Entity target) {
        // An engaged unit switches now; otherwise the command waits with zero arguments until
        // finishCommand runs it, and a later call overwrites an earlier one.
        if (isEngaged()) {
            setCommand(command, target, 0, 0);
            return;
        }
        queuedCommand = command;
        queuedTarget = target;
        queuedArgA = 0;
        queuedArgB = 0;
    }

    public final void issueOrder(int command, Entity target) {
        setCommand(command, target, 0, 0);
    }

    public final void setCommand(int cmd, Entity target, int firstArg, int secondArg) {
        // An order still in progress is unwound with cleanupOnly true, so its cleanup runs but its
        // next step does not.
        if (order != 0) {
            finishOrder(true);
        }
        // Clears flag 2 so an earlier cancel does not stop the new command, and flag 0x40000 so
        // state 7 can progress schedule 12 again; 262146 is 0x40000 plus 0x2.
        clearStateFlag(262146);
        // Command 77 becomes 78 in move mode 0 when randomPercent is below 50.
        if (cmd == 77) {
            if (moveMode == 0) {
                if (GameLogic.randomPercent() < 50) {
                    cmd = 78;
                }
            }
        }
        command = cmd;
        goalActor = target;
        argA = firstArg;
        argB = secondArg;

        // Any target is reserved at once; command 70 also calls reserveTarget with null, which
        // only gives the old slot back.
        if (target != null || cmd == 70) {
            reserveTarget(target);
        }
        int side = getSide();
        Unit partner = getPartner();
        // For side 0 with a partner unit, a command with flag bit 0x1 pairs both units: each
        // records the other's side, stops its cooldown and sets flag 0x20. Commands 106 and 107
        // also store the partner's side in pendingPlayer, which is otherwise reset to -1.
        if (side == 0 && partner != null) {
            AnimationUtil.pendingPlayer = -1;
            if ((GameLogic.profile.messageFlags[cmd] & 0x1) != 0) {

                partnerId = partner.getSide();
                cooldownTimer = -1;
                addFlags(0x20);
                partner.partnerId = getSide();
                partner.cooldownTimer = -1;
                partner.addFlags(0x20);

                if (cmd == 106) {
                    AnimationUtil.pendingPlayer = partner.getSide();
                }
                if (cmd == 107) {
                    AnimationUtil.pendingPlayer = partner.getSide();
                }
            }
        }

        // The command always starts at step 0 of its sequence. stepIndex is reset so finishOrder
        // walks the sequence from the start.
        byte firstStep = GameLogic.profile.messageData[cmd][0];
        stepIndex = 0;
        executeOrder(firstStep);
    }

    public final boolean reserveTarget(Entity target) {
        if (target != null) {
            boolean isSelf = target.equals(this);
        }
        // Asking again for the entity already held keeps the slot and reports success.
        if (target != null && target.equals(reservedTarget)) {
            return true;
        }
        // Any other request first gives the old slot back, so a failure below leaves the unit with
        // no slot.
        if (reservedTarget != null) {
            reservedTarget.releaseSlot(targetSlot);
            reservedTarget = null;
            targetSlot = -1;
        }
        // A null target only releases and counts as success.
        if (target == null) {
            return true;
        }

        if (target.hasFreeSlot()) {
            int slot;
            // Category 9 targets use a fixed slot, 1 when the unit's cell lacks bit 0x10 and 0
            // when it has it; other targets offer the nearest slot free for this unit.
            if (target.getCategory() == 9) {

                int tileCol = Geometry.toCell(getX());
                int tileRow = Geometry.toCellAlt(getY());
                int tileFlags = GameLogic.saveData.getOccupancy(tileCol, tileRow);
                boolean isTileOccupied = (tileFlags & 0x10) != 0;

                if (!isTileOccupied) {
                    slot = 1;
                } else {
                    slot = 0;
                }
            } else {
                slot = target.findNearestSlot(getX(), getY(), true, this);
            }
            if (slot != -1) {
                // The slot is kept only when the target accepts the reservation.
                if (target.reserveSlot(slot)) {
                    reservedTarget = target;
                    targetSlot = slot;
                    return true;
                }
            }
        }
        return false;
    }

    private final boolean isValidTarget(Unit unit) {
        // Rejects null, self, the selected actor, side 0 while any actor is selected, retreating
        // units, units paired with another side, units with flag 8 (set by tryAbility) and,
        // without schedule 12 for this side, units with flag 0x400.
        if (unit != null && unit.equals(this) || unit == null) {
            return false;
        }
        Entity selectedUnit = MatchController.getSelectedActor();
        if (unit != null && unit.equals(selectedUnit)) {
            return false;
        }
        if (unit.getSide() == 0 && selectedUnit != null) {
            return false;
        }
        if (unit.isRetreating()) {
            return false;
        }
        if (unit.partnerId != -1) {
            if (unit.partnerId != getSide()) {
                return false;
            }
        }

        if (unit.hasStateFlag(8)) {
            return false;
        }
        if (unit.hasStateFlag(0x00000400)) {
            if (GameLogic.profile.findSchedule(getSide(), 12) == -1) {
                return false;
            }
        }
        return true;
    }

    private final boolean tryAutoTarget() {
        Unit unit = null;
        // A partner that is still a valid target is preferred over a random pick.
        if (partnerId != -1) {
            unit = MatchController.findUnitById(partnerId);
            if (!isValidTarget(unit)) {
                unit = null;
            }
        }
        int side = getSide();
        if (MatchController.gameMode == 0) {
            // In game mode 0, a unit whose character side differs from the current layer, without
            // character flag 1 and (for side 0) with hints on, heads for the type 9 entity with
            // command 102 and sets 0x200. While 0x200 is set the method returns true; a unit not
            // on side 0 still there after 30000 ticks gets 0x100, and side 0 drops 0x200.
            if (GameLogic.profile.getCharacterSide(side) != GameLogic.saveData.currentLayer && !GameLogic.profile.hasCharacterFlag(side, 1) && (side != 0 || AnimationUtil.isHintEnabled())) {
                if ((flags & 0x200) != 0) {
                    if (side != 0) {
                        if (stateTicks > 30000) {
                            flags |= 0x100;
                        }
                    } else {
                        flags &= ~0x200;
                    }
                    return true;
                }
                Entity door = MatchController.findEntityByType(9);
                if (door != null) {
                    issueOrder(102, door);
                    flags |= 0x200;
                    return true;
                }
            } else {
                // Back on its layer, the door bit is dropped.
                flags &= ~0x200;
            }
        }
        if (unit == null) {
            // Without a partner, randomPercent below 85 picks nobody; otherwise the scan starts at
            // a random unit and wraps around through all units once.
            if (GameLogic.randomPercent() < 85) {
                return false;
            }
            Unit[] units = MatchController.getUnits();
            int count = units.length;
            int index = GameLogic.randomRange(0, count - 1);
            for (int i = 0; i < count; ++i) {
                Unit candidate = units[index];
                index = (index + 1) % units.length;
                if (isValidTarget(candidate)) {
                    unit = candidate;
                    break;
                }
            }
        }
        if (unit != null) {
            // cumulative chances for the three reactions, shifted by the balance
            int[] limits = { 65, 90, 100 }, commands = { 32, 40, 54 };
            // Balance bands: below -3276800 the limits are 20, 30, 100; above 4915200 they are 10,
            // 99, 100; above 2621440 they are 30, 90, 100. A roll of 50 issues command 32 with 65,
            // 90, 100 but command 40 with 10, 99, 100.
            int balance = GameLogic.profile.getFaceStrength();
            if (balance < -3276800) {
                limits = new int[] { 20, 30, 100 };
            } else if (balance > 4915200) {
                limits = new int[] { 10, 99, 100 };
            } else if (balance > 2621440) {
                limits = new int[] { 30, 90, 100 };
            }
            int randomPercent = GameLogic.randomPercent();
            for (int i = 0; i < limits.length; ++i) {
                if (randomPercent <= limits[i]) {
                    issueOrder(commands[i], unit);
                    return true;
                }
            }
            return true;
        }
        return false;
    }

    public final boolean onEvent(int cmd, Unit source) {
        int sourceSide = source.getSide();
        int side = getSide();
        int[] scratch = Entity.tmp;
        // selectAction fills the shared scratch array with query flags, reaction command and
        // marker animation for this pair of sides and the command; the values are copied out
        // before any other call can reuse it.
        GameLogic.profile.selectAction(scratch, sourceSide, side, cmd);
        int queryFlags = scratch[0];
        int reaction = scratch[1];
        int markerAnim = scratch[2];
        // Flag 0x40 dispatches event 24 before any reaction.
        if ((queryFlags & 0x40) != 0) {
            MatchController.dispatch(24, source, this);
        }
        // Commands 67 and 62 drop to command 0 and set flag 0x100, which the idle check later
        // turns into command 112.
        if (cmd == 67 || cmd == 62) {
            issueOrder(0, null);
            addFlags(0x100);
        } else if (reaction != -1) {
            Entity actor = source;
            // The source stays the target only for a paired reaction (bit 0x1) or command 70;
            // otherwise the reaction has no target.
            if ((GameLogic.profile.messageFlags[reaction] & 1) == 0 && reaction != 70) {
                actor = null;
            }

            if (sourceSide == 0 && reaction == 13) {
                if (GameLogic.profile.isScheduleCompleted(side, 17)) {
                    GameLogic.profile.triggerEvent(5);
                }
            }

            // The query flags become argA of the reaction.
            setCommand(reaction, actor, queryFlags, 0);
            if (markerAnim != -1) {
                MatchController.addEffect(getX(), getY(), markerAnim, 0);
            }
        }
        // Flag 0x20 tells the caller to end the pairing; finishCommand then calls clearPartner.
        if ((queryFlags & 0x20) != 0) {
            return true;
        }
        return false;
    }

    public final boolean tryAbility(int actionId, Unit source, Entity altTarget) {
        Entity actor = source;
        // Retreating units ignore abilities; action 24 also needs getCharacterSpeed of this side
        // to equal altTarget's side.
        if (isRetreating()) {
            return false;
        }
        if (actionId == 24) {
            if (GameLogic.profile.getCharacterSpeed(getSide()) != altTarget.getSide()) {
                return false;
            }
        }
        int[] scratch = Entity.tmp;
        GameLogic.profile.selectAction(scratch, actor.getSide(), getSide(), actionId);
        int reaction = scratch[1];
        if (reaction != -1) {
            // Flag 0x1000 aims the reaction at altTarget instead of the source.
            if ((scratch[0] & 0x1000) != 0) {
                actor = altTarget;
            }
            // cancelOrder unwinds the current order first; queueCommand then switches to or queues
            // the reaction, and flag 8 keeps this unit out of isValidTarget until finishCommand
            // clears it.
            cancelOrder();
            queueCommand(reaction, actor);
            addStateFlag(8);
            return true;
        }
        return false;
    }

    private final void executeOrder(int order) {
        // The step is stored before it runs so that finishOrder and stopOrder, called from inside
        // it or later, pick the matching cleanup.
        this.order = order;
        int command = this.command;
        Entity goal = goalActor;
        Entity partner = getPartner();
        int firstArg = argA;
        int secondArg = argB;
        boolean isPlayer = getSide() == 0;

        // For side 0, the partner's side becomes the focus character.
        if (isPlayer && partner != null) {
            GameLogic.profile.setFocusCharacter(partner.getSide());
        }
        // set by steps that complete an action
        boolean completesAction = false;
        switch (order) {
            case 0: {
                // Step 0 returns to idle; from phase 6 or 7 it first leaves the posture through
                // step 29, and lowering stepIndex makes step 0 run again afterwards.
                if (phase != 7 && phase != 6) {
                    setState(1);
                    break;
                }
                --stepIndex;
                executeOrder(29);
                break;
            }
            case 1:
                // Walk to the goal's slot, or to argA, argB when there is no goal.
                moveToTarget(goal, firstArg, secondArg);
                break;
            case 2:
            case 3: {
                // Commands 77 and 78 give up when the goal carries flag 512.
                if (goal != null && goal.hasStateFlag(512) && (command == 77 || command == 78)) {
                    stopOrder(false);
                    finishCommand();
                    break;
                }
                if (goal != null) {
                    faceTowards(goal);
                } else {
                    faceToward(firstArg - getX(), secondArg - getY());
                }
                // Step 3 turns the other way: (d + 2) & 3 maps 1 to 3 and 2 to 0.
                if (order == 3) {
                    setDirection(getDirection() + 2 & 3);
                }
                finishOrder(false);
                break;
            }
            case 4: {
                // Step 4 copies the goal's direction and finishes at once.
                setDirection(goal.getDirection());
                finishOrder(false);
                break;
            }
            case 5:
            case 6:
            case 7: {
                Entity door;
                // Command 102 skips the wait when the type 9 entity has flag 64.
                if (command == 102 && (door = MatchController.findEntityByType(9)) != null && door.hasStateFlag(64)) {
                    finishOrder(false);
                } else {
                    int overlayAnim = -1;
                    // On side 0, step 5 shows overlay 184 unless facing 3 or 0 (183), and plays a
                    // random sound from moveSounds when character stat 0 is 1, from attackSounds
                    // otherwise.
                    if (order == 5 && getSide() == 0) {
                        overlayAnim = getDirection() != 3 && getDirection() != 0 ? 184 : 183;
                        if (GameLogic.profile.getCharacterStat(getSide(), 0) == 1) {
                            if (moveSounds != null && moveSounds.length > 0) {
                                Sound.play(moveSounds[GameLogic.randomRange(0, moveSounds.length - 1)], 1);
                            }
                        } else if (attackSounds != null && attackSounds.length > 0) {
                            Sound.play(attackSounds[GameLogic.randomRange(0, attackSounds.length - 1)], 1);
                        }
                    }
                    boolean delayed = false;
                    // A nonzero argA, except with commands 93 and 94, replaces the overlay with a
                    // layout value that render raises over time.
                    if (command != 93 && command != 94 && argA != 0) {
                        overlayAnim = GameLogic.getLayoutValue(argA);
                        delayed = true;
                    }
                    // Steps 5 and 6 wait 2000 ticks and step 7 has no timeout, ending with its
                    // animation; command 17 waits 5000 in all three.
                    int waitTime = order == 7 ? -1 : 2000;
                    if (command == 17) {
                        waitTime = 5000;
                    }
                    startWait(-1, waitTime, overlayAnim, delayed, false);
                    if (getSide() == 0) {
                        // finishOrder sets stat decay 5 back to 0 for these commands.
                        if (command == 15 || command == 16) {
                            GameLogic.profile.setStatDecay(5, 3145728);
                        } else if (command == 17) {
                            GameLogic.profile.setStatDecay(5, 4194304);
                        }
                    }
                }
                completesAction = true;
                break;
            }
            case 8:
                // Steps 8, 9 and 11 hand control to states 5, 6 and 7, which finish or stop the
                // step from tick.
                setState(5);
                break;
            case 9:
                setState(6);
                break;
            case 10: {
                // Assumes a partner exists. getPartner returns null for a goal that is not a character.
                getPartner().cancelOrder();
                finishOrder(false);
                break;
            }
            case 11:
                setState(7);
                break;
            case 12: {
                // Step 12 needs side 0, a consumed recipe for argA and a goal of category 17; it
                // then switches the goal on for a 7500-tick wait, which finishOrder switches off.
                // Any other case stops the order.
                if (isPlayer && GameLogic.profile.consumeRecipe(firstArg) && goal.getCategory() == 17) {
                    goal.setModeOn();
                    startWait(4, 7500, -1, false, false);
                    GameLogic.profile.setBusy(true);
                } else {
                    stopOrder(false);
                }
                break;
            }
            case 13:
            case 14: {
                // Steps 13 and 14 wait 7500 ticks; finishOrder then calls finishAttack or
                // finishGuard on the goal.
                startWait(4, 7500, -1, false, false);
                GameLogic.profile.setBusy(true);
                break;
            }
            case 15: {
                // Goal flag 256 stops step 15. Side 0 gets stat decay 0 of 6553600, the sprite
                // score of argA for command 84, or half (3276800) for a category 12 goal, which
                // also animates and lengthens the wait to 7000.
                if (goal.hasStateFlag(256)) {
                    stopOrder(false);
                    break;
                }
                int waitTime = 5000;
                if (isPlayer) {
                    int statValue = 6553600;
                    if (command == 84) {
                        statValue = GameLogic.saveData.spriteScore(firstArg);
                    } else if (goal.getCategory() == 12) {
                        statValue /= 2;
                    }
                    GameLogic.profile.setStatDecay(0, statValue);
                    GameLogic.profile.setBusy(true);
                }
                if (goal.getCategory() == 12) {
                    goal.setAnimOn();
                    waitTime = 7000;
                }
                int anim = 4;
                // Animation 55 replaces 4 while in phase 1 or 2.
                if (phase == 2 || phase == 1) {
                    anim = 55;
                }
                startWait(anim, waitTime, -1, false, false);
                completesAction = true;
                break;
            }
            case 16: {
                // Goal flag 512 stops step 16. A category 15 goal is activated and the unit hides
                // in state 8 for 15000 ticks; a category 2 goal gets an 8000-tick wait with
                // animation 4, and side 0 skips the stat decay when the unit has flag 0x400.
                if (goal.hasStateFlag(512)) {
                    stopOrder(false);
                    break;
                }
                int category = goal.getCategory();
                if (category == 15) {
                    if (isPlayer) {
                        GameLogic.profile.setStatDecay(3, 6553600);
                        GameLogic.profile.setBusy(true);
                    }
                    goal.activate();
                    timeout = 15000;
                    timerUsesClock = false;
                    setState(8);
                    completesAction = true;
                    break;
                }
                if (category == 2) {
                    if (isPlayer) {
                        GameLogic.profile.setBusy(true);
                        if (!hasStateFlag(0x400)) {
                            GameLogic.profile.setStatDecay(3, 6553600);
                        }
                    }
                    goal.setModeOnAlt();
                    startWait(4, 8000, -1, false, false);
                }
                break;
            }
            case 17: {
                if (isPlayer) {
                    // Step 17 waits 2000 ticks with animation 23 for command 77 and 24 otherwise.
                    GameLogic.profile.setStatDecay(2, 4915200);
                    GameLogic.profile.setBusy(true);
                }
                startWait(command == 77 ? 23 : 24, 2000, -1, false, false);
                break;
            }
            case 18:
            case 19: {
                // Steps 18 and 19 wait for the side's next arrival time, and step 18 caps it at
                // now + 120. With now 600 and arrival 900, step 18 ends at 720 and step 19 at 900.
                int now = GameLogic.profile.getTotalMinutes();
                int arrival = GameLogic.profile.nextArrivalTime(getSide());
                if (order == 18) {
                    arrival = Math.min(arrival, now + 120);
                }
                int waitMinutes = arrival - now;
                if (getSide() == 0) {
                    GameLogic.profile.setBusy(true);
                    GameLogic.profile.setStatDecay(1, 3276800);
                }
                // Part 1 is reset and animation id 20 (direction 0) or 19 set before the wait;
                // finishOrder clears it with setAnimId(-1).
                resetPart1();
                setAnimId(getDirection() == 0 ? 20 : 19);
                // now + waitMinutes equals arrival, an absolute table time, because this wait uses the clock
                // rather than a countdown.
                startWait(15, now + waitMinutes, -1, false, true);
                completesAction = true;
                break;
            }
            case 20: {
                // Step 20 wakes the goal unless it carries flag 256, step 21 puts it to sleep, and
                // both finish at once.
                if (goal.hasStateFlag(256)) {
                    stopOrder(false);
                    break;
                }
                goal.wake();
                finishOrder(false);
                completesAction = true;
                break;
            }
            case 21: {
                goal.sleep();
                finishOrder(false);
                completesAction = true;
                break;
            }
            case 22: {
                // Step 22 asks findActorAt(8, ...) for an actor in the goal's cell. If its own
                // cell has the same low four occupancy bits and its direction differs, command 97
                // starts on it; otherwise command 70 on the goal. Either call replaces the current
                // command.
                int goalTx = Geometry.toCell(goal.getX());
                int goalTy = Geometry.toCellAlt(goal.getY());
                Entity byPos = MatchController.findActorAt(8, goalTx, goalTy);
                if (byPos != null) {
                    int posTx = Geometry.toCell(byPos.getX());
                    int posTy = Geometry.toCellAlt(byPos.getY());
                    int goalCellBits = GameLogic.saveData.getOccupancy(goalTx, goalTy) & 0xF;
                    int posCellBits = GameLogic.saveData.getOccupancy(posTx, posTy) & 0xF;
                    final int dirDiff = Math.abs(byPos.getDirection() - goal.getDirection());
                    if (goalCellBits == posCellBits && dirDiff != 0) {
                        setCommand(97, byPos, 0, 0);
                    } else {
                        setCommand(70, goal, 0, 0);
                    }
                } else {
                    setCommand(70, goal, 0, 0);
                }
                completesAction = true;
                break;
            }
            case 23: {
                // prefer a target with status 10 when the previous step was 12
                boolean afterStep12 = stepIndex - 1 >= 0 && GameLogic.profile.messageData[this.command][stepIndex - 1] == 12;

                // Up to 10 random draws of an actor with flag 128; the type 10 preference is tried
                // first, then any idle one.
                Entity candidate = null;
                if (afterStep12) {
                    int tries = 0;
                    while (tries < 10) {
                        candidate = MatchController.findActorWithFlag(128, true);
                        if (candidate != null && candidate.isIdle() && candidate.getTypeId() == 10) {
                            break;
                        }
                        candidate = null;
                        ++tries;
                    }
                }
                if (candidate == null) {
                    for (int tries = 0; tries < 10; ++tries) {
                        candidate = MatchController.findActorWithFlag(128, true);
                        if (candidate != null && candidate.isIdle()) {
                            break;
                        }
                        candidate = null;
                    }
                }
                if (candidate != null) {
                    // The found actor becomes goalActor for the following steps; none stops the
                    // order with hint 115.
                    goalActor = candidate;
                    finishOrder(false);
                } else {
                    stopOrder(false);
                }
                break;
            }
            case 25: {
                // On side 0, step 25 hides the unit in state 8, clears the focus and skips time,
                // and when it finishes, finishOrder releases every unit not of type 0. Other units
                // may show a card when exactly two units exist, and are released through state 9.
                if (isPlayer) {
                    setState(8);
                    GameLogic.profile.setFocusCharacter(-1);
                    AnimationUtil.arrivedTime = 1000;
                    MatchController.skipTime();
                } else {
                    if (MatchController.getUnits().length == 2 && GameLogic.saveData.currentLayer == GameLogic.profile.getCharacterSide(getSide()) && !GameLogic.profile.isSpecialEventActive()) {
                        MatchController.showTimedCard(402, GameLogic.profile.getCharacterId(getSide()));
                    }
                    setState(9);
                }
                break;
            }
            case 26: {
                // Steps 26, 27 and 28 record the command, apply for a job on side 0, or may show a
                // card, and each finishes at once.
                MatchController.recordEvent(command, firstArg);
                finishOrder(false);
                break;
            }
            case 27: {
                if (isPlayer) {
                    int route = GameLogic.profile.findRouteIndex(goal);
                    MatchController.applyForJob(route, GameLogic.profile.getTransferCount(route));
                }
                finishOrder(false);
                break;
            }
            case 28: {
                if (MatchController.isOnLot() && GameLogic.getCurrentState() == GameLogic.profile.getCharacterSide(getSide()) && GameLogic.saveData.currentLayer != 0) {
                    MatchController.showTimedCard(398, 331);
                }
                finishOrder(false);
                break;
            }
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
            case 37: {
                // Steps 29 to 37 change posture: 29 to phase 0, 31 to 1, 32 to 2, 33 to 3, 34 to
                // 4, 35 to 5, 36 to 6 and 37 to 7. Step 30 picks phase 2 for a category 6 goal,
                // and otherwise turns around and picks phase 1.
                int step = order;
                if (step == 30) {
                    if (goalActor.getCategory() == 6) {
                        step = 32;
                    } else {
                        setDirection(getDirection() + 2 & 0x3);
                        step = 31;
                    }
                }
                int targetPhase = step == 29 ? 0
                        : step == 31 ? 1
                        : step == 32 ? 2 : step == 33 ? 3 : step == 36 ? 6 : step == 34 ? 4 : step == 35 ? 5 : 7;
                // Already in the phase, the step finishes at once; otherwise state 2 runs the hops
                // and calls finishOrder when phase equals nextPhase.
                if (phase == targetPhase) {
                    finishOrder(false);
                } else {
                    nextPhase = targetPhase;
                    setState(2);
                }
                break;
            }
            case 38: {
                // Step 38 stops for command 83 on a category 12 goal with flag 256. Side 0 pays
                // getActionBonus(command) in gold or stops with hint 116; other sides pass.
                if (command == 83 && goal != null && goal.getCategory() == 12 && goal.hasStateFlag(256)) {
                    stopOrder(true);
                } else if (isPlayer) {
                    int cost = GameState.getActionBonus(this.command);
                    if (GameLogic.profile.getGold() >= cost) {
                        GameLogic.profile.addGold(-cost);
                        MatchController.spendAt(getX(), getY(), cost);
                        finishOrder(false);
                    } else {
                        stopOrder(false);
                    }
                } else {
                    finishOrder(false);
                }
                break;
            }
            case 39: {
                if (isPlayer) {
                    // Step 39 lets side 0 go on only with more than one unit or an active special
                    // event; otherwise it stops with hint 114.
                    boolean shouldStop = true;
                    if (MatchController.getUnits().length > 1) {
                        shouldStop = false;
                    } else if (GameLogic.profile.isSpecialEventActive()) {
                        shouldStop = false;
                    }
                    if (shouldStop) {
                        stopOrder(false);
                    } else {
                        finishOrder(false);
                    }
                } else {
                    finishOrder(false);
                }
                break;
            }
            case 40: {
                if (isPlayer) {
                    // Step 40 on side 0 replaces the command with 7 or 14, half each, when item 12
                    // or 11 is equipped, and finishes otherwise.
                    if (GameLogic.profile.findEquippedSlot(12) == -1 && GameLogic.profile.findEquippedSlot(11) == -1) {
                        finishOrder(false);
                    } else {
                        int cmd = 7;
                        if (GameLogic.randomPercent() < 50) {
                            cmd = 14;
                        }
                        issueOrder(cmd, goalActor);
                    }
                } else {
                    finishOrder(false);
                }
                break;
            }
            case 41: {
                // Step 41 opens the shop for the goal and finishes.
                MatchController.openShop(goal);
                finishOrder(false);
                break;
            }
            case 42:
                // Step 42 runs the short hint state 10.
                setState(10);
                break;
            case 43: {
                // Steps 43 and 45 start trainSkill with 0 or 2 when skill items 0 or 1 exist;
                // command 104 or 105 in game mode 1 while not outside the shift shows a card
                // instead, and missing items show another card and clear pendingPlayer.
                if (AnimationUtil.hasSkillItems(0)) {
                    if (command == 104 && MatchController.gameMode == 1 && !AnimationUtil.isOutsideShift(0)) {
                        MatchController.showTimedCard(355, 581);
                        finishOrder(false);
                        break;
                    }
                    AnimationUtil.trainSkill(0, goal);
                } else {
                    MatchController.showTimedCard(356, 581);
                    finishOrder(false);
                    AnimationUtil.pendingPlayer = -1;
                }
                break;
            }
            case 45: {
                if (AnimationUtil.hasSkillItems(1)) {
                    if (command == 105 && MatchController.gameMode == 1 && !AnimationUtil.isOutsideShift(1)) {
                        MatchController.showTimedCard(359, 588);
                        finishOrder(false);
                        break;
                    }
                    AnimationUtil.trainSkill(2, goal);
                } else {
                    MatchController.showTimedCard(360, 588);
                    finishOrder(false);
                    AnimationUtil.pendingPlayer = -1;
                }
                break;
            }
            case 47: {
                if (isPlayer) {
                    // Step 47 closes the menu and finishes on side 0.
                    MatchController.closeMenu();
                    finishOrder(false);
                }
                break;
            }
            default: {
                break;
            }
        }

        // completesAction marks steps that complete an action. For side 0, action flag 0x100000 then raises
        // event 21.
        if (isPlayer && completesAction && (GameLogic.profile.messageFlags[command] & 0x100000) != 0) {
            MatchController.dispatch(21, this, goalActor);
        }
        // A cancel made during the step, flag 2 from cancelOrder, unwinds it now.
        if (hasStateFlag(2)) {
            stopOrder(true);
        }
    }

    /**
     * Ends the current step and, unless cleanupOnly is true, moves on to the next step of the
     * command. Order-specific cleanup runs first: the wait fields are reset, table stats are
     * zeroed and busy is cleared. With cleanupOnly set, only that cleanup runs and the step
     * sequence does not advance. stopOrder and setCommand use this to unwind an order without
     * going on to the next step.
     */
    public final void finishOrder(boolean cleanupOnly) {
        // actionCount bounds stepIndex for the advance at the end.
        int actionCount = GameLogic.profile.messageData[command].length;
        boolean isPlayer = (getSide() == 0);
        Entity actor = goalActor;
        // Cleanup for the step being left, run whether or not the sequence advances.
        switch (order) {
            case 5:
            case 6:
            case 7:
                // Wait fields are cleared after steps 5 to 7, and stat decay 5 for commands 15, 16
                // and 17 goes back to 0.
                nextAnim = -1;
                hasTimeout = false;
                timeout = -1;
                pendingArg = -1;
                randomDelay = false;
                timerUsesClock = true;
                if (isPlayer && (command == 15 || command == 16 || command == 17)) {
                    GameLogic.profile.setStatDecay(5, 0);
                }
                break;
            case 12:
                // The category 17 goal is switched off and event 11 raised only when the step
                // completes, not when it is unwound.
                if (!cleanupOnly && actor.getCategory() == 17) {
                    actor.setModeOff();
                    GameLogic.profile.setBusy(false);
                    GameLogic.profile.triggerEvent(11);
                }
                break;
            case 13:
                if (!cleanupOnly) {
                    // finishAttack and finishGuard run only on completion; busy is cleared either
                    // way.
                    actor.finishAttack();
                }
                GameLogic.profile.setBusy(false);
                break;
            case 14:
                if (!cleanupOnly) {
                    actor.finishGuard();
                }
                GameLogic.profile.setBusy(false);
                break;
            case 15:
                // Undoes step 15: stat decay 0 and busy for side 0, and the animation of a
                // category 12 goal.
                if (isPlayer) {
                    GameLogic.profile.setStatDecay(0, 0);
                    GameLogic.profile.setBusy(false);
                }
                if (actor != null && actor.getCategory() == 12) {
                    actor.setAnimOff();
                }
                break;
            case 16:
                // Undoes step 16: category 15 goals are deactivated and category 2 goals switched
                // off.
                if (isPlayer) {
                    GameLogic.profile.setStatDecay(3, 0);
                    GameLogic.profile.setBusy(false);
                }
                if (actor != null) {
                    int type = actor.getCategory();
                    if (type == 15) {
                        actor.deactivate();
                        break;
                    }
                    if (type == 2) {
                        actor.setModeOffAlt();
                    }
                }
                break;
            case 17:
                if (isPlayer) {
                    GameLogic.profile.setStatDecay(2, 0);
                    GameLogic.profile.setBusy(false);
                }
                break;
            case 18:
            case 19:
                // After step 18 away from home with a category 8 goal, side 0 raises event 2.
                if (isPlayer) {
                    GameLogic.profile.setStatDecay(1, 0);
                    GameLogic.profile.setBusy(false);
                    if (order == 18 && MatchController.isAwayFromHome() && actor.getCategory() == 8) {
                        GameLogic.profile.triggerEvent(2);
                    }
                }
                // Clears the animation id set in step 18 or 19; while action 9 is active (flag
                // 1024), beginAction(9) sets its animation again.
                setAnimId(-1);
                if (hasStateFlag(1024)) {
                    beginAction(9);
                }
                break;
            case 25:
                // After step 25 on side 0, every unit not of type 0 is released.
                if (isPlayer) {
                    Unit[] units = MatchController.getUnits();
                    for (int i = 0; i < units.length; ++i) {
                        if (units[i].getTypeId() != 0) {
                            units[i].release();
                        }
                    }
                    Geometry.drawUnitsIntro();
                }
                break;
            default:
                break;
        }
        // advance to the next step of the command's action sequence
        if (!cleanupOnly) {
            // stepIndex is the index of the current step in messageData[command]. For a sequence of
            // length 3, steps 0, 1 and 2 run in turn, and finishCommand runs after step 2
            // finishes.
            if (stepIndex < actionCount - 1) {
                stepIndex++;
                executeOrder(GameLogic.profile.messageData[command][stepIndex]);
                return;
            }
            finishCommand();
        }
    }

    public final void cancelOrder() {
        // Flag 2 marks a unit already cancelled, so a second call returns at once.
        if (hasStateFlag(2)) {
            return;
        }
        int cmdFlags = GameLogic.profile.messageFlags[command];
        // A paired command without bit 0x80000 also cancels a partner on another side that is not
        // yet cancelled.
        if ((cmdFlags & 0x1) != 0) {
            if ((cmdFlags & 0x80000) == 0) {
                if (getPartner() != null) {
                    if (getPartner().getSide() != getSide()) {
                        if (!getPartner().hasStateFlag(2)) {
                            getPartner().cancelOrder();
                        }
                    }
                }
            }
        }

        // Flag 2 is set before stopOrder; executeOrder also checks it after each step.
        addStateFlag(2);
        stopOrder(true);
    }

    private final void stopOrder(boolean abort) {
        // Command 4 is never stopped here.
        if (command == 4) {
            return;
        }
        if (getSide() == 0) {
            GameLogic.profile.setBusy(false);
        }
        // Flag 4 tells finishCommand the command was stopped, so it skips the completion effects
        // and the event on the goal.
        addStateFlag(4);
        int hintMsg = -1;
        short hintArg = 122;
        // Steps with a hint (1, 12, 23, 38, 39, 40) show it on side 0 unless abort is set and then
        // end the command. Wait and state steps unwind with finishOrder(true). Steps 16 to 19 run
        // finishOrder(false), which goes on to the next step. Other steps return with flag 4 set
        // and busy cleared for side 0.
        switch (order) {
            case 1:
                hintMsg = 121;
                break;
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 11:
            case 13:
            case 14:
            case 15:
            case 20:
            case 21:
            case 22:
            case 27:
                finishOrder(true);
                finishCommand();
                break;
            case 12:
                hintMsg = 406;
                // For step 12 the hint argument comes from the sprite table entry of argA's group,
                // and a goal is switched off.
                hintArg = GameLogic.saveData.spriteX[GameLogic.saveData.groupIds[argA]];
                if (goalActor != null) {
                    goalActor.setModeOff();
                }
                break;
            case 16:
            case 17:
            case 18:
            case 19:
                finishOrder(false);
                break;
            case 23:
                hintMsg = 115;
                break;
            case 38:
                hintMsg = 116;
                break;
            case 39:
                hintMsg = 114;
                break;
            case 40:
                hintMsg = 120;
                break;
            default:
                break;
        }
        if (hintMsg != -1) {
            if (!abort && getSide() == 0) {
                MatchController.showTimedCard(hintMsg, hintArg);
            }
            finishCommand();
        }
    }

    private final void finishCommand() {
        // Reads flag 4 and clears flags 4 and 8 first; the saved cmd, goal and partner then drive
        // the effects below after the command is replaced.
        boolean stopped = hasStateFlag(4);
        clearStateFlag(0xC);
        int cmd = command;
        Entity goal = goalActor;
        Unit partner = getPartner();
        boolean isPlayerTurn = getSide() == 0;
        // setCommand runs finishOrder(true) for a nonzero order and starts command 0's first step.
        issueOrder(0, null);
        final int cmdFlags = GameLogic.profile.messageFlags[cmd];
        // A completed paired command frees both slots and lets the partner react.
        if (!stopped && partner != null && (cmdFlags & 0x1) != 0) {
            reserveTarget(null);
            partner.reserveTarget(null);
            // A completed paired action makes the partner react through onEvent. The partner
            // may then request the pairing to end.
            if (partner.onEvent(cmd, this)) {
                clearPartner();
            }
        } else if (!stopped) {
            // Effects of a completed unpaired command; command 4 on side 0, for example, lowers
            // item stat 3 by 6553600 and spawns a type 7 entity here when the cell is free, with a
            // saved slot only in game mode 0.
            switch (cmd) {
                case 4: {
                    if (isPlayerTurn) {
                        GameLogic.profile.addItemStat(3, -6553600);
                    }
                    if (!MatchController.isCellOccupied(1, getX(), getY())) {
                        int slot = -1;
                        if (MatchController.gameMode == 0) {
                            slot = GameLogic.saveData.allocSlot(7, getX(), getY(), getDirection());
                        }
                        MatchController.spawnEntity(7, getX(), getY(), getDirection(), slot);
                    }
                    break;
                }
                case 72:
                    MatchController.sendVisitorsOut();
                    break;
                case 79:
                case 80:
                    flags &= ~0x4;
                    break;
                case 96:
                    MatchController.cancelAll();
                    break;
                case 102:
                    if (!isPlayerTurn) {
                        stateTicks = 0;
                        MatchController.onUnitLeft(getSide());
                    }
                    break;
                case 108:
                case 109:
                case 113:
                    MatchController.onActorHit(goal);
                    break;
                case 111:
                    GameLogic.profile.addItemStat(0, 65536);
                    break;
                default:
                    break;
            }
        }
        // After the detour command 103 from moveToTarget, flag 16 is dropped; a stopped detour
        // also drops the queued command, and a completed one sets flag 32 so the queued walk is
        // not diverted again.
        if (cmd == 103) {
            clearStateFlag(16);
            if (stopped) {
                queuedCommand = -1;
                queuedTarget = null;
            } else {
                addStateFlag(32);
            }
        }
        // An unpaired completed command notifies its goal, and on side 0 marks the goal's type.
        if (goal != null && partner == null && !stopped) {
            goal.onEvent(cmd, this);

            if (isPlayerTurn) {
                GameLogic.profile.markEquipped(goal.getTypeId());
            }
        }
        // The queued command runs once the command just issued counts as idle.
        if (queuedCommand != -1 && isIdleCommand()) {
            setCommand(queuedCommand, queuedTarget, queuedArgA, queuedArgB);
            queuedCommand = -1;
            queuedTarget = null;
        }
    }

    /**
     * Places this unit in a slot of target, turns it around with (d + 2) % 4 (for example 3 becomes
     * 1), and puts it into phase 4 with order 80.
     */
    public final void attachTo(Entity target) {
        // reserveTarget sets targetSlot, which the next line reads for the position.
        reserveTarget(target);
        int[] scratch = Entity.tmp;
        target.getSlotPosition(scratch, targetSlot);
        setPosition(scratch[0], scratch[1]);
        faceTowards(target);
        setDirection((getDirection() + 2) % 4);
        // Phase and nextPhase are both 4, so no posture change runs; command 80 in phase 4 makes
        // isRetreating true, and side 0 also notifies the selection of the target.
        phase = 4;
        nextPhase = 4;
        heldActor = target;
        target.setTarget(this);
        if (getSide() == 0) {
            MatchController.notifySelected(target);
        }
        issueOrder(80, target);
    }

    public final void addFlags(int mask) {
        flags |= mask;
    }

    public final void beginAction(int action) {
        // Actions 4, 5 and 7 set flag 4096, which slows walking; action 9 sets flag 1024 and, off
        // the town map, animation 27 with part animation 24. Other ids do nothing.
        switch (action) {
            case 4:
            case 5:
            case 7:
                addStateFlag(4096);
                break;
            case 9:
                addStateFlag(1024);
                if (!MatchController.isOnTownMap()) {
                    setAnimId(27);
                    setPartAnim(24);
                    return;
                }
                break;
            default:
                return;
        }
    }

    public final void endAction(int action) {
        // Undoes beginAction for 4, 5 and 9; other ids do nothing.
        switch (action) {
            case 4:
            case 5:
                clearStateFlag(4096);
                break;
            case 9:
                clearStateFlag(1024);
                if (!MatchController.isOnTownMap()) {
                    setAnimId(-1);
                    resetPart1();
                    return;
                }
                break;
            default:
                return;
        }
    }

    public final void clearPartner() {
        // Both units lose flag 0x20 and the link, and both start the cooldown at 0, which tick
        // counts past 20000 before automatic targeting resumes.
        Unit partner = MatchController.findUnitById(partnerId);

        if (partner != null) {
            partner.flags &= ~0x20;
            partner.partnerId = -1;
            partner.partnerTimer = 0;
            partner.cooldownTimer = 0;
        }
        flags &= ~0x20;
        partnerId = -1;
        partnerTimer = 0;
        cooldownTimer = 0;
    }

    private final boolean isOnFavorableTerrain() {
        // True when the current stop of the side's line has day mask bit 0x10, when the type 0
        // unit holds item 25, or when the side has character attribute 1.
        int row = GameLogic.profile.getCurrentLine(getSide());
        if (row != -1) {
            int col = GameLogic.profile.getCurrentStop(getSide());
            if ((GameLogic.profile.getStopDayMask(row, col) & 0x10) != 0) {
                return true;
            }
        }
        if (getTypeId() == 0 && GameLogic.profile.getItemCount(25) != 0) {
            return true;
        }
        return GameLogic.profile.hasCharacterAttribute(getSide(), 1);
    }
}
