/*
 * Plays a direct-channel peer with two raw sockets against a booted platform: the first socket
 * carries lines to the platform and the second receives lines from it. The test checks the
 * encrypted ping/pong exchange, that an exit message ends the channel's reader thread, and that
 * closing the channel drops the user's active socket and closes the peer's connection.
 */
package com.rennelor.comm.platform.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;

import org.junit.Test;

import com.rennelor.comm.platform.CommPlatform;
import com.rennelor.util.Tools;

/**
 * A direct channel against a peer played by raw sockets.
 */
public class DirectChannelRulesTest {

	/**
	 * Retries the connect up to about 100 times at 100 ms each while the daemon is not yet
	 * listening. It then expects the daemon's user name as the first line and answers with the
	 * hello line.
	 */
	static Socket connect(int port, String hello) throws Exception {
		Socket s = null;
		for (int i = 0; s == null; i++) {
			try {
				s = new Socket("127.0.0.1", port);
			} catch (java.net.ConnectException e) {
				if (i > 100)
					throw e;
				Thread.sleep(100);
			}
		}
		// Limits each later read to 10 s, so a missing reply fails the test instead of hanging it.
		s.setSoTimeout(10000);
		assertEquals("user_z", new BufferedReader(new InputStreamReader(s.getInputStream())).readLine());
		new PrintWriter(s.getOutputStream(), true).println(hello);
		return s;
	}

	@Test
	public void pingIsAnsweredExitEndsTheReaderAndCloseDropsTheSockets() throws Exception {
		int port = com.rennelor.comm.platform.PeerProcess.freePort();
		System.setProperty(DirectChannelDaemon.PORTS_PROPERTY, String.valueOf(port));
		System.setProperty(RelayChannelDaemon.uriKey, "127.0.0.1");
		System.setProperty(RelayChannelDaemon.portsKey, String.valueOf(port + 1));
		// Level 1 is disabled, so booting with "E" brings up the other levels but not the P2P
		// daemon.
		System.setProperty("rennelor.disabled.channel.level", "1");
		CommPlatform z = CommPlatform.createCommPlatform("user_z", null);
		z.boot("E");
		// the raw peer writes on the first socket and reads the second
		Socket toZ = connect(port, "user_raw " + DirectChannelDaemon.SEND_MODE);
		Socket fromZ = connect(port, "user_raw " + DirectChannelDaemon.RECV_MODE);
		DirectChannelDaemon daemon = (DirectChannelDaemon) z.getChannelManager().getDaemon("DirectChannelDaemon");
		UserSocks socks = daemon.getUserSockets("user_raw");
		// Waits up to 5 s for the daemon to register both sockets for the user.
		for (int i = 0; i < 100 && (socks.getActiveSock() == null || socks.getBackupSock() == null); i++)
			Thread.sleep(50);

		DirectChannelImpl channel = (DirectChannelImpl) z.getChannelManager().createChannelAt(0, null);
		channel.start2("user_raw", "user_z");
		assertTrue(channel.isConnected());
		PrintWriter out = new PrintWriter(toZ.getOutputStream(), true);
		BufferedReader in = new BufferedReader(new InputStreamReader(fromZ.getInputStream()));
		// The ping goes out encrypted, and the pong line is decrypted before it is compared.
		out.println(Tools.encryptString(DirectChannelDaemon.PING));
		assertEquals(DirectChannelDaemon.PONG, Tools.decryptString(in.readLine()));
		// The peer acknowledges the pong on its receiving socket.
		new PrintWriter(fromZ.getOutputStream(), true).println(DirectChannelDaemon.RECEIVED_REPLY);

		out.println(DirectChannelDaemon.EXIT_MESSAGE);
		channel.readerThread.join(5000);
		assertFalse(channel.readerThread.isAlive());

		// the writer has nothing left to send when the channel closes
		for (int i = 0; i < 100 && channel.writerThread.getState() != Thread.State.WAITING; i++)
			Thread.sleep(50);
		channel.close();
		channel.writerThread.join(5000);
		assertFalse(channel.writerThread.isAlive());
		assertNull(daemon.getUserSockets("user_raw").getActiveSock());
		// A read returning -1 means the platform side has closed this connection.
		assertEquals(-1, toZ.getInputStream().read());
	}
}
