/*
 * Stand-in for the tachograph file parser library (see ParseTachoDownload): one day of a vehicle
 * unit's activities transfer.
 */
package com.svt.tachosafe.api.models.legacy.activity;

import com.svt.tachosafe.api.models.legacy.ActivityChangeInfo;
import java.util.List;

public class Activity {

    private final long timeReal;
    private final VuActivityDailyData dailyData;

    public Activity(long timeReal, List<ActivityChangeInfo> changes) {
        this.timeReal = timeReal;
        this.dailyData = new VuActivityDailyData(changes);
    }

    /**
     * The day, in seconds since 1970 (00:00 UTC).
     */
    public long getTimeReal() {
        return timeReal;
    }

    public VuActivityDailyData getVuActivityDailyData() {
        return dailyData;
    }

    public static class VuActivityDailyData {

        private final List<ActivityChangeInfo> changes;

        VuActivityDailyData(List<ActivityChangeInfo> changes) {
            this.changes = changes;
        }

        public List<ActivityChangeInfo> getActivityChangeInfos() {
            return changes;
        }
    }
}
