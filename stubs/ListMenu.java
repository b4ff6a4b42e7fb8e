// Small replacement, written for this project, for the publisher's framework class ListMenu:
// a list page of entries, each with an icon, a label and a smaller sub-label.

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ListMenu {
	private static String[] labels = new String[0];
	private static String[] subLabels;
	private static Image[] icons;
	private static int sel;
	private static int first;
	private static int result;

	private ListMenu() {
	}

	/** The second argument is unused (always null). */
	public static void setItems(String[] labels, Object unused, String[] subLabels, Image[] icons) {
		ListMenu.labels = labels != null ? labels : new String[0];
		ListMenu.subLabels = subLabels;
		ListMenu.icons = icons;
		sel = 0;
		first = 0;
		result = 0;
	}

	/** 0 while open; 1 once an entry was chosen; 2 once the user went back. */
	public static int update(int dtMs) {
		int r = result;
		result = 0;
		return r;
	}

	public static void handleKey(int code, int action) {
		int n = labels.length;
		int key = Layout.key(code, action);
		if (key == Layout.BACK || key == Layout.CHOOSE && n == 0) {
			result = 2;
		} else if (key == Layout.CHOOSE) {
			result = 1;
		} else if (key == Layout.UP && n > 0) {
			sel = (sel + n - 1) % n;
		} else if (key == Layout.DOWN && n > 0) {
			sel = (sel + 1) % n;
		}
	}

	public static void paint(Graphics g) {
		int top = Layout.drawPage(g, "");
		StyledText small = Assets.smallText;
		int textH = Layout.height(Layout.plain) + Layout.height(small);
		int iconW = 0;
		int rowH = textH;
		for (int i = 0; icons != null && i < icons.length; i++) {
			if (icons[i] != null) {
				iconW = Math.max(iconW, icons[i].getWidth() + 4);
				rowH = Math.max(rowH, icons[i].getHeight());
			}
		}
		rowH += 4;
		first = Layout.scroll(first, sel, (Layout.bodyBottom() - top) / rowH);
		int x = 6 + iconW;
		for (int i = first; i < labels.length; i++) {
			int y = top + (i - first) * rowH;
			if (y + rowH > Layout.bodyBottom()) {
				break;
			}
			if (i == sel) {
				Layout.drawSelection(g, y, rowH - 2);
			}
			if (icons != null && i < icons.length && icons[i] != null) {
				g.drawImage(icons[i], 6, y + (rowH - 2 >> 1), Graphics.LEFT | Graphics.VCENTER);
			}
			int ty = y + (rowH - 2 - textH >> 1);
			Layout.drawText(g, i == sel ? Layout.highlight : Layout.plain, labels[i], x, ty,
					Graphics.TOP | Graphics.LEFT);
			if (subLabels != null && i < subLabels.length) {
				Layout.drawText(g, small, subLabels[i], x, ty + Layout.height(Layout.plain),
						Graphics.TOP | Graphics.LEFT);
			}
		}
	}
}
