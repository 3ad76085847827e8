/*
 * One saved line with its row id, name, type, label, numbers and creation time. readFromCursor
 * fills it from the cursor's current row, and LineDatabase writes it back out.
 */
package storage;

import android.database.Cursor;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/** A saved line: one row of saved_nums_db's saved_lines (lineId is the row id). */
public class LineRecord {

    private long lineId;
    private String name;
    private int type;
    private String label;
    private List<Integer> numbers = new ArrayList<>();
    private long createdAt;

    public void readFromCursor(Cursor cursor) {
        // getColumnIndexOrThrow throws if the cursor lacks a column, so the query must select all
        // six.
        lineId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
        type = cursor.getInt(cursor.getColumnIndexOrThrow("type"));
        label = cursor.getString(cursor.getColumnIndexOrThrow("label"));
        createdAt = cursor.getLong(cursor.getColumnIndexOrThrow("created_at"));
        // A fresh list, so lists handed out before this read do not change.
        numbers = new ArrayList<>();
        // "3,7,12" becomes [3, 7, 12]; an empty string yields no numbers, and a piece that is not
        // an integer throws.
        for (String n : TextUtils.split(cursor.getString(cursor.getColumnIndexOrThrow("numbers")), ",")) {
            numbers.add(Integer.parseInt(n));
        }
    }

    public long getLineId() {
        return lineId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * Returns the live list, so changes by the caller change this record.
     */
    public List<Integer> getNumbers() {
        return numbers;
    }

    public void setNumbers(List<Integer> numbers) {
        this.numbers = numbers;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }
}
