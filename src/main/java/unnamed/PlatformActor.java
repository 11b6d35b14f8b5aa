/*
 * Simulates an input-driven actor on a grid of 40960-unit cells. updateActor turns edge-triggered
 * inputs into key fields and derives the allowed actions from a numeric state. It runs those
 * actions, moves six collision points through moveWithCollision, then settles falls, regeneration
 * and the pose. Scripted moves start in moveTo and advance in stepMove; timed actions start in
 * startTimedAction and tick in tickTimedAction; both end by entering a chosen state. Every block
 * ORs pose bits into flags, and selectPose plays the animation for the highest bit. spawnAt must
 * run before updateActor because it builds the point arrays, and load supplies the sprite set that
 * poses and drawing need.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class PlatformActor extends Camera {
   /**
    * Reset to -1 at the start of every updateActor, so the effect, facing and landing checks that
    * read it see a target only when setTargetId was called during that same update.
    */
   private int targetId;
   private int screenX;
   private int screenY;
   private int moveTargetX;
   private int moveTargetY;
   /**
    * Downward movement summed while in states 2 or 3; it is read on landing to decide turning,
    * damage and a health reset, then cleared.
    */
   private int travelDistance;
   /**
    * Velocities are in position units per 1000 ticks: each update moves velocity / 1000 *
    * deltaTicks, dividing first, so 204800 over 40 ticks gives 204 * 40 = 8160 units.
    */
   private int velocityX;
   private int velocityY;
   private int jumpTimer;
   private int idleTime;
   private int health;
   /**
    * Six x samples of the collision box, kept in step with yPositions; index 0 is the reference
    * corner, and screenX and screenY are always rebuilt as that corner plus 12288 and 22528, half
    * of the 24576 by 45056 box.
    */
   private int[] xPositions;
   private int[] yPositions;
   /**
    * Y of point 2 when the last state 3 began; state 3 keeps gravity on only once point 2 is back
    * at or below it.
    */
   private int charge;
   /**
    * Ticks spent in state 3 or 13, zeroed by setState for those states; the attack and
    * vertical-speed timing of both states counts from it.
    */
   private int stateFrames;
   private boolean hitFlag;
   private boolean pendingHit;
   private boolean inAir;
   /**
    * Ticks since the last jump began; a jump needs more than 600.
    */
   private int timer;
   private TileMap spriteSet;
   private AnimPlayer animPlayer;
   private int baseFrame;
   /**
    * Numeric state driving which abilities resetStateFlags enables and which branch of
    * updateActor's switch runs.
    */
   private int state;
   /**
    * True while the box is full height (45056). A down press under canTurn rebuilds it at 22528
    * and clears this; snapToGround and the stand-up block restore it.
    */
   private boolean grounded;
   /**
    * Armed when a hold passes 150 ticks; in state 0 it drives the 400-tick slide after release,
    * and together with idleFrames it gates the one-cell step in state 13.
    */
   private boolean idleReady;
   private int idleFrames;
   /**
    * Pose bit last chosen by selectPose; the frame-driven branch of stepMove advances only while
    * this equals moveFlags.
    */
   private int moveMode;
   /**
    * Pose request bits gathered during one update, starting from 1; selectPose keeps only the
    * highest.
    */
   private int flags;
   private int holdFrames;
   private boolean facingRight;
   /**
    * Per-cell condition flags read by index; the array is recreated just before each
    * moveWithCollision call, and the next update reads what was recorded after that.
    */
   private boolean[] triggers;
   private boolean canMove;
   private boolean canTurn;
   private boolean canHold;
   /**
    * Copy of !grounded taken in resetStateFlags, so later blocks know the box shape as it was
    * before this update's stand-up or crouch.
    */
   private boolean airborne;
   private boolean canCarry;
   private boolean scrolling;
   private boolean canFlip;
   private boolean canSpecial;
   private boolean canRoll;
   private boolean canAttack;
   private boolean canPush;
   /**
    * Key fields the state logic acts on; updateActor may force them while controlsSuspended is on,
    * and they keep their last values while inputLocked holds.
    */
   private boolean keyJump;
   private boolean keyDown;
   private boolean keyLeft;
   private boolean keyRight;
   private boolean keyAttack;
   private boolean keyUse;
   /**
    * Raw press readings of the current update, copied into the key fields unless input is locked.
    */
   private boolean jumpPressed;
   private boolean downPressed;
   private boolean leftPressed;
   private boolean rightPressed;
   private boolean attackPressed;
   private boolean usePressed;
   private int counter;
   private boolean inputLocked;
   /**
    * Forced-run mode toggled by toggleFacing: horizontal keys follow facingFlipped, and jump or
    * down are chosen automatically in states 5 and 1.
    */
   private boolean controlsSuspended;
   /**
    * Set in forced-run mode when a trial rise from the short box is blocked, so the actor stands
    * at the first chance without a jump press.
    */
   private boolean wasBlocked;
   /**
    * Set when the actor drops or slides down into a cell; in forced-run mode it makes state 5
    * choose down instead of jump, and at zero health it selects the 2097152 action.
    */
   private boolean hasTether;
   /**
    * Set to true by the trigger-6 move and false by the down move under canTurn; in forced-run
    * mode it makes state 1 press jump when true and down when false.
    */
   private boolean preferLeft;
   /**
    * Forced-run direction: true holds keyLeft, false holds keyRight. toggleFacing copies
    * facingRight here, and the end of a flipping state 13 move toggles it.
    */
   private boolean facingFlipped;
   private int riseTime;
   /**
    * For velocity-driven moves this holds the target; for frame-driven moves it holds the corner
    * where the move began.
    */
   private int moveStartX;
   private int moveStartY;
   private int moveStep;
   private int moveDeltaX;
   private int moveDeltaY;
   private boolean moveFacingRight;
   private boolean moveFacingUp;
   private boolean moveUseCurrent;
   private int moveFlags;
   private int moveSpeedX;
   private int moveSpeedY;
   private int moveNextState;
   private boolean moveFlipFacing;
   private boolean moveKeepVelocity;
   private int actionTimer;
   private int actionFlags;
   private int actionNextState;
   private int actionDuration;
   private int actionForce;
   private int actionVelocityX;
   private boolean actionAllowPush;
   private boolean flagged;
   /**
    * Only guards x: unless some block drove velocityX this update, updateActor zeroes it before
    * moving, while velocityY persists for gravity.
    */
   private boolean velocityDirty;
   private boolean climbUp;
   /**
    * Ticks until the next one-point health regain; setHealth pushes it to 5000 whenever health
    * drops.
    */
   private int autoDamageTimer = 100;
   private boolean invincible;
   private boolean hidden;

   /**
    * Switches forced-run mode on or off and records the current facing, which then decides whether
    * updateActor holds keyLeft or keyRight.
    */
   public void toggleFacing() {
      this.controlsSuspended = !this.controlsSuspended;
      this.facingFlipped = this.facingRight;
   }

   public boolean isInputSuspended() {
      // Either flag counts; note that a locked actor keeps its old key values rather than clearing
      // them.
      return this.controlsSuspended || this.inputLocked;
   }

   /**
    * Gives full health, loads the sprite set from the two resources and shows pose 1 in state 0.
    * It does not build the collision points, so spawnAt is still needed before updateActor.
    */
   public final void load() {
      this.health = 100;
      this.setSpriteSet(TileMap.load("/Wesley.uspac", "/Wesley.png", null));
      this.facingRight = false;
      this.setState(0);
      this.selectPose(1, 0, this.facingRight, this.facingRight);
   }

   /**
    * Rebuilds the box with its reference corner at (x - 12288, y - 22528) and reads screenX and
    * screenY back from point 0 plus the half sizes. With init false only the box, triggers and
    * input state are reset while velocities, timers and idle state carry over.
    */
   public final void spawnAt(int x, int y, boolean init) {
      if(init) {
         this.wasBlocked = false;
         // 150 ticks until the first one-point health regain.
         this.autoDamageTimer = 150;
      }

      this.grounded = true;
      this.hasTether = false;
      int baseX = x - 12288;
      int baseY = y - 22528;
      this.xPositions = new int[6];
      this.yPositions = new int[6];
      this.fillQuad(this.xPositions, this.yPositions, baseX, baseY, 24576, 45056);
      this.screenX = this.xPositions[0] + 12288;
      this.screenY = this.yPositions[0] + 22528;
      if(init) {
         this.velocityX = 0;
         this.velocityY = 0;
         this.jumpTimer = 0;
         this.idleTime = 0;
         this.idleReady = false;
         // 601 is one past the 600 that the jump check requires, so a jump is allowed on the first
         // update.
         this.setTimer(601);
      }

      // A fresh all-false triggers array, so no condition recorded before the respawn carries
      // over.
      this.triggers = new boolean[16];
      this.holdFrames = 0;
      this.inputLocked = false;
      this.controlsSuspended = false;
      // load may not have run yet, and selectPose needs the sprite set to build its animation
      // player.
      if(this.spriteSet != null) {
         this.selectPose(1, 0, this.facingRight, this.facingRight);
      }

   }

   /**
    * Clears only the acted-on key fields; with input unlocked the next updateActor overwrites them
    * from the triggers, so this matters mostly while inputLocked keeps them frozen.
    */
   public final void clearInputFlags() {
      this.keyUse = false;
      this.keyAttack = false;
      this.keyDown = false;
      this.keyLeft = false;
      this.keyRight = false;
      this.keyJump = false;
   }

   /**
    * While locked, updateActor stops refreshing the key fields, so they keep whatever they last
    * held; pair with clearInputFlags to leave the actor without input.
    */
   public final void lockInput() {
      this.inputLocked = true;
   }

   public final void unlockInput() {
      this.inputLocked = false;
   }

   public final void checkInputLock() {
      if(!this.inputLocked) {
         ;
      }
   }

   /**
    * Runs one step of deltaTicks: read input, derive abilities from the state, apply each ability
    * in a fixed order, move with collision, then settle landing, regeneration and pose. Later
    * blocks see state changes made by earlier ones within the same call, so reordering them
    * changes behaviour.
    */
   public final void updateActor(int deltaTicks) {
      this.targetId = -1;
      // Zero ticks does nothing at all, not even the animation; targetId has still been cleared.
      if(deltaTicks == 0) {
         return;
      }

      if(this.getAnimPlayer() != null) {
         this.getAnimPlayer().update(deltaTicks);
      }

      // State 6 only animates: no input, movement or pose change happens.
      if(this.state == 6) {
         return;
      }

      // Falls with gravity only, ignoring input and collision, until the actor is more than
      // getPlayAreaHeight() pixels below getLimitY().
      if(this.state == 19) {
         if(this.scaleToUnits(this.getYPositions()[0]) - this.getLimitY() > this.getPlayAreaHeight()) {
            this.changeState(3);
            return;
         }

         // Over 40 ticks velocityY grows by 52400, capped at 2621440 like the gravity block
         // further down, and the step is velocityY / 1000 * 40; all six points shift together
         // without collision.
         this.velocityY += 1310 * deltaTicks;
         this.velocityY = Math.min(2621440, this.velocityY);
         int fallStep = this.velocityY / 1000 * deltaTicks;

         for(int i = 0; i < 6; ++i) {
            this.yPositions[i] += fallStep;
         }

         this.screenY = this.yPositions[0] + 22528;
         return;
      }

      // A press counts only while the trigger is active and not latched, as reported by the base
      // class.
      this.jumpPressed = this.isTriggered(15) && !this.hasLatched(15);
      this.downPressed = this.isTriggered(16) && !this.hasLatched(16);
      this.leftPressed = this.isTriggered(17) && !this.hasLatched(17);
      this.rightPressed = this.isTriggered(18) && !this.hasLatched(18);
      this.attackPressed = this.isTriggered(14) && !this.hasLatched(14);
      this.usePressed = this.isTriggered(10) && !this.hasLatched(10);
      if(!this.inputLocked) {
         this.keyJump = this.jumpPressed;
         this.keyDown = this.downPressed;
         this.keyLeft = this.leftPressed;
         this.keyRight = this.rightPressed;
         this.keyAttack = this.attackPressed;
         this.keyUse = this.usePressed;
         // Forced run: horizontal direction follows facingFlipped; in state 5 the actor drops if
         // it arrived with a tether and otherwise jumps, and in state 1 preferLeft chooses jump or
         // down.
         if(this.controlsSuspended) {
            if(this.facingFlipped) {
               this.keyLeft = true;
               this.keyRight = false;
            } else {
               this.keyRight = true;
               this.keyLeft = false;
            }

            if(this.state == 5) {
               if(this.hasTether) {
                  this.hasTether = false;
                  this.keyDown = true;
                  this.keyJump = false;
               } else {
                  this.keyJump = true;
                  this.keyDown = false;
               }
            } else if(this.state == 1) {
               this.keyJump = this.preferLeft;
               this.keyDown = !this.preferLeft;
            }
         }
      }

      // Requests start from bit 1, the lowest pose, so highestFreeBit always finds a bit and any
      // later request wins.
      this.flags = 0;
      this.addFlags(1);
      // Point 2's cell and the one beside it; if neither is blocked for mask 1024, trigger 6 is
      // dropped now instead of waiting for the next collision pass.
      int midCol = this.xPositions[2] / 40960;
      int midRow = this.yPositions[2] / 40960;
      if(!this.isBlocked(midCol, midRow, 1024) && !this.isBlocked(midCol + 1, midRow, 1024)) {
         this.getTriggers()[6] = false;
      }

      // Abilities for this update come from the state as it stands here; a state entered later in
      // this call gets its abilities on the next update.
      this.resetStateFlags(false);
      int extraX = 0;
      int extraY = 0;
      int heldLeft = 0;
      int heldRight = 0;
      this.velocityDirty = false;
      this.setTimer(this.getTimer() + deltaTicks);
      // Parsed as (state != 8 and trigger 10) or trigger 9. When the matching side cell is
      // blocked, velocity is zeroed and a velocity-driven move snaps the box into the cell, ending
      // in state 5.
      if(this.state != 8 && this.getTriggers()[10] || this.getTriggers()[9]) {
         int col = this.xPositions[1] / 40960;
         int row = this.yPositions[0] / 40960;
         boolean canLeft = this.isBlocked(col - 1, row, 64) && this.getTriggers()[9];
         boolean canRight = this.isBlocked(col + 1, row, 128) && this.getTriggers()[10];
         if(canLeft || canRight) {
            // For col 3 and row 2: canLeft gives x = 122880 + 1 = 122881, otherwise 122880 + 16383
            // = 139263; y is the last unit of the next row, 3 * 40960 - 1 = 122879.
            this.moveTargetX = col * 40960 + (canLeft?1:16383);
            this.moveTargetY = (row + 1) * 40960 - 1;
            this.velocityY = 0;
            this.velocityX = 0;
            this.moveTo(this.moveTargetX, this.moveTargetY, this.facingRight, false, 128, 204800, 225280, 5, false, false, false);
         }
      }

      // idleFrames equals deltaTicks only on the update after it was restarted and counted once,
      // so this fires at most once per hold. It needs no wall ahead (triggers 2 and 3) but trigger
      // 11 or 12 on the facing side, and never happens on map 77.
      if(this.idleFrames == deltaTicks && this.grounded && (this.state == 0 && this.idleReady || this.state == 11) && (this.facingRight && !this.getTriggers()[2] && this.triggers[11] || !this.facingRight && !this.getTriggers()[3] && this.triggers[12]) && this.getMapId() != 77) {
         int row = this.yPositions[2] / 40960;
         // One cell above point 2's row, last unit. The frame-driven move over the 16777216
         // animation in state 13 shifts x by one cell while y arcs up and back, and facing flips
         // at the end.
         this.moveTargetY = row * 40960 - 40960 - 1;
         this.moveTo(this.xPositions[0] + (this.facingRight?40960:-40960), this.moveTargetY, this.facingRight, false, 16777216, 204800, 225280, 0, true, false, true);
         this.setState(13);
      }

      // Trigger 13 (not facing right) or 14 (facing right) places the box on a cell diagonal and
      // enters state 17, whose end chains into a longer diagonal move.
      if(this.canPush) {
         if(this.triggers[13] && !this.facingRight) {
            int offsetX = 40960 - this.xPositions[1] % 40960;
            int offsetY = 40960 - this.yPositions[1] % 40960;
            // The new y gives point 1 the same offset within its cell as its x offset: x offset
            // 30000 and y offset 10000 move y by 30960 - 10960 = 20000, giving 30000.
            if(this.xPositions[1] % 40960 >= this.yPositions[1] % 40960) {
               this.moveTo(this.xPositions[0], this.yPositions[0] + (offsetY - offsetX), this.facingRight, false, 16, 204800, 204800, 0, false, false, false);
               this.setState(17);
               this.climbUp = true;
            }
         } else if(this.triggers[14] && this.facingRight) {
            int offsetX = this.xPositions[0] % 40960;
            int offsetY = this.yPositions[0] % 40960;
            // Here point 0's new y offset becomes 40960 minus its x offset: offsets 10000 and 5000
            // move y down by 25960, to 30960.
            if(offsetX + offsetY < 40960) {
               this.moveTo(this.xPositions[0], this.yPositions[0] + (40960 - offsetX - offsetY), this.facingRight, false, 16, 204800, 204800, 0, false, false, false);
               this.setState(17);
               this.climbUp = false;
            }
         }
      }

      switch(this.state) {
      case 3:
         // A wall ahead in state 3 turns the jump into a climb onto the row above, ending in state
         // 5.
         if(this.facingRight && this.getTriggers()[2] || !this.facingRight && this.getTriggers()[3]) {
            int row = this.yPositions[2] / 40960;
            int col = this.xPositions[2] / 40960;
            this.moveTargetY = row * 40960 - 40960 - 1;
            this.moveTargetX = col * 40960 + (this.facingRight?1:16383);
            this.moveTo(this.moveTargetX, this.moveTargetY, this.facingRight, true, 64, 122880, 327680, 5, false, false, false);
            break;
         }

         this.inAir = true;
         // An attack pressed within the first 300 ticks is queued and fires at 300, at most once
         // per entry into state 3, since setState(3) clears hitFlag.
         if(this.keyAttack && !this.hitFlag && this.stateFrames < 300) {
            this.pendingHit = true;
         }

         if(this.stateFrames >= 300 && this.pendingHit) {
            this.hitFlag = true;
            this.emitDirected(4, this.xPositions[4], this.yPositions[4] + 22528 + 1, this.velocityX, 0, -1, 2);
            this.emitDirected(0, this.xPositions[4], this.yPositions[4] - 45056 + 11264, this.velocityX, this.velocityY, -1, 2);
            this.pendingHit = false;
         }

         if(this.hitFlag || this.pendingHit) {
            this.addFlags(262144);
         }

         // Speeds are fixed in state 3: vertical is -98000 up to 375 ticks and +98000 up to 750,
         // so at 98 units per tick the rise and the fall each cover about 36750 units.
         if(this.facingRight) {
            this.velocityX = -191000;
         } else {
            this.velocityX = 191000;
         }

         this.velocityDirty = true;
         this.stateFrames += deltaTicks;
         if(this.stateFrames < 750) {
            if(this.stateFrames > 375) {
               this.velocityY = 98000;
            } else {
               this.velocityY = -98000;
            }
         }

         // Once point 2 is at or below the starting height kept in charge, gravity stays on with
         // pose 16; while above it, gravity is switched off for this update and pose 32 shows.
         if(this.stateFrames > deltaTicks && this.getCharge() <= this.yPositions[2]) {
            this.addFlags(16);
            break;
         }

         this.scrolling = false;
         this.addFlags(32);
         break;
      case 4:
         // State 4 drifts at 16384 for 750 ticks, then returns to state 0.
         this.riseTime += deltaTicks;
         if(this.riseTime < 750) {
            this.velocityDirty = true;
            this.addFlags(4);
            if(this.facingRight) {
               this.velocityX = -16384;
            } else {
               this.velocityX = 16384;
            }
         } else {
            this.setState(0);
         }
         break;
      case 7: {
         // Same cell snap as the trigger 9/10 block, choosing the side by which neighbour is
         // blocked; moveTo replaces state 7 with 8 immediately.
         int col = this.xPositions[1] / 40960;
         int row = this.yPositions[0] / 40960;
         boolean fromLeft = true;
         if(this.isBlocked(col + 1, row, 128)) {
            fromLeft = false;
         }

         this.moveTargetX = col * 40960 + (fromLeft?1:16383);
         this.moveTargetY = (row + 1) * 40960 - 1;
         this.velocityY = 0;
         this.velocityX = 0;
         this.moveTo(this.moveTargetX, this.moveTargetY, this.facingRight, false, 128, 204800, 225280, 5, false, false, false);
         break;
      }
      case 8:
      case 13:
      case 16:
      case 17:
      case 18:
         // Every scripted-move state advances through stepMove; canRoll is cleared so the
         // trigger-6 block further down cannot start a second move.
         this.stepMove();
         this.canRoll = false;
         if(this.state == 13) {
            this.stateFrames += deltaTicks;
            // State 13 queues an attack during its first 450 ticks and fires it once at 450.
            if(this.keyAttack && !this.hitFlag && this.stateFrames < 450) {
               this.pendingHit = true;
            }

            if(this.stateFrames >= 450 && this.pendingHit) {
               this.emitDirected(this.facingRight?2:6, this.xPositions[4] + (this.facingRight?49153:-24576), this.yPositions[4] + 16896, this.velocityX, this.velocityY, -1, 3);
               this.pendingHit = false;
               this.hitFlag = true;
            }

            if(this.pendingHit || this.hitFlag) {
               // Making 33554432 the move's own flag keeps the attack pose requested each step and
               // lets stepMove's moveMode check accept it.
               this.moveFlags = 33554432;
               this.addFlags(33554432);
            }
         }
         break;
      case 10:
         // State 10 only ticks the timed action until it hands over to its next state.
         this.tickTimedAction(deltaTicks);
         break;
      case 11:
         this.tickTimedAction(deltaTicks);
         // Like state 10, but emits once after 400 ticks and ends early, entering the action's
         // next state, as soon as attack is released.
         if(!this.hitFlag && this.actionTimer >= 400) {
            this.emitDirected(this.facingRight?6:2, this.xPositions[4] + (this.facingRight?-12288:36865), this.yPositions[4] - 11264, this.velocityX, this.velocityY, -1, 1);
            this.hitFlag = true;
         }

         if(!this.keyAttack) {
            this.setState(this.actionNextState);
         }
         break;
      case 12:
         // State 12 is handed to changeState(3) on every update.
         this.changeState(3);
      }

      if(this.canAttack) {
         if(!this.keyAttack) {
            if(this.keyUse) {
               ;
            }
         } else {
            this.setDelay(3);
            // The probe is 32768 by 45056, shifted 8192 toward smaller x when facing right and
            // raised 22528 while the box is short; findHit runs between setDelay(3) and
            // setDelay(0).
            int hit = this.findHit(16, this.xPositions[0] - (this.facingRight?8192:0), this.yPositions[0] - (this.grounded?0:22528), 32768, 45056, -1, 0);
            // No hit, or a hit whose tile type or object kind is one of those listed, counts as a
            // miss: emitDirected runs, then at speed on a tall box the 800-tick state 11 starts
            // with push 204800, otherwise a 300-tick action.
            if(hit == -1 || this.getTileType(hit) == 28 || this.getTileType(hit) == 29 || this.getObjectKind(hit) == 33 || this.getObjectKind(hit) == 116 || this.getObjectKind(hit) == 116 || this.getObjectKind(hit) == 52 || this.getObjectKind(hit) == 56) {
               this.emitDirected(this.facingRight?6:2, this.xPositions[4] + (this.facingRight?-12288:36865), this.yPositions[4] + (this.grounded?-11264:-5632), this.velocityX, this.velocityY, -1, 1);
               // 16384 is the state 4 drift speed, so only faster movement counts as moving.
               if(Math.abs(this.velocityX) > 16384 && this.grounded) {
                  this.startTimedAction(800, 131072, 0, true, 204800, 0);
                  this.setState(11);
                  this.hitFlag = false;
               } else {
                  this.startTimedAction(300, 65536, 0, false, 0, 0);
               }
            } else {
               // Any other hit starts a 600-tick action, pushing at 102400 when moving, and then
               // calls activate unless the tile type is 9.
               if(Math.abs(this.velocityX) > 16384) {
                  this.startTimedAction(600, 536870912, 0, true, 102400, 0);
               } else {
                  this.startTimedAction(600, 32768, 0, false, 0, 0);
               }

               if(this.getTileType(hit) != 9) {
                  this.activate(hit);
               }
            }

            this.setDelay(0);
         }
      }

      if(this.canSpecial) {
         // Available only in state 5, where pose 128 shows a fixed frame.
         this.addFlags(128);
         if(this.keyJump) {
            // Jump climbs 45056 up and about 35840 sideways as a frame-driven move in state 18
            // with flags 256.
            this.moveTargetY = this.yPositions[0] - 45056;
            if(this.facingRight) {
               this.moveTargetX = this.xPositions[0] - 35841;
            } else {
               this.moveTargetX = this.xPositions[0] + 35840 + 1;
            }

            this.moveTo(this.moveTargetX, this.moveTargetY, this.facingRight, true, 256, 225280, 122880, 0, false, false, true);
            this.setState(18);
         } else if(this.keyDown) {
            // Down drops 20480 keeping vertical velocity, ending in state 2 with hasTether set.
            this.moveTo(this.xPositions[0], this.yPositions[0] + 20480, this.facingRight, false, 16, 0, 327680, 2, false, true, false);
            this.hasTether = true;
         }
      }

      // Right after a hold reached full speed, facing a wall flagged by trigger 2 or 3 together
      // with 11 or 12 counts as a jump press.
      boolean ledgeJump = this.grounded && this.state == 0 && this.idleReady && (this.facingRight && this.getTriggers()[2] && this.triggers[11] || !this.facingRight && this.getTriggers()[3] && this.triggers[12]);
      if(this.canMove && this.health > 0 && (this.keyJump || ledgeJump)) {
         this.hasTether = false;
         // A wall ahead turns the jump into the same climb as in state 3.
         if(this.facingRight && this.getTriggers()[2] || !this.facingRight && this.getTriggers()[3]) {
            int row = this.yPositions[2] / 40960;
            int col = this.xPositions[2] / 40960;
            this.moveTargetY = row * 40960 - 40960 - 1;
            this.moveTargetX = col * 40960 + (this.facingRight?1:16383);
            this.moveTo(this.moveTargetX, this.moveTargetY, this.facingRight, true, 64, 122880, 327680, 5, false, false, false);
         } else if(this.getTimer() > 600) {
            this.setTimer(0);
            this.setCharge(this.yPositions[2]);
            this.setState(3);
            this.addFlags(32);
         }
      }

      // Needs trigger 0 or 1, plus down or trigger 5 or 4 on the matching side. Facing turns first
      // when the trigger lies on the other side, and is turned back if the placement is refused.
      if(this.canFlip && (this.keyDown || this.getTriggers()[5] && !this.facingRight || this.getTriggers()[4] && this.facingRight) && (this.getTriggers()[0] || this.getTriggers()[1])) {
         boolean canPlace = true;
         boolean flipped = false;
         if(this.getTriggers()[0] && !this.facingRight || this.getTriggers()[1] && this.facingRight) {
            this.facingRight = !this.facingRight;
            flipped = true;
         }

         this.snapToGround();
         this.moveTargetY = this.yPositions[0] + 45056;
         if(this.facingRight) {
            int col = this.xPositions[1] / 40960;
            // Facing right requires point 3's row to be blocked at mask 128 in point 1's column;
            // the target lies 24577 short of that column's left edge.
            if(!this.isBlocked(col, this.yPositions[3] / 40960, 128)) {
               canPlace = false;
            }

            this.moveTargetX = col * 40960 - 24577;
         } else {
            // Otherwise the target is one unit past the next cell boundary from point 0.
            this.moveTargetX = this.xPositions[0] / 40960 * 40960 + 40960 + 1;
         }

         if(canPlace) {
            this.moveTo(this.moveTargetX, this.moveTargetY, this.facingRight, false, 512, 204800, 122880, 5, true, false, true);
            this.hasTether = true;
         } else if(flipped) {
            this.facingRight = !this.facingRight;
         }
      }

      // During the first 150 ticks of a hold, facing the wrong way starts a state 4 turn,
      // otherwise the direction only steers the pose. After 150, full speed 204800 applies and
      // idleReady arms the slide that follows release.
      if(this.canHold) {
         if(this.keyLeft) {
            this.holdFrames += deltaTicks;
            this.velocityDirty = true;
            if(this.holdFrames > 150) {
               this.velocityX = -204800;
               if(this.state == 4) {
                  this.setState(0);
               }

               this.idleReady = true;
               this.idleFrames = 0;
               this.addFlags(8);
            } else {
               this.idleReady = false;
               if(this.state != 4 && this.facingRight) {
                  this.riseTime = 0;
                  this.setState(4);
                  this.velocityX = -16384;
                  this.addFlags(4);
               } else {
                  heldLeft = 1;
               }
            }
         } else if(this.keyRight) {
            this.holdFrames += deltaTicks;
            this.velocityDirty = true;
            if(this.holdFrames > 150) {
               this.velocityX = 204800;
               if(this.state == 4) {
                  this.setState(0);
               }

               this.idleReady = true;
               this.idleFrames = 0;
               this.addFlags(8);
            } else {
               this.idleReady = false;
               if(this.state != 4 && !this.facingRight) {
                  this.riseTime = 0;
                  this.setState(4);
                  this.velocityX = 16384;
                  this.addFlags(4);
               } else {
                  heldRight = 1;
               }
            }
         } else {
            // Releasing both keys resets the count, so the next press starts the 150-tick ramp
            // again.
            this.holdFrames = 0;
         }
      }

      if(this.canTurn) {
         // Down on a tall box halves it around point 4 and runs the 8192 action, lasting 0 ticks
         // if idleReady and 500 otherwise, before returning to state 0.
         if(this.keyDown && this.grounded) {
            this.fillQuad(this.xPositions, this.yPositions, this.xPositions[4], this.yPositions[4], 24576, 22528);
            this.grounded = false;
            this.startTimedAction(this.idleReady?0:500, 8192, 0, false, 0, 0);
         } else if(this.keyDown) {
            // Down on a short box looks at the cell below the leading point; if blocked for 1024
            // the box stands and moves into it, ending in state 1.
            int col = this.xPositions[this.facingRight?2:3] / 40960;
            int row = this.yPositions[2] / 40960;
            if(this.isBlocked(col, row + 1, 1024)) {
               this.snapToGround();
               this.moveTargetX = col * 40960 + 8192;
               this.moveTargetY = row * 40960 + 40960 + 20480;
               // Facing is set from the side of the target; the one-unit velocityX is overwritten
               // by moveTo, which zeroes it.
               if(this.moveTargetX < this.xPositions[2]) {
                  this.velocityX = 1;
                  this.facingRight = true;
               } else {
                  this.velocityX = -1;
                  this.facingRight = false;
               }

               this.preferLeft = false;
               this.moveTo(this.moveTargetX, this.moveTargetY, this.facingRight, false, 4096, 204800, 81920, 1, false, false, false);
            }
         }
      }

      // Trial rise of 22528 on copies of the points; canLand holds when the copy's point 2 ends at
      // the real point 0's height.
      boolean canLand = false;
      if(!this.grounded) {
         int[] xs = new int[6];
         int[] ys = new int[6];
         System.arraycopy(this.xPositions, 0, xs, 0, 6);
         System.arraycopy(this.yPositions, 0, ys, 0, 6);
         this.moveWithCollision(0, -22528, xs, ys, false);
         canLand = ys[2] == this.yPositions[0];
         // In forced-run mode a blocked rise is remembered, so the stand-up below fires once room
         // appears without a jump press.
         if(this.controlsSuspended && !this.wasBlocked) {
            this.wasBlocked = !canLand;
         }
      }

      // Stands up to full height when jump is pressed or a blocked rise is pending, and room
      // exists; the 16384 action runs for 0 or 500 ticks as with the crouch.
      if(this.airborne && !this.grounded && (this.keyJump || this.wasBlocked) && canLand) {
         this.fillQuad(this.xPositions, this.yPositions, this.xPositions[0], this.yPositions[0] - 22528, 24576, 45056);
         this.grounded = true;
         this.wasBlocked = false;
         this.startTimedAction(this.idleReady?0:500, 16384, 0, false, 0, 0);
      }

      // After a hold reached full speed, state 0 counts idle ticks; for the first 400 on a tall
      // box pose 2 shows and, if nothing set a speed, the actor keeps moving at 102400, negative
      // when facing right.
      if(this.idleReady && this.state == 0) {
         this.idleFrames += deltaTicks;
         if(this.grounded && this.idleFrames < 400) {
            this.addFlags(2);
            if(this.velocityX == 0) {
               this.velocityX = this.facingRight?-102400:102400;
               this.velocityDirty = true;
            }
         }
      } else if(this.state != 11) {
         this.idleReady = false;
      }

      // With trigger 6 active, a jump or vertical motion without trigger 7 moves the box 8192 into
      // point 2's cell, or into the next cell when that one is not blocked for 1024, ending in
      // state 1.
      if(this.canRoll && this.getTriggers()[6] && (this.keyJump || this.velocityY != 0 && !this.getTriggers()[7]) && (this.grounded || canLand)) {
         this.snapToGround();
         int col = this.xPositions[2] / 40960;
         if(!this.isBlocked(col, this.yPositions[2] / 40960, 1024)) {
            ++col;
         }

         this.moveTargetX = col * 40960 + 8192;
         this.velocityDirty = true;
         if(this.moveTargetX < this.xPositions[2]) {
            this.facingRight = true;
         } else {
            this.facingRight = false;
         }

         // preferLeft true makes forced-run mode press jump in state 1.
         this.preferLeft = true;
         this.moveTo(this.moveTargetX, this.yPositions[0], this.facingRight, false, 8, 204800, 0, 1, false, false, false);
      }

      if(this.scrolling) {
         // Gravity adds 1310 per tick, capped at 2621440.
         this.velocityY += 1310 * deltaTicks;
         this.velocityY = Math.min(2621440, this.velocityY);
      }

      // Only in state 1. Jump rises at 81920, or with trigger 8 climbs out above the current row;
      // down descends, leaving for state 0 on trigger 7; no key holds still. Losing trigger 6
      // returns to state 0.
      if(this.canCarry) {
         if(this.keyJump) {
            if(this.getTriggers()[8]) {
               // Top of point 0's row minus the box height and one unit, so the box ends standing
               // on that row.
               int topY = this.yPositions[0] / 40960 * 40960 - 45056 - 1;
               this.moveTo(this.xPositions[0], topY, false, true, 1073741824, 0, 81920, 0, false, false, true);
            } else {
               this.velocityY = -81920;
               this.addFlags(2048);
            }
         } else if(this.keyDown) {
            if(this.getTriggers()[7]) {
               this.setState(0);
            } else {
               this.addFlags(4096);
            }

            this.velocityY = 81920;
         } else {
            this.velocityY = 0;
            this.addFlags(1024);
         }

         if(!this.getTriggers()[6]) {
            this.setState(0);
         }
      }

      // Map 18 skips collideRect.
      if(this.getMapId() != 18) {
         this.collideRect(this.xPositions[0], this.yPositions[0], 24576, 45056);
      }

      // Blocks that did not drive x this update leave the actor without horizontal speed.
      if(!this.velocityDirty) {
         this.velocityX = 0;
      }

      // extraX and extraY are never changed, so the step is velocity / 1000 * deltaTicks.
      int stepX = extraX + this.velocityX / 1000 * deltaTicks;
      int stepY = extraY + this.velocityY / 1000 * deltaTicks;
      // Health at or below zero outside the listed states: state 5 drops as if down were pressed,
      // otherwise a 600-tick action leads to state 12, using 2097152 with a tether and 8388608
      // without.
      if(this.health <= 0 && this.state != 8 && this.state != 10 && this.state != 12 && this.state != 3 && this.state != 2) {
         if(this.state == 5) {
            this.moveTo(this.xPositions[0], this.yPositions[0] + 20480, this.facingRight, false, 16, 0, 327680, 2, false, true, false);
            this.hasTether = true;
         } else if(this.hasTether) {
            this.startTimedAction(600, 2097152, 12, false, 0, 0);
         } else {
            this.startTimedAction(600, 8388608, 12, false, 0, 0);
         }
      }

      int prevMidX = this.xPositions[2];
      int prevMidY = this.yPositions[2];
      // Any state outside this list, 0 included, is set to 0, which also clears every ability
      // until the next update; 7 and 19 never get here, since the switch and the early return
      // consume them.
      if(this.state != 17 && this.state != 16 && this.state != 13 && this.state != 11 && this.state != 10 && this.state != 9 && this.state != 8 && this.state != 3 && this.state != 4 && this.state != 5 && this.state != 1 && this.state != 6 && this.state != 12 && this.state != 2 && this.state != 14 && this.state != 15 && this.state != 18) {
         this.setState(0);
      }

      this.setDelay(0);
      // A fresh array for this movement, so the next update reads only conditions recorded from
      // here on.
      this.triggers = new boolean[16];
      int oldY = this.yPositions[0];
      int oldX = this.xPositions[0];
      this.moveWithCollision(stepX, stepY, this.xPositions, this.yPositions, true);
      int movedX = this.xPositions[0] - oldX;
      int movedY = this.yPositions[0] - oldY;
      // Downward movement accumulates only in states 2 and 3 and is discarded in all others.
      if(this.state != 2 && this.state != 3) {
         this.travelDistance = 0;
      } else {
         this.travelDistance += movedY;
      }

      // Downward movement outside the move and climb states puts the actor in state 2.
      if(movedY > 0 && this.state != 10 && this.state != 9 && this.state != 8 && this.state != 18 && this.state != 3 && this.state != 1 && this.state != 17 && this.state != 16) {
         if(this.state != 19) {
            this.setState(2);
         }

         this.addFlags(16);
      } else if(movedY == 0 && (this.state == 3 && this.inAir || this.state == 2) && this.state != 11 && this.state != 17 && this.state != 16 && this.state != 13 && this.state != 10 && this.state != 9 && this.state != 18 && this.state != 8 && this.state != 4 && this.state != 5 && this.state != 1 && this.state != 14 && this.state != 15) {
         if(this.travelDistance > 143360 && this.targetId != -1) {
            this.setFacing(this.targetId, -1, true);
         }

         if(this.travelDistance > 327680 && this.getMapId() != 18 && this.getMapId() != 77) {
            this.setHealth(0);
            this.startTimedAction(600, 2097152, 12, false, 0, 0);
         } else if(!this.getTriggers()[9] && !this.getTriggers()[10]) {
            if(this.getHealth() > 0) {
               this.hasTether = false;
            }

            this.setState(0);
         }

         // Damage scales with the distance relative to 327680 through FixedPoint, is capped at
         // 4096, and applies whenever it is positive, maps 18 and 77 included.
         int damage = Math.min(FixedPoint.div(this.travelDistance, 327680), 4096);
         if(damage > 0) {
            this.applyDamage(0, FixedPoint.mul(damage, 8192), FixedPoint.toInt(damage * 250));
         }

         this.travelDistance = 0;
      }

      // While short, moving at exactly full hold speed applies effect 2 to the target hit in this
      // update; state 18 does the same.
      if(this.airborne && !this.grounded && Math.abs(this.velocityX) == 204800 && this.targetId != -1) {
         this.applyEffect(this.targetId, 2, true, !this.facingRight);
      }

      if(this.state == 18 && this.targetId != -1) {
         this.applyEffect(this.targetId, 2, true, !this.facingRight);
      }

      // A state 3 jump that makes no horizontal progress turns into state 2.
      if(this.inAir && movedX == 0) {
         this.setState(2);
      }

      // Point 2 not moving vertically means floor or ceiling, so vertical speed resets and gravity
      // builds again from zero.
      if(this.yPositions[2] == prevMidY) {
         this.velocityY = 0;
      }

      this.screenX = this.xPositions[0] + 12288;
      this.screenY = this.yPositions[0] + 22528;
      // Pose direction: actual x motion wins, where negative movement means true; then a direction
      // noted during the first 150 ticks of a hold; otherwise the current facing.
      boolean right = this.facingRight;
      if(movedX != 0) {
         right = movedX < 0;
      } else if(heldLeft != 0) {
         right = true;
      } else if(heldRight != 0) {
         right = false;
      }

      // Every 150 ticks outside states 12 and 6 and the two zero-health poses, health regains one
      // point up to 100; a drop through setHealth delays the next regain to 5000 ticks.
      if(this.state != 12 && this.state != 6) {
         if(this.moveMode != 8388608 && this.moveMode != 2097152) {
            this.autoDamageTimer -= deltaTicks;
            if(this.autoDamageTimer <= 0) {
               this.autoDamageTimer = 150;
               if(this.getHealth() + 1 <= 100) {
                  this.setHealth(this.getHealth() + 1);
               }
            }
         }

         // Passing the old facing as the last argument makes selectPose replay the pose when the
         // direction changes even though the mode stays.
         this.selectPose(this.flags, this.moveMode, right, this.facingRight);
      }
   }

   /**
    * Invincibility pins health at 100 whatever value is passed. When getWallMode() is 2, or on
    * maps 18 and 77, the call changes nothing and the HUD is not refreshed.
    */
   public void setHealth(int newHealth) {
      if(this.invincible) {
         this.health = 100;
      } else if(this.getWallMode() != 2 && this.getMapId() != 18 && this.getMapId() != 77) {
         // A drop postpones regeneration by 5000 ticks; raising or keeping the value leaves the
         // timer alone, and each accepted change calls refreshHud(true).
         if(newHealth < this.health) {
            this.autoDamageTimer = 5000;
         }

         this.health = newHealth;
         this.refreshHud(true);
      }
   }

   public int getHealth() {
      return this.health;
   }

   public void toggleInvincible() {
      this.invincible = !this.invincible;
   }

   /**
    * Clears every ability and, unless keepStateFlags, enables the set for the current state;
    * states missing from the switch get none. setState always passes true, so abilities vanish on
    * any state change and return only through updateActor's call with false.
    */
   public final void resetStateFlags(boolean keepStateFlags) {
      this.canMove = false;
      this.canTurn = false;
      this.canHold = false;
      this.airborne = !this.grounded;
      this.canCarry = false;
      this.scrolling = false;
      this.canFlip = false;
      this.canSpecial = false;
      this.canRoll = false;
      this.canAttack = false;
      this.canPush = false;
      this.inAir = false;
      if(!keepStateFlags) {
         switch(this.state) {
         case 0:
            this.scrolling = true;
            this.canMove = true;
            this.canHold = true;
            this.canFlip = true;
            this.canTurn = true;
            this.canRoll = true;
            this.canAttack = true;
            this.canPush = true;
            break;
         case 1:
            this.canCarry = true;
            break;
         case 2:
            this.canPush = true;
            this.scrolling = true;
            this.canRoll = true;
            break;
         case 3:
            this.canPush = true;
            this.scrolling = true;
            this.canRoll = true;
            break;
         case 4:
            this.scrolling = true;
            this.canHold = true;
            this.canAttack = true;
            this.canMove = true;
            this.canPush = true;
            break;
         case 5:
            this.canSpecial = true;
            break;
         case 11:
            this.scrolling = true;
            this.canFlip = true;
            this.canHold = true;
            this.canTurn = true;
            this.canMove = true;
         }

         // canMove also needs a tall box and trigger 6 off; the non-short-circuit & reads the
         // triggers array in every case, so it must exist here.
         this.canMove &= this.grounded & !this.getTriggers()[6];
      }

   }

   /**
    * Starts a scripted move in state 8 with velocity zeroed. useCurrent true is frame-driven:
    * stepMove interpolates from the current corner over the animation's frames. useCurrent false
    * is velocity-driven: moveStart holds the target and stepMove applies speedX and speedY until
    * it is reached or passed, then snaps. Callers that set 13, 17 or 18 afterward still reach
    * stepMove.
    */
   public final void moveTo(int targetX, int targetY, boolean facing, boolean upward, int flags, int speedX, int speedY, int nextState, boolean flipFacing, boolean keepVelocity, boolean useCurrent) {
      this.moveUseCurrent = useCurrent;
      if(useCurrent) {
         this.moveStartX = this.xPositions[0];
         this.moveStartY = this.yPositions[0];
      } else {
         this.moveStartX = targetX;
         this.moveStartY = targetY;
      }

      this.moveFacingRight = facing;
      this.moveFacingUp = upward;
      this.moveFlags = flags;
      this.moveSpeedX = speedX;
      this.moveSpeedY = speedY;
      this.moveNextState = nextState;
      this.moveFlipFacing = flipFacing;
      this.moveKeepVelocity = keepVelocity;
      this.addFlags(flags);
      this.setState(8);
      this.velocityX = 0;
      this.velocityY = 0;
      // Deltas come from the current corner in both modes, though only the frame-driven branch
      // uses them.
      this.moveDeltaX = targetX - this.xPositions[0];
      this.moveDeltaY = targetY - this.yPositions[0];
      this.moveStep = 1;
   }

   public final void stepMove() {
      this.addFlags(this.moveFlags);
      if(this.moveUseCurrent) {
         // The frame-driven branch moves only when the shown pose is the move's own (moveMode
         // equals moveFlags) and the animation has reached a new frame; otherwise it keeps
         // velocity at zero.
         if(this.getAnimPlayer() != null && this.moveMode == this.moveFlags && this.getAnimPlayer().getFrameIndex() != this.moveStep) {
            short[] frameData = this.getAnimPlayer().getSource().getShorts();
            // Frame count of the current animation, read from the sprite set's table: two shorts
            // per animation after secondOffset, the second being the count.
            int frameCount = frameData[TileMap.secondOffset(frameData) + this.getAnimPlayer().getAnimationIndex() * 2 + 1];
            this.moveStep = this.getAnimPlayer().getFrameIndex();
            // With 8 frames and deltaX 40960, frame 3 gives start + 40960 * 4 / 8 = start + 20480;
            // the last frame lands exactly on the target.
            int x = this.moveStartX + this.moveDeltaX * (this.moveStep + 1) / frameCount;
            int y = this.moveStartY + this.moveDeltaY * (this.moveStep + 1) / frameCount;
            if(this.state == 13) {
               // rise during the first half of the animation, fall back during the second
               int half = frameCount / 2;
               // With 8 frames, half is 4: frames 0 to 3 reach the full deltaY, frames 4 to 7 come
               // back, and frame 7 ends at the start y.
               if(this.moveStep < half) {
                  y = this.moveStartY + this.moveDeltaY * (this.moveStep + 1) / half;
               } else {
                  y = this.moveStartY + this.moveDeltaY - this.moveDeltaY * (this.moveStep - half + 1) / half;
               }
            }

            this.fillQuad(this.xPositions, this.yPositions, x, y, 24576, 45056);
            // On the last frame vertical speed drops unless kept, facing flips if requested, and
            // state 13 also toggles facingFlipped, the forced-run direction.
            if(this.moveStep + 1 == frameCount) {
               if(!this.moveKeepVelocity) {
                  this.velocityY = 0;
               }

               if(this.moveFlipFacing) {
                  this.facingRight = !this.facingRight;
                  if(this.state == 13) {
                     this.facingFlipped = !this.facingFlipped;
                  }
               }

               this.setState(this.moveNextState);
            }
         } else {
            this.velocityX = 0;
            this.velocityY = 0;
         }
      } else {
         boolean done = false;
         boolean reachedY = false;
         // x speed applies while the corner is still short of the target on the facing side
         // (moving right-facing means decreasing x here); at or past it x snaps to the target and
         // stops.
         if(this.moveFacingRight && this.xPositions[0] > this.moveStartX || !this.moveFacingRight && this.xPositions[0] < this.moveStartX) {
            this.velocityX = this.moveFacingRight?-this.moveSpeedX:this.moveSpeedX;
            this.velocityDirty = true;
         } else {
            this.fillQuad(this.xPositions, this.yPositions, this.moveStartX, this.yPositions[0], 24576, 45056);
            done = true;
            this.velocityX = 0;
         }

         // Same rule for y, with moveFacingUp choosing the direction.
         if(this.moveFacingUp && this.yPositions[0] > this.moveStartY || !this.moveFacingUp && this.yPositions[0] < this.moveStartY) {
            this.velocityY = this.moveFacingUp?-this.moveSpeedY:this.moveSpeedY;
         } else {
            this.fillQuad(this.xPositions, this.yPositions, this.xPositions[0], this.moveStartY, 24576, 45056);
            reachedY = true;
            if(!this.moveKeepVelocity) {
               this.velocityY = 0;
            }
         }

         // Both axes done: snap exactly onto the target, then either chain a state 17 diagonal
         // move or enter the next state.
         if(done && reachedY) {
            this.fillQuad(this.xPositions, this.yPositions, this.moveStartX, this.moveStartY, 24576, 45056);
            if(this.moveFlipFacing) {
               this.facingRight = !this.facingRight;
               if(this.state == 13) {
                  this.facingFlipped = !this.facingFlipped;
               }
            }

            if(this.state == 17) {
               // offset is point 1's distance to its cell's right edge when climbUp, otherwise
               // point 0's offset from its cell's left edge.
               int offset = this.climbUp?40960 - this.xPositions[1] % 40960:this.xPositions[0] % 40960;
               int corner = this.climbUp?1:0;
               int col = this.xPositions[corner] / 40960;
               int row = this.yPositions[corner] / 40960;
               int steps = 1;
               if(this.climbUp) {
                  // Counts diagonal cells, starting one away, while findSwitchAt returns 0
                  // (climbUp, going +x and +y) or 1 (going -x and +y); the decrement drops the
                  // cell that ended the count.
                  while(this.findSwitchAt(col + steps, row + steps, 0, 0, 1, 1, true) == 0) {
                     ++steps;
                  }

                  --steps;
                  // Travels offset plus the counted cells along the diagonal and lands in state 2;
                  // state 16 is set after moveTo so that stepMove keeps driving it.
                  this.moveTo(this.xPositions[0] + offset + 40960 * steps - 1, this.yPositions[0] + offset + 40960 * steps + 1, this.facingRight, false, 268435456, 204800, 204800, 2, false, false, false);
               } else {
                  while(this.findSwitchAt(col - steps, row + steps, 0, 0, 1, 1, true) == 1) {
                     ++steps;
                  }

                  --steps;
                  this.moveTo(this.xPositions[0] - offset - 40960 * steps - 1, this.yPositions[0] + offset + 40960 * steps + 1, this.facingRight, false, 268435456, 204800, 204800, 2, false, false, false);
               }

               this.setState(16);
            } else {
               // Leaving state 16 re-enables gravity, which setState's reset has just cleared, so
               // the actor drops off the diagonal at once.
               boolean fromSlide = false;
               if(this.state == 16) {
                  fromSlide = true;
               }

               this.setState(this.moveNextState);
               if(fromSlide) {
                  this.scrolling = true;
               }
            }
         }
      }

   }

   /**
    * Enters state 10 for duration ticks, requesting flags each tick, then moves to nextState. With
    * allowMovement, the fifth argument is a horizontal push, negative when facing right, and the
    * sixth is written to velocityY on every tick.
    */
   public final void startTimedAction(int duration, int flags, int nextState, boolean allowMovement, int moveLockTimer, int moveTimer) {
      this.actionDuration = duration;
      this.actionFlags = flags;
      this.actionNextState = nextState;
      this.actionAllowPush = allowMovement;
      this.actionForce = moveLockTimer;
      this.actionVelocityX = moveTimer;
      this.actionTimer = 0;
      this.addFlags(flags);
      this.setState(10);
   }

   public final void tickTimedAction(int ticks) {
      this.actionTimer += ticks;
      this.addFlags(this.actionFlags);
      // The state change happens before the push, so the final tick still pushes.
      if(this.actionTimer >= this.actionDuration) {
         this.setState(this.actionNextState);
      }

      if(this.actionAllowPush) {
         if(this.actionForce != 0) {
            int y = this.yPositions[2] / 40960;
            int x = this.xPositions[2] / 40960;
            // For the 536870912 action the push stops when the cell ahead and below has bit 0x8000
            // clear; velocityDirty false then lets updateActor zero x as well.
            if(this.actionFlags == 536870912 && (this.lookupTile(x + (this.facingRight?-1:1), y + 1) & 0x8000) == 0) {
               this.velocityX = 0;
               this.velocityDirty = false;
            } else {
               this.velocityDirty = true;
               this.velocityX = this.facingRight?-this.actionForce:this.actionForce;
            }
         }

         this.velocityY = this.actionVelocityX;
      }

   }

   /**
    * Draws the current animation frame, or baseFrame when there is no player, at point 3 shifted
    * back 12288 in x, converted by scaleToUnits and offset by the camera; 8 units lower unless the
    * layout is compact.
    */
   public void drawOverlay(Graphics g) {
      if(!this.hidden) {
         int frame = this.getBaseFrame();
         if(this.getAnimPlayer() != null) {
            frame = this.getAnimPlayer().getCurrentFrame();
         }

         int height = 8;
         if(this.isCompactLayout()) {
            height = 0;
         }

         this.getSpriteSet().paintLayers(g, frame, -1, this.scaleToUnits(this.getXPositions()[3] - 12288) - this.getOffsetX(), this.scaleToUnits(this.getYPositions()[3]) - this.getOffsetY() + height);
      }
   }

   public abstract boolean hasExtendedView();

   public abstract void setExtendedView(boolean active);

   /**
    * Drops the points, triggers, sprite set and animation player; spawnAt and load rebuild them,
    * and updateActor, drawOverlay and the screen setters need them first.
    */
   public final void releaseActor() {
      this.xPositions = null;
      this.yPositions = null;
      this.triggers = null;
      this.setSpriteSet((TileMap)null);
      this.setAnimPlayer((AnimPlayer)null);
   }

   /**
    * initialFrame -1 plays animIndex on the animation player, creating one if needed; any other
    * value shows that fixed frame and discards the player, so drawOverlay falls back to baseFrame.
    */
   private final void playAnimation(int animIndex, int initialFrame, int a, int b) {
      if(initialFrame == -1) {
         if(this.getAnimPlayer() == null) {
            this.setAnimPlayer(new AnimPlayer(this.getSpriteSet(), animIndex, true));
         }

         this.getAnimPlayer().start(animIndex, a, b, true);
      } else {
         this.setBaseFrame(initialFrame);
         this.setAnimPlayer((AnimPlayer)null);
      }

   }

   /**
    * Switches animation at the current frame index rather than from the start; requires an
    * existing animation player.
    */
   private final void setAnimation(int animIndex) {
      int current = this.getAnimPlayer().getFrameIndex();
      this.getAnimPlayer().start(animIndex, 0, current, true);
   }

   public final AnimPlayer getAnimPlayer() {
      return this.animPlayer;
   }

   public final void setAnimPlayer(AnimPlayer value) {
      this.animPlayer = value;
   }

   public final TileMap getSpriteSet() {
      return this.spriteSet;
   }

   public final void setSpriteSet(TileMap value) {
      this.spriteSet = value;
   }

   public final int getScreenX() {
      return this.screenX;
   }

   public final void setScreenX(int value) {
      // Shifts all six points by the difference so the box keeps its shape: moving from 100000 to
      // 100500 adds 500 to each.
      int dx = value - this.screenX;

      for(int i = 0; i < 6; ++i) {
         this.xPositions[i] += dx;
      }

      this.screenX = value;
   }

   public final int getScreenY() {
      return this.screenY;
   }

   public final void setScreenY(int value) {
      int dy = value - this.screenY;

      for(int i = 0; i < 6; ++i) {
         this.yPositions[i] += dy;
      }

      this.screenY = value;
   }

   public final int getVelocityX() {
      return this.velocityX;
   }

   public final int getVelocityY() {
      return this.velocityY;
   }

   public final int[] getXPositions() {
      return this.xPositions;
   }

   public final int[] getYPositions() {
      return this.yPositions;
   }

   public final int getState() {
      return this.state;
   }

   public final void setState(int value) {
      // States 3, 13 and 15 also restart their tick count and attack queue; the fall-through then
      // clears all abilities for every state.
      this.state = value;
      switch(this.state) {
      case 3:
      case 13:
      case 15:
         this.hitFlag = false;
         this.pendingHit = false;
         this.stateFrames = 0;
      default:
         this.resetStateFlags(true);
      }
   }

   /**
    * Maps the highest requested bit to an animation or fixed frame, chosen by direction and
    * sometimes box height. It acts only when the mode changed, when right differs from falling, or
    * when the animation has finished, so a running animation is not restarted each update; it ends
    * by setting facingRight to right.
    */
   public final void selectPose(int flags, final int currentMode, boolean right, boolean falling) {
      int mode = this.highestFreeBit(flags, 30);
      if(mode != currentMode || falling != right || this.animPlayer != null && this.getAnimPlayer().isFinished()) {
         this.setMoveMode(mode);
         int anim = -1;
         int frame = -1;
         int a = 0;
         int b = 0;
         boolean play = true;
         switch(mode) {
         case 1:
            // A short box shows fixed frames 70 or 54, a tall box animations 1 or 0.
            if(right) {
               if(this.grounded) {
                  anim = 1;
               } else {
                  frame = 70;
               }
            } else if(this.grounded) {
               anim = 0;
            } else {
               frame = 54;
            }
            break;
         case 2:
            if(right) {
               anim = 9;
            } else {
               anim = 8;
            }
            break;
         case 4:
            if(right) {
               if(this.grounded) {
                  anim = 3;
               } else {
                  anim = 29;
               }
            } else if(this.grounded) {
               anim = 2;
            } else {
               anim = 28;
            }
            break;
         case 8:
            if(right) {
               if(this.grounded) {
                  anim = 5;
               } else {
                  anim = 33;
               }
            } else if(this.grounded) {
               anim = 4;
            } else {
               anim = 32;
            }
            break;
         case 16:
            if(right) {
               anim = 23;
            } else {
               anim = 22;
            }
            break;
         case 32:
            if(right) {
               anim = 7;
            } else {
               anim = 6;
            }
            break;
         case 64:
            if(right) {
               anim = 15;
            } else {
               anim = 14;
            }
            break;
         case 128:
            // Mode 128 shows a fixed frame, with isFlagged choosing the alternative pair.
            if(right) {
               if(!this.isFlagged()) {
                  frame = 58;
               } else {
                  frame = 83;
               }
            } else if(!this.isFlagged()) {
               frame = 42;
            } else {
               frame = 77;
            }
            break;
         case 256:
            if(right) {
               anim = 17;
            } else {
               anim = 16;
            }
            break;
         case 512:
            if(right) {
               if(!this.isFlagged()) {
                  anim = 18;
               } else {
                  anim = 20;
               }
            } else if(!this.isFlagged()) {
               anim = 19;
            } else {
               anim = 21;
            }
            break;
         case 1024:
            frame = 93;
            break;
         case 2048:
            anim = 30;
            break;
         case 4096:
            anim = 31;
            break;
         case 8192:
            if(right) {
               anim = 25;
            } else {
               anim = 24;
            }
            break;
         case 16384:
            if(right) {
               anim = 27;
            } else {
               anim = 26;
            }
            break;
         case 32768:
            if(right) {
               anim = 35;
            } else {
               anim = 34;
            }
            break;
         case 65536:
            if(right) {
               if(this.grounded) {
                  anim = 41;
               } else {
                  anim = 51;
               }
            } else if(this.grounded) {
               anim = 40;
            } else {
               anim = 50;
            }
            break;
         case 131072:
            if(!right) {
               anim = 48;
            } else {
               anim = 49;
            }
            break;
         case 262144:
            // play false switches animation while keeping the current frame index, as mode
            // 33554432 also does.
            play = false;
            if(right) {
               anim = 47;
            } else {
               anim = 44;
            }
            break;
         case 524288:
            anim = 53;
            break;
         case 1048576:
            anim = 52;
            break;
         case 2097152:
         case 4194304:
            if(!right) {
               anim = 38;
            } else {
               anim = 39;
            }
            break;
         case 8388608:
            if(right) {
               anim = 37;
            } else {
               anim = 36;
            }
            break;
         case 16777216:
            if(!right) {
               anim = 54;
            } else {
               anim = 56;
            }
            break;
         case 33554432:
            play = false;
            if(!right) {
               anim = 55;
            } else {
               anim = 57;
            }
            break;
         case 536870912:
            if(!right) {
               anim = 64;
            } else {
               anim = 65;
            }
            break;
         case 1073741824:
            // Mode 1073741824 reuses animation 30 and falls into default, which changes anim only
            // for 268435456; other unlisted modes leave both anim and frame at -1.
            anim = 30;
            // falls through
         default:
            if(mode == 268435456) {
               if(right) {
                  anim = 63;
               } else {
                  anim = 62;
               }
            }
         }

         if(play) {
            this.playAnimation(anim, frame, a, b);
         } else {
            this.setAnimation(anim);
         }

         this.facingRight = right;
      }
   }

   // Returns the highest bit set in flags, searching down from maxBit.
   public final int highestFreeBit(int flags, int maxBit) {
      // Strips bits from maxBit downward until the mask removes one that flags uses. For flags 9
      // (bits 3 and 0), removing bit 3 breaks equality with shift already at 2, so 1 << 3 = 8 is
      // returned. Zero flags never break it and hit the exception once shift passes -1; flags with
      // bit 31 return 1 << 31 at once.
      int shift = maxBit;
      int mask = Integer.MAX_VALUE;

      while((flags & mask) == flags) {
         mask -= 1 << shift;
         --shift;
         if(shift < -1) {
            throw new RuntimeException("No animations!");
         }
      }

      return 1 << shift + 1;
   }

   /**
    * Prints point 0's raw coordinates on a white box right-aligned against x 176, and does nothing
    * after releaseActor.
    */
   public final void drawPositionDebug(Graphics g) {
      if(this.xPositions != null) {
         int x = this.xPositions[0];
         int y = this.yPositions[0];
         StringBuffer buffer = new StringBuffer();
         buffer.append(x).append(",").append(y);
         char[] chars = buffer.toString().toCharArray();
         int width = this.getFont().measure(chars, 0, chars.length);
         g.setColor(16777215);
         g.fillRect(176 - width - 1, 0, width + 2, this.getFont().getLength() + 1);
         this.getFont().draw(g, chars, 0, chars.length, 176 - width - 1, 0, 20);
      }

   }

   public abstract int getLimitY();

   public int getViewHeight() {
      return hasExtendedView()?133:400;
   }

   public abstract void refreshHud(boolean changed);

   /**
    * Requests accumulate by OR over the update; selectPose keeps only the highest bit.
    */
   public final void addFlags(int flags) {
      this.flags |= flags;
   }

   public final void setMoveMode(int value) {
      this.moveMode = value;
   }

   public final boolean[] getTriggers() {
      return this.triggers;
   }

   public final int getBaseFrame() {
      return this.baseFrame;
   }

   public final void setBaseFrame(int value) {
      this.baseFrame = value;
   }

   public final int getCharge() {
      return this.charge;
   }

   public final void setCharge(int value) {
      this.charge = value;
   }

   public final int getTimer() {
      return this.timer;
   }

   public final void setTimer(int value) {
      this.timer = value;
   }

   /**
    * Raises the reference corner by 22528 and rebuilds the box at full height; does nothing when
    * already tall.
    */
   public final void snapToGround() {
      if(!this.grounded) {
         this.fillQuad(this.xPositions, this.yPositions, this.xPositions[0], this.yPositions[0] - 22528, 24576, 45056);
         this.grounded = true;
      }
   }

   public final boolean isFacingRight() {
      return this.facingRight;
   }

   public final void setFacingRight(boolean value) {
      this.facingRight = value;
   }

   public final boolean isFlagged() {
      return this.flagged;
   }

   public final void setFlagged(boolean value) {
      this.flagged = value;
   }

   public final boolean isGrounded() {
      return this.grounded;
   }

   public abstract void applyDamage(int type, int amount, int duration);

   public abstract int getMapId();

   public abstract void changeState(int newState);

   public abstract Font getFont();

   public abstract boolean isBlocked(int col, int row, int mask);

   public final int getCounter() {
      return this.counter;
   }

   public final void setCounter(int value) {
      this.counter = value;
   }

   public final void setTargetId(int value) {
      this.targetId = value;
   }

   public final void setHidden(boolean value) {
      this.hidden = value;
   }
}
