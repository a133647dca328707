/*
 * Boots a CommPlatform in mode P three times in one JVM, with a new listener and a new event list
 * each round. Each round the listener must have seen exactly 203, 204, 201, 10 in that order, and
 * a P2P socket must reach the user's daemon. After shutdown, 202 must have been seen and the
 * daemon's address must no longer resolve.
 */
package com.rennelor.comm.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.p2psockets.P2PSocket;

import com.rennelor.comm.platform.channel.P2PChannelDaemon;

public class BootTest {

	@Test
	public void bootPStartsTheP2PDaemonThenTellsBootedEveryTimeAndShutdownStopsIt() throws Exception {
		PeerProcess.tempDir("boot");
		for (int i = 0; i < 3; i++) {
			final List<Integer> events = new ArrayList<Integer>();
			CommPlatform.setCommPlatformListener(new CommPlatformListener() {
				public void onCommPlatformEvent(int eventCode) {
					synchronized (events) {
						events.add(eventCode);
						events.notifyAll();
					}
				}
			});
			CommPlatform platform = CommPlatform.createCommPlatform("user_boot" + i, null);
			platform.boot("P");
			synchronized (events) {
				// Waits at most 10 s, waking every 100 ms, for code 10; if it never arrives, the
				// equality check below fails.
				for (long end = System.currentTimeMillis() + 10000; !events.contains(10) && System.currentTimeMillis() < end;)
					events.wait(100);
				assertEquals(Arrays.asList(203, 204, 201, 10), events);
			}
			new P2PSocket(P2PChannelDaemon.addressOf("user_boot" + i), P2PChannelDaemon.port).close();

			platform.shutdown();
			assertTrue(events.contains(202));
			try {
				new P2PSocket(P2PChannelDaemon.addressOf("user_boot" + i), P2PChannelDaemon.port);
				// Only an UnknownHostException passes; any other exception errors the test.
				fail("the daemon still serves");
			} catch (UnknownHostException e) {
			}
		}
	}
}
