// Stand-in for the game's server (not the original server): answers the services that
// ServiceRequest.paths lists, from what it was sent, and keeps accounts, avatars, teams ("cafes"),
// stats and leaderboards in memory only. Runs with the JDK alone, on 127.0.0.1:
//   java -cp target/classes GameServer [port]        (port 8642 when none is given)
// and the game's app property 13 is then "http://127.0.0.1:<port>/". The wire encoding is
// ServiceConnection.write/read, the same code as the game's. It never validates an account by
// itself: the text message with the code (the account's PIN) is printed on its console instead of
// sent, and only account/login with that code, as the player types it, validates the account.
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class GameServer
{
	static final int TEAM_SIZE = 5;
	// team points that take a team from level 1 to 2, 2 to 3, 3 to 4 and 4 to 5 (the game's DCGrid.onlineLevelPoints)
	static final int[] LEVEL_POINTS = { 28500, 48000, 60000, 120000 };

	static class Account
	{
		String name, pin, tok;
		boolean validated;
		Hashtable props; // null until the avatar is created
		Vector inv = new Vector();
		int scr;
		Cafe cafe;
		// the team's turns: syncs of the other members since this player's own (the game's "nt")
		int turns;
	}

	static class Cafe
	{
		int id, sc;
		String name, passcode;
		Vector members = new Vector();
	}

	static class Failure extends Exception
	{
		final int retc;

		Failure(int retc, String msg)
		{
			super(msg);
			this.retc = retc;
		}
	}

	static final Hashtable accounts = new Hashtable(); // upper-case name -> Account
	static final Hashtable tokens = new Hashtable(); // tok -> Account
	static final Vector cafes = new Vector(); // Cafe with id i at i - 1
	static final Hashtable boards = new Hashtable(); // table name -> (account name -> Integer points)
	static final Random random = new Random();

	public static void main(String[] args) throws IOException
	{
		HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8642);
		System.out.println("stand-in game server on http://127.0.0.1:" + server.getAddress().getPort() + "/");
	}

	// port 0 takes a free port
	public static HttpServer start(int port) throws IOException
	{
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/services/adapter/", GameServer::handle);
		server.start();
		return server;
	}

	static void handle(HttpExchange exchange) throws IOException
	{
		byte[] body = null;
		try
		{
			// /services/adapter/<adapter id>/<service path>
			String[] parts = exchange.getRequestURI().getPath().split("/", 5);
			Hashtable params = (Hashtable) ServiceConnection.read(new DataInputStream(exchange.getRequestBody()));
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ServiceConnection.write(new DataOutputStream(out), answer(parts.length == 5 ? parts[4] : "", params));
			body = out.toByteArray();
		}
		catch (Exception e)
		{
			// not a request in the game's encoding
		}
		exchange.sendResponseHeaders(body == null ? 400 : 200, body == null ? -1 : body.length);
		if (body != null)
		{
			exchange.getResponseBody().write(body);
		}
		exchange.close();
	}

	// One call answers flat; a chain ("*chain*") answers one table per "/path", run in order with the
	// shared parameters. The first failure ends the chain and its retc and msg go to the top level.
	static synchronized Hashtable answer(String path, Hashtable params)
	{
		String[] chain = (String[]) params.get("*chain*");
		Hashtable reply = new Hashtable();
		try
		{
			if (chain == null)
			{
				reply = call(path, params);
			}
			else
			{
				for (int i = 0; i < chain.length; i++)
				{
					reply.put(chain[i], call(chain[i].substring(1), params));
				}
			}
			reply.put("retc", Integer.valueOf(0));
		}
		catch (Failure f)
		{
			reply.put("retc", Integer.valueOf(f.retc));
			reply.put("msg", f.getMessage());
		}
		return reply;
	}

	static Hashtable call(String path, Hashtable p) throws Failure
	{
		Hashtable r = new Hashtable();
		Account a;
		switch (path)
		{
			case "reg/newAccount":
			{
				String wanted = text(p, "accountName").trim(), name = wanted;
				if (wanted.length() == 0)
				{
					throw new Failure(1, "No account name.");
				}
				for (int n = 2; accounts.containsKey(name.toUpperCase()); n++)
				{
					name = wanted + n;
				}
				a = new Account();
				a.name = name;
				a.pin = String.valueOf(1000 + random.nextInt(9000));
				do
				{
					a.tok = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
				}
				while (tokens.containsKey(a.tok));
				accounts.put(name.toUpperCase(), a);
				tokens.put(a.tok, a);
				r.put("tok", a.tok);
				if (!name.equals(wanted))
				{
					r.put("un", name);
				}
				return r;
			}
			case "account/login":
				a = (Account) accounts.get(text(p, "un").toUpperCase());
				if (a == null)
				{
					throw new Failure(100, "Unknown account.");
				}
				// 102: what the game takes for a wrong code (text 242) and for a wrong PIN (the log-in form again)
				if (!a.pin.equals(text(p, "pin")))
				{
					throw new Failure(102, "Wrong PIN or code.");
				}
				// the right PIN proves the code that went to the phone
				a.validated = true;
				r.put("tok", a.tok);
				return r;
			case "account/validateAccountWithPhoneNumber":
				a = account(p);
				if (text(p, "fph").trim().length() == 0)
				{
					throw new Failure(1, "No phone number.");
				}
				// the text message the code would go out in, printed instead of sent
				System.out.println("text message to " + text(p, "fph").trim() + ": your code for " + a.name + " is " + a.pin);
				r.put("vm", "outofband");
				return r;
			case "account/isAccountValidated":
				a = account(p);
				r.put("val", Boolean.valueOf(a.validated));
				if (a.validated)
				{
					r.put("pin", a.pin);
				}
				return r;
			case "avatar/createAvatar":
			{
				a = account(p);
				Hashtable prof = (Hashtable) p.get("prof");
				a.props = (Hashtable) ((Hashtable) prof.get("props")).clone();
				a.inv = prof.get("inv") instanceof Vector ? (Vector) prof.get("inv") : new Vector();
				a.scr = 0;
				return r;
			}
			case "avatar/updateAvatar":
			{
				a = avatar(p);
				Hashtable change = (Hashtable) ((Hashtable) p.get("prof")).get("change");
				if (change.get("props") instanceof Hashtable)
				{
					a.props.putAll((Hashtable) change.get("props"));
				}
				if (change.get("inv") instanceof Vector)
				{
					a.inv = (Vector) change.get("inv");
				}
				return r;
			}
			case "avatar/getAvatar":
			{
				a = avatar(p);
				Hashtable prof = new Hashtable();
				prof.put("props", props(a));
				prof.put("inv", a.inv);
				r.put("prof", prof);
				return r;
			}
			case "stats/reportStats":
			{
				a = account(p);
				int chips = p.get("chips") instanceof Integer ? ((Integer) p.get("chips")).intValue() : 0;
				a.scr += chips;
				if (a.cafe != null)
				{
					a.cafe.sc += chips;
					for (int i = 0; i < a.cafe.members.size(); i++)
					{
						((Account) a.cafe.members.elementAt(i)).turns++;
					}
				}
				a.turns = 0;
				// data: table name -> {table: [{column: Integer[]}, ...]}; every value adds to the sender's row
				Hashtable data = p.get("data") instanceof Hashtable ? (Hashtable) p.get("data") : new Hashtable();
				for (Enumeration e = data.keys(); e.hasMoreElements();)
				{
					String nm = (String) e.nextElement();
					Hashtable board = (Hashtable) boards.get(nm);
					if (board == null)
					{
						boards.put(nm, board = new Hashtable());
					}
					int points = board.containsKey(a.name) ? ((Integer) board.get(a.name)).intValue() : 0;
					Vector columns = (Vector) ((Hashtable) data.get(nm)).get("table");
					for (int i = 0; i < columns.size(); i++)
					{
						for (Enumeration c = ((Hashtable) columns.elementAt(i)).elements(); c.hasMoreElements();)
						{
							Object values = c.nextElement();
							for (int j = 0; values instanceof Integer[] && j < ((Integer[]) values).length; j++)
							{
								points += ((Integer[]) values)[j].intValue();
							}
						}
					}
					board.put(a.name, Integer.valueOf(points));
				}
				return r;
			}
			case "misc/getHotChocolate":
				// no promotion to offer
				account(p);
				return r;
			case "cafe/getTrophyNames":
				// no trophy names kept here, so the game keeps its own list
				return r;
			case "cafe/createCafe":
			{
				a = account(p);
				String name = text(p, "name").trim();
				if (name.length() == 0)
				{
					throw new Failure(1200, "No team name.");
				}
				for (int i = 0; i < cafes.size(); i++)
				{
					if (((Cafe) cafes.elementAt(i)).name.equalsIgnoreCase(name))
					{
						throw new Failure(1201, "Team name taken.");
					}
				}
				join(a, newCafe(name));
				return cafe(a, p);
			}
			case "cafe/joinCafe":
			{
				a = account(p);
				Cafe c = a.cafe;
				if (p.get("passcode") instanceof String)
				{
					c = null;
					for (int i = 0; i < cafes.size() && c == null; i++)
					{
						if (((Cafe) cafes.elementAt(i)).passcode.equals(p.get("passcode")))
						{
							c = (Cafe) cafes.elementAt(i);
						}
					}
					if (c == null)
					{
						throw new Failure(1204, "No team with this passcode.");
					}
					if (c != a.cafe && c.members.size() >= TEAM_SIZE)
					{
						throw new Failure(1205, "Team is full.");
					}
				}
				// without a passcode: the own team, else the first with room, else a new one
				for (int i = 0; i < cafes.size() && c == null; i++)
				{
					if (((Cafe) cafes.elementAt(i)).members.size() < TEAM_SIZE)
					{
						c = (Cafe) cafes.elementAt(i);
					}
				}
				join(a, c != null ? c : newCafe("Cafe " + (cafes.size() + 1)));
				return cafe(a, p);
			}
			case "cafe/getCafe":
				a = account(p);
				if (a.cafe == null)
				{
					throw new Failure(1208, "Not in a team.");
				}
				return cafe(a, p);
			case "stats/getLeaderBoardList":
			{
				account(p);
				Vector lb = new Vector();
				for (Enumeration e = boards.keys(); e.hasMoreElements();)
				{
					Hashtable entry = new Hashtable();
					entry.put("nm", e.nextElement());
					entry.put("tl", entry.get("nm"));
					entry.put("gid", Integer.valueOf(1));
					lb.addElement(entry);
				}
				r.put("lb", lb);
				return r;
			}
			case "stats/getLeaderBoard":
			{
				a = account(p);
				int top = number(p, "maxtop"), near = number(p, "maxadj");
				Hashtable tables = new Hashtable();
				String[] names = text(p, "table").split(",");
				for (int i = 0; i < names.length; i++)
				{
					if (names[i].length() > 0)
					{
						tables.put(names[i], leaderboard((Hashtable) boards.get(names[i]), a.name, top, near));
					}
				}
				r.put("tables", tables);
				return r;
			}
			default:
				throw new Failure(1, "Unknown service " + path + ".");
		}
	}

	static String text(Hashtable p, String key)
	{
		return p.get(key) instanceof String ? (String) p.get(key) : "";
	}

	static int number(Hashtable p, String key)
	{
		return p.get(key) instanceof Integer ? ((Integer) p.get(key)).intValue() : 0;
	}

	static Account account(Hashtable p) throws Failure
	{
		Account a = (Account) tokens.get(text(p, "tok"));
		if (a == null)
		{
			throw new Failure(3, "Session expired.");
		}
		return a;
	}

	static Account avatar(Hashtable p) throws Failure
	{
		Account a = account(p);
		if (a.props == null)
		{
			throw new Failure(1950, "No avatar.");
		}
		return a;
	}

	// the stored look plus the points the server holds
	static Hashtable props(Account a)
	{
		Hashtable props = (Hashtable) a.props.clone();
		props.put("scr", Integer.valueOf(a.scr));
		return props;
	}

	static Cafe newCafe(String name)
	{
		Cafe c = new Cafe();
		c.id = cafes.size() + 1;
		c.name = name;
		// letters, as the game's passcode field types them on the keypad
		c.passcode = "";
		while (c.passcode.length() < 6)
		{
			c.passcode += (char) ('a' + random.nextInt(26));
		}
		cafes.addElement(c);
		return c;
	}

	static void join(Account a, Cafe c)
	{
		if (a.cafe != c)
		{
			a.turns = 0;
			if (a.cafe != null)
			{
				a.cafe.members.removeElement(a);
			}
			c.members.addElement(a);
			a.cafe = c;
		}
	}

	// the player's team block; the members' avatars ("ava") only when asked for with ia
	static Hashtable cafe(Account a, Hashtable p)
	{
		Cafe c = a.cafe;
		Hashtable r = new Hashtable(), pr = new Hashtable();
		int level = 1, rest = c.sc;
		while (level <= LEVEL_POINTS.length && rest >= LEVEL_POINTS[level - 1])
		{
			rest -= LEVEL_POINTS[level++ - 1];
		}
		pr.put("sc", Integer.valueOf(c.sc));
		pr.put("le", Integer.valueOf(level));
		// the game reads "nt" as the team's turns (Attempts.setTurns), not as points
		pr.put("nt", Integer.valueOf(a.turns));
		r.put("cafeid", Integer.valueOf(c.id));
		r.put("name", c.name);
		r.put("passcode", c.passcode);
		r.put("pr", pr);
		if (Boolean.TRUE.equals(p.get("ia")))
		{
			Vector ava = new Vector();
			for (int i = 0; i < c.members.size(); i++)
			{
				Account m = (Account) c.members.elementAt(i);
				if (m.props != null)
				{
					Hashtable entry = new Hashtable();
					entry.put("name", m.name);
					entry.put("props", props(m));
					entry.put("inv", m.inv);
					ava.addElement(entry);
				}
			}
			r.put("ava", ava);
		}
		return r;
	}

	// rank, name and points of the top rows and of the rows next to the player's
	static Hashtable leaderboard(Hashtable board, String player, int top, int near)
	{
		Vector order = new Vector();
		for (Enumeration e = board == null ? new Hashtable().keys() : board.keys(); e.hasMoreElements();)
		{
			String name = (String) e.nextElement();
			int points = ((Integer) board.get(name)).intValue(), at = 0;
			while (at < order.size() && ((Integer) board.get(order.elementAt(at))).intValue() >= points)
			{
				at++;
			}
			order.insertElementAt(name, at);
		}
		int own = order.indexOf(player);
		Vector rows = new Vector();
		for (int i = 0; i < order.size(); i++)
		{
			if (i < top || (own >= 0 && Math.abs(i - own) <= near))
			{
				rows.addElement(Integer.valueOf(i));
			}
		}
		Integer[] rank = new Integer[rows.size()], points = new Integer[rows.size()];
		String[] names = new String[rows.size()];
		for (int i = 0; i < rows.size(); i++)
		{
			int row = ((Integer) rows.elementAt(i)).intValue();
			rank[i] = Integer.valueOf(row + 1);
			names[i] = (String) order.elementAt(row);
			points[i] = (Integer) board.get(names[i]);
		}
		Vector table = new Vector();
		table.addElement(column("rank", rank));
		table.addElement(column("name", names));
		table.addElement(column("score", points));
		Hashtable r = new Hashtable();
		r.put("cols", Integer.valueOf(3));
		r.put("rows", Integer.valueOf(rows.size()));
		r.put("table", table);
		return r;
	}

	static Hashtable column(String name, Object values)
	{
		Hashtable c = new Hashtable();
		c.put(name, values);
		return c;
	}
}
