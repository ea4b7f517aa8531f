/*
 * Uses the tachosafe library to read tachograph files and turns the result into flags, dates and
 * gap lists for the caller. ParseDriverCard and GetLastActivityDate keep the parsed card, which
 * the card getters read. ParseTachoDownload keeps the download and from it works out the company
 * lock state, the first and last activity times and the days with no activity record. The error
 * field is reset only by ParseTachoDownload; the card methods only ever set it to Signature.
 * getCountry prefers the download over the card whenever both have been parsed.
 */
package IxteNix;

import com.svt.tachosafe.api.core.helper.ParseDriverCard;
import com.svt.tachosafe.api.core.helper.ParseTachoDownload;
import com.svt.tachosafe.api.models.legacy.TachoDownload;
import com.svt.tachosafe.api.models.legacy.activity.Activity;
import com.svt.tachosafe.api.models.legacy.card.ActivityDailyRecord;
import com.svt.tachosafe.api.models.legacy.overview.VuCompanyLocksRecord;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.stream.Collectors;

import org.slf4j.Logger;

/**
 * Parses either a driver card file or a vehicle unit download and keeps the results in fields read
 * through getters. Each parse sets only its own fields, so values from an earlier call can remain;
 * a download's gap and activity signature lists start empty on each download parse.
 */
public class TachoParser {

    private final Logger logger;
    /**
     * Reset to NoError only at the start of ParseTachoDownload, so a Signature set by a card parse
     * stays until the next download parse.
     */
    private Error error;
    private boolean companyCardLockedIn;
    private boolean companyCardLockedOut;
    private boolean otherCompanyCardLockedIn;
    private boolean sameCompanyCompanyCard;
    private boolean noCompanyCardLockedIn;
    /**
     * Taken from the library's test flag by whichever parse ran last.
     */
    private boolean Test;
    private boolean noEventAndFaults;
    private boolean noTechnicalData;
    private String companyName;
    private String cardNumber;
    private String lockinCompanyName;
    private String lockinCardNumber;
    private long lockinDate;
    private String lastLockInCompanyName;
    private String lastLockInCardNumber;
    private long lastLockInDate;
    private long lastLockOutDate;
    private long firstActivity;
    private long lastActivity;

    /**
     * These raw lists hold dates as strings from Globals.getFormatedDay, not as timestamps.
     */
    private final ArrayList noActivityDay;
    private final ArrayList noActivityStart;
    private final ArrayList noActivityEnd;
    /**
     * Replaced by the library's list on every download parse that gets past file parsing.
     */
    private ArrayList<ParseTachoDownload.SignatureErrors> SignError;
    private ArrayList<Long> ActivitySignError;
    private final SmartCardReader screader;
    private ParseDriverCard parseDriverCard;
    private com.svt.tachosafe.api.models.legacy.card.DriverCard driverCard;
    private ParseTachoDownload parseTachoDownload;
    private TachoDownload tachoDownload;

    /**
     * Counts the days with no record between the first and last active days; getDownloadDays adds
     * it to the record count.
     */
    private long missingDays;

    public enum Error {

        /**
         * Signature also covers any exception thrown while parsing, not only failed signature
         * checks.
         */
        NoError(), Signature(), NoActivityRecord(), NoActivityChangeInfo(), NoActivityOnTheFirstDate(), NoActivityOnTheLastDate()
    }

    public TachoParser(Logger logger, SmartCardReader screader) {
        this.logger = logger;
        this.error = Error.NoError;
        this.companyCardLockedIn = false;
        this.otherCompanyCardLockedIn = false;
        this.sameCompanyCompanyCard = false;
        this.noCompanyCardLockedIn = false;
        this.companyCardLockedOut = false;
        this.Test = false;
        this.noEventAndFaults = false;
        this.noTechnicalData = false;
        this.noActivityDay = new ArrayList();
        this.noActivityStart = new ArrayList();
        this.noActivityEnd = new ArrayList();
        this.SignError = new ArrayList();
        this.ActivitySignError = new ArrayList();
        this.screader = screader;
    }

    public TachoDownload getTachoDownload() {
        return tachoDownload;
    }

    public Error getError() {
        return error;
    }

    public boolean isCompanyCardLockedIn() {
        return companyCardLockedIn;
    }

    public boolean isCompanyCardLockedOut() {
        return companyCardLockedOut;
    }

    public boolean isOtherCompanyCardLockedIn() {
        return otherCompanyCardLockedIn;
    }

    public boolean isSameCompanyCompanyCard() {
        return sameCompanyCompanyCard;
    }

    public boolean isNoCompanyCardLockedIn() {
        return noCompanyCardLockedIn;
    }

    public boolean isTest() {
        return Test;
    }

    public boolean isNoEventAndFaults() {
        return noEventAndFaults;
    }

    public boolean isNoTechnicalData() {
        return noTechnicalData;
    }

    /**
     * True when any gap list has an entry; this differs from Error.NoActivityRecord, which means
     * the download held no activity records at all.
     */
    public boolean isNoActivityRecord() {
        return (!noActivityDay.isEmpty() || !noActivityStart.isEmpty() || !noActivityEnd.isEmpty());
    }

    public long getLockinDate() {
        return lockinDate;
    }

    public String getLastLockInCompanyName() {
        return lastLockInCompanyName;
    }

    public String getLastLockInCardNumber() {
        return lastLockInCardNumber;
    }

    public long getLastLockInDate() {
        return lastLockInDate;
    }

    public String getCompanyName() {
        return companyName;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public String getLockinCompanyName() {
        return lockinCompanyName;
    }

    public String getLockinCardNumber() {
        return lockinCardNumber;
    }

    public long getLastLockOutDate() {
        return lastLockOutDate;
    }

    public long getFirstActivity() {
        return firstActivity;
    }

    public long getLastActivity() {
        return lastActivity;
    }

    public ArrayList getNoActivityDay() {
        return noActivityDay;
    }

    public ArrayList getNoActivityStart() {
        return noActivityStart;
    }

    public ArrayList getNoActivityEnd() {
        return noActivityEnd;
    }

    public ArrayList<ParseTachoDownload.SignatureErrors> getSignError() {
        return SignError;
    }

    public ArrayList<Long> getActivitySignError() {
        return ActivitySignError;
    }

    /**
     * The card getters return "" (or -1 for the expiry date) until a card has been parsed.
     */
    public String getDriverCardCardNumber() {
        if (driverCard == null) {
            return "";
        } else {
            return driverCard.getIdentification().getCardIdentification().getCardNumber().getCardNumber();
        }
    }

    public long getCardExpiryDate() {
        if (driverCard == null) {
            return -1;
        } else {
            return driverCard.getIdentification().getCardIdentification().getCardExpiryDate();
        }
    }

    public String getLastName() {
        if (driverCard == null) {
            return "";
        } else {
            return driverCard.getIdentification().getDriverCardHolderIdentification().getCardHolderName().getHolderSurname().getName();
        }
    }

    public String getFirstName() {
        if (driverCard == null) {
            return "";
        } else {
            return driverCard.getIdentification().getDriverCardHolderIdentification().getCardHolderName().getHolderFirstNames().getName();
        }
    }

    public String getCardHolderPreferredLanguage() {
        if (driverCard == null) {
            return "";
        } else {
            return driverCard.getIdentification().getDriverCardHolderIdentification().getCardHolderPreferredLanguage();
        }
    }

    public String getVIN() {
        if (tachoDownload == null || tachoDownload.getOverview() == null || tachoDownload.getOverview().getVehicleIdentificationNumber() == null) {
            return "";
        } else {
            return tachoDownload.getOverview().getVehicleIdentificationNumber();
        }
    }

    public String getVRN() {
        if (tachoDownload == null || tachoDownload.getOverview() == null || tachoDownload.getOverview().getVehicleRegistrationIdentification() == null || tachoDownload.getOverview().getVehicleRegistrationIdentification().getVehicleRegistrationNumber() == null || tachoDownload.getOverview().getVehicleRegistrationIdentification().getVehicleRegistrationNumber().getVehicleRegNumber() == null) {
            return "";
        } else {
            return tachoDownload.getOverview().getVehicleRegistrationIdentification().getVehicleRegistrationNumber().getVehicleRegNumber();
        }
    }

    /**
     * When neither a download nor a card has been parsed, 0 is returned.
     */
    public short getCountry() {
        if (tachoDownload != null) {
            return tachoDownload.getOverview().getVehicleRegistrationIdentification().get_vehicleRegistrationNation();
        } else if (driverCard != null) {
            return driverCard.getIdentification().getCardIdentification().get_cardIssuingMemberState();
        } else {
            return 0x0;
        }
    }

    /**
     * For example, 30 daily records with missingDays at 3 give 33 days.
     */
    public long getDownloadDays() {
        if (tachoDownload == null || tachoDownload.getActivities() == null) {
            return 0;
        } else {
            return tachoDownload.getActivities().size() + missingDays;
        }
    }

    /**
     * The download's current date and time, converted from seconds to milliseconds.
     */
    public long getDownloadTimes() {
        if (tachoDownload == null || tachoDownload.getOverview() == null) {
            return 0;
        } else {
            return tachoDownload.getOverview().getCurrentDateTime() * 1000L;
        }
    }

    /**
     * error is not reset first, so this only ever sets it to Signature: when the card is unsigned
     * or when parsing throws. If parseFile throws, the card from an earlier parse is kept.
     */
    public void ParseDriverCard(String filename) {
        try {
            parseDriverCard = new ParseDriverCard();
            driverCard = parseDriverCard.parseFile(filename);
            Test = parseDriverCard.isTestDriverCard();
            if (!driverCard.isSigned()) {
                error = Error.Signature;
            }
        } catch (Exception ex) {
            error = Error.Signature;
            logger.error(null, ex);
        }
    }

    /**
     * Takes the last daily record and adds the time of its last activity change, in minutes times
     * 60. For example, a change at 1020 minutes adds 61200 to the record date. An empty record
     * list or change list throws, which sets Signature and returns 0.
     */
    public long GetLastActivityDate(String filename) {
        try {
            parseDriverCard = new ParseDriverCard();
            driverCard = parseDriverCard.parseFile(filename);
            ActivityDailyRecord lastactivity = driverCard.getCardDriverActivity().getActivityDailyRecords().get(driverCard.getCardDriverActivity().getActivityDailyRecords().size() - 1);
            return lastactivity.getActivityRecordDate() + lastactivity.getActivityChangeInfos().get(lastactivity.getActivityChangeInfos().size() - 1).getTimeOfChange() * 60;
        } catch (Exception ex) {
            error = Error.Signature;
            logger.error(null, ex);
            return 0;
        }
    }

    public void ParseTachoDownload(String filename) {
        // Clears the state of the previous download parse before anything can fail or return
        // early.
        error = Error.NoError;
        noActivityDay.clear();
        noActivityStart.clear();
        noActivityEnd.clear();
        ActivitySignError = new ArrayList();
        int i;
        logger.info("Filename : " + filename);
        try {
            parseTachoDownload = new ParseTachoDownload();
            tachoDownload = parseTachoDownload.parseFile(filename);
            SignError = parseTachoDownload.getSignError();
            Test = parseTachoDownload.isTestTachograph();

            // An unsigned download stops parsing with Signature. A signed download that has
            // signature errors only logs them and goes on.
            if (!tachoDownload.isSigned() || !SignError.isEmpty()) {
                ActivitySignError = parseTachoDownload.getActivitySignError();
                Iterator it = SignError.iterator();
                while (it.hasNext()) {
                    ParseTachoDownload.SignatureErrors e = (ParseTachoDownload.SignatureErrors) it.next();
                    logger.error("Signature error : " + e.name());
                }
                if (!ActivitySignError.isEmpty()) {
                    logger.error("Activity signature error(s) : " + ActivitySignError.stream().map(date -> Globals.getFormatedDate((long) date, false, false, true)).collect(Collectors.joining(", ")));
                }
                if (!tachoDownload.isSigned()) {
                    error = Error.Signature;
                    return;
                }
            }
            // Starts with the company and card taken from the download itself; a company card
            // present in the reader then takes precedence.
            companyName = tachoDownload.getOverview().getVuDownloadActivityData().getCompanyOrWorkshopName().getName();
            cardNumber = tachoDownload.getOverview().getVuDownloadActivityData().getFullCardNumber().getCardNumber().toString();
            logger.info("Previous authentication company Name : " + companyName + " card number : " + cardNumber);

            if (screader != null && screader.getCompanycard() != null) {
                companyName = screader.getCompanycard().getCompanyName();
                cardNumber = screader.getCompanycard().getCardNumber();
                logger.info("Authentication company Name : " + companyName + " card number : " + cardNumber);
            }

            //COMPANY LOCK     
            ArrayList<VuCompanyLocksRecord> companylocksarray = tachoDownload.getOverview().getVuCompanyLocksData().getVuCompanyLocksRecords();
            VuCompanyLocksRecord companylockedin = null;
            for (VuCompanyLocksRecord companylock : companylocksarray) {
                // Lock times are in seconds, so the current time is divided by 1000. The first
                // record in list order whose lock-out lies in the future counts as the active
                // lock.
                if (companylock.getLockOutTime() > System.currentTimeMillis() / 1000) {
                    //company lock still on
                    companylockedin = companylock;
                    break;
                }
            }
            // The last record in the list is reported as the last lock, with its times converted
            // to milliseconds; with no records all these values are cleared.
            if (companylocksarray.isEmpty()) {
                noCompanyCardLockedIn = true;
                lastLockInCompanyName = "";
                lastLockInCardNumber = "";
                lastLockInDate = 0;
                lastLockOutDate = 0;
            } else {
                noCompanyCardLockedIn = false;
                VuCompanyLocksRecord lastcompanylock = companylocksarray.get(companylocksarray.size() - 1);
                lastLockInCompanyName = lastcompanylock.getComapnyName().getName();
                lastLockInCardNumber = lastcompanylock.getCompanyCardNumber().getCardNumber().toString();
                lastLockInDate = lastcompanylock.getLockInTime() * 1000L;
                lastLockOutDate = lastcompanylock.getLockOutTime() * 1000L;
            }
            if (companylockedin == null) {
                // With no active lock, the card counts as locked out when the last lock belongs to
                // a company of the same name.
                if (!noCompanyCardLockedIn && lastLockInCompanyName.equals(companyName)) {
                    logger.info("Company Card Locked Out : " + Globals.getFormatedDayHour(lastLockOutDate, false));
                    companyCardLockedOut = true;
                } else {
                    companyCardLockedOut = false;
                }

                lockinCompanyName = "";
                lockinCardNumber = "";
                lockinDate = 0;
                companyCardLockedIn = false;
                otherCompanyCardLockedIn = false;
                sameCompanyCompanyCard = false;
            } else {
                // company lock still on
                lockinCompanyName = companylockedin.getComapnyName().getName();
                lockinCardNumber = companylockedin.getCompanyCardNumber().getCardNumber().toString();
                lockinDate = companylockedin.getLockInTime() * 1000L;
                logger.info("Lockedin company Name : " + lockinCompanyName + " card number : " + lockinCardNumber);
                logger.info("LockinDate: " + Globals.getFormatedDayHour(lockinDate, false));

                // Only the first 13 characters of the card numbers are compared. A match means
                // this company's card holds the lock; otherwise another card does, and
                // sameCompanyCompanyCard shows whether its company name matches. A card number
                // shorter than 13 characters throws here and ends in the catch.
                if (lockinCardNumber.substring(0, 13).equals(cardNumber.substring(0, 13))) {
                    companyCardLockedIn = true;
                    otherCompanyCardLockedIn = false;
                    sameCompanyCompanyCard = false;
                } else {
                    companyCardLockedIn = false;
                    otherCompanyCardLockedIn = true;
                    if (lockinCompanyName.equals(companyName)) {
                        sameCompanyCompanyCard = true;
                    } else {
                        sameCompanyCompanyCard = false;
                    }
                }
                companyCardLockedOut = false;
            }
            //VEHICLE ACTIVITY DATA
            ArrayList<Activity> activityarray = tachoDownload.getActivities();
            int activitiesSize = activityarray.size();
            logger.info("Activity Record Count : " + activitiesSize);
            // No daily records means there is nothing to scan, so parsing stops with
            // NoActivityRecord.
            if (activitiesSize == 0) {
                error = Error.NoActivityRecord;
                return;
            }
            // Moves forward to the first record that has activity changes, stopping at the last
            // index. For example, with records [empty, empty, full] it ends at i = 2.
            for (i = 0; (activityarray.get(i).getVuActivityDailyData().getActivityChangeInfos() == null || activityarray.get(i).getVuActivityDailyData().getActivityChangeInfos().isEmpty()) && i < activitiesSize - 1; i++) {
            }
            // The scan stopped on the last record and that record has no changes either, so no
            // record in the download has any.
            if (i == activitiesSize - 1 && (activityarray.get(i).getVuActivityDailyData().getActivityChangeInfos() == null || activityarray.get(i).getVuActivityDailyData().getActivityChangeInfos().isEmpty())) {
                error = Error.NoActivityChangeInfo;
                return;
            }
            // Leading empty days are flagged but parsing goes on; a later error value, such as
            // NoActivityOnTheLastDate, replaces this one.
            if (i > 0) {
                error = Error.NoActivityOnTheFirstDate;
            }

            final int firstActivityIndex = i;
            // For example, a first change at 480 minutes gives (timeReal + 1 + 28800) * 1000 -
            // 86400000 milliseconds, which is one day before 08:00:01 on that record's date.
            firstActivity = (activityarray.get(i).getTimeReal() + 1L + activityarray.get(i).getVuActivityDailyData().getActivityChangeInfos().get(0).getTimeOfChange() * 60) * 1000L - 86400000L;  // if 00h00 -> digital tachograph return the same day, otherwise back to the previous day
            // Moves backward to the last record with changes; it cannot pass the record found by
            // the forward scan.
            for (i = activitiesSize - 1; (activityarray.get(i).getVuActivityDailyData().getActivityChangeInfos() == null || activityarray.get(i).getVuActivityDailyData().getActivityChangeInfos().isEmpty()) && i > 0; i--) {
            }
            if (i != activitiesSize - 1) {
                error = Error.NoActivityOnTheLastDate;
            }

            final int lastActivityIndex = i;
            // Uses the day timestamp of the last active record, with no change time added.
            lastActivity = activityarray.get(lastActivityIndex).getTimeReal() * 1000L;
            
            logger.info("First activity : " + Globals.getFormatedDayHour(firstActivity, false) + " last activity : " + Globals.getFormatedDayHour(lastActivity, false));
            
            // Compares the timestamps of neighbouring records, in seconds, from the first to the
            // last active record, empty days between them included. For example, a jump of 4 days
            // adds a range from the day after the previous record to the day before the current
            // one and adds 3 to missingDays. A jump of 2 days adds one missing day, and a jump of
            // exactly 1 day adds nothing.
            long previoustimestamp = activityarray.get(firstActivityIndex).getTimeReal();
            missingDays = 0;
            for (i = firstActivityIndex + 1; i <= lastActivityIndex; i++) {
                long currenttimestamp = activityarray.get(i).getTimeReal();
                if (currenttimestamp - previoustimestamp > 172800) {
                    noActivityStart.add(Globals.getFormatedDay((previoustimestamp + 86400) * 1000, false));
                    noActivityEnd.add(Globals.getFormatedDay((currenttimestamp - 86400) * 1000, false));
                    missingDays += (currenttimestamp - previoustimestamp) / 86400 - 1;
                    logger.info("No activity record between " + Globals.getFormatedDay((previoustimestamp + 86400) * 1000, false) + " and : " + Globals.getFormatedDay((currenttimestamp - 86400) * 1000, false));
                } else if (currenttimestamp - previoustimestamp > 86400) {
                    noActivityDay.add(Globals.getFormatedDay((previoustimestamp + 86400) * 1000, false));
                    missingDays += 1;
                    logger.info("No activity recor on day " + Globals.getFormatedDay((previoustimestamp + 86400) * 1000, false));
                }

                previoustimestamp = currenttimestamp;

            }

            // A missing section shows up as a null reference from the library.
            noEventAndFaults = (tachoDownload.getEventsFaults() == null);
            noTechnicalData = (tachoDownload.getTechnicalData() == null);

        } catch (Exception ex) {
            logger.error(null, ex);
            error = Error.Signature;
        }
    }

}
