import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

// The rules of the puzzle on the renderer alone (CanvasUtil.createRenderer, as states 9 and 10 run
// it; played through the game in GameplayTest), on the first puzzle of pack 65541: a 5 x 5 grid,
// across CATS at (0,0) and ROADS at (0,2), down CAR at (0,0) and TOADS at (2,0); cells are
// (column, row).
public class PuzzleTest
{
	/**
	 * Key codes are negative, so the letters that type() passes as char codes cannot clash with
	 * them.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
	static final int REVEALED = 0x1000, MISTAKE = 0x4000;
	CanvasUtil r;

	// the device and record stores of the game's harness, and the game's canvas
	@BeforeClass
	public static void device() throws Exception
	{
		Game.device();
		new DCGrid();
	}

	// A fresh game (no saved progress): the picker first, its first pack opens the first puzzle.
	@Before
	public void start() throws Exception
	{
		Resources.saveRecord("GAME_SAVE", null);
		Resources.saveRecord("GAME_SETS", null);
		restart();
		assertEquals(3, r.getMode());
		key(FIRE);
		assertEquals(3, r.update(40));
		load();
		assertEquals(1, r.getMode());
	}

	// The game starting again: a new session that reads the records.
	void restart() throws Exception
	{
		// Clearing the static session stands for a new start: createRenderer then builds a session
		// that has only the records to go on.
		Field session = CanvasUtil.class.getDeclaredField("session");
		session.setAccessible(true);
		session.set(null, null);
		r = CanvasUtil.createRenderer();
		load();
	}

	// State 10: init, then one phase a frame.
	void load()
	{
		r.init();
		for (int i = 0; i < r.getCount(); i++)
		{
			r.runPhase(i);
		}
		paint();
	}

	void paint()
	{
		r.paintOverlay(javax.microedition.lcdui.Image.createImage(240, 320).getGraphics());
	}

	void key(int key)
	{
		r.keyEvent(0, key);
	}

	void type(String letters)
	{
		for (int i = 0; i < letters.length(); i++)
		{
			key(letters.charAt(i));
		}
	}

	// Soft keys: left opens the menu, right erases.
	void soft(boolean left)
	{
		r.keyEvent(3, left ? GridBase.SOFT_LEFT : GridBase.SOFT_RIGHT);
	}

	// Menu items: 1 continue, 2 check, 3 reveal the letter, 4 the word, 5 the letter everywhere,
	// 6 the picker, 7 the menus.
	int menu(int item)
	{
		soft(true);
		assertEquals(5, r.getMode());
		paint();
		for (int i = 1; i < item; i++)
		{
			key(DOWN);
		}
		key(FIRE);
		return r.update(40);
	}

	Object[] grid() throws Exception
	{
		Field f = CanvasUtil.class.getDeclaredField("grid");
		f.setAccessible(true);
		return (Object[]) f.get(r);
	}

	char letter(int a, int b) throws Exception
	{
		// Cells are indexed (column, row).
		return ((char[][]) grid()[0])[a][b];
	}

	int flags(int a, int b) throws Exception
	{
		return ((int[][]) grid()[12])[a][b];
	}

	int[] cursor() throws Exception
	{
		return (int[]) grid()[5];
	}

	// word direction (0 across, 1 down) and index
	int[] word() throws Exception
	{
		int[] state = (int[]) grid()[7];
		return new int[] { state[9], state[10] };
	}

	@Test
	public void crossingLetterCountsForBothWords() throws Exception
	{
		type("CATS");
		key(LEFT);
		key(LEFT);
		key(LEFT);
		key(FIRE);
		// After CATS, three LEFTs bring the cursor back to (0,0), and FIRE turns it to the down
		// word at index 0, CAR.
		assertArrayEquals(new int[] { 1, 0 }, word());
		assertTrue((flags(0, 0) & REVEALED) != 0);
		// the C already stands: typing goes to the next free cell of CAR
		type("A");
		assertEquals('A', letter(0, 1));
	}

	@Test
	public void savedPuzzleRestoredToTheSameLetters() throws Exception
	{
		type("CAQ");
		key('2');
		key(DOWN);
		key(DOWN);
		char[][] letters = (char[][]) grid()[0];
		// The cursor array is cloned because it is live state that the restart replaces.
		int[] at = cursor().clone();
		// the game exits and starts again
		r.stop();
		restart();
		assertEquals(1, r.getMode());
		for (int a = 0; a < letters.length; a++)
		{
			assertArrayEquals(letters[a], ((char[][]) grid()[0])[a]);
		}
		assertArrayEquals(at, cursor());
	}

	@Test
	public void eraseAtTheStartOfAWord() throws Exception
	{
		// Erasing with nothing typed leaves the cursor at (0,0).
		soft(false);
		assertArrayEquals(new int[] { 0, 0 }, cursor());
		type("Q");
		assertTrue((flags(0, 0) & MISTAKE) != 0);
		// A wrong letter is kept and flagged, and the cursor still moves on.
		assertArrayEquals(new int[] { 1, 0 }, cursor());
		soft(false);
		assertEquals(0, letter(0, 0));
		assertArrayEquals(new int[] { 0, 0 }, cursor());
		soft(false);
		assertArrayEquals(new int[] { 0, 0 }, cursor());
	}

	@Test
	public void solvedOnlyWhenEveryCellIsRight() throws Exception
	{
		// CATS and CAR revealed, ROADS and TOADS typed with a B for their shared A
		assertEquals(0, menu(4));
		key(DOWN);
		assertEquals(0, menu(4));
		key(DOWN);
		key(RIGHT);
		// From (1,2) this fills the rest of ROADS, with B at (2,2), the cell shared with TOADS.
		type("OBDS");
		key(FIRE);
		key(UP);
		type("OBDS");
		// Every cell is filled, but (2,2) is wrong, so the mode stays 1 until the A.
		assertEquals(1, r.getMode());
		assertArrayEquals(new int[] { 2, 2 }, cursor());
		assertTrue((flags(2, 2) & MISTAKE) != 0);
		type("A");
		assertEquals(4, r.getMode());
	}
}
