// Stand-in for the ODPS SDK (folder-backed fake, see stubs/).
package com.aliyun.odps;

import com.aliyun.odps.type.TypeInfo;

import java.io.Serializable;

/**
 * This stub keeps only name, type and comment, unlike the SDK Column.
 */
public class Column implements Serializable {
    private final String name;
    private final TypeInfo typeInfo;
    private String comment;

    public Column(String name, TypeInfo typeInfo) {
        this(name, typeInfo, null);
    }

    public Column(String name, TypeInfo typeInfo, String comment) {
        this.name = name;
        this.typeInfo = typeInfo;
        this.comment = comment;
    }

    public String getName() {
        return name;
    }

    public TypeInfo getTypeInfo() {
        return typeInfo;
    }

    public String getComment() {
        return comment;
    }

    public String toString() {
        return name + " " + typeInfo.getTypeName();
    }
}
