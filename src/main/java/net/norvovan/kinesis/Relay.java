/*
 * Wraps one database session, a writer and an index of tables by name, and appends parsed rows to
 * them in batches. The constructor builds the index, and initWriter must then create the writer
 * before enqueue or flush is called. enqueue appends each work item to its table, flush pushes the
 * writer and resets the row count, and close releases the writer and then the session. currentSize
 * counts the rows enqueued since the last flush.
 */
package net.norvovan.kinesis;

import java.io.IOException;
import java.time.Instant;
import java.util.AbstractCollection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.norvovan.qdb.Session;
import net.norvovan.qdb.ts.Table;
import net.norvovan.qdb.ts.WritableRow;
import net.norvovan.qdb.ts.Writer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class Relay {
    private static final Logger logger = LoggerFactory.getLogger(Relay.class);

    private Random rand;
    /**
     * Rows enqueued since the last flush, including rows whose append failed.
     */
    int currentSize;
    Session session;
    Map<String, Table> tablesByName;
    Writer writer;
    Writer.PushMode pushMode;
    long initializedAtEpochMillis;

    /**
     * Pairs a row with the name of the table it goes to; the name must be one of the relay's table
     * names.
     */
    public static class WorkItem {
        String tableName;
        WritableRow row;

        public WorkItem(String tableName, WritableRow row) {
            this.tableName = tableName;
            this.row = row;
        }
    }

    public Relay(int relayId, Session session,
                 AbstractCollection<String> tableNames,
                 Writer.PushMode pushMode) {
        // Age is measured from construction, not from initWriter.
        this.initializedAtEpochMillis = Instant.now().toEpochMilli();
        this.session = session;
        this.pushMode = pushMode;
        this.tablesByName = initTablesByName(session, tableNames);
    }

    static Map<String, Table> initTablesByName(Session session,
                                               AbstractCollection<String> tableNames) {

        HashMap<String, Table> ret = new HashMap<String, Table>(tableNames.size());

        // Only the first name opens a Table on the session; every entry, the first included, is
        // then made with Table.likeOther from that Table. An empty name collection yields an empty
        // map and opens no Table.
        Table reusableTable = null;

        logger.info("Preparing table index for {} tables", tableNames.size());

        for (String tableName : tableNames) {
            if (reusableTable == null) {
                reusableTable = new Table(session, tableName);
            }

            ret.put(tableName, Table.likeOther(reusableTable, tableName));
        }

        logger.info("Prepared table index");

        return ret;
    }

    public void close() throws IOException {
        logger.info("Closing writer");
        // Fields are nulled so a second close() does nothing. The session is closed even if the
        // writer fails to close.
        try {
            if(this.writer != null) {
                this.writer.close();
                this.writer = null;
            }
        } finally {
            logger.info("Closing session");
            if(this.session != null) {
                this.session.close();
                this.session = null;
            }
        }

        logger.info("Relay closed");
    }

    /**
     * @return current number of open rows
     */
    public int size() {
        return this.currentSize;
    }

    /**
     * Return the age of this relay, in milliseconds.
     * @return The age of this relay in milliseconds
     */
    public long ageMillis() {
        return Instant.now().toEpochMilli() - this.initializedAtEpochMillis;
    }

    /**
     * @param work List of work items, each holding a table name and a row
     */
    public void enqueue(List<Relay.WorkItem> work) {
        assert(writer != null);

        for (Relay.WorkItem item : work) {
            processRow(item.row, item.tableName);
        }
        // Adds the whole list size, even for rows that processRow failed to append, because those
        // errors are not rethrown.
        this.currentSize += work.size();
    }

    /**
     * Flushes batch writer and resets internal counter
     */
    public void flush() throws IOException {
        assert(writer != null);

        writer.flush();
        // The count is reset only after writer.flush returns, so a failed flush keeps it.
        currentSize = 0;
    }

    private static Writer createWriter(Session session,
                                       Writer.PushMode pushMode) throws IOException {
        logger.info("create pinned writer with pushMode: {}", pushMode.toString());
        switch(pushMode) {
        case ASYNC:
            return Writer.builder(session)
                .asyncPush()
                .build();
        case FAST:
            return Writer.builder(session)
                .fastPush()
                .build();
        // Any push mode other than ASYNC or FAST is refused with a RuntimeException.
        default:
            throw new RuntimeException("Unsupported pushMode: " + pushMode.toString());
        }
    }

    public void initWriter() throws IOException {
        assert(tablesByName != null);
        assert(session != null);
        // These checks only run when assertions are enabled.
        assert(writer == null);

        logger.info("resetting batch writer");
        this.writer = createWriter(session, this.pushMode);

        logger.info("Relay initialized");
    }

    /**
     * Appends a row to a table
     * @param row the {@link net.norvovan.qdb.ts.WritableRow} to append
     * @param tableName the name of the table
     */
    private void processRow(WritableRow row, String tableName) {
        try {
            Table table = this.tablesByName.get(tableName);
            assert(table != null);

            this.writer.append(table, row);
        } catch (Exception e) {
            // Errors are logged and swallowed, so one bad row does not stop the rest of the batch,
            // and the caller is not told.
            logger.error("An error occured while writing row: ", e);

            e.printStackTrace();
        }
    }

}
