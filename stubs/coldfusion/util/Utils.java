package coldfusion.util;

import jakarta.servlet.jsp.PageContext;

import java.io.File;

/**
 * Stand-in for the host server's path helper: a relative path is taken from the working
 * directory, where the page runs.
 */
public class Utils {

	public static String getFileFullPath(String path, PageContext pageContext) {
		return new File(path).getAbsolutePath();
	}
}
