/*
 * Extends the Apache Commons Net FTP client with a default list-parser key (the system type given
 * at construction), a file-name encoding, and the last user name passed to login. getMetadata
 * exposes these values along with socket details as a dump map. listFiles falls back to the system
 * type when no parser key is given, and when a SecurityManager is installed it runs the listing
 * inside a privileged block. A client that is still connected quits and disconnects when
 * finalized.
 */
package coldfusion.tagext.net.ftp;

import coldfusion.util.CFDumpable;

import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPListParseEngine;

public class FTPClientWrapper extends FTPClient implements CFDumpable {

	private String userName;
	private final String systemType;
	private final String fileNameEncoding;

	public FTPClientWrapper(String systemType, String fileNameEncoding) {
		this.systemType = systemType;
		this.fileNameEncoding = fileNameEncoding;
	}

	String getDefaultParserKey() {
		return systemType;
	}

	public String getFileNameEncoding() {
		return fileNameEncoding;
	}


	public String getLabel() {
		return "FTPConnection";
	}

	public Object getMetadata() {
		Map mp = new HashMap();
		
		// Both address lookups need an open socket, so they are left out before connect and
		// after disconnect.
		if ( isConnected() ) {
			mp.put("RemoteAddress", getRemoteAddress().getHostAddress());
			mp.put("LocalAddress", getLocalAddress().getHostAddress());
		}
		mp.put("DefaultPort", new Integer(getDefaultPort()));
		mp.put("RemotePort", new Integer(getRemotePort()));
		mp.put("User", userName);
		mp.put("DefaultTimeout", new Integer(getDefaultTimeout()));

		// getStatus and getSystemName send commands to the server; if either throws, the keys
		// gathered so far are still returned.
		try {
			mp.put("Status", getStatus());
			mp.put("SystemName", getSystemName());
		} catch (IOException e) {
		}

		return mp;

	}
	
	@Override
	public boolean login(String userName, String password, String account) throws IOException {
		boolean result = super.login(userName, password, account);
		// The name is stored even when login returns false, so getMetadata shows the last user
		// name tried rather than the last one accepted.
		this.userName = userName;

		return result;
	}

	@Override
	public boolean login(String userName, String password) throws IOException {
		boolean result = super.login(userName, password);
		this.userName = userName;
		
		return result;
	}

	

	/**
	 * A null or blank key such as "  " is replaced by systemType. parserKey is a final copy of the
	 * key so that the anonymous action can capture it.
	 */
	public FTPFile[] listFiles(String key, final String pathname) throws IOException {
		
		if (key == null || key.trim().equals(""))
			key = systemType;		
		FTPFile[] fFiles = null;
		final String parserKey = key;
		
		if (System.getSecurityManager() == null) {
			FTPListParseEngine engine = initiateListParsing(key, pathname);
			fFiles = engine.getFiles();
		} else {
			try {
				fFiles = (FTPFile[])AccessController.doPrivileged(new PrivilegedExceptionAction<Object>(){

					public Object run() throws Exception {
						
						FTPListParseEngine engine = FTPClientWrapper.this.initiateListParsing(parserKey, pathname);
						return engine.getFiles();
					}});
			}
			catch(PrivilegedActionException pae){
				// Unwraps the checked exception thrown inside run, so callers see the same
				// IOException as on the path without a SecurityManager.
				throw (IOException)pae.getException();
			}
		}
		return fFiles;
	}


	@Override
	protected void finalize()
			throws Throwable {

		super.finalize();
		if (this.isConnected()) {
			try {
				quit();
				disconnect();
			} catch (IOException e) {
			}
		}
		
	}

}
