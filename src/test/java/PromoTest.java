import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;

// The promo overlay (state 12), the ads the stand-in never has (states 56 and 12, the preload),
// the web link screen 70 (property 10 "Help-URL") and the save on exit.
public class PromoTest
{
	static final String URL = "http://127.0.0.1/x";

	@After
	public void clear()
	{
		// System properties are shared by the whole JVM, so each test's values are removed after
		// it.
		System.clearProperty("Ads");
		System.clearProperty("Help-URL");
	}

	// A fresh start, on the main-menu carousel (phase 1001); null leaves a property unset.
	static Game menu(String ads, String help) throws Exception
	{
		System.setProperty("Server-URL", "nolink");
		property("Ads", ads);
		property("Help-URL", help);
		// This is reset so a link opened by an earlier test cannot satisfy the assertNull in
		// nolinkKeepsTheLinkOut.
		Game.lastLink = null;
		Game g = new Game().toMenu().frames(10);
		assertEquals(1001, g.phase());
		return g;
	}

	static void property(String name, String value)
	{
		if (value == null)
		{
			System.clearProperty(name);
		}
		else
		{
			System.setProperty(name, value);
		}
	}

	static int entry(Game g)
	{
		// This is the index of the selected entry in entryIds.
		return ((int[]) ((Object[]) g.get("DCGrid", "boardState"))[4])[3];
	}

	static byte[] entries(Game g)
	{
		return (byte[]) g.get("DCGrid", "entryIds");
	}

	static void fire(Game g)
	{
		g.invoke("keyPressed", new Integer(Game.FIRE));
	}

	// The loop as GridBase.start leaves it, running.
	static void running(Game g) throws Exception
	{
		// The game's classes come from Game's own loader, so the field is looked up through it
		// rather than through GridBase.class.
		Field f = g.loader.loadClass("GridBase").getDeclaredField("running");
		f.setAccessible(true);
		f.set(g.canvas, Boolean.TRUE);
	}

	static boolean saved(Game g)
	{
		// A save counts only when both records exist.
		return g.call("Resources", "loadRecord", "set") != null && g.call("Resources", "loadRecord", "data") != null;
	}

	static void unsave(Game g)
	{
		g.call("Resources", "saveRecord", "set", null);
		g.call("Resources", "saveRecord", "data", null);
		assertNull(g.call("Resources", "loadRecord", "set"));
	}

	@Test
	public void extrasOpensTheOverlayAndClosesBackToTheMenu() throws Exception
	{
		Game g = menu("1", null);
		// Play, Team, Wardrobe, Extras
		assertEquals(8, entries(g)[3]);
		g.press(Game.DOWN, Game.DOWN, Game.DOWN);
		fire(g);
		assertEquals(12, g.until(12, 10).state());
		// AdBanner.update returns 1, so the overlay closes within these frames.
		g.frames(3);
		assertEquals(3, g.state());
		assertEquals(1001, g.phase());
		assertEquals(3, entry(g));
	}

	// The overlay's exit action raises exitRequested: the loop saves and stops.
	@Test
	public void exitRequestEndsTheGame() throws Exception
	{
		Game g = menu("1", null);
		unsave(g);
		g.set("DCGrid", "exitRequested", Boolean.TRUE);
		running(g);
		g.call("GridBase", "run");
		assertTrue(saved(g));
	}

	@Test
	public void websiteEntryOpensTheLink() throws Exception
	{
		// the ads on, but no ad comes: state 56 (check 4) lets the entry go on in one frame
		Game g = menu("1", URL);
		assertEquals(9, entries(g)[0]);
		g.press(Game.UP);
		fire(g);
		assertEquals(56, g.until(56, 5).state());
		assertEquals(70, g.frame().phase());
		g.press(Game.SOFT_LEFT);
		assertEquals(URL, Game.lastLink);
		// soft keys are taken at most one each 300 ms
		g.frames(8).press(Game.SOFT_RIGHT);
		assertEquals(1001, g.phase());
		assertEquals(0, entry(g));
	}

	@Test
	public void destroyAppSavesTheGame() throws Exception
	{
		Game g = menu(null, null);
		unsave(g);
		running(g);
		g.app("destroyApp", Boolean.TRUE);
		assertTrue(saved(g));
	}

	// With Ads set or not, no ad comes: the start passed check 2 (and the preload), the website
	// entry passes state 56 (check 4) in one frame, and Play passes check 3 into the puzzle.
	@Test
	public void nolinkKeepsTheLinkOut() throws Exception
	{
		// no property: no website entry
		for (byte id : entries(menu("1", null)))
		{
			// Entry 9 is the website entry, shown only when Help-URL is set.
			assertTrue(id != 9);
		}
		// "nolink": the entry and its screen, without the link command
		Game g = menu(null, "nolink");
		g.press(Game.UP);
		fire(g);
		g.frames(5);
		assertEquals(70, g.phase());
		g.press(Game.SOFT_LEFT);
		assertNull(Game.lastLink);
		assertEquals(70, g.phase());
	}
}
