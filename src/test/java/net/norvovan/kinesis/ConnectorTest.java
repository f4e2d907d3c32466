/*
 * Runs the Connector command through picocli, as from the command line, against a kinesalite
 * process on a free port, and reads each table back as the lines of its file under the data
 * folder. startKinesis sets system properties once that point the AWS SDK at kinesalite with fixed
 * credentials, builds the plug-in jar, and hooks a simple meter registry into Metrics.registry.
 * The tests share that process, jar, registry and blacklist file, but each uses its own stream
 * and, through useDataDir, its own data folder. Streams are created and fed through raw Kinesis
 * JSON calls rather than through the SDK.
 */
package net.norvovan.kinesis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Set;

import io.micrometer.core.instrument.simple.SimpleMeterRegistry;

import net.norvovan.qdb.Session;
import net.norvovan.qdb.SessionFactory;
import net.norvovan.qdb.ts.Timespec;
import net.norvovan.qdb.ts.WritableRow;
import net.norvovan.qdb.ts.Writer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import picocli.CommandLine;

import software.amazon.awssdk.services.kinesis.KinesisClient;
import software.amazon.awssdk.services.kinesis.model.Record;

/**
 * Runs the connector as its main method does, against kinesalite (stubs/node_modules, installed by
 * npm ci in stubs) and the NorvoVan stand-in.
 */
class ConnectorTest {
    // Explicit hash keys at the two ends of the key range, so records land in the first or last shard.
    private static final String LOW = "0";
    /**
     * Hash keys are 128-bit, so this is 2^128 − 1, the highest key.
     */
    private static final String HIGH = "340282366920938463463374607431768211455";

    /**
     * This field is static, so JUnit makes one temporary folder for the whole class; the plug-in
     * jar, the blacklist and every data folder live in it.
     */
    @TempDir
    static Path tmp;
    private static Process kinesalite;
    private static String endpoint;
    private static Path plugins;
    private static final HttpClient http = HttpClient.newHttpClient();
    // Counts cumulatively, where the published registries count per one-minute step.
    private static final SimpleMeterRegistry meters = new SimpleMeterRegistry();

    /**
     * Binding port 0 lets the operating system pick an unused port; the socket closes on return so
     * kinesalite or the AWS stub can bind to it.
     */
    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @BeforeAll
    static void startKinesis() throws Exception {
        int port = freePort();
        kinesalite = new ProcessBuilder("stubs/node_modules/.bin/kinesalite", "--port", "" + port)
            .redirectErrorStream(true).start();
        // Waits for kinesalite's first output line before any request is sent, so the first call
        // does not go to a port that nothing listens on yet.
        new BufferedReader(new InputStreamReader(kinesalite.getInputStream())).readLine();
        endpoint = "http://localhost:" + port;
        // The AWS SDK reads these properties for every client it builds, including those inside
        // Connector, so no endpoint or credential options are needed on the command line.
        System.setProperty("aws.endpointUrlKinesis", endpoint);
        System.setProperty("aws.region", "us-east-1");
        System.setProperty("aws.accessKeyId", "key");
        System.setProperty("aws.secretAccessKey", "secret");
        plugins = PluginLoaderTest.examplePlugins(tmp);
        // The connector's counters reach this registry through Metrics.registry, which is how
        // count reads them; because the registry is shared, tests tell their counters apart by the
        // test tag.
        Metrics.registry.add(meters);
    }

    @AfterAll
    static void stopKinesis() {
        kinesalite.destroy();
    }

    /**
     * Calls the Kinesis API over JSON; kinesalite wants a signature header but does not check it.
     */
    private static String kinesis(String action, String json) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create(endpoint))
            .header("X-Amz-Target", "Kinesis_20131202." + action)
            .header("Content-Type", "application/x-amz-json-1.1")
            .header("X-Amz-Date", "20260101T000000Z")
            .header("Authorization", "AWS4-HMAC-SHA256 Credential=key/20260101/us-east-1/kinesis/aws4_request, SignedHeaders=host, Signature=0")
            .POST(HttpRequest.BodyPublishers.ofString(json)).build();
        HttpResponse<String> response = http.send(request, HttpResponse.BodyHandlers.ofString());
        // A status other than 200 fails the calling test with the error body as its message, so
        // the helpers below need no checks of their own.
        assertEquals(200, response.statusCode(), response.body());
        return response.body();
    }

    private static void waitUntilActive(String stream) throws Exception {
        // CreateStream and SplitShard return before the stream is ACTIVE, so this polls every 100
        // ms; there is no timeout, so a stream that never turns active hangs the test.
        while (!kinesis("DescribeStream", "{\"StreamName\":\"" + stream + "\"}").contains("\"ACTIVE\"")) {
            Thread.sleep(100);
        }
    }

    private static void createStream(String stream, int shards) throws Exception {
        kinesis("CreateStream", "{\"StreamName\":\"" + stream + "\",\"ShardCount\":" + shards + "}");
        waitUntilActive(stream);
    }

    private static void put(String stream, String sensor, String hashKey, String data) throws Exception {
        // PartitionKey carries the sensor id that LineParser turns into the table name;
        // ExplicitHashKey replaces the hash of the partition key, so LOW or HIGH picks the shard;
        // Data must be base64 in the JSON API.
        kinesis("PutRecord", "{\"StreamName\":\"" + stream + "\",\"PartitionKey\":\"" + sensor
                + "\",\"ExplicitHashKey\":\"" + hashKey + "\",\"Data\":\""
                + Base64.getEncoder().encodeToString(data.getBytes(StandardCharsets.UTF_8)) + "\"}");
    }

    private static Path useDataDir(String name) {
        // A separate folder per test keeps the tables and checkpoints of one test out of the next.
        Path data = tmp.resolve("data-" + name);
        System.setProperty("norvovan.data.dir", data.toString());
        return data.resolve("127.0.0.1_2836");
    }

    private static int run(String stream, String... options) {
        // These options are shared by every run: the example parser from the plug-in jar, small
        // queue, pool and thread sizes, and a stop after 1000 ms so that execute returns. They
        // also name one blacklist file, so a name written by one test stays banned for the tests
        // after it.
        List<String> args = new ArrayList<>(List.of("--stream-name", stream, "--plugin-path", plugins.toString(),
            "--parser", "example.LineParser", "--push-mode", "ASYNC", "--relay-queue-size", "2",
            "--threads", "2", "--relay-pool-size", "2", "--stop-after", "1000",
            "--blacklist-file", tmp.resolve("blacklist").toString()));
        args.addAll(List.of(options));
        // execute returns the command's exit code instead of ending the JVM; the tests expect 0
        // for a finished run and 1 for refused options or a missing security file.
        return new CommandLine(new Connector()).execute(args.toArray(String[]::new));
    }

    private static Path table(Path cluster, String sensor) throws Exception {
        // The table file name is the prefix plus the four hex digits of Util.stringToHash, the
        // same name Parser.sensorIdToTableName gives.
        return cluster.resolve("tables").resolve("sensor_" + Util.stringToHash(sensor));
    }

    private static List<String> rows(Path cluster, String sensor) throws Exception {
        return Files.readAllLines(table(cluster, sensor));
    }

    /**
     * Rows are stored one per line as an ISO-8601 instant, a comma and the value; values are
     * printed as doubles, so a value of 1 reads back as 1.0.
     */
    private static String row(long millis, String value) {
        return Instant.ofEpochMilli(millis) + "," + value;
    }

    private static double count(String meter, String test, String shardId) {
        // Finds the counter by the tags a run puts on it: the prefix, the test tag from
        // --metrics-tag and the shard id; if no such counter exists, the lookup throws and the
        // test fails.
        return meters.get(meter).tags("prefix", "sensor_", "test", test, "shardId", shardId).counter().count();
    }

    @Test
    void printsUsageAndRefusesIncompleteOptions() {
        StringWriter out = new StringWriter();
        CommandLine help = new CommandLine(new Connector());
        help.setOut(new PrintWriter(out));
        // --help prints usage, starting with the command name start, to the writer given by
        // setOut, and exits with 0.
        assertEquals(0, help.execute("--help"));
        assertTrue(out.toString().startsWith("Usage: start"));

        PrintStream stderr = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Errors from refused options go to System.err, so it is swapped for a buffer here and
        // restored in finally even if an assertion fails.
        System.setErr(new PrintStream(log, true));
        try {
            // A role ARN without --external-id is refused with 1, and so is a stream name without
            // --parser; the two messages below tell which check fired.
            assertEquals(1, new CommandLine(new Connector()).execute("--role-arn", "r"));
            assertEquals(1, new CommandLine(new Connector()).execute("--stream-name", "s"));
        } finally {
            System.setErr(stderr);
        }
        assertTrue(log.toString().contains("For assuming roles, you must always provide an external id."));
        assertTrue(log.toString().contains("No parser class provided"));
    }

    @Test
    void streamsBothShardsIntoTablesAndResumesAfterTheCheckpoint() throws Exception {
        Path cluster = useDataDir("stream");
        createStream("stream", 2);
        long now = System.currentTimeMillis();
        // Sensor a goes to the first shard as one record of two lines; b and c go to the last
        // shard, one record each.
        put("stream", "a", LOW, now + ",1.5\n" + (now + 1) + ",2.5");
        put("stream", "b", HIGH, now + ",3.5");
        put("stream", "c", HIGH, now + ",4.5");

        assertEquals(0, run("stream", "--metrics-tag", "test=stream"));
        assertEquals(List.of(row(now, "1.5"), row(now + 1, "2.5")), rows(cluster, "a"));
        assertEquals(List.of(row(now, "3.5")), rows(cluster, "b"));
        assertEquals(List.of(row(now, "4.5")), rows(cluster, "c"));
        Session session = new SessionFactory("qdb://127.0.0.1:2836").newSession();
        // A run leaves a checkpoint for each shard it read, stored under the parser's table
        // prefix.
        assertNotNull(Checkpointer.retrieve(session, "sensor_", "shardId-000000000000"));
        assertNotNull(Checkpointer.retrieve(session, "sensor_", "shardId-000000000001"));
        // The records counter counts Kinesis records, not rows: one two-row record on the first
        // shard, and two records on the second.
        assertEquals(1.0, count("records", "stream", "shardId-000000000000"));
        assertEquals(2.0, count("records", "stream", "shardId-000000000001"));
        // A pass that brought no records rests 5 s, well past the stop at 1 s.
        assertTrue(count("requests", "stream", "shardId-000000000000") <= 2);

        // The second run starts after the stored checkpoints: a gets only the new row, and b still
        // has one row, not a repeat of it.
        put("stream", "a", LOW, (now + 2) + ",5.5");
        assertEquals(0, run("stream"));
        assertEquals(List.of(row(now, "1.5"), row(now + 1, "2.5"), row(now + 2, "5.5")), rows(cluster, "a"));
        assertEquals(1, rows(cluster, "b").size());
    }

    @Test
    void rejectsBlacklistedSensorsAndOldRows() throws Exception {
        Path cluster = useDataDir("reject");
        createStream("reject", 1);
        // Blacklist lines are trimmed and blank ones dropped, so this bans the sensor named
        // banned.
        Files.writeString(tmp.resolve("blacklist"), " banned \n\n");
        long now = System.currentTimeMillis();
        put("reject", "banned", LOW, now + ",1");
        // The first row of ok is 600000 ms old, beyond the 60000 ms rejection age given below, so
        // only the second row is written.
        put("reject", "ok", LOW, (now - 600_000) + ",2\n" + now + ",3");

        assertEquals(0, run("reject", "--record-rejection-age", "60000", "--metrics-tag", "test=reject"));
        // A banned sensor gets no table at all.
        assertFalse(Files.exists(table(cluster, "banned")));
        assertEquals(List.of(row(now, "3.0")), rows(cluster, "ok"));
        // The record from banned and the old row of ok add one rejection each.
        assertEquals(2.0, count("rejected_records", "reject", "shardId-000000000000"));
    }

    @Test
    void splitsShardsBetweenWorkersAndLeavesParentsOut() throws Exception {
        Path cluster = useDataDir("split");
        createStream("split", 2);
        long now = System.currentTimeMillis();
        put("split", "a", LOW, now + ",1");
        put("split", "b", HIGH, now + ",2");

        // |"shardId-000000000000".hashCode()| is even, so worker 0 of 2 reads that shard alone.
        assertEquals(0, run("split", "--worker-id", "0", "--worker-total", "2"));
        // Only shard 0 was read, so b, which sits on the last shard, has no table yet.
        assertFalse(Files.exists(table(cluster, "b")));
        assertEquals(1, rows(cluster, "a").size());
        assertEquals(0, run("split", "--worker-id", "1", "--worker-total", "2"));
        assertEquals(1, rows(cluster, "b").size());

        put("split", "parent", LOW, now + ",3");
        // Splitting shard 0 closes it and creates two child shards; parent was put before the
        // split, so it stays in the closed shard, while child lands in one of the children.
        kinesis("SplitShard", "{\"StreamName\":\"split\",\"ShardToSplit\":\"shardId-000000000000\","
                + "\"NewStartingHashKey\":\"85070591730234615865843651857942052864\"}");
        waitUntilActive("split");
        put("split", "child", LOW, now + ",4");

        // Without --with-parents the closed parent shard is left out, so parent gets no table.
        // With that option parent is read, while child and b keep one row each because their
        // shards resume after their checkpoints.
        assertEquals(0, run("split"));
        assertEquals(1, rows(cluster, "child").size());
        assertFalse(Files.exists(table(cluster, "parent")));
        assertEquals(0, run("split", "--with-parents"));
        assertEquals(1, rows(cluster, "parent").size());
        assertEquals(1, rows(cluster, "child").size());
        assertEquals(1, rows(cluster, "b").size());
    }

    /**
     * Asks its consumer to stop while the consumer handles a response.
     */
    public static class StoppingParser extends Parser {
        /**
         * This field is static because the consumer makes the parser from its class, so the
         * instance has no other way to reach the consumer under test.
         */
        static Consumer consumer;

        public String tablePrefix() {
            return "sensor_";
        }

        public AbstractCollection<WritableRow> kinesisToQdb(Record record) {
            // Stopping from inside kinesisToQdb makes the stop arrive while the consumer is
            // handling a response.
            consumer.gracefulStop();
            return new ArrayList<>(List.of(new WritableRow(Timespec.now(), 1.0)));
        }

        public String recordToSensorId(Record record) {
            return record.partitionKey();
        }
    }

    @Test
    void aStopWhileAResponseIsHandledLeavesItsRowsForTheNextRun() throws Exception {
        Path cluster = useDataDir("stop");
        createStream("stop", 1);
        put("stop", "a", LOW, System.currentTimeMillis() + ",1");
        SessionFactory sessionFactory = new SessionFactory("qdb://127.0.0.1:2836");
        // The consumer is built by hand instead of through Connector so that the test holds it;
        // the relay factory gets every table seedTables lists for the prefix.
        RelayPool pool = new RelayPool(new RelayFactory(sessionFactory, Util.seedTables("sensor_"), Writer.PushMode.ASYNC), 1, 60_000);
        StoppingParser.consumer = new Consumer(KinesisClient.create(), sessionFactory, pool, 1, 0, Set.of(), List.of(),
            StoppingParser.class, List.of("shardId-000000000000"), "sensor_", meters.counter("stop"), "stop");
        StoppingParser.consumer.start();
        // Once start has returned, the consumer reports itself stopped and table a was not
        // written, so the row made during the stop was dropped.
        assertTrue(StoppingParser.consumer.isStopped().get());
        assertFalse(Files.exists(table(cluster, "a")));

        // A normal run then reads the record again and writes it, so the stopped consumer did not
        // checkpoint past it.
        assertEquals(0, run("stop"));
        assertEquals(1, rows(cluster, "a").size());
    }

    @Test
    void clusterOptionsReachTheSessionFactory() throws Exception {
        Path cluster = useDataDir("cluster").resolveSibling("localhost_3000");
        createStream("cluster", 1);
        long now = System.currentTimeMillis();
        put("cluster", "a", LOW, now + ",1");
        Path key = Files.writeString(tmp.resolve("cluster.key"), "key");
        // user.json is not written yet, so the first run below has a missing security file.
        Path user = tmp.resolve("user.json");

        String[] options = {"--cluster", "qdb://localhost:3000", "--cluster-public-key", key.toString(),
                            "--user-security-file", user.toString(), "--input-buffer-size", "1048576",
                            "--soft-memory-limit", "1073741824"};
        // The missing user file makes the run fail with 1 before any table exists; once the file
        // is written the same options succeed, which shows the security files reach the session
        // factory.
        assertEquals(1, run("cluster", options));
        assertFalse(Files.exists(cluster));

        Files.writeString(user, "{}");
        assertEquals(0, run("cluster", options));
        assertEquals(List.of(row(now, "1.0")), rows(cluster, "a"));
    }

    @Test
    void assumesTheRoleThroughSts() throws Exception {
        int port = freePort();
        // Starts the AWS stub as a single-file program with the JDK that runs the tests; it prints
        // one line when it is listening and one line per AssumeRole call.
        Process sts = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                                         "stubs/aws/AwsStub.java", "" + port).redirectErrorStream(true).start();
        try {
            BufferedReader out = new BufferedReader(new InputStreamReader(sts.getInputStream()));
            out.readLine();
            // Sends the SDK's STS calls to the stub; the property stays set for the rest of this
            // JVM.
            System.setProperty("aws.endpointUrlSts", "http://localhost:" + port);
            Path cluster = useDataDir("role");
            createStream("role", 1);
            long now = System.currentTimeMillis();
            put("role", "a", LOW, now + ",1");

            // The stub's next output line shows that the connector asked for the role with the
            // given external id and the session name qdb-kinesis.
            assertEquals(0, run("role", "--role-arn", "arn:aws:iam::000000000000:role/reader", "--external-id", "x"));
            assertEquals(List.of(row(now, "1.0")), rows(cluster, "a"));
            assertEquals("AssumeRole RoleArn=arn:aws:iam::000000000000:role/reader ExternalId=x RoleSessionName=qdb-kinesis",
                         out.readLine());
        } finally {
            sts.destroy();
        }
    }
}
