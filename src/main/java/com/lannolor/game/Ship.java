/*
 * Models one ship on a 10 by 10 grid. It owns the sprites for one theme and length, the ship's
 * grid position and orientation, and one hit flag per cell. The constructor loads sprites by
 * numeric id through GameCanvas. setStartX, setStartY and setVertical place the ship,
 * updatePositions turns the grid cell into screen positions for every sprite, and paint and
 * paintSegments draw them. tryHit, isFinalTarget, occupies and isDestroyed answer shot queries
 * from the hit flags, and getNeighbors lists the ship's cells plus the cells around them. The
 * constructor takes its theme as a parameter, but dispose and updatePositions read
 * BoardGame.theme, so the two must agree.
 */
package com.lannolor.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * Grid coordinates run from 0 to 9 on both axes, and -1 in startX or startY means the ship is not
 * placed yet.
 */
public final class Ship {

    // Отступы для выравнивания спрайтов кораблей
    private static short[] offsetsVertical = {0, 0, -6, -7, -6, -8, -3, -21, -5, -20};
    /**
     * Theme 2 uses this table and offsetsHorizontalTheme2; every other theme uses offsetsVertical
     * and offsetsHorizontal. This table differs from offsetsVertical only in the length-4 pair.
     */
    private static short[] offsetsVerticalTheme2 = {0, 0, -6, -7, -6, -8, -3, -21, -1, -16};
    /**
     * Each offset table holds one dx, dy pair per ship length, read at indices 2*length and
     * 2*length+1. For example, length 3 reads entries 6 and 7. The pair at indices 0 and 1 is
     * never read for lengths 1 to 4.
     */
    private static short[] offsetsHorizontal = {0, 0, -5, -8, -8, -6, -15, -13, -19, -13};
    /**
     * Same values as offsetsHorizontal, so theme 2 and the other themes place horizontal sprites
     * identically.
     */
    private static short[] offsetsHorizontalTheme2 = {0, 0, -5, -8, -8, -6, -15, -13, -19, -13};
    // Отступы спрайтов потопленного корабля
    private static short[] sunkOffsetsVertical = {0, 0, -4, -5, -3, -7, -6, -7, -5, -7};
    /**
     * Offsets for the hit sprites, indexed the same way by length. They do not depend on the
     * theme. updatePositions applies them to the same cell position as the normal sprite.
     */
    private static short[] sunkOffsetsHorizontal = {0, 0, -4, -5, -9, -5, -14, -4, -21, -3};
    
    // Координаты сегментов корабля (вертикальное расположение)
    private static short[][] segmentOffsetsVertical = {{}, {-5, 10, 8, 15}, {-3, 10, 15, 17, -3, 20}, 
                                    {-11, 40, 38, 60, 15, 37, 0, 52}, {-5, 33, 2, 46, 23, 32, 22, 52, 21, 59, 58, 54}};
    
    // Координаты сегментов корабля (горизонтальное расположение)
    private static short[][] segmentOffsetsHorizontal = {{}, {-5, 18, 7, 6}, {-11, 19, -6, 30, 15, 10}, 
                                    {28, 36, -12, 50, 10, 22, -4, 60}, {20, 50, -10, 78, 32, 20, 12, 25, 32, 37, -10, 65}};
    
    private Sprite horizontalSprite;     // Спрайт корабля (горизонтальное расположение)
    private Sprite verticalSprite;       // Спрайт корабля (вертикальное расположение)
    private Sprite horizontalHitSprite;  // Спрайт потопленного корабля (горизонтальное расположение)
    private Sprite verticalHitSprite;    // Спрайт потопленного корабля (вертикальное расположение)
    /**
     * The segment count depends on the length: 2, 3, 4 or 6 for lengths 1 to 4. Each count matches
     * the number of x, y pairs in the row of segmentOffsetsVertical and segmentOffsetsHorizontal
     * for that length.
     */
    private Sprite[] segments;           // Массив анимированных сегментов корабля
    
    /**
     * Set to -1 until the ship is placed. paint draws nothing while either startX or startY is -1.
     */
    private int startX;        // Начальная позиция X на сетке
    private int startY;        // Начальная позиция Y на сетке
    private int length;        // Длина корабля
    /**
     * Index 0 is the cell at startX when vertical is true, or the cell at startY when it is false.
     * The array length always equals length.
     */
    private boolean[] hits;    // Массив повреждений каждой части корабля
    private boolean sunk;      // Потоплен ли корабль
    /**
     * When true, the ship runs along X from startX at a fixed startY. When false, it runs along Y
     * from startY at a fixed startX. Every cell test in this class follows this rule.
     */
    private boolean vertical;  // Вертикальное расположение корабля

    /**
     * theme must be 0, 1 or 2 and length must be 1 to 4. Any other value leaves the sprites null,
     * and the setVisible call below then throws NullPointerException. Segment sprites share the
     * ids 65 and 0x50, and only the split between the two ids differs by length.
     */
    public Ship(int theme, int length) {
        switch(theme) {
        case 0x0: {
            switch(length) {
            case 0x1: {
                this.verticalSprite = GameCanvas.createSprite(103);
                this.horizontalSprite = GameCanvas.createSprite(106);
                this.verticalHitSprite = GameCanvas.createSprite(114);
                this.horizontalHitSprite = GameCanvas.createSprite(110);
                this.segments = new Sprite[0x2];
                for(int i = 0x0; i < this.segments.length; ++i) {
                    this.segments[i] = GameCanvas.createSprite(0x50);
                }
                break;
            }
            case 0x2: {
                this.verticalSprite = GameCanvas.createSprite(78);
                this.horizontalSprite = GameCanvas.createSprite(87);
                this.verticalHitSprite = GameCanvas.createSprite(83);
                this.horizontalHitSprite = GameCanvas.createSprite(90);
                this.segments = new Sprite[3];
                for(int i = 0x0; i < 0x2; ++i) {
                    this.segments[i] = GameCanvas.createSprite(65);
                }
                this.segments[0x2] = GameCanvas.createSprite(0x50);
                break;
            }
            case 0x3: {
                this.verticalSprite = GameCanvas.createSprite(0x1A);
                this.horizontalSprite = GameCanvas.createSprite(0x34);
                this.verticalHitSprite = GameCanvas.createSprite(0x33);
                this.horizontalHitSprite = GameCanvas.createSprite(58);
                this.segments = new Sprite[0x4];
                for(int i = 0x0; i < 0x2; ++i) {
                    this.segments[i] = GameCanvas.createSprite(0x50);
                }
                for(int i = 0x2; i < this.segments.length; ++i) {
                    this.segments[i] = GameCanvas.createSprite(65);
                }
                break;
            }
            case 0x4: {
                this.verticalSprite = GameCanvas.createSprite(0xF);
                this.horizontalSprite = GameCanvas.createSprite(22);
                this.horizontalHitSprite = GameCanvas.createSprite(41);
                this.verticalHitSprite = GameCanvas.createSprite(47);
                this.segments = new Sprite[6];
                for(int i = 0x0; i < 0x2; ++i) {
                    this.segments[i] = GameCanvas.createSprite(65);
                }
                for(int i = 0x2; i < this.segments.length; ++i) {
                    this.segments[i] = GameCanvas.createSprite(0x50);
                }
                break;
            }
            }
            break;
        }
        case 0x1: {
            switch(length) {
            case 0x1: {
                this.verticalSprite = GameCanvas.createSprite(102);
                this.horizontalSprite = GameCanvas.createSprite(105);
                this.verticalHitSprite = GameCanvas.createSprite(113);
                this.horizontalHitSprite = GameCanvas.createSprite(109);
                this.segments = new Sprite[0x2];
                for(int i = 0x0; i < this.segments.length; ++i) {
                    this.segments[i] = GameCanvas.createSprite(0x50);
                }
                break;
            }
            case 0x2: {
                this.verticalSprite = GameCanvas.createSprite(77);
                this.horizontalSprite = GameCanvas.createSprite(86);
                this.verticalHitSprite = GameCanvas.createSprite(82);
                this.horizontalHitSprite = GameCanvas.createSprite(89);
                this.segments = new Sprite[3];
                for(int i = 0x0; i < 0x2; ++i) {
                    this.segments[i] = GameCanvas.createSprite(65);
                }
                this.segments[0x2] = GameCanvas.createSprite(0x50);
                break;
            }
            case 0x3: {
                this.verticalSprite = GameCanvas.createSprite(0x19);
                this.horizontalSprite = GameCanvas.createSprite(49);
                this.verticalHitSprite = GameCanvas.createSprite(64);
                this.horizontalHitSprite = GameCanvas.createSprite(56);
                this.segments = new Sprite[0x4];
                for(int i = 0x0; i < 0x2; ++i) {
                    this.segments[i] = GameCanvas.createSprite(0x50);
                }
                for(int i = 0x2; i < this.segments.length; ++i) {
                    this.segments[i] = GameCanvas.createSprite(65);
                }
                break;
            }
            case 0x4: {
                this.verticalSprite = GameCanvas.createSprite(0xE);
                this.horizontalSprite = GameCanvas.createSprite(21);
                this.verticalHitSprite = GameCanvas.createSprite(46);
                this.horizontalHitSprite = GameCanvas.createSprite(43);
                this.segments = new Sprite[6];
                for(int i = 0x0; i < 0x2; ++i) {
                    this.segments[i] = GameCanvas.createSprite(65);
                }
                for(int i = 0x2; i < this.segments.length; ++i) {
                    this.segments[i] = GameCanvas.createSprite(0x50);
                }
                break;
            }
            }
            break;
        }
        case 0x2: {
            switch(length) {
            case 0x1: {
                this.verticalSprite = GameCanvas.createSprite(101);
                this.horizontalSprite = GameCanvas.createSprite(104);
                this.verticalHitSprite = GameCanvas.createSprite(112);
                this.horizontalHitSprite = GameCanvas.createSprite(108);
                this.segments = new Sprite[0x2];
                for(int i = 0x0; i < this.segments.length; ++i) {
                    this.segments[i] = GameCanvas.createSprite(0x50);
                }
                break;
            }
            case 0x2: {
                this.verticalSprite = GameCanvas.createSprite(76);
                this.horizontalSprite = GameCanvas.createSprite(85);
                this.verticalHitSprite = GameCanvas.createSprite(81);
                this.horizontalHitSprite = GameCanvas.createSprite(88);
                this.segments = new Sprite[3];
                for(int i = 0x0; i < 0x2; ++i) {
                    this.segments[i] = GameCanvas.createSprite(65);
                }
                this.segments[0x2] = GameCanvas.createSprite(0x50);
                break;
            }
            case 0x3: {
                this.verticalSprite = GameCanvas.createSprite(0x18);
                this.horizontalSprite = GameCanvas.createSprite(48);
                this.verticalHitSprite = GameCanvas.createSprite(63);
                this.horizontalHitSprite = GameCanvas.createSprite(55);
                this.segments = new Sprite[0x4];
                for(int i = 0x0; i < 0x2; ++i) {
                    this.segments[i] = GameCanvas.createSprite(0x50);
                }
                for(int i = 0x2; i < this.segments.length; ++i) {
                    this.segments[i] = GameCanvas.createSprite(65);
                }
                break;
            }
            case 0x4: {
                this.verticalSprite = GameCanvas.createSprite(0xD);
                this.horizontalSprite = GameCanvas.createSprite(20);
                this.verticalHitSprite = GameCanvas.createSprite(45);
                this.horizontalHitSprite = GameCanvas.createSprite(42);
                this.segments = new Sprite[6];
                for(int i = 0x0; i < 0x2; ++i) {
                    this.segments[i] = GameCanvas.createSprite(65);
                }
                for(int i = 0x2; i < this.segments.length; ++i) {
                    this.segments[i] = GameCanvas.createSprite(0x50);
                }
                break;
            }
            }
            break;
        }
        }
        // Only the normal sprites start hidden. Since vertical starts false, a new ship is
        // horizontal. setVertical(false) on a new ship therefore changes nothing and leaves it
        // hidden until setShown(true).
        this.verticalSprite.setVisible(false);
        this.horizontalSprite.setVisible(false);
        this.length = length;
        this.startX = -1;
        this.startY = -1;
        this.hits = new boolean[length];
        for(int i = 0x0; i < this.hits.length; ++i) {
            this.hits[i] = false;
        }
        this.sunk = false;
    }

    /**
     * Releases the ids the constructor created for this theme and length, each distinct id once
     * even when several segment sprites share it. The switch reads BoardGame.theme, so that value
     * must equal the theme given to the constructor or other ids are released.
     */
    public final void dispose() {
        switch(BoardGame.theme) {
        case 0x0: {
            switch(this.length) {
            case 0x1: {
                GameCanvas.releaseSprite(0x67);
                GameCanvas.releaseSprite(0x6A);
                GameCanvas.releaseSprite(0x72);
                GameCanvas.releaseSprite(110);
                GameCanvas.releaseSprite(0x50);
                break;
            }
            case 0x2: {
                GameCanvas.releaseSprite(0x4E);
                GameCanvas.releaseSprite(0x57);
                GameCanvas.releaseSprite(0x53);
                GameCanvas.releaseSprite(0x5A);
                GameCanvas.releaseSprite(0x41);
                GameCanvas.releaseSprite(0x50);
                break;
            }
            case 0x3: {
                GameCanvas.releaseSprite(0x1A);
                GameCanvas.releaseSprite(0x34);
                GameCanvas.releaseSprite(0x33);
                GameCanvas.releaseSprite(0x3A);
                GameCanvas.releaseSprite(0x50);
                GameCanvas.releaseSprite(0x41);
                break;
            }
            case 0x4: {
                GameCanvas.releaseSprite(0xF);
                GameCanvas.releaseSprite(22);
                GameCanvas.releaseSprite(47);
                GameCanvas.releaseSprite(41);
                GameCanvas.releaseSprite(0x41);
                GameCanvas.releaseSprite(0x50);
                break;
            }
            }
            break;
        }
        case 0x1: {
            switch(this.length) {
            case 0x1: {
                GameCanvas.releaseSprite(102);
                GameCanvas.releaseSprite(105);
                GameCanvas.releaseSprite(113);
                GameCanvas.releaseSprite(109);
                GameCanvas.releaseSprite(0x50);
                break;
            }
            case 0x2: {
                GameCanvas.releaseSprite(77);
                GameCanvas.releaseSprite(86);
                GameCanvas.releaseSprite(82);
                GameCanvas.releaseSprite(89);
                GameCanvas.releaseSprite(65);
                GameCanvas.releaseSprite(0x50);
                break;
            }
            case 0x3: {
                GameCanvas.releaseSprite(0x19);
                GameCanvas.releaseSprite(49);
                GameCanvas.releaseSprite(64);
                GameCanvas.releaseSprite(56);
                GameCanvas.releaseSprite(0x50);
                GameCanvas.releaseSprite(65);
                break;
            }
            case 0x4: {
                GameCanvas.releaseSprite(0xE);
                GameCanvas.releaseSprite(21);
                GameCanvas.releaseSprite(46);
                GameCanvas.releaseSprite(43);
                GameCanvas.releaseSprite(0x41);
                GameCanvas.releaseSprite(0x50);
                break;
            }
            }
            break;
        }
        case 0x2: {
            switch(this.length) {
            case 0x1: {
                GameCanvas.releaseSprite(0x65);
                GameCanvas.releaseSprite(0x68);
                GameCanvas.releaseSprite(112);
                GameCanvas.releaseSprite(108);
                GameCanvas.releaseSprite(0x50);
                break;
            }
            case 0x2: {
                GameCanvas.releaseSprite(76);
                GameCanvas.releaseSprite(85);
                GameCanvas.releaseSprite(81);
                GameCanvas.releaseSprite(88);
                GameCanvas.releaseSprite(65);
                GameCanvas.releaseSprite(0x50);
                break;
            }
            case 0x3: {
                GameCanvas.releaseSprite(0x18);
                GameCanvas.releaseSprite(48);
                GameCanvas.releaseSprite(63);
                GameCanvas.releaseSprite(55);
                GameCanvas.releaseSprite(0x50);
                GameCanvas.releaseSprite(65);
                break;
            }
            case 0x4: {
                GameCanvas.releaseSprite(0xD);
                GameCanvas.releaseSprite(20);
                GameCanvas.releaseSprite(45);
                GameCanvas.releaseSprite(42);
                GameCanvas.releaseSprite(65);
                GameCanvas.releaseSprite(0x50);
                break;
            }
            }
            break;
        }
        }
        // After the references are cleared, any later call that touches a sprite, such as paint,
        // setShown or updatePositions, throws NullPointerException. dispose must therefore be the
        // ship's last call.
        this.verticalSprite = null;
        this.horizontalSprite = null;
        this.horizontalHitSprite = null;
        this.verticalHitSprite = null;
        for(int i = 0x0; i < this.segments.length; ++i) {
            this.segments[i] = null;
        }
        this.segments = null;
    }

    /**
     * Affects only the sprite for the current orientation. The other sprite keeps whatever
     * visibility setVertical last gave it.
     */
    public final void setShown(boolean shown) {
        if(this.vertical) {
            this.verticalSprite.setVisible(shown);
        }
        else {
            this.horizontalSprite.setVisible(shown);
        }
    }

    /**
     * Reports the visibility of the sprite for the current orientation only.
     */
    public final boolean isShown() {
        return this.vertical ? this.verticalSprite.isVisible() : this.horizontalSprite.isVisible();
    }

    public final void setStartX(int x) {
        this.startX = x;
    }

    public final void setStartY(int y) {
        this.startY = y;
    }

    public final int getStartX() {
        return this.startX;
    }

    public final int getStartY() {
        return this.startY;
    }

    /**
     * The end column differs from startX only when the ship runs along X. For example, length 4 at
     * startX 3 ends at column 6.
     */
    public final int getEndX() {
        return this.vertical ? this.startX + this.length - 0x1 : this.startX;
    }

    /**
     * The end row differs from startY only when vertical is false, because the ship then runs
     * along Y.
     */
    public final int getEndY() {
        return this.vertical ? this.startY : this.startY + this.length - 0x1;
    }

    /**
     * Draws one sprite: the hit sprite once markSunk has been called, otherwise the normal sprite,
     * in both cases for the current orientation. The normal sprite is drawn only if it has been
     * placed.
     */
    public final void paint(javax.microedition.lcdui.Graphics graphics) {
        if(this.vertical) {
            if(this.startX != -1 && this.startY != -1) {
                if(this.sunk) {
                    this.verticalHitSprite.paint(graphics);
                }
                else {
                    this.verticalSprite.paint(graphics);
                }
            }
        }
        else if(this.startX != -1 && this.startY != -1) {
            if(this.sunk) {
                this.horizontalHitSprite.paint(graphics);
            }
            else {
                this.horizontalSprite.paint(graphics);
            }
        }
    }

    /**
     * Draws every segment, without the placement check paint uses. Segment positions come only
     * from updatePositions, so it must have run for the current placement first.
     */
    public final void paintSegments(javax.microedition.lcdui.Graphics graphics) {
        for(int i = 0x0; i < this.segments.length; ++i) {
            this.segments[i].paint(graphics);
        }
    }

    public final boolean isVertical() {
        return this.vertical;
    }

    /**
     * Switching orientation makes the new orientation's sprite visible and hides the other, even
     * if the ship was hidden before. The start coordinate along the new axis is then clamped so
     * the ship still fits inside columns or rows 0 to 9.
     */
    public final void setVertical(boolean vertical) {
        if(this.vertical != vertical) {
            this.vertical = vertical;
            if(this.vertical) {
                this.verticalSprite.setVisible(true);
                this.horizontalSprite.setVisible(false);
                // For example, length 4 at startX 8 gives 12, which is at least 10, so startX
                // becomes 6 and the ship covers 6 to 9. When the sum is exactly 10, the assignment
                // leaves startX unchanged.
                if(this.startX + this.length >= 10) {
                    this.startX = 10 - this.length;
                }
            }
            else {
                this.verticalSprite.setVisible(false);
                this.horizontalSprite.setVisible(true);
                if(this.startY + this.length >= 10) {
                    this.startY = 10 - this.length;
                }
            }
        }
    }

    public final int getLength() {
        return this.length;
    }

    /**
     * cellX and cellY hold per-cell screen offsets in row-major order with 10 cells per row, so
     * they need at least 100 entries. The ship must be placed, since startX and startY of -1 give
     * index -11.
     */
    public final void updatePositions(int baseX, int baseY, int[] cellX, int[] cellY) {
        // For example, startX 3 and startY 2 give index 23.
        int cellIndex = this.startY * 10 + this.startX;
        if(this.vertical) {
            int dx, dy;
            // Theme 2 has its own table. For example, a vertical ship of length 3 on theme 0 reads
            // offsetsVertical[6] and [7], which are -3 and -21, so the sprite sits 3 pixels left
            // of and 21 pixels above cell 23's position.
            if(BoardGame.theme != 2) {
                dx = offsetsVertical[2 * this.length];
                dy = offsetsVertical[2 * this.length + 1];
            }
            else {
                dx = offsetsVerticalTheme2[2 * this.length];
                dy = offsetsVerticalTheme2[2 * this.length + 1];
            }
            this.verticalSprite.setPosition(baseX + cellX[cellIndex] + dx, baseY + cellY[cellIndex] + dy);
            // The hit sprite is positioned on every call, even while the ship is not sunk, so it
            // is already in place when paint switches to it.
            this.verticalHitSprite.setPosition(baseX + cellX[cellIndex] + sunkOffsetsVertical[2 * this.length], baseY + cellY[cellIndex] + sunkOffsetsVertical[2 * this.length + 1]);
        }
        else {
            int dx, dy;
            if(BoardGame.theme != 2) {
                dx = offsetsHorizontal[2 * this.length];
                dy = offsetsHorizontal[2 * this.length + 1];
            }
            else {
                dx = offsetsHorizontalTheme2[2 * this.length];
                dy = offsetsHorizontalTheme2[2 * this.length + 1];
            }
            this.horizontalSprite.setPosition(baseX + cellX[cellIndex] + dx, baseY + cellY[cellIndex] + dy);
            this.horizontalHitSprite.setPosition(baseX + cellX[cellIndex] + sunkOffsetsHorizontal[2 * this.length], baseY + cellY[cellIndex] + sunkOffsetsHorizontal[2 * this.length + 1]);
        }
        // Segments are placed relative to the normal sprite's new position, never the hit
        // sprite's. The normal sprite must therefore be positioned first, as it is above.
        if(this.vertical) {
            for(int i = 0x0; i < this.segments.length; ++i) {
                // Row length of the segment table holds x, y pairs per segment. For example,
                // length 2 vertical puts segment 0 at the sprite's x-3, y+10 and segment 2 at x-3,
                // y+20.
                this.segments[i].setPosition(this.verticalSprite.getX() + segmentOffsetsVertical[this.length][i * 2], this.verticalSprite.getY() + segmentOffsetsVertical[this.length][i * 2 + 1]);
            }
        }
        else {
            for(int i = 0x0; i < this.segments.length; ++i) {
                this.segments[i].setPosition(this.horizontalSprite.getX() + segmentOffsetsHorizontal[this.length][i * 2], this.horizontalSprite.getY() + segmentOffsetsHorizontal[this.length][i * 2 + 1]);
            }
        }
    }

    /**
     * Returns the x of the sprite paint would draw, chosen by sunk and then by orientation.
     * getSpriteY follows the same choice.
     */
    public final int getSpriteX() {
        return this.sunk ? (this.vertical ? this.verticalHitSprite.getX() : this.horizontalHitSprite.getX()) : (this.vertical ? this.verticalSprite.getX() : this.horizontalSprite.getX());
    }

    public final int getSpriteY() {
        return this.sunk ? (this.vertical ? this.verticalHitSprite.getY() : this.horizontalHitSprite.getY()) : (this.vertical ? this.verticalSprite.getY() : this.horizontalSprite.getY());
    }

    /**
     * ANDs every hit flag, so the result is true only after every cell of the ship has been hit,
     * whatever the order of the hits.
     */
    public final boolean isDestroyed() {
        boolean destroyed = true;
        for(int i = 0x0; i < this.hits.length; ++i) {
            destroyed &= this.hits[i];
        }
        return destroyed;
    }

    /**
     * The flag is set and never cleared in this class. From then on paint and getSpriteX/getSpriteY
     * use the hit sprites.
     */
    public final void markSunk(boolean flag) {
        // The parameter is not read. Any call, with true or false, sets sunk.
        this.sunk = true;
    }

    /**
     * Records a hit only when the cell lies on the ship. The range check keeps the index between 0
     * and length-1. For example, a vertical ship at startX 4, startY 7 with length 3 marks hits[1]
     * for (5, 7). Hitting the same cell again returns true again and changes nothing.
     */
    public final boolean tryHit(int x, int y) {
        if(this.vertical) {
            if(y == this.startY && x >= this.startX && x < this.startX + this.length) {
                this.hits[x - this.startX] = true;
                return true;
            }
        }
        else if(x == this.startX && y >= this.startY && y < this.startY + this.length) {
            this.hits[y - this.startY] = true;
            return true;
        }
        return false;
    }

    /**
     * Returns true only when exactly one cell is still unhit and (x, y) is that cell. It records
     * nothing, so a caller can ask whether a shot will sink the ship before calling tryHit.
     */
    public final boolean isFinalTarget(int x, int y) {
        int unhitCount = 0x0;
        for(int i = 0; i < this.hits.length; ++i) {
            if(!this.hits[i]) {
                ++unhitCount;
            }
        }
        // Returns early when no cells or more than one cell are unhit, so an already destroyed
        // ship always gives false.
        if(unhitCount != 0x1) {
            return false;
        }
        // hitIndex stays -1 when (x, y) is off the ship. For example, a vertical ship at startX 2,
        // startY 5 with hits {true, false, true} gives index 1 for (3, 5) and returns true. For
        // (2, 5) it returns false, since hits[0] is already set.
        int hitIndex = -1;
        if(this.vertical) {
            if(this.startY == y) {
                for(int j = 0; j < this.length; ++j) {
                    if(this.startX + j == x) {
                        hitIndex = j;
                        break;
                    }
                }
            }
        }
        else if(this.startX == x) {
            for(int j = 0; j < this.length; ++j) {
                if(this.startY + j == y) {
                    hitIndex = j;
                    break;
                }
            }
        }
        return hitIndex != -1 && !this.hits[hitIndex];
    }

    /**
     * Runs the same cell test as tryHit but leaves the hit flags untouched.
     */
    public final boolean occupies(int x, int y) {
        if(this.vertical) {
            if(y == this.startY && x >= this.startX && x < this.startX + this.length) {
                return true;
            }
        }
        else if(x == this.startX && y >= this.startY && y < this.startY + this.length) {
            return true;
        }
        return false;
    }

    /**
     * Advances each segment one frame. Sprite.nextFrame wraps back to the first frame after the
     * last one, so repeated calls loop the animation.
     */
    public final void advanceFrames() {
        for(int i = 0x0; i < this.segments.length; ++i) {
            this.segments[i].nextFrame();
        }
    }

    /**
     * The result lists the ship's own cells first, then the cell past each end, then the row or
     * column on each side, extended one cell past both ends. Cells outside 0 to 9 are left out.
     */
    public final Cell[] getNeighbors() {
        // At most 3*length+6 cells are produced: the ship's cells, two end cells, and two side
        // lines of length+2. The capacity of 9+3*length is therefore always larger, and the trim
        // below always runs.
        Cell[] cells = new Cell[0x9 + this.length * 0x3];
        int count = 0x0;
        if(this.vertical) {
            for(int j = 0; j < this.length; ++j) {
                cells[count] = new Cell(this.startX + j, this.startY);
                ++count;
            }
            if(this.startX > 0) {
                cells[count] = new Cell(this.startX - 1, this.startY);
                ++count;
            }
            // The cell past the far end is added only when the last cell is below column 9. For
            // example, length 2 at startX 8 ends at 9 and adds nothing.
            if(this.startX + this.length - 0x1 < 0x9) {
                cells[count] = new Cell(this.startX + this.length, this.startY);
                ++count;
            }
            // Example: a vertical ship of length 2 at (0, 0) yields (0,0), (1,0), then (2,0), then
            // (0,1), (1,1), (2,1). The line above is skipped and x = -1 is dropped, for a count of
            // 6.
            if(this.startY > 0) {
                for(int j = -1; j < this.length + 0x1; ++j) {
                    if(this.startX + j >= 0 && this.startX + j <= 0x9) {
                        cells[count] = new Cell(this.startX + j, this.startY - 0x1);
                        ++count;
                    }
                }
            }
            if(this.startY < 0x9) {
                for(int j = -1; j < this.length + 0x1; ++j) {
                    if(this.startX + j >= 0 && this.startX + j <= 0x9) {
                        cells[count] = new Cell(this.startX + j, this.startY + 0x1);
                        ++count;
                    }
                }
            }
        }
        else {
            int j;
            for(j = 0; j < this.length; ++j) {
                cells[count] = new Cell(this.startX, this.startY + j);
                ++count;
            }
            if(this.startY > 0) {
                cells[count] = new Cell(this.startX, this.startY - 0x1);
                ++count;
            }
            if(this.startY + this.length - 0x1 < 0x9) {
                cells[count] = new Cell(this.startX, this.startY + this.length);
                ++count;
            }
            if(this.startX > 0) {
                for(j = -1; j < this.length + 0x1; ++j) {
                    if(this.startY + j >= 0 && this.startY + j <= 0x9) {
                        cells[count] = new Cell(this.startX - 0x1, this.startY + j);
                        ++count;
                    }
                }
            }
            if(this.startX < 0x9) {
                for(j = -1; j < this.length + 0x1; ++j) {
                    if(this.startY + j >= 0 && this.startY + j <= 0x9) {
                        cells[count] = new Cell(this.startX + 0x1, this.startY + j);
                        ++count;
                    }
                }
            }
        }
        // Copies the filled entries into an exact-size array, so callers can walk the whole result
        // without meeting null slots.
        if(count < cells.length) {
            Cell[] trimmed = new Cell[count];
            for(int k = 0; k < trimmed.length; ++k) {
                trimmed[k] = cells[k];
            }
            cells = trimmed;
        }
        return cells;
    }
}
