/*
 * Runs a website's login page inside a full-screen WebView and adds fingerprint sign-in through a
 * JavaScript bridge. After each page on the app's own origin loads, a script hooks the login
 * form's submit so the typed username and password reach native code and are held in memory. When
 * a page whose URL contains /index.php or /admin.php then finishes, those values are written to
 * encrypted preferences. Later, a page call to requestLogin shows a biometric prompt; on success
 * the stored pair is read back and passed to the page function __billingBioLogin.
 */
package com.welnorix.billing.fingerprint;

import android.net.Uri;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import java.util.concurrent.Executor;

public class MainActivity extends AppCompatActivity {

    private static final String BASE_URL = "https://www.billing.example";
    private static final String START_PATH = "/login.php";

    /**
     * The encrypted preferences file name and its two keys; securePrefs, persistPendingIfAny and
     * the success callback must all use the same values.
     */
    private static final String PREFS = "billing_bio";
    private static final String KEY_USER = "u";
    private static final String KEY_PASS = "p";

    private WebView webView;

    /**
     * Set by captureCredentials and cleared only after a successful persist, so both are null
     * unless a form submit has happened since the last save.
     */
    private String pendingUsername = null;
    private String pendingPassword = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        webView = new WebView(this);
        setContentView(webView);

        WebSettings s = webView.getSettings();
        // Both the injected submit hook and the biometric login call run as page script, so
        // nothing works without JavaScript.
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setLoadWithOverviewMode(true);
        s.setUseWideViewPort(true);
        s.setJavaScriptCanOpenWindowsAutomatically(true);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        webView.setWebChromeClient(new WebChromeClient());

        // JavaScript bridge
        webView.addJavascriptInterface(new AndroidBiometricBridge(), "AndroidBiometric");

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // Pages from other origins get neither the hook nor a save, even if they carry a
                // form with the same class.
                if (!isAppOrigin(url)) return;

                // Inject hook so the login form submit captures username/password
                // and sends them to native via AndroidBiometric.captureCredentials().
                injectCaptureHook();

                // On reaching index.php or admin.php, store captured credentials.
                if (url != null && (url.contains("/index.php") || url.contains("/admin.php"))) {
                    // A save happens only if this page ends in one of these paths; a failed login
                    // that stays on the login page never stores anything.
                    persistPendingIfAny();
                }
            }
        });

        webView.loadUrl(BASE_URL + START_PATH);
    }

    @Override
    public void onBackPressed() {
        if (webView != null && webView.canGoBack()) webView.goBack();
        else super.onBackPressed();
    }

    /**
     * The __bioHooked flag stops repeated onPageFinished calls on one document from adding
     * duplicate listeners. A newly loaded page has a fresh form without the flag, so it gets
     * hooked again. Empty fields are sent as empty strings, but a missing username or password
     * element sends nothing.
     */
    private void injectCaptureHook() {
        // Hook the login form (.auth-form)
        String js =
                "(function(){"
                        + "try{"
                        + "var f=document.querySelector('form.auth-form');"
                        + "if(!f||f.__bioHooked) return;"
                        + "f.__bioHooked=true;"
                        + "f.addEventListener('submit',function(){"
                        + "var u=document.getElementById('username');"
                        + "var p=document.getElementById('password');"
                        + "if(u&&p&&window.AndroidBiometric&&AndroidBiometric.captureCredentials){"
                        + "AndroidBiometric.captureCredentials(String(u.value||''),String(p.value||''));"
                        + "}"
                        + "});"
                        + "}catch(e){}"
                        + "})();";

        webView.evaluateJavascript(js, null);
    }

    private void persistPendingIfAny() {
        // Both values are required, so a submit that never reached the bridge leaves the stored
        // login unchanged.
        if (pendingUsername == null || pendingPassword == null) return;
        try {
            EncryptedSharedPreferences sp = securePrefs();
            sp.edit()
                    .putString(KEY_USER, pendingUsername)
                    .putString(KEY_PASS, pendingPassword)
                    .apply();
            // Cleared only after the edit is queued. If securePrefs throws, the pending pair stays
            // in memory and is tried again on the next matching page.
            pendingUsername = null;
            pendingPassword = null;
        } catch (Throwable ignored) {}
    }

    /**
     * Builds the master key and opens the same named file on every call, so writes from
     * persistPendingIfAny are visible to the later read in the prompt callback.
     */
    private EncryptedSharedPreferences securePrefs() throws Exception {
        MasterKey masterKey = new MasterKey.Builder(this)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build();

        return (EncryptedSharedPreferences) EncryptedSharedPreferences.create(
                this,
                PREFS,
                masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        );
    }

    private class AndroidBiometricBridge {

        @JavascriptInterface
        public boolean isAvailable() {
            BiometricManager bm = BiometricManager.from(MainActivity.this);
            // Any status other than BIOMETRIC_SUCCESS returns false, for example no enrolled
            // fingerprint or no hardware.
            int can = bm.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK);
            return can == BiometricManager.BIOMETRIC_SUCCESS;
        }

        @JavascriptInterface
        public void captureCredentials(String username, String password) {
            // Only the app's own pages may plant a login to keep.
            webView.post(() -> {
                // The current URL is checked on the WebView's thread when the post runs, so a
                // frame from another origin cannot set the pending login.
                if (isAppOrigin(webView.getUrl())) {
                    pendingUsername = username;
                    pendingPassword = password;
                }
            });
        }

        @JavascriptInterface
        public void requestLogin() {
            // WebView calls bridge methods on its own thread; the prompt needs the UI thread.
            runOnUiThread(this::showPrompt);
        }

        private void showPrompt() {
            // The main executor runs the callbacks on the UI thread, where the Toast and WebView
            // calls below are allowed.
            Executor executor = ContextCompat.getMainExecutor(MainActivity.this);

            BiometricPrompt prompt = new BiometricPrompt(MainActivity.this, executor,
                    new BiometricPrompt.AuthenticationCallback() {

                        @Override
                        public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                            super.onAuthenticationSucceeded(result);

                            // A read failure is treated the same way as a missing entry, so the
                            // user sees the hint to sign in once with the form.
                            String u = null, p = null;
                            try {
                                EncryptedSharedPreferences sp = securePrefs();
                                u = sp.getString(KEY_USER, null);
                                p = sp.getString(KEY_PASS, null);
                            } catch (Throwable ignored) {}

                            if (u == null || p == null) {
                                Toast.makeText(MainActivity.this,
                                        "Please login once with username/password to enable fingerprint.",
                                        Toast.LENGTH_LONG).show();
                                return;
                            }

                            // Call page function: __billingBioLogin(username,password)
                            final String js =
                                    "(function(){ if(window.__billingBioLogin){ window.__billingBioLogin("
                                            + jsQuote(u) + "," + jsQuote(p) + "); } })();";

                            webView.post(() -> {
                                // The origin is checked again because the page may have navigated
                                // elsewhere while the prompt was open.
                                if (isAppOrigin(webView.getUrl())) {
                                    webView.evaluateJavascript(js, null);
                                }
                            });
                        }

                        @Override
                        public void onAuthenticationError(int errorCode, CharSequence errString) {
                            super.onAuthenticationError(errorCode, errString);
                            // Pressing Cancel also arrives here as an error, so its message is
                            // shown too.
                            Toast.makeText(MainActivity.this, String.valueOf(errString), Toast.LENGTH_SHORT).show();
                        }
                    });

            // The builder requires a negative button text when only biometrics are allowed.
            BiometricPrompt.PromptInfo info = new BiometricPrompt.PromptInfo.Builder()
                    .setTitle("Login with Fingerprint")
                    .setSubtitle("Sample Store")
                    .setNegativeButtonText("Cancel")
                    .build();

            prompt.authenticate(info);
        }
    }

    /**
     * Scheme and host are compared case-insensitively, but ports must match exactly. Uri.getPort
     * gives -1 when no port is written, so a URL that names the default port explicitly yields 443
     * against the base's -1 and is rejected.
     */
    private static boolean isAppOrigin(String url) {
        if (url == null) return false;
        Uri u = Uri.parse(url);
        Uri base = Uri.parse(BASE_URL);
        return base.getScheme() != null && base.getScheme().equalsIgnoreCase(u.getScheme())
                && base.getHost() != null && base.getHost().equalsIgnoreCase(u.getHost())
                && base.getPort() == u.getPort();
    }

    /**
     * Backslashes are escaped before quotes; doing it the other way round would double the
     * backslash just added. For example, a\b's becomes 'a\\b\'s'.
     */
    private static String jsQuote(String s) {
        if (s == null) return "''";
        return "'" + s.replace("\\", "\\\\").replace("'", "\\'") + "'";
    }
}
