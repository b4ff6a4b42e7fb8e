import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen {

    public static DCRappel midlet;
    public Graphics graphics;
    public static int screenWidth;
    public static int screenHeight;
    public int dragY;
    public int bestSlot;
    public Image offscreenImage;
    public byte[] flags = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    public Racer player;
    public Racer opponent;
    public int scrollOffset;
    public int speed = 55;
    public int currentScore = 0;
    public int frame = 0;
    public byte[] levelData;
    public Image logoImage;
    public int barDivisor = 0;
    public Image menuImage;
    public Image backgroundImage;
    public byte[] menuData;
    public int difficulty;
    public int nextAction;
    public Image overlayImage;
    public int fontHeight;
    public short[] lineBounds = new short[512];
    public boolean active;
    public int difficulty2;
    public static int currentScreen;
    public int currentParam;
    public static int[] angleTable;
    public Image bodyImage;
    public byte[] bodyFrames;
    public boolean hideMarkers = false;
    public boolean hasTarget = false;
    public boolean actionDone = false;
    public boolean helpOn = false;
    public int stateTicks = 0;
    public int pendingSound = -1;
    public int stageState = 0;
    public static Image iconImage;
    public Image bufferImage;
    public byte[] hudData;
    public int viewportTop;
    public int viewportBottom;
    public int hudSpan;
    public int hudUnit;
    public static int[] popupX;
    public static int[] popupY;
    public static int[] popupAge;
    public static int[] popupKind;
    public static int popupIndex;
    public int eventIndex = 0;
    public int lastDelta = 0;
    public int flashTicks = 0;
    public int eventX = 0;
    public int eventY = 0;
    public int[] lastSeenTicks = new int[3];
    public int[] lastSeenTicksAlt = new int[27];
    public int finished;
    public int rowsVisible;
    public int wipeStartRow;
    public int wipeRow;
    public static int[] ringAngles;
    public static int ringStep;
    public static Image particleImage;
    public static byte[] particleData;
    public static int[] particleLife;
    public static int[] particleX;
    public static int[] particleY;
    public static int[] particleVx;
    public static int[] particleVy;
    public static int[] particleW;
    public static int[] particleH;
    public static int[] particleGravity;
    public static int[] particleFrame;
    public static int[] particleFrameCount;
    public static int[] particleBaseFrame;
    private int[][][] particles;
    private int[] cacheA;
    private int[] baseY;
    private int[] cacheC;
    private int[] cacheD;
    private int[] cacheE;
    private int layoutMode = 0;
    private int fallSpeed;
    private int rowHeightB;
    private int largeSize;
    public static final int[] distances;
    public static final int[] cosineTable;
    public static final int[] easeTable;
    public static final int[] gaugeMax;
    public static final int[] colorTable;
    public static final int[] offsetTable;
    public static final int[] iconIndexTable;
    public static final int[] heightTable;
    public static int[] gridTable;

    // Splits text into lines no wider than maxWidth, breaking at spaces where possible.
    private String[] wrapText(String text, int maxWidth, byte[] fontData, int charBase, int letterSpacing) {
        int textLen = text.length();
        int pos = 0;
        int lineStart = 0;
        int boundsCount = 0;
        // Each pass measures one line from lineStart and then moves lineStart past it, ending when
        // the whole text is consumed.
        for (; pos < textLen; pos = lineStart) {
            int width = 0;
            int lineEnd = lineStart;
            int scanPos = lineStart;
            while (width < maxWidth) {
                if (scanPos == textLen) {
                    lineEnd = textLen;
                    break;
                }
                int ch = text.charAt(scanPos++);
                if (ch == ' ') {
                    // A space is measured as if it were an 'a', and the position before it is
                    // remembered as the latest break point for this line.
                    ch = 'a';
                    lineEnd = scanPos - 1;
                }
                // Characters outside the single-byte range are mapped to a glyph index through
                // indexOfChar before the font table lookup.
                if (ch >= 256) {
                    ch = indexOfChar(ch);
                }
                try {
                    // Each glyph record in fontData is six bytes with the advance width at offset
                    // 2; a character with no entry in the table throws and is counted as 4 pixels
                    // wide instead.
                    width += letterSpacing + fontData[(ch - charBase) * 6 + 2];
                } catch (Exception _ex) {
                    width += 4;
                }
            }
            // No space fell inside the width limit, so the line is cut mid-word at the character
            // that overflowed; a single word wider than maxWidth still advances by at least one
            // character.
            if (lineEnd == lineStart) {
                lineEnd = scanPos - 1;
            }
            // Empty spans, such as a run made only of spaces, add no line.
            if (lineStart < lineEnd) {
                // Bounds are stored in the shared lineBounds buffer of 512 shorts, so at most 256
                // lines can be recorded per call.
                lineBounds[boundsCount++] = (short) lineStart;
                lineBounds[boundsCount++] = (short) lineEnd;
            }
            lineStart = lineEnd;
            // Spaces at a break are skipped so the next line does not begin with them.
            while (lineStart < textLen && text.charAt(lineStart) == ' ') {
                lineStart++;
            }
        }
        String[] lines = new String[boundsCount >> 1];
        int line = 0;
        for (int idx = 0; idx < boundsCount; idx++) {
            // Pairs are read two at a time: the loop's own increment plus the pre-increment here
            // step idx by two, so boundsCount is always even and yields boundsCount / 2 lines.
            lines[line] = text.substring(lineBounds[idx], lineBounds[++idx]);
            line++;
        }
        return lines;
    }

    public final void changeScreen(int screen, int param) {
        if (!active) {
            return;
        }
        // The running screen is stopped before the new one starts, so only one is active at a
        // time.
        if (currentScreen >= 0) {
            resetScreen();
        }
        // Sound errors are swallowed so a failing audio call still lets the screen switch go
        // through.
        try {
            Assets.setVolume(scaleLevel(difficulty2 + 1, 3, 5));
            Assets.play(screen, param > 0 ? param : -1);
        } catch (Exception _ex) {
        }
        currentScreen = screen;
        currentParam = param;
    }

    private static void resetScreen() {
        currentScreen = -1;
        Assets.stop();
    }

    private void resetState2() {
        hasTarget = false;
        actionDone = false;
        stageState = 0;
        stateTicks = 0;
        pendingSound = -1;
        if (bodyImage == null) {
            bodyImage = Assets.getImage(131104);
            bodyFrames = Assets.loadData(131103);
        }
        opponent.controlled = false;
    }

    // Advances the current tutorial step and shows its message when needed.
    private void updateState() {
        stateTicks++;
        switch (stageState) {
            case 0:
                if (stateTicks == 2) {
                    pendingSound = 128;
                }
                if (hasTarget) {
                    if (dragY > 0) {
                        actionDone = true;
                    }
                } else if (dragY < 0) {
                    hasTarget = true;
                }
                break;

            case 1:
                if (player.score > 0) {
                    hasTarget = true;
                }
                actionDone = true;
                break;

            case 2:
                if (!actionDone) {
                    if (hasTarget && player.state == 3) {
                        actionDone = true;
                    } else {
                        hasTarget = false;
                    }
                }
                break;

            case 3:
                if (!hasTarget) {
                    hasTarget = true;
                    // At maximum lives, one is taken away once so the step can watch for it being
                    // regained.
                    if (player.lives >= 3 + player.levels[0]) {
                        player.lives--;
                    }
                }
                if (player.lives >= 3 + player.levels[0]) {
                    actionDone = true;
                }
                break;

            case 4:
                if (!actionDone) {
                    actionDone = true;
                    showMessage(loadLine(70, 0), splitLines(131), 0, 4);
                    nextAction = 1;
                }
                if (player.state == 10) {
                    hasTarget = true;
                }
                break;

            case 5:
                if (player.state == 12) {
                    hasTarget = true;
                    actionDone = true;
                }
                break;

            case 6:
                if (player.grabbedIndex != -1) {
                    hasTarget = true;
                }
                if (!actionDone) {
                    actionDone = true;
                    showMessage(loadLine(70, 0), splitLines(132), 0, 4);
                    nextAction = 1;
                }
                break;

            case 7:
                opponent.controlled = true;
                if (actionDone) {
                    opponent.stepPhysics(0, speed);
                } else if (player.posX + player.centerY >= opponent.posX) {
                    actionDone = true;
                    showMessage(loadLine(70, 0), splitLines(133), 0, 4);
                    nextAction = 1;
                }
                if (player.grabbedIndex == -1) {
                    hasTarget = true;
                }
                break;

            case 8:
                if (!hasTarget) {
                    hasTarget = true;
                    showMessage(loadLine(70, 0), splitLines(134), 0, 4);
                    nextAction = 1;
                }
                opponent.stepPhysics(0, speed);
                break;
        }
        // A message queued by step 0 on its second tick is shown here, after the step logic, and
        // then cleared so it appears only once.
        if (pendingSound > -1) {
            showMessage(loadLine(70, 0), splitLines(pendingSound), 0, 4);
            nextAction = 1;
            pendingSound = -1;
        }
    }

    public final void drawMarker(int x, int y) {
        drawSprite(bodyImage, x, y - angleTable[(9 + frame) % 18], 3, bodyFrames);
    }

    private void drawCharacter() {
        int xc = player.centerX >> 10;
        int yc = player.centerY >> 10;
        switch (stageState) {
            case 0:
                if (hasTarget) {
                    if (!actionDone) {
                        int xoff = xc;
                        // Offsets are tied to a frame-indexed table, so hint sprites bob in an
                        // 18-frame loop; the half-cycle shift on (9 + frame) puts the two sprites
                        // out of phase.
                        xoff += (xc << 1) - angleTable[(9 + frame) % 18];
                        int yoff = (xoff >> 1) - yc;
                        drawSprite(bodyImage, player.drawX + xoff, player.drawY - yoff, 1, bodyFrames);
                        xoff = glyphWidth(bodyFrames, 1) * 3;
                        yoff = (xoff >> 1) - 15;
                        drawSprite(bodyImage, player.drawX + xoff, player.drawY - yoff + (angleTable[frame % 18] == 5 ? 1 : 0), 6, bodyFrames);
                        int xo = glyphWidth(bodyFrames, 6) - glyphWidth(bodyFrames, 3) >> 1;
                        int yo = glyphHeight(bodyFrames, 6);
                        drawMarker(player.drawX + (xoff + xo), player.drawY - (yoff + yo));
                    }
                } else {
                    int xoff = xc - angleTable[(9 + frame) % 18];
                    drawSprite(bodyImage, player.drawX - xoff, player.drawY + (yc + (xoff >> 1)), 0, bodyFrames);
                    xoff = glyphWidth(bodyFrames, 0) << 1;
                    int yoff = (xoff >> 1) + 5;
                    drawSprite(bodyImage, player.drawX - xoff, player.drawY + yoff + (angleTable[frame % 18] == 5 ? 1 : 0), 4, bodyFrames);
                    int xo = glyphWidth(bodyFrames, 4) - glyphWidth(bodyFrames, 3) >> 1;
                    int yo = -glyphHeight(bodyFrames, 4);
                    drawMarker(player.drawX - (xoff - xo), player.drawY + (yoff + yo));
                }
                break;

            case 2:
                if (!actionDone && helpOn) {
                    int xo = xc - glyphWidth(bodyFrames, 5) >> 1;
                    int yo = yc + glyphHeight(bodyFrames, 5) + 5;
                    int xoff = xo;
                    int yoff = yc - yo;
                    drawSprite(bodyImage, player.drawX - xoff, player.drawY + yoff + (angleTable[frame % 18] == 5 ? 1 : 0), 5, bodyFrames);
                    xo = glyphWidth(bodyFrames, 5) - glyphWidth(bodyFrames, 3) >> 1;
                    yo = -glyphHeight(bodyFrames, 5);
                    drawMarker(player.drawX - (xoff - xo), player.drawY + (yo + yoff));
                    // The hint for step 2 is drawn for only one frame each time helpOn is set.
                    helpOn = false;
                }
                break;

            case 5:
                if (hasTarget && actionDone) {
                    int xoff = xc;
                    xoff += (xc << 1) - angleTable[(9 + frame) % 18];
                    int yoff = (xoff >> 1) - yc;
                    drawSprite(bodyImage, player.drawX + xoff, player.drawY - yoff, 1, bodyFrames);
                    xoff = glyphWidth(bodyFrames, 1) * 3;
                    yoff = (xoff >> 1) - 15;
                    drawSprite(bodyImage, player.drawX + xoff, player.drawY - yoff + (angleTable[frame % 18] == 5 ? 1 : 0), 6, bodyFrames);
                    int xo = glyphWidth(bodyFrames, 6) - glyphWidth(bodyFrames, 3) >> 1;
                    int yo = glyphHeight(bodyFrames, 6);
                    drawMarker(player.drawX + (xoff + xo), player.drawY - (yoff + yo));
                    xc = player.centerX >> 10;
                    yc = player.centerY >> 10;
                    xoff = xc - angleTable[(9 + frame) % 18];
                    drawSprite(bodyImage, player.drawX - xoff, player.drawY + (yc + (xoff >> 1)), 0, bodyFrames);
                    xoff = glyphWidth(bodyFrames, 0) << 1;
                    yoff = (xoff >> 1) + 5;
                    drawSprite(bodyImage, player.drawX - xoff, player.drawY + yoff + (angleTable[frame % 18] == 5 ? 1 : 0), 4, bodyFrames);
                    xo = glyphWidth(bodyFrames, 4) - glyphWidth(bodyFrames, 3) >> 1;
                    yo = -glyphHeight(bodyFrames, 4);
                    drawMarker(player.drawX - (xoff - xo), player.drawY + (yo + yoff));
                }
                break;

            case 7:
                if (actionDone && player.grabbedIndex != -1) {
                    int xo = xc - glyphWidth(bodyFrames, 5) >> 1;
                    int yo = yc + glyphHeight(bodyFrames, 5) + 5;
                    int xoff = xo;
                    int yoff = yc - yo;
                    drawSprite(bodyImage, player.drawX - xoff, player.drawY + yoff + (angleTable[frame % 18] == 5 ? 1 : 0), 5, bodyFrames);
                    xo = glyphWidth(bodyFrames, 5) - glyphWidth(bodyFrames, 3) >> 1;
                    yo = -glyphHeight(bodyFrames, 5);
                    drawMarker(player.drawX - (xoff - xo), player.drawY + (yo + yoff));
                }
                break;
        }
    }

    private void releaseImages() {
        bufferImage = null;
        hudData = null;
    }

    private void loadHud() {
        bufferImage = Assets.getImage(131106);
        hudData = Assets.loadData(131105);
        hudUnit = glyphHeight(hudData, 30);
        glyphHeight(hudData, 0);
        viewportTop = hudUnit;
        viewportBottom = screenHeight - viewportTop;
        // The count of side tiles needed to cover the height below the top strip, which is one
        // tile tall.
        hudSpan = viewportBottom / hudUnit;
    }

    private void drawHud() {
        int yoff = glyphOffsetY(hudData, 50);
        int xpos = 0;
        drawSprite(bufferImage, xpos, (viewportTop << 1) - (hudUnit << 1), 30, hudData);
        for (int i = 0; i < hudSpan; i++) {
            drawSprite(bufferImage, xpos, (viewportTop << 1) + i * hudUnit, 30, hudData);
        }
        drawSprite(bufferImage, xpos, screenHeight - hudUnit, 31, hudData);
        for (int i = hudUnit << 1; i < screenWidth - hudUnit; i += hudUnit) {
            drawSprite(bufferImage, i, 0, 4, hudData);
        }
        drawSprite(bufferImage, screenWidth - hudUnit, 0, 5, hudData);
        selectFont(1);
        int xpos2;
        xpos = hudUnit + (hudUnit >> 1) + measureWidth("0");
        String score = padNumber(player.score);
        if (difficulty == 2) {
            drawSprite(bufferImage, hudUnit, 0, 6, hudData);
            xpos2 = measureWidth("00:00:00");
            setBounds2(xpos, 0, xpos2, glyphHeight(hudData, 4));
            drawString(formatTime(currentScore, true), 0, -3, fontHeight, 8);
        } else {
            drawSprite(bufferImage, hudUnit, 0, 3, hudData);
            xpos2 = xpos + measureWidth("0000");
            drawSprite(bufferImage, xpos2, 0, 6, hudData);
            xpos2 = measureWidth("0000");
            setBounds2(xpos, 0, xpos2, glyphHeight(hudData, 4));
            drawString(score, 0, -3, fontHeight, 8);
            xpos2 = xpos + measureWidth("0000");
            xpos2 += glyphWidth(hudData, 5);
            xpos2 -= 8;
            xpos2 -= 2;
            xpos = xpos2;
            xpos2 = measureWidth("00:00:00");
            setBounds2(xpos, 0, xpos2, glyphHeight(hudData, 4));
            drawString(formatTime(currentScore, true), 0, -3, fontHeight, 8);
        }
        xpos = 0;
        // The speed icon offset is 1 at top speed or in state 10, 2 below 3328, otherwise 0;
        // bestSlot picks a block of ten icons.
        if ((player.state == 10) || (player.velocity == 8192)) {
            xpos = 1;
        } else if (player.velocity < 3328) {
            xpos = 2;
        }
        drawSprite(bufferImage, 0, 0, 0 + bestSlot * 10 + xpos, hudData);
        // When lives are at their maximum for the current level a full icon is shown; otherwise an
        // icon chosen by the count is drawn, with a second one blinking on for ten of every twenty
        // frames.
        if (player.lives == 3 + player.levels[0]) {
            drawSprite(bufferImage, 0, hudUnit, 32, hudData);
        } else {
            drawSprite(bufferImage, 0, hudUnit, 43 - player.lives, hudData);
            if ((frame % 20) > 10) {
                drawSprite(bufferImage, 0, hudUnit, 47 - player.lives, hudData);
            }
        }
        if (!hideMarkers && difficulty != 3) {
            // Track progress markers for the opponent and the player
            int barTop = viewportTop - (viewportTop >> 2);
            // Race progress is drawn on a vertical bar: position in whole units from 10-bit fixed
            // point, scaled by viewportBottom / barDivisor. barDivisor starts at 0, so it must be
            // set before this runs.
            xpos = (opponent.posX >> 10) * viewportBottom / barDivisor;
            drawSprite(bufferImage, 0, barTop + xpos - yoff, 53, hudData);
            xpos = (player.posX >> 10) * viewportBottom / barDivisor;
            drawSprite(bufferImage, 0, barTop + xpos - yoff, 50 + bestSlot, hudData);
        }
        if (player.grabbedIndex != -1) {
            int cur = 0;
            // Only actor types 14 and 15 have a held-item icon; other types fall back to glyph 0,
            // centred in a 28-pixel box at the right edge.
            switch (Actor.actors[player.grabbedIndex].type) {
                case 14:
                    cur = 144;
                    break;

                case 15:
                    cur = 155;
                    break;
            }
            xpos = screenWidth - 28;
            xpos += 28 - glyphWidth(Actor.spriteData[0], cur) >> 1;
            xpos -= glyphOffsetX(Actor.spriteData[0], cur);
            yoff = 28 - glyphHeight(Actor.spriteData[0], cur) >> 1;
            yoff -= glyphOffsetY(Actor.spriteData[0], cur);
            drawSprite(Actor.spriteImages[0], xpos, yoff, cur, Actor.spriteData[0]);
        }
    }

    /**
     * Left-pads with zeros to four digits; values of 1000 or more are printed unchanged and
     * negative values get three zeros in front.
     */
    private static String padNumber(int val) {
        String str = "";
        if (val < 10) {
            str = "000";
        } else if (val < 100) {
            str = "00";
        } else if (val < 1000) {
            str = "0";
        }
        str = new StringBuffer().append(str).append(val).toString();
        return str;
    }

    private static String formatTime(int ticks, boolean scaleTime) {
        if (scaleTime) {
            // Score ticks appear to be in 1/1024 units; shifting out those 10 bits and multiplying
            // by 39 turns them into milliseconds, for example 10240 gives 10 * 39 = 390.
            ticks = (ticks >> 10) * 39;
        }
        int sec = ticks / 1000;
        int ms = ticks - sec * 1000;
        // The sub-second part is cut to hundredths and then scaled by 60/100, so the last field
        // counts sixtieths of a second, 0 to 59; 500 ms becomes 50 and then 30.
        ms /= 10;
        ms = 60 * ms / 100;
        // Beyond 3000 seconds the display is pinned to all nines instead of growing past two
        // minute digits.
        if (sec > 3000) {
            return "99:99:99";
        }
        int min = sec / 60;
        sec %= 60;
        String msStr = "";
        if (ms < 10) {
            msStr = "0";
        }
        msStr = new StringBuffer().append(msStr).append(ms).toString();
        msStr = new StringBuffer().append(":").append(msStr).toString();
        msStr = sec >= 10 ? new StringBuffer().append(sec).append(msStr).toString() : new StringBuffer().append("0").append(sec).append(msStr).toString();
        msStr = new StringBuffer().append(":").append(msStr).toString();
        msStr = min >= 10 ? new StringBuffer().append(min).append(msStr).toString() : new StringBuffer().append("0").append(min).append(msStr).toString();
        return msStr;
    }

    private static void resetPopups() {
        if (popupX == null) {
            popupX = new int[10];
            popupY = new int[10];
            popupAge = new int[10];
            popupKind = new int[10];
        }
        // The arrays are created once with ten slots and then zeroed on every call.
        for (int i = 0; i < popupX.length; i++) {
            popupX[i] = 0;
            popupY[i] = 0;
            popupAge[i] = 0;
            popupKind[i] = 0;
            popupIndex = 0;
        }
    }

    public final void addPopup(int x, int y, int val) {
        popupX[popupIndex] = x;
        popupY[popupIndex] = y - glyphOffsetY(hudData, 70);
        popupAge[popupIndex] = 0;
        popupKind[popupIndex] = val;
        // The index wraps modulo 9, so slot 9 of the ten is never written by addPopup and only
        // gets cleared by resetPopups.
        popupIndex = (popupIndex + 1) % 9;
    }

    private void movePopups() {
        for (int i = 0; i < 10; i++) {
            // A popup counts as live for its first 20 ticks; it drifts upward by the player's
            // speed, taken in whole pixels from the 10-bit fixed-point velocity.
            if (popupAge[i] < 20) {
                popupY[i] -= player.velocity >> 10;
                popupAge[i]++;
            }
        }
    }

    private void drawPopups() {
        for (int i = 0; i < 10; i++) {
            if (popupAge[i] < 20) {
                drawSprite(bufferImage, popupX[i], popupY[i], 70 + (popupKind[i] == 50 ? 1 : 0), hudData);
            }
        }
    }

    public final void addEvent(int x, int y) {
        // While a previous split is still flashing, new events are ignored and eventIndex does not
        // advance.
        if (flashTicks > 0) {
            return;
        }
        // Mode 2 keeps its checkpoint times in the three-slot array and other modes in the 27-slot
        // one; eventIndex is never reset here, so it must stay below the size of the array in use.
        if (difficulty == 2) {
            // A stored value above zero means this checkpoint was passed before, so only repeat
            // passes trigger the 20-tick flash with the time difference.
            if (lastSeenTicks[eventIndex] > 0) {
                flashTicks = 20;
            }
            lastDelta = currentScore - lastSeenTicks[eventIndex];
            lastSeenTicks[eventIndex] = currentScore;
        } else {
            if (lastSeenTicksAlt[eventIndex] > 0) {
                flashTicks = 20;
            }
            lastDelta = currentScore - lastSeenTicksAlt[eventIndex];
            lastSeenTicksAlt[eventIndex] = currentScore;
        }
        eventX = x;
        eventY = y;
        eventIndex++;
    }

    private void drawEvent() {
        if (flashTicks > 0) {
            int delta = (lastDelta >> 10) * 39;
            int deltaSec = Math.abs(delta) / 1000;
            // Same conversion as formatTime: the remaining milliseconds become sixtieths of a
            // second, so deltaMs is between 0 and 59 and msTens is at most 5.
            int deltaMs = 60 * ((Math.abs(delta) - deltaSec * 1000) / 10) / 100;
            int secTens = deltaSec / 10;
            int msTens = deltaMs / 10;
            int yoff = eventY - flashTicks;
            int xpos = eventX;
            if (lastDelta != 0) {
                // The sign glyph is 74 for a gain and 75 for a loss; a delta of exactly zero draws
                // no sign.
                drawSprite(bufferImage, xpos, yoff, 74 + (lastDelta < 0 ? 1 : 0), hudData);
                xpos += glyphWidth(hudData, 74);
            }
            // Two digit glyphs are drawn for ten seconds or more; values of 100 seconds or more
            // would index past the ten digit glyphs starting at 60.
            if (deltaSec > 9) {
                drawSprite(bufferImage, xpos, yoff, 60 + secTens, hudData);
                xpos += glyphWidth(hudData, 60 + secTens);
                drawSprite(bufferImage, xpos, yoff, 60 + deltaSec % 10, hudData);
                xpos += glyphWidth(hudData, 60 + deltaSec % 10);
            } else {
                drawSprite(bufferImage, xpos, yoff, 60 + deltaSec, hudData);
                xpos += glyphWidth(hudData, 60 + deltaSec);
            }
            drawSprite(bufferImage, xpos, yoff, 76, hudData);
            xpos += glyphWidth(hudData, 76);
            drawSprite(bufferImage, xpos, yoff, 60 + msTens, hudData);
            xpos += glyphWidth(hudData, 60 + msTens);
            drawSprite(bufferImage, xpos, yoff, 60 + deltaMs % 10, hudData);
            xpos += glyphWidth(hudData, 60 + deltaMs % 10);
            drawSprite(bufferImage, xpos, yoff, 77, hudData);
            flashTicks--;
        }
    }

    private void initWipe() {
        // Number of 11-pixel rows needed to cover the screen, rounded up; a height of 320 gives 29
        // full rows plus one partial, so 30.
        rowsVisible = (screenHeight / 11) + ((screenHeight % 11 == 0) ? 0 : 1);
        // Starting at -2 gives the wipe two ticks before the first row begins to fill.
        wipeRow = -2;
        wipeStartRow = 0;
        finished = 0;
    }

    private void advanceWipe() {
        wipeRow++;
        // Because the row counter advances by two half-steps per tick, a fully grown row is
        // retired every 11 ticks.
        if (((wipeRow << 1) % 11) == 0) {
            wipeStartRow++;
        }
        // The wipe ends once it has run one row height past the last visible row.
        if ((((wipeRow << 1) - (rowsVisible << 1)) / 11) >= 1) {
            finished = 1;
        }
    }

    private void drawWipe() {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(16777215);
        for (int i = wipeStartRow; i < wipeRow; i++) {
            // Band height shrinks by two pixels per row above the leading edge, so the rows make a
            // tapered band that closes from the bottom upward; each band is centred in its row.
            int dy = 11 + ((-wipeRow << 1) + (i << 1));
            graphics.fillRect(0, (11 - dy >> 1) + i * 11, screenWidth, dy);
        }
        graphics.fillRect(0, wipeRow * 11, screenWidth, screenHeight - wipeRow * 11);
    }

    private static void initRing() {
        ringStep = 1;
        ringAngles[0] = 90;
        for (int i = 1; i < ringAngles.length; i++) {
            // Five evenly spaced points 72 degrees apart start at 90 degrees; with more entries
            // the angles keep rising past 360 until rotateRing wraps them.
            ringAngles[i] = ringAngles[i - 1] + 72;
        }
    }

    private static void rotateRing() {
        ringStep = -2;
        for (int i = 0; i < ringAngles.length; i++) {
            ringAngles[i] = (ringAngles[i] + ringStep) % 360;
        }
    }

    private void drawRing(int color, int x, int y, int radius) {
        graphics.setColor(color);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.fillRect(x - (radius >> 8), y - (radius >> 8), radius >> 2, radius >> 2);
        for (int i = 0; i < ringAngles.length; i++) {
            // Degrees are mapped to a 256-step angle for cos and sin, and the product is shifted
            // right by 10, so those functions return values in 1/1024 units.
            int px = x + (radius * cos(ringAngles[i] * 255 / 360) >> 10);
            int py = y - (radius * sin(ringAngles[i] * 255 / 360) >> 10);
            // Each point draws a 62-degree slice of a circle, centred on the direction facing back
            // toward the ring centre.
            graphics.fillArc(px - radius, py - radius, radius << 1, radius << 1, ringAngles[i] - 180 - 31, 62);
        }
    }

    public static void spawnParticle(int x, int y, int vx, int vy, int frame, int gravity, int life, int w, int h, int maxCount, int frames) {
        int dx = x - (w >> 1);
        int dy = y - (h >> 1);
        int i = 0;
        // Only the first maxCount slots are searched for a free one; when all are in use the new
        // particle is dropped silently.
        while (i < maxCount) {
            if (particleLife[i] <= 0) {
                break;
            }
            i++;
        }
        if (i == maxCount) {
            return;
        }
        particleLife[i] = life;
        // Positions are kept in 8-bit fixed point, with the sprite centred on the given point;
        // velocities are given in the same units.
        particleX[i] = dx << 8;
        particleY[i] = dy << 8;
        particleVx[i] = vx;
        particleVy[i] = vy;
        particleW[i] = w;
        particleH[i] = h;
        particleBaseFrame[i] = frame;
        particleGravity[i] = gravity;
        particleFrame[i] = 0;
        particleFrameCount[i] = frames;
    }

    private static void updateParticles(int max) {
        for (int i = 0; i < max; i++) {
            if (particleLife[i] > 0) {
                particleX[i] += particleVx[i];
                particleY[i] += particleVy[i];
                particleVy[i] += 25 * particleGravity[i];
                particleLife[i]--;
                // The animation advances one frame every four ticks of life and loops back to the
                // first frame.
                if (particleLife[i] % 4 == 0) {
                    particleFrame[i] = particleFrame[i] + 1 < particleFrameCount[i] ? particleFrame[i] + 1 : 0;
                }
            }
        }
    }

    public final void drawParticles() {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        for (int i = 0; i < 30; i++) {
            if (particleLife[i] > 0) {
                // Particles are drawn on screen with the scroll offset removed plus a skew of half
                // their x position, matching the track's slant.
                drawSprite(particleImage, particleX[i] >> 8, (particleY[i] >> 8) - (scrollOffset + (particleX[i] >> 9)), particleBaseFrame[i] + particleFrame[i], particleData);
            }
        }
    }

    private static void clearParticles() {
        for (int i = 0; i < 30; i++) {
            particleLife[i] = 0;
        }
    }

    /**
     * Mode 1 sizes the values from the screen height, so a 320-pixel screen gives 21, 10 and 16;
     * other modes use the fixed small values 1, 2 and 3.
     */
    private void setLayout(int mode) {
        if (cacheA == null) {
            cacheA = new int[2];
            baseY = new int[2];
            cacheC = new int[2];
            cacheD = new int[2];
            cacheE = new int[2];
        }
        particles = new int[2][][];
        layoutMode = mode;
        if (mode == 1) {
            fallSpeed = screenHeight / 15;
            rowHeightB = screenHeight / 30;
            largeSize = screenHeight / 20;
        } else {
            fallSpeed = 1;
            rowHeightB = 2;
            largeSize = 3;
        }
    }

}
