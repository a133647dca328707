package com.rennelor.comm.platform.channel;

import com.rennelor.comm.platform.CommPlatform;
import com.rennelor.comm.platform.CommPlatformEvent;
import com.rennelor.comm.platform.CommPlatformPeerStatusListener;
import com.rennelor.comm.platform.files.FileTransfer;
import com.rennelor.comm.platform.session.MagicCall;
import com.rennelor.comm.platform.session.MagicSessionImpl;
import com.rennelor.comm.platform.session.MagicSessionListener;
import com.rennelor.comm.platform.session.SipConstants;
import com.rennelor.comm.platform.util.Base64;
import com.rennelor.util.Tools;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.Socket;

import org.p2psockets.P2PNetwork;
import org.p2psockets.P2PServerSocket;
import org.p2psockets.P2PSocket;

/**
 * Level 1: signs this user in to the P2P network and serves a P2P server socket at the user's P2P
 * address. Every incoming socket is greeted with "<daemonName> <daemonVersion> <user>" and then
 * answers the line "INVITE <caller> <tag> <sessionId> [<peers> <base64 desc>]" that
 * P2PChannel.handshake writes: with peers and description it is a new call, without them a further
 * connection of a known session. The tag fileTag brings a file of a session instead.
 */
public class P2PChannelDaemon extends AbstractChannelDaemon {

	// keys into system properties, copied there by CommPlatform
	public static String tcpPortKey = "rennelor.channels.p2p.tcp.port";
	public static String httpPortKey = "rennelor.channels.p2p.http.port";
	public static String rendezvousUriKey = "rennelor.channels.p2p.rendezvous.uri";
	public static String relayUriKey = "rennelor.channels.p2p.relay.uri";
	public static String peerNameKey = "rennelor.channels.p2p.peername";
	public static String jxtaHomeKey = "rennelor.channels.p2p.jxta.home";
	public static String multicastKey = "rennelor.channels.p2p.multicast";
	public static String configModeKey = "rennelor.channels.p2p.configmode";
	public static String advertisementExpirationKey = "rennelor.channels.p2p.advertisement.expiration";

	public static String daemonName = "RENNELOR.SKYSEA.P2P_DAEMON";
	public static String daemonVersion = "1.0";
	public static String sendTag = "P2PSEND";
	public static String recvTag = "P2PRECV";
	public static String fileTag = "P2PFILE";

	/**
	 * Every user's daemon serves this P2P port at its own address.
	 */
	public static int port = 99;

	private P2PServerSocket serverSocket = null;

	public P2PChannelDaemon(CommPlatform platform) {
		super(platform);
		setLabel(platform.getUserName());
	}

	/**
	 * The P2P address of a user's daemon.
	 */
	public static String addressOf(String userName) {
		return "www.rennelor." + userName;
	}

	/**
	 * The entry of one remote user and session, keyed "<user>:<sessionId>".
	 */
	public UserSocks getUserSocks(String key) {
		return userSocks(key);
	}

	public void cleanUpUserSocks(String key) {
		dropUserSocks(key);
	}

	/**
	 * A new P2P socket to the peer's daemon, or null when the peer is not on the network.
	 */
	public Socket getSocket(String peerId) {
		try {
			return new P2PSocket(addressOf(peerId), port);
		} catch (IOException e) {
			logger.info("no P2P socket to " + peerId + ": " + e.getMessage());
			return null;
		}
	}

	boolean initialize() {
		fire(CommPlatformEvent.CommPlatformConnectingRendezvousEvent);
		try {
			P2PNetwork.autoSigninRennelorGobalPeerGroup(getLabel(), "renneLorMagicBoardApp", "renneLorGlobalPeerGroup");
			fire(CommPlatformEvent.CommPlatformConnectedRendezvousEvent);
			serverSocket = new P2PServerSocket(addressOf(getLabel()), port);
		} catch (Exception e) {
			logger.info("P2PChannelDaemon failed to start: " + e);
			fire(CommPlatformEvent.CommPlatformFailedConnectedRendezvousEvent);
			return false;
		}
		fire(CommPlatformEvent.CommPlatformP2PDaemonStartedEvent);
		return true;
	}

	void processChannel() throws InterruptedException {
		acceptPeer(serverSocket);
	}

	void serve(Socket sock) {
		try {
			PrintWriter out = new PrintWriter(sock.getOutputStream(), true);
			out.println(daemonName + " " + daemonVersion + " " + getLabel());
			String[] invite = Tools.readLine(sock.getInputStream()).split(" ");
			String caller = invite[1];
			String sessionId = invite[3];
			String key = caller + ":" + sessionId;
			logger.info("P2P socket from " + caller + " with tag " + invite[2] + " for session " + sessionId);
			if (invite[2].equals(fileTag)) {
				MagicSessionImpl session = getPlatform().getSessionManager().getSession(sessionId);
				session.setPendingSocket(sock);
				FileTransfer ft = new FileTransfer(null, getLabel(), caller, session, false);
				ft.setPlatform(getPlatform());
				ft.start();
				return;
			}
			if (invite.length < 6) {
				getUserSocks(key).setBackupSock(sock);
				out.println(SipConstants.ok);
				return;
			}
			MagicCall call = new MagicCall(caller, BaseChannel.parseList(invite[4]), Base64.decodeString(invite[5]));
			call.setSessionID(sessionId);
			MagicSessionListener listener = getPlatform().getSessionManager().getSessionListener();
			if (listener != null)
				listener.onIncomingCall(call);
			String status = call.getStatus();
			if (status.equals(MagicCall.TimedOut)) {
				out.println(status);
				sock.close();
				return;
			}
			out.println(MagicCall.Ringing);
			if (!status.equals(MagicCall.Ringing) && !status.equals(MagicCall.Accepted)) {
				out.println(status);
				sock.close();
				return;
			}
			out.println(MagicCall.Accepted);
			getUserSocks(key).claimActiveSock(sock, UserSocks.inboundDirection);
			getPlatform().getSessionManager().startSessionAsync(getLabel(), call, false, caller, sessionId);
			out.println(SipConstants.ok);
		} catch (Exception e) {
			logger.info("dropping a P2P socket: " + e);
			try {
				sock.close();
			} catch (IOException e1) {
			}
		}
	}

	/**
	 * Tells the platform's peer status listener whether the peer's daemon answers.
	 */
	public void handleRequest(String peerName) {
		String status = CommPlatformPeerStatusListener.PeerStatusChangeMessageOffline;
		Socket sock = getSocket(peerName);
		if (sock != null) {
			try {
				sock.setSoTimeout(5000);
				String greeting = Tools.readLine(sock.getInputStream());
				if (greeting != null && greeting.startsWith(daemonName))
					status = CommPlatformPeerStatusListener.PeerStatusChangeMessageOnline;
				sock.close();
			} catch (IOException e) {
			}
		}
		getPlatform().getPeerStatusListener().onPeerStatusChange(status + " " + peerName);
	}

	public boolean isConnected() {
		return serverSocket != null && !serverSocket.isClosed();
	}

	void cleanup() {
		try {
			if (serverSocket != null)
				serverSocket.close();
		} catch (IOException e) {
		}
		fire(CommPlatformEvent.CommPlatformP2PDaemonStoppedEvent);
	}

	void connect() throws InterruptedException {
	}

	void refreshStatus() {
	}

	public int getCheckInterval() {
		return CHECK_INTERVAL;
	}
}
