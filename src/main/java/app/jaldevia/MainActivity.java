/*
 * Hosts the page at HOME_URL in a WebView with JavaScript on, and exposes the Bridge object to its
 * scripts as JaldeviaAndroid. Bridge calls pass straight to JaldeviaBilling, which gets the
 * WebView so it can answer the page. The page also reports which thread it shows, and
 * isViewingThread checks that against the foreground flag kept by onResume and onPause. Both the
 * launch intent and later notification intents go through load.
 */
package app.jaldevia;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the hosted web layer and hands its calls to JaldeviaBilling through the
 * {@code JaldeviaAndroid} JavaScript interface.
 */
public class MainActivity extends Activity {

    static final String HOME_URL = "https://jaldevia.app/";

    /**
     * Static, like viewingThread, so isViewingThread can be asked without an activity instance;
     * volatile because the bridge writes from outside the UI thread.
     */
    private static volatile boolean foreground = false;
    /** The thread the web layer shows, null or "" when none is open. */
    private static volatile String viewingThread = null;

    private WebView web;
    JaldeviaBilling billing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        // Pages stay in the app instead of opening a browser.
        web.setWebViewClient(new WebViewClient());
        billing = new JaldeviaBilling(this, web);
        web.addJavascriptInterface(new Bridge(), "JaldeviaAndroid");
        setContentView(web);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requestPermissions(new String[] {Manifest.permission.POST_NOTIFICATIONS}, 1);
        }
        // Runs after addJavascriptInterface, since a WebView shows an added interface only to
        // pages loaded after it.
        load(getIntent());
    }

    /** A notification tapped while the activity is open (singleTop) arrives here. */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without this, later getIntent calls would still return the launch intent instead of the
        // tapped notification.
        setIntent(intent);
        load(intent);
    }

    /** Opens the web layer, deep-linked to the thread when the intent carries a matchId. */
    private void load(Intent intent) {
        String matchId = intent == null ? null : intent.getStringExtra("matchId");
        // Only null opens the home page; for matchId "m 1", Uri.encode gives
        // HOME_URL?matchId=m%201, and an empty matchId still adds ?matchId= with no value.
        web.loadUrl(matchId == null ? HOME_URL : HOME_URL + "?matchId=" + Uri.encode(matchId));
    }

    @Override
    protected void onResume() {
        super.onResume();
        foreground = true;
    }

    @Override
    protected void onPause() {
        foreground = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Ends the billing connection; the billing test expects a subscribe after destroy to
        // report launch_-1.
        billing.end();
        super.onDestroy();
    }

    /** True only while the activity is in the foreground showing that thread. */
    static boolean isViewingThread(String matchId) {
        // A null or empty matchId never counts as viewed, even when viewingThread holds the same
        // value.
        return foreground && matchId != null && !matchId.isEmpty() && matchId.equals(viewingThread);
    }

    /** Called by the web layer off the UI thread. */
    final class Bridge {
        @JavascriptInterface
        public void requestPlans() {
            billing.requestPlans();
        }

        @JavascriptInterface
        public void subscribe(String basePlanId, String accountHash) {
            billing.subscribe(basePlanId, accountHash);
        }

        @JavascriptInterface
        public void restore() {
            billing.restore();
        }

        @JavascriptInterface
        public void openManage() {
            billing.openManage();
        }

        @JavascriptInterface
        public void setViewingThread(String matchId) {
            viewingThread = matchId;
        }

        /** The cached FCM token once after each refresh, else null. */
        @JavascriptInterface
        public String getFcmToken() {
            SharedPreferences prefs =
                    getSharedPreferences(JaldeviaMessagingService.PREFS, MODE_PRIVATE);
            String token = prefs.getString(JaldeviaMessagingService.KEY_TOKEN, null);
            // The synced flag lets each cached token out once: the first call returns it and sets
            // the flag, and later calls return null until the flag is cleared again.
            if (token == null || prefs.getBoolean("fcmTokenSynced", false)) return null;
            // apply updates the in-memory preferences at once and writes to disk later, so an
            // immediate second call already sees the flag.
            prefs.edit().putBoolean("fcmTokenSynced", true).apply();
            return token;
        }
    }
}
