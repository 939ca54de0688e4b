import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

public class HighScoreTest {

	@BeforeClass
	public static void start()
	{
		Phone.startToMenu();
	}

	// Loses the last life of a game with the score and opens the table with the right soft key
	static GameMenu gameOver(int score)
	{
		Phone.newGame();
		Phone.set("score", new Integer(score));
		Phone.set("lives", new Integer(1));
		Phone.putEnemyOnPlayer(0);
		Phone.press(Phone.FIRE);
		Phone.waitForState(15);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.settle();
		assertEquals(3, Phone.state());
		return (GameMenu) Phone.get("menu");
	}

	static String row(GameMenu menu, int index)
	{
		Object[] row = (Object[]) menu.entries[0].elementAt(index);
		return row[0] + " " + row[1];
	}

	@Test
	public void aHighScoreIsNamedStoredAndShownAgain()
	{
		GameMenu menu = gameOver(120);
		assertTrue(Phone.current() == menu);
		assertEquals(2, menu.mode);
		Phone.press('2');
		Phone.press('2');
		Phone.press('3');
		Phone.press(Phone.SOFT_RIGHT);
		assertEquals(0, menu.mode);
		assertEquals("bd 120", row(menu, 0));
		Phone.press(Phone.SOFT_LEFT);
		assertTrue(Phone.current() == Phone.screen());
		assertEquals(3, Phone.state());
		Phone.choose(5);
		menu = (GameMenu) Phone.current();
		assertEquals("the table is read back from its store", "bd 120", row(menu, 0));
		Phone.press(Phone.SOFT_LEFT);
		assertEquals(3, Phone.state());
	}

	@Test
	public void rowsGoByPointsAndOnlyAScoreThatEarnsARowIsTaken()
	{
		GameMenu menu = gameOver(50);
		Vector table = menu.entries[0];
		table.removeAllElements();
		int[] points = {300, 100, 200, 400};
		for (int n = 0; n < points.length; n++) {
			menu.insertScore(-1, menu.entries, "p" + points[n], points[n], false, false);
		}
		assertEquals("p400 400", row(menu, 0));
		assertEquals("p300 300", row(menu, 1));
		assertEquals("p100 100", row(menu, 3));
		int rows = table.size();
		assertFalse(menu.isHighScore(0));
		if (menu.isHighScore(50)) {
			menu.insertScore(-1, menu.entries, "", 50, true, false);
			assertEquals(rows, menu.slot);
		} else {
			assertFalse("a full table takes no lower score", menu.isHighScore(100));
			assertTrue(menu.isHighScore(150));
			menu.insertScore(-1, menu.entries, "p150", 150, true, false);
			assertEquals(rows, table.size());
			assertEquals("p150 150", row(menu, rows - 1));
		}
	}
}
