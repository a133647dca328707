/*
 * STAND-IN for the P2P Sockets library (org.p2psockets), which no registry serves. It keeps only the
 * calls this project makes. Its P2P network is the peers on this machine: a P2PServerSocket listens
 * on loopback and publishes its P2P address as a file in one folder that every process here reads,
 * the system property org.p2psockets.dir (by default p2psockets under java.io.tmpdir).
 */
package org.p2psockets;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import net.jxta.id.IDFactory;
import net.jxta.peer.PeerID;
import net.jxta.peergroup.PeerGroupID;

public class P2PNetwork {

	private static PeerGroup peerGroup = null;

	/**
	 * The group a peer signed in to, with JXTA ids derived from the group's and the peer's names.
	 */
	public static class PeerGroup {
		private final PeerGroupID peerGroupID;
		private final PeerID peerID;

		PeerGroup(String peerName, String groupName) {
			peerGroupID = IDFactory.newPeerGroupID(digest(groupName));
			peerID = IDFactory.newPeerID(peerGroupID, digest(groupName + "~" + peerName));
		}

		public PeerGroupID getPeerGroupID() {
			return peerGroupID;
		}

		public PeerID getPeerID() {
			return peerID;
		}
	}

	public static void autoSigninRennelorGobalPeerGroup(String peerName, String appName, String groupName)
			throws Exception {
		peerGroup = new PeerGroup(peerName, groupName);
	}

	public static void autoSignin(String peerName, String groupName) throws Exception {
		peerGroup = new PeerGroup(peerName, groupName);
	}

	/**
	 * Null until a sign-in.
	 */
	public static PeerGroup getPeerGroup() {
		return peerGroup;
	}

	/**
	 * The file that holds the loopback port serving a P2P address.
	 */
	static File addressFile(String host, int port) {
		File folder = new File(System.getProperty("org.p2psockets.dir",
				new File(System.getProperty("java.io.tmpdir"), "p2psockets").getPath()));
		folder.mkdirs();
		return new File(folder, host + "_" + port);
	}

	private static byte[] digest(String text) {
		try {
			return MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
		} catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
