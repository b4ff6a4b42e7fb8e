import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Builds the course world before the racers are created. All values are big-endian, as
 * DataInputStream reads them; positions and sizes are in whole units (one unit is one pixel of
 * the course view, 1 << 10 in fixed point).
 *
 * Course files 65539 .. 65549 (levels 0 .. 10) and 65550 (endless mode and tutorial):
 *   byte  track width in 16-unit tiles (GameScreen.trackTiles)
 *   short start line, the racers' starting forward position (GameScreen.startLine)
 *   short finish line (GameScreen.finishLine; GameScreen.courseLength = finish - start)
 *   short player x, player y, opponent x, opponent y (racer starts, top-left corner)
 *   short object count, then per object, sorted by y:
 *     byte side (kind), short x, short y, byte width, byte length, byte clear height
 *   Width, length and clear height are unsigned. Each course has one finish line (side 19).
 *   PlayerCharacter's AI only makes decisions once
 *   courseY >= startLine, and a lost racer ends at startLine + courseLength, i.e. past the finish.
 *   Course 65550 is 8 segments of 704 units, each ending in a full-width stage gate at offset
 *   672 (PlayerCharacter's endless reshuffle moves whole 704-unit segments), with the tutorial
 *   steps in segment order and the finish in a ninth segment.
 *
 * Race tables 196619: six tables, each an unsigned byte count followed by that many ints:
 *   jumpSpeeds (per character), ropeColors (side + 2 * line), waitFrames, attackChance,
 *   throwChance, jumpChance (per level).
 *
 * Sheets (PNG) and their 6-byte frame tables: 196608 / 196609 course objects, 196610 / 196613
 * racer effects (both views), 196614 and 196615 / 196616 overhead racers (side 0, side 1).
 */
public final class LevelLoader {
    private LevelLoader() {
    }

    /**
     * Loads level gs.levelIndex, or course 65550 for the endless mode and the tutorial
     * (gs.tutorialMode). The course objects take actors[2..]; slots 0 and 1 are left for the racers,
     * whose constructors pick up the chain heads and starts.
     */
    public static void load(GameScreen gs, boolean endless) {
        loadTables();
        // Levels 0 .. 10 map to files 65539 .. 65549; the tutorial uses the endless course even
        // outside the endless mode.
        int id = endless || gs.tutorialMode ? 65550 : 65539 + gs.levelIndex;
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(Assets.getData(id)));
        try {
            gs.trackTiles = in.readUnsignedByte();
            // Shorts are signed, so positions above 32767 units cannot be stored.
            int start = in.readShort();
            int finish = in.readShort();
            // startLine and courseLength are fixed point, but finishLine stays in whole units.
            gs.startLine = start << 10;
            // Start 100 and finish 2100 give a course length of 2000 units, 2048000 in fixed
            // point.
            GameScreen.courseLength = (finish - start) << 10;
            gs.finishLine = finish;
            for (int side = 0; side < 2; side++) {
                Actor.startX[side] = in.readShort() << 10;
                Actor.startY[side] = in.readShort() << 10;
            }
            int count = in.readShort();
            // Slots 0 and 1 stay null until the racers are constructed.
            Actor.actors = new Actor[2 + count];
            Actor.finishIndex = -1;
            for (int i = 0; i < count; i++) {
                int side = in.readUnsignedByte();
                int x = in.readShort();
                int y = in.readShort();
                int width = in.readUnsignedByte();
                int length = in.readUnsignedByte();
                int clearHeight = in.readUnsignedByte();
                // The constructor registers the object in actors[2 + i].
                new Actor(side, 2 + i, x, y, width, length, clearHeight);
                // Only the first finish line counts.
                if (side == 19 && Actor.finishIndex == -1) {
                    Actor.finishIndex = 2 + i;
                }
            }
            in.close();
        } catch (IOException e) {
            // A truncated file ends with EOFException and fails the load here.
            throw new RuntimeException(e.toString());
        }
        // Without a finish line, the last slot is used.
        if (Actor.finishIndex == -1) {
            Actor.finishIndex = Actor.actors.length - 1;
        }
        if (endless) {
            // The course's opponent start is the tutorial's (segment 7); in the endless mode the
            // rival starts beside the player instead.
            Actor.startX[1] = Actor.startX[0] + (20 << 10);
            Actor.startY[1] = Actor.startY[0];
            // A lost run ends one segment past the start line.
            GameScreen.courseLength = 704 << 10;
            // Endless bookkeeping: the player starts in segment 0, with no drops yet.
            gs.firstCharacter = 0;
            gs.secondCharacter = 0;
        }
        // The chains must exist before the racers' constructors read courseHead and aiHead.
        Actor.relink();
    }

    // The sheets and tables are the same for every course, so they are read once.
    private static void loadTables() {
        // jumpSpeeds being set means all tables and sheets are already loaded.
        if (Actor.jumpSpeeds != null) {
            return;
        }
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(Assets.getData(196619)));
        try {
            Actor.jumpSpeeds = readInts(in);
            Actor.ropeColors = readInts(in);
            Actor.waitFrames = readInts(in);
            Actor.attackChance = readInts(in);
            Actor.throwChance = readInts(in);
            Actor.jumpChance = readInts(in);
            in.close();
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
        Actor.spriteImages = new Image[] {Assets.getImage(196608)};
        Actor.spriteData = new byte[][] {Assets.getData(196609)};
        Image effects = Assets.getImage(196610);
        byte[] effectFrames = Assets.getData(196613);
        // Slots 0 and 1 share one effects sheet; 2 and 3 are the racer sheets for sides 0 and 1.
        Actor.images = new Image[] {effects, effects, Assets.getImage(196614), Assets.getImage(196615)};
        Actor.effectFrameData = new byte[][] {effectFrames, effectFrames};
        byte[] racerFrames = Assets.getData(196616);
        Actor.actorFrameData = new byte[][] {racerFrames, racerFrames};
    }

    private static int[] readInts(DataInputStream in) throws IOException {
        // The count is an unsigned byte, so a table holds at most 255 ints.
        int[] values = new int[in.readUnsignedByte()];
        for (int i = 0; i < values.length; i++) {
            values[i] = in.readInt();
        }
        return values;
    }
}
