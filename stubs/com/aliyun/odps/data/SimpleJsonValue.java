// Stand-in for the ODPS SDK (folder-backed fake, see stubs/).
package com.aliyun.odps.data;

import java.io.Serializable;

public class SimpleJsonValue implements JsonValue, Serializable {
    private final String json;

    public SimpleJsonValue(String json) {
        this.json = json;
    }

    public String toString() {
        return json;
    }
}
