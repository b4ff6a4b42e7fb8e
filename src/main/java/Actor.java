import javax.microedition.lcdui.Image;

/**
 * Every object of the course: the two racers (PlayerCharacter, sides 0 and 1) and the course
 * objects built by LevelLoader. Positions and sizes are fixed point with 10 fractional bits, and
 * one unit is one pixel of the slanted course view: screen x = posX, screen y = courseY -
 * (scrollOffset + x / 2).
 *
 * Collision chains: actors[0].nextSibling is 1 and actors[1].nextSibling is the first course
 * object, so the primary chain runs player, opponent, then every course object sorted by
 * courseY. actors[1].nextAiSibling starts the second chain that the AI walks; it leaves out the
 * objects only the player may touch (finish 19, help trigger 20, stage gate 22, checkpoint 23).
 * The finish is tested by both racers through finishIndex instead.
 *
 * Object states (actorState): 0 active, 1 carrier moving, 51 spent (jump ramp, boost, target), 52
 * thrown, 53 used up (collected, opened gate, finished ride), 54 checkpoint passed, 55 carried.
 */
public class Actor {
    /**
     * Slots 0 and 1 are the racers and 2 onward the course objects in file order; relink() sorts
     * only the chain links, never the slots.
     */
    public static Actor[] actors;
    public static int playerIndex = 0;
    /** The finish line: both racers always test it, outside the chain walk. */
    public static int finishIndex;
    /** Set during the tutorial: useUp() is then ignored unless the caller lifts the flag. */
    public static boolean suspended;
    /** Course object sheet; frame side * 10 + variant, plus 144 and 155 as held-item icons. */
    public static Image[] spriteImages;
    public static byte[][] spriteData;
    /** [0] side-view effects, [1] overhead effects, [2 + side] overhead racer sheets. */
    public static Image[] images;
    public static byte[][] effectFrameData;
    public static byte[][] actorFrameData;
    /** Tether colours without the rope upgrade, index side + 2 * line. */
    public static int[] ropeColors;
    /** Per character kind: base bounce (jump) speed in fixed point. */
    public static int[] jumpSpeeds;
    // Per level AI tables: ticks between decisions and the percentage chances.
    public static int[] waitFrames;
    public static int[] attackChance;
    public static int[] throwChance;
    public static int[] jumpChance;
    /** Chain heads and racer starts left by LevelLoader for the racers' constructors. */
    static int courseHead = -1;
    static int aiHead = -1;
    static int[] startX = new int[2];
    static int[] startY = new int[2];
    /** Forward rate of a moving carrier and of a thrown object, per 55 ms step. */
    private static final int RIDE_RATE = 6144;
    private static final int THROW_RATE = 12288;

    public int side;
    public int index;
    public int posX;
    public int courseY;
    public int jumpHeight;
    public int hitWidth;
    public int hitLength;
    public int obstacleHeight;
    public int actorState;
    public int forwardRate;
    public int stateTicks;
    public int dir;
    public int baseFrame;
    public int targetIndex;
    public int nextSibling = -1;
    public int nextAiSibling = -1;
    public boolean visible = true;
    public boolean triggered;
    /** 1 while a carrier can start a ride; the endless reshuffle sets it back to 1. */
    public int rideArmed;
    public boolean targeted;
    public int screenX;
    public int screenY;
    /** Tutorial flag on the opponent, set by GameScreen. */
    public boolean controlled;
    // Position and length given by the course, restored by reset().
    private int homeX;
    private int homeY;
    private int homeLength;
    // Distance a carrier has travelled from its place in the course.
    private int travel;

    /**
     * A racer: side 0 is the player and 1 the opponent. It takes its slot in actors and its chain
     * links and start position from what LevelLoader left.
     */
    public Actor(int side) {
        // A racer's slot is its side, so the player is always actors[0] and the opponent
        // actors[1].
        this(side, side);
        if (side == 0) {
            this.nextSibling = 1;
            this.targetIndex = 1;
        } else {
            // The opponent joins the course chains built by LevelLoader's relink(), which ran
            // before any racer existed.
            this.nextSibling = courseHead;
            this.nextAiSibling = aiHead;
            this.targetIndex = 0;
        }
        this.posX = startX[side];
        this.courseY = startY[side];
        // The home position is what reset() returns to.
        this.homeX = this.posX;
        this.homeY = this.courseY;
    }

    /**
     * A course object of kind side placed in slot index. Sizes and position are in whole units.
     */
    Actor(int side, int index, int x, int y, int width, int length, int clearHeight) {
        this(side, index);
        // Whole units become fixed point: x 40 is stored as 40960.
        this.posX = x << 10;
        this.courseY = y << 10;
        this.hitWidth = width << 10;
        this.hitLength = length << 10;
        this.obstacleHeight = clearHeight << 10;
        this.homeX = this.posX;
        this.homeY = this.courseY;
        this.homeLength = this.hitLength;
        this.targetIndex = -1;
        // Only carriers start armed; every other kind keeps rideArmed 0.
        if (side == 2) {
            this.rideArmed = 1;
        }
    }

    private Actor(int side, int index) {
        this.side = side;
        this.index = index;
        // A slot beyond the array grows it to exactly index + 1 and keeps the existing entries, so
        // constructing out of order still works.
        if (actors == null || actors.length <= index) {
            Actor[] grown = new Actor[index + 1];
            if (actors != null) {
                System.arraycopy(actors, 0, grown, 0, actors.length);
            }
            actors = grown;
        }
        actors[index] = this;
    }

    /**
     * Axis-aligned overlap of the lateral (posX, hitWidth) and forward (courseY, hitLength)
     * spans. Touching edges do not count, and jump height is left to the collision handling.
     */
    public static boolean overlaps(Actor a, Actor b) {
        // Edges are compared strictly: a box ending at x 100 and one starting at x 100 do not
        // overlap.
        return a.posX < b.posX + b.hitWidth && b.posX < a.posX + a.hitWidth
                && a.courseY < b.courseY + b.hitLength && b.courseY < a.courseY + a.hitLength;
    }

    /**
     * Back to the course state: home position, idle, nothing pending. Racers keep their size and
     * chain links; course objects also get their length back.
     */
    public void reset() {
        this.posX = this.homeX;
        this.courseY = this.homeY;
        this.jumpHeight = 0;
        this.actorState = 0;
        this.forwardRate = 0;
        this.stateTicks = 0;
        this.dir = 0;
        this.baseFrame = 0;
        this.targeted = false;
        this.triggered = false;
        this.visible = true;
        // Racers keep their hit box; only course objects have a course length to restore.
        if (this.side < 2) {
            this.targetIndex = this.side == 0 ? 1 : 0;
        } else {
            this.hitLength = this.homeLength;
            this.travel = 0;
            this.targetIndex = -1;
            // Only carriers are re-armed; other kinds stay at 0.
            this.rideArmed = this.side == 2 ? 1 : 0;
        }
    }

    /** Plain lateral move; PlayerCharacter adds collision and track bounds. */
    public void moveBy(int dx) {
        this.posX += dx;
    }

    /**
     * Sets the collision box in whole units: width a, length b and the jump height c needed to
     * pass over it. Racers are 10 x 18 and grow to 20 x 20 while boosting.
     */
    public final void setHitBox(int a, int b, int c) {
        this.hitWidth = a << 10;
        this.hitLength = b << 10;
        this.obstacleHeight = c << 10;
    }

    /**
     * Collects or uses up this object (pickup, life refill, opened gate, dropped item). While
     * suspended is set (tutorial) it does nothing.
     */
    public void useUp() {
        // The tutorial sets this flag so collecting does not consume its objects.
        if (suspended) {
            return;
        }
        this.actorState = 53;
        this.targeted = false;
    }

    /** A jump ramp, boost or target that has fired: it stops colliding but stays drawn. */
    public void deactivate() {
        this.actorState = 51;
    }

    /**
     * Starts the object's own motion. A carrier (side 2) starts its ride; PlayerCharacter always
     * passes 0 here, so the rider is found by its state later. A thrown item (14, 15) flies at
     * actor actorIndex and marks it as targeted.
     */
    public void startMotion(int actorIndex) {
        if (this.side == 2) {
            // A carrier rides only from idle and only while armed, and clearing rideArmed makes
            // the ride happen once until something re-arms it.
            if (this.actorState == 0 && this.rideArmed != 0) {
                this.actorState = 1;
                this.forwardRate = RIDE_RATE;
                this.stateTicks = 0;
                this.rideArmed = 0;
            }
        } else if (this.side == 14 || this.side == 15) {
            this.targetIndex = actorIndex;
            this.actorState = 52;
            this.stateTicks = 0;
            // actorIndex must be a filled slot; the target keeps the hint until fly() clears it.
            actors[actorIndex].targeted = true;
        }
    }

    /**
     * One 55 ms step for the moving objects: riding carriers and thrown items. The chains are
     * re-sorted when something moved.
     */
    public static void updateAll() {
        boolean moved = false;
        // Racers in slots 0 and 1 are moved by PlayerCharacter, not here.
        for (int i = 2; i < actors.length; i++) {
            Actor a = actors[i];
            if (a.side == 2) {
                if (a.actorState == 1) {
                    a.ride();
                    moved = true;
                } else if (a.actorState == 0 && a.rideArmed != 0 && a.travel != 0) {
                    // Re-armed by the endless reshuffle: back to its place in the course.
                    a.courseY -= a.travel;
                    a.travel = 0;
                    moved = true;
                }
            } else if (a.actorState == 52) {
                a.fly();
                moved = true;
            }
        }
        // Sorting only after a move keeps the chains in courseY order, which the collision walk
        // relies on.
        if (moved) {
            relink();
        }
    }

    /**
     * The carrier moves forward while its length shrinks by one unit per step, so its lower edge
     * closes in on the rider. When the length is used up the lower edge is put at the rider, who
     * then drops off (PlayerCharacter state 10 ends at the carrier's lower edge).
     */
    private void ride() {
        // RIDE_RATE is 6 units per step and the length shrinks 1 unit per step, so a 20-unit
        // carrier rides 20 steps and covers 120 units.
        this.courseY += this.forwardRate;
        this.travel += this.forwardRate;
        this.hitLength -= 1024;
        this.stateTicks++;
        if (this.hitLength <= 0) {
            this.hitLength = 0;
            for (int s = 0; s < 2; s++) {
                Actor rider = actors[s];
                // Only a rider in state 10 on this carrier and still behind its lower edge pulls
                // it back, and travel is cut by the same amount so the re-arm step still restores
                // the home place.
                if (rider != null && rider.actorState == 10 && rider.targetIndex == this.index && rider.courseY < this.courseY) {
                    this.travel -= this.courseY - rider.courseY;
                    this.courseY = rider.courseY;
                }
            }
            this.forwardRate = 0;
            // State 53 hides the carrier in drawSelf and stops further updates.
            this.actorState = 53;
        }
    }

    /**
     * A thrown item homes in on its target's centre. On reaching it, the target takes the hit
     * (source side 14 or 15); after 60 steps it gives up and clears the target's hint.
     */
    private void fly() {
        Actor t = actors[this.targetIndex];
        int dx = t.posX + (t.hitWidth >> 1) - (this.posX + (this.hitWidth >> 1));
        int dy = t.courseY + (t.hitLength >> 1) - (this.courseY + (this.hitLength >> 1));
        // The target's forward rate is added only when positive, so a fleeing target is still
        // caught; a negative rate never slows the throw.
        int step = THROW_RATE + Math.max(t.forwardRate, 0);
        // Chebyshev distance: the larger of the two axis gaps decides when the item arrives.
        int dist = Math.max(Math.abs(dx), Math.abs(dy));
        this.stateTicks++;
        // A small arc: up for the first steps of the flight, then down again.
        this.jumpHeight = this.stateTicks < 4 ? this.stateTicks << 11 : Math.max(0, (8 - this.stateTicks) << 11);
        // Within one step, or already touching, the item snaps onto the target's centre instead of
        // overshooting.
        if (dist <= step || overlaps(this, t)) {
            this.posX += dx;
            this.courseY += dy;
            this.jumpHeight = 0;
            this.actorState = 53;
            if (t instanceof PlayerCharacter) {
                ((PlayerCharacter) t).startHitEffect(this.side);
            }
            t.targeted = false;
            return;
        }
        // Here dist > step >= 12288, so the division is safe; the long product keeps large gaps
        // from overflowing, for example 300 units (307200) times 12288 is past the int range.
        this.posX += (int) ((long) dx * step / dist);
        this.courseY += (int) ((long) dy * step / dist);
        // After 60 steps a target it cannot reach is given up.
        if (this.stateTicks > 60) {
            this.jumpHeight = 0;
            this.actorState = 53;
            t.targeted = false;
        }
    }

    /**
     * Rebuilds both chains over the course objects in courseY order (insertion sort, the
     * order is nearly kept between calls) and stores their heads in the racers.
     */
    static void relink() {
        int count = actors.length - 2;
        // max() keeps the array size non-negative if fewer than two slots exist.
        int[] order = new int[Math.max(count, 0)];
        for (int i = 0; i < count; i++) {
            int idx = i + 2;
            int j = i;
            // The strict > keeps objects with equal courseY in slot order, so the sort is stable.
            while (j > 0 && actors[order[j - 1]].courseY > actors[idx].courseY) {
                order[j] = order[j - 1];
                j--;
            }
            order[j] = idx;
        }
        int lastCourse = -1;
        int lastReady = -1;
        courseHead = -1;
        aiHead = -1;
        for (int i = 0; i < count; i++) {
            Actor a = actors[order[i]];
            a.nextSibling = -1;
            a.nextAiSibling = -1;
            if (lastCourse == -1) {
                courseHead = a.index;
            } else {
                actors[lastCourse].nextSibling = a.index;
            }
            lastCourse = a.index;
            // The AI chain leaves out the player-only kinds: finish, help trigger, stage gate and
            // checkpoint.
            if (a.side != 19 && a.side != 20 && a.side != 22 && a.side != 23) {
                if (lastReady == -1) {
                    aiHead = a.index;
                } else {
                    actors[lastReady].nextAiSibling = a.index;
                }
                lastReady = a.index;
            }
        }
        // The opponent is missing while LevelLoader builds the course; its constructor then takes
        // the heads from courseHead and aiHead.
        if (actors[1] != null) {
            actors[1].nextSibling = courseHead;
            actors[1].nextAiSibling = aiHead;
        }
    }

    /**
     * Draws a course object in the slanted course view; both modes use the same picture. The
     * sprite is one tile of the kind's frame, repeated every frame width across wide objects
     * (finish, gates, walls), each tile lifted by half its x like the course. Collected pickups
     * and items, finished carriers and help triggers are not drawn.
     */
    public void drawSelf(int mode) {
        int variant;
        switch (this.actorState) {
            case 0:
            case 55:
                variant = 0;
                break;
            case 1:
            case 52:
                variant = 2;
                break;
            case 53:
                // Used-up objects vanish except stage gates, which stay drawn as opened (variant
                // 1).
                if (this.side != 22) {
                    return;
                }
                variant = 1;
                break;
            default:
                variant = 1;
                break;
        }
        byte[] frames = spriteData[0];
        int frame = this.side * 10 + variant;
        // Each frame record is 6 bytes; a frame past the table or with width 0 has no picture and
        // is skipped.
        if (frame * 6 + 5 >= frames.length || frames[frame * 6 + 2] == 0) {
            return;
        }
        // The subtraction binds before the shift, so the jump lifts the sprite on both screen
        // axes.
        int x = this.posX - this.jumpHeight >> 10;
        int y = (this.courseY - this.jumpHeight >> 10) - (GameScreen.instance.scrollOffset + (x >> 1));
        this.screenX = x;
        this.screenY = y;
        // Tiles repeat at the frame's width, so an object 3 frames wide draws 3 tiles.
        int step = GameScreen.glyphWidth(frames, frame);
        int width = this.hitWidth >> 10;
        int dx = 0;
        // do/while draws at least one tile, even for an object of width 0.
        do {
            // Each tile is raised by half its offset to follow the course's slant.
            GameScreen.instance.drawSprite(spriteImages[0], x + dx, y - (dx >> 1), frame, frames);
            dx += step;
        } while (dx < width);
    }
}
