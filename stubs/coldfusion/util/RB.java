package coldfusion.util;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Stand-in for the host server's message lookup: reads a message by key from the resource bundle
 * named after the given class.
 */
public class RB {

	public static String getString(Class<?> owner, String key) {
		return ResourceBundle.getBundle(owner.getName()).getString(key);
	}

	public static String getString(Class<?> owner, String key, Object argument) {
		return MessageFormat.format(getString(owner, key), argument);
	}
}
