/*
 * Multi-tap text entry box: handleKey turns digit keys into letters by cycling through that
 * digit's string in activeKeys, inserting at or overwriting the character at the cursor, and it
 * treats codes 18 and 16 as cursor moves and 20 or 35 as delete. handleKeyRelease finishes long
 * presses, update ends an idle tap sequence, and each text change goes through updateStatus, which
 * rewraps the text and relocates the caret. Presses and releases are expected in pairs, with
 * update called regularly between them.
 */
package com.lannolor.game;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextInput 
{
    /**
     * One string per digit key; repeated presses cycle through its characters, and its last
     * character, the digit itself, is what a long press enters.
     */
    private static StringBuffer[] multiTapKeys = new StringBuffer[] { new StringBuffer(" 0"), new StringBuffer(".,?!1"), new StringBuffer("ABC2"), new StringBuffer("DEF3"), new StringBuffer("GHI4"), new StringBuffer("JKL5"), new StringBuffer("MNO6"), new StringBuffer("PQRS7"), new StringBuffer("TUV8"), new StringBuffer("WXYZ9") };
    private static StringBuffer[] activeKeys;
    /**
     * Index of the last entered character, -1 before the first; a new character goes in at cursor
     * + 1.
     */
    private int cursor;
    private long lastKeyTime;
    /**
     * True between a press and its release; update ends a tap sequence only while this is false.
     */
    private boolean pending;
    private int lastKey;
    /**
     * Digit whose letters are being cycled, or -100 when there is none; tapIndex is the position
     * reached in that digit's string.
     */
    private int currentKey;
    private int tapIndex;
    private boolean editing;
    private String previousText;
    private String status;
    /**
     * Wrapped text from DialogBox.wrapText, rebuilt by updateStatus and walked by locateCursor.
     */
    private String[] lines;
    private int lineStart;
    private int caretX;
    private int caretY;
    /** The text typed so far. */
    public StringBuffer text;
    private int maxLength;
    private int x;
    private int y;
    private int width;
    private int height;
    /** Renderer mode: 1 for MIDP font, 2 for sprite font; the constructor always selects 1. */
    private int mode;
    private Font font;
    private SpriteFont spriteFont;
    
    static {
        StringBuffer[] lettersOnly = { new StringBuffer(""), new StringBuffer(".,?!"), new StringBuffer("ABC"), new StringBuffer("DEF"), new StringBuffer("GHI"), new StringBuffer("JKL"), new StringBuffer("MNO"), new StringBuffer("PQRS"), new StringBuffer("TUV"), new StringBuffer("WXYZ") };
        StringBuffer[] latinKeys = { new StringBuffer(" 0"), new StringBuffer(".,?!1"), new StringBuffer("ABC2"), new StringBuffer("DEF3"), new StringBuffer("GHI4"), new StringBuffer("JKL5"), new StringBuffer("MNO6"), new StringBuffer("PQRS7"), new StringBuffer("TUV8"), new StringBuffer("WXYZ9") };
        StringBuffer[] cyrillicKeys = { new StringBuffer(" 0"), new StringBuffer(".,?!1"),
                new StringBuffer("\u0410\u0411\u0412\u04132"), new StringBuffer("\u0414\u0415\u0416\u04173"),
                new StringBuffer("\u0418\u0419\u041a\u041b4"), new StringBuffer("\u041c\u041d\u041e\u041f5"),
                new StringBuffer("\u0420\u0421\u0422\u04236"), new StringBuffer("\u0424\u0425\u0426\u04277"),
                new StringBuffer("\u0428\u0429\u042a\u042b8"), new StringBuffer("\u042c\u042d\u042e\u042f9") };
        // getChar and the tap cycle length both read activeKeys, so this assignment selects the
        // multiTapKeys table.
        TextInput.activeKeys = TextInput.multiTapKeys;
    }
    
    public TextInput(final int x, final int y, final int width, final int height, final int maxLength, final Font font, final SpriteFont spriteFont) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.maxLength = maxLength;
        this.mode = 1;
        this.font = font;
        this.spriteFont = spriteFont;
        this.text = new StringBuffer();
        // -1 puts the cursor before the first character; -100 means no multi-tap key in progress.
        this.cursor = -1;
        this.currentKey = -100;
        this.updateStatus();
    }
    
    public final void reset() {
    }
    
    public final void paint(final Graphics g) {
        g.setColor(0);
        g.drawRect(this.x, this.y, this.width, this.height);
        g.setColor(0);
        this.drawText(g, this.text.toString(), this.x + 6, this.y + 2, Graphics.TOP | Graphics.LEFT, this.mode);
        g.setColor(-16777216);
    }
    
    public final void handleKey(final int key) {
        this.lastKey = key;
        this.editing = true;
        this.pending = true;
        this.lastKeyTime = System.currentTimeMillis();
        int digit;
        // Only key codes 48 to 57, the characters 0 to 9, count as digits.
        if ((digit = key - 48) >= 0 && digit <= 9) {
            // Pressing the same digit again replaces the current character with the next one: key
            // 2's string ABC2 has length 4, so presses give A, B, C and 2, and the fifth press
            // wraps back to A.
            if (this.currentKey == digit) {
                this.tapIndex = (this.tapIndex + 1) % TextInput.activeKeys[this.currentKey].length();
                if (this.cursor < 0) {
                    this.cursor = 0;
                }
                this.text.setCharAt(this.cursor, this.getChar(this.currentKey, this.tapIndex));
            }
            else {
                this.currentKey = digit;
                this.tapIndex = 0;
                // A new digit starts a new character: it is inserted after the cursor while the
                // text is below maxLength; otherwise it overwrites the character at the cursor, or
                // at index 0 when the cursor is -1. With maxLength 3, text ABC and cursor 2,
                // pressing 3 turns C into D.
                if (this.text.length() < this.maxLength) {
                    ++this.cursor;
                    this.text.insert(this.cursor, this.getChar(this.currentKey, this.tapIndex));
                }
                else if (this.cursor >= 0) {
                    this.text.setCharAt(this.cursor, this.getChar(this.currentKey, this.tapIndex));
                }
                else if (this.cursor == -1) {
                    this.text.setCharAt(0, this.getChar(this.currentKey, this.tapIndex));
                }
            }
            this.updateStatus();
            return;
        }
        // Non-digit codes: 35 and 20 delete the character at the cursor and step back, while 18
        // and 16 move the cursor within -1 to length - 1 without rewrapping; 18, 16 and 20 are
        // what Host.mapKeyCode returns for slots 0, 2 and 6.
        switch (key) {
            case 35:
            case 20: {
                if (this.cursor >= 0 && this.cursor < this.text.length()) {
                    this.text.deleteCharAt(this.cursor);
                    --this.cursor;
                    this.updateStatus();
                    break;
                }
                break;
            }
            case 18: {
                this.cursor = Math.max(-1, this.cursor - 1);
                this.locateCursor();
                break;
            }
            case 16: {
                this.cursor = Math.min(this.text.length() - 1, this.cursor + 1);
                this.locateCursor();
                break;
            }
        }
        // Any non-digit key, handled or not, ends the tap sequence, so the next digit starts a new
        // character.
        this.currentKey = -100;
        this.editing = false;
    }
    
    public final void handleKeyRelease(final int key) {
        final int digit = key - 48;
        if (this.pending) {
            // A release more than 1500 ms after its press counts as a long press.
            if (System.currentTimeMillis() - this.lastKeyTime > 1500L) {
                if (digit >= 0 && digit <= 9) {
                    // Uses currentKey's last character, which in multiTapKeys is the digit:
                    // holding 5 enters J on the press, then the release overwrites it with 5.
                    final char lastChar = this.getChar(this.currentKey, TextInput.activeKeys[this.currentKey].length() - 1);
                    if (this.currentKey == digit && this.cursor >= 0) {
                        this.text.setCharAt(this.cursor, lastChar);
                    }
                    else if (this.cursor >= 0) {
                        if (this.text.length() < this.maxLength) {
                            this.text.insert(++this.cursor, lastChar);
                        }
                        else {
                            this.text.setCharAt(this.cursor, lastChar);
                        }
                    }
                    this.currentKey = -100;
                    this.editing = false;
                    this.updateStatus();
                }
                else if (key == 20 || key == 35) {
                    // A long delete keeps only the last character: HELLO becomes O, with the
                    // cursor at 0.
                    this.text.delete(0, this.text.length() - 1);
                    this.cursor = 0;
                    this.updateStatus();
                }
            }
        }
        // Every release clears pending, which lets update end the sequence once a second has
        // passed.
        this.pending = false;
        this.lastKey = -1;
    }
    
    /**
     * key is a digit index and index must be less than that key's string length.
     */
    private char getChar(final int key, final int index) {
        return TextInput.activeKeys[key].charAt(index);
    }
    
    /**
     * Width of a character range: mode 2 asks the sprite font using the offsets alone, mode 1
     * measures chars with the MIDP font, and any other mode gives -1.
     */
    private int measureText(final char[] chars, final int offset, final int length, final int mode) {
        switch (mode) {
            case 2: {
                return this.spriteFont.measureRange(offset, offset + length);
            }
            case 1: {
                return this.font.charsWidth(chars, offset, length);
            }
            default: {
                return -1;
            }
        }
    }
    
    private void drawText(final Graphics graphics, final String s, final int x, final int y, final int anchor, final int mode) {
        if (mode == 2) {
            this.spriteFont.drawText(graphics, s, x, y, anchor);
            return;
        }
        graphics.setColor(0);
        graphics.setFont(this.font);
        // Adding the font height minus its baseline position shifts the top-anchored string down
        // by the font's descent.
        graphics.drawString(s, x, y + this.font.getHeight() - this.font.getBaselinePosition(), anchor);
    }
    
    /**
     * Ends a pending multi-tap character once a second has passed since its key was released, so
     * the next press of the same key starts a new character.
     */
    public final void update() {
        // The one-second wait is measured from lastKeyTime, which handleKey sets on the press.
        if (!this.pending && this.currentKey >= 0 && System.currentTimeMillis() - this.lastKeyTime > 1000L) {
            this.currentKey = -100;
            this.editing = false;
        }
    }
    
    private void updateStatus() {
        // Status is the remaining capacity followed by :0, so maxLength 10 with 3 characters gives
        // 7:0.
        this.status = new String(new StringBuffer().append(this.maxLength - this.text.length()).append(":").append(0).toString());
        // The wrapping width leaves 6 pixels on each side, matching the x + 6 text offset in paint
        // and the 6 added to caretX.
        this.lines = DialogBox.wrapText(this.text.toString(), this.width - 12, this.font);
        if (this.currentKey >= 0) {
            this.previousText = TextInput.activeKeys[this.currentKey].toString();
        }
        this.locateCursor();
    }
    
    private void locateCursor() {
        int length = 0;
        this.caretX = 0;
        this.caretY = 0;
        for (int line = 0; line < this.lines.length; line++) {
            if (length + this.lines[line].length() > this.cursor) {
                final int offset = this.cursor - length;
                // A newline right at the cursor moves the caret to the start of the next line.
                if (offset > 0 && this.lines[line].length() > offset && this.lines[line].charAt(offset) == '\n') {
                    this.caretX = 6;
                    ++line;
                }
                else {
                    this.caretX = 6 + this.measureText(this.lines[line].toCharArray(), 0, Math.min(offset + 1, this.lines[line].length()), this.mode);
                }
                this.lineStart = Math.max(0, line + 1);
                this.caretY = 0;
                return;
            }
            length += this.lines[line].length();
        }
    }
}
