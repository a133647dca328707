package com.rennelor.comm.platform;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A child JVM on this test's class path, running a main class in a working folder, whose output is
 * kept for awaiting lines.
 */
public class PeerProcess {
	final Process process;
	final List<String> lines = new ArrayList<String>();
	final PrintWriter in;
	int next = 0;

	/**
	 * The child shares this JVM's org.p2psockets.dir, so both are on one P2P network.
	 */
	public PeerProcess(File dir, List<String> jvmOptions, String mainClass, String... args) throws Exception {
		List<String> cmd = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
				"-cp", System.getProperty("java.class.path")));
		if (System.getProperty("org.p2psockets.dir") != null)
			cmd.add("-Dorg.p2psockets.dir=" + System.getProperty("org.p2psockets.dir"));
		cmd.addAll(jvmOptions);
		cmd.add(mainClass);
		cmd.addAll(Arrays.asList(args));
		dir.mkdirs();
		process = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
		in = new PrintWriter(new OutputStreamWriter(process.getOutputStream(), "UTF-8"), true);
		final BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
		Thread reader = new Thread() {
			public void run() {
				try {
					String line;
					while ((line = out.readLine()) != null) {
						if (System.getProperty("peer.echo") != null)
							System.out.println(mainClass + " " + args[0] + "| " + line);
						synchronized (lines) {
							lines.add(line);
							lines.notifyAll();
						}
					}
				} catch (Exception e) {
				}
			}
		};
		reader.setDaemon(true);
		reader.start();
	}

	/**
	 * A booted TestPeer, in the folder of its name under dir.
	 */
	public static PeerProcess peer(File dir, String user, String mode, String... jvmOptions) throws Exception {
		PeerProcess p = new PeerProcess(new File(dir, user), Arrays.asList(jvmOptions), TestPeer.class.getName(), user, mode);
		p.send("boot").await("EVENT 10$", 30);
		return p;
	}

	/**
	 * A new folder for one test class, which is also its P2P network.
	 */
	public static File tempDir(String name) throws Exception {
		File dir = java.nio.file.Files.createTempDirectory(name).toFile();
		System.setProperty("org.p2psockets.dir", new File(dir, "p2p").getPath());
		return dir;
	}

	public static int freePort() throws Exception {
		java.net.ServerSocket s = new java.net.ServerSocket(0);
		int port = s.getLocalPort();
		s.close();
		return port;
	}

	public PeerProcess send(String command) {
		in.println(command);
		return this;
	}

	/**
	 * Waits for the next line, after the last one awaited, that the pattern finds; returns the
	 * match.
	 */
	public Matcher await(String regex, int seconds) throws InterruptedException {
		Pattern p = Pattern.compile(regex);
		long end = System.currentTimeMillis() + seconds * 1000L;
		synchronized (lines) {
			while (true) {
				for (; next < lines.size(); next++) {
					Matcher m = p.matcher(lines.get(next));
					if (m.find()) {
						next++;
						return m;
					}
				}
				long left = end - System.currentTimeMillis();
				if (left <= 0)
					throw new AssertionError("no line matching " + regex + " in " + seconds + " s");
				lines.wait(left);
			}
		}
	}

	/**
	 * True when some line so far matches.
	 */
	public boolean saw(String regex) {
		Pattern p = Pattern.compile(regex);
		synchronized (lines) {
			for (String line : lines)
				if (p.matcher(line).find())
					return true;
		}
		return false;
	}

	public void stop() throws InterruptedException {
		process.destroy();
		process.waitFor(10, TimeUnit.SECONDS);
	}

	public static void stopAll(PeerProcess... processes) throws InterruptedException {
		for (PeerProcess p : processes)
			if (p != null)
				p.stop();
	}
}
