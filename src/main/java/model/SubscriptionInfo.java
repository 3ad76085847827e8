/*
 * Immutable pair of an enabled flag and a map from weekday to on or off.
 */
package model;

import java.util.Map;

public class SubscriptionInfo {

    private final boolean enabled;
    /**
     * The map reference is kept as given, so the caller's map is shared.
     */
    private final Map<Weekday, Boolean> days;

    public SubscriptionInfo(boolean enabled, Map<Weekday, Boolean> days) {
        this.enabled = enabled;
        this.days = days;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public Map<Weekday, Boolean> getDays() {
        return days;
    }
}
