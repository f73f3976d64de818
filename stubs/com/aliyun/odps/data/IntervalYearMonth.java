// Stand-in for the ODPS SDK (folder-backed fake, see stubs/).
package com.aliyun.odps.data;

import java.io.Serializable;

public class IntervalYearMonth implements Serializable {
    private final int totalMonths;

    public IntervalYearMonth(int totalMonths) {
        this.totalMonths = totalMonths;
    }

    public int getTotalMonths() {
        return totalMonths;
    }

    public int getYears() {
        return totalMonths / 12;
    }

    public int getMonths() {
        return totalMonths % 12;
    }

    public boolean equals(Object o) {
        return o instanceof IntervalYearMonth && totalMonths == ((IntervalYearMonth) o).totalMonths;
    }

    public int hashCode() {
        return totalMonths;
    }
}
