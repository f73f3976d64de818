package org.apache.flink.odps.source;

/**
 * How a partition is cut into splits: by row ranges or by byte-sized chunks.
 */
public enum OdpsSplitStrategy {
	ROW_OFFSET,
	BYTE_SIZE
}
