/*
 * Draws strings from a fixed-width glyph sheet, one sprite frame per character, with an optional
 * second sheet for characters that GameUtil.mapExtraGlyph maps to a frame. The constructor takes
 * the glyph height and per-character advance from the main sheet. measureWidth and drawText use
 * the same advance, so anchoring and pen movement agree. drawText folds lowercase to uppercase,
 * picks a sheet and frame for each character, and falls back to frame 10 of the main sheet when no
 * usable frame exists.
 */
package com.game.maze;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class BitmapFont {
    private Sprite mainGlyphs;
    private Sprite extraGlyphs;
    public int spacing;
    private int charHeight;
    private int charWidth;

    public BitmapFont(final int fontIndex, final int extraSpriteId, final int spacing) {
        this.mainGlyphs = GameUtil.loadSprite(29);
        if (extraSpriteId >= 0) {
            this.extraGlyphs = GameUtil.loadSprite(extraSpriteId);
        }
        this.spacing = spacing;
        this.charHeight = this.mainGlyphs.getHeight();
        // charWidth already includes spacing once, and the advance used elsewhere adds it again.
        this.charWidth = this.mainGlyphs.getWidth() + spacing;
    }

    public final int measureWidth(final String s) {
        return this.measureCharRange(0, s.length());
    }

    public final int measureCharRange(final int start, final int end) {
        // Each character advances charWidth + spacing; with a 6-pixel sheet and spacing 1,
        // charWidth is 7 and three characters measure 3 * 8 = 24, the same step drawText takes per
        // glyph.
        return (end - start) * (this.charWidth + this.spacing);
    }

    public final int getGlyphWidth() {
        return this.charWidth;
    }

    public final int getGlyphHeight() {
        return this.charHeight;
    }

    public final void drawText(final Graphics g, final String s, int x, int y, final int anchor) {
        Sprite sprite = null;
        final int measureWidth = this.measureWidth(s);
        // Bits are the Graphics TOP (0x10), VCENTER (0x2) and BASELINE (0x40) anchors; BASELINE is
        // treated as the glyph bottom, and with none of them set y stays the top.
        if ((anchor & 0x10) == 0x0) {
            if ((anchor & 0x2) != 0x0) {
                y -= this.charHeight >> 1;
            }
            else if ((anchor & 0x40) != 0x0) {
                y -= this.charHeight;
            }
        }
        // LEFT (0x4) keeps x; HCENTER shifts left by half the measured width and RIGHT by all of
        // it, so "ABC" (24 wide) centred at 60 starts at 48.
        if ((anchor & 0x4) == 0x0) {
            if ((anchor & 0x1) != 0x0) {
                x -= measureWidth >> 1;
            }
            else if ((anchor & 0x8) != 0x0) {
                x -= measureWidth;
            }
        }
        for (int i = 0; i < s.length(); ++i) {
            int frame;
            // Codes 97–122 ('a'–'z') drop by 32 so lowercase shares the uppercase glyphs.
            if ((frame = s.charAt(i)) >= 97 && frame <= 122) {
                frame -= 32;
            }
            int minFrame;
            int offsetY;
            // Codes 32–90 (space through 'Z') become frames 0–58 of the main sheet.
            if (frame >= 32 && frame <= 90) {
                frame -= 32;
                sprite = this.mainGlyphs;
                minFrame = 0;
                offsetY = 0;
            }
            else if ((frame = GameUtil.mapExtraGlyph(frame)) >= 0) {
                minFrame = 0;
                sprite = this.extraGlyphs;
                // Extra-sheet glyphs draw one pixel higher than main-sheet glyphs.
                offsetY = -1;
            }
            else {
                // Under the mapping above, frame 10 is the glyph for '*'. It also replaces any
                // frame the chosen sheet lacks, and the extra sheet when none was loaded.
                frame = 10;
                sprite = this.mainGlyphs;
                minFrame = 0;
                offsetY = 0;
            }
            if (sprite == null || frame < minFrame || frame >= sprite.getFrameSequenceLength()) {
                sprite = this.mainGlyphs;
                frame = 10;
            }
            sprite.setFrame(frame);
            sprite.setPosition(x, offsetY + y);
            sprite.paint(g);
            x += this.charWidth + this.spacing;
        }
    }
}
