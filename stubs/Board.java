// Small replacement, written for this project, for the publisher's framework class Board:
// a local score list standing in for the online leaderboard (no network).

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

public class Board {
	private static final int KEEP = 10;
	/** Scores of boards -1, 0 and 1 (index board + 1), best first. */
	private final int[][] scores = new int[3][KEEP];
	private final int[] counts = new int[3];
	private int board;
	private int first;
	private int result;

	/** Loads the kept scores from the record store "board". */
	public Board() {
		byte[] data = Assets.loadRecord("board");
		if (data == null) {
			return;
		}
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			for (int b = 0; b < 3; b++) {
				counts[b] = Math.min(in.readUnsignedByte(), KEEP);
				for (int i = 0; i < counts[b]; i++) {
					scores[b][i] = in.readInt();
				}
			}
		} catch (Exception e) {
			counts[0] = counts[1] = counts[2] = 0;
		}
	}

	/** Every board is shown on one page, so the board argument is only kept. */
	public void init(int board) {
		this.board = board;
		first = 0;
		result = 0;
	}

	/** 0 while open; 1 once the user left the page. */
	public int update(int dtMs) {
		int r = result;
		result = 0;
		return r;
	}

	public void handleKey(int code, int action) {
		int key = Layout.key(code, action);
		if (key == Layout.CHOOSE || key == Layout.BACK) {
			result = 1;
		} else if (key == Layout.UP && first > 0) {
			first--;
		} else if (key == Layout.DOWN) {
			first++;
		}
	}

	public void paint(Graphics g) {
		int top = Layout.drawPage(g, text(152, "Leaderboard"));
		int w = Assets.screenWidth();
		int lh = Layout.height(Layout.plain);
		int rows = (Layout.bodyBottom() - top) / lh;
		int total = 3 + Math.max(counts[0], 1) + Math.max(counts[1], 1) + Math.max(counts[2], 1);
		if (first > total - rows) {
			first = Math.max(0, total - rows);
		}
		int line = -first;
		String[] names = { "Best", "Career", "Endless" };
		for (int b = 0; b < 3; b++) {
			if (line >= 0 && line < rows) {
				Layout.drawText(g, Layout.bold, text(149 + b, names[b]), 4, top + line * lh,
						Graphics.TOP | Graphics.LEFT);
			}
			line++;
			for (int i = 0; i < Math.max(counts[b], 1); i++, line++) {
				if (line < 0 || line >= rows) {
					continue;
				}
				int y = top + line * lh;
				if (counts[b] == 0) {
					Layout.drawText(g, Layout.plain, "-", 12, y, Graphics.TOP | Graphics.LEFT);
				} else {
					String rank = new StringBuffer().append(i + 1).append('.').toString();
					Layout.drawText(g, Layout.plain, rank, 12, y, Graphics.TOP | Graphics.LEFT);
					Layout.drawText(g, Layout.plain,
							GameMidlet.getInstance().formatNumber(scores[b][i]), w - 6, y,
							Graphics.TOP | Graphics.RIGHT);
				}
			}
		}
	}

	private static String text(int id, String fallback) {
		String s = Assets.getText(id);
		return s.length() > 0 ? s : fallback;
	}

	/** Keeps values[0] on board -1, 0 or 1 (best 10, equal scores newest first) and saves. */
	public void submitScore(int board, int[] values, Object extra) {
		if (board < -1 || board > 1 || values == null || values.length == 0) {
			return;
		}
		int b = board + 1;
		int v = values[0];
		int n = counts[b];
		int at = 0;
		while (at < n && scores[b][at] > v) {
			at++;
		}
		if (at >= KEEP) {
			return;
		}
		for (int j = Math.min(n, KEEP - 1); j > at; j--) {
			scores[b][j] = scores[b][j - 1];
		}
		scores[b][at] = v;
		if (n < KEEP) {
			counts[b]++;
		}
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			for (int k = 0; k < 3; k++) {
				out.writeByte(counts[k]);
				for (int i = 0; i < counts[k]; i++) {
					out.writeInt(scores[k][i]);
				}
			}
			out.close();
			Assets.saveRecord("board", bytes.toByteArray());
		} catch (Exception e) {
		}
	}
}
