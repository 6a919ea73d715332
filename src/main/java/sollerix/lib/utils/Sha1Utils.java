/*
 * Computes the SHA-1 digest of a string's UTF-8 bytes and returns it as 40 lower-case hex
 * characters. A null value throws at getBytes.
 */
package sollerix.lib.utils;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SHA-1 hashing
 */
public class Sha1Utils {

	/**
	 * Lower-case hex SHA-1 of the UTF-8 bytes of the value.
	 */
	public static String hashSha1(String value) {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-1");
			byte[] hash = digest.digest(value.getBytes(Charset.forName("UTF-8")));
			StringBuilder builder = new StringBuilder(hash.length * 2);
			for (byte b : hash) {
				// & 0xFF turns the signed byte into 0..255, so -1 prints as "ff". %02x pads to two
				// digits, so 10 becomes "0a".
				builder.append(String.format("%02x", b & 0xFF));
			}
			return builder.toString();
		} catch (NoSuchAlgorithmException ex) {
			// Java platforms are required to provide SHA-1, so this checked exception is rethrown
			// unchecked.
			throw new IllegalStateException(ex);
		}
	}
}
