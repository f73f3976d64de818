// Stand-in for the ODPS SDK (folder-backed fake, see stubs/).
package com.aliyun.odps.type;

import com.aliyun.odps.OdpsType;

import java.util.ArrayList;
import java.util.List;

public class StructTypeInfo extends BaseTypeInfo {
    private final ArrayList<String> names;
    private final ArrayList<TypeInfo> types;

    /**
     * Lists of unequal size are not rejected here, whereas the SDK throws
     * IllegalArgumentException.
     */
    StructTypeInfo(List<String> names, List<TypeInfo> types) {
        super(OdpsType.STRUCT);
        this.names = new ArrayList<>(names);
        this.types = new ArrayList<>(types);
    }

    public int getFieldCount() {
        return names.size();
    }

    public List<String> getFieldNames() {
        return new ArrayList<>(names);
    }

    public List<TypeInfo> getFieldTypeInfos() {
        return new ArrayList<>(types);
    }

    public String getTypeName() {
        StringBuilder sb = new StringBuilder("STRUCT<");
        for (int i = 0; i < names.size(); i++) {
            sb.append(i > 0 ? "," : "").append(names.get(i)).append(':').append(types.get(i).getTypeName());
        }
        return sb.append('>').toString();
    }
}
