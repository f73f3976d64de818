/*
 * In the constructor, opens an upsert session for one table partition with retries, then one
 * upsert stream with the configured compression. addElement upserts into the stream and flush
 * closes the stream. commit commits the session with the retry settings and then closes it. Calls
 * must follow that order, which the inherited finish keeps by running flush and then commit.
 */
package org.apache.flink.odps.sink.writer;

import com.aliyun.odps.data.Record;
import com.aliyun.odps.table.TableIdentifier;
import com.aliyun.odps.tunnel.TableTunnel;

import org.apache.flink.configuration.Configuration;
import org.apache.flink.odps.table.OdpsOptions;
import org.apache.flink.odps.util.OdpsUtils;

import java.io.IOException;

/** Upserts records by the table's primary key through an upsert session; applied on commit. */
public class UpsertSessionWriter implements OdpsRecordWriter {
    private final TableTunnel.UpsertSession session;
    private final TableTunnel.UpsertStream stream;
    private final int maxRetries;
    private final long retryDelay;

    public UpsertSessionWriter(TableTunnel tunnel, TableIdentifier identifier, String partitionSpec,
                               Configuration config) throws IOException {
        maxRetries = config.getInteger(OdpsOptions.RETRY_MAX_TIMES);
        retryDelay = config.getLong(OdpsOptions.RETRY_DELAY_MILLIS);
        session = OdpsUtils.executeWithRetry(() -> tunnel.buildUpsertSession(identifier.getProject(), identifier.getTable())
                .setSchemaName(identifier.getSchema())
                .setPartitionSpec(partitionSpec)
                .build(), maxRetries, retryDelay);
        // Not retried; a failure here ends the constructor with the exception.
        stream = session.openUpsertStream(OdpsUtils.compressOptionOf(config.getString(OdpsOptions.SINK_COMPRESS_ALGO)));
    }

    @Override
    public void addElement(Record record) throws IOException {
        stream.upsert(record);
    }

    @Override
    public void flush() throws IOException {
        stream.close();
    }

    @Override
    public void commit() throws IOException {
        OdpsUtils.executeWithRetry(() -> {
            // The commit is retried as a whole, up to RETRY_MAX_TIMES attempts.
            session.commit();
            return null;
        }, maxRetries, retryDelay);
        // Reached only after a successful commit, so a commit that fails every retry leaves the
        // session unclosed.
        session.close();
    }

    @Override
    public String getSessionId() {
        return session.getId();
    }
}
