/*
 * Reads a 4-byte big-endian int key from the wrapped stream as soon as it is constructed. Each
 * later byte is returned XORed with that key, which reverses what XoredOutputStream writes.
 */
package com.ixmevik.miscandroid.xor;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class UnxoredInputStream extends InputStream {
    private InputStream is;
    private int key;
    public UnxoredInputStream(InputStream is) throws IOException {
	this.is = is;
	DataInputStream dis = new DataInputStream(is);
	// Throws EOFException if the stream holds fewer than four bytes, so construction itself fails.
	key = dis.readInt();
    }
    @Override
    public int available() throws IOException {
	return is.available();
    }
    @Override
    public int read() throws IOException {
	int b = is.read();
	// pass end of stream through instead of xoring it
	if (b < 0) return -1;
	// Masking leaves only the key's low byte in effect: key 0x1234567F with input byte 0x0F gives
	// 0x70.
	return (b ^ key) & 0xFF;
    }
    @Override
    public void close() throws IOException {
	is.close();
	super.close();
    }
}
