import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

// The game loop: DCGrid's callbacks are called from here, one update and one paint a frame.
public abstract class GridBase extends BaseCanvas implements Runnable
{
	public static MIDlet midlet;
	public static GridBase canvas;
	public static Keyboard keyboard = new Keyboard();
	public static Clock clock = new Clock();
	public static Menu menu = new Menu();
	public static boolean repaintNeeded;
	public static final int SOFT_LEFT = -6;
	public static final int SOFT_RIGHT = -7;
	/**
	 * Key events {code, state} from keyPressed, handed on by the loop thread in arrival order.
	 */
	private final Vector events = new Vector();
	private boolean running;
	private boolean paused;
	private final String[] shownLabels = new String[2];

	public abstract Object[] createPlayerState();
	public abstract void update(int elapsed);
	public abstract void paintScreen(Graphics g);
	public abstract void checkKeyPress(int key, int keyState);
	public abstract void processAction(int action);

	protected GridBase()
	{
		canvas = this;
	}

	// Starts the loop; createPlayerState runs once, before the first update.
	public final void start()
	{
		createPlayerState();
		running = true;
		new Thread(this).start();
	}

	public final void run()
	{
		// The first tick returns 0 and only starts the clock, so the first frame's elapsed time
		// counts from here.
		clock.tick();
		while (running)
		{
			long frameStart = System.currentTimeMillis();
			frame(clock.tick());
			if (menu.quitConfirmed || DCGrid.exitRequested)
			{
				quit();
				return;
			}
			// Each frame aims at 40 ms. At least 5 ms of sleep is kept even when a frame runs
			// long, so other threads still get time.
			long rest = 40 - (System.currentTimeMillis() - frameStart);
			try
			{
				Thread.sleep(rest > 5 ? rest : 5);
			}
			catch (InterruptedException e)
			{
			}
		}
	}

	// One frame: the keys pressed since the last one go to checkKeyPress, then update and paint.
	final void frame(int elapsed)
	{
		if (!paused)
		{
			while (!events.isEmpty())
			{
				int[] event = (int[]) events.elementAt(0);
				events.removeElementAt(0);
				// Each key is also queued for the screens' takeKey, before checkKeyPress sees it.
				keyboard.keys.addElement(new Integer(event[0]));
				checkKeyPress(event[0], event[1]);
			}
			update(elapsed);
			repaint();
			serviceRepaints();
		}
	}

	// Saves and ends the MIDlet; called once, when the game asks to exit.
	public final void quit()
	{
		// Both destroyApp and the loop call quit; running makes the second call do nothing.
		if (running)
		{
			running = false;
			processAction(3);
			// The MIDlet is ended only after the game has handled action 3.
			midlet.notifyDestroyed();
		}
	}

	public static void openLink(String url)
	{
		try
		{
			midlet.platformRequest(url);
		}
		catch (Exception e)
		{
		}
	}

	protected final void paint(Graphics g)
	{
		// the screens draw only what changed: when a soft key's label changes, the board is drawn
		// whole again, so that no old label stays in a corner
		String[] labels = {Resources.getSoftKeyLabel(0), Resources.getSoftKeyLabel(1)};
		for (int side = 0; side < 2; side++)
		{
			// The comparison handles null: a label that appears, vanishes or changes text all
			// count as a change.
			if (labels[side] == null ? shownLabels[side] != null : !labels[side].equals(shownLabels[side]))
			{
				DCGrid.refreshAll();
			}
			shownLabels[side] = labels[side];
		}
		paintScreen(g);
		// the labels of the soft keys, in the bottom corners
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
		for (int side = 0; side < 2; side++)
		{
			String label = labels[side];
			if (label != null)
			{
				int w = g.getFont().stringWidth(label) + 4;
				int h = g.getFont().getHeight();
				// The right label is placed so its box ends at the right edge.
				int x = side == 0 ? 0 : getWidth() - w;
				g.setClip(0, 0, getWidth(), getHeight());
				g.setColor(0xFFFFFF);
				g.fillRect(x, getHeight() - h, w, h);
				g.setColor(0);
				g.drawString(label, x + 2, getHeight(), Graphics.BOTTOM | Graphics.LEFT);
			}
		}
	}

	protected final void keyPressed(int key)
	{
		// the soft keys come as commands (state 3), the others as presses (state 0); the loop hands them on
		events.addElement(new int[]{key, key == SOFT_LEFT || key == SOFT_RIGHT ? 3 : 0});
	}

	protected final void hideNotify()
	{
		paused = true;
		processAction(1);
	}

	protected final void showNotify()
	{
		// A show without an earlier hide sends no action 0.
		if (paused)
		{
			paused = false;
			processAction(0);
		}
	}

	// Key codes pressed since the last frame, taken one a frame by the screens.
	public static class Keyboard
	{
		final Vector keys = new Vector();

		public void clearKeys()
		{
			keys.removeAllElements();
		}

		public int takeKey()
		{
			if (keys.isEmpty())
			{
				// 0 when no key is waiting.
				return 0;
			}
			int key = ((Integer) keys.elementAt(0)).intValue();
			keys.removeElementAt(0);
			return key;
		}
	}

	// Milliseconds between two frames, capped as update expects.
	public static class Clock
	{
		private long last;
		private int delta;

		int tick()
		{
			long now = System.currentTimeMillis();
			// The first tick gives 0. Later gaps are capped at 125 ms, so a long stall such as a
			// pause does not move the game far ahead at once.
			delta = last == 0 ? 0 : (int) Math.min(now - last, 125);
			last = now;
			return delta;
		}

		public int getDelta()
		{
			return delta;
		}
	}

	// Set by the quit prompt: the loop saves and ends the MIDlet.
	public static class Menu
	{
		public boolean quitConfirmed;
	}
}
