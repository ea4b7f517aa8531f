/*
 * Stand-in for the tachograph file parser library (see ParseTachoDownload). It reads a
 * generation-1 driver card file (.DDD) as EU Regulation 3821/85 Annex 1B lays it out: elementary
 * files of a 2-byte identifier, a type (0 data, 1 signature), a 2-byte length and the content,
 * each data file but EF ICC, EF IC and the certificates followed by its 128-byte signature.
 * Without certificates to verify against, a card counts as signed when every such signature block
 * is there, whole and not blank. A test card is one whose CA certificate names the authority "TST".
 */
package com.svt.tachosafe.api.core.helper;

import com.svt.tachosafe.api.models.legacy.ActivityChangeInfo;
import com.svt.tachosafe.api.models.legacy.card.ActivityDailyRecord;
import com.svt.tachosafe.api.models.legacy.card.DriverCard;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;

public class ParseDriverCard {

    private boolean test;

    public DriverCard parseFile(String filename) throws IOException {
        ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(Paths.get(filename)));
        DriverCard.Identification identification = null;
        ArrayList<ActivityDailyRecord> days = new ArrayList<>();
        boolean signed = true;
        int unsignedFile = -1;
        while (b.remaining() >= 5) {
            int id = b.getShort() & 0xFFFF;
            int type = b.get();
            int length = b.getShort() & 0xFFFF;
            ByteBuffer content = b.slice();
            content.limit(length);
            Blocks.skip(b, length);
            if (type == 1) {
                signed &= id == unsignedFile && Blocks.signature(content);
                unsignedFile = -1;
                continue;
            }
            signed &= unsignedFile == -1;
            unsignedFile = id == 0x0002 || id == 0x0005 || id == 0xC100 || id == 0xC108 ? -1 : id;
            switch (id) {
                case 0xC108:
                    byte[] certificate = new byte[Blocks.CERTIFICATE];
                    content.get(certificate);
                    test = Blocks.test(certificate);
                    break;
                case 0x0520:
                    short nation = (short) (content.get() & 0xFF);
                    String number = Blocks.text(content, 16);
                    Blocks.skip(content, 36 + 4 + 4);
                    long expiry = Blocks.time(content);
                    String surname = Blocks.name(content, 36);
                    String firstNames = Blocks.name(content, 36);
                    Blocks.skip(content, 4);
                    identification = new DriverCard.Identification(nation, number, expiry, surname, firstNames, Blocks.text(content, 2));
                    break;
                case 0x0504:
                    activities(content, days);
                    break;
                default:
                    break;
            }
        }
        if (identification == null) {
            throw new IOException("No identification in " + filename);
        }
        return new DriverCard(identification, days, signed && unsignedFile == -1);
    }

    /**
     * The daily records of the cyclic activity buffer, from the oldest to the newest.
     */
    private void activities(ByteBuffer content, ArrayList<ActivityDailyRecord> days) {
        int oldest = content.getShort() & 0xFFFF;
        int newest = content.getShort() & 0xFFFF;
        byte[] buffer = new byte[content.remaining()];
        content.get(buffer);
        if (buffer.length == 0) {
            return;
        }
        for (int record = oldest;; ) {
            int length = word(buffer, record + 2);
            long date = (long) word(buffer, record + 4) << 16 | word(buffer, record + 6);
            ArrayList<ActivityChangeInfo> changes = new ArrayList<>();
            for (int i = 12; i < length; i += 2) {
                changes.add(new ActivityChangeInfo(word(buffer, record + i)));
            }
            days.add(new ActivityDailyRecord(date, changes));
            if (record == newest || length == 0) {
                return;
            }
            record = (record + length) % buffer.length;
        }
    }

    private static int word(byte[] buffer, int index) {
        return (buffer[index % buffer.length] & 0xFF) << 8 | (buffer[(index + 1) % buffer.length] & 0xFF);
    }

    public boolean isTestDriverCard() {
        return test;
    }
}
