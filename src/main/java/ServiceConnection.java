import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.HttpConnection;

// Worker of one ServiceRequest: posts the encoded parameter table on its own thread and decodes the
// reply table. The static side holds the client values sent with every request and the wire encoding:
// one tagged value, written and read with DataOutputStream/DataInputStream (the same code on both sides).
public class ServiceConnection implements Runnable
{
	public static String domain;
	public static String locale;
	public static String country;
	public static int clientId;
	public static int deviceId;
	public static int accountId;

	private HttpConnection connection;
	private Hashtable params;
	private Hashtable results = new Hashtable();
	// 0 not started, 1 running, 2 finished with results, 3 failed or stopped
	private int status;
	private OutputStream out;
	private InputStream in;

	// The two other arguments are always null at the only call site.
	public ServiceConnection(HttpConnection connection, Object unusedA, Object unusedB)
	{
		this.connection = connection;
	}

	// Called once at start-up when the game is online: the client values sent with every request.
	public static void startConnection()
	{
		String value = System.getProperty("microedition.locale");
		// With no locale, or an empty one, the locale is "en".
		locale = (value == null || value.length() == 0) ? "en" : value;
		// The country is what follows the separator: "en-US" gives "US", "en" gives "".
		int cut = Math.max(locale.indexOf('-'), locale.indexOf('_'));
		country = cut < 0 ? "" : locale.substring(cut + 1);
		value = System.getProperty("microedition.platform");
		// Masked to a non-negative int; with no platform property it is 0.
		deviceId = value == null ? 0 : value.hashCode() & 0x7fffffff;
	}

	// Type tag of a value on the wire: -1 for a type the encoding does not carry.
	public static byte typeOf(Object value)
	{
		if (value == null)
		{
			return 0;
		}
		if (value instanceof Boolean)
		{
			return 1;
		}
		if (value instanceof Integer)
		{
			return 2;
		}
		if (value instanceof String)
		{
			return 4;
		}
		if (value instanceof Hashtable)
		{
			return 5;
		}
		if (value instanceof Vector)
		{
			return 6;
		}
		if (value instanceof Integer[])
		{
			return 8;
		}
		if (value instanceof String[])
		{
			return 12;
		}
		return -1;
	}

	public static void write(DataOutputStream out, Object value) throws IOException
	{
		byte type = typeOf(value);
		out.writeByte(type);
		switch (type)
		{
			case 0:
				break;
			case 1:
				out.writeBoolean(((Boolean) value).booleanValue());
				break;
			case 2:
				out.writeInt(((Integer) value).intValue());
				break;
			case 4:
				// writeUTF allows at most 65535 encoded bytes; a longer string throws
				// UTFDataFormatException.
				out.writeUTF((String) value);
				break;
			case 5:
			{
				Hashtable table = (Hashtable) value;
				out.writeInt(table.size());
				for (Enumeration e = table.keys(); e.hasMoreElements();)
				{
					// Keys must be Strings; any other key type throws ClassCastException.
					String key = (String) e.nextElement();
					out.writeUTF(key);
					write(out, table.get(key));
				}
				break;
			}
			case 6:
			{
				Vector list = (Vector) value;
				out.writeInt(list.size());
				for (int i = 0; i < list.size(); i++)
				{
					write(out, list.elementAt(i));
				}
				break;
			}
			case 8:
			{
				Integer[] list = (Integer[]) value;
				out.writeInt(list.length);
				for (int i = 0; i < list.length; i++)
				{
					// Elements are plain ints with no tag of their own, unlike Vector elements.
					out.writeInt(list[i].intValue());
				}
				break;
			}
			case 12:
			{
				String[] list = (String[]) value;
				out.writeInt(list.length);
				for (int i = 0; i < list.length; i++)
				{
					out.writeUTF(list[i]);
				}
				break;
			}
			default:
				// Any other type, for example Long, fails the whole write. null has tag 0, so it
				// never reaches here.
				throw new IOException("no wire type for " + value.getClass().getName());
		}
	}

	public static Object read(DataInputStream in) throws IOException
	{
		byte type = in.readByte();
		// Only the container tags are followed by an int count, which comes before the elements.
		int count = type == 5 || type == 6 || type == 8 || type == 12 ? in.readInt() : 0;
		switch (type)
		{
			case 0:
				return null;
			case 1:
				return new Boolean(in.readBoolean());
			case 2:
				return new Integer(in.readInt());
			case 4:
				return in.readUTF();
			case 5:
			{
				Hashtable table = new Hashtable();
				for (int i = 0; i < count; i++)
				{
					String key = in.readUTF();
					Object value = read(in);
					// a Hashtable cannot hold null, so a null value stands for a missing key
					if (value != null)
					{
						table.put(key, value);
					}
				}
				return table;
			}
			case 6:
			{
				Vector list = new Vector();
				for (int i = 0; i < count; i++)
				{
					// Unlike the table, a Vector keeps null elements.
					list.addElement(read(in));
				}
				return list;
			}
			case 8:
			{
				// count comes from the stream; a negative count throws, and run counts that as a
				// failure.
				Integer[] list = new Integer[count];
				for (int i = 0; i < count; i++)
				{
					list[i] = new Integer(in.readInt());
				}
				return list;
			}
			case 12:
			{
				String[] list = new String[count];
				for (int i = 0; i < count; i++)
				{
					list[i] = in.readUTF();
				}
				return list;
			}
			default:
				throw new IOException("unknown wire type " + type);
		}
	}

	public void setParams(Hashtable params)
	{
		// Must be set before the thread starts. A null table is sent as a single 0 tag.
		this.params = params;
	}

	/**
	 * Synchronized: the worker thread writes the status, and the game thread reads it.
	 */
	public synchronized int getStatus()
	{
		return status;
	}

	// Never null: empty until the reply has been read.
	public synchronized Hashtable getResults()
	{
		return results;
	}

	public void run()
	{
		setStatus(1, null);
		try
		{
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			write(new DataOutputStream(body), params);
			byte[] data = body.toByteArray();
			connection.setRequestMethod(HttpConnection.POST);
			connection.setRequestProperty("Content-Type", "application/octet-stream");
			// Content-Length needs the encoded size, so the whole body is built before anything is
			// sent.
			connection.setRequestProperty("Content-Length", String.valueOf(data.length));
			out = connection.openOutputStream();
			out.write(data);
			out.close();
			// Any status other than 200 counts as a failure.
			if (connection.getResponseCode() != HttpConnection.HTTP_OK)
			{
				throw new IOException("HTTP " + connection.getResponseCode());
			}
			in = connection.openInputStream();
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			// The reply is read to the end of the stream and decoded only once complete.
			for (int n; (n = in.read(buffer)) != -1;)
			{
				reply.write(buffer, 0, n);
			}
			data = reply.toByteArray();
			// an empty body is an empty table, which the request counts as a failure
			setStatus(2, data.length == 0 ? new Hashtable() : (Hashtable) read(new DataInputStream(new ByteArrayInputStream(data))));
		}
		catch (Throwable e)
		{
			// Throwable, so a bad tag, a wrong cast or running out of memory also ends as status
			// 3, not as an error escaping the thread.
			setStatus(3, null);
		}
		close();
	}

	private synchronized void setStatus(int status, Hashtable results)
	{
		// a call already stopped stays failed
		if (status == 2 && this.status != 1)
		{
			return;
		}
		this.status = status;
		if (results != null)
		{
			// null keeps the previous table, so getResults never returns null.
			this.results = results;
		}
	}

	// Aborts the call: the streams and the connection are closed, so a blocked read ends.
	public void stop()
	{
		// Called from another thread. The status is set before closing, so whatever the worker
		// reads after the close cannot be stored as a success.
		setStatus(3, null);
		close();
	}

	private void close()
	{
		try
		{
			if (out != null)
			{
				out.close();
			}
			if (in != null)
			{
				in.close();
			}
			connection.close();
		}
		catch (Throwable e)
		{
		}
	}
}
