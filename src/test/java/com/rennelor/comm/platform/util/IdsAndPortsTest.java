/*
 * Tests that ids derived from texts are stable for the same inputs and differ when an input
 * changes, and how port lists are parsed into integers.
 */
package com.rennelor.comm.platform.util;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

import com.rennelor.comm.platform.relay.RelayServerDispatcher;

import net.jxta.id.IDFactory;
import net.jxta.peergroup.PeerGroupID;

public class IdsAndPortsTest {

	@Test
	public void hashesAndSessionIds() {
		// A second argument is joined to the first with "~", so ("a", "b") hashes the same as
		// "a~b"; a null second argument leaves the text as it is.
		assertArrayEquals(MD5ID.generateHash("a~b", null), MD5ID.generateHash("a", "b"));
		assertFalse(Arrays.equals(MD5ID.generateHash("a", null), MD5ID.generateHash("a", "b")));
		// The result is the lowercase hex of the MD5 digest of "abc".
		assertEquals("900150983cd24fb0d6963f7d28e17f72", MD5ID.generateHash("abc"));
		assertEquals(MD5ID.createSessionID("alice", "s1"), MD5ID.createSessionID("alice", "s1"));
		assertNotEquals(MD5ID.createSessionID("alice", "s1"), MD5ID.createSessionID("alice", "s2"));
	}

	@Test
	public void jxtaIdsAreDerivedFromTexts() {
		PeerGroupID pg = MD5ID.createInftrastructurePeerGroupID("g", "f");
		assertEquals(pg, MD5ID.createInftrastructurePeerGroupID("g", "f"));
		assertEquals(MD5ID.createPeerID(pg, "x", "u"), MD5ID.createPeerID(pg, "x", "u"));
		assertNotEquals(MD5ID.createPeerID(pg, "x", "u"), MD5ID.createPeerID(pg, "x", "v"));
		assertEquals(MD5ID.createPipeID(pg, "x", "p"), MD5ID.createPipeID(pg, "x", "p"));
		// The group is part of the pipe id, so the same names under another group give a different
		// id.
		assertNotEquals(MD5ID.createPipeID(pg, "x", "p"), MD5ID.createPipeID(IDFactory.newPeerGroupID(), "x", "p"));
		assertEquals(MD5ID.createPeerGroupID(pg, "x", "g"), MD5ID.createPeerGroupID(pg, "x", "g"));
		// The one-argument form gives the same id as passing "instantGraphics".
		assertEquals(MD5ID.createRenneLorPeerID("bob", "instantGraphics"), MD5ID.createRenneLorPeerID("bob"));
		assertNotEquals(MD5ID.createRenneLorPeerID("bob"), MD5ID.createRenneLorPeerID("eve"));
	}

	@Test
	public void portLists() {
		assertArrayEquals(new int[] { 5001, 5002 }, PortListParser.parse("5001,5002"));
		// Entries that are not numbers are skipped.
		assertArrayEquals(new int[] { 5001, 5002 }, PortListParser.parse("5001,x,5002"));
		// When no valid entry is left, the result is the single DEFAULT_PORT.
		assertArrayEquals(new int[] { RelayServerDispatcher.DEFAULT_PORT }, PortListParser.parse("x"));
		int[] defaults = Arrays.stream(RelayServerDispatcher.DEFAULT_PORTS.split(",")).mapToInt(Integer::parseInt).toArray();
		// Null or empty input instead gives the whole DEFAULT_PORTS list.
		assertArrayEquals(defaults, PortListParser.parse(null));
		assertArrayEquals(defaults, PortListParser.parse(""));
		// ",," is not empty, so it takes the no-valid-entry path and gives DEFAULT_PORT, not the
		// list.
		assertArrayEquals(new int[] { RelayServerDispatcher.DEFAULT_PORT }, PortListParser.parse(",,"));
	}
}
