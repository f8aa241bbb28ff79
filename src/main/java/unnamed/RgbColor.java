package unnamed;

/**
 * One IntStateMap entry: its index and the color packed as 0xRRGGBB, as Graphics.setColor takes it.
 */
public class RgbColor {
	public int index;
	public int rgb;

	public RgbColor(int index, int r, int g, int b) {
		this.index = index;
		setRgb(r, g, b);
	}

	public void setRgb(int r, int g, int b) {
		this.rgb = (r & 0xFF) << 16 | (g & 0xFF) << 8 | b & 0xFF;
	}
}
