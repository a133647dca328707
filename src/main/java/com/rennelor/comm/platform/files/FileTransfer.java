package com.rennelor.comm.platform.files;

import com.rennelor.comm.platform.CommPlatform;
import com.rennelor.comm.platform.channel.P2PChannelDaemon;
import com.rennelor.comm.platform.session.MagicSessionImpl;
import com.rennelor.comm.platform.session.SipConstants;
import com.rennelor.util.Tools;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.Socket;

/**
 * A file over the P2P network. The sender opens a P2P socket to the receiver's P2PChannelDaemon and
 * names the session in an INVITE line with P2PChannelDaemon.fileTag; that daemon leaves the socket
 * as the session's pending socket and starts the receiving FileTransfer, which takes it.
 */
public class FileTransfer extends BaseFileWorker {
	private CommPlatform platform = null;

	/**
	 * @param outbound true for the sender of file; false for a receiver, whose file is null and
	 *                 whose socket is the session's pending socket
	 */
	public FileTransfer(File file, String localName, String peerName, MagicSessionImpl session, boolean outbound) {
		super(file, localName, peerName, session);
		if (!outbound)
			socket = session.takePendingSocket();
	}

	public void setPlatform(CommPlatform platform) {
		this.platform = platform;
	}

	protected Socket connect() throws IOException {
		if (file == null)
			return socket;
		P2PChannelDaemon daemon = (P2PChannelDaemon) platform.getChannelManager().getDaemon("P2PChannelDaemon");
		Socket s = daemon.getSocket(peerName);
		if (s == null)
			return null;
		socket = s;
		// the daemon's greeting, then the file's INVITE
		Tools.readLine(s.getInputStream());
		PrintWriter out = new PrintWriter(s.getOutputStream(), true);
		out.println(SipConstants.invite + " " + localName + " " + P2PChannelDaemon.fileTag + " " + session.getSessionID());
		return s;
	}
}
