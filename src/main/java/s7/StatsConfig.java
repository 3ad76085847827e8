package s7;

public class StatsConfig {

    public static String lotteryType;
}
