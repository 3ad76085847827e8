/*
 * A Gallery that treats each fling as one D-pad key press, so the velocity values are ignored.
 */
package ie.welsavik.marksix.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Gallery;

public class WidgetGallery extends Gallery {

        public WidgetGallery(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        private boolean isFlingRight(MotionEvent e1, MotionEvent e2) {
            return e2.getX() > e1.getX();
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            int keyCode;
            // A finger moving right asks for the item on the left. For example, e1 at x=100 and e2
            // at x=300 gives DPAD_LEFT.
            if (isFlingRight(e1, e2)) {
                keyCode = KeyEvent.KEYCODE_DPAD_LEFT;
            } else {
                keyCode = KeyEvent.KEYCODE_DPAD_RIGHT;
            }

            // Returning true marks the fling as handled without calling super.onFling.
            this.onKeyDown(keyCode, null);
            return true;
        }
    }
