package IxteNix;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.slf4j.Logger;

/**
 * The client side of the server connection. A frame is [(source << 4) | dest][param][seq][data
 * length][data][XOR of all bytes before]; a frame that starts with CR LF is a text line from the
 * server instead.
 */
public class CommProt {

    private final Socket socket;
    private final InputStream in;
    private final OutputStream out;
    private final Logger logger;

    static {
        // The SOCKS5 proxy asks for the user name and password of the settings.
        Authenticator.setDefault(new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                if (!"SOCKS5".equals(getRequestingProtocol()) || Settings.getProxySOCKSUsername().length() <= 0) {
                    return null;
                }
                return new PasswordAuthentication(Settings.getProxySOCKSUsername(), Settings.getProxySOCKSPassword().toCharArray());
            }
        });
    }

    /**
     * Connects over TLS when secure is set, plain TCP otherwise; through the SOCKS proxy of the
     * settings when the connection type is 1.
     */
    public CommProt(String host, int port, Logger logger, boolean secure) throws CommException {
        this.logger = logger;
        try {
            Socket plain = Settings.getConnectionType() == 1
                    ? new Socket(new Proxy(Proxy.Type.SOCKS, new InetSocketAddress(Settings.getProxySOCKSServername(), Settings.getProxySOCKSPort())))
                    : new Socket();
            plain.connect(new InetSocketAddress(host, port), Globals.ResponseTimeout);
            socket = secure ? ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(plain, host, port, true) : plain;
            if (secure) {
                socket.setSoTimeout(Globals.ResponseTimeout);
                ((SSLSocket) socket).startHandshake();
            }
            in = new BufferedInputStream(socket.getInputStream());
            out = socket.getOutputStream();
        } catch (IOException ex) {
            throw new CommException(host + ":" + port + " " + ex.toString());
        }
    }

    /**
     * Writes one frame and returns its checksum.
     */
    public synchronized byte SendCommand(byte[] data, byte source, byte dest, byte param, byte seq) throws CommException {
        byte[] frame = new byte[data.length + 5];
        frame[0] = (byte) ((source << 4) | (dest & 0x0F));
        frame[1] = param;
        frame[2] = seq;
        frame[3] = (byte) data.length;
        System.arraycopy(data, 0, frame, 4, data.length);
        byte crc = 0;
        for (int i = 0; i < frame.length - 1; i++) {
            crc ^= frame[i];
        }
        frame[frame.length - 1] = crc;
        if (socket.isClosed()) {
            throw new CommException("Write Error : Connection Closed");
        }
        try {
            out.write(frame);
            out.flush();
        } catch (SocketException ex) {
            logger.error("Write error", ex);
            throw new CommException("Write Error :  java.net.SocketException: Connection reset by peer: socket write error");
        } catch (IOException ex) {
            throw new CommException("Write Error : " + ex.getMessage());
        }
        return crc;
    }

    /**
     * Reads one frame into buffer and returns its length: 0 when nothing came within wait
     * milliseconds (a wait of 0 or less is a short poll), -1 when the connection is closed.
     */
    public int ReadResponse(byte[] buffer, int wait) {
        try {
            socket.setSoTimeout(Math.max(wait, 1));
            int first = in.read();
            if (first < 0) {
                return -1;
            }
            buffer[0] = (byte) first;
            socket.setSoTimeout(Globals.ResponseTimeout);
            if (first == 0x0D) {
                return ReadLine(buffer);
            }
            ReadFully(buffer, 1, 3);
            int length = 5 + (buffer[3] & 0xFF);
            ReadFully(buffer, 4, length - 4);
            return length;
        } catch (SocketTimeoutException ex) {
            return 0;
        } catch (IOException ex) {
            return -1;
        }
    }

    /**
     * A text line: CR LF, the text up to the next LF, and the CR LF pairs that follow at once.
     */
    private int ReadLine(byte[] buffer) throws IOException {
        int length = 1;
        do {
            ReadFully(buffer, length++, 1);
        } while ((length <= 2 || buffer[length - 1] != 0x0A) && length < buffer.length);
        while (length < buffer.length && in.available() > 0) {
            in.mark(1);
            int next = in.read();
            if (next != 0x0D && next != 0x0A) {
                in.reset();
                break;
            }
            buffer[length++] = (byte) next;
        }
        return length;
    }

    private void ReadFully(byte[] buffer, int offset, int length) throws IOException {
        while (length > 0) {
            int read = in.read(buffer, offset, length);
            if (read < 0) {
                throw new IOException("Connection closed");
            }
            offset += read;
            length -= read;
        }
    }

    /**
     * Drains the bytes left after a broken frame into buffer, waiting at most wait milliseconds
     * for up to max bytes, and returns their count.
     */
    public int Read(byte[] buffer, int wait, int max) {
        int count = 0;
        try {
            socket.setSoTimeout(Math.max(wait, 1));
            while (count < max && count < buffer.length) {
                int read = in.read(buffer, count, Math.min(max, buffer.length) - count);
                if (read < 0) {
                    break;
                }
                count += read;
            }
        } catch (IOException ex) {
            logger.info("Read : {} bytes drained", count);
        }
        return count;
    }

    /**
     * May be called from another thread; a pending ReadResponse then returns -1.
     */
    public void Close() throws CommException {
        try {
            socket.close();
        } catch (IOException ex) {
            throw new CommException(ex.getMessage());
        }
    }

    public boolean isConnected() {
        return socket.isConnected() && !socket.isClosed();
    }
}
