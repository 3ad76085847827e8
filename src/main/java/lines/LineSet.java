/*
 * Holds one LineEntry per label and mirrors them into text rows in the activity's lines_container.
 * initLines builds the entries and initSelections builds the rows from them. Subclasses fill the
 * entries and call showLines.
 */
package lines;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import ie.welsavik.marksix.R;

import java.util.ArrayList;
import java.util.List;

/** A set of lines, one per label, each shown in a row of the screen's lines_container. */
public abstract class LineSet {

    /**
     * The label count sets the line count, five here, and showLines labels each row by its index.
     */
    public static final String[] LINE_LABELS = {"A", "B", "C", "D", "E"};
    public static final int NUMBERS_PER_LINE = 6;

    protected final Context context;
    private final List<LineEntry> lines = new ArrayList<>();
    private final List<TextView> rows = new ArrayList<>();

    protected LineSet(Context context) {
        this.context = context;
    }

    public abstract String getHeader();

    public abstract void randomize(int gameType);

    /**
     * Must run before initSelections, which creates one row per existing line.
     */
    public void initLines() {
        lines.clear();
        for (int i = 0; i < LINE_LABELS.length; i++) {
            lines.add(new LineEntry());
        }
    }

    /** Builds the row that shows each line's picks. */
    public void initSelections() {
        // The context must be an Activity, since the cast would fail for any other context.
        ViewGroup container = ((Activity) context).findViewById(R.id.lines_container);
        // Old rows are removed, so repeated calls do not stack rows.
        container.removeAllViews();
        rows.clear();
        for (int i = 0; i < lines.size(); i++) {
            TextView row = (TextView) LayoutInflater.from(context).inflate(R.layout.list_item, container, false);
            container.addView(row);
            rows.add(row);
        }
        showLines();
    }

    /**
     * Rows and lines share indexes, so with no rows nothing is shown.
     */
    protected void showLines() {
        for (int i = 0; i < rows.size(); i++) {
            List<Integer> numbers = lines.get(i).getNumbers();
            // A line with no picks shows "-", for example "C:  -".
            String picks = numbers.isEmpty() ? "-" : TextUtils.join("  ", numbers);
            rows.get(i).setText(LINE_LABELS[i] + ":  " + picks);
        }
    }

    /**
     * True only when every line has exactly six numbers, and also true when there are no lines at
     * all.
     */
    public boolean isComplete() {
        for (LineEntry line : lines) {
            if (line.getNumbers().size() != NUMBERS_PER_LINE) {
                return false;
            }
        }
        return true;
    }

    public String getIncompleteMessage() {
        return context.getString(R.string.lines_incomplete);
    }

    public List<LineEntry> getLines() {
        return lines;
    }
}
