/*
 * Builds an RSA public key from embedded X.509 bytes on the first call and caches it in a static
 * field for later calls. Any parse failure becomes an IOException without its cause.
 */
package com.tallera.android.lib.encryption;

import java.io.IOException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

public class AccessHelper {
	
	private static PublicKey cache = null;
	
	public static PublicKey getKey() throws IOException {
		if (cache != null) {
			return cache;
		}
		
		// X.509-encoded RSA public key (placeholder)
		byte data[] = new byte[] {0};

		try {
			X509EncodedKeySpec pubKeySpec = new X509EncodedKeySpec(data);
			KeyFactory factory = KeyFactory.getInstance("RSA");
			cache = factory.generatePublic(pubKeySpec);
			return cache;
		} catch (Exception e) {
			throw new IOException("Cannot create key");
		}
	}

}
