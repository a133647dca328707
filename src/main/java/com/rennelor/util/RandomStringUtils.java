package com.rennelor.util;

import java.util.Random;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RandomStringUtils {
	static Log log = LogFactory.getLog(RandomStringUtils.class);
	
	public static String randomUnfiltered(int i) {
		return random(i, false, false);
	}

	public static String randomAscii(int i) {
		return random(i, 32, 127, false, false);
	}

	public static String randomAlphabetic(int i) {
		return random(i, true, false);
	}

	public static String randomAlphanumeric(int i) {
		return random(i, true, true);
	}

	public static String randomNumeric(int i) {
		return random(i, false, true);
	}

	public static String random(int i, boolean flag, boolean flag1) {
		return random(i, 0, 0, flag, flag1);
	}

	public static String random(int i, int j, int k, boolean flag, boolean flag1) {
		return random(i, j, k, flag, flag1, null, RANDOM);
	}

	public static String random(int i, int j, int k, boolean flag,
			boolean flag1, char ac[]) {
		return random(i, j, k, flag, flag1, ac, RANDOM);
	}

	/**
	 * Builds i characters from codes j up to k exclusive, or from indices j to k-1 of ac; flag
	 * keeps letters, flag1 digits, neither keeps all.
	 */
	public static String random(int i, int j, int k, boolean flag,
			boolean flag1, char ac[], Random random) {
		if (i == 0)
			return "";
		if (i < 0)
			throw new IllegalArgumentException(
					"Requested random string length " + i + " is less than 0.");
		// 0 and 0 select defaults: 32 to 122 when letters or digits are wanted, otherwise 0 up to
		// Integer.MAX_VALUE.
		if (j == 0 && k == 0) {
			k = 123;
			j = 32;
			if (!flag && !flag1) {
				k = 0x7fffffff;
				j = 0;
			}
		}
		StringBuffer stringbuffer = new StringBuffer();
		// k must exceed j or nextInt throws.
		int l = k - j;
		do {
			if (i-- == 0)
				break;
			char c;
			if (ac == null)
				c = (char) (random.nextInt(l) + j);
			else
				c = ac[random.nextInt(l) + j];
			// A rejected character hands its slot back and the loop retries without limit, so the
			// range must hold an acceptable character.
			if (flag && flag1 && Character.isLetterOrDigit(c)
					|| flag && Character.isLetter(c)
					|| flag1 && Character.isDigit(c) || !flag && !flag1)
				stringbuffer.append(c);
			else
				i++;
		} while (true);
		return stringbuffer.toString();
	}

	public static String randomFrom(int i, String s) {
		if (s == null) {
			return random(i, 0, 0, false, false, null, RANDOM);
		} else {
			return randomFrom(i, s.toCharArray());
		}
	}

	public static String randomFrom(int i, char ac[]) {
		if (ac == null) {
			return random(i, 0, 0, false, false, null, RANDOM);
		} else {
			// An empty array gives 0 and 0, hitting the defaults, so it must be non-empty unless i
			// is 0.
			return random(i, 0, ac.length, false, false, ac, RANDOM);
		}
	}

	public RandomStringUtils() {
	}

	public static void main(String args[]) {
		log.debug(randomAscii(6));
		log.debug(randomAlphabetic(6));
		log.debug(randomAlphanumeric(6));
	}
	private static final Random RANDOM = new Random();

}
