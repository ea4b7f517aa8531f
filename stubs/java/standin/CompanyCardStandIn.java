/*
 * Stand-in for the company card in the smart-card reader (a device, which can't be had here). It
 * connects to the virtual reader vsmartcard-vpcd of pcscd (127.0.0.1:35963 is the first reader)
 * and answers from its own data (stubs/card.properties or its arguments): the reads that identify
 * it (EF ICC with its serial, the tachograph application, EF 0501 with the card type), its
 * certificate (an RSA public key of its own), INTERNAL AUTHENTICATE (signed with its private key)
 * and, with secure messaging, its 139-byte identification (card number, expiry, company).
 * vpcd messages are a 2-byte length and a payload; a 1-byte payload is a control (4: send the
 * ATR), any other is a command APDU, answered with the response APDU.
 *
 * Start: java -cp target/ixtenix.jar standin.CompanyCardStandIn stubs/card.properties [key=value ...]
 */
package standin;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class CompanyCardStandIn implements Runnable {

    private static final byte[] ATR = {0x3B, 0x02, 0x14, 0x50};
    private static final byte[] OK = {(byte) 0x90, 0};

    private final Map<Integer, byte[]> files = new HashMap<>();
    private final KeyPair keys;
    private byte[] current;
    private Socket socket;

    public CompanyCardStandIn(Properties p) throws GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        keys = generator.generateKeyPair();
        byte[] icc = new byte[25];
        icc[0] = 1;
        System.arraycopy(VirtualTerminal.hex(p.getProperty("serial")), 0, icc, 1, 8);
        files.put(0x0002, icc);
        files.put(0x0501, new byte[]{(byte) Integer.parseInt(p.getProperty("type", "4")), 0, 1, 0, 0});
        RSAPublicKey key = (RSAPublicKey) keys.getPublic();
        byte[] certificate = new byte[194];
        byte[] modulus = key.getModulus().toByteArray();
        System.arraycopy(modulus, modulus.length - 128, certificate, 0, 128);
        System.arraycopy(key.getPublicExponent().toByteArray(), 0, certificate, 128, 3);
        files.put(0xC100, certificate);
        byte[] id = new byte[139];
        id[0] = (byte) Integer.parseInt(p.getProperty("nation", "0"));
        System.arraycopy(Arrays.copyOf(p.getProperty("number").getBytes(StandardCharsets.ISO_8859_1), 16), 0, id, 1, 16);
        long now = System.currentTimeMillis() / 1000;
        long expiry = now + RduServer.DAY * Long.parseLong(p.getProperty("expiry", "1000"));
        VirtualTerminal.be(expiry - 5 * 365 * RduServer.DAY, id, 53);
        VirtualTerminal.be(expiry - 5 * 365 * RduServer.DAY, id, 57);
        VirtualTerminal.be(expiry, id, 61);
        id[65] = 1;
        byte[] company = p.getProperty("company", "").getBytes(StandardCharsets.ISO_8859_1);
        Arrays.fill(id, 66, 101, (byte) ' ');
        System.arraycopy(company, 0, id, 66, Math.min(company.length, 35));
        files.put(0x0520, id);
    }

    /**
     * Puts the card in the virtual reader listening on the port.
     */
    public void insert(int port) throws IOException {
        socket = new Socket("127.0.0.1", port);
        Thread t = new Thread(this, "Company card stand-in");
        t.setDaemon(true);
        t.start();
    }

    /**
     * Takes the card out of the reader.
     */
    public void remove() throws IOException {
        socket.close();
    }

    @Override
    public void run() {
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            while (true) {
                byte[] message = new byte[in.readUnsignedShort()];
                in.readFully(message);
                byte[] answer = message.length > 1 ? respond(message) : message[0] == 4 ? ATR : null;
                if (answer != null) {
                    out.writeShort(answer.length);
                    out.write(answer);
                    out.flush();
                }
            }
        } catch (IOException ex) {
            // taken out of the reader
        }
    }

    private byte[] respond(byte[] apdu) {
        switch (apdu[1]) {
            case (byte) 0xA4:
                if (apdu[2] == 4) {
                    return OK;
                }
                current = files.get((apdu[5] & 0xFF) << 8 | (apdu[6] & 0xFF));
                return current == null ? new byte[]{0x6A, (byte) 0x82} : OK;
            case (byte) 0xB0:
                if (current == null) {
                    return new byte[]{0x69, (byte) 0x86};
                }
                if (apdu[0] == 0x0C) {
                    byte[] data = VirtualTerminal.concat(new byte[]{(byte) 0x81, (byte) 0x81, (byte) current.length}, current);
                    return VirtualTerminal.concat(data, new byte[]{(byte) 0x8E, 4}, Arrays.copyOf(digest(data), 4), OK);
                }
                int offset = (apdu[2] & 0xFF) << 8 | (apdu[3] & 0xFF);
                int length = apdu[4] == 0 ? 256 : apdu[4] & 0xFF;
                return VirtualTerminal.concat(Arrays.copyOfRange(current, Math.min(offset, current.length), Math.min(offset + length, current.length)), OK);
            case (byte) 0x88:
                try {
                    Signature signature = Signature.getInstance("SHA256withRSA");
                    signature.initSign(keys.getPrivate());
                    signature.update(apdu, 5, apdu[4] & 0xFF);
                    return VirtualTerminal.concat(signature.sign(), OK);
                } catch (GeneralSecurityException ex) {
                    return new byte[]{0x69, (byte) 0x85};
                }
            default:
                return new byte[]{0x6D, 0};
        }
    }

    private static byte[] digest(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (GeneralSecurityException ex) {
            return new byte[4];
        }
    }

    public static void main(String[] args) throws Exception {
        Properties p = new Properties();
        try (FileInputStream in = new FileInputStream(args.length > 0 ? args[0] : "stubs/card.properties")) {
            p.load(in);
        }
        for (int i = 1; i < args.length; i++) {
            p.setProperty(args[i].substring(0, args[i].indexOf('=')), args[i].substring(args[i].indexOf('=') + 1));
        }
        new CompanyCardStandIn(p).insert(Integer.parseInt(p.getProperty("port", "35963")));
        System.out.println("Company card stand-in " + p.getProperty("number") + " in the reader on port " + p.getProperty("port", "35963"));
        Thread.currentThread().join();
    }
}
