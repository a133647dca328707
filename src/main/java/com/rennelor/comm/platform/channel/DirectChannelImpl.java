/*
 * Carries text messages to one peer over two sockets kept in the peer's UserSocks: the active
 * socket is written by WriterThread and the backup socket is read by ReaderThread.
 * initializeChannel reuses sockets the daemon already holds or opens them with openSocket, then
 * sets running and starts both threads, which share running and messageQueue. sendMessage2 encodes
 * a message and queues it. WriterThread sends one line at a time and waits for a reply line before
 * the next. ReaderThread answers pings, starts inbound file workers on file requests, acknowledges
 * other lines and passes them to the session. close stops both threads, closes the sockets and
 * drops the peer from the daemon.
 */
package com.rennelor.comm.platform.channel;

import com.rennelor.comm.platform.CommPlatform;
import com.rennelor.comm.platform.channel.exceptions.ChannelException;
import com.rennelor.comm.platform.files.DirectFileWorker;
import com.rennelor.comm.platform.files.FileTask;
import com.rennelor.comm.platform.session.MagicSessionImpl;
import com.rennelor.comm.platform.session.SessionMessage;
import com.rennelor.comm.platform.session.SessionMessageString;
import com.rennelor.util.Tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.LinkedList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DirectChannelImpl extends BaseChannel {
	static Log log = LogFactory.getLog(DirectChannelImpl.class);
	/**
	 * Set either by openSocket through storeSocket or directly in initializeChannel when UserSocks
	 * already holds a connected socket; null until then and after close.
	 */
	Socket sendSock, recvSock;
	BufferedReader sendReader, recvReader;
	/**
	 * The send pair writes messages and reads their replies; the receive pair reads messages and
	 * writes the acknowledgements back on the same socket.
	 */
	PrintWriter sendWriter, recvWriter;
	WriterThread writerThread;
	ReaderThread readerThread;

	/**
	 * Holds encoded lines waiting to be written, guarded by its own monitor. sendMessage2 appends,
	 * prependMessage pushes to the head, and WriterThread is the only consumer.
	 */
	LinkedList messageQueue;

	/**
	 * Read by both threads on every loop; set true only after the sockets are stored, and false by
	 * close so the loops exit.
	 */
	volatile boolean running;

	/**
	 * How long openSocket waits for the peer's sockets, in 100 ms steps.
	 */
	static int PEER_WAIT_STEPS = 100;

	public DirectChannelImpl(CommPlatform platform) {
		super(platform);
		running = false;
		messageQueue = new LinkedList();
	}

	/**
	 * Interrupting the threads ends a wait on messageQueue. running is cleared first so that a
	 * woken thread leaves its loop instead of waiting again. The daemon cleanup runs only if both
	 * socket closes return without an IOException.
	 */
	public void close() {
		running = false;
		if (writerThread != null) {
			writerThread.interrupt();
		}
		if (readerThread != null) {
			readerThread.interrupt();
		}

		try {
			if (sendSock != null) {
				sendSock.close();
				sendSock = null;
			}

			if (recvSock != null) {
				recvSock.close();
				recvSock = null;
			}

			//remove UserSocks for this remotename
			DirectChannelDaemon dcDaemon =
					(DirectChannelDaemon) getPlatform().getChannelManager().
					getDaemon("DirectChannelDaemon");
			dcDaemon.cleanUpUserSockets(getRemoteName());
			dcDaemon.removeChannel(getRemoteName());
		} catch (IOException ex) {
			ex.printStackTrace(System.err);
		}
	}

	/**
	 * True only when both the send and receive sockets exist and report connected; one side alone
	 * is not enough.
	 */
	public boolean isConnected() {
		if (sendSock != null && sendSock.isConnected() && recvSock != null &&
				recvSock.isConnected()) {
			return true;

		} else {
			return false;
		}

	}

	/**
	 * The line is queued as given, without encoding, so callers pass a line that is already
	 * encoded; WriterThread uses this to resend a packet at the head so order is kept.
	 */
	public void prependMessage(String msg) {
		synchronized (messageQueue) {
			messageQueue.addFirst(msg);
			messageQueue.notify();
		}
	}

	/**
	 * The queue holds encoded lines, so the message is encoded here before WriterThread sees it;
	 * notify wakes the writer if it is waiting on an empty queue.
	 */
	public void sendMessage2(String msg) {
		synchronized (messageQueue) {
			messageQueue.addLast(Tools.encryptString(msg));
			messageQueue.notify();
		}
	}

	public FileTask sendFile(File file) {
		return sendFile(getRemoteName(), file);
	}

	/**
	 * The worker is told this side is outbound when the peer's UserSocks direction equals
	 * OUTBOUND, which claimActiveSock records when openSocket connected the send socket itself.
	 */
	public FileTask sendFile(String remoteUser, File file) {
		MagicSessionImpl msession = session.getSession();

		UserSocks us = getUserSocks(remoteUser);
		String direction = us.getDirection();
		log.debug("peername:" + remoteUser + " direction:" + direction);

		DirectFileWorker dfw = new DirectFileWorker(file, localName, remoteUser,
				msession, (direction.equalsIgnoreCase(UserSocks.outboundDirection)));
		msession.addFileTransfer(dfw);

		return dfw;

	}

	/**
	 * Looks up the shared per-peer socket record held by the daemon; the same record is read and
	 * filled by openSocket and initializeChannel.
	 */
	public UserSocks getUserSocks(String remoteUser) {
		DirectChannelDaemon dcDaemon = (DirectChannelDaemon) getPlatform().getChannelManager().
				getDaemon("DirectChannelDaemon");
		return dcDaemon.getUserSockets(remoteUser);
	}

	/**
	 * Connects to the peer's daemon in the mode (SEND_MODE or RECV_MODE), records the socket in
	 * the peer's UserSocks and stores it as this channel's send or receive side. When both users
	 * start at once, only the one whose name sorts first connects: the other waits for its sockets
	 * first, so both end on the same pair.
	 */
	public synchronized Socket openSocket(String peerName, String ip,
																				String direction) {
		DirectChannelDaemon dcDaemon = (DirectChannelDaemon) getPlatform().getChannelManager().
				getDaemon("DirectChannelDaemon");
		UserSocks us = dcDaemon.getUserSockets(peerName);
		boolean send = direction.equalsIgnoreCase(DirectChannelDaemon.SEND_MODE);
		Socket sock = null;
		// The wait runs only when the local name sorts after the peer's, polling every 100 ms up
		// to PEER_WAIT_STEPS times, about 10 s at 100. Example: local "bob", peer "alice" gives
		// compareTo > 0, so bob waits for alice's socket.
		for (int i = 0; sock == null && localName.compareTo(peerName) > 0 && i < PEER_WAIT_STEPS; i++) {
			sock = send ? us.getActiveSock() : us.getBackupSock();
			if (sock == null) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException ex) {
					// An interrupt during the wait gives up without connecting and stores nothing.
					return null;
				}
			}
		}
		// Reached when the wait found nothing or was skipped because the local name sorts first; a
		// failed connect returns null and the channel keeps no socket for this side.
		if (sock == null) {
			sock = dcDaemon.connectPeer(peerName, ip, direction);
			if (sock == null) {
				return null;
			}
			// claimActiveSock marks the active socket OUTBOUND; setBackupSock leaves an existing
			// backup in place. In both cases this channel still stores the new socket.
			if (send) {
				us.claimActiveSock(sock, UserSocks.outboundDirection);
			} else {
				us.setBackupSock(sock);
			}
		}
		try {
			// The PrintWriter is created with autoflush, so each println is sent at once.
			storeSocket(direction, sock, new BufferedReader(new InputStreamReader(sock.getInputStream())),
					new PrintWriter(sock.getOutputStream(), true));
		} catch (IOException ex) {
			ex.printStackTrace(System.err);
			return null;
		}
		return sock;
	}

	public void initializeChannel() throws InterruptedException,ChannelException {
		log.info("inside initializeChannel of " + getType());
		DirectChannelDaemon dcDaemon = (DirectChannelDaemon) getPlatform().getChannelManager().
				getDaemon("DirectChannelDaemon");
		UserSocks userSoc = dcDaemon.getUserSockets(getRemoteName());
		// Registered before the sockets are opened; close later removes this entry with
		// removeChannel.
		dcDaemon.registerChannel(getRemoteName(), this);

		// The active socket is the one this side writes on, the backup the one it reads, so the
		// writer and the reader never share one connection.
		Socket sendconn = userSoc.getActiveSock();
		// A missing or unconnected active socket is opened anew, and openSocket stores it through
		// storeSocket. A failed open is only logged and the threads still start: the reader keeps
		// polling while recvReader is null, and the writer skips writing while sendWriter is null.
		if (sendconn == null || !sendconn.isConnected()) {
			sendconn = openSocket(getRemoteName(), getPeerIp(), DirectChannelDaemon.SEND_MODE);
			if (sendconn != null) {
				log.info("DirectChannel: sendSock created: " + sendconn);
			} else {
				log.info("DirectChannel: sendSock failed...");
			}
		} else {
			sendSock = sendconn;
			try {
				sendReader = new BufferedReader(new InputStreamReader(sendSock.
						getInputStream()));
				sendWriter = new PrintWriter(sendSock.getOutputStream(), true);
			} catch (IOException ex1) {
				ex1.printStackTrace(System.err);
			}
		}

		Socket recvconn = userSoc.getBackupSock();
		if (recvconn == null || !recvconn.isConnected()) {
			recvconn = openSocket(getRemoteName(), getPeerIp(),
					DirectChannelDaemon.RECV_MODE);
			if (recvconn != null) {
				log.info("DirectChannel: recvSock created: " + recvconn);
			} else {
				log.info("DirectChannel: recvSock failed...");
			}
		} else {
			recvSock = recvconn;
			try {
				recvReader = new BufferedReader(new InputStreamReader(recvSock.
						getInputStream()));
				recvWriter = new PrintWriter(recvSock.getOutputStream(), true);

			} catch (IOException ex1) {
				ex1.printStackTrace(System.err);
			}
		}

		// running must be true before the threads start, or both run loops would exit at once.
		running = true;
		writerThread = new WriterThread();
		writerThread.start();

		readerThread = new ReaderThread();
		readerThread.start();

		return;
	}

	private void storeSocket(String mode, Socket socket, BufferedReader reader,
													 PrintWriter writer) {
		// A mode that is neither SEND_MODE nor RECV_MODE stores nothing.
		if (mode.equalsIgnoreCase(DirectChannelDaemon.SEND_MODE)) {
			sendSock = socket;
			sendReader = reader;
			sendWriter = writer;
		} else if (mode.equalsIgnoreCase(DirectChannelDaemon.RECV_MODE)) {
			recvSock = socket;
			recvReader = reader;
			recvWriter = writer;

		}
	}

	public String getType() {
		return "direct";
	}

	public int getTypeId() {
		return 0;
	}

	void createBackupSocket() {
		//do nothing
	}

	void handleMessage(SessionMessage sm) {
	}

	public void cancelCall(String from) {
		//-- nothing for this channel
		return;
	}

	public void handleSessionMessage(SessionMessage sm) {
	}

	public String getPeerIp() {
		DirectChannelDaemon dcDaemon = (DirectChannelDaemon) getPlatform().getChannelManager().
				getDaemon("DirectChannelDaemon");
		String peerIp = dcDaemon.getAttribute(getRemoteName());
		log.info("PeerIP is " + peerIp);
		return peerIp;
	}

	//INNER CLASS
	public class ReaderThread extends Thread {
		/**
		 * Polls until the receive side exists, then handles one line per loop. A read error or end
		 * of stream leaves msg null and falls to the 10 ms sleep branch.
		 */
		public void run() {
			while (running) {
				String msg = null;
				if (recvReader == null) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException ex) {
					}
					continue;
				}
				try {
					msg = recvReader.readLine();
				} catch (IOException ex) {
					//ignore
				}
				if (msg != null && !msg.trim().equals("")) {
					// The exit line is compared before decoding, so the peer sends it as plain
					// text; it ends this thread without clearing running.
					if (msg.equalsIgnoreCase(DirectChannelDaemon.EXIT_MESSAGE)) {
						break;
					}

					DirectChannelDaemon dcDaemon = (DirectChannelDaemon) getPlatform().
							getChannelManager().
							getDaemon("DirectChannelDaemon");

					//decrypt the message
					String decrypted = Tools.decryptString(msg);

					log.info("get the message: " + msg);
					log.info(" in directchannelimpl run()....msg pending to handle:" +
							decrypted);

					// The pong goes back through the send queue. Ping and pong lines get no
					// acknowledgement on this socket and never reach the session.
					if (decrypted.equalsIgnoreCase(DirectChannelDaemon.PING)) {
						sendMessage2(DirectChannelDaemon.PONG);
						continue;

					}
					if (decrypted.equalsIgnoreCase(DirectChannelDaemon.PONG)) {
						continue;
					}

					MagicSessionImpl msession = session.getSession();

					//.........FILE_SEND_REQUEST
					if (decrypted.equalsIgnoreCase(
							DirectChannelDaemon.FILE_SEND_REQUEST)) {
						DirectFileWorker dFileWorker = new DirectFileWorker(
								dcDaemon.getIncomingFolder(), msession, true /* inward */);
						dFileWorker.setPeerName(getRemoteName());
						dFileWorker.start();

						//reply to the sender
						if (recvWriter != null) {
							recvWriter.println(DirectChannelDaemon.RECEIVED_REPLY);
							recvWriter.flush();
						}

						continue;
					}

					// mark this message as received
					if (recvWriter != null) {
						recvWriter.println(DirectChannelDaemon.RECEIVED_REPLY);
						recvWriter.flush();
					}

					SessionMessageString sessionMessage = new SessionMessageString();
					sessionMessage.setSender(getRemoteName());
					sessionMessage.setPayload(decrypted);
					try {
						msession.addIncomingMessage(sessionMessage);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				} else {
					try {
						sleep(10);
					} catch (InterruptedException ex1) {}
				}
			}
		}
	}

	public class WriterThread extends Thread {
		/**
		 * At most one message is in flight: each line is followed by a blocking read of one reply
		 * on the same socket before the next is taken.
		 */
		public void run() {
			while (running) {
				// Emptiness is checked again under the lock before waiting, so no notify is missed.
				// Wait returns on notify or interrupt, and close ends the wait for good.
				while (running && messageQueue.isEmpty()) {
					synchronized (messageQueue) {
						try {
							if (messageQueue.isEmpty())
								messageQueue.wait();

						} catch (InterruptedException ex) {}
					}
				}
				String nextPacket = null;
				synchronized (messageQueue) {
					try {
						// removeFirst throws on an empty queue, for example after close wakes the
						// thread; the exception leaves nextPacket null and the loop re-checks
						// running.
						nextPacket = (String) messageQueue.removeFirst();
					} catch (Exception ex1) {}
				}
				if (nextPacket == null) {
					continue;
				}

				if (sendWriter != null) {
					sendWriter.println(nextPacket);
					sendWriter.flush();
				}
				try {
					String whatsup = null;
					if (sendReader != null) {
						whatsup = sendReader.readLine();
					}

					// A null or blank reply counts as delivered. Any other line except
					// RECEIVED_REPLY puts the packet back at the head, so it is sent again before
					// newer messages.
					if (whatsup != null && !whatsup.trim().equals("") &&
							!whatsup.equalsIgnoreCase(
							DirectChannelDaemon.RECEIVED_REPLY)) {
						// invalid reason - should resend message again
						log.info("Direct is " + whatsup +
								", schedule to send the message again");
						prependMessage(nextPacket);
					}
				} catch (IOException e) {
					try {
						sleep(100);
					} catch (InterruptedException ex1) {}

					//try to send the message again
					int idx = nextPacket.indexOf(" ");
					if (idx > 0) {
						log.info("Failed to send " + e + " by direct channel, " +

								"schedule to send the message again:" + nextPacket);
						String encryMsg = nextPacket.substring(idx + 1);
						String msg = Tools.decryptString(encryMsg.trim());

						MagicSessionImpl magicSession = session.getSession();

						magicSession.sendMessage(msg);
					}
				}
			}

		}
	}

}
