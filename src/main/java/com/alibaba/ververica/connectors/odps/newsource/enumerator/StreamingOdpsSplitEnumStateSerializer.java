/*
 * Encodes a StreamingOdpsSplitEnumState as four sections in fixed order and decodes them back:
 * queued split states, pending partition names, finished partition names, then the long offset.
 * Splits go through OdpsSourceSplitSerializer with one shared version int and a length prefix per
 * split, and names go through writeUTF. deserialize reads the sections in the same order and wraps
 * each split in a new OdpsSourceSplitState, so each split resumes at the cursor it had when saved.
 */
package com.alibaba.ververica.connectors.odps.newsource.enumerator;

import com.alibaba.ververica.connectors.odps.newsource.split.OdpsSourceSplit;
import com.alibaba.ververica.connectors.odps.newsource.split.OdpsSourceSplitSerializer;
import com.alibaba.ververica.connectors.odps.newsource.split.OdpsSourceSplitState;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Queue;
import java.util.Set;

import org.apache.flink.core.io.SimpleVersionedSerializer;

/** Serializer for {@link StreamingOdpsSplitEnumState} */
public class StreamingOdpsSplitEnumStateSerializer
        implements SimpleVersionedSerializer<StreamingOdpsSplitEnumState> {

    /**
     * Outer layout version; deserialize accepts only this exact value.
     */
    private static final int CURRENT_VERSION = 0;

    private final SimpleVersionedSerializer<OdpsSourceSplit> splitSerializer;

    public StreamingOdpsSplitEnumStateSerializer() {
        this.splitSerializer = new OdpsSourceSplitSerializer();
    }

    @Override
    public int getVersion() {
        return CURRENT_VERSION;
    }

    @Override
    public byte[] serialize(StreamingOdpsSplitEnumState odpsSplitEnumState) throws IOException {
        try (ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(baos)) {
            Queue<OdpsSourceSplitState> pendingSplits = odpsSplitEnumState.getPendingSplits();
            Queue<String> pendingPartitions = odpsSplitEnumState.getPendingPartitions();
            Set<String> finishedPartitions = odpsSplitEnumState.getFinishedPartitions();

            out.writeInt(pendingSplits.size());
            // A single split-serializer version covers every queued split, and it is written even
            // when the queue is empty.
            out.writeInt(splitSerializer.getVersion());
            // Each element is an OdpsSourceSplitState whose getStartOffset returns its cursor. For
            // example, a split [0, 100) advanced to 40 is written with start 40 and end 100, so
            // its original start is not stored.
            for (OdpsSourceSplit split : pendingSplits) {
                byte[] serializedSplit = splitSerializer.serialize(split);
                out.writeInt(serializedSplit.length);
                out.write(serializedSplit);
            }

            out.writeInt(pendingPartitions.size());
            for (String pt : pendingPartitions) {
                // writeUTF throws UTFDataFormatException if a name's modified UTF-8 form exceeds
                // 65535 bytes.
                out.writeUTF(pt);
            }

            out.writeInt(finishedPartitions.size());
            // Names are written in the set's own iteration order; deserialize puts them back into
            // a HashSet, so no order is kept.
            for (String pt : finishedPartitions) {
                out.writeUTF(pt);
            }

            out.writeLong(odpsSplitEnumState.getCurrentOffset());
            out.flush();
            return baos.toByteArray();
        }
    }

    @Override
    public StreamingOdpsSplitEnumState deserialize(int version, byte[] bytes) throws IOException {
        if (version != CURRENT_VERSION) {
            throw new IOException("Unrecognized OdpsSourceSplitSerializer version: " + version);
        }
        try (ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
                DataInputStream in = new DataInputStream(bais)) {
            int pendingSplitsSize = in.readInt();
            // Read once and applied to every split below, matching the single version int written
            // before the split loop.
            int splitSerializerVersion = in.readInt();
            Queue<OdpsSourceSplitState> pendingSplits = new ArrayDeque<>();
            for (int i = 0; i < pendingSplitsSize; i++) {
                int serializedSplitSize = in.readInt();
                byte[] serializedSplit = new byte[serializedSplitSize];
                in.readFully(serializedSplit);
                OdpsSourceSplit split =
                        splitSerializer.deserialize(splitSerializerVersion, serializedSplit);
                // The wrapper sets its cursor to the decoded start, which is the saved cursor. The
                // split from the example at 40 of 100 comes back with cursor 40 and a split length
                // of 60.
                pendingSplits.add(new OdpsSourceSplitState(split));
            }

            int pendingPartitionsSize = in.readInt();
            Queue<String> pendingPartitions = new ArrayDeque<>();
            for (int i = 0; i < pendingPartitionsSize; i++) {
                pendingPartitions.add(in.readUTF());
            }

            int finishedPartitionsSize = in.readInt();
            Set<String> finishedPartitions = new HashSet<>();
            for (int i = 0; i < finishedPartitionsSize; i++) {
                finishedPartitions.add(in.readUTF());
            }

            // The offset is the last field; if it is missing, readLong throws EOFException.
            long currentOffset = in.readLong();
            return new StreamingOdpsSplitEnumState(
                    pendingSplits, pendingPartitions, finishedPartitions, currentOffset);
        }
    }
}
