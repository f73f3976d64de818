// Stand-in for the ODPS SDK (folder-backed fake, see stubs/).
package com.aliyun.odps.type;

import com.aliyun.odps.OdpsType;

public abstract class BaseTypeInfo implements TypeInfo {
    private final OdpsType type;

    BaseTypeInfo(OdpsType type) {
        this.type = type;
    }

    public OdpsType getOdpsType() {
        return type;
    }

    public String getTypeName() {
        return type.name();
    }

    public boolean equals(Object o) {
        return o instanceof TypeInfo && getTypeName().equals(((TypeInfo) o).getTypeName());
    }

    public int hashCode() {
        return getTypeName().hashCode();
    }

    public String toString() {
        return getTypeName();
    }
}
