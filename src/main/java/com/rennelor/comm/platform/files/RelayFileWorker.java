package com.rennelor.comm.platform.files;

import com.rennelor.comm.platform.session.MagicSessionImpl;

import java.io.File;
import java.io.IOException;
import java.net.Socket;

/**
 * Sends one file through the relay server. It waits until the receiver is ready (setReady, on
 * RelayChannelDaemon.fileRecvReadyTag), then registers as this user's FILE SENDER to the peer.
 */
public class RelayFileWorker extends FileReceiver {

	public RelayFileWorker(File file, String localName, String peerName, MagicSessionImpl session) {
		super(file, localName, peerName, session);
	}

	protected Socket connect() throws IOException, InterruptedException {
		awaitReady();
		// the dispatcher passes the receiver's ready line on before it passes any bytes
		paused = true;
		enabled = true;
		return register("SENDER", peerName);
	}
}
