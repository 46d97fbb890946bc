import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

/**
 * The strings of the chosen language: line n of a UTF-8 language file is strings[n], and the two
 * characters "\n" inside a line stand for a line break.
 */
public final class Text {

	public static String[] strings;

	/**
	 * Throws when the resource is missing, and then the strings loaded before stay.
	 */
	public static void load(String resource) throws Exception {
		InputStream is = Text.class.getResourceAsStream(resource);
		if (is == null)
			throw new Exception(resource);

		InputStreamReader reader = new InputStreamReader(is, "UTF-8");
		Vector lines = new Vector();
		StringBuffer line = new StringBuffer();
		int c;

		while (true) {
			c = reader.read();

			// The last line is kept even when empty, so a file ending in a newline gives one more,
			// empty, string.
			if (c == -1 || c == '\n') {
				lines.addElement(line.toString());
				line.setLength(0);
				if (c == -1)
					break;
			} else if (c == 'n' && line.length() > 0 && line.charAt(line.length() - 1) == '\\') {
				// A backslash followed by n becomes one line break; a backslash before any other
				// character stays.
				line.setCharAt(line.length() - 1, '\n');
			} else if (c != '\r') {
				// Carriage returns are dropped, so CRLF files give the same strings as LF ones.
				line.append((char)c);
			}
		}
		reader.close();

		String[] table = new String[lines.size()];
		lines.copyInto(table);
		// strings is replaced only once the whole file is read.
		strings = table;
	}
}
