package com.rennelor.comm.platform.files;

import com.rennelor.comm.platform.session.MagicSessionImpl;
import com.rennelor.comm.platform.session.SessionMessageString;
import com.rennelor.util.Tools;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.concurrent.Semaphore;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Moves one file over one socket. The sender writes three lines: the file name, its own name
 * followed by the file's mark, and the length. The receiver answers with one line, the offset it
 * wants (0), which is its ready; a paused sender waits for it before the bytes, any other sender
 * reads it after them. The receiver keeps the file under its name in its incoming folder. Each step
 * reaches the session's handlers as a MagicSessionImpl file tag followed by the file name.
 */
public abstract class BaseFileWorker extends Thread implements FileTask {
	static Log log = LogFactory.getLog(BaseFileWorker.class);

	/**
	 * Null on the receiving side.
	 */
	protected File file;
	protected String localName;
	protected String peerName;
	protected MagicSessionImpl session;
	protected String incomingFolder;
	protected boolean paused = false;
	protected boolean enabled = true;
	protected String customMessage = null;
	protected volatile boolean cancelled = false;
	protected volatile Socket socket = null;

	public BaseFileWorker(File file, String localName, String peerName, MagicSessionImpl session) {
		super("FileWorker");
		this.file = file;
		this.localName = localName;
		this.peerName = peerName;
		this.session = session;
		incomingFolder = session.getIncomingFolder();
	}

	/**
	 * A paused transfer sends no bytes before the receiver is ready.
	 */
	public void setPaused(boolean paused) {
		this.paused = paused;
	}

	/**
	 * False turns the wait for the receiver off, whatever setPaused says.
	 */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * The mark reaches the receiver's handlers after the file name.
	 */
	public void setCustomMessage(String customMessage) {
		this.customMessage = customMessage;
	}

	public void setPeerName(String peerName) {
		this.peerName = peerName;
	}

	public void cancel() {
		cancelled = true;
		interrupt();
		closeSocket();
	}

	/**
	 * Opens, or waits for, the socket this file goes over.
	 */
	protected abstract Socket connect() throws IOException, InterruptedException;

	public void run() {
		Semaphore turn = file == null ? null : session.getSendSemaphore();
		boolean turnTaken = false;
		try {
			if (file != null) {
				tell(MagicSessionImpl.SEND_TAG, file.getName());
				if (turn != null) {
					turn.acquire();
					turnTaken = true;
				}
			}
			socket = connect();
			if (socket == null || cancelled)
				throw new IOException("no socket to " + peerName);
			if (file != null)
				send(socket);
			else
				receive(socket);
		} catch (Exception e) {
			log.info("file transfer with " + peerName + " ended " + (cancelled ? "by cancel" : "by " + e));
		} finally {
			if (turnTaken)
				turn.release();
			closeSocket();
		}
	}

	private void send(Socket s) throws IOException {
		OutputStream out = s.getOutputStream();
		InputStream in = s.getInputStream();
		String from = customMessage == null ? localName : localName + " " + customMessage;
		out.write((file.getName() + "\r\n" + from + "\r\n" + file.length() + "\r\n").getBytes("UTF-8"));
		out.flush();
		boolean waitReady = paused && enabled;
		if (waitReady && Tools.readLine(in) == null)
			throw new EOFException("receiver left before it was ready");
		tell(MagicSessionImpl.SENDING_TAG, file.getName());
		FileInputStream fin = new FileInputStream(file);
		try {
			copy(fin, out, file.length());
		} finally {
			fin.close();
		}
		out.flush();
		if (!waitReady && Tools.readLine(in) == null)
			throw new EOFException("receiver left before it was ready");
		tell(MagicSessionImpl.SENT_TAG, file.getName());
	}

	private void receive(Socket s) throws IOException {
		InputStream in = s.getInputStream();
		String name = Tools.readLine(in);
		String from = Tools.readLine(in);
		long length = Long.parseLong(Tools.readLine(in).trim());
		int space = from.indexOf(' ');
		peerName = space < 0 ? from : from.substring(0, space);
		String mark = space < 0 ? "" : from.substring(space);
		tell(MagicSessionImpl.RECEIVE_TAG, name);
		OutputStream out = s.getOutputStream();
		out.write("0\r\n".getBytes("UTF-8"));
		out.flush();
		tell(MagicSessionImpl.RECEIVING_TAG, name);
		File target = new File(incomingFolder, name);
		FileOutputStream fout = new FileOutputStream(target);
		try {
			copy(in, fout, length);
		} finally {
			fout.close();
		}
		session.getReceivedFiles().put(name, target);
		tell(MagicSessionImpl.RECEIVED_TAG, name + mark);
	}

	private static void copy(InputStream in, OutputStream out, long length) throws IOException {
		byte[] buffer = new byte[16 * 1024];
		long left = length;
		while (left > 0) {
			int n = in.read(buffer, 0, (int) Math.min(buffer.length, left));
			if (n < 0)
				throw new EOFException((length - left) + " of " + length + " bytes came");
			out.write(buffer, 0, n);
			left -= n;
		}
	}

	private void tell(String tag, String text) {
		SessionMessageString message = new SessionMessageString(tag + text);
		message.setSender(peerName);
		session.addOutgoingMessage(message);
	}

	private void closeSocket() {
		Socket s = socket;
		if (s != null) {
			try {
				s.close();
			} catch (IOException e) {
			}
		}
	}
}
