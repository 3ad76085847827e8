/*
 * Loads the ArialRounded.ttf font from the app's assets each time the view is built and sets it as
 * the typeface.
 */
package ie.welsavik.marksix.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class FontTextView extends TextView {

    public FontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Typeface font = Typeface.createFromAsset(context.getAssets(),"ArialRounded.ttf");
        setTypeface(font);
    }

}
