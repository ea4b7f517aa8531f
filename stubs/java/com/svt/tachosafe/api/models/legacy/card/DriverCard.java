/*
 * Stand-in for the tachograph file parser library (see ParseTachoDownload): a driver card file as
 * ParseDriverCard reads it.
 */
package com.svt.tachosafe.api.models.legacy.card;

import com.svt.tachosafe.api.models.legacy.CardNumber;
import com.svt.tachosafe.api.models.legacy.Named;

import java.util.List;

public class DriverCard {

    private final Identification identification;
    private final CardDriverActivity activity;
    private final boolean signed;

    public DriverCard(Identification identification, List<ActivityDailyRecord> days, boolean signed) {
        this.identification = identification;
        this.activity = new CardDriverActivity(days);
        this.signed = signed;
    }

    /**
     * True when every elementary file that needs one is followed by its whole signature block.
     */
    public boolean isSigned() {
        return signed;
    }

    public Identification getIdentification() {
        return identification;
    }

    public CardDriverActivity getCardDriverActivity() {
        return activity;
    }

    public static class Identification {

        private final CardIdentification card;
        private final DriverCardHolderIdentification holder;

        public Identification(short nation, String cardNumber, long expiry, String surname, String firstNames, String language) {
            this.card = new CardIdentification(nation, cardNumber, expiry);
            this.holder = new DriverCardHolderIdentification(surname, firstNames, language);
        }

        public CardIdentification getCardIdentification() {
            return card;
        }

        public DriverCardHolderIdentification getDriverCardHolderIdentification() {
            return holder;
        }
    }

    public static class CardIdentification {

        private final short nation;
        private final CardNumber number;
        private final long expiry;

        CardIdentification(short nation, String number, long expiry) {
            this.nation = nation;
            this.number = new CardNumber(number);
            this.expiry = expiry;
        }

        public CardNumber getCardNumber() {
            return number;
        }

        /**
         * Seconds since 1970.
         */
        public long getCardExpiryDate() {
            return expiry;
        }

        public short get_cardIssuingMemberState() {
            return nation;
        }
    }

    public static class DriverCardHolderIdentification {

        private final CardHolderName name;
        private final String language;

        DriverCardHolderIdentification(String surname, String firstNames, String language) {
            this.name = new CardHolderName(surname, firstNames);
            this.language = language;
        }

        public CardHolderName getCardHolderName() {
            return name;
        }

        public String getCardHolderPreferredLanguage() {
            return language;
        }
    }

    public static class CardHolderName {

        private final Named surname;
        private final Named firstNames;

        CardHolderName(String surname, String firstNames) {
            this.surname = new Named(surname);
            this.firstNames = new Named(firstNames);
        }

        public Named getHolderSurname() {
            return surname;
        }

        public Named getHolderFirstNames() {
            return firstNames;
        }
    }

    public static class CardDriverActivity {

        private final List<ActivityDailyRecord> days;

        CardDriverActivity(List<ActivityDailyRecord> days) {
            this.days = days;
        }

        public List<ActivityDailyRecord> getActivityDailyRecords() {
            return days;
        }
    }
}
