/*
 * A serializable record of one range to read, carried inside a split so the reading side can find
 * the download session by id and read count records starting at start.
 */
package com.alibaba.ververica.connectors.odps.source.split;

import java.io.Serializable;

/** Records [start, start + count) of one partition (null for a table without partitions), read through one download session. */
public class ODPSPartitionSegmentDownloadDesc implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String partition;
    private final long start;
    private final long count;
    /**
     * Id of a session created beforehand; the split reader looks the session up by this id instead
     * of opening a new one.
     */
    private final String downloadSessionId;

    public ODPSPartitionSegmentDownloadDesc(String partition, long start, long count, String downloadSessionId) {
        this.partition = partition;
        this.start = start;
        this.count = count;
        this.downloadSessionId = downloadSessionId;
    }

    public String getPartition() {
        return partition;
    }

    public long getStart() {
        return start;
    }

    public long getCount() {
        return count;
    }

    public String getDownloadSessionId() {
        return downloadSessionId;
    }

    @Override
    public String toString() {
        return "{partition=" + partition + ", start=" + start + ", count=" + count + ", session=" + downloadSessionId + "}";
    }
}
