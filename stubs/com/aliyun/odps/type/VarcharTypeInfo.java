// Stand-in for the ODPS SDK (folder-backed fake, see stubs/).
package com.aliyun.odps.type;

import com.aliyun.odps.OdpsType;

public class VarcharTypeInfo extends AbstractCharTypeInfo {
    VarcharTypeInfo(int length) {
        super(OdpsType.VARCHAR, length);
    }
}
