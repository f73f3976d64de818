// Stand-in for the ODPS SDK (folder-backed fake, see stubs/).
package com.aliyun.odps.data;

import java.io.Serializable;

public class IntervalDayTime implements Serializable {
    private final long totalSeconds;
    private final int nanos;

    /** Nanos may be negative (kept as given). */
    public IntervalDayTime(long totalSeconds, int nanos) {
        this.totalSeconds = totalSeconds;
        this.nanos = nanos;
    }

    public long getTotalSeconds() {
        return totalSeconds;
    }

    public int getNanos() {
        return nanos;
    }

    public boolean equals(Object o) {
        return o instanceof IntervalDayTime && totalSeconds == ((IntervalDayTime) o).totalSeconds
                && nanos == ((IntervalDayTime) o).nanos;
    }

    public int hashCode() {
        return Long.hashCode(totalSeconds * 31 + nanos);
    }
}
