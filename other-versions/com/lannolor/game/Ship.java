/*
 * Models one ship on a 10x10 grid: its length, orientation, start cell, a hit flag per cell, and
 * the sprites that draw it. The constructor loads sprites chosen by theme and length. release
 * unloads the same ids, but it picks them by GameScreen.theme, so that value must still equal the
 * theme the ship was built with. Placement goes setStartX/setStartY and setHorizontal, then
 * updatePosition turns the grid cell into pixel positions through the offset tables, and only then
 * do paint3 and paintSegments draw in place. During play, hit marks cells, isDestroyed and
 * isLastCellAt read those marks, and sink switches drawing to the hit sprites.
 */
package com.lannolor.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class Ship {
	private Sprite horizontalSprite;
	private Sprite verticalSprite;
	private Sprite horizontalHitSprite;
	private Sprite verticalHitSprite;
        /**
         * Number of grid cells the ship covers; the constructor handles only 1 to 4, and every
         * offset table below is indexed by it.
         */
        private int length;
        /**
         * Starts false, so a new ship is vertical until setHorizontal(true) is called.
         */
        private boolean horizontal;
	/**
	 * Grid column of the first cell; -1 (set in the constructor) means not yet placed, which
	 * paint3 checks.
	 */
	private int startX;
	private int startY;
	/**
	 * One flag per cell, index 0 at the start cell; set only by hit.
	 */
	private boolean[] hits;
	/**
	 * Pixel offset pairs from the start cell to the ship sprite, read at 2*length and 2*length+1,
	 * so pair 0 is unused; for length 3, the pair is entries 6 and 7, giving dx -10 and dy -37.
	 * The Alt tables are used when GameScreen.theme is 2.
	 */
	private static short[] spriteOffsetsH = new short[] { 0, 0, -13, -13, -11, -13, -10, -37, -10, -36 };
	private static short[] spriteOffsetsHAlt = new short[] { 0, 0, -10, -11, -11, -13, -10, -37, -10, -28 };

	private static short[] spriteOffsetsV = new short[] { 0, 0, -10, -15, -16, -14, -25, -28, -34, -26 };
	private static short[] spriteOffsetsVAlt = new short[] { 0, 0, -9, -13, -15, -13, -26, -28, -35, -19 };
	
	/**
	 * Same pair layout as the tables above, but for placing the hit sprites.
	 */
	private static short[] hitOffsetsH = new short[] { 0, 0, -10, -9, -9, -12, -10, -10, -6, -9 };

	private static short[] hitOffsetsV = new short[] { 0, 0, -9, -11, -17, -13, -27, -10, -33, -6 };
	
	/**
	 * Row per length, holding one x,y pair per segment sprite, relative to the ship sprite's
	 * position; row sizes 4, 6, 8, 12 match the 2, 3, 4, 6 segments the constructor makes for
	 * lengths 1 to 4.
	 */
	private static short[][] segmentOffsetsH = new short[][] { 
		new short[] { },
		new short[] { -5, 10, 8, 15 },
		new short[] { -3, 10, 15, 17, -3, 20 },
		new short[] { -11, 40, 38, 60, 15, 37, 0, 52 },
		new short[] { -5, 33, 2, 46, 23, 32, 22, 52, 21, 59, 58, 54 } };

	private static short[][] segmentOffsetsV = new short[][] { 
		new short[] { },
		new short[] { -5, 18, 7, 6 },
		new short[] { -11, 19, -6, 30, 15, 10 },
		new short[] { 28, 36, -12, 50, 10, 22, -4, 60 },
		new short[] { 20,50, -10, 78, 32, 20, 12, 25, 32, 37, -10, 65 } };


	
	/**
	 * Extra animated sprites that move with the ship and are stepped by advanceFrame.
	 */
	private Sprite[] segments;
	
	private boolean sunk;

	/**
	 * Requires theme 0 to 2 and length 1 to 4; any other value leaves horizontalSprite null, so
	 * the setVisible call below throws NullPointerException. Both orientation sprites start
	 * hidden, and the hit sprites keep whatever visibility they were loaded with.
	 */
	public Ship(final int theme, final int length) {
		switch (theme) {
		case 0:
			switch (length) {
			case 1:
				horizontalSprite = GameCanvas.loadSprite(130);
				verticalSprite = GameCanvas.loadSprite(134);
				horizontalHitSprite = GameCanvas.loadSprite(140);
				verticalHitSprite = GameCanvas.loadSprite(137);

				// Each length has its own segment count, and it must match the pair count in
				// segmentOffsetsH/V for that length, or updatePosition indexes past the row.
				segments = new Sprite[2];
				for (int i=0; i<segments.length; i++) {
					segments[i] = GameCanvas.loadSprite(104);
				}
				break;
			case 2:
				horizontalSprite = GameCanvas.loadSprite(103);
				verticalSprite = GameCanvas.loadSprite(113);
				horizontalHitSprite = GameCanvas.loadSprite(108);
				verticalHitSprite = GameCanvas.loadSprite(116);
				
				segments = new Sprite[3];
				for (int i=0; i<2; i++) {
					segments[i] = GameCanvas.loadSprite(83);
				}
				segments[2] = GameCanvas.loadSprite(104);
				
				break;
			case 3:
				horizontalSprite = GameCanvas.loadSprite(53);
				verticalSprite = GameCanvas.loadSprite(76);
				horizontalHitSprite = GameCanvas.loadSprite(90);
				verticalHitSprite = GameCanvas.loadSprite(81);

				segments = new Sprite[4];
				for (int i=0; i<2; i++) {
					segments[i] = GameCanvas.loadSprite(104);
				}
				for (int i=2; i<segments.length; i++) {
					segments[i] = GameCanvas.loadSprite(83);
				}
				
				break;
			case 4:
				horizontalSprite = GameCanvas.loadSprite(39);
				verticalSprite = GameCanvas.loadSprite(48);
				verticalHitSprite = GameCanvas.loadSprite(69);
				horizontalHitSprite = GameCanvas.loadSprite(73);
				
				segments = new Sprite[6];
				for (int i=0; i<2; i++) {
					segments[i] = GameCanvas.loadSprite(83);
				}
				for (int i=2; i<segments.length; i++) {
					segments[i] = GameCanvas.loadSprite(104);
				}
				break;
			}
			break;
			
		case 1:
			switch (length) {
			case 1:
				horizontalSprite = GameCanvas.loadSprite(129);
				verticalSprite = GameCanvas.loadSprite(133);
				horizontalHitSprite = GameCanvas.loadSprite(139);
				verticalHitSprite = GameCanvas.loadSprite(136);
				
				segments = new Sprite[2];
				for (int i=0; i<segments.length; i++) {
					segments[i] = GameCanvas.loadSprite(104);
				}
				break;
			case 2:
				horizontalSprite = GameCanvas.loadSprite(102);
				verticalSprite = GameCanvas.loadSprite(112);
				horizontalHitSprite = GameCanvas.loadSprite(107);
				verticalHitSprite = GameCanvas.loadSprite(115);
				
				segments = new Sprite[3];
				for (int i=0; i<2; i++) {
					segments[i] = GameCanvas.loadSprite(83);
				}
				segments[2] = GameCanvas.loadSprite(104);
				
				break;
			case 3:
				horizontalSprite = GameCanvas.loadSprite(52);
				verticalSprite = GameCanvas.loadSprite(75);
				horizontalHitSprite = GameCanvas.loadSprite(89);
				verticalHitSprite = GameCanvas.loadSprite(80);
				
				segments = new Sprite[4];
				for (int i=0; i<2; i++) {
					segments[i] = GameCanvas.loadSprite(104);
				}
				for (int i=2; i<segments.length; i++) {
					segments[i] = GameCanvas.loadSprite(83);
				}
				break;
			case 4:
				horizontalSprite = GameCanvas.loadSprite(38);
				verticalSprite = GameCanvas.loadSprite(47);
				horizontalHitSprite = GameCanvas.loadSprite(72);
				verticalHitSprite = GameCanvas.loadSprite(68);
				
				segments = new Sprite[6];
				for (int i=0; i<2; i++) {
					segments[i] = GameCanvas.loadSprite(83);
				}
				for (int i=2; i<segments.length; i++) {
					segments[i] = GameCanvas.loadSprite(104);
				}
				break;
			}
			break;
			
		case 2:
			switch (length) {
			case 1:
				horizontalSprite = GameCanvas.loadSprite(128);
				verticalSprite = GameCanvas.loadSprite(132);
				horizontalHitSprite = GameCanvas.loadSprite(138);
				verticalHitSprite = GameCanvas.loadSprite(135);
				
				segments = new Sprite[2];
				for (int i=0; i<segments.length; i++) {
					segments[i] = GameCanvas.loadSprite(104);
				}
				break;
			case 2:
				horizontalSprite = GameCanvas.loadSprite(101);
				verticalSprite = GameCanvas.loadSprite(111);
				horizontalHitSprite = GameCanvas.loadSprite(106);
				verticalHitSprite = GameCanvas.loadSprite(114);
				
				segments = new Sprite[3];
				for (int i=0; i<2; i++) {
					segments[i] = GameCanvas.loadSprite(83);
				}
				segments[2] = GameCanvas.loadSprite(104);
				
				break;
			case 3:
				horizontalSprite = GameCanvas.loadSprite(51);
				verticalSprite = GameCanvas.loadSprite(74);
				horizontalHitSprite = GameCanvas.loadSprite(88);
				verticalHitSprite = GameCanvas.loadSprite(79);

				segments = new Sprite[4];
				for (int i=0; i<2; i++) {
					segments[i] = GameCanvas.loadSprite(104);
				}
				for (int i=2; i<segments.length; i++) {
					segments[i] = GameCanvas.loadSprite(83);
				}
				break;
			case 4:
				horizontalSprite = GameCanvas.loadSprite(37);
				verticalSprite = GameCanvas.loadSprite(46);
				horizontalHitSprite = GameCanvas.loadSprite(71);
				verticalHitSprite = GameCanvas.loadSprite(67);
				
				segments = new Sprite[6];
				for (int i=0; i<2; i++) {
					segments[i] = GameCanvas.loadSprite(83);
				}
				for (int i=2; i<segments.length; i++) {
					segments[i] = GameCanvas.loadSprite(104);
				}
				break;
			}
			break;
		}
		
		// Hidden until setHorizontal or setVisible2 shows the one for the current orientation.
		horizontalSprite.setVisible(false);
		verticalSprite.setVisible(false);
				
		this.length = length;
		
		startX = -1;
		startY = -1;

		hits = new boolean[length];
		for (int i=0; i<hits.length; i++) {
			hits[i] = false;
		}
		
		sunk = false;
		
	}
	
	/**
	 * Unloads the same ids the constructor loaded for this theme and length, each segment id only
	 * once even when several segments share it. Afterwards every sprite reference is null, so any
	 * later paint, position or visibility call throws.
	 */
	public final void release() {
		switch (GameScreen.theme) {
		case 0:
			switch (length) {
			case 1:
				GameCanvas.unloadSprite(130);
				GameCanvas.unloadSprite(134);
				GameCanvas.unloadSprite(140);
				GameCanvas.unloadSprite(137);
				GameCanvas.unloadSprite(104);
				break;
				
			case 2:
				GameCanvas.unloadSprite(103);
				GameCanvas.unloadSprite(113);
				GameCanvas.unloadSprite(108);
				GameCanvas.unloadSprite(116);
				GameCanvas.unloadSprite(83);
				GameCanvas.unloadSprite(104);
				break;
				
			case 3:
				GameCanvas.unloadSprite(53);
				GameCanvas.unloadSprite(76);
				GameCanvas.unloadSprite(90);
				GameCanvas.unloadSprite(81);
				GameCanvas.unloadSprite(104);
				GameCanvas.unloadSprite(83);
				
				break;
	
			case 4:
				GameCanvas.unloadSprite(39);
				GameCanvas.unloadSprite(48);
				GameCanvas.unloadSprite(73);
				GameCanvas.unloadSprite(69);
				GameCanvas.unloadSprite(83);
				GameCanvas.unloadSprite(104);

				break;				
			}
			break;
				
		case 1:
			switch (length) {
			case 1:
				GameCanvas.unloadSprite(129);
				GameCanvas.unloadSprite(133);
				GameCanvas.unloadSprite(139);
				GameCanvas.unloadSprite(136);
				GameCanvas.unloadSprite(104);
				break;
				
			case 2:
				GameCanvas.unloadSprite(102);
				GameCanvas.unloadSprite(112);
				GameCanvas.unloadSprite(107);
				GameCanvas.unloadSprite(115);
				GameCanvas.unloadSprite(83);
				GameCanvas.unloadSprite(104);
				break;
				
			case 3:
				GameCanvas.unloadSprite(52);
				GameCanvas.unloadSprite(75);
				GameCanvas.unloadSprite(89);
				GameCanvas.unloadSprite(80);
				GameCanvas.unloadSprite(104);
				GameCanvas.unloadSprite(83);
				
				break;
	
			case 4:
				GameCanvas.unloadSprite(38);
				GameCanvas.unloadSprite(47);
				GameCanvas.unloadSprite(72);
				GameCanvas.unloadSprite(68);
				GameCanvas.unloadSprite(83);
				GameCanvas.unloadSprite(104);

				break;				
			}
			break;
				
		case 2:
			switch (length) {
			case 1:
				GameCanvas.unloadSprite(128);
				GameCanvas.unloadSprite(132);
				GameCanvas.unloadSprite(138);
				GameCanvas.unloadSprite(135);
				GameCanvas.unloadSprite(104);
				break;
				
			case 2:
				GameCanvas.unloadSprite(101);
				GameCanvas.unloadSprite(111);
				GameCanvas.unloadSprite(106);
				GameCanvas.unloadSprite(114);
				GameCanvas.unloadSprite(83);
				GameCanvas.unloadSprite(104);
				break;
				
			case 3:
				GameCanvas.unloadSprite(51);
				GameCanvas.unloadSprite(74);
				GameCanvas.unloadSprite(88);
				GameCanvas.unloadSprite(79);
				GameCanvas.unloadSprite(104);
				GameCanvas.unloadSprite(83);
				
				break;
	
			case 4:
				GameCanvas.unloadSprite(37);
				GameCanvas.unloadSprite(46);
				GameCanvas.unloadSprite(71);
				GameCanvas.unloadSprite(67);
				GameCanvas.unloadSprite(83);
				GameCanvas.unloadSprite(104);

				break;				
			}
			break;
		}
		horizontalSprite = null;
		verticalSprite = null;
		horizontalHitSprite = null;
		verticalHitSprite = null;
		for (int i=0; i<segments.length; i++) {
			segments[i] = null;
		}
		segments = null;
		
	}
	
	
	/**
	 * Reads only the sprite for the current orientation; the other one is kept hidden by
	 * setHorizontal.
	 */
	public final boolean isVisible2() {
		return (horizontal ? horizontalSprite.isVisible() : verticalSprite.isVisible());
	}
	
	public final void setVisible2(final boolean visible) {
		if (horizontal) {
			horizontalSprite.setVisible(visible);
		}
		else {
			verticalSprite.setVisible(visible);
		}
		
	}
	
	public final void setStartX(final int x) {
		startX = x;
	}
	
	public final void setStartY(final int y) {
		startY = y;
	}
	
	public final int getStartX() {
		return startX;
	}
	
	public final int getStartY() {
		return startY;
	}
	
	/**
	 * Last covered column; for a horizontal ship of length 4 starting at column 3, 3 + 4 - 1 = 6.
	 */
	public final int getEndX() {
		if (horizontal) {
			return startX + length - 1;
		}
		else {
			return startX;
		}
	}
	
	public final int getEndY() {
		if (horizontal) {
			return startY;
		}
		else {
			return startY + length - 1;
		}
	}
	
	/**
	 * Draws nothing until both start coordinates are set. Once sink has run, the hit sprite is
	 * drawn instead of the intact one. Call updatePosition first, or the sprite is drawn at a
	 * stale position.
	 */
	public final void paint3(final Graphics g) {
		if (horizontal) {
			if (startX == -1 || startY == -1) {
				return;
			}

			if (sunk) {
				horizontalHitSprite.paint(g);
			}
			else {
				horizontalSprite.paint(g);
			}
		}
		else {
			if (startX == -1 || startY == -1) {
				return;
			}
			
			if (sunk) {
				verticalHitSprite.paint(g);
			}
			else {
				verticalSprite.paint(g);
			}
		}
	}
	
	public final boolean isHorizontal() {
		return horizontal;
	}
	
	/**
	 * Acts only on a real change of orientation. It swaps which sprite is shown, then pulls the
	 * ship back so it fits inside the 10 cells. For example, turning a length 3 ship horizontal at
	 * column 8 gives 8 + 3 = 11, so startX becomes 7 and the ship covers columns 7 to 9. An
	 * unplaced start of -1 is never clamped.
	 */
	public final void setHorizontal(final boolean horiz) {
		if (horizontal != horiz) {
			horizontal = horiz;
			if (horizontal) {
				horizontalSprite.setVisible(true);
				verticalSprite.setVisible(false);
				
				if (startX + length >= 10) {
					startX = 10 - length;
				}
			}
			else {
				horizontalSprite.setVisible(false);
				verticalSprite.setVisible(true);
				
				if (startY + length >= 10) {
					startY = 10 - length;
				}
			}
		}
	}
	
	public final int getLength() {
		return length;
	}
	
	/**
	 * Paints every segment with no orientation or placement check, so positions come from the last
	 * updatePosition call.
	 */
	public final void paintSegments(final Graphics g) {
		for (int i=0; i<segments.length; i++) {
			segments[i].paint(g);
		}
	}
	
	/**
	 * cellX and cellY are read at the row-major index startY*10+startX, so the start cell must be
	 * placed first; with -1 coordinates the index is negative and the array access throws. For
	 * example, start (2,4) reads index 42.
	 */
	public final void updatePosition(final int componentX, final int componentY, final int[] cellX, final int[] cellY) {
		short dx;
		short dy;
		
		int index = startY*10+startX;
		
		if (horizontal) {
			if (GameScreen.theme == 2) {
				dx = spriteOffsetsHAlt[2*length];
				dy = spriteOffsetsHAlt[2*length + 1];
			}
			else {
				dx = spriteOffsetsH[2*length];
				dy = spriteOffsetsH[2*length + 1];
			}
			// Only the sprites for the current orientation are moved, so after setHorizontal this
			// must be called again before painting.
			horizontalSprite.setPosition(componentX + cellX[index] + dx, componentY + cellY[index] + dy);
			horizontalHitSprite.setPosition(componentX + cellX[index] + hitOffsetsH[2*length], componentY + cellY[index] + hitOffsetsH[2*length + 1]);
		}
		else {
			if (GameScreen.theme == 2) {
				dx = spriteOffsetsVAlt[2*length];
				dy = spriteOffsetsVAlt[2*length + 1];
			}
			else {
				dx = spriteOffsetsV[2*length];
				dy = spriteOffsetsV[2*length + 1];
			}
			verticalSprite.setPosition(componentX + cellX[index] + dx, componentY + cellY[index] + dy);
			verticalHitSprite.setPosition(componentX + cellX[index] + hitOffsetsV[2*length], componentY + cellY[index] + hitOffsetsV[2*length + 1]);
		}
		
		// Segments are placed from the ship sprite's position just set above, so this loop must
		// come after those setPosition calls.
		if (horizontal) {
			for (int i=0; i<segments.length; i++) {
				segments[i].setPosition(
						horizontalSprite.getX() + segmentOffsetsH[length][2*i], 
						horizontalSprite.getY() + segmentOffsetsH[length][2*i+1]);
			}
		}
		else {
			for (int i=0; i<segments.length; i++) {
				segments[i].setPosition(
						verticalSprite.getX() + segmentOffsetsV[length][2*i], 
						verticalSprite.getY() + segmentOffsetsV[length][2*i+1]);
			}
		}
		
	}

	/**
	 * Reports the position of whichever sprite paint3 would draw, following the same sunk and
	 * orientation choice.
	 */
	public final int getX2() {
		return sunk ? (horizontal ? horizontalHitSprite.getX() : verticalHitSprite.getX()) : (horizontal ? horizontalSprite.getX() : verticalSprite.getX());
	}
	
	public final int getY2() {
		return sunk ? (horizontal ? horizontalHitSprite.getY() : verticalHitSprite.getY()) : (horizontal ? horizontalSprite.getY() : verticalSprite.getY());
	}
	
	/**
	 * ANDs every hit flag, so the result is true only when each cell has been hit.
	 */
	public final boolean isDestroyed() {
		boolean result = true;
		for (int i=0; i<hits.length; i++) {
			result &= hits[i];
		}
		return result;
	}
	
	/**
	 * Only sets the flag that switches paint3, getX2 and getY2 to the hit sprites; it does not
	 * touch hits.
	 */
	public final void sink(final boolean immediate) {
		sunk = true;
		
		
	}
	
	/**
	 * Returns true for any cell the ship covers, including one already hit, which is simply marked
	 * again. For example, a vertical ship at (5,2) of length 3 hit at (5,4) sets hits[2].
	 */
	public final boolean hit(final int hitX, final int hitY) {
		if (horizontal) {
			if (hitY == startY && hitX >= startX && hitX < startX + length) {
				hits[hitX - startX] = true;
				return true;
			}
		}
		else {
			if (hitX == startX && hitY >= startY && hitY < startY + length) {
				hits[hitY - startY] = true;
				return true;
			}
		}
		return false;
	}
	
	/**
	 * True only when exactly one cell is still unhit and the given cell is that one. For example,
	 * a horizontal length 2 ship at (0,0) with hits [true, false] gives true for (1,0) and false
	 * for (0,0).
	 */
	public final boolean isLastCellAt(final int cellX, final int cellY) {
		int count = 0;
		for (int i=0; i<hits.length; i++) {
			if (!hits[i]) {
				count++;
			}
		}
		
		if (count != 1) {
			return false;
		}
		
		// Stays -1 when the cell is not on the ship, which makes the answer false.
		int idx = -1;
		
		if (horizontal) {
			if (startY == cellY) {
				for (int i=0; i<length; i++) {
					if (startX + i == cellX) {
						idx = i;
						break;
					}
				}
			}
		}
		else {
			if (startX == cellX) {
				for (int i=0; i<length; i++) {
					if (startY + i == cellY) {
						idx = i;
						break;
					}
				}
			}
		}
		
		if (idx == -1 || hits[idx]) {
			return false;
		}
		else {
			return true;
		}
		
	}
	
	/**
	 * Same range test as hit, but it does not mark anything.
	 */
	public final boolean occupies(final int cellX, final int cellY) {
		if (horizontal) {
			if (cellY == startY && cellX >= startX && cellX < startX + length) {
				return true;
			}
		}
		else {
			if (cellX == startX && cellY >= startY && cellY < startY + length) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Sprite.nextFrame wraps to the first frame after the last one, so this can be called every
	 * tick.
	 */
	public final void advanceFrame() {
		for (int i=0; i<segments.length; i++) {
			segments[i].nextFrame();
		}
	}
	
	/**
	 * Lists the ship's own cells first, then the end cells, then the full rows or columns on
	 * either side, diagonals included, each clipped to columns and rows 0 to 9.
	 */
	public final Cell[] getNeighbours() {
		// 9 + 3*length is an upper bound; at most 3*length + 6 cells are filled, so the array is
		// trimmed at the end. For a horizontal length 2 ship at (0,0), the list is its 2 cells,
		// (2,0), and (0,1), (1,1), (2,1), which is 6 of the 15 slots.
		Cell[] result = new Cell[9 + length*3];
		int offset = 0;
		
	if (horizontal) {
		for (int i=0; i<length; i++) {
			result[offset] = new Cell(startX+i, startY);
			offset++;
		}
		if (startX > 0) {
			result[offset] = new Cell(startX-1, startY);
			offset++;
		}
		if (startX+length-1 < 9) {
			result[offset] = new Cell(startX+length, startY);
			offset++;
		}
		
		if (startY > 0) {
			// Runs from -1 to length to take in both diagonal corners; an x outside 0 to 9 is
			// skipped, not stored.
			for (int i=-1; i<length+1; i++) {
				if (startX + i >= 0 && startX + i <= 9) {
					result[offset] = new Cell(startX+i, startY-1);
					offset++;
				}
			}
		}
		if (startY < 9) {
			for (int i=-1; i<length+1; i++) {
				if (startX + i >= 0 && startX + i <= 9) {
					result[offset] = new Cell(startX+i, startY+1);
					offset++;
				}
			}
		}
	}
		else {
			for (int i=0; i<length; i++) {
				result[offset] = new Cell(startX, startY+i);
				offset++;
			}
			if (startY > 0) {
				result[offset] = new Cell(startX, startY-1);
				offset++;
			}
			if (startY+length-1 < 9) {
				result[offset] = new Cell(startX, startY+length);
				offset++;
			}
			
			if (startX > 0) {
				for (int i=-1; i<length+1; i++) {
					if (startY + i >= 0 && startY + i <= 9) {
						result[offset] = new Cell(startX-1, startY+i);
						offset++;
					}
				}
			}
			if (startX < 9) {
				for (int i=-1; i<length+1; i++) {
					if (startY + i >= 0 && startY + i <= 9) {
						result[offset] = new Cell(startX+1, startY+i);
						offset++;
					}
				}
			}
		}
		
		// Copies into an exactly sized array so callers never see trailing null entries.
		if (offset < result.length) {
			Cell[] result2 = new Cell[offset];
			for (int i=0; i<result2.length; i++) {
				result2[i] = result[i];
			}
			result = result2;
		}
		
		return result;
	}
	
}
