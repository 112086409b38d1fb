package com.tencent.qpaint.browser;

import java.util.Comparator;

final class BucketComparator
implements Comparator{
    public int compare(Object obj, Object obj1) {
        return compareBuckets((BucketInfo)obj, (BucketInfo)obj1);
    }

    /**
     * RECENT_ID always sorts first; all other buckets sort newest time first, and equal times
     * compare as 0.
     */
    public int compareBuckets(BucketInfo bucketinfo, BucketInfo bucketinfo1) {
        if (bucketinfo.getId().equals(BrowserActivity.RECENT_ID))
            return -1;
        if (bucketinfo1.getId().equals(BrowserActivity.RECENT_ID))
            return 1;
        long l = bucketinfo.getTime();
        long l1 = bucketinfo1.getTime();
        int i;
        if (l >= l1) {
            i = 1;
            if (l == l1)
                i = 0;
        } else {
            i = -1;
        }
        return -i;
    }
}
