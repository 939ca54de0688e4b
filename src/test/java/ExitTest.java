/*
 * Opens the main menu entry at index 6 and checks that the midlet ends: its static instance
 * becomes null and the emulator drops its context.
 */
import static org.junit.Assert.assertNull;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

public class ExitTest {

	@Test
	public void theLastEntryEndsTheMidlet()
	{
		Phone.startToMenu();
		MIDlet midlet = GameMidlet.instance;
		DisplayAccess display = Phone.display();
		while (Phone.getInt("selectedIndex") != 6) {
			Phone.press(Phone.DOWN);
		}
		display.keyPressed(Phone.FIRE);
		// Polls up to 100 times, 50 ms apart, which is five seconds.
		for (int n = 0; n < 100 && GameMidlet.instance != null; n++) {
			Phone.sleep(50);
		}
		assertNull(GameMidlet.instance);
		assertNull("the host has destroyed it", MIDletBridge.getMIDletContext(midlet));
	}
}
