/*
 * Stand-in for NorvoVan's client library, which cannot be had here: one row of a time-series
 * table, a timestamp and its column values.
 */
package net.norvovan.qdb.ts;

public class WritableRow {
    private final Timespec timestamp;
    final Object[] values;

    public WritableRow(Timespec timestamp, Object... values) {
        this.timestamp = timestamp;
        this.values = values;
    }

    public Timespec getTimestamp() {
        return timestamp;
    }
}
