package IxteNix;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.NoSuchElementException;

import javax.swing.JOptionPane;

/**
 * Reads the tachograph's parameters one identifier at a time with the ReadDataByIdentifier
 * service (0x22; the answer is 0x62, the identifier, then the value), and shows what was read.
 */
public class RDI {

    /**
     * Identifiers of Annex 1B Appendix 8: VIN, registering member state, registration number,
     * date and time, odometer, authorised speed.
     */
    private static final int[] IDENTIFIERS = {0xF190, 0xF97D, 0xF97E, 0xF90B, 0xF912, 0xF92C};
    private final Map<String, byte[]> values = new LinkedHashMap<>();
    private int index = 0;

    /**
     * The request for the current identifier.
     */
    public byte[] getRDIByte() {
        return new byte[]{0x22, (byte) (IDENTIFIERS[index] >> 8), (byte) IDENTIFIERS[index]};
    }

    public void addValue(byte id1, byte id2, byte[] data) {
        values.put(Globals.getHexString(id1) + Globals.getHexString(id2), data);
    }

    /**
     * A whole 0x62 answer: the service byte, the 2-byte identifier, then the value.
     */
    public void addValue(byte[] response) {
        byte[] data = new byte[response.length - 3];
        System.arraycopy(response, 3, data, 0, data.length);
        addValue(response[1], response[2], data);
    }

    /**
     * Moves on to the next identifier; throws NoSuchElementException after the last.
     */
    public void next() {
        if (++index >= IDENTIFIERS.length) {
            throw new NoSuchElementException();
        }
    }

    public void viewMap() {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, byte[]> value : values.entrySet()) {
            text.append(value.getKey()).append(" : ").append(Globals.getHexString(value.getValue()))
                    .append("  ").append(new String(value.getValue(), StandardCharsets.ISO_8859_1).replaceAll("[^\\x20-\\x7E]", ".")).append('\n');
        }
        Main.getLogger().info("RDI values :\n{}", text);
        Globals.showMessageDialog(Main.TermTable, text.toString(), Main.GetTitle(), JOptionPane.INFORMATION_MESSAGE);
    }
}
