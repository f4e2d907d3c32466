/*
 * Runs the Kinesis-to-NorvoVan connector as a picocli command. call validates options, loads the
 * parser plugin to learn the table prefix, and builds AWS credentials, the blacklist and a session
 * factory. It then schedules memory tidying, lists this worker's shards and spreads them
 * round-robin over threadCount Consumer threads that share one relay pool, Kinesis client and
 * record counter. It blocks until every consumer has stopped; a shutdown hook stops consumers and
 * closes the relay pool, and an optional timer requests a graceful stop. The returned integer
 * becomes the process exit code.
 */
package net.norvovan.kinesis;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.Tag;

import java.io.IOException;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.norvovan.qdb.Session;
import net.norvovan.qdb.SessionFactory;
import net.norvovan.qdb.ts.Writer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import picocli.CommandLine;
import picocli.CommandLine.Command;
import picocli.CommandLine.Option;

import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.services.kinesis.KinesisClient;

@Command(name = "start", mixinStandardHelpOptions = true,
        description="Start kinesis connector")
class Connector implements Callable<Integer> {
  private static final Logger logger = LoggerFactory.getLogger(Connector.class);

  @Option(names = "--threads",
          description = "Number of Kinesis consumer threads to launch")
  private int threadCount = 16;

  @Option(names = "--relay-pool-size",
          description = "Number of relays (batch writers) to launch")
  private int relayPoolSize = 8;

  /**
   * Passed unchanged to each Consumer, as is the rejection age below; the connector itself does
   * not interpret either value.
   */
  @Option(names = "--relay-queue-size",
          description = "Size of the internal queue for the relays")
  private int relayQueueSize = 0;

  /**
   * Handed to the RelayPool constructor together with the pool size.
   */
  @Option(names = "--relay-reset-interval",
          description = "Reset inverval (in ms) to periodically clean up relay memory")
  private long relayResetIntervalMs = 0;

  @Option(names = "--stop-after",
          description="Stop process after this amount of ms. Useful when you want to periodically restart the process for housekeeping and rediscovering shards. Set to 0 to disable this functionality. Defaults to 0.")
  private long stopAfterMs = 0;

  @Option(names = "--record-rejection-age",
          description = "Age (in ms) for a record before it is rejected for insertion, use 0 to disable. Defauls to 0.")
  private long rejectionAgeMs = 0;

  @Option(names = "--cluster",
          description = "Cluster endpoint")
  private String qdbUri = "qdb://127.0.0.1:2836";

  @Option(names = "--cluster-public-key",
          description = "Filename to cluster public key")
  private String qdbClusterPublicKeyFile = null;

  @Option(names = "--user-security-file",
          description = "Filename to user private key file")
  private String qdbUserSecurityFile = null;

  /**
   * A value of 0 leaves the session factory's setting untouched; the soft memory limit below
   * follows the same rule.
   */
  @Option(names = "--input-buffer-size",
          description = "Input buffer size (in bytes) to use for the session handle, use 0 to use default. Defaults to 0")
  private long qdbInputBufferSize = 0;

  @Option(names = "--soft-memory-limit",
          description = "Maxmimum amount of memory (in bytes) for NorvoVan C API to allocate")
  private long qdbSoftMemoryLimit = 0;

  /**
   * Setting a role arn without an external id makes call fail with exit code 1 before anything is
   * created.
   */
  @Option(names = "--role-arn",
          description = "AWS Profile / STS client role arn")
  private String roleArn;

  @Option(names = "--external-id",
          description = "AWS Profile / STS ExternalId")
  private String externalId;

  @Option(names = "--stream-name",
          description = "AWS Kinesis stream name")
  private String streamName;

  @Option(names = "--plugin-path",
          description = "Path to a directory of plugins with additional jars to load")
  private String pluginPath;

  @Option(names = "--parser",
          description = "Classname of the parser to use")
  private String parserClassName;

  @Option(names = "--metrics-tag",
          description = "Additional tags to apply to metrics")
  private Map<String, String> metricsTags;

  @Option(names = "--metrics-namespace",
          description = "Metrics namespace to use")
  private String metricsNamespace = "norvovan.kinesis";

  /**
   * Together with the worker total, decides which subset of the stream's shards this process
   * consumes.
   */
  @Option(names = "--worker-id",
          description = "Numeric identifier of this worker, start at 0")
  private int workerId = 0;

  @Option(names = "--worker-total",
          description = "Total number of workers, defaults to 1")
  private int workerTotal = 1;

  @Option(names = "--with-parents",
          description = "Include parent shards into subscribe list")
  private boolean includeParentShards = false;

  @Option(names = "--blacklist-file",
          description = "File that contains sensor ids that are blacklisted. Defaults to /etc/qdb/kinesis.blacklist")
  private String blacklistFile = "/etc/qdb/kinesis.blacklist";

  /**
   * May stay null; it is passed as is to the RelayFactory.
   */
  @Option(names = "--push-mode",
          description = "NorvoVan push mode (ASYNC or FAST)")
  private Writer.PushMode pushMode = null;

  @Override
  public Integer call() throws Exception {
    logger.warn("Launching Kinesis connector");

    if (roleArn != null && externalId == null) {
      logger.error("For assuming roles, you must always provide an external id.");
      return 1;
    }

    if (parserClassName == null) {
      logger.error("No parser class provided: you must provide a Parser class implements the net.norvovan.kinesis.Parser interface.");
      return 1;
    }

    // The plugin class must be a subtype of Parser. One instance is made here only to read its
    // table prefix, which then tags metrics, seeds the table names, names the consumer threads and
    // is passed to every consumer.
    final Class<? extends Parser> parserClass = PluginLoader.loadClass(pluginPath, parserClassName, Parser.class);
    final String prefix = PluginLoader.instantiate(parserClass).tablePrefix();

    logger.info("Loaded parser class: {}", parserClass.toString());

    // The prefix tag comes first, followed by any --metrics-tag entries; the same list labels the
    // relay-pool gauge and the records counter.
    List<Tag> tags= new LinkedList<>();
    tags.add(Tag.of("prefix", prefix));

    if (metricsTags != null) {
      for(Map.Entry<String, String> x : metricsTags.entrySet()) {
        Tag tag = Tag.of(x.getKey(), x.getValue());
        logger.info("Adding additional metric tag: {}", tag.toString());

        tags.add(tag);
      }
    }

    // Assuming a role uses the session name "qdb-kinesis" together with the required external id.
    AwsCredentialsProvider credentialsProvider = roleArn != null
      ? Credentials.assumeRoleProvider(roleArn, externalId, "qdb-kinesis")
      : Credentials.defaultProvider();

    logger.info("got credentials provider: {} ", credentialsProvider.toString());

    Set<String> blacklist = Util.parseBlacklist(blacklistFile);

    logger.info("Got blacklist: {}", blacklist.toString());


    SessionFactory sessionFactory = new SessionFactory(qdbUri);
    // Security options are set only when both key files are given and non-empty; naming just one
    // of them leaves the factory without security options.
    if (qdbClusterPublicKeyFile != null && !qdbClusterPublicKeyFile.isEmpty() &&
        qdbUserSecurityFile != null     && !qdbUserSecurityFile.isEmpty()) {
      sessionFactory = sessionFactory
        .securityOptions(Session.SecurityOptions.ofFiles(qdbUserSecurityFile, qdbClusterPublicKeyFile));
    }

    if (qdbInputBufferSize != 0L) {
      logger.info("Setting input buffer size: {}", qdbInputBufferSize);
      sessionFactory = sessionFactory.inputBufferSize(qdbInputBufferSize);
    }

    if (qdbSoftMemoryLimit != 0L) {
      logger.info("Setting soft memory limit: {}", qdbSoftMemoryLimit);
      sessionFactory = sessionFactory.softMemoryLimit(qdbSoftMemoryLimit);
    }

    // create a periodic memory tidier
    final SessionFactory memoryTidierSessionFactory = sessionFactory;
    // sessionFactory is reassigned above, so the anonymous class captures a final copy. Each run
    // opens its own session, logs memory info before and after tidyMemory, and closes the session
    // in finally even if tidying throws.
    final Runnable memoryTidier = new Runnable() {
      @Override
      public void run() {
        final Session s = memoryTidierSessionFactory.newSession();
        
        try {
          logger.info("commencing memory tidying, memory info before: ");
          logger.info(s.getMemoryInfo());
          
          s.tidyMemory();

          logger.info("tidied memory, memory info after: ");
          logger.info(s.getMemoryInfo());

        } finally {
          s.close();
        }
      }
    };

    final ScheduledExecutorService executorService = Executors.newSingleThreadScheduledExecutor();
    // The first run comes after 900 seconds, then one every 900 seconds, on one dedicated thread.
    executorService.scheduleAtFixedRate(memoryTidier, 15*60, 15*60, TimeUnit.SECONDS);
    
    Util.createKinesisAsyncClient(credentialsProvider);

    // Initialize a "normal" client to get the shard Ids.
    KinesisClient client =
      Util.createKinesisClient(credentialsProvider);

    // Shards of the named stream, optionally with their parents, are narrowed to those assigned to
    // this worker id out of the worker total.
    List<String> shardIds = Util.filterShardsForThisWorker(
      Util.shardIdsByStreamName(client, streamName, includeParentShards), workerId, workerTotal);

    logger.info("got {} shard ids", shardIds.size());

    ArrayList<Consumer> consumers = new ArrayList<>();

    final AbstractCollection<String> tableNames = Util.seedTables(prefix);

    // One pool is shared by all consumers; the gauge reads its size through the lambda each time
    // it is sampled.
    final RelayPool relayPool = new RelayPool(new RelayFactory(sessionFactory, tableNames, pushMode), relayPoolSize, relayResetIntervalMs);
    Metrics.registry.gauge("relay_pool.available", tags, relayPool, (x) -> x.size());
    Metrics.startReport(metricsNamespace);

    // Create mapping between shard ID <-> consumer ID
    Map<Integer, List<String>> shardIdsByConsumer = new HashMap<>();
    // Every consumer id gets a list up front, so the lookup below never returns null and a
    // consumer with no shards still gets an empty list.
    for(Integer i = 0; i < threadCount; ++i) {
      shardIdsByConsumer.put(i, new ArrayList<String>());
    }

    int i = 0;
    // With 16 threads and 20 shards, indexes 0..19 map to consumers 0..15 and then 0..3, so
    // consumers 0-3 get two shards and the rest get one. A threadCount of 0 with any shard present
    // makes the modulo throw ArithmeticException.
    for(String s : shardIds) {
      // round-robin assignment of shards to consumers
      Integer consumerId = i++ % threadCount;
      shardIdsByConsumer.get(consumerId).add(s);
    }

    // Internal counter for successfully processed records
    Counter recordsCounter =
      Metrics.registry.counter("records", tags);


    // At this point, set up all our consumers.
    for(int j = 0; j < threadCount; ++j) {
      final List<String> xs = shardIdsByConsumer.get(j);

      logger.info("Consumer {} has been assigned {} shards", j, xs.size());

      // All consumers share the Kinesis client, session factory, relay pool and records counter,
      // while each receives its own copy of the tag list.
      Consumer consumer = new Consumer(client,
                                       sessionFactory,
                                       relayPool,
                                       relayQueueSize,
                                       rejectionAgeMs,
                                       blacklist,
                                       new LinkedList<>(tags),
                                       parserClass,
                                       xs,
                                       prefix,
                                       recordsCounter,
                                       streamName);


      consumer.start();
      consumer.setName("Consumer " + j + "(" + prefix + ")");
      consumers.add(consumer);

      logger.info("Sleeping 100ms between initializations of consumers");
      // Startup is staggered, so 16 consumers take at least 1.6 seconds to launch.
      Thread.sleep(100);
    }


    logger.info("Waiting for relays to finish");
    // Stop requests go to every consumer first so they wind down together. Only after each has
    // stopped is the relay pool closed, so no consumer is still using a relay when it goes away.
    // An IOException from closing is logged, not rethrown.
    Thread shutdownConsumers = new Thread(() -> {
        for(Consumer consumer: consumers) {
          consumer.gracefulStop();
        }

        for(Consumer consumer: consumers) {
          System.out.println("Waiting for consumer " + consumer.getName() + " to stop");
          consumer.isStopped().join();
        }

        System.out.println("All consumers stopped, now closing relay pool");

        try {
          relayPool.close();
        } catch (IOException e) {
          logger.error("An error occured while closing relay", e);
        }

        System.out.println("Cleanup done");
      });

    Runtime.getRuntime().addShutdownHook(shutdownConsumers);

    // A value of 0 disables the timer. The timer only requests a graceful stop: the joins below
    // then return, call returns 0, and System.exit in main runs the shutdown hook that closes the
    // relay pool.
    if (stopAfterMs != 0) {
      logger.info("Scheduling connector to stop after {} ms", stopAfterMs);
      new Timer().schedule(new TimerTask() {
          @Override
          public void run() {
            logger.info("Stop timer triggered, gracefully stopping all consumers");
            for (Consumer consumer : consumers){
              consumer.gracefulStop();
            }
          }
        }, stopAfterMs);

    }


    // we pause the main thread until they terminate.
    try {
      // Consumers are joined in creation order; an exception from any join is logged and yields
      // exit code 1.
      for(Consumer consumer: consumers) {
        consumer.isStopped().join();
      }
    }
    catch (Exception e) {
      logger.error("Caught exception: ",  e);
      return 1;
    }

    return 0;
  }

  /**
   * The integer from call, or picocli's own code for bad arguments or help, is passed to
   * System.exit, which also triggers the shutdown hook.
   */
  public static void main(String... args) {
    // Let picocli parse command line args and run the business logic
    System.exit(new CommandLine(new Connector()).execute(args));
  }

}
