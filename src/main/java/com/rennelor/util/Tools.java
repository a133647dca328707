/*
 * Static helpers for recursive directory deletion, Base64-backed string encoding, byte-wise line
 * reading from a stream, and a test of an IPv4 address against a fixed set of numeric ranges. The
 * methods share no state beyond the class logger.
 */
package com.rennelor.util;

import com.rennelor.comm.platform.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Tools {
	static Log log = LogFactory.getLog(Tools.class);
	public Tools() {
	}

	public static boolean deleteDir(File afile){
		// Listing uses the canonical path; if that path cannot be resolved, nothing is deleted and
		// the method returns false.
		File file = null;
		try {
			file = afile.getCanonicalFile();
		}
		catch (IOException e) {
			return false;
		}
		try {
			File[] files = file.listFiles();
			if(files != null)
				for(int i = 0;i < files.length;i++){
					File file2 = files[i];
					// Each child is first deleted directly; only when that fails and the child is
					// a directory is it emptied and removed recursively, and the recursive result
					// is ignored.
					if(!file2.delete()){
						if(file2.isDirectory())
							deleteDir(file2);
					}
				}
		}
		catch (Exception exception) {
			// A failure while listing is only logged, and the final delete below is still tried.
			log.info("Delete dir catched exception:"+exception.getMessage());
		}
		// The result reflects only this last delete of the path as given, so a directory that is
		// still non-empty yields false.
		return afile.delete();
	}
	public static String encryptString(String s) {
		// Delegates to Base64.encodeObject, and decryptString calls Base64.decodeString as its
		// counterpart; no key is involved.
		return Base64.encodeObject(s);
	}
	public static String decryptString(String s) {
		return Base64.decodeString(s);
	}

	/**
	 * Reads one line a byte at a time, so nothing after it is taken from the stream, as it is
	 * before a socket's bytes are handed on. The line is UTF-8 without its end; null at the end of
	 * the stream.
	 */
	public static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int b;
		// The '\n' ends the loop without being stored, so an empty line returns "" while end of
		// stream with no bytes returns null.
		while ((b = in.read()) != '\n') {
			if (b < 0) {
				if (line.size() == 0)
					return null;
				// End of stream after some bytes returns those bytes as a final line, so "ab"
				// followed by end of stream gives "ab".
				break;
			}
			line.write(b);
		}
		// Decoding runs once over all the bytes, so a multi-byte UTF-8 character is never split;
		// then one trailing '\r' is dropped, turning "ab\r\n" into "ab".
		String text = line.toString("UTF-8");
		return text.endsWith("\r") ? text.substring(0, text.length() - 1) : text;
	}

	/**
	 * Only bytes 0 to 3 are read, so a shorter array throws ArrayIndexOutOfBoundsException; bytes
	 * {1,2,3,4} give 16777216 + 131072 + 768 + 4 = 16909060.
	 */
	public static boolean isIPAddressInChina(byte[] address) {
		// address bytes are read as unsigned to form the 32-bit IPv4 value
		long l = (address[3] & 0xff) + (address[2] & 0xff) * 256L + (address[1] & 0xff) * 65536L + (address[0] & 0xff) * 0x1000000L;
		// Both bounds are exclusive, so a value equal to either end of a range returns false; the
		// first range that contains the value returns true, and the order of the checks does not
		// change the answer.
		if(3411533824L < l && l < 3411543039L)
			return true;
		else if(3411607552L < l && l < 3411608575L)
			return true;
		else if(3411673088L < l && l < 3411674111L)
			return true;
		else if(3411087360L < l && l < 3411091455L)
			return true;
		else if(3411804160L < l && l < 3411805183L)
			return true;
		else if(3401580544L < l && l < 3402629119L)
			return true;
		else if(3411869696L < l && l < 3411943423L)
			return true;
		else if(3411738624L < l && l < 3411739647L)
			return true;
		else if(3412000768L < l && l < 3412002815L)
			return true;
		else if(3410788352L < l && l < 3410796543L)
			return true;
		else if(3411312640L < l && l < 3411313151L)
			return true;
		else if(3411278848L < l && l < 3411296255L)
			return true;
		else if(3411017728L < l && l < 3411018751L)
			return true;
		else if(3411034112L < l && l < 3411051519L)
			return true;
		else if(3411066880L < l && l < 3411083775L)
			return true;
		else if(3410853888L < l && l < 3410862079L)
			return true;
		else if(3410903040L < l && l < 3410911231L)
			return true;
		else if(3410894848L < l && l < 3410898943L)
			return true;
		else if(3411147776L < l && l < 3411149311L)
			return true;
		else if(3400892416L < l && l < 3400925183L)
			return true;
		else if(3411213312L < l && l < 3411215359L)
			return true;
		else if(3411230720L < l && l < 3411247103L)
			return true;
		else if(3412230144L < l && l < 3412246527L)
			return true;
		else if(3411443712L < l && l < 3411460095L)
			return true;
		else if(3411475456L < l && l < 3411476479L)
			return true;
		else if(3400982528L < l && l < 3400990719L)
			return true;
		else if(3411591168L < l && l < 3411595263L)
			return true;
		else if(3411730432L < l && l < 3411738623L)
			return true;
		else if(3411771392L < l && l < 3411779583L)
			return true;
		else if(3411345408L < l && l < 3411411967L)
			return true;
		else if(3401408512L < l && l < 3401416703L)
			return true;
		else if(3409969152L < l && l < 3410755583L)
			return true;
		else if(3410821120L < l && l < 3410853887L)
			return true;
		else if(3410886656L < l && l < 3410887679L)
			return true;
		else if(3412033536L < l && l < 3412066303L)
			return true;
		else if(3410984960L < l && l < 3411017727L)
			return true;
		else if(3410952192L < l && l < 3410960383L)
			return true;
		else 
			return false;
	}

}
