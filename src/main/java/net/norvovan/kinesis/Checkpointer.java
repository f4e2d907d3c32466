/*
 * Persists per-shard Kinesis read positions as blobs in a NorvoVan session and turns a stored
 * position back into a Kinesis StartingPosition. Each shard maps to one alias built from a fixed
 * namespace, a caller-supplied prefix and the shard id. store overwrites the blob at that alias,
 * retrieve reads it back as a UTF-8 string, and startingPosition picks where a consumer resumes
 * from that result.
 */
package net.norvovan.kinesis;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import net.norvovan.qdb.Buffer;
import net.norvovan.qdb.Session;
import net.norvovan.qdb.exception.AliasNotFoundException;
import net.norvovan.qdb.jni.Reference;
import net.norvovan.qdb.jni.qdb;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.services.kinesis.model.ShardIteratorType;
import software.amazon.awssdk.services.kinesis.model.StartingPosition;

class Checkpointer {
    private static final String namespace = "kinesis/";
    private static final Logger logger = LoggerFactory.getLogger(Connector.class);
    /**
     * Copies the UTF-8 bytes into a direct buffer of exactly that size and rewinds it, so the
     * native call sees position 0 with every byte remaining.
     */
    private static ByteBuffer stringToByteBuffer(String x) {
        byte[] bs = x.getBytes(StandardCharsets.UTF_8);
        int size = bs.length;
        ByteBuffer bb = ByteBuffer.allocateDirect(size);
        bb.put(bs, 0, size);
        bb.rewind();

        return bb;
    }

    /**
     * Reads every remaining byte, then rewinds so the buffer's position returns to 0 after the
     * read.
     */
    private static String byteBufferToString(ByteBuffer bb) {
        byte[] arr = new byte[bb.remaining()];
        bb.get(arr);
        bb.rewind();

        return new String(arr, StandardCharsets.UTF_8);
    }

    private static String bufferToString(Buffer bb) {
        return byteBufferToString(bb.toByteBuffer());
    }

    /**
     * No separator is added between prefix and shard id: prefix "t_" and shard "shardId-1" give
     * "kinesis/t_shardId-1".
     */
    private static String shardIdToAlias(String prefix, String shardId) {
        return namespace + prefix+shardId;
    }

    public static void store(Session session,
                             String prefix,
                             String shardId,
                             String shardPosition) {
        String alias = shardIdToAlias(prefix, shardId);

        assert(shardPosition != null);
        logger.debug("Checkpointing shard alias {} to position {}", alias, shardPosition);

        ByteBuffer bb = stringToByteBuffer(shardPosition);
        int err = qdb.blob_update(session.handle(), alias, bb, -1);
        if (err == -1342177230) {
            logger.info("First time we have seen shard with alias {}", alias);

        }

        logger.debug("Checkpointed shard with alias {}", alias);
    }

    public static String retrieve(Session session,
                                  String prefix,
                                  String shardId) {
        final String alias = shardIdToAlias(prefix, shardId);

        final Reference<ByteBuffer> ref = new Reference<>();

        try {
            qdb.blob_get(session.handle(), alias, ref);

            Buffer buf = Buffer.wrap(session, ref);
            // The string is a copy, so it outlives the wrapped buffer, which is closed even if
            // decoding throws.
            try {
                return bufferToString(buf);
            } finally {
                buf.close();
            }
        } catch (AliasNotFoundException e) {
            logger.warn("Shard {} not found before", shardId);
            return null;
        }

    }

    public static StartingPosition startingPosition(Session session,
                                                    String prefix,
                                                    String shardId) {
        logger.info("Retrieving starting position for shard {}", shardId);
        String lastPosition = retrieve(session, prefix, shardId);

        StartingPosition.Builder builder = StartingPosition.builder();

        // With no checkpoint, reading starts from the oldest retained record; otherwise it resumes
        // just after the stored sequence number, so the checkpointed record itself is not read
        // again.
        if (lastPosition == null) {
            builder = builder.type(ShardIteratorType.TRIM_HORIZON);
        } else {
            builder = builder.type(ShardIteratorType.AFTER_SEQUENCE_NUMBER).sequenceNumber(lastPosition);
        }

        return builder.build();
    }
}
