/* Stand-in for the graph-nav host program, which cannot be had here. */
package com.tallarix.common.util;

import java.security.GeneralSecurityException;

/**
 * The host's secret is not here, so nothing can be decrypted.
 */
public final class EncryptionUtils {

	private EncryptionUtils() {
	}

	public static String getDecryptedString(String encrypted) throws GeneralSecurityException {
		throw new GeneralSecurityException("The host's key is not available; the text cannot be decrypted.");
	}
}
