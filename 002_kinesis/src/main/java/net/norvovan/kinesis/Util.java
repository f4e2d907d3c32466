/*
 * Static helpers with no shared state but a logger, so they need no call order. They read a
 * blacklist file into trimmed names, hash strings to four-hex suffixes and list every such table
 * name, and map a table name to a relay. They also build Kinesis clients, list a stream's shards
 * across pages and split them among workers, and cut lists into fixed-size chunks.
 */
package net.norvovan.kinesis;

import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.http.nio.netty.NettyNioAsyncHttpClient;
import software.amazon.awssdk.services.kinesis.KinesisAsyncClient;
import software.amazon.awssdk.services.kinesis.KinesisClient;
import software.amazon.awssdk.services.kinesis.model.ListShardsRequest;
import software.amazon.awssdk.services.kinesis.model.ListShardsResponse;
import software.amazon.awssdk.services.kinesis.model.Shard;

/**
 * Utility methods for kinesis/AWS
 */
class Util {
    private static final Logger logger = LoggerFactory.getLogger(Util.class);
    /**
     * Count of four-hex-digit suffixes (0000 to ffff); seedTables loops below it, so
     * intToHexString's assert holds there.
     */
    private static final int maxTables = 65536;

    /**
     * Only the low 16 bits are kept, so 65537 (0x10001) becomes "0001".
     */
    private static String intToHexString(int i) {
        /* Convert an int to a 4 digit hex string */
        int j = (i & 0x0000ffff);
        assert (0 <= j && j <= maxTables);
        return String.format("%04x", j);
    }

    /**
     * A missing or unreadable file is not fatal: the warning is logged and an empty set is
     * returned.
     */
    public static Set<String> parseBlacklist(String filename) {
        try {
	    Set<String> xs;
	    try (Stream<String> lines = Files.lines(Paths.get(filename))) {
		xs = lines.collect(Collectors.toSet());
	    }
	    // Lines are trimmed after the first set is built, so " a" and "a" collapse into one entry
	    // and blank lines are dropped.
	    Set<String> ret = new HashSet<>(xs.size());
	    for (String x : xs) {
		x = x.trim();
		if (!x.equals("")) ret.add(x);
	    }
	    return ret;
        } catch (IOException e) {
	    logger.warn("An error occured while reading blacklist: {}", e);
	    return new HashSet<String>();
        }
    }

    /**
     * A null input hashes the same as the empty string.
     */
    public static String stringToHash(String x) throws Exception{
        if (x == null) {
            return stringToHash("");
        }
        byte[] xs = x.getBytes("UTF-8");
        MessageDigest hasher = MessageDigest.getInstance("SHA-1");
        xs = hasher.digest(xs);
        // Only the first two SHA-1 bytes are kept. Formatter prints a negative byte unsigned, so
        // the result is always four hex characters, one of the 65536 suffixes seedTables lists.
        return String.format("%02x%02x",xs[0],xs[1]);
    }

    /**
     * An empty relay list makes nextInt or % throw, and a null name other than the two special
     * ones throws at hashCode.
     */
    private static int relayOffsetByTableName(ArrayList<Relay> relays, String tableName) {
        /* Given the array list of relays and the name of the table to which we
         * would like to write do, pick a relay. */
        if ("pi".equals(tableName) || "kcf".equals(tableName)) {
            // These two tables are spread randomly over all relays instead of being pinned to one.
            return ThreadLocalRandom.current().nextInt(relays.size());
        }
        int hash = tableName.hashCode();
        // Taking the remainder first keeps the result in [0, size) even for negative hashes: hash
        // -7 with 3 relays gives -7 % 3 = -1, then 1.
        return Math.abs(hash % relays.size());
    }

    public static Relay relayByTableName(ArrayList<Relay> relays, String tableName){
        final int offset = relayOffsetByTableName(relays, tableName);
        logger.trace("Returning relay with offset {} for table {}", offset, tableName);
        try {
            return relays.get(offset);
        }  catch(ArrayIndexOutOfBoundsException e) {
            logger.error("Internal error, array index, hash code {}, offset: {}, size: {}",
                    offset,
                    relays.size());
            return relays.get(0);


        }
    }

    public static KinesisClient createKinesisClient(AwsCredentialsProvider provider) {
        return KinesisClient.builder().credentialsProvider(provider).build();
    }

    /**
     * Builds on a Netty client allowing 512 concurrent connections and up to 10000 requests queued
     * for one.
     */
    public static KinesisAsyncClient createKinesisAsyncClient(AwsCredentialsProvider provider) {
        return KinesisAsyncClient.builder().credentialsProvider(provider)
	    .httpClientBuilder(
	       NettyNioAsyncHttpClient.builder()
		   .maxConcurrency(512)
		   .maxPendingConnectionAcquires(10000)
		   .readTimeout(Duration.ZERO)).build();
    }

    /**
     * Defaults to dropping shards that have children.
     */
    public static Set<String> shardIdsByStreamName(KinesisClient client, String streamName) throws Exception {
	return shardIdsByStreamName(client, streamName, false);
    }

    /**
     * Get all shardIds from Kinesis
     * @param client Kinesis client
     * @param streamName  of the shard to get
     * @param includeParents whether to keep shards that have children
     * @return Set of shardIds as strings for use in querying kinesis.
     */
    public static Set<String> shardIdsByStreamName(KinesisClient client, String streamName, boolean includeParents) throws Exception{

        ListShardsRequest request = ListShardsRequest
                .builder()
                .streamName(streamName)
                .build();

        ListShardsResponse response = client.listShards(request);
        List<Shard> shards = new ArrayList<>(response.shards());
        // A long list comes in pages; each further page is asked for by its token alone.
        while (response.nextToken() != null) {
            response = client.listShards(ListShardsRequest.builder().nextToken(response.nextToken()).build());
            shards.addAll(response.shards());
        }

        Set<String> shardIds = new HashSet<>();

	// Maps each parent shard id to the shards listed as its children.
	Map<String, List<String>> childShards = new HashMap<>();

        for (Shard s : shards) {
            logger.info("In stream {}, found shard with id {}", streamName, s.shardId());
            shardIds.add(s.shardId());
	    if (s.parentShardId() != null) {
		String parent = s.parentShardId();
		if (!childShards.containsKey(parent))
		    childShards.put(parent, new ArrayList<>());
		logger.info("parent shard {} has child {}", parent, s.shardId());
		childShards.get(parent).add(s.shardId());
	    }
	    // A merged shard has a second, adjacent parent.
	    if (s.adjacentParentShardId() != null)
		childShards.computeIfAbsent(s.adjacentParentShardId(), k -> new ArrayList<>()).add(s.shardId());
        }

	// Split A into B and C gives {A: [B, C]}, leaving {B, C}. Merging B and C into D puts both
	// under D, so only D stays. Parent ids absent from the listing are ignored by removeAll.
	if (!includeParents) {
	    // Get rid of the shards that are parents of other shards
	    Set<String> parentShardIds = childShards.keySet();
	    logger.info("Excluding {} parent streams from consideration", parentShardIds.size());
	    shardIds.removeAll(parentShardIds);
	}

        return shardIds;
    }

    /**
     * workerId must lie in [0, workerTotal), and a workerTotal of 0 throws ArithmeticException.
     * For a fixed total, each shard matches exactly one worker id.
     */
    public static List<String> filterShardsForThisWorker(Set<String> shards, int workerId, int workerTotal) {
        List<String> ret = new ArrayList<>();
        for (String s : shards) {
            logger.info("string hashCode == {}, modulo = {}", s.hashCode(), Math.abs(s.hashCode() % workerTotal));
            // Same remainder-then-abs rule as relay picking: hash -5 with 3 workers gives -2, then
            // worker 2.
            if (Math.abs(s.hashCode() % workerTotal) == workerId)
                ret.add(s);
        }
        logger.info("{} total shards reduced to {} shards for this worker {}/{}",
                                                            shards.size(), ret.size(), workerId, workerTotal);

        return ret;
    }

    /**
     * Returns all 65536 names from prefix+"0000" to prefix+"ffff".
     */
    public static AbstractCollection<String> seedTables(String prefix) {
        ObjectOpenHashSet<String> tableNames = new ObjectOpenHashSet<String>();
        logger.info("seeding all table mappings for relay with prefix {}", prefix);
        for (int i=0; i<Util.maxTables; ++i) {
            String tableName = prefix + intToHexString(i);
            tableNames.add(tableName);
        }
        return tableNames;
    }




    /**
     * Chunks are subList views backed by xs, not copies, so a structural change to xs invalidates
     * them. n must be positive.
     */
    public static <T> List<List<T>> partitionList(List<T> xs, int n) {
	List<List<T>> partitions = new ArrayList<>();
	// Size 5 with n = 2 gives ranges [0,2), [2,4) and [4,5); the last chunk is shorter.
	for (int i=0; i<xs.size(); i+=n) {
	    partitions.add(xs.subList(i, Math.min(i+n, xs.size())));
	}
	return partitions;
    }

}
