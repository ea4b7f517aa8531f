package IxteNix;

/**
 * The CAN controller's error counters from a terminal status record: nine 2-byte counters.
 */
public class CANErrorStatus {

    private static final String[] NAMES = {"ErrorWarning", "ErrorPassive", "BusOff", "StuffError", "FormError", "AckError", "Bit1Error", "Bit0Error", "CRCError"};
    private final int[] counters = new int[NAMES.length];

    CANErrorStatus(byte[] resp, int index) {
        for (int i = 0; i < counters.length; i++) {
            counters[i] = Globals.ReadIntFromArray(resp, index + 2 * i);
        }
    }

    @Override
    public String toString() {
        StringBuilder info = new StringBuilder("\nCAN errors:");
        for (int i = 0; i < counters.length; i++) {
            info.append('\t').append(NAMES[i]).append(": ").append(counters[i]);
        }
        return info.toString();
    }
}
