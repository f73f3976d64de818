/*
 * Declares the Flink ConfigOption constants that configure the ODPS DataStream sinks and the
 * file-cached insert. Each constant only binds a key to a value type, a default and sometimes a
 * description, and is read through a Flink Configuration. The class has no behaviour of its own.
 * Both byte sizes are MemorySize values parsed from "64mb".
 */
package org.apache.flink.odps.table;

import org.apache.flink.configuration.ConfigOption;
import org.apache.flink.configuration.ConfigOptions;
import org.apache.flink.configuration.MemorySize;

/** Options of the DataStream sinks and the file-cached insert. */
public class OdpsOptions {

    /**
     * The value is a free string, so this option does not limit it to insert or upsert.
     */
    public static final ConfigOption<String> SINK_OPERATION =
            ConfigOptions.key("sink.operation").stringType().defaultValue("insert")
                    .withDescription("insert or upsert.");
    public static final ConfigOption<MemorySize> INSERT_WRITER_BUFFER_SIZE =
            ConfigOptions.key("sink.buffer-size").memoryType().defaultValue(MemorySize.parse("64mb"))
                    .withDescription("Bytes a streaming record pack buffers before it is flushed.");
    /**
     * Paired with RETRY_DELAY_MILLIS as a count and a pause: by default 3 retries, 1000 ms apart.
     */
    public static final ConfigOption<Integer> RETRY_MAX_TIMES =
            ConfigOptions.key("sink.retry.max-times").intType().defaultValue(3);
    public static final ConfigOption<Long> RETRY_DELAY_MILLIS =
            ConfigOptions.key("sink.retry.delay-ms").longType().defaultValue(1000L);
    /**
     * Kept as a string. OdpsUtils.compressOptionOf turns such a name, in any case, into a compress
     * option.
     */
    public static final ConfigOption<String> SINK_COMPRESS_ALGO =
            ConfigOptions.key("sink.compress.algo").stringType().defaultValue("ZLIB")
                    .withDescription("RAW, ZLIB or SNAPPY.");
    /**
     * 5 * 60 * 1000L gives 300000 ms, that is five minutes; the L suffix makes the product a long.
     */
    public static final ConfigOption<Long> SINK_IDLE_PARTITION_TIMEOUT =
            ConfigOptions.key("sink.idle-partition-timeout-ms").longType().defaultValue(5 * 60 * 1000L)
                    .withDescription("Idle time after which a partition's writer is released.");
    /**
     * Has no default, so reading it when it is unset gives null.
     */
    public static final ConfigOption<String> TUNNEL_QUOTA_NAME =
            ConfigOptions.key("tunnel.quota-name").stringType().noDefaultValue();
    public static final ConfigOption<Integer> INSERT_COMMIT_THREAD_NUM =
            ConfigOptions.key("sink.commit.thread-num").intType().defaultValue(4)
                    .withDescription("Threads committing partitions in parallel; at least 1.");
    /**
     * Has the same 64 MiB default as INSERT_WRITER_BUFFER_SIZE.
     */
    public static final ConfigOption<MemorySize> SINK_FILE_ROLLING_MAX_SIZE =
            ConfigOptions.key("sink.file.rolling.max-size").memoryType().defaultValue(MemorySize.parse("64mb"));
    /**
     * Has a non-empty default, so a null or empty partition column still yields a partition value.
     */
    public static final ConfigOption<String> PARTITION_DEFAULT_VALUE =
            ConfigOptions.key("sink.partition.default-value").stringType().defaultValue("__DEFAULT_PARTITION__")
                    .withDescription("Partition value used for a null or empty partition column.");
}
