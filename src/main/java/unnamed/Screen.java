package unnamed;

import javax.microedition.lcdui.Font;

/**
 * The canvas size and the small system font. Read first while GameContext sizes its buffers, after
 * the GameCanvas constructor has set GameCanvas.instance.
 */
public class Screen {
	public static int width = GameCanvas.instance.getWidth();
	public static int height = GameCanvas.instance.getHeight();
	public static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static int smallFontHeight = smallFont.getHeight();
	public static int keyCodeB;
	public static int keyCodeC;
}
