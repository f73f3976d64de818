/*
 * Converts values between Flink rows and ODPS records. Both toExternal methods write every
 * non-partition field into a Record through per-column OdpsDataConverter objects, and toInternal
 * fills a reused GenericRowData from a Record plus partition values while summing sizes reported
 * by the converters. A separate private path, convertField, coerces a Java value to the Java form
 * of an ODPS TypeInfo, recursing through arrays, maps and structs. The only shared state is the
 * static number format used when floats become strings.
 */
package com.alibaba.ververica.connectors.odps.util;

import com.alibaba.ververica.connectors.odps.schema.ODPSColumn;
import com.alibaba.ververica.connectors.odps.schema.ODPSTableSchema;
import com.alibaba.ververica.connectors.odps.type.OdpsDataConverter;
import com.aliyun.odps.PartitionSpec;
import com.aliyun.odps.data.ArrayRecord;
import com.aliyun.odps.data.Binary;
import com.aliyun.odps.data.JsonValue;
import com.aliyun.odps.data.Record;
import com.aliyun.odps.data.SimpleJsonValue;
import com.aliyun.odps.data.SimpleStruct;
import com.aliyun.odps.data.Struct;
import com.aliyun.odps.data.Varchar;
import com.aliyun.odps.type.ArrayTypeInfo;
import com.aliyun.odps.type.MapTypeInfo;
import com.aliyun.odps.type.StructTypeInfo;
import com.aliyun.odps.type.TypeInfo;

import java.sql.Timestamp;
import java.text.NumberFormat;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.flink.api.java.tuple.Tuple2;
import org.apache.flink.table.data.GenericRowData;
import org.apache.flink.table.data.RowData;
import org.apache.flink.types.Row;
import org.apache.flink.util.Preconditions;

/**
 * Methods for converting field value of odps table arbitrarily.
 */
public class ODPSRecordConverter {

	/**
	 * Shared formatter for floats turned into STRING or VARCHAR: no grouping separators, at least
	 * one integer digit and one to six fraction digits, so 0.5 gives "0.5", 3 gives "3.0" and
	 * 1.23456789 gives "1.234568"; the decimal separator follows the default locale.
	 */
	private static NumberFormat nf = NumberFormat.getInstance();

	static {
		nf.setGroupingUsed(false);
		nf.setMinimumIntegerDigits(1);
		nf.setMinimumFractionDigits(1);
		nf.setMaximumFractionDigits(6);
	}


	/**
	 * Nulls stay null at every nesting level, primitive types go through the to* coercions below,
	 * and complex types recurse with the nested TypeInfo; types without a case are returned
	 * unchanged.
	 */
	private static Object convertField(Object field, TypeInfo typeInfo) {
		if (null == field) {
			return null;
		}
		switch (typeInfo.getOdpsType()) {
			//primitive object
			case BIGINT:
				return toLong(field);
			case INT:
				return toInt(field);
			case SMALLINT:
				return toShort(field);
			case TINYINT:
				return toByte(field);
			case DOUBLE:
				return toDouble(field);
			case FLOAT:
				return toFloat(field);
			case BOOLEAN:
				return toBoolean(field);
			case STRING:
				return toString(field);
			case VARCHAR:
				return toVarchar(field);
			case DATETIME:
			case TIMESTAMP:
				// Only a LocalDateTime is accepted; any other object fails the cast with
				// ClassCastException.
				return Timestamp.valueOf((LocalDateTime) field);
			case BINARY:
				if (field instanceof byte[]) {
					return new Binary((byte[]) field);
				} else {
					throw new RuntimeException("byte[] is expected, but get `" + field + "`.");
				}
			// odps complex object
			case ARRAY:
				return toArray(field, (ArrayTypeInfo) typeInfo);
			case MAP:
				return toMap(field, (MapTypeInfo) typeInfo);
			case STRUCT:
				return toStruct(field, (StructTypeInfo) typeInfo);
			case JSON:
				return toJson(field);

			default:
				return field;
		}

	}

	/**
	 * The integer helpers share one rule: narrower integers and Character widen, Boolean becomes 1
	 * or 0, and any type that could lose value throws ClassCastException; the final branch unboxes
	 * as the target's wrapper, so an unlisted type such as String also ends in ClassCastException.
	 */
	private static long toLong(Object field) {
		if (field instanceof Byte) {
			return (byte) field;
		} else if (field instanceof Short) {
			return (short) field;
		} else if (field instanceof Integer) {
			return (int) field;
		} else if (field instanceof Long) {
			return (long) field;
		} else if (field instanceof Float) {
			throw new ClassCastException("Float value: " + field + " can not be cast to Long");
		} else if (field instanceof Double) {
			throw new ClassCastException("Double value: " + field + " can not be cast to Long");
		} else if (field instanceof Boolean) {
			return ((Boolean) field) ? 1L : 0L;
		} else if (field instanceof Character) {
			return (char) field;
		} else {
			return (long) field;
		}
	}

	private static int toInt(Object field) {

		if (field instanceof Byte) {
			return (byte) field;
		} else if (field instanceof Short) {
			return (short) field;
		} else if (field instanceof Integer) {
			return (int) field;
		} else if (field instanceof Long) {
			throw new ClassCastException("Long value: " + field + " can not be cast to Integer");

		} else if (field instanceof Float) {
			throw new ClassCastException("Float value: " + field + " can not be cast to Integer");
		} else if (field instanceof Double) {
			throw new ClassCastException("Double value: " + field + " can not be cast to Integer");
		} else if (field instanceof Boolean) {
			return ((Boolean) field) ? 1 : 0;
		} else if (field instanceof Character) {
			return (char) field;
		} else {
			return (int) field;
		}
	}

	/**
	 * Only Byte and Short are accepted as numbers; a Character above 32767 wraps negative, so char
	 * 65535 becomes -1.
	 */
	private static short toShort(Object field) {

		if (field instanceof Byte) {
			return (byte) field;
		} else if (field instanceof Short) {
			return (short) field;
		} else if (field instanceof Integer) {
			throw new ClassCastException("Integer value: " + field + " can not be cast to Short");
		} else if (field instanceof Long) {
			throw new ClassCastException("Long value: " + field + " can not be cast to Short");

		} else if (field instanceof Float) {
			throw new ClassCastException("Float value: " + field + " can not be cast to Short");
		} else if (field instanceof Double) {
			throw new ClassCastException("Double value: " + field + " can not be cast to Short");
		} else if (field instanceof Boolean) {
			return (short) (((Boolean) field) ? 1 : 0);
		} else if (field instanceof Character) {
			return (short) (char) field;
		} else {
			return (short) field;
		}
	}

	/**
	 * Only Byte is accepted as a number; a Character keeps just its low 8 bits, so char 200
	 * becomes -56.
	 */
	private static byte toByte(Object field) {

		if (field instanceof Byte) {
			return (byte) field;
		} else if (field instanceof Short) {
			throw new ClassCastException("Short value: " + field + " can not be cast to Byte");
		} else if (field instanceof Integer) {
			throw new ClassCastException("Integer value: " + field + " can not be cast to Byte");
		} else if (field instanceof Long) {
			throw new ClassCastException("Long value: " + field + " can not be cast to Byte");

		} else if (field instanceof Float) {
			throw new ClassCastException("Float value: " + field + " can not be cast to Byte");
		} else if (field instanceof Double) {
			throw new ClassCastException("Double value: " + field + " can not be cast to Byte");
		} else if (field instanceof Boolean) {
			return (byte) (((Boolean) field) ? 1 : 0);
		} else if (field instanceof Character) {
			return (byte) (char) field;
		} else {
			return (byte) field;
		}
	}

	private static double toDouble(Object field) {

		if (field instanceof Byte) {
			return (byte) field;
		} else if (field instanceof Short) {
			return (short) field;
		} else if (field instanceof Integer) {
			return (int) field;
		} else if (field instanceof Long) {
			return (long) field;

		} else if (field instanceof Float) {
			return (float) field;
		} else if (field instanceof Double) {
			return (double) field;
		} else if (field instanceof Boolean) {
			return ((Boolean) field) ? 1D : 0D;
		} else if (field instanceof Character) {
			return (char) field;
		} else {
			return (double) field;
		}
	}

	/**
	 * Double is the only numeric type refused; Long is accepted by implicit widening.
	 */
	private static float toFloat(Object field) {

		if (field instanceof Byte) {
			return (byte) field;
		} else if (field instanceof Short) {
			return (short) field;
		} else if (field instanceof Integer) {
			return (int) field;
		} else if (field instanceof Long) {
			return (long) field;

		} else if (field instanceof Float) {
			return (float) field;
		} else if (field instanceof Double) {
			throw new ClassCastException("Double value: " + field + " can not be cast to Float");
		} else if (field instanceof Boolean) {
			return ((Boolean) field) ? 1F : 0F;
		} else if (field instanceof Character) {
			return (char) field;
		} else {
			return (float) field;
		}
	}

	/**
	 * Any nonzero number or character is true; NaN compares unequal to zero, so a NaN Float or
	 * Double gives true.
	 */
	private static boolean toBoolean(Object field) {
		if (field instanceof Byte) {
			return (byte) field != 0;
		} else if (field instanceof Short) {
			return (short) field != 0;
		} else if (field instanceof Integer) {
			return (int) field != 0;
		} else if (field instanceof Long) {
			return (long) field != 0;
		} else if (field instanceof Float) {
			return (float) field != 0F;
		} else if (field instanceof Double) {
			return (double) field != 0D;
		} else if (field instanceof Boolean) {
			return (boolean) field;
		} else if (field instanceof Character) {
			return (char) field != 0;
		} else {
			return (boolean) field;
		}

	}

	private static Varchar toVarchar(Object field) {
		return new Varchar(toString(field));
	}

	/**
	 * Only Float or Double set d; for other types d stays 0, fails the range test and toString()
	 * is used. Values in [1e-6, 1e21) go through nf, so 1e7 gives "10000000.0" instead of "1.0E7";
	 * negatives, zero and values outside the range keep Java's form, e.g. -2.5 gives "-2.5".
	 */
	private static String toString(Object field) {
		double d = 0;
		if (field instanceof Float) {
			d = (float) field;
		} else if (field instanceof Double) {
			d = (double) field;
		}
		if (d >= 1e-6 && d < 1e21) {
			return nf.format(d);
		}
		return field.toString();

	}


	private static JsonValue toJson(Object field) {
		return (new SimpleJsonValue(field.toString()));
	}

	private static List<Object> toArray(Object field, ArrayTypeInfo typeInfo) {
		TypeInfo elementTypeInfo = typeInfo.getElementTypeInfo();
		// The value must already be an Object[]; a primitive array such as int[] fails this cast.
		Object[] array = (Object[]) field;
		List<Object> list = new ArrayList<>(array.length);
		for (Object o : array) {
			list.add(convertField(o, elementTypeInfo));
		}
		return list;
	}

	private static Map<Object, Object> toMap(Object field, MapTypeInfo typeInfo) {
		TypeInfo keyTypeInfo = typeInfo.getKeyTypeInfo();
		TypeInfo valueTypeInfo = typeInfo.getValueTypeInfo();
		// Keys are converted too, so two keys that coerce to equal values collapse into one entry,
		// the later one in iteration order winning.
		Map<Object, Object> original = (Map<Object, Object>) field;
		Map<Object, Object> result = new HashMap<>(original.size());
		for (Map.Entry<Object, Object> e : original.entrySet()) {
			result.put(convertField(e.getKey(), keyTypeInfo), convertField(e.getValue(), valueTypeInfo));
		}
		return result;
	}

	private static Struct toStruct(Object field, StructTypeInfo typeInfo) {
		int fieldCount = typeInfo.getFieldCount();
		Row row = (Row) field;
		// Struct fields are matched by position, so the Row must have exactly as many fields as
		// the struct type, or checkState throws IllegalStateException.
		Preconditions.checkState(row.getArity() == fieldCount);
		List<Object> values = new ArrayList<>(fieldCount);
		List<TypeInfo> fieldTypeInfos = typeInfo.getFieldTypeInfos();
		for (int i = 0; i < fieldCount; i++) {
			values.add(convertField(row.getField(i), fieldTypeInfos.get(i)));
		}
		return new SimpleStruct(typeInfo, values);
	}

	/**
	 * Write the non-partition fields of a Row into an ODPS record.
	 */
	public static Record toExternal(Row row, Record record, String[] fieldNames, ODPSTableSchema odpsTableSchema, OdpsDataConverter[] columnDataConverters) {
		// Index i addresses the row, fieldNames and columnDataConverters alike, so both arrays
		// must follow the row's field order and be at least as long as its arity. Partition
		// columns are not written to the record.
		for (int i = 0; i < row.getArity(); i++) {
			if (!odpsTableSchema.isPartitionColumn(fieldNames[i])) {
				Object field = columnDataConverters[i].externalToOdps(row.getField(i));
				// If the record rejects the name with IllegalArgumentException it is retried in
				// lower case, matching the lower-case names toExternalSchema creates; a second
				// failure propagates.
				try {
					record.set(fieldNames[i], field);
				} catch (IllegalArgumentException e) {
					record.set(fieldNames[i].toLowerCase(), field);
				}
			}
		}
		return record;
	}

	/**
	 * Write the non-partition fields of Flink internal data into an ODPS record.
	 */
	public static Record toExternal(RowData row, Record record, String[] fieldNames, ODPSTableSchema odpsTableSchema, OdpsDataConverter[] columnDataConverters) {
		// Same walk as the Row overload, but the converter reads position i straight from the
		// internal RowData.
		for (int i = 0; i < row.getArity(); i++) {
			if (!odpsTableSchema.isPartitionColumn(fieldNames[i])) {
				Object field = columnDataConverters[i].internalToOdps(row, i);
				try {
					record.set(fieldNames[i], field);
				} catch (IllegalArgumentException e) {
					record.set(fieldNames[i].toLowerCase(), field);
				}
			}
		}
		return record;
	}

	/**
	 * Fills reuse in selectedCols order, with converters aligned to selectedCols; the same reuse
	 * object is returned each call, so a caller keeping a row must copy it before the next call.
	 */
	public static Tuple2<RowData, Long> toInternal(Record record, PartitionSpec spec, ODPSColumn[] selectedCols, GenericRowData reuse, OdpsDataConverter<?, ?, ?>[] converters) {
		int fieldLen = selectedCols.length;
		long rowSize = 0;
		int partitionColumnCount = 0;
		for (int idx = 0; idx < fieldLen; idx++) {
			ODPSColumn column = selectedCols[idx];
			String columnName = column.getName();
			Tuple2<?, Long> field;
			if (column.isPartition()) {
				// Partition values come from the spec by column name, parsed to the column's type
				// by its converter.
				field = converters[idx].parsePartitionColumn(spec.get(columnName));
				partitionColumnCount++;
			} else {
				// The record holds only non-partition columns, so partition columns seen so far
				// are subtracted: for selected [a, dt, b] with dt a partition, a reads record slot
				// 0 and b slot 1. The record must be an ArrayRecord or the cast fails.
				field = converters[idx].toFlinkInternal((ArrayRecord) record, idx - partitionColumnCount);
			}
			reuse.setField(idx, field.f0);
			rowSize += field.f1;
		}
		return Tuple2.of(reuse, rowSize);
	}
}
