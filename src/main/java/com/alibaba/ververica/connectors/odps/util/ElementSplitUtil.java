package com.alibaba.ververica.connectors.odps.util;

import java.util.ArrayList;
import java.util.List;

/** Splits consecutive elements (e.g. partitions with record counts) into contiguous ranges of near-equal size. */
public class ElementSplitUtil {

    /**
     * Returns numSplits arrays of segments; the first total % numSplits splits get one more item.
     * E.g. counts [10, 5] in 2 splits: [(0,0,8)] and [(0,8,2), (1,0,5)].
     */
    public static ElementSegment[][] doSplit(long[] counts, int numSplits) {
        long total = 0;
        for (long count : counts) {
            total += count;
        }
        ElementSegment[][] result = new ElementSegment[numSplits][];
        int element = 0;
        long offset = 0;
        for (int s = 0; s < numSplits; s++) {
            long need = total / numSplits + (s < total % numSplits ? 1 : 0);
            List<ElementSegment> segments = new ArrayList<>();
            while (need > 0) {
                long take = Math.min(need, counts[element] - offset);
                if (take > 0) {
                    segments.add(new ElementSegment(element, offset, take));
                    offset += take;
                    need -= take;
                }
                if (offset == counts[element]) {
                    element++;
                    offset = 0;
                }
            }
            result[s] = segments.toArray(new ElementSegment[0]);
        }
        return result;
    }

    /** Items [start, start + count) of element elementId. */
    public static class ElementSegment {
        private final int elementId;
        private final long start;
        private final long count;

        ElementSegment(int elementId, long start, long count) {
            this.elementId = elementId;
            this.start = start;
            this.count = count;
        }

        public int getElementId() {
            return elementId;
        }

        public long getStart() {
            return start;
        }

        public long getCount() {
            return count;
        }
    }
}
