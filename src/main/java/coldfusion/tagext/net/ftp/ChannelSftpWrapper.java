package coldfusion.tagext.net.ftp;

import coldfusion.util.CFDumpable;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.util.HashMap;
import java.util.Map;

/**
 * SFTP channel that remembers the file name encoding chosen for the connection and can describe
 * itself when dumped.
 */
public class ChannelSftpWrapper extends ChannelSftp implements CFDumpable {

	private final String fileNameEncoding;

	public ChannelSftpWrapper(String fileNameEncoding) {
		this.fileNameEncoding = fileNameEncoding;
	}

	public String getFileNameEncoding() {
		return fileNameEncoding;
	}

	public String getLabel() {
		return "SFTPConnection";
	}

	/**
	 * A JSchException from getSession leaves the map holding only the entries added before the
	 * failure.
	 */
	public Object getMetadata() {
		Map mp = new HashMap();
		try {
			Session s = getSession();
			mp.put("RemoteAddress", s.getHost());
			mp.put("RemotePort", new Integer(s.getPort()));
			mp.put("User", s.getUserName());
			mp.put("DefaultTimeout", new Integer(s.getTimeout()));
			mp.put("Connected", this.isConnected());
		} catch (JSchException e) {
		}

		return mp;
	}

	@Override
	protected void finalize()
			throws Throwable {
		// Quits the channel, then closes it and its session; errors are ignored so the superclass
		// finalize still runs.
		if (this.isConnected()) {
			try {
				quit();
				disconnect();
				getSession().disconnect();
			} catch (Exception e) {
			}
		}
		super.finalize();
	}

}
