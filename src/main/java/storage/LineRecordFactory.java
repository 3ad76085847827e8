/*
 * Turns a picked line into a record holding only its numbers.
 */
package storage;

import java.util.ArrayList;

import lines.LineEntry;

public class LineRecordFactory {

    public static LineRecord fromEntry(LineEntry entry) {
        LineRecord record = new LineRecord();
        // The copy keeps later edits to the entry out of the record.
        record.setNumbers(new ArrayList<>(entry.getNumbers()));
        return record;
    }
}
