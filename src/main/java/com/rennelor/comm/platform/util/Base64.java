package com.rennelor.comm.platform.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Base64 text for the line-based protocols: always one line, without breaks. The coding is
 * java.util.Base64; an object is written with Java serialization first.
 */
public class Base64 {

	public static String encodeObject(Serializable object) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(object);
			out.close();
			return encodeBytes(bytes.toByteArray());
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Returns the String that encodeObject was given, or null when the text is not such a coding.
	 */
	public static String decodeString(String text) {
		byte[] bytes = decode(text);
		if (bytes == null) {
			return null;
		}
		try {
			ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes));
			in.setObjectInputFilter(ObjectInputFilter.Config.createFilter("java.lang.String;!*"));
			return (String) in.readObject();
		} catch (Exception e) {
			return null;
		}
	}

	public static String encodeBytes(byte[] bytes) {
		return java.util.Base64.getEncoder().encodeToString(bytes);
	}

	/**
	 * Returns null when the text is null or not Base64.
	 */
	public static byte[] decode(String text) {
		if (text == null) {
			return null;
		}
		try {
			return java.util.Base64.getDecoder().decode(text.trim());
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
}
