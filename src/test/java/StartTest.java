/*
 * Checks the MIDlet lifecycle, key latching, on-screen error reporting and sprite loading against
 * the static state of GameCanvas. The lifecycle test watches GameCanvas.animTick from the test
 * thread, so it sleeps and polls rather than ticking by hand. The other tests call game.tick,
 * paint or Sprite.load directly. The error test uses redPixels and clearLog, resetting Log's
 * static fields before and after.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StartTest extends GameHarness
{
	/**
	 * Polls every 20 ms, at most 100 times (about 2 seconds), until animTick reaches tick. It
	 * fails if that never happens and returns the tick actually reached, which may be past the
	 * target.
	 */
	private int waitForTick(int tick) throws InterruptedException
	{
		for(int i = 0; i < 100 && GameCanvas.animTick < tick; i++)
		{
			Thread.sleep(20);
		}
		assertTrue("the loop ticks", GameCanvas.animTick >= tick);
		return GameCanvas.animTick;
	}

	@Test
	public void theMidletShowsTheLevelRunsPausesGoesOnAndEnds() throws Exception
	{
		newGame();
		assertSame(hero, GameObject.hero);
		assertEquals(28, GameCanvas.mapHeight);
		// Column -1 lies outside the map and reads as -1, while column 0 reads tile 8 on both rows
		// 25 and 26.
		assertEquals(8, GameCanvas.tileAt(0, 25));
		assertEquals(-1, GameCanvas.tileAt(-1, 25));
		assertEquals(GameCanvas.tileAt(0, 25), GameCanvas.tileAt(0, 26));

		midlet.startApp();
		int tick = waitForTick(GameCanvas.animTick + 5);
		assertSame(game, Display.getDisplay(midlet).getCurrent());
		midlet.pauseApp();
		// The first sleep lets any tick already under way finish, and animTick must then stay
		// unchanged for 300 ms.
		Thread.sleep(150);
		int held = GameCanvas.animTick;
		Thread.sleep(300);
		assertEquals("pauseApp holds the game", held, GameCanvas.animTick);
		midlet.startApp();
		waitForTick(held + 5);
		assertTrue(held >= tick);
		midlet.destroyApp(true);
		Thread.sleep(150);
		int ended = GameCanvas.animTick;
		Thread.sleep(300);
		assertEquals("destroyApp ends the loop", ended, GameCanvas.animTick);
		// destroyApp also releases the level's sprites.
		assertNull(GameCanvas.levelSprites);
	}

	@Test
	public void keysAreHeldWhileDownAndPressedForOneTick() throws Exception
	{
		newGame();
		press(UP);
		// '2' is pressed and released before the next tick, yet its bit 0x4 still shows in
		// keysPressed for that one tick, together with UP's 0x400. Only UP stays in keysHeld.
		press('2');
		release('2');
		assertEquals(0x400, GameCanvas.keysHeld);
		game.tick();
		assertEquals(0x404, GameCanvas.keysPressed);
		game.tick();
		assertEquals(0, GameCanvas.keysPressed);
		release(UP);
		assertEquals(0, GameCanvas.keysHeld);
		// Each tap leaves one bit in keysPressed: LEFT 0x1000, RIGHT 0x2000, DOWN 0x800, FIRE
		// 0x4000 and key '0' 1.
		tap(LEFT);
		assertEquals(0x1000, GameCanvas.keysPressed);
		tap(RIGHT);
		assertEquals(0x2000, GameCanvas.keysPressed);
		tap(DOWN);
		assertEquals(0x800, GameCanvas.keysPressed);
		tap(FIRE);
		assertEquals(0x4000, GameCanvas.keysPressed);
		tap('0');
		assertEquals(1, GameCanvas.keysPressed);
	}

	private int redPixels()
	{
		Image screen = Image.createImage(128, 128);
		game.paint(screen.getGraphics());
		// Only a 40-row band starting at y = 10 is read. A pixel counts when its RGB, ignoring
		// alpha, is exactly 0xFF0000.
		int[] pixels = new int[128 * 40];
		screen.getRGB(pixels, 0, 128, 0, 10, 128, 40);
		int red = 0;
		for(int i = 0; i < pixels.length; i++)
		{
			red += (pixels[i] & 0xFFFFFF) == 0xFF0000 ? 1 : 0;
		}
		return red;
	}

	/** Forgets the error that Log keeps, as a new phone would start. */
	private void clearLog() throws Exception
	{
		// Both fields are static, so set takes null as the receiver, and setAccessible lets the
		// test write them whatever their access.
		for(String name : new String[] {"firstException", "firstMessage"})
		{
			Field field = Log.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, null);
		}
	}

	@Test
	public void aBrokenSpriteResourceShowsItsErrorInRed() throws Exception
	{
		newGame();
		clearLog();
		// The test expects load to fail on this short stream and record the error through Log,
		// which paint then draws.
		new Sprite().load(new ByteArrayInputStream(new byte[] {(byte)0xDF, 3, 3, 1, 1, 0, 5}), 0);
		assertTrue("the error is drawn in red", redPixels() > 20);

		clearLog();
		Log.recordError(new Exception(), null);
		assertTrue("an error with no message is drawn too", redPixels() > 20);
		// Clearing again keeps this error from being drawn in later tests, since Log's fields are
		// static.
		clearLog();
	}

	@Test
	public void aSpriteLoadsFromAStreamThatGivesAFewBytesAtATime() throws Exception
	{
		Sprite whole = new Sprite();
		whole.load(GameCanvas.class.getResourceAsStream("/s5.bin"), 0);
		// Each bulk read returns at most 3 bytes, so load must keep reading until it has each
		// block. The result must match the sprite loaded from a plain stream.
		InputStream few = new FilterInputStream(GameCanvas.class.getResourceAsStream("/s5.bin"))
		{
			public int read(byte[] b, int off, int len) throws IOException
			{
				return super.read(b, off, Math.min(len, 3));
			}
		};
		Sprite sprite = new Sprite();
		sprite.load(few, 0);
		assertArrayEquals(whole.frameBounds, sprite.frameBounds);
		assertArrayEquals(whole.frameData, sprite.frameData);
		assertArrayEquals(whole.animFrameCounts, sprite.animFrameCounts);
		assertEquals(whole.image.getWidth(), sprite.image.getWidth());
		assertNotNull("mirrored", sprite.flippedImage);
	}
}
