// Stand-in for the ODPS SDK (folder-backed fake, see stubs/).
package com.aliyun.odps.type;

import com.aliyun.odps.OdpsType;

public class DecimalTypeInfo extends BaseTypeInfo {
    private final int precision;
    private final int scale;

    /**
     * Unlike the SDK, precision and scale are not range-checked.
     */
    DecimalTypeInfo(int precision, int scale) {
        super(OdpsType.DECIMAL);
        this.precision = precision;
        this.scale = scale;
    }

    public int getPrecision() {
        return precision;
    }

    public int getScale() {
        return scale;
    }

    public String getTypeName() {
        return "DECIMAL(" + precision + "," + scale + ")";
    }
}
