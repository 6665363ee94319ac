package coldfusion.log;

/**
 * Stand-in for the host server's logger: a wrapper that passes each message to a log4j logger.
 */
public class Logger {

	private final org.apache.logging.log4j.Logger wrappedLogger;

	public Logger(org.apache.logging.log4j.Logger wrappedLogger) {
		this.wrappedLogger = wrappedLogger;
	}

	public org.apache.logging.log4j.Logger getWrappedLogger() {
		return wrappedLogger;
	}

	public void debug(String message) {
		wrappedLogger.debug(message);
	}

	public void info(String message) {
		wrappedLogger.info(message);
	}

	public void warn(String message) {
		wrappedLogger.warn(message);
	}

	public void error(String message) {
		wrappedLogger.error(message);
	}

	public void fatal(String message) {
		wrappedLogger.fatal(message);
	}
}
