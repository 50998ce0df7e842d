import javax.microedition.lcdui.Canvas;

// The full-screen canvas under GridBase.
public abstract class BaseCanvas extends Canvas
{
	protected BaseCanvas()
	{
		// Set at construction, so every canvas of the game covers the whole display.
		setFullScreenMode(true);
	}
}
