import javax.microedition.lcdui.Image;

public final class GameScreen {
    public static DCRappel app;

    /** 屏幕宽度 */
    public static int screenWidth;
    /** 屏幕高度 */
    public static int screenHeight;

    private boolean exitRequested = false;

    public Image headerImage;
    public byte currentLevel;
    public int bestSlot;

    public int currentItem = 0;
    public int coinCount = 0;

    public Image iconImage;
    /** 按位标记：bit N 为 0 时第 N 项不可选 */
    public short flagBits = 1;

    public short score = 0;
    /** 每项获得的星级 */
    public byte[] levelStars = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    public boolean[] cleared = {false, false, false, false, false, false, false, false, false, false, false};

    public int[] levelScores = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    public int remaining = 0;
    public int currentScore = 0;

    public Image buttonImage;
    public byte[] fontData;
    public Image arrowImage;
    public Image bannerImage;
    public Image bannerImage2;

    public int listOffsetX;
    public int listOffsetY;
    public int listTopY;
    public int listBaseY;

    /** 导航历史的写入位置 */
    public int historyPos = 0;
    /** 导航历史：每项 = {界面, 光标位置}，16 项循环使用 */
    public int[][] history = new int[16][2];

    /** 软键标签 */
    public String[] buttonLabels;
    public String[] buttonLabelsAlt;

    /** 当前界面 ID */
    public static int screenState2;

    public static boolean dirty;

    public byte[] fontData2;

    public byte[] frameData;

    public Image buttonImage2;

    public Image barImage;
    public Image gemImage;

    public Image iconSheet;

    /** 列表条目文本：entries[条目][行] */
    public String[][] entries;
    public int[][] entryIndices;
    /** 可视区域顶部的条目编号 */
    public int cursorTop;
    /** 当前选中的条目 */
    public int cursorIndex;
    /** 待执行的命令 */
    public int pendingCommand;
    /** 列表每行的像素高度 */
    public int rowHeight;
    /** 列表是否需要滚动条 */
    public boolean hasScrollbar;
    public int scrollBarX;
    public int scrollBarY;
    public int scrollBarHeight;
    public String footerText;
    /** 各列的起始 X 坐标 */
    public int[] columnX;
    /** 各列的像素宽度 */
    public int[] columnWidth;
    public boolean fixedCursor;

    public boolean changed = false;

    public boolean contentReady = false;

    public boolean layoutPending = false;
    public Image overlayImage;
    public int headerHeight;
    public int dialogY;
    public int dialogHeight;
    public String bodyText;
    public int subtitleX;
    public int subtitleY;
    public int optionsX;
    public int optionsWidth;
    public String[] optionLabels;
    public int contentTop;
    public int barHeight;
    public int contentWidth;
    public int contentHeight;

    /** 当前布局模式 */
    public int mode;
    public int fillX;
    public int innerY;
    public int fillWidth;
    public int colWidth;
    /** 列表可视行数 */
    public int visibleRows;
    public int columns;
    public int keyDownState;

    public int[] columnOffsets = new int[5];
    public int[] menuRowB = new int[5];

    public int itemCount = 1;
    public boolean firstDraw = true;

    public int extraIconId = 0;

    public int score2;
    public int cursorX = 0;
    public int cursorY = 0;

    public boolean allUnlocked = false;
    public int difficulty;
    public int dropX;
    public int dropY;

    public int bestScore;
    public Image rowImage;
    public byte[] spriteData;
    public int animScore;
    public int gaugeWidth;
    public int gaugeMax2;
    public int animFrame;

    public boolean achieved = false;
    public boolean bonusPrompt = false;

    public boolean animA;
    public boolean animB;
    public boolean animC;

    public String scoreText;
    public int labelIndex;
    /** 各行文字的 X 坐标 */
    public int[] labelX = new int[6];
    /** 每颗星的计时，-1 表示未获得 */
    public int[] blinkTimers = new int[3];
    public int fadeLevel;
    public int maxScore;

    public long[] angles = new long[5];
    public long[] flyY = new long[5];
    public int[] flyPhase = new int[5];
    public int[] flyAngle = new int[5];

    /** 曲线的 4 个控制点，共 8 个坐标 */
    public int[] bezierPoints = new int[8];
    public int centerX;
    public int centerY;
    public int halfWidth;
    public int centerX2;
    public int centerY2;
    public int lineWidth;

    public boolean bonusReached;

    public boolean isBonus = false;

    public boolean hideMarkers = false;

    public boolean hasTarget = false;

    public boolean blinkOn = false;

    public int lives = 0;

    /** 提示框关闭后要执行的动作 */
    public int nextAction;

    public Image loadingImage;

    public Image cursorImage;

    public Image badgeImage;

    /** 当前字体的行高（像素） */
    public int lineHeight;

    public boolean active;

    public int difficulty2;

    public static int currentScreen;
    public int currentParam;

    public Image bufferImage;
    public byte[] hudData;

    private int[] cacheD;

    public static final int[] heightTable;

    public static int[] gridTable;

    public static int delayFrames;

    /** 记录当前界面到导航历史（skipSave 为 true 时不记录），并重置界面状态 */
    private void pushState(boolean skipSave) {
        if (!skipSave) {
            history[historyPos][0] = screenState2;
            history[historyPos][1] = cursorIndex;
            // Advance the write position past the entry just stored, wrapping at 16 so the history
            // reuses its oldest slots; more than 16 pushes without a pop overwrite the earliest
            // entries.
            if (++historyPos >= history.length) {
                historyPos -= history.length;
            }
        }
        setLabels(0, 0);
        resetState();
    }

    /** 回退到导航历史中的上一个界面 */
    private void popState() {
        // Step back two slots, not one: the caller has just pushed the current screen, so the
        // entry before it is the screen to return to. A negative result wraps to the end of the
        // 16-entry ring.
        if ((historyPos -= 2) < 0) {
            historyPos += history.length;
        }
        showScreen(history[historyPos][0], history[historyPos][1]);
    }

    /** 执行命令：低 16 位为命令号，高 16 位为参数 */
    private void handleCommand(int i) {
        // The parameter is taken from the high 16 bits by an arithmetic shift, so for a negative
        // command value j is negative too. For example 65551 gives command 15 and parameter 1.
        int j = i >> 16;
        // Only non-negative values are masked. Negative commands such as -10 and -11 keep their
        // full value so the switch can match them directly.
        if (i >= 0) {
            i &= 0xffff;
        }
        switch (i) {
            case -11:
                buttonLabels = null;
                buttonLabelsAlt = null;
                break;

            case -10:
                break;

            case 1:
                // From screen 18, coming in with parameter 19 or 5: slot 2 is refused with a
                // message while score is below 1023, that is, until all of the low 10 bits are
                // set.
                if (screenState2 == 18 && (j == 19 || j == 5)) {
                    if (cursorIndex == 2 && score < 1023) {
                        showMessage(loadLine(81, 0), splitLines(80), 3, 0);
                        // The return here skips the push and screen change, so the current screen
                        // stays until the message is dismissed and nextAction runs.
                        nextAction = 1;
                        return;
                    } else {
                        bestSlot = cursorIndex;
                        bannerImage2 = null;
                    }
                } else if (screenState2 == 19) {
                    bannerImage2 = null;
                    rowImage = null;
                    spriteData = null;
                    pushState(false);
                    // difficulty is 1-based here while the cursor is 0-based; a difficulty of 0 or
                    // less falls back to the first row.
                    cursorIndex = difficulty > 0 ? difficulty - 1 : 0;
                    showScreen(j, cursorIndex);
                    return;
                }
                pushState(false);
                showScreen(j, 0);
                return;

            case 2: // '\002'
            case 3: // '\003'
                // Indexed by cursorIndex, so when i is 2 the cursor must lie in 0..5 or this
                // throws ArrayIndexOutOfBoundsException.
                int textIds[] = new int[] {118, 119, 121, 122, 123, 124};
                pushState(false);
                headerHeight = 60;
                // Three progress steps are started, matching the three advanceProgress calls
                // before resetProgress.
                startProgress(3);
                advanceProgress();
                if (i == 3) {
                    buttonLabels = new String[] {loadLine(42, 0)};
                    extraIconId = 17;
                    buttonLabelsAlt = splitLines(117);
                    // When select is held, the first alternate line gets an extra text appended,
                    // separated by a space.
                    if (app.selectPressed) {
                        buttonLabelsAlt[0] = (new StringBuffer()).append(buttonLabelsAlt[0]).append(" ").append(loadLine(10, 0)).toString();
                    }
                } else {
                    buttonLabels = new String[] {loadLine(55, cursorIndex)};
                    buttonLabelsAlt = splitLines(textIds[cursorIndex]);
                }
                advanceProgress();
                showScreen(4, 0);
                advanceProgress();
                resetProgress();
                return;

            case 4: // '\004'
                showMessage(loadLine(45, 0), splitLines(48), 7, 6);
                nextAction = 2;
                return;

            case 5: // '\005'
                showMessage(loadLine(44, 0), splitLines(48), 7, 6);
                nextAction = 8;
                return;

            case 6: // '\006'
                // A selected level of 0 means nothing is chosen, so the screen is reset instead of
                // changing.
                active = getSelectedLevel() != 0;
                if (!active) {
                    resetScreen();
                    return;
                }
                if (screenState2 == 2) {
                    // 65551 packs command 15 with parameter 1, and 65555 packs command 19 with
                    // parameter 1, using the same high/low split that handleCommand reads.
                    changeScreen(65551, 0);
                }
                if (screenState2 == 3) {
                    changeScreen(65555, 1);
                }
                return;

            case 9: // '\t'
                changeScreen(65552, 0);
                pushState(true);
                if (hideMarkers) {
                    setLabels(15, 20);
                }
                else {
                    setLabels(15, 0);
                }
                // When remaining is 0 the labels are forced to (15, 20) whatever hideMarkers says,
                // overriding the branch above.
                if (remaining == 0) {
                    setLabels(15, 20);
                }
                return;

            case 13: // '\r'
            case 14: // '\016'
                pushState(true);
                return;

            case 17: // '\021'
                // Bit N of flagBits clear means item N is locked. The check is skipped while
                // hideMarkers is set, so that mode ignores the locks.
                if (!hideMarkers && (flagBits & 1 << cursorIndex) == 0) {
                    String s = loadLine(77, 1);
                    if (difficulty == 2) {
                        s = loadLine(112, 1);
                    }
                    showMessage(loadLine(77, 0), new String[] {s}, 0, 22);
                    nextAction = 1;
                    return;
                }
                if (difficulty == 3) {
                    bestSlot = cursorIndex;
                }
                bannerImage2 = null;
                if (screenState2 == 19) {
                    currentItem = cursorIndex;
                }
                pushState(true);
                // 40 frames of delay are set after the push. loadImages2 only loads buttonImage2
                // once this drops below 15.
                delayFrames = 40;
                return;

            case 18: // '\022'
                difficulty2 = getSelectedLevel();
                changeScreen(currentScreen, currentParam);
                return;

            case 19: // '\023'
                currentLevel = (byte) j;
                // Before the header image is fetched again, the asset variant is switched, so the
                // new image follows the level just chosen.
                assets.selectVariant(currentLevel);
                headerImage = null;
                headerImage = assets.getImage(65565);
                saveState();
                if (screenState2 == 15) {
                    pushState(true);
                    return;
                } else {
                    // Pushing and then popping at once returns to the screen before this one,
                    // because popState steps back two entries.
                    pushState(false);
                    popState();
                    return;
                }

            case 22: // '\026'
                showMessage(loadLine(43, 0), splitLines(48), 7, 6);
                nextAction = 6;
                return;

            case 23: // '\027'
                showMessage(loadLine(94, 0), splitLines(34), 7, 6);
                nextAction = 7;
                return;

            case 26: // '\032'
                hideMarkers = true;
                pushState(true);
                delayFrames = 40;
                return;

            case 27: // '\033'
                if (allUnlocked) {
                    showScreen(6, 0);
                    return;
                } else {
                    pushState(false);
                    refreshScreen(true);
                    showScreen(19, 0);
                    return;
                }

            case 28: // '\034'
                hideMarkers = false;
                difficulty = 2;
                pushState(false);
                refreshScreen(true);
                showScreen(18, 0);
                return;

            case 29: // '\035'
                difficulty = 3;
                dropX = 0;
                dropY = 0;
                pushState(false);
                refreshScreen(true);
                showScreen(18, 0);
                return;

            case 30: // '\036'
                return;

            case 31: // '\037'
                return;

            case 32: // ' '
                return;

            case 60: // '<'
                // Commands 60 to 63 all reset the game and mark the display dirty before handing
                // control to the app's state change. Only 62 also sets exitRequested.
                resetGame(true);
                dirty = true;
                DCRappel.handleSelect(4);
                return;

            case 61: // '='
                resetGame(true);
                dirty = true;
                DCRappel.setNextState(4);
                return;

            case 62: // '>'
                resetGame(true);
                dirty = true;
                DCRappel.setNextState(5);
                exitRequested = true;
                return;

            case 63: // '?'
                resetGame(true);
                dirty = true;
                DCRappel.setNextState(3);
                return;

            default:
                return;
        }
        // This is reached only from case -11 and the other cases that break, -10 and default
        // return: labels are cleared, then the screen goes back one step through history.
        if (screenState2 == 22) {
            rowImage = null;
            spriteData = null;
            refreshScreen(true);
        }
        pushState(false);
        popState();
    }

    /** 输入确认后执行待处理的命令 */
    private boolean applyPending() {
        // Always returns false. The pending command runs only on the frame where updateInput
        // reports true.
        if (updateInput()) {
            handleCommand(pendingCommand);
        }
        return false;
    }

    /** 按需加载通用的字体数据与界面图片 */
    private void loadImages2() {
        if (fontData2 == null) {
            fontData2 = assets.getData(65569);
        }
        if (frameData == null) {
            frameData = assets.getData(65563);
        }
        // The button image is deferred while the delay counter is 15 or more, so it loads late
        // during a transition.
        if (buttonImage2 == null && delayFrames < 15) {
            buttonImage2 = assets.getImage(65566);
        }
        // gemImage is loaded together with barImage and is not checked on its own. If gemImage is
        // cleared while barImage stays set, it is not reloaded here.
        if (barImage == null) {
            barImage = assets.getImage(65567);
            gemImage = assets.getImage(65568);
        }
        if (iconSheet == null) {
            iconSheet = assets.getImage(65564);
        }
    }

    /** 清除布局相关的数据 */
    private void resetLayout() {
        overlayImage = null;
        bodyText = null;
        dialogHeight = 0;
        optionLabels = null;
        optionsWidth = 0;
        fixedCursor = false;
        columnWidth = null;
        columnX = null;
    }

    /**
     * 按界面模式计算布局参数。
     *
     * @param mode      布局模式
     * @param param     光标位置
     * @param flag      写入 columns
     * @param direction 写入 keyDownState
     */
    private void setupLayout(int mode, int param, int flag, int direction) {
        layoutPending = false;
        this.mode = mode;
        this.cursorIndex = param;
        this.columns = flag;
        this.keyDownState = direction;
        int i = 0;
        hasScrollbar = false;
        scrollBarY = 0;
        if (overlayImage != null) {
            headerHeight = overlayImage.getHeight();
        }
        // Running Y position. It starts below the header and grows by the body text height plus a
        // 4-pixel margin.
        int j = 0 + headerHeight;
        if (this.mode == 9) {
            drawSoftKey(5);
            barHeight = 0;
        } else {
            drawSoftKey(2);
        }
        if (bodyText != null) {
            dialogY = j;
            int k = wrapBodyText().length;
            itemCount = k;
            dialogHeight = lineHeight * k;
            j += dialogHeight;
            j += 4;
            dialogHeight += 4;
        }
        contentWidth = screenWidth - 6;
        contentTop = 3;
        barHeight = j;
        // 4 pixels are kept at the bottom. A footer takes one more line plus 3 pixels.
        contentHeight = screenHeight - 4 - barHeight;
        if (footerText != null) {
            contentHeight -= lineHeight + 3;
            measureWidth(footerText);
        }
        if (optionLabels != null) {
            optionsWidth = optionLabels.length * lineHeight + 4;
            optionsX = contentWidth - 8;
            subtitleX = contentTop + 4;
            subtitleY = barHeight + 4;
        }
        // l is the list height left over after the option area. Case 2 uses it to fit rows.
        int l = contentHeight - optionsWidth;
        int i1 = barHeight;
        switch (this.mode) {
            default:
                break;

            case 10: // '\n'
                contentHeight = screenHeight - dialogHeight;
                startProgress(2);
                bannerImage2 = assets.getImage(65570);
                bannerImage = assets.getImage(65571);
                advanceProgress();
                // Centres a quarter of the banner width within each half of the screen. labelX[1]
                // is the same offset moved into the right half.
                labelX[0] = (screenWidth >> 1) - (bannerImage2.getWidth() >> 2) >> 1;
                labelX[1] = (screenWidth >> 1) + labelX[0];
                // Width of a sample clock string. It is used to centre time text in each half.
                labelX[2] = (screenWidth >> 1) - measureWidth("00:00:00") >> 1;
                labelX[3] = (screenWidth >> 1) + labelX[2];
                fadeLevel = 0;
                advanceProgress();
                resetProgress();
                break;

            case 11: // '\013'
                contentHeight = screenHeight - dialogHeight;
                startProgress(2);
                bannerImage = assets.getImage(65571);
                advanceProgress();
                maxScore = bestScore;
                animFrame = 0;
                fadeLevel = screenWidth;
                labelX[0] = screenWidth - measureWidth(loadLine(114, 0)) >> 1;
                // Centres the glyph and the padded score as one line. The `>>` binds after the
                // subtraction, so the whole difference is halved.
                labelX[1] = screenWidth - glyphWidth(frameData, 6) - measureWidth(padNumber(score2)) >> 1;
                labelX[2] = ((screenWidth - measureWidth(loadLine(97, 0))) - glyphWidth(frameData, 6)) - measureWidth(padNumber(maxScore)) - 16 >> 1;
                labelX[3] = labelX[2] + measureWidth(loadLine(97, 0)) + 16;
                halfWidth = bannerImage.getWidth() >> 1;
                centerX = screenWidth >> 1;
                centerY = barHeight + (contentHeight >> 1);
                lineWidth = measureWidth(padNumber(maxScore)) + glyphWidth(frameData, 6);
                centerX2 = labelX[3] + (lineWidth >> 1);
                // The curve ends three lines below the content centre, plus a fifth of the line
                // width.
                centerY2 = (barHeight + (contentHeight >> 1) + lineHeight * 3) + lineWidth / 5;
                // The control points run from left of the centre straight down to half height,
                // across to the score line, then down to its end point.
                bezierPoints[0] = centerX - (halfWidth >> 1);
                bezierPoints[1] = centerY;
                bezierPoints[2] = bezierPoints[0];
                bezierPoints[3] = bezierPoints[1] + (centerY2 - bezierPoints[1] >> 1);
                bezierPoints[4] = centerX2 + (lineWidth >> 1);
                bezierPoints[5] = bezierPoints[3];
                bezierPoints[6] = bezierPoints[4];
                bezierPoints[7] = centerY2;
                // 5 个点均匀分布在圆周上（每 72 度一个）
                for (int j1 = 0; j1 < 5; j1++) {
                    // The degree value is turned into a 0..255 step, so cos and sin work on a
                    // 256-step circle with 10-bit fixed-point output; shifting right by 10 scales
                    // back to pixels. For example j1=1: 72*255/360 = 51.
                    angles[j1] = centerX + (((halfWidth >> 1) * cos(72 * j1 * 255 / 360)) >> 10);
                    flyY[j1] = centerY - (((halfWidth >> 1) * sin(72 * j1 * 255 / 360)) >> 10);
                    flyPhase[j1] = 0;
                    flyAngle[j1] = 72 * j1;
                }
                animA = true;
                animB = true;
                // The bonus applies only when strictly greater, so equalling the best score does
                // not count.
                bonusReached = score2 > maxScore;
                advanceProgress();
                resetProgress();
                break;

            case 5: // '\005'
                int scrollGap = 0;
                dialogY = 0;
                barHeight = dialogY + dialogHeight;
                contentHeight = screenHeight - barHeight;
                hasScrollbar = true;
                rowHeight = lineHeight + 4;
                int k2 = 0;
                glyphHeight(fontData2, 1);
                visibleRows = 3;
                // The list shows at most 3 rows. When there are more entries, 5 pixels are kept
                // for the scrollbar.
                if (visibleRows >= entries.length) {
                    visibleRows = entries.length;
                } else {
                    scrollGap = 5;
                }
                int k5 = 0;
                columnWidth = new int[5];
                columnWidth[0] = glyphWidth(frameData, 3);
                columnWidth[1] = maxWidth(0);
                columnWidth[2] = glyphWidth(frameData, 9);
                columnWidth[3] = measureWidth("0000") + 2;
                columnWidth[4] = glyphWidth(frameData, 8);
                int gap;
                // hasScrollbar is always true at this point, so 5 pixels are always reserved. The
                // spare width is shared as 6 equal gaps. If there is no room, the gap drops to 1
                // and column 1 shrinks to fit.
                if ((gap = (screenWidth - ((columnWidth[0] + columnWidth[1] + columnWidth[2] + columnWidth[3] + columnWidth[4]) + (hasScrollbar ? 5 : 0))) / 6) <= 0) {
                    gap = 1;
                    columnWidth[1] = screenWidth - ((columnWidth[0] + columnWidth[2] + columnWidth[3] + columnWidth[4]) + (hasScrollbar ? 5 : 0) + 6);
                }
                // Scroll data: [0] is the visible width, [1] the text width, [2] the direction,
                // [3] the offset and [4] a delay of 25.
                columnOffsets[0] = columnWidth[1];
                columnOffsets[1] = measureWidth(entries[currentItem][0]) + gap;
                columnOffsets[3] = 0;
                columnOffsets[2] = -1;
                columnOffsets[4] = 25;
                menuRowB[0] = screenWidth;
                menuRowB[1] = measureWidth((new StringBuffer()).append(loadLine(76, 0)).append(" ").append(coinCount).toString());
                menuRowB[3] = 0;
                menuRowB[2] = -1;
                menuRowB[4] = 25;
                oscillate(columnOffsets, false);
                oscillate(menuRowB, true);
                columnX = new int[5];
                columnX[0] = gap;
                columnX[1] = (columnX[0] + columnWidth[0]) + gap;
                columnX[2] = (columnX[1] + columnWidth[1]) + gap;
                columnX[3] = (columnX[2] + columnWidth[2]) + gap;
                columnX[4] = (columnX[3] + columnWidth[3]) + gap;
                fillWidth = (contentWidth - gap) - (hasScrollbar ? scrollGap : 0);
                fillX = contentTop + (contentWidth - (hasScrollbar ? scrollGap : 0) - fillWidth >> 1);
                colWidth = rowHeight;
                innerY = (screenHeight - visibleRows * rowHeight - glyphHeight(fontData2, 0)) - 12;
                scrollBarX = fillX + fillWidth + 5 - 2;
                scrollBarHeight = visibleRows * rowHeight + 8;
                // Centres a box whose height is the bar plus 4 and two glyph heights within the
                // scrollbar height. This works out to a negative offset from innerY.
                scrollBarY = innerY + (scrollBarHeight - (scrollBarHeight + 4 + (glyphHeight(fontData2, 4) << 1)) >> 1);
                listOffsetX = 0;
                listOffsetY = listOffsetX;
                listTopY = dialogHeight;
                listBaseY = listTopY;
                break;

            case 9: // '\t'
                // Falls through into case 1 after drawing the extra soft key.
                drawSoftKey(5);
            case 1: // '\001'
                // Space is kept above and below the list for two bars, each a glyph height plus 10
                // pixels.
                contentHeight = (screenHeight - barHeight) - ((glyphHeight(fontData2, 0) + 6 + 4) << 1);
                contentTop = 0;
                rowHeight = lineHeight + 4;
                fillWidth = screenWidth - 8;
                fillX = contentTop + 4;
                columnOffsets[0] = (fillWidth - 16) - 4;
                columnOffsets[1] = measureWidth(entries[0][0]);
                columnOffsets[3] = 0;
                columnOffsets[2] = -1;
                columnOffsets[4] = 25;
                oscillate(columnOffsets, false);
                visibleRows = contentHeight / rowHeight;
                if (visibleRows >= entries.length) {
                    visibleRows = entries.length;
                }
                innerY = (barHeight + (glyphHeight(fontData2, 0) + 6) + 4) + (contentHeight - visibleRows * rowHeight >> 1);
                colWidth = rowHeight;
                // Clamps the first visible row so the cursor stays within the visible window.
                if (cursorTop > cursorIndex) {
                    cursorTop = cursorIndex;
                } else if (cursorTop < (cursorIndex - visibleRows) + 1) {
                    cursorTop = (cursorIndex - visibleRows) + 1;
                }
                break;

            case 2: // '\002'
                rowHeight = lineHeight;
                fillWidth = contentWidth - 13;
                fillX = contentTop + 4;
                int lineTotal = 0;
                for (int i3 = 0; i3 < entries.length; i3++) {
                    // Each entry is replaced by its wrapped lines. Only the first line of the
                    // original entry is wrapped.
                    entries[i3] = wrapText(entries[i3][0], fillWidth);
                    lineTotal += entries[i3].length;
                }

                // 换行后每一行单独成为一个条目
                int indices[][] = new int[lineTotal][];
                String lines[][] = new String[lineTotal][1];
                int i4 = 0;
                for (int i5 = 0; i5 < entries.length; i5++) {
                    for (int i7 = 0; i7 < entries[i5].length; i7++) {
                        // Every wrapped line shares the index array of its source entry, so any
                        // row selects the same item.
                        indices[i4] = entryIndices[i5];
                        lines[i4++][0] = entries[i5][i7];
                    }

                }

                entryIndices = indices;
                entries = lines;
                // 8 pixels of margin are taken off. When the rows do not all fit, a scrollbar is
                // shown.
                visibleRows = (l - 8) / rowHeight;
                if (visibleRows >= entries.length) {
                    visibleRows = entries.length;
                } else {
                    hasScrollbar = true;
                }
                colWidth = visibleRows * rowHeight;
                innerY = i1 + (l - colWidth >> 1);
                contentHeight = screenHeight - barHeight;
                if (hasScrollbar) {
                    scrollBarX = (contentTop + contentWidth) - 5;
                    scrollBarY = innerY;
                    scrollBarHeight = colWidth;
                }
                break;

            case 3: // '\003'
                drawSoftKey(2);
                if (difficulty == 2) {
                    dialogY = 0;
                    barHeight = dialogHeight;
                    contentHeight = screenHeight - barHeight;
                }
                rowHeight = lineHeight + 4;
                columnWidth = new int[3];
                // Both side columns hold an arrow glyph plus 8 pixels. The middle column takes the
                // rest of the screen width.
                columnWidth[0] = columnWidth[2] = glyphWidth(frameData, 2) + 8;
                columnWidth[1] = screenWidth - (columnWidth[0] << 1);
                columnOffsets[0] = columnWidth[1];
                columnOffsets[1] = measureWidth(entries[cursorIndex][0]);
                columnOffsets[3] = 0;
                columnOffsets[2] = -1;
                columnOffsets[4] = 25;
                oscillate(columnOffsets, true);
                columnX = new int[3];
                columnX[0] = 0;
                columnX[1] = columnWidth[0];
                columnX[2] = columnWidth[0] + columnWidth[1];
                innerY = screenHeight - rowHeight;
                if (screenState2 == 22) {
                    dialogY = 0;
                    barHeight = dialogHeight;
                    contentHeight = screenHeight - barHeight;
                    innerY = barHeight;
                }
                cursorX = 0;
                cursorY = 0;
                break;

            case 8: // '\b'
                dialogY = 0;
                barHeight = dialogHeight;
                contentHeight = screenHeight - barHeight;
                drawSoftKey(2);

                rowHeight = glyphHeight(frameData, 19) + 4;
                visibleRows = contentHeight / rowHeight;
                int barGap = 0;
                if (visibleRows >= entries.length) {
                    visibleRows = entries.length;
                } else {
                    barGap = 5;
                    hasScrollbar = true;
                }
                columnWidth = new int[5];
                columnWidth[0] = glyphWidth(frameData, 4) + 4;
                columnWidth[1] = measureWidth("00");
                columnWidth[2] = glyphWidth(frameData, 19) + 4;
                columnWidth[3] = maxWidth(0);
                columnWidth[4] = measureWidth("0000 ") + 4;
                int j2 = 0;
                int spacing;
                // If the columns overflow, column 3 is made smaller. It is recomputed a few lines
                // below from the fixed right column anyway.
                if ((spacing = (screenWidth - ((columnWidth[0] + columnWidth[1] + columnWidth[2] + columnWidth[3] + columnWidth[4]) + (hasScrollbar ? 5 : 0))) / 6) <= 0) {
                    columnWidth[3] = screenWidth - ((columnWidth[0] + columnWidth[1] + columnWidth[2] + columnWidth[4]) + (hasScrollbar ? 5 : 0) + 6);
                }
                columnX = new int[5];
                columnX[0] = 0;
                columnX[1] = columnX[0] + columnWidth[0];
                columnX[2] = columnX[1] + columnWidth[1];
                columnX[3] = columnX[2] + columnWidth[2];
                // The last column is aligned to the right edge of the screen. Column 3 fills the
                // space left up to it, less the scrollbar gap.
                columnX[4] = screenWidth - columnWidth[4];
                columnWidth[3] = (columnX[4] - barGap) - columnX[3];
                columnOffsets[0] = columnWidth[3];
                // The scrolling text width is taken from the entry at lives, which must be a valid
                // index into entries.
                columnOffsets[1] = measureWidth(entries[lives][0]);
                columnOffsets[3] = 0;
                columnOffsets[2] = -1;
                columnOffsets[4] = 25;
                scrollBarX = columnX[4] + columnWidth[4] + 4;
                scrollBarHeight = (screenHeight - dialogHeight - glyphHeight(fontData2, 5) * 2) - 4;
                scrollBarY = barHeight + 4;
                innerY = contentHeight - rowHeight * visibleRows >> 1;
                break;

            case 7: // '\007'
                startProgress(6);
                rowImage = assets.getImage(0x20003);
                advanceProgress();
                bannerImage = assets.getImage(65571);
                advanceProgress();
                spriteData = assets.getData(0x20004);
                advanceProgress();
                bufferImage = assets.getImage(0x20022);
                hudData = assets.getData(0x20021);
                dialogY = 0;
                barHeight = dialogHeight;
                contentHeight = screenHeight - barHeight;
                gaugeWidth = (glyphWidth(spriteData, 10) + glyphWidth(spriteData, 1)) + glyphWidth(spriteData, 12);
                gaugeMax2 = gaugeWidth + glyphWidth(spriteData, 12);
                animFrame = -1;
                bonusPrompt = false;
                // Turns the score into a percentage of the gauge width, then into a band of 20
                // percent each, clamped to the last label line. For example 60 out of 100 gives 60
                // divided by 20, which is band 3.
                labelIndex = (score2 * 100 / gaugeWidth) / 20;
                if (labelIndex >= splitLines(73).length) {
                    labelIndex = splitLines(73).length - 1;
                }
                scoreText = formatTime(currentScore, true);
                maxScore = levelScores[currentItem];
                advanceProgress();
                drawSoftKey(2);
                labelX[0] = screenWidth - measureWidth(loadLine(73, labelIndex));
                String s = formatTime(gridTable[currentItem], false);
                // Times are compared as formatted strings, which works only while both have the
                // same fixed-width format.
                if (cleared[currentItem] || scoreText.compareTo(s) <= 0) {
                    labelX[0] -= glyphWidth(spriteData, 20) - 8;
                }
                labelX[0] >>= 1;
                labelX[1] = screenWidth - measureWidth(scoreText) >> 1;
                labelX[2] = screenWidth - ((measureWidth(loadLine(97, 0)) + 4 + glyphWidth(frameData, 6)) - 3 + measureWidth(padNumber(maxScore))) >> 1;
                labelX[3] = (labelX[0] - 8) + measureWidth(loadLine(73, labelIndex));
                labelX[4] = labelX[1] + measureWidth(scoreText);
                labelX[5] = labelX[2] + 4 + measureWidth(loadLine(97, 0));
                for (int i6 = 0; i6 < 3; i6++) {
                    // Stars above the earned count get -1, meaning not earned. Earned stars start
                    // their timer at 0.
                    if (levelStars[currentItem] < i6 + 1) {
                        blinkTimers[i6] = -1;
                    } else {
                        blinkTimers[i6] = 0;
                    }
                }

                fadeLevel = screenWidth;
                advanceProgress();
                if (cleared[currentItem]) {
                    animScore = heightTable[currentItem];
                    // Item 7 adds 50 for each set bit among the low 10 bits of score, at most 500.
                    if (currentItem == 7) {
                        // score 低 10 位中每个置位加 50
                        short bits = score;
                        for (int l7 = 0; l7 < 10; l7++) {
                            if ((bits & 1) == 1) {
                                animScore += 50;
                            }
                            bits >>= 1;
                        }

                    }
                    score2 += animScore;
                }
                if (levelScores[currentItem] > score2) {
                    bonusPrompt = true;
                }
                animA = true;
                animB = true;
                animC = true;
                blinkOn = true;
                advanceProgress();
                resetProgress();
                break;

            case 6: // '\006'
                fillWidth = screenWidth - 8;
                fillX = 4;
                break;

            case 12: // '\f'
                rowHeight = lineHeight + 4;
                dialogY = 0;
                dialogHeight = rowHeight;
                barHeight = dialogHeight;
                contentHeight = screenHeight - barHeight;
                cursorTop = 0;
                columnWidth = new int[4];
                columnWidth[0] = screenWidth - 8;
                columnWidth[1] = glyphWidth(frameData, 2) + 4;
                columnWidth[2] = glyphWidth(frameData, 8) + 4;
                columnWidth[3] = glyphWidth(frameData, 7) + 4;
                columnX = new int[5];
                columnX[0] = 4;
                // Adds up the height of the blocks: two row gaps and the doubled glyph heights for
                // each of the three glyph rows.
                colWidth = rowHeight + 4 << 1;
                columnX[1] = screenWidth - columnWidth[1] * 6 >> 1;
                columnX[2] = screenWidth - columnWidth[1] * 5 >> 1;
                colWidth += glyphHeight(frameData, 2) << 1;
                columnX[3] = screenWidth - columnWidth[2] * 5 >> 1;
                colWidth += glyphHeight(frameData, 8) << 1;
                colWidth += rowHeight + 4;
                columnX[4] = screenWidth - columnWidth[3] * 5 >> 1;
                colWidth += glyphHeight(frameData, 7) << 1;
                innerY = (contentHeight - colWidth >> 1) + barHeight;
                // When the content is taller than the area, it is pinned to the top and a
                // scrollbar is shown.
                if (colWidth > contentHeight) {
                    int i3 = 0;
                    scrollBarX = screenWidth - 6 - 4;
                    scrollBarHeight = contentHeight - 8;
                    scrollBarY = barHeight + 4;
                    hasScrollbar = true;
                    innerY = barHeight + 4;
                }
                break;
        }
        // A cursor beyond the list, possible after wrapping or a list change, resets to the first
        // entry.
        if (entries != null && cursorIndex >= entries.length) {
            cursorIndex = 0;
        }
        changed = true;
        contentReady = true;
    }
}
