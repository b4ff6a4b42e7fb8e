// Small replacement, written for this project, for the publisher's framework class Layout:
// the text styles and background shared by the framework pages, plus tiny drawing helpers.

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Layout {
	static StyledText highlight;
	static StyledText plain;
	static StyledText bold;
	static Image background;

	public Layout() {
	}

	public static void setTextStyles(StyledText highlight, StyledText plain, StyledText bold) {
		Layout.highlight = highlight;
		Layout.plain = plain;
		Layout.bold = bold;
	}

	public static void setBackground(Image img) {
		background = img;
	}

	/** Draws text in style s, or in white with the system font when s is null. */
	static void drawText(Graphics g, StyledText s, String text, int x, int y, int anchor) {
		if (text == null) {
			return;
		}
		if (s != null) {
			s.drawString(g, text, x, y, anchor);
		} else {
			g.setFont(Font.getDefaultFont());
			g.setColor(0xFFFFFF);
			g.drawString(text, x, y, anchor);
		}
	}

	static int height(StyledText s) {
		return s != null ? s.getHeight() : Font.getDefaultFont().getHeight();
	}

	static int width(StyledText s, String text) {
		return s != null ? s.stringWidth(text) : Font.getDefaultFont().stringWidth(text);
	}

	/** Bottom of the page body: the top of the soft-key bar. */
	static int bodyBottom() {
		return Assets.screenHeight() - Assets.bottomBarHeight();
	}

	/** Clips to the screen, draws the background and the title; returns the body's top y. */
	static int drawPage(Graphics g, String title) {
		int w = Assets.screenWidth();
		g.setClip(0, 0, w, Assets.screenHeight());
		int top = height(highlight) + 4;
		if (background != null) {
			// only the body: the title and soft-key bars of the backdrop stay visible
			g.setClip(0, top, w, bodyBottom() - top);
			g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
			g.setClip(0, 0, w, Assets.screenHeight());
		}
		drawText(g, highlight, title, w >> 1, 2, Graphics.TOP | Graphics.HCENTER);
		return top + 2;
	}

	/** Marks the selected row. */
	static void drawSelection(Graphics g, int y, int h) {
		int w = Assets.screenWidth();
		g.setColor(0x204080);
		g.fillRect(2, y, w - 4, h);
		g.setColor(0xFFFFFF);
		g.drawRect(2, y, w - 5, h - 1);
	}

	/** First visible row so that row sel is shown when rows fit on screen. */
	static int scroll(int first, int sel, int rows) {
		if (rows < 1) {
			rows = 1;
		}
		if (sel < first) {
			return sel;
		}
		return sel >= first + rows ? sel - rows + 1 : first;
	}

	/** Page keys: the left soft key or a fire press chooses, the right soft key goes back. */
	static final int CHOOSE = 1, BACK = 2, UP = 3, DOWN = 4;

	static int key(int code, int action) {
		if (action == 3) {
			return code == 1 ? CHOOSE : code == 5 ? BACK : 0;
		}
		if (action == 0 || action == 2) {
			int k = Assets.toGameKey(code);
			return k == Canvas.KEY_NUM2 ? UP : k == Canvas.KEY_NUM8 ? DOWN : k == Canvas.KEY_NUM5 && action == 0 ? CHOOSE : 0;
		}
		return 0;
	}
}
