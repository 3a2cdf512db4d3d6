package com.lannolor.game;

import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Menu and text box of this game.
 *
 * <p>The box holds content rows, an optional title row above them and an
 * optional footer row below them. The content rows are stacked top to bottom
 * inside the content area (the box minus its margin, title and footer) and
 * scroll vertically. Row origins are kept unscrolled; {@link #scrollY} shifts
 * them when painting. Callers draw the frame themselves.</p>
 */
public final class DialogBox {
   /** Left edge in absolute device pixels. */
   private int x;

   /** Top edge in absolute device pixels. */
   private int y;

   /** Box width in pixels. */
   private int width;

   /** Box height in pixels. */
   private int height;

   /** Inner padding between the box edge and the content rows. */
   private int margin;

   /** Title row spanning the box width, or null. */
   private ComponentRow title;

   /** Footer row spanning the box width, or null. */
   private ComponentRow footer;

   /** Content rows; never null. */
   private ComponentRow[] rows = new ComponentRow[0];

   /** Focused content row. */
   private int focus;

   /** Whether content shorter than the content area is centred vertically. */
   private boolean centered;

   /** Pixels scrolled per key when the focus cannot move; one text line. */
   private int step = 10;

   /** Vertical scroll of the content, zero or negative. */
   public int scrollY;

   /** Creates an empty box of the given outer size. */
   public DialogBox(int width, int height) {
      this.width = width;
      this.height = height;
   }

   public final void setMargin(int margin) {
      this.margin = margin;
      this.layout();
   }

   public final void setPosition(int x, int y) {
      this.x = x;
      this.y = y;
      this.layout();
   }

   /** Non-positive values keep that dimension; the rows are laid out again either way. */
   public final void setSize(int width, int height) {
      if (width > 0) this.width = width;
      if (height > 0) this.height = height;
      this.layout();
   }

   public final int getX() {
      return this.x;
   }

   public final int getY() {
      return this.y;
   }

   public final int getWidth() {
      return this.width;
   }

   public final int getHeight() {
      return this.height;
   }

   public final int getContentX() {
      return this.x + this.margin;
   }

   public final int getContentY() {
      return this.y + this.margin + (this.title != null ? this.title.getHeight() : 0);
   }

   public final int getContentWidth() {
      return this.width - 2 * this.margin;
   }

   public final int getContentHeight() {
      return this.y + this.height - this.margin - (this.footer != null ? this.footer.getHeight() : 0) - this.getContentY();
   }

   /** This box has a single layout, rows stacked top to bottom. */
   public final void setLayout(int layout) {
   }

   /** Centres content that is shorter than the content area vertically. */
   public final void setCentered(boolean centered) {
      this.centered = centered;
      this.layout();
   }

   /** One content row of one label per item, and a title row when a title is given. */
   public final void setItems(String[] items, String title, int mode, Font f, SpriteFont sf, int align) {
      this.title = null;
      if (title != null) {
         TextLabel heading = new TextLabel(title, mode, f, sf, 100);
         heading.setAlign(1);
         this.setTitle(new ComponentRow(this.width, new Component[]{heading}));
      }

      ComponentRow[] rows = new ComponentRow[items.length];

      for(int i = 0; i < items.length; ++i) {
         Component[] label = new Component[]{new TextLabel(items[i], mode, f, sf, 100)};
         label[0].setAlign(align);
         rows[i] = new ComponentRow(this.getContentWidth(), label);
      }

      this.step = f.getHeight() + 1;
      this.setRows(rows, 3);
   }

   /** One wrapped text row; up and down scroll it. */
   public final void setText(String text, String title, int mode, Font f, SpriteFont sf, int align) {
      this.setItems(new String[]{text}, title, mode, f, sf, align);
   }

   /** Installs the content rows, focuses row 0 and scrolls to the top; the layout argument is not used. */
   public final void setRows(ComponentRow[] rows, int layout) {
      this.rows = rows;
      this.focus = 0;
      this.scrollY = 0;

      for(int i = 0; i < rows.length; ++i) {
         rows[i].panel = this;
      }

      this.layout();
   }

   public final ComponentRow[] getRows() {
      return this.rows;
   }

   public final ComponentRow getRow(int index) {
      return this.rows[index];
   }

   /** Sets the footer row; a second call replaces it. */
   public final void setFooter(ComponentRow row) {
      this.footer = row;
      row.panel = this;
      this.layout();
   }

   public final void setTitle(ComponentRow row) {
      this.title = row;
      row.panel = this;
      this.layout();
   }

   /** A disabled row is drawn dim and skipped by the focus. */
   public final void setRowEnabled(int index, boolean enabled) {
      this.rows[index].setVisible(enabled);
   }

   /** Focuses a row and scrolls it into view, its top first. */
   public final void setFocus(int index) {
      this.focus = index;
      if (index < this.rows.length) {
         int top = this.rows[index].getOriginY() - this.getContentY();
         if (top + this.rows[index].getHeight() + this.scrollY > this.getContentHeight()) {
            this.scrollY = this.getContentHeight() - top - this.rows[index].getHeight();
         }

         if (top + this.scrollY < 0) this.scrollY = -top;
      }
   }

   public final int getSelectedIndex() {
      return this.focus;
   }

   /** @return the focused item's text as given */
   public final String getSelectedText() {
      return this.rows[this.focus].getChild(0).toString();
   }

   /** Keys 15 and 50 go up, 17 and 56 down. */
   public final void handleKey(int key) {
      if (key == 15 || key == 50) {
         this.scrollUp();
      } else if (key == 17 || key == 56) {
         this.scrollDown();
      }
   }

   public final void scrollUp() {
      this.move(-1);
   }

   public final void scrollDown() {
      this.move(1);
   }

   /** Moves the focus to the next enabled row, or scrolls a line when there is none. */
   private void move(int dir) {
      int i = this.focus + dir;

      while(i >= 0 && i < this.rows.length && !this.rows[i].getChild(0).isVisible()) {
         i += dir;
      }

      if (i >= 0 && i < this.rows.length) {
         this.setFocus(i);
      } else {
         this.scrollY = Math.min(0, Math.max(this.getContentHeight() - this.getContentBottom(), this.scrollY - dir * this.step));
      }
   }

   /** @return true when the content is scrolled to its end, or fits */
   public final boolean isFinished() {
      return this.getContentBottom() + this.scrollY <= this.getContentHeight();
   }

   /** @return true when the content is taller than the content area */
   public final boolean isScrollable() {
      return this.getContentBottom() > this.getContentHeight();
   }

   /** @return bottom of the last content row, relative to the content area */
   private int getContentBottom() {
      return this.rows.length == 0 ? 0 : this.rows[this.rows.length - 1].getOriginY() + this.rows[this.rows.length - 1].getHeight() - this.getContentY();
   }

   /** Places the title, the content rows and the footer. */
   private void layout() {
      if (this.title != null) this.title.setOrigin(this.x, this.y + this.margin);
      if (this.footer != null) this.footer.setOrigin(this.x, this.getContentY() + this.getContentHeight());
      int total = 0;

      for(int i = 0; i < this.rows.length; ++i) {
         total += this.rows[i].getHeight();
      }

      int rowY = this.getContentY();
      if (this.centered && total < this.getContentHeight()) rowY += (this.getContentHeight() - total) / 2;

      for(int i = 0; i < this.rows.length; ++i) {
         this.rows[i].setOrigin(this.getContentX(), rowY);
         rowY += this.rows[i].getHeight();
      }
   }

   /** Forwards the per-frame update to every row. */
   public final void update() {
      if (this.title != null) this.title.update();

      for(int i = 0; i < this.rows.length; ++i) {
         this.rows[i].update();
      }

      if (this.footer != null) this.footer.update();
   }

   /**
    * Paints the title, the content rows clipped to the content area and
    * scrolled, a frame around the focused row of a menu, and the footer.
    */
   public final void paint(Graphics g) {
      if (this.title != null) this.title.paint(g);
      int oldClipX = g.getClipX();
      int oldClipY = g.getClipY();
      int oldClipWidth = g.getClipWidth();
      int oldClipHeight = g.getClipHeight();
      g.clipRect(this.getContentX(), this.getContentY(), this.getContentWidth() + 1, this.getContentHeight() + 1);
      g.translate(0, this.scrollY);

      for(int i = 0; i < this.rows.length; ++i) {
         this.rows[i].paint(g);
      }

      // The same frame GameCanvas draws around the player's row of the ranks ladder.
      if (this.rows.length > 1 && this.focus < this.rows.length) {
         ComponentRow row = this.rows[this.focus];
         g.setColor(9659137);
         g.drawRect(row.getOriginX(), row.getOriginY() - 2, row.getWidth(), row.getHeight());
      }

      g.translate(0, -this.scrollY);
      g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
      if (this.footer != null) this.footer.paint(g);
   }

   /** Lines of a text that fit the width in a MIDP font (see {@link #wrap}). */
   public static String[] wrapText(String text, int maxWidth, Font font) {
      return wrap(text, maxWidth, font, null);
   }

   /** Lines of a text that fit the width in a sprite font; the lines leave out their '\n'. */
   public static String[] wrapText(String text, int maxWidth, SpriteFont font) {
      return wrap(text, maxWidth, null, font);
   }

   /**
    * Breaks a text at spaces and at '\n', and splits a word longer than the
    * width. Each line keeps its separator, so the lines join back to the text.
    * Always returns at least one line.
    */
   private static String[] wrap(String text, int maxWidth, Font font, SpriteFont sprFont) {
      if (maxWidth <= 0) return new String[]{text};
      Vector lines = new Vector();
      int length = text.length();
      int start = 0;

      while(start < length) {
         int end = start;
         int lineEnd = start;

         while(end < length) {
            int wordEnd = end;

            while(wordEnd < length && text.charAt(wordEnd) != ' ' && text.charAt(wordEnd) != '\n') {
               ++wordEnd;
            }

            if (measure(text.substring(start, wordEnd), font, sprFont) > maxWidth) {
               if (end == start) {
                  // A word wider than the line: as many characters as fit, at least one.
                  end = start + 1;

                  while(end < wordEnd && measure(text.substring(start, end + 1), font, sprFont) <= maxWidth) {
                     ++end;
                  }

                  lineEnd = end;
               }
               break;
            }

            end = wordEnd < length ? wordEnd + 1 : wordEnd;
            lineEnd = end;
            if (wordEnd < length && text.charAt(wordEnd) == '\n') {
               if (sprFont != null) lineEnd = wordEnd;
               break;
            }
         }

         lines.addElement(text.substring(start, lineEnd));
         start = end;
      }

      if (lines.size() == 0) lines.addElement(text);
      String[] result = new String[lines.size()];
      lines.copyInto(result);
      return result;
   }

   private static int measure(String text, Font font, SpriteFont sprFont) {
      return font != null ? font.stringWidth(text) : sprFont.measure(text);
   }
}
