/*
 * Round-trips one table holding a column of every ODPS type family plus the partition column ds.
 * Each ODPS column type is mapped to a Flink LogicalType and back, and the Flink types are
 * collected into a schema. The single written row is then read through a tunnel download session
 * and converted to RowData and to an external Row. Both forms are written back into ArrayRecords
 * and compared with the original values. Last, a Flink type that does not fit its ODPS column must
 * fail validation.
 */
package com.alibaba.ververica.connectors.odps.type;

import com.alibaba.ververica.connectors.odps.Warehouse;
import com.alibaba.ververica.connectors.odps.schema.ODPSColumn;
import com.alibaba.ververica.connectors.odps.schema.ODPSTableSchema;
import com.alibaba.ververica.connectors.odps.util.ODPSRecordConverter;
import com.alibaba.ververica.connectors.odps.util.OdpsMetadataProvider;
import com.alibaba.ververica.connectors.odps.util.OdpsUtils;
import com.aliyun.odps.OdpsType;
import com.aliyun.odps.PartitionSpec;
import com.aliyun.odps.data.ArrayRecord;
import com.aliyun.odps.data.Binary;
import com.aliyun.odps.data.Char;
import com.aliyun.odps.data.IntervalDayTime;
import com.aliyun.odps.data.IntervalYearMonth;
import com.aliyun.odps.data.Record;
import com.aliyun.odps.data.SimpleStruct;
import com.aliyun.odps.data.Varchar;
import com.aliyun.odps.tunnel.TableTunnel;
import com.aliyun.odps.type.StructTypeInfo;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.flink.table.api.TableSchema;
import org.apache.flink.table.api.ValidationException;
import org.apache.flink.table.data.GenericRowData;
import org.apache.flink.table.data.RowData;
import org.apache.flink.table.data.StringData;
import org.apache.flink.table.types.logical.LogicalType;
import org.apache.flink.table.types.logical.RowType;
import org.apache.flink.table.types.utils.TypeConversions;
import org.apache.flink.types.Row;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.aliyun.odps.type.TypeInfoFactory.*;
import static org.junit.jupiter.api.Assertions.*;

/** Every ODPS type family to Flink and back: types, and values of records read from the stand-in. */
class OdpsTypeLayerTest {

	/**
	 * An instance field, so each test gets its own fresh folder.
	 */
	@TempDir
	Path dir;

	@Test
	void everyTypeFamilyRoundTrips() throws Exception {
		StructTypeInfo struct = getStructTypeInfo(Arrays.asList("a", "b"), Arrays.asList(INT, STRING));
		Object[] columns = {"c_bool", BOOLEAN, "c_tiny", TINYINT, "c_small", SMALLINT, "c_int", INT, "c_big", BIGINT,
			"c_float", FLOAT, "c_double", DOUBLE, "c_dec", getDecimalTypeInfo(10, 2), "c_char", getCharTypeInfo(3),
			"c_varchar", getVarcharTypeInfo(5), "c_string", STRING, "c_binary", BINARY, "c_date", DATE,
			"c_datetime", DATETIME, "c_ts", TIMESTAMP, "c_ym", INTERVAL_YEAR_MONTH, "c_dt", INTERVAL_DAY_TIME,
			"c_arr", getArrayTypeInfo(STRING), "c_map", getMapTypeInfo(STRING, BIGINT), "c_struct", struct,
			"c_json", getPrimitiveTypeInfo(OdpsType.JSON), "|", "ds"};
		// One value per data column in column order, 21 in all; the partition value is not
		// included, so the partition ends up at RowData index values.length.
		Object[] values = {true, (byte) 1, (short) 2, 3, 4L, 1.5f, 2.5d, new BigDecimal("12.34"), new Char("abc", 3),
			new Varchar("hello", 5), "text", new Binary(new byte[]{1, 2}), LocalDate.of(2024, 1, 2),
			ZonedDateTime.of(2024, 1, 2, 3, 4, 5, 6_000_000, ZoneOffset.UTC), Instant.ofEpochSecond(1, 123456789),
			new IntervalYearMonth(14), new IntervalDayTime(90061, 500_000_000), Arrays.asList("x", null),
			Collections.singletonMap("k", 7L), new SimpleStruct(struct, Arrays.asList(8, "y")), "{\"a\":1}"};
		Warehouse w = new Warehouse(dir);
		w.create("types", columns);
		w.write("types", "ds=20240101", values);

		// types: ODPS -> Flink -> ODPS; Flink field names in upper case (ODPS names ignore case)
		ODPSTableSchema odpsSchema = OdpsUtils.getOdpsTableSchema(w.conf, "types");
		TableSchema.Builder builder = TableSchema.builder();
		StringBuilder flinkTypes = new StringBuilder();
		for (ODPSColumn c : odpsSchema.getColumns()) {
			// getColumns() includes the partition column ds, giving 22 types where there are 21
			// values.
			LogicalType type = OdpsTypeConversion.odpsTypeInfoToLogicalType(c.getPhysicalTypeInfo());
			String back = OdpsTypeConversion.logicalTypeToOdpsTypeInfo(type).getTypeName();
			String odps = c.getPhysicalTypeInfo().getTypeName();
			// VARCHAR(n) and JSON come back as STRING; for example, VARCHAR(5) maps to Flink
			// VARCHAR(5) and then to ODPS STRING, while every other type keeps its ODPS name.
			assertEquals(odps.startsWith("VARCHAR") || odps.equals("JSON") ? "STRING" : odps, back);
			flinkTypes.append(type.asSummaryString()).append(';');
			// Upper-case names check that validateAndGetProjectCols matches columns regardless of
			// case.
			builder.field(c.getName().toUpperCase(), TypeConversions.fromLogicalToDataType(type));
		}
		// Shows the mappings that are not by name: BINARY to VARBINARY(8388608), DATETIME to
		// TIMESTAMP(3), TIMESTAMP to TIMESTAMP(9); the last two STRINGs are the JSON column and
		// ds.
		assertEquals("BOOLEAN;TINYINT;SMALLINT;INT;BIGINT;FLOAT;DOUBLE;DECIMAL(10, 2);CHAR(3);VARCHAR(5);STRING;"
			+ "VARBINARY(8388608);DATE;TIMESTAMP(3);TIMESTAMP(9);INTERVAL YEAR(4) TO MONTH;"
			+ "INTERVAL DAY(6) TO SECOND(9);ARRAY<STRING>;MAP<STRING, BIGINT>;ROW<`a` INT, `b` STRING>;STRING;STRING;",
			flinkTypes.toString());
		TableSchema flinkSchema = builder.build();

		// values: read the record back, to Flink internal and external data, and write both out again
		ODPSColumn[] cols = OdpsUtils.validateAndGetProjectCols(odpsSchema, flinkSchema);
		OdpsDataConverter<?, ?, ?>[] converters = OdpsUtils.createColumnConverters(
			cols, (RowType) flinkSchema.toRowDataType().getLogicalType(), ZoneOffset.UTC);
		TableTunnel.DownloadSession session = OdpsMetadataProvider.createDownloadSession(
			OdpsUtils.createTableTunnel(w.conf), w.project, "types", "ds=20240101");
		// The partition column is not stored in the record, so only the physical columns are
		// requested from the reader.
		List<com.aliyun.odps.Column> physical = Arrays.stream(cols).filter(c -> !c.isPartition())
			.map(OdpsUtils::getPhysicalColumn).collect(Collectors.toList());
		Record read = session.openRecordReader(0, session.getRecordCount(), null, physical).read();
		// The GenericRowData has 22 fields; the partition value is taken from the PartitionSpec,
		// not from the record, and f0 is the filled row.
		RowData row = ODPSRecordConverter.toInternal(
			read, new PartitionSpec("ds=20240101"), cols, new GenericRowData(cols.length), converters).f0;
		// Index 21 (values.length) is the ds field, holding the partition value.
		assertEquals(StringData.fromString("20240101"), row.getString(values.length));
		Record internalOut = new ArrayRecord(physical.toArray(new com.aliyun.odps.Column[0]));
		ODPSRecordConverter.toExternal(row, internalOut, flinkSchema.getFieldNames(), odpsSchema, converters);
		// toExternal writes only the physical columns, so the record must equal the 21 original
		// values, including the Char, Varchar and Binary wrappers.
		assertArrayEquals(values, internalOut.toArray());

		// The Row has 22 fields, but only the 21 data fields are filled; the partition field stays
		// null.
		Row external = new Row(cols.length);
		for (int i = 0; i < values.length; i++) {
			external.setField(i, converters[i].toFlinkExternal((ArrayRecord) read, cols[i].getName()));
		}
		// Index 12 is c_date, whose external form is a LocalDate.
		assertEquals(LocalDate.of(2024, 1, 2), external.getField(12));
		Record externalOut = new ArrayRecord(physical.toArray(new com.aliyun.odps.Column[0]));
		ODPSRecordConverter.toExternal(external, externalOut, flinkSchema.getFieldNames(), odpsSchema, converters);
		assertArrayEquals(values, externalOut.toArray());

		// a Flink type that does not fit the ODPS column is rejected
		TableSchema wrong = TableSchema.builder().field("c_int", org.apache.flink.table.api.DataTypes.STRING()).build();
		assertThrows(ValidationException.class, () -> OdpsUtils.validateAndGetProjectCols(odpsSchema, wrong));
	}
}
