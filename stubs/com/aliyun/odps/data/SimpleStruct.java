// Stand-in for the ODPS SDK (folder-backed fake, see stubs/).
package com.aliyun.odps.data;

import com.aliyun.odps.type.StructTypeInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The type is stored but never read; the SDK's struct also gives field names and types.
 */
public class SimpleStruct implements Struct, Serializable {
    private final StructTypeInfo type;
    private final ArrayList<Object> values;

    public SimpleStruct(StructTypeInfo type, List<Object> values) {
        this.type = type;
        this.values = new ArrayList<>(values);
    }

    public int getFieldCount() {
        return values.size();
    }

    public Object getFieldValue(int idx) {
        return values.get(idx);
    }

    public boolean equals(Object o) {
        return o instanceof SimpleStruct && values.equals(((SimpleStruct) o).values);
    }

    public int hashCode() {
        return values.hashCode();
    }
}
