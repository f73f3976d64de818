/*
 * Builds, from one serializable builder, both the insert operator that runs in each subtask and
 * the coordinator that runs beside it, so both see the same table, partition, schema and options.
 * The builder gathers its settings through chained calls, and build hands the whole builder to the
 * factory, which keeps it as its only field. createStreamOperator makes a new operator for each
 * call and wires in its task setup, processing time, event gateway, event handler registration and
 * event executor. getCoordinatorProvider returns a provider that builds the coordinator later from
 * the same builder's fields.
 */
package org.apache.flink.odps.sink.common;

import com.aliyun.odps.table.DataSchema;
import com.aliyun.odps.table.TableIdentifier;

import org.apache.flink.configuration.Configuration;
import org.apache.flink.odps.sink.insert.FileCachedInsertCoordinator;
import org.apache.flink.odps.sink.insert.FileCachedInsertOperator;
import org.apache.flink.odps.sink.partition.PartitionAssigner;
import org.apache.flink.odps.table.OdpsOptions;
import org.apache.flink.odps.util.OdpsConf;
import org.apache.flink.runtime.jobgraph.OperatorID;
import org.apache.flink.runtime.operators.coordination.OperatorCoordinator;
import org.apache.flink.streaming.api.operators.AbstractStreamOperatorFactory;
import org.apache.flink.streaming.api.operators.CoordinatedOperatorFactory;
import org.apache.flink.streaming.api.operators.OneInputStreamOperatorFactory;
import org.apache.flink.streaming.api.operators.StreamOperator;
import org.apache.flink.streaming.api.operators.StreamOperatorParameters;
import org.apache.flink.streaming.runtime.tasks.mailbox.TaskMailbox;
import org.apache.flink.table.data.RowData;
import org.apache.flink.table.types.logical.RowType;

import java.io.Serializable;

/**
 * Creates the file-cached insert operator for {@code DataStream.transform} and provides its
 * coordinator. Checkpointing must be on: rows are committed at checkpoints only.
 */
public class OdpsWriteOperatorFactory<I> extends AbstractStreamOperatorFactory<Object>
        implements CoordinatedOperatorFactory<Object>, OneInputStreamOperatorFactory<I, Object> {
    private static final long serialVersionUID = 1L;

    /**
     * Holds every setting; it travels with the factory and is also handed to each created operator
     * and to every coordinator provider.
     */
    private final OdpsWriteOperatorFactoryBuilder builder;

    public OdpsWriteOperatorFactory(OdpsWriteOperatorFactoryBuilder builder) {
        this.builder = builder;
    }

    /**
     * Returns a fresh builder; table, schema and partition each return it for chaining, and build
     * ends the chain.
     */
    public static OdpsWriteOperatorFactoryBuilder builder() {
        return new OdpsWriteOperatorFactoryBuilder();
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends StreamOperator<Object>> T createStreamOperator(StreamOperatorParameters<Object> parameters) {
        // The operator receives the whole builder rather than single settings.
        FileCachedInsertOperator operator = new FileCachedInsertOperator(builder);
        // setup binds the operator to its containing task, stream config and output collector
        // before the further runtime pieces are set.
        operator.setup(parameters.getContainingTask(), parameters.getStreamConfig(), parameters.getOutput());
        operator.setProcessingTimeService(parameters.getProcessingTimeService());
        // The operator ID from the stream config keys both the event gateway and the handler
        // registration, so events to and from the coordinator meet this operator instance.
        OperatorID id = parameters.getStreamConfig().getOperatorID();
        operator.setOperatorEventGateway(parameters.getOperatorEventDispatcher().getOperatorEventGateway(id));
        // With this registration the dispatcher delivers coordinator events addressed to this id
        // to the operator.
        parameters.getOperatorEventDispatcher().registerEventHandler(id, operator);
        // Operator events arrive as mails of the lowest priority; only an executor of that priority yields to them.
        operator.setEventExecutor(
                parameters.getContainingTask().getMailboxExecutorFactory().createExecutor(TaskMailbox.MIN_PRIORITY));
        // Unchecked cast: the factory always produces a FileCachedInsertOperator, which the
        // caller's type T must match.
        return (T) operator;
    }

    @Override
    public Class<? extends StreamOperator> getStreamOperatorClass(ClassLoader classLoader) {
        // Answers with the class alone, so the type can be inspected without building an operator.
        return FileCachedInsertOperator.class;
    }

    @Override
    public OperatorCoordinator.Provider getCoordinatorProvider(String operatorName, OperatorID operatorID) {
        // Each call gets a new provider holding the name, the id and this factory's builder.
        return new CoordinatorProvider(operatorName, operatorID, builder);
    }

    /**
     * Serializable carrier of the builder, so the coordinator is built from the same settings as
     * the operators wherever coordinators are created.
     */
    private static class CoordinatorProvider implements OperatorCoordinator.Provider {
        private static final long serialVersionUID = 1L;
        private final String operatorName;
        private final OperatorID operatorID;
        private final OdpsWriteOperatorFactoryBuilder b;

        CoordinatorProvider(String operatorName, OperatorID operatorID, OdpsWriteOperatorFactoryBuilder b) {
            this.operatorName = operatorName;
            this.operatorID = operatorID;
            this.b = b;
        }

        @Override
        public OperatorID getOperatorId() {
            return operatorID;
        }

        @Override
        public OperatorCoordinator create(OperatorCoordinator.Context context) {
            // Unlike the operator, the coordinator gets single fields, including isGroupPartition;
            // the table identifier is assembled here, and a null schemaName is passed on to
            // TableIdentifier.of as it is.
            return new FileCachedInsertCoordinator(operatorName, b.conf, context, b.odpsConf,
                    TableIdentifier.of(b.projectName, b.schemaName, b.tableName), b.partition, b.dataSchema,
                    b.isDynamicPartition, b.isGroupPartition, b.writeOptions);
        }
    }

    /** What the operator and coordinator are made from. */
    public static class OdpsWriteOperatorFactoryBuilder implements Serializable {
        private static final long serialVersionUID = 1L;

        /**
         * Starts as an empty Configuration, so getConf never returns null before table is called.
         */
        private Configuration conf = new Configuration();
        private OdpsConf odpsConf;
        private String projectName;
        private String schemaName;
        private String tableName;
        private String partition;
        private DataSchema dataSchema;
        private boolean isDynamicPartition;
        private boolean isGroupPartition;
        /**
         * Created once and final: getWriteOptions always returns this same instance.
         */
        private final OdpsWriteOptions writeOptions = new OdpsWriteOptions();
        /** Unused by the file-cached insert, which partitions by the row's partition columns. */
        private PartitionAssigner<RowData> partitionAssigner;
        /**
         * Stays INSERT until table reads the operation from the conf.
         */
        private WriteOperationType writeOperationType = WriteOperationType.INSERT;
        private RowType rowType;

        /** Table and connection; schemaName may be null. The operation is the conf's sink.operation. */
        public OdpsWriteOperatorFactoryBuilder table(
                Configuration conf, OdpsConf odpsConf, String projectName, String schemaName, String tableName) {
            this.conf = conf;
            // Only the text upsert in any letter case selects UPSERT; for example "Upsert" gives
            // UPSERT, while any other value, such as "insert", gives INSERT.
            this.writeOperationType = "upsert".equalsIgnoreCase(conf.get(OdpsOptions.SINK_OPERATION))
                    ? WriteOperationType.UPSERT : WriteOperationType.INSERT;
            this.odpsConf = odpsConf;
            this.projectName = projectName;
            this.schemaName = schemaName;
            this.tableName = tableName;
            return this;
        }

        /** The table's columns and the input row type (data columns, then dynamic partition columns, by name). */
        public OdpsWriteOperatorFactoryBuilder schema(DataSchema dataSchema, RowType rowType) {
            this.dataSchema = dataSchema;
            this.rowType = rowType;
            return this;
        }

        /** The static partition (may be partial or null) and whether the rest comes from the rows. */
        public OdpsWriteOperatorFactoryBuilder partition(String partition, boolean isDynamicPartition, boolean isGroupPartition) {
            this.partition = partition;
            this.isDynamicPartition = isDynamicPartition;
            this.isGroupPartition = isGroupPartition;
            return this;
        }

        public <I> OdpsWriteOperatorFactory<I> build() {
            // The factory keeps a reference to this builder, not a copy, so setter calls made
            // afterwards in the same JVM change what it creates.
            return new OdpsWriteOperatorFactory<>(this);
        }

        public Configuration getConf() {
            return conf;
        }

        public OdpsConf getOdpsConf() {
            return odpsConf;
        }

        public String getProjectName() {
            return projectName;
        }

        public String getSchemaName() {
            return schemaName;
        }

        public String getTableName() {
            return tableName;
        }

        public String getPartition() {
            return partition;
        }

        public DataSchema getDataSchema() {
            return dataSchema;
        }

        public boolean isDynamicPartition() {
            return isDynamicPartition;
        }

        public boolean isGroupPartition() {
            return isGroupPartition;
        }

        public OdpsWriteOptions getWriteOptions() {
            return writeOptions;
        }

        public PartitionAssigner<RowData> getPartitionAssigner() {
            return partitionAssigner;
        }

        public WriteOperationType getWriteOperationType() {
            return writeOperationType;
        }

        public RowType getRowType() {
            return rowType;
        }
    }
}
