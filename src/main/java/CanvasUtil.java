import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Screen toolkit over Object[30] screen descriptors, drawing helpers and text measure (static side),
// and the renderer that runs a puzzle in states 9 and 10 (instance side).
public class CanvasUtil
{
	// ---- static toolkit (begin) ----

	// ---- static toolkit (end) ----

	// ---- renderer (begin) ----

	// ---- renderer (end) ----
}
