package unnamed;

/**
 * Counters of the statistics service (a value under a key). Like Analytics, they only go to the
 * verbose log.
 */
public class StatsReporter {
    public static void setValue(long value, int key) {
        Logger2.verbose("StatsReporter", "value " + key + " = " + value);
    }
}
