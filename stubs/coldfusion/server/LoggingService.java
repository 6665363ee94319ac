package coldfusion.server;

import coldfusion.log.Logger;

import org.apache.logging.log4j.LogManager;

/**
 * Stand-in for the host server's logging service: hands out the log4j logger of a name.
 */
public class LoggingService {

	public Logger getLogger(String name) {
		return new Logger(LogManager.getLogger(name));
	}
}
