// Small replacement, written for this project, for the publisher's framework class Menu:
// a local hub page listing the game's menu items (no network).

import javax.microedition.lcdui.Graphics;

public class Menu {
	private int time;
	private int page;
	private int sel;
	private int first;
	private int result;

	/** Framework timer: only counts the elapsed time. */
	public void tick(int frameMs) {
		time += frameMs;
	}

	/** Pages 2, 3 and 4 all show the same item list; always opens. */
	public boolean open(int page) {
		this.page = page;
		sel = 0;
		first = 0;
		result = 0;
		return true;
	}

	/** 0 while open; once closed, 3 for back or item 0 ("Play online"), 4 for item 1 ("Play offline"). */
	public int update(int dtMs) {
		int r = result;
		if (r != 0) {
			result = 0;
			sel = 0;
			first = 0;
		}
		return r;
	}

	public void handleKey(int code, int action) {
		int n = items().length;
		int key = Layout.key(code, action);
		if (key == Layout.BACK) {
			result = 3;
		} else if (key == Layout.CHOOSE) {
			result = sel == 1 ? 4 : 3;
		} else if (key == Layout.UP && n > 0) {
			sel = (sel + n - 1) % n;
		} else if (key == Layout.DOWN && n > 0) {
			sel = (sel + 1) % n;
		}
	}

	public void paint(Graphics g) {
		String title = Assets.getText(13);
		int top = Layout.drawPage(g, title.length() > 0 ? title : "Menu");
		String[][] items = items();
		int rowH = Layout.height(Layout.plain) + 4;
		first = Layout.scroll(first, sel, (Layout.bodyBottom() - top) / rowH);
		int cx = Assets.screenWidth() >> 1;
		for (int i = first; i < items.length; i++) {
			int y = top + (i - first) * rowH;
			if (y + rowH > Layout.bodyBottom()) {
				break;
			}
			if (i == sel) {
				Layout.drawSelection(g, y, rowH - 2);
			}
			String label = items[i] != null && items[i].length > 0 ? items[i][0] : "";
			Layout.drawText(g, i == sel ? Layout.highlight : Layout.plain, label, cx, y + 1,
					Graphics.TOP | Graphics.HCENTER);
		}
	}

	private static String[][] items() {
		String[][] it = GameMidlet.getInstance().getMenuItems();
		return it != null ? it : new String[0][];
	}
}
