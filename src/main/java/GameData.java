/**
 * Shared region tables.
 */
public final class GameData {
    /**
     * {x, y, w, h} of each decimal digit in image 209 (vaulenum), indexed by the digit.
     */
    public static final byte[][] digitRegions = new byte[][] {
        {0, 0, 6, 8}, {6, 0, 6, 8}, {12, 0, 6, 8}, {18, 0, 6, 8}, {24, 0, 6, 8},
        {30, 0, 6, 8}, {36, 0, 6, 8}, {42, 0, 6, 8}, {48, 0, 6, 8}, {54, 0, 6, 8}};
}
