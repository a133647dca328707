/*
 * Channel of type "Skype" that holds no sockets. It always reports connected and its
 * initialization only logs. Both sendFile overloads return null, one after logging that file
 * transfer should go through the Skype client. Closing, cancelling, sending messages, building a
 * backup socket and handling messages do nothing.
 */
package com.rennelor.comm.platform.channel;

import com.rennelor.comm.platform.CommPlatform;
import com.rennelor.comm.platform.channel.exceptions.ChannelException;
import com.rennelor.comm.platform.files.BaseFileWorker;
import com.rennelor.comm.platform.session.SessionMessage;

import java.io.File;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SkypeChannel extends BaseChannel {
	static Log log = LogFactory.getLog(SkypeChannel.class);
	public static final String channelMessagePrefix = "Please ignore this message!";

	public String getType() {
		return "Skype";

	}

	public SkypeChannel(CommPlatform platform) {
		super(platform);
	}

	public void close() {

	}

	/**
	 * Always true, since this channel has no socket whose state could be checked.
	 */
	public boolean isConnected() {
		return true;
	}

	/**
	 * Returns null, so callers get no file worker from this channel.
	 */
	public BaseFileWorker sendFile(File file) {
		log.info("Please use the file transfer functionality provided by skype!");
		return null;
	}

	public BaseFileWorker sendFile(String peerName, File file) {

		return null;
	}

	public void cancelCall(String reason) {

	}

	public void sendMessage2(String message) {

	}

	public void initializeChannel() throws InterruptedException, ChannelException {
		log.info("inside initializeChannel of " + getType());

	}

	public int getTypeId() {
		return 3;

	}

	public void handleSessionMessage(SessionMessage message) {

	}

	void createBackupSocket() {

	}

	void handleMessage(SessionMessage message) {}
}
