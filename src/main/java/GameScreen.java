/*
 * Runs the screens of a small-device racing game from one object: the start-up flow, the menus,
 * modal dialogs, the loading and tips screens, the race, and the result screens, plus the text,
 * sprite, sound and save helpers they share. tick copies the pending input into fireKey, inputX
 * and inputY, then dispatches on m_state: 0 steps the flowStep machine in updateFlow, 1 feeds the
 * menu built by enterScreen and setupLayout through updateMenu into handleCommand, and 2 feeds an
 * open dialog through handleDialogInput into runDialogAction. paint draws either the loading
 * screen or, through drawFrame, the race, the menu in renderFrame, the dialog and the soft-key
 * bar, and it redraws only what the dirty flags ask for. Every text call depends on the current
 * font from selectFont or setFont and on the box from setTextBox, so both must be set before
 * drawString. Progress lives in fields that saveState writes and loadState reads back in one fixed
 * order under the "prefs" record.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One object serves every screen. The constructor stores it in instance and the owning app in
 * gameMIDlet, so static helpers and other classes reach both through these fields.
 */
public final class GameScreen {
    /**
     * Set by the constructor. The shown code reads its playOffline flag to decide whether scores
     * are sent to the board.
     */
    public static DCRappel gameMIDlet;
    public static GameScreen instance;
    public Graphics m_g;
    public boolean m_bInitialized;
    /**
     * Screen size in pixels. SCREEN_HEIGHT does not stay fixed: initGame, restoreMenu,
     * finishLoading and drawLoadingScreen subtract softKeyBarHeight so the bar has room below it,
     * while flow step 41 and the loading screen put it back to the full height.
     */
    public static int SCREEN_WIDTH;
    public static int SCREEN_HEIGHT;
    /**
     * The same sizes shifted left by 10, in the 10-bit fixed point the actors use. They are
     * computed once in the constructor, so later changes to SCREEN_HEIGHT do not reach them.
     */
    public static int SCREEN_WIDTH_FX;
    public static int SCREEN_HEIGHT_FX;
    /**
     * The confirm/back key of this tick: positive is confirm or fire, negative is back (-1 also
     * opens the pause menu), and 0 is nothing. Handlers compare it with prevFireKey so an action
     * fires only on the tick the key goes down.
     */
    public int fireKey;
    public int inputX;
    public int inputY;
    public int inputCode;
    /**
     * Written from outside this class between ticks. tick copies them into the live fields; only
     * pendingFireKey is cleared afterwards, so a held direction keeps reporting while a fire press
     * is seen once.
     */
    public int pendingFireKey;
    public int pendingInputX;
    public int pendingInputY;
    public int pendingInputCode;
    /**
     * Values from the previous tick. They exist only for the "pressed now, not pressed before"
     * checks found throughout the handlers.
     */
    public int prevFireKey;
    public int prevInputX;
    public int prevInputY;
    /**
     * Set by command 62 and consumed by the next updateMenu, which restarts the menu music once
     * the app has switched state.
     */
    private boolean musicRestartPending = false;
    /**
     * Input mode: 0 runs updateFlow, 1 runs the menu and 2 runs a dialog. openDialog keeps the old
     * value in stateBeforeDialog, and closeDialog restores it.
     */
    public static int m_state = 0;
    /**
     * Result of the running round: 0 still racing, 1 finished, 2 out of lives, 3 set by dialog
     * action 6 to load the round again, and 4 the rival finished first. Flow step 42 reads it and
     * sets it back to 0.
     */
    public int raceOutcome = 0;
    /**
     * Set by updateRace after a race step so the next paint draws the race once. drawFrame clears
     * it before drawing, and a full repaint over a paused race also sets it.
     */
    public boolean raceFrameReady = false;
    public Image titleImage;
    /**
     * Saved language index. initGame sets -1 before loadState, so -1 after loading means no record
     * held one and flow step 1 shows the language list.
     */
    public byte language;
    /**
     * Index of the chosen racer. It selects a row of characterResources, a block of HUD icons and
     * a bit in charactersDone and bonusFlags, so it must stay in 0..3.
     */
    public int characterIndex;
    /**
     * Level being played, 0..10. It indexes every per-level table (levelTypes, levelScores,
     * levelRanks, itemsFound, levelMaxScores and so on).
     */
    public int levelIndex = 0;
    public int coins = 0;
    public Image pendingImage;
    public int tickCount = 0;
    /**
     * When true, flow step 41 builds the round with loadRound instead of only showing the tips
     * screen. It is cleared right after that load.
     */
    public boolean reloadRound = false;
    public boolean m_cancelRequested = false;
    /**
     * A single-slot buffer handed to the score board on each submit.
     */
    public static int[] gameScores = new int[1];
    /**
     * One bit per level: bit n set means level n can be chosen. The starting value 1 unlocks only
     * level 0. Bit 10 is also set by the results screen to show the all-levels notice once.
     */
    public short unlockedLevels = 1;
    /**
     * One bit per character, set when that character finishes a level at gameType 0. A character
     * whose bit is clear is sent to screen 5 from the character list.
     */
    public byte charactersDone = 0;
    /**
     * One bit per character, set when screen 6 is shown for that character, so the bonus-level
     * notice appears only once for each.
     */
    public byte bonusFlags = 0;
    /**
     * One bit per level, set when the player hits the level's target. The low ten bits being all
     * set (1023) unlocks character slot 2 and the notices.
     */
    public short tokensFound = 0;
    /**
     * Medals per level, 0 to 3. checkRaceRewards raises them, and they are compared against
     * rankThresholds.
     */
    public byte[] levelRanks = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * One flag per level, set when the level's par-time bonus has been paid. It also decides
     * whether the item sprite and the extra bonus appear on the results screen.
     */
    public boolean[] itemsFound = {false, false, false, false, false, false, false, false, false, false, false};
    public boolean tokensNoticeShown = false;
    public boolean goldNoticeShown = false;
    public boolean itemsNoticeShown = false;
    /**
     * Best score per level, summed for the career table and the board total.
     */
    public int[] levelScores = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Scene of each level: 0 draws the sun and no weather, and 1 or 2 start the weather layers,
     * with 1 drawing slanted streaks that drift left. The race background colour is also chosen
     * from this value.
     */
    public int[] levelTypes = {0, 0, 1, 2, 1, 0, 1, 2, 0, 1, 0};
    /**
     * One row of animation resource ids per racer, handed to AnimationData. Rows 0 to 2 are the
     * player's choices, and row 3 is always used for the rival.
     */
    public static int[][] characterResources = {{131077, 131078, 131079, 131080, 131081, 131082, -1},
            {131083, 131084, 131085, 131086, 131087, 131088, -1}, {131089, 131090, 131091, 131092, 131093, 131094, -1},
            {131095, 131096, 131097, 131098, 131099, 131100, 131101}};
    public static int[] menuIconIds = {196625, 196626, 196627};
    public static int[] menuTitleIds = {196621, 196622, 196623};
    public static final int[] levelResources;
    /**
     * The two racers, built by createPlayers. player2 is the rival, always created from row 3 of
     * characterResources. restoreMenu(true) drops both.
     */
    public PlayerCharacter player;
    public PlayerCharacter player2;
    /**
     * Vertical camera offset in pixels, recomputed by updateRace each tick. Actors, particles and
     * the sun subtract it to get screen y.
     */
    public int scrollOffset = 0;
    public int elapsedTime;
    public int prevScrollOffset;
    public int elapsedDistance;
    public int raceLength;
    /**
     * Forward speed handed to both racers each tick. It also sets how fast raceTime grows.
     */
    public int baseSpeed = 55;
    /**
     * Round phase: -1 after flow step 40 prepares a round, and 1 once a round has ended in a way
     * that reloads. Flow step 41 and command 9 read it to pick the soft keys.
     */
    public int phase = 0;
    /**
     * Race clock in 10-bit fixed point. Each tick adds (55 << 10) / 39 = 1444, and formatTime
     * turns (raceTime >> 10) * 39 into milliseconds, so 100 ticks read as 141 * 39 = 5499 ms,
     * about 5.5 seconds.
     */
    public int raceTime = 0;
    /**
     * Two-turn match times; 0 means that turn has not been played. A failed turn stores 90000000,
     * which formatTime shows as "99:99:99" because (90000000 >> 10) * 39 is past 3000 seconds.
     */
    public int firstResult = 0;
    public int secondResult = 0;
    /**
     * Counted up by every renderFrame. Blinks and bobs read it modulo small numbers, for example
     * paintCount % 20 < 10 for a 10-on, 10-off blink.
     */
    public int paintCount = 0;
    public int slideY = 0;
    public Image backgroundImage;
    public Image foregroundImage;
    public int trackTiles;
    public int backgroundY;
    public byte[] backgroundData;
    public int backgroundOffset;
    public Image logoImage;
    public int logoY;
    /**
     * Course length that drawHud divides race progress by to place the racers on the side bar.
     */
    public int finishLine = 0;
    public int animTimer = 0;
    public int animStep = 0;
    public Image arrowImage;
    public Image cursorImage;
    public int mapX;
    public int mapTargetX;
    public int mapY;
    public int mapTargetY;
    /**
     * Write position in screenHistory. pushState advances it and popState steps back two.
     */
    public int historyPos = 0;
    /**
     * A ring of 16 {screen, cursor row} pairs. Older entries are overwritten once the ring wraps.
     */
    public int[][] screenHistory = new int[16][2];
    /**
     * Title and body handed from commands 2 and 3 to text screen 4. Command -11 clears both when
     * that screen is left.
     */
    public String[] menuItems;
    public String[] menuValues;
    /**
     * Screen number last built by enterScreen. Many handlers branch on it, for example 15 for the
     * first-start language list and 18 for the character carousel.
     */
    public static int currentScreen;
    /**
     * Layout mode of the current screen, copied from enterScreen. renderFrame checks it for modes
     * 5 and 6 to switch to the purple gradient and hide the title image.
     */
    public int screenParam;
    public static boolean screenChanged;
    public byte[] menuData;
    public byte[] iconData;
    public Image menuBackground;
    public Image menuFrame;
    public Image menuArrowLeft;
    public Image iconSheet;
    /**
     * Text of each menu row: menuLabels[row] holds one or more strings, and menuEntries[row] is
     * {flags, command, option}. The option picks which string is shown. Bits 8 to 15 of flags give
     * the right soft key, and bits 24 and up give an icon frame.
     */
    public String[][] menuLabels;
    public int[][] menuEntries;
    /**
     * Index of the first visible row. In layout 12 it is instead a pixel offset that is 0 or
     * negative.
     */
    public int cursorTop;
    public int cursorIndex;
    /**
     * Command chosen by updateMenu, run by applyPending through handleCommand on the same tick.
     */
    public int pendingCommand;
    public int rowHeight;
    public boolean hasScrollbar;
    public int scrollBarX;
    public int scrollBarY;
    public int scrollBarHeight;
    public String title;
    public int[] columnX;
    public int[] columnWidth;
    /**
     * When set, the up/down keys scroll the list instead of moving the cursor. resetLayout clears
     * it.
     */
    public boolean fixedCursor;
    /**
     * menuActive is set by setupLayout once a layout exists. menuDirty asks renderFrame for a full
     * redraw, and cursorRowDirty asks for only the cursor row of layout 5.
     */
    public boolean menuActive = false;
    public boolean menuDirty = false;
    public boolean cursorRowDirty = false;
    public Image headerImage;
    public int headerHeight;
    public int captionX;
    public int captionY;
    public int captionHeight;
    public String captionText;
    public int messageX;
    public int messageY;
    public int messageWidth;
    public int messageHeight;
    public String[] messageLines;
    public int listX;
    public int listY;
    public int listWidth;
    public int listHeight;
    public int layoutMode;
    public int innerX;
    public int innerY;
    public int innerWidth;
    public int innerHeight;
    public int visibleRows;
    public int backCommand;
    public int confirmCommand;
    /**
     * State for oscillate: [0] box width, [1] text width, [2] step of -1 or 1, [3] current offset
     * and [4] frames left to pause. labelScroll scrolls the selected row's text, and coinsScroll
     * the coins line.
     */
    public int[] labelScroll = new int[5];
    public int[] coinsScroll = new int[5];
    public int captionLines = 1;
    /**
     * Frames a direction key has been held, for key repeat in updateMenu.
     */
    public int repeatTimerY = 0;
    public int repeatTimerX = 0;
    /**
     * Vertical bob of the cursor arrows, moved between 1 and 6 by stepArrowBob. The previous value
     * lets drawCursorArrows erase the arrows at their old position.
     */
    public int prevArrowBob = 0;
    public int arrowBob = 0;
    public boolean arrowsDirty = false;
    /**
     * Lets drawCursorRow fill the coins strip background once. It is cleared after that first
     * fill.
     */
    public boolean scrollEnabled = true;
    /**
     * Frame of menuData drawn beside the caption, or 0 for no icon. wrapCaption also narrows the
     * text for it.
     */
    public int captionIcon = 0;
    public int raceScore;
    /**
     * Horizontal offset and speed of the carousel text slide in layout 3. While the speed is not
     * 0, input is ignored.
     */
    public int labelSlideX = 0;
    public int labelSlideSpeed = 0;
    /**
     * Countdown after a pick on the two-turn character screen: 2 frames after the first pick and 6
     * after the second. updateMenu returns true when it reaches 0.
     */
    public int pickTimer = 0;
    public boolean bonusUnlocked = false;
    /**
     * Game mode: 0 for the normal level flow, 2 for the two-turn match with firstResult and
     * secondResult, and 3 for the mode whose score goes to board slot 1 and whose results use
     * layout 11.
     */
    public int gameType;
    public int firstCharacter;
    public int secondCharacter;
    public int selectedLevel;
    public int selectedMode;
    /**
     * Best score of gameType 3, shown and raised by layout 11 and saved.
     */
    public int endlessBest;
    public Image panelImage;
    public byte[] panelData;
    /**
     * Score being counted up on the results screen, 17 per frame, until it reaches raceScore.
     */
    public int animScore;
    /**
     * Pixel length of the results gauge, the sum of panel frames 10, 1 and 12. markerSpan adds one
     * more frame 12 width for placing the medal markers.
     */
    public int barLength;
    public int markerSpan;
    /**
     * Frame counter of the result layouts. In layout 7, frames up to 30 blink the time, 30 checks
     * the par-time bonus, 31 counts the score, up to 60 blinks it, and frame 60 checks medals and
     * submits the score.
     */
    public int resultFrame;
    public boolean characterUnlocked = false;
    public boolean belowBest = false;
    public boolean scoreVisible;
    public boolean bestVisible;
    public boolean timeVisible;
    public String timeText;
    /**
     * Line of text 73 shown as the rating, clamped to that text's last line.
     */
    public int ratingIndex;
    /**
     * X positions of the result labels, filled by setupLayout for layouts 7, 10 and 11 and read by
     * renderFrame.
     */
    public int[] labelX = new int[6];
    /**
     * Per medal: -1 when the medal was not yet held on entry, 0 when held, and a positive
     * countdown while it blinks after being reached.
     */
    public int[] starBlink = new int[3];
    public int introOffset;
    public int shownBest;
    /**
     * Five icons flown on layout 11 when a best score is beaten: each circles the score, follows
     * the Bezier curve in bezierPoints over 36 steps, then circles the best value.
     */
    public long[] flyerX = new long[5];
    public long[] flyerY = new long[5];
    public int[] flyerStep = new int[5];
    public int[] flyerAngle = new int[5];
    /**
     * Four control points, x then y, of the cubic curve the flyers follow from the left edge of
     * the score circle to the right edge of the best circle.
     */
    public int[] bezierPoints = new int[8];
    public int circleX;
    public int circleY;
    public int circleSize;
    public int circle2X;
    public int circle2Y;
    public int circle2Size;
    public boolean newBest;
    public boolean paused = false;
    /**
     * Row of the player in the 11-row career table, and its value before the last recount. The
     * table shows an up or down icon when the two differ.
     */
    public int careerRank = 0;
    public int prevCareerRank = 0;
    /**
     * Direction of the next arrow bob step, +1 or -1.
     */
    public int arrowBobStep = 1;
    /**
     * The dialog box. dialogX and dialogWidth come from centerDialogBox, and openDialog recomputes
     * dialogY and the inner text box (boxX..boxHeight and dialogText*) from them.
     */
    public int dialogX;
    public int dialogY;
    public int dialogWidth;
    public int dialogHeight;
    public int boxX;
    public int boxY;
    public int boxWidth;
    public int boxHeight;
    public int dialogTextX;
    public int dialogTextY;
    public int dialogTextWidth;
    public int dialogTextHeight;
    /**
     * First wrapped line shown when the dialog scrolls, kept in 0..(lines - dialogVisibleLines).
     */
    public int dialogFirstLine;
    public int dialogVisibleLines;
    public String[] boxLines;
    public int dialogTitleHeight;
    public String boxTitle;
    public boolean dialogHasScrollbar;
    /**
     * openDialog adds the title and image heights into this value but then overwrites it with
     * dialogY.
     */
    public int boxTimer;
    /**
     * True when the last dialog was closed with a positive key. runDialogAction reads it to tell
     * yes from no.
     */
    public boolean dialogConfirmed;
    /**
     * dialogDirty asks paintDialog to draw the box, and dialogBackdropDirty asks it to lay the
     * grid over the screen first.
     */
    public boolean dialogDirty = false;
    public boolean dialogBackdropDirty = false;
    /**
     * Soft keys that were showing before the dialog opened, put back by closeDialog.
     */
    public int savedRightLabel;
    public int savedLeftLabel;
    /**
     * Selects the branch runDialogAction takes when the dialog is closed. openDialog resets it to
     * 0, so callers set it after showDialog.
     */
    public int dialogAction;
    public int stateBeforeDialog;
    public Image dialogImage;
    public byte[] dialogImageData;
    public int dialogImageFrame;
    /**
     * -1 for no spinner. Otherwise a frame counter whose value modulo 10 picks panel frames 30 to
     * 39, and while it runs paintDialog keeps itself dirty.
     */
    public int dialogSpinner;
    /**
     * oscillate state for a dialog title wider than the screen.
     */
    public int[] titleScroll = new int[5];
    public int popupStep;
    public String[] popupLines = new String[5];
    /**
     * Makes the next paint call skip drawing and clear the flag, so one frame is not drawn after
     * leaving a round.
     */
    public boolean m_skipPaint = false;
    public Image smallWhiteFontImage;
    public Image smallBlackFontImage;
    public byte[] smallFontData;
    public Image whiteFontImage;
    public Image yellowFontImage;
    public Image greyFontImage;
    public byte[] largeFontData;
    public int fontColor;
    public int loadingBackColor;
    /**
     * Asks the next paint to redraw everything, through requestRepaint. paint clears it
     * afterwards.
     */
    public static boolean fullRepaint;
    public int promptBlink = 0;
    /**
     * Loading screen to draw instead of the normal frame, or -1. repaintLoadingScreen sets it back
     * to -1 right after asking for a repaint.
     */
    public int loadingScreen = -1;
    public Image creditsBackground;
    /**
     * Text ids of the nine tips shown while a round loads. startLoading picks one with
     * nextRandom(9), which returns 0..8.
     */
    public static final int[] hintTextIds;
    /**
     * Loading screen style used by startLoading and advanceLoadingBar: 4 shows a plain progress
     * bar, and 6 shows a tip with a bar while loading and a blinking prompt afterwards.
     */
    public int loadingStyle = 4;
    public int loadProgress;
    public int loadTotal;
    public int hintIndex = 0;
    /**
     * Soft key labels as line numbers of text 49. 22 takes Assets text 11 instead, and a negative
     * value keeps the text already shown.
     */
    public int leftLabel;
    public int rightLabel;
    /**
     * Height of the soft-key bar drawn below the screen area. It starts at 0 and initGame grows it
     * by one small-font line plus 1.
     */
    public int softKeyBarHeight;
    public String leftLabelText = " ";
    public String rightLabelText = " ";
    public boolean softKeysDirty = false;
    public int softKeyBarColor = 12599040;
    /**
     * CRC32 lookup table, built the first time crc32 runs.
     */
    public int[] crcTable;
    /**
     * Seeded from the clock, rngIndex picks which of the five rngKeys nextRandom mixes first.
     * lastRandom keeps the last result.
     */
    public int lastRandom = 0;
    public int rngIndex = (int) (System.currentTimeMillis() >> 8 & 0xfL);
    public int[] rngKeys = {440777937, 1385877358, -210086711, 541049956, 838251821};
    /**
     * Quarter-wave tables of 64 entries loaded by loadTables. sin and cos mirror and negate them
     * for a full turn of 256 steps, and callers shift products by 10, so the values are
     * 1024-based.
     */
    private static short[] sinTable;
    private static short[] cosTable;
    private static short[] fontCodes;
    /**
     * Character codes above 255 that the glyph fonts can draw. indexOfChar maps the code at
     * position k to glyph code 256 + k.
     */
    public static final int[] specialChars;
    /**
     * Colour of the eight-neighbour outline drawString adds for system-font text with flag 0x1000.
     */
    public int outlineColor = 16711680;
    /**
     * The current text box from setTextBox. Alignment in drawLines and drawFrameOffset is relative
     * to it, and several draw calls read clipY back to place the next line.
     */
    public int clipX;
    public int clipY;
    public int clipWidth;
    public int clipHeight;
    public Font font;
    public Image fontImage;
    public byte[] fontData;
    /**
     * 1 when a system Font is current (setFont), and 2 when a glyph sheet is current (selectFont).
     * measureWidth and the wrapping code branch on it.
     */
    public int fontKind;
    public int fontHeight;
    /**
     * Character code of glyph 0 in the sheet (32 in every selectFont call) and extra pixels added
     * after each glyph.
     */
    public int glyphBase;
    public int glyphSpacing;
    /**
     * Number of wrapped lines each paragraph produced in the last wrapLines call.
     */
    public short[] lineCounts;
    /**
     * Scratch pairs of {start, end} used by both wrap routines; 512 shorts hold 256 lines.
     */
    public short[] lineBounds = new short[512];
    public boolean soundOn;
    /**
     * Volume step 0..2, clamped on load. playMusic sets volume scaleValue(level + 1, 3, 5), which
     * gives 1, 3 or 5.
     */
    public int soundLevel;
    /**
     * Music resource now playing, or -1 after stopMusic.
     */
    public static int currentMusic;
    public int musicLoops;
    /**
     * 18 offsets that rise to 5 and fall back. Indexed by a counter modulo 18 to bob logos, arrows
     * and hints.
     */
    public static int[] bounceOffsets;
    public Image tutorialImage;
    public byte[] tutorialData;
    public boolean tutorialDone = false;
    /**
     * tutorialMode makes the round a tutorial: locks are ignored, the rival waits and
     * updateTutorial runs. tutorialDone, saved, remembers that it was finished once.
     */
    public boolean tutorialMode = false;
    /**
     * Per-step flags for the tutorial. Their meaning changes with tutorialStep, as updateTutorial
     * and drawTutorialHints show.
     */
    public boolean effectActive = false;
    public boolean effectLoop = false;
    public boolean hintPending = false;
    public int tutorialTicks = 0;
    public int tutorialTextId = -1;
    public int tutorialStep = 0;
    public int effectY = 0;
    public static Image sharedImage;
    public Image iconImage;
    public byte[] iconBytes;
    /**
     * HUD layout from loadHud: tile size and top height from icon frame 30, and the side bar
     * length and tile count from the remaining screen height.
     */
    public int hudTopHeight;
    public int hudBarLength;
    public int hudSideTiles;
    public int hudTileSize;
    /**
     * Ten score popups sharing one cursor. A popup is shown while its age is below 20.
     */
    public static int[] scorePopupX;
    public static int[] scorePopupY;
    public static int[] scorePopupAge;
    public static int[] scorePopupPoints;
    public static int scorePopupNext;
    public int[] levelDifficulty = {1, 2, 2, 2, 3, 3, 3, 3, 3, 3, 2};
    /**
     * Split times: checkpointIndex counts checkpoints passed, checkpointDelta is the last
     * difference, and checkpointFlash counts down the frames it is shown.
     */
    public int checkpointIndex = 0;
    public int checkpointDelta = 0;
    public int checkpointFlash = 0;
    public int checkpointX = 0;
    public int checkpointY = 0;
    /**
     * Best split times: three slots for gameType 2 and 27 for the other modes. Only the 27 are
     * saved.
     */
    public int[] versusCheckpointTimes = new int[3];
    public int[] checkpointTimes = new int[27];
    /**
     * Title animation stage: 0 runs the wipe, 1 bobs the logo and 2 raises it to the header, after
     * which flow step 20 opens the main menu.
     */
    public int introPhase;
    public int titleImageX;
    public int titleImageY;
    public int bobPhase;
    /**
     * Wipe of the title screen in 11-pixel rows: wipeRows rows cover the screen, wipeFront is the
     * advancing row and wipeFirstRow the first row still drawn.
     */
    public int wipeRows;
    public int wipeFirstRow;
    public int wipeFront;
    /**
     * Angles in degrees of the five wedges drawn by drawRing, turned by rotateRing.
     */
    public static int[] ringAngles;
    public static int ringStep;
    /**
     * Particle pool of 256 slots with 8-bit fixed-point positions and velocities. updateParticles,
     * drawParticles and clearParticles use only the first 30.
     */
    public static Image sparkImage;
    public static byte[] sparkData;
    public static int[] sparkLife;
    public static int[] sparkX;
    public static int[] sparkY;
    public static int[] sparkVx;
    public static int[] sparkVy;
    public static int[] sparkW;
    public static int[] sparkH;
    public static int[] sparkGravity;
    public static int[] sparkFrame;
    public static int[] sparkFrameCount;
    public static int[] sparkFirstFrame;
    /**
     * Weather particles per layer, each {x, y, life}. A life of 0 or more means falling, and a
     * negative life counts down a burn-out drawn as sparks until -8.
     */
    private int[][][] weatherDrops;
    private int[] layerX;
    private int[] layerY;
    private int[] layerWidth;
    private int[] layerHeight;
    private int[] layerColor;
    private int weatherType = 0;
    public boolean weatherOn = true;
    private int dropSpeed;
    private int dropSize;
    private int largeDropSize;
    /**
     * Lens flare pieces: each divisor places a sprite along the line from the sun, and the frame
     * at the same index is drawn there.
     */
    public static final int[] flareDivisors;
    public static final int[] flareFrames;
    /**
     * Sun state from updateSun: visibility, a 1024-scaled direction from screen centre to sun, its
     * pixel distance, and the flare frame (-1 for none).
     */
    public boolean sunVisible;
    public int sunDirX;
    public int sunDirY;
    public int sunDistance;
    public int flareFrame;
    public Image sunImage;
    public byte[] sunData;
    public static final int[] levelMapPoints;
    public static final int[] levelMaxScores;
    public static final int[] rankThresholds;
    public static final int[] defaultHighScores;
    public static final int[] defaultHighScoreCharacters;
    public static final int[] levelBonuses;
    public static int[] levelTimeLimits;
    /**
     * Step of the main flow run by updateFlow while m_state is 0. Other code also writes it, for
     * example command 17 sets 40 to start a round.
     */
    public static int flowStep;
    /**
     * When set, scores are not sent to the board after a failed round.
     */
    public boolean cheatMode = false;
    public String[] creditsLines = null;
    public int startLine;
    public int savedRivalY;
    public static int courseLength;

    static {
        // Resource ids of the level data, one more than there are levels.
        levelResources = new int[]{65539, 65540, 65541, 65542, 65543, 65544, 65545, 65546, 65547, 65548, 65549, 65550};
        screenChanged = false;
        hintTextIds = new int[]{23, 24, 25, 26, 27, 28, 29, 30, 31};
        specialChars = new int[]{8482, 339, 915, 916, 920, 923, 926, 928, 931, 934, 936, 937, 902, 904, 905, 906, 908, 910, 911,
                939, 945, 946, 947, 948, 949, 950, 951, 952, 953, 954, 955, 958, 959, 960, 961, 962, 963, 964, 965, 966,
                967, 968, 969, 940, 941, 942, 943, 972, 973, 974, 971, 912, 944, 913, 914, 917, 918, 919, 921, 922, 924,
                925, 927, 929, 932, 933, 935, 938, 957, 970, 956};
        currentMusic = -1;
        // Read modulo 18 everywhere, so the table must keep 18 entries.
        bounceOffsets = new int[]{0, 0, 1, 1, 2, 3, 4, 4, 5, 5, 5, 4, 4, 3, 2, 1, 1, 0};
        scorePopupNext = 0;
        ringAngles = new int[5];
        ringStep = 1;
        sparkImage = null;
        sparkData = null;
        sparkLife = new int[256];
        sparkX = new int[256];
        sparkY = new int[256];
        sparkVx = new int[256];
        sparkVy = new int[256];
        sparkW = new int[256];
        sparkH = new int[256];
        sparkGravity = new int[256];
        sparkFrame = new int[256];
        sparkFrameCount = new int[256];
        sparkFirstFrame = new int[256];
        flareDivisors = new int[]{2, 3, 8, -2, -4, -5};
        flareFrames = new int[]{4, 3, 4, 2, 5, 2};
        // X,y pairs of each level's spot on the map image, given on a 335 by 150 grid and scaled
        // to the image's real size.
        levelMapPoints = new int[]{153, 39, 144, 45, 143, 19, 161, 33, 300, 54, 199, 68, 75, 46, 95, 49, 276, 88, 272, 44, 199, 68};
        // levelMaxScores, levelBonuses, levelTypes and levelDifficulty each hold 11 entries, one per
        // level, indexed by levelIndex. levelMapPoints holds 11 x,y pairs.
        levelMaxScores = new int[]{550, 800, 950, 800, 1050, 1550, 950, 1150, 1000, 1000, 850};
        // Percent of levelMaxScores needed for medals 1, 2 and 3. On level 0, whose maximum is
        // 550, that is 275, 385 and 495.
        rankThresholds = new int[]{50, 70, 90, 100};
        // The career table's built-in scores, highest first. The player's total is inserted among
        // them by rank.
        defaultHighScores = new int[]{14000, 12500, 10000, 8000, 6000, 5000, 4000, 3000, 1500, 500};
        // Racer shown beside each built-in score, read with the same index.
        defaultHighScoreCharacters = new int[]{0, 1, 1, 2, 0, 2, 1, 0, 0, 0};
        // Par-time bonus per level. Level 7's fixed value is replaced by 50 for each token
        // collected.
        levelBonuses = new int[]{50, 0, 100, 0, 150, 0, 200, 50, 250, 0, 250};
        // Par times in plain milliseconds, passed to formatTime without scaling: 19000 reads
        // "00:19:00" and 35000 reads "00:35:00". Race times are compared with them as formatted
        // strings.
        levelTimeLimits = new int[]{19000, 19000, 20000, 21000, 24000, 25000, 27000, 29000, 29000, 35000, 1};
        flowStep = 0;
    }

    /**
     * Takes the screen size from Assets, and also keeps a 10-bit fixed-point copy for actor maths.
     */
    public GameScreen(DCRappel parent) {
        gameMIDlet = parent;
        instance = this;
        SCREEN_WIDTH = Assets.screenWidth();
        SCREEN_HEIGHT = Assets.screenHeight();
        SCREEN_WIDTH_FX = SCREEN_WIDTH << 10;
        SCREEN_HEIGHT_FX = SCREEN_HEIGHT << 10;
    }

    /**
     * The first call only initialises the game and returns, so input is first read on the second
     * tick.
     */
    public final void tick() {
        if (!m_bInitialized) {
            m_bInitialized = true;
            initGame();
            return;
        }
        // Keep the previous input and take over the pending one
        prevFireKey = fireKey;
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
     * Draws only while the app is in state 2 with no state change pending and not paused, and not
     * when a skip was requested. Any other call clears m_skipPaint, so a requested skip covers
     * exactly one call.
     */
    public final void paint(Graphics g) {
        if (DCRappel.state == 2 && DCRappel.nextState == -1 && !GameMidlet.getInstance().paused && !m_skipPaint) {
            // The Graphics is kept only for this call. Every drawing helper uses m_g, and it is
            // set back to null at the end.
            this.m_g = g;
            if (fullRepaint) {
                requestRepaint();
            }
            // A non-negative loadingScreen means that screen owns the whole screen, and the normal frame
            // is not drawn underneath it.
            if (loadingScreen < 0) {
                drawFrame();
            } else {
                drawLoadingScreen();
            }
            fullRepaint = false;
            this.m_g = null;
            return;
        }
        m_skipPaint = false;
    }

    /**
     * Leaves two framework commands. The music is stopped only when asked, and step 20 keeps it.
     */
    void resetCommands(boolean alsoStopMusic) {
        // Both framework commands are removed and registered again, so they are present exactly
        // once after this call.
        Assets.clearCommands();
        Assets.removeCommand(5);
        Assets.removeCommand(1);
        Assets.registerCommand(1, 11, null, 0);
        Assets.registerCommand(5, 14, null, 2);
        if (alsoStopMusic) {
            stopMusic();
        }
    }

    /**
     * Only m_state 0 runs the menu and game flow. States 1 and 2 skip menu ticks and handle
     * pending actions or input, and any other value does nothing.
     */
    private void runState() {
        // m_state 0 is set by updateMenu when the layout is 0 or 13, which is how the flow resumes
        // after a screen is left with pushState.
        switch (m_state) {
            case 0:
                updateFlow();
                return;
            case 1:
                {
                    GameMidlet.setSkipMenuTick();
                    applyPending();
                    return;
                }
            case 2:
                {
                    GameMidlet.setSkipMenuTick();
                    handleDialogInput();
                    return;
                }
            default:
                return;
        }
    }

    /**
     * Marks the screen visible and sets the flags drawFrame checks. In state 2, menuDirty is
     * set only while the menu is active, but dialogDirty and the HUD flag are always set.
     */
    public final void requestRepaint() {
        softKeysDirty = true;
        switch (m_state) {
            case 1:
                menuDirty = true;
                return;
            case 2:
                if (menuActive) {
                    menuDirty = true;
                }
                dialogDirty = true;
                dialogBackdropDirty = true;
                return;
            default:
                return;
        }
    }

    /**
     * Clears the per-level arrays across all 11 levels and the 27 achievement slots. These counts
     * must match the lengths of levelScores, levelRanks, itemsFound and checkpointTimes.
     */
    private void resetCounters() {
        for (int i = 0; i < 11; i++) {
            levelScores[i] = 0;
            levelRanks[i] = 0;
            itemsFound[i] = false;
        }
        for (int i = 0; i < 27; i++) {
            checkpointTimes[i] = 0;
        }
        coins = 0;
        endlessBest = 0;
        unlockedLevels = 1;
        tokensFound = 0;
        bonusFlags = 0;
        charactersDone = 0;
        levelIndex = 0;
        tutorialMode = false;
        tutorialDone = false;
    }

    /**
     * The three large fonts (white, yellow and grey images) share one glyph table, and the two
     * small fonts share another. selectFont chooses among these five.
     */
    public final void loadFonts() {
        whiteFontImage = Assets.getImage(65573);
        yellowFontImage = Assets.getImage(65574);
        greyFontImage = Assets.getImage(65575);
        largeFontData = Assets.getData(65576);
        smallWhiteFontImage = Assets.getImage(131072);
        smallBlackFontImage = Assets.getImage(131073);
        smallFontData = Assets.getData(131074);
    }

    /**
     * Runs once, from the first tick: counters are reset to defaults, then overwritten with
     * whatever the saved record holds.
     */
    private void initGame() {
        language = -1;
        resetCounters();
        loadState();
        // language is set to -1 just before loadState. A value above -1 here means loadState
        // restored a track, and only then is it selected.
        if (language > -1) {
            Assets.selectLanguage(language);
        }
        // The text box spans the whole screen before the first font is chosen.
        setTextBox(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        selectFont(1);
        // softKeyBarHeight starts at 0 and font 1 is 12 pixels high, so the bar is 13 pixels tall
        // after this.
        softKeyBarHeight += fontHeight + 1;
        // A system font is current when the first loading screens draw, until a menu calls
        // selectFont.
        setFont(defaultFont());
        // SCREEN_HEIGHT is reduced by the bar height, which this method has just grown by one font
        // line plus 1 pixel. Case 41 of updateFlow sets it back to the full height, so code that
        // reads it depends on which of the two ran last.
        SCREEN_HEIGHT = Assets.screenHeight() - softKeyBarHeight;
        // Loads the menu graphics and title image and asks for a full repaint before the flow
        // starts.
        restoreMenu(true);
    }

    /**
     * A one-step-per-tick state machine on flowStep: 0 waits a tick, 1 picks the language, 2 opens
     * the hub, 4 loads and asks about sound, 10 and 15 run the title, 20 opens the main menu, 40
     * and 41 prepare and load a round, 42 runs it and 44 opens the results.
     */
    private void updateFlow() {
        switch (flowStep) {
            case 0:
                // Step 0 only moves on, so the flow starts one tick after initialisation.
                flowStep = 1;
                return;
            case 1:
                flowStep++;
                // With no saved language to select, the flow goes to screen 15 instead of selecting a
                // language. flowStep has already moved on either way.
                if (language < 0) {
                    enterScreen(15, 0);
                    return;
                }
                Assets.selectLanguage(language);
                titleImage = null;
                restoreMenu(true);
                return;
            case 2:
                // The hub is opened from the app side, and the flow continues at step 4 the next
                // time m_state 0 runs.
                flowStep = 4;
                resetCommands(true);
                DCRappel.openHubMenu(2);
                return;
            case 4:
                {
                    // The 49-step bar is advanced by the loading screen's own paints, since
                    // drawLoadingScreen adds one per paint.
                    startLoading(49);
                    flowStep = 10;
                    // Screen 27 is the sound question (layout 6). Its answer sets soundOn and
                    // calls pushState, and the layout 0 that pushState leaves hands control back
                    // to step 10.
                    enterScreen(27, 0);
                    // Volume is set from the saved level before any music plays: level 0 gives
                    // scaleValue(1, 3, 5) = 1.
                    Assets.setVolume(scaleValue(soundLevel + 1, 3, 5));
                    soundOn = dialogConfirmed;
                    return;
                }
            case 10:
                // From here on the soft-key bar uses the menu colour instead of the loading
                // colour.
                softKeyBarColor = 4849697;
                // Screen 17 is the title (layout 13). updateMenu returns to m_state 0 at once, so
                // step 15 runs every tick while renderFrame animates it.
                enterScreen(17, 0);
                setLabels(0, 1);
                flowStep = 15;
                return;
            case 15:
                // The small black font image is released while the title runs.
                smallBlackFontImage = null;
                if (currentMusic != 65551) {
                    playMusic(65551, 0);
                }
                // tickCount drives the bobbing prompt, and menuDirty makes every paint redraw the
                // animated title.
                tickCount++;
                menuDirty = true;
                if (fireKey > 0 && prevFireKey == 0) {
                    // introPhase 2 makes renderFrame raise the logo into the header. renderFrame
                    // sets flowStep 20 when the logo arrives.
                    introPhase = 2;
                    return;
                }
                break;
            case 20:
                // menuBackground is released here and loaded again by loadMenuImages once flowStep
                // is below 15.
                menuBackground = null;
                if (currentMusic != 65551) {
                    playMusic(65551, 0);
                }
                flowStep = 40;
                enterScreen(0, 0);
                // Commands are reset without stopping the title music that was just ensured.
                resetCommands(false);
                DCRappel.openHubMenu(3);
                return;
            case 40:
                // Step 40 runs once per round start. pushState(true) leaves layout 0 so no menu
                // stays active, and prepareRound clears the two-turn results and menu images.
                reloadRound = true;
                stopMusic();
                pushState(true);
                prepareRound();
                // phase -1 marks a freshly prepared round, which step 41 reads when choosing the
                // soft keys.
                phase = -1;
                flowStep = 41;
                // fall through
            case 41:
                if (reloadRound) {
                    // The round is built behind loading style 6, which shows a tip and a progress
                    // bar. Once loaded, loadTotal 0 turns that screen into the blinking start
                    // prompt.
                    loadingStyle = 6;
                    loadRound();
                    reloadRound = false;
                    loadTotal = 0;
                    // The tips screen covers the full height, including the soft-key strip.
                    SCREEN_HEIGHT = Assets.screenHeight();
                } else {
                    // Later ticks only repaint the tips screen until fire is pressed.
                    showLoadingScreen(6);
                }
                if (fireKey > 0) {
                    // A fire key still held from the previous screen does not start the round; it
                    // must be released and pressed again.
                    if (prevFireKey != 0) {
                        return;
                    }
                    raceOutcome = 0;
                    // finishLoading gives SCREEN_HEIGHT its bar space back before the first race
                    // frame.
                    finishLoading();
                    flowStep++;
                    playMusic(65552, 0);
                    if (tutorialMode) {
                        setLabels(15, 20);
                    } else if (phase == 0) {
                        setLabels(15, 20);
                    } else {
                        setLabels(15, 0);
                    }
                    loadingStyle = 4;
                    return;
                }
                break;
            case 42:
                // The pause menu opens on a fresh press of key -1 or on a request flag. The flag
                // is cleared here so the pause happens once.
                if (fireKey == -1 && prevFireKey == 0 || m_cancelRequested) {
                    // Music stops and the menu graphics are reloaded before the pause menu (screen
                    // 3) opens over the frozen race.
                    stopMusic();
                    restoreMenu(false);
                    enterScreen(3, 0);
                    m_cancelRequested = false;
                }
                if (tutorialMode && fireKey == 1 && prevFireKey == 0) {
                    // In the tutorial, a fresh confirm press ends the tutorial as if the round
                    // were won.
                    raceOutcome = 1;
                }
                // raceOutcome 0 with no choice made means the round is still running. In autoplay the
                // automatic update drives it, and in normal play nothing else happens this tick.
                if (raceOutcome == 0 && !updateRace()) {
                    if (tutorialMode) {
                        updateTutorial();
                        return;
                    }
                    break;
                }
                // The soft keys are blanked once an outcome is handled.
                setLabels(0, 0);
                switch (raceOutcome) {
                    case 1:
                        if (gameType == 0) {
                            // Only the normal mode records that this character has finished a
                            // level.
                            charactersDone |= 1 << characterIndex;
                        }
                        if (tutorialMode) {
                            // The tutorial is left: the round is ended, the menu is restored and
                            // the menu music starts again.
                            stopMusic();
                            endRound();
                            tutorialMode = false;
                            restoreMenu(true);
                            playMusic(65551, 0);
                            // The first finished tutorial goes on to the level map (screen 19),
                            // while a replay returns to the mode list (screen 7).
                            if (!tutorialDone) {
                                flowStep = 40;
                                enterScreen(19, 0);
                            } else {
                                flowStep = 40;
                                enterScreen(7, 0);
                            }
                            tutorialDone = true;
                        } else {
                            // raceScore is what the results screen counts up to.
                            raceScore = player.score;
                            if (gameType == 2) {
                                endRound();
                                // The first turn stores its time and reloads the round for the
                                // second turn, and the second turn goes to the results. Both
                                // values go through formatTime for display and comparison.
                                if (firstResult == 0) {
                                    firstResult = raceTime;
                                    flowStep = 41;
                                    reloadRound = true;
                                } else {
                                    secondResult = raceTime;
                                    flowStep = 44;
                                }
                                phase = 1;
                            } else {
                                // A level counts as done only when the target was hit and the
                                // level was not already marked, so nothing is counted twice.
                                // characterUnlocked becomes true once bits 0 to 9 are all set. Bit 10,
                                // the eleventh level, is not part of that check.
                                if (player.targetHit && (tokensFound & 1 << levelIndex) == 0) {
                                    tokensFound |= 1 << levelIndex;
                                    if ((tokensFound & 1023) == 1023) {
                                        characterUnlocked = true;
                                    }
                                }
                                endRound();
                                restoreMenu(false);
                                flowStep = 44;
                            }
                        }
                        raceOutcome = 0;
                        break;
                    case 2:
                        // Scores are sent to the board only outside cheat mode and when playOffline was
                        // not set. The value sent is the score divided by 10, so 12345 becomes
                        // 1234.
                        if (!cheatMode && !gameMIDlet.playOffline) {
                            gameScores[0] = player.score / 10;
                            DCRappel.board.submitScore(-1, gameScores, null);
                        }
                        // gameType 3 has no retry: the full score also goes to board slot 1 and
                        // the results open.
                        if (gameType == 3) {
                            raceScore = player.score;
                            gameScores[0] = raceScore;
                            DCRappel.board.submitScore(1, gameScores, null);
                            endRound();
                            flowStep = 44;
                            raceOutcome = 0;
                            break;
                        }
                        // A failed turn in the two-turn match records the 90000000 marker, so it
                        // always loses to a finished turn.
                        if (gameType == 2) {
                            endRound();
                            if (firstResult == 0) {
                                firstResult = 90000000;
                                flowStep = 41;
                                reloadRound = true;
                            } else {
                                secondResult = 90000000;
                                flowStep = 44;
                            }
                            phase = 1;
                            break;
                        }
                        // In the other modes a lost round is loaded again behind the tips screen.
                        endRound();
                        flowStep = 41;
                        reloadRound = true;
                        phase = 1;
                        break;
                    case 3:
                        // Outcome 3 comes from dialog action 6. The score is submitted like a loss
                        // and the same round is loaded again.
                        if (!cheatMode && !gameMIDlet.playOffline) {
                            gameScores[0] = player.score / 10;
                            DCRappel.board.submitScore(-1, gameScores, null);
                        }
                        endRound();
                        flowStep = 41;
                        phase = 1;
                        reloadRound = true;
                        break;
                    case 4:
                        // The rival finishing first is handled like a loss. In the two-turn match
                        // it also records the failed-turn marker.
                        if (!cheatMode && !gameMIDlet.playOffline) {
                            gameScores[0] = player.score / 10;
                            DCRappel.board.submitScore(-1, gameScores, null);
                        }
                        if (gameType == 2) {
                            if (firstResult == 0) {
                                firstResult = 90000000;
                                flowStep = 41;
                                reloadRound = true;
                            } else {
                                secondResult = 90000000;
                                flowStep = 44;
                            }
                            phase = 1;
                            endRound();
                            break;
                        }
                        endRound();
                        flowStep = 41;
                        reloadRound = true;
                        phase = 1;
                        break;
                    default:
                        break;
                }
                // Progress is saved after every handled outcome, before the results or the reload
                // run.
                saveState();
                return;
            case 43:
                // Step 43 does nothing.
                return;
            case 44:
                // The results screen (20) opens, and flowStep 40 is left waiting for a retry that
                // the results screen may start.
                flowStep = 40;
                enterScreen(20, 0);
                break;
            default:
                break;
        }
    }

    /**
     * Paint order: a pending full-screen image, the race, the menu, the dialog and then the soft
     * keys, each gated by its own dirty flag so unchanged parts are not redrawn.
     */
    private void drawFrame() {
        if (pendingImage != null) {
            // The image is drawn once and then dropped.
            drawCentered(pendingImage);
            pendingImage = null;
        }
        // A full repaint while the pause menu or a dialog is open during step 42 redraws the race,
        // so it shows again under the menu or box.
        if (m_state == 1 && flowStep == 42 && menuDirty && fullRepaint || m_state == 2 && flowStep == 42 && dialogDirty && fullRepaint) {
            raceFrameReady = true;
        }
        if (raceFrameReady) {
            raceFrameReady = false;
            drawRace();
            if (tutorialMode) {
                drawTutorialHints();
            }
        }
        renderFrame();
        paintDialog();
        if (softKeysDirty) {
            // The clip is widened to the real screen height because the soft-key bar lies below
            // SCREEN_HEIGHT.
            m_g.setClip(0, 0, SCREEN_WIDTH, Assets.screenHeight());
            drawSoftKeyLabels();
        }
    }

    private void createPlayers() {
        // The level is loaded first; the flag passed is true for gameType 3.
        LevelLoader.load(this, gameType == 3);
        try {
            // In the two-turn match the racer changes with the turn: firstCharacter before any
            // result exists, then secondCharacter.
            if (gameType == 2) {
                if (firstResult == 0) {
                    characterIndex = firstCharacter;
                } else {
                    characterIndex = secondCharacter;
                }
            }
            player = new PlayerCharacter(0, characterIndex);
            // Both racers get the same hit box.
            player.setHitBox(10, 18, 1000);
            advanceLoadingBar();
            AnimationData data = new AnimationData(characterResources[characterIndex], -1);
            advanceLoadingBar();
            player.animator = new Animator(data);
            player.animator.startSequence(0, true);
        } catch (Exception ignored) {}
        advanceLoadingBar();
        try {
            // The rival always uses character row 3, with kind 1 passed to its constructor.
            player2 = new PlayerCharacter(1, 3);
            player2.setHitBox(10, 18, 1000);
            advanceLoadingBar();
            AnimationData data = new AnimationData(characterResources[3], -1);
            advanceLoadingBar();
            player2.animator = new Animator(data);
            player2.animator.startSequence(0, true);
            advanceLoadingBar();
        } catch (Exception ignored) {}
        // Distance and time counters start at zero for the new round.
        elapsedTime = 0;
        prevScrollOffset = 0;
        elapsedDistance = 0;
    }

    /**
     * Builds menu screen {@code screen}: its entries ({flags, command, option}; the command packs
     * the command in the low 16 bits and its parameter in the high 16), body text, images and
     * layout mode, then hands input to the menu (m_state 1). {@code param} is the first cursor row.
     */
    public final void enterScreen(int screen, int param) {
        // The previous screen's rows, caption and layout are cleared before this one is built.
        resetMenu();
        // Two players pick one after the other: the first pick comes back to this screen.
        if (screen == 18 && currentScreen != 18) {
            firstCharacter = -1;
            secondCharacter = -1;
        }
        currentScreen = screen;
        // Layout defaults before the switch: list layout 1, back runs -10 (return to the previous
        // screen), confirm runs 0, the right soft key shows label 2 and the left key label 3.
        loadMenuImages();
        headerHeight = 60;
        int mode = 1;
        int back = -10;
        int confirm = 0;
        int confirmLabel = 2;
        leftLabel = 3;
        String[] labels;
        switch (screen) {
            case 0:
                // Play, options, scores, awards, items, help, about, leaderboard, more, extras, news,
                // exit
                int[] mainCommands = {1 | 7 << 16, 1 | 2 << 16, 1 | 21 << 16, 1 | 23 << 16, 1 | 22 << 16, 1 | 1 << 16, 3, 61, 62, 60, 63, 4};
                labels = splitLines(35);
                for (int i = 0; i < mainCommands.length; i++) {
                    addMenuItemWithParam(0, labels[i], mainCommands[i]);
                }
                // Back on the main menu runs command 4, the quit question, and the left key shows
                // label 10.
                back = 4;
                leftLabel = 10;
                break;
            case 1:
                // Each help topic row runs command 2, which opens the topic at the cursor row.
                labels = splitLines(55);
                for (int i = 0; i < labels.length; i++) {
                    addMenuItemWithParam(0, labels[i], 2);
                }
                break;
            case 2:
            case 3:
                // Screens 2 (options) and 3 (pause) share these rows. The pause menu adds resume
                // (command 9) and command 22 at the top, and back resumes the race.
                labels = splitLines(40);
                if (screen == 3) {
                    addMenuItemWithParam(0, labels[0], 9);
                    addMenuItemWithParam(0, labels[1], 22);
                    back = 9;
                }
                // The sound row has one label per state. Its option starts at 1 when sound is on,
                // and command 6 reads the option back.
                addMenuEntry(0, splitLines(37), 6, soundOn ? 1 : 0);
                // The volume row shows one of text 38's lines, chosen by soundLevel. Command 18
                // reads the option back as the new level.
                addMenuEntry(0, splitLines(38), 18, soundLevel);
                if (screen == 3) {
                    // The pause menu ends with command 5, the question about leaving the round.
                    addMenuItemWithParam(0, labels[2], 5);
                } else {
                    // The options screen ends with the language list (screen 16) and command 23,
                    // the reset question.
                    addMenuItemWithParam(0, loadLine(39, 0), 1 | 16 << 16);
                    addMenuItemWithParam(0, loadLine(39, 1), 23);
                }
                break;
            case 4:
            case 6:
            case 28:
                mode = 2;
                if (screen == 4) {
                    // Screen 4 shows the texts commands 2 and 3 prepared, and both keys run -11,
                    // which clears them and returns.
                    captionText = menuItems[0];
                    labels = menuValues;
                    back = confirm = -11;
                } else {
                    // The bonus-level notice is shown once for the character that earned it.
                    if (screen == 6) {
                        bonusUnlocked = false;
                        bonusFlags |= 1 << characterIndex;
                        saveState();
                    }
                    // Screens 6 and 28 are notices whose confirm goes on to the level map (screen
                    // 19).
                    captionText = loadLine(62, 0);
                    labels = splitLines(screen == 6 ? 109 : 51);
                    confirm = 1 | 19 << 16;
                }
                for (int i = 0; i < labels.length; i++) {
                    addMenuItemWithParam(0, labels[i], confirm);
                }
                confirmLabel = 4;
                break;
            case 5:
                labels = splitLines(47);
                // Screen 5's first row starts the tutorial (command 26), and its second goes to
                // the level map.
                addMenuItemWithParam(0, labels[0], 26);
                addMenuItemWithParam(0, labels[1], 1 | 19 << 16);
                break;
            case 7:
                // The mode list starts a new choice of game type and leaves the tutorial; back goes
                // to the main menu, not to the results that may lie before it.
                gameType = 0;
                tutorialMode = false;
                back = 1;
                int[] modeCommands = {1 | 18 << 16, 28, 29, 26};
                labels = splitLines(36);
                for (int i = 0; i < modeCommands.length; i++) {
                    addMenuItemWithParam(0, labels[i], modeCommands[i]);
                }
                break;
            case 15:
            case 16:
                // 15 is the first start's list; 16, the options' list, is an ordinary list that
                // comes back to the options.
                labels = splitLines(41);
                for (int i = 0; i < labels.length; i++) {
                    addMenuItemWithParam(0, labels[i], 19 | i << 16);
                }
                if (screen == 15) {
                    // The first-start list uses layout 9 and has no back key, so a language must
                    // be chosen.
                    mode = 9;
                    back = 0;
                    leftLabel = 0;
                }
                break;
            case 17:
                // The logo waits centred below the screen until the wipe is done.
                mode = 13;
                // The wipe and ring are reset, and the logo starts centred just below the visible
                // area.
                initWipe();
                initRing();
                titleImageX = SCREEN_WIDTH - titleImage.getWidth() >> 1;
                titleImageY = SCREEN_HEIGHT;
                break;
            case 18:
                mode = 3;
                // cursorImage is the four-cell racer strip and arrowImage the frame around it.
                cursorImage = Assets.getImage(65570);
                arrowImage = Assets.getImage(65571);
                labels = splitLines(79);
                for (int i = 0; i < labels.length; i++) {
                    addMenuItemWithParam(0, labels[i], gameType == 3 ? 17 : gameType == 2 && firstCharacter == -1 ? 1 | 18 << 16 : 1 | 19 << 16);
                }
                // The carousel opens on the racer last chosen.
                param = characterIndex;
                break;
            case 19:
                mode = 5;
                // For the map screen cursorImage holds the map image, which layout 5 scrolls under
                // the list.
                cursorImage = Assets.getImage(65572);
                // Each row shows the level's name and its best score.
                labels = splitLines(50);
                for (int i = 0; i < labels.length; i++) {
                    addMenuEntry(0, new String[] {labels[i], padNumber(levelScores[i])}, 17, 0);
                }
                // The map opens on the current level. Confirm runs command 17 to start it, and
                // back goes to the mode list (screen 7).
                param = levelIndex;
                confirm = 17;
                back = 1 | 7 << 16;
                break;
            case 20:
                // Results use layout 10 for the two-turn match, 11 for gameType 3 and 7 otherwise.
                // There is no back label because those layouts read the keys themselves.
                mode = gameType == 2 ? 10 : gameType == 3 ? 11 : 7;
                back = 0;
                leftLabel = 0;
                break;
            case 21:
                // The career total is ranked among the ten default scores; the previous rank is
                // kept so the table can show whether it went up or down.
                mode = 8;
                int total = 0;
                for (int i = 0; i < 11; i++) {
                    total += levelScores[i];
                }
                prevCareerRank = careerRank;
                careerRank = 0;
                // The player's rank is the number of built-in scores above the total. For a total
                // of 7000, the first four (14000 down to 8000) are higher, so careerRank is 4.
                while (careerRank < 10 && defaultHighScores[careerRank] > total) {
                    careerRank++;
                }
                // Eleven rows: the player's row sits at careerRank and the ten built-in scores
                // fill the others in order, so idx lags row by one after the player's row.
                for (int i = 0, idx = 0; i < 11; i++) {
                    if (i == careerRank) {
                        addMenuEntry(0, new String[] {loadLine(79, characterIndex), padNumber(total)}, 0, 0);
                    } else {
                        addMenuEntry(0, new String[] {loadLine(79, defaultHighScoreCharacters[idx]), padNumber(defaultHighScores[idx])}, 0, 0);
                        idx++;
                    }
                }
                param = careerRank;
                confirm = 1 | 19 << 16;
                back = 1;
                // careerRank and prevCareerRank are saved at once.
                saveState();
                break;
            case 22:
                // Each level's item: the level's name, the item's name and, once found, the item.
                mode = 3;
                // The item screen uses the panel sheet for the item pictures and arrowImage for
                // the frame. Each row pairs a level name from text 50 with an item name from text
                // 75.
                panelImage = Assets.getImage(0x20003);
                panelData = Assets.getData(0x20004);
                arrowImage = Assets.getImage(65571);
                labels = splitLines(75);
                for (int i = 0; i < labels.length; i++) {
                    addMenuEntry(0, new String[] {loadLine(50, i), labels[i]}, 0, 0);
                }
                confirmLabel = 0;
                break;
            case 23:
                // Only fire is read here (it goes to the map), so the back key shows no label.
                mode = 12;
                leftLabel = 0;
                break;
            case 27:
                // The sound question: both soft keys are labelled, and either key answers it.
                mode = 6;
                leftLabel = 7;
                confirmLabel = 6;
                break;
            default:
                break;
        }
        // The layout is built before the soft keys are set, and m_state 1 hands the next ticks to
        // updateMenu.
        screenParam = mode;
        setupLayout(mode, param, back, confirm);
        setLabels(leftLabel, confirmLabel);
        m_state = 1;
    }

    /**
     * Gets the menu side ready again: the menu graphics and the header are reloaded where they
     * were dropped, the message box takes its default place, the soft-key bar is kept free below
     * the screen area, and the next paint redraws the whole screen. With {@code releaseRace} the
     * race-only data is let go too.
     */
    private void restoreMenu(boolean releaseRace) {
        // loadMenuImages only fills what was dropped, so calling this on every return is cheap.
        loadMenuImages();
        centerDialogBox();
        // The bar space is reserved again after a race or loading screen used the full height.
        SCREEN_HEIGHT = Assets.screenHeight() - softKeyBarHeight;
        if (titleImage == null) {
            titleImage = Assets.getImage(65565);
        }
        if (releaseRace) {
            player = null;
            player2 = null;
        }
        // The next paint redraws every layer.
        fullRepaint = true;
    }

    // Switches the game flow to the given step once a dialog has been answered.
    private void changeState(int step) {
        flowStep = step;
    }

    // The framework menu interrupts a running race: it comes back through the pause menu.
    public final void stopRound() {
        m_cancelRequested = true;
    }

    /**
     * Sets up a round from the menu choices: a two-player match starts with neither turn played,
     * and the menu images are let go while the race runs.
     */
    private void prepareRound() {
        // Zero means neither turn has been played, which createPlayers and flow step 42 rely on to
        // tell the first turn from the second.
        firstResult = 0;
        secondResult = 0;
        cursorImage = null;
        arrowImage = null;
        panelImage = null;
        panelData = null;
    }

    /**
     * Loads the level and the round behind the tips screen: the course and both racers, the HUD,
     * the sun or the weather of the level's scene, popups, particles and the trail tint.
     */
    private void loadRound() {
        // createPlayers advances the bar six times and this method three more, nine steps against
        // a total of 10. Each paint of the bar also adds one, and advanceLoadingBar stops at
        // loadTotal.
        startLoading(10);
        // The clock, camera and previous camera value all restart with the round.
        raceTime = 0;
        scrollOffset = 0;
        prevScrollOffset = 0;
        createPlayers();
        // Both racers set off running.
        player.startAction(1, 3328, Actor.jumpSpeeds[player.kind], 0, true);
        player2.startAction(1, 3328, Actor.jumpSpeeds[player2.kind], 0, true);
        loadHud();
        advanceLoadingBar();
        initSun();
        // Level type 0 has sun and no weather. Otherwise two full-screen weather layers are built:
        // a white one with a spacing of 8 and a light blue one with 12, so a 176-pixel screen gets
        // 22 and 14 particles.
        if (levelTypes[levelIndex] == 0) {
            stopWeather();
        } else {
            weatherOn = true;
            initWeather(levelTypes[levelIndex]);
            initLayer(0, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT, 0xFFFFFF, 8);
            initLayer(1, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT, 0xC0C0FF, 12);
        }
        advanceLoadingBar();
        // Popups and particles from the previous round are cleared. The particle sheet is loaded
        // once and kept across rounds.
        resetPopups();
        clearParticles();
        if (sparkImage == null) {
            sparkImage = Assets.getImage(196617);
            sparkData = Assets.getData(196618);
        }
        PlayerCharacter.setTint(levelTypes[levelIndex]);
        // In the tutorial the actors are suspended until its steps release them.
        Actor.suspended = tutorialMode;
        if (tutorialMode) {
            resetTutorial();
        }
        advanceLoadingBar();
    }

    /**
     * One tick of the race. The keys steer and act through the player, the rival runs its AI, the
     * camera follows the player and the timer, particles, sun and popups move on. Returns true
     * once the race has an outcome in raceOutcome: 1 finished, 2 out of lives, 4 the rival finished
     * first. The outcome is read on the tick after the contact that caused it, so a message that
     * contact opened is shown, with the race paused under it, before the round ends.
     */
    private boolean updateRace() {
        if (player.finished) {
            raceOutcome = 1;
        } else if (player.actorState == 16) {
            raceOutcome = 2;
        } else if (player2.finished && !tutorialMode && gameType != 3) {
            raceOutcome = 4;
        }
        if (raceOutcome != 0) {
            return true;
        }
        // A fresh fire press jumps or throws; holding the key does nothing more.
        if (fireKey > 0 && prevFireKey == 0) {
            player.jumpOrThrow();
        }
        // The player steers with twice the horizontal input.
        player.stepPhysics(inputX * 2, baseSpeed);
        player.animate(1);
        // In the tutorial the rival waits until its step moves it.
        if (!tutorialMode) {
            player2.stepPhysicsAi(baseSpeed);
        }
        player2.animate(1);
        Actor.updateAll();
        raceTime += (baseSpeed << 10) / 39;
        // The camera keeps the player a third of the way down the screen, using the same slant as
        // drawRace. For courseY 400 << 10, posX 100 << 10 and a 180-pixel screen, that is 400 - 50
        // - 60 = 290.
        scrollOffset = (player.courseY >> 10) - (player.posX >> 11) - SCREEN_HEIGHT / 3;
        updateParticles(30);
        updateWeather();
        // prevScrollOffset is updated only after updateWeather, because weather moves burning-out
        // particles by the camera change between the two values.
        prevScrollOffset = scrollOffset;
        updateSun();
        movePopups();
        PlayerCharacter.fadeTrail();
        raceFrameReady = true;
        return false;
    }

    /**
     * Draws the race: the scene, the trails, the course objects, both racers (the player's HUD
     * with it), particles, the sun, score popups and the split time.
     */
    private void drawRace() {
        m_g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        // Clear colour by scene: light blue for type 0, grey-blue for type 1 and darker blue
        // otherwise.
        fillRectColor(levelTypes[levelIndex] == 0 ? 0xE8F4FF : levelTypes[levelIndex] == 1 ? 0xB0B8C8 : 0x8890A8, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        drawWeather();
        PlayerCharacter.drawTrail();
        for (int i = 0; i < Actor.actors.length; i++) {
            Actor actor = Actor.actors[i];
            if (actor != null) {
                // Positions are 10-bit fixed point. Jump height lifts the actor both left and up,
                // and half of screenX is taken off y to give the slanted view.
                actor.screenX = actor.posX - actor.jumpHeight >> 10;
                actor.screenY = (actor.courseY - actor.jumpHeight >> 10) - (scrollOffset + (actor.screenX >> 1));
                // The loop skips the first two slots and hidden actors, and state 55 is not drawn.
                if (i > 1 && actor.visible && actor.actorState != 55) {
                    actor.drawSelf(0);
                }
            }
        }
        // The rival and then the player are drawn after every other actor, so the player stays on
        // top.
        player2.drawSelf(0);
        player.drawSelf(0);
        drawParticles();
        drawSun();
        drawPopups();
        drawCheckpointDelta();
    }

    // Ends the running round: no race frame is left to draw, particles and the scene's extras
    // stop and the HUD is let go.
    private void endRound() {
        raceFrameReady = false;
        clearParticles();
        stopWeather();
        releaseSun();
        releaseHud();
        // Actors may be suspended by the tutorial, so that is undone here.
        Actor.suspended = false;
    }


    /** Records the current screen in the navigation history unless skipSave, and resets the screen state. */
    private void pushState(boolean skipSave) {
        if (!skipSave) {
            screenHistory[historyPos][0] = currentScreen;
            screenHistory[historyPos][1] = cursorIndex;
            // History is a ring, so position 16 wraps to 0.
            if (++historyPos >= screenHistory.length) {
                historyPos -= screenHistory.length;
            }
        }
        // Soft keys are blanked and the menu is reset to layout 0. The next updateMenu then sets
        // m_state 0 and the flow machine runs again, unless enterScreen builds another screen
        // first.
        setLabels(0, 0);
        resetMenu();
    }


    /** Goes back to the previous screen in the navigation history. */
    private void popState() {
        // Callers first push the current screen with pushState(false), so going back two slots
        // lands on the screen before it. With A at slot 3 and the current screen pushed at 4,
        // historyPos goes 5 → 3.
        if ((historyPos -= 2) < 0) {
            historyPos += screenHistory.length;
        }
        enterScreen(screenHistory[historyPos][0], screenHistory[historyPos][1]);
    }


    /** Runs a command: the low 16 bits are the command number, the high 16 bits its parameter. */
    private void handleCommand(int command) {
        // The parameter is taken from the high 16 bits by an arithmetic shift, so for a negative
        // command value param is negative too. For example 65551 gives command 15 and parameter 1.
        int param = command >> 16;
        // Negative commands are kept whole, so -10 and -11 reach their cases, whose parameter is
        // -1.
        if (command >= 0) {
            command &= 0xffff;
        }
        switch (command) {
            case -11:
                // Leaving text screen 4 forgets its texts.
                menuItems = null;
                menuValues = null;
                break;

            // -10 is the default back command. It does nothing here and reaches the
            // return-to-previous-screen tail.
            case -10:
                break;

            case 1:
                // From screen 18, coming in with parameter 19 or 5: slot 2 is refused with a
                // message until all of the low 10 bits of tokensFound are set.
                if (currentScreen == 18 && (param == 19 || param == 5)) {
                    if (cursorIndex == 2 && (tokensFound & 1023) < 1023) {
                        showDialog(loadLine(81, 0), splitLines(80), 3, 0);
                        // The return here skips the push and screen change, so the current screen
                        // stays until the message is dismissed and runDialogAction runs.
                        dialogAction = 1;
                        return;
                    } else {
                        // The character is taken from the carousel row, and its strip image is
                        // released.
                        characterIndex = cursorIndex;
                        cursorImage = null;
                    }
                } else if (currentScreen == 19) {
                    // Leaving the map releases its image and the panel sheet before the next
                    // screen opens.
                    cursorImage = null;
                    panelImage = null;
                    panelData = null;
                    pushState(false);
                    // gameType is 1-based here while the cursor is 0-based; a gameType of 0 or
                    // less falls back to the first row.
                    cursorIndex = gameType > 0 ? gameType - 1 : 0;
                    enterScreen(param, cursorIndex);
                    return;
                }
                // Any other case 1 is a plain screen change, recorded in history so back can
                // return.
                pushState(false);
                enterScreen(param, 0);
                return;

            case 2:
            case 3:
                // Indexed by cursorIndex, so when command is 2 the cursor must lie in 0..5 or this
                // throws ArrayIndexOutOfBoundsException.
                int textIds[] = new int[] {118, 119, 121, 122, 123, 124};
                // History is pushed before the texts are loaded, so back from screen 4 returns
                // here.
                pushState(false);
                headerHeight = 60;
                // Three progress steps are started, matching the three advanceLoadingBar calls
                // before finishLoading.
                startLoading(3);
                advanceLoadingBar();
                if (command == 3) {
                    menuItems = new String[] {loadLine(42, 0)};
                    captionIcon = 17;
                    menuValues = splitLines(117);
                    // When playOffline is set, the first alternate line gets an extra text appended,
                    // separated by a space.
                    if (gameMIDlet.playOffline) {
                        menuValues[0] = (new StringBuffer()).append(menuValues[0]).append(" ").append(loadLine(10, 0)).toString();
                    }
                } else {
                    // The help topic at the cursor gives both the title (text 55) and the body.
                    menuItems = new String[] {loadLine(55, cursorIndex)};
                    menuValues = splitLines(textIds[cursorIndex]);
                }
                advanceLoadingBar();
                enterScreen(4, 0);
                advanceLoadingBar();
                finishLoading();
                return;

            case 4:
                // The quit question; dialog action 2 quits on yes.
                showDialog(loadLine(45, 0), splitLines(48), 7, 6);
                dialogAction = 2;
                return;

            case 5:
                // The leave-round question; dialog action 8 leaves on yes.
                showDialog(loadLine(44, 0), splitLines(48), 7, 6);
                dialogAction = 8;
                return;

            case 6:
                // A selected value of 0 means sound is off, so the music is stopped instead of
                // restarting.
                soundOn = getSelectedMenuValue() != 0;
                if (!soundOn) {
                    stopMusic();
                    return;
                }
                // Sound was just turned on, so the music for this screen starts.
                if (currentScreen == 2) {
                    // The options screen plays the menu music (65551, looping); the pause menu
                    // plays its own music (65555) once.
                    playMusic(65551, 0);
                }
                if (currentScreen == 3) {
                    playMusic(65555, 1);
                }
                return;

            case 9:
                // Resuming from pause: the race music restarts and pushState(true) leaves layout
                // 0, so flow step 42 runs again next tick.
                playMusic(65552, 0);
                pushState(true);
                if (tutorialMode) {
                    setLabels(15, 20);
                }
                else {
                    setLabels(15, 0);
                }
                // When phase is 0 the labels are forced to (15, 20) whatever tutorialMode says,
                // overriding the branch above.
                if (phase == 0) {
                    setLabels(15, 20);
                }
                return;

            case 13:
            case 14:
                pushState(true);
                return;

            case 17:
                // Bit N of unlockedLevels clear means level N is locked. The check is skipped while
                // tutorialMode is set, so that mode ignores the locks.
                if (!tutorialMode && (unlockedLevels & 1 << cursorIndex) == 0) {
                    String s = loadLine(77, 1);
                    if (gameType == 2) {
                        s = loadLine(112, 1);
                    }
                    // The lock message; its title is text 77, and text 112 replaces the body line
                    // in the two-turn match.
                    showDialog(loadLine(77, 0), new String[] {s}, 0, 22);
                    dialogAction = 1;
                    return;
                }
                if (gameType == 3) {
                    // In gameType 3, this command comes from the character carousel, so the cursor
                    // row is the racer.
                    characterIndex = cursorIndex;
                }
                cursorImage = null;
                if (currentScreen == 19) {
                    // From the map, the cursor row is the level to play.
                    levelIndex = cursorIndex;
                }
                // The menu is cleared without recording history, since the round is not a screen
                // to go back to.
                pushState(true);
                // Step 40 starts the round after the push. loadMenuImages only loads menuBackground
                // while flowStep is below 15.
                flowStep = 40;
                return;

            case 18:
                // The option picked in the volume row becomes the level, and the current music
                // restarts at the new volume.
                soundLevel = getSelectedMenuValue();
                playMusic(currentMusic, musicLoops);
                return;

            case 19:
                language = (byte) param;
                // Before the header image is fetched again, the asset variant is switched, so the
                // new image follows the language just chosen.
                Assets.selectLanguage(language);
                // The old title image is released before the new one is loaded.
                titleImage = null;
                titleImage = Assets.getImage(65565);
                saveState();
                // On the first start the flow simply resumes; from the options the language list
                // is left and the previous screen comes back.
                if (currentScreen == 15) {
                    pushState(true);
                    return;
                } else {
                    pushState(false);
                    popState();
                    return;
                }

            case 22:
                // The question behind dialog action 6, which ends the round with outcome 3.
                showDialog(loadLine(43, 0), splitLines(48), 7, 6);
                dialogAction = 6;
                return;

            case 23:
                // The reset question behind dialog action 7, which clears all progress on yes.
                showDialog(loadLine(94, 0), splitLines(34), 7, 6);
                dialogAction = 7;
                return;

            case 26:
                // The tutorial starts a round at once through flow step 40.
                tutorialMode = true;
                pushState(true);
                flowStep = 40;
                return;

            case 27:
                // A pending bonus notice (screen 6) is shown before the map.
                if (bonusUnlocked) {
                    enterScreen(6, 0);
                    return;
                } else {
                    pushState(false);
                    restoreMenu(true);
                    enterScreen(19, 0);
                    return;
                }

            case 28:
                // The two-turn match starts from the character carousel with both picks empty,
                // which enterScreen(18) resets.
                tutorialMode = false;
                gameType = 2;
                pushState(false);
                restoreMenu(true);
                enterScreen(18, 0);
                return;

            case 29:
                gameType = 3;
                // gameType 3 sets the picks to 0 so the carousel does not collect two of them.
                firstCharacter = 0;
                secondCharacter = 0;
                pushState(false);
                restoreMenu(true);
                enterScreen(18, 0);
                return;

            case 30:
                return;

            case 31:
                return;

            case 32:
                return;

            case 60:
                // Commands 60 to 63 all reset the game and mark the display dirty before handing
                // control to the app's state change. Only 62 also sets musicRestartPending.
                resetCommands(true);
                // Each of these hands the app a new state and the framework commands are reset.
                // screenChanged is cleared again by the next updateMenu.
                screenChanged = true;
                DCRappel.openHubMenu(4);
                return;

            case 61:
                resetCommands(true);
                screenChanged = true;
                DCRappel.setNextState(4);
                return;

            case 62:
                resetCommands(true);
                screenChanged = true;
                DCRappel.setNextState(5);
                musicRestartPending = true;
                return;

            case 63:
                resetCommands(true);
                screenChanged = true;
                DCRappel.setNextState(3);
                return;

            default:
                return;
        }
        // Only -10 and -11 reach this tail, since every other case returns. Leaving the item
        // screen releases its panel sheet, and then the previous screen is rebuilt from history.
        if (currentScreen == 22) {
            panelImage = null;
            panelData = null;
            restoreMenu(true);
        }
        pushState(false);
        popState();
    }


    /** Runs the pending command once the menu input has chosen one. */
    private boolean applyPending() {
        // Always returns false. The pending command runs only on the frame where updateMenu
        // reports true.
        if (updateMenu()) {
            handleCommand(pendingCommand);
        }
        return false;
    }


    /** Loads the shared glyph data and menu images that are not loaded yet. */
    private void loadMenuImages() {
        // Shared glyph tables are kept once loaded; images may have been dropped by a race and are
        // fetched again only when null.
        if (menuData == null) {
            menuData = Assets.getData(65569);
        }
        if (iconData == null) {
            iconData = Assets.getData(65563);
        }
        // The button image is deferred while the flow step is 15 or more, so it loads late
        // during a transition.
        if (menuBackground == null && flowStep < 15) {
            menuBackground = Assets.getImage(65566);
        }
        // menuArrowLeft is loaded together with menuFrame and is not checked on its own. If menuArrowLeft is
        // cleared while menuFrame stays set, it is not reloaded here.
        if (menuFrame == null) {
            menuFrame = Assets.getImage(65567);
            menuArrowLeft = Assets.getImage(65568);
        }
        if (iconSheet == null) {
            iconSheet = Assets.getImage(65564);
        }
    }


    /** Clears the layout data. */
    private void resetLayout() {
        // Everything that the previous layout measured is cleared, so setupLayout starts from
        // defaults.
        headerImage = null;
        captionText = null;
        captionHeight = 0;
        messageLines = null;
        messageHeight = 0;
        fixedCursor = false;
        columnWidth = null;
        columnX = null;
    }


    /**
     * Lays out the screen for its layout mode.
     *
     * @param layoutMode the layout mode
     * @param firstRow   the row the cursor starts on
     * @param back       the command of the back key
     * @param confirm    the command of the confirm key
     */
    private void setupLayout(int layoutMode, int firstRow, int back, int confirm) {
        // The entry state of every layout: cursor, keys and no scrollbar. The header height from
        // enterScreen applies unless a header image sets its own.
        cursorRowDirty = false;
        this.layoutMode = layoutMode;
        this.cursorIndex = firstRow;
        this.backCommand = back;
        this.confirmCommand = confirm;
        hasScrollbar = false;
        scrollBarY = 0;
        if (headerImage != null) {
            headerHeight = headerImage.getHeight();
        }
        int nextY = headerHeight;
        // The font is chosen before any text is measured: the small black font for layout 9 and
        // the large white font for the others.
        if (this.layoutMode == 9) {
            selectFont(5);
            listY = 0;
        } else {
            selectFont(2);
        }
        // With a 16-pixel font and a two-line caption, the caption takes 36 pixels and the list
        // starts 36 pixels lower.
        if (captionText != null) {
            captionY = nextY;
            int k = wrapCaption().length;
            captionLines = k;
            captionHeight = fontHeight * k;
            nextY += captionHeight;
            nextY += 4;
            captionHeight += 4;
        }
        // The default list fills the rest of the screen with a 3-pixel margin at the sides and 4
        // at the bottom.
        listWidth = SCREEN_WIDTH - 6;
        listX = 3;
        listY = nextY;
        listHeight = SCREEN_HEIGHT - 4 - listY;
        if (title != null) {
            listHeight -= fontHeight + 3;
            measureWidth(title);
        }
        // The message box sits 4 pixels inside the list and takes one font line per message line
        // plus 4.
        if (messageLines != null) {
            messageHeight = messageLines.length * fontHeight + 4;
            messageWidth = listWidth - 8;
            messageX = listX + 4;
            messageY = listY + 4;
        }
        // spareHeight is the list height left over after the option area. Case 2 uses it to fit rows.
        int spareHeight = listHeight - messageHeight;
        switch (this.layoutMode) {
            default:
                break;

            case 10:
                // Two-turn results: each labelX[0] and labelX[1] centres one racer cell in its
                // half of the screen. For a 176-pixel screen and 40-pixel cells both are (88 - 40)
                // >> 1 = 24, and the second is moved 88 to the right.
                listHeight = SCREEN_HEIGHT - captionHeight;
                startLoading(2);
                cursorImage = Assets.getImage(65570);
                arrowImage = Assets.getImage(65571);
                advanceLoadingBar();
                labelX[0] = (SCREEN_WIDTH >> 1) - (cursorImage.getWidth() >> 2) >> 1;
                labelX[1] = (SCREEN_WIDTH >> 1) + labelX[0];
                labelX[2] = (SCREEN_WIDTH >> 1) - measureWidth("00:00:00") >> 1;
                labelX[3] = (SCREEN_WIDTH >> 1) + labelX[2];
                introOffset = 0;
                advanceLoadingBar();
                finishLoading();
                break;

            case 11:
                listHeight = SCREEN_HEIGHT - captionHeight;
                startLoading(2);
                arrowImage = Assets.getImage(65571);
                advanceLoadingBar();
                // gameType 3 results start with the stored best score, and the labels slide in
                // from the right edge.
                shownBest = endlessBest;
                resultFrame = 0;
                introOffset = SCREEN_WIDTH;
                labelX[0] = SCREEN_WIDTH - measureWidth(loadLine(114, 0)) >> 1;
                labelX[1] = SCREEN_WIDTH - glyphWidth(iconData, 6) - measureWidth(padNumber(raceScore)) >> 1;
                labelX[2] = ((SCREEN_WIDTH - measureWidth(loadLine(97, 0))) - glyphWidth(iconData, 6)) - measureWidth(padNumber(shownBest)) - 16 >> 1;
                labelX[3] = labelX[2] + measureWidth(loadLine(97, 0)) + 16;
                // The score circle is centred in the list and half as wide as the frame image. The
                // best circle sits three lines lower around the best value.
                circleSize = arrowImage.getWidth() >> 1;
                circleX = SCREEN_WIDTH >> 1;
                circleY = listY + (listHeight >> 1);
                circle2Size = measureWidth(padNumber(shownBest)) + glyphWidth(iconData, 6);
                circle2X = labelX[3] + (circle2Size >> 1);
                circle2Y = (listY + (listHeight >> 1) + fontHeight * 3) + circle2Size / 5;
                // The curve leaves the left edge of the score circle, bends through two points at
                // half height, and arrives beside the right edge of the best circle.
                bezierPoints[0] = circleX - (circleSize >> 1);
                bezierPoints[1] = circleY;
                bezierPoints[2] = bezierPoints[0];
                bezierPoints[3] = bezierPoints[1] + (circle2Y - bezierPoints[1] >> 1);
                bezierPoints[4] = circle2X + (circle2Size >> 1);
                bezierPoints[5] = bezierPoints[3];
                bezierPoints[6] = bezierPoints[4];
                bezierPoints[7] = circle2Y;
                // 5 points spread evenly around the circle, one every 72 degrees
                for (int j1 = 0; j1 < 5; j1++) {
                    // Degrees are scaled to the 256-step tables: point 1 at 72 degrees uses step
                    // 72 * 255 / 360 = 51.
                    flyerX[j1] = circleX + (((circleSize >> 1) * cos(72 * j1 * 255 / 360)) >> 10);
                    flyerY[j1] = circleY - (((circleSize >> 1) * sin(72 * j1 * 255 / 360)) >> 10);
                    flyerStep[j1] = 0;
                    flyerAngle[j1] = 72 * j1;
                }
                scoreVisible = true;
                bestVisible = true;
                // Only a new best starts the flyers and the count-up.
                newBest = raceScore > shownBest;
                advanceLoadingBar();
                finishLoading();
                break;

            case 5:
                // The map list: the caption is at the top, and three rows sit at the bottom of the
                // screen over the map.
                int scrollGap = 0;
                captionY = 0;
                listY = captionY + captionHeight;
                listHeight = SCREEN_HEIGHT - listY;
                hasScrollbar = true;
                rowHeight = fontHeight + 4;
                visibleRows = 3;
                // A gap for the scrollbar is reserved only when there are more than three levels.
                if (visibleRows >= menuLabels.length) {
                    visibleRows = menuLabels.length;
                } else {
                    scrollGap = 5;
                }
                columnWidth = new int[5];
                columnWidth[0] = glyphWidth(iconData, 3);
                columnWidth[1] = getWidestLabel(0);
                columnWidth[2] = glyphWidth(iconData, 9);
                columnWidth[3] = measureWidth("0000") + 2;
                columnWidth[4] = glyphWidth(iconData, 8);
                int gap;
                // The spare width is split into six equal gaps around the five columns. When
                // nothing is left, the name column shrinks and the gaps become 1 pixel.
                if ((gap = (SCREEN_WIDTH - ((columnWidth[0] + columnWidth[1] + columnWidth[2] + columnWidth[3] + columnWidth[4]) + (hasScrollbar ? 5 : 0))) / 6) <= 0) {
                    gap = 1;
                    columnWidth[1] = SCREEN_WIDTH - ((columnWidth[0] + columnWidth[2] + columnWidth[3] + columnWidth[4]) + (hasScrollbar ? 5 : 0) + 6);
                }
                // The selected level's name scrolls inside the name column, and the coins line
                // scrolls across the screen width.
                labelScroll[0] = columnWidth[1];
                labelScroll[1] = measureWidth(menuLabels[levelIndex][0]) + gap;
                labelScroll[3] = 0;
                labelScroll[2] = -1;
                labelScroll[4] = 25;
                coinsScroll[0] = SCREEN_WIDTH;
                coinsScroll[1] = measureWidth((new StringBuffer()).append(loadLine(76, 0)).append(" ").append(coins).toString());
                coinsScroll[3] = 0;
                coinsScroll[2] = -1;
                coinsScroll[4] = 25;
                oscillate(labelScroll, false);
                oscillate(coinsScroll, true);
                columnX = new int[5];
                columnX[0] = gap;
                columnX[1] = (columnX[0] + columnWidth[0]) + gap;
                columnX[2] = (columnX[1] + columnWidth[1]) + gap;
                columnX[3] = (columnX[2] + columnWidth[2]) + gap;
                columnX[4] = (columnX[3] + columnWidth[3]) + gap;
                innerWidth = (listWidth - gap) - (hasScrollbar ? scrollGap : 0);
                innerX = listX + (listWidth - (hasScrollbar ? scrollGap : 0) - innerWidth >> 1);
                innerHeight = rowHeight;
                // Rows are anchored 12 pixels above the bottom, leaving room for one arrow glyph.
                innerY = (SCREEN_HEIGHT - visibleRows * rowHeight - glyphHeight(menuData, 0)) - 12;
                scrollBarX = innerX + innerWidth + 5 - 2;
                scrollBarHeight = visibleRows * rowHeight + 8;
                scrollBarY = innerY + (scrollBarHeight - (scrollBarHeight + 4 + (glyphHeight(menuData, 4) << 1)) >> 1);
                // The map starts at its left edge, just below the caption. updateMenu then eases
                // it towards the selected level.
                mapX = 0;
                mapTargetX = mapX;
                mapY = captionHeight;
                mapTargetY = mapY;
                break;

            case 9:
                // Layout 9 uses the small black font and then continues as layout 1.
                selectFont(5);
            case 1:
                // Two arrow glyph rows of glyph 0 plus 10 pixels are left above and below the
                // rows.
                listHeight = (SCREEN_HEIGHT - listY) - ((glyphHeight(menuData, 0) + 6 + 4) << 1);
                listX = 0;
                rowHeight = fontHeight + 4;
                innerWidth = SCREEN_WIDTH - 8;
                innerX = listX + 4;
                // The selected label scrolls when it is wider than the row minus the 16-pixel
                // indent and 4 pixels of margin.
                labelScroll[0] = (innerWidth - 16) - 4;
                labelScroll[1] = measureWidth(menuLabels[0][0]);
                labelScroll[3] = 0;
                labelScroll[2] = -1;
                labelScroll[4] = 25;
                oscillate(labelScroll, false);
                // As many rows as fit, never more than there are entries.
                visibleRows = listHeight / rowHeight;
                if (visibleRows >= menuLabels.length) {
                    visibleRows = menuLabels.length;
                }
                // Rows are centred in the list below the room kept for the up arrow.
                innerY = (listY + (glyphHeight(menuData, 0) + 6) + 4) + (listHeight - visibleRows * rowHeight >> 1);
                innerHeight = rowHeight;
                if (cursorTop > cursorIndex) {
                    cursorTop = cursorIndex;
                } else if (cursorTop < (cursorIndex - visibleRows) + 1) {
                    cursorTop = (cursorIndex - visibleRows) + 1;
                }
                break;

            case 2:
                // Text page: each row is one wrapped line.
                rowHeight = fontHeight;
                innerWidth = listWidth - 13;
                innerX = listX + 4;
                int lineTotal = 0;
                for (int i3 = 0; i3 < menuLabels.length; i3++) {
                    menuLabels[i3] = wrapText(menuLabels[i3][0], innerWidth);
                    lineTotal += menuLabels[i3].length;
                }

                // After wrapping, each line becomes an entry of its own
                int indices[][] = new int[lineTotal][];
                String lines[][] = new String[lineTotal][1];
                int i4 = 0;
                for (int i5 = 0; i5 < menuLabels.length; i5++) {
                    for (int i7 = 0; i7 < menuLabels[i5].length; i7++) {
                        // Every wrapped line keeps its paragraph's entry, so two paragraphs that
                        // wrap into 3 and 2 lines give five rows with the first three sharing one
                        // command.
                        indices[i4] = menuEntries[i5];
                        lines[i4++][0] = menuLabels[i5][i7];
                    }

                }

                menuEntries = indices;
                menuLabels = lines;
                // Rows fit into the height left after the message, minus 8. A scrollbar appears
                // when the text is longer.
                visibleRows = (spareHeight - 8) / rowHeight;
                if (visibleRows >= menuLabels.length) {
                    visibleRows = menuLabels.length;
                } else {
                    hasScrollbar = true;
                }
                innerHeight = visibleRows * rowHeight;
                innerY = listY + (spareHeight - innerHeight >> 1);
                listHeight = SCREEN_HEIGHT - listY;
                if (hasScrollbar) {
                    scrollBarX = (listX + listWidth) - 5;
                    scrollBarY = innerY;
                    scrollBarHeight = innerHeight;
                }
                break;

            case 3:
                selectFont(2);
                if (gameType == 2) {
                    captionY = 0;
                    listY = captionHeight;
                    listHeight = SCREEN_HEIGHT - listY;
                }
                // The carousel has three columns: left arrow, label and right arrow, with the
                // arrows as wide as icon 2 plus 8.
                rowHeight = fontHeight + 4;
                columnWidth = new int[3];
                columnWidth[0] = columnWidth[2] = glyphWidth(iconData, 2) + 8;
                columnWidth[1] = SCREEN_WIDTH - (columnWidth[0] << 1);
                labelScroll[0] = columnWidth[1];
                labelScroll[1] = measureWidth(menuLabels[cursorIndex][0]);
                labelScroll[3] = 0;
                labelScroll[2] = -1;
                labelScroll[4] = 25;
                oscillate(labelScroll, true);
                columnX = new int[3];
                columnX[0] = 0;
                columnX[1] = columnWidth[0];
                columnX[2] = columnWidth[0] + columnWidth[1];
                // The label row sits at the bottom of the screen, except on the item screen, where
                // it follows the caption.
                innerY = SCREEN_HEIGHT - rowHeight;
                if (currentScreen == 22) {
                    captionY = 0;
                    listY = captionHeight;
                    listHeight = SCREEN_HEIGHT - listY;
                    innerY = listY;
                }
                labelSlideX = 0;
                labelSlideSpeed = 0;
                break;

            case 8:
                captionY = 0;
                listY = captionHeight;
                listHeight = SCREEN_HEIGHT - listY;
                selectFont(2);

                // Career rows are as tall as a racer icon plus 4.
                rowHeight = glyphHeight(iconData, 19) + 4;
                visibleRows = listHeight / rowHeight;
                int barGap = 0;
                if (visibleRows >= menuLabels.length) {
                    visibleRows = menuLabels.length;
                } else {
                    barGap = 5;
                    hasScrollbar = true;
                }
                columnWidth = new int[5];
                columnWidth[0] = glyphWidth(iconData, 4) + 4;
                columnWidth[1] = measureWidth("00");
                columnWidth[2] = glyphWidth(iconData, 19) + 4;
                columnWidth[3] = getWidestLabel(0);
                columnWidth[4] = measureWidth("0000 ") + 4;
                if ((SCREEN_WIDTH - ((columnWidth[0] + columnWidth[1] + columnWidth[2] + columnWidth[3] + columnWidth[4]) + (hasScrollbar ? 5 : 0))) / 6 <= 0) {
                    columnWidth[3] = SCREEN_WIDTH - ((columnWidth[0] + columnWidth[1] + columnWidth[2] + columnWidth[4]) + (hasScrollbar ? 5 : 0) + 6);
                }
                columnX = new int[5];
                columnX[0] = 0;
                columnX[1] = columnX[0] + columnWidth[0];
                columnX[2] = columnX[1] + columnWidth[1];
                columnX[3] = columnX[2] + columnWidth[2];
                // The score column is pinned to the right edge, and the name column takes the
                // remaining width up to it, minus the bar gap.
                columnX[4] = SCREEN_WIDTH - columnWidth[4];
                columnWidth[3] = (columnX[4] - barGap) - columnX[3];
                labelScroll[0] = columnWidth[3];
                labelScroll[1] = measureWidth(menuLabels[careerRank][0]);
                labelScroll[3] = 0;
                labelScroll[2] = -1;
                labelScroll[4] = 25;
                scrollBarX = columnX[4] + columnWidth[4] + 4;
                scrollBarHeight = (SCREEN_HEIGHT - captionHeight - glyphHeight(menuData, 5) * 2) - 4;
                scrollBarY = listY + 4;
                // innerY here is only the centring offset, which renderFrame adds to listY.
                innerY = listHeight - rowHeight * visibleRows >> 1;
                break;

            case 7:
                startLoading(6);
                panelImage = Assets.getImage(0x20003);
                advanceLoadingBar();
                arrowImage = Assets.getImage(65571);
                advanceLoadingBar();
                panelData = Assets.getData(0x20004);
                advanceLoadingBar();
                iconImage = Assets.getImage(0x20022);
                iconBytes = Assets.getData(0x20021);
                captionY = 0;
                listY = captionHeight;
                listHeight = SCREEN_HEIGHT - listY;
                // The gauge is the start piece, the middle piece and the end piece laid end to
                // end.
                barLength = (glyphWidth(panelData, 10) + glyphWidth(panelData, 1)) + glyphWidth(panelData, 12);
                markerSpan = barLength + glyphWidth(panelData, 12);
                resultFrame = -1;
                belowBest = false;
                // Rating from the score relative to the gauge length, in steps of 20 percent; with
                // raceScore 100 and barLength 80 it is 125 / 20 = 6 before the clamp.
                ratingIndex = (raceScore * 100 / barLength) / 20;
                if (ratingIndex >= splitLines(73).length) {
                    ratingIndex = splitLines(73).length - 1;
                }
                timeText = formatTime(raceTime, true);
                shownBest = levelScores[levelIndex];
                advanceLoadingBar();
                selectFont(2);
                labelX[0] = SCREEN_WIDTH - measureWidth(loadLine(73, ratingIndex));
                String limitText = formatTime(levelTimeLimits[levelIndex], false);
                // Both times are zero-padded "mm:ss:hh" strings, so comparing the strings compares
                // the times. A beaten par or an item already found makes room for the item sprite
                // beside the rating.
                if (itemsFound[levelIndex] || timeText.compareTo(limitText) <= 0) {
                    labelX[0] -= glyphWidth(panelData, 20) - 8;
                }
                labelX[0] >>= 1;
                labelX[1] = SCREEN_WIDTH - measureWidth(timeText) >> 1;
                labelX[2] = SCREEN_WIDTH - ((measureWidth(loadLine(97, 0)) + 4 + glyphWidth(iconData, 6)) - 3 + measureWidth(padNumber(shownBest))) >> 1;
                labelX[3] = (labelX[0] - 8) + measureWidth(loadLine(73, ratingIndex));
                labelX[4] = labelX[1] + measureWidth(timeText);
                labelX[5] = labelX[2] + 4 + measureWidth(loadLine(97, 0));
                for (int i6 = 0; i6 < 3; i6++) {
                    // Medals already held show steadily, and the others wait at -1 until the count
                    // reaches them.
                    if (levelRanks[levelIndex] < i6 + 1) {
                        starBlink[i6] = -1;
                    } else {
                        starBlink[i6] = 0;
                    }
                }

                introOffset = SCREEN_WIDTH;
                advanceLoadingBar();
                // When the item was found earlier, its bonus is added to the score shown and the
                // count starts from it.
                if (itemsFound[levelIndex]) {
                    animScore = levelBonuses[levelIndex];
                    // Item 7 adds 50 for each set bit among the low 10 bits of tokensFound, at most 500.
                    if (levelIndex == 7) {
                        short bits = tokensFound;
                        for (int l7 = 0; l7 < 10; l7++) {
                            if ((bits & 1) == 1) {
                                animScore += 50;
                            }
                            bits >>= 1;
                        }

                    }
                    raceScore += animScore;
                }
                // belowBest tells the results keys whether a retry is offered instead of the
                // career table.
                if (levelScores[levelIndex] > raceScore) {
                    belowBest = true;
                }
                scoreVisible = true;
                bestVisible = true;
                timeVisible = true;
                // paused makes renderFrame draw the results panel.
                paused = true;
                advanceLoadingBar();
                finishLoading();
                break;

            case 6:
                // The sound question fills the screen width minus 4 pixels at each side.
                innerWidth = SCREEN_WIDTH - 8;
                innerX = 4;
                break;

            case 12:
                rowHeight = fontHeight + 4;
                captionY = 0;
                captionHeight = rowHeight;
                listY = captionHeight;
                listHeight = SCREEN_HEIGHT - listY;
                cursorTop = 0;
                // The awards page: column 0 holds the text lines, and columns 1 to 4 start the
                // centred rows of six medals, five medals, five tokens and five items.
                columnWidth = new int[4];
                columnWidth[0] = SCREEN_WIDTH - 8;
                columnWidth[1] = glyphWidth(iconData, 2) + 4;
                columnWidth[2] = glyphWidth(iconData, 8) + 4;
                columnWidth[3] = glyphWidth(iconData, 7) + 4;
                columnX = new int[5];
                columnX[0] = 4;
                // innerHeight adds up the three title rows and the two icon rows of each group.
                // When the total is taller than the list, cursorTop scrolls it in pixels with a
                // scrollbar.
                innerHeight = rowHeight + 4 << 1;
                columnX[1] = SCREEN_WIDTH - columnWidth[1] * 6 >> 1;
                columnX[2] = SCREEN_WIDTH - columnWidth[1] * 5 >> 1;
                innerHeight += glyphHeight(iconData, 2) << 1;
                columnX[3] = SCREEN_WIDTH - columnWidth[2] * 5 >> 1;
                innerHeight += glyphHeight(iconData, 8) << 1;
                innerHeight += rowHeight + 4;
                columnX[4] = SCREEN_WIDTH - columnWidth[3] * 5 >> 1;
                innerHeight += glyphHeight(iconData, 7) << 1;
                innerY = (listHeight - innerHeight >> 1) + listY;
                if (innerHeight > listHeight) {
                    scrollBarX = SCREEN_WIDTH - 6 - 4;
                    scrollBarHeight = listHeight - 8;
                    scrollBarY = listY + 4;
                    hasScrollbar = true;
                    innerY = listY + 4;
                }
                break;
        }
        // A first row past the end of the list falls back to row 0.
        if (menuLabels != null && cursorIndex >= menuLabels.length) {
            cursorIndex = 0;
        }
        menuActive = true;
        menuDirty = true;
    }


	/**
	 * Returns a single empty line when no caption icon is set, so the caption takes one line.
	 * Otherwise the caption is wrapped to the width left beside the icon.
	 */
	private String[] wrapCaption() {

		String[] lines = { "" };
		int availableWidth = SCREEN_WIDTH - captionX - 4;

		if(captionIcon != 0){

			int scrollBarHeight = availableWidth - (glyphWidth(menuData, captionIcon) - 4);
			lines = wrapText(this.captionText, scrollBarHeight);
		}
		
		return lines;
	}


	/**
	 * Leaves no active menu and layout 0, which updateMenu reads as "return control to the flow".
	 */
	private void resetMenu() {
		
		menuActive = false;
		headerImage = null;
		headerHeight = 0;
		clearMenu();
		resetLayout();
		menuDirty = false;
		cursorRowDirty = false;
		layoutMode = 0;
		
	}


	/**
	 * Reads the keys for the current layout and returns true when pendingCommand should run. Some
	 * layouts act directly instead, and layouts 0 and 13 hand control back to the flow.
	 */
	private boolean updateMenu() {

		// Local copies let key repeat pretend a key was released without touching the real
		// previous values.
		int keyY 	= this.inputY;
		int prevKeyY		= this.prevInputY;
		int keyX 		= this.inputX;
		int prevKeyX		= this.prevInputX;

		// these keypad digits ignore the direction keys
		if(inputCode == 7 || inputCode == 9 || inputCode == 1 || inputCode == 3) {
			keyY = 0;
			keyX = 0;
			prevKeyY = 0;
			prevKeyX = 0;
		}

		// a key held for more than 6 frames repeats
		if(keyY == 0) {
			repeatTimerY = 0;
		} else if(keyY == prevKeyY && ++repeatTimerY > 6){
			prevKeyY = 0;
			repeatTimerY--;
		}
		
		if(keyX == 0){
			repeatTimerX = 0;
		}else if(keyX == prevKeyX && ++repeatTimerX > 6){
			prevKeyX = 0;
			repeatTimerX--;
		}
		
		// A state change asked for by a command is cleared on the next menu tick.
		screenChanged = false;

		// Exit is handled before the mode switch, so the switch below runs on the screen that
		// playMusic left behind.
		if (musicRestartPending) {
			stopMusic();
			playMusic(65551, -1);
			musicRestartPending = false;
		}
		
		switch (layoutMode) {

			case 0:
			case 13:
				// These layouts have no menu input, so the next tick runs updateFlow.
				m_state = 0;
				break;

			case 1:
			case 9: {
	
				menuDirty = false;
			
				// Moving down stops at the last row and moving up at the first. On the first-start
				// list the language is switched at once, so the rows show in it.
				if(keyY > 0 && prevKeyY == 0 && cursorIndex < (menuLabels.length-1)) {
					cursorIndex++;
					menuDirty = true;
					if(currentScreen == 15) {	
						Assets.selectLanguage(cursorIndex);
					}
				}else if(keyY < 0 && prevKeyY == 0 && cursorIndex > 0) {
					cursorIndex--;
					menuDirty = true;
					if(currentScreen == 15) {	
						Assets.selectLanguage(cursorIndex);
					}
				}
				
				// A new row starts its label scroll from the left with the usual pause.
				if(menuDirty) {
					labelScroll[1] 	= measureWidth(menuLabels[cursorIndex][0]);
					labelScroll[3] 	= 0;
					labelScroll[2] 	= -1;
					labelScroll[4] = 25;
				}
				
				menuDirty |= oscillate(labelScroll, false);
				
				// The view follows the cursor by one row at a time.
				if(cursorTop > cursorIndex) {
					cursorTop = cursorIndex;
				} else if(cursorTop < cursorIndex-visibleRows+1) {
					cursorTop = (cursorIndex-visibleRows+1);
				}

				// Left and right cycle through the options of an entry that has more than one;
				// index 2 of menuEntries is the selected option and wraps at both ends. Returning
				// true hands pendingCommand to the caller.
				if(keyX != 0 && prevKeyX == 0 && menuLabels[this.cursorIndex].length > 1) {
					menuEntries[this.cursorIndex][2] += keyX;
					
					if(menuEntries[this.cursorIndex][2] < 0){
						menuEntries[this.cursorIndex][2] = menuLabels[cursorIndex].length-1;
					} else if(menuEntries[cursorIndex][2] == menuLabels[cursorIndex].length){
						menuEntries[cursorIndex][2] = 0;
					}

					pendingCommand =  menuEntries[cursorIndex][1];
					menuDirty = true;
					
					return true;
				}

				if (fireKey > 0 && prevFireKey  == 0) {
					
					// Fire also steps the option, so a two-state row flips. The sound row goes
					// from 1 to 2, wraps to 0, and command 6 then turns sound off.
					menuEntries[cursorIndex][2]++;
					
					if(menuEntries[this.cursorIndex][2] < 0){
						menuEntries[this.cursorIndex][2] = menuLabels[cursorIndex].length-1;
					} else if(menuEntries[cursorIndex][2] == menuLabels[cursorIndex].length){
						menuEntries[cursorIndex][2] = 0;
					}

					pendingCommand =  menuEntries[cursorIndex][1];
					menuDirty = true;
					
					if(currentScreen == 15) {
						// On the first start, the language is the chosen row.
						language = (byte)cursorIndex;
					}
					
					DCRappel.registerCommands();
					
					return true;
				}

				if(fireKey < 0 && prevFireKey == 0 ) {
					pendingCommand = backCommand;
					return true;
				}

				// A row may name its own right soft key in bits 8 to 15 of its flags; 0 shows
				// label 2.
				int rightLabelId = ((menuEntries[cursorIndex][0] >> 8) & 0xFF);
				
				this.setLabels(leftLabel, (rightLabelId > 0)? rightLabelId: 2);

				stepArrowBob();
			
				break;
			}

			case 2:

				if(fireKey > 0 && prevFireKey  == 0) {
					pendingCommand = confirmCommand;
					return true;
				}
				if(fireKey < 0 && prevFireKey == 0 ) {
					pendingCommand = backCommand;
					return true;
				}

				// Text pages scroll the view only, one line per press, between the first line and
				// the last full page.
				if(keyY < 0 && prevKeyY == 0 && cursorTop > 0) {
					cursorTop--;
					menuDirty = true;
				}
				if(keyY > 0 && prevKeyY == 0 && cursorTop < (menuLabels.length-visibleRows)) {
					cursorTop++;
					menuDirty = true;
				}
				
				break;

			case 3: {

				menuDirty = false;
				
				// New input is only read while no slide is running (labelSlideSpeed is 0) and no pick
				// timer is counting down.
				if(labelSlideSpeed == 0 && pickTimer == 0) {
				
					if(currentScreen == 22) { 
					
						// this screen wraps around at both ends
						if(keyX > 0 && prevKeyX == 0) {
							cursorIndex++;
							if(cursorIndex == menuLabels.length) {
								cursorIndex = 0;
							}
							menuDirty = true;
						}
						else if(keyX < 0 && prevKeyX == 0) {
							cursorIndex--;
							if(cursorIndex < 0) {
								cursorIndex = menuLabels.length-1;
							}
							menuDirty = true;
						}
						
					}else if(keyX > 0 && prevKeyX == 0 && cursorIndex < (menuLabels.length-1)) {
						cursorIndex++;
						menuDirty = true;
						
					} else if(keyX < 0 && prevKeyX == 0 && cursorIndex > 0) {
						cursorIndex--;
						menuDirty = true;
					}
					
					if(menuDirty) {
						
						this.selectFont(2);
						labelScroll[1] = measureWidth(menuLabels[cursorIndex][0]);
						labelScroll[3] = 0;
						labelScroll[2] 	= -1;
						labelScroll[4] = 25;
						
						// The slide starts just outside the label column on the side the key
						// points to, with only the first wrapped line's width taken into account
						// on the left.
						final int firstLineWidth = measureWidth(wrapText(menuLabels[cursorIndex][0], columnWidth[1])[0]);

						// the new entry slides in from the side of the pressed key
						if(keyX > 0) {
							labelSlideX = columnX[1] + columnWidth[1];
						}else{
							labelSlideX = columnX[1]-firstLineWidth;
						}
						
						// The slide speed is 15 pixels per frame against the key direction. The
						// slide stops once labelSlideX crosses 0 in the moving direction, and labelSlideX
						// is clamped there.
						labelSlideSpeed = -keyX*15;
					}
					
				}  else {
					
					// While the slide runs, keys are ignored and the frame is redrawn each tick.
					labelSlideX += labelSlideSpeed;
					
					if( (labelSlideSpeed < 0 && labelSlideX <= 0) || (labelSlideSpeed > 0 && labelSlideX >= 0)) {
						labelSlideX = 0;
						labelSlideSpeed = 0;
					}
					menuDirty = true;
				}

				if (fireKey > 0 && prevFireKey  == 0 && currentScreen == 18) {
				
					// Entry 2 of this screen needs all ten low bits of tokensFound set;
					// otherwise a message is shown and nothing is selected.
					if(currentScreen == 18 && cursorIndex == 2 && (tokensFound & 1023) < 1023) {
						showDialog(this.loadLine(81, 0), this.splitLines(80), 3, 0);
						dialogAction = 1;
						return false;
					}

					// The row's command is taken now but may be held until the pick timer runs out
					// or be replaced below.
					pendingCommand = menuEntries[cursorIndex][1];
				
					// At gameType 2 two picks are collected: the first starts a 2 frame timer,
					// the second a 6 frame one. When the timer runs out, the method returns true
					// further down.
					if(this.gameType == 2){
						if(firstCharacter == -1) {
							firstCharacter =  cursorIndex;
							pickTimer = 2;
						} else {
							secondCharacter = cursorIndex;
							pickTimer = 6;
						}
						return false;
					}
					// An entry whose bit is not in charactersDone is redirected to a fixed command,
					// except at gameType 3.
					if(((charactersDone & (1 << cursorIndex)) == 0) && gameType != 3) {
						// 327681 is 5 << 16 | 1, command 1 with parameter 5, which opens screen 5
						// and still records the racer in handleCommand.
						pendingCommand = 327681;
					}
					
					return true;
				} 

				if(pickTimer > 0){
					// When the timer set by a two-turn pick runs out, the held command runs.
					pickTimer--;
					if(pickTimer <=0){
						return true;
					}
				}
			
				if (fireKey < 0 && prevFireKey == 0 ) {
					pendingCommand = backCommand;
					return true;
				}

				// The carousel is redrawn every frame while its label scrolls.
				menuDirty = true;
			
				oscillate(labelScroll, true);

				break;
			}

			case 5: {

				// Fire starts the selected level through confirmCommand, and back returns to the
				// mode list.
				if(fireKey > 0 && prevFireKey  == 0) {
					pendingCommand = confirmCommand;
					return true;
				}
				if(fireKey < 0 && prevFireKey == 0 ) {
					pendingCommand = backCommand;
					return true;
				}

				menuDirty = false;
				
				// With fixedCursor the rows scroll under a fixed cursor; otherwise the cursor
				// moves and renderFrame scrolls to follow it.
				if(fixedCursor) {
					if(keyY < 0 && prevKeyY == 0 && cursorTop > 0) {
						cursorTop--;
						menuDirty = true;
					} else if( keyY > 0 && prevKeyY == 0 && cursorTop < (menuLabels.length-visibleRows)) {
						cursorTop++;
						menuDirty = true;
					}
				} else if(keyY > 0 && prevKeyY == 0 && cursorIndex < (menuLabels.length-1)) {
					cursorIndex++;
					menuDirty = true;
				} else if(keyY < 0 && prevKeyY == 0 && cursorIndex > 0) {
					cursorIndex--;
					menuDirty = true;
				}

				if(menuDirty) {
					this.selectFont(2);
					// Two extra pixels keep the label scrolling clear of the column edge.
					labelScroll[1] = measureWidth(menuLabels[cursorIndex][0])+2;
					labelScroll[3] = 0;
					labelScroll[2] 	= -1;
					labelScroll[4] = 25;
				}
				
				cursorRowDirty |= oscillate(labelScroll, false);
				cursorRowDirty |= oscillate(coinsScroll, true);
				menuDirty = true;
				
				// scroll the map so that the selected entry's point is centred
				mapTargetX = -(levelMapPoints[cursorIndex<<1] * cursorImage.getWidth() / 335) + (SCREEN_WIDTH >> 1);
				// The map stays inside the screen. A map 670 pixels wide on a 176-pixel screen is
				// kept between -494 and 0; for level 0 the target is -153 * 670 / 335 + 88 = -218.
				if(mapTargetX > 0){
					mapTargetX = 0;
				}else if(mapTargetX < -cursorImage.getWidth()+SCREEN_WIDTH){
					mapTargetX =  -cursorImage.getWidth()+SCREEN_WIDTH;
				}

				if(mapX != mapTargetX){
					// Easing: each frame covers a sixteenth of the gap, and one pixel once that
					// rounds to 0. A gap of 160 pixels first moves 10.
					int offsetDiff = (mapTargetX - mapX)>>4;
					
					if(offsetDiff == 0){
						if(mapX < mapTargetX){
							mapX++;
						}else if(mapX > mapTargetX){
							mapX--;
						}
					}
					
					mapX += (offsetDiff);
				}
				
				// The y target uses the second value of the entry's pair, scaled to the image
				// height and measured from captionHeight.
				mapTargetY = levelMapPoints[(cursorIndex<<1)+1] * cursorImage.getHeight() / 150 + captionHeight;
				// A spot above the rows keeps the map at the caption. A lower spot lifts the map
				// by the overlap.
				if(mapTargetY < innerY){
					mapTargetY = captionHeight;
				}else{
					mapTargetY = innerY-mapTargetY;
				}

				if(mapY != mapTargetY){
					int offsetDiff = (mapTargetY - mapY)>>4;
					if(offsetDiff == 0){
						if(mapY < mapTargetY){
							mapY++;
						}else if(mapY > mapTargetY){
							mapY--;
						}
					}
					mapY += offsetDiff;
				}
				
				stepArrowBob();
				break;
			}

			case 6:

				if(fireKey != 0 && prevFireKey == 0) {
					// Either key answers: a positive key turns sound on and a negative key off.
					// Volume is set from the saved level, and the app moves to its next state
					// while the flow waits at step 10.
					soundOn = fireKey > 0;
					playMusic(1, 1);
					Assets.setVolume(scaleValue(soundLevel + 1, 3, 5));
					pushState(false);
					softKeyBarColor = 4849697;
					DCRappel.setNextState(1);
				}
				break;

			case 7: {

				// Only the right key is labelled while the results animate.
				this.setLabels(0, 20);
				
				menuDirty = true; 		// update is always required because of animation
			
				// The panel slides in 10 pixels per frame.
				introOffset -= 10;
				
				if (introOffset < 0) {
					introOffset	= 0;
				}
				
				resultFrame++;

				if(resultFrame < 31) { 
					
					// Blinks on frames 4 to 7 of every 8.
					timeVisible = (resultFrame%8)>>2 == 1; 
					
					// A level whose item is already held skips the time check and goes straight to
					// counting.
					if(itemsFound[levelIndex]){
						resultFrame = 31;
						bestVisible = true;
						timeVisible = true;
					}
					
					// Frames 1 to 29 wait unless a fresh key press skips ahead to frame 30.
					if(resultFrame < 30 && (fireKey == 0 || prevFireKey != 0)){
						 break;
					}

					resultFrame = 30;
					bestVisible = true;
					timeVisible = true;
					// Frame 30 checks the par time, which may pay the item bonus and open a
					// dialog.
					checkRaceRewards();
					break;
				}

				if(animScore < raceScore) {
					
					// The score counts up 17 a frame; a score of 100 is reached in six frames,
					// with the last step clamped.
					animScore += 17;
					
					if(animScore >= raceScore){
						animScore = raceScore;
						resultFrame = 31;
					}
					if(animScore > shownBest) {
						shownBest = animScore;
					}
					// A key press jumps the count to its end.
					if(fireKey != 0 && prevFireKey  == 0){
						animScore = raceScore;

						if(shownBest < raceScore) {
							shownBest = raceScore;
						}
						resultFrame = 31;
						
						bestVisible = true;
						timeVisible = true;
					}
					break;
				}

				if(resultFrame < 61){
					// Frames up to 60 blink the score, and also the best value when the new score
					// did not beat it.
					scoreVisible = (resultFrame%8)>>2 == 1; 

					if(shownBest >= raceScore) {	
						bestVisible = (resultFrame%8)>>2 == 1; 
					}

					if(resultFrame != 60 && (fireKey == 0 || prevFireKey != 0)){
						 break;
					}
					
					// Frame 60, reached by waiting or by a key, checks the medals, stores the best
					// score and submits it.
					animScore = raceScore;
					resultFrame = 60;

					checkRaceRewards();

					scoreVisible = true;
					bestVisible = true;
					
					if(!cheatMode && !gameMIDlet.playOffline){
						gameScores[0] = raceScore/10;
						DCRappel.board.submitScore(-1, gameScores, null);
					}
					break;
				}
					
				if(characterUnlocked){
					// The character-unlock notice is shown once, and the results stay open
					// underneath it.
					showImageDialog(loadLine(62, 0), splitLines(92), iconSheet, iconData, 21, false);
					dialogAction = 1;
					characterUnlocked = false;
					break;
				}
				// unlockedLevels 1023 means levels 0..9 are all unlocked; setting bit 10 makes this
				// message show only once.
				if(unlockedLevels == 1023 && levelIndex == 9){
					showDialog(loadLine(62, 0), splitLines(109), 0, 4);
					dialogAction = 1;
					unlockedLevels |= (1 << 10);
					break;
				}
				
				// The left key is offered as a retry when the score stayed below the best, and
				// otherwise as another option.
				if(belowBest) {
					this.setLabels(19, 4);
				}else {
					this.setLabels(12, 4);
				}
				
				if (fireKey != 0 && prevFireKey == 0) {
					
					animScore = 0;
					// The next level is chosen and unlocked first, so both retry and menu routes
					// see it saved.
					final int prevLevel = levelIndex;
					levelIndex++;
					
					// bonusUnlocked is set on reaching level 10 if the characterIndex bit of bonusFlags is
					// clear. Level 10 is only kept when level 9 is cleared; otherwise, and past 10,
					// the index wraps to 0.
					if(levelIndex == 10 && (bonusFlags & (1<<characterIndex)) == 0) {
						bonusUnlocked = true;
					}
					
					if(levelIndex >= 11) {
						levelIndex = 0;
					}else if(levelIndex == 10 && !itemsFound[levelIndex-1]){
						levelIndex = 0;
					}
					
					// Whichever level comes next is unlocked, including level 0 after a wrap.
					unlockedLevels |= (1<<levelIndex);
					
					saveState();
					stopMusic();
					playMusic(65551, 0);
					// The result images are dropped and the menu graphics come back before the
					// next screen.
					releaseResultImages();
					pushState(false);
					restoreMenu(true);
					
					// The positive key goes to the map, after any pending bonus notice or
					// completion notice. The negative key either retries or opens the career
					// table.
					if(fireKey > 0) {
					
						if(bonusUnlocked) {
							enterScreen(6, 0);
							break;
						}
						
						int itemCount = 0;
						for (int i = 0; i < 10; i++) {
							if(itemsFound[i]) {
								itemCount++;
							}
						}	

						int goldCount = 0;
						for (int i = 0; i < 11; i++) {
							if(this.levelRanks[i] == 3) {
								goldCount++;
							}
						}

						// The completion notice (screen 28) shows once for all tokens, all gold
						// medals or all ten items. Each flag records whichever of the three is now
						// complete.
						if(((tokensFound & 1023) == 1023 && !tokensNoticeShown) || (goldCount == 11 && !goldNoticeShown) ||
								(itemCount == 10 && !itemsNoticeShown)) {
							goldNoticeShown = goldCount == 11;
							itemsNoticeShown = itemCount == 10;
							tokensNoticeShown = (tokensFound & 1023) == 1023;
							
							enterScreen(28, 0);
							break;
						}

						enterScreen(19, 0);
						break;
					}

					if(belowBest) {
						// A retry returns to the level just played and starts it through flow step
						// 40, since pushState already left layout 0.
						levelIndex = prevLevel;
						flowStep = 40;
						break;
					}

					enterScreen(21, 0);
				}
			
				break;
			}

			case 8:

				if (fireKey > 0 && prevFireKey  == 0) {
					if(bonusUnlocked) {
						// 393217 is 6 << 16 | 1, which opens the bonus notice (screen 6) instead
						// of the map.
						pendingCommand = 393217;
					} else {
						pendingCommand = confirmCommand;
					}
					return true;
				}
				// The career table scrolls its rows only, and the player's name scrolls inside its
				// column.
				menuDirty |= oscillate(labelScroll, false);
				
				if(fireKey < 0 && prevFireKey == 0 ) {
					pendingCommand = backCommand;
					return true;
				}
				
				if(keyY < 0 && prevKeyY == 0 && cursorTop > 0) {
					cursorTop--;
					menuDirty = true;
				}
				if (keyY > 0 && prevKeyY == 0 && cursorTop < (menuLabels.length-visibleRows)) {
					cursorTop++;
					menuDirty = true;
				}
			
				break;

			case 10:

				menuDirty = true;
				// The dividing line tilts 7 pixels a frame until it reaches half the list height.
				introOffset += 7;
		
				if(introOffset > (listHeight >> 1)) {
					introOffset = listHeight >> 1;
				}

				// Only a positive key leaves the two-turn results for the map.
				if ((fireKey != 0) && prevFireKey == 0 && fireKey > 0) { 
					stopMusic(); 
					playMusic(65551, 0); 
					releaseResultImages(); 
					pushState(false); 
					restoreMenu(true);
					enterScreen(19, 0);
				}
			
				break;

			case 11: {

				menuDirty = true;
				// The panel slides in 10 pixels a frame from the right.
				introOffset -= 10;
			
				if(introOffset < 0) {
					introOffset = 0;
					
					// resultFrame only advances once the slide has finished.
					if(++resultFrame > 1 && resultFrame < 30){
						scoreVisible = (resultFrame%8)>>2 == 1;
					}
				}
			
				if(introOffset == 0 && newBest){

					boolean growComplete = true;
				
					for(int i = 0; i < 5; i++) {
					
						if(flyerStep[i] == 0) {

							// circle around the first centre
							flyerAngle[i] = (flyerAngle[i] + 4) % 360;
							// angle * 255 / 360 converts degrees to the 256-step tables; 180
							// degrees gives 127.
							flyerX[i] = circleX + ((circleSize>>1)*cos(flyerAngle[i]*255/360)>>10);
							flyerY[i] = circleY - ((circleSize>>1)*sin(flyerAngle[i]*255/360)>>10);
						
							// A flyer only leaves the first circle at angle 180, after frame 30,
							// and while shownBest is still below raceScore; the angle moves in steps
							// of 4, so starting angles that are not multiples of 4 never hit 180.
							if(shownBest < raceScore && flyerAngle[i] == 180 && resultFrame > 30) {
								flyerStep[i]++;
							}
						
							growComplete = false;

						} else if(flyerStep[i] < 36) {

							// cubic Bezier curve over 36 steps (36^2 = 1296, 36^3 = 46656), 10 bit fixed point
							final int step = flyerStep[i];
							final long stepSq = step*step;
							final long stepCube = stepSq*step;

							final long ax = 3 * (bezierPoints[2] - bezierPoints[0]);
							final long bx = 3 * (bezierPoints[4] - bezierPoints[2]) - ax;
							final long cx = bezierPoints[6] - bezierPoints[0] - ax - bx;
							final long ay = 3 * (bezierPoints[3] - bezierPoints[1]);
							final long by = 3 * (bezierPoints[5] - bezierPoints[3]) - ay;
							final long cy = bezierPoints[7] - bezierPoints[1] - ay - by;

							// Evaluates the cubic as c*t^3 + b*t^2 + a*t with t = step/36, each
							// term shifted left by 10 before dividing so the fraction survives;
							// e.g. at step 18 the t^3 term is cx*5832*1024/46656, i.e. cx/8
							// in 10 bit fixed point.
							flyerX[i] 	= (cx * stepCube << 10) / 46656L;
							flyerX[i]	+= (bx * stepSq << 10) / 1296L;
							flyerX[i]	+= (ax * step << 10) / 36L;
							
							flyerY[i] = (cy * stepCube << 10) / 46656L; 
							flyerY[i] += (by * stepSq << 10) / 1296L; 
							flyerY[i] += (ay * step << 10) / 36L; 
							
							// Drops the 10 fractional bits and adds the start point, so step 0
							// lands on (bezierPoints[0], bezierPoints[1]) and step 36 would land
							// on (bezierPoints[6], bezierPoints[7]).
							flyerX[i] = (flyerX[i]>>10) + bezierPoints[0];
							flyerY[i] = (flyerY[i]>>10) + bezierPoints[1];
							
							flyerStep[i]++;
							
							growComplete = false;
							
							scoreVisible = true;
							resultFrame = 31;

						} else {
							
							// circle around the second centre
							flyerAngle[i] = (flyerAngle[i] - 4) % 360;

							if(flyerStep[i] == 36) {
								flyerAngle[i] = 0;
								flyerStep[i]++;
								resultFrame = 31;
							}

							flyerX[i] = circle2X + ((circle2Size>>1)*cos(flyerAngle[i]*255/360)>>10) + 10;
							flyerY[i] = circle2Y - ((circle2Size>>1)*sin(flyerAngle[i]*255/360)>>10) + 10;
						}
					}
				
					bestVisible = true;
				
					// The score only counts up once every flyer is on the second circle; it rises
					// by 17 per frame and, when it overshoots, is clamped to raceScore and recorded
					// as endlessBest.
					if(growComplete && raceScore > shownBest) {
						shownBest += 17;
						if(shownBest > raceScore) {
							shownBest = raceScore;
							endlessBest = shownBest;
							bestVisible = true;
							resultFrame = 60;
						}
					} else if(resultFrame > 60 && resultFrame < 91){
						bestVisible = (resultFrame%8)>>2 == 1;
					}
				}

				// Only a positive key leaves; the mode list opens on row 2.
				if ((fireKey != 0) && prevFireKey == 0 && fireKey > 0) { 
					stopMusic(); 
					playMusic(65551, 0); 
					releaseResultImages(); 
					pushState(false); 
					restoreMenu(true);
					enterScreen(7, 2);
				}

				break;
			}

			case 12:

				// The awards page scrolls by one pixel per press while its bottom is below the
				// screen, and back up until cursorTop returns to 0.
				if(keyY > 0 && prevKeyY == 0 && innerY + innerHeight + cursorTop > SCREEN_HEIGHT) {
					cursorTop--;
					menuDirty = true;
				}

				if(keyY < 0 && prevKeyY == 0 && cursorTop < 0) {
					cursorTop++;
					menuDirty = true;
				}

				if(fireKey > 0 && prevFireKey == 0){
					// 1245185 is 19 << 16 | 1, so fire opens the level map.
					pendingCommand  = 1245185;
					menuDirty = true;
					return true;
				}

				break;

			default:
				break;
		}

		return false;
	}


	/**
	 * Draws the up arrow above the selected row when a row exists above, the down arrow below it
	 * when a row exists below, and an icon when the row's flags carry one. Each arrow first paints
	 * over its old position with the band's own fill.
	 */
	private void drawCursorArrows(Image arrowSheet, int rowTop, int rowSpan, int bandY, int bandHeight) {
		
		// Nothing is drawn before a menu has rows.
		if(menuLabels == null)
			return;
		
		this.m_g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		
		if(cursorIndex > 0) {

			setTextBox(innerX, rowTop, innerWidth, rowSpan);

			// Layout 9 erases the arrow with plain white, layout 5 draws over the map without
			// erasing, and the others repaint the list gradient.
			if(layoutMode == 9){
				fillRectColor(0xFFFFFF, clipX, (clipY-prevArrowBob) - this.glyphHeight(menuData, 0x01), this.glyphWidth(menuData, 0x01)+5, this.glyphHeight(menuData, 0x01));
			}
			else if(layoutMode != 5){
				fillGradient(clipX, (rowTop-prevArrowBob) - this.glyphHeight(menuData, 0x01), this.glyphWidth(menuData, 0x01), this.glyphHeight(menuData, 0x01), 
						bandY, bandHeight, 0x90B9, 0x54A0);
			}

			// The up arrow is raised by the bob, and the down arrow below is lowered by the same
			// amount, so the two move apart and together.
			drawFrameOffset(arrowSheet, 0, -arrowBob - this.glyphHeight(menuData, 0x01), 1, 0, menuData);	
		}
		
		if(cursorIndex < (menuLabels.length-1) ) {

			setTextBox(innerX, rowTop+rowSpan, innerWidth, rowSpan);

			if(layoutMode == 9){
				fillRectColor(0xFFFFFF, clipX, clipY, this.glyphWidth(menuData, 0x00), this.glyphHeight(menuData, 0x00)+6);
			}
			else if(layoutMode != 5){
				fillGradient(clipX, clipY, this.glyphWidth(menuData, 0x00), this.glyphHeight(menuData, 0x00)+6, 
						bandY, bandHeight, 0x90B9, 0x54A0);				
			}
			
			drawFrameOffset(arrowSheet, 0, arrowBob, 0 , 0, menuData);
		}

		int gemFrame;
		// The top byte of the row's flags is an icon frame; 0 means no icon.
		gemFrame = menuEntries[cursorIndex][0] >> 24;

		if(gemFrame > 0) {
			setTextBox(innerX, rowTop, innerWidth, rowSpan);
			this.drawFrameOffset(menuArrowLeft, 0, 0, gemFrame, 8, menuData);	
		}
		
		// The clip is reset again because setTextBox above may have narrowed it.
		this.m_g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
	}


	/**
	 * Draws the selected row of the map list: highlight, arrows, scrolling name, and either the
	 * lock icon or the best score. Outside the two-turn match it also draws the coins line at the
	 * bottom.
	 */
	private void drawCursorRow() {
		
		final int cursorRowY = innerY + (rowHeight * (cursorIndex - cursorTop));
		
		// The highlight is an orange gradient over the name column of the selected row.
		fillGradient(columnX[1], innerY + (cursorIndex - cursorTop) * rowHeight, columnWidth[1], innerHeight, 
				innerY + (cursorIndex - cursorTop) * rowHeight, innerHeight, 16760327, 16774656);
		
		this.drawCursorArrows(menuFrame, innerY + (cursorIndex - cursorTop) * rowHeight, rowHeight, this.listY, SCREEN_HEIGHT-this.listY);
		
		this.selectFont(2);
		
		this.setTextBox(columnX[1], cursorRowY, columnWidth[1], rowHeight);
		this.drawString(menuLabels[cursorIndex][0], labelScroll[3], 0, fontColor, 28680);
		
		// Entries whose bit is not set in unlockedLevels show a lock icon instead of their second text.
		if((unlockedLevels & (1<<cursorIndex)) == 0) {
			this.setTextBox(columnX[0], cursorRowY, columnWidth[0], rowHeight);
			this.drawFrameOffset(iconSheet, 0, 0, 3, 8, iconData);
		}
		else {
			this.setTextBox(columnX[3], cursorRowY, columnWidth[3], rowHeight);
			this.drawString(menuLabels[cursorIndex][1], -1, 0, fontColor, 9);
		}

		if(gameType != 2){

			selectFont(2);
			
			if(scrollEnabled){
				scrollEnabled = false;
				fillGradient(0, (SCREEN_HEIGHT-rowHeight)+2+1, SCREEN_WIDTH, rowHeight, 
						listY, listHeight, 0x90B9, 0x54A0);
			}

			// A one-pixel line separates the coins strip from the rows.
			fillRectColor(4872540, 0, SCREEN_HEIGHT-rowHeight+4+0, SCREEN_WIDTH, 1);
			
			setTextBox(0, (SCREEN_HEIGHT-rowHeight)+2+1, SCREEN_WIDTH, rowHeight);
			// The coins line scrolls by coinsScroll when it is wider than the screen.
			drawString(loadLine(76, 0) + " " + coins, coinsScroll[3], 0, fontColor, 4104);
		}
	}


    /**
     * Draws one frame. Each call advances paintCount. When menuDirty is false, only the selection
     * row and cursor row are refreshed and the method returns early. When it is true, menuDirty
     * is cleared and the whole screen is redrawn, so one request gives exactly one full redraw.
     */
    private void renderFrame() {
        paintCount++;
        if (!menuDirty) {
            // No full redraw pending: only refresh the selection row if needed.
            if (arrowsDirty) {
                arrowsDirty = false;
                // The partial refresh uses menuBackground when it is loaded and falls back to
                // menuFrame otherwise. The row's y is innerY plus the cursor's offset from
                // cursorTop times rowHeight.
                drawCursorArrows(menuBackground == null ? menuFrame : menuBackground, innerY + (cursorIndex - cursorTop) * rowHeight, rowHeight, listY, SCREEN_HEIGHT - listY);
            }
            if (cursorRowDirty) {
                drawCursorRow();
                cursorRowDirty = false;
            }
            return;
        }
        // This is cleared before drawing, so later frames take the cheap path above until
        // menuDirty is set again.
        menuDirty = false;
        // The gradient is skipped in screen state 3 and while flowStep is exactly 42. Those
        // frames keep whatever was drawn before underneath.
        if (currentScreen != 3 && flowStep != 42) {
            // Vertical gradient background
            int topColor = 0x392BA;
            int bottomColor = 0xFFFFFF;
            if (screenParam == 5 || screenParam == 6) {
                topColor = 0x49006C;
                bottomColor = 0x99008E;
            }
            for (int row = 0; row < SCREEN_HEIGHT; row++) {
                // Each row blends the two colours by its position in 256ths; row 0 gets the top
                // colour.
                fillRectColor(blendColor(topColor, bottomColor, (row << 8) / SCREEN_HEIGHT), 0, row, SCREEN_WIDTH, 1);
            }
        }
        // Layouts 5 and 6 cover the title image, so it is not drawn under them.
        if (screenParam != 5 && screenParam != 6 && titleImage != null) {
            drawImageAt(titleImage, titleImageX, titleImageY);
        }
        switch (layoutMode) {
            case 1:
            case 0x0D:
                if (layoutMode == 0x0D) {
                    // The title spins two rings of wedges, an outer light blue one across the half
                    // width and an inner white one at five thirteenths of the width.
                    rotateRing();
                    drawRing(0xC7F4FF, SCREEN_WIDTH >> 1, SCREEN_HEIGHT >> 1, SCREEN_WIDTH >> 1);
                    drawRing(0xFFFFFF, SCREEN_WIDTH >> 1, SCREEN_HEIGHT >> 1, SCREEN_WIDTH * 5 / 13);
                    if (titleImage != null) {
                        drawImageAt(titleImage, titleImageX, titleImageY);
                    }
                    switch (introPhase) {
                        case 0:
                            advanceWipe();
                            drawWipe();
                            break;

                        case 1:
                            // Once the wipe ends, the logo sits centred and bobs one step every
                            // second tick.
                            titleImageY = SCREEN_HEIGHT - titleImage.getHeight() >> 1;
                            if (tickCount % 2 == 0) bobPhase++;
                            // bounceOffsets is always read modulo 18, so it needs at least 18
                            // entries.
                            titleImageY -= bounceOffsets[bobPhase % 18];
                            break;

                        case 2:
                            titleImageX = SCREEN_WIDTH - titleImage.getWidth() >> 1;
                            // The target is (60 - h - 16) >> 1; for example, h = 20 gives 12. The
                            // logo rises 4 pixels per frame. On reaching or passing the target it
                            // is snapped to it exactly and flowStep is set to 20, so this
                            // happens only once.
                            if (titleImageY > (60 - titleImage.getHeight() - 16 >> 1)) {
                                titleImageY -= 4;
                                if (titleImageY <= (60 - titleImage.getHeight() - 16 >> 1)) {
                                    titleImageY = 60 - titleImage.getHeight() - 16 >> 1;
                                    flowStep = 20;
                                }
                            }
                            break;

                        default:
                            break;
                    }
                    // The prompt glyph at the bottom-left bobs with tickCount.
                    setTextBox(4, SCREEN_HEIGHT - glyphHeight(menuData, 0) - bounceOffsets[tickCount % 18], glyphWidth(menuData, 0), glyphHeight(menuData, 0));
                    drawFrameOffset(menuBackground, 0, 0, 0, 0, menuData);
                } else {
                    if (titleImage != null) {
                        drawImageAt(titleImage, SCREEN_WIDTH - titleImage.getWidth() >> 1, 60 - titleImage.getHeight() - 16 >> 1);
                    }
                    // Plain lists draw the header logo and a gradient panel behind the rows.
                    drawPanel(listY, SCREEN_HEIGHT - listY, 0x90B9, 0x4F486D, 0x4F486D, 0x54A0);
                    if (hasScrollbar) {
                        drawScrollBar(cursorIndex, menuLabels.length - 1, scrollBarX, scrollBarY, scrollBarHeight, menuLabels.length);
                    }
                }
                break;

            case 2:
            case 3:
            case 5:
                if (captionY != 0 && titleImage != null) {
                    drawImageAt(titleImage, SCREEN_WIDTH - titleImage.getWidth() >> 1, 60 - titleImage.getHeight() - 16 >> 1);
                }
                break;

            case 9:
                // Layout 9 draws its rows on white.
                fillRectColor(0xFFFFFF, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                break;
        }
        if (captionText != null) {
            // The caption band is drawn in its own colours with the large white font.
            drawPanel(captionY, captionHeight, 0x710032, 0x4A0021, 0x4A0021, 0xCF0031);
            selectFont(2);
            setTextBox(captionX, captionY, SCREEN_WIDTH, captionHeight);
            int iconOffset = 0;
            if (captionIcon != 0) {
                String[] lines;
                // A single wrapped line keeps the icon on the text line. For more lines, the icon
                // is lowered by half the box height left over after fontHeight times the line
                // count.
                if ((lines = wrapCaption()).length == 1) {
                    drawFrameOffset(menuFrame, -2 - (measureWidth(lines[0]) >> 1), 0, captionIcon, 10, menuData);
                } else {
                    drawFrameOffset(menuFrame, -2 - (measureWidth(lines[0]) >> 1), clipHeight - fontHeight * lines.length + 4 >> 1, captionIcon, 0x1002, menuData);
                }
                // The text is shifted right by half the icon width.
                iconOffset = -2 + (glyphWidth(menuData, captionIcon) >> 1);
            }
            int availWidth = SCREEN_WIDTH - iconOffset;
            drawLines(
                wrapText(captionText, availWidth),
                iconOffset,
                0,
                fontColor,
                0x100A
            );
        }
        switch (layoutMode) {
            case 1:
            case 9:
                if (layoutMode == 9) {
                    // Layout 9 marks the selected row with a flat orange band, and the other list
                    // layouts use a gradient.
                    drawPanel(innerY + (cursorIndex - cursorTop) * rowHeight, innerHeight, 0xFFBE07, 0xFFBE07, 0xFFBE07, 0xFFBE07);
                    drawCursorArrows(menuBackground, innerY + (cursorIndex - cursorTop) * rowHeight, rowHeight, listY, SCREEN_HEIGHT - listY);
                } else {
                    drawPanel(innerY + (cursorIndex - cursorTop) * rowHeight, innerHeight, 0xFFBE07, 0xBEC134, 0xBC3717, 0xFFF600);
                    drawCursorArrows(menuFrame, innerY + (cursorIndex - cursorTop) * rowHeight, rowHeight, listY, SCREEN_HEIGHT - listY);
                }
                for (int row = 0; row < visibleRows; row++) {
                    // Rows outside the list are skipped; that can only happen while cursorTop is
                    // out of step.
                    if (cursorTop + row >= 0 && cursorTop + row < menuLabels.length) {
                        int rowY = row * rowHeight;
                        // Flags 0x7008: vertical centring (8), skip and clip to the row (0x6000)
                        // and an outline (0x1000). Layout 9 adds centring across (2) and uses the
                        // whole width.
                        int flags = 0x7008;
                        if (layoutMode == 9) {
                            selectFont(5);
                            flags = 0x700A;
                            setTextBox(0, innerY + rowY, SCREEN_WIDTH, innerHeight);
                        } else {
                            selectFont(2);
                            setTextBox(innerX + 16 + 4, innerY + rowY, innerWidth, innerHeight);
                        }
                        if (cursorTop + row == cursorIndex) {
                            // menuEntries[i][2] chooses which string of menuLabels[i] is shown as
                            // the label. The selected row is further indented by labelScroll[3].
                            drawString(menuLabels[cursorTop + row][menuEntries[cursorTop + row][2]], labelScroll[3] + 1, 0, fontColor, flags);
                        } else {
                            drawString(menuLabels[cursorTop + row][menuEntries[cursorTop + row][2]], 1, 0, fontColor, flags);
                        }
                    }
                }
                if (hasScrollbar) {
                    drawScrollBar(cursorIndex, menuLabels.length - 1, scrollBarX, scrollBarY, scrollBarHeight, menuLabels.length);
                }
                break;

            case 2:
                // The text page panel, with the grey font for the lines.
                drawPanel(listY, listHeight, 0x90B9, 0x4F486D, 0x4F486D, 0x54A0);
                setTextBox(innerX, innerY, innerWidth, innerHeight);
                selectFont(4);
                for (int row = 0; row < visibleRows; row++) {
                    // In screen state 20, unless gameType is 2, the row at index 1 shows icon 6
                    // followed by the text of the next entry (cursorTop + row + 1).
                    if (currentScreen == 20) {
                        if (gameType == 2) {
                            drawString(menuLabels[cursorTop + row][menuEntries[cursorTop + row][2]], 0, row * rowHeight, fontColor, 2);
                        } else if (cursorTop + row == 1) {
                            drawFrameOffset(iconSheet, -(glyphWidth(iconData, 6) >> 1), row * rowHeight, 6, 2, iconData);
                            drawString(menuLabels[cursorTop + row + 1][menuEntries[cursorTop + row + 1][2]], glyphWidth(iconData, 6) >> 1, row * rowHeight, fontColor, 0x1002);
                        } else {
                            drawString(menuLabels[cursorTop + row][menuEntries[cursorTop + row][2]], 0, row * rowHeight, fontColor, 0x1002);
                        }
                    } else {
                        String text;
                        if (!(text = menuLabels[cursorTop + row][menuEntries[cursorTop + row][2]]).equals("_")) {
                            // A row of "_" is left blank. A single-row page is centred across.
                            drawString(menuLabels[cursorTop + row][menuEntries[cursorTop + row][2]], 1, row * rowHeight, fontColor, (visibleRows == 1 ? 2 : 0) | 0x1000);
                        }
                    }
                }
                if (hasScrollbar) {
                    // The scrollbar follows the first visible line, since text pages have no
                    // cursor.
                    drawScrollBar(cursorTop, menuLabels.length - visibleRows, scrollBarX, scrollBarY, scrollBarHeight, menuLabels.length);
                }
                break;

            case 3: {
                selectFont(2);
                // The carousel draws its panel under the framed racer or item, the two arrows, the
                // label and any description.
                drawPanel(listY, SCREEN_HEIGHT - listY, 0x90B9, 0x4F486D, 0x4F486D, 0x54A0);
                int baseY = 0;
                if (currentScreen == 18) {
                    // This local shadows the field. With cursor 2 and the ten low bits of
                    // tokensFound not all set, banner cell 3 is shown instead of cell 2.
                    int portraitCell = this.cursorIndex;
                    if (this.cursorIndex == 2 && (tokensFound & 1023) < 1023) {
                        portraitCell = 3;
                    }
                    // cursorImage is treated as a horizontal strip of four equal cells, so each
                    // cell is a quarter of the width.
                    int cellW = cursorImage.getWidth() >> 2;
                    int height = cursorImage.getHeight();
                    int cellX = SCREEN_WIDTH - cellW >> 1;
                    int cellY = listY + (listHeight - height >> 1);
                    if (gameType == 2) {
                        cellY += rowHeight + 12;
                    }
                    // The frame is centred on the racer cell, and baseY is its top for placing the
                    // label below.
                    baseY = cellY - (arrowImage.getHeight() - height >> 1);
                    drawImageAt(arrowImage, cellX - (arrowImage.getWidth() - cellW >> 1), baseY);
                    // While pickTimer is positive, a white disc replaces the cell. This happens
                    // if the timer is at least 3, or if secondCharacter is -1 or lower.
                    if (pickTimer > 0 && (pickTimer >= 3 || secondCharacter <= -1)) {
                        m_g.setColor(0xFFFFFF);
                        m_g.fillArc(cellX, cellY, cellW, cellW, 0, 360);
                    } else {
                        drawImageClipped(cursorImage, cellW * portraitCell, 0, cellW, height, cellX, cellY);
                    }
                    if (gameType == 2) {
                        setTextBox(4, listY + 4, glyphWidth(iconData, 19), glyphHeight(iconData, 19));
                        if (firstCharacter == -1) {
                            drawFrameOffset(iconSheet, 0, 0, 19 + this.cursorIndex, 0, iconData);
                            // This is a blink of 10 frames on and 10 frames off, based on paintCount.
                            if (paintCount % 20 < 10) {
                                m_g.setColor(0xFFFFFF);
                                m_g.drawRect(clipX - 1, clipY - 1, clipWidth + 1, clipHeight + 1);
                                setTextBox(8 + glyphWidth(iconData, 19), clipY + rowHeight, SCREEN_WIDTH, clipHeight);
                                drawString("?", 0, 0, fontColor, 0);
                                // clipY is a field. Lowering it here moves the label lines drawn
                                // next, and the change stays after this frame.
                                clipY -= rowHeight;
                            }

                            setTextBox(8 + glyphWidth(iconData, 19), clipY, SCREEN_WIDTH, clipHeight);
                            drawString(loadLine(84, 0) + " 1: ", 0, 0, fontColor, 0);
                        } else {
                            drawFrameOffset(iconSheet, 0, 0, 19 + firstCharacter, 0, iconData);
                            setTextBox(8 + glyphWidth(iconData, 19), clipY, SCREEN_WIDTH, clipHeight);
                            drawString(loadLine(84, 0) + " 1: ", 0, 0, fontColor, 0);
                            setTextBox(8 + glyphWidth(iconData, 19), clipY + rowHeight, SCREEN_WIDTH, clipHeight);
                            drawString(loadLine(79, firstCharacter), 0, 0, fontColor, 0);
                            clipY -= rowHeight;
                        }

                        // The second slot is placed two rows plus 4 pixels below the current clipY,
                        // so it depends on the adjustments made above.
                        setTextBox(4, clipY + (rowHeight << 1) + 4, glyphWidth(iconData, 19), glyphHeight(iconData, 19));
                        if (secondCharacter == -1 && firstCharacter == -1) {
                            fillRectColor(0, clipX, clipY, clipWidth, clipHeight);
                            drawString("?", 0, 0, fontColor, 10);
                            setTextBox(8 + glyphWidth(iconData, 19), clipY, SCREEN_WIDTH, clipHeight);
                            drawString(loadLine(84, 0) + " 2:", 0, 0, fontColor, 0);
                        } else if (secondCharacter == -1) {
                            drawFrameOffset(iconSheet, 0, 0, 19 + this.cursorIndex, 0, iconData);
                            if (paintCount % 20 < 10) {
                                m_g.setColor(0xFFFFFF);
                                m_g.drawRect(clipX - 1, clipY - 1, clipWidth + 1, clipHeight + 1);
                                setTextBox(8 + glyphWidth(iconData, 19), clipY + rowHeight, SCREEN_WIDTH, clipHeight);
                                drawString(" ?", 0, 0, fontColor, 0);
                                clipY -= rowHeight;
                            }

                            setTextBox(8 + glyphWidth(iconData, 19), clipY, SCREEN_WIDTH, clipHeight);
                            drawString(loadLine(84, 0) + " 2: ", 0, 0, fontColor, 0);
                        } else {
                            drawFrameOffset(iconSheet, 0, 0, 19 + secondCharacter, 0, iconData);
                            setTextBox(8 + glyphWidth(iconData, 19), clipY, SCREEN_WIDTH, clipHeight);
                            drawString(loadLine(84, 0) + " 2: ", 0, 0, fontColor, 0);
                            setTextBox(8 + glyphWidth(iconData, 19), clipY + rowHeight, SCREEN_WIDTH, clipHeight);
                            drawString(loadLine(79, secondCharacter), 0, 0, fontColor, 0);
                        }
                    }
                }
                if (currentScreen == 22) {
                    // The item screen shows the item picture inside the frame when it is found,
                    // and otherwise a placeholder frame 13, both sliding with the label.
                    baseY = innerY;
                    drawImageAt(arrowImage, SCREEN_WIDTH - arrowImage.getWidth() >> 1, baseY);
                    setTextBox(-glyphOffsetX(panelData, 20), baseY, SCREEN_WIDTH, arrowImage.getHeight());
                    if (itemsFound[cursorIndex]) {
                        drawFrameOffset(panelImage, labelSlideX, -glyphOffsetY(panelData, 20 + this.cursorIndex), 20 + this.cursorIndex, 10, panelData);
                    } else {
                        drawFrameOffset(panelImage, labelSlideX - glyphWidth(panelData, 13) / 3, -glyphOffsetY(panelData, 13), 13, 10, panelData);
                    }
                }
                // The label row sits five sixths of the way down the frame, 4 pixels higher on the
                // item screen.
                int lineY = baseY + arrowImage.getHeight() * 5 / 6;
                if (currentScreen == 22) {
                    lineY -= 4;
                }
                // The item screen wraps around, so it always shows both arrows.
                if (cursorIndex > 0 || currentScreen == 22) {
                    setTextBox(columnX[0], lineY, columnWidth[0], rowHeight);
                    drawFrameOffset(menuFrame, bounceOffsets[paintCount % 18], 0, 2, 10, menuData);
                }
                if (cursorIndex < menuLabels.length - 1 || currentScreen == 22) {
                    setTextBox(columnX[2], lineY, columnWidth[2], rowHeight);
                    drawFrameOffset(menuFrame, -bounceOffsets[paintCount % 18], 0, 3, 10, menuData);
                }
                setTextBox(columnX[1], lineY, columnWidth[1], rowHeight);
                // The label scrolls inside its column when too wide.
                drawString(menuLabels[cursorIndex][0], labelScroll[3], 0, fontColor, 0x6008);
                int descY = lineY + rowHeight;
                // A second string in the entry is optional. It is wrapped to SCREEN_WIDTH - 8 and
                // laid out one rowHeight per line below the title.
                if (menuLabels[cursorIndex].length > 1) {
                    String[] lines = wrapText(menuLabels[cursorIndex][1], SCREEN_WIDTH - 8);
                    for (int li = 0; li < lines.length; li++) {
                        setTextBox(0, descY, SCREEN_WIDTH - 8, rowHeight);
                        drawString(lines[li], labelSlideX, 0, fontColor, 0x600A);
                        descY += rowHeight;
                    }
                }
                break;
            }

            case 5: {
                // Keeps the cursor in view, as updateMenu does for other list layouts.
                if (!fixedCursor) {
                    if (cursorTop > cursorIndex) {
                        cursorTop = cursorIndex;
                    } else if (cursorTop < cursorIndex - visibleRows + 1) {
                        cursorTop = cursorIndex - visibleRows + 1;
                    }
                }
                drawPanel(listY, listHeight, 0x90B9, 0x4F486D, 0x4F486D, 0x54A0);
                if (cursorImage != null) {
                    // The map is drawn from mapY under the caption, shifted by mapX.
                    drawImageClipped(cursorImage, 0, captionHeight - mapY, cursorImage.getWidth(), cursorImage.getHeight(), mapX, captionHeight);
                    // levelMapPoints holds an x,y pair for each index, given on a 335 by 150 reference
                    // and scaled to the image's real size.
                    int markerX = levelMapPoints[cursorIndex << 1] * cursorImage.getWidth() / 335 + mapX;
                    int markerY = levelMapPoints[(cursorIndex << 1) + 1] * cursorImage.getHeight() / 150 + mapY;
                    m_g.setColor(0xFFDF00);
                    // The marker rings grow by one pixel every four paints over a cycle of five.
                    int pulse = (paintCount >> 2) % 5;
                    m_g.drawArc(markerX - 5 - pulse, markerY - 5 - pulse, 10 + (pulse << 1), 10 + (pulse << 1), 0, 360);
                    m_g.setColor(0x400000);
                    m_g.drawArc(markerX - 4 - pulse, markerY - 4 - pulse, 8 + (pulse << 1), 8 + (pulse << 1), 0, 360);
                    m_g.drawArc(markerX - 6 - pulse, markerY - 6 - pulse, 12 + (pulse << 1), 12 + (pulse << 1), 0, 360);
                }
                int rowY = innerY;
                for (int row = 0; row < visibleRows; row++) {
                    if (row + cursorTop == cursorIndex) {
                        drawPanel(innerY + (cursorIndex - cursorTop) * rowHeight, innerHeight, 0xFFBE07, 0xBEC134, 0xBC3717, 0xFFF600);
                        drawCursorRow();
                    } else {
                        selectFont(4);
                        // unlockedLevels holds one bit per entry (1 << index). With the bit clear, the
                        // row uses soft-key style 3 and the second column is not drawn.
                        if ((unlockedLevels & (1 << row + cursorTop)) == 0) {
                            selectFont(3);
                        }
                        setTextBox(columnX[1], rowY, columnWidth[1], rowHeight);
                        drawString(menuLabels[cursorTop + row][menuEntries[cursorTop + row][2]], 0, 0, fontColor, 0x7008);
                        if ((unlockedLevels & (1 << row + cursorTop)) != 0) {
                            setTextBox(columnX[3], rowY, columnWidth[3], rowHeight);
                            drawString(menuLabels[cursorTop + row][1], -1, 0, fontColor, 9);
                        }
                    }
                    // The medal column shows frames 9 to 11 for one to three medals, and icon 6
                    // for a playable level without medals.
                    if (gameType != 2) {
                        setTextBox(columnX[2], rowY, columnWidth[2], rowHeight);
                        if (levelRanks[row + cursorTop] > 0) {
                            byte stars = levelRanks[row + cursorTop];
                            drawFrameOffset(iconSheet, 0, 0, (stars - 1) + 9, 10, iconData);
                        } else if ((unlockedLevels & (1 << row + cursorTop)) != 0) {
                            drawFrameOffset(iconSheet, 0, 0, 6, 10, iconData);
                        }
                    }
                    // Each bit of tokensFound marks one level for icon 8. Both this and the stars are
                    // hidden at gameType 2.
                    if (gameType != 2 && (tokensFound & (1 << row + cursorTop)) == (1 << row + cursorTop)) {
                        setTextBox(columnX[4], rowY, columnWidth[3], rowHeight);
                        drawFrameOffset(iconSheet, 0, 0, 8, 8, iconData);
                    }
                    rowY += rowHeight;
                }
                if (hasScrollbar) {
                    int top = cursorTop;
                    int bottom = menuLabels.length - visibleRows;
                    if (!fixedCursor) {
                        // With a moving cursor the bar follows the cursor row, and otherwise the
                        // first visible row.
                        top = cursorIndex;
                        bottom = menuLabels.length - 1;
                    }
                    drawScrollBar(top, bottom, scrollBarX, scrollBarY, scrollBarHeight, menuLabels.length);
                }
                break;
            }

            case 6: {
                // The sound question is drawn on white with the small black font.
                fillRectColor(0xFFFFFF, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                selectFont(5);
                // rowHeight and innerWidth are fields. Changing them here affects every later
                // layout that reads them.
                rowHeight = fontHeight + 4;
                innerWidth -= glyphWidth(menuData, 10);
                String[] lines = wrapText(loadLine(53, 0), innerWidth);
                setTextBox((SCREEN_WIDTH - measureWidth(lines[0]) - 4 - glyphWidth(menuData, 10)) >> 1, SCREEN_HEIGHT - (rowHeight << 1) >> 1, SCREEN_WIDTH, rowHeight << 1);
                drawFrameOffset(menuBackground, 0, 0, 10, 8, menuData);
                drawString(lines[0], glyphWidth(menuData, 10) + 4, 0, fontColor, 8);
                if (lines.length > 1) {
                    setTextBox(innerX, SCREEN_HEIGHT - (rowHeight << 1) >> 1, SCREEN_WIDTH, rowHeight << 1);
                    int nextLineY = this.rowHeight;
                    for (int line = 1; line < lines.length; line++) {
                        drawString(lines[line], 0, nextLineY, fontColor, 10);
                        nextLineY += this.rowHeight;
                    }
                }
                break;
            }

            case 7:
                captionIcon = 0;
                if (paused) {
                    // The panel is three frames laid side by side and centred, 4 pixels above the
                    // bottom. The medal markers hang above the gauge start.
                    int segW = glyphWidth(panelData, 0);
                    int startX = SCREEN_WIDTH - (glyphWidth(panelData, 0) + glyphWidth(panelData, 1) + glyphWidth(panelData, 2)) >> 1;
                    int startY = SCREEN_HEIGHT - glyphHeight(panelData, 0) - 4;
                    int starX = startX + glyphOffsetX(panelData, 10) - (glyphWidth(panelData, 61) >> 1);
                    int starY = startY + glyphOffsetY(panelData, 2) - glyphHeight(panelData, 61);
                    selectFont(2);
                    drawPanel(listY, listHeight, 0x90B9, 0x4F486D, 0x4F486D, 0x54A0);
                    drawImageAt(arrowImage, SCREEN_WIDTH - arrowImage.getWidth() >> 1, (listHeight - arrowImage.getHeight() >> 1) + 10);
                    for (int k = 0; k < 3; k++) {
                        drawSprite(panelImage, startX + segW * k, startY, k, panelData);
                    }
                    // A two-line caption moves the text block down by one row.
                    int rows = 3;
                    if (captionLines > 1) {
                        rows--;
                    }
                    setTextBox(0, (startY - glyphHeight(iconData, 19)) - (clipHeight * rows), SCREEN_WIDTH, (fontHeight << 2) + 4);
                    String raceTimeText = formatTime(raceTime, true);
                    String parTimeText = formatTime(levelTimeLimits[levelIndex], false);
                    if (itemsFound[levelIndex] || raceTimeText.compareTo(parTimeText) <= 0) {
                        int levelIndex;
                        // Level 10 has no item sprite of its own and shows level 8's.
                        if ((levelIndex = this.levelIndex) == 10) {
                            levelIndex = 8;
                        }
                        drawSprite(panelImage, labelX[3] + introOffset, (startY - glyphHeight(iconData, 19)) - fontHeight * 5 - (fontHeight >> 2), levelIndex + 20, panelData);
                    }
                    // The texts slide in from opposite sides as introOffset falls to 0.
                    drawString(loadLine(73, ratingIndex), labelX[0] - introOffset, 0, fontColor, 0x1000);
                    if(timeVisible) {
                        drawString(timeText, labelX[1] - introOffset, fontHeight, fontColor, 0x1000);
                    }
                    if(bestVisible) {
                        drawString(loadLine(0x61, 0), labelX[2] - introOffset, fontHeight << 1, fontColor, 0x1000);
                        drawFrameOffset(iconSheet, labelX[5] + introOffset, fontHeight << 1, 6, 0, iconData);
                        drawString(padNumber(shownBest), labelX[5] + glyphWidth(iconData, 6) - 3 + introOffset, fontHeight << 1, fontColor, 0x1000);
                    }
                    int barW;
                    // The gauge fill is proportional to animScore over levelMaxScores and capped at
                    // barLength. For example, 50 of 100 on an 80-pixel gauge gives 40.
                    if((barW = (animScore * barLength) / levelMaxScores[levelIndex]) > barLength) barW = barLength;
                    int barX = startX + glyphOffsetX(panelData, 10);
                    if(barW > 0) {
                        setTextBox(barX, startY, barW, glyphHeight(panelData, 10) + glyphOffsetY(panelData, 10));
                        drawFrameOffset(panelImage, -glyphOffsetX(panelData, 10), 0, 10, 24576, panelData);
                        // The middle of the gauge is drawn as whole middle-piece widths after the
                        // start piece, and the end piece sits at the filled width.
                        for (int seg = 0; seg < barW / glyphWidth(panelData, 11); seg++) {
                            drawFrameOffset(panelImage, glyphWidth(panelData, 10) + (glyphWidth(panelData, 11) * seg), 0, 11, 24576, panelData);
                        }
                        setTextBox(barX, startY, SCREEN_WIDTH, glyphHeight(panelData, 10) + glyphOffsetY(panelData, 10));
                        drawFrameOffset(panelImage, barW, 0, 12, 24576, panelData);
                    }
                    setTextBox(barX - glyphOffsetX(panelData, 10), startY, ((glyphWidth(panelData, 0) << 1) / 3), glyphHeight(panelData, 0));
                    // Spinner frames 30 to 39 cycle only while animScore is still below raceScore
                    // and resultFrame has reached 30.
                    if(animScore < raceScore && resultFrame >= 30)
                    drawSprite(panelImage, barX - glyphOffsetX(panelData, 10), startY, 30 + (resultFrame % 10), panelData);
                    if (scoreVisible) {
                        drawString(padNumber(animScore), 0, 0, fontColor, 0x100A);
                    }
                    setTextBox(barX, startY - 10, SCREEN_WIDTH, glyphHeight(panelData, 10) + glyphOffsetY(panelData, 10));
                    for (int seg = 0; seg < 3; seg++) {
                        int blink = 1;
                        if (starBlink[seg] > 0) {
                            starBlink[seg]--;
                            blink = (starBlink[seg] % 4) >> 1 == 1 ? 1 : 0;
                        }
                        // A marker lights up once the star is earned or animScore passes
                        // rankThresholds[seg] percent of levelMaxScores.
                        if (blink != 0 && (levelRanks[levelIndex] - 1 >= seg || animScore >= levelMaxScores[levelIndex] * rankThresholds[seg] / 100)) {
                            if (starBlink[seg] < 0) starBlink[seg] = 9;
                            drawSprite(panelImage, starX + markerSpan * rankThresholds[seg] / 100, starY, 62, panelData);
                            drawSprite(iconSheet, starX + markerSpan * rankThresholds[seg] / 100 + 1, starY + 1, seg, iconData);
                        } else {
                            drawSprite(panelImage, starX + markerSpan * rankThresholds[seg] / 100, starY, 61, panelData);
                        }
                    }
                }
                break;

            case 8: {
                selectFont(2);
                drawPanel(listY, listHeight, 0x90B9, 0x4F486D, 0x4F486D, 0x54A0);
                // The player's row is highlighted only while it is between the caption and the
                // bottom of the screen.
                if ((listY + (careerRank - cursorTop) * rowHeight) + innerY + (innerHeight) < SCREEN_HEIGHT && (listY + (careerRank - cursorTop) * rowHeight) + 4 > captionY + captionHeight) {
                    drawPanel(listY + (careerRank - cursorTop) * rowHeight + innerY, rowHeight, 0xFFBE07, 0xBEC134, 0xBC3717, 0xFFF600);
                }
                int rowY = listY + innerY;
                for (int row = 0; row < visibleRows; row++) {
                    // On the player row, icon 4 or 5 is shown depending on whether prevCareerRank exceeds
                    // careerRank. Nothing is shown when they are equal.
                    if (prevCareerRank != careerRank && cursorTop + row == careerRank) {
                        setTextBox(columnX[0], rowY, columnWidth[0], rowHeight);
                        drawFrameOffset(iconSheet, 0, 0, 4 + (prevCareerRank > careerRank ? 0 : 1), 10, iconData);
                    }
                    setTextBox(columnX[1], rowY, columnWidth[1], rowHeight);
                    // Rank numbers count from 1.
                    drawString("" + (row + cursorTop + 1), 0, 0, fontColor, 9);
                    setTextBox(columnX[2], rowY, columnWidth[2], rowHeight);
                    if (cursorTop + row == careerRank) {
                        drawFrameOffset(iconSheet, 0, 0, 19 + characterIndex, 10, iconData);
                        setTextBox(columnX[3], rowY, columnWidth[3], rowHeight);
                        drawString(menuLabels[row + cursorTop][0], labelScroll[3], 0, fontColor, 0x6008);
                    } else {
                        int idx;
                        // The player row is inserted into the ranking, so rows below it read
                        // defaultHighScoreCharacters one slot earlier.
                        if ((idx = row + cursorTop) > careerRank) {
                            idx--;
                        }
                        drawFrameOffset(iconSheet, 0, 0, 19 + defaultHighScoreCharacters[idx], 10, iconData);
                        setTextBox(columnX[3], rowY, columnWidth[3], rowHeight);
                        drawString(menuLabels[row + cursorTop][0], 0, 0, fontColor, 0x6008);
                    }
                    setTextBox(columnX[4], rowY, columnWidth[4], rowHeight);
                    drawString(menuLabels[row + cursorTop][1], -4, 0, fontColor, 8);
                    rowY += rowHeight;
                }
                if (hasScrollbar) {
                    drawScrollBar(cursorTop, menuLabels.length - visibleRows, scrollBarX, scrollBarY, scrollBarHeight, menuLabels.length);
                }
                break;
            }

            case 10: {
                drawPanel(listY, listHeight, 0x90B9, 0x4F486D, 0x4F486D, 0x54A0);
                m_g.setColor(0x000000);
                m_g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                // Three copies offset horizontally by -1, 0 and +1 pixels thicken the line.
                // introOffset tilts it about the vertical centre.
                m_g.drawLine(0, listY + (listHeight >> 1) + introOffset, SCREEN_WIDTH, listY + (listHeight >> 1) - introOffset);
                m_g.drawLine(1, listY + (listHeight >> 1) + introOffset, SCREEN_WIDTH + 1, listY + (listHeight >> 1) - introOffset);
                m_g.drawLine(-1, listY + (listHeight >> 1) + introOffset, SCREEN_WIDTH - 1, listY + (listHeight >> 1) - introOffset);
                // The two racers are placed against the tilted line, one above it and one below.
                int topY = listY + introOffset;
                int bottomY = SCREEN_HEIGHT - introOffset;
                int aboveY = topY - cursorImage.getHeight();
                int cellW = cursorImage.getWidth() >> 2;
                String scoreL = formatTime(firstResult, true);
                String scoreR = formatTime(secondResult, true);
                // The verdict alternates between white and yellow every five paints.
                if (paintCount % 10 < 5) {
                    selectFont(2);
                } else {
                    selectFont(3);
                }
                // The lower time wins; "99:99:99" marks a failed turn. The arrow frames the
                // winner.
                if (scoreL.compareTo(scoreR) < 0) {
                    drawImageAt(arrowImage, labelX[0] - (arrowImage.getWidth() - cellW >> 1), aboveY - (arrowImage.getHeight() - cursorImage.getHeight() >> 1));
                    setTextBox(0, listY, SCREEN_WIDTH, listHeight);
                    drawString(loadLine(106, 0), 0, 4, fontColor, 2);
                } else if (scoreL.compareTo(scoreR) > 0) {
                    drawImageAt(arrowImage, labelX[1] - (arrowImage.getWidth() - cellW >> 1), bottomY - (arrowImage.getHeight() - cursorImage.getHeight() >> 1));
                    setTextBox(0, listY, SCREEN_WIDTH, listHeight);
                    drawString(loadLine(107, 0), 0, 4, fontColor, 2);
                } else {
                    setTextBox(0, listY, SCREEN_WIDTH, listHeight);
                    drawString(loadLine(108, 0), 0, 4, fontColor, 2);
                }
                selectFont(2);
                drawImageClipped(cursorImage, firstCharacter * cellW, 0, cellW, cursorImage.getHeight(), labelX[0], aboveY);
                drawImageClipped(cursorImage, secondCharacter * cellW, 0, cellW, cursorImage.getHeight(), labelX[1], bottomY);
                setTextBox(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                drawString(scoreL, labelX[2], aboveY + cursorImage.getHeight(), fontColor, 0);
                drawString(scoreR, labelX[3], bottomY + cursorImage.getHeight(), fontColor, 0);
                setTextBox(0, listY, SCREEN_WIDTH, listHeight);
                drawString(loadLine(115, 0), 0, 0, fontColor, 10);
                break;
            }

            case 0x0B: {
                selectFont(2);
                drawPanel(listY, listHeight, 0x90B9, 0x4F486D, 0x4F486D, 0x54A0);
                drawImageAt(arrowImage, SCREEN_WIDTH - arrowImage.getWidth() >> 1, listY + (listHeight - arrowImage.getHeight() >> 1));
                int halfH = listHeight >> 1;
                setTextBox(0, listY, SCREEN_WIDTH, listHeight);
                // The flyers are drawn only after the slide ends and when the best was beaten.
                if (introOffset == 0 && newBest) {
                    for (int k = 0; k < 5; k++) {
                        drawFrameOffset(iconSheet, (int) flyerX[k] - (glyphWidth(iconData, 6) >> 1), (int) flyerY[k] - listY - (glyphHeight(iconData, 6) >> 1), 6, 0, iconData);
                    }
                }
                drawString(loadLine(114, 0), labelX[0], ((SCREEN_HEIGHT / 3) - listY) - introOffset, fontColor, 0);
                if (introOffset == 0 && scoreVisible) {
                    drawFrameOffset(iconSheet, labelX[1], (SCREEN_HEIGHT >> 1) - listY, 6, 0, iconData);
                    drawString(padNumber(raceScore), labelX[1] + glyphWidth(iconData, 6) - 3, (SCREEN_HEIGHT >> 1) - listY, fontColor, 0);
                }
                int lineY = halfH + ((fontHeight * 3) + introOffset);
                drawString(loadLine(0x61, 0), labelX[2], lineY, fontColor, 0);
                if (bestVisible) {
                    drawFrameOffset(iconSheet, labelX[3], lineY, 6, 0x6000, iconData);
                    drawString(padNumber(shownBest), labelX[3] + glyphWidth(iconData, 6) - 3, lineY, fontColor, 0);
                }
                break;
            }

            case 0x0C: {
                drawPanel(listY, listHeight, 0x90B9, 0x4F486D, 0x4F486D, 0x54A0);
                // Medals count as gold only at 3; the 11 slots are drawn as a row of six and a row
                // of five.
                int goldCount = 0;
                for (int k = 0; k < 11; k++) {
                    if (levelRanks[k] == 3) goldCount++;
                }
                int rowY = innerY + cursorTop;
                setTextBox(columnX[0], rowY, columnWidth[0], rowHeight);
                drawString((loadLine(136, 0) + ": ") + goldCount, 0, 0, fontColor, 10);
                int y2 = rowY + rowHeight;
                for (int k = 0; k < 6; k++) {
                    setTextBox(columnX[1] + columnWidth[1] * k, y2, columnWidth[1], glyphHeight(iconData, 2));
                    if (levelRanks[k] == 3) drawFrameOffset(iconSheet, 0, 0, 2, 10, iconData);
                    else drawFrameOffset(iconSheet, 0, 0, 12, 10, iconData);
                }
                int y3 = y2 + clipHeight;
                for (int k = 0; k < 5; k++) {
                    setTextBox(columnX[2] + columnWidth[1] * k, y3, columnWidth[1], glyphHeight(iconData, 2));
                    if (levelRanks[k + 6] == 3) drawFrameOffset(iconSheet, 0, 0, 2, 10, iconData);
                    else drawFrameOffset(iconSheet, 0, 0, 12, 10, iconData);
                }
                int y4 = y3 + (clipHeight + 4);
                int tokenCount = 0;
                // Ten tokens and ten items, each in two rows of five with a lit or dim icon.
                for (int k = 0; k < 10; k++) {
                    if ((tokensFound & (1 << k)) != 0) tokenCount++;
                }
                setTextBox(columnX[0], y4, columnWidth[0], rowHeight);
                drawString((loadLine(137, 0) + ": ") + tokenCount, 0, 0, fontColor, 10);
                int y6 = y4 + rowHeight;
                for (int row = 0; row < 2; row++) {
                    for (int col = 0; col < 5; col++) {
                        setTextBox(columnX[3] + columnWidth[2] * col, y6, columnWidth[1], glyphHeight(iconData, 8));
                        if ((tokensFound & (1 << (row * 5 + col))) != 0) drawFrameOffset(iconSheet, 0, 0, 8, 10, iconData);
                        else drawFrameOffset(iconSheet, 0, 0, 13, 10, iconData);
                    }
                    y6 += clipHeight;
                }
                y6 += 4;
                int itemCount = 0;
                for (int k = 0; k < 10; k++) {
                    if (itemsFound[k]) itemCount++;
                }
                setTextBox(columnX[0], y6, columnWidth[0], rowHeight);
                drawString((loadLine(138, 0) + ": ") + itemCount, 0, 0, fontColor, 10);
                int y8 = y6 + rowHeight;
                for (int row = 0; row < 2; row++) {
                    for (int col = 0; col < 5; col++) {
                        setTextBox(columnX[4] + columnWidth[3] * col, y8, columnWidth[1], glyphHeight(iconData, 7));
                        if (itemsFound[col + row * 5]) drawFrameOffset(iconSheet, 0, 0, 7, 10, iconData);
                        else drawFrameOffset(iconSheet, 0, 0, 14, 10, iconData);
                    }
                    y8 += clipHeight;
                }
                if (hasScrollbar) {
                    // In this mode cursorTop is a pixel scroll offset, which is why it is negated.
                    // innerHeight serves as the total content height.
                    drawScrollBar(-cursorTop, innerHeight - listHeight, scrollBarX, scrollBarY, scrollBarHeight, innerHeight);
                }
                if (captionText != null) {
                    // The caption is drawn after the page so scrolled icons pass under it.
                    drawPanel(captionY, captionHeight, 0x710032, 0x4A0021, 0x4A0021, 0xCF0031);
                    selectFont(2);
                    setTextBox(captionX, captionY, SCREEN_WIDTH, captionHeight);
                    int textOffset = 4;
                    if (captionIcon != 0) {
                        drawFrameOffset(menuFrame, 4, 0, captionIcon, 8, menuData);
                        textOffset = 4 + glyphWidth(menuData, captionIcon);
                    }
                    int wrapWidth = SCREEN_WIDTH - textOffset;
                    drawLines(wrapText(captionText, wrapWidth), 4 + textOffset, 0, fontColor, 0x1008);
                }
                break;
            }

            default:
                break;
        }
        if (messageLines != null) {
            // The message box uses the small white font with a one-pixel line under it.
            selectFont(1);
            setTextBox(messageX, messageY, messageWidth, messageHeight);
            fillRectColor(0xFFFFFF, messageX, messageY + messageHeight - 1, messageWidth, 1);
            drawLines(messageLines, 4, 0, fontColor, 8);
        }
    }


    /**
     * Fills a full-width band of the given height. Only the base and glow colours are passed to
     * fillGradient.
     */
    public final void drawPanel(int y, int height, int color, int edgeColor, int shadowColor, int glowColor) {
        fillGradient(0, y, SCREEN_WIDTH, height, y, height, color, glowColor);
    }


    // Fills the area with the base color, then fades a glow from the top of the gradient band.
    private void fillGradient(int x, int y, int width, int height, int gradientY, int gradientHeight, int color, int glowColor) {
        m_g.setColor(color);
        m_g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        m_g.fillRect(x, y, width, height);
        // The glow covers the first quarter of the band: for a height of 100, 25 rows blend from
        // the glow colour to the base colour. A height below 4 gives no rows and a flat fill.
        int steps = gradientHeight / 4;
        for (int step = 0; step < steps; step++) {
            // Only glow rows inside the filled area are drawn, so a band larger than the area is
            // cut to it.
            if (gradientY + 1 + step >= y && gradientY + 1 + step < y + height) {
                m_g.setColor(blendColor(glowColor, color, (step << 8) / steps));
                m_g.fillRect(x, gradientY + 1 + step, width, 1);
            }
        }
    }


    // Linear blend of two RGB colors, weight in 0..255.
    private static int blendColor(int from, int to, int weight) {
        // Weight 0 returns the first colour and 255 nearly the second. Blending black to white at
        // 128 gives 0x7F7F7F.
        if (weight > 255) {
            weight = 255;
        }
        int red = from >> 16 & 0xff;
        int green = from >> 8 & 0xff;
        int blue = from & 0xff;
        int blendedRed = red + (((to >> 16 & 0xff) - red) * weight >> 8) << 16;
        int blendedGreen = green + (((to >> 8 & 0xff) - green) * weight >> 8) << 8;
        int blendedBlue = blue + (((to & 0xff) - blue) * weight >> 8);
        return blendedRed + blendedGreen + blendedBlue;
    }


    /**
     * Empties the row arrays and scrolls back to the top.
     */
    private void clearMenu() {
        cursorTop = 0;
        menuLabels = null;
        menuEntries = null;
    }


    private void addMenuItem(int id, String label) {
        addMenuEntry(id, new String[]{label}, 0, 0);
    }


    private void addMenuItems(int id, String[] labels) {
        for (int index = 0; index < labels.length; index++) {
            addMenuItem(id, labels[index]);
        }
    }


    private void addMenuItemWithParam(int id, String label, int command) {
        addMenuEntry(id, new String[]{label}, command, 0);
    }


    private void addMenuItemFromArray(int id, String[] labels, int command) {
        addMenuEntry(id, new String[]{labels[0]}, command, 0);
    }


    private void addMenuEntry(int id, String[] labels, int command, int option) {
        int count;
        // The arrays are copied one longer on every add, so a list of n rows costs n copies while
        // it is built.
        String[][] newLabels = new String[(count = menuEntries != null ? menuEntries.length : 0) + 1][];
        int[][] newEntries = new int[count + 1][];
        int index;
        for (index = 0; index < count; index++) {
            newEntries[index] = menuEntries[index];
            newLabels[index] = menuLabels[index];
        }
        newLabels[index] = labels;
        // Each entry is stored as {id, command, option}; getSelectedMenuValue reads index 2.
        newEntries[index] = new int[]{id, command, option};
        menuLabels = newLabels;
        menuEntries = newEntries;
    }


    private int getSelectedMenuValue() {
        return menuEntries[cursorIndex][2];
    }


    private int getWidestLabel(int column) {
        int widest = 0;
        for (int row = 0; row < menuLabels.length; row++) {
            // Rows without that column throw and are skipped.
            try {
                int width = measureWidth(menuLabels[row][column]);
                if (widest < width) {
                    widest = width;
                }
            } catch (Exception ignored) {}
        }
        return widest;
    }


    private void drawScrollBar(int position, int maxPosition, int x, int y, int height, int total) {
        // The track lies between two end glyphs. The thumb is as tall as the share of rows in
        // view, with at least 10 pixels: with an 88-pixel track, 20 rows and 5 in view it is 22.
        int trackHeight = height - (glyphHeight(menuData, 5) << 1);
        int trackTop = y + glyphHeight(menuData, 5);
        int thumbHeight;
        if ((thumbHeight = trackHeight * (total - maxPosition) / total) < 10) {
            thumbHeight = 10;
        }
        // The thumb moves from the top at position 0 to the bottom at maxPosition.
        int thumbTop = trackTop + scaleValue(position, maxPosition, trackHeight - thumbHeight);
        setTextBox(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        int barX = x + (3 - glyphWidth(menuData, 5) >> 1);
        drawFrameOffset(menuFrame, barX, trackTop - glyphHeight(menuData, 5) - 2, 5, 0, menuData);
        drawFrameOffset(menuFrame, barX, trackTop + trackHeight + 2, 4, 0, menuData);
        barX++;
        fillRectColor(10549, barX, trackTop, 3, trackHeight);
        fillRectColor(1056832, barX, thumbTop + 1, 5, thumbHeight - 1);
        fillRectColor(7005434, barX - 1, thumbTop, 5, thumbHeight - 1);
        fillRectColor(16777215, barX, thumbTop + 1, 3, thumbHeight - 3);
    }


    /**
     * Drops the images used by the result layouts; loadMenuImages or the next layout loads them
     * again.
     */
    private void releaseResultImages() {
        panelImage = null;
        panelData = null;
        iconImage = null;
        cursorImage = null;
        arrowImage = null;
    }


    // Grants the level bonus or medals once a race has ended and stores the new best score.
    private void checkRaceRewards() {
        // Times are compared as formatted strings, which follows the time order because both are
        // zero-padded.
        String currentTime = formatTime(raceTime, true);
        String parTime = formatTime(levelTimeLimits[levelIndex], false);
        if (resultFrame == 30 && currentTime.compareTo(parTime) <= 0) {
            // Level 10 never pays the par-time bonus.
            if (levelIndex == 10) {
                return;
            }
            // The bonus is granted at most once per level; itemsFound is saved, so replays of
            // the level do not pay it again.
            if (!itemsFound[levelIndex]) {
                int reward = levelBonuses[levelIndex];
                // On level 7 the fixed reward is replaced by 50 for each set bit among the low ten
                // bits of tokensFound; for example three collected bits give 150.
                if (levelIndex == 7) {
                    short mask = this.tokensFound;
                    reward = 0;
                    for (int bit = 0; bit < 10; bit++) {
                        if ((mask & 1) == 1) {
                            reward += 50;
                        }
                        mask >>= 1;
                    }
                }
                raceScore += reward;
                // The item is marked found before the dialog opens, so a second check on the same
                // results does nothing.
                itemsFound[levelIndex] = true;
                showImageDialog(loadLine(75, levelIndex), new String[]{loadLine(78, levelIndex)}, panelImage, panelData, 20 + levelIndex, true);
                setLabels(0, 4);
                dialogAction = 1;
            }
            return;
        }
        // Frames above 30 are treated as a finished race; a score lower than the stored best
        // leaves medals, leaderboard and save untouched.
        if (resultFrame > 30 && raceScore >= levelScores[levelIndex]) {
            // An equal score also counts, so medals can still be earned when matching the best.
            levelScores[levelIndex] = raceScore;
            // Only the highest medal not yet held is granted, one per check, and it is judged on
            // the counted score.
            if (levelRanks[levelIndex] < 3 && animScore >= levelMaxScores[levelIndex] * rankThresholds[2] / 100) {
                levelRanks[levelIndex] = 3;
                showImageDialog(loadLine(62, 0), new String[]{loadLine(63, 2)}, iconSheet, iconData, 2, true);
                setLabels(0, 4);
                dialogAction = 1;
            } else if (levelRanks[levelIndex] < 2 && animScore >= levelMaxScores[levelIndex] * rankThresholds[1] / 100) {
                levelRanks[levelIndex] = 2;
                showImageDialog(loadLine(62, 0), new String[]{loadLine(63, 1)}, iconSheet, iconData, 1, true);
                setLabels(0, 4);
                dialogAction = 1;
            } else if (levelRanks[levelIndex] < 1 && animScore >= levelMaxScores[levelIndex] * rankThresholds[0] / 100) {
                levelRanks[levelIndex] = 1;
                showImageDialog(loadLine(62, 0), new String[]{loadLine(63, 0)}, iconSheet, iconData, 0, true);
                setLabels(0, 4);
                dialogAction = 1;
            }
            // The career total, the sum of every best score, goes to board slot 0.
            int total = 0;
            for (int index = 0; index < levelScores.length; index++) {
                total += levelScores[index];
            }
            gameScores[0] = total;
            DCRappel.board.submitScore(0, gameScores, null);
            menuDirty = true;
            return;
        }
    }


    // Moves the arrow bob back and forth between 1 and 6.
    private void stepArrowBob() {
        // The bob turns at 6 and at 1, so it runs 1, 2, ... 6, 5, ... 1 and steps once per call.
        if (arrowBob == 6) {
            arrowBobStep = -1;
        } else if (arrowBob == 1) {
            arrowBobStep = 1;
        }
        prevArrowBob = arrowBob;
        arrowBob += arrowBobStep;
        arrowsDirty = true;
    }


    /**
     * Opens a plain dialog with the given soft keys. Callers set dialogAction afterwards because
     * openDialog clears it.
     */
    public final void showDialog(String boxTitle, String[] boxLines, int leftKey, int rightKey) {
        resetDialog();
        this.boxTitle = boxTitle;
        this.boxLines = boxLines;
        openDialog(leftKey, rightKey);
    }


    private void showImageDialog(String boxTitle, String[] boxLines, Image dialogImage, byte[] dialogImageData, int dialogImageFrame, boolean animated) {
        resetDialog();
        this.dialogImage = dialogImage;
        this.dialogImageFrame = dialogImageFrame;
        this.dialogImageData = dialogImageData;
        this.boxTitle = boxTitle;
        this.boxLines = boxLines;
        dialogSpinner = animated ? 0 : -1;
        // During a race the left key shows label 15 and the right key label 2; otherwise only the
        // right key is labelled.
        openDialog(flowStep == 42 ? 15 : 0, 2);
    }


    private void resetDialog() {
        boxTitle = null;
        boxLines = null;
        dialogImage = null;
        dialogImageFrame = 0;
        dialogImageData = null;
        dialogSpinner = -1;
        dialogBackdropDirty = true;
    }


    private void centerDialogBox() {
        // A box seven eighths of the screen wide and one half (a third on screens under 128
        // pixels) shorter than the screen: on 176 by 160 it is 154 by 80.
        int width = SCREEN_WIDTH - (SCREEN_WIDTH >> 3);
        int height = SCREEN_HEIGHT - SCREEN_HEIGHT / (SCREEN_HEIGHT < 128 ? 3 : 2);
        setDialogBox(SCREEN_WIDTH - width >> 1, (SCREEN_HEIGHT - height >> 1) + 20, width, height);
    }


    private void setDialogBox(int dialogX, int dialogY, int dialogWidth, int dialogHeight) {
        this.dialogX = dialogX;
        this.dialogY = dialogY;
        this.dialogWidth = dialogWidth;
        this.dialogHeight = dialogHeight;
    }


    // Lays out the dialog box, wraps its text and switches to the dialog screen.
    private void openDialog(int leftKey, int rightKey) {
        // Dialogs use the large white font, and their text is measured with it.
        selectFont(2);
        dialogBackdropDirty = true;
        dialogFirstLine = 0;
        dialogAction = 0;
        // The soft keys showing now are kept so closeDialog can put them back.
        savedRightLabel = rightLabel;
        savedLeftLabel = leftLabel;
        setLabels(leftKey, rightKey);
        dialogHasScrollbar = false;
        boxTimer = 0;
        int top = 10;
        // A title adds a row of font height plus 4 above the text, and its text scrolls when it is
        // wider than the screen.
        if (boxTitle != null) {
            dialogTitleHeight = fontHeight + 4;
            top = 10 + dialogTitleHeight;
            boxTimer += dialogTitleHeight - 1;
            titleScroll[0] = SCREEN_WIDTH;
            titleScroll[1] = measureWidth(boxTitle);
            titleScroll[3] = 0;
            titleScroll[4] = 25;
            titleScroll[2] = -1;
            oscillate(titleScroll, true);
        }
        // An image makes the box taller by its height.
        if (dialogImage != null) {
            top += glyphHeight(dialogImageData, dialogImageFrame);
            boxTimer += glyphHeight(dialogImageData, dialogImageFrame) - 1;
            dialogHeight += glyphHeight(dialogImageData, dialogImageFrame) - 1;
        }
        // The box never reaches the full screen height.
        if (dialogHeight >= SCREEN_HEIGHT) {
            dialogHeight = SCREEN_HEIGHT - 20;
        }
        dialogY = SCREEN_HEIGHT - dialogHeight >> 1;
        boxX = 10;
        boxY = top;
        boxWidth = dialogWidth - 10 - 10;
        boxHeight = dialogHeight - top - 10;
        dialogTextWidth = boxWidth;
        dialogTextHeight = boxHeight;
        // The text is wrapped to the box. If it is too long, the width is cut by 6 for the
        // scrollbar and the text is wrapped again.
        boxLines = wrapLines(boxLines, dialogTextWidth);
        dialogVisibleLines = dialogTextHeight / fontHeight;
        if (dialogVisibleLines >= boxLines.length) {
            dialogVisibleLines = boxLines.length;
        } else {
            dialogVisibleLines = dialogTextHeight / fontHeight;
            dialogHasScrollbar = true;
            dialogTextWidth -= 6;
            boxLines = wrapLines(boxLines, dialogTextWidth);
        }
        int usedHeight = dialogVisibleLines * fontHeight;
        dialogTextX = boxX;
        // The shown lines are centred vertically in the text area.
        dialogTextY = boxY + (dialogTextHeight - usedHeight >> 1);
        dialogTextHeight = usedHeight;
        // Whatever was added up above is overwritten with dialogY here.
        boxTimer = dialogY;
        dialogDirty = true;
        stateBeforeDialog = m_state;
        // The dialog now owns input, and the state before it is restored on close.
        m_state = 2;
    }


    private void closeDialog() {
        // The menu or race underneath is redrawn in full. The box size is reset, which also drops
        // the height an image added to it.
        dialogDirty = false;
        m_state = stateBeforeDialog;
        setLabels(savedLeftLabel, savedRightLabel);
        fullRepaint = true;
        int width = SCREEN_WIDTH - (SCREEN_WIDTH >> 3);
        int height = SCREEN_HEIGHT - SCREEN_HEIGHT / (SCREEN_HEIGHT < 128 ? 3 : 2);
        setDialogBox(SCREEN_WIDTH - width >> 1, (SCREEN_HEIGHT - height >> 1) + 30, width, height);
    }


    private boolean handleDialogInput() {
        if (fireKey != 0 && prevFireKey == 0) {
            dialogConfirmed = fireKey > 0;
            // A pressed key closes the dialog only if the soft key on that side is set; a 0 on
            // either side turns that side off.
            if (!dialogConfirmed && leftLabel != 0 || dialogConfirmed && rightLabel != 0) {
                closeDialog();
                runDialogAction(dialogAction);
            }
        }
        if (inputY != 0 && prevInputY == 0) {
            // Scrolling is clamped to 0..(lines - dialogVisibleLines); with no scrolling, that range is
            // just 0.
            dialogFirstLine += inputY;
            if (dialogFirstLine < 0) {
                dialogFirstLine = 0;
            } else if (dialogFirstLine > boxLines.length - dialogVisibleLines) {
                dialogFirstLine = boxLines.length - dialogVisibleLines;
            }
            dialogDirty = true;
        }
        dialogDirty |= oscillate(titleScroll, true);
        return false;
    }


    private void paintDialog() {
        if (!dialogDirty) {
            return;
        }
        dialogDirty = false;
        selectFont(2);
        if (m_state == 1) {
            fillRectColor(37049, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        }
        if (dialogBackdropDirty) {
            drawCheckered(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            dialogBackdropDirty = false;
        }
        drawPanel(dialogY, dialogHeight, 37049, 5195885, 5195885, 21664);
        if (boxTitle != null) {
            drawPanel(dialogY, dialogTitleHeight, 37049, 5195885, 5195885, 21664);
            setTextBox(0, dialogY, SCREEN_WIDTH, dialogTitleHeight);
            drawString(boxTitle, titleScroll[3], 0, fontColor, 4104);
        }
        setTextBox(dialogX + dialogTextX, dialogY + dialogTextY, dialogTextWidth, dialogTextHeight);
        // Boxes of four lines or fewer centre their lines across; longer ones align them left.
        for (int line = 0; line < dialogVisibleLines; line++) {
            drawString(boxLines[dialogFirstLine + line], 0, line * fontHeight, fontColor, (dialogVisibleLines <= 4 ? 2 : 0) | 0x1000);
        }
        if (dialogImage != null) {
            int imageX = dialogX + (dialogWidth - glyphWidth(dialogImageData, dialogImageFrame) >> 1);
            int imageY = dialogY + dialogTitleHeight + (clipY - (dialogY + dialogTitleHeight) - glyphHeight(dialogImageData, dialogImageFrame) >> 1) - glyphOffsetY(dialogImageData, dialogImageFrame);
            // Icon frames are placed by their own rule, centred over the space above the text, and
            // dialogX is not added.
            if (dialogImage == panelImage) {
                imageX = dialogWidth - glyphWidth(dialogImageData, dialogImageFrame) >> 1;
                imageY = dialogY + (dialogTextY - glyphHeight(dialogImageData, dialogImageFrame) >> 1);
            }
            drawSprite(dialogImage, imageX, imageY, dialogImageFrame, dialogImageData);
        }
        // The spinner keeps the dialog dirty, so it is drawn again every paint.
        if (dialogSpinner > -1) {
            drawSprite(panelImage, (dialogWidth - glyphWidth(panelData, 30) >> 1) - glyphOffsetX(panelData, 30), dialogY + (dialogTextY - glyphHeight(panelData, 30) >> 1) - glyphOffsetY(panelData, 30), 30 + dialogSpinner % 10, panelData);
            dialogDirty = true;
            dialogSpinner++;
        }
        if (dialogHasScrollbar) {
            // The bar sits just right of the text and follows the first visible line.
            drawScrollBar(dialogFirstLine, boxLines.length - dialogVisibleLines, dialogX + boxX + dialogTextWidth + 4, dialogY + boxY, boxHeight - 4, boxLines.length);
        }
    }


    // Draws the popup band; it grows during the first four steps and shrinks during the last four.
    private void paintPopup(int duration, int lineCount, boolean withBackground) {
        selectFont(2);
        int fullHeight = fontHeight * lineCount + 4;
        int height;
        // The band grows over the first four steps (full height >> 4, >> 3, >> 2, >> 1) and
        // shrinks the same way over the last four. For a full height of 36 it opens 2, 4, 9, 18
        // and then 36 pixels.
        if ((height = popupStep < 4 ? fullHeight >> 4 - popupStep : popupStep > duration - 4 ? fullHeight >> 4 - (duration - popupStep) : fullHeight) > 1) {
            drawPanel(SCREEN_HEIGHT - height >> 1, height, 7405618, 4849697, 4849697, 13566001);
            setTextBox(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            // The shared image is drawn only once the band is fully open.
            if (height == fullHeight && withBackground) {
                drawCentered(sharedImage);
            }
            setTextBox(0, SCREEN_HEIGHT - height >> 1, SCREEN_WIDTH, height);
            for (int line = 0; line < lineCount; line++) {
                drawString(popupLines[line], 0, 4 + fontHeight * line, fontColor, 28674);
            }
        }
    }


    private void runDialogAction(int action) {
        switch (action) {
            // Action 1 only closes the dialog.
            case 1:
                closeDialog();
                return;
            case 2:
                if (dialogConfirmed) {
                    stopMusic();
                    saveState();
                    // Yes on the quit question saves the progress and asks the app to quit.
                    GameMidlet.getInstance().quitRequested = true;
                    return;
                }
                break;
            case 3:
                // Actions 3 and 4 open a follow-up dialog from text -1. Action 4 chains into
                // action 5, which moves the flow to step 20 on yes.
                showDialog(null, splitLines(-1), 0, 4);
                dialogAction = 3;
                return;
            case 4:
                showDialog(null, splitLines(-1), 0, 4);
                dialogAction = 5;
                return;
            case 5:
                if (dialogConfirmed) {
                    changeState(20);
                    return;
                }
                break;
            case 6:
                if (dialogConfirmed) {
                    // Yes on this question ends the round with outcome 3, and pushState(true)
                    // returns control to flow step 42 to handle it.
                    raceOutcome = 3;
                    pushState(true);
                    return;
                }
                break;
            case 7:
                if (dialogConfirmed) {
                    // Yes on the reset question clears every counter, saves the cleared state and
                    // confirms with a message.
                    resetCounters();
                    saveState();
                    showDialog(loadLine(65, 0), splitLines(67), 0, 4);
                    dialogAction = 1;
                    return;
                }
                break;
            case 8:
                if (dialogConfirmed) {
                    // Yes on leaving the round submits the score, ends the round and any tutorial,
                    // and returns to the main menu through flow step 20. The next paint is
                    // skipped.
                    pushState(false);
                    if (!cheatMode && !gameMIDlet.playOffline) {
                        gameScores[0] = player.score / 10;
                        DCRappel.board.submitScore(-1, gameScores, null);
                    }
                    if (tutorialMode) {
                        tutorialMode = false;
                        tutorialDone = true;
                    }
                    stopMusic();
                    endRound();
                    restoreMenu(true);
                    flowStep = 20;
                    setLabels(0, 0);
                    m_skipPaint = true;
                    return;
                }
                break;
            case 9:
                // Action 9 closes and shows only the right soft key.
                closeDialog();
                setLabels(0, 4);
                break;
            default:
                break;
        }
    }


    /**
     * Fonts 1 and 5 are the small sheets, 12 pixels high with 1 pixel after each glyph. Fonts 2 to
     * 4 are the large sheets, 16 high with glyphs overlapping by 1.
     */
    public final void selectFont(int font) {
        switch (font) {
            case 1:
                setGlyphImage(smallWhiteFontImage, smallFontData, 12, 32, 1);
                return;
            case 2:
                setGlyphImage(whiteFontImage, largeFontData, 16, 32, -1);
                return;
            case 3:
                setGlyphImage(yellowFontImage, largeFontData, 16, 32, -1);
                return;
            case 4:
                setGlyphImage(greyFontImage, largeFontData, 16, 32, -1);
                return;
            case 5:
                setGlyphImage(smallBlackFontImage, smallFontData, 12, 32, 1);
                break;
            default:
                break;
        }
    }


    private static Font defaultFont() {
        // A monospace, plain, small system font, per the MIDP Font constants.
        return Font.getFont(32, 0, 8);
    }


    private void repaintLoadingScreen() {
        Assets.repaintNow();
        loadingScreen = -1;
    }


    /**
     * The loading screen is drawn by a paint that runs while loadingScreen is set.
     * repaintLoadingScreen sets it back to -1 right after asking for the repaint.
     */
    private void showLoadingScreen(int loadingScreen) {
        this.loadingScreen = loadingScreen;
        repaintLoadingScreen();
    }


    private void drawLoadingScreen() {
        if (loadProgress > loadTotal) {
            loadProgress = loadTotal;
        }
        // The loading screen covers the full height, including the bar space, except at flow step
        // 0.
        if (flowStep != 0) {
            SCREEN_HEIGHT = Assets.screenHeight();
        }
        try {
            switch (loadingScreen) {
                case 0:
                    fillRectColor(loadingBackColor, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                    break;
                case 1:
                    setFont(defaultFont());
                    setTextBox(0, SCREEN_HEIGHT >> 1, SCREEN_WIDTH, SCREEN_HEIGHT >> 1);
                    drawLines(splitLines(46), 0, 0, 16777215, 4106);
                    break;
                case 4:
                    // From flow step 10 on, the background panel is drawn only on the first paint,
                    // and later paints redraw just the bar.
                    if (flowStep >= 10) {
                        if (loadProgress == 0) {
                            drawPanel(0, SCREEN_HEIGHT, 37049, 5195885, 5195885, 21664);
                        }
                    } else {
                        fillRectColor(loadingBackColor, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                    }
                    if (loadTotal != 0) {
                        int barColor = 16605955;
                        int frameColor = 8553084;
                        if (flowStep >= 10) {
                            barColor = 16750080;
                            frameColor = 3744825;
                        }
                        // The bar is 106 pixels wide, centred, with a 2-pixel frame around it.
                        int barX = SCREEN_WIDTH - 106 >> 1;
                        int barY = SCREEN_HEIGHT >> 1;
                        // The bar is 106 pixels wide at full progress; loadProgress goes up by one
                        // on each paint, on top of what advanceLoadingBar adds.
                        int filled = scaleValue(loadProgress++, loadTotal, 106);
                        fillRectColor(frameColor, barX, barY, 106, 4);
                        fillRectColor(barColor, barX, barY, filled, 4);
                        drawRectColor(frameColor, barX - 2, barY - 2, 110, 8);
                    }
                    break;
                case 5:
                    {
                        fillRectColor(loadingBackColor, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                        if (creditsBackground != null) {
                            drawCentered(creditsBackground);
                        }
                        selectFont(5);
                        setTextBox(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                        // Credits are wrapped to fifteen sixteenths of the screen. A blank line
                        // counts half a line, and the block is centred vertically.
                        String[] lines = wrapLines(creditsLines, SCREEN_WIDTH - (SCREEN_WIDTH >> 4));
                        int freeHeight = SCREEN_HEIGHT;
                        for (int line = 0; line < lines.length; line++) {
                            if (lines[line].equals(" ")) {
                                freeHeight -= fontHeight >> 1;
                            } else {
                                freeHeight -= fontHeight;
                            }
                        }
                        int lineY = freeHeight >> 1;
                        for (int line = 0; line < lines.length; line++) {
                            drawString(lines[line], 0, lineY, 16777215, 2);
                            if (lines[line].equals(" ")) {
                                lineY += fontHeight >> 1;
                            } else {
                                lineY += fontHeight;
                            }
                        }
                        break;
                    }
                case 6:
                    {
                        selectFont(2);
                        // The tip is wrapped to the screen width minus 8 and placed near the
                        // bottom. It is drawn only on the first paint, when loadProgress is still
                        // 0.
                        String[] hintLines = wrapLines(splitLines(hintTextIds[hintIndex]), SCREEN_WIDTH - 8);
                        int gap = fontHeight << 1;
                        int hintHeight = hintLines.length * fontHeight;
                        int promptY = SCREEN_HEIGHT - (fontHeight << 1) - hintHeight - 4 - gap >> 1;
                        if (loadProgress == 0) {
                            drawPanel(0, SCREEN_HEIGHT, 37049, 5195885, 5195885, 21664);
                            setTextBox(0, SCREEN_HEIGHT - hintHeight - fontHeight, SCREEN_WIDTH, hintHeight);
                            drawLines(hintLines, 0, 0, fontColor, 10);
                        }
                        // While loading, a label and a bar appear above the tip; once loadTotal is
                        // 0, the prompt to start blinks in their place.
                        if (loadTotal != 0) {
                            setTextBox(0, promptY, SCREEN_WIDTH, fontHeight);
                            drawString(loadLine(46, 0), 0, 0, fontColor, 2);
                            int barColor = 16750080;
                            int frameColor = 3744825;
                            int barX = SCREEN_WIDTH - 106 >> 1;
                            int barY = clipY + fontHeight + 4;
                            int filled = scaleValue(loadProgress++, loadTotal, 106);
                            fillRectColor(frameColor, barX, barY, 106, 4);
                            fillRectColor(barColor, barX, barY, filled, 4);
                            drawRectColor(frameColor, barX - 2, barY - 2, 110, 8);
                            break;
                        }
                        promptBlink++;
                        String[] promptLines = wrapText(loadLine(116, 0), SCREEN_WIDTH - 8);
                        if (promptBlink % 10 < 5) {
                            selectFont(3);
                        } else {
                            selectFont(2);
                        }
                        setTextBox(0, promptY, SCREEN_WIDTH, fontHeight << 1);
                        for (int line = 0; line < promptLines.length; line++) {
                            drawString(promptLines[line], 0, line * (fontHeight + 4), fontColor, 2);
                        }
                        break;
                    }
                default:
                    break;
            }
        } catch (Exception ignored) {}
        // The bar space is taken back, except at steps 0 and 41, which keep the full height.
        if (flowStep != 0 && flowStep != 41) {
            SCREEN_HEIGHT = Assets.screenHeight() - softKeyBarHeight;
        }
    }


    private void startLoading(int loadTotal) {
        this.loadTotal = loadTotal;
        loadProgress = 0;
        // A random tip from 0 to 8 is chosen for every loading run.
        hintIndex = nextRandom(9);
        showLoadingScreen(loadingStyle);
    }


    private void advanceLoadingBar() {
        // Progress stops at the total.
        if (loadProgress < loadTotal) {
            loadProgress++;
        }
        showLoadingScreen(loadingStyle);
    }


    private void finishLoading() {
        // A total of 0 marks the end of loading, which tells the tips screen to show its prompt.
        loadTotal = 0;
        SCREEN_HEIGHT = Assets.screenHeight() - softKeyBarHeight;
    }


    // Reads the saved progress; without a saved record the defaults are written.
    private void loadState() {
        byte[] data;
        if ((data = prefsData(null)) == null) {
            saveState();
            return;
        }
        // Fields are read in the fixed order saveState must write them. If the record is short or
        // damaged, reading stops quietly and the fields read so far are kept.
        try {
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data, 0, data.length));
            language = stream.readByte();
            soundOn = stream.readByte() != 0;
            soundLevel = stream.readByte();
            if (soundLevel > 2) {
                soundLevel = 2;
            }
            unlockedLevels = stream.readShort();
            tokensFound = stream.readShort();
            for (int index = 0; index < 11; index++) {
                levelScores[index] = stream.readInt();
                levelRanks[index] = stream.readByte();
                itemsFound[index] = stream.readBoolean();
            }
            endlessBest = stream.readInt();
            tutorialDone = stream.readByte() != 0;
            prevCareerRank = stream.readInt();
            careerRank = stream.readInt();
            charactersDone = stream.readByte();
            bonusFlags = stream.readByte();
            // Twenty-seven checkpoint times, matching the size of checkpointTimes.
            for (int index = 0; index < 27; index++) {
                checkpointTimes[index] = stream.readInt();
            }
            goldNoticeShown = stream.readBoolean();
            itemsNoticeShown = stream.readBoolean();
            tokensNoticeShown = stream.readBoolean();
            return;
        } catch (Exception ignored) {
            return;
        }
    }


    private void saveState() {
        // The record is 199 bytes: 3 single bytes, 2 shorts, 11 levels of 6 bytes, the gameType 3
        // best, tutorial flag, two ranks, two masks, 27 split times of 4 bytes and 3 notice flags.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            dos.writeByte(language);
            dos.writeByte(soundOn ? 1 : 0);
            dos.writeByte(soundLevel);

            // parallel arrays for 11 levels
            dos.writeShort(unlockedLevels);
            dos.writeShort(tokensFound);
            // Eleven levels are written, matching the length of levelScores, levelRanks and
            // itemsFound.
            for (int i = 0; i < 0xB; i++) {
                dos.writeInt(levelScores[i]);
                dos.writeByte(levelRanks[i]);
                dos.writeBoolean(itemsFound[i]);
            }

            // single ints and booleans
            dos.writeInt(endlessBest);
            dos.writeByte(tutorialDone ? 1 : 0);
            dos.writeInt(prevCareerRank);
            dos.writeInt(careerRank);

            // masks and history
            dos.writeByte(charactersDone);
            dos.writeByte(bonusFlags);
            // This must stay in step with the 27-entry checkpointTimes array.
            for (int i = 0; i < 27; i++) {
                dos.writeInt(checkpointTimes[i]);
            }

            dos.writeBoolean(goldNoticeShown);
            dos.writeBoolean(itemsNoticeShown);
            dos.writeBoolean(tokensNoticeShown);

            byte[] dat = baos.toByteArray();
            prefsData(dat);
        } catch (Exception e) { /* swallow */ }
    }


    // saves the "prefs" record when data is given, otherwise loads it
    private static byte[] prefsData(byte[] data) {
        // One record named "prefs" holds all progress.
        if (data != null) {
            Assets.saveRecord("prefs", data);
            return null;
        }
        return Assets.loadRecord("prefs");
    }


    private void setLabels(int left, int right) {
        leftLabel = left;
        rightLabel = right;
        // Both platform soft keys are blanked here, and the real labels are painted later by
        // drawSoftKeyLabels when softKeysDirty is set.
        Assets.setSoftKeyState(5, 0);
        Assets.setSoftKeyState(1, 0);
        Assets.setSoftKeyLabel(5, " ");
        Assets.setSoftKeyLabel(1, " ");
        softKeysDirty = true;
    }


    private void drawSoftKeyLabels() {
        softKeysDirty = false;
        selectFont(1);
        // The bar is drawn in the space just below SCREEN_HEIGHT.
        setTextBox(0, SCREEN_HEIGHT, SCREEN_WIDTH, softKeyBarHeight);
        fillRectColor(softKeyBarColor, clipX, clipY, clipWidth, clipHeight);
        SCREEN_HEIGHT += softKeyBarHeight;   // let the bar below the screen area be drawn
        try {
            if (leftLabel >= 0) {
                if (leftLabel == 22) {
                    leftLabelText = Assets.getText(11);
                } else {
                    leftLabelText = loadLine(49, leftLabel);
                }
            }
            if (rightLabel >= 0) {
                if (rightLabel == 22) {
                    rightLabelText = Assets.getText(11);
                } else {
                    rightLabelText = loadLine(49, rightLabel);
                }
            }
            // The right label text goes at the left end (flag 4, bottom) and the left label text
            // at the right end (flags 4 | 1).
            drawString(rightLabelText, 1, 0, fontColor, 4);
            drawString(leftLabelText, -1, 0, fontColor, 5);
        } catch (Exception ex) { /* swallow */ }
        SCREEN_HEIGHT -= softKeyBarHeight;
    }


    // splits a text resource at literal "\n" sequences
    public static String[] splitLines(int textId) {
        // Lines are split at a backslash followed by 'n' in the text itself. "A\nB" gives {"A",
        // "B"}, and an empty piece becomes " " so it still measures and draws.
        String str = Assets.getText(textId);
        int count = 0;
        int[] idxBuf = new int[256];
        // Up to 255 breaks fit in the index buffer, plus the end of the string.
        for (int pos = 0; pos < str.length() - 1; pos++) {
            int ch = str.charAt(pos);
            if (ch == 92&&str.charAt(pos+1)=='n') {
                idxBuf[count++] = pos;
            }
        }
        idxBuf[count++] = str.length();
        int start = 0;
        String[] lines = new String[count];
        for (int line = 0; line < count; line++) {
            lines[line] = str.substring(start, idxBuf[line]);
            if (lines[line].equals("")) lines[line] = " ";
            // Each line starts two characters after the last break, skipping the backslash and the
            // 'n'.
            start = idxBuf[line] + 2;
        }
        return lines;
    }


    /**
     * Reads one line of a text resource; it splits the whole text on every call.
     */
    public final String loadLine(int textId, int line) {
        return splitLines(textId)[line];
    }


    // recolours the PNG palette (PLTE chunk) and fixes its CRC before decoding
    public final Image createRecoloredImage(byte[] dat, byte[][] srcCols, int[] dstCols) {
        if (srcCols != null && dstCols != null) {
            // The palette chunk is searched for from byte 32 onward, past the PNG signature and
            // header.
            int pos = 0x20;
            while (dat[pos] != 80 || dat[pos + 1] != 76 || 
                   dat[pos + 2] != 84 || dat[pos + 3] != 69) {
                pos++;
            }
            int chunkStart = pos;
            pos += 4;
            // The chunk length is read from the two low bytes of the 4-byte length field in front
            // of the chunk type.
            int paletteLen = ((dat[pos - 6] & 255) << 8) | (dat[pos - 5] & 255);
            int offset = 0;
            while (offset < paletteLen) {
                int matched = 0;
                for (int col = 0; matched == 0 && col < dstCols.length; col++) {
                    // Colours match when the top four bits of each channel agree, and the first
                    // matching pair wins. Each palette entry is changed at most once.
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
            offset = pos + paletteLen;
            // The CRC covers the chunk type and data, as PNG requires, and is written big-endian
            // right after the data. The bytes are changed in place before decoding.
            int crc = crc32(dat, chunkStart, 4 + paletteLen);
            dat[offset] = (byte)((crc & 0xFF000000) >> 24);
            dat[offset + 1] = (byte)((crc & 16711680) >> 16);
            dat[offset + 2] = (byte)((crc & 65280) >> 8);
            dat[offset + 3] = (byte)(crc & 255);
        }
        return Image.createImage(dat, 0, dat.length);
    }


    // CRC32 compute
    private int crc32(byte[] data, int start, int length) {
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
        // Every two bytes become one big-endian short; an odd last byte is ignored.
        short[] result = new short[data.length >> 1];
        short src = 0;
        for (short dst = 0; dst < result.length; dst++) {
            int high = (data[src++] & 255) << 8;
            result[dst] = (short) (high | data[src++] & 255);
        }
        return result;
    }


	/**
	 * Scales value from a 0..divisor range to 0..multiplier, rounding down: scaleValue(2, 3, 5) =
	 * 3.
	 */
	private static int scaleValue(int value, int divisor, int multiplier) { return ((value*multiplier)/divisor);}

   
    // pseudo-random value in [0, range)
    public final int nextRandom(int range) {
        // One key is mixed into the next on each call. The index wraps after 23 and picks both the
        // key and how far it is shifted.
        rngKeys[rngIndex % 5] ^= rngKeys[++rngIndex % 5];
        if (rngIndex > 23) {
            rngIndex = 0;
        }
        // A byte of the key, scaled to the range: with range 9 and a byte of 200, the result is
        // 1800 >> 8 = 7. nextRandom(1) is always 0.
        lastRandom = (rngKeys[rngIndex % 5] >> rngIndex & 0xFF) * range >> 8;
        return lastRandom;
    }


    public static void loadTables() {
        // The resource holds three tables of 64 big-endian shorts back to back: sine, cosine, then
        // a third one.
        byte[] data = Assets.getData(65538);

        // three consecutive tables of 64 big-endian shorts
        sinTable   = new short[64];
        cosTable   = new short[64];
        fontCodes = new short[64];

        for (int i = 0; i < 64; i++) {
            sinTable[i]   = (short) ((data[i << 1] & 255) << 8
                            | data[(i << 1) + 1] & 255);
            cosTable[i]   = (short) ((data[128 + (i << 1)] & 255) << 8
                            | data[(i << 1) + 129] & 255);
            fontCodes[i] = (short) ((data[(i << 1) + 256] & 255) << 8
                            | data[(i << 1) + 257] & 255);
        }
    }


    // Sin lookup, angle in 256ths of a turn
    private static int sin(int angle) {
        int a;
        int value;
        // A turn is 256 steps. Steps 64 to 127 read the quarter table backwards, and steps 128 and
        // up are negated: step 200 reads entry 55 and negates it.
        if (((a = angle & 255) & 64) == 0) {
            value = sinTable[a & 63];
        } else {
            value = sinTable[63 - (a & 63)];
        }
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
        // Cosine is negative from a quarter turn to three quarters, steps 64 to 191.
        if (a >= 64 && a < 192) {
            value = -value;
        }
        return value;
    }


    // ══════════════════════════════════════════════════════════
    //  Graphics helpers
    // ══════════════════════════════════════════════════════════

    private void setColor(int color) {
        m_g.setColor(color);
    }


    // filled rect
    private void fillRectColor(int color, int x, int y, int w, int h) {
        // The clip is left at the rectangle, so later drawing must set its own clip.
        m_g.setClip(x, y, w, h);
        setColor(color);
        m_g.fillRect(x, y, w, h);
    }


    // rect outline
    private void drawRectColor(int color, int x, int y, int w, int h) {
        m_g.setClip(x, y, w, h);
        setColor(color);
        m_g.drawRect(x, y, w - 1, h - 1);
    }


    // grid of 1-pixel lines every 2 pixels
    private void drawCheckered(int x, int y, int w, int h) {
        // Lines every second row and column draw a dark grid over the screen behind a dialog.
        setColor(17);  // 0x11
        m_g.setClip(x, y, w, h);
        for (int k = 0; k < h; k += 2) {
            m_g.fillRect(x, y + k, w, 1);
        }
        for (int k = 0; k < w; k += 2) {
            m_g.fillRect(x + k, y, 1, h);
        }
    }


    // draw centered
    private void drawCentered(Image img) {
        drawImageClipped(img, 0, 0,
            img.getWidth(), img.getHeight(),
            SCREEN_WIDTH - img.getWidth() >> 1,
            SCREEN_HEIGHT - img.getHeight() >> 1);
    }


    // draw at x,y
    private void drawImageAt(Image img, int x, int y) {
        drawImageClipped(img, 0, 0, img.getWidth(), img.getHeight(), x, y);
    }


    // clipped draw of a region of img
    private void drawImageClipped(Image img, int srcX, int srcY,
                        int w, int h, int x, int y) {
        // Images wholly outside the screen are skipped. Otherwise only the w by h region starting
        // at srcX, srcY shows at x, y.
        if (x + w < 0 || y + h < 0
            || x >= SCREEN_WIDTH || y >= SCREEN_HEIGHT) return;
        m_g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        m_g.clipRect(x, y, w, h);
        // Anchor 20 is TOP | LEFT, so x, y is the image's top-left corner.
        m_g.drawImage(img, x - srcX, y - srcY, 20);
    }


    // --- drawSprite(Image, x, y, frameIndex, sprData) ---
    public final void drawSprite(Image img, int x, int y, int frameIdx, byte[] sprData) {
        // Draws a frame at an absolute position, clipped to the screen.
        drawFrame(img, x, y, frameIdx, sprData, 24576, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
    }


    // --- drawFrame(Image, x, y, frameIndex, frameData, flags, boxX, boxY, boxW, boxH) ---
    private void drawFrame(Image img, int x, int y, int frameIdx, byte[] frameData, int flags,
                         int clipX, int clipY, int boxW, int boxH) {
        // Each frame takes 6 bytes: x and y offsets, width, height, and the frame's source
        // position in the sheet stored minus 128. A width of 0 draws nothing.
        int base = frameIdx * 6;
        int sx = frameData[base++] + x;
        int sy = frameData[base++] + y;
        int w;
        if ((w = frameData[base++]) != 0) {
            int h2 = frameData[base++];
            int ocx = frameData[base++] + 128;
            int ocy = frameData[base] + 128;
            // Flag 16 places the frame inside the box: 2 centres it across and 1 aligns it right,
            // 8 centres it down and 4 aligns it to the bottom.
            if ((flags & 16) != 0) {
                sx += clipX; sy += clipY;
                if ((flags & 2) != 0) sx += boxW - w >> 1;
                else if ((flags &1) != 0) sx += boxW - w;
                if ((flags & 8) != 0) sy += boxH - h2 >> 1;
                else if ((flags & 4) != 0) sy += boxH - h2;
            }
            // With either 0x6000 bit set, frames outside the box are skipped and the rest are
            // clipped to the box; without them only the frame's own rectangle clips.
            if ((flags & 24576) != 0
                && (sx >= clipX + boxW || sy >= clipY + boxH || sx + w <= clipX || sy + h2 <= clipY)) return;
            if ((flags & 24576) == 0) {
                m_g.setClip(sx, sy, w, h2);
            } else {
                m_g.setClip(clipX, clipY, boxW, boxH);
                m_g.clipRect(sx, sy, w, h2);
            }
            // The whole sheet is drawn shifted so the frame's source lands at sx, sy, and the clip
            // shows just that frame.
            m_g.drawImage(img, sx - ocx, sy - ocy, 20);
            m_g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        }
    }


    // --- drawSpriteShorts(Image, x, y, frameIndex, shtData) ---
    public final void drawSpriteShorts(Image img, int x, int y, int frameIdx, short[] shtData) {
        drawShortFrame(img, x, y, frameIdx, shtData, 24576, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
    }


    // --- drawShortFrame(Image, x, y, frameIndex, shtData, flags, boxX, boxY, boxW, boxH) ---
    private void drawShortFrame(Image img, int x, int y, int frameIdx, short[] shtData, int flags,
                              int clipX, int clipY, int boxW, int boxH) {
        // Same record layout as drawFrame, but the source position is stored as is, without the
        // 128 offset.
        int base = frameIdx * 6;
        int sx = shtData[base++] + x;
        int sy = shtData[base++] + y;
        int w;
        if ((w = shtData[base++]) != 0) {
            int h2 = shtData[base++];
            int ocx = shtData[base++];
            int ocy = shtData[base];
            if ((flags & 16) != 0) {
                sx += clipX; sy += clipY;
                if ((flags & 2) != 0) sx += boxW - w >> 1;
                else if ((flags &1) != 0) sx += boxW - w;
                if ((flags & 8) != 0) sy += boxH - h2 >> 1;
                else if ((flags & 4) != 0) sy += boxH - h2;
            }
            if ((flags & 24576) != 0
                && (sx >= clipX + boxW || sy >= clipY + boxH || sx + w <= clipX || sy + h2 <= clipY)) return;
            if ((flags & 24576) == 0) {
                m_g.setClip(sx, sy, w, h2);
            } else {
                m_g.setClip(clipX, clipY, boxW, boxH);
                m_g.clipRect(sx, sy, w, h2);
            }
            m_g.drawImage(img, sx - ocx, sy - ocy, 20);
            m_g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        }
    }


    /**
     * Sets the box that text alignment and drawFrameOffset use.
     */
    public final void setTextBox(int x, int y, int w, int h) {
        this.clipX = x; this.clipY = y; this.clipWidth = w; this.clipHeight = h;
    }


    // set system font
    private void setFont(Font f) {
        font = f;
        fontHeight = f.getHeight();
        fontKind = 1;
    }


    // set glyph-sheet context
    private void setGlyphImage(Image img, byte[] glyphData, int h, int base, int spacing) {
        fontImage = img;
        fontData = glyphData;
        fontHeight = h;
        glyphBase = base;
        glyphSpacing = spacing;
        fontKind = 2;
    }


    // --- drawString(String, relX, relY, color, flags) ---
    public final void drawString(String s, int relX, int relY, int color, int flags) {
        drawLines(new String[]{ s }, relX, relY, color, flags);
    }


    // --- drawLines(String[] lines, relX, relY, color, flags) ---
    private void drawLines(String[] lines, int relX, int relY, int color, int flags) {
        // Flags: 0x8000 wraps to the box width, 8 centres the block down and 4 aligns it to the
        // bottom. Per line, 2 centres it across and 1 aligns it right.
        if ((flags & 0x8000) != 0) {
            lines = wrapLines(lines, clipWidth);
        }
        if ((flags & 8) != 0) {
            relY += clipHeight - fontHeight * lines.length >> 1;
        } else if ((flags & 4) != 0) {
            relY += clipHeight - fontHeight * lines.length;
        }
        int absX = relX + clipX;
        int absY = relY + clipY;
        for (int i = 0; i < lines.length; i++) {
            int curX = absX;
            int curY = absY + i * fontHeight;
            if ((flags & 2) != 0) {
                curX += clipWidth - measureWidth(lines[i]) >> 1;
            } else if ((flags & 1) != 0) {
                curX += clipWidth - measureWidth(lines[i]);
            }
            // Flag 0x4000 skips the whole block when it does not fit inside the box.
            if ((flags & 16384) != 0 && (absY < clipY || absY + fontHeight * lines.length > clipY + clipHeight)) {
                continue;
            }
            switch (fontKind) {
            case 1:
                if ((flags & 24576) == 0) {
                    m_g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                } else {
                    m_g.setClip(clipX, clipY, clipWidth, clipHeight);
                }
                m_g.setFont(font);
                setColor(color);
                // Flag 4096 draws an outline by stamping the text at all eight one-pixel
                // neighbours in outlineColor before the main text.
                if ((flags & 4096) != 0) {
                    setColor(outlineColor);
                    m_g.drawString(lines[i], curX - 1, curY, 20);
                    m_g.drawString(lines[i], curX + 1, curY, 20);
                    m_g.drawString(lines[i], curX, curY - 1, 20);
                    m_g.drawString(lines[i], curX, curY + 1, 20);
                    m_g.drawString(lines[i], curX - 1, curY - 1, 20);
                    m_g.drawString(lines[i], curX + 1, curY + 1, 20);
                    m_g.drawString(lines[i], curX + 1, curY - 1, 20);
                    m_g.drawString(lines[i], curX - 1, curY + 1, 20);
                }
                setColor(color);
                m_g.drawString(lines[i], curX, curY, 20);
                break;
            case 2:
                int penX = 0;
                int charPos = 0;
                while (charPos < lines[i].length()) {
                    try {
                        int charCode;
                        int glyphIdx;
                        // Spaces and non-breaking spaces are not drawn, and the pen moves by the
                        // width of 'a'.
                        if ((charCode = lines[i].charAt(charPos)) != 32 && charCode != 160) {
                            // Codes of 256 and above are mapped through specialChars to glyph slots
                            // from 256 upward. Unknown codes fall back to 32.
                            if (charCode >= 256) {
                                charCode = indexOfChar(charCode);
                            }
                            // Codes outside the sheet are not drawn. Their advance then throws and
                            // is ignored, so they take no space.
                            if ((glyphIdx = charCode - glyphBase) >= 0 && glyphIdx < fontData.length / 6) {
                                if ((flags & 24576) != 0) {
                                    drawFrame(fontImage, curX + penX, curY, glyphIdx, fontData, 24576, clipX, clipY, clipWidth, clipHeight);
                                } else {
                                    drawFrame(fontImage, curX + penX, curY, glyphIdx, fontData, 24576, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                                }
                            }
                        } else {
                            // spaces are not drawn, only advance by the width of 'a'
                            glyphIdx = 97 - glyphBase;
                        }
                        penX += fontData[glyphIdx * 6 + 2] + glyphSpacing;
                    } catch (Exception ex) { /* swallow */ }
                    charPos++;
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
        switch (fontKind) {
        case 1:
            w = font.stringWidth(s);
            break;
        case 2:
            int pos = 0;
            while (pos < s.length()) {
                try {
                    int charCode;
                    // Spaces are measured as 'a', matching how drawLines advances over them.
                    if ((charCode = s.charAt(pos)) == 32 || charCode == 160) {
                        charCode = 97;
                    }
                    if (charCode >= 256) {
                        charCode = indexOfChar(charCode);
                    }
                    int glyphIdx = charCode - glyphBase;
                    w += fontData[glyphIdx * 6 + 2] + glyphSpacing;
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
        // Adds flag 16, so the frame is placed relative to the current box.
        drawFrame(img, x, y, frameIdx, frameData, 0x10 | flags, clipX, clipY, clipWidth, clipHeight);
    }


    // wrapLines multi-paragraph
    private String[] wrapLines(String[] lines, int maxW) {
        // Paragraphs are wrapped one by one and joined. The buffer holds 256 lines, and lineCounts
        // records how many each paragraph gave.
        lineCounts = new short[lines.length];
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
        // Wrapping follows the current font kind; with no font set, the text stays on one line.
        switch (fontKind) {
        case 1:
            return wrapWithFont(s, maxW, font);
        case 2:
            return wrapText(s, maxW, fontData, glyphBase, glyphSpacing);
        default:
            return new String[]{ s };
        }
    }


    private static int indexOfChar(int code) {
        // Linear search; a code not in the table falls back to a space.
        for (int k = 0; k < specialChars.length; k++) {
            if (specialChars[k] == code) return k + 256;
        }
        return 32;
    }


    // word-wraps s to maxW pixels using a system font
    private String[] wrapWithFont(String s, int maxW, Font reqFont) {
        int boundCount = 0;
        int lineStart = 0;
        while (lineStart < s.length()) {
            int pos = lineStart;
            int end = lineStart;
            int widthUsed = 0;
            // Characters are added until the width reaches the limit. The last space seen marks
            // the break, and a line with no space is cut before the character that went over.
            while (widthUsed < maxW) {
                if (pos == s.length()) {
                    end = pos;
                    break;
                }
                int ch = s.charAt(pos++);
                if (ch == 32) end = pos - 1;
                widthUsed += reqFont.charWidth((char)ch);
            }
            if (end == lineStart) {
                // A single character wider than the limit still forms a line of its own, so the
                // loop always moves forward.
                if (lineStart == pos - 1) end = pos;
                else end = pos - 1;
            }
            if (lineStart < end) {
                lineBounds[boundCount++] = (short)lineStart;
                lineBounds[boundCount++] = (short)end;
            }
            lineStart = end;
            // Spaces at the start of the next line are skipped.
            while (lineStart < s.length() && s.charAt(lineStart) == 32) {
                lineStart++;
            }
        }
        String[] out = new String[boundCount >> 1];
        for (int k = 0; k < boundCount;) {
            out[k >> 1] = s.substring(lineBounds[k++], lineBounds[k++]);
        }
        return out;
    }


    // Splits text into lines no wider than maxWidth, breaking at spaces where possible.
    private String[] wrapText(String text, int maxWidth, byte[] fontData, int charBase, int letterSpacing) {
        int textLen = text.length();
        int pos = 0;
        int lineStart = 0;
        int boundsCount = 0;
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
                    ch = 'a';
                    lineEnd = scanPos - 1;
                }
                if (ch >= 256) {
                    ch = indexOfChar(ch);
                }
                try {
                    // Spaces are measured as 'a' and mark a break. A character the sheet lacks
                    // counts 4 pixels.
                    width += letterSpacing + fontData[(ch - charBase) * 6 + 2];
                } catch (Exception _ex) {
                    width += 4;
                }
            }
            if (lineEnd == lineStart) {
                lineEnd = scanPos - 1;
            }
            if (lineStart < lineEnd) {
                lineBounds[boundsCount++] = (short) lineStart;
                lineBounds[boundsCount++] = (short) lineEnd;
            }
            lineStart = lineEnd;
            while (lineStart < textLen && text.charAt(lineStart) == ' ') {
                lineStart++;
            }
        }
        String[] lines = new String[boundsCount >> 1];
        int line = 0;
        for (int idx = 0; idx < boundsCount; idx++) {
            lines[line] = text.substring(lineBounds[idx], lineBounds[++idx]);
            line++;
        }
        return lines;
    }


    public final void playMusic(int music, int loops) {
        // With sound off nothing plays and currentMusic keeps its old value.
        if (!soundOn) {
            return;
        }
        // The running music is stopped before the new one starts, so only one is active at a
        // time.
        if (currentMusic >= 0) {
            stopMusic();
        }
        // Sound errors are swallowed so a failing audio call still lets the music switch go
        // through.
        try {
            Assets.setVolume(scaleValue(soundLevel + 1, 3, 5));
            // A loop count of 0 or less is passed as -1.
            Assets.play(music, loops > 0 ? loops : -1);
        } catch (Exception _ex) {
        }
        currentMusic = music;
        musicLoops = loops;
    }


    private static void stopMusic() {
        // currentMusic -1 means no music, so playMusic will not stop anything.
        currentMusic = -1;
        Assets.stop();
    }


    private void resetTutorial() {
        effectActive = false;
        effectLoop = false;
        tutorialStep = 0;
        tutorialTicks = 0;
        tutorialTextId = -1;
        // The tutorial images are loaded once and kept.
        if (tutorialImage == null) {
            tutorialImage = Assets.getImage(131104);
            tutorialData = Assets.getData(131103);
        }
        // The rival is not controlled until tutorial step 7.
        player2.controlled = false;
    }


    // Advances the current tutorial step and shows its message when needed.
    private void updateTutorial() {
        // tutorialTicks counts every tutorial tick. The flags' meaning depends on the step.
        tutorialTicks++;
        switch (tutorialStep) {
            case 0:
                // Step 0 shows text 128 on its second tick. It sets effectActive on a left steer
                // and then effectLoop on a right steer.
                if (tutorialTicks == 2) {
                    tutorialTextId = 128;
                }
                if (effectActive) {
                    if (inputX > 0) {
                        effectLoop = true;
                    }
                } else if (inputX < 0) {
                    effectActive = true;
                }
                break;

            case 1:
                // Step 1 marks effectActive once the player has scored.
                if (player.score > 0) {
                    effectActive = true;
                }
                effectLoop = true;
                break;

            case 2:
                if (!effectLoop) {
                    // Step 2 keeps effectActive only while it holds, and sets effectLoop when the
                    // player reaches state 3 with it still set.
                    if (effectActive && player.actorState == 3) {
                        effectLoop = true;
                    } else {
                        effectActive = false;
                    }
                }
                break;

            case 3:
                if (!effectActive) {
                    effectActive = true;
                    // Step 3 takes one life away when the player is at full lives, then sets
                    // effectLoop once lives are full again.
                    if (player.lives >= 3 + player.upgradeLevels[0]) {
                        player.lives--;
                    }
                }
                if (player.lives >= 3 + player.upgradeLevels[0]) {
                    effectLoop = true;
                }
                break;

            case 4:
                if (!effectLoop) {
                    // Step 4 shows text 131 once and marks effectActive when the player reaches
                    // state 10.
                    effectLoop = true;
                    showDialog(loadLine(70, 0), splitLines(131), 0, 4);
                    dialogAction = 1;
                }
                if (player.actorState == 10) {
                    effectActive = true;
                }
                break;

            case 5:
                if (player.actorState == 12) {
                    effectActive = true;
                    effectLoop = true;
                }
                break;

            case 6:
                // Step 6 marks effectActive once the player grabs something, and shows text 132
                // once.
                if (player.grabbedIndex != -1) {
                    effectActive = true;
                }
                if (!effectLoop) {
                    effectLoop = true;
                    showDialog(loadLine(70, 0), splitLines(132), 0, 4);
                    dialogAction = 1;
                }
                break;

            case 7:
                player2.controlled = true;
                if (effectLoop) {
                    // Step 7 shows text 133 when the player reaches the rival, moves the rival
                    // from then on, and marks effectActive once nothing is held.
                    player2.stepPhysics(0, baseSpeed);
                } else if (player.courseY + player.hitLength >= player2.courseY) {
                    effectLoop = true;
                    showDialog(loadLine(70, 0), splitLines(133), 0, 4);
                    dialogAction = 1;
                }
                if (player.grabbedIndex == -1) {
                    effectActive = true;
                }
                break;

            case 8:
                // Step 8 shows text 134 once and keeps the rival moving.
                if (!effectActive) {
                    effectActive = true;
                    showDialog(loadLine(70, 0), splitLines(134), 0, 4);
                    dialogAction = 1;
                }
                player2.stepPhysics(0, baseSpeed);
                break;
        }
        // A text queued by a step opens as a dialog once and is then cleared.
        if (tutorialTextId > -1) {
            showDialog(loadLine(70, 0), splitLines(tutorialTextId), 0, 4);
            dialogAction = 1;
            tutorialTextId = -1;
        }
    }


    public final void drawMarker(int x, int y) {
        // The marker bobs half a cycle out of step with paintCount.
        drawSprite(tutorialImage, x, y - bounceOffsets[(9 + paintCount) % 18], 3, tutorialData);
    }


    private void drawTutorialHints() {
        // Hint positions are measured from the player's hit box in pixels.
        int xc = player.hitWidth >> 10;
        int yc = player.hitLength >> 10;
        switch (tutorialStep) {
            case 0:
                if (effectActive) {
                    if (!effectLoop) {
                        int xoff = xc;
                        // Offsets are tied to a frame-indexed table, so hint sprites bob in an
                        // 18-frame loop; the half-cycle shift on (9 + paintCount) puts the two sprites
                        // out of phase.
                        xoff += (xc << 1) - bounceOffsets[(9 + paintCount) % 18];
                        int yoff = (xoff >> 1) - yc;
                        drawSprite(tutorialImage, player.screenX + xoff, player.screenY - yoff, 1, tutorialData);
                        xoff = glyphWidth(tutorialData, 1) * 3;
                        yoff = (xoff >> 1) - 15;
                        drawSprite(tutorialImage, player.screenX + xoff, player.screenY - yoff + (bounceOffsets[paintCount % 18] == 5 ? 1 : 0), 6, tutorialData);
                        int xo = glyphWidth(tutorialData, 6) - glyphWidth(tutorialData, 3) >> 1;
                        int yo = glyphHeight(tutorialData, 6);
                        drawMarker(player.screenX + (xoff + xo), player.screenY - (yoff + yo));
                    }
                } else {
                    int xoff = xc - bounceOffsets[(9 + paintCount) % 18];
                    drawSprite(tutorialImage, player.screenX - xoff, player.screenY + (yc + (xoff >> 1)), 0, tutorialData);
                    xoff = glyphWidth(tutorialData, 0) << 1;
                    int yoff = (xoff >> 1) + 5;
                    drawSprite(tutorialImage, player.screenX - xoff, player.screenY + yoff + (bounceOffsets[paintCount % 18] == 5 ? 1 : 0), 4, tutorialData);
                    int xo = glyphWidth(tutorialData, 4) - glyphWidth(tutorialData, 3) >> 1;
                    int yo = -glyphHeight(tutorialData, 4);
                    drawMarker(player.screenX - (xoff - xo), player.screenY + (yoff + yo));
                }
                break;

            case 2:
                if (!effectLoop && hintPending) {
                    int xo = xc - glyphWidth(tutorialData, 5) >> 1;
                    int yo = yc + glyphHeight(tutorialData, 5) + 5;
                    int xoff = xo;
                    int yoff = yc - yo;
                    drawSprite(tutorialImage, player.screenX - xoff, player.screenY + yoff + (bounceOffsets[paintCount % 18] == 5 ? 1 : 0), 5, tutorialData);
                    xo = glyphWidth(tutorialData, 5) - glyphWidth(tutorialData, 3) >> 1;
                    yo = -glyphHeight(tutorialData, 5);
                    drawMarker(player.screenX - (xoff - xo), player.screenY + (yo + yoff));
                    // The hint for step 2 is drawn for only one frame each time hintPending is set.
                    hintPending = false;
                }
                break;

            case 5:
                if (effectActive && effectLoop) {
                    int xoff = xc;
                    xoff += (xc << 1) - bounceOffsets[(9 + paintCount) % 18];
                    int yoff = (xoff >> 1) - yc;
                    drawSprite(tutorialImage, player.screenX + xoff, player.screenY - yoff, 1, tutorialData);
                    xoff = glyphWidth(tutorialData, 1) * 3;
                    yoff = (xoff >> 1) - 15;
                    drawSprite(tutorialImage, player.screenX + xoff, player.screenY - yoff + (bounceOffsets[paintCount % 18] == 5 ? 1 : 0), 6, tutorialData);
                    int xo = glyphWidth(tutorialData, 6) - glyphWidth(tutorialData, 3) >> 1;
                    int yo = glyphHeight(tutorialData, 6);
                    drawMarker(player.screenX + (xoff + xo), player.screenY - (yoff + yo));
                    xc = player.hitWidth >> 10;
                    yc = player.hitLength >> 10;
                    xoff = xc - bounceOffsets[(9 + paintCount) % 18];
                    drawSprite(tutorialImage, player.screenX - xoff, player.screenY + (yc + (xoff >> 1)), 0, tutorialData);
                    xoff = glyphWidth(tutorialData, 0) << 1;
                    yoff = (xoff >> 1) + 5;
                    drawSprite(tutorialImage, player.screenX - xoff, player.screenY + yoff + (bounceOffsets[paintCount % 18] == 5 ? 1 : 0), 4, tutorialData);
                    xo = glyphWidth(tutorialData, 4) - glyphWidth(tutorialData, 3) >> 1;
                    yo = -glyphHeight(tutorialData, 4);
                    drawMarker(player.screenX - (xoff - xo), player.screenY + (yo + yoff));
                }
                break;

            case 7:
                if (effectLoop && player.grabbedIndex != -1) {
                    int xo = xc - glyphWidth(tutorialData, 5) >> 1;
                    int yo = yc + glyphHeight(tutorialData, 5) + 5;
                    int xoff = xo;
                    int yoff = yc - yo;
                    drawSprite(tutorialImage, player.screenX - xoff, player.screenY + yoff + (bounceOffsets[paintCount % 18] == 5 ? 1 : 0), 5, tutorialData);
                    xo = glyphWidth(tutorialData, 5) - glyphWidth(tutorialData, 3) >> 1;
                    yo = -glyphHeight(tutorialData, 5);
                    drawMarker(player.screenX - (xoff - xo), player.screenY + (yo + yoff));
                }
                break;
        }
    }


    /**
     * Drops the HUD sheet after a round.
     */
    private void releaseHud() {
        iconImage = null;
        iconBytes = null;
    }


    private void loadHud() {
        iconImage = Assets.getImage(131106);
        iconBytes = Assets.getData(131105);
        // The HUD tile size is the height of frame 30. The side bar runs from below the top row to
        // the bottom of the screen in whole tiles.
        hudTileSize = glyphHeight(iconBytes, 30);
        hudTopHeight = hudTileSize;
        hudBarLength = SCREEN_HEIGHT - hudTopHeight;
        hudSideTiles = hudBarLength / hudTileSize;
    }


    public final void drawHud() {
        int yoff = glyphOffsetY(iconBytes, 50);
        int xpos = 0;
        // The side bar is drawn in tiles down the left edge, with an end piece at the bottom. A
        // row of frame 4 tiles runs across the top and ends in frame 5.
        drawSprite(iconImage, xpos, (hudTopHeight << 1) - (hudTileSize << 1), 30, iconBytes);
        for (int i = 0; i < hudSideTiles; i++) {
            drawSprite(iconImage, xpos, (hudTopHeight << 1) + i * hudTileSize, 30, iconBytes);
        }
        drawSprite(iconImage, xpos, SCREEN_HEIGHT - hudTileSize, 31, iconBytes);
        for (int i = hudTileSize << 1; i < SCREEN_WIDTH - hudTileSize; i += hudTileSize) {
            drawSprite(iconImage, i, 0, 4, iconBytes);
        }
        drawSprite(iconImage, SCREEN_WIDTH - hudTileSize, 0, 5, iconBytes);
        selectFont(1);
        int xpos2;
        // Text starts after one and a half tiles plus one digit.
        xpos = hudTileSize + (hudTileSize >> 1) + measureWidth("0");
        String score = padNumber(player.score);
        // The two-turn match shows only the clock; the other modes show the score and then the
        // clock.
        if (gameType == 2) {
            drawSprite(iconImage, hudTileSize, 0, 6, iconBytes);
            xpos2 = measureWidth("00:00:00");
            setTextBox(xpos, 0, xpos2, glyphHeight(iconBytes, 4));
            drawString(formatTime(raceTime, true), 0, -3, fontColor, 8);
        } else {
            drawSprite(iconImage, hudTileSize, 0, 3, iconBytes);
            xpos2 = xpos + measureWidth("0000");
            drawSprite(iconImage, xpos2, 0, 6, iconBytes);
            xpos2 = measureWidth("0000");
            setTextBox(xpos, 0, xpos2, glyphHeight(iconBytes, 4));
            drawString(score, 0, -3, fontColor, 8);
            xpos2 = xpos + measureWidth("0000");
            xpos2 += glyphWidth(iconBytes, 5);
            xpos2 -= 8;
            xpos2 -= 2;
            xpos = xpos2;
            xpos2 = measureWidth("00:00:00");
            setTextBox(xpos, 0, xpos2, glyphHeight(iconBytes, 4));
            drawString(formatTime(raceTime, true), 0, -3, fontColor, 8);
        }
        xpos = 0;
        // The speed icon offset is 1 at top speed or in state 10, 2 below 3328, otherwise 0;
        // characterIndex picks a block of ten icons.
        if ((player.actorState == 10) || (player.forwardRate == 8192)) {
            xpos = 1;
        } else if (player.forwardRate < 3328) {
            xpos = 2;
        }
        // characterIndex picks a block of ten portrait frames, and the offset picks the face.
        drawSprite(iconImage, 0, 0, 0 + characterIndex * 10 + xpos, iconBytes);
        // When lives are at their maximum for the current level a full icon is shown; otherwise an
        // icon chosen by the count is drawn, with a second one blinking on for nine of every twenty
        // frames.
        if (player.lives == 3 + player.upgradeLevels[0]) {
            // At full lives a single full icon is drawn. With fewer lives, the frame is picked by
            // the count.
            drawSprite(iconImage, 0, hudTileSize, 32, iconBytes);
        } else {
            drawSprite(iconImage, 0, hudTileSize, 43 - player.lives, iconBytes);
            if ((paintCount % 20) > 10) {
                drawSprite(iconImage, 0, hudTileSize, 47 - player.lives, iconBytes);
            }
        }
        if (!tutorialMode && gameType != 3) {
            // Track progress markers for the opponent and the player
            int barTop = hudTopHeight - (hudTopHeight >> 2);
            // Race progress is drawn on a vertical bar: position in whole units from 10-bit fixed
            // point, scaled by hudBarLength / finishLine. finishLine starts at 0, so it must be
            // set before this runs.
            xpos = (player2.courseY >> 10) * hudBarLength / finishLine;
            drawSprite(iconImage, 0, barTop + xpos - yoff, 53, iconBytes);
            xpos = (player.courseY >> 10) * hudBarLength / finishLine;
            drawSprite(iconImage, 0, barTop + xpos - yoff, 50 + characterIndex, iconBytes);
        }
        // A held object is drawn in a 28-pixel box at the top-right, using frame 144 or 155 for
        // the two kinds checked.
        if (player.grabbedIndex != -1) {
            int cur = 0;
            switch (Actor.actors[player.grabbedIndex].side) {
                case 14:
                    cur = 144;
                    break;

                case 15:
                    cur = 155;
                    break;
            }
            xpos = SCREEN_WIDTH - 28;
            xpos += 28 - glyphWidth(Actor.spriteData[0], cur) >> 1;
            xpos -= glyphOffsetX(Actor.spriteData[0], cur);
            yoff = 28 - glyphHeight(Actor.spriteData[0], cur) >> 1;
            yoff -= glyphOffsetY(Actor.spriteData[0], cur);
            drawSprite(Actor.spriteImages[0], xpos, yoff, cur, Actor.spriteData[0]);
        }
    }


    /**
     * Pads to four digits: 5 becomes "0005" and 12345 stays "12345". Negative values also take
     * "000".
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
            // Race clocks are converted to milliseconds as (ticks >> 10) * 39. Par times arrive
            // already in milliseconds.
            ticks = (ticks >> 10) * 39;
        }
        int sec = ticks / 1000;
        int ms = ticks - sec * 1000;
        // The last field is hundredths scaled to 0..59: 1500 ms gives ms 500, then 50, then 30, so
        // "00:01:30".
        ms /= 10;
        ms = 60 * ms / 100;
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
        // The popup arrays are created once and cleared at each round start.
        if (scorePopupX == null) {
            scorePopupX = new int[10];
            scorePopupY = new int[10];
            scorePopupAge = new int[10];
            scorePopupPoints = new int[10];
        }
        for (int i = 0; i < scorePopupX.length; i++) {
            scorePopupX[i] = 0;
            scorePopupY[i] = 0;
            scorePopupAge[i] = 0;
            scorePopupPoints[i] = 0;
            scorePopupNext = 0;
        }
    }


    public final void addPopup(int x, int y, int points) {
        scorePopupX[scorePopupNext] = x;
        scorePopupY[scorePopupNext] = y - glyphOffsetY(iconBytes, 70);
        scorePopupAge[scorePopupNext] = 0;
        scorePopupPoints[scorePopupNext] = points;
        // The write position cycles through slots 0 to 8.
        scorePopupNext = (scorePopupNext + 1) % 9;
    }


    private void movePopups() {
        for (int i = 0; i < 10; i++) {
            if (scorePopupAge[i] < 20) {
                // Popups rise by the player's forward rate in whole pixels and stop being drawn
                // after 20 ticks.
                scorePopupY[i] -= player.forwardRate >> 10;
                scorePopupAge[i]++;
            }
        }
    }


    private void drawPopups() {
        for (int i = 0; i < 10; i++) {
            if (scorePopupAge[i] < 20) {
                // A 50-point popup uses frame 71 and others frame 70.
                drawSprite(iconImage, scorePopupX[i], scorePopupY[i], 70 + (scorePopupPoints[i] == 50 ? 1 : 0), iconBytes);
            }
        }
    }


    public final void passCheckpoint(int x, int y) {
        // While a previous split is still flashing, new events are ignored and checkpointIndex does not
        // advance.
        if (checkpointFlash > 0) {
            return;
        }
        // Mode 2 keeps its checkpoint times in the three-slot array and other modes in the 27-slot
        // one; checkpointIndex is never reset here, so it must stay below the size of the array in use.
        if (gameType == 2) {
            if (versusCheckpointTimes[checkpointIndex] > 0) {
                checkpointFlash = 20;
            }
            checkpointDelta = raceTime - versusCheckpointTimes[checkpointIndex];
            versusCheckpointTimes[checkpointIndex] = raceTime;
        } else {
            if (checkpointTimes[checkpointIndex] > 0) {
                checkpointFlash = 20;
            }
            checkpointDelta = raceTime - checkpointTimes[checkpointIndex];
            checkpointTimes[checkpointIndex] = raceTime;
        }
        checkpointX = x;
        checkpointY = y;
        checkpointIndex++;
    }


    private void drawCheckpointDelta() {
        if (checkpointFlash > 0) {
            // The delta is converted to seconds and hundredths as in formatTime. Frame 74 or 75
            // shows its sign, frames 60 to 69 are the digits, and 76 and 77 are the separators.
            int delta = (checkpointDelta >> 10) * 39;
            int deltaSec = Math.abs(delta) / 1000;
            int deltaMs = 60 * ((Math.abs(delta) - deltaSec * 1000) / 10) / 100;
            int secTens = deltaSec / 10;
            int msTens = deltaMs / 10;
            // The split rises one pixel a frame as the flash counts down.
            int yoff = checkpointY - checkpointFlash;
            int xpos = checkpointX;
            if (checkpointDelta != 0) {
                drawSprite(iconImage, xpos, yoff, 74 + (checkpointDelta < 0 ? 1 : 0), iconBytes);
                xpos += glyphWidth(iconBytes, 74);
            }
            if (deltaSec > 9) {
                drawSprite(iconImage, xpos, yoff, 60 + secTens, iconBytes);
                xpos += glyphWidth(iconBytes, 60 + secTens);
                drawSprite(iconImage, xpos, yoff, 60 + deltaSec % 10, iconBytes);
                xpos += glyphWidth(iconBytes, 60 + deltaSec % 10);
            } else {
                drawSprite(iconImage, xpos, yoff, 60 + deltaSec, iconBytes);
                xpos += glyphWidth(iconBytes, 60 + deltaSec);
            }
            drawSprite(iconImage, xpos, yoff, 76, iconBytes);
            xpos += glyphWidth(iconBytes, 76);
            drawSprite(iconImage, xpos, yoff, 60 + msTens, iconBytes);
            xpos += glyphWidth(iconBytes, 60 + msTens);
            drawSprite(iconImage, xpos, yoff, 60 + deltaMs % 10, iconBytes);
            xpos += glyphWidth(iconBytes, 60 + deltaMs % 10);
            drawSprite(iconImage, xpos, yoff, 77, iconBytes);
            checkpointFlash--;
        }
    }


    private void initWipe() {
        // Enough 11-pixel rows to cover the screen: 160 pixels give 14 + 1 = 15.
        wipeRows = (SCREEN_HEIGHT / 11) + ((SCREEN_HEIGHT % 11 == 0) ? 0 : 1);
        wipeFront = -2;
        wipeFirstRow = 0;
        introPhase = 0;
    }


    private void advanceWipe() {
        wipeFront++;
        // Every 11 steps, which is when twice the front lands on a multiple of 11, the first row
        // still drawn moves on by one.
        if (((wipeFront << 1) % 11) == 0) {
            wipeFirstRow++;
        }
        // The wipe ends a few steps after the front passes the last row, which starts the logo
        // bob.
        if ((((wipeFront << 1) - (wipeRows << 1)) / 11) >= 1) {
            introPhase = 1;
        }
    }


    private void drawWipe() {
        m_g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        m_g.setColor(16777215);
        for (int i = wipeFirstRow; i < wipeFront; i++) {
            // Rows behind the front shrink by 2 pixels for each step the front has moved past
            // them, and each stays centred in its row.
            int bandHeight = 11 + ((-wipeFront << 1) + (i << 1));
            m_g.fillRect(0, (11 - bandHeight >> 1) + i * 11, SCREEN_WIDTH, bandHeight);
        }
        // Everything from the front down is still solid white.
        m_g.fillRect(0, wipeFront * 11, SCREEN_WIDTH, SCREEN_HEIGHT - wipeFront * 11);
    }


    private static void initRing() {
        ringStep = 1;
        // Five wedges 72 degrees apart, starting straight up.
        ringAngles[0] = 90;
        for (int i = 1; i < ringAngles.length; i++) {
            ringAngles[i] = ringAngles[i - 1] + 72;
        }
    }


    private static void rotateRing() {
        // Each frame turns the wedges 2 degrees clockwise.
        ringStep = -2;
        for (int i = 0; i < ringAngles.length; i++) {
            ringAngles[i] = (ringAngles[i] + ringStep) % 360;
        }
    }


    private void drawRing(int color, int x, int y, int radius) {
        m_g.setColor(color);
        m_g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        m_g.fillRect(x - (radius >> 8), y - (radius >> 8), radius >> 2, radius >> 2);
        for (int i = 0; i < ringAngles.length; i++) {
            int px = x + (radius * cos(ringAngles[i] * 255 / 360) >> 10);
            int py = y - (radius * sin(ringAngles[i] * 255 / 360) >> 10);
            // Each wedge is a 62-degree slice of a circle of the given radius, centred on a point
            // on that radius, so the wedges point inward.
            m_g.fillArc(px - radius, py - radius, radius << 1, radius << 1, ringAngles[i] - 180 - 31, 62);
        }
    }


    public static void spawnParticle(int x, int y, int vx, int vy, int firstFrame, int gravity, int life, int w, int h, int maxCount, int frameCount) {
        // The particle is centred on x, y. The first free slot below maxCount is taken; with no
        // free slot nothing is spawned.
        int dx = x - (w >> 1);
        int dy = y - (h >> 1);
        int i = 0;
        while (i < maxCount) {
            if (sparkLife[i] <= 0) {
                break;
            }
            i++;
        }
        if (i == maxCount) {
            return;
        }
        sparkLife[i] = life;
        // Positions are stored in 8-bit fixed point, and velocities are added to them as they are.
        sparkX[i] = dx << 8;
        sparkY[i] = dy << 8;
        sparkVx[i] = vx;
        sparkVy[i] = vy;
        sparkW[i] = w;
        sparkH[i] = h;
        sparkFirstFrame[i] = firstFrame;
        sparkGravity[i] = gravity;
        sparkFrame[i] = 0;
        sparkFrameCount[i] = frameCount;
    }


    private static void updateParticles(int max) {
        for (int i = 0; i < max; i++) {
            if (sparkLife[i] > 0) {
                sparkX[i] += sparkVx[i];
                sparkY[i] += sparkVy[i];
                // Gravity adds 25 times its value to the vertical speed each tick.
                sparkVy[i] += 25 * sparkGravity[i];
                sparkLife[i]--;
                // The animation frame advances every four ticks of life and loops over frameCount
                // frames.
                if (sparkLife[i] % 4 == 0) {
                    sparkFrame[i] = sparkFrame[i] + 1 < sparkFrameCount[i] ? sparkFrame[i] + 1 : 0;
                }
            }
        }
    }


    public final void drawParticles() {
        m_g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        for (int i = 0; i < 30; i++) {
            if (sparkLife[i] > 0) {
                // Particles use the actors' slanted projection: half of x is taken off y along
                // with the camera.
                drawSprite(sparkImage, sparkX[i] >> 8, (sparkY[i] >> 8) - (scrollOffset + (sparkX[i] >> 9)), sparkFirstFrame[i] + sparkFrame[i], sparkData);
            }
        }
    }


    private static void clearParticles() {
        for (int i = 0; i < 30; i++) {
            sparkLife[i] = 0;
        }
    }


    private void initWeather(int mode) {
        if (layerX == null) {
            layerX = new int[2];
            layerY = new int[2];
            layerWidth = new int[2];
            layerHeight = new int[2];
            layerColor = new int[2];
        }
        weatherDrops = new int[2][][];
        weatherType = mode;
        if (mode == 1) {
            // Type 1 scales drop speed and size to the screen: 160 pixels give speed 10, size 5
            // and large size 8. Other types use slow, small flakes.
            dropSpeed = SCREEN_HEIGHT / 15;
            dropSize = SCREEN_HEIGHT / 30;
            largeDropSize = SCREEN_HEIGHT / 20;
        } else {
            dropSpeed = 1;
            dropSize = 2;
            largeDropSize = 3;
        }
    }


    // ========================================================================
    //  Weather layers
    // ========================================================================

    private void initLayer(int layer, int startX, int top, int width, int height,
            int colour, int spacing) {
        layerX[layer] = startX;
        layerY[layer]  = top;
        layerWidth[layer] = width;
        layerHeight[layer] = height;
        layerColor[layer] = colour;
        // One particle per spacing pixels of width, with x, y and life. X is snapped to multiples
        // of the spacing.
        weatherDrops[layer] = new int[width / spacing][3];

        for (int p = 0; p < weatherDrops[layer].length; p++) {
            weatherDrops[layer][p][0] = layerX[layer]
                    + nextRandom(weatherDrops[layer].length * 3 >> 1) * spacing;
            weatherDrops[layer][p][1] = layerY[layer]
                    + nextRandom(layerHeight[layer]);
            if (weatherType == 1) {
                // Type 1 particles start with a life of 0..7, the others with up to 126 as the sum
                // of two rolls.
                weatherDrops[layer][p][2] = nextRandom(8);
            } else {
                weatherDrops[layer][p][2] = nextRandom(64) + nextRandom(64);
            }
        }
    }


    private void stopWeather() {
        weatherDrops = null;
        weatherOn  = false;
    }


    private void updateWeather() {
        // Once stopWeather has run, weatherDrops is null, and this flag is the only thing keeping
        // the loops below from dereferencing it.
        if (!weatherOn) return;

        for (int layer = 0; layer < 2; layer++) {
            for (int p = 0; p < weatherDrops[layer].length; p++) {

                if (weatherDrops[layer][p][2] >= 0) {
                    // Active particle: move
                    if (weatherType == 1) {
                        // Type 1 drifts 3 pixels left per tick; other types jitter 0 or 1 pixel
                        // left.
                        weatherDrops[layer][p][0] -= 3; // drift left
                    } else {
                        weatherDrops[layer][p][0] += nextRandom(1) - nextRandom(2);
                    }
                    weatherDrops[layer][p][1] += dropSpeed;
                }

                // Reset if outside the layer area or burned out
                if (weatherDrops[layer][p][0] < layerX[layer]
                        || weatherDrops[layer][p][1] > layerY[layer] + layerHeight[layer]
                        || weatherDrops[layer][p][2] == -8) {

                    weatherDrops[layer][p][0] = layerX[layer]
                            + nextRandom(weatherDrops[layer].length * 3 >> 1)
                                * (layerWidth[layer] / weatherDrops[layer].length);
                    weatherDrops[layer][p][1] = layerY[layer]
                            - nextRandom(20);
                    if (weatherType == 1) {
                        weatherDrops[layer][p][2] = nextRandom(8);
                    } else {
                        weatherDrops[layer][p][2] = nextRandom(64) + nextRandom(64);
                    }
                } else if (weatherDrops[layer][p][2] >= 0) {
                    // Count down while inside the tile area
                    if (layer == 0) {
                        if (weatherDrops[layer][p][0] < trackTiles * 16) {
                            weatherDrops[layer][p][2]--;
                        }
                    } else {
                        if (weatherDrops[layer][p][0] <= trackTiles * 16
                                && weatherDrops[layer][p][1] >= SCREEN_HEIGHT >> 1) {
                            weatherDrops[layer][p][2]--;
                        }
                    }
                } else {
                    // Burning out
                    weatherDrops[layer][p][2]--;
                        // Burning-out particles move with the track, following the camera change
                        // since the last tick.
                        weatherDrops[layer][p][1] -= scrollOffset - prevScrollOffset;
                }
            }
        }
    }


    private void drawWeather() {
        if (!weatherOn) return;
        m_g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);

        for (int layer = 0; layer < 2; layer++) {
            for (int p = 0; p < weatherDrops[layer].length; p++) {
                // Burning-out particles draw a dark dot. Type 1 adds white sparks that change
                // pattern with the count.
                if (weatherDrops[layer][p][2] < 0) {
                    // Burning out: dim spark
                    m_g.setColor(0x333333);
                    m_g.fillRect(
                            weatherDrops[layer][p][0],
                            weatherDrops[layer][p][1], 1, 1);

                    if (weatherType == 1) {
                        m_g.setColor(0xFFFFFF);
                        switch (weatherDrops[layer][p][2]) {
                            case -4:
                                m_g.fillRect(weatherDrops[layer][p][0] + 2,
                                                  weatherDrops[layer][p][1] + 2, 1, 1);
                                m_g.fillRect(weatherDrops[layer][p][0] - 2,
                                                  weatherDrops[layer][p][1] - 2, 1, 1);
                                break;
                            case -3:
                                m_g.fillRect(weatherDrops[layer][p][0] + 3,
                                                  weatherDrops[layer][p][1], 1, 1);
                                m_g.fillRect(weatherDrops[layer][p][0],
                                                  weatherDrops[layer][p][1] - 3, 1, 1);
                                break;
                            case -2:
                                m_g.fillRect(weatherDrops[layer][p][0] + 2,
                                                  weatherDrops[layer][p][1] - 2, 1, 1);
                                break;
                            default:
                                m_g.setColor(layerColor[layer]
                                        - Math.min(-weatherDrops[layer][p][2], 4) * 0x333333);
                                m_g.fillRect(weatherDrops[layer][p][0] + 2,
                                                  weatherDrops[layer][p][1] + 2, 1, 1);
                                m_g.fillRect(weatherDrops[layer][p][0] - 2,
                                                  weatherDrops[layer][p][1] - 2, 1, 1);
                                break;
                        }
                    }
                } else {
                    // Active particle
                    m_g.setColor(layerColor[layer]);
                    int baseSize = dropSize;
                    if (layer == 1) {
                        // In layer 1, particles with a lifetime under 5 are drawn at the small
                        // size and the rest at largeDropSize.
                        baseSize = weatherDrops[layer][p][2] < 5
                                ? dropSize : largeDropSize;
                    }
                    // Each particle's size grows by up to half again at random every frame.
                    int size = baseSize + nextRandom(baseSize >> 1);
                    if (weatherType == 1) {
                        m_g.drawLine(
                                weatherDrops[layer][p][0],
                                weatherDrops[layer][p][1],
                                weatherDrops[layer][p][0] - size / -3,
                                weatherDrops[layer][p][1] - size);
                    } else {
                        m_g.fillRect(
                                weatherDrops[layer][p][0],
                                weatherDrops[layer][p][1], size, size);
                    }
                }
            }
        }
    }


    // ========================================================================
    //  Sun
    // ========================================================================

    private void initSun() {
        // Only scene type 0 has a sun. Its images are loaded once and kept until releaseSun.
        sunVisible = (levelTypes[levelIndex] == 0);
        sunDirX = 0;
        sunDirY = 0;
        sunDistance = 0;
        flareFrame = -1;
        if (sunImage == null) {
            sunImage = Assets.getImage(196612);
            sunData = Assets.getData(196611);
        }
    }


    private void releaseSun() {
        sunImage   = null;
        sunData = null;
    }


    private void updateSun() {
        // The sun hides once the camera has moved more than 352 + SCREEN_HEIGHT pixels, and shows
        // again on sun levels when it is back in range.
        if (scrollOffset > 352 + SCREEN_HEIGHT) {
            sunVisible = false;
        } else if (levelTypes[levelIndex] == 0) {
            sunVisible = true;
        }
        if (!sunVisible) return;

        // The sun sits at x = 144 and y = 352 - scrollOffset, so these offsets run from the screen
        // centre to the sun, and distance becomes that vector's length.
        sunDirX = (SCREEN_WIDTH >> 1) - 144;
        sunDirY = scrollOffset + (SCREEN_HEIGHT >> 1) - 352;

        // Integer square root via Newton's method (10 iterations)
        int distSq = sunDirX * sunDirX + sunDirY * sunDirY;
        sunDistance = 2;
        for (int k = 0; k < 10; k++) {
            // Ten Newton steps from 2 converge for the squared lengths a screen can give; if distSq is
            // 0, distance falls to 0, which the normalize step below skips.
            sunDistance = (sunDistance >> 1) + distSq / (sunDistance << 1);
        }

        // Distance determines flare frame
        if (sunDistance <= SCREEN_HEIGHT >> 1) {
            flareFrame = 0;
        } else if (sunDistance > (SCREEN_HEIGHT << 1) / 3 + 64) {
            flareFrame = -1; // no flare
        } else if (sunDistance > (SCREEN_HEIGHT << 1) / 3 + 48) {
            flareFrame = 8;
        } else if (sunDistance > (SCREEN_HEIGHT << 1) / 3 + 32) {
            flareFrame = 7;
        } else if (sunDistance > (SCREEN_HEIGHT << 1) / 3 + 16) {
            flareFrame = 6;
        }

        // Fixed-point normalize direction vector (10 bit precision)
        if (sunDistance != 0) {
            // After this, sunDirX and sunDirY hold the unit direction scaled by 1024, e.g. a
            // vector of (300, 400) with distance 500 becomes (614, 819).
            sunDirX = (sunDirX << 10) / sunDistance;
            sunDirY = (sunDirY << 10) / sunDistance;
        }
    }


    private void drawSun() {
        if (!sunVisible) return;
        // Multiplying the 1024-scaled direction by the distance gives the offset in 10-bit fixed
        // point, shifted back with >> 10 below.
        int dx = sunDirX * sunDistance;
        int dy = sunDirY * sunDistance;
        int spriteY = 352 - scrollOffset;

        m_g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);

        // Sun body
        drawSprite(sunImage,
                144 - (glyphWidth(sunData, 1) >> 1),
                spriteY - (glyphHeight(sunData, 1) >> 1),
                1, sunData);

        // Sun flare
        if (flareFrame > -1) {
            drawSprite(sunImage,
                    144 + (dx >> 10) - 32,
                    spriteY + (dy >> 10) - 32,
                    flareFrame, sunData);
        }

        // Flare sprites along the direction vector
        for (int k = 0; k < flareDivisors.length; k++) {
            // Each entry of flareDivisors divides the offset, so larger entries place their sprite
            // nearer the sun along the same line; the 32 centres a sprite that is 64 pixels wide.
            int ox = (dx / flareDivisors[k] >> 10) - 32;
            int oy = (dy / flareDivisors[k] >> 10) - 32;
            drawSprite(sunImage, 144 + ox, spriteY + oy,
                    flareFrames[k], sunData);
        }
    }


    // ========================================================================
    //  Helpers
    // ========================================================================

    /**
     * Back and forth oscillation
     */
    private static boolean oscillate(int[] state, boolean reset) {
        // Scrolls text wider than its box. The offset in [3] steps by [2] until the overflow is
        // shown, pauses 25 frames at each end and turns. Returns true when the offset moved, so
        // the caller redraws.
        if (state == null) return false;
        // With a box of 100 and text of 130, the offset runs from 0 to -31, just past the 30-pixel
        // overflow, pauses, then runs back to 0 and pauses again.
        if (state[0] < state[1]) {
            if (state[4] > 0) {
                state[4]--;
                return false;
            }
            state[3] += state[2];
            if (state[3] == 0) {
                state[2] = -1;
                state[4] = 25;
            } else if (state[3] < -(state[1] - state[0])) {
                state[2] = 1;
                state[4] = 25;
            }
            return true;
        } else {
            // Text that fits is centred when reset is true ((100 - 60) >> 1 = 20 for 60-pixel text
            // in a 100-pixel box) and left-aligned otherwise.
            state[3] = reset ? state[0] - state[1] >> 1 : 0;
            return false;
        }
    }
}
