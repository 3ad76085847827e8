package game;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import ie.welsavik.marksix.R;

/** The number panel of the add-line screen: its header and the random button. */
public class LinePanel {

    private final Activity activity;
    private TextView header;
    private Button randomButton;

    public LinePanel(Activity activity) {
        this.activity = activity;
    }

    /**
     * init and initButtons must run before setHeader and setOnRandomClickListener, or those fields
     * are still null.
     */
    public void init() {
        header = activity.findViewById(R.id.line_header);
    }

    public void initButtons() {
        randomButton = activity.findViewById(R.id.randomBtn);
        randomButton.setText(R.string.random);
    }

    /** The panel stays hidden until it is set up. */
    public void initLayout() {
        activity.findViewById(R.id.line_panel).setVisibility(View.VISIBLE);
    }

    public void setHeader(String text) {
        header.setText(text);
    }

    public void setOnRandomClickListener(View.OnClickListener listener) {
        randomButton.setOnClickListener(listener);
    }
}
