/**
 * The one table of guard values. BattleScreen reads slots 8 to 13 as guards, Skill slots 14 to 17
 * as checks and MapScene slots 18 and 19 as values; each guarded method runs only while its slot
 * holds the key its class compares with.
 */
public final class GuardConfig {
    static final int[] guards = new int[] {0, 0, 0, 0, 0, 0, 0, 0,
        51601, 51679, 10022, 825, 37429, 39422,
        33145, 17100, 15, 48825,
        40136, 51527};
    static final int[] checks = guards;
    static final int[] values = guards;
}
