package ui;

import android.app.Activity;
import android.view.View;

import ie.welsavik.marksix.R;

/** The main screen's menu panel (Settings, About, Go Pro), shown and hidden by the menu key. */
public class MenuHelper {

    private final Activity activity;

    public MenuHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * Looks the panel up on every call, so the activity's layout must contain menu_panel.
     * INVISIBLE also counts as hidden and becomes visible.
     */
    public void toggleMenu() {
        View menu = activity.findViewById(R.id.menu_panel);
        menu.setVisibility(menu.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }
}
