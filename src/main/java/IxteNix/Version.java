/*
 * Splits a dotted version string into integer parts and orders two versions by comparing those
 * parts from the left, treating a part one version lacks as 0.
 */
package IxteNix;

/**
 * A version number such as "2.1.345", compared part by part.
 */
public class Version implements Comparable<Version> {

    private final int[] parts;

    public Version(String version) {
        String[] texts = version.split("\\.");
        parts = new int[texts.length];
        for (int i = 0; i < texts.length; i++) {
            try {
                parts[i] = Integer.parseInt(texts[i].trim());
            } catch (NumberFormatException e) {
                // Text that isn't a number, as in "2.beta", counts as 0 rather than stopping
                // construction.
                parts[i] = 0;
            }
        }
    }

    /**
     * Returns exactly -1, 0 or 1; missing parts count as 0.
     */
    @Override
    public int compareTo(Version other) {
        for (int i = 0; i < Math.max(parts.length, other.parts.length); i++) {
            int a = i < parts.length ? parts[i] : 0;
            int b = i < other.parts.length ? other.parts[i] : 0;
            if (a != b) {
                return a < b ? -1 : 1;
            }
        }
        return 0;
    }
}
