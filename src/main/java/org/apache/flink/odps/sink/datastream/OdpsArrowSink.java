/*
 * Two-phase commit sink: beginTransaction opens a batch write session and an Arrow writer, invoke
 * fills a vector batch and writes it every BATCH_ROWS rows, preCommit writes the remainder and
 * seals the writer into a commit message, and commit opens the session by its id and commits that
 * message. Only the session id and the message belong to the checkpointed state; writer and batch
 * are transient. The client and a single allocator are created lazily on first use and shared by
 * all transactions of the subtask.
 */
package org.apache.flink.odps.sink.datastream;

import com.aliyun.odps.Odps;
import com.aliyun.odps.data.Record;
import com.aliyun.odps.table.SessionStatus;
import com.aliyun.odps.table.TableIdentifier;
import com.aliyun.odps.table.write.LocalBatchWriteSession;
import com.aliyun.odps.table.write.WriterCommitMessage;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.memory.RootAllocator;
import org.apache.arrow.vector.BigIntVector;
import org.apache.arrow.vector.BitVector;
import org.apache.arrow.vector.FieldVector;
import org.apache.arrow.vector.Float4Vector;
import org.apache.arrow.vector.Float8Vector;
import org.apache.arrow.vector.IntVector;
import org.apache.arrow.vector.VarCharVector;
import org.apache.arrow.vector.VectorSchemaRoot;
import org.apache.flink.api.common.ExecutionConfig;
import org.apache.flink.api.common.typeutils.base.VoidSerializer;
import org.apache.flink.api.java.typeutils.runtime.kryo.KryoSerializer;
import org.apache.flink.configuration.Configuration;
import org.apache.flink.odps.FlinkOdpsException;
import org.apache.flink.odps.util.OdpsConf;
import org.apache.flink.odps.util.OdpsMetaDataProvider;
import org.apache.flink.odps.util.OdpsUtils;
import org.apache.flink.streaming.api.functions.sink.TwoPhaseCommitSinkFunction;
import org.apache.flink.types.Row;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Writes every value, a {@link Row} or a {@link Record} with the table's data columns by position,
 * into one partition (null: a table without partitions) in Arrow batches, exactly once: each
 * checkpoint's values go into their own batch write session, committed when that checkpoint
 * completes; the session is reopened by id after a restore. Column types: BIGINT, INT, DOUBLE,
 * FLOAT, BOOLEAN, STRING.
 */
public class OdpsArrowSink<T> extends TwoPhaseCommitSinkFunction<T, OdpsArrowSink.Transaction, Void> {
    /**
     * Rows per Arrow batch; once a batch holds this many it is written and refilled from row 0.
     */
    private static final int BATCH_ROWS = 1024;

    private final OdpsConf odpsConf;
    private final TableIdentifier identifier;
    private final String partition;
    private transient Odps odps;
    /**
     * One root allocator for every batch of this subtask, made together with the client and
     * released in close.
     */
    private transient BufferAllocator allocator;

    /** The write session of one checkpoint and, once pre-committed, its staged data. */
    public static class Transaction {
        public String sessionId;
        public WriterCommitMessage message;
        /**
         * Live only in the subtask that began the transaction; after a restore these are null and
         * only sessionId and message are used.
         */
        transient LocalBatchWriteSession.ArrowWriter writer;
        transient VectorSchemaRoot batch;
    }

    public OdpsArrowSink(Configuration config, OdpsConf odpsConf, TableIdentifier identifier, String partition) {
        // Transactions are serialized with Kryo so the public sessionId and message survive
        // checkpoints; the Void context holds nothing.
        super(new KryoSerializer<>(Transaction.class, new ExecutionConfig()), VoidSerializer.INSTANCE);
        this.odpsConf = odpsConf;
        this.identifier = identifier;
        // An empty string stands for no partition, which odps() checks to skip creating one.
        this.partition = partition == null ? "" : partition;
    }

    /** Transactions begin in initializeState, before open: the client is made on first use. */
    private Odps odps() throws Exception {
        if (odps == null) {
            Odps o = OdpsUtils.getOdps(odpsConf);
            if (!partition.isEmpty()) {
                // The partition is created, if absent, once per client and before any session
                // writes into it.
                OdpsUtils.createPartitionIfNeeded(new OdpsMetaDataProvider(o), identifier, partition);
            }
            allocator = new RootAllocator();
            // Assigned last, so if partition creation or the allocator throws, odps stays null and
            // the next call repeats the whole setup.
            odps = o;
        }
        return odps;
    }

    @Override
    protected Transaction beginTransaction() throws Exception {
        LocalBatchWriteSession session = LocalBatchWriteSession.create(odps(), identifier, partition);
        Transaction txn = new Transaction();
        txn.sessionId = session.getId();
        txn.writer = session.createArrowWriter();
        // The batch takes its schema from the session, so column order and vector types follow the
        // table; allocateNew reserves buffers for the first rows.
        txn.batch = VectorSchemaRoot.create(session.arrowSchema(), allocator);
        txn.batch.allocateNew();
        return txn;
    }

    @Override
    protected void invoke(Transaction txn, T value, Context context) {
        // The current row count is the index the new value goes into; e.g. with 3 rows filled the
        // value lands at index 3 and the count becomes 4.
        int row = txn.batch.getRowCount();
        for (int i = 0; i < txn.batch.getFieldVectors().size(); i++) {
            Object o = value instanceof Record ? ((Record) value).get(i) : ((Row) value).getField(i);
            // A null field is skipped, leaving its validity bit unset, which Arrow reads as null.
            if (o != null) {
                set(txn.batch.getVector(i), row, o);
            }
        }
        txn.batch.setRowCount(row + 1);
        // At 1024 rows the batch goes to the writer, and allocateNew clears it and resets its row
        // count, so the next invoke starts again at row 0.
        if (row + 1 >= BATCH_ROWS) {
            txn.writer.write(txn.batch);
            txn.batch.allocateNew();
        }
    }

    /**
     * Picks the conversion by the vector's class; numbers go through Number so any numeric value
     * fits any numeric column, and every other vector is filled as VarChar with the value's UTF-8
     * text.
     */
    private static void set(FieldVector v, int row, Object o) {
        if (v instanceof BigIntVector) {
            ((BigIntVector) v).setSafe(row, ((Number) o).longValue());
        } else if (v instanceof IntVector) {
            ((IntVector) v).setSafe(row, ((Number) o).intValue());
        } else if (v instanceof Float8Vector) {
            ((Float8Vector) v).setSafe(row, ((Number) o).doubleValue());
        } else if (v instanceof Float4Vector) {
            ((Float4Vector) v).setSafe(row, ((Number) o).floatValue());
        } else if (v instanceof BitVector) {
            ((BitVector) v).setSafe(row, (Boolean) o ? 1 : 0);
        } else {
            ((VarCharVector) v).setSafe(row, o.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    @Override
    protected void preCommit(Transaction txn) throws Exception {
        // An empty remainder is not written; the writer is committed either way.
        if (txn.batch.getRowCount() > 0) {
            txn.writer.write(txn.batch);
        }
        txn.batch.close();
        // The writer's commit seals its data into a message, kept in the transaction state until
        // the checkpoint completes.
        txn.message = txn.writer.commit();
    }

    @Override
    protected void commit(Transaction txn) {
        try {
            // Opening by id works both in the live path and after a restore, where only sessionId
            // and message are left.
            LocalBatchWriteSession session = LocalBatchWriteSession.open(odps(), txn.sessionId);
            // Skipping a session that is already committed makes a repeated commit, as after a
            // restore, do nothing.
            if (session.getStatus() != SessionStatus.COMMITTED) {
                session.commit(new WriterCommitMessage[]{txn.message});
            }
        } catch (Exception e) {
            throw new FlinkOdpsException("Commit of write session " + txn.sessionId + " failed", e);
        }
    }

    @Override
    protected void abort(Transaction txn) {
        // batch is null in a transaction restored from state, since the field is transient.
        if (txn.batch != null) {
            txn.batch.close();
        }
    }

    @Override
    public void close() throws Exception {
        // super.close runs first, then the allocator is released if odps() ever created it.
        super.close();
        if (allocator != null) {
            allocator.close();
        }
    }
}
