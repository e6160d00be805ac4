/*
 * Forwards each drawing call it overrides to an image-backed Graphics and, for drawString, also
 * appends the text to a list, so a test can paint a frame through it and then query the strings;
 * translate is the one override that also updates the inherited Graphics state.
 */
import java.util.ArrayList;
import java.util.List;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A 240x320 screen for the tests: it draws on an image of the emulator's and keeps the texts
 * drawn, so a test can see what the game shows.
 */
public class Screen extends Graphics {
	public final Graphics real = Image.createImage(240, 320).getGraphics();
	public final List<String> texts = new ArrayList<String>();

	public boolean shows(String text) {
		for (String s : texts) {
			// Matches substrings, not whole entries: shows("发行：") is true if any recorded line
			// contains it, and with nothing recorded it returns false.
			if (s.indexOf(text) >= 0) {
				return true;
			}
		}
		return false;
	}

	public void drawString(String s, int x, int y, int anchor) {
		// Texts pile up across every frame painted on this Screen, duplicates included, since
		// nothing here clears the list.
		texts.add(s);
		real.drawString(s, x, y, anchor);
	}

	public void drawImage(Image img, int x, int y, int anchor) {
		real.drawImage(img, x, y, anchor);
	}

	public void translate(int x, int y) {
		// Both are moved so the inherited origin and the image's origin stay equal.
		super.translate(x, y);
		real.translate(x, y);
	}

	public void setClip(int x, int y, int w, int h) {
		real.setClip(x, y, w, h);
	}

	public void setColor(int rgb) {
		real.setColor(rgb);
	}

	public void setColor(int r, int g, int b) {
		real.setColor(r, g, b);
	}

	public void setFont(Font font) {
		real.setFont(font);
	}

	public void fillRect(int x, int y, int w, int h) {
		real.fillRect(x, y, w, h);
	}

	public void drawRect(int x, int y, int w, int h) {
		real.drawRect(x, y, w, h);
	}

	public void fillRoundRect(int x, int y, int w, int h, int aw, int ah) {
		real.fillRoundRect(x, y, w, h, aw, ah);
	}

	public void drawRoundRect(int x, int y, int w, int h, int aw, int ah) {
		real.drawRoundRect(x, y, w, h, aw, ah);
	}
}
