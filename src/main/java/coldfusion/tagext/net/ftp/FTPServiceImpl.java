/*
 * Implements the FTPService contract that FTPActivator registers. It tells SFTP channels and FTP
 * clients apart by type, chooses an SftpHandler or an FtpHandler for a tag depending on whether
 * the tag is secure, and builds a small metadata map for SFTP channels.
 */
package coldfusion.tagext.net.ftp;

import coldfusion.osgi.services.FTPService;
import coldfusion.tagext.net.FtpInterface;
import coldfusion.tagext.net.FtpTag;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import jakarta.servlet.jsp.PageContext;

import java.util.HashMap;
import java.util.Map;

public class FTPServiceImpl implements FTPService {

	public boolean isSFTPInstance(Object o) {
		if (o instanceof ChannelSftp)
			return true;
		return false;
	}

	@Override
	public boolean isFTPClientWrapper(Object o) {
		if (o instanceof FTPClientWrapper)
			return true;
		return false;
	}

	@Override
	public FtpInterface createFtpHandler(FtpTag ftpTag, PageContext pageContextObj) {
		FtpInterface ftpInterface = null;
		if (ftpTag.isSecure()) {
			ftpInterface = new SftpHandler(ftpTag, pageContextObj);
		} else {
			ftpInterface = new FtpHandler(ftpTag, pageContextObj);
		}
		return ftpInterface;
	}

	@Override
	public Object getFtpMetaData(Object ftpObj) {
		// Only ChannelSftp objects get a map; any other object, including an FTPClientWrapper,
		// yields null. If getSession throws, an empty map is returned.
		if (ftpObj instanceof ChannelSftp) {
			ChannelSftp c = (ChannelSftp) ftpObj;
			Map mp = new HashMap();
			try {
				Session session = c.getSession();
				mp.put("UserName", session.getUserName());
				mp.put("Host", session.getHost());
				mp.put("Port", new Integer(session.getPort()));
				mp.put("Timeout", new Integer(session.getTimeout()));
			} catch (JSchException e) {
			}
			return mp;
		}
		return null;
	}

}
