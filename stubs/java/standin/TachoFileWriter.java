/*
 * Stand-in part: writes tachograph files in the generation-1 layout of EU Regulation 3821/85
 * Annex 1B that the parser stand-in (com.svt.tachosafe.api.core.helper) reads, from given values.
 * The server stand-in serves downloads made with it and the tests use it instead of data files.
 * Signatures and certificates are filler bytes: nothing here can sign for real.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class TachoFileWriter {

    /**
     * A lock-out time of this value means the lock is still on.
     */
    public static final long LOCKED = 0xFFFFFFFFL;

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    /**
     * A vehicle unit download. Times are seconds since 1970; each day maps its start (00:00 UTC)
     * to the minutes of its activity changes.
     */
    public static class VehicleUnit {

        public String vin = "";
        public int nation;
        public String vrn = "";
        public long currentTime;
        public String company = "";
        public String cardNumber = "";
        public String authority = "EC ";
        public final List<Object[]> locks = new ArrayList<>();
        public final TreeMap<Long, int[]> days = new TreeMap<>();
        public boolean eventsFaults = true;
        public boolean detailedSpeed;
        public boolean technicalData = true;
        /**
         * Transfers (1, 3, 4, 5) and days whose signature block is left blank.
         */
        public final Set<Integer> unsigned = new TreeSet<>();
        public final Set<Long> unsignedDays = new TreeSet<>();

        public void lock(long in, long out, String companyName, String companyCard) {
            locks.add(new Object[]{in, out, companyName, companyCard});
        }

        public byte[] toBytes() {
            TachoFileWriter w = new TachoFileWriter();
            w.bytes(0x76, 0x01);
            w.certificate(authority);
            w.certificate(authority);
            w.text(vin, 17);
            w.bytes(nation);
            w.name(vrn, 14);
            w.time(currentTime);
            w.time(days.isEmpty() ? 0 : days.firstKey());
            w.time(currentTime);
            w.bytes(0);
            w.time(currentTime);
            w.card(4, nation, cardNumber);
            w.name(company, 36);
            w.bytes(locks.size());
            for (Object[] lock : locks) {
                w.time((Long) lock[0]);
                w.time((Long) lock[1]);
                w.name((String) lock[2], 36);
                w.name("", 36);
                w.card(4, nation, (String) lock[3]);
            }
            w.bytes(0);
            w.signature(!unsigned.contains(1));
            for (Long day : days.keySet()) {
                w.bytes(0x76, 0x02);
                w.time(day);
                w.bytes(0, 0, 0, 0, 0);
                int[] changes = days.get(day);
                w.bytes(changes.length >> 8, changes.length);
                for (int minute : changes) {
                    w.bytes(0x18 | minute >> 8, minute);
                }
                w.bytes(0, 0, 0);
                w.signature(!unsignedDays.contains(day));
            }
            if (eventsFaults) {
                w.bytes(0x76, 0x03, 0, 0);
                w.out.write(new byte[9], 0, 9);
                w.bytes(0, 0);
                w.signature(!unsigned.contains(3));
            }
            if (detailedSpeed) {
                w.bytes(0x76, 0x04, 0, 0);
                w.signature(!unsigned.contains(4));
            }
            if (technicalData) {
                w.bytes(0x76, 0x05);
                w.out.write(new byte[136], 0, 136);
                w.bytes(0);
                w.signature(!unsigned.contains(5));
            }
            return w.out.toByteArray();
        }
    }

    /**
     * A driver card file. Times are seconds since 1970; each day maps its date to the minutes of
     * its activity changes.
     */
    public static class DriverCardFile {

        public int nation;
        public String number = "";
        public long expiry;
        public String surname = "";
        public String firstNames = "";
        public String language = "en";
        public String authority = "EC ";
        public final TreeMap<Long, int[]> days = new TreeMap<>();
        public boolean signed = true;

        public byte[] toBytes() {
            TachoFileWriter w = new TachoFileWriter();
            // Only four card files are written here, each followed by its signature where one is
            // written; a real generation-1 driver card download also holds the card certificate
            // and the events, faults, vehicles-used, places and current-usage files, among others.
            w.file(0x0002, new byte[25]);
            TachoFileWriter c = new TachoFileWriter();
            c.certificate(authority);
            w.file(0xC108, c.out.toByteArray());
            TachoFileWriter id = new TachoFileWriter();
            id.bytes(nation);
            id.text(number, 16);
            id.name("", 36);
            id.time(expiry - 5 * 365 * 86400L);
            id.time(expiry - 5 * 365 * 86400L);
            id.time(expiry);
            id.name(surname, 36);
            id.name(firstNames, 36);
            id.bytes(0x19, 0x80, 0x01, 0x01);
            id.text(language, 2);
            w.file(0x0520, id.out.toByteArray());
            w.signature(0x0520, signed);
            TachoFileWriter records = new TachoFileWriter();
            int previous = 0;
            int newest = 0;
            for (Long day : days.keySet()) {
                int[] changes = days.get(day);
                int length = 12 + 2 * changes.length;
                newest = records.out.size();
                records.bytes(previous >> 8, previous, length >> 8, length);
                records.time(day);
                records.bytes(0, 1, 0, 0);
                for (int minute : changes) {
                    records.bytes(0x18 | minute >> 8, minute);
                }
                previous = length;
            }
            TachoFileWriter activity = new TachoFileWriter();
            activity.bytes(0, 0, newest >> 8, newest);
            activity.out.write(records.out.toByteArray(), 0, records.out.size());
            w.file(0x0504, activity.out.toByteArray());
            w.signature(0x0504, signed);
            return w.out.toByteArray();
        }
    }

    private void file(int id, byte[] content) {
        bytes(id >> 8, id, 0, content.length >> 8, content.length);
        out.write(content, 0, content.length);
    }

    private void signature(int id, boolean whole) {
        bytes(id >> 8, id, 1, 0, 128);
        signature(whole);
    }

    private void bytes(int... values) {
        for (int v : values) {
            out.write(v);
        }
    }

    private void time(long seconds) {
        bytes((int) (seconds >> 24), (int) (seconds >> 16), (int) (seconds >> 8), (int) seconds);
    }

    private void text(String text, int length) {
        byte[] bytes = Arrays.copyOf(text.getBytes(StandardCharsets.ISO_8859_1), length);
        for (int i = text.length(); i < length; i++) {
            bytes[i] = ' ';
        }
        out.write(bytes, 0, length);
    }

    private void name(String text, int length) {
        bytes(1);
        text(text, length - 1);
    }

    private void card(int type, int nation, String number) {
        bytes(type, nation);
        text(number, 16);
    }

    /**
     * Filler certificate whose authority reference (the last 8 bytes) names the given nation.
     */
    private void certificate(String authority) {
        byte[] certificate = new byte[194];
        Arrays.fill(certificate, 0, 186, (byte) 0x5A);
        System.arraycopy(authority.getBytes(StandardCharsets.ISO_8859_1), 0, certificate, 187, 3);
        out.write(certificate, 0, certificate.length);
    }

    private void signature(boolean whole) {
        byte[] signature = new byte[128];
        if (whole) {
            Arrays.fill(signature, (byte) 0xA5);
        }
        out.write(signature, 0, signature.length);
    }
}
