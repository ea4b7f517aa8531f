/*
 * Stand-in for the tachograph file parser library (see ParseTachoDownload): one company lock of a
 * vehicle unit's overview transfer.
 */
package com.svt.tachosafe.api.models.legacy.overview;

import com.svt.tachosafe.api.models.legacy.CardNumber;
import com.svt.tachosafe.api.models.legacy.Named;

public class VuCompanyLocksRecord {

    private final long lockIn;
    private final long lockOut;
    private final Named companyName;
    private final CardNumber cardNumber;

    public VuCompanyLocksRecord(long lockIn, long lockOut, String companyName, String cardNumber) {
        this.lockIn = lockIn;
        this.lockOut = lockOut;
        this.companyName = new Named(companyName);
        this.cardNumber = new CardNumber(cardNumber);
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

    public CardNumber getCompanyCardNumber() {
        return cardNumber;
    }
}
