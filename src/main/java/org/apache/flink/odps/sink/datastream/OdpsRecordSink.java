/*
 * Two-phase commit sink over tunnel sessions: beginTransaction picks an upsert or upload writer
 * from the sink.operation setting and records its session id, invoke adds each value as a record,
 * preCommit flushes the writer and commit commits it. After a restore only the session id is left,
 * so recoverAndCommit rebuilds a session from that id with the project, schema, table and
 * partition, and commits it. The tunnel and table schema are loaded lazily on first use and reused
 * by every later transaction.
 */
package org.apache.flink.odps.sink.datastream;

import com.aliyun.odps.Odps;
import com.aliyun.odps.TableSchema;
import com.aliyun.odps.data.ArrayRecord;
import com.aliyun.odps.data.Record;
import com.aliyun.odps.table.TableIdentifier;
import com.aliyun.odps.tunnel.TableTunnel;

import org.apache.flink.api.common.ExecutionConfig;
import org.apache.flink.api.common.typeutils.base.VoidSerializer;
import org.apache.flink.api.java.typeutils.runtime.kryo.KryoSerializer;
import org.apache.flink.configuration.Configuration;
import org.apache.flink.odps.FlinkOdpsException;
import org.apache.flink.odps.sink.common.DefaultOdpsRecordConverter;
import org.apache.flink.odps.sink.common.OdpsRecordConverter;
import org.apache.flink.odps.sink.writer.OdpsRecordWriter;
import org.apache.flink.odps.sink.writer.UploadSessionWriter;
import org.apache.flink.odps.sink.writer.UpsertSessionWriter;
import org.apache.flink.odps.table.OdpsOptions;
import org.apache.flink.odps.util.OdpsConf;
import org.apache.flink.odps.util.OdpsMetaDataProvider;
import org.apache.flink.odps.util.OdpsUtils;
import org.apache.flink.streaming.api.functions.sink.TwoPhaseCommitSinkFunction;

import java.io.IOException;

/**
 * Writes every record into one partition (null: a table without partitions), exactly once: each
 * checkpoint's records go into their own upload (or upsert) session, which is committed when that
 * checkpoint completes. A {@link Record} is written as is, other values go through the converter.
 */
public class OdpsRecordSink<T> extends TwoPhaseCommitSinkFunction<T, OdpsRecordSink.Transaction, Void> {
    private final Configuration config;
    private final OdpsConf odpsConf;
    private final TableIdentifier identifier;
    private final String partition;
    private final OdpsRecordConverter<T> converter;
    /**
     * Set only by tunnel(), together with tableSchema; null until the first transaction begins.
     */
    private transient TableTunnel tunnel;
    /**
     * Column layout for the empty records that a converter fills in place.
     */
    private transient TableSchema tableSchema;

    /** The session of one checkpoint; only its id survives a restore. */
    public static class Transaction {
        public String sessionId;
        public transient OdpsRecordWriter writer;
    }

    public OdpsRecordSink(Configuration config, OdpsConf odpsConf, TableIdentifier identifier, String partition,
                          OdpsRecordConverter<T> converter) {
        // Kryo serializes the transaction; the writer is transient, so restored state holds just
        // the session id.
        super(new KryoSerializer<>(Transaction.class, new ExecutionConfig()), VoidSerializer.INSTANCE);
        this.config = config;
        this.odpsConf = odpsConf;
        this.identifier = identifier;
        // An empty string means no partition; tunnel() then skips creating one and sessions get an
        // empty partition spec.
        this.partition = partition == null ? "" : partition;
        // Without a converter the default one is used.
        this.converter = converter == null ? new DefaultOdpsRecordConverter<>() : converter;
    }

    /** Transactions begin in initializeState, before open: the tunnel is made on first use. */
    private TableTunnel tunnel() throws Exception {
        if (tunnel == null) {
            Odps odps = OdpsUtils.getOdps(odpsConf);
            // The client serves the schema lookup and partition creation, while the tunnel comes
            // from the other OdpsUtils class.
            TableTunnel t = com.alibaba.ververica.connectors.odps.util.OdpsUtils.createTableTunnel(odpsConf);
            tableSchema = odps.tables().get(identifier.getProject(), identifier.getSchema(), identifier.getTable()).getSchema();
            if (!partition.isEmpty()) {
                OdpsUtils.createPartitionIfNeeded(new OdpsMetaDataProvider(odps), identifier, partition);
            }
            // Assigned last, so if the schema lookup or partition creation throws, the next call
            // repeats the whole setup.
            tunnel = t;
        }
        return tunnel;
    }

    @Override
    protected Transaction beginTransaction() throws Exception {
        Transaction txn = new Transaction();
        // Only upsert in any letter case picks the upsert writer; anything else uploads. Both
        // calls go through tunnel(), so tableSchema is loaded before invoke needs it.
        txn.writer = "upsert".equalsIgnoreCase(config.getString(OdpsOptions.SINK_OPERATION))
                ? new UpsertSessionWriter(tunnel(), identifier, partition, config)
                : new UploadSessionWriter(tunnel(), identifier, partition, config);
        // The id is the only part of the transaction that survives a checkpoint.
        txn.sessionId = txn.writer.getSessionId();
        return txn;
    }

    @Override
    protected void invoke(Transaction txn, T value, Context context) throws Exception {
        if (value instanceof Record) {
            txn.writer.addElement((Record) value);
            return;
        }
        // First asks the converter for a record of its own; a null result means the converter
        // instead fills a fresh record in place.
        ArrayRecord record = converter.convert(value);
        if (record == null) {
            // The fresh record has the table's columns from tableSchema, loaded by tunnel() in
            // beginTransaction before any invoke.
            record = new ArrayRecord(tableSchema);
            converter.convert(value, record);
        }
        txn.writer.addElement(record);
    }

    @Override
    protected void preCommit(Transaction txn) throws Exception {
        // Flushing sends the buffered records to the session before the checkpoint, leaving only
        // the commit for when it completes.
        txn.writer.flush();
    }

    @Override
    protected void commit(Transaction txn) {
        try {
            // The IOException is wrapped as an unchecked exception because this override declares
            // no checked exceptions.
            txn.writer.commit();
        } catch (IOException e) {
            throw new FlinkOdpsException("Commit of session " + txn.sessionId + " failed", e);
        }
    }

    /** Restored after a failure: the session is re-attached by id; committing a committed one does nothing. */
    @Override
    protected void recoverAndCommit(Transaction txn) {
        try {
            if ("upsert".equalsIgnoreCase(config.getString(OdpsOptions.SINK_OPERATION))) {
                // The session kind is chosen by the same sink.operation test as in
                // beginTransaction, so the rebuilt session matches the one that was written.
                session(tunnel().buildUpsertSession(identifier.getProject(), identifier.getTable()), txn).commit();
            } else {
                session(tunnel().buildUploadSession(identifier.getProject(), identifier.getTable()), txn).commit(new Long[]{0L});
            }
        } catch (Exception e) {
            throw new FlinkOdpsException("Commit of session " + txn.sessionId + " failed", e);
        }
    }

    /**
     * Applies the sink's schema name, partition spec and the transaction's session id to either
     * kind of session builder.
     */
    private <S> S session(TableTunnel.SessionBuilder<S> builder, Transaction txn) throws Exception {
        return builder.setSchemaName(identifier.getSchema()).setPartitionSpec(partition).setSessionId(txn.sessionId).build();
    }

    @Override
    protected void abort(Transaction txn) {
        // Uncommitted sessions are dropped by the service.
    }
}
