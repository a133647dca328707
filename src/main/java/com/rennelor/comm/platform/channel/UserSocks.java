/*
 * Keeps one peer's socket state: the active socket, the backup socket, a direction string and an
 * optional thread to interrupt. The socket getters and setters synchronize on the instance, and
 * setActiveSock, setBackupSock and claimActiveSock fill a slot only while it is empty. The first
 * socket stored in a slot is kept, and later ones are ignored until closeActiveSock clears the
 * active slot. isConnected looks only at the active socket.
 */
package com.rennelor.comm.platform.channel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.Socket;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UserSocks {
	static Log log = LogFactory.getLog(UserSocks.class);

	/**
	 * Values stored in direction: OUTBOUND marks an active socket this side connected, which
	 * DirectChannelImpl.sendFile checks.
	 */
	public static String inboundDirection = "INBOUND";
	public static String outboundDirection = "OUTBOUND";

	String userId;

	private Socket activeSock;

	private Socket backupSock;

	String direction;

	/**
	 * Interrupted by interruptChannelThread; stays null unless setChannelThread is called, in
	 * which case the interrupt does nothing.
	 */
	Thread channelThread = null;

	//buffer
	BufferedReader reader;
	PrintWriter writer;

	public void setChannelThread(Thread channelThread) {
		this.channelThread = channelThread;
	}

	public void interruptChannelThread() {
		if (channelThread != null) {
			channelThread.interrupt();
			log.info("UserSocks.interruptThread() called.....channelThread is " +
					channelThread);
		}
	}

	public boolean isConnected() {
		if (activeSock != null && activeSock.isConnected()) {
			return true;
		} else {
			return false;
		}
	}

	public UserSocks() {
	}

	public UserSocks(String _userId) {
		this();
		userId = _userId;
		activeSock = null;
	}

	public UserSocks(String userId, Socket activeSock) {
		this(userId);
		this.activeSock = activeSock;
	}

	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append("UserSocks: id is ").append(userId).append(" activeSock is:").
				append(activeSock).
				append(" backupSock is:").append(backupSock);
		return buf.toString();
	}

	public synchronized Socket getActiveSock() {
		return activeSock;
	}

	public synchronized Socket getBackupSock() {
		return backupSock;
	}

	/**
	 * Does not set direction, unlike claimActiveSock, so direction stays at whatever value it had.
	 */
	public synchronized void setActiveSock(Socket _sock) {
		if (this.activeSock == null) {
			activeSock = _sock;
		}
	}

	public synchronized void setBackupSock(Socket _sock) {
		if (this.backupSock == null) {
			backupSock = _sock;
		}
	}

	/**
	 * Sets the socket and its direction together under the lock and returns false, changing
	 * nothing, when an active socket is already present.
	 */
	public synchronized boolean claimActiveSock(Socket _sock, String direction) {
		if (activeSock == null) {
			activeSock = _sock;
			this.direction = direction;
			return true;
		} else {
			return false;
		}
	}

	public synchronized void setDirection(String direction) {
		this.direction = direction;
	}

	public String getDirection() {
		return (direction);
	}

	public void handleDirection(String tag, BufferedReader reader,
															PrintWriter writer) {
		if (tag.equalsIgnoreCase(P2PChannelDaemon.recvTag)
				|| tag.equalsIgnoreCase(P2PChannelDaemon.sendTag)) {
		}
	}

	/**
	 * The slot is cleared only when close returns normally; an IOException leaves activeSock set.
	 */
	public void closeActiveSock() {
		try {
			if (activeSock != null) {
				activeSock.close();
			}
			activeSock = null;
		} catch (IOException e1) {
			//ignore
		}
	}

}
