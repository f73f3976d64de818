/*
 * Exposes ODPS through the Flink catalog API, keeping no state beyond a client that open builds
 * from the catalog configuration. Each call is a live lookup against ODPS: existence checks reload
 * the project or table, getTable turns the ODPS schema into a Flink table with connection options
 * copied from the configuration, and createTable converts the resolved Flink schema back into an
 * ODPS schema. Partitions can be listed and looked up but not changed, and functions and
 * statistics are reported as absent or unknown. Creating, dropping or altering databases,
 * partitions and functions, renaming or altering tables, filtered partition listing and statistics
 * updates all throw UnsupportedOperationException.
 */
package com.alibaba.ververica.connectors.odps.catalog;

import com.alibaba.ververica.connectors.odps.OdpsOptions;
import com.alibaba.ververica.connectors.odps.util.OdpsExternalUtils;
import com.alibaba.ververica.connectors.odps.util.OdpsUtils;
import com.aliyun.odps.Odps;
import com.aliyun.odps.OdpsException;
import com.aliyun.odps.Partition;
import com.aliyun.odps.PartitionSpec;
import com.aliyun.odps.Table;
import com.aliyun.odps.TableSchema;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.flink.configuration.Configuration;
import org.apache.flink.table.catalog.AbstractCatalog;
import org.apache.flink.table.catalog.CatalogBaseTable;
import org.apache.flink.table.catalog.CatalogDatabase;
import org.apache.flink.table.catalog.CatalogDatabaseImpl;
import org.apache.flink.table.catalog.CatalogFunction;
import org.apache.flink.table.catalog.CatalogPartition;
import org.apache.flink.table.catalog.CatalogPartitionImpl;
import org.apache.flink.table.catalog.CatalogPartitionSpec;
import org.apache.flink.table.catalog.CatalogTable;
import org.apache.flink.table.catalog.ObjectPath;
import org.apache.flink.table.catalog.ResolvedCatalogTable;
import org.apache.flink.table.catalog.exceptions.CatalogException;
import org.apache.flink.table.catalog.exceptions.DatabaseNotExistException;
import org.apache.flink.table.catalog.exceptions.FunctionNotExistException;
import org.apache.flink.table.catalog.exceptions.PartitionNotExistException;
import org.apache.flink.table.catalog.exceptions.TableAlreadyExistException;
import org.apache.flink.table.catalog.exceptions.TableNotExistException;
import org.apache.flink.table.catalog.exceptions.TableNotPartitionedException;
import org.apache.flink.table.catalog.stats.CatalogColumnStatistics;
import org.apache.flink.table.catalog.stats.CatalogTableStatistics;
import org.apache.flink.table.expressions.Expression;
import org.apache.flink.table.factories.FactoryUtil;

/**
 * Catalog over ODPS: a database is an ODPS project, a table an ODPS table of that project.
 * Tables are served by the {@code odps} source and sink through the options {@link #getTable}
 * puts on them.
 */
public class OdpsCatalog extends AbstractCatalog {

    /**
     * Catalog options: PROJECT_NAME is the default database, and END_POINT, ACCESS_ID and
     * ACCESS_KEY are copied into every table that getTable returns.
     */
    private final Configuration config;
    /**
     * Built in open and dropped in close; transient, so it is never serialized with the catalog,
     * and every other call needs open first.
     */
    private transient Odps odps;

    public OdpsCatalog(String name, Configuration config) {
        // The default database is the project named in the configuration.
        super(name, config.get(OdpsOptions.PROJECT_NAME));
        this.config = config;
    }

    @Override
    public void open() throws CatalogException {
        // The client must exist first, since databaseExists below already uses it.
        odps = OdpsUtils.initOdps(OdpsUtils.createOdpsConf(config));
        // Fails at open when the configured project cannot be loaded, rather than at the first
        // table call.
        if (!databaseExists(getDefaultDatabase())) {
            throw new CatalogException("ODPS project " + getDefaultDatabase() + " does not exist");
        }
    }

    @Override
    public void close() throws CatalogException {
        // Releases the client; calls after close fail until open runs again.
        odps = null;
    }

    // ------ databases = projects ------

    @Override
    public List<String> listDatabases() throws CatalogException {
        // Other projects are reachable by name (USE / databaseExists) but not listed.
        return Collections.singletonList(getDefaultDatabase());
    }

    @Override
    public CatalogDatabase getDatabase(String databaseName) throws DatabaseNotExistException {
        // Only checks that the project exists; the returned database has empty properties and no
        // comment.
        checkDatabase(databaseName);
        return new CatalogDatabaseImpl(new HashMap<>(), null);
    }

    @Override
    public boolean databaseExists(String databaseName) throws CatalogException {
        try {
            // reload fetches the project from ODPS; any OdpsException, not only a missing project,
            // counts as absent.
            odps.projects().get(databaseName).reload();
            return true;
        } catch (OdpsException e) {
            return false;
        }
    }

    // ------ tables ------

    @Override
    public List<String> listTables(String databaseName) throws DatabaseNotExistException {
        checkDatabase(databaseName);
        List<String> names = new ArrayList<>();
        // Walks every table of the project through the SDK iterator and keeps only the names.
        for (Iterator<Table> it = odps.tables().iterator(databaseName); it.hasNext(); ) {
            names.add(it.next().getName());
        }
        return names;
    }

    @Override
    public List<String> listViews(String databaseName) throws DatabaseNotExistException {
        checkDatabase(databaseName);
        // No ODPS views are exposed, so an existing project always lists none.
        return Collections.emptyList();
    }

    @Override
    public boolean tableExists(ObjectPath path) throws CatalogException {
        // The project check comes first, so a path in an unknown project gives false.
        return databaseExists(path.getDatabaseName())
                && odps.tables().exists(path.getDatabaseName(), path.getObjectName());
    }

    @Override
    public CatalogBaseTable getTable(ObjectPath path) throws TableNotExistException {
        Table table = getOdpsTable(path);
        // getOdpsTable has just reloaded the table, so this schema is the current one in ODPS.
        TableSchema schema = table.getSchema();
        List<String> partitionKeys = schema.getPartitionColumns().stream()
                .map(com.aliyun.odps.Column::getName).collect(Collectors.toList());
        // Credentials and endpoint come from the catalog configuration, but the project is the
        // path's database, so a table of a non-default project is read from that project.
        Map<String, String> options = new HashMap<>();
        options.put(FactoryUtil.CONNECTOR.key(), "odps");
        options.put(OdpsOptions.END_POINT.key(), config.get(OdpsOptions.END_POINT));
        options.put(OdpsOptions.ACCESS_ID.key(), config.get(OdpsOptions.ACCESS_ID));
        options.put(OdpsOptions.ACCESS_KEY.key(), config.get(OdpsOptions.ACCESS_KEY));
        options.put(OdpsOptions.PROJECT_NAME.key(), path.getDatabaseName());
        options.put(OdpsOptions.TABLE_NAME.key(), path.getObjectName());
        // ODPS tables made here carry no comment (Tables.create takes none).
        return CatalogTable.of(OdpsExternalUtils.toInternalSchema(schema), null, partitionKeys, options);
    }

    @Override
    public void createTable(ObjectPath path, CatalogBaseTable table, boolean ignoreIfExists)
            throws TableAlreadyExistException, DatabaseNotExistException {
        // Views and other non-table objects are rejected before any ODPS call.
        if (!(table instanceof CatalogTable)) {
            throw new UnsupportedOperationException("ODPS catalog creates tables only, not views");
        }
        checkDatabase(path.getDatabaseName());
        // With ignoreIfExists an existing table is left unchanged, whatever its schema.
        if (tableExists(path)) {
            if (ignoreIfExists) {
                return;
            }
            throw new TableAlreadyExistException(getName(), path);
        }
        // Runs the schema validation before any conversion or ODPS call.
        OdpsExternalUtils.validateUnresolvedSchema(table.getUnresolvedSchema());
        // Lower-cased: toExternalSchema looks declared partition types up by lower-case name.
        List<String> partitionKeys = ((CatalogTable) table).getPartitionKeys().stream()
                .map(String::toLowerCase).collect(Collectors.toList());
        // The cast requires the caller to pass a ResolvedCatalogTable; any other CatalogTable
        // throws ClassCastException here.
        TableSchema schema = OdpsExternalUtils.toExternalSchema(
                ((ResolvedCatalogTable) table).getResolvedSchema(), partitionKeys);
        try {
            // The flag is passed to ODPS as well, covering a table created between the existence
            // check and this call.
            odps.tables().create(path.getDatabaseName(), path.getObjectName(), schema, ignoreIfExists);
        } catch (OdpsException e) {
            // ODPS failures leave as an unchecked CatalogException that keeps the cause.
            throw new CatalogException(e);
        }
    }

    @Override
    public void dropTable(ObjectPath path, boolean ignoreIfNotExists) throws TableNotExistException {
        // A missing table is either ignored or reported, as ignoreIfNotExists says.
        if (!tableExists(path)) {
            if (ignoreIfNotExists) {
                return;
            }
            throw new TableNotExistException(getName(), path);
        }
        try {
            odps.tables().delete(path.getDatabaseName(), path.getObjectName(), ignoreIfNotExists);
        } catch (OdpsException e) {
            throw new CatalogException(e);
        }
    }

    // ------ partitions ------

    @Override
    public List<CatalogPartitionSpec> listPartitions(ObjectPath path)
            throws TableNotExistException, TableNotPartitionedException {
        // An unknown table raises TableNotExistException before the partition check.
        Table table = getOdpsTable(path);
        if (!table.isPartitioned()) {
            throw new TableNotPartitionedException(getName(), path);
        }
        List<CatalogPartitionSpec> specs = new ArrayList<>();
        // Loads every partition of the table; each call here goes to ODPS again.
        for (Partition partition : table.getPartitions()) {
            PartitionSpec spec = partition.getPartitionSpec();
            // LinkedHashMap keeps the ODPS key order; comparing specs still compares the maps
            // regardless of order.
            Map<String, String> map = new LinkedHashMap<>();
            for (String key : spec.keys()) {
                map.put(key, spec.get(key));
            }
            specs.add(new CatalogPartitionSpec(map));
        }
        return specs;
    }

    @Override
    public List<CatalogPartitionSpec> listPartitions(ObjectPath path, CatalogPartitionSpec partialSpec)
            throws TableNotExistException, TableNotPartitionedException {
        // A spec matches when it holds every key/value pair of the partial spec, e.g. {pt=1}
        // matches {pt=1, hr=2}; an empty partial spec matches all.
        return listPartitions(path).stream()
                .filter(s -> s.getPartitionSpec().entrySet()
                        .containsAll(partialSpec.getPartitionSpec().entrySet()))
                .collect(Collectors.toList());
    }

    @Override
    public boolean partitionExists(ObjectPath path, CatalogPartitionSpec spec) throws CatalogException {
        try {
            // Map equality: the spec must name every partition key with its exact value; a missing
            // or non-partitioned table gives false.
            return listPartitions(path).contains(spec);
        } catch (TableNotExistException | TableNotPartitionedException e) {
            return false;
        }
    }

    @Override
    public CatalogPartition getPartition(ObjectPath path, CatalogPartitionSpec spec)
            throws PartitionNotExistException {
        // Lists all partitions of the table to check this one spec.
        if (!partitionExists(path, spec)) {
            throw new PartitionNotExistException(getName(), path, spec);
        }
        // The partition has empty properties and no comment.
        return new CatalogPartitionImpl(new HashMap<>(), null);
    }

    // ------ functions and statistics: none kept in ODPS by this catalog ------

    @Override
    public List<String> listFunctions(String dbName) throws DatabaseNotExistException {
        checkDatabase(dbName);
        // After the project check, always an empty list.
        return Collections.emptyList();
    }

    @Override
    public CatalogFunction getFunction(ObjectPath functionPath) throws FunctionNotExistException {
        // Always throws: no function is ever found.
        throw new FunctionNotExistException(getName(), functionPath);
    }

    @Override
    public boolean functionExists(ObjectPath functionPath) {
        return false;
    }

    @Override
    public CatalogTableStatistics getTableStatistics(ObjectPath tablePath) {
        // UNKNOWN for tables, partitions and columns alike; nothing is read from ODPS.
        return CatalogTableStatistics.UNKNOWN;
    }

    @Override
    public CatalogColumnStatistics getTableColumnStatistics(ObjectPath tablePath) {
        return CatalogColumnStatistics.UNKNOWN;
    }

    @Override
    public CatalogTableStatistics getPartitionStatistics(ObjectPath tablePath, CatalogPartitionSpec spec) {
        return CatalogTableStatistics.UNKNOWN;
    }

    @Override
    public CatalogColumnStatistics getPartitionColumnStatistics(
            ObjectPath tablePath, CatalogPartitionSpec spec) {
        return CatalogColumnStatistics.UNKNOWN;
    }

    // ------ not supported ------

    @Override
    public void createDatabase(String name, CatalogDatabase database, boolean ignoreIfExists) {
        // Each unsupported operation below throws UnsupportedOperationException without a message.
        throw new UnsupportedOperationException();
    }

    @Override
    public void dropDatabase(String name, boolean ignoreIfNotExists, boolean cascade) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void alterDatabase(String name, CatalogDatabase newDatabase, boolean ignoreIfNotExists) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void renameTable(ObjectPath tablePath, String newTableName, boolean ignoreIfNotExists) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void alterTable(ObjectPath tablePath, CatalogBaseTable newTable, boolean ignoreIfNotExists) {
        throw new UnsupportedOperationException();
    }

    @Override
    public List<CatalogPartitionSpec> listPartitionsByFilter(ObjectPath tablePath, List<Expression> filters) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void createPartition(ObjectPath tablePath, CatalogPartitionSpec spec,
            CatalogPartition partition, boolean ignoreIfExists) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void dropPartition(ObjectPath tablePath, CatalogPartitionSpec spec, boolean ignoreIfNotExists) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void alterPartition(ObjectPath tablePath, CatalogPartitionSpec spec,
            CatalogPartition newPartition, boolean ignoreIfNotExists) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void createFunction(ObjectPath functionPath, CatalogFunction function, boolean ignoreIfExists) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void alterFunction(ObjectPath functionPath, CatalogFunction newFunction, boolean ignoreIfNotExists) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void dropFunction(ObjectPath functionPath, boolean ignoreIfNotExists) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void alterTableStatistics(ObjectPath tablePath, CatalogTableStatistics stats, boolean ignore) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void alterTableColumnStatistics(ObjectPath tablePath, CatalogColumnStatistics stats, boolean ignore) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void alterPartitionStatistics(ObjectPath tablePath, CatalogPartitionSpec spec,
            CatalogTableStatistics stats, boolean ignore) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void alterPartitionColumnStatistics(ObjectPath tablePath, CatalogPartitionSpec spec,
            CatalogColumnStatistics stats, boolean ignore) {
        throw new UnsupportedOperationException();
    }

    // ------ helpers ------

    private void checkDatabase(String databaseName) throws DatabaseNotExistException {
        // Shared guard that turns a false databaseExists into DatabaseNotExistException.
        if (!databaseExists(databaseName)) {
            throw new DatabaseNotExistException(getName(), databaseName);
        }
    }

    private Table getOdpsTable(ObjectPath path) throws TableNotExistException {
        // Unknown projects and unknown tables both end in TableNotExistException.
        if (!tableExists(path)) {
            throw new TableNotExistException(getName(), path);
        }
        Table table = odps.tables().get(path.getDatabaseName(), path.getObjectName());
        try {
            // Fetches the table metadata before the schema is read; a failure becomes an unchecked
            // CatalogException.
            table.reload();
        } catch (OdpsException e) {
            throw new CatalogException(e);
        }
        return table;
    }
}
