/*
 * STAND-IN for org.p2psockets.P2PServerSocket (see P2PNetwork): listens on a free loopback port and
 * publishes it under its P2P address until it is closed.
 */
package org.p2psockets;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class P2PServerSocket extends ServerSocket {

	private final File address;

	public P2PServerSocket(String host, int port) throws IOException {
		super(0, 50, InetAddress.getLoopbackAddress());
		address = P2PNetwork.addressFile(host, port);
		File written = new File(address.getPath() + ".new");
		Files.write(written.toPath(), String.valueOf(getLocalPort()).getBytes("UTF-8"));
		Files.move(written.toPath(), address.toPath(), StandardCopyOption.REPLACE_EXISTING,
				StandardCopyOption.ATOMIC_MOVE);
		address.deleteOnExit();
	}

	public void close() throws IOException {
		address.delete();
		super.close();
	}
}
