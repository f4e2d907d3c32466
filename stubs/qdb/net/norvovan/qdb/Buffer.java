/*
 * Stand-in for NorvoVan's client library, which cannot be had here: the bytes of a blob read
 * through jni.qdb.blob_get.
 */
package net.norvovan.qdb;

import java.nio.ByteBuffer;

import net.norvovan.qdb.jni.Reference;

public class Buffer {
    private ByteBuffer bytes;

    private Buffer(ByteBuffer bytes) {
        this.bytes = bytes;
    }

    public static Buffer wrap(Session session, Reference<ByteBuffer> ref) {
        return new Buffer(ref.value);
    }

    public ByteBuffer toByteBuffer() {
        return bytes;
    }

    public void close() {
        bytes = null;
    }
}
