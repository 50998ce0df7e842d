import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.Test;

// A puzzle as the player plays it: from the main menu through the pack picker into the first
// puzzle of the first pack (states 10 and 9, the renderer of CanvasUtil), and back. That puzzle is
// a 5 x 5 grid: across CATS at (0,0) and ROADS at (0,2), down CAR at (0,0) and TOADS at (2,0);
// cells are (column, row).
public class GameplayTest
{
	/**
	 * Bits of the per-cell flags in grid[12].
	 */
	static final int REVEALED = 0x1000, MISTAKE = 0x4000;

	// From the main menu (on Play) into the first puzzle: the picker, then its first pack.
	static Game play(Game g) throws Exception
	{
		// FIRE on Play opens the pack picker (mode 3); a second FIRE opens its first pack's first
		// puzzle (mode 1).
		g.press(Game.FIRE).until(9, 200).frames(5);
		assertEquals(3, mode(g));
		g.press(Game.FIRE).until(9, 200).frames(5);
		assertEquals(1, mode(g));
		return g;
	}

	static Object renderer(Game g)
	{
		return g.get("DCGrid", "renderer");
	}

	static int mode(Game g) throws Exception
	{
		return ((Integer) Game.on(renderer(g), "getMode")).intValue();
	}

	static Object[] grid(Game g) throws Exception
	{
		Field f = renderer(g).getClass().getDeclaredField("grid");
		f.setAccessible(true);
		return (Object[]) f.get(renderer(g));
	}

	static char letter(Game g, int a, int b) throws Exception
	{
		// Indexed [column][row]: letter(g, 2, 4) is the S of TOADS.
		return ((char[][]) grid(g)[0])[a][b];
	}

	static int flags(Game g, int a, int b) throws Exception
	{
		return ((int[][]) grid(g)[12])[a][b];
	}

	static int[] cursor(Game g) throws Exception
	{
		return (int[]) grid(g)[5];
	}

	// The puzzle's menu (left soft key): 1 continue, 2 check, 3 reveal the letter, 4 the word,
	// 5 the letter everywhere, 6 the picker, 7 the main menu.
	static Game menu(Game g, int item) throws Exception
	{
		g.keys(Game.SOFT_LEFT);
		assertEquals(5, mode(g));
		// Items count from 1, so item n is n - 1 Downs below the first.
		for (int i = 1; i < item; i++)
		{
			g.press(Game.DOWN);
		}
		return g.press(Game.FIRE).frames(8);
	}

	@Test
	public void playAPuzzle() throws Exception
	{
		Game g = play(AvatarTest.fresh(AvatarTest.OFFLINE));
		// keypad: '2' three times is C, kept after a second; a right letter is found at once
		g.press('2', '2', '2').frames(30).press('2').frames(30);
		assertEquals('C', letter(g, 0, 0));
		assertTrue((flags(g, 1, 0) & REVEALED) != 0);
		assertArrayEquals(new int[] { 2, 0 }, cursor(g));
		// fire takes the down word at the cursor (TOADS); the arrows move the cursor
		g.press(Game.FIRE, Game.DOWN);
		assertArrayEquals(new int[] { 1, 1 }, new int[] { ((int[]) grid(g)[7])[9], ((int[]) grid(g)[7])[10] });
		assertArrayEquals(new int[] { 2, 1 }, cursor(g));
		// W ('9') still being typed: only the check finds it wrong, it stays unfound
		g.press('9');
		assertTrue((flags(g, 2, 1) & MISTAKE) == 0);
		menu(g, 2);
		assertEquals('W', letter(g, 2, 1));
		assertTrue((flags(g, 2, 1) & MISTAKE) != 0);
		assertTrue((flags(g, 2, 1) & REVEALED) == 0);
		// the right soft key erases it
		g.keys(Game.SOFT_RIGHT);
		assertEquals(0, letter(g, 2, 1));
		// the word revealed (TOADS), then every R (CAR's and ROADS' own)
		menu(g, 4);
		assertEquals('S', letter(g, 2, 4));
		menu(g.press(Game.LEFT, Game.LEFT, Game.DOWN, Game.LEFT, Game.LEFT), 5);
		assertEquals('R', letter(g, 0, 2));
		// the rest typed after 75 minutes: solved, the time in minutes, the clock stopped
		g.press('O', 'D', 'S', Game.LEFT, Game.LEFT, Game.LEFT, Game.LEFT, Game.UP, 'A', Game.UP, Game.FIRE);
		((int[]) grid(g)[7])[4] = 75 * 60000;
		g.press('S');
		assertEquals(4, mode(g));
		assertEquals("Solved in 75:00!", String.join(" ", (String[]) g.get("DCGrid", "popupLines")));
		int time = ((int[]) grid(g)[7])[4];
		g.frames(10);
		assertEquals(time, ((int[]) grid(g)[7])[4]);
	}

	@Test
	public void leaveAndResume() throws Exception
	{
		Game g = play(AvatarTest.fresh(AvatarTest.OFFLINE)).press('C', 'A');
		// interrupted (the emulator pauses the MIDlet): the clock stops, and goes on when it starts again
		g.app("pauseApp");
		int time = ((int[]) grid(g)[7])[4];
		g.frames(10);
		assertEquals(time, ((int[]) grid(g)[7])[4]);
		g.app("startApp");
		g.frames(10);
		assertEquals(9, g.state());
		assertTrue(((int[]) grid(g)[7])[4] > time);
		// interrupted in the puzzle's menu: the board's pause screen, then back to the menu
		g.keys(Game.SOFT_LEFT);
		// A pause inside the puzzle's menu comes back on board screen 99, not the puzzle.
		g.app("pauseApp").app("startApp");
		g.frames(5);
		assertEquals(3, g.state());
		assertEquals(99, g.phase());
		g.keys(Game.SOFT_LEFT);
		assertEquals(9, g.state());
		assertEquals(5, mode(g));
		// to the main menu (the menus built again), then Play: the puzzle as it was
		g.press(Game.DOWN, Game.DOWN, Game.DOWN, Game.DOWN, Game.DOWN, Game.DOWN, Game.FIRE).until(3, 50).frames(5);
		assertEquals(1001, g.phase());
		g.press(Game.FIRE).until(9, 200).frames(5);
		assertEquals(1, mode(g));
		assertEquals('A', letter(g, 1, 0));
		assertArrayEquals(new int[] { 2, 0 }, cursor(g));
		// and after a restart
		g = new Game().toMenu().frames(20).press(Game.FIRE).until(9, 200).frames(5);
		assertEquals(1, mode(g));
		assertEquals('A', letter(g, 1, 0));
		assertArrayEquals(new int[] { 2, 0 }, cursor(g));
	}
}
