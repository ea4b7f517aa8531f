/*
 * Stand-in part (see RduServer): one client connection to the remote-download server stand-in.
 * It reads the client's frames, answers the server's part (log-in, the lists, company cards,
 * keep-alive, the client's reports) and hands a terminal session's frames to its VirtualTerminal.
 */
package standin;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

class Session implements Runnable {

    private final RduServer rdu;
    private final Socket socket;
    private final InputStream in;
    private final OutputStream out;
    boolean main;
    private boolean loggedIn;
    VirtualTerminal term;

    Session(RduServer rdu, Socket socket) throws IOException {
        this.rdu = rdu;
        this.socket = socket;
        this.in = new BufferedInputStream(socket.getInputStream());
        this.out = socket.getOutputStream();
    }

    @Override
    public void run() {
        send(1, 0, 0x01, 0, new byte[0]);
        try {
            for (byte[] f = read(); f != null; f = read()) {
                byte[] data = Arrays.copyOfRange(f, 4, f.length - 1);
                int dest = f[0] & 0x0F;
                int param = f[1] & 0xFF;
                if (param == 0x02) {
                    login(data);
                } else if (!loggedIn) {
                    continue;
                } else if (dest == 1) {
                    server(param, f[2] & 0xFF, data);
                } else if (term != null && dest == 5) {
                    term.vu(this, data);
                } else if (term != null) {
                    term.handle(this, dest, param, f[2] & 0xFF, data);
                }
            }
        } catch (IOException ex) {
            // connection closed
        }
        close();
    }

    /**
     * One frame, checksum checked; null at the end of the connection.
     */
    private byte[] read() throws IOException {
        byte[] head = in.readNBytes(4);
        if (head.length < 4) {
            return null;
        }
        byte[] frame = Arrays.copyOf(head, 5 + (head[3] & 0xFF));
        if (in.readNBytes(frame, 4, frame.length - 4) < frame.length - 4) {
            return null;
        }
        byte crc = 0;
        for (int i = 0; i < frame.length - 1; i++) {
            crc ^= frame[i];
        }
        if (crc != frame[frame.length - 1]) {
            System.out.println("Checksum error in a frame of " + (term == null ? "the client" : term.id));
        }
        return frame;
    }

    synchronized void send(int source, int dest, int param, int seq, byte[] data) {
        byte[] frame = new byte[data.length + 5];
        frame[0] = (byte) (source << 4 | dest);
        frame[1] = (byte) param;
        frame[2] = (byte) seq;
        frame[3] = (byte) data.length;
        System.arraycopy(data, 0, frame, 4, data.length);
        for (int i = 0; i < frame.length - 1; i++) {
            frame[frame.length - 1] ^= frame[i];
        }
        write(frame);
    }

    synchronized void text(String line) {
        write(("\r\n" + line + "\r\n").getBytes(StandardCharsets.UTF_8));
    }

    private void write(byte[] bytes) {
        try {
            out.write(bytes);
            out.flush();
        } catch (IOException ex) {
            close();
        }
    }

    void close() {
        try {
            socket.close();
        } catch (IOException ex) {
            // already closed
        }
        rdu.sessions.remove(this);
        if (term != null && term.session == this) {
            term.session = null;
        }
    }

    /**
     * user \0 password \0 version \0 reader flags, two 4-byte intervals, main flag.
     */
    private void login(byte[] data) {
        String[] text = new String(data, StandardCharsets.UTF_8).split("\0", 4);
        if (text.length < 4 || !rdu.account(text[0], text[1])) {
            send(1, 2, 0x04, 0, new byte[0]);
            return;
        }
        loggedIn = true;
        main = data[data.length - 1] == 1;
        byte[] reply = new byte[6];
        reply[0] = (byte) rdu.usermode;
        reply[1] = 3;
        reply[5] = (byte) rdu.companyId;
        send(1, 2, 0x03, 0, reply);
    }

    private void server(int param, int seq, byte[] data) throws IOException {
        switch (param) {
            case 0x10:
                try {
                    Thread.sleep(rdu.delay);
                } catch (InterruptedException ex) {
                    return;
                }
                send(1, 2, 0x11, 0, count(rdu.terminals.size()));
                for (int i = 0; i < rdu.terminals.size(); i++) {
                    send(1, 2, 0x11, i + 1, rdu.terminals.get(i).record());
                }
                break;
            case 0x20:
                VirtualTerminal t = rdu.terminal(new String(data, StandardCharsets.ISO_8859_1));
                if (t == null) {
                    send(1, 2, 0x24, 0, new byte[0]);
                } else if (t.session != null && t.session != this) {
                    send(1, 2, 0x25, 0, new byte[0]);
                } else {
                    term = t;
                    t.session = this;
                    send(1, 2, 0x21, 0, new byte[0]);
                }
                break;
            case 0x3B:
                term.downloadRecord(data);
                send(1, 2, 0x3C, 0, new byte[0]);
                break;
            case 0x64:
                send(1, 2, 0x65, 0, new byte[0]);
                break;
            case 0x70:
                send(1, 2, 0x71, 0, count(rdu.companyCards.size()));
                for (int i = 0; i < rdu.companyCards.size(); i++) {
                    byte[] card = new byte[24];
                    System.arraycopy(VirtualTerminal.hex(rdu.companyCards.get(i)[0]), 0, card, 0, 8);
                    System.arraycopy(rdu.companyCards.get(i)[1].getBytes(StandardCharsets.ISO_8859_1), 0, card, 8, 16);
                    send(1, 2, 0x71, i + 1, card);
                }
                break;
            case 0x72:
                send(1, 2, 0x73, 0, new byte[]{companyCard(data)});
                break;
            case 0x7A:
                rdu.records.add("reader " + seq + " " + VirtualTerminal.hex(data));
                break;
            case 0x80:
                send(1, 2, 0x81, 0, count(rdu.drivers.size()));
                for (int i = 0; i < rdu.drivers.size(); i++) {
                    send(1, 2, 0x81, i + 1, driverRecord(rdu.drivers.get(i)));
                }
                break;
            case 0x82:
                term.cardRecord(data);
                send(1, 2, 0x83, 0, new byte[0]);
                break;
            case 0x84:
                term.intervalRecord(data);
                send(1, 2, 0x85, 0, new byte[0]);
                break;
            case 0x86:
                String number = new String(data, 0, data.length - 1, StandardCharsets.ISO_8859_1);
                RduServer.Driver d = rdu.driver(number);
                if (d != null) {
                    d.displayError = data[data.length - 1] == 1;
                }
                rdu.records.add("displayerror " + number.trim() + " " + data[data.length - 1]);
                break;
            default:
                break;
        }
    }

    private static byte[] count(int n) {
        return new byte[]{(byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n};
    }

    /**
     * Command 1 registers a card, 2 updates it, 3 deletes it; the answer is the command, with
     * 0x80 set on failure.
     */
    private byte companyCard(byte[] data) {
        String serial = VirtualTerminal.hex(Arrays.copyOfRange(data, 1, 9));
        String number = new String(data, 9, 16, StandardCharsets.ISO_8859_1);
        String[] known = null;
        for (String[] c : rdu.companyCards) {
            if (c[0].equalsIgnoreCase(serial)) {
                known = c;
            }
        }
        rdu.records.add("companycard " + data[0] + " " + serial + " " + number);
        switch (data[0]) {
            case 1:
                if (known != null) {
                    return (byte) 0x81;
                }
                rdu.companyCards.add(new String[]{serial, number});
                return 1;
            case 2:
                if (known == null) {
                    rdu.companyCards.add(new String[]{serial, number});
                } else {
                    known[1] = number;
                }
                return 2;
            case 3:
                return known != null && rdu.companyCards.remove(known) ? (byte) 3 : (byte) 0x83;
            default:
                return (byte) 0x8F;
        }
    }

    /**
     * 16-byte card number, last download (4 bytes, seconds), then lines: last terminal, last
     * name, first names, and the display-error flag as character 0 or 1.
     */
    private static byte[] driverRecord(RduServer.Driver d) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        o.write(Arrays.copyOf(d.number.getBytes(StandardCharsets.ISO_8859_1), 16));
        o.writeInt((int) d.downloaded);
        o.write((d.terminal + "\n" + d.surname + "\n" + d.firstNames + "\n").getBytes(StandardCharsets.UTF_8));
        o.write(d.displayError ? 1 : 0);
        return b.toByteArray();
    }
}
