import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The game's screen. It loads the level and its resources, runs the game loop, keeps the object
 * lists, the keys, the camera and the checkpoint, and draws the view, the HUD and the hints.
 */
public final class GameCanvas extends Canvas implements Runnable
{
	public static final String version = "1.0.0";
	
	/** The most objects that the level holds at once. */
	private static final int MAX_OBJECTS = 256;
	
	/**
	 * Indexed by the sprite number of a level line; 9 draws shadows and 0 is the enemy sprite that
	 * holds the type remaps.
	 */
	public static Sprite[] levelSprites;
	public static Sprite[] uiSprites;
	
	/**
	 * Filled only through addObject; enemies holds kind 0x70002 and climbables kind 10, each in
	 * object order.
	 */
	public static GameObject[] objects;
	public static int objectCount;
	public static GameObject[] enemies;
	public static int enemyCount;
	public static GameObject[] climbables;
	public static int climbableCount;
	
	/** The map, one tile pattern a byte, row by row. */
	public static byte[] map;
	public static int mapWidth;
	public static int mapHeight;
	public static int layerMode;
	
	/**
	 * keysHeld follows the keys. keyLatch gathers presses between ticks and tick moves it into
	 * keysPressed, so a press shorter than a tick still counts once. The bit layout is in keyBit.
	 */
	public static int keysHeld;
	public static int keysPressed;
	public static int keyLatch;
	
	public static int animTick;
	public static GameObject player;
	public static Random random = new Random();
	public static boolean triggersEnabled = true;
	public static int shadowPhase;
	public static int hardMode;
	public static int killCount;
	/** The special moves that landed, bit 1 << n for move n. */
	public static int collected;
	/** The hp and energy that the HUD shows; they move toward the hero's each tick. */
	public static int shownHp;
	public static int shownEnergy;
	
	/**
	 * focusMode 2 centres the camera between the hero and focusTarget, 1 follows the hero.
	 * focusState is 1 while swinging to the target, 2 once there, 3 while swinging back and 0
	 * otherwise; the odd values move at swing speed.
	 */
	public static int focusMode;
	public static GameObject focusTarget;
	public static int focusState;
	
	/** The camera switch: the hero's place in the view in screen pixels, and the speed. */
	private static boolean cameraSet;
	private static int cameraX;
	private static int cameraY;
	private static boolean cameraLeft;
	private static int cameraMode;
	
	/** The ticks for which the updates wait. */
	private static int delay;
	/** The hint string shown over the view, or -1. */
	private static int overlay;
	/** The index of the object that the tick is updating. */
	private static int tickIndex;
	
	/** The checkpoint: the objects of the level then, their states and the hero's spot. */
	private static GameObject[] savedObjects;
	private static int[][] savedStates;
	private static int savedX;
	private static int savedY;
	private static boolean savedLeft;
	
	private static Player[] sounds = new Player[8];
	
	private Thread thread;
	private boolean running;
	private boolean paused;
	
	public GameCanvas()
	{
		setFullScreenMode(true);
		levelSprites = new Sprite[10];
		uiSprites = new Sprite[5];
		// A failure here is logged and leaves the level partly loaded; paint skips the view while
		// player is null.
		try
		{
			for(int i = 0; i < levelSprites.length; ++i)
			{
				levelSprites[i] = loadSprite("/s" + i + ".bin");
			}
			for(int i = 0; i < uiSprites.length; ++i)
			{
				uiSprites[i] = loadSprite("/u" + i + ".bin");
			}
			// One remap an enemy type: a count byte, then the pairs that applyRemapData reads.
			byte[] remap = readResource("/remap.bin");
			Sprite enemy = levelSprites[0];
			// Eleven slots: paintFrame sets activeRemap to an enemy's type, 1 to 10, and back to 0
			// afterwards. Example: a count byte of 3 copies the next 12 bytes and moves offs on by
			// 13.
			enemy.remapCount = 11;
			for(int i = 0, offs = 0; i < enemy.remapCount; ++i)
			{
				byte[] pairs = new byte[remap[offs] * 4];
				System.arraycopy(remap, offs + 1, pairs, 0, pairs.length);
				offs += 1 + pairs.length;
				enemy.buildRemap(i, 0, 0, -1);
				enemy.applyRemapData(i, 0, pairs);
			}
			TextTable.loadPage(0, readResource("/hints.bin"), null);
			// The level comes last, since building its objects needs the sprites loaded above.
			loadLevel(new String(readResource("/level.txt")));
		}
		catch(Exception e)
		{
			Log.recordError(e, "GameCanvas()");
			e.printStackTrace();
		}
	}
	
	private static final Sprite loadSprite(String name)
	{
		Sprite s = new Sprite();
		s.load(GameCanvas.class.getResourceAsStream(name), 0);
		return s;
	}
	
	/**
	 * A missing resource makes getResourceAsStream return null, so the read throws and the
	 * caller's catch logs it.
	 */
	private static final byte[] readResource(String name) throws Exception
	{
		InputStream is = GameCanvas.class.getResourceAsStream(name);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[256];
		for(int n = is.read(buffer); n > 0; n = is.read(buffer))
		{
			out.write(buffer, 0, n);
		}
		is.close();
		return out.toByteArray();
	}
	
	/**
	 * Reads the level: a "map" line, the map one character a tile ('#' floor, '~' pattern 6,
	 * anything else open) and an "end" line; "layer n" and "moves n" set layerMode and the
	 * unlocked moves; any other line is an object: kind, sprite, x and y in world pixels, then
	 * the constructor's args. The hero's only arg is 1 to face left.
	 */
	private static final void loadLevel(String text)
	{
		// Every list and counter is reset, so a second call starts from an empty level.
		objects = new GameObject[MAX_OBJECTS];
		enemies = new GameObject[MAX_OBJECTS];
		climbables = new GameObject[MAX_OBJECTS];
		objectCount = enemyCount = climbableCount = 0;
		animTick = killCount = collected = delay = layerMode = 0;
		focusMode = 1;
		focusTarget = null;
		focusState = 0;
		cameraSet = false;
		cameraMode = 0;
		overlay = -1;
		GameObject.camera = new GameObject();
		Vector rows = null;
		// Lines split on '\n'; trim also drops a trailing '\r'.
		for(int start = 0, end; start < text.length(); start = end + 1)
		{
			end = text.indexOf('\n', start);
			if(end < 0)
			{
				end = text.length();
			}
			String line = text.substring(start, end).trim();
			// Inside a map block every line, '#'-led ones too, is a map row until "end".
			if(null != rows)
			{
				if(!line.equals("end"))
				{
					rows.addElement(line);
					continue;
				}
				mapHeight = rows.size();
				// The width comes from the first row.
				mapWidth = ((String)rows.elementAt(0)).length();
				map = new byte[mapWidth * mapHeight];
				for(int i = 0; i < map.length; ++i)
				{
					char c = ((String)rows.elementAt(i / mapWidth)).charAt(i % mapWidth);
					map[i] = (byte)(c == '#' ? 8 : c == '~' ? 6 : 0);
				}
				rows = null;
			}
			else if(line.equals("map"))
			{
				rows = new Vector();
			}
			else if(line.startsWith("layer"))
			{
				layerMode = Integer.parseInt(line.substring(5).trim());
			}
			else if(line.startsWith("moves"))
			{
				GameObject.inputMask = Integer.parseInt(line.substring(5).trim());
			}
			else if(line.length() > 0 && line.charAt(0) != '#')
			{
				// A line starting with '#' outside a map block is a comment and is skipped.
				makeObject(line);
			}
		}
		// The level must contain a hero line: the checkpoint reads player.
		saveCheckpoint();
	}
	
	private static final void makeObject(String line)
	{
		// Each number takes at least one character, so line.length() slots always suffice.
		int[] v = new int[line.length()];
		int count = 0;
		for(int start = 0, end; start < line.length(); start = end + 1)
		{
			end = line.indexOf(' ', start);
			if(end < 0)
			{
				end = line.length();
			}
			// Runs of spaces give empty fields, which are skipped.
			if(end > start)
			{
				v[count++] = Integer.parseInt(line.substring(start, end));
			}
		}
		// A line needs at least kind, sprite, x and y, or count - 4 is negative and the array
		// throws. parseInt reads decimal only, so the hero's kind 0x40001 is written 262145.
		int[] args = new int[count - 4];
		System.arraycopy(v, 4, args, 0, args.length);
		if(v[0] == 0x40001)
		{
			// The hero gets null args; placeAt takes its spot in fixed-point units and snaps it to
			// the floor.
			player = GameObject.hero = new GameObject(v[0], v[1], v[2], v[3], null);
			player.placeAt(v[2] << 8, v[3] << 8, args.length > 0 && args[0] == 1);
		}
		else
		{
			new GameObject(v[0], v[1], v[2], v[3], args);
		}
	}
	
	public static final int tileAt(int tx, int ty)
	{
		// -1 outside the map: isBlockedTile counts it as wall, isSolidTile never as floor.
		if(tx < 0 || ty < 0 || tx >= mapWidth || ty >= mapHeight)
		{
			return -1;
		}
		return map[ty * mapWidth + tx];
	}
	
	public static final void addObject(GameObject o)
	{
		// No bounds check: more than MAX_OBJECTS objects at once throws.
		objects[objectCount++] = o;
		if(o.kind == 0x70002)
		{
			enemies[enemyCount++] = o;
		}
		else if(o.kind == 10)
		{
			climbables[climbableCount++] = o;
		}
	}
	
	/** Takes the object out of the lists at once; the tick goes on with the one after it. */
	public static final void removeObject(GameObject o)
	{
		int i = remove(objects, objectCount, o);
		if(i < 0)
		{
			return;
		}
		--objectCount;
		// The tick loop increments tickIndex after each update, so stepping it back makes the
		// object that slid into the freed slot run next and none is skipped. Example: removing
		// slot 3 while tickIndex is 5 moves the current object to 4; tickIndex becomes 4, and the
		// loop's ++ reaches the one that was at 6.
		if(i <= tickIndex)
		{
			--tickIndex;
		}
		if(remove(enemies, enemyCount, o) >= 0)
		{
			--enemyCount;
		}
		if(remove(climbables, climbableCount, o) >= 0)
		{
			--climbableCount;
		}
	}
	
	private static final int indexOf(GameObject[] list, int count, GameObject o)
	{
		for(int i = 0; i < count; ++i)
		{
			if(list[i] == o)
			{
				return i;
			}
		}
		return -1;
	}
	
	private static final int remove(GameObject[] list, int count, GameObject o)
	{
		int i = indexOf(list, count, o);
		if(i >= 0)
		{
			// Shifting down, instead of swapping in the last entry, keeps both update order and
			// draw order.
			System.arraycopy(list, i + 1, list, i, count - i - 1);
			list[count - 1] = null;
		}
		return i;
	}
	
	/** Hands an event to every object of its group, and to the spawners with its id. */
	public static final void onEvent(int id, int arg)
	{
		for(int i = 0; i < objectCount; ++i)
		{
			GameObject o = objects[i];
			if((o.kind == 5 ? o.id : o.group) == id)
			{
				o.handleEvent(arg);
			}
		}
		// The checkpoint is taken after the handlers ran, so it holds the state they left.
		if(255 == id)
		{
			saveCheckpoint();
		}
	}
	
	private static final void saveCheckpoint()
	{
		// Keeps the same object references plus a copy of each one's state; objects made later
		// vanish on loading and removed ones come back.
		savedObjects = new GameObject[objectCount];
		savedStates = new int[objectCount][];
		for(int i = 0; i < objectCount; ++i)
		{
			savedObjects[i] = objects[i];
			savedStates[i] = objects[i].saveState();
		}
		savedX = player.posX;
		savedY = player.posY;
		savedLeft = (player.flags & 1) != 0;
	}
	
	/** Makes the checkpoint's objects the level again, each in its saved state. */
	private static final void loadCheckpoint()
	{
		objectCount = enemyCount = climbableCount = 0;
		for(int i = 0; i < savedObjects.length; ++i)
		{
			addObject(savedObjects[i]);
			savedObjects[i].loadState(savedStates[i]);
		}
		// loadState leaves linkedActor alone, so links to objects the checkpoint dropped are cut
		// here.
		for(int i = 0; i < objectCount; ++i)
		{
			GameObject link = objects[i].linkedActor;
			if(null != link && indexOf(objects, objectCount, link) < 0)
			{
				objects[i].linkedActor = null;
			}
		}
		GameObject.rearTarget = null;
		GameObject.frontTarget = null;
		focusMode = 1;
		focusTarget = null;
		focusState = 0;
		player.placeAt(savedX, savedY, savedLeft);
	}
	
	/** Special move n landed. */
	public static final void collect(int n)
	{
		collected |= 1 << n;
	}
	
	/** The game's updates wait the given number of ticks. */
	public static final void setDelay(int ticks)
	{
		delay = ticks;
	}
	
	/**
	 * From now on the camera keeps the hero x screen pixels from the view's left edge (its right
	 * edge when facingLeft) and y from its top, moving mode pixels a tick (0: at once).
	 */
	public static final void setCamera(int x, int y, boolean facingLeft, int mode)
	{
		cameraSet = true;
		cameraX = x;
		cameraY = y;
		cameraLeft = facingLeft;
		cameraMode = mode;
	}
	
	public static final void setOverlay(int n)
	{
		overlay = n;
	}
	
	public static final void clearOverlay()
	{
		overlay = -1;
	}
	
	/** Plays sound resource n once; -1 vibrates briefly and -2 longer. */
	public static final void playSound(int n)
	{
		try
		{
			if(n < 0)
			{
				Display.getDisplay(cMIDlet.instance).vibrate(n == -1 ? 100 : 300);
				return;
			}
			// n indexes the 8-entry cache, so sounds are 0 to 7; a larger n throws inside the try
			// and nothing plays.
			if(null == sounds[n])
			{
				sounds[n] = Manager.createPlayer(GameCanvas.class.getResourceAsStream("/snd" + n + ".wav"), "audio/x-wav");
				sounds[n].prefetch();
			}
			// Stopping and rewinding restarts a sound that is still playing.
			sounds[n].stop();
			sounds[n].setMediaTime(0);
			sounds[n].start();
		}
		catch(Exception e)
		{
			// A host without audio plays nothing.
		}
	}
	
	/** Shows the canvas and runs the game loop, or goes on with it after pauseGame. */
	public final void refresh()
	{
		Display.getDisplay(cMIDlet.instance).setCurrent(this);
		paused = false;
		// Only one loop thread: a second call just unpauses. release nulls the thread, so a later
		// call starts a new one.
		if(null == thread)
		{
			running = true;
			thread = new Thread(this);
			thread.start();
		}
	}
	
	public final void pauseGame()
	{
		paused = true;
	}
	
	/** Ends the game loop and lets go of the sprites, the text and the sounds. */
	public final synchronized void release()
	{
		// synchronized, so it waits for a tick in progress to end.
		running = false;
		thread = null;
		levelSprites = null;
		uiSprites = null;
		TextTable.unloadPage(0);
		for(int i = 0; i < sounds.length; ++i)
		{
			if(null != sounds[i])
			{
				sounds[i].close();
				sounds[i] = null;
			}
		}
	}
	
	public final void run()
	{
		while(running)
		{
			long start = System.currentTimeMillis();
			if(!paused)
			{
				synchronized(this)
				{
					// release may have run while this thread waited for the lock, so running is
					// checked again before ticking.
					if(running)
					{
						tick();
					}
				}
				// The repaint runs outside the lock: paint is synchronized on this canvas, and
				// serviceRepaints waits for paint to finish.
				repaint();
				serviceRepaints();
			}
			// 66 ms a frame, about 15 ticks a second; at least 5 ms of sleep lets other threads
			// run even when a tick overruns.
			long wait = 66 - (System.currentTimeMillis() - start);
			try
			{
				Thread.sleep(wait > 5 ? wait : 5);
			}
			catch(InterruptedException e)
			{
			}
		}
	}
	
	/** One step of the game, about a 15th of a second. */
	public final synchronized void tick()
	{
		try
		{
			// While delayed no keys are read, so presses keep collecting in keyLatch until updates
			// resume.
			if(delay > 0)
			{
				--delay;
				return;
			}
			keysPressed = keyLatch;
			keyLatch = 0;
			++animTick;
			// Enemies set 0x100000 on the hero when they touch it this tick.
			player.flags &= ~0x100000;
			// Every object's sensing is worked out before anything moves, from last tick's
			// positions and camera.
			for(int i = 0; i < objectCount; ++i)
			{
				objects[i].refreshSensing();
			}
			// The hero moves first so the others react to its new position and to the targets it
			// picked this tick.
			player.update();
			player.advanceFrame();
			for(tickIndex = 0; tickIndex < objectCount; ++tickIndex)
			{
				GameObject o = objects[tickIndex];
				// Objects out of range update only when sensed or flagged 0xc0000000. Objects
				// created during this tick join the end of the list and are reached in this same
				// loop.
				if(o != player && (o.senseFlags != 0 || (o.flags & 0xc0000000) != 0))
				{
					o.update();
					o.advanceFrame();
				}
			}
			shownHp = toward(shownHp, player.hp);
			shownEnergy = toward(shownEnergy, player.stateData[5]);
			// The checkpoint reloads only once death animation 30 has played out.
			if(9 == player.state && 30 == player.animId && player.isFrameFinished())
			{
				loadCheckpoint();
			}
			moveCamera();
		}
		catch(Exception e)
		{
			Log.recordError(e, "tick()");
		}
	}
	
	/** A HUD bar's shown value, 2 closer to the real one. */
	private static final int toward(int shown, int value)
	{
		// Example: shown 0 heading for 100 takes 50 ticks.
		return shown < value ? Math.min(shown + 2, value) : Math.max(shown - 2, value);
	}
	
	/** Moves the camera toward where it wants the view, never past the map. */
	private static final void moveCamera()
	{
		// camera.posX/posY hold the negated top-left of the view in world units. 24576 is 96 px,
		// half the 192-px view, so the hero sits mid-view; 26624 is 104 px.
		int x = player.posX - 24576;
		int y = player.posY - 26624;
		if(2 == focusMode && null != focusTarget)
		{
			x = ((player.posX + focusTarget.posX) >> 1) - 24576;
		}
		else if(cameraSet)
		{
			// 120 is the view width in screen pixels, so facing left measures cameraX from the
			// right edge. Example: cameraX 30 gives (30<<8)*8/5 = 12288 units, 48 world px.
			x = player.posX - ((cameraLeft ? 120 - cameraX : cameraX) << 8) * 8 / 5;
			y = player.posY - (cameraY << 8) * 8 / 5;
		}
		// 49152 by 45056 is the view, 192 by 176 world px; a map smaller than the view clamps to
		// 0.
		x = Math.max(0, Math.min(x, (mapWidth << 12) - 49152));
		y = Math.max(0, Math.min(y, (mapHeight << 12) - 45056));
		// Swings to and from a focus target go 4 pixels a tick.
		int step = ((focusState & 1) != 0 ? 4 : cameraMode) * 256 * 8 / 5;
		// dx and dy are the distance still to go, since a settled camera holds -x and -y. Example:
		// mode 4 moves at most 4*256*8/5 = 1638 units, about 6.4 world px, a tick.
		int dx = x + GameObject.camera.posX;
		int dy = y + GameObject.camera.posY;
		// Mode 0, or a gap within one step, lands exactly; only then does a swing's focusState
		// move on.
		if(0 == step || Math.abs(dx) <= step && Math.abs(dy) <= step)
		{
			GameObject.camera.posX = -x;
			GameObject.camera.posY = -y;
			if(1 == focusState && 2 == focusMode)
			{
				focusState = 2;
			}
			else if(3 == focusState && 1 == focusMode)
			{
				focusState = 0;
			}
			return;
		}
		GameObject.camera.posX -= Math.max(-step, Math.min(dx, step));
		GameObject.camera.posY -= Math.max(-step, Math.min(dy, step));
	}
	
	protected final synchronized void paint(Graphics g)
	{
		g.setClip(0, 0, getWidth(), getHeight());
		g.setColor(0);
		g.fillRect(0, 0, getWidth(), getHeight());
		try
		{
			if(null != levelSprites && null != player)
			{
				paintView(g);
			}
		}
		catch(Exception e)
		{
			Log.recordError(e, "paint()");
		}
		Log.drawError(g);
	}
	
	private final void paintView(Graphics g)
	{
		g.setClip(4, 9, 120, 110);
		g.setColor(0x203040);
		g.fillRect(4, 9, 120, 110);
		// Screen px are world px ×5/8, so a 16-px tile is 10 screen px; 13 rows and 14 columns
		// cover the 120×110 view. Example: camera.posX -25600 (100 px) gives cx -62.
		int cx = ((GameObject.camera.posX >> 8) * 5) / 8;
		int cy = ((GameObject.camera.posY >> 8) * 5) / 8;
		// Actors stand 8 world pixels into their floor row, where GameObject draws their feet and
		// shadows, so a floor tile is drawn from there down.
		for(int ty = -cy / 10; ty <= 12 - cy / 10; ++ty)
		{
			for(int tx = -cx / 10; tx <= 13 - cx / 10; ++tx)
			{
				int t = tileAt(tx, ty);
				g.setColor(8 == t ? 0x806040 : 0x405060);
				if(8 == t)
				{
					// 14 is the view's top of 9 plus 5 screen px, the 8 world px noted above.
					g.fillRect(4 + tx * 10 + cx, 14 + ty * 10 + cy, 10, 10);
				}
				else if(6 == t)
				{
					g.drawRect(4 + tx * 10 + cx, 14 + ty * 10 + cy, 9, 9);
				}
			}
		}
		// Layers are drawn from -1 up to 3, in list order within each; an object on any other
		// layer is not drawn.
		for(int layer = -1; layer <= 3; ++layer)
		{
			for(int i = 0; i < objectCount; ++i)
			{
				if(objects[i].layer == layer)
				{
					objects[i].paintFrame(g);
				}
			}
		}
		if(overlay >= 0)
		{
			uiSprites[0].drawMultilineText(g, TextTable.getString(0, overlay), 64, 64, Graphics.HCENTER | Graphics.VCENTER);
		}
		g.setClip(0, 0, getWidth(), getHeight());
		g.setColor(0xE03030);
		// hp and energy run 0 to 100, so each bar is at most 50 px.
		g.fillRect(4, 3, shownHp / 2, 3);
		g.setColor(0x30A0E0);
		g.fillRect(74, 3, shownEnergy / 2, 3);
	}
	
	protected final void keyPressed(int keyCode)
	{
		int bit = keyBit(keyCode);
		synchronized(this)
		{
			keysHeld |= bit;
			keyLatch |= bit;
		}
	}
	
	protected final void keyReleased(int keyCode)
	{
		int bit = keyBit(keyCode);
		synchronized(this)
		{
			keysHeld &= ~bit;
		}
	}
	
	/** Bit n for KEY_NUMn; 0x400 UP, 0x800 DOWN, 0x1000 LEFT, 0x2000 RIGHT, 0x4000 FIRE. */
	private final int keyBit(int keyCode)
	{
		// KEY_NUM0 to KEY_NUM9 are consecutive codes, so key n gives bit n. GameObject tests
		// combined masks: 0x1010 is LEFT or 4, 0x2040 RIGHT or 6, 0x404 UP or 2, 0x900 DOWN or 8,
		// 0x4020 FIRE or 5; value 1 is key 0, 2 is key 1 and 8 is key 3.
		if(keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9)
		{
			return 1 << (keyCode - KEY_NUM0);
		}
		// Digit keys return above, so 2, 4, 6 and 8 never reach these cases even where they map to
		// game actions.
		switch(getGameAction(keyCode))
		{
			case UP:
				return 0x400;
			case DOWN:
				return 0x800;
			case LEFT:
				return 0x1000;
			case RIGHT:
				return 0x2000;
			case FIRE:
				return 0x4000;
		}
		return 0;
	}
}
