/*
 * Stand-in part (see RduServer): a terminal fitted in a vehicle, with its vehicle unit (VU) and the
 * driver cards in its two slots. It answers the commands IxteNix sends it through the server
 * stand-in from its own state: online check, restart, AT command, erase, firmware upload, read
 * parameters, access point list, status and configuration, and the downloads. Its VU takes the
 * VU's side of the remote authentication with the company card, relayed through the client.
 * The tachograph files it serves are made with TachoFileWriter from its vehicle and drivers.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;

public class VirtualTerminal {

    private static final ScheduledExecutorService LATER = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "RDU terminals");
        t.setDaemon(true);
        return t;
    });
    private static final long DAY = RduServer.DAY;
    /**
     * The APDUs the VU sends the company card: select the tachograph application, read the card
     * certificate, internal authenticate (challenge and VU id), select and read the card's
     * identification with secure messaging.
     */
    private static final String[] APDUS = {"00A4040C06FF54414348 4F", "00A4020C02C100", "00B00000C2", "0088000010",
        "00A4020C020520", "0CB00000099701 8B8E0400000000"};

    private final RduServer rdu;
    public final String id;
    public String name;
    public String vrn;
    public String vin;
    public int nation;
    public int type;
    public int fw;
    public boolean front;
    public boolean roaming;
    public boolean remoteEnabled;
    public boolean ignition = true;
    public volatile int state;
    public long lastOnline;
    public final String[] slots = new String[2];
    public long downloaded;
    public long downloadedStart;
    public long downloadedDays;
    public long cardDownloaded;
    public long cardInterval;
    public long cardCount;
    public byte[] config;
    /**
     * Null for a terminal without access points; each entry is {network name, key}.
     */
    public List<String[]> ap;
    public boolean apOpen;
    public byte[] firmware;
    /**
     * A firmware chunk (its sequence number) the terminal asks for once more instead of taking it.
     */
    public int resendChunk = -1;
    /**
     * Whether the VU puts the byte 0x20 before each APDU it sends the company card.
     */
    public boolean prefixed;
    /**
     * A day (seconds) of activity data the VU can't give: the first download asked for with it
     * in its range fails (0x32), and the status then tells the day (failedDay).
     */
    public long damagedDay;
    private long failedDay;
    /**
     * How long the terminal takes to download from its vehicle unit.
     */
    public volatile int downloadSeconds = 1;
    volatile Session session;
    volatile int pending;
    /**
     * The last download the terminal made and holds: the VU file and the two card files.
     */
    public byte[] vuFile;
    private long vuTime;
    private long vuFrom;
    private long vuTo;
    public final byte[][] cardFiles = new byte[2][];
    private volatile boolean downloading;

    private byte[] transfer;
    private int sent;
    private int lastSeq = -1;
    private byte[] lastChunk;
    private ByteArrayOutputStream upload;
    private long uploadSize;
    private long uploadCrc = -1;

    private int step;
    private final byte[] challenge = new byte[8];
    private PublicKey cardKey;
    private boolean reqTacho;
    private boolean reqEventsFaults;
    private boolean reqSpeed;
    private boolean reqTechnical;
    private final boolean[] reqCards = new boolean[2];
    private long reqFrom;
    private long reqTo;

    VirtualTerminal(RduServer rdu, Properties p, String k) {
        this.rdu = rdu;
        id = p.getProperty(k + "id");
        name = p.getProperty(k + "name", "");
        vrn = p.getProperty(k + "vrn", "");
        vin = p.getProperty(k + "vin", "");
        nation = Integer.parseInt(p.getProperty(k + "nation", "0"));
        type = Integer.parseInt(p.getProperty(k + "type", "7"));
        fw = Integer.parseInt(p.getProperty(k + "fw", "0"));
        front = Boolean.parseBoolean(p.getProperty(k + "front", "false"));
        roaming = Boolean.parseBoolean(p.getProperty(k + "roaming", "false"));
        remoteEnabled = Boolean.parseBoolean(p.getProperty(k + "remote", "true"));
        state = Integer.parseInt(p.getProperty(k + "state", "1"));
        lastOnline = rdu.days(p.getProperty(k + "online", "0"));
        for (int i = 0; i < 2; i++) {
            String slot = p.getProperty(k + "slot" + (i + 1), "");
            slots[i] = slot.isEmpty() ? null : slot;
        }
        downloaded = rdu.days(p.getProperty(k + "downloaded"));
        downloadedDays = downloaded == 0 ? 0 : 28;
        downloadedStart = downloaded == 0 ? 0 : downloaded - downloadedDays * DAY;
        cardDownloaded = rdu.days(p.getProperty(k + "carddownloaded"));
        cardInterval = 3600L * Long.parseLong(p.getProperty(k + "interval", "4"));
        int can = Integer.parseInt(p.getProperty(k + "can", "251"));
        if (type >= 1 && type <= 3) {
            config = new byte[]{0, 0, (byte) (front ? 1 : 0), (byte) can};
        } else {
            config = new byte[21];
            le(115200, config, 0);
            le(3, config, 4);
            le(250000, config, 8);
            le(250000, config, 12);
            le((front ? 1 : 0) | 30 << 13 | 0x800000 | 5 << 24, config, 16);
            config[20] = (byte) can;
        }
        String aps = p.getProperty(k + "ap");
        if (aps != null) {
            ap = new ArrayList<>();
            for (String a : aps.split(",")) {
                ap.add(a.split(":", 2));
            }
        }
        long now = rdu.started;
        if (state != 0) {
            makeDownload(now / DAY * DAY - 27 * DAY, now / DAY * DAY, true, true, false, true, true, true);
        }
    }

    /**
     * The record of the terminal list (0x11): state, times in seconds, firmware, nation, card
     * interval and count, then lines: id, registration, name, VIN, the last cards of slots 1 and
     * 2, the company card, server address and port, then the type and front-download characters.
     */
    byte[] record() throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        o.write(state | (roaming ? 0x80 : 0));
        for (long v : new long[]{lastOnline, downloaded, downloadedStart, downloadedDays, cardDownloaded, fw}) {
            o.writeInt((int) v);
        }
        o.write(nation);
        o.writeInt((int) cardInterval);
        o.writeInt((int) cardCount);
        String company = rdu.companyCards.isEmpty() ? "" : rdu.companyCards.get(0)[1];
        o.write(String.join("\n", id, vrn, name, vin, slots[0] == null ? "" : slots[0], slots[1] == null ? "" : slots[1], company, "", "", "")
                .getBytes(StandardCharsets.UTF_8));
        o.write(type);
        o.write(front ? 1 : 0);
        return b.toByteArray();
    }

    /**
     * The first 18 bytes of an event pushed about this terminal: its id and the event's code.
     */
    byte[] event(int code, int extra) {
        byte[] data = Arrays.copyOf(id.getBytes(StandardCharsets.ISO_8859_1), 18 + extra);
        data[17] = (byte) code;
        return data;
    }

    void pushOnline() {
        lastOnline = System.currentTimeMillis() / 1000;
        byte[] data = Arrays.copyOf(id.getBytes(StandardCharsets.ISO_8859_1), 23);
        data[17] = (byte) state;
        data[18] = (byte) (type | (roaming ? 0x10 : 0) | (front ? 0x20 : 0));
        le(fw, data, 19);
        rdu.push(0x12, data);
    }

    /**
     * A frame from the client to the terminal (4), its VU data (7), card slots (8, 9) or
     * firmware (10). A terminal that is off answers nothing.
     */
    void handle(Session s, int dest, int param, int seq, byte[] d) {
        if (state == 0) {
            return;
        }
        switch (dest << 8 | param) {
            case 0x430:
                download(s, d);
                break;
            case 0x43D:
                pending = 0;
                s.send(4, 2, 0x39, 0, new byte[0]);
                break;
            case 0x43E:
                s.send(4, 2, 0x3F, 0, new byte[0]);
                break;
            case 0x446:
            case 0x448:
            case 0x44A:
                if (param == 0x46) {
                    vuFile = null;
                } else {
                    cardFiles[(param - 0x48) / 2] = null;
                }
                s.send(4, 2, param + 1, 0, new byte[0]);
                break;
            case 0x44C:
                vuFile = null;
                cardFiles[0] = null;
                cardFiles[1] = null;
                s.send(4, 2, 0x4D, 0, new byte[0]);
                break;
            case 0x450:
                s.send(4, 2, 0x51, 0, new byte[0]);
                rdu.push(0x13, id.getBytes(StandardCharsets.ISO_8859_1));
                LATER.schedule(this::pushOnline, 2, TimeUnit.SECONDS);
                break;
            case 0x452:
                s.send(4, 2, 0x53, 0, at(new String(d, StandardCharsets.ISO_8859_1).trim()).getBytes(StandardCharsets.ISO_8859_1));
                break;
            case 0x456:
                s.send(4, 2, 0x57, 0, d[0] == 6 ? concat(new byte[]{6}, config) : new byte[]{d[0]});
                break;
            case 0x458:
                if (d[0] == 6 && d.length == config.length + 1) {
                    config = Arrays.copyOfRange(d, 1, d.length);
                    s.send(4, 2, 0x59, 0, new byte[]{6, 1});
                    if (state == 0x40 && (config[config.length - 1] & 0xFF) == 0xFB) {
                        state = 1;
                        LATER.schedule(this::pushOnline, 1, TimeUnit.SECONDS);
                    }
                } else {
                    s.send(4, 2, 0x59, 0, new byte[]{d[0], 0});
                }
                break;
            case 0x460:
                s.send(4, 2, 0x61, 0, new byte[]{(byte) (state | (roaming ? 0x80 : 0)), (byte) (pending | (ignition ? 0x08 : 0))});
                break;
            case 0x466:
                s.send(4, 2, 0x67, 0, status());
                break;
            case 0x468:
                s.send(4, 2, 0x69, 0, concat(new byte[]{d[1], d[2]}, parameter((d[1] & 0xFF) << 8 | (d[2] & 0xFF))));
                break;
            case 0x4A0:
                if (ap != null) {
                    s.send(4, 2, 0xA1, seq, seq == 0 ? new byte[]{(byte) (apOpen ? 1 : 0), (byte) ap.size()} : accessPoint(ap.get(seq - 1)));
                }
                break;
            case 0x4A2:
                if (seq == 0) {
                    apOpen = d[0] == 1;
                    ap = new ArrayList<>(Arrays.asList(new String[d[1] & 0xFF][]));
                } else {
                    int n = d[0] & 0xFF;
                    ap.set(seq - 1, new String[]{new String(d, 1, n, StandardCharsets.UTF_8), new String(d, 2 + n, d[1 + n] & 0xFF, StandardCharsets.UTF_8)});
                }
                s.send(4, 2, seq < ap.size() ? 0xA3 : 0xA4, seq + 1, new byte[0]);
                break;
            case 0x733:
            case 0x835:
            case 0x937:
                serve(s, dest, seq, dest == 7 ? vuFile : cardFiles[dest - 8]);
                break;
            case 0xA41:
                firmware(s, seq, d);
                break;
            case 0xA42:
                long crc = uploadCrc;
                byte[] received = upload == null ? new byte[0] : upload.toByteArray();
                upload = null;
                CRC32 check = new CRC32();
                check.update(received);
                if (received.length != uploadSize) {
                    s.send(4, 10, 0x45, 0, new byte[]{1});
                } else if (crc >= 0 && crc != check.getValue()) {
                    s.send(4, 10, 0x45, 0, new byte[]{2});
                } else {
                    firmware = received;
                    s.send(4, 10, 0x43, 0, new byte[0]);
                }
                break;
            default:
                break;
        }
    }

    /**
     * The header (q0) of a firmware upload, size and, when the terminal checks it, CRC32, both
     * 4-byte little-endian; then the chunks, each acknowledged with the next sequence number, or
     * the chunk to resend asked for with 0xF1.
     */
    private void firmware(Session s, int seq, byte[] d) {
        if (upload == null) {
            uploadSize = le(d, 0);
            uploadCrc = d.length >= 8 ? le(d, 4) : -1;
            if (uploadSize > 1024 * 1024) {
                s.send(4, 10, 0x44, 0, new byte[0]);
                return;
            }
            upload = new ByteArrayOutputStream();
        } else if (seq == resendChunk) {
            resendChunk = -1;
            s.send(4, 10, 0xF1, seq, new byte[0]);
            return;
        } else {
            upload.write(d, 0, d.length);
        }
        s.send(4, 10, 0x40, (seq + 1) & 0xFF, new byte[0]);
    }

    /**
     * A stored file: its header at q0, then 255-byte chunks in order; a repeated sequence number
     * gets the same chunk again. Without a file the answer is 0x3A, no data.
     */
    private void serve(Session s, int dest, int seq, byte[] file) {
        if (file == null) {
            s.send(4, 2, 0x3A, 0, new byte[0]);
            return;
        }
        int param = dest == 7 ? 0x34 : dest == 8 ? 0x36 : 0x38;
        if (seq == 0) {
            transfer = file;
            sent = 0;
            lastSeq = -1;
            s.send(4, dest, param, 0, dest == 7 ? vuHeader(file) : cardHeader(file, dest - 8));
            return;
        }
        if (seq != lastSeq) {
            lastChunk = Arrays.copyOfRange(transfer, sent, Math.min(sent + 255, transfer.length));
            sent += lastChunk.length;
            lastSeq = seq;
        }
        s.send(4, dest, param, seq, lastChunk);
    }

    /**
     * Size, download time, first day, days - 1 (4 bytes each, big-endian), a valid flag, then the
     * VIN, nation and registration with their code pages, and the VU's current time at 52.
     */
    private byte[] vuHeader(byte[] file) {
        byte[] h = new byte[70];
        be(file.length, h, 0);
        be(vuTime, h, 4);
        be(vuFrom, h, 8);
        be((vuTo - vuFrom) / DAY, h, 12);
        h[16] = 1;
        h[18] = 1;
        text(vin, h, 19, 17);
        h[36] = (byte) nation;
        h[37] = 1;
        text(vrn, h, 38, 13);
        be(vuTime, h, 52);
        return h;
    }

    /**
     * Size, download time, first day, days, a valid flag, then the card number, the holder's
     * surname and first names with their code pages, and the issuing nation.
     */
    private byte[] cardHeader(byte[] file, int slot) {
        byte[] h = new byte[108];
        RduServer.Driver d = rdu.driver(slots[slot]);
        be(file.length, h, 0);
        be(vuTime, h, 4);
        be(vuTime / DAY * DAY - 27 * DAY, h, 8);
        be(28, h, 12);
        h[16] = 1;
        text(d.number, h, 18, 16);
        h[34] = 1;
        text(d.surname, h, 35, 35);
        h[70] = 1;
        text(d.firstNames, h, 71, 35);
        h[106] = (byte) d.nation;
        return h;
    }

    /**
     * 0x30: now, from and to (seconds, little-endian), and on a front download a byte of the
     * parts wanted (1 tachograph, 2 and 4 the card slots, 16 detailed speed, 32 without events
     * and faults, 64 without technical data). Otherwise the parts are those the VU was asked for.
     * The terminal downloads, then reports what it holds with 0x31.
     */
    private void download(Session s, byte[] d) {
        long from = le(d, 4);
        long to = le(d, 8);
        failedDay = 0;
        if (damagedDay != 0 && reqFrom <= damagedDay && damagedDay <= reqTo) {
            failedDay = damagedDay;
            damagedDay = 0;
            s.send(4, 2, 0x32, 0, new byte[0]);
            return;
        }
        if (d.length >= 13) {
            int f = d[12];
            makeDownload(from, to, (f & 1) != 0, (f & 32) == 0, (f & 16) != 0, (f & 64) == 0, (f & 2) != 0, (f & 4) != 0);
        } else {
            makeDownload(reqFrom == 0 ? from : reqFrom, reqTo == 0 ? to : reqTo, reqTacho, reqEventsFaults, reqSpeed, reqTechnical, reqCards[0], reqCards[1]);
        }
        downloading = true;
        LATER.schedule(() -> {
            downloading = false;
            pending = (vuFile != null ? 1 : 0) | (cardFiles[0] != null ? 2 : 0) | (cardFiles[1] != null ? 4 : 0);
            s.send(4, 2, 0x31, 0, new byte[]{(byte) (pending | (ignition ? 0x08 : 0))});
        }, downloadSeconds, TimeUnit.SECONDS);
    }

    /**
     * Makes the files the terminal holds: the VU data of the days from..to (seconds) and the
     * cards in the slots asked for, as of now.
     */
    private void makeDownload(long from, long to, boolean tacho, boolean eventsFaults, boolean speed, boolean technical, boolean card1, boolean card2) {
        vuTime = System.currentTimeMillis() / 1000;
        long today = vuTime / DAY * DAY;
        vuTo = Math.min(to / DAY * DAY, today);
        vuFrom = Math.max(Math.min(from / DAY * DAY, vuTo), today - 365 * DAY);
        vuFile = null;
        if (tacho) {
            TachoFileWriter.VehicleUnit vu = new TachoFileWriter.VehicleUnit();
            vu.vin = vin;
            vu.nation = nation;
            vu.vrn = vrn;
            vu.currentTime = vuTime;
            String card = rdu.companyCards.isEmpty() ? "" : rdu.companyCards.get(0)[1];
            vu.company = rdu.companyName;
            vu.cardNumber = card;
            vu.lock(rdu.started - 400 * DAY, TachoFileWriter.LOCKED, rdu.companyName, card);
            for (long day = vuFrom; day <= vuTo; day += DAY) {
                vu.days.put(day, new int[]{0, 360, 600, 645, 900});
            }
            vu.eventsFaults = eventsFaults;
            vu.detailedSpeed = speed;
            vu.technicalData = technical;
            vuFile = vu.toBytes();
        }
        boolean[] cards = {card1, card2};
        for (int i = 0; i < 2; i++) {
            RduServer.Driver d = slots[i] == null ? null : rdu.driver(slots[i]);
            cardFiles[i] = null;
            if (cards[i] && d != null) {
                TachoFileWriter.DriverCardFile c = new TachoFileWriter.DriverCardFile();
                c.nation = d.nation;
                c.number = d.number;
                c.expiry = d.expiry;
                c.surname = d.surname;
                c.firstNames = d.firstNames;
                for (long day = today - 27 * DAY; day <= today; day += DAY) {
                    c.days.put(day, new int[]{0, 360, 600, 645, 900});
                }
                cardFiles[i] = c.toBytes();
            }
        }
    }

    /**
     * The status record (0x67), 143 bytes: main and terminal state, flags, the period being
     * downloaded, the parts asked for (byte 40) and done (41), the saved size; after a failed
     * download the failed state, the day and the VU's negative answer.
     */
    private byte[] status() {
        byte[] s = new byte[143];
        int parts = (reqTacho ? 0x03 : 0) | (reqEventsFaults ? 0x04 : 0) | (reqSpeed ? 0x08 : 0) | (reqTechnical ? 0x10 : 0) | (reqCards[0] || reqCards[1] ? 0x20 : 0);
        s[0] = (byte) (downloading ? 0x06 : 0x0A);
        s[2] = (byte) ((downloading ? 0x02 : pending != 0 ? 0x04 : state) | (roaming ? 0x80 : 0));
        s[3] = (byte) (pending | (ignition ? 0x08 : 0));
        be(vuFrom, s, 18);
        be(vuTo, s, 22);
        be(vuTime, s, 26);
        be(vuTime, s, 30);
        be((vuTo - vuFrom) / DAY + 1, s, 34);
        s[40] = (byte) (downloading ? parts : 0);
        s[41] = (byte) (pending != 0 ? ((pending & 1) != 0 ? 0x1F : 0) | ((pending & 6) != 0 ? 0x20 : 0) : 0);
        if (failedDay != 0) {
            s[4] = 0x08;
            be(failedDay, s, 26);
            System.arraycopy(new byte[]{0x7F, 0x36, 0x71}, 0, s, 42, 3);
            s[47] = 0x02;
        }
        be(vuFile == null ? 0 : vuFile.length, s, 48);
        return s;
    }

    /**
     * The vehicle unit's side of the remote authentication: TesterPresent (3E) and the start of
     * the session (10 7E), then through 31 01 01 80 frames the card's ATR (01), the card's answers
     * (03) to the APDUs it is sent with status 04, the download request (07) after status 06, and
     * status 08 when access is granted. A card the account doesn't know or that fails to sign gets
     * 0E, an expired one 10, a failed APDU 0C; closing (09) starts the session again (0A).
     */
    void vu(Session s, byte[] d) {
        if (d[0] == 0x3E) {
            s.send(5, 3, 0, 0, new byte[]{0x7E, 0});
        } else if (d[0] == 0x10) {
            s.send(5, 3, 0, 0, remoteEnabled ? new byte[]{0x50, 0x7E} : new byte[]{0x7F, 0x10, 0x22});
        } else if (d[0] == 0x31 && d.length >= 5) {
            byte[] r = Arrays.copyOfRange(d, 5, d.length);
            switch (d[4]) {
                case 1:
                    step = 0;
                    new SecureRandom().nextBytes(challenge);
                    apdu(s);
                    break;
                case 3:
                    int error = check(r);
                    if (error != 0) {
                        auth(s, error);
                    } else if (++step < APDUS.length) {
                        apdu(s);
                    } else {
                        auth(s, 6);
                    }
                    break;
                case 7:
                    request(d);
                    auth(s, 8);
                    break;
                case 9:
                    auth(s, 0x0A);
                    break;
                default:
                    break;
            }
        }
    }

    private void apdu(Session s) {
        byte[] apdu = hex(APDUS[step]);
        if (step == 3) {
            apdu = concat(apdu, challenge, Arrays.copyOf(id.getBytes(StandardCharsets.ISO_8859_1), 8));
        }
        auth(s, 4, prefixed ? concat(new byte[]{0x20}, apdu) : apdu);
    }

    private void auth(Session s, int status, byte... apdu) {
        s.send(5, 3, 0, 0, concat(new byte[]{0x71, 1, 1, (byte) 0x80, (byte) status}, apdu));
    }

    /**
     * Checks the card's answer to the current APDU; returns 0 or the status to send.
     */
    private int check(byte[] r) {
        if (r.length < 2 || r[r.length - 2] != (byte) 0x90 || r[r.length - 1] != 0) {
            return 0x0C;
        }
        try {
            switch (step) {
                case 2:
                    cardKey = KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(new BigInteger(1, Arrays.copyOf(r, 128)), new BigInteger(1, Arrays.copyOfRange(r, 128, 131))));
                    return 0;
                case 3:
                    Signature signature = Signature.getInstance("SHA256withRSA");
                    signature.initVerify(cardKey);
                    signature.update(concat(challenge, Arrays.copyOf(id.getBytes(StandardCharsets.ISO_8859_1), 8)));
                    return signature.verify(Arrays.copyOf(r, r.length - 2)) ? 0 : 0x0E;
                case 5:
                    String number = new String(r, 4, 16, StandardCharsets.ISO_8859_1);
                    if (rdu.companyCards.stream().noneMatch(c -> c[1].equals(number))) {
                        return 0x0E;
                    }
                    return be(r, 3 + 61) * 1000L < System.currentTimeMillis() ? 0x10 : 0;
                default:
                    return 0;
            }
        } catch (GeneralSecurityException | IllegalArgumentException | ArrayIndexOutOfBoundsException ex) {
            return 0x0E;
        }
    }

    /**
     * The download request: 01 00 tachograph, 02 0A 02 from 03 to, 03 00 events and faults,
     * 04 00 detailed speed, 05 00 technical data, 06 01 slot.
     */
    private void request(byte[] d) {
        reqTacho = reqEventsFaults = reqSpeed = reqTechnical = reqCards[0] = reqCards[1] = false;
        reqFrom = reqTo = 0;
        for (int i = 5; i + 1 < d.length; i += 2 + d[i + 1]) {
            switch (d[i]) {
                case 1:
                    reqTacho = true;
                    break;
                case 2:
                    reqFrom = le(d, i + 3);
                    reqTo = le(d, i + 8);
                    break;
                case 3:
                    reqEventsFaults = true;
                    break;
                case 4:
                    reqSpeed = true;
                    break;
                case 5:
                    reqTechnical = true;
                    break;
                case 6:
                    reqCards[d[i + 2] - 1] = true;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The value the VU answers for a ReadDataByIdentifier identifier.
     */
    private byte[] parameter(int identifier) {
        byte[] value;
        switch (identifier) {
            case 0xF190:
                return vin.getBytes(StandardCharsets.ISO_8859_1);
            case 0xF97D:
                return new byte[]{(byte) nation};
            case 0xF97E:
                value = new byte[14];
                value[0] = 1;
                text(vrn, value, 1, 13);
                return value;
            case 0xF90B:
                value = new byte[4];
                be(System.currentTimeMillis() / 1000, value, 0);
                return value;
            case 0xF912:
                value = new byte[4];
                be(123456, value, 0);
                return value;
            case 0xF92C:
                return new byte[]{90};
            default:
                return new byte[0];
        }
    }

    /**
     * The modem's answer to an AT command.
     */
    private String at(String command) {
        switch (command.toUpperCase()) {
            case "AT":
                return "OK";
            case "ATI":
                return "RDU modem\r\nOK";
            case "AT+CSQ":
                return "+CSQ: " + (roaming ? 12 : 21) + ",99\r\nOK";
            case "AT+CGSN":
                return "35" + id.substring(id.length() - 13) + "\r\nOK";
            default:
                return "ERROR";
        }
    }

    private static byte[] accessPoint(String[] ap) {
        byte[] ssid = ap[0].getBytes(StandardCharsets.UTF_8);
        byte[] key = ap[1].getBytes(StandardCharsets.UTF_8);
        return concat(new byte[]{(byte) ssid.length}, ssid, new byte[]{(byte) key.length}, key);
    }

    /**
     * 0x3B: download time, first day and days (4 bytes little-endian each), VIN, nation,
     * registration, file name, hash, type.
     */
    void downloadRecord(byte[] d) {
        downloaded = le(d, 0);
        downloadedStart = le(d, 4);
        downloadedDays = le(d, 8);
        rdu.records.add("tachograph " + id + " " + String.join(" ", new String(d, 12, d.length - 12, StandardCharsets.UTF_8).split("\0")));
    }

    /**
     * 0x82: card number (16), download time, then the terminal, last name, first names and file
     * name, each ending in 0, the hash (32), type, expiry (4) and language (2).
     */
    void cardRecord(byte[] d) {
        String number = new String(d, 0, 16, StandardCharsets.ISO_8859_1).trim();
        String[] text = new String(d, 20, d.length - 20, StandardCharsets.UTF_8).split("\0");
        RduServer.Driver driver = rdu.driver(number);
        if (driver == null) {
            driver = new RduServer.Driver();
            driver.number = number;
            rdu.drivers.add(driver);
        }
        driver.downloaded = le(d, 16);
        driver.terminal = text[0];
        driver.surname = text[1];
        driver.firstNames = text[2];
        rdu.records.add("card " + number + " " + text[3]);
    }

    /**
     * 0x84: last card download, interval (seconds) and count, little-endian, then the card number.
     */
    void intervalRecord(byte[] d) {
        cardDownloaded = le(d, 0);
        cardInterval = le(d, 4);
        cardCount = le(d, 8);
        rdu.records.add("interval " + id + " " + cardInterval + " " + cardCount);
    }

    static void le(long v, byte[] d, int i) {
        for (int k = 0; k < 4; k++) {
            d[i + k] = (byte) (v >> 8 * k);
        }
    }

    static long le(byte[] d, int i) {
        return (d[i] & 0xFFL) | (d[i + 1] & 0xFFL) << 8 | (d[i + 2] & 0xFFL) << 16 | (d[i + 3] & 0xFFL) << 24;
    }

    static void be(long v, byte[] d, int i) {
        for (int k = 0; k < 4; k++) {
            d[i + k] = (byte) (v >> 8 * (3 - k));
        }
    }

    static long be(byte[] d, int i) {
        return (d[i] & 0xFFL) << 24 | (d[i + 1] & 0xFFL) << 16 | (d[i + 2] & 0xFFL) << 8 | (d[i + 3] & 0xFFL);
    }

    private static void text(String text, byte[] d, int i, int length) {
        byte[] t = text.getBytes(StandardCharsets.ISO_8859_1);
        Arrays.fill(d, i, i + length, (byte) ' ');
        System.arraycopy(t, 0, d, i, Math.min(t.length, length));
    }

    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            b.write(p, 0, p.length);
        }
        return b.toByteArray();
    }

    static byte[] hex(String hex) {
        hex = hex.replace(" ", "");
        byte[] d = new byte[hex.length() / 2];
        for (int i = 0; i < d.length; i++) {
            d[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return d;
    }

    static String hex(byte[] d) {
        StringBuilder s = new StringBuilder();
        for (byte b : d) {
            s.append(String.format("%02X", b));
        }
        return s.toString();
    }
}
