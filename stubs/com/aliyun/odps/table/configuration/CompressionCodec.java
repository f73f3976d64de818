// Stand-in for the ODPS SDK (folder-backed fake, see stubs/).
package com.aliyun.odps.table.configuration;

public enum CompressionCodec {
    NO_COMPRESSION, ZSTD, LZ4_FRAME
}
