/*
 * Plays games to their end and checks the high-score table. A name typed on the number keys is
 * stored and read back when the table is reopened from the menu. Rows stay ordered by points, and
 * a full table takes only a score above its last row.
 */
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
		GameMenu menu = gameOver(1000);
		assertTrue(Phone.current() == menu);
		assertEquals(2, menu.mode);
		// The second press of 2 comes within a second, so it steps to that key's second letter.
		// Then 3 starts a new letter, giving two letters in all.
		Phone.press('2');
		Phone.press('2');
		Phone.press('3');
		Phone.press(Phone.SOFT_RIGHT);
		assertEquals(0, menu.mode);
		assertEquals("bd 1000", row(menu, 0));
		Phone.press(Phone.SOFT_LEFT);
		assertTrue(Phone.current() == Phone.screen());
		assertEquals(3, Phone.state());
		Phone.choose(5);
		menu = (GameMenu) Phone.current();
		assertEquals("the table is read back from its store", "bd 1000", row(menu, 0));
		Phone.press(Phone.SOFT_LEFT);
		assertEquals(3, Phone.state());
	}

	@Test
	public void rowsGoByPointsAndAFullTableTakesOnlyABetterScore()
	{
		GameMenu menu = gameOver(50);
		Vector table = menu.entries[0];
		table.removeAllElements();
		assertFalse(menu.isHighScore(0));
		for (int n = 1; n <= 20; n++) {
			// Since 7 and 20 share no factor, n times 7 mod 20 meets each of 0 to 19 once. The
			// points are 10 to 200 in a mixed order, for example n 1, 2 and 3 give 80, 150 and 20.
			int points = (n * 7 % 20 + 1) * 10;
			menu.insertScore(-1, menu.entries, "p" + points, points, false, false);
		}
		int rows = table.size();
		assertTrue(rows < 20);
		assertEquals("p200 200", row(menu, 0));
		// The table keeps the best rows, 200 down in steps of 10, so eight rows end at 130.
		int lowest = (21 - rows) * 10;
		assertEquals("p" + lowest + " " + lowest, row(menu, rows - 1));
		assertFalse(menu.isHighScore(lowest));
		assertTrue(menu.isHighScore(lowest + 1));
		// One point above the last row lands on the last place and pushes the old last row out.
		menu.insertScore(-1, menu.entries, "", lowest + 1, true, false);
		assertEquals(rows, table.size());
		assertEquals(rows - 1, menu.slot);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.press(Phone.SOFT_LEFT);
	}
}
