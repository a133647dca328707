package com.rennelor.comm.platform.channel;

import com.rennelor.comm.platform.CommPlatform;
import com.rennelor.comm.platform.CommPlatformEvent;
import com.rennelor.comm.platform.util.PortListParser;
import com.rennelor.util.Tools;
import com.rennelor.util.net.SocketConnector;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Level 0: peers connect straight to each other. The daemon listens on the first free port of the
 * PORTS_PROPERTY list. A peer that connects reads this user's name, then sends "<its name> <mode>":
 * in SEND_MODE the peer writes on the socket, so it is this side's receive socket (the backup of
 * that user's UserSocks); in RECV_MODE it is this side's send socket (the active one); in
 * FILE_MODE it becomes the pending socket of the session whose direct channel to that user asked
 * for the file: each user may have opened the session itself, under an id of its own.
 */
public class DirectChannelDaemon extends AbstractChannelDaemon {

	public static String PORTS_PROPERTY = "rennelor.channels.direct.ports";

	public static String SEND_MODE = "SEND";
	public static String RECV_MODE = "RECV";
	public static String FILE_MODE = "FILE";

	/**
	 * Travels as plain text; the other messages of a direct channel are encrypted.
	 */
	public static String EXIT_MESSAGE = "DIRECT_EXIT";
	public static String PING = "DIRECT_PING";
	public static String PONG = "DIRECT_PONG";
	public static String FILE_SEND_REQUEST = "DIRECT_FILE_SEND_REQUEST";
	public static String RECEIVED_REPLY = "DIRECT_RECEIVED";

	/**
	 * How long connecting to one port of a peer, and reading its greeting, may take.
	 */
	static int CONNECT_TIMEOUT_MS = 3000;

	private ServerSocket serverSocket = null;
	private String incomingFolder = ".";

	public DirectChannelDaemon(CommPlatform platform) {
		super(platform);
		setLabel(platform.getUserName());
	}

	static int[] getPorts() {
		return PortListParser.parse(System.getProperty(PORTS_PROPERTY));
	}

	public UserSocks getUserSockets(String peerName) {
		return userSocks(peerName);
	}

	public void cleanUpUserSockets(String peerName) {
		dropUserSocks(peerName);
	}

	/**
	 * The peer's address as the relay server sees it, asked only while the relay daemon runs; null
	 * when it is not known.
	 */
	public String getAttribute(String peerName) {
		RelayChannelDaemon relay = (RelayChannelDaemon) getPlatform().getChannelManager().getDaemon("RelayChannelDaemon");
		if (relay == null)
			return null;
		String host = relay.queryRelay(peerName).getHost();
		return host == null || host.length() == 0 ? null : host;
	}

	/**
	 * Where inward files are kept: the working folder, as for a new session.
	 */
	public String getIncomingFolder() {
		return incomingFolder;
	}

	/**
	 * Tries each port of the list at ip until the daemon there greets as peerName, then sends this
	 * user's name and the mode. Returns null when none does.
	 */
	public Socket connectPeer(String peerName, String ip, String mode) {
		if (ip == null)
			return null;
		int[] ports = getPorts();
		for (int i = 0; i < ports.length; i++) {
			Socket s = null;
			try {
				s = SocketConnector.connect(ip, ports[i], CONNECT_TIMEOUT_MS);
				s.setSoTimeout(CONNECT_TIMEOUT_MS);
				String greeting = Tools.readLine(s.getInputStream());
				s.setSoTimeout(0);
				// another user's daemon, or this user's own
				if (!peerName.equalsIgnoreCase(greeting)) {
					s.close();
					continue;
				}
				PrintWriter out = new PrintWriter(s.getOutputStream(), true);
				out.println(getLabel() + " " + mode);
				return s;
			} catch (IOException e) {
				try {
					if (s != null)
						s.close();
				} catch (IOException e1) {
				}
			}
		}
		return null;
	}

	boolean initialize() {
		int[] ports = getPorts();
		for (int i = 0; i < ports.length && serverSocket == null; i++) {
			try {
				serverSocket = new ServerSocket(ports[i]);
			} catch (IOException e) {
				logger.info("direct port " + ports[i] + " is not free: " + e.getMessage());
			}
		}
		if (serverSocket == null)
			return false;
		logger.info("DirectChannelDaemon of " + getLabel() + " listens at port " + serverSocket.getLocalPort());
		fire(CommPlatformEvent.CommPlatformDirectDaemonStartedEvent);
		return true;
	}

	void processChannel() throws InterruptedException {
		acceptPeer(serverSocket);
	}

	void serve(Socket sock) {
		try {
			new PrintWriter(sock.getOutputStream(), true).println(getLabel());
			String[] hello = Tools.readLine(sock.getInputStream()).split(" ");
			String peerName = hello[0];
			String mode = hello[1];
			logger.info("direct socket from " + peerName + " in mode " + mode);
			if (mode.equalsIgnoreCase(SEND_MODE)) {
				getUserSockets(peerName).setBackupSock(sock);
			} else if (mode.equalsIgnoreCase(RECV_MODE)) {
				getUserSockets(peerName).claimActiveSock(sock, UserSocks.inboundDirection);
			} else if (mode.equalsIgnoreCase(FILE_MODE)) {
				getChannel(peerName).session.getSession().setPendingSocket(sock);
			} else {
				sock.close();
			}
		} catch (Exception e) {
			logger.info("dropping a direct socket: " + e);
			try {
				sock.close();
			} catch (IOException e1) {
			}
		}
	}

	public void handleRequest(String request) {
	}

	public Socket getSocket(String peerId) {
		return getUserSockets(peerId).getActiveSock();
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
		fire(CommPlatformEvent.CommPlatformDirectDaemonStoppedEvent);
	}

	void connect() throws InterruptedException {
	}

	void refreshStatus() {
	}

	public int getCheckInterval() {
		return CHECK_INTERVAL;
	}
}
