// Small replacement, written for this project, for the publisher's framework class Dialog:
// a message page with a title line and wrapped, scrollable body text.

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Dialog {
	private static String title = "";
	private static String body = "";
	private static String[] lines;
	private static int first;
	private static int result;

	private Dialog() {
	}

	/** The part before the first literal backslash-n is the title line; the rest is the body. */
	public static void show(String text) {
		if (text == null) {
			text = "";
		}
		int i = text.indexOf("\\n");
		title = i < 0 ? "" : text.substring(0, i);
		body = i < 0 ? text : text.substring(i + 2);
		lines = null;
		first = 0;
		result = 0;
	}

	/** 0 while open; 1 once, after the user closed the dialog. */
	public static int update(int dtMs) {
		int r = result;
		result = 0;
		return r;
	}

	public static void handleKey(int code, int action) {
		int key = Layout.key(code, action);
		if (key == Layout.CHOOSE || key == Layout.BACK) {
			result = 1;
		} else if (key == Layout.UP && first > 0) {
			first--;
		} else if (key == Layout.DOWN) {
			first++;
		}
	}

	public static void paint(Graphics g) {
		int top = Layout.drawPage(g, title);
		if (lines == null) {
			lines = wrap(body, Assets.screenWidth() - 8);
		}
		int lh = Layout.height(Layout.plain);
		int rows = (Layout.bodyBottom() - top) / lh;
		if (first > lines.length - rows) {
			first = Math.max(0, lines.length - rows);
		}
		for (int i = first; i < lines.length && i < first + rows; i++) {
			Layout.drawText(g, Layout.plain, lines[i], 4, top + (i - first) * lh,
					Graphics.TOP | Graphics.LEFT);
		}
	}

	/** Splits at literal backslash-n, then wraps each paragraph at spaces to the width. */
	private static String[] wrap(String s, int width) {
		Vector out = new Vector();
		int start = 0;
		while (true) {
			int nl = s.indexOf("\\n", start);
			String p = nl < 0 ? s.substring(start) : s.substring(start, nl);
			while (Layout.width(Layout.plain, p) > width) {
				int brk = -1;
				int i = p.indexOf(' ');
				while (i > 0 && Layout.width(Layout.plain, p.substring(0, i)) <= width) {
					brk = i;
					i = p.indexOf(' ', i + 1);
				}
				if (brk > 0) {
					out.addElement(p.substring(0, brk));
					p = p.substring(brk + 1);
				} else {
					// no space fits: cut the word
					brk = 1;
					while (brk < p.length() - 1
							&& Layout.width(Layout.plain, p.substring(0, brk + 1)) <= width) {
						brk++;
					}
					out.addElement(p.substring(0, brk));
					p = p.substring(brk);
				}
			}
			out.addElement(p);
			if (nl < 0) {
				break;
			}
			start = nl + 2;
		}
		String[] r = new String[out.size()];
		out.copyInto(r);
		return r;
	}
}
