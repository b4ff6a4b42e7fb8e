import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen {
    public static DCRappel gameMIDlet;
    public static GameScreen instance;
    public Graphics m_g;
    public boolean m_bInitialized;
    public static int SCREEN_WIDTH;
    public static int SCREEN_HEIGHT;
    public static int SCREEN_WIDTH_FX;
    public static int SCREEN_HEIGHT_FX;
    public int fireKey;
    public int inputX;
    public int inputY;
    public int inputCode;
    public int pendingFireKey;
    public int pendingInputX;
    public int pendingInputY;
    public int pendingInputCode;
    public int fireHeld;
    public int prevInputX;
    public int prevInputY;
    private boolean m_framePending = false;
    public static int m_state = 0;
    public int m_choice = 0;
    public boolean finished = false;
    public Image titleImage;
    public byte musicTrack;
    public int characterIndex;
    public int levelIndex = 0;
    public int roundCount = 0;
    public Image pendingImage;
    public int tickCount = 0;
    public boolean m_resetPages = false;
    public boolean m_cancelRequested = false;
    public static int[] gameScores = new int[1];
    public short difficulty = 1;
    public byte charactersDone = 0;
    public byte bonusFlags = 0;
    public short levelsDone = 0;
    public byte[] levelRanks = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    public boolean[] levelFlags = {false, false, false, false, false, false, false, false, false, false, false};
    public boolean hintShown = false;
    public boolean introShown = false;
    public boolean creditsShown = false;
    public int[] levelScores = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    public int[] levelTypes = {0, 0, 1, 2, 1, 0, 1, 2, 0, 1, 0};
    public static int[][] characterResources = {{131077, 131078, 131079, 131080, 131081, 131082, -1},
            {131083, 131084, 131085, 131086, 131087, 131088, -1}, {131089, 131090, 131091, 131092, 131093, 131094, -1},
            {131095, 131096, 131097, 131098, 131099, 131100, 131101}};
    public static int[] menuIconIds = {196625, 196626, 196627};
    public static int[] menuTitleIds = {196621, 196622, 196623};
    public static final int[] levelResources;
    public PlayerCharacter player;
    public PlayerCharacter player2;
    public int scrollOffset = 0;
    public int elapsedTime;
    public int elapsedFrames;
    public int elapsedDistance;
    public int raceLength;
    public int baseSpeed = 55;
    public int phase = 0;
    public int matchResult = 0;
    public int firstResult = 0;
    public int secondResult = 0;
    public int slideX = 0;
    public int slideY = 0;
    public Image backgroundImage;
    public Image foregroundImage;
    public int backgroundX;
    public int backgroundY;
    public byte[] backgroundData;
    public int backgroundOffset;
    public Image logoImage;
    public int logoY;
    public int animFrame = 0;
    public int animTimer = 0;
    public int animStep = 0;
    public Image arrowImage;
    public Image cursorImage;
    public int cursorX;
    public int cursorY;
    public int cursorWidth;
    public int cursorHeight;
    public int particleCount = 0;
    public int[][] particles = new int[16][2];
    public String[] menuItems;
    public String[] menuValues;
    public static int currentScreen;
    public int screenParam;
    public static boolean screenChanged;
    public byte[] menuData;
    public byte[] spriteData;
    public Image menuBackground;
    public Image menuFrame;
    public Image menuArrowLeft;
    public Image menuArrowRight;
    public String[][] pageTexts;
    public int[][] pageLayouts;
    public int pageIndex;
    public int pageCount;
    public int pageScroll;
    public int pageLines;
    public boolean pageChanged;
    public int textX;
    public int textY;
    public int textWidth;
    public String title;
    public int[] lineStarts;
    public int[] lineEnds;
    public boolean textWrapped;
    public boolean overlayOpen = false;
    public boolean m_bScrolling = false;
    public boolean popupOpen = false;
    public Image popupImage;
    public int popupX;
    public int popupY;
    public int popupWidth;
    public int popupHeight;
    public String popupText;
    public int messageX;
    public int messageY;
    public int messageWidth;
    public int messageHeight;
    public String[] messageLines;
    public int listX;
    public int listY;
    public int listWidth;
    public int listHeight;
    public int listTop;
    public int listSelected;
    public int listFirst;
    public int listVisible;
    public int listCount;
    public int listItemHeight;
    public int listItemWidth;
    public int listSpacing;
    public int[] columnX = new int[5];
    public int[] columnWidth = new int[5];
    public int scrollStep = 1;
    public int scrollX = 0;
    public int scrollY = 0;
    public int scrollTargetX = 0;
    public int scrollTargetY = 0;
    public boolean scrolling = false;
    public boolean scrollEnabled = true;
    public int blinkTimer = 0;
    public int score2;
    public int bestScore = 0;
    public int bestTime = 0;
    public int bestLevel = 0;
    public boolean newRecord = false;
    public int gameType;
    public int firstCharacter;
    public int secondCharacter;
    public int selectedLevel;
    public int selectedMode;
    public int bonusScore;
    public Image panelImage;
    public byte[] panelData;
    public int panelX;
    public int panelY;
    public int panelWidth;
    public int panelHeight;
    public boolean achieved = false;
    public boolean allBonuses = false;
    public boolean soundOption;
    public boolean vibrationOption;
    public boolean lightOption;
    public String statusText;
    public int statusTimer;
    public int[] options = new int[6];
    public int[] optionValues = new int[3];
    public int optionIndex;
    public int optionCount;
    public long[] startTimes = new long[5];
    public long[] endTimes = new long[5];
    public int[] lapTimes = new int[5];
    public int[] lapScores = new int[5];
    public int[] digits = new int[8];
    public int timerX;
    public int timerY;
    public int timerMinutes;
    public int timerSeconds;
    public int timerHundredths;
    public int timerColor;
    public boolean timerRunning;
    public boolean paused = false;
    public int countdown = 0;
    public int countdownTimer = 0;
    public int countdownStep = 1;
    public int frameX;
    public int frameY;
    public int frameWidth;
    public int frameHeight;
    public int boxX;
    public int boxY;
    public int boxWidth;
    public int boxHeight;
    public int boxColor;
    public int boxBorder;
    public int boxPadding;
    public int boxTextX;
    public int boxTextY;
    public int boxLineHeight;
    public String[] boxLines;
    public int boxLineCount;
    public String boxTitle;
    public boolean boxVisible;
    public int boxTimer;
    public boolean soundEnabled;
    public boolean m_prev = false;
    public boolean m_hudDirty = false;
    public int gaugeX;
    public int gaugeY;
    public int gaugeWidth;
    public int gaugeValue;
    public Image gaugeImage;
    public byte[] gaugeData;
    public int gaugeMax;
    public int gaugeTarget;
    public int[] rankScores = new int[5];
    public int rankCount;
    public String[] rankNames = new String[5];
    public boolean m_skipPaint = false;
    public Image bgImage;
    public Image splashImage;
    public byte[] splashData;
    public Image titleLeftImage;
    public Image titleRightImage;
    public Image titleBarImage;
    public byte[] titleData;
    public int titleX;
    public int titleY;
    public static boolean m_bPainting;
    public int popupTimer = 0;
    public int popupIndex = -1;
    public Image popupBackground;
    public static final int[] popupScreens;
    public int menuSpeed = 4;
    public int menuOffset;
    public int menuScroll;
    public int menuTimer = 0;
    public int leftLabel;
    public int rightLabel;
    public int hudHeight;
    public String leftLabelText = " ";
    public String rightLabelText = " ";
    public boolean m_visible = false;
    public int bgColor = 12599040;
    public int[] palette;
    public int paletteIndex = 0;
    /**
     * The seed uses bits 8 to 11 of the current time, so it always lies between 0 and 15.
     */
    public int randomSeed = (int) (System.currentTimeMillis() >> 8 & 0xfL);
    public int[] checkValues = {440777937, 1385877358, -210086711, 541049956, 838251821};
    private static short[] fontWidths;
    private static short[] fontOffsets;
    private static short[] fontCodes;
    public static final int[] specialChars;
    public int textColor = 16711680;
    public int clipX;
    public int clipY;
    public int clipWidth;
    public int clipHeight;
    public Font font;
    public Image fontImage;
    public byte[] fontData;
    public int charWidth;
    public int fontHeight;
    public int charSpacing;
    public int lineSpacing;
    public short[] charMap;
    public short[] charIndex = new short[512];
    public boolean soundOn;
    public int soundLevel;
    public static int currentResource;
    public int resourceParam;
    public static int[] bounceOffsets;
    public Image effectImage;
    public byte[] effectData;
    public boolean introSeen = false;
    public boolean autoPlay = false;
    public boolean effectActive = false;
    public boolean effectLoop = false;
    public boolean effectDone = false;
    public int effectFrame = 0;
    public int effectIndex = -1;
    public int effectX = 0;
    public int effectY = 0;
    public static Image sharedImage;
    public Image iconImage;
    public byte[] iconBytes;
    public int iconX;
    public int iconY;
    public int iconWidth;
    public int iconHeight;
    public static int[] lookupX;
    public static int[] lookupY;
    public static int[] lookupDx;
    public static int[] lookupDy;
    public static int lookupCount;
    public int[] levelDifficulty = {1, 2, 2, 2, 3, 3, 3, 3, 3, 3, 2};
    public int statJumps = 0;
    public int statFalls = 0;
    public int statBonuses = 0;
    public int statTime = 0;
    public int statCombo = 0;
    public int[] medals = new int[3];
    public int[] achievements = new int[27];
    public int m_fillIndex;
    public int fillX;
    public int fillY;
    public int fillWidth;
    public int fillHeight;
    public int fillColor;
    public int fillStep;
    public static int[] fillColors;
    public static int fillDirection;
    public static Image cachedImage;
    public static byte[] cachedData;
    public static int[] redTable;
    public static int[] greenTable;
    public static int[] blueTable;
    public static int[] alphaTable;
    public static int[] fadeTable;
    public static int[] shadeTable;
    public static int[] lightTable;
    public static int[] darkTable;
    public static int[] tintTable;
    public static int[] mixTable;
    public static int[] blendTable;
    private int[][][] frames;
    private int[] frameOffsetsX;
    private int[] frameOffsetsY;
    private int[] frameWidths;
    private int[] frameHeights;
    private int[] frameDelays;
    private int frameCounter = 0;
    public boolean animationEnabled = true;
    private int shakeX;
    private int shakeY;
    private int shakeTimer;
    public static final int[] jumpOffsets;
    public static final int[] jumpDurations;
    public boolean showResults;
    public int resultX;
    public int resultY;
    public int resultWidth;
    public int resultHeight;
    public Image resultImage;
    public byte[] resultData;
    public static final int[] levelSpawnPoints;
    public static final int[] levelLengths;
    public static final int[] rankThresholds;
    public static final int[] defaultHighScores;
    public static final int[] defaultHighScoreCharacters;
    public static final int[] levelBonuses;
    public static int[] levelTimeLimits;
    public static int flowStep;
    public boolean cheatMode = false;
    public String[] creditsLines = null;

    static {
        int[][] emptyPairs = {{-1, -1, -1}, {-1, -1}};
        levelResources = new int[]{65539, 65540, 65541, 65542, 65543, 65544, 65545, 65546, 65547, 65548, 65549, 65550};
        int[] emptyTriple = {-1, -1, -1};
        screenChanged = false;
        popupScreens = new int[]{23, 24, 25, 26, 27, 28, 29, 30, 31};
        specialChars = new int[]{8482, 339, 915, 916, 920, 923, 926, 928, 931, 934, 936, 937, 902, 904, 905, 906, 908, 910, 911,
                939, 945, 946, 947, 948, 949, 950, 951, 952, 953, 954, 955, 958, 959, 960, 961, 962, 963, 964, 965, 966,
                967, 968, 969, 940, 941, 942, 943, 972, 973, 974, 971, 912, 944, 913, 914, 917, 918, 919, 921, 922, 924,
                925, 927, 929, 932, 933, 935, 938, 957, 970, 956};
        currentResource = -1;
        bounceOffsets = new int[]{0, 0, 1, 1, 2, 3, 4, 4, 5, 5, 5, 4, 4, 3, 2, 1, 1, 0};
        int[] panelCoordsA = {25, 50, 115, 145, 140, 170, 105, 130};
        int[] panelCoordsB = {25, 50, 165, 190, 210, 240, 175, 200};
        int[] emptyLevelsA = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
        int[] emptyLevelsB = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
        int[] emptySlotsA = {-1, -1, -1};
        int[] emptySlotsB = {-1, -1, -1};
        int[] emptySlotsC = {-1, -1, -1};
        int[] emptySlotsD = {-1, -1, -1};
        lookupCount = 0;
        fillColors = new int[5];
        fillDirection = 1;
        cachedImage = null;
        cachedData = null;
        redTable = new int[256];
        greenTable = new int[256];
        blueTable = new int[256];
        alphaTable = new int[256];
        fadeTable = new int[256];
        shadeTable = new int[256];
        lightTable = new int[256];
        darkTable = new int[256];
        tintTable = new int[256];
        mixTable = new int[256];
        blendTable = new int[256];
        jumpOffsets = new int[]{2, 3, 8, -2, -4, -5};
        jumpDurations = new int[]{4, 3, 4, 2, 5, 2};
        levelSpawnPoints = new int[]{153, 39, 144, 45, 143, 19, 161, 33, 300, 54, 199, 68, 75, 46, 95, 49, 276, 88, 272, 44, 199, 68};
        // levelLengths, levelBonuses, levelTypes and levelDifficulty each hold 11 entries, one per
        // level, indexed by levelIndex. levelSpawnPoints holds 11 x,y pairs.
        levelLengths = new int[]{550, 800, 950, 800, 1050, 1550, 950, 1150, 1000, 1000, 850};
        rankThresholds = new int[]{50, 70, 90, 100};
        defaultHighScores = new int[]{14000, 12500, 10000, 8000, 6000, 5000, 4000, 3000, 1500, 500};
        defaultHighScoreCharacters = new int[]{0, 1, 1, 2, 0, 2, 1, 0, 0, 0};
        levelBonuses = new int[]{50, 0, 100, 0, 150, 0, 200, 50, 250, 0, 250};
        // There is one time limit per level. The last level's limit is 1, unlike the others.
        levelTimeLimits = new int[]{19000, 19000, 20000, 21000, 24000, 25000, 27000, 29000, 29000, 35000, 1};
        flowStep = 0;
        int[] stepSizes = {2, 7, 2, 9, 10};
    }

    public GameScreen(DCRappel parent) {
        gameMIDlet = parent;
        instance = this;
        SCREEN_WIDTH = Assets.getScreenWidth();
        SCREEN_HEIGHT = Assets.getScreenHeight();
        // The _FX sizes are fixed-point with 10 fractional bits. For example, a 240-pixel width
        // becomes 240 << 10 = 245760.
        SCREEN_WIDTH_FX = SCREEN_WIDTH << 10;
        SCREEN_HEIGHT_FX = SCREEN_HEIGHT << 10;
    }

    /**
     * The first tick only initialises the level and returns, so input is not sampled and the state
     * machine does not run until the second tick.
     */
    public final void tick() {
        if (!m_bInitialized) {
            m_bInitialized = true;
            enterLevel();
            return;
        }
        // Keep the previous input and take over the pending one
        fireHeld = fireKey;
        prevInputX = inputX;
        prevInputY = inputY;
        fireKey = pendingFireKey;
        inputX = pendingInputX;
        inputY = pendingInputY;
        inputCode = pendingInputCode;
        pendingFireKey = 0;
        runState();
    }

    /**
     * Paints only while the application is in state 2 with no transition queued, the midlet is not
     * paused and no skip was requested. Any other call paints nothing and only clears the skip
     * flag, so one suppressed frame never stops the next.
     */
    public final void paint(Graphics g) {
        if (DCRappel.state == 2 && DCRappel.nextState == -1 && !((GameMidlet) GameMidlet.getInstance()).m_bPaused && !m_skipPaint) {
            this.m_g = g;
            // A paint that arrives while the previous one is still marked as painting forces a
            // full repaint request first, so the dirty flags are set before the frame is built.
            if (m_bPainting) {
                requestRepaint();
            }
            // A non-negative popupIndex means a popup owns the whole screen, and the normal frame
            // is not drawn underneath it.
            if (popupIndex < 0) {
                drawFrame();
            } else {
                drawPopup();
            }
            m_bPainting = false;
            // The Graphics object is valid only during this call, so the reference is dropped to
            // keep later code from drawing outside a paint.
            this.m_g = null;
            return;
        }
        m_skipPaint = false;
    }

    /**
     * Reloads the shared assets. The HUD is reset only when asked, and step 20 keeps it.
     */
    private void resetGame(boolean resetHudState) {
        Assets.reset();
        Assets.select(5);
        Assets.select(1);
        Assets.load(1, 11, null, 0);
        Assets.load(5, 14, null, 2);
        if (resetHudState) {
            resetHud();
        }
    }

    /**
     * Only m_state 0 runs the menu and game flow. States 1 and 2 skip frame sync and handle
     * pending actions or input, and any other value does nothing.
     */
    private void runState() {
        switch (m_state) {
            case 0:
                updateFlow();
                return;
            case 1:
                {
                    GameMidlet.setSkipSync();
                    applyPending();
                    return;
                }
            case 2:
                {
                    GameMidlet.setSkipSync();
                    handleInput();
                    return;
                }
            default:
                return;
        }
    }

    /**
     * Marks the screen visible and sets the flags drawFrame checks. In state 2, m_bScrolling is
     * set only while an overlay is open, but m_prev and the HUD flag are always set.
     */
    public final void requestRepaint() {
        m_visible = true;
        switch (m_state) {
            case 1:
                m_bScrolling = true;
                return;
            case 2:
                if (overlayOpen) {
                    m_bScrolling = true;
                }
                m_prev = true;
                m_hudDirty = true;
                return;
            default:
                return;
        }
    }

    /**
     * Clears the per-level arrays across all 11 levels and the 27 achievement slots. These counts
     * must match the lengths of levelScores, levelRanks, levelFlags and achievements.
     */
    private void resetCounters() {
        for (int i = 0; i < 11; i++) {
            levelScores[i] = 0;
            levelRanks[i] = 0;
            levelFlags[i] = false;
        }
        for (int i = 0; i < 27; i++) {
            achievements[i] = 0;
        }
        roundCount = 0;
        bonusScore = 0;
        difficulty = 1;
        levelsDone = 0;
        bonusFlags = 0;
        charactersDone = 0;
        levelIndex = 0;
        autoPlay = false;
        introSeen = false;
    }

    public final void loadImages() {
        titleLeftImage = Assets.getImage(65573);
        titleRightImage = Assets.getImage(65574);
        titleBarImage = Assets.getImage(65575);
        titleData = Assets.getBytes(65576);
        bgImage = Assets.getImage(131072);
        splashImage = Assets.getImage(131073);
        splashData = Assets.getBytes(131074);
    }

    private void enterLevel() {
        musicTrack = -1;
        resetCounters();
        loadState();
        // musicTrack is set to -1 just before loadState. A value above -1 here means loadState
        // restored a track, and only then is it selected.
        if (musicTrack > -1) {
            Assets.selectTrack(musicTrack);
        }
        setBounds2(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        drawSoftKey(1);
        hudHeight += fontHeight + 1;
        setFont(defaultFont());
        // SCREEN_HEIGHT is reduced by the HUD height, which this method has just grown by one font
        // line plus 1 pixel. Case 41 of updateFlow sets it back to the full height, so code that
        // reads it depends on which of the two ran last.
        SCREEN_HEIGHT = Assets.getScreenHeight() - hudHeight;
        markDirty(true);
    }

    /**
     * flowStep drives a one-way sequence: 0, 1, 2, 4, 10, 15, then a jump to 20 and the round loop
     * 40 to 44. Steps 3, 5 to 9 and the other unlisted values fall to the default branch and do
     * nothing.
     */
    private void updateFlow() {
        switch (flowStep) {
            case 0:
                flowStep = 1;
                return;
            case 1:
                flowStep++;
                // With no music track to resume, the flow goes to screen 15 instead of selecting a
                // track. flowStep has already moved on either way.
                if (musicTrack < 0) {
                    enterScreen(15, 0);
                    return;
                }
                Assets.selectTrack(musicTrack);
                titleImage = null;
                markDirty(true);
                return;
            case 2:
                flowStep = 4;
                resetGame(true);
                DCRappel.handleSelect(2);
                return;
            case 4:
                {
                    doSelection(49);
                    flowStep = 10;
                    enterScreen(27, 0);
                    Assets.setTimer(scaleValue(soundLevel + 1, 3, 5));
                    soundOn = soundEnabled;
                    return;
                }
            case 10:
                bgColor = 4849697;
                enterScreen(17, 0);
                setLabels(0, 1);
                flowStep = 15;
                return;
            case 15:
                splashImage = null;
                if (currentResource != 65551) {
                    changeScreen(65551, 0);
                }
                tickCount++;
                m_bScrolling = true;
                // Only a new press advances past the splash screen. A key held over from the
                // previous tick is ignored.
                if (fireKey > 0 && fireHeld == 0) {
                    m_fillIndex = 2;
                    return;
                }
                break;
            case 20:
                menuBackground = null;
                if (currentResource != 65551) {
                    changeScreen(65551, 0);
                }
                flowStep = 40;
                enterScreen(0, 0);
                resetGame(false);
                DCRappel.handleSelect(3);
                return;
            // Step 40 prepares a round and then falls through to 41, so the pages are built on the
            // same tick. phase -1 marks a round that has not been played yet.
            case 40:
                m_resetPages = true;
                resetHud();
                pushState(true);
                prepareRound();
                phase = -1;
                flowStep = 41;
                // fall through
            case 41:
                if (m_resetPages) {
                    menuSpeed = 6;
                    initPages();
                    m_resetPages = false;
                    menuScroll = 0;
                    SCREEN_HEIGHT = Assets.getScreenHeight();
                } else {
                    showPopup(6);
                }
                // A held fire key returns early without starting the round, so the round starts on
                // a new press only.
                if (fireKey > 0) {
                    if (fireHeld != 0) {
                        return;
                    }
                    m_choice = 0;
                    resetProgress();
                    flowStep++;
                    changeScreen(65552, 0);
                    if (autoPlay) {
                        setLabels(15, 20);
                    } else if (phase == 0) {
                        setLabels(15, 20);
                    } else {
                        setLabels(15, 0);
                    }
                    menuSpeed = 4;
                    return;
                }
                break;
            case 42:
                // The round is cancelled by a fresh press of key -1 or by a request flag. The flag
                // is cleared here so the cancel happens once.
                if (fireKey == -1 && fireHeld == 0 || m_cancelRequested) {
                    resetHud();
                    markDirty(false);
                    enterScreen(3, 0);
                    m_cancelRequested = false;
                }
                if (autoPlay && fireKey == 1 && fireHeld == 0) {
                    m_choice = 1;
                }
                // m_choice 0 with no choice made means the round is still running. In autoplay the
                // automatic update drives it, and in normal play nothing else happens this tick.
                if (m_choice == 0 && !isChoiceMade()) {
                    if (autoPlay) {
                        updateAutoPlay();
                        return;
                    }
                    break;
                }
                setLabels(0, 0);
                switch (m_choice) {
                    case 1:
                        if (gameType == 0) {
                            // Each character that completes a type-0 game sets its own bit. For
                            // example, characterIndex 2 sets bit value 4.
                            charactersDone |= 1 << characterIndex;
                        }
                        if (autoPlay) {
                            resetHud();
                            applyResult();
                            autoPlay = false;
                            markDirty(true);
                            changeScreen(65551, 0);
                            if (!introSeen) {
                                flowStep = 40;
                                enterScreen(19, 0);
                            } else {
                                flowStep = 40;
                                enterScreen(7, 0);
                            }
                            introSeen = true;
                        } else {
                            score2 = player.score;
                            // In a type-2 game two players take turns. The first result is stored
                            // and the round restarts at step 41. The second result ends the match
                            // at step 44. A firstResult of 0 means "not yet played", so a real
                            // result of 0 would be taken for an unplayed first turn.
                            if (gameType == 2) {
                                applyResult();
                                if (firstResult == 0) {
                                    firstResult = matchResult;
                                    flowStep = 41;
                                    m_resetPages = true;
                                } else {
                                    secondResult = matchResult;
                                    flowStep = 44;
                                }
                                phase = 1;
                            } else {
                                // A level counts as done only when the player is defeated and the
                                // level was not already marked, so nothing is counted twice.
                                // achieved becomes true only at 1023, which is bits 0 to 9. Bit
                                // 10, the eleventh level, is not part of that check.
                                if (player.defeated && (levelsDone & 1 << levelIndex) == 0) {
                                    levelsDone |= 1 << levelIndex;
                                    if (levelsDone == 1023) {
                                        achieved = true;
                                    }
                                }
                                applyResult();
                                markDirty(false);
                                flowStep = 44;
                            }
                        }
                        m_choice = 0;
                        break;
                    case 2:
                        // Scores are sent to the board only outside cheat mode and when select was
                        // not pressed. The value sent is the score divided by 10, so 12345 becomes
                        // 1234.
                        if (!cheatMode && !gameMIDlet.selectPressed) {
                            gameScores[0] = player.score / 10;
                            DCRappel.board.submitScore(-1, gameScores, null);
                        }
                        // A type-3 game also sends the full score to board 1 and then ends the
                        // match.
                        if (gameType == 3) {
                            score2 = player.score;
                            gameScores[0] = score2;
                            DCRappel.board.submitScore(1, gameScores, null);
                            applyResult();
                            flowStep = 44;
                            m_choice = 0;
                            break;
                        }
                        if (gameType == 2) {
                            applyResult();
                            if (firstResult == 0) {
                                // 90000000 marks a turn that was abandoned. It also makes
                                // firstResult non-zero, so the next pass takes the second-turn
                                // branch.
                                firstResult = 90000000;
                                flowStep = 41;
                                m_resetPages = true;
                            } else {
                                secondResult = 90000000;
                                flowStep = 44;
                            }
                            phase = 1;
                            break;
                        }
                        applyResult();
                        flowStep = 41;
                        m_resetPages = true;
                        phase = 1;
                        break;
                    case 3:
                        if (!cheatMode && !gameMIDlet.selectPressed) {
                            gameScores[0] = player.score / 10;
                            DCRappel.board.submitScore(-1, gameScores, null);
                        }
                        applyResult();
                        flowStep = 41;
                        phase = 1;
                        m_resetPages = true;
                        break;
                    case 4:
                        if (!cheatMode && !gameMIDlet.selectPressed) {
                            gameScores[0] = player.score / 10;
                            DCRappel.board.submitScore(-1, gameScores, null);
                        }
                        if (gameType == 2) {
                            if (firstResult == 0) {
                                firstResult = 90000000;
                                flowStep = 41;
                                m_resetPages = true;
                            } else {
                                secondResult = 90000000;
                                flowStep = 44;
                            }
                            phase = 1;
                            applyResult();
                            break;
                        }
                        applyResult();
                        flowStep = 41;
                        m_resetPages = true;
                        phase = 1;
                        break;
                    default:
                        break;
                }
                // Progress is saved after every choice, including cancels and retries.
                saveState();
                return;
            case 43:
                return;
            case 44:
                flowStep = 40;
                enterScreen(20, 0);
                break;
            default:
                break;
        }
    }

    private void drawFrame() {
        if (pendingImage != null) {
            drawCentered(pendingImage);
            pendingImage = null;
        }
        // A finished frame is detected only at step 42, when the state's dirty flag is set during
        // a paint that was already in progress.
        if (m_state == 1 && flowStep == 42 && m_bScrolling && m_bPainting || m_state == 2 && flowStep == 42 && m_prev && m_bPainting) {
            finished = true;
        }
        if (finished) {
            finished = false;
            finishFrame();
            if (autoPlay) {
                drawCharacter();
            }
        }
        renderFrame();
        paintDialog();
        // The choices are drawn with the clip reset to the full device height, which covers the
        // HUD area below SCREEN_HEIGHT.
        if (m_visible) {
            m_g.setClip(0, 0, SCREEN_WIDTH, Assets.getScreenHeight());
            drawChoices();
        }
    }

    /**
     * Loads the level before building the players. In a type-2 game the character depends on
     * whether the first turn has been played.
     */
    private void createPlayers() {
        LevelLoader.load(this, gameType == 3);
        // A failure in either player's setup is swallowed, so the player can be left null or
        // without an animation. The loading bar still moves forward, and the elapsed counters are
        // still reset.
        try {
            if (gameType == 2) {
                if (firstResult == 0) {
                    characterIndex = firstCharacter;
                } else {
                    characterIndex = secondCharacter;
                }
            }
            player = new PlayerCharacter(0, characterIndex);
            player.configure(10, 18, 1000);
            advanceLoadingBar();
            AnimationData data = new AnimationData(characterResources[characterIndex], -1);
            advanceLoadingBar();
            player.animation = new Animation(data);
            player.animation.play(0, true);
        } catch (Exception ignored) {}
        advanceLoadingBar();
        try {
            // The second player always uses character 3, the only entry in characterResources with
            // seven resource ids.
            player2 = new PlayerCharacter(1, 3);
            player2.configure(10, 18, 1000);
            advanceLoadingBar();
            AnimationData data = new AnimationData(characterResources[3], -1);
            advanceLoadingBar();
            player2.animation = new Animation(data);
            player2.animation.play(0, true);
            advanceLoadingBar();
        } catch (Exception ignored) {}
        elapsedTime = 0;
        elapsedFrames = 0;
        elapsedDistance = 0;
    }
}
