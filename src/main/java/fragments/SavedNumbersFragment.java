/*
 * Lists each saved line as one text row, using LineDatabase's callback query and LineRecord to
 * parse each cursor row. When nothing is stored, the list's empty view shows the no-saved-numbers
 * note.
 */
package fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import callbacks.DatabaseCallback;

import ie.welsavik.marksix.R;

import java.util.ArrayList;
import java.util.List;

import storage.LineDatabase;
import storage.LineRecord;

/** The saved lines: label, numbers and name of each, or a note that there are none. */
public class SavedNumbersFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list, container, false);
        ((TextView) view.findViewById(R.id.list_title)).setText(R.string.saved_numbers);
        ((TextView) view.findViewById(R.id.list_empty)).setText(R.string.no_saved_numbers);
        final List<String> items = new ArrayList<>();
        // queryAll runs synchronously and returns only after every row, so items is complete
        // before the adapter is built.
        new LineDatabase().queryAll(new DatabaseCallback<Cursor>() {
            @Override
            public void onRow(Cursor cursor) {
                // A new record per row copies the values out, because the cursor moves on and is
                // closed after the query.
                LineRecord record = new LineRecord();
                record.readFromCursor(cursor);
                // A row reads like "A:  3  7  12  25  31  44   name", with the name printed as
                // "null" when none is stored.
                items.add(record.getLabel() + ":  " + TextUtils.join("  ", record.getNumbers())
                        + "   " + record.getName());
            }

            @Override
            public void onComplete() {
            }
        });
        ListView list = view.findViewById(R.id.list);
        // With an empty items list, ListView hides itself and shows list_empty instead.
        list.setEmptyView(view.findViewById(R.id.list_empty));
        list.setAdapter(new ArrayAdapter<>(requireContext(), R.layout.list_item, items));
        return view;
    }
}
