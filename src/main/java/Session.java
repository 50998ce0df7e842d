// The signed-in user of the platform, if any; the game only tests it for an empty id.
public class Session
{
	/**
	 * null until something assigns it.
	 */
	public static String userId;
}
