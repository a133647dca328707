/*
 * Runs the relay server as a child process on three ports in this order: the users' port, a port
 * this JVM holds busy, and a last free port. It boots user_a and user_b in mode E against the
 * users' port, with disabled level 1 and a direct port each. The tests check the server's
 * listening lines and its stats, stop and usage answers; a relayed session carrying UTF-8 text and
 * a file with an accented name; queryRelay and shutdown from a CommPlatform in this JVM; and the
 * raw line protocol over plain sockets. The server and both users live for the whole class.
 */
package com.rennelor.comm.platform;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.rennelor.comm.platform.channel.RelayChannelDaemon;
import com.rennelor.comm.platform.relay.RelayServerDispatcher;
import com.rennelor.comm.platform.util.ConnectionInfo;

/**
 * The relay server program, and the relay channel of two users whose direct daemons cannot reach
 * each other and whose P2P level is off.
 */
public class RelayTest {
	static File dir;
	/**
	 * port is the one users connect to, taken is held by busy while the server starts, and port2
	 * is last in the server's list.
	 */
	static int port, port2, taken;
	static PeerProcess server, a, b;

	static String[] user(int directPort) {
		return new String[] { "-Drennelor.channels.relay.uri=127.0.0.1", "-Drennelor.channels.relay.ports=" + port,
				"-Drennelor.disabled.channel.level=1", "-Drennelor.channels.direct.ports=" + directPort };
	}

	/**
	 * The server runs in a charset other than the UTF-8 its users write file headers in.
	 */
	static PeerProcess dispatcher(String name, String... args) throws Exception {
		// ServerPort lists port, taken and port2 in that order, and every dispatcher run,
		// including stats and stop, gets the same list.
		return new PeerProcess(new File(dir, name), Arrays.asList("-DServerPort=" + port + "," + taken + "," + port2,
				"-DListenAddress=127.0.0.1", "-Dfile.encoding=ISO-8859-1"), RelayServerDispatcher.class.getName(), args);
	}

	@BeforeClass
	public static void start() throws Exception {
		dir = PeerProcess.tempDir("relay");
		port = PeerProcess.freePort();
		port2 = PeerProcess.freePort();
		ServerSocket busy = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		taken = busy.getLocalPort();
		server = dispatcher("server", "start");
		// The server has reached the last port before busy is released, so it has already met
		// taken while busy was still bound.
		server.await("listening at /127.0.0.1:" + port2, 20);
		busy.close();
		a = PeerProcess.peer(dir, "user_a", "E", user(PeerProcess.freePort()));
		b = PeerProcess.peer(dir, "user_b", "E", user(PeerProcess.freePort()));
	}

	@AfterClass
	public static void stop() throws Exception {
		PeerProcess.stopAll(a, b, server);
	}

	static PeerProcess stats() throws Exception {
		PeerProcess stats = dispatcher("stats", "stats");
		// Returns once the file receivers count is printed; saw sees only the lines printed up to
		// then.
		stats.await("# of file receivers registered: \\d+", 20);
		return stats;
	}

	@Test
	public void serverListensOnEachFreePortAndAnswersStatsStopAndUsage() throws Exception {
		assertTrue(server.saw("listening at /127.0.0.1:" + port + " "));
		// The server logs that it is skipping the busy port rather than failing to start.
		assertTrue(server.saw("Ignoring the address already in use: /127.0.0.1 port:" + taken));
		PeerProcess stats = stats();
		assertTrue(stats.saw("Connected clients: \\d"));
		// The name must be followed by a space or the line end, so a longer name starting with
		// user_a does not match.
		assertTrue(stats.saw(" user_a( |$)"));
		assertTrue(stats.saw("# of transfering files: 0"));
		dispatcher("stop", "stop").await("instance is stopped successfully", 20);
		// A dispatcher run with no argument prints the usage line.
		dispatcher("usage").await("RennelorRelayServerDispatcher <start\\|stop\\|stats>", 20);
	}

	@Test
	public void sessionOverTheRelayCarriesTextBothWaysAndAFile() throws Exception {
		// Both users call each other with the same given id RELAYED, and the session must come up
		// on RelayChannel.
		a.send("call user_b RELAYED");
		b.send("call user_a RELAYED");
		a.await("OPEN RELAYED MS_STATUS_ESTABLISHED", 30);
		b.await("OPEN RELAYED MS_STATUS_ESTABLISHED", 30);
		assertTrue(a.saw("channel is set to RelayChannel"));
		a.send("send grüße über relay");
		b.await("MSG user_a grüße über relay$", 10);
		b.send("send und zurück");
		a.await("MSG user_b und zurück$", 10);

		byte[] bytes = new byte[2 * 1024 * 1024 + 3];
		new Random(3).nextBytes(bytes);
		// The é in the name must survive the users' UTF-8 file headers passing through a server
		// that runs in ISO-8859-1.
		File f = new File(dir, "relayed-é.bin");
		Files.write(f.toPath(), bytes);
		a.send("file " + f.getPath());
		b.await("MSG user_a RENNELOR_FILE RECEIVED relayed-é.bin$", 30);
		a.await("MSG user_b RENNELOR_FILE SENT relayed-é.bin$", 10);
		// The file lands in user_b's working folder.
		assertArrayEquals(bytes, Files.readAllBytes(new File(dir, "user_b/relayed-é.bin").toPath()));
	}

	@Test
	public void queryRelayGivesThePeersAddressAndShutdownQuitsTheRelay() throws Exception {
		// These settings give the CommPlatform in this JVM the same setup as the child users.
		// System properties stay set for the rest of this JVM.
		System.setProperty(RelayChannelDaemon.uriKey, "127.0.0.1");
		System.setProperty(RelayChannelDaemon.portsKey, String.valueOf(port));
		System.setProperty("rennelor.disabled.channel.level", "1");
		System.setProperty("rennelor.channels.direct.ports", String.valueOf(PeerProcess.freePort()));
		CommPlatform q = CommPlatform.createCommPlatform("user_q", null);
		q.boot("E");
		RelayChannelDaemon relay = (RelayChannelDaemon) q.getChannelManager().getDaemon("RelayChannelDaemon");
		ConnectionInfo info = relay.queryRelay("user_a");
		assertEquals("127.0.0.1", info.getHost());
		assertTrue(info.toString().matches("127.0.0.1:\\d+"));
		assertEquals("", relay.queryRelay("user_nobody").getHost());

		// user_q appears in the stats while booted and is gone after its shutdown.
		assertTrue(stats().saw(" user_q( |$)"));
		q.shutdown();
		assertFalse(stats().saw(" user_q( |$)"));
	}

	@Test
	public void serverAnswersEveryLineAndDeliversToTheNamedUser() throws Exception {
		// Registers one user twice over plain sockets, once as SENDER and once as RECEIVER.
		Socket sender = register("user_raw", "SENDER");
		Socket receiver = register("user_raw", "RECEIVER");
		PrintWriter out = new PrintWriter(sender.getOutputStream(), true);
		BufferedReader replies = new BufferedReader(new InputStreamReader(sender.getInputStream()));
		// junkTag gets receivedTag, and a line for an unknown user gets a blank reply. A line
		// naming user_raw itself comes out on the RECEIVER socket as the sender's name plus
		// everything from the first space.
		out.println(RelayChannelDaemon.junkTag);
		assertEquals(RelayChannelDaemon.receivedTag, replies.readLine());
		out.println("user_nobody payload");
		assertEquals("", replies.readLine());
		out.println("user_raw to myself");
		assertEquals(RelayChannelDaemon.receivedTag, replies.readLine());
		assertEquals("user_raw to myself", new BufferedReader(new InputStreamReader(receiver.getInputStream())).readLine());
		out.println(RelayChannelDaemon.quitTag);
		// quitTag gets no reply, and the server closes the socket, so readLine returns null;
		// user_raw must also be gone from the stats.
		assertEquals(null, replies.readLine());
		assertFalse(stats().saw(" user_raw( |$)"));
	}

	/**
	 * The server first sends DISPATCHER_ID and one more line, which is read and ignored. The
	 * client then sends daemonId, protocolVersion, "OP", the user and the role, and must get
	 * receivedTag back before the socket is used.
	 */
	static Socket register(String user, String role) throws Exception {
		Socket s = new Socket("127.0.0.1", port);
		BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
		assertEquals(RelayServerDispatcher.DISPATCHER_ID, in.readLine());
		in.readLine();
		PrintWriter out = new PrintWriter(s.getOutputStream(), true);
		out.println(RelayChannelDaemon.daemonId);
		out.println(RelayChannelDaemon.protocolVersion);
		out.println("OP");
		out.println(user);
		out.println(role);
		assertEquals(RelayChannelDaemon.receivedTag, in.readLine());
		return s;
	}
}
