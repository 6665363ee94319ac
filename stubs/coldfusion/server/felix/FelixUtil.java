package coldfusion.server.felix;

import java.util.Dictionary;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 * Stand-in for the host server's OSGi helper: registers a bundle's service object and takes it
 * away again.
 */
public class FelixUtil {

	public static ServiceRegistration startBundle(BundleContext context, String bundleName, String className, Object service, Dictionary<String, ?> properties) {
		return context.registerService(className, service, properties);
	}

	public static void stopBundle(String bundleName, BundleContext context, ServiceRegistration registration) {
		registration.unregister();
	}
}
