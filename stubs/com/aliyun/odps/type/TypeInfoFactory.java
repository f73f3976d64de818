// Stand-in for the ODPS SDK (folder-backed fake, see stubs/).
package com.aliyun.odps.type;

import com.aliyun.odps.OdpsType;

import java.util.List;

public class TypeInfoFactory {
    public static final PrimitiveTypeInfo VOID = new PrimitiveTypeInfo(OdpsType.VOID);
    public static final PrimitiveTypeInfo BOOLEAN = new PrimitiveTypeInfo(OdpsType.BOOLEAN);
    public static final PrimitiveTypeInfo TINYINT = new PrimitiveTypeInfo(OdpsType.TINYINT);
    public static final PrimitiveTypeInfo SMALLINT = new PrimitiveTypeInfo(OdpsType.SMALLINT);
    public static final PrimitiveTypeInfo INT = new PrimitiveTypeInfo(OdpsType.INT);
    public static final PrimitiveTypeInfo BIGINT = new PrimitiveTypeInfo(OdpsType.BIGINT);
    public static final PrimitiveTypeInfo FLOAT = new PrimitiveTypeInfo(OdpsType.FLOAT);
    public static final PrimitiveTypeInfo DOUBLE = new PrimitiveTypeInfo(OdpsType.DOUBLE);
    public static final PrimitiveTypeInfo STRING = new PrimitiveTypeInfo(OdpsType.STRING);
    public static final PrimitiveTypeInfo BINARY = new PrimitiveTypeInfo(OdpsType.BINARY);
    public static final PrimitiveTypeInfo DATE = new PrimitiveTypeInfo(OdpsType.DATE);
    public static final PrimitiveTypeInfo DATETIME = new PrimitiveTypeInfo(OdpsType.DATETIME);
    public static final PrimitiveTypeInfo TIMESTAMP = new PrimitiveTypeInfo(OdpsType.TIMESTAMP);
    public static final PrimitiveTypeInfo INTERVAL_YEAR_MONTH = new PrimitiveTypeInfo(OdpsType.INTERVAL_YEAR_MONTH);
    public static final PrimitiveTypeInfo INTERVAL_DAY_TIME = new PrimitiveTypeInfo(OdpsType.INTERVAL_DAY_TIME);

    /**
     * Builds a new instance for any type, even ARRAY or DECIMAL, whereas the SDK returns the
     * shared constants above and throws IllegalArgumentException for non-primitive types.
     */
    public static PrimitiveTypeInfo getPrimitiveTypeInfo(OdpsType type) {
        return new PrimitiveTypeInfo(type);
    }

    public static CharTypeInfo getCharTypeInfo(int length) {
        return new CharTypeInfo(length);
    }

    public static VarcharTypeInfo getVarcharTypeInfo(int length) {
        return new VarcharTypeInfo(length);
    }

    public static DecimalTypeInfo getDecimalTypeInfo(int precision, int scale) {
        return new DecimalTypeInfo(precision, scale);
    }

    public static ArrayTypeInfo getArrayTypeInfo(TypeInfo element) {
        return new ArrayTypeInfo(element);
    }

    public static MapTypeInfo getMapTypeInfo(TypeInfo key, TypeInfo value) {
        return new MapTypeInfo(key, value);
    }

    public static StructTypeInfo getStructTypeInfo(List<String> names, List<TypeInfo> types) {
        return new StructTypeInfo(names, types);
    }
}
