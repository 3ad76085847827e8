/*
 * Static helper that sets a string as a TextView's text.
 */
package util;

import android.widget.TextView;

public class TextViewUtil {

    public static void setText(TextView textView, String text) {
        textView.setText(text);
    }
}
