package example;

import java.time.Instant;
import java.util.AbstractCollection;
import java.util.ArrayList;

import net.norvovan.kinesis.Parser;
import net.norvovan.qdb.ts.Timespec;
import net.norvovan.qdb.ts.WritableRow;

import software.amazon.awssdk.services.kinesis.model.Record;

/**
 * Example parser plug-in: the partition key is the sensor id, and each line of the record's UTF-8
 * data, "epochMillis,value", is one row.
 */
public class LineParser extends Parser {
    @Override
    public String tablePrefix() {
        return "sensor_";
    }

    @Override
    public AbstractCollection<WritableRow> kinesisToQdb(Record record) {
        ArrayList<WritableRow> rows = new ArrayList<>();
        for (String line : record.data().asUtf8String().split("\n")) {
            if (line.isBlank()) {
                continue;
            }
            String[] fields = line.trim().split(",");
            rows.add(new WritableRow(new Timespec(Instant.ofEpochMilli(Long.parseLong(fields[0]))),
                                     Double.parseDouble(fields[1])));
        }
        return rows;
    }

    @Override
    public String recordToSensorId(Record record) {
        return record.partitionKey();
    }
}
