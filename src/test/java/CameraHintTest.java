/*
 * Plays the level through GameHarness and checks the camera and the hints drawn over the view.
 * Each test starts a fresh game, moves the hero with place or held keys, and steps ticks. It then
 * reads GameObject.camera.posX, or the pixels that paint leaves in an off-screen 128x128 image.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The camera and the hints over the view. */
public class CameraHintTest extends GameHarness
{
	/** The hero's distance from the view's left edge, in screen pixels. */
	private int heroInView()
	{
		// Positions are world pixels times 256, and screen pixels are 5/8 of world pixels. With
		// the default camera the hero sits 24576 units (96 world pixels) from the edge, and 96 * 5
		// / 8 = 60.
		return ((hero.posX + GameObject.camera.posX) >> 8) * 5 / 8;
	}

	/** The rows of the view that the hint's white glyphs cover. */
	private int hintRows()
	{
		// Paints the whole canvas, then scans only the 120x110 view that paintView clips to, from
		// x 4 and rows 9 to 118.
		Image image = Image.createImage(128, 128);
		game.paint(image.getGraphics());
		int[] pixels = new int[120];
		int rows = 0;
		for(int y = 9; y < 119; y++)
		{
			image.getRGB(pixels, 0, 120, 4, y, 120, 1);
			for(int p : pixels)
			{
				if((p & 0xFFFFFF) == 0xFFFFFF)
				{
					rows++;
					break;
				}
			}
		}
		return rows;
	}

	@Test
	public void aCameraSwitchMovesTheViewAsSetNeverPastTheMap() throws Exception
	{
		newGame();
		place(64, 22, false);
		game.tick();
		assertEquals("in the middle", 60, heroInView());
		press(RIGHT);
		until("the switch", () -> heroInView() < 58, 30);
		release(RIGHT);
		int camera = GameObject.camera.posX;
		game.tick();
		// The switch moves the view 4 screen pixels a tick: 4 * 256 * 8 / 5 = 1638.4, which
		// truncates to 1638.
		assertEquals("moving 4 pixels a tick", camera - 1638, GameObject.camera.posX);
		ticks(20);
		assertEquals(30, heroInView());
		assertEquals(70, ((hero.posY + GameObject.camera.posY) >> 8) * 5 / 8);
		// Facing left measures from the right edge (120 - 30 = 90), and mode 0 jumps there in a
		// single tick.
		GameCanvas.setCamera(30, 70, true, 0);
		game.tick();
		assertEquals("from the right edge when facing left, at once", 90, heroInView());

		place(148, 15, false);
		ticks(30);
		// moveCamera caps x at (mapWidth << 12) - 49152; 49152 is the 120-pixel view in world
		// units.
		assertEquals("the view stops at the map's end", -((150 << 12) - 49152), GameObject.camera.posX);
	}

	@Test
	public void theFocusSwingsTheViewToTheTargetAndBack() throws Exception
	{
		newGame();
		place(70, 22, false);
		game.tick();
		GameObject enemy = GameCanvas.enemies[1];
		int onHero = GameObject.camera.posX;
		GameCanvas.focusMode = 2;
		GameCanvas.focusTarget = enemy;
		// focusState 1 forces the 4-pixel step, and moveCamera turns it into 2 once the view
		// reaches the midpoint between the hero and the target.
		GameCanvas.focusState = 1;
		game.tick();
		assertEquals("4 pixels a tick", onHero - 1638, GameObject.camera.posX);
		until("on the target", () -> GameCanvas.focusState == 2, 30);
		assertEquals(-((hero.posX + enemy.posX) / 2 - 24576), GameObject.camera.posX);
		GameCanvas.focusMode = 1;
		GameCanvas.focusTarget = null;
		GameCanvas.focusState = 3;
		until("back", () -> GameCanvas.focusState == 0, 30);
		assertEquals(-(hero.posX - 24576), GameObject.camera.posX);
	}

	@Test
	public void hintZonesShowTheirHintsOfOneAndTwoLines() throws Exception
	{
		newGame();
		game.tick();
		assertEquals(0, hintRows());
		press(RIGHT);
		until("the hint", () -> hintRows() > 0, 20);
		release(RIGHT);
		assertEquals("one line of glyphs", 6, hintRows());
		place(16, 14, false);
		ticks(2);
		assertEquals("out of the zone", 0, hintRows());
		place(20, 9, false);
		ticks(2);
		// One line of glyphs covers 6 rows of the view and two lines cover 12.
		assertEquals("two lines", 12, hintRows());
	}
}
