/*
 * Stand-in for the tachograph file parser library (see ParseTachoDownload): one activity change,
 * the 2-byte ActivityChangeInfo of Annex 1B ('scpaattttttttttt').
 */
package com.svt.tachosafe.api.models.legacy;

public class ActivityChangeInfo {

    private final int value;

    public ActivityChangeInfo(int value) {
        this.value = value;
    }

    /**
     * Minutes after 00:00 of the day.
     */
    public int getTimeOfChange() {
        return value & 0x7FF;
    }
}
