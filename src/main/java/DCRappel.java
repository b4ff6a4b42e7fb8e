/*
 * Drives the game as a state machine on static fields. `state` picks what update, paint and
 * handleKey do: 0 is loading, 1 the splash, 2 the GameScreen, and 3, 4, 5 and 7 a dialog, board,
 * list menu or menu drawn over a common backdrop. A change is requested by writing nextState and
 * takes effect at the start of the next update, where applyTransition runs that state's setup
 * first. startExit routes the return through state 8, which checkTransition turns into state 2 one
 * frame later. Loading advances one stage per frame so the progress bar is repainted between
 * stages.
 */
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDletStateChangeException;

public class DCRappel extends GameMidlet {
	/**
	 * -1 means no change is pending; any other value is applied by applyTransition on the next
	 * update.
	 */
	public static int nextState = -1;
	public static int state;
	/**
	 * Argument of the last startExit, reset to -1 once checkTransition has consumed it.
	 */
	private static int transitionArg;
	private static Image[] images;
	private static StyledText textPlain;
	private static StyledText textBold;
	private static StyledText textHighlight;
	/**
	 * Nonzero ends the splash early; handleKey sets bit 16 on a key press in state 1.
	 */
	private static int flags;
	public static Board board;
	public static Menu menu;
	private static int elapsed;
	/**
	 * Slot 1 is the loading stage, which doubles as the percent filled on the progress bar. Slots
	 * 6 and 7 hold the state to enter and the exit argument used when the menu finishes.
	 */
	private static int[] counters = new int[9];
	public boolean playOffline;
	/**
	 * Set when the list menu returns 1; the next startExit reads it to skip the music restart.
	 */
	private static boolean pendingOpen;
	public static GameScreen gameScreen;

	/**
	 * The GameMidlet constructor has already set the instance and attached Assets before
	 * GameScreen is built here.
	 */
	public DCRappel() {
		gameScreen = new GameScreen(this);
	}

	public final Layout createLayout() {
		return new Layout();
	}

	public void startApp() throws MIDletStateChangeException {
		super.startApp();
		// On resume, only these game conditions lead to a music restart, and nothing restarts while
		// GameScreen.screenChanged is set.
		if (GameScreen.flowStep == 40 || GameScreen.m_state == 2
				|| GameScreen.currentScreen == 1 || GameScreen.currentScreen == 4) {
			if (GameScreen.screenChanged) {
				return;
			}
			if (GameScreen.flowStep == 40 && GameScreen.currentScreen != 20
					|| GameScreen.currentScreen == 1 || GameScreen.currentScreen == 4) {
				gameScreen.playMusic(65551, -1);
				return;
			}
			if (GameScreen.m_state == 2 && GameScreen.currentScreen != 3) {
				gameScreen.playMusic(65552, -1);
			}
		}
	}

	/**
	 * Input is routed by state. In state 2 it is only stored in GameScreen's pending fields, not
	 * acted on here.
	 */
	public final void handleKey(int key, int action) {
		switch (state) {
		case 1:
			if (action == 0) {
				flags |= 16;
			}
			updateSplash();
			break;
		case 2:
			if (action == 0) {
				// The mapped game key sets direction or fire. The raw key is then checked on its
				// own, so one press can set both.
				int mapped = Assets.toGameKey(key);
				switch (mapped) {
				case 50:
					gameScreen.pendingInputY = -1;
					break;
				case 52:
					gameScreen.pendingInputX = -1;
					break;
				case 53:
					gameScreen.pendingFireKey = 2;
					break;
				case 54:
					gameScreen.pendingInputX = 1;
					break;
				case 56:
					gameScreen.pendingInputY = 1;
					break;
				default:
					break;
				}
				// The raw values are the character codes of '0' to '9', '*' and '#': 48 gives 10,
				// 49 to 57 give 1 to 9, 42 gives 11 and 35 gives 12. Each returns at once.
				switch (key) {
				case 35:
					gameScreen.pendingInputCode = 12;
					return;
				case 42:
					gameScreen.pendingInputCode = 11;
					return;
				case 48:
					gameScreen.pendingInputCode = 10;
					return;
				case 49:
					gameScreen.pendingInputCode = 1;
					return;
				case 50:
					gameScreen.pendingInputCode = 2;
					return;
				case 51:
					gameScreen.pendingInputCode = 3;
					return;
				case 52:
					gameScreen.pendingInputCode = 4;
					return;
				case 53:
					gameScreen.pendingInputCode = 5;
					return;
				case 54:
					gameScreen.pendingInputCode = 6;
					return;
				case 55:
					gameScreen.pendingInputCode = 7;
					return;
				case 56:
					gameScreen.pendingInputCode = 8;
					return;
				case 57:
					gameScreen.pendingInputCode = 9;
					return;
				}
			}
			// Action 1 clears all four pending inputs, whichever key it came from.
			if (action == 1) {
				gameScreen.pendingInputX = 0;
				gameScreen.pendingInputY = 0;
				gameScreen.pendingFireKey = 0;
				gameScreen.pendingInputCode = 0;
			}
			if (action == 3) {
				if (key == 1) {
					gameScreen.pendingFireKey = 1;
					return;
				} else {
					gameScreen.pendingFireKey = -1;
					return;
				}
			}
			break;
		case 3:
			Dialog.handleKey(key, action);
			break;
		case 4:
			board.handleKey(key, action);
			break;
		case 5:
			ListMenu.handleKey(key, action);
			break;
		case 7:
			menu.handleKey(key, action);
			break;
		default:
			break;
		}
	}

	/**
	 * GameMidlet sends event 0 from pauseApp and event 1 on the first frame after a resume. Event
	 * 5 opens the menu, set to return to the game.
	 */
	public final void onSystemEvent(int event) {
		switch (event) {
		case 0:
			GameScreen.currentMusic = -1;

			if (GameScreen.m_state == 0 && GameScreen.flowStep == 42) {
				gameScreen.m_cancelRequested = true;
			}

			break;
		case 1:
			flags = 0;

			// Inputs held when the pause came are cleared, so none stays latched after the resume.
			gameScreen.pendingInputX = 0;
			gameScreen.pendingInputY = 0;
			gameScreen.pendingFireKey = 0;
			gameScreen.pendingInputCode = 0;

			if (state == 2 && gameScreen != null) {
				gameScreen.requestRepaint();
			}

			if (state == 2) {
				GameScreen.currentMusic = -1;
			}
			break;
		case 2:
		default:
			break;
		}
		// Event 5 falls into the switch's default and is handled here. A round running at flowStep
		// 42 is stopped before the menu opens.
		if (event == 5) {
			if (GameScreen.flowStep == 42) {
				gameScreen.stopRound();
				gameScreen.resetCommands(true);
			}
			setNextState(7);
			counters[6] = 8;
			counters[7] = 0;
		}
	}

	public final String[][] getMenuItems() {
		return (new String[][] { { Assets.getText(98) }, { Assets.getText(100) } });
	}

	public final String formatNumber(int value) {
		return (new StringBuffer()).append("").append(value).toString();
	}

	/**
	 * delta is the smoothed frame time from measureFrame. A pending transition is applied before
	 * checkTransition, so a startExit from the previous frame enters state 8 and is resolved in
	 * this same call.
	 */
	public final void update(int delta) {
		if (nextState != -1) {
			applyTransition();
		}

		checkTransition();
		switch (state) {
		case 0:
			updateLoading();
			break;
		case 1:
			updateSplash();
			break;
		case 2:
			gameScreen.tick();
			break;
		case 3:
			// A nonzero dialog or list result, or board result 1, closes that screen through
			// startExit(0).
			if (Dialog.update(delta) != 0) {
				startExit(0);
			}
			break;
		case 4:
			if (board.update(delta) == 1) {
				startExit(0);
			}
			break;
		case 5: {
			int result;
			if ((result = ListMenu.update(delta)) != 0) {
				if (result == 1) {
					pendingOpen = true;
				}
				startExit(0);
			}
			break;
		}
		case 6:
		default:
			break;
		case 7: {
			int result;
			if ((result = menu.update(delta)) != 0) {
				// Any nonzero menu result ends the menu; playOffline records whether that result
				// was 4.
				playOffline = result == 4;
				// Result 3 means "back": it exits only when the menu would close into state 2.
				// Otherwise counters[6] chooses between exiting and entering a state.
				if (result == 3 && counters[6] == 2) {
					startExit(0);
				} else if (counters[6] == 8) {
					startExit(counters[7]);
				} else {
					setNextState(counters[6]);
				}
			}
		}
		}

		// keep each frame at least 50 ms long
		int remaining;
		// With a smoothed delta of 30 ms this sleeps 20 ms; at 50 ms or more it does not sleep. An
		// interrupted sleep is ignored.
		if ((remaining = 50 - delta) > 0) {
			try {
				Thread.sleep(remaining);
				return;
			} catch (Exception e) {
			}
		}

	}

	public static final void setNextState(int next) {
		nextState = next;
	}

	/**
	 * While pendingOpen is set (chosen from the list menu with result 1), the music restart is
	 * skipped. The flag is always cleared afterwards.
	 */
	public static final void startExit(int arg) {
		// State 8 has no setup, so applyTransition just enters it and checkTransition then acts on
		// transitionArg.
		nextState = 8;
		transitionArg = arg;
		if (!pendingOpen) {
			gameScreen.playMusic(65551, -1);
		}

		pendingOpen = false;
	}

	/**
	 * Argument 0 schedules state 2 with a full repaint and parks state at -1 for the frame in
	 * between, where update and paint do nothing. Any other argument is only cleared and leaves
	 * state 8, which update and paint also skip.
	 */
	private static final void checkTransition() {
		if (transitionArg != -1 && state == 8) {
			if (transitionArg == 0) {
				transitionArg = -1;
				setNextState(2);
				GameScreen.fullRepaint = true;
				state = -1;
			} else {
				transitionArg = -1;
			}
		}
	}

	/**
	 * Runs the setup of the requested state and then commits it; states 6 and 8 have no setup.
	 */
	private static final void applyTransition() {
		switch (nextState) {
		case 0:
			counters[1] = 0;
			elapsed = 0;
			flags = 0;
			// States 0 and 1 restart frame timing and the splash clock, so time spent earlier does
			// not count.
			GameMidlet.getInstance().resetFrames();
			Assets.resetInput();
			break;
		case 1:
			elapsed = 0;
			flags = 0;
			GameMidlet.getInstance().resetFrames();
			Assets.resetInput();
			break;
		case 2:
			Assets.resetInput();
			break;
		case 3:
			Dialog.show(Assets.getText(141));
			break;
		case 4:
			board.init(0);
			break;
		case 5:
			showMoreList();
			break;
		case 6:
		default:
			break;
		case 7:
			Assets.stopAll();
			Assets.resetInput();
		}

		state = nextState;
		nextState = -1;
	}

	/**
	 * Time is summed from the raw last frame time, so at 40 ms frames the splash lasts 75 frames
	 * unless a key press sets flags first. The splash image is dropped when it ends, and
	 * drawSplash allows for the null.
	 */
	private static final void updateSplash() {
		elapsed += GameMidlet.getInstance().lastFrameTime();
		if (elapsed >= 3000 || flags != 0) {
			images[0] = null;
			setNextState(2);
			flags = 0;
		}

	}

	/**
	 * Each call runs one stage and advances counters[1] through 0, 10, 25, 60, 70 and 100,
	 * returning so the bar is painted between stages. At 100 it keeps requesting state 2 until the
	 * transition happens.
	 */
	private static final void updateLoading() {
		if (counters[1] == 0) {
			GameScreen.loadTables();
			counters[1] = 10;
			return;
		}
		if (counters[1] == 10) {
			Assets.loadGroup(3);
			Assets.prepareGroup(3);
			loadImages();
			registerCommands();
			gameScreen.loadFonts();
			// Proportional face, plain and bold, small size, by the MIDP Font constants.
			Font plain = Font.getFont(32, 0, 8);
			Font bold = Font.getFont(32, 1, 8);
			try {
				textPlain = null;
				textBold = null;
				textHighlight = null;
				Image imgPlain = null;
				Image imgBold = null;
				Image imgHighlight = null;
				// Each StyledText gets a non-null 1x1 image, which puts it on the GameScreen
				// glyph-font path. The fonts and colours passed next are then not stored.
				imgPlain = Image.createImage(1, 1);
				imgBold = Image.createImage(1, 1);
				imgHighlight = Image.createImage(1, 1);
				textPlain = new StyledText(imgPlain, plain, 0xFFFFFF, -1, 2);
				textBold = new StyledText(imgBold, bold, 0xFFFFFF, 0, 2);
				textHighlight = new StyledText(imgHighlight, bold, 0xFFFF00, 0, 2);
				Layout.setTextStyles(textHighlight, textPlain, textBold);
				// This reuses imgPlain at font 1, which gives a smaller copy of the plain style.
				StyledText smallText = new StyledText(imgPlain, plain, 0xFFFFFF, -1, 1);
				Assets.setDefaultText(smallText);
			} catch (IOException e) {
			}

			counters[1] = 25;
			return;
		}
		if (counters[1] == 25) {
			Layout.setBackground(Assets.getImage(65557));
			initMenus();
			counters[0] = 1;
			counters[1] = 60;
			return;
		}
		if (counters[1] == 60) {
			// The title image is loaded only if GameScreen does not already hold one.
			if (gameScreen.titleImage == null) {
				gameScreen.titleImage = Assets.getImage(65565);
			}

			counters[1] = 70;
			return;
		}
		if (counters[1] == 70) {
			counters[1] = 100;
			return;
		}
		if (counters[1] == 100) {
			setNextState(2);
		}
	}

	/**
	 * Shared backdrop for the dialog, board, list and menu states. GameScreen's drawPanel draws
	 * into m_g, so m_g points at g only for these two calls.
	 */
	private static void drawBackdrop(Graphics g) {
		int screenH = Assets.screenHeight();
		gameScreen.m_g = g;
		gameScreen.drawPanel(0, gameScreen.fontHeight + 4,
				7405618, 4849697, 4849697, 13566001);
		int barY = screenH - Assets.bottomBarHeight();

		// The second panel starts at fontHeight+4, where the first one's span ends. Its height
		// makes it stop at barY, the top of the bottom bar.
		gameScreen.drawPanel(gameScreen.fontHeight + 4, barY - (gameScreen.fontHeight + 4),
				37049, 5195885, 5195885, 21664);

		gameScreen.m_g = null;
		// The clip is reset to the full screen so the bar fill is not cut by a clip left from the
		// panels, and it is reset again for the caller.
		g.setClip(0, 0, Assets.screenWidth(), Assets.screenHeight());
		g.setColor(gameScreen.softKeyBarColor);
		g.fillRect(0, barY, Assets.screenWidth(), Assets.bottomBarHeight());
		g.setClip(0, 0, Assets.screenWidth(), Assets.screenHeight());
	}

	/**
	 * Failures inside a state's painting are swallowed so that Overlay.paint still draws on top.
	 */
	public final void paint(Graphics g) {
		try {
			switch (state) {
			case 0:
				// loading progress bar
				g.setColor(16777215);
				g.fillRect(0, 0, Assets.screenWidth(), Assets.screenHeight());
				// The bar is three quarters of the screen width, centred, at half height. On a
				// 240-wide screen it is 180 wide at x 30, and stage 25 fills 45 pixels.
				int barWidth = Assets.screenWidth() - (Assets.screenWidth() >> 2);
				int barX = Assets.screenWidth() - barWidth >> 1;
				int barY = Assets.screenHeight() >> 1;
				int fill = counters[1] * barWidth / 100;
				g.setColor(8553084);
				g.drawRect(barX - 2, barY - 2, barWidth + 3, 7);
				g.fillRect(barX, barY, barWidth, 4);
				g.setColor(16605955);
				g.fillRect(barX, barY, fill, 4);
				break;
			case 1:
				drawSplash(g);
				break;
			case 2:
				gameScreen.paint(g);
				break;
			case 3:
				drawBackdrop(g);
				Dialog.paint(g);
				break;
			case 4:
				drawBackdrop(g);
				board.paint(g);
				break;
			case 5:
				drawBackdrop(g);
				ListMenu.paint(g);
				break;
			case 6:
			default:
				break;
			case 7:
				drawBackdrop(g);
				menu.paint(g);
			}
		} catch (Exception e) {
		}

		Overlay.paint(g);
	}

	private static final void drawSplash(Graphics g) {
		int width = Assets.screenWidth();
		int height = Assets.screenHeight();
		g.setColor(16777215);
		g.fillRect(0, 0, width, height);
		if (images[0] != null) {
			// Anchor 3 is HCENTER|VCENTER, so the splash image is centred on the white screen.
			g.drawImage(images[0], width >> 1, height >> 1, 3);
		}

	}

	/**
	 * Registers twelve commands with Assets during loading stage 10.
	 */
	public static final void registerCommands() {
		Assets.registerCommand(1, 11, null, 0);
		Assets.registerCommand(0, 12, null, 0);
		Assets.registerCommand(2, 13, null, 0);
		Assets.registerCommand(5, 14, null, 2);
		Assets.registerCommand(6, 15, null, 3);
		Assets.registerCommand(7, 16, null, 2);
		Assets.registerCommand(9, 17, null, 2);
		Assets.registerCommand(13, 18, null, 2);
		Assets.registerCommand(3, 19, null, 1);
		Assets.registerCommand(8, 20, null, 4);
		Assets.registerCommand(11, 21, null, 2);
		Assets.registerCommand(12, 22, null, 0);
	}

	/**
	 * images holds one entry, the splash image read by drawSplash.
	 */
	private static final void loadImages() {
		int[] ids = new int[] { 65556 };
		images = new Image[ids.length];

		for (int i = 0; i < ids.length; ++i) {
			images[i] = Assets.getImage(ids[i]);
		}

	}

	/**
	 * board and menu come from Assets at loading stage 25. States 4 and 7 therefore need loading
	 * to have passed this stage.
	 */
	private static final void initMenus() {
		board = Assets.getBoard();
		menu = Assets.getMenu();
		Assets.resetInput();
	}

	private static final void showMoreList() {
		// The more list items are set only when data resource 5 exists. Otherwise the list keeps its
		// previous items.
		if (Assets.getData(5) != null) {
			String[] moreLabels = new String[] { Assets.getText(142), Assets.getText(143),
					Assets.getText(144), Assets.getText(8) };
			String[] moreSubLabels = new String[] { Assets.getText(145), Assets.getText(146),
					Assets.getText(147), Assets.getText(148) };

			Image[] moreIcons = new Image[] {
					Assets.getImage(196630), Assets.getImage(262144),
					Assets.getImage(262145), null };

			ListMenu.setItems(moreLabels, null, moreSubLabels, moreIcons);
		}
	}

	/**
	 * If menu.open accepts the index, the menu state is entered and later closes back into the
	 * game through startExit(0). Otherwise nothing changes.
	 */
	public static void openHubMenu(int index) {
		if (menu.open(index)) {
			setNextState(7);
			counters[6] = 8;
			counters[7] = 0;
			return;
		}

	}

}
