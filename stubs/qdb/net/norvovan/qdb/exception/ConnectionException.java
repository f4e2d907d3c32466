/*
 * Stand-in for NorvoVan's client library, which cannot be had here: a session could not be opened.
 */
package net.norvovan.qdb.exception;

public class ConnectionException extends RuntimeException {
    public ConnectionException(String message) {
        super(message);
    }
}
