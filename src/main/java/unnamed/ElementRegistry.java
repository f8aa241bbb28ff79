package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

/**
 * TextBox elements keyed by name; trigger paints a box into the back buffer, with selected as
 * its text color.
 */
public class ElementRegistry {
	
	public Hashtable elements;
	public GameContext context;
	public int selected = 0;
	
	public ElementRegistry(GameContext context) {
		this.context = context;
		this.elements = new Hashtable();
	}
	
	/**
	 * An existing box keeps its text: only size and reveal step change, and layout runs only if the
	 * position moved. Returns the box height.
	 */
	public int upsert(String key, int x, int y, int width, int height, int charsPerPaint, int charSpacing, int lineSpacing, int pageMode, int clipX, int clipY, int clipWidth, int clipHeight) {
		if (this.elements.containsKey(key)) {
			TextBox existing = (TextBox) this.elements.get(key);
			existing.width = width;
			existing.height = height;
			existing.charsPerPaint = charsPerPaint;
			if (existing.x != x || existing.y != y) {
				existing.x = x;
				existing.y = y;
				existing.layout();
			}
			return existing.height;
		}
		
		TextBox box = new TextBox(this.context, key, x, y, width, height, charsPerPaint, charSpacing, lineSpacing, 0, -1, 0, -2, false, clipX, clipY, clipWidth, clipHeight);
		this.elements.put(key, box);
		return box.height;
	}
	
	public TextBox create(String key, int x, int y, int width, int height, int charsPerPaint, int charSpacing, int lineSpacing, int pageMode, int borderImage, int padding, int bgColor, boolean shadow, int align, int unused) {
		if (this.elements.containsKey(key)) {
			return (TextBox) this.elements.get(key);
		}
		
		TextBox box = new TextBox(context, key, x, y, width, height, charsPerPaint, charSpacing, lineSpacing, align, borderImage, padding, bgColor, shadow, 0, 0, 0, 0);
		// lineSpacing -1 uses the small font height per line, otherwise the box line spacing; padding
		// is a margin at top and bottom. 3 lines of 12 with padding 4 give 44.
		if (lineSpacing == -1) {
			box.height = box.visibleLines * Screen.smallFontHeight + (padding << 1);
		} else {
			box.height = box.visibleLines * box.lineSpacing + (padding << 1);
		}
		
		if (align != 0) {
			// vertical anchoring
			switch (align & (Graphics.TOP | Graphics.VCENTER | Graphics.BOTTOM | Graphics.BASELINE)) {
				case Graphics.VCENTER:
					box.y -= Screen.smallFontHeight * box.visibleLines + padding >> 1;
					break;
				case Graphics.BOTTOM:
				case Graphics.BASELINE:
					box.y -= Screen.smallFontHeight * box.visibleLines + padding;
					break;
			}
			
			// horizontal anchoring
			switch (align & (Graphics.HCENTER | Graphics.LEFT | Graphics.RIGHT)) {
				case Graphics.HCENTER:
					box.x = x - (width >> 1);
					break;
				case Graphics.RIGHT:
					int maxWidth = 0;
					int i = 0;
					while (i < box.lines.length) {
						int lineWidth = box.getLineWidth(i);
						if (lineWidth > maxWidth) {
							maxWidth = lineWidth;
						}
						++i;
					}
					box.x = x + width - maxWidth - padding;
					break;
			}
		}
		
		// Must follow anchoring, since it uses the final y.
		box.textY = box.y + padding;
		this.elements.put(key, box);
		return box;
	}
	
	public void remove(String key) {
		TextBox box = (TextBox) this.elements.get(key);
		if (box != null) {
			box.release();
			this.elements.remove(key);
		}
	}
	
	/**
	 * Returns -1 when paging past the end of the text, 1 at a page end, otherwise 0. Mode 0 does
	 * not turn the page. An unknown key returns 0.
	 */
	public int trigger(String key, int mode) {
		TextBox box = (TextBox) this.elements.get(key);
		if (box != null) {
			if (mode != 0) {
				box.nextPage();
			}
			box.paint(this.context.images.bufferGraphics, this.selected);
			int r = 0;
			if (box.pageEnd) {
				r = 1;
			}
			if (box.textEnd && mode != 0) {
				r = -1;
			}
			return r;
		}
		return 0;
	}
	
	public void clear() {
		Enumeration boxes = this.elements.elements();
		while (boxes.hasMoreElements()) {
			((TextBox) boxes.nextElement()).release();
		}
		this.elements.clear();
	}
	
	/**
	 * Unlike clear, the boxes are not released here.
	 */
	public void removeAll() {
		Enumeration keys = this.elements.keys();
		while (keys.hasMoreElements()) {
			this.elements.remove((String) keys.nextElement());
		}
	}

}
