// Counters kept over every puzzle played; the puzzle engine counts its mistakes and streaks
// (its counters 0 to 2) at 15 to 17.
public final class Statistics
{
	/**
	 * Eighteen slots, indices 0 to 17; the puzzle engine's three are the top ones.
	 */
	public static int[] counters = new int[18];
}
