/*
 * Tests P2PSocketDemo: the socket demo connects to a listener at its client address and closes its
 * sockets afterwards, the advertisement builder copies its fields, and printIdAndExit, run in a
 * JVM of its own, prints a module spec id followed by a peer group id.
 */
package com.rennelor.comm.platform.util;

import static org.junit.Assert.*;

import java.io.File;
import java.net.Socket;
import java.net.URI;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.p2psockets.P2PNetwork;
import org.p2psockets.P2PServerSocket;
import org.p2psockets.P2PSocket;

import net.jxta.id.IDFactory;
import net.jxta.peergroup.PeerGroupID;
import net.jxta.platform.ModuleSpecID;
import net.jxta.protocol.PeerGroupAdvertisement;

public class P2PSocketDemoTest {

	/**
	 * Entry point for the child JVM, because printIdAndExit ends the process it runs in.
	 */
	public static class PrintId {
		public static void main(String[] args) throws Exception {
			P2PSocketDemo.printIdAndExit(args);
		}
	}

	@Test
	public void demoConnectsToTheDinelongPeerAndClosesBothSockets() throws Exception {
		System.setProperty("org.p2psockets.dir", Files.createTempDirectory("p2p").toString());
		// The listener is opened before the demo runs, so the demo's connect finds the published
		// address.
		try (P2PServerSocket dineLong = new P2PServerSocket(P2PSocketDemo.clientAddress, P2PSocketDemo.port)) {
			P2PSocketDemo.runSocketDemo(null);
			try (Socket fromDemo = dineLong.accept()) {
				fromDemo.setSoTimeout(5000);
				// A read returning -1 means the demo has closed its end of the connection.
				assertEquals(-1, fromDemo.getInputStream().read());
			}
		}
		try {
			// After the demo ends, nothing serves its server address, so this connect must raise
			// UnknownHostException.
			new P2PSocket(P2PSocketDemo.serverAddress, P2PSocketDemo.port).close();
			fail("the demo still serves");
		} catch (UnknownHostException expected) {
		}
		// The demo signed in, so a peer group and its peer id exist.
		assertNotNull(P2PNetwork.getPeerGroup().getPeerID());
	}

	@Test
	public void advertisementCarriesItsFields() {
		PeerGroupID pgid = IDFactory.newPeerGroupID();
		ModuleSpecID specId = IDFactory.newModuleSpecID(IDFactory.newModuleClassID());
		PeerGroupAdvertisement adv = P2PSocketDemo.createPeerGroupAdvertisement("grp", "a group", null, pgid, specId);
		assertEquals("grp", adv.getName());
		assertEquals("a group", adv.getDescription());
		assertEquals(pgid, adv.getPeerGroupID());
		assertEquals(specId, adv.getModuleSpecID());
	}

	@Test
	public void printIdAndExitPrintsIdsAndExits() throws Exception {
		File tmp = Files.createTempDirectory("p2p").toFile();
		// The child runs the same java binary and classpath, with its own fresh P2P folder.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), "-Dorg.p2psockets.dir=" + tmp, PrintId.class.getName())
				.redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// The child's output doubles as the failure message.
		assertEquals(out, 0, p.waitFor());
		// the IDs printed are in JXSE's default format here (cbid/binaryid), not "uuid-"
		Matcher m = Pattern.compile("urn:jxta:\\S+").matcher(out);
		// The ids must appear in order: first a ModuleSpecID, then a PeerGroupID.
		assertTrue(out, m.find());
		assertTrue(out, IDFactory.fromURI(new URI(m.group())) instanceof ModuleSpecID);
		assertTrue(out, m.find());
		assertTrue(out, IDFactory.fromURI(new URI(m.group())) instanceof PeerGroupID);
	}
}
