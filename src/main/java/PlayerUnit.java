/**
 * Drives the player-controlled actor one tick at a time. updateState applies motion and animation
 * speed, runs the per-tick checks (reload, enemy shots, target choice, weapon swap, health
 * regeneration, script), then dispatches on the integer phase, whose cases move the actor between
 * standing, walking, climbing, wall jumps, firing, reloading, falling and aiming. Tile movement
 * goes through moveOnTiles and moveAxis, which read the 20-pixel tile grid and the static
 * moveLimits and may change phase themselves. Firing goes through queueState, which spends ammo
 * from params[9] and later returns to pendingState via resumePendingState. Two weapon slots live
 * in level/previousLevel with counts in params[9]/[10] and params[17]/[18], looked up in
 * levelTable rows of seven. Aiming (phase 38 or 18) moves the camera instead of the actor and runs
 * a lock-on chain through linkedAction, using the static lockTarget and lockSteps.
 */
final class PlayerUnit extends Actor {
    /**
     * Pixel limits indexed 0 left, 1 top, 2 right, 3 bottom, written by resetMoveLimits and read
     * by isTileWalkable. The array is static, so every instance shares one set of limits.
     */
    public static int[] moveLimits = new int[4];
    Actor target;
    /**
     * Size of the nearby array. updateTargets stops collecting candidates once all 8 slots are
     * filled, so further eligible actors in the same tick are ignored.
     */
    private static int slotCount = 8;
    /**
     * Count of filled slots in nearby for the current tick. It is static, so it reflects whichever
     * instance ran updateTargets last.
     */
    public static int nearbyCount = 0;
    /**
     * Candidate targets gathered by updateTargets, cleared to null at the start of each pass and
     * filled from index 0 up to nearbyCount.
     */
    private Actor[] nearby = new Actor[slotCount];
    boolean active = true;
    boolean lockedSide = false;
    boolean canAct = true;
    /**
     * Flips on each phase-3 tick that has a non-empty strikeBox, so spawnShot runs on every other
     * such tick and the shot rate is halved.
     */
    private static boolean toggle = true;
    /**
     * Vertical nudge chosen by steerAround when blocked ahead: 0 none, 1 push up, 2 push down.
     * moveAxis turns it into a 5 px per tick vertical velocity during horizontal moves.
     */
    private int nudge = 0;
    /**
     * Row index into levelTable for the active weapon slot, or -1 for none. Row offset 0 is the
     * value params[9] is refilled to, 2 the reload tick count, 3 the per-shot cost and animation
     * argument, 4 the amount added to params[10].
     */
    int level = -1;
    /**
     * Weapon slot swapped with level by switchLevel; its counts are parked in params[17]/[18]
     * while inactive. -1 means no second slot is held yet.
     */
    int previousLevel = -1;
    public int dir = 0;
    public int phase2 = 0;
    /**
     * Phase 10 can be entered only while this is negative; most movement paths reset a
     * non-negative value to 0 and phase 10 increments it each tick.
     */
    int pendingJumps = 0;
    public boolean sprinting = false;
    public boolean hasPower = false;
    public int delayed = 0;
    public int cooldown = 0;
    /**
     * Ticks of hit immunity. updateState counts it down to 0, takeDamage ignores hits while it is
     * above 0, and setCooldown only starts a new count once it has reached 0.
     */
    private int stunTimer = 0;
    /**
     * Flat table of seven ints per weapon row, indexed as level * 7 + offset.
     */
    static int[] levelTable;
    /**
     * Components of the last vector computed by aimAngleTo. targetScore reads them later, so they
     * carry state between calls and between instances.
     */
    private static int dxProbe = 0;
    private static int dyProbe = 0;
    /**
     * Angle from the player to the current target, refreshed by updateTargets. queueState copies
     * it into aimAngle when a shot starts, and setState(39) turns it into a pose.
     */
    private int targetAngle;
    private int aimAngle;
    /**
     * Both tables hold 13 poses indexed by (angleIndex + 15) / 30, which stays within 0..12 for
     * angles up to 374. Example: an angle of 90 gives index 3, walkFrames[3] = 39 and
     * attackFrames[3] = 17.
     */
    private static int[] walkFrames   = {9, 10, 38, 39, 38, 10, 9, 11, 36, 37, 36, 11, 9};
    private static int[] attackFrames = {12, 12, 16, 17, 16, 12, 12, 13, 14, 15, 14, 13, 12};
    /**
     * Seven poses for setState(39), indexed by (angleIndex + 30) / 60. Example: an angle of 150
     * gives index 3, pose 65.
     */
    private static int[] fallFrames   = {65, 66, 66, 65, 64, 64, 65};
    /**
     * Set to 30 by takeDamage. regenerateHealth post-decrements it and heals only once it has gone
     * below 0, so healing waits 31 eligible ticks after a hit.
     */
    private static int hitCooldown  = 0;
    /**
     * Set once by the default branch of takeDamage together with alarmTicks = 6. Nothing in this
     * class clears it, so that branch triggers only on the first such hit.
     */
    static boolean warned = false;
    static int alarmTicks = 0;
    /**
     * Step of updateAiming: 0 free aim, 1 finish on next call, 2 shot recoil, 3 auto-centre on
     * target, 4 linked-action aim. finishAiming sets -1, which no case handles.
     */
    private int subState;
    public int nearbyIdx = 0;
    public boolean inAimSequence = false;
    /**
     * Lock-on chain step run by checkLinkedActions: -1 idle, 0 acquiring a lock, 1 spawn
     * projectile, 2 wait for it, 3 resolve the hit and either finish or loop back to 0.
     */
    public int linkedAction = -1;
    /**
     * Actor spawned at linkedAction 1 and marked dead at 2 or 3. While it is non-null, phase 38
     * damps camera movement instead of reading direction keys.
     */
    private Actor projectile;
    /**
     * Camera velocity in pixels per tick for aiming, set to ±6 by readDirectionKeys and halved
     * each idle tick, so it decays 6, 3, 1, 0.
     */
    private int viewVelX = 0;
    private int viewVelY = 0;
    /**
     * Shared tick counter for idle sway in free aim and for the recoil sequence in subState 2,
     * reset whenever input or a new shot restarts them.
     */
    private int idleTicks = 0;
    /**
     * Idle sway added to the camera every fourth frame during free aim; swayY is also reused as
     * the recoil step after a shot.
     */
    private int swayY = 0;
    private int swayX = 0;
    /**
     * Screen-centre point (camera plus 160, 120) in pixels, used as the crosshair for hit tests
     * and lock distance.
     */
    private int cursorX = 0;
    private int cursorY = 0;
    /**
     * Target being locked by checkLinkedActions. It is static, so the lock survives across
     * instances and aiming sessions until cleared there or in updateAiming case 3.
     */
    private static Actor lockTarget = null;
    /**
     * Consecutive lock checks passed; it reaches and stays at 6 before the fire mask can trigger
     * linkedAction 1.
     */
    public static int lockSteps = 0;

    /**
     * Resets the movement limits to the full view box and records the current position as the
     * resting point used by the phase-16 glide.
     */
    public final void resetMoveLimits() {
        moveLimits[0] = 0;
        moveLimits[1] = 0;
        // Left and top limits are 0, right and bottom come from Game.viewBounds, all compared in
        // pixels by isTileWalkable.
        moveLimits[2] = Game.viewBounds[2];
        moveLimits[3] = Game.viewBounds[3];
        params[5] = 0;
        // params[6]/[7] hold the glide destination for phase 16 and params[8] its tick counter;
        // seeding them with the current position makes an early glide end where the actor already
        // stands.
        params[6] = super.posX;
        params[7] = posY;
        params[8] = 0;
        active = true;
    }

    /**
     * Fills the active slot from its levelTable row: params[9] to row offset 0, params[10] to
     * offset 4. With level -1 the counts are left alone.
     */
    private void refillWeapon() {
        if (level != -1) {
            params[9] = levelTable[level * 7];
            params[10] = levelTable[level * 7 + 4];
        }
        // params[11] is the charge counter checked by the phase-1 and phase-4 paths before
        // startTimerAction and decremented by setState(39), so a refill allows two such actions.
        Game.player.params[11] = 2;
    }

    /**
     * The fire key counts only on the frame it is pressed, not while held.
     */
    private static boolean isFirePressed() {
        // Mask 16416 is also read with isHeld to enter aiming in phase 38 and to confirm a lock in
        // checkLinkedActions, where holding it is enough.
        if(Game.isPressed(16416)) {
            return true;
        }
        return false;
    }

    /**
     * Runs one tick: motion, animation speed, early exits, the shared checks, then the phase
     * switch. Returns inside the switch skip the final updateAnimFrame, so those ticks end without
     * advancing the frame.
     */
    public final void updateState(boolean outOfBounds) {
        applyMotion();
        // Animation speed follows the frame time, divided down in slow motion. Example: frameTime
        // 40 with slowFactor 2 gives 20 for both the body and the overlay animator.
        int i = Game.frameTime;
        if(Game.slowMotion) {
            i /= Game.slowFactor;
        }
        if(animator != null) {
            animator.setSpeed(i);
        }
        if(overlay != null) {
            overlay.setSpeed(i);
        }
        // While the active script has finished, the rest of the update is skipped unless aiming.
        if(Game.activeScript != null && Game.activeScript.isFinished() && !isAiming()) {
            return;
        }
        // When the actor may not act, key mask 16350 is cleared before any phase reads it, so
        // every movement check in this tick sees it as inactive.
        if(!canAct) {
            Game.clearKeys(16350);
        }
        // The stun counter never goes below 0, so setCooldown can rely on 0 meaning idle.
        stunTimer--;
        if(stunTimer <= 0) {
            stunTimer = 0;
        }
        // The speech bubble is updated here and dropped once it reports closed.
        if(bubble != null) {
            bubble.update();
            if(!bubble.isOpen()) {
                bubble = null;
            }
        }
        // A dead actor outside the bounds skips the checks and phase logic entirely.
        if(outOfBounds && !isAlive()) {
            return;
        }
        if(params[5] != 0) {
            params[5] = 0;
        }
        // The checks run before the switch on purpose: updateReload may already move the actor
        // into phase 17, and updateTargets must set target and targetAngle before queueState reads
        // them.
        updateReload();
        checkEnemyShots();
        updateTargets();
        checkWeaponSwap();
        regenerateHealth();
        runScript();
        // The steering nudge is kept only in phases 2, 41 and 43; any other phase clears it so a
        // stale push cannot carry over.
        if(phase != 2 && phase != 41 && phase != 43) {
            nudge = 0;
        }
        // Standing on a leader of type 5 carries the actor by the leader's velocity each tick.
        if(leader != null && leader.type == 5) {
            super.posX += leader.velX;
            posY += leader.velY;
        }
        // Cases that leave with break stateDone skip the shared walking code after the switch; a
        // plain break (phase 2, and the non-firing exits of phase 1) falls into it.
        stateDone:
        {
            switch(phase) {
            // Initial phase: resets limits, selects weapon row 2, fills its counts and enters
            // standing phase 1.
            case 0:
                resetMoveLimits();
                level = 2;
                refillWeapon();
                phase = 1;
                playAnim(0, -1);
                canAct = true;
                active = true;
                break stateDone;

            case 1:
                // Altitude 12800 is the standing height compared against enemy shots in
                // checkEnemyShots; climbing phases use 5120.
                altitude = 12800;
                // Animation 7 is a one-tile step in direction dir (1 up, 2 left, 3 down, 4 right).
                // Speed is 5120 / frameCount so the full animation covers 5120 units, 20 px.
                // Example: 8 frames give 640 per tick.
                if(currentAnim() == 7) {
                    switch(dir) {
                    case 1: super.velY = -(5120 / frameCount()); break;
                    case 2: super.velX = -(5120 / frameCount()); break;
                    case 3: super.velY = 5120 / frameCount(); break;
                    case 4: super.velX = 5120 / frameCount(); break;
                    default: break;
                    }
                    posY += super.velY;
                    // When the step ends the actor stands again with dir and velocity cleared;
                    // until then moveOnTiles keeps probing the tiles.
                    if(animator.isAnimDone()) {
                        playAnim(0, -1);
                        dir = 0;
                        super.velY = 0;
                        super.velX = 0;
                    } else {
                        moveOnTiles();
                    }
                }
                if(currentAnim() != 62 && currentAnim() != 60) {
                    // Movement input on a walkable tile starts walking: animation j (3 by default)
                    // and phase 2, whose movement the shared code after the switch performs.
                    if((Game.isPressed(16350) || Game.isHeld(16350) || Game.isTapped(16350)) && currentAnim() != 7) {
                        getTileType();
                        int j = 3;
                        // Bit 0 of flags is the flip state set by setFlipped. Moving against it
                        // with a target present and pendingJumps negative chooses animation 2 and
                        // sets phase 10 instead of turning around.
                        boolean k = (flags & 1) != 0;
                        if(isWalkableTile(tileTypes[8])) {
                            if(Game.isPressed(4112) || Game.isHeld(4112) || Game.isTapped(4112)) {
                                if(target != null && pendingJumps < 0 && !k) {
                                    j = 2;
                                    phase = 10;
                                    pendingJumps = 0;
                                } else {
                                    if(pendingJumps >= 0) {
                                        pendingJumps = 0;
                                    }
                                    setFlipped(true);
                                }
                            }
                            if(Game.isPressed(8256) || Game.isHeld(8256) || Game.isTapped(8256)) {
                                if(target != null && pendingJumps < 0 && k) {
                                    j = 2;
                                    phase = 10;
                                    pendingJumps = 0;
                                } else {
                                    if(pendingJumps >= 0) {
                                        pendingJumps = 0;
                                    }
                                    setFlipped(false);
                                }
                            }
                            // Masks 130 and 520 only turn the actor, never entering phase 10.
                            if(Game.isPressed(130) || Game.isHeld(130) || Game.isTapped(130)) {
                                if(pendingJumps >= 0) {
                                    pendingJumps = 0;
                                }
                                setFlipped(true);
                            }
                            if(Game.isPressed(520) || Game.isHeld(520) || Game.isTapped(520)) {
                                if(pendingJumps >= 0) {
                                    pendingJumps = 0;
                                }
                                setFlipped(false);
                            }
                            playAnim(j, -1);
                            phase = 2;
                        }
                    }
                    // Without a fire press, mask 262144 may start the timed action and mask 1 may
                    // store a pending state; both paths leave through plain break into the shared
                    // walking code.
                    if(!isFirePressed()) {
                        // The timed action needs a target within canTarget's 160 range and at
                        // least one charge in params[11].
                        if(Game.isHeld(262144)) {
                            if(target != null && canTarget(target) && params[11] > 0) {
                                startTimerAction();
                            }
                            break;
                        }
                        if(Game.isHeld(1)) {
                            queueStateOrBounce(1);
                        }
                        break;
                    }
                    // Firing stops motion and queues a shot that returns to phase 1 afterwards;
                    // the following break stateDone keeps the walking code from restarting
                    // movement.
                    super.velX = 0;
                    super.velY = 0;
                    queueState(1);
                }
                break stateDone;

            // Walking is handled entirely by the shared code after the switch.
            case 2:
                break;

            // Firing phase entered by queueState. Animations 0 and 5 mean queueState fell straight
            // back (for example, out of ammo), so the phase is corrected to standing or climbing.
            case 3:
                if(currentAnim() == 0) {
                    phase = 1;
                    return;
                }
                if(currentAnim() == 5) {
                    phase = 4;
                    return;
                }
                // At the end of the shot animation: fire again if pressed with ammo left, return
                // to the pending state if no movement is held, otherwise just drop input and stay
                // in phase 3.
                if(animator.isAnimDone()) {
                    if(isFirePressed() && params[9] > 0) {
                        queueState(3);
                        break stateDone;
                    }
                    if(!Game.isPressed(16350) && !Game.isHeld(16350) && !Game.isTapped(16350)) {
                        resumePendingState();
                        break stateDone;
                    }
                    Game.clearInput();
                    break stateDone;
                }
                // An all-zero strikeBox means the current frame carries no shot point.
                if(strikeBox[1] == 0 && strikeBox[3] == 0 && strikeBox[0] == 0 && strikeBox[2] == 0) {
                    break stateDone;
                }
                if(toggle) {
                    // The shot uses aimAngle, fixed when queueState started the shot, so it does
                    // not follow later target changes.
                    Game.spawnShot(0, aimAngle, strikeBox[0], strikeBox[1], timer, super.posX, posY, 0);
                    toggle = false;
                    break stateDone;
                }
                toggle = true;
                break stateDone;

            // Climbing at rest. Tile kind 1 under the actor leaves the climb with an upward step;
            // kinds 4 to 7 mark exits up, down, left and right when the tile beyond is walkable.
            case 4: {
                getTileType();
                if(tileTypes[8] == 1) {
                    playAnim(7, 1);
                    phase = 1;
                    dir = 1;
                    return;
                }
                // Animations 4 and 59 are entry poses; once finished they become the resting climb
                // pose 5 and velocity stays zero.
                altitude = 5120;
                if(currentAnim() == 4 || currentAnim() == 5) {
                    super.velX = 0;
                    super.velY = 0;
                }
                if((currentAnim() == 4 || currentAnim() == 59) && animator.isAnimDone()) {
                    playAnim(5, -1);
                }
                if((Game.isPressed(16350) || Game.isHeld(16350) || Game.isTapped(16350)) &&
                   currentAnim() != 4 && currentAnim() != 24 && isWalkableTile(tileTypes[8])) {
                    // Tile coordinates come from the 1/256-px position: shift to pixels, divide by
                    // the 20-px tile size. Example: posX 12800 is 50 px, tile 2.
                    int k = (super.posX >> 8) / 20;
                    int i1 = (posY >> 8) / 20;
                    // On an exit tile, a matching mask steps off only if the neighbouring tile is
                    // walkable; otherwise the actor stays in phase 4 with pose 5.
                    if((Game.isPressed(1038) || Game.isHeld(1038) || Game.isTapped(1038)) && tileTypes[8] == 4) {
                        if(isWalkableTile(Game.tileAt(k, i1 - 1))) {
                            playAnim(7, 1);
                            phase = 1;
                            dir = 1;
                            return;
                        }
                        playAnim(5, -1);
                        phase = 4;
                        return;
                    }
                    if((Game.isPressed(2944) || Game.isHeld(2944) || Game.isTapped(2944)) && tileTypes[8] == 5) {
                        if(isWalkableTile(Game.tileAt(k, i1 + 1))) {
                            playAnim(7, 1);
                            phase = 1;
                            dir = 3;
                            return;
                        }
                        playAnim(5, -1);
                        phase = 4;
                        return;
                    }
                    if(Game.isPressed(4242) || Game.isHeld(4242) || Game.isTapped(4242)) {
                        setFlipped(true);
                        if(tileTypes[8] == 6) {
                            if(isWalkableTile(Game.tileAt(k - 1, i1))) {
                                playAnim(7, 1);
                                phase = 1;
                                dir = 2;
                                return;
                            }
                            playAnim(5, -1);
                            phase = 4;
                            return;
                        }
                    }
                    if(Game.isPressed(8776) || Game.isHeld(8776) || Game.isTapped(8776)) {
                        setFlipped(false);
                        if(tileTypes[8] == 7) {
                            if(isWalkableTile(Game.tileAt(k + 1, i1))) {
                                playAnim(7, 1);
                                phase = 1;
                                dir = 4;
                                return;
                            }
                            playAnim(5, -1);
                            phase = 4;
                            return;
                        }
                    }
                    // Any other movement input switches to climbing movement, phase 5.
                    playAnim(6, -1);
                    phase = 5;
                }
                // Fire, mask 1 and the timed action are checked in phase 4 as in phase 1 but
                // return to phase 4 afterwards.
                if(isFirePressed()) {
                    super.velX = 0;
                    super.velY = 0;
                    queueState(4);
                    break stateDone;
                }
                if(Game.isHeld(1)) {
                    queueStateOrBounce(4);
                    break stateDone;
                }
                if(Game.isHeld(262144) && target != null && canTarget(target) && params[11] > 0) {
                    startTimerAction();
                }
                break stateDone;
            }

            // Climbing movement. Without movement input the actor stops and returns to phase 4;
            // with input it moves 1536 vertically or 2048 horizontally per tick unless an exit or
            // wall jump takes over.
            case 5:
                altitude = 5120;
                if(!Game.isPressed(16350) && !Game.isHeld(16350) && !Game.isTapped(16350)) {
                    super.velX = 0;
                    super.velY = 0;
                    playAnim(5, -1);
                    phase = 4;
                } else {
                    getTileType();
                    if(isWalkableTile(tileTypes[8])) {
                        super.velX = 0;
                        super.velY = 0;
                        int l = (super.posX >> 8) / 20;
                        int k = (posY >> 8) / 20;
                        if(Game.isPressed(1038) || Game.isHeld(1038) || Game.isTapped(1038)) {
                            if(tileTypes[8] == 4) {
                                if(isWalkableTile(Game.tileAt(l, k - 1))) {
                                    playAnim(7, 1);
                                    phase = 1;
                                    dir = 1;
                                    return;
                                }
                                playAnim(5, -1);
                                phase = 4;
                                return;
                            }
                            // On an exit-down tile (kind 5) the upward mask gives no vertical
                            // speed, and likewise kind 4 blocks downward speed.
                            if(tileTypes[8] != 5) {
                                super.velY = -1536;
                            }
                        }
                        if(Game.isPressed(2944) || Game.isHeld(2944) || Game.isTapped(2944)) {
                            if(tileTypes[8] == 5) {
                                if(isWalkableTile(Game.tileAt(l, k + 1))) {
                                    playAnim(7, 1);
                                    phase = 1;
                                    dir = 3;
                                    return;
                                }
                                playAnim(5, -1);
                                phase = 4;
                                return;
                            }
                            if(tileTypes[8] != 4) {
                                super.velY = 1536;
                            }
                        }
                        if(Game.isPressed(4242) || Game.isHeld(4242) || Game.isTapped(4242)) {
                            setFlipped(true);
                            if(tileTypes[8] == 6) {
                                if(isWalkableTile(Game.tileAt(l - 1, k))) {
                                    playAnim(7, 1);
                                    phase = 1;
                                    dir = 2;
                                    return;
                                }
                                playAnim(5, -1);
                                phase = 4;
                                return;
                            }
                            // Pushing left on a right-exit tile (kind 7), or right on kind 6,
                            // starts a wall-jump attempt: animation 26 and phase 13.
                            if(tileTypes[8] == 7) {
                                super.velX = 0;
                                super.velY = 0;
                                playAnim(26, 1);
                                phase = 13;
                                return;
                            }
                            super.velX = -2048;
                        }
                        if(Game.isPressed(8776) || Game.isHeld(8776) || Game.isTapped(8776)) {
                            setFlipped(false);
                            if(tileTypes[8] == 7) {
                                if(isWalkableTile(Game.tileAt(l + 1, k))) {
                                    playAnim(7, 1);
                                    phase = 1;
                                    dir = 4;
                                    return;
                                }
                                playAnim(5, -1);
                                phase = 4;
                                return;
                            }
                            if(tileTypes[8] == 6) {
                                super.velX = 0;
                                super.velY = 0;
                                playAnim(26, 1);
                                phase = 13;
                                return;
                            }
                            super.velX = 2048;
                        }
                        playAnim(6, -1);
                        moveOnTiles();
                    }
                    // Reaching tile kind 1 ends climbing with a step animation; dir keeps its
                    // previous value here.
                    if(tileTypes[8] == 1) {
                        playAnim(7, 1);
                        phase = 1;
                        return;
                    }
                }
                if(isFirePressed()) {
                    super.velX = 0;
                    super.velY = 0;
                    queueState(4);
                    break stateDone;
                }
                if(Game.isHeld(1)) {
                    queueStateOrBounce(4);
                }
                break stateDone;

            // Hanging at a climb edge, set by moveAxis with the blocked direction in dir. Holding
            // that direction keeps the actor there; releasing it moves to phase 7.
            case 6:
                if (dir == 3 && (Game.isPressed(2944) || Game.isHeld(2944) || Game.isTapped(2944)) ||
                    dir == 1 && (Game.isPressed(1038) || Game.isHeld(1038) || Game.isTapped(1038)) ||
                    dir == 2 && (Game.isPressed(4242) || Game.isHeld(4242) || Game.isTapped(4242)) ||
                    dir == 4 && (Game.isPressed(8776) || Game.isHeld(8776) || Game.isTapped(8776))) {
                    if(animator.isAnimDone()) {
                        // params[3] is an animation and params[4] a bit number for its trigger
                        // key. They must be set elsewhere, because moveAxis writes -1 to params[3]
                        // when entering this phase.
                        if (params[3] != -1) {
                            // The single bit is widened to a combined mask for four values.
                            // Example: params[4] = 2 gives 4, widened to 0x404; bits not listed
                            // are used as they are.
                            int j2 = 1 << params[4];
                            if(j2 == 4) {
                                j2 = 0x404;
                            } else if(j2 == 256) {
                                j2 = 0x900;
                            } else if(j2 == 16) {
                                j2 = 0x1010;
                            } else if(j2 == 64) {
                                j2 = 0x2040;
                            }
                            if(Game.isPressed(j2)) {
                                playAnim(params[3], 1);
                                Game.playSound(13);
                                phase = 12;
                                return;
                            }
                        } else if (dir == 2 && (Game.isPressed(4242) || Game.isHeld(4242) || Game.isTapped(4242)) ||
                                   dir == 4 && (Game.isPressed(8776) || Game.isHeld(8776) || Game.isTapped(8776))) {
                            playAnim(7, 1);
                            phase = 1;
                        } else {
                            playAnim(26, 1);
                        }
                    }
                    getTileType();
                    if (tryPathTo(-1, super.posX, posY)) {
                        finishPath();
                    }
                } else {
                    playAnim(26, -1);
                    phase = 7;
                }
                if(isFirePressed()) {
                    super.velX = 0;
                    super.velY = 0;
                    queueState(7);
                    break stateDone;
                }
                if(Game.isHeld(1)) {
                    queueStateOrBounce(7);
                }
                break stateDone;

            // Released edge hang. A special move may still trigger; otherwise pressing the same
            // direction as dir steps off, and any other movement goes back to climbing movement.
            case 7:
                if (tryPathTo(-1, super.posX, posY)) {
                    finishPath();
                }
                if (params[3] != -1) {
                    int k2 = 1 << params[4];
                    if(k2 == 4) {
                        k2 = 0x404;
                    } else if(k2 == 256) {
                        k2 = 0x900;
                    } else if(k2 == 16) {
                        k2 = 0x1010;
                    } else if(k2 == 64) {
                        k2 = 0x2040;
                    }
                    if(Game.isPressed(k2)) {
                        playAnim(params[3], 1);
                        Game.playSound(13);
                        phase = 12;
                        return;
                    }
                }
                if(!Game.isPressed(16350) && !Game.isHeld(16350) && !Game.isTapped(16350)) {
                    playAnim(26, -1);
                } else {
                    if((dir != 3 || !Game.isPressed(2944) && !Game.isHeld(2944) && !Game.isTapped(2944)) &&
                       (dir != 1 || !Game.isPressed(1038) && !Game.isHeld(1038) && !Game.isTapped(1038)) &&
                       (dir != 2 || !Game.isPressed(4242) && !Game.isHeld(4242) && !Game.isTapped(4242)) &&
                       (dir != 4 || !Game.isPressed(8776) && !Game.isHeld(8776) && !Game.isTapped(8776))) {
                        playAnim(6, -1);
                        phase = 5;
                        return;
                    }
                    playAnim(7, 1);
                    phase = 1;
                }
                if(isFirePressed()) {
                    super.velX = 0;
                    super.velY = 0;
                    queueState(7);
                    break stateDone;
                }
                if(Game.isHeld(1)) {
                    queueStateOrBounce(7);
                }
                break stateDone;

            // Wall jump in flight, entered from phase 13 after tryWallJump chose animation 24 or
            // 25. Sound 11 plays on frame 3.
            case 8:
                if(animator.getFrame() == 3) {
                    Game.playSound(11);
                }
                if(animator.isAnimDone()) {
                    Game.spriteFlag = 8;
                    // The horizontal jump animation moves the actor only when it ends: 22016
                    // units, 86 px, against the flip direction when bit 0 is set.
                    if(currentAnim() == 24) {
                        if((flags & 1) != 0) {
                            super.posX -= 22016;
                        } else {
                            super.posX += 22016;
                        }
                    }
                    getTileType();
                    // After landing, a climb tile resumes climbing; otherwise the actor stands, or
                    // keeps walking if the mask matching dir 2 or 4 is still held.
                    if(isOnClimbTile()) {
                        playAnim(5, -1);
                        phase = 4;
                    } else {
                        if(!Game.isPressed(16350) && !Game.isHeld(16350) && !Game.isTapped(16350)) {
                            playAnim(0, -1);
                            phase = 1;
                            return;
                        }
                        switch(dir) {
                        case 2:
                            if(!Game.isPressed(4112) && !Game.isHeld(4112) && !Game.isTapped(4112)) {
                                playAnim(0, -1);
                                phase = 1;
                                return;
                            }
                            if(lockedSide) {
                                setState(2);
                                return;
                            }
                            playAnim(1, -1);
                            phase = 2;
                            return;

                        case 4:
                            if(!Game.isPressed(8256) && !Game.isHeld(8256) && !Game.isTapped(8256)) {
                                playAnim(0, -1);
                                phase = 1;
                                return;
                            }
                            if(lockedSide) {
                                setState(2);
                                return;
                            }
                            playAnim(1, -1);
                            phase = 2;
                            return;

                        default:
                            break;
                        }
                    }
                }
                break stateDone;

            // Knockback from takeDamage: move with the current velocity until the hit animation
            // ends, then rest as climbing or standing depending on the tile.
            case 9:
                if(animator.isAnimDone()) {
                    super.velX = 0;
                    super.velY = 0;
                    getTileType();
                    if(isOnClimbTile()) {
                        playAnim(5, -1);
                        phase = 4;
                    } else {
                        playAnim(0, -1);
                        phase = 1;
                    }
                } else {
                    moveOnTiles();
                }
                break stateDone;

            // Backstep phase. It needs mask 12368 held and continues only while pendingJumps is
            // negative, moving 1024 units (4 px) per tick; pendingJumps rises each tick so the
            // step ends once it reaches 0.
            case 10:
                if(!Game.isPressed(12368) && !Game.isHeld(12368) && !Game.isTapped(12368)) {
                    super.velX = 0;
                    super.velY = 0;
                    playAnim(0, -1);
                    phase = 1;
                    break stateDone;
                }
                if(pendingJumps < 0) {
                    if(Game.isPressed(4112) || Game.isHeld(4112) || Game.isTapped(4112)) {
                        super.velX = -256 * 0x400 / 256;
                    } else if(Game.isPressed(8256) || Game.isHeld(8256) || Game.isTapped(8256)) {
                        super.velX = 256 * 0x400 / 256;
                    }
                    playAnim(2, -1);
                    moveOnTiles();
                } else {
                    super.velX = 0;
                    super.velY = 0;
                    playAnim(0, -1);
                    phase = 1;
                }
                pendingJumps++;
                break stateDone;

            // Slide or special move. Animation 55 pushes 0xa00 (10 px) per tick in the facing
            // direction until it ends; any animation then settles into climbing or standing.
            case 12:
                if(currentAnim() == 55) {
                    if(!animator.isAnimDone()) {
                        super.velX = 256 * 0xa00 / 256;
                        if((flags & 1) != 0) {
                            super.velX = -256 * 0xa00 / 256;
                        }
                        moveOnTiles();
                    }
                }
                if(animator.isAnimDone()) {
                    super.velX = 0;
                    super.velY = 0;
                    getTileType();
                    if(isOnClimbTile()) {
                        playAnim(5, -1);
                        phase = 4;
                    } else {
                        playAnim(0, -1);
                        phase = 1;
                    }
                }
                break stateDone;

            // Wall-jump attempt from a climb edge. Without movement input, holding mask 32 or 64
            // keeps waiting here; otherwise the actor returns to climbing.
            case 13:
                if(!Game.isPressed(16350) && !Game.isHeld(16350) && !Game.isTapped(16350)) {
                    if(Game.isHeld(32) || Game.isHeld(64) || Game.isPressed(16350) || Game.isHeld(16350) || Game.isTapped(16350)) {
                        break stateDone;
                    }
                    playAnim(5, -1);
                    phase = 4;
                    break stateDone;
                }
                // Each time the windup animation ends, tryJumpToWall is tried; success starts
                // phase 8, failure replays the windup.
                if(animator.isAnimDone()) {
                    if(tryJumpToWall()) {
                        phase = 8;
                        return;
                    }
                    playAnim(26, 1);
                }
                break stateDone;

            // Glide between diagonal link tiles set up by startTileMove. After 10 ticks the actor
            // snaps to the stored destination, so rounding in the per-tick velocity cannot leave
            // it off centre.
            case 16:
                playAnim(6, -1);
                params[8]++;
                if(params[8] < 10) {
                    break stateDone;
                }
                getTileType();
                super.posX = params[6];
                posY = params[7];
                super.velX = 0;
                super.velY = 0;
                if(isOnClimbTile()) {
                    if(Game.isPressed(16350) || Game.isHeld(16350) || Game.isTapped(16350)) {
                        playAnim(6, -1);
                        phase = 5;
                    } else {
                        playAnim(5, -1);
                        phase = 4;
                    }
                } else {
                    playAnim(0, -1);
                    phase = 1;
                }
                // The counter is cleared so the next glide or resetMoveLimits starts from 0.
                params[8] = 0;
                break stateDone;

            // Reload countdown set by updateReload in params[13]. When it expires, the magazine is
            // topped up from the reserve, -1 standing for an unlimited reserve.
            case 17:
                params[13]--;
                if(params[13] < 0) {
                    label3: {
                        // Example with row capacity 12: params[9] 0 and reserve 30 gives reserve
                        // 18 and magazine 12; with reserve 5 the magazine becomes 5 and the
                        // reserve 0. With reserve -1 the magazine fills and the reserve stays -1.
                        if(params[10] > levelTable[level * 7] - params[9] || params[10] == -1) {
                            if(params[10] != -1) {
                                params[10] -= levelTable[level * 7] - params[9];
                            }
                            params[9] = levelTable[level * 7];
                            break label3;
                        }
                        params[9] += params[10];
                        params[10] = 0;
                    }
                    // The reload overlay is dropped only after resuming, so it stays visible for
                    // the whole countdown.
                    resumePendingState();
                    overlay = null;
                }
                break stateDone;

            // Phase 18 is the aiming session started by beginAiming; updateAiming runs only while
            // inAimSequence is set.
            case 18:
                if(inAimSequence) {
                    updateAiming();
                }
                break stateDone;

            // Death phase set by setState(19): all motion is frozen and Game.onDefeat fires once
            // the death animation finishes.
            case 19:
                super.velX = 0;
                super.velY = 0;
                stepX = 0;
                stepY = 0;
                if(animator.isAnimDone()) {
                    Game.onDefeat();
                }
                break stateDone;

            // Close attack started by queueState (animation 18, the target in phase 21). Sound 31
            // plays on frame 3; the actor stands again when the animation ends or was reset to 0.
            case 20:
                if(Game.player.animator.currentAnim() == 18 && Game.player.animator.getFrame() == 3) {
                    Game.playSound(31);
                }
                if(!animator.isAnimDone() && currentAnim() != 0) {
                    break stateDone;
                }
                phase = 1;
                playAnim(0, -1);
                break stateDone;

            // phase2 selects how this sequence starts: 1 plays animation 45 with no script; 2 and
            // 4 wait for animation 42 to finish; any other value runs the script at once and plays
            // 44.
            case 23:
                if(phase2 == 1) {
                    phase = 24;
                    playAnim(45, 1);
                    break stateDone;
                }
                if(phase2 != 2 && phase2 != 4) {
                    runScript();
                    phase = 24;
                    playAnim(44, 1);
                    break stateDone;
                }
                if(currentAnim() == 42 && animator.isAnimDone()) {
                    runScript();
                    phase = 24;
                    playAnim(44, 1);
                }
                break stateDone;

            case 24:
                // Except for variant 1, the actor is thrown 18 px per tick in the facing direction
                // until the animation ends, then slides (phase 12) on a walkable tile or falls
                // (phase 29).
                if(phase2 != 1) {
                    if((flags & 1) != 0) {
                        super.velX = -18 * 256;
                    } else {
                        super.velX = 18 * 256;
                    }
                }
                if(animator.isAnimDone()) {
                    getTileType();
                    if(isWalkableTile(tileTypes[8])) {
                        super.velX = 0;
                        super.velY = 0;
                        playAnim(55, 1);
                        phase = 12;
                    } else {
                        phase = 29;
                        playAnim(52, -1);
                    }
                }
                break stateDone;

            // Landing after a fall. Scene 1 is requested on every tick of this phase, not only
            // when the landing animation ends.
            case 25:
                if(animator.isAnimDone()) {
                    Game.spriteFlag = 16;
                    getTileType();
                    if(isOnClimbTile()) {
                        playAnim(5, -1);
                        phase = 4;
                    } else {
                        Game.playSound(13);
                        playAnim(55, 1);
                        phase = 12;
                    }
                }
                Game.setScene(1);
                break stateDone;

            // Phases 26 to 28 chain: the first animation ends into loop 47 (or 54 after animation
            // 53), phase 27 immediately starts 49, and phase 28 finishes the move.
            case 26:
                if(animator.isAnimDone()) {
                    phase = 27;
                    int j3 = 47;
                    if(currentAnim() == 53) {
                        j3 = 54;
                    }
                    playAnim(j3, -1);
                }
                break stateDone;

            case 27:
                phase = 28;
                playAnim(49, 1);
                break stateDone;

            case 28:
                // Frame 2 sets timer to 20, the value phase 3 and phase 72 pass to spawnShot.
                if(currentFrame() == 2) {
                    timer = 20;
                }
                if(animator.isAnimDone()) {
                    Game.spriteFlag = 32;
                    // At the end the actor moves 4096 units (16 px) forward and, if that tile is
                    // not walkable, onto the centre of a walkable tile below or above. Example:
                    // tile row 5 with row 6 walkable gives (6 * 20 + 10) px, shifted to 33280.
                    if(isFacingLeft()) {
                        super.posX -= 4096;
                    } else {
                        super.posX += 4096;
                    }
                    int k3 = (super.posX >> 8) / 20;
                    int l3 = (posY >> 8) / 20;
                    int i4 = Game.tileAt(k3, l3);
                    if(!isWalkableTile(i4)) {
                        int j4 = Game.tileAt(k3, l3 + 1);
                        if(isWalkableTile(j4)) {
                            posY = (l3 + 1) * 20 + (10);
                            posY <<= 8;
                        } else {
                            int k4 = Game.tileAt(k3, l3 - 1);
                            if(isWalkableTile(k4)) {
                                posY = (l3 - 1) * 20 + (10);
                                posY <<= 8;
                            }
                        }
                    }
                    phase = 1;
                    playAnim(0, -1);
                }
                break stateDone;

            case 29:
                // Falling: stepY is 18 * 256 / 9 = 512 units (2 px) per tick until a walkable tile
                // stops the fall and starts the landing phase 25.
                stepY = 18 * 256 / 9;
                getTileType();
                if(isWalkableTile(tileTypes[8])) {
                    super.velX = 0;
                    super.velY = 0;
                    stepX = 0;
                    stepY = 0;
                    phase = 25;
                    playAnim(46, 1);
                    Game.setScene(1);
                }
                break stateDone;

            // Drop-off: when the animation ends the actor moves 20 px down and 20 px forward and
            // starts falling.
            case 30:
                if(animator.isAnimDone()) {
                    posY += 5120;
                    if(isFacingLeft()) {
                        super.posX -= 5120;
                    } else {
                        super.posX += 5120;
                    }
                    phase = 29;
                    playAnim(52, -1);
                }
                break stateDone;

            // Alternate movement mode: phase 34 rests and phase 35 moves. Only one axis moves per
            // tick because the masks are checked in an else-if chain, horizontal before vertical.
            case 34:
                super.velX = 0;
                if(Game.isPressed(16350) || Game.isHeld(16350) || Game.isTapped(16350)) {
                    phase = 35;
                    playAnim(3, -1);
                }
                if(isFirePressed()) {
                    super.velX = 0;
                    super.velY = 0;
                    queueState(34);
                    break stateDone;
                }
                if(Game.isHeld(1)) {
                    queueStateOrBounce(34);
                }
                break stateDone;

            case 35:
                if(!Game.isPressed(16350) && !Game.isHeld(16350) && !Game.isTapped(16350)) {
                    super.velX = 0;
                    super.velY = 0;
                    phase = 34;
                    playAnim(0, -1);
                } else {
                    super.velX = 0;
                    super.velY = 0;
                    if(Game.isPressed(4112) || Game.isHeld(4112) || Game.isTapped(4112)) {
                        super.velX = -2304;
                        setFlipped(true);
                    } else if(Game.isPressed(8256) || Game.isHeld(8256) || Game.isTapped(8256)) {
                        super.velX = 2304;
                        setFlipped(false);
                    } else if(Game.isPressed(1028) || Game.isHeld(1028) || Game.isTapped(1028)) {
                        super.velY = -1280;
                    } else if(Game.isPressed(2304) || Game.isHeld(2304) || Game.isTapped(2304)) {
                        super.velY = 1280;
                    }
                    playAnim(3, -1);
                }
                if(isFirePressed()) {
                    super.velX = 0;
                    super.velY = 0;
                    queueState(34);
                    break stateDone;
                }
                if(Game.isHeld(1)) {
                    queueStateOrBounce(34);
                }
                break stateDone;

            // Free aiming view. The camera velocity decays by halving when there is no movement
            // input, the game is frozen, the script has finished, mode 8 is active or a projectile
            // is in flight; otherwise the direction keys set it.
            case 38:
                if(!(Game.isPressed(16350) || Game.isHeld(16350) || Game.isTapped(16350)) || Game.frozen || Game.activeScript != null && (Game.activeScript == null || Game.activeScript.isFinished()) || Game.currentMode() == 8 || projectile != null) {
                    viewVelX /= 2;
                    viewVelY /= 2;
                } else {
                    readDirectionKeys();
                }
                // The camera moves in whole pixels, not the 1/256 units of actor positions.
                Game.camX += viewVelX;
                Game.camY += viewVelY;
                // Holding the key while free to act enters aiming (beginAiming). This is skipped
                // once a linked action is running.
                if(!Game.frozen && (Game.activeScript == null || Game.activeScript != null && !Game.activeScript.isFinished()) && Game.currentMode() != 8 && Game.isHeld(16416) && linkedAction == -1 && !ScriptPlayer.timelineActive) {
                    queueStateOrBounce(38);
                }
                if(linkedAction != -1) {
                    checkLinkedActions();
                }
                break stateDone;

            // Timed action set by startTimerAction (39) or another caller (40). While the
            // animation runs, each frame with a strike box plays sound 8 and spawns marker 8 at
            // the target.
            case 39:
            case 40: {
                // isOnClimbTile is read without refreshing the tile grid first, so it uses the
                // tile types from an earlier getTileType call.
                if(animator.isAnimDone()) {
                    if(isOnClimbTile()) {
                        setState(4);
                        break stateDone;
                    }
                    setState(1);
                    break stateDone;
                }
                refreshBox(2);
                if(strikeBox[1] == 0 && strikeBox[3] == 0 && strikeBox[0] == 0 && strikeBox[2] == 0) {
                    break stateDone;
                }
                Game.playSound(8);
                if(target != null) {
                    spawnMarker(8, target.posX, target.posY);
                    break stateDone;
                }
                // With no target the marker lands 160 px in front, to the left when facing left.
                int l2 = 160;
                if(isFacingLeft()) {
                    l2 = -160;
                }
                spawnMarker(8, super.posX + (l2 << 8), posY);
                break stateDone;
            }

            // When the animation ends the actor returns to standing with a 32-tick hit immunity;
            // moveOnTiles still runs on that tick, with velocity already zero.
            case 50:
                if(animator.isAnimDone()) {
                    super.velX = 0;
                    super.velY = 0;
                    setState(1);
                    setCooldown(32);
                }
                moveOnTiles();
                break stateDone;

            // The actor is held still until animation 67 ends or another animation replaces it.
            case 71:
                super.velY = 0;
                super.velX = 0;
                if(animator.isAnimDone() || currentAnim() != 67) {
                    setState(1);
                }
                break stateDone;

            // Controls a partner's aim point in params[18]/[19]: it scrolls with Game.scrollSpeed
            // each tick, moves 13 px per held direction mask and is clamped to Game.levelBounds;
            // the partner is kept at the player's position.
            case 72: {
                partner.params[18] += Game.scrollSpeed << 8;
                if(Game.isPressed(16350) || Game.isHeld(16350) || Game.isTapped(16350)) {
                    int k1 = partner.params[18];
                    int k3 = partner.params[19];
                    if(Game.isPressed(8776) || Game.isHeld(8776) || Game.isTapped(8776)) {
                        k1 += 256 * 13;
                    }
                    if(Game.isPressed(4242) || Game.isHeld(4242) || Game.isTapped(4242)) {
                        k1 -= 256 * 13;
                    }
                    if(Game.isPressed(1038) || Game.isHeld(1038) || Game.isTapped(1038)) {
                        k3 -= 256 * 13;
                    }
                    if(Game.isPressed(2944) || Game.isHeld(2944) || Game.isTapped(2944)) {
                        k3 += 256 * 13;
                    }
                    int l3 = Game.clamp(k1, Game.levelBounds[0], Game.levelBounds[2]);
                    int i4 = Game.clamp(k3, Game.levelBounds[1], Game.levelBounds[3]);
                    partner.params[18] = l3;
                    partner.params[19] = i4;
                    partner.posX = super.posX;
                    partner.posY = posY;
                }
                // From partner animation 5 onward, a strike box with non-zero corner coordinates
                // fires a shot from that point toward the aim point.
                if(partner.animator.currentAnim() >= 5) {
                    partner.refreshBox(2);
                    if(partner.strikeBox != null && partner.strikeBox[0] != 0 && partner.strikeBox[1] != 0) {
                        aimAngle = Game.angleOf(partner.params[18] - partner.strikeBox[0], partner.params[19] - partner.strikeBox[1]);
                        Game.spawnShot(0, aimAngle, partner.strikeBox[0], partner.strikeBox[1], timer, partner.posX, partner.posY, 0);
                    }
                }
                // Partner pose: 10 while the aim point is inside its hit box (bottom raised by 20
                // px) or within 5 px of the left level bound; otherwise more than 160 px from the
                // left bound gives 5 or 6, else 7 or 8, by whether the point is below the box's
                // mid-height.
                int j1 = 10;
                partner.refreshBox(1);
                if(partner.hitBox != null && !Game.inside(partner.params[18], partner.params[19], partner.hitBox[0], partner.hitBox[1], partner.hitBox[2], partner.hitBox[3] - 5120) && partner.params[18] > Game.levelBounds[0] + 5 * 0x100) {
                    if(partner.params[18] > Game.levelBounds[0] + 40960) {
                        if(partner.params[19] > partner.hitBox[1] + partner.hitBox[3] >> 1) {
                            j1 = 5;
                        } else {
                            j1 = 6;
                        }
                    } else if(partner.params[19] > partner.hitBox[1] + partner.hitBox[3] >> 1) {
                        j1 = 7;
                    } else {
                        j1 = 8;
                    }
                }
                // The pose is restarted only when it changes, so a looping animation is not reset
                // every tick.
                if(partner.animator.currentAnim() != j1) {
                    partner.playAnim(j1, -1);
                }
                break stateDone;
            }

            // When animation 70 ends, the actor moves 12800 units (50 px) forward and slides in
            // phase 12. Scene 4 is requested on every tick of this phase.
            case 73:
                if(animator.isAnimDone() && animator.currentAnim() == 70) {
                    if(isFacingLeft()) {
                        super.posX -= 12800;
                    } else {
                        super.posX += 12800;
                    }
                    playAnim(55, 1);
                    Game.setScene(1);
                    phase = 12;
                }
                Game.setScene(4);
                break stateDone;

            default:
                break stateDone;
            }
            // shared walking handling for phases that leave the switch with a plain break
            if(currentAnim() != 62 && currentAnim() != 60) {
                // Walking uses the standing altitude, and only a walkable tile under the actor
                // allows movement; each tick starts from zero velocity so released keys stop it at
                // once.
                altitude = 12800;
                if(Game.isPressed(16350) || Game.isHeld(16350) || Game.isTapped(16350)) {
                    getTileType();
                    if(isWalkableTile(tileTypes[8])) {
                        super.velX = 0;
                        super.velY = 0;
                        // l is the walk animation: 3 normally, 2 when steerAround started a
                        // backstep, and 69 for the player with no weapon row.
                        int l = 3;
                        if(Game.isPressed(1028) || Game.isHeld(1028) || Game.isTapped(1028)) {
                            super.velY = -5 * 256;
                            if(hasPower) {
                                l = 3;
                            }
                        }
                        if(Game.isPressed(2304) || Game.isHeld(2304) || Game.isTapped(2304)) {
                            super.velY = 5 * 256;
                            if(hasPower) {
                                l = 3;
                            }
                        }
                        // Horizontal masks go through steerAround, which sets velX to ±9 px per
                        // tick, may add the obstacle nudge, and may start a backstep.
                        if(Game.isPressed(4112) || Game.isHeld(4112) || Game.isTapped(4112)) {
                            l = steerAround(true, true, 9 * 256);
                        }
                        if(Game.isPressed(8256) || Game.isHeld(8256) || Game.isTapped(8256)) {
                            l = steerAround(false, true, 9 * 256);
                        }
                        // Masks 2, 128, 8 and 512 combine 5 px vertical speed with a horizontal
                        // steer that cannot start a backstep.
                        if(Game.isPressed(2) || Game.isHeld(2) || Game.isTapped(2)) {
                            super.velY = -5 * 256;
                            steerAround(true, false, 9 * 256);
                        }
                        if(Game.isPressed(128) || Game.isHeld(128) || Game.isTapped(128)) {
                            super.velY = 5 * 256;
                            steerAround(true, false, 9 * 256);
                        }
                        if(Game.isPressed(8) || Game.isHeld(8) || Game.isTapped(8)) {
                            super.velY = -5 * 256;
                            steerAround(false, false, 9 * 256);
                        }
                        if(Game.isPressed(512) || Game.isHeld(512) || Game.isTapped(512)) {
                            super.velY = 5 * 256;
                            steerAround(false, false, 9 * 256);
                        }
                        if(Game.player.level == -1 && l == 3) {
                            l = 69;
                        }
                        playAnim(l, -1);
                        moveOnTiles();
                    }
                } else {
                    super.velX = 0;
                    super.velY = 0;
                    // Without movement input the actor stops and returns to standing, unless one
                    // of the animations 60, 62, 64, 65 or 66 is playing.
                    if(currentAnim() != 60 && currentAnim() != 62 && currentAnim() != 65 && currentAnim() != 64 && currentAnim() != 66) {
                        playAnim(0, -1);
                        phase = 1;
                    }
                }
                // Fire takes priority over mask 1 here, matching phase 1.
                if(isFirePressed()) {
                    super.velX = 0;
                    super.velY = 0;
                    queueState(1);
                } else
                if(Game.isHeld(1)) {
                    queueStateOrBounce(1);
                }
            }
        }
        // Reached only when the switch did not return, so frame advance is skipped on ticks that
        // changed phase with an immediate return.
        updateAnimFrame();
    }

    /**
     * Mask 65536 swaps the two weapon slots, but only while Game.pointerAnim is null; switchLevel
     * creates it, so another swap waits until it is cleared.
     */
    private void checkWeaponSwap() {
        if(Game.isHeld(65536) && Game.pointerAnim == null) {
            switchLevel(previousLevel, 1);
        }
    }

    /**
     * Adds one row-offset-4 amount to the reserve of whichever slot holds weapon row 2, the active
     * slot first. A reserve of -1 is left unchanged, yet the call still returns true; without row
     * 2 in either slot it returns false.
     */
    public final boolean pickUpAmmo(int i) {
        if(2 != level && 2 != previousLevel) return false;
        if(Game.player.params[10] != -1 && 2 == level) {
            Game.player.params[10] += levelTable[level * 7 + 4];
        } else
        if(Game.player.params[18] != -1 && 2 == previousLevel) {
            Game.player.params[18] += levelTable[previousLevel * 7 + 4];
        }
        return true;
    }

    /**
     * Changes the weapon only in calm phases (standing, walking, firing, climbing and a few
     * others) and never while either slot holds row 1. Mode 0 equips a new row, mode 1 swaps the
     * two slots.
     */
    public final void switchLevel(int newLevel, int mode) {
        boolean flag = false;
        if(level != 1 && previousLevel != 1) {
            if(phase == 4 || phase == 1 || phase == 2 || phase == 3 || phase == 71 || phase == 34 || phase == 35 || phase == 6 || phase == 7) {
                flag = true;
            }
        }
        if(!flag) {
            return;
        }
        switch(mode) {
        case 0:
            // The first equip parks the current slot and its counts in previousLevel and
            // params[17]/[18], then refills the new row from its table values.
            if(previousLevel == -1) {
                previousLevel = level;
                params[17] = params[9];
                params[18] = params[10];
            }
            level = newLevel;
            Game.player.refillWeapon();
            break;

        case 1:
            // Swap example: level 2 with counts 5/20 and previous 0 with 8/-1 becomes level 0 with
            // counts 8/-1 and previous 2 with 5/20 parked.
            if(previousLevel == -1) {
                return;
            }
            previousLevel = level;
            level = newLevel;
            int j = params[17];
            int k = params[18];
            params[17] = params[9];
            params[18] = params[10];
            params[9] = j;
            params[10] = k;
            break;

        default:
            break;
        }
        // pointerAnim is created on first use and restarted at the end; its presence also blocks
        // checkWeaponSwap.
        if(Game.pointerAnim == null) {
            Game.pointerAnim = new Animator(Game.sprites[8], 0, 0);
        }
        int l = 0;
        switch(newLevel) {
        case 1:
            playAnim(0, -1);
            break;

        case 2:
            l = 1;
            break;

        default:
            break;
        }
        Game.playSound(9);
        // Switching to row 2 plays an equip animation, 59 on a climb tile and 58 otherwise; row 1
        // instead resets to the standing pose.
        if(l != 0) {
            if(isOnClimbTile()) {
                playAnim(59, 1);
            } else {
                playAnim(58, 1);
            }
        }
        Game.pointerAnim.setAnimation(0, 1);
    }

    /**
     * Sets the phase together with its entry animation. Phase 19 is final: once dead, no call can
     * leave it.
     */
    public final void setState(int i) {
        if(phase == 19) {
            return;
        }
        switch(i) {
        case 1:
            playAnim(0, -1);
            break;

        case 2:
            playAnim(1, -1);
            break;

        case 4:
            playAnim(5, -1);
            break;

        // Reload entry stops all motion and refreshes the tile types so the reload pose matches
        // climbing or standing.
        case 17:
            super.velX = 0;
            super.velY = 0;
            stepX = 0;
            stepY = 0;
            getTileType();
            if(isOnClimbTile()) {
                playAnim(59, 1);
            } else {
                playAnim(58, 1);
            }
            break;

        case 19:
            playAnim(23, 1);
            break;

        case 29:
            playAnim(52, -1);
            break;

        // The timed action stops the actor. Phase 39 spends one charge from params[11] (never
        // below 0) and picks its pose from fallFrames by targetAngle; phase 40 uses pose 57.
        case 39:
        case 40:
            super.velX = 0;
            super.velY = 0;
            stepX = 0;
            stepY = 0;
            int j = 57;
            if(i == 39) {
                params[11]--;
                if(params[11] <= 0) {
                    params[11] = 0;
                }
                int k = Game.angleIndex(targetAngle);
                int l = (k + 30) / 60;
                j = fallFrames[l];
            }
            playAnim(j, 1);
            break;

        case 71:
            playAnim(67, 1);
            break;

        default:
            break;
        }
        phase = i;
    }

    /**
     * Horizontal and vertical motion are resolved in two separate moveAxis calls. Horizontal goes
     * first, so its snap can change the start point of the vertical pass.
     */
    private void moveOnTiles() {
        // Each axis is resolved only when it has a velocity or a step to apply, so a still actor
        // never triggers the tile logic below.
        if(super.velX != 0 || super.stepX != 0) {
            moveAxis(super.posX, posY, super.velX, 0, super.stepX, 0, true);
        }
        if(super.velY != 0 || stepY != 0) {
            moveAxis(super.posX, posY, 0, super.velY, 0, stepY, false);
        }
    }

    /**
     * Probes one axis: moveBy and the grid update measure the move, then the position is put back
     * to p_x/p_y (the start, or a snapped tile centre). The lasting effects are the velocities,
     * phase and animation chosen; flag marks the horizontal pass.
     */
    private void moveAxis(int p_x, int p_y, int x0, int y0, int x1, int y1, boolean flag) {
        // i is the tile kind under the starting position, read before moving; the climbing exits
        // below compare against it.
        int i = getTileType();
        moveBy(x1, y1, x0, y0);
        updateScreenPos();
        animator.setPosition(screenX, screenY);
        updateTileGrid();
        boolean flag1 = false;
        // Walking onto a climb tile snaps to that tile's centre, cancels all motion and starts the
        // climb entry animation 4 in phase 4; flag1 records the snap for the nudge and velocity
        // rules below.
        if(phase == 2) {
            if(isOnClimbTile()) {
                int j = (super.posX >> 8) / 20;
                int k = (posY >> 8) / 20;
                p_x = j * 20 + (10);
                p_x <<= 8;
                p_y = k * 20 + (10);
                p_y <<= 8;
                x0 = y0 = x1 = y1 = 0;
                playAnim(4, 1);
                phase = 4;
                dir = 0;
                flag1 = true;
            }
        } else if(phase == 5) {
            // l, i1 are the starting tile and j1, k1 the sign of the move on each axis, giving the
            // neighbouring tile being entered.
            int l = (p_x >> 8) / 20;
            int i1 = (p_y >> 8) / 20;
            int j1 = 0;
            int k1 = 0;
            if(x0 > 0) {
                j1 = 1;
            } else
            if(x0 < 0) {
                j1 = -1;
            }
            if(y0 > 0) {
                k1 = 1;
            } else
            if(y0 < 0) {
                k1 = -1;
            }
            // A kind-1 or link tile ahead stops climbing at the current tile's centre. On an exit
            // tile moving its way, the actor steps off; moving across it, the actor hangs in phase
            // 6 with dir set to the blocked direction.
            if(Game.tileAt(l + j1, i1 + k1) == 1 || Game.tileAt(l + j1, i1 + k1) >= 8 || Game.tileAt(l + j1, i1 + k1) >= 10) {
                p_x = l * 20 + (10);
                p_x <<= 8;
                p_y = i1 * 20 + (10);
                p_y <<= 8;
                switch(i) {
                case 4:
                case 5:
                    if(y0 < 0 && i == 4) {
                        x0 = y0 = x1 = y1 = 0;
                        playAnim(7, 1);
                        dir = 1;
                        phase = 1;
                        break;
                    }
                    if(y0 > 0 && i == 5) {
                        x0 = y0 = x1 = y1 = 0;
                        playAnim(7, 1);
                        dir = 3;
                        phase = 1;
                        break;
                    }
                    if(x0 != 0) {
                        if(x0 < 0) {
                            dir = 2;
                        } else
                        if(x0 > 0) {
                            dir = 4;
                        }
                        x0 = y0 = x1 = y1 = 0;
                        playAnim(26, 1);
                        phase = 6;
                        params[3] = -1;
                    }
                    break;

                case 6:
                case 7:
                    if(x0 < 0 && i == 6) {
                        x0 = y0 = x1 = y1 = 0;
                        playAnim(7, 1);
                        dir = 2;
                        phase = 1;
                        break;
                    }
                    if(x0 > 0 && i == 7) {
                        x0 = y0 = x1 = y1 = 0;
                        playAnim(7, 1);
                        dir = 4;
                        phase = 1;
                        break;
                    }
                    if(y0 != 0) {
                        if(y0 < 0) {
                            dir = 1;
                        } else
                        if(y0 > 0) {
                            dir = 3;
                        }
                        x0 = y0 = x1 = y1 = 0;
                        playAnim(26, 1);
                        phase = 6;
                        params[3] = -1;
                    }
                    break;

                default:
                    break;
                }
            }
            // Tiles 9 and 10 act as diagonal links. Reaching one starts a tile-to-tile glide
            // through startTileMove, and moveAxis returns before the velocities are rewritten.
            if(Game.tileAt(l + j1, i1 + k1) == 3 || Game.tileAt(l + j1, i1 + k1) == 2 || Game.tileAt(l + j1, i1 + k1) >= 8 || Game.tileAt(l + j1, i1 + k1) >= 10) {
                if(i == 6) {
                    if(k1 == -1 && Game.tileAt(l - 1, i1) == 10) {
                        startTileMove(-1, -1, p_x, p_y, l, i1);
                        return;
                    }
                    if(k1 == 1 && Game.tileAt(l, i1 + 1) == 10) {
                        startTileMove(1, 1, p_x, p_y, l, i1);
                        return;
                    }
                } else
                if(i == 7) {
                    if(k1 == -1 && Game.tileAt(l, i1 - 1) == 9) {
                        startTileMove(-1, -1, p_x, p_y, l, i1);
                        return;
                    }
                    if(k1 == 1 && Game.tileAt(l + 1, i1) == 9) {
                        startTileMove(1, 1, p_x, p_y, l, i1);
                        return;
                    }
                }
            }
        }
        // Stopping at the view limits or a blocking tile cancels that axis; the sides are 0 left,
        // 1 up, 2 right, 3 down as in isTileWalkable.
        if(super.velX > 0 && !isTileWalkable(2) || super.velX < 0 && !isTileWalkable(0)) {
            x0 = x1 = 0;
        }
        if(super.velY > 0 && !isTileWalkable(3) || super.velY < 0 && !isTileWalkable(1)) {
            y0 = y1 = 0;
        }
        int j2 = (p_x >> 8) / 20;
        int k2 = (p_y >> 8) / 20;
        boolean flag2 = false;
        // The nudge set by steerAround adds a vertical push of 5 px per tick. Only the
        // horizontal call (flag true) does this, and never after a snap into phase 4.
        if(flag && !flag1) {
            if(nudge == 1) {
                int l2 = Game.tileAt(j2, k2 - 1);
                if(!isBlocking(l2)) {
                    y0 = -5 * 256;
                    flag2 = true;
                }
            } else
            if(nudge == 2) {
                int i3 = Game.tileAt(j2, k2 + 1);
                if(!isBlocking(i3)) {
                    y0 = 5 * 256;
                    flag2 = true;
                }
            }
        }
        // The horizontal pass writes only the horizontal velocity; vertical values are written by
        // the vertical pass, by a snap, or when a nudge applies while the actor has no vertical
        // speed.
        if(flag) {
            super.velX = x0;
            super.stepX = x1;
        }
        if(!flag || flag2 && super.velY == 0 || flag1) {
            super.velY = y0;
            stepY = y1;
        }
        super.posX = p_x;
        posY = p_y;
    }

    /**
     * Starts the phase-16 glide from the tile centre (k, l) to the neighbouring tile (i1 + i, j1 +
     * j). Example: from tile (3, 4) to (2, 3) the x destination is 50 px = 12800, so velX = (12800
     * - 17920) / 10 = -512.
     */
    private void startTileMove(int i, int j, int k, int l, int i1, int j1) {
        params[6] = (i1 + i) * 20 + (10);
        params[6] <<= 8;
        params[7] = (j1 + j) * 20 + (10);
        params[7] <<= 8;
        // A tenth of the distance per tick matches the 10 ticks phase 16 waits before snapping to
        // the destination.
        super.velX = (params[6] - k) / 10;
        super.velY = (params[7] - l) / 10;
        super.posX = k;
        posY = l;
        params[8] = 0;
        phase = 16;
    }

    /**
     * Direction i is 1 up, 2 left, 3 down, 4 right. The jump needs tile kind 3 directly beside and
     * a walkable tile 3 rows or 4 columns away; vertical jumps use animation 25, horizontal ones
     * 24.
     */
    private boolean tryWallJump(int i) {
        int k = (super.posX >> 8) / 20;
        int l = (posY >> 8) / 20;
        int i1 = 0;
        int j1 = 0;
        int k1 = 0;
        int l1 = 0;
        int i2 = 24;
        switch(i) {
        default:
            break;

        case 1:
            i1 = 0;
            j1 = -1;
            k1 = 0;
            l1 = -3;
            i2 = 25;
            break;

        case 2:
            i1 = -1;
            j1 = 0;
            k1 = -4;
            l1 = 0;
            break;

        case 3:
            i1 = 0;
            j1 = 1;
            k1 = 0;
            l1 = 3;
            i2 = 25;
            break;

        case 4:
            i1 = 1;
            j1 = 0;
            k1 = 4;
            l1 = 0;
            break;
        }
        if(Game.tileAt(k + i1, l + j1) == 3 && isWalkableTile(Game.tileAt(k + k1, l + l1))) {
            if(i == 4) {
                setFlipped(false);
            } else if(i == 2) {
                setFlipped(true);
            }
            playAnim(i2, 1);
            dir = i;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Refreshes the neighbour tile types (indices 9 to 12) and tries one jump. Only the first held
     * mask in the order 8256, 1028, 4112, 2304 is considered, and a neighbour of kind 3 is
     * required before tryWallJump checks the landing tile.
     */
    private boolean tryJumpToWall() {
        updateTileGrid();
        if(Game.isPressed(8256) || Game.isHeld(8256)) {
            if(tileTypes[11] == 3) {
                return tryWallJump(4);
            }
        } else if(Game.isPressed(1028) || Game.isHeld(1028) || Game.isTapped(1028)) {
            if(tileTypes[9] == 3) {
                return tryWallJump(1);
            }
        } else if(Game.isPressed(4112) || Game.isHeld(4112)) {
            if(tileTypes[10] == 3) {
                return tryWallJump(2);
            }
        } else if(Game.isPressed(2304) || Game.isHeld(2304) || Game.isTapped(2304)) {
            if(tileTypes[12] == 3) {
                return tryWallJump(3);
            }
        }
        return false;
    }

    /**
     * Tile kinds 0, 2 and 3 block, the same kinds that isTileWalkable below refuses.
     */
    private static boolean isBlocking(int i) {
        if(i != 3 && i != 2 && i != 0) {
            return false;
        }
        return true;
    }

    /**
     * Sets horizontal walking speed and facing, returning animation 3, or 2 when a backstep into
     * phase 10 starts. flag1 allows the backstep; rangeLimit is not read.
     */
    private int steerAround(boolean left, boolean flag1, int rangeLimit) {
        boolean k2 = (flags & 1) != 0;
        boolean l2 = false;
        // l2 is true when the requested direction disagrees with flip bit 0, the case where a
        // targeted backstep is allowed.
        if(left && !k2 || !left && k2) {
            l2 = true;
        }
        if(target != null && pendingJumps < 0 && l2 && flag1) {
            if(left) {
                super.velX = -1024;
            } else {
                super.velX = 1024;
            }
            phase = 10;
            pendingJumps = 0;
            return 2;
        }
        if(pendingJumps >= 0) {
            pendingJumps = 0;
        }
        if(left) {
            super.velX = -9 * 256;
        } else {
            super.velX = 9 * 256;
        }
        setFlipped(left);
        // The probe column is taken 10 px ahead of the centre in the direction of travel, and the
        // tile beyond it decides whether the way is blocked.
        int k3 = ((super.posX >> 8) + 10) / 20;
        int l3 = (posY >> 8) / 20;
        if(left) {
            k3 = ((super.posX >> 8) - 10) / 20;
        }
        int i4;
        if(left) {
            i4 = Game.tileAt(k3 - 1, l3);
        } else {
            i4 = Game.tileAt(k3 + 1, l3);
        }
        // When blocked ahead, the nudge turns away from the nearer blocking tile above or below,
        // within two tiles: down (2) or up (1). A tie favours 2. A value of 3 means nothing was
        // found within range.
        if(nudge == 0 && isBlocking(i4)) {
            // distance to the nearest blocking tile above and below
            int j4 = 3;
            for(int k4 = 1; k4 <= 2; k4++) {
                if(isBlocking(Game.tileAt(k3, l3 - k4))) {
                    j4 = k4;
                    break;
                }
            }
            int l4 = 3;
            if(nudge == 0) {
                for(int i5 = 1; i5 <= 2; i5++) {
                    if(isBlocking(Game.tileAt(k3, l3 + i5))) {
                        l4 = i5;
                        break;
                    }
                }
            }
            // Example: blocking tile 1 above and none within 2 below gives j4 = 1, l4 = 3, so the
            // nudge is 2 (downward); only blocking 1 below gives 1 (upward).
            if(j4 <= l4) {
                nudge = 2;
                return 3;
            }
            if(j4 > l4) {
                nudge = 1;
            }
            return 3;
        }
        // The nudge returns to 0 only when the tile ahead is free. updateState also clears it
        // outside phases 2, 41 and 43.
        if(!isBlocking(i4)) {
            nudge = 0;
        }
        return 3;
    }

    /**
     * Side index 0 left, 1 up, 2 right, 3 down. hitBox/bounds are in 1/256 pixels and moveLimits
     * is in pixels, hence the >>8 before comparing with the view limits set in resetMoveLimits.
     */
    final boolean isTileWalkable(int i) {
        // The view limits are checked first; passing them still requires the tile cells on that
        // side to be open.
        switch(i) {
        case 0:
            if(hitBox[0] >> 8 <= moveLimits[0]) {
                return false;
            }
            break;

        case 1:
            if(bounds[1] >> 8 <= moveLimits[1]) {
                return false;
            }
            break;

        case 2:
            if(hitBox[2] >> 8 >= moveLimits[2]) {
                return false;
            }
            break;

        case 3:
            if(hitBox[3] >> 8 >= moveLimits[3]) {
                return false;
            }
            break;

        default:
            break;
        }
        // Up and down inspect three cells: the centre cell (1 or 3) and its two side cells (4, 5
        // or 6, 7). A kind-3 side cell is tolerated only when the centre cell is an exit of kind 6
        // or 7.
        if(i == 1) {
            if(tileTypes[1] == 0 || tileTypes[1] == 2 || tileTypes[1] == 3) {
                return false;
            }
            if(tileTypes[4] == 0 || tileTypes[4] == 2 || tileTypes[4] == 3 && (tileTypes[4] != 3 || tileTypes[1] != 6 && tileTypes[1] != 7)) {
                return false;
            }
            if(tileTypes[5] == 0 || tileTypes[5] == 2 || tileTypes[5] == 3 && (tileTypes[5] != 3 || tileTypes[1] != 6 && tileTypes[1] != 7)) {
                return false;
            }
        } else
        if(i == 3) {
            if(tileTypes[3] == 0 || tileTypes[3] == 2 || tileTypes[3] == 3) {
                return false;
            }
            if(tileTypes[6] == 0 || tileTypes[6] == 2 || tileTypes[6] == 3 && (tileTypes[6] != 3 || tileTypes[3] != 6 && tileTypes[3] != 7)) {
                return false;
            }
            if(tileTypes[7] == 0 || tileTypes[7] == 2 || tileTypes[7] == 3 && (tileTypes[7] != 3 || tileTypes[3] != 6 && tileTypes[3] != 7)) {
                return false;
            }
        } else
        if(tileTypes[i] == 0 || tileTypes[i] == 2 || tileTypes[i] == 3) {
            return false;
        }
        return true;
    }

    /**
     * Eligibility for the timed action: the target must be within distance 160 of the actor.
     */
    private boolean canTarget(Actor lc) {
        if(Game.distanceBetween(lc, this) <= 160) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * While aiming every candidate counts; otherwise the actor must face it.
     */
    private boolean canTargetOrRange(Actor lc) {
        if (isAiming()) return true;
        return isFacing(lc);
    }

    /**
     * Returns the candidate's distance from the reference point (the actor, or the screen centre
     * while aiming), or -1 if beyond limit i. Outside aiming the last probe's angle must also not
     * exceed a random angle bounded by 180.
     */
    private int targetScore(Actor lc, int i) {
        int j = super.posX;
        int k = posY;
        if (isAiming()) {
            j = Game.camX + 160 << 8;
            k = Game.camY + 120 << 8;
        }
        int l = Game.distanceBetween(lc.posX, lc.posY, j, k);
        if (l > i) return -1;
        int i1 = Game.randomAngle(180);
        if (!isAiming()) {
            // dxProbe/dyProbe are statics last written by aimAngleTo, so this check depends on
            // aimAngleTo having run for an earlier candidate.
            int j1 = Game.angleOf(Game.absDistance(dxProbe), Game.absDistance(dyProbe));
            if (j1 > i1) return -1;
        }
        return l;
    }

    /**
     * Angle from the point (i, j) to the target, with the origin raised by a height offset that
     * depends on the target's type. It also leaves the vector in dxProbe/dyProbe.
     */
    private static int aimAngleTo(Actor lc, int i, int j) {
        int k = 0;
        if(lc.type == 4) {
            k = 30 * 256;
        }
        // For type 1 the offset scales altitude by the remaining percentage of params[11].
        // Example: altitude 12800 and params[11] 25 give 12800 * 75 / 100 = 9600; 0 and 100 leave
        // it at 0.
        if(lc.type == 1) {
            if(lc.params[11] > 0 && lc.params[11] != 100) {
                k = lc.altitude * (100 - lc.params[11]) / 100;
            }
        } else
        if(lc.type == 21) {
            k = 20 * 256;
        } else
        if(lc.type == 12) {
            k = 16 * 256;
        } else
        if(lc.type == 19 && lc.params[0] == 9) {
            k = lc.bounds[3] - lc.bounds[1] >> 1;
        }
        dxProbe = lc.posX - i;
        dyProbe = lc.posY - (j - k);
        return Game.angleOf(dxProbe, dyProbe);
    }

    private void updateTargets() {
        // Outside aiming, phases 0, 8, 18 and 58 drop the target (phase 18 keeps it) and skip
        // selection.
        boolean combatPhase;
        if(isAiming()) combatPhase = true;
        else if(phase == 0 || phase == 8 || phase == 18 || phase == 58) combatPhase = false;
        else combatPhase = true;
        if(!combatPhase) {
            if(phase != 18) {
                target = null;
            }
            return;
        }
        // The current target is released once flagged 0x8000, or once its type-specific count
        // (params[9] for type 1, params[1] for type 11) reaches 0.
        if(this.target != null && ((this.target.flags & 0x8000) != 0 || this.target.type == 1 && this.target.params[9] <= 0 || this.target.type == 11 && this.target.params[1] <= 0)) {
            target = null;
        }
        for(int j = 0; j < nearby.length; j++) {
            nearby[j] = null;
        }

        nearbyCount = 0;
        // Candidates must score within 240 normally, within 100 of the screen centre while aiming.
        int range = 240;
        if (isAiming()) range = 100;

        for(int i = 0; i < Game.actorCount; i++) {
            if(Game.actors[i] == null) continue;
            Actor lc = Game.actors[i];
            int k;
            if(isAiming()) {
                k = Game.distanceBetween(lc.posX, lc.posY, Game.camX + 160 << 8, Game.camY + 120 << 8);
            } else {
                k = Game.distanceBetween(lc, this);
            }
            boolean behaviorMode = false;
            // Eligible kinds: type 1 inside the level bounds and not in params[35] 2, phase 7 or
            // flag 0x20; the special type 19 at rest while the player is still; active type 11;
            // and all of types 12 and 5.
            if(lc.type == 1 && Game.boxesOverlap(lc.bounds, Game.levelBounds) && lc.params[35] != 2 && lc.phase != 7 && (lc.flags & 0x20) == 0 ||
               (lc.type == 19 && lc.animator != null && lc.params[0] == 9 &&
                lc.currentAnim() == 0 && velX == 0 && velY == 0) ||
                lc.type == 11 && lc.params[23] == 1 || lc.type == 12 || lc.type == 5) {
                behaviorMode = true;
            }
            if(behaviorMode) {
                if(!Actor.isInactive(lc)) {
                    if(!canTargetOrRange(lc)) {
                        // A candidate the actor does not face still counts if it is not type 1 and
                        // within distance 40.
                        behaviorMode = lc.type != 1 && k <= 40;
                    }
                } else {
                    behaviorMode = false;
                }
            }
            if(behaviorMode && nearbyCount < nearby.length && targetScore(Game.actors[i], range) != -1) {
                nearby[nearbyCount++] = Game.actors[i];
            }
        }

        if(target != null) {
            if(!canTargetOrRange(target)) {
                target = null;
            }
            if(nearbyCount < 1) {
                target = null;
            }
            int k1;
            // While aiming the target moves to the candidate nearest the screen centre, preferring
            // those with params[0] 9 and params[1] 0 over all others.
            if(isAiming() && nearbyCount > 0) {
                k1 = -1;
                int i2 = Game.camX + 160 << 8;
                int k2 = Game.camY + 120 << 8;
                int i3 = Game.distanceBetween(i2, k2, target.posX, target.posY);
                Actor lc2 = target;
                for(int i1 = 0; i1 < nearbyCount; i1++) {
                    int j1 = Game.distanceBetween(i2, k2, nearby[i1].posX, nearby[i1].posY);
                    if(nearby[i1].params[0] == 9 && nearby[i1].params[1] == 0) {
                        if(lc2.params[0] != 9 || lc2.params[1] != 0) {
                            i3 = j1;
                            k1 = i1;
                            lc2 = nearby[i1];
                        } else if(j1 < i3) {
                            i3 = j1;
                            k1 = i1;
                            lc2 = nearby[i1];
                        }
                    } else if(j1 < i3 && (lc2.params[0] != 9 || lc2.params[1] != 0)) {
                        i3 = j1;
                        k1 = i1;
                        lc2 = nearby[i1];
                    }
                }

                if(k1 != -1) {
                    target = nearby[k1];
                }
            } else
            if(target != null && nearbyCount > 1 && Game.isHeld(0x80000)) {
                k1 = -1;
                int j2 = 240;
                int l2 = Game.distanceBetween(posX, posY, target.posX, target.posY);
                for(int j3 = 0; j3 < nearbyCount; j3++) {
                    if(nearby[j3] == null || nearby[j3].uniqueId == target.uniqueId) {
                        continue;
                    }
                    int k3 = Game.distanceBetween(posX, posY, nearby[j3].posX, nearby[j3].posY);
                    if(k3 >= l2 && j2 > k3) {
                        j2 = k3;
                        k1 = j3;
                    }
                }

                if(j2 == 240) {
                    int l3 = 240;
                    for(int k4 = 0; k4 < nearbyCount; k4++) {
                        int score;
                        if(nearby[k4] != null && canTargetOrRange(nearby[k4]) && (score = targetScore(nearby[k4], l3)) != -1) {
                            l3 = score;
                            k1 = k4;
                        }
                    }
                }
                if(k1 == -1) {
                    target = null;
                } else {
                    target = nearby[k1];
                }
            }
            if(target != null) {
                // queueState and setState(39) turn targetAngle into a sprite pose.
                targetAngle = aimAngleTo(target, posX, posY);
            }
        }

        // With no target, the facing candidate with the lowest score under 240 is taken and its
        // angle stored.
        if(nearbyCount != 0 && target == null) {
            int k1 = 240;
            int i2 = -1;
            for(int j2 = 0; j2 < nearbyCount; j2++) {
                int score;
                if(nearby[j2] != null && canTargetOrRange(nearby[j2]) && (score = targetScore(nearby[j2], k1)) != -1) {
                    k1 = score;
                    i2 = j2;
                }
            }

            if(i2 == -1) {
                target = null;
            } else {
                target = nearby[i2];
                targetAngle = aimAngleTo(target, posX, posY);
            }
        }
    }

    /**
     * Starts the timed action phase 39 unless the actor is inactive.
     */
    private void startTimerAction() {
        if(!active) return;
        setState(39);
    }

    /**
     * Starts a shot in phase 3, remembering cState as the phase to return to. It picks the pose
     * from the target angle, or does a close attack instead, and spends the row's per-shot cost
     * from params[9].
     */
    private void queueState(int cState) {
        if(!active) return;
        phase = 3;
        altitude = 12800;
        // cState 3 is never stored, so a repeat shot from phase 3 keeps the original return phase.
        if(cState != 3) {
            pendingState = cState;
        }
        int i = 0;
        if(level != -1) {
            i = levelTable[7 * level + 3];
        }
        // Without a target the shot goes straight ahead: angle 0, or 180 when flip bit 0 is set.
        // With an empty magazine the actor returns to the pending phase at once and nothing is
        // spent.
        if(target == null) {
            if(params[9] <= 0) {
                phase = pendingState;
                return;
            }
            if(pendingState == 4) {
                playAnim(12, i);
            } else {
                playAnim(9, i);
            }
            targetAngle = Game.randomAngle(0);
            if((flags & 1) != 0) {
                targetAngle = Game.randomAngle(180);
            }
        } else {
            int k = Game.distanceBetween(target, this);
            // A type-1 target within 40 (unless in its phase 31) gets a close attack from
            // standing, walking or climbing: the actor turns to face it, the target enters phase
            // 21 and counters[3] increases; no ammo is spent.
            if(target.type == 1 && target.phase != 31 && k <= 40 && (pendingState == 1 || pendingState == 2 || pendingState == 4)) {
                super.velX = 0;
                super.velY = 0;
                if(!isFacing(target)) {
                    if(isFacingLeft())
                        setFlipped(false);
                    else
                        setFlipped(true);
                }
                playAnim(18, 1);
                phase = 20;
                target.phase = 21;
                Game.counters[3]++;
                return;
            }
            if(params[9] <= 0) {
                phase = pendingState;
                return;
            }
            // Example: targetAngle index 100 gives (100 + 15) / 30 = 3, so a climbing shot uses
            // attackFrames[3] = 17 and others walkFrames[3] = 39.
            int l = Game.angleIndex(targetAngle);
            int j = (l + 15) / 30;
            if(pendingState == 4) {
                playAnim(attackFrames[j], i);
            } else {
                playAnim(walkFrames[j], i);
            }
            Actor.sharedState = 2;
        }
        aimAngle = targetAngle;
        params[9] -= levelTable[7 * level + 3];
    }

    /**
     * Starts a reload when the magazine is empty and the reserve is not. Phases 41 and 43 refill
     * instantly; others stop, remember climbing (4) or standing (1), enter phase 17 and count down
     * params[13] from row offset 2.
     */
    private void updateReload() {
        if(level == -1) return;
        // With both counts exhausted (and a row other than 1) both are clamped to 0 and no reload
        // starts.
        if(params[10] <= 0 && params[9] <= 0 && level != 1) {
            params[9] = 0;
            params[10] = 0;
            return;
        }
        if(params[9] > 0) return;
        // No reload during setup, reload, firing, close attack, death, aiming and the other listed
        // phases; it will start on a later eligible tick.
        if(phase == 0 || phase == 17 || phase == 3 || phase == 20 || phase == 19 || phase == 11 || phase == 53 || phase == 58 || phase == 59 || isAiming()) return;
        Game.playSound(9);
        if(phase == 41 || phase == 43) {
            if(params[10] > levelTable[level * 7] - params[9] || params[10] == -1) {
                if(params[10] != -1) {
                    params[10] -= levelTable[level * 7] - params[9];
                }
                params[9] = levelTable[level * 7];
            } else {
                params[9] += params[10];
                params[10] = 0;
            }
        } else {
            super.velX = 0;
            super.velY = 0;
            if(phase == 4) {
                playAnim(5, -1);
                pendingState = 4;
            } else {
                playAnim(0, -1);
                pendingState = 1;
            }
            setState(17);
        }
        // The reload overlay reuses the existing animator when possible, switching its sprite only
        // if it shows something else.
        if(overlay == null) {
            overlay = new Animator(Game.sprites[4], screenX, screenY);
        } else
        if(overlay.getSprite() != Game.sprites[4]) {
            overlay.setSprite(Game.sprites[4]);
        }
        updateScreenPos();
        overlay.setPosition(screenX, screenY);
        overlay.setAnimation(16, 1);
        params[13] = levelTable[7 * level + 2];
    }

    /**
     * Returns to pendingState (standing if none) with its resting animation, then clears
     * pendingState to -1. Returning to standing also drops a leader of type 104.
     */
    private void resumePendingState() {
        if(pendingState < 0) {
            pendingState = 1;
        }
        switch(pendingState) {
        case 1:
            playAnim(0, -1);
            if(leader != null && leader.type == 104) {
                leader = null;
            }
            break;

        case 4:
            playAnim(5, -1);
            break;

        case 7:
            playAnim(26, -1);
            break;

        case 34:
            playAnim(0, -1);
            break;

        default:
            break;
        }
        phase = pendingState;
        pendingState = -1;
    }

    /**
     * Applies enemy shots to the player. Shots of the listed params[0] kinds hit when they fly no
     * higher than the player's altitude or are not attackable and their range covers bounds2. The
     * shot then goes to phase 2 so it hits once.
     */
    private void checkEnemyShots() {
        if(Game.cinematicActive) return;
        if(phase == 9 || phase == 19 || phase == 20 || phase == 39 || phase == 40 || phase == 24 || phase == 18 || phase == 26 || phase == 28 || phase == 30 || phase == 29 || phase == 71) {
            return;
        }
        // The scan stops at the first null slot, so enemies stored after a gap are not checked.
        for(int i = 0; i < Game.enemyCount; i++) {
            if(Game.enemies[i] == null) {
                break;
            }
            if(Game.enemies[i].params[0] != 1 && Game.enemies[i].params[0] != 15 && Game.enemies[i].params[0] != 8 && Game.enemies[i].params[0] != 9 && Game.enemies[i].params[0] != 5 && Game.enemies[i].params[0] != 10 && Game.enemies[i].params[0] != 12) {
                continue;
            }
            if(Game.enemies[i].altitude <= altitude || !Game.enemies[i].isAttackable) {
                refreshBox(0);
                if(Game.enemies[i].phase != 2 && Game.inRange(Game.enemies[i], bounds2)) {
                    int j = Game.enemies[i].params[0];
                    takeDamage(Game.enemies[i], Actor.typeDamage(j), 0);
                    Game.enemies[i].phase = 2;
                }
            }
        }

    }

    /**
     * Heals one point per tick toward params[1] once hitCooldown has run below 0. The decrement
     * happens only while health is below maximum, and phase 72 blocks the heal after that
     * decrement.
     */
    private void regenerateHealth() {
        if(params[2] < params[1] && hitCooldown-- < 0) {
            if(Game.player.phase == 72) return;
            params[2]++;
        } else
        if(params[2] >= params[1]) {
            params[2] = params[1];
        }
    }

    /**
     * Applies i damage from lc with reaction kind j. Ignored during cinematics, stun, knockback,
     * death, aiming and some phase-18 cases; otherwise it shakes, flashes, restarts the
     * regeneration delay and reacts by kind.
     */
    final void takeDamage(Actor lc, int i, int j) {
        if (Game.cinematicActive) return;
        if (stunTimer > 0) return;
        if (phase == 9 || phase == 19 || phase == 18 && (Game.player.partner == null || Game.player.partner.type != 20) || isAiming()) return;
        Game.shake(5);
        hitCooldown = 30;
        Game.playSound(18);
        Game.flash();
        // Phase 72 halves damage. Example: 9 becomes 4. Kind 5 is lethal whatever the amount.
        if(Game.player.phase == 72) {
            i >>= 1;
        }
        params[2] -= i;
        if(j == 5) {
            params[2] = 0;
        }
        // Reaching 0 health enters death phase 19 and notifies the game; the reaction below is
        // skipped.
        if(params[2] <= 0) {
            params[2] = 0;
            setState(19);
            Game.onDeath();
            return;
        }
        // The listed phases keep their own state and take no reaction; kinds 2, 3, 7 and 8 start
        // knockback phase 9, with kind 2 also turning toward the source.
        if(phase != 8 && phase != 11 && phase != 13 && phase != 17 && phase != 18) {
            switch (j) {
            case 2:
                if (lc.posX < super.posX) {
                    setFlipped(true);
                } else {
                    setFlipped(false);
                }
                playAnim(21, 1);
                phase = 9;
                break;

            case 3:
                playAnim(21, 1);
                phase = 9;
                break;

            case 7:
                playAnim(21, 1);
                phase = 9;
                break;

            case 8:
                playAnim(21, 1);
                phase = 9;
                break;

            // Kind 9 steps the actor 18 px away from the source vertically (up when the source is
            // below and not type 5), only if the cell 30 px away is not of kind 0, 2 or 3.
            case 9: {
                int k = super.posX >> 8;
                int l = posY >> 8;
                if(lc.posY > posY && lc.type != 5) {
                    int i1 = Game.cellKind(k, l - 30);
                    if(i1 != 0 && i1 != 3 && i1 != 2) {
                        stepY = -18 * 256;
                    }
                    break;
                }
                int j1 = Game.cellKind(k, l + 30);
                if(j1 != 0 && j1 != 3 && j1 != 2) {
                    stepY = 18 * 256;
                }
                break;
            }

            default:
                if(!warned) {
                    warned = true;
                    alarmTicks = 6;
                }
                // A type-2 source whose params[3] sign matches the facing turns the actor around
                // by flipping bit 0 and drops the target.
                if(lc != null && lc.type == 2 && (lc.params[3] < 0 && isFacingLeft() || lc.params[3] > 0 && !isFacingLeft())) {
                    target = null;
                    flags ^= 1;
                }
                break;
            }
        }
        if(phase == 18) {
            setCooldown(5);
        }
    }

    /**
     * Stops the actor and stores cState as the pending phase (except 18); cState 38 also starts
     * the aiming session.
     */
    private void queueStateOrBounce(int cState) {
        if(!active) return;
        super.velX = 0;
        super.velY = 0;
        if(cState != 18) {
            pendingState = cState;
        }
        if(cState == 38) {
            beginAiming();
            return;
        }
    }

    /**
     * Each held direction sets the view speed to ±6; when opposite masks are both active, right
     * and down win because they are checked last. Without input the speed is left unchanged.
     */
    private void readDirectionKeys() {
        if(Game.isPressed(4242) || Game.isHeld(4242) || Game.isTapped(4242)) {
            viewVelX = -6;
        }
        if(Game.isPressed(8776) || Game.isHeld(8776) || Game.isTapped(8776)) {
            viewVelX = 6;
        }
        if(Game.isPressed(1038) || Game.isHeld(1038) || Game.isTapped(1038)) {
            viewVelY = -6;
        }
        if(Game.isPressed(2944) || Game.isHeld(2944) || Game.isTapped(2944)) {
            viewVelY = 6;
        }
    }

    final void updateAiming() {
        switch(subState) {
        case 0:
            // Mask 1 or mode 8 ends free aim: subState 1 calls finishAiming on the next tick.
            if(!Game.isHeld(1) && Game.currentMode() != 8) {
                if(!Game.isPressed(16350) && !Game.isHeld(16350) && !Game.isTapped(16350)) {
                    // On the first idle tick the sway reverses direction, and the horizontal part
                    // gets a random size from Game.randomRange(1, 3).
                    if(idleTicks == 0) {
                        swayY = swayY <= 0 ? 1 : -1;
                        swayX = swayX <= 0 ? 1 : -1;
                        swayX *= Game.randomRange(1, 3);
                    }
                    idleTicks++;
                    viewVelX /= 2;
                    viewVelY /= 2;
                } else {
                    idleTicks = 0;
                    swayX = 0;
                    swayY = 0;
                    readDirectionKeys();
                }
                Game.camX += viewVelX;
                Game.camY += viewVelY;
                // idle sway of the aiming view every fourth frame
                if(Game.frameCounter % 4 == 0) {
                    Game.camY += swayY;
                    Game.camX += swayX;
                    if(idleTicks > 5) {
                        idleTicks = 0;
                    }
                }
                // A fire press freezes the crosshair at the screen centre, tests every scene
                // actor, then starts the recoil in subState 2.
                if(Game.isPressed(16416)) {
                    subState = 2;
                    Game.playSound(7);
                    cursorX = Game.camX + 160;
                    cursorY = Game.camY + 120;
                    for(int i = 0; i < Game.sceneActorCount; i++) {
                        Actor lc = Game.sceneActors[i];
                        if(lc.type == 1 && !Actor.isDefeated(lc)) {
                            int px = cursorX << 8;
                            int py = cursorY << 8;
                            lc.refreshBox(0);
                            lc.refreshBox(1);
                            // The hit box is bounds2 with its bottom taken from hitBox, written
                            // into that array. Zones split its height at 30% and 60%. Example: top
                            // 0, height 100 gives head below 30, body 30 to 60, legs 60 to 100.
                            int[] box = lc.bounds2;
                            box[3] = lc.hitBox[3];
                            int height = box[3] - box[1];
                            int headEnd = box[1] + height * 3 / 10;
                            int bodyEnd = box[1] + height * 6 / 10;
                            int legsEnd = box[1] + height;
                            // 0 head, 1 body, 2 legs, 4 miss
                            int zone;
                            if(Game.pointInBox(px, py, box)) {
                                if(py < headEnd) {
                                    zone = 0;
                                } else if(py >= headEnd && py <= bodyEnd) {
                                    zone = 1;
                                } else if(py > bodyEnd && py <= legsEnd) {
                                    zone = 2;
                                } else {
                                    zone = 4;
                                }
                            } else {
                                zone = 4;
                            }
                            if(zone != 4) {
                                lc.takeHitAt(zone);
                            } else {
                                // A miss within 10240 units (40 px) of the actor's bounds sets
                                // Actor.sharedState to 2; the widened box is written into
                                // lc.bounds itself.
                                int[] near = lc.bounds;
                                near[0] = lc.bounds[0] - 10240;
                                near[1] = lc.bounds[1] - 10240;
                                near[2] = lc.bounds[2] + 10240;
                                near[3] = lc.bounds[3] + 10240;
                                if(Game.pointInBox(cursorX << 8, cursorY << 8, near)) {
                                    Actor.sharedState = 2;
                                }
                            }
                        } else if(lc.type == 19 && lc.params[0] == 9 && lc.params[1] == 0 && Game.pointInBox(cursorX << 8, cursorY << 8, lc.bounds)) {
                            lc.markDead();
                            Actor spawned = Game.spawnActor(lc.posX, lc.posY, 3, 0);
                            if(spawned != null) {
                                spawned.flags = Game.player.flags & 3;
                            }
                        }
                    }
                    swayY = -5;
                    idleTicks = 0;
                    return;
                }
                break;
            }
            subState = 1;
            return;

        case 1:
            finishAiming();
            break;

        case 2:
            // Recoil trace from swayY -5: ticks 1 to 3 move the camera -5 each, ticks 4 to 6 +3
            // each, net -6; on tick 7 free aim resumes.
            if(Game.isHeld(1)) {
                subState = 1;
                return;
            }
            idleTicks++;
            // Recoil: the view moves by swayY each tick (-5, then +3 after tick 3). Aiming
            // resumes after tick 6.
            if(idleTicks > 3) {
                swayY = 3;
            }
            if(idleTicks > 6) {
                subState = 0;
                return;
            }
            Game.camY += swayY;
            return;

        case 3: {
            // Centres the view on the target 5 px per axis per tick, aiming 20 px above the
            // special type and 40 px above others, until both axes are within 5 px. Then free aim,
            // or linked aim with the lock seeded from target.
            int k = Game.camX + 160 << 8;
            int l = Game.camY + 120 << 8;
            int moveX = 5;
            int moveY = 5;
            if(target != null) {
                int i = target.posX;
                int j2 = target.posY;
                int aimY;
                if(target.params[0] == 9 && target.params[1] == 0) {
                    aimY = j2 - 5120;
                } else {
                    aimY = j2 - 10240;
                }
                int j1 = Game.distanceBetween(k, l, i, aimY);
                int dx = k - i >> 8;
                int dy = l - aimY >> 8;
                if(Game.absDistance(dx) <= 5) {
                    moveX = 0;
                } else
                if(dx > 0) {
                    moveX = -5;
                }
                if(Game.absDistance(dy) <= 5) {
                    moveY = 0;
                } else
                if(dy > 0) {
                    moveY = -5;
                }
                if(j1 > 6 && (moveX != 0 || moveY != 0)) {
                    Game.camX += moveX;
                    Game.camY += moveY;
                    return;
                }
                if(linkedAction == -1) {
                    subState = 0;
                    return;
                }
                lockSteps = 0;
                if(target != null) {
                    lockTarget = target;
                } else {
                    lockTarget = null;
                }
                subState = 4;
                return;
            }
            if(linkedAction == -1) {
                subState = 0;
                return;
            }
            lockSteps = 0;
            if(target != null) {
                lockTarget = target;
            } else {
                lockTarget = null;
            }
            subState = 4;
            return;
        }

        case 4:
            // In linked aim, mask 1 or mode 8 ends the session if one is running, or starts one
            // otherwise; the camera then moves as in free aim and the lock chain advances.
            if(Game.isHeld(1) || Game.currentMode() == 8) {
                if(inAimSequence) {
                    finishAiming();
                } else {
                    beginAiming();
                }
            }
            if (!Game.isPressed(16350) && !Game.isHeld(16350) && !Game.isTapped(16350)) {
                if (idleTicks == 0) {
                    swayY = swayY <= 0 ? 1 : -1;
                    swayX = swayX <= 0 ? 1 : -1;
                    swayX *= Game.randomRange(1, 3);
                }
                idleTicks++;
                viewVelX /= 2;
                viewVelY /= 2;
            } else {
                idleTicks = 0;
                swayX = 0;
                swayY = 0;
                readDirectionKeys();
            }
            Game.camX += viewVelX;
            Game.camY += viewVelY;
            checkLinkedActions();
            return;

        default:
            break;
        }
    }

    /**
     * Ends aiming: restores scene 7 unless in mode 8, returns to the pending phase, marks the
     * session over and tells the game the cinematic is done.
     */
    final void finishAiming() {
        if(Game.currentMode() != 8) {
            Game.setScene(7);
        }
        resumePendingState();
        subState = -1;
        inAimSequence = false;
        Game.cinematicDone = true;
    }

    /**
     * Advances the lock-on chain one step per call; updateAiming subState 4 and phase 38 drive it.
     */
    private void checkLinkedActions() {
        switch(linkedAction) {
        case 0:
            Game.player.canAct = true;
            // Lock radius is 30 in phase 38 and 15 otherwise, measured from the screen centre: a
            // locked target drifting beyond it is released, and the current target coming within
            // it is locked.
            int i = 30;
            if(phase != 38) {
                i = 15;
            }
            if(lockTarget != null) {
                cursorX = Game.camX + 160;
                cursorY = Game.camY + 120;
                int j = Game.distanceBetween(cursorX << 8, cursorY << 8, lockTarget.posX, lockTarget.posY);
                if(j > i) {
                    lockTarget = null;
                    lockSteps = 0;
                }
            } else
            if(target != null) {
                cursorX = Game.camX + 160;
                cursorY = Game.camY + 120;
                int k = Game.distanceBetween(cursorX << 8, cursorY << 8, target.posX, target.posY);
                if(k < i) {
                    lockTarget = target;
                    lockSteps = 0;
                }
            }
            // The lock must survive 6 consecutive checks within 30 px (15 outside phase 38) before
            // the fire key counts. lockSteps is held at 6 after that.
            if(lockTarget != null && ++lockSteps >= 6) {
                lockSteps = 6;
                if(Game.isHeld(16416)) {
                    Game.playSound(22);
                    linkedAction = 1;
                    // A type-11 lock target reacts as soon as the shot is confirmed: animation 2,
                    // params[5] 30 and phase 4.
                    if(lockTarget.type == 11) {
                        lockTarget.playAnim(2, 1);
                        lockTarget.params[5] = 30;
                        lockTarget.phase = 4;
                        return;
                    }
                }
            }
            break;

        case 1:
            lockSteps = 0;
            // The projectile spawns 20 px up and left of sprite 0's position, with vertical offset
            // 202 added. params[3] starts at 200.
            projectile = Game.spawnActor((Animator.spriteX(0) << 8) - 5120, (202 + Animator.spriteY(0) << 8) - 5120, 3, 21);
            linkedAction = 2;
            projectile.params[3] = 200;
            return;

        case 2:
            // params[3] drops by 10 per tick until it reaches 80 (12 ticks from 200); the blast at
            // the lock target waits until the projectile's animation ends.
            if(projectile.params[3] > 80) {
                projectile.params[3] -= 10;
            }
            if(projectile.animator.isAnimDone()) {
                projectile.markDead();
                projectile = null;
                Game.spawnBlast(lockTarget.posX, lockTarget.posY, -1, false, false, false, 0);
                linkedAction = 3;
                return;
            }
            break;

        case 3:
            if(projectile != null) {
                projectile.markDead();
                projectile = null;
            }
            boolean flag2 = false;
            // The chain ends only when the locked target's count (params[1] for type 11, params[2]
            // for type 5) has reached 0; any other target sends the chain back to step 0 for
            // another lock.
            if(lockTarget.type == 11 || lockTarget.type == 5) {
                int k1 = 1;
                if(lockTarget.type == 5) {
                    k1 = 2;
                }
                if(lockTarget.params[k1] <= 0) {
                    lockTarget.params[k1] = 0;
                    flag2 = true;
                }
            }
            // Finishing clears the lock and pending state, then either closes the aiming view or
            // returns to standing.
            if(flag2) {
                linkedAction = -1;
                lockTarget = null;
                pendingState = -1;
                if(phase == 38) {
                    finishAiming();
                    return;
                }
                setState(1);
                return;
            }
            linkedAction = 0;
            break;

        default:
            break;
        }
    }

    /**
     * Aiming: phase 38 or an active aiming sequence. Many checks use it to switch to screen-centre
     * distance.
     */
    final boolean isAiming() {
        if(phase != 38 && !inAimSequence) return false;
        return true;
    }

    /**
     * Starts hit immunity on the player for i ticks only if none is running; a running count is
     * never extended or shortened.
     */
    static void setCooldown(int i) {
        if(Game.player.stunTimer <= 0 && i > 0) {
            Game.player.stunTimer = i;
        }
    }

    /**
     * Opens an aiming session in phase 18: with a target it auto-centres first (subState 3);
     * otherwise it starts free aim, or linked aim if a lock chain is running.
     */
    private void beginAiming() {
        inAimSequence = true;
        Game.setScene(7);
        if(target == null) {
            if(linkedAction == -1)
                subState = 0;
            else
                subState = 4;
        } else {
            subState = 3;
        }
        phase = 18;
        Game.needsRedraw = true;
    }
}
