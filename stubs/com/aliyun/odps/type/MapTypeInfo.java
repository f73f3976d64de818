// Stand-in for the ODPS SDK (folder-backed fake, see stubs/).
package com.aliyun.odps.type;

import com.aliyun.odps.OdpsType;

public class MapTypeInfo extends BaseTypeInfo {
    private final TypeInfo key;
    private final TypeInfo value;

    MapTypeInfo(TypeInfo key, TypeInfo value) {
        super(OdpsType.MAP);
        this.key = key;
        this.value = value;
    }

    public TypeInfo getKeyTypeInfo() {
        return key;
    }

    public TypeInfo getValueTypeInfo() {
        return value;
    }

    public String getTypeName() {
        return "MAP<" + key.getTypeName() + "," + value.getTypeName() + ">";
    }
}
