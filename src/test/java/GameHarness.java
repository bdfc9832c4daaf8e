import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;

import org.junit.Assert;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Starts the game as the phone does, in MicroEmulator's headless device, and plays it a tick at a
 * time: cMIDlet makes the GameCanvas, which loads the level.
 */
public class GameHarness
{
	public static final int UP = Canvas.UP, DOWN = Canvas.DOWN, LEFT = Canvas.LEFT, RIGHT = Canvas.RIGHT, FIRE = Canvas.FIRE;

	/** MicroEmulator's codes for the arrow keys and Enter, by game action. */
	private static final int[] KEYS = new int[9];
	/**
	 * The table is indexed by MIDP game action, and FIRE is 8, so it holds 9 entries. Entries for
	 * other indexes stay 0.
	 */
	static
	{
		KEYS[UP] = -1;
		KEYS[DOWN] = -2;
		KEYS[LEFT] = -3;
		KEYS[RIGHT] = -4;
		KEYS[FIRE] = -5;
	}

	/**
	 * The headless device is set up once per JVM. Every later game in the run reuses it.
	 */
	private static boolean deviceReady;
	protected cMIDlet midlet;
	protected GameCanvas game;
	protected GameObject hero;

	/** A new MIDlet with the level just loaded; its loop is not started, the test ticks it. */
	protected void newGame() throws Exception
	{
		if(!deviceReady)
		{
			// Headless keeps its emulator private, so reflection is used to hand it a 128x128
			// resizable device directly.
			Field emulator = Headless.class.getDeclaredField("emulator");
			emulator.setAccessible(true);
			ArrayList params = new ArrayList();
			params.add("--resizableDevice");
			params.add("128");
			params.add("128");
			((Common)emulator.get(new Headless())).initParams(params, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
			deviceReady = true;
		}
		// A new game in this JVM starts the fight's shared state afresh, as a new phone would.
		GameObject.comboIndex = 0;
		GameObject.comboPending = false;
		GameObject.comboSlots = new int[4];
		GameObject.fiveHitStreak = 0;
		GameObject.sixHitStreak = 0;
		GameObject.waitTimer = 0;
		GameObject.hitCooldown = 0;
		GameObject.lastStrikeTick = 0;
		GameObject.minionDefeated = false;
		midlet = new cMIDlet();
		game = cMIDlet.engine;
		hero = GameCanvas.player;
		// Input statics also survive between games. A key left down would act in the next test.
		GameCanvas.keysHeld = 0;
		GameCanvas.keyLatch = 0;
	}

	protected void ticks(int n)
	{
		for(int i = 0; i < n; i++)
		{
			game.tick();
		}
	}

	/** The key code of a game action, or a digit key given as its character ('5'). */
	protected int code(int key)
	{
		// Digit keys arrive as their characters, which start at '0' (48). Game actions are all
		// below 48 and go through the table.
		return key >= Canvas.KEY_NUM0 ? key : KEYS[key];
	}

	protected void press(int key)
	{
		game.keyPressed(code(key));
	}

	protected void release(int key)
	{
		game.keyReleased(code(key));
	}

	/** Ticks until the condition holds, at most max ticks; fails if it never does. */
	protected void until(String what, BooleanSupplier condition, int max)
	{
		// The condition is checked before each tick, so one that already holds costs no tick. The
		// test fails after exactly max ticks.
		for(int i = 0; !condition.getAsBoolean(); i++)
		{
			if(i == max)
			{
				Assert.fail(what + " did not happen in " + max + " ticks");
			}
			game.tick();
		}
	}

	/** Presses a key for one tick. */
	protected void tap(int key)
	{
		press(key);
		// Exactly one tick runs between press and release, so the key counts as pressed for that
		// tick only.
		game.tick();
		release(key);
	}

	/** Holds a key for n ticks. */
	protected void hold(int key, int n)
	{
		press(key);
		ticks(n);
		release(key);
	}

	/** Puts the hero on the floor at the left edge of a map column, under the given row. */
	protected void place(int column, int row, boolean facingLeft)
	{
		// Positions carry 12 fraction bits, so one tile is 4096 units.
		hero.placeAt(column << 12, row << 12, facingLeft);
	}

	protected int column()
	{
		// Adding half a tile rounds to the nearest column. For example, 30 * 4096 + 2048 gives
		// column 31.
		return (hero.posX + 2048) >> 12;
	}

	protected int row()
	{
		// Rows are truncated, not rounded.
		return hero.posY >> 12;
	}

	/** The first object of a kind at a map column, or null. */
	protected GameObject find(int kind, int column)
	{
		for(int i = 0; i < GameCanvas.objectCount; i++)
		{
			GameObject o = GameCanvas.objects[i];
			// An object's column is truncated here, unlike column(), which rounds.
			if(o.kind == kind && o.posX >> 12 == column)
			{
				return o;
			}
		}
		return null;
	}
}
