import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

// Platform side of the game: texts by id, formatting, app properties, screen and font metrics,
// images and byte streams by resource id (files "/<id>.png" and "/<id>.bin"), record stores,
// sound, key mapping and the soft-key commands.
public class Resources
{
	// App property names by number (JAD or manifest attribute).
	private static final String[] PROPERTIES = {null, null, null, null, null, "Ads", null, null, "Phone-Number", null,
			"Help-URL", null, null, "Server-URL"};
	// Letters of the digit keys (see getKeyBinding).
	private static final String[] KEY_LETTERS = {" 0", ".-1", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8",
			"wxyz9"};
	/**
	 * Loaded on the first getString. A missing file gives an empty table, so every text is empty.
	 */
	private static String[] texts;
	private static Hashtable images = new Hashtable();
	// command id -> {label text id, type}; type 0 confirm, 1 screen, 2 cancel, 3 exit, 4 other
	private static Hashtable commands = new Hashtable();
	// commands on the left and right soft key, -1 = none
	private static int[] softKeys = {-1, -1};
	private static int soundMode;
	private static int preference;
	private static int soundId = -1;
	private static int soundLoops;
	private static Player player;

	public static String getString(int id)
	{
		if (texts == null)
		{
			texts = loadTable("/texts.txt");
		}
		return entry(texts, id);
	}

	// Text id of a table loaded by loadTable; "" where it has none.
	static String entry(String[] table, int id)
	{
		// Ids out of range and gaps in the table both give an empty string, never null.
		return id >= 0 && id < table.length && table[id] != null ? table[id] : "";
	}

	public static String getText(int id)
	{
		return getString(id);
	}

	public static String getResource(int id)
	{
		return getString(id);
	}

	// Reads a UTF-8 table of "id=text" lines into an array indexed by id.
	static String[] loadTable(String file)
	{
		String all;
		try
		{
			// A missing file reaches readAll as null, which throws IOException, so the result is
			// an empty table.
			all = new String(readAll(Resources.class.getResourceAsStream(file)), "UTF-8");
		}
		catch (IOException e)
		{
			return new String[0];
		}
		Hashtable lines = new Hashtable();
		int max = -1;
		for (int start = 0, end; start < all.length(); start = end + 1)
		{
			if ((end = all.indexOf('\n', start)) < 0)
			{
				end = all.length();
			}
			String line = all.substring(start, end);
			int eq = line.indexOf('=');
			// Lines starting with '#', lines without '=' and lines starting with '=' are skipped.
			if (eq > 0 && line.charAt(0) != '#')
			{
				// The part before '=' must be a decimal integer; anything else throws
				// NumberFormatException out of loadTable.
				int id = Integer.parseInt(line.substring(0, eq).trim());
				// A trailing '\r' is cut, so CRLF files read the same. A later line with the same
				// id replaces the earlier one.
				lines.put(new Integer(id), line.substring(eq + 1, line.endsWith("\r") ? line.length() - 1 : line.length()));
				max = id > max ? id : max;
			}
		}
		// Ids missing from the file stay null: ids 0 and 3 give a table of 4 with entries 1 and 2
		// null.
		String[] table = new String[max + 1];
		for (int i = 0; i <= max; i++)
		{
			table[i] = (String) lines.get(new Integer(i));
		}
		return table;
	}

	// "%0".."%9" take args[n]; "%%" is a percent sign. Line breaks stay as the two characters "\n".
	public static String format(String template, String[] args)
	{
		StringBuffer out = new StringBuffer();
		for (int i = 0; i < template.length(); i++)
		{
			char c = template.charAt(i);
			// n is the next character as a digit, or -1 at the end of the template.
			int n = i + 1 < template.length() ? template.charAt(i + 1) - '0' : -1;
			// Example: "%0 of %1" with {"3", "5"} gives "3 of 5". "%5" with two args stays "%5" as
			// written.
			if (c == '%' && n >= 0 && n <= 9 && n < args.length)
			{
				out.append(args[n]);
				i++;
			}
			else
			{
				out.append(c);
				if (c == '%' && n == '%' - '0')
				{
					i++;
				}
			}
		}
		return out.toString();
	}

	public static String formatString(String template, String[] args)
	{
		return format(template, args);
	}

	public static String formatText(String template, String[] args)
	{
		return format(template, args);
	}

	// A message that has no screen of its own goes to the console.
	public static void showMessage(String template, String[] args)
	{
		System.out.println(format(template, args));
	}

	// Property n, or null when it is not set.
	public static String getConfig(int n)
	{
		// A number outside the table, or one with no name, gives null without asking the platform.
		String name = n >= 0 && n < PROPERTIES.length ? PROPERTIES[n] : null;
		if (name == null)
		{
			return null;
		}
		return GridBase.midlet.getAppProperty(name);
	}

	public static String getParam(int n)
	{
		return getConfig(n);
	}

	public static String getSetting(int n)
	{
		return getConfig(n);
	}

	public static String getProperty(int n)
	{
		return getConfig(n);
	}

	// The note at the foot of the options screen: the game's version.
	public static String getFooterText()
	{
		String version = GridBase.midlet.getAppProperty("MIDlet-Version");
		return version != null ? version : "";
	}

	public static int getScreenWidth()
	{
		return GridBase.canvas.getWidth();
	}

	public static int getScreenHeight()
	{
		return GridBase.canvas.getHeight();
	}

	public static int screenWidth()
	{
		return getScreenWidth();
	}

	public static int screenHeight()
	{
		return getScreenHeight();
	}

	public static int getWidth()
	{
		return getScreenWidth();
	}

	public static int getHeight()
	{
		return getScreenHeight();
	}

	public static int getFontHeight()
	{
		return Font.getDefaultFont().getHeight();
	}

	// The strip at the bottom kept for the soft-key labels.
	public static int getBarHeight()
	{
		// The default font height plus 4: a 12 px font gives a 16 px bar.
		return getFontHeight() + 4;
	}

	public static int getSoftkeyHeight()
	{
		return getBarHeight();
	}

	public static int bottomMargin()
	{
		return getBarHeight();
	}

	public static Image loadImage(int id)
	{
		// 16 x 16 is only the size of the blank image used when the file is missing.
		return loadImage(id, 16, 16);
	}

	public static Image getImage(int id)
	{
		return loadImage(id);
	}

	public static Object getCommandAsset(int id)
	{
		return loadImage(id);
	}

	// "/<id>.png", kept until clearImageCache; without the file a blank (transparent) w x h image.
	static Image loadImage(int id, int w, int h)
	{
		Integer key = new Integer(id);
		Image image = (Image) images.get(key);
		if (image == null)
		{
			try
			{
				byte[] png = readAll(Resources.class.getResourceAsStream("/" + id + ".png"));
				image = Image.createImage(png, 0, png.length);
			}
			catch (Exception e)
			{
				// no such file, or no image in it
				image = Image.createRGBImage(new int[w * h], w, h, true);
			}
			// Blank images are cached too, so a missing file is looked up once until
			// clearImageCache.
			images.put(key, image);
		}
		return image;
	}

	// "/<id>.bin" as a stream, or null when there is no such file.
	public static DataInputStream openStream(int id)
	{
		InputStream in = Resources.class.getResourceAsStream("/" + id + ".bin");
		return in != null ? new DataInputStream(in) : null;
	}

	public static byte[] loadBytes(int id)
	{
		try
		{
			// A missing file gives a null stream, which readAll turns into IOException, so the
			// result is null.
			return readAll(openStream(id));
		}
		catch (IOException e)
		{
			return null;
		}
	}

	public static byte[] readBytes(int id)
	{
		return loadBytes(id);
	}

	private static byte[] readAll(InputStream in) throws IOException
	{
		if (in == null)
		{
			throw new IOException();
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		// read returns -1 at the end and never 0 for a non-empty buffer, so > 0 stops only at the
		// end.
		for (int n; (n = in.read(buffer)) > 0; )
		{
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toByteArray();
	}

	// Loading starts: drop the images kept by id, so those the game no longer holds can go.
	public static void clearImageCache()
	{
		images.clear();
	}

	// Loading is done: reclaim what it left behind.
	public static void commitFrame()
	{
		System.gc();
	}

	// Record stores: one store per name, the data in its first record.

	public static byte[] loadRecord(String name)
	{
		RecordStore store = null;
		try
		{
			store = RecordStore.openRecordStore(name, false);
			// Record ids start at 1, so the data is the first record. An empty or missing store
			// gives null.
			return store.getNumRecords() > 0 ? store.getRecord(1) : null;
		}
		catch (Exception e)
		{
			return null;
		}
		finally
		{
			close(store);
		}
	}

	public static byte[] readData(String name)
	{
		return loadRecord(name);
	}

	// null deletes the record.
	public static void saveRecord(String name, byte[] data)
	{
		RecordStore store = null;
		try
		{
			if (data == null)
			{
				// This deletes the whole store, which drops the record with it.
				RecordStore.deleteRecordStore(name);
				return;
			}
			store = RecordStore.openRecordStore(name, true);
			if (store.getNumRecords() == 0)
			{
				// The first record of a new store gets id 1, the id that setRecord and loadRecord
				// use.
				store.addRecord(data, 0, data.length);
			}
			else
			{
				store.setRecord(1, data, 0, data.length);
			}
		}
		catch (Exception e)
		{
			// no record store, or no such record to delete: nothing is kept
		}
		finally
		{
			close(store);
		}
	}

	public static void writeData(String name, byte[] data)
	{
		saveRecord(name, data);
	}

	private static void close(RecordStore store)
	{
		try
		{
			if (store != null)
			{
				store.closeRecordStore();
			}
		}
		catch (Exception e)
		{
		}
	}

	// Sound: mode 0 off, 3 on; the preference (record "set") is the saved sound mode.

	public static int getSoundMode()
	{
		return soundMode;
	}

	public static void setSoundMode(int mode)
	{
		soundMode = mode;
		// Turning sound off also stops what is playing. Other modes take effect with the next
		// flushSound.
		if (mode == 0)
		{
			stopAll();
		}
	}

	public static void saveSoundMode(int mode)
	{
		setPreference(mode);
	}

	// The options screen picks a sound mode: it is used and kept.
	public static void selectSound(int mode)
	{
		setSoundMode(mode);
		// saveSoundMode only sets the preference field; nothing is written to a record store here.
		saveSoundMode(mode);
	}

	public static int getPreference()
	{
		return preference;
	}

	public static void setPreference(int value)
	{
		preference = value;
	}

	public static void applyPreference(int value)
	{
		setSoundMode(value);
	}

	// Queues sound "/<id>.mid" to play loops times (-1: until stopped); flushSound starts it.
	public static void playSound(int id, int loops)
	{
		// Only the last queued sound is kept: a second call before flushSound replaces the first.
		soundId = id;
		soundLoops = loops;
	}

	public static void playSound(int id)
	{
		playSound(id, 1);
	}

	public static void flushSound()
	{
		int id = soundId;
		// Cleared first, so a queued sound is tried once, even when sound is off or it fails.
		soundId = -1;
		InputStream in;
		// If sound is off, nothing is queued or there is no such file, nothing new plays and the
		// current player goes on.
		if (soundMode == 0 || id == -1 || (in = Resources.class.getResourceAsStream("/" + id + ".mid")) == null)
		{
			return;
		}
		// One player at a time: the old one is closed before the new one is made.
		stopAll();
		try
		{
			player = Manager.createPlayer(in, "audio/midi");
			player.realize();
			// Loop counts below 1 other than -1 become 1. MMAPI takes -1 as endless and rejects 0.
			player.setLoopCount(soundLoops == -1 ? -1 : soundLoops < 1 ? 1 : soundLoops);
			player.start();
		}
		catch (Exception e)
		{
			// After any failure there is no player; the sound is simply not heard.
			player = null;
		}
	}

	// Plays sound id at once.
	public static void playSoundNow(int id, int loops)
	{
		playSound(id, loops);
		flushSound();
	}

	public static void stopAll()
	{
		if (player != null)
		{
			player.close();
			player = null;
		}
	}

	// '0'..'9' give themselves; up, left, fire, right, down give '2', '4', '5', '6', '8'; any other
	// key (the soft keys too, see getKeyState) gives its own code.
	public static int getKeyAction(int key)
	{
		if (key >= '0' && key <= '9')
		{
			return key;
		}
		int action = 0;
		try
		{
			// getGameAction throws IllegalArgumentException for a code that is no key. Such a code
			// keeps action 0 and maps to itself.
			action = GridBase.canvas.getGameAction(key);
		}
		catch (IllegalArgumentException e)
		{
		}
		switch (action)
		{
			case Canvas.UP:
				return '2';
			case Canvas.LEFT:
				return '4';
			case Canvas.FIRE:
				return '5';
			case Canvas.RIGHT:
				return '6';
			case Canvas.DOWN:
				return '8';
			default:
				return key;
		}
	}

	// The type of a command (see addCommand) or of the command on a soft key: 0 confirm, 2 cancel,
	// 3 exit. A soft key without a command confirms (left) or cancels (right); fire confirms.
	public static int getKeyState(int key)
	{
		int side = key == GridBase.SOFT_LEFT ? 0 : key == GridBase.SOFT_RIGHT ? 1 : -1;
		// For a soft key the command on that side is looked up; for any other key the key code
		// itself is used as the command id.
		int[] command = (int[]) commands.get(new Integer(side >= 0 ? softKeys[side] : key));
		if (command != null)
		{
			return command[1];
		}
		// Without a command, any key other than a soft key or fire gives 1.
		return side == 1 ? 2 : side == 0 || getKeyAction(key) == '5' ? 0 : 1;
	}

	// The letters of a digit key: set 1 (names, team names, codes) "abc2", set 4 (the puzzle) "ABC";
	// null for other keys and sets.
	public static Object getKeyBinding(int key, int set)
	{
		// Set 1 takes every digit key; set 4 takes only 2..9.
		if (key < '0' || key > '9' || set != 1 && (set != 4 || key < '2'))
		{
			return null;
		}
		String letters = KEY_LETTERS[key - '0'];
		// Set 4 drops the trailing digit and upper-cases the rest: '7' gives "PQRS".
		return set == 1 ? letters : letters.substring(0, letters.length() - 1).toUpperCase();
	}

	public static char[] loadChars(int key, int set)
	{
		Object letters = getKeyBinding(key, set);
		return letters != null ? ((String) letters).toCharArray() : null;
	}

	public static void clearKeys()
	{
		GridBase.keyboard.clearKeys();
	}

	// Keys pressed while a loading screen is drawn are dropped.
	public static void reset()
	{
		clearKeys();
	}

	// Registers command id with its label text and type (0 confirm, 1 screen, 2 cancel, 3 exit,
	// 4 other). Soft keys are labelled with text, so the asset (an icon) is not kept.
	public static void addCommand(int id, int labelId, Object asset, int type)
	{
		// A second call with the same id replaces the first.
		commands.put(new Integer(id), new int[]{labelId, type});
	}

	// Puts command id on a soft key: cancel and exit commands go right, the others left.
	public static void setSoftKeyCommand(int id, int priority)
	{
		int[] command = (int[]) commands.get(new Integer(id));
		if (command != null)
		{
			// Each side holds one command, and a later one for the same side replaces it. An id
			// not yet added is ignored.
			softKeys[command[1] == 2 || command[1] == 3 ? 1 : 0] = id;
		}
	}

	// The label of the command on soft key side (0 left, 1 right), or null when it has none.
	public static String getSoftKeyLabel(int side)
	{
		int[] command = (int[]) commands.get(new Integer(softKeys[side]));
		return command == null ? null : getString(command[0]);
	}

	// Takes the commands off both soft keys.
	public static void flush()
	{
		softKeys[0] = -1;
		softKeys[1] = -1;
	}

	public static void refresh()
	{
		flush();
	}

	// A new screen starts with no commands and no pending keys.
	public static void clearScreen()
	{
		flush();
		clearKeys();
	}

	public static AdBanner createDialogState()
	{
		return new AdBanner();
	}
}
