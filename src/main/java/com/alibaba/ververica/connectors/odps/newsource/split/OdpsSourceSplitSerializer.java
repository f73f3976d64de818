/*
 * Writes a split as partition spec, start offset, end offset and session id, and reads them back
 * in the same order. The current version includes the session id. For any lower version, the
 * reader stops after the two offsets and leaves the session id empty, so bytes in the older layout
 * still decode.
 */
package com.alibaba.ververica.connectors.odps.newsource.split;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.apache.flink.core.io.SimpleVersionedSerializer;

/** (De)serializes the {@link OdpsSourceSplit}. */
public class OdpsSourceSplitSerializer implements SimpleVersionedSerializer<OdpsSourceSplit> {

    /**
     * deserialize reads the session id only when the version equals this value, so bytes written
     * under version 1 keep decoding fully only while it stays 1.
     */
    private static final int CURRENT_VERSION = 1;

    @Override
    public int getVersion() {
        return CURRENT_VERSION;
    }

    @Override
    public byte[] serialize(OdpsSourceSplit sourceSplit) throws IOException {
        try (ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(baos)) {
            // writeUTF throws NullPointerException on a null spec or session id.
            out.writeUTF(sourceSplit.getPartitionSpec());
            out.writeLong(sourceSplit.getStartOffset());
            out.writeLong(sourceSplit.getEndOffset());
            out.writeUTF(sourceSplit.getSessionId());
            out.flush();
            return baos.toByteArray();
        }
    }

    @Override
    public OdpsSourceSplit deserialize(int version, byte[] serialized) throws IOException {
        // Newer versions are refused; older ones fall through to the shorter layout.
        if (version > CURRENT_VERSION) {
            throw new IOException("Unrecognized OdpsSourceSplitSerializer version: " + version);
        }
        try (ByteArrayInputStream bais = new ByteArrayInputStream(serialized);
                DataInputStream in = new DataInputStream(bais)) {
            String partitionSpec = in.readUTF();
            long startOffset = in.readLong();
            long endOffset = in.readLong();
            String sessionIdentifier = "";
            if (version == CURRENT_VERSION) {
                sessionIdentifier = in.readUTF();
            }
            return new OdpsSourceSplit(partitionSpec, startOffset, endOffset, sessionIdentifier);
        }
    }
}
