/*
 * Stand-in for the remote-download server that IxteNix works through. The real one commands the
 * terminals fitted in the vehicles and can't be had here, so this plain stand-in plays the server,
 * its terminals and their vehicle units on loopback. It keeps its account, company cards,
 * terminals and driver cards as read from a data file (stubs/server.properties) and answers from
 * that state and from what the client sends, over the frame protocol of IxteNix.CommProt (plain
 * TCP). Each line on its standard input pushes an event to the logged-in clients (see command()).
 * It also answers HTTP: uploads to /fileupload and the update check's /SW/version.properties.
 *
 * Start: java -cp target/ixtenix.jar standin.RduServer stubs/server.properties [port] [http port]
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

public class RduServer {

    public static final long DAY = 86400L;

    public final long started = System.currentTimeMillis() / 1000;
    public String user;
    public String password;
    public int usermode;
    public int companyId;
    public String companyName;
    /**
     * Each company card as {serial in hex, 16-character number}.
     */
    public final List<String[]> companyCards = new CopyOnWriteArrayList<>();
    public final List<VirtualTerminal> terminals = new CopyOnWriteArrayList<>();
    public final List<Driver> drivers = new CopyOnWriteArrayList<>();
    /**
     * What the clients reported: reader states, download records, display-error flags.
     */
    public final List<String> records = Collections.synchronizedList(new ArrayList<>());
    public File uploads;
    /**
     * Milliseconds the terminal list takes, as over a slow network.
     */
    public volatile long delay;
    public File updateFile;
    final List<Session> sessions = new CopyOnWriteArrayList<>();
    private ServerSocket server;
    private HttpServer http;

    public static class Driver {

        public String number;
        public String surname;
        public String firstNames;
        public int nation;
        public long expiry;
        public long downloaded;
        public String terminal;
        public boolean displayError = true;
    }

    public RduServer(File datafile) throws IOException {
        Properties p = new Properties();
        try (FileInputStream in = new FileInputStream(datafile)) {
            p.load(in);
        }
        user = p.getProperty("account.user");
        password = p.getProperty("account.password");
        usermode = Integer.parseInt(p.getProperty("account.usermode", "1"));
        companyId = Integer.parseInt(p.getProperty("company.id", "1"));
        companyName = p.getProperty("company.name", "");
        for (int i = 1; i <= Integer.parseInt(p.getProperty("companycards", "0")); i++) {
            companyCards.add(new String[]{p.getProperty("companycard." + i + ".serial"), p.getProperty("companycard." + i + ".number")});
        }
        for (int i = 1; i <= Integer.parseInt(p.getProperty("drivercards", "0")); i++) {
            String k = "drivercard." + i + ".";
            Driver d = new Driver();
            d.number = p.getProperty(k + "number");
            d.surname = p.getProperty(k + "surname");
            d.firstNames = p.getProperty(k + "firstnames");
            d.nation = Integer.parseInt(p.getProperty(k + "nation", "0"));
            d.expiry = started + DAY * Long.parseLong(p.getProperty(k + "expiry", "1000"));
            d.downloaded = days(p.getProperty(k + "downloaded"));
            d.terminal = p.getProperty(k + "terminal", "");
            drivers.add(d);
        }
        for (int i = 1; i <= Integer.parseInt(p.getProperty("terminals", "0")); i++) {
            terminals.add(new VirtualTerminal(this, p, "terminal." + i + "."));
        }
        updateFile = new File(datafile.getAbsoluteFile().getParentFile(), p.getProperty("update.file", "version.properties"));
        uploads = new File(System.getProperty("java.io.tmpdir"), "rdu-uploads");
    }

    /**
     * A time given in days before the start, as seconds since 1970; 0 when not given.
     */
    long days(String value) {
        return value == null || value.isEmpty() ? 0 : started - DAY * Long.parseLong(value);
    }

    /**
     * Listens on loopback; a port of 0 takes a free one.
     */
    public void start(int port, int httpPort) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    Session session = new Session(this, socket);
                    sessions.add(session);
                    new Thread(session, "RDU session " + socket.getPort()).start();
                } catch (IOException ex) {
                    // closed
                }
            }
        }, "RDU server");
        accept.setDaemon(true);
        accept.start();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), httpPort), 10);
        http.createContext("/fileupload", this::upload);
        http.createContext("/SW/version.properties", this::update);
        http.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public int getHttpPort() {
        return http.getAddress().getPort();
    }

    /**
     * Stops listening and drops every connection.
     */
    public void stop() throws IOException {
        server.close();
        http.stop(0);
        for (Session s : sessions) {
            s.close();
        }
    }

    public VirtualTerminal terminal(String id) {
        for (VirtualTerminal t : terminals) {
            if (t.id.equals(id)) {
                return t;
            }
        }
        return null;
    }

    public Driver driver(String number) {
        for (Driver d : drivers) {
            if (d.number.equals(number.trim())) {
                return d;
            }
        }
        return null;
    }

    /**
     * Sends a frame from the server to every logged-in main connection.
     */
    void push(int param, byte[] data) {
        for (Session s : sessions) {
            if (s.main) {
                s.send(1, 2, param, 0, data);
            }
        }
    }

    /**
     * One event, as a line of words:
     * online ID [STATE] | offline ID | insert ID SLOT TYPE NUMBER | remove ID SLOT TYPE NUMBER |
     * driverdownload ID | alldownload ID | web ID FLAGS [FROM TO] | downloaded ID BITS | failed ID |
     * status ID STATE FLAGS | can ID OLD NEW | text WORDS... (slots count from 1, times are
     * seconds, numbers are decimal).
     */
    public void command(String line) {
        String[] w = line.trim().split("\\s+");
        if (w[0].equals("text")) {
            for (Session s : sessions) {
                if (s.main) {
                    s.text(line.trim().substring(4).trim());
                }
            }
            return;
        }
        VirtualTerminal t = w.length > 1 ? terminal(w[1]) : null;
        if (t == null) {
            System.out.println("Unknown event or terminal: " + line);
            return;
        }
        switch (w[0]) {
            case "online":
                t.state = w.length > 2 ? Integer.parseInt(w[2]) : 1;
                t.pushOnline();
                break;
            case "offline":
                t.state = 0;
                push(0x13, t.id.getBytes(StandardCharsets.ISO_8859_1));
                break;
            case "insert":
            case "remove":
                int slot = Integer.parseInt(w[2]);
                if (w[0].equals("insert")) {
                    t.slots[slot - 1] = w[4];
                } else {
                    t.slots[slot - 1] = null;
                }
                byte[] number = w[4].getBytes(StandardCharsets.ISO_8859_1);
                byte[] data = t.event(w[0].equals("insert") ? 0x89 : 0x8A, 2 + number.length);
                data[18] = (byte) (slot - 1);
                data[19] = (byte) Integer.parseInt(w[3]);
                System.arraycopy(number, 0, data, 20, number.length);
                push(0xB0, data);
                break;
            case "driverdownload":
                push(0xB0, t.event(1, 0));
                break;
            case "alldownload":
                push(0xB0, t.event(2, 0));
                break;
            case "web":
                byte[] web = t.event(3, w.length > 4 ? 9 : 1);
                web[18] = (byte) Integer.parseInt(w[2]);
                if (w.length > 4) {
                    VirtualTerminal.le(Long.parseLong(w[3]), web, 19);
                    VirtualTerminal.le(Long.parseLong(w[4]), web, 23);
                }
                push(0xB0, web);
                break;
            case "downloaded":
                t.pending = Integer.parseInt(w[2]);
                byte[] downloaded = t.event(0x31, 1);
                downloaded[18] = (byte) t.pending;
                push(0xB0, downloaded);
                break;
            case "failed":
                push(0xB0, t.event(0x32, 0));
                break;
            case "status":
                t.state = Integer.parseInt(w[2]);
                byte[] status = t.event(0x61, 2);
                status[18] = (byte) (t.state | (t.roaming ? 0x80 : 0));
                status[19] = (byte) Integer.parseInt(w[3]);
                push(0xB0, status);
                break;
            case "can":
                byte[] can = t.event(4, 2);
                can[18] = (byte) Integer.parseInt(w[2]);
                can[19] = (byte) Integer.parseInt(w[3]);
                push(0xB0, can);
                break;
            default:
                System.out.println("Unknown event: " + line);
        }
    }

    boolean account(String u, String p) {
        return user.equals(u) && password.equals(p);
    }

    private void upload(HttpExchange ex) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String[] account = auth == null || !auth.startsWith("Basic ") ? new String[]{"", ""}
                : new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8).split(":", 2);
        String name = "";
        for (String q : String.valueOf(ex.getRequestURI().getRawQuery()).split("&")) {
            if (q.startsWith("filename=")) {
                name = new File(URLDecoder.decode(q.substring(9), StandardCharsets.UTF_8)).getName();
            }
        }
        byte[] body = ex.getRequestBody().readAllBytes();
        int code = 401;
        if (!ex.getRequestMethod().equals("POST") || name.isEmpty()) {
            code = 400;
        } else if (account.length == 2 && account(account[0], account[1])) {
            uploads.mkdirs();
            Files.write(new File(uploads, name).toPath(), body);
            records.add("upload " + name);
            code = 200;
        }
        reply(ex, code, new byte[0]);
    }

    private void update(HttpExchange ex) throws IOException {
        if (updateFile.exists()) {
            reply(ex, 200, Files.readAllBytes(updateFile.toPath()));
        } else {
            reply(ex, 404, new byte[0]);
        }
    }

    private static void reply(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        RduServer rdu = new RduServer(new File(args.length > 0 ? args[0] : "stubs/server.properties"));
        rdu.start(args.length > 1 ? Integer.parseInt(args[1]) : 0, args.length > 2 ? Integer.parseInt(args[2]) : 0);
        System.out.println("RDU server stand-in on 127.0.0.1:" + rdu.getPort() + ", HTTP on 127.0.0.1:" + rdu.getHttpPort());
        System.out.flush();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            if (!line.isBlank()) {
                rdu.command(line);
            }
        }
        while (true) {
            try {
                Thread.sleep(Long.MAX_VALUE);
            } catch (InterruptedException ex) {
                return;
            }
        }
    }
}
