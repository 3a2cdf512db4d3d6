package com.lannolor.game;

import javax.microedition.lcdui.Graphics;

/**
 * Base UI widget in this game's tiny component model.
 *
 * <p>This class provides the standard bookkeeping shared by the UI components
 * in this game: preferred width as a percentage of the parent row, alignment,
 * explicit size, visibility, and the absolute position assigned during paint.
 * Concrete components implement {@link #paint(Graphics)}, {@link #update()},
 * and {@link #setValue(Object)}.</p>
 */
public abstract class Component {
   /** Left edge assigned during the most recent paint call. */
   private int posX;

   /** Top edge assigned during the most recent paint call. */
   private int posY;

   /** Current component width in pixels. */
   private int width;

   /** Current component height in pixels. */
   private int height;

   /** Alignment flags interpreted by concrete components. */
   private int align;

   /** Preferred width as a percentage of the enclosing row width. */
   private int percent;

   /** Whether the component should be painted by its parent. */
   private boolean visible;

   /** Row that contains this component; set by the {@link ComponentRow} constructor. */
   public ComponentRow parent;

   /** Whether the component is currently focused. */
   public boolean focused = false;

   /**
    * Creates a visible component with the given row-width percentage.
    */
   public Component(int percent) {
      // Stored as given. ComponentRow resizes only children whose percent is in 1..100, so any
      // other value keeps the width set through setSize.
      this.percent = percent;
      // New components start visible. ComponentRow paints every child whatever this flag says, and
      // TextLabel uses it only to pick the text color.
      this.visible = true;
   }

   /** @return left edge in absolute device pixels */
   public final int getPosX() {
      return posX;
   }

   /** @return top edge in absolute device pixels */
   public final int getPosY() {
      return posY;
   }

   /** @return current component width in pixels */
   public final int getWidth() {
      return width;
   }

   /** @return current component height in pixels */
   public final int getHeight() {
      return height;
   }

   /** @return requested row width as a percentage */
   public final int getPercent() {
      return percent;
   }

   /** @return alignment flags interpreted by the concrete component */
   public final int getAlign() {
      return align;
   }

   /** Sets concrete-component alignment flags. */
   public void setAlign(int align) {
      this.align = align;
   }

   /**
    * Changes explicit size.
    *
    * <p>Non-positive values mean "leave this dimension unchanged". Subclasses
    * may override this method to recalculate layout after the base size has
    * been applied.</p>
    */
   public void setSize(int width, int height) {
      // A non-positive argument keeps the current value, so callers can change one axis with -1
      // (for example setSize(-1, h)). Both sizes stay zero until first set.
      if (width > 0) this.width = width;
      if (height > 0) this.height = height;
   }

   /**
    * Assigns absolute device-pixel position.
    *
    * <p>Normally called by {@link ComponentRow#paint(Graphics)} before the
    * component paints itself.</p>
    */
   public final void setPosition(int x, int y) {
      // Overwritten on every row paint, so values read between paints reflect the last layout
      // pass.
      this.posX = x;
      this.posY = y;
   }

   /** @return true if the component is visible */
   public final boolean isVisible() {
      return visible;
   }

   /** Shows or hides the component. */
   public final void setVisible(boolean visible) {
      this.visible = visible;
   }

   /** Paints the component into its currently assigned position. */
   public abstract void paint(Graphics g);

   /** Runs per-frame component behavior such as text scrolling. */
   public abstract void update();

   /** Sets the component's primary value. */
   public abstract void setValue(Object value);
}
