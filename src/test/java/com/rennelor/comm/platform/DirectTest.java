package com.rennelor.comm.platform;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.junit.After;
import org.junit.Test;

import com.rennelor.comm.platform.relay.RelayServerDispatcher;

/**
 * The direct channel between two users in processes of their own.
 */
public class DirectTest {
	PeerProcess server, a, b;

	@After
	public void stop() throws Exception {
		PeerProcess.stopAll(a, b, server);
	}

	/**
	 * A true p2p gives rennelor.disabled.channel.level -1, and false gives 1.
	 */
	static String[] options(int relayPort, String directPorts, boolean p2p) {
		return new String[] { "-Drennelor.channels.relay.uri=127.0.0.1", "-Drennelor.channels.relay.ports=" + relayPort,
				"-Drennelor.disabled.channel.level=" + (p2p ? -1 : 1), "-Drennelor.channels.direct.ports=" + directPorts };
	}

	@Test
	public void bothUsersStartingAtOnceEndOnOneDirectChannelForTextAndFiles() throws Exception {
		File dir = PeerProcess.tempDir("direct");
		int relayPort = PeerProcess.freePort();
		server = new PeerProcess(new File(dir, "server"), Arrays.asList("-DServerPort=" + relayPort),
				RelayServerDispatcher.class.getName(), "start");
		server.await("listening at", 20);
		// Both users get the same comma-separated list of two ports.
		String ports = PeerProcess.freePort() + "," + PeerProcess.freePort();
		a = PeerProcess.peer(dir, "user_a", "E", options(relayPort, ports, false));
		b = PeerProcess.peer(dir, "user_b", "E", options(relayPort, ports, false));
		// Neither call waits for the other, so the two calls cross; both sides must still report
		// the same direct channel 1.
		a.send("call user_b");
		b.send("call user_a");
		a.await("MAGICBOARDREADY direct 1 received", 30);
		b.await("MAGICBOARDREADY direct 1 received", 30);

		a.send("send über direct");
		b.await("msg pending to handle:über direct$", 10);
		b.await("MSG user_a über direct$", 10);
		b.send("send back direct");
		a.await("msg pending to handle:back direct$", 10);
		a.await("MSG user_b back direct$", 10);

		// 1048581 bytes, a length that is not a multiple of 1024.
		byte[] bytes = new byte[1024 * 1024 + 5];
		new Random(5).nextBytes(bytes);
		File f = new File(dir, "direct.bin");
		Files.write(f.toPath(), bytes);
		b.send("file " + f.getPath());
		a.await("MSG user_b RENNELOR_FILE RECEIVED direct.bin$", 30);
		assertTrue(b.saw("direct socket from user_a in mode FILE"));
		// The file lands under user_a, the working folder PeerProcess.peer gives that process.
		assertArrayEquals(bytes, Files.readAllBytes(new File(dir, "user_a/direct.bin").toPath()));
	}

	@Test
	public void withoutARelayTheDirectChannelFailsQuietlyAndTheSessionGoesOnOverP2P() throws Exception {
		File dir = PeerProcess.tempDir("nodirect");
		// freePort has closed its socket, so nothing listens on this relay port unless another
		// process takes it meanwhile.
		int closedPort = PeerProcess.freePort();
		String ports = PeerProcess.freePort() + "," + PeerProcess.freePort();
		a = PeerProcess.peer(dir, "user_a", "E", options(closedPort, ports, true));
		b = PeerProcess.peer(dir, "user_b", "E", options(closedPort, ports, true));
		// The session id is taken from alpha's CALLING line and then awaited in both users' OPEN
		// lines.
		String id = a.send("call user_b").await("CALLING (\\S+)", 10).group(1);
		a.await("OPEN " + id, 20);
		b.await("OPEN " + id, 20);
		assertTrue(a.saw("channel is set to p2pChannel"));
		a.send("send still here");
		b.await("MSG user_a still here$", 10);
		// Checked last, after text has already passed, so the failure must not have ended the
		// session.
		assertTrue(a.saw("DirectChannel: sendSock failed"));
	}
}
