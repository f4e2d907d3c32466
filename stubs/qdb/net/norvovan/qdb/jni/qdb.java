/*
 * Stand-in for NorvoVan's client library, which cannot be had here: blobs are files in the
 * session folder's blobs/ folder.
 */
package net.norvovan.qdb.jni;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;

import net.norvovan.qdb.Session;
import net.norvovan.qdb.exception.AliasNotFoundException;

public class qdb {
    /**
     * Stores the remaining bytes of content under alias; expiry is not kept. Returns 0 when it
     * replaced a blob and -1342177230 when it created one.
     */
    public static int blob_update(Path handle, String alias, ByteBuffer content, long expiry) {
        Path file = Session.file(handle, "blobs", alias);
        byte[] bytes = new byte[content.remaining()];
        content.duplicate().get(bytes);
        try {
            boolean existed = Files.exists(file);
            Files.createDirectories(file.getParent());
            Files.write(file, bytes);
            return existed ? 0 : -1342177230;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static int blob_get(Path handle, String alias, Reference<ByteBuffer> content) {
        Path file = Session.file(handle, "blobs", alias);
        if (!Files.exists(file)) {
            throw new AliasNotFoundException(alias);
        }
        try {
            content.value = ByteBuffer.wrap(Files.readAllBytes(file));
            return 0;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
