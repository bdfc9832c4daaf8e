/*
 * Walks the hero through the level's machinery and checks how each part responds. This covers
 * plates, counting plates and their doors, gates, markers, spikes and a spiked pit, a crusher, the
 * arena's spawner, minions, a pickup, a pole, and how decorations are layered and shadows drawn.
 * Objects are found by their level-file kind number and map column with find or counted by kind
 * with count. The hero is moved with place or held keys while the test steps ticks and reads the
 * objects' state, frame, flags and stateData.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The level's machinery, from the plate at column 97 to the pole at column 143. */
public class MechanicsTest extends GameHarness
{
	private GameObject door;

	/**
	 * Counts live objects of a kind across the whole list. Effects and minions are tracked this
	 * way because they have no fixed column.
	 */
	private int count(int kind)
	{
		int n = 0;
		for(int i = 0; i < GameCanvas.objectCount; i++)
		{
			n += GameCanvas.objects[i].kind == kind ? 1 : 0;
		}
		return n;
	}

	@Test
	public void aPlateOpensADoorAndMakesAnEnemyThenClosesItAfterItsDelay() throws Exception
	{
		newGame();
		door = find(131080, 103);
		GameObject plate = find(9, 97);
		place(95, 22, false);
		ticks(2);
		assertEquals(0, plate.frame);
		// The baseline number of effect objects, against which the spawner's puff is counted.
		int effects = count(12);
		hold(RIGHT, 4);
		until("pressed", () -> plate.frame == 1, 10);
		assertEquals(4, GameCanvas.enemyCount);
		assertEquals("the spawner's puff", effects + 1, count(12));
		// Removes the spawned enemy, which addObject appended last, so that it cannot interfere
		// while the door opens.
		GameCanvas.removeObject(GameCanvas.enemies[3]);
		until("open", () -> door.state == 2, 20);
		place(93, 22, false);
		until("released after its delay", () -> plate.frame == 0, 100);
		until("closed", () -> door.state == 0, 20);
		// The puff takes itself out of the list after playing, so the count drops back to the
		// baseline.
		until("the puff has played", () -> count(12) == effects, 20);
	}

	@Test
	public void countingPlatesOpenTheirDoorWhileBothAreDown() throws Exception
	{
		newGame();
		door = find(131080, 111);
		place(106, 22, false);
		ticks(2);
		// stateData[8] counts the plates held down, and the door opens only at 2.
		assertEquals(1, door.stateData[8]);
		assertEquals(0, door.state);
		place(108, 22, false);
		ticks(2);
		assertEquals(2, door.stateData[8]);
		until("open", () -> door.state == 2, 20);
		place(100, 22, false);
		until("closing once none is down", () -> door.stateData[8] == 0, 60);
		until("closed", () -> door.state == 0, 20);
	}

	@Test
	public void gatesShowAMarkerRaiseSpikesThatHurtAndSpikeThePit() throws Exception
	{
		newGame();
		GameObject marker = find(19, 117);
		GameObject spikes = find(6, 120);
		assertTrue("hidden", (marker.flags & 0x800000) != 0);
		// With triggersEnabled off, the gate holds even while the hero stands in it.
		GameCanvas.triggersEnabled = false;
		place(116, 22, false);
		ticks(4);
		assertTrue("its gate waits for hints to be on", (marker.flags & 0x800000) != 0);
		GameCanvas.triggersEnabled = true;
		until("shown", () -> (marker.flags & 0x800000) == 0, 5);
		assertNull("a gate that waits for hints goes once it fired", find(524304, 116));
		assertEquals(2, spikes.state);
		place(118, 22, false);
		game.tick();
		assertEquals("raising", 3, spikes.state);
		place(120, 22, false);
		until("up", () -> spikes.state == 0, 10);
		until("hurt", () -> hero.hp < 100, 3);
		assertEquals(70, hero.hp);
		until("down again", () -> spikes.state == 2, 10);

		GameObject timed = find(6, 122);
		int[] phases = new int[4];
		// Tallies the state of each tick over two full cycles, so every phase appears twice its
		// per-cycle length.
		for(int i = 0; i < 70; i++)
		{
			game.tick();
			phases[timed.state]++;
		}
		assertArrayEquals("1, 2, 30 and 2 ticks in 35", new int[] {2, 4, 60, 4}, phases);

		place(58, 22, false);
		press(RIGHT);
		until("falling into the pit's spikes", () -> hero.hp < 100, 40);
		release(RIGHT);
		assertEquals(80, hero.hp);
		assertEquals(7, hero.state);
		int x = hero.posX;
		game.tick();
		// Each tick in the pit pushes the hero 1024 units, which is 4 world pixels, and costs
		// another 20 hp.
		assertEquals("pushed from the middle", x - 1024, hero.posX);
		assertEquals(60, hero.hp);
	}

	@Test
	public void aClosedCrusherPushesAndOneComingDownCrushes() throws Exception
	{
		newGame();
		door = find(131080, 127);
		place(124, 22, false);
		until("down", () -> door.state == 0, 80);
		press(RIGHT);
		ticks(8);
		release(RIGHT);
		// 4096 is one map column, so the hero ends more than a column before the crusher.
		assertTrue("pushed back", hero.posX < door.posX - 4096);
		until("up", () -> door.state == 2, 80);
		place(128, 22, false);
		until("coming down", () -> door.state == 3 && door.frame == 9, 80);
		assertEquals(100, hero.hp);
		until("crushed from frame 10", () -> hero.hp <= 0, 3);
		// Hp at or below zero puts the hero into state 9, the death that tick watches for.
		assertEquals(9, hero.state);
	}

	@Test
	public void theArenaSpawnsItsEnemiesInTurnThenOpensItsDoor() throws Exception
	{
		newGame();
		door = find(131080, 93);
		GameObject spawner = find(5, 91);
		place(85, 22, false);
		hold(RIGHT, 6);
		until("the first", () -> spawner.linkedActor != null, 20);
		for(int i = 0; i < 2; i++)
		{
			// Spawns come one at a time: each new enemy is linked to the spawner, and the next one
			// appears only after the previous one is gone.
			until("the next", () -> spawner.linkedActor != null, 10);
			GameObject enemy = spawner.linkedActor;
			assertEquals(-2, enemy.group);
			enemy.hp = 0;
			until("gone", () -> spawner.linkedActor != enemy, 60);
		}
		assertNull("two in all", spawner.linkedActor);
		until("the door opens", () -> door.state == 2, 30);
	}

	@Test
	public void minionsComeHitAndAreBeaten() throws Exception
	{
		newGame();
		place(130, 22, false);
		hold(RIGHT, 6);
		until("called", () -> count(196621) == 2, 20);
		// Minion hits take 20 each, so hp stays a multiple of 20 below 100.
		until("hit for 20", () -> hero.hp % 20 == 0 && hero.hp < 100, 60);
		tap(FIRE);
		for(int i = 0; i < 200 && count(196621) > 0; i++)
		{
			tap(FIRE);
			ticks(2);
			// Refills hp each round so that the hero survives up to 200 rounds of attacks.
			hero.hp = 100;
		}
		assertEquals("beaten", 0, count(196621));
	}

	@Test
	public void aPickupRefillsBothBarsThatFillUpAgain() throws Exception
	{
		newGame();
		place(136, 22, false);
		hero.hp = 30;
		hero.stateData[5] = 20;
		// The HUD bars move 2 a tick, so 40 ticks are enough for shownHp to settle at 30 while
		// shownEnergy is still short of 40.
		ticks(40);
		assertEquals(30, GameCanvas.shownHp);
		assertTrue(GameCanvas.shownEnergy < 40);
		int effects = count(12);
		hold(RIGHT, 8);
		until("taken", () -> find(15, 138) == null, 20);
		assertEquals(100, hero.hp);
		assertEquals(effects + 1, count(12));
		assertTrue(GameCanvas.shownHp < 30);
		// Rising 2 a tick, the bars need over 35 ticks to climb from below 30 to 100.
		until("filled", () -> GameCanvas.shownHp == 100 && GameCanvas.shownEnergy == 100, 60);
	}

	@Test
	public void theHeroClimbsThePoleStepsOffAndJumpsOff() throws Exception
	{
		newGame();
		GameObject pole = GameCanvas.climbables[0];
		place(141, 22, false);
		ticks(2);
		tap(UP);
		until("caught", () -> (hero.flags & 0x40000) != 0, 12);
		int tick = GameCanvas.animTick;
		ticks(4);
		// While the delay set on catching the pole lasts, tick returns before ++animTick, so
		// animTick does not change.
		assertEquals("the game waits 4 ticks", tick, GameCanvas.animTick);
		assertEquals(40, hero.animId);
		assertEquals(2, pole.stateData[1]);
		hold(DOWN, 1);
		assertEquals(4, pole.stateData[1]);
		tap(LEFT);
		assertTrue((hero.flags & 1) != 0);
		tap(RIGHT);
		press(UP);
		until("at the top", () -> pole.stateData[1] == 0, 20);
		until("stepping off", () -> hero.animId == 43, 20);
		release(UP);
		until("standing on the platform", () -> hero.state == 1 && hero.animId == 0, 20);
		assertEquals(144, column());
		assertEquals(15, row());

		tap(DOWN);
		ticks(4);
		tap(DOWN);
		until("hanging from the edge", () -> hero.state == 10, 20);
		tap(DOWN);
		until("reaching the pole", () -> hero.animId == 45, 5);
		until("on it", () -> (hero.flags & 0x40000) != 0, 10);
		ticks(4);
		press(DOWN);
		until("let go at the bottom", () -> (hero.flags & 0x40000) == 0, 20);
		release(DOWN);

		place(141, 22, false);
		tap(UP);
		until("caught", () -> (hero.flags & 0x40000) != 0, 12);
		ticks(4);
		// code passes digit characters through unchanged, because '3' is at least KEY_NUM0, and
		// keyBit turns it into bit 3.
		tap('3');
		assertEquals(0, hero.flags & 0x40000);
		assertEquals(23, hero.animId);
	}

	@Test
	public void decorationsSitInTheirLayersAndActorsCastShadows() throws Exception
	{
		newGame();
		assertEquals("a sign", -1, find(11, 5).layer);
		assertEquals("a lamp that plays", 0, find(11, 35).layer);
		assertEquals("a post in front", 3, find(11, 75).layer);
		int[] box = new GameObject(11, 5, 80, 400, new int[] {5, 1, -1, -1, 0, 0}).computeHitBox();
		// Module 1 is 4x12 screen pixels, and (n << 8) * 8 / 5 converts that size into world
		// units.
		assertEquals("module 1's width", (4 << 8) * 8 / 5, box[2] - box[0]);
		assertEquals("module 1's height", (12 << 8) * 8 / 5, box[3] - box[1]);
		game.tick();
		Image image = Image.createImage(128, 128);
		game.paint(image.getGraphics());
		int[] pixels = new int[128];
		// Converts the hero's feet to screen pixels in the same way paintView does, from the
		// view's origin at (4, 9).
		int x = 4 + ((hero.posX >> 8) * 5) / 8 + ((GameObject.camera.posX >> 8) * 5) / 8;
		int y = 9 + ((hero.posY >> 8) * 5) / 8 + ((GameObject.camera.posY >> 8) * 5) / 8;
		// Reads a column of 10 pixels starting at the feet and going down, where the shadow is
		// drawn.
		image.getRGB(pixels, 0, 1, x, y, 1, 10);
		int shadow = 0;
		for(int p : pixels)
		{
			shadow += (p & 0xFFFFFF) == 0x101010 ? 1 : 0;
		}
		assertTrue("a shadow under the hero's feet", shadow > 0);
	}
}
