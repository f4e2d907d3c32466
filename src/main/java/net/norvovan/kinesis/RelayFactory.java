/*
 * Creates relays that share one list of table names and one push mode, but each relay opens its
 * own session from the session factory. Relay ids come from an atomic counter, so concurrent
 * callers get distinct ids, and every relay returned already has its writer.
 */
package net.norvovan.kinesis;

import java.io.IOException;
import java.util.AbstractCollection;
import java.util.concurrent.atomic.AtomicInteger;

import net.norvovan.qdb.SessionFactory;
import net.norvovan.qdb.ts.Writer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RelayFactory {
    private static final Logger logger = LoggerFactory.getLogger(RelayFactory.class);

    private SessionFactory sessionFactory;
    private AbstractCollection<String> tableNames;
    private Writer.PushMode pushMode;
    /**
     * Starts at 0 and increments on every attempt, including failed ones, so the ids can have
     * gaps.
     */
    private AtomicInteger nextRelayId = new AtomicInteger(0);

    public RelayFactory(SessionFactory sessionFactory,
                        AbstractCollection<String> tableNames,
                        Writer.PushMode pushMode) {
        this.sessionFactory = sessionFactory;
        this.tableNames = tableNames;
        this.pushMode = pushMode;
    }

    /**
     * The writer is initialized before return, so callers can enqueue at once. Failures are logged
     * and rethrown, and a session already opened for the relay is closed.
     */
    public Relay newRelay() throws IOException {
        Relay relay = null;
        try {
            relay = new Relay(nextRelayId.getAndIncrement(),
                                    this.sessionFactory.newSession(),
                                    this.tableNames,
                                    this.pushMode);
            relay.initWriter();
            return relay;
        } catch (Exception e) {
            logger.error("Unable to allocate new relay", e);
            // relay is null if newSession or the Relay constructor threw, so close runs only for a
            // failure in initWriter.
            if (relay != null) {
                relay.close();
            }
            throw e;
        }
    }
}
