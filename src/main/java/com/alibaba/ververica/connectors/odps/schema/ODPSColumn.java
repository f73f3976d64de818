/*
 * Describes one ODPS table column for the connector: its name, its ODPS physical type, whether it
 * is a partition column, a precision taken from the type's length, and a Flink logical type that
 * is filled in later through setLogicalType. The ODPS TypeInfo is held in a
 * SerializableOdpsTypeInfo wrapper so the column can be serialized, and getPhysicalTypeInfo calls
 * toTypeInfo on that wrapper each time it is asked.
 */
package com.alibaba.ververica.connectors.odps.schema;

import com.alibaba.ververica.connectors.odps.type.SerializableOdpsTypeInfo;
import com.aliyun.odps.OdpsType;
import com.aliyun.odps.type.AbstractCharTypeInfo;
import com.aliyun.odps.type.TypeInfo;

import java.io.Serializable;

import org.apache.flink.table.types.logical.LogicalType;

/**
 * ODPS Column.
 */
public class ODPSColumn implements Serializable {
	private static final long serialVersionUID = 3385061492593160182L;

	private final String name;

	private final SerializableOdpsTypeInfo serializableOdpsTypeInfo;

	private final OdpsType physicalType;

	private final boolean isPartition;

	/**
	 * Not final and set by no constructor, so it stays null until setLogicalType is called.
	 */
	private LogicalType logicalType;

	/**
	 * Declared length for CHAR and VARCHAR columns and 0 for other types, unless the four-argument
	 * constructor passes a value.
	 */
	private final int precision;

	public ODPSColumn(String name, TypeInfo physicalType) {
		this(name, physicalType, false);
	}

	public ODPSColumn(String name, TypeInfo physicalType, boolean isPartition) {
		// Derives the precision from the type; for example VARCHAR(64) gives 64 and BIGINT gives
		// 0.
		this(name, physicalType, getTypePrecision(physicalType), isPartition);
	}

	public ODPSColumn(String name, TypeInfo physicalType, int precision, boolean isPartition) {
		this.name = name;
		this.serializableOdpsTypeInfo = SerializableOdpsTypeInfo.fromTypeInfo(physicalType);
		this.physicalType = physicalType.getOdpsType();
		this.precision = precision;
		this.isPartition = isPartition;
	}

	public String getName() {
		return name;
	}

	public int getPrecision() {
		return precision;
	}

	public TypeInfo getPhysicalTypeInfo() {
		return serializableOdpsTypeInfo.toTypeInfo();
	}

	public OdpsType getPhysicalType() {
		return physicalType;
	}

	public SerializableOdpsTypeInfo<?> getSerializableOdpsTypeInfo() {
		return serializableOdpsTypeInfo;
	}

	public LogicalType getLogicalType() {
		return logicalType;
	}

	public boolean isPartition() {
		return isPartition;
	}

	public void setLogicalType(LogicalType logicalType) {
		this.logicalType = logicalType;
	}

	/**
	 * Only CHAR and VARCHAR carry a length, and the cast relies on their TypeInfo being an
	 * AbstractCharTypeInfo. Every other type, such as DECIMAL or STRING, falls to the default
	 * case.
	 */
	private static int getTypePrecision(TypeInfo typeInfo) {
		switch (typeInfo.getOdpsType()) {
			case CHAR:
			case VARCHAR:
				return ((AbstractCharTypeInfo) typeInfo).getLength();
			default:
				return 0;
		}
	}

	/**
	 * The precision and the serializable type wrapper are left out of this text.
	 */
	@Override
	public String toString() {
		return "ODPSColumn{" +
			"name='" + name + '\'' +
			", physicalType=" + physicalType +
			", isPartition=" + isPartition +
			", logicalType=" + logicalType +
			'}';
	}
}
