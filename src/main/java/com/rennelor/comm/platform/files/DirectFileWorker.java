package com.rennelor.comm.platform.files;

import com.rennelor.comm.platform.channel.BaseChannel;
import com.rennelor.comm.platform.channel.DirectChannelDaemon;
import com.rennelor.comm.platform.channel.UserSocks;
import com.rennelor.comm.platform.session.MagicSessionImpl;

import java.io.File;
import java.io.IOException;
import java.net.Socket;

/**
 * A file over a direct connection. The sender asks with DirectChannelDaemon.FILE_SEND_REQUEST on
 * the session's channel, and the receiving channel starts an inward worker. The side that opened
 * the channel's sockets opens this one too, in DirectChannelDaemon.FILE_MODE; the other side's
 * daemon leaves it as the session's pending socket.
 */
public class DirectFileWorker extends BaseFileWorker {
	/**
	 * The longest wait for the other side's socket, in 100 ms steps.
	 */
	static int MAX_WAIT_STEPS = 300;

	private boolean outbound;

	/**
	 * @param outbound true when this side opened the sockets of the channel to peerName
	 */
	public DirectFileWorker(File file, String localName, String peerName, MagicSessionImpl session, boolean outbound) {
		super(file, localName, peerName, session);
		this.outbound = outbound;
	}

	/**
	 * An inward worker: the file comes from the peer set with setPeerName.
	 */
	public DirectFileWorker(String incomingFolder, MagicSessionImpl session, boolean inward) {
		super(null, session.getMyName(), null, session);
		this.incomingFolder = incomingFolder;
	}

	protected Socket connect() throws IOException, InterruptedException {
		DirectChannelDaemon daemon = (DirectChannelDaemon) session.getPlatform().getChannelManager()
				.getDaemon("DirectChannelDaemon");
		if (file != null) {
			BaseChannel channel = session.getChannel(peerName);
			channel.sendMessage2(DirectChannelDaemon.FILE_SEND_REQUEST);
		} else {
			outbound = UserSocks.outboundDirection.equalsIgnoreCase(daemon.getUserSockets(peerName).getDirection());
		}
		if (outbound)
			return daemon.connectPeer(peerName, daemon.getAttribute(peerName), DirectChannelDaemon.FILE_MODE);
		for (int i = 0; i < MAX_WAIT_STEPS; i++) {
			Socket s = session.takePendingSocket();
			if (s != null)
				return s;
			Thread.sleep(100);
		}
		return null;
	}
}
