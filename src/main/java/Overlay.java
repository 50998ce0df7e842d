// Takes the keys of the promo overlay of state 12 (InfoPanel paints it).
public final class Overlay
{
	public static void keyEvent(int key, int keyState)
	{
		AdBanner banner = AdBanner.overlay;
		// Without a shown banner the key is dropped, not passed on.
		if (banner != null && banner.visible && !banner.closing && banner.screen != null)
		{
			CanvasUtil.handleKey(banner.screen, key, keyState);
		}
	}
}
