/**
 * Base of PlayerUnit and Chaser, and the class of every other actor of a level: type 1 enemy, 2
 * shot, 3 effect or marker, 5 vehicle the player can ride, 11, 12 and 19 destructible, 104
 * trigger. Positions and boxes are in 1/256 pixel.
 */
class Actor {
    /** The level's waypoints. */
    static Route[] wayPoints = new Route[0];
    static int alertLevel;
    static int sharedState;
    static boolean cinematicPlaying;
    /** Milliseconds left of the timed cinematic. */
    static int cinematicTimer;

    int type;
    int uniqueId;
    int[] params = new int[36];
    int phase;
    int pendingState = -1;
    int savedState = -1;
    int savedAnim = -1;
    int posX;
    int posY;
    int velX;
    int velY;
    int stepX;
    int stepY;
    int screenX;
    int screenY;
    int altitude;
    /** Bit 0: flipped, facing left; 0x8000: removed from the level. */
    int flags;
    int timer;
    int[] bounds = new int[4];
    int[] bounds2 = new int[4];
    int[] hitBox = new int[4];
    int[] strikeBox = new int[4];
    /**
     * 0..3 the tiles left, up, right and down of the body, 4..7 its corners above and below, 8 the
     * tile under its position, 9..12 the tiles two away up, left, right and down.
     */
    int[] tileTypes = new int[13];
    Animator animator;
    Animator overlay;
    DialogueNode bubble;
    ScriptPlayer script;
    Actor leader;
    Actor partner;
    Actor attachment;
    Route path;
    Route wayPoint;
    boolean hitTrap;
    boolean isAttackable;
    boolean patrolling;
    boolean scriptControlled;
    private int targetX;
    private int targetY;
    private boolean shown;

    /**
     * A plain actor's frame: its own script, then what its type does. Game moves and animates
     * every actor but the player after this.
     */
    void update() {
        runScript();
        switch (type) {
        case 1:
            takeShots();
            if (phase == 21) {
                // taken down at close range by the player
                if (currentAnim() != 22) {
                    velX = velY = 0;
                    playAnim(22, 1);
                } else if (animator.isAnimDone()) {
                    // Health (params[9] for type 1) goes to 0, so isDefeated holds whatever the
                    // hit left.
                    params[9] = 0;
                    defeat();
                }
            }
            break;
        case 3:
            if (animator.isAnimDone()) {
                // an armed marker goes off when its animation ends
                if (params[1] != 0) {
                    Game.spawnBlast(posX, posY, uniqueId, false, false, false, 0);
                }
                markDead();
            }
            break;
        case 5:
        case 11:
            takeShots();
            if (phase == 7 || phase == 16) {
                followRoute();
            } else if (phase == 4 && --params[5] <= 0) {
                phase = 0;
                playAnim(0, -1);
            } else if (phase == 15 && !Game.boxesOverlap(bounds, Game.levelBounds)) {
                velX = velY = 0;
                phase = 0;
            }
            break;
        case 12:
        case 19:
            takeShots();
            break;
        case 104:
            // Only in phase 0: activate sets phase 1, so a trigger fires once; pickups are removed
            // instead.
            if (phase == 0 && Game.player != null && Game.boxesOverlap(bounds, Game.player.bounds)) {
                switch (params[2]) {
                case 1:
                    // weapon pickup: params[4] is the weapon level
                    Game.player.switchLevel(params[4], 0);
                    // The pickup stays when the switch left the player at another level.
                    if (Game.player.level == params[4]) {
                        markDead();
                    }
                    break;
                case 2:
                    // ammunition pickup
                    if (Game.player.pickUpAmmo(params[4])) {
                        markDead();
                    }
                    break;
                case 8:
                case 11:
                    // Kinds 8 and 11 do nothing on contact.
                    break;
                default:
                    activate();
                }
            }
            break;
        default:
            break;
        }
    }

    /** The player's shots that reach this actor hurt it and are spent. */
    private void takeShots() {
        // The loop stops once the actor is removed, so the remaining shots are not spent on it; a
        // defeated type 1 actor is not removed and keeps taking them.
        for (int i = 0; i < Game.unitCount && isActive(); i++) {
            if (Game.canStrike(Game.units[i], this)) {
                // Phase 2 spends the shot: canStrike refuses it from now on and updateShots drops
                // it.
                Game.units[i].phase = 2;
                applyDamage(Game.units[i], powerOf(Game.units[i].params[0]), 0, 0, 0, 1);
            }
        }
    }

    /**
     * Walks the waypoint route from wayPoint, or from waypoint params[8] when none is set; it stops
     * at a waypoint whose next is -1.
     */
    private void followRoute() {
        // params[7] counts the frames spent on the route.
        params[7]++;
        if (wayPoint == null) {
            wayPoint = findWayPoint(params[8]);
        }
        if (wayPoint == null) {
            velX = velY = 0;
            phase = 0;
            return;
        }
        moveTo(wayPoint.x, wayPoint.y);
        // 2560 is 10 pixels in 1/256 pixel: a waypoint counts as reached within 10 pixels on each
        // axis.
        if (reachedTarget(2560)) {
            wayPoint = findWayPoint(wayPoint.nextIndex);
            if (wayPoint == null) {
                velX = velY = 0;
                phase = 0;
            }
        }
    }

    final void playAnim(int anim, int loops) {
        animator.setAnimation(anim, loops);
    }

    final int currentAnim() {
        return animator.currentAnim();
    }

    final int currentFrame() {
        return animator.getFrame();
    }

    final int frameCount() {
        return animator.frameCount();
    }

    /** True turns the actor to face left. */
    final void setFlipped(boolean b) {
        if (b) {
            flags |= 1;
        } else {
            flags &= ~1;
        }
        applyFlip();
    }

    /** True while bit 0 is set. */
    final boolean isFacingLeft() {
        return (flags & 1) != 0;
    }

    final boolean isFacing(Actor a) {
        // An actor at the same x counts as faced either way.
        return (flags & 1) != 0 ? a.posX <= posX : a.posX >= posX;
    }

    final void applyFlip() {
        if (animator != null) {
            animator.flags = flags & 1;
        }
    }

    /** Moves by the velocity and the one-frame step; the step is used up. */
    final void applyMotion() {
        posX += velX + stepX;
        posY += velY + stepY;
        stepX = 0;
        stepY = 0;
    }

    final void moveBy(int x1, int y1, int x0, int y0) {
        posX += x0 + x1;
        posY += y0 + y1;
        refreshBoxes();
    }

    final int getTileType() {
        updateTileGrid();
        return tileTypes[8];
    }

    /**
     * Samples the tiles around the body box at the current position; the body's lowest 8 pixels,
     * down to the row that holds the position, stand for it on the tile map, and tileTypes[8] is
     * the tile that holds the position (the same sample as tileTypes[3]).
     */
    final void updateTileGrid() {
        refreshBoxes();
        // The right edge is exclusive, so one pixel in keeps the sample inside the body.
        int x0 = bounds[0] >> 8;
        int x1 = (bounds[2] >> 8) - 1;
        int y1 = posY >> 8;
        int y0 = y1 - 7;
        int cx = posX >> 8;
        // cy is the middle of the 8-pixel band; the far samples are 40 pixels, two tiles, away.
        int cy = y1 - 3;
        tileTypes[0] = Game.cellKind(x0, cy);
        tileTypes[1] = Game.cellKind(cx, y0);
        tileTypes[2] = Game.cellKind(x1, cy);
        tileTypes[3] = Game.cellKind(cx, y1);
        tileTypes[4] = Game.cellKind(x0, y0);
        tileTypes[5] = Game.cellKind(x1, y0);
        tileTypes[6] = Game.cellKind(x0, y1);
        tileTypes[7] = Game.cellKind(x1, y1);
        tileTypes[8] = tileTypes[3];
        tileTypes[9] = Game.cellKind(cx, cy - 40);
        tileTypes[10] = Game.cellKind(cx - 40, cy);
        tileTypes[11] = Game.cellKind(cx + 40, cy);
        tileTypes[12] = Game.cellKind(cx, cy + 40);
    }

    /** Every kind but 0, 2 and 3, as PlayerUnit.isTileWalkable. */
    final boolean isWalkableTile(int kind) {
        return kind != 0 && kind != 2 && kind != 3;
    }

    /** On a climbing tile, kinds 4 to 7. */
    final boolean isOnClimbTile() {
        return tileTypes[8] >= 4 && tileTypes[8] <= 7;
    }

    final void updateScreenPos() {
        screenX = (posX >> 8) - Game.camX;
        screenY = (posY >> 8) - Game.camY;
    }

    final void updateWorldPos() {
        // The shift applies to the sum; the fraction of a pixel is lost.
        posX = screenX + Game.camX << 8;
        posY = screenY + Game.camY << 8;
    }

    final void updateAnimFrame() {
        updateScreenPos();
        if (animator != null) {
            animator.setPosition(screenX, screenY);
        }
        if (overlay != null) {
            overlay.setPosition(screenX, screenY);
        }
        refreshBoxes();
    }

    /** The body, hit and strike boxes of the shown frame at the current position. */
    private void refreshBoxes() {
        if (animator == null) {
            return;
        }
        animator.box(0, posX, posY, bounds);
        // bounds and bounds2 both get the body box here; refreshBox(0) updates only bounds2.
        animator.box(0, posX, posY, bounds2);
        animator.box(1, posX, posY, hitBox);
        animator.box(2, posX, posY, strikeBox);
    }

    /** 0 fills bounds2, 1 hitBox and 2 strikeBox from the shown frame. */
    final void refreshBox(int i) {
        animator.box(i, posX, posY, i == 0 ? bounds2 : i == 1 ? hitBox : strikeBox);
    }

    /** Runs the actor's own script and drops it once finished. */
    final void runScript() {
        if (script != null) {
            script.update();
            // Tested again after update, so a script that became null does not throw.
            if (script != null && script.isFinished()) {
                script = null;
            }
        }
    }

    private int healthIndex() {
        switch (type) {
        case 1:
            return 9;
        case 8:
            return 8;
        case 11:
            return 1;
        default:
            return 2;
        }
    }

    final boolean isAlive() {
        return params[healthIndex()] > 0;
    }

    final boolean isActive() {
        return (flags & 0x8000) == 0;
    }

    /** Removes the actor from the level at the end of the frame. */
    final void markDead() {
        flags |= 0x8000;
    }

    /** A trigger starts its script (params[3]) and is used up. */
    final void activate() {
        phase = 1;
        // The phase is set first, so a trigger whose script is not found is used up as well.
        int track = ScriptPlayer.findTrackIndex(params[3]);
        if (track < 0) {
            return;
        }
        // One level script at a time: the one playing is stopped.
        if (Game.activeScript != null) {
            Game.activeScript.stop();
        }
        Game.activeScript = new ScriptPlayer();
        Game.activeScript.play(track);
        Game.activeScript.rewind();
    }

    /** An aimed shot: 0 head takes all the health, 1 body 2 points, 2 legs 1. */
    final void takeHitAt(int zone) {
        applyDamage(Game.player, zone == 0 ? params[healthIndex()] : 3 - zone, zone, 0, 0, 1);
    }

    /**
     * Lowers the health of the actor's type by amount; the player takes it through takeDamage
     * with the knockback kind. react above 0 plays the hit animation of a survivor.
     */
    void applyDamage(Actor src, int amount, int kind, int x, int y, int react) {
        if (type == 0) {
            Game.player.takeDamage(src, amount, kind);
            return;
        }
        int h = healthIndex();
        params[h] -= amount;
        if (params[h] > 0) {
            // Type 8 only loses health here: no hit animation and no defeat.
            if (react > 0 && type != 8) {
                playAnim(21, 1);
            }
            return;
        }
        // Health never stays below 0.
        params[h] = 0;
        if (type != 8) {
            defeat();
        }
    }

    /** An enemy falls and stays as a body; anything else breaks and leaves an explosion. */
    private void defeat() {
        velX = velY = 0;
        // An enemy stays in the level in phase 31, which isDefeated tests.
        if (type == 1) {
            phase = 31;
            playAnim(23, 1);
            return;
        }
        markDead();
        // Not armed, so this explosion does not blast again.
        Game.spawnActor(posX, posY, 3, 0);
    }

    /** Extra speed in pixels per frame on the actor's route. */
    final void setBoost(int n) {
        params[6] = n;
    }

    final void startSpeech(int anim, int text) {
        playAnim(anim, -1);
        bubble = new DialogueNode();
        bubble.start(this, Game.textRenderers[4], true, text, text, 0);
    }

    final void randomizeTimers() {
        timer = Game.randomRange(10, 60);
        params[5] = Game.randomRange(10, 60);
    }

    void clearPathTimer() {
        clearPath();
        timer = 0;
    }

    /**
     * Shows an icon over the point (x, y) in attachment; true when a new icon or another
     * animation was set.
     */
    final boolean attachObject(int anim, int x, int y) {
        boolean changed = true;
        if (attachment == null) {
            // newActor does not add it to the level: it moves, animates and draws only through its
            // owner's attachment, and draws only after markAttached.
            attachment = Game.newActor(3, 0, x, y, anim);
        } else if (attachment.currentAnim() != anim) {
            attachment.playAnim(anim, -1);
        } else {
            changed = false;
        }
        attachment.posX = x;
        // 30 pixels above the point.
        attachment.posY = y - (30 << 8);
        return changed;
    }

    /** The icon in attachment is drawn from now on. */
    final void markAttached() {
        if (attachment != null) {
            attachment.shown = true;
        }
    }

    final void markReleased() {
        attachment = null;
    }

    /** Whether Game draws this actor as an attachment. */
    final boolean isShown() {
        return shown;
    }

    /** A marker at (x, y) that goes off when its animation ends. */
    final void spawnMarker(int anim, int x, int y) {
        Actor m = Game.spawnActor(x, y, 3, anim);
        if (m != null) {
            // params[1] arms it: update spawns a blast when its animation ends.
            m.params[1] = 1;
        }
    }

    /** Heads for (x, y) at the actor's speed. */
    final void moveTo(int x, int y) {
        targetX = x;
        targetY = y;
        // 4 pixels a frame plus params[6] whole pixels: params[6] = 2 gives 1536, 6 pixels a
        // frame.
        int speed = 1024 + (params[6] << 8);
        int dx = x - posX;
        int dy = y - posY;
        // The distance is in whole pixels, shifted up to compare with speed in 1/256 pixel; within
        // one frame's reach the velocity is the offset left, so the actor lands on the point
        // exactly.
        int d = Game.distanceBetween(posX, posY, x, y) << 8;
        if (d <= speed) {
            velX = dx;
            velY = dy;
        } else {
            // The long product keeps dx * speed from overflowing. For 30 and 40 pixels (7680,
            // 10240) d is 12800, and speed 1024 gives velX 614 and velY 819.
            velX = (int) ((long) dx * speed / d);
            velY = (int) ((long) dy * speed / d);
        }
        // A purely vertical move keeps the facing.
        if (dx != 0) {
            setFlipped(dx < 0);
        }
    }

    final boolean isNear(int x, int y, int r) {
        return Game.absDistance(posX - x) <= r && Game.absDistance(posY - y) <= r;
    }

    /**
     * True once the actor is within r of the end of its path, or of the point of its last moveTo
     * when it has no path. A reached path point hands on to the next one.
     */
    final boolean reachedTarget(int r) {
        if (path != null && path.waypoint != null) {
            if (!isNear(path.waypoint.x, path.waypoint.y, r)) {
                return false;
            }
            path = path.waypoint;
            if (path.waypoint != null) {
                moveTo(path.waypoint.x, path.waypoint.y);
                return false;
            }
        } else if (!isNear(targetX, targetY, r)) {
            return false;
        }
        velX = velY = 0;
        return true;
    }

    /** A tile path from (x0, y0) to (x1, y1); path.waypoint is the next point, null when none. */
    final void findPath(int x0, int y0, int x1, int y1) {
        int[] tiles = Game.tilePath(x0, y0, x1, y1);
        path = null;
        if (tiles == null) {
            return;
        }
        path = new Route(x0, y0);
        Route last = path;
        for (int i = 1; i < tiles.length; i++) {
            // Row in the high 16 bits, column in the low, as tilePath packs them.
            int col = tiles[i] & 0xFFFF;
            int row = tiles[i] >> 16;
            // Inner points are tile centres: column 3, row 2 gives (70 << 8, 50 << 8). The last
            // point is the exact goal; the start tile is skipped, as the path begins at (x0, y0).
            last.waypoint = i == tiles.length - 1 ? new Route(x1, y1) : new Route(col * 20 + 10 << 8, row * 20 + 10 << 8);
            last = last.waypoint;
        }
    }

    /** Drops the path and stops the actor. */
    final void clearPath() {
        path = null;
        velX = velY = 0;
    }

    /**
     * Finds a free waypoint of the kind (any kind for -1) that holds a script, in the tile of the
     * point (x, y); it becomes wayPoint.
     */
    final boolean tryPathTo(int kind, int x, int y) {
        for (int i = 0; i < wayPoints.length; i++) {
            Route r = wayPoints[i];
            // owner -1 marks a free waypoint and animId above 0 one with a script; the tile test
            // compares 20-pixel tiles.
            if (r != null && r.owner == -1 && r.animId > 0 && (kind == -1 || r.kind == kind)
                    && (r.x >> 8) / 20 == (x >> 8) / 20 && (r.y >> 8) / 20 == (y >> 8) / 20) {
                wayPoint = r;
                return true;
            }
        }
        return false;
    }

    /** Takes wayPoint for this actor and plays its script. */
    final void finishPath() {
        path = null;
        // Needs wayPoint set, as by a true tryPathTo; owning it keeps tryPathTo from handing it to
        // another actor.
        wayPoint.owner = uniqueId;
        int track = ScriptPlayer.findTrackIndex(wayPoint.animId);
        if (track >= 0) {
            script = new ScriptPlayer();
            script.play(track);
            script.rewind();
        }
    }

    static Route findWayPoint(int index) {
        return index >= 0 && index < wayPoints.length ? wayPoints[index] : null;
    }

    /** Distance between two points in 1/64 pixel (Chaser keeps waypoints within 240 * 64). */
    static int wayDistance(Route a, Route b) {
        return Game.distanceBetween(a.x, a.y, b.x, b.y) << 6;
    }

    /** 0 when bit 0 is set, facing left; 4 otherwise. */
    static int directionFor(int flags) {
        return (flags & 1) != 0 ? 0 : 4;
    }

    static boolean isDefeated(Actor a) {
        // params[9] is a type 1 actor's health, as healthIndex gives.
        return a.type == 1 && (a.params[9] <= 0 || a.phase == 31);
    }

    static boolean isInactive(Actor a) {
        return !a.isActive() || isDefeated(a);
    }

    /** Being hit or on its route. */
    static boolean isBusy(Actor a) {
        return a.phase == 4 || a.phase == 16;
    }

    /** Damage of the player's shot kinds. */
    static int powerOf(int kind) {
        switch (kind) {
        case 5:
            return 6;
        case 8:
            return 10;
        default:
            return 4;
        }
    }

    /** Damage of the hostile kinds to the player. */
    static int typeDamage(int kind) {
        switch (kind) {
        case 5:
        case 9:
            return 10;
        case 8:
        case 12:
            return 15;
        default:
            return 5;
        }
    }
}
