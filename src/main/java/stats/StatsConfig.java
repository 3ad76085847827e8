/*
 * Holds a global lottery type string that StatsFragment checks before counting.
 */
package stats;

public class StatsConfig {

    public static String lotteryType;
}
