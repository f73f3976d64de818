// Stand-in for the ODPS SDK (folder-backed fake, see stubs/).
package com.aliyun.odps.type;

import com.aliyun.odps.OdpsType;

public class ArrayTypeInfo extends BaseTypeInfo {
    private final TypeInfo element;

    ArrayTypeInfo(TypeInfo element) {
        super(OdpsType.ARRAY);
        this.element = element;
    }

    public TypeInfo getElementTypeInfo() {
        return element;
    }

    public String getTypeName() {
        return "ARRAY<" + element.getTypeName() + ">";
    }
}
