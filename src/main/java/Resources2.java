import java.util.Random;

// Texts and tables of the crossword module: its own text table ("/texts2.txt": 12..17 praise for
// runs of perfect words, 20..29 the level-card labels, 44..48 screen labels), clue formatting,
// and the number of level packs that hold levels.
public class Resources2
{
	/**
	 * Static fields run in order, so the table is loaded before the static block below fills
	 * labels from it.
	 */
	public static String[] texts = Resources.loadTable("/texts2.txt");
	public static String[] messages = texts;
	// labels[(letterOffsets[k] - letterOffsets[0]) >> 1] is label k, text 20 + k
	public static int[] letterOffsets = {0, 2, 4, 6, 8, 10, 12, 14, 16, 18};
	public static String[] labels = new String[10];
	public static String[] formatArgs = new String[1];
	public static Random patternRandom = new Random();
	private static int packsWithLevels = -1;

	static
	{
		for (int k = 0; k < labels.length; k++)
		{
			labels[k] = getText(20 + k);
		}
	}

	public static String getText(int id)
	{
		return Resources.entry(texts, id);
	}

	public static String getString(int id)
	{
		return getText(id);
	}

	// template with "%0".. filled from the first n formatArgs
	public static String format(String template, int n)
	{
		String[] args = new String[n];
		// n must not exceed formatArgs.length (1), or arraycopy throws.
		System.arraycopy(formatArgs, 0, args, 0, n);
		return Resources.format(template, args);
	}

	// Packs from this index on have no levels (the packs are 65541..65550, filled from the first).
	public static int lockThreshold()
	{
		// -1 means not yet counted; the count is made once and then kept.
		if (packsWithLevels < 0)
		{
			byte[] pack;
			for (packsWithLevels = 0; packsWithLevels < 10; packsWithLevels++)
			{
				// The count stops at the first missing or empty pack. If 65541..65543 hold levels
				// and 65544 is missing, the result is 3.
				if ((pack = Resources.loadBytes(65541 + packsWithLevels)) == null || pack.length == 0)
				{
					break;
				}
			}
		}
		return packsWithLevels;
	}
}
