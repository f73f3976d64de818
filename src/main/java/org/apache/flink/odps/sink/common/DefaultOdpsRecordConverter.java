/*
 * Default converter that accepts only Flink Row values and copies them by position into a prepared
 * ODPS record, rejecting anything else.
 */
package org.apache.flink.odps.sink.common;

import com.aliyun.odps.data.ArrayRecord;

import org.apache.flink.types.Row;

/** Fills a record from a Flink {@link Row}, field i into column i. */
public class DefaultOdpsRecordConverter<T> implements OdpsRecordConverter<T> {
    private static final long serialVersionUID = 1L;

    @Override
    public void convert(T value, ArrayRecord record) {
        if (!(value instanceof Row)) {
            throw new IllegalArgumentException("Unsupported value type " + value.getClass().getName()
                    + ", use a Row, a Record or a custom OdpsRecordConverter");
        }
        Row row = (Row) value;
        // Field i lands in column i, so the row must list the data columns in table order.
        for (int i = 0; i < row.getArity(); i++) {
            record.set(i, row.getField(i));
        }
    }
}
