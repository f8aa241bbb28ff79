package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Resource streams and the string layout of the data files.
 */
public class DataUtil {

	/**
	 * Null where the resource is missing.
	 */
	public static DataInputStream openResource(String path) {
		InputStream input = path.getClass().getResourceAsStream(path);
		return input == null ? null : new DataInputStream(input);
	}

	public static void close(DataInputStream stream) {
		if (stream == null) {
			return;
		}
		try {
			stream.close();
		} catch (Exception e) {
		}
	}

	/**
	 * A short count of UTF-16 units, then the units, big-endian.
	 */
	public static String readUtf16(DataInputStream stream) throws IOException {
		char[] units = new char[stream.readShort()];
		for (int i = 0; i < units.length; i++) {
			units[i] = stream.readChar();
		}
		return new String(units);
	}

	public static String[] split(String text, char separator) {
		Vector parts = new Vector();
		int start = 0;
		int end;
		while ((end = text.indexOf(separator, start)) >= 0) {
			parts.addElement(text.substring(start, end));
			start = end + 1;
		}
		parts.addElement(text.substring(start));
		String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}
}
