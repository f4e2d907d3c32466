/*
 * Stand-in for NorvoVan's client library, which cannot be had here: a batch writer that buffers
 * rows per table and appends them to the table files on flush, one line a row: timestamp, then
 * the values, separated by commas.
 */
package net.norvovan.qdb.ts;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.LinkedHashMap;
import java.util.Map;

import net.norvovan.qdb.Session;

public class Writer {
    public enum PushMode { ASYNC, FAST }

    public static class Builder {
        private final Session session;

        private Builder(Session session) {
            this.session = session;
        }

        /**
         * Both push modes write the same way here.
         */
        public Builder asyncPush() {
            return this;
        }

        public Builder fastPush() {
            return this;
        }

        public Writer build() {
            return new Writer(session);
        }
    }

    private final Session session;
    private Map<String, StringBuilder> linesByTable = new LinkedHashMap<>();

    private Writer(Session session) {
        this.session = session;
    }

    public static Builder builder(Session session) {
        return new Builder(session);
    }

    public void append(Table table, WritableRow row) {
        StringBuilder lines = linesByTable.computeIfAbsent(table.name, k -> new StringBuilder());
        lines.append(row.getTimestamp());
        for (Object value : row.values) {
            lines.append(',').append(value);
        }
        lines.append('\n');
    }

    /**
     * Appends the buffered rows to their table files. Writers of all sessions take turns, so rows
     * of one flush stay together.
     */
    public void flush() throws IOException {
        synchronized (Writer.class) {
            for (Map.Entry<String, StringBuilder> e : linesByTable.entrySet()) {
                Path file = Session.file(session.handle(), "tables", e.getKey());
                Files.createDirectories(file.getParent());
                Files.writeString(file, e.getValue(), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            }
        }
        linesByTable = new LinkedHashMap<>();
    }

    public void close() {
        linesByTable = new LinkedHashMap<>();
    }
}
