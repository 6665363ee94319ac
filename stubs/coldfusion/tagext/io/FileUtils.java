package coldfusion.tagext.io;

import java.io.File;
import java.util.Date;

/**
 * Stand-in for the host server's file helper.
 */
public class FileUtils {

	public static boolean setLastModified(String path, Date date) {
		return new File(path).setLastModified(date.getTime());
	}
}
