/*
 * Stand-in for the tachograph file parser library (see ParseTachoDownload): reading the data types
 * of EU Regulation 3821/85 Annex 1B (big-endian numbers, code-paged names, signature blocks).
 */
package com.svt.tachosafe.api.core.helper;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

class Blocks {

    static final int SIGNATURE = 128;
    static final int CERTIFICATE = 194;

    static String text(ByteBuffer b, int length) {
        byte[] bytes = new byte[length];
        b.get(bytes);
        return new String(bytes, StandardCharsets.ISO_8859_1).trim();
    }

    /**
     * A code page byte (n for ISO-8859-n) and the text.
     */
    static String name(ByteBuffer b, int length) {
        int codePage = b.get() & 0xFF;
        byte[] bytes = new byte[length - 1];
        b.get(bytes);
        try {
            return new String(bytes, codePage > 0 && codePage < 17 ? "ISO-8859-" + codePage : "ISO-8859-1").trim();
        } catch (UnsupportedEncodingException ex) {
            return new String(bytes, StandardCharsets.ISO_8859_1).trim();
        }
    }

    /**
     * TimeReal: seconds since 1970.
     */
    static long time(ByteBuffer b) {
        return b.getInt() & 0xFFFFFFFFL;
    }

    static void skip(ByteBuffer b, int length) {
        b.position(b.position() + length);
    }

    /**
     * A FullCardNumber: card type, issuing member state, then the 16 character card number.
     */
    static String cardNumber(ByteBuffer b) {
        skip(b, 2);
        return text(b, 16);
    }

    /**
     * Reads a signature block; true when it is there, whole and not blank.
     */
    static boolean signature(ByteBuffer b) {
        if (b.remaining() < SIGNATURE) {
            b.position(b.limit());
            return false;
        }
        byte[] signature = new byte[SIGNATURE];
        b.get(signature);
        for (byte s : signature) {
            if (s != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * A certificate is blank when it holds only zeros; a test certificate's authority reference
     * (its last 8 bytes) names the nation "TST".
     */
    static boolean blank(byte[] certificate) {
        for (byte c : certificate) {
            if (c != 0) {
                return false;
            }
        }
        return true;
    }

    static boolean test(byte[] certificate) {
        return new String(certificate, CERTIFICATE - 7, 3, StandardCharsets.ISO_8859_1).equals("TST");
    }
}
