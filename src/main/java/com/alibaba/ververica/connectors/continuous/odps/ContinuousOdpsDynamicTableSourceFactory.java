/*
 * Builds the continuous ODPS scan source from table options. createDynamicTableSource normalizes
 * the factory context and validates the supplied keys against requiredOptions and optionalOptions.
 * It then reads the connection, subscription, retry, compression and modified-table settings and
 * hands them, with the physical schema, to ContinuousOdpsDynamicTableSource. factoryIdentifier
 * supplies the name the planner matches against a table's connector option. Validation runs before
 * any option is read, so unknown or missing keys fail before any ODPS work starts.
 */
package com.alibaba.ververica.connectors.continuous.odps;

import com.alibaba.ververica.connectors.common.table.VervericaTableOptions;
import com.alibaba.ververica.connectors.common.util.ContextUtil;
import com.alibaba.ververica.connectors.continuous.odps.source.ContinuousOdpsDynamicTableSource;
import com.alibaba.ververica.connectors.odps.OdpsCompressOption;
import com.alibaba.ververica.connectors.odps.OdpsConf;
import com.alibaba.ververica.connectors.odps.OdpsModifiedTableOption;
import com.alibaba.ververica.connectors.odps.OdpsOptions;
import com.alibaba.ververica.connectors.odps.util.OdpsUtils;

import java.util.HashSet;
import java.util.Set;

import org.apache.flink.configuration.ConfigOption;
import org.apache.flink.configuration.ReadableConfig;
import org.apache.flink.table.api.TableSchema;
import org.apache.flink.table.connector.source.DynamicTableSource;
import org.apache.flink.table.factories.DynamicTableFactory;
import org.apache.flink.table.factories.DynamicTableSourceFactory;
import org.apache.flink.table.factories.FactoryUtil;
import org.apache.flink.table.utils.TableSchemaUtils;

/** Continuous Odps dynamic table source factory that discovers all the required classes. */
public class ContinuousOdpsDynamicTableSourceFactory implements DynamicTableSourceFactory {
    /**
     * Value returned by factoryIdentifier; a table declared with this connector name is routed to
     * this factory.
     */
    public static final String IDENTIFIER = "continuous-odps";

    @Override
    public DynamicTableSource createDynamicTableSource(
            DynamicTableFactory.Context tableFactoryContext) {

        // The normalized context feeds the helper, the catalog table and the object identifier,
        // while the zone id at the end is read from the original tableFactoryContext's
        // configuration.
        final DynamicTableFactory.Context context =
                ContextUtil.normalizeContext(this, tableFactoryContext);
        final FactoryUtil.TableFactoryHelper helper =
                FactoryUtil.createTableFactoryHelper(this, context);
        final ReadableConfig config = helper.getOptions();

        // Rejects keys not listed in requiredOptions or optionalOptions and fails when a required
        // option is absent, so every read below works on checked options.
        helper.validate();

        OdpsConf odpsConf = OdpsUtils.createOdpsConf(config);
        // Keeps only physical columns, so computed or metadata columns never reach the ODPS column
        // mapping.
        TableSchema tableSchema =
                TableSchemaUtils.getPhysicalSchema(context.getCatalogTable().getSchema());
        // This Flink object name appears only in the source's error message; odpsTable on the next
        // line names the table actually read in ODPS.
        String tableName = context.getObjectIdentifier().getObjectName();
        String odpsTable = config.get(OdpsOptions.TABLE_NAME);
        String startPartition = config.get(OdpsOptions.START_PARTITION);
        int sleepMillis = config.get(OdpsOptions.SLEEP_MILLIS);
        int retryTimes = config.get(OdpsOptions.RETRY_TIME);
        // Given in seconds; the new-API path multiplies it by 1000 before use.
        int subscribeIntervalInSec = config.get(OdpsOptions.SUBSCRIBE_INTERVAL_IN_SEC);
        boolean useNewApi = config.get(VervericaTableOptions.USE_NEW_API);
        int fetchCnt = config.get(OdpsOptions.FETCH_COUNT);

        // Algorithm, level and strategy are bundled into one object that both source variants
        // receive.
        OdpsCompressOption compressOption =
                new OdpsCompressOption(
                        config.get(OdpsOptions.COMPRESS_ALGORITHM),
                        config.get(OdpsOptions.COMPRESS_LEVEL),
                        config.get(OdpsOptions.COMPRESS_STRATEGY));

        // Only the new-API source uses this setting; the legacy path ignores it.
        OdpsModifiedTableOption modifiedTableOption =
                config.get(OdpsOptions.MODIFIED_TABLE_OPERATION);

        return new ContinuousOdpsDynamicTableSource(
                useNewApi,
                tableName,
                odpsConf,
                odpsTable,
                retryTimes,
                sleepMillis,
                tableSchema,
                subscribeIntervalInSec,
                startPartition,
                fetchCnt,
                compressOption,
                modifiedTableOption,
                OdpsUtils.getZoneIdFromConfig(tableFactoryContext.getConfiguration()));
    }

    @Override
    public String factoryIdentifier() {
        return IDENTIFIER;
    }

    @Override
    public Set<ConfigOption<?>> requiredOptions() {
        // START_PARTITION is required here, matching the source constructor's check that it is
        // non-empty.
        Set<ConfigOption<?>> requiredOptions = new HashSet<>();
        requiredOptions.add(OdpsOptions.END_POINT);
        requiredOptions.add(OdpsOptions.PROJECT_NAME);
        requiredOptions.add(OdpsOptions.TABLE_NAME);
        requiredOptions.add(OdpsOptions.ACCESS_ID);
        requiredOptions.add(OdpsOptions.ACCESS_KEY);
        requiredOptions.add(OdpsOptions.START_PARTITION);
        return requiredOptions;
    }

    @Override
    public Set<ConfigOption<?>> optionalOptions() {
        // Options left out of the table definition fall back to their declared defaults when read
        // with config.get above.
        Set<ConfigOption<?>> optionals = new HashSet<>();
        optionals.add(OdpsOptions.TUNNEL_END_POINT);
        optionals.add(OdpsOptions.QUOTA_NAME);
        optionals.add(VervericaTableOptions.USE_NEW_API);
        optionals.add(OdpsOptions.FETCH_COUNT);
        optionals.add(OdpsOptions.RETRY_TIME);
        optionals.add(OdpsOptions.SLEEP_MILLIS);
        optionals.add(OdpsOptions.SUBSCRIBE_INTERVAL_IN_SEC);
        optionals.add(OdpsOptions.COMPRESS_ALGORITHM);
        optionals.add(OdpsOptions.COMPRESS_LEVEL);
        optionals.add(OdpsOptions.COMPRESS_STRATEGY);
        optionals.add(OdpsOptions.MODIFIED_TABLE_OPERATION);
        return optionals;
    }
}
