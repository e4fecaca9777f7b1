/*
 * Provides null-safe string checks and a lowercase hex MD5 digest of UTF-8 text.
 */
package com.brinezo.gift.utils;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class StringUtils {
	public static boolean valid(String string) {
		// Null and "" both count as not valid.
		return string != null && string.length() > 0;
	}

	public static String nullOrEmpty(String string) {
		return string == null ? "" : string;
	}

	public static String md5Hash(String string) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(string.getBytes(StandardCharsets.UTF_8));
			// Signum 1 makes BigInteger read the digest bytes as unsigned, and %032x pads with
			// leading zeros, so a digest starting with byte 0x0f still gives "0f…" and the result
			// is always 32 hex digits.
			return String.format("%032x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide MD5, so this path is not expected to run.
			throw new IllegalStateException(e);
		}
	}
}
