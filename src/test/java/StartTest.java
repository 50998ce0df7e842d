import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;

import org.junit.Test;

// The start: the MIDlet creates DCGrid and GridBase's loop runs it.
public class StartTest
{
	@Test
	public void midletStartsTheGameLoop() throws Exception
	{
		System.setProperty("Server-URL", "nolink");
		// The game's classes are loaded through Game.loader(), so everything below reaches them by
		// reflection.
		ClassLoader loader = Game.loader();
		Object midlet = loader.loadClass("DCGridMIDlet").newInstance();
		Method startApp = midlet.getClass().getDeclaredMethod("startApp");
		startApp.setAccessible(true);
		startApp.invoke(midlet);
		Field state = loader.loadClass("DCGrid").getDeclaredField("currentState");
		state.setAccessible(true);
		Object canvas = loader.loadClass("GridBase").getField("canvas").get(null);
		Method paint = loader.loadClass("GridBase").getDeclaredMethod("paint", javax.microedition.lcdui.Graphics.class);
		paint.setAccessible(true);
		Image screen = Image.createImage(240, 320);
		// the headless display paints nothing by itself: the test paints as the phone would
		for (int i = 0; i < 200 && state.getInt(null) != 5; i++)
		{
			paint.invoke(canvas, screen.getGraphics());
			Thread.sleep(20);
		}
		// the loader has run its steps and shows the sound prompt
		assertEquals(5, state.getInt(null));
		Method destroyApp = midlet.getClass().getDeclaredMethod("destroyApp", boolean.class);
		destroyApp.setAccessible(true);
		// This ends the game started here before the next test.
		destroyApp.invoke(midlet, Boolean.TRUE);
	}

	@Test
	public void startReachesTheMainMenu() throws Exception
	{
		System.setProperty("Server-URL", "nolink");
		Game game = new Game().toMenu();
		assertEquals(3, game.state());
		assertEquals(1000, game.phase());
	}
}
