import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * One character's animation set, read from the resource ids of GameScreen.characterResources:
 *
 *   ids[0]  image sheet (PNG)
 *   ids[1]  6-byte frame table for that sheet (x offset, y offset, width, height, source x - 128,
 *           source y - 128, all signed bytes); offsets are relative to the Animator's x, y
 *   ids[2]  sequence table: unsigned byte count, then per sequence:
 *             byte lead   steps before frame 0, counted as frames -lead .. -1 (a wind-up;
 *                         PlayerCharacter releases a throw only from frame 0)
 *             byte n      frames in the sequence (1..10, PlayerCharacter's tether data holds 10
 *                         records per sequence)
 *             n x { byte image frame, byte steps the frame is shown }
 *   ids[3]  attachment points: byte points per frame, then per image frame that many signed
 *           (x, y) byte pairs relative to the Animator's x, y; point 1 is the hand the rope
 *           starts from. Optional: without it every point is the anchor itself.
 *   ids[4..] are not read.
 *
 * Missing sheet, frame or sequence data throws; GameScreen.createPlayers catches it.
 */
public final class AnimationData {
    public Image image;
    public byte[] frames;
    public int[] lead;
    public int[][] imageFrames;
    public int[][] steps;
    public int pointCount;
    public byte[] points;

    /**
     * variant -1 keeps the sheet's own colours; it is the only value the game passes, and other
     * values are treated the same.
     */
    public AnimationData(int[] resourceIds, int variant) throws IOException {
        // A missing sheet or frame table throws here, before the sequences are read.
        this.image = Assets.getImage(resourceIds[0]);
        this.frames = Assets.getData(resourceIds[1]);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(Assets.getData(resourceIds[2])));
        int count = in.readUnsignedByte();
        this.lead = new int[count];
        this.imageFrames = new int[count][];
        this.steps = new int[count][];
        for (int s = 0; s < count; s++) {
            this.lead[s] = in.readUnsignedByte();
            int n = in.readUnsignedByte();
            this.imageFrames[s] = new int[n];
            this.steps[s] = new int[n];
            for (int f = 0; f < n; f++) {
                this.imageFrames[s][f] = in.readUnsignedByte();
                // A stored count of 0 is read as 1, so every frame is shown for at least one step.
                this.steps[s][f] = Math.max(1, in.readUnsignedByte());
            }
        }
        in.close();
        // A missing fourth id, or -1, means no attachment points.
        byte[] pointData = resourceIds.length > 3 && resourceIds[3] != -1 ? Assets.getData(resourceIds[3]) : null;
        if (pointData != null && pointData.length > 0) {
            // The count is a signed byte; a negative count makes point() always return 0.
            this.pointCount = pointData[0];
            this.points = pointData;
        }
    }

    /** Offset of attachment point p in image frame f; axis 0 is x, 1 is y. */
    public int point(int f, int p, int axis) {
        if (this.points == null || p < 0 || p >= this.pointCount) {
            return 0;
        }
        // Layout: one header byte, then pointCount (x, y) pairs per frame. With 2 points, frame 3,
        // point 1, y: 1 + (3 * 2 + 1) * 2 + 1 = 16.
        int at = 1 + (f * this.pointCount + p) * 2 + axis;
        // A pair past the data falls back to the anchor itself.
        return at < this.points.length ? this.points[at] : 0;
    }
}
