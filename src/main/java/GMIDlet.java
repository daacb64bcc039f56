import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet, and the toolkit every file draws, measures, loads and plays sounds through.
 */
public class GMIDlet extends MIDlet {

	/** image slot of sheet /s0; sheet /sn goes to spriteImageBase + n */
	public static final int spriteImageBase = 19;

	/** number of image records in /l */
	public static final int imageCount = 20;

	/** images by id: /l's records, then the sprite sheets */
	public static Image[] images = new Image[spriteImageBase + 13];

	/** graphics of the paint in progress */
	public static Graphics graphics;

	/** raw key codes: soft keys, fire, directions (see MainCanvas and GameEngine) */
	public static byte[] keyCodes = new byte[13];

	/** option bits: 1 sound off, 8 hard mode off */
	public static int options;

	/** the sound table by id; null where there is no sound */
	public static byte[][] sounds = new byte[0][];

	private static String[] soundTypes;

	/** tune of the current screen, or -1 */
	public static int tune = -1;

	static Player player;

	private static final Font[] fonts = new Font[3];

	private static final int[] fontColors = { 0xFFFFFF, 0xFFFFFF, 0xFFFFFF };

	private MainCanvas canvas;

	public void startApp() {
		// Only the first start builds the canvas and its thread; a later start, after pauseApp,
		// shows the existing canvas again.
		if (canvas == null) {
			canvas = new MainCanvas(this);
			canvas.setFullScreenMode(true);
			new Thread(canvas).start();
		} else
			Display.getDisplay(this).setCurrent(canvas);
	}

	public void pauseApp() {
		// stopTune also clears tune, so resumeTune plays nothing until playTune is called again.
		stopTune();
	}

	public void destroyApp(boolean unconditional) {
		stopTune();
	}

	/** Shows the help text, group 6 of the language file, over the menu. */
	public void showHelp() {
		try {
			DataInputStream in = new DataInputStream(getClass().getResourceAsStream(
					"/text__" + MainCanvas.langNames[MainCanvas.curLang] + ".txt"));
			String[] lines = null;
			// Groups 0 to 6 are read in turn and only the last is kept; any read or display
			// failure leaves the menu without help.
			for (int group = 0; group <= 6; group++)
				lines = readStrings(in);
			in.close();

			StringBuffer text = new StringBuffer();
			for (int i = 0; i < lines.length; i++)
				text.append(lines[i]).append('\n');

			Alert alert = new Alert(MainCanvas.textStrings[1], text.toString(), null, AlertType.INFO);
			alert.setTimeout(Alert.FOREVER);
			Display.getDisplay(this).setCurrent(alert, canvas);
		} catch (Exception e) {
			// Do nothing
		}
	}

	// Images

	/** Reads an image record (int length, then PNG bytes) into slot, unless slot is -1. */
	public static Image readImage(DataInputStream in, int slot) throws IOException {
		byte[] data = new byte[in.readInt()];
		in.readFully(data);
		Image image = Image.createImage(data, 0, data.length);
		// With slot -1 the image is only returned, and no slot is replaced.
		if (slot >= 0)
			images[slot] = image;
		return image;
	}

	public static void drawImage(int id, int x, int y, int anchor) {
		graphics.drawImage(images[id], x, y, anchor);
	}

	public static void drawImage(Image image, int x, int y, int anchor) {
		graphics.drawImage(image, x, y, anchor);
	}

	/** Draws frame (col, row) of an image cut into cols x rows frames, top-left at x, y. */
	public static void draw(int id, int x, int y, int cols, int rows, int col, int row) {
		Image image = images[id];
		// Frame size is the image size divided by the grid: a 48x20 image cut 3x2 gives 16x10
		// frames.
		int w = image.getWidth() / cols, h = image.getHeight() / rows;
		graphics.drawRegion(image, col * w, row * h, w, h, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/** Draws value with the ten vertical digit frames of image id, at least digits digits. */
	public static void draw(int id, int value, int digits, int x, int y, int gap, boolean left) {
		String text = Integer.toString(value);
		// Leading zeros pad the value, so 7 with digits 3 shows as 007; a longer value keeps all
		// its digits.
		while (text.length() < digits)
			text = "0" + text;
		int step = images[id].getWidth() + gap;
		// Right alignment puts the last digit's right edge at x: width 8, gap 2 and three digits
		// give a step of 10 and move x left by 28.
		if (!left)
			x -= text.length() * step - gap;
		for (int i = 0; i < text.length(); i++)
			draw(id, x + i * step, y, 1, 10, 0, text.charAt(i) - '0');
	}

	/** A sheet that is not loaded yet (the progress bar's, while /l is read) is skipped. */
	public static void drawImageRegion(int id, int x, int y, int sx, int sy, int w, int h, int transform) {
		if (images[id] != null)
			graphics.drawRegion(images[id], sx, sy, w, h, transform, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public static int getWidth(int id) {
		return images[id].getWidth();
	}

	public static int getSize(int id) {
		return images[id].getHeight();
	}

	// Fonts and text

	/** Reads face, style, size and RGB colour of fonts 0, 1 and 2. */
	public static void loadFont(DataInputStream in) throws IOException {
		for (int i = 0; i < fonts.length; i++) {
			int face = in.readByte(), style = in.readByte(), size = in.readByte();
			fonts[i] = Font.getFont(face, style, size);
			fontColors[i] = in.readInt();
		}
		// The stream it was given is closed here, so the font data must be the last thing read
		// from it.
		in.close();
	}

	private static Font getFont(int font) {
		// Before loadFont has run, text is measured and drawn with the default font.
		return fonts[font] != null ? fonts[font] : Font.getDefaultFont();
	}

	public static int getFontHeight(int font) {
		return getFont(font).getHeight();
	}

	public static int getStringWidth(int font, String s) {
		return getFont(font).stringWidth(s);
	}

	public static void drawString(int font, String s, int x, int y, int anchor) {
		graphics.setFont(getFont(font));
		graphics.setColor(fontColors[font]);
		graphics.drawString(s, x, y, anchor);
	}

	/** Reads one group of strings: a short count, then each string. */
	public static String[] readStrings(DataInputStream in) throws IOException {
		String[] strings = new String[in.readShort()];
		for (int i = 0; i < strings.length; i++)
			strings[i] = in.readUTF();
		return strings;
	}

	// Options

	/** Sets the default option bits, kept to the options this build offers. */
	public static void setDefaultOptions(int flags, int used) {
		// Bits outside used never survive: flags 9 with used 1 give options 1.
		options = flags & used;
	}

	public static boolean hasFlag(int bit) {
		return (options & bit) != 0;
	}

	public static void setOption(int bit, boolean on) {
		if (on)
			options |= bit;
		else
			options &= ~bit;
	}

	// Sound

	/** Reads the sound table: a count, then a MIME type and a length-prefixed clip each. */
	public static void loadSounds(DataInputStream in) throws IOException {
		int count = in.readByte();
		sounds = new byte[count][];
		soundTypes = new String[count];
		for (int i = 0; i < count; i++) {
			soundTypes[i] = in.readUTF();
			byte[] data = new byte[in.readInt()];
			in.readFully(data);
			// A zero-length clip leaves its slot null, which playSound treats as no sound.
			if (data.length > 0)
				sounds[i] = data;
		}
	}

	/** Plays sound n once, unless the sound is off; a phone that cannot play stays silent. */
	public static void playSound(int n) {
		if (hasFlag(1) || n < 0 || n >= sounds.length || sounds[n] == null)
			return;
		// The previous clip is closed first, so at most one player exists at a time.
		stopSound();
		try {
			player = Manager.createPlayer(new ByteArrayInputStream(sounds[n]), soundTypes[n]);
			player.start();
		} catch (Exception e) {
			// A phone that rejects the type or the data leaves player null, and the next stopSound
			// skips it.
			player = null;
		}
	}

	private static void stopSound() {
		if (player != null) {
			player.close();
			player = null;
		}
	}

	/** Plays the tune of a screen and keeps it for resumeTune. */
	public static void playTune(int id) {
		tune = id;
		playSound(id);
	}

	public static void stopTune() {
		stopSound();
		tune = -1;
	}

	public static void resumeTune() {
		if (tune >= 0)
			playSound(tune);
	}
}
