package coldfusion.osgi.services;

import coldfusion.tagext.net.FtpInterface;
import coldfusion.tagext.net.FtpTag;

import jakarta.servlet.jsp.PageContext;

/**
 * Stand-in for the host server's service interface, under whose name the bundle registers its
 * service.
 */
public interface FTPService {

	boolean isSFTPInstance(Object o);

	boolean isFTPClientWrapper(Object o);

	FtpInterface createFtpHandler(FtpTag ftpTag, PageContext pageContext);

	Object getFtpMetaData(Object ftpObj);
}
