/*
 * Keeps one player's 10 by 10 battleship board: a grid of cell states, a fleet of ten ships, and a
 * diamond-shaped projection that turns each cell into a screen position. The constructor builds
 * the vertex and cell-centre tables. loadSprites then creates the theme's sprites and the fleet,
 * releaseSprites frees them, and every paint and animation method needs them to be loaded. During
 * placement onKey moves, rotates and drops the current ship, writing ship and exclusion cells into
 * grid and keeping visibleShips in drawing order. During play fireAt, findShipAt and markHit write
 * shot results into the same grid, while advanceFire, updateSplashes and paintExplosion step their
 * animations around the cursor cell, which callers poll through isFireDone, isSplashDone and
 * isExplosionActive.
 */
package com.lannolor.game;

import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Layer;
import javax.microedition.lcdui.game.Sprite;

public final class GameBoard {
  /**
   * Explosion frame lists in which each image index appears twice, so every image stays up for two
   * frame advances; loadSprites uses the 14-entry list with the alt skin and the 10-entry list
   * otherwise.
   */
  private static final int[] explosionFrames   = { 0,0,1,1,2,2,3,3,4,4,5,5,6,6 };
  private static final int[] smallExplosionFrames = { 0,0,1,1,2,2,3,3,4,4 };
  /**
   * Pixel offsets from the target cell centre for the default-skin shot, one per advanceFire step:
   * 26 steps that end at (0, 0), so the last drawn position is the cell centre; shotOffsetsY must
   * have the same length.
   */
  private static final int[] shotOffsetsX      = {
       -150,-146,-142,-138,-134,-130,-126,-121,-115,-109,-103,-97,-89,-82
      ,-73,-66,-59,-54,-48,-40,-33,-26,-20,-14,-6,00
  };
  private static final int[] shotOffsetsY      = {
       165,155,145,135,125,115,109,100,91,81,74,67,59,52,44,38
      ,33,29,24,19,15,11,8,5,1,0
  };
  /**
   * Alt-skin counterpart of the shot path: 30 steps that end at (0, 0), paired index by index with
   * missileOffsetsY.
   */
  private static final int[] missileOffsetsX   = {
       68,62,57,52,48,44,40,37,33,30,27,24,22,19,17,14,12,9
      ,7,5,4,3,1,1,0,0,-1,-1,0,0
  };
  private static final int[] missileOffsetsY   = {
       -243,-236,-228,-221,-215,-208,-202,-195,-188,-181,-174,-168
      ,-160,-153,-146,-137,-127,-117,-106,-97,-87,-79,-70,-59
      ,-50,-40,-30,-22,-12,0
  };

  // Direction hint offsets, indexed by ship length - 1
  private static final int[] hintLeftOffsetsX  = { -14,-16,-15,-13 };
  /**
   * paint adds a pair to the current ship's sprite position, read at getLength() - 1; for hint
   * directions 0 to 3 it uses Right, Far, Corner and Left with a vertical ship and Down, Near,
   * Edge and Up with a horizontal one.
   */
  private static final int[] hintLeftOffsetsY  = { -2,-4,20,18 };
  private static final int[] hintUpOffsetsX    = { -14,-13,-6,00 };
  private static final int[] hintUpOffsetsY    = { 00,06,27,32 };
  private static final int[] hintRightOffsetsX = { 13,19,29,40 };
  private static final int[] hintRightOffsetsY = { -10,-6,19,19 };
  private static final int[] hintDownOffsetsX  = { 11,16,28,35 };
  private static final int[] hintDownOffsetsY  = { -9,-8,04,02 };

  private static final int[] hintFarOffsetsX   = { 24,38,50,70 };
  private static final int[] hintFarOffsetsY   = { 16,23,53,61 };
  private static final int[] hintNearOffsetsX  = { 19,22,30,33 };
  private static final int[] hintNearOffsetsY  = { 16,24,44,48 };

  private static final int[] hintCornerOffsetsX= { -2,2,10,21 };
  private static final int[] hintCornerOffsetsY= { 23,26,55,61 };
  private static final int[] hintEdgeOffsetsX  = { -5,-8,-4,-4 };
  private static final int[] hintEdgeOffsetsY  = { 25,40,70,84 };

  // Rotation marker offsets, indexed by ship length - 1
  private static int[] rotateFrame0OffsetX = { -14,-15,-8,-06 };
  /**
   * While rotatePending is set, paint draws shipEndMarker frames 1 and 3 with the frame 1 and 3
   * pairs for a vertical ship, and frames 0 and 2 with the frame 0 and 2 pairs for a horizontal
   * one.
   */
  private static int[] rotateFrame0OffsetY = { -04,02,25,28 };
  private static int[] rotateFrame1OffsetX = { 06,11,20,27 };
  private static int[] rotateFrame1OffsetY = { -12,-8,16,20 };

  private static int[] rotateFrame2OffsetX = { 07,12,21,25 };
  private static int[] rotateFrame2OffsetY = { 06,16,37,42 };
  private static int[] rotateFrame3OffsetX = { -07,-02,02,11 };
  private static int[] rotateFrame3OffsetY = { 10,15,44,47 };

  /**
   * Indexed grid[x][y]. placeCurrentShip writes 1 for ship cells and 2 for the ring of cells
   * around them. fireAt writes 3 for a miss, 4 for a hit and 5 for every cell of a sunk ship. 0 is
   * an untouched cell.
   */
  public  short[][]   grid        = new short[10][10];

  /**
   * One step along the first grid index moves cellSpanX / 10 = 16 px right and cellSpanY / 10 = 8
   * px down; one step along the second moves 8 px left and 16 px down. The vertex and centre
   * tables are built from these values only in the constructor.
   */
  public int  cellSpanX   = 160;
  public int  cellSpanY   = 80;
  /**
   * Screen translation added to every table position; scrollBy and scrollToFit change it, and
   * ships pick it up through updatePositions.
   */
  public int  offsetX     = 0;
  public int  offsetY     = GameCanvas.screenHeight / 7;

  public Sprite      cursor;
  /**
   * Cursor cell, read as index cursorY * 10 + cursorX; the shot, splash and explosion animations
   * are also placed at this cell.
   */
  public int         cursorX, cursorY;

  /**
   * Cell centres relative to (offsetX, offsetY), indexed by y * 10 + x for grid[x][y].
   */
  private int[]      pointX;
  private int[]      pointY;

  public Ship[]      ships;
  /**
   * The ship being placed; it reaches ships.length once all ten are down, and onKey, moveCursorTo
   * and scrollToFit(true) index ships with it unchecked.
   */
  public int         currentShipIndex;

  public Sprite      missSplash;
  public Sprite      explosion;

  /**
   * Set by findShipAt and read by markSunkHalo and updateSplashes; updateSplashes does nothing
   * while it is -1.
   */
  public int         hitShipIndex;
  /**
   * Position in the active shot offset table; 0 starts a new flight in advanceFire.
   */
  private int        shotStep;
  /**
   * Last board coordinates computed by setCursorFromScreen, about 18 units per cell.
   */
  private int        projectedX, projectedY;
  /**
   * Board outline relative to the offset: entries 0..10 lie on the top edge, 11..20 on the right
   * edge, 21..30 on the bottom edge and 31..39 inside the left edge.
   */
  private int[]      gridVertexX     = new int[40];
  private int[]      gridVertexY     = new int[40];
  /**
   * Screen rectangle as x, y, width, height that scrollToFit keeps the ship or cursor inside.
   */
  private int[]      viewport        = new int[4];
  private boolean    scrollEnabled;
  private boolean    showShips;
  public  Sprite     hitSprite;
  private Sprite     smokeSprite;
  private Sprite     hitMarker;
  private Sprite[]   splashSprites;
  private Sprite     missMarker;
  /**
   * Ships drawn during placement, ordered by rebuildVisibleShips so that later entries overlap
   * earlier ones.
   */
  private Vector     visibleShips;
  private boolean    useAltSkin;
  private boolean    splashDone;
  private boolean    explosionActive;
  private boolean    fireDone;
  private Sprite     highlightSprite;
  public  Sprite     fireSprite;
  private Sprite[]   fireSprites;
  /**
   * Entries of the form {x, y, flag} added by markSunkHalo; paint draws two smoke puffs at each
   * until clearShotHistory runs.
   */
  private Vector     shotHistory;
  private int        tickCount;
  private Sprite     invalidMarker;
  /**
   * Ship cells not yet hit, which fireAt recounts as 20 minus the hit and sunk cells. 20 is the
   * fleet total 4 + 3 + 3 + 2 + 2 + 2 + 1 + 1 + 1 + 1.
   */
  private int        shotsLeft;
  /**
   * 10 points per hit or sunk cell, recounted with shotsLeft.
   */
  private int        hitPoints;
  private Sprite     hintMarker;
  private Sprite     shipEndMarker;
  private Sprite     gridLabelSprite;
  /**
   * Index 0 is set when startY can decrease, 1 when startX can increase, 2 when startY can
   * increase and 3 when startX can decrease. paint sets them with the same bounds that onKey
   * checks.
   */
  private boolean[]  hintFlags;
  public  boolean    rotatePending;
  private Sprite     targetSprite;
  public  boolean    blinkOn;

  /**
   * buildGridVertices must run before buildPoints, because the centre of cell 0 is derived from
   * vertex 0. No sprites or ships are created here, so loadSprites has to run before paint, update
   * or onKey.
   */
  public GameBoard() {
    buildGridVertices();
    buildPoints();
    cursorX          = 5;
    cursorY          = 5;
    scrollEnabled    = true;
    currentShipIndex = 0;
    showShips        = false;
    visibleShips     = new Vector();
    shotHistory      = new Vector();
    splashDone       = false;
    explosionActive  = false;
    fireDone         = true;
    shotStep         = 0;
    tickCount        = 0;
    hitPoints        = 0;
    shotsLeft        = 20;
    rotatePending    = false;
    hintFlags        = new boolean[4];
    for(int i = 0; i < hintFlags.length; ++i)
      hintFlags[i] = false;
  }

 
  /**
   * Draws in layers: grid lines, misses, edge labels, then during placement the target markers,
   * placed ships, hints and current ship, then hits, smoke, cursor and invalid marker, so later
   * layers cover earlier ones.
   */
  public final void paint(Graphics gc) {
    // Theme values other than 0, 1 and 2 keep whatever colour the Graphics already has.
    switch(BoardGame.theme) {
      case 0: gc.setColor(0x2daae2); break;
      case 1: gc.setColor(0x00d0c9); break;
      case 2: gc.setColor(0x7512ff); break;
    }

    // 1. Draw the game grid
    // 1a. Draw the horizontal lines
    for(int i = 0; i < 10; ++i) {
      // Joins top-edge vertex i to bottom-edge vertex i + 21. With i = 0 this gives the left
      // border from (80, 0) to (0, 160) before offset, and i = 1..9 give the lines parallel to it.
      gc.drawLine(
        offsetX + gridVertexX[i],
        offsetY + gridVertexY[i],
        offsetX + gridVertexX[i + 10 + 10 + 1],
        offsetY + gridVertexY[i + 10 + 10 + 1]
      );
    }

    // 1b. Draw the vertical lines
    for(int i = 11; i < 20; ++i) {
      // Joins right-edge vertex i to left-edge vertex i + 20. For example, i = 11 runs from (232,
      // 96) to (72, 16), parallel to the top border.
      gc.drawLine(
        offsetX + gridVertexX[i],
        offsetY + gridVertexY[i],
        offsetX + gridVertexX[i + 10 + 10],
        offsetY + gridVertexY[i + 10 + 10]
      );
    }

    // 1c. Draw the border of the game grid
    gc.drawLine(
      offsetX + gridVertexX[0],
      offsetY + gridVertexY[0],
      offsetX + gridVertexX[10],
      offsetY + gridVertexY[10]
    );

    gc.drawLine(
      offsetX + gridVertexX[10],
      offsetY + gridVertexY[10],
      offsetX + gridVertexX[20],
      offsetY + gridVertexY[20]
    );

    // Vertex 20 (160, 240) to vertex 21 (0, 160) closes the bottom border; the first loop's i = 0
    // line already drew the left border.
    gc.drawLine(
      offsetX + gridVertexX[20],
      offsetY + gridVertexY[20],
      offsetX + gridVertexX[21],
      offsetY + gridVertexY[21]
    );

    // 1d. Draw the missed shots
    for(int x = 0; x < grid.length; ++x)
      for(int y = 0; y < grid[x].length; ++y) {
        // Misses (3) are centred on the cell, before any ship is drawn, so ships cover them.
        if(grid[x][y] == 3) {
          ((Layer)missMarker).setPosition(
            offsetX + pointX[y * 10 + x] - ((Layer)missMarker).getWidth() / 2,
            offsetY + pointY[y * 10 + x] - ((Layer)missMarker).getHeight() / 2
          );
          missMarker.paint(gc);
        }
      }

    // With the default spans deltaX is 8 and deltaY 16. Added or subtracted as below, they shift a
    // marker exactly one cell step outward from the board edge it sits on.
    int deltaX = cellSpanY / 10,
        deltaY = cellSpanX / 10;

    // 2a. Draw grid horizontal border
    // 2b. Draw grid horizontal border
    for(int i = 0; i < 10; ++i) {
      // Labels for the first index use frames 10..19 and sit one step beyond the y = 0 and y = 9
      // cells; for i = 0 the centre is (84 + 8, 12 - 16) = (92, -4) relative to the offset.
      gridLabelSprite.setFrame(i + 10);
      ((Layer)gridLabelSprite).setPosition(
        offsetX + pointX[i] + deltaX - ((Layer)gridLabelSprite).getWidth() / 2,
        offsetY + pointY[i] - deltaY - ((Layer)gridLabelSprite).getHeight() / 2
      );
      gridLabelSprite.paint(gc);

      ((Layer)gridLabelSprite).setPosition(
        offsetX + pointX[i + 90] - deltaX - ((Layer)gridLabelSprite).getWidth() / 2,
        offsetY + pointY[i + 90] + deltaY - ((Layer)gridLabelSprite).getHeight() / 2
      );
      gridLabelSprite.paint(gc);
    }

    // 2c. Draw grid vertical border
    // 2d. Draw grid vertical border
    for(int i = 0; i < 10; ++i) {
      // Labels for the second index use frames 0..9 and sit one step beyond the x = 0 cell (index
      // i * 10) and the x = 9 cell (index i * 10 + 9).
      gridLabelSprite.setFrame(i);

      ((Layer)gridLabelSprite).setPosition(
        offsetX + pointX[i * 10] - deltaY - ((Layer)gridLabelSprite).getWidth() / 2,
        offsetY + pointY[i * 10] - deltaX - ((Layer)gridLabelSprite).getHeight() / 2
      );
      gridLabelSprite.paint(gc);

      ((Layer)gridLabelSprite).setPosition(
        offsetX + pointX[i * 10 + 9] + deltaY - ((Layer)gridLabelSprite).getWidth() / 2,
        offsetY + pointY[i * 10 + 9] + deltaX - ((Layer)gridLabelSprite).getHeight() / 2
      );
      gridLabelSprite.paint(gc);
    }

    // Draw ship outlines
    if(showShips) {

      // Mark the current ship's rows and columns on the grid border
      if(currentShipIndex < ships.length) {
        // null when the current placement is valid; updateTargetSprite then resets the marker to
        // frame 0.
        Vector blockedCells = getHighlightCells();

        boolean anyBlocked = false;
        // A vertical ship spans several x values: one marker per covered x goes at the top and
        // bottom label rows, and one marker pair marks its single startY row.
        if(ships[currentShipIndex].isVertical()) {
          for(int i = 0; i < ships[currentShipIndex].getLength(); ++i) {
            int x = ships[currentShipIndex].getStartX() + i;
            updateTargetSprite(blockedCells, i);
            // Frame 1 means this cell of the ship overlaps a ship or its exclusion ring.
            if(targetSprite.getFrame() == 1)
              anyBlocked = true;

            ((Layer)targetSprite).setPosition(
              offsetX + pointX[x] - ((Layer)targetSprite).getWidth() / 2 + deltaX,
              offsetY + pointY[x] - ((Layer)targetSprite).getHeight() / 2 - deltaY
            );
            targetSprite.paint(gc);

            x = 90 + ships[currentShipIndex].getStartX() + i;
            ((Layer)targetSprite).setPosition(
              offsetX + pointX[x] - ((Layer)targetSprite).getWidth() / 2 - deltaX,
              offsetY + pointY[x] - ((Layer)targetSprite).getHeight() / 2 + deltaY
            );
            targetSprite.paint(gc);
          }
          // The startY marker pair shows frame 1 when any cell is blocked; otherwise the last
          // updateTargetSprite call has already left frame 0.
          if(anyBlocked)
            targetSprite.setFrame(1);

          int index = ships[currentShipIndex].getStartY() * 10;
          ((Layer)targetSprite).setPosition(
            offsetX + pointX[index] - ((Layer)targetSprite).getWidth() / 2 - deltaY,
            offsetY + pointY[index] - ((Layer)targetSprite).getHeight() / 2 - deltaX
          );
          targetSprite.paint(gc);

          index = (ships[currentShipIndex].getStartY() + 1) * 10 - 1;
          ((Layer)targetSprite).setPosition(
            offsetX + pointX[index] - ((Layer)targetSprite).getWidth() / 2 + deltaY,
            offsetY + pointY[index] - ((Layer)targetSprite).getHeight() / 2 + deltaX
          );
          targetSprite.paint(gc);
        }
        else {
          // A horizontal ship spans several y values, so the per-cell markers go beside x = 0 and
          // x = 9 and the single pair marks startX.
          for(int i = 0; i < ships[currentShipIndex].getLength(); ++i) {
            int y = (ships[currentShipIndex].getStartY() + i) * 10;
            updateTargetSprite(blockedCells, i);
            if(targetSprite.getFrame() == 1)
              anyBlocked = true;
            ((Layer)targetSprite).setPosition(
              offsetX + pointX[y] - ((Layer)targetSprite).getWidth() / 2 - deltaY,
              offsetY + pointY[y] - ((Layer)targetSprite).getHeight() / 2 - deltaX
            );
            targetSprite.paint(gc);

            y = (ships[currentShipIndex].getStartY() + i + 1) * 10 - 1;
            ((Layer)targetSprite).setPosition(
              offsetX + pointX[y] - ((Layer)targetSprite).getWidth() / 2 + deltaY,
              offsetY + pointY[y] - ((Layer)targetSprite).getHeight() / 2 + deltaX
            );
            targetSprite.paint(gc);
          }
          // Resets the frame that the last loop iteration left, so the startX pair follows the
          // same any-blocked rule as the vertical case.
          updateTargetSprite(blockedCells, 0);
          if(anyBlocked)
            targetSprite.setFrame(1);

          int x = ships[currentShipIndex].getStartX();

          ((Layer)targetSprite).setPosition(
            offsetX + pointX[x] - ((Layer)targetSprite).getWidth() / 2 + deltaX,
            offsetY + pointY[x] - ((Layer)targetSprite).getHeight() / 2 - deltaY
          );
          targetSprite.paint(gc);

          x = 90 + ships[currentShipIndex].getStartX();
          ((Layer)targetSprite).setPosition(
            offsetX + pointX[x] - ((Layer)targetSprite).getWidth() / 2 - deltaX,
            offsetY + pointY[x] - ((Layer)targetSprite).getHeight() / 2 + deltaY
          );
          targetSprite.paint(gc);
        }
      }

      for(Enumeration e = visibleShips.elements(); e.hasMoreElements();) {
        Ship ship = (Ship)e.nextElement();
        ship.paint(gc);
      }

      if(currentShipIndex < ships.length) {
        // Update hint flags
        Ship curShip = ships[currentShipIndex];

        // The four conditions repeat the bounds onKey uses, so a hint marker appears in exactly
        // those directions a key press would still move the ship.
        if(curShip.getStartY() > 0)
          hintFlags[0] = true;
        else
          hintFlags[0] = false;

        if(curShip.isVertical()) {
          if(curShip.getStartX() + curShip.getLength() < 10)
            hintFlags[1] = true;
          else
            hintFlags[1] = false;
        }
        else {
          if(curShip.getStartX() < 9)
            hintFlags[1] = true;
          else
            hintFlags[1] = false;
        }

        if(curShip.isVertical()) {
          if(curShip.getStartY() < 9)
            hintFlags[2] = true;
          else
            hintFlags[2] = false;
        }
        else {
          if(curShip.getStartY() + curShip.getLength() < 10)
            hintFlags[2] = true;
          else
            hintFlags[2] = false;
        }

        if(curShip.getStartX() > 0)
          hintFlags[3] = true;
        else
          hintFlags[3] = false;

        // Right after a rotation the end markers replace the direction hints; any move key clears
        // rotatePending.
        if(rotatePending) {
          if(ships[currentShipIndex].isVertical()) {
            int[] x1 = rotateFrame1OffsetX,
                  y1 = rotateFrame1OffsetY;

            shipEndMarker.setFrame(1);
            ((Layer)shipEndMarker).setPosition(curShip.getSpriteX() + x1[curShip.getLength() - 1], curShip.getSpriteY() + y1[curShip.getLength() - 1]);
            shipEndMarker.paint(gc);

            x1 = rotateFrame3OffsetX;
            y1 = rotateFrame3OffsetY;
            shipEndMarker.setFrame(3);
            ((Layer)shipEndMarker).setPosition(curShip.getSpriteX() + x1[curShip.getLength() - 1], curShip.getSpriteY() + y1[curShip.getLength() - 1]);
            shipEndMarker.paint(gc);
          }
          else {
            int[] x1 = rotateFrame0OffsetX,
                  y1 = rotateFrame0OffsetY;

            shipEndMarker.setFrame(0);
            ((Layer)shipEndMarker).setPosition(curShip.getSpriteX() + x1[curShip.getLength() - 1], curShip.getSpriteY() + y1[curShip.getLength() - 1]);
            shipEndMarker.paint(gc);

            x1 = rotateFrame2OffsetX;
            y1 = rotateFrame2OffsetY;
            shipEndMarker.setFrame(2);
            ((Layer)shipEndMarker).setPosition(curShip.getSpriteX() + x1[curShip.getLength() - 1], curShip.getSpriteY() + y1[curShip.getLength() - 1]);
            shipEndMarker.paint(gc);
          }
        }
        else {
          // hintMarker starts hidden from loadSprites, and Sprite.paint draws nothing while
          // hidden, so these hints only appear after showHintMarker.
          if(hintFlags[0]) {
            int[] x1, y1;
            if(curShip.isVertical()) {
              x1 = hintRightOffsetsX;
              y1 = hintRightOffsetsY;
            }
            else {
              x1 = hintDownOffsetsX;
              y1 = hintDownOffsetsY;
            }
            hintMarker.setFrame(0);
            ((Layer)hintMarker).setPosition(curShip.getSpriteX() + x1[curShip.getLength() - 1], curShip.getSpriteY() + y1[curShip.getLength() - 1]);
            hintMarker.paint(gc);
          }

          if(hintFlags[1]) {
            int[] x1, y1;
            if(curShip.isVertical()) {
              x1 = hintFarOffsetsX;
              y1 = hintFarOffsetsY;
            }
            else {
              x1 = hintNearOffsetsX;
              y1 = hintNearOffsetsY;
            }
            hintMarker.setFrame(1);
            ((Layer)hintMarker).setPosition(curShip.getSpriteX() + x1[curShip.getLength() - 1], curShip.getSpriteY() + y1[curShip.getLength() - 1]);
            hintMarker.paint(gc);
          }

          if(hintFlags[2]) {
            int[] x1, y1;
            if(curShip.isVertical()) {
              x1 = hintCornerOffsetsX;
              y1 = hintCornerOffsetsY;
            }
            else {
              x1 = hintEdgeOffsetsX;
              y1 = hintEdgeOffsetsY;
            }

            hintMarker.setFrame(2);
            ((Layer)hintMarker).setPosition(curShip.getSpriteX() + x1[curShip.getLength() - 1], curShip.getSpriteY() + y1[curShip.getLength() - 1]);
            hintMarker.paint(gc);
          }

          if(hintFlags[3]) {
            int[] x1, y1;
            if(curShip.isVertical()) {
              x1 = hintLeftOffsetsX;
              y1 = hintLeftOffsetsY;
            }
            else {
              x1 = hintUpOffsetsX;
              y1 = hintUpOffsetsY;
            }
            hintMarker.setFrame(3);
            ((Layer)hintMarker).setPosition(curShip.getSpriteX() + x1[curShip.getLength() - 1], curShip.getSpriteY() + y1[curShip.getLength() - 1]);
            hintMarker.paint(gc);
          }
        }
        // The current ship is drawn last, over the placed ships and its own markers.
        ships[currentShipIndex].paint(gc);
       }
    }

    // Draw the hits
    for(int x = 0; x < grid.length; ++x)
      for(int y = 0; y < grid[x].length; ++y) {
        // Hit cells (4) use hitMarker on the default skin and hitSprite below on the alt skin.
        // Sunk cells (5) get neither.
        if(grid[x][y] == 4)
          if(!useAltSkin ) {
            ((Layer)hitMarker).setPosition(
              offsetX + pointX[y * 10 + x] - ((Layer)hitMarker).getWidth() / 2,
              offsetY + pointY[y * 10 + x] - ((Layer)hitMarker).getHeight() / 2
            );
            hitMarker.paint(gc);
          }
      }

    // The alt-skin hit sprite uses a fixed offset of (-7, -14) from the cell centre, not half its
    // size.
    if(useAltSkin) {
      for(int x = 0; x < grid.length; ++x)
        for(int y = 0; y < grid[x].length; ++y) {
          if(grid[x][y] == 4) {
            ((Layer)hitSprite).setPosition(
              offsetX + pointX[y * 10 + x] - 7,
              offsetY + pointY[y * 10 + x] - 14
            );
            hitSprite.paint(gc);
          }
        }
    }

    // Draw smoke on destroyed ships
    if(useAltSkin) {
      // Each cell of a destroyed ship gets two smoke puffs, whose offsets depend on its
      // orientation.
      for(int i = 0; i < ships.length; ++i) {
        Ship s = ships[i];
        if(s.isDestroyed())
          for(int j = 0; j < s.getLength(); ++j) {
            int index;
            if(s.isVertical()) {
              index = s.getStartY() * 10 + s.getStartX() + j;
              ((Layer)smokeSprite).setPosition(
                offsetX + pointX[index] - 2,
                offsetY + pointY[index] - 4
              );
              smokeSprite.paint(gc);

              ((Layer)smokeSprite).setPosition(
                offsetX + pointX[index] - 8,
                offsetY + pointY[index] - 9
              );
              smokeSprite.paint(gc);
            }
            else {
              index = (s.getStartY() + j) * 10 + s.getStartX();
              ((Layer)smokeSprite).setPosition(
                offsetX + pointX[index] - 6,
                offsetY + pointY[index] - 2
              );
              smokeSprite.paint(gc);

              ((Layer)smokeSprite).setPosition(
                offsetX + pointX[index],
                offsetY + pointY[index] - 9
              );
              smokeSprite.paint(gc);
            }
          }
      }
    }

    // Entries are {x, y, flag} from addShotMark. Flag 0 uses the vertical sunk-ship smoke
    // offsets; any other value uses the horizontal ones.
    for(Enumeration e = shotHistory.elements(); e.hasMoreElements(); ) {
      int[] p = (int[])e.nextElement();
      if(p[2] != 0) {
        ((Layer)smokeSprite).setPosition(
          offsetX + pointX[p[1] * 10 + p[0]] - 6,
          offsetY + pointY[p[1] * 10 + p[0]] - 2
        );
        smokeSprite.paint(gc);

        ((Layer)smokeSprite).setPosition(
          offsetX + pointX[p[1] * 10 + p[0]],
          offsetY + pointY[p[1] * 10 + p[0]] - 9
        );
        smokeSprite.paint(gc);
      }
      else {
        ((Layer)smokeSprite).setPosition(
          offsetX + pointX[p[1] * 10 + p[0]] - 2,
          offsetY + pointY[p[1] * 10 + p[0]] - 4
        );
        smokeSprite.paint(gc);

        ((Layer)smokeSprite).setPosition(
          offsetX + pointX[p[1] * 10 + p[0]] - 8,
          offsetY + pointY[p[1] * 10 + p[0]] - 9
        );
        smokeSprite.paint(gc);
      }
    }

    // Recomputes the cursor position from the current offset before drawing, and shows
    // invalidMarker only over cells that have already been shot.
    if(((Layer)cursor).isVisible()) {
      updateCursorSprite();
      cursor.paint(gc);
    }
    // Painted unconditionally, because its visibility was set by updateCursorSprite and a hidden
    // sprite paints nothing.
    invalidMarker.paint(gc);
  }
  

  /**
   * Draws each ship that is not destroyed without checking isShown, unlike paintShipSegments.
   */
  public final void paintAfloatShips(Graphics gc) {
    for(int i = 0; i < ships.length; ++i)
      if(!ships[i].isDestroyed())
        ships[i].paint(gc);
  }

  public final void paintShipSegments(Graphics gc) {
    if(showShips)
      for(int i = 0; i < ships.length; ++i)
        if(ships[i].isShown())
          ships[i].paintSegments(gc);
  }

  /**
   * Draws nothing when getHighlightCells returns null, which happens once every ship is placed or
   * while the current spot is valid.
   */
  public final void paintHighlights(Graphics gc) {
    Vector cells;
    if((cells = getHighlightCells()) == null)
      return;

    for(Enumeration e = cells.elements(); e.hasMoreElements();) {
      Cell c = (Cell)e.nextElement();

      // getRow is used as the first grid index and getColumn as the second, matching how isInRange
      // reads a Cell.
      int index = c.getColumn() * 10 + c.getRow();
      ((Layer)highlightSprite).setPosition(
        offsetX + pointX[index] - 11,
        offsetY + pointY[index] - 21
      );
      highlightSprite.paint(gc);
    }
  }

  /**
   * Pushes the current offset and centre tables into every ship, so their sprites follow
   * scrolling. It runs from update and from scrollToFit.
   */
  private void updateShips() {
    for (int i = 0; i < ships.length; ++i) {
      ships[i].updatePositions(offsetX, offsetY, pointX, pointY);
      ships[i].advanceFrames();
    }
  }

  /**
   * Per-tick step: hitSprite advances two frames per call, while the cursor and smoke advance one.
   */
  public final void update() {
    updateShips();
    int n = 0;
    while(n++ < 2)
      hitSprite.nextFrame();
    cursor.nextFrame();
    smokeSprite.nextFrame();
  }

  /**
   * Keys in pairs move the current ship one cell; each move is refused at the board edge, and
   * rotatePending is cleared. Placement, rotation and the random fleet follow.
   */
  public final void onKey(int keyCode) {
    int sx, sy;
    switch(keyCode) {
      case 50:
      case 15:
        // startY drops by one until it reaches 0.
        if((sy = ships[currentShipIndex].getStartY()) > 0) {
          ships[currentShipIndex].setStartY(sy-1);
        }
        rotatePending = false;
      break;

      case 54:
      case 16:
        // A vertical ship covers startX..startX+length-1, so it moves only while its end stays
        // inside the board. For length 3, startX 6 becomes 7 (cells 7..9), but 7 stays put because
        // 7 + 3 is not below 10.
        sx = ships[currentShipIndex].getStartX();
        if(ships[currentShipIndex].isVertical()) {
          if(sx + ships[currentShipIndex].getLength() < 10)
            ships[currentShipIndex].setStartX(sx + 1);
        }
        else {
          if(sx < 9)
            ships[currentShipIndex].setStartX(sx + 1);
        }
        rotatePending = false;
      break;

      case 56:
      case 17:
        // Mirror of the startX rule: a horizontal ship covers startY..startY+length-1.
        sy = ships[currentShipIndex].getStartY();
        if(ships[currentShipIndex].isVertical()) {
          if(sy < 9)
            ships[currentShipIndex].setStartY(sy + 1);
        }
        else {
          if(sy + ships[currentShipIndex].getLength() < 10)
            ships[currentShipIndex].setStartY(sy + 1);
        }
        rotatePending = false;
      break;

      case 52:
      case 18:
        if((sx = ships[currentShipIndex].getStartX()) > 0) {
          ships[currentShipIndex].setStartX(sx - 1);
        }
        rotatePending = false;
      break;

      case Canvas.KEY_NUM5:
      case 21:
        // An invalid spot leaves everything unchanged; a valid one writes the ship into grid and
        // hides the cursor.
        if(canPlaceCurrent()) {
          placeCurrentShip();

          showCursor(false);

          // The next ship starts vertical at (5, 5) and is shown; scrollToFit(true) brings it into
          // the viewport before visibleShips is rebuilt.
          if(++currentShipIndex < ships.length) {
            ships[currentShipIndex].setVertical(true);
            ships[currentShipIndex].setShown(true);

            // Relocate the ship
            ships[currentShipIndex].setStartX(5);
            ships[currentShipIndex].setStartY(5);

            scrollToFit(true);
            rebuildVisibleShips();
          }
          else {
            // After the last ship the view scrolls to the cursor instead, because currentShipIndex
            // now equals ships.length.
            scrollToFit(false);
            rebuildVisibleShips();
            return;
          }
        }
      break;

      // Rotates in place and updates the screen position at once. rotatePending switches paint to
      // end markers.
      case Canvas.KEY_STAR:
        Ship s = ships[currentShipIndex];
        s.setVertical(!s.isVertical());
        s.updatePositions(offsetX, offsetY, pointX, pointY);
        rotatePending = true;
      break;

      // With GameCanvas.cheatUnlocked, this lays out the whole fleet at random and shows it,
      // leaving currentShipIndex at ships.length.
      case Canvas.KEY_NUM1:
        if(GameCanvas.cheatUnlocked) {
          randomizeShips();
          for(int i = 0; i < ships.length; ++i)
            ships[i].setShown(true);
          rebuildVisibleShips();
        }
    }
  }

  /**
   * Rejects a ship that would run past index 9 or touch a cell with value 1 or 2. Because
   * placeCurrentShip rings each ship with 2, ships can never touch, even diagonally. For example,
   * after a ship at (3, 5), a new one at (2, 4) is refused.
   */
  private boolean canPlaceCurrent() {
    Ship s;
    if((s = ships[currentShipIndex]).isVertical()) {
      if(s.getStartX() + s.getLength() > 10)
        return false;

      for(int i = 0; i < s.getLength(); ++i) {
        if(grid[s.getStartX() + i][s.getStartY()] == 1
          || grid[s.getStartX() + i][s.getStartY()] == 2
        )
          return false;
      }
      return true;
    }
    else {
      if(s.getStartY() + s.getLength() > 10)
        return false;

      for(int i = 0; i < s.getLength(); ++i) {
        if(grid[s.getStartX()][s.getStartY() + i] == 1
          || grid[s.getStartX()][s.getStartY() + i] == 2
        )
          return false;
      }
      return true;
    }
  }


  /**
   * Returns null when no ship is being placed or the spot is valid; otherwise it returns the
   * ship's cells that hold 1 or 2, for the highlight and target-marker frames.
   */
  private Vector getHighlightCells() {
    Vector cells = new Vector();

    if(currentShipIndex >= ships.length)
      return null;

    if(canPlaceCurrent())
      return null;

    Ship s;
    if((s = ships[currentShipIndex]).isVertical()) {
      for(int i = 0; i < s.getLength(); ++i) {
        if(grid[s.getStartX() + i][s.getStartY()] == 1
          || grid[s.getStartX() + i][s.getStartY()] == 2
        ) {
          cells.addElement(
            new Cell(s.getStartX() + i, s.getStartY())
          );
        }
      }
    }
    else {
      for(int i = 0; i < s.getLength(); ++i) {
        if(grid[s.getStartX()][s.getStartY() + i] == 1
          || grid[s.getStartX()][s.getStartY() + i] == 2
        ) {
          cells.addElement(
            new Cell(s.getStartX(), s.getStartY() + i)
          );
        }
      }
    }
    return cells;
  }

  /**
   * True when an unshot run (cells 0, 1 or 2) through c, across or down, is at least range long,
   * so a ship of that length could still cross c. Cells already shot give false for any range of 1
   * or more, and a range of 0 or less always gives true. Example: range 3, c at x = 0 in an unshot
   * row. West counts c, then stops at the edge (1), and east adds x = 1 and 2, so runX = 3.
   */
  public final boolean isInRange(Cell c, int range) {
    // getRow is the first grid index and getColumn the second.
    int runX = 0, runY = 0,
        x = c.getRow(),
        y = c.getColumn();

    // Only cells that have not been shot at are counted
    if(
         grid[x][y] != 3
      && grid[x][y] != 4
      && grid[x][y] != 5
    ) {
      // Check westwards
      for(int i = x; i >= x - range + 1; --i) {
        if(
             i >= 0 
          && (
                grid[i][y] == 0
             || grid[i][y] == 2
             || grid[i][y] == 1
          )
        ) {
          ++runX;
        }
        else {
          // A sunk cell (5) that ends the walk also takes one off the run, so a run next to a sunk
          // ship needs one more free cell to reach range.
          if(i >= 0 && grid[i][y] == 5)
            --runX;
          break;
        }
      }

      // Check eastwards
      for(int i = x + 1; i < x + range; ++i) {
        if(
             i < 10
          && (
                grid[i][y] == 0
             || grid[i][y] == 2
             || grid[i][y] == 1
          )
        ) {
          ++runX;
        }
        else {
          if(i < 10 && grid[i][y] == 5)
            --runX;
          break;
        }
      }

      // Check northwards
      for(int i = y; i >= y - range + 1; --i) {
        if(
             i >= 0 
          && (
                grid[x][i] == 0
             || grid[x][i] == 2
             || grid[x][i] == 1
          )
        ) {
          ++runY;
        }
        else {
          if(i >= 0 && grid[x][i] == 5)
            --runY;
          break;
        }
      }

      // Check southwards
      for(int i = y + 1; i < y + range; ++i) {
        if(
             i < 10
          && (
                grid[x][i] == 0
             || grid[x][i] == 2
             || grid[x][i] == 1
          )
        ) {
          ++runY;
        }
        else {
          if(i < 10 && grid[x][i] == 5)
            --runY;
          break;
        }
      }
    }

    // The two axes are counted separately; free cells in both directions are never added together.
    if(runX >= range || runY >= range)
      return true;

    return false;
  }


  /**
   * Moves the cursor, then clamps it so the whole current ship fits. For example, a vertical ship
   * of length 4 with cursorX 8 gets cursorX 6, and the ship starts there.
   */
  public final void moveCursorTo(int x, int y) {
    setCursorFromScreen(x, y);
    if(ships[currentShipIndex].isVertical()) {
      if((cursorX + ships[currentShipIndex].getLength()) > 10)
        cursorX = 10 - ships[currentShipIndex].getLength();
    }
    else {
      if((cursorY + ships[currentShipIndex].getLength()) > 10)
        cursorY = 10 - ships[currentShipIndex].getLength();
    }
    ships[currentShipIndex].setStartX(cursorX);
    ships[currentShipIndex].setStartY(cursorY);
  }


  /**
   * Converts a screen point to a cell by undoing the diamond projection. Points within 9 px of the
   * current cell centre keep the cursor where it is, and points off the board leave it unchanged.
   */
  public final void setCursorFromScreen(int screenX, int screenY) {
    // Check if the screen coordinates are within the current target rect
    int cellIndex = cursorY * 10 + cursorX;
    if(
         screenX > offsetX + pointX[cellIndex] - 9
      && screenX < offsetX + pointX[cellIndex] + 9
      && screenY > offsetY + pointY[cellIndex] - 9
      && screenY < offsetY + pointY[cellIndex] + 9
    ) {
      return;
    }

    // cellSpanY (80) is the x of vertex 0, the board's top corner, so the delta is measured from
    // that corner.
    int deltaCoordX  = screenX - offsetX - cellSpanY;
    int deltaCoordY  = screenY - offsetY;

    // Convert to grid coords
    projectedX = (deltaCoordX  * 894) / 1000 - (deltaCoordY  * -447) / 1000;
    projectedY = (deltaCoordX  * -447) / 1000 + (deltaCoordY  * 894) / 1000;

    // 18 approximates the length of one cell step, the square root of 16² + 8², about 17.9. So 62
    // / 18 = 3 and 44 / 18 = 2. Division truncates toward zero, so small negative projections also
    // give 0.
    int gridX = projectedX / 18;
    int gridY = projectedY / 18;

    if(gridX >= 0 && gridX < 10 && gridY >= 0 && gridY < 10) {
      cursorX = gridX;
      cursorY = gridY;
    }
  }


  /**
   * Writes 1 over the ship and 2 on the ring around it, stopping at the board edges. For example,
   * a vertical ship of length 2 at (3, 5) marks (3, 5) and (4, 5) as 1, and x = 2..5, y = 4..6
   * around them as 2.
   */
  private void placeCurrentShip() {
    Ship s;
    if((s = ships[currentShipIndex]).isVertical()) {
      for(int i = 0; i < s.getLength(); ++i) {
        grid[s.getStartX() + i][s.getStartY()] = 1;

        if(s.getStartY() >= 1)
          grid[s.getStartX() + i][s.getStartY() - 1] = 2;
        if(s.getStartY() < 9)
          grid[s.getStartX() + i][s.getStartY() + 1] = 2;
      }

      if(s.getStartX() > 0) {
        grid[s.getStartX() - 1][s.getStartY()] = 2;
        if(s.getStartY() >= 1)
          grid[s.getStartX() - 1][s.getStartY() - 1] = 2;
        if(s.getStartY() < 9)
          grid[s.getStartX() - 1][s.getStartY() + 1] = 2;
      }

      if(s.getStartX() + s.getLength() < 10) {
        grid[s.getStartX() + s.getLength()][s.getStartY()] = 2;
        if(s.getStartY() >= 1)
          grid[s.getStartX() + s.getLength()][s.getStartY() - 1] = 2;
        if(s.getStartY() < 9)
          grid[s.getStartX() + s.getLength()][s.getStartY() + 1] = 2;
      }
    }
    else {
      for(int i = 0; i < s.getLength(); ++i) {
        grid[s.getStartX()][s.getStartY() + i] = 1;

        if(s.getStartX()  >= 1)
          grid[s.getStartX() - 1][s.getStartY() + i] = 2;
        if(s.getStartX() < 9)
          grid[s.getStartX() + 1][s.getStartY() + i] = 2;
      }

      if(s.getStartY() > 0) {
        grid[s.getStartX()][s.getStartY() - 1] = 2;
        if(s.getStartX()  >= 1)
          grid[s.getStartX() - 1][s.getStartY() - 1] = 2;
        if(s.getStartX() < 9)
          grid[s.getStartX() + 1][s.getStartY() - 1] = 2;
      }

      if(s.getStartY() + s.getLength() < 10) {
        grid[s.getStartX()][s.getStartY() + s.getLength()] = 2;
        if(s.getStartX()  >= 1)
          grid[s.getStartX() - 1][s.getStartY() + s.getLength()] = 2;
        if(s.getStartX() < 9)
          grid[s.getStartX() + 1][s.getStartY() + s.getLength()] = 2;
      }
    }
  }


  /**
   * Ships are created longest first, so this returns the longest afloat length, or 1 once all are
   * sunk.
   */
  public final int firstAfloatLength() {
    for(int i = 0; i < ships.length; ++i)
      if(!ships[i].isDestroyed())
        return ships[i].getLength();
    return 1;
  }


  public final int getShotsLeft() {
    return shotsLeft;
  }


  public final int getHitPoints() {
    return hitPoints;
  }


  /**
   * Number of ship cells hit so far, since shotsLeft starts at 20 and drops by one per hit or sunk
   * cell.
   */
  public final int getCellsHit() {
    return 20 - shotsLeft;
  }


  public final int countAfloatShips() {
    int found = 0;
    for(int i = 0; i < ships.length; ++i)
      if(!ships[i].isDestroyed())
        ++found;

    return found;
  }


  /**
   * True for any cell not yet shot (0, 1 or 2), including cells with a ship on them.
   */
  public final boolean isWaterCell(int x, int y) {
    if(
         grid[x][y] == 0
      || grid[x][y] == 2
      || grid[x][y] == 1
    )
      return true;

    return false;
  }


  public final boolean allSunk() {
    for(int i = 0; i < ships.length; ++i)
      if(!ships[i].isDestroyed())
        return false;
    return true;
  }


  /**
   * Reads the outcome without changing anything: a ship cell (1) gives 5 if its ship is destroyed
   * and 4 otherwise. Every other value, including earlier hits, gives 3.
   */
  public final short cellState(int x, int y) {
    if(grid[x][y] == 1)
      for(int i = 0; i < ships.length; ++i)
        if(ships[i].occupies(x, y)) {
          if(ships[i].isDestroyed())
            return 5;
          return 4;
        }
    return 3;
  }


  /**
   * Asks each ship to take the hit, in array order. The first ship that accepts either marks the
   * cell 4, or, if this sinks it, shows it and marks all its cells 5.
   */
  public final void fireAt(int x, int y) {
    if(grid[x][y] == 1 || grid[x][y] == 4 || grid[x][y] == 5) {
      for (int i = 0; i < ships.length; ++i)
        if (ships[i].tryHit(x, y)) {
          if (ships[i].isDestroyed()) {
            // Make the ship visible
            ships[i].setShown(true);

            if (ships[i].isVertical()) {
              for (int n = 0; n < ships[i].getLength(); ++n)
                grid[ships[i].getStartX() + n][ships[i].getStartY()] = 5;
            }
            else {
              for (int n = 0; n < ships[i].getLength(); ++n)
                grid[ships[i].getStartX()][ships[i].getStartY() + n] = 5;
            }
          }
          else
            grid[x][y] = 4;

          // Recounts from the grid instead of adjusting by one. After a sunk 2-cell ship plus one
          // more hit, three cells match, giving shotsLeft 17 and hitPoints 30.
          shotsLeft = 20;
          hitPoints = 0;
          for(int ii = 0; ii < grid.length; ++ii)
            for(int jj = 0; jj < grid[ii].length; ++jj)
              if(grid[ii][jj] == 5 || grid[ii][jj] == 4) {
                --shotsLeft;
                hitPoints += 10;
              }

          return;
        }
    }
    // Reached when no ship accepts the shot; the cell becomes 3 whatever it held before.
    grid[x][y] = 3;
  }


  /**
   * Sets hitShipIndex to the first ship whose isFinalTarget accepts (x, y). Leaves it unchanged
   * when none does.
   */
  public final boolean findShipAt(int x, int y) {
    for (int i = 0; i < ships.length; ++i)
      if (ships[i].isFinalTarget(x, y)) {
        hitShipIndex = i;
        return true;
      }

    return false;
  }


  /**
   * Writes 4 without telling any Ship or recounting shotsLeft and hitPoints.
   */
  public final void markHit(int x, int y) {
    grid[x][y] = 4;
  }


  /**
   * Adds a smoke entry for every cell of the ship at hitShipIndex, flagged by orientation;
   * findShipAt has to set that index first.
   */
  public final void markSunkHalo() {
    for(int i = 0; i < ships[hitShipIndex].getLength(); ++i) {
      if(ships[hitShipIndex].isVertical())
        addShotMark(ships[hitShipIndex].getStartX() + i, ships[hitShipIndex].getStartY(), true);
      else
        addShotMark(ships[hitShipIndex].getStartX(), ships[hitShipIndex].getStartY() + i, false);
    }
  }


  /**
   * Third element is 0 for vertical and 1 for horizontal; paint reads it to pick smoke offsets.
   */
  private void addShotMark(int x, int y, boolean vertical) {
    if(vertical)
      shotHistory.addElement(new int[] { x, y, 0 });
    else
      shotHistory.addElement(new int[] { x, y, 1 });
  }


  public final void clearShotHistory() {
    shotHistory.removeAllElements();
  }


  /**
   * Only moves the offsets; ship sprites catch up on the next update and the cursor on the next
   * paint.
   */
  public final void scrollBy(int deltaX, int deltaY) {
    offsetX += deltaX;
    offsetY += deltaY;
  }


  /**
   * Each case releases the ids loadSprites created for that theme value. Only cases 0 and 2 walk
   * fireSprites, because theme 1 leaves it null. The skin-dependent ids below also need useAltSkin
   * unchanged since loading.
   */
  public final void releaseSprites(int world) {
    switch(world) {
      case 0: {
        GameCanvas.releaseSprite(94);
        missMarker        = null;
        GameCanvas.releaseSprite(11);
        gridLabelSprite   = null;
        GameCanvas.releaseSprite(96);
        fireSprite        = null;
        GameCanvas.releaseSprite(95);
        for(int i = 0; i < fireSprites.length; ++i)
          fireSprites[i]  = null;
        fireSprites       = null;
        GameCanvas.releaseSprite(8);
        missSplash        = null;
      }
      break;

      case 1: {
        GameCanvas.releaseSprite(93);
        missMarker        = null;
        GameCanvas.releaseSprite(10);
        gridLabelSprite   = null;
        GameCanvas.releaseSprite(118);
        fireSprite        = null;
        fireSprites       = null;
        GameCanvas.releaseSprite(8);
        missSplash        = null;
      }
      break;

      case 2: {
        GameCanvas.releaseSprite(92);
        missMarker        = null;
        GameCanvas.releaseSprite(9);
        gridLabelSprite   = null;
        GameCanvas.releaseSprite(117);
        fireSprite        = null;
        GameCanvas.releaseSprite(115);
        for(int i = 0; i < fireSprites.length; ++i)
          fireSprites[i]  = null;
        fireSprites       = null;
        GameCanvas.releaseSprite(68);
        missSplash        = null;
      }
    }

    // Ships free their own resources; the ships array itself is kept, and loadSprites replaces it.
    for(int i = 0; i < ships.length; ++i)
      ships[i].dispose();

    if(useAltSkin) {
      GameCanvas.releaseSprite(39);
      explosion       = null;
      GameCanvas.releaseSprite(53);
      hitSprite       = null;
    }
    else {
      GameCanvas.releaseSprite(12);
      explosion       = null;
      GameCanvas.releaseSprite(75);
      hitSprite       = null;
    }

    GameCanvas.releaseSprite(84);
    smokeSprite = null;

    // Splash ids follow BoardGame.theme, not the world argument.
    if(BoardGame.theme == 2) {
      GameCanvas.releaseSprite(2);
    }
    else {
      GameCanvas.releaseSprite(3);
    }

    for(int i = 0; i < splashSprites.length; ++i)
      splashSprites[i] = null;
    splashSprites    = null;

    GameCanvas.releaseSprite(91);
    hitMarker         = null;

    GameCanvas.releaseSprite(79);
    highlightSprite  = null;

    GameCanvas.releaseSprite(116);
    invalidMarker    = null;

    GameCanvas.releaseSprite(72);
    hintMarker       = null;

    GameCanvas.releaseSprite(40);
    shipEndMarker    = null;

    GameCanvas.releaseSprite(18);
    cursor           = null;
  }


  /**
   * Sprite ids depend on BoardGame.theme and useAltSkin, so both must be set before this runs, and
   * stay the same until releaseSprites. Every call builds a new fleet at (0, 0).
   */
  public final void loadSprites() {
    switch(BoardGame.theme) {
      case 0: {
        missMarker        = GameCanvas.createSprite(94);
        missSplash        = GameCanvas.createSprite(8);
        gridLabelSprite   = GameCanvas.createSprite(11);
        fireSprites       = new Sprite[6];
        for(int i = 0; i < fireSprites.length; ++i) {
          fireSprites[i]  = GameCanvas.createSprite(95);
          fireSprites[i].setFrame(i);
        }
        fireSprite        = GameCanvas.createSprite(96);
      }
      break;

      case 1: {
        missMarker        = GameCanvas.createSprite(93);
        missSplash        = GameCanvas.createSprite(8);
        gridLabelSprite   = GameCanvas.createSprite(10);
        fireSprite        = GameCanvas.createSprite(118);
        fireSprites       = null;
      }
      break;

      case 2: {
        missMarker        = GameCanvas.createSprite(92);
        gridLabelSprite   = GameCanvas.createSprite(9);
        missSplash        = GameCanvas.createSprite(68);
        fireSprite        = GameCanvas.createSprite(117);
        fireSprites       = new Sprite[4];
        for(int i = 0; i < fireSprites.length; ++i) {
          fireSprites[i]  = GameCanvas.createSprite(115);
          fireSprites[i].setFrame(i);
        }
      }
    }

    // Ship 0 has 4 cells, ships 1 and 2 have 3, ships 3 to 5 have 2, and ships 6 to 9 have 1;
    // firstAfloatLength relies on this longest-first order.
    ships = new Ship[10];

    // The fleet consists of:
    // - 1 ship with 4 cells
    // - 2 ships with 3 cells
    // - 3 ships with 2 cells
    // - 4 ships with 1 cell
    // Four categories are handled here independently

    for(int i = 0; i < ships.length; ++i) {
      if(i == 0)
        ships[i] = new Ship(BoardGame.theme, 4);
      else
      if(i < 3)
        ships[i] = new Ship(BoardGame.theme, 3);
      else
      if(i < 6)
        ships[i] = new Ship(BoardGame.theme, 2);
      else
        ships[i] = new Ship(BoardGame.theme, 1);
      ships[i].setStartX(0);
      ships[i].setStartY(0);
    }

    if(useAltSkin) {
      explosion         = GameCanvas.createSprite(39);
      explosion.setFrameSequence(explosionFrames);
      hitSprite         = GameCanvas.createSprite(53);
    }
    else {
      explosion         = GameCanvas.createSprite(12);
      explosion.setFrameSequence(smallExplosionFrames);
      hitSprite         = GameCanvas.createSprite(75);
    }

    // Four splash sprites cover every cell of the longest ship, which updateSplashes needs.
    splashSprites     = new Sprite[4];
    for(int i = 0; i < splashSprites.length; ++i) {
      if(BoardGame.theme == 2)
        splashSprites[i] = GameCanvas.createSprite(2);
      else
        splashSprites[i] = GameCanvas.createSprite(3);
      ((Layer)splashSprites[i]).setVisible(false);
    }

    highlightSprite   = GameCanvas.createSprite(79);
    cursor            = GameCanvas.createSprite(18);
    hitMarker         = GameCanvas.createSprite(91);
    invalidMarker     = GameCanvas.createSprite(116);
    ((Layer)invalidMarker).setVisible(false);
    shipEndMarker     = GameCanvas.createSprite(40);
    hintMarker        = GameCanvas.createSprite(72);
    ((Layer)hintMarker).setVisible(false);
    smokeSprite       = GameCanvas.createSprite(84);
    targetSprite      = GameCanvas.createSprite(99);
  }


  public final void setViewport(int x, int y, int width, int height) {
    viewport[0] = x;
    viewport[1] = y;
    viewport[2] = width;
    viewport[3] = height;
  }


  public final void hideCursor(boolean forever) {
    ((Layer)cursor).setVisible(false);
  }


  public final void setShowShips(boolean flag) {
    showShips = flag;
  }


  public final void showCursor(boolean flag) {
    ((Layer)cursor).setVisible(flag);
  }


  /**
   * Shifts the offsets so a box lies inside the viewport: the current ship's first and last cell
   * centres, or the cursor sprite. It returns the old offset minus the new one; with scrolling off
   * it returns {0, 0}.
   */
  public final int[] scrollToFit(boolean forShip) {
    int x1, y1, x2, y2, deltaX = 0, deltaY = 0,
        adjustX = 0, adjustY = 0;
    int[] scrollPos = new int[2];
    int oldX = offsetX, oldY = offsetY;

    updateCursorSprite();
    if(scrollEnabled) {
      if(forShip) {
        Ship s = ships[currentShipIndex];

        // getEndX/getEndY give the far cell; min and max cover either orientation.
        int index = s.getStartX() + s.getStartY() * 10,
            index2= s.getEndX() + s.getEndY() * 10;

        x1 = offsetX + Math.min(pointX[index], pointX[index2]);
        y1 = offsetY + Math.min(pointY[index], pointY[index2]);
        x2 = offsetX + Math.max(pointX[index], pointX[index2]);
        y2 = offsetY + Math.max(pointY[index], pointY[index2]);
      }
      else {
        x1 = ((Layer)cursor).getX();
        y1 = ((Layer)cursor).getY();
        x2 = x1 + ((Layer)cursor).getWidth();
        y2 = y1 + ((Layer)cursor).getHeight();
      }

      // First pushes the board right or down when the box starts before the viewport. For example,
      // viewport y 20 and box top 10 give deltaY 10, and the result holds -10.
      if(x1 < viewport[0])
        deltaX = viewport[0] - x1;

      if(y1 < viewport[1])
        deltaY = viewport[1] - y1;

      if(deltaX < 0)
        deltaX = 0;
      if(deltaY < 0)
        deltaY = 0;

      offsetX += deltaX;
      offsetY += deltaY;

      // Then pulls it back when the box ends past the far edge; this uses the box from before the
      // first shift.
      if(x2 > viewport[0] + viewport[2])
        adjustX = viewport[0] + viewport[2] - x2;

      if(y2 > viewport[1] + viewport[3])
        adjustY = viewport[1] + viewport[3] - y2;

      if(adjustX > 0)
        adjustX = 0;

      if(adjustY > 0)
        adjustY = 0;

      offsetX += adjustX;
      offsetY += adjustY;

      // Cursor and ships are moved to the new offsets before returning, so the caller can redraw
      // at once.
      updateCursorSprite();
      updateShips();

      scrollPos[0] = oldX - offsetX;
      scrollPos[1] = oldY - offsetY;
    }
    return scrollPos;
  }


  /**
   * Restarts at ship 0 on a cleared grid and retries random spots until each ship in turn passes
   * canPlaceCurrent. Leaves currentShipIndex at ships.length.
   */
  public final void randomizeShips() {
    // Replacing grid clears every earlier placement and shot result.
    currentShipIndex = 0;
    grid = new short[10][10];
    Random r = new Random();
    while(currentShipIndex < ships.length) {
      // Each attempt draws a new orientation and start; attempts that fail canPlaceCurrent are
      // simply retried with the same ship.
      ships[currentShipIndex].setVertical(Math.abs(r.nextInt()) % 2 == 0);
      ships[currentShipIndex].setStartX (Math.abs(r.nextInt()) % 10);
      ships[currentShipIndex].setStartY (Math.abs(r.nextInt()) % 10);

      if(canPlaceCurrent()) {
        placeCurrentShip();
        ++currentShipIndex;
      }
    }
    dumpArea();
  }


  // Builds a text dump of the grid; the result is not used
  public final void dumpArea() {
    // Each text line holds one y value across all ten x values.
    String s = "area:\n";
    for(int j = 0; j < grid.length; ++j) {
      for(int i = 0; i < grid[j].length; ++i)
        s += grid[i][j] + " ";
      s += "\n";
    }
  }


  /**
   * With the default spans the corners are (80, 0), (240, 80), (160, 240) and (0, 160). Top-edge
   * vertex i is (80 + 16i, 8i), and right-edge vertex 10 + k is (240 - 8k, 80 + 16k).
   */
  private void buildGridVertices() {
    for(int i = 0; i <= 10; ++i)
      gridVertexX[i] = cellSpanY + i * (cellSpanX / 10);

    for(int i = 11; i <= 20; ++i)
      gridVertexX[i] = gridVertexX[10] - (i - 10) * (cellSpanY / 10);

    // Bottom-edge vertex i is top vertex i - 21 moved by (-80, +160). For example, vertex 21 is
    // (0, 160) and vertex 30 is (160, 240).
    for(int i = 21; i <= 30; ++i)
      gridVertexX[i] = gridVertexX[i - 10 - 10 -1] - cellSpanY;

    // Left-edge vertex i is right vertex i - 20 moved by (-160, -80). For example, vertex 31 is
    // (232 - 160, 96 - 80) = (72, 16).
    for(int i = 31; i < 40; ++i)
      gridVertexX[i] = gridVertexX[i - 10 - 10] - cellSpanX;

    for(int i = 0; i <= 10; ++i)
      gridVertexY[i] = i * (cellSpanY / 10);

    for(int i = 11; i <= 20; ++i)
      gridVertexY[i] = gridVertexY[10] + (i - 10) * (cellSpanX / 10);

    for(int i = 21; i <= 30; ++i)
      gridVertexY[i] = gridVertexY[i - 10 - 10 -1] + cellSpanX;

    for(int i = 31; i < 40; ++i)
      gridVertexY[i] = gridVertexY[i - 10 - 10] - cellSpanY;
  }


  private void buildPoints() {
    pointX = new int[100];
    pointY = new int[100];

    // Centre of the cell whose corners are (80, 0), (96, 8), (72, 16) and (88, 24): 80 - 8 + 12 =
    // 84 and 0 + 12 = 12.
    pointX[0] = gridVertexX[0] - cellSpanY / 10 + (cellSpanY / 10 + cellSpanX / 10) / 2;
    pointY[0] = gridVertexY[0] + (cellSpanY / 10 + cellSpanX / 10) / 2;

    int stepY = cellSpanY / 10,
        stepX = cellSpanX / 10;

    for(int i = 1; i < 100; ++i) {
      if(i % 10 == 0) {
        // The first cell of each y row steps (-8, +16) from cell 0.
        pointX[i] = pointX[0] - (i / 10) * cellSpanY / 10;
        pointY[i] = pointY[0] + (i / 10) * cellSpanX / 10;
      }
      else {
        // Along a row each x adds (16, 8). For example, index 23 is (84 - 16 + 48, 12 + 32 + 24) =
        // (116, 68).
        pointX[i] = pointX[(i / 10) * 10] + (i % 10) * stepX;
        pointY[i] = pointY[(i / 10) * 10] + (i % 10) * stepY;
      }
    }
  }


  /**
   * Centres the cursor on its cell, then centres invalidMarker inside the cursor and shows it only
   * when the cursor is visible over a cell already shot.
   */
  private void updateCursorSprite() {
    int index = cursorY * 10 + cursorX;
    ((Layer)cursor).setPosition(offsetX + pointX[index] - ((Layer)cursor).getWidth() / 2, offsetY + pointY[index] - ((Layer)cursor).getHeight() / 2);
    ((Layer)invalidMarker).setPosition(
      ((Layer)cursor).getX() + (((Layer)cursor).getWidth() - ((Layer)invalidMarker).getWidth()) / 2,
      ((Layer)cursor).getY() + (((Layer)cursor).getHeight() - ((Layer)invalidMarker).getHeight()) / 2
    );
    ((Layer)invalidMarker).setVisible(((Layer)cursor).isVisible() && !isWaterCell(cursorX, cursorY));
  }


  /**
   * Sets frame 1 when cell number cellIndex of the current ship is in targets; Vector.indexOf
   * matches the new Cell by equals.
   */
  private void updateTargetSprite(Vector targets, int cellIndex) {
    if(targets != null) {
      if(ships[currentShipIndex].isVertical()) {
        if(targets.indexOf(new Cell(ships[currentShipIndex].getStartX() + cellIndex, ships[currentShipIndex].getStartY())) != -1) {
          targetSprite.setFrame(1);
          return;
        }
        else
          targetSprite.setFrame(0);
      }
      else {
        if(targets.indexOf(new Cell(ships[currentShipIndex].getStartX(), ships[currentShipIndex].getStartY() + cellIndex)) != -1) {
          targetSprite.setFrame(1);
          return;
        }
        else
          targetSprite.setFrame(0);
      }
    }
    else
      targetSprite.setFrame(0);
  }


  /**
   * Theme 1 has no trail sprites, so only the head is drawn there.
   */
  public final void paintFire(Graphics gc) {
    fireSprite.paint(gc);
    if(fireSprites != null) {
      for(int i = 0; i < fireSprites.length; ++i)
        fireSprites[i].paint(gc);
    }
  }


  /**
   * Centres the miss splash on the cursor cell with a theme-specific offset.
   */
  public final void paintMissSplash(Graphics gc) {
    int adjX,
        adjY;

    if(BoardGame.theme == 2) {
      adjX = -6;
      adjY = -7;
    }
    else {
      adjX = -12;
      adjY = -21;
    }

    ((Layer)missSplash).setPosition(
      offsetX + pointX[cursorY * 10 + cursorX] + adjX,
      offsetY + pointY[cursorY * 10 + cursorX] + adjY
    );
    missSplash.paint(gc);
  }


  /**
   * Returns with explosionActive false once the explosion is hidden. It only draws the current
   * frame and hides the sprite when that frame is the last in the sequence.
   */
  public final void paintExplosion(Graphics gc) {
    explosionActive = true;
    if(((Layer)explosion).isVisible()) {
      if(useAltSkin) {
        ((Layer)explosion).setPosition(
          offsetX + pointX[cursorY * 10 + cursorX] - 11,
          offsetY + pointY[cursorY * 10 + cursorX] - 15
        );
      }
      else {
        ((Layer)explosion).setPosition(
          offsetX + pointX[cursorY * 10 + cursorX] - 14,
          offsetY + pointY[cursorY * 10 + cursorX] - 23
        );
      }
      explosion.paint(gc);

      if(
        explosion.getFrame() == explosion.getFrameSequenceLength() - 1
      ) {
        ((Layer)explosion).setVisible(false);
      }
    }
    else
      explosionActive = false;
  }


  public final boolean isExplosionActive() {
    return explosionActive;
  }


  /**
   * Restarts from frame 0 and shows the sprite, so the next paintExplosion calls draw it.
   */
  public final void startExplosion(boolean flag) {
    explosionActive = true;
    explosion.setFrame(0);
    ((Layer)explosion).setVisible(true);
  }


  public final void paintSplashes(Graphics gc) {
    for(int i = 0; i < splashSprites.length; ++i)
      splashSprites[i].paint(gc);
  }


  /**
   * Shows one splash per cell of the ship at hitShipIndex and hides the rest. Once splash 0
   * reaches its last frame it hides them all and sets splashDone. A call after that shows them
   * again, so the cycle restarts.
   */
  public final void updateSplashes() {
    if(hitShipIndex == -1)
      return;

    splashDone = false;

    int index;
    for(int i = 0; i < ships[hitShipIndex].getLength(); ++i) {
      ((Layer)splashSprites[i]).setVisible(true);
      if(ships[hitShipIndex].isVertical())
        index = ships[hitShipIndex].getStartY() * 10 + ships[hitShipIndex].getStartX() + i;
      else
        index = (ships[hitShipIndex].getStartY() + i) * 10 + ships[hitShipIndex].getStartX();

      ((Layer)splashSprites[i]).setPosition(
        offsetX + pointX[index] - 27,
        offsetY + pointY[index] - 20
      );
    }

    for(int i = ships[hitShipIndex].getLength(); i < splashSprites.length; ++i)
      ((Layer)splashSprites[i]).setVisible(false);

    if(
      splashSprites[0].getFrame() == splashSprites[0].getFrameSequenceLength() - 1
    ) {
      for(int i = 0; i < splashSprites.length; ++i)
        ((Layer)splashSprites[i]).setVisible(false);
      splashDone = true;
    }

    for(int i = 0; i < splashSprites.length; ++i)
      splashSprites[i].nextFrame();
    smokeSprite.nextFrame();
    hitSprite.nextFrame();
  }


  /**
   * Moves the shot one step along its path to the cursor cell. With all positions on screen, a
   * default-skin shot takes 26 drawing calls plus one more that hides it and sets fireDone.
   */
  public final void advanceFire() {
    int[] xParam,
          yParam;

    if(useAltSkin) {
      xParam = missileOffsetsX;
      yParam = missileOffsetsY;
    }
    else {
      xParam = shotOffsetsX;
      yParam = shotOffsetsY;
    }
    fireDone = false;
    // The call after the last position ends the flight and resets shotStep for the next one.
    if(shotStep == xParam.length) {
      fireDone = true;
      shotStep = 0;
      ((Layer)fireSprite).setVisible(false);
      if(fireSprites != null) {
        for(int i = 0; i < fireSprites.length; ++i)
          ((Layer)fireSprites[i]).setVisible(false);
      }
      return;
    }

    int index = cursorY * 10 + cursorX;

    // A new flight shows the head sprite and narrows a 6-frame sequence to the alt or default
    // half.
    if(shotStep == 0) {
      ((Layer)fireSprite).setVisible(true);
      if(fireSprite.getFrameSequenceLength() == 6) {
        if(useAltSkin)
          fireSprite.setFrameSequence(new int[] { 3, 4, 5 });
        else
          fireSprite.setFrameSequence(new int[] { 0, 1, 2 });
      }

      // Skip the positions that lie off screen
      do {
        ((Layer)fireSprite).setPosition(
          offsetX + pointX[index] + xParam[shotStep] - ((Layer)fireSprite).getWidth() / 2,
          offsetY + pointY[index] + yParam[shotStep] - ((Layer)fireSprite).getHeight() / 2
        );
        // Advances past each start position that lies off screen, stopping at the first one on
        // screen or at the end of the table.
        ++shotStep;
      } while(
        (  ((Layer)fireSprite).getX() < 0
        || ((Layer)fireSprite).getX() > GameCanvas.screenWidth
        || ((Layer)fireSprite).getY() < 0
        || ((Layer)fireSprite).getY() > GameCanvas.screenHeight)
        && shotStep < xParam.length
      );
      // Steps back onto the position the loop stopped on, since the loop increments once past it.
      if(shotStep > 0)
        --shotStep;
    }

    // With a 3-frame sequence the frame follows progress: steps 0..11 use frame 0, 12..19 frame 1
    // and later steps frame 2. For example, step 15 shows frame 1.
    if(fireSprite.getFrameSequenceLength() == 3) {
      if(shotStep < 12)
        fireSprite.setFrame(0);
      else
      if(shotStep < 20)
        fireSprite.setFrame(1);
      else
        fireSprite.setFrame(2);
    }

    ((Layer)fireSprite).setPosition(
      offsetX + pointX[index] + xParam[shotStep] - ((Layer)fireSprite).getWidth() / 2,
      offsetY + pointY[index] + yParam[shotStep] - ((Layer)fireSprite).getHeight() / 2
    );

    // Trail sprite i sits i steps behind the head, so sprite 0 covers the head and trail sprites
    // beyond shotStep stay hidden.
    if(fireSprites != null) {
      for(int i = 0; i < fireSprites.length; ++i) {
        if(i < shotStep) {
          ((Layer)fireSprites[i]).setPosition(
            offsetX + pointX[index] + xParam[shotStep - i] - ((Layer)fireSprites[i]).getWidth() / 2,
            offsetY + pointY[index] + yParam[shotStep - i] - ((Layer)fireSprites[i]).getHeight() / 2
          );
          ((Layer)fireSprites[i]).setVisible(true);
        }
        else
          ((Layer)fireSprites[i]).setVisible(false);
      }
    }

    smokeSprite.nextFrame();

    ++shotStep;
  }


  public final boolean isFireDone() {
    return fireDone;
  }


  /**
   * Rebuilds the list by insertion sort on startY, then startX, so paint draws from the top of the
   * board down. For example, starts (2, 5), (7, 1), (0, 5) give (7, 1), (0, 5), (2, 5).
   */
  public final void rebuildVisibleShips() {
    visibleShips = new Vector();
    int i = 0;
    for(i = 0; i < currentShipIndex; ++i) {
      int j = 0;
      for(j = 0; j < visibleShips.size(); ++j) {
        Ship s = (Ship)visibleShips.elementAt(j);
        if(s.getStartY() > ships[i].getStartY()) {
          visibleShips.insertElementAt(ships[i], j);
          break;
        }
        else
        if(s.getStartY() == ships[i].getStartY() && s.getStartX() > ships[i].getStartX()) {
          visibleShips.insertElementAt(ships[i], j);
          break;
        }
      }
      if(j == visibleShips.size())
        visibleShips.addElement(ships[i]);
    }
    // The ship still being placed is inserted too, using the same ordering.
    if(visibleShips.size() == currentShipIndex) {
      if(i < ships.length) {
        int j;
        for(j = 0; j < visibleShips.size(); ++j) {
          Ship s = (Ship)visibleShips.elementAt(j);
          if(s.getStartY() > ships[i].getStartY()) {
            visibleShips.insertElementAt(ships[i], j);
            break;
          }
          else
          if(s.getStartY() == ships[i].getStartY() && s.getStartX() > ships[i].getStartX()) {
            visibleShips.insertElementAt(ships[i], j);
            break;
          }
        }
        if(j == visibleShips.size())
          visibleShips.addElement(ships[i]);
      }
    }
    if(currentShipIndex == 0)
      visibleShips.addElement(ships[0]);
  }


  /**
   * Runs a 12-call blink: calls 1 to 8 show every afloat ship and calls 9 to 12 hide them, after
   * which the count resets to 0.
   */
  public final void advanceTick() {
    ++tickCount;

    if(tickCount < 9) {
      for(int i = 0; i < ships.length; ++i)
        if(!ships[i].isDestroyed())
          ships[i].setShown(true);
      return;
    }
    else {
      for(int i = 0; i < ships.length; ++i)
        if(!ships[i].isDestroyed())
          ships[i].setShown(false);
    }

    if(tickCount >= 12)
      tickCount = 0;
  }


  /**
   * Selects explosion, hit and shot assets and offsets; it must be set before loadSprites and kept
   * until releaseSprites.
   */
  public final void setAltSkin(boolean flag) {
    useAltSkin   = flag;
  }


  public final boolean isSplashDone() {
    return splashDone;
  }


  final void showHintMarker(boolean flag) {
    ((Layer)hintMarker).setVisible(true);
  }
}
