import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

// Test harness: the game as the MIDlet starts it (DCGrid run frame by frame by GridBase) on a
// headless MicroEmulator device. Each Game is a fresh start, in a class loader of its own, so the
// statics begin anew; the record stores stay in memory across starts, as on a phone. App
// properties come from system properties (Server-URL, Help-URL...).
public class Game
{
	/**
	 * Negative codes are the canvas's special keys; letters and digits are passed as their char
	 * codes.
	 */
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
	static MemoryRecordStoreManager records;
	static String lastLink;
	final ClassLoader loader;
	final Object midlet;
	final Object canvas;
	final Image screen;
	final Graphics graphics;
	boolean destroyed;

	static void device() throws Exception
	{
		// The device is set up once per JVM; every Game shares it and the in-memory record stores,
		// so records survive restarts.
		if (records != null)
		{
			return;
		}
		records = new MemoryRecordStoreManager();
		MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(MicroEmulator.class.getClassLoader(),
				new Class[] { MicroEmulator.class }, (p, m, a) -> m.getName().equals("getRecordStoreManager") ? records
						: m.getName().equals("getAppProperty") ? System.getProperty((String) a[0])
						: m.getName().equals("platformRequest") ? Boolean.valueOf((lastLink = (String) a[0]) == null) : null));
		final J2SEFontManager fonts = new J2SEFontManager();
		final J2SEInputMethod input = new J2SEInputMethod();
		EmulatorContext context = new EmulatorContext()
		{
			J2SEDeviceDisplay display = new J2SEDeviceDisplay(this);
			org.microemu.DisplayComponent component = (org.microemu.DisplayComponent) Proxy.newProxyInstance(
					Game.class.getClassLoader(), new Class[] { org.microemu.DisplayComponent.class }, (p, m, a) -> null);
			public org.microemu.DisplayComponent getDisplayComponent() { return component; }
			public org.microemu.device.InputMethod getDeviceInputMethod() { return input; }
			public org.microemu.device.DeviceDisplay getDeviceDisplay() { return display; }
			public org.microemu.device.FontManager getDeviceFontManager() { return fonts; }
			public java.io.InputStream getResourceAsStream(String name) { return Game.class.getResourceAsStream(name); }
			public boolean platformRequest(String url) { return false; }
		};
		DeviceFactory.setDevice(DeviceImpl.create(context, Game.class.getClassLoader(), DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
	}

	public Game() throws Exception
	{
		loader = loader();
		midlet = loader.loadClass("DCGridMIDlet").newInstance();
		set("GridBase", "midlet", midlet);
		canvas = loader.loadClass("DCGrid").newInstance();
		Field game = midlet.getClass().getDeclaredField("game");
		game.setAccessible(true);
		game.set(midlet, canvas);
		// An off-screen 240 x 320 image stands in for the phone's screen; every frame paints into
		// it.
		screen = Image.createImage(240, 320);
		graphics = screen.getGraphics();
		invoke("createPlayerState");
	}

	// The game's classes, loaded anew.
	static ClassLoader loader() throws Exception
	{
		device();
		// Loads from the "classes" directory beside the test classes' location.
		return new URLClassLoader(new URL[] { new File(new File(Game.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParentFile(), "classes").toURI().toURL() }, Game.class.getClassLoader())
		{
			protected synchronized Class loadClass(String name, boolean resolve) throws ClassNotFoundException
			{
				// Classes in a package (java, javax.microedition, org.microemu) come from the
				// parent, so the emulator's types are shared; the game's unpackaged classes are
				// loaded here, giving every Game fresh statics.
				if (name.indexOf('.') >= 0)
				{
					return super.loadClass(name, resolve);
				}
				Class c = findLoadedClass(name);
				return c != null ? c : findClass(name);
			}
		};
	}

	// One frame of 40 ms, as the loop runs it, then a paint.
	public Game frame()
	{
		// 40 ms per frame: 30 frames make 1.2 s of game time.
		invoke("frame", new Integer(40));
		invoke("paint", graphics);
		return this;
	}

	public Game frames(int n)
	{
		for (int i = 0; i < n; i++)
		{
			frame();
		}
		return this;
	}

	// Keys go in as the canvas gets them; the next frames hand them on.
	public Game press(int... keys)
	{
		for (int key : keys)
		{
			invoke("keyPressed", new Integer(key));
			// Three frames pass the key on before the next one goes in.
			frames(3);
		}
		return this;
	}

	// Keys as a player presses them: the game takes a soft key at most once in 300 ms, so each key is
	// followed by the frames of that wait.
	public Game keys(int... keys)
	{
		for (int key : keys)
		{
			// Worked: 3 + 8 = 11 frames, 440 ms, more than the 300 ms soft-key wait.
			press(key).frames(8);
		}
		return this;
	}

	// A public method of a game object (the avatar, the team record, the renderer).
	public static Object on(Object target, String name, Object... args) throws Exception
	{
		// The first public method with this name and argument count is used; with overloads of
		// equal count, which one comes first is not fixed.
		for (Method m : target.getClass().getMethods())
		{
			if (m.getName().equals(name) && m.getParameterTypes().length == args.length)
			{
				return m.invoke(target, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	// A call of the emulator on the MIDlet: pauseApp, startApp, destroyApp.
	public Game app(String name, Object... args) throws Exception
	{
		// Every declared method of that name is called; setAccessible reaches the protected
		// lifecycle methods.
		for (Method m : midlet.getClass().getDeclaredMethods())
		{
			if (m.getName().equals(name))
			{
				m.setAccessible(true);
				m.invoke(midlet, args);
			}
		}
		return this;
	}

	// Runs frames until the game is in state, at most max frames.
	public Game until(int state, int max)
	{
		// Gives up silently after max frames; the caller's assert catches a wrong state.
		for (int i = 0; i < max && state() != state; i++)
		{
			frame();
		}
		return this;
	}

	// From the start to the main menu: sound off at the prompt, both splash screens skipped.
	public Game toMenu()
	{
		// State 5 is the sound prompt (Right is No, sound off), states 1 and 2 the splashes, and 3
		// the board with the menu.
		until(5, 100).press(SOFT_RIGHT).until(1, 20).press(FIRE).until(2, 20).press(FIRE).until(3, 400);
		return this;
	}

	public int state()
	{
		return ((Integer) get("DCGrid", "currentState")).intValue();
	}

	// The board screen shown in state 3.
	public int phase()
	{
		return ((int[]) ((Object[]) get("DCGrid", "boardState"))[4])[0];
	}

	public Object get(String type, String name)
	{
		try
		{
			// Static fields only: the null target fails on an instance field.
			return field(type, name).get(null);
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	public void set(String type, String name, Object value)
	{
		try
		{
			field(type, name).set(null, value);
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	Field field(String type, String name) throws Exception
	{
		Field f = loader.loadClass(type).getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	// A static of a game class, or a method of the game's canvas when type is null.
	public Object call(String type, String name, Object... args)
	{
		try
		{
			// Walks up the superclasses so that GridBase's methods are reached through DCGrid; an
			// instance method always runs on the canvas.
			for (Class c = loader.loadClass(type); c != null; c = c.getSuperclass())
			{
				for (Method m : c.getDeclaredMethods())
				{
					if (m.getName().equals(name) && m.getParameterTypes().length == args.length)
					{
						m.setAccessible(true);
						return m.invoke(java.lang.reflect.Modifier.isStatic(m.getModifiers()) ? null : canvas, args);
					}
				}
			}
			throw new NoSuchMethodException(name);
		}
		catch (java.lang.reflect.InvocationTargetException e)
		{
			// Unwraps the invocation wrapper so a failure shows the game's own exception.
			throw new RuntimeException(e.getCause());
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	Object invoke(String name, Object... args)
	{
		return call("DCGrid", name, args);
	}
}
