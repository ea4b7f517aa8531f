/*
 * Stand-in for the tachograph file parser library (see ParseTachoDownload): one company lock of a
 * vehicle unit's overview transfer.
 */
package com.svt.tachosafe.api.models.legacy.overview;

public class VuCompanyLocksRecord {

    private final long lockIn;
    private final long lockOut;
    private final Named companyName;
    private final CompanyCardNumber cardNumber;

    public VuCompanyLocksRecord(long lockIn, long lockOut, String companyName, String cardNumber) {
        this.lockIn = lockIn;
        this.lockOut = lockOut;
        this.companyName = new Named(companyName);
        this.cardNumber = new CompanyCardNumber(cardNumber);
    }

    /**
     * Seconds since 1970.
     */
    public long getLockInTime() {
        return lockIn;
    }

    /**
     * Seconds since 1970; 0xFFFFFFFF while the lock is on.
     */
    public long getLockOutTime() {
        return lockOut;
    }

    public Named getComapnyName() {
        return companyName;
    }

    public CompanyCardNumber getCompanyCardNumber() {
        return cardNumber;
    }

    public static class Named {

        private final String name;

        Named(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    public static class CompanyCardNumber {

        private final String number;

        CompanyCardNumber(String number) {
            this.number = number;
        }

        public Object getCardNumber() {
            return number;
        }
    }
}
