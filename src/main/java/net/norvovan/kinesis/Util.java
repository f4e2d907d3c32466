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

class Util {
	private static final Logger logger = LoggerFactory.getLogger(Util.class);
	/**
	 * 65536 is one name for each four-hex-digit suffix, 0000 through ffff.
	 */
	private static final int maxTables = 0x10000;

	// Returns the lower 16 bits of i as a four-digit hex string.
	private static String intToHexString(int i) {
		// E.g. 0x12345 gives "2345" and 255 gives "00ff".
		int j = i & 0xffff;
		assert (0 <= j && j <= maxTables);
		return String.format("%04x", j);
	}

	
	/** Parses a blacklist from a file. The general way in which this is accepted
	 *  is that every line in the file is interpreted as a sensor ID for examping.
	 *  Empty lines are filtered out.
	 */
	public static Set<String> parseBlacklist(String filename) {
		try {
			// Collecting into a set first collapses duplicate lines, and trimming then makes " a "
			// and "a" the same entry. A read failure yields an empty blacklist, so no sensor is
			// rejected by it.
			Set<String> xs;
			try (Stream<String> lines = Files.lines(Paths.get(filename))) {
				xs = lines.collect(Collectors.toSet());
			}
			Set<String> ret = new HashSet<String>(xs.size());

			for (String x: xs) {
				x = x.trim();
				if (!x.equals("")) {
					ret.add(x);
				}
			}

			return ret;
		} catch (IOException ex) {
			logger.warn("An error occured while reading blacklist: {}", ex);
			return new HashSet<>();
		}
	}

	/**
	 * Null hashes like the empty string. The result is always four lowercase hex characters, so
	 * there are at most 65536 values, the same range as the seedTables suffixes.
	 */
	public static String stringToHash(String x) throws Exception {
		if (x == null) {
			return stringToHash("");
		}

		// Only the first 16 bits (the first two bytes) of the SHA-1 digest are used.
		byte[] xs = x.getBytes("UTF-8");
		MessageDigest hasher = MessageDigest.getInstance("SHA-1");
		byte digest[] = hasher.digest(xs);
		return String.format("%02x%02x", digest[0], digest[1]);
	}

	// Given tableName, returns an offset in the range [0, relays.size()) to be
	// used for choosing a Relay object. For the "pi" and "kcf" tables the offset
	// returned is any random offset.
	private static int relayOffsetByTableName(ArrayList<Relay> relays, String tableName) {
		// These two tables are spread randomly across relays. Any other name always maps to the
		// same index for a given list size, e.g. hash 10 with 4 relays gives 2. relays must be
		// non-empty.
		if ("pi".equals(tableName) || "kcf".equals(tableName)) {
			return ThreadLocalRandom.current().nextInt(relays.size());
		} else {
			int hash = tableName.hashCode();
			return Math.abs(hash % relays.size());
		}
	}

	public static Relay relayByTableName(ArrayList<Relay> relays, String tableName) {
		int offset = relayOffsetByTableName(relays, tableName);
		logger.trace("Returning relay with offset {} for table {}", offset, tableName);
		try {
			return relays.get(offset);
		} catch (ArrayIndexOutOfBoundsException ex) {
			logger.error("Internal error, array index, hash code {}, offset: {}, size: {}", offset, relays.size());
			return relays.get(0);
		}
	}

	public static KinesisClient createKinesisClient(AwsCredentialsProvider provider) {
		return KinesisClient.builder()
				.credentialsProvider(provider)
				.build();
	}

	/**
	 * Up to 512 concurrent connections, with up to 10000 callers waiting to acquire one.
	 */
	public static KinesisAsyncClient createKinesisAsyncClient(AwsCredentialsProvider provider) {
		return KinesisAsyncClient.builder()
                .credentialsProvider(provider)
                .httpClientBuilder(NettyNioAsyncHttpClient.builder()
                        .maxConcurrency(512)
                        .maxPendingConnectionAcquires(10_000)
                        .readTimeout(Duration.ZERO))
                .build();
	}
	

	public static Set<String> shardIdsByStreamName(KinesisClient client, String streamName) throws Exception {
		return shardIdsByStreamName(client, streamName, false);
	}
	
	// Fetch shard ids for a particular stream.
	public static Set<String> shardIdsByStreamName(KinesisClient client, String streamName, boolean includeParents) throws Exception {
		ListShardsRequest request = ListShardsRequest.builder()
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
		Map<String, List<String>> childShards = new HashMap<>();
		
		for (Shard s: shards) {
			logger.info("In stream {}, found shard with id {}", streamName, s.shardId());
			shardIds.add(s.shardId());

			if (s.parentShardId() != null) {
				String parent = s.parentShardId();
				if (!childShards.containsKey(parent)) {
					childShards.put(parent, new ArrayList<String>());
				}
				logger.info("parent shard {} has child {}", parent, s.shardId());
				childShards.get(parent).add(s.shardId());
			}
			// A merged shard has a second, adjacent parent.
			if (s.adjacentParentShardId() != null) {
				childShards.computeIfAbsent(s.adjacentParentShardId(), k -> new ArrayList<String>()).add(s.shardId());
			}
		}

		if (!includeParents) {
			Set<String> parentShardIds = childShards.keySet();
			logger.info("Excluding {} parent streams from consideration", parentShardIds.size());
			shardIds.removeAll(parentShardIds);
		} 
		
		return shardIds;
	}
	
	/**
	 * String.hashCode is fixed by the language, so every worker with the same set and workerTotal
	 * computes the same split and each shard lands on exactly one worker. E.g. hashCode 7 with 3
	 * workers goes to worker 1.
	 */
	public static List<String> filterShardsForThisWorker(Set<String> shards, int workerId, int workerTotal) {
		List<String> ret = new ArrayList<>();
		
		for (String s: shards) {
			logger.info("string hashCode == {}, modulo = {}", s.hashCode(), Math.abs(s.hashCode() % workerTotal));
			if (Math.abs(s.hashCode() % workerTotal) == workerId) {
				ret.add(s);
			}
		}
		
		logger.info ("{} total shards reduced to {} shards for this worker {}/{}",
				shards.size(),
				ret.size(),
				workerId,
				workerTotal);

		return ret;
	}

	// Builds the set of all table names for the given prefix in advance.
	public static AbstractCollection<String> seedTables(String prefix) {
		AbstractCollection<String> tableNames = new ObjectOpenHashSet<>();

		logger.info ("seeding all table mappings for relay with prefix {}", prefix);

		for (int i = 0; i < maxTables; ++i) {
			String tableName = prefix + intToHexString(i);
			tableNames.add(tableName);
		}

		return tableNames;
	}


	/**
	 * The sublists are views of xs, so xs must not be structurally changed while they are in use.
	 * E.g. 5 items with n 2 give sizes 2, 2, 1, and an empty list gives no partitions.
	 */
	public static <T> List<List<T>> partitionList(List<T> xs, int n) {
		List<List<T>> partitions = new ArrayList<>();
		for (int i = 0; i < xs.size(); i += n) {
			partitions.add(xs.subList(i, Math.min(i + n, xs.size())));
		}
		return partitions;
	}
}
