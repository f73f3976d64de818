/*
 * Converts ODPS type descriptors into a tree of serializable objects and can rebuild the ODPS
 * descriptor from that tree. fromTypeInfo walks an ODPS type recursively: primitives become
 * PrimitiveTypeInfo, CHAR, VARCHAR and DECIMAL keep their length or precision and scale, and
 * ARRAY, STRUCT and MAP nodes hold their converted children. Each node answers three questions by
 * recursing through the same tree. toTypeInfo rebuilds the ODPS type through TypeInfoFactory,
 * checkLogicalTypeMatch compares it with a Flink LogicalType, and getEstimateSize adds up rough
 * byte costs. The rebuilt descriptor is cached in a transient field, so it is built again after
 * deserialization.
 */
package com.alibaba.ververica.connectors.odps.type;

import com.aliyun.odps.OdpsType;
import com.aliyun.odps.type.TypeInfo;
import com.aliyun.odps.type.TypeInfoFactory;

import java.io.Serializable;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.flink.table.types.logical.ArrayType;
import org.apache.flink.table.types.logical.LogicalType;
import org.apache.flink.table.types.logical.LogicalTypeRoot;
import org.apache.flink.table.types.logical.MapType;
import org.apache.flink.table.types.logical.RowType;
import org.apache.flink.util.Preconditions;

public interface SerializableOdpsTypeInfo<T extends TypeInfo> extends Serializable {

	/**
	 * Children are converted before their container is built, so nesting of any depth works. For
	 * example, ARRAY<MAP<STRING,INT>> becomes ArrayTypeInfo(MapTypeInfo(PrimitiveTypeInfo(STRING),
	 * PrimitiveTypeInfo(INT))). Any OdpsType not listed here reaches the default branch and throws
	 * a RuntimeException.
	 */
	static SerializableOdpsTypeInfo<?> fromTypeInfo(TypeInfo typeInfo) {
		switch (typeInfo.getOdpsType()) {
			case VOID:
			case BOOLEAN:
			case TINYINT:
			case SMALLINT:
			case INT:
			case BIGINT:
			case FLOAT:
			case DOUBLE:
			case BINARY:
			case STRING:
			case DATE:
			case DATETIME:
			case TIMESTAMP:
			case INTERVAL_DAY_TIME:
			case INTERVAL_YEAR_MONTH:
			case JSON:
			case UNKNOWN:
				// VOID and UNKNOWN convert without error here. However, getEstimateSize,
				// toLogicalTypeRoot and checkLogicalTypeMatch throw UnsupportedOperationException
				// for them, so such a type fails only when one of those methods is called.
				return new PrimitiveTypeInfo(typeInfo.getOdpsType());
			case CHAR:
				// The cast names the library class in full because the nested CharTypeInfo
				// declared below has the same simple name. The same holds for the other casts in
				// this switch.
				return new CharTypeInfo(((com.aliyun.odps.type.CharTypeInfo) typeInfo).getLength());
			case VARCHAR:
				return new VarcharTypeInfo(((com.aliyun.odps.type.VarcharTypeInfo) typeInfo).getLength());
			case DECIMAL:
				com.aliyun.odps.type.DecimalTypeInfo decimalTypeInfo = (com.aliyun.odps.type.DecimalTypeInfo) typeInfo;
				return new DecimalTypeInfo(decimalTypeInfo.getPrecision(), decimalTypeInfo.getScale());
			case ARRAY:
				return new ArrayTypeInfo(
						fromTypeInfo(((com.aliyun.odps.type.ArrayTypeInfo) typeInfo).getElementTypeInfo()));
			case STRUCT:
				com.aliyun.odps.type.StructTypeInfo structTypeInfo = (com.aliyun.odps.type.StructTypeInfo) typeInfo;
				// Field types are converted in the order the library returns them, so the type at
				// index i still pairs with the name at index i.
				return new StructTypeInfo(
						structTypeInfo.getFieldNames(),
						structTypeInfo.getFieldTypeInfos().stream()
								.map(SerializableOdpsTypeInfo::fromTypeInfo)
								.collect(Collectors.toList()));
			case MAP:
				com.aliyun.odps.type.MapTypeInfo mapTypeInfo = (com.aliyun.odps.type.MapTypeInfo) typeInfo;
				return new MapTypeInfo(
						fromTypeInfo(mapTypeInfo.getKeyTypeInfo()),
						fromTypeInfo(mapTypeInfo.getValueTypeInfo()));
			default:
				throw new RuntimeException("Unsupported ODPS type " + typeInfo.getTypeName());
		}
	}

	/**
	 * Implementations return the cached descriptor once it has been built.
	 */
	T toTypeInfo();

	/**
	 * The check compares type roots and, for arrays, maps and rows, recurses into the nested
	 * types. Length, precision and scale are never compared.
	 */
	boolean checkLogicalTypeMatch(LogicalType type);

	/**
	 * Estimated bytes for one value (not accurate).
	 */
	long getEstimateSize();

	abstract class CachedOdpsTypeInfo<T extends TypeInfo> implements SerializableOdpsTypeInfo<T> {

		/**
		 * Because the field is transient it is not serialized, so it is null after deserialization
		 * until toTypeInfo fills it again.
		 */
		protected transient T typeInfo;

		@Override
		public T toTypeInfo() {
			// The descriptor is built on the first call only; later calls return the same
			// instance.
			if (typeInfo == null) {
				typeInfo = getTypeInfo();
			}
			return typeInfo;
		}

		@Override
		public String toString() {
			// Calling toString builds and caches the descriptor if it is not cached yet.
			return toTypeInfo().getTypeName();
		}

		/**
		 * This is called only when the cache is empty, so it may build a new descriptor each time
		 * it runs.
		 */
		abstract T getTypeInfo();

	}

	class PrimitiveTypeInfo extends CachedOdpsTypeInfo<com.aliyun.odps.type.PrimitiveTypeInfo> {

		private final OdpsType odpsType;

		public PrimitiveTypeInfo(OdpsType odpsType) {
			this.odpsType = odpsType;
		}

		@Override
		public com.aliyun.odps.type.PrimitiveTypeInfo getTypeInfo() {
			return TypeInfoFactory.getPrimitiveTypeInfo(odpsType);
		}

		@Override
		public boolean checkLogicalTypeMatch(LogicalType type) {
			// Several ODPS types share one Flink root. STRING and JSON both match VARCHAR, and
			// DATETIME and TIMESTAMP both match TIMESTAMP_WITHOUT_TIME_ZONE.
			return toLogicalTypeRoot() == type.getTypeRoot();
		}

		@Override
		public long getEstimateSize() {
			// Each type gets a fixed guess. Variable-length STRING and JSON count as 12 bytes and
			// BINARY as 16, whatever the actual data size.
			switch (odpsType) {
				case BOOLEAN:
				case TINYINT:
					return 1;
				case SMALLINT:
					return 2;
				case INT:
				case FLOAT:
				case DATE:
				case INTERVAL_YEAR_MONTH:
					return 4;
				case BIGINT:
				case DOUBLE:
				case INTERVAL_DAY_TIME:
					return 8;
				case BINARY:
					return 16;
				case STRING:
				case DATETIME:
				case TIMESTAMP:
				case JSON:
					return 12;
				default:
					throw new UnsupportedOperationException(
							"Unsupported ODPS primitive type " + odpsType.name());
			}
		}

		public LogicalTypeRoot toLogicalTypeRoot() {
			switch (odpsType) {
				case BOOLEAN:
					return LogicalTypeRoot.BOOLEAN;
				case TINYINT:
					return LogicalTypeRoot.TINYINT;
				case SMALLINT:
					return LogicalTypeRoot.SMALLINT;
				case INT:
					return LogicalTypeRoot.INTEGER;
				case BIGINT:
					return LogicalTypeRoot.BIGINT;
				case FLOAT:
					return LogicalTypeRoot.FLOAT;
				case DOUBLE:
					return LogicalTypeRoot.DOUBLE;
				case BINARY:
					return LogicalTypeRoot.VARBINARY;
				case STRING:
				case JSON:
					return LogicalTypeRoot.VARCHAR;
				case DATE:
					return LogicalTypeRoot.DATE;
				case DATETIME:
				case TIMESTAMP:
					return LogicalTypeRoot.TIMESTAMP_WITHOUT_TIME_ZONE;
				case INTERVAL_DAY_TIME:
					return LogicalTypeRoot.INTERVAL_DAY_TIME;
				case INTERVAL_YEAR_MONTH:
					return LogicalTypeRoot.INTERVAL_YEAR_MONTH;
				default:
					throw new UnsupportedOperationException(
							"Unsupported ODPS primitive type " + odpsType.name());
			}
		}

	}

	class CharTypeInfo extends CachedOdpsTypeInfo<com.aliyun.odps.type.CharTypeInfo> {

		private final int length;

		public CharTypeInfo(int length) {
			this.length = length;
		}

		@Override
		public com.aliyun.odps.type.CharTypeInfo getTypeInfo() {
			return TypeInfoFactory.getCharTypeInfo(length);
		}

		@Override
		public boolean checkLogicalTypeMatch(LogicalType type) {
			// Only the root is compared, so an ODPS CHAR(10) matches a Flink CHAR(3).
			return type.getTypeRoot() == LogicalTypeRoot.CHAR;
		}

		@Override
		public long getEstimateSize() {
			// The estimate is 1 regardless of the declared length.
			return 1;
		}

		public int getLength() {
			return length;
		}
	}

	class VarcharTypeInfo extends CachedOdpsTypeInfo<com.aliyun.odps.type.VarcharTypeInfo> {

		private final int length;

		public VarcharTypeInfo(int length) {
			this.length = length;
		}

		@Override
		public com.aliyun.odps.type.VarcharTypeInfo getTypeInfo() {
			return TypeInfoFactory.getVarcharTypeInfo(length);
		}

		@Override
		public boolean checkLogicalTypeMatch(LogicalType type) {
			return type.getTypeRoot() == LogicalTypeRoot.VARCHAR;
		}

		@Override
		public long getEstimateSize() {
			// The estimate is 12 regardless of the declared length, the same as STRING.
			return 12;
		}

		public int getLength() {
			return length;
		}
	}

	class DecimalTypeInfo extends CachedOdpsTypeInfo<com.aliyun.odps.type.DecimalTypeInfo> {

		private final int precision;
		private final int scale;

		public DecimalTypeInfo(int precision, int scale) {
			this.precision = precision;
			this.scale = scale;
		}

		@Override
		public com.aliyun.odps.type.DecimalTypeInfo getTypeInfo() {
			return TypeInfoFactory.getDecimalTypeInfo(precision, scale);
		}

		@Override
		public boolean checkLogicalTypeMatch(LogicalType type) {
			// Precision and scale are not compared, so DECIMAL(10,2) matches DECIMAL(38,18).
			return type.getTypeRoot() == LogicalTypeRoot.DECIMAL;
		}

		@Override
		public long getEstimateSize() {
			return 12;
		}
	}

	class ArrayTypeInfo extends CachedOdpsTypeInfo<com.aliyun.odps.type.ArrayTypeInfo> {

		private final SerializableOdpsTypeInfo<?> elementTypeInfo;

		public ArrayTypeInfo(SerializableOdpsTypeInfo<?> elementTypeInfo) {
			this.elementTypeInfo = elementTypeInfo;
		}

		@Override
		public com.aliyun.odps.type.ArrayTypeInfo getTypeInfo() {
			// The element's own cached descriptor is reused when it has already been built.
			return TypeInfoFactory.getArrayTypeInfo(elementTypeInfo.toTypeInfo());
		}

		@Override
		public boolean checkLogicalTypeMatch(LogicalType type) {
			if (type.getTypeRoot() != LogicalTypeRoot.ARRAY) {
				return false;
			}
			ArrayType arrayType = (ArrayType) type;
			return this.elementTypeInfo.checkLogicalTypeMatch(arrayType.getElementType());
		}

		@Override
		public long getEstimateSize() {
			// Assumes 16 elements per array, so ARRAY<BIGINT> is estimated at 8 * 16 = 128 bytes.
			return elementTypeInfo.getEstimateSize() * 16;
		}

		public SerializableOdpsTypeInfo<?> getElementTypeInfo() {
			return elementTypeInfo;
		}
	}

	class StructTypeInfo extends CachedOdpsTypeInfo<com.aliyun.odps.type.StructTypeInfo> {

		private final int fieldCount;
		private final List<String> names;
		private final List<SerializableOdpsTypeInfo<?>> fields;

		public StructTypeInfo(
				List<String> names,
				List<SerializableOdpsTypeInfo<?>> fields) {
			// Names and field types pair up by index; a length mismatch throws
			// IllegalStateException.
			Preconditions.checkState(names.size() == fields.size());
			this.fieldCount = names.size();
			this.names = names;
			this.fields = fields;
		}

		@Override
		public com.aliyun.odps.type.StructTypeInfo getTypeInfo() {
			// The names list is passed as given, and the field descriptors are rebuilt in the same
			// order.
			return TypeInfoFactory.getStructTypeInfo(
					names,
					fields.stream()
							.map(SerializableOdpsTypeInfo::toTypeInfo)
							.collect(Collectors.toList()));
		}

		@Override
		public boolean checkLogicalTypeMatch(LogicalType type) {
			if (type.getTypeRoot() != LogicalTypeRoot.ROW) {
				return false;
			}
			RowType rowType = (RowType) type;
			// Counts are checked before the loop so that fields.get(i) cannot run past either
			// list. Field names are not compared, only the types at each position.
			if (rowType.getFieldCount() != this.fields.size()) {
				return false;
			}
			for (int i = 0; i < rowType.getFieldCount(); i++) {
				if (!fields.get(i).checkLogicalTypeMatch(rowType.getChildren().get(i))) {
					return false;
				}
			}
			return true;
		}

		@Override
		public long getEstimateSize() {
			// Sums the estimates of all fields, and an empty struct gives 0. For example,
			// STRUCT<a:INT,b:DOUBLE> is 4 + 8 = 12 bytes.
			return fields.stream()
					.map(SerializableOdpsTypeInfo::getEstimateSize)
					.reduce(Long::sum)
					.orElse(0L);
		}

		public int getFieldCount() {
			return fieldCount;
		}

		public List<SerializableOdpsTypeInfo<?>> getFieldTypeInfos() {
			return fields;
		}
	}

	class MapTypeInfo extends CachedOdpsTypeInfo<com.aliyun.odps.type.MapTypeInfo> {

		private final SerializableOdpsTypeInfo<?> keyTypeInfo;
		private final SerializableOdpsTypeInfo<?> valueTypeInfo;

		public MapTypeInfo(
				SerializableOdpsTypeInfo<?> keyTypeInfo,
				SerializableOdpsTypeInfo<?> valueTypeInfo) {
			this.keyTypeInfo = keyTypeInfo;
			this.valueTypeInfo = valueTypeInfo;
		}

		@Override
		public com.aliyun.odps.type.MapTypeInfo getTypeInfo() {
			return TypeInfoFactory.getMapTypeInfo(
					keyTypeInfo.toTypeInfo(),
					valueTypeInfo.toTypeInfo());
		}

		@Override
		public boolean checkLogicalTypeMatch(LogicalType type) {
			if (type.getTypeRoot() != LogicalTypeRoot.MAP) {
				return false;
			}
			MapType mapType = (MapType) type;
			// The value type is checked only when the key type already matches, because &&
			// short-circuits.
			return keyTypeInfo.checkLogicalTypeMatch(mapType.getKeyType()) &&
					valueTypeInfo.checkLogicalTypeMatch(mapType.getValueType());
		}

		@Override
		public long getEstimateSize() {
			// Assumes 16 entries per map, so MAP<STRING,BIGINT> is estimated at (12 + 8) * 16 =
			// 320 bytes.
			return (keyTypeInfo.getEstimateSize() + valueTypeInfo.getEstimateSize()) * 16;
		}

		public SerializableOdpsTypeInfo<?> getKeyTypeInfo() {
			return keyTypeInfo;
		}

		public SerializableOdpsTypeInfo<?> getValueTypeInfo() {
			return valueTypeInfo;
		}
	}
}
