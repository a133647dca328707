/*
 * Defines what every peer channel offers: initializeChannel blocks until the channel is ready,
 * then text goes out through sendMessage2 and files through sendFile, each returning a FileTask.
 * The session reports events through handleSessionMessage, and close ends the channel.
 */
package com.rennelor.comm.platform.channel;

import com.rennelor.comm.platform.channel.exceptions.ChannelException;
import com.rennelor.comm.platform.files.FileTask;
import com.rennelor.comm.platform.session.SessionMessage;

import java.io.File;
import java.net.Socket;

public interface Channel {
	public void initializeChannel() throws InterruptedException,ChannelException; //block until channel ready

	public void close();
	public boolean isConnected();

	public void sendMessage2(String message);

	public FileTask sendFile(File file);
	public FileTask sendFile(String remoteUser, File file);

	public void handleSessionMessage(SessionMessage sm); //to inform the channel

	public Socket getSendSock();
	public Socket getRecvSock();

	public boolean isReady();

}
