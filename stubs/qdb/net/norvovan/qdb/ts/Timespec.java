/*
 * Stand-in for NorvoVan's client library, which cannot be had here: a point in time.
 */
package net.norvovan.qdb.ts;

import java.time.Instant;

public class Timespec {
    private final Instant instant;

    public Timespec(Instant instant) {
        this.instant = instant;
    }

    public static Timespec now() {
        return new Timespec(Instant.now());
    }

    public long toEpochMillis() {
        return instant.toEpochMilli();
    }

    @Override
    public String toString() {
        return instant.toString();
    }
}
