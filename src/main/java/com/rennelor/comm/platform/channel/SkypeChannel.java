package com.rennelor.comm.platform.channel;

import com.rennelor.comm.platform.CommPlatform;
import com.rennelor.comm.platform.channel.exceptions.ChannelException;
import com.rennelor.comm.platform.files.BaseFileWorker;
import com.rennelor.comm.platform.session.SessionMessage;

import java.io.File;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Channel type with no sockets of its own. isConnected always reports true, both sendFile methods
 * return null, and the messaging, cancel and backup calls do nothing. It uses type id 3, where the
 * P2P channel uses 1.
 */
public class SkypeChannel extends BaseChannel {
	static Log logger3 = LogFactory.getLog(SkypeChannel.skypeChannelClass == null ? (SkypeChannel.skypeChannelClass = loadClass("com.rennelor.comm.platform.channel.SkypeChannel"))
			: SkypeChannel.skypeChannelClass);
	public static final String channelMessagePrefix = "Please ignore this message!";
	static Class skypeChannelClass;

	public String getType() {
		return "Skype";

	}

	public SkypeChannel(CommPlatform platform) {
		super(platform);
	}

	public void close() {

	}

	public boolean isConnected() {
		return true;
	}

	public BaseFileWorker sendFile(File file) {
		logger3.info("Please use the file transfer functionality provided by skype!");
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
		logger3.info("inside initializeChannel of " + getType());

	}

	public int getTypeId() {
		return 3;

	}

	public void handleSessionMessage(SessionMessage message) {

	}

	void createBackupSocket() {

	}

	void handleMessage(SessionMessage message) {}

	/**
	 * Same lookup as the other channels: a missing class becomes NoClassDefFoundError and is
	 * rethrown unchecked.
	 */
	static Class loadClass(String className) {
		try {
			try {
				return Class.forName(className);
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError().initCause(e);
			}
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
		throw (T) t;
	}
}
