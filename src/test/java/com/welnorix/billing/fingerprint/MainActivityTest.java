/*
 * Robolectric tests drive MainActivity through its WebView. Before each test the activity is
 * launched with a replacement AndroidKeyStore provider, and the test keeps both the WebView and
 * its shadow. Helpers call the "AndroidBiometric" JavaScript bridge by reflection, report finished
 * pages to the activity's WebViewClient by hand, and read the private securePrefs store. The tests
 * check the start page, where the login form hook is injected, back navigation, when captured
 * credentials get kept, fingerprint availability, and the outcomes of the biometric prompt.
 */
package com.welnorix.billing.fingerprint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.hardware.biometrics.BiometricManager;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;
import java.security.Security;

import keystore.AndroidKeyStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    MainActivity activity;
    WebView webView;
    ShadowWebView page;

    @Before
    public void launch() {
        // Security.addProvider does nothing if a provider with that name is already installed, so
        // the old one is removed first; the key map it serves is static, so keys still outlive
        // each test.
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new AndroidKeyStoreProvider());
        // setup() runs the activity through create, start and resume, so the WebView exists and
        // its first load has been issued.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        FrameLayout content = activity.findViewById(android.R.id.content);
        // Relies on the WebView being the sole direct child of the content frame.
        webView = (WebView) content.getChildAt(0);
        page = shadowOf(webView);
    }

    /**
     * Takes the first public method with a matching name, ignoring overloads. Arguments must fit
     * its parameter types or invoke throws. Throws NoSuchMethodException if no method has that
     * name.
     */
    Object bridge(String method, Object... args) throws Exception {
        Object bridge = page.getJavascriptInterface("AndroidBiometric");
        for (Method m : bridge.getClass().getMethods()) {
            if (m.getName().equals(method)) {
                m.setAccessible(true);
                Object result = m.invoke(bridge, args);
                // Queued main-looper work runs here only when called on the main thread; callers
                // on other threads must idle the looper themselves.
                if (Looper.myLooper() == Looper.getMainLooper()) shadowOf(Looper.getMainLooper()).idle();
                return result;
            }
        }
        throw new NoSuchMethodException(method);
    }

    /**
     * Calls the activity's WebViewClient directly, so the URL it sees need not be the one last
     * loaded.
     */
    void finish(String url) {
        page.getWebViewClient().onPageFinished(webView, url);
    }

    /**
     * securePrefs is private, so it is reached by reflection; assertions read the kept credentials
     * from it under keys "u" and "p".
     */
    SharedPreferences securePrefs() throws Exception {
        Method m = MainActivity.class.getDeclaredMethod("securePrefs");
        m.setAccessible(true);
        return (SharedPreferences) m.invoke(activity);
    }

    /**
     * Runs requestLogin on a separate thread, as bridge calls from page script would arrive. The
     * one-element array carries any exception out of the lambda. join() must come before the
     * check, and the idle afterwards runs whatever the call posted to the main thread, such as the
     * prompt.
     */
    void requestLoginFromWebViewThread() throws Exception {
        Exception[] thrown = new Exception[1];
        Thread t = new Thread(() -> {
            try {
                bridge("requestLogin");
            } catch (Exception e) {
                thrown[0] = e;
            }
        });
        t.start();
        t.join();
        assertNull(thrown[0]);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void opensOnLoginPage() {
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());
        assertNotNull(page.getJavascriptInterface("AndroidBiometric"));
        assertEquals("https://www.billing.example/login.php", page.getLastLoadedUrl());
    }

    @Test
    public void hooksLoginFormOnAppOriginOnly() {
        finish("http://www.billing.example/login.php");
        finish("https://evil.example/login.php");
        // Neither the http page nor the foreign host got any script evaluated.
        assertNull(page.getLastEvaluatedJavascript());
        finish("https://www.billing.example/login.php");
        String js = page.getLastEvaluatedJavascript();
        assertTrue(js.contains("form.auth-form"));
        assertTrue(js.contains("AndroidBiometric.captureCredentials"));
    }

    @Test
    public void backGoesBackInHistoryElseFinishes() {
        page.pushEntryToHistory("https://www.billing.example/login.php");
        page.pushEntryToHistory("https://www.billing.example/index.php");
        activity.onBackPressed();
        assertEquals(1, page.getGoBackInvocations());
        assertFalse(activity.isFinishing());
        // After one goBack the shadow has no earlier entry, so this press finishes the activity
        // and goBack is not called again.
        activity.onBackPressed();
        assertEquals(1, page.getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void keepsLoginEncryptedOnlyOnceIndexIsReached() throws Exception {
        webView.loadUrl("https://evil.example/login.php");
        // This capture happens while a foreign origin is loaded, so even reaching index.php
        // afterwards keeps nothing.
        bridge("captureCredentials", "mallory", "x");
        finish("https://www.billing.example/index.php");
        assertNull(securePrefs().getString("u", null));
        webView.loadUrl("https://www.billing.example/login.php");
        bridge("captureCredentials", "alice", "s3cret");
        // A finish on login.php, as after a failed attempt, must not store the pending login.
        finish("https://www.billing.example/login.php");
        assertNull(securePrefs().getString("u", null));
        finish("https://www.billing.example/index.php");
        assertEquals("alice", securePrefs().getString("u", null));
        assertEquals("s3cret", securePrefs().getString("p", null));
        // The plain "billing_bio" preferences file may hold entries, but never the username or
        // password as text.
        String plain = activity.getSharedPreferences("billing_bio", 0).getAll().toString();
        assertFalse(plain.contains("alice") || plain.contains("s3cret"));
    }

    @Test
    public void tellsWhetherFingerprintIsAvailable() throws Exception {
        assertEquals(true, bridge("isAvailable"));
        ShadowBiometricManager sensor = Shadow.extract(activity.getSystemService(BiometricManager.class));
        sensor.setCanAuthenticate(false);
        assertEquals(false, bridge("isAvailable"));
    }

    @Test
    public void fingerprintFillsKeptLogin() throws Exception {
        bridge("captureCredentials", "o'k", "s3cret");
        // Finishing on admin.php is enough for the login to be kept here, as the fill below shows.
        finish("https://www.billing.example/admin.php");
        requestLoginFromWebViewThread();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        shadowOf(Looper.getMainLooper()).idle();
        // The apostrophe checks escaping: the Java literal "\\'" expects the evaluated script to
        // contain o\'k.
        assertTrue(page.getLastEvaluatedJavascript().contains("__billingBioLogin('o\\'k','s3cret')"));
    }

    @Test
    public void fingerprintWithoutKeptLoginOrWithErrorToasts() throws Exception {
        // Nothing was captured in this test, so a successful scan has no login to fill and toasts
        // instead.
        requestLoginFromWebViewThread();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Please login once with username/password to enable fingerprint.",
                ShadowToast.getTextOfLatestToast());
        requestLoginFromWebViewThread();
        // On an authentication error the toast shows the error's message text.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(10, "Cancelled");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Cancelled", ShadowToast.getTextOfLatestToast());
    }
}
