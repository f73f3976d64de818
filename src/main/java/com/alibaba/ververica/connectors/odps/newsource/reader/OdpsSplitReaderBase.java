package com.alibaba.ververica.connectors.odps.newsource.reader;

import com.alibaba.ververica.connectors.odps.newsource.split.OdpsSourceSplit;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Queue;

import org.apache.flink.connector.base.source.reader.RecordsBySplits;
import org.apache.flink.connector.base.source.reader.RecordsWithSplitIds;
import org.apache.flink.connector.base.source.reader.splitreader.SplitReader;
import org.apache.flink.connector.base.source.reader.splitreader.SplitsAddition;
import org.apache.flink.connector.base.source.reader.splitreader.SplitsChange;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the assigned splits one after another from their start row through a reader R. A failed
 * read closes R; the next one reopens it at the first row not yet taken.
 */
public abstract class OdpsSplitReaderBase<E, R> implements SplitReader<E, OdpsSourceSplit> {

    private static final Logger LOG = LoggerFactory.getLogger(OdpsSplitReaderBase.class);

    private final Queue<OdpsSourceSplit> splits = new ArrayDeque<>();
    private final Object sleepLock = new Object();
    private final long retryTimes;
    private final long sleepTimesMs;

    protected OdpsSourceSplit split;
    /** Next row of the current split to read. */
    protected long offset;
    protected R reader;

    protected OdpsSplitReaderBase(long retryTimes, long sleepTimesMs) {
        this.retryTimes = retryTimes;
        this.sleepTimesMs = sleepTimesMs;
    }

    @Override
    public RecordsWithSplitIds<E> fetch() throws IOException {
        RecordsBySplits.Builder<E> result = new RecordsBySplits.Builder<>();
        if (split == null) {
            split = splits.poll();
            if (split == null) {
                return result.build();
            }
            offset = split.getStartOffset();
        }
        if (read(result)) {
            closeReader();
            result.addFinishedSplit(split.splitId());
            split = null;
        }
        return result.build();
    }

    /** Reads the next rows of split at offset into result; true once the split is done. */
    protected abstract boolean read(RecordsBySplits.Builder<E> result) throws IOException;

    protected abstract void close(R reader) throws IOException;

    /** After the failures-th failed read of a fetch: closes the reader, then throws past retryTimes or pauses. */
    protected void retry(Exception e, int failures) throws IOException {
        closeReader();
        if (failures > retryTimes) {
            throw new IOException("Failed to read " + split + " at row " + offset, e);
        }
        LOG.warn("Read of {} failed at row {}, retrying", split, offset, e);
        synchronized (sleepLock) {
            try {
                if (sleepTimesMs > 0) {
                    sleepLock.wait(sleepTimesMs);
                }
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
                throw new IOException(ie);
            }
        }
    }

    protected void closeReader() throws IOException {
        if (reader != null) {
            R r = reader;
            reader = null;
            close(r);
        }
    }

    @Override
    public void handleSplitsChanges(SplitsChange<OdpsSourceSplit> splitsChanges) {
        if (!(splitsChanges instanceof SplitsAddition)) {
            throw new UnsupportedOperationException(
                    "Unsupported splits change: " + splitsChanges.getClass());
        }
        splits.addAll(splitsChanges.splits());
    }

    @Override
    public void wakeUp() {
        // Only a retry pause blocks.
        synchronized (sleepLock) {
            sleepLock.notifyAll();
        }
    }

    @Override
    public void close() throws Exception {
        closeReader();
    }
}
