import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Starts the game inside MicroEmulator in this JVM and drives it with keys as a player does
final class Phone {

	/**
	 * Key codes as the emulated phone sends them for the soft keys, arrows and fire.
	 */
	static final int SOFT_LEFT = -6;
	static final int SOFT_RIGHT = -7;
	static final int UP = -1;
	static final int DOWN = -2;
	static final int LEFT = -3;
	static final int RIGHT = -4;
	static final int FIRE = -5;

	static void start()
	{
		// The record stores live in memory, so each run starts with none. The system class loader
		// makes GameMidlet.instance the same static field the tests read.
		Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GameMidlet"});
		// Waits for state 19, the sound prompt.
		waitForState(19);
	}

	// Answers the sound prompt and skips the splash screens up to the main menu
	static void startToMenu()
	{
		start();
		press(SOFT_LEFT);
		// The splash screens take fire on release, which the main menu leaves alone
		for (int n = 0; n < 200 && state() != 3; n++) {
			display().keyReleased(FIRE);
			sleep(50);
		}
		waitForState(3);
	}

	static DisplayAccess display()
	{
		return MIDletBridge.getMIDletAccess(GameMidlet.instance).getDisplayAccess();
	}

	static void press(int keyCode)
	{
		// Press and release together, then wait until the game has handled both.
		display().keyPressed(keyCode);
		display().keyReleased(keyCode);
		settle();
	}

	static void hold(int keyCode, int ticks)
	{
		display().keyPressed(keyCode);
		settle();
		// A tick is taken as 40 ms.
		sleep(ticks * 40);
		display().keyReleased(keyCode);
		settle();
	}

	// Waits until the event queue has handled all that was put before, and what that put
	static void settle()
	{
		// Twice, because events handled in the first round may queue more; the second round waits
		// for those.
		for (int n = 0; n < 2; n++) {
			final Object done = new Object();
			// The lock is taken before posting, so the runnable cannot notify before wait is
			// reached.
			synchronized (done) {
				Display.getDisplay(GameMidlet.instance).callSerially(new Runnable() {
					public void run()
					{
						synchronized (done) {
							done.notify();
						}
					}
				});
				try {
					// Gives up after five seconds rather than hang the test.
					done.wait(5000);
				} catch (InterruptedException e) {
				}
			}
		}
	}

	static void sleep(int millis)
	{
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
		}
	}

	static int state()
	{
		return getInt("state");
	}

	static void waitForState(int state)
	{
		// Up to 200 times 50 ms, ten seconds. Also waits while the MIDlet or its screen does not
		// exist yet.
		for (int n = 0; n < 200 && (GameMidlet.instance == null || screen() == null || state() != state); n++) {
			sleep(50);
		}
		// Lets the events the new state queued be handled too.
		settle();
		if (state() != state) {
			throw new AssertionError("state " + state() + ", not " + state);
		}
	}

	static Object current()
	{
		return Display.getDisplay(GameMidlet.instance).getCurrent();
	}

	static GameScreen screen()
	{
		try {
			// The screen field is private, so it is read by reflection.
			Field field = GameMidlet.class.getDeclaredField("screen");
			field.setAccessible(true);
			return (GameScreen) field.get(GameMidlet.instance);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static Field field(String name) throws Exception
	{
		Field field = GameScreen.class.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	// A field of the game screen
	static Object get(String name)
	{
		try {
			return field(name).get(screen());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static int getInt(String name)
	{
		return ((Number) get(name)).intValue();
	}

	static void set(String name, Object value)
	{
		try {
			field(name).set(screen(), value);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static int[] array(String name)
	{
		return (int[]) get(name);
	}

	// Calls a method of the game screen on the event thread, as the game's own calls run
	static Object call(final String name, final Class[] types, final Object[] args)
	{
		final Object[] result = new Object[2];
		// An exception thrown on the event thread is kept in result[1] and thrown again here on
		// the test thread.
		Display.getDisplay(GameMidlet.instance).callSerially(new Runnable() {
			public void run()
			{
				try {
					Method method = GameScreen.class.getDeclaredMethod(name, types);
					method.setAccessible(true);
					result[0] = method.invoke(screen(), args);
				} catch (Exception e) {
					result[1] = e;
				}
			}
		});
		// Returns only after the call has run.
		settle();
		if (result[1] != null) {
			throw new RuntimeException((Exception) result[1]);
		}
		return result[0];
	}

	static Object call(String name)
	{
		return call(name, new Class[0], new Object[0]);
	}

	// Waits for up to five seconds until the int field has the value
	static void waitFor(String name, int value)
	{
		// 500 times 10 ms.
		for (int n = 0; n < 500 && getInt(name) != value; n++) {
			sleep(10);
		}
		if (getInt(name) != value) {
			throw new AssertionError(name + " " + getInt(name) + ", not " + value);
		}
	}

	// Moves the cursor of the main or pause menu down to the entry and opens it
	static void choose(int index)
	{
		// The entry must be reachable with down, or this never returns.
		while (getInt("selectedIndex") != index) {
			press(DOWN);
		}
		press(FIRE);
	}

	// From the main menu to "get ready" of a new game, with no enemy on the field
	static void newGame()
	{
		call("showMainMenu");
		choose(1);
		waitForState(13);
		Arrays.fill(array("enemyX"), -1979);
	}

	static void pause()
	{
		press(SOFT_LEFT);
		waitForState(17);
	}

	// The pause menu's first entry goes on with the game
	static void resume()
	{
		press(FIRE);
		waitForState(5);
	}

	// Puts the player where its hit box has its top left corner at x, y
	static void putPlayer(int x, int y)
	{
		set("playerX", new Integer(x + getInt("playerHalfWidth") - getInt("playerThirdHeight")));
		set("playerY", new Integer(y + getInt("playerHalfHeight") - 2 * getInt("playerThirdHeight")));
	}

	// Puts a still enemy onto the player's hit box
	static void putEnemyOnPlayer(int slot)
	{
		int third = getInt("playerThirdHeight");
		// Places the enemy at the same hit box corner putPlayer works from, offset by
		// enemyHalfWidth.
		array("enemyX")[slot] = getInt("playerX") - getInt("playerHalfWidth") + third + getInt("enemyHalfWidth");
		array("enemyY")[slot] = getInt("playerY") - getInt("playerHalfHeight") + 2 * third;
		// Speed 0 keeps it there.
		array("enemySpeed")[slot] = 0;
	}

	// How many slots of one of the game's int arrays are in use; -1979 marks an empty one
	static int count(String name)
	{
		int count = 0;
		int[] slots = array(name);
		for (int n = 0; n < slots.length; n++) {
			if (slots[n] != -1979) {
				count++;
			}
		}
		return count;
	}

	// The first record of a record store, to be read field by field
	static DataInputStream record(String name) throws Exception
	{
		RecordStore store = RecordStore.openRecordStore(name, false);
		// The first id the enumeration gives, not a fixed id 1.
		byte[] data = store.getRecord(store.enumerateRecords(null, null, false).nextRecordId());
		store.closeRecordStore();
		return new DataInputStream(new ByteArrayInputStream(data));
	}
}
