package org.apache.flink.odps.sink.common;

import com.aliyun.odps.data.ArrayRecord;

import java.io.Serializable;

/** Turns a value into an ODPS record. */
public interface OdpsRecordConverter<T> extends Serializable {

    /** Returns the record of the value, or null to have {@link #convert(Object, ArrayRecord)} fill one. */
    default ArrayRecord convert(T value) throws Exception {
        return null;
    }

    /** Fills a record built from the table schema (partition columns excluded). */
    void convert(T value, ArrayRecord record) throws Exception;
}
