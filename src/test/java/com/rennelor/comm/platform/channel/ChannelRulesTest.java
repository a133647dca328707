/*
 * Tests channel rules: which daemon levels ChannelManager brings up for a user's mode, the list
 * helpers in BaseChannel, the channel at level 3, a retried P2P reconnect, and the relay daemon's
 * counter and send queue. The tests set system properties before creating the objects that are
 * expected to apply them, so the order of setProperty calls and constructor calls matters.
 */
package com.rennelor.comm.platform.channel;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

import org.junit.Test;

import com.rennelor.comm.platform.CommPlatform;
import com.rennelor.comm.platform.CommPlatformEvent;
import com.rennelor.comm.platform.PeerProcess;
import com.rennelor.util.ActionRouter;
import com.rennelor.util.Tools;

public class ChannelRulesTest {

	/**
	 * Collects every platform event code. It is synchronized because events arrive from daemon
	 * threads.
	 */
	static final List<Integer> events = Collections.synchronizedList(new ArrayList<Integer>());

	/**
	 * Polls up to 200 times at 50 ms, about 10 seconds, then fails and shows the events seen so
	 * far.
	 */
	private static void awaitBooted() throws InterruptedException {
		for (int i = 0; i < 200 && !events.contains(CommPlatformEvent.CommPlatformBootedEvent); i++)
			Thread.sleep(50);
		assertTrue(events.toString(), events.contains(CommPlatformEvent.CommPlatformBootedEvent));
	}

	@Test
	public void modesChooseTheDaemonLevels() throws Exception {
		// A fresh folder keeps P2P address files from other runs or tests out of this one.
		System.setProperty("org.p2psockets.dir", Files.createTempDirectory("p2p").toString());
		int free;
		// Binding port 0 yields a port that was free a moment ago; the socket is then released so
		// the direct daemon can take that port.
		try (ServerSocket s = new ServerSocket(0)) {
			free = s.getLocalPort();
		}
		System.setProperty(DirectChannelDaemon.PORTS_PROPERTY, String.valueOf(free));
		CommPlatform.setCommPlatformListener(events::add);
		CommPlatform platform = CommPlatform.createCommPlatform("user_x", null);

		// "E" enables 0..2; an unknown action keeps the mode; level 2 (relay) is disabled
		ActionRouter.route("user_x", "E");
		ActionRouter.route("user_x", "X");
		System.setProperty("rennelor.disabled.channel.level", "2");
		// The mode and the disabled level are both set before this call, and the assertions below
		// expect create to have applied them.
		ChannelManager cm = ChannelManager.create(platform);
		try {
			assertEquals(0, cm.getMinLevel());
			assertEquals(2, cm.getMaxLevel());
			assertEquals(2, cm.getDisabledLevel());
			assertNotNull(cm.getDaemon("DirectChannelDaemon"));
			assertNotNull(cm.getDaemon("P2PChannelDaemon"));
			// Level 2 falls inside the enabled range 0..2, yet its daemon is absent because that
			// level is disabled.
			assertNull(cm.getDaemon("RelayChannelDaemon"));
			awaitBooted();
		} finally {
			// Stopping the daemons in finally frees the port for the second create, even when an
			// assertion fails.
			cm.stopDaemons();
		}

		// "P" resets to level 1 only
		System.clearProperty("rennelor.disabled.channel.level");
		// Cleared so that awaitBooted waits for a new boot event instead of passing on the one
		// from the first create.
		events.clear();
		ActionRouter.route("user_x", "P");
		cm = ChannelManager.create(platform);
		try {
			assertEquals(1, cm.getMinLevel());
			assertEquals(1, cm.getMaxLevel());
			// -1 means no level is disabled once the property has been cleared.
			assertEquals(-1, cm.getDisabledLevel());
			assertNull(cm.getDaemon("DirectChannelDaemon"));
			assertNotNull(cm.getDaemon("P2PChannelDaemon"));
			awaitBooted();
		} finally {
			cm.stopDaemons();
		}
	}

	@Test
	public void joinAndParseList() {
		// join trims each element, so "a " and " b" become "a,b".
		assertEquals("a,b", BaseChannel.join(Arrays.asList("a ", " b")));
		assertEquals("a", BaseChannel.join(Arrays.asList("a")));
		assertEquals("", BaseChannel.join(Collections.emptyList()));
		// parseList drops duplicates and sorts, turning "b,a,b" into [a, b]. Copying the result to
		// a list makes the assertion check the order as well.
		assertEquals(new ArrayList<>(Arrays.asList("a", "b")), new ArrayList<>(BaseChannel.parseList("b,a,b")));
		// Empty input yields a set holding one empty string, not an empty set.
		assertEquals(new TreeSet<>(Arrays.asList("")), BaseChannel.parseList(""));
	}

	@Test
	public void skypeChannelAtLevelThree() {
		BaseChannel ch = new ChannelManager().createChannelAt(3, null);
		assertTrue(ch instanceof SkypeChannel);
		assertEquals("Skype", ch.getType());
		assertEquals(3, ch.getTypeId());
		assertTrue(ch.isConnected());
		// This channel sends no files; sendFile returns null.
		assertNull(ch.sendFile(new java.io.File("x")));
	}

	@Test
	public void aFailedReconnectIsTriedAgainAtTheNextHealthCheck() throws Exception {
		// a plain file where the P2P folder should be: the daemon cannot publish its address
		File notAFolder = File.createTempFile("p2p", "");
		System.setProperty("org.p2psockets.dir", notAFolder.getPath());
		P2PChannelDaemon daemon = new P2PChannelDaemon(CommPlatform.createCommPlatform("user_h", null));
		// The daemon is marked active so that the health check acts on it.
		daemon.markActive();
		AbstractChannelDaemon.HealthCheckTask check = daemon.new HealthCheckTask(daemon);
		// The first run cannot publish the daemon's address, so the daemon stays disconnected.
		check.run();
		assertFalse(daemon.isConnected());
		System.setProperty("org.p2psockets.dir", Files.createTempDirectory("p2p").toString());
		// The same task instance runs again after the folder is fixed, which shows that a failed
		// attempt does not stop later tries.
		check.run();
		assertTrue(daemon.isConnected());
		daemon.cleanup();
	}

	@Test
	public void relayDaemonCountsUsersKeepsItsQueueAndLeavesRepliesToTheSendThread() throws Exception {
		System.setProperty(RelayChannelDaemon.uriKey, "127.0.0.1");
		System.setProperty(RelayChannelDaemon.portsKey, String.valueOf(PeerProcess.freePort()));
		final RelayChannelDaemon relay = new RelayChannelDaemon(null, "user_r");

		// quiet, so the users really meet at the counter
		org.apache.log4j.Logger.getLogger(AbstractChannelDaemon.class).setLevel(org.apache.log4j.Level.WARN);
		// Four threads each make 50000 calls, so the count must be exactly 200000; a lost update
		// between threads would leave it lower.
		Thread[] users = new Thread[4];
		for (int i = 0; i < users.length; i++) {
			users[i] = new Thread() {
				public void run() {
					for (int j = 0; j < 50000; j++)
						relay.incRefCount();
				}
			};
			users[i].start();
		}
		for (Thread t : users)
			t.join();
		assertEquals(200000, relay.refCounter.intValue());

		// no relay server listens: what is queued waits for one
		relay.startThreads();
		relay.enqueueSend("user_p hello");
		// Gives the send thread time to try the missing server; the message must still be queued
		// afterwards.
		Thread.sleep(300);

		// a ping is answered through the queue, not by waiting for the relay's reply
		relay.sendWriter = new PrintWriter(new StringWriter());
		// Nothing ever writes to this pipe, so a read of a relay reply from it would block. The
		// worker finishing within 2 s shows that processChannel does not wait for one.
		relay.sendReader = new BufferedReader(new InputStreamReader(new PipedInputStream(new PipedOutputStream())));
		relay.addReceived("user_p " + Tools.encryptString(RelayChannelDaemon.pingTag));
		Thread worker = new Thread(relay::processChannel);
		worker.start();
		worker.join(2000);
		assertFalse(worker.isAlive());
		// The pong is queued behind the earlier message, and both are still waiting in sendQueue.
		assertEquals(Arrays.asList("user_p hello", "user_p " + Tools.encryptString(RelayChannelDaemon.pongTag)),
				new ArrayList<Object>(relay.sendQueue));
	}
}
