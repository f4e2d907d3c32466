package net.norvovan.kinesis;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class for managing a pool of relays.
 */
public class RelayPool {
    private static final Logger logger = LoggerFactory.getLogger(RelayPool.class);
    private long resetIntervalMillis;
    private RelayFactory factory;
    private BlockingDeque<Relay> stack;

    /**
     * @param size number of relays
     */
    public RelayPool(RelayFactory factory, int size, long resetIntervalMillis) {
        this.resetIntervalMillis = resetIntervalMillis;
        this.factory = factory;
        this.stack = this.preallocate(factory, size);
    }

    private BlockingDeque<Relay> preallocate(RelayFactory factory, int size) {
	// Capacity is exactly size. take in acquire blocks while the pool is empty, and put in release
	// blocks if more relays come back than it holds.
	BlockingDeque<Relay> stack = new LinkedBlockingDeque<Relay>(size);
	logger.info("Preallocating {} relays", size);
	ExecutorService executor = Executors.newFixedThreadPool(size);
	List<CompletableFuture<Relay>> jobs = new ArrayList<CompletableFuture<Relay>>();
	for (int i=0; i<size; ++i) {
	    logger.info("Preallocating relay {}", i);
	    CompletableFuture<Relay> future = new CompletableFuture<Relay>();
	    // Each relay is built on its own thread so connections open in parallel. Any failure is
	    // carried into the future instead of being lost in the executor.
	    executor.submit(() -> {
		    try {
			future.complete(factory.newRelay());
		    } catch (Throwable e) {
			future.completeExceptionally(e);
		    }
		    return null;
		});
	    jobs.add(future);
	}
	// The submitted jobs still run; the threads end after them.
	executor.shutdown();

	try {
	    for (CompletableFuture<Relay> job : jobs) {
		logger.info("Waiting for relay allocation...");
		// Results are collected in submission order. The first failed allocation aborts the whole
		// pool with a RuntimeException, and its cause is only logged.
		stack.add(job.get());
	    }
	} catch (Exception e) {
	    logger.error("Error while allocating relays", e);
	    throw new RuntimeException("Error while allocating relays");
	}

	logger.info("Preallocated all relays");
	return stack;
    }

    /**
     * @return relay
     */
    public Relay acquire() throws InterruptedException, IOException {
        Relay r = this.stack.take();
        // A relay older than resetIntervalMillis is replaced when taken out. The new relay is
        // built before the old one is closed, so a failed connect still leaves the old relay
        // usable, and a failed close still hands out the new one.
        if (r.ageMillis() > this.resetIntervalMillis) {
	    try {
		logger.info("Relay of age {}, closing old relay", r.ageMillis());
		logger.info("Creating new relay");
		Relay rNew = this.factory.newRelay();
		logger.info("Created new relay, releasing old");
		try {
		    r.close();
		} catch (IOException | RuntimeException e) {
		    logger.warn("Unable to close old relay", e);
		}
		return rNew;
	    } catch (IOException | RuntimeException e) {
		logger.warn("Unable to create new relay connection, timeout?");
		logger.info("Putting old relay back on the stack");
		// When no new relay can be made, the old relay goes back into the pool before rethrowing,
		// so the pool keeps its size even though the caller gets no relay.
		this.release(r);
		throw e;
	    }
        }
        return r;
    }

    /**
     * @param r relay to return to the pool
     */
    public void release(Relay r) throws InterruptedException {
        this.stack.put(r);
    }

    public int size() {
        return this.stack.size();
    }


    /**
     * Only relays currently in the pool are closed. Relays held by callers at this point stay
     * open.
     */
    public void close() throws IOException {
	for (Relay r : this.stack)
	    r.close();
    }
}
