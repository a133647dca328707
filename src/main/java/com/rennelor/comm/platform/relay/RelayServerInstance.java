package com.rennelor.comm.platform.relay;

import com.rennelor.comm.platform.channel.RelayChannelDaemon;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * One registered user of the relay server. Each line the user writes on its SENDER socket is
 * "<peer> <payload>" and goes to that peer's RECEIVER socket as "<user> <payload>". Every line is
 * answered with RelayChannelDaemon.receivedTag, the junkTag probe too; a line that reaches nobody
 * gets a blank answer, which the user does not send again. quitTag ends the instance.
 */
public class RelayServerInstance extends Thread {
	static Log log = LogFactory.getLog(RelayServerInstance.class);

	RelayServerDispatcher dispatcher;
	String sessionName;
	/**
	 * The user's SENDER socket, which this instance reads.
	 */
	Socket recvSocket = null;
	/**
	 * The user's RECEIVER socket, which other instances write to.
	 */
	Socket sendSocket = null;
	PrintWriter sendWriter = null;
	volatile boolean running = false;

	public RelayServerInstance(RelayServerDispatcher dispatcher) {
		super("RelayServerInstance");
		this.dispatcher = dispatcher;
	}

	public void setSessionName(String name) {
		sessionName = name;
	}

	public void startRunning() {
		running = true;
	}

	public synchronized void setRecvSocket(Socket sock) {
		recvSocket = sock;
		notifyAll();
	}

	/**
	 * The user acknowledges each delivered line with receivedTag on this socket; those are read
	 * and dropped.
	 */
	public synchronized void setSendSocket(final Socket sock) throws IOException {
		sendSocket = sock;
		sendWriter = new PrintWriter(sock.getOutputStream(), true);
		new Thread("RelayServerInstanceAcks") {
			public void run() {
				try {
					BufferedReader acks = new BufferedReader(new InputStreamReader(sock.getInputStream()));
					while (acks.readLine() != null) {
					}
				} catch (IOException e) {
				}
			}
		}.start();
	}

	Socket getRecvSocket() {
		return recvSocket;
	}

	public boolean isConnected() {
		return recvSocket != null && !recvSocket.isClosed() && sendSocket != null && !sendSocket.isClosed();
	}

	synchronized boolean deliver(String line) {
		if (sendWriter == null)
			return false;
		sendWriter.println(line);
		return !sendWriter.checkError();
	}

	public void run() {
		try {
			Socket sock;
			synchronized (this) {
				while (running && recvSocket == null)
					wait();
				sock = recvSocket;
			}
			BufferedReader in = new BufferedReader(new InputStreamReader(sock.getInputStream()));
			PrintWriter reply = new PrintWriter(sock.getOutputStream(), true);
			String line;
			while (running && (line = in.readLine()) != null) {
				if (line.equalsIgnoreCase(RelayChannelDaemon.quitTag)) {
					log.info(sessionName + " quits");
					break;
				}
				boolean delivered = line.equalsIgnoreCase(RelayChannelDaemon.junkTag);
				int space = line.indexOf(' ');
				if (space > 0) {
					RelayServerInstance peer = dispatcher.getServerInstance(line.substring(0, space));
					delivered = peer != null && peer.deliver(sessionName + line.substring(space));
				}
				reply.println(delivered ? RelayChannelDaemon.receivedTag : "");
			}
		} catch (Exception e) {
			log.info("relay server instance of " + sessionName + " ends: " + e);
		}
		shutdown();
	}

	public void shutdown() {
		running = false;
		try {
			if (recvSocket != null)
				recvSocket.close();
			if (sendSocket != null)
				sendSocket.close();
		} catch (IOException e) {
		}
		synchronized (RelayServerDispatcher.serverInstances) {
			RelayServerDispatcher.serverInstances.remove(sessionName, this);
		}
		synchronized (this) {
			notifyAll();
		}
	}
}
