/*
 * Hosts the home screen and the feature screens in one fragment container, and runs the ads that
 * free users see. onCreate reads remote config and shows the home fragment. Unless the user is
 * pro, it also starts the ad SDK, which loads one interstitial and one native banner. A loaded
 * native ad is kept in the static nativeAd and drawn into main_banner_view, with an in-house
 * upgrade banner as the fallback. Interstitials can appear when opening a feature (unless remote
 * config limits them to back presses) and when going back to home, but only after the
 * remote-config interval has passed since the last one and after the second launch. onResume hides
 * ads for users who became pro and starts them for users who were pro at creation but no longer
 * are.
 */
package ie.welsavik.marksix.activities;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.ads.mediation.facebook.FacebookExtras;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.inappmessaging.FirebaseInAppMessaging;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import ie.welsavik.marksix.R;
import ie.welsavik.marksix.settings.LotteryApplication;

import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.util.Collections;

import logging.AppLog;
import ui.MenuHelper;
import stats.StatsConfig;
import fragments.AboutFragment;
import fragments.GeneratorFragment;
import fragments.HomeFragment;
import fragments.ResultsFragment;
import fragments.SavedNumbersFragment;
import fragments.SettingsFragment;
import fragments.StatsFragment;
import prefs.AppSettings;
import prefs.CardDeck;

public class MainFragmentActivity extends BaseActivity
{
    /**
     * Holds the loaded interstitial, or null while none is ready; set in onAdLoaded and cleared
     * after a load failure, a dismissal, a failed show, or when pro state is applied.
     */
    private InterstitialAd interstitialAd;
    private AdView adView;
    boolean adsEnabled = true;

    /**
     * Set in onCreate when the user starts as pro, so that onResume can start ads exactly once if
     * pro status is lost later.
     */
    private boolean wasProUser = false;

    private int bannerRetryLimit = 3;
    private int refreshCounter = 0;

    /**
     * Extra interstitial requests allowed after consecutive failures; with a limit of 2 the
     * counter goes 0 to 1 to 2, so one call can lead to at most three failed requests in a row
     * before giving up.
     */
    private int adRetryLimit = 2;
    private int adFailureCount = 0;

    /**
     * Static and created anew in setupMainScreen for each activity instance; onKeyDown toggles it
     * when the menu key is pressed.
     */
    public static MenuHelper menuHelper;

    boolean backPressed = true;

    /**
     * Assigned in onCreate; every method here that logs an event through it relies on onCreate
     * having run first.
     */
    public static FirebaseAnalytics analytics;

    // read from remote config; true selects the group 2 analytics events
    public static boolean showOnlyBackInterstitials = false;

    /**
     * The most recent native ad, held in a static field across activity instances;
     * loadNativeBanner destroys the previous one before replacing it, and setupNativeBanner falls
     * back to the upgrade banner while it is null.
     */
    public static NativeAd nativeAd;

    /**
     * Called from onResume, so a change to pro status made while another screen was open hides the
     * ads on return; for non-pro users nothing is changed here.
     */
    private void handleProStatus()
    {
        boolean isPro = AppSettings.isPro(this);
        if(isPro)
        {
            applyProState();
        }
    }

    /**
     * Only the banner container is hidden and the interstitial reference dropped; showInterstitial
     * still refuses pro users through canShowInterstitial.
     */
    private void applyProState()
    {
        findViewById(R.id.main_banner_view).setVisibility(View.GONE);
        interstitialAd = null;
    }

    /**
     * The asset views are bound before the null check, so the view is wired even without an ad.
     * With a headline present, body, call to action and icon are filled, and any asset the ad
     * lacks is hidden. setNativeAd is called last, after every asset view has its content.
     */
    private void populateNativeAd(NativeAd nativeAd, NativeAdView adView)
    {
        AppLog.debug("populating");
        final LinearLayout iconLayout = adView.findViewById(R.id.ad_icon_layout);

        // Set the ad asset views.
        adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
        adView.setBodyView(adView.findViewById(R.id.ad_body));
        adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
        adView.setIconView(adView.findViewById(R.id.ad_icon));

        // Without an ad, nothing below runs and the template keeps its layout defaults.
        if(nativeAd == null) return;

        // nothing is populated without a headline
        if(nativeAd.getHeadline() != null)
        {
            ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());
            // A headline longer than 20 characters, for example one of 25, drops to the 14dp text
            // size to fit the banner.
            if (nativeAd.getHeadline().length() > 20)
            {
                ((TextView) adView.getHeadlineView()).setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_14dp));
            }

            // These assets aren't guaranteed to be in every native ad, so it's important to
            // check before trying to display them.
            if (nativeAd.getBody() == null) {
                AppLog.debug("body is null");
                // INVISIBLE rather than GONE keeps the body's space, so the other views don't
                // shift.
                adView.getBodyView().setVisibility(View.INVISIBLE);
            } else {
                adView.getBodyView().setVisibility(View.VISIBLE);
                ((TextView) adView.getBodyView()).setText(nativeAd.getBody());
            }
            if (nativeAd.getCallToAction() == null) {
                AppLog.debug("call to action is null");
                adView.getCallToActionView().setVisibility(View.INVISIBLE);
            } else {
                adView.getCallToActionView().setVisibility(View.VISIBLE);
                ((Button) adView.getCallToActionView()).setText(nativeAd.getCallToAction());

                // use a smaller font when the call to action has more than 13 characters
                if(nativeAd.getCallToAction().length() > 13)
                {
                    ((Button) adView.getCallToActionView()).setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_12dp));
                }
            }
            if (nativeAd.getIcon() == null) {
                // icon is null
                AppLog.debug("icon is null");
                // With no icon, the icon view is removed and the margins of its surrounding layout
                // are widened instead.
                adjustAdIconLayout(iconLayout, adView);

            } else {
                ((ImageView) adView.getIconView()).setImageDrawable(
                        nativeAd.getIcon().getDrawable());
                adView.getIconView().setVisibility(View.VISIBLE);
            }

            adView.setNativeAd(nativeAd);
        }

    }
    /**
     * Margins are in pixels and are applied only when the view's layout params support margins; a
     * view with other params, or with none yet, is left as it is because instanceof is false for
     * both.
     */
    public static void setViewMargins(View v, int iLeftMargin, int iTopMargin, int iRightMargin, int iBottomMargin)
    {
        if (v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) v.getLayoutParams()).setMargins(iLeftMargin, iTopMargin, iRightMargin, iBottomMargin);
            v.requestLayout();
        }
    }

    /**
     * Runs in onCreate for free users, and again from onResume when pro status has been lost; each
     * run requests a fresh interstitial and a fresh native banner.
     */
    private void initAds()
    {
        // The completion callback is empty, so the ad requests below do not wait for
        // initialization to finish.
        MobileAds.initialize(this, new OnInitializationCompleteListener()
        {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        // Sets the volume of ad audio to 1.5% of full.
        MobileAds.setAppVolume(0.015f);

        loadInterstitialAd();

        loadNativeBanner();

    }

    /**
     * Reuses the native banner layout as an in-house upgrade banner. The asset views get upgrade
     * text and the logo, the ad options view is hidden, and the button opens UpgradeActivity. No
     * NativeAd is attached to this view.
     */
    private void setupProBanner()
    {
        AppLog.debug("settin up go pro native banner in main fragment");

        final LinearLayout ll = findViewById(R.id.main_banner_view);

        NativeAdView adView = (NativeAdView)getLayoutInflater().inflate(R.layout.main_screen_native_banner, null);

        ViewGroup.LayoutParams layoutParams = ll.getLayoutParams();
        ll.setLayoutParams(layoutParams);
        setViewMargins(adView, 0,0,0,0);
        setViewMargins(ll, 0,2,0,0);
        // The banner is given the container's own layout params object, so it takes the same width
        // and height values as the container.
        adView.setLayoutParams(layoutParams);

        TextView advert = adView.findViewById(R.id.ad_body);
        TextView headline = adView.findViewById(R.id.ad_headline);
        Button ctaButton = adView.findViewById(R.id.ad_call_to_action);
        ImageView icon = adView.findViewById(R.id.ad_icon);

        advert.setText(getString(R.string.upgrade_info_small));
        headline.setText(getString(R.string.upgrade_title_small));
        ctaButton.setText(getString(R.string.upgrade_button));
        Drawable drawableIcon = getDrawable(R.drawable.logo);
        icon.setBackground(drawableIcon);
        adView.findViewById(R.id.ad_options_view).setVisibility(View.GONE);

        headline.setTextColor(getResources().getColor(R.color.neutral));
        advert.setTextColor(getResources().getColor(R.color.neutral));


        // In this banner, a tap on the button opens the upgrade screen rather than an ad.
        ctaButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Intent i = new Intent(currentActivity, UpgradeActivity.class);
                currentActivity.startActivity(i);
            }
        });

        Drawable bgShape = getDrawable(R.drawable.pro_banner_shape);

        adView.setBackground(bgShape);

        // Clears any earlier banner so repeated calls replace the view instead of stacking them.
        ll.removeAllViews();

        AppLog.debug("adding native pro banner view");

        adView.setAlpha(0f);
        ll.addView(adView);
        ll.setBackgroundColor(getResources().getColor(R.color.transparent_grey));
        // The banner fades in over one second on a grey container, and the container turns black
        // once the fade ends.
        adView.animate()
                .alpha(1f)
                .setDuration(1000)
                .setListener(new AnimatorListenerAdapter()
                {
                    @Override
                    public void onAnimationEnd(Animator animation)
                    {
                        ll.setBackgroundColor(getResources().getColor(R.color.black));
                    }
                });




    }



    private void loadInterstitialAd()
    {
        requestInterstitial();
    }


    /**
     * Called from the native loader's onAdLoaded. If no ad is stored, for example because the
     * first ad arrived while the app was not visible and was destroyed, the upgrade banner is
     * shown instead.
     */
    private void setupNativeBanner()
    {
        AppLog.debug("settin up native banner in main fragment");

        final LinearLayout ll = findViewById(R.id.main_banner_view);

        if (nativeAd == null)
        {
            setupProBanner();
            return;
        }

        NativeAdView adView = (NativeAdView)getLayoutInflater().inflate(R.layout.main_screen_native_banner, null);

        ViewGroup.LayoutParams layoutParams = ll.getLayoutParams();
        ll.setLayoutParams(layoutParams);
        setViewMargins(adView, 0,0,0,0);
        setViewMargins(ll, 0,1,0,0);
        adView.setLayoutParams(layoutParams);

        populateNativeAd(nativeAd, adView);

        ll.removeAllViews();
        // Shown again here because applyProState may have set the container to GONE earlier.
        ll.setVisibility(View.VISIBLE);

        AppLog.debug("adding native banner view");

        adView.setAlpha(0f);
        // The colour string comes from the remote config key banner_bg_colour; Color.parseColor
        // throws IllegalArgumentException for a value it cannot parse.
        String bannerColour = LotteryApplication.remoteConfig.getString("banner_bg_colour");
        adView.setBackground(new ColorDrawable(Color.parseColor(bannerColour)));
        ll.setBackgroundColor(getResources().getColor(R.color.transparent_grey));
        // As with the upgrade banner, the view starts at alpha 0 and fades in while the container
        // stays grey, then the container turns to the neutral colour.
        adView.animate()
                .alpha(1f)
                .setDuration(1000)
                .setListener(new AnimatorListenerAdapter()
                {
                    @Override
                    public void onAnimationEnd(Animator animation)
                    {
                        ll.setBackgroundColor(getResources().getColor(R.color.neutral));
                    }
                });

        ll.addView(adView);

    }


    /**
     * Adds the home fragment, tagged "Home" so onBackPressed can find it, only when the back stack
     * is empty; if there are entries, the existing fragments are left as they are.
     */
    private void showHomeFragment()
    {
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager.getBackStackEntryCount() == 0)
        {
            FragmentTransaction tx = fragmentManager.beginTransaction();
            // Not added to the back stack, so a back press from home falls through to finishing
            // the activity.
            tx.replace(R.id.frame_container, new HomeFragment(), "Home");
            tx.commit();

            analytics.logEvent("home_screen_open",null);
        }
    }

    /**
     * Counts one more launch, then shows the dialog. Either answer finishes the activity; agreeing
     * also opens the store page and turns off the rate request permanently.
     */
    private void showRateDialog()
    {
        AppSettings.setLaunchCount(this, AppSettings.getLaunchCount(this) + 1);
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.DialogTheme));
        builder.setTitle(R.string.rate_app_txt)
                .setMessage(R.string.rate_app_request_txt)
                .setNegativeButton(R.string.no_txt, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();

                        currentActivity.finish();
                    }
                })
                .setPositiveButton(R.string.yes_txt, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // the rate request is not shown again once the user agrees to rate

                        dialog.dismiss();

                        try {
                            // Tries the store app's market URI first and falls back to the web
                            // page if no app can handle it.
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=" + "ie.welsavik.marksix")));
                        }
                        catch (ActivityNotFoundException anfe) {
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("http://play.google.com/store/apps/details?id=" + "ie.welsavik.marksix")));
                        }

                        AppSettings.setRateRequestEnabled(MainFragmentActivity.this, false);

                        currentActivity.finish();
                    }
                });
        AlertDialog m = builder.create();

        m.show();
    }

    public void adjustAdIconLayout(LinearLayout iconLayout,  NativeAdView adView)
    {
        // called when the icon view is hidden:
        // the layout margins are adjusted to make up for the missing icon.
        float scale = getResources().getDisplayMetrics().density;
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)iconLayout.getLayoutParams();
        // Converts dp to pixels with the display density; at a density of 2.0 the margins are 40
        // px on the left and 260 px on the right. The cast assumes the icon layout sits in a
        // FrameLayout.
        int margins20 = (int)(20 * scale); //left margin
        int margins130 = (int)(130 * scale); //right margin
        params.setMargins(margins20, 0, margins130, 0);
        iconLayout.setLayoutParams(params);
        adView.getIconView().setVisibility(View.GONE);
    }

    /**
     * Returns true only when all three hold: at least ad_interval seconds (from remote config)
     * have passed since the last interstitial, the user is not pro, and the launch count is above
     * 2. For example, with an interval of 120 and the last show 90 s ago, the difference is 90 and
     * no ad is shown.
     */
    protected boolean canShowInterstitial()
    {
        AppLog.debug("Checking can serve ad");
        long adInterval = LotteryApplication.remoteConfig.getLong("ad_interval");
        long last_shown = AppSettings.getLastAdShownTime(this);
        // Integer division truncates to whole seconds, so 119,999 ms counts as 119.
        long difference = (System.currentTimeMillis() - last_shown) / 1000;
        AppLog.debug("last shown time: " + last_shown);
        AppLog.info("Ad second difference: " + difference);

        boolean showAd = false;

        if(difference >= adInterval)
        {
            // don't show interstitial on first or second app launch
            if(!AppSettings.isPro(this) && AppSettings.getLaunchCount(this) > 2)
            {
                showAd = true;
                AppLog.info("showing ad...");
            } else
            {
                AppLog.info("not showing ad...");
            }
        }

        if(AppSettings.isPro(this)) showAd = false;

        return showAd;

    }

    /**
     * Runs on each back press to home. For free users, it reloads the banner only when
     * native_banner_refresh_seconds have passed since the last request time that loadNativeBanner
     * records.
     */
    public void refreshNativeBanner()
    {
        if(!AppSettings.isPro(this))
        {
            long refresh = LotteryApplication.remoteConfig.getLong("native_banner_refresh_seconds");
            long last_refresh = AppSettings.getLastBannerRefreshTime(this);
            long difference = (System.currentTimeMillis() - last_refresh) / 1000;
            AppLog.info("banner refresh rate: " + refresh);
            AppLog.info("Banner Ad second difference: " + difference);
            if(difference >= refresh)
            {
                analytics.logEvent("refreshing_banner", null);
                loadNativeBanner();
            }
        }
    }

    /**
     * Shows the ready interstitial only while the app is visible and canShowInterstitial agrees,
     * then records the show time that canShowInterstitial measures against. The ad object is not
     * cleared here; the dismiss callback clears it and requests the next one.
     */
    public void showInterstitial()
    {
        if(interstitialAd != null)
        {
            AppLog.info("OK Received ad");
            if(LotteryApplication.isActivityVisible())
                if(canShowInterstitial())
                {
                    AppLog.debug("Showing ad");
                    interstitialAd.show(this);
                    // update the last shown time.
                    AppSettings.setLastAdShownTime(this, System.currentTimeMillis());
                    analytics.logEvent("admob_ad_shown", null);
                }
        }
        else
        {
            AppLog.info("admob interstitial null");
        }
    }

    /**
     * Loads asynchronously. On success the ad is stored together with callbacks that request a new
     * one after dismissal; on failure the load is retried until adRetryLimit is used up.
     */
    public void requestInterstitial()
    {
        InterstitialAd.load(this, "YOUR_INTERSTITIAL_AD_UNIT_ID", new AdRequest.Builder().build(), new InterstitialAdLoadCallback()
        {
            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                // Handle the error.
                Log.d("admob", loadAdError.toString());

                if(adFailureCount < adRetryLimit)
                {
                    adFailureCount++;
                    interstitialAd = null;

                    requestInterstitial();
                }

                // Also cleared once the retries are used up, so showInterstitial then finds no ad.
                interstitialAd = null;
            }

            @Override
            public void onAdLoaded(InterstitialAd interstitial) {
                // The interstitialAd reference will be null until
                // an ad is loaded.
                interstitialAd = interstitial;

                interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdClicked() {
                        // Called when a click is recorded for an ad.
                        Log.d("admob", "Ad was clicked.");

                        // showOnlyBackInterstitials selects which analytics group the click is
                        // logged under.
                        if(!showOnlyBackInterstitials)
                            analytics.logEvent("group1_ad_click", null);
                        else
                            analytics.logEvent("group2_ad_click", null);
                    }

                    @Override
                    public void onAdDismissedFullScreenContent() {
                        // Called when ad is dismissed.

                        // reopen the main screen if the application is no longer visible

                        AppLog.debug("ad has been closed");

                        // If the ad closes while the app is not visible, MainFragmentActivity is
                        // started again to bring the user back.
                        if(!LotteryApplication.isActivityVisible())
                        {
                            AppLog.debug("application visible: false");
                            // launch app
                            Intent i = new Intent(currentActivity, MainFragmentActivity.class);
                            startActivity(i);

                        }

                        Log.d("admob", "Ad dismissed fullscreen content.");
                        // Each interstitial is shown only once, so a new one is requested right
                        // away for the next show.
                        interstitialAd = null;
                        requestInterstitial();
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        // Called when ad fails to show.
                        Log.e("admob", "Ad failed to show fullscreen content.");
                        // No replacement is requested on this path, so interstitialAd stays null
                        // until requestInterstitial runs again.
                        interstitialAd = null;
                    }

                    @Override
                    public void onAdImpression() {
                        // Called when an impression is recorded for an ad.
                        Log.d("admob", "Ad recorded an impression.");
                        if(!showOnlyBackInterstitials)
                            analytics.logEvent("group1_ad_impression", null);
                        else
                            analytics.logEvent("group2_ad_impression", null);

                    }

                    @Override
                    public void onAdShowedFullScreenContent() {
                        // Called when ad is shown.
                        Log.d("admob", "Ad showed fullscreen content.");
                    }
                });

                Log.i("admob", "onAdLoaded");

                // A success resets the counter, so the next failure gets the full number of
                // retries again.
                adFailureCount = 0;
            }

        });
    }






    /**
     * Requests one native ad with the application context. onNativeAdLoaded keeps the ad only
     * while the app is visible, then the listener's onAdLoaded draws it; a failure shows the
     * upgrade banner instead.
     */
    public void loadNativeBanner()
    {
        AdLoader.Builder builder = new AdLoader.Builder(LotteryApplication.getAppContext(), "YOUR_NATIVE_AD_UNIT_ID");

        builder.forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
            @Override
            public void onNativeAdLoaded(NativeAd unifiedNativeAd) {
                if(LotteryApplication.isActivityVisible())
                {
                    // The old ad is destroyed before the static reference is replaced, so only one
                    // native ad is held at a time.
                    if (nativeAd != null) nativeAd.destroy();
                    nativeAd = unifiedNativeAd;
                }
                else
                {
                    AppLog.debug("native banner ad not loading - application not visible");
                    unifiedNativeAd.destroy();
                }
            }
        });

        AdLoader adLoader = builder.withAdListener(new AdListener()
        {
            @Override
            public void onAdFailedToLoad(LoadAdError errorCode)
            {
                AppLog.debug("native ad failed to load: " + errorCode);
                analytics.logEvent("banner_native_load_failed", null);
                setupProBanner();
            }

            @Override
            public void onAdLoaded()
            {
                AppLog.debug("native ad loaded mainfragment");
                setupNativeBanner();
            }
        }).build();

        new FacebookExtras().setNativeBanner(true).build();

        // The refresh time is recorded when the request is sent, not when it completes, so a
        // failed load still delays the next refresh.
        adLoader.loadAd(new AdRequest.Builder().build());
        // update the last refresh time.
        AppSettings.setLastBannerRefreshTime(this, System.currentTimeMillis());

    }

    /**
     * On API 21 and above, the window draws its own status bar background in the title colour;
     * older versions keep the default bar.
     */
    public void setupStatusBar()
    {
        Window window = getWindow();
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.title_background));
        }
    }

    public void setupMainScreen()
    {
        menuHelper = new MenuHelper(this);
        setupStatusBar();

        // Shuffles the shared CardDeck.cards list in place each time the main screen is set up.
        Collections.shuffle(CardDeck.cards);

        showHomeFragment();
    }

    /**
     * On home, a back press may show the rate dialog instead of leaving. Elsewhere it pops the
     * feature screen, refreshes the banner, and may show an interstitial. While a load is running,
     * the press is ignored.
     */
    @Override
    public void onBackPressed()
    {
        backPressed = true;
        FragmentManager fm = getSupportFragmentManager();
        Fragment home = fm.findFragmentByTag("Home");

        // Relies on the fragment that showHomeFragment tags "Home" being present.
        if(home.isVisible())
        {
            // Example: with a launch count of 20 and rating still enabled, the dialog shows.
            // showRateDialog and the line below each add one, leaving 22, so the test fails on the
            // next back press.
            if((AppSettings.getLaunchCount(this) % 10 == 0) && (AppSettings.isRateRequestEnabled(this)) && (AppSettings.getLaunchCount(this) > 1))
            {
                AppLog.info("Showing request to rate app...");
                showRateDialog();
                AppSettings.setLaunchCount(this, AppSettings.getLaunchCount(this) + 1); //not incremented automatically
                // since this function is being called again, it must be
                //incremented manually.
            }
            else
            {
                super.onBackPressed();
            }
        }
        else
        {
            // While LotteryApplication reports processing, leaving is blocked and the press only
            // shows a toast.
            if(LotteryApplication.isProcessing())
            {
                //ignore back button press if processing operation
                Toast toast = Toast.makeText(this, "Please wait, loading...", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
            else
            {
                analytics.logEvent("back_to_home_from_fragment", null);
                refreshNativeBanner();
                super.onBackPressed();
                // no interstitial when the settings, about or help fragments are present
                boolean showInterstitial = true;

                Fragment settings = fm.findFragmentByTag("Settings");
                Fragment about = fm.findFragmentByTag("About");
                Fragment help = fm.findFragmentByTag("Help");

                // No interstitial is shown while any fragment tagged Settings, About or Help is
                // still added after the pop.
                if( (settings != null && settings.isAdded()) ||
                        (about != null && about.isAdded()) ||
                        (help != null && help.isAdded()))
                {
                    showInterstitial = false;
                }

                if(showInterstitial)
                    showInterstitial();


            }
        }
    }


    /**
     * Handles the home feature buttons by id. Generator, Results, Saved Numbers and Stats go
     * through showFragment, which may show an interstitial first; About and Settings go through
     * showFragmentWithBackStack, which never does.
     */
    public void onClickFeature(View v)
    {
        switch(v.getId())
        {
            case R.id.btnGeneratorFeature:
                showFragment(BaseActivity.getCurrentActivity(), new GeneratorFragment(), "Generator");
                break;
            case R.id.btnResultsFeature:
                showFragment(BaseActivity.getCurrentActivity(), new ResultsFragment(), "Results");
                break;
            case R.id.btnSavedFeature:
                showFragment(BaseActivity.getCurrentActivity(), new SavedNumbersFragment(), "Saved Numbers");
                break;

            case R.id.btnStatsFeature:
                // Set before the stats fragment is shown so that its lottery type is already in
                // place.
                StatsConfig.lotteryType = "marksix";
                showFragment(BaseActivity.getCurrentActivity(), new StatsFragment(), "Stats");
                break;
            case R.id.btnAboutFeature:
                showFragmentWithBackStack(BaseActivity.getCurrentActivity(), new AboutFragment(), "About");
                break;
            case R.id.btnSettingsFeature:
                showFragmentWithBackStack(BaseActivity.getCurrentActivity(), new SettingsFragment(), "Settings");
                analytics.logEvent("settings_opened_from_home", null);
                break;
            case R.id.btnProFeature:
                Intent i = new Intent(currentActivity, UpgradeActivity.class);
                currentActivity.startActivity(i);
                break;

        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // analytics and showOnlyBackInterstitials are set before setupMainScreen, because
        // showHomeFragment logs through analytics.
        analytics = FirebaseAnalytics.getInstance(this);

        showOnlyBackInterstitials = LotteryApplication.remoteConfig.getBoolean("show_only_back_interstitials");
        AppLog.debug("show only back:" + showOnlyBackInterstitials);

        AppLog.debug("fragment activity onCreate(Main)");

        setContentView(R.layout.main_screen);
        LotteryApplication.startBusy();

        setupMainScreen();
        if(!AppSettings.isPro(this))
        {
            AppLog.debug("Free user");
            initAds();
        }
        else
        {
            AppLog.debug("PRO user");
            wasProUser = true;
        }

        // Each creation counts as a launch; canShowInterstitial and the rate dialog both read this
        // count.
        AppSettings.setLaunchCount(this, AppSettings.getLaunchCount(this) + 1);

    }

    @Override
    protected void onDestroy()
    {
        AppLog.debug("fragment activity onDestroy(Main)");
        LotteryApplication.pauseUpdates();
        if (adView != null) adView.destroy();
        super.onDestroy();
    }

    /**
     * Consumes the hardware menu key and toggles the menu only while the app is visible; every
     * other key goes to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_MENU)
        {
            AppLog.debug("pressing menu btn");
            if(menuHelper != null)
            {
                if(LotteryApplication.isActivityVisible())
                    menuHelper.toggleMenu();
            }

            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();

        AppLog.debug("fragment activity onPause(Main)");
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Runs first so a pro user loses the banner on return; the check below then starts ads
        // once for a user who was pro at creation but is no longer.
        handleProStatus();

        if (adView != null) {
            adView.resume();
        }

        if(!AppSettings.isPro(this) && wasProUser)
        {
            AppLog.debug("was pro user oncreate but not anymore");
            initAds();
            wasProUser = false;
        }

        FirebaseAnalytics.getInstance(this).logEvent("home_screen_visible", null);

        // Fires the in-app messaging trigger home_screen_visible on each resume.
        FirebaseInAppMessaging.getInstance().triggerEvent("home_screen_visible");

        AppLog.debug("fragment activity onResume(Main)");
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        AppLog.debug("fragment activity onStart(Main)");
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        AppLog.debug("fragment activity onStop(Main)");
    }

    /**
     * For free users, unless remote config limits interstitials to back presses, an interstitial
     * may show first. The fragment then replaces the container with slide animations, and an
     * unnamed back stack entry is pushed so back returns to the previous screen.
     */
    public void showFragment(Activity activity, Fragment fragment, String tag)
    {
        if(!AppSettings.isPro(this) && !showOnlyBackInterstitials)
        {
            showInterstitial();
        }
        FragmentTransaction tx = getSupportFragmentManager().beginTransaction();
        tx.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        tx.setCustomAnimations(R.anim.slide_up,
                R.anim.slide_down,
                R.anim.slide_up,
                R.anim.slide_down);
        tx.replace(R.id.frame_container, fragment, tag);
        tx.addToBackStack(null);
        tx.commit();
    }

    /**
     * Same transaction as showFragment but without any interstitial, and the back stack entry is
     * named after the tag.
     */
    public void showFragmentWithBackStack(Activity activity, Fragment fragment, String tag)
    {

        FragmentTransaction tx = getSupportFragmentManager().beginTransaction();
        tx.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        tx.setCustomAnimations(R.anim.slide_up,
                R.anim.slide_down,
                R.anim.slide_up,
                R.anim.slide_down);
        tx.replace(R.id.frame_container, fragment, tag);
        tx.addToBackStack(tag);
        tx.commit();

    }


}
