/*
 * Hosts the game as an Android activity: it starts the native game through BabylonianTwinsJNI,
 * shows it in a GameSurfaceView and wires in controller input, in-app billing, licensing, Tapjoy
 * callbacks and Flurry sessions. The compile-time store value chooses in onCreate which controller
 * bridge and purchase service are built, and only the Google branch sets up the license check.
 * Work for the native game is queued with runOnGameThread, and UI work is posted to the handler
 * created with the activity. Purchase, sync and license results come back through listener
 * objects, which pass them to native code and hide progress UI. Lifecycle methods pause, resume
 * and tear down the controller, the native game and the purchase service.
 */
package com.galravan.babyloniantwins;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.a.a.a.a.e;
import com.a.a.a.a.f;
import com.a.a.a.a.m;
import com.galravan.babyloniantwins.controls.ControllerBridge;
import com.galravan.babyloniantwins.controls.GenericInputHandler;
import com.galravan.babyloniantwins.controls.MogaInputHandler;
import com.galravan.babyloniantwins.controls.OuyaInputHandler;
import com.flurry.android.FlurryAgent;
import com.dalretro.billing.IYBillingSetupFinishedListener;
import com.dalretro.billing.IYInAppPurchaseService;
import com.dalretro.billing.IYPurchaseListener;
import com.dalretro.billing.IYResult;
import com.dalretro.billing.google.IYGoogleInAppPurchaseService;
import com.dalretro.billing.ouya.IYOuyaInAppPurchaseService;
import com.tapjoy.TapjoyConnect;
import com.tapjoy.TapjoyDisplayAdNotifier;
import com.tapjoy.TapjoyNotifier;

import java.util.ArrayList;

/**
 * Implements the Tapjoy notifier interfaces so it can receive the display-ad and points callbacks
 * below.
 */
public class BabylonianTwinsActivity extends Activity implements TapjoyDisplayAdNotifier, TapjoyNotifier {

    /**
     * Returns a constant false, so any caller that branches on it always takes the Tapjoy-disabled
     * path.
     */
    public static boolean isTapjoyEnabled() {
        return false;
    }

    public static boolean isAmazonEnabled() {
        return false;
    }

    /**
     * The store constant declared below this enum is switched on in onCreate and requestPurchase
     * to choose controller handling, billing and licensing.
     */
    public enum Store {
        GOOGLE,
        AMAZON,
        OUYA
    };

    public enum Edition {
        FREEMIUM,
        PREMIUM
    }

    ////////// Edition Specific Configuration ////////

    private static final Store store = Store.OUYA;
    private static final Edition edition = Edition.FREEMIUM;

    ///////// Google Licensing /////////////

    private static final byte[] obfuscationSalt = {
        0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0,
        0, 0, 0, 0
    };

    /**
     * Built only in the GOOGLE branch of onCreate and left null for other stores, which is why
     * onDestroy checks it for null.
     */
    private e licenseChecker;
    /**
     * Created in the GOOGLE branch before licenseCallback; LicenseCallback posts its UI changes
     * through it, so it must exist before checkLicense runs.
     */
    private Handler uiHandler;
    private f licenseCallback;

    /**
     * Turns on the title-bar spinner and passes licenseCallback to the checker; it is called from
     * onCreate and again from the retry button in onCreateDialog. Each LicenseCallback method
     * turns the spinner off.
     */
    private void checkLicense() {
        Log.i("BTWINS", "Checking license");
        setProgressBarIndeterminateVisibility(true);
        licenseChecker.a(licenseCallback);
    }

    /**
     * Each method does nothing once the activity is finishing, and otherwise posts its UI work to
     * uiHandler instead of touching views on the calling thread.
     */
    private final class LicenseCallback implements f {

        public void a() {
            Log.i("BTWINS", "license allowed ");
            if (!isFinishing()) {
                final int id = R.string.allow;
                getString(id);
                uiHandler.post(new Runnable() {
                    public void run() {
                        setProgressBarIndeterminateVisibility(false);
                    }
                });
            }
        }

        /**
         * Hides the spinner and then opens one of the two unlicensed dialogs built by
         * onCreateDialog.
         */
        public void a(final int reason) {
            Log.i("BTWINS", "license not allowed ");
            if (!isFinishing()) {
                final int id = R.string.dont_allow;
                getString(id);
                uiHandler.post(new Runnable() {
                    public void run() {
                        setProgressBarIndeterminateVisibility(false);
                    }
                });
                // For example, reason 0x123 gives retry true and shows dialog 1, the retry
                // variant; any other reason shows dialog 0, the buy variant.
                final boolean retry = reason == 0x123;
                uiHandler.post(new Runnable() {
                    public void run() {
                        setProgressBarIndeterminateVisibility(false);
                        showDialog(retry ? 1 : 0);
                    }
                });
            }
        }

        /**
         * Hides the spinner and shows no dialog, so an error result leaves the game running.
         */
        public void b(final int errorCode) {
            Log.i("BTWINS", "license error ");
            if (!isFinishing()) {
                final int id = R.string.application_error;
                String.format(getString(id), errorCode);
                uiHandler.post(new Runnable() {
                    public void run() {
                        setProgressBarIndeterminateVisibility(false);
                    }
                });
            }
        }
    }

    ///////// General Variables ////////////

    public void runOnGameThread(Runnable run) {
        // Every underscore-prefixed JNI call in this class goes through here, while initialize,
        // setBillingSupported and the purchase results are called directly on the calling thread.
        gameView.queueEvent(run);
    }

    // Setup handler on UI thread
    final Handler handler = new Handler();

    /**
     * The handler is created while the activity is constructed, which happens on the main thread,
     * so posted toasts, dialogs and progress changes run there even when callers are on the game
     * thread.
     */
    private void postToHandler(Runnable run) {
        handler.post(run);
    }

    /**
     * keyHandler is the GenericInputHandler; market is the store-specific controller bridge (Ouya
     * or Moga). Both are assigned in onCreate.
     */
    ControllerBridge keyHandler;
    ControllerBridge market;

    ProgressDialog progressDialog;

    GameSurfaceView gameView;

    RelativeLayout rootLayout;
    boolean ready = false;
    BroadcastReceiver menuReceiver;
    /**
     * Delay in milliseconds before the next Tapjoy points retry; it doubles on each failure up to
     * 20000 and resets to 5000 on success.
     */
    int retryDelay = 5000;

    // Tapjoy ads
    View bannerView;

    // Purchase support
    IYInAppPurchaseService purchaseService;

    /**
     * Each of these static hooks has an empty body, so calling any of them has no effect.
     */
    public static void displayFeaturedApp() {}
    public static void loadFeaturedApp() {}
    public static void openTapjoy() {}
    public static void refreshTapjoyPoints() {}
    public static void showDalreTro() {}
    public static void setBannerAdVisible(boolean flag) {}
    public static void showPromoPopup() {}

    /**
     * Any action other than ACTION_DOWN counts as a key release. The generic handler gets the
     * first chance to consume the key, then the store controller, then the platform. Before
     * onCreate assigns keyHandler, every event goes straight to super.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean down = event.getAction() == KeyEvent.ACTION_DOWN;
        int key = event.getKeyCode();
        if (keyHandler != null) {
            if (keyHandler.dispatchKey(key, down))
                return true;
            if (market.dispatchKey(key, down))
                return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * The toast is posted before the billing check, so it appears even when the method returns
     * false because billing is disabled.
     */
    public final boolean syncPurchases() {
        postToHandler(new Runnable() { public void run() {
            Toast.makeText(getApplicationContext(), "Syncing purchases", Toast.LENGTH_SHORT).show();
        } });
        if (!purchaseService.isEnabled()) {
            Log.i("BTWINS", "In-App-Billing is not enabled");
            return false;
        } else {
            purchaseService.syncPurchases();
            return true;
        }
    }

    /**
     * For GOOGLE and OUYA the progress dialog is shown before the purchase starts;
     * purchaseListener dismisses it when the result arrives. AMAZON reports true without starting
     * any purchase.
     */
    public final boolean requestPurchase(String productKey) {
        Log.i("BTWINS", "Requesting purchase");
        if (!purchaseService.isEnabled()) { 
            Log.i("BTWINS", "In-App-Billing is not enabled"); 
            return false; 
        } else {
            switch (store) {
                case GOOGLE:
                case OUYA:
                    postToHandler(new Runnable() { public void run() {
                        if (!progressDialog.isShowing())
                            progressDialog.show();
                    } });
                    purchaseService.purchaseProduct(productKey);
                    return true;
                case AMAZON:
                    return true;
                default:
                    return false;
            }
        }
    }

    /**
     * The isShowing check runs on the main thread when the posted task executes, so calling this
     * repeatedly or with no dialog open does nothing.
     */
    protected final void hideProgressDialog() {
        postToHandler(new Runnable() {
            public void run() {
                if (progressDialog.isShowing())
                    progressDialog.dismiss();
            }
        });
    }

    /**
     * The purchase flag separates a new purchase from a sync result. On failure, an empty SKU is
     * sent to the matching native call so the game still gets an answer. The progress dialog is
     * hidden in all four cases.
     */
    IYPurchaseListener purchaseListener = new IYPurchaseListener() {
        public final void onPurchaseFinished(IYResult result, String sku, boolean purchase) {
            if (result.isSuccess()) {
                if (purchase) {
                    Log.w("BTWINS", "Feature purchased: " + sku);
                    BabylonianTwinsJNI.featurePurchased(sku);
                } else {
                    Log.w("BTWINS", "Feature synced: " + sku);
                    BabylonianTwinsJNI.featureSynced(sku);
                }
            } else {
                if (purchase) {
                    Log.w("BTWINS", "Purchase error" + result.getMessage());
                    BabylonianTwinsJNI.featurePurchased("");
                } else {
                    Log.w("BTWINS", "Problem syncing" + result.getMessage());
                    BabylonianTwinsJNI.featureSynced("");
                }
            }
            hideProgressDialog();
        }
    };

    /**
     * Results go to the purchase service first, and only results it does not consume fall through
     * to super; when billing is disabled, nothing is forwarded.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        Log.d("BTWINS", "onActivityResult(" + requestCode + "," + resultCode + "," + data);

        if (purchaseService.isEnabled()) {
            // Pass on the activity result to the helper for handling
            if (!purchaseService.handleActivityResult(requestCode, resultCode, data)) {
                // not handled, so handle it ourselves
                super.onActivityResult(requestCode, resultCode, data);
            } else {
                Log.d("BTWINS", "onActivityResult handled by IABUtil.");
            }
        }
    }

    /**
     * Only keeps a reference to the banner view; nothing here adds it to rootLayout.
     */
    public void getDisplayAdResponse(View view) {
        bannerView = view;
        Log.i("TAPJOY", "Banner ad loaded");
    }

    public void getDisplayAdResponseFailed(String string) {
        Log.i("TAPJOY", "Display ad failed");
    }

    /**
     * Schedules another points request on the UI handler with backoff: the first failure retries
     * after 5000 ms, then 10000, then 20000, and every later failure also waits 20000 because of
     * the cap.
     */
    public void getUpdatePointsFailed(String string) {
        Log.i("TAPJOY", string);
        final BabylonianTwinsActivity activity = this;
        handler.postDelayed(new Runnable() { public void run() {
            Log.i("TAPJOY", "Retrying");
            TapjoyConnect.getTapjoyConnectInstance().getTapPoints(activity);
        } }, retryDelay);
        retryDelay *= 2;
        if (retryDelay > 20000)
            retryDelay = 20000;
    }

    /**
     * A successful response resets the backoff, and the point total is handed to native code on
     * the game thread.
     */
    public void getUpdatePoints(String string, final int points) {
        retryDelay = 5000;
        Log.i("TAPJOY", "Tapjoy response " + points);
        runOnGameThread(new Runnable() { public void run() {
            BabylonianTwinsJNI._updateTapjoyPoints(points);
        } });
    }

    /**
     * The dialog is built inside a posted task because this can be called off the main thread.
     * Choosing Yes queues native teardown and finish() together on the game thread, so _destroy
     * runs before the activity finishes.
     */
    public final void confirmExit() {
        Log.i("BTWINS", "Confirming app exit");
        final BabylonianTwinsActivity activity = this;
        postToHandler(new Runnable() {
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage("Are you sure you want to exit the game?").setCancelable(
                    false).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Log.i("BTWINS", "Existing Main Activity");
                            runOnGameThread(new Runnable() {
                                public void run() {
                                    BabylonianTwinsJNI._destroy();
                                    finish();
                                }
                            });
                        }
                    }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });
    }

    /**
     * Native initialization runs first with the asset manager and the files directory path, before
     * the view exists, so the game is ready before any game-thread events are queued.
     */
    public void onCreate(Bundle savedInstanceState) {
        Log.i("BTWINS", "Creating Main Activity");
        super.onCreate(savedInstanceState);

        Log.i("BTWINS", "Initializing Game");
        BabylonianTwinsJNI.initialize(this, getAssets(), this.getFilesDir().getAbsolutePath());

        Log.i("BTWINS", "Initializing game View");

        gameView = new GameSurfaceView(getApplication());
        rootLayout = new RelativeLayout(this);
        rootLayout.addView(gameView);
        setContentView(rootLayout);

        // One shared progress dialog is created here; requestPurchase, hideProgressDialog and
        // onStart all use it, so it must exist before any of them run.
        progressDialog = new ProgressDialog(this);
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        keyHandler = new GenericInputHandler();
        
        switch (store) {
            case OUYA:
                {
                    Log.i("BTWINS", "Setting up Ouya market");
                    market = new OuyaInputHandler();
                    market.attach(this);
                    // When the Ouya menu-appearing broadcast arrives, the game is paused on the
                    // game thread; the receiver is kept so onDestroy can unregister it.
                    registerReceiver(menuReceiver = new BroadcastReceiver() {
                        public void onReceive(Context context, Intent intent) {
                            runOnGameThread(new Runnable() { public void run() {
                                BabylonianTwinsJNI._pause();
                            } });
                        }
                    }, new IntentFilter("tv.zalvetra.intent.action.OUYA_MENU_APPEARING"));

                    // The Ouya service gets a developer id and a product-id prefix instead of an
                    // explicit product list.
                    purchaseService = new IYOuyaInAppPurchaseService(this,
                        "YOUR_OUYA_DEVELOPER_ID", "com.galravan.babyloniantwins.");
                    // Setup finishes asynchronously. On success, native code learns that billing
                    // is supported, and the listener is attached before the sync so sync results
                    // reach purchaseListener.
                    purchaseService.startSetup(new IYBillingSetupFinishedListener() {
                        public final void onBillingSetupFinished(IYResult result) {
                            if (result.isSuccess()) {
                                Log.i("BTWINS", "Detected Ouya billing support");
                                BabylonianTwinsJNI.setBillingSupported();
                                // Setup listeners
                                purchaseService.setPurchaseListener(purchaseListener);
                                // Sync existing purchases
                                purchaseService.syncPurchases();
                            }
                        }
                    });
                    break;
                }

            case GOOGLE:
                {
                    Log.i("BTWINS", "Setting up google market");
                    market = new MogaInputHandler();
                    market.attach(this);

                    // Construct the list of products
                    ArrayList<String> productList = new ArrayList<String>();
                    productList.add("com.galravan.babyloniantwins.3000goldencoins");
                    productList.add("com.galravan.babyloniantwins.30000goldencoins");
                    productList.add("com.galravan.babyloniantwins.90000goldencoins");
                    productList.add("com.galravan.babyloniantwins.skiplevel");

                    // Set up Google in-app billing
                    purchaseService = new IYGoogleInAppPurchaseService (this,
                        IYGoogleInAppPurchaseService.dec("IDI1MSgsMB4oCiBSFgcMISQoBlohODwKJgJPK198GDcWGQIiNCAoJFA9AwxDGDYyCUc9FyU7KwomByMDUSQNBzZVECUOIRMUPS92EzojQjgUNjIWLCAnGSt2ITtVBSAcNhAnBU8JGV8KMCUwJRg0DgUNPwMQOyoIFyswBBo3MRQDKC1TGwdJIx8jMi4DBTRNGCwQOCtjVTsHRj9QVjsbUAoGFT11IDIMHQstOTFJWBIgCAxKE0JQRTgvVkAsBxNVLFptCjg9IxgyERkpJlcrDThfOiNLExgXExIBWDccKCwPURhWNQc/LSQNAE8QWghdSSUKID5SOzoOWQgIWAJwCBAvISoEVRJVRhYiKicDOBUFBj0nEBcGGy0sISR6MkIQNwVRCEcYCxEKHh5sLBoHCCtVGAElIE8LLRhXEjcSBDQyDBUPJQkWW1hVI0YoGD4sMgMpLS42KEUKFDsMMSk0IDApDicmJid2I0s1MS8qIDIkLDUlLV5MWzQNGwQUChQgJyUOJixyKz4=",
                            "YOUR_DECODE_KEY"),
                        productList);

                    // Setup callback
                    purchaseService.startSetup(new IYBillingSetupFinishedListener() {
                        public final void onBillingSetupFinished(IYResult result) {
                            if (result.isSuccess()) {
                                Log.i("BTWINS", "Detected Google billing support");
                                BabylonianTwinsJNI.setBillingSupported();
                                // Setup listeners
                                purchaseService.setPurchaseListener(purchaseListener);
                                // Sync existing purchases
                                purchaseService.syncPurchases();
                            }
                        }
                    });

                    Log.i("BTWINS", "Checking license before");

                    // Catch any unlicensed usage
                    uiHandler = new Handler();
                    // The device's ANDROID_ID is combined with the fixed salt and the package name
                    // when building the checker below.
                    final String deviceId = Settings.Secure.getString(getContentResolver(),
                        Settings.Secure.ANDROID_ID);
                    licenseCallback = new LicenseCallback();
                    licenseChecker = new e(this, 
                        new m(this, new com.a.a.a.a.a(obfuscationSalt, getPackageName(), deviceId)), 
                        IYGoogleInAppPurchaseService.dec("IDI1MSgsMB4oCiBSFgcMISQoBlohODwKJgJPK198GDcWGQIiNCAoJFA9AwxDGDYyCUc9FyU7KwomByMDUSQNBzZVECUOIRMUPS92EzojQjgUNjIWLCAnGSt2ITtVBSAcNhAnBU8JGV8KMCUwJRg0DgUNPwMQOyoIFyswBBo3MRQDKC1TGwdJIx8jMi4DBTRNGCwQOCtjVTsHRj9QVjsbUAoGFT11IDIMHQstOTFJWBIgCAxKE0JQRTgvVkAsBxNVLFptCjg9IxgyERkpJlcrDThfOiNLExgXExIBWDccKCwPURhWNQc/LSQNAE8QWghdSSUKID5SOzoOWQgIWAJwCBAvISoEVRJVRhYiKicDOBUFBj0nEBcGGy0sISR6MkIQNwVRCEcYCxEKHh5sLBoHCCtVGAElIE8LLRhXEjcSBDQyDBUPJQkWW1hVI0YoGD4sMgMpLS42KEUKFDsMMSk0IDApDicmJid2I0s1MS8qIDIkLDUlLV5MWzQNGwQUChQgJyUOJixyKz4=",
                            "YOUR_DECODE_KEY"));

                    // Must come after uiHandler and licenseCallback are assigned, because
                    // checkLicense passes licenseCallback and LicenseCallback posts through
                    // uiHandler.
                    checkLicense();
                    break;
                }

            default:
                break;
        }

        Log.d("BTWINS", "TapJoy disabled");
        Log.d("BTWINS", "Tapjoy disabled");

        // A second switch on store that runs after controller, billing and license setup; only
        // GOOGLE has an extra step.
        switch (store) {
            case GOOGLE:
                GoogleStoreSetup.init(this);
                break;
            default:
                break;
        }
    }

    /**
     * Builds both unlicensed dialogs: id 1 is the retry variant and any other id is the buy
     * variant. retryCopy is copied into a field of the anonymous listener through an instance
     * initializer, and the dialog cannot be cancelled, so the user must choose one of the two
     * buttons.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        final boolean retry = id == 1;
        final boolean retryCopy = retry;
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setCancelable(false)
            .setTitle(R.string.unlicensed_dialog_title).setMessage(
                    retry ? R.string.unlicensed_dialog_retry_body : R.string.unlicensed_dialog_body);
        return builder.setPositiveButton(retry ? R.string.retry_button
                : R.string.buy_button, new DialogInterface.OnClickListener() {
                    boolean retry;
                    {
                        retry = retryCopy;
                    }
                    // Retry runs the license check again. Buy opens the market details page for
                    // this package, then queues native teardown and finish() on the game thread.
                    public void onClick(DialogInterface dialog, int which) {
                        if (retry)
                            checkLicense();
                        else {
                            // Start google play app
                            Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri
                                    .parse("http://market.android.com/details?id="
                                            + getPackageName()));
                            startActivity(marketIntent);
                            Log.i("BTWINS", "Existing Main Activity");
                            runOnGameThread(new Runnable() { public void run() {
                                BabylonianTwinsJNI._destroy();
                                finish();
                            } });
                        }
                    }
                }).setNegativeButton(R.string.quit_button,
                new DialogInterface.OnClickListener() {
                    // Quit finishes the activity directly, without queuing _destroy as the other
                    // exit paths do.
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                }).create();
    }

    /**
     * The controller is released and the receiver unregistered before super.onDestroy. The
     * receiver is set only on Ouya, hence its null check. gameView is cleared afterwards, and the
     * purchase service is unbound only if enabled.
     */
    @Override
    public void onDestroy() {
        Log.i("BTWINS", "Destroying Acitivty");
        if (market != null) market.release();
        if (menuReceiver != null) unregisterReceiver(menuReceiver);
        super.onDestroy();
        gameView = null;
        if (purchaseService.isEnabled()) {
            purchaseService.unbind();
        }
        // The license checker only exists for the Google store
        if (licenseChecker != null) {
            licenseChecker.a();
        }
    }

    /**
     * Hiding the view with GONE also marks the pause, which onWindowFocusChanged checks to decide
     * whether to resume. The native pause is queued after the controller pauses.
     */
    @Override
    public void onPause() {
        Log.i("BTWINS", "Pausing Main Activity");
        gameView.setVisibility(View.GONE);
        super.onPause();
        if (market != null) market.pause();
        runOnGameThread(new Runnable() { public void run() {
            BabylonianTwinsJNI._pause();
        } });
        Log.i("BTWINS", "Main Activity Paused");
    }

    /**
     * Only the controller resumes here; the game view and native game resume later in
     * onWindowFocusChanged, once the window has focus.
     */
    @Override
    public void onResume() {
        Log.i("BTWINS", "Resuming Main Activity");
        super.onResume();
        if (market != null) market.resume();
        Log.i("BTWINS", "Main Activity Resumed");
    }

    /**
     * Dismisses any progress dialog still open, for example from a purchase whose result never
     * arrived, before the Flurry session starts.
     */
    @Override
    public void onStart() {
        Log.i("BTWINS", "Starting Main Activity");
        hideProgressDialog();
        super.onStart();
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }

    @Override
    public void onStop() {
        Log.i("BTWINS", "Stopping Main Activity");
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    /**
     * Resumes only when focus returns while the view is still GONE from onPause, so regaining
     * focus without a pause, for example after a dialog closes, does not call _resume again.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        Log.i("BTWINS", "Main Activity Focus Changed");
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus && gameView.getVisibility() == View.GONE) {
            gameView.setVisibility(View.VISIBLE);
            runOnGameThread(new Runnable() { public void run() {
                Log.i("BTWINS", "Resuming game");
                BabylonianTwinsJNI._resume();
            } });
        }
    }

}
