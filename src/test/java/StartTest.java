/*
 * Starts the game on a simulated phone, answers its first prompt with the right soft key, checks
 * the saved record, then waits through states 2, 16 and 3 and checks nine frame images.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StartTest {

	@Test
	public void soundPromptSplashAndLoadingLeadToTheMainMenu() throws Exception
	{
		Phone.start();
		assertTrue(Phone.current() instanceof GameScreen);
		Phone.press(Phone.SOFT_RIGHT);
		assertEquals(1, Phone.state());
		DataInputStream settings = Phone.record("A");
		// Skips the leading int so the boolean after it can be read.
		settings.readInt();
		assertEquals("the answer no is stored", false, settings.readBoolean());
		Phone.waitForState(2);
		Phone.waitForState(16);
		Phone.waitForState(3);
		Image[] images = (Image[]) Phone.get("frameImages");
		for (int n = 0; n < 9; n++) {
			assertNotNull("image " + n, images[n]);
		}
	}
}
