import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.Test;

// The avatar: made in the creator (screen 16, name 90), dressed in the wardrobe (rows 11 to 15),
// paid after a puzzle (states 16, 17, 13), its team's trophy lists (85, 86, 48...), record "data".
public class AvatarTest
{
	/**
	 * Any Server-URL other than "nolink" counts as a server link, so the creator asks for a name
	 * (screens 80, then 90).
	 */
	static final String OFFLINE = "nolink", ONLINE = "http://127.0.0.1:9/services/adapter/";

	// A first start: no records.
	static Game fresh(String url) throws Exception
	{
		// Set before the Game is made, because the game reads its app properties from system
		// properties.
		System.setProperty("Server-URL", url);
		Game g = new Game();
		// Record stores outlive a Game, so the game's four records are saved as null to leave
		// nothing from an earlier test.
		for (String record : new String[] { "data", "set", "GAME_SAVE", "GAME_SETS" })
		{
			g.call("Resources", "saveRecord", record, null);
		}
		return g.toMenu().frames(20);
	}

	// Offline, the avatar made with the creator's defaults; the menu is back on the wardrobe.
	static Game withAvatar() throws Exception
	{
		// Two Downs from Play reach the wardrobe; offline, it first shows notice 36.
		Game g = fresh(OFFLINE).press(Game.DOWN, Game.DOWN, Game.FIRE);
		// OK on the notice, then Done on the creator; keys, not press, because soft keys need the
		// 300 ms wait.
		return g.keys(Game.SOFT_LEFT, Game.SOFT_RIGHT);
	}

	static Object me(Game g) { return g.get("DCGrid", "player"); }

	// The first puzzle of the first pack (GameplayTest) solved without help, and OK.
	static Game solve(Game g) throws Exception
	{
		// The keys follow the cursor's path over the empty cells, FIRE turning it onto the down
		// word under it.
		g.press('C', 'A', 'T', 'S', Game.LEFT, Game.LEFT, Game.LEFT, Game.FIRE, 'A', 'R', Game.RIGHT, 'O', 'A', 'D', 'S');
		g.press(Game.LEFT, Game.LEFT, Game.FIRE, Game.UP, 'O', 'D', 'S');
		// Mode 4 is the solved popup, and only it lets the final FIRE pay out.
		assertEquals(4, GameplayTest.mode(g));
		return g.press(Game.FIRE);
	}

	// The texts of board screen id: its title, then its rows.
	static String screen(Game g, int id)
	{
		// boardState[10] holds the screens by id; slot 15 of a screen is its title.
		Object[] s = ((Object[][]) ((Object[]) g.get("DCGrid", "boardState"))[10])[id];
		String text = (String) s[15];
		for (int i = 0; i < 6; i++)
		{
			text += "|" + g.call("CanvasUtil", "getText", s, i);
		}
		return text;
	}

	@Test
	public void createAvatarOffline() throws Exception
	{
		Game g = fresh(OFFLINE).press(Game.DOWN, Game.DOWN, Game.FIRE);
		assertEquals(36, g.phase());
		g.keys(Game.SOFT_LEFT);
		assertEquals(16, g.phase());
		// gender: boy; skin: dark
		g.press(Game.UP, Game.RIGHT, Game.DOWN, Game.RIGHT);
		assertEquals(1, Game.on(me(g), "getGender"));
		Field look = me(g).getClass().getDeclaredField("skinTone");
		look.setAccessible(true);
		assertEquals(1, look.get(me(g)));
		assertFalse((Boolean) Game.on(me(g), "isUnlocked"));
		g.keys(Game.SOFT_RIGHT);
		assertTrue((Boolean) Game.on(me(g), "isUnlocked"));
		// Done on the new avatar goes to the main menu (1001); its FIRE opens the wardrobe (11).
		assertEquals(1001, g.phase());
		assertEquals(11, g.press(Game.FIRE).phase());
	}

	@Test
	public void nameOfThreeLettersOrMore() throws Exception
	{
		// with a server link the creator asks for a name, typed on the keypad
		Game g = fresh(ONLINE).press(Game.DOWN, Game.DOWN, Game.FIRE).keys(Game.SOFT_LEFT);
		assertEquals(80, g.phase());
		g.press(Game.FIRE).keys(Game.SOFT_RIGHT);
		assertEquals(90, g.phase());
		// an empty name is not sent, nor one of two letters
		g.press(Game.FIRE);
		assertEquals(90, g.phase());
		// Each letter waits 30 frames (1.2 s) so the keypad keeps it: "22" gives b and "3" gives
		// d, two letters.
		g.press('2', '2').frames(30).press('3').frames(30).press(Game.FIRE);
		assertEquals(90, g.phase());
		assertFalse((Boolean) Game.on(me(g), "isUnlocked"));
		// 13 letters typed, 12 kept
		g.press('4', '5', '6', '7', '8', '9', '2', '3', '4', '5', '6').frames(30).press(Game.FIRE);
		assertEquals("bdgjmptwadgj", Game.on(me(g), "getName"));
		assertTrue((Boolean) Game.on(me(g), "isUnlocked"));
		assertEquals(11, g.phase());
	}

	@Test
	public void dressAndKeepTheOutfit() throws Exception
	{
		Game g = withAvatar().press(Game.FIRE);
		assertEquals(11, g.phase());
		assertEquals(0, Game.on(me(g), "getSlot", 0));
		// the cap (stage 5) is worn; the beanie below it is locked and stays off
		g.press(Game.DOWN, Game.FIRE);
		assertEquals(5, Game.on(me(g), "getSlot", 0));
		g.press(Game.DOWN, Game.FIRE);
		assertEquals(5, Game.on(me(g), "getSlot", 0));
		// The rows wrap: Left from 11 gives 15, then Right twice gives 11 and 12.
		assertEquals(15, g.press(Game.LEFT).phase());
		assertEquals(12, g.press(Game.RIGHT, Game.RIGHT).phase());
		assertEquals(1001, g.keys(Game.SOFT_RIGHT).phase());
		// The outfit comes back after a restart without a quit, so leaving the wardrobe saves it.
		g = new Game().toMenu();
		assertTrue((Boolean) Game.on(me(g), "isUnlocked"));
		assertEquals(5, Game.on(me(g), "getSlot", 0));
	}

	@Test
	public void rewardsAfterAPuzzle() throws Exception
	{
		Game g = withAvatar();
		// points of earlier puzzles: 15 short of the first item, a blouse for 315
		Game.on(me(g), "accrue", 300);
		// Play, the first pack, its first puzzle solved without help
		solve(GameplayTest.play(g.press(Game.UP, Game.UP))).until(16, 20);
		// 13 letters, then the bonus of 4 words counted into the bars, one a frame
		assertEquals(16, g.state());
		int bonus = ((Integer) g.get("DCGrid", "pendingBonus")).intValue();
		// When state 16 is reached, part of the 4-word bonus has already been counted; one frame
		// counts each word left.
		assertTrue(bonus > 0 && bonus < 4);
		g.frames(bonus);
		assertEquals(0, g.get("DCGrid", "pendingBonus"));
		assertEquals(317, Game.on(me(g), "getAccrued"));
		// solved without help: the bronze trophy
		assertEquals(17, g.press(Game.FIRE).state());
		// Tag 21412 is the bronze trophy (see trophyListsOfTheTeam).
		assertEquals(1, Game.on(me(g), "getCount", 21412));
		assertEquals(13, g.press(Game.FIRE).state());
		assertTrue(((String) g.call("CanvasUtil", "getText", g.get("DCGrid", "newItemsScreen"), 1)).indexOf("Blouse") > 0);
		// "try them on": the wardrobe row of the new item
		g.press(Game.FIRE).until(3, 400).frames(10);
		assertEquals(13, g.phase());
		assertEquals(6, Game.on(me(g), "getPreviousStage"));
	}

	// With no avatar the points wait; "Create it now?" Yes goes back to the menu, and play goes on.
	@Test
	public void puzzleSolvedWithNoAvatar() throws Exception
	{
		Game g = solve(GameplayTest.play(fresh(OFFLINE))).frames(10);
		// State 18 asks "Create it now?"; the 13 letter points wait in pendingCoins.
		assertEquals(18, g.state());
		g.keys(Game.SOFT_LEFT).until(3, 400).frames(5);
		assertEquals(1001, g.phase());
		assertEquals(13, g.get("DCGrid", "pendingCoins"));
		g.press(Game.FIRE).until(9, 200).frames(5);
		assertEquals(3, GameplayTest.mode(g));
	}

	// An avatar in a team of three (as the server would send it) saved in record "data", then a
	// restart.
	static Game savedTeam() throws Exception
	{
		Game g = fresh(ONLINE);
		Object me = me(g), team = g.loader.loadClass("Attempts").getConstructor(String.class).newInstance("Cafe");
		Game.on(me, "unlock");
		Game.on(me, "setName", "Bob");
		Game.on(me, "setGender", 1);
		Game.on(me, "setSlot", 0, 5);
		// Tag 21413, counted once, shows as "Gold trophy x1" on screen 48.
		Game.on(me, "incrementCount", 21413);
		Game.on(team, "setLevel", 3);
		Game.on(team, "setScore", 5000);
		Hashtable props = new Hashtable(), trophy = new Hashtable();
		String[] keys = { "gen", "cig", "sfg", "sc", "scr" };
		int[] values = { 0, 6, 10, 0, 50 };
		for (int i = 0; i < 5; i++)
		{
			props.put(keys[i], new Integer(values[i]));
		}
		// Worked: tag 21412 with count 2 gives "Bronze trophy x2" for Ann.
		trophy.put("tag", 21412);
		trophy.put("count", 2);
		Vector trophies = new Vector();
		trophies.addElement(trophy);
		Game.on(team, "addEntry", 1, "Ann", props, trophies);
		// Cy has no trophies, so screen 86 does not list him.
		Game.on(team, "addEntry", 2, "Cy", props, null);
		// The team is put in both places the game keeps it before saveState writes record "data".
		g.set("DCGrid", "board", team);
		Game.on(me, "setTeam", team);
		g.call("DCGrid", "saveState");
		// A new Game reads the saved record back, as after a restart.
		return new Game().toMenu().frames(20);
	}

	@Test
	public void trophyListsOfTheTeam() throws Exception
	{
		Game g = savedTeam().press(Game.DOWN, Game.DOWN, Game.DOWN, Game.DOWN, Game.FIRE);
		assertEquals(85, g.phase());
		assertEquals(86, g.press(Game.DOWN, Game.FIRE).phase());
		// own trophies first, then the members who have any
		assertTrue(screen(g, 86).startsWith("Team members|Trophies|Ann|"));
		assertEquals(48, g.press(Game.FIRE).phase());
		assertTrue(screen(g, 48).indexOf("Gold trophy x1") > 0);
		assertEquals(86, g.keys(Game.SOFT_RIGHT).phase());
		assertEquals(49, g.press(Game.DOWN, Game.FIRE).phase());
		assertTrue(screen(g, 49).startsWith("Ann|"));
		assertTrue(screen(g, 49).indexOf("Bronze trophy x2") > 0);
	}

	@Test
	public void recordGivesBackTheAvatarAndTeam() throws Exception
	{
		Game g = savedTeam();
		Object me = me(g), team = g.get("DCGrid", "board");
		assertEquals("Bob", Game.on(me, "getName"));
		assertTrue((Boolean) Game.on(me, "isUnlocked"));
		assertEquals(1, Game.on(me, "getGender"));
		assertEquals(5, Game.on(me, "getSlot", 0));
		assertEquals(1, Game.on(me, "getCount", 21413));
		assertEquals("Cafe", Game.on(team, "getName"));
		assertEquals(3, Game.on(team, "getLevel"));
		assertEquals(5000, Game.on(team, "getScore"));
		assertEquals(2, Game.on(team, "getCount"));
		assertEquals("Cy", Game.on(Game.on(team, "getEntry", 1), "getName"));
		// Entries come back in the order they were added: 0 is Ann and 1 is Cy, whatever first
		// argument was given.
		assertEquals(2, Game.on(Game.on(team, "getEntry", 0), "getCount", 21412));
	}

	@Test
	public void itemUnlocksOnlyAtItsCost()
	{
		StageChain me = new StageChain("Ann", 0, false);
		me.setTeam(new Attempts(2));
		// One point short of the blouse's 315: nothing unlocks and the stage stays at 5.
		me.accrue(314);
		assertFalse(me.hasMessages());
		assertEquals(5, me.getPreviousStage());
		me.accrue(1);
		assertTrue(me.hasMessages());
		assertEquals(6, me.getPreviousStage());
		assertEquals(me.getStageName(6), me.getMessages()[0]);
		// the items of team level 2 wait for that level, whatever the points
		me.accrue(100000);
		// With points to spare, unlocking stops at stage 12, below the items of the next team
		// level.
		assertEquals(-1, me.getActiveIndex());
		assertEquals(12, me.getPreviousStage());
		// the items just unlocked are marked new, behind the two stages that are no items
		StageChain.clearFlags();
		me.clearBonus();
		for (int stage = 6; stage <= 10; stage++)
		{
			assertTrue(StageChain.isFlagged(stage));
		}
	}

	@Test
	public void changeAndDeleteSoftKeysOfTheCreator() throws Exception
	{
		Game g = fresh(ONLINE).press(Game.DOWN, Game.DOWN, Game.FIRE).keys(Game.SOFT_LEFT).press(Game.FIRE);
		assertEquals(16, g.phase());
		// Change on the focused gender: the next one
		g.keys(Game.SOFT_LEFT);
		assertEquals(1, Game.on(me(g), "getGender"));
		g.keys(Game.SOFT_RIGHT);
		assertEquals(90, g.phase());
		// Delete erases the last letter of the name
		g.press('2').frames(30).press('3').keys(Game.SOFT_LEFT);
		assertEquals("a", g.call("CanvasUtil", "getItemText", ((Object[][]) ((Object[]) g.get("DCGrid", "boardState"))[10])[90], 0));
	}

	// The screen as painted.
	static int[] pixels(Game g)
	{
		// Matches the 240 x 320 image that Game paints into.
		int[] rgb = new int[240 * 320];
		g.screen.getRGB(rgb, 0, 240, 0, 0, 240, 320);
		return rgb;
	}

	@Test
	public void smallerPanelLeavesNoOldPanelAround() throws Exception
	{
		// Progress, then Team trophies: the smaller "Team members" panel takes the place of Progress
		Game g = savedTeam().press(Game.DOWN, Game.DOWN, Game.DOWN, Game.DOWN, Game.FIRE, Game.DOWN, Game.FIRE);
		assertEquals(86, g.phase());
		// what is shown is what a whole redraw shows
		int[] shown = pixels(g);
		// Forces a full redraw; equal pixels show that the smaller panel's partial paint left no
		// trace of the larger one.
		g.set("DCGrid", "dirty", Boolean.TRUE);
		assertArrayEquals(shown, pixels(g.frame()));
	}
}
