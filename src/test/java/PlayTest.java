/*
 * Checks play by placing the player and enemies through the game screen's fields and holding keys
 * for timed ticks. It covers moving in eight directions, taking a ball for 10 points, and losing a
 * life to an enemy. It also checks that walls, the field edges and the score bar block moves, that
 * each power changes scoring or speed while it lasts, and that the last life ends the game and
 * deletes the save.
 */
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
		Phone.newGame();
		Phone.putPlayer(60, 60);
		Phone.press(Phone.FIRE);
		assertEquals(5, Phone.state());
		int[] moved = move(Phone.RIGHT);
		assertTrue(moved[0] >= 6 && moved[1] == 0);
		moved = move(Phone.UP);
		assertTrue(moved[0] == 0 && moved[1] <= -6);
		// 55 is the key code of number key 7, which moves down and to the left.
		moved = move(55);
		assertTrue("7 moves down and left", moved[0] <= -6 && moved[1] >= 6);
		Phone.pause();
		Box ball = (Box) Phone.get("ballBox");
		Phone.putPlayer(ball.x, ball.y);
		Phone.resume();
		// Waits for the ball count to drop from 5 to 4.
		Phone.waitFor("ballsLeft", 4);
		Phone.pause();
		assertEquals(10, Phone.getInt("score"));
		assertEquals("the ball brings an enemy", 1, Phone.count("enemyX"));
		Arrays.fill(Phone.array("enemyX"), -1979);
		Phone.putEnemyOnPlayer(0);
		Phone.resume();
		Phone.waitForState(12);
		assertEquals(2, Phone.getInt("lives"));
		Phone.press(Phone.FIRE);
		// Losing a life restarts the level, which sets the ball count back to 5.
		assertEquals("the level is played again", 5, Phone.getInt("ballsLeft"));
		assertEquals(5, Phone.state());
	}

	@Test
	public void wallsAndTheFieldsEdgesStopTheMove()
	{
		Phone.newGame();
		Phone.set("level", new Integer(1));
		Phone.call("setupLevel");
		Arrays.fill(Phone.array("enemyX"), -1979);
		int wallSize = Phone.getInt("wallSize");
		int hitHeight = Phone.getInt("wallHitHeight");
		int third = Phone.getInt("playerThirdHeight");
		int wallX = Phone.array("wallX")[0];
		// The player is placed against the lower hitHeight band of the first wall, just to its
		// left.
		int wallY = Phone.array("wallY")[0] + wallSize - hitHeight;
		Phone.putPlayer(wallX - third, wallY);
		Phone.press(Phone.FIRE);
		assertEquals(0, move(Phone.RIGHT)[0]);
		// 51 is key 3, up and to the right; as the wall blocks the right, neither axis moves.
		int[] moved = move(51);
		assertTrue("a blocked diagonal leaves the player where it was", moved[0] == 0 && moved[1] == 0);
		assertTrue(move(Phone.LEFT)[0] < 0);
		Phone.pause();
		Phone.putPlayer(0, 60);
		Phone.resume();
		assertEquals(0, move(Phone.LEFT)[0]);
		Phone.pause();
		Phone.putPlayer(60, Phone.getInt("hudHeight"));
		Phone.resume();
		assertEquals("the score bar is no field", 0, move(Phone.UP)[1]);
		Phone.pause();
		// Near the bottom right corner, key 9 (code 57) presses into both edges.
		Phone.putPlayer(128 - third, 128 - third);
		Phone.resume();
		moved = move(57);
		assertTrue(moved[0] == 0 && moved[1] == 0);
	}

	@Test
	public void powersChangeTheRulesForTheirTime()
	{
		Phone.newGame();
		Phone.putPlayer(20, 60);
		Phone.set("bonusDelay", new Integer(0));
		Box ball = (Box) Phone.get("ballBox");
		Phone.press(Phone.FIRE);
		Phone.pause();
		Phone.putPlayer(ball.x, ball.y);
		Phone.resume();
		Phone.waitFor("ballsLeft", 4);
		Phone.pause();
		assertTrue("a bonus comes on the field", Phone.getInt("bonusX") != -1979);
		int type = Phone.getInt("bonusType");
		int score = Phone.getInt("score");
		Arrays.fill(Phone.array("enemyX"), -1979);
		Box bonus = (Box) Phone.get("bonusBox");
		Phone.putPlayer(bonus.x, bonus.y);
		Phone.resume();
		// Taking the bonus adds 30 points and starts its power with more than 190 ticks on the
		// timer.
		Phone.waitFor("score", score + 30);
		Phone.pause();
		assertEquals(type, Phone.getInt("powerType"));
		assertTrue(Phone.getInt("powerTimer") > 190);

		// 1: an enemy is eaten for 40 points
		Phone.set("powerType", new Integer(1));
		Phone.putEnemyOnPlayer(0);
		Phone.resume();
		// Eating an enemy adds 40, so score plus 30 plus 40.
		Phone.waitFor("score", score + 70);
		Phone.pause();
		assertEquals(0, Phone.count("enemyX"));
		assertEquals(3, Phone.getInt("lives"));

		// 2: a ball scores 20
		Phone.set("powerType", new Integer(2));
		ball = (Box) Phone.get("ballBox");
		Phone.putPlayer(ball.x, ball.y);
		Phone.resume();
		// With power 2 a ball gives 20, bringing the total to score plus 90.
		Phone.waitFor("score", score + 90);
		Phone.pause();

		// 3: the player goes 4 pixels a tick
		Phone.set("powerType", new Integer(3));
		Arrays.fill(Phone.array("enemyX"), -1979);
		Phone.putPlayer(10, 60);
		Phone.resume();
		int ticks = Phone.getInt("powerTimer");
		int moved = move(Phone.RIGHT)[0];
		ticks -= Phone.getInt("powerTimer");
		// At 4 pixels a tick, 5 ticks should give 20, with 4 pixels either way allowed for timing.
		assertTrue(moved + " in " + ticks, moved >= 4 * ticks - 4 && moved <= 4 * ticks + 4);
		Phone.pause();

		// 0: enemies go one pixel every second tick
		Phone.set("powerType", new Integer(0));
		Phone.putPlayer(10, 100);
		Phone.array("enemyX")[0] = 20;
		Phone.array("enemyY")[0] = 40;
		Phone.array("enemyDir")[0] = 1;
		Phone.array("enemySpeed")[0] = 2;
		ticks = Phone.getInt("powerTimer");
		Phone.resume();
		Phone.sleep(400);
		Phone.pause();
		ticks -= Phone.getInt("powerTimer");
		moved = Phone.array("enemyX")[0] - 20;
		// Speed 2 under power 0 moves one pixel every second tick, so 10 ticks give 4 to 6 pixels.
		assertTrue(moved + " in " + ticks, moved >= ticks / 2 - 1 && moved <= ticks / 2 + 1);
	}

	@Test
	public void theLastLifeEndsTheGameAndDeletesTheSave() throws Exception
	{
		Phone.newGame();
		Phone.press(Phone.FIRE);
		Phone.pause();
		// Pause entry 3 saves and returns to the main menu with continue at index 0; the next fire
		// continues the saved game.
		while (Phone.getInt("selectedIndex") != 3) {
			Phone.press(Phone.DOWN);
		}
		Phone.press(Phone.FIRE);
		assertEquals(0, Phone.getInt("selectedIndex"));
		Phone.press(Phone.FIRE);
		Phone.waitForState(13);
		Arrays.fill(Phone.array("enemyX"), -1979);
		Phone.set("lives", new Integer(1));
		Phone.putEnemyOnPlayer(0);
		Phone.press(Phone.FIRE);
		Phone.waitForState(15);
		// After the last life the save is gone.
		assertFalse(((Boolean) Phone.call("hasSave")).booleanValue());
	}
}
