/*
 * Runs one platform user as a child process scripted through stdin, reporting every outcome on
 * stdout as a line that starts with "@@ ". Each input line is a command word plus an optional
 * rest, and run dispatches it either to the CommPlatform or to the current MagicSession. The peer
 * is registered as platform listener, peer-status listener and session message handler, so event
 * lines can appear between commands and their closing DONE or ERROR line. Commands that act on
 * session need an earlier "call" or an incoming session opened through the listener.
 */
package com.rennelor.comm.platform;

import com.rennelor.comm.platform.session.MagicCall;
import com.rennelor.comm.platform.session.MagicSession;
import com.rennelor.comm.platform.session.SampleSessionListener;
import com.rennelor.comm.platform.session.SessionMessage;
import com.rennelor.comm.platform.session.SessionMessageHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Vector;

/**
 * One user of the platform in a process of its own, driven by lines on stdin. What happens to it
 * is printed as lines starting with "@@ ". Usage: TestPeer user mode(P|E).
 */
public class TestPeer implements CommPlatformListener, CommPlatformPeerStatusListener, SessionMessageHandler {
	/**
	 * Every reporting thread shares this stream; say locks on it so that each line comes out
	 * whole.
	 */
	static PrintStream out;
	CommPlatform platform;
	MagicSession session;
	/**
	 * Decides how onIncomingCall reacts. "reject" and "accept" act on the call; any other value,
	 * including this default, leaves the call ringing.
	 */
	String answer = "ring";
	/**
	 * Folder that is applied to each session opened after it is set; null keeps the session's own
	 * folder.
	 */
	String incoming = null;

	static void say(String line) {
		// Platform callbacks and the stdin loop can both report at once, and the lock keeps their
		// lines from mixing.
		synchronized (out) {
			out.println("@@ " + line);
			out.flush();
		}
	}

	public void onCommPlatformEvent(int eventCode) {
		say("EVENT " + eventCode);
	}

	public void onPeerStatusChange(String msg) {
		say("PEERSTATUS " + msg);
	}

	public boolean onSessionMessage(SessionMessage message) {
		say("MSG " + message.getSender() + " " + message.getPayload());
		return true;
	}

	SampleSessionListener listener = new SampleSessionListener() {
		public void onIncomingCall(MagicCall call) {
			say("INCOMING " + call.getCaller() + " " + call.getParticipants() + " " + call.getDesc() + " " + call.getSessionID());
			if (answer.equals("reject"))
				call.reject();
			else if (answer.equals("accept"))
				call.accept();
		}

		public void onCallStatus(String sessionID, String desc, String status) {
			say("CALLSTATUS " + desc + " " + status);
		}

		// Runs before the session opens, so the handler and the folder are in place before
		// anything can arrive. It also makes an incoming session the one that later commands act
		// on.
		public void preSessionOpen(MagicSession s) {
			session = s;
			s.addSessionMessageHandler(TestPeer.this);
			if (incoming != null)
				s.setIncomingFolder(incoming);
		}

		public void afterSessionOpen(MagicSession s) {
			say("OPEN " + s.getSessionID() + " " + s.getStatus());
		}

		public void afterSessionClose(MagicSession s) {
			say("CLOSED " + s.getSessionID());
		}
	};

	void run(String[] args) throws Exception {
		// The platform is created with the user name only; the network starts on the "boot"
		// command, which uses the mode from the second program argument.
		platform = CommPlatform.createCommPlatform(args[0], null);
		CommPlatform.setCommPlatformListener(this);
		platform.setPeerStatusListener(this);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
		String line;
		while ((line = in.readLine()) != null) {
			// The split limit of 2 keeps spaces inside the rest, so "send hello there" sends
			// "hello there".
			String[] w = line.split(" ", 2);
			String rest = w.length > 1 ? w[1] : "";
			try {
				if (w[0].equals("boot")) {
					platform.boot(args[1]);
					platform.setMagicSessionListener(listener);
				} else if (w[0].equals("answer")) {
					answer = rest;
				} else if (w[0].equals("incoming")) {
					incoming = rest;
				} else if (w[0].equals("call")) {
					// For example, "call bob,carol S" calls participants [bob, carol], and the
					// optional second word is also passed to createSession.
					String[] p = rest.split(" ");
					MagicCall call = new MagicCall(args[0], new Vector(Arrays.asList(p[0].split(","))), "desc of " + args[0]);
					MagicSession s = p.length > 1 ? platform.createSession(call, p[1]) : platform.createSession(call);
					session = s;
					say("CALLING " + s.getSessionID());
					s.openSession();
				} else if (w[0].equals("send")) {
					session.sendMessage(rest);
				} else if (w[0].equals("file")) {
					String[] p = rest.split(" ", 2);
					// With one word, the path is sent as a string. With a second word "ack", it is
					// sent as a File with the true flag. Any other second word is passed as the
					// second string argument.
					String id = p.length == 1 ? session.sendSingleFile(p[0])
							: p[1].equals("ack") ? session.sendSingleFile(new File(p[0]), true)
							: session.sendSingleFile(p[0], p[1]);
					say("FILEID " + id);
				} else if (w[0].equals("cancelfile")) {
					((com.rennelor.comm.platform.session.MagicSessionImpl) session).cancelFileTransfer(rest);
				} else if (w[0].equals("close")) {
					session.closeSession();
				} else if (w[0].equals("cancel")) {
					session.cancelCall();
				} else if (w[0].equals("timeout")) {
					session.timeoutCall();
				} else if (w[0].equals("files")) {
					say("FILES " + session.getSendingFileList().keySet() + " "
							+ ((com.rennelor.comm.platform.session.MagicSessionImpl) session).getReceivedFiles().keySet());
				} else if (w[0].equals("add")) {
					// The whole rest is taken as a single peer name; it is not split on commas.
					session.addPeers(Arrays.asList(rest));
				} else if (w[0].equals("remove")) {
					session.removePeers(Arrays.asList(rest));
				} else if (w[0].equals("status")) {
					platform.queryPeerStatus(rest);
				} else if (w[0].equals("shutdown")) {
					platform.shutdown();
				}
				// Printed after every command, including unknown words that do nothing, so the
				// driving process can wait for each command to finish.
				say("DONE " + w[0]);
			} catch (Exception e) {
				// A command that throws, such as "send" before any session exists, reports ERROR
				// and the loop goes on reading.
				say("ERROR " + w[0] + " " + e.getMessage());
			}
		}
		// End of input ends the whole process, even while platform threads are still running.
		System.exit(0);
	}

	public static void main(String[] args) throws Exception {
		// UTF-8 output with autoflush, so non-ASCII payloads reach the reading process intact and
		// without delay.
		out = new PrintStream(System.out, true, "UTF-8");
		new TestPeer().run(args);
	}
}
