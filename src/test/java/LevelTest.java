/*
 * Checks level progress by reading and setting the game screen's fields. Clearing a level's last
 * ball unlocks a picture and writes it to store A, and the next level is set up with its own walls
 * and balls. Completing the second level adds a life. Each of the levels 0 to 8 keeps its walls
 * inside the 128 by 128 field.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class LevelTest {

	@BeforeClass
	public static void start()
	{
		Phone.startToMenu();
	}

	// Plays the level to its last ball and leaves it at the level complete message
	static void completeLevel()
	{
		// With one ball left, moving the player's hit box onto the ball box and resuming play
		// collects it and ends the level.
		Phone.set("ballsLeft", new Integer(1));
		Box ball = (Box) Phone.get("ballBox");
		Phone.putPlayer(ball.x, ball.y);
		Phone.press(Phone.FIRE);
		Phone.waitForState(6);
	}

	@Test
	public void theLastBallUnlocksThePictureAndTheNextLevelFollows() throws Exception
	{
		Phone.newGame();
		completeLevel();
		assertEquals(1, Phone.getInt("unlockedPictures"));
		// The first int of store A's record is the count of unlocked pictures.
		assertEquals("the picture is stored", 1, Phone.record("A").readInt());
		assertNotNull(Phone.get("pictureImage"));
		assertFalse(((Boolean) Phone.get("lifeGained")).booleanValue());
		Phone.press(Phone.FIRE);
		assertTrue(((Boolean) Phone.get("pictureShown")).booleanValue());
		assertEquals(6, Phone.state());
		Phone.press(Phone.FIRE);
		assertEquals(13, Phone.state());
		assertEquals(1, Phone.getInt("level"));
		assertEquals(5, Phone.getInt("ballsLeft"));
		assertEquals(5, Phone.count("wallX"));
		Phone.set("lives", new Integer(2));
		Phone.set("score", new Integer(0));
		completeLevel();
		assertEquals("a life every third level", 3, Phone.getInt("lives"));
		assertTrue(((Boolean) Phone.get("lifeGained")).booleanValue());
		Phone.press(Phone.SOFT_RIGHT);
		Phone.press(Phone.SOFT_RIGHT);
		assertEquals(2, Phone.getInt("level"));
		assertEquals(8, Phone.getInt("ballsLeft"));
		assertEquals(10, Phone.count("wallX"));
	}

	@Test
	public void eachLevelHasItsLayoutAndBallCountAndRoomForAll()
	{
		Phone.newGame();
		// Expected wall and ball counts for levels 0 to 8, by index; level 0 has 0 walls and 5
		// balls.
		int[] walls = {0, 5, 10, 7, 12, 13, 10, 9, 0};
		int[] balls = {5, 5, 8, 8, 12, 12, 15, 15, 7};
		int wallSize = Phone.getInt("wallSize");
		for (int level = 0; level < 9; level++) {
			Phone.set("level", new Integer(level));
			Phone.call("setupLevel");
			assertEquals("walls of level " + level, walls[level], Phone.count("wallX"));
			assertEquals("balls of level " + level, balls[level], Phone.getInt("ballsLeft"));
			assertEquals(3, Phone.count("enemyX"));
			int[] wallX = Phone.array("wallX");
			int[] wallY = Phone.array("wallY");
			for (int n = 0; n < wallX.length; n++) {
				// Slots holding -1979 are empty; each wall in use must lie fully within 0 to 128
				// on both axes.
				if (wallX[n] != -1979) {
					assertTrue("level " + level + " wall " + n, wallX[n] >= 0 && wallX[n] + wallSize <= 128 && wallY[n] >= 0 && wallY[n] + wallSize <= 128);
				}
			}
		}
	}
}
