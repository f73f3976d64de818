// Stand-in for the ODPS SDK (folder-backed fake, see stubs/).
package com.aliyun.odps.tunnel.io;

/** Accepted and ignored: the stand-in stores rows uncompressed. */
public class CompressOption {
    public enum CompressAlgorithm { ODPS_RAW, ODPS_ZLIB, ODPS_SNAPPY, ODPS_LZ4_FRAME, ODPS_ARROW_LZ4_FRAME, ODPS_ZSTD }

    public CompressOption(CompressAlgorithm algorithm, int level, int strategy) {
    }
}
