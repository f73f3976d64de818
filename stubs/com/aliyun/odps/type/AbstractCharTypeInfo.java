// Stand-in for the ODPS SDK (folder-backed fake, see stubs/).
package com.aliyun.odps.type;

import com.aliyun.odps.OdpsType;

public abstract class AbstractCharTypeInfo extends BaseTypeInfo {
    private final int length;

    AbstractCharTypeInfo(OdpsType type, int length) {
        super(type);
        this.length = length;
    }

    public int getLength() {
        return length;
    }

    public String getTypeName() {
        return getOdpsType().name() + "(" + length + ")";
    }
}
