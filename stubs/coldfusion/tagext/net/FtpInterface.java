package coldfusion.tagext.net;

import java.io.IOException;

/**
 * Stand-in for the host server's handler interface: the calls the ftp tag makes on an FTP or SFTP
 * handler.
 */
public interface FtpInterface {

	void createConnection();

	void closeConnection();

	void setConnectionResult();

	void checkError(String action, IOException ex);

	boolean changeDir(String directory) throws IOException;

	boolean createDir(String directory) throws IOException;

	boolean listDir(String directory, String name) throws IOException;

	boolean removeDir(String directory) throws IOException;

	boolean site(String param) throws IOException;

	boolean quote(String param) throws IOException;

	boolean acct(String param) throws IOException;

	boolean allo(int param) throws IOException;

	void setBufferSize(int param) throws IOException;

	boolean getFile(String remoteFile) throws IOException;

	boolean putFile(String remoteFile) throws IOException;

	boolean rename(String existingName, String newName) throws IOException;

	boolean remove(String item) throws IOException;

	boolean getCurrentDir() throws IOException;

	boolean getCurrentURL() throws IOException;

	boolean existsDir(String directory) throws IOException;

	boolean existsFile(String remoteFile) throws IOException;

	boolean exists(String remoteFile) throws IOException;
}
