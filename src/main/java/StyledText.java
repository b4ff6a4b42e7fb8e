/*
 * Draws and measures text in one of two modes fixed at construction. With a non-null image, which
 * is only ever tested for null, all work goes to GameScreen.instance using glyph font glyphFont.
 * Otherwise a system Font is used, optionally outlined in shadowColor, with -1 meaning no outline.
 * Callers pass MIDP Graphics anchor flags, and each image-path draw moves the text by hand to the
 * corner GameScreen expects.
 */
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class StyledText {
	private Image image;
	private Font font;
	private int color;
	private int shadowColor;
	private boolean shadowed;
	private int lineHeight;
	private int glyphFont;

	/**
	 * The image path needs GameScreen.instance to exist already, and it does not keep the font or
	 * colours.
	 */
	public StyledText(Image image, Font font, int color, int shadowColor, int glyphFont)
			throws IOException {
		this.glyphFont = glyphFont;
		if (image != null) {
			// The image path reads lineHeight after selecting the glyphFont, because lineHeight depends
			// on the current glyphFont. Every image-path call selects the glyphFont again for the same reason.
			GameScreen.instance.selectFont(this.glyphFont);
			this.lineHeight = GameScreen.instance.fontHeight;
			this.image = image;
		} else {
			this.font = font;
			this.color = color;
			this.shadowColor = shadowColor;
			this.shadowed = shadowColor != -1;
		}
	}

	public final int stringWidth(String str) {
		if (this.image != null) {
			GameScreen.instance.selectFont(this.glyphFont);
			return GameScreen.instance.measureWidth(str);
		} else {
			// The outline reaches one pixel past each side, which adds 2 to the width and to the
			// height.
			return this.font.stringWidth(str) + (this.shadowed ? 2 : 0);
		}
	}

	public final int charWidth(char ch) {
		if (this.image != null) {
			GameScreen.instance.selectFont(this.glyphFont);
			return GameScreen.instance.measureWidth(new String(new char[] { ch }));
		} else {
			return this.font.charWidth(ch);
		}
	}

	public final int shadowOffset() {
		if (this.image != null) {
			return 0;
		} else {
			return this.shadowed ? 2 : 0;
		}
	}

	public final int getHeight() {
		if (this.image != null) {
			GameScreen.instance.selectFont(this.glyphFont);
			return GameScreen.instance.fontHeight;
		} else {
			return this.font.getHeight() + (this.shadowed ? 2 : 0);
		}
	}

	public final void drawString(Graphics g, String str, int x,
			int y, int anchor) {
		int saveClipX;
		if (this.image != null) {
			// Anchor bits follow Graphics: 1 is HCENTER, 8 RIGHT, 32 BOTTOM and 2 VCENTER. Text 60
			// wide with HCENTER at x 100 starts at 70.
			if ((anchor & 1) != 0) {
				x -= this.stringWidth(str) >> 1;
			} else if ((anchor & 8) != 0) {
				x -= this.stringWidth(str);
			}

			if ((anchor & 32) != 0) {
				y -= this.lineHeight;
			}

			// As with Graphics.drawString, which rejects VCENTER, a vertical-centre anchor draws
			// nothing.
			if ((anchor & 2) != 0) {
				return;
			}

			saveClipX = g.getClipX();
			int saveClipY = g.getClipY();
			int saveClipW = g.getClipWidth();
			int saveClipH = g.getClipHeight();
			GameScreen.instance.m_g = g;
			GameScreen.instance.selectFont(this.glyphFont);
			// GameScreen draws inside a box set to the current clip, so coordinates are made
			// relative to it: with the clip at (0, 20), a point at (50, 30) becomes (50, 10). The
			// clip is restored afterwards because the box may change it.
			GameScreen.instance.setTextBox(saveClipX, saveClipY,
					saveClipW, saveClipH);
			GameScreen.instance.drawString(str, x - saveClipX, y
					- saveClipY, 0xFFFFFF, 28672);
			GameScreen.instance.m_g = null;
			g.setClip(saveClipX, saveClipY, saveClipW, saveClipH);
		} else {
			g.setFont(this.font);
			int savedColor = g.getColor();
			if (this.shadowed) {
				// The text moves one pixel inward from its anchor edge so the outline, drawn at
				// the four one-pixel offsets, stays inside the anchored box. LEFT|TOP at (10, 10)
				// draws the text at (11, 11).
				if ((anchor & 4) != 0) {
					++x;
				} else if ((anchor & 8) != 0) {
					--x;
				}
				if ((anchor & 16) != 0) {
					++y;
				} else if ((anchor & 32) != 0) {
					--y;
				}
				g.setColor(this.shadowColor);
				g.drawString(str, x, y - 1, anchor);
				g.drawString(str, x - 1, y, anchor);
				g.drawString(str, x + 1, y, anchor);
				g.drawString(str, x, y + 1, anchor);
			}

			g.setColor(this.color);
			g.drawString(str, x, y, anchor);
			// This restores the caller's colour.
			g.setColor(savedColor);
		}

	}

	public final void drawChar(Graphics g, char ch, int x, int y,
			int anchor) {
		int saveClipX;
		if (this.image != null) {
			if ((anchor & 1) != 0) {
				x -= this.charWidth(ch) >> 1;
			} else if ((anchor & 8) != 0) {
				x -= this.charWidth(ch);
			}

			// The character is drawn one line above y, so a top anchor adds that line back and a
			// bottom anchor needs nothing more.
			if ((anchor & 16) != 0) {
				y += this.lineHeight;
			}

			if ((anchor & 2) != 0) {
				return;
			}

			saveClipX = g.getClipX();
			int saveClipY = g.getClipY();
			int saveClipW = g.getClipWidth();
			int saveClipH = g.getClipHeight();
			GameScreen.instance.m_g = g;
			GameScreen.instance.selectFont(this.glyphFont);
			GameScreen.instance.setTextBox(saveClipX, saveClipY,
					saveClipW, saveClipH);
			GameScreen.instance.drawString(new String(new char[] { ch }),
					x - saveClipX, y - saveClipY
							- GameScreen.instance.fontHeight, 0, 24576);
			GameScreen.instance.m_g = null;
			g.setClip(saveClipX, saveClipY, saveClipW, saveClipH);
		} else {
			g.setFont(this.font);
			int savedColor = g.getColor();
			if (this.shadowed) {
				if ((anchor & 4) != 0) {
					++x;
				} else if ((anchor & 8) != 0) {
					--x;
				}

				if ((anchor & 16) != 0) {
					++y;
				} else if ((anchor & 32) != 0) {
					--y;
				}

				g.setColor(this.shadowColor);
				g.drawChar(ch, x, y - 1, anchor);
				g.drawChar(ch, x - 1, y, anchor);
				g.drawChar(ch, x + 1, y, anchor);
				g.drawChar(ch, x, y + 1, anchor);
			}

			g.setColor(this.color);
			g.drawChar(ch, x, y, anchor);
			g.setColor(savedColor);
		}

	}
}
