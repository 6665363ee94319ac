package coldfusion.tagext.net.ftp;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.KeyPair;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.TransferRatePermission;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.config.keys.AuthorizedKeysAuthenticator;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;

import host.FtpPage;

/**
 * Starts a real FTP server (users tester and slow, the latter limited to 8 KB/s) and a real SFTP
 * server (password, or one of two keys in keys/) on 127.0.0.1, and runs pages through the start.
 */
abstract class PageTestBase {

	/**
	 * Static, so one directory serves all tests of a class, matching the servers started once.
	 */
	@TempDir
	static Path temp;
	/**
	 * ftpHome and sftpHome are the servers' roots; local holds page files, keys and download
	 * targets.
	 */
	static Path ftpHome, sftpHome, local;
	static int ftpPort;
	static FtpServer ftpServer;
	static SshServer sshServer;

	@BeforeAll
	static void startServers() throws Exception {
		ftpHome = Files.createDirectory(temp.resolve("ftp-home"));
		sftpHome = Files.createDirectory(temp.resolve("sftp-home"));
		local = Files.createDirectory(temp.resolve("local"));
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		// Binding port 0 finds a free port, which is released and then handed to the listener.
		try (ServerSocket socket = new ServerSocket(0)) {
			listener.setPort(ftpPort = socket.getLocalPort());
		}
		factory.addListener("default", listener.createListener());
		// The factory has no properties file set; the user manager holds the two users saved
		// below.
		UserManager users = new PropertiesUserManagerFactory().createUserManager();
		users.save(ftpUser("tester", List.of(new WritePermission())));
		// slow may transfer at most 8192 bytes per second each way and gets no write permission,
		// so tests use it for slow reads.
		users.save(ftpUser("slow", List.of(new TransferRatePermission(8192, 8192))));
		factory.setUserManager(users);
		ftpServer = factory.createServer();
		ftpServer.start();

		Path keys = Files.createDirectories(local.resolve("keys"));
		JSch jsch = new JSch();
		// Two RSA keys: id without a passphrase and idphrase protected by phrase; both public keys
		// are appended to the one authorized_keys file.
		for (String passphrase : new String[] { "", "phrase" }) {
			KeyPair key = KeyPair.genKeyPair(jsch, KeyPair.RSA, 2048);
			key.writePrivateKey(keys.resolve("id" + passphrase).toString(), passphrase.isEmpty() ? null : passphrase.getBytes());
			ByteArrayOutputStream line = new ByteArrayOutputStream();
			key.writePublicKey(line, "test");
			Files.write(keys.resolve("authorized_keys"), line.toByteArray(), java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND);
		}
		sshServer = SshServer.setUpDefaultServer();
		sshServer.setHost("127.0.0.1");
		// Port 0 lets the server pick; sftp() reads the bound port back.
		sshServer.setPort(0);
		sshServer.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
		// Password login succeeds only for tester with secret.
		sshServer.setPasswordAuthenticator((user, password, session) -> "tester".equals(user) && "secret".equals(password));
		sshServer.setPublickeyAuthenticator(new AuthorizedKeysAuthenticator(keys.resolve("authorized_keys")));
		sshServer.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
		// SFTP paths resolve inside sftpHome, so / on the server is that directory.
		sshServer.setFileSystemFactory(new VirtualFileSystemFactory(sftpHome));
		sshServer.start();
	}

	private static BaseUser ftpUser(String name, List<org.apache.ftpserver.ftplet.Authority> authorities) {
		BaseUser user = new BaseUser();
		user.setName(name);
		user.setPassword("secret");
		user.setHomeDirectory(ftpHome.toString());
		user.setAuthorities(authorities);
		return user;
	}

	@AfterAll
	static void stopServers() throws Exception {
		ftpServer.stop();
		sshServer.stop(true);
	}

	/**
	 * An ftp line with the FTP server and user tester.
	 */
	static String ftp(String attributes) {
		// The caller's attributes follow the defaults, and a repeated name keeps its last value in
		// FtpPage; password=wrong thus overrides secret.
		return "ftp server=127.0.0.1 port=" + ftpPort + " username=tester password=secret " + attributes;
	}

	/**
	 * A secure ftp line with the SFTP server and user tester; a key or password follows.
	 */
	static String sftp(String attributes) {
		// No password here: each caller adds a password or a key.
		return "ftp secure=yes server=127.0.0.1 port=" + sshServer.getPort() + " username=tester " + attributes;
	}

	static void assertHas(String output, String... parts) {
		for (String part : parts)
			assertTrue(output.contains(part), "missing: " + part);
	}

	/**
	 * Runs the lines as a page through the start and gives what it printed.
	 */
	static String run(String... lines) throws Exception {
		// The page file lands in local, one line per argument.
		Path page = Files.createTempFile(local, "page", ".txt");
		Files.write(page, Arrays.asList(lines));
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Output is captured as UTF-8 so non-ASCII names compare intact; the finally block
		// restores the old stream even if main throws.
		System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
		try {
			FtpPage.main(new String[] { page.toString() });
		} finally {
			System.setOut(out);
		}
		String output = printed.toString(StandardCharsets.UTF_8);
		// Echoed to the real output so a test run still shows the page.
		out.print(output);
		return output;
	}
}
