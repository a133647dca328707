/*
 * Boots user_alpha, user_beta and user_gamma as TestPeer processes in mode P on one P2P network,
 * and drives calls mostly from alpha. Tests send TestPeer commands and await CALLING, INCOMING,
 * CALLSTATUS, OPEN, MSG and CLOSED lines that carry the session id. The three processes live for
 * the whole class, so state a test leaves behind carries into later tests. For example, the reject
 * test sets beta back to "answer ring". The last test runs a P2P server socket in this JVM under
 * the name user_mute.
 */
package com.rennelor.comm.platform;

import static org.junit.Assert.assertFalse;

import java.io.File;
import java.io.IOException;
import java.net.Socket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.p2psockets.P2PServerSocket;

import com.rennelor.comm.platform.channel.P2PChannelDaemon;

/**
 * Calls and sessions over the P2P channel between users in processes of their own.
 */
public class P2PCallTest {
	static File dir;
	static PeerProcess alpha, beta, gamma;

	@BeforeClass
	public static void boot() throws Exception {
		dir = PeerProcess.tempDir("p2pcall");
		alpha = PeerProcess.peer(dir, "user_alpha", "P");
		beta = PeerProcess.peer(dir, "user_beta", "P");
		gamma = PeerProcess.peer(dir, "user_gamma", "P");
	}

	@AfterClass
	public static void stop() throws Exception {
		PeerProcess.stopAll(alpha, beta, gamma);
	}

	/**
	 * peers is a comma-separated list. Returns the id as soon as alpha reports the session
	 * established, without waiting for the peers' side.
	 */
	static String open(String peers) throws Exception {
		String id = alpha.send("call " + peers).await("CALLING (\\S+)", 10).group(1);
		alpha.await("OPEN " + id + " MS_STATUS_ESTABLISHED", 20);
		return id;
	}

	@Test
	public void callOpensOneSessionOnBothSidesCarriesTextInOrderAndCloses() throws Exception {
		String id = alpha.send("call user_beta").await("CALLING (\\S+)", 10).group(1);
		// Beta sees the caller, the member list with the caller first, the description and the
		// same id.
		beta.await("INCOMING user_alpha \\[user_alpha, user_beta\\] desc of user_alpha " + id, 10);
		alpha.await("CALLSTATUS user_beta 180 MAGIC_CALL_RINGING", 10);
		alpha.await("OPEN " + id + " MS_STATUS_ESTABLISHED", 20);
		beta.await("OPEN " + id + " MS_STATUS_ESTABLISHED", 20);

		// Non-ASCII text checks the UTF-8 path end to end. The three lines must arrive in sending
		// order, because each await searches after the previous match.
		alpha.send("send héllo ✓ 1").send("send two").send("send three");
		beta.await("MSG user_alpha héllo ✓ 1$", 10);
		beta.await("MSG user_alpha two$", 10);
		beta.await("MSG user_alpha three$", 10);
		beta.send("send zurück");
		alpha.await("MSG user_beta zurück$", 10);

		// the peer leaves: the host's session closes
		beta.send("close").await("CLOSED " + id, 10);
		alpha.await("CLOSED " + id, 10);
	}

	@Test
	public void sessionKeepsAGivenIdAndTheHostsCloseReachesThePeersHandlers() throws Exception {
		// A third word fixes the session id, and both sides must open under that id.
		alpha.send("call user_beta SID-GIVEN");
		alpha.await("OPEN SID-GIVEN MS_STATUS_ESTABLISHED", 20);
		beta.await("OPEN SID-GIVEN MS_STATUS_ESTABLISHED", 20);
		alpha.send("close").await("CLOSED SID-GIVEN", 10);
		// The host's close reaches beta as the message MAGICBOARDQUIT; beta then closes its own
		// side.
		beta.await("MSG user_alpha MAGICBOARDQUIT", 10);
		beta.send("close");
	}

	@Test
	public void rejectedOrUnreachableCallsCloseTheCallersSession() throws Exception {
		// DONE answer confirms the mode is set before alpha calls.
		beta.send("answer reject").await("DONE answer", 5);
		String id = alpha.send("call user_beta").await("CALLING (\\S+)", 10).group(1);
		beta.await("INCOMING user_alpha .* " + id, 10);
		alpha.await("CALLSTATUS user_beta MAGIC_CALL_REJECTED", 10);
		alpha.await("CLOSED " + id, 10);
		beta.send("answer ring").await("DONE answer", 5);
		// beta's answer mode is restored above, so later tests are rung normally.
		assertFalse(beta.saw("OPEN " + id));

		// No daemon exists for user_nobody, so the session closes without ever opening.
		id = alpha.send("call user_nobody").await("CALLING (\\S+)", 10).group(1);
		alpha.await("CLOSED " + id, 20);
		assertFalse(alpha.saw("OPEN " + id));
	}

	@Test
	public void cancelAndTimeoutEndTheCallersSession() throws Exception {
		String id = open("user_beta");
		// Each case opens a fresh session, because cancel and timeout each close the current one.
		alpha.send("cancel").await("CLOSED " + id, 10);
		id = open("user_beta");
		alpha.send("timeout").await("CLOSED " + id, 10);
	}

	@Test
	public void hostRelaysBetweenPeersAndAddsAndRemovesPeers() throws Exception {
		// Two peers in one call. Beta's text reaches gamma and gamma's reaches beta, each shown
		// under the sender's name, and gamma first gets RENNELOR_PEER_JOINED from alpha.
		String id = open("user_beta,user_gamma");
		beta.await("OPEN " + id, 20);
		gamma.await("OPEN " + id, 20);
		gamma.await("MSG user_alpha RENNELOR_PEER_JOINED", 10);
		beta.send("send from beta to all");
		gamma.await("MSG user_beta from beta to all$", 10);
		gamma.send("send from gamma to all");
		beta.await("MSG user_gamma from gamma to all$", 10);

		id = open("user_beta");
		// Adding a user to a running session rings gamma with the grown member list under the same
		// id; removing gamma closes its side.
		alpha.send("add user_gamma");
		gamma.await("INCOMING user_alpha \\[user_alpha, user_beta, user_gamma\\] .* " + id, 10);
		gamma.await("OPEN " + id, 20);
		alpha.send("remove user_gamma");
		gamma.await("CLOSED " + id, 10);
		alpha.send("close");
	}

	@Test
	public void peerStatusTellsWhetherTheUsersDaemonAnswers() throws Exception {
		alpha.send("status user_beta").await("PEERSTATUS CP_PSCM_ONLINE user_beta", 10);
		alpha.send("status user_nobody").await("PEERSTATUS CP_PSCM_OFFLINE user_nobody", 10);
	}

	@Test
	public void aPeerThatClosesOrResetsTheHandshakeFailsTheCall() throws Exception {
		for (final boolean reset : new boolean[] { false, true }) {
			// Listens at user_mute's daemon address in this JVM and closes every accepted socket
			// at once.
			final P2PServerSocket mute = new P2PServerSocket(P2PChannelDaemon.addressOf("user_mute"), P2PChannelDaemon.port);
			new Thread() {
				public void run() {
					try {
						while (true) {
							Socket s = mute.accept();
							if (reset)
								s.setSoLinger(true, 0);
							s.close();
						}
					} catch (IOException e) {
					}
				}
			}.start();
			String id = alpha.send("call user_mute").await("CALLING (\\S+)", 10).group(1);
			alpha.await("CLOSED " + id, 20);
			// In both rounds, no channel may be set for user_mute.
			assertFalse(alpha.saw("for user_mute:channel is set to"));
			// Closing the server socket makes accept throw, which ends the thread's loop before
			// the next round listens at the same address.
			mute.close();
		}
	}
}
