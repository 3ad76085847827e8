/*
 * Creates a database's tables from a DatabaseConfig when SQLiteOpenHelper first creates the file.
 * The name and version come from the same config.
 */
package database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

    private final DatabaseConfig config;

    public DatabaseHelper(Context context, DatabaseConfig config) {
        super(context, config.getName(), null, config.getVersion());
        this.config = config;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // SQLiteOpenHelper calls onCreate only when the database file is new, so later changes to
        // the config's statements do not reach an existing file.
        for (String sql : config.getCreateStatements()) {
            db.execSQL(sql);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
