/*
 * STAND-IN for org.p2psockets.P2PSocket (see P2PNetwork): looks up the loopback port that serves a
 * P2P address and connects to it.
 */
package org.p2psockets;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.file.Files;

public class P2PSocket extends Socket {

	/**
	 * @throws UnknownHostException when no peer serves host:port
	 */
	public P2PSocket(String host, int port) throws IOException {
		File address = P2PNetwork.addressFile(host, port);
		int localPort;
		try {
			localPort = Integer.parseInt(new String(Files.readAllBytes(address.toPath()), "UTF-8").trim());
		} catch (IOException | NumberFormatException e) {
			throw new UnknownHostException(host + ":" + port + " is served by no peer");
		}
		try {
			connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), localPort));
		} catch (ConnectException e) {
			// the peer that published the address is gone
			throw new UnknownHostException(host + ":" + port + " is served by no peer");
		}
	}
}
