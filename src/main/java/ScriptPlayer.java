/*
 * Interprets byte-coded cutscene tracks from Game.scripts, advancing one frame per update() call
 * across every channel of a track and applying keyframed moves, animations, flag edits, actions
 * and extended opcodes to actors, the camera and shared Game state. A caller loads a track with
 * play() or start(), then rewind() sets the frame to 0; update() advances no channel until then,
 * and calls stop() once every channel is exhausted. Actions and opcodes can stop this or another
 * player, install a new ScriptPlayer as Game.activeScript, or queue a follow-up track that starts
 * after the current frame. A two-option menu (opcode 112) and a timed key prompt (opcodes 109 and
 * 110) take over input; the menu halts the script and is painted by draw().
 */
import javax.microedition.lcdui.Graphics;

public final class ScriptPlayer {

   /**
    * When true, update() advances no frame unless skipping is set; the menu, aiming and skip-key
    * handling still run.
    */
   public boolean paused;
   /**
    * Horizontal step of the last interpolated actor move while mirrored is set, in whole units
    * before the 8-bit fixed-point shift.
    */
   public int lastDelta = 0;
   /**
    * Frame counter: -1 after start() until rewind() sets 0, -2 after stop(), otherwise the frame
    * the next update() processes.
    */
   private short step;


   /**
    * Per-channel read position into each byte[] of the track; a channel is exhausted once its
    * position reaches its length minus 2, where its start position is stored.
    */
   private int[] offsets;
   /**
    * Index into Game.scripts of the loaded track, -1 before any start(); findTrackIndex maps a
    * script id to such an index.
    */
   private int trackIndex = -1;

   /**
    * When set, used for every actor channel and for opcodes 34-36 instead of looking actors up by
    * uid.
    */
   private Actor target = null;
   /**
    * Set by a camera channel (code 0x01) so that stop() puts Game back into mode 1 and starts the
    * 32-tick transition timer.
    */
   private boolean resetPending = false;

   /**
    * Shared by all players: set by any update() that gets past the phase-19 check and cleared by
    * any stop().
    */
   public static boolean timelineActive = false;

   /**
    * Set by action 12; while true, holding key mask 65536 turns on skipping and closes the
    * message.
    */
   public boolean waiting = false;
   /**
    * Track index queued by mode-3 action 2 when it targets this player's own actor; reset at the
    * start of each frame pass and handled after all channels run.
    */
   private int queuedTrack = -1;


   /**
    * Key mask the pending choice prompt accepts, derived from choiceIndex by opcode 109.
    */
   private int bitMask = 0x0;
   /**
    * Index of the pending choice prompt, -1 when none; reset only when a choice outcome starts a
    * new active script.
    */
   private int choiceIndex = -1;
   /**
    * Prompt outcome: chosen when a key in bitMask arrived in time, skipped when another key in
    * mask 32766 arrived first; opcode 109 clears both.
    */
   private boolean chosen = false;
   private boolean skipped = false;

   /**
    * Highlighted menu option: 0 for optionAId, 1 for optionBId; starts at 1 and is not reset when
    * a new menu opens.
    */
   private int selection = 1;
   /**
    * While true, update() only runs the menu and returns before any script frame advances, and
    * draw() shows the options.
    */
   private boolean menuActive = false;
   /**
    * Actor uids offered by the menu, stored by opcode 112.
    */
   private int optionAId = -1;
   private int optionBId = -1;
   /**
    * Fast-forward state: bypasses pause and slow motion and drops camera scrolls, global dialogue
    * and wipes; cleared by rewind() and stop().
    */
   public boolean skipping;
   /**
    * Toggled by action 10 and cleared by start().
    */
   public boolean hidden;
   /**
    * Toggled by action 11 and cleared by start(); while set, interpolated moves record their
    * horizontal step in lastDelta.
    */
   public boolean mirrored;
   /**
    * Loads a track unless the player phase is 19, leaving target null so channels look actors up
    * by uid; callers follow it with rewind() to begin playback.
    */
   public final void play(int track) {
      if (Game.player.phase == 19) {
         return;
      }
      start(track, null);
   }

   /**
    * Resets per-run state and reads each channel's start offset; step stays -1, so isPlaying() is
    * false until rewind().
    */
   public final void start(int track, Actor actor) {
      target = actor;
      step = -1;
      resetPending = false;
      restartPending = false;
      hidden = false;
      mirrored = false;
      lastDelta = 0;
      // A track is an array of channels; each channel holds its code in byte 0 and a little-endian
      // start offset in its last two bytes.
      byte[][] scriptTrack = Game.scripts[track];
      offsets = new int[scriptTrack.length];
      for (int i = 0; i < scriptTrack.length; i++) {
         byte[] script = scriptTrack[i];
         // Example: last two bytes 0x10 and 0x01 give 16 + (1 << 8) = 272 as the first read
         // position.
         offsets[i] = (script[script.length - 2] & 0xFF) + ((script[script.length - 1] & 0xFF) << 8);
      }
      trackIndex = track;
   }

   /**
    * Begins playback at frame 0; when this is the active script and the player is in an aim
    * sequence, the aim is refreshed at once rather than on the next update().
    */
   public final void rewind() {
      skipping = false;
      step = 0;
      if (Game.activeScript == null || Game.activeScript != this || !Game.player.inAimSequence) {
         return;
      }
      Game.player.updateAiming();
   }

   /**
    * Ends playback and undoes side effects, unless a restart was requested, in which case the same
    * track reloads and resumes at frame 0.
    */
   public final void stop() {
      timelineActive = false;
      waiting = false;
      skipping = false;
      // -2 makes isFinished() true and isPlaying() false.
      step = -2;
      // Only the player in Game.activeScript clears the hover actor and can put the player back
      // in its climbing pose on a climbing tile.
      if (Game.activeScript == this) {
         Game.hoverActor = null;
         if (Game.player != null && Game.player.isOnClimbTile() && Game.player.phase != 8) {
            Game.player.playAnim(5, -1);
            Game.player.phase = 4;
         }
      }
      if (resetPending) {
         // An aiming player is first put through mode 7 with the control flags applied; mode 1 is
         // then set either way.
         if (Game.player != null && Game.player.isAiming()) {
            Game.setMode(7);
            Game.applyFlags(Game.ctrlFlags);
         }
         Game.setMode(1);
         Game.applyFlags(Game.ctrlFlags);
         Game.transitionTimer = 32;
      }
      // start() clears restartPending, so a restart happens once per action 1 and does not loop.
      // The step is set to 0 here directly, without going through rewind, so the aiming update is
      // not triggered.
      if (restartPending) {
         waiting = false;
         start(trackIndex, target);
         step = 0;
         return;
      }
      // Dropping offsets and target ends this run; a later update() returns early because step is
      // -2.
      offsets = null;
      target = null;
   }

   public final void pause() {
      paused = true;
   }

   public final void unpause() {
      paused = false;
   }

   /**
    * Linear search of Game.scriptIds; the first match wins and an unknown id gives -1.
    */
   public static int findTrackIndex(int id) {
      for (int i = 0; i < Game.scriptIds.length; i++) {
         if (Game.scriptIds[i] == id) {
            return i;
         }
      }
      return -1;
   }

   /**
    * True only between rewind() and stop(); false in the -1 state left by start().
    */
   public final boolean isPlaying() {
      if (this.trackIndex >= 0 && this.step >= 0) {
         return true;
      }
      return false;
   }

   /**
    * True when nothing was ever loaded or after stop(); a track loaded but not rewound is neither
    * playing nor finished.
    */
   public final boolean isFinished() {
      if (this.trackIndex < 0) {
         return true;
      }
      if (this.step == -2) {
         return true;
      }
      return false;
   }

   /**
    * Advances one frame: runs the menu if open, otherwise handles skip input, pause and slow
    * motion, then walks every channel, consuming each keyframe block whose frame has arrived and
    * interpolating toward the next position target.
    */
   public final void update() {

      // In player phase 19 no script runs; the game advances once the player's animation ends.
      if (Game.player.phase == 19) {
         if (Game.player.animator.isAnimDone()) {
            Game.advance();
         }
         return;
      }
      timelineActive = true;

      if (menuActive == true) {
         // Each press of key mask 12368 flips between the two options.
         if (Game.isPressed(12368)) {
            selection = (selection == 1 ? 0 : 1);
         }

         // targetId stays -1 until confirm mask 49184 is held; confirming closes the menu, so the
         // next update resumes the script.
         int targetId = -1;
         boolean pickedA = false;
         if (Game.isHeld(49184)) {
            Game.playSound(17);
            if (selection == 0) {
               targetId = optionAId;
               pickedA = true;
            } else {
               targetId = optionBId;
            }
            menuActive = false;
         }

         // Only an actor of type 104 whose params[2] is 11 is activated; choosing option A also
         // zeroes the player's pendingJumps.
         Actor choiceActor = Game.findActor(targetId);
         if (choiceActor != null && choiceActor.type == 104 && choiceActor.params[2] == 11) {
            choiceActor.activate();
            if (pickedA) {
               Game.player.pendingJumps = 0;
            }
         }
         return;
      }
      // The aim sequence is updated before the pause checks, so it keeps running while the script
      // is paused.
      if (Game.player != null && Game.player.inAimSequence) {
         Game.player.updateAiming();
      }

      // Cleared each frame so that only an action from this frame can queue a replacement track.
      queuedTrack = -1;
      // an actor found by opcodes 34-36 suppresses the action that follows
      Actor lookupActor = null;
      // Skip input is read only while waiting (set by action 12); skipping then overrides pause
      // and slow motion below.
      if (waiting) {
         if (Game.isHeld(65536)) {
            Game.playSound(15);
            skipping = true;
            Game.closeMessage();
         }
      }

      if (paused && skipping == false) return;

      // Nothing advances before rewind() (step -1) or after stop() (step -2).
      if (this.trackIndex < 0 || this.step < 0) return;

      int finished = 1;
      byte[][] tracks = Game.scripts[this.trackIndex];
      short currentFrame = this.step;
      // With slow motion on, a frame advances only when frameTick is a multiple of slowFactor: a
      // factor of 3 runs the script on one tick in three. Skipping ignores this.
      if (!skipping && Game.slowMotion && (Game.frameTick % Game.slowFactor) != 0) {
         return;
      }
      // currentFrame keeps the pre-increment value, so the first update after rewind() processes
      // frame 0.
      this.step = (short) (this.step + 1);

      for (int t = 0; t < tracks.length; t++) {
         byte[] trackData = tracks[t];

         // An exhausted channel is skipped and does not hold back completion.
         if (offsets[t] >= trackData.length - 2) {
            continue;
         }
         Actor target = null;
         // Byte 0 chooses the channel's subject: 0x02 an actor by the uid in bytes 2-3, 0x03 an
         // actor by a composite uid, 0x01 the camera. This local target shadows the field, which
         // overrides both lookups when set.
         byte code = trackData[0];
         switch (code) {
            case 0x02: {
               int uid = (trackData[2] & 0xFF) + ((trackData[3] & 0xFF) << 8);
               if (this.target != null) {
                  target = this.target;
               } else {
                  target = Game.findActor(uid);
               }
               // On frame 0 the actor's two lowest flag bits are cleared before any op runs.
               if (currentFrame == 0 && target != null) {
                  target.flags &= 0xFFFFFFFC;
               }
               break;
            }
            case 0x03: {
               short typeId = (short) ((trackData[2] & 0xFF) + ((trackData[3] & 0xFF) << 8));
               // Example: type 5, track 2, channel 1 gives (5 << 16) + (2 << 8) + 1 = 328193.
               int uid = (typeId << 16) + (this.trackIndex << 8) + t;
               if (this.target != null) {
                  target = this.target;
               } else {
                  target = Game.findActor(uid);
               }
               break;
            }
            case 0x01: {
               // Runs on every frame while the camera channel still has data, each time setting
               // resetPending so stop() restores mode 1.
               Game.setMode(2);
               this.resetPending = true;
               break;
            }
         }
         int currentPos = this.offsets[t];
         int deltaX = 0;
         int deltaY = 0;
         short endFrame = -1;
         // A block starts with a 2-byte keyframe and a 1-byte op count; the block is re-read each
         // frame until its keyframe arrives, and only then does offsets[t] move past it.
         short keyframe = (short) ((trackData[currentPos] & 0xFF) + ((trackData[currentPos + 1] & 0xFF) << 8));
         currentPos += 2;
         byte varOpsRemaining = trackData[currentPos];
         currentPos++;

         for (int varIndex = 0; varIndex < varOpsRemaining; varIndex++) { 
            byte varOpcode = trackData[currentPos];
            currentPos++;

            // Opcodes from 100 up go to executeOpcode, which returns the length from
            // Game.opcodeLength whether or not the op fired, keeping the reader aligned.
            if (varOpcode >= 100) {
               currentPos += executeOpcode(varOpcode, trackData, currentPos, currentFrame, keyframe);

               // At the keyframe, opcode 110 may have stopped and replaced the active script, so
               // the whole frame ends here without advancing this channel's offset.
               if (varOpcode == 110 && currentFrame == keyframe) {
                  return;
               }
               continue;
            }
            switch (varOpcode) {
               case 11:
               case 12:
               case 21:
               case 31:
               case 41: {
                  // Position targets are little-endian signed 16-bit x then y.
                  short targetX = (short) ((trackData[currentPos] & 0xFF) + ((trackData[currentPos + 1] & 0xFF) << 8));
                  currentPos += 2;
                  short targetY = (short) ((trackData[currentPos] & 0xFF) + ((trackData[currentPos + 1] & 0xFF) << 8));
                  currentPos += 2;
                  // Opcode 11 raises the target y by 13 before use.
                  if (varOpcode == 11) {
                     targetY += 13;
                  }
                  // A target applies only while its keyframe is still ahead or current; the last
                  // such op in the block wins.
                  if (currentFrame <= keyframe) {
                     deltaX = targetX;
                     deltaY = targetY;
                     // Example: (400, 300) becomes (240, 180); opcodes 11 and 12 then clamp x into
                     // clipBounds[7..8] and y into clipBounds[9..10].
                     if (varOpcode == 12) {
                        deltaX -= 160;
                        deltaY -= 120;
                     }
                     if (varOpcode == 11 || varOpcode == 12) {
                        deltaX = Game.clamp(deltaX, Game.clipBounds[7], Game.clipBounds[8]);
                        deltaY = Game.clamp(deltaY, Game.clipBounds[9], Game.clipBounds[10]);
                     }
                     endFrame = keyframe;
                  }
                  continue;
               }
               case 22:
               case 32:
               case 42:
                  if (keyframe <= currentFrame) {
                     // The animation index is read as an unsigned byte, 0-255.
                     int animIndex = trackData[currentPos];
                     if (animIndex < 0) {
                        animIndex += 256;
                     }
                     if (target != null) {
                        // Type-1 actors get animation 46 instead of 61 unless Game.fastMode is
                        // set; other types play the index as given.
                        if (target.type != 1) {
                           target.playAnim(animIndex, -1);
                        } else if (animIndex != 61) {
                           target.playAnim(animIndex, -1);
                        } else if (Game.fastMode) {
                           target.playAnim(animIndex, -1);
                        } else {
                           target.playAnim(46, -1);
                        }
                     }
                  }
                  currentPos++;
                  continue;
               case 23:
               case 43:
                  // Opcodes 23/43 OR a 32-bit little-endian mask into the flags and 24/44 clear
                  // it; both fire at or after the keyframe and always consume 4 bytes.
                  if (keyframe <= currentFrame) {
                     int flags = (trackData[currentPos] & 0xFF) + ((trackData[currentPos + 1] & 0xFF) << 8) + ((trackData[currentPos + 2] & 0xFF) << 16) + ((trackData[currentPos + 3] & 0xFF) << 24);
                     if (target != null) {
                        target.flags |= flags;
                        target.applyFlip();
                     }
                  }
                  currentPos += 4;
                  continue;
               case 24:
               case 44:
                  if (keyframe <= currentFrame) {
                     int flags = (trackData[currentPos] & 0xFF) + ((trackData[currentPos + 1] & 0xFF) << 8) + ((trackData[currentPos + 2] & 0xFF) << 16) + ((trackData[currentPos + 3] & 0xFF) << 24);
                     if (target != null) {
                        target.flags &= ~flags;
                     }
                  }
                  currentPos += 4;
                  continue;
               case 25:
                  // Opcode 25 fires only on the exact keyframe; its first 2 bytes select 0 set
                  // timer from the next 2 bytes, 1 toggle flag 0x10000, 2 markDead, and 4 bytes
                  // are consumed in every case.
                  if (keyframe == currentFrame) {
                     int value = (trackData[currentPos] & 0xFF) + ((trackData[currentPos + 1] & 0xFF) << 8);
                     if (target != null) {
                        switch (value) {
                           case 0:
                              target.timer = (trackData[currentPos + 2] & 0xFF) + ((trackData[currentPos + 3] & 0xFF) << 8);
                              break;
                           case 1:
                              if ((target.flags & 0x10000) == 0) {
                                 target.flags |= 0x10000;
                              } else {
                                 target.flags &= ~0x10000;
                              }
                              break;
                           case 2:
                              target.markDead();
                              break;
                        }
                     }
                  }
                  currentPos += 4;
                  continue;
               case 34:
               case 35:
               case 36: {
                  // Only the current op is affected: lookupActor is reset as soon as its arguments
                  // are read, so a found actor does not carry over to later ops.
                  int uid = (trackData[currentPos] & 0xFF) + ((trackData[currentPos + 1] & 0xFF) << 8);
                  currentPos += 2;
                  if (this.target != null) {
                     lookupActor = this.target;
                  } else {
                     lookupActor = Game.findActor(uid);
                  }
                  break;
               }
               // 37-39 carry no uid and go straight to argument parsing.
               case 37:
               case 38:
               case 39:
                  break;
               // An unlisted opcode below 100 consumes only its own byte.
               default:
                  continue;
            }
            // Argument count cycles 1, 2, 3: 34 and 37 give 1, 35 and 38 give 2, 36 and 39 give 3;
            // the count also selects applyAction's mode.
            int argCount = ((varOpcode - 34) % 3) + 1;
            int action = -1;
            int value = -1;
            int duration = -1;
            if (argCount >= 1) {
               action = (trackData[currentPos] & 0xFF) + ((trackData[currentPos + 1] & 0xFF) << 8);
               currentPos += 2;
            }
            if (argCount >= 2) {
               value = (trackData[currentPos] & 0xFF) + ((trackData[currentPos + 1] & 0xFF) << 8);
               currentPos += 2;
            }
            if (argCount >= 3) {
               duration = (trackData[currentPos] & 0xFF) + ((trackData[currentPos + 1] & 0xFF) << 8);
               currentPos += 2;
            }
            if (lookupActor != null) {
               lookupActor = null;
            } else if (keyframe == currentFrame) {
               applyAction(action, value, duration, argCount);
               // Mode-3 action 2 without an actor uid may have stopped this player, which nulls
               // offsets, so the frame ends before they are touched.
               if (action == 2 && value <= 0) {
                  if (argCount == 3) {
                     return;
                  }
               }
            }

         }

         // Both branches advance the channel once its keyframe has arrived or passed; a future
         // keyframe leaves the position so the block is replayed next frame.
         if (keyframe == currentFrame) {
            offsets[t] = currentPos;
         } else if (keyframe < currentFrame) {
            offsets[t] = currentPos;
         }

         // Any channel with data left keeps the track alive.
         if (offsets[t] < trackData.length - 2) {
            finished = 0;
         }

         // Each frame covers 1/(frames left) of the remaining distance, and on the final frame the
         // divisor is 1, so the target is reached exactly. Example: scroll 0 toward 100 with
         // endFrame 4 at frame 0 moves 20, then 20 of the remaining 80 at frame 1.
         if (endFrame >= 0) {
            if (code == 0x01) {
               Game.scrollX += (deltaX - Game.scrollX) / (endFrame - currentFrame + 1);
               Game.scrollY += (deltaY - Game.scrollY) / (endFrame - currentFrame + 1);
            } else if (target != null) {
               // Actor positions keep 8 fractional bits, so they are shifted down to compare with
               // the target and the step is shifted back up.
               int stepX = (deltaX - (target.posX >> 8)) / (endFrame - currentFrame + 1);
               int stepY = (deltaY - (target.posY >> 8)) / (endFrame - currentFrame + 1);

               if (mirrored) {
                  this.lastDelta = stepX;
               }
               target.posX += stepX << 8;
               target.posY += stepY << 8;
            }
         }
      }
      // Stopping after the channel walk lets ops in the last blocks take effect first.
      if (finished != 0) {
         this.stop();
      }
      // A queued track replaces this run only after the frame completes, because start() would
      // swap offsets under the channel walk.
      if (queuedTrack != -1) {
         this.stop();
         this.play(queuedTrack);
         this.rewind();
      }

   }

   /**
    * Runs a script action; mode is the op's argument count (1-3) and each mode has its own table,
    * so one actionCode means different things per mode. Unlisted codes do nothing.
    */
   private void applyAction(int actionCode, int p1, int p2, int mode) {
      if (mode == 1) {
         switch (actionCode) {
            case 1:
               restartPending = true;
               return;
            case 2:
               Game.clearMenu();
               // Player velocity is zeroed only when this is the active script.
               if (Game.activeScript != null && Game.activeScript == this) {
                  Game.player.velX = 0;
                  Game.player.velY = 0;
                  return;
               }
               break;
            case 3:
               Game.toggleMenu();
               return;
            case 4:
               Game.player.leader = null;
               Game.player.resetMoveLimits();
               Game.player.phase = 1;
               Game.player.playAnim(0, -1);
               Game.setMode(1);
               Game.player.pendingJumps = -1;
               Game.pauseTimer = 0;
               return;
            case 5:
               Game.quickSave();
               return;
            case 6:
               Game.quickLoad();
               return;
            case 7:
               Game.player.patrolling = !Game.player.patrolling;
               return;
            case 8:
               Game.showStatus();
               return;
            case 9:
               Game.advance();
               return;
            case 10:
               hidden = !hidden;
               return;
            case 11:
               mirrored = !mirrored;
               return;
            case 12:
               waiting = true;
               return;
            case 14:
               // A type-5 leader is stopped before being detached; the message timer is cleared
               // either way.
               if (Game.player != null && Game.player.leader != null) {
                  if (Game.player.leader.type == 5) {
                     Game.player.leader.velX = 0;
                     Game.player.leader.velY = 0;
                  }
                  Game.player.leader = null;
               }
               Game.msgTimer = 0;
               return;
            case 16:
               Actor.alertLevel = 2;
               return;
            case 17:
               for (int i = 0; i < Game.actorCount; i++) {
                  if (Game.actors[i].type == 1 && Game.actors[i].phase == 54) {
                     Game.actors[i].randomizeTimers();
                  }
               }
               break;
            case 19:
               Game.player.velX = 0;
               Game.player.velY = 0;
               Game.player.stepX = 0;
               Game.player.stepY = 0;
               return;
            case 20:
               // Decrements params[11], floored at 0.
               Game.player.params[11]--;
               if (Game.player.params[11] <= 0) {
                  Game.player.params[11] = 0;
                  return;
               }
               break;
            case 21:
               if (Game.chaser != null) {
                  Game.chaser.params[0] = 1;
               }
               Game.chaser = null;
               return;
            case 22:
               Actor.cinematicPlaying = false;
               return;
            case 23:
               Game.ctrlFlags[0] = Game.ctrlFlags[1] = Game.ctrlFlags[2] = Game.ctrlFlags[3] = 0;
               break;
         }
         return;
      } else if (mode == 2) {
         switch (actionCode) {
            case 1:
               // p1 values 0, 1, 2, 3 map to modes 0, 1, 3, 6; other values leave the mode alone.
               if (p1 == 0) {
                  Game.setMode(0);
                  return;
               }
               if (p1 == 1) {
                  Game.setMode(1);
                  return;
               }
               if (p1 == 2) {
                  Game.setMode(3);
                  return;
               }
               if (p1 == 3) {
                  Game.setMode(6);
                  return;
               }
               break;
            case 2:
               // Example: p1 of -160 gives 160 * 240 / 320 = 120; viewY scales the other way, so
               // 120 gives 160.
               Game.viewX = Game.absDistance(p1) * 240 / 320;
               return;
            case 3:
               Game.viewY = Game.absDistance(p1) * 320 / 240;
               return;
            case 4:
               Game.player.takeDamage(null, p1, 0);
               return;
            case 7:
               Game.setMode(7);
               Game.setActorState(Game.findActor(p1), 40);
               Game.player.setState(38);
               Game.sceneLock = true;
               break;
            case 8:
               // Pairs with mode-1 action 21, which sets the chaser's params[0] back to 1 and
               // clears Game.chaser.
               Game.chaser = (Chaser) Game.findActor(p1);
               Game.chaser.params[0] = 0;
               return;
            default:
               break;
         }
         return;
      } else {
         if (mode == 3) {
            switch (actionCode) {
               case 0:
                  // Camera scrolls (actions 0 and 1) are dropped while skipping; coordinates are
                  // whole units shifted into 8-bit fixed point.
                  if (skipping) {
                     break;
                  }
                  Game.scrollCamera(p1 << 8, p2 << 8);
                  return;
               case 1:
                  if (skipping) {
                     break;
                  }
                  Game.scrollCamera(p1 << 8, p2 << 8);
                  return;
               // p1 > 0 targets an actor's own player: its old run is stopped unless it is this
               // player, then p2 > 0 starts the script with that id and p2 <= 0 removes the
               // player. p1 <= 0 stops the active script and, for p2 > 0, installs a new one and
               // resets Actor.alertLevel.
               case 2: {
                  if (p1 > 0) {
                     Actor a = Game.findActor(p1);
                     if (a != null) {
                        if (a == Game.chaser) {
                           Chaser.pauseOthers = false;
                        }
                        if (a.script != null) {
                           if (a.script != this) {
                              a.script.stop();
                           }
                        } else {
                           a.script = new ScriptPlayer();
                        }
                        if (p2 > 0) {
                           int trackIdx = findTrackIndex(p2);
                           // Restarting this player mid-frame would swap its offsets under
                           // update(), so the track is queued and started once the frame ends.
                           if (a.script == this) {
                              queuedTrack = trackIdx;
                           } else {
                              a.script.play(trackIdx);
                              a.script.rewind();
                           }
                        } else {
                           a.script = null;
                           return;
                        }
                     }
                  } else {
                     if (Game.activeScript != null) {
                        Game.activeScript.stop();
                        Game.activeScript = null;
                     }
                     if (p2 > 0) {
                        Game.activeScript = new ScriptPlayer();
                        int trackIdx = findTrackIndex(p2);
                        Game.activeScript.play(trackIdx);
                        Game.activeScript.rewind();
                        Actor.alertLevel = 0;
                        return;
                     }
                  }
               }
               break;
               case 4:
                  return;
               case 10:
                  Actor.cinematicTimer = p1 * 1000;
                  Actor.cinematicPlaying = true;
                  return;
               case 12: {
                  Actor a = Game.findActor(p1);
                  if (a != null) {
                     if (a.bubble != null) {
                        a.bubble.reset();
                        a.bubble = null;
                     }
                  } else {
                     return;
                  }
                  return;
               }
               case 13:
                  Actor a = Game.findActor(p1);
                  if (a != null && a.type == 11) {
                     a.setBoost(p2);
                  } else {
                     return;
                  }
                  return;
               case 14:
                  a = Game.findActor(p1);
                  if (a != null && a.type == 11 && !Actor.isBusy(a)) {
                     a.velX = p2 << 8;
                     a.phase = 15;
                  } else {
                     return;
                  }
                  return;
               case 15:
                  a = Game.findActor(p1);
                  if (a != null && a.type == 11) {
                     // Clamps p2 to 0 or 1.
                     if (p2 > 1) {
                        p2 = 1;
                     } else if (p2 < 0) {
                        p2 = 0;
                     }
                     a.params[23] = p2;
                  } else {
                     return;
                  }
                  return;
               case 16:
                  a = Game.findActor(p1);
                  if (a != null && a.type == 5) {
                     a.params[7] = 0;
                     a.phase = 7;
                  } else {
                     return;
                  }
                  return;
               case 17: {
                  a = Game.findActor(p1);
                  if (a != null && a.type == 8) {
                     a.params[16] = p2;
                  } else {
                     return;
                  }
                  return;
               }
               case 18:
                  a = Game.findActor(p1);
                  if (a != null && a.type == 8) {
                     a.params[8] = p2;
                     a.params[17] = p2;
                  } else {
                     return;
                  }
                  return;
               case 19:
                  Game.panCamera(p1 << 8, p2 << 8);
                  return;
               case 20:
                  a = Game.findActor(p1);
                  if (a != null && a.type == 1) {
                     a.params[30] = p2;
                  } else {
                     return;
                  }
                  return;
               case 21:
                  a = Game.findActor(p1);
                  if (a != null && a.type == 11) {
                     if ((a.flags & 0x10) != 0) {
                        // Moves screenX toward 40 by at most 13 per action. Example: 60 gives dx
                        // 20 and becomes 47; 45 gives dx 5 and snaps to 40. Only actors with flag
                        // 0x10 move, swapping 0x10 for 8; phase 17 is set either way.
                        int dx = a.screenX - 40;
                        if (Game.absDistance(dx) < 13) {
                           a.screenX = 40;
                        } else if (dx > 0) {
                           a.screenX -= 13;
                        } else {
                           a.screenX += 13;
                        }
                        a.updateWorldPos();
                        a.flags &= 0xFFFFFFEF;
                        a.flags |= 8;
                     }
                     a.phase = 17;
                  } else {
                     return;
                  }
                  return;
               case 22: {
                  a = Game.findActor(p1);
                  if (a != null) {
                     switch (a.type) {
                        case 0:
                           // Damage is capped one below params[2] for type 0 and params[9] for
                           // type 1: with params[2] of 10, a p2 of 15 becomes 9. Other types take
                           // p2 unchanged.
                           if (p2 >= a.params[2]) {
                              p2 = a.params[2] - 1;
                           }
                           a.applyDamage(a, p2, 2, 0, 0, 1);
                           return;
                        case 1:
                           if (p2 >= a.params[9]) {
                              p2 = a.params[9] - 1;
                           }
                           a.applyDamage(a, p2, 2, 0, 0, 0);
                           return;
                        default:
                           a.applyDamage(a, p2, 0, 0, 0, -1);
                           return;
                     }
                  }
                  return;
               }
               case 23:
                  a = Game.findActor(p1);
                  if (a != null && a.type == 11) {
                     a.velX = 0;
                     a.velY = 0;
                     a.params[5] = 0;
                     a.wayPoint = Actor.findWayPoint(a.params[8]);
                     a.flags &= 0xFFFFFFEF;
                     a.flags |= 8;
                     a.phase = 16;
                  } else {
                     return;
                  }
                  return;
               case 24:
                  a = Game.findActor(p1);
                  if (a != null && a.type == 5) {
                     Game.cameraTarget = a;
                  } else {
                     return;
                  }
                  return;
               case 25: {
                  a = Game.findActor(p1);
                  if (a != null) {
                     a.phase = p2;
                  }
                  break;
               }
               case 26:
                  a = Game.findActor(p1);
                  if (a != null && a.type == 11) {
                     a.params[1] = p2;
                  } else {
                     return;
                  }
                  return;
            }
         }
         return;
      }
   }

   /**
    * Runs one extended opcode whose arguments start at offset and returns its byte length for the
    * caller to skip. Most opcodes act only on the keyframe; 110 also runs on earlier frames while
    * a choice is pending.
    */
   private int executeOpcode(int opcode, byte[] track, int offset, int step, int keyFrame) {
      int bytes = Game.opcodeLength(opcode);
      // && binds tighter than ||, so this reads (choiceIndex >= 0 && opcode == 110) || step ==
      // keyFrame.
      if (choiceIndex >= 0 && opcode == 110 || step == keyFrame) {
         switch (opcode) {
            case 100: {
               short uid = (short) ((track[offset] & 0xFF) + (((track[offset + 1]) & 0xFF) << 8));
               offset += 2;
               short prop = (short) ((track[offset] & 0xFF) + (((track[offset + 1]) & 0xFF) << 8));
               offset += 2;
               short value = (short) ((track[offset] & 0xFF) + (((track[offset + 1]) & 0xFF) << 8));
               Actor a = Game.findActor(uid);
               if (a != null) {
                  setProperty(a, prop, value);
               }
               break;
            }
            case 102: {
               short uid = (short) ((track[offset] & 0xFF) + (((track[offset + 1]) & 0xFF) << 8));
               offset += 2;
               boolean top = (track[offset] & 0xFF) == 0x01;
               offset++;
               short param2 = (short) ((track[offset] & 0xFF) + (((track[offset + 1]) & 0xFF) << 8));
               offset += 2;
               short description = (short) ((track[offset] & 0xFF) + (((track[offset + 1]) & 0xFF) << 8));
               offset += 2;
               short param4 = (short) ((track[offset] & 0xFF) + (((track[offset + 1]) & 0xFF) << 8));
               Actor a = Game.findActor(uid);

               if (a != null) {
                  if (a.bubble != null) {
                     a.bubble.reset();
                     a.bubble = null;
                  }
                  // An actor's existing bubble is reset and replaced; without an actor the global
                  // Game.dialogue is replaced instead, and while skipping the old one is only
                  // cleared.
                  a.bubble = new DialogueNode();
                  a.bubble.start(a, Game.textRenderers[4], top, param2, description, param4);
               } else {
                  if (Game.dialogue != null) {
                     Game.dialogue.reset();
                     DialogueNode.clearSprites();
                     Game.dialogue = null;
                  }
                  if (!skipping) {
                     Game.dialogue = new DialogueNode();
                     Game.dialogue.start(null, Game.textRenderers[4], top, param2, description, param4);
                  }
               }
               break;
            }
            case 103: {
               short uid = (short) ((track[offset] & 0xFF) + (((track[offset + 1]) & 0xFF) << 8));
               Actor a = Game.findActor(uid);
               // Only a type-5 actor becomes the player's leader and partner and moves the player
               // to phase 72.
               if (a != null && a.type == 5) {
                  Game.player.leader = a;
                  Game.player.partner = a;
                  Game.player.phase = 72;
               }
               break;
            }
            case 105: {
               short uid = (short) ((track[offset] & 0xFF) + (((track[offset + 1]) & 0xFF) << 8));
               offset += 2;
               short val = (short) ((track[offset] & 0xFF) + (((track[offset + 1]) & 0xFF) << 8));
               Actor a = Game.findActor(uid);
               // For a type-0 actor, val 1 sets the player's scriptControlled and any other value
               // clears it; a type-8 actor stores val in params[13].
               if (a != null && a.type == 0) {
                  Game.player.scriptControlled = val == 1;
               } else if (a != null && a.type == 8) {
                  a.params[13] = val;
               }
               break;
            }
            case 106: {
               short idx = (short) ((track[offset] & 0xFF) + (((track[offset + 1]) & 0xFF) << 8));
               offset += 2;
               short val = (short) ((track[offset] & 0xFF) + (((track[offset + 1]) & 0xFF) << 8));
               // idx 1 enables slow motion with val; any other idx clears it.
               if (idx == 1) {
                  Game.setSlowMotion(val);
               } else {
                  Game.clearSlowMotion();
               }
               break;
            }
            case 107: {
               short enable = (short) ((track[offset] & 0xFF) + (((track[offset + 1]) & 0xFF) << 8));
               offset += 2;
               short uid = (short) ((track[offset] & 0xFF) + (((track[offset + 1]) & 0xFF) << 8));
               if (enable == 1) {
                  Actor a = Game.findActor(uid);
                  // With enable not 1, or after a match, the focus is set or cleared; a
                  // non-matching actor leaves Game.focusEvent as it was.
                  if (a != null && a.type == 104 && a.params[2] == 8) {
                     Game.focusEvent = a;
                     // Bounds are fixed point; params[11] becomes the bounds' midpoint x minus 160
                     // and params[12] the bottom edge minus 240. Example: bounds[0] 100 << 8 and
                     // bounds[2] 300 << 8 give (400 >> 1) - 160 = 40.
                     int top = (a.bounds[3] >> 8) - 240;
                     a.params[12] = top;
                     a.params[11] = (a.bounds[2] + a.bounds[0] >> 8 >> 1) - 160;
                  }
                  break;
               }
               Game.focusEvent = null;
               break;
            }
            case 108: {
               short uid = (short) ((track[offset] & 0xFF) + (((track[offset + 1]) & 0xFF) << 8));
               offset += 2;
               short state = (short) ((track[offset] & 0xFF) + (((track[offset + 1]) & 0xFF) << 8));
               Actor a = Game.findActor(uid);
               if (a != null) {
                  Game.setActorState(a, state);
               }
               break;
            }
            case 109: {
               int index = (track[offset] & 0xFF) + (((track[offset + 1]) & 0xFF) << 8);
               choiceIndex = index;

               // Example: choiceIndex 2 gives 1 << 2 = 4, which the list below widens to 0x404.
               bitMask = 1 << choiceIndex;
               // The three attachment bases used by the prompt, 0x4F, 0x59 and 0x63, are 10 apart,
               // matching the choiceIndex < 10 check; each attachment is pinned at screen (160,
               // 120).
               if (Game.player.attachObject(0x4F + choiceIndex, Game.player.posX, Game.player.posY)) {
                  Game.player.markAttached();
                  Actor att = Game.player.attachment;
                  att.screenX = 160;
                  att.screenY = 120;
                  att.updateWorldPos();
               }
               chosen = false;
               skipped = false;
               // some choice keys also accept a second key code
               bitMask = bitMask == 4 ? 0x404 : bitMask;
               bitMask = bitMask == 0x100 ? 0x900 : bitMask;
               bitMask = bitMask == 0x10 ? 0x1010 : bitMask;
               bitMask = bitMask == 0x40 ? 0x2040 : bitMask;
               bitMask = bitMask == 0x20 ? 0x4020 : bitMask;
               break;
            }
            case 110: {

               int optionA = (track[offset] & 0xFF) + (((track[offset + 1]) & 0xFF) << 8);
               offset += 2;
               int optionB = (track[offset] & 0xFF) + (((track[offset + 1]) & 0xFF) << 8);

               // Re-attaches the prompt object every frame until an outcome is set.
               if (!chosen && !skipped && choiceIndex >= 0) {
                  Actor player = Game.player;
                  if (player.attachObject(0x4F + choiceIndex, player.posX, player.posY)) {
                     player.markAttached();
                  }
                  Actor attachment = player.attachment;
                  attachment.screenX = 160;
                  attachment.screenY = 120;
                  attachment.updateWorldPos();
               }

               // Input counts only before the keyframe; the accepted mask is tested before the
               // 32766 mask, so a correct key wins when both are down.
               if (step < keyFrame && choiceIndex < 10 && !chosen && !skipped) {

                  if (Game.isPressed(bitMask) || Game.isHeld(bitMask)) {
                     chosen = true;
                     if (Game.player.attachObject(0x63 + choiceIndex, Game.player.posX, Game.player.posY)) {
                        Game.player.markAttached();
                     }
                     Game.player.attachment.screenX = 160;
                     Game.player.attachment.screenY = 120;
                     Game.player.attachment.updateWorldPos();
                  } else if (Game.isHeld(32766)) {
                     skipped = true;
                     if (Game.player.attachObject(0x59 + choiceIndex, Game.player.posX, Game.player.posY)) {
                        Game.player.markAttached();
                     }
                     Game.player.attachment.screenX = 160;
                     Game.player.attachment.screenY = 120;
                     Game.player.attachment.updateWorldPos();
                  }
               }

               // At the keyframe the attachment is released and the outcome picks a script:
               // optionA if chosen, otherwise optionB, whether a wrong key was pressed or time ran
               // out. Ids outside 1-59999 start nothing.
               if (step == keyFrame) {
                  Game.player.markReleased();

                  if (chosen) {
                     if (optionA > 0 && optionA < 60000) {
                        if (Game.activeScript != null) {
                           Game.activeScript.stop();
                           Game.activeScript = null;
                        }
                        choiceIndex = -1;
                        Game.activeScript = new ScriptPlayer();
                        int trackIdx = findTrackIndex(optionA);
                        Game.activeScript.play(trackIdx);
                        Game.activeScript.rewind();
                        Actor.alertLevel = 0;
                     }
                  } else if (optionB > 0 && optionB < 60000) {

                     if (Game.activeScript != null) {
                        Game.activeScript.stop();
                        Game.activeScript = null;
                     }
                     choiceIndex = -1;
                     Game.activeScript = new ScriptPlayer();
                     int trackIdx = findTrackIndex(optionB);
                     Game.activeScript.play(trackIdx);
                     Game.activeScript.rewind();
                     Actor.alertLevel = 0;
                  }
               }
               break;
            }
            case 111: {
               short uid = (short) ((track[offset] & 0xFF) + (((track[offset + 1]) & 0xFF) << 8));
               offset += 2;
               short animIdx = (short) ((track[offset] & 0xFF) + (((track[offset + 1]) & 0xFF) << 8));
               offset += 2;
               short textIdx = (short) ((track[offset] & 0xFF) + (((track[offset + 1]) & 0xFF) << 8));
               Actor a = Game.findActor(uid);
               if (a != null) {
                  a.startSpeech(animIdx, textIdx);
               }
               break;
            }
            case 112: {
               int opA = (track[offset] & 0xFF) + (((track[offset + 1]) & 0xFF) << 8);
               offset += 2;
               int opB = (track[offset] & 0xFF) + (((track[offset + 1]) & 0xFF) << 8);
               // Opening the menu halts script advance at the top of update() until the player
               // confirms an option.
               optionAId = opA;
               optionBId = opB;
               menuActive = true;
               break;
            }
            case 114: {
               int val = (track[offset] & 0xFF) + ((track[offset + 1] & 0xFF) << 8);
               Game.playSound(val);
               break;
            }
            case 115: {
               boolean v = (track[offset] & 0xFF) == 0x01;
               offset++;
               short p1 = (short) ((track[offset] & 0xFF) + (((track[offset + 1]) & 0xFF) << 8));
               offset += 2;
               short p2 = (short) ((track[offset] & 0xFF) + (((track[offset + 1]) & 0xFF) << 8));
               offset += 2;
               short p3 = (short) ((track[offset] & 0xFF) + (((track[offset + 1]) & 0xFF) << 8));
               // While skipping, the wipe parameters are read but not stored.
               if (!skipping) {
                  Game.wipeX = p1;
                  Game.wipeY = p2;
                  Game.wipeSpeed = p3;
                  Game.wipeReverse = v;
               }
               break;
            }
            case 116: {
               Game.restartGame();
               break;
            }
         }
      }

      return bytes;
   }

   /**
    * Target of opcode 100: prop 0 sets the timer, prop 1 edits flags by a value code, prop 2 marks
    * the actor dead; other props do nothing.
    */
   private static void setProperty(Actor actor, int prop, int value) {
      switch (prop) {
         case 0:
            actor.timer = value;
            return;
         case 1:
            // Values: 0 toggles 0x10000, 1 toggles 0x20 and 0x10 independently, 2 toggles 0x20, 3
            // clears 0x20 and 0x10 and sets 8 and 4, 4 toggles 0x10, 5 clears 0x20, 6 sets 0x20.
            switch (value) {
               case 0:
                  if ((actor.flags & 0x10000) == 0) {
                     actor.flags |= 0x10000;
                  } else {
                     actor.flags &= 0xFFFEFFFF;
                  }
                  break;
               case 1:
                  if ((actor.flags & 0x20) == 0) {
                     actor.flags |= 0x20;
                  } else {
                     actor.flags &= ~0x20;
                  }
                  if ((actor.flags & 0x10) == 0) {
                     actor.flags |= 0x10;
                  } else {
                     actor.flags &= ~0x10;
                  }
                  break;
               case 2:
                  // When 0x20 is clear this falls through to case 6 and sets it, making value 2 a
                  // toggle.
                  if ((actor.flags & 0x20) != 0) {
                     actor.flags &= 0xFFFFFFDF;
                     break;
                  }
               case 6:
                  actor.flags |= 0x20;
                  return;
               case 3:
                  actor.flags &= 0xFFFFFFDF;
                  actor.flags &= 0xFFFFFFEF;
                  actor.flags |= 8;
                  actor.flags |= 4;
                  break;
               case 4:
                  if ((actor.flags & 0x10) == 0) {
                     actor.flags |= 0x10;
                  } else {
                     actor.flags &= 0xFFFFFFEF;
                  }
                  break;
               case 5:
                  actor.flags &= 0xFFFFFFDF;
                  return;
               default:
                  break;
            }
            return;
         case 2:
            actor.markDead();
            break;
      }

   }

   /**
    * Set by mode-1 action 1; stop() sees it and restarts the same track from frame 0 instead of
    * ending.
    */
   private boolean restartPending;

   /**
    * Paints the two-option menu; it reads menuActive from Game.activeScript rather than this
    * player, so it draws nothing unless the active script has a menu open.
    */
   final void draw(Graphics graphics) {
      if (Game.activeScript.menuActive == false) {
         return;
      }

      Game.textRenderers[4].setStyle(3);

      // The selected option passes 74 instead of 73 to the sprite draw and drops its label to y
      // 122; the other stays at 73 and y 118. Option A sits at x 100 with string 6, option B at x
      // 220 with string 7.
      int dx = 0;
      int dy = -2;
      if (this.selection == 0) {
         dx = 1;
         dy = 2;
      }
      Game.sprites[4].draw(graphics, dx + 73, 0, 100, 120, 0);
      Game.textRenderers[4].drawString(graphics, Game.getString(6), 100, dy + 120, 3);

      dx = 0;
      dy = -2;
      if (this.selection == 1) {
         dx = 1;
         dy = 2;
      }
      Game.sprites[4].draw(graphics, dx + 73, 0, 220, 120, 0);
      Game.textRenderers[4].drawString(graphics, Game.getString(7), 220, dy + 120, 3);
   }
}
