/*
 * Writes the int key as four big-endian bytes first, then writes every byte XORed with it, giving
 * the layout that UnxoredInputStream reads back.
 */
package com.ixmevik.miscandroid.xor;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class XoredOutputStream extends OutputStream {
    private DataOutputStream os;
    private int key;

    public XoredOutputStream(OutputStream stream, int key) throws IOException {
	os = new DataOutputStream(stream);
	this.key = key;
	os.writeInt(key);
    }

    @Override
    public void close() throws IOException {
	os.close();
	super.close();
    }

    @Override
    public void write(int oneByte) throws IOException {
	// DataOutputStream.write keeps only the low 8 bits, so only the key's low byte changes the
	// data.
	os.write(key ^ oneByte);
    }
}
