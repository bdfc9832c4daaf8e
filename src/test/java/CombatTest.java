/*
 * Plays the fighting ground through GameHarness and checks how enemies approach and strike, and
 * how the hero's combos, guards, dodges and throws land. It also checks the bits that landed moves
 * set in GameCanvas.collected, and that dying restores the checkpoint. Where an outcome depends on
 * draws from GameCanvas.random, the test seeds it so that runs repeat.
 */
import static org.junit.Assert.*;

import java.util.Random;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Enemies, the hero's fight and the checkpoint, in the level's fighting ground (columns 63-85). */
public class CombatTest extends GameHarness
{
	/**
	 * The enemy under test, set by faceTheFirstEnemy or by the test itself.
	 */
	private GameObject enemy;

	/** The first enemy (type 1, from column 74), the only one left, has come close to the hero in the stance at column 70. */
	private void faceTheFirstEnemy() throws Exception
	{
		newGame();
		// Removes index 2 before index 1, because removeObject shifts the later entries down.
		// Removing index 1 first would move the old third enemy into slot 1.
		GameCanvas.removeObject(GameCanvas.enemies[2]);
		GameCanvas.removeObject(GameCanvas.enemies[1]);
		GameCanvas.random = new Random(1);
		enemy = GameCanvas.enemies[0];
		place(70, 22, false);
		until("the enemy comes", () -> enemy.state == 3, 60);
		tap(FIRE);
		ticks(8);
		assertTrue("in the stance", (hero.flags & 0x80000) != 0);
		// The fight keys are tapped only once the enemy is close, so that the attacks can reach
		// it.
		until("close", () -> hero.stateData[14] == 1, 40);
	}

	/** A key in the stance, then the ticks before the next one chains on. */
	private void attack(int key)
	{
		tap(key);
		// Three ticks let the strike play far enough for the next tap to chain on.
		ticks(3);
	}

	@Test
	public void anEnemyWaitsNoticesChasesGuardsAndStrikes() throws Exception
	{
		newGame();
		GameCanvas.random = new Random(1);
		enemy = GameCanvas.enemies[0];
		ticks(5);
		assertEquals("waiting far away", 1, enemy.state);
		place(66, 22, false);
		until("chasing", () -> enemy.state == 2 && enemy.animId == 51, 30);
		until("guarding", () -> enemy.state == 3, 60);
		until("striking", () -> enemy.animId == 69, 100);
		// The hero starts at 100 hp, so one strike takes 10.
		until("hitting", () -> hero.hp == 90, 10);
		assertEquals(47, hero.animId);
		until("the strikes' cooldown", () -> GameObject.hitCooldown > 0, 5);
	}

	@Test
	public void enemyTypesLookDifferentAndTypeFourShowsHealth() throws Exception
	{
		newGame();
		int[] yellow = new int[3];
		int[] green = new int[3];
		for(int i = 0; i < 3; i++)
		{
			GameObject e = GameCanvas.enemies[i];
			// Places the camera so that the enemy's feet fall 60 screen pixels from the left and
			// 80 from the top; the *8/5 undoes paint's *5/8.
			GameObject.camera.posX = -e.posX + (60 << 8) * 8 / 5;
			GameObject.camera.posY = -e.posY + (80 << 8) * 8 / 5;
			Image image = Image.createImage(128, 128);
			e.paintFrame(image.getGraphics());
			int[] pixels = new int[128 * 128];
			image.getRGB(pixels, 0, 128, 0, 0, 128, 128);
			for(int p : pixels)
			{
				// Counts the colours that only the remapped parts and the health bar use; type 1
				// shows neither.
				yellow[i] += (p & 0xFFFFFF) == 0xE0C000 ? 1 : 0;
				green[i] += (p & 0xFFFFFF) == 0x00FF00 ? 1 : 0;
			}
		}
		assertArrayEquals("types 1, 3 and 4: head and legs turn", new int[] {0, 64, 96}, new int[] {yellow[0], yellow[1] - yellow[0], yellow[2]});

		assertArrayEquals("only type 4 shows its health", new int[] {0, 0, 40}, green);
		GameObject regains = GameCanvas.enemies[2];
		assertEquals(4, regains.stateData[4]);
		regains.hp = 50;
		place(82, 22, false);
		game.tick();
		// With the hero nearby, type 4 regains 2 hp in one tick.
		assertEquals(52, regains.hp);
	}

	@Test
	public void theHerosComboThrowsAnEnemyThatIsFinishedOffAndVanishes() throws Exception
	{
		faceTheFirstEnemy();
		attack(FIRE);
		assertTrue("54 lands", enemy.hp < 40);
		attack(FIRE);
		attack(FIRE);
		attack(FIRE);
		until("thrown", () -> enemy.state == 12, 10);
		assertEquals(61, enemy.animId);
		// Move n sets bit 1 << n, so the throw is move 0. Later checks read 0x10 as move 4, 2 as
		// move 1, 0x20 as move 5 and 4 as move 2.
		assertTrue((GameCanvas.collected & 1) != 0);
		until("down", () -> enemy.state == 4 || enemy.state == 10, 30);
		until("gone", () -> GameCanvas.enemyCount == 0, 60);
		assertEquals(1, GameCanvas.killCount);
		until("the stance ends with no enemy near", () -> hero.state == 1 && (hero.flags & 0x80000) == 0, 30);
	}

	@Test
	public void guardCountersStunsAndTheFinisherSwingsTheView() throws Exception
	{
		faceTheFirstEnemy();
		press(UP);
		until("guarding a strike", () -> hero.state == 46, 120);
		release(UP);
		until("the counter window opens", () -> hero.state == 27 && hero.animId == 63, 10);
		tap(FIRE);
		until("the counter lands", () -> (GameCanvas.collected & 0x10) != 0, 10);
		assertEquals(78, hero.animId);
		assertEquals(6, enemy.state);

		faceTheFirstEnemy();
		attack(RIGHT);
		attack(FIRE);
		until("the chain's third step", () -> hero.state == 37, 10);
		ticks(2);
		tap(RIGHT);
		until("stunned", () -> enemy.state == 14, 12);
		assertEquals(74, hero.animId);
		assertTrue((GameCanvas.collected & 2) != 0);
		tap(FIRE);
		until("the finisher", () -> hero.animId == 75, 10);
		// The finisher points the camera's focus at the enemy, and focusMode returns to 1 once the
		// enemy is gone.
		assertEquals(2, GameCanvas.focusMode);
		assertSame(enemy, GameCanvas.focusTarget);
		until("gone", () -> GameCanvas.enemyCount == 0, 40);
		assertTrue((GameCanvas.collected & 0x20) != 0);
		assertEquals(1, GameCanvas.focusMode);
	}

	@Test
	public void dodgesAndTheGrabThrowFromATumble() throws Exception
	{
		faceTheFirstEnemy();
		tap(DOWN);
		game.tick();
		assertEquals(12, hero.animId);
		ticks(1);
		tap(FIRE);
		until("the dodge attack", () -> hero.animId == 59, 5);
		ticks(10);
		tap(DOWN);
		ticks(4);
		press(RIGHT);
		until("rolling back", () -> hero.animId == 20, 5);
		release(RIGHT);

		newGame();
		// Seed 4 gives an approach in which the enemy can be grabbed while UP is held.
		GameCanvas.random = new Random(4);
		enemy = GameCanvas.enemies[0];
		place(66, 22, false);
		until("the enemy comes", () -> enemy.posX >> 12 < 73, 60);
		press(UP);
		until("the grab throw", () -> hero.animId == 62, 20);
		release(UP);
		assertEquals(8, enemy.state);
		assertTrue((GameCanvas.collected & 4) != 0);
		// The thrown enemy is removed, which leaves two of the three.
		until("gone", () -> GameCanvas.enemyCount == 2, 40);
	}

	@Test
	public void afterDeathTheLevelIsAsAtTheCheckpoint() throws Exception
	{
		newGame();
		GameObject first = GameCanvas.enemies[0];
		GameCanvas.removeObject(first);
		// Event 10 goes to each object in group 10 and to the spawners with id 10. Here that makes
		// one enemy, which addObject appends after the two left.
		GameCanvas.onEvent(10, 0);
		assertEquals("the plate's spawner made one", 3, GameCanvas.enemyCount);
		GameObject made = GameCanvas.enemies[2];
		GameObject second = GameCanvas.enemies[0];
		second.hp = 5;
		place(20, 9, false);
		hero.hp = 0;
		// Once the death animation finishes, tick calls loadCheckpoint. That rebuilds the lists
		// from the objects saved when the level loaded and restores their states, so the removed
		// enemy is back at index 0, the spawned one is absent and the hurt one has full hp.
		until("dead", () -> hero.state == 9, 5);
		until("back", () -> hero.state == 1, 40);
		// savedX and savedY hold the hero's starting spot from the level file.
		assertEquals(2, column());
		assertEquals(24, row());
		assertEquals(3, GameCanvas.enemyCount);
		assertSame(first, GameCanvas.enemies[0]);
		for(int i = 0; i < GameCanvas.objectCount; i++)
		{
			assertNotSame(made, GameCanvas.objects[i]);
		}
		assertEquals(100, second.hp);

		place(40, 22, false);
		// Event 255 saves a new checkpoint at the hero's spot, so the next death returns the hero
		// to column 40.
		GameCanvas.onEvent(255, 0);
		place(70, 22, false);
		hero.hp = 0;
		until("back at the new checkpoint", () -> hero.state == 1 && hero.hp == 100, 60);
		assertEquals(40, column());
	}
}
