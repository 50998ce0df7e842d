import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Screen toolkit over Object[30] screen descriptors, drawing helpers and text measure (static side),
// and the renderer that runs a puzzle in states 9 and 10 (instance side).
public class CanvasUtil
{
	// A screen descriptor is an Object[30] that the caller allocates. Slots 0 to 12 are left to the
	// caller; the toolkit keeps its data in the slots below.
	private static final int D_INTS = 13;
	private static final int D_ITEMS = 14;
	private static final int D_TITLE = 15;
	private static final int D_TLINES = 16;
	// Entries of the int[] in D_INTS. I_OPT and I_OPT + 1 are the soft-key commands of sides 0 and 1.
	private static final int I_MODE = 0, I_ROWS = 1, I_STYLE = 2, I_W = 3, I_H = 4, I_FOCUS = 5, I_SCROLL = 6,
			I_OPT = 7, I_EVK = 9, I_EVV = 10, I_ACTIVE = 11, I_CONTENT = 12, I_BOX = 13, I_DIRTY = 14, I_TIME = 15;
	// An item is {int[] meta, String text, Object icon (Image or Sprite), Object content, String[] lines};
	// content is the StringBuffer of a field or the String[] options of a choice.
	private static final int M_KIND = 0, M_TYPE = 1, M_VALUE = 2, M_MAX = 3, M_STATE = 4, M_SEL = 5, M_X = 6,
			M_Y = 7, M_H = 8, M_TW = 9, M_IX = 10, M_IY = 11;
	private static final int K_TEXT = 0, K_FIELD = 1, K_CHOICE = 2;
	private static final int UI_MARGIN = 4;
	private static final int UI_TL = Graphics.TOP | Graphics.LEFT;
	private static final int UI_INK = 0x000000, UI_GREY = 0x808080, UI_LIGHT = 0xf4ecd9, UI_DARK = 0x5c4a12;

	public static int fontHeight;
	public static int headerLineHeight;
	public static int lineHeight;
	public static int lineSpacing;
	public static Random random = new Random();
	// Puzzle-engine image slots 1 to 40 drawn by the canvas-buffer helpers; a null slot draws nothing.
	public static Image[] images = new Image[41];

	private static Font[] uiFonts = new Font[4];
	private static int uiFontCount;
	private static int uiFrame;
	private static final int[] uiRect = new int[4];
	// Multi-tap state: the field, the key and the time of the last letter key.
	private static Object[] uiTapItem;
	private static int uiTapKey = -1;
	private static int uiTapIndex;
	private static long uiTapTime;

	public static void init(Object[] s)
	{
		int[] v = new int[16];
		// -1 means no focus, no soft-key command and no pending event. The dirty flag makes the
		// first use lay the screen out.
		v[I_FOCUS] = v[I_OPT] = v[I_OPT + 1] = v[I_EVK] = -1;
		v[I_DIRTY] = 1;
		s[D_INTS] = v;
		s[D_ITEMS] = new Object[0];
		s[D_TITLE] = null;
		s[D_TLINES] = null;
	}

	public static void initState(Object[] s)
	{
		init(s);
	}

	public static void initMenu(Object[] s)
	{
		init(s);
	}

	public static void initPanel(Object[] s)
	{
		init(s);
	}

	/**
	 * mode 0 is a list, 1 a panel, 2 a panel where a picture without text stands beside the text of
	 * the next item; rows is the item capacity; style 1 centres the rows, style 2 keeps the set
	 * height and centres the content in it.
	 */
	public static void setStyle(Object[] s, int mode, int rows, int style)
	{
		int[] v = (int[]) s[D_INTS];
		v[I_MODE] = mode;
		v[I_ROWS] = rows;
		v[I_STYLE] = style;
		v[I_DIRTY] = 1;
		// The item table grows to hold rows entries and never shrinks, so rows already filled keep
		// their items.
		uiSlots(s, rows - 1);
	}

	public static void setLayout(Object[] s, int mode, int rows, int style)
	{
		setStyle(s, mode, rows, style);
	}

	public static void setGrid(Object[] s, int mode, int rows, int style)
	{
		setStyle(s, mode, rows, style);
	}

	public static void configure(Object[] s, int mode, int rows, int style)
	{
		setStyle(s, mode, rows, style);
	}

	public static void setTitle(Object[] s, String title)
	{
		s[D_TITLE] = title;
		((int[]) s[D_INTS])[I_DIRTY] = 1;
	}

	public static void setText(Object[] s, String title)
	{
		setTitle(s, title);
	}

	public static void addText(Object[] s, String title)
	{
		setTitle(s, title);
	}

	/**
	 * Puts a text or picture item in row index. type 0 is a menu entry that can be chosen (it
	 * delivers {1, value}), type 1 is shown only.
	 */
	public static void addItem(Object[] s, int index, int type, String text, Image[] images, int value)
	{
		// Only the first picture of images is shown.
		uiPut(s, index, K_TEXT, type, value, 0, text, images != null && images.length > 0 ? images[0] : null, null);
	}

	public static void setTextItem(Object[] s, int index, int type, String text, Image[] images, int value)
	{
		addItem(s, index, type, text, images, value);
	}

	public static void addImageItem(Object[] s, int index, int type, String text, Image[] images, int value)
	{
		addItem(s, index, type, text, images, value);
	}

	public static void setItem(Object[] s, int index, int type, String text, Image[] images, int value)
	{
		addItem(s, index, type, text, images, value);
	}

	public static void addSpriteItem(Object[] s, int index, int type, String text, Sprite sprite, int value)
	{
		uiPut(s, index, K_TEXT, type, value, 0, text, sprite, null);
	}

	public static void setSpriteItem(Object[] s, int index, int type, String text, Sprite sprite, int value)
	{
		addSpriteItem(s, index, type, text, sprite, value);
	}

	public static void setItemWithSprite(Object[] s, int index, int type, String text, Sprite sprite, int value)
	{
		addSpriteItem(s, index, type, text, sprite, value);
	}

	/**
	 * Puts an input field in row index: type 0 or 1 takes letters by multi-tap, 2 or 3 digits only;
	 * text is the start value, label the line above it, maxLength the longest input.
	 */
	public static void addField(Object[] s, int index, int type, String text, String label, int maxLength)
	{
		// Typing edits this StringBuffer in place; a null start value becomes an empty input.
		uiPut(s, index, K_FIELD, type, 0, maxLength, label, null, new StringBuffer(text == null ? "" : text));
	}

	// A choice: left and right cycle the options and deliver {1, value}. Callers pass null for the
	// last Object (there are no option pictures).
	public static void addEntry(Object[] s, int index, String label, Object icon, String[] options, Object optionIcons, int value)
	{
		uiPut(s, index, K_CHOICE, 0, value, 0, label, icon, options);
	}

	/**
	 * The sound row of the options screen and its footer: row 4 chooses the sound mode 0 (off) to 3
	 * (on, as the start-up prompt sets it) and delivers {1, 102}; note goes in the last row.
	 */
	public static void setFooter(Object[] s, String label, Sprite sprite, String note)
	{
		addEntry(s, 4, label, sprite, new String[] {"0", "1", "2", "3"}, null, 102);
		((int[]) uiItem(s, 4)[0])[M_SEL] = Math.max(0, Math.min(3, Resources.getSoundMode()));
		// The note goes in the last row, and never above row 5, so it always comes after the sound
		// row.
		addItem(s, Math.max(5, ((int[]) s[D_INTS])[I_ROWS] - 1), 1, note, null, 0);
	}

	// Locks (state 1, drawn grey) or unlocks (0) an item.
	public static void setItemState(Object[] s, int index, int state)
	{
		Object[] it = uiItem(s, index);
		if (it != null)
		{
			((int[]) it[0])[M_STATE] = state;
		}
	}

	public static void swapSprite(Object[] s, int index, Sprite sprite)
	{
		Object[] it = uiItem(s, index);
		if (it != null)
		{
			it[2] = sprite;
			((int[]) s[D_INTS])[I_DIRTY] = 1;
		}
	}

	// Takes the mark (icon) off the item that carries value.
	public static void removeIcon(Object[] s, int value)
	{
		Object[] items = (Object[]) s[D_ITEMS];
		for (int i = 0; i < items.length; i++)
		{
			// Every item carrying the value loses its icon, not only the first.
			if (items[i] != null && ((int[]) ((Object[]) items[i])[0])[M_VALUE] == value)
			{
				((Object[]) items[i])[2] = null;
			}
		}
		((int[]) s[D_INTS])[I_DIRTY] = 1;
	}

	public static void releaseItems(Object[] s)
	{
		s[D_ITEMS] = new Object[0];
		s[D_TITLE] = null;
		s[D_TLINES] = null;
		((int[]) s[D_INTS])[I_DIRTY] = 1;
	}

	// Width and (largest) height of the box.
	public static void setBoxSize(Object[] s, int width, int height)
	{
		int[] v = (int[]) s[D_INTS];
		v[I_W] = width;
		v[I_H] = height;
		v[I_DIRTY] = 1;
	}

	/**
	 * Puts soft-key command value on side 0 (confirm) or 1 (cancel); -1 leaves the side empty.
	 * Pressing it delivers {0, value}; command 0 chooses the focused item instead.
	 */
	public static void setOption(Object[] s, int value, int side)
	{
		if (side == 0 || side == 1)
		{
			((int[]) s[D_INTS])[I_OPT + side] = value;
		}
	}

	public static void setMenuOption(Object[] s, int value, int side)
	{
		setOption(s, value, side);
	}

	// Lays the descriptor out again and shows its soft-key commands.
	public static void layout(Object[] s)
	{
		if (s == null)
		{
			return;
		}
		int[] v = (int[]) s[D_INTS];
		v[I_DIRTY] = 1;
		uiLayout(s);
		// The old soft-key labels are flushed before the sides that have a command (not -1) are
		// set again.
		Resources.flush();
		for (int side = 0; side < 2; side++)
		{
			if (v[I_OPT + side] != -1)
			{
				Resources.setSoftKeyCommand(v[I_OPT + side], 0);
			}
		}
	}

	// Starts a screen afresh: first choosable item, top of the content, no event.
	public static void prepare(Object[] s)
	{
		int[] v = (int[]) s[D_INTS];
		// A focus of -1 is not choosable, so the next layout moves it to the first choosable item.
		v[I_FOCUS] = -1;
		v[I_SCROLL] = 0;
		v[I_EVK] = -1;
		v[I_DIRTY] = 1;
		clear();
	}

	// An active descriptor shows the caret in its focused field.
	public static void setActive(Object[] s, boolean active)
	{
		((int[]) s[D_INTS])[I_ACTIVE] = active ? 1 : 0;
	}

	public static boolean isActive(Object[] s)
	{
		return ((int[]) s[D_INTS])[I_ACTIVE] != 0;
	}

	public static void activate(Object[] s)
	{
		setActive(s, true);
		((int[]) s[D_INTS])[I_TIME] = 0;
	}

	// Index of the focused item.
	public static int getFocus(Object[] s)
	{
		// Lays the screen out first, so the index points at a choosable item whenever there is
		// one.
		return uiLayout(s)[I_FOCUS];
	}

	// Moves the focus to item index.
	public static void setFocus(Object[] s, int index)
	{
		int[] v = uiLayout(s);
		v[I_FOCUS] = index;
		uiShow(s, v);
	}

	// Text of a field or item, or the chosen option of a choice.
	public static String getText(Object[] s, int index)
	{
		Object[] it = uiItem(s, index);
		if (it == null)
		{
			return "";
		}
		int[] m = (int[]) it[0];
		if (m[M_KIND] == K_CHOICE)
		{
			String[] options = (String[]) it[3];
			// A choice with no options, or a selection out of range, reads as "".
			return options != null && m[M_SEL] < options.length ? options[m[M_SEL]] : "";
		}
		Object text = m[M_KIND] == K_FIELD ? it[3] : it[1];
		return text == null ? "" : text.toString();
	}

	public static String getItemText(Object[] s, int index)
	{
		return getText(s, index);
	}

	// Chosen option of a choice, number in a field, value of an item.
	public static int getNumber(Object[] s, int index)
	{
		Object[] it = uiItem(s, index);
		if (it == null)
		{
			return 0;
		}
		int[] m = (int[]) it[0];
		if (m[M_KIND] == K_CHOICE)
		{
			return m[M_SEL];
		}
		if (m[M_KIND] == K_TEXT)
		{
			return m[M_VALUE];
		}
		try
		{
			// An empty or non-numeric field reads as 0, because parseInt throws
			// NumberFormatException for it.
			return Integer.parseInt(it[3].toString());
		}
		catch (NumberFormatException e)
		{
			return 0;
		}
	}

	public static int getWidth(Object[] s)
	{
		return uiWidth((int[]) s[D_INTS]);
	}

	public static int getItemWidth(Object[] s)
	{
		return getWidth(s);
	}

	public static int menuWidth(Object[] s)
	{
		return getWidth(s);
	}

	// The first value given to setBoxSize.
	// The height set for the box.
	public static int getHeight(Object[] s)
	{
		int[] v = (int[]) s[D_INTS];
		// Falls back to the laid-out height when no height was set.
		return v[I_H] > 0 ? v[I_H] : uiLayout(s)[I_BOX];
	}

	// The height the laid-out box takes: its content, no more than the set height.
	public static int getItemHeight(Object[] s)
	{
		return uiLayout(s)[I_BOX];
	}

	public static int getBoxHeight(Object[] s)
	{
		return getItemHeight(s);
	}

	public static int menuHeight(Object[] s)
	{
		return getItemHeight(s);
	}

	public static int getMargin()
	{
		return UI_MARGIN;
	}

	/**
	 * keyState 0 is a key press (game action from Resources.getKeyAction), 3 a soft key: the command
	 * of side 1 when Resources.getKeyState says cancel (2) or exit (3), else that of side 0.
	 */
	public static void handleKey(Object[] s, int key, int keyState)
	{
		if (s == null)
		{
			return;
		}
		int[] v = uiLayout(s);
		if (keyState == 3)
		{
			int state = Resources.getKeyState(key);
			// Cancel (2) and exit (3) send the command of side 1; any other soft key sends side
			// 0's.
			uiCommand(s, v, v[I_OPT + (state == 2 || state == 3 ? 1 : 0)]);
			return;
		}
		if (keyState != 0)
		{
			return;
		}
		Object[] it = uiItem(s, v[I_FOCUS]);
		int[] m = it == null ? null : (int[]) it[0];
		// Digit keys (and '*' to erase) type into a focused field.
		if (m != null && m[M_KIND] == K_FIELD && (key >= '0' && key <= '9' || key == '*'))
		{
			uiType(v, it, key);
			return;
		}
		int action = Resources.getKeyAction(key);
		if (action == Canvas.KEY_NUM2 || action == Canvas.KEY_NUM8)
		{
			uiMove(s, v, action == Canvas.KEY_NUM2 ? -1 : 1);
		}
		else if ((action == Canvas.KEY_NUM4 || action == Canvas.KEY_NUM6) && m != null && m[M_KIND] == K_CHOICE)
		{
			uiStep(v, it, action == Canvas.KEY_NUM6);
		}
		else if (action == Canvas.KEY_NUM4 && m != null && m[M_KIND] == K_FIELD)
		{
			uiType(v, it, '*');
		}
		else if (action == Canvas.KEY_NUM5)
		{
			// With nothing focused, fire sends the side 0 command; otherwise it sends command 0,
			// which chooses the focused item.
			uiCommand(s, v, m == null ? v[I_OPT] : 0);
		}
	}

	/**
	 * Advances the descriptor by elapsed ms and returns the event since the last call, or null:
	 * {0, command} for a soft-key command, {1, value} for a chosen item.
	 */
	public static int[] updateItem(Object[] s, int elapsed)
	{
		if (s == null)
		{
			return null;
		}
		advanceTime(s, elapsed);
		int[] v = (int[]) s[D_INTS];
		// Only one event is kept: a newer one overwrites an older one that was not polled.
		if (v[I_EVK] < 0)
		{
			return null;
		}
		int[] event = {v[I_EVK], v[I_EVV]};
		v[I_EVK] = -1;
		return event;
	}

	public static int[] poll(Object[] s, int elapsed)
	{
		return updateItem(s, elapsed);
	}

	// Advances the animation (caret, sprites) by elapsed ms.
	public static void advanceTime(Object[] s, int elapsed)
	{
		// Counts every call, even one with no descriptor or no elapsed time.
		uiFrame++;
		if (s == null || elapsed <= 0)
		{
			return;
		}
		((int[]) s[D_INTS])[I_TIME] += elapsed;
		Object[] items = (Object[]) s[D_ITEMS];
		for (int i = 0; i < items.length; i++)
		{
			if (items[i] != null && ((Object[]) items[i])[2] instanceof Sprite)
			{
				((Sprite) ((Object[]) items[i])[2]).advance(elapsed);
			}
		}
	}

	// Number of descriptor updates so far.
	public static int getFrame()
	{
		return uiFrame;
	}

	// Ends the multi-tap of the last letter key.
	public static void clear()
	{
		uiTapItem = null;
		uiTapKey = -1;
	}

	public static void paint(Object[] s, Graphics g, int x, int y)
	{
		if (s == null)
		{
			return;
		}
		int[] v = uiLayout(s);
		int w = uiWidth(v);
		int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
		g.clipRect(x, y, w, v[I_BOX]);
		// Content shorter than the box is centred in it: a box of 100 with content of 60 starts 20
		// lower. The scroll then moves the content up.
		int top = y + Math.max(0, (v[I_BOX] - v[I_CONTENT]) >> 1) - v[I_SCROLL];
		String[] lines = (String[]) s[D_TLINES];
		g.setColor(UI_INK);
		for (int k = 0; lines != null && k < lines.length; k++)
		{
			uiText(g, lines[k], 0, x + (w >> 1), top + UI_MARGIN + k * itemHeight(0), Graphics.HCENTER);
		}
		Object[] items = (Object[]) s[D_ITEMS];
		for (int i = 0; i < items.length; i++)
		{
			Object[] it = (Object[]) items[i];
			if (it == null)
			{
				continue;
			}
			int[] m = (int[]) it[0];
			boolean focused = i == v[I_FOCUS];
			int ty = top + m[M_Y];
			// A field gets its own input box instead of the highlight.
			if (focused && m[M_KIND] != K_FIELD)
			{
				g.setColor(UI_LIGHT);
				g.fillRect(x + 2, ty - 2, w - 4, m[M_H] + 4);
				g.setColor(UI_DARK);
				g.drawRect(x + 2, ty - 2, w - 5, m[M_H] + 3);
			}
			uiIcon(g, it[2], x + m[M_IX], top + m[M_IY]);
			String[] text = (String[]) it[4];
			int f = uiFontOf(m);
			g.setColor(m[M_STATE] != 0 ? UI_GREY : UI_INK);
			for (int k = 0; text != null && k < text.length; k++)
			{
				int lx = x + m[M_X] + (uiCentred(v, m, false) ? (m[M_TW] - uiFont(f).stringWidth(text[k])) >> 1 : 0);
				uiText(g, text[k], f, lx, ty + k * itemHeight(f), Graphics.LEFT);
			}
			if (m[M_KIND] != K_TEXT)
			{
				int bx = x + m[M_X];
				int by = ty + (text == null ? 0 : text.length * itemHeight(f));
				String value = getText(s, i);
				if (m[M_KIND] == K_FIELD)
				{
					g.setColor(0xffffff);
					g.fillRect(bx, by, m[M_TW], itemHeight(0) + 2);
					g.setColor(focused ? UI_DARK : UI_GREY);
					g.drawRect(bx, by, m[M_TW] - 1, itemHeight(0) + 1);
					// The caret blinks with a period of 800 ms: it is shown while (time / 400) is
					// even, that is during 0 to 399 ms, and hidden during 400 to 799 ms.
					if (focused && v[I_ACTIVE] != 0 && (v[I_TIME] / 400 & 1) == 0)
					{
						value = value + "|";
					}
					// The end of a long input stays in view.
					while (value.length() > 1 && uiFont(0).stringWidth(value) > m[M_TW] - 6)
					{
						value = value.substring(1);
					}
					g.setColor(UI_INK);
					uiText(g, value, 0, bx + 3, by + 1, Graphics.LEFT);
				}
				else
				{
					g.setColor(UI_INK);
					uiText(g, "< " + value + " >", 0, bx + (m[M_TW] >> 1), by, Graphics.HCENTER);
				}
			}
		}
		g.setClip(cx, cy, cw, ch);
	}

	public static void drawMenu(Object[] s, Graphics g, int x, int y)
	{
		paint(s, g, x, y);
	}

	public static void drawItem(Object[] s, Graphics g, int x, int y)
	{
		paint(s, g, x, y);
	}

	private static Object[] uiSlots(Object[] s, int index)
	{
		Object[] items = (Object[]) s[D_ITEMS];
		if (index >= items.length)
		{
			// The table grows to exactly index + 1 entries; the old items are copied into it.
			Object[] grown = new Object[index + 1];
			System.arraycopy(items, 0, grown, 0, items.length);
			s[D_ITEMS] = items = grown;
		}
		return items;
	}

	private static void uiPut(Object[] s, int index, int kind, int type, int value, int max, String text, Object icon, Object content)
	{
		if (index >= 0)
		{
			// The meta array has the 12 entries M_KIND to M_IY. Its positions stay 0 until the
			// next layout, because the dirty flag is set.
			uiSlots(s, index)[index] = new Object[] {new int[] {kind, type, value, max, 0, 0, 0, 0, 0, 0, 0, 0}, text, icon, content, null};
			((int[]) s[D_INTS])[I_DIRTY] = 1;
		}
	}

	private static Object[] uiItem(Object[] s, int index)
	{
		Object[] items = (Object[]) s[D_ITEMS];
		return index >= 0 && index < items.length ? (Object[]) items[index] : null;
	}

	private static boolean uiFocusable(Object[] it)
	{
		// Fields and choices are always choosable; a text item is choosable only when it is of
		// type 0.
		return it != null && (((int[]) it[0])[M_KIND] != K_TEXT || ((int[]) it[0])[M_TYPE] == 0);
	}

	private static boolean uiEmpty(Object text)
	{
		return text == null || text.toString().length() == 0;
	}

	private static int uiWidth(int[] v)
	{
		return v[I_W] > 0 ? v[I_W] : Resources.getScreenWidth();
	}

	// Menu entries are written in font 0, the rest in font 1.
	private static int uiFontOf(int[] m)
	{
		return m[M_KIND] == K_TEXT && m[M_TYPE] == 0 ? 0 : 1;
	}

	private static boolean uiCentred(int[] v, int[] m, boolean bare)
	{
		// A bare picture, and a type-0 menu entry, is centred in every style.
		return bare || (v[I_STYLE] & 1) != 0 || m[M_KIND] == K_TEXT && m[M_TYPE] == 0;
	}

	// Index of the next choosable item from index from in direction dir, wrapping at the ends.
	private static int uiNext(Object[] s, int from, int dir)
	{
		int n = ((Object[]) s[D_ITEMS]).length;
		for (int k = 1; k <= n; k++)
		{
			// The double modulo keeps the index in 0 to n-1 for from = -1 and for dir = -1. With n
			// 5, from 0 and dir -1, the first index is 4. from itself is tried last, and -1 comes
			// back when nothing is choosable.
			int i = ((from + dir * k) % n + n) % n;
			if (uiFocusable(uiItem(s, i)))
			{
				return i;
			}
		}
		return -1;
	}

	// Keeps the focused item in view and the scroll inside the content.
	private static void uiShow(Object[] s, int[] v)
	{
		Object[] it = uiItem(s, v[I_FOCUS]);
		if (it != null)
		{
			int[] m = (int[]) it[0];
			// Scrolling down to the bottom of the item comes first, then up to its top, so the top
			// stays in view when the item is taller than the box.
			if (m[M_Y] + m[M_H] + UI_MARGIN - v[I_SCROLL] > v[I_BOX])
			{
				v[I_SCROLL] = m[M_Y] + m[M_H] + UI_MARGIN - v[I_BOX];
			}
			if (m[M_Y] - UI_MARGIN < v[I_SCROLL])
			{
				v[I_SCROLL] = m[M_Y] - UI_MARGIN;
			}
		}
		// When the content fits the box, the upper limit is negative and the scroll is 0.
		v[I_SCROLL] = Math.max(0, Math.min(v[I_SCROLL], v[I_CONTENT] - v[I_BOX]));
	}

	// Computes the rows when something changed; returns the descriptor's numbers.
	private static int[] uiLayout(Object[] s)
	{
		int[] v = (int[]) s[D_INTS];
		// The layout is cached until an edit sets the dirty flag again.
		if (v[I_DIRTY] == 0)
		{
			return v;
		}
		v[I_DIRTY] = 0;
		int iw = uiWidth(v) - (UI_MARGIN << 1);
		int y = UI_MARGIN;
		String[] lines = s[D_TITLE] == null ? null : wrapText((String) s[D_TITLE], uiFont(0), iw);
		s[D_TLINES] = lines;
		if (lines != null)
		{
			y += lines.length * itemHeight(0) + UI_MARGIN;
		}
		Object[] items = (Object[]) s[D_ITEMS];
		int[] inline = null;
		Object inlineIcon = null;
		for (int i = 0; i < items.length; i++)
		{
			Object[] it = (Object[]) items[i];
			if (it == null)
			{
				continue;
			}
			int[] m = (int[]) it[0];
			boolean bare = m[M_KIND] == K_TEXT && uiEmpty(it[1]);
			// In mode 2, a picture-only item followed by an item with text is drawn beside that
			// text. The picture's row takes no room, and its text lines become null.
			if (v[I_MODE] == 2 && bare && inline == null && it[2] != null)
			{
				int j = i + 1;
				while (j < items.length && items[j] == null)
				{
					j++;
				}
				// Empty slots are skipped. If the next item has no text, the picture keeps a row
				// of its own.
				if (j < items.length && !uiEmpty(((Object[]) items[j])[1]))
				{
					inline = m;
					inlineIcon = it[2];
					it[4] = null;
					continue;
				}
			}
			Object icon = inline != null ? inlineIcon : it[2];
			int iconW = uiIconSize(icon, true), iconH = uiIconSize(icon, false);
			int gap = iconW > 0 && !bare ? UI_MARGIN : 0;
			int f = uiFontOf(m);
			// A bare picture has no lines; text wraps in the width left after the icon and its
			// gap.
			String[] text = bare ? new String[0] : wrapText((String) it[1], uiFont(f), iw - iconW - gap);
			int tw = 0;
			for (int k = 0; k < text.length; k++)
			{
				tw = Math.max(tw, uiFont(f).stringWidth(text[k]));
			}
			int h = text.length * itemHeight(f);
			if (m[M_KIND] != K_TEXT)
			{
				// Fields and choices take the whole width left and one more font-0 line, plus 2
				// pixels, for their value box.
				tw = iw - iconW - gap;
				h += itemHeight(0) + 2;
			}
			h = Math.max(h, iconH);
			int x = UI_MARGIN + (uiCentred(v, m, bare) ? (iw - iconW - gap - tw) >> 1 : 0);
			// The icon's position goes into the picture item's own meta, because paint draws each
			// item's icon from that meta.
			int[] owner = inline != null ? inline : m;
			owner[M_IX] = x;
			owner[M_IY] = y + ((h - iconH) >> 1);
			owner[M_Y] = y;
			owner[M_H] = h;
			m[M_X] = x + iconW + gap;
			m[M_Y] = y;
			m[M_H] = h;
			m[M_TW] = tw;
			it[4] = text;
			inline = null;
			y += h + UI_MARGIN;
		}
		v[I_CONTENT] = y;
		// The box is the set height when style 2 asks for it or the content is taller (it then
		// scrolls); otherwise it is the content height. With a set height of 80: content 120 gives
		// 80, and content 50 gives 50, or 80 in style 2.
		v[I_BOX] = v[I_H] > 0 && ((v[I_STYLE] & 2) != 0 || v[I_H] < y) ? v[I_H] : y;
		// An edit may have removed or locked the focused item, so the focus moves to the first
		// choosable one.
		if (!uiFocusable(uiItem(s, v[I_FOCUS])))
		{
			v[I_FOCUS] = uiNext(s, -1, 1);
		}
		uiShow(s, v);
		return v;
	}

	private static void uiMove(Object[] s, int[] v, int dir)
	{
		int i = uiNext(s, v[I_FOCUS], dir);
		if (i < 0)
		{
			// With nothing choosable, the arrows scroll by one line of font 1.
			v[I_SCROLL] += dir * itemHeight(1);
		}
		else
		{
			v[I_FOCUS] = i;
		}
		// Moving ends the multi-tap, so the same key on another field starts a new letter.
		clear();
		uiShow(s, v);
	}

	private static void uiEvent(int[] v, int kind, int value)
	{
		v[I_EVK] = kind;
		v[I_EVV] = value;
	}

	// The next (or previous) option of a choice; delivers {1, value}.
	private static void uiStep(int[] v, Object[] it, boolean next)
	{
		int[] m = (int[]) it[0];
		int n = ((String[]) it[3]).length;
		if (n > 0)
		{
			// Stepping back adds n - 1, so that the value stays non-negative: with 4 options,
			// selection 0 goes back to 3.
			m[M_SEL] = (m[M_SEL] + (next ? 1 : n - 1)) % n;
			uiEvent(v, 1, m[M_VALUE]);
		}
	}

	// Command 0 chooses the focused item; a field without a value passes the focus on. Commands 3
	// (Delete) and 4 (Change) are the toolkit's own: Delete erases the last character of the focused
	// field, Change steps the focused choice to its next option.
	private static void uiCommand(Object[] s, int[] v, int command)
	{
		Object[] it = uiItem(s, v[I_FOCUS]);
		int kind = it == null ? -1 : ((int[]) it[0])[M_KIND];
		if (command == 3 && kind == K_FIELD)
		{
			uiType(v, it, '*');
			return;
		}
		if (command == 4 && kind == K_CHOICE)
		{
			uiStep(v, it, true);
			return;
		}
		if (command != 0)
		{
			if (command != -1)
			{
				uiEvent(v, 0, command);
			}
			return;
		}
		if (it == null)
		{
			return;
		}
		int[] m = (int[]) it[0];
		// A field whose value is 0 or less delivers no event; fire passes the focus to the next
		// item.
		if (m[M_KIND] == K_FIELD && m[M_VALUE] <= 0)
		{
			uiMove(s, v, 1);
		}
		else
		{
			uiEvent(v, 1, m[M_VALUE]);
		}
	}

	// Types key into a field: digits directly, letters by multi-tap over Resources.getKeyBinding(key, 1);
	// '*' erases the last character.
	private static void uiType(int[] v, Object[] it, int key)
	{
		int[] m = (int[]) it[0];
		StringBuffer text = (StringBuffer) it[3];
		int length = text.length();
		long now = System.currentTimeMillis();
		if (key == '*')
		{
			if (length > 0)
			{
				text.setLength(length - 1);
			}
			// After an erase, the next letter key starts a new letter instead of cycling the old
			// one.
			key = -1;
		}
		else if (m[M_TYPE] >= 2)
		{
			if (length < m[M_MAX])
			{
				text.append((char) key);
			}
			else if (m[M_MAX] == 1)
			{
				// A one-character digit field is overwritten instead of staying full.
				text.setCharAt(0, (char) key);
			}
		}
		else
		{
			String letters = (String) Resources.getKeyBinding(key, 1);
			// The same key on the same field within 1000 ms replaces the last letter with the next
			// one of the key. With letters "ABC", three presses give C and a fourth gives A again.
			if (it == uiTapItem && key == uiTapKey && now - uiTapTime < 1000 && length > 0)
			{
				uiTapIndex = (uiTapIndex + 1) % letters.length();
				text.setCharAt(length - 1, letters.charAt(uiTapIndex));
			}
			else if (length < m[M_MAX])
			{
				// A full field ignores a new letter, but the tap state below is still recorded.
				uiTapIndex = 0;
				text.append(letters.charAt(0));
			}
		}
		uiTapItem = it;
		uiTapKey = key;
		uiTapTime = now;
		if (m[M_VALUE] > 0)
		{
			uiEvent(v, 1, m[M_VALUE]);
		}
	}

	private static int uiIconSize(Object icon, boolean width)
	{
		if (icon instanceof Image)
		{
			return width ? ((Image) icon).getWidth() : ((Image) icon).getHeight();
		}
		if (icon instanceof Sprite)
		{
			return width ? ((Sprite) icon).getWidth() : ((Sprite) icon).getHeight();
		}
		return 0;
	}

	private static void uiIcon(Graphics g, Object icon, int x, int y)
	{
		if (icon instanceof Image)
		{
			g.drawImage((Image) icon, x, y, UI_TL);
		}
		else if (icon instanceof Sprite)
		{
			((Sprite) icon).draw(g, x + ((Sprite) icon).getOffsetX(), y + ((Sprite) icon).getOffsetY());
		}
	}

	private static void uiText(Graphics g, String text, int font, int x, int y, int horizontal)
	{
		g.setFont(uiFont(font));
		g.drawString(text, x, y, Graphics.TOP | horizontal);
	}

	private static Font uiFont(int n)
	{
		// An index past the fonts added falls back to font 0; with no fonts at all, the default
		// font is used.
		Font f = uiFontCount == 0 ? null : uiFonts[n < uiFontCount ? n : 0];
		return f != null ? f : Font.getDefaultFont();
	}

	private static void uiMetrics()
	{
		fontHeight = getFontHeight(0);
		lineHeight = itemHeight(0);
		headerLineHeight = itemHeight(0);
		lineSpacing = itemHeight(1);
	}

	// Font 0: titles, menu entries, the puzzle's letters and strings.
	public static void setFont(Font font)
	{
		uiFonts[0] = font;
		if (uiFontCount == 0)
		{
			uiFontCount = 1;
		}
		uiMetrics();
	}

	// Adds the next font (1, 2, ...) unless it is already there.
	public static void addFont(Font font)
	{
		for (int k = 0; k < uiFontCount; k++)
		{
			// Fonts with the same face, style and size count as one.
			if (uiFonts[k].getFace() == font.getFace() && uiFonts[k].getStyle() == font.getStyle() && uiFonts[k].getSize() == font.getSize())
			{
				return;
			}
		}
		// At most four fonts are kept; later ones are ignored.
		if (uiFontCount < uiFonts.length)
		{
			uiFonts[uiFontCount++] = font;
		}
		uiMetrics();
	}

	public static void fillFonts(Font[] fonts, Font font) throws IOException
	{
		for (int k = 0; k < fonts.length; k++)
		{
			fonts[k] = font;
		}
	}

	public static int getFontHeight(int font)
	{
		return uiFont(font).getHeight();
	}

	// Distance between two lines in font n.
	public static int itemHeight(int font)
	{
		// Lines are 2 pixels further apart than the font height.
		return getFontHeight(font) + 2;
	}

	public static int charWidth(char c)
	{
		return uiFont(0).charWidth(c);
	}

	public static int stringWidth(String text, int font)
	{
		return uiFont(font).stringWidth(text);
	}

	public static int textWidth(String text, int font)
	{
		return stringWidth(text, font);
	}

	public static int digitCount(int value)
	{
		// 0 has one digit; the minus sign is not counted, so -45 gives 2.
		int digits = 1;
		for (value /= 10; value != 0; value /= 10)
		{
			digits++;
		}
		return digits;
	}

	public static String[] wrapText(String text, int width)
	{
		return wrapText(text, uiFont(0), width);
	}

	// The lines of a clue: the first stands beside the 32-pixel clue box (DCGrid.drawMessages
	// indents it by 36), the others have the whole width.
	public static String[] splitLines(String text, int width)
	{
		String[] first = wrapText(text, width - 36);
		if (first.length < 2)
		{
			return first;
		}
		// The text after the first line is wrapped again at the full width.
		String[] rest = wrapText(text.substring(text.indexOf(first[0]) + first[0].length()).trim(), width);
		String[] lines = new String[rest.length + 1];
		lines[0] = first[0];
		System.arraycopy(rest, 0, lines, 1, rest.length);
		return lines;
	}

	/**
	 * Breaks text into lines no wider than width (no limit when width <= 0): at a line feed or the
	 * two characters \n, else at spaces, and inside a word only if the word is wider than a line.
	 */
	public static String[] wrapText(String text, Font font, int width)
	{
		Vector out = new Vector();
		// Null text gives no lines at all.
		int n = text == null ? -1 : text.length();
		int start = 0;
		for (int i = 0; i <= n; i++)
		{
			// The two characters backslash and n break a line just like a line feed.
			boolean escape = i + 1 < n && text.charAt(i) == '\\' && text.charAt(i + 1) == 'n';
			if (i == n || text.charAt(i) == '\n' || escape)
			{
				uiWrap(out, text.substring(start, i), font, width);
				// The escape also skips its 'n'. For a\nb written with a backslash, the break is
				// at index 1 and the next line starts at index 3.
				start = escape ? ++i + 1 : i + 1;
			}
		}
		String[] lines = new String[out.size()];
		out.copyInto(lines);
		return lines;
	}

	private static void uiWrap(Vector out, String text, Font font, int width)
	{
		String line = null;
		int i = 0;
		int n = text.length();
		while (i < n)
		{
			int end = text.indexOf(' ', i);
			if (end < 0)
			{
				end = n;
			}
			String word = text.substring(i, end);
			String next = line == null ? word : line + ' ' + word;
			// A width of 0 or less never breaks at spaces.
			if (width <= 0 || font.stringWidth(next) <= width)
			{
				line = next;
				// The space after the word is consumed; two spaces in a row give an empty word.
				i = end + 1;
			}
			else if (line != null)
			{
				// The finished line is emitted and the same word is tried again on a fresh line.
				out.addElement(line);
				line = null;
			}
			else
			{
				// A word too wide for an empty line is cut after as many characters as fit, and
				// never fewer than one.
				int k = 1;
				while (k < word.length() && font.stringWidth(word.substring(0, k + 1)) <= width)
				{
					k++;
				}
				out.addElement(word.substring(0, k));
				i += k;
			}
		}
		// Text that ends in a break, or empty text, still adds an empty line.
		out.addElement(line == null ? "" : line);
	}

	public static int nextRandom()
	{
		// The unsigned shift gives a value from 0 to 2^31 - 1, never a negative one.
		return random.nextInt() >>> 1;
	}

	public static int randomInt()
	{
		return nextRandom();
	}

	// Mixes from with to per channel, alpha 0 (from) to 256 (to).
	public static int blendColor(int alpha, int from, int to)
	{
		int color = 0;
		for (int shift = 0; shift < 24; shift += 8)
		{
			int a = from >> shift & 0xff;
			int b = to >> shift & 0xff;
			// Each channel is from + (to - from) * alpha / 256. Alpha 128 from 0xff to 0 gives 255
			// - 128 = 127, because >> rounds down. Only the three colour bytes are mixed, so the
			// top byte comes out 0.
			color |= (a + ((b - a) * alpha >> 8) & 0xff) << shift;
		}
		return color;
	}

	// Vertical gradient from top to bottom, drawn in bands of band pixels.
	public static void fillGradient(Graphics g, int x, int y, int w, int h, int top, int bottom, int band)
	{
		if (band < 1)
		{
			band = 1;
		}
		for (int i = 0; i < h; i += band)
		{
			// The last band reaches the bottom colour. With h 100 and band 4, the band at i = 96
			// gets (96 << 8) / 96 = 256.
			g.setColor(blendColor(Math.min(256, (i << 8) / Math.max(1, h - band)), top, bottom));
			// The last band is cut so that nothing is drawn past h.
			g.fillRect(x, y + i, w, Math.min(band, h - i));
		}
	}

	public static void drawGradient(Graphics g, int x, int y, int w, int h, int top, int bottom, int band)
	{
		fillGradient(g, x, y, w, h, top, bottom, band);
	}

	public static void drawBar(Graphics g, int x, int y, int w, int h, int top, int bottom, int band)
	{
		fillGradient(g, x, y, w, h, top, bottom, band);
	}

	// Border of a panel; arc rounds its corners.
	public static void fillPanel(Graphics g, int x, int y, int w, int h, int arc)
	{
		g.setColor(UI_DARK);
		g.drawRoundRect(x, y, w - 1, h - 1, arc, arc);
		g.setColor(UI_LIGHT);
		g.drawRoundRect(x + 1, y + 1, w - 3, h - 3, arc, arc);
	}

	public static void drawFrame(Graphics g, int x, int y, int w, int h, int arc)
	{
		fillPanel(g, x, y, w, h, arc);
	}

	// Dialog box: gradient from top to bottom in bands of band pixels, with its border.
	public static void drawFrame(Graphics g, int x, int y, int w, int h, int top, int bottom, int band)
	{
		fillGradient(g, x, y, w, h, top, bottom, band);
		fillPanel(g, x, y, w, h, 0);
	}

	// Shadow of a dialog box, down and right of it (callers pass style 0).
	public static void drawShade(Graphics g, int x, int y, int w, int h, int style)
	{
		uiDim(g, x + UI_MARGIN, y + UI_MARGIN, w, h);
	}

	public static void dimScreen(Graphics g)
	{
		uiDim(g, 0, 0, Resources.getScreenWidth(), Resources.getScreenHeight());
	}

	// Darkens a rectangle by blacking every second line (drawRGB does not blend on every device).
	private static void uiDim(Graphics g, int x, int y, int w, int h)
	{
		g.setColor(0);
		// Starts at the second line and blacks every other line, so half of the lines stay as they
		// are.
		for (int i = 1; i < h; i += 2)
		{
			g.drawLine(x, y + i, x + w - 1, y + i);
		}
	}

	// Text in the first font of fonts, in the current colour.
	public static void drawText(Font[] fonts, Graphics g, String text, int x, int y)
	{
		g.setFont(fonts != null && fonts[0] != null ? fonts[0] : uiFont(0));
		g.drawString(text, x, y, UI_TL);
	}

	// A canvas buffer is an Object[3]: [0] int[] {width, height}, [1] its Graphics, [2] the clip
	// stack kept by clipTo/restoreClip. Pictures are the slots of images.

	public static void bindImage(Object[] b, Image image)
	{
		// The size is read once here; drawing the buffer whole uses this size.
		b[0] = new int[] {image.getWidth(), image.getHeight()};
		b[1] = image.getGraphics();
		b[2] = null;
	}

	private static Image uiImage(int slot)
	{
		return slot >= 0 && slot < images.length ? images[slot] : null;
	}

	// Narrows the clip to the rectangle; false (clip unchanged) when nothing of it is left.
	public static boolean clipTo(Object[] b, int x, int y, int w, int h)
	{
		Graphics g = (Graphics) b[1];
		int[] stack = (int[]) b[2];
		if (stack == null)
		{
			// 33 ints: a count followed by 8 saved clips of 4 ints each. Deeper calls still narrow
			// the clip but save nothing.
			b[2] = stack = new int[33];
		}
		int k = 1 + (stack[0] << 2);
		if (k < stack.length)
		{
			stack[k] = g.getClipX();
			stack[k + 1] = g.getClipY();
			stack[k + 2] = g.getClipWidth();
			stack[k + 3] = g.getClipHeight();
			stack[0]++;
		}
		g.clipRect(x, y, w, h);
		if (g.getClipWidth() > 0 && g.getClipHeight() > 0)
		{
			return true;
		}
		// An empty intersection takes its own saved clip back, so the caller restores nothing.
		restoreClip(b);
		return false;
	}

	// Goes back to the clip before the last clipTo.
	public static void restoreClip(Object[] b)
	{
		int[] stack = (int[]) b[2];
		if (stack != null && stack[0] > 0)
		{
			// The pre-decrement points at the most recent saved clip.
			int k = 1 + (--stack[0] << 2);
			((Graphics) b[1]).setClip(stack[k], stack[k + 1], stack[k + 2], stack[k + 3]);
		}
	}

	public static void setClip(Object[] b, int x, int y, int w, int h)
	{
		((Graphics) b[1]).setClip(x, y, w, h);
		if (b[2] != null)
		{
			((int[]) b[2])[0] = 0;
		}
	}

	// Ends a drawing step: the whole buffer can be drawn on again.
	public static void flushBuffer(Object[] b)
	{
		setClip(b, 0, 0, ((int[]) b[0])[0], ((int[]) b[0])[1]);
	}

	public static void finishBackdrop(Object[] b)
	{
		flushBuffer(b);
	}

	// Background in the colour (red, green, blue) at height y, darker towards the top and bottom.
	public static void drawBackdrop(Object[] b, int x, int y, int mode, int red, int green, int blue)
	{
		int[] size = (int[]) b[0];
		int color = red << 16 | green << 8 | blue;
		int dark = blendColor(128, color, 0);
		// Above y, the colour fades to half its brightness towards the top; below y, towards the
		// bottom.
		fillGradient((Graphics) b[1], 0, 0, size[0], y, dark, color, 4);
		fillGradient((Graphics) b[1], 0, y, size[0], size[1] - y, color, dark, 4);
	}

	public static void fillRectColor(Object[] b, int x, int y, int w, int h, int color)
	{
		((Graphics) b[1]).setColor(color);
		((Graphics) b[1]).fillRect(x, y, w, h);
	}

	public static void fillArea(Object[] b, int x, int y, int w, int h, int color)
	{
		fillRectColor(b, x, y, w, h, color);
	}

	public static void fillRect(Object[] b, int[] r, int color)
	{
		fillRectColor(b, r[0], r[1], r[2], r[3], color);
	}

	public static void fillSurface(Object[] b, int color)
	{
		fillRectColor(b, 0, 0, ((int[]) b[0])[0], ((int[]) b[0])[1], color);
	}

	public static void fillGradientRect(Object[] b, int[] r, int top, int bottom)
	{
		fillGradient((Graphics) b[1], r[0], r[1], r[2], r[3], top, bottom, 1);
	}

	// Rounded shape in the rectangle grown by -inset with corner radius; the alpha byte of color is
	// not drawn.
	public static void fillCircle(Object[] b, int[] r, int color, int inset, int radius)
	{
		Graphics g = (Graphics) b[1];
		// Masks off the top byte, which setColor does not take as alpha.
		g.setColor(color & 0xffffff);
		// The arc takes a width and a height, hence twice the radius.
		g.fillRoundRect(r[0] + inset, r[1] + inset, r[2] - (inset << 1), r[3] - (inset << 1), radius << 1, radius << 1);
	}

	public static void drawRoundBox(Object[] b, int x, int y, int w, int h, int radius, int fill, int stroke)
	{
		Graphics g = (Graphics) b[1];
		g.setColor(fill);
		g.fillRoundRect(x, y, w, h, radius << 1, radius << 1);
		g.setColor(stroke);
		g.drawRoundRect(x, y, w - 1, h - 1, radius << 1, radius << 1);
	}

	public static void drawBox(Object[] b, int x, int y, int w, int h, int fill, int stroke)
	{
		drawRoundBox(b, x, y, w, h, 0, fill, stroke);
	}

	// Arrows pointing left (colour left) and right (colour right) at either end of a track of width
	// w centred on cx.
	public static void drawSlider(Object[] b, int cx, int y, int w, int h, int right, int left)
	{
		Graphics g = (Graphics) b[1];
		int lx = cx - (w >> 1);
		int rx = cx + (w >> 1);
		g.setColor(left);
		// Each triangle is 2h high, with its point at the end of the track facing outwards.
		g.fillTriangle(lx, y, lx + h, y - h, lx + h, y + h);
		g.setColor(right);
		g.fillTriangle(rx, y, rx - h, y - h, rx - h, y + h);
	}

	public static void drawImageAnchored(Object[] b, int slot, int x, int y, int anchor, int transform)
	{
		Image image = uiImage(slot);
		if (image != null)
		{
			((Graphics) b[1]).drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
		}
	}

	public static void drawImage(Object[] b, int slot, int x, int y)
	{
		drawImageAnchored(b, slot, x, y, UI_TL, 0);
	}

	public static void drawIcon(Object[] b, int slot, int x, int y)
	{
		drawImage(b, slot, x, y);
	}

	// Picture placed at percent of the free room across and down the rectangle (50 centres it).
	public static void drawIconInRect(Object[] b, int slot, int[] r, int percent)
	{
		Image image = uiImage(slot);
		if (image != null)
		{
			// 0 puts the picture left or top and 100 right or bottom. A rectangle 100 wide with a
			// picture 20 wide at 50 puts it 40 in.
			drawImage(b, slot, r[0] + (r[2] - image.getWidth()) * percent / 100, r[1] + (r[3] - image.getHeight()) * percent / 100);
		}
	}

	// Frame number frame of a picture cut into w x h cells, counted row by row.
	public static void drawImageRegion(Object[] b, int slot, int w, int h, int frame, int x, int y)
	{
		Image image = uiImage(slot);
		if (image == null || w <= 0 || h <= 0 || frame < 0)
		{
			return;
		}
		// A picture narrower than a cell still has one column. Frames that fall outside the
		// picture draw nothing.
		int columns = Math.max(1, image.getWidth() / w);
		int sx = frame % columns * w;
		int sy = frame / columns * h;
		if (sx + w <= image.getWidth() && sy + h <= image.getHeight())
		{
			((Graphics) b[1]).drawRegion(image, sx, sy, w, h, 0, x, y, UI_TL);
		}
	}

	public static void drawGlyph(Object[] b, int slot, int w, int h, int glyph, int x, int y)
	{
		drawImageRegion(b, slot, w, h, glyph, x, y);
	}

	// Frame of a picture made of square cells as high as the strip is thin.
	public static void drawFrame(Object[] b, int slot, int frame, int x, int y)
	{
		Image image = uiImage(slot);
		if (image != null)
		{
			// The cell side is the smaller of the two sides of the picture.
			int size = Math.min(image.getWidth(), image.getHeight());
			drawImageRegion(b, slot, size, size, frame, x, y);
		}
	}

	// Rectangle filled with color, the picture centred on it.
	public static void drawFrame(Object[] b, int slot, int x, int y, int w, int h, int color)
	{
		fillRectColor(b, x, y, w, h, color);
		if (uiImage(slot) != null && clipTo(b, x, y, w, h))
		{
			drawImageAnchored(b, slot, x + (w >> 1), y + (h >> 1), Graphics.HCENTER | Graphics.VCENTER, 0);
			restoreClip(b);
		}
	}

	// Fills the rectangle r with copies of the part (sx, sy, sw, sh) of a picture.
	public static void drawImageRegion(Object[] b, int[] r, int slot, int sx, int sy, int sw, int sh)
	{
		Image image = uiImage(slot);
		if (image == null || sx < 0 || sy < 0)
		{
			return;
		}
		// The source part is cut to the picture; a part lying wholly outside it draws nothing.
		sw = Math.min(sw, image.getWidth() - sx);
		sh = Math.min(sh, image.getHeight() - sy);
		if (sw <= 0 || sh <= 0 || !clipTo(b, r[0], r[1], r[2], r[3]))
		{
			return;
		}
		// Tiles that cross the right or bottom edge are cut by the clip.
		for (int y = r[1]; y < r[1] + r[3]; y += sh)
		{
			for (int x = r[0]; x < r[0] + r[2]; x += sw)
			{
				((Graphics) b[1]).drawRegion(image, sx, sy, sw, sh, 0, x, y, UI_TL);
			}
		}
		restoreClip(b);
	}

	public static void drawImagePart(Object[] b, int[] r, int slot, int sx, int sy, int sw, int sh)
	{
		drawImageRegion(b, r, slot, sx, sy, sw, sh);
	}

	public static void drawTile(Object[] b, int[] r, int slot, int sx, int sy, int sw, int sh)
	{
		drawImageRegion(b, r, slot, sx, sy, sw, sh);
	}

	// Bar of width w: both ends (cap pixels) from the ends of the picture, the middle repeated.
	public static void drawHBar(Object[] b, int slot, int x, int y, int w, int h, int cap)
	{
		Image image = uiImage(slot);
		if (image == null)
		{
			return;
		}
		int iw = image.getWidth();
		int[] r = uiRect;
		r[1] = y;
		r[3] = h;
		r[0] = x;
		r[2] = cap;
		drawImageRegion(b, r, slot, 0, 0, cap, h);
		r[0] = x + cap;
		r[2] = w - (cap << 1);
		// The middle is the picture less both caps, repeated across w - 2 * cap.
		drawImageRegion(b, r, slot, cap, 0, iw - (cap << 1), h);
		r[0] = x + w - cap;
		r[2] = cap;
		drawImageRegion(b, r, slot, iw - cap, 0, cap, h);
	}

	public static void drawBar(Object[] b, int slot, int x, int y, int w, int h, int cap)
	{
		drawHBar(b, slot, x, y, w, h, cap);
	}

	// Number in digit pictures: glyph i of the slot is the digit i.
	public static void drawNumber(Object[] b, int slot, int value, int x, int y, int w, int h)
	{
		String digits = String.valueOf(value);
		for (int k = 0; k < digits.length(); k++)
		{
			// A minus sign gives a negative frame, which draws nothing and leaves a gap of one
			// digit.
			drawImageRegion(b, slot, w, h, digits.charAt(k) - '0', x + k * w, y);
		}
	}

	// Number in a strip of ten digit pictures.
	public static void drawNumber(Object[] b, int slot, int value, int x, int y)
	{
		Image image = uiImage(slot);
		if (image != null)
		{
			// Each digit is a tenth of the strip's width.
			drawNumber(b, slot, value, x, y, image.getWidth() / 10, image.getHeight());
		}
	}

	public static void drawString(Object[] b, String text, int x, int y)
	{
		((Graphics) b[1]).setColor(UI_INK);
		uiText((Graphics) b[1], text, 0, x, y, Graphics.LEFT);
	}

	public static void drawChar(Object[] b, char c, int x, int y)
	{
		Graphics g = (Graphics) b[1];
		g.setColor(UI_INK);
		g.setFont(uiFont(0));
		g.drawChar(c, x, y, UI_TL);
	}

	// Line of text across the buffer: align Graphics.LEFT (or 0), HCENTER or RIGHT.
	public static void drawStringAligned(Object[] b, String text, int font, int y, int align)
	{
		int w = ((int[]) b[0])[0];
		// Only the horizontal anchor bits are kept; any vertical bits of align are ignored.
		int horizontal = align & (Graphics.HCENTER | Graphics.RIGHT);
		((Graphics) b[1]).setColor(UI_INK);
		uiText((Graphics) b[1], text, font, horizontal == Graphics.HCENTER ? w >> 1 : horizontal == Graphics.RIGHT ? w : 0, y,
				horizontal == 0 ? Graphics.LEFT : horizontal);
	}

	public static void drawLabel(Object[] b, String text, int font, int y, int align)
	{
		drawStringAligned(b, text, font, y, align);
	}

	// One line placed at percentAcross and percentDown of the free room in r.
	public static void drawTextInRect(Object[] b, String text, int font, int[] r, int percentAcross, int percentDown, int color)
	{
		((Graphics) b[1]).setColor(color);
		uiText((Graphics) b[1], text, font, r[0] + (r[2] - stringWidth(text, font)) * percentAcross / 100,
				r[1] + (r[3] - getFontHeight(font)) * percentDown / 100, Graphics.LEFT);
	}

	// Text wrapped to the width of r, each line and the block placed by the percentages.
	public static void drawWrapped(Object[] b, String text, int font, int[] r, int percentAcross, int percentDown)
	{
		String[] lines = wrapText(text, uiFont(font), r[2]);
		int step = itemHeight(font);
		// The whole block is placed by percentDown; each line is placed only across.
		int y = r[1] + (r[3] - lines.length * step) * percentDown / 100;
		int[] line = new int[] {r[0], 0, r[2], step};
		for (int k = 0; k < lines.length; k++)
		{
			line[1] = y + k * step;
			drawTextInRect(b, lines[k], font, line, percentAcross, 0, UI_INK);
		}
	}

	// The renderer: the one puzzle session that states 9 and 10 run. The crossword itself (grid state,
	// typing, checks, reveals, drawing) is DCGrid's; this side opens the puzzle, turns keys into its
	// calls, paints its pages into DCGrid.canvasBuffer and keeps the progress in the records
	// "GAME_SAVE" (the open puzzle, DCGrid.saveState) and "GAME_SETS" (DCGrid.savedLevels, one
	// packState blob per level). Modes: 1 puzzle, 2 closed, 3 pack picker, 4 solved (until confirmed),
	// 5 menu panel over the board; pages: 0 puzzle, 1 picker, 2 menu.
	public static int savedPage;
	private static CanvasUtil session;

	private Object[] grid;
	private int mode;
	private int page = -1;
	private boolean ready;
	private boolean loaded;
	private boolean running;
	private int soft;
	private int coins;
	private int items;
	private int achievement = -1;
	private int level = -1;
	private int[] wordCounts;
	private int[] card = DCGrid.newState();
	private int tapKey = -1;
	private int tapTime;
	private Object[] menu;
	private Image screen;
	private byte[] data;

	// One session for the whole game, so a puzzle outlives the menus in between.
	public static CanvasUtil createRenderer()
	{
		// Created once and kept, so later calls return the same session.
		if (session == null)
		{
			session = new CanvasUtil();
		}
		return session;
	}

	public static CanvasUtil create()
	{
		return createRenderer();
	}

	// Drops the crossword's shared buffers; the set-up phases build them again.
	public static void resetRenderer()
	{
		DCGrid.releaseResources();
		DCGrid.clearAlphabets();
		savedPage = 0;
		if (session != null)
		{
			session.resetState();
		}
	}

	// Called when the game is hidden and on entering state 9 in mode 2: the page is kept for the
	// return, the letter being typed is dropped and the clock stops; a closed session opens again on
	// the picker.
	public static void reset()
	{
		CanvasUtil r = session;
		if (r != null)
		{
			// The page to come back to: 1 the picker, 2 the menu panel, 0 the puzzle.
			savedPage = r.mode == 3 ? 1 : r.mode == 5 ? 2 : 0;
			r.tapKey = -1;
			r.running = false;
			// A closed session that has run its set-up goes back to the picker.
			if (r.mode == 2 && r.ready)
			{
				r.picker();
			}
		}
	}

	// The set-up phases (runPhase) run again before play goes on.
	public void init()
	{
		ready = false;
		tapKey = -1;
	}

	public int getCount()
	{
		return 4;
	}

	public int getStepCount()
	{
		return getCount();
	}

	// 0: records, letter table, level list; 1: images and the drawing buffer; 2: the puzzle (the
	// chosen level, else the saved one); 3: the first page.
	public void runPhase(int step)
	{
		if (step == 0)
		{
			activate();
			DCGrid.buildSortTable();
			// The word counts are computed only once per session.
			if (wordCounts == null)
			{
				wordCounts = DCGrid.countLevelWords();
			}
		}
		else if (step == 1)
		{
			// Skipped when the images and the buffer are already there.
			if (screen == null || DCGrid.canvasBuffer == null)
			{
				// the pictures of slots 1 to 40 are the resources 65601 to 65640
				for (int i = 1; i < images.length; i++)
				{
					if (images[i] == null)
					{
						images[i] = Resources.loadImage(65600 + i);
					}
				}
				DCGrid.loadImages();
				DCGrid.canvasBuffer = new Object[3];
				// The buffer has the size of the display; paintOverlay copies it to the screen.
				bindImage(DCGrid.canvasBuffer, screen = Image.createImage(Display.width, Display.height));
			}
		}
		else if (step == 2)
		{
			// A saved snapshot wins over a chosen level. pick clears data, so that the chosen
			// level is the one opened.
			if (grid == null && (data != null || level >= 0))
			{
				DCGrid.allocateBuffers(grid = new Object[14]);
				if (data != null)
				{
					DCGrid.loadState(grid, new DataInputStream(new ByteArrayInputStream(data)));
				}
				else
				{
					DCGrid.setLevelIndex(grid, level);
					DCGrid.loadLevel(grid, true, true);
				}
				// The chosen level is used only once.
				level = -1;
			}
		}
		else
		{
			// the clue bar is on: without it DCGrid draws no clue
			DCGrid.clueBarEnabled = true;
			ready = true;
			// A solved puzzle keeps its result screen instead of opening a page.
			if (mode != 4)
			{
				setPage(page >= 0 ? page : 0, true);
			}
			page = -1;
		}
	}

	// Reads the saved records once.
	public void activate()
	{
		if (!loaded)
		{
			loaded = true;
			setSavedLevels(Resources.loadRecord("GAME_SETS"));
			setData(Resources.loadRecord("GAME_SAVE"));
		}
	}

	// The open puzzle's saved state ("GAME_SAVE"); it replaces the open puzzle, null clears it.
	public void setData(byte[] saved)
	{
		data = saved;
		// The puzzle is dropped so that set-up phase 2 builds it again from the snapshot.
		grid = null;
	}

	// The per-level progress ("GAME_SETS": for each of the 100 levels a length, then that many
	// bytes of packState); null clears it.
	public void setSavedLevels(byte[] saved)
	{
		DataInputStream in = saved == null ? null : new DataInputStream(new ByteArrayInputStream(saved));
		try
		{
			// A record that ends early stops reading; the levels after the break keep what they
			// held before.
			for (int i = 0; i < DCGrid.savedLevels.length; i++)
			{
				// A length of 0 means the level has no progress.
				int n = in == null ? 0 : in.readShort();
				DCGrid.savedLevels[i] = n == 0 ? null : new byte[n];
				if (n > 0)
				{
					in.readFully(DCGrid.savedLevels[i]);
				}
			}
		}
		catch (IOException e)
		{
		}
	}

	public void setPage(int page, boolean animate)
	{
		if (!ready)
		{
			// shown once the set-up phases have run
			this.page = page;
			return;
		}
		tapKey = -1;
		// Without an open puzzle, every page goes to the picker.
		if (grid == null || page == 1)
		{
			picker();
		}
		else if (page == 2)
		{
			openMenu();
		}
		else
		{
			DCGrid.startGame(grid, animate);
			// A puzzle that is already solved opens again in mode 4.
			mode = DCGrid.isFinished(grid) ? 4 : 1;
			running = true;
			softKeys(mode == 4 ? 1 : 8, -1);
		}
	}

	// The labels of the soft keys (commands: 0 Select, 1 OK, 5 Back, 8 Menu; -1 none); on the
	// puzzle the right one erases.
	private static void softKeys(int left, int right)
	{
		Resources.flush();
		Resources.setSoftKeyCommand(left, 0);
		Resources.setSoftKeyCommand(right, 0);
	}

	public void setRunning(boolean running)
	{
		this.running = running;
	}

	public int getMode()
	{
		return mode;
	}

	public int getState()
	{
		return getMode();
	}

	public boolean isDone()
	{
		return mode == 4;
	}

	// The solved puzzle's result: 0 solved with no mistake and no hint, 1 its pack is complete,
	// -1 none.
	public int getResult()
	{
		return achievement;
	}

	// Points not yet collected: true the bonus counted up on the rewards screen (one per word),
	// false the letters the player found himself.
	public int getPoints(boolean received)
	{
		// Each count is handed out once and then set back to 0.
		int n = received ? items : coins;
		if (received)
		{
			items = 0;
		}
		else
		{
			coins = 0;
		}
		return n;
	}

	// The solved puzzle has been paid for: the picker comes next, on its pack.
	public void finishMode()
	{
		if (grid != null)
		{
			// The picker card goes to the puzzle's pack: level 37 is pack 3.
			card[1] = ((int[]) grid[7])[1] / 10;
		}
		grid = null;
		achievement = -1;
		picker();
	}

	// Exit: the clock stops and everything is saved.
	public void stop()
	{
		running = false;
		save();
	}

	// The session ends after its results: saved, a solved puzzle dropped, the picker next time.
	public void close()
	{
		save();
		// A solved puzzle is dropped; an unsolved one stays open for the next visit.
		if (grid != null && DCGrid.isFinished(grid))
		{
			grid = null;
		}
		mode = 2;
	}

	// Leaving for the menus: the open puzzle is saved and the drawing memory released.
	public void clearBoard()
	{
		save();
		grid = null;
		screen = null;
		DCGrid.releaseResources();
	}

	public void resetState()
	{
		ready = false;
		mode = 0;
		tapKey = -1;
	}

	// One frame: 1 leave for the menus, 3 load the next puzzle (state 10), 4 solved (points ready).
	// Leaving is 1, not 5: state 10 left the board only its pause screen (initPanels), and result 1
	// builds the menus again (state 58) where 5 would go back to a screen that is gone.
	public int update(int elapsed)
	{
		if (!ready)
		{
			// Asks for loading until the set-up phases have run.
			return 3;
		}
		if (mode == 5)
		{
			int[] event = updateItem(menu, elapsed);
			// an item, or the back command (5) which goes back to the puzzle
			if (event != null && (event[0] == 1 || event[1] == 5))
			{
				// Back is taken as item 1, which goes back to the puzzle.
				menuAction(event[0] == 1 ? event[1] : 1);
			}
		}
		else if (mode == 3)
		{
			DCGrid.updatePosition(card);
		}
		else if (grid != null && (mode == 1 || mode == 4))
		{
			if (mode == 1 && running)
			{
				((int[]) grid[7])[4] += elapsed;
			}
			// a multi-tap letter is kept after a second without a press of its key
			if (tapKey != -1 && (tapTime += elapsed) >= 1000)
			{
				commit();
				after();
			}
			int[][] log = (int[][]) grid[13];
			// The log holds pairs of values; a lone entry waits until its partner arrives.
			while (DCGrid.size(log) > 1)
			{
				DCGrid.spawnEffect(DCGrid.removeFirst(log, 0), DCGrid.removeFirst(log, 0));
			}
			DCGrid.updateFrame(1);
		}
		// The result is returned once and then cleared.
		int result = soft;
		soft = 0;
		return result;
	}

	// Called as keyEvent(keyState, key): state 0 a press, 3 a soft key (Resources.getKeyState: 0
	// confirm, 2 or 3 cancel).
	public void keyEvent(int keyState, int key)
	{
		if (!ready || keyState != 0 && keyState != 3)
		{
			return;
		}
		if (mode == 5)
		{
			handleKey(menu, key, keyState);
			return;
		}
		int action = keyState == 0 ? Resources.getKeyAction(key) : -1;
		int command = keyState == 3 ? Resources.getKeyState(key) : -1;
		boolean confirm = action == Canvas.KEY_NUM5 || command == 0;
		if (mode == 3)
		{
			if (action == Canvas.KEY_NUM4 || action == Canvas.KEY_NUM6)
			{
				// KEY_NUM4 and KEY_NUM6 lie on either side of KEY_NUM5, so this moves the card by
				// -1 or +1.
				DCGrid.moveBy(card, action - Canvas.KEY_NUM5);
			}
			else if (confirm)
			{
				pick(DCGrid.getValue(card));
			}
			else if (command > 1)
			{
				if (grid != null)
				{
					setPage(0, false);
				}
				else
				{
					soft = 1;
				}
			}
		}
		else if (mode == 4 && confirm)
		{
			// The points are read from the grid while the solved puzzle is still open.
			coins = ((int[]) grid[3])[1];
			// One bonus point for each entry of the two lists in grid[8].
			items = ((String[][]) grid[8])[0].length + ((String[][]) grid[8])[1].length;
			soft = 4;
		}
		else if (mode == 1)
		{
			DCGrid.resetAnimation();
			DCGrid.clampTimer();
			// the left soft key carries the Menu command (type 4)
			if (command == 0 || command == 4)
			{
				openMenu();
				return;
			}
			// Cancel or exit erases: the letter being typed is dropped first.
			if (command > 1)
			{
				tapKey = -1;
				DCGrid.eraseLastLetter(grid);
			}
			else if (keyState == 0 && !type(key))
			{
				move(action);
			}
			after();
		}
	}

	public void paintOverlay(Graphics g)
	{
		if (mode == 5)
		{
			// a panel like the board's own, over the board (drawn by DCGrid first)
			int w = getItemWidth(menu);
			int h = getItemHeight(menu);
			int x = (Resources.getScreenWidth() - w) >> 1;
			int y = (Resources.getScreenHeight() - h) >> 1;
			fillGradient(g, x, y, w, h, 0x9ea876, 0xc0c233, 4);
			fillPanel(g, x, y, w, h, 0);
			drawItem(menu, g, x, y);
			return;
		}
		if (!ready || screen == null)
		{
			return;
		}
		if (mode == 3)
		{
			DCGrid.drawPickerBackdrop();
			DCGrid.drawPicker(card, nextLevel(DCGrid.getValue(card)) % 10);
		}
		else if (grid != null)
		{
			// the clue bar at the bottom is only drawn again when it changes, so the rest is clipped
			DCGrid.clipAboveBar();
			DCGrid.drawBoardBackdrop();
			DCGrid.drawBoard();
			if (DCGrid.hasSelection(grid))
			{
				DCGrid.drawMarkers();
			}
			DCGrid.drawEntries();
			DCGrid.drawCornerButtons();
			setClip(DCGrid.canvasBuffer, 0, 0, Display.width, Display.height);
			DCGrid.drawMessages();
			DCGrid.drawTimerBar();
		}
		g.drawImage(screen, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	// A letter key: the digits cycle through Resources.loadChars(key, 4) (multi-tap), a letter of a
	// full keyboard is typed as it is. A first press goes to the next free cell of the word.
	private boolean type(int key)
	{
		char[] letters = DCGrid.containsTableChar(key) ? Resources.loadChars(key, 4) : null;
		char c = Character.toUpperCase((char) key);
		// Without a table entry for the key, only A to Z and the Greek capitals are accepted.
		// Nothing is typed while no word is selected.
		if (letters == null && (c < 'A' || c > 'Z') && (c < '\u0391' || c > '\u03a9') || !DCGrid.hasSelection(grid))
		{
			return false;
		}
		// The same key again cycles the same cell instead of going on.
		boolean again = key == tapKey;
		if (!again)
		{
			commit();
			// A revealed cell cannot take a letter, so the cursor moves past it.
			if (DCGrid.isCellRevealed(grid, (int[]) grid[5]))
			{
				DCGrid.moveToNextUnsolved(grid, 1);
			}
		}
		if (letters == null)
		{
			DCGrid.setCellLetter(grid, c);
			tapKey = key;
			// A letter from a full keyboard is kept at once instead of waiting for the multi-tap
			// time.
			commit();
		}
		else
		{
			DCGrid.tryFillCell(grid, letters, !again);
			tapKey = key;
			tapTime = 0;
		}
		return true;
	}

	// The letter being typed is kept: its cell is checked and the cursor goes on in the word.
	private void commit()
	{
		if (tapKey != -1)
		{
			tapKey = -1;
			if (DCGrid.hasSelection(grid))
			{
				DCGrid.moveToNextUnsolved(grid, 1);
			}
		}
	}

	// Arrows move the cursor, fire takes the word across or down at the cursor (else the nearest
	// crossing word), '0' the next unsolved word.
	private void move(int action)
	{
		commit();
		int[] at = (int[]) grid[5];
		int dir = ((int[]) grid[7])[9];
		if (action == Canvas.KEY_NUM2 || action == Canvas.KEY_NUM8)
		{
			DCGrid.moveSelection(grid, 0, action == Canvas.KEY_NUM2 ? -1 : 1);
		}
		else if (action == Canvas.KEY_NUM4 || action == Canvas.KEY_NUM6)
		{
			DCGrid.moveSelection(grid, action == Canvas.KEY_NUM4 ? -1 : 1, 0);
		}
		else if (action == Canvas.KEY_NUM5)
		{
			// dir ^ 1 flips between across and down.
			DCGrid.selectCell(grid, at[0], at[1], dir ^ 1);
			// If the direction did not change, there is no word that way at the cursor, so the
			// nearest crossing word is taken.
			if (((int[]) grid[7])[9] == dir && DCGrid.hasSelection(grid))
			{
				DCGrid.jumpToNearestCrossing(grid);
			}
		}
		else if (action == Canvas.KEY_NUM0)
		{
			DCGrid.selectNextWord(grid, 1);
		}
	}

	// After a change: the puzzle is solved once every letter is right; the clue bar then says so,
	// with the time it took.
	private void after()
	{
		DCGrid.checkComplete(grid);
		DCGrid.updateHoverText();
		if (mode == 1 && DCGrid.isFinished(grid))
		{
			int[] counts = (int[]) grid[3];
			int[] state = (int[]) grid[7];
			tapKey = -1;
			running = false;
			// Saved first, so that this puzzle's state is in savedLevels before the pack is
			// checked.
			save();
			achievement = counts[0] == counts[1] ? 0 : 1;
			// The puzzles of the pack: level 37 checks 30 to 39. Levels without words do not
			// count.
			for (int l = state[1] / 10 * 10; l < state[1] / 10 * 10 + 10; l++)
			{
				if (achievement == 1 && wordCounts[l] > 0 && !solved(l))
				{
					achievement = -1;
				}
			}
			Resources2.formatArgs[0] = new String(DCGrid.formatTime("mm:ss", null, state[4] / 1000));
			DCGrid.showPopup(Resources2.format(Resources2.getString(47), 1), 0);
			mode = 4;
			softKeys(1, -1);
		}
	}

	// Menu items: 1 continue, 2 check, 3 reveal the letter, 4 the word, 5 this letter everywhere
	// (each reveal uses one of its hints, DCGrid grid[4]), 6 the picker, 7 the menus.
	private void openMenu()
	{
		tapKey = -1;
		int[] hints = (int[]) grid[4];
		menu = new Object[30];
		init(menu);
		setLayout(menu, 0, 7, 0);
		for (int i = 0; i < 7; i++)
		{
			// Items 3 to 5 (rows 2 to 4) show the hints left, hints[0] to hints[2]; the values
			// start at 1.
			addItem(menu, i, 0, Resources2.getString(49 + i) + (i >= 2 && i <= 4 ? " (" + hints[i - 2] + ")" : ""), null, i + 1);
		}
		setOption(menu, 0, 0);
		setOption(menu, 5, 1);
		setBoxSize(menu, DCGrid.dialogBoxWidth, DCGrid.dialogBoxHeight);
		softKeys(0, 5);
		mode = 5;
	}

	private void menuAction(int item)
	{
		int[] hints = (int[]) grid[4];
		int[] at = (int[]) grid[5];
		int[] state = (int[]) grid[7];
		// Every item leaves the panel first; only item 6 goes to the picker.
		setPage(item == 6 ? 1 : 0, false);
		if (item == 2)
		{
			DCGrid.checkAllCells(grid);
		}
		else if (item >= 3 && item <= 5 && hints[item - 3] > 0 && DCGrid.hasSelection(grid)
				&& !(item == 4 ? DCGrid.isWordRevealed(grid, state[9], state[10]) : DCGrid.isCellRevealed(grid, at)))
		{
			hints[item - 3]--;
			if (item == 3)
			{
				DCGrid.applyCell(grid, at[0], at[1], false, 0);
			}
			else if (item == 4)
			{
				DCGrid.revealWordAtCursor(grid);
			}
			else
			{
				DCGrid.revealSameLetters(grid);
			}
		}
		else if (item == 7)
		{
			soft = 1;
		}
		// A reveal can complete the puzzle, so the check runs again.
		if (mode == 1)
		{
			after();
		}
	}

	// The pack picker: one card per pack, its solved count in Display.pointsTable[5 + pack].
	private void picker()
	{
		// There is at least one pack; a pack counts when its first level has words.
		int packs = 1;
		for (int p = 0; p < 10; p++)
		{
			int n = 0;
			for (int l = p * 10; l < p * 10 + 10; l++)
			{
				n += solved(l) ? 1 : 0;
			}
			Display.pointsTable[5 + p] = n;
			if (wordCounts[p * 10] > 0)
			{
				packs = p + 1;
			}
		}
		card[2] = packs;
		DCGrid.moveBy(card, 0);
		DCGrid.initLayout();
		tapKey = -1;
		softKeys(0, 5);
		mode = 3;
	}

	// The chosen pack opens its first unsolved puzzle (the open one goes on as it is) through state 10.
	private void pick(int pack)
	{
		int l = nextLevel(pack);
		// Locked packs and empty levels cannot be opened.
		if (pack >= Resources2.lockThreshold() || wordCounts[l] == 0)
		{
			return;
		}
		// The puzzle already open goes on as it is.
		if (grid != null && ((int[]) grid[7])[1] == l)
		{
			setPage(0, true);
			return;
		}
		// Saved before the grid is dropped; clearing data makes set-up phase 2 load the chosen
		// level.
		save();
		grid = null;
		data = null;
		level = l;
		soft = 3;
	}

	private int nextLevel(int pack)
	{
		for (int l = pack * 10; l < pack * 10 + 10; l++)
		{
			if (wordCounts[l] > 0 && !solved(l))
			{
				return l;
			}
		}
		// A fully solved pack opens its first level.
		return pack * 10;
	}

	private static boolean solved(int level)
	{
		byte[] b = DCGrid.savedLevels[level];
		// Bit 0 of the first byte marks a solved level.
		return b != null && (b[0] & 1) != 0;
	}

	// The open puzzle goes to savedLevels (packState) and, unsolved, to the snapshot; both records
	// are written (not before they have been read).
	private void save()
	{
		// Saving before the records are read would write empty progress over them.
		if (!loaded)
		{
			return;
		}
		if (grid != null)
		{
			int[] size = (int[]) grid[2];
			// 9 bytes plus one bit per cell; the copy is cut to the length packState returns.
			byte[] b = new byte[9 + (size[0] * size[1] >> 3)];
			byte[] kept = new byte[DCGrid.packState(grid, b)];
			System.arraycopy(b, 0, kept, 0, kept.length);
			DCGrid.savedLevels[((int[]) grid[7])[1]] = kept;
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			if (!DCGrid.isFinished(grid))
			{
				DCGrid.saveState(grid, new DataOutputStream(out));
			}
			// A solved puzzle leaves no snapshot, so "GAME_SAVE" is written empty.
			data = out.size() > 0 ? out.toByteArray() : null;
		}
		ByteArrayOutputStream sets = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(sets);
		try
		{
			for (int i = 0; i < DCGrid.savedLevels.length; i++)
			{
				byte[] b = DCGrid.savedLevels[i];
				// Same layout as setSavedLevels reads: a short length, then the bytes.
				out.writeShort(b == null ? 0 : b.length);
				if (b != null)
				{
					out.write(b);
				}
			}
		}
		catch (IOException e)
		{
		}
		Resources.saveRecord("GAME_SAVE", data);
		Resources.saveRecord("GAME_SETS", sets.toByteArray());
	}
}
