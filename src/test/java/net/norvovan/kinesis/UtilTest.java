/*
 * Unit tests of Util's helpers: table names from a short SHA-1 hash and the seeded table list, the
 * blacklist file, shard listing across pages with and without parent shards, the split of shards
 * between workers, and list partitioning.
 */
package net.norvovan.kinesis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import software.amazon.awssdk.services.kinesis.KinesisClient;
import software.amazon.awssdk.services.kinesis.model.ListShardsRequest;
import software.amazon.awssdk.services.kinesis.model.ListShardsResponse;
import software.amazon.awssdk.services.kinesis.model.Shard;

class UtilTest {
    @Test
    void hashIsTheFirstTwoBytesOfSha1AndAlwaysASeededTable() throws Exception {
        assertEquals("da39", Util.stringToHash(""));
        // null hashes the same as the empty string instead of throwing.
        assertEquals(Util.stringToHash(""), Util.stringToHash(null));
        assertEquals("a94a", Util.stringToHash("test"));

        Collection<String> tables = Util.seedTables("p_");
        // seedTables lists all 0x10000 four-hex-digit names for the prefix, 0000 through ffff, so
        // every sensor's table is among them, as the loop checks for 1000 ids.
        assertEquals(0x10000, tables.size());
        assertTrue(tables.contains("p_0000") && tables.contains("p_ffff"));
        for (int i = 0; i < 1000; i++) {
            assertTrue(tables.contains("p_" + Util.stringToHash("sensor-" + i)));
        }
    }

    @Test
    void blacklistTrimsLinesAndDropsEmptyOnes(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("blacklist");
        // Lines are trimmed, blank ones are dropped and repeats are kept once; a missing file
        // gives an empty set, not an error.
        Files.writeString(file, "a\n  b \n\n   \na\n");
        assertEquals(Set.of("a", "b"), Util.parseBlacklist(file.toString()));
        assertEquals(Set.of(), Util.parseBlacklist(dir.resolve("missing").toString()));
    }

    @Test
    void listsTheShardsOfEveryPageAndLeavesParentsOut() throws Exception {
        // Hands out one shard a page, as Kinesis does for a stream longer than its page size.
        KinesisClient client = new KinesisClient() {
            public String serviceName() {
                return "kinesis";
            }

            public void close() {
            }

            public ListShardsResponse listShards(ListShardsRequest request) {
                if (request.nextToken() == null) {
                    return ListShardsResponse.builder().shards(Shard.builder().shardId("s0").build()).nextToken("1").build();
                }
                // shardIdsByStreamName must follow nextToken to the next page and send the token
                // without the stream name, since ListShards does not accept both together.
                assertNull(request.streamName());
                return ListShardsResponse.builder().shards(Shard.builder().shardId("s1").parentShardId("s0").build()).build();
            }
        };
        // s1 names s0 as its parent, so s0 is dropped by default; passing true keeps parent
        // shards.
        assertEquals(Set.of("s1"), Util.shardIdsByStreamName(client, "stream"));
        assertEquals(Set.of("s0", "s1"), Util.shardIdsByStreamName(client, "stream", true));
    }

    @Test
    void everyShardGoesToExactlyOneWorker() {
        Set<String> shards = new HashSet<>();
        for (int i = 0; i < 20; i++) {
            // Twenty ids in the format Kinesis uses, shared among three workers.
            shards.add(String.format("shardId-%012d", i));
        }
        List<String> all = new ArrayList<>();
        for (int worker = 0; worker < 3; worker++) {
            all.addAll(Util.filterShardsForThisWorker(shards, worker, 3));
        }
        // Equal sizes and equal sets together show that no shard is taken twice and none is left
        // out.
        assertEquals(shards.size(), all.size());
        assertEquals(shards, new HashSet<>(all));
    }

    @Test
    void partitionsKeepOrderAndEndWithTheRest() {
        // Chunks of the given size come out in order, with the last chunk holding what is left; an
        // empty list gives no chunks.
        assertEquals(List.of(List.of(1, 2), List.of(3, 4), List.of(5)), Util.partitionList(List.of(1, 2, 3, 4, 5), 2));
        assertEquals(List.of(), Util.partitionList(List.of(), 2));
    }
}
