/*
 * Drives the hero through scripted key input and game ticks, then checks its animation id, state,
 * flags, tile position, hit points and stateData[5] after each move. Every test starts with
 * newGame, and most teleport the hero with place. Keys go in through press, release, tap and hold,
 * time moves on with ticks or game.tick, and until waits on a condition. facingLeft reads bit 0 of
 * hero.flags.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The hero's moves in the level, one group a test. Columns and rows are the level's tiles. */
public class MovesTest extends GameHarness
{
	/**
	 * Bit 0 of hero.flags, which the tests expect set after a tick of LEFT and after dropping to
	 * hang from this ledge.
	 */
	private boolean facingLeft()
	{
		return (hero.flags & 1) != 0;
	}

	@Test
	public void walksRunsStopsAtAnEdgeAndTurns() throws Exception
	{
		newGame();
		place(24, 21, false);
		press(RIGHT);
		ticks(2);
		// Two ticks of RIGHT give animation 4 before the run (6). From column 24 the run ends at
		// an edge with 8, and the hero stops at column 30.
		assertEquals(4, hero.animId);
		until("running", () -> hero.animId == 6, 10);
		until("stopping at the edge", () -> hero.animId == 8, 40);
		release(RIGHT);
		ticks(4);
		assertEquals(30, column());
		assertEquals(21, row());
		// A single tick of LEFT while facing right gives animation 2 and sets bit 0 before any
		// movement.
		hold(LEFT, 1);
		assertEquals(2, hero.animId);
		assertTrue(facingLeft());
		hold(LEFT, 20);
		ticks(10);
		assertTrue(column() < 28);
	}

	@Test
	public void crouchesCrouchWalksAndStandsUp() throws Exception
	{
		newGame();
		place(24, 21, false);
		tap(DOWN);
		ticks(3);
		assertEquals(15, hero.animId);
		// Flag 0x20000 is set while crouched, and the end of this test checks that it is cleared
		// after standing up.
		assertTrue((hero.flags & 0x20000) != 0);
		hold(RIGHT, 2);
		assertEquals(19, hero.animId);
		hold(RIGHT, 12);
		ticks(6);
		assertTrue(column() >= 26);
		// After crouch-walking and releasing, the animation falls back to 15, not 0, so the crouch
		// is kept.
		assertEquals(15, hero.animId);
		tap(UP);
		assertEquals(13, hero.animId);
		ticks(4);
		assertEquals(0, hero.flags & 0x20000);
		assertEquals(0, hero.animId);
	}

	/** From the start: up steps of 1, 2 and 3 tiles, then hops to ledges 4 and 5 tiles up. */
	@Test
	public void stepsUpAndHopsToLedges() throws Exception
	{
		newGame();
		// Each row is {animation on the key tick, column, row} after one move. The first step ends
		// at column 7, row 23. Rows 3 and 4 end hanging, and the climb adds 2 columns and 4 rows
		// up, so 14,18 becomes 16,14.
		int[][] moves = {{31, 7, 23}, {32, 10, 21}, {33, 13, 18}, {34, 14, 18}, {35, 17, 13}};
		for(int i = 0; i < moves.length; i++)
		{
			hold(RIGHT, 16);
			ticks(8);
			// Walking right for 16 ticks and waiting 8 must leave the hero in state 1 against the
			// next wall before each move.
			assertEquals("bumped into the wall", 1, hero.state);
			// The last move, the 5-tile hop, uses key '3' instead of UP, and only one tick passes
			// between press and release.
			press(i == 4 ? '3' : UP);
			game.tick();
			release(i == 4 ? '3' : UP);
			assertEquals(moves[i][0], hero.animId);
			ticks(12);
			assertEquals(moves[i][1], column());
			assertEquals(moves[i][2], row());
			if(i >= 3)
			{
				assertEquals("hanging", 10, hero.state);
				tap(UP);
				ticks(12);
				assertEquals(1, hero.state);
				assertEquals(moves[i][1] + 2, column());
				assertEquals(moves[i][2] - 4, row());
			}
		}
		tap('1');
		assertTrue("key 1 faces back first", facingLeft());
		assertEquals(8, hero.state);
	}

	@Test
	public void dropsToHangClimbsBackAndLetsGoIntoAFall() throws Exception
	{
		newGame();
		place(22, 9, false);
		tap(DOWN);
		ticks(3);
		// Two DOWN taps three ticks apart: the first crouches, the second starts the drop (38).
		tap(DOWN);
		assertEquals(38, hero.animId);
		ticks(12);
		assertEquals(10, hero.state);
		assertEquals(36, hero.animId);
		assertTrue("faces the wall", facingLeft());
		assertEquals(24, column());
		assertEquals(13, row());
		// UP while hanging climbs back (37) to the exact start, column 22, row 9.
		tap(UP);
		assertEquals(37, hero.animId);
		ticks(12);
		assertEquals(22, column());
		assertEquals(9, row());
		tap(DOWN);
		ticks(3);
		tap(DOWN);
		ticks(12);
		// The third DOWN lets go while hanging at row 13, so the fall to row 21 is the 8 tiles the
		// message counts.
		tap(DOWN);
		until("landing", () -> hero.animId == 29, 30);
		assertEquals(21, row());
		assertEquals("8 tiles cost 48", 52, hero.hp);
	}

	@Test
	public void jumpsAGapAndTumblesAcrossAWiderOne() throws Exception
	{
		newGame();
		place(36, 22, false);
		// A tap of UP from column 36 jumps (state 8) and must land on row 22 at column 41 or
		// beyond.
		tap(UP);
		assertEquals(8, hero.state);
		until("landing", () -> hero.state == 1 || hero.state == 2, 30);
		ticks(10);
		assertEquals(22, row());
		assertTrue(column() >= 41);

		place(45, 22, false);
		// Holding UP through the jump from column 45 turns it into a tumble (39) that reaches
		// column 53 or beyond and leaves stateData[5] at 90 or less.
		press(UP);
		until("tumbling", () -> hero.animId == 39, 20);
		assertTrue("a tumble costs energy", hero.stateData[5] <= 90);
		until("landing", () -> hero.state == 1, 30);
		release(UP);
		ticks(4);
		assertEquals(22, row());
		assertTrue(column() >= 53);

		place(45, 22, false);
		// The same gap with a tap instead of a hold falls short (7) and ends hanging (10), with
		// stateData[5] back at 100.
		tap(UP);
		until("falling short", () -> hero.state == 7, 30);
		until("catching the far ledge", () -> hero.state == 10, 30);
		assertEquals(100, hero.stateData[5]);

		place(63, 22, false);
		press(RIGHT);
		until("running", () -> hero.animId == 6, 10);
		// UP during a run, with RIGHT released before the next tick, starts animation 23.
		tap(UP);
		release(RIGHT);
		game.tick();
		assertEquals(23, hero.animId);
	}

	@Test
	public void slidesOffEdgesFallsCatchesLedgesAndDies() throws Exception
	{
		newGame();
		place(30, 21, false);
		press(RIGHT);
		// Walking right from column 30 slides off (26), falls (27) and catches the ledge at column
		// 32, row 26.
		until("sliding off", () -> hero.animId == 26, 20);
		release(RIGHT);
		until("falling", () -> hero.animId == 27, 10);
		until("catching the ledge", () -> hero.state == 10, 20);
		assertEquals(32, column());
		assertEquals(26, row());

		place(22, 9, false);
		// Walking off from column 22, row 9 falls far enough to die (state 9, hp 0). The hero then
		// comes back at the checkpoint in column 2 with hp 100.
		hold(RIGHT, 24);
		until("dying from more than 10 tiles", () -> hero.state == 9, 40);
		assertEquals(0, hero.hp);
		until("coming back at the checkpoint", () -> hero.state == 1, 40);
		assertEquals(2, column());
		assertEquals(100, hero.hp);

		place(58, 22, true);
		hold(LEFT, 1);
		hold(RIGHT, 20);
		until("falling below the map", () -> hero.state == 9, 40);
		// A fall from column 58 that goes below row mapHeight also ends in state 9.
		assertTrue(row() > GameCanvas.mapHeight);
	}

	@Test
	public void bumpsIntoWallsWalkingAndCrouched() throws Exception
	{
		newGame();
		press(RIGHT);
		// From the start, walking bumps (10) at column 5. Crouched at column 4, row 24, the bump
		// is animation 22 and still stops at column 5.
		until("bumping", () -> hero.animId == 10, 30);
		release(RIGHT);
		assertEquals(5, column());
		tap(DOWN);
		ticks(3);
		place(4, 24, false);
		tap(DOWN);
		ticks(3);
		press(RIGHT);
		until("bumping crouched", () -> hero.animId == 22, 30);
		release(RIGHT);
		assertEquals(5, column());
	}
}
