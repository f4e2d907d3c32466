/*
 * Stand-in for NorvoVan's client library, which cannot be had here: a time-series table, kept as
 * a file in the session folder's tables/ folder.
 */
package net.norvovan.qdb.ts;

import net.norvovan.qdb.Session;

public class Table {
    final Session session;
    final String name;

    public Table(Session session, String name) {
        this.session = session;
        this.name = name;
    }

    public static Table likeOther(Table other, String name) {
        return new Table(other.session, name);
    }
}
