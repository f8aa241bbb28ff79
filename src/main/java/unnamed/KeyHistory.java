/*
 * Keeps the last three key codes in a static array, newest at index 0: pushKey shifts entries
 * toward index 2, lastKey reads the newest or the previous one, and shiftKeys drops the newest,
 * padding with 0.
 */
package unnamed;

public class KeyHistory
{
	public static byte[] keys = new byte[3];

	public static void pushKey(byte key)
	{
		// Key 2 is never stored twice in a row. Only key 2 restarts the music.
		if (key == 2)
		{
			if (keys[0] == 2)
			{
				return;
			}

			keys[2] = keys[1];
			keys[1] = keys[0];
			keys[0] = key;

			if ((GameCanvas.instance.game != null) && (GameCanvas.instance.game.music != null))
			{
				GameCanvas.instance.game.music.restart();
			}
		}
		else
		{
			keys[2] = keys[1];
			keys[1] = keys[0];
			keys[0] = key;
		}
	}

	public static byte lastKey(boolean previous)
	{
		if (previous)
		{
			return keys[1];
		}
		return keys[0];
	}

	public static void shiftKeys()
	{
		keys[0] = keys[1];
		keys[1] = keys[2];
		keys[2] = 0;
	}
}
