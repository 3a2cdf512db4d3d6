package com.lannolor.game;

import java.util.Random;
import java.util.Vector;

/**
 * Utilities for random spread position selection and simple line stepping.
 */
public final class BresenhamLine {
   /** Source coordinate of the current line segment. */
   private static int x0;

   /** Source coordinate of the current line segment. */
   private static int y0;

   /** Destination coordinate of the current line segment. */
   private static int x1;

   /** Destination coordinate of the current line segment. */
   private static int y1;

   /** Current accumulated line position. */
   private static int curX;

   /** Current accumulated line position. */
   private static int curY;

   /** Absolute x distance between the segment endpoints. */
   private static int dx;

   /** Absolute y distance between the segment endpoints. */
   private static int dy;

   /** Bresenham error accumulator. */
   private static int err;

   /** Time-seeded random source used by {@link #pickSpread(Vector, int, int)}. */
   private static final Random random = new Random(System.currentTimeMillis());

   /**
    * Selects spread positions from a candidate vector.
    *
    * <p>Each chosen position removes nearby candidates (within one cell in both
    * axes), which spreads the picks apart. The candidate vector is modified.</p>
    *
    * @param candidates modifiable list of {row, column} candidate pairs
    * @param count number of positions to return
    * @param minPixels unused
    */
   public static int[][] pickSpread(Vector candidates, int count, int minPixels) {
      int[][] result = new int[count][2];

      for(int idx = 0; idx < count; ++idx) {
         // Each pick needs at least one candidate left. An empty vector makes the modulo divide by
         // zero.
         int[] selected = (int[])candidates.elementAt(Math.abs(random.nextInt() % candidates.size()));
         // Stores the candidate array itself, not a copy.
         result[idx] = selected;

         for(int scan = 0; scan < candidates.size(); ++scan) {
            int[] candidate = (int[])candidates.elementAt(scan);
            // Removes the whole 3×3 neighbourhood, the picked cell included, so no position is
            // returned twice.
            if (candidate[0] >= selected[0] - 1 && candidate[0] <= selected[0] + 1 && candidate[1] >= selected[1] - 1 && candidate[1] <= selected[1] + 1) {
               candidates.removeElementAt(scan);
               // Steps back because removal shifts later elements down one index.
               --scan;
            }
         }
      }

      return result;
   }

   /**
    * Starts a new Bresenham segment.
    *
    * <p>The current point is initialized to the start point.</p>
    */
   public static void start(int x0, int y0, int x1, int y1) {
      BresenhamLine.x0 = x0;
      BresenhamLine.y0 = y0;
      BresenhamLine.x1 = x1;
      BresenhamLine.y1 = y1;
      dx = Math.abs(BresenhamLine.x1 - BresenhamLine.x0);
      dy = Math.abs(BresenhamLine.y1 - BresenhamLine.y0);
      // The error term restarts at zero for each segment.
      BresenhamLine.err = 0;
      curX = BresenhamLine.x0;
      curY = BresenhamLine.y0;
   }

   /**
    * Advances the current line segment by count Bresenham steps.
    *
    * <p>The movement is accumulated into {@code incX/incY} and then added to
    * the current position.</p>
    *
    * @param count number of unit steps along the major axis
    * @return current point after stepping
    */
   public static int[] step(int count) {
      int incX = 0;
      int incY = 0;

      // Takes count unit steps along the major axis, ignoring the endpoint. After start(0,0,10,5),
      // step(400) moves to (400,200).
      for(int i = 0; i < count; ++i) {
         // On steep lines y moves every iteration and x moves whenever the error reaches dy.
         // Flatter lines swap the roles of x and y.
         if (dy >= dx) {
            incY += y0 < y1 ? 1 : -1;
            if ((err += dx) >= dy) {
               err -= dy;
               incX += x0 < x1 ? 1 : -1;
            }
         } else {
            incX += x0 < x1 ? 1 : -1;
            if ((err += dy) >= dx) {
               err -= dx;
               incY += y0 < y1 ? 1 : -1;
            }
         }
      }

      // Deltas are applied once. curX and curY persist, so successive calls continue from the last
      // point.
      curX += incX;
      curY += incY;
      return new int[]{curX, curY};
   }
}
