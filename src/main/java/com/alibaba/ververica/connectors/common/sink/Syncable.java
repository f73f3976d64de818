package com.alibaba.ververica.connectors.common.sink;

import java.io.IOException;

/**
 * An output that can flush and commit everything buffered so far.
 */
public interface Syncable {

	void sync() throws IOException;
}
