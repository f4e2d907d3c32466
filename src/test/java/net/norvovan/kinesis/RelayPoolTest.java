/*
 * Tests when RelayPool reuses a relay and when it replaces one. pool builds a pool of one relay
 * over table t_0000 with FAST push, and the reset interval decides how old a relay may be before
 * acquire makes a new one. A replaced relay has its session set to null; when making the new relay
 * fails, acquire throws and the old relay stays in the pool.
 */
package net.norvovan.kinesis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.norvovan.qdb.Session;
import net.norvovan.qdb.SessionFactory;
import net.norvovan.qdb.exception.ConnectionException;
import net.norvovan.qdb.ts.Writer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RelayPoolTest {
    private static RelayPool pool(SessionFactory sessionFactory, long resetIntervalMillis) {
        RelayFactory factory = new RelayFactory(sessionFactory, new ArrayList<>(List.of("t_0000")), Writer.PushMode.FAST);
        return new RelayPool(factory, 1, resetIntervalMillis);
    }

    @Test
    void replacesARelayOlderThanTheResetInterval(@TempDir Path dir) throws Exception {
        System.setProperty("norvovan.data.dir", dir.toString());
        SessionFactory sessionFactory = new SessionFactory("qdb://localhost:2836");

        RelayPool young = pool(sessionFactory, 60_000);
        Relay relay = young.acquire();
        young.release(relay);
        // Within the interval, the same relay comes back.
        assertSame(relay, young.acquire());

        RelayPool old = pool(sessionFactory, 60_000);
        relay = old.acquire();
        // Backdating the creation time by 61 s puts the relay past the 60 s interval without
        // waiting.
        relay.initializedAtEpochMillis -= 61_000;
        old.release(relay);
        Relay replacement = old.acquire();
        assertNotSame(relay, replacement);
        // The old relay's session is cleared, and a size of 0 shows that the fresh relay is out on
        // loan rather than in the pool.
        assertNull(relay.session);
        assertEquals(0, old.size());
    }

    @Test
    void keepsTheOldRelayWhenNoNewRelayIsMade(@TempDir Path dir) throws Exception {
        System.setProperty("norvovan.data.dir", dir.toString());
        Path user = Files.writeString(dir.resolve("user.json"), "{}");
        Path key = Files.writeString(dir.resolve("cluster.key"), "key");
        // With a reset interval of 0, every relay counts as too old once a millisecond has passed,
        // which the sleeps below ensure.
        RelayPool pool = pool(new SessionFactory("qdb://localhost:2836")
            .securityOptions(Session.SecurityOptions.ofFiles(user.toString(), key.toString())), 0);

        // Removing the user file makes the next session fail to connect, so no replacement can be
        // made.
        Files.delete(user);
        Thread.sleep(2);
        // acquire passes on the ConnectionException, and the old relay stays in the pool.
        assertThrows(ConnectionException.class, pool::acquire);
        assertEquals(1, pool.size());

        RelayFactory failing = new RelayFactory(new SessionFactory("qdb://localhost:2836"), new ArrayList<>(List.of("t_0000")), Writer.PushMode.FAST) {
            private int made = 0;

            @Override
            public Relay newRelay() throws IOException {
                // The first relay, made when the pool is built, succeeds; every later one fails,
                // so the replacement in acquire fails.
                if (made++ > 0) {
                    throw new IOException("no writer");
                }
                return super.newRelay();
            }
        };
        pool = new RelayPool(failing, 1, 0);
        Thread.sleep(2);
        assertThrows(IOException.class, pool::acquire);
        assertEquals(1, pool.size());
    }
}
