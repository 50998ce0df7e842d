import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// Starts the game: the DCGrid canvas, run by GridBase.
public class DCGridMIDlet extends MIDlet
{
	private DCGrid game;

	protected void startApp()
	{
		if (game == null)
		{
			GridBase.midlet = this;
			game = new DCGrid();
			Display.getDisplay(this).setCurrent(game);
			game.start();
		}
	}

	protected void pauseApp()
	{
	}

	protected void destroyApp(boolean unconditional)
	{
		game.quit();
	}
}
