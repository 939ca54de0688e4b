import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

public class PlayTest {

	@BeforeClass
	public static void start()
	{
		Phone.startToMenu();
	}

	// From the main menu to "get ready" of a new game, with no enemy on the field
	static void newGame()
	{
		Phone.call("showMainMenu");
		while (Phone.getInt("selectedIndex") != 1) {
			Phone.press(Phone.DOWN);
		}
		Phone.press(Phone.FIRE);
		Phone.waitForState(13);
		Arrays.fill(Phone.array("enemyX"), -1979);
	}

	static void pause()
	{
		Phone.press(Phone.SOFT_LEFT);
		Phone.waitForState(17);
	}

	// The pause menu's first entry goes on with the game
	static void resume()
	{
		Phone.press(Phone.FIRE);
		Phone.waitForState(5);
	}

	// Puts the player where its hit box has its top left corner at x, y
	static void putPlayer(int x, int y)
	{
		Phone.set("playerX", new Integer(x + Phone.getInt("playerHalfWidth") - Phone.getInt("playerThirdHeight")));
		Phone.set("playerY", new Integer(y + Phone.getInt("playerHalfHeight") - 2 * Phone.getInt("playerThirdHeight")));
	}

	// Puts a still enemy onto the player's hit box
	static void putEnemyOnPlayer(int slot)
	{
		int third = Phone.getInt("playerThirdHeight");
		Phone.array("enemyX")[slot] = Phone.getInt("playerX") - Phone.getInt("playerHalfWidth") + third + Phone.getInt("enemyHalfWidth");
		Phone.array("enemyY")[slot] = Phone.getInt("playerY") - Phone.getInt("playerHalfHeight") + 2 * third;
		Phone.array("enemySpeed")[slot] = 0;
	}

	static int enemies()
	{
		int count = 0;
		int[] enemyX = Phone.array("enemyX");
		for (int n = 0; n < enemyX.length; n++) {
			if (enemyX[n] != -1979) {
				count++;
			}
		}
		return count;
	}

	// Holds a key for five ticks and gives how far the player went
	static int[] move(int keyCode)
	{
		int x = Phone.getInt("playerX");
		int y = Phone.getInt("playerY");
		Phone.hold(keyCode, 5);
		return new int[] {Phone.getInt("playerX") - x, Phone.getInt("playerY") - y};
	}

	@Test
	public void playerMovesPicksUpABallAndAnEnemyCostsALife()
	{
		newGame();
		putPlayer(60, 60);
		Phone.press(Phone.FIRE);
		assertEquals(5, Phone.state());
		int[] moved = move(Phone.RIGHT);
		assertTrue(moved[0] >= 6 && moved[1] == 0);
		moved = move(Phone.UP);
		assertTrue(moved[0] == 0 && moved[1] <= -6);
		moved = move(55);
		assertTrue("7 moves down and left", moved[0] <= -6 && moved[1] >= 6);
		pause();
		Box ball = (Box) Phone.get("ballBox");
		putPlayer(ball.x, ball.y);
		resume();
		Phone.waitFor("ballsLeft", 4);
		pause();
		assertEquals(10, Phone.getInt("score"));
		assertEquals("the ball brings an enemy", 1, enemies());
		Arrays.fill(Phone.array("enemyX"), -1979);
		putEnemyOnPlayer(0);
		resume();
		Phone.waitForState(12);
		assertEquals(2, Phone.getInt("lives"));
		Phone.press(Phone.FIRE);
		assertEquals("the level is played again", 5, Phone.getInt("ballsLeft"));
		assertEquals(5, Phone.state());
	}

	@Test
	public void wallsAndTheFieldsEdgesStopTheMove()
	{
		newGame();
		Phone.set("level", new Integer(1));
		Phone.call("setupLevel");
		Arrays.fill(Phone.array("enemyX"), -1979);
		int wallSize = Phone.getInt("wallSize");
		int hitHeight = Phone.getInt("wallHitHeight");
		int third = Phone.getInt("playerThirdHeight");
		int wallX = Phone.array("wallX")[0];
		int wallY = Phone.array("wallY")[0] + wallSize - hitHeight;
		putPlayer(wallX - third, wallY);
		Phone.press(Phone.FIRE);
		assertEquals(0, move(Phone.RIGHT)[0]);
		int[] moved = move(51);
		assertTrue("a blocked diagonal leaves the player where it was", moved[0] == 0 && moved[1] == 0);
		assertTrue(move(Phone.LEFT)[0] < 0);
		pause();
		putPlayer(0, 60);
		resume();
		assertEquals(0, move(Phone.LEFT)[0]);
		pause();
		putPlayer(60, Phone.getInt("hudHeight"));
		resume();
		assertEquals("the score bar is no field", 0, move(Phone.UP)[1]);
		pause();
		putPlayer(128 - third, 128 - third);
		resume();
		moved = move(57);
		assertTrue(moved[0] == 0 && moved[1] == 0);
	}

	@Test
	public void powersChangeTheRulesForTheirTime()
	{
		newGame();
		putPlayer(20, 60);
		Phone.set("bonusDelay", new Integer(0));
		Box ball = (Box) Phone.get("ballBox");
		Phone.press(Phone.FIRE);
		pause();
		putPlayer(ball.x, ball.y);
		resume();
		Phone.waitFor("ballsLeft", 4);
		pause();
		assertTrue("a bonus comes on the field", Phone.getInt("bonusX") != -1979);
		int type = Phone.getInt("bonusType");
		int score = Phone.getInt("score");
		Arrays.fill(Phone.array("enemyX"), -1979);
		Box bonus = (Box) Phone.get("bonusBox");
		putPlayer(bonus.x, bonus.y);
		resume();
		Phone.waitFor("powerType", type);
		pause();
		assertTrue(Phone.getInt("powerTimer") > 190);
		assertEquals(score + 30, Phone.getInt("score"));

		// 1: an enemy is eaten for 40 points
		Phone.set("powerType", new Integer(1));
		putEnemyOnPlayer(0);
		resume();
		Phone.waitFor("score", score + 70);
		pause();
		assertEquals(0, enemies());
		assertEquals(3, Phone.getInt("lives"));

		// 2: a ball scores 20
		Phone.set("powerType", new Integer(2));
		ball = (Box) Phone.get("ballBox");
		putPlayer(ball.x, ball.y);
		resume();
		Phone.waitFor("score", score + 90);
		pause();

		// 3: the player goes 4 pixels a tick
		Phone.set("powerType", new Integer(3));
		Arrays.fill(Phone.array("enemyX"), -1979);
		putPlayer(10, 60);
		resume();
		int ticks = Phone.getInt("powerTimer");
		int moved = move(Phone.RIGHT)[0];
		ticks -= Phone.getInt("powerTimer");
		assertTrue(moved + " in " + ticks, moved >= 4 * ticks - 4 && moved <= 4 * ticks + 4);
		pause();

		// 0: enemies go one pixel every second tick
		Phone.set("powerType", new Integer(0));
		putPlayer(10, 100);
		Phone.array("enemyX")[0] = 20;
		Phone.array("enemyY")[0] = 40;
		Phone.array("enemyDir")[0] = 1;
		Phone.array("enemySpeed")[0] = 2;
		ticks = Phone.getInt("powerTimer");
		resume();
		Phone.sleep(400);
		pause();
		ticks -= Phone.getInt("powerTimer");
		moved = Phone.array("enemyX")[0] - 20;
		assertTrue(moved + " in " + ticks, moved >= ticks / 2 - 1 && moved <= ticks / 2 + 1);
	}

	@Test
	public void theLastLifeEndsTheGameAndDeletesTheSave() throws Exception
	{
		newGame();
		Phone.press(Phone.FIRE);
		pause();
		while (Phone.getInt("selectedIndex") != 3) {
			Phone.press(Phone.DOWN);
		}
		Phone.press(Phone.FIRE);
		assertEquals(0, Phone.getInt("selectedIndex"));
		Phone.press(Phone.FIRE);
		Phone.waitForState(13);
		Arrays.fill(Phone.array("enemyX"), -1979);
		Phone.set("lives", new Integer(1));
		putEnemyOnPlayer(0);
		Phone.press(Phone.FIRE);
		Phone.waitForState(15);
		assertFalse(((Boolean) Phone.call("hasSave")).booleanValue());
	}
}
