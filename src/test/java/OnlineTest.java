/*
 * Starts one local HTTP server whose handler writes back whatever bytes fixedReply holds, so each
 * test sets fixedReply first and then drives a real ServiceRequest against it through call. The
 * setup also builds the game's MIDlet and canvas before any request, and stop sets the static
 * MIDlet and base URL back to null. encode runs ServiceConnection.write, and the round-trip test
 * reads the same bytes back with ServiceConnection.read.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetSocketAddress;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

// The online rules: the wire encoding and how ServiceRequest judges a reply. Runs
// without a display (Connector.open("http://...") works outside the emulator) on the test device
// of Game, which answers MIDlet.getAppProperty and lays out the loading screen's text.
public class OnlineTest
{
	static HttpServer fixed;
	static byte[] fixedReply;

	@BeforeClass
	public static void start() throws Exception
	{
		// a server that answers every call with fixedReply
		fixed = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A zero-length reply is announced as -1, which HttpServer takes as no body; writing the
		// empty array then adds nothing.
		fixed.createContext("/", x -> { x.sendResponseHeaders(200, fixedReply.length == 0 ? -1 : fixedReply.length); x.getResponseBody().write(fixedReply); x.close(); });
		fixed.start();
		Game.device();
		System.setProperty("MIDlet-Version", "1.0");
		// the game's MIDlet and canvas, as on the phone
		GridBase.midlet = new DCGridMIDlet();
		new DCGrid();
	}

	@AfterClass
	public static void stop()
	{
		fixed.stop(0);
		GridBase.midlet = null;
		ServiceRequest.baseUrl = null;
	}

	static ServiceRequest call(HttpServer server, int service, Hashtable params)
	{
		// baseUrl is static, so every later request goes to this server until stop clears it.
		ServiceRequest.baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/services/adapter/1070/";
		ServiceRequest request = new ServiceRequest();
		request.addRequest(service, params);
		// connect must report 0 before run, and run is called on this thread, so done is already
		// set when it returns.
		assertEquals(0, request.connect());
		request.run();
		assertTrue(request.done);
		return request;
	}

	static Hashtable table(Object... keysAndValues)
	{
		Hashtable t = new Hashtable();
		for (int i = 0; i < keysAndValues.length; i += 2)
		{
			// Keys and values alternate, so an odd-length list leaves a key without a value and
			// throws ArrayIndexOutOfBoundsException.
			t.put(keysAndValues[i], keysAndValues[i + 1]);
		}
		return t;
	}

	static byte[] encode(Object value) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ServiceConnection.write(new DataOutputStream(out), value);
		return out.toByteArray();
	}

	@Test
	public void encodesEachTypeBothWays() throws Exception
	{
		Vector list = new Vector();
		list.addElement(table("tag", 21412, "count", 2));
		list.addElement("x");
		Hashtable sent = table("b", Boolean.TRUE, "i", -7, "s", "Zoë", "h", table("n", 1), "v", list,
				"ia", new Integer[] { 3, 1 }, "sa", new String[] { "/a", "" });
		// Integer[] maps to type code 8 and String[] to 12, checked before the round trip.
		assertEquals(8, ServiceConnection.typeOf(sent.get("ia")));
		assertEquals(12, ServiceConnection.typeOf(sent.get("sa")));
		Hashtable got = (Hashtable) ServiceConnection.read(new DataInputStream(new ByteArrayInputStream(encode(sent))));
		assertEquals(Boolean.TRUE, got.get("b"));
		assertEquals(-7, got.get("i"));
		assertEquals("Zoë", got.get("s"));
		// Hashtable and Vector compare by contents, so these checks cover the nested table and
		// list entry by entry.
		assertEquals(sent.get("h"), got.get("h"));
		assertEquals(list, got.get("v"));
		assertArrayEquals((Integer[]) sent.get("ia"), (Integer[]) got.get("ia"));
		assertArrayEquals((String[]) sent.get("sa"), (String[]) got.get("sa"));
	}

	@Test
	public void replyWithoutRetcIsSuccessAndEmptyReplyIsFailure() throws Exception
	{
		// A table without retc counts as success: state 0, and getResult is that table.
		fixedReply = encode(table("tok", "t1"));
		ServiceRequest request = call(fixed, 1, table("un", "a", "pin", "1"));
		assertEquals(0, request.getState());
		assertEquals("t1", request.getResult().get("tok"));
		fixedReply = new byte[0];
		// An empty body and an empty table both end in state 7.
		assertEquals(7, call(fixed, 1, table("un", "a", "pin", "1")).getState());
		fixedReply = encode(new Hashtable());
		assertEquals(7, call(fixed, 1, table("un", "a", "pin", "1")).getState());
	}
}
