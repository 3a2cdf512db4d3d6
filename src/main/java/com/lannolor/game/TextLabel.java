package com.lannolor.game;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Single- or multi-line label component for UI panels in this game.
 *
 * <p>The component can render through either a standard MIDP {@link Font} or
 * the project's compact {@link SpriteFont} renderer. {@link #setSize(int, int)}
 * wraps the stored text to the current component width. Text equal to
 * {@link BoardGame#savedData} is drawn as a horizontally scrolling line.</p>
 */
public final class TextLabel extends Component {
   /** Current display lines after text wrapping. */
   private String[] lines;

   /** Unused; always zero. */
   private int anchor;

   /** Unused; always zero. */
   private int index;

   /** Renderer mode: 1 for MIDP font, 2 for sprite font; the constructor always selects 1. */
   private int mode;

   /** MIDP font used when the label is font-backed. */
   private Font font;

   /** Sprite font used when the label is sprite-font-backed. */
   private SpriteFont spriteFont;

   /** Extra space between consecutive wrapped lines. */
   private int lineGap;

   /** Text color for visible labels. */
   private int textColor = 0xFF000000;

   /** Text color for hidden labels. */
   private int dimColor = 0xFFC0C0C0;

   /** Vertical text offset computed from alignment. */
   private int topOffset;

   /** Horizontal text offset computed from alignment. */
   private int leftOffset;

   /** Pixel width of the widest wrapped line. */
   private int lineWidth;

   /** Current offset inside the scrolling dynamic-label buffer. */
   private int scrollOffset;

   /** Accumulated elapsed milliseconds since the last scroll step. */
   private long elapsedMs;

   /** System time used to calculate {@link #elapsedMs}. */
   private long lastTickMs;

   /** Visual gap inserted between a scrolling text and its next repetition. */
   private static String scrollGap = "   ";

   /** Repeated scrolling text, built as {@code value + gap}. */
   private String scrollText;

   /**
    * Creates a text label in full-width mode.
    *
    * @param text source text; {@link BoardGame#savedData} creates a dynamic scrolling label
    * @param mode requested renderer mode; always replaced by font rendering
    * @param font font used in font mode
    * @param sprFont sprite font used in sprite-font mode
    * @param anchor unused
    */
   public TextLabel(String text, int mode, Font font, SpriteFont sprFont, int anchor) {
      super(100);
      this.lines = new String[]{text};
      this.mode = mode;
      // Overwrites the argument, so the MIDP font branch always runs and spriteFont stays null.
      this.mode = 1;
      switch(this.mode) {
      case 1:
         this.font = font;
         break;
      case 2:
         this.spriteFont = sprFont;
      }

      this.anchor = 0;
      this.index = 0;
      this.lineGap = 1;
      this.scrollOffset = 0;
      this.lastTickMs = System.currentTimeMillis();
      this.elapsedMs = 0L;
      // Prepared here so paint has text to draw before the first scroll step in update.
      this.scrollText = BoardGame.savedData + scrollGap;
   }

   /**
    * Paints the label with a clip rectangle matching its allocated component bounds.
    *
    * <p>Dynamic scrolling labels use a horizontally inset viewport.</p>
    */
   public final void paint(Graphics g) {
      int oldClipX = g.getClipX();
      int oldClipY = g.getClipY();
      int oldClipWidth = g.getClipWidth();
      int oldClipHeight = g.getClipHeight();
      // A dynamic first line skips this outer clip. The per-line clip below sets the inset
      // viewport instead.
      if (!isDynamic(this.lines[0])) g.clipRect(this.getPosX(), this.getPosY(), this.getWidth(), this.getHeight());
      int x = this.getPosX() + this.leftOffset;
      int y = this.getPosY() + this.topOffset;
      g.setFont(this.font);

      for(int i = 0; i < this.lines.length; ++i) {
         if (isDynamic(this.lines[i])) {
            // Insets both sides by the first entry of GameCanvas.spriteSizes[107] plus 5. For example,
            // 10 + 5 = 15 px each side, which leaves the width minus 30.
            int inset = GameCanvas.spriteSizes[107][0] + 5;
            g.clipRect(this.getPosX() + inset, this.getPosY(), this.getWidth() - inset * 2, this.getHeight());
         } else {
            g.clipRect(this.getPosX(), this.getPosY(), this.getWidth(), this.getHeight());
         }

         switch(this.mode) {
         case 1:
            if (this.isVisible()) {
               g.setColor(this.textColor);
            } else {
               g.setColor(this.dimColor);
            }

            if (isDynamic(this.lines[i])) {
               int inset = GameCanvas.spriteSizes[107][0] + 5;
               // Text that fits uses the label's alignment. Longer text is pinned to the inset's
               // left edge so the rotation done in update shows.
               if (this.measure(this.scrollText) < g.getClipWidth()) {
                  g.drawString(this.scrollText, x, y, Graphics.TOP | this.getAlign() & 13);
               } else {
                  g.drawString(this.scrollText, this.getPosX() + inset, y, Graphics.TOP | Graphics.LEFT);
               }
            } else {
               g.drawString(this.lines[i].trim(), x, y, Graphics.TOP | this.getAlign() & 13);
            }
            break;
         case 2:
            this.spriteFont.drawText(g, this.lines[i].trim(), x, y, Graphics.TOP | this.getAlign() & 13);
         }

         y += this.getLineHeight() + this.lineGap;
         // Resets the clip per line because clipRect intersects. Without this, each line's clip
         // would narrow the next one.
         g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
      }

      g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
   }

   /**
    * Aligns wrapped text with a componentwise x/y mask.
    *
    * <p>Bit {@code 0x1} centers horizontally, {@code 0x8} right-aligns, 
    * {@code 0x2} centers vertically and {@code 0x40} bottom-aligns.</p>
    */
   public final void setAlign(int align) {
      super.setAlign(align);
      // Default 2 px margin on both axes when no centring or far-edge bit is set.
      this.topOffset = this.leftOffset = 2;
      if ((this.getAlign() & 1) != 0) {
         this.leftOffset = this.getWidth() >> 1;
      } else if ((this.getAlign() & 8) != 0) {
         this.leftOffset = this.getWidth() - 2;
      }

      if ((this.getAlign() & 2) != 0) {
         // Subtraction binds before the shift. With height 40 and 2 lines of 12 + 1, the offset is
         // (40 - 26) >> 1 = 7.
         this.topOffset = this.getHeight() - this.lines.length * (this.getLineHeight() + this.lineGap) >> 1;
      } else if ((this.getAlign() & 64) != 0) {
         this.topOffset = this.getHeight() - 2 - this.lines.length * (this.getLineHeight() + this.lineGap);
      }

   }

   /**
    * Resizes and rewraps stored source text.
    *
    * <p>The component height can grow to accommodate wrapped lines. Dynamic
    * scrolling labels rebuild their scrolling text with {@link #scrollGap}.</p>
    */
   public final void setSize(int width, int height) {
      int oldWidth = this.getWidth();
      int oldHeight = this.getHeight();
      super.setSize(width, height);
      String text = join(this.lines);
      // A width of 1000 keeps the dynamic text on one line regardless of component width.
      if (isDynamic(this.lines[0])) {
         this.lines = DialogBox.wrapText(text, 1000, GameCanvas.font);
         this.scrollText = BoardGame.savedData + scrollGap;
      }

      // Rewraps only if the width changed, the height shrank, or the joined text no longer fits.
      if (oldWidth != this.getWidth() || oldHeight > this.getHeight() || this.measure(text) >= this.getWidth()) {
         if (!isDynamic(this.lines[0])) {
            int maxWidth = this.getWidth();
            String[] result;
            switch(this.mode) {
            case 1:
               result = DialogBox.wrapText(text, maxWidth, this.font);
               break;
            case 2:
               result = DialogBox.wrapText(text, maxWidth, this.spriteFont);
               break;
            default:
               result = null;
            }

            this.lines = result;
         }

         // Height only grows here, to the lines plus 4 px. For example, 3 lines × 13 gives 43.
         if (oldHeight < this.lines.length * (this.getLineHeight() + this.lineGap)) {
            super.setSize(-1, this.lines.length * (this.getLineHeight() + this.lineGap) + 4);
         }
      }

      // Offsets depend on the size and line count, so they are recomputed after every resize.
      this.setAlign(this.getAlign());
      this.lineWidth = this.measure(this.lines[0]);

      for(int i = 1; i < this.lines.length; ++i) {
         if (this.lineWidth < this.measure(this.lines[i])) {
            this.lineWidth = this.measure(this.lines[i]);
         }
      }
   }

   public final void update() {
      // Only dynamic labels wider than the inset viewport scroll. lastTickMs advances only here,
      // so time spent ineligible counts toward the next step.
      if (isDynamic(this.lines[0]) && this.measure(this.lines[0]) >= this.getWidth() - 2 * (GameCanvas.spriteSizes[107][0] + 5)) {
         long now = System.currentTimeMillis();
         this.elapsedMs += now - this.lastTickMs;
         this.lastTickMs = now;
         if (this.elapsedMs > 300L) {
            String cycle = this.lines[0] + scrollGap;
            this.elapsedMs = 0L;
            // One character of rotation per step of more than 300 ms. With cycle "ABC   " and
            // offset 2, the shown text is "C   AB". The three-space gap keeps the modulus
            // non-zero.
            this.scrollOffset = (this.scrollOffset + 1) % cycle.length();
            this.scrollText = cycle.substring(this.scrollOffset);
            this.scrollText = this.scrollText + cycle.substring(0, this.scrollOffset);
         }
      }
   }

   private int measure(String text) {
      switch(this.mode) {
      case 1:
         return this.font.stringWidth(text);
      case 2:
         return this.spriteFont.measure(text);
      default:
         return 0;
      }
   }

   private int getLineHeight() {
      switch(this.mode) {
      case 1:
         return this.font.getHeight();
      case 2:
         return this.spriteFont.getGlyphHeight();
      default:
         return 0;
      }
   }

   /**
    * Concatenates with no separator. Rewrapping works from this joined text.
    */
   private static String join(String[] lines) {
      StringBuffer builder = new StringBuffer("");

      for(int i = 0; i < lines.length; ++i) {
         builder.append(lines[i]);
      }

      return builder.toString();
   }

   public final void setValue(Object value) {
      this.lines = new String[]{(String)value};
      // Replacing the text with one line and resizing at the current width forces a rewrap.
      this.setSize(this.getWidth(), -1);
      // A label that grows taller than its row enlarges the row and then relayouts the panel. This
      // needs both parent and parent.panel to be set.
      if (this.getHeight() > this.parent.getHeight()) {
         this.parent.setSize(-1, this.getHeight());
         this.parent.panel.setSize(-1, -1);
      }

   }

   /** @return source text joined without wrapping */
   public final String toString() {
      return join(this.lines);
   }

   /**
    * A line is dynamic when it, or its part before the first newline, equals BoardGame.savedData.
    */
   private static boolean isDynamic(String string) {
      int newLine;
      if ((newLine = string.indexOf("\n")) >= 0) {
         return string.substring(0, newLine).equals(BoardGame.savedData);
      } else {
         return string.equals(BoardGame.savedData);
      }
   }
}
