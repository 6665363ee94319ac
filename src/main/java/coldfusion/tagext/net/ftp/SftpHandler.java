/*
 * Carries out FTP-tag actions over SFTP with the JSch library, implementing FtpInterface so the
 * tag can drive it the same way as its plain FTP counterpart. A static block changes JSch's
 * process-wide cipher, host-key, key-exchange and MAC lists from system properties before any
 * session exists. createConnection must run first: getConnection either reuses a live channel
 * stored in the page context under the tag's connection name or opens a new session and channel.
 * Every later action works on the shared mConnection field. Each action reports through a result
 * struct stored under the tag's result name, or, when the tag stops on error, throws one of the
 * nested exception types.
 */
package coldfusion.tagext.net.ftp;

import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.Struct;
import coldfusion.sql.QueryTable;
import coldfusion.tagext.net.FtpInterface;
import coldfusion.tagext.net.FtpTag;
import coldfusion.util.RB;
import coldfusion.util.Utils;
import coldfusion.vfs.VFSFileFactory;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.ProxyHTTP;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;
import com.jcraft.jsch.SftpProgressMonitor;

import jakarta.servlet.jsp.PageContext;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

public class SftpHandler implements FtpInterface {

    /**
     * Supplies every attribute the actions read; setFtptag can swap it after construction.
     */
    private FtpTag ftpTag = null;

    private PageContext pageContext = null;

    /**
     * Channel shared by all action methods; it stays null until createConnection runs, and
     * closeConnection skips the close when it is null.
     */
    private ChannelSftpWrapper mConnection = null;

    /**
     * A single JSch instance per handler, so any key added by getConnection stays registered in it
     * for later sessions from this handler.
     */
    private final JSch jsch = new JSch();

    /**
     * The quoted parts are emitted as literal text, so formatted values look like {ts 'yyyy-MM-dd
     * HH:mm:ss'} with the date fields filled in.
     */
    private SimpleDateFormat fmtDate = new SimpleDateFormat("{'ts '''yyyy-MM-dd HH:mm:ss''}");

    /**
     * 0 and 4 are SFTP status values (OK and FAILURE); 51, 52, 81 and 82 are SSH message numbers
     * for user-auth failure and success and for request success and failure, reused here as result
     * error codes.
     */
    private static final int SSH_FX_OK = 0;
    private static final int SSH_FX_FAILURE = 4;
    private static final int SSH_MSG_REQUEST_SUCCESS = 81;
    private static final int SSH_MSG_REQUEST_FAILURE = 82;
    private static final int SSH_MSG_USERAUTH_SUCCESS = 52;
    private static final int SSH_MSG_USERAUTH_FAILURE = 51;

    /**
     * getConnection matches these first two texts exactly against JSch messages and swaps in the
     * last two in their place.
     */
    private final static String AUTH_FAIL = "USERAUTH fail";
    private final static String AUTH_CANCELLED_INVALID_PASSPHRASE = "User Authentication cancelled. Either invalid key or invalid passphrase.";
    private final static String USER_AUTH_FAIL = "User Authentication  failed";
    private final static String SSH_MSG_DISCONNECT = "SSH_MSG_DISCONNECT: 2 Too many authentication failures for root";

    /**
     * Boolean.getBoolean is true only when the system property is set to "true", ignoring case;
     * both flags are read once, when the class loads.
     */
    private static final boolean SSH_RSA_ENABLED = Boolean.getBoolean("coldfusion.sftp.enable-ssh-rsa");
    private static final boolean SHA1_ALGORITHMS_ENABLED = Boolean.getBoolean("coldfusion.sftp.enable-sha1-algorithms");
    /**
     * Defaults to sha-256; only the value "md5", ignoring case, changes JSch's fingerprint hash in
     * the static block below.
     */
    private static final String FINGERPRINT_HASH = System.getProperty("coldfusion.sftp.fingerprint", "sha-256");

    static {
        // JSch.setConfig changes static defaults, so this block runs once per class load and
        // affects every JSch session in the JVM, not only this handler's.
        String cipherS2C = "aes128-ctr,aes192-ctr,aes256-ctr,aes128-cbc,3des-cbc,aes192-cbc,aes256-cbc,blowfish-cbc,aes128-gcm@openssh.com,aes256-gcm@openssh.com";
        String cipherC2S = "aes128-ctr,aes192-ctr,aes256-ctr,aes128-cbc,3des-cbc,aes192-cbc,aes256-cbc,blowfish-cbc,aes128-gcm@openssh.com,aes256-gcm@openssh.com";
        JSch.setConfig("cipher.s2c", cipherS2C);
        JSch.setConfig("cipher.c2s", cipherC2S);
        // When enabled, host-key and public-key algorithm lists are replaced with one that also
        // includes ssh-rsa and ssh-dss.
        if (SSH_RSA_ENABLED) {
            String algorithms = "ssh-rsa,ssh-dss,ssh-ed25519,ecdsa-sha2-nistp256,ecdsa-sha2-nistp384,ecdsa-sha2-nistp521,rsa-sha2-512,rsa-sha2-256";
            JSch.setConfig("server_host_key", algorithms);
            JSch.setConfig("PubkeyAcceptedAlgorithms", algorithms);
        }
        if ("md5".equalsIgnoreCase(FINGERPRINT_HASH)) {
            JSch.setConfig("FingerprintHash", "md5");
        }

        // When enabled, the key-exchange and MAC lists are replaced with ones that include SHA-1
        // and MD5 variants; otherwise JSch's own defaults stay in force.
        if (SHA1_ALGORITHMS_ENABLED) {

            String kexAlgorithms = "diffie-hellman-group14-sha1,diffie-hellman-group-exchange-sha1,diffie-hellman-group1-sha1,curve25519-sha256,curve25519-sha256@libssh.org,ecdh-sha2-nistp256,ecdh-sha2-nistp384,ecdh-sha2-nistp521,diffie-hellman-group-exchange-sha256,diffie-hellman-group16-sha512,diffie-hellman-group18-sha512,diffie-hellman-group14-sha256";
            JSch.setConfig("kex", kexAlgorithms);

            String macAlgorithms = "hmac-sha2-256-etm@openssh.com,hmac-sha2-512-etm@openssh.com,hmac-sha1-etm@openssh.com,hmac-sha2-256,hmac-sha2-512,hmac-sha1,hmac-md5,hmac-sha1-96,hmac-md5-96";
            JSch.setConfig("mac.s2c", macAlgorithms);
            JSch.setConfig("mac.c2s", macAlgorithms);

        }
    }

    // maximum Diffie-Hellman key size, configurable through a system property
    private static final String DH_KEY_SIZE = String.valueOf(AccessController.doPrivileged(
            new PrivilegedAction<Integer>() {
                // Read inside a privileged action so the lookup can run under a security manager;
                // Integer.getInteger yields 1024 when the property is unset or not a number, and
                // the value is kept as a string because session.setConfig takes strings.
                public Integer run() {
                    return Integer.getInteger("coldfusion.sftp.dh.maxkeysize", 1024);
                }
            })
    );

    /**
     * JSch.setLogger is static, so each new handler installs a fresh logger for the whole JSch
     * library.
     */
    public SftpHandler(FtpTag ftptagObj, PageContext pageContextObj) {
        this.ftpTag = ftptagObj;
        this.pageContext = pageContextObj;

        // set logger
        JSch.setLogger(new JSCHLogger());

    }

    /**
     * Must precede any action method. If connecting fails and the tag does not stop on error,
     * mConnection is an unconnected wrapper and a failure result is already stored.
     */
    public void createConnection() {
        mConnection = getConnection();
    }

    /**
     * A JSchException from close is wrapped as an SftpOperationException with action CLOSE and
     * sent through checkError, so it is thrown or recorded according to the tag's stop-on-error
     * setting.
     */
    public void closeConnection() {
        try
        {
            if (mConnection != null) {
                close(mConnection);
            }
        } catch (JSchException se) {
            checkError(new SftpOperationException("CLOSE", se));
        }

    }

    /**
     * Writes the auth-success result only when connected; otherwise the failure result recorded by
     * getConnection stays in place.
     */
    public void setConnectionResult() {
        if (mConnection.isConnected()) {
            setSftpTagResult(true, SSH_MSG_USERAUTH_SUCCESS, RB.getString(FtpTag.class, "FtpTag.sftpuserauth"));
        }

    }

    /**
     * All setSftpTagResult overloads build a struct with Succeeded, ReturnValue, ErrorCode and
     * ErrorText and store it under ftpTag.getResult(), replacing any earlier result; this one
     * returns a string such as the working directory.
     */
    private void setSftpTagResult(String ReturnValue) {
        Struct r = new Struct();
        r.put("Succeeded", Boolean.TRUE);
        r.put("ReturnValue", ReturnValue);
        r.put("ErrorCode", new Integer(SSH_FX_OK));
        r.put("ErrorText", RB.getString(FtpTag.class, "FtpTag.sftpsuccess"));
        pageContext.setAttribute(ftpTag.getResult(), r);
    }

    /**
     * Used by existence checks: Succeeded is always true and the boolean answer goes into
     * ReturnValue.
     */
    private void setSftpTagResult(boolean rc) {
        Struct r = new Struct();
        r.put("Succeeded", Boolean.TRUE);
        r.put("ReturnValue", rc ? Boolean.TRUE : Boolean.FALSE);
        r.put("ErrorCode", new Integer(SSH_FX_OK));
        r.put("ErrorText", RB.getString(FtpTag.class, "FtpTag.sftpsuccess"));
        pageContext.setAttribute(ftpTag.getResult(), r);
    }

    /**
     * ErrorCode is -1 on failure; ErrorText falls back to toString when the localized message is
     * null or empty.
     */
    private void setSftpTagResult(boolean success, Throwable e) {
        Struct r = new Struct();
        r.put("Succeeded", ((success) ? Boolean.TRUE : Boolean.FALSE));
        r.put("ReturnValue", ((success) ? Boolean.TRUE : Boolean.FALSE));
        r.put("ErrorCode", ((success) ? new Integer(SSH_FX_OK) : new Integer(-1)));
        if ((e.getLocalizedMessage() != null) && (e.getLocalizedMessage().length() > 0)) {
            r.put("ErrorText", e.getLocalizedMessage());
        } else {
            r.put("ErrorText", e.toString());
        }


        pageContext.setAttribute(ftpTag.getResult(), r);
    }

    /**
     * ReturnValue joins code and text, so code 2 with text "No such file" gives "2 No such file".
     */
    private void setSftpTagResult(boolean success, int code, String text) {
        Struct r = new Struct();
        r.put("Succeeded", ((success) ? Boolean.TRUE : Boolean.FALSE));
        r.put("ReturnValue", Integer.toString(code) + " " + text);
        r.put("ErrorCode", new Integer(code));
        r.put("ErrorText", text);
        pageContext.setAttribute(ftpTag.getResult(), r);
    }

    /**
     * Classifies by message: a message containing AUTHENTICATION or PRIVATEKEY in any case maps to
     * 51, anything else to 82. The substituted passphrase message maps to 51, while "Auth cancel"
     * maps to 82; a null message becomes the text "null" through string concatenation.
     */
    private void checkError(JSchException jex) {
        int FtpStatusCode = -1;
        String FtpStatusString = "" + jex.getMessage();
        String msg = FtpStatusString.toUpperCase();
        if ((msg.indexOf("AUTHENTICATION") == -1) && (msg.indexOf("PRIVATEKEY") == -1)) {
            FtpStatusCode = SSH_MSG_REQUEST_FAILURE;
        } else {
            FtpStatusCode = SSH_MSG_USERAUTH_FAILURE;
        }

        if (ftpTag.isStoponerror()) {
            throw new SftpConnectionException(jex);
        } else {
            setSftpTagResult(false, FtpStatusCode, FtpStatusString);
        }
    }

    /**
     * Rethrows the same exception object unchanged when stopping on error; otherwise records it
     * with ErrorCode -1.
     */
    public void checkError(RuntimeException ex) {
        if (ftpTag.isStoponerror()) {
            throw ex;
        } else {
            setSftpTagResult(false, ex);
        }
    }

    public void checkError(String action, IOException ex) {
        checkError(new SftpOperationException(action, ex));
    }

    /**
     * The SftpOperationException constructor can itself throw a bad-path or file-not-found
     * exception for codes 4 and 2, so those codes surface as different types.
     */
    private void checkError(int FtpStatusCode, String FtpStatusString) {
        if (ftpTag.isStoponerror()) {
            throw new SftpOperationException(ftpTag.getAction(), FtpStatusCode, FtpStatusString);
        } else {
            setSftpTagResult(false, FtpStatusCode, FtpStatusString);
        }
    }

    /**
     * Resolves a named stored channel first; when none is usable, opens a new session, connects
     * the wrapper, retries up to the tag's retry count, and stores the result under the name.
     */
    private ChannelSftpWrapper getConnection() throws SftpOperationException {
        ChannelSftpWrapper connSftp = null;
        Exception lastException = null;
        String mConnectionName = ftpTag.getConnection();

        // An empty name is rejected outright; a null name means an unnamed connection that is
        // never stored in the page context.
        if ((mConnectionName != null) && ("".equals(mConnectionName))) {
            throw new SftpInvalidConnectionException(mConnectionName);
        }

        String fileNameEncoding = null;

        if (mConnectionName != null) {
            Object o = pageContext.findAttribute(mConnectionName);

            if (o instanceof ChannelSftpWrapper) {
                connSftp = (ChannelSftpWrapper) o;
            } else {
                // Any other object under the name is rejected unless the action is Open, in which
                // case the new channel overwrites it at the end.
                if ((o != null) && (!"Open".equalsIgnoreCase(ftpTag.getAction()))) {
                    throw new SftpInvalidConnectionException(mConnectionName);
                }
            }
            // A stored channel that has dropped is discarded, but its filename encoding is kept
            // for the replacement.
            if ((connSftp != null) && (!connSftp.isConnected())) {
                pageContext.removeAttribute(mConnectionName);
                fileNameEncoding = connSftp.getFileNameEncoding();
                connSftp = null;
            }
            // A new connection needs server, username, and either a password or a key; a named
            // connection lacking any of these is reported as invalid.
            if ((connSftp == null) && ((ftpTag.getServer() == null) || (ftpTag.getUsername() == null) || ((ftpTag.getPassword() == null) && (ftpTag.getKey() == null)))) {
                throw new SftpInvalidConnectionException(mConnectionName);
            }

        }

        if (connSftp == null) {
            // The encoding of a discarded channel wins over the tag's own setting.
            connSftp = new ChannelSftpWrapper(((fileNameEncoding != null) ? fileNameEncoding : ftpTag.getFileNameEncoding()));

            try {
                String fingerPrint = null;

                Session session = jsch.getSession(ftpTag.getUsername(), ftpTag.getServer(), ftpTag.getPort());

                // The key is registered on the shared JSch instance, not the session, so it stays
                // available to later sessions from this handler.
                if (ftpTag.getKey() != null) {
                    jsch.addIdentity(ftpTag.getKey(), ftpTag.getPassphrase());
                }

                session.setPassword(ftpTag.getPassword());
                session.setTimeout((int)ftpTag.getTimeout());
                // The host key is accepted without a known-hosts lookup; the only host identity
                // check is the fingerprint comparison after connect.
                session.setConfig("StrictHostKeyChecking", "no");

                session.setConfig("dh-key-size", DH_KEY_SIZE);

                Properties prop = null;
                ProxyHTTP proxyHTTP = null;

                // The proxy port entries are written into the JVM-wide system properties, so every
                // later reader in the process sees them.
                if (ftpTag.getProxyserver() != null) {
                    prop = System.getProperties();
                    prop.put("ftpProxySet", "true");
                    prop.put("ftp.proxyHost", ftpTag.getProxyserver());
                    prop.put("ftp.proxyPort", Integer.toString(ftpTag.getPort()));
                    proxyHTTP = new ProxyHTTP(ftpTag.getProxyserver());
                    session.setProxy(proxyHTTP);
                }

                session.connect();

                // The host key is known only after the handshake, so the comparison follows
                // connect. A mismatch disconnects and throws an SftpOperationException, which the
                // JSchException handler below does not catch, so it propagates whatever the
                // stop-on-error setting.
                if ((ftpTag.getFingerPrint() != null) && (ftpTag.getFingerPrint().length() > 0)) {
                    fingerPrint = session.getHostKey().getFingerPrint(jsch);

                        if (!ftpTag.getFingerPrint().equalsIgnoreCase(fingerPrint)) {
                            session.disconnect();
                            throw new SftpOperationException(ftpTag.getAction(), SSH_MSG_USERAUTH_FAILURE, RB.getString(FtpTag.class, "FtpTag.FingerprintMismatch"));
                        }
                }

                // The wrapper is bound to the session before its own connect opens the channel.
                connSftp.setSession(session);
                session.openChannel("sftp");
                connSftp.connect();
            } catch (JSchException e) {
                // Only these two exact messages are rewritten; other JSch messages pass through
                // unchanged.
                if (e.getMessage().equals(AUTH_FAIL)) {
                    e = new JSchException(AUTH_CANCELLED_INVALID_PASSPHRASE);
                } else if (e.getMessage().equals(USER_AUTH_FAIL)) {
                    e = new JSchException(SSH_MSG_DISCONNECT);
                }
                lastException = e;
                if (connSftp.isConnected()) {
                    connSftp.disconnect();
                }
                // getSession throws JSchException when no session is attached; the error is
                // ignored because the failure is already being reported.
                try {
                    connSftp.getSession().disconnect();
                } catch (JSchException se) {
                }
                // checkError either throws or records the failure; in the latter case
                // lastException skips the retry loop, and the unconnected wrapper is still
                // returned and stored.
                checkError(e);
            }
            // With retrycount 3 and the first connect already successful, the first pass breaks at
            // once; connect is retried only while the channel is down, at most retrycount times.
            if (lastException == null) {
                try {
                    int retries = ftpTag.getRetrycount();
                    while (retries-- > 0) {
                        if (connSftp != null && !connSftp.isConnected()) {
                            connSftp.connect();
                        } else {
                            break;
                        }
                    }
                } catch (Exception e) {
                    if (e.getMessage().equals(AUTH_FAIL)) {
                        e = new JSchException(AUTH_CANCELLED_INVALID_PASSPHRASE);
                    } else if (e.getMessage().equals(USER_AUTH_FAIL)) {
                        e = new JSchException(SSH_MSG_DISCONNECT);
                    }
                    if (connSftp.isConnected()) {
                        connSftp.disconnect();
                    }
                    if (ftpTag.isStoponerror()) {
                        throw new SftpConnectionException(e);
                    } else {
                        setSftpTagResult(false, e);
                    }
                }

            }
        }
        // Stored so later tag calls naming the same connection find and reuse this channel.
        if (mConnectionName != null) {
            if (connSftp != null) {
                pageContext.setAttribute(mConnectionName, connSftp);
            }
        }
        return connSftp;
    }

    /**
     * Quits, then disconnects the channel and its session, ignoring session errors. The stored
     * attribute is removed and a success result with code 81 is written even when the channel was
     * already closed.
     */
    private boolean close(ChannelSftp connSftp) throws JSchException {
        if (connSftp.isConnected()) {
            Session session = connSftp.getSession();
            connSftp.quit();
            connSftp.disconnect();
            if (session != null) {
                try {
                    session.disconnect();
                } catch (Exception e) {
                }
            }
        }
        if (ftpTag.getConnection() != null) {
            pageContext.removeAttribute(ftpTag.getConnection());
        }

        setSftpTagResult(true, SSH_MSG_REQUEST_SUCCESS, RB.getString(FtpTag.class, "FtpTag.sftpcloseconn"));

        return true;
    }


    /**
     * Every single-call action follows this pattern: success writes code 0, and an SftpException's
     * id and message go to checkError, with false returned when the error is only recorded.
     */
    public boolean changeDir(String Directory) throws IOException {
        boolean rc = true;
        try {
            mConnection.cd(Directory);
            setSftpTagResult(true, SSH_FX_OK, RB.getString(FtpTag.class, "FtpTag.sftpsuccess"));
        } catch (SftpException se) {
            rc = false;
            checkError(se.id, se.getMessage());
        }
        return rc;
    }

    public boolean createDir(String Directory) throws IOException {
        boolean rc = true;
        try {
            mConnection.mkdir(Directory);
            setSftpTagResult(true, SSH_FX_OK, RB.getString(FtpTag.class, "FtpTag.sftpsuccess"));
        } catch (SftpException se) {
            rc = false;
            checkError(se.id, se.getMessage());
        }
        return rc;
    }

    /**
     * Builds the query table from ls output using the tag's directory as the base path for the
     * path columns, and stores it under Name.
     */
    public boolean listDir(String Directory, String Name) throws IOException {
        boolean rc = true;
        try {
            // listFiles returns JSch's Vector of LsEntry, whose size and mtime come from the
            // server.
            Vector files = listFiles(Directory);
            SftpTagTable results = new SftpTagTable();
            results.populate(files, ftpTag.getDirectory(), ftpTag.getUsername(), ftpTag.getPassword(), mConnection.getSession().getHost(), ftpTag.getPort());
            pageContext.setAttribute(Name, results);
            setSftpTagResult(true, SSH_FX_OK, RB.getString(FtpTag.class, "FtpTag.sftpsuccess"));
        } catch (SftpException se) {
            rc = false;
            checkError(se.id, se.getMessage());
        } catch (JSchException se) {
            rc = false;
            checkError(se);
        }
        return rc;
    }

    public boolean removeDir(String directory) throws IOException {
        boolean rc = true;
        try {
            mConnection.rmdir(directory);
            setSftpTagResult(true, SSH_FX_OK, RB.getString(FtpTag.class, "FtpTag.sftpsuccess"));
        } catch (SftpException se) {
            rc = false;
            checkError(se.id, se.getMessage());
        }
        return rc;
    }

    public boolean getFile(String remoteFile) throws IOException {
        boolean rc = true;
        SftpTagProgressMonitor mon = new SftpTagProgressMonitor();
        String localFilePath = Utils.getFileFullPath(ftpTag.getLocalfile(), pageContext);
        File f = VFSFileFactory.getFileObject(localFilePath);
        OutputStream out = null;

        // Refuses with code 18 before opening any stream, so an existing local file is left
        // untouched.
        if (ftpTag.isFailifexists() && f.exists()) {
            checkError(18, RB.getString(FtpTag.class, "FtpTag.LocalfileExists", ftpTag.getLocalfile()));
            return false;
        }
        try {
            // Deadline is now plus the session timeout, e.g. 30000 gives 30 seconds after start;
            // with zero the monitor keeps Long.MAX_VALUE and never times out.
            if (mConnection.getSession().getTimeout() > 0) {
                mon.setTimeOut(System.currentTimeMillis() + mConnection.getSession().getTimeout());
            }
            out = VFSFileFactory.getOutputStream(f);

            mConnection.get(remoteFile, out, mon);
            setSftpTagResult(true, SSH_FX_OK, RB.getString(FtpTag.class, "FtpTag.sftpsuccess"));
        } catch (SftpException se) {
            rc = false;
            checkError(se.id, se.getMessage());
        } catch (JSchException se) {
            rc = false;
            checkError(se);
        } finally {
            if (out != null) {
                out.close();
            }
            // After a failed download the partial local file is deleted.
            if (!rc && f.exists()) {
                f.delete();
            }
            // Throwing from finally replaces both the return value and any exception already in
            // flight.
            if (mon.timedOut) {
                throw new IOException("getFile operation exceeded TIMEOUT");
            }
        }

        return rc;
    }

    public boolean putFile(String remoteFile) throws IOException {
        boolean rc = false;
        SftpTagProgressMonitor mon = new SftpTagProgressMonitor();
        File f = VFSFileFactory.getFileObject(Utils.getFileFullPath(ftpTag.getLocalfile(), pageContext));
        // The local stream is opened before the try, so a missing local file propagates directly
        // instead of going through checkError.
        InputStream in = VFSFileFactory.getInputStream(f);

        try {
            if (mConnection.getSession().getTimeout() > 0) {
                mon.setTimeOut(System.currentTimeMillis() + mConnection.getSession().getTimeout());
            }
            // OVERWRITE replaces any existing remote file of that name.
            mConnection.put(in, remoteFile, mon, ChannelSftp.OVERWRITE);
            rc = true;

            setSftpTagResult(true, SSH_FX_OK, RB.getString(FtpTag.class, "FtpTag.sftpsuccess"));

        } catch (SftpException se) {
            rc = false;
            checkError(se.id, se.getMessage());
        } catch (JSchException se) {
            rc = false;
            checkError(se);
        } finally {
            try {
                in.close();
            } catch (IOException e) {
            }
            if (mon.timedOut) {
                throw new IOException("putFile operation exceeded TIMEOUT");
            }
        }
        return rc;
    }

    public boolean rename(String ExistingName, String NewName) throws IOException {
        boolean rc = true;
        try {
            mConnection.rename(ExistingName, NewName);
            setSftpTagResult(true, SSH_FX_OK, RB.getString(FtpTag.class, "FtpTag.sftpsuccess"));
        } catch (SftpException se) {
            rc = false;
            checkError(se.id, se.getMessage());
        }
        return rc;
    }

    public boolean remove(String item) throws IOException {
        boolean rc = true;
        try {
            mConnection.rm(item);
            setSftpTagResult(true, SSH_FX_OK, RB.getString(FtpTag.class, "FtpTag.sftpsuccess"));
        } catch (SftpException se) {
            rc = false;
            checkError(se.id, se.getMessage());
        }
        return rc;
    }

    public boolean getCurrentDir() throws IOException {
        boolean rc = true;
        try {
            // pwd's path is returned as the string result value.
            setSftpTagResult(mConnection.pwd());
        } catch (SftpException se) {
            rc = false;
            checkError(se.id, se.getMessage());
        }
        return rc;
    }

    public boolean getCurrentURL() throws IOException {
        boolean rc = true;
        String dir = null;
        StringBuffer buf = new StringBuffer("ftp://");
        try {
            buf.append(mConnection.getSession().getHost());
            dir = mConnection.pwd();
        } catch (SftpException se) {
            rc = false;
            checkError(se.id, se.getMessage());
        } catch (JSchException se) {
            rc = false;
            checkError(se);
        }
        if (dir != null) {
            if (!dir.startsWith("/")) {
                buf.append("/");
            }
            buf.append(dir);
        }
        // Written last, so this string struct replaces any failure struct checkError recorded
        // above.
        setSftpTagResult(buf.toString());
        return rc;
    }

    /**
     * Tests existence by changing into the directory and then returning to the starting one in
     * finally; errors while returning are ignored.
     */
    public boolean existsDir(String Directory) throws IOException {
        String currentDir = null;
        boolean rc = true;
        try {
            currentDir = mConnection.pwd();
            mConnection.cd(Directory);
            setSftpTagResult(true);
        } catch (SftpException se) {
            rc = false;
            checkError(se.id, se.getMessage());
        } finally {
            try {
                if (currentDir != null) {
                    mConnection.cd(currentDir);
                }
            } catch (SftpException e) {
            }
        }
        return rc;
    }

    public boolean existsFile(String RemoteFile) throws IOException {
        boolean rc = true;
        boolean ReturnValue = false;
        Vector files = null;
        try {
            // A failed ls is recorded as an error, and then the false answer below is written over
            // that record.
            files = listFiles(RemoteFile);
        } catch (SftpException se) {
            rc = false;
            checkError(se.id, se.getMessage());
        }
        // True only when ls returns exactly one entry and that entry is not a directory.
        if ((files != null) && (files.size() == 1)) {
            if (!((ChannelSftp.LsEntry) files.get(0)).getAttrs().isDir()) {
                ReturnValue = true;
            }
        }

        setSftpTagResult(ReturnValue);
        return rc;
    }

    public boolean exists(String RemoteFile) throws IOException {
        boolean rc = true;
        boolean ReturnValue = false;
        Vector files = null;
        try {
            files = listFiles(RemoteFile);
        } catch (SftpException se) {
            rc = false;
            checkError(se.id, se.getMessage());
        }
        // True when ls returns any entry at all, file or directory.
        if ((files != null) && (files.size() > 0)) {
            ReturnValue = true;
        }
        setSftpTagResult(ReturnValue);
        return rc;
    }

    private Vector listFiles(String RemoteFile) throws SftpException {
        return mConnection.ls(RemoteFile);
    }

    public void setFtptag(FtpTag tag) {
        this.ftpTag = tag;
    }

    /**
     * Both passive accessors answer false when no tag is set.
     */
    public boolean isPassive() {
        if (ftpTag != null) {
            return ftpTag.getPassive();
        } else {
            return false;
        }
    }

    public boolean isPassiveSet() {
        if (ftpTag != null) {
            return ftpTag.isPassiveSet();
        } else {
            return false;
        }
    }

    /**
     * These FTP-only commands always throw, whatever the stop-on-error setting.
     */
    public boolean site(String param) throws IOException {
        throw new SftpNotSupportedException(ftpTag.getAction());
    }

    public boolean quote(String param) throws IOException {
        throw new SftpNotSupportedException(ftpTag.getAction());
    }

    public boolean acct(String param) throws IOException {
        throw new SftpNotSupportedException(ftpTag.getAction());
    }

    public boolean allo(int param) throws IOException {
        throw new SftpNotSupportedException(ftpTag.getAction());
    }

    public void setBufferSize(int param) throws IOException {
        throw new SftpNotSupportedException("setBufferSize");
    }

    /**
     * Carries only the action name that SFTP cannot perform.
     */
    public class SftpNotSupportedException extends ApplicationException {
        public String Action;

        SftpNotSupportedException(String action) {
            Action = action;
        }
    }

    public class SftpOperationException extends ApplicationException {
        public String Action;
        public String Cause;
        /**
         * Stays 4 for the wrapping constructor, which never sets a code.
         */
        public int ErrorCode = SSH_FX_FAILURE;

        SftpOperationException(String action, int ErrorCode, String cause) {
            Action = action;
            // Case order does not matter: a switch jumps to the matching label, so default is
            // reached only for codes other than 4 and 2, and those two throw instead of finishing
            // construction.
            switch (ErrorCode) {
                default:
                    Cause = cause;
                    this.ErrorCode = ErrorCode;
                    break;
                case SSH_FX_FAILURE:
                    throw new SftpOperationBadPathException(action, cause);
                case ChannelSftp.SSH_FX_NO_SUCH_FILE:
                    // Picks the attribute that named the missing item: Remove uses item, PutFile,
                    // getFile and ExistsFile use remotefile, Rename uses existing, and every other
                    // action yields an empty string.
                    String fileName = ((("Remove".equalsIgnoreCase(action)) ? ftpTag.getItem() : ((("PutFile".equalsIgnoreCase(action)) ? ftpTag.getRemotefile() : (("getFile".equalsIgnoreCase(action)) ? ftpTag.getRemotefile() : (("ExistsFile".equalsIgnoreCase(action)) ? ftpTag.getRemotefile() : (("Rename".equalsIgnoreCase(action)) ? ftpTag.getExisting() : "")))))));

                    // An empty choice falls back to the directory attribute; a null choice is kept
                    // as null.
                    if ("".equalsIgnoreCase(fileName)) {
                        fileName = ftpTag.getDirectory();
                    }
                    throw new SftpOperationFNFException(action, fileName);

            }
        }

        /**
         * Wraps a lower-level failure, keeping it as the cause and copying its localized message.
         */
        SftpOperationException(String action, Throwable ex) {
            super(ex);
            Action = action;
            Cause = ex.getLocalizedMessage();
        }
    }

    public class SftpOperationFNFException extends ApplicationException {
        public String Action;
        public String fileName;

        SftpOperationFNFException(String action, String strFileName) {
            Action = action;
            this.fileName = strFileName;
        }
    }

    public class SftpOperationBadPathException extends ApplicationException {
        public String Action;
        public String Cause;

        SftpOperationBadPathException(String action, String cause) {
            Action = action;
            Cause = cause;
        }
    }

    public class SftpConnectionException extends ApplicationException {
        public String Cause;

        SftpConnectionException(Throwable ex) {
            super(ex);
            Cause = ex.getLocalizedMessage();
        }
    }

    public class SftpInvalidConnectionException extends ApplicationException {
        public String ConnectionName = null;

        SftpInvalidConnectionException(String connSftp) {
            // The name is wrapped in double quotes, so conn becomes "conn".
            ConnectionName = "\"" + connSftp + "\"";
        }
    }

    /**
     * JSch calls count for each transferred chunk; returning false cancels the transfer, and the
     * caller reads timedOut afterwards to tell a timeout from other failures.
     */
    class SftpTagProgressMonitor implements SftpProgressMonitor {

        long endTime = Long.MAX_VALUE;
        boolean timedOut = false;

        public void init(int op, String src, String dest, long max) {
        }

        public void setTimeOut(long time) {
            endTime = time;
        }

        public boolean count(long count) {
            // Checks the clock on every chunk, so a stalled transfer that sends no chunks is never
            // flagged here.
            if (System.currentTimeMillis() > endTime) {
                timedOut = true;
                return false;
            }
            return true;
        }

        public void end() {
        }
    }

    /**
     * Turns an ls listing into the eight-column query table defined by FtpTagTableMetaData.
     */
    class SftpTagTable extends QueryTable {

        public void populate(Vector files, String workingDir, String username, String password, String server, int port) {
            meta = new FtpTagTableMetaData();
            col_count = meta.getColumnCount();
            this.col_names = meta.getColumnLabels();

            // A null listing gives a table with column metadata and zero rows.
            if (files == null) {
                row_count = 0;
                return;
            }
            // Makes the join below produce a path, e.g. "/home" and "a.txt" give "/home/a.txt".
            if (!workingDir.endsWith("/")) {
                workingDir += "/";
            }
            Enumeration entries = files.elements();
            while (entries.hasMoreElements()) {
                ChannelSftp.LsEntry entry = (ChannelSftp.LsEntry) entries.nextElement();
                SftpATTRS attrs = entry.getAttrs();
                String fn = entry.getFilename();
                try {
                    // Reinterprets the name's UTF-8 bytes in the configured encoding; an
                    // unsupported encoding raises and falls back to the name as JSch returned it,
                    // and with UTF-8 configured the name is unchanged.
                    fn = new String(entry.getFilename().getBytes(getDefaultFileNameEncoding()), getFileNameEncoding());
                } catch (Exception e) {
                    fn = entry.getFilename();
                }

                // Skips the current and parent directory entries so only real items become rows.
                if (!(fn.equals(".") || fn.equals(".."))) {
                    Object[] col_data = new Object[col_count];
                    col_data[0] = fn;
                    col_data[1] = workingDir + fn; // path && url
                    // Server and path are joined with no separator, so host h and path /d/f give
                    // h/d/f.
                    col_data[2] = server + workingDir + fn; // && remote
                    // file
                    if (attrs.isDir()) {
                        // Directories always report size 0, whatever the server sends.
                        col_data[3] = new Long(0L);
                    } else {
                        col_data[3] = new Long(attrs.getSize());
                    }
                    // mtime is in seconds; multiplying by 1000L makes the product a long, so large
                    // timestamps do not overflow an int.
                    col_data[4] = fmtDate.format(new Date(attrs.getMTime() * 1000L));
                    col_data[5] = ""; // attributes. not currently supported.
                    col_data[6] = attrs.isDir() ? "YES" : "NO";

                    col_data[7] = "not currently supported"; // mode. not currently supported.
                    addRow(col_data);
                }
            }
        }
    } // SftpTagTable

    public String getDefaultFileNameEncoding()
    {
        return "UTF-8";
    }

    public String getFileNameEncoding()
    {
        // Tag encoding first, then the connection's, then FtpTag.DEFAULT_CHARSET; reading the
        // connection's encoding needs mConnection to be set.
        String encoding = (ftpTag.getFileNameEncoding() != null) ? ftpTag.getFileNameEncoding() : mConnection.getFileNameEncoding();
        if (encoding == null) {
            return FtpTag.DEFAULT_CHARSET;
        }
        return encoding;
    }

}
