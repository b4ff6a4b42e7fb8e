import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen {
    public static DCRappel callback;
    public Graphics graphics;
    public static int screenWidth;
    public static int screenHeight;
    public Image headerImage;
    public int bestSlot;
    public int currentItem = 0;
    public Image extraImage;
    public int tickCount = 0;
    public short flagBits = 1;
    public short score = 0;
    public byte[] levelStars = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    public boolean[] cleared = {false, false, false, false, false, false, false, false, false, false, false};
    public int currentScore = 0;
    public int scoreLeft = 0;
    public int scoreRight = 0;
    public int frame = 0;
    public byte[] fontData;
    public Image bannerImage;
    public Image bannerImage2;
    public int listOffsetX;
    public int listTopY;
    public static int screenState2;
    public int modeId;
    public byte[] fontData2;
    public byte[] frameData;
    public Image buttonImage2;
    public Image barImage;
    public Image iconSheet;
    public String[][] entries;
    public int[][] entryIndices;
    public int cursorTop;
    public int cursorIndex;
    public int rowHeight;
    public boolean hasScrollbar;
    public int scrollBarX;
    public int scrollBarY;
    public int scrollBarHeight;
    public int[] columnX;
    public int[] columnWidth;
    public boolean fixedCursor;
    public boolean contentReady = false;
    public boolean layoutPending = false;
    public Image overlayImage;
    public int dialogX;
    public int dialogY;
    public int dialogHeight;
    public String bodyText;
    public int subtitleX;
    public int subtitleY;
    public int optionsX;
    public int optionsWidth;
    public String[] optionLabels;
    public int barHeight;
    public int contentHeight;
    public int mode;
    public int fillX;
    public int innerY;
    public int fillWidth;
    public int colWidth;
    public int visibleRows;
    public int[] columnOffsets = new int[5];
    public int itemCount = 1;
    public boolean selectionDirty = false;
    public int extraIconId = 0;
    public int maxScore;
    public int cursorX = 0;
    public int effectTimer = 0;
    public int difficulty;
    public int choiceA;
    public int choiceB;
    public Image rowImage;
    public byte[] spriteData;
    public int animScore;
    public int gaugeWidth;
    public int gaugeMax2;
    public int animFrame;
    public boolean animA;
    public boolean animB;
    public boolean animC;
    public String scoreText;
    public int labelIndex;
    public int[] labelX = new int[6];
    public int[] blinkTimers = new int[3];
    public int fadeLevel;
    public int rewardAmount;
    public long[] angles = new long[5];
    public long[] flyY = new long[5];
    public boolean bonusReached;
    public boolean blinkOn = false;
    public int lives = 0;
    public int credits = 0;
    public Image cursorImage;
    public int fontHeight;
    public int boxX;
    public int boxY;
    public int boxWidth;
    public int boxHeight;
    public int lineHeight;
    public static int[] angleTable;
    public int finished;
    public int logoX;
    public int logoY;
    public int bobPhase;
    public static final int[] easeTable;
    public static final int[] gaugeMax;
    public static final int[] colorTable;
    public static final int[] iconIndexTable;
    public static int[] gridTable;
    public static int delayFrames;

    /**
     * Draws one frame. Each call advances frame. When contentReady is false, only the selection
     * row and cursor row are refreshed and the method returns early. When it is true, contentReady
     * is cleared and the whole screen is redrawn, so one request gives exactly one full redraw.
     */
    private void renderFrame() {
        frame++;
        if (!contentReady) {
            // No full redraw pending: only refresh the selection row if needed.
            if (selectionDirty) {
                selectionDirty = false;
                // The partial refresh uses buttonImage2 when it is loaded and falls back to
                // barImage otherwise. The row's y is innerY plus the cursor's offset from
                // cursorTop times rowHeight.
                drawLevelNeighbors(buttonImage2 == null ? barImage : buttonImage2, innerY + (cursorIndex - cursorTop) * rowHeight, rowHeight, barHeight, screenHeight - barHeight);
            }
            if (layoutPending) {
                drawCursorRow();
                layoutPending = false;
            }
            return;
        }
        // This is cleared before drawing, so later frames take the cheap path above until
        // contentReady is set again.
        contentReady = false;
        // The gradient is skipped in screen state 3 and while delayFrames is exactly 42. Those
        // frames keep whatever was drawn before underneath.
        if (screenState2 != 3 && delayFrames != 42) {
            // Vertical gradient background
            int topColor = 0x392BA;
            int bottomColor = 0xFFFFFF;
            if (modeId == 5 || modeId == 6) {
                topColor = 0x49006C;
                bottomColor = 0x99008E;
            }
            for (int row = 0; row < screenHeight; row++) {
                // The blend factor (row << 8) / screenHeight runs from 0 at the top to just under
                // 256 at the bottom. For example, with a height of 320, row 160 gives 128, which
                // is halfway between the two colours.
                fillRectColor(blendColor(topColor, bottomColor, (row << 8) / screenHeight), 0, row, screenWidth, 1);
            }
        }
        if (modeId != 5 && modeId != 6 && headerImage != null) {
            drawImageAt(headerImage, logoX, logoY);
        }
        switch (mode) {
            case 1:
            case 0x0D:
                if (mode == 0x0D) {
                    rotateRing();
                    drawRing(0xC7F4FF, screenWidth >> 1, screenHeight >> 1, screenWidth >> 1);
                    drawRing(0xFFFFFF, screenWidth >> 1, screenHeight >> 1, screenWidth * 5 / 13);
                    if (headerImage != null) {
                        drawImageAt(headerImage, logoX, logoY);
                    }
                    switch (finished) {
                        case 0:
                            advanceWipe();
                            drawWipe();
                            break;

                        case 1:
                            // Shift binds looser than minus, so this is (screenHeight - h) / 2,
                            // which centres the logo. For example, (320 - 100) >> 1 = 110.
                            logoY = screenHeight - headerImage.getHeight() >> 1;
                            // bobPhase advances only on even ticks, so the bob runs at half the
                            // tick rate.
                            if (tickCount % 2 == 0) bobPhase++;
                            // angleTable is always read modulo 18, so it needs at least 18
                            // entries.
                            logoY -= angleTable[bobPhase % 18];
                            break;

                        case 2:
                            logoX = screenWidth - headerImage.getWidth() >> 1;
                            // The target is (60 - h - 16) >> 1; for example, h = 20 gives 12. The
                            // logo rises 4 pixels per frame. On reaching or passing the target it
                            // is snapped to it exactly and delayFrames is set to 20, so this
                            // happens only once.
                            if (logoY > (60 - headerImage.getHeight() - 16 >> 1)) {
                                logoY -= 4;
                                if (logoY <= (60 - headerImage.getHeight() - 16 >> 1)) {
                                    logoY = 60 - headerImage.getHeight() - 16 >> 1;
                                    delayFrames = 20;
                                }
                            }
                            break;

                        default:
                            break;
                    }
                    // The soft-key glyph bobs with the same 18-step table, driven by tickCount
                    // rather than bobPhase.
                    setBounds2(4, screenHeight - glyphHeight(fontData2, 0) - angleTable[tickCount % 18], glyphWidth(fontData2, 0), glyphHeight(fontData2, 0));
                    drawFrameOffset(buttonImage2, 0, 0, 0, 0, fontData2);
                } else {
                    if (headerImage != null) {
                        // This uses the same vertical position as the settled logo in the intro
                        // animation, so the header does not jump between screens.
                        drawImageAt(headerImage, screenWidth - headerImage.getWidth() >> 1, 60 - headerImage.getHeight() - 16 >> 1);
                    }
                    fillBar(barHeight, screenHeight - barHeight, 0x90B9, 0x4F486D, 0x4F486D, 0x54A0);
                    if (hasScrollbar) {
                        drawBar(cursorIndex, entries.length - 1, scrollBarX, scrollBarY, scrollBarHeight, entries.length);
                    }
                }
                break;

            case 2:
            case 3:
            case 5:
                if (dialogY != 0 && headerImage != null) {
                    drawImageAt(headerImage, screenWidth - headerImage.getWidth() >> 1, 60 - headerImage.getHeight() - 16 >> 1);
                }
                break;

            case 9:
                fillRectColor(0xFFFFFF, 0, 0, screenWidth, screenHeight);
                break;
        }
        if (bodyText != null) {
            fillBar(dialogY, dialogHeight, 0x710032, 0x4A0021, 0x4A0021, 0xCF0031);
            drawSoftKey(2);
            setBounds2(dialogX, dialogY, screenWidth, dialogHeight);
            int iconOffset = 0;
            if (extraIconId != 0) {
                String[] lines;
                // A single wrapped line keeps the icon on the text line. For more lines, the icon
                // is lowered by half the box height left over after lineHeight times the line
                // count.
                if ((lines = wrapBodyText()).length == 1) {
                    drawFrameOffset(barImage, -2 - (measureWidth(lines[0]) >> 1), 0, extraIconId, 10, fontData2);
                } else {
                    drawFrameOffset(barImage, -2 - (measureWidth(lines[0]) >> 1), boxHeight - lineHeight * lines.length + 4 >> 1, extraIconId, 0x1002, fontData2);
                }
                // The body text is shifted right by half the icon's width minus 2 to make room
                // beside the icon.
                iconOffset = -2 + (glyphWidth(fontData2, extraIconId) >> 1);
            }
            int availWidth = screenWidth - iconOffset;
            drawLines(
                wrapText(bodyText, availWidth),
                iconOffset,
                0,
                fontHeight,
                0x100A
            );
        }
        switch (mode) {
            case 1:
            case 9:
                if (mode == 9) {
                    fillBar(innerY + (cursorIndex - cursorTop) * rowHeight, colWidth, 0xFFBE07, 0xFFBE07, 0xFFBE07, 0xFFBE07);
                    drawLevelNeighbors(buttonImage2, innerY + (cursorIndex - cursorTop) * rowHeight, rowHeight, barHeight, screenHeight - barHeight);
                } else {
                    fillBar(innerY + (cursorIndex - cursorTop) * rowHeight, colWidth, 0xFFBE07, 0xBEC134, 0xBC3717, 0xFFF600);
                    drawLevelNeighbors(barImage, innerY + (cursorIndex - cursorTop) * rowHeight, rowHeight, barHeight, screenHeight - barHeight);
                }
                for (int row = 0; row < visibleRows; row++) {
                    // Rows outside entries are skipped. This lets cursorTop be negative and lets
                    // the list be shorter than visibleRows.
                    if (cursorTop + row >= 0 && cursorTop + row < entries.length) {
                        int rowY = row * rowHeight;
                        int flags = 0x7008;
                        if (mode == 9) {
                            drawSoftKey(5);
                            flags = 0x700A;
                            setBounds2(0, innerY + rowY, screenWidth, colWidth);
                        } else {
                            drawSoftKey(2);
                            setBounds2(fillX + 16 + 4, innerY + rowY, fillWidth, colWidth);
                        }
                        if (cursorTop + row == cursorIndex) {
                            // entryIndices[i][2] chooses which string of entries[i] is shown as
                            // the label. The selected row is further indented by columnOffsets[3].
                            drawString(entries[cursorTop + row][entryIndices[cursorTop + row][2]], columnOffsets[3] + 1, 0, fontHeight, flags);
                        } else {
                            drawString(entries[cursorTop + row][entryIndices[cursorTop + row][2]], 1, 0, fontHeight, flags);
                        }
                    }
                }
                if (hasScrollbar) {
                    drawBar(cursorIndex, entries.length - 1, scrollBarX, scrollBarY, scrollBarHeight, entries.length);
                }
                break;

            case 2:
                fillBar(barHeight, contentHeight, 0x90B9, 0x4F486D, 0x4F486D, 0x54A0);
                setBounds2(fillX, innerY, fillWidth, colWidth);
                drawSoftKey(4);
                for (int row = 0; row < visibleRows; row++) {
                    // In screen state 20, unless difficulty is 2, the row at index 1 shows icon 6
                    // followed by the text of the next entry (cursorTop + row + 1).
                    if (screenState2 == 20) {
                        if (difficulty == 2) {
                            drawString(entries[cursorTop + row][entryIndices[cursorTop + row][2]], 0, row * rowHeight, fontHeight, 2);
                        } else if (cursorTop + row == 1) {
                            drawFrameOffset(iconSheet, -(glyphWidth(frameData, 6) >> 1), row * rowHeight, 6, 2, frameData);
                            drawString(entries[cursorTop + row + 1][entryIndices[cursorTop + row + 1][2]], glyphWidth(frameData, 6) >> 1, row * rowHeight, fontHeight, 0x1002);
                        } else {
                            drawString(entries[cursorTop + row][entryIndices[cursorTop + row][2]], 0, row * rowHeight, fontHeight, 0x1002);
                        }
                    } else {
                        String text;
                        // Entries equal to "_" are placeholders and draw nothing, although their
                        // row still takes up space.
                        if (!(text = entries[cursorTop + row][entryIndices[cursorTop + row][2]]).equals("_")) {
                            // When only one row is visible, bit 2 is added to the draw flags
                            // alongside 0x1000.
                            drawString(entries[cursorTop + row][entryIndices[cursorTop + row][2]], 1, row * rowHeight, fontHeight, (visibleRows == 1 ? 2 : 0) | 0x1000);
                        }
                    }
                }
                if (hasScrollbar) {
                    drawBar(cursorTop, entries.length - visibleRows, scrollBarX, scrollBarY, scrollBarHeight, entries.length);
                }
                break;

            case 3: {
                drawSoftKey(2);
                fillBar(barHeight, screenHeight - barHeight, 0x90B9, 0x4F486D, 0x4F486D, 0x54A0);
                int baseY = 0;
                if (screenState2 == 18) {
                    // This local shadows the field. With cursor 2 and score below 1023 (ten low
                    // bits all set), banner cell 3 is shown instead of cell 2.
                    int cursorIndex = this.cursorIndex;
                    if (this.cursorIndex == 2 && score < 1023) {
                        cursorIndex = 3;
                    }
                    // bannerImage2 is treated as a horizontal strip of four equal cells, so each
                    // cell is a quarter of the width.
                    int cellW = bannerImage2.getWidth() >> 2;
                    int height = bannerImage2.getHeight();
                    int cellX = screenWidth - cellW >> 1;
                    int cellY = barHeight + (contentHeight - height >> 1);
                    if (difficulty == 2) {
                        cellY += rowHeight + 12;
                    }
                    baseY = cellY - (bannerImage.getHeight() - height >> 1);
                    drawImageAt(bannerImage, cellX - (bannerImage.getWidth() - cellW >> 1), baseY);
                    // While effectTimer is positive, a white disc replaces the cell. This happens
                    // if the timer is at least 3, or if choiceB is -1 or lower.
                    if (effectTimer > 0 && (effectTimer >= 3 || choiceB <= -1)) {
                        graphics.setColor(0xFFFFFF);
                        graphics.fillArc(cellX, cellY, cellW, cellW, 0, 360);
                    } else {
                        drawImageClipped(bannerImage2, cellW * cursorIndex, 0, cellW, height, cellX, cellY);
                    }
                    if (difficulty == 2) {
                        setBounds2(4, barHeight + 4, glyphWidth(frameData, 19), glyphHeight(frameData, 19));
                        if (choiceA == -1) {
                            drawFrameOffset(iconSheet, 0, 0, 19 + this.cursorIndex, 0, frameData);
                            // This is a blink of 10 frames on and 10 frames off, based on frame.
                            if (frame % 20 < 10) {
                                graphics.setColor(0xFFFFFF);
                                graphics.drawRect(boxX - 1, boxY - 1, boxWidth + 1, boxHeight + 1);
                                setBounds2(8 + glyphWidth(frameData, 19), boxY + rowHeight, screenWidth, boxHeight);
                                drawString("?", 0, 0, fontHeight, 0);
                                // boxY is a field. Lowering it here moves the label lines drawn
                                // next, and the change stays after this frame.
                                boxY -= rowHeight;
                            }

                            setBounds2(8 + glyphWidth(frameData, 19), boxY, screenWidth, boxHeight);
                            drawString(loadLine(84, 0) + " 1: ", 0, 0, fontHeight, 0);
                        } else {
                            drawFrameOffset(iconSheet, 0, 0, 19 + choiceA, 0, frameData);
                            setBounds2(8 + glyphWidth(frameData, 19), boxY, screenWidth, boxHeight);
                            drawString(loadLine(84, 0) + " 1: ", 0, 0, fontHeight, 0);
                            setBounds2(8 + glyphWidth(frameData, 19), boxY + rowHeight, screenWidth, boxHeight);
                            drawString(loadLine(79, choiceA), 0, 0, fontHeight, 0);
                            boxY -= rowHeight;
                        }

                        // The second slot is placed two rows plus 4 pixels below the current boxY,
                        // so it depends on the adjustments made above.
                        setBounds2(4, boxY + (rowHeight << 1) + 4, glyphWidth(frameData, 19), glyphHeight(frameData, 19));
                        if (choiceB == -1 && choiceA == -1) {
                            fillRectColor(0, boxX, boxY, boxWidth, boxHeight);
                            drawString("?", 0, 0, fontHeight, 10);
                            setBounds2(8 + glyphWidth(frameData, 19), boxY, screenWidth, boxHeight);
                            drawString(loadLine(84, 0) + " 2:", 0, 0, fontHeight, 0);
                        } else if (choiceB == -1) {
                            drawFrameOffset(iconSheet, 0, 0, 19 + this.cursorIndex, 0, frameData);
                            if (frame % 20 < 10) {
                                graphics.setColor(0xFFFFFF);
                                graphics.drawRect(boxX - 1, boxY - 1, boxWidth + 1, boxHeight + 1);
                                setBounds2(8 + glyphWidth(frameData, 19), boxY + rowHeight, screenWidth, boxHeight);
                                drawString(" ?", 0, 0, fontHeight, 0);
                                boxY -= rowHeight;
                            }

                            setBounds2(8 + glyphWidth(frameData, 19), boxY, screenWidth, boxHeight);
                            drawString(loadLine(84, 0) + " 2: ", 0, 0, fontHeight, 0);
                        } else {
                            drawFrameOffset(iconSheet, 0, 0, 19 + choiceB, 0, frameData);
                            setBounds2(8 + glyphWidth(frameData, 19), boxY, screenWidth, boxHeight);
                            drawString(loadLine(84, 0) + " 2: ", 0, 0, fontHeight, 0);
                            setBounds2(8 + glyphWidth(frameData, 19), boxY + rowHeight, screenWidth, boxHeight);
                            drawString(loadLine(79, choiceB), 0, 0, fontHeight, 0);
                        }
                    }
                }
                if (screenState2 == 22) {
                    baseY = innerY;
                    drawImageAt(bannerImage, screenWidth - bannerImage.getWidth() >> 1, baseY);
                    setBounds2(-glyphOffsetX(spriteData, 20), baseY, screenWidth, bannerImage.getHeight());
                    if (cleared[cursorIndex]) {
                        drawFrameOffset(rowImage, cursorX, -glyphOffsetY(spriteData, 20 + this.cursorIndex), 20 + this.cursorIndex, 10, spriteData);
                    } else {
                        drawFrameOffset(rowImage, cursorX - glyphWidth(spriteData, 13) / 3, -glyphOffsetY(spriteData, 13), 13, 10, spriteData);
                    }
                }
                // The arrow and title line sits at five sixths of the banner height. For example,
                // a 60-pixel banner gives baseY + 50. In state 22 it is raised by another 4
                // pixels.
                int lineY = baseY + bannerImage.getHeight() * 5 / 6;
                if (screenState2 == 22) {
                    lineY -= 4;
                }
                // The left arrow appears only when there is a previous entry, and the right arrow
                // only when there is a next one. State 22 always shows both. The two arrows bob in
                // opposite directions.
                if (cursorIndex > 0 || screenState2 == 22) {
                    setBounds2(columnX[0], lineY, columnWidth[0], rowHeight);
                    drawFrameOffset(barImage, angleTable[frame % 18], 0, 2, 10, fontData2);
                }
                if (cursorIndex < entries.length - 1 || screenState2 == 22) {
                    setBounds2(columnX[2], lineY, columnWidth[2], rowHeight);
                    drawFrameOffset(barImage, -angleTable[frame % 18], 0, 3, 10, fontData2);
                }
                setBounds2(columnX[1], lineY, columnWidth[1], rowHeight);
                drawString(entries[cursorIndex][0], columnOffsets[3], 0, fontHeight, 0x6008);
                int textY = lineY + rowHeight;
                // A second string in the entry is optional. It is wrapped to screenWidth - 8 and
                // laid out one rowHeight per line below the title.
                if (entries[cursorIndex].length > 1) {
                    String[] lines = wrapText(entries[cursorIndex][1], screenWidth - 8);
                    for (int li = 0; li < lines.length; li++) {
                        setBounds2(0, textY, screenWidth - 8, rowHeight);
                        drawString(lines[li], cursorX, 0, fontHeight, 0x600A);
                        textY += rowHeight;
                    }
                }
                break;
            }

            case 5: {
                if (!fixedCursor) {
                    // This keeps the cursor inside the window: cursorTop is clamped to between
                    // cursorIndex - visibleRows + 1 and cursorIndex. For example, with 4 rows,
                    // cursor 7 and top 2, top becomes 4. fixedCursor turns the clamping off.
                    if (cursorTop > cursorIndex) {
                        cursorTop = cursorIndex;
                    } else if (cursorTop < cursorIndex - visibleRows + 1) {
                        cursorTop = cursorIndex - visibleRows + 1;
                    }
                }
                fillBar(barHeight, contentHeight, 0x90B9, 0x4F486D, 0x4F486D, 0x54A0);
                if (bannerImage2 != null) {
                    drawImageClipped(bannerImage2, 0, dialogHeight - listTopY, bannerImage2.getWidth(), bannerImage2.getHeight(), listOffsetX, dialogHeight);
                    // easeTable holds an x,y pair for each index, given on a 335 by 150 reference
                    // and scaled to the image's real size.
                    int markerX = easeTable[cursorIndex << 1] * bannerImage2.getWidth() / 335 + listOffsetX;
                    int markerY = easeTable[(cursorIndex << 1) + 1] * bannerImage2.getHeight() / 150 + listTopY;
                    graphics.setColor(0xFFDF00);
                    // pulse cycles 0 to 4, changing every 4 frames. Three concentric arcs grow
                    // with it to form the marker ring.
                    int pulse = (frame >> 2) % 5;
                    graphics.drawArc(markerX - 5 - pulse, markerY - 5 - pulse, 10 + (pulse << 1), 10 + (pulse << 1), 0, 360);
                    graphics.setColor(0x400000);
                    graphics.drawArc(markerX - 4 - pulse, markerY - 4 - pulse, 8 + (pulse << 1), 8 + (pulse << 1), 0, 360);
                    graphics.drawArc(markerX - 6 - pulse, markerY - 6 - pulse, 12 + (pulse << 1), 12 + (pulse << 1), 0, 360);
                }
                int rowY = innerY;
                for (int row = 0; row < visibleRows; row++) {
                    if (row + cursorTop == cursorIndex) {
                        fillBar(innerY + (cursorIndex - cursorTop) * rowHeight, colWidth, 0xFFBE07, 0xBEC134, 0xBC3717, 0xFFF600);
                        drawCursorRow();
                    } else {
                        drawSoftKey(4);
                        // flagBits holds one bit per entry (1 << index). With the bit clear, the
                        // row uses soft-key style 3 and the second column is not drawn.
                        if ((flagBits & (1 << row + cursorTop)) == 0) {
                            drawSoftKey(3);
                        }
                        setBounds2(columnX[1], rowY, columnWidth[1], rowHeight);
                        drawString(entries[cursorTop + row][entryIndices[cursorTop + row][2]], 0, 0, fontHeight, 0x7008);
                        if ((flagBits & (1 << row + cursorTop)) != 0) {
                            setBounds2(columnX[3], rowY, columnWidth[3], rowHeight);
                            drawString(entries[cursorTop + row][1], -1, 0, fontHeight, 9);
                        }
                    }
                    if (difficulty != 2) {
                        setBounds2(columnX[2], rowY, columnWidth[2], rowHeight);
                        // A level with n stars uses icon frame 8 + n. A flagged level with no
                        // stars gets icon 6 instead.
                        if (levelStars[row + cursorTop] > 0) {
                            byte stars = levelStars[row + cursorTop];
                            drawFrameOffset(iconSheet, 0, 0, (stars - 1) + 9, 10, frameData);
                        } else if ((flagBits & (1 << row + cursorTop)) != 0) {
                            drawFrameOffset(iconSheet, 0, 0, 6, 10, frameData);
                        }
                    }
                    // Each bit of score marks one level for icon 8. Both this and the stars are
                    // hidden at difficulty 2.
                    if (difficulty != 2 && (score & (1 << row + cursorTop)) == (1 << row + cursorTop)) {
                        setBounds2(columnX[4], rowY, columnWidth[3], rowHeight);
                        drawFrameOffset(iconSheet, 0, 0, 8, 8, frameData);
                    }
                    rowY += rowHeight;
                }
                if (hasScrollbar) {
                    int top = cursorTop;
                    int bottom = entries.length - visibleRows;
                    // In free-cursor mode the scrollbar follows the cursor over the whole list.
                    // Otherwise it follows the window top over the scrollable range.
                    if (!fixedCursor) {
                        top = cursorIndex;
                        bottom = entries.length - 1;
                    }
                    drawBar(top, bottom, scrollBarX, scrollBarY, scrollBarHeight, entries.length);
                }
                break;
            }

            case 6: {
                fillRectColor(0xFFFFFF, 0, 0, screenWidth, screenHeight);
                drawSoftKey(5);
                // rowHeight and fillWidth are fields. Changing them here affects every later
                // layout that reads them.
                rowHeight = lineHeight + 4;
                fillWidth -= glyphWidth(fontData2, 10);
                String[] lines = wrapText(loadLine(53, 0), fillWidth);
                setBounds2((screenWidth - measureWidth(lines[0]) - 4 - glyphWidth(fontData2, 10)) >> 1, screenHeight - (rowHeight << 1) >> 1, screenWidth, rowHeight << 1);
                drawFrameOffset(buttonImage2, 0, 0, 10, 8, fontData2);
                drawString(lines[0], glyphWidth(fontData2, 10) + 4, 0, fontHeight, 8);
                if (lines.length > 1) {
                    setBounds2(fillX, screenHeight - (rowHeight << 1) >> 1, screenWidth, rowHeight << 1);
                    // This local shadows the field and serves as a running y for the lines after
                    // the first, starting one row down.
                    int rowHeight = this.rowHeight;
                    for (int line = 1; line < lines.length; line++) {
                        drawString(lines[line], 0, rowHeight, fontHeight, 10);
                        rowHeight += this.rowHeight;
                    }
                }
                break;
            }

            case 7:
                extraIconId = 0;
                if (blinkOn) {
                    int zeroA = 0;
                    int zeroB = 0;
                    int zeroC = 0;
                    int segW = glyphWidth(spriteData, 0);
                    int startX = screenWidth - (glyphWidth(spriteData, 0) + glyphWidth(spriteData, 1) + glyphWidth(spriteData, 2)) >> 1;
                    int startY = screenHeight - glyphHeight(spriteData, 0) - 4;
                    int iconX = startX + glyphOffsetX(spriteData, 10) - (glyphWidth(spriteData, 61) >> 1);
                    int iconY = startY + glyphOffsetY(spriteData, 2) - glyphHeight(spriteData, 61);
                    drawSoftKey(2);
                    fillBar(barHeight, contentHeight, 0x90B9, 0x4F486D, 0x4F486D, 0x54A0);
                    drawImageAt(bannerImage, screenWidth - bannerImage.getWidth() >> 1, (contentHeight - bannerImage.getHeight() >> 1) + 10);
                    for (int k = 0; k < 3; k++) {
                        drawSprite(rowImage, startX + segW * k, startY, k, spriteData);
                    }
                    int rows = 3;
                    if (itemCount > 1) {
                        rows--;
                    }
                    setBounds2(0, (startY - glyphHeight(frameData, 19)) - (boxHeight * rows), screenWidth, (lineHeight << 2) + 4);
                    String scoreStr = formatTime(currentScore, true);
                    String cmpStr = formatTime(gridTable[currentItem], false);
                    // The comparison is done on formatted strings, not numbers. An item that is
                    // already cleared always shows the label.
                    if (cleared[currentItem] || scoreStr.compareTo(cmpStr) <= 0) {
                        int currentItem;
                        // Item 10 reuses item 8's sprite frame.
                        if ((currentItem = this.currentItem) == 10) {
                            currentItem = 8;
                        }
                        drawSprite(rowImage, labelX[3] + fadeLevel, (startY - glyphHeight(frameData, 19)) - lineHeight * 5 - (lineHeight >> 2), currentItem + 20, spriteData);
                    }
                    drawString(loadLine(73, labelIndex), labelX[0] - fadeLevel, 0, fontHeight, 0x1000);
                    if(animC) {
                        drawString(scoreText, labelX[1] - fadeLevel, lineHeight, fontHeight, 0x1000);
                    }
                    if(animB) {
                        drawString(loadLine(0x61, 0), labelX[2] - fadeLevel, lineHeight << 1, fontHeight, 0x1000);
                        drawFrameOffset(iconSheet, labelX[5] + fadeLevel, lineHeight << 1, 6, 0, frameData);
                        drawString(padNumber(rewardAmount), labelX[5] + glyphWidth(frameData, 6) - 3 + fadeLevel, lineHeight << 1, fontHeight, 0x1000);
                    }
                    int barW;
                    // The gauge fill is proportional to animScore over gaugeMax and capped at
                    // gaugeWidth. For example, 50 of 100 on an 80-pixel gauge gives 40.
                    if((barW = (animScore * gaugeWidth) / gaugeMax[currentItem]) > gaugeWidth) barW = gaugeWidth;
                    int barX = startX + glyphOffsetX(spriteData, 10);
                    if(barW > 0) {
                        setBounds2(barX, startY, barW, glyphHeight(spriteData, 10) + glyphOffsetY(spriteData, 10));
                        drawFrameOffset(rowImage, -glyphOffsetX(spriteData, 10), 0, 10, 24576, spriteData);
                        // The fill is built from a left cap (frame 10), repeated middle segments
                        // (frame 11) and a right cap (frame 12) placed at barW.
                        for (int seg = 0; seg < barW / glyphWidth(spriteData, 11); seg++) {
                            drawFrameOffset(rowImage, glyphWidth(spriteData, 10) + (glyphWidth(spriteData, 11) * seg), 0, 11, 24576, spriteData);
                        }
                        setBounds2(barX, startY, screenWidth, glyphHeight(spriteData, 10) + glyphOffsetY(spriteData, 10));
                        drawFrameOffset(rowImage, barW, 0, 12, 24576, spriteData);
                    }
                    setBounds2(barX - glyphOffsetX(spriteData, 10), startY, ((glyphWidth(spriteData, 0) << 1) / 3), glyphHeight(spriteData, 0));
                    // Spinner frames 30 to 39 cycle only while animScore is still below maxScore
                    // and animFrame has reached 30.
                    if(animScore < maxScore && animFrame >= 30)
                    drawSprite(rowImage, barX - glyphOffsetX(spriteData, 10), startY, 30 + (animFrame % 10), spriteData);
                    if (animA) {
                        drawString(padNumber(animScore), 0, 0, fontHeight, 0x100A);
                    }
                    setBounds2(barX, startY - 10, screenWidth, glyphHeight(spriteData, 10) + glyphOffsetY(spriteData, 10));
                    for (int seg = 0; seg < 3; seg++) {
                        int blink = 1;
                        // The blink timers count down inside rendering, so the blink speed follows
                        // the frame rate. (t % 4) >> 1 is on for two ticks out of every four.
                        if (blinkTimers[seg] > 0) {
                            blinkTimers[seg]--;
                            blink = (blinkTimers[seg] % 4) >> 1 == 1 ? 1 : 0;
                        }
                        // A marker lights up once the star is earned or animScore passes
                        // colorTable[seg] percent of gaugeMax.
                        if (blink != 0 && (levelStars[currentItem] - 1 >= seg || animScore >= gaugeMax[currentItem] * colorTable[seg] / 100)) {
                            if (blinkTimers[seg] < 0) blinkTimers[seg] = 9;
                            drawSprite(rowImage, iconX + gaugeMax2 * colorTable[seg] / 100, iconY, 62, spriteData);
                            drawSprite(iconSheet, iconX + gaugeMax2 * colorTable[seg] / 100 + 1, iconY + 1, seg, frameData);
                        } else {
                            drawSprite(rowImage, iconX + gaugeMax2 * colorTable[seg] / 100, iconY, 61, spriteData);
                        }
                    }
                }
                break;

            case 8: {
                drawSoftKey(2);
                fillBar(barHeight, contentHeight, 0x90B9, 0x4F486D, 0x4F486D, 0x54A0);
                // The highlight is drawn only when its row lies below the dialog and above the
                // screen bottom.
                if ((barHeight + (lives - cursorTop) * rowHeight) + innerY + (colWidth) < screenHeight && (barHeight + (lives - cursorTop) * rowHeight) + 4 > dialogY + dialogHeight) {
                    fillBar(barHeight + (lives - cursorTop) * rowHeight + innerY, rowHeight, 0xFFBE07, 0xBEC134, 0xBC3717, 0xFFF600);
                }
                int rowY = barHeight + innerY;
                for (int row = 0; row < visibleRows; row++) {
                    // On the lives row, icon 4 or 5 is shown depending on whether credits exceeds
                    // lives. Nothing is shown when they are equal.
                    if (credits != lives && cursorTop + row == lives) {
                        setBounds2(columnX[0], rowY, columnWidth[0], rowHeight);
                        drawFrameOffset(iconSheet, 0, 0, 4 + (credits > lives ? 0 : 1), 10, frameData);
                    }
                    setBounds2(columnX[1], rowY, columnWidth[1], rowHeight);
                    drawString("" + (row + cursorTop + 1), 0, 0, fontHeight, 9);
                    setBounds2(columnX[2], rowY, columnWidth[2], rowHeight);
                    if (cursorTop + row == lives) {
                        drawFrameOffset(iconSheet, 0, 0, 19 + bestSlot, 10, frameData);
                        setBounds2(columnX[3], rowY, columnWidth[3], rowHeight);
                        drawString(entries[row + cursorTop][0], columnOffsets[3], 0, fontHeight, 0x6008);
                    } else {
                        int idx;
                        // The lives row is inserted into the ranking, so rows below it read
                        // iconIndexTable one slot earlier.
                        if ((idx = row + cursorTop) > lives) {
                            idx--;
                        }
                        drawFrameOffset(iconSheet, 0, 0, 19 + iconIndexTable[idx], 10, frameData);
                        setBounds2(columnX[3], rowY, columnWidth[3], rowHeight);
                        drawString(entries[row + cursorTop][0], 0, 0, fontHeight, 0x6008);
                    }
                    setBounds2(columnX[4], rowY, columnWidth[4], rowHeight);
                    drawString(entries[row + cursorTop][1], -4, 0, fontHeight, 8);
                    rowY += rowHeight;
                }
                if (hasScrollbar) {
                    drawBar(cursorTop, entries.length - visibleRows, scrollBarX, scrollBarY, scrollBarHeight, entries.length);
                }
                break;
            }

            case 10: {
                fillBar(barHeight, contentHeight, 0x90B9, 0x4F486D, 0x4F486D, 0x54A0);
                graphics.setColor(0x000000);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                // Three copies offset horizontally by -1, 0 and +1 pixels thicken the line.
                // fadeLevel tilts it about the vertical centre.
                graphics.drawLine(0, barHeight + (contentHeight >> 1) + fadeLevel, screenWidth, barHeight + (contentHeight >> 1) - fadeLevel);
                graphics.drawLine(1, barHeight + (contentHeight >> 1) + fadeLevel, screenWidth + 1, barHeight + (contentHeight >> 1) - fadeLevel);
                graphics.drawLine(-1, barHeight + (contentHeight >> 1) + fadeLevel, screenWidth - 1, barHeight + (contentHeight >> 1) - fadeLevel);
                int topY = barHeight + fadeLevel;
                int bottomY = screenHeight - fadeLevel;
                int zeroX = 0;
                int aboveY = topY - bannerImage2.getHeight();
                int cellW = bannerImage2.getWidth() >> 2;
                String scoreL = formatTime(scoreLeft, true);
                String scoreR = formatTime(scoreRight, true);
                if (frame % 10 < 5) {
                    drawSoftKey(2);
                } else {
                    drawSoftKey(3);
                }
                // The result message is chosen by string order of the formatted scores. Equal
                // strings give line 108.
                if (scoreL.compareTo(scoreR) < 0) {
                    drawImageAt(bannerImage, labelX[0] - (bannerImage.getWidth() - cellW >> 1), aboveY - (bannerImage.getHeight() - bannerImage2.getHeight() >> 1));
                    setBounds2(0, barHeight, screenWidth, contentHeight);
                    drawString(loadLine(106, 0), zeroX, 4, fontHeight, 2);
                } else if (scoreL.compareTo(scoreR) > 0) {
                    drawImageAt(bannerImage, labelX[1] - (bannerImage.getWidth() - cellW >> 1), bottomY - (bannerImage.getHeight() - bannerImage2.getHeight() >> 1));
                    setBounds2(0, barHeight, screenWidth, contentHeight);
                    drawString(loadLine(107, 0), zeroX, 4, fontHeight, 2);
                } else {
                    setBounds2(0, barHeight, screenWidth, contentHeight);
                    drawString(loadLine(108, 0), zeroX, 4, fontHeight, 2);
                }
                drawSoftKey(2);
                drawImageClipped(bannerImage2, choiceA * cellW, 0, cellW, bannerImage2.getHeight(), labelX[0], aboveY);
                drawImageClipped(bannerImage2, choiceB * cellW, 0, cellW, bannerImage2.getHeight(), labelX[1], bottomY);
                setBounds2(0, 0, screenWidth, screenHeight);
                drawString(scoreL, labelX[2], aboveY + bannerImage2.getHeight(), fontHeight, 0);
                drawString(scoreR, labelX[3], bottomY + bannerImage2.getHeight(), fontHeight, 0);
                setBounds2(0, barHeight, screenWidth, contentHeight);
                drawString(loadLine(115, 0), zeroX, 0, fontHeight, 10);
                break;
            }

            case 0x0B: {
                drawSoftKey(2);
                fillBar(barHeight, contentHeight, 0x90B9, 0x4F486D, 0x4F486D, 0x54A0);
                drawImageAt(bannerImage, screenWidth - bannerImage.getWidth() >> 1, barHeight + (contentHeight - bannerImage.getHeight() >> 1));
                int halfH = contentHeight >> 1;
                setBounds2(0, barHeight, screenWidth, contentHeight);
                if (fadeLevel == 0 && bonusReached) {
                    for (int k = 0; k < 5; k++) {
                        drawFrameOffset(iconSheet, (int) angles[k] - (glyphWidth(frameData, 6) >> 1), (int) flyY[k] - barHeight - (glyphHeight(frameData, 6) >> 1), 6, 0, frameData);
                    }
                }
                drawString(loadLine(114, 0), labelX[0], ((screenHeight / 3) - barHeight) - fadeLevel, fontHeight, 0);
                if (fadeLevel == 0 && animA) {
                    drawFrameOffset(iconSheet, labelX[1], (screenHeight >> 1) - barHeight, 6, 0, frameData);
                    drawString(padNumber(maxScore), labelX[1] + glyphWidth(frameData, 6) - 3, (screenHeight >> 1) - barHeight, fontHeight, 0);
                }
                int lineY = halfH + ((lineHeight * 3) + fadeLevel);
                drawString(loadLine(0x61, 0), labelX[2], lineY, fontHeight, 0);
                if (animB) {
                    drawFrameOffset(iconSheet, labelX[3], lineY, 6, 0x6000, frameData);
                    drawString(padNumber(rewardAmount), labelX[3] + glyphWidth(frameData, 6) - 3, lineY, fontHeight, 0);
                }
                break;
            }

            case 0x0C: {
                fillBar(barHeight, contentHeight, 0x90B9, 0x4F486D, 0x4F486D, 0x54A0);
                int doneCount = 0;
                // All 11 levels are counted. The icons are shown as a row of 6 followed by a row
                // of 5.
                for (int k = 0; k < 11; k++) {
                    if (levelStars[k] == 3) doneCount++;
                }
                int rowY = innerY + cursorTop;
                setBounds2(columnX[0], rowY, columnWidth[0], rowHeight);
                drawString((loadLine(136, 0) + ": ") + doneCount, 0, 0, fontHeight, 10);
                int y2 = rowY + rowHeight;
                for (int k = 0; k < 6; k++) {
                    setBounds2(columnX[1] + columnWidth[1] * k, y2, columnWidth[1], glyphHeight(frameData, 2));
                    if (levelStars[k] == 3) drawFrameOffset(iconSheet, 0, 0, 2, 10, frameData);
                    else drawFrameOffset(iconSheet, 0, 0, 12, 10, frameData);
                }
                int y3 = y2 + boxHeight;
                for (int k = 0; k < 5; k++) {
                    setBounds2(columnX[2] + columnWidth[1] * k, y3, columnWidth[1], glyphHeight(frameData, 2));
                    if (levelStars[k + 6] == 3) drawFrameOffset(iconSheet, 0, 0, 2, 10, frameData);
                    else drawFrameOffset(iconSheet, 0, 0, 12, 10, frameData);
                }
                int y4 = y3 + (boxHeight + 4);
                int count2 = 0;
                // Only the low ten bits of score are counted and shown, in two rows of five.
                for (int k = 0; k < 10; k++) {
                    if ((score & (1 << k)) != 0) count2++;
                }
                setBounds2(columnX[0], y4, columnWidth[0], rowHeight);
                drawString((loadLine(137, 0) + ": ") + count2, 0, 0, fontHeight, 10);
                int y6 = y4 + rowHeight;
                for (int row = 0; row < 2; row++) {
                    for (int col = 0; col < 5; col++) {
                        setBounds2(columnX[3] + columnWidth[2] * col, y6, columnWidth[1], glyphHeight(frameData, 8));
                        if ((score & (1 << (row * 5 + col))) != 0) drawFrameOffset(iconSheet, 0, 0, 8, 10, frameData);
                        else drawFrameOffset(iconSheet, 0, 0, 13, 10, frameData);
                    }
                    y6 += boxHeight;
                }
                y6 += 4;
                int count3 = 0;
                for (int k = 0; k < 10; k++) {
                    if (cleared[k]) count3++;
                }
                setBounds2(columnX[0], y6, columnWidth[0], rowHeight);
                drawString((loadLine(138, 0) + ": ") + count3, 0, 0, fontHeight, 10);
                int y8 = y6 + rowHeight;
                for (int row = 0; row < 2; row++) {
                    for (int col = 0; col < 5; col++) {
                        setBounds2(columnX[4] + columnWidth[3] * col, y8, columnWidth[1], glyphHeight(frameData, 7));
                        if (cleared[col + row * 5]) drawFrameOffset(iconSheet, 0, 0, 7, 10, frameData);
                        else drawFrameOffset(iconSheet, 0, 0, 14, 10, frameData);
                    }
                    y8 += boxHeight;
                }
                if (hasScrollbar) {
                    // In this mode cursorTop is a pixel scroll offset, which is why it is negated.
                    // colWidth serves as the total content height.
                    drawBar(-cursorTop, colWidth - contentHeight, scrollBarX, scrollBarY, scrollBarHeight, colWidth);
                }
                if (bodyText != null) {
                    fillBar(dialogY, dialogHeight, 0x710032, 0x4A0021, 0x4A0021, 0xCF0031);
                    drawSoftKey(2);
                    setBounds2(dialogX, dialogY, screenWidth, dialogHeight);
                    int textOffset = 4;
                    if (extraIconId != 0) {
                        drawFrameOffset(barImage, 4, 0, extraIconId, 8, fontData2);
                        textOffset = 4 + glyphWidth(fontData2, extraIconId);
                    }
                    int textWidth = screenWidth - textOffset;
                    drawLines(wrapText(bodyText, textWidth), 4 + textOffset, 0, fontHeight, 0x1008);
                }
                break;
            }

            default:
                break;
        }
        if (optionLabels != null) {
            drawSoftKey(1);
            setBounds2(subtitleX, subtitleY, optionsX, optionsWidth);
            // This is a one-pixel white rule along the bottom edge of the options box.
            fillRectColor(0xFFFFFF, subtitleX, subtitleY + optionsWidth - 1, optionsX, 1);
            drawLines(optionLabels, 4, 0, fontHeight, 8);
        }
    }

}
