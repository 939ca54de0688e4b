/*
 * Checks the options screen with standard output captured, where the test looks for the text
 * printed for a vibration or a tune. Toggling vibration buzzes only when it is turned on, and a
 * tune plays only while sound is on. The right soft key writes the settings to store A and the
 * left soft key drops changes. A missing store gives the defaults, and saved values come back
 * after the defaults are set again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.PrintStream;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

public class OptionsTest {

	@BeforeClass
	public static void start()
	{
		Phone.startToMenu();
	}

	static boolean on(String name)
	{
		return ((Boolean) Phone.get(name)).booleanValue();
	}

	@Test
	public void optionsAreStoredOrThrownAwayAndGateTunesAndBuzzes() throws Exception
	{
		ByteArrayOutputStream device = new ByteArrayOutputStream();
		PrintStream out = System.out;
		// Autoflush puts each line into the buffer as soon as it is printed.
		System.setOut(new PrintStream(device, true));
		try {
			Phone.call("defaultSettings");
			Phone.call("saveSettings");
			Phone.call("showMainMenu");
			Phone.choose(4);
			assertEquals(8, Phone.state());
			Phone.press(Phone.FIRE);
			assertFalse(on("vibraOn"));
			assertEquals("", device.toString());
			Phone.press(Phone.FIRE);
			// The second press turns vibration back on, and that buzz is printed.
			assertTrue(device.toString().startsWith("vibra"));
			Phone.press(Phone.DOWN);
			Phone.press(Phone.RIGHT);
			assertFalse(on("soundOn"));
			Phone.press(Phone.DOWN);
			device.reset();
			Phone.press(Phone.RIGHT);
			assertEquals("no tune while the sound is off", "", device.toString());
			Phone.press(Phone.SOFT_RIGHT);
			assertEquals(3, Phone.state());
			DataInputStream settings = Phone.record("A");
			settings.readInt();
			assertFalse(settings.readBoolean());
			// After the leading int, the record holds false, 30 and true. The volume is the
			// default 25 raised one step of 5.
			assertEquals(30, settings.readByte());
			assertTrue(settings.readBoolean());

			Phone.choose(4);
			assertEquals("the cursor stays on volume", 2, Phone.getInt("optionIndex"));
			Phone.press(Phone.UP);
			Phone.press(Phone.LEFT);
			Phone.press(Phone.DOWN);
			Phone.press(Phone.RIGHT);
			assertTrue(device.toString().startsWith("tune"));
			// One more step of 5 from the stored 30.
			assertEquals(35, ((Byte) Phone.get("volume")).byteValue());
			Phone.press(Phone.SOFT_LEFT);
			assertEquals(3, Phone.state());
			assertFalse("changes are thrown away", on("soundOn"));
			assertEquals(30, ((Byte) Phone.get("volume")).byteValue());
		} finally {
			System.setOut(out);
		}
	}

	@Test
	public void settingsRecordStartsWithDefaultsAndKeepsWhatIsSaved() throws Exception
	{
		// Deleting the store makes the load fall back to defaults: sound on, volume 25, vibration
		// on.
		RecordStore.deleteRecordStore("A");
		Phone.set("unlockedPictures", new Integer(0));
		Phone.set("soundOn", Boolean.FALSE);
		Phone.call("loadSettings");
		assertTrue(on("soundOn"));
		assertEquals(25, ((Byte) Phone.get("volume")).byteValue());
		assertTrue(on("vibraOn"));
		Phone.set("unlockedPictures", new Integer(4));
		Phone.set("volume", new Byte((byte) 60));
		Phone.set("vibraOn", Boolean.FALSE);
		Phone.call("saveSettings");
		Phone.set("unlockedPictures", new Integer(0));
		Phone.call("defaultSettings");
		Phone.call("loadSettings");
		assertEquals(4, Phone.getInt("unlockedPictures"));
		assertEquals(60, ((Byte) Phone.get("volume")).byteValue());
		assertFalse(on("vibraOn"));
		assertTrue(on("soundOn"));
	}
}
