/*
 * Starts pyftpdlib on a free loopback port, writable and rooted at target/ftproot for user fleet.
 * It then starts the program with HTTP upload off and FTP on, pointed at that port with the path
 * /fleet/ and the move setting on. After a download from TRUCK2, the test waits for the file under
 * the FTP root and for FTP.csv to shrink to one line. It then compares the bytes at the FTP root
 * and in Downloads/Uploaded.
 */
package IxteNix;

import static IxteNix.Harness.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The FTP upload queue against Debian's pyftpdlib on loopback, with the move setting on.
 */
class FtpUploadTest {

    static Process ftp;
    static File root = file("ftproot");

    @BeforeAll
    static void start() throws Exception {
        delete(root);
        root.mkdirs();
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // -w gives the user write rights; without them no upload could land in root.
        ftp = new ProcessBuilder("/usr/bin/python3", "-m", "pyftpdlib", "-i", "127.0.0.1", "-p", Integer.toString(port), "-w",
                "-d", root.getAbsolutePath(), "-u", "fleet", "-P", "secret").redirectErrorStream(true).redirectOutput(file("ftp.log")).start();
        server();
        // The password goes into .settings encrypted with SVTCrypt, the same form the harness uses
        // for the account password.
        startWithAccount("upload.enabled=false", "FTP.enabled=true", "FTP.host=127.0.0.1:" + port, "FTP.username=fleet",
                "FTP.password=" + new SVTCrypt().Encrypt("secret"), "FTP.path=/fleet/", "FTP.move=true");
    }

    @AfterAll
    static void stop() {
        ftp.destroy();
    }

    @Test
    void downloadedFileIsUploadedAndMoved() throws Exception {
        Terminal truck2 = terminal(TRUCK2);
        command(truck2, () -> Main.TermTable.DownloadLastTachographData(truck2));
        // Takes the first downloaded file for DEF-456; if there is none, [0] throws.
        File local = file("Downloads").listFiles((d, name) -> name.startsWith("DEF-456_"))[0];
        byte[] content = Files.readAllBytes(local.toPath());
        // The expected path joins root, the fleet/ part of FTP.path, a "H DEF-456" folder and the
        // local file name.
        File remote = new File(root, "fleet/H DEF-456/" + local.getName());
        waitFor("the file at the FTP server", remote::exists, 30000);
        // queue() returns "" while FTP.csv is missing, and "" has 0 lines, so polling goes on
        // until exactly one line is left.
        waitFor("the row gone", () -> FtpUploadTest.queue().lines().count() == 1, 30000);
        assertArrayEquals(content, Files.readAllBytes(remote.toPath()));
        assertFalse(local.exists());
        assertArrayEquals(content, Files.readAllBytes(file("Downloads/Uploaded/" + local.getName()).toPath()));
    }

    static String queue() {
        try {
            return Files.readString(file("FTP.csv").toPath());
        } catch (java.io.IOException ex) {
            return "";
        }
    }
}
