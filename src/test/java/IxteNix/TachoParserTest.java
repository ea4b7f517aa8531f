/*
 * Builds vehicle unit and driver card download files with TachoFileWriter, writes each to its own
 * temporary .DDD file and checks what TachoParser reports after ParseTachoDownload or
 * GetLastActivityDate. vehicle() gives a baseline of five consecutive days ending today, and each
 * test changes that baseline before parsing: locks, removed or emptied days, unsigned days,
 * missing sections. Day keys are whole seconds at midnight UTC, while several getters return
 * milliseconds, so those expected values are multiplied by 1000.
 */
package IxteNix;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

import standin.TachoFileWriter;

/**
 * TachoParser's rules on files the writer makes: company locks, missing days, empty days,
 * signatures, a card's last activity.
 */
class TachoParserTest {

    static final long DAY = 86400;
    /**
     * Start of the current UTC day in seconds, because integer division by DAY drops the time of
     * day; for example 1000000050 s gives 11574 days and so 999993600 s.
     */
    static final long TODAY = System.currentTimeMillis() / 1000 / DAY * DAY;
    /**
     * Set as the vehicle unit's cardNumber, so a lock made with this number counts as the
     * company's own card and a lock with any other number counts as another card.
     */
    static final String OURS = "H000000123456001";

    static TachoFileWriter.VehicleUnit vehicle() {
        TachoFileWriter.VehicleUnit vu = new TachoFileWriter.VehicleUnit();
        vu.vrn = "ABC-123";
        // One hour past midnight, so the download time is later than every day key, TODAY
        // included.
        vu.currentTime = TODAY + 3600;
        vu.company = "Ours";
        vu.cardNumber = OURS;
        // Five days, TODAY-4·DAY through TODAY. Later tests rely on this count (getDownloadDays()
        // is 5) and on which days are first and last. Change values act as minutes of the day, as
        // cardsLastActivity shows.
        for (long day = TODAY - 4 * DAY; day <= TODAY; day += DAY) {
            vu.days.put(day, new int[]{0, 480});
        }
        return vu;
    }

    static String file(TachoFileWriter.VehicleUnit vu) throws Exception {
        File f = File.createTempFile("vehicle", ".DDD");
        Files.write(f.toPath(), vu.toBytes());
        return f.getPath();
    }

    static TachoParser parse(TachoFileWriter.VehicleUnit vu) throws Exception {
        // Every parser in this class gets null as its second constructor argument.
        TachoParser parser = new TachoParser(LoggerFactory.getLogger(TachoParserTest.class), null);
        parser.ParseTachoDownload(file(vu));
        return parser;
    }

    /**
     * Adds one lock whose lock-in time is 100 days ago and parses the result; out is the lock-out
     * time, and TachoFileWriter.LOCKED means the card is still locked in.
     */
    static TachoParser locked(long out, String company, String card) throws Exception {
        TachoFileWriter.VehicleUnit vu = vehicle();
        vu.lock(TODAY - 100 * DAY, out, company, card);
        return parse(vu);
    }

    @Test
    void companyLocks() throws Exception {
        TachoParser ours = locked(TachoFileWriter.LOCKED, "Ours", OURS);
        assertTrue(ours.isCompanyCardLockedIn());
        assertFalse(ours.isOtherCompanyCardLockedIn());
        // getLockinDate is in milliseconds: the lock-in time in seconds times 1000.
        assertEquals((TODAY - 100 * DAY) * 1000, ours.getLockinDate());
        // Same company name with a different card number is reported as another card, but one of
        // the same company.
        TachoParser sameCompany = locked(TachoFileWriter.LOCKED, "Ours", "H000000999999001");
        assertTrue(sameCompany.isOtherCompanyCardLockedIn() && sameCompany.isSameCompanyCompanyCard());
        assertFalse(sameCompany.isCompanyCardLockedIn());
        TachoParser other = locked(TachoFileWriter.LOCKED, "Theirs", "H000000888888001");
        assertTrue(other.isOtherCompanyCardLockedIn());
        assertFalse(other.isSameCompanyCompanyCard());
        assertEquals("Theirs", other.getLastLockInCompanyName());
        // A lock-out yesterday ends the lock, so the card reads as locked out rather than locked
        // in.
        TachoParser lockedOut = locked(TODAY - DAY, "Ours", OURS);
        assertTrue(lockedOut.isCompanyCardLockedOut());
        assertFalse(lockedOut.isCompanyCardLockedIn());
        TachoParser none = parse(vehicle());
        assertTrue(none.isNoCompanyCardLockedIn());
        assertFalse(none.isCompanyCardLockedOut());
    }

    @Test
    void missingDaysAreCountedInTheDownloadDays() throws Exception {
        TachoFileWriter.VehicleUnit vu = vehicle();
        // Removing one inner day leaves a one-day gap, which is reported through getNoActivityDay
        // as that day's formatted date.
        vu.days.remove(TODAY - 3 * DAY);
        TachoParser one = parse(vu);
        assertEquals(List.of(Globals.getFormatedDay((TODAY - 3 * DAY) * 1000, false)), one.getNoActivityDay());
        // The count spans first to last day, so the gap is still included in the five.
        assertEquals(5, one.getDownloadDays());
        assertTrue(one.isNoActivityRecord());
        // Removing two more adjacent days widens the gap to TODAY-3·DAY through TODAY-DAY, which
        // is then reported as a start and an end instead.
        vu.days.remove(TODAY - 2 * DAY);
        vu.days.remove(TODAY - DAY);
        TachoParser range = parse(vu);
        assertEquals(List.of(Globals.getFormatedDay((TODAY - 3 * DAY) * 1000, false)), range.getNoActivityStart());
        assertEquals(List.of(Globals.getFormatedDay((TODAY - DAY) * 1000, false)), range.getNoActivityEnd());
        assertEquals(5, range.getDownloadDays());
        assertEquals(TachoParser.Error.NoError, range.getError());
        // The same parser reads a complete download, so the gap flag has to be reset by the new
        // parse and not kept from the previous one.
        range.ParseTachoDownload(file(vehicle()));
        assertFalse(range.isNoActivityRecord(), "a whole download after one with gaps");
    }

    @Test
    void activityErrors() throws Exception {
        TachoFileWriter.VehicleUnit vu = vehicle();
        // An empty change array keeps the day but gives it no changes. Doing this to the first day
        // yields NoActivityOnTheFirstDate, and to the last day NoActivityOnTheLastDate.
        vu.days.put(TODAY - 4 * DAY, new int[0]);
        assertEquals(TachoParser.Error.NoActivityOnTheFirstDate, parse(vu).getError());
        vu = vehicle();
        vu.days.put(TODAY, new int[0]);
        assertEquals(TachoParser.Error.NoActivityOnTheLastDate, parse(vu).getError());
        // With every day empty the error is NoActivityChangeInfo; once the map is cleared entirely
        // it becomes NoActivityRecord.
        vu.days.replaceAll((day, changes) -> new int[0]);
        assertEquals(TachoParser.Error.NoActivityChangeInfo, parse(vu).getError());
        vu.days.clear();
        assertEquals(TachoParser.Error.NoActivityRecord, parse(vu).getError());
        vu = vehicle();
        vu.eventsFaults = false;
        vu.technicalData = false;
        TachoParser missing = parse(vu);
        assertTrue(missing.isNoEventAndFaults() && missing.isNoTechnicalData());
    }

    @Test
    void unsignedDownloadIsASignatureError() throws Exception {
        TachoFileWriter.VehicleUnit vu = vehicle();
        // One unsigned day makes the whole download a Signature error, and getActivitySignError
        // lists that day in milliseconds.
        vu.unsignedDays.add(TODAY - DAY);
        TachoParser day = parse(vu);
        assertEquals(TachoParser.Error.Signature, day.getError());
        assertEquals(List.of((TODAY - DAY) * 1000), day.getActivitySignError());
    }

    @Test
    void cardsLastActivity() throws Exception {
        TachoFileWriter.DriverCardFile card = new TachoFileWriter.DriverCardFile();
        card.number = "H100000011111101";
        // The newest day's last change is at 630 minutes, so the expected last activity is
        // yesterday's midnight plus 37800 seconds, returned in seconds.
        card.days.put(TODAY - 2 * DAY, new int[]{0, 300});
        card.days.put(TODAY - DAY, new int[]{0, 480, 630});
        File f = File.createTempFile("card", ".DDD");
        Files.write(f.toPath(), card.toBytes());
        TachoParser parser = new TachoParser(LoggerFactory.getLogger(TachoParserTest.class), null);
        assertEquals(TODAY - DAY + 630 * 60, parser.GetLastActivityDate(f.getPath()));
        // The card number is available right after GetLastActivityDate, without any
        // ParseTachoDownload on this parser.
        assertEquals("H100000011111101", parser.getDriverCardCardNumber());
    }
}
