/*
 * Reads an ODPS table, or a listed set of its partitions, as a Flink input format and emits each
 * downloaded Record as RowData holding only the selected columns. Download session ids and
 * per-partition record counts are fetched once by setDownloadSessionAndCountIfAbsent and cached in
 * downloadSessionsAndCounts, which both getStatistics and createInputSplits read. The cached field
 * is serialized with the format, so the splits built from it point at those same sessions.
 * createInputSplits has ElementSplitUtil divide the counts into segments, one
 * ODPSPartitionSegmentDownloadDesc per non-empty segment. At run time, openInputFormat creates the
 * tunnel, open builds an ODPSInputSplitReader for one split, and nextRecord converts each record
 * into one reused row.
 */
package com.alibaba.ververica.connectors.odps.source;

import com.alibaba.ververica.connectors.odps.OdpsCompressOption;
import com.alibaba.ververica.connectors.odps.OdpsConf;
import com.alibaba.ververica.connectors.odps.schema.ODPSColumn;
import com.alibaba.ververica.connectors.odps.source.reader.ODPSInputSplitReader;
import com.alibaba.ververica.connectors.odps.source.split.ODPSInputSplit;
import com.alibaba.ververica.connectors.odps.source.split.ODPSPartitionSegmentDownloadDesc;
import com.alibaba.ververica.connectors.odps.source.stat.ODPSStatistics;
import com.alibaba.ververica.connectors.odps.type.OdpsDataConverter;
import com.alibaba.ververica.connectors.odps.util.ElementSplitUtil;
import com.alibaba.ververica.connectors.odps.util.ODPSRecordConverter;
import com.alibaba.ververica.connectors.odps.util.OdpsMetadataProvider;
import com.alibaba.ververica.connectors.odps.util.OdpsUtils;
import com.aliyun.odps.PartitionSpec;
import com.aliyun.odps.data.Record;
import com.aliyun.odps.tunnel.TableTunnel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.flink.api.common.functions.RuntimeContext;
import org.apache.flink.api.common.io.DefaultInputSplitAssigner;
import org.apache.flink.api.common.io.RichInputFormat;
import org.apache.flink.api.common.io.statistics.BaseStatistics;
import org.apache.flink.api.java.tuple.Tuple2;
import org.apache.flink.configuration.Configuration;
import org.apache.flink.core.io.InputSplitAssigner;
import org.apache.flink.metrics.Counter;
import org.apache.flink.metrics.Meter;
import org.apache.flink.metrics.MeterView;
import org.apache.flink.metrics.SimpleCounter;
import org.apache.flink.table.data.GenericRowData;
import org.apache.flink.table.data.RowData;
import org.apache.flink.util.Preconditions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base implementation of Odps input format.
 *
 * <p>Every single record from the channel is converted to {@link RowData} for downstream operations.
 */
public class ODPSInputFormat extends RichInputFormat<RowData, ODPSInputSplit> {

  private static final Logger LOGGER = LoggerFactory.getLogger(ODPSInputFormat.class);

  /**
   * A single row, created lazily in convertRecord and returned for every record, so a caller that
   * keeps rows must copy them; the reuse argument of nextRecord is not used.
   */
  private transient GenericRowData reuse;

  private final OdpsConf odpsConf;

  private final String table;

  /**
   * The order of this array matches the index order of the session ids and counts arrays. It may
   * be null only for an unpartitioned table.
   */
  private final String[] partitions;

  /**
   * This is the projection of input columns.
   */
  protected final ODPSColumn[] selectedColumns;

  protected final OdpsDataConverter<?, ?, ?>[] columnDataConverters;

  protected final boolean isPartitionedTable;

  /** The limit of downloaded records. */
  private final long limit;

  private final OdpsCompressOption compressOption;

  /**
   * f0 holds the session ids and f1 the record counts, with one entry per partition, or a single
   * entry for an unpartitioned table.
   */
  private Tuple2<String[], long[]> downloadSessionsAndCounts;

  private transient ODPSInputSplitReader reader;

  private transient TableTunnel tableTunnel;

  private Meter bpsMetrics;

  private Meter parserTpsMetrics;

  public ODPSInputFormat(
      OdpsConf odpsConf,
      String table,
      ODPSColumn[] selectedColumns,
      OdpsDataConverter<?, ?, ?>[] columnDataConverters,
      boolean isPartitionedTable,
      @Nullable String[] partitions,
      OdpsCompressOption compressOption) {
    this.odpsConf = Preconditions.checkNotNull(odpsConf);
    Preconditions.checkArgument(
        ArrayUtils.isNotEmpty(selectedColumns), "input selected columns cannot be null or empty! ");
    this.selectedColumns = selectedColumns;
    this.columnDataConverters = columnDataConverters;
    this.isPartitionedTable = isPartitionedTable;
    Preconditions.checkArgument(StringUtils.isNotBlank(table), "table is whitespace or null! ");
    // A partitioned table needs an explicit partition list, since sessions and counts are built
    // per partition.
    Preconditions.checkArgument(
        !isPartitionedTable || partitions != null, "partitions cannot be null for partition table !");
    this.table = table;
    this.partitions = partitions;
    this.compressOption = compressOption;
    // Currently always Long.MAX_VALUE
    this.limit = Long.MAX_VALUE;
  }

  @Override
  public void configure(Configuration parameters) {
  }

  @Override
  public BaseStatistics getStatistics(BaseStatistics cachedStatistics) {
    // get cached stats
    ODPSStatistics cachedStats =
        cachedStatistics != null && cachedStatistics instanceof ODPSStatistics
            ? (ODPSStatistics) cachedStatistics
            : null;

    // This starts at 0, so the loop below ends up with the newest modification time among the
    // partitions; an empty partition array leaves it at 0.
    long dataLastModTime = 0;

    try {
      if (!this.isPartitionedTable) {
        long tableDataLastModTime = OdpsUtils.getTableLastModifyTime(odpsConf, table);
        dataLastModTime = Math.max(tableDataLastModTime, dataLastModTime);
      } else {
        for (String partition : partitions) {
          long partitionDataLastModTime =
              OdpsUtils.getPartitionLastModifyTime(odpsConf, table, partition);
          dataLastModTime = Math.max(partitionDataLastModTime, dataLastModTime);
        }
      }

      // If cached statistics remains effective(the table remains unchanged),
      // reuse it directly.
      if (cachedStats != null && dataLastModTime <= cachedStats.getDataLastModTime()) {
        // For example, cached stats stamped 100 with partitions last modified at 80 and 95 give 95
        // <= 100, so the cache is returned without fetching sizes or opening sessions.
        return cachedStats;
      }

      long totalSize;

      if (!this.isPartitionedTable) {
        totalSize = OdpsUtils.getTableSize(odpsConf, table);
      } else {
        totalSize = OdpsUtils.getPartitionsTotalSize(odpsConf, table, partitions);
      }
      // Collecting statistics can open the download sessions as a side effect, and later split
      // creation reuses them.
      setDownloadSessionAndCountIfAbsent();
      long[] numberOfRecords = downloadSessionsAndCounts.f1;
      long totalNumberOfRecords = 0;
      for(long nums: numberOfRecords) {
        totalNumberOfRecords += nums;
      }
      return new ODPSStatistics(totalSize, totalNumberOfRecords, dataLastModTime);
    } catch (Throwable t) {
      LOGGER.error("fail to get statistics of odps table [{}]", table, t);
      return null;
    }
  }

  @Override
  public void openInputFormat() {
    tableTunnel = OdpsUtils.createTableTunnel(odpsConf);
  }

  @Override
  public void closeInputFormat() {
    tableTunnel = null;
  }

  @Override
  public ODPSInputSplit[] createInputSplits(int minNumSplits) throws IOException {
    Preconditions.checkArgument(minNumSplits >= 1, "splits num cannot be less than 1!");
    // The format always produces exactly minNumSplits splits; the assert below is checked only
    // when assertions are enabled.
    int numSplits = minNumSplits;
    setDownloadSessionAndCountIfAbsent();

    long[] counts = downloadSessionsAndCounts.f1;
    ElementSplitUtil.ElementSegment[][] splitsResult = ElementSplitUtil.doSplit(counts, numSplits);
    assert splitsResult.length == numSplits;

    String[] sessionIds = downloadSessionsAndCounts.f0;

    ODPSInputSplit[] splits = new ODPSInputSplit[numSplits];
    for (int splitIdx = 0; splitIdx < numSplits; ++splitIdx) {
      ElementSplitUtil.ElementSegment[] segmentsInOneSplit = splitsResult[splitIdx];

      List<ODPSPartitionSegmentDownloadDesc> partitionSegments =
              new ArrayList<>(segmentsInOneSplit.length);
      for (int segmentIdx = 0; segmentIdx < segmentsInOneSplit.length; segmentIdx++) {
        ElementSplitUtil.ElementSegment segment = segmentsInOneSplit[segmentIdx];

        // Zero-count segments are dropped, so a split can end up with an empty segment array.
        if (segment.getCount() > 0) {
          int partitionId = segment.getElementId();
          // The element id indexes both partitions and sessionIds, because counts was built in
          // that same per-partition order.
          String partition = isPartitionedTable ? partitions[partitionId] : null;
          String sessionId = sessionIds[partitionId];
          partitionSegments.add(
                  new ODPSPartitionSegmentDownloadDesc(
                          partition, segment.getStart(), segment.getCount(), sessionId));
        }
      }
      ODPSPartitionSegmentDownloadDesc[] container =
              new ODPSPartitionSegmentDownloadDesc[partitionSegments.size()];
      // The split number is the split's position in the array.
      splits[splitIdx] = new ODPSInputSplit(splitIdx, partitionSegments.toArray(container));
    }
    return splits;
  }

  @Override
  public InputSplitAssigner getInputSplitAssigner(ODPSInputSplit[] inputSplits) {
    return new DefaultInputSplitAssigner(inputSplits);
  }

  @Override
  public void open(ODPSInputSplit split) throws IOException {
    LOGGER.info("Open split {}", split);

    // This relies on tableTunnel, which is set by openInputFormat, so that method must run before
    // open.
    reader =
        new ODPSInputSplitReader(
            split, selectedColumns, tableTunnel, odpsConf.getProject(), table, compressOption);

    RuntimeContext context = getRuntimeContext();
    // Without a runtime context, the meters stay null and convertRecord skips marking them.
    if(context != null) {
      // add metrics for source
      Counter bpsCounter =
              context.getMetricGroup().counter("numBytesInPerSecond_counter", new SimpleCounter());
      String sourceTag = "connector_type=odps";
      // MeterView reports the counter's rate averaged over a 60-second span.
      bpsMetrics =
              context.getMetricGroup()
                      .meter("numBytesInPerSecond:" + sourceTag, new MeterView(bpsCounter, 60));
      Counter parserCounter =
              context.getMetricGroup().counter("numRecordsInPerSecond_counter", new SimpleCounter());
      parserTpsMetrics =
              context.getMetricGroup()
                      .meter("numRecordsInPerSecond", new MeterView(parserCounter, 60));
    } else {
      LOGGER.warn("RuntimeContext should not be null");
    }
  }

  @Override
  public boolean reachedEnd() throws IOException {
    // End of input is decided by the reader alone.
    return !reader.hasNext();
  }

  @Override
  public RowData nextRecord(RowData reuse) throws IOException {
    Tuple2<Record, PartitionSpec> columnContent = null;
    try {
      // If the read is interrupted, the interrupt flag is restored and columnContent stays null,
      // so the code below treats it as the end: the reader is closed and null is returned.
      columnContent = reader.next();
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
    if (columnContent == null) {
      IOUtils.closeQuietly(reader);
      return null;
    }
    return convertRecord(columnContent.f0, columnContent.f1);
  }

  @Override
  public void close() throws IOException {
    if (reader != null) {
      IOUtils.closeQuietly(reader);
    }
  }

  /**
   * ODPSRecordConverter fills the reused row and also returns the record's size in f1, which
   * drives the bytes meter.
   */
  private RowData convertRecord(Record record, PartitionSpec partitionSpec) throws IOException {
    if (reuse == null) {
      reuse = new GenericRowData(selectedColumns.length);
    }
    Tuple2<RowData, Long> rowAndSize =
        ODPSRecordConverter.toInternal(
            record, partitionSpec, selectedColumns, reuse, columnDataConverters);
    if(bpsMetrics != null) {
      bpsMetrics.markEvent(rowAndSize.f1);
    }
    if(parserTpsMetrics != null) {
      parserTpsMetrics.markEvent();
    }
    return reuse;
  }

  private void setDownloadSessionAndCountIfAbsent() throws IOException {
    // The sessions and counts are computed at most once per instance; later calls return at once.
    if (downloadSessionsAndCounts != null) {
      return;
    }
    // A separate tunnel is created here because this runs from getStatistics or createInputSplits,
    // which do not depend on openInputFormat having set tableTunnel.
    TableTunnel tunnel = OdpsUtils.createTableTunnel(odpsConf);
    int len = isPartitionedTable ? partitions.length : 1;
    String[] sessionIds = new String[len];
    long[] counts = new long[len];
    TableTunnel.DownloadSession downloadSession;
    if (!isPartitionedTable) {
      // A null partition asks for a session over the whole unpartitioned table.
      downloadSession =
              OdpsMetadataProvider.getDownloadSession(tunnel, odpsConf.getProject(), table, null);
      sessionIds[0] = downloadSession.getId();
      counts[0] = Math.min(downloadSession.getRecordCount(), limit);
    } else {
      // The limit is shared across partitions in order. For example, a limit of 10 with partitions
      // of 6 and 7 records gives counts 6 and 4, and every later partition keeps a null session id
      // and a count of 0. With the limit at Long.MAX_VALUE, each partition keeps its full count.
      long remainLimitCount = limit;
      for (int i = 0; i < len; i++) {
        if (remainLimitCount <= 0) {
          break;
        } else {
          downloadSession =
                  OdpsMetadataProvider.getDownloadSession(
                          tunnel, odpsConf.getProject(), table, partitions[i]);
          sessionIds[i] = downloadSession.getId();
          counts[i] = Math.min(downloadSession.getRecordCount(), remainLimitCount);
          remainLimitCount -= counts[i];
        }
      }
    }
    downloadSessionsAndCounts = new Tuple2<>(sessionIds, counts);
  }

  @Override
  public String toString() {
    // The partition list is added only when it is non-null.
    return "ODPSInputFormat: "
            + odpsConf.getProject()
            + "."
            + table
            + (this.partitions != null
            ? ", partitions=" + Arrays.toString(this.partitions)
            : "")
            + ", fields="
            + Arrays.toString(this.selectedColumns);
  }
}
