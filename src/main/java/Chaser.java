/**
 * Runs the per-frame behaviour of an enemy actor that patrols between waypoints, follows and
 * shoots at the player or at bodies, reloads, reacts to strikes and enters a timed phase when
 * params[8] runs out. update is the entry point: it refills params[8], hands control to a global
 * or own script when one is running, otherwise dispatches on super.phase (0 pursue or observe, 1
 * recovery from a strike, 2 firing, 3 walking a path, 4 timed phase), and finally calls checkHits.
 * setState stores the previous phase in savedState so phase 1 can return to it. Frame-to-frame
 * state lives in the private fields and in params slots 8, 10, 11, 12, 15 and 17, and pauseOthers
 * is shared by every instance.
 */
final class Chaser extends Actor
{
   /**
    * Waypoint being walked to; on arrival an animId above 0 starts a script and nextIndex chains
    * to the next waypoint, while a negative nextIndex ends the chain.
    */
   private Route pendingRoute = null;
   /**
    * Distance to the player set by followPlayer and phase 4; it stays -1 until first measured, and
    * checkHits compares it against 120.
    */
   private int targetDistance = -1;
   /**
    * Line-of-sight result from the last observation, read later by the search branch and by
    * checkHits.
    */
   private boolean canSee = false;
   private Actor target;
   /**
    * Set on reaching the end of a path; phase 0 clears it each frame unless holding is set, and
    * phase 1 only looks for a new waypoint while it is false.
    */
   private boolean waiting = false;
   /**
    * Set when a walk ends with no script to play; while it stays set and canSee holds, phase 0
    * aims shots at a body chosen by pickBody.
    */
   boolean searching = false;
   boolean holding = false;
   boolean paused = false;
   /**
    * Shared by all instances; the code here only ever clears it, and only while the actor is on
    * duty.
    */
   public static boolean pauseOthers = false;
   /**
    * Milliseconds left in phase 4, reduced by Game.frameTime each frame.
    */
   private int chaseTimer = 0;
   /**
    * Frames until params[8] may be refilled again; each refill sets it to 10.
    */
   private int cooldown = 0;
   /**
    * Restored together with resumeFlipped whenever a paused script is unpaused.
    */
   int resumeAnim;
   boolean resumeFlipped;
   /**
    * Rows are indexed by params[2]; column 0 is the cap for params[8], column 1 the shots per
    * burst and column 2 the reload length in frames.
    */
   static int[][] speedTable;
   /**
    * Indexed by Game.difficultyIndex and multiplied by 1000 to give chaseTimer.
    */
   static int[] timeTable;
   /**
    * One row per frame of animation 35; column 0 is the shot angle when facing direction 0, column
    * 1 the angle otherwise.
    */
   public static int[][] animTable;
   
   final void update()
   {
      // Lazily sets the cap from speedTable, so a zero or negative cap is replaced on the next
      // frame.
      if (params[17] <= 0)
         params[17] = speedTable[params[2]][0];
      if (cooldown > 0)
         cooldown--;
      // params[8] is refilled by one every 10 frames while it is positive and below the cap; at
      // zero it is not refilled here, which leaves checkHits free to enter phase 4.
      if (cooldown <= 0)
         if (isOnDuty())
            if (params[8] > 0)
               if (params[8] < params[17])
               {
                  cooldown = 10;
                  params[8]++;
               }
      // While a global script runs, the actor only keeps firing animations going and skips all of
      // its own behaviour.
      if (Game.activeScript != null)
      {
         if (isFiringAnim())
            shoot(false);
         return;
      }
      // A paused script still runs while params[11] counts down, so the reload can finish
      // and unpause it.
      if (script != null && (!script.paused || params[11] > 0)
            && (!isOnDuty() || super.phase != 4))
      {
         // On duty in phase 4 the own script is bypassed, so the timed phase cannot be overridden
         // by it.
         script.update();
         // Clears path, velocity, target and search and puts the actor back in phase 0, so the
         // script alone moves it.
         resetChase(false);
         if (isFiringAnim())
         {
            pickBody();
            shoot(false);
         }
         // Once no reload is pending, a paused script resumes with the saved facing and animation.
         if (!isReloading())
            if (script.paused)
            {
               setFlipped(resumeFlipped);
               animator.setAnimation(resumeAnim, 1);
               script.unpause();
            }
         // Restarts the finished animation so the current pose loops.
         if (animator.isAnimDone())
            animator.setAnimation(animator.currentAnim(), 1);
         // Dropping the finished script lets the next frame run the phase logic below.
         if (script.isFinished())
            script = null;
      }
      else
      {
         switch (super.phase)
         {
            case 0:
               if (isOnDuty())
               {
                  // Phase 0 does nothing while reloading or while Game.gameState is 5.
                  if (!isReloading()
                        && Game.gameState != 5)
                  {
                     if (!holding)
                        waiting = false;
                     // Without a path the actor either observes, when the player aims or
                     // params[16] is 0, or follows the player.
                     if (path == null)
                     {
                        if (Game.player.isAiming() || params[16] == 0)
                        {
                           canSee = Game.hasLineOfSight(bounds, Game.viewRange);
                           // With params[16] at 0 and no search running, the actor looks for a
                           // waypoint to walk to.
                           if (params[16] == 0
                                 && !searching)
                              headForWayPoint();
                           if (isOnDuty())
                              getTileType();
                           // Tile type 1 leaves any low animation for animation 0; types 3 to 7
                           // switch to low animation 5 unless already low.
                           if (tileTypes[8] == 1)
                           {
                              if (isLowAnim(animator.currentAnim()))
                                 setAnimation(0);
                           }
                           else if ((tileTypes[8] == 3 || tileTypes[8] == 4 || tileTypes[8] == 5 || tileTypes[8] == 6 || tileTypes[8] == 7)
                                 && !isLowAnim(animator.currentAnim()))
                              setAnimation(5);
                        }
                        else
                        {
                           followPlayer();
                           if (super.velX != 0 || super.velY != 0
                                 || super.stepX != 0 || super.stepY != 0)
                           {
                              // Probe the terrain with a trial step, then restore the motion state.
                              int posX, posY, velX, velY, stepX, stepY;
                              posX = super.posX;
                              posY = super.posY;
                              velX = super.velX;
                              velY = super.velY;
                              stepX = super.stepX;
                              stepY = super.stepY;
                              applyMotion();
                              getTileType();
                              if (tileTypes[8] == 1)
                              {
                                 if (isLowAnim(animator.currentAnim()))
                                    setAnimation(0);
                              }
                              else if ((tileTypes[8] == 3 || tileTypes[8] == 4 || tileTypes[8] == 5 || tileTypes[8] == 6 || tileTypes[8] == 7)
                                    && !isLowAnim(animator.currentAnim()))
                                 setAnimation(6);
                              // Tile types 0, 2 and 3 at the probed spot stop following: the local
                              // copies are zeroed so the restore below halts the actor, a path is
                              // planned from the saved position and phase 3 walks it.
                              if (tileTypes[8] == 0 || tileTypes[8] == 2 || tileTypes[8] == 3)
                              {
                                 velX = velY = 0;
                                 stepX = stepY = 0;
                                 findPath(posX, posY, Game.player.posX, Game.player.posY);
                                 if (path != null
                                       && path.waypoint != null)
                                    moveTo(path.waypoint.x, path.waypoint.y);
                                 else
                                    moveTo(Game.player.posX, Game.player.posY);
                                 setState(3);
                              }
                              // Restoring the saved position and motion makes the probe leave no
                              // lasting move.
                              super.posX = posX;
                              super.posY = posY;
                              super.velX = velX;
                              super.velY = velY;
                              super.stepX = stepX;
                              super.stepY = stepY;
                              applyMotion();
                           }
                        }
                        // Skips the search when phase 3 was entered just above.
                        if (super.phase != 3)
                        {
                           // A living target is swapped for the nearest body; if none is found the
                           // search ends and any paused script resumes.
                           if (searching
                                 && (target != null && target.isAlive()))
                           {
                              target = null;
                              pickBody();
                              if (target == null)
                              {
                                 searching = false;
                                 if (script != null
                                       && script.paused)
                                 {
                                    setFlipped(resumeFlipped);
                                    animator.setAnimation(resumeAnim, 1);
                                    script.unpause();
                                 }
                              }
                           }
                           // While searching with sight, the actor stops and shoots toward a body;
                           // without a body the search ends.
                           if (searching
                                 && canSee)
                           {
                              if (target == null)
                                 pickBody();
                              if (target != null)
                              {
                                 super.velX = 0;
                                 super.velY = 0;
                                 shoot(true);
                              }
                              else
                              {
                                 searching = false;
                                 if (script != null
                                       && script.paused)
                                 {
                                    setFlipped(resumeFlipped);
                                    animator.setAnimation(resumeAnim, 1);
                                    script.unpause();
                                 }
                              }
                           }
                        }
                     }
                     else
                     {
                        // With a path the actor walks with animation 3 until within 2560 of its
                        // target.
                        if (animator.currentAnim() != 3)
                           setAnimation(3);
                        if (reachedTarget(2560))
                           arriveAtPathEnd();
                     }
                  }
               }
               break;
            case 1:
               // The guard keeps recovery from running while the previous phase was itself 1.
               if (savedState != 1)
               {
                  // Re-armed on every recovery frame; checkHits spends one of these frames per
                  // call before it can register a new strike.
                  params[15] = 3;
                  if (animator.isAnimDone())
                  {
                     if (savedAnim >= 0
                           && savedAnim == 21)
                     {
                        setAnimation(0);
                        setAnimation(savedAnim);
                     }
                     // After the strike animation: off duty goes to phase 0, an empty params[8]
                     // goes to phase 4, otherwise the previous phase returns.
                     if (!isOnDuty())
                        setState(0);
                     else if ((params == null || params[8] <= 0))
                     {
                        setState(4);
                        if (Game.player.isAiming())
                           setAnimation(23);
                        // Example: timeTable entry 5 gives chaseTimer 5000, shown as 5 by
                        // drawChaseTimer.
                        chaseTimer = Chaser.timeTable[Game.difficultyIndex]
                              * 1000;
                     }
                     else
                     {
                        // Resumes patrol only if the actor was in phase 0 without a path and was
                        // not waiting at an endpoint.
                        if (path == null
                              && savedState == 0
                              && !waiting)
                           headForWayPoint();
                        if (savedState != -1)
                           setState(savedState);
                     }
                  }
               }
               break;
            case 2:
               if (isOnDuty()
                     && !isReloading())
               {
                  // Keeps firing until the firing animation ends, then returns to phase 0.
                  shoot(false);
                  if (animator.isAnimDone())
                     setState(0);
               }
               break;
            case 3:
               if (!isOnDuty())
               {
                  setState(0);
               }
               else
               {
                  // Loops walk animation 3 while following the path.
                  if (animator.currentAnim() != 3
                        || animator.isAnimDone())
                     setAnimation(3);
                  // On arrival the running script is stopped and the waypoint's own script, if it
                  // has one, is started and the route advances.
                  if (reachedTarget(2560))
                  {
                     resetChase(true);
                     if (pendingRoute != null
                           && pendingRoute.animId > 0)
                     {
                        if (isOnDuty())
                           pauseOthers = false;
                        script = new ScriptPlayer();
                        int i = ScriptPlayer.findTrackIndex(pendingRoute.animId);
                        script.play(i);
                        script.rewind();
                        if (pendingRoute.nextIndex < 0)
                        {
                           pendingRoute = null;
                           setState(0);
                        }
                        else
                        {
                           pendingRoute = Actor
                                 .findWayPoint(pendingRoute.nextIndex);
                           setState(0);
                        }
                     }
                     else
                        setState(0);
                  }
                  else if (path != null
                        && path.waypoint != null)
                     moveTo(path.waypoint.x, path.waypoint.y);
                  else
                  {
                     super.velX = 0;
                     super.velY = 0;
                  }
               }
               break;
            case 4:
               if (isOnDuty())
               {
                  // Example: with chaseTimer 5000 and frameTime 50, the timer lasts 100 frames
                  // before the expiry branches run.
                  chaseTimer -= Game.frameTime;
                  if (chaseTimer >= 0
                        && !Game.player.isAiming())
                  {
                     targetDistance = Game.distanceBetween(Game.player, this);
                     // Within 40 of the player, object 5 is attached and holding
                     // Game.isHeld(16416) ends the phase, refilling params[8] to its cap.
                     if (targetDistance < 40)
                     {
                        attachObject(5, super.posX, posY);
                        markAttached();
                        if (Game.isHeld(16416))
                        {
                           markReleased();
                           pendingRoute = null;
                           resetChase(false);
                           setAnimation(0);
                           chaseTimer = 0;
                           params[8] = params[17];
                           setState(0);
                        }
                     }
                     else
                     {
                        attachObject(19, super.posX, posY);
                        markAttached();
                        // Break skips the expiry checks, so only an expired timer or an aiming
                        // player reaches the branches below.
                        break;
                     }
                  }
                  else if (Game.hasLineOfSight(bounds, Game.viewRange)
                        && (Game.selectedActor == null
                           || Game.selectedActor.uniqueId != uniqueId))
                  {
                     // An expired timer or an aiming player, seen by this actor while it is not
                     // the selected one, ends the stage.
                     Game.pendingAction = 1;
                     Game.nextStage();
                  }
                  else
                  {
                     // Unseen, the actor hands itself to Game.setActorState with 40 unless it is
                     // the selected actor; an aiming player also has its path timer cleared.
                     if (Game.selectedActor == null
                           || Game.selectedActor.uniqueId != uniqueId)
                     {
                        if (Game.player.isAiming())
                        {
                           Game.player.clearPathTimer();
                           chaseTimer = 0;
                           setAnimation(32);
                        }
                        Game.setActorState(this, 40);
                     }
                  }
               }
               break;
         }
      }
      // Counts frames spent idle in animation 0 without any script; at 150 frames animation 34
      // plays and the count restarts.
      if (super.phase != 4)
      {
         if (script == null
               && Game.activeScript == null)
            if (isOnDuty())
               if (animator.currentAnim() == 0)
               {
                  params[12]++;
                  if (params[12] >= 150)
                  {
                     setAnimation(34);
                     params[12] = 0;
                  }
               }
               else
                  params[12] = 0;
         if (isOnDuty()
               || script != null)
         {
            // altitude takes 5120 during low animations and 12800 otherwise; other code tests for
            // 5120 exactly to choose low variants.
            if (isLowAnim(animator.currentAnim()))
               altitude = 5120;
            else
               altitude = 12800;
            // Runs after the phase logic so strikes and the params[8] check see this frame's phase
            // and altitude.
            checkHits();
         }
      }
   }
   
   /**
    * Ends a walk: clears the path and either starts the route's script and advances the route, or
    * begins a search with no target.
    */
   private void arriveAtPathEnd()
   {
      waiting = true;
      paused = false;
      if (isOnDuty())
         pauseOthers = false;
      path = null;
      if (pendingRoute != null
            && pendingRoute.animId > 0)
      {
         if (isOnDuty())
            pauseOthers = false;
         script = new ScriptPlayer();
         int i = ScriptPlayer.findTrackIndex(pendingRoute.animId);
         script.play(i);
         script.rewind();
         if (pendingRoute.nextIndex < 0)
            pendingRoute = null;
         else
            pendingRoute = Actor.findWayPoint(pendingRoute.nextIndex);
      }
      else
      {
         searching = true;
         target = null;
      }
   }
   
   /**
    * Picks the nearest free, visible kind-3 waypoint and walks to it only if it lies more than 5
    * path units away and farther than 1280; otherwise it drops the route and starts searching.
    */
   private void headForWayPoint()
   {
      pendingRoute = findNearestWayPoint(3, false);
      if (pendingRoute != null
            && (Game.pathDistance(super.posX, posY, pendingRoute.x,
                  pendingRoute.y) > 5 && !isNear(pendingRoute.x,
                  pendingRoute.y, 1280)))
         moveTo(pendingRoute.x, pendingRoute.y);
      else
      {
         pendingRoute = null;
         clearPath();
         searching = true;
         target = null;
      }
   }
   
   /**
    * On duty exactly when params[0] is 0; many phase steps and the refill depend on this.
    */
   private boolean isOnDuty()
   {
      if (params[0] == 0)
         return true;
      return false;
   }
   
   /**
    * b true only stops the running script; b false also resets the shot counters, target and
    * search, and returns to phase 0.
    */
   public final void resetChase(boolean b)
   {
      path = null;
      waiting = false;
      holding = false;
      paused = false;
      params[12] = 0;
      super.velX = 0;
      super.velY = 0;
      if (b
            && script != null)
      {
         script.stop();
         script = null;
         if (isOnDuty())
            pauseOthers = false;
      }
      else if (!b)
      {
         params[10] = speedTable[params[2]][1];
         params[11] = 0;
         target = null;
         searching = false;
         setState(0);
      }
   }
   
   /**
    * Scans wayPoints up to the first null entry, keeping free points (owner -1) of kind i; b skips
    * both the visibility test and the 240 * 64 = 15360 distance cap.
    */
   public final Route findNearestWayPoint(int i, boolean b)
   {
      int idx = -1;
      int distance = -1;
      Route route = new Route(super.posX, super.posY);
      for (int idx2 = 0; idx2 < Actor.wayPoints.length
            && Actor.wayPoints[idx2] != null; idx2++)
         if (Actor.wayPoints[idx2].kind == i
               && Actor.wayPoints[idx2].owner == -1)
            if (b
                  || detectTarget(Actor.wayPoints[idx2].x,
                        Actor.wayPoints[idx2].y))
            {
               int d = Actor.wayDistance(Actor.wayPoints[idx2], route);
               // The first match seeds the minimum and the strict comparison keeps the earliest
               // point on ties.
               if (distance == -1)
               {
                  distance = d;
                  idx = idx2;
               }
               if (distance > d)
               {
                  distance = d;
                  idx = idx2;
               }
            }
      // Example: a nearest visible point at distance 20000 exceeds 15360, so null is returned
      // unless b is true.
      if (idx != -1
            && (b || distance <= 240 * 64))
         return Actor.wayPoints[idx];
      return null;
   }
   
   /**
    * Checks a 15360-wide box of height 30720 around the point, ending at tx when facing direction
    * 0 and starting at tx when facing direction 4; any other direction returns false.
    */
   public final boolean detectTarget(int tx, int ty)
   {
      if (Actor.directionFor(flags) == 0)
      {
         if (Game.isAreaClear(super.posX, posY, tx - 15360, ty - 15360, tx,
               ty + 15360))
            return true;
      }
      else if (Actor.directionFor(flags) == 4)
      {
         if (Game.isAreaClear(super.posX, posY, tx, ty - 15360, tx + 15360,
               ty + 15360))
            return true;
      }
      return false;
   }
   
   /**
    * These low animations make update set altitude to 5120, which selects the low variants
    * elsewhere.
    */
   static boolean isLowAnim(int anim)
   {
      switch (anim)
      {
         case 5:
         case 6:
         case 7:
         case 12:
         case 13:
         case 14:
         case 15:
         case 16:
         case 17:
            return true;
         default:
         break;
      }
      return false;
   }
   
   /**
    * Calling it twice in one frame leaves the middle phase in savedState, not the older one.
    */
   private void setState(int newState)
   {
      savedState = super.phase;
      super.phase = newState;
   }
   
   /**
    * Order matters: an empty params[8] sends the actor to phase 4 before any strike test, hit
    * animations 40 to 45 and the params[15] grace frames block strikes, and phase 1 or a path in
    * phase 0 also skips them.
    */
   private void checkHits()
   {
      if (params[8] <= 0)
         if (isOnDuty())
         {
            chaseTimer = Chaser.timeTable[Game.difficultyIndex] * 1000;
            if (Game.player.isAiming())
               setAnimation(23);
            setState(4);
            return;
         }
      switch (currentAnim())
      {
         case 40:
         case 41:
         case 42:
         case 43:
         case 44:
         case 45:
            return;
         default:
         break;
      }
      if (params[15] > 0)
      {
         params[15]--;
         return;
      }
      if (super.phase == 1
            || super.phase == 0
               && path != null)
         return;
      scan:
      for (int i = 0; i < Game.unitCount; i++)
      {
         // Only units whose params[0] is 1, 5 or 8 can strike this actor.
         int current = Game.units[i].params[0];
         switch (current)
         {
            case 1:
            case 5:
            case 8:
               // A higher unit flagged hitTrap ends the whole check, including the alert step
               // below.
               if (Game.units[i].altitude > altitude
                     && Game.units[i].hitTrap)
                  return;
               if (Game.canStrike(Game.units[i], this))
               {
                  Game.units[i].phase = 2;
                  if (script != null)
                     if (!script.paused)
                        if (script.isPlaying())
                           script.pause();
                  setAnimation(21);
                  if (isOnDuty())
                     applyDamage(this, Actor.powerOf(current) >> 1, 0, 0, 0,
                           1);
                  super.velX = 0;
                  super.velY = 0;
                  Game.playSound(18);
                  setState(1);
                  // Only the first unit able to strike is handled per frame.
                  break scan;
               }
               break;
         }
      }
      // An alert with the player seen within 120 makes the actor take the player's target and head
      // for a waypoint.
      if (super.phase == 0
            && script == null)
         if (isOnDuty())
            if (Actor.alertLevel > 0)
               if (canSee
                     && targetDistance <= 120)
               {
                  target = Game.player.target;
                  headForWayPoint();
                  setState(0);
               }
   }
   
   /**
    * While params[11] is positive the actor reloads: one frame is consumed per call and phase 0
    * resumes when it reaches zero.
    */
   private boolean isReloading()
   {
      if (params[11] > 0)
      {
         params[11]--;
         // Animation 59 is used at low altitude and 58 otherwise.
         if (currentAnim() != 58
               && currentAnim() != 59)
            if (altitude == 5120)
               setAnimation(59);
            else
               setAnimation(58);
         if (params[11] == 0)
            setState(0);
         else if (animator.isAnimDone())
            animator.setAnimation(currentAnim(), 1);
         return true;
      }
      return false;
   }
   
   /**
    * Keeps a current dead target unless it is the player's target while several units are nearby;
    * otherwise picks the nearest dead, active type-1 actor and walks to it.
    */
   private void pickBody()
   {
      if (target != null
            && !target.isAlive())
         if (PlayerUnit.nearbyCount == 1
               || (PlayerUnit.nearbyCount > 1 && (Game.player.target == null || target.uniqueId != Game.player.target.uniqueId)))
            return;
      target = null;
      // Actors at 999999 or farther are never chosen.
      int distance = 999999;
      for (int j = 0; j < Game.actorCount; j++)
         if (Game.actors[j] != null)
         {
            Actor b = Game.actors[j];
            if (b.type == 1)
               if (b.isActive())
                  if (!b.isAlive())
                     if (Game.player.target == null
                           || PlayerUnit.nearbyCount == 1
                           || (PlayerUnit.nearbyCount > 1 && b.uniqueId != Game.player.target.uniqueId))
                     {
                        int d = Game.distanceBetween(this, Game.actors[j]);
                        if (d < distance)
                        {
                           target = Game.actors[j];
                           distance = d;
                        }
                     }
         }
      if (target != null)
         moveTo(target.posX, target.posY);
   }
   
   private boolean isFiringAnim()
   {
      switch (animator.currentAnim())
      {
         case 9:
         case 10:
         case 11:
         case 12:
         case 13:
         case 14:
         case 15:
         case 16:
         case 17:
         case 35:
            return true;
         default:
         break;
      }
      return false;
   }
   
   /**
    * Picks a shot angle, scales the strike box by params[1] percent, fires, counts the shot and,
    * when attack is true, chooses a firing animation for the angle.
    */
   private void shoot(boolean attack)
   {
      refreshBox(2);
      int angle = 0;
      // Without a target the angle comes from the animation and facing; animation 35 reads
      // animTable, clamping an out-of-range frame to row 0.
      if (target == null)
         switch (animator.currentAnim())
         {
            case 11:
            case 13:
               if (Actor.directionFor(flags) == 0)
                  angle = 149;
               else
                  angle = 234;
            break;
            case 35:
            {
               boolean b = true;
               if (Actor.directionFor(flags) != 0)
                  b = false;
               int frame = animator.getFrame();
               if (frame < 0
                     || frame >= animTable.length)
                  frame = 0;
               if (b)
                  angle = animTable[frame][0];
               else
                  angle = animTable[frame][1];
               break;
            }
            default:
            if (Actor.directionFor(flags) == 0)
               angle = 128;
            else
               angle = 0;
         }
      else
      {
         moveTo(target.posX, target.posY);
         angle = Game
               .directionTo(target.posX - super.posX, target.posY - posY);
      }
      // An all-zero strikeBox means no strike area this frame, so neither the shot nor the
      // shot count happens.
      boolean useStrike = (strikeBox[0] != 0)
            || (strikeBox[1] != 0)
            || (strikeBox[2] != 0)
            || (strikeBox[3] != 0);
      if (useStrike)
      {
         // Example: params[1] 50 with strikeBox[0] at posX + 200 moves that edge to posX + 100.
         if (params[1] > 0)
         {
            int strikeDist = (strikeBox[0] - super.posX) * params[1] / 100;
            int strikeDist2 = (strikeBox[2] - super.posX) * params[1] / 100;
            int strikeDist3 = (strikeBox[1] - posY) * params[1] / 100;
            int strikeDist4 = (strikeBox[3] - posY) * params[1] / 100;
            strikeBox[0] = super.posX + strikeDist;
            strikeBox[2] = super.posX + strikeDist2;
            strikeBox[1] = posY + strikeDist3;
            strikeBox[3] = posY + strikeDist4;
         }
         Game.spawnShot(3, angle, strikeBox[0], strikeBox[1], timer, super.posX,
               posY, 0);
         // Shots fired during a reload are not counted.
         if (params[11] <= 0)
         {
            // params[10] counts shots; when it reaches zero, params[11] frames of reloading start
            // and the script pauses until they end.
            params[10]--;
            if (params[10] <= 0)
            {
               savedAnim = animator.currentAnim();
               if (script != null)
                  script.pause();
               params[10] = speedTable[params[2]][1];
               params[11] = speedTable[params[2]][2];
            }
         }
      }
      // Sectors about 21 wide map the angle to an animation; example: angle 160 gives 11 standing
      // or 13 at altitude 5120.
      if (attack)
         if (angle < 21
               || angle > 245)
            if (altitude == 5120)
               setAnimation(12);
            else
               setAnimation(9);
         else if (angle < 42)
            if (altitude == 5120)
               setAnimation(12);
            else
               setAnimation(10);
         else if (angle < 64)
            if (altitude == 5120)
               setAnimation(16);
            else
               setAnimation(10);
         else if (angle < 85)
            if (altitude == 5120)
               setAnimation(17);
            else
               setAnimation(10);
         else if (angle < 106)
            if (altitude == 5120)
               setAnimation(16);
            else
               setAnimation(10);
         else if (angle < 128)
            if (altitude == 5120)
               setAnimation(12);
            else
               setAnimation(10);
         else if (angle < 149)
            if (altitude == 5120)
               setAnimation(12);
            else
               setAnimation(9);
         else if (angle < 170)
            if (altitude == 5120)
               setAnimation(13);
            else
               setAnimation(11);
         else if (angle < 192)
            if (altitude == 5120)
               setAnimation(14);
            else
               setAnimation(11);
         else if (angle < 213)
            if (altitude == 5120)
               setAnimation(15);
            else
               setAnimation(11);
         else if (angle < 234)
            if (altitude == 5120)
               setAnimation(14);
            else
               setAnimation(11);
         else if (altitude == 5120)
            setAnimation(13);
         else
            setAnimation(11);
   }
   
   /**
    * Animation 21 is never stored in savedAnim, so it keeps the pose from before a strike.
    */
   private void setAnimation(int animID)
   {
      switch (animator.currentAnim())
      {
         case 21:
         break;
         default:
         savedAnim = animator.currentAnim();
      }
      playAnim(animID, 1);
   }
   
   /**
    * Three cases by distance: with sight it steps or idles, within 260 it walks after the player,
    * and farther away it is placed 340 beside the player.
    */
   private void followPlayer()
   {
      targetDistance = Game.distanceBetween(Game.player, this);
      canSee = Game.hasLineOfSight(bounds, Game.viewRange);
      if (canSee)
      {
         if (animator.isAnimDone())
         {
            if (altitude == 5120)
               setAnimation(5);
            else
               setAnimation(0);
         }
         // Steps 1280 sideways toward the player while already moving and at least 1280 apart,
         // stopping when the bounds overlap.
         if (!searching
               && (super.velX != 0
                  || super.velY != 0)
               && Game.absDistance(super.posX - Game.player.posX) >= 1280)
         {
            if (Game.boxesOverlap(bounds, Game.player.bounds))
            {
               super.velX = 0;
               super.velY = 0;
               if (altitude == 5120)
                  setAnimation(5);
               else
                  setAnimation(0);
            }
            else
            {
               if (super.posX < Game.player.posX)
               {
                  super.velX = 1280;
                  setFlipped(false);
               }
               else
               {
                  super.velX = -1280;
                  setFlipped(true);
               }
               setAnimation(3);
            }
         }
         else if (!searching)
         {
            if (altitude == 5120)
               setAnimation(5);
            else
               setAnimation(0);
            super.velX = 0;
            super.velY = 0;
         }
         return;
      }
      if (targetDistance <= 260)
      {
         waiting = false;
         moveTo(Game.player.posX, Game.player.posY);
         if ((animator.currentAnim() != 3
               && animator.currentAnim() != 6)
               || animator.isAnimDone())
         {
            if (altitude == 5120)
               setAnimation(6);
            else
               setAnimation(3);
         }
         // Matches the player's horizontal speed, or moves at 2560 toward them while the player
         // stands.
         if (Game.player.velX != 0)
            super.velX = Game.player.velX;
         else
         {
            if (super.posX < Game.player.posX)
               super.velX = 2560;
            else
               super.velX = -2560;
         }
         // Vertical motion stops within 5 * 2048 = 10240 of the player's y.
         if (Game.absDistance(posY - Game.player.posY) < (5 * 2048))
         {
            super.velY = 0;
            return;
         }
         if (posY < Game.player.posY)
            super.velY = 1280;
         else
            super.velY = -1280;
         return;
      }
      else
      {
         waiting = false;
         moveTo(Game.player.posX, Game.player.posY);
         // Example: with the player at x 1000 and the actor to the left, posX becomes 660.
         if (super.posX < Game.player.posX)
            super.posX = Game.player.posX - 320 - 20;
         else
            super.posX = (Game.player.posX + 320 + 20);
         if (Game.absDistance(posY - Game.player.posY) < (5 * 2048))
         {}
         else if (posY < Game.player.posY)
            posY = Game.player.posY - (5 * 2048);
         else
            posY = Game.player.posY + (5 * 2048);
      }
      super.velX = 0;
      super.velY = 0;
   }
   
   /**
    * Shows the remaining whole seconds, truncated, so 4999 ms draws as 4; nothing is drawn once
    * the timer is at or below 0.
    */
   public final void drawChaseTimer()
   {
      if (chaseTimer <= 0)
         return;
      Game.hud[4].setFrame(3);
      Game.hud[4].drawText(Game.font, Integer.toString(chaseTimer / 1000), 281,
            37, 3);
   }
}
