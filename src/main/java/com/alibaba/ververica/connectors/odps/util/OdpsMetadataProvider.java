package com.alibaba.ververica.connectors.odps.util;

import com.alibaba.ververica.connectors.common.dim.cache.Cache;
import com.alibaba.ververica.connectors.common.dim.cache.LRUCache;
import com.alibaba.ververica.connectors.common.util.RetryUtils;
import com.alibaba.ververica.connectors.odps.OdpsConf;
import com.aliyun.odps.Odps;
import com.aliyun.odps.OdpsException;
import com.aliyun.odps.Partition;
import com.aliyun.odps.PartitionSpec;
import com.aliyun.odps.Project;
import com.aliyun.odps.Table;
import com.aliyun.odps.tunnel.TableTunnel;
import com.aliyun.odps.tunnel.TableTunnel.DownloadSession;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.commons.lang3.StringUtils;
import org.apache.flink.util.Preconditions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * OdpsMetadataProvider used to fetch metadata information from odps service.
 */
public class OdpsMetadataProvider {

	private static final Logger LOGGER = LoggerFactory.getLogger(OdpsMetadataProvider.class);

	// max retry times
	private static final int MAX_RETRY_TIMES = 5;

	private static final long PAUSE_TIME = 200L;

	private static final long CACHE_SIZE = 10000L;

	private static final long CACHE_TTL_MS = 30000L;

	private static final Cache<String, Project> projectCache = new LRUCache<String, Project>(CACHE_SIZE, CACHE_TTL_MS, false);

	private static final Cache<String, Table> tableCache = new LRUCache<String, Table>(CACHE_SIZE, CACHE_TTL_MS, false);

	private static final Cache<String, List<String>> allPartitionCache = new LRUCache<String, List<String>>(CACHE_SIZE, CACHE_TTL_MS, false);

	private static final Cache<String, Partition> partitionCache = new LRUCache<String, Partition>(CACHE_SIZE, CACHE_TTL_MS, false);

	/**
	 * Cache the download session.
	 */
	private static final Cache<String, DownloadSession> downloadSessionMap = new LRUCache<String, DownloadSession>(CACHE_SIZE, CACHE_TTL_MS, false);

	/**
	 * Results are cached per project name for the cache TTL (30000 ms), so a cached Project can be
	 * up to that old. reload() runs only on a cache miss.
	 */
	public static Project getProject(Odps odps, String project) throws OdpsException {
		Project cachedProject = projectCache.get(project);
		if (cachedProject != null) {
			return cachedProject;
		}
		long start = System.currentTimeMillis();
		Project p = odps.projects().get(project);
		p.reload();
		if (LOGGER.isDebugEnabled()) {
			long end = System.currentTimeMillis();
			LOGGER.debug(String.format("get project %s cost %s ms", project, (end - start)));
		}
		projectCache.put(project, p);
		return p;
	}

	public static Table getTable(Odps odps, String project, String table) throws OdpsException {
		// The schema is part of the key only when the Odps client has a non-blank current schema,
		// so the same table under two schemas gets two entries. Example: "p.t" without a schema
		// and "p.s.t" with one.
		String cacheKey = StringUtils.isBlank(odps.getCurrentSchema()) ? project + "." + table : project + "." + odps.getCurrentSchema() + "." + table;
		Table cachedTable = tableCache.get(cacheKey);
		if (cachedTable != null) {
			return cachedTable;
		}
		long start = System.currentTimeMillis();
		Table t = odps.tables().get(project, table);
		t.reload();
		if (LOGGER.isDebugEnabled()) {
			long end = System.currentTimeMillis();
			LOGGER.debug(String.format("get table %s cost %s ms", cacheKey, (end - start)));
		}
		tableCache.put(cacheKey, t);
		return t;
	}

	/**
	 * Each attempt builds a new PartitionSpec and looks up the table through the table cache,
	 * retrying up to MAX_RETRY_TIMES with PAUSE_TIME ms between attempts.
	 */
	public static boolean hasPartition(OdpsConf odpsConf, String table, String partition) throws Exception {
		Odps odps = OdpsUtils.initOdps(odpsConf);

		Callable<Boolean> hasPartitionSpec = () -> {
			PartitionSpec spec = new PartitionSpec(partition);
			Table t = OdpsMetadataProvider.getTable(odps, odpsConf.getProject(), table);
			return t.hasPartition(spec);
		};

		return RetryUtils.executeWithRetry(hasPartitionSpec, MAX_RETRY_TIMES, PAUSE_TIME, true);
	}

	/**
	 * Get fixed max-two partitions.
	 */
	private static List<String> getMaxTwoPartition(Table table) {
		long start = System.currentTimeMillis();
		// Partitions come from the iterator in the order it yields them, and that order is relied
		// on below.
		Iterator<Partition> ptIter = table.getPartitionIterator(null, true, 4L, 4L);
		List<String> result = new ArrayList<>();
		while (ptIter.hasNext()) {
			String partitionSpecToString = OdpsUtils.partitionSpecToString(ptIter.next().getPartitionSpec());
			// Only the first two partitions that are not ".done" are kept, but the loop still
			// drains the iterator.
			if (result.size() < 2) {
				// Partitions whose string form ends with ".done" are marker partitions, not data,
				// so they never count toward the two.
				if (partitionSpecToString.endsWith(".done")) {
					LOGGER.info(partitionSpecToString + " was filtered out because it ends up with .done.");
				} else {
					result.add(partitionSpecToString);
				}
			}
		}
		// Two partitions that are not in strictly descending string order produce an empty result,
		// not a reordered one. Example: ["ds=b", "ds=a"] is returned as is, while ["ds=a", "ds=b"]
		// or two equal strings return [].
		if (result.size() == 2) {
			if (result.get(0).compareTo(result.get(1)) <= 0) {
				return new ArrayList<>();
			}
		}

		long end = System.currentTimeMillis();
		// The empty-list early return above skips this log line.
		LOGGER.info(String.format("Get max-two partitions from table %s cost %s ms, partitions: %s.", table.getName(), (end - start), result));
		return result;
	}

	/**
	 * Get the latest partition(max pt).
	 */
	private static List<String> getMaxPartition(Table table) {
		List<String> partitionSpecs = getMaxTwoPartition(table);
		// An empty list from getMaxTwoPartition, meaning no partitions or a rejected order, is
		// passed through unchanged.
		if (partitionSpecs.size() > 0) {
			LOGGER.info(String.format("Get max partition: %s from fetched partitions: %s.", partitionSpecs.get(0), partitionSpecs));
			return Collections.singletonList(partitionSpecs.get(0));
		} else {
			return partitionSpecs;
		}
	}

	/**
	 * Currently, we only support MAX_PT & MAX_TWO_PT.
	 *
	 * @param conf odps option configs
	 * @param tableName table name
	 * @param maxK number of latest partitions to fetch, 1 or 2
	 * @return the latest max k partitions
	 */
	public static List<String> getMaxKPartition(OdpsConf conf, String tableName, long maxK) throws Exception {
		Odps odps = OdpsUtils.initOdps(conf);
		// The table is loaded before maxK is checked, so a lookup failure is thrown ahead of the
		// IllegalArgumentException.
		Table table = getTable(odps, conf.getProject(), tableName);

		if (maxK < 1 || maxK > 2) {
			throw new IllegalArgumentException("Currently, Only MAX_PT AND MAX_TWO_PT is supported for ODPS source.");
		} else if (maxK == 1) {
			return getMaxPartition(table);
		} else {
			return getMaxTwoPartition(table);
		}
	}

	/**
	 * Get list of all specified partitions from ODPS.
	 *
	 * @param odpsConf        odps config
	 * @param table           table name
	 * @param userSpecificPartitions table partitions
	 * @param enableCache     whether to cache the result
	 * @param withRetry       whether to retry if this call fails
	 * @return list of all specified partitions
	 */
	public static List<String> getAllPartitions(OdpsConf odpsConf, String table, List<String> userSpecificPartitions, boolean enableCache, boolean withRetry) throws Exception {
		// The filter list's toString() is appended to the key, so different condition lists get
		// separate cache entries. Example: "p.t[ds=*]". A null list and an empty list map to
		// different keys ("p.t" and "p.t[]"). Unlike getTable, the schema here comes from the
		// config, not from the Odps client.
		String cacheKey = StringUtils.isBlank(odpsConf.getSchema()) ? odpsConf.getProject() + "." + table : odpsConf.getProject() + "." + odpsConf.getSchema() + "." + table;
		if (userSpecificPartitions != null) {
			cacheKey = cacheKey + userSpecificPartitions;
		}
		if (enableCache) {
			List<String> cachedAll = allPartitionCache.get(cacheKey);
			if (cachedAll != null) {
				return cachedAll;
			}
		}
		long start = System.currentTimeMillis();
		// optionally retry if getting all partitions from odps fails
		Odps odps = OdpsUtils.initOdps(odpsConf);

		Callable<List<String>> getPartitions = () -> {
			Table t = getTable(odps, odpsConf.getProject(), table);
			List<Partition> partitions = t.getPartitions();
			// The full partition list is fetched on every attempt, and filtering happens on the
			// client side.
			return PartitionConditionParser.filter(partitions, userSpecificPartitions);
		};
		// When withRetry is false, the first exception reaches the caller unchanged.
		List<String> allPartitions = withRetry ? RetryUtils.executeWithRetry(getPartitions, MAX_RETRY_TIMES, PAUSE_TIME, true) : getPartitions.call();
		if (LOGGER.isDebugEnabled()) {
			long end = System.currentTimeMillis();
			LOGGER.debug(String.format("get %s all partitions cost %s ms", userSpecificPartitions, (end - start)));
		}
		if (enableCache) {
			// Only successful results are cached. A thrown call leaves the cache untouched.
			allPartitionCache.put(cacheKey, allPartitions);
		}
		return allPartitions;
	}

	public static Partition getPartition(Odps odps, String project, String table, PartitionSpec partitionSpec) throws OdpsException {
		// The key is table key + ":" + spec. Example: "p.s.t:ds=1".
		String cacheKey = StringUtils.isBlank(odps.getCurrentSchema()) ? project + "." + table + ":" + partitionSpec.toString() : project + "." + odps.getCurrentSchema() + "." + table + ":" + partitionSpec.toString();
		Partition cachedPartition = partitionCache.get(cacheKey);
		if (cachedPartition != null) {
			return cachedPartition;
		}
		Table t = getTable(odps, project, table);
		// The check runs after the table lookup, so a missing table fails first, and a
		// non-partitioned table fails with IllegalArgumentException.
		Preconditions.checkArgument(t.isPartitioned(), "The table is not a partitioned table!");

		long start = System.currentTimeMillis();
		Partition p = t.getPartition(partitionSpec);
		p.reload();
		if (LOGGER.isDebugEnabled()) {
			long end = System.currentTimeMillis();
			LOGGER.debug(String.format("get partition %s cost %s ms", cacheKey, (end - start)));
		}
		partitionCache.put(cacheKey, p);
		return p;
	}

	/**
	 * Get associated odps DownloadSession using {@link TableTunnel} API.
	 *
	 * @param tunnel {@link TableTunnel}
	 * @param project project name
	 * @param table odps table name
	 * @param partition input partition info
	 * @return odps DownloadSession
	 */
	public static DownloadSession getDownloadSession(TableTunnel tunnel, String project, String table, String partition) {
		// An empty sessionId means no existing session is reused, and a new one is created on a
		// cache miss.
		return getDownloadSession(tunnel, project, table, partition, "");
	}

	/**
	 * Get associated odps DownloadSession using {@link TableTunnel} API.
	 *
	 * @param tunnel {@link TableTunnel}
	 * @param project project name
	 * @param table odps table name
	 * @param partition input partition info
	 * @param sessionId session id
	 * @return odps DownloadSession {@link DownloadSession}
	 */
	public static DownloadSession getDownloadSession(TableTunnel tunnel, String project, String table, String partition, String sessionId) {
		// The key uses the schema from the tunnel's Odps client, matching the key
		// fetchDownloadSessionWithRetry stores under, so sessions created here are found on the
		// next call.
		String cacheKey = getCacheKey(project, tunnel.getConfig().getOdps().getCurrentSchema(), table, partition);
		// Firstly, this retrieve download session from cache.
		DownloadSession downloadSession = downloadSessionMap.get(cacheKey);
		// A cached session wins even when a different sessionId is passed in.
		if (downloadSession != null) {
			return downloadSession;
		}

		// The comparison is against "", so a null sessionId is not treated as empty and still goes
		// down the reuse path.
		if (!"".equals(sessionId)) {
			// Try to reuse the existing session by sessionId first.
			downloadSession = getDownloadSessionFromSessionId(tunnel, project, table, partition, sessionId);
			// If reuse yields null, a new session is created below.
			if (downloadSession != null) {
				return downloadSession;
			}
		}

		// Then create a new DownloadSession.
		long start = System.currentTimeMillis();
		downloadSession = createDownloadSession(tunnel, project, table, partition);
		if (LOGGER.isDebugEnabled()) {
			long end = System.currentTimeMillis();
			LOGGER.debug(String.format("create %s download session cost %s ms", cacheKey, (end - start)));
		}

		return downloadSession;
	}

	/**
	 * Returns the existing {@link DownloadSession} with the given session id.
	 *
	 * @param tunnel {@link TableTunnel}
	 * @param project odps project name
	 * @param table odps table name
	 * @param partition input partition str
	 * @param sessionId session id
	 * @return odps {@link DownloadSession}
	 */
	private static DownloadSession getDownloadSessionFromSessionId(TableTunnel tunnel, String project, String table, String partition, String sessionId) {
		Callable<DownloadSession> getDownloadSession = () -> {
			DownloadSession session;
			// An empty or null partition selects the non-partitioned table call.
			if (StringUtils.isEmpty(partition)) {
				session = tunnel.getDownloadSession(project, table, sessionId);
				LOGGER.info("Get existing DownloadSession (id: {}, quota: {}) for non-partitioned table {}", session.getId(), session.getQuotaName(), table);
			} else {
				session = tunnel.getDownloadSession(project, table, new PartitionSpec(partition), sessionId);
				LOGGER.info("Get existing DownloadSession (id: {}, partition: {}, quota: {}) for partitioned table {}", session.getId(), partition, session.getQuotaName(), table);
			}
			return session;
		};

		// A successful lookup is cached the same way as a newly created session.
		return fetchDownloadSessionWithRetry(project, tunnel.getConfig().getOdps().getCurrentSchema(), table, partition, getDownloadSession);
	}

	/**
	 * Create {@link DownloadSession} using ODPS {@link TableTunnel} API.
	 *
	 * @param tunnel {@link TableTunnel}
	 * @param project project name
	 * @param table odps table name
	 * @param partition input partition str
	 * @return odps {@link DownloadSession}
	 */
	public static DownloadSession createDownloadSession(TableTunnel tunnel, String project, String table, String partition) {
		Callable<DownloadSession> createDownloadSession = () -> {
			DownloadSession session;
			if (StringUtils.isEmpty(partition)) {
				session = tunnel.createDownloadSession(project, table);
				LOGGER.info("Create new DownloadSession (id: {}, quota: {}) for non-partitioned table {}", session.getId(), session.getQuotaName(), table);
			} else {
				session = tunnel.createDownloadSession(project, table, new PartitionSpec(partition));
				LOGGER.info("Create new DownloadSession (id: {}, partition: {}, quota: {}) for partitioned table {}", session.getId(), partition, session.getQuotaName(), table);
			}
			return session;
		};

		return fetchDownloadSessionWithRetry(project, tunnel.getConfig().getOdps().getCurrentSchema(), table, partition, createDownloadSession);
	}

	/**
	 * Runs the given callable with retry and caches the resulting {@link DownloadSession}.
	 *
	 * @param project odps project name
	 * @param schema odps schema name
	 * @param table odps table name
	 * @param partition input partition str
	 * @param callable callable that fetches the session
	 * @return odps {@link DownloadSession}
	 */
	private static DownloadSession fetchDownloadSessionWithRetry(String project, String schema, String table, String partition, Callable<DownloadSession> callable) {
		try {
			// Failures are retried up to MAX_RETRY_TIMES with PAUSE_TIME ms between attempts. The
			// session is cached only after a successful call.
			DownloadSession downloadSession = RetryUtils.executeWithRetry(callable, MAX_RETRY_TIMES, PAUSE_TIME, true);

			// Put <table, downloadSession> pair into cache.
			String cacheKey = getCacheKey(project, schema, table, partition);
			downloadSessionMap.put(cacheKey, downloadSession);
			return downloadSession;
		} catch (Exception e) {
			String partitionDetail = "";
			if (partition != null && !partition.isEmpty()) {
				partitionDetail = "of partition: " + partition;
			}
			// Every failure surfaces as an unchecked RuntimeException whose message includes the
			// last exception's text.
			throw new RuntimeException(
				String.format("Failed to create download session %s on table %s in project %s.\n\n Exception: %s", partitionDetail, table, project, e));
		}
	}

	/**
	 * A null partition is concatenated as the text "null". Example: project p, blank schema, table
	 * t → "p.t:null".
	 */
	public static String getCacheKey(String project, String schema, String table, String partition) {
		if (StringUtils.isBlank(schema)) {
			return project + "." + table + ":" + partition;
		} else {
			return project + "." + schema + "." + table + ":" + partition;
		}
	}

	private OdpsMetadataProvider() {
	}

}
