/*
 * Runs pages against the local SFTP server from PageTestBase with secure=yes and checks the
 * printed results. Covered are login by password, plain key or passphrase key, and host
 * fingerprint checks. Also covered are the file and directory actions, raw commands and buffer
 * size being refused by the SFTP handler, dump output, and JSch messages reaching the
 * coldfusion.ftp log4j logger. Each case that should end the page gets its own run, since the
 * first uncaught error skips every later line.
 */
package coldfusion.tagext.net.ftp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.util.Random;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.sshd.common.config.keys.KeyUtils;
import org.junit.jupiter.api.Test;

class SftpJobsTest extends PageTestBase {

	@Test
	void openWithPasswordOrKeyAndClose() throws Exception {
		// Close lines carry only secure and the connection name; the rest comes from the
		// connection stored under that name. The last two opens fail: the first is reported as a
		// result, and the second, without stoponerror, ends the page.
		String output = run(sftp("action=open connection=s password=secret"),
				"ftp secure=yes action=close connection=s",
				sftp("action=open connection=k key=" + local.resolve("keys/id")),
				"ftp secure=yes action=close connection=k",
				sftp("action=open connection=p key=" + local.resolve("keys/idphrase") + " passphrase=phrase"),
				"ftp secure=yes action=close connection=p",
				sftp("action=open password=wrong stoponerror=no"),
				sftp("action=open password=wrong"));
		// Splitting and subtracting one counts the successes: exactly the three valid logins and
		// their three closes.
		assertEquals(3, output.split("open: \\{Succeeded=true, ReturnValue=52 ").length - 1);
		assertEquals(3, output.split("close: \\{Succeeded=true, ReturnValue=81 The SFTP connection is closed.").length - 1);
		assertHas(output, "open: {Succeeded=false, ReturnValue=82 Auth fail", "error: coldfusion.tagext.net.ftp.SftpHandler$SftpConnectionException Cause=Auth fail");
	}

	@Test
	void fingerprintIsCheckedWhateverItsCase() throws Exception {
		// The server's host key fingerprint, computed from its key provider, is the value the
		// client must accept.
		String fingerprint = KeyUtils.getFingerPrint(sshServer.getKeyPairProvider().loadKeys(null).iterator().next().getPublic());
		String output = run(sftp("action=open password=secret fingerprint=" + fingerprint),
				sftp("action=open password=secret fingerprint=" + fingerprint.toUpperCase()),
				sftp("action=open password=secret fingerprint=SHA256:wrong"));
		// The fingerprint as given and upper-cased both connect; the wrong one ends the page with
		// a mismatch error.
		assertEquals(2, output.split("open: \\{Succeeded=true").length - 1);
		assertHas(output, "error: coldfusion.tagext.net.ftp.SftpHandler$SftpOperationException Action=open Cause=The fingerprint given does not match");
	}

	@Test
	void actions() throws Exception {
		// 70000 seeded random bytes, compared byte for byte after the round trip.
		byte[] binary = new byte[70000];
		new Random(2).nextBytes(binary);
		Files.write(local.resolve("s.bin"), binary);
		Files.write(local.resolve("there.bin"), "there".getBytes());
		Files.write(sftpHome.resolve("plain.txt"), "x".getBytes());
		// Connection s runs the actions in order; after changedir sd, relative names such as s.bin
		// lie in /sd, and absolute paths are used once it changes back to /.
		String output = run(sftp("action=open connection=s password=secret"),
				"ftp secure=yes connection=s action=createdir directory=sd",
				"ftp secure=yes connection=s action=existsdir directory=sd",
				"ftp secure=yes connection=s action=changedir directory=sd",
				"ftp secure=yes connection=s action=getcurrentdir",
				"ftp secure=yes connection=s action=getcurrenturl",
				"ftp secure=yes connection=s action=putfile localfile=" + local.resolve("s.bin") + " remotefile=s.bin",
				"ftp secure=yes connection=s action=rename existing=s.bin new=t.bin",
				"ftp secure=yes connection=s action=getfile localfile=" + local.resolve("t.bin") + " remotefile=t.bin",
				"ftp secure=yes connection=s action=getfile localfile=" + local.resolve("there.bin") + " remotefile=t.bin failifexists=yes stoponerror=no",
				"ftp secure=yes connection=s action=existsfile remotefile=t.bin",
				"ftp secure=yes connection=s action=exists item=/sd",
				"ftp secure=yes connection=s action=changedir directory=/",
				"ftp secure=yes connection=s action=listdir directory=/ name=q",
				"ftp secure=yes connection=s action=existsfile remotefile=/sd",
				"ftp secure=yes connection=s action=getfile localfile=" + local.resolve("none.bin") + " remotefile=none.bin stoponerror=no",
				"ftp secure=yes connection=s action=remove item=/sd/t.bin",
				"ftp secure=yes connection=s action=remove item=/sd/t.bin stoponerror=no",
				"ftp secure=yes connection=s action=removedir directory=/sd",
				"ftp secure=yes connection=s action=changedir directory=/plain.txt");
		// The renamed upload comes back intact, failifexists left there.bin as it was, and the
		// failed getfile of a missing file created nothing.
		assertArrayEquals(binary, Files.readAllBytes(local.resolve("t.bin")));
		assertEquals("there", Files.readString(local.resolve("there.bin")));
		assertFalse(Files.exists(local.resolve("none.bin")));
		assertHas(output, "createdir: {Succeeded=true, ReturnValue=0 ", "existsdir: {Succeeded=true, ReturnValue=true", "getcurrentdir: {Succeeded=true, ReturnValue=/sd,",
				"getcurrenturl: {Succeeded=true, ReturnValue=ftp://127.0.0.1/sd,", "putfile: {Succeeded=true", "rename: {Succeeded=true", "getfile: {Succeeded=true",
				"getfile: {Succeeded=false, ReturnValue=18 The local file", "existsfile: {Succeeded=true, ReturnValue=true", "exists: {Succeeded=true, ReturnValue=true",
				"[sd, /sd, 127.0.0.1/sd, 0, {ts '", "existsfile: {Succeeded=true, ReturnValue=false", "getfile: {Succeeded=false, ReturnValue=2 ",
				"remove: {Succeeded=true", "remove: {Succeeded=false, ReturnValue=2 ", "removedir: {Succeeded=true",
				"error: coldfusion.tagext.net.ftp.SftpHandler$SftpOperationBadPathException Action=changedir Cause=Can't change directory: /plain.txt");
		// A separate run, because without stoponerror=no a missing file ends the page with a
		// file-not-found exception.
		assertHas(run(sftp("action=getfile password=secret localfile=" + local.resolve("none.bin") + " remotefile=none.bin")),
				"error: coldfusion.tagext.net.ftp.SftpHandler$SftpOperationFNFException Action=getfile fileName=none.bin");
	}

	@Test
	void rawCommandsAreNotSupported() throws Exception {
		// Each raw action gets its own run, since the exception it raises ends the page.
		for (String action : new String[] { "site", "quote", "acct", "allo" })
			assertHas(run(sftp("password=secret parameter=1 action=" + action)), "error: coldfusion.tagext.net.ftp.SftpHandler$SftpNotSupportedException Action=" + action);
		// buffersize makes runTag call setBufferSize before the open, which the SFTP handler
		// refuses.
		assertHas(run(sftp("password=secret action=open buffersize=4096")), "error: coldfusion.tagext.net.ftp.SftpHandler$SftpNotSupportedException Action=setBufferSize");
	}

	@Test
	void dumpShowsConnectionDetails() throws Exception {
		// Dumps an SFTP and an FTP connection by name; only the SFTP one yields service metadata,
		// while both give their own dump metadata.
		String output = run(sftp("action=open connection=s password=secret"), "dump var=s",
				ftp("action=open connection=f"), "dump var=f");
		assertHas(output, "dump s: isFTPClientWrapper=false isSFTPInstance=true ftpMetaData={", "UserName=tester", "Host=127.0.0.1", "Port=" + sshServer.getPort(), "Timeout=30000",
				"SFTPConnection: {", "RemotePort=" + sshServer.getPort(), "Connected=true",
				"dump f: isFTPClientWrapper=true isSFTPInstance=false ftpMetaData=null", "FTPConnection: {", "User=tester", "RemotePort=" + ftpPort);
	}

	@Test
	void jschLogsThroughTheFtpLoggerAtItsLevel() throws Exception {
		// The level is set on the shared logger configuration: at DEBUG, JSch's connection
		// messages appear under coldfusion.ftp, and at ERROR nothing from that logger appears. The
		// level stays at ERROR after this test.
		Configurator.setLevel("coldfusion.ftp", Level.DEBUG);
		assertHas(run(sftp("action=open password=secret")), "INFO coldfusion.ftp Connecting to 127.0.0.1 port " + sshServer.getPort(), "DEBUG coldfusion.ftp");
		Configurator.setLevel("coldfusion.ftp", Level.ERROR);
		assertFalse(run(sftp("action=open password=secret")).contains("coldfusion.ftp"));
	}
}
