/*
 * Names the saved numbers database and gives the one table that onCreate makes for it.
 */
package schema;

import database.DatabaseConfig;

/** The user's saved lines, one row each. */
public class SavedNumsDatabaseConfig extends DatabaseConfig {

    @Override
    public String getName() {
        return "saved_nums_db";
    }

    @Override
    public int getVersion() {
        return 1;
    }

    @Override
    public String[] getCreateStatements() {
        // numbers is a TEXT column holding a comma-joined line, for example "3,7,12,25,31,44", as
        // LineDatabase writes it and LineRecord reads it.
        return new String[] {
                "CREATE TABLE saved_lines (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, type INTEGER,"
                        + " label TEXT, numbers TEXT, created_at INTEGER)"
        };
    }
}
