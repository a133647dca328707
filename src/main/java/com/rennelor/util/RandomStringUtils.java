/*
 * Generates random strings by drawing characters from a code range or from a given char array and
 * keeping only those that pass a letter/digit filter. The convenience methods fix the range and
 * the filter, then funnel into the seven-argument random, which draws from one shared static
 * Random.
 */
package com.rennelor.util;

import java.util.Random;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RandomStringUtils {
	static Log log = LogFactory.getLog(RandomStringUtils.class);
	
	public static String randomUnfiltered(int count) {
		return random(count, false, false);
	}

	public static String randomAscii(int count) {
		// Draws codes 32 to 126, because end is exclusive, and applies no filtering.
		return random(count, 32, 127, false, false);
	}

	public static String randomAlphabetic(int count) {
		return random(count, true, false);
	}

	public static String randomAlphanumeric(int count) {
		return random(count, true, true);
	}

	public static String randomNumeric(int count) {
		return random(count, false, true);
	}

	public static String random(int count, boolean letters, boolean numbers) {
		return random(count, 0, 0, letters, numbers);
	}

	public static String random(int count, int start, int end, boolean letters, boolean numbers) {
		return random(count, start, end, letters, numbers, null, RANDOM);
	}

	public static String random(int count, int start, int end, boolean letters,
			boolean numbers, char chars[]) {
		return random(count, start, end, letters, numbers, chars, RANDOM);
	}

	/**
	 * Builds count characters from codes start up to end exclusive, or from indices start to end-1
	 * of chars; letters keeps letters, numbers digits, neither keeps all.
	 */
	public static String random(int count, int start, int end, boolean letters,
			boolean numbers, char chars[], Random random) {
		if (count == 0)
			return "";
		if (count < 0)
			throw new IllegalArgumentException(
					"Requested random string length " + count + " is less than 0.");
		// Zero bounds select defaults: codes 32 to 122 when filtering, or every int from 0 when
		// not filtering, in which case the cast to char keeps only the low 16 bits.
		if (start == 0 && end == 0) {
			end = 123;
			start = 32;
			if (!letters && !numbers) {
				end = Integer.MAX_VALUE;
				start = 0;
			}
		}
		StringBuffer buffer = new StringBuffer();
		// end must exceed start or nextInt throws.
		int gap = end - start;
		do {
			// count drops on every draw and a rejected character adds it back, so the loop ends
			// only after count characters have been kept; randomNumeric(3) keeps about 10 of every
			// 91 draws and takes roughly 27 draws.
			if (count-- == 0)
				break;
			char c;
			if (chars == null)
				c = (char) (random.nextInt(gap) + start);
			else
				c = chars[random.nextInt(gap) + start];
			// && binds tighter than ||, so the four tests are alternatives; with both flags false,
			// every drawn character is kept.
			if (letters && numbers && Character.isLetterOrDigit(c)
					|| letters && Character.isLetter(c)
					|| numbers && Character.isDigit(c) || !letters && !numbers)
				buffer.append(c);
			else
				count++;
		} while (true);
		return buffer.toString();
	}

	public static String randomFrom(int count, String chars) {
		if (chars == null) {
			// A null source falls back to unfiltered characters over the whole default range.
			return random(count, 0, 0, false, false, null, RANDOM);
		} else {
			return randomFrom(count, chars.toCharArray());
		}
	}

	public static String randomFrom(int count, char chars[]) {
		if (chars == null) {
			return random(count, 0, 0, false, false, null, RANDOM);
		} else {
			// An empty array gives 0 and 0, hitting the defaults, so it must be non-empty unless count
			// is 0.
			return random(count, 0, chars.length, false, false, chars, RANDOM);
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
