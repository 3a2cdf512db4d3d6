/*
 * Models one ship on a 10×10 grid: its first cell (posX, posY), length, orientation, per-cell hit
 * flags and the sprites that draw it. The constructor loads an upright and a sunk head for each
 * orientation plus segment sprites chosen by stage and size, and releaseSprites gives back the
 * same ids keyed on MazeGameScreen.stage. Placement code sets position and orientation, then
 * updatePositions turns the grid cell into screen coordinates before paintHead and paintSegments
 * draw. Shots arrive through registerHit, isSunk derives completion from the flags, and the
 * separate sunk field, set by setSunk, selects the sunk sprites for drawing and screen position.
 */
package com.game.maze;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class Ship {
    /**
     * Ship length in cells, 1 to 4 as the constructor handles; it also indexes the offset tables.
     */
    private int size;
    /**
     * Starts false, so a new ship is vertical; when true its cells run along x from posX,
     * otherwise along y from posY.
     */
    private boolean horizontal;
    private Sprite horizontalHead;
    private Sprite verticalHead; 
    private Sprite sunkHorizontalHead;
    private Sprite sunkVerticalHead;
    /**
     * Decorative sprites drawn beside the head; their count per size is 2, 3, 4 or 6, not the ship
     * length.
     */
    private Sprite[] segments;
    /**
     * One flag per cell; the index is the cell's distance from posX when horizontal or from posY
     * when vertical.
     */
    private boolean[] hits;
    /**
     * Drawing state only, distinct from isSunk(); it switches paintHead and getScreenX/Y to the
     * sunk heads.
     */
    private boolean sunk;

    public Ship(int stage,int size){

        // stage must be 0–2 and size 1–4; any other value leaves the heads unassigned, and the
        // setVisible calls below then throw NullPointerException.
        switch (stage){
            case 0:
                // Each stage has its own head ids, while every size reuses segment ids 90 and 98
                // in a fixed order per size.
                switch (size){
                    case 1:
                        this.horizontalHead = GameUtil.loadSprite(127);
                        this.verticalHead = GameUtil.loadSprite(130);
                        this.sunkHorizontalHead = GameUtil.loadSprite(138);
                        this.sunkVerticalHead = GameUtil.loadSprite(135);
                        this.segments = new Sprite[2];
                        for (int i = 0; i < this.segments.length; ++i) {
                            this.segments[i] = GameUtil.loadSprite(98);
                        }
                        break;
                    case 2:
                        this.horizontalHead = GameUtil.loadSprite(101);
                        this.verticalHead = GameUtil.loadSprite(111);
                        this.sunkHorizontalHead = GameUtil.loadSprite(105);
                        this.sunkVerticalHead = GameUtil.loadSprite(114);
                        this.segments = new Sprite[3];
                        for (int i = 0; i < 2; ++i) {
                            this.segments[i] = GameUtil.loadSprite(90);
                        }
                        this.segments[2] = GameUtil.loadSprite(98);
                        break;
                    case 3:
                        this.horizontalHead = GameUtil.loadSprite(51);
                        this.verticalHead = GameUtil.loadSprite(77);
                        this.sunkHorizontalHead = GameUtil.loadSprite(75);
                        this.sunkVerticalHead = GameUtil.loadSprite(82);
                        this.segments = new Sprite[4];
                        for (int i = 0; i < 2; ++i) {
                            this.segments[i] = GameUtil.loadSprite(98);
                        }
                        for (int i = 2; i < this.segments.length; ++i) {
                            this.segments[i] = GameUtil.loadSprite(90);
                        }
                        break;
                    case 4:
                        this.horizontalHead = GameUtil.loadSprite(38);
                        this.verticalHead = GameUtil.loadSprite(45);
                        this.sunkVerticalHead = GameUtil.loadSprite(65);
                        this.sunkHorizontalHead = GameUtil.loadSprite(70);
                        this.segments = new Sprite[6];
                        for (int i = 0; i < 2; ++i) {
                            this.segments[i] = GameUtil.loadSprite(90);
                        }
                        for (int i = 2; i < this.segments.length; ++i) {
                            this.segments[i] = GameUtil.loadSprite(98);
                        }
                        break;
                }
                break;
            case 1:
                switch (size){
                    case 1:
                        this.horizontalHead = GameUtil.loadSprite(126);
                        this.verticalHead = GameUtil.loadSprite(129);
                        this.sunkHorizontalHead = GameUtil.loadSprite(137);
                        this.sunkVerticalHead = GameUtil.loadSprite(134);
                        this.segments = new Sprite[2];
                        for (int i = 0; i < this.segments.length; ++i) {
                            this.segments[i] = GameUtil.loadSprite(98);
                        }
                        break;
                    case 2:
                        this.horizontalHead = GameUtil.loadSprite(100);
                        this.verticalHead = GameUtil.loadSprite(110);
                        this.sunkHorizontalHead = GameUtil.loadSprite(104);
                        this.sunkVerticalHead = GameUtil.loadSprite(113);
                        this.segments = new Sprite[3];
                        for (int i = 0; i < 2; ++i) {
                            this.segments[i] = GameUtil.loadSprite(90);
                        }
                        this.segments[2] = GameUtil.loadSprite(98);
                        break;
                    case 3:
                        this.horizontalHead = GameUtil.loadSprite(50);
                        this.verticalHead = GameUtil.loadSprite(73);
                        this.sunkHorizontalHead = GameUtil.loadSprite(89);
                        this.sunkVerticalHead = GameUtil.loadSprite(80);
                        this.segments = new Sprite[4];
                        for (int i = 0; i < 2; ++i) {
                            this.segments[i] = GameUtil.loadSprite(98);
                        }
                        for (int i = 2; i < this.segments.length; ++i) {
                            this.segments[i] = GameUtil.loadSprite(90);
                        }
                        break;
                    case 4:
                        this.horizontalHead = GameUtil.loadSprite(37);
                        this.verticalHead = GameUtil.loadSprite(44);
                        this.sunkHorizontalHead = GameUtil.loadSprite(69);
                        this.sunkVerticalHead = GameUtil.loadSprite(67);
                        this.segments = new Sprite[6];
                        for (int i = 0; i < 2; ++i) {
                            this.segments[i] = GameUtil.loadSprite(90);
                        }
                        for (int i = 2; i < this.segments.length; ++i) {
                            this.segments[i] = GameUtil.loadSprite(98);
                        }
                        break;
                }
                break;
            case 2:
                switch (size) {
                    case 1:
                        this.horizontalHead = GameUtil.loadSprite(125);
                        this.verticalHead = GameUtil.loadSprite(128);
                        this.sunkHorizontalHead = GameUtil.loadSprite(136);
                        this.sunkVerticalHead = GameUtil.loadSprite(133);
                        this.segments = new Sprite[2];
                        for (int i = 0; i < this.segments.length; ++i) {
                            this.segments[i] = GameUtil.loadSprite(98);
                        }
                        break;
                    case 2:
                        this.horizontalHead = GameUtil.loadSprite(99);
                        this.verticalHead = GameUtil.loadSprite(109);
                        this.sunkHorizontalHead = GameUtil.loadSprite(103);
                        this.sunkVerticalHead = GameUtil.loadSprite(112);
                        this.segments = new Sprite[3];
                        for (int i = 0; i < 2; ++i) {
                            this.segments[i] = GameUtil.loadSprite(90);
                        }
                        this.segments[2] = GameUtil.loadSprite(98);
                        break;
                    case 3:
                        this.horizontalHead = GameUtil.loadSprite(49);
                        this.verticalHead = GameUtil.loadSprite(72);
                        this.sunkHorizontalHead = GameUtil.loadSprite(88);
                        this.sunkVerticalHead = GameUtil.loadSprite(79);
                        this.segments = new Sprite[4];
                        for (int i = 0; i < 2; ++i) {
                            this.segments[i] = GameUtil.loadSprite(98);
                        }
                        for (int i = 2; i < this.segments.length; ++i) {
                            this.segments[i] = GameUtil.loadSprite(90);
                        }
                        break;
                    case 4:
                        this.horizontalHead = GameUtil.loadSprite(36);
                        this.verticalHead = GameUtil.loadSprite(43);
                        this.sunkHorizontalHead = GameUtil.loadSprite(68);
                        this.sunkVerticalHead = GameUtil.loadSprite(66);
                        this.segments = new Sprite[6];
                        for (int i = 0; i < 2; ++i) {
                            this.segments[i] = GameUtil.loadSprite(90);
                        }
                        for (int i = 2; i < this.segments.length; ++i) {
                            this.segments[i] = GameUtil.loadSprite(98);
                        }
                        break;
                }
                break;
        }

        // Both heads start hidden; because horizontal is already false, setHorizontal(false)
        // changes nothing, so the vertical head stays hidden until the orientation toggles or
        // setVisible2 is called.
        this.horizontalHead.setVisible(false);
        this.verticalHead.setVisible(false);
        this.size = size;
        // -1 marks an unplaced ship, and paintHead draws nothing while either coordinate is -1.
        this.posX = -1;
        this.posY = -1;
        this.hits = new boolean[size];
        for (int i = 0; i < this.hits.length; ++i) {
            this.hits[i] = false;
        }
        this.sunk = false;

    }

    public final void releaseSprites(){

        // Ids are chosen from MazeGameScreen.stage, not the stage given to the constructor, so
        // that stage must still match. Each id is released once, although the constructor loads 90
        // or 98 for several segments. Afterwards every sprite field is null and the ship must not
        // be positioned or painted.
        switch (MazeGameScreen.stage) {
            case 0:
                switch (this.size) {
                    case 1:
                        GameUtil.releaseSprite(127);
                        GameUtil.releaseSprite(130);
                        GameUtil.releaseSprite(138);
                        GameUtil.releaseSprite(135);
                        GameUtil.releaseSprite(98);
                        break;
                    case 2:
                        GameUtil.releaseSprite(101);
                        GameUtil.releaseSprite(111);
                        GameUtil.releaseSprite(105);
                        GameUtil.releaseSprite(114);
                        GameUtil.releaseSprite(90);
                        GameUtil.releaseSprite(98);
                        break;
                    case 3:
                        GameUtil.releaseSprite(51);
                        GameUtil.releaseSprite(77);
                        GameUtil.releaseSprite(75);
                        GameUtil.releaseSprite(82);
                        GameUtil.releaseSprite(98);
                        GameUtil.releaseSprite(90);
                        break;
                    case 4:
                        GameUtil.releaseSprite(38);
                        GameUtil.releaseSprite(45);
                        GameUtil.releaseSprite(70);
                        GameUtil.releaseSprite(65);
                        GameUtil.releaseSprite(90);
                        GameUtil.releaseSprite(98);
                        break;
                }
                break;
            case 1:
                switch (this.size) {
                    case 1:
                        GameUtil.releaseSprite(126);
                        GameUtil.releaseSprite(129);
                        GameUtil.releaseSprite(137);
                        GameUtil.releaseSprite(134);
                        GameUtil.releaseSprite(98);
                        break;
                    case 2:
                        GameUtil.releaseSprite(100);
                        GameUtil.releaseSprite(110);
                        GameUtil.releaseSprite(104);
                        GameUtil.releaseSprite(113);
                        GameUtil.releaseSprite(90);
                        GameUtil.releaseSprite(98);
                        break;
                    case 3:
                        GameUtil.releaseSprite(50);
                        GameUtil.releaseSprite(73);
                        GameUtil.releaseSprite(89);
                        GameUtil.releaseSprite(80);
                        GameUtil.releaseSprite(98);
                        GameUtil.releaseSprite(90);
                        break;
                    case 4:
                        GameUtil.releaseSprite(37);
                        GameUtil.releaseSprite(44);
                        GameUtil.releaseSprite(69);
                        GameUtil.releaseSprite(67);
                        GameUtil.releaseSprite(90);
                        GameUtil.releaseSprite(98);
                        break;
                }
                break;
            case 2:
                switch (this.size) {
                    case 1:
                        GameUtil.releaseSprite(125);
                        GameUtil.releaseSprite(128);
                        GameUtil.releaseSprite(136);
                        GameUtil.releaseSprite(133);
                        GameUtil.releaseSprite(98);
                        break;
                    case 2:
                        GameUtil.releaseSprite(99);
                        GameUtil.releaseSprite(109);
                        GameUtil.releaseSprite(103);
                        GameUtil.releaseSprite(112);
                        GameUtil.releaseSprite(90);
                        GameUtil.releaseSprite(98);
                        break;
                    case 3:
                        GameUtil.releaseSprite(49);
                        GameUtil.releaseSprite(72);
                        GameUtil.releaseSprite(88);
                        GameUtil.releaseSprite(79);
                        GameUtil.releaseSprite(98);
                        GameUtil.releaseSprite(90);
                        break;
                    case 4:
                        GameUtil.releaseSprite(36);
                        GameUtil.releaseSprite(43);
                        GameUtil.releaseSprite(68);
                        GameUtil.releaseSprite(66);
                        GameUtil.releaseSprite(90);
                        GameUtil.releaseSprite(98);
                        break;
                }
                break;
        }

        this.horizontalHead = null;
        this.verticalHead = null;
        this.sunkHorizontalHead = null;
        this.sunkVerticalHead = null;
        for (int i = 0; i < this.segments.length; ++i) {
            this.segments[i] = null;
        }
        this.segments = null;
    }

    /**
     * Reports only the head for the current orientation; the other head may differ.
     */
    public final boolean isVisible2(){

        if (this.horizontal) {
            return this.horizontalHead.isVisible();
        }
        return this.verticalHead.isVisible();


    }
    /**
     * Changes only the head for the current orientation; a later setHorizontal toggle resets both
     * heads' visibility.
     */
    public final void setVisible2(boolean visible){

        if (this.horizontal) {
            this.horizontalHead.setVisible(visible);
            return;
        }
        this.verticalHead.setVisible(visible);

    }

    /**
     * Column and row of the ship's first cell, 0–9 once placed and -1 before.
     */
    private int posX,posY;

    public final void setPosX(int x){this.posX=x;}
    public final void setPosY(int y){this.posY=y;}

    public final int getPosX(){return this.posX;}
    public final int getPosY(){return this.posY;}

    /**
     * Last occupied column; a horizontal ship of size 3 at posX 4 ends at 6, and a vertical one
     * stays at posX.
     */
    public final int getMaxX(){

        if (this.horizontal) {
            return this.posX + this.size - 1;
        }
        return this.posX;


    }

    /**
     * Last occupied row; a vertical ship of size 3 at posY 7 ends at 9.
     */
    public final int getMaxY(){

        if (this.horizontal) {
            return this.posY;
        }
        return this.posY + this.size - 1;

    }

    /**
     * Draws nothing until both coordinates are set. Once sunk is set, the sunk head of the current
     * orientation draws in place of the normal one. Normal heads draw only while visible, because
     * Sprite.paint skips invisible layers, and this class never hides the sunk heads.
     */
    public final void paintHead(final Graphics g){

        if (!this.horizontal) {
            if (this.posX != -1
                    && this.posY != -1) {
                if (this.sunk) {
                    this.sunkVerticalHead.paint(g);
                    return;
                }
                this.verticalHead.paint(g);
            }
            return;
        }
        if (this.posX != -1
                && this.posY != -1) {
            if (this.sunk) {
                this.sunkHorizontalHead.paint(g);
                return;
            }
            this.horizontalHead.paint(g);
        }

    }

    public final boolean isHorizontal() {
        return this.horizontal;
    }

    /**
     * Acts only when the orientation actually changes. It swaps which head is visible and pulls
     * the start cell back so all cells stay inside the 10-cell row or column. For example, a
     * size-4 ship at posX 8 gives 12 >= 10 and moves to posX 6, while posX 6 gives 10 and is set
     * to 6, unchanged. An unplaced ship at -1 is left alone.
     */
    public final void setHorizontal(final boolean horizontal) {
        if (this.horizontal != horizontal) {
            this.horizontal = horizontal;
            if (this.horizontal) {
                this.horizontalHead.setVisible(true);
                this.verticalHead.setVisible(false);
                if (this.posX + this.size >= 10) {
                    this.posX = 10 - this.size;
                }
            }
            else {
                this.horizontalHead.setVisible(false);
                this.verticalHead.setVisible(true);
                if (this.posY + this.size >= 10) {
                    this.posY = 10 - this.size;
                }
            }
        }
    }

    public final int getSize() {
        return this.size;
    }
    
    /**
     * Draws every segment whether or not the ship is placed, at the positions last set by
     * updatePositions.
     */
    public final void paintSegments(final Graphics g) {
        for (int i = 0; i < this.segments.length; ++i) {
            this.segments[i].paint(g);
        }
    }

    // Pixel offsets of the head sprites, indexed by 2 * size (x) and 2 * size + 1 (y)
    private static short[] horizontalHeadOffsets = new short[] {0, 0, -9, -10, -9, -10, -8, -28, -8, -27};
    /**
     * Stage 2 uses the two Stage2 tables in place of their normal versions; the sunk tables serve
     * every stage. Entries 0 and 1 sit at size 0 so a size indexes each table directly.
     */
    private static short[] horizontalHeadOffsetsStage2 = new short[] {0, 0, -7, -9, -9, -10, -8, -28, -8, -21};
    private static short[] verticalHeadOffsets = new short[] {0, 0, -7, -13, -12, -11, -20, -19, -26, -20};
    private static short[] verticalHeadOffsetsStage2= new short[] {0, 0, -6, -11, -12, -11, -21, -20, -27, -16};
    private static short[] sunkHorizontalOffsets= new short[] {0, 0, -8, -9, -7, -11, -7, -7, -5, -7};
    private static short[] sunkVerticalOffsets = new short[] {0, 0, -8, -9, -13, -9, -22, -8, -25, -4};
    // Per size, x/y pairs of each segment sprite relative to the head sprite
    private static short[][] horizontalSegmentOffsets = new short[][] {new short[0], { -5, 10, 8, 15 }, { -3, 10, 15, 17, -3, 20 }, { -11, 40, 38, 60, 15, 37, 0, 52 }, { -5, 33, 2, 46, 23, 32, 22, 52, 21, 59, 58, 54 }};
    /**
     * Each row holds two entries per segment, matching the segment counts: size 1 has 4 entries
     * for 2 segments, and size 4 has 12 for 6.
     */
    private static short[][] verticalSegmentOffsets = new short[][] {new short[0], { -5, 18, 7, 6 }, { -11, 19, -6, 30, 15, 10 }, { 28, 36, -12, 50, 10, 22, -4, 60 }, { 20, 50, -10, 78, 32, 20, 12, 25, 32, 37, -10, 65 }};

    /**
     * cellX and cellY give pixel positions for the 100 cells in row-major order, so they need at
     * least 100 entries and the ship must be placed before this call. Both the normal and sunk
     * heads for the current orientation are moved, and the segments then follow.
     */
    public final void updatePositions(final int originX, final int originY, final int[] cellX, final int[] cellY) {

        // Row-major index; posX 3, posY 2 gives cell 23.
        final int cell = this.posX + this.posY * 10;
        if (this.horizontal) {
            final short dx;
            short dy;
            // For a horizontal size-2 ship outside stage 2, the offsets at indices 4 and 5 are -9
            // and -10, so the head sits at originX + cellX[23] - 9, originY + cellY[23] - 10.
            if (MazeGameScreen.stage == 2) {
                dx = Ship.horizontalHeadOffsetsStage2[2 * this.size];
                dy = Ship.horizontalHeadOffsetsStage2[2 * this.size + 1];
            }
            else {
                dx = Ship.horizontalHeadOffsets[2 * this.size];
                dy = Ship.horizontalHeadOffsets[2 * this.size + 1];
            }
            this.horizontalHead.setPosition(originX + cellX[cell] + dx, originY + cellY[cell] + dy);
            this.sunkHorizontalHead.setPosition(originX + cellX[cell] + Ship.sunkHorizontalOffsets[2 * this.size], originY + cellY[cell] + Ship.sunkHorizontalOffsets[2 * this.size + 1]);
        }
        else {
            final short dx;
            short dy;
            if (MazeGameScreen.stage == 2) {
                dx = Ship.verticalHeadOffsetsStage2[2 * this.size];
                dy = Ship.verticalHeadOffsetsStage2[2 * this.size + 1];
            }
            else {
                dx = Ship.verticalHeadOffsets[2 * this.size];
                dy = Ship.verticalHeadOffsets[2 * this.size + 1];
            }
            this.verticalHead.setPosition(originX + cellX[cell] + dx, originY + cellY[cell] + dy);
            this.sunkVerticalHead.setPosition(originX + cellX[cell] + Ship.sunkVerticalOffsets[2 * this.size], originY + cellY[cell] + Ship.sunkVerticalOffsets[2 * this.size + 1]);
        }
        // Segments are placed relative to the normal head, not the sunk one, so they keep that
        // layout after sinking.
        if (this.horizontal) {
            for (int i = 0; i < this.segments.length; ++i) {
                this.segments[i].setPosition(this.horizontalHead.getX() + Ship.horizontalSegmentOffsets[this.size][i * 2], this.horizontalHead.getY() + Ship.horizontalSegmentOffsets[this.size][i * 2 + 1]);
            }
            return;
        }
        for (int i = 0; i < this.segments.length; ++i) {
            this.segments[i].setPosition(this.verticalHead.getX() + Ship.verticalSegmentOffsets[this.size][i * 2], this.verticalHead.getY() + Ship.verticalSegmentOffsets[this.size][i * 2 + 1]);
        }
    }

    /**
     * Follows the same choice as paintHead, so the result matches the drawn head; both candidates
     * are set by updatePositions.
     */
    public final int getScreenX() {
        if (this.sunk) {
            if (this.horizontal) {
                return this.sunkHorizontalHead.getX();
            }
            return this.sunkVerticalHead.getX();
        }
        else {
            if (this.horizontal) {
                return this.horizontalHead.getX();
            }
            return this.verticalHead.getX();
        }
    }

    public final int getScreenY() {
        if (this.sunk) {
            if (this.horizontal) {
                return this.sunkHorizontalHead.getY();
            }
            return this.sunkVerticalHead.getY();
        }
        else {
            if (this.horizontal) {
                return this.horizontalHead.getY();
            }
            return this.verticalHead.getY();
        }
    }

    /**
     * ANDs every flag, so the result is true only once each cell has been hit; the sunk field
     * plays no part.
     */
    public final boolean isSunk() {
        boolean b = true;
        for (int i = 0; i < this.hits.length; ++i) {
            b &= this.hits[i];
        }
        return b;
    }

    /**
     * Always sets sunk to true whatever the argument, and nothing in this class clears it.
     */
    public final void setSunk(final boolean b) {
        this.sunk = true;
    }
    
    /**
     * Returns whether (x, y) lies on the ship and marks that cell. A horizontal size-3 ship at (2,
     * 5) hit at (4, 5) sets hits[2]. Hitting the same cell again returns true and leaves the flag
     * set.
     */
    public final boolean registerHit(final int x,final int y) {

        if (this.horizontal) {
            if (y == this.posY && x >= this.posX && x < this.posX + this.size) {
                this.hits[x - this.posX] = true;
                return true;
            }
        }
        else if (x == this.posX && y >= this.posY && y < this.posY + this.size) {
            this.hits[y - this.posY] = true;
            return true;
        }
        return false;
    }

    
    /**
     * True only when exactly one cell is still unhit and (x, y) is that cell, so it must be asked
     * before registerHit marks the shot. Afterwards no cell is unhit and the answer is false.
     * Example: a vertical size-2 ship at (3, 1) with hits {true, false} gives true for (3, 2) and
     * false for (3, 1).
     */
    public final boolean isFinalHitAt(final int x,final int y) {
        int remaining = 0;
        for (int i = 0; i < this.hits.length; ++i) {
            if (!this.hits[i]) {
                ++remaining;
            }
        }
        // Zero unhit cells, or two or more, means this shot cannot be the one that finishes the
        // ship.
        if (remaining != 1) {
            return false;
        }
        int index = -1;
        if (this.horizontal) {
            if (this.posY == y) {
                for (int i = 0; i < this.size; ++i) {
                    if (this.posX + i == x) {
                        index = i;
                        break;
                    }
                }
            }
        }
        else if (this.posX == x) {
            for (int i = 0; i < this.size; ++i) {
                if (this.posY + i == y) {
                    index = i;
                    break;
                }
            }
        }
        return index != -1 && !this.hits[index];
    }
    
    /**
     * Same cell test as registerHit, without recording anything.
     */
    public final boolean occupies(final int x, final int y) {
        if (this.horizontal) {
            return y == this.posY && x >= this.posX && x < this.posX + this.size;
        }
        return x == this.posX && y >= this.posY && y < this.posY + this.size;
    }

    /**
     * Advances each segment's animation one frame; Sprite.nextFrame wraps to the start of the
     * frame sequence.
     */
    public final void advanceFrames() {
        for (int i = 0; i < this.segments.length; ++i) {
            this.segments[i].nextFrame();
        }
    }

    /**
     * Lists the ship's own cells first, then the cells at both ends, then the full rows or columns
     * alongside, with diagonal corners, clipped to 0–9. The most a ship can need is size + 2 + 2 *
     * (size + 2) = 3 * size + 6, which fits the 9 + 3 * size capacity. Example: horizontal size 2
     * at (0, 0) yields (0,0), (1,0), (2,0), then (0,1), (1,1), (2,1), six cells in all.
     */
    public final Cell[] getNeighbourCells() {

        Cell[] array = new Cell[9 + this.size * 3];
        int count = 0;
        if (this.horizontal) {
            for (int i = 0; i < this.size; ++i) {
                array[count] = new Cell(this.posX + i, this.posY);
                ++count;
            }
            // The end-cap tests use bounds so a ship touching the grid edge gets no out-of-range
            // cell.
            if (this.posX > 0) {
                array[count] = new Cell(this.posX - 1, this.posY);
                ++count;
            }
            if (this.posX + this.size - 1< 9) {
                array[count] = new Cell(this.posX + this.size, this.posY);
                ++count;
            }
            if (this.posY > 0) {
                // i runs from -1 to size so the side row also covers both diagonal corners, each
                // kept only if its column is within 0–9.
                for (int i = -1; i < this.size + 1; ++i) {
                    if (this.posX + i >= 0 && this.posX + i <= 9) {
                        array[count] = new Cell(this.posX + i, this.posY - 1);
                        ++count;
                    }
                }
            }
            if (this.posY < 9) {
                for (int i = -1; i < this.size + 1; ++i) {
                    if (this.posX + i >= 0 && this.posX + i <= 9) {
                        array[count] = new Cell(this.posX + i, this.posY + 1);
                        ++count;
                    }
                }
            }
        }
        else {
            for (int i = 0; i < this.size; ++i) {
                array[count] = new Cell(this.posX, this.posY+ i);
                ++count;
            }
            if (this.posY > 0) {
                array[count] = new Cell(this.posX, this.posY - 1);
                ++count;
            }
            if (this.posY + this.size - 1< 9) {
                array[count] = new Cell(this.posX, this.posY + this.size);
                ++count;
            }
            if (this.posX > 0) {
                for (int i = -1; i < this.size + 1; ++i) {
                    if (this.posY + i >= 0 && this.posY + i <= 9) {
                        array[count] = new Cell(this.posX - 1, this.posY + i);
                        ++count;
                    }
                }
            }
            if (this.posX < 9) {
                for (int i = -1; i < this.size + 1; ++i) {
                    if (this.posY + i >= 0 && this.posY + i <= 9) {
                        array[count] = new Cell(this.posX + 1, this.posY + i);
                        ++count;
                    }
                }
            }
        }
        // Near an edge fewer cells are added, so the array is copied down to exactly count entries
        // and callers see no null slots.
        if (count < array.length) {
            final Cell[] trimmed = new Cell[count];
            for (int i = 0; i < trimmed.length; ++i) {
                trimmed[i] = array[i];
            }
            array = trimmed;
        }
        return array;
    }
}
