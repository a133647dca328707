package com.rennelor.comm.platform.channel;

import com.rennelor.comm.platform.CommPlatform;
import com.rennelor.comm.platform.channel.exceptions.ChannelException;
import com.rennelor.comm.platform.files.FileTask;
import com.rennelor.comm.platform.files.RelayFileWorker;
import com.rennelor.comm.platform.session.MagicSessionImpl;
import com.rennelor.comm.platform.session.SessionMessage;
import com.rennelor.util.Tools;

import java.io.File;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

//This channel is to send and receive messages thru the relay server
public class RelayChannelImpl extends BaseChannel {
	static Log log = LogFactory.getLog(RelayChannelImpl.class);
	private boolean connected = false;

	//the relayChannelDaemon
	RelayChannelDaemon relayDaemon = null;

	public RelayChannelImpl(CommPlatform platform) {
		super(platform);
	}

	/**
	 * notifyAll wakes waiters on this object. Because initializeChannel sleeps while holding this
	 * lock, this call can wait up to one 10 ms step.
	 */
	public synchronized void setConnected(boolean isConnected) {
		connected = isConnected;
		notifyAll();
	}

	/**
	 * Acts only once per connected period. It releases the count taken in initializeChannel, plus
	 * one more when this user's peer channel name is "Relay", compared case-insensitively.
	 */
	public void close() {
		if (!connected) {
			return;
		}
		connected = false;
		//decrease the reference count
		relayDaemon.decRefCount();

		String connectedChannel =
				session.getSession().getPeerChannelName(
						getRemoteName());
		if (connectedChannel != null && connectedChannel.equalsIgnoreCase("Relay")) {
			//decrease again
			relayDaemon.decRefCount();

		}

	}

	public boolean isConnected() {
		//relay does not have any direct socket to be checked
		return connected;
	}

	public FileTask sendFile(File file) {
		return sendFile(getRemoteName(), file);
	}

	public FileTask sendFile(String remoteUser, File file) {
		//first send file send request
		sendMessage2(RelayChannelDaemon.fileSendRequestTag);

		MagicSessionImpl msession = session.getSession();
		RelayFileWorker dfw = new RelayFileWorker(file, getLocalName(), remoteUser,
				msession);
		msession.addFileTransfer(dfw);

		return dfw;

	}

	public void sendMessage2(String message) {
		RelayChannelDaemon relayDaemon = (RelayChannelDaemon) (getPlatform().
				getChannelManager().getDaemon("RelayChannelDaemon"));
		// Relay packets are "<remoteName> <encrypted message>", the same shape the direct writer
		// parses on failure.
		relayDaemon.enqueueSend(getRemoteName() + " " +
														Tools.encryptString(message));
	}

	public void sendControl(String message) {
		RelayChannelDaemon relayDaemon = (RelayChannelDaemon) (getPlatform().
				getChannelManager().getDaemon("RelayChannelDaemon"));
		// Control messages go through the send queue too: only its thread reads the relay's replies.
		relayDaemon.enqueueSend(getRemoteName() + " " +
														Tools.encryptString(message));
	}

	public void initializeChannel() throws InterruptedException,ChannelException {
		log.info("inside initializeChannel of " + getType());

		// Sets both the local and the field, because close later uses the field.
		RelayChannelDaemon relay = relayDaemon =
				(RelayChannelDaemon) (getPlatform().getChannelManager().getDaemon(
				"RelayChannelDaemon"));

		if (relay == null) { //this should not happen at all
			log.debug(
					"daemon is null, which shouldn't happen at all, skip the rest of the method");
			return;
		}

		if (!relay.isConnected()) {
			//start listening threads
			relay.startThreads();

		}

		//register channel
		relay.registerChannel(getRemoteName(), this);

		//send ping , to check if peer channel is ready
		sendControl(relay.pingTag);

		// The counter reaches 300 after 301 steps of 10 ms, so the ping repeats about every 3
		// seconds.
		int counter = 0;
		while (!connected && (!closed)) {
			// stop waiting if we have been closed
			synchronized (this) {
				try {
					if (counter++ == 300) { //ping repeatedly
						sendControl(relay.pingTag);
						log.debug("send to peer " + "relayping...........");
						counter = 0;
					}
					Thread.sleep(10);

				} catch (InterruptedException ex) {
					log.info("interrupted in RelayChannelImpl.initializeChannel()..........");

					break;
				}
			}
		}

		// the loop may also end on close() or on interrupt, so check connected
		if (connected) {
			log.info(
					"@@@@@@@@@@relay channel conntected!@@@@@@ get out of RelayChannelImpl.initializeChannel()..........");

			//after decided to use this relay channel, increase the reference counter
			relay.incRefCount();

		} else {
			log.info(
					"!!!!!!!!!!!!!relay channel not conntected!!!!!!!! get out of RelayChannelImpl.initializeChannel()..........");

			log.info("RelayChannelDaemon.refCounter is:" + relay.checkRefCount());
		}
	}

	public String getType() {
		return "Relay";
	}

//ID FOR RELAY CHANNEL
	public int getTypeId() {
		return 2;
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

}
