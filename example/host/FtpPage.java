/*
 * Boots an OSGi framework, starts the FTP bundle's activator in it and fetches the FTPService it
 * registers. It then reads a page file line by line and turns each line into an attribute map.
 * That map either becomes an FtpTag run through a handler from the service, or a dump of a page
 * attribute. Every tag shares one MockPageContext, so named connections, results and listdir
 * queries stored by one line are seen by later lines. A RuntimeException ends the page; either
 * way, connections left in page scope are closed before the activator and then the framework are
 * stopped.
 */
package host;

import coldfusion.osgi.services.FTPService;
import coldfusion.sql.QueryTable;
import coldfusion.tagext.net.FtpInterface;
import coldfusion.tagext.net.FtpTag;
import coldfusion.tagext.net.ftp.FTPActivator;
import coldfusion.util.CFDumpable;

import jakarta.servlet.jsp.PageContext;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;
import org.springframework.mock.web.MockPageContext;

/**
 * Example that plays the host server's part: it starts the bundle in an OSGi framework and runs a
 * page of ftp tags, one a line, through the registered service, printing each tag's result.
 * A line is "ftp name=value ..." (a value may be quoted) or "dump var=name"; # starts a comment.
 */
public class FtpPage {

	/**
	 * Group 1 is the name; group 2 is a quoted value, which may be empty and holds no quote; group
	 * 3 is an unquoted run up to the next blank. For connection="" group 2 is the empty string,
	 * for parameter="ZONE" it is ZONE; a bare word such as ftp has no = and is not matched.
	 */
	private static final Pattern ATTRIBUTE = Pattern.compile("(\\w+)=(?:\"([^\"]*)\"|(\\S*))");

	public static void main(String[] args) throws Exception {
		Map<String, String> config = new HashMap<>();
		// The bundle cache sits in the temp directory and is wiped the first time the framework
		// initialises.
		config.put(Constants.FRAMEWORK_STORAGE, new File(System.getProperty("java.io.tmpdir"), "ftp-bundle-cache").getPath());
		config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
		// Takes the first FrameworkFactory found on the class path; with none, next() throws
		// NoSuchElementException.
		Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(config);
		framework.start();
		BundleContext context = framework.getBundleContext();
		// The activator is started by hand against the system bundle's context rather than by
		// installing the bundle, so its service registration lands in this context.
		FTPActivator activator = new FTPActivator();
		activator.start(context);
		FTPService service = (FTPService) context.getService(context.getServiceReference(FTPService.class.getName()));
		System.out.println("service " + FTPService.class.getName() + ": " + service.getClass().getName());
		// One in-memory page context serves the whole run; tags leave their connections and
		// results in it by name.
		PageContext page = new MockPageContext();
		try {
			for (String line : Files.readAllLines(Paths.get(args[0]))) {
				line = line.trim();
				if (line.isEmpty() || line.startsWith("#"))
					continue;
				Map<String, String> attributes = new HashMap<>();
				Matcher m = ATTRIBUTE.matcher(line);
				// Keys are lower-cased and values kept as written; a repeated name keeps its last
				// value, which is how a line overrides an earlier default such as password.
				while (m.find())
					attributes.put(m.group(1).toLowerCase(), m.group(2) != null ? m.group(2) : m.group(3));
				// A dump line reads the attribute named by var, looked up across the page's
				// scopes.
				if (line.startsWith("dump"))
					dump(service, attributes.get("var"), page.findAttribute(attributes.get("var")));
				else
					runTag(service, page, new FtpTag(attributes), attributes);
			}
		} catch (RuntimeException e) {
			// A RuntimeException skips the rest of the page; the message lists the exception's
			// public fields, read by reflection, such as a connection name.
			StringBuilder text = new StringBuilder("error: " + e.getClass().getName());
			for (Field field : e.getClass().getFields())
				text.append(' ').append(field.getName()).append('=').append(field.get(e));
			System.out.println(text);
		} finally {
			// Connections are closed while the service is still registered, since the close
			// handlers come from it; the print after stop shows whether the registration was
			// withdrawn.
			closeConnections(service, page);
			activator.stop(context);
			System.out.println("service after stop: " + context.getServiceReference(FTPService.class.getName()));
			framework.stop();
			// Waits with no time limit until the framework has fully stopped.
			framework.waitForStop(0);
		}
	}

	/**
	 * The action runs only when the connection stands, that is when making it set no result.
	 */
	private static void runTag(FTPService service, PageContext page, FtpTag tag, Map<String, String> attributes) {
		// A new handler per tag, built from the tag's attributes and the shared page context.
		FtpInterface handler = service.createFtpHandler(tag, page);
		String action = tag.getAction().toLowerCase();
		// A result left by an earlier tag under the same name would otherwise look like a failed
		// connect in the check below.
		page.removeAttribute(tag.getResult());
		handler.createConnection();
		if (page.getAttribute(tag.getResult()) == null) {
			try {
				// The buffer size is applied before the action; a value that is not a number
				// throws NumberFormatException, which ends the page.
				if (attributes.get("buffersize") != null)
					handler.setBufferSize(Integer.parseInt(attributes.get("buffersize")));
				runAction(handler, action, attributes);
			} catch (IOException e) {
				// I/O failures go to the handler together with the action; the tests show a failed
				// result under stoponerror=no.
				handler.checkError(action, e);
			} finally {
				// A tag without a connection name has a connection for itself alone, so it is
				// closed here even when the action failed. The result is saved and put back so the
				// printed value is the action's, not whatever closing leaves under that name. An
				// explicit close action has already closed.
				if (tag.getConnection() == null && !"close".equals(action)) {
					Object result = page.getAttribute(tag.getResult());
					handler.closeConnection();
					page.setAttribute(tag.getResult(), result);
				}
			}
		}
		// Prints the result struct the tag left, or null.
		System.out.println(action + ": " + page.getAttribute(tag.getResult()));
		// listdir stores a query under its name attribute; its column names and each row are
		// printed below the result.
		if ("listdir".equals(action) && page.getAttribute(attributes.get("name")) instanceof QueryTable) {
			QueryTable query = (QueryTable) page.getAttribute(attributes.get("name"));
			System.out.println("  " + Arrays.toString(query.getColumnNames()));
			for (Object[] row : query.getRows())
				System.out.println("  " + Arrays.toString(row));
		}
	}

	/**
	 * Closes the connections that the page still holds under a connection name, as the host does
	 * when its page scope ends; one that has already dropped is left as it is.
	 */
	private static void closeConnections(FTPService service, PageContext page) {
		// Names are copied into a list first, so the loop does not walk the live enumeration while
		// closing may alter the page's attributes.
		for (String name : Collections.list(page.getAttributeNamesInScope(PageContext.PAGE_SCOPE))) {
			Object value = page.getAttribute(name);
			// Only FTP and SFTP connection objects are closed; results, queries and other
			// attributes are skipped.
			if (service.isFTPClientWrapper(value) || service.isSFTPInstance(value)) {
				Map<String, String> attributes = new HashMap<>();
				attributes.put("action", "close");
				attributes.put("connection", name);
				// secure follows the object's kind, so the service builds the matching handler.
				attributes.put("secure", String.valueOf(service.isSFTPInstance(value)));
				attributes.put("stoponerror", "no");
				FtpInterface handler = service.createFtpHandler(new FtpTag(attributes), page);
				try {
					// The handler first resolves the named connection, then closes it.
					handler.createConnection();
					handler.closeConnection();
				} catch (RuntimeException e) {
				}
			}
		}
	}

	/**
	 * Maps an action name to its handler call, taking each argument from the attributes; a missing
	 * attribute passes null. runTag has already made the connection, so open only records its
	 * result.
	 */
	private static void runAction(FtpInterface handler, String action, Map<String, String> a) throws IOException {
		switch (action) {
			case "open": handler.setConnectionResult(); break;
			case "close": handler.closeConnection(); break;
			case "changedir": handler.changeDir(a.get("directory")); break;
			case "createdir": handler.createDir(a.get("directory")); break;
			case "removedir": handler.removeDir(a.get("directory")); break;
			case "listdir": handler.listDir(a.get("directory"), a.get("name")); break;
			case "getcurrentdir": handler.getCurrentDir(); break;
			case "getcurrenturl": handler.getCurrentURL(); break;
			case "existsdir": handler.existsDir(a.get("directory")); break;
			case "existsfile": handler.existsFile(a.get("remotefile")); break;
			case "exists": handler.exists(a.get("item")); break;
			case "getfile": handler.getFile(a.get("remotefile")); break;
			case "putfile": handler.putFile(a.get("remotefile")); break;
			case "rename": handler.rename(a.get("existing"), a.get("new")); break;
			case "remove": handler.remove(a.get("item")); break;
			case "site": handler.site(a.get("parameter")); break;
			case "quote": handler.quote(a.get("parameter")); break;
			case "acct": handler.acct(a.get("parameter")); break;
			// allo needs a number; anything else throws NumberFormatException.
			case "allo": handler.allo(Integer.parseInt(a.get("parameter"))); break;
			// An unknown action throws, which ends the page in main.
			default: throw new IllegalArgumentException("no such action: " + action);
		}
	}

	/**
	 * The value is null when nothing on the page has that name; only values that are CFDumpable
	 * get the second line.
	 */
	private static void dump(FTPService service, String name, Object value) {
		System.out.println("dump " + name + ": isFTPClientWrapper=" + service.isFTPClientWrapper(value) + " isSFTPInstance=" + service.isSFTPInstance(value) + " ftpMetaData=" + service.getFtpMetaData(value));
		if (value instanceof CFDumpable)
			System.out.println("  " + ((CFDumpable) value).getLabel() + ": " + ((CFDumpable) value).getMetadata());
	}
}
