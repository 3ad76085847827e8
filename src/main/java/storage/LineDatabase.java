/*
 * Reads and writes saved_lines through the shared INSTANCE_SAVED_NUMS connection from
 * DatabaseManager. Rows reach callers through a DatabaseCallback, and inserts are batched in one
 * transaction.
 */
package storage;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.List;

import callbacks.DatabaseCallback;
import database.DatabaseManager;

/** The saved lines in saved_nums_db. */
public class LineDatabase {

    private SQLiteDatabase db() {
        return DatabaseManager.INSTANCE_SAVED_NUMS.getDatabase();
    }

    /** Hands each saved line to the callback, oldest first, then calls onComplete. */
    public void queryAll(DatabaseCallback<Cursor> callback) {
        // The same cursor is passed for each row and closed after the loop, so onRow must copy
        // what it needs.
        try (Cursor cursor = db().rawQuery("SELECT * FROM saved_lines ORDER BY _id", null)) {
            while (cursor.moveToNext()) {
                callback.onRow(cursor);
            }
        }
        // Runs after the cursor is closed, and is skipped if the query throws.
        callback.onComplete();
    }

    public void insertAll(List<LineRecord> records) {
        SQLiteDatabase db = db();
        // Inside the transaction, either all records are inserted or, on an exception, none are.
        db.beginTransaction();
        try {
            for (LineRecord r : records) {
                // Bound arguments carry the values, and the numbers are joined with commas, for
                // example [3, 7, 12] becomes "3,7,12".
                db.execSQL("INSERT INTO saved_lines (name, type, label, numbers, created_at) VALUES (?, ?, ?, ?, ?)",
                        new Object[] {r.getName(), r.getType(), r.getLabel(), TextUtils.join(",", r.getNumbers()),
                                r.getCreatedAt()});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
