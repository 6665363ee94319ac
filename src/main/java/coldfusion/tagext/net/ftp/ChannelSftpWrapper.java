/*
 * Extends JSch's SFTP channel so it carries a file-name encoding chosen at construction, can be
 * attached to a Session through reflection, and can be dumped as a map of connection details.
 * setSession must be called before the channel is used so that getSession returns that session;
 * getMetadata and finalize both read it. When finalized while connected, the channel quits,
 * disconnects and also disconnects its session.
 */
package coldfusion.tagext.net.ftp;

import coldfusion.util.CFDumpable;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class ChannelSftpWrapper extends ChannelSftp implements CFDumpable {

	private final String fileNameEncoding;

	public ChannelSftpWrapper(String fileNameEncoding) {
		this.fileNameEncoding = fileNameEncoding;
	}

	public String getFileNameEncoding() {
		return fileNameEncoding;
	}

	/**
	 * JSch's own Channel.setSession is package-private; this hands the session to it, so a channel
	 * built here can be connected on that session.
	 */
	public void setSession(Session session) throws JSchException {
		try {
			Method setSession = com.jcraft.jsch.Channel.class.getDeclaredMethod("setSession", Session.class);
			setSession.setAccessible(true);
			setSession.invoke(this, session);
		} catch (ReflectiveOperationException e) {
			throw new JSchException("cannot set the channel's session", e);
		}
	}

	public String getLabel() {
		return "SFTPConnection";
	}

	public Object getMetadata() {
		Map mp = new HashMap();
		try {
			// If getSession throws, the map is returned with whatever keys were put before the
			// failure, which is none when getSession itself fails.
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
