package database;

import android.database.sqlite.SQLiteDatabase;

/** One open database each, through the helper the application sets. */
public enum DatabaseManager {
    /**
     * Each constant holds its own helper and open database.
     */
    INSTANCE_LOTTERY,
    INSTANCE_SAVED_NUMS;

    private DatabaseHelper helper;
    private SQLiteDatabase database;

    /**
     * Closes any open database so the next getDatabase opens through the new helper.
     */
    public synchronized void setHelper(DatabaseHelper helper) {
        if (database != null) {
            database.close();
            database = null;
        }
        this.helper = helper;
    }

    /** Opens the database on first use (the application's helpers copy it from assets). */
    public synchronized SQLiteDatabase getDatabase() {
        // Also reopens a database that was closed elsewhere. setHelper must have been called
        // first.
        if (database == null || !database.isOpen()) {
            database = helper.getWritableDatabase();
        }
        return database;
    }

    public void execSql(String sql) {
        getDatabase().execSQL(sql);
    }
}
