/*
 * Converts column values between three forms: ODPS record values, Flink internal table data, and
 * Flink external Java objects. On the read side it also reports an estimated byte size for each
 * value. The static factory walks an ODPS type description together with the matching Flink
 * logical type and builds one converter per type, recursing into element, key, value and field
 * converters for arrays, maps and structs, so a nested column gets a tree of converters shaped
 * like its type. Reads go through toFlinkInternal or toFlinkExternal, either directly or through
 * the ArrayRecord overloads that fetch a column by position or name. Writes go through
 * externalToOdps or internalToOdps. Each converter handles null by returning null, and on the read
 * side it reports a size of 0. The same ZoneId is passed down the whole tree and is used only by
 * the DATETIME and TIMESTAMP converters.
 */
package com.alibaba.ververica.connectors.odps.type;

import com.aliyun.odps.data.ArrayRecord;
import com.aliyun.odps.data.Binary;
import com.aliyun.odps.data.Char;
import com.aliyun.odps.data.IntervalDayTime;
import com.aliyun.odps.data.IntervalYearMonth;
import com.aliyun.odps.data.SimpleStruct;
import com.aliyun.odps.data.Struct;
import com.aliyun.odps.data.Varchar;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.Period;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.flink.api.java.tuple.Tuple2;
import org.apache.flink.table.data.ArrayData;
import org.apache.flink.table.data.DecimalData;
import org.apache.flink.table.data.GenericArrayData;
import org.apache.flink.table.data.GenericMapData;
import org.apache.flink.table.data.GenericRowData;
import org.apache.flink.table.data.MapData;
import org.apache.flink.table.data.RowData;
import org.apache.flink.table.data.StringData;
import org.apache.flink.table.data.TimestampData;
import org.apache.flink.table.data.binary.BinaryStringData;
import org.apache.flink.table.types.logical.ArrayType;
import org.apache.flink.table.types.logical.DecimalType;
import org.apache.flink.table.types.logical.LogicalType;
import org.apache.flink.table.types.logical.MapType;
import org.apache.flink.table.types.logical.RowType;
import org.apache.flink.table.types.logical.TimestampType;
import org.apache.flink.table.types.logical.YearMonthIntervalType;
import org.apache.flink.table.utils.DateTimeUtils;
import org.apache.flink.types.Row;
import org.apache.flink.util.Preconditions;

/**
 * 类型转换器接口
 *
 * @param <I> Flink 内部格式
 * @param <E> Flink 外部格式
 * @param <O> ODPS 外部格式
 */
public interface OdpsDataConverter<I, E, O> extends Serializable {

    /**
     * 将 ODPS 外部格式转为 Flink 内部格式
     */
    Tuple2<I, Long> toFlinkInternal(O data);

    /**
     * Positional read: fetches the raw column object and hands it on under an unchecked, erased
     * cast to O, so a value of an unexpected class fails with ClassCastException inside the
     * concrete converter rather than here. Array, map, struct, string and JSON converters override
     * this to use a typed record accessor instead.
     */
    default Tuple2<I, Long> toFlinkInternal(ArrayRecord record, int index) {
        return toFlinkInternal((O) record.get(index));
    }

    /**
     * 将 ODPS 外部格式转为 Flink 外部格式
     */
    E toFlinkExternal(O data);

    /**
     * 将 ODPS 外部格式转为 Flink 外部格式
     */
    default E toFlinkExternal(ArrayRecord record, String colName) {
        // By-name counterpart of the positional read. It uses the same unchecked cast, and the
        // result is the Flink external object rather than internal data plus size.
        return toFlinkExternal((O) record.get(colName));
    }

    /**
     * 将 Flink 外部格式转为 ODPS 外部格式
     */
    O externalToOdps(E data);

    /**
     * 将 Flink 内部格式转为 ODPS 外部格式
     */
    O internalToOdps(RowData data, int index);

    /**
     * 将 Flink 内部格式转为 ODPS 外部格式
     */
    O internalToOdps(I data);

    /**
     * 将分区列的字符串值解析为 Flink 内部格式
     */
    default Tuple2<I, Long> parsePartitionColumn(String data) {
        // Only converters that override this can back a partition column: boolean, the four
        // integer widths, float, double, string, char and varchar. Every other type, such as
        // decimal, date or any nested type, throws here.
        throw new UnsupportedOperationException("Unsupported partition column type");
    }

    /**
     * The logicalType must be the Flink type that corresponds to typeInfo, because the DECIMAL,
     * INTERVAL_YEAR_MONTH, DATETIME, TIMESTAMP, ARRAY, MAP and STRUCT branches cast it. A
     * mismatched pair fails with ClassCastException while the converter is being built, not while
     * data is converted.
     */
    static OdpsDataConverter<?, ?, ?> createDataConverter(SerializableOdpsTypeInfo typeInfo, LogicalType logicalType, ZoneId zoneId) {
        switch (typeInfo.toTypeInfo().getOdpsType()) {
            case BOOLEAN:
                return new BooleanConverter();
            case TINYINT:
                return new TinyIntConverter();
            case SMALLINT:
                return new SmallIntConverter();
            case INT:
                return new IntConverter();
            case BIGINT:
                return new BigIntConverter();
            case FLOAT:
                return new FloatConverter();
            case DOUBLE:
                return new DoubleConverter();
            // Precision and scale come from the Flink type, not the ODPS type info. They drive
            // both rounding on read and decoding from RowData on write.
            case DECIMAL: {
                DecimalType decimalType = (DecimalType) logicalType;
                return new DecimalConverter(decimalType.getPrecision(), decimalType.getScale());
            }
            // The resolution is kept so that writes at YEAR resolution can drop any leftover
            // months.
            case INTERVAL_YEAR_MONTH: {
                YearMonthIntervalType yearMonthIntervalType = (YearMonthIntervalType) logicalType;
                return new IntervalYearMonthConverter(yearMonthIntervalType.getResolution());
            }
            case INTERVAL_DAY_TIME:
                return new IntervalDayTimeConverter();
            case STRING:
                return new StringConverter();
            case CHAR:
                // CHAR and VARCHAR keep their declared length from the ODPS type info. The
                // typeInfo must be the matching subclass, or the cast throws.
                return new CharConverter((SerializableOdpsTypeInfo.CharTypeInfo) typeInfo);
            case VARCHAR:
                return new VarcharConverter((SerializableOdpsTypeInfo.VarcharTypeInfo) typeInfo);
            case BINARY:
                return new BinaryConverter();
            case DATE:
                return new DateConverter();
            // The precision is needed later to read the timestamp back out of RowData, where
            // storage differs by precision.
            case DATETIME: {
                TimestampType datetimeType = (TimestampType) logicalType;
                return new DateTimeConverter(datetimeType.getPrecision(), zoneId);
            }
            case TIMESTAMP: {
                TimestampType timestampType = (TimestampType) logicalType;
                return new TimestampConverter(timestampType.getPrecision(), zoneId);
            }
            // Builds the element converter first, with the same zone, so the array converter can
            // delegate to it per element.
            case ARRAY: {
                ArrayType arrayType = (ArrayType) logicalType;
                return new ArrayConverter<>(
                        arrayType.getElementType(),
                        createDataConverter(((SerializableOdpsTypeInfo.ArrayTypeInfo) typeInfo).getElementTypeInfo(), arrayType.getElementType(), zoneId));
            }
            // Key and value converters are built independently. The map can take its fast path
            // only if both of them turn out to be identity converters.
            case MAP: {
                MapType mapType = (MapType) logicalType;
                SerializableOdpsTypeInfo.MapTypeInfo mapTypeInfo = (SerializableOdpsTypeInfo.MapTypeInfo) typeInfo;
                return new MapConverter<>(
                        mapType.getKeyType(),
                        mapType.getValueType(),
                        createDataConverter(mapTypeInfo.getKeyTypeInfo(), mapType.getKeyType(), zoneId),
                        createDataConverter(mapTypeInfo.getValueTypeInfo(), mapType.getValueType(), zoneId));
            }
            case STRUCT: {
                RowType rowType = (RowType) logicalType;
                SerializableOdpsTypeInfo.StructTypeInfo structTypeInfo = (SerializableOdpsTypeInfo.StructTypeInfo) typeInfo;

                // Fields are paired strictly by position, not by name, so the two types must have
                // the same field count. Otherwise this throws IllegalStateException before any
                // field converter is built.
                Preconditions.checkState(rowType.getFieldCount() == structTypeInfo.getFieldCount());

                // A raw element type is used because each field converter has its own type
                // parameters.
                List<OdpsDataConverter> fieldConverters = new ArrayList<>(rowType.getFieldCount());
                List<LogicalType> fieldTypes = new ArrayList<>(rowType.getFieldCount());
                for (int i = 0; i < rowType.getFieldCount(); ++i) {
                    fieldConverters.add(createDataConverter(structTypeInfo.getFieldTypeInfos().get(i), rowType.getTypeAt(i), zoneId));
                    fieldTypes.add(rowType.getTypeAt(i));
                }
                return new StructConverter(fieldTypes, structTypeInfo, fieldConverters);
            }
            case JSON:
                return new JsonConverter();
            // Any ODPS type not listed above, for example VOID, is rejected when the converter is
            // built.
            default:
                throw new UnsupportedOperationException("Unsupported type " + typeInfo.toTypeInfo().getTypeName());
        }
    }

    // --------------------------------------------------------------------------------------------

    /**
     * 相同类型的转换器，不用进行转换
     */
    abstract class IdentityConverter<T> implements OdpsDataConverter<T, T, T> {

        /**
         * Base for types whose ODPS value, Flink internal value and Flink external value are the
         * same Java object. Every direction returns the input unchanged, and on read only the size
         * has to be computed.
         */
        @Override
        public Tuple2<T, Long> toFlinkInternal(T data) {
            return Tuple2.of(data, dataSize(data));
        }

        @Override
        public T toFlinkExternal(T data) {
            return data;
        }

        @Override
        public T externalToOdps(T data) {
            return data;
        }

        @Override
        public T internalToOdps(T data) {
            return data;
        }

        /**
         * Size contract: 0 for null and a fixed width otherwise. ArrayConverter and MapConverter
         * call this directly to sum element sizes without running toFlinkInternal per element, and
         * they detect that shortcut with an instanceof check on this class.
         */
        abstract long dataSize(T data);
    }

    // Identity
    class BooleanConverter extends IdentityConverter<Boolean> {

        /**
         * A boolean is counted as one byte.
         */
        @Override
        public long dataSize(Boolean data) {
            return data == null ? 0 : 1;
        }

        @Override
        public Boolean internalToOdps(RowData data, int index) {
            // Null is checked first because the primitive getter cannot represent a missing value.
            return data.isNullAt(index) ? null : data.getBoolean(index);
        }

        @Override
        public Tuple2<Boolean, Long> parsePartitionColumn(String data) {
            // Boolean.parseBoolean never throws: only "true", in any letter case, gives true, and
            // any other text, such as "1" or "yes", gives false.
            return Tuple2.of(data == null ? null : Boolean.parseBoolean(data), data == null ? 0L : 1L);
        }
    }

    class TinyIntConverter extends IdentityConverter<Byte> {

        @Override
        public long dataSize(Byte data) {
            // A tinyint is counted as one byte.
            return data == null ? 0 : 1;
        }

        @Override
        public Byte internalToOdps(RowData data, int index) {
            return data.isNullAt(index) ? null : data.getByte(index);
        }

        @Override
        public Tuple2<Byte, Long> parsePartitionColumn(String data) {
            // Byte.parseByte throws NumberFormatException for non-numeric or out-of-range text,
            // for example "200", which exceeds 127.
            return Tuple2.of(data == null ? null : Byte.parseByte(data), data == null ? 0L : 1L);
        }
    }

    class SmallIntConverter extends IdentityConverter<Short> {

        @Override
        public long dataSize(Short data) {
            // A smallint is counted as two bytes.
            return data == null ? 0 : 2;
        }

        @Override
        public Short internalToOdps(RowData data, int index) {
            return data.isNullAt(index) ? null : data.getShort(index);
        }

        @Override
        public Tuple2<Short, Long> parsePartitionColumn(String data) {
            // Short.parseShort throws NumberFormatException outside -32768 to 32767.
            return Tuple2.of(data == null ? null : Short.parseShort(data), data == null ? 0L : 2L);
        }
    }

    class IntConverter extends IdentityConverter<Integer> {
        @Override
        public long dataSize(Integer data) {
            // An int is counted as four bytes.
            return data == null ? 0 : 4;
        }

        @Override
        public Integer internalToOdps(RowData data, int index) {
            return data.isNullAt(index) ? null : data.getInt(index);
        }

        @Override
        public Tuple2<Integer, Long> parsePartitionColumn(String data) {
            // Integer.parseInt accepts an optional sign and decimal digits only, so "1e3" or " 5"
            // with a leading space throws NumberFormatException.
            return Tuple2.of(data == null ? null : Integer.parseInt(data), data == null ? 0L : 4L);
        }
    }

    class BigIntConverter extends IdentityConverter<Long> {

        @Override
        public long dataSize(Long data) {
            // A bigint is counted as eight bytes.
            return data == null ? 0 : 8;
        }

        @Override
        public Long internalToOdps(RowData data, int index) {
            return data.isNullAt(index) ? null : data.getLong(index);
        }

        @Override
        public Tuple2<Long, Long> parsePartitionColumn(String data) {
            // Long.parseLong throws NumberFormatException on overflow or non-integer text such as
            // "1.0".
            return Tuple2.of(data == null ? null : Long.parseLong(data), data == null ? 0L : 8L);
        }
    }

    class FloatConverter extends IdentityConverter<Float> {

        @Override
        public long dataSize(Float data) {
            // A float is counted as four bytes.
            return data == null ? 0 : 4;
        }

        @Override
        public Float internalToOdps(RowData data, int index) {
            return data.isNullAt(index) ? null : data.getFloat(index);
        }

        @Override
        public Tuple2<Float, Long> parsePartitionColumn(String data) {
            // Float.parseFloat also accepts forms such as "NaN", "Infinity" and trailing type
            // suffixes like "1.5f".
            return Tuple2.of(data == null ? null : Float.parseFloat(data), data == null ? 0L : 4L);
        }
    }

    class DoubleConverter extends IdentityConverter<Double> {

        @Override
        public long dataSize(Double data) {
            // A double is counted as eight bytes.
            return data == null ? 0 : 8;
        }

        @Override
        public Double internalToOdps(RowData data, int index) {
            return data.isNullAt(index) ? null : data.getDouble(index);
        }

        @Override
        public Tuple2<Double, Long> parsePartitionColumn(String data) {
            // Double.parseDouble throws NumberFormatException on unparseable text and trims
            // surrounding whitespace first.
            return Tuple2.of(data == null ? null : Double.parseDouble(data), data == null ? 0L : 8L);
        }
    }

    /**
     * Converts between ODPS BigDecimal and Flink DecimalData. The external form and the ODPS form
     * are both BigDecimal and pass through unchanged, and every non-null read is counted as 12
     * bytes.
     */
    class DecimalConverter implements OdpsDataConverter<DecimalData, BigDecimal, BigDecimal> {
        private final int precision;
        private final int scale;

        public DecimalConverter(int precision, int scale) {
            this.precision = precision;
            this.scale = scale;
        }

        @Override
        public Tuple2<DecimalData, Long> toFlinkInternal(BigDecimal data) {
            if (data == null) {
                return Tuple2.of(null, 0L);
            }
            // DecimalData.fromBigDecimal rounds to the target scale and returns null if the result
            // needs more digits than the precision allows. For example, with precision 5 and scale
            // 2, 1234.567 rounds to 1234.57, which needs six digits, so the tuple becomes (null,
            // 12).
            return Tuple2.of(DecimalData.fromBigDecimal(data, precision, scale), 12L);
        }

        @Override
        public BigDecimal toFlinkExternal(BigDecimal data) {
            return data;
        }

        @Override
        public BigDecimal externalToOdps(BigDecimal data) {
            return data;
        }

        @Override
        public BigDecimal internalToOdps(DecimalData data) {
            return data == null ? null : data.toBigDecimal();
        }

        @Override
        public BigDecimal internalToOdps(RowData rowData, int index) {
            // The precision and scale must match how the RowData stored the value, because they
            // choose between the compact and the non-compact decimal encoding.
            return internalToOdps(rowData.isNullAt(index) ? null : rowData.getDecimal(index, precision, scale));
        }
    }

    /**
     * Flink stores a year-month interval internally as a total number of months in an int.
     */
    class IntervalYearMonthConverter implements OdpsDataConverter<Integer, Period, IntervalYearMonth> {
        private final YearMonthIntervalType.YearMonthResolution resolution;

        public IntervalYearMonthConverter(YearMonthIntervalType.YearMonthResolution resolution) {
            this.resolution = resolution;
        }

        @Override
        public Tuple2<Integer, Long> toFlinkInternal(IntervalYearMonth data) {
            if (data == null) {
                return Tuple2.of(null, 0L);
            }
            // One year and three months becomes 15, which is counted as four bytes.
            return Tuple2.of(data.getTotalMonths(), 4L);
        }

        @Override
        public Period toFlinkExternal(IntervalYearMonth data) {
            // The external Period is built from the ODPS years and months parts with zero days.
            return data == null ? null : Period.of(data.getYears(), data.getMonths(), 0);
        }

        @Override
        public IntervalYearMonth externalToOdps(Period data) {
            // Period.toTotalMonths returns a long, and it is narrowed to int here. A Period with
            // days set loses those days, because only years and months count.
            return data == null ? null : new IntervalYearMonth((int) data.toTotalMonths());
        }

        @Override
        public IntervalYearMonth internalToOdps(Integer data) {
            if (data == null) {
                return null;
            }
            // At YEAR resolution the month count is cut to whole years by integer division, which
            // truncates toward zero. For example, 15 becomes 15 / 12 * 12 = 12, and -15 becomes
            // -12.
            if (resolution == YearMonthIntervalType.YearMonthResolution.YEAR) {
                return new IntervalYearMonth(data / 12 * 12);
            } else {
                return new IntervalYearMonth(data);
            }
        }

        @Override
        public IntervalYearMonth internalToOdps(RowData rowData, int index) {
            return internalToOdps(rowData.isNullAt(index) ? null : rowData.getInt(index));
        }
    }

    /**
     * Flink stores a day-time interval internally as milliseconds in a long.
     */
    class IntervalDayTimeConverter implements OdpsDataConverter<Long, Duration, IntervalDayTime> {

        @Override
        public Tuple2<Long, Long> toFlinkInternal(IntervalDayTime data) {
            if (data == null) {
                return Tuple2.of(null, 0L);
            }
            // Whole seconds are scaled to milliseconds and nanos are cut down to milliseconds. For
            // example, 90 seconds plus 500,000,000 nanos gives 90,500 ms, and any sub-millisecond
            // part is dropped.
            return Tuple2.of(data.getTotalSeconds() * 1000L + data.getNanos() / 1000000L, 8L);
        }

        @Override
        public Duration toFlinkExternal(IntervalDayTime data) {
            // The external Duration keeps full nanosecond precision, unlike the internal
            // milliseconds form.
            return data == null ? null : Duration.ofSeconds(data.getTotalSeconds(), data.getNanos());
        }

        @Override
        public IntervalDayTime externalToOdps(Duration data) {
            return data == null ? null : new IntervalDayTime(data.getSeconds(), data.getNano());
        }

        @Override
        public IntervalDayTime internalToOdps(Long data) {
            // This reverses the internal form. For example, 90,500 ms becomes 90 seconds and 500 *
            // 1,000,000 nanos. For negative values Java's % keeps the sign, so -1,500 becomes -1
            // second and -500,000,000 nanos.
            return data == null ? null : new IntervalDayTime(data / 1000, (int) (data % 1000) * 1000000);
        }

        @Override
        public IntervalDayTime internalToOdps(RowData rowData, int index) {
            return internalToOdps(rowData.isNullAt(index) ? null : rowData.getLong(index));
        }
    }

    /**
     * For a plain String the reported size is the number of UTF-16 chars, while for raw byte[] it
     * is the byte count. The two measures differ for non-ASCII text.
     */
    class StringConverter implements OdpsDataConverter<StringData, String, String> {

        @Override
        public Tuple2<StringData, Long> toFlinkInternal(String data) {
            if (data == null) {
                return Tuple2.of(null, 0L);
            }
            return Tuple2.of(BinaryStringData.fromString(data), (long) data.length());
        }

        @Override
        public Tuple2<StringData, Long> toFlinkInternal(ArrayRecord record, int index) {
            // The raw column object may arrive either as byte[] or as String, so both are accepted
            // here instead of relying on the cast in the default method.
            Object field = record.get(index);
            if (field == null) {
                return Tuple2.of(null, 0L);
            }
            if (field instanceof byte[]) {
                // The bytes are wrapped directly, with no decoding step, and BinaryStringData
                // treats them as UTF-8.
                byte[] bytes = (byte[]) field;
                return Tuple2.of(BinaryStringData.fromBytes(bytes), (long) bytes.length);
            } else if (field instanceof String) {
                String str = (String) field;
                return Tuple2.of(BinaryStringData.fromString(str), (long) str.length());
            }
            // Any other object class in a STRING column is rejected with its value in the message.
            throw new IllegalArgumentException("Unexpected data for STRING field: " + field);
        }

        @Override
        public String toFlinkExternal(String data) {
            return data;
        }

        @Override
        public String toFlinkExternal(ArrayRecord record, String colName) {
            // Uses the record's own string accessor instead of casting the raw value as the
            // default by-name read would.
            return record.getString(colName);
        }

        @Override
        public String externalToOdps(String data) {
            return data;
        }

        @Override
        public String internalToOdps(StringData data) {
            // StringData.toString decodes the internal UTF-8 bytes back into a Java String.
            return data == null ? null : data.toString();
        }

        @Override
        public String internalToOdps(RowData rowData, int index) {
            return internalToOdps(rowData.isNullAt(index) ? null : rowData.getString(index));
        }

        @Override
        public Tuple2<StringData, Long> parsePartitionColumn(String data) {
            return Tuple2.of(data == null ? null : BinaryStringData.fromString(data), data == null ? 0L : (long) data.length());
        }
    }

    /**
     * Converts between ODPS fixed-length Char values and Flink strings, and attaches the declared
     * length from the ODPS type info whenever a Char is built.
     */
    class CharConverter implements OdpsDataConverter<StringData, String, Char> {
        private final SerializableOdpsTypeInfo.CharTypeInfo charTypeInfo;

        public CharConverter(SerializableOdpsTypeInfo.CharTypeInfo charTypeInfo) {
            this.charTypeInfo = charTypeInfo;
        }

        @Override
        public Tuple2<StringData, Long> toFlinkInternal(Char data) {
            if (data == null) {
                return Tuple2.of(null, 0L);
            }
            String value = data.getValue();
            // The size is the length of the stored value in chars.
            return Tuple2.of(BinaryStringData.fromString(value), (long) value.length());
        }

        @Override
        public String toFlinkExternal(Char data) {
            return data == null ? null : data.getValue();
        }

        @Override
        public Char externalToOdps(String data) {
            // Each Char written to ODPS carries the column's declared length, not the length of
            // the text.
            return data == null ? null : new Char(data, charTypeInfo.getLength());
        }

        @Override
        public Char internalToOdps(StringData data) {
            return data == null ? null : new Char(data.toString(), charTypeInfo.getLength());
        }

        @Override
        public Char internalToOdps(RowData rowData, int index) {
            return internalToOdps(rowData.isNullAt(index) ? null : rowData.getString(index));
        }

        @Override
        public Tuple2<StringData, Long> parsePartitionColumn(String data) {
            return Tuple2.of(data == null ? null : BinaryStringData.fromString(data), data == null ? 0L : (long) data.length());
        }
    }

    /**
     * The same scheme as CharConverter, but for ODPS Varchar, whose declared maximum length comes
     * from the type info.
     */
    class VarcharConverter implements OdpsDataConverter<StringData, String, Varchar> {
        private final SerializableOdpsTypeInfo.VarcharTypeInfo varcharTypeInfo;

        public VarcharConverter(SerializableOdpsTypeInfo.VarcharTypeInfo varcharTypeInfo) {
            this.varcharTypeInfo = varcharTypeInfo;
        }

        @Override
        public Tuple2<StringData, Long> toFlinkInternal(Varchar data) {
            if (data == null) {
                return Tuple2.of(null, 0L);
            }
            String value = data.getValue();
            return Tuple2.of(BinaryStringData.fromString(value), (long) value.length());
        }

        @Override
        public String toFlinkExternal(Varchar data) {
            return data == null ? null : data.getValue();
        }

        @Override
        public Varchar externalToOdps(String data) {
            // Each Varchar written to ODPS carries the declared maximum length from the column
            // type.
            return data == null ? null : new Varchar(data, varcharTypeInfo.getLength());
        }

        @Override
        public Varchar internalToOdps(StringData data) {
            return data == null ? null : new Varchar(data.toString(), varcharTypeInfo.getLength());
        }

        @Override
        public Varchar internalToOdps(RowData rowData, int index) {
            return internalToOdps(rowData.isNullAt(index) ? null : rowData.getString(index));
        }

        @Override
        public Tuple2<StringData, Long> parsePartitionColumn(String data) {
            return Tuple2.of(data == null ? null : BinaryStringData.fromString(data), data == null ? 0L : (long) data.length());
        }
    }

    /**
     * The Flink internal and external binary form is a plain byte[], and the ODPS side wraps it in
     * Binary. On read the size is the byte length.
     */
    class BinaryConverter implements OdpsDataConverter<byte[], byte[], Binary> {

        @Override
        public Tuple2<byte[], Long> toFlinkInternal(Binary data) {
            if (data == null) {
                return Tuple2.of(null, 0L);
            }
            return Tuple2.of(data.data(), (long) data.length());
        }

        @Override
        public byte[] toFlinkExternal(Binary data) {
            return data == null ? null : data.data();
        }

        @Override
        public Binary externalToOdps(byte[] data) {
            // The internal and external write paths are the same because both forms are byte[].
            return data == null ? null : new Binary(data);
        }

        @Override
        public Binary internalToOdps(byte[] data) {
            return data == null ? null : new Binary(data);
        }

        @Override
        public Binary internalToOdps(RowData rowData, int index) {
            return internalToOdps(rowData.isNullAt(index) ? null : rowData.getBinary(index));
        }
    }

    /**
     * The ODPS JSON value is typed as Object. On read it is turned into its text via toString, and
     * on write the JSON text is handed over as a plain String.
     */
    class JsonConverter implements OdpsDataConverter<StringData, String, Object> {

        @Override
        public Tuple2<StringData, Long> toFlinkInternal(Object data) {
            if (data == null) {
                return Tuple2.of(null, 0L);
            }
            String value = data.toString();
            return Tuple2.of(BinaryStringData.fromString(value), (long) value.length());
        }

        @Override
        public Tuple2<StringData, Long> toFlinkInternal(ArrayRecord record, int index) {
            // Fetches the column through the record's JSON accessor rather than the generic get
            // used by the default method.
            return toFlinkInternal(record.getJsonValue(index));
        }

        @Override
        public String toFlinkExternal(Object data) {
            return data == null ? null : data.toString();
        }

        @Override
        public String toFlinkExternal(ArrayRecord record, String colName) {
            return toFlinkExternal(record.getJsonValue(colName));
        }

        @Override
        public Object externalToOdps(String data) {
            return data;
        }

        @Override
        public Object internalToOdps(StringData data) {
            return data == null ? null : data.toString();
        }

        @Override
        public Object internalToOdps(RowData rowData, int index) {
            return internalToOdps(rowData.isNullAt(index) ? null : rowData.getString(index));
        }
    }

    /**
     * Flink stores a DATE internally as an int count of days since the epoch. The external form
     * and the ODPS form are both LocalDate and pass through unchanged.
     */
    class DateConverter implements OdpsDataConverter<Integer, LocalDate, LocalDate> {

        @Override
        public Tuple2<Integer, Long> toFlinkInternal(LocalDate data) {
            if (data == null) {
                return Tuple2.of(null, 0L);
            }
            // DateTimeUtils.toInternal maps the LocalDate to its epoch-day int, and the read is
            // counted as 8 bytes.
            return Tuple2.of(DateTimeUtils.toInternal(data), 8L);
        }

        @Override
        public LocalDate toFlinkExternal(LocalDate data) {
            return data;
        }

        @Override
        public LocalDate externalToOdps(LocalDate data) {
            return data;
        }

        @Override
        public LocalDate internalToOdps(Integer data) {
            // Converts the epoch-day int back into a LocalDate.
            return data == null ? null : DateTimeUtils.toLocalDate(data);
        }

        @Override
        public LocalDate internalToOdps(RowData rowData, int index) {
            return internalToOdps(rowData.isNullAt(index) ? null : rowData.getInt(index));
        }
    }

    /**
     * ODPS DATETIME values are zoned, while Flink's are wall-clock values. Reads move the instant
     * into the configured zone and drop the zone, and writes attach that zone to the wall-clock
     * time.
     */
    class DateTimeConverter implements OdpsDataConverter<TimestampData, LocalDateTime, ZonedDateTime> {
        private final int precision;
        private final ZoneId zoneId;

        public DateTimeConverter(int precision, ZoneId zoneId) {
            this.precision = precision;
            this.zoneId = zoneId;
        }

        @Override
        public Tuple2<TimestampData, Long> toFlinkInternal(ZonedDateTime data) {
            if (data == null) {
                return Tuple2.of(null, 0L);
            }
            // Because of toInstant().atZone(zoneId), the source zone of the value makes no
            // difference: with zoneId UTC, a value at 10:00 with offset +08:00 becomes a local
            // 02:00.
            return Tuple2.of(TimestampData.fromLocalDateTime(data.toInstant().atZone(zoneId).toLocalDateTime()), 8L);
        }

        @Override
        public LocalDateTime toFlinkExternal(ZonedDateTime data) {
            return data == null ? null : data.toInstant().atZone(zoneId).toLocalDateTime();
        }

        @Override
        public ZonedDateTime externalToOdps(LocalDateTime data) {
            return data == null ? null : data.atZone(zoneId);
        }

        @Override
        public ZonedDateTime internalToOdps(TimestampData data) {
            // Treats the stored wall-clock time as a time in zoneId. In a daylight-saving gap
            // java.time shifts it forward by the gap length, and in an overlap it picks the
            // earlier offset.
            return data == null ? null : data.toLocalDateTime().atZone(zoneId);
        }

        @Override
        public ZonedDateTime internalToOdps(RowData rowData, int index) {
            // The precision must match the Flink column so the timestamp is decoded from RowData
            // the way it was stored.
            return internalToOdps(rowData.isNullAt(index) ? null : rowData.getTimestamp(index, precision));
        }
    }

    /**
     * ODPS TIMESTAMP values are Instants, while Flink's are wall-clock values in the configured
     * zone. Non-null reads are counted as 12 bytes.
     */
    class TimestampConverter implements OdpsDataConverter<TimestampData, LocalDateTime, Instant> {
        private final int precision;
        private final ZoneId zoneId;

        public TimestampConverter(int precision, ZoneId zoneId) {
            this.precision = precision;
            this.zoneId = zoneId;
        }

        @Override
        public Tuple2<TimestampData, Long> toFlinkInternal(Instant data) {
            if (data == null) {
                return Tuple2.of(null, 0L);
            }
            // The instant is shown as local wall-clock time in zoneId, and nanosecond precision is
            // kept in TimestampData.
            return Tuple2.of(TimestampData.fromLocalDateTime(data.atZone(zoneId).toLocalDateTime()), 12L);
        }

        @Override
        public LocalDateTime toFlinkExternal(Instant data) {
            return data == null ? null : data.atZone(zoneId).toLocalDateTime();
        }

        @Override
        public Instant externalToOdps(LocalDateTime data) {
            // This reverses the read mapping. Wall-clock times that fall in a daylight-saving gap
            // or overlap are resolved by java.time's default rules, so a round trip there may not
            // return the original local time.
            return data == null ? null : data.atZone(zoneId).toInstant();
        }

        @Override
        public Instant internalToOdps(TimestampData data) {
            return data == null ? null : data.toLocalDateTime().atZone(zoneId).toInstant();
        }

        @Override
        public Instant internalToOdps(RowData rowData, int index) {
            return internalToOdps(rowData.isNullAt(index) ? null : rowData.getTimestamp(index, precision));
        }
    }

    /**
     * Converts ODPS lists to and from Flink arrays by delegating each element to elementConverter.
     * The elementGetter reads Flink array slots according to the declared element type, including
     * null slots.
     */
    class ArrayConverter<I, E, O> implements OdpsDataConverter<ArrayData, E[], List<O>> {

        OdpsDataConverter<I, E, O> elementConverter;
        boolean isIdentical;
        ArrayData.ElementGetter elementGetter;

        public ArrayConverter(LogicalType elementType, OdpsDataConverter<I, E, O> elementConverter) {
            this.elementConverter = elementConverter;
            // An identity element converter means the ODPS list elements are already in Flink
            // internal form, which enables the copy-free paths below.
            this.isIdentical = elementConverter instanceof IdentityConverter;
            this.elementGetter = ArrayData.createElementGetter(elementType);
        }

        @Override
        public Tuple2<ArrayData, Long> toFlinkInternal(List<O> data) {
            if (data == null) {
                return Tuple2.of(null, 0L);
            }

            // Fast path: the list elements are placed into GenericArrayData as they are, and the
            // size is the sum of dataSize over the elements, so null elements add 0.
            if (isIdentical) {
                long totalSize = 0;
                for (O item : data) {
                    totalSize += ((IdentityConverter) elementConverter).dataSize(item);
                }
                return Tuple2.of(new GenericArrayData(data.toArray()), totalSize);
            } else {
                // A single-slot array lets the lambda add up sizes. Arguments are evaluated left
                // to right, so the stream's toArray finishes before totalSize[0] is read for the
                // second argument.
                long[] totalSize = new long[1];
                return Tuple2.of(new GenericArrayData(data.stream().map(e -> {
                    Tuple2<I, Long> item = elementConverter.toFlinkInternal(e);
                    totalSize[0] += item.f1;
                    return item.f0;
                }).toArray()), totalSize[0]);
            }
        }

        @Override
        public Tuple2<ArrayData, Long> toFlinkInternal(ArrayRecord record, int index) {
            // Uses the record's typed list accessor rather than the generic cast path.
            return toFlinkInternal(record.getArray(index));
        }

        @Override
        public E[] toFlinkExternal(List<O> data) {
            if (data == null) {
                return null;
            }
            // Stream.toArray() yields an Object[], and the cast to E[] is unchecked, so the
            // runtime class of the returned array stays Object[].
            return (E[]) data.stream().map(e -> elementConverter.toFlinkExternal(e)).toArray();
        }

        @Override
        public E[] toFlinkExternal(ArrayRecord record, String colName) {
            return toFlinkExternal(record.getArray(colName));
        }

        @Override
        public List<O> externalToOdps(E[] data) {
            if (data == null) {
                return null;
            }
            if (isIdentical) {
                // Arrays.asList gives a fixed-size list backed by the caller's array, so the
                // elements are neither copied nor converted, and changes through the list write
                // through to that array.
                return Arrays.asList((O[]) data);
            }
            return Arrays.stream(data).map(e -> elementConverter.externalToOdps(e)).collect(Collectors.toList());
        }

        @Override
        public List<O> internalToOdps(ArrayData data) {
            if (data == null) {
                return null;
            }
            List<O> result = new ArrayList<>(data.size());
            for (int i = 0; i < data.size(); i++) {
                // Each element is read by its Flink type through elementGetter, which returns null
                // for null slots, before the element converter turns it into its ODPS form.
                result.add(elementConverter.internalToOdps((I) elementGetter.getElementOrNull(data, i)));
            }
            return result;
        }

        @Override
        public List<O> internalToOdps(RowData rowData, int index) {
            return internalToOdps(rowData.isNullAt(index) ? null : rowData.getArray(index));
        }
    }

    /**
     * Converts ODPS maps to and from Flink maps by running separate key and value converters on
     * each entry. The key and value getters read Flink key and value arrays by their declared
     * types.
     */
    class MapConverter<KI, KE, KO, VI, VE, VO> implements OdpsDataConverter<MapData, Map<KE, VE>, Map<KO, VO>> {
        OdpsDataConverter<KI, KE, KO> keyConverter;
        OdpsDataConverter<VI, VE, VO> valueConverter;
        boolean isIdentical;
        ArrayData.ElementGetter keyGetter;
        ArrayData.ElementGetter valueGetter;

        public MapConverter(LogicalType keyType,
                            LogicalType valueType,
                            OdpsDataConverter<KI, KE, KO> keyConverter,
                            OdpsDataConverter<VI, VE, VO> valueConverter) {
            this.keyConverter = keyConverter;
            this.valueConverter = valueConverter;
            // The fast path needs both the key converter and the value converter to be identity
            // converters, because a single converted side would still need a rebuilt map.
            this.isIdentical = keyConverter instanceof IdentityConverter && valueConverter instanceof IdentityConverter;
            this.keyGetter = ArrayData.createElementGetter(keyType);
            this.valueGetter = ArrayData.createElementGetter(valueType);
        }

        @Override
        public Tuple2<MapData, Long> toFlinkInternal(Map<KO, VO> data) {
            if (data == null) {
                return Tuple2.of(null, 0L);
            }

            long totalSize = 0;
            if (isIdentical) {
                for (Map.Entry<KO, VO> entry : data.entrySet()) {
                    totalSize += ((IdentityConverter) keyConverter).dataSize(entry.getKey());
                    totalSize += ((IdentityConverter) valueConverter).dataSize(entry.getValue());
                }
                // Fast path: GenericMapData wraps the ODPS map object itself, and the size is the
                // sum of the key and value dataSize over all entries.
                return Tuple2.of(new GenericMapData(data), totalSize);
            } else {
                // Keys and values are converted separately into a new HashMap. If two ODPS keys
                // convert to equal internal keys, the later entry replaces the earlier one, but
                // both sizes are still counted.
                Map<KI, VI> internal = new HashMap<>();
                for (Map.Entry<KO, VO> entry : data.entrySet()) {
                    Tuple2<KI, Long> key = keyConverter.toFlinkInternal(entry.getKey());
                    Tuple2<VI, Long> value = valueConverter.toFlinkInternal(entry.getValue());
                    totalSize += key.f1 + value.f1;
                    internal.put(key.f0, value.f0);
                }
                return Tuple2.of(new GenericMapData(internal), totalSize);
            }
        }

        @Override
        public Tuple2<MapData, Long> toFlinkInternal(ArrayRecord record, int index) {
            return toFlinkInternal(record.getMap(index));
        }

        @Override
        public Map<KE, VE> toFlinkExternal(Map<KO, VO> data) {
            if (data == null) {
                return null;
            }

            // A new HashMap is built, so the entry order of the source map is not kept.
            Map<KE, VE> external = new HashMap<>();
            for (Map.Entry<KO, VO> entry : data.entrySet()) {
                external.put(keyConverter.toFlinkExternal(entry.getKey()), valueConverter.toFlinkExternal(entry.getValue()));
            }
            return external;
        }

        @Override
        public Map<KE, VE> toFlinkExternal(ArrayRecord record, String colName) {
            return toFlinkExternal(record.getMap(colName));
        }

        @Override
        public Map<KO, VO> externalToOdps(Map<KE, VE> data) {
            if (data == null) {
                return null;
            }

            if (isIdentical) {
                // Returns the caller's map instance itself under an unchecked cast, without
                // copying it.
                return (Map<KO, VO>) data;
            }

            Map<KO, VO> map = new HashMap<>();
            for (Map.Entry<KE, VE> entry : data.entrySet()) {
                map.put(keyConverter.externalToOdps(entry.getKey()), valueConverter.externalToOdps(entry.getValue()));
            }
            return map;
        }

        @Override
        public Map<KO, VO> internalToOdps(MapData data) {
            if (data == null) {
                return null;
            }

            // The Flink key and value arrays line up by index, so position i of each array
            // together forms one entry.
            Map<KO, VO> map = new HashMap<>(data.size());
            ArrayData keyData = data.keyArray();
            ArrayData valueData = data.valueArray();
            for (int i = 0; i < data.size(); i++) {
                // Each key and value is read by its declared type before conversion, so a null key
                // or value slot turns into null for its converter.
                map.put(keyConverter.internalToOdps((KI) keyGetter.getElementOrNull(keyData, i)), valueConverter.internalToOdps((VI) valueGetter.getElementOrNull(valueData, i)));
            }
            return map;
        }

        @Override
        public Map<KO, VO> internalToOdps(RowData data, int index) {
            return internalToOdps(data.isNullAt(index) ? null : data.getMap(index));
        }
    }

    /**
     * Converts ODPS Structs to and from Flink rows field by field, by position. The fieldCount is
     * taken from the Flink field types and must match each incoming value.
     */
    class StructConverter implements OdpsDataConverter<RowData, Row, Struct> {
        SerializableOdpsTypeInfo.StructTypeInfo structTypeInfo;
        int fieldCount;
        List<OdpsDataConverter> fieldConverters;
        List<RowData.FieldGetter> fieldGetters;

        public StructConverter(List<LogicalType> fieldTypes,
                               SerializableOdpsTypeInfo.StructTypeInfo structTypeInfo,
                               List<OdpsDataConverter> fieldConverters) {
            this.structTypeInfo = structTypeInfo;
            this.fieldCount = fieldTypes.size();
            this.fieldConverters = fieldConverters;
            this.fieldGetters = new ArrayList<>(fieldCount);
            for (int i = 0; i < fieldCount; i++) {
                // One FieldGetter per position reads fields of the declared type from any RowData
                // and returns null for null fields.
                fieldGetters.add(RowData.createFieldGetter(fieldTypes.get(i), i));
            }
        }

        @Override
        public Tuple2<RowData, Long> toFlinkInternal(Struct data) {
            if (data == null) {
                return Tuple2.of(null, 0L);
            }

            // A Struct with a different field count is rejected with IllegalStateException before
            // any field is converted.
            Preconditions.checkState(data.getFieldCount() == fieldCount,
                    "Struct fields not matched, expect {}, got {}", fieldCount, data.getFieldCount());

            long totalSize = 0;
            GenericRowData rowData = new GenericRowData(fieldCount);
            for (int i = 0; i < fieldCount; i++) {
                // Each field's converter returns its value and size, and the struct's size is the
                // sum over all fields.
                Tuple2<?, Long> field = fieldConverters.get(i).toFlinkInternal(data.getFieldValue(i));
                rowData.setField(i, field.f0);
                totalSize += field.f1;
            }
            return Tuple2.of(rowData, totalSize);
        }

        @Override
        public Tuple2<RowData, Long> toFlinkInternal(ArrayRecord record, int index) {
            // Uses the record's typed struct accessor rather than the generic cast path.
            return toFlinkInternal(record.getStruct(index));
        }

        @Override
        public Row toFlinkExternal(Struct data) {
            if (data == null) {
                return null;
            }

            Preconditions.checkState(data.getFieldCount() == fieldCount,
                    "Struct fields not matched, expect {}, got {}", fieldCount, data.getFieldCount());

            // The Row is sized from the Struct, which is equal to fieldCount after the check
            // above.
            Row row = new Row(data.getFieldCount());
            for (int i = 0; i < data.getFieldCount(); i++) {
                row.setField(i, fieldConverters.get(i).toFlinkExternal(data.getFieldValue(i)));
            }
            return row;
        }

        @Override
        public Row toFlinkExternal(ArrayRecord record, String colName) {
            return toFlinkExternal(record.getStruct(colName));
        }

        @Override
        public Struct externalToOdps(Row data) {
            if (data == null) {
                return null;
            }

            // The Row arity must equal fieldCount, because the values are matched to ODPS fields
            // purely by position.
            Preconditions.checkState(data.getArity() == fieldCount,
                    "Row fields not matched, expect {}, got {}", fieldCount, data.getArity());

            List<Object> values = new ArrayList<>(fieldCount);
            for (int i = 0; i < fieldCount; i++) {
                values.add(fieldConverters.get(i).externalToOdps(data.getField(i)));
            }

            // Builds the ODPS struct from the stored struct type info and the converted values, in
            // field order.
            return new SimpleStruct(structTypeInfo.toTypeInfo(), values);
        }

        @Override
        public Struct internalToOdps(RowData data) {
            if (data == null) {
                return null;
            }

            Preconditions.checkState(data.getArity() == fieldCount,
                    "Row fields not matched, expect {}, got {}", fieldCount, data.getArity());

            List<Object> values = new ArrayList<>(fieldCount);
            for (int i = 0; i < fieldCount; i++) {
                // The FieldGetter reads each field by its Flink type, so null fields reach the
                // field converter as null, and each converter then returns null.
                values.add(fieldConverters.get(i).internalToOdps(fieldGetters.get(i).getFieldOrNull(data)));
            }

            return new SimpleStruct(structTypeInfo.toTypeInfo(), values);
        }

        @Override
        public Struct internalToOdps(RowData data, int index) {
            // getRow needs the nested field count to decode the nested row from the outer RowData.
            return internalToOdps(data.isNullAt(index) ? null : data.getRow(index, fieldCount));
        }
    }
}
