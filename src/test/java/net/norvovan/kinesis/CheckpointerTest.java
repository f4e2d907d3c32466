/*
 * Checks Checkpointer against a session whose data folder is a fresh temporary directory: a prefix
 * and shard with nothing stored start at TRIM_HORIZON, and a stored one resumes
 * AFTER_SEQUENCE_NUMBER at its latest value.
 */
package net.norvovan.kinesis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Path;

import net.norvovan.qdb.Session;
import net.norvovan.qdb.SessionFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import software.amazon.awssdk.services.kinesis.model.ShardIteratorType;
import software.amazon.awssdk.services.kinesis.model.StartingPosition;

class CheckpointerTest {
    @Test
    void resumesAfterTheLastStoredSequenceNumberPerPrefixAndShard(@TempDir Path dir) {
        System.setProperty("norvovan.data.dir", dir.toString());
        Session session = new SessionFactory("qdb://localhost:2836").newSession();

        assertEquals(ShardIteratorType.TRIM_HORIZON, Checkpointer.startingPosition(session, "a_", "shardId-1").type());

        Checkpointer.store(session, "a_", "shardId-1", "100");
        // The second store for the same prefix and shard replaces the first, so the position below
        // carries 200, not 100.
        Checkpointer.store(session, "a_", "shardId-1", "200");
        StartingPosition position = Checkpointer.startingPosition(session, "a_", "shardId-1");
        assertEquals(ShardIteratorType.AFTER_SEQUENCE_NUMBER, position.type());
        assertEquals("200", position.sequenceNumber());

        // Another prefix or another shard finds nothing, so checkpoints are keyed by both
        // together.
        assertNull(Checkpointer.retrieve(session, "b_", "shardId-1"));
        assertNull(Checkpointer.retrieve(session, "a_", "shardId-2"));
    }
}
