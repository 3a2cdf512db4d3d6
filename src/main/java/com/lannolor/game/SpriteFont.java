package com.lannolor.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * Compact bitmap-sprite font for short status text.
 *
 * <p>Renders characters as frames of a font sprite sheet, advancing by the
 * sprite width plus configurable inter-character spacing.</p>
 *
 * <p>Lowercase characters are converted to uppercase. Characters outside the
 * supported range are drawn with frame 10.</p>
 */
public final class SpriteFont {
   /** Sprite sheet whose frames are drawn for every glyph. */
   private Sprite fallbackSprite = GameCanvas.createSprite(4);

   /** Optional glyph sheet; loaded but not used for drawing. */
   private Sprite glyphSprite;

   /** Additional spacing between glyphs in pixels. */
   public int spacing;

   /** Fixed line height derived from the glyph sprite. */
   private int glyphHeight;

   /** Sprite width plus spacing. */
   private int advance;

   /**
    * Creates the font from cached sprites.
    *
    * @param fontId unused
    * @param spriteId glyph sheet id to load, or a negative value to load none
    * @param spacing horizontal spacing between glyphs
    */
   public SpriteFont(int fontId, int spriteId, int spacing) {
      // Loaded only for a non-negative id. Drawing and metrics always use fallbackSprite.
      if (spriteId >= 0) this.glyphSprite = GameCanvas.createSprite(spriteId);
      this.spacing = spacing;
      this.glyphHeight = this.fallbackSprite.getHeight();
      // Spacing is counted here once and added again per glyph in measureRange and drawText. With
      // a sprite 6 px wide and spacing 1, advance is 7 and each glyph steps 8 px.
      this.advance = this.fallbackSprite.getWidth() + spacing;
   }

   /** @return rendered width of the text */
   public final int measure(String text) {
      return this.measureRange(0, text.length());
   }

   /** @return rendered width for the specified character range */
   public final int measureRange(int first, int last) {
      // Matches the per-glyph step in drawText, so centring by half this width lines up. For
      // example, 5 chars × (7 + 1) = 40 px.
      return (last - first) * (this.advance + this.spacing);
   }

   /** @return sprite width plus spacing */
   public final int getAdvance() {
      return this.advance;
   }

   /** @return fixed rendered line height in pixels */
   public final int getGlyphHeight() {
      return this.glyphHeight;
   }

   /**
    * Draws text using the low anchor flag convention.
    *
    * <p>The anchor flags mimic a small subset of {@link Graphics} alignment.</p>
    */
   public final void drawText(Graphics g, String text, int x, int y, int anchor) {
      int width = this.measure(text);
      // Bit 16 leaves y unchanged. Otherwise bit 2 raises the text by half the glyph height and
      // bit 64 by the full height.
      if ((anchor & 16) == 0) {
         if ((anchor & 2) != 0) {
            y -= this.glyphHeight >> 1;
         } else if ((anchor & 64) != 0) {
            y -= this.glyphHeight;
         }
      }

      // Bit 4 leaves x unchanged. Otherwise bit 1 centres on x and bit 8 ends the text at x.
      if ((anchor & 4) == 0) {
         if ((anchor & 1) != 0) {
            x -= width >> 1;
         } else if ((anchor & 8) != 0) {
            x -= width;
         }
      }

      for(int i = 0; i < text.length(); ++i) {
         int glyph;
         // Codes 97..122 fold to uppercase by subtracting 32.
         if ((glyph = text.charAt(i)) >= 97 && glyph <= 122) {
            glyph -= 32;
         }

         Sprite sprite;
         // Codes 32..90 map to frames 0..58. Every other character uses frame 10, so the sheet
         // needs at least 11 frames or setFrame throws.
         if (glyph >= 32 && glyph <= 90) {
            glyph -= 32;
            sprite = this.fallbackSprite;
         } else {
            glyph = 10;
            sprite = this.fallbackSprite;
         }

         if (glyph < 0 || glyph >= sprite.getFrameSequenceLength()) {
            sprite = this.fallbackSprite;
            glyph = 10;
         }

         sprite.setFrame(glyph);
         sprite.setPosition(x, y);
         sprite.paint(g);
         x += this.advance + this.spacing;
      }

   }
}
