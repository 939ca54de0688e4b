/*
 * Checks the pause menu: it opens from the left soft key and when another screen hides the game.
 * Its new game entry resets the score. Save and quit followed by continue restores each field
 * named in SAVED, the enemies on the field and the saved level's walls.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.Test;

public class PauseTest {

	/**
	 * Int fields of the game screen compared one by one before saving and after continuing.
	 */
	static final String[] SAVED = {"level", "score", "lives", "ballsLeft", "playerX", "playerY", "ballX", "ballY", "bonusX", "bonusY", "bonusType", "bonusDelay", "powerType", "powerTimer"};

	@BeforeClass
	public static void start()
	{
		Phone.startToMenu();
	}

	@Test
	public void pauseMenuOpensFromTheSoftKeyAndWhenHidden()
	{
		Phone.newGame();
		Phone.press(Phone.FIRE);
		Phone.pause();
		Phone.choose(0);
		assertEquals(5, Phone.state());
		// Showing another displayable hides the game screen, which must lead to the pause state.
		Display.getDisplay(GameMidlet.instance).setCurrent(new Form(""));
		Phone.waitForState(17);
		Display.getDisplay(GameMidlet.instance).setCurrent(Phone.screen());
		Phone.choose(2);
		assertEquals(18, Phone.state());
		Phone.press(Phone.SOFT_LEFT);
		assertEquals(17, Phone.state());
		Phone.set("score", new Integer(50));
		Phone.choose(1);
		assertEquals(13, Phone.state());
		assertEquals("a new game", 0, Phone.getInt("score"));
	}

	@Test
	public void saveAndQuitThenContinueRestoresTheGame()
	{
		Phone.newGame();
		Phone.set("level", new Integer(3));
		Phone.call("setupLevel");
		Phone.press(Phone.FIRE);
		Phone.pause();
		Phone.set("score", new Integer(123));
		Phone.set("lives", new Integer(2));
		Phone.set("ballsLeft", new Integer(7));
		Phone.set("bonusX", new Integer(40));
		Phone.set("bonusY", new Integer(50));
		Phone.set("bonusType", new Integer(2));
		Phone.set("powerType", new Integer(1));
		Phone.set("powerTimer", new Integer(150));
		Phone.array("enemyDir")[99] = 3;
		int[] before = new int[SAVED.length];
		for (int n = 0; n < SAVED.length; n++) {
			before[n] = Phone.getInt(SAVED[n]);
		}
		String enemies = liveEnemies();
		Phone.choose(3);
		assertEquals(3, Phone.state());
		// Starting a fresh game first overwrites the live fields, so equal values afterwards can
		// only come from the save.
		Phone.newGame();
		Phone.call("showMainMenu");
		Phone.choose(0);
		assertEquals(13, Phone.state());
		for (int n = 0; n < SAVED.length; n++) {
			assertEquals(SAVED[n], before[n], Phone.getInt(SAVED[n]));
		}
		assertEquals(enemies, liveEnemies());
		// Level 3 has 7 walls, as in the level table of the level test.
		assertEquals("the saved level's walls", 7, Phone.count("wallX"));
	}

	// x, y, direction and speed of each enemy on the field, in slot order
	static String liveEnemies()
	{
		StringBuffer text = new StringBuffer();
		int[] enemyX = Phone.array("enemyX");
		for (int n = 0; n < enemyX.length; n++) {
			// -1979 marks an empty enemy slot.
			if (enemyX[n] != -1979) {
				text.append(Arrays.toString(new int[] {enemyX[n], Phone.array("enemyY")[n], Phone.array("enemyDir")[n], Phone.array("enemySpeed")[n]}));
			}
		}
		assertTrue(text.length() > 0);
		return text.toString();
	}
}
