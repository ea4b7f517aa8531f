/*
 * Stand-in for the tachograph file parser library (see ParseTachoDownload): one day of a driver
 * card's activity file.
 */
package com.svt.tachosafe.api.models.legacy.card;

import com.svt.tachosafe.api.models.legacy.ActivityChangeInfo;
import java.util.List;

public class ActivityDailyRecord {

    private final long date;
    private final List<ActivityChangeInfo> changes;

    public ActivityDailyRecord(long date, List<ActivityChangeInfo> changes) {
        this.date = date;
        this.changes = changes;
    }

    /**
     * The day, in seconds since 1970.
     */
    public long getActivityRecordDate() {
        return date;
    }

    public List<ActivityChangeInfo> getActivityChangeInfos() {
        return changes;
    }
}
