import static org.junit.Assert.*;

import java.net.ServerSocket;
import java.util.Hashtable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.util.MemoryRecordStoreManager;

import com.sun.net.httpserver.HttpServer;

// The online services, played through the game's screens against the stand-in server.
public class NetworkTest
{
	/**
	 * ERASE is the LEFT key; the tests press it once per character to clear a field before typing
	 * again.
	 */
	static final int UP = Game.UP, DOWN = Game.DOWN, FIRE = Game.FIRE, LSK = Game.SOFT_LEFT, RSK = Game.SOFT_RIGHT, ERASE = Game.LEFT;
	static HttpServer server;
	Game g;

	@BeforeClass
	public static void start() throws Exception
	{
		// Port 0 takes a free port; start(boolean, String) reads it back through getAddress().
		server = GameServer.start(0);
		System.setProperty("MIDlet-Version", "1.0");
	}

	@AfterClass
	public static void stop()
	{
		server.stop(0);
		// System properties outlive this class, so the URL of the stopped server is replaced for
		// the test classes that run after it.
		System.setProperty("Server-URL", "nolink");
	}

	// a start on a new phone (no records) or again on this one, at the main menu
	void start(boolean newPhone, String url) throws Exception
	{
		Game.device();
		if (newPhone)
		{
			// Without newPhone the records of the earlier start stay, so its token and avatar
			// carry over to this start.
			Game.records = new MemoryRecordStoreManager();
		}
		System.setProperty("Server-URL", url != null ? url : "http://127.0.0.1:" + server.getAddress().getPort() + "/");
		g = new Game().toMenu().frames(5);
	}

	// frames until the state, in real time while a request runs on its thread
	void until(int state) throws Exception
	{
		// Reaching state 3 is not enough while a request object is still set. Frames sleep 10 ms
		// only while a request runs, so the wait is bounded at about 5000 × 10 ms = 50 s.
		for (int i = 0; i < 5000 && (g.frame().state() != state || state == 3 && g.get("DCGrid", "connection") != null); i++)
		{
			Thread.sleep(g.get("DCGrid", "connection") != null ? 10 : 0);
		}
		assertEquals(state, g.state());
	}

	// main menu: down to the entry (3 team, 4 progress), then fire
	void menu(int entry)
	{
		// There is no bound on this loop, so the entry must be among entryIds or DOWN is pressed
		// for ever.
		while (((byte[]) g.get("DCGrid", "entryIds"))[((int[]) ((Object[]) g.get("DCGrid", "boardState"))[4])[3]] != entry)
		{
			g.keys(DOWN);
		}
		g.keys(FIRE);
	}

	// letters by multi-tap; digits go into number fields as they are
	void type(String text) throws Exception
	{
		// The position of a character in its key's string is the number of extra taps. For
		// example, 'v' is at index 1 of "tuv8", so key 8 is pressed twice.
		String[] pad = { " 0", ".-1", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9" };
		for (int i = 0, k, last = -1; i < text.length(); i++, last = k)
		{
			// Only characters on this pad work: an upper-case letter runs k past the end of pad
			// and throws.
			for (k = 0; pad[k].indexOf(text.charAt(i)) < 0; k++);
			if (k == last)
			{
				// Two characters on the same key need a pause, so the second taps start a new
				// character instead of cycling the last one. This applies to digits too, so "0000"
				// costs about three seconds.
				Thread.sleep(1001);
			}
			// A digit is pressed once, since number fields take it as it is.
			for (int n = Character.isDigit(text.charAt(i)) ? 0 : pad[k].indexOf(text.charAt(i)); n >= 0; n--)
			{
				g.press('0' + k);
			}
		}
	}

	// ServiceRequest.retCode, or its state for "state"
	int request(String field) throws Exception
	{
		Object r = g.get("DCGrid", "connection");
		// The field must be a public int on the request object.
		return r.getClass().getField(field).getInt(r);
	}

	// Team, no avatar yet: OK, a new player, the avatar Done, the name, no passcode, go online
	GameServer.Account register(String name) throws Exception
	{
		start(true, null);
		menu(3);
		g.keys(LSK, FIRE, RSK);
		type(name);
		g.keys(FIRE, RSK, LSK);
		until(3);
		// Each test needs a new name. Accounts live for the whole class, and a taken name is
		// registered with a number added, so this lookup would return the earlier account.
		return (GameServer.Account) GameServer.accounts.get(name.toUpperCase());
	}

	// points of a puzzle, then Team, Team status, Sync
	void sync(int points) throws Exception
	{
		// This adds points as a finished puzzle would, without playing one.
		Game.on(g.get("DCGrid", "player"), "accrue", points);
		menu(3);
		g.keys(DOWN, FIRE, LSK);
		until(3);
	}

	@Test
	public void registerCreatesTheAvatarOnline() throws Exception
	{
		GameServer.Account a = register("dave");
		assertEquals(a.tok, g.get("DCGrid", "tokenStr"));
		assertNotNull(a.props);
		assertEquals(true, Game.on(g.get("DCGrid", "player"), "isUnlocked"));
		assertEquals(a.cafe.name, Game.on(g.get("DCGrid", "board"), "getName"));
	}

	@Test
	public void logInWithNameAndPinOnANewPhone() throws Exception
	{
		GameServer.Account a = register("dan");
		// Team, OK, "I already have an account": the name and a wrong PIN
		start(true, null);
		menu(3);
		g.keys(LSK, DOWN, FIRE);
		type("dan");
		g.keys(DOWN);
		type("0000");
		g.keys(DOWN, FIRE);
		// State 44 is where a failed request stops; the request object is still there to read.
		until(44);
		assertEquals(102, request("retCode"));
		// back to the form, no longer active: the right PIN
		g.keys(FIRE);
		assertEquals(83, g.phase());
		assertFalse((Boolean) g.call("CanvasUtil", "isActive", (Object) ((Object[][]) ((Object[]) g.get("DCGrid", "boardState"))[10])[83]));
		// DOWN returns to the PIN field, and four erases clear the "0000" typed before.
		g.keys(DOWN, ERASE, ERASE, ERASE, ERASE);
		type(a.pin);
		g.keys(DOWN, FIRE);
		until(3);
		assertEquals(a.tok, g.get("DCGrid", "tokenStr"));
		assertEquals(a.pin, g.get("DCGrid", "savedPin"));
		assertEquals(3, g.get("DCGrid", "validationState"));
		assertEquals("dan", Game.on(g.get("DCGrid", "player"), "getName"));
		assertEquals(a.cafe.name, Game.on(g.get("DCGrid", "board"), "getName"));
	}

	@Test
	public void syncSendsThePointsAndTheyComeBack() throws Exception
	{
		GameServer.Account a = register("eve");
		// earned before the game went online this time: the server's avatar first, then the sync
		start(false, null);
		sync(120);
		assertEquals(120, a.scr);
		assertEquals(120, a.cafe.sc);
		assertEquals(120, Game.on(g.get("DCGrid", "player"), "getScore"));
		assertEquals(0, Game.on(g.get("DCGrid", "player"), "getAccrued"));
		assertEquals(120, Game.on(g.get("DCGrid", "board"), "getScore"));
	}

	@Test
	public void createJoinAndViewATeam() throws Exception
	{
		GameServer.Account a = register("fay");
		String first = a.cafe.name;
		// Team, Create team
		menu(3);
		g.keys(DOWN, DOWN, DOWN, FIRE);
		type("owl");
		g.keys(DOWN, FIRE);
		until(3);
		assertEquals("owl", Game.on(g.get("DCGrid", "board"), "getName"));
		// The passcode is read now, because the joins below move the account to another team.
		String passcode = a.cafe.passcode;
		// Join team: the first team known
		menu(3);
		g.keys(DOWN, DOWN, FIRE, FIRE);
		until(3);
		assertEquals(first, Game.on(g.get("DCGrid", "board"), "getName"));
		// Join team, Enter a passcode
		menu(3);
		g.keys(DOWN, DOWN, FIRE, UP, UP, FIRE);
		type(passcode);
		g.keys(DOWN, FIRE);
		until(3);
		assertEquals("owl", a.cafe.name);
		assertEquals("owl", Game.on(g.get("DCGrid", "board"), "getName"));
		// Team status
		menu(3);
		g.keys(DOWN, FIRE);
		assertEquals(69, g.phase());
	}

	@Test
	public void leaderboardListThenTable() throws Exception
	{
		register("gus");
		sync(50);
		// Progress, Leaderboards: the list, then the first table
		menu(4);
		g.keys(DOWN, DOWN, FIRE);
		until(3);
		assertEquals(91, g.phase());
		g.keys(FIRE);
		until(3);
		assertEquals(92, g.phase());
		Object rows = ((Hashtable) ((Hashtable) g.get("DCGrid", "leaderEntries")).get("PT")).get("td");
		// This matches a row ending in the name and its points, whatever its rank.
		assertTrue(java.util.Arrays.deepToString((Object[]) rows).contains(", gus, 50]"));
	}

	@Test
	public void validateWithTheCodeOfTheTextMessage() throws Exception
	{
		GameServer.Account a = register("hal");
		// Team, My account, Validate: a phone number
		menu(3);
		g.keys(FIRE);
		assertEquals(82, g.phase());
		g.keys(LSK);
		type("5551234");
		g.keys(DOWN, FIRE);
		until(3);
		assertEquals(94, g.phase());
		assertEquals(1, g.get("DCGrid", "validationState"));
		// My account, Continue, I have a code: a wrong code is not valid
		g.keys(LSK);
		menu(3);
		g.keys(FIRE, LSK, DOWN, FIRE);
		type("0000");
		g.keys(DOWN, FIRE);
		until(44);
		assertEquals(102, request("retCode"));
		g.keys(FIRE);
		assertEquals(96, g.phase());
		assertEquals(1, g.get("DCGrid", "validationState"));
		// the code that the server printed: the account info shows the account validated and the code as its PIN
		g.keys(ERASE, ERASE, ERASE, ERASE);
		type(a.pin);
		g.keys(DOWN, FIRE);
		until(3);
		assertEquals(82, g.phase());
		assertEquals(3, g.get("DCGrid", "validationState"));
		assertEquals(a.pin, g.get("DCGrid", "savedPin"));
	}

	@Test
	public void pointsWaitThroughACancelledSyncUnlessCheated() throws Exception
	{
		GameServer.Account a = register("ida");
		// Sync while the server does not answer (its lock is held here), Cancel: the points wait
		synchronized (GameServer.class)
		{
			Game.on(g.get("DCGrid", "player"), "accrue", 17);
			menu(3);
			g.keys(DOWN, FIRE, LSK, RSK);
			until(44);
			assertEquals(9, request("state"));
		}
		g.keys(FIRE);
		until(3);
		assertEquals(17, Game.on(g.get("DCGrid", "player"), "getAccrued"));
		// Sync again: they are sent and kept
		sync(0);
		assertEquals(17, Game.on(g.get("DCGrid", "player"), "getScore"));
		assertEquals(0, Game.on(g.get("DCGrid", "player"), "getAccrued"));
		// the points of the secret code are dropped at the sync, not sent
		g.press('4', '6', '8', '2', '3', '2', '6', '7').press(FIRE).until(3, 20).press('0');
		assertEquals(100, Game.on(g.get("DCGrid", "player"), "getAccrued"));
		// The score is taken before the sync; it must not change.
		int sent = a.scr;
		sync(0);
		assertEquals(sent, a.scr);
	}

	// points that wait after a sync the server refused with code 11 are counted once when the
	// server's avatar comes
	@Test
	public void pointsWaitingCountOnceInTheAvatarFromTheServer()
	{
		StageChain me = new StageChain("Ann", 0, false);
		me.setTeam(new Attempts(2));
		me.commitProgress(17);
		Hashtable props = new Hashtable();
		for (String key : new String[] { "gen", "cig", "sfg", "sc", "scr" })
		{
			props.put(key, new Integer(0));
		}
		// The flag is static, so it is cleared again before the assertion.
		DCGrid.busy = true;
		me.importState(props, null, false);
		DCGrid.busy = false;
		assertEquals(17, me.getAccrued());
	}

	@Test
	public void serverErrorAndNoServer() throws Exception
	{
		register("ivy");
		// a passcode no team has: the server's error, and no result
		menu(3);
		g.keys(DOWN, DOWN, FIRE, UP, UP, FIRE);
		type("zz");
		g.keys(DOWN, FIRE);
		until(44);
		assertEquals(8, request("state"));
		assertEquals(1204, request("retCode"));
		assertNull(Game.on(g.get("DCGrid", "connection"), "getResult"));
		g.keys(FIRE);
		until(3);
		// no server: the connection error
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		start(false, "http://127.0.0.1:" + closed.getLocalPort() + "/");
		menu(3);
		g.keys(DOWN, FIRE, LSK);
		until(44);
		assertEquals(5, request("state"));
	}

	@Test
	public void offlineWithNolink() throws Exception
	{
		start(true, "nolink");
		// Team, OK: the avatar is made on the phone; Team then shows the team status alone
		menu(3);
		g.keys(LSK, RSK);
		assertEquals(true, Game.on(g.get("DCGrid", "player"), "isUnlocked"));
		menu(3);
		assertEquals(69, g.phase());
		assertNull(g.get("DCGrid", "connection"));
		// With "nolink" no request is made and the base URL stays empty.
		assertEquals("", g.get("ServiceRequest", "baseUrl"));
	}
}
