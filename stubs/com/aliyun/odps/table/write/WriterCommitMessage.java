// Stand-in for the ODPS SDK (folder-backed fake, see stubs/).
package com.aliyun.odps.table.write;

import java.io.Serializable;

public interface WriterCommitMessage extends Serializable {
}
