/*
 * Names one split by number and carries the segments a reader consumes in array order. The array
 * is stored and returned as given, not copied, and toString lists every segment for logs.
 */
package com.alibaba.ververica.connectors.odps.source.split;

import org.apache.flink.core.io.InputSplit;

import java.util.Arrays;

/** A split of ODPSInputFormat: segments of partitions, read in order; may be empty. */
public class ODPSInputSplit implements InputSplit {

    private static final long serialVersionUID = 1L;

    private final int splitNumber;
    private final ODPSPartitionSegmentDownloadDesc[] segments;

    public ODPSInputSplit(int splitNumber, ODPSPartitionSegmentDownloadDesc[] segments) {
        this.splitNumber = splitNumber;
        this.segments = segments;
    }

    @Override
    public int getSplitNumber() {
        return splitNumber;
    }

    public ODPSPartitionSegmentDownloadDesc[] getSegments() {
        return segments;
    }

    @Override
    public String toString() {
        return "ODPSInputSplit " + splitNumber + " " + Arrays.toString(segments);
    }
}
