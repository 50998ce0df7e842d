import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Animations of the puzzle screen, drawn on its canvas buffer (slot 1 holds the Graphics). The one
// sequence the game plays (40) is a glint that sweeps across a rectangle once per duration.
public final class Animator
{
	/**
	 * Column c (0 to 15) gets alpha 0xc0 - |2c - 15| * 0xc0 / 15: 0 at columns 0 and 15, and 180
	 * at the middle columns 7 and 8.
	 */
	private static final int WIDTH = 16;
	private static final int HEIGHT = 32;
	private static Image glint;

	// Builds the glint: a white band, most opaque in the middle and clear at both edges.
	public static void init()
	{
		int[] argb = new int[WIDTH * HEIGHT];
		for (int i = 0; i < argb.length; i++)
		{
			int alpha = 0xc0 - Math.abs(2 * (i % WIDTH) - WIDTH + 1) * 0xc0 / (WIDTH - 1);
			argb[i] = alpha << 24 | 0xffffff;
		}
		glint = Image.createRGBImage(argb, WIDTH, HEIGHT, true);
	}

	// Draws sequence id at time (ms, nothing before 0) inside rect {x, y, w, h} moved by (dx, dy).
	public static void drawSequence(Object[] buffer, int[] rect, int id, int time, int duration, int dx, int dy)
	{
		// Nothing is drawn before init has built the glint, or at a negative time; a duration of 0
		// would divide by zero below.
		if (glint == null || time < 0 || duration <= 0)
		{
			return;
		}
		Graphics g = (Graphics) buffer[1];
		// clipRect can only narrow the clip, so the caller's clip is saved here and put back at
		// the end.
		int clipX = g.getClipX(), clipY = g.getClipY(), clipW = g.getClipWidth(), clipH = g.getClipHeight();
		int x = rect[0] + dx, y = rect[1] + dy;
		g.clipRect(x, y, rect[2], rect[3]);
		// Sweeps from fully left of the rectangle to its right edge. With w 100, duration 1000 and
		// time 500, x moves by 116 * 500 / 1000 - 16 = 42.
		x += (rect[2] + WIDTH) * (time % duration) / duration - WIDTH;
		// The glint is 32 pixels high, so copies are stacked to cover a taller rectangle.
		for (int top = y; top < y + rect[3]; top += HEIGHT)
		{
			g.drawImage(glint, x, top, Graphics.TOP | Graphics.LEFT);
		}
		g.setClip(clipX, clipY, clipW, clipH);
	}
}
