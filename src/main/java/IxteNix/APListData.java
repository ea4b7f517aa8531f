package IxteNix;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * One access point that a WiFi terminal may connect to: the network name and its key, each sent
 * as a length byte and the UTF-8 text. The static part holds the state of the list being read.
 */
public class APListData {

    private static boolean useopen;
    private static int count;
    private static boolean loaded;

    private String ssid;
    private String key;

    APListData(Terminal term, DataInputStream in) throws IOException {
        ssid = ReadText(in);
        key = ReadText(in);
        count++;
        term.getLogger().info("Access point {} : {}", count, ssid);
    }

    APListData(String ssid, String key) {
        this.ssid = ssid;
        this.key = key;
    }

    private static String ReadText(DataInputStream in) throws IOException {
        byte[] text = new byte[in.readUnsignedByte()];
        in.readFully(text);
        return new String(text, StandardCharsets.UTF_8);
    }

    public byte[] getDataByte() {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (String text : new String[]{ssid, key}) {
            byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
            data.write(bytes.length);
            data.write(bytes, 0, bytes.length);
        }
        return data.toByteArray();
    }

    public String getSsid() {
        return ssid;
    }

    public String getKey() {
        return key;
    }

    public static boolean isUseopen() {
        return useopen;
    }

    public static void setUseopen(boolean open) {
        useopen = open;
    }

    public static void setCount(int c) {
        count = c;
    }

    public static boolean isLoaded() {
        return loaded;
    }

    public static void setLoaded(boolean l) {
        loaded = l;
    }
}
