package coldfusion.vfs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for the host server's virtual file system, over plain files only.
 */
public class VFSFileFactory {

	public static File getFileObject(String path) {
		return new File(path);
	}

	public static InputStream getInputStream(File file) throws IOException {
		return new FileInputStream(file);
	}

	public static OutputStream getOutputStream(File file) throws IOException {
		return new FileOutputStream(file);
	}
}
