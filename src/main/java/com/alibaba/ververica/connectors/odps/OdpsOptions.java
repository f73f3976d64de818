/*
 * Declares the Flink ConfigOption constants that configure the ODPS connector: connection and
 * credentials, partition selection, sink flushing and retries, lookup cache reloading, source
 * split sizing and assignment, tunnel compression, upsert writing and the choice between the
 * tunnel and Arrow interfaces. The class holds no state beyond these static finals, and other code
 * reads them from a Configuration. For example, the catalog factory requires END_POINT, ACCESS_ID
 * and ACCESS_KEY, and fills in PROJECT_NAME when it is absent. Most keys are written in camel case
 * and passed through toLowerCase(), so the registered key is all lower case: "endPoint" becomes
 * "endpoint".
 */
package com.alibaba.ververica.connectors.odps;

import com.aliyun.odps.table.configuration.CompressionCodec;

import org.apache.flink.configuration.ConfigOption;
import org.apache.flink.configuration.ConfigOptions;
import org.apache.flink.configuration.MemorySize;
import org.apache.flink.odps.source.OdpsSplitStrategy;

/**
 * This class holds configuration constants used by odps connector.
 **/
public class OdpsOptions {

   /**
    * Required by the catalog factory together with ACCESS_ID and ACCESS_KEY, so catalog validation
    * fails when any of the three is missing.
    */
   public static final ConfigOption<String> END_POINT =
         ConfigOptions.key("endPoint".toLowerCase()).stringType().noDefaultValue();
   public static final ConfigOption<String> TUNNEL_END_POINT =
         ConfigOptions.key("tunnelEndPoint".toLowerCase()).stringType().noDefaultValue();
   public static final ConfigOption<String> USER_ACCOUNT =
         ConfigOptions.key("userAccount".toLowerCase()).stringType().noDefaultValue();
   /**
    * Registered under the key "project", not "projectname". With no default, Configuration.get
    * returns null when it is unset, and the catalog factory replaces that null with "default".
    */
   public static final ConfigOption<String> PROJECT_NAME =
         ConfigOptions.key("project".toLowerCase()).stringType().noDefaultValue();
   public static final ConfigOption<String> SCHEMA_NAME =
         ConfigOptions.key("schemaName".toLowerCase()).stringType().noDefaultValue();
   public static final ConfigOption<String> TABLE_NAME =
         ConfigOptions.key("tableName".toLowerCase()).stringType().noDefaultValue();
   public static final ConfigOption<String> QUOTA_NAME =
         ConfigOptions.key("quotaName".toLowerCase()).stringType().noDefaultValue();
   public static final ConfigOption<String> ACCESS_ID =
         ConfigOptions.key("accessId".toLowerCase()).stringType().noDefaultValue();
   public static final ConfigOption<String> ACCESS_KEY =
         ConfigOptions.key("accessKey".toLowerCase()).stringType().noDefaultValue();
   public static final ConfigOption<String> PARTITION =
         ConfigOptions.key("partition".toLowerCase()).stringType().noDefaultValue();
   public static final ConfigOption<Integer> MAX_PARTITION_COUNT =
         ConfigOptions.key("maxPartitionCount".toLowerCase())
               .intType()
               .defaultValue(100)
               .withDescription("The max partition count limit allowed to read.");
   public static final ConfigOption<String> START_PARTITION =
         ConfigOptions.key("startPartition".toLowerCase()).stringType().noDefaultValue();
   public static final ConfigOption<Integer> DYNAMIC_PART_LIMIT =
         ConfigOptions.key("dynamicPartitionLimit".toLowerCase()).intType().defaultValue(100);
   /**
    * Default is 30 * 1000 = 30000 ms, that is, 30 seconds.
    */
   public static final ConfigOption<Long> FLUSH_INTERVAL_MS_CONF =
         ConfigOptions.key("flushIntervalMs".toLowerCase()).longType().defaultValue(30 * 1000L);
   public static final ConfigOption<Long> FLUSH_RETRY_COUNT =
         ConfigOptions.key("flushRetryCount".toLowerCase()).longType().defaultValue(5L);
   /**
    * Default is 3 * 1000 = 3000; the key itself states no unit.
    */
   public static final ConfigOption<Long> FLUSH_RETRY_INTERVAL =
         ConfigOptions.key("flushRetryInterval".toLowerCase()).longType().defaultValue(3 * 1000L);
   /**
    * Default is 64 * 1024 * 1024 = 67,108,864. The long literals make the product a long; an int
    * product could not be boxed to the Long that defaultValue needs here.
    */
   public static final ConfigOption<Long> BATCH_SIZE =
         ConfigOptions.key("batchSize".toLowerCase()).longType().defaultValue(64L * 1024L * 1024L);
   public static final ConfigOption<String> ZORDER_COLUMNS =
         ConfigOptions.key("zorderColumns".toLowerCase()).stringType().defaultValue("");
   public static final ConfigOption<Boolean> USE_STREAMING_TUNNEL =
           ConfigOptions.key("useStreamTunnel".toLowerCase()).booleanType().defaultValue(false)
           .withDescription("Whether to use ODPS streaming tunnel to upload data, false by default. Note that ODPS " +
                   "streaming tunnel sink is an at-least-once sink. Do not use this if you need exactly-once " +
                   "semantics. See https://help.aliyun.com/document_detail/197308.html for more info.");
   public static final ConfigOption<Integer> SLOT_NUM =
         ConfigOptions.key("slotNum".toLowerCase()).intType().defaultValue(0);
   public static final ConfigOption<String> OPTIONAL_CACHE_RELOAD_TIME_BLACKLIST =
         ConfigOptions.key("cacheReloadTimeBlackList".toLowerCase()).stringType().noDefaultValue();
   /**
    * Default 30, in seconds as the key says.
    */
   public static final ConfigOption<Integer> SUBSCRIBE_INTERVAL_IN_SEC =
         ConfigOptions.key("subscribeIntervalInSec".toLowerCase()).intType().defaultValue(30);
   public static final ConfigOption<Integer> RETRY_TIME =
         ConfigOptions.key("retryTimes".toLowerCase()).intType().defaultValue(3);
   /**
    * The field name says reload, but the key users write is "maxloadretries". Default 10.
    */
   public static final ConfigOption<Integer> MAX_RELOAD_RETRIES =
         ConfigOptions.key("maxLoadRetries".toLowerCase()).intType().defaultValue(10);
   /**
    * Default 1000, in milliseconds as the key says.
    */
   public static final ConfigOption<Integer> SLEEP_MILLIS =
         ConfigOptions.key("sleepMillis".toLowerCase()).intType().defaultValue(1000);
   public static final ConfigOption<Long> MAX_COUNT_PER_READER =
         ConfigOptions.key("maxCountPerReader".toLowerCase())
               .longType()
               .defaultValue(500000L)
               .withDescription(
                     "The maximum number of records that one odps reader can fetch for ODPS lookup table.");

   /**
    * Default 100 records per fetch pass.
    */
   public static final ConfigOption<Integer> FETCH_COUNT =
         ConfigOptions.key("fetchCount".toLowerCase())
               .intType()
               .defaultValue(100)
               .withDescription("The number of records fetched in one pass for new source API.");

   /**
    * When false, the default, splits are not drawn from one shared pool across readers.
    */
   public static final ConfigOption<Boolean> DYNAMIC_LOAD_BALANCE =
         ConfigOptions.key("dynamicLoadBalance".toLowerCase())
               .booleanType()
               .defaultValue(false)
               .withDescription(
                     "Option for source. "
                           + "If true, will allocate split to readers in a unified split pool.");

   /**
    * MemorySize.parse("256 mb") yields 256 * 1024 * 1024 = 268,435,456 bytes as the default split
    * size for each partition.
    */
   public static final ConfigOption<MemorySize> SPLIT_SIZE =
         ConfigOptions.key("splitSize".toLowerCase())
               .memoryType()
               .defaultValue(MemorySize.parse("256 mb"))
               .withDescription(
                     "Option for source. " + "If set, will split each partition by given size.");

   //--------------------Select Compression Config--------------------
   public static final ConfigOption<OdpsCompressOption.Algorithm> COMPRESS_ALGORITHM =
         ConfigOptions.key("compressAlgorithm".toLowerCase())
               .enumType(OdpsCompressOption.Algorithm.class)
               .defaultValue(OdpsCompressOption.Algorithm.SNAPPY)
               .withDescription("Compression algorithm for odps tunnels.");
   /**
    * Level and strategy are plain integers with no range check here, so any int is accepted when
    * the configuration is read.
    */
   public static final ConfigOption<Integer> COMPRESS_LEVEL =
         ConfigOptions.key("compressLevel".toLowerCase())
               .intType()
               .defaultValue(1)
               .withDescription("Compress level for odps tunnel.");
   public static final ConfigOption<Integer> COMPRESS_STRATEGY =
         ConfigOptions.key("compressStrategy".toLowerCase())
               .intType()
               .defaultValue(0)
               .withDescription("Compress strategy for odps tunnel.");

   // --- Dynamic sink/multi-thread related ---
   public static final ConfigOption<Integer> NUM_FLUSH_THREADS =
           ConfigOptions.key("numFlushThreads".toLowerCase())
                   .intType()
                   .defaultValue(1)
                   .withDescription("Number of threads for flushing records into ODPS tunnel. " +
                           "Only useful for dynamic partition sinks.");

   /**
    * Upper bound for {@link OdpsOptions#NUM_FLUSH_THREADS}.
    */
   public static final ConfigOption<Integer> MAX_NUM_FLUSH_THREADS =
           ConfigOptions.key("maxNumFlushThreads".toLowerCase())
                   .intType()
                   .defaultValue(16)
                   .withDescription("Maximum value for " + NUM_FLUSH_THREADS.key() + "." +
                           " Modify this value if user is sure that he wants more flushing threads.");

    /**
     * The description concatenates COMPRESS_ALGORITHM.key(), which yields "compressalgorithm".
     * This works only because COMPRESS_ALGORITHM is declared earlier. Static fields initialize in
     * textual order, so a later declaration would still be null at this point and the .key() call
     * would fail during class initialization. MAX_NUM_FLUSH_THREADS depends on NUM_FLUSH_THREADS
     * being declared before it in the same way.
     */
    public static final ConfigOption<Boolean> ENABLE_UPSERT =
            ConfigOptions.key("enableUpsert".toLowerCase())
                    .booleanType()
                    .defaultValue(false)
                    .withDescription("Enable write upsert stream into ODPS " +
                            "(only for transactional tables). " +
                            "Notice that " + COMPRESS_ALGORITHM.key() +
                            " Cannot be RAW when upsert is enabled.");

    public static final ConfigOption<Boolean> UPSERT_ASYNC_COMMIT =
            ConfigOptions.key("upsertAsyncCommit".toLowerCase())
                    .booleanType()
                    .defaultValue(false)
                    .withDescription("When commit to upsert session, use async commit");

    /**
     * 120000 ms is 2 minutes.
     */
    public static final ConfigOption<Long> UPSERT_COMMIT_TIMEOUT_MS =
            ConfigOptions.key("upsertCommitTimeoutMs".toLowerCase())
                    .longType()
                    .defaultValue(120000L)
                    .withDescription("UpsertSession commit timeout in ms, default is 120000.");

    /**
     * Enum-typed, so only constants of OdpsModifiedTableOption are accepted. Defaults to NONE, the
     * failing behaviour the description gives.
     */
    public static final ConfigOption<OdpsModifiedTableOption> MODIFIED_TABLE_OPERATION =
            ConfigOptions.key("modifiedTableOperation".toLowerCase())
                    .enumType(OdpsModifiedTableOption.class)
                    .defaultValue(OdpsModifiedTableOption.NONE)
                    .withDescription("Configure the behavior when ODPS partition is modified (e.g. new data has been inserted) whiling reading, currently supports NONE and SKIP. NONE will keep throwing ODPS error making the job keep failing-over, SKIP will skip the modified partition.");

   /**
    * Takes its codec enum from the ODPS table library and is separate from COMPRESS_ALGORITHM.
    * Defaults to NO_COMPRESSION.
    */
   public static final ConfigOption<CompressionCodec> COMPRESS_CODEC =
           ConfigOptions.key("compressCodec").enumType(CompressionCodec.class)
                   .defaultValue(CompressionCodec.NO_COMPRESSION).withDescription("compress codec name");

   /**
    * Has no default, so get returns null when it is unset. According to the description, the
    * reading side then picks ROW_OFFSET for the tunnel interface or BYTE_SIZE for the Arrow
    * interface, depending on USE_ARROW.
    */
   public static final ConfigOption<OdpsSplitStrategy> SPLIT_STRATEGY =
           ConfigOptions.key("splitStrategy".toLowerCase())
                   .enumType(OdpsSplitStrategy.class)
                   .noDefaultValue()
                   .withDescription("The default strategy is ROW_OFFSET if using tunnel interface, the default strategy " +
                           "is BYTE_SIZE if using arrow interface.");

   /**
    * The default, false, selects the tunnel interface, which in turn decides the SPLIT_STRATEGY
    * default described above.
    */
   public static final ConfigOption<Boolean> USE_ARROW =
           ConfigOptions.key("useArrow".toLowerCase())
                   .booleanType()
                   .defaultValue(false)
                   .withDescription("Whether to use Apache Arrow interface for runtime source/sink provider");
}
