// Small replacement, written for this project, for the publisher's framework class Assets:
// the game canvas, resources, texts, sound, record store, soft keys and the framework singletons.

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class Assets {
	/** Height of the bottom soft-key bar: one line of the small text. */
	private static final int BAR_HEIGHT = 16;

	private static GameMidlet midlet;
	private static Screen canvas;
	private static int runState;
	static int heldKey;
	private static Menu menu;
	private static Board board;
	private static String[] texts;
	private static int variant;
	private static Player player;
	private static int volume = 3;

	/** Registered framework commands: Integer id to int[] {textId, kind}; read by Overlay. */
	static Hashtable commands = new Hashtable();
	/** Soft key labels and states for command 1 (index 0) and command 5 (index 1); read by Overlay. */
	static String[] softLabels = new String[2];
	static int[] softStates = new int[] { 1, 1 };
	/** Small text style for the soft-key bar and sub-labels. */
	static StyledText smallText;

	private Assets() {
	}

	/** The single canvas: paints the game into a persistent back buffer and forwards keys. */
	static final class Screen extends Canvas {
		private Image buffer;
		private Graphics bg;

		Screen() {
		}

		protected void paint(Graphics g) {
			if (buffer == null) {
				buffer = Image.createImage(getWidth(), getHeight());
				bg = buffer.getGraphics();
			}
			// The buffer is never cleared: the game redraws only what changed.
			bg.translate(-bg.getTranslateX(), -bg.getTranslateY());
			bg.setClip(0, 0, buffer.getWidth(), buffer.getHeight());
			try {
				if (GameMidlet.getInstance() != null) {
					GameMidlet.getInstance().paint(bg);
				}
			} catch (Exception e) {
			}
			g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
		}

		protected void keyPressed(int k) {
			heldKey = k;
			GameMidlet m = GameMidlet.getInstance();
			if (k == -6 || k == -21) {
				m.handleKey(1, 3);
			} else if (k == -7 || k == -22) {
				m.handleKey(5, 3);
			} else if (k == KEY_STAR && runState == 2) {
				// The '*' key is the framework's menu key: it asks the game to open the hub menu.
				m.onSystemEvent(5);
			} else {
				m.handleKey(k, 0);
			}
		}

		protected void keyReleased(int k) {
			if (k == heldKey) {
				heldKey = 0;
			}
			if (!isSoftKey(k)) {
				GameMidlet.getInstance().handleKey(k, 1);
			}
		}

		/** Left soft key: -6 (MicroEmulator default device) or -21; right: -7 or -22. */
		private static boolean isSoftKey(int k) {
			return k == -6 || k == -7 || k == -21 || k == -22;
		}

		protected void keyRepeated(int k) {
			// A key held across resetInput does not repeat into the next screen.
			if (k == heldKey && !isSoftKey(k)) {
				GameMidlet.getInstance().handleKey(k, 2);
			}
		}
	}

	// ---- lifecycle and canvas ----

	public static void attach(GameMidlet m) {
		midlet = m;
		canvas = new Screen();
		canvas.setFullScreenMode(true);
	}

	public static void setVisible(boolean v) {
		if (v) {
			Display.getDisplay(midlet).setCurrent(canvas);
		}
	}

	public static void initialize() {
		getMenu();
		getBoard();
	}

	public static void setRunState(int s) {
		runState = s;
	}

	public static void repaintNow() {
		canvas.repaint();
		canvas.serviceRepaints();
	}

	public static int toGameKey(int keyCode) {
		int action;
		try {
			action = canvas.getGameAction(keyCode);
		} catch (IllegalArgumentException e) {
			return keyCode;
		}
		switch (action) {
		case Canvas.UP:
			return Canvas.KEY_NUM2;
		case Canvas.LEFT:
			return Canvas.KEY_NUM4;
		case Canvas.FIRE:
			return Canvas.KEY_NUM5;
		case Canvas.RIGHT:
			return Canvas.KEY_NUM6;
		case Canvas.DOWN:
			return Canvas.KEY_NUM8;
		default:
			return keyCode;
		}
	}

	public static void resetInput() {
		heldKey = 0;
	}

	public static int screenWidth() {
		return canvas.getWidth();
	}

	public static int screenHeight() {
		return canvas.getHeight();
	}

	public static int bottomBarHeight() {
		return BAR_HEIGHT;
	}

	// ---- resources: id = (group << 16) | index, stored in the JAR under /r/ ----

	public static Image getImage(int id) {
		try {
			return Image.createImage(path(id, ".png"));
		} catch (Throwable t) {
			return null;
		}
	}

	public static byte[] getData(int id) {
		return readAll(path(id, ".bin"));
	}

	private static String path(int id, String ext) {
		return new StringBuffer("/r/").append(id).append(ext).toString();
	}

	private static byte[] readAll(String name) {
		InputStream in = Assets.class.getResourceAsStream(name);
		if (in == null) {
			return null;
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		} catch (Exception e) {
			return null;
		} finally {
			try {
				in.close();
			} catch (Exception e) {
			}
		}
	}

	/** Resources are read from the JAR on demand, so a group needs no loading step. */
	public static void loadGroup(int g) {
	}

	/** Resources are decoded on demand, so a group needs no preparing step. */
	public static void prepareGroup(int g) {
	}

	// ---- texts: line k of /r/text<variant>.txt is text id k ----

	public static String getText(int id) {
		if (texts == null) {
			texts = loadTexts(new StringBuffer("/r/text").append(variant).append(".txt")
					.toString());
		}
		return id >= 0 && id < texts.length ? texts[id] : "";
	}

	private static String[] loadTexts(String name) {
		StringBuffer sb = new StringBuffer();
		InputStream in = Assets.class.getResourceAsStream(name);
		if (in != null) {
			try {
				InputStreamReader r = new InputStreamReader(in, "UTF-8");
				char[] buf = new char[512];
				int n;
				while ((n = r.read(buf, 0, buf.length)) > 0) {
					sb.append(buf, 0, n);
				}
				r.close();
			} catch (Exception e) {
			}
		}
		if (sb.length() > 0 && sb.charAt(0) == '\uFEFF') {
			sb.deleteCharAt(0);
		}
		String all = sb.toString();
		int count = 1;
		for (int i = 0; i < all.length(); i++) {
			if (all.charAt(i) == '\n') {
				count++;
			}
		}
		String[] lines = new String[count];
		int start = 0;
		for (int k = 0; k < count; k++) {
			int end = all.indexOf('\n', start);
			if (end < 0) {
				end = all.length();
			}
			int stop = end > start && all.charAt(end - 1) == '\r' ? end - 1 : end;
			lines[k] = all.substring(start, stop);
			start = end + 1;
		}
		return lines;
	}

	/** Selects the language variant of texts; negative means not chosen (variant 0). */
	public static void selectLanguage(int v) {
		if (v < 0) {
			v = 0;
		}
		if (v != variant) {
			variant = v;
			texts = null;
		}
	}

	// ---- framework commands and soft keys ----

	public static void registerCommand(int id, int textId, Layout layout, int kind) {
		commands.put(new Integer(id), new int[] { textId, kind });
	}

	public static void clearCommands() {
		commands.clear();
	}

	public static void removeCommand(int id) {
		commands.remove(new Integer(id));
	}

	public static void setSoftKeyLabel(int key, String label) {
		if (key == 1 || key == 5) {
			softLabels[key == 1 ? 0 : 1] = label;
		}
	}

	public static void setSoftKeyState(int key, int state) {
		if (key == 1 || key == 5) {
			softStates[key == 1 ? 0 : 1] = state;
		}
	}

	public static void setDefaultText(StyledText s) {
		smallText = s;
	}

	// ---- sound (MIDI through MMAPI); every failure is ignored ----

	public static void play(int id, int loops) {
		stop();
		Player p = null;
		try {
			InputStream in = Assets.class.getResourceAsStream(path(id, ".mid"));
			if (in == null) {
				return;
			}
			p = Manager.createPlayer(in, "audio/midi");
			p.realize();
			player = p;
			applyVolume();
			p.setLoopCount(loops == 0 ? 1 : loops);
			p.start();
		} catch (Throwable t) {
			stop();
		}
	}

	private static void applyVolume() {
		try {
			VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");
			if (vc != null) {
				vc.setLevel(volume * 20);
			}
		} catch (Throwable t) {
		}
	}

	/** Stops and closes the current music player. */
	public static void stop() {
		Player p = player;
		player = null;
		if (p != null) {
			try {
				p.stop();
			} catch (Throwable t) {
			}
			try {
				p.close();
			} catch (Throwable t) {
			}
		}
	}

	public static void stopAll() {
		stop();
	}

	public static void stopSound() {
		stop();
	}

	/** v is 1..5, applied as v * 20 percent. */
	public static void setVolume(int v) {
		volume = v < 0 ? 0 : v > 5 ? 5 : v;
		if (player != null) {
			applyVolume();
		}
	}

	public static void releaseResources() {
		stopSound();
		texts = null;
	}

	// ---- record store: one record per store ----

	public static void saveRecord(String name, byte[] data) {
		if (data == null) {
			return;
		}
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(name, true);
			if (rs.getNumRecords() == 0) {
				rs.addRecord(data, 0, data.length);
			} else {
				rs.setRecord(1, data, 0, data.length);
			}
		} catch (Exception e) {
		} finally {
			close(rs);
		}
	}

	public static byte[] loadRecord(String name) {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(name, false);
			if (rs.getNumRecords() == 0) {
				return null;
			}
			byte[] b = rs.getRecord(1);
			return b != null && b.length > 0 ? b : null;
		} catch (Exception e) {
			return null;
		} finally {
			close(rs);
		}
	}

	private static void close(RecordStore rs) {
		if (rs != null) {
			try {
				rs.closeRecordStore();
			} catch (Exception e) {
			}
		}
	}

	// ---- framework singletons ----

	public static Menu getMenu() {
		if (menu == null) {
			menu = new Menu();
		}
		return menu;
	}

	public static Board getBoard() {
		if (board == null) {
			board = new Board();
		}
		return board;
	}
}
