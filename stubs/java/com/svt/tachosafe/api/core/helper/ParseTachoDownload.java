/*
 * Stand-in for the tachograph file parser library that TachoParser imports; no registry serves it.
 * It reads a generation-1 vehicle unit download (.DDD) as EU Regulation 3821/85 Annex 1B lays it
 * out: the transfers 76 01 overview, 76 02 activities (one per day), 76 03 events and faults,
 * 76 04 detailed speed and 76 05 technical data, each ending in a 128-byte signature.
 * There are no certificates here to verify signatures against, so the signature checks judge what
 * the file itself carries: each transfer's signature block present, whole and not blank, and the
 * certificates not blank. A test tachograph is one whose member state certificate names the
 * authority "TST" (see Blocks).
 */
package com.svt.tachosafe.api.core.helper;

import com.svt.tachosafe.api.models.legacy.ActivityChangeInfo;
import com.svt.tachosafe.api.models.legacy.TachoDownload;
import com.svt.tachosafe.api.models.legacy.activity.Activity;
import com.svt.tachosafe.api.models.legacy.overview.VuCompanyLocksRecord;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;

public class ParseTachoDownload {

    public enum SignatureErrors {
        DetailedSpeedError, EventAndFaultsError, TechnicalDataError, OverViewError, CertificateError
    }

    private final ArrayList<SignatureErrors> signErrors = new ArrayList<>();
    private final ArrayList<Long> activitySignErrors = new ArrayList<>();
    private boolean test;

    public TachoDownload parseFile(String filename) throws IOException {
        ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(Paths.get(filename)));
        TachoDownload.Overview overview = null;
        ArrayList<Activity> activities = new ArrayList<>();
        Object eventsFaults = null;
        Object technicalData = null;
        while (b.hasRemaining()) {
            if (b.get() != 0x76) {
                throw new IOException("Not a vehicle unit transfer at " + (b.position() - 1));
            }
            int trep = b.get();
            switch (trep) {
                case 0x01:
                    overview = overview(b);
                    break;
                case 0x02:
                    Activity day = activity(b);
                    activities.add(day);
                    if (!Blocks.signature(b)) {
                        activitySignErrors.add(day.getTimeReal() * 1000L);
                    }
                    break;
                case 0x03:
                    eventsFaults = eventsFaults(b);
                    check(b, SignatureErrors.EventAndFaultsError);
                    break;
                case 0x04:
                    Blocks.skip(b, 64 * (b.getShort() & 0xFFFF));
                    check(b, SignatureErrors.DetailedSpeedError);
                    break;
                case 0x05:
                    Blocks.skip(b, 116 + 20);
                    int calibrations = b.get() & 0xFF;
                    Blocks.skip(b, 167 * calibrations);
                    technicalData = calibrations;
                    check(b, SignatureErrors.TechnicalDataError);
                    break;
                default:
                    throw new IOException("Unknown transfer 76 " + trep);
            }
        }
        if (overview == null) {
            throw new IOException("No overview transfer");
        }
        return new TachoDownload(overview, activities, eventsFaults, technicalData, signErrors.isEmpty() && activitySignErrors.isEmpty());
    }

    private TachoDownload.Overview overview(ByteBuffer b) {
        byte[] memberState = new byte[Blocks.CERTIFICATE];
        byte[] vu = new byte[Blocks.CERTIFICATE];
        b.get(memberState);
        b.get(vu);
        test = Blocks.test(memberState);
        if (Blocks.blank(memberState) || Blocks.blank(vu)) {
            signErrors.add(SignatureErrors.CertificateError);
        }
        String vin = Blocks.text(b, 17);
        short nation = (short) (b.get() & 0xFF);
        String vrn = Blocks.name(b, 14);
        long now = Blocks.time(b);
        Blocks.skip(b, 8 + 1 + 4);
        String cardNumber = Blocks.cardNumber(b);
        String company = Blocks.name(b, 36);
        ArrayList<VuCompanyLocksRecord> locks = new ArrayList<>();
        for (int i = b.get() & 0xFF; i > 0; i--) {
            long in = Blocks.time(b);
            long out = Blocks.time(b);
            String name = Blocks.name(b, 36);
            Blocks.skip(b, 36);
            locks.add(new VuCompanyLocksRecord(in, out, name, Blocks.cardNumber(b)));
        }
        Blocks.skip(b, 31 * (b.get() & 0xFF));
        check(b, SignatureErrors.OverViewError);
        return new TachoDownload.Overview(vin, nation, vrn, now, company, cardNumber, locks);
    }

    private Activity activity(ByteBuffer b) {
        long day = Blocks.time(b);
        Blocks.skip(b, 3);
        Blocks.skip(b, 129 * (b.getShort() & 0xFFFF));
        ArrayList<ActivityChangeInfo> changes = new ArrayList<>();
        for (int i = b.getShort() & 0xFFFF; i > 0; i--) {
            changes.add(new ActivityChangeInfo(b.getShort() & 0xFFFF));
        }
        Blocks.skip(b, 28 * (b.get() & 0xFF));
        Blocks.skip(b, 5 * (b.getShort() & 0xFFFF));
        return new Activity(day, changes);
    }

    private Object eventsFaults(ByteBuffer b) {
        int faults = b.get() & 0xFF;
        Blocks.skip(b, 82 * faults);
        int events = b.get() & 0xFF;
        Blocks.skip(b, 83 * events);
        Blocks.skip(b, 9);
        Blocks.skip(b, 31 * (b.get() & 0xFF));
        Blocks.skip(b, 98 * (b.get() & 0xFF));
        return faults + events;
    }

    private void check(ByteBuffer b, SignatureErrors error) {
        if (!Blocks.signature(b)) {
            signErrors.add(error);
        }
    }

    public ArrayList<SignatureErrors> getSignError() {
        return signErrors;
    }

    /**
     * The days, in milliseconds, whose activities transfer has no whole signature.
     */
    public ArrayList<Long> getActivitySignError() {
        return activitySignErrors;
    }

    public boolean isTestTachograph() {
        return test;
    }
}
