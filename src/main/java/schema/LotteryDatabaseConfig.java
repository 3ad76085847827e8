package schema;

import database.DatabaseConfig;

/** The Mark Six results: one row per draw (d: draw date in epoch ms) and its prize rows. */
public class LotteryDatabaseConfig extends DatabaseConfig {

    @Override
    public String getName() {
        // This is the database file name; changing it opens a different, empty file.
        return "lotto_hk_db";
    }

    @Override
    public int getVersion() {
        return 1;
    }

    @Override
    public String[] getCreateStatements() {
        return new String[] {
                "CREATE TABLE table_lotto (d INTEGER PRIMARY KEY, n1 INTEGER, n2 INTEGER, n3 INTEGER,"
                        + " n4 INTEGER, n5 INTEGER, n6 INTEGER, extra INTEGER)",
                "CREATE TABLE table_prize_lotto (d INTEGER, division INTEGER, winners INTEGER, prize INTEGER)"
        };
    }
}
