/*
 * Stand-in for NorvoVan's client library, which cannot be had here: no entry under an alias.
 */
package net.norvovan.qdb.exception;

public class AliasNotFoundException extends RuntimeException {
    public AliasNotFoundException(String alias) {
        super("Alias not found: " + alias);
    }
}
