/*
 * Decrypts an RSA stream with a public key. The input is read in blocks of the modulus length,
 * each block is decrypted with PKCS#1 padding, and the plaintext is collected in memory and
 * returned as a ByteArrayInputStream.
 */
package com.tallera.android.lib.encryption;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;

public class TalleraEncryption {
	
	/**
	 * Private, so the class only offers its static method.
	 */
	private TalleraEncryption() {
	}

	public static InputStream decodeStream(PublicKey key, InputStream inputData) throws IOException {
		
		try {
			// Calculate block size
			KeyFactory factory = KeyFactory.getInstance("RSA");
			RSAPublicKeySpec keySpec = factory.getKeySpec(key, RSAPublicKeySpec.class);
			// A 2048-bit modulus gives 256 bytes, the size of each ciphertext block.
			int blockSize = keySpec.getModulus().bitLength() / 8;
			
			// Build the RSA decoder
			Cipher decoder = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			decoder.init(Cipher.DECRYPT_MODE, key);
			
			// Start loading data block by block
			ByteArrayOutputStream temp = new ByteArrayOutputStream();
			byte[] block = new byte[blockSize];
			int size;
			// Each read is decrypted as one block, so every read must deliver exactly one whole
			// ciphertext block.
			while ((size = inputData.read(block)) != -1) {
				temp.write(decoder.doFinal(block, 0, size));
			}
			// The input is closed only on this success path.
			inputData.close();
			
			// Return the byte array stream
			return new ByteArrayInputStream(temp.toByteArray());
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure, whether in the key spec, the cipher or a read, is rethrown as an
			// IOException that carries the original message.
			throw new IOException("Cannot create decryptor or read input stream: " + e.getMessage());
		}
	}
	

}
