// Display metrics and tables of the crossword module (not javax.microedition.lcdui.Display).
// The size is the canvas size when the crossword code first uses it.
public class Display
{
	/**
	 * Read once, when the class is first used; GridBase.canvas must be set by then, or the size
	 * cannot be read.
	 */
	public static int width = Resources.getScreenWidth();
	public static int height = Resources.getScreenHeight();
	/**
	 * These start out equal to width and height.
	 */
	public static int screenWidth = width;
	public static int screenHeight = height;
	// [4]: how typed letters are checked, 0 each cell on its own, 1 a word once all its letters are right
	public static int[] settings = new int[5];
	// The level card reads entry 5 + row: the bar drawn for that row, in tenths (entries 0..4 unused).
	public static int[] pointsTable = {0, 0, 0, 0, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10};
}
