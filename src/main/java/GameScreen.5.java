import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen {
    public static DCRappel midlet;
    public Graphics graphics;
    public static int screenWidth;
    public static int screenHeight;
    public int keyX;
    public int keyY;
    public int keyXRepeat;
    public int keyYRepeat;
    public static int screenMode = 0;
    public int nextAction = 0;
    public byte savedOption;
    public int level = 0;
    public Image extraImage;
    public boolean paused = false;
    public static int[] scoreBuffer = new int[1];
    public short unlockedLevels = 1;
    public byte selectedCar = 0;
    public byte selectedColor = 0;
    public short collectedMask = 0;
    public byte[] medals = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    public boolean[] bonusClaimed = {false, false, false, false, false, false, false, false, false, false, false};
    public boolean firstOption = false;
    public boolean secondOption = false;
    public boolean thirdOption = false;
    public int[] bestScores = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    public Player player;
    public int raceTime = 0;
    public Image spriteImage;
    public byte[] spriteFrames;
    public Image menuImage;
    public Image menuOverlayImage;
    public byte[] scrollBarFrames;
    public byte[] medalFrames;
    public Image scrollBarImage;
    public Image medalImage;
    public String[][] menuLabels;
    public int[][] menuEntries;
    public int menuScroll;
    public int menuIndex;
    public boolean refreshNeeded = false;
    public boolean saveNeeded = false;
    public int previousBlinkFrame = 0;
    public int blinkFrame = 0;
    public boolean blinkChanged = false;
    public int currentScore;
    public int savedTotal;
    public Image iconImage;
    public byte[] iconFrames;
    public int raceResult;
    public int raceState;
    public boolean ready;
    public boolean started;
    public boolean loaded = false;
    public int totalDistance = 0;
    public int racesPlayed = 0;
    public int blinkStep = 1;
    public int boxX;
    public int boxY;
    public int boxWidth;
    public int boxHeight;
    public int textAreaX;
    public int textAreaY;
    public int textAreaWidth;
    public int textAreaHeight;
    public int textX;
    public int textY;
    public int textWidth;
    public int textHeight;
    public int scrollLine;
    public int visibleLines;
    public String[] dialogLines;
    public int titleHeight;
    public String dialogTitle;
    public boolean scrollable;
    public int contentOffset;
    public boolean rightPressed;
    public boolean dialogDirty = false;
    public boolean backgroundDirty = false;
    public int savedRightKey;
    public int savedLeftKey;
    public int dialogAction;
    public int savedScreenMode;
    public Image dialogImage;
    public byte[] dialogFrames;
    public int dialogFrame;
    public int dialogAnimation;
    public int[] titleMarquee = new int[5];
    public int popupStep;
    public String[] popupLines = new String[5];
    public boolean returnToMenu = false;
    public Image smallFont;
    public Image smallFontAlt;
    public byte[] smallFontFrames;
    public Image largeFont;
    public Image largeFontHighlight;
    public Image largeFontAlt;
    public byte[] largeFontFrames;
    public int textColor;
    public int backgroundColor;
    public static boolean fullRepaint;
    public int tickCount = 0;
    public int loadingScreen = -1;
    public Image splashImage;
    public static final int[] hintTextIds;
    public int loadingStyle = 4;
    public int loadProgress;
    public int loadTotal;
    public int hintIndex = 0;
    public int leftSoftKey;
    public int rightSoftKey;
    public int softKeyBarHeight;
    public boolean keysLocked = false;
    public int contentBottom;
    public Image softKeyImage;
    public int lineHeight;
    public boolean tutorialDone;
    public int difficulty;
    public boolean bonusUnlocked = false;
    public boolean bonusPending = false;
    public boolean exitPending = false;
    public static Image popupBackground;
    public Image effectImage;
    public int[] statistics = new int[27];
    private int[] workBuffer;
    public static final int[] targetResults;
    public static final int[] medalPercents;
    public static final int[] bonusRewards;
    public static int[] parTimes;
    public static int gameState;
    public boolean trainingMode = false;
    public String[] splashLines = null;

    public final void drawPanel(int y, int height, int color, int edgeColor, int shadowColor, int glowColor) {
        fillGradient(0, y, screenWidth, height, y, height, color, glowColor);
    }

    // Fills the area with the base color, then fades a glow from the top of the gradient band.
    private void fillGradient(int x, int y, int width, int height, int gradientY, int gradientHeight, int color, int glowColor) {
        graphics.setColor(color);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.fillRect(x, y, width, height);
        // One glow row is drawn for every four pixels of band height; a band under 4 pixels high
        // gets no glow and avoids dividing by zero below.
        int steps = gradientHeight / 4;
        for (int step = 0; step < steps; step++) {
            // Only rows inside the filled rectangle get a glow line, so a gradient band larger
            // than the area is clipped to it.
            if (gradientY + 1 + step >= y && gradientY + 1 + step < y + height) {
                // The weight rises from 0 to just under 256 across the steps, so the first row is
                // pure glowColor and later rows move toward the base color.
                graphics.setColor(blendColor(glowColor, color, (step << 8) / steps));
                graphics.fillRect(x, gradientY + 1 + step, width, 1);
            }
        }
    }

    // Linear blend of two RGB colors, weight in 0..255.
    private static int blendColor(int from, int to, int weight) {
        // Only the upper bound is clamped; callers must not pass a negative weight.
        if (weight > 255) {
            weight = 255;
        }
        int red = from >> 16 & 0xff;
        int green = from >> 8 & 0xff;
        int blue = from & 0xff;
        // Each channel moves (to - from) * weight / 256 of the way; with from 0, to 200 and weight
        // 128 the channel becomes 100. Channels are shifted back into place and added, which
        // cannot carry because each stays within 0..255.
        int blendedRed = red + (((to >> 16 & 0xff) - red) * weight >> 8) << 16;
        int blendedGreen = green + (((to >> 8 & 0xff) - green) * weight >> 8) << 8;
        int blendedBlue = blue + (((to & 0xff) - blue) * weight >> 8);
        return blendedRed + blendedGreen + blendedBlue;
    }

    private void clearMenu() {
        menuScroll = 0;
        menuLabels = (String[][]) null;
        menuEntries = (int[][]) null;
    }

    private void addMenuItem(int id, String label) {
        addMenuEntry(id, new String[]{label}, 0, 0);
    }

    private void addMenuItems(int id, String[] labels) {
        for (int index = 0; index < labels.length; index++) {
            addMenuItem(id, labels[index]);
        }
    }

    private void addMenuItemWithParam(int id, String label, int param) {
        addMenuEntry(id, new String[]{label}, param, 0);
    }

    private void addMenuItemFromArray(int id, String[] labels, int param) {
        addMenuEntry(id, new String[]{labels[0]}, param, 0);
    }

    private void addMenuEntry(int id, String[] labels, int param, int value) {
        int count;
        // Every add copies both arrays into arrays one longer, so building a menu of n items costs
        // O(n²) copies; menuLabels and menuEntries must stay the same length.
        String[][] newLabels = new String[(count = menuEntries != null ? menuEntries.length : 0) + 1][];
        int[][] newEntries = new int[count + 1][];
        int index;
        for (index = 0; index < count; index++) {
            newEntries[index] = menuEntries[index];
            newLabels[index] = menuLabels[index];
        }
        newLabels[index] = labels;
        // Each entry is stored as {id, param, value}; getSelectedMenuValue reads index 2.
        newEntries[index] = new int[]{id, param, value};
        menuLabels = newLabels;
        menuEntries = newEntries;
    }

    private int getSelectedMenuValue() {
        return menuEntries[menuIndex][2];
    }

    private int getWidestLabel(int column) {
        int widest = 0;
        for (int row = 0; row < menuLabels.length; row++) {
            try {
                // Rows with fewer columns throw an index error, which is swallowed so those rows
                // count as width 0.
                int width = stringWidth(menuLabels[row][column]);
                if (widest < width) {
                    widest = width;
                }
            } catch (Exception ignored) {}
        }
        return widest;
    }

    private void drawScrollBar(int position, int maxPosition, int x, int y, int height, int total) {
        int trackHeight = height - (frameHeight(scrollBarFrames, 5) << 1);
        int trackTop = y + frameHeight(scrollBarFrames, 5);
        int thumbHeight;
        // The thumb gets the visible share of the track, (total - maxPosition) / total, but is
        // never less than 10 pixels high. total must be non-zero.
        if ((thumbHeight = trackHeight * (total - maxPosition) / total) < 10) {
            thumbHeight = 10;
        }
        int thumbTop = trackTop + proportion(position, maxPosition, trackHeight - thumbHeight);
        setTextArea(0, 0, screenWidth, screenHeight);
        int barX = x + (3 - frameWidth(scrollBarFrames, 5) >> 1);
        drawFrameWithTransform(scrollBarImage, barX, trackTop - frameHeight(scrollBarFrames, 5) - 2, 5, 0, scrollBarFrames);
        drawFrameWithTransform(scrollBarImage, barX, trackTop + trackHeight + 2, 4, 0, scrollBarFrames);
        barX++;
        fillColorRect(10549, barX, trackTop, 3, trackHeight);
        fillColorRect(1056832, barX, thumbTop + 1, 5, thumbHeight - 1);
        fillColorRect(7005434, barX - 1, thumbTop, 5, thumbHeight - 1);
        fillColorRect(16777215, barX, thumbTop + 1, 3, thumbHeight - 3);
    }

    private void releaseDialogImages() {
        iconImage = null;
        iconFrames = null;
        effectImage = null;
        menuOverlayImage = null;
        menuImage = null;
    }

    // Grants the level bonus or medals once a race has ended and stores the new best score.
    private void checkRaceRewards() {
        String currentTime = formatTime(raceTime, true);
        String parTime = formatTime(parTimes[level], false);
        // Times are compared as formatted strings, which orders correctly only while both strings
        // have the same width and zero padding.
        if (raceState == 30 && currentTime.compareTo(parTime) <= 0) {
            // Level 10 never pays a par-time bonus, and an early return here also skips the medal
            // branch below.
            if (level == 10) {
                return;
            }
            // The bonus is granted at most once per level; bonusClaimed is saved, so replays of
            // the level do not pay it again.
            if (!bonusClaimed[level]) {
                int reward = bonusRewards[level];
                // On level 7 the fixed reward is replaced by 50 for each set bit among the low ten
                // bits of collectedMask; for example three collected bits give 150.
                if (level == 7) {
                    short mask = this.collectedMask;
                    reward = 0;
                    for (int bit = 0; bit < 10; bit++) {
                        if ((mask & 1) == 1) {
                            reward += 50;
                        }
                        mask >>= 1;
                    }
                }
                currentScore += reward;
                bonusClaimed[level] = true;
                showImageDialog(getText(75, level), new String[]{getText(78, level)}, iconImage, iconFrames, 20 + level, true);
                setSoftKeys(0, 4);
                dialogAction = 1;
            }
            return;
        }
        // States above 30 are treated as a finished race; a score lower than the stored best
        // leaves medals, leaderboard and save untouched.
        if (raceState > 30 && currentScore >= bestScores[level]) {
            bestScores[level] = currentScore;
            // Medals are checked from best to worst so a single race grants only the highest one
            // reached; a level never loses a medal it already holds.
            if (medals[level] < 3 && raceResult >= targetResults[level] * medalPercents[2] / 100) {
                medals[level] = 3;
                showImageDialog(getText(62, 0), new String[]{getText(63, 2)}, medalImage, medalFrames, 2, true);
                setSoftKeys(0, 4);
                dialogAction = 1;
            } else if (medals[level] < 2 && raceResult >= targetResults[level] * medalPercents[1] / 100) {
                medals[level] = 2;
                showImageDialog(getText(62, 0), new String[]{getText(63, 1)}, medalImage, medalFrames, 1, true);
                setSoftKeys(0, 4);
                dialogAction = 1;
            } else if (medals[level] < 1 && raceResult >= targetResults[level] * medalPercents[0] / 100) {
                medals[level] = 1;
                showImageDialog(getText(62, 0), new String[]{getText(63, 0)}, medalImage, medalFrames, 0, true);
                setSoftKeys(0, 4);
                dialogAction = 1;
            }
            // Recomputed only after the new best has been stored, so the submitted total already
            // includes this race's score.
            int total = 0;
            // Sums the best score of every level, including levels never finished (still zero);
            // this total goes to the leaderboard, not the current score.
            for (int index = 0; index < bestScores.length; index++) {
                total += bestScores[index];
            }
            scoreBuffer[0] = total;
            DCRappel.leaderboard.submitScores(0, scoreBuffer, null);
            saveNeeded = true;
            return;
        }
    }

    // Moves the blink frame back and forth between 1 and 6.
    private void stepBlink() {
        if (blinkFrame == 6) {
            blinkStep = -1;
        } else if (blinkFrame == 1) {
            blinkStep = 1;
        }
        previousBlinkFrame = blinkFrame;
        blinkFrame += blinkStep;
        blinkChanged = true;
    }

    public final void showDialog(String dialogTitle, String[] dialogLines, int leftKey, int rightKey) {
        resetDialog();
        this.dialogTitle = dialogTitle;
        this.dialogLines = dialogLines;
        openDialog(leftKey, rightKey);
    }

    private void showImageDialog(String dialogTitle, String[] dialogLines, Image dialogImage, byte[] dialogFrames, int dialogFrame, boolean animated) {
        resetDialog();
        this.dialogImage = dialogImage;
        this.dialogFrame = dialogFrame;
        this.dialogFrames = dialogFrames;
        this.dialogTitle = dialogTitle;
        this.dialogLines = dialogLines;
        dialogAnimation = animated ? 0 : -1;
        openDialog(gameState == 42 ? 15 : 0, 2);
    }

    private void resetDialog() {
        dialogTitle = null;
        dialogLines = null;
        dialogImage = null;
        dialogFrame = 0;
        dialogFrames = null;
        dialogAnimation = -1;
        backgroundDirty = true;
    }

    private void centerDialogBox() {
        int width = screenWidth - (screenWidth >> 3);
        int height = screenHeight - screenHeight / (screenHeight < 128 ? 3 : 2);
        setDialogBox(screenWidth - width >> 1, (screenHeight - height >> 1) + 20, width, height);
    }

    private void setDialogBox(int boxX, int boxY, int boxWidth, int boxHeight) {
        this.boxX = boxX;
        this.boxY = boxY;
        this.boxWidth = boxWidth;
        this.boxHeight = boxHeight;
    }

    // Lays out the dialog box, wraps its text and switches to the dialog screen.
    private void openDialog(int leftKey, int rightKey) {
        useFont(2);
        backgroundDirty = true;
        scrollLine = 0;
        dialogAction = 0;
        savedRightKey = rightSoftKey;
        savedLeftKey = leftSoftKey;
        setSoftKeys(leftKey, rightKey);
        scrollable = false;
        contentOffset = 0;
        int top = 10;
        if (dialogTitle != null) {
            titleHeight = lineHeight + 4;
            top = 10 + titleHeight;
            contentOffset += titleHeight - 1;
            titleMarquee[0] = screenWidth;
            titleMarquee[1] = stringWidth(dialogTitle);
            titleMarquee[3] = 0;
            titleMarquee[4] = 25;
            titleMarquee[2] = -1;
            updateMarquee(titleMarquee, true);
        }
        if (dialogImage != null) {
            top += frameHeight(dialogFrames, dialogFrame);
            contentOffset += frameHeight(dialogFrames, dialogFrame) - 1;
            boxHeight += frameHeight(dialogFrames, dialogFrame) - 1;
        }
        // The box is capped 20 pixels under the screen height once the image height has been
        // added, then centred vertically.
        if (boxHeight >= screenHeight) {
            boxHeight = screenHeight - 20;
        }
        boxY = screenHeight - boxHeight >> 1;
        textAreaX = 10;
        textAreaY = top;
        textAreaWidth = boxWidth - 10 - 10;
        textAreaHeight = boxHeight - top - 10;
        textWidth = textAreaWidth;
        textHeight = textAreaHeight;
        dialogLines = wrapLines(dialogLines, textWidth);
        visibleLines = textHeight / lineHeight;
        // If every line fits, the box shows just that many lines. Otherwise it scrolls, and the
        // text is wrapped again 6 pixels narrower to make room for the scroll bar, which may add
        // lines.
        if (visibleLines >= dialogLines.length) {
            visibleLines = dialogLines.length;
        } else {
            visibleLines = textHeight / lineHeight;
            scrollable = true;
            textWidth -= 6;
            dialogLines = wrapLines(dialogLines, textWidth);
        }
        int usedHeight = visibleLines * lineHeight;
        textX = textAreaX;
        // The block of visible lines is centred vertically inside the text area.
        textY = textAreaY + (textHeight - usedHeight >> 1);
        textHeight = usedHeight;
        // Whatever was added up above is overwritten with boxY here.
        contentOffset = boxY;
        dialogDirty = true;
        // The current mode is kept so closeDialog can restore it together with the saved soft
        // keys.
        savedScreenMode = screenMode;
        screenMode = 2;
    }

    private void closeDialog() {
        dialogDirty = false;
        screenMode = savedScreenMode;
        setSoftKeys(savedLeftKey, savedRightKey);
        fullRepaint = true;
        int width = screenWidth - (screenWidth >> 3);
        int height = screenHeight - screenHeight / (screenHeight < 128 ? 3 : 2);
        setDialogBox(screenWidth - width >> 1, (screenHeight - height >> 1) + 30, width, height);
    }

    private boolean handleDialogInput() {
        if (keyX != 0 && keyXRepeat == 0) {
            rightPressed = keyX > 0;
            // A horizontal key closes the dialog only if the soft key on that side is set; a 0 on
            // either side turns that side off.
            if (!rightPressed && leftSoftKey != 0 || rightPressed && rightSoftKey != 0) {
                closeDialog();
                runDialogAction(dialogAction);
            }
        }
        if (keyY != 0 && keyYRepeat == 0) {
            // Scrolling is clamped to 0..(lines - visibleLines); with no scrolling, that range is
            // just 0.
            scrollLine += keyY;
            if (scrollLine < 0) {
                scrollLine = 0;
            } else if (scrollLine > dialogLines.length - visibleLines) {
                scrollLine = dialogLines.length - visibleLines;
            }
            dialogDirty = true;
        }
        dialogDirty |= updateMarquee(titleMarquee, true);
        return false;
    }

    private void paintDialog() {
        if (!dialogDirty) {
            return;
        }
        dialogDirty = false;
        useFont(2);
        if (screenMode == 1) {
            fillColorRect(37049, 0, 0, screenWidth, screenHeight);
        }
        if (backgroundDirty) {
            redrawBackground(0, 0, screenWidth, screenHeight);
            backgroundDirty = false;
        }
        drawPanel(boxY, boxHeight, 37049, 5195885, 5195885, 21664);
        if (dialogTitle != null) {
            drawPanel(boxY, titleHeight, 37049, 5195885, 5195885, 21664);
            setTextArea(0, boxY, screenWidth, titleHeight);
            drawText(dialogTitle, titleMarquee[3], 0, textColor, 4104);
        }
        setTextArea(boxX + textX, boxY + textY, textWidth, textHeight);
        for (int line = 0; line < visibleLines; line++) {
            // Short dialogs of up to four lines use alignment flag 2; longer ones drop it.
            drawText(dialogLines[scrollLine + line], 0, line * lineHeight, textColor, (visibleLines <= 4 ? 2 : 0) | 0x1000);
        }
        if (dialogImage != null) {
            int imageX = boxX + (boxWidth - frameWidth(dialogFrames, dialogFrame) >> 1);
            int imageY = boxY + titleHeight + (contentBottom - (boxY + titleHeight) - frameHeight(dialogFrames, dialogFrame) >> 1) - frameOffsetY(dialogFrames, dialogFrame);
            // Icon frames are placed by their own rule, centred over the space above the text, and
            // boxX is not added.
            if (dialogImage == iconImage) {
                imageX = boxWidth - frameWidth(dialogFrames, dialogFrame) >> 1;
                imageY = boxY + (textY - frameHeight(dialogFrames, dialogFrame) >> 1);
            }
            drawFrame(dialogImage, imageX, imageY, dialogFrame, dialogFrames);
        }
        // Cycles through icon frames 30..39 and keeps the dialog dirty, so it is repainted every
        // tick while the animation runs.
        if (dialogAnimation > -1) {
            drawFrame(iconImage, (boxWidth - frameWidth(iconFrames, 30) >> 1) - frameOffsetX(iconFrames, 30), boxY + (textY - frameHeight(iconFrames, 30) >> 1) - frameOffsetY(iconFrames, 30), 30 + dialogAnimation % 10, iconFrames);
            dialogDirty = true;
            dialogAnimation++;
        }
        if (scrollable) {
            drawScrollBar(scrollLine, dialogLines.length - visibleLines, boxX + textAreaX + textWidth + 4, boxY + textAreaY, textAreaHeight - 4, dialogLines.length);
        }
    }

    // Draws the popup band; it grows during the first four steps and shrinks during the last four.
    private void paintPopup(int duration, int lineCount, boolean withBackground) {
        useFont(2);
        int fullHeight = lineHeight * lineCount + 4;
        int height;
        // Height grows by halving fullHeight fewer times: step 0 gives fullHeight/16, step 3 gives
        // fullHeight/2, then full height until the last four steps mirror it. With fullHeight 36,
        // step 1 gives 36>>3 = 4. Heights of 1 or less are not drawn.
        if ((height = popupStep < 4 ? fullHeight >> 4 - popupStep : popupStep > duration - 4 ? fullHeight >> 4 - (duration - popupStep) : fullHeight) > 1) {
            drawPanel(screenHeight - height >> 1, height, 7405618, 4849697, 4849697, 13566001);
            setTextArea(0, 0, screenWidth, screenHeight);
            // The background image is drawn only at full height, so it never spills past the band
            // while it is opening or closing.
            if (height == fullHeight && withBackground) {
                drawCentered(popupBackground);
            }
            setTextArea(0, screenHeight - height >> 1, screenWidth, height);
            for (int line = 0; line < lineCount; line++) {
                drawText(popupLines[line], 0, 4 + lineHeight * line, textColor, 28674);
            }
        }
    }

    private void runDialogAction(int action) {
        switch (action) {
            case 1:
                // Closes a second time: handleDialogInput already closed the dialog before running
                // its action, so this restores the saved mode and keys once more.
                closeDialog();
                return;
            case 2:
                // Confirming actions only act on the right soft key; the left key just leaves the
                // dialog closed.
                if (rightPressed) {
                    stopSounds();
                    saveGame();
                    ((GameMidlet) GameMidlet.getInstance()).exitRequested = true;
                    return;
                }
                break;
            case 3:
                showDialog(null, getTextLines(-1), 0, 4);
                dialogAction = 3;
                return;
            case 4:
                showDialog(null, getTextLines(-1), 0, 4);
                dialogAction = 5;
                return;
            case 5:
                if (rightPressed) {
                    changeState(20);
                    return;
                }
                break;
            case 6:
                if (rightPressed) {
                    nextAction = 3;
                    endRace(true);
                    return;
                }
                break;
            case 7:
                if (rightPressed) {
                    resetProgress();
                    saveGame();
                    showDialog(getText(65, 0), getTextLines(67), 0, 4);
                    dialogAction = 1;
                    return;
                }
                break;
            case 8:
                if (rightPressed) {
                    endRace(false);
                    // A score is submitted only outside training and while online, scaled down by
                    // 10.
                    if (!trainingMode && !midlet.offline) {
                        scoreBuffer[0] = player.score / 10;
                        DCRappel.leaderboard.submitScores(-1, scoreBuffer, null);
                    }
                    if (bonusPending) {
                        bonusPending = false;
                        bonusUnlocked = true;
                    }
                    stopSounds();
                    stopRace();
                    loadMenu(true);
                    gameState = 20;
                    setSoftKeys(0, 0);
                    returnToMenu = true;
                    return;
                }
                break;
            case 9:
                closeDialog();
                setSoftKeys(0, 4);
                break;
            default:
                break;
        }
    }

    public final void useFont(int font) {
        switch (font) {
            case 1:
                setBitmapFont(smallFont, smallFontFrames, 12, 32, 1);
                return;
            case 2:
                setBitmapFont(largeFont, largeFontFrames, 16, 32, -1);
                return;
            case 3:
                setBitmapFont(largeFontHighlight, largeFontFrames, 16, 32, -1);
                return;
            case 4:
                setBitmapFont(largeFontAlt, largeFontFrames, 16, 32, -1);
                return;
            case 5:
                setBitmapFont(smallFontAlt, smallFontFrames, 12, 32, 1);
                break;
            default:
                break;
        }
    }

    private static Font getSystemFont() {
        return Font.getFont(32, 0, 8);
    }

    private void repaintLoadingScreen() {
        MainCanvas.repaintNow();
        loadingScreen = -1;
    }

    private void showLoadingScreen(int loadingScreen) {
        this.loadingScreen = loadingScreen;
        repaintLoadingScreen();
    }

    private void paintLoadingScreen() {
        // Progress is clamped before it is drawn because the painting cases increase it after each
        // draw.
        if (loadProgress > loadTotal) {
            loadProgress = loadTotal;
        }
        if (gameState != 0) {
            // The full canvas height is used while loading, and the soft-key bar is taken off
            // again afterwards, except in states 0 and 41.
            screenHeight = MainCanvas.getCanvasHeight();
        }
        try {
            switch (loadingScreen) {
                case 0:
                    fillColorRect(backgroundColor, 0, 0, screenWidth, screenHeight);
                    break;
                case 1:
                    setFont(getSystemFont());
                    setTextArea(0, screenHeight >> 1, screenWidth, screenHeight >> 1);
                    drawTextLines(getTextLines(46), 0, 0, 16777215, 4106);
                    break;
                case 4:
                    if (gameState >= 10) {
                        // The panel background is drawn only on the first paint; later paints
                        // redraw just the bar over it.
                        if (loadProgress == 0) {
                            drawPanel(0, screenHeight, 37049, 5195885, 5195885, 21664);
                        }
                    } else {
                        fillColorRect(backgroundColor, 0, 0, screenWidth, screenHeight);
                    }
                    if (loadTotal != 0) {
                        int offsetX = 0;
                        int offsetY = 0;
                        int barColor = 16605955;
                        int frameColor = 8553084;
                        if (gameState >= 10) {
                            barColor = 16750080;
                            frameColor = 3744825;
                        }
                        int barX = screenWidth - 106 >> 1;
                        int barY = screenHeight >> 1;
                        // The bar is 106 pixels wide at full progress; loadProgress goes up by one
                        // on each paint, on top of what advanceLoading adds.
                        int filled = proportion(loadProgress++, loadTotal, 106);
                        fillColorRect(frameColor, barX, barY, 106, 4);
                        fillColorRect(barColor, barX, barY, filled, 4);
                        drawColorRect(frameColor, barX - 2, barY - 2, 110, 8);
                    }
                    break;
                case 5:
                    {
                        fillColorRect(backgroundColor, 0, 0, screenWidth, screenHeight);
                        if (splashImage != null) {
                            drawCentered(splashImage);
                        }
                        useFont(5);
                        setTextArea(0, 0, screenWidth, screenHeight);
                        String[] lines = wrapLines(splashLines, screenWidth - (screenWidth >> 4));
                        int freeHeight = screenHeight;
                        for (int line = 0; line < lines.length; line++) {
                            // A line holding a single space counts as half a line of height,
                            // making a smaller gap between paragraphs.
                            if (lines[line].equals(" ")) {
                                freeHeight -= lineHeight >> 1;
                            } else {
                                freeHeight -= lineHeight;
                            }
                        }
                        int lineY = freeHeight >> 1;
                        for (int line = 0; line < lines.length; line++) {
                            drawText(lines[line], 0, lineY, 16777215, 2);
                            if (lines[line].equals(" ")) {
                                lineY += lineHeight >> 1;
                            } else {
                                lineY += lineHeight;
                            }
                        }
                        break;
                    }
                case 6:
                    {
                        useFont(2);
                        String[] hintLines = wrapLines(getTextLines(hintTextIds[hintIndex]), screenWidth - 8);
                        int gap = lineHeight << 1;
                        int hintHeight = hintLines.length * lineHeight;
                        int promptY = screenHeight - (lineHeight << 1) - hintHeight - 4 - gap >> 1;
                        if (loadProgress == 0) {
                            drawPanel(0, screenHeight, 37049, 5195885, 5195885, 21664);
                            setTextArea(0, screenHeight - hintHeight - lineHeight, screenWidth, hintHeight);
                            drawTextLines(hintLines, 0, 0, textColor, 10);
                        }
                        if (loadTotal != 0) {
                            setTextArea(0, promptY, screenWidth, lineHeight);
                            drawText(getText(46, 0), 0, 0, textColor, 2);
                            int offsetX = 0;
                            int offsetY = 0;
                            int barColor = 16750080;
                            int frameColor = 3744825;
                            int barX = screenWidth - 106 >> 1;
                            int barY = contentBottom + lineHeight + 4;
                            int filled = proportion(loadProgress++, loadTotal, 106);
                            fillColorRect(frameColor, barX, barY, 106, 4);
                            fillColorRect(barColor, barX, barY, filled, 4);
                            drawColorRect(frameColor, barX - 2, barY - 2, 110, 8);
                            // While loading, the blinking prompt is not drawn; after loading it
                            // flips between two fonts every five ticks.
                            break;
                        }
                        tickCount++;
                        String[] promptLines = wrapText(getText(116, 0), screenWidth - 8);
                        if (tickCount % 10 < 5) {
                            useFont(3);
                        } else {
                            useFont(2);
                        }
                        setTextArea(0, promptY, screenWidth, lineHeight << 1);
                        for (int line = 0; line < promptLines.length; line++) {
                            drawText(promptLines[line], 0, line * (lineHeight + 4), textColor, 2);
                        }
                        break;
                    }
                default:
                    break;
            }
        } catch (Exception ignored) {}
        if (gameState != 0 && gameState != 41) {
            screenHeight = MainCanvas.getCanvasHeight() - softKeyBarHeight;
        }
    }

    private void startLoading(int loadTotal) {
        this.loadTotal = loadTotal;
        loadProgress = 0;
        // Picks one of the first nine hints; hintTextIds must hold at least nine entries.
        hintIndex = randomInt(9);
        showLoadingScreen(loadingStyle);
    }

    private void advanceLoading() {
        if (loadProgress < loadTotal) {
            loadProgress++;
        }
        showLoadingScreen(loadingStyle);
    }

    private void finishLoading() {
        loadTotal = 0;
        screenHeight = MainCanvas.getCanvasHeight() - softKeyBarHeight;
    }

    // Reads the saved progress; without a saved record the defaults are written.
    private void loadSave() {
        byte[] data;
        // With no saved record the current defaults are saved at once, so the next start finds a
        // record.
        if ((data = loadRecord((byte[]) null)) == null) {
            saveGame();
            return;
        }
        // Fields are read in the fixed order saveGame must write them. If the record is short or
        // damaged, reading stops quietly and the fields read so far are kept.
        try {
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data, 0, data.length));
            savedOption = stream.readByte();
            tutorialDone = stream.readByte() != 0;
            difficulty = stream.readByte();
            // Values above 2 are clamped to 2; negative values are not checked.
            if (difficulty > 2) {
                difficulty = 2;
            }
            unlockedLevels = stream.readShort();
            collectedMask = stream.readShort();
            // Eleven levels, each stored as score int, medal byte and bonus flag, in that order.
            for (int index = 0; index < 11; index++) {
                bestScores[index] = stream.readInt();
                medals[index] = stream.readByte();
                bonusClaimed[index] = stream.readBoolean();
            }
            savedTotal = stream.readInt();
            bonusUnlocked = stream.readByte() != 0;
            racesPlayed = stream.readInt();
            totalDistance = stream.readInt();
            selectedCar = stream.readByte();
            selectedColor = stream.readByte();
            // Twenty-seven statistic ints, matching the size of statistics.
            for (int index = 0; index < 27; index++) {
                statistics[index] = stream.readInt();
            }
            // The option flags are stored in the order second, third, first.
            secondOption = stream.readBoolean();
            thirdOption = stream.readBoolean();
            firstOption = stream.readBoolean();
            return;
        } catch (Exception ignored) {
            return;
        }
    }
}
