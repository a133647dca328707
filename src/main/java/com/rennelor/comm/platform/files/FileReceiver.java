package com.rennelor.comm.platform.files;

import com.rennelor.comm.platform.channel.RelayChannelDaemon;
import com.rennelor.comm.platform.session.MagicSessionImpl;
import com.rennelor.util.Tools;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.Socket;

/**
 * Receives one file through the relay server: it registers at the dispatcher as this user's FILE
 * RECEIVER and waits for its READY, which comes once a sender takes it. The relay's sender,
 * RelayFileWorker, builds on it.
 */
public class FileReceiver extends BaseFileWorker {
	private final Object readyLock = new Object();
	private boolean ready = false;

	public FileReceiver(String localName, MagicSessionImpl session) {
		super(null, localName, null, session);
	}

	FileReceiver(java.io.File file, String localName, String peerName, MagicSessionImpl session) {
		super(file, localName, peerName, session);
	}

	public void setIncomingFolder(String folder) {
		incomingFolder = folder;
	}

	/**
	 * The receiving side has registered at the relay server (RelayChannelDaemon.fileRecvReadyTag).
	 */
	public void setReady(boolean ready) {
		synchronized (readyLock) {
			this.ready = ready;
			readyLock.notifyAll();
		}
	}

	void awaitReady() throws InterruptedException {
		synchronized (readyLock) {
			while (!ready)
				readyLock.wait();
		}
	}

	protected Socket connect() throws IOException, InterruptedException {
		Socket s = register("RECEIVER");
		if (!"READY".equalsIgnoreCase(Tools.readLine(s.getInputStream())))
			throw new IOException("the relay server sent no READY");
		return s;
	}

	/**
	 * Opens a FILE connection to the dispatcher; extra lines follow the role.
	 */
	Socket register(String role, String... extra) throws IOException {
		Socket s = new Socket(RelayChannelDaemon.getHost(), RelayChannelDaemon.getPort());
		socket = s;
		// the dispatcher's id and version
		Tools.readLine(s.getInputStream());
		Tools.readLine(s.getInputStream());
		PrintWriter out = new PrintWriter(s.getOutputStream(), true);
		out.println(RelayChannelDaemon.daemonId);
		out.println(RelayChannelDaemon.protocolVersion);
		out.println("FILE");
		out.println(localName);
		out.println(role);
		for (int i = 0; i < extra.length; i++)
			out.println(extra[i]);
		return s;
	}
}
