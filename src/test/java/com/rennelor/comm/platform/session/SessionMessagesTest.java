/*
 * Checks MagicCall status changes and its text form, the message type codes and the UTF-8 payload
 * encoding, and that an asynchronous session start without a platform ends quietly and leaves no
 * session behind.
 */
package com.rennelor.comm.platform.session;

import static org.junit.Assert.*;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import org.junit.Test;

public class SessionMessagesTest {

	@Test
	public void callStatusTransitions() {
		// "bob " is trimmed in toString, so the participants print as "bob,carol".
		MagicCall call = new MagicCall("alice", Arrays.asList("bob ", "carol"), "hi");
		assertEquals(MagicCall.Ringing, call.getStatus());
		// The status follows each call whatever the previous status was, so the order used here is
		// accepted.
		call.accept();
		assertEquals(MagicCall.Accepted, call.getStatus());
		call.reject();
		assertEquals(MagicCall.Rejected, call.getStatus());
		call.cancel();
		assertEquals(MagicCall.Cancelled, call.getStatus());
		call.close();
		assertEquals(MagicCall.Closed, call.getStatus());
		call.timeout();
		assertEquals(MagicCall.TimedOut, call.getStatus());
		assertEquals(" call from alice participants are: bob,carol desc is:hi", call.toString());
	}

	@Test
	public void messageTypesAndPayloads() {
		String text = "Grüße 你好";
		SessionMessageString s = new SessionMessageString("a", "b", text);
		// String payloads are stored as UTF-8 bytes, and getPayload decodes them back to the same
		// text.
		assertArrayEquals(text.getBytes(StandardCharsets.UTF_8), (byte[]) s.payload);
		assertEquals(text, ((SessionMessage) s).getPayload());
		assertEquals(SessionMessage.TYPE_STRING, s.getType());
		SessionMessageFile f = new SessionMessageFile("data");
		f.setFilename("bild-ä.jpg");
		assertEquals("bild-ä.jpg", f.getFilename());
		assertEquals(SessionMessage.TYPE_FILE, f.getType());
		assertEquals(SessionMessage.TYPE_OBJECT, new SessionMessageObject("x").getType());
		// A plain SessionMessage defaults to the string type.
		assertEquals(SessionMessage.TYPE_STRING, new SessionMessage().getType());
	}

	@Test
	public void anAsyncStartOfACallThatLacksItsHostEndsWithoutASession() throws Exception {
		final List<Throwable> died = Collections.synchronizedList(new ArrayList<Throwable>());
		// Gathers exceptions that escape any thread; a non-empty list means the background start
		// died.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> died.add(e));
		// With a null platform, the call has no host to start on.
		SessionManager manager = new SessionManager(null);
		manager.startSessionAsync("bob", new MagicCall("alice", new Vector(Arrays.asList("bob")), "hi"), false, "alice", "SID-1");
		// Gives the asynchronous start time to run to its end.
		Thread.sleep(500);
		assertEquals(Collections.emptyList(), died);
		assertNull(manager.getSession("SID-1"));
	}
}
