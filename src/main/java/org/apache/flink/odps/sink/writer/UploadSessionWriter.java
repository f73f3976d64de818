/*
 * In the constructor, opens an upload session for one table partition with retries, then a single
 * record writer on block 0 with the configured compression. Records go through addElement into
 * that writer. flush closes it, so every record must be added first, and commit then commits block
 * 0 with the same retry settings. The inherited finish runs flush and then commit in that order.
 */
package org.apache.flink.odps.sink.writer;

import com.aliyun.odps.data.Record;
import com.aliyun.odps.data.RecordWriter;
import com.aliyun.odps.table.TableIdentifier;
import com.aliyun.odps.tunnel.TableTunnel;

import org.apache.flink.configuration.Configuration;
import org.apache.flink.odps.table.OdpsOptions;
import org.apache.flink.odps.util.OdpsUtils;

import java.io.IOException;

/** Writes records as one block of a batch upload session; they become visible on commit. */
public class UploadSessionWriter implements OdpsRecordWriter {
    private final TableTunnel.UploadSession session;
    private final RecordWriter writer;
    private final int maxRetries;
    private final long retryDelay;

    public UploadSessionWriter(TableTunnel tunnel, TableIdentifier identifier, String partitionSpec,
                               Configuration config) throws IOException {
        maxRetries = config.getInteger(OdpsOptions.RETRY_MAX_TIMES);
        retryDelay = config.getLong(OdpsOptions.RETRY_DELAY_MILLIS);
        // Retried up to RETRY_MAX_TIMES with RETRY_DELAY_MILLIS between attempts; the schema name
        // comes from the identifier.
        session = OdpsUtils.executeWithRetry(() -> tunnel.buildUploadSession(identifier.getProject(), identifier.getTable())
                .setSchemaName(identifier.getSchema())
                .setPartitionSpec(partitionSpec)
                .build(), maxRetries, retryDelay);
        // Not retried; a failure here ends the constructor with the exception.
        writer = session.openRecordWriter(0, OdpsUtils.compressOptionOf(config.getString(OdpsOptions.SINK_COMPRESS_ALGO)));
    }

    @Override
    public void addElement(Record record) throws IOException {
        writer.write(record);
    }

    @Override
    public void flush() throws IOException {
        writer.close();
    }

    @Override
    public void commit() throws IOException {
        OdpsUtils.executeWithRetry(() -> {
            // Names only block 0, the one writer opened in the constructor.
            session.commit(new Long[]{0L});
            return null;
        }, maxRetries, retryDelay);
    }

    @Override
    public String getSessionId() {
        return session.getId();
    }
}
