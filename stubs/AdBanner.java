// Stand-in for the ad service: it never has an ad to show, so every flow that asks for one goes
// on as it does when no ad comes. The static side is the promo overlay of state 12, the instance
// (Resources.createDialogState()) the interstitial of state 56.
public class AdBanner
{
	// The overlay banner of state 12; null, as no ad is ever loaded.
	public static AdBanner overlay;
	// visible/loaded: an ad is on screen; closing/closed: it is going away; screen/content: its
	// descriptor. Both names of each pair are read by DCGrid and always hold the same value.
	public boolean visible;
	public boolean loaded;
	public boolean closing;
	public boolean closed;
	public Object[] screen;
	public Object[] content;

	public static void preload(int index)
	{
		// nothing to fetch
	}

	public static void show()
	{
		// no ad: overlay stays null
	}

	// 1 closes the overlay at once, as there is no ad in it.
	public static int update(int elapsed)
	{
		return 1;
	}

	// No interstitial is shown before placement n.
	public boolean check(int placement)
	{
		return false;
	}

	// State 56 ends at its first frame.
	public int tick(int elapsed)
	{
		return 1;
	}

	public void setState(int state)
	{
		// nothing runs, so there is nothing to pause (7) or resume (6)
	}
}
