package database;

/** What a database is: its file name, its version and the statements that create its tables. */
public abstract class DatabaseConfig {

    public abstract String getName();

    public abstract int getVersion();

    /**
     * Run in array order, only when the database file is first created.
     */
    public abstract String[] getCreateStatements();
}
