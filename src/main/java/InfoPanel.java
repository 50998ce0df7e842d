import javax.microedition.lcdui.Graphics;

// Paints the promo overlay of state 12 over the board (its keys go to Overlay).
public final class InfoPanel
{
	public static void paint(Graphics g)
	{
		AdBanner banner = AdBanner.overlay;
		// With no banner, or one not ready, nothing is drawn and the board stays as it is.
		if (banner != null && banner.loaded && !banner.closed && banner.content != null)
		{
			CanvasUtil.drawMenu(banner.content, g, 0, 0);
		}
	}
}
