/*
 * Holds two helpers built on static state. pickSpacedPoints draws random points from a pool of
 * coordinates so that no two picks are adjacent. setEndpoints, followed by nextPoints, walks a
 * line in jumps of 20 Bresenham steps. The line walker keeps its position and error term in static
 * fields, so one line is walked at a time and setEndpoints must come first.
 */
package com.game.maze;

import java.util.Random;
import java.util.Vector;

public final class Bresenham
{
	/**
	 * Seeded from the clock, so the picks differ between runs.
	 */
	private final static Random random = new Random(System.currentTimeMillis());

	/**
	 * Each pick removes itself and its 8 neighbours from pool, so no two picked points touch. pool is
	 * changed for the caller. It must still hold points at every pick, because an empty pool makes
	 * the modulo throw.
	 */
	public static int[][] pickSpacedPoints(Vector pool, int count, int ptrad)
	{
		int res[][] = new int[count][2];
		for (int i = 0; i < count; i++)
		{
			// Each pool element is an {x, y} pair, and the pick is the same array object that pool
			// held.
			res[i] = (int[])pool.elementAt(Math.abs(random.nextInt()) % pool.size());
			for (int j = 0; j < pool.size(); j++)
			{
				int pt[] = (int[])pool.elementAt(j);
				if (pt[0] >= res[i][0] - 1 && pt[0] <= res[i][0] + 1 && pt[1] >= res[i][1] - 1 && pt[1] <= res[i][1] + 1)
				{
					pool.removeElementAt(j);
					// Moves the index back onto the element that shifted into the removed slot.
					j--;
				}
			}
		}
		return res;
	}

	private static int lx1;
	private static int ly1;
	private static int lx2;
	private static int ly2;
	private static int x;
	private static int y;
	private static int dx;
	private static int dy;
	private static int err;

	/**
	 * Resets the error term and puts the current point at (x1, y1); dx and dy are the absolute
	 * spans, and the larger one picks the axis that moves on every step.
	 */
	public static void setEndpoints(int x1, int y1, int x2, int y2)
	{
		lx1 = x1;
		ly1 = y1;
		lx2 = x2;
		ly2 = y2;
		dx = Math.abs(lx2 - lx1);
		dy = Math.abs(ly2 - ly1);
		err = 0;
		x = lx1;
		y = ly1;
	}

	/**
	 * Each call takes 20 steps and returns the new point; err carries over between calls, so
	 * successive calls continue one line. From (0,0) to (10,5), x moves every step and y every
	 * second step, so the first call returns (20,10).
	 */
	public static int[] nextPoints(int count)
	{
		int dxs = 0;
		int dys = 0;
		for (int i = 0; i < 20; i++)
			if (dy >= dx)
			{
				dys += ly1 < ly2 ? 1 : -1;
				err += dx;
				if (err >= dy)
				{
					err -= dy;
					dxs += lx1 < lx2 ? 1 : -1;
				}
			}
			else
			{
				dxs += lx1 < lx2 ? 1 : -1;
				err += dy;
				if (err >= dx)
				{
					err -= dx;
					dys += ly1 < ly2 ? 1 : -1;
				}
			}

		x += dxs;
		y += dys;
		return (new int[] {
			x, y
		});
	}

	static
	{
		int sinTable[] = {
			0
			, 1144
			, 2287
			, 3430
			, 4572
			, 5712
			, 6850
			, 7987
			, 9121
			, 10252
			, 11380
			, 12505
			, 13626
			, 14742
			, 15855
			, 16962
			, 18064
			, 19161
			, 20252
			, 21336
			, 22415
			, 23486
			, 24550
			, 25607
			, 26656
			, 27697
			, 28729
			, 29753
			, 30767
			, 31772
			, 32768
			, 33754
			, 34729
			, 35693
			, 36647
			, 37590
			, 38521
			, 39441
			, 40348
			, 41243
			, 42126
			, 42995
			, 43852
			, 44695
			, 45525
			, 46341
			, 47143
			, 47930
			, 48703
			, 49461
			, 50203
			, 50931
			, 51643
			, 52339
			, 53020
			, 53684
			, 54332
			, 54963
			, 55578
			, 56175
			, 56756
			, 57319
			, 57865
			, 58393
			, 58903
			, 59396
			, 59870
			, 60326
			, 60764
			, 61183
			, 61584
			, 61966
			, 62328
			, 62672
			, 62997
			, 63303
			, 63589
			, 63856
			, 64104
			, 64332
			, 64540
			, 64729
			, 64898
			, 65048
			, 65177
			, 65287
			, 65376
			, 65446
			, 65496
			, 65526
			, 65536
		};
	}
}
