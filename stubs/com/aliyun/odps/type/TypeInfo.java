// Stand-in for the ODPS SDK (folder-backed fake, see stubs/).
package com.aliyun.odps.type;

import com.aliyun.odps.OdpsType;

public interface TypeInfo extends java.io.Serializable {
    OdpsType getOdpsType();

    String getTypeName();
}
