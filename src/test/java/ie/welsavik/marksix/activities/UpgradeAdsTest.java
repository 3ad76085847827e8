/*
 * Robolectric tests of the upgrade screen and of the main screen's ad banner, driven through
 * TestSupport. Private parts are reached by reflection: UpgradeActivity's productsLoaded field and
 * onPurchaseResult method, and MainFragmentActivity's setupNativeBanner, which reads the static
 * MainFragmentActivity.nativeAd that the tests replace with a hand-made NativeAd. Several kinds of
 * state are read back after each step: the pro flag through AppSettings, the static CardDeck.cards
 * list and the latest toast. Because only the latest toast can be read, each toast assertion sits
 * straight after the action that raised it.
 */
package ie.welsavik.marksix.activities;

import static ie.welsavik.marksix.activities.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.google.android.gms.ads.nativead.NativeAd;

import ie.welsavik.marksix.R;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import prefs.AppSettings;
import prefs.CardDeck;

@RunWith(RobolectricTestRunner.class)
public class UpgradeAdsTest {

    /**
     * Casts the found view to TextView, so the id must name a TextView present under root.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void upgradeScreenShowsTheOfferAndNeedsAProduct() throws Exception {
        MainFragmentActivity main = open(MainFragmentActivity.class);
        click(main, R.string.go_pro);
        // The click has already idled the looper, so the intent main queued is taken straight from
        // its shadow and used to build the upgrade screen.
        UpgradeActivity upgrade = open(UpgradeActivity.class, shadowOf(main).getNextStartedActivity());
        // One 100 ms looper step, letting work posted during start-up finish before the texts are
        // read.
        runUntil(() -> true);
        assertEquals(upgrade.getString(R.string.upgrade_title), text(upgrade.getWindow().getDecorView(), R.id.upgrade_title));
        assertEquals(upgrade.getString(R.string.upgrade_text), text(upgrade.getWindow().getDecorView(), R.id.upgrade_text_));
        assertEquals(upgrade.getString(R.string.upgrade_text_under), text(upgrade.getWindow().getDecorView(), R.id.upgrade_text_under_));
        upgrade.findViewById(R.id.upgrade_purchase_button).performClick();
        // Before any product is loaded, the button only shows the generic problem toast.
        assertEquals("There was a problem, please try again later", ShadowToast.getTextOfLatestToast());

        AppSettings.setPro(app(), true);
        Field loaded = UpgradeActivity.class.getDeclaredField("productsLoaded");
        loaded.setAccessible(true);
        // Setting productsLoaded lets the click get past the product check and reach the pro
        // check; renaming that field breaks this test with NoSuchFieldException.
        loaded.set(upgrade, true);
        upgrade.findViewById(R.id.upgrade_purchase_button).performClick();
        assertEquals(upgrade.getString(R.string.already_pro_version), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Stands in for the billing callback: a fresh upgrade screen gets its private onPurchaseResult
     * called with the given response code and purchase list.
     */
    private static UpgradeActivity purchaseResult(int code, List<Purchase> purchases) throws Exception {
        UpgradeActivity upgrade = open(UpgradeActivity.class);
        Method result = UpgradeActivity.class.getDeclaredMethod("onPurchaseResult", BillingResult.class, List.class);
        result.setAccessible(true);
        result.invoke(upgrade, BillingResult.newBuilder().setResponseCode(code).build(), purchases);
        return upgrade;
    }

    private static List<Purchase> purchase(int state) throws Exception {
        // Builds a purchase from its JSON; the tests show purchaseState 0 making the user pro and
        // 4 being reported as pending.
        return Collections.singletonList(new Purchase("{\"orderId\":\"GPA.1\",\"productId\":\"hk_pro_purchase\","
                + "\"purchaseState\":" + state + ",\"purchaseToken\":\"t\",\"acknowledged\":false}", "sig"));
    }

    @Test
    public void purchasedMakesTheUserPro() throws Exception {
        // CardDeck.cards is a static list, so disablePro runs before the purchase and the
        // card_upgrade check below follows this test's own steps.
        CardDeck.disablePro();
        UpgradeActivity upgrade = purchaseResult(BillingClient.BillingResponseCode.OK, purchase(0));
        assertTrue(AppSettings.isPro(app()));
        assertFalse(CardDeck.cards.contains(R.string.card_upgrade));
        assertEquals("Welcome to PRO!", ShadowToast.getTextOfLatestToast());
        // After a completed purchase the screen switches to its pro texts and hides the button and
        // the text under it.
        assertEquals(View.GONE, upgrade.findViewById(R.id.upgrade_purchase_button).getVisibility());
        assertEquals(View.GONE, upgrade.findViewById(R.id.upgrade_text_under_).getVisibility());
        assertEquals(upgrade.getString(R.string.pro_user_title), text(upgrade.getWindow().getDecorView(), R.id.upgrade_title));
        assertEquals(upgrade.getString(R.string.pro_user_text), text(upgrade.getWindow().getDecorView(), R.id.upgrade_text_));
    }

    @Test
    public void otherPurchaseResults() throws Exception {
        purchaseResult(BillingClient.BillingResponseCode.OK, purchase(4));
        assertEquals("Purchase pending", ShadowToast.getTextOfLatestToast());
        // Cancelled and failed results come with a null purchase list.
        purchaseResult(BillingClient.BillingResponseCode.USER_CANCELED, null);
        assertEquals("Purchase cancelled", ShadowToast.getTextOfLatestToast());
        purchaseResult(BillingClient.BillingResponseCode.ERROR, null);
        // This error text differs from the button's "try again later" toast, so the two paths can
        // be told apart.
        assertEquals("There was a problem, please try later", ShadowToast.getTextOfLatestToast());
        // None of these three results may turn the user pro.
        assertFalse(AppSettings.isPro(app()));
    }

    @Test
    public void freeUsersGetTheProBannerWhenNoAdFills() {
        MainFragmentActivity main = open(MainFragmentActivity.class);
        // The ad stubs post a no-fill answer to the main looper, and one step delivers it. The
        // banner then falls back to a single pro upsell whose button opens UpgradeActivity.
        runUntil(() -> true);
        ViewGroup banner = main.findViewById(R.id.main_banner_view);
        assertEquals(1, banner.getChildCount());
        assertEquals(main.getString(R.string.upgrade_title_small), text(banner, R.id.ad_headline));
        assertEquals(main.getString(R.string.upgrade_info_small), text(banner, R.id.ad_body));
        banner.findViewById(R.id.ad_call_to_action).performClick();
        assertEquals(UpgradeActivity.class.getName(), started(main));
    }

    /**
     * Opens the main screen and lets the no-fill answer arrive. It then sets the static nativeAd
     * to a fake with the given assets, calls setupNativeBanner directly and returns the banner
     * container.
     */
    private static ViewGroup nativeBanner(String headline, String body, String action, Drawable icon) throws Exception {
        MainFragmentActivity main = open(MainFragmentActivity.class);
        runUntil(() -> true);
        MainFragmentActivity.nativeAd = new NativeAd() {
            public String getHeadline() { return headline; }
            public String getBody() { return body; }
            public String getCallToAction() { return action; }
            public Image getIcon() {
                // A null icon argument models an ad with no icon image.
                return icon == null ? null : new Image() {
                    public Drawable getDrawable() { return icon; }
                };
            }
            public void destroy() {}
        };
        Method setup = MainFragmentActivity.class.getDeclaredMethod("setupNativeBanner");
        setup.setAccessible(true);
        setup.invoke(main);
        return main.findViewById(R.id.main_banner_view);
    }

    @Test
    public void nativeAdFillsItsPartsWithSmallerTextForLongTexts() throws Exception {
        ColorDrawable icon = new ColorDrawable(0xff00ff00);
        // The headline has 29 characters and the action has 19.
        ViewGroup banner = nativeBanner("A headline longer than twenty", "Body", "Install the app now", icon);
        TextView headline = banner.findViewById(R.id.ad_headline);
        Button action = banner.findViewById(R.id.ad_call_to_action);
        assertEquals("A headline longer than twenty", headline.getText().toString());
        assertEquals("Body", text(banner, R.id.ad_body));
        assertEquals("Install the app now", action.getText().toString());
        assertSame(icon, ((ImageView) banner.findViewById(R.id.ad_icon)).getDrawable());
        float density = app().getResources().getDisplayMetrics().density;
        // Text sizes are read in pixels, so at the default font scale the expected 14 and 12 are
        // scaled by the display density; with density 1.5 that gives 21 and 18.
        assertEquals(14 * density, headline.getTextSize(), 0.01);
        assertEquals(12 * density, action.getTextSize(), 0.01);

        banner = nativeBanner("Short", "Body", "Open", icon);
        // A 5-character headline and a 4-character action must not get those reduced sizes.
        assertNotEquals(14 * density, ((TextView) banner.findViewById(R.id.ad_headline)).getTextSize(), 0.01);
        assertNotEquals(12 * density, ((TextView) banner.findViewById(R.id.ad_call_to_action)).getTextSize(), 0.01);
    }

    @Test
    public void nativeAdHidesMissingParts() throws Exception {
        ViewGroup banner = nativeBanner("Headline", null, null, null);
        // A missing body or action leaves its view INVISIBLE, still taking its space, while a
        // missing icon is GONE.
        assertEquals(View.INVISIBLE, banner.findViewById(R.id.ad_body).getVisibility());
        assertEquals(View.INVISIBLE, banner.findViewById(R.id.ad_call_to_action).getVisibility());
        assertEquals(View.GONE, banner.findViewById(R.id.ad_icon).getVisibility());
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) banner.findViewById(R.id.ad_icon_layout).getLayoutParams();
        // The icon's container gets a right margin of 130 dp turned into pixels and truncated, for
        // example 130 at density 1 or 195 at density 1.5.
        assertEquals((int) (130 * app().getResources().getDisplayMetrics().density), params.rightMargin);

        banner = nativeBanner(null, "Body", "Open", null);
        // With no headline, both the headline and the body view end up empty, although a body is
        // given.
        assertEquals("", text(banner, R.id.ad_headline));
        assertEquals("", text(banner, R.id.ad_body));
    }
}
