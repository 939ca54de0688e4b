/*
 * Checks the menus. The main menu cursor wraps and skips the continue entry unless a game was
 * saved. Help text is wrapped to the screen width with no word lost and split into pages that stop
 * at both ends. Pictures can be browsed only as far as they are unlocked.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest {

	@BeforeClass
	public static void start()
	{
		Phone.startToMenu();
	}

	@Test
	public void cursorWrapsAndContinueIsThereOnlyWithASavedGame()
	{
		Phone.call("showMainMenu");
		assertEquals(1, Phone.getInt("selectedIndex"));
		Phone.press(Phone.UP);
		// Up from the first entry wraps to the last, index 6.
		assertEquals(6, Phone.getInt("selectedIndex"));
		Phone.press(Phone.DOWN);
		// Down from 6 wraps past index 0 to 1, because continue is left out without a save.
		assertEquals("no continue without a save", 1, Phone.getInt("selectedIndex"));
		Phone.newGame();
		Phone.press(Phone.FIRE);
		Phone.pause();
		// Pause entry 3 saves the game and returns to the main menu, which then starts on continue
		// at 0.
		Phone.choose(3);
		assertEquals(3, Phone.state());
		assertEquals(0, Phone.getInt("selectedIndex"));
		Phone.press(Phone.UP);
		assertEquals(6, Phone.getInt("selectedIndex"));
		Phone.press(Phone.DOWN);
		assertEquals(0, Phone.getInt("selectedIndex"));
		Phone.choose(4);
		assertEquals("fire opens the entry", 8, Phone.state());
		Phone.press(Phone.SOFT_LEFT);
		assertEquals(3, Phone.state());
	}

	@Test
	public void helpIsWrappedToTheScreenAndPaged()
	{
		Phone.call("showMainMenu");
		Phone.choose(3);
		assertEquals(11, Phone.state());
		Vector lines = (Vector) Phone.get("helpLines");
		StringBuffer text = new StringBuffer();
		Font font = (Font) Phone.get("font");
		for (int n = 0; n < lines.size(); n++) {
			String line = (String) lines.elementAt(n);
			// Each wrapped line must be narrower than 102 pixels in the game's font.
			assertTrue(line, font.stringWidth(line) < 102);
			text.append(line).append(n < lines.size() - 1 ? " " : "");
		}
		Phone.call("loadText", new Class[] {String.class}, new Object[] {"/ins.d"});
		String help = Phone.get("textBuffer").toString().replace('\n', ' ').trim();
		// Runs of spaces are collapsed on both sides, so only the words and their order are
		// compared.
		assertEquals("no word is lost", help.replaceAll(" +", " "), text.toString().replaceAll(" +", " ").trim());
		int perPage = Phone.getInt("linesPerPage");
		int pages = Phone.getInt("helpPageCount");
		// Rounds up: 10 lines at 4 per page give 3 pages.
		assertEquals((lines.size() + perPage - 1) / perPage, pages);
		assertTrue(pages > 1);
		// One press more than there are pages shows that paging stops on the last page.
		for (int n = 0; n < pages + 1; n++) {
			Phone.press(Phone.DOWN);
		}
		assertEquals(pages - 1, Phone.getInt("helpPage"));
		Phone.press(Phone.UP);
		assertEquals(pages - 2, Phone.getInt("helpPage"));
		Phone.press(Phone.FIRE);
		assertEquals(3, Phone.state());
	}

	@Test
	public void unlockedPicturesAreBrowsed()
	{
		Phone.call("showMainMenu");
		Phone.set("unlockedPictures", new Integer(0));
		Phone.choose(2);
		assertEquals(20, Phone.state());
		// With no picture unlocked, right leaves the index at 0.
		Phone.press(Phone.RIGHT);
		assertEquals(0, Phone.getInt("pictureIndex"));
		Phone.press(Phone.SOFT_LEFT);
		assertEquals(3, Phone.state());
		Phone.set("unlockedPictures", new Integer(2));
		Phone.choose(2);
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.RIGHT);
		assertEquals(1, Phone.getInt("pictureIndex"));
		Phone.screen().repaint();
		Phone.screen().serviceRepaints();
		assertNotNull("/b1.jpg is shown", Phone.get("pictureImage"));
		Phone.press(Phone.LEFT);
		assertEquals(0, Phone.getInt("pictureIndex"));
		Phone.press(Phone.FIRE);
		assertEquals(3, Phone.state());
	}
}
