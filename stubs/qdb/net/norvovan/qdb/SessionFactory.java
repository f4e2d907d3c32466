/*
 * Stand-in for NorvoVan's client library, which cannot be had here: a small working replacement
 * that keeps each cluster's data in files, one folder per cluster address.
 */
package net.norvovan.qdb;

import java.io.File;
import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;

import net.norvovan.qdb.exception.ConnectionException;

/**
 * Opens sessions to the cluster named by a qdb://host:port URI. The data of all clusters lives
 * below the folder in the system property norvovan.data.dir (default norvovan-data).
 */
public class SessionFactory {
    private final String uri;
    private Session.SecurityOptions securityOptions;
    private long inputBufferSize;
    private long softMemoryLimit;

    public SessionFactory(String uri) {
        this.uri = uri;
    }

    public SessionFactory securityOptions(Session.SecurityOptions securityOptions) {
        this.securityOptions = securityOptions;
        return this;
    }

    public SessionFactory inputBufferSize(long inputBufferSize) {
        this.inputBufferSize = inputBufferSize;
        return this;
    }

    public SessionFactory softMemoryLimit(long softMemoryLimit) {
        this.softMemoryLimit = softMemoryLimit;
        return this;
    }

    public Session newSession() {
        URI parsed;
        try {
            parsed = new URI(uri);
        } catch (Exception e) {
            throw new ConnectionException("Invalid cluster URI: " + uri);
        }
        if (!"qdb".equals(parsed.getScheme()) || parsed.getHost() == null || parsed.getPort() < 0) {
            throw new ConnectionException("Invalid cluster URI, expected qdb://host:port: " + uri);
        }
        if (securityOptions != null) {
            for (String file : new String[] {securityOptions.userSecurityFile, securityOptions.clusterPublicKeyFile}) {
                if (new File(file).length() == 0) {
                    throw new ConnectionException("Security file is missing or empty: " + file);
                }
            }
        }
        Path dir = Paths.get(System.getProperty("norvovan.data.dir", "norvovan-data"),
                             parsed.getHost() + "_" + parsed.getPort());
        return new Session(dir, inputBufferSize, softMemoryLimit);
    }
}
