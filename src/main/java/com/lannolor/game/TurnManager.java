package com.lannolor.game;

import java.util.Random;
import java.util.Vector;

/**
 * The computer player. It places its own fleet and picks the cells it fires at on the human's
 * board. A cell is never picked twice: shot cells (grid 3/4/5), misses reported through
 * recordMiss and the ring around each sunk ship are skipped.
 */
public final class TurnManager {
    private GameBoard player;      // the computer's own board
    private GameBoard opponent;    // the board it fires at
    private int level;
    private Random random = new Random();
    private boolean[][] done = new boolean[10][10];   // shot or known to be empty
    private Vector hits = new Vector();               // hit cells of the ship being followed

    public final void setLevel(int level) {
        this.level = level;
    }

    public final void setPlayer(GameBoard board) {
        this.player = board;
    }

    public final void setOpponent(GameBoard board) {
        this.opponent = board;
    }

    /**
     * Places the computer's fleet at random and hides it.
     */
    public final void plan() {
        this.player.randomizeShips();
        for(int i = 0; i < this.player.ships.length; ++i) {
            this.player.ships[i].setShown(false);
        }
    }

    /**
     * Follows the line of the ship being hit; otherwise hunts. From level 5 on a hunt skips cells
     * where the longest ship afloat cannot lie, and from level 10 on it prefers the cells where
     * the human placed ships most often (Cell.getValue).
     */
    public final Cell nextCell() {
        Vector cells = new Vector();
        if(this.hits.size() == 1) {
            Cell c = (Cell)this.hits.elementAt(0);
            this.addOpen(cells, c.getRow() - 1, c.getColumn());
            this.addOpen(cells, c.getRow() + 1, c.getColumn());
            this.addOpen(cells, c.getRow(), c.getColumn() - 1);
            this.addOpen(cells, c.getRow(), c.getColumn() + 1);
        }
        else if(this.hits.size() > 1) {
            Cell a = (Cell)this.hits.elementAt(0);
            Cell b = (Cell)this.hits.elementAt(1);
            int minX = 9, minY = 9, maxX = 0, maxY = 0;
            for(int i = 0; i < this.hits.size(); ++i) {
                Cell c = (Cell)this.hits.elementAt(i);
                minX = Math.min(minX, c.getRow());
                maxX = Math.max(maxX, c.getRow());
                minY = Math.min(minY, c.getColumn());
                maxY = Math.max(maxY, c.getColumn());
            }
            if(a.getColumn() == b.getColumn()) {
                this.addOpen(cells, minX - 1, minY);
                this.addOpen(cells, maxX + 1, minY);
            }
            else {
                this.addOpen(cells, minX, minY - 1);
                this.addOpen(cells, minX, maxY + 1);
            }
        }
        if(cells.isEmpty()) {
            Vector fit = new Vector();
            int total = 0;
            for(int x = 0; x < 10; ++x) {
                for(int y = 0; y < 10; ++y) {
                    if(this.addOpen(cells, x, y)) {
                        Cell c = (Cell)cells.lastElement();
                        if(this.level < 5 || this.opponent.isInRange(c, this.opponent.firstAfloatLength())) {
                            fit.addElement(c);
                            total += c.getValue() + 1;
                        }
                    }
                }
            }
            if(!fit.isEmpty()) {
                cells = fit;
                if(this.level >= 10) {
                    // Weighted pick: a cell with value v is v + 1 times as likely as one with 0.
                    int pick = Math.abs(this.random.nextInt()) % total;
                    for(int i = 0; i < fit.size(); ++i) {
                        pick -= ((Cell)fit.elementAt(i)).getValue() + 1;
                        if(pick < 0) {
                            return (Cell)fit.elementAt(i);
                        }
                    }
                }
            }
        }
        return (Cell)cells.elementAt(Math.abs(this.random.nextInt()) % cells.size());
    }

    /**
     * The last shot hit c; the grid already holds 4, or 5 on every cell of a ship it sank.
     */
    public final void recordHit(Cell c) {
        this.done[c.getRow()][c.getColumn()] = true;
        if(this.opponent.grid[c.getRow()][c.getColumn()] == 5) {
            for(int i = 0; i < this.opponent.ships.length; ++i) {
                if(this.opponent.ships[i].occupies(c.getRow(), c.getColumn())) {
                    Cell[] ring = this.opponent.ships[i].getNeighbors();
                    for(int j = 0; j < ring.length; ++j) {
                        this.done[ring[j].getRow()][ring[j].getColumn()] = true;
                    }
                }
            }
            this.hits.removeAllElements();
        }
        else {
            this.hits.addElement(c);
        }
    }

    /**
     * The last shot at (x, y) missed. The grid does not show it yet.
     */
    public final void recordMiss(int x, int y) {
        this.done[x][y] = true;
    }

    /**
     * Adds (x, y) to cells when it is on the board and not yet shot or ruled out.
     */
    private boolean addOpen(Vector cells, int x, int y) {
        if(x < 0 || x > 9 || y < 0 || y > 9 || this.done[x][y] || !this.opponent.isWaterCell(x, y)) {
            return false;
        }
        cells.addElement(new Cell(x, y));
        return true;
    }
}
