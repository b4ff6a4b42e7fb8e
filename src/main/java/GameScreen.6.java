import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen {

    // fields
    public static DCRappel app;
    public Graphics graphics;
    public static int screenWidth;
    public static int screenHeight;
    public byte currentLevel;
    public Image iconImage;
    public short flagBits              = 1;
    public byte  clearedMask           = 0;
    public byte  hardMask              = 0;
    public short score                 = 0;
    public byte[] levelStars = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };   // per-level star count
    public boolean[] cleared = { false, false, false, false, false, false, false, false, false, false, false };
    public boolean bonusA              = false;
    public boolean bonusB              = false;
    public boolean bonusC              = false;
    public int[] levelScores = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };  // per-level game score
    public Image buttonImage;
    public Image bannerImage2;
    public int    bestScore;
    public int    lives                 = 0;
    public int    credits                = 0;
    public Image cursorImage;
    public int   fontHeight;
    public int   leftIndex;
    public int   rightIndex;
    public int   bottomOffset;                  // height of the bottom soft-key bar
    public String leftLabel  = " ";
    public String rightLabel = " ";
    public boolean needsRedraw  = false;
    public int     bgColor     = 0xC03F00;      // soft-key bar colour
    public int[]   crcTable;                    // lazy CRC32 lookup table
    public int     lastValue    = 0;            // most-recent pseudo-random sample
    public int     rngIndex     = (int)(System.currentTimeMillis() >> 8 & 0xf);
    public int[]   rngKeys      = { 440777937, 1385877358, -210086711, 541049956, 838251821 };
    private static short[] sinTable;   // 64-entry quarter-wave sine table
    private static short[] cosTable;   // 64-entry quarter-wave cosine table
    private static short[] extraTable; // third 64-entry table
    public static final int[] charCodes;  // special char encodings
    public  int      shadowColor  = 0xFF0000;
    public  int      boxX;
    public  int      boxY;
    public  int      boxWidth;
    public  int      boxHeight;
    public Font   font;
    public Image badgeImage;
    public byte[]   glyphWidths;
    public int      fontMode;
    public int      lineHeight;
    public int      glyphBase;
    public int      glyphSpacing;
    public short[]  lineCounts;
    public short[]  lineBounds      = new short[512];
    public boolean  active;
    public int      difficulty2;
    public Image     bodyImage;
    public boolean   isBonus        = false;
    public boolean   hasTarget      = false;
    public boolean   actionDone     = false;
    public boolean   helpOn         = false;
    public int[]     lastSeenTicksAlt = new int[27];

    private void saveState() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            // The field order written here is the record layout, so any loader has to read in
            // exactly this order. Adding or reordering fields makes existing "prefs" records
            // unreadable.
            dos.writeByte(currentLevel);
            dos.writeByte(active ? 1 : 0);
            dos.writeByte(difficulty2);

            // parallel arrays for 11 levels
            dos.writeShort(flagBits);
            dos.writeShort(score);
            // Eleven levels are written, matching the length of levelScores, levelStars and
            // cleared.
            for (int i = 0; i < 0xB; i++) {
                dos.writeInt(levelScores[i]);
                dos.writeByte(levelStars[i]);
                dos.writeBoolean(cleared[i]);
            }

            // single ints and booleans
            dos.writeInt(bestScore);
            dos.writeByte(isBonus ? 1 : 0);
            dos.writeInt(credits);
            dos.writeInt(lives);

            // masks and history
            dos.writeByte(clearedMask);
            dos.writeByte(hardMask);
            // This must stay in step with the 27-entry lastSeenTicksAlt array.
            for (int i = 0; i < 27; i++) {
                dos.writeInt(lastSeenTicksAlt[i]);
            }

            dos.writeBoolean(bonusB);
            dos.writeBoolean(bonusC);
            dos.writeBoolean(bonusA);

            byte[] dat = baos.toByteArray();
            // Failures are ignored, so a failed save leaves the earlier record in place without
            // any notice.
            prefsData(dat);
        } catch (Exception e) { /* swallow */ }
    }

    // saves the "prefs" record when data is given, otherwise loads it
    private static byte[] prefsData(byte[] data) {
        if (data != null) {
            Platform.saveRecord("prefs", data);
            return null;
        }
        return Platform.loadRecord("prefs");
    }

    private void setLabels(int left, int right) {
        leftIndex = left;
        rightIndex = right;
        // Both platform soft keys are blanked here, and the real labels are painted later by
        // drawChoices when needsRedraw is set.
        Platform.setSoftKeyState(5, 0);
        Platform.setSoftKeyState(1, 0);
        Platform.setSoftKeyLabel(5, " ");
        Platform.setSoftKeyLabel(1, " ");
        needsRedraw = true;
    }

    private void drawChoices() {
        needsRedraw = false;
        selectTextStyle(1);
        setBounds2(0, screenHeight, screenWidth, bottomOffset);
        fillRectColor(bgColor, boxX, boxY, boxWidth, boxHeight);
        // The screen height is grown for a moment because drawImageClipped and the text clip both
        // cut at screenHeight. It is restored after the try block, so the restore also runs when
        // drawing throws.
        screenHeight += bottomOffset;   // let the bar below the screen area be drawn
        try {
            if (leftIndex >= 0) {
                // Index 22 takes its label from string 11 instead of a line of text 49; a negative
                // index keeps the previous label.
                if (leftIndex == 22) {
                    leftLabel = Platform.getString(11);
                } else {
                    leftLabel = loadLine(49, leftIndex);
                }
            }
            if (rightIndex >= 0) {
                if (rightIndex == 22) {
                    rightLabel = Platform.getString(11);
                } else {
                    rightLabel = loadLine(49, rightIndex);
                }
            }
            drawString(rightLabel, 1, 0, fontHeight, 4);
            drawString(leftLabel, -1, 0, fontHeight, 5);
        } catch (Exception ex) { /* swallow */ }
        screenHeight -= bottomOffset;
    }

    // splits a text resource at literal "\n" sequences
    public static String[] splitLines(int textId) {
        String str = Platform.getString(textId);
        int count = 0;
        int[] idxBuf = new int[256];
        // The loop stops one character early so that charAt(pos+1) never goes out of range. More
        // than 255 "\n" markers would overflow idxBuf.
        for (int pos = 0; pos < str.length() - 1; pos++) {
            int ch = str.charAt(pos);
            if (ch == 92&&str.charAt(pos+1)=='n') {
                idxBuf[count++] = pos;
            }
        }
        // The string length is added as a final split point so the tail after the last marker
        // becomes the last line.
        idxBuf[count++] = str.length();
        int start = 0;
        String[] lines = new String[count];
        for (int line = 0; line < count; line++) {
            lines[line] = str.substring(start, idxBuf[line]);
            // Empty lines are replaced with a single space, so callers never receive "".
            if (lines[line].equals("")) lines[line] = " ";
            // The +2 skips the two characters of the backslash-n marker.
            start = idxBuf[line] + 2;
        }
        return lines;
    }

    public final String loadLine(int textId, int line) {
        return splitLines(textId)[line];
    }

    // recolours the PNG palette (PLTE chunk) and fixes its CRC before decoding
    public final Image createRecoloredImage(byte[] dat, byte[][] srcCols, int[] dstCols) {
        if (srcCols != null && dstCols != null) {
            // The search starts at byte 32, which skips the 8-byte signature, the 25-byte IHDR
            // chunk and part of the first chunk header. It scans for the ASCII tag "PLTE" and has
            // no upper bound, so data without a palette chunk runs off the array.
            int pos = 0x20;
            while (dat[pos] != 80 || dat[pos + 1] != 76 || 
                   dat[pos + 2] != 84 || dat[pos + 3] != 69) {
                pos++;
            }
            int chunkStart = pos;
            pos += 4;
            // The chunk length is the 4-byte big-endian field just before the tag; only its low
            // two bytes are read, which is enough because a palette holds at most 256 entries, or
            // 768 bytes.
            int paletteLen = ((dat[pos - 6] & 255) << 8) | (dat[pos - 5] & 255);
            int offset = 0;
            while (offset < paletteLen) {
                int matched = 0;
                for (int col = 0; matched == 0 && col < dstCols.length; col++) {
                    // Colours match on the top four bits of each channel only, so near-equal
                    // source shades are treated as the same colour. The first matching entry in
                    // srcCols wins, and srcCols must be at least as long as dstCols.
                    if ((dat[pos + offset] & 240) == (srcCols[col][0] & 240) && 
                        (dat[pos + offset + 1] & 240) == (srcCols[col][1] & 240) && 
                        (dat[pos + offset + 2] & 240) == (srcCols[col][2] & 240)) {
                        dat[pos + offset] = (byte)(dstCols[col] >> 16 & 255);
                        dat[pos + offset + 1] = (byte)(dstCols[col] >> 8 & 255);
                        dat[pos + offset + 2] = (byte)(dstCols[col] & 255);
                        matched = 1;
                    }
                }
                offset += 3;
            }
            // The CRC follows the chunk data directly. It covers the tag plus the data but not the
            // length field, which is why the count is 4 + paletteLen from chunkStart. Without this
            // rewrite the decoder would reject the edited chunk.
            offset = pos + paletteLen;
            int crc = crc32(dat, chunkStart, 4 + paletteLen);
            dat[offset] = (byte)((crc & 0xFF000000) >> 24);
            dat[offset + 1] = (byte)((crc & 16711680) >> 16);
            dat[offset + 2] = (byte)((crc & 65280) >> 8);
            dat[offset + 3] = (byte)(crc & 255);
        }
        // Recolouring edits dat in place, so the caller's array is changed even though a new Image
        // is returned.
        return Image.createImage(dat, 0, dat.length);
    }

    // CRC32 compute
    private int crc32(byte[] data, int start, int length) {
        // The CRC starts at all ones and is inverted on return, as standard CRC32 requires. The
        // table is built once and kept in the field for later calls.
        int crc = -1;
        if (crcTable == null) {
            // build 256-entry CRC32 lookup table (polynomial 0xEDB88320)
            crcTable = new int[256];
            int n = 0;
            while (n < 256) {
                int value = n;
                int bit = 0;
                while (bit < 8) {
                    if ((value & 1)==1) {
                        // -306674912 is 0xEDB88320 as a signed int; the shift must be >>> so that
                        // the sign bit does not spread.
                        value = -306674912 ^ value >>> 1;  // 0xEDB88320 ^ (value >>> 1)
                    } else {
                        value = value >>> 1;
                    }
                    bit++;
                }
                crcTable[n] = value;
                n++;
            }
        }
        int k = 0;
        while (k < length) {
            crc = crcTable[(crc ^ data[start + k]) & 255] ^ crc >>> 8;
            k++;
        }
        return ~crc;
    }

    // byte[] to short[] conversion (big-endian)
    public static short[] toShortArray(byte[] data) {
        // An odd trailing byte is ignored. The short index limits the input to 32767 shorts.
        short[] result = new short[data.length >> 1];
        short src = 0;
        for (short dst = 0; dst < result.length; dst++) {
            int high = (data[src++] & 255) << 8;
            result[dst] = (short) (high | data[src++] & 255);
        }
        return result;
    }

	/**
	 * The multiplication happens before the division to keep precision, and a large value times
	 * multiplier can overflow an int.
	 */
	private static int scaleValue(int value, int divisor, int multiplier) { return ((value*multiplier)/divisor);}
   
    // pseudo-random value in [0, range)
    public final int nextRandom(int range) {
        // Each call XORs one key into its neighbour, so rngKeys changes state on every call. The
        // starting index is taken from the clock, which gives a different sequence each run.
        rngKeys[rngIndex % 5] ^= rngKeys[++rngIndex % 5];
        // The index wraps after 24 so that the shift amount in the next step stays within 0..24
        // and the byte extracted remains inside the 32-bit key.
        if (rngIndex > 23) {
            rngIndex = 0;
        }
        // One byte in 0..255 is scaled by range and divided by 256, so the result is in [0,
        // range). For example, byte 200 with range 10 gives 2000 >> 8 = 7. If range is 0 the
        // result is always 0.
        lastValue = (rngKeys[rngIndex % 5] >> rngIndex & 0xFF) * range >> 8;
        return lastValue;
    }

    public static void loadTables() {
        byte[] data = Platform.loadResource(65538);

        // three consecutive tables of 64 big-endian shorts
        sinTable   = new short[64];
        cosTable   = new short[64];
        extraTable = new short[64];

        for (int i = 0; i < 64; i++) {
            // The resource holds three back-to-back arrays of 64 big-endian shorts, at byte
            // offsets 0, 128 and 256.
            sinTable[i]   = (short) ((data[i << 1] & 255) << 8
                            | data[(i << 1) + 1] & 255);
            cosTable[i]   = (short) ((data[128 + (i << 1)] & 255) << 8
                            | data[(i << 1) + 129] & 255);
            extraTable[i] = (short) ((data[(i << 1) + 256] & 255) << 8
                            | data[(i << 1) + 257] & 255);
        }
    }

    // Sin lookup, angle in 256ths of a turn
    private static int sin(int angle) {
        int a;
        int value;
        // Bit 64 selects the falling half of each quarter, which is read by mirroring the index
        // (63 - i). Only 64 samples are stored. For example, angle 70 reads sinTable[57].
        if (((a = angle & 255) & 64) == 0) {
            value = sinTable[a & 63];
        } else {
            value = sinTable[63 - (a & 63)];
        }
        // Angles 128..255 are the negative half-turn of sine.
        if (a >= 128) {
            value = -value;
        }
        return value;
    }

    // Cos lookup, angle in 256ths of a turn
    private static int cos(int angle) {
        int a;
        int value;
        if (((a = angle & 255) & 64) == 0) {
            value = cosTable[a & 63];
        } else {
            value = cosTable[63 - (a & 63)];
        }
        // Cosine is negative in the second and third quarters, which is angles 64..191.
        if (a >= 64 && a < 192) {
            value = -value;
        }
        return value;
    }

    // ══════════════════════════════════════════════════════════
    //  Graphics helpers
    // ══════════════════════════════════════════════════════════

    private void setColor(int color) {
        graphics.setColor(color);
    }

    // filled rect
    private void fillRectColor(int color, int x, int y, int w, int h) {
        graphics.setClip(x, y, w, h);
        setColor(color);
        graphics.fillRect(x, y, w, h);
    }

    // rect outline
    private void drawRectColor(int color, int x, int y, int w, int h) {
        graphics.setClip(x, y, w, h);
        setColor(color);
        graphics.drawRect(x, y, w - 1, h - 1);
    }

    // grid of 1-pixel lines every 2 pixels
    private void drawCheckered(int x, int y, int w, int h) {
        setColor(17);  // 0x11
        graphics.setClip(x, y, w, h);
        for (int k = 0; k < h; k += 2) {
            graphics.fillRect(x, y + k, w, 1);
        }
        for (int k = 0; k < w; k += 2) {
            graphics.fillRect(x + k, y, 1, h);
        }
    }

    // draw centered
    private void drawCentered(Image img) {
        drawImageClipped(img, 0, 0,
            img.getWidth(), img.getHeight(),
            screenWidth - img.getWidth() >> 1,
            screenHeight - img.getHeight() >> 1);
    }

    // draw at x,y
    private void drawImageAt(Image img, int x, int y) {
        drawImageClipped(img, 0, 0, img.getWidth(), img.getHeight(), x, y);
    }

    // clipped draw of a region of img
    private void drawImageClipped(Image img, int srcX, int srcY,
                        int w, int h, int x, int y) {
        // This quick reject skips images lying wholly off screen before any clip work is done.
        if (x + w < 0 || y + h < 0
            || x >= screenWidth || y >= screenHeight) return;
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.clipRect(x, y, w, h);
        // Anchor 20 is TOP|LEFT. Shifting by the source offset while clipping to w×h draws only
        // that region of the sheet.
        graphics.drawImage(img, x - srcX, y - srcY, 20);
    }

    // --- drawSprite(Image, x, y, frameIndex, sprData) ---
    public final void drawSprite(Image img, int x, int y, int frameIdx, byte[] sprData) {
        drawFrame(img, x, y, frameIdx, sprData, 24576, 0, 0, screenWidth, screenHeight);
    }

    // --- drawFrame(Image, x, y, frameIndex, frameData, flags, boxX, boxY, boxW, boxH) ---
    private void drawFrame(Image img, int x, int y, int frameIdx, byte[] frameData, int flags,
                         int boxX, int boxY, int boxW, int boxH) {
        // Each frame is six entries: x offset, y offset, width, height, and source x and y within
        // the sheet. In byte data the source offsets are stored minus 128, so a byte -128..127
        // covers 0..255.
        int base = frameIdx * 6;
        int sx = frameData[base++] + x;
        int sy = frameData[base++] + y;
        int w  = 0;
        // A width of 0 marks an empty frame, which draws nothing.
        if ((w = frameData[base++]) != 0) {
            int h2 = frameData[base++];
            int ocx = frameData[base++] + 128;
            int ocy = frameData[base] + 128;
            // Flag 16 positions the frame inside the box. Flag 2 centres it and 1 right-aligns it
            // horizontally; 8 centres it and 4 bottom-aligns it vertically.
            if ((flags & 16) != 0) {
                sx += boxX; sy += boxY;
                if ((flags & 2) != 0) sx += boxW - w >> 1;
                else if ((flags &1) != 0) sx += boxW - w;
                if ((flags & 8) != 0) sy += boxH - h2 >> 1;
                else if ((flags & 4) != 0) sy += boxH - h2;
            }
            // The bits in 24576 (0x6000) switch on the cull test and box clipping. A frame
            // entirely outside the box is skipped.
            if ((flags & 24576) != 0
                && (sx >= boxX + boxW || sy >= boxY + boxH || sx + w <= boxX || sy + h2 <= boxY)) return;
            if ((flags & 24576) == 0) {
                graphics.setClip(sx, sy, w, h2);
            } else {
                graphics.setClip(boxX, boxY, boxW, boxH);
                graphics.clipRect(sx, sy, w, h2);
            }
            graphics.drawImage(img, sx - ocx, sy - ocy, 20);
            // The clip is reset to the full screen so that later draws are not cut by this frame's
            // clip.
            graphics.setClip(0, 0, screenWidth, screenHeight);
        }
    }

    // --- drawSpriteShorts(Image, x, y, frameIndex, shtData) ---
    public final void drawSpriteShorts(Image img, int x, int y, int frameIdx, short[] shtData) {
        drawShortFrame(img, x, y, frameIdx, shtData, 24576, 0, 0, screenWidth, screenHeight);
    }

    // --- drawShortFrame(Image, x, y, frameIndex, shortData, flags, boxX, boxY, boxW, boxH) ---
    private void drawShortFrame(Image img, int x, int y, int frameIdx, short[] shtData, int flags,
                              int boxX, int boxY, int boxW, int boxH) {
        int base = frameIdx * 6;
        int sx = shtData[base++] + x;
        int sy = shtData[base++] + y;
        int w  = 0;
        if ((w = shtData[base++]) != 0) {
            int h2 = shtData[base++];
            int ocx = shtData[base++];
            int ocy = shtData[base];
            if ((flags & 16) != 0) {
                sx += boxX; sy += boxY;
                if ((flags & 2) != 0) sx += boxW - w >> 1;
                else if ((flags &1) != 0) sx += boxW - w;
                if ((flags & 8) != 0) sy += boxH - h2 >> 1;
                else if ((flags & 4) != 0) sy += boxH - h2;
            }
            if ((flags & 24576) != 0
                && (sx >= boxX + boxW || sy >= boxY + boxH || sx + w <= boxX || sy + h2 <= boxY)) return;
            if ((flags & 24576) == 0) {
                graphics.setClip(sx, sy, w, h2);
            } else {
                graphics.setClip(boxX, boxY, boxW, boxH);
                graphics.clipRect(sx, sy, w, h2);
            }
            graphics.drawImage(img, sx - ocx, sy - ocy, 20);
            graphics.setClip(0, 0, screenWidth, screenHeight);
        }
    }

    public final void setBounds2(int x, int y, int w, int h) {
        this.boxX = x; this.boxY = y; this.boxWidth = w; this.boxHeight = h;
    }

    // set system font
    private void setFont(Font f) {
        font = f;
        lineHeight = f.getHeight();
        fontMode = 1;
    }

    // set glyph-sheet context
    private void setGlyphImage(Image img, byte[] widths, int h, int base, int spacing) {
        badgeImage = img;
        glyphWidths = widths;
        lineHeight = h;
        glyphBase = base;
        glyphSpacing = spacing;
        fontMode = 2;
    }

    // --- drawString(String, relX, relY, lineIdx, flags) ---
    public final void drawString(String s, int relX, int relY, int lineIdx, int flags) {
        drawLines(new String[]{ s }, relX, relY, lineIdx, flags);
    }

    // --- drawLines(String[] lines, relX, relY, lineIdx, flags) ---
    private void drawLines(String[] lines, int relX, int relY, int lineIdx, int flags) {
        // Flag 0x8000 word-wraps the lines to the box width before they are laid out, and it also
        // rewrites lineCounts.
        if ((flags & 0x8000) != 0) {
            lines = wrapLines(lines, boxWidth);
        }
        if ((flags & 8) != 0) {
            relY += boxHeight - lineHeight * lines.length >> 1;
        } else if ((flags & 4) != 0) {
            relY += boxHeight - lineHeight * lines.length;
        }
        int absX = relX + boxX;
        int absY = relY + boxY;
        for (int i = 0; i < lines.length; i++) {
            int curX = absX;
            int curY = absY + i * lineHeight;
            if ((flags & 2) != 0) {
                curX += boxWidth - measureWidth(lines[i]) >> 1;
            } else if ((flags & 1) != 0) {
                curX += boxWidth - measureWidth(lines[i]);
            }
            // Flag 16384 skips any line whenever the whole block does not fit vertically in the
            // box, so either all lines are drawn or none.
            if ((flags & 16384) != 0 && (absY < boxY || absY + lineHeight * lines.length > boxY + boxHeight)) {
                continue;
            }
            switch (fontMode) {
            case 1:
                if ((flags & 24576) == 0) {
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                } else {
                    graphics.setClip(boxX, boxY, boxWidth, boxHeight);
                }
                graphics.setFont(font);
                setColor(lineIdx);
                // Flag 4096 draws an outline by stamping the text at all eight one-pixel
                // neighbours in shadowColor before the main text.
                if ((flags & 4096) != 0) {
                    setColor(shadowColor);
                    graphics.drawString(lines[i], curX - 1, curY, 20);
                    graphics.drawString(lines[i], curX + 1, curY, 20);
                    graphics.drawString(lines[i], curX, curY - 1, 20);
                    graphics.drawString(lines[i], curX, curY + 1, 20);
                    graphics.drawString(lines[i], curX - 1, curY - 1, 20);
                    graphics.drawString(lines[i], curX + 1, curY + 1, 20);
                    graphics.drawString(lines[i], curX + 1, curY - 1, 20);
                    graphics.drawString(lines[i], curX - 1, curY + 1, 20);
                }
                setColor(lineIdx);
                graphics.drawString(lines[i], curX, curY, 20);
                break;
            case 2:
                int step = 0;
                int row = 0;
                while (row < lines[i].length()) {
                    try {
                        int charCode;
                        int glyphIdx;
                        // Both the ordinary space (32) and the non-breaking space (160) advance
                        // without drawing anything.
                        if ((charCode = lines[i].charAt(row)) != 32 && charCode != 160) {
                            // Codes of 256 and above are mapped through charCodes to glyph slots
                            // from 256 upward. Unknown codes fall back to 32.
                            if (charCode >= 256) {
                                charCode = indexOfChar(charCode);
                            }
                            if ((glyphIdx = charCode - glyphBase) >= 0 && glyphIdx < glyphWidths.length / 6) {
                                if ((flags & 24576) != 0) {
                                    drawFrame(badgeImage, curX + step, curY, glyphIdx, glyphWidths, 24576, boxX, boxY, boxWidth, boxHeight);
                                } else {
                                    drawFrame(badgeImage, curX + step, curY, glyphIdx, glyphWidths, 24576, 0, 0, screenWidth, screenHeight);
                                }
                            }
                        } else {
                            // spaces are not drawn, only advance by the width of 'a'
                            glyphIdx = 97 - glyphBase;
                        }
                        // Characters without a glyph throw here and are skipped without advancing,
                        // because the exception is swallowed.
                        step += glyphWidths[glyphIdx * 6 + 2] + glyphSpacing;
                    } catch (Exception ex) { /* swallow */ }
                    row++;
                }
                break;
            default:
                break;
            }
        }
    }

    // --- measureWidth(String) ---
    public final int measureWidth(String s) {
        int w = 0;
        switch (fontMode) {
        case 1:
            w = font.stringWidth(s);
            break;
        case 2:
            int pos = 0;
            while (pos < s.length()) {
                try {
                    int charCode;
                    // Measuring must treat spaces exactly as drawLines does, using the width of
                    // 'a', or centring and wrapping would drift.
                    if ((charCode = s.charAt(pos)) == 32 || charCode == 160) {
                        charCode = 97;
                    }
                    if (charCode >= 256) {
                        charCode = indexOfChar(charCode);
                    }
                    int glyphIdx = charCode - glyphBase;
                    w += glyphWidths[glyphIdx * 6 + 2] + glyphSpacing;
                } catch (Exception ex) { /* swallow */ }
                pos++;
            }
            break;
        default:
            break;
        }
        return w;
    }

    // --- static accessors ---
    public static int glyphWidth(byte[] arr, int idx) { return Math.abs(arr[idx * 6 + 2]); }
    public static int glyphWidth(short[] arr, int idx) { return Math.abs(arr[idx * 6 + 2]); }
    public static int glyphHeight(byte[] arr, int idx) { return Math.abs(arr[idx * 6 + 3]); }
    public static int glyphHeight(short[] arr, int idx) { return Math.abs(arr[idx * 6 + 3]); }
    public static int glyphOffsetX(byte[] arr, int idx) { return arr[idx * 6]; }
    private static int glyphOffsetX(short[] arr, int idx) { return arr[idx * 6]; }
    public static int glyphOffsetY(byte[] arr, int idx) { return arr[idx * 6 + 1]; }
    private static int glyphOffsetY(short[] arr, int idx) { return arr[idx * 6 + 1]; }

    // drawFrame aligned inside the current box
    private void drawFrameOffset(Image img, int x, int y, int frameIdx, int flags, byte[] frameData) {
        drawFrame(img, x, y, frameIdx, frameData, 0x10 | flags, boxX, boxY, boxWidth, boxHeight);
    }

    // wrapLines multi-paragraph
    private String[] wrapLines(String[] lines, int maxW) {
        lineCounts = new short[lines.length];
        // At most 256 wrapped lines are supported across all the paragraphs together.
        String[] tmp = new String[256];
        int count = 0;
        for (int i = 0; i < lines.length; i++) {
            String[] wrapped = wrapText(lines[i], maxW);
            lineCounts[i] = (short) wrapped.length;
            for (int j = 0; j < wrapped.length; j++) {
                tmp[count++] = wrapped[j];
            }
        }
        String[] result = new String[count];
        for (int i2 = 0; i2 < count; i2++) {
            result[i2] = tmp[i2];
        }
        return result;
    }

    // wrapText(String, int) dispatch
    private String[] wrapText(String s, int maxW) {
        switch (fontMode) {
        case 1:
            return wrapWithFont(s, maxW, font);
        case 2:
            return wrapWithGlyphs(s, maxW, glyphWidths, glyphBase, glyphSpacing);
        default:
            return new String[]{ s };
        }
    }

    private static int indexOfChar(int code) {
        for (int k = 0; k < charCodes.length; k++) {
            if (charCodes[k] == code) return k + 256;
        }
        return 32;
    }

    // word-wraps s to maxW pixels using a system font
    private String[] wrapWithFont(String s, int maxW, Font reqFont) {
        int totalLen = 0;
        int lineWidth = 0;
        int boundCount = 0;
        int offset = 0;
        int charCount = 0;
        while (charCount < s.length()) {
            int pos = charCount;
            int end = charCount;
            int widthUsed = 0;
            while (widthUsed < maxW) {
                if (pos == s.length()) {
                    end = pos;
                    break;
                }
                int ch = s.charAt(pos++);
                if (ch == 32) end = pos - 1;
                widthUsed += reqFont.charWidth((char)ch);
            }
            // When no space fits in the line, the word is broken at the character that overflowed.
            // A single character wider than maxW still takes a line of its own, so the loop always
            // makes progress.
            if (end == charCount) {
                if (charCount == pos - 1) end = pos;
                else end = pos - 1;
            }
            if (charCount < end) {
                // lineBounds holds start/end pairs in a fixed array of 512, so at most 256 lines
                // fit. Offsets are stored as short, which limits the string to 32767 characters.
                lineBounds[boundCount++] = (short)charCount;
                lineBounds[boundCount++] = (short)end;
            }
            charCount = end;
            // Leading spaces of the next line are dropped.
            while (charCount < s.length() && s.charAt(charCount) == 32) {
                charCount++;
            }
        }
        String[] out = new String[boundCount >> 1];
        for (int k = 0; k < boundCount;) {
            out[k >> 1] = s.substring(lineBounds[k++], lineBounds[k++]);
        }
        return out;
    }

}
