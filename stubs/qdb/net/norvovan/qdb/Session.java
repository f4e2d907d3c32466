/*
 * Stand-in for NorvoVan's client library, which cannot be had here: a session is the folder that
 * holds one cluster's blobs and tables.
 */
package net.norvovan.qdb;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

public class Session {
    private final Path dir;
    private final long inputBufferSize;
    private final long softMemoryLimit;

    public static class SecurityOptions {
        final String userSecurityFile;
        final String clusterPublicKeyFile;

        private SecurityOptions(String userSecurityFile, String clusterPublicKeyFile) {
            this.userSecurityFile = userSecurityFile;
            this.clusterPublicKeyFile = clusterPublicKeyFile;
        }

        public static SecurityOptions ofFiles(String userSecurityFile, String clusterPublicKeyFile) {
            return new SecurityOptions(userSecurityFile, clusterPublicKeyFile);
        }
    }

    Session(Path dir, long inputBufferSize, long softMemoryLimit) {
        this.dir = dir;
        this.inputBufferSize = inputBufferSize;
        this.softMemoryLimit = softMemoryLimit;
    }

    /**
     * The handle is the cluster's folder.
     */
    public Path handle() {
        return dir;
    }

    /**
     * Path of a blob or table file: kind is "blobs" or "tables", the name is URL-encoded.
     */
    public static Path file(Path handle, String kind, String name) {
        return handle.resolve(kind).resolve(URLEncoder.encode(name, StandardCharsets.UTF_8));
    }

    public String getMemoryInfo() {
        Runtime rt = Runtime.getRuntime();
        return String.format("heap used: %d bytes, heap total: %d bytes, heap max: %d bytes, input buffer size: %d, soft memory limit: %d",
                             rt.totalMemory() - rt.freeMemory(), rt.totalMemory(), rt.maxMemory(),
                             inputBufferSize, softMemoryLimit);
    }

    public void tidyMemory() {
        System.gc();
    }

    public void close() {
    }
}
