package com.rennelor.comm.platform.util;

import java.math.BigInteger;
import java.security.MessageDigest;

import net.jxta.id.IDFactory;
import net.jxta.peer.PeerID;
import net.jxta.peergroup.PeerGroupID;
import net.jxta.pipe.PipeID;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This creates common function for all ID creation.
 * IDs are derived from an MD5 hash of a clear text and an optional function text.
 */
public class MD5ID {
	
	static Log log = LogFactory.getLog(MD5ID.class);
	public final static String functionSeperator = "~";

	/**
	 * The same group, texts and function always give the same pipe ID, so peers can derive it
	 * without exchanging it.
	 */
	public final static PipeID createPipeID(
		PeerGroupID parentPeerGroupID,
		String clearText,
		String function) {

		log.info(
			"Creatig pipe ID = peerGroupID:"
				+ parentPeerGroupID
				+ ", clearText:'"
				+ clearText
				+ "' , function:'"
				+ function
				+ "'");
		return IDFactory.newPipeID(
			parentPeerGroupID,
			generateHash(clearText, function));

	}

	public final static PeerGroupID createPeerGroupID(
		PeerGroupID parentPeerGroupID,
		String clearText,
		String function) {

		log.info(
			"Creating peer group ID = peerGroupID:"
				+ parentPeerGroupID
				+ ", clearText:'"
				+ clearText
				+ "' , function:'"
				+ function
				+ "'");
		return IDFactory.newPeerGroupID(
			parentPeerGroupID,
			generateHash(clearText, function));

	}
	public final static PeerID createRenneLorPeerID(String clearText){
		return createRenneLorPeerID(clearText,"instantGraphics");
	}

	/**
		* For generating a global ID without parentID.
		* 
		* @param clearText, rennelor-designated Cleartext string.
		* @param function, function text combined with the clear text
		* @return PeerID
		*/
	public final static PeerID createRenneLorPeerID(
		String clearText,
		String function) {
		// The parent group ID is itself derived from fixed texts, so every caller of this method
		// shares one parent.
		return createPeerID(
			createInftrastructurePeerGroupID(
				"renneLorGlobalPeerGroup",
				"instantGraphics"),
			clearText,
			function);
	}

	public final static PeerID createPeerID(
		PeerGroupID parentPeerGroupID,
		String clearText,
		String userName) {
		return IDFactory.newPeerID(
			parentPeerGroupID,
			generateHash(clearText, userName));
	}

	public final static PeerGroupID createInftrastructurePeerGroupID(
		String clearText,
		String function) {
		return IDFactory.newPeerGroupID(generateHash(clearText, function));
	}
	// For generating ID based on clear and function text
	public final static byte[] generateHash(String clearText, String function) {
		// A null function hashes clearText alone; otherwise "a","b" hashes "a~b", the same seed as
		// clearText "a~b" with a null function.
		String seed;
		if (function == null) {
			seed = clearText;
		} else {
			seed =clearText + functionSeperator + function;
		}
		// getBytes() uses the platform default charset, so non-ASCII text can hash differently
		// across JVMs.
		byte[] stringBytes = seed.getBytes();
		byte[] digestBytes = null;

		// try to load Digest ID
		MessageDigest digestHandler = null;
		try {
			// Create a Java object for the MD5 message digestion
			// algorithm
			digestHandler = MessageDigest.getInstance("MD5");
		} catch (Exception e) {
			log.error("Cannot load selected Digest Hash implementation", e);
			// Returns null if MD5 is unavailable; callers pass that straight to IDFactory.
			return null;

		}

		digestHandler.reset();
		digestHandler.update(stringBytes);
		try {
			digestBytes = digestHandler.digest();
		} catch (Exception e) {
			log.error("Failed to creat a digest.", e);
			return null;
		}
		return digestBytes;
	}

	// For generating ID based on clear text
	public final static String generateHash(String clearText) {
		byte[] stringBytes = clearText.getBytes();
		byte[] digestBytes = null;

		// try to load Digest ID
		MessageDigest digestHandler = null;
		try {
			// Create a Java object for the MD5 message digestion
			// algorithm
			digestHandler = MessageDigest.getInstance("MD5");
		} catch (Exception e) {
			log.error("Cannot load selected Digest Hash implementation", e);
			return null;

		}

		digestHandler.update(stringBytes);

		// Signum 1 keeps the value non-negative; leading zeros are dropped, so a digest starting
		// with byte 0x00 gives at most 30 hex digits.
		BigInteger bi = new BigInteger(1, digestHandler.digest());

		return bi.toString(16);
	}
	public static String createSessionID(String clearText, String function) {
		// Keeps the ID string from index 14 on; equal texts always give the same session ID.
		return IDFactory
			.newPeerGroupID(generateHash(clearText, function))
			.toString()
			.substring(14);

	}
}
