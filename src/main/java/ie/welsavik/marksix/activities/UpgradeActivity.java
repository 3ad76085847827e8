/*
 * Sells the single in-app product hk_pro_purchase through the Play Billing library and shows the
 * upgrade screen. onCreate builds the billing client with a purchase listener, logs existing
 * purchases, and connects. Once connected it loads the product details, and only then can the
 * upgrade button launch the billing flow. Results arrive in onPurchaseResult, which acknowledges
 * new purchases, activates pro through CardDeck, and switches the screen to its pro state.
 */
package ie.welsavik.marksix.activities;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import ie.welsavik.marksix.R;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;

import util.TextViewUtil;
import logging.AppLog;
import ui.LoadingDialog;
import prefs.AppSettings;
import prefs.CardDeck;

public class UpgradeActivity extends BaseActivity implements View.OnClickListener
{
    private BillingClient billingClient;
    /**
     * Set when the billing flow is launched and cleared in onResume, so a second flow can't be
     * started from this screen until it resumes.
     */
    boolean purchaseInProgress = false;
    private LoadingDialog loadingDialog;
    /**
     * Becomes true once a query returns at least one product; onClick refuses to act until then.
     */
    private boolean productsLoaded = false;
    private final String productId = "hk_pro_purchase";
    /**
     * Created empty in initView and refilled on each query; onClick buys its first entry.
     */
    List<ProductDetails> productDetails;

    private void initLoadingDialog()
    {
        loadingDialog = new LoadingDialog(this);
        loadingDialog.create();
        loadingDialog.configure();
        loadingDialog.setMessage(getString(R.string.loading_please_wait));
    }

    private void initView()
    {
        AppCompatButton upgrade_button = findViewById(R.id.upgrade_purchase_button);
        upgrade_button.setOnClickListener(this);
        productDetails = new ArrayList<>();
        AppLog.debug("initialising view");
    }

    /**
     * The product list counts as loaded whenever it is non-empty, whatever the result code.
     */
    private void onProductsLoaded(BillingResult billingResult, List<ProductDetails> productDetailsList)
    {
        productDetails.clear();
        productDetails.addAll(productDetailsList);

        if(productDetailsList.size() != 0)
            productsLoaded = true;

        AppLog.debug("found " + productDetailsList.size() + " products");
        if(productDetailsList.size() != 0)
            AppLog.debug("product: " + productDetailsList.get(0).getProductId());
    }

    /**
     * Any PURCHASED entry turns on pro, while a list with only pending entries reports a pending
     * purchase. Purchases not yet acknowledged are acknowledged here. A null list, or a code other
     * than OK or USER_CANCELED, shows the generic error toast.
     */
    private void onPurchaseResult(BillingResult result, List<Purchase> purchases)
    {
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK
                && purchases != null)
        {
            AppLog.debug("billing client ok");
            boolean purchased = false;
            for (Purchase purchase : purchases)
            {
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
                {
                    purchased = true;
                    if (!purchase.isAcknowledged())
                    {
                        acknowledgePurchase(purchase);
                    }
                }
            }

            if (purchased)
            {
                CardDeck.activatePro();
                showToast("Welcome to PRO!");
                showProState();
            }
            else
            {
                showToast("Purchase pending");
            }

        }
        else if (result.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED)
        {
            showToast("Purchase cancelled");
        }
        else
        {
            // Handle any other error codes.
            showToast("There was a problem, please try later");
        }
    }

    /**
     * Runs asynchronously and only logs the result; pro is activated in onPurchaseResult whatever
     * this returns.
     */
    private void acknowledgePurchase(Purchase purchase)
    {
        AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build();
        billingClient.acknowledgePurchase(params, billingResult ->
                AppLog.debug("purchase acknowledged: " + billingResult.getResponseCode()));
    }

    private void showToast(String s)
    {
        Toast toast = Toast.makeText(this, s, Toast.LENGTH_LONG);
        toast.show();

    }

    /**
     * Counts disconnects over the activity's life and is never reset, so at most three reconnects
     * are tried in total.
     */
    int connectionRetries = 0;

    void connectBilling()
    {
        AppLog.debug("establishing connection");
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Product details are queried only after setup succeeds; any other code leaves
                // products unloaded, so the button shows the error toast.
                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                    // The BillingClient is ready.
                    queryProductDetails();
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
                // retry the connection up to three times
                connectionRetries++;
                if(connectionRetries <= 3)

                {
                    connectBilling();
                }

            }
        });
    }

    /**
     * Asks for the one INAPP product by its id and passes the result to onProductsLoaded.
     */
    void queryProductDetails() {
        ImmutableList<QueryProductDetailsParams.Product> productList = ImmutableList.of(
                QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(productId)
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build());
        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                .setProductList(productList)
                .build();

        billingClient.queryProductDetailsAsync(params,  (billingResult, productDetailsList) ->
        {
            onProductsLoaded(billingResult, productDetailsList);
        });
    }

    /**
     * Opens the purchase UI for the given product; the outcome arrives through the listener set in
     * onCreate, not through the returned result.
     */
    void launchPurchaseFlow(ProductDetails productDetails)
    {
        ImmutableList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList =
                ImmutableList.of(
                        BillingFlowParams.ProductDetailsParams.newBuilder()
                                .setProductDetails(productDetails)
                                .build());

        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
                .build();

        // Launch the billing flow
        BillingResult billingResult = billingClient.launchBillingFlow(this, billingFlowParams);
    }

    /**
     * Called after a successful purchase; it hides the purchase button and the text below it, then
     * shows the pro title and text.
     */
    public void showProState() {
        TextView upgrade_title = findViewById(R.id.upgrade_title);
        TextView upgrade_text = findViewById(R.id.upgrade_text_);
        TextView upgrade_text_under = findViewById(R.id.upgrade_text_under_);
        upgrade_text_under.setVisibility(View.GONE);
        AppCompatButton button = findViewById(R.id.upgrade_purchase_button);
        button.setVisibility(View.GONE);

        TextViewUtil.setText(upgrade_title, getString(R.string.pro_user_title));
        TextViewUtil.setText(upgrade_text, getString(R.string.pro_user_text));
    }

    @Override
    public void onClick(View v)
    {
        int id = v.getId();
        // The loaded check comes before the id check, so any click before products arrive shows
        // the error toast.
        if(!productsLoaded)
        {
            showToast("There was a problem, please try again later");
            return;
        }

        if(id == R.id.upgrade_purchase_button)
        {
            AppLog.debug("GO PRO button pressed");
            // The same toast covers both a purchase in progress and a user who is already pro.
            if(!purchaseInProgress && !AppSettings.isPro(this))
            {
                launchPurchaseFlow(productDetails.get(0));
                purchaseInProgress = true;
            }
            else
            {
                showToast(getString(R.string.already_pro_version));
            }

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pro_screen);

        Window window = getWindow();
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.title_background));
        }

        initLoadingDialog();
        initView();
        AppLog.debug("creating billing client");
        // enablePendingPurchases lets the library report PENDING purchases, which onPurchaseResult
        // announces as pending.
        billingClient = BillingClient.newBuilder(this)
                .enablePendingPurchases()
                .setListener( (billingResult, purchases) ->
                {
                    onPurchaseResult(billingResult, purchases);
                })
                .build();

        QueryPurchasesParams queryPurchaseParams = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP)
                .build();

        // Only logs the order ids of purchases already owned; it does not change pro state.
        billingClient.queryPurchasesAsync(queryPurchaseParams, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                AppLog.debug("Listing all purchase order IDs:");
                for(Purchase purchase : list)
                {
                    AppLog.debug(purchase.getOrderId());
                }

                if(list.size() == 0)
                {
                    AppLog.debug("No purchases found");
                }
            }
        });

        // Connecting comes last; productsLoaded stays false until the product query that follows a
        // successful connection returns.
        connectBilling();

    }


    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    protected void onPause() {

        super.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Clears the flag whenever the activity resumes, for example after the billing screen
        // closes, so the user can try again.
        purchaseInProgress = false;
    }

}
