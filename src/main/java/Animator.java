import javax.microedition.lcdui.Graphics;

/**
 * Plays the sequences of an AnimationData at a screen anchor x, y. frame is the position inside
 * the current sequence: negative during a sequence's wind-up, then 0 .. n-1. A sequence started
 * without loop stops on its last frame and sets done.
 */
public final class Animator {
    public int sequence;
    public int frame;
    public boolean done;
    public int x;
    public int y;
    private AnimationData data;
    private boolean loop;
    // Steps the current frame has been shown.
    private int shown;

    public Animator(AnimationData data) {
        this.data = data;
        // A new Animator starts by looping sequence 0.
        this.startSequence(0, true);
    }

    /** Starts sequence sequence from its wind-up, or from frame 0 when it has none. */
    public void startSequence(int sequence, boolean loop) {
        // An unknown sequence plays sequence 0 instead of throwing.
        if (sequence < 0 || sequence >= this.data.lead.length) {
            sequence = 0;
        }
        this.sequence = sequence;
        this.loop = loop;
        this.done = false;
        this.shown = 0;
        // A lead of 3 gives frames -3, -2, -1, each lasting one advance, before frame 0.
        this.frame = -this.data.lead[sequence];
    }

    /** One animation step. */
    public void advance() {
        // done holds the last frame until startSequence is called again.
        if (this.done) {
            return;
        }
        if (this.frame < 0) {
            this.frame++;
            return;
        }
        // With steps 3, the first two calls return here and the third moves on to the next frame.
        if (++this.shown < this.data.steps[this.sequence][this.frame]) {
            return;
        }
        this.shown = 0;
        if (this.frame + 1 < this.data.imageFrames[this.sequence].length) {
            this.frame++;
        } else if (this.loop) {
            this.frame = 0;
        } else {
            this.done = true;
        }
    }

    // The wind-up shows the sequence's first picture.
    private int imageFrame() {
        return this.data.imageFrames[this.sequence][this.frame < 0 ? 0 : this.frame];
    }

    /** Draws the current picture with its frame offsets from x, y, clipped to the game area. */
    public void paint(Graphics g) {
        byte[] frames = this.data.frames;
        int base = this.imageFrame() * 6;
        if (this.data.image == null || base + 5 >= frames.length || frames[base + 2] == 0) {
            return;
        }
        int sx = this.x + frames[base];
        int sy = this.y + frames[base + 1];
        int w = frames[base + 2];
        int h = frames[base + 3];
        // Clipping to the frame's rectangle shows only that cell of the sheet; the clip is reset
        // afterwards so later drawing is not cut off.
        g.setClip(0, 0, GameScreen.SCREEN_WIDTH, GameScreen.SCREEN_HEIGHT);
        g.clipRect(sx, sy, w, h);
        // Source coordinates are stored minus 128: byte -128 is sheet position 0 and byte 127 is
        // 255.
        g.drawImage(this.data.image, sx - (frames[base + 4] + 128), sy - (frames[base + 5] + 128), Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, GameScreen.SCREEN_WIDTH, GameScreen.SCREEN_HEIGHT);
    }

    /** Screen x of attachment point point in the current picture (1 = rope hand). */
    public int getX(int point) {
        return this.x + this.data.point(this.imageFrame(), point, 0);
    }

    /** Screen y of attachment point point in the current picture. */
    public int getY(int point) {
        return this.y + this.data.point(this.imageFrame(), point, 1);
    }
}
