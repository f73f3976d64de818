// Stand-in for the ODPS SDK (folder-backed fake, see stubs/).
package com.aliyun.odps.data;

/** toString() gives the JSON text. */
public interface JsonValue {
}
