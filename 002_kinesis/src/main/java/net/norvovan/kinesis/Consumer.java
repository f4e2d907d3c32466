/*
 * Reads records from a fixed set of Kinesis shards in one polling thread and writes the parsed
 * rows to the database through relays borrowed from a RelayPool. run() loops over the shards,
 * doPoll fetches records with the cached or checkpoint-derived shard iterator, and handleResult
 * parses each record into rows and drops rejected ones. It then writes the rows in batches through
 * handleBatch and stores the last sequence number as a checkpoint. Per-shard meters built in the
 * constructor are updated after each response, and gracefulStop sets a flag that is read between
 * shards and between batches.
 */
package net.norvovan.kinesis;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.DistributionSummary;
import io.micrometer.core.instrument.Tag;

import java.io.IOException;
import java.time.Duration;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import net.norvovan.qdb.Session;
import net.norvovan.qdb.SessionFactory;
import net.norvovan.qdb.ts.Timespec;
import net.norvovan.qdb.ts.WritableRow;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.services.kinesis.KinesisClient;
import software.amazon.awssdk.services.kinesis.model.ExpiredIteratorException;
import software.amazon.awssdk.services.kinesis.model.GetRecordsRequest;
import software.amazon.awssdk.services.kinesis.model.GetRecordsResponse;
import software.amazon.awssdk.services.kinesis.model.GetShardIteratorRequest;
import software.amazon.awssdk.services.kinesis.model.ProvisionedThroughputExceededException;
import software.amazon.awssdk.services.kinesis.model.Record;
import software.amazon.awssdk.services.kinesis.model.ShardIteratorType;
import software.amazon.awssdk.services.kinesis.model.StartingPosition;

/**
 * Runs as its own thread; each instance owns its shard list, iterator cache and meters, and only
 * the two checkpoint methods are synchronized.
 */
class Consumer extends Thread {
    private static final Logger logger = LoggerFactory.getLogger(Consumer.class);
    private SessionFactory sessionFactory;
    private Session session = null;
    private RelayPool relayPool;
    private int batchSize;
    private Class<? extends Parser> parserClass;
    private List<String> shardIds;
    /**
     * Holds the next iterator for each shard from the last GetRecords call; a key mapped to null
     * means the shard has ended, and a missing key means the iterator must be rebuilt from the
     * checkpoint.
     */
    private Map<String, String> shardIteratorsById = new HashMap<>();
    private String prefix;
    private AbstractCollection<String> tableNames;
    private String streamName;
    private KinesisClient client;
    /**
     * Completed with true after a graceful stop, or exceptionally when run() fails or reaches the
     * error limit.
     */
    private CompletableFuture<Boolean> isStopped;
    private AtomicReference<Boolean> shouldStop;
    private CompletableFuture<Void> subscriptionFuture;
    private Set<String> blacklist;
    private long rejectionAgeMs;
    /**
     * Read by the lag time gauge registered in the constructor; recordResultMetrics writes
     * millisBehindLatest into it after every response.
     */
    private Map<String, AtomicLong> lastLagByShardId = new HashMap<>();
    private Map<String, DistributionSummary> batchSizeDistributionByShardId = new HashMap<>();
    private Map<String, DistributionSummary> kinesisResponseSizeDistributionByShardId = new HashMap<>();
    private Map<String, Counter> kinesisRequestsCounterByShardId = new HashMap<>();
    private Map<String, DistributionSummary> recordAgeDistributionByShardId = new HashMap<>();
    private Map<String, Counter> recordsCounterByShardId = new HashMap<>();
    private Map<String, Counter> emptyKinesisResponseCounterByShardId = new HashMap<>();
    private Map<String, Counter> rejectedRecordsCounterByShardId = new HashMap<>();
    private Counter recordsCounter;


    public Consumer(KinesisClient client,
                    SessionFactory sessionFactory,
                    RelayPool relayPool,
                    int batchSize,
                    long rejectionAgeMs,
                    Set<String> blacklist,
                    List<Tag> tags,
                    Class<? extends Parser> parserClass,
                    List<String> shardIds,
                    String prefix,
                    Counter recordsCounter,
                    String streamName) throws Exception {
        this.client = client;
        this.sessionFactory = sessionFactory;
        this.batchSize = batchSize;
        this.rejectionAgeMs = rejectionAgeMs;
        this.blacklist = blacklist;
        this.parserClass = parserClass;
        this.shardIds = shardIds;
        this.prefix = prefix;
        this.recordsCounter = recordsCounter;
        this.streamName = streamName;
        this.relayPool = relayPool;
        this.isStopped = new CompletableFuture<>();
        this.shouldStop = new AtomicReference<>(false);

        for (String shardId : shardIds) {

            // A copy of the shared tags, so adding the shardId tag does not change the caller's
            // list or the tags of the other shards.
            List<Tag> shardTags = new LinkedList<>(tags);
            shardTags.add(Tag.of("shardId", shardId));

            logger.info("Metric tags used for shardId {}: {}", shardId, shardTags.toString());

            // Every meter for a shard uses the same tag set, so meters with the same name differ
            // only by their shardId tag.
            recordsCounterByShardId.put(shardId, Metrics.registry.counter("records", shardTags));
            emptyKinesisResponseCounterByShardId.put(shardId, Metrics.registry.counter("empty_responses", shardTags));
            rejectedRecordsCounterByShardId.put(shardId, Metrics.registry.counter("rejected_records", shardTags));

            kinesisRequestsCounterByShardId.put(shardId, Metrics.registry.counter("requests", shardTags));

            AtomicLong lastLag = new AtomicLong();
            lastLagByShardId.put(shardId,
                                 lastLag);
            Metrics.registry.more().timeGauge("lag",
                                              shardTags,
                                              lastLag,
                                              TimeUnit.MILLISECONDS,
                                              x -> x.doubleValue());

            batchSizeDistributionByShardId.put(shardId, Metrics.registry.summary("batch.size", shardTags));
            kinesisResponseSizeDistributionByShardId.put(shardId, Metrics.registry.summary("response.size", shardTags));

            // Built with a builder instead of summary() so it can publish the listed percentiles,
            // in milliseconds, over a 15-minute window.
            recordAgeDistributionByShardId.put(shardId,
                                               DistributionSummary.builder("record.age").
                                               baseUnit("ms").
                                               minimumExpectedValue(1L).
                                               maximumExpectedValue(500654080L).
                                               publishPercentiles(0.99999, 0.9999, 0.999, 0.99, 0.9).
                                               tags(shardTags).
                                               distributionStatisticExpiry(Duration.ofMinutes(15)).
                                               register(Metrics.registry));
        }
    }


    /**
     * Polls the kinesis shards in a loop until a graceful stop is
     * requested.
     */
    public void run() {
        // errorCount counts consecutive failed passes; it goes back to zero after any pass that
        // completes, and reaching maxErrors exits the process.
        long errorCount = 0;
        final long maxErrors = 30;

        try {
            // One parser instance is created per thread and used for every record; if it cannot be
            // instantiated, run() ends through the outer catch.
            Parser parser = PluginLoader.instantiate(this.parserClass);

            while(!shouldStop.get()) {
                // The session is opened lazily on the first pass; this call sits outside the inner
                // try, so a failure here ends the thread instead of counting as a retryable error.
                if(session == null) {
                    logger.info("No session initialized yet, initializing new session");
                    this.session = sessionFactory.newSession();
                }

                try {
                    boolean noneHaveData = true;
                    boolean rateLimited = false;
                    // Shards are polled in order with one GetRecords call each per pass; a
                    // rate-limit or expired-iterator error on one shard does not stop the others
                    // in the same pass.
                    for (String shardId : shardIds) {
                        if (shouldStop.get()) {
                            break;
                        }

                        try {
                            boolean hasData = doPoll(parser, shardId);
                            if (hasData) {
                                noneHaveData = false;
                            }
                        } catch (ProvisionedThroughputExceededException e) {
                            logger.warn("rate limit exceeded, waiting 5s");
                            rateLimited = true;
                        } catch (ExpiredIteratorException e) {
                            logger.warn("Iterator expired for shard {}, doing nothing", shardId);
                        }
                    }

                    // The two waits add up, so a pass that had no data and was also rate limited
                    // sleeps 10 seconds in all.
                    if (noneHaveData) {
                        logger.info("no data for any shards, waiting 5s");
                        Thread.sleep(5000);
                    }

                    if (rateLimited) {
                        logger.info("one of the shards was rate limited, waiting for 5s");
                        Thread.sleep(5000);
                    }
                    errorCount = 0;

                } catch(Exception e) {
                    logger.error("Unexpected exception while supervising consumers: ", e);
                    errorCount++;

                    // The backoff grows linearly: the third failed pass in a row sleeps 45000 ms,
                    // and the 30th stops the process instead of sleeping.
                    long errorSleepMs = errorCount * 15000;
                    if(errorCount >= maxErrors) {
                        logger.error("too many errors!");
                        isStopped.completeExceptionally(e);
                        System.exit(-1);
                    }

                    logger.info("error count = {}, sleeping for {} ms", errorCount, errorSleepMs);
                    Thread.sleep(errorSleepMs);
                }
            }
            // Reached only after shouldStop was seen, so a normal stop completes the future with
            // true.
            isStopped.complete(true);
        } catch(Exception e) {
            logger.error("Unexpected exception", e);

            logger.error("Consumer will stop");
            try {
                isStopped.completeExceptionally(e);
            } catch(Exception e2) {
                logger.error("Error while completing isStopped!", e2);
            }
        }
        logger.info("Consumer is completed");
    }

    public void gracefulStop() {
        // Only sets the flag; the thread still finishes its current poll or batch, and any sleep
        // already started, before run() returns.
        this.shouldStop.set(true);
    }

    public CompletableFuture<Boolean> isStopped() {
        return isStopped;
    }

    /**
     * Checkpoint reads and writes both use this consumer's session and are serialized on this
     * instance.
     */
    private synchronized StartingPosition getStartingPosition(String shardId) {
        return Checkpointer.startingPosition(this.session, this.prefix, shardId);
    }

    private synchronized void storeCheckpoint(String shardId, String sequenceNumber) {
        Checkpointer.store(this.session, this.prefix, shardId, sequenceNumber);
    }

    private String getShardIterator(String shardId) {
        StartingPosition pos = getStartingPosition(shardId);

        GetShardIteratorRequest.Builder builder =
            GetShardIteratorRequest.builder()
            .streamName(streamName)
            .shardIteratorType(pos.type())
            .shardId(shardId);

        // Only AFTER_SEQUENCE_NUMBER needs a sequence number; for the other iterator types none is
        // sent.
        if (pos.type() == ShardIteratorType.AFTER_SEQUENCE_NUMBER) {
            builder = builder.startingSequenceNumber(pos.sequenceNumber());
        }

        GetShardIteratorRequest itReq = builder.build();

        String shardIterator = client.getShardIterator(itReq).shardIterator();
        logger.debug("shard id {} has iterator iterator = {}", shardId, shardIterator);
        return shardIterator;
    }

    private void recordResultMetrics(String shardId, GetRecordsResponse result) {
        // This runs after the response was handled, so a response whose handling threw is not
        // counted.
        kinesisRequestsCounterByShardId.get(shardId).increment();
        kinesisResponseSizeDistributionByShardId.get(shardId).record(result.records().size());
        lastLagByShardId.get(shardId).set(result.millisBehindLatest());
        recordsCounterByShardId.get(shardId).increment(result.records().size());
        recordsCounter.increment(result.records().size());
        if (result.records().size() == 0) {
            emptyKinesisResponseCounterByShardId.get(shardId).increment();
        }
    }

    private boolean doPoll(Parser parser, String shardId) throws Exception{
        String shardIterator = null;

        try {
            // Uses containsKey rather than a null check, because a cached null iterator marks an
            // ended shard and must not trigger a new GetShardIterator call.
            if (shardIteratorsById.containsKey(shardId)) {
                shardIterator = shardIteratorsById.get(shardId);
            } else {
                shardIterator = getShardIterator(shardId);
            }

            // This is either a cached null from a closed shard or a null returned by
            // GetShardIterator; in both cases the shard counts as having no data on every pass.
            if (shardIterator == null) {
                logger.debug("shard {} has ended", shardId);
                return false;
            }

            return doPoll(parser, shardId, shardIterator);
        } catch (ExpiredIteratorException e) {
            logger.warn("Iterator expired for shard {}, removing entry", shardId);
            // Dropping the entry makes the next pass rebuild the iterator from the stored
            // checkpoint, so records after the last checkpoint are read again.
            shardIteratorsById.remove(shardId);
            throw e;
        }
    }

    private boolean doPoll(Parser parser, String shardId, String shardIterator)
        throws Exception {

        // 10000 is the largest record count that a single GetRecords call accepts.
        GetRecordsRequest getRecordsRequest = GetRecordsRequest.builder()
            .shardIterator(shardIterator)
            .limit(10000)
            .build();

        GetRecordsResponse result = client.getRecords(getRecordsRequest);
        logger.debug("has result, hasRecords = {}, records size = {}",
                    result.hasRecords(), result.records().size());

        if (result.hasRecords() && result.records().size() > 0) {
            handleResult(parser, shardId, result);
        }

        logger.debug("putting next shard iterator for shard {}", shardId);
        // The next iterator is cached only after handleResult returns, so if writing throws, the
        // old iterator stays and the same records are fetched on the next pass. After a stop
        // during handleResult, the iterator still advances here without a checkpoint, but this
        // cache lives only in memory.
        shardIteratorsById.put(shardId, result.nextShardIterator());

        recordResultMetrics(shardId, result);

        // Returns true when this response carried at least one record, whether or not any of its
        // rows were kept.
        return result.records().size() > 0;
    }

    /**
     * Gives the age of the row's timestamp against the current clock, in milliseconds. For
     * example, a row stamped at 10000 ms epoch and read at 12500 ms gives 2500, and a timestamp in
     * the future gives a negative age.
     */
    private static long rowAgeMs(WritableRow row) {
        Timespec rowTs = row.getTimestamp();
        Timespec nowTs = Timespec.now();
        return nowTs.toEpochMillis() - rowTs.toEpochMillis();
    }

    private void measureRecordAge(String shardId, WritableRow row) throws IOException{

        recordAgeDistributionByShardId.get(shardId).record(rowAgeMs(row));
    }

    /**
     * Each batch takes its own relay from the pool and flushes it before release, so a relay goes
     * back to the pool with no pending rows. Returns false when a stop was asked for and the batch
     * was not written.
     */
    private boolean handleBatch(List<Relay.WorkItem> batch) throws Exception{
        if(shouldStop.get()) {
            return false;
        }

        Relay relay = relayPool.acquire();
        try {
            relay.enqueue(batch);

            relay.flush();
        } finally {
            this.relayPool.release(relay);
        }
        return true;
    }

    private boolean isRowRejected(String sensorId, WritableRow row) {
        // The blacklist is checked against the sensor id, not the table name, so every row of a
        // blacklisted sensor is dropped.
        if (this.blacklist.contains(sensorId)) {
            return true;
        }

        // A rejectionAgeMs of 0 turns the age check off. Otherwise, with a value of 60000, a row
        // 90000 ms old is rejected and one exactly 60000 ms old is kept.
        if (this.rejectionAgeMs != 0 &&
            rowAgeMs(row) > this.rejectionAgeMs) {
            return true;
        }

        return false;
    }

    private void handleResult(Parser parser, String shardId, GetRecordsResponse result) throws Exception{

        logger.debug("handling result for shard {} with {} records",
                    shardId,
                    result.records().size());

        List<Relay.WorkItem> workItems = new ArrayList<>(result.records().size() * 2000);
        String lastSequenceNumber = null;
        for (Record record : result.records()) {
            // Tracked for every record, so after the loop it holds the sequence number of the
            // response's last record.
            lastSequenceNumber = record.sequenceNumber();

            // The table comes from the shard key, while the sensor id used for rejection comes
            // from a separate parser call.
            String shardKey = parser.recordToShardKey(record);
            String tableName = parser.sensorIdToTableName(shardKey);

            String sensorId = parser.recordToSensorId(record);
            logger.debug("{} => {} => {}", sensorId, shardKey, tableName);

            for (WritableRow row : parser.kinesisToQdb(record)) {
                // Age is measured before the rejection check, so rejected rows still appear in the
                // record age distribution.
                measureRecordAge(shardId, row);

                if (isRowRejected(sensorId, row)) {
                    rejectedRecordsCounterByShardId.get(shardId).increment();
                    continue;
                }

                workItems.add(new Relay.WorkItem(tableName, row));
            }
        }
        // handleResult is only called with a non-empty record list, so at least one sequence
        // number was seen.
        assert lastSequenceNumber != null;
        logger.debug("have total of {} work items",
                    workItems.size(),
                    shardId);

        // Work items from all records of the response are split by Util.partitionList using
        // batchSize, so one batch can mix rows from several records and tables.
        List<List<Relay.WorkItem>> partitions = Util.partitionList(workItems, this.batchSize);
        for (List<Relay.WorkItem> batch : partitions) {
            logger.debug("about to handle batch with size {} for shard {}", batch.size(), shardId);
            batchSizeDistributionByShardId.get(shardId).record(batch.size());
            // A stop request ends the response here, leaving the remaining batches unwritten and
            // the checkpoint unchanged.
            if (!handleBatch(batch)) {
                return;
            }
        }

        // The checkpoint is stored only after all batches are flushed, so a failure or a stop
        // before this line replays the whole response. Rejected rows still advance the checkpoint.
        storeCheckpoint(shardId, lastSequenceNumber);
    }

}
