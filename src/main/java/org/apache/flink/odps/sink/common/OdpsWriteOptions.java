package org.apache.flink.odps.sink.common;

import java.io.Serializable;

/** Options of a coordinated write, carried from the factory to the write function and coordinator. */
public class OdpsWriteOptions implements Serializable {
    private static final long serialVersionUID = 1L;
}
