import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Test helper: starts the MIDlet Main in MicroEmulator's headless mode and drives its GameCanvas
 * the way the phone does, by key codes and by the canvas's own tick.
 */
final class Game
{
	/** Key codes a phone sends; the emulator reports 55 and 57 as GAME_C and GAME_D */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, KEY_7 = 55, KEY_9 = 57;

	static Main midlet;
	static GameCanvas canvas;
	private static Graphics screen;

	/**
	 * Starts Main (the first call starts the emulator, later ones start the MIDlet again in it),
	 * stops the game thread and shows an empty Form, so only the test ticks and paints the canvas.
	 */
	static GameCanvas start(boolean emptyStore) throws Exception
	{
		// Statics that a new process would start at zero
		GameCanvas.score = 0;
		GameScreen.soundIndex = 0;
		if(MIDletBridge.getMicroEmulator() == null)
		{
			Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "Main" });
		}
		else
		{
			if(emptyStore)
			{
				try
				{
					RecordStore.deleteRecordStore("GunBirdARMS");
				}
				catch(RecordStoreNotFoundException e)
				{
				}
			}
			((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		}
		// startApp runs on the emulator's own thread
		Display display;
		do
		{
			Thread.sleep(20);
			midlet = (Main) MIDletBridge.getCurrentMIDlet();
			display = Display.getDisplay(midlet);
		}
		while(!(display.getCurrent() instanceof GameCanvas) || display.getCurrent() == canvas);
		canvas = (GameCanvas) display.getCurrent();
		canvas.stop();
		((Thread) get(midlet, "gameThread")).join();
		display.setCurrent(new Form(""));
		screen = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight).getGraphics();
		return canvas;
	}

	/** Starts and goes through the intro, skipped by a key, into the main menu */
	static GameCanvas toMenu(boolean emptyStore) throws Exception
	{
		start(emptyStore);
		tick(1);
		press(SELECT, 1);
		tick(2);
		return canvas;
	}

	/** Starts from a saved game that unlocked every level choice, into the main menu */
	static GameCanvas toMenuUnlocked() throws Exception
	{
		start(true);
		GameScreen.unlockedLevels = 2;
		GameCanvas.saveScores();
		return toMenu(false);
	}

	/** From the main menu with the cursor on its first item: sets the options and comes back */
	static void setOptions(int difficulty, boolean autoFire, boolean music)
	{
		keys(DOWN, DOWN, DOWN, SELECT, LEFT, LEFT);
		for(int i = 0; i < difficulty; i++)
		{
			keys(RIGHT);
		}
		keys(DOWN, autoFire ? LEFT : RIGHT, DOWN, music ? LEFT : RIGHT, SELECT, UP, UP, UP);
	}

	/** From the main menu with the cursor on "new game": starts the given level choice */
	static GameScreen play(int level)
	{
		keys(SELECT);
		for(int i = 0; i < level; i++)
		{
			keys(RIGHT);
		}
		keys(SELECT);
		return canvas.scene;
	}

	/** One tick of the game loop, with the paint that the emulator does while the loop sleeps */
	static void tick(int count)
	{
		for(int i = 0; i < count; i++)
		{
			canvas.updateState();
			canvas.paint(screen);
			canvas.updateFrame();
			canvas.leaveState();
		}
	}

	/** Holds a key down for the given ticks */
	static void press(int keyCode, int ticks)
	{
		canvas.keyPressed(keyCode);
		tick(ticks);
		canvas.keyReleased(keyCode);
	}

	/** Presses each key for one tick, with one tick after it */
	static void keys(int... keyCodes)
	{
		for(int k : keyCodes)
		{
			press(k, 1);
			tick(1);
		}
	}

	/**
	 * Plays on, holding the bomb key (on difficulty 0 with auto-fire on this keeps the ship
	 * invincible and firing), until a story scene is requested or the game leaves state 5.
	 */
	static void survive() throws Exception
	{
		canvas.keyPressed(KEY_9);
		for(int t = 0; t < 20000 && state() == 5 && canvas.scene.nextScene != 55; t++)
		{
			tick(1);
		}
		canvas.keyReleased(KEY_9);
	}

	/** Enters the requested story and turns its pages until the next scene starts */
	static void turnPages() throws Exception
	{
		do
		{
			keys(SELECT);
		}
		while(scene() == 55);
	}

	static int state() throws Exception
	{
		return getInt(canvas, "currentState");
	}

	static int scene() throws Exception
	{
		return getInt(canvas.scene, "currentScene");
	}

	static GameConfig player() throws Exception
	{
		return (GameConfig) get(canvas.scene, "player");
	}

	/** The saved record: 4 settings bytes, then 10 entries of a 4-byte score and a 4-byte name */
	static byte[] record() throws Exception
	{
		RecordStore store = RecordStore.openRecordStore("GunBirdARMS", false);
		byte[] data = store.getRecord(1);
		store.closeRecordStore();
		return data;
	}

	/** Counts the slots whose field has the value */
	static int count(Object[] pool, String field, int value) throws Exception
	{
		int n = 0;
		for(Object o : pool)
		{
			if(getInt(o, field) == value)
			{
				n++;
			}
		}
		return n;
	}

	/** Reads a field, private ones too */
	static Object get(Object owner, String name) throws Exception
	{
		for(Class<?> c = owner.getClass(); ; c = c.getSuperclass())
		{
			try
			{
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(owner);
			}
			catch(NoSuchFieldException e)
			{
				if(c.getSuperclass() == null)
				{
					throw e;
				}
			}
		}
	}

	static int getInt(Object owner, String name) throws Exception
	{
		return (Integer) get(owner, name);
	}
}
