/*
 * OSGi bundle activator that on start registers a new FTPServiceImpl under the FTPService
 * interface name for the bundle named "ftp". It keeps the registration so that stop can hand it
 * back to FelixUtil.
 */
package coldfusion.tagext.net.ftp;

import coldfusion.osgi.services.FTPService;
import coldfusion.server.felix.FelixUtil;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class FTPActivator implements BundleActivator {

	private ServiceRegistration serviceReg;
	private String bundleName= "ftp";

	public FTPActivator() {
	}

	public void start(BundleContext context) {
		serviceReg = FelixUtil.startBundle(context, bundleName, FTPService.class.getName(),  new FTPServiceImpl(), null);
	}

	public void stop(BundleContext context) {
		FelixUtil.stopBundle(bundleName, context, serviceReg);
	}
}
