/*
 * Keeps an editable, length-limited text buffer with a cursor, edits it from key presses and draws
 * it inside a framed rectangle. keyPressed changes the buffer and cursor, then calls refreshText.
 * refreshText rebuilds the remaining-length status and the wrapped lines, then calls updateCaret
 * to find the line holding the cursor. paint draws the frame and the text. The constructor runs
 * refreshText once so that lines exists before any later updateCaret call walks it.
 */
package com.game.maze;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextInput {
    /**
     * Key names are lowercased before this lookup, so only lowercase letters, digits, space and
     * the four punctuation marks are accepted as typed characters.
     */
    private static String allowedChars = new String(" 0.,?!1abc2def3ghi4jkl5mno6pqrs7tuv8wxyz9");
    private static StringBuffer keyTable[] =
    {
        new StringBuffer(" 0"),
        new StringBuffer(".,?!1"),
        new StringBuffer("ABC2"),
        new StringBuffer("DEF3"),
        new StringBuffer("GHI4"),
        new StringBuffer("JKL5"),
        new StringBuffer("MNO6"),
        new StringBuffer("PQRS7"),
        new StringBuffer("TUV8"),
        new StringBuffer("WXYZ9")
    };

    static
    {
        StringBuffer keyTable_letters[] =
        {
            new StringBuffer(""),
            new StringBuffer(".,?!"),
            new StringBuffer("ABC"),
            new StringBuffer("DEF"),
            new StringBuffer("GHI"),
            new StringBuffer("JKL"),
            new StringBuffer("MNO"),
            new StringBuffer("PQRS"),
            new StringBuffer("TUV"),
            new StringBuffer("WXYZ")
        };
        StringBuffer keyTable_en[] =
        {
            new StringBuffer(" 0"),
            new StringBuffer(".,?!1"),
            new StringBuffer("ABC2"),
            new StringBuffer("DEF3"),
            new StringBuffer("GHI4"),
            new StringBuffer("JKL5"),
            new StringBuffer("MNO6"),
            new StringBuffer("PQRS7"),
            new StringBuffer("TUV8"),
            new StringBuffer("WXYZ9")
        };
        StringBuffer keyTable_ru[] =
        {
            new StringBuffer(" 0"),
            new StringBuffer(".,?!1"),
            new StringBuffer("\u0410\u0411\u0412\u04132"),
            new StringBuffer("\u0414\u0415\u0416\u04173"),
            new StringBuffer("\u0418\u0419\u041a\u041b4"),
            new StringBuffer("\u041c\u041d\u041e\u041f5"),
            new StringBuffer("\u0420\u0421\u0422\u04236"),
            new StringBuffer("\u0424\u0425\u0426\u04277"),
            new StringBuffer("\u0428\u0429\u042a\u042b8"),
            new StringBuffer("\u042c\u042d\u042e\u042f9")
        };
    }

    /**
     * Read by refreshText only while tapIndex is not negative; that holds for the constructor's
     * call, where tapIndex is still 0, but not after keyPressed has run.
     */
    private static StringBuffer currentKeyTable[] = keyTable;
    private String statusText;
    /**
     * Index of the character just before the caret, kept between -1 and text.length() - 1; a typed
     * character is inserted at cursorPos + 1.
     */
    private int cursorPos;
    private int lastTapIndex;
    private String tapChars;
    private int tapIndex;
    private String lines[];
    private int lineStart;
    private int caretX;
    private int caretY;
    private StringBuffer text;
    private int maxLength;
    private int x;
    private int y;
    private int width;
    private int height;
    // 1 draws with the system font, 2 with the bitmap font
    private int renderMode;
    private Font font;
    private BitmapFont bitmapFont;

    public TextInput(int x, int y, int width, int height, int maxLength, Font font, BitmapFont bitmapFont)
    {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.maxLength = maxLength;
        renderMode = 1;
        this.font = font;
        this.bitmapFont = bitmapFont;
        text = new StringBuffer();
        // -1 puts the cursor before the first character.
        cursorPos = -1;
        refreshText();
    }

    public final void onFocus()
    {
    }

    /**
     * Draws the field's frame and the text typed so far.
     */
    public final void paint(Graphics g)
    {
        g.setColor(0);
        g.drawRect(x, y, width, height);
        g.setColor(0);
        // Anchor 20 is Graphics.TOP | Graphics.LEFT; the 6 px left inset matches the 12 px taken
        // off the wrap width in refreshText and the 6 px base of caretX.
        drawText(g, text.toString(), x + 6, y + 2, 20, renderMode);
        g.setColor(0xff000000);
    }

    /**
     * Key codes 16 and 18 move the cursor one place right or left within -1..length-1, and 20
     * deletes the character at the cursor and steps back; any other code is resolved through the
     * platform's key name.
     */
    public final void keyPressed(int keyCode)
    {
        switch (keyCode)
        {
            case 16:
                // With text "ab" and the cursor at 1, the minimum keeps the cursor at 1 instead of
                // 2.
                cursorPos = Math.min(text.length() - 1, cursorPos + 1);
                updateCaret();
                break;
            case 18:
                cursorPos = Math.max(-1, cursorPos - 1);
                updateCaret();
                break;
            case 20:
                // With the cursor at -1 there is no character before it, so nothing is deleted.
                if (cursorPos >= 0 && cursorPos < text.length())
                {
                    text.deleteCharAt(cursorPos);
                    cursorPos--;
                    refreshText();
                    lastTapIndex = -1;
                }
                break;
            default:
                try
                {
                    String s;
                    // Main.mc is cast to Canvas to ask for the key's name; a null name leaves the
                    // text unchanged.
                    if ((s = ((Canvas) Main.mc).getKeyName(keyCode)) != null)
                    {
                        s = s.toLowerCase();
                        // A single printable key whose name is in allowedChars is typed. Below
                        // maxLength it is inserted after the cursor, and the cursor moves onto it.
                        // When the buffer is full it overwrites the character at the cursor
                        // instead: text "ab", maxLength 2, cursor 1 and key "c" give "ac".
                        if (s.length() == 1 && keyCode >= 32 && keyCode <= 127 && allowedChars.indexOf(s) >= 0)
                        {
                            if (text.length() < maxLength)
                            {
                                text.insert(++cursorPos, s.toCharArray()[0]);
                            }
                            else
                            if (cursorPos >= 0)
                                text.setCharAt(cursorPos, s.toCharArray()[0]);
                        }
                        else
                        if (s.length() > 1)
                        {
                            // Among multi-character names, one containing "space" but not "back"
                            // types a space the same way; otherwise a name containing "space" or
                            // starting with a backspace character deletes at the cursor like code
                            // 20.
                            if (s.indexOf("space") >= 0 && s.indexOf("back") < 0)
                            {
                                if (text.length() < maxLength)
                                {
                                    text.insert(++cursorPos, " ");
                                }
                                else
                                if (cursorPos >= 0)
                                    text.setCharAt(cursorPos, ' ');
                            }
                            else
                            if ((s.indexOf("space") >= 0 || s.charAt(0) == '\b') && cursorPos >= 0 && cursorPos < text.length())
                            {
                                text.deleteCharAt(cursorPos);
                                cursorPos--;
                                refreshText();
                                lastTapIndex = -1;
                            }
                        }
                    }
                    // Runs after every key that is not a cursor or delete code, even when nothing
                    // changed, so lines and the caret stay current.
                    refreshText();
                }
                catch (Exception e)
                {
                    // An exception from the key lookup or the edit is printed and that key is
                    // dropped.
                    e.printStackTrace();
                }
                break;
        }

        // Every key press ends with tapIndex negative, so refreshText skips the key-table lookup
        // until tapIndex is set again.
        tapIndex = -100;
    }

    /**
     * Mode 2 hands the drawing to the bitmap font; otherwise the system font draws in black, with
     * y moved down by the font height minus its baseline position.
     */
    private void drawText(Graphics g, String str, int x, int y, int anchor, int renderMode)
    {
        if (renderMode == 2)
        {
            bitmapFont.drawText(g, str, x, y, anchor);
            return;
        }
        g.setColor(0);
        g.setFont(font);
        g.drawString(str, x, y + font.getHeight() - font.getBaselinePosition(), anchor);
    }

    private void refreshText()
    {
        // The status is the number of characters still allowed followed by ":0"; for example,
        // maxLength 10 and 3 characters typed give "7:0".
        statusText = new String((maxLength - text.length()) + ":" + 0);
        // Wraps 12 px narrower than the field, leaving a 6 px margin on each side.
        lines = InfoBox.wrapText(text.toString(), width - 12, font);
        if (tapIndex >= 0)
            tapChars = currentKeyTable[tapIndex].toString();
        updateCaret();
    }

    /**
     * Sums the lengths of the wrapped lines until it reaches the line holding cursorPos, then
     * records that line in lineStart and sets the caret's x offset from the field's left edge.
     * With cursorPos -1 the first line matches at once with column -1. If no line holds the
     * cursor, caretX and caretY stay 0.
     */
    private void updateCaret()
    {
        int len = 0;
        caretX = 0;
        caretY = 0;
        for (int i = 0; i < lines.length; i++)
        {
            if (len + lines[i].length() > cursorPos)
            {
                int col;
                // When the character at the cursor's column is a newline, the caret goes to the
                // start of the following line at x 6.
                if ((col = cursorPos - len) > 0 && lines[i].length() > col && lines[i].charAt(col) == '\n')
                {
                    caretX = 6;
                    i++;
                }
                else
                {
                    char cs[] = lines[i].toCharArray();
                    int count = Math.min(col + 1, lines[i].length());
                    int widthMode = 0;
                    int charsWidth;
                    switch (widthMode)
                    {
                        case 1:
                            charsWidth = ((Font) null).charsWidth(cs, 0, count);
                            break;
                        case 2:
                            charsWidth = ((BitmapFont) null).rangeWidth(0, 0 + count);
                            break;
                        default:
                            charsWidth = -1;
                            break;
                    }
                    caretX = 6 + charsWidth;
                }
                lineStart = Math.max(0, i + 1);
                caretY = 0;
                return;
            }
            len += lines[i].length();
        }
    }
}
