package com.lannolor.game;

import javax.microedition.lcdui.Graphics;

/**
 * Horizontal layout container for UI components in this game.
 *
 * <p>Each row stores a fixed set of {@link Component} children and paints them
 * left-to-right inside a clipped rectangle. Child components with a percentage
 * in the {@code 1..100} range are resized against the declared row width, while
 * every child is stretched to the row height when the row is resized.</p>
 */
public final class ComponentRow {
   /** Left edge in absolute device pixels. */
   private int originX;

   /** Top edge in absolute device pixels. */
   private int originY;

   /** Row width in pixels. */
   private int width;

   /** Row height in pixels, normally derived from the tallest child. */
   private int height;

   /** Child components painted in row order from left to right. */
   private Component[] children;

   /** Dialog box that contains this row. */
   public DialogBox panel;

   /**
    * Builds a row from child components.
    *
    * @param width row width in pixels
    * @param children components in left-to-right order
    */
   public ComponentRow(int width, Component[] children) {
      this.width = width;
      this.children = children;

      int maxHeight = 0;

      for(int i = 0; i < this.children.length; ++i) {
         // Width becomes a truncated share of the row. For example, 240 × 33 / 100 = 79.
         if (this.children[i].getPercent() > 0 && this.children[i].getPercent() <= 100) {
            this.children[i].setSize(width * this.children[i].getPercent() / 100, -1);
         }

         // Read after the width resize because resizing can rewrap a TextLabel and make it taller.
         if (this.children[i].getHeight() > maxHeight) {
            maxHeight = this.children[i].getHeight();
         }

         // TextLabel.setValue dereferences this link, so a label must be placed in a row before
         // its value is set.
         this.children[i].parent = this;
      }

      // Stretches every child to the tallest height. If every child is 0 high, the row height
      // stays at its initial 0.
      this.setSize(width, maxHeight);
   }

   /** @return left edge in absolute device pixels */
   public final int getOriginX() {
      return this.originX;
   }

   /** @return top edge in absolute device pixels */
   public final int getOriginY() {
      return this.originY;
   }

   /** @return width in pixels */
   public final int getWidth() {
      return this.width;
   }

   /** @return height in pixels */
   public final int getHeight() {
      return this.height;
   }

   /**
    * Changes the requested row size.
    *
    * <p>Children get the same {@code height}.</p>
    *
    * @param width new width in pixels, or a non-positive value to keep the current width
    * @param height new height in pixels, or a non-positive value to keep the current height
    */
   public final void setSize(int width, int height) {
      if (width > 0) this.width = width;
      if (height > 0) this.height = height;

      for(int i = 0; i < this.children.length; ++i) {
         // A width of -1 keeps each child's own width. Only the height is forced to the row's
         // height.
         this.children[i].setSize(-1, this.height);
      }

   }

   /** Moves the row without changing its size. */
   public final void setOrigin(int x, int y) {
      this.originX = x;
      this.originY = y;
   }

   /** Shows or hides every child component in the row. */
   public final void setVisible(boolean visible) {
      for(int i = 0; i < this.children.length; ++i) {
         this.children[i].setVisible(visible);
      }

   }

   /** @return backing child array; callers must not reorder it */
   public final Component[] getChildren() {
      return this.children;
   }

   /** @return child component at an absolute row index */
   public final Component getChild(int index) {
      return this.children[index];
   }

   /**
    * Updates all child components.
    */
   public final void update() {
      for(int i = 0; i < this.children.length; ++i) {
         this.children[i].update();
      }

   }

   /**
    * Paints all children from left to right.
    *
    * <p>The graphics clip is constrained to this row during child rendering and
    * restored afterward. The accumulated child width is used as the x position
    * for the next child.</p>
    */
   public final void paint(Graphics g) {
      int oldClipX = g.getClipX();
      int oldClipY = g.getClipY();
      int oldClipWidth = g.getClipWidth();
      int oldClipHeight = g.getClipHeight();
      // Restrict child drawing to the row's bounds.
      g.clipRect(this.originX, this.originY, this.width + 1, this.height + 1);
      int x = this.originX;

      for(int i = 0; i < this.children.length; ++i) {
         // Positions are assigned just before each child paints, so they are only meaningful after
         // the row's first paint.
         this.children[i].setPosition(x, this.originY);
         this.children[i].paint(g);
         // Children pack left to right by width. Hidden children are still painted and still take
         // up space.
         x += this.children[i].getWidth();
      }

      // Restores the caller's clip so later drawing is not confined to this row.
      g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
   }
}
