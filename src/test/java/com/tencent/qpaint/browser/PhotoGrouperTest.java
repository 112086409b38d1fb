/*
 * Tests how PhotoGrouper cuts a time-ordered list of pictures into groups. The helper at builds
 * runs of pictures taken at one place at given minutes of one morning. The helper sizes joins
 * those runs in argument order, calls group and reads back each group's size. The tests cover the
 * split by time gap and distance, the folding of small groups into neighbours, the even split of
 * groups over fifty and the visible flag for groups that share a day.
 */
package com.tencent.qpaint.browser;

import com.tencent.qpaint.common.PhotoGroup;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** PhotoGrouper with the browser's settings: 5 minutes, 1 hour, 5000 m, groups of 2 are small. */
public class PhotoGrouperTest {
    // Two places about 10 km apart.
    private static final double[] HOME = { 22.50, 114.00 };
    /**
     * Only the latitude differs from HOME, by 0.09 degrees, which is about 10 km and well over the
     * 5000 m limit.
     */
    private static final double[] WORK = { 22.59, 114.00 };
    /**
     * At (0, 0) the pictures join a HOME run across a gap of 28 minutes, so the grouper treats
     * this place as unknown.
     */
    private static final double[] NOWHERE = { 0, 0 };

    /**
     * JUnit builds a new test instance for each test, so each test starts with a fresh grouper.
     * The first two arguments are 300 and 3600, the 5-minute and 1-hour gaps from the class
     * comment.
     */
    private final PhotoGrouper grouper = new PhotoGrouper(5 * 60, 60 * 60, 5000, 2);

    @Test
    public void timeGapAndDistanceSplitGroups() {
        // Within 5 minutes a picture always joins, even far away.
        assertEquals(Arrays.asList(6), sizes(at(HOME, 0, 1, 2), at(WORK, 4, 5, 6)));
        // Within the hour it joins unless both places are known and over 5000 m apart.
        assertEquals(Arrays.asList(3, 3), sizes(at(HOME, 0, 1, 2), at(WORK, 30, 31, 32)));
        // The gap from minute 2 to minute 30 is 28 minutes, which is over 5 and under 60. Because
        // NOWHERE has no known place, the distance rule cannot split the runs.
        assertEquals(Arrays.asList(6), sizes(at(HOME, 0, 1, 2), at(NOWHERE, 30, 31, 32)));
        // Over the hour it never joins.
        assertEquals(Arrays.asList(3, 3), sizes(at(HOME, 0, 1, 2), at(HOME, 70, 71, 72)));
    }

    @Test
    public void smallGroupsMergeWithNeighboursCloseInTime() {
        // A trailing single joins the group before it (its only neighbour).
        assertEquals(Arrays.asList(4), sizes(at(HOME, 0, 1, 2), at(WORK, 20)));
        // A run of small groups folds into the first while they start within the hour.
        assertEquals(Arrays.asList(4), sizes(at(HOME, 0), at(WORK, 10), at(HOME, 20), at(WORK, 30)));
        // Between two groups a single joins the nearer one across the boundary.
        assertEquals(Arrays.asList(3, 4), sizes(at(HOME, 0, 1, 2), at(WORK, 30), at(HOME, 45, 46, 47)));
        // Not close in time: it stays alone.
        assertEquals(Arrays.asList(3, 1), sizes(at(HOME, 0, 1, 2), at(WORK, 90)));
    }

    @Test
    public void groupsOverFiftyAreSplitEvenly() {
        // Pictures one minute apart at one place, so without the size limit all 101 would form a
        // single group.
        int[] minutes = new int[101];
        for (int i = 0; i < minutes.length; ++i) {
            minutes[i] = i;
        }
        // 101 / 3 = 33 with a remainder of 2, and the remainder goes to the last part, giving 33,
        // 33, 35.
        assertEquals(Arrays.asList(33, 33, 35), sizes(at(HOME, minutes)));
        // Exactly 50 stays whole, so only a group over fifty is split.
        assertEquals(Arrays.asList(50), sizes(at(HOME, Arrays.copyOf(minutes, 50))));
    }

    @Test
    public void groupsSharingADayAreFlaggedVisible() {
        // 09:00 and 15:00 on one day, then 09:00 the next day.
        sizes(at(HOME, 0, 1, 2), at(HOME, 360, 361, 362), at(HOME, 1440, 1441, 1442));
        // Minutes 360 and 1440 after 09:00 are 15:00 the same day and 09:00 the next day. The
        // first two groups share a day and are flagged; the third is alone on its day.
        List groups = grouper.getGroups();
        assertEquals(3, groups.size());
        assertEquals(true, ((PhotoGroup) groups.get(0)).isVisible());
        assertEquals(true, ((PhotoGroup) groups.get(1)).isVisible());
        assertEquals(false, ((PhotoGroup) groups.get(2)).isVisible());
    }

    // Groups the runs of pictures in order and gives the group sizes.
    private List sizes(ArrayList... runs) {
        // Runs are concatenated as given, so the caller must pass them in time order.
        ArrayList pictures = new ArrayList();
        for (ArrayList run : runs) {
            pictures.addAll(run);
        }
        // Tests call sizes several times on one grouper and each result stands alone, so each call
        // to group gives a result of its own, read back through getGroups.
        grouper.group(pictures);
        List sizes = new ArrayList();
        for (Object group : grouper.getGroups()) {
            sizes.add(((PhotoGroup) group).getSize());
        }
        return sizes;
    }

    // Pictures taken at the place, the given minutes after 09:00 on May 2nd, 2024.
    private static ArrayList at(double[] place, int... minutes) {
        ArrayList pictures = new ArrayList();
        // clear() zeroes the seconds and milliseconds, so every time is a whole number of minutes
        // after 09:00 in the default time zone.
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(2024, Calendar.MAY, 2, 9, 0);
        for (int minute : minutes) {
            // The long literal keeps the product from overflowing; minute 1440 adds 86,400,000 ms,
            // exactly one day.
            long time = calendar.getTimeInMillis() + minute * 60000L;
            // The path comes from the time, so every picture in a test has its own path.
            pictures.add(new PicFileStruct("/sdcard/DCIM/" + time + ".jpg", time, place[0], place[1], "cam", "Camera"));
        }
        return pictures;
    }
}
