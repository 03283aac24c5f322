/*
 * Builds a 5 by 3 grid with column 2 blocked except its bottom cell, then checks that findPath
 * from (0, 0) to (4, 0) detours through that gap one cell at a time, and finds no path once the
 * gap is blocked too.
 */
package game.battle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** PathFinder's search on a small grid: 4-neighbour steps around blocked cells. */
public class PathFinderTest {

	static PathFinder grid() {
		// 5 x 3 cells; column 2 is blocked but for its bottom cell.
		PathFinder finder = new PathFinder(null, (short) 0, (short) 0, (short) 4, (short) 0, GameContext.PATH_STEPS, 5, 3);
		finder.markBlocked(2, 0);
		finder.markBlocked(2, 1);
		return finder;
	}

	@Test
	public void thePathGoesStepByStepThroughTheGap() {
		PathFinder finder = grid();
		finder.findPath((short) 0, (short) 0, (short) 4, (short) 0, GameContext.PATH_STEPS);
		// Two steps down, four right and two up make 8 moves, counted without the start cell.
		assertEquals(8, finder.pathList.size());
		int x = 0;
		int y = 0;
		boolean gap = false;
		for (int i = 0; i < finder.pathList.size(); i++) {
			short[] step = (short[]) finder.pathList.elementAt(i);
			// Because x and y begin at the start, the first step must also lie one cell from it.
			assertEquals(1, Math.abs(step[0] - x) + Math.abs(step[1] - y));
			assertTrue(step[0] != 2 || step[1] == 2);
			gap |= step[0] == 2;
			x = step[0];
			y = step[1];
		}
		assertTrue(gap);
		assertArrayEquals(new short[] { 4, 0 }, (short[]) finder.pathList.lastElement());
	}

	@Test
	public void aWalledInTargetHasNoPath() {
		PathFinder finder = grid();
		// Column 2 is now fully blocked, cutting columns 0-1 off from columns 3-4.
		finder.markBlocked(2, 2);
		finder.findPath((short) 0, (short) 0, (short) 4, (short) 0, GameContext.PATH_STEPS);
		assertTrue(finder.pathList.isEmpty());
	}
}
