// Stand-in for the ODPS SDK (folder-backed fake, see stubs/).
package com.aliyun.odps.data;

import java.io.Serializable;

public class Varchar implements Serializable {
    private final String value;

    public Varchar(String value) {
        this.value = value;
    }

    /** Values longer than length are cut to length. */
    public Varchar(String value, int length) {
        this.value = value != null && value.length() > length ? value.substring(0, length) : value;
    }

    public String getValue() {
        return value;
    }

    public boolean equals(Object o) {
        return o instanceof Varchar && java.util.Objects.equals(value, ((Varchar) o).value);
    }

    public int hashCode() {
        return java.util.Objects.hashCode(value);
    }

    public String toString() {
        return value;
    }
}
