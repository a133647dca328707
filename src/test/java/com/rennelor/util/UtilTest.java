/*
 * Tests the character ranges of RandomStringUtils and its error on a negative length,
 * ExtensionFileFilter matching and descriptions, recursive deletion with Tools.deleteDir, the
 * encrypt/decrypt round trip, and the exclusive bounds of the IP range check.
 */
package com.rennelor.util;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class UtilTest {

	/**
	 * Checks the length and that each character falls within lo..hi. When asked, it also checks
	 * the letter or digit class, because the bounds alone would admit other characters.
	 */
	private static void assertAll(String s, int len, int lo, int hi, boolean letter, boolean digit) {
		assertEquals(len, s.length());
		for (char c : s.toCharArray()) {
			assertTrue(s, c >= lo && c <= hi);
			if (letter && digit)
				assertTrue(s, Character.isLetterOrDigit(c));
			else if (letter)
				assertTrue(s, Character.isLetter(c));
			else if (digit)
				assertTrue(s, Character.isDigit(c));
		}
	}

	@Test
	public void randomStringsKeepTheirRanges() {
		// The range 'A'..'z' also holds [ \ ] ^ _ and the backquote; the letter check rules them
		// out.
		assertAll(RandomStringUtils.randomAlphabetic(300), 300, 'A', 'z', true, false);
		assertAll(RandomStringUtils.randomNumeric(300), 300, '0', '9', false, true);
		assertAll(RandomStringUtils.randomAlphanumeric(300), 300, '0', 'z', true, true);
		// Codes 32..126 are the printable ASCII characters, so no class check is made.
		assertAll(RandomStringUtils.randomAscii(300), 300, 32, 126, false, false);
		assertEquals("", RandomStringUtils.randomAscii(0));
		// Characters are drawn only from the given string.
		String s = RandomStringUtils.randomFrom(300, "xY7");
		assertEquals(300, s.length());
		assertTrue(s, s.matches("[xY7]+"));
		try {
			RandomStringUtils.randomAlphabetic(-1);
			fail();
		} catch (IllegalArgumentException e) {
			assertEquals("Requested random string length -1 is less than 0.", e.getMessage());
		}
	}

	@Test
	public void extensionFilterMatching() throws Exception {
		ExtensionFileFilter f = new ExtensionFileFilter("TXT", "Text");
		// A directory is accepted whatever its name.
		assertTrue(f.accept(Files.createTempDirectory("eff").toFile()));
		// Extension matching ignores case.
		assertTrue(f.accept(new File("Report.TxT")));
		// The part after the last dot is returned in lowercase.
		assertEquals("txt", f.getExtension(new File("a.b.TXT")));
		// A name whose only dot is at the start, or one that ends in a dot, has no extension.
		assertNull(f.getExtension(new File(".profile")));
		assertNull(f.getExtension(new File("name.")));
		// With no extension, ".txt" is rejected.
		assertFalse(f.accept(new File(".txt")));
		assertFalse(f.accept(new File("a.log")));
		// Null is rejected rather than thrown on.
		assertFalse(f.accept(null));
	}

	@Test
	public void extensionFilterDescription() {
		ExtensionFileFilter f = new ExtensionFileFilter("txt", "Text");
		assertEquals("Text (.txt)", f.getDescription());
		f.setExtensionListInDescription(false);
		assertEquals("Text", f.getDescription());
		// Without a description, only the extension list in parentheses is shown.
		assertEquals("(.txt)", new ExtensionFileFilter("txt").getDescription());
		assertEquals("()", new ExtensionFileFilter().getDescription());
		ExtensionFileFilter two = new ExtensionFileFilter(new String[] { "txt" }, "Docs");
		assertEquals("Docs (.txt)", two.getDescription());
		two.addExtension("LOG");
		String d = two.getDescription();
		// Either order is accepted, since the order of several extensions is not fixed.
		assertTrue(d, d.equals("Docs (.txt, .log)") || d.equals("Docs (.log, .txt)"));
	}

	@Test
	public void deleteDirRemovesNestedTree() throws Exception {
		File root = Files.createTempDirectory("del").toFile();
		// The tree holds files at two depths, so deleteDir must empty each folder before removing
		// it.
		File deep = new File(root, "a/b/c");
		assertTrue(deep.mkdirs());
		Files.write(new File(deep, "f.txt").toPath(), new byte[] { 1 });
		Files.write(new File(root, "a/g.txt").toPath(), new byte[] { 2 });
		assertTrue(Tools.deleteDir(root));
		assertFalse(root.exists());
	}

	@Test
	public void encryptRoundTripIsOneLine() {
		String text = "Grüße 你好\nline two";
		String enc = Tools.encryptString(text);
		// The encrypted text holds no line breaks, so it fits in one line on line-based channels
		// such as the direct channel's ping.
		assertFalse(enc.contains("\n") || enc.contains("\r"));
		assertEquals(text, Tools.decryptString(enc));
		// Text that cannot be decoded gives null instead of an exception.
		assertNull(Tools.decryptString("not base64 !"));
	}

	@Test
	public void chinaRangesHaveExclusiveBounds() {
		// 203.87.224.0 = 3411533824 and 203.88.3.255 = 3411543039 bound the first range
		assertTrue(Tools.isIPAddressInChina(new byte[] { (byte) 203, 87, (byte) 224, 1 }));
		assertTrue(Tools.isIPAddressInChina(new byte[] { (byte) 203, 88, 3, (byte) 254 }));
		assertFalse(Tools.isIPAddressInChina(new byte[] { (byte) 203, 87, (byte) 224, 0 }));
		assertFalse(Tools.isIPAddressInChina(new byte[] { (byte) 203, 88, 3, (byte) 255 }));
		assertFalse(Tools.isIPAddressInChina(new byte[] { 1, 2, 3, 4 }));
	}
}
