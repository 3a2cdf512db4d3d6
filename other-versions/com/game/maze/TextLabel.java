/*
 * Shows a block of text as a menu item, wrapped to the item's width and drawn clipped to its
 * bounds. resizeText joins the current lines back into one string and rewraps them, using the
 * system font in mode 1 or a glyph count with the bitmap font in mode 2. It grows the height when
 * needed and then calls applyAlignment, which sets the textX and textY offsets that paintText
 * uses. setText replaces the text and runs the same resize path.
 */
package com.game.maze;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextLabel extends MenuOption
{
    private String[] lines;
    private int textOffset;
    private int scrollOffset;
    private int renderMode;
    private Font font;
    private BitmapFont bitmapFont;
    /**
     * Colors for the active and inactive states, set by setColor types 1 and 2; textX and textY
     * are the text block's offset inside the item.
     */
    private int textColor = -16777216, inactiveColor = -4144960, textY, textX;
    private int lineSpacing;
    private int maxLineWidth;

    public TextLabel(String text, int mode, Font f, BitmapFont bf,
                     int state)
    {
        super(state);

        lines = new String[]
                {
                text
                };
        renderMode = 1;
        // The switch keeps only the font that matches renderMode; with renderMode set to 1 that is
        // f.
        switch (renderMode)
        {
        case 1:
            font = f;
            break;

        case 2:
            bitmapFont = bf;
            break;
        }
        textOffset = scrollOffset = 0;
        lineSpacing = 1;
    }

    /**
     * Saves the caller's clip and narrows it to the item's bounds so that long lines are cut off.
     * It then draws each trimmed line from the top down and restores the saved clip at the end.
     */
    public final void paintText(Graphics g)
    {
        int oldClipX = g.getClipX();
        int oldClipY = g.getClipY();
        int oldClipW = g.getClipWidth();
        int oldClipH = g.getClipHeight();
        g.clipRect(getX(), getY(),
                   getWidth(), getHeight());

        int x = getX() + textX;
        int y = getY() + textY;
        g.setFont(font);

        for (int k = 0; k < lines.length; k++)
        {
            switch (renderMode)
            {
            case 1:
                if (isActive())
                    g.setColor(textColor);
                else
                    g.setColor(inactiveColor);
                // Masking the anchor with 0xd keeps the horizontal bits (Graphics.HCENTER, LEFT,
                // RIGHT), and OR-ing 0x10 forces TOP, because vertical placement is already in
                // textY.
                g.drawString(lines[k].trim(), x, y, getAnchor() & 0xd | 0x10);
                break;

            case 2:
                bitmapFont.drawText(g, lines[k].trim(), x, y,
                                    getAnchor() & 0xd | 0x10);
                break;
            }
            // Lines step down by the line height plus lineSpacing, the same pitch that
            // applyAlignment and resizeText use to size the block.
            y += lineHeight() + lineSpacing;
        }

        g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
    }

    /**
     * Starts from a 3 px inset. HCENTER puts x at half the width, and RIGHT puts it 3 px from the
     * right edge. Bit 2 centres the block vertically: height 40 with 2 lines of 12 px plus 1
     * spacing gives (40 - 26) >> 1 = 7. Bit 0x40 puts the block 3 px above the bottom.
     */
    public final void applyAlignment(int alignValue)
    {
        super.applyAlignment(alignValue);

        textY = textX = 3;
        if ((getAnchor() & 1) != 0)
            textX = getWidth() >> 1;
        else
        if ((getAnchor() & 8) != 0)
            textX = getWidth() - 3;
        if ((getAnchor() & 2) != 0)
            textY = getHeight() - lines.length * (lineHeight() +
                                          lineSpacing) >> 1;
        else
        if ((getAnchor() & 0x40) != 0)
        {
            textY = getHeight() - 3 - lines.length * (lineHeight() +
                                              lineSpacing);
        }
    }

    /**
     * Rewraps only when the width changed, the height shrank, or the text is at least as wide as
     * the item; otherwise the lines are kept, and only the alignment and maxLineWidth are
     * recomputed.
     */
    public final void resizeText(int newW, int newH)
    {
        int oldW = getWidth();
        int oldH = getHeight();
        super.resizeText(newW, newH);

        // Lines are joined with no separator; the mode-2 wrap keeps spaces and newlines inside its
        // lines, so joining gives back the same string.
        String fullText = joinLines(lines);
        if (oldW != getWidth() || oldH > getHeight() || measureText(fullText) >= getWidth())
        {
            int wrapWidth = getWidth();
            String newLines[];
            switch (renderMode)
            {
            case 1:
                newLines = InfoBox.wrapText(fullText, wrapWidth, font);
                break;

            case 2:
            {
                // wrap by character count using the bitmap font's fixed glyph width
                int maxChars = wrapWidth / (bitmapFont.getGlyphWidth() + bitmapFont.charSpacing);
                if (fullText == null)
                {
                    newLines = new String[0];
                    break;
                }
                // When no glyph fits in the width, the whole text stays on one line.
                if (maxChars <= 0)
                {
                    newLines = new String[] { fullText };
                    break;
                }
                if (fullText.length() <= maxChars && fullText.indexOf('\n') == -1)
                {
                    newLines = new String[] { fullText };
                    break;
                }
                char cs[] = fullText.toCharArray();
                Vector wrapped = new Vector();
                StringBuffer line = new StringBuffer();
                StringBuffer word = new StringBuffer();
                // Characters collect in word until a space or newline ends it; the word, with that
                // delimiter, is then moved into line.
                for (int k = 0; k < cs.length; k++)
                {
                    word.append(cs[k]);
                    if (cs[k] != ' ' && cs[k] != '\n')
                    {
                        // A word longer than a whole line is split: the pending line is flushed,
                        // all but the newest character becomes its own line, and that character
                        // starts the next word. With maxChars 4, "abcdefg" becomes "abcd" and
                        // "efg".
                        if (word.length() > maxChars)
                        {
                            if (line.length() > 0)
                            {
                                wrapped.addElement(line.toString());
                                line.delete(0, line.length());
                            }
                            char last = word.charAt(word.length() - 1);
                            word.deleteCharAt(word.length() - 1);
                            wrapped.addElement(word.toString());
                            word.delete(0, word.length());
                            word.append(last);
                        }
                    }
                    else
                    {
                        // A word that would overflow the current line goes to a fresh line. The
                        // trailing space counts toward the limit, and an empty line is not ended.
                        if (line.length() > 0 && line.length() + word.length() > maxChars)
                        {
                            wrapped.addElement(line.toString());
                            line.delete(0, line.length());
                        }
                        line.append(word);
                        word.delete(0, word.length());
                        // A newline ends the line even when the line is short.
                        if (cs[k] == '\n')
                        {
                            wrapped.addElement(line.toString());
                            line.delete(0, line.length());
                        }
                    }
                }
                // The last word has no delimiter after it; it goes on the current line, or on a
                // new one if it does not fit.
                if (word.length() > 0)
                {
                    if (line.length() + word.length() > maxChars)
                    {
                        wrapped.addElement(line.toString());
                        line.delete(0, line.length());
                    }
                    line.append(word);
                }
                if (line.length() > 0)
                    wrapped.addElement(line.toString());
                String result[] = new String[wrapped.size()];
                int n = 0;
                Enumeration en = wrapped.elements();
                while (en.hasMoreElements())
                {
                    result[n] = (String) en.nextElement();
                    n++;
                }
                newLines = result;
                break;
            }

            default:
                newLines = null;
                break;
            }
            lines = newLines;
            // Grows the item when the wrapped lines need more height than it had, adding 6 px for
            // the 3 px insets at top and bottom.
            if (oldH < lines.length * (lineHeight() + lineSpacing))
                super.resizeText(-1, lines.length * (lineHeight() +
                                                     lineSpacing) + 6);
        }
        // Realigns after every resize, because the offsets depend on the new size and line count.
        applyAlignment(getAnchor());

        // maxLineWidth ends as the width of the widest wrapped line, measured with the active
        // font.
        maxLineWidth = measureText(lines[0]);
        for (int i = 1; i < lines.length; i++)
            if (maxLineWidth < measureText(lines[i]))
                maxLineWidth = measureText(lines[i]);
    }

    /**
     * Type 1 sets the active color and type 2 the inactive one; other types change nothing.
     */
    public final void setColor(int col, int type)
    {
        switch (type)
        {
        case 1:
            textColor = col;
            break;

        case 2:
            inactiveColor = col;
            break;
        }
    }

    /**
     * Returns 0 for a render mode other than 1 or 2; lineHeight does the same.
     */
    private int measureText(String str)
    {
        switch (renderMode)
        {
        case 1:
            return font.stringWidth(str);

        case 2:
            return bitmapFont.measureWidth(str);
        }
        return 0;
    }

    private int lineHeight()
    {
        switch (renderMode)
        {
        case 1:
            return font.getHeight();

        case 2:
            return bitmapFont.getGlyphHeight();
        }
        return 0;
    }

    private static String joinLines(String str[])
    {
        StringBuffer sb = new StringBuffer("");
        for (int i = 0; i < str.length; i++)
            sb.append(str[i]);

        return sb.toString();
    }

    /**
     * Makes the new text the only line and rewraps it at the current width; the height of -1 is
     * passed on to the superclass resize.
     */
    public final void setText(Object obj)
    {
        lines = new String[]
                {
                (String) obj
                };
        resizeText(getWidth(), -1);
        invalidate();
    }

    public final String toString()
    {
        return joinLines(lines);
    }
}
