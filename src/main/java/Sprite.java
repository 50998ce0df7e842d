import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// An animated picture made of frames cut from one image. A frame is a short[] {image, x, y, w, h,
// pivotX, pivotY, duration ms, mirrored}; draw puts the pivot at the given point. Sprite id n is
// the image "/n.png" with the frame table "/n.bin" (u8 count, then per frame s16 x, y, w, h,
// pivotX, pivotY, duration); without a table the whole image is one frame, and without the image
// the frames are blank. Id n | MIRROR is sprite n flipped left to right; -1 is a blank frame.
public class Sprite
{
	public static final int MIRROR = 0x1000000;
	private static Vector images;
	private static Hashtable imageIndex;
	private short[][] frames;
	private boolean loop;
	private int frame;
	private int time;
	private int width;
	private int height;
	private short shiftX;
	private short shiftY;

	// loop: the animation starts again after the last frame, else it stops there
	public Sprite(short[][] frames, boolean loop)
	{
		this.frames = frames;
		this.loop = loop;
		for (int i = 0; i < frames.length; i++)
		{
			// This is the largest frame, not the one shown: frames of 10x8 and 6x12 give 10 x 12.
			width = Math.max(width, frames[i][3]);
			height = Math.max(height, frames[i][4]);
		}
	}

	// Sets up the loader's list of images (loadFrames does it as well if it comes first).
	public static void init() throws IOException
	{
		start();
	}

	private static void start()
	{
		if (images == null)
		{
			images = new Vector();
			imageIndex = new Hashtable();
		}
	}

	public static short[][] loadFrames(int id)
	{
		short[][] frames = null;
		// The mirror bit is not part of the resource: n and n | MIRROR share one image and one
		// table.
		int res = id == -1 ? -1 : id & ~MIRROR;
		DataInputStream in = res == -1 ? null : Resources.openStream(res);
		int w = 16;
		int h = 16;
		if (in != null)
		{
			try
			{
				frames = new short[in.readUnsignedByte()][9];
				// With a table, the blank image is just large enough to hold every frame, and at
				// least 1 x 1.
				w = h = 1;
				for (int i = 0; i < frames.length; i++)
				{
					// Slots 1..7 come from the file. Slot 0 (image index) and slot 8 (mirror) are
					// set below.
					for (int k = 1; k < 8; k++)
					{
						frames[i][k] = in.readShort();
					}
					// A frame at x 20 with w 12 needs an image 32 wide.
					w = Math.max(w, frames[i][1] + frames[i][3]);
					h = Math.max(h, frames[i][2] + frames[i][4]);
				}
				in.close();
			}
			catch (IOException e)
			{
				// A short or broken table is dropped whole, and the sprite falls back to the whole
				// image as one frame.
				frames = null;
				w = h = 16;
			}
		}
		start();
		Integer key = new Integer(res);
		Integer index = (Integer) imageIndex.get(key);
		if (index == null)
		{
			index = new Integer(images.size());
			// Kept here even after Resources.clearImageCache, because frames refer to images by
			// their index in this list.
			images.addElement(Resources.loadImage(res, w, h));
			imageIndex.put(key, index);
		}
		if (frames == null)
		{
			Image image = (Image) images.elementAt(index.intValue());
			// One frame of the whole image, pivot at the top left, duration 0, so it never
			// advances.
			frames = new short[][]{{0, 0, 0, (short) image.getWidth(), (short) image.getHeight(), 0, 0, 0, 0}};
		}
		for (int i = 0; i < frames.length; i++)
		{
			frames[i][0] = (short) index.intValue();
			frames[i][8] = (short) (id != -1 && (id & MIRROR) != 0 ? 1 : 0);
		}
		return frames;
	}

	public static short[][] loadImage(int id)
	{
		return loadFrames(id);
	}

	// the first frame of sprite id
	public static short[] loadFrame(int id)
	{
		return loadFrames(id)[0];
	}

	// Moves the shift by entry of the offset table (resource 196699, the layout of
	// StageChain.loadOffsets); -1 leaves it.
	public void applyData(byte[] data, int entry)
	{
		if (entry != -1)
		{
			// The first two bytes of each entry give the record's position, big-endian: 0x01 0x2C
			// gives 300.
			int position = data[entry << 1] << 8 | data[(entry << 1) + 1] & 255;
			// Only a record whose first byte is 0 carries a shift: signed big-endian 16-bit x,
			// then y.
			if (data[position] == 0)
			{
				shiftX = (short) (data[position + 1] << 8 | data[position + 2] & 255);
				shiftY = (short) (data[position + 3] << 8 | data[position + 4] & 255);
			}
		}
	}

	public void draw(Graphics g, int x, int y)
	{
		short[] f = frames[frame];
		g.drawRegion((Image) images.elementAt(f[0]), f[1], f[2], f[3], f[4],
				f[8] != 0 ? javax.microedition.lcdui.game.Sprite.TRANS_MIRROR : javax.microedition.lcdui.game.Sprite.TRANS_NONE,
				x + shiftX - getOffsetX(), y + shiftY - f[6], Graphics.TOP | Graphics.LEFT);
	}

	// Runs the animation on by ms milliseconds; frames with no duration stay.
	public void advance(int ms)
	{
		time += ms;
		int duration;
		// Several frames can pass in one call. With durations 100 and 50 and ms 170, the third
		// frame is reached with 20 ms left over.
		while ((duration = frames[frame][7]) > 0 && time >= duration)
		{
			time -= duration;
			if (frame + 1 < frames.length)
			{
				frame++;
			}
			else if (loop)
			{
				frame = 0;
			}
			else
			{
				// Without loop, the last frame holds and its time is reset.
				time = 0;
				return;
			}
		}
	}

	public int getFrame()
	{
		return frame;
	}

	// frame n; past the last frame it counts on from the first
	public void setFrame(int n)
	{
		// With 4 frames, setFrame(5) shows frame 1.
		frame = n % frames.length;
		time = 0;
	}

	// the size of the largest frame
	public int getWidth()
	{
		return width;
	}

	public int getHeight()
	{
		return height;
	}

	public int width()
	{
		return getWidth();
	}

	public int height()
	{
		return getHeight();
	}

	// the size of the current frame
	public int getFrameWidth()
	{
		return frames[frame][3];
	}

	public int getFrameHeight()
	{
		return frames[frame][4];
	}

	// the pivot: where the frame's top-left corner lies left of and above the point drawn at
	public int getOffsetX()
	{
		short[] f = frames[frame];
		// When mirrored, the pivot is measured from the right edge: width 20 with pivotX 5 gives
		// 15.
		return f[8] != 0 ? f[3] - f[5] : f[5];
	}

	public int getOffsetY()
	{
		return frames[frame][6];
	}

	public int pivotX()
	{
		return getOffsetX();
	}
}
