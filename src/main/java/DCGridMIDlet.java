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
			// Set before the canvas is built: Resources reads app properties through this field,
			// and quit ends the MIDlet through it.
			GridBase.midlet = this;
			game = new DCGrid();
			Display.getDisplay(this).setCurrent(game);
			game.start();
		}
		else
		{
			// Resumes the loop only if pauseApp paused it.
			game.showNotify();
		}
	}

	// The emulator pauses and resumes the MIDlet, not the canvas: the game is paused as when hidden.
	protected void pauseApp()
	{
		game.hideNotify();
	}

	protected void destroyApp(boolean unconditional)
	{
		game.quit();
	}
}
