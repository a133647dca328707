/*
 * Runs CommPlatform.main in two child processes, each in its own folder holding one random
 * picture. user_beta starts first; user_alpha starts once beta's output shows event 10. Each
 * process's awaits must match in the written order, because each await searches only after the
 * previous match. At the end each folder must hold the other side's picture byte for byte.
 */
package com.rennelor.comm.platform;

import static org.junit.Assert.assertArrayEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Random;

import org.junit.After;
import org.junit.Test;

/**
 * CommPlatform.main as written: user_beta waits for calls, user_alpha calls it twice.
 */
public class CommPlatformMainTest {
	PeerProcess alpha, beta;

	@After
	public void stop() throws Exception {
		PeerProcess.stopAll(alpha, beta);
	}

	static byte[] picture(File folder, String name, int size) throws Exception {
		byte[] bytes = new byte[size];
		// Seeding with the size makes each picture's bytes the same in every run.
		new Random(size).nextBytes(bytes);
		folder.mkdirs();
		Files.write(new File(folder, name).toPath(), bytes);
		return bytes;
	}

	@Test
	public void betaAndAlphaTalkAndSwapTheirPictures() throws Exception {
		File dir = PeerProcess.tempDir("main");
		File betaDir = new File(dir, "beta"), alphaDir = new File(dir, "alpha");
		byte[] aa = picture(betaDir, "aa.JPG", 700000);
		byte[] friend = picture(alphaDir, "friend.JPG", 400000);
		beta = new PeerProcess(betaDir, Collections.<String>emptyList(), CommPlatform.class.getName(), "user_beta");
		// Alpha's process is started only after this line, so all of alpha's activity follows it.
		beta.await("in onCommPlatformEvent:10", 30);
		alpha = new PeerProcess(alphaDir, Collections.<String>emptyList(), CommPlatform.class.getName(), "user_alpha");

		beta.await("getting incoming call: call from user_alpha .* desc is:calling test\\.\\.\\.\\.\\.\\.$", 30);
		alpha.await("message:this is a test from user_beta", 20);
		alpha.await("message:RENNELOR_FILE RECEIVED aa.JPG  paste the picture", 30);
		beta.await("getting incoming call: call from user_alpha .* desc is:calling test #2", 40);

		// aa.JPG came from beta's folder and friend.JPG from alpha's, so both directions of the
		// file swap are checked.
		assertArrayEquals(aa, Files.readAllBytes(new File(alphaDir, "aa.JPG").toPath()));
		assertArrayEquals(friend, Files.readAllBytes(new File(betaDir, "friend.JPG").toPath()));
	}
}
