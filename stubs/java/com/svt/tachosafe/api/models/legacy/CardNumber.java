/*
 * Stand-in for the tachograph file parser library (see ParseTachoDownload): the 16-character
 * number of a card named in a file's record.
 */
package com.svt.tachosafe.api.models.legacy;

public class CardNumber {

    private final String number;

    public CardNumber(String number) {
        this.number = number;
    }

    public String getCardNumber() {
        return number;
    }
}
