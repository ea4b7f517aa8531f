/*
 * Stand-in for the tachograph file parser library (see ParseTachoDownload): a vehicle unit
 * download as ParseTachoDownload reads it.
 */
package com.svt.tachosafe.api.models.legacy;

import com.svt.tachosafe.api.models.legacy.activity.Activity;
import com.svt.tachosafe.api.models.legacy.overview.VuCompanyLocksRecord;
import java.util.ArrayList;

public class TachoDownload {

    private final Overview overview;
    private final ArrayList<Activity> activities;
    private final Object eventsFaults;
    private final Object technicalData;
    private final boolean signed;

    public TachoDownload(Overview overview, ArrayList<Activity> activities, Object eventsFaults, Object technicalData, boolean signed) {
        this.overview = overview;
        this.activities = activities;
        this.eventsFaults = eventsFaults;
        this.technicalData = technicalData;
        this.signed = signed;
    }

    /**
     * True when every transfer carries its whole signature block.
     */
    public boolean isSigned() {
        return signed;
    }

    public Overview getOverview() {
        return overview;
    }

    public ArrayList<Activity> getActivities() {
        return activities;
    }

    /**
     * The events and faults transfer, null when the download has none.
     */
    public Object getEventsFaults() {
        return eventsFaults;
    }

    /**
     * The technical data transfer, null when the download has none.
     */
    public Object getTechnicalData() {
        return technicalData;
    }

    public static class Overview {

        private final String vin;
        private final VehicleRegistrationIdentification registration;
        private final long currentDateTime;
        private final VuDownloadActivityData downloadActivity;
        private final VuCompanyLocksData locks;

        public Overview(String vin, short nation, String vrn, long currentDateTime, String company, String cardNumber, ArrayList<VuCompanyLocksRecord> locks) {
            this.vin = vin;
            this.registration = new VehicleRegistrationIdentification(nation, vrn);
            this.currentDateTime = currentDateTime;
            this.downloadActivity = new VuDownloadActivityData(company, cardNumber);
            this.locks = new VuCompanyLocksData(locks);
        }

        public String getVehicleIdentificationNumber() {
            return vin;
        }

        public VehicleRegistrationIdentification getVehicleRegistrationIdentification() {
            return registration;
        }

        /**
         * Seconds since 1970.
         */
        public long getCurrentDateTime() {
            return currentDateTime;
        }

        public VuDownloadActivityData getVuDownloadActivityData() {
            return downloadActivity;
        }

        public VuCompanyLocksData getVuCompanyLocksData() {
            return locks;
        }
    }

    public static class VehicleRegistrationIdentification {

        private final short nation;
        private final VehicleRegistrationNumber number;

        VehicleRegistrationIdentification(short nation, String number) {
            this.nation = nation;
            this.number = new VehicleRegistrationNumber(number);
        }

        public short get_vehicleRegistrationNation() {
            return nation;
        }

        public VehicleRegistrationNumber getVehicleRegistrationNumber() {
            return number;
        }
    }

    public static class VehicleRegistrationNumber {

        private final String number;

        VehicleRegistrationNumber(String number) {
            this.number = number;
        }

        public String getVehicleRegNumber() {
            return number;
        }
    }

    public static class VuDownloadActivityData {

        private final Named company;
        private final CardNumber cardNumber;

        VuDownloadActivityData(String company, String cardNumber) {
            this.company = new Named(company);
            this.cardNumber = new CardNumber(cardNumber);
        }

        public Named getCompanyOrWorkshopName() {
            return company;
        }

        public CardNumber getFullCardNumber() {
            return cardNumber;
        }
    }

    public static class VuCompanyLocksData {

        private final ArrayList<VuCompanyLocksRecord> records;

        VuCompanyLocksData(ArrayList<VuCompanyLocksRecord> records) {
            this.records = records;
        }

        public ArrayList<VuCompanyLocksRecord> getVuCompanyLocksRecords() {
            return records;
        }
    }
}
