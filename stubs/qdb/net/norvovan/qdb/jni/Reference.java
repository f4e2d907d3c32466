/*
 * Stand-in for NorvoVan's client library, which cannot be had here: an out parameter.
 */
package net.norvovan.qdb.jni;

public class Reference<T> {
    public T value;
}
