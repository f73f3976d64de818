/*
 * Converts column types both ways between Flink logical types and ODPS TypeInfo. Two static lookup
 * tables, filled once in the static initializer, map each source kind to a function that builds
 * the target type, reading length, precision or scale from the source where needed. The array,
 * map, row and struct entries call back into the two public methods for their element, key, value
 * or field types, so nested types convert recursively. A round trip does not always give back the
 * same type: VARCHAR(10) becomes ODPS STRING and comes back as Flink's unbounded VARCHAR.
 */
package com.alibaba.ververica.connectors.odps.type;

import com.aliyun.odps.OdpsType;
import com.aliyun.odps.type.ArrayTypeInfo;
import com.aliyun.odps.type.CharTypeInfo;
import com.aliyun.odps.type.DecimalTypeInfo;
import com.aliyun.odps.type.MapTypeInfo;
import com.aliyun.odps.type.StructTypeInfo;
import com.aliyun.odps.type.TypeInfo;
import com.aliyun.odps.type.TypeInfoFactory;
import com.aliyun.odps.type.VarcharTypeInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.flink.table.types.logical.ArrayType;
import org.apache.flink.table.types.logical.BigIntType;
import org.apache.flink.table.types.logical.BooleanType;
import org.apache.flink.table.types.logical.CharType;
import org.apache.flink.table.types.logical.DateType;
import org.apache.flink.table.types.logical.DayTimeIntervalType;
import org.apache.flink.table.types.logical.DecimalType;
import org.apache.flink.table.types.logical.DoubleType;
import org.apache.flink.table.types.logical.FloatType;
import org.apache.flink.table.types.logical.IntType;
import org.apache.flink.table.types.logical.LogicalType;
import org.apache.flink.table.types.logical.LogicalTypeRoot;
import org.apache.flink.table.types.logical.MapType;
import org.apache.flink.table.types.logical.NullType;
import org.apache.flink.table.types.logical.RowType;
import org.apache.flink.table.types.logical.SmallIntType;
import org.apache.flink.table.types.logical.TimestampType;
import org.apache.flink.table.types.logical.TinyIntType;
import org.apache.flink.table.types.logical.VarBinaryType;
import org.apache.flink.table.types.logical.VarCharType;
import org.apache.flink.table.types.logical.YearMonthIntervalType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OdpsTypeConversion {

	private static final Logger LOG = LoggerFactory.getLogger(OdpsTypeConversion.class);

	/**
	 * Keyed by type root, not by full type, so one entry covers every length or precision of a
	 * parameterized type. The entry function reads those parameters from the type it is given. The
	 * map is written only in the static block and only read after that.
	 */
	private static final Map<LogicalTypeRoot, Function<LogicalType, TypeInfo>> internalToOdpsTypeMapping = new HashMap<>();

	/**
	 * The functions receive the whole TypeInfo rather than just the kind, so entries for
	 * parameterized kinds can cast it to the matching subclass and read its length, precision or
	 * scale.
	 */
	private static final Map<OdpsType, Function<TypeInfo, LogicalType>> externalToLogicalTypeMapping;

	static {
		// initialize internal to ODPS type mapping
		internalToOdpsTypeMapping.put(LogicalTypeRoot.NULL, t -> TypeInfoFactory.VOID);

		internalToOdpsTypeMapping.put(LogicalTypeRoot.BOOLEAN, t -> TypeInfoFactory.BOOLEAN);
		internalToOdpsTypeMapping.put(LogicalTypeRoot.TINYINT, t -> TypeInfoFactory.TINYINT);
		internalToOdpsTypeMapping.put(LogicalTypeRoot.SMALLINT, t -> TypeInfoFactory.SMALLINT);
		internalToOdpsTypeMapping.put(LogicalTypeRoot.INTEGER, t -> TypeInfoFactory.INT);
		internalToOdpsTypeMapping.put(LogicalTypeRoot.BIGINT, t -> TypeInfoFactory.BIGINT);
		internalToOdpsTypeMapping.put(LogicalTypeRoot.FLOAT, t -> TypeInfoFactory.FLOAT);
		internalToOdpsTypeMapping.put(LogicalTypeRoot.DOUBLE, t -> TypeInfoFactory.DOUBLE);
		// Precision and scale carry over unchanged, e.g. DECIMAL(10,2) becomes ODPS decimal(10,2);
		// ODPS-side limits are left to TypeInfoFactory.
		internalToOdpsTypeMapping.put(LogicalTypeRoot.DECIMAL, t -> {
			DecimalType decimalType = (DecimalType) t;
			return TypeInfoFactory.getDecimalTypeInfo(
					decimalType.getPrecision(),
					decimalType.getScale()
			);
		});

		// CHAR keeps its length, while VARCHAR below drops it and always becomes STRING, whatever
		// its declared length.
		internalToOdpsTypeMapping.put(LogicalTypeRoot.CHAR, t -> {
			CharType charType = (CharType) t;
			return TypeInfoFactory.getCharTypeInfo(charType.getLength());
		});

		internalToOdpsTypeMapping.put(LogicalTypeRoot.VARCHAR, t -> TypeInfoFactory.STRING);

		// BINARY and VARBINARY both map to ODPS BINARY, which has no length, so the Flink length
		// is lost.
		internalToOdpsTypeMapping.put(LogicalTypeRoot.BINARY, t -> TypeInfoFactory.BINARY);

		internalToOdpsTypeMapping.put(LogicalTypeRoot.VARBINARY, t -> TypeInfoFactory.BINARY);

		// date and timestamps
		internalToOdpsTypeMapping.put(LogicalTypeRoot.DATE, t -> TypeInfoFactory.DATE);
		internalToOdpsTypeMapping.put(LogicalTypeRoot.TIMESTAMP_WITHOUT_TIME_ZONE,
				t -> {
					TimestampType timestampType = (TimestampType) t;
					// Precision picks the ODPS type: TIMESTAMP(0) to TIMESTAMP(3) map to DATETIME,
					// TIMESTAMP(6) maps to TIMESTAMP, and anything above 9 throws. Only the
					// variant without time zone is registered, so other timestamp roots fail in
					// logicalTypeToOdpsTypeInfo.
					if (timestampType.getPrecision() <= 3) {
						// DATETIME for precision up to 3
						return TypeInfoFactory.DATETIME;
					} else if (timestampType.getPrecision() <= 9) {
						// TIMESTAMP for precision up to 9
						return TypeInfoFactory.TIMESTAMP;
					} else {
						throw new UnsupportedOperationException(
								String.format(
										"Unsupported timestamp precision %s in ODPS",
										timestampType.getPrecision()
								)
						);
					}
				});

		internalToOdpsTypeMapping.put(LogicalTypeRoot.INTERVAL_YEAR_MONTH, t -> TypeInfoFactory.INTERVAL_YEAR_MONTH);

		internalToOdpsTypeMapping.put(LogicalTypeRoot.INTERVAL_DAY_TIME, t -> TypeInfoFactory.INTERVAL_DAY_TIME);

		// Element conversion goes through the public method, so an unsupported element type throws
		// even when it is nested deep inside the array.
		internalToOdpsTypeMapping.put(LogicalTypeRoot.ARRAY, t -> {
			ArrayType arrayType = (ArrayType) t;
			return TypeInfoFactory.getArrayTypeInfo(
					logicalTypeToOdpsTypeInfo(arrayType.getElementType())
			);
		});

		internalToOdpsTypeMapping.put(LogicalTypeRoot.MAP, t -> {
			MapType mapType = (MapType) t;
			return TypeInfoFactory.getMapTypeInfo(
					logicalTypeToOdpsTypeInfo(mapType.getKeyType()),
					logicalTypeToOdpsTypeInfo(mapType.getValueType())
			);
		});

		// Field names and child types are passed as two parallel lists; getChildren gives the
		// field types in field order, so names and types line up by position.
		internalToOdpsTypeMapping.put(LogicalTypeRoot.ROW, t -> {
			RowType rowType = (RowType) t;
			return TypeInfoFactory.getStructTypeInfo(
					rowType.getFieldNames(),
					rowType.getChildren().stream().map(OdpsTypeConversion::logicalTypeToOdpsTypeInfo).collect(Collectors.toList())
			);
		});

		// initialize ODPS to internal type mapping
		externalToLogicalTypeMapping = new HashMap<>();

		// Constructors used here leave the Flink types nullable by default, since ODPS TypeInfo
		// supplies no nullability.
		externalToLogicalTypeMapping.put(OdpsType.VOID, t -> new NullType());

		externalToLogicalTypeMapping.put(OdpsType.BOOLEAN, t -> new BooleanType());
		externalToLogicalTypeMapping.put(OdpsType.TINYINT, t -> new TinyIntType());
		externalToLogicalTypeMapping.put(OdpsType.SMALLINT, t -> new SmallIntType());
		externalToLogicalTypeMapping.put(OdpsType.INT, t -> new IntType());
		externalToLogicalTypeMapping.put(OdpsType.BIGINT, t -> new BigIntType());
		externalToLogicalTypeMapping.put(OdpsType.FLOAT, t -> new FloatType());
		externalToLogicalTypeMapping.put(OdpsType.DOUBLE, t -> new DoubleType());
		externalToLogicalTypeMapping.put(OdpsType.DECIMAL, t -> {
			DecimalTypeInfo decimalTypeInfo = (DecimalTypeInfo) t;
			// Precision above 38 is clamped and scale is capped at 38, so the scale never exceeds
			// the precision. Example: DECIMAL(50,10) becomes DECIMAL(38,10), and DECIMAL(50,40)
			// becomes DECIMAL(38,38). The warning is logged on every conversion, not once per
			// type.
			if (decimalTypeInfo.getPrecision() > DecimalType.MAX_PRECISION) {
				LOG.warn("Flink only support decimal precision up to 38, got ODPS type " +
								"DECIMAL({},{}), which will be downcast to Flink type DECIMAL({},{}), " +
								"data exceeding this precision will be read as NULL.",
						decimalTypeInfo.getPrecision(),
						decimalTypeInfo.getScale(),
						DecimalType.MAX_PRECISION,
						Math.min(decimalTypeInfo.getScale(), DecimalType.MAX_PRECISION)
				);

				return new DecimalType(DecimalType.MAX_PRECISION, Math.min(decimalTypeInfo.getScale(), DecimalType.MAX_PRECISION));
			} else {
				return new DecimalType(decimalTypeInfo.getPrecision(), decimalTypeInfo.getScale());
			}
		});
		externalToLogicalTypeMapping.put(OdpsType.CHAR, t -> {
			CharTypeInfo charTypeInfo = (CharTypeInfo) t;
			return new CharType(charTypeInfo.getLength());
		});
		// ODPS VARCHAR keeps its length, while STRING below becomes the unbounded STRING_TYPE.
		externalToLogicalTypeMapping.put(OdpsType.VARCHAR, t -> {
			VarcharTypeInfo varcharTypeInfo = (VarcharTypeInfo) t;
			return new VarCharType(varcharTypeInfo.getLength());
		});
		externalToLogicalTypeMapping.put(OdpsType.STRING, t -> VarCharType.STRING_TYPE);

		// binary
		externalToLogicalTypeMapping.put(OdpsType.BINARY, t -> new VarBinaryType(8 * 1024 * 1024));

		// date and timestamps
		externalToLogicalTypeMapping.put(OdpsType.DATE, t -> new DateType());
		// DATETIME and TIMESTAMP come back at precisions 3 and 9, matching the thresholds of the
		// forward mapping. So TIMESTAMP(3) and TIMESTAMP(9) round-trip unchanged, while
		// TIMESTAMP(6) goes out as ODPS TIMESTAMP and returns as TIMESTAMP(9).
		externalToLogicalTypeMapping.put(OdpsType.DATETIME, t -> new TimestampType(3));
		externalToLogicalTypeMapping.put(OdpsType.TIMESTAMP, t -> new TimestampType(9));

		// day time interval
		externalToLogicalTypeMapping.put(OdpsType.INTERVAL_DAY_TIME, t -> new DayTimeIntervalType(DayTimeIntervalType.DayTimeResolution.DAY_TO_SECOND, 6, 9));
		// year month interval
		externalToLogicalTypeMapping.put(OdpsType.INTERVAL_YEAR_MONTH, t -> new YearMonthIntervalType(YearMonthIntervalType.YearMonthResolution.YEAR_TO_MONTH, 4));

		// complex types
		externalToLogicalTypeMapping.put(OdpsType.ARRAY, t -> {
			ArrayTypeInfo arrayTypeInfo = (ArrayTypeInfo) t;
			return new ArrayType(odpsTypeInfoToLogicalType(arrayTypeInfo.getElementTypeInfo()));
		});
		externalToLogicalTypeMapping.put(OdpsType.MAP, t -> {
			MapTypeInfo mapTypeInfo = (MapTypeInfo) t;
			return new MapType(
					odpsTypeInfoToLogicalType(mapTypeInfo.getKeyTypeInfo()),
					odpsTypeInfoToLogicalType(mapTypeInfo.getValueTypeInfo())
			);
		});
		externalToLogicalTypeMapping.put(OdpsType.STRUCT, t -> {
			StructTypeInfo structTypeInfo = (StructTypeInfo) t;
			List<RowType.RowField> fields = new ArrayList<>();

			// Names and field types are paired by index, so both lists from StructTypeInfo must
			// have getFieldCount entries in the same order. A struct with no fields gives a
			// RowType with no fields.
			for (int i = 0; i < structTypeInfo.getFieldCount(); i++) {
				fields.add(new RowType.RowField(
						structTypeInfo.getFieldNames().get(i),
						odpsTypeInfoToLogicalType(structTypeInfo.getFieldTypeInfos().get(i))
				));
			}

			return new RowType(fields);
		});

		// mark JSON as STRING
		externalToLogicalTypeMapping.put(OdpsType.JSON, t -> VarCharType.STRING_TYPE);

		// UNKNOWN has its own entry so that the error message names the ODPS type via getTypeName.
		// A kind with no entry at all fails earlier, in odpsTypeInfoToLogicalType, with only the
		// enum name.
		externalToLogicalTypeMapping.put(OdpsType.UNKNOWN, t -> {
			throw new UnsupportedOperationException(
					String.format("ODPS %s type is not supported", t.getTypeName())
			);
		});
	}

	/**
	 * Convert Flink internal data type to ODPS type, which is {@link TypeInfo}.
	 *
	 * @param logicalType Flink's logical type
	 * @return {@link TypeInfo}
	 */
	public static TypeInfo logicalTypeToOdpsTypeInfo(LogicalType logicalType) {
		// Only the type root is consulted, so the nullability of logicalType has no effect on the
		// result. Entries for nested types re-enter this method for each child.
		LogicalTypeRoot logicalTypeRoot = logicalType.getTypeRoot();
		// Roots without an entry, such as TIMESTAMP_WITH_LOCAL_TIME_ZONE, are rejected here with
		// an UnsupportedOperationException.
		if (!internalToOdpsTypeMapping.containsKey(logicalTypeRoot)) {
			throw new UnsupportedOperationException(
					String.format(
							"Unsupported LogicalTypeRoot %s in ODPS",
							logicalTypeRoot.name()
					)
			);
		} else {
			return internalToOdpsTypeMapping.get(logicalTypeRoot).apply(logicalType);
		}
	}

	/**
	 * Convert ODPS type to Flink's internal data type
	 *
	 * @param typeInfo odps' {@link TypeInfo}
	 * @return Flink's logical type
	 */
	public static LogicalType odpsTypeInfoToLogicalType(TypeInfo typeInfo) {
		// Lookup is by OdpsType kind only; the entry function then reads any parameters from the
		// full typeInfo.
		OdpsType odpsType = typeInfo.getOdpsType();
		if (!externalToLogicalTypeMapping.containsKey(odpsType)) {
			throw new UnsupportedOperationException(
					String.format(
							"Unsupported ODPS type %s",
							odpsType.name()
					)
			);
		} else {
			return externalToLogicalTypeMapping.get(odpsType).apply(typeInfo);
		}
	}

}
