/*
 * Peer-to-peer channel that reaches a remote user through the P2PChannelDaemon registered with the
 * platform's channel manager. initializeChannel registers the channel, then a helper thread makes
 * up to three handshake attempts on a socket the daemon supplies. The first socket for a
 * user-and-session key becomes the active socket and a later one becomes the backup. The caller
 * waits in 100 ms steps until the shared UserSocks for that key is connected, or throws
 * ChannelException once the helper records a failure. Lines read from the backup socket reach
 * handleMessage, where a switch request promotes the backup and starts a new backup handshake, and
 * other lines go to the session.
 */
package com.rennelor.comm.platform.channel;

import com.rennelor.comm.platform.CommPlatform;
import com.rennelor.comm.platform.files.BaseFileWorker;
import com.rennelor.comm.platform.files.FileTransfer;
import com.rennelor.comm.platform.channel.exceptions.ChannelException;
import com.rennelor.comm.platform.session.MagicCall;
import com.rennelor.comm.platform.session.MagicSessionImpl;
import com.rennelor.comm.platform.session.MagicSessionListener;
import com.rennelor.comm.platform.session.SessionMessage;
import com.rennelor.comm.platform.session.SessionMessageString;
import com.rennelor.comm.platform.session.SipConstants;
import com.rennelor.comm.platform.session.exceptions.MagicCallException;
import com.rennelor.comm.platform.util.Base64;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.SocketException;
import java.util.LinkedList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class P2PChannel extends BaseChannel {
	static Log log = LogFactory.getLog(P2PChannel.class);

	/**
	 * Outgoing queue filled by sendMessage2, which wakes one waiter under the list's lock.
	 */
	LinkedList messages;
	boolean ready = false;
	/**
	 * Writer of the socket in the latest handshake; once it is set, cancelCall sends the reason to
	 * the peer instead of storing it.
	 */
	PrintWriter tmpWriter = null;
	/**
	 * Written by initializeChannel's helper thread and polled by the waiting caller, hence
	 * volatile.
	 */
	protected volatile boolean initFailed = false;
	volatile String failReason = null;
	/**
	 * Set by cancelCall while no handshake writer exists; the next handshake on a connected socket
	 * then cancels and throws.
	 */
	boolean callCancelled = false;
	String cancelReason = null;

	public P2PChannel(CommPlatform platform) {
		super(platform);
		messages = new LinkedList();
	}

	/**
	 * closed is set first, which stops the maintainer and the helper's retry loop. The per-user
	 * key is built exactly as in initializeChannel, remote name, colon, session id, e.g.
	 * "peer:42", so the same socket group is cleaned up.
	 */
	public void close() {
		log.info("P2PChannel is going to be closed..." + this);
		ready = false;
		closed = true;
		try {
			if (activeSocket != null) {
				activeSocket.close();
				activeSocket = null;
			}
			if (backupSocket != null) {
				backupSocket.close();
				backupSocket = null;
			}
		} catch (IOException e) {
			e.printStackTrace(System.err);
		}

		String chHalfId = getRemoteName() + ":" + session.getSession().getSessionID();

		getDaemon().cleanUpUserSocks(chHalfId);
		getDaemon().removeChannel(getRemoteName());

	}

	P2PChannelDaemon getDaemon() {
		return ((P2PChannelDaemon) getPlatform().getChannelManager().getDaemon("P2PChannelDaemon"));
	}

	public boolean isConnected() {
		if (activeSocket == null || activeSocket.isConnected() == false)
			return false;
		else
			return true;
	}

	public BaseFileWorker sendFile(File file) {
		return sendFile(getRemoteName(), file);
	}

	/**
	 * Builds a FileTransfer from the local name to peerName on this channel's session and
	 * registers it with that session before returning it.
	 */
	public BaseFileWorker sendFile(String peerName, File file) {
		MagicSessionImpl session = this.session.getSession();
		FileTransfer transfer = new FileTransfer(file, localName, peerName, session, true);
		transfer.setPlatform(getPlatform());
		session.addFileTransfer(transfer);
		return transfer;

	}

	public UserSocks getUserSocket(String key) {
		return getDaemon().getUserSocks(key);
	}

	/**
	 * Only queues the message; the thread waiting on messages must take it off.
	 */
	public void sendMessage2(String message) {
		synchronized (messages) {
			messages.addLast(message);
			messages.notify();
		}
	}

	/**
	 * Line protocol. First it reads a greeting "<daemonName> <version> <peerId>". Then it writes
	 * an invite line. On outgoing calls it reads a ringing or timed-out line, then an accepted
	 * line. Both directions then read an ok line. Any mismatch, a closed stream or a read or write
	 * failure returns null. If the daemon has no
	 * connected socket, the socket is returned without a handshake.
	 */
	public synchronized Socket handshake(String peerid, String tag, boolean outgoing) throws InterruptedException, MagicCallException {
		P2PChannelDaemon daemon = (P2PChannelDaemon) getPlatform().getChannelManager().getDaemon("P2PChannelDaemon");
		Socket p2pSock = null;
		String response = null;
		BufferedReader in = null;
		String openMessage = null;
		p2pSock = daemon.getSocket(peerid);
		log.info("p2p socket is returned:" + p2pSock);
		if (p2pSock != null && p2pSock.isConnected()) {
			try {
				// Replays a cancel requested before any handshake writer existed, then throws
				// Cancelled, which initializeChannel's helper records as the failure reason.
				if (callCancelled) {
					log.info("call is cancelled....");
					cancelCall(cancelReason);
					throw new MagicCallException(MagicCall.Cancelled);
				}
				log.info("Starting handshaking with " + p2pSock);
				in = new BufferedReader(new InputStreamReader(p2pSock.getInputStream()));
				// Autoflush is on, so each println goes out at once; kept in tmpWriter so
				// cancelCall can reach the peer during the handshake.
				final PrintWriter out = new PrintWriter(p2pSock.getOutputStream(), true);
				tmpWriter = out;
				response = in.readLine();
				if (response == null)
					return null;
				// Greeting tokens are the daemon name, matched against P2PChannelDaemon.daemonName
				// ignoring case, a version that is only logged, and a peer id that must equal
				// peerid ignoring case; extra tokens are ignored.
				String tokens[] = response.split(" ");
				if (tokens.length < 3) {
					log.info("Handshake values less than expected!");
					return null;
				}
				String p2pChannelName = tokens[0];
				if (p2pChannelName == null || p2pChannelName.equalsIgnoreCase(P2PChannelDaemon.daemonName) == false)
					return null;
				String peerVersion = tokens[1];
				log.info("Peer P2PChannelDaemon version:" + peerVersion);
				log.info("My P2PChannelDaemon Version: " + P2PChannelDaemon.daemonVersion);
				String greetedPeerId = tokens[2];
				log.info("Getting the peerid as " + greetedPeerId);
				if (greetedPeerId == null || greetedPeerId.equalsIgnoreCase(peerid) == false)
					return null;
				String myId = daemon.getLabel();
				// get MagicSessionImpl's sessionID
				MagicSessionImpl magicSession = session.getSession();
				String sessionId = magicSession.getSessionID();
				MagicCall initiatorCall = magicSession.getCall();
				log.info("Sessionid:" + sessionId);
				// With myId "a", tag "u" and session "7" this gives "<invite> a u 7".
				openMessage = SipConstants.invite + " " + myId + " " + tag + " " + sessionId;
				// Only an outgoing call that asked for it appends the comma-joined peer ids and
				// the Base64.encodeObject form of the call's description.
				if (sendDescription && outgoing) {
					openMessage += " " + join(peerIds);
					openMessage += " " + Base64.encodeObject(initiatorCall.getDesc());
				}
				out.println(openMessage);
				out.flush();
				if (outgoing) {
					response = in.readLine();
					log.debug("response is........." + response);
					if (response == null)
						return null;

					MagicSessionListener listener = magicSession.getSessionListener();
					// Matching is by substring: a reply containing Ringing is reported and reading
					// continues, TimedOut is reported and thrown, and any other reply returns null
					// without a listener callback.
					if (response.indexOf(MagicCall.Ringing) >= 0) {
						// send the ringing message out to session for status update

						if (listener != null)
							listener.onCallStatus(sessionId, peerid, MagicCall.Ringing);

					} else if (response.indexOf(MagicCall.TimedOut) >= 0) {

						if (listener != null)
							listener.onCallStatus(sessionId, peerid, MagicCall.TimedOut);
						throw new MagicCallException(MagicCall.TimedOut);

					} else {
						return null;
					}

					response = in.readLine();
					log.debug("response is........." + response);
					if (response == null)
						return null;

					// A second reply without Accepted, such as a rejection, goes to the listener
					// and is thrown with the reply text as its description.
					if (response.indexOf(MagicCall.Accepted) < 0) {
						if (listener != null)
							listener.onCallStatus(sessionId, peerid, response);

						throw new MagicCallException(response);
					}
				}

			} catch (IOException e) {
				// A read or write failure ends the handshake without a socket.
				e.printStackTrace();
				return null;
			}
			log.info("Handshaking with P2PChannelDaemon finished...");

			try {
				// Both directions end by reading an ok line, compared ignoring case; a null line
				// fails the comparison and returns null.
				response = in.readLine();
				log.debug("here............read in:" + response);

				if (!SipConstants.ok.equalsIgnoreCase(response))
					return null;
			} catch (IOException e) {
				e.printStackTrace(System.err);
				return null;
			}
			log.info("established p2pSock:" + p2pSock);
		}

		try {

			// Keep-alive is set on whatever socket is returned, including one returned without a
			// handshake; a failure to set it is ignored.
			if (p2pSock != null) {
				p2pSock.setKeepAlive(true);

			}
		} catch (SocketException se) {

		}
		return p2pSock;

	}
	
	
	public void initializeChannel() throws InterruptedException, ChannelException {
		log.info("inside initializeChannel of " + getType());
		// establish a main connection to the peer
		P2PChannelDaemon daemon = (P2PChannelDaemon) getPlatform().getChannelManager().getDaemon("P2PChannelDaemon");

		// With no daemon the method returns at once, leaving the channel not ready and with no
		// sockets.
		if (daemon == null) {
			log.warn("daemon is null...");
			return;
		}

		daemon.registerChannel(getRemoteName(), this);

		// The session id is part of the key, so channels to one peer in different sessions get
		// separate socket groups.
		String chHalfId = getRemoteName() + ":" + session.getSession().getSessionID();
		final UserSocks userSocks = daemon.getUserSocks(chHalfId);
		userSocks.setChannelThread(mainThread);

		// start the thread which helps to setup the main and backup connection
		new Thread() {
			public void run() {
				Socket p2pSock = null;
				int tryCount = 0;
				while (p2pSock == null && closed == false) {
					// At most three handshakes, with tryCount 0, 1 and 2; on the fourth pass the
					// start fails with ConnectFail. A null socket or an interrupt uses up an
					// attempt, while a MagicCallException ends the thread at once with its
					// description as the reason.
					if (tryCount++ < 3) {
						try {

							// outgoing is true only while the group has no connected socket, so
							// the first channel for a key runs the full call exchange and a later
							// one only greets, invites and waits for ok.
							p2pSock = handshake(getRemoteName(), P2PChannelDaemon.sendTag, userSocks.isConnected() == false);

						} catch (InterruptedException ie) {
							log.debug("establishing sendsock interrupted......." + ie);
						} catch (MagicCallException mce) {
							// set the close flag
							initFailed = true;
							failReason = mce.getDesc();
							return;
						}

						if (p2pSock != null) {
							log.info("P2PChannel: p2psocket created: " + p2pSock);
						} else {
							if (closed == false) {
								log.info("P2PChannel: sendSock creation failed... will loop again");
							} else {
								log.info("P2PChannel: sendSock creation failed... since it's closed already, return from the loop");
								return;
							}
						}

					} else {
						initFailed = true;
						failReason = MagicCall.ConnectFail;
						return;
					}

				}
				if (closed)
					return;
				// The first socket for the key becomes the active socket of this channel and of
				// the group, and waiters on the group are woken; otherwise it becomes this
				// channel's backup, which the maintainer thread reads.
				if (userSocks.isConnected() == false) {
					activeSocket = p2pSock;
					userSocks.setActiveSock(p2pSock);

					synchronized (userSocks) {
						userSocks.notifyAll();
					}


				} else {
					log.info("setting backupSock to " + p2pSock);
					setBackupSocket(p2pSock);

					userSocks.setBackupSock(p2pSock);
					log.info("channel is " + daemon.getChannel(remoteName));
				}
			}
		}.start();

		// wait until the userSocks is initialized
		while (userSocks.isConnected() == false && closed == false) {
			if (initFailed) {
				close(); // cleanup the resources...
				throw new ChannelException(failReason);
			} else {
				Thread.sleep(100);
			}
		}

		// Only empty slots are filled from the group: if the group was already connected the loop
		// above ends at once, and the channel uses the group's sockets until the helper's
		// handshake sets its own backup.
		if (activeSocket == null)
			activeSocket = userSocks.getActiveSock();
		if (backupSocket == null)
			backupSocket = userSocks.getBackupSock();
		log.info("P2PChannel: activeSock:" + activeSocket);
		log.info("P2PChannel: backupSock:" + backupSocket);

		ready = true;
	}

	public String getType() {
		return "p2p";

	}

	public int getTypeId() {
		return 1;

	}

	public void handleSessionMessage(SessionMessage message) {

	}

	/**
	 * Only when no backup exists, runs a non-outgoing handshake tagged SWITCHBACKUPSOCKET; a null
	 * result clears the reader and writer through setBackupSocket, and interrupts or call
	 * exceptions leave the backup empty.
	 */
	void createBackupSocket() {
		try {
			if (backupSocket == null) {
				setBackupSocket(handshake(remoteName, "SWITCHBACKUPSOCKET", false));
			}
		} catch (InterruptedException ie) {

			log.info("in p2pchannel creating backup socket failed:" + ie);
		} catch (MagicCallException e) {

			// here we don't need to do anything.

		}

	}

	void handleMessage(SessionMessage message) {
		// Non-string messages are dropped.
		if (message instanceof SessionMessageString == false) {

			return;
		}
		String msg = (String) message.getPayload();
		// That marker line is dropped before reaching the session.
		if (msg.equals("MS_HLTHCHK_KEEPALIVE"))
			return;
		MagicSessionImpl magicSession = session.getSession();
		// On a switch request from the peer, the backup becomes active and the backup slot and its
		// streams are cleared. The session endpoint is then closed, the session's send and receive
		// threads for this peer are interrupted, and a new backup handshake is attempted.
		if (msg.equals("SWITCHBACKUPSOCKET")) {

			activeSocket = backupSocket;
			setBackupSocket(null);
			session.close();

			log.debug("interrupting session.recvThread.....");

			magicSession.interruptPeerReceiveThread(getRemoteName()); // interrupt the receive thread

			log.debug("interrupting session.sendThread.....");
			magicSession.interruptPeerSendThread(getRemoteName()); // interrupt the send thread

			log.info("SwitchBackupSockString message received: activeSock changed to " + activeSocket);

			log.info("Will wait for another backupSock to be established from the other end...");
			createBackupSocket();
		} else {
			magicSession.addIncomingMessage(message);
		}

	}

	/**
	 * With a handshake writer the reason is sent to the peer as one line; otherwise it is stored
	 * for the next handshake to replay.
	 */
	public void cancelCall(String reason) {
		log.debug("in P2PChannelImpl.cancelCall().." + reason);
		// send this message through...
		if (tmpWriter != null) {
			tmpWriter.println(reason);
			tmpWriter.flush();
		} else {
			log.debug("tmpWriter is null...setting callCancelled to true...");
			callCancelled = true;
			cancelReason = reason;
		}

	}
}
