/**
 * Runs one racer on a scrolling course: side 0 takes its upgrades from the items found and draws
 * the HUD, while side 1 starts with 1000 lives. stepPhysics moves the racer sideways, forward and
 * in height, scaled by dt/55. It then resolves contacts, where each touched actor's side value
 * picks the response, and many responses enter a new actorState through startAction. animate
 * advances those states once per tick and settles them back to state 1 or 2, and stepPhysicsAi
 * picks a steer value before calling stepPhysics. All instances share the static collision list,
 * tether data, trail ring buffers and tint, so a search by one racer overwrites the list of
 * another.
 */
public final class PlayerCharacter extends Actor {
    /**
     * Scratch list written by findCollisions from slot 0 up; a -1 ends the list, so readers must
     * clear it before a search to avoid stale entries past the new count. It has ten slots.
     */
    public static int[] collisionIndices = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
    /**
     * Loaded only when a side-0 racer is constructed; drawTether reads frame records from it for
     * every racer.
     */
    public static byte[] tetherData;
    /**
     * Index into jumpSpeeds; it also selects the spin sprite, whose base frame is 218 + kind * 11.
     */
    public int kind;
    /**
     * Current vertical rate; negative values raise jumpHeight, as traced in stepPhysics.
     */
    public int fallSpeed;
    /**
     * When fallSpeed equals this value the racer counts as settled, and stepPhysics decays height
     * at a flat 2048 per step.
     */
    public int maxFallSpeed;
    public int lives;
    /**
     * Sprite frame: 0 to 3 while running, 8 to 15 while spinning, 16 after hits, 24 to 25 in state
     * 5; it is used by the mode 1 draw.
     */
    public int frame;
    /**
     * Ticks since the last AI decision; stepPhysicsAi resets it each time it decides.
     */
    public int tickCount;
    /**
     * Held between AI decisions and passed to stepPhysics on every call, so a turn lasts until the
     * next decision.
     */
    public int steer;
    /**
     * actors index of the carried actor, or -1. stepPhysics drags it along each step, and animate
     * releases or consumes it.
     */
    public int grabbedIndex;
    /**
     * Index of the actor whose contact last cost a life or a checkpoint; stepPhysics ignores that
     * actor until this is reset, so one contact spanning several steps is counted once.
     */
    public int lastHitId;
    public boolean finished;
    /**
     * [0] adds lives and switches rope colours, [1] shortens states 4 and 5, and [2] shortens
     * states 6 and 7; each counts ticks taken off a 15-tick recovery.
     */
    public int[] upgradeLevels = new int[3];
    public int score;
    /**
     * Set when a side-7 actor is touched; nothing here clears it except the constructor and reset.
     */
    public boolean targetHit;
    public Animator animator;
    // Trail ring buffers: first half belongs to side 0, second half to side 1.
    public static int[] trailAge = new int[20];
    /**
     * Positions in the same fixed point as posX and courseY, where 1024 is one unit; addTrailPoint
     * stores Y 10 units lower.
     */
    public static int[] trailX = new int[20];
    public static int[] trailY = new int[20];
    /**
     * head is the oldest live entry and tail is the next slot to write; head equal to tail means
     * that half is empty. The A pair indexes 0 to 9 and the B pair indexes 10 to 19.
     */
    public static int headA;
    public static int headB;
    public static int tailA;
    public static int tailB;
    /**
     * Per-age colour steps for the trail, each negative, set by setTint.
     */
    public static int tintR;
    public static int tintG;
    public static int tintB;

    /**
     * targetIndex starts as the other racer's index. GameScreen.instance must already exist,
     * because it is read here.
     */
    public PlayerCharacter(int side, int characterKind) {
        super(side);
        this.kind = characterKind;
        if (side == 0) {
            if (GameScreen.instance.itemsFound[1]) {
                // Item 1 gives one extra life, so lives start at 4 instead of 3.
                this.upgradeLevels[0] = 1;
            }
            if (GameScreen.instance.itemsFound[3]) {
                // Items 3 and 5 each take 8 ticks off a 15-tick recovery, so the matching hit
                // states last 7 ticks.
                this.upgradeLevels[1] = 8;
            }
            if (GameScreen.instance.itemsFound[5]) {
                this.upgradeLevels[2] = 8;
            }
            this.lives = this.upgradeLevels[0] + 3;
            this.targetIndex = 1;
            // Reloaded each time a side-0 racer is built; a side-1 racer relies on an earlier
            // side-0 construction having set it.
            tetherData = Assets.getData(196629);
        } else {
            // Side 1 starts with 1000 lives, so the lives check at the end of stepPhysics is far
            // from ending its run.
            this.lives = 1000;
            this.targetIndex = 0;
        }
        this.forwardRate = 3328;
        // Starting fallSpeed equal to maxFallSpeed puts the racer in the settled case of the
        // height update.
        this.fallSpeed = jumpSpeeds[this.kind];
        this.maxFallSpeed = jumpSpeeds[this.kind];
        this.frame = 2;
        this.stateTicks = 0;
        this.tickCount = 0;
        this.grabbedIndex = -1;
        this.lastHitId = -1;
        this.finished = false;
        this.score = 0;
        this.targetHit = false;
    }

    /**
     * Unlike the constructor, clears every upgrade, so lives become 3 for either side, including
     * side 1. kind, targetIndex and tetherData are kept.
     */
    public final void reset() {
        super.reset();
        // Guards a null array before clearing, so reset works even when the field is unset.
        if (this.upgradeLevels == null) {
            this.upgradeLevels = new int[3];
        }
        for (int i = 0; i < this.upgradeLevels.length; i++) {
            this.upgradeLevels[i] = 0;
        }
        this.forwardRate = 3328;
        this.fallSpeed = jumpSpeeds[this.kind];
        this.maxFallSpeed = jumpSpeeds[this.kind];
        this.lives = this.upgradeLevels[0] + 3;
        this.frame = 2;
        this.stateTicks = 0;
        this.tickCount = 0;
        this.steer = 0;
        this.grabbedIndex = -1;
        this.lastHitId = -1;
        this.finished = false;
        this.score = 0;
        this.targetHit = false;
    }

    /**
     * Enters a new state, resetting its tick counter. On gameType 3 the forward rate rises by
     * 512 for every 4 drops, so after 8 drops a rate of 3328 becomes 4352.
     */
    public final void startAction(int state, int forwardRate, int fallSpeed, int sequence, boolean looping) {
        this.stateTicks = 0;
        this.actorState = state;
        this.forwardRate = forwardRate;
        if (GameScreen.instance.gameType == 3) {
            // Integer division means drops 0 to 3 add nothing: 4 drops add 512 and 8 add 1024.
            this.forwardRate = (((GameScreen.instance.secondCharacter / 4) << 9) + forwardRate);
        }
        this.fallSpeed = fallSpeed;
        // maxFallSpeed keeps the magnitude only, so a negative (upward) start fallSpeed can accelerate
        // back up to the same positive value.
        this.maxFallSpeed = Math.abs(fallSpeed);
        // Restarts the animator so that animate's done and frame checks refer to the new action
        // rather than the previous one.
        this.animator.startSequence(sequence, looping);
    }

    /**
     * Fills collisionIndices from slot 0 with the opponent, then with chained actors whose
     * vertical span overlaps this one, then with the finish line. Returns whether anything was
     * found.
     */
    private boolean findCollisions() {
        int next;
        // Next free slot in collisionIndices; also the number of hits found.
        int count = 0;
        if (this.side == 0) {
            // Side 0 walks the nextSibling chain and side 1 walks the nextAiSibling chain, both starting
            // from actors[1].
            next = actors[1].nextSibling;
            // The opponent check uses actors[1] for side 0 and actors[0] for side 1, so the racer
            // never tests itself.
            if (overlaps(this, actors[1])) {
                collisionIndices[count++] = 1;
            }
        } else {
            next = actors[1].nextAiSibling;
            if (overlaps(this, actors[0])) {
                collisionIndices[count++] = 0;
            }
        }
        // The chain looks sorted by courseY, so the walk stops at the first actor beyond this
        // one's lower edge. Grabbed actors (52, 55) and gameType 3 do not stop the walk.
        while (next != -1 && (GameScreen.instance.gameType == 3 || actors[next].actorState == 52 || actors[next].actorState == 55 || actors[next].courseY <= this.courseY + this.hitLength)) {
            // Only idle actors (actorState 0) whose span reaches this one's top are counted.
            if (actors[next].visible && actors[next].actorState == 0 && actors[next].courseY + actors[next].hitLength >= this.courseY && actors[next].visible && overlaps(this, actors[next])) {
                collisionIndices[count++] = next;
            }
            if (this.side == 0) {
                next = actors[next].nextSibling;
                continue;
            }
            next = actors[next].nextAiSibling;
        }
        // The finish actor is checked separately from the chain and is appended last when it
        // overlaps.
        if (overlaps(this, actors[finishIndex])) {
            collisionIndices[count++] = finishIndex;
        }
        if (count > 0) {
            return true;
        }
        return false;
    }

    /**
     * Moves sideways by dx and reverts the move if it collides or leaves the track. The left edge
     * is 16 units and the right edge comes from trackTiles in 16-unit tiles.
     */
    public final void moveBy(int dx) {
        // Kept so either check below can undo the move.
        int previous = this.posX;
        this.posX += dx;
        // findCollisions overwrites the shared list, which is why stepPhysics clears it after
        // pushing another racer.
        if (this.findCollisions()) {
            this.posX = previous;
        }
        // 16384 is 16 units. For example, with trackTiles 10 the right limit is (9 * 16) << 10,
        // which is 147456, or 144 units.
        if (this.posX < 16384 || this.posX + this.hitWidth > (GameScreen.instance.trackTiles - 1) * 16 << 10) {
            this.posX = previous;
        }
    }

    /**
     * Moves the racer for one step of dt milliseconds, where 55 is the unit step, so dt 110
     * doubles every move. It then repeats collision passes, reverting courseY or posX to the saved
     * values along the blocked axis. After that it applies the lives check and the hard bounds,
     * and drags the carried actor.
     */
    public final void stepPhysics(int steerX, long dt) {
        // Pre-move values: the collision code reverts to these and judges height and front or side
        // contact from them.
        int savedPosX = this.posX;
        int savedCourseY = this.courseY;
        int savedJumpHeight = this.jumpHeight;
        int passes = 0;
        // Carried over between pickups of the same step.
        int points = 0;
        // Both start true so the loop below runs at least one search.
        boolean blockedX = true;
        boolean blockedY = true;
        Actor other = null;
        // Converts the steering input to fixed point; the *16/16 cancels out, so dx is simply
        // steerX << 10.
        int dx = (steerX << 10) * 16 / 16;
        // Only running (1), carrying (2), launched (3) and boosted (12) racers can steer.
        if (this.actorState == 1 || this.actorState == 2 || this.actorState == 12 || this.actorState == 3) {
            // The product is computed in long because dt is long. Example: steerX 2 gives dx 2048,
            // and with dt 55 the racer moves 2 units.
            this.posX = (int) (this.posX + dx * dt / 55L);
            if (dx < 0) {
                this.dir = -1;
            } else if (dx > 0) {
                this.dir = 1;
            } else {
                this.dir = 0;
            }
        }
        // courseY is the forward (downhill) coordinate; with dt = 55 and rate 3328 it advances
        // by 3.25 units.
        this.courseY = (int) (this.courseY + this.forwardRate * dt / 55L);
        if (this.actorState == 3) {
            // State 3 recovers from an upward launch at 1024 per step, then keeps accelerating at
            // 512 until it is capped at maxFallSpeed.
            if (this.fallSpeed < 0) {
                this.fallSpeed = (int) (this.fallSpeed + 1024L * dt / 55L);
            } else {
                this.fallSpeed = (int) (this.fallSpeed + 512L * dt / 55L);
                if (this.fallSpeed >= this.maxFallSpeed) {
                    this.fallSpeed = this.maxFallSpeed;
                }
            }
        } else if (this.actorState == 10 && this.courseY > actors[this.targetIndex].courseY + actors[this.targetIndex].hitLength) {
            this.courseY = actors[this.targetIndex].courseY + actors[this.targetIndex].hitLength;
        }
        // jumpHeight is height above ground. At full fallSpeed it decays by 2048 per step; otherwise
        // it decays by the fallSpeed, so a negative fallSpeed raises it. It is clamped at zero.
        if (this.fallSpeed == this.maxFallSpeed) {
            if (this.jumpHeight > 0) {
                this.jumpHeight = (int) (this.jumpHeight - 2048L * dt / 55L);
            }
        } else {
            this.jumpHeight = (int) (this.jumpHeight - this.fallSpeed * dt / 55L);
        }
        if (this.jumpHeight < 0) {
            this.jumpHeight = 0;
        }
        // In state 9 the racer skips all collision handling; off gameType 3, touching
        // actors[playerIndex] ends its run.
        if (this.actorState == 9) {
            if (GameScreen.instance.gameType != 3 && overlaps(this, actors[Actor.playerIndex])) {
                this.finished = true;
            }
            return;
        }
        // States 13 and above skip collision handling and the code after it, so they keep no bound
        // clamp or grabbed drag here.
        if (this.actorState >= 13) {
            return;
        }
        // Clears the whole list because findCollisions writes only as many slots as it finds.
        for (int i = 0; i < collisionIndices.length; i++) {
            collisionIndices[i] = -1;
        }
        // Each iteration rescans from the partly reverted position; it stops once a pass blocks
        // nothing or the search finds nothing.
        while ((blockedX || blockedY) && this.findCollisions()) {
            blockedX = false;
            blockedY = false;
            boolean pushOther = false;
            // Each entry is cleared as it is read, so stale entries cannot be mistaken for hits on
            // the next search.
            for (int i = 0; i < collisionIndices.length && collisionIndices[i] != -1; i++) {
                Actor actor = actors[collisionIndices[i]];
                collisionIndices[i] = -1;
                collide: {
                    // Racers (sides 0 and 1) always respond; other actors respond only while idle
                    // (state 0). The actor in lastHitId is skipped.
                    if ((actor.side < 2 || actor.actorState == 0) && this.lastHitId != actor.index) {
                        switch (actor.side) {
                            case 0:
                            case 1:
                                if (this.actorState >= 13) {
                                    break collide;
                                }
                                // Lower than the obstacle before the move means contact. If the
                                // two already overlapped sideways, the contact is front or back,
                                // so only courseY is reverted; otherwise it is side-on, so posX is
                                // reverted and the other racer is pushed.
                                if (savedJumpHeight < actor.obstacleHeight && this.actorState != 12) {
                                    if (savedPosX < actor.posX + actor.hitWidth && savedPosX + this.hitWidth > actor.posX) {
                                        blockedY = true;
                                    } else {
                                        blockedX = true;
                                        pushOther = true;
                                        other = actor;
                                    }
                                } else {
                                    // High enough or boosted: the racer clears the obstacle and
                                    // keeps its pre-move height.
                                    this.jumpHeight = savedJumpHeight;
                                }
                                // Stuck for many passes: snap to the nearest edge of the obstacle.
                                if (passes > 10) {
                                    if (this.courseY + this.hitLength < actor.courseY + (actor.hitLength >> 1)) {
                                        blockedY = false;
                                        this.courseY = actor.courseY - this.hitLength;
                                    } else if (this.courseY > actor.courseY + (actor.hitLength >> 1)) {
                                        blockedY = false;
                                        this.courseY = actor.courseY + actor.hitLength;
                                    } else if (this.posX + this.hitWidth < actor.posX + (actor.hitWidth >> 1)) {
                                        blockedX = false;
                                        this.posX = actor.posX - this.hitWidth;
                                    } else {
                                        blockedX = false;
                                        this.posX = actor.posX + actor.hitWidth;
                                    }
                                }
                                break collide;
                            case 2:
                                // Hooks onto an idle side-2 actor from the running state: the
                                // racer enters ride state 10 aligned to the actor's X, and the
                                // actor starts its motion with argument 0.
                                if (this.actorState == 1 && actor.actorState == 0) {
                                    this.startAction(10, this.forwardRate, this.jumpSpeeds[this.kind], 7, true);
                                    this.targetIndex = actor.index;
                                    this.posX = actor.posX;
                                    actor.startMotion(0);
                                }
                                break collide;
                            case 3:
                                if (this.actorState == 1 && actor.actorState == 0) {
                                    // Jump ramp: fallSpeed -7680 (7.5 units) and rate 8192;
                                    // animate uses these exact values to draw the trail and spin
                                    // frames.
                                    this.startAction(3, 8192, -7680, 9, false);
                                    actor.deactivate();
                                }
                                break collide;
                            case 4:
                                if (this.actorState == 1 && actor.actorState == 0) {
                                    // Boost: rate 5120 with a 20 by 20 hit box, which animate
                                    // shrinks back to 10 by 18 after 20 ticks.
                                    this.startAction(12, 5120, this.jumpSpeeds[this.kind], 10, true);
                                    this.frame = 16;
                                    this.baseFrame = 25;
                                    this.setHitBox(20, 20, 1000);
                                    actor.deactivate();
                                }
                                break collide;
                            case 5:
                                // The plain break leaves only the switch, so the code falls into
                                // the pickup scoring below: -40 + 50 gives 10 points, while side 6
                                // gives 50.
                                points = -40;
                                break;
                            case 6:
                                break;
                            case 7:
                                // Unlike pickups, this gives no score and no particles.
                                this.targetHit = true;
                                actor.deactivate();
                                break collide;
                            case 8:
                            case 9:
                                // Hazard: the racer slows to rate 1024 in state 4 and loses one
                                // life. The state checks stop a hit during recovery, riding or
                                // boosting from costing more.
                                if (this.actorState != 4 && this.actorState != 10 && this.actorState != 12 && this.actorState < 13) {
                                    this.startAction(4, 1024, this.jumpSpeeds[this.kind], 2, false);
                                    this.lastHitId = actor.index;
                                    this.frame = 16;
                                    --this.lives;
                                }
                                break collide;
                            case 10:
                                if (this.actorState != 5 && this.actorState != 10 && this.actorState != 12 && this.actorState < 13) {
                                    // Rate 0 stops forward motion; animate spins dir through 0 to
                                    // 5 while in state 5.
                                    this.startAction(5, 0, this.jumpSpeeds[this.kind], 2, false);
                                    this.lastHitId = actor.index;
                                    this.baseFrame = 218 + this.kind * 11;
                                    this.dir = 0;
                                    --this.lives;
                                }
                                break collide;
                            case 11:
                            case 12:
                                // Same height test as for racers. Instead of pushing the obstacle,
                                // a front contact shifts this racer 1 unit away from the
                                // obstacle's centre, and there is no snap after ten passes.
                                if (savedJumpHeight < actor.obstacleHeight && this.actorState != 12) {
                                    if (savedPosX < actor.posX + actor.hitWidth && savedPosX + this.hitWidth > actor.posX) {
                                        blockedY = true;
                                        if (this.posX + (this.hitWidth >> 1) < actor.posX + (actor.hitWidth >> 1)) {
                                            this.posX -= 1024;
                                            break collide;
                                        }
                                        this.posX += 1024;
                                        break collide;
                                    }
                                    blockedX = true;
                                    break collide;
                                }
                                this.jumpHeight = savedJumpHeight;
                                break collide;
                            case 14:
                            case 15:
                                // Only one actor can be carried at a time; actorState 55 marks it as
                                // carried and keeps it out of other collision scans.
                                if (this.grabbedIndex == -1 && this.actorState != 12 && this.actorState < 13) {
                                    this.startAction(2, 3328, this.jumpSpeeds[this.kind], 3, true);
                                    this.grabbedIndex = actor.index;
                                    actor.actorState = 55;
                                    if (actor.side == 15) {
                                        // The carried actor's dir is 2 for side 15 and 0
                                        // otherwise.
                                        actor.dir = 2;
                                    } else {
                                        actor.dir = 0;
                                    }
                                }
                                break collide;
                            case 16:
                                // Refills lives to the starting count for the current upgrades.
                                this.lives = 3 + this.upgradeLevels[0];
                                // In tutorial mode, suspended is lifted only for the duration of
                                // useUp and then set again.
                                if (GameScreen.instance.tutorialMode) {
                                    Actor.suspended = false;
                                }
                                actor.useUp();
                                if (GameScreen.instance.tutorialMode) {
                                    Actor.suspended = true;
                                }
                                break collide;
                            // Finish: returns at once, skipping the revert, the lives check, the
                            // bounds clamp and the grabbed-actor drag for this step.
                            case 19:
                                if (this.actorState >= 13) {
                                    break collide;
                                }
                                if (GameScreen.instance.tutorialMode) {
                                    GameScreen.instance.showDialog(GameScreen.instance.loadLine(70, 0), GameScreen.splitLines(135), 0, 4);
                                    GameScreen.instance.dialogAction = 1;
                                }
                                this.finished = true;
                                return;
                            case 20:
                                if (GameScreen.instance.tutorialStep == 2) {
                                    // At tutorial step 2 this arms effectActive, which the side-22
                                    // gate needs, together with effectLoop, to advance the
                                    // tutorial.
                                    GameScreen.instance.effectActive = true;
                                    GameScreen.instance.hintPending = true;
                                    break collide;
                                }
                                if (GameScreen.instance.tutorialStep == 3) {
                                    GameScreen.instance.hintPending = false;
                                }
                                break collide;
                            // Stage gate. It advances the tutorial state when a target is set and
                            // an action is done; otherwise it shifts the course forward by 352
                            // units, or on gameType 3 shifts it back by a random lane.
                            case 22: {
                                // Tutorial advance: the gate is consumed with suspended lifted and
                                // the step counter rises; steps 1 and 2 load text ids, and step 7
                                // records actors[1]'s position.
                                if (GameScreen.instance.effectActive && GameScreen.instance.effectLoop) {
                                    actor.triggered = true;
                                    Actor.suspended = false;
                                    actor.useUp();
                                    Actor.suspended = true;
                                    ++GameScreen.instance.tutorialStep;
                                    GameScreen.instance.effectActive = false;
                                    GameScreen.instance.effectLoop = false;
                                    switch (GameScreen.instance.tutorialStep) {
                                        case 1:
                                            GameScreen.instance.tutorialTextId = 129;
                                            break;
                                        case 2:
                                            GameScreen.instance.tutorialTextId = 130;
                                            break;
                                        case 7:
                                            GameScreen.instance.savedRivalY = actors[1].courseY;
                                            break;
                                        default:
                                            break;
                                    }
                                    break collide;
                                }
                                if (GameScreen.instance.gameType != 3) {
                                    // Walks the side-0 chain and moves every actor on it forward,
                                    // together with the finish line, so the course appears to
                                    // continue.
                                    int next = actors[0].nextSibling;
                                    int shift = 352 << 10;
                                    if (GameScreen.instance.tutorialStep == 7) {
                                        // Step 7 keeps actors[1] in place: its position is saved,
                                        // the shift also moves it through the chain, and then it
                                        // is restored.
                                        GameScreen.instance.savedRivalY = actors[1].courseY;
                                    } else if (GameScreen.instance.tutorialStep == 2) {
                                        this.lives = 3 + this.upgradeLevels[0];
                                    }
                                    while (next != -1) {
                                        actors[next].courseY += shift;
                                        actors[next].triggered = false;
                                        next = actors[next].nextSibling;
                                    }
                                    GameScreen.instance.finishLine += shift;
                                    if (GameScreen.instance.tutorialStep == 7) {
                                        actors[1].courseY = GameScreen.instance.savedRivalY;
                                    }
                                    // Positions have changed, so an earlier contact must not be
                                    // ignored.
                                    this.lastHitId = -1;
                                    break collide;
                                }
                                int slot;
                                // Picks a slot from 0 to 7 that differs from the current firstCharacter.
                                while ((slot = GameScreen.instance.nextRandom(8)) == GameScreen.instance.firstCharacter) {
                                }
                                // For example, with firstCharacter 3 and slot 5, delta is 1 and rows is 46,
                                // which shifts the chain back by 46 tiles of 16 units. With delta
                                // 0, rows is 2.
                                int delta = slot - GameScreen.instance.firstCharacter - 1;
                                int rows;
                                if (delta == 0) {
                                    rows = 2;
                                } else {
                                    rows = 44 * delta + 2;
                                }
                                // rows is 44 * delta + 2, which is never zero. For example,
                                // firstCharacter 5 and slot 2 give delta -4 and rows -174, so the
                                // chain moves forward by 174 tiles, while finishLine still grows
                                // by the absolute value.
                                if (rows != 0) {
                                    int next = actors[1].nextSibling;
                                    while (next != -1) {
                                        actors[next].courseY -= rows * 16 << 10;
                                        // Every chained actor is reset to idle and side-2 actors
                                        // are rearmed, so the shifted stretch can be met again.
                                        actors[next].actorState = 0;
                                        actors[next].baseFrame = 0;
                                        actors[next].dir = 0;
                                        actors[next].triggered = false;
                                        if (actors[next].side == 2) {
                                            actors[next].hitLength = 32768;
                                            actors[next].rideArmed = 1;
                                        }
                                        next = actors[next].nextSibling;
                                    }
                                    GameScreen.instance.finishLine += Math.abs(rows) * 16 << 10;
                                }
                                this.lastHitId = -1;
                                // The chosen slot becomes the new firstCharacter, and
                                // secondCharacter counts the drops that startAction uses to raise
                                // the rate on gameType 3.
                                GameScreen.instance.firstCharacter = slot;
                                ++GameScreen.instance.secondCharacter;
                                break collide;
                            }
                            case 23:
                                // A checkpoint counts once: state 54 marks it as passed, and it is
                                // no longer idle, so later passes ignore it.
                                if (actor.actorState == 0) {
                                    GameScreen.instance.passCheckpoint(this.screenX, this.screenY);
                                    this.lastHitId = actor.index;
                                    actor.actorState = 54;
                                }
                                break collide;
                            default:
                                break collide;
                        }
                        // Pickups (sides 5 and 6) award points and are consumed.
                        points += 50;
                        this.score += points;
                        GameScreen.instance.addPopup(this.screenX, this.screenY, points);
                        for (int j = 0; j < 2; ++j) {
                            // Two particles with a random sideways velocity between -511 and 511.
                            GameScreen.spawnParticle(actor.posX >> 10, actor.courseY >> 10, GameScreen.instance.nextRandom(512) - GameScreen.instance.nextRandom(512), 0, 16, 0, 16, 45, 45, 30, 5);
                        }
                        if (GameScreen.instance.tutorialMode) {
                            Actor.suspended = false;
                        }
                        actor.useUp();
                        if (GameScreen.instance.tutorialMode) {
                            Actor.suspended = true;
                        }
                    }
                }
                // Counted per handled entry, not per loop iteration; the snap above after ten
                // passes and the exit below after a hundred use it.
                passes++;
            }
            // A front or back block wins over a side block, so only one axis is reverted per
            // iteration.
            if (blockedY) {
                this.courseY = savedCourseY;
            } else if (blockedX) {
                this.posX = savedPosX;
            }
            // The other racer is pushed 2 units away from this racer's pre-move side; its own
            // moveBy may refuse the push if it would collide or leave the track.
            if (pushOther) {
                if (savedPosX < other.posX) {
                    other.moveBy(2048);
                } else {
                    other.moveBy(-2048);
                }
                // The pushed racer's own search fills the shared list; its contacts are not ours.
                for (int i = 0; i < collisionIndices.length; i++) {
                    collisionIndices[i] = -1;
                }
            }
            // Ends the loop even while contacts keep blocking.
            if (passes > 100) {
                break;
            }
            // Cleared so a later pass pushes only a racer it actually touched.
            other = null;
        }
        // Two hazards in one step can take two lives, so any count at or below zero ends the
        // run.
        if (this.lives <= 0) {
            // Losing state 15: animate sets lives to 0 and keeps accelerating the racer.
            this.startAction(15, 3328, this.jumpSpeeds[this.kind], 8, true);
        }
        // Hard track bounds are 16 to 128 units, narrower than the trackTiles bound used by moveBy.
        if (this.posX < 16384) {
            this.posX = 16384;
        } else if (this.posX + this.hitWidth > (16384 << 3)) {
            this.posX = (16384 << 3) - this.hitWidth;
        }
        // The carried actor follows 24 units to the right and 16 units down the course from this
        // racer.
        if (this.grabbedIndex != -1) {
            actors[this.grabbedIndex].posX = this.posX + 24576;
            actors[this.grabbedIndex].courseY = this.courseY + 16384;
        }
    }

    /**
     * With nothing carried it triggers an upward hop. While carrying in the hold pose (state 3)
     * it plays a throw toward the side where the target is.
     */
    public final void jumpOrThrow() {
        if (this.grabbedIndex == -1) {
            if (this.actorState == 1 || this.actorState == 2) {
                // A negative start fallSpeed makes this an upward hop: state 3 brings it back
                // through the 1024 recovery to the positive jump speed.
                this.startAction(3, 3328, -this.jumpSpeeds[this.kind], 1, false);
            }
        } else if ((!GameScreen.instance.tutorialMode || GameScreen.instance.tutorialStep == 7 && GameScreen.instance.effectLoop) && this.actorState == 2 && this.animator.sequence == 3) {
            if (this.posX < actors[this.targetIndex].posX) {
                // Sequence 4 throws toward a target to the right and 5 toward one to the left;
                // animate releases the carried actor once the throw sequence is playing.
                this.animator.startSequence(4, false);
            } else {
                this.animator.startSequence(5, false);
            }
        }
    }

    /**
     * Only a running or carrying racer reacts: source 14 stops it in state 6, and any other source
     * slows it to rate 1024 in state 7. Both last 15 ticks minus upgradeLevels[2].
     */
    public final void startHitEffect(int source) {
        this.targeted = false;
        if (this.actorState == 1 || this.actorState == 2) {
            GameScreen.spawnParticle((this.posX >> 10) + GameScreen.instance.nextRandom(8) - GameScreen.instance.nextRandom(8), (this.courseY >> 10) + GameScreen.instance.nextRandom(8) - GameScreen.instance.nextRandom(8), 0, 0, 8, 0, 16, 45, 45, 30, 8);
            if (source == 14) {
                this.startAction(6, 0, this.jumpSpeeds[this.kind], 2, false);
                this.frame = 16;
            } else {
                this.startAction(7, 1024, this.jumpSpeeds[this.kind], 14, true);
            }
        }
    }

    /**
     * AI step: a new decision is made only once every waitFrames ticks. Before the start line it
     * just speeds up at rate 5120.
     */
    public final void stepPhysicsAi(long dt) {
        ++this.tickCount;
        // The cap runs on every call, so a ramp's 8192 or the pre-start 5120 lasts at most until
        // the next AI call.
        if (this.forwardRate > 3328) {
            this.forwardRate = 3328;
        }
        // Decisions happen only once tickCount exceeds the level's waitFrames value; between
        // decisions the stored steer keeps being applied.
        if (this.tickCount > waitFrames[GameScreen.instance.levelIndex] && this.actorState < 13) {
            this.tickCount = 0;
            this.steer = 0;
            if (this.courseY >= GameScreen.instance.startLine) {
                // Once past the start by one and a half zones it switches to the finish state 9.
                if (this.courseY > GameScreen.instance.startLine + GameScreen.courseLength + (GameScreen.courseLength >> 1)) {
                    this.startAction(9, 1024, this.jumpSpeeds[this.kind], 0, true);
                } else {
                    // Coming back inside the zone from the finish state resumes normal running.
                    if (this.actorState == 9) {
                        this.startAction(1, 3328, this.jumpSpeeds[this.kind], 0, true);
                    }
                    int next = actors[1].nextAiSibling;
                    int roll = GameScreen.instance.nextRandom(100);
                    // Below attackChance the racer heads for the first idle actor of side 14 or
                    // more within a screen height ahead. Otherwise a roll under 15 steers left and
                    // one under 25 steers right. Example with attackChance 10: roll 12 gives -2,
                    // 20 gives +2 and 30 gives 0.
                    if (roll < attackChance[GameScreen.instance.levelIndex]) {
                        while (next != -1) {
                            if (actors[next].actorState == 0 && actors[next].side >= 14) {
                                if (this.posX < actors[next].posX) {
                                    this.steer = 2;
                                } else if (this.posX > actors[next].posX + actors[next].hitWidth) {
                                    this.steer = -2;
                                }
                                break;
                            }
                            if (actors[next].courseY > this.courseY + this.hitLength + GameScreen.SCREEN_HEIGHT)
                                break;
                            next = actors[next].nextAiSibling;
                        }
                    } else if (roll < 15) {
                        this.steer = -2;
                    } else if (roll < 25) {
                        this.steer = 2;
                    }
                    // throwChance uses the same roll, so a low roll can both aim and throw.
                    if (this.grabbedIndex != -1 && roll < throwChance[GameScreen.instance.levelIndex]) {
                        this.jumpOrThrow();
                    } else {
                        // Look slightly ahead for obstacles to steer around.
                        int savedCourseY = this.courseY;
                        // Probes 8 units ahead by shifting courseY; it must be restored
                        // afterwards, because stepPhysics uses it as the real position.
                        this.courseY += 8192;
                        for (int i = 0; i < collisionIndices.length; i++) {
                            collisionIndices[i] = -1;
                        }
                        this.findCollisions();
                        // Racers and side 11 or 12 obstacles push steer away by 2 each, so several
                        // hits add up. Sides 8 to 10 can trigger a jump when the roll is under
                        // jumpChance.
                        for (int i = 0; i < collisionIndices.length && collisionIndices[i] != -1; ++i) {
                            switch (actors[collisionIndices[i]].side) {
                                case 0:
                                case 1:
                                case 11:
                                case 12: {
                                    if (this.posX < actors[collisionIndices[i]].posX) {
                                        this.steer -= 2;
                                        break;
                                    }
                                    this.steer += 2;
                                    break;
                                }
                                case 8:
                                case 9:
                                case 10: {
                                    if (roll < jumpChance[GameScreen.instance.levelIndex]) {
                                        this.jumpOrThrow();
                                    }
                                    break;
                                }
                                default:
                                    break;
                            }
                        }
                        this.courseY = savedCourseY;
                    }
                }
            } else {
                this.forwardRate = 5120;
            }
        }
        // Runs on every call, whether or not a decision was made.
        this.stepPhysics(this.steer, dt);
    }

    /**
     * Runs the state machine for the given number of ticks. Each tick it advances the animator,
     * applies per-state effects and may spawn a trail particle. When a state ends it settles back
     * to carrying (2) if something is held, otherwise to running (1). It always returns -1.
     */
    public final int animate(int steps) {
        for (int step = 0; step < steps; step++) {
            boolean settle = false;
            int trailFrame = -1;
            ++this.stateTicks;
            this.animator.advance();
            switch (this.actorState) {
                case 1: {
                    // Running, carrying and boosting record a trail point every tick.
                    addTrailPoint(this.side, this.posX, this.courseY);
                    // The leg frame cycles 0 to 3 except while the animator shows frame 1 or 2.
                    if (this.animator.frame >= 1 && this.animator.frame <= 2) break;
                    this.frame = (this.frame + 1) % 4;
                    break;
                }
                case 2: {
                    addTrailPoint(this.side, this.posX, this.courseY);
                    if (this.animator.frame < 1 || this.animator.frame > 2) {
                        this.frame = (this.frame + 1) % 4;
                    }
                    // Sequence 3 is the looping hold; only the throw sequences 4 and 5 reach the
                    // release below.
                    if (this.animator.sequence == 3) break;
                    if (this.animator.done) {
                        settle = true;
                        break;
                    }
                    // Release: the target is marked and the carried actor starts its motion toward
                    // it; grabbedIndex is cleared so this happens once.
                    if (this.grabbedIndex == -1 || this.animator.frame < 0) break;
                    actors[this.targetIndex].targeted = true;
                    actors[this.grabbedIndex].startMotion(this.targetIndex);
                    this.grabbedIndex = -1;
                    break;
                }
                case 3: {
                    // A rate of 8192 marks a ramp launch, so a trail particle is spawned every
                    // other tick only for ramp jumps.
                    if (this.forwardRate == 8192 && this.stateTicks % 2 == 0) {
                        trailFrame = 0;
                    }
                    // 7680 matches the ramp launch, so only ramp jumps use the spin frames 8 to
                    // 15.
                    if (this.maxFallSpeed == 7680) {
                        this.frame = 8 + (this.frame + 1) % 8;
                    }
                    if (this.fallSpeed < this.maxFallSpeed) {
                        // Still recovering: it settles early once it moves forward on the ground,
                        // but not while airborne or still going upward.
                        if (this.fallSpeed <= 0 || this.jumpHeight != 0) break;
                        settle = true;
                        break;
                    }
                    settle = true;
                    break;
                }
                case 4: {
                    // Hazard recovery lasts 15 ticks, or 7 with upgradeLevels[1] at 8.
                    if (this.stateTicks >= 15 - this.upgradeLevels[1]) {
                        settle = true;
                    }
                    break;
                }
                case 5: {
                    this.frame = 24 + (this.frame + 1) % 2;
                    this.dir = (this.dir + 1) % 6;
                    if (this.stateTicks >= 15 - this.upgradeLevels[1]) {
                        settle = true;
                        this.targeted = false;
                    }
                    break;
                }
                case 6: {
                    GameScreen.spawnParticle((this.posX >> 10) + GameScreen.instance.nextRandom(8) - GameScreen.instance.nextRandom(8), (this.courseY >> 10) + GameScreen.instance.nextRandom(8) - GameScreen.instance.nextRandom(8), 0, 0, 8, 0, 16, 45, 45, 30, 8);
                    if (this.stateTicks >= 15 - this.upgradeLevels[2]) {
                        settle = true;
                        this.targeted = false;
                    }
                    break;
                }
                case 7: {
                    int px = (this.posX >> 10) + GameScreen.instance.nextRandom(8) - GameScreen.instance.nextRandom(8);
                    GameScreen.spawnParticle(px, (this.courseY >> 10) + GameScreen.instance.nextRandom(8), 0, 0, 27, 0, 16, 45, 45, 30, 2);
                    px += 16;
                    GameScreen.spawnParticle(px, (this.courseY >> 10) + GameScreen.instance.nextRandom(8), 0, 0, 27, 0, 16, 45, 45, 30, 2);
                    if (this.stateTicks >= 15 - this.upgradeLevels[2]) {
                        settle = true;
                        this.targeted = false;
                    }
                    break;
                }
                case 10: {
                    // While riding, the racer copies the target's rate and leaves in state 11 at
                    // the target's lower edge; targetIndex returns to the other racer.
                    if (this.stateTicks % 2 == 0) {
                        trailFrame = 0;
                    }
                    this.forwardRate = actors[this.targetIndex].forwardRate;
                    if (this.courseY >= actors[this.targetIndex].courseY + actors[this.targetIndex].hitLength) {
                        this.targetIndex = this.side == 0 ? 1 : 0;
                        this.startAction(11, 3328, this.jumpSpeeds[this.kind], 9, false);
                    }
                    break;
                }
                case 11: {
                    this.frame = 8 + (this.frame + 1) % 8;
                    if (this.animator.done) {
                        settle = true;
                    }
                    break;
                }
                case 12: {
                    addTrailPoint(this.side, this.posX, this.courseY);
                    if (this.stateTicks % 2 == 0) {
                        trailFrame = 0;
                    }
                    // After 20 ticks the boost ends and the normal 10 by 18 hit box returns.
                    if (this.stateTicks >= 20) {
                        this.setHitBox(10, 18, 1000);
                        settle = true;
                    }
                    break;
                }
                case 13: {
                    // A carried actor is used up when state 13 is entered, not thrown.
                    if (this.grabbedIndex != -1) {
                        actors[this.grabbedIndex].useUp();
                        this.grabbedIndex = -1;
                    }
                    trailFrame = 0;
                    if (this.animator.frame >= 1 && this.animator.frame <= 2) break;
                    this.frame = (this.frame + 1) % 4;
                    break;
                }
                case 15: {
                    // Keeps lives at zero and adds 1024 to the rate every tick, so the racer
                    // quickly leaves the course.
                    this.lives = 0;
                    this.forwardRate += 1024;
                    // After losing, it keeps accelerating by 1024 per tick and switches to the end
                    // state 16 one zone past the start.
                    if (this.courseY > GameScreen.instance.startLine + GameScreen.courseLength) {
                        this.actorState = 16;
                    }
                    break;
                }
                default:
                    break;
            }
            if (trailFrame > -1) {
                // The particle is placed at the racer's position lifted by jumpHeight, plus 8
                // pixels to the right.
                GameScreen.spawnParticle((this.posX + this.jumpHeight >> 10) + 8, this.courseY + this.jumpHeight >> 10, 0, 0, trailFrame, 0, 16, 45, 45, 30, 6);
            }
            // Settling resets the frame and restarts the base action; only side 0's trail is
            // cleared, so its trail starts fresh after each special state.
            if (settle) {
                this.frame = 1;
                if (this.grabbedIndex != -1) {
                    this.startAction(2, 3328, this.jumpSpeeds[this.kind], 3, true);
                } else {
                    this.startAction(1, 3328, this.jumpSpeeds[this.kind], 0, true);
                }
                if (this.side == 0) {
                    PlayerCharacter.resetTrail(this.side);
                }
            }
        }
        return -1;
    }

    /**
     * Side 0 draws the HUD first. Mode 1 places sprites by projecting posX, courseY and
     * jumpHeight, and mode 0 draws at screenX and screenY through the animator. In both modes the
     * carried actor is drawn with the same mode.
     */
    public final void drawSelf(int mode) {
        if (this.side == 0) {
            GameScreen.instance.drawHud();
        }
        if (mode == 1) {
            int sx = this.posX - this.jumpHeight >> 10;
            // Height lifts the sprite up and left, and Y also rises by half of sx, which slants
            // the course. Example: sx 40 with scrollOffset 100 subtracts 120.
            int sy = (this.courseY - this.jumpHeight >> 10) - (GameScreen.instance.scrollOffset + (sx >> 1));
            // images and frame data are indexed by side, so each racer has its own sheet.
            GameScreen.instance.drawSprite(this.images[2 + this.side], sx - 20, sy - 10, this.frame, this.actorFrameData[this.side]);
            if (this.grabbedIndex != -1) {
                actors[this.grabbedIndex].drawSelf(1);
            }
            if (this.actorState == 12) {
                // Boost state 12 draws an effect sprite instead of the rope; states 15 and above
                // draw neither.
                GameScreen.instance.drawSprite(this.images[1], sx - 40, sy - 50, this.baseFrame + this.dir, this.effectFrameData[1]);
            } else if (this.actorState < 15) {
                this.drawRope(sx, sy);
            }
        } else {
            // The animator is placed 10 right and 20 down from the screen position before it
            // paints.
            this.animator.x = this.screenX + 10;
            this.animator.y = this.screenY + 20;
            if (this.grabbedIndex != -1) {
                actors[this.grabbedIndex].drawSelf(0);
            }
            GameScreen.instance.m_g.setClip(0, 0, GameScreen.SCREEN_WIDTH, GameScreen.SCREEN_HEIGHT);
            if (this.actorState == 12) {
                GameScreen.instance.drawSprite(this.images[0], this.screenX - 33, this.screenY - 50, this.baseFrame + this.dir, this.effectFrameData[0]);
            } else if (this.actorState < 15) {
                this.drawTether();
            }
            if (this.actorState == 5) {
                // The spin sprite for state 5 replaces the animator for the whole state.
                GameScreen.instance.drawSprite(this.images[0], this.screenX - 50, this.screenY - 50, this.baseFrame + this.dir, this.effectFrameData[0]);
            } else {
                this.animator.paint(GameScreen.instance.m_g);
            }
            if (this.targeted && this.side == 0) {
                // The marker is shown only over side 0 while it is targeted.
                GameScreen.instance.drawSprite(GameScreen.instance.iconImage, this.screenX + (this.hitWidth >> 9), this.screenY - (this.hitLength >> 9), 72, GameScreen.instance.iconBytes);
            }
        }
    }

    /**
     * Draws two segments: from the fixed anchor at X 50 above the view to the sprite, then down to
     * the bottom edge 5 pixels left of it.
     */
    private void drawRope(int sx, int sy) {
        // An upgraded racer uses one shared colour; otherwise the colour depends on the side.
        if (this.upgradeLevels[0] == 0) {
            GameScreen.instance.m_g.setColor(this.side == 0 ? 12296512 : 8141692);
        } else {
            GameScreen.instance.m_g.setColor(11430482);
        }
        GameScreen.instance.m_g.setClip(0, 0, GameScreen.SCREEN_WIDTH, GameScreen.SCREEN_HEIGHT);
        GameScreen.instance.m_g.drawLine(50, -GameScreen.instance.scrollOffset, sx, sy);
        GameScreen.instance.m_g.drawLine(sx, sy, sx - 5, GameScreen.SCREEN_HEIGHT);
    }

    private void drawTether() {
        // The tether data holds 10 records per animator sequence.
        int frameIndex = this.animator.frame + this.animator.sequence * 10;
        // The tether starts at animator point 1 raised 20 pixels, and the per-frame record
        // supplies the offset to its knee.
        int anchorX = this.animator.getX(1);
        int anchorY = this.animator.getY(1) - 20;
        int endX = anchorX + GameScreen.instance.glyphOffsetX(tetherData, frameIndex);
        int endY = anchorY + GameScreen.instance.glyphOffsetY(tetherData, frameIndex);
        // Outside plain running the tether ends at the hit box instead of the recorded point.
        if (this.actorState != 1) {
            endX = this.screenX + (this.hitWidth >> 9);
            endY = this.screenY + (this.hitLength >> 9);
        }
        // Two passes one pixel apart draw a two-colour line; ropeColors holds each side's pair at
        // side and side + 2.
        for (int i = 0; i < 2; ++i) {
            if (this.upgradeLevels[0] == 0) {
                GameScreen.instance.m_g.setColor(this.ropeColors[this.side + 2 * i]);
            } else {
                GameScreen.instance.m_g.setColor(i == 0 ? 16728576 : 9709056);
            }
            GameScreen.instance.m_g.drawLine(50 - i, -GameScreen.instance.scrollOffset, endX - i, endY);
            if (this.actorState != 1) {
                GameScreen.instance.m_g.drawLine(endX - i, endY, this.screenX + 5 - i, GameScreen.SCREEN_HEIGHT);
                continue;
            }
            // While running, the record's width and height add a bend before the line drops to the
            // bottom of the screen.
            GameScreen.instance.m_g.drawLine(endX - i, endY, endX + GameScreen.instance.glyphWidth(tetherData, frameIndex) - i, endY + GameScreen.instance.glyphHeight(tetherData, frameIndex));
            GameScreen.instance.m_g.drawLine(endX + GameScreen.instance.glyphWidth(tetherData, frameIndex) - i, endY + GameScreen.instance.glyphHeight(tetherData, frameIndex), this.screenX + 5 - i, GameScreen.SCREEN_HEIGHT);
        }
    }

    /**
     * Mode 1 and mode 2 select other base colours, and any other mode keeps the first. Each step
     * is computed so that 255 + step * age fades from white toward the base. Example for mode 0
     * red: (119 - 255) / 9 truncates to -15, so age 10 gives 255 - 150, which is 105. Both trails
     * are cleared afterwards.
     */
    public static void setTint(int mode) {
        int red = 119;
        int green = 176;
        int blue = 232;
        if (mode == 1) {
            red = 82;
            green = 100;
            blue = 133;
        } else if (mode == 2) {
            red = 201;
            green = 205;
            blue = 215;
        }
        tintR = (red - 255) / 9;
        tintG = (green - 255) / 9;
        tintB = (blue - 255) / 9;
        PlayerCharacter.resetTrail(2);
    }

    // 0 clears side 0's trail, 1 clears side 1's, 2 clears both.
    private static void resetTrail(int which) {
        int start = 0;
        int end = PlayerCharacter.trailAge.length;
        if (which == 0) {
            // For side 0 the range is 0 to 9, and for side 1 it is 10 to 19.
            end >>= 1;
        } else if (which == 1) {
            start = end >> 1;
        }
        for (int i = start; i < end; ++i) {
            PlayerCharacter.trailAge[i] = 0;
            PlayerCharacter.trailX[i] = 0;
            PlayerCharacter.trailY[i] = 0;
        }
        if (which == 0 || which == 2) {
            PlayerCharacter.headA = 0;
            PlayerCharacter.tailA = 0;
        }
        if (which == 1 || which == 2) {
            // Side 1's head and tail restart at index 10, the start of its half, so its ring is
            // empty.
            PlayerCharacter.headB = PlayerCharacter.trailAge.length >> 1;
            PlayerCharacter.tailB = PlayerCharacter.trailAge.length >> 1;
        }
    }

    /**
     * Writes the newest point at the side's tail with age 0 and moves the tail within that side's
     * 10 slots. If the tail reaches the head, the oldest point is dropped, so each half holds at
     * most 9 points. Example: side 1 with tail 19 wraps to 10 + (20 % 10), which is 10.
     */
    private static void addTrailPoint(int side, int x, int y) {
        int tail = PlayerCharacter.tailA;
        int offset = 0;
        if (side == 1) {
            tail = PlayerCharacter.tailB;
            offset = PlayerCharacter.trailAge.length >> 1;
        }
        PlayerCharacter.trailAge[tail] = 0;
        PlayerCharacter.trailX[tail] = x;
        PlayerCharacter.trailY[tail] = y + 10240;
        // Taking the modulo of the absolute index still works for side 1: tail 15 gives 10 + 16 %
        // 10, which is 16.
        tail = offset + (tail + 1) % (PlayerCharacter.trailAge.length >> 1);
        if (side == 1) {
            PlayerCharacter.tailB = tail;
            if (PlayerCharacter.tailB == PlayerCharacter.headB) {
                PlayerCharacter.headB = offset + (PlayerCharacter.headB + 1) % (PlayerCharacter.trailAge.length >> 1);
            }
        } else {
            PlayerCharacter.tailA = tail;
            if (PlayerCharacter.tailA == PlayerCharacter.headA) {
                PlayerCharacter.headA = offset + (PlayerCharacter.headA + 1) % (PlayerCharacter.trailAge.length >> 1);
            }
        }
    }

    /**
     * Ages every slot in both halves by one, capped at 10, so a point stops fading after 10 calls.
     */
    public static void fadeTrail() {
        for (int i = 0; i < PlayerCharacter.trailAge.length; ++i) {
            ++PlayerCharacter.trailAge[i];
            if (PlayerCharacter.trailAge[i] > PlayerCharacter.trailAge.length >> 1) {
                PlayerCharacter.trailAge[i] = PlayerCharacter.trailAge.length >> 1;
            }
        }
    }

    /**
     * Draws side 0's half from head to tail and then side 1's, joining each point to the next with
     * 13 parallel lines. Older points take darker tint colours. A segment whose end is above the
     * top of the view is skipped.
     */
    public static void drawTrail() {
        if (PlayerCharacter.headA < 0) {
            return;
        }
        int offset = 0;
        int effectiveHead = PlayerCharacter.headA;
        int effectiveTail = PlayerCharacter.tailA;
        GameScreen.instance.m_g.setClip(0, 0, GameScreen.SCREEN_WIDTH, GameScreen.SCREEN_HEIGHT);
        for (int i = 0; i < PlayerCharacter.trailAge.length; ++i) {
            // From i = 10 on, the loop reads side 1's half with its own head and tail.
            if (i >= PlayerCharacter.trailAge.length >> 1) {
                offset = PlayerCharacter.trailAge.length >> 1;
                effectiveTail = PlayerCharacter.tailB;
                effectiveHead = PlayerCharacter.headB;
            }
            int idx0 = offset + (i + effectiveHead) % (PlayerCharacter.trailAge.length >> 1);
            // Reaching the tail ends a half: for side 0, i jumps to 9 so that the increment starts
            // side 1 at 10; for side 1 the loop stops.
            if (idx0 == effectiveTail) {
                if (offset != 0) {
                    break;
                }
                i = (PlayerCharacter.trailAge.length >> 1) - 1;
                continue;
            }
            // Each channel is 255 plus step times age: white at age 0, darkening toward the
            // setTint base colour.
            GameScreen.instance.m_g.setColor((255 + tintR * PlayerCharacter.trailAge[idx0] << 16) + (255 + tintG * PlayerCharacter.trailAge[idx0] << 8) + (255 + tintB * PlayerCharacter.trailAge[idx0]));
            int x0 = PlayerCharacter.trailX[idx0] >> 10;
            // The same projection as the mode 1 sprite: Y rises by scrollOffset plus half of X.
            int y0 = (PlayerCharacter.trailY[idx0] >> 10) - (GameScreen.instance.scrollOffset + (x0 >> 1));
            int idx1 = offset + (idx0 + 1) % (PlayerCharacter.trailAge.length >> 1);
            if (idx1 != effectiveTail) {
                int x1 = PlayerCharacter.trailX[idx1] >> 10;
                int y1 = (PlayerCharacter.trailY[idx1] >> 10) - (GameScreen.instance.scrollOffset + (x1 >> 1));
                if (y1 < 0) continue;
                for (int j = 0; j < 13; ++j) {
                    GameScreen.instance.m_g.drawLine(x0 + j, y0 - (j >> 1), x1 + j, y1 - (j >> 1));
                }
                // Segments that move right get 12 more lines one pixel lower, which thickens the
                // band.
                if (x1 > x0) {
                    for (int j = 1; j < 13; ++j) {
                        GameScreen.instance.m_g.drawLine(x0 + j, 1 + y0 - (j >> 1), x1 + j, 1 + y1 - (j >> 1));
                    }
                }
                continue;
            }
            if (offset != 0) {
                break;
            }
            // When the next point is the tail there is no segment to draw, so the half ends the
            // same way as above.
            i = (PlayerCharacter.trailAge.length >> 1) - 1;
        }
    }
}
