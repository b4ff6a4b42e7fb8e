// Small replacement, written for this project, for the publisher's framework class Overlay:
// draws the framework soft-key labels in the bottom bar of the framework pages.

import javax.microedition.lcdui.Graphics;

public final class Overlay {
	private Overlay() {
	}

	public static void paint(Graphics g) {
		int s = DCRappel.state;
		if (s != 3 && s != 4 && s != 5 && s != 7) {
			return;
		}
		int w = Assets.screenWidth();
		int h = Assets.screenHeight();
		g.setClip(0, 0, w, h);
		StyledText st = Assets.smallText;
		int bar = Assets.bottomBarHeight();
		int y = h - bar + ((bar - Layout.height(st)) >> 1);
		Layout.drawText(g, st, label(1, 0), 2, y, Graphics.TOP | Graphics.LEFT);
		Layout.drawText(g, st, label(5, 1), w - 2, y, Graphics.TOP | Graphics.RIGHT);
	}

	/**
	 * The label given by setSoftKeyLabel while the key is on; otherwise (key off, no label or a
	 * blank one) the text of the registered command.
	 */
	private static String label(int command, int slot) {
		String l = Assets.softLabels[slot];
		if (l != null && l.trim().length() > 0 && Assets.softStates[slot] != 0) {
			return l;
		}
		int[] c = (int[]) Assets.commands.get(new Integer(command));
		return c != null ? Assets.getText(c[0]) : "";
	}
}
