/*
 * Opens a TCP socket whose connect waits at most timeoutMs milliseconds, so an unreachable host
 * fails with an exception instead of blocking.
 */
package com.rennelor.util.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

public class SocketConnector {

	/**
	 * Connects within timeoutMs milliseconds. A null host is this machine.
	 */
	public static Socket connect(String host, int port, int timeoutMs) throws IOException {
		InetSocketAddress address = host == null ? new InetSocketAddress(InetAddress.getLoopbackAddress(), port)
				: new InetSocketAddress(host, port);
		// An unconnected socket lets connect take the timeout; a timeoutMs of 0 means no limit.
		Socket socket = new Socket();
		socket.connect(address, timeoutMs);
		return socket;
	}
}
