/*
 * Static getters and setters over the private "pref" SharedPreferences file, each reading or
 * writing one key. Setters use apply, which updates memory at once and writes to disk in the
 * background. Pro status is the stored "pro" flag. It also drives ad-free status, the upgrade
 * message and the saved-line limit.
 */
package prefs;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.EnumMap;
import java.util.Map;

import model.LottoType;
import model.SubscriptionInfo;
import model.Weekday;

/** The app's stored settings, in the same "pref" file that LoadingActivity writes. */
public class AppSettings {

    /**
     * Saved-line limit for users who are not pro.
     */
    private static final int FREE_MAX_SAVED_LINES = 10;

    /**
     * Every accessor fetches the file by name, so any Context of the app reaches the same data.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("pref", Context.MODE_PRIVATE);
    }

    public static int getVersionCode(Context context) {
        // Returns 0 when no version has been stored.
        return prefs(context).getInt("versionCode", 0);
    }

    public static void setVersionCode(Context context, int versionCode) {
        prefs(context).edit().putInt("versionCode", versionCode).apply();
    }

    public static void setDownloadMinutesRequired(Context context, int minutes) {
        prefs(context).edit().putInt("downloadMinutesRequired", minutes).apply();
    }

    public static void setLastRefreshDate(Context context, String date) {
        prefs(context).edit().putString("lastRefreshDate", date).apply();
    }

    public static boolean isPro(Context context) {
        return prefs(context).getBoolean("pro", false);
    }

    public static void setPro(Context context, boolean pro) {
        prefs(context).edit().putBoolean("pro", pro).apply();
    }

    /**
     * No separate key exists, so ad-free follows pro exactly.
     */
    public static boolean isAdFree(Context context) {
        return isPro(context);
    }

    public static int getLaunchCount(Context context) {
        return prefs(context).getInt("launchCount", 0);
    }

    public static void setLaunchCount(Context context, int count) {
        prefs(context).edit().putInt("launchCount", count).apply();
    }

    public static boolean isTokenPending(Context context) {
        // Defaults to true, so a token counts as pending until something stores false.
        return prefs(context).getBoolean("tokenPending", true);
    }

    public static void setTokenPending(Context context, boolean pending) {
        prefs(context).edit().putBoolean("tokenPending", pending).apply();
    }

    public static boolean shouldShowUpgradeMessage(Context context) {
        // Pro users never see the upgrade message, whatever the stored flag says.
        return !isPro(context) && prefs(context).getBoolean("showUpgradeMessage", true);
    }

    public static void setShowUpgradeMessage(Context context, boolean show) {
        prefs(context).edit().putBoolean("showUpgradeMessage", show).apply();
    }

    public static int getMaxSavedLines(Context context) {
        // Pro users have no practical limit, as Integer.MAX_VALUE; others get 10.
        return isPro(context) ? Integer.MAX_VALUE : FREE_MAX_SAVED_LINES;
    }

    public static long getLastAdShownTime(Context context) {
        // A stored 0, the default, means no time has been recorded.
        return prefs(context).getLong("lastAdShownTime", 0L);
    }

    public static void setLastAdShownTime(Context context, long time) {
        prefs(context).edit().putLong("lastAdShownTime", time).apply();
    }

    public static long getLastBannerRefreshTime(Context context) {
        return prefs(context).getLong("lastBannerRefreshTime", 0L);
    }

    public static void setLastBannerRefreshTime(Context context, long time) {
        prefs(context).edit().putLong("lastBannerRefreshTime", time).apply();
    }

    public static boolean isRateRequestEnabled(Context context) {
        return prefs(context).getBoolean("rateRequestEnabled", true);
    }

    public static void setRateRequestEnabled(Context context, boolean enabled) {
        prefs(context).edit().putBoolean("rateRequestEnabled", enabled).apply();
    }

    public static SubscriptionInfo getSubscriptionInfo(Context context, LottoType type) {
        // Every weekday is always on; days are neither read from nor written to the file.
        Map<Weekday, Boolean> days = new EnumMap<>(Weekday.class);
        for (Weekday day : Weekday.values()) {
            days.put(day, true);
        }
        // The key is built from the enum name, for example "subscription_LOTTO", and defaults to
        // enabled.
        return new SubscriptionInfo(prefs(context).getBoolean("subscription_" + type.name(), true), days);
    }

    public static void setSubscriptionEnabled(Context context, LottoType type, boolean enabled) {
        prefs(context).edit().putBoolean("subscription_" + type.name(), enabled).apply();
    }

    public static boolean isJackpotNotificationEnabled(Context context) {
        // Jackpot notifications default to on.
        return prefs(context).getBoolean("jackpotNotificationEnabled", true);
    }

    public static void setJackpotNotificationEnabled(Context context, boolean enabled) {
        prefs(context).edit().putBoolean("jackpotNotificationEnabled", enabled).apply();
    }

    public static int getJackpotAmount(Context context) {
        // Defaults to 0 when no amount has been chosen.
        return prefs(context).getInt("jackpotAmount", 0);
    }

    public static void setJackpotAmount(Context context, int amount) {
        prefs(context).edit().putInt("jackpotAmount", amount).apply();
    }

    public static void setSubscriptionUpdatePending(Context context, boolean pending) {
        prefs(context).edit().putBoolean("subscriptionUpdatePending", pending).apply();
    }
}
