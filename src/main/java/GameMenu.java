import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

import com.nokia.mid.ui.FullCanvas;

/**
 * The high-score table. Each table is a list of rows, a row being a name and its points, best
 * first. All tables are kept in the first record of the record store named after the menu.
 * Drawing goes through the screen's callbacks and every label comes from its getMenuText: 0 to 9
 * are the letters of the phone keys 0 to 9, 10 is back, 11 confirms a name and 12 deletes a letter.
 */
public final class GameMenu extends FullCanvas {

	private String storeName;
	private GameScreen screen;
	private Font font;
	private int leftSoftKey;
	private int rightSoftKey;
	private int rowHeight;
	private int rows;
	int top;
	int listX;
	int listWidth;
	int textX;
	int textWidth;
	int textColor;
	int selectedTextColor;
	int inputX;
	int inputY;
	int inputWidth;
	int inputColor;
	int frameX;
	int frameY;
	int frameWidth;
	int frameHeight;
	Vector[] entries;
	int[][] slotX;
	int[][] slotY;
	int tab;
	// The row of the score being named, or -1
	int slot = -1;
	// 0 shows the table, 2 takes a name for the row in slot
	int mode;
	private int cursorX;
	private int cursorY;
	private int cursorPosition;
	private StringBuffer name = new StringBuffer();
	private int lastKey = -1;
	private long lastKeyTime;
	private int letter;

	public GameMenu(String storeName, GameScreen screen, Font font, int leftSoftKey, int rightSoftKey, int tables, int x, int y, int width, int height)
	{
		this.storeName = storeName;
		this.screen = screen;
		this.font = font;
		this.leftSoftKey = leftSoftKey;
		this.rightSoftKey = rightSoftKey;
		frameX = listX = textX = x;
		frameY = top = y;
		frameWidth = listWidth = textWidth = width;
		frameHeight = height;
		// One pixel of space between rows.
		rowHeight = font.getHeight() + 1;
		entries = new Vector[tables];
		slotX = new int[tables][];
		slotY = new int[tables][];
		for (int t = 0; t < tables; t++) {
			entries[t] = new Vector();
		}
		// Sizes the slot arrays before anything can paint or take a score.
		setHeaderHeight(0);
		load();
	}

	final void setHeaderHeight(int height)
	{
		setListTop(top + height);
	}

	// Fits as many rows as the frame holds below the list top, the name of each after its rank
	final void setListTop(int listTop)
	{
		// Whole rows only: a frame 100 high with a 20 pixel header and rows 12 high holds (100 -
		// 20) / 12 = 6 rows. Every table gets new slot arrays of that size.
		rows = (top + frameHeight - listTop) / rowHeight;
		for (int t = 0; t < entries.length; t++) {
			slotX[t] = new int[rows];
			slotY[t] = new int[rows];
			for (int n = 0; n < rows; n++) {
				// Names start one rank and a space to the right of the rank number, whose width is
				// taken from "00 ".
				slotX[t][n] = textX + font.stringWidth("00 ");
				slotY[t][n] = listTop + n * rowHeight;
			}
		}
	}

	final void activate()
	{
		repaint();
	}

	final void selectTab(int index)
	{
		tab = index;
		repaint();
	}

	final boolean isHighScore(int points)
	{
		Vector table = entries[tab];
		// Zero or less never counts. A table with room takes any positive score, and a full one
		// only a score strictly above its last row, so a tie is not enough.
		return points > 0 && (table.size() < rows || points > getPoints(table, rows - 1));
	}

	private static int getPoints(Vector table, int index)
	{
		return ((Integer) ((Object[]) table.elementAt(index))[1]).intValue();
	}

	// Puts a row into the selected table, by its points when position is -1
	final void insertScore(int position, Vector[] tables, String rowName, int points, boolean select, boolean store)
	{
		Vector table = tables[tab];
		if (position < 0) {
			position = 0;
			// Equal points go below the rows already there, so earlier scores keep their place on
			// a tie.
			while (position < table.size() && getPoints(table, position) >= points) {
				position++;
			}
		}
		table.insertElementAt(new Object[] {rowName, new Integer(points)}, position);
		// Whatever is pushed below the last row is dropped.
		if (table.size() > rows) {
			table.setSize(rows);
		}
		if (select) {
			slot = position;
		}
		if (store) {
			save();
		}
	}

	final void moveCursor(int x, int y, int position)
	{
		cursorX = x;
		cursorY = y;
		cursorPosition = position;
		repaint();
	}

	protected final void keyPressed(int keyCode)
	{
		// Outside naming only the left soft key acts, going back to the screen's main menu.
		if (mode != 2) {
			if (keyCode == leftSoftKey) {
				Display.getDisplay(GameMidlet.instance).setCurrent(screen);
				screen.showMainMenu();
			}
			return;
		}
		// KEY_NUM0 to KEY_NUM9 are consecutive codes, so the difference is the key's digit and
		// picks its letters.
		if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
			// The same key again within a second steps to its next letter
			String letters = screen.getMenuText(keyCode - KEY_NUM0);
			long now = System.currentTimeMillis();
			// Taking off the letter the last press typed lets the next one replace it.
			if (keyCode == lastKey && now - lastKeyTime < 1000) {
				// Wraps round: with three letters the presses go first, second, third, first.
				letter = (letter + 1) % letters.length();
				name.setLength(name.length() - 1);
			} else {
				letter = 0;
			}
			// Names hold at most 8 letters.
			if (name.length() < 8) {
				name.append(letters.charAt(letter));
				lastKey = keyCode;
			} else {
				// With no letter typed, the next press of this key must not step and take off a
				// letter, and paint shows no letter strip.
				lastKey = -1;
			}
			lastKeyTime = now;
		} else if (keyCode == leftSoftKey) {
			if (name.length() > 0) {
				name.setLength(name.length() - 1);
			}
			// After a deletion the next digit starts a new letter.
			lastKey = -1;
		} else if (keyCode == rightSoftKey) {
			// Confirming ends naming and stores the tables.
			mode = 0;
			save();
		}
		((Object[]) entries[tab].elementAt(slot))[0] = name.toString();
		// The row already holds the name as typed, so the table shows it; the cursor goes after
		// its last letter.
		moveCursor(slotX[tab][slot], slotY[tab][slot], name.length());
	}

	protected final void paint(Graphics g)
	{
		g.setFont(font);
		screen.drawMenuBackground(g);
		Vector table = entries[tab];
		for (int n = 0; n < rows; n++) {
			int y = slotY[tab][n];
			// The named row stays marked after naming, but gets the selected colour only while
			// naming.
			boolean selected = mode == 2 && n == slot;
			screen.drawRow(g, listX, y, listWidth, rowHeight, n == slot, selected);
			g.setColor(selected ? selectedTextColor : textColor);
			g.drawString(Integer.toString(n + 1), textX, y, Graphics.TOP | Graphics.LEFT);
			if (n < table.size()) {
				Object[] row = (Object[]) table.elementAt(n);
				g.drawString((String) row[0], slotX[tab][n], y, Graphics.TOP | Graphics.LEFT);
				g.drawString(row[1].toString(), textX + textWidth, y, Graphics.TOP | Graphics.RIGHT);
			}
		}
		if (mode != 2) {
			// Outside naming only back is offered. While naming, the labels match the keys: left
			// deletes, right confirms.
			screen.drawSoftKey(g, screen.getMenuText(10), true);
			return;
		}
		g.setColor(inputColor);
		// A 2 pixel bar after cursorPosition letters of the name.
		g.fillRect(cursorX + font.substringWidth(name.toString(), 0, cursorPosition), cursorY + 1, 2, font.getHeight() - 2);
		// The letters of the key being typed, the current one framed, above the list when the
		// row being named would be under them
		if (lastKey >= 0) {
			String letters = screen.getMenuText(lastKey - KEY_NUM0);
			int x = inputX + (inputWidth - font.stringWidth(letters)) / 2;
			// The strip moves to the top of the frame when the row being named would reach under
			// it.
			int y = cursorY + rowHeight > inputY ? top : inputY;
			screen.drawFrame(g, inputX, y, inputWidth, rowHeight + 4);
			g.setColor(textColor);
			g.drawString(letters, x, y + 2, Graphics.TOP | Graphics.LEFT);
			// Frames the current letter with one pixel to spare on each side.
			g.drawRect(x + font.substringWidth(letters, 0, letter) - 1, y + 2, font.charWidth(letters.charAt(letter)) + 1, font.getHeight() - 1);
		}
		screen.drawSoftKey(g, screen.getMenuText(12), true);
		screen.drawSoftKey(g, screen.getMenuText(11), false);
	}

	private void load()
	{
		try {
			// No store yet throws here and leaves every table empty.
			RecordStore store = RecordStore.openRecordStore(storeName, false);
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
			// The bytes are already copied out, so the store can be closed before they are read.
			store.closeRecordStore();
			for (int t = 0; t < entries.length; t++) {
				// Each table in turn: its row count, then a name and its points per row. A record
				// that ends early stops the read, and the rows read so far stay.
				for (int n = in.readInt(); n > 0; n--) {
					entries[t].addElement(new Object[] {in.readUTF(), new Integer(in.readInt())});
				}
			}
		} catch (Exception localException) {
		}
	}

	private void save()
	{
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			// Same layout as load reads.
			for (int t = 0; t < entries.length; t++) {
				out.writeInt(entries[t].size());
				for (int n = 0; n < entries[t].size(); n++) {
					out.writeUTF((String) ((Object[]) entries[t].elementAt(n))[0]);
					out.writeInt(getPoints(entries[t], n));
				}
			}
			byte[] data = bytes.toByteArray();
			RecordStore store = RecordStore.openRecordStore(storeName, true);
			// The first record of a new store gets id 1, the id load reads.
			if (store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}
			store.closeRecordStore();
		} catch (Exception localException) {
		}
	}
}
