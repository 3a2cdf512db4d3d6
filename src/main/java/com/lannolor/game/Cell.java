/*
 * Holds a board position and a value: the two-argument constructor reads the value from
 * BoardGame.cellCounts when both coordinates are non-negative and uses -1 otherwise, the
 * no-argument constructor leaves all three fields at 0, and equals compares row, column and value.
 */
package com.lannolor.game;

public final class Cell {
    private int row;
    private int column;
    private int value;
    
    public Cell() {
    }
    
    public Cell(final int row, final int column) {
        this.row = row;
        this.column = column;
        if (row >= 0 && column >= 0) {
            this.value = BoardGame.cellCounts[this.row][this.column];
        }
        else {
            this.value = -1;
        }
    }
    
    public Cell(final int row, final int column, final int value) {
        this.row = row;
        this.column = column;
        this.value = value;
    }
    
    public final boolean equals(final Object o) {
        final Cell cell = (Cell)o;
        return this.row == cell.row && this.column == cell.column && this.value == cell.value;
    }
    
    public final int getRow() {
        return this.row;
    }
    
    public final int getColumn() {
        return this.column;
    }
    
    public final int getValue() {
        return this.value;
    }
}
