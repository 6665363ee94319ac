/*
 * Runs each ftp tag action against one commons-net FTP client and reports the outcome as a result
 * struct, stored in the page context under the tag's result name. createConnection must run first.
 * getConnection either reuses a connected client stored in the page under the tag's connection
 * name, or builds, connects and logs in a new one and stores it back under that name;
 * setConnectionProperty then applies timeouts and passive or active mode. Each action calls the
 * client and, on success, writes a result through one of the setFtpTagResult overloads. On failure
 * it goes through checkError, which throws when the tag stops on error and otherwise writes a
 * failed result; transfers run beside an FTPTimer thread that disconnects the shared client once
 * the timeout passes.
 */
package coldfusion.tagext.net.ftp;

import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.Struct;
import coldfusion.sql.QueryTable;
import coldfusion.tagext.io.FileUtils;
import coldfusion.tagext.net.FtpInterface;
import coldfusion.tagext.net.FtpTag;
import coldfusion.util.DateUtils;
import coldfusion.util.RB;
import coldfusion.util.Utils;
import coldfusion.vfs.VFSFileFactory;

import jakarta.servlet.jsp.PageContext;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;

import org.apache.commons.net.ProtocolCommandEvent;
import org.apache.commons.net.ProtocolCommandListener;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPConnectionClosedException;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.parser.ParserInitializationException;
import org.apache.commons.net.io.CopyStreamException;

/**
 * Executes ftp commands for the ftp tag using a commons-net FTP client.
 */
@SuppressWarnings("deprecation")
public class FtpHandler implements FtpInterface {
	/**
	 * Tag whose attributes drive every call here; setFtptag can replace it after construction.
	 */
	private FtpTag ftpTag;
	private PageContext pageContext = null;
	/**
	 * Client shared by every action method and by FTPTimer, which disconnects it on timeout; it
	 * stays null until createConnection runs.
	 */
	private FTPClientWrapper mConnection;

	public FtpHandler( FtpTag ftptagObj, PageContext pageContextObj ) {
		ftpTag = ftptagObj;
		pageContext = pageContextObj;
	}

	/**
	 * When stopOnError is off, getConnection can return a client whose connect or login failed,
	 * with the failure already recorded, so properties are applied only to a live connection.
	 */
	public void createConnection() {
		mConnection = getConnection( );
		
		// check for connection is properly made
		if( mConnection.isConnected() ){
			setConnectionProperty( mConnection );
		}
	}

	/**
	 * An IOException from quit or disconnect is reported as a CLOSE operation failure, so it
	 * throws or is recorded depending on stopOnError.
	 */
	public void closeConnection() {
		try {
			if ( mConnection != null )
				close( mConnection );
		}
		catch ( IOException se ) {	checkError( new FtpOperationException( "CLOSE", se ) ); }
	}
	
	/**
	 * Writes a success result from the last reply only when connected; otherwise the failure
	 * result written by getConnection is left in place.
	 */
	public void setConnectionResult(){
		// check for connection is properly made
		if( mConnection.isConnected() ){
			setFtpTagResult( true, mConnection );
		}
	}

	/**
	 * Sets the generic ftp result structure
	 * 
	 * @param success
	 * @param conn
	 */
	private void setFtpTagResult( boolean success, FTPClient conn ) {
		// ReturnValue and ErrorText both take the last reply string, with null replaced by an
		// empty string so the struct never holds null text.
		Struct r = new Struct();
		String ErrorText = conn.getReplyString();
		if (ErrorText == null)
			ErrorText = "";
		r.put( "Succeeded", success ? Boolean.TRUE : Boolean.FALSE );
		r.put( "ReturnValue", ErrorText );
		r.put( "ErrorCode", new Integer( conn.getReplyCode() ) );
		r.put( "ErrorText", ErrorText );
		pageContext.setAttribute( ftpTag.getResult(), r );
	}

	/**
	 * Same keys as above, but ReturnValue is supplied by the caller, such as the working directory
	 * or a built URL; ErrorCode and ErrorText still come from the last reply.
	 */
	private void setFtpTagResult( boolean success, FTPClient conn,
			String ReturnValue ) {
		Struct r = new Struct();
		String ErrorText = conn.getReplyString();
		if (ErrorText == null)
			ErrorText = "";
		r.put( "Succeeded", success ? Boolean.TRUE : Boolean.FALSE );
		r.put( "ReturnValue", ReturnValue );
		r.put( "ErrorCode", new Integer( conn.getReplyCode() ) );
		r.put( "ErrorText", ErrorText );
		pageContext.setAttribute( ftpTag.getResult(), r );
	}

	/**
	 * ReturnValue is the boolean answer of the exists checks, which can differ from Succeeded;
	 * existsFile and exists always pass Succeeded true.
	 */
	private void setFtpTagResult( boolean success, FTPClient conn,
			boolean rc ) {
		Struct r = new Struct();
		String ErrorText = conn.getReplyString();
		if (ErrorText == null)
			ErrorText = "";
		r.put( "Succeeded", success ? Boolean.TRUE : Boolean.FALSE );
		r.put( "ReturnValue", rc ? Boolean.TRUE : Boolean.FALSE );
		r.put( "ErrorCode", new Integer( conn.getReplyCode() ) );
		r.put( "ErrorText", ErrorText );
		pageContext.setAttribute( ftpTag.getResult(), r );
	}

	/**
	 * No server reply is available here, so ErrorCode is 0 on success and -1 on failure, and
	 * ErrorText falls back to toString when the localized message is null or empty.
	 */
	private void setFtpTagResult( boolean success, Throwable e ) {
		Struct r = new Struct();
		r.put( "Succeeded", success ? Boolean.TRUE : Boolean.FALSE );
		r.put( "ReturnValue", success ? Boolean.TRUE : Boolean.FALSE );
		r.put( "ErrorCode", success ? new Integer( 0 ) : new Integer( -1 ) );
		if (e.getLocalizedMessage() != null && e.getLocalizedMessage().length() > 0)
			r.put( "ErrorText", e.getLocalizedMessage() );
		else
			r.put( "ErrorText", e.toString() );
		pageContext.setAttribute( ftpTag.getResult(), r );
	}

	/**
	 * ReturnValue joins the code and text; code 550 with text "No such file" gives "550 No such
	 * file".
	 */
	private void setFtpTagResult( boolean success, int code, String text ) {
		Struct r = new Struct();
		r.put( "Succeeded", success ? Boolean.TRUE : Boolean.FALSE );
		r.put( "ReturnValue", Integer.toString( code ) + " " + text );
		r.put( "ErrorCode", new Integer( code ) );
		r.put( "ErrorText", text );
		pageContext.setAttribute( ftpTag.getResult(), r );
	}

	/**
	 * Single failure path for every action: with stopOnError the exception propagates to the page,
	 * otherwise it only becomes a failed result and the caller carries on.
	 */
	public void checkError( RuntimeException ex ) {
		if ( ftpTag.isStoponerror() ) {
			throw ex;
		}
		setFtpTagResult( false, ex );
	}

	/**
	 * Wraps an IOException so the thrown or recorded error names the action that failed.
	 */
	public void checkError( String action, IOException ex ) {
		checkError( new FtpOperationException( action, ex ) );
	}

	/**
	 * The thrown exception carries only the reply text and the tag's current action, while the
	 * recorded result also keeps the numeric code.
	 */
	private void checkError( int FtpStatusCode, String FtpStatusString ) {
		if ( ftpTag.isStoponerror() ) {
			throw new FtpOperationException( ftpTag.getAction(), FtpStatusString );
		}
		setFtpTagResult( false, FtpStatusCode, FtpStatusString );
	}
	/**
	 * An empty connection name is rejected at once; a null name means a one-off connection that is
	 * never stored in the page.
	 */
	private FTPClientWrapper getConnection() {
		FTPClientWrapper conn = null;
		String mConnectionName = ftpTag.getConnection();
		if( mConnectionName != null && "".equals(mConnectionName) )
			throw new FtpInvalidConnectionException( mConnectionName );
		
		String systemType = null;
		String fileNameEncoding = null; 
		
		if ( mConnectionName != null ) { // validate the connection
			Object o = null;
			try {
				// Any exception from the lookup is ignored, so it is treated as no stored object.
				o = pageContext.findAttribute( mConnectionName );
			}
			catch ( Exception e ) { ; }
			// A stored object must be an FTPClient to be reused; any other non-null object is
			// rejected unless the action is Open, which then builds a fresh client over it.
			if ( o instanceof FTPClient )
				conn = ( FTPClientWrapper ) o;
			else if ( o != null && !"Open".equalsIgnoreCase( ftpTag.getAction() ) )
				throw new FtpInvalidConnectionException( mConnectionName );
			
			// A stored client that is no longer connected is dropped from the page, but its parser
			// key and filename encoding are kept so the replacement client is built with the same
			// settings.
			if ( conn != null && ! conn.isConnected() ) {
				try {
					pageContext.removeAttribute(mConnectionName);
				} catch( Exception e) { ; }
				systemType = conn.getDefaultParserKey();
				fileNameEncoding = conn.getFileNameEncoding();
				conn = null; 
			}	
			// Without a live stored client, a new one needs server, username and password.
			if ( conn == null && ( ftpTag.getServer() == null || ftpTag.getUsername() == null || ftpTag.getPassword() == null ) )
				throw new FtpInvalidConnectionException( mConnectionName ); // probably want a different type of Exception here			
		}
		
		
		if ( conn == null ) { // means it make a new connection
			if ( ftpTag.getProxyserver() != null ) {
				// The proxy settings go into JVM-wide system properties, so they are seen by the
				// whole process; the port written is the tag's server port.
				Properties prop = System.getProperties();
				prop.put( "ftpProxySet", "true" );
				prop.put( "ftp.proxyHost", ftpTag.getProxyserver() );
				prop.put( "ftp.proxyPort", Integer.toString( ftpTag.getPort() ) );
			}
			// Values taken from a dropped stored client take precedence over the tag's system type
			// and encoding.
			conn = new FTPClientWrapper(systemType == null ? ftpTag.getSystemType() : systemType, fileNameEncoding == null ? ftpTag.getFileNameEncoding() : fileNameEncoding);
			if (ftpTag.isDebug())
				conn.addProtocolCommandListener( new PrintCommandListener( new PrintWriter( System.out ) ) );
			Exception lastException = null;

			try {
				// The default timeout is set before connect so that it also governs the socket
				// opened by connect.
				conn.setDefaultTimeout( (int)ftpTag.getTimeout() );
				conn.setStrictReplyParsing(false);
				conn.connect( ftpTag.getServer(), ftpTag.getPort() );
				int reply = conn.getReplyCode();
				String replystring = conn.getReplyString();
				// A greeting that is not a 2xx reply disconnects and then throws or records the
				// reply; lastException stays null, so the login loop below still runs and
				// reconnects because the client is disconnected.
				if (!FTPReply.isPositiveCompletion( reply )) {
					conn.disconnect();
					if ( ftpTag.isStoponerror() )
						throw new FtpConnectionException( new Exception( replystring ) );
					else
						setFtpTagResult( false, reply, replystring );
				}
			}
			catch ( IOException e ) {
				// Recording the exception makes the login phase below be skipped.
				lastException = e;
				if ( conn.isConnected() ) {
					try {
						conn.disconnect();
					}
					catch ( IOException e2 ) { ; }
				}
				// checkError throws with stopOnError; otherwise the failure is recorded and the
				// disconnected client is returned.
				FtpConnectionException fe = new FtpConnectionException( e );// FtpConnectionException is ColdfusionException
				checkError( fe );
			}
			if ( lastException == null ) { // no exception in connection to server
				try {
					// Each pass connects if needed, then logs in; a failed login records the
					// reply, logs out and disconnects, so the next pass reconnects. With
					// retrycount 3 and a wrong password there are three attempts and the result
					// holds the last reply; with a count of 0 or less no login is tried.
					int retries = ftpTag.getRetrycount();
					while(retries-- > 0) { //loop until logged in or retry count is exhausted
						if ( ! conn.isConnected() ) // a retry connects again, as the failed attempt disconnected
							conn.connect( ftpTag.getServer(), ftpTag.getPort() );
						if(conn.login( ftpTag.getUsername(), ftpTag.getPassword() )) //if logged in, break out of loop
							break;
						// The reply is read before logout, because logout replaces the client's
						// last reply.
						String tempReplyStr = conn.getReplyString(); //not logged in, check what error occurred
						int tempReplyCode = conn.getReplyCode();
						conn.logout(); //log off
						if ( ftpTag.isStoponerror() )
							throw new FtpConnectionException( new Exception( tempReplyStr ) );
						else
							setFtpTagResult( false, tempReplyCode, tempReplyStr );
						try {
							conn.disconnect();
						} catch (IOException ioE) { //disconnect faced an error - suppress it and loop again
						}
					}
				}//END-TRY   
				catch (Exception e) {
					// Reached on an IOException from connect, login or logout, or on the
					// stopOnError throw above.
					if ( conn.isConnected() ) { //neither logged in (if) or logoff sequence has been completed successfully
						try {
							conn.disconnect();							
						} catch ( IOException inE ) { ; } // ERROR - Suppress this
					}	
					if ( ftpTag.isStoponerror() )
						throw new FtpConnectionException( e );
					else 
						setFtpTagResult( false, e );
				}//END -Catch
			}//END - No Exception from Connection Phase 
		}//END - No connection available 
		// Storing the client lets later tags with the same connection name reuse it; a client left
		// disconnected by a failure is dropped and rebuilt on the next lookup.
		if ( mConnectionName != null  && conn != null ) // these means make a new connection OR reconnection case
			pageContext.setAttribute( mConnectionName, conn );
		return conn;
	}
	
	private void setConnectionProperty( FTPClient conn ){
		// The same tag timeout, cast to int, serves as both the data timeout and the control
		// socket read timeout.
		conn.setDataTimeout( (int)ftpTag.getTimeout() );
		try {
			conn.setSoTimeout( (int)ftpTag.getTimeout() );
		}
		catch ( SocketException e ) {
			throw new FtpConnectionException( e );
		}
		// Mode changes only when the passive attribute was given explicitly and differs from the
		// current mode, so a reused connection otherwise keeps its earlier mode.
		int mode = conn.getDataConnectionMode();
		if ( isPassiveSet() ) {
			if ( ftpTag.getPassive() && ( mode != FTPClient.PASSIVE_LOCAL_DATA_CONNECTION_MODE) ) {
				conn.enterLocalPassiveMode();
			}
			if ( (! ftpTag.getPassive() ) && ( mode != FTPClient.ACTIVE_LOCAL_DATA_CONNECTION_MODE)) {
				// only way to go on active is when someone passes passive=no attribute
				conn.enterLocalActiveMode();
			}
		}
	}

	/**
	 * Quit and disconnect run only when still connected, but the named page attribute is removed
	 * either way, and the result is built from the last reply.
	 */
	private boolean close( FTPClient conn ) throws IOException {
		if (conn.isConnected()) {
			conn.quit();
			conn.disconnect();
		}
			
		if( ftpTag.getConnection() != null )
			pageContext.removeAttribute( ftpTag.getConnection() );
														
		setFtpTagResult( true, conn );
		return true;
	}

	/**
	 * Same pattern as createDir, removeDir, site, rename and remove: a true client result records
	 * success, a false one goes to checkError with the last reply.
	 */
	public boolean changeDir( String Directory ) throws IOException {
		boolean rc = mConnection.changeWorkingDirectory( Directory );
		if (rc) {
			setFtpTagResult( true, mConnection );
		}
		else {
			checkError( mConnection.getReplyCode(), mConnection.getReplyString() );
		}
		return rc;
	}

	public boolean createDir( String Directory ) throws IOException {
		boolean rc = mConnection.makeDirectory( Directory );
		if (rc) {
			setFtpTagResult( true, mConnection );
		}
		else {
			checkError( mConnection.getReplyCode(), mConnection.getReplyString() );
		}
		return rc;
	}

	/**
	 * A null listing counts as a failed command; otherwise null entries and entries named "." or
	 * ".." are dropped before the table is built.
	 */
	public boolean listDir( String Directory, String Name ) throws IOException {

		boolean rc = false;
		FtpTagTable results = new FtpTagTable();
		final FTPFile[] files = listFiles( Directory );
		final Vector FilesVec = new Vector();
		if ( files != null ) {
			for ( int i = 0; i < files.length; i++ ) {//Filter FTPFile for ".." or "." or null names
				if ( files[i] != null && files[i].getName().compareTo(".") != 0 && files[i].getName().compareTo("..") != 0 )
					FilesVec.add( files[i] );
			}

			// Paths in the table are built from the tag's directory attribute, and the host name
			// comes from the control socket's remote address.
			results.populate( FilesVec, ftpTag.getDirectory(),
			ftpTag.getUsername(), ftpTag.getPassword(), mConnection.getRemoteAddress().getHostName(), ftpTag.getPort() );

			// The table is stored under Name before the reply is checked, so the variable exists
			// even when the reply is reported as an error.
			pageContext.setAttribute( Name, results );
			int tempReplyCode = mConnection.getReplyCode();
			if (!FTPReply.isPositiveCompletion( tempReplyCode )){
				checkError(tempReplyCode, mConnection.getReplyString() );
			} else {				
				setFtpTagResult( true, mConnection );
			}	
		}
		else {
			checkError( mConnection.getReplyCode(), mConnection.getReplyString() );
		}
		
		return rc;
	}

	public boolean removeDir( String directory ) throws IOException {
		boolean rc = mConnection.removeDirectory( directory );
		if (rc) {
			setFtpTagResult( true, mConnection );
		}
		else {
			checkError( mConnection.getReplyCode(), mConnection.getReplyString() );
		}
		return rc;
	}

	public boolean site( String param ) throws IOException {
		boolean rc = mConnection.sendSiteCommand( param );
		if (rc) {
			setFtpTagResult( true, mConnection );
		}
		else {
			checkError( mConnection.getReplyCode(), mConnection.getReplyString() );
		}
		return rc;
	}

	public boolean quote( String param ) throws IOException {
		boolean rc = false;
		int tempReplyCode;
		int tempCommand = -1;
		// see whether command is int or string
		try {
			// A numeric parameter is sent through the client's integer command overload, and
			// anything else as a raw command line; "NOOP" goes as text, while "-1" parses but
			// equals the sentinel and so is also sent as text.
			tempCommand = Integer.parseInt( param);			
		} catch ( NumberFormatException nfe ) {
			tempCommand = -1;			
		}
		if ( tempCommand != -1)
			tempReplyCode = mConnection.sendCommand( tempCommand );
		else
			tempReplyCode = mConnection.sendCommand( param );
		
		// Only a 2xx reply counts as success, so an intermediate 3xx reply is reported as an
		// error.
		if (FTPReply.isPositiveCompletion( tempReplyCode )) {
			setFtpTagResult( true, mConnection );
			rc = true;
		}
		else {
			checkError( mConnection.getReplyCode(), mConnection.getReplyString() );
		}
		return rc;
	}

	public boolean acct( String param ) throws IOException {
		boolean rc = false;
		// Uses the same 2xx-only success rule as quote.
		int tempReplyCode = mConnection.acct( param );
		if (FTPReply.isPositiveCompletion( tempReplyCode )) {
			setFtpTagResult( true, mConnection );
			rc = true;
		}
		else {
			checkError( mConnection.getReplyCode(), mConnection.getReplyString() );
		}
		return rc;
	}

	public boolean allo( int param ) throws IOException {
		boolean rc = false;
		int tempReplyCode = mConnection.allo( param );
		if (FTPReply.isPositiveCompletion( tempReplyCode )) {
			setFtpTagResult( true, mConnection );
			rc = true;
		}
		else {
			checkError( mConnection.getReplyCode(), mConnection.getReplyString() );
		}
		return rc;
	}

	public void setBufferSize( int param ) throws IOException {
		// Negative sizes, and calls made without a live connection, are ignored without any result
		// being written.
		if (param > -1 && mConnection != null && mConnection.isConnected()) {
			mConnection.setBufferSize( param );
		}
	}

	public boolean getFile( final String remoteFile )throws IOException {
		// The timer is created before the local checks; on the early return below it has not been
		// started, and killthread only clears its run flag.
		FTPTimer timer = new FTPTimer( (int)ftpTag.getTimeout() );
		
		// The local path is resolved against the page, as in putFile.
		final File f = VFSFileFactory.getFileObject( Utils.getFileFullPath( ftpTag.getLocalfile(), pageContext ) );
		// With failIfExists set, an existing local file is reported with code 18 and a localized
		// message before anything is transferred.
		if ( f.exists() && ftpTag.isFailifexists() ) {
			timer.killthread();
			checkError( 18, RB.getString(FtpTag.class , "FtpTag.LocalfileExists",ftpTag.getLocalfile() ));
			return false;
		}
		
		// Transfer type is chosen from the local file's extension, as described at getFileType.
		mConnection.setFileType( getFileType( f ) );
		final OutputStream out = VFSFileFactory.getOutputStream( f );
		// From here, if the timer's elapsed time passes the timeout it disconnects mConnection,
		// and the failing transfer surfaces as one of the exceptions handled below as a timeout.
		timer.start();
		boolean rc = true;
		try {
			if ( System.getSecurityManager() == null ) {
				rc = mConnection.retrieveFile( remoteFile, out );
			}
			else {//BooleanRC needs to be set here
				// Under a security manager the download runs inside doPrivileged, and the wrapped
				// checked exception is unwrapped back into an IOException.
				try {
					rc = ((Boolean)(AccessController.doPrivileged ( new PrivilegedExceptionAction<Object>() 
					{ 
					    public Object run() throws Exception 
					    { 
					    	return mConnection.retrieveFile( remoteFile, out );
					    } 
					})) ).booleanValue();
				}catch ( PrivilegedActionException pae) {
					throw (IOException)pae.getException();
				}
			}
			// The stream is closed before the server timestamp is applied, so no later write to
			// the file follows the timestamp change.
			out.close();
			timer.killthread();
			if (rc) {
				//Fetch last modification date of file on server and set it on local file
				try {
					String lmdReply = mConnection.getModificationTime(remoteFile);
					// The client gives the MDTM time without the "213 " code, e.g. "20230102030405";
					// it is read as yyyyMMddHHmmss in UTC and converted to local time. Parse
					// failures leave the local time unchanged.
					if ( lmdReply != null ) {
						// Taking the text after the last space also copes with a reply that still
						// starts with its code: "213 20230102030405" gives "20230102030405", and
						// with no space lastIndexOf returns -1, so the whole string is kept.
						String lmd = lmdReply.substring(lmdReply.lastIndexOf(' ') + 1);
						SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
						Date dt = sdf.parse(lmd);
						if ( dt != null ) {
							FileUtils.setLastModified(f.getCanonicalPath(), DateUtils.convertDate("utc2local", dt));
						}
					}
				} catch ( ParseException pe ) {
					// Don't throw exception here.
				}
				setFtpTagResult( true, mConnection );
			}
			else {
				// A failed download deletes the local file before the reply is reported.
				f.delete();
				checkError( mConnection.getReplyCode(), mConnection.getReplyString() );
			}
		}
		catch ( FTPConnectionClosedException e ) {
			// A closed connection is read as the timer's disconnect; rc is still true here unless
			// the retrieve call returned, so the timeout result is recorded and true is returned.
			return checkErrorTimeOut( rc, ftpTag.getAction() );
		}
		catch ( NullPointerException e ) {
			return checkErrorTimeOut( rc, ftpTag.getAction() );
		}
		catch ( IOException io ) {
			// For a stream copy failure the inner cause and the outer exception are each reported,
			// so with stopOnError the first call throws; otherwise the second result overwrites
			// the first and the IOException is still rethrown below.
			if ( io instanceof CopyStreamException ) {
				CopyStreamException cse = ( CopyStreamException ) io;
				if ( cse.getIOException() != null ) {
					checkError( ftpTag.getAction(), cse.getIOException() );
				}
				checkError( ftpTag.getAction(), io );
			}
			// A socket timeout is reported as an operation timeout, then rethrown as well when
			// stopOnError is off.
			if ( io instanceof SocketTimeoutException ) {
				checkErrorTimeOut( rc, ftpTag.getAction() );
			}
			throw io;
		}
		finally {
			// Runs on every exit; a second close of the already closed stream is harmless and its
			// errors are ignored.
			timer.killthread();
			try {
				out.close();
			}
			catch ( IOException e ) { ; }
		}
		return rc;
	}

	/**
	 * Returns rc unchanged so that callers can return it directly after reporting the timeout.
	 */
	private boolean checkErrorTimeOut( boolean rc, String operation ) {
		if ( ftpTag.isStoponerror() ) {
			throw new FtpOperationTimeoutException( operation );
		}
		setFtpTagResult( false, new FtpOperationTimeoutException( operation ) );
		return rc;
	}

	public boolean putFile( final String remoteFile ) throws IOException {

		// Unlike getFile, rc starts false, so a timeout caught below returns false; the local
		// input stream is opened before the timer starts.
		FTPTimer timer = new FTPTimer( (int)ftpTag.getTimeout() );
		boolean rc = false;
		final File f = VFSFileFactory.getFileObject(Utils.getFileFullPath(ftpTag.getLocalfile(), pageContext));
		final InputStream in = VFSFileFactory.getInputStream(f);
		timer.start();
		try {
			mConnection.setFileType( getFileType( f ));
			if ( System.getSecurityManager() == null ) {
				rc = mConnection.storeFile( remoteFile, in );
			}
			else {
				
				try {
					rc = ((Boolean)(AccessController.doPrivileged( new PrivilegedExceptionAction<Object>()
					{ 
					    public Object run() throws Exception 
					    { 
					    	return mConnection.storeFile( remoteFile, in );
					    }
					}))).booleanValue();
				} catch ( PrivilegedActionException pae ) {
					throw (IOException)pae.getException();
				}
			}
			timer.killthread();
			if (rc) {
				setFtpTagResult( true, mConnection );
			}
			else {
				checkError( mConnection.getReplyCode(), mConnection.getReplyString() );
			}
		}
		catch ( FTPConnectionClosedException e ) {
			// Closed connections, stream copy failures and null pointers during upload are all
			// reported as a timeout of the current action.
			return checkErrorTimeOut( rc, ftpTag.getAction() );
		}
		catch ( CopyStreamException e ) {
			return checkErrorTimeOut( rc, ftpTag.getAction() );
		}
		catch ( NullPointerException e ) {
			return checkErrorTimeOut( rc, ftpTag.getAction() );
		}
		catch ( IOException io ) {
			// A socket timeout becomes a thrown timeout exception whether or not stopOnError is
			// set; other IOExceptions propagate unchanged.
			if ( io instanceof CopyStreamException || io instanceof SocketTimeoutException )
				throw new FtpOperationTimeoutException( ftpTag.getAction() );
			else
				throw io;
		}
		finally {
			timer.killthread();
			try {
				in.close();
			}
			catch ( IOException e ) { ; }
		}
		return rc;
	}

	public boolean rename( String ExistingName, String NewName ) throws IOException {
		boolean rc = mConnection.rename( ExistingName, NewName );
		if (rc) {
			setFtpTagResult( true, mConnection );
		}
		else {
			checkError( mConnection.getReplyCode(), mConnection.getReplyString() );
		}
		return rc;
	}

	public boolean remove( String item ) throws IOException {
		boolean rc = mConnection.deleteFile( item );
		if (rc) {
			setFtpTagResult( true, mConnection );
		}
		else {
			checkError( mConnection.getReplyCode(), mConnection.getReplyString() );
		}
		return rc;
	}

	public boolean getCurrentDir() throws IOException {
		// ReturnValue holds the remote working directory, and the action always reports success.
		setFtpTagResult( true, mConnection, mConnection.printWorkingDirectory() );		
		return true;
	}

	public boolean getCurrentURL() throws IOException {
		boolean rc = true;
		StringBuffer buf = new StringBuffer( "ftp://" );
		buf.append( mConnection.getRemoteAddress().getHostName() );
		String dir = mConnection.printWorkingDirectory();
		if ( ! dir.startsWith( "/" ) ) {
			buf.append( "/" );
		}
		buf.append( dir );
		setFtpTagResult( true, mConnection, buf.toString() );
		return rc;
	}

	public boolean existsDir( String Directory ) throws IOException {
		// The directory is probed by changing into it and then back to the saved directory, so the
		// working directory is the same afterwards.
		String currentDir = mConnection.printWorkingDirectory();
		boolean rc = mConnection.changeWorkingDirectory( Directory );
		// going back to current directory before setting result
		mConnection.changeWorkingDirectory( currentDir );
		// A missing directory gives Succeeded false, yet it never passes through checkError, so it
		// does not throw even with stopOnError.
		setFtpTagResult( rc, mConnection, rc );
		return rc;
	}

	public boolean existsFile( String RemoteFile ) throws IOException {
		boolean rc = true;// it will always be true
		boolean ReturnValue = false;
		final FTPFile[] files = listFiles( RemoteFile );
		if ( files != null ) {

			// True only when the listing has exactly one entry and that entry is a file; zero or
			// several entries give false, while Succeeded is always true.
			if (files.length == 1 ) { //if only one-file matches the name given		
				if ( files[0].isFile() )
					ReturnValue = true;
				else //for case when it is a directory 
					ReturnValue = false;
			}
		}
		setFtpTagResult( rc, mConnection, ReturnValue );
		return rc;
	}

	public boolean exists( String RemoteFile ) throws IOException {
		boolean rc = true;// it will always be true
		boolean ReturnValue = false;
		final FTPFile[] files = listFiles( RemoteFile );
		if ( files != null ) {
			// Any listing with one or more entries counts as existing; a null or empty listing
			// gives false.
			if ( files.length != 0 ) {//if find at least one record that matches RemoteFile
				ReturnValue = true;
			}
		}
		setFtpTagResult( rc, mConnection, ReturnValue );
		return rc;
	}
		
	/**
	 * Lists with the tag's system type as the parser key. If the parser cannot be set up, it
	 * retries with the Unix entry parser only when no parser key was given and the server's system
	 * name contains WIN32; otherwise the exception is rethrown. The privileged branch runs the
	 * same logic under a security manager.
	 */
	private FTPFile[] listFiles( final String RemoteFile ) throws IOException {
		FTPFile[] files = null;
		if ( System.getSecurityManager() == null ) {
			try {
				files = mConnection.listFiles( ftpTag.getSystemType(), RemoteFile );
			} catch (ParserInitializationException pie ) {
				String systemType;
				if ( isParserKeyGiven() )
					throw pie;
				else if ( ( systemType = mConnection.getSystemName() ) == null )
					throw pie;
				else if ( systemType.toUpperCase().indexOf( "WIN32" ) != -1 ) //this is specific to WIN32 platform only
					files = mConnection.listFiles( "org.apache.commons.net.ftp.parser.UnixFTPEntryParser" , RemoteFile );
				else
					throw pie;
				/*typical rawListing is as follows: - 
				drwxrwxrwx   1 owner   group          0 Oct 07  2003 include
				*/
			}
		}
		else {
			try {
				files =  (FTPFile[])(AccessController.doPrivileged ( new PrivilegedExceptionAction<Object>() 
				{ 
				    public Object run() throws Exception 
				    { 
				    	try {
							return mConnection.listFiles( ftpTag.getSystemType(), RemoteFile );
						} catch (ParserInitializationException pie ) {
							String systemType;
							if ( isParserKeyGiven() )
								throw pie;
							else if ( ( systemType = mConnection.getSystemName() ) == null )
								throw pie;
							else if ( systemType.toUpperCase().indexOf( "WIN32" ) != -1 ) //this is specific to WIN32 platform only
								return mConnection.listFiles( "org.apache.commons.net.ftp.parser.UnixFTPEntryParser" , RemoteFile );
							else
								throw pie;
							/* typical rawListing is as follows: - 
							drwxrwxrwx   1 owner   group          0 Oct 07  2003 include
							*/
						}
				    } 
				})
			);
			}catch ( PrivilegedActionException pae) {
				// Checked exceptions from the privileged block are unwrapped back into
				// IOException.
				throw (IOException)pae.getException();
			}
		}		
		return files;
	}
	
	private boolean isParserKeyGiven() {
		// A parser key counts as given when either the tag or the client holds one.
		if ( ftpTag.getSystemType() == null && mConnection.getDefaultParserKey() == null )
			return false;
		else 
			return true;
	}

	public void setFtptag( FtpTag tag ) {
		ftpTag = tag;
	}

	public boolean isPassive() {
		if ( ftpTag != null ) {
			return ftpTag.getPassive();
		}
		return false;
	}
	public boolean isPassiveSet() {
		if ( ftpTag != null ) {
			return ftpTag.isPassiveSet();
		}
		return false;
	}	

	private int getFileType( File file ) {
		final String mTransfermode       = ftpTag.getTransfermode();
		final String mAsciiExtensionList = ftpTag.getAsciiextensionlist();

		// In auto mode the extension is looked up as a substring of the list: with list "txt,htm",
		// "a.txt" and "a.tx" both find a match and go ASCII, and an extensionless file's empty
		// string matches at index 0, so it goes ASCII too.
		if ( "auto".equalsIgnoreCase( mTransfermode ) ) {
			if ( mAsciiExtensionList.indexOf( getFileExtension( file ) ) == -1 )
				return FTPClient.BINARY_FILE_TYPE;
			else
				return FTPClient.ASCII_FILE_TYPE;
		}
		if ( "binary".equalsIgnoreCase( mTransfermode ) )
			return FTPClient.BINARY_FILE_TYPE;
		else if ( "ascii".equalsIgnoreCase( mTransfermode ) )
			return FTPClient.ASCII_FILE_TYPE;
		else // this case in default
			return FTPClient.ASCII_FILE_TYPE;
	}

	private String getFileExtension( File file ) {
		final String filename = file.getName();
		// Only the last dot counts: "a.tar.gz" gives "gz", and "README" gives an empty string.
		final int index = filename.lastIndexOf( "." );
		if ( index == -1 )
			return "";
		else
			return filename.substring( index + 1 );
	}
	// inner class
	public class FtpOperationException extends ApplicationException {
		/**
		 * Action names the failing operation; Cause holds the reply text or the wrapped
		 * exception's localized message.
		 */
		public String Action;
		public String Cause;
		FtpOperationException(String action, String cause) {
			Action = action;
			Cause = cause;
		}

		FtpOperationException(String action, Throwable ex) {
			super(ex);
			Action = action;
			Cause = ex.getLocalizedMessage();
		}
	}

	// inner class
	public class FtpOperationTimeoutException extends ApplicationException{
		/**
		 * Carries only the action; Cause is never set and stays null.
		 */
		public String Action;
		public String Cause;
		FtpOperationTimeoutException(String action) {
			Action = action;
		}
	}

	// inner class
	public class FtpConnectionException extends ApplicationException {
		public String Cause;
		FtpConnectionException(Throwable ex) {
			super(ex);
			// Cause copies the wrapped exception's localized message, which may be null.
			Cause = ex.getLocalizedMessage();
		}
	}
	
	// inner class
	public class FtpInvalidConnectionException extends ApplicationException {
		public String ConnectionName = null;
		FtpInvalidConnectionException(String conn) {
			// The name is wrapped in single quotes, so "myConn" becomes "'myConn'" and null
			// becomes "'null'".
			ConnectionName = "'" + conn + "'";
		}
	}

	class FTPTimer extends Thread {
		/**
		 * Every tick sleeps m_rate milliseconds and adds it to m_elapsed, so m_length is read as
		 * milliseconds; with 5000 the timer fires on the 51st tick, when 5100 > 5000.
		 */
		protected int m_rate = 100;
		private int m_length, m_elapsed;
		/**
		 * Cleared by killthread; the loop ends at its next wake-up, so up to one tick can pass
		 * before the thread stops.
		 */
		private boolean runThread = true;
		public FTPTimer( int length ) {
			m_length = length;
		}

		public synchronized void reset() {
			m_elapsed = 0;
		}

		public void run() {
			while (runThread) {
				try {
					Thread.sleep( m_rate );
				}
				catch ( InterruptedException ioe ) {
					// An interrupt skips the tick without advancing the elapsed time.
					continue;
				}
				synchronized (this) {
					m_elapsed += m_rate;
					if (m_elapsed > m_length)
						timeout();
				}
			}
		}

		public void timeout() {
			try {
				// Disconnecting the shared client is what makes a blocked transfer fail;
				// killthread runs only if disconnect returns without an exception.
				mConnection.disconnect();
				killthread();
			}
			catch ( Exception e ) {
			} // skip the exception here, just stop the timer
		}

		public void killthread() {
			runThread = false;
		}
	}

	class PrintCommandListener implements ProtocolCommandListener {

		private PrintWriter __writer;

		public PrintCommandListener( PrintWriter writer ) {
			__writer = writer;
		}

		public void protocolCommandSent( ProtocolCommandEvent event ) {
			// never print the password sent at login
			if ( "PASS".equalsIgnoreCase( event.getCommand() ) )
				__writer.print( "PASS ********\r\n" );
			else
				__writer.print( event.getMessage() );
			// Flushing after each line lets the debug trace appear as commands are sent.
			__writer.flush();
		}

		public void protocolReplyReceived( ProtocolCommandEvent event ) {
			__writer.print( event.getMessage() );
			__writer.flush();
		}
	}
	// end class PrintCommandListener
	class FtpTagTable extends QueryTable {
		public void populate( Vector vlistFiles, String workingDir, String username, String password, String currentHost, int port ) {
			meta = new FtpTagTableMetaData();
			col_count = meta.getColumnCount();
			col_names = meta.getColumnLabels();
			Object[] col_data;
			if ( vlistFiles == null ) {
				row_count = 0;
				return;
			}
			// The trailing slash is added once, so directory and name always join with exactly one
			// slash.
			if ( ! workingDir.endsWith( "/" ) )
				workingDir += "/";
			
			for ( int i = 0; i < vlistFiles.size(); i++ )	{	
				col_data = new Object[col_count];
				FTPFile file = ( FTPFile ) vlistFiles.get(i);
				String encfilename = null;
				try {	// re-decode the name received in ISO-8859-1 with the tag's default charset
					encfilename = new String( file.getName().getBytes( getDefaultFileNameEncoding() ), FtpTag.DEFAULT_CHARSET );
				} catch ( Exception ex ) {
					// Any failure while re-decoding keeps the name exactly as the listing gave it.
					encfilename = file.getName();
				}
				col_data[0] = encfilename;//this is filename
				col_data[1] = workingDir + encfilename;//this is directory
				col_data[2] = "ftp://" + currentHost + workingDir + encfilename;
				col_data[3] = new Long( file.getSize() );
				// A missing or unreadable timestamp becomes the epoch date built from 0.
				if ( file.getTimestamp()!= null ) {
					try {
						col_data[4] = file.getTimestamp().getTime();
					} catch ( Exception iae ) {
						col_data[4] = new java.sql.Date( 0 );
					}
				} else
					col_data[4] = new java.sql.Date( 0 );
				col_data[5] = "";// this is attributes
				col_data[6] = (file.isDirectory() ? "YES" : "NO");
				col_data[7] = "not currently supported";// this is mode, not supported
				addRow( col_data );
			}

		}
	}

	public String getDefaultFileNameEncoding() {
		// Returns the fixed charset used as the source encoding when FtpTagTable re-decodes listed
		// names.
		return "ISO-8859-1";
	}	

	public String getFileNameEncoding() {
		// The tag's encoding wins, then the client's, then FtpTag.DEFAULT_CHARSET when neither is
		// set.
		String encoding = ftpTag.getFileNameEncoding() != null ? ftpTag.getFileNameEncoding() : mConnection.getFileNameEncoding(); 
		if ( encoding == null)
			return FtpTag.DEFAULT_CHARSET;
		return encoding;
	}	
}
