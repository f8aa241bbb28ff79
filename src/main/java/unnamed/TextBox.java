/*
 * Builds a paged text box from script text. The constructor wraps the text with wrapText, which
 * expands inline brace directives into characters or colour markers stored as Cell objects in text
 * order. It then sizes the box to whole lines and computes the anchored text origin with layout.
 * paint draws an optional tiled border and background, then the current page one character at a
 * time, applying markers as it passes them and setting pageEnd and textEnd. nextPage moves to the
 * next page once pageEnd is set. Directive values go through resolveValue, which can read through
 * ScriptEngine's heap. After release the box cannot be painted again.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * 显示文本的容器
 */
public class TextBox {

    /**
     * Text is wrapped into pixel-width lines on construction and shown visibleLines rows per page.
     * When charsPerPaint is not -1, each paint reveals charsPerPaint more characters.
     */
    public GameContext owner = null;
    public String[] lines;
    /**
     * -1 means each paint draws the whole page at once.
     */
    public int charsPerPaint;
    /**
     * -1 until the first paint, which replaces it with the colour that paint is given.
     */
    public int currentColor;
    /**
     * Colour of the last marker applied. nextPage carries it over as the next page's starting
     * colour.
     */
    public int baseColor;
    public boolean pageEnd;
    public boolean textEnd;
    public int x;
    public int y;
    public int width;
    public int height;
    /**
     * -1 means the font's own character widths are used. Any other value is a fixed advance per
     * character.
     */
    public int charSpacing;
    /**
     * -1 means lines are spaced by the small font's height.
     */
    public int lineSpacing;
    /**
     * Characters of the current page revealed so far. charsBefore holds the count for all earlier
     * pages.
     */
    public int charsShown;
    public int charsBefore;
    public int lineCount;
    /**
     * Index of the first wrapped line on the current page.
     */
    public int firstLine;
    public int align;
    public int visibleLines;
    public int textX;
    public int textY;
    /**
     * Number of markers the last paint passed. nextPage uses it to move marker forward.
     */
    public int markerCount;
    public int totalChars;
    public Vector markers;
    /**
     * First marker not yet reached at the start of the current page, or null when none are left.
     */
    public Cell marker;
    /**
     * A negative value means no background fill.
     */
    public int bgColor;
    public boolean shadow;
    /**
     * A negative value turns off both the border and the background.
     */
    public int borderImage;
    public int padding;
    public int clipX;
    public int clipY;
    public int clipWidth;
    public int clipHeight;

    public TextBox(GameContext owner, String text, int x, int y, int width, int maxHeight, int charsPerPaint,
            int charSpacing, int lineSpacing, int align, int borderImage, int padding, int bgColor,
            boolean shadow, int clipX, int clipY, int clipWidth, int clipHeight) {
        this.owner = owner;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = maxHeight;
        this.charsPerPaint = charsPerPaint;
        this.charSpacing = charSpacing;
        this.lineSpacing = lineSpacing;
        this.align = align;
        this.clipX = clipX;
        this.clipY = clipY;
        this.clipWidth = clipWidth;
        this.clipHeight = clipHeight;
        // An all-zero clip stands for the full screen, with its origin kept at 0,0.
        if (clipX == 0 && clipY == 0 && clipWidth == 0 && clipHeight == 0) {
            this.clipWidth = Screen.width;
            this.clipHeight = Screen.height;
        }
        this.shadow = shadow;
        // A non-negative colour is an index into the script context's effects map and is resolved
        // here. Negative values pass through unchanged, and paint then skips the fill.
        if (bgColor >= 0) {
            this.bgColor = ScriptEngine.instance.context.effects.getValue(bgColor);
        } else {
            this.bgColor = bgColor;
        }
        this.padding = padding;
        this.borderImage = borderImage;
        this.pageEnd = false;
        this.textEnd = false;
        this.charsShown = 0;
        this.currentColor = -1;
        // wrapText reads width, padding and owner, so those must be assigned before this call.
        this.lines = wrapText(text);
        this.lineCount = this.lines.length;
        this.marker = getMarker(0);
        // A maxHeight of -1 makes the box tall enough for every line, so a single page shows
        // everything. Otherwise the page holds floor(height / line height) lines: height 50 with
        // spacing 12 gives 4.
        if (maxHeight == -1) {
            if (lineSpacing == -1) {
                this.height = this.lineCount * Screen.smallFontHeight;
            } else {
                this.height = this.lineCount * lineSpacing;
            }
            this.visibleLines = this.lineCount;
        } else {
            if (lineSpacing == -1) {
                this.visibleLines = this.height / Screen.smallFontHeight;
            } else {
                this.visibleLines = this.height / lineSpacing;
            }
        }
        layout();
    }

    public void layout() {
        this.textX = x;
        this.textY = y;
        if (align != 0) {
            // Bits follow the Graphics anchor constants. VCENTER lifts text by half the font height;
            // BOTTOM or BASELINE lifts it a full height. Other combinations leave y unchanged.
            switch (align & (Graphics.TOP | Graphics.VCENTER | Graphics.BOTTOM | Graphics.BASELINE)) {
                case Graphics.VCENTER: {
                    this.textY -= Screen.smallFontHeight >> 1;
                    break;
                }
                case Graphics.BOTTOM:
                case Graphics.BASELINE: {
                    this.textY -= Screen.smallFontHeight;
                    break;
                }
            }
            this.textX = alignX(0, x, width, align);
        }
    }

    /**
     * With a fixed spacing of 8, a 5-character line measures 40 whatever its glyphs.
     */
    public int getLineWidth(int index) {
        if (this.charSpacing == -1) {
            return Screen.smallFont.stringWidth(this.lines[index]);
        }
        return this.charSpacing * this.lines[index].length();
    }

    /**
     * An index past the last line returns 0, not baseX.
     */
    public int alignX(int index, int baseX, int boxWidth, int mode) {
        if (index >= this.lines.length) {
            return 0;
        }
        // HCENTER centres, LEFT indents by padding and RIGHT sets the line flush right inside
        // padding. The subtraction happens before the shift, so box 100 and line 60 give baseX +
        // 20.
        switch (mode & (Graphics.HCENTER | Graphics.LEFT | Graphics.RIGHT)) {
            case Graphics.HCENTER: {
                return baseX + (boxWidth - getLineWidth(index) >> 1);
            }
            case Graphics.LEFT: {
                return baseX + this.padding;
            }
            case Graphics.RIGHT: {
                return baseX + boxWidth - getLineWidth(index) - this.padding;
            }
        }
        return baseX;
    }

    public String[] wrapText(String text) {
        int idx = -1;
        int pos = 0;
        String str = null;
        Vector parts = new Vector();
        StringBuffer sb = new StringBuffer();
        int len = text.length();
        int width = 0;
        int code = 0;
        int w = 0;
        char ch = '\0';
        this.markers = new Vector();
        // Usable line width leaves out padding on both sides: width 120 with padding 8 gives 104.
        int boxWidth = this.width - (this.padding << 1);

        // Wraps greedily one character at a time. A character that would overflow starts the next
        // line, and words are not kept together.
        for (int i = 0; i < len; i++) {
            ch = text.charAt(i);
            switch (ch) {
                // A pipe forces a line break and does not appear in the output.
                case '|': {
                    parts.addElement(sb.toString());
                    sb.delete(0, sb.length());
                    width = 0;
                    break;
                }
                case '{': {
                    // Skips the brace, the directive letter and the character after it. The
                    // arguments follow as comma-separated integers ended by a closing brace. Each
                    // case sets i to pos - 1, so the loop's increment resumes just after that
                    // brace.
                    pos = i + 3;
                    switch (text.charAt(i + 1)) {
                        // The colour directive adds no characters. It records a marker at the
                        // current wrapped line and column. A resolved code of -1 gives colour 0,
                        // and any other code is looked up in the effects map.
                        case 'C': {
                            str = substringTo(text, pos, ',');
                            idx = Integer.parseInt(str);
                            pos += str.length() + 1;
                            str = substringTo(text, pos, '}');
                            pos += str.length() + 1;
                            code = resolveValue(idx, Integer.parseInt(str));
                            Cell newMarker = new Cell(this);
                            newMarker.line = parts.size();
                            newMarker.column = sb.length();
                            newMarker.index = this.markers.size();
                            if (code == -1) {
                                newMarker.color = 0;
                            } else {
                                newMarker.color = this.owner.effects.getValue(code);
                            }
                            this.markers.addElement(newMarker);
                            i = pos - 1;
                            str = null;
                            break;
                        }
                        // The value directive resolves an integer and inserts its decimal digits,
                        // wrapped like ordinary text.
                        case 'D': {
                            str = substringTo(text, pos, ',');
                            idx = Integer.parseInt(str);
                            pos += str.length() + 1;
                            str = substringTo(text, pos, '}');
                            pos += str.length() + 1;
                            code = Integer.parseInt(str);
                            str = "" + resolveValue(idx, code);
                            char[] chars = str.toCharArray();
                            for (int k = 0; k < str.length(); k++) {
                                w = Screen.smallFont.charWidth(chars[k]);
                                // The overflow test adds the font width of the next character,
                                // while the running width grows by charSpacing when spacing is
                                // fixed. So with fixed spacing, the test and the running width use
                                // different measures.
                                if (width + w > boxWidth) {
                                    parts.addElement(sb.toString());
                                    sb.delete(0, sb.length());
                                    sb.append(chars[k]);
                                    if (this.charSpacing == -1) {
                                        width = w;
                                    } else {
                                        width = this.charSpacing;
                                    }
                                } else {
                                    if (this.charSpacing == -1) {
                                        width += w;
                                    } else {
                                        width += this.charSpacing;
                                    }
                                    sb.append(chars[k]);
                                }
                            }
                            str = null;
                            chars = null;
                            i = pos - 1;
                            break;
                        }
                        // Takes four arguments. The first pair resolves an item id, looked up
                        // through owner.items. The second pair resolves a field selector for
                        // formatItem. A missing item inserts the text "null".
                        case 'I': {
                            str = substringTo(text, pos, ',');
                            int tag = Integer.parseInt(str);
                            pos += str.length() + 1;
                            str = substringTo(text, pos, ',');
                            int which = Integer.parseInt(str);
                            pos += str.length() + 1;
                            ItemData item = this.owner.items.get(resolveValue(tag, which), false);
                            str = substringTo(text, pos, ',');
                            idx = Integer.parseInt(str);
                            pos += str.length() + 1;
                            str = substringTo(text, pos, '}');
                            pos += str.length() + 1;
                            code = Integer.parseInt(str);
                            String message = item == null ? "null" : formatItem(item, resolveValue(idx, code));
                            char[] chars = message.toCharArray();
                            for (int k = 0; k < message.length(); k++) {
                                w = Screen.smallFont.charWidth(chars[k]);
                                if (width + w > boxWidth) {
                                    parts.addElement(sb.toString());
                                    sb.delete(0, sb.length());
                                    sb.append(chars[k]);
                                    if (this.charSpacing == -1) {
                                        width = w;
                                    } else {
                                        width = this.charSpacing;
                                    }
                                } else {
                                    if (this.charSpacing == -1) {
                                        width += w;
                                    } else {
                                        width += this.charSpacing;
                                    }
                                    sb.append(chars[k]);
                                }
                            }
                            str = null;
                            chars = null;
                            i = pos - 1;
                            break;
                        }
                        // Takes four arguments. The first pair resolves a role id from
                        // owner.roles. The second pair resolves a selector for formatMessage,
                        // which is always called with name slot 0.
                        case 'R': {
                            str = substringTo(text, pos, ',');
                            idx = Integer.parseInt(str);
                            pos += str.length() + 1;
                            str = substringTo(text, pos, ',');
                            int role = Integer.parseInt(str);
                            pos += str.length() + 1;
                            Role roleData = this.owner.roles.get(resolveValue(idx, role));
                            str = substringTo(text, pos, ',');
                            idx = Integer.parseInt(str);
                            pos += str.length() + 1;
                            str = substringTo(text, pos, '}');
                            pos += str.length() + 1;
                            code = Integer.parseInt(str);
                            String message = roleData == null ? "null" : formatMessage(roleData, resolveValue(idx, code), 0);
                            char[] chars = message.toCharArray();
                            for (int k = 0; k < message.length(); k++) {
                                w = Screen.smallFont.charWidth(chars[k]);
                                if (width + w > boxWidth) {
                                    parts.addElement(sb.toString());
                                    sb.delete(0, sb.length());
                                    sb.append(chars[k]);
                                    if (this.charSpacing == -1) {
                                        width = w;
                                    } else {
                                        width = this.charSpacing;
                                    }
                                } else {
                                    if (this.charSpacing == -1) {
                                        width += w;
                                    } else {
                                        width += this.charSpacing;
                                    }
                                    sb.append(chars[k]);
                                }
                            }
                            str = null;
                            chars = null;
                            i = pos - 1;
                            break;
                        }
                    }
                    // An unknown letter after a brace consumes only the brace. The letter and its
                    // arguments are then wrapped as plain text.
                    break;
                }
                default: {
                    w = Screen.smallFont.charWidth(ch);
                    // For example, with boxWidth 104, a running width of 100 and a character 6
                    // wide, 106 exceeds 104, so that character opens a new line.
                    if (width + w > boxWidth) {
                        parts.addElement(sb.toString());
                        sb.delete(0, sb.length());
                        sb.append(ch);
                        if (this.charSpacing == -1) {
                            width = w;
                        } else {
                            width = this.charSpacing;
                        }
                    } else {
                        if (this.charSpacing == -1) {
                            width += w;
                        } else {
                            width += this.charSpacing;
                        }
                        sb.append(ch);
                    }
                    break;
                }
            }
        }

        // The last partial line is always added, so empty text yields one empty line and a
        // trailing pipe yields an empty final line.
        parts.addElement(sb.toString());
        sb = null;
        str = null;
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        // Counts only the wrapped characters, without markers or pipes. paint compares charsBefore
        // plus charsShown against this count to set textEnd.
        this.totalChars = 0;
        for (int line = 0; line < result.length; line++) {
            this.totalChars += result[line].length();
        }
        return result;
    }

    /**
     * Tag 0 returns the value itself, and tags -1 and -2 give 0. Any other tag reads the heap at
     * value and then follows the result as a heap index tag - 1 more times: tag 1 gives
     * heap[value] and tag 2 gives heap[heap[value]]. Other negative tags read heap[value] once.
     */
    public int resolveValue(int tag, int value) {
        switch (tag) {
            default: {
                int cur = ScriptEngine.instance.heap[value];
                for (int i = 1; i < tag; i++) {
                    cur = ScriptEngine.instance.heap[cur];
                }
                return cur;
            }
            case -2:
            case -1: {
                return 0;
            }
            case 0: {
                return value;
            }
        }
    }

    public void nextPage() {
        // Acts only once a page is complete. charsBefore counts the characters of earlier pages. The
        // next page resumes in the last marker color, and the marker pointer skips those crossed
        // on this page.
        if (this.pageEnd) {
            this.pageEnd = false;
            this.firstLine += this.visibleLines;
            this.charsBefore += this.charsShown;
            this.charsShown = 0;
            this.currentColor = this.baseColor;
            if (this.marker != null) {
                this.marker = getMarker(this.marker.index + this.markerCount);
            }
        }
    }

    public void paint(Graphics g, int color) {
        int y;
        // The background fill happens only together with a border. It is drawn with a full-screen
        // clip and is inset by padding on every side.
        if (this.borderImage >= 0) {
            if (this.bgColor >= 0) {
                g.setColor(this.bgColor);
                g.setClip(0, 0, Screen.width, Screen.height);
                g.fillRect(this.x + this.padding, this.y + this.padding, this.width - (this.padding << 1), this.height - (this.padding << 1));
            }
            // The corner tiles take 16 pixels at each end, and a width that is not a multiple of
            // 16 adds one more tile. Width 100 gives 100/16 - 2 = 4, plus 1 for the remainder, so
            // 5 tiles start at x+16 through x+80.
            int num = this.width / 16 - 2;
            if (this.width % 16 != 0) {
                num++;
            }
            int tmp = this.x + 16;
            for (int i = 0; i < num; i++) {
                // Frame 4 is tiled along the top edge and frame 8 along the bottom, the bottom one
                // anchored on its lower edge at y + height.
                ImageSet.drawFrameAt(g, this.borderImage, 4, tmp, this.y, 0);
                ImageSet.drawFrameAt(g, this.borderImage, 8, tmp, this.y + this.height, Graphics.LEFT | Graphics.BOTTOM);
                tmp += 16;
            }

            // The side edges follow the same count, with frame 5 on the left and frame 7 on the
            // right.
            num = this.height / 16 - 2;
            if (this.height % 16 != 0) {
                num++;
            }
            tmp = this.y + 16;
            for (int i = 0; i < num; i++) {
                ImageSet.drawFrameAt(g, this.borderImage, 5, this.x, tmp, 0);
                // RIGHT and BOTTOM anchors keep tiles drawn at x + width or y + height inside the
                // box.
                ImageSet.drawFrameAt(g, this.borderImage, 7, this.x + this.width, tmp, Graphics.RIGHT | Graphics.TOP);
                tmp += 16;
            }

            ImageSet.drawFrameAt(g, this.borderImage, 1, this.x + this.width, this.y, Graphics.RIGHT | Graphics.TOP);
            ImageSet.drawFrameAt(g, this.borderImage, 2, this.x, this.y + this.height, Graphics.LEFT | Graphics.BOTTOM);
            ImageSet.drawFrameAt(g, this.borderImage, 3, this.x + this.width, this.y + this.height, Graphics.RIGHT | Graphics.BOTTOM);
            // The corners are drawn last, on top of the edge tiles.
            ImageSet.drawFrameAt(g, this.borderImage, 0, this.x, this.y, 0);
        }

        g.setFont(Screen.smallFont);
        int x = alignX(this.firstLine, this.x, this.width, this.align);
        y = this.textY;
        int charIdx = 0;
        int lineLen = 0;
        // Only the first paint adopts the colour argument. Later paints ignore it and keep the
        // marker colours.
        if (this.currentColor == -1) {
            this.currentColor = color;
            this.baseColor = color;
        }
        g.setColor(this.currentColor);
        // Markers were created in text order, so paint walks them one after another starting from
        // marker.
        Cell nextMarker = this.marker;
        this.markerCount = 0;
        // The text is clipped to the box's clip rectangle. The border was drawn before this clip
        // was set.
        g.setClip(this.clipX, this.clipY, this.clipWidth, this.clipHeight);
        for (int row = this.firstLine; row < this.firstLine + this.visibleLines; row++) {
            if (row >= this.lineCount) {
                this.pageEnd = true;
                break;
            }
            if (row - this.firstLine >= this.lineCount) {
                this.pageEnd = true;
                break;
            }

            x = alignX(row, this.x, this.width, this.align);
            // lineLen adds up the characters of every row reached on this page. The reveal step
            // uses it to tell when a stop falls at the page end.
            lineLen += this.lines[row].length();
            // Rows outside the clip still count characters and apply markers, but they draw
            // nothing and do not advance x.
            boolean visible = MathUtil.intersectsCoords(this.clipX, this.clipY, this.clipWidth, this.clipHeight, x, y, this.width, Screen.smallFontHeight);
            for (int col = 0; col < this.lines[row].length(); col++) {
                // A marker at a line's end (column == length) applies from the next line on.
                if (nextMarker != null && (nextMarker.line < row || nextMarker.line == row && nextMarker.column <= col)) {
                    g.setColor(nextMarker.color);
                    this.baseColor = nextMarker.color;
                    nextMarker = getMarker(nextMarker.index + 1);
                    this.markerCount++;
                }
                if (visible) {
                    char ch = this.lines[row].charAt(col);
                    int prevColor = g.getColor();
                    // The shadow is four black copies of the glyph, each offset by one pixel,
                    // drawn before the glyph in the restored colour.
                    if (this.shadow) {
                        g.setColor(0);
                        g.drawChar(ch, x + 1, y, 0);
                        g.drawChar(ch, x - 1, y, 0);
                        g.drawChar(ch, x, y - 1, 0);
                        g.drawChar(ch, x, y + 1, 0);
                        g.setColor(prevColor);
                    }
                    g.drawChar(ch, x, y, 0);
                    if (this.charSpacing == -1) {
                        x += Screen.smallFont.charWidth(ch);
                    } else {
                        x += this.charSpacing;
                    }
                }
                charIdx++;
                // charIdx counts from the page start, and each paint stops charsPerPaint characters
                // past the previous stop. With charsPerPaint 2, paints end after 2, 4, then 6
                // characters. The page ends when a stop falls at the end of the last visible row.
                if (this.charsPerPaint != -1 && charIdx >= this.charsShown && charIdx - this.charsShown >= this.charsPerPaint) {
                    this.charsShown = charIdx;
                    if (this.charsShown >= lineLen && row + 1 == this.firstLine + this.visibleLines) {
                        this.pageEnd = true;
                    }
                    // Returns mid-page, and textEnd is not updated on this path. A later paint
                    // that reaches the end without stopping settles it.
                    return;
                }
            }
            if (this.lineSpacing == -1) {
                y += Screen.smallFontHeight;
            } else {
                y += this.lineSpacing;
            }
            if (row + 1 >= this.lineCount) {
                this.pageEnd = true;
                break;
            }
            if (row + 1 - this.firstLine >= this.lineCount) {
                this.pageEnd = true;
                break;
            }
        }

        // Reaching this point always ends the page, with every character of the page shown.
        // Because pageEnd was set just before, both branches below apply the same test.
        this.pageEnd = true;
        this.charsShown = charIdx;
        if (this.charsPerPaint == -1) {
            if (this.charsBefore + this.charsShown >= this.totalChars) {
                this.textEnd = true;
            }
        } else if (this.pageEnd) {
            if (this.charsBefore + this.charsShown >= this.totalChars) {
                this.textEnd = true;
            }
        }
    }

    /**
     * Code 0 gives the name, -1 the description and -2 the price. Any other code is cast to a byte
     * before the stat lookup, so 257 reads stat 1.
     */
    public static String formatItem(ItemData item, int code) {
        switch (code) {
            default: {
                return "" + item.getStat((byte) code);
            }
            case 0: {
                return item.name;
            }
            case -1: {
                return item.description;
            }
            case -2: {
                return "" + item.price;
            }
        }
    }

    /**
     * Selector 0 gives a string from the role's data, and -1 gives the name in slot i. Any other
     * selector is cast to a byte and read as a stat.
     */
    public static String formatMessage(Role role, int idx, int i) {
        switch (idx) {
            default: {
                return "" + role.getStat((byte) idx);
            }
            case 0: {
                return role.data.getString((byte) 0, false);
            }
            case -1: {
                return role.names[i];
            }
        }
    }

    /**
     * Returns the text from start up to, but not including, the first end character. From
     * "ab12,7}" with start 2 and a comma, it returns "12". If the end character is absent, indexOf
     * gives -1 and substring throws.
     */
    public static String substringTo(String text, int start, char end) {
        return text.substring(start, text.indexOf(end, start));
    }

    /**
     * Empties and drops the marker list. paint and getMarker cannot be used after this.
     */
    public void release() {
        this.owner = null;
        this.lines = null;
        this.marker = null;
        this.markers.removeAllElements();
        this.markers = null;
    }

    /**
     * An index past the last marker returns null, which stops paint from applying any more colour
     * changes.
     */
    public Cell getMarker(int i) {
        if (i < this.markers.size()) {
            return (Cell) this.markers.elementAt(i);
        }
        return null;
    }
}
