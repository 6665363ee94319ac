/*
 * Bridges JSch's logging interface to the server's "coldfusion.ftp" logger. isEnabled compares a
 * JSch level against the log4j level configured on the wrapped logger, and log forwards each
 * message to the logger method of the matching severity.
 */
package coldfusion.tagext.net.ftp;

import coldfusion.server.ServiceFactory;

import com.jcraft.jsch.Logger;

import org.apache.logging.log4j.Level;

public class JSCHLogger implements Logger {
	private static coldfusion.log.Logger ftpLog = ServiceFactory.getLoggingService().getLogger("coldfusion.ftp");

	public boolean isEnabled(int pLevel) {

		int level = ftpLog.getWrappedLogger().getLevel().intLevel();
		switch (pLevel) {
			case DEBUG:
				// A smaller log4j intLevel is more severe, so a message level passes when its
				// value is at or below the configured one.
				return Level.DEBUG.intLevel() <= level;
			case INFO:
				return Level.INFO.intLevel() <= level;
			case WARN:
				return Level.WARN.intLevel() <= level;
			case ERROR:
				return Level.ERROR.intLevel() <= level;
			case FATAL:
				return Level.FATAL.intLevel() <= level;
			// JSch levels not matched here are reported as disabled, and log silently drops them
			// because its switch has no default case.
			default:
				return false;
		}
	}

	public void log(int pLevel, String pMessage) {
		switch (pLevel) {
			case DEBUG:
				ftpLog.debug(pMessage);
				break;
			case INFO:
				ftpLog.info(pMessage);
				break;
			case WARN:
				ftpLog.warn(pMessage);
				break;
			case ERROR:
				ftpLog.error(pMessage);
				break;
			case FATAL:
				ftpLog.fatal(pMessage);
				break;
		}
	}
}
