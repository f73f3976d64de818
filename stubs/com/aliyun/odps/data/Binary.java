// Stand-in for the ODPS SDK (folder-backed fake, see stubs/).
package com.aliyun.odps.data;

import java.io.Serializable;
import java.util.Arrays;

public class Binary implements Serializable {
    private final byte[] data;

    public Binary(byte[] data) {
        this.data = data;
    }

    public byte[] data() {
        return data;
    }

    public int length() {
        return data.length;
    }

    public boolean equals(Object o) {
        return o instanceof Binary && Arrays.equals(data, ((Binary) o).data);
    }

    public int hashCode() {
        return Arrays.hashCode(data);
    }
}
