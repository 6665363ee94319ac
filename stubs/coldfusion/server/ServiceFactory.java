package coldfusion.server;

/**
 * Stand-in for the host server's service lookup; only its logging service is here.
 */
public class ServiceFactory {

	private static final LoggingService loggingService = new LoggingService();

	public static LoggingService getLoggingService() {
		return loggingService;
	}
}
