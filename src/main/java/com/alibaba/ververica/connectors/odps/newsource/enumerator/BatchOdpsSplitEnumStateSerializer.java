/*
 * Turns a BatchOdpsSplitEnumState into bytes and back, handing each split to an
 * OdpsSourceSplitSerializer. The layout is a reader count, then for each reader a split count, the
 * split serializer's version, and each split as a length-prefixed byte block. deserialize must
 * read the fields in exactly the order serialize writes them, and it rejects any outer version
 * except this class's own.
 */
package com.alibaba.ververica.connectors.odps.newsource.enumerator;

import com.alibaba.ververica.connectors.odps.newsource.split.OdpsSourceSplit;
import com.alibaba.ververica.connectors.odps.newsource.split.OdpsSourceSplitSerializer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.flink.core.io.SimpleVersionedSerializer;

/** Serializer for {@link BatchOdpsSplitEnumState} */
public class BatchOdpsSplitEnumStateSerializer
        implements SimpleVersionedSerializer<BatchOdpsSplitEnumState> {

    /**
     * Version of the outer layout; deserialize compares it for equality, so bytes written under
     * any other value are refused.
     */
    private static final int CURRENT_VERSION = 0;

    private final SimpleVersionedSerializer<OdpsSourceSplit> splitSerializer;

    public BatchOdpsSplitEnumStateSerializer() {
        splitSerializer = new OdpsSourceSplitSerializer();
    }

    @Override
    public int getVersion() {
        return CURRENT_VERSION;
    }

    @Override
    public byte[] serialize(BatchOdpsSplitEnumState state) throws IOException {
        try (ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(baos)) {
            List<LinkedList<OdpsSourceSplit>> assignedSplits = state.getAssignedSplits();
            out.writeInt(assignedSplits.size());
            for (LinkedList<OdpsSourceSplit> splits : assignedSplits) {
                // The count and the version both come before the loop, so a reader with no splits
                // still costs 8 bytes and decodes to an empty list.
                out.writeInt(splits.size());
                // the split serializer version is stored so the splits can be read back
                out.writeInt(splitSerializer.getVersion());
                for (OdpsSourceSplit split : splits) {
                    byte[] serializedSplit = splitSerializer.serialize(split);
                    // The length prefix lets deserialize cut exactly this split's bytes from the
                    // shared stream, because split encodings vary in size with their strings.
                    out.writeInt(serializedSplit.length);
                    out.write(serializedSplit);
                }
            }
            // Flushing before toByteArray makes sure every byte written through the data stream
            // has reached the buffer.
            out.flush();
            return baos.toByteArray();
        }
    }

    @Override
    public BatchOdpsSplitEnumState deserialize(int version, byte[] bytes) throws IOException {
        if (version != CURRENT_VERSION) {
            throw new IOException(
                    "Unrecognized BatchOdpsSplitEnumStateSerializer version: " + version);
        }
        try (ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
                DataInputStream in = new DataInputStream(bais)) {
            int numReaders = in.readInt();
            List<LinkedList<OdpsSourceSplit>> assignedSplits = new ArrayList<>();
            for (int reader = 0; reader < numReaders; reader++) {
                int numSplits = in.readInt();
                // Each reader's stored split version is passed through, so splits written in the
                // older layout without a session id still decode.
                int splitSerializerVersion = in.readInt();
                LinkedList<OdpsSourceSplit> splits = new LinkedList<>();
                for (int i = 0; i < numSplits; i++) {
                    int len = in.readInt();
                    // readFully throws EOFException if the stream holds fewer than len bytes.
                    byte[] serializedSplit = new byte[len];
                    in.readFully(serializedSplit);
                    OdpsSourceSplit split =
                            splitSerializer.deserialize(splitSerializerVersion, serializedSplit);
                    splits.add(split);
                }
                assignedSplits.add(splits);
            }
            return new BatchOdpsSplitEnumState(assignedSplits);
        }
    }
}
