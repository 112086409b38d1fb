/*
 * Orders album buckets so that the recent-photos bucket comes first and the rest follow by time,
 * newest first.
 */
package com.tencent.qpaint.browser;

import java.util.Comparator;

final class BucketComparator
implements Comparator{
    public int compare(Object lhs, Object rhs) {
        return compareBuckets((BucketInfo)lhs, (BucketInfo)rhs);
    }

    public int compareBuckets(BucketInfo lhs, BucketInfo rhs) {
        if (lhs.getId().equals(BrowserActivity.RECENT_ID))
            return -1;
        if (rhs.getId().equals(BrowserActivity.RECENT_ID))
            return 1;
        long lhsTime = lhs.getTime();
        long rhsTime = rhs.getTime();
        int i;
        // i is the ascending comparison of the two times, and negating it gives descending order.
        // For example, times 200 and 100 give i = 1 and a return of -1, so the later bucket sorts
        // first.
        if (lhsTime >= rhsTime) {
            i = 1;
            if (lhsTime == rhsTime)
                i = 0;
        } else {
            i = -1;
        }
        return -i;
    }
}
