/*
 * Runs a ball-collecting arcade game on a fixed 128 by 128 pixel canvas. A tick method rescheduled
 * through Display.callSerially at about 40 ms steps the splash screens, resource loading and
 * gameplay. keyPressed and keyReleased change the same static state, and paint draws whatever
 * screen the current state selects. During play the player walks between wall tiles and picks up
 * balls; each ball spawns an enemy and may bring a timed bonus, and a level ends when ballsLeft
 * reaches zero. Settings and unlocked pictures persist in record store "A", a saved game in store
 * "C".
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Implements Runnable only so it can hand itself to callSerially; each run call is one tick, and
 * each tick schedules the next.
 */
public final class GameScreen extends FullCanvas 
implements Runnable {

	/**
	 * Holds one full-screen picture at a time: the two splash images, then the image loaded at the
	 * end of state 2, which stays behind the loading bar and every screen that calls
	 * drawBackground.
	 */
	static Image splashImage;
	private static StringBuffer textBuffer;
	/**
	 * Filled from /0.png to /8.png during state 16; a failed load leaves its slot null. Slot 0 is
	 * the digit strip read as ten equal cells, 1 the player sheet of 8 by 3 frames, 2, 3 and 4
	 * three-frame rows for enemy, ball and bonus, 6 the wall tile, 7 and 8 the HUD icons.
	 */
	private Image[] frameImages = new Image[9];
	private static int loadTotal;
	private static int loadProgress;
	private static boolean resourcesLoaded;
	/**
	 * Parallel draw lists rebuilt on every drawGame call, where entry n of each array belongs to
	 * the same sprite. They stay null until loading finishes, so drawGame must not run before
	 * that.
	 */
	private Sprite[] drawSprites = null;
	private int[] drawX = null;
	private int[] drawY = null;
	private int[] drawDepth = null;
	private int[] drawFrame = null;
	private static Sprite playerSprite;
	private static int playerHalfWidth;
	private static int playerHalfHeight;
	private static int playerThirdHeight;
	private static Sprite enemySprite;
	private static int enemyHalfWidth;
	private static int enemyHeight;
	private static int enemyHalfHeight;
	private static Sprite ballSprite;
	private static int ballWidth;
	private static int ballHalfWidth;
	private static int ballHalfHeight;
	private static Sprite bonusSprite;
	private static int bonusHalfWidth;
	private static int bonusHalfHeight;
	private static Sprite wallSprite;
	/**
	 * Only getString goes through this cache; loadString rereads /s.b on every call.
	 */
	private Hashtable stringCache = new Hashtable();
	private static Font font;
	private static int lineHeight;
	/**
	 * Selects the screen. Values used here: 1 and 2 splash, 16 loading, 19 sound prompt, 3 main
	 * menu, 8 options opened from the main menu, 18 options opened from pause, 11 help, 20
	 * gallery, 13 ready, 5 playing, 12 life lost, 6 level cleared, 15 game over, 17 pause, 0
	 * another displayable owns the screen.
	 */
	private static int state;
	/**
	 * Milliseconds left on the current splash or loading screen; run subtracts 40 per tick and a
	 * released fire key sets it to 0.
	 */
	private static int splashTimer;
	/**
	 * Time of the last tick that did work; zero until run first sets it.
	 */
	private static long lastTick;
	/**
	 * Recomputed by updateKeyFlags for the key of the current event only, so these flags never
	 * describe keys held earlier; continuous movement reads keyMask instead.
	 */
	private static boolean softLeftPressed;
	private static boolean softRightPressed;
	private static boolean firePressed;
	private static boolean leftPressed;
	private static boolean rightPressed;
	private static boolean upPressed;
	private static boolean downPressed;
	private static boolean upLeftPressed;
	private static boolean upRightPressed;
	private static boolean downLeftPressed;
	private static boolean downRightPressed;
	/**
	 * Stay 0 until drawBackground first sets 25 and 50; the menu drawing helpers use them as left
	 * inset and total horizontal inset.
	 */
	private int menuMargin = 0;
	private int menuMarginTwice = 0;
	private int panelWidth = 120;
	private static boolean soundOn;
	/**
	 * Kept between 0 and 100 in steps of 5 by the options keys.
	 */
	private static byte volume;
	private static boolean vibraOn;
	private static RecordStore settingsStore;
	private static RecordStore saveStore;
	private static String saveTag;
	/**
	 * Forty particle slots, free when particleX holds -1979. The arrays start zero-filled and are
	 * first marked free by setupLevel.
	 */
	private static int[] particleX;
	private static int[] particleY;
	private static int[] particleVx;
	private static int[] particleVy;
	private static int[] particleAx;
	private static int[] particleAy;
	private static int[] particleColor;
	private static int[] particleSize;
	private static int[] particleLife;
	private static Random random;
	private Sound sound;
	public GameMenu menu;
	/**
	 * Raw tune data handed to Sound with type 1 by playSound: id 0 plays ballTune, id 1 bonusTune.
	 */
	private static final byte[] ballTune;
	private static final byte[] bonusTune;
	private static boolean hasSavedGame;
	/**
	 * Height of the HUD strip, lifeIconWidth + 4, set by setupLevel; the play field spans y from
	 * here to 128.
	 */
	private static int hudHeight;
	private static Image pictureImage;
	private static boolean pictureShown;
	private static int pictureIndex;
	/**
	 * Number of gallery pictures the player may view, raised to at most 8; written as the first
	 * int of the record in store "A".
	 */
	private static int unlockedPictures;
	private static int level;
	private static boolean movingLeft;
	private static boolean movingRight;
	private static boolean movingUp;
	private static boolean movingDown;
	/**
	 * Cycles 0, 1, 2 and is added to the current direction's base frame.
	 */
	private static int animStep;
	private static int ballsLeft;
	/**
	 * drawGame repaints the HUD strip only while this is set and then clears it; it is set when
	 * lives, score or ball count change and when play is hidden.
	 */
	private static boolean hudDirty;
	private static boolean lifeGained;
	private static int lifeIconWidth;
	private static int ballIconWidth;
	private static int digitWidth;
	private static int digitHeight;
	private static int playerX;
	private static int playerY;
	private static int playerWidth;
	private static Box playerBox;
	private static int lives;
	private static int score;
	/**
	 * Power-up taken from bonusType on pickup, in force only while powerTimer > 0: 0 slows
	 * enemies, 1 makes touching an enemy score 40 instead of costing a life, 2 raises ball points
	 * from 10 to 20, 3 adds 2 pixels to the player's step.
	 */
	private static int powerType;
	/**
	 * Ticks left on the power-up: 200 on pickup, which is 8000 ms at 40 ms per tick, decremented
	 * once per playing tick.
	 */
	private static int powerTimer;
	private static int ballX;
	private static int ballY;
	/**
	 * Counts 1, 2, -2, -1, 0 and repeats; Math.abs turns that into frames 1, 2, 2, 1, 0 so the
	 * animation swings back and forth. bonusAnim works the same way.
	 */
	private static int ballAnim;
	private static Box ballBox;
	/**
	 * Holds -1979 while no bonus is on the field.
	 */
	private static int bonusX;
	private static int bonusY;
	private static int bonusType;
	private static int bonusState;
	/**
	 * Balls still to collect before placeBonus puts a bonus down; 4 at the start of each level.
	 */
	private static int bonusDelay;
	private static int bonusAnim;
	private static int bonusWidth;
	private static Box bonusBox;
	/**
	 * Up to 30 wall tiles, free when wallX holds -1979; wallY is the top of the tile sprite.
	 */
	private static int[] wallX;
	private static int[] wallY;
	private static Box wallBox;
	private static int wallSize;
	/**
	 * Only the bottom wallHitHeight rows of a tile block movement, so a sprite may stand over the
	 * upper part of a tile.
	 */
	private static int wallHitHeight;
	/**
	 * Up to 100 enemy slots, free when enemyX holds -1979. enemyDir is 0 left, 1 right, 2 up, 3
	 * down; enemySpeed is pixels per tick.
	 */
	private static int[] enemyX;
	private static int[] enemyY;
	private static int[] enemyDir;
	private static int[] enemySpeed;
	private static Box enemyBox;
	private static int levelScore;
	/**
	 * 9999 means no game action; the soft key codes -6 and -7 are never passed to getGameAction.
	 */
	private int gameAction;
	/**
	 * Held direction bits: 2 up, 4 left, 0x20 right, 0x40 down, turned into movement each playing
	 * tick. Fire adds 256 per press and a fire release clears bit 0x100.
	 */
	private int keyMask;
	private boolean keyDown;
	private Vector helpLines;
	private int linesPerPage;
	private int helpPage;
	private int helpPageCount;
	/**
	 * Cursor of the list menu on screen: state 3 uses indices 0 to 6 of mainMenuItems, state 17
	 * indices 0 to 3 of pauseMenuItems.
	 */
	static int selectedIndex;
	/**
	 * Options row: 0 vibration, 1 sound, 2 volume.
	 */
	private static int optionIndex;
	private Vector mainMenuItems;
	private Vector pauseMenuItems;

	static {
		textBuffer = new StringBuffer();
		loadTotal = 0;
		loadProgress = 0;
		resourcesLoaded = false;
		// Row height used by all text layout is the small system font's baseline plus 2 pixels.
		lineHeight = (font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL)).getBaselinePosition() + 2;
		splashTimer = 3000;
		lastTick = 0L;
		settingsStore = null;
		saveStore = null;
		saveTag = "";
		particleX = new int[40];
		particleY = new int[40];
		particleVx = new int[40];
		particleVy = new int[40];
		particleAx = new int[40];
		particleAy = new int[40];
		particleColor = new int[40];
		particleSize = new int[40];
		particleLife = new int[40];
		random = new Random();
		ballTune = new byte[] {2, 74, 58, -128, 64, 0, -13, 72, 34, -61, 76, 53, 2, -84, 34, -64, 0};
		bonusTune = new byte[] {2, 74, 58, -128, 64, 0, -46, -56, 49, 3, -112, 35, 18, -80, 0};
		playerBox = new Box();
		ballBox = new Box();
		bonusBox = new Box();
		wallX = new int[30];
		wallY = new int[30];
		wallBox = new Box();
		enemyX = new int[100];
		enemyY = new int[100];
		enemyDir = new int[100];
		enemySpeed = new int[100];
		enemyBox = new Box();
	}

	// Looks up a text by key in the /s.b resource
	private String loadString(String key)
	{
		InputStream localInputStream = null;
		try {
			localInputStream = getClass().getResourceAsStream("/s.b");
			DataInputStream localDataInputStream = new DataInputStream(localInputStream);
			// /s.b holds an int count followed by that many pairs of UTF strings, key then text.
			// The whole resource is scanned from the start on each call, and the stream is closed
			// in finally whichever way the method exits.
			int count = localDataInputStream.readInt();
			while (count > 0) {
				String name = localDataInputStream.readUTF();
				String text = localDataInputStream.readUTF();
				if (!name.equals(key)) {
					count--;
					continue;
				}
				return text.trim();
			}
		} catch (Throwable localThrowable) {
		} finally {
			if (localInputStream != null) {
				try {
					localInputStream.close();
				} catch (Throwable localThrowable2) {
				}
			}
		}
		// Reached when the key is absent, the resource is missing or a read fails, so callers can
		// get null.
		return null;
	}

	/**
	 * Memoizes loadString per key, so a key read through this path is looked up in /s.b only once.
	 */
	private String getString(String key) {
		if (stringCache.containsKey(key)) {
			return (String)stringCache.get(key);
		}
		String text = loadString(key);
		stringCache.put(key,text);
		return text;
	}

	private static void drawCentered(String text,int y,Graphics paramGraphics) {
		// Centres inside the current clip, not the canvas: with clip x 25, clip width 78 and a 30
		// pixel string, x = 25 + 24 = 49.
		paramGraphics.drawString(text,paramGraphics.getClipX() + 
			(paramGraphics.getClipWidth() - font.stringWidth(text)) / 2,y,Graphics.TOP | Graphics.LEFT);
	}

	private static void drawCenteredOnCanvas(String text,int y,Graphics paramGraphics,Canvas canvas) {
		// Centres across the canvas width; the loading screen keeps clip x at 0 while narrowing
		// the clip width, so both of its passes land on the same x.
		paramGraphics.drawString(text,(paramGraphics.getClipX() + 
			canvas.getWidth() - font.stringWidth(text)) / 2,y,Graphics.TOP | Graphics.LEFT);
	}

	private static void drawLeft(String text,int y,Graphics paramGraphics) {
		paramGraphics.drawString(text,paramGraphics.getClipX() + 3,y,Graphics.TOP | Graphics.LEFT);
	}

	private static void drawRight(String text,int y,Graphics paramGraphics) {
		// Right-aligns with a 3 pixel inset, mirroring drawLeft.
		paramGraphics.drawString(text,paramGraphics.getClipX() + (paramGraphics.getClipWidth() - font.stringWidth(text) - 3), y,Graphics.TOP | Graphics.LEFT);
	}

	// Draws digits from the digit strip image; other characters leave a small gap
	private void drawNumber(String digits,int x,int y,Graphics paramGraphics) {
		// A digit is shown by clipping a digitWidth window at x and shifting the whole strip left
		// by digitWidth times the digit: with digitWidth 5, a 7 draws the strip at x - 35. The
		// clip is left on the last digit, so callers reset it.
		Image image = frameImages[0];
		for (int n = 0; n < digits.length(); n++) {
			int digit;
			if ((digit = "0123456789".indexOf(digits.charAt(n))) < 0) {
				x += 3;
			} else {
				paramGraphics.setClip(x,y,digitWidth,digitHeight);
				paramGraphics.drawImage(image,x - digitWidth * digit, y,Graphics.TOP | Graphics.LEFT);
				x += digitWidth + 1;
			}
		}
	}

	/**
	 * Decodes by lead byte: below 128 one byte, below 224 two bytes, otherwise three; continuation
	 * bytes give their low 6 bits. Example: 0xC3 0xA9 gives (3 << 6) | 0x29 = 0xE9. The char array
	 * is sized to the byte count because output never has more chars than input bytes.
	 */
	private static String decodeUtf8(byte[] bytes) {
		int length = bytes.length;
		char[] chars = new char[length];
		int count = 0;
		for (int j = 0; j < length; j++) {
			int c = bytes[j] & 0xFF;
			if (c >= 128) {
				if (c < 224) {
					j++;
					c = ((c & 0x1F) << 6) | bytes[j] & 0x3F;
				} else {
					j++;
					int high = ((c & 0xF) << 12) | (bytes[j] & 0x3F) << 6;
					j++;
					c = high | bytes[j] & 0x3F;
					// skip the byte order mark
					if (c == 65279) {
						continue;
					}
				}
			}
			chars[count++] = (char)c;
		}
		return new String(chars,0,count);
	}

	public final void run() {
		Thread.yield();
		if (lastTick == 0L) {
			lastTick = System.currentTimeMillis();
		}
		// Ticks less than 40 ms after the last working tick only reschedule, which paces the game
		// near 25 ticks per second.
		if (System.currentTimeMillis() - lastTick < 40L) {
			Display.getDisplay(GameMidlet.instance).callSerially(this);
			return;
		}
		// While another displayable is current the tick returns without rescheduling, so the loop
		// stops until refresh, startLevel, showMainMenu or showPauseMenu schedules it again.
		if (Display.getDisplay(GameMidlet.instance).getCurrent() != this) {
			return;
		}
		switch (state) {
		// Splash state 1 counts down 3000 ms, then swaps in /l.png as state 2; the old image is
		// dropped and gc is run first so both are not held at once.
		case 1:
			if (splashTimer > 0) {
				splashTimer -= 40;
			} else {
				splashImage = null;
				System.gc();
				splashImage = loadImage("/l.png");
				state = 2;
				splashTimer = 3000;
				repaint();
			}
			Display.getDisplay(GameMidlet.instance).callSerially(this);
			break;
		// After state 2 ends, /s.jpg becomes the picture behind the loading bar and menus, and
		// loading starts.
		case 2:
			if (splashTimer > 0) {
				splashTimer -= 40;
			} else {
				splashImage = null;
				System.gc();
				splashImage = loadImage("/s.jpg");
				state = 16;
				splashTimer = 3000;
				repaint();
			}
			Display.getDisplay(GameMidlet.instance).callSerially(this);
			break;
		case 5:
			// moveEnemies can end play by setting state 12 or 15, so every later step checks state
			// again.
			moveEnemies();
			if (state == 5) {
				// Held direction bits from keyMask decide movement, so a key keeps moving the
				// player until it is released.
				movingLeft = (keyMask & 4) != 0;
				movingRight = (keyMask & 0x20) != 0;
				movingUp = (keyMask & 2) != 0;
				movingDown = (keyMask & 0x40) != 0;
				int step = 2;
				if (powerTimer > 0 && powerType == 3) {
					step += 2;
				}
				int newX = playerX;
				int newY = playerY;
				// Each direction owns three consecutive frames on the 8-column sheet, base 0 left,
				// 3 up-left, 6 up, 9 up-right, 12 right, 15 down, 18 down-left, 21 down-right, and
				// animStep picks one.
				if (animStep < 2) {
					animStep++;
				} else {
					animStep = 0;
				}
				// Diagonal combinations are tested before single directions, and the numeric
				// diagonal keys count through their flags too. With no direction held the frame
				// stays as it was.
				if (movingLeft && movingUp || upLeftPressed) {
					newX -= step;
					newY -= step;
					playerSprite.frame = 3 + animStep;
				} else if (movingLeft && movingDown || downLeftPressed) {
					newX -= step;
					newY += step;
					playerSprite.frame = 18 + animStep;
				} else if (movingDown && movingRight || downRightPressed) {
					newX += step;
					newY += step;
					playerSprite.frame = 21 + animStep;
				} else if (movingRight && movingUp || upRightPressed) {
					newX += step;
					newY -= step;
					playerSprite.frame = 9 + animStep;
				} else if (movingLeft) {
					newX -= step;
					playerSprite.frame = 0 + animStep;
				} else if (movingDown) {
					newY += step;
					playerSprite.frame = 15 + animStep;
				} else if (movingRight) {
					newX += step;
					playerSprite.frame = 12 + animStep;
				} else if (movingUp) {
					newY -= step;
					playerSprite.frame = 6 + animStep;
				}
				// Tests the candidate position against walls and the field edge. The move is kept
				// only if nothing is hit, so a blocked diagonal move leaves the player and its hit
				// box exactly where they were.
				setPlayerBox(newX, newY);
				if (!collides(playerBox)) {
					playerX = newX;
					playerY = newY;
				} else {
					setPlayerBox(playerX, playerY);
				}
			}
			// Runs only while a bonus is on the field; moveEnemies may have ended play this tick.
			if (state == 5 && bonusX != -1979) {
				if (bonusAnim < 2) {
					bonusAnim++;
				} else {
					bonusAnim = -2;
				}
				bonusSprite.frame = Math.abs(bonusAnim);
				// A pickup starts the bonus power for 200 ticks, plays the bonus tune and scores
				// 30; setting bonusX to -1979 removes it from drawing and from this test.
				if (bonusBox.intersects(playerBox)) {
					spawnParticles(bonusX, bonusY, 6531552, 12);
					bonusX = -1979;
					powerType = bonusType;
					powerTimer = 200;
					playSound(1);
					addScore(30);
				}
			}
			// checkBall may switch to state 6 when the last ball of the level is taken.
			checkBall();
			if (state == 5 && powerTimer > 0) {
				powerTimer--;
			}
			updateParticles();
			repaint();
			Display.getDisplay(GameMidlet.instance).callSerially(this);
			break;
		case 13:
			repaint();
			Display.getDisplay(GameMidlet.instance).callSerially(this);
			break;
		case 16:
			// Runs once. Each image load follows a synchronous repaint so the progress bar
			// advances between loads, and an image that fails to load is skipped.
			if (!resourcesLoaded) {
				byte[] ids = {0, 1, 2, 3, 4, 5, 6, 7, 8};
				int count = ids.length;
				loadTotal = count;
				for (int n = 0; n < count; n++) {
					loadProgress = n;
					repaint();
					serviceRepaints();
					System.gc();
					try {
						frameImages[ids[n]] = Image.createImage(new StringBuffer().append("/").append(ids[n])
								.append(".png").toString());
					} catch (Exception e) {
					}
				}
				resourcesLoaded = true;
				// Draw lists get 50 slots; addSprite drops anything beyond that within one frame.
				drawSprites = new Sprite[50];
				drawX = new int[50];
				drawY = new int[50];
				drawDepth = new int[50];
				drawFrame = new int[50];
				playerSprite = createSprite(frameImages[1], 8, 3);
				// Cached half and third sizes feed the hit boxes and draw offsets, so they must
				// follow the sheet dimensions.
				playerHalfWidth = playerSprite.frameWidth / 2;
				playerHalfHeight = playerSprite.frameHeight / 2;
				playerThirdHeight = playerSprite.frameHeight / 3;
				enemySprite = createSprite(frameImages[2], 3, 1);
				enemyHalfWidth = enemySprite.frameWidth / 2;
				enemyHeight = enemySprite.frameHeight;
				enemyHalfHeight = enemySprite.frameHeight / 2;
				ballSprite = createSprite(frameImages[3], 3, 1);
				ballWidth = ballSprite.frameWidth;
				ballHalfWidth = ballSprite.frameWidth / 2;
				ballHalfHeight = ballSprite.frameHeight / 2;
				bonusSprite = createSprite(frameImages[4], 3, 1);
				bonusHalfWidth = bonusSprite.frameWidth / 2;
				bonusHalfHeight = bonusSprite.frameHeight / 2;
				wallSprite = createSprite(frameImages[6], 1, 1);
				// Blocking height depends on tile width: 9 gives 5, 11 gives 8, 16 gives 13, 27
				// gives 20, any other width 8.
				switch (wallSize = wallSprite.frameWidth) {
				case 9:
					wallHitHeight = 5;
					break;
				case 11:
					wallHitHeight = 8;
					break;
				case 16:
					wallHitHeight = 13;
					break;
				case 27:
					wallHitHeight = 20;
					break;
				default:
					wallHitHeight = 8;
					break;
				}
				playerWidth = playerSprite.frameWidth;
				powerTimer = 0;
				frameImages[5].getWidth();
				lifeIconWidth = frameImages[7].getWidth();
				ballIconWidth = frameImages[8].getWidth();
				// The digit strip is ten equal cells wide.
				digitWidth = frameImages[0].getWidth() / 10;
				digitHeight = frameImages[0].getHeight();
			}
			// Loading also waits out the 3000 ms set when state 16 began.
			if (splashTimer > 0) {
				splashTimer -= 40;
				Display.getDisplay(GameMidlet.instance).callSerially(this);
				break;
			}
			// showMainMenu schedules the next tick itself, so the lastTick update below is
			// skipped.
			showMainMenu();
			return;
		default:
			break;
		}
		// Only ticks that fall through the switch restart the 40 ms timer.
		lastTick = System.currentTimeMillis();
	}

	private void updateKeyFlags(int keyCode) {
		// Each flag needs keyDown plus the number key or matching game action; soft keys and the
		// four diagonals match by key code only. Passing 9999 while gameAction is 9999 clears
		// every flag.
		softLeftPressed = keyDown && keyCode == -6;
		softRightPressed = keyDown && keyCode == -7;
		firePressed = keyDown && (keyCode == KEY_NUM5 || gameAction == FIRE);
		leftPressed = keyDown && (keyCode == KEY_NUM4 || gameAction == LEFT);
		rightPressed = keyDown && (keyCode == KEY_NUM6 || gameAction == RIGHT);
		upPressed = keyDown && (keyCode == KEY_NUM2 || gameAction == UP);
		downPressed = keyDown && (keyCode == KEY_NUM8 || gameAction == DOWN);
		upLeftPressed = keyDown && keyCode == KEY_NUM1;
		upRightPressed = keyDown && keyCode == KEY_NUM3;
		downLeftPressed = keyDown && keyCode == KEY_NUM7;
		downRightPressed = keyDown && keyCode == KEY_NUM9;
	}

	/**
	 * Clears the key flags, repaints and schedules a tick; key handlers call it after changing
	 * what is on screen.
	 */
	private void refresh() {
		gameAction = 9999;
		updateKeyFlags(9999);
		repaint();
		Display.getDisplay(GameMidlet.instance).callSerially(this);
	}

	protected final void keyPressed(int keyCode)
	{
		keyDown = true;
		gameAction = 9999;
		if ((keyCode != -6) && (keyCode != -7)) {
			gameAction = getGameAction(keyCode);
		}
		// Diagonal keys set both their bits and clear the two opposite ones: KEY_NUM9 sets 0x40
		// and 0x20 and clears 2 and 4. Left and right clear each other; up and down do not.
		if (keyCode == KEY_NUM9) {
			keyMask = keyMask | 0x40 | 0x20;
			keyMask &= ~6;
		} else if (keyCode == KEY_NUM3) {
			keyMask = keyMask | 2 | 0x20;
			keyMask &= ~0x44;
		} else if (keyCode == KEY_NUM7) {
			keyMask = keyMask | 0x40 | 4;
			keyMask &= ~0x22;
		} else if (keyCode == KEY_NUM1) {
			keyMask = keyMask | 2 | 4;
			keyMask &= ~0x60;
		} else if (keyCode == KEY_NUM8 || gameAction == DOWN) {
			keyMask |= 0x40;
		} else if (keyCode == KEY_NUM2 || gameAction == UP) {
			keyMask |= 2;
		} else if (keyCode == KEY_NUM4 || gameAction == LEFT) {
			keyMask |= 4;
			keyMask &= ~0x20;
		} else if (keyCode == KEY_NUM6 || gameAction == RIGHT) {
			keyMask |= 0x20;
			keyMask &= ~4;
		} else if (keyCode == KEY_NUM5 || gameAction == FIRE) {
			keyMask += 256;
		}
		keyDown = true;
		updateKeyFlags(keyCode);
		switch (state) {
		case 3:
			// Row 0 is reachable only while a save exists. Without one and with 7 items, up from 1
			// wraps to 6 and down from 6 wraps to 1.
			if (upPressed) {
				if (selectedIndex > (hasSavedGame ? 0 : 1)) {
					selectedIndex--;
				} else {
					selectedIndex = mainMenuItems.size() - 1;
				}
				refresh();
				break;
			}
			if (downPressed) {
				selectedIndex = selectedIndex < mainMenuItems.size() - 1 ? selectedIndex + 1 : hasSavedGame ? 0 : 1;
				refresh();
				break;
			}
			if (firePressed) {
				// Row 0 restores the save; readGame leaves state 13 through startLevel, and the
				// following else-if chain matches nothing for 0.
				if (selectedIndex == 0) {
					loadGame();
				}
				if (selectedIndex == 1) {
					level = 0;
					newGame();
				} else if (selectedIndex == 2) {
					pictureIndex = 0;
					pictureImage = null;
					state = 20;
				} else if (selectedIndex == 3) {
					helpLines = null;
					System.gc();
					loadText("/ins.d");
					int rowHeight = lineHeight + 1;
					// Page size leaves room for the title row: lineHeight 12 gives rowHeight 13
					// and (128 - 26) / 13 - 1 = 6 lines.
					linesPerPage = (128 - (rowHeight << 1)) / rowHeight - 1;
					String text = textBuffer.toString();
					char[] chars = text.toCharArray();
					Vector lines = new Vector();
					int length = chars.length;
					int lineStart = 0;
					int lastBreak = 0;
					// wrap the help text into lines narrower than 102 pixels
					for (int n = 0; n < length; n++) {
						// At each space or newline: if the text since lineStart is under 102 px, a
						// newline closes the line and a space becomes the candidate break.
						// Otherwise the line ends at the last break, and n steps back on a newline
						// so it is tested again against the new line start.
						if (chars[n] == ' ' || chars[n] == '\n') {
							if (font.charsWidth(chars, lineStart, n - lineStart) < 102) {
								if (chars[n] == '\n') {
									lines.addElement(new String(chars, lineStart, n - lineStart));
									lastBreak = lineStart = n + 1;
								} else {
									lastBreak = n;
								}
							} else {
								lines.addElement(new String(chars, lineStart, lastBreak - lineStart));
								lineStart = lastBreak + 1;
								lastBreak = n;
								if (chars[n] == '\n') {
									n--;
								}
							}
						}
					}
					// The text after the last separator stays one line if it fits, else it is
					// split once at the last break.
					if (lineStart < length) {
						if (font.charsWidth(chars, lineStart, chars.length - lineStart) < 102) {
							lines.addElement(new String(chars, lineStart, length - lineStart));
						} else {
							lines.addElement(new String(chars, lineStart, lastBreak - lineStart));
							lines.addElement(new String(chars, lastBreak + 1, chars.length - lastBreak - 1));
						}
					}
					System.gc();
					helpLines = lines;
					// Rounds the page count up: 13 lines at 6 per page give 2 + 1 = 3 pages.
					helpPageCount = helpLines.size() / linesPerPage + (helpLines.size() % linesPerPage > 0 ? 1 : 0);
					helpPage = 0;
					state = 11;
				} else if (selectedIndex == 4) {
					state = 8;
				} else if (selectedIndex == 5) {
					// Hands the display to a new GameMenu and sets state 0 so this canvas does
					// nothing meanwhile.
					state = 0;
					createMenu();
					Display.getDisplay(GameMidlet.instance).setCurrent(menu);
					menu.activate();
					Thread.yield();
				} else if (selectedIndex == 6) {
					state = 0;
					GameMidlet.instance.destroyApp(true);
					GameMidlet.instance.notifyDestroyed();
					GameMidlet.instance = null;
				}
				// Schedules a tick only while this canvas still owns the screen.
				if (state != 0) {
					refresh();
				}
			}
			break;
		case 8:
		case 18:
			// Rows wrap in both directions; the same handler serves options opened from the main
			// menu (8) and from pause (18).
			if (upPressed) {
				if (optionIndex > 0) {
					optionIndex--;
				} else {
					optionIndex = 2;
				}
				refresh();
			}
			if (downPressed) {
				if (optionIndex < 2) {
					optionIndex++;
				} else {
					optionIndex = 0;
				}
				refresh();
			}
			// Right toggles vibration or sound, or raises volume by 5 up to 100. The vibration row
			// vibrates only when the toggle turns it on, and playSound is silent if sound is now
			// off.
			if (rightPressed) {
				if (optionIndex == 1) {
					soundOn = !soundOn;
					playSound(1);
				}
				if (optionIndex == 2) {
					if (volume < 100) {
						volume += 5;
					}
					playSound(1);
				}
				if (optionIndex == 0 && (vibraOn = !vibraOn)) {
					vibrate(200);
				}
				refresh();
			}
			// Left mirrors right but lowers volume, never below 0, and gives no vibration
			// feedback.
			if (leftPressed) {
				if (optionIndex == 1) {
					soundOn = !soundOn;
				}
				if (optionIndex == 2) {
					if (volume > 0) {
						volume -= 5;
					}
					playSound(1);
				}
				if (optionIndex == 0) {
					vibraOn = !vibraOn;
				}
				refresh();
			}
			// Fire toggles vibration or sound and leaves volume alone.
			if (firePressed) {
				if (optionIndex == 0 && (vibraOn = !vibraOn)) {
					vibrate(200);
				}
				if (optionIndex == 1) {
					soundOn = !soundOn;
				}
				refresh();
			}
			// Soft left drops the edits by rereading store "A"; soft right writes them. Both
			// return to the menu that opened the options.
			if (softLeftPressed) {
				loadSettings();
				if (state == 8) {
					selectedIndex = 4;
					showMainMenu();
				}
				if (state == 18) {
					showPauseMenu();
				}
				refresh();
			}
			if (softRightPressed) {
				saveSettings();
				if (state == 8) {
					selectedIndex = 4;
					showMainMenu();
				}
				if (state == 18) {
					showPauseMenu();
				}
			}
			break;
		case 11:
			if (downPressed) {
				// Paging stops at the first and last page; fire or soft left returns to the main
				// menu with Help selected.
				if (helpPage < helpPageCount - 1) {
					helpPage++;
					refresh();
				}
				break;
			}
			if (upPressed) {
				if (helpPage > 0) {
					helpPage--;
					refresh();
				}
				break;
			}
			if (!firePressed && !softLeftPressed) {
				break;
			}
			selectedIndex = 3;
			showMainMenu();
			refresh();
			break;
		case 17:
			// Pause rows: 0 resume, 1 restart from level 0, 2 options as state 18, 3 save and go
			// to the main menu.
			if (upPressed) {
				if (selectedIndex > 0) {
					selectedIndex--;
				} else {
					selectedIndex = pauseMenuItems.size() - 1;
				}
				refresh();
			}
			if (downPressed) {
				if (selectedIndex < pauseMenuItems.size() - 1) {
					selectedIndex++;
				} else {
					selectedIndex = 0;
				}
				refresh();
			}
			if (firePressed) {
				if (selectedIndex == 0) {
					state = 5;
					repaint();
					Display.getDisplay(GameMidlet.instance).callSerially(this);
				}
				if (selectedIndex == 1) {
					System.gc();
					level = 0;
					newGame();
					repaint();
					Display.getDisplay(GameMidlet.instance).callSerially(this);
				}
				if (selectedIndex == 2) {
					state = 18;
					repaint();
					Display.getDisplay(GameMidlet.instance).callSerially(this);
				}
				if (selectedIndex == 3) {
					saveGame();
					System.gc();
					showMainMenu();
					// Puts the cursor on Continue when the save exists, else on New game.
					selectedIndex = hasSavedGame ? 0 : 1;
				}
				refresh();
			}
			break;
		case 20:
			// Gallery paging is limited to unlocked pictures; dropping pictureImage makes paint
			// load the new one.
			if (leftPressed) {
				if (pictureIndex > 0) {
					pictureIndex--;
					pictureImage = null;
					refresh();
				}
				break;
			}
			if (rightPressed) {
				if (pictureIndex < unlockedPictures - 1) {
					pictureIndex++;
					pictureImage = null;
					refresh();
				}
				break;
			}
			if (!firePressed && !softLeftPressed) {
				break;
			}
			selectedIndex = 2;
			showMainMenu();
			refresh();
			break;
		default:
			break;
		}
		// Flags are recomputed because refresh in the first pass clears them, and states set there
		// are dispatched here with the same key.
		updateKeyFlags(keyCode);
		switch (state) {
		case 5:
			// Soft left during play opens the pause menu.
			if (!softLeftPressed) {
				break;
			}
			showPauseMenu();
			return;
		// With a picture, the first fire or soft right hides the message band and shows the
		// picture alone; the next press starts the next level.
		case 6:
			if (!softRightPressed && !firePressed) {
				break;
			}
			if (pictureImage != null && !pictureShown) {
				pictureShown = true;
				repaint();
				Display.getDisplay(GameMidlet.instance).callSerially(this);
				return;
			}
			startLevel();
			repaint();
			Display.getDisplay(GameMidlet.instance).callSerially(this);
			return;
		// After a lost life, fire rebuilds the current level with setupLevel, so walls, ball count
		// and enemies start over while score and lives carry on.
		case 12:
			if (firePressed) {
				setupLevel();
				state = 5;
				refresh();
				return;
			}
			break;
		case 13:
			if (firePressed) {
				state = 5;
				refresh();
				return;
			}
			break;
		case 15:
			// Soft right leads to the high-score GameMenu when the score qualifies, with a blank
			// entry inserted for it; otherwise the menu is dropped. showMainMenu still runs, so
			// this canvas is on its main menu when it is shown again.
			if (softRightPressed) {
				System.gc();
				createMenu();
				if (menu.isHighScore(score)) {
					if (menu.isHighScore(score)) {
						menu.selectTab(0);
						menu.insertScore(-1, menu.entries, "", score, true, false);
						menu.moveCursor(menu.slotX[menu.tab][menu.slot], menu.slotY[menu.tab][menu.slot], 0);
						menu.mode = 2;
					}
					Display.getDisplay(GameMidlet.instance).setCurrent(menu);
					menu.activate();
					Thread.yield();
				} else {
					menu = null;
					System.gc();
				}
				showMainMenu();
				selectedIndex = hasSavedGame ? 0 : 1;
			}
			break;
		default:
			break;
		}
	}

	protected final void keyReleased(int keyCode) {
		gameAction = 9999;
		if ((keyCode != -6) && (keyCode != -7)) {
			gameAction = getGameAction(keyCode);
		}
		// Releasing a diagonal key clears both of its direction bits.
		if (keyCode == KEY_NUM9) {
			keyMask &= ~0x60;
		} else if (keyCode == KEY_NUM3) {
			keyMask &= ~0x22;
		} else if (keyCode == KEY_NUM7) {
			keyMask &= ~0x44;
		} else if (keyCode == KEY_NUM1) {
			keyMask &= ~6;
		} else if (keyCode == KEY_NUM8 || gameAction == DOWN) {
			keyMask &= ~0x40;
		} else if (keyCode == KEY_NUM2 || gameAction == UP) {
			keyMask &= ~2;
		} else if (keyCode == KEY_NUM4 || gameAction == LEFT) {
			keyMask &= ~4;
		} else if (keyCode == KEY_NUM6 || gameAction == RIGHT) {
			keyMask &= ~0x20;
		} else if (keyCode == KEY_NUM5 || gameAction == FIRE) {
			keyMask &= ~0x100;
		}
		// With keyDown false every flag computed below reads false, except in the branch that sets
		// it back.
		keyDown = false;
		switch (state) {
		case 1:
		case 2:
		case 16:
			// On splash and loading screens the flags are computed as if the key were down, so
			// releasing fire sets splashTimer to 0 and ends the wait.
			keyDown = true;
			updateKeyFlags(keyCode);
			if (firePressed) {
				splashTimer = 0;
			}
			break;
		case 19:
			// Right soft key starts with sound off, left with sound on; either saves the choice,
			// enters splash state 1 and starts the tick loop through refresh.
			if (keyCode == -7) {
				soundOn = false;
				saveSettings();
				state = 1;
			}
			if (keyCode == -6) {
				soundOn = true;
				saveSettings();
				state = 1;
			}
			refresh();
			break;
		default:
			break;
		}
		updateKeyFlags(keyCode);
	}

	// Quicksort of the draw lists by depth, keeping all lists aligned
	private static void sortSprites(Sprite[] sprites, int[] xs, int[] ys, int[] depths, int[] frames, int low, int high) {
		// Partitions around the middle depth and swaps an entry in all five arrays at once.
		// Ascending depth means sprites whose depth lies lower on screen are drawn later and cover
		// those above; equal depths keep no set order.
		int left = low;
		int right = high;
		if (high > low) {
			int pivot = depths[(low + high) / 2];
			while (left <= right) {
				for (; left < high && depths[left] < pivot; left++) {}
				for (; right > low && depths[right] > pivot; right--) {}
				if (left <= right) {
					Sprite sprite = sprites[left];
					sprites[left] = sprites[right];
					sprites[right] = sprite;
					int tmp = xs[left];
					xs[left] = xs[right];
					xs[right] = tmp;
					tmp = ys[left];
					ys[left] = ys[right];
					ys[right] = tmp;
					tmp = depths[left];
					depths[left] = depths[right];
					depths[right] = tmp;
					tmp = frames[left];
					frames[left] = frames[right];
					frames[right] = tmp;
					left++;
					right--;
				}
			}
			if (low < right) {
				sortSprites(sprites, xs, ys, depths, frames, low, right);
			}
			if (left < high) {
				sortSprites(sprites, xs, ys, depths, frames, left, high);
			}
		}
	}

	final void drawSoftKey(Graphics paramGraphics, String label, boolean left)
	{
		// The box is 50 px wide at x 0 for the left key or x 78 for the right (128 - 50),
		// lineHeight + 2 tall on the bottom edge; clipping to the box first centres the label
		// inside it.
		int height = lineHeight + 2;
		int x = left ? 0 : 78;
		paramGraphics.setClip(0,0,128,128);
		paramGraphics.setColor(16750122);
		paramGraphics.fillRect(x,128 - height,50,height);
		paramGraphics.setClip(x,128 - height,50,height);
		paramGraphics.setColor(16777215);
		drawCentered(label.toLowerCase(),128 - height + 1,paramGraphics);
		paramGraphics.setColor(0);
		paramGraphics.drawRect(x,128 - height,49,height - 1);
	}

	private void drawBackKey(Graphics paramGraphics)
	{
		drawSoftKey(paramGraphics, loadString("18"), true);
	}

	private void drawMessage(Graphics paramGraphics,String text)
	{
		// Draws a full-width band centred vertically with the text lowercased and centred.
		paramGraphics.setClip(0,0,128,128);
		paramGraphics.setColor(16750122);
		paramGraphics.fillRect(0,(128 - lineHeight) / 2 - 1,128,lineHeight + 2);
		paramGraphics.setColor(16777215);
		drawCentered(text.toLowerCase(),(128 - lineHeight) / 2,paramGraphics);
		paramGraphics.setColor(0);
		paramGraphics.drawRect(0,(128 - lineHeight) / 2 - 1,127,lineHeight + 2);
	}

	private void drawBackground(Graphics paramGraphics)
	{
		// Also sets the menu margins that the other menu helpers read.
		menuMargin = 25;
		menuMarginTwice = menuMargin << 1;
		paramGraphics.setClip(0,0,128,128);
		paramGraphics.setColor(5979224);
		paramGraphics.fillRect(0,0,128,128);
		if (splashImage != null)
			paramGraphics.drawImage(splashImage,64,64,Graphics.HCENTER | Graphics.VCENTER);
	}

	private void drawTitle(Graphics paramGraphics,String title,int y,int x,int width)
	{
		paramGraphics.setClip(x,0,width,128);
		// The uppercased title sits between colons and is padded with 48 more so the colon row
		// runs past the width and is cut by the clip.
		textBuffer.setLength(0);
		textBuffer.append(":");
		textBuffer.append(title.toUpperCase());
		for (int n = 0; n < 48; n++) {
			textBuffer.append(":");
		}
		paramGraphics.setColor(9332597);
		paramGraphics.setFont(font);
		drawLeft(textBuffer.toString(),y + 1,paramGraphics);
	}

	private void drawMenuTitle(Graphics paramGraphics,String title,int y)
	{
		drawTitle(paramGraphics, title, y, menuMargin, 128 - menuMarginTwice);
	}

	private void drawMenuItem(Graphics paramGraphics, String text, int y, boolean selected)
	{
		// Selected rows get the highlight fill and white text, others the darker fill; text is
		// centred within the caller's clip.
		if (selected) {
			paramGraphics.setColor(16750122);
			paramGraphics.fillRect(menuMargin,y - 1,128 - menuMarginTwice, lineHeight + 1);
			paramGraphics.setColor(16777215);
		} else {
			paramGraphics.setColor(9332597);
			paramGraphics.fillRect(menuMargin,y - 1,128 - menuMarginTwice,lineHeight + 1);
			paramGraphics.setColor(15652318);
		}
		drawCentered(text.toLowerCase(),y,paramGraphics);
		paramGraphics.setColor(5979224);
		paramGraphics.drawRect(menuMargin,y - 1,128 - menuMarginTwice,lineHeight + 1);
	}

	private void drawOptionItem(Graphics paramGraphics,String name,String value,int y, boolean selected)
	{
		paramGraphics.setClip(menuMargin,0,128 - menuMarginTwice,128);
		paramGraphics.setColor(15652318);
		if (selected) {
			paramGraphics.setColor(16750122);
			paramGraphics.fillRect(menuMargin,y - 1,128 - menuMarginTwice,lineHeight + 1);
			paramGraphics.setColor(16777215);
		}
		drawLeft(name.toLowerCase(),y,paramGraphics);
		paramGraphics.setClip(menuMargin,0,128 - menuMarginTwice,128);
		drawRight(value.toLowerCase(),y,paramGraphics);
		paramGraphics.setColor(5979224);
		paramGraphics.drawRect(menuMargin,y - 1,128 - menuMarginTwice, lineHeight + 1);
		paramGraphics.setColor(15652318);
	}

	private void drawOptions(Graphics paramGraphics)
	{
		int rowHeight = lineHeight + 1;
		drawBackKey(paramGraphics);
		drawSoftKey(paramGraphics, loadString("17"), false);
		paramGraphics.setClip(menuMargin,0,128 - menuMargin,128);
		// The box has four rows: title, vibration, sound, volume.
		int boxHeight = 4 * rowHeight;
		int top = (128 - boxHeight) / 2;
		paramGraphics.setColor(0);
		paramGraphics.fillRect(menuMargin,top,128 - menuMarginTwice + 4,boxHeight + 4);
		paramGraphics.setColor(9332597);
		paramGraphics.fillRect(menuMargin,top,128 - menuMarginTwice,boxHeight);
		paramGraphics.setColor(5979224);
		paramGraphics.fillRect(menuMargin,top,128 - menuMarginTwice,rowHeight);
		drawMenuTitle(paramGraphics, loadString("5"), top);
		int y = top + rowHeight;
		paramGraphics.setColor(61440);
		// A row counts as selected when its y lies in [selectedY, selectedY + rowHeight]. With
		// first row 40, rowHeight 13 and optionIndex 1, selectedY is 52, so only the row at 53
		// qualifies.
		int selectedY = y + optionIndex * rowHeight - 1;
		paramGraphics.setColor(15652318);
		drawOptionItem(paramGraphics, loadString("12"), vibraOn ? loadString("19") : loadString("20"), y, y >= selectedY && y <= selectedY + rowHeight);
		y += rowHeight;
		drawOptionItem(paramGraphics, loadString("15"), soundOn ? loadString("19") : loadString("20"), y, y >= selectedY && y <= selectedY + rowHeight);
		y += rowHeight;
		drawOptionItem(paramGraphics, loadString("16"), new StringBuffer().append(volume).append("%").toString(), y, y >= selectedY && y <= selectedY + rowHeight);
		paramGraphics.setClip(0,0,128,128);
		paramGraphics.setColor(0);
		paramGraphics.drawRect(menuMargin,top,128 - menuMarginTwice + 4,boxHeight + 4);
	}

	private void addSprite(Sprite sprite, int x, int y, int depth, int frame)
	{
		// Each list takes its own first free slot, null or -1979, so the five stay aligned only
		// because drawGame empties all of them together before filling; when full, the entry is
		// lost.
		for (int n = 0; n < drawSprites.length; n++) {
			if (drawSprites[n] == null) {
				drawSprites[n] = sprite;
				break;
			}
		}
		addValue(drawX, x);
		addValue(drawY, y);
		addValue(drawDepth, depth);
		addValue(drawFrame, frame);
	}

	private void drawGame(Graphics paramGraphics)
	{
		// Empties the draw lists each frame, redraws the HUD only when dirty, then fills the field
		// and queues sprites so they can be sorted by depth.
		for (int n = 0; n < drawSprites.length; n++) {
			drawSprites[n] = null;
		}
		clear(drawX);
		clear(drawY);
		clear(drawDepth);
		clear(drawFrame);
		int digitY = (hudHeight - digitHeight) / 2;
		if (hudDirty) {
			paramGraphics.setClip(0,0,128,hudHeight);
			paramGraphics.setColor(16750122);
			paramGraphics.fillRect(0,0,128,hudHeight);
			paramGraphics.setColor(12345092);
			paramGraphics.fillRect(0,0,128,1);
			paramGraphics.fillRect(0,hudHeight - 1,128,1);
			paramGraphics.setColor(217964405);
			paramGraphics.fillRect(0,1,128,1);
			// Life icons run from the left edge, lifeIconWidth + 1 apart.
			for (int n = 0; n < lives; n++) {
				paramGraphics.drawImage(frameImages[7],lifeIconWidth / 2 + n * (lifeIconWidth + 1),hudHeight / 2,Graphics.HCENTER | Graphics.VCENTER);
			}
			// The ball count starts 9 digit widths from the right edge with its icon to the left,
			// padded to two digits so 5 shows as 05.
			int ballsTextX = 128 - 9 * digitWidth;
			paramGraphics.drawImage(frameImages[8],ballsTextX - ballIconWidth,hudHeight / 2,Graphics.HCENTER | Graphics.VCENTER);
			textBuffer.setLength(0);
			textBuffer.append(ballsLeft);
			int length;
			if ((length = textBuffer.length()) < 2) {
				int pad = 2 - length;
				while (--pad >= 0) {
					textBuffer.insert(0, 0);
				}
			}
			drawNumber(textBuffer.toString(),ballsTextX,digitY,paramGraphics);
			textBuffer.setLength(0);
			textBuffer.append(score);
			// Score is right-aligned with one digit of margin: a 3-digit score starts at 128 - 4 *
			// digitWidth.
			int scoreX = 128 - (textBuffer.length() + 1) * digitWidth;
			drawNumber(textBuffer.toString(),scoreX,digitY,paramGraphics);
			hudDirty = false;
		}
		if (powerTimer > 0) {
			// power-up time bar along the top edge
			paramGraphics.setColor(3026478);
			paramGraphics.fillRect(0,0,128,1);
			paramGraphics.setColor(4259648);
			// Fixed-point powerTimer * 128 / 200: at 200 ticks, (200 << 16) / 51200 = 256, then <<
			// 15 and >> 16 give 128 px; at 100 ticks the bar is 64.
			paramGraphics.fillRect(0,0,(powerTimer << 8 << 8) / 51200 << 15 >> 8 >> 8,1);
		}
		paramGraphics.setClip(0,hudHeight,128,128);
		paramGraphics.setColor(6048361);
		paramGraphics.fillRect(0,hudHeight,128,128);
		for (int n = 29; n >= 0; n--) {
			if (wallX[n] != -1979) {
				addSprite(wallSprite, wallX[n], wallY[n], wallY[n] + wallSize, 0);
			}
		}
		// Particles are painted straight away, so they always end up beneath every queued sprite.
		for (int n = 0; n < particleX.length; n++) {
			if (particleX[n] != -1979) {
				paramGraphics.setColor(particleColor[n]);
				int half = particleSize[n] / 2;
				paramGraphics.fillRect(particleX[n] - half,particleY[n] - half,particleSize[n],particleSize[n]);
			}
		}
		if (bonusX != -1979) {
			addSprite(bonusSprite, bonusX - bonusHalfWidth, bonusY - bonusHalfHeight, bonusY + bonusHalfHeight, bonusSprite.frame);
		}
		addSprite(ballSprite, ballX - ballHalfWidth, ballY - ballHalfHeight, ballY + ballHalfHeight, ballSprite.frame);
		addSprite(playerSprite, playerX - playerHalfWidth, playerY - playerHalfHeight, playerY + (playerThirdHeight << 1), playerSprite.frame);
		int last = enemyX.length - 1;
		int enemyFrame = 0;
		// Enemy frame shows the power: type 1 frame 1, type 2 frame 2; in the last 50 ticks,
		// powerTimer parity makes type 1 alternate 0 and 1 and type 2 alternate 0 and 2.
		if (powerTimer > 0) {
			if (powerType == 1) {
				enemyFrame = 1;
				if (powerTimer <= 50) {
					enemyFrame = powerTimer % 2;
				}
			}
			if (powerType == 2) {
				enemyFrame = 2;
				if (powerTimer <= 50 && (enemyFrame = powerTimer % 2) == 1) {
					enemyFrame = 2;
				}
			}
		}
		for (int n = last; n >= 0; n--) {
			if (enemyX[n] != -1979) {
				addSprite(enemySprite, enemyX[n] - enemyHalfWidth, enemyY[n] - enemyHalfHeight, enemyY[n] + enemyHeight, enemyFrame);
			}
		}
		// Entries are contiguous from index 0, so count - 1 is the last occupied index.
		sortSprites(drawSprites, drawX, drawY, drawDepth, drawFrame, 0, countNonNull(drawSprites) - 1);
		int count = countNonNull(drawSprites);
		for (int n = 0; n < count; n++) {
			// find the n-th occupied slot
			Sprite sprite = null;
			int found = 0;
			for (int slot = 0; slot < drawSprites.length; slot++) {
				if (drawSprites[slot] != null) {
					if (found == n) {
						sprite = drawSprites[slot];
						break;
					}
					found++;
				}
			}
			sprite.x = getValue(drawX, n);
			sprite.y = getValue(drawY, n);
			sprite.frame = getValue(drawFrame, n);
			int clipX = sprite.x;
			int clipY = sprite.y;
			int cutX = 0;
			int cutY = 0;
			// The clip trims any part left of x 0 or above y 10.
			if (clipX < 0) {
				cutX = -clipX;
				clipX = 0;
			}
			if (clipY < 10) {
				cutY = 10 - clipY;
				clipY = 10;
			}
			paramGraphics.setClip(clipX, clipY, sprite.frameWidth - cutX, sprite.frameHeight - cutY);
			// The whole sheet is offset so frame (frame % columns, frame / columns) lands under
			// the clip: player frame 21 on an 8-column sheet is column 5, row 2.
			paramGraphics.drawImage(sprite.image, sprite.x - sprite.frame % sprite.columns * sprite.frameWidth, sprite.y - sprite.frame / sprite.columns * sprite.frameHeight, Graphics.TOP | Graphics.LEFT);
		}
	}

	public final void paint(Graphics paramGraphics)
	{
		paramGraphics.setFont(font);
		// Three switches in turn: screens drawn over the game, menu screens, then splash, loading
		// and prompt. A state named in none of them paints nothing.
		switch (state)
		{
		case 5:
		case 17:
		case 18:
			drawGame(paramGraphics);
			break;
		case 6:
			paramGraphics.setClip(0,0,128,128);
			paramGraphics.setColor(0);
			paramGraphics.fillRect(0,0,128,128);
			if (pictureImage != null) {
				paramGraphics.drawImage(pictureImage,0,0,Graphics.TOP | Graphics.LEFT);
			} else {
				drawGame(paramGraphics);
			}
			// The message band shows until the first key press; level 8 uses its own text, and a
			// gained life adds a row below.
			if (!pictureShown) {
				paramGraphics.setColor(7829367);
				paramGraphics.fillRect(0,(128 - lineHeight) / 2 - 1,128,lineHeight + 2);
				paramGraphics.setColor(15652318);
				if (level == 8) {
					drawMessage(paramGraphics, loadString("29"));
				} else {
					drawMessage(paramGraphics, loadString("27"));
				}
				if (lifeGained) {
					drawMenuItem(paramGraphics, loadString("39"), 64 + lineHeight + 5, false);
				}
			}
			paramGraphics.setColor(15652318);
			break;
		case 12:
			drawGame(paramGraphics);
			drawMessage(paramGraphics, loadString("34"));
			break;
		case 13:
			drawGame(paramGraphics);
			drawMessage(paramGraphics, loadString("24"));
			break;
		case 15:
			drawGame(paramGraphics);
			paramGraphics.setClip(0,0,128,128);
			drawMessage(paramGraphics, loadString("28"));
			textBuffer.setLength(0);
			textBuffer.append(loadString("4"));
			drawSoftKey(paramGraphics, textBuffer.toString().toLowerCase(), false);
			break;
		default:
			break;
		}
		switch (state)
		{
		case 3:
		{
			drawBackground(paramGraphics);
			int size = mainMenuItems.size();
			int rowHeight = lineHeight + 1;
			// Title row plus items, minus the hidden Continue row: 7 items, rowHeight 13 and no
			// save give 91 px, so top = (128 - 91) / 2 = 18.
			int boxHeight = size * rowHeight + rowHeight - (hasSavedGame ? 0 : rowHeight);
			int top = (128 - boxHeight) / 2;
			paramGraphics.setColor(0);
			paramGraphics.fillRect(menuMargin,top,128 - menuMarginTwice + 4,boxHeight + 4);
			paramGraphics.setColor(9332597);
			paramGraphics.fillRect(menuMargin,top,128 - menuMarginTwice,boxHeight);
			paramGraphics.setColor(5979224);
			paramGraphics.fillRect(menuMargin,top,128 - menuMarginTwice,rowHeight);
			drawMenuTitle(paramGraphics, loadString("1"), top);
			int y = top + rowHeight;
			paramGraphics.setClip(0,0,128,128);
			for (int n = 0; n < size; n++) {
				// Without a save row 0 is skipped and the following rows move up.
				if (n >= (hasSavedGame ? 0 : 1)) {
					drawMenuItem(paramGraphics, mainMenuItems.elementAt(n).toString(), y + 1, n == selectedIndex);
					y += rowHeight;
				}
			}
			paramGraphics.setClip(0,0,128,128);
			paramGraphics.setColor(0);
			paramGraphics.drawRect(menuMargin,top,128 - menuMarginTwice + 4,boxHeight + 4);
			break;
		}
		case 8:
			drawBackground(paramGraphics);
			drawOptions(paramGraphics);
			break;
		case 11:
		{
			drawBackground(paramGraphics);
			int first = helpPage * linesPerPage;
			int size = helpLines.size();
			int rowHeight = lineHeight + 1;
			int boxHeight = (linesPerPage + 1) * rowHeight + 2;
			int remaining;
			// The last page shrinks the box to the lines it holds plus the title.
			if ((remaining = size - first) < linesPerPage) {
				boxHeight = (remaining + 1) * rowHeight;
			}
			paramGraphics.setClip(0,0,128,128);
			paramGraphics.setColor(0);
			paramGraphics.fillRect(10,5,112,boxHeight + 4);
			paramGraphics.setColor(9332597);
			paramGraphics.fillRect(10,5,108,boxHeight);
			paramGraphics.setColor(5979224);
			paramGraphics.fillRect(10,5,108,rowHeight);
			drawTitle(paramGraphics, loadString("6"), 5, 10, 108);
			paramGraphics.setClip(0,0,128,128);
			paramGraphics.setColor(15652318);
			for (int n = first; n < size && n < first + linesPerPage; n++) {
				drawCentered((String) helpLines.elementAt(n), 5 + rowHeight + (n - first) * rowHeight, paramGraphics);
			}
			paramGraphics.setClip(0,0,128,128);
			paramGraphics.setColor(0);
			paramGraphics.drawRect(10,5,112,boxHeight + 4);
			drawBackKey(paramGraphics);
			if (helpPageCount > 1) {
				textBuffer.setLength(0);
				textBuffer.append(helpPage + 1);
				textBuffer.append("/");
				textBuffer.append(helpPageCount);
				drawSoftKey(paramGraphics, textBuffer.toString(), false);
			}
			break;
		}
		case 17:
		{
			// One extra row holds the title above the items.
			int rows = pauseMenuItems.size() + 1;
			int rowHeight = lineHeight + 1;
			int top = (128 - rows * rowHeight) / 2;
			paramGraphics.setClip(0,0,128,128);
			paramGraphics.setColor(0);
			paramGraphics.fillRect(menuMargin,top,128 - menuMarginTwice + 4,rows * rowHeight + 4);
			paramGraphics.setColor(9332597);
			paramGraphics.fillRect(menuMargin,top,128 - menuMarginTwice,rows * rowHeight);
			paramGraphics.setColor(5979224);
			paramGraphics.fillRect(menuMargin,top,128 - menuMarginTwice,rowHeight);
			drawMenuTitle(paramGraphics, loadString("2"), top);
			int y = top + rowHeight;
			for (int n = 0; n < rows - 1; n++) {
				drawMenuItem(paramGraphics, pauseMenuItems.elementAt(n).toString(), y, n == selectedIndex);
				y += rowHeight;
			}
			paramGraphics.setClip(0,0,128,128);
			paramGraphics.setColor(0);
			paramGraphics.drawRect(menuMargin,top,128 - menuMarginTwice + 4,rows * rowHeight + 4);
			break;
		}
		case 18:
			drawOptions(paramGraphics);
			break;
		case 20:
			paramGraphics.setClip(0,0,128,128);
			paramGraphics.setColor(9332597);
			paramGraphics.fillRect(0,0,128,128);
			if (unlockedPictures > 0) {
				// Loads /b<index>.jpg only when pictureImage is null, which paging sets, so each
				// picture is read once per view.
				if (pictureImage == null) {
					try {
						pictureImage = Image.createImage(new StringBuffer().append("/b").append(pictureIndex).append(".jpg")
								.toString());
					} catch (Exception e) {
					}
				}
				paramGraphics.drawImage(pictureImage,0,0,Graphics.TOP | Graphics.LEFT);
				textBuffer.setLength(0);
				textBuffer.append(pictureIndex + 1);
				textBuffer.append("/");
				textBuffer.append(unlockedPictures);
				paramGraphics.setColor(5592405);
				paramGraphics.fillRect(0,128 - lineHeight - 2,font.stringWidth(textBuffer.toString()) + 4,lineHeight + 2);
				paramGraphics.setColor(16777215);
				drawSoftKey(paramGraphics, textBuffer.toString(), false);
			} else {
				drawMessage(paramGraphics, loadString("23"));
			}
			drawBackKey(paramGraphics);
			break;
		default:
			break;
		}
		switch (state)
		{
		case 1:
		case 2:
			paramGraphics.setColor(0);
			paramGraphics.fillRect(0,0,128,128);
			if (splashImage != null) {
				paramGraphics.drawImage(splashImage,64,64,Graphics.HCENTER | Graphics.VCENTER);
				return;
			}
			break;
		case 16:
			paramGraphics.setColor(6488113);
			paramGraphics.fillRect(0,0,128,128);
			if (splashImage != null) {
				paramGraphics.drawImage(splashImage,64,64,Graphics.HCENTER | Graphics.VCENTER);
			}
			// Shown while loadProgress < loadTotal - 1.
			if (loadTotal > 0 && loadProgress < loadTotal - 1) {
				paramGraphics.setColor(5979224);
				paramGraphics.fillRect(0,128 - lineHeight - 2,128,lineHeight + 2);
				// Fixed-point progress * 128 / (total - 1): progress 4 of 9 gives (4 << 16) / 2048
				// = 128, then << 15 and >> 16 give 64 px.
				int barWidth = (loadProgress << 8 << 8) / (loadTotal - 1 << 8) << 15 >> 8 >> 8;
				paramGraphics.setColor(16750122);
				paramGraphics.fillRect(0,128 - lineHeight - 2,barWidth,lineHeight + 2);
				paramGraphics.setColor(15652318);
				// The label is drawn twice, the second time clipped to the bar in white, so the
				// part over the bar changes colour.
				drawCenteredOnCanvas(loadString("3"), 128 - lineHeight - 1, paramGraphics, this);
				paramGraphics.setClip(0,0,barWidth,128);
				paramGraphics.setColor(16777215);
				drawCenteredOnCanvas(loadString("3"), 128 - lineHeight - 1, paramGraphics, this);
				paramGraphics.setColor(0);
				paramGraphics.drawRect(0,128 - lineHeight - 2,128,lineHeight + 2);
			}
			break;
		case 19:
			paramGraphics.setColor(0);
			paramGraphics.fillRect(0,0,128,128);
			paramGraphics.setColor(15652318);
			drawCentered(loadString("30"), (128 - lineHeight) / 2, paramGraphics);
			textBuffer.setLength(0);
			textBuffer.append(loadString("31"));
			drawLeft(textBuffer.toString(), 128 - lineHeight - 1, paramGraphics);
			textBuffer.setLength(0);
			textBuffer.append(loadString("32"));
			drawRight(textBuffer.toString(), 128 - lineHeight - 1, paramGraphics);
			return;
		default:
			break;
		}
	}

	private static void defaultSettings()
	{
		soundOn = true;
		volume = 25;
		vibraOn = true;
	}

	private void loadSettings()
	{
		// Reads unlockedPictures, sound, volume and vibration from the first record of store "A".
		// Any failure, such as a missing store, applies defaults and makes sure the store holds a
		// record.
		int loaded = 1;
		try {
			RecordEnumeration localRecordEnumeration = (settingsStore = RecordStore.openRecordStore("A", false))
					.enumerateRecords(null, null, false);
			int recordId = localRecordEnumeration.nextRecordId();
			byte[] record = settingsStore.getRecord(recordId);
			DataInputStream localDataInputStream = new DataInputStream(new ByteArrayInputStream(record));
			unlockedPictures = localDataInputStream.readInt();
			soundOn = localDataInputStream.readBoolean();
			volume = localDataInputStream.readByte();
			vibraOn = localDataInputStream.readBoolean();
			settingsStore.closeRecordStore();
		} catch (Exception localException) {
			loaded = 0;
			if (settingsStore != null) {
				try {
					settingsStore.closeRecordStore();
				} catch (Exception localException2) {
				}
			}
		}
		if (loaded == 0) {
			defaultSettings();
			try {
				// In a new store the first added record gets ID 1, the ID saveSettings overwrites.
				if ((settingsStore = RecordStore.openRecordStore("A", true)).getNumRecords() == 0) {
					ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
					DataOutputStream localDataOutputStream = new DataOutputStream(localByteArrayOutputStream);
					localDataOutputStream.writeBoolean(soundOn);
					localDataOutputStream.writeByte(volume);
					localDataOutputStream.writeBoolean(vibraOn);
					settingsStore.addRecord(localByteArrayOutputStream.toByteArray(), 0, localByteArrayOutputStream.toByteArray().length);
				}
				settingsStore.closeRecordStore();
			} catch (Exception localException) {
			}
		}
	}

	private static void saveSettings()
	{
		// Field order must match what loadSettings reads; any exception is swallowed.
		try {
			settingsStore = RecordStore.openRecordStore("A", false);
			ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
			DataOutputStream localDataOutputStream = new DataOutputStream(localByteArrayOutputStream);
			localDataOutputStream.writeInt(unlockedPictures);
			localDataOutputStream.writeBoolean(soundOn);
			localDataOutputStream.writeByte(volume);
			localDataOutputStream.writeBoolean(vibraOn);
			settingsStore.setRecord(1, localByteArrayOutputStream.toByteArray(), 0, localByteArrayOutputStream.toByteArray().length);
			settingsStore.closeRecordStore();
		} catch (Exception localException) {
		}
	}

	private static void writeGame(DataOutputStream paramDataOutputStream) throws IOException
	{
		// The field order here is the contract with readGame. Enemies are written compacted: their
		// count, then four ints per live enemy.
		paramDataOutputStream.writeInt(level);
		paramDataOutputStream.writeInt(ballsLeft);
		paramDataOutputStream.writeInt(playerX);
		paramDataOutputStream.writeInt(playerY);
		paramDataOutputStream.writeInt(lives);
		paramDataOutputStream.writeInt(score);
		paramDataOutputStream.writeInt(powerType);
		paramDataOutputStream.writeInt(powerTimer);
		paramDataOutputStream.writeInt(ballX);
		paramDataOutputStream.writeInt(ballY);
		paramDataOutputStream.writeInt(bonusX);
		paramDataOutputStream.writeInt(bonusY);
		paramDataOutputStream.writeInt(bonusType);
		paramDataOutputStream.writeInt(bonusState);
		paramDataOutputStream.writeInt(bonusDelay);
		paramDataOutputStream.writeUTF(saveTag);
		int count = 0;
		for (int n = 0; n < enemyX.length; n++) {
			if (enemyX[n] != -1979) {
				count++;
			}
		}
		paramDataOutputStream.writeInt(count);
		for (int n = 0; n < 100; n++) {
			if (enemyX[n] != -1979) {
				paramDataOutputStream.writeInt(enemyX[n]);
				paramDataOutputStream.writeInt(enemyY[n]);
				paramDataOutputStream.writeInt(enemyDir[n]);
				paramDataOutputStream.writeInt(enemySpeed[n]);
			}
		}
	}

	private void saveGame()
	{
		// Deleting the store first leaves at most one record, the one loadGame reads; a failed
		// write deletes the partial store.
		deleteSave();
		try 
		{
			saveStore = RecordStore.openRecordStore("C",true);
			ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
			writeGame(new DataOutputStream(localByteArrayOutputStream));
			saveStore.addRecord(localByteArrayOutputStream.toByteArray(),0,localByteArrayOutputStream.toByteArray().length);
			saveStore.closeRecordStore();
		} 
		catch (Exception localException){
			deleteSave();
		} finally 
		{
			if (saveStore != null) {
				try {
					saveStore.closeRecordStore();
				}catch (Exception localException3) {
				}
			}
		}
	}

	private static void deleteSave()
	{
		try {
			RecordStore.deleteRecordStore("C");
		} catch (Exception localException){
		}
	}

	private void readGame(DataInputStream paramDataInputStream) throws IOException
	{
		// startLevel runs first to rebuild the walls of the saved level, reset entities and set
		// state 13; the saved values then overwrite it. Hit boxes are re-derived from positions
		// because they are not saved.
		level = paramDataInputStream.readInt();
		startLevel();
		ballsLeft = paramDataInputStream.readInt();
		playerX = paramDataInputStream.readInt();
		playerY = paramDataInputStream.readInt();
		setPlayerBox(playerX, playerY);
		lives = paramDataInputStream.readInt();
		score = paramDataInputStream.readInt();
		powerType = paramDataInputStream.readInt();
		powerTimer = paramDataInputStream.readInt();
		ballX = paramDataInputStream.readInt();
		ballY = paramDataInputStream.readInt();
		setBallBox(ballX, ballY);
		bonusX = paramDataInputStream.readInt();
		bonusY = paramDataInputStream.readInt();
		bonusType = paramDataInputStream.readInt();
		bonusState = paramDataInputStream.readInt();
		bonusDelay = paramDataInputStream.readInt();
		setBonusBox(bonusX, bonusY);
		saveTag = paramDataInputStream.readUTF();
		// Live enemies come back in slots 0 to count - 1 after all slots are marked free.
		clear(enemyX);
		int count = paramDataInputStream.readInt();
		for (int n = 0; n < count; n++) {
			enemyX[n] = paramDataInputStream.readInt();
			enemyY[n] = paramDataInputStream.readInt();
			enemyDir[n] = paramDataInputStream.readInt();
			enemySpeed[n] = paramDataInputStream.readInt();
		}
	}

	private void loadGame()
	{
		System.gc();
		// Any failure leaves the game in whatever state readGame had reached.
		try {
			RecordEnumeration localRecordEnumeration = (saveStore = RecordStore.openRecordStore("C", false))
					.enumerateRecords(null, null, false);
			int recordId = localRecordEnumeration.nextRecordId();
			byte[] record = saveStore.getRecord(recordId);
			readGame(new DataInputStream(new ByteArrayInputStream(record)));
			saveStore.closeRecordStore();
		} catch (Exception localException) {
		} finally {
			if (saveStore != null) {
				try {
					saveStore.closeRecordStore();
				} catch (Exception localException2) {
				}
			}
		}
	}

	private static boolean hasSave()
	{
		boolean found;
		// True only if "C" opens and enumerates a record; the store is closed and the field nulled
		// on every path.
		try {
			found = (saveStore = RecordStore.openRecordStore("C", false)).enumerateRecords(null, null, false)
					.numRecords() > 0;
			saveStore.closeRecordStore();
			saveStore = null;
			System.gc();
		} catch (Exception localException) {
			found = false;
		}
		if (saveStore != null) {
			try {
				saveStore.closeRecordStore();
			} catch (Exception localException2) {
			}
		}
		saveStore = null;
		System.gc();
		return found;
	}

	private static void updateParticles()
	{
		// A particle is freed on the tick after its life reaches 0. Position moves by velocity /
		// 10, truncated, then velocity grows by 1 in its own direction: vx 24 moves 2 px per tick
		// until it reaches 30 and moves 3.
		for (int n = 0; n < particleX.length; n++) {
			if (particleX[n] != -1979) {
				if (particleLife[n] <= 0) {
					particleX[n] = -1979;
				} else {
					particleLife[n]--;
					particleX[n] += particleVx[n] / 10;
					particleY[n] += particleVy[n] / 10;
					particleVx[n] += particleAx[n];
					particleVy[n] += particleAy[n];
				}
			}
		}
	}

	private static void spawnParticles(int x, int y, int color, int strength)
	{
		// Six particles go into free slots, and extras are dropped when none are free. randomStep
		// gives -3 to 3, times 8 gives -24 to 24; acceleration follows the velocity's sign, a zero
		// velocity getting -1. Life is 5 to 9 ticks.
		for (int i = 5; i >= 0; i--) {
			int vx = randomStep(4) << 3;
			int vy = randomStep(4) << 3;
			int ay = vy <= 0 ? -1 : 1;
			int ax = vx <= 0 ? -1 : 1;
			for (int n = 0; n < particleX.length; n++) {
				if (particleX[n] != -1979) {
					continue;
				}
				particleX[n] = x;
				particleY[n] = y;
				particleVx[n] = vx;
				particleVy[n] = vy;
				particleAx[n] = ax;
				particleAy[n] = ay;
				particleSize[n] = 2;
				particleColor[n] = color;
				particleLife[n] = 5 + randomInt(5);
				break;
			}
		}
	}

	private static Image loadImage(String name)
	{
		// Returns null when the image cannot be created; gc runs before and after to free memory
		// around the load.
		Image image = null;
		System.gc();
		try {
			image = Image.createImage(name);
		} catch (Throwable localThrowable) {
		}
		System.gc();
		return image;
	}

	private static Sprite createSprite(Image image, int columns, int rows)
	{
		Sprite sprite;
		// Frame size is the image size divided by the grid; a null image throws inside the try and
		// yields a null sprite.
		try {
			int frameWidth = image.getWidth() / columns;
			int frameHeight = image.getHeight() / rows;
			sprite = new Sprite(image, frameWidth, frameHeight);
		} catch (Exception localException) {
			sprite = null;
		}
		return sprite;
	}

	// Reads a text resource into textBuffer, decoded as UTF-8
	private boolean loadText(String name)
	{
		// The reader's chars are collected, turned back into bytes with the default encoding and
		// decoded as UTF-8, and the result replaces the buffer. Returns false when reading failed.
		boolean loaded = false;
		textBuffer.setLength(0);
		InputStream localInputStream = null;
		try {
			localInputStream = getClass().getResourceAsStream(name);
			InputStreamReader localInputStreamReader = new InputStreamReader(localInputStream);
			for (int c = localInputStreamReader.read(); c != -1; c = localInputStreamReader.read()) {
				textBuffer.append((char) c);
			}
			loaded = true;
			System.gc();
		} catch (Exception localException) {
		} finally {
			if (localInputStream != null) {
				try {
					localInputStream.close();
				} catch (Exception localException2) {
				}
			}
		}
		String text = decodeUtf8(textBuffer.toString().getBytes());
		textBuffer.setLength(0);
		textBuffer.append(text);
		System.gc();
		return loaded;
	}

	private static int randomStep(int range)
	{
		// The remainder keeps the sign of nextInt, so the result lies in -3 to 3.
		return random.nextInt() % 4;
	}

	private static int randomInt(int range)
	{
		// Math.abs of the remainder gives 0 to range - 1.
		return Math.abs(random.nextInt() % range);
	}

	private void playSound(int id)
	{
		// Does nothing while sound is off. The previous Sound is stopped and released before a new
		// one is made, so only one tune plays.
		if (!soundOn) {
			return;
		}
		byte[] tune = id == 0 ? ballTune : id == 1 ? bonusTune : null;
		try {
			if (sound != null) {
				sound.stop();
				sound.release();
				sound = null;
			}
			sound = new Sound(tune, 1);
			sound.init(tune, 1);
			// Integer gain: volume 25 gives 2 * 25 = 50, volume 100 gives 250.
			sound.setGain(volume / 10 * 25);
			sound.play(1);
		} catch (Exception localException) {
		}
	}

	private static void vibrate(int duration)
	{
		if (vibraOn) {
			try
			{
				DeviceControl.startVibra(100,duration);
			}
			catch(Exception localException)
			{
			}
		}
	}

	private void createMenu()
	{
		// List height is 86 px rounded down to whole rows: lineHeight 12 gives 84, centred at (128
		// - 84) / 2 = 22.
		int listHeight = 86 / lineHeight * lineHeight;
		menu = new GameMenu("69balls", this, font, -6, -7, 1, 5, (128 - listHeight) / 2, 118, listHeight);
		menu.setHeaderHeight(3 * font.getHeight());
		menu.listX += 5;
		menu.listWidth -= 10;
		menu.textX += 5;
		menu.textWidth -= 10;
		menu.setListTop(menu.top + 6 + font.getHeight());
		menu.textColor = 16777215;
		menu.selectedTextColor = 16777215;
		menu.inputX = 10;
		menu.inputY = 64 + 2 * font.getHeight();
		menu.inputWidth = 108;
		menu.inputColor = 6574682;
	}

	public final void drawMenuBackground(Graphics paramGraphics)
	{
		// Draws a framed box around the menu's frame fields, with a title row just above frameY.
		drawBackground(paramGraphics);
		int rowHeight = lineHeight + 1;
		int top = menu.frameY - rowHeight;
		paramGraphics.setClip(0,0,128,128);
		paramGraphics.setColor(0);
		paramGraphics.fillRect(menu.frameX,top,menu.frameWidth + 4,menu.frameHeight + rowHeight + 4);
		paramGraphics.setColor(9332597);
		paramGraphics.fillRect(menu.frameX,top,menu.frameWidth,menu.frameHeight + rowHeight);
		paramGraphics.setColor(5979224);
		paramGraphics.fillRect(menu.frameX,top,menu.frameWidth,rowHeight);
		drawTitle(paramGraphics, getString("8"), top, menu.frameX, menu.frameWidth);
		paramGraphics.setColor(16777215);
	}

	public final void drawFrame(Graphics paramGraphics, int x, int y, int width, int height)
	{
		paramGraphics.setColor(6574682);
		paramGraphics.fillRect(x + 2,y + 2,width - 3,height - 3);
		paramGraphics.setColor(16777215);
		paramGraphics.drawRect(x + 1,y + 1,width - 2,height - 2);
		paramGraphics.setColor(16777215);
	}

	public final void drawRow(Graphics paramGraphics, int x, int y, int width, int height, boolean highlighted, boolean selected)
	{
		if (selected) {
			paramGraphics.setColor(16750122);
		} else if (highlighted) {
			paramGraphics.setColor(6574682);
		} else {
			paramGraphics.setColor(9332597);
		}
		paramGraphics.fillRect(x,y,width,height);
		paramGraphics.setColor(0);
		paramGraphics.fillRect(x,y + height - 1,width,1);
		paramGraphics.setColor(16777215);
	}

	public final String getMenuText(int id)
	{
		// Ids 0 to 12 map to fixed string keys through the cache; any other id gives null.
		switch (id) {
		case 0:
			return getString("42");
		case 1:
			return getString("41");
		case 2:
			return getString("43");
		case 3:
			return getString("44");
		case 4:
			return getString("40");
		case 5:
			return getString("45");
		case 6:
			return getString("46");
		case 7:
			return getString("47");
		case 8:
			return getString("48");
		case 9:
			return getString("49");
		case 10:
			return getString("18");
		case 11:
			return getString("50");
		case 12:
			return getString("51");
		default:
			return null;
		}
	}

	public GameScreen()
	{
		sound = null;
		menu = null;
		gameAction = 9999;
		keyMask = 0;
		keyDown = false;
		mainMenuItems = null;
		pauseMenuItems = null;
		selectedIndex = 1;
		optionIndex = 0;
		// Defaults are set first so a failed load still leaves values. The order of mainMenuItems
		// and pauseMenuItems must match the index branches in keyPressed.
		defaultSettings();
		loadSettings();
		mainMenuItems = new Vector();
		mainMenuItems.addElement(loadString("4"));
		mainMenuItems.addElement(loadString("0"));
		mainMenuItems.addElement(loadString("7"));
		mainMenuItems.addElement(loadString("6"));
		mainMenuItems.addElement(loadString("5"));
		mainMenuItems.addElement(loadString("8"));
		mainMenuItems.addElement(loadString("9"));
		pauseMenuItems = new Vector();
		pauseMenuItems.addElement(loadString("4"));
		pauseMenuItems.addElement(loadString("10"));
		pauseMenuItems.addElement(loadString("5"));
		pauseMenuItems.addElement(loadString("11"));
		state = 1;
		// The first screen is the sound prompt; its key release starts the tick loop through
		// refresh.
		state = 19;
		if (state == 1) {
			Display.getDisplay(GameMidlet.instance).callSerially(this);
		}
	}

	// MicroEmulator calls this before the screen is current, when serviceRepaints would fail
	protected final void showNotify()
	{
		repaint();
	}

	protected final void hideNotify()
	{
		// Leaving the screen mid-play pauses the game and marks the HUD for redraw.
		if (state == 5) {
			hudDirty = true;
			showPauseMenu();
		}
	}

	private void newGame()
	{
		// Resets score and lives and starts the level in level; callers set level first.
		score = 0;
		levelScore = 0;
		lives = 3;
		hudDirty = true;
		startLevel();
	}

	private void startLevel()
	{
		// Leaves state 13, which shows the ready message until fire is pressed.
		System.gc();
		setupLevel();
		state = 13;
		repaint();
		Display.getDisplay(GameMidlet.instance).callSerially(this);
	}

	private void placeBall()
	{
		// Draws random points until the ball's box is clear of walls and edges; y is kept at least
		// hudHeight + ballHalfHeight.
		int top = hudHeight + ballHalfHeight;
		do {
			ballX = randomInt(128);
			ballY = randomInt(128 - top) + top;
			setBallBox(ballX, ballY);
		} while (collides(ballBox));
	}

	private static int countNonNull(Object[] items)
	{
		int count = 0;
		for (int n = 0; n < items.length; n++) {
			if (items[n] != null) {
				count++;
			}
		}
		return count;
	}

	// -1979 marks an empty slot
	private static void clear(int[] values)
	{
		for (int n = 0; n < values.length; n++) {
			values[n] = -1979;
		}
	}

	private static void addValue(int[] values, int value)
	{
		// Fills the first free slot; a full array drops the value.
		for (int n = 0; n < values.length; n++) {
			if (values[n] == -1979) {
				values[n] = value;
				return;
			}
		}
	}

	// Returns the value of the index-th occupied slot
	private static int getValue(int[] values, int index)
	{
		// Returns -1979 when fewer than index + 1 slots are occupied.
		int found = 0;
		for (int n = 0; n < values.length; n++) {
			if (values[n] != -1979) {
				if (found == index) {
					return values[n];
				}
				found++;
			}
		}
		return -1979;
	}

	private void setupLevel()
	{
		levelScore = 0;
		// Levels come in pairs of 5, 8, 12 and 15 balls, plus 2 per completed cycle of 8: level 10
		// gives 8 + 2 = 10.
		switch (level % 8) {
		case 0:
		case 1:
			ballsLeft = 5;
			break;
		case 2:
		case 3:
			ballsLeft = 8;
			break;
		case 4:
		case 5:
			ballsLeft = 12;
			break;
		case 6:
		case 7:
			ballsLeft = 15;
			break;
		default:
			break;
		}
		int rounds = level / 8;
		for (int n = 0; n < rounds; n++) {
			ballsLeft += 2;
		}
		hudHeight = lifeIconWidth + 4;
		bonusX = -1979;
		bonusDelay = 4;
		bonusWidth = frameImages[4].getWidth();
		// Walls follow level % 8; layout 0 has none.
		int layout = level % 8;
		clear(wallX);
		if (layout == 1) {
			// A row of five tiles centred on screen: wallSize 11 gives left = (128 - 55) / 2 = 36.
			int left = (128 - 5 * wallSize) / 2;
			int y = (128 - hudHeight) / 2 + hudHeight - wallHitHeight;
			for (int n = 0; n < 5; n++) {
				wallX[n] = left + n * wallSize;
				wallY[n] = y;
			}
		}
		if (layout == 2) {
			// Two columns of five tiles stacked wallHitHeight apart, the left ending at x 42 and
			// the right starting at x 84.
			int x = 42 - wallSize;
			int top = (128 - hudHeight - 5 * wallHitHeight) / 2 + hudHeight;
			for (int n = 0; n < 5; n++) {
				wallX[n] = x;
				wallY[n] = top + n * wallHitHeight;
				wallX[n + 5] = x + 42 + wallSize;
				wallY[n + 5] = wallY[n];
			}
		}
		if (layout == 3) {
			wallX[0] = wallSize << 1;
			wallY[0] = (wallHitHeight << 1) + hudHeight;
			wallX[1] = wallSize * 3;
			wallY[1] = (wallHitHeight << 1) + hudHeight;
			wallX[2] = wallSize << 1;
			wallY[2] = wallHitHeight * 3 + hudHeight;
			wallX[3] = 128 - wallSize * 3;
			wallY[3] = 128 - wallHitHeight * 3;
			wallX[4] = 128 - (wallSize << 2);
			wallY[4] = 128 - wallHitHeight * 3;
			wallX[5] = 128 - wallSize * 3;
			wallY[5] = 128 - (wallHitHeight << 2);
			wallX[6] = (128 - wallSize) / 2;
			wallY[6] = (128 - wallHitHeight - hudHeight) / 2 + hudHeight;
		}
		if (layout == 4 || layout == 5) {
			wallX[0] = wallSize * 3;
			wallY[0] = (wallHitHeight << 1) + hudHeight;
			wallX[1] = wallSize << 1;
			wallY[1] = wallHitHeight * 3 + hudHeight;
			wallX[2] = wallSize * 3;
			wallY[2] = wallHitHeight * 3 + hudHeight;
			wallX[3] = 128 - (wallSize << 2);
			wallY[3] = 128 - wallHitHeight * 3;
			wallX[4] = 128 - wallSize * 3;
			wallY[4] = 128 - (wallHitHeight << 2);
			wallX[5] = 128 - (wallSize << 2);
			wallY[5] = 128 - (wallHitHeight << 2);
			wallX[6] = 128 - (wallSize << 2);
			wallY[6] = (wallHitHeight << 1) + hudHeight;
			wallX[7] = 128 - wallSize * 3;
			wallY[7] = wallHitHeight * 3 + hudHeight;
			wallX[8] = 128 - (wallSize << 2);
			wallY[8] = wallHitHeight * 3 + hudHeight;
			wallX[9] = wallSize * 3;
			wallY[9] = 128 - (wallHitHeight << 2);
			wallX[10] = wallSize << 1;
			wallY[10] = 128 - (wallHitHeight << 2);
			wallX[11] = wallSize * 3;
			wallY[11] = 128 - wallHitHeight * 3;
		}
		if (layout == 5) {
			wallX[12] = (128 - wallSize) / 2;
			wallY[12] = (128 - wallHitHeight - hudHeight) / 2 + hudHeight;
		}
		if (layout == 6) {
			// A cross split at the centre: wallSize 11 and wallHitHeight 8 give across 3 and down
			// 2; horizontal tiles use slots 0 to 2·across - 1, vertical ones start at slot 10.
			int across = 64 / wallSize - 2;
			int down = 64 / wallHitHeight - 6;
			int left = 2 * wallSize;
			int middleY = (128 - hudHeight) / 2 + hudHeight - wallHitHeight;
			for (int n = 0; n < across; n++) {
				wallX[n] = left + n * wallSize;
				wallY[n] = middleY;
				wallX[n + across] = 128 - left - n * wallSize - wallSize;
				wallY[n + across] = middleY;
			}
			int middleX = (128 - wallSize) / 2;
			int topY = 2 * wallHitHeight;
			for (int n = 0; n < down; n++) {
				wallX[10 + n] = middleX;
				wallY[10 + n] = topY + n * wallHitHeight;
				wallX[10 + n + down] = middleX;
				wallY[10 + n + down] = 128 - topY - n * wallHitHeight - wallHitHeight;
			}
		}
		if (layout == 7) {
			wallX[0] = wallSize << 1;
			wallY[0] = (128 - hudHeight) / 2 + hudHeight - wallHitHeight;
			wallX[1] = 128 - wallSize * 3;
			wallY[1] = (128 - hudHeight) / 2 + hudHeight - wallHitHeight;
			wallX[2] = (128 - wallSize) / 2;
			wallY[2] = wallHitHeight * 3;
			wallX[3] = (128 - wallSize) / 2;
			wallY[3] = 128 - (wallHitHeight << 2);
			wallX[4] = wallSize << 1;
			wallY[4] = wallHitHeight * 3;
			wallX[5] = 128 - wallSize * 3;
			wallY[5] = 128 - (wallHitHeight << 2);
			wallX[6] = 128 - wallSize * 3;
			wallY[6] = wallHitHeight * 3;
			wallX[7] = wallSize << 1;
			wallY[7] = 128 - (wallHitHeight << 2);
			wallX[8] = (128 - wallSize) / 2;
			wallY[8] = (128 - hudHeight) / 2 + hudHeight - wallHitHeight;
		}
		// The player is dropped at random until its box is free, before the ball and enemies,
		// which then keep their distance from it.
		do {
			playerX = randomInt(128);
			playerY = randomInt(128);
			setPlayerBox(playerX, playerY);
		} while (collides(playerBox));
		clear(particleX);
		clear(enemyX);
		clear(enemyY);
		clear(enemyDir);
		clear(enemySpeed);
		placeBall();
		for (int n = 0; n < 3; n++) {
			spawnEnemy();
		}
		hudDirty = true;
		powerTimer = 0;
	}

	final void showMainMenu()
	{
		// Rechecks the save, since Continue may have appeared or vanished, and moves the cursor
		// off a hidden Continue.
		hasSavedGame = hasSave();
		if (selectedIndex == 0 && !hasSavedGame) {
			selectedIndex = 1;
		}
		state = 3;
		repaint();
		serviceRepaints();
		Display.getDisplay(GameMidlet.instance).callSerially(this);
	}

	private void showPauseMenu()
	{
		// The pause cursor always starts on Resume.
		selectedIndex = 0;
		state = 17;
		repaint();
		Display.getDisplay(GameMidlet.instance).callSerially(this);
	}

	private static void addScore(int points)
	{
		score += points;
		levelScore += points;
		hudDirty = true;
	}

	private void placeBonus()
	{
		// Counts down once per collected ball; when due, a bonus already on the field is moved.
		// bonusType 0 to 3 matches the powerType cases, and the next one is due after 4 to 6 more
		// balls.
		if (bonusDelay > 0) {
			bonusDelay--;
			return;
		}
		int top = hudHeight + ballHalfHeight;
		do {
			bonusX = randomInt(128);
			bonusY = randomInt(128 - top) + top;
			setBonusBox(bonusX, bonusY);
		} while (collides(bonusBox));
		bonusType = randomInt(4);
		bonusDelay = 4 + randomInt(3);
	}

	// Places one new enemy in the last free slot, away from the player
	private void spawnEnemy()
	{
		// Each new enemy is at least 10 px from the player on each axis and at least hudHeight +
		// 10 down; positions are redrawn until the box is clear. Nothing happens when all slots
		// are taken.
		for (int n = enemyX.length - 1; n >= 0; n--) {
			if (enemyX[n] == -1979) {
				while (true) {
					enemyX[n] = randomInt(128);
					if (Math.abs(enemyX[n] - playerX) >= 10) {
						do {
							enemyY[n] = randomInt(128 - (hudHeight + 10)) + (hudHeight + 10);
						} while (Math.abs(enemyY[n] - playerY) < 10);
						setEnemyBox(enemyX[n], enemyY[n]);
						if (!collides(enemyBox)) {
							spawnParticles(enemyX[n], enemyY[n], 15541002, 12);
							// New enemies start left, right or up.
							enemyDir[n] = randomInt(3);
							enemySpeed[n] = randomInt(2) + 1;
							return;
						}
					}
				}
			}
		}
	}

	// True when the box hits a wall or leaves the play field
	private boolean collides(Box box)
	{
		// Walls are tested first, then the field edges: x 0 to 128 and y hudHeight to 128.
		int length = wallX.length;
		for (int n = 0; n < length; n++) {
			if (wallX[n] != -1979) {
				int x = wallX[n];
				int y = wallY[n];
				// The blocking box is the bottom wallHitHeight rows of the tile.
				wallBox.set(x, y + (wallSize - wallHitHeight), wallSize, wallHitHeight);
				if (box.intersects(wallBox)) {
					return true;
				}
			}
		}
		if (box.x < 0) {
			return true;
		}
		if (box.right() > 128) {
			return true;
		}
		if (box.y < hudHeight) {
			return true;
		}
		if (box.bottom() > 128) {
			return true;
		}
		return false;
	}

	private static void setBonusBox(int x, int y)
	{
		int height = bonusHalfHeight;
		int left = x - bonusHalfWidth;
		int top = y - bonusHalfHeight;
		bonusBox.set(left, top + height, ballWidth, height);
	}

	private static void setBallBox(int x, int y)
	{
		int height = ballHalfHeight;
		int left = x - ballHalfWidth;
		int top = y - ballHalfHeight;
		ballBox.set(left, top + height, ballWidth, height);
	}

	private static void setEnemyBox(int x, int y)
	{
		int size = enemyHalfHeight;
		int left = x - enemyHalfWidth;
		int top = y - enemyHalfHeight;
		enemyBox.set(left, top + size, size, size);
	}

	private static void setPlayerBox(int x, int y)
	{
		int size = playerThirdHeight;
		int left = x - playerHalfWidth;
		int top = y - playerHalfHeight;
		playerBox.set(left + size, top + (size << 1), size, size);
	}

	private void moveEnemies()
	{
		int length = enemyX.length;
		for (int n = 0; n < length; n++) {
			if (enemyX[n] != -1979) {
				int speed = enemySpeed[n];
				// The slow power moves enemies 1 px on odd powerTimer ticks and not at all on even
				// ones.
				if (powerTimer > 0 && powerType == 0) {
					speed = 0;
					if (powerTimer % 2 == 1) {
						speed = 1;
					}
				}
				int x = enemyX[n];
				int y = enemyY[n];
				switch (enemyDir[n]) {
				case 0:
					x -= speed;
					break;
				case 1:
					x += speed;
					break;
				case 2:
					y -= speed;
					break;
				case 3:
					y += speed;
					break;
				default:
					break;
				}
				setEnemyBox(x, y);
				// A blocked enemy reverses direction and stays put for this tick.
				if (collides(enemyBox)) {
					// bounce back
					switch (enemyDir[n]) {
					case 0:
						enemyDir[n] = 1;
						break;
					case 1:
						enemyDir[n] = 0;
						break;
					case 2:
						enemyDir[n] = 3;
						break;
					case 3:
						enemyDir[n] = 2;
						break;
					default:
						break;
					}
				} else {
					enemyX[n] = x;
					enemyY[n] = y;
				}
				setEnemyBox(enemyX[n], enemyY[n]);
				// Contact costs a life unless power 1 is active. Losing the last one deletes the
				// save and ends the game; with power 1 the enemy is removed for 40 points.
				if (enemyBox.intersects(playerBox)) {
					if (powerTimer <= 0 || powerType != 1) {
						vibrate(100);
						hudDirty = true;
						if (--lives > 0) {
							state = 12;
							return;
						}
						deleteSave();
						state = 15;
						return;
					}
					addScore(40);
					enemyX[n] = -1979;
				}
			}
		}
	}

	private void checkBall()
	{
		// Skipped once moveEnemies has ended play this tick.
		if (state != 5) {
			return;
		}
		if (ballAnim < 2) {
			ballAnim++;
		} else {
			ballAnim = -2;
		}
		ballSprite.frame = Math.abs(ballAnim);
		if (ballBox.intersects(playerBox)) {
			spawnParticles(ballX, ballY, 16777215, 12);
			ballsLeft--;
			hudDirty = true;
			if (ballsLeft == 0) {
				System.gc();
				level++;
				// Clearing a level unlocks its picture, up to 8, and shows /b<level - 1>.jpg.
				if (unlockedPictures < level && level <= 8) {
					unlockedPictures = level;
					saveSettings();
				}
				pictureShown = false;
				try {
					pictureImage = Image.createImage(new StringBuffer().append("/b").append(level - 1).append(".jpg").toString());
				} catch (Exception localException) {
					pictureImage = null;
				}
				state = 6;
				lifeGained = false;
				// A life is returned, up to 3, when the new level number is 2, 5, 8 and so on:
				// level 2 gives (2 + 1) % 3 == 0.
				if ((level + 1) % 3 == 0 && lives < 3) {
					lives++;
					lifeGained = true;
				}
				repaint();
				Display.getDisplay(GameMidlet.instance).callSerially(this);
				return;
			}
			// Otherwise each ball scores 10, or 20 under power 2, and brings a new ball, an enemy
			// and possibly a bonus.
			if (powerTimer > 0 && powerType == 2) {
				addScore(20);
			} else {
				addScore(10);
			}
			playSound(0);
			placeBall();
			spawnEnemy();
			placeBonus();
		}
	}
}
