/*
 * Runs pages of ftp lines against the local FTP server from PageTestBase and checks the printed
 * results. Covered are connection handling, time-outs and reconnects, failed opens, directory and
 * file actions, raw commands and debug output. Most lines come from ftp(), which fills in server,
 * port and user tester; the slow user's lines are spelled out. Named connections carry over
 * between lines of one run. Besides substrings of the printed result structs, the tests check
 * files in the server home and the local directory directly.
 */
package coldfusion.tagext.net.ftp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;

import org.junit.jupiter.api.Test;

class FtpJobsTest extends PageTestBase {

	@Test
	void bundleRegistersTheServiceUntilStopped() throws Exception {
		// The first line names the interface and the implementation registered under it; after the
		// activator stops, the reference lookup yields null.
		assertHas(run(), "service coldfusion.osgi.services.FTPService: coldfusion.tagext.net.ftp.FTPServiceImpl", "service after stop: null");
	}

	@Test
	void secureTagGetsTheSftpHandler() throws Exception {
		// The same open, but with secure=yes the service hands out the SFTP handler, seen in the
		// different success text.
		String output = run(ftp("action=open"), sftp("action=open password=secret secure=yes"));
		assertHas(output, "open: {Succeeded=true, ReturnValue=230", "open: {Succeeded=true, ReturnValue=52 The SFTP user was authenticated");
	}

	@Test
	void namedConnectionIsKeptUntilClosed() throws Exception {
		// The last getcurrentdir comes after the close, so the name no longer resolves and the
		// page ends with an exception naming c1.
		String output = run(ftp("action=open connection=c1"),
				"ftp action=getcurrentdir connection=c1",
				"ftp action=close connection=c1",
				"ftp action=getcurrentdir connection=c1");
		assertHas(output, "getcurrentdir: {Succeeded=true, ReturnValue=/, ErrorCode=257", "close: {Succeeded=true, ReturnValue=, ErrorCode=221", "error: coldfusion.tagext.net.ftp.FtpHandler$FtpInvalidConnectionException ConnectionName='c1'");
	}

	@Test
	void droppedConnectionIsRebuiltWithItsSystemType() throws Exception {
		// 24000 bytes at slow's 8192 bytes per second take about three seconds, longer than the
		// getfile timeout of 2, so the transfer times out. The listdir then reconnects, and debug
		// shows a fresh USER slow.
		Files.write(ftpHome.resolve("big.bin"), new byte[24000]);
		String slow = "ftp server=127.0.0.1 port=" + ftpPort + " username=slow password=secret connection=c1 ";
		String output = run(slow + "action=open systemtype=VMS",
				slow + "action=getfile remotefile=big.bin localfile=" + local.resolve("big.bin") + " stoponerror=no timeout=2",
				slow + "action=listdir directory=/ name=files debug=yes");
		assertHas(output, "getfile: {Succeeded=false, ReturnValue=false, ErrorCode=-1, ErrorText=coldfusion.tagext.net.ftp.FtpHandler$FtpOperationTimeoutException",
				"USER slow", "listdir: {Succeeded=true");
		// the VMS parser kept from the dropped connection reads none of the server's lines
		assertFalse(output.contains("[big.bin"));
	}

	@Test
	void failedOpenIsAResultOrEndsThePage() throws Exception {
		// Binding port 0 and closing the socket gives a port nothing listens on, so connecting to
		// it is refused.
		int closedPort;
		try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		// Three opens: a wrong password retried twice, reported as a result; a refused connect,
		// reported as a result; then a wrong password with the default stoponerror, which ends the
		// page.
		String output = run(ftp("action=open connection=c1 stoponerror=no password=wrong retrycount=2 debug=yes"),
				"ftp action=open server=127.0.0.1 port=" + closedPort + " username=tester password=secret stoponerror=no",
				ftp("action=open password=wrong"));
		assertHas(output, "open: {Succeeded=false, ReturnValue=530 530", "ErrorText=java.net.ConnectException: Connection refused",
				"error: coldfusion.tagext.net.ftp.FtpHandler$FtpConnectionException Cause=java.lang.Exception: 530");
		// Splitting on the masked PASS line and subtracting one counts its occurrences: two logins
		// from retrycount=2, since only the first line has debug.
		assertEquals(2, output.split("PASS \\*").length - 1);
		// An empty quoted connection name is rejected as an invalid connection.
		assertHas(run(ftp("action=open connection=\"\"")), "error: coldfusion.tagext.net.ftp.FtpHandler$FtpInvalidConnectionException ConnectionName=''");
	}

	@Test
	void directories() throws Exception {
		// Walks a directory through create, test, enter, leave and remove, then tries to enter it
		// again after removal with stoponerror=no.
		String output = run(ftp("action=open connection=c"),
				"ftp connection=c action=createdir directory=d1",
				"ftp connection=c action=existsdir directory=d1",
				"ftp connection=c action=getcurrentdir",
				"ftp connection=c action=changedir directory=d1",
				"ftp connection=c action=getcurrenturl",
				"ftp connection=c action=changedir directory=..",
				"ftp connection=c action=removedir directory=d1",
				"ftp connection=c action=existsdir directory=d1",
				"ftp connection=c action=changedir directory=d1 stoponerror=no");
		assertHas(output, "createdir: {Succeeded=true", "existsdir: {Succeeded=true, ReturnValue=true", "getcurrentdir: {Succeeded=true, ReturnValue=/,",
				"getcurrenturl: {Succeeded=true, ReturnValue=ftp://localhost/d1", "removedir: {Succeeded=true",
				"existsdir: {Succeeded=false, ReturnValue=false", "changedir: {Succeeded=false, ReturnValue=550 550");
		// The removal is checked on the server's disk as well as in the result.
		assertFalse(Files.exists(ftpHome.resolve("d1")));
	}

	@Test
	void listdirGivesTheQueryWithNonAsciiNames() throws Exception {
		Files.createDirectories(ftpHome.resolve("list"));
		Files.write(ftpHome.resolve("list/Grüße.txt"), "hi".getBytes());
		String output = run(ftp("action=listdir directory=/list name=files"));
		assertHas(output, "[Name, Path, URL, Length, LastModified, Attributes, IsDirectory, Mode]",
				"[Grüße.txt, /list/Grüße.txt, ftp://localhost/list/Grüße.txt, 2, ");
	}

	@Test
	void putAndGetFilesInEachTransferMode() throws Exception {
		byte[] text = "one\ntwo\n".getBytes(StandardCharsets.US_ASCII);
		// Seeded random data, so every run sends the same 5000 bytes.
		byte[] binary = new byte[5000];
		new Random(1).nextBytes(binary);
		Files.write(local.resolve("t.txt"), text);
		Files.write(local.resolve("b.bin"), binary);
		// kept.txt exists locally before a getfile with failifexists=yes aims at it, and must
		// still read kept afterwards.
		Files.write(local.resolve("kept.txt"), "kept".getBytes());
		Files.write(ftpHome.resolve("dated.bin"), binary);
		// The server file gets a fixed modification time, so the downloaded copy can be checked to
		// carry the same time.
		Files.setLastModifiedTime(ftpHome.resolve("dated.bin"), java.nio.file.attribute.FileTime.fromMillis(1577934245000L));
		// buffersize=4096 on the open goes through setBufferSize before the action.
		String output = run(ftp("action=open connection=c buffersize=4096"),
				"ftp connection=c action=putfile localfile=" + local.resolve("t.txt") + " remotefile=t.txt",
				"ftp connection=c action=putfile localfile=" + local.resolve("b.bin") + " remotefile=b.bin transfermode=binary",
				"ftp connection=c action=getfile localfile=" + local.resolve("t2.txt") + " remotefile=t.txt transfermode=ascii",
				"ftp connection=c action=getfile localfile=" + local.resolve("b2.bin") + " remotefile=b.bin",
				"ftp connection=c action=getfile localfile=" + local.resolve("dated.bin") + " remotefile=dated.bin",
				"ftp connection=c action=getfile localfile=" + local.resolve("kept.txt") + " remotefile=t.txt failifexists=yes stoponerror=no",
				"ftp connection=c action=getfile localfile=" + local.resolve("none.txt") + " remotefile=none.txt stoponerror=no");
		// Uploads are compared byte for byte on the server, and downloads on the local side, in
		// both ascii and binary mode.
		assertArrayEquals(text, Files.readAllBytes(ftpHome.resolve("t.txt")));
		assertArrayEquals(binary, Files.readAllBytes(ftpHome.resolve("b.bin")));
		assertArrayEquals(text, Files.readAllBytes(local.resolve("t2.txt")));
		assertArrayEquals(binary, Files.readAllBytes(local.resolve("b2.bin")));
		assertEquals(1577934245000L, Files.getLastModifiedTime(local.resolve("dated.bin")).toMillis());
		assertHas(output, "getfile: {Succeeded=false, ReturnValue=18 The local file " + local.resolve("kept.txt") + " already exists.", "getfile: {Succeeded=false, ReturnValue=550 550");
		assertEquals("kept", Files.readString(local.resolve("kept.txt")));
		// A failed download of a missing remote file must leave no local file behind.
		assertFalse(Files.exists(local.resolve("none.txt")));
	}

	@Test
	void missingLocalFileLeavesTheConnectionStanding() throws Exception {
		// 16000 bytes at 8192 bytes per second take about two seconds, longer than the failing
		// tags' timeout of 1.
		Files.write(ftpHome.resolve("slow.bin"), new byte[16000]);
		String slow = "ftp server=127.0.0.1 port=" + ftpPort + " username=slow password=secret connection=c ";
		// The putfile of a missing local file and the getfile into a missing local directory fail
		// on the local side, each with timeout=1. The getfiles after each must still succeed on c.
		String output = run(slow + "action=open",
				slow + "action=putfile localfile=" + local.resolve("none.txt") + " remotefile=none.txt stoponerror=no timeout=1",
				slow + "action=getfile remotefile=slow.bin localfile=" + local.resolve("slow1.bin"),
				slow + "action=getfile remotefile=slow.bin localfile=" + local.resolve("no/slow.bin") + " stoponerror=no timeout=1",
				slow + "action=getfile remotefile=slow.bin localfile=" + local.resolve("slow2.bin"));
		assertHas(output, "putfile: {Succeeded=false, ReturnValue=false, ErrorCode=-1, ErrorText=java.io.FileNotFoundException",
				"getfile: {Succeeded=false, ReturnValue=false, ErrorCode=-1, ErrorText=java.io.FileNotFoundException");
		// each transfer outlives the failed tag's timeout before it, so that tag's watchdog must not drop the connection
		assertEquals(2, output.split("getfile: \\{Succeeded=true").length - 1);
	}

	@Test
	void renameAndRemove() throws Exception {
		Files.write(ftpHome.resolve("old.txt"), "x".getBytes());
		String output = run(ftp("action=open connection=c"),
				"ftp connection=c action=rename existing=old.txt new=new.txt",
				"ftp connection=c action=remove item=new.txt",
				"ftp connection=c action=remove item=new.txt stoponerror=no");
		// The second remove of the same name fails with 450, reported as a result.
		assertHas(output, "rename: {Succeeded=true", "remove: {Succeeded=true", "remove: {Succeeded=false, ReturnValue=450 450");
		assertFalse(Files.exists(ftpHome.resolve("old.txt")) || Files.exists(ftpHome.resolve("new.txt")));
	}

	@Test
	void existsfileTakesOnePlainFileAndExistsAnyMatch() throws Exception {
		// existsfile is true for the plain file and false for the directory; exists is true for
		// the directory e and false for a missing name.
		Files.createDirectories(ftpHome.resolve("e/dir"));
		Files.write(ftpHome.resolve("e/f.txt"), "x".getBytes());
		String output = run(ftp("action=open connection=c"),
				"ftp connection=c action=existsfile remotefile=e/f.txt",
				"ftp connection=c action=existsfile remotefile=e/dir",
				"ftp connection=c action=exists item=e",
				"ftp connection=c action=exists item=e/none");
		assertHas(output, "existsfile: {Succeeded=true, ReturnValue=true", "existsfile: {Succeeded=true, ReturnValue=false",
				"exists: {Succeeded=true, ReturnValue=true", "exists: {Succeeded=true, ReturnValue=false");
	}

	@Test
	void rawCommandsAndPassiveMode() throws Exception {
		Files.write(ftpHome.resolve("p.txt"), "x".getBytes());
		// Raw commands: accepted ones succeed, while BOGUS and allo give failed results under
		// stoponerror=no. The two listdir lines run in active and then passive mode.
		String output = run(ftp("action=open connection=c"),
				"ftp connection=c action=site parameter=\"ZONE\"",
				"ftp connection=c action=quote parameter=NOOP",
				"ftp connection=c action=quote parameter=29",
				"ftp connection=c action=quote parameter=BOGUS stoponerror=no",
				"ftp connection=c action=acct parameter=account",
				"ftp connection=c action=allo parameter=10 stoponerror=no",
				"ftp connection=c action=listdir directory=/ name=q passive=no",
				"ftp connection=c action=listdir directory=/ name=q passive=yes");
		assertHas(output, "site: {Succeeded=true, ReturnValue=200", "quote: {Succeeded=true, ReturnValue=200", "quote: {Succeeded=true, ReturnValue=215",
				"quote: {Succeeded=false, ReturnValue=502", "acct: {Succeeded=true, ReturnValue=202", "allo: {Succeeded=false, ReturnValue=502");
		// p.txt must appear in both listings, once per mode.
		assertEquals(2, output.split("\\[p.txt, /p.txt").length - 1);
	}

	@Test
	void debugPrintsTheProtocolWithoutThePassword() throws Exception {
		// With debug the protocol exchange is printed, with the password shown as asterisks.
		String output = run(ftp("action=open debug=yes"));
		assertHas(output, "USER tester", "PASS ********", "230 ");
		// The password itself must not appear anywhere in the output.
		assertFalse(output.contains("secret"));
	}
}
