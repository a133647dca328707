/*
 * Opens one P2P session between user_alpha and user_beta in child processes before the tests, and
 * all tests share it. Before the call, beta is told to put incoming files in inbox. Test files get
 * seeded random content and are sent with TestPeer's file command. The tests await the
 * RENNELOR_FILE tags in both outputs and compare the received bytes. One test runs a lone
 * CommPlatform in this JVM to check the two IOException messages from sendSingleFile.
 */
package com.rennelor.comm.platform;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Random;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.rennelor.comm.platform.session.MagicCall;
import com.rennelor.comm.platform.session.MagicSession;
import com.rennelor.comm.platform.session.SampleSessionListener;

/**
 * MagicSession.sendSingleFile over the P2P channel, between two processes.
 */
public class FileP2PTest {
	static File dir, inbox;
	static PeerProcess alpha, beta;

	@BeforeClass
	public static void open() throws Exception {
		dir = PeerProcess.tempDir("filep2p");
		inbox = new File(dir, "inbox");
		alpha = PeerProcess.peer(dir, "user_alpha", "P");
		beta = PeerProcess.peer(dir, "user_beta", "P");
		// Sent before the call, so whole.bin from the first test is read from inbox.
		beta.send("incoming " + inbox.getPath());
		String id = alpha.send("call user_beta").await("CALLING (\\S+)", 10).group(1);
		alpha.await("OPEN " + id, 20);
		beta.await("OPEN " + id, 20);
	}

	@AfterClass
	public static void stop() throws Exception {
		PeerProcess.stopAll(alpha, beta);
	}

	static File file(String name, int size) throws Exception {
		byte[] bytes = new byte[size];
		new Random(size).nextBytes(bytes);
		File f = new File(dir, name);
		Files.write(f.toPath(), bytes);
		return f;
	}

	@Test
	public void aFileArrivesWholeUnderItsNameWithTheTagsOnBothSides() throws Exception {
		// 5 MiB plus 7 bytes, 5242887 in all.
		File f = file("whole.bin", 5 * 1024 * 1024 + 7);
		alpha.send("file " + f.getPath());
		// The sender must print SEND, SENDING and SENT, and the receiver RECEIVE, RECEIVING and
		// RECEIVED. Because each await searches after the previous match, the order is checked as
		// well.
		alpha.await("MSG user_beta RENNELOR_FILE SEND whole.bin$", 10);
		alpha.await("MSG user_beta RENNELOR_FILE SENDING whole.bin$", 10);
		alpha.await("MSG user_beta RENNELOR_FILE SENT whole.bin$", 30);
		beta.await("MSG user_alpha RENNELOR_FILE RECEIVE whole.bin$", 10);
		beta.await("MSG user_alpha RENNELOR_FILE RECEIVING whole.bin$", 10);
		beta.await("MSG user_alpha RENNELOR_FILE RECEIVED whole.bin$", 30);
		assertArrayEquals(Files.readAllBytes(f.toPath()), Files.readAllBytes(new File(inbox, "whole.bin").toPath()));
		// On alpha, whole.bin is followed directly by user_beta inside the first bracket; on beta,
		// whole.bin appears in the second bracket.
		alpha.send("files").await("FILES \\[[^]]*whole.binuser_beta", 5);
		beta.send("files").await("FILES \\[[^]]*\\] \\[[^]]*whole.bin", 5);
	}

	@Test
	public void theMarkReachesTheReceiverAndAnAckedTransferGoesThrough() throws Exception {
		File marked = file("marked.jpg", 1000);
		// The text after the path, two spaces and then "paste the picture", comes back after the
		// file name on beta's RECEIVED line.
		alpha.send("file " + marked.getPath() + "  paste the picture");
		beta.await("MSG user_alpha RENNELOR_FILE RECEIVED marked.jpg  paste the picture$", 20);

		File acked = file("acked.bin", 300000);
		// With " ack" after the path, beta still prints SENT, and the test awaits it after alpha's
		// RECEIVED.
		beta.send("file " + acked.getPath() + " ack");
		alpha.await("MSG user_beta RENNELOR_FILE RECEIVED acked.bin$", 20);
		beta.await("MSG user_alpha RENNELOR_FILE SENT acked.bin$", 20);
		// alpha has no incoming folder set, so the file lands in its own working folder.
		assertArrayEquals(Files.readAllBytes(acked.toPath()), Files.readAllBytes(new File(dir, "user_alpha/acked.bin").toPath()));
	}

	@Test
	public void cancelStopsATransfer() throws Exception {
		File big = new File(dir, "huge.bin");
		RandomAccessFile raf = new RandomAccessFile(big, "rw");
		// Sets the length to 1500 MiB without writing the content, so the transfer should still be
		// running when cancelfile arrives.
		raf.setLength(1500L * 1024 * 1024);
		raf.close();
		// FILEID gives the id that cancelfile needs.
		String id = alpha.send("file " + big.getPath()).await("FILEID (\\S+)", 10).group(1);
		alpha.await("SENDING huge.bin", 20);
		alpha.send("cancelfile " + id).await("DONE cancelfile", 10);
		beta.await("RECEIVING huge.bin", 10);
		// Three seconds give an unstopped transfer time to finish; neither side may have printed
		// SENT or RECEIVED.
		Thread.sleep(3000);
		assertFalse(alpha.saw("SENT huge.bin"));
		assertFalse(beta.saw("RECEIVED huge.bin"));
	}

	@Test
	public void missingFilesAndSessionsWithoutPeersAreRefused() throws Exception {
		CommPlatform solo = CommPlatform.createCommPlatform("user_solo", null);
		solo.boot("P");
		solo.setMagicSessionListener(new SampleSessionListener());
		// The call lists no peers, so the session has nobody to send to.
		MagicSession session = solo.createSession(new MagicCall("user_solo", new Vector(), "alone"));
		session.openSession();
		try {
			// A missing file fails first, before any channel is looked for.
			session.sendSingleFile(new File(dir, "nothing.bin"));
			fail();
		} catch (IOException e) {
			assertEquals("File doesn't exist!", e.getMessage());
		}
		try {
			// An existing file with a mark still fails, with "No channel to send".
			session.sendSingleFile(file("lonely.bin", 10).getPath(), " mark");
			fail();
		} catch (IOException e) {
			assertEquals("No channel to send", e.getMessage());
		}
	}
}
