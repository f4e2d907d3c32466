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
 * A thread that polls a fixed list of Kinesis shards in turn, parses each record into rows and
 * writes them to NorvoVan through the relay pool. After the rows are flushed, it stores the last
 * sequence number per shard as the checkpoint. Stop it with gracefulStop and wait on isStopped.
 */
class Consumer extends Thread {
	
	private static final Logger logger = LoggerFactory.getLogger(Consumer.class);
	
	// Session factory used to generate session objects
    private SessionFactory sessionFactory;
    
    /// Session; initialized lazily so we can take advantage of errors only during producing
    private Session session = null;

    // Relay pool used to write data to to qdb.
    private RelayPool relayPool;
    
    // Maximum batch size for writing to qdb.
    private int batchSize;
    
    
    // Class to use as parser
    private Class<? extends Parser> parserClass;
    
    // Optional prefix (useful to namespace diff consumers)
    private String prefix;
    
    // All shard ids that we should poll do we can contact Kinesis with
    private List<String> shardIds;
    
    // Map of current iterators for each shard id so we can do consecutive polls
    private Map<String, String> shardIteratorsById;
    
	// Actual stream name to poll Kinesis with
	private String streamName;

    private AbstractCollection<String> tableNames;
    
    // Kinesis client
    private KinesisClient client;
 
    // Control variable to signal that everything stopped
    private CompletableFuture<Boolean> isStopped;
    
    // Control variable to signal that we want the kinesis subscriber to stop
    private AtomicReference<Boolean> shouldStop;
    private CompletableFuture<Void> subscriptionFuture;

    
    // Set of blacklisted sensor IDs.
    private Set<String> blacklist;

    // Records that are older than this many milliseconds will be rejected.
    private long rejectionAgeMs;
	
	// Gauge that tells us the number of milliseconds behind latest that we are lagging for this particular stream.
	private Map<String,AtomicLong> lastLagByShardId;
	
	// DistributionSummary that tells us the size of the batch in number of items that we're processing every time.
	private Map<String,DistributionSummary> batchSizeDistributionByShardId;  // number of items

	// DistributionSummary that tells us the number of records obtained from the kinesis response.
	private Map<String,DistributionSummary> kinesisResponseSizeDistributionByShardId;  // number of items
	
	// Counter that tells us how many requests to kinesis we've done.
	private Map<String,Counter> kinesisRequestsCounterByShardId;
	
	// Distribution summary for record ages
	private Map<String, DistributionSummary> recordAgeDistributionByShardId;
	
	// This counter tells us the number of Kinesis records that we've consumed
	private Map<String,Counter> recordsCounterByShardId;
	
	// Counter for the number of empty kinesis response
	private Map<String,Counter> emptyKinesisResponseCounterByShardId;
	
	// Counter for the number of records that are being rejected
	private Map<String,Counter> rejectedRecordsCounterByShardId;

    // Multi-tagged counter for kinesis records. This counter is cumulative.
    private Counter recordsCounter;
	
	/**
	 * Builds every per-shard meter once, tagged with the given tags plus shardId. Every shard the
	 * loop polls comes from shardIds, so the map lookups in the poll path always find an entry.
	 */
	public Consumer(
            KinesisClient client,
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
		
		this.shardIteratorsById = new HashMap<>();
		this.lastLagByShardId = new HashMap<>(); 
		this.batchSizeDistributionByShardId = new HashMap<>(); 
		this.kinesisResponseSizeDistributionByShardId = new HashMap<>();
		this.kinesisRequestsCounterByShardId = new HashMap<>(); 
		this.recordAgeDistributionByShardId = new HashMap<>(); 
		this.recordsCounterByShardId = new HashMap<>();
		this.emptyKinesisResponseCounterByShardId = new HashMap<>();
		this.rejectedRecordsCounterByShardId = new HashMap<>();
	    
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

	    for (String shardId: shardIds) {
            // Copy the shared tags, so adding shardId changes neither the caller's list nor
            // another shard's tags.
            List<Tag> shardTags = new LinkedList<>(tags);
	    	shardTags.add(Tag.of("shardId", shardId));
	    	logger.info("Metric tags used for shardId {}: {}", shardId, shardTags.toString());
	    	recordsCounterByShardId.put(shardId, Metrics.registry.counter("records", shardTags));
	    	emptyKinesisResponseCounterByShardId.put(shardId, Metrics.registry.counter("empty_responses", shardTags));
	    	rejectedRecordsCounterByShardId.put(shardId, Metrics.registry.counter("rejected_records", shardTags));
	    	kinesisRequestsCounterByShardId.put(shardId, Metrics.registry.counter("requests", shardTags));
	    	
	    	AtomicLong lastLag = new AtomicLong();
	    	// Also kept in the map, which keeps the gauge's state object strongly reachable;
	    	// Micrometer gauges hold it only weakly.
	    	lastLagByShardId.put(shardId, lastLag);
	    	Metrics.registry.more().timeGauge("lag", shardTags, lastLag, TimeUnit.MILLISECONDS, x -> x.doubleValue());
	    	batchSizeDistributionByShardId.put(shardId, Metrics.registry.summary("batch.size", shardTags));
	    	kinesisResponseSizeDistributionByShardId.put(shardId, Metrics.registry.summary("response.size", shardTags));
	    	// Age is wall-clock now minus the row timestamp, in ms. The 15-minute expiry makes the
	    	// percentiles reflect recent rows only.
	    	recordAgeDistributionByShardId.put(
		    		shardId, 
		    		DistributionSummary.builder("record.age")
		    		.baseUnit("ms")
			    	.minimumExpectedValue(1L) // ms (1 millisecond)
				    .maximumExpectedValue(500654081L - 1) // ms
			    	.publishPercentiles(0.99999,0.9999,0.999,0.99,0.9) 
				    .tags(shardTags)
			    	.distributionStatisticExpiry(Duration.ofMinutes(15))
				    .register(Metrics.registry));
	    }
	}
	
	/**
	 * Loops until gracefulStop. Each pass polls every shard once. It sleeps 5s if no shard had
	 * data and another 5s if any shard was rate limited, so a pass can take up to 10s of sleep.
	 * Exceptions outside the inner try (parser instantiation, session creation, an interrupted
	 * back-off sleep) complete isStopped exceptionally and end the thread.
	 */
	public void run() {
		long errorCount = 0L;
		long maxErrors = 30;
		try {
			Parser parser = PluginLoader.instantiate(this.parserClass);
			
			while (!shouldStop.get()) {
				// Created on the first pass, then reused by every later pass. A failure here is
				// outside the retry logic and ends the thread.
				if (session == null) {
					logger.info("No session initialized yet, initializing new session");
					this.session = sessionFactory.newSession();
				}

				try {
	                // All shards turned out to have empty data? Then let's sleep for 5s
					boolean noneHaveData = true;
					
					// Some of the shards turned rate limited? We should sleep for 5s
					boolean rateLimited = false;
				
					for (String shardId: shardIds) {
						// Checked between shards, so a stop request does not wait for the whole
						// pass.
						if (shouldStop.get()) {
							break;
						}

						try {
							// A shard that throws leaves noneHaveData unchanged. A pass where
							// every shard was rate limited therefore sleeps 5s twice.
							boolean hasData = doPoll(parser, shardId);
							if (hasData) noneHaveData = false; 
						} catch (ProvisionedThroughputExceededException ex) {
							logger.warn("rate limit exceeded, waiting 5s");
							rateLimited = true;
						} catch (ExpiredIteratorException ex) {
							// doPoll already dropped the cached iterator, so the next pass gets a
							// fresh one from the stored checkpoint.
							logger.warn("Iterator expired for shard {}, doing nothing", shardId);
						}
					}

					if (noneHaveData) {
						logger.info("no data for any shards, waiting 5s");
						Thread.sleep(5000);
					}
					
					if (rateLimited) {
						logger.info("one of the shards was rate limited, waiting for 5s");
						Thread.sleep(5000);
					}
					
					// Reached only when the whole pass, sleeps included, succeeded; one good pass
					// clears the back-off.
					errorCount = 0;
				} catch (Exception exn) {
                    logger.error("Unexpected exception while supervising consumers: ", exn);
    				errorCount++;
    				// Linear back-off, e.g. error 1 sleeps 15000 ms and error 29 sleeps 435000 ms;
    				// the 30th consecutive error exits.
    				long errorSleepMs = errorCount * 15 * 1000;
    				if (errorCount >= maxErrors) {
        				logger.error("too many errors!");
        				this.isStopped.completeExceptionally(exn);
        				// Completes isStopped first, then terminates the whole JVM, not only this
        				// thread.
        				System.exit(-1);
    				}
    				logger.info("error count = {}, sleeping for {} ms", errorCount, errorSleepMs);
       				Thread.sleep(errorSleepMs);
				}
			}
			
			this.isStopped.complete(true);
		} catch (Exception exn) {
			logger.error("Unexpected exception", exn);
            logger.error("Consumer will stop");
			try {
				this.isStopped.completeExceptionally(exn);
			} catch (Exception exx) {
				logger.error("Error while completing isStopped!", exx);
			}
		}
		logger.info("Consumer is completed");
	}
	
    /**
     * Only sets the flag. The current Kinesis call finishes, and batches not yet handed to a relay
     * are skipped and left out of the checkpoint. Wait on isStopped() for the end.
     */
    public void gracefulStop() {
    	this.shouldStop.set(true);
    }
    
    /**
     * Completes with true after a normal stop, or exceptionally on a fatal error.
     */
    public CompletableFuture<Boolean> isStopped() {
    	return this.isStopped;
    }

    
	/**
	 * Synchronized with storeCheckpoint, since both use the shared session. Checkpoints are keyed
	 * by prefix and shard id.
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
				.streamName(this.streamName)
				.shardIteratorType(pos.type())
				.shardId(shardId);
		
		// Only this iterator type carries a sequence number; other types from the checkpointer are
		// sent without one.
		if (pos.type() == ShardIteratorType.AFTER_SEQUENCE_NUMBER) {
			builder = builder.startingSequenceNumber(pos.sequenceNumber());
		}

		GetShardIteratorRequest itReq = builder.build();
		// Transform the next/currentshard iterator to the actual shard iterator.
		String shardIterator = client.getShardIterator(itReq).shardIterator();
		logger.debug("shard id {} has iterator iterator = {}", shardId, shardIterator);
		return shardIterator;
	}
	
	/**
	 * Called for every response, empty ones included, so the request count and the empty-response
	 * count stay comparable. Lag holds only the latest value per shard.
	 */
	private void recordResultMetrics (String shardId, GetRecordsResponse result) {
		kinesisRequestsCounterByShardId.get(shardId).increment();
		kinesisResponseSizeDistributionByShardId.get(shardId).record(result.records().size()); 
		lastLagByShardId.get(shardId).set(result.millisBehindLatest());
		recordsCounterByShardId.get(shardId).increment(result.records().size());
		recordsCounter.increment(result.records().size());
	
		if (result.records().size() == 0) {
			emptyKinesisResponseCounterByShardId.get(shardId).increment();
		}
	}
	
	/**
	 * Uses the iterator cached from the previous response, otherwise asks Kinesis for one from the
	 * checkpoint. On expiry the cache entry is removed and the exception rethrown, so the next
	 * pass restarts from the checkpoint.
	 */
	private boolean doPoll(Parser parser, String shardId) throws Exception {
		String shardIterator = null;
		try {
			if (this.shardIteratorsById.containsKey(shardId)) {
				shardIterator = this.shardIteratorsById.get(shardId);
			} else {
				shardIterator = this.getShardIterator(shardId);
			}

			// Also hit when the previous response stored a null next iterator. containsKey is true
			// for a null value, so a closed shard is skipped on every pass without a request.
			if (shardIterator == null) {
				// empty shard iterator might happen if the shard has been closed.
				logger.debug("shard {} has ended", shardId);
				return false;
			}

			return doPoll(parser, shardId, shardIterator);
        } catch (ExpiredIteratorException ex) {
			logger.warn("Iterator expired for shard {}, removing entry", shardId);
            this.shardIteratorsById.remove(shardId);
            throw ex;
		} 
	}

    private boolean doPoll(Parser parser, String shardId, String shardIterator) throws Exception {
		// 10000 is the largest record count one GetRecords call may return.
		GetRecordsRequest getRecordsRequest = GetRecordsRequest.builder()
				.shardIterator(shardIterator)
				.limit(10000)
				.build();
		
		GetRecordsResponse result = client.getRecords(getRecordsRequest);
		logger.debug("has result, hasRecords = {}, records size = {}", result.hasRecords(), result.records().size());
		// hasRecords only says the list was present in the response; the size check skips an empty
		// list.
		if (result.hasRecords() && result.records().size() > 0) {
			handleResult(parser, shardId, result);
		} 
		
		logger.debug("putting next shard iterator for shard {}", shardId);
		// Stored only after handleResult returns. If writing or checkpointing throws, the next
		// pass re-reads the same records with the old iterator.
		this.shardIteratorsById.put(shardId, result.nextShardIterator());
		recordResultMetrics(shardId, result);
		return result.records().size() > 0;
	}
	
	// Returns the age of the row in milliseconds
	private static long rowAgeMs(WritableRow row) {
		// Negative when the row timestamp is in the future.
		Timespec rowTs = row.getTimestamp();
		Timespec nowTs = Timespec.now();
		return nowTs.toEpochMillis() - rowTs.toEpochMillis();
	}
	
	private void measureRecordAge(String shardId, WritableRow row) throws IOException {
		recordAgeDistributionByShardId.get(shardId).record(rowAgeMs(row));
	}
	
	// A single batch is considered to be the amount of items that is written in a single
	// call to NorvoVan. In a complete Kinesis result, the batch namely does not have
	// to be the complete amount of items obtained in a single kinesis request. 
	// Returns false when a stop was asked for and the batch was not written.
	private boolean handleBatch(List<Relay.WorkItem> batch)  throws Exception {

		// Blocks until the relay has flushed the batch. The relay goes back to the pool even if
		// enqueue or flush throws.
		if (shouldStop.get()) {
			return false; // no point acquiring a relay for this
		}
		
		Relay relay = relayPool.acquire();

		try {
			relay.enqueue(batch);
			// Block until the batch has been actually written.
			relay.flush();
		} finally {
			relayPool.release(relay);
		}	
		return true;
	}

	/**
	 * The blacklist is checked by sensor id first. A rejectionAgeMs of 0 disables the age check;
	 * with 60000, a row 61 s old is rejected.
	 */
	private boolean isRowRejected(String sensorId, WritableRow row) {
		if (blacklist.contains(sensorId)) {
			return true;
		}

		if (rejectionAgeMs != 0 && rowAgeMs(row) > rejectionAgeMs) {
			return true;
		}

		return false;
	}

	/**
	 * Every row is age-measured, rejected ones included. The checkpoint moves to the last record's
	 * sequence number only after all batches are flushed. If any batch fails, it stays put and the
	 * records are read again, so earlier batches of this response can be written twice.
	 */
	private void handleResult(Parser parser, String shardId, GetRecordsResponse result) throws Exception {
		logger.debug("handling result for shard {} with {} records", shardId, result.records().size());
		// Capacity is only a presize of 2000 rows per record, e.g. 10 records reserve 20000 slots.
		List<Relay.WorkItem> workItems = new ArrayList<>(result.records().size() * 2000);
        
		String lastSequenceNumber = null;
        for (Record record: result.records()) {
			lastSequenceNumber = record.sequenceNumber();

			String shardKey = parser.recordToShardKey(record);
			// The table comes from the shard key, while blacklisting uses the sensor id.
			String tableName = parser.sensorIdToTableName(shardKey);
        	
			String sensorId = parser.recordToSensorId(record);
        	logger.debug ("{} => {} => {}", sensorId, shardKey, tableName);
	        for (WritableRow row: parser.kinesisToQdb(record)) {
	        	measureRecordAge(shardId, row);
	        	if (isRowRejected(sensorId, row)) {
					rejectedRecordsCounterByShardId.get(shardId).increment();
	        	} else {
					workItems.add(new Relay.WorkItem(tableName, row));
	        	}
	        }
        }

        // basic sanity check that we at least have a non-null last sequence number
        assert lastSequenceNumber != null;

        logger.debug("have total of {} work items", workItems.size(), shardId);
        // batchSize must be at least 1, or the partition loop never advances. E.g. 2500 items with
        // batchSize 1000 give batches of 1000, 1000 and 500.
        List<List<Relay.WorkItem>> partitions = Util.partitionList(workItems, batchSize);
        for (List<Relay.WorkItem> batch: partitions) {
			logger.debug("about to handle batch with size {} for shard {}", batch.size(), shardId);
			// track batch size
			batchSizeDistributionByShardId.get(shardId).record(batch.size());
        	// Batches go out one after another, each waiting for its own flush. A stop leaves the
        	// checkpoint where it was, so the next run reads the batches not written.
        	if (!handleBatch(batch)) {
        		return;
        	}
        }

		// Success! 
		storeCheckpoint(shardId, lastSequenceNumber);
	}
}
