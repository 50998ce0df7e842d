import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

// The menus as a player walks them offline: start, sound, help, info, reset, quit, the secret code,
// and what a restart keeps.
public class MenuTest
{
	static final int LEFT = Game.SOFT_LEFT, RIGHT = Game.SOFT_RIGHT;

	@Before
	public void freshPhone() throws Exception
	{
		// Offline, and the shared in-memory stores emptied; device() first so that the store
		// manager exists.
		System.setProperty("Server-URL", "nolink");
		Game.device();
		Game.records.deleteStores();
	}

	// A start up to the main menu, its carousel shown.
	static Game menu() throws Exception
	{
		return new Game().toMenu().frames(3);
	}

	static int focus(Game g)
	{
		// boardState[4][3] is the carousel's focus; boardState[4][0] is the screen id.
		return ((int[]) ((Object[]) g.get("DCGrid", "boardState"))[4])[3];
	}

	static String label(Game g, int side)
	{
		return (String) g.call("Resources", "getSoftKeyLabel", side);
	}

	// A member of the avatar (DCGrid.player).
	static Object avatar(Game g, String name) throws Exception
	{
		return Game.on(g.get("DCGrid", "player"), name);
	}

	static boolean unlocked(Game g) throws Exception
	{
		return ((Boolean) avatar(g, "isUnlocked")).booleanValue();
	}

	// Chooses main-menu entry id (0 play, 2 wardrobe, 5 options, 6 info, 7 help) by the carousel.
	static Game open(Game g, int id)
	{
		// The id must be in entryIds, or this loop does not end.
		while (((byte[]) g.get("DCGrid", "entryIds"))[focus(g)] != id)
		{
			g.press(Game.DOWN);
		}
		return g.press(Game.FIRE).frames(3);
	}

	// Quits through the prompt, as the loop does once the prompt is answered Yes.
	static void quit(Game g) throws Exception
	{
		g.keys(RIGHT);
		assertEquals(46, g.phase());
		g.keys(LEFT);
		Object menu = g.get("GridBase", "menu");
		assertTrue(menu.getClass().getField("quitConfirmed").getBoolean(menu));
		// the loop (not run here) then saves: processAction(3)
		g.call("DCGrid", "processAction", 3);
	}

	// An avatar made offline: Wardrobe, OK on the notice, Done on the new-avatar screen.
	static Game withAvatar(Game g) throws Exception
	{
		open(g, 2).keys(LEFT, RIGHT);
		assertTrue(unlocked(g));
		return g;
	}

	@Test
	public void startShowsTheSplashesThenTheMenu() throws Exception
	{
		Game g = new Game().until(5, 100);
		assertEquals("Yes", label(g, 0));
		assertEquals("No", label(g, 1));
		// '7' does the job of FIRE on the first splash.
		g.keys(RIGHT).until(1, 20).press('7').until(2, 20).press(Game.FIRE).until(3, 400).frames(3);
		assertEquals(1001, g.phase());
		assertEquals("Select", label(g, 0));
		assertEquals("Exit", label(g, 1));
		g.press(Game.DOWN);
		assertEquals(1, focus(g));
		assertEquals(3, ((byte[]) g.get("DCGrid", "entryIds"))[1]);
		// help, and Back to its entry
		open(g, 7);
		assertEquals(17, g.phase());
		assertNull(label(g, 0));
		assertEquals("Back", label(g, 1));
		g.keys(RIGHT);
		assertEquals(1001, g.phase());
		assertEquals(7, ((byte[]) g.get("DCGrid", "entryIds"))[focus(g)]);
	}

	@Test
	public void soundIsChosenAtTheStartAndInOptionsAndKept() throws Exception
	{
		// Yes at the sound prompt gives sound mode 3.
		Game g = new Game().until(5, 100).keys(LEFT);
		assertEquals(3, g.call("Resources", "getSoundMode"));
		g.until(1, 20).press(Game.FIRE).until(2, 20).press(Game.FIRE).until(3, 400).frames(3);
		open(g, 5);
		assertEquals(78, g.phase());
		assertEquals("Back", label(g, 1));
		// Three Lefts take the sound setting from 3 down to 0.
		g.press(Game.LEFT, Game.LEFT, Game.LEFT);
		assertEquals(0, g.call("Resources", "getSoundMode"));
		g.keys(RIGHT);
		assertEquals(1001, g.phase());
		quit(g);
		// the next start has sound off before the prompt is answered
		g = new Game().until(5, 100);
		assertEquals(0, g.call("Resources", "getSoundMode"));
	}

	@Test
	public void progressIsKeptAcrossRestarts() throws Exception
	{
		Game g = menu();
		// the new avatar gets the second gender (Right on screen 16)
		open(g, 2).keys(LEFT).press(Game.RIGHT);
		assertEquals(16, g.phase());
		g.keys(RIGHT);
		quit(g);
		g = menu();
		assertTrue(unlocked(g));
		assertEquals(1, avatar(g, "getGender"));
		assertNotNull(g.call("Resources", "loadRecord", "set"));
	}

	@Test
	public void secretCodeThenZeroAddsPointsThatAreNotSaved() throws Exception
	{
		Game g = withAvatar(menu());
		Object before = avatar(g, "getTotal");
		g.press('4', '6', '8', '2', '3', '2', '6', '7');
		assertEquals(19, g.state());
		assertEquals("OK", label(g, 0));
		g.press(Game.FIRE).until(3, 20).press('0', '0');
		// The cheat adds exactly 200 to the total.
		assertEquals(((Integer) before).intValue() + 200, ((Integer) avatar(g, "getTotal")).intValue());
		// the cheat's points are not saved; a wrong key on the way starts the sequence over
		quit(g);
		// The wrong '1' restarts the sequence, so the code needs a final '7' before it fires.
		g = menu().press('4', '6', '8', '1', '4', '6', '8', '2', '3', '2', '6');
		assertEquals(3, g.state());
		assertEquals(before, avatar(g, "getTotal"));
		g.press('7');
		assertEquals(19, g.state());
	}

	@Test
	public void infoMenuOpensItsPages() throws Exception
	{
		Game g = open(menu(), 6);
		assertEquals(75, g.phase());
		g.press(Game.FIRE);
		assertEquals(26, g.phase());
		g.keys(RIGHT);
		assertEquals(75, g.phase());
		// Up on the first page wraps to the last
		g.press(Game.UP, Game.FIRE);
		assertEquals(23, g.phase());
		g.keys(RIGHT, RIGHT);
		assertEquals(1001, g.phase());
	}

	@Test
	public void resetAllDataAsksFirst() throws Exception
	{
		Game g = withAvatar(menu());
		open(g, 5).press(Game.DOWN, Game.FIRE);
		assertEquals(37, g.phase());
		g.keys(RIGHT);
		assertEquals(78, g.phase());
		// Yes on the reset prompt passes through state 4, then back to the menu.
		g.press(Game.DOWN, Game.FIRE).keys(LEFT).until(4, 10).until(3, 400).frames(3);
		assertFalse(unlocked(g));
		quit(g);
		assertFalse(unlocked(menu()));
	}

	@Test
	public void quitPromptNoReturnsYesEnds() throws Exception
	{
		Game g = menu();
		g.keys(RIGHT);
		assertEquals(46, g.phase());
		assertEquals("Yes", label(g, 0));
		assertEquals("No", label(g, 1));
		g.keys(RIGHT);
		assertEquals(1001, g.phase());
		quit(g);
		assertNotNull(g.call("Resources", "loadRecord", "data"));
	}

	@Test
	public void carouselWrapsAtBothEnds() throws Exception
	{
		Game g = menu().press(Game.UP);
		// The last index is length - 1; Up from entry 0 wraps to it.
		int last = ((byte[]) g.get("DCGrid", "entryIds")).length - 1;
		assertEquals(last, focus(g));
		g.press(Game.DOWN);
		assertEquals(0, focus(g));
	}

	@Test
	public void aKeyWithNoActionChangesNothing() throws Exception
	{
		Game g = menu().press(Game.DOWN);
		g.press('#', '1', '*');
		assertEquals(1001, g.phase());
		assertEquals(1, focus(g));
	}

	@Test
	public void noRecordsStartsAFreshGame() throws Exception
	{
		Game g = new Game();
		assertNull(g.call("Resources", "loadRecord", "set"));
		g.toMenu();
		assertFalse(unlocked(g));
		// A start with no records also leaves a team invitation pending.
		assertEquals(Boolean.TRUE, g.get("DCGrid", "teamInvitePending"));
	}

	@Test
	public void formatFillsTwoPlaceholders() throws Exception
	{
		Game g = new Game();
		String template = (String) g.call("Resources", "getString", 219);
		// Template 219 takes the name for %1 and the points for %2.
		assertEquals("Ann: 50 points", g.call("Resources", "format", template, new String[] {"Ann", "50"}));
		assertEquals("50 x%2", g.call("Resources", "format", "%1 x%2", new String[] {"Ann", "50"}));
	}
}
