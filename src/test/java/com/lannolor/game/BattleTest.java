/*
 * Drives GameBoard objects directly with key codes and shots: placement and rotation, random
 * fleets checked for lengths and spacing, firing that marks cells 3 for a miss, 4 for a hit and 5
 * for sunk, and whole games that TurnManager must win within 100 shots. One headless game, started
 * before all tests and stopped after them, backs every board.
 */
package com.lannolor.game;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The battle rules through GameBoard, Ship and TurnManager, called as BoardGame calls them.
 * Sprites need the emulator's device and the game's images, so the MIDlet runs headless (the
 * game classes used here are the test class loader's own copies).
 */
public class BattleTest {

    private static HeadlessGame game;

    @BeforeClass
    public static void startDevice() throws Exception {
        game = HeadlessGame.start();
        // Assigned once the MIDlet has started and before any board is built; every board here is
        // 10 by 10.
        BoardGame.cellCounts = new int[10][10];
    }

    @AfterClass
    public static void stopGame() throws Exception {
        game.stop();
    }

    private static GameBoard board() {
        GameBoard b = new GameBoard();
        b.setAltSkin(true);
        b.loadSprites();
        return b;
    }

    private static void keys(GameBoard b, int key, int times) {
        for (int i = 0; i < times; i++) b.onKey(key);
    }

    @Test
    public void placementRejectsTouchingShipsAndRotationStaysOnBoard() {
        GameBoard b = board();
        // As BoardGame starts placement: ship 0 along x at (5, 5).
        b.setShowShips(true);
        b.currentShipIndex = 0;
        Ship s = b.ships[0];
        s.setShown(true);
        s.setVertical(true);
        s.setStartX(5);
        s.setStartY(5);
        keys(b, 17, 4);                 // down to row 9
        b.onKey(Canvas.KEY_STAR);       // rotate: 4 cells along y must end at 9
        assertFalse(s.isVertical());
        // A ship of length 4 that ends at row 9 starts at 9 - 4 + 1 = 6, so rotating at row 9
        // pulled the ship back onto the board.
        assertEquals(6, s.getStartY());
        assertEquals(9, s.getEndY());
        // 21 is the fire code: the ship is placed, its four cells are marked 1 and the index moves
        // on to the next ship.
        b.onKey(21);
        assertEquals(1, b.currentShipIndex);
        for (int y = 6; y < 10; y++) assertEquals(1, b.grid[5][y]);
        // Ship 1 starts at (5..7, 5): it touches ship 0 and is refused.
        b.onKey(21);
        assertEquals(1, b.currentShipIndex);
        b.onKey(15);                    // one row up, clear of the ring
        b.onKey(21);
        assertEquals(2, b.currentShipIndex);
    }

    @Test
    public void randomFleetIsTenShipsThatNeverTouch() {
        GameBoard b = board();
        b.randomizeShips();
        int[] lengths = { 4, 3, 3, 2, 2, 2, 1, 1, 1, 1 };
        assertEquals(10, b.ships.length);
        int cells = 0;
        // Every cell of ship i must hold 1, and no other ship may occupy the nine cells around it;
        // d runs 0..8, so d / 3 - 1 and d % 3 - 1 give offsets -1..1, e.g. d = 5 gives (0, +1).
        for (int x = 0; x < 10; x++)
            for (int y = 0; y < 10; y++)
                for (int i = 0; i < 10; i++) {
                    if (!b.ships[i].occupies(x, y)) continue;
                    cells++;
                    assertEquals(1, b.grid[x][y]);
                    for (int k = 0; k < 10; k++)
                        for (int d = 0; d < 9; d++)
                            assertFalse("overlap or touch", k != i && b.ships[k].occupies(x + d / 3 - 1, y + d % 3 - 1));
                }
        for (int i = 0; i < 10; i++) {
            assertEquals(lengths[i], b.ships[i].getLength());
            assertTrue(b.ships[i].getEndX() <= 9 && b.ships[i].getEndY() <= 9);
        }
        // 4 + 3 + 3 + 2 + 2 + 2 + 1 + 1 + 1 + 1 = 20, so each ship cell was counted once.
        assertEquals(20, cells);
    }

    @Test
    public void firingMarksMissHitSunkAndEndsTheGame() {
        GameBoard b = board();
        b.randomizeShips();
        int mx = 0, my = 0;
        while (b.grid[mx][my] == 1) mx++;   // ships never fill a whole line
        b.fireAt(mx, my);
        assertEquals(3, b.grid[mx][my]);

        Ship s = b.ships[1];            // 3 cells
        // Step along the ship on the [x][y] grid: (1, 0) when isVertical, otherwise (0, 1).
        int dx = s.isVertical() ? 1 : 0, dy = 1 - dx;
        for (int i = 0; i < 3; i++) {
            int x = s.getStartX() + i * dx, y = s.getStartY() + i * dy;
            // Asked before each shot, findShipAt is true only for the third cell, the shot that
            // sinks the ship; the first two shots leave 4, a hit.
            assertEquals(i == 2, b.findShipAt(x, y));
            b.fireAt(x, y);
            if (i < 2) assertEquals(4, b.grid[x][y]);
        }
        assertEquals(1, b.hitShipIndex);
        for (int i = 0; i < 3; i++) assertEquals(5, b.grid[s.getStartX() + i * dx][s.getStartY() + i * dy]);
        assertFalse(b.allSunk());

        for (int x = 0; x < 10; x++)
            for (int y = 0; y < 10; y++)
                if (b.grid[x][y] == 1) b.fireAt(x, y);
        assertTrue(b.allSunk());
        assertEquals(0, b.getShotsLeft());
    }

    @Test
    public void computerPlayerFollowsHitsAndSinksAFleetWithin100Shots() {
        for (int game = 0; game < 6; game++) {
            GameBoard computer = board(), human = board();
            human.randomizeShips();
            TurnManager tm = new TurnManager();
            tm.setLevel(game < 3 ? 0 : 19);
            tm.setPlayer(computer);
            tm.setOpponent(human);
            // plan places the computer's whole fleet: the index reaches 10, past the last ship,
            // and no ship is shown.
            tm.plan();
            assertEquals(10, computer.currentShipIndex);
            for (int i = 0; i < 10; i++) assertFalse(computer.ships[i].isShown());

            int shots = 0;
            while (!human.allSunk()) {
                assertTrue(++shots <= 100);
                Cell c = tm.nextCell();
                int x = c.getRow(), y = c.getColumn();
                assertTrue("shot twice", human.isWaterCell(x, y));
                // Counts unsunk hits (4) overall, in row x, in column y and next to the shot, and
                // sunk cells (5) in the 3 by 3 square around it.
                int hits = 0, inRow = 0, inColumn = 0, next = 0, ring = 0;
                for (int i = 0; i < 10; i++)
                    for (int j = 0; j < 10; j++) {
                        if (human.grid[i][j] == 4) {
                            hits++;
                            inRow += i == x ? 1 : 0;
                            inColumn += j == y ? 1 : 0;
                            next += Math.abs(i - x) + Math.abs(j - y) == 1 ? 1 : 0;
                        }
                        if (human.grid[i][j] == 5 && Math.abs(i - x) <= 1 && Math.abs(j - y) <= 1) ring++;
                    }
                assertEquals("aimed at the ring of a sunk ship", 0, ring);
                // While a ship is hit but afloat, the shot extends its line of hits.
                assertTrue("left a hit ship", hits == 0 || next == 1 && (inRow == hits || inColumn == hits));
                // A cell reporting 3 is recorded as a miss before the board marks it.
                if (human.cellState(x, y) == 3) {
                    tm.recordMiss(x, y);
                    human.fireAt(x, y);
                    continue;
                }
                human.findShipAt(x, y);
                human.fireAt(x, y);
                // A hit is reported only while ships remain afloat, since the loop ends once all
                // are sunk.
                if (!human.allSunk()) tm.recordHit(new Cell(x, y));
            }
        }
    }
}
