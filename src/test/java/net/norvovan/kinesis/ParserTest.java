/*
 * Checks Parser's defaults with an anonymous subclass: a record's shard key is its sensor id, here
 * the partition key, and the table name is the prefix followed by Util.stringToHash of that id.
 */
package net.norvovan.kinesis;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.AbstractCollection;

import net.norvovan.qdb.ts.WritableRow;

import org.junit.jupiter.api.Test;

import software.amazon.awssdk.services.kinesis.model.Record;

class ParserTest {
    @Test
    void defaultsNameTheTableFromTheSensorId() throws Exception {
        Parser parser = new Parser() {
            public String tablePrefix() { return "t_"; }
            // kinesisToQdb is never called here, so its body does not matter.
            public AbstractCollection<WritableRow> kinesisToQdb(Record record) { return null; }
            public String recordToSensorId(Record record) { return record.partitionKey(); }
        };
        Record record = Record.builder().partitionKey("sensor-7").build();

        assertEquals("sensor-7", parser.recordToShardKey(record));
        assertEquals("t_" + Util.stringToHash("sensor-7"), parser.sensorIdToTableName(parser.recordToShardKey(record)));
    }
}
